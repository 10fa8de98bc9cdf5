package com.welbenex.etp.transaction.monitor;

import com.welbenex.etp.transaction.exception.TransactionException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The temporary storage queues of the transaction server, in memory. Items are numbered from 1;
 * a read without an item number reads the item after the one read last.
 */
public final class TemporaryStorage {

    /**
     * Item numbers are 1-based: item n is items.get(n - 1). lastRead is 0 until the first read.
     */
    private static final class Queue {
        final List<byte[]> items = new ArrayList<>();
        int lastRead;
    }

    /**
     * Queues exist from their first write until delete; every access goes through the synchronized
     * methods, so a plain HashMap is enough.
     */
    private final Map<String, Queue> queues = new HashMap<>();

    /** Appends an item, creating the queue; returns its item number. */
    public synchronized int write(String queue, byte[] item) {
        // Writing to an unknown queue creates it; write is the only method that does.
        Queue q = queues.computeIfAbsent(queue, k -> new Queue());
        // The item is copied, so the caller changing its array later does not change the stored
        // item.
        q.items.add(item.clone());
        // The new size is the 1-based number of the item just added: the third write to a queue
        // returns 3.
        return q.items.size();
    }

    /** Reads item {@code item}, or the next one when item is 0. */
    public synchronized byte[] read(String queue, int item) {
        Queue q = find(queue);
        // Zero or a negative item reads the one after the last read; an explicit item also moves
        // lastRead, so the next implicit read continues after it.
        int n = item > 0 ? item : q.lastRead + 1;
        if (n > q.items.size()) {
            throw new TransactionException("ITEMERR", TransactionException.ITEMERR, 0,
                    "queue " + queue + " has no item " + n);
        }
        // lastRead only moves on a successful read; ITEMERR leaves it where it was.
        q.lastRead = n;
        return q.items.get(n - 1).clone();
    }

    public synchronized int numItems(String queue) {
        return find(queue).items.size();
    }

    public synchronized void delete(String queue) {
        // Looked up first so that deleting an unknown queue throws QIDERR instead of doing
        // nothing.
        find(queue);
        queues.remove(queue);
    }

    /** Copies of the items of a queue; empty when there is no such queue. */
    public synchronized List<byte[]> items(String queue) {
        List<byte[]> copy = new ArrayList<>();
        Queue q = queues.get(queue);
        if (q != null) {
            q.items.forEach(i -> copy.add(i.clone()));
        }
        return copy;
    }

    private Queue find(String queue) {
        Queue q = queues.get(queue);
        if (q == null) {
            throw new TransactionException("QIDERR", TransactionException.QIDERR, 0, "queue " + queue + " not found");
        }
        return q;
    }
}

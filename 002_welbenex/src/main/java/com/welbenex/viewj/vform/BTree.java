package com.welbenex.viewj.vform;

import java.util.ArrayList;
import java.util.List;

/**
 * One key block of a forms file's B-tree, with its subtrees. The block the reader starts from (the
 * root) also keeps the cursor that walks all keys in order.
 */
public class BTree {
	private static final class Entry {
		final BTree left;
		final String key;
		final int recordBlock;
		final int recordCount;

		Entry(BTree left, String key, int recordBlock, int recordCount) {
			this.left = left;
			this.key = key;
			this.recordBlock = recordBlock;
			this.recordCount = recordCount;
		}
	}

	private final List<Entry> entries = new ArrayList<Entry>();
	private BTree rightChild;
	/**
	 * Cached in-order list of this block and its subtrees; addKey and setRightChild clear it so it
	 * is rebuilt on next use.
	 */
	private List<Entry> inOrder;
	/**
	 * -1 stands before the first key and keys().size() past the last; both mean no current key.
	 */
	private int current = -1;
	private int saved = -1;

	public BTree() {
	}

	public void addKey(BTree left, String key, int recordBlock, int recordCount) {
		entries.add(new Entry(left, key, recordBlock, recordCount));
		inOrder = null;
	}

	public void setRightChild(BTree right) {
		rightChild = right;
		inOrder = null;
	}

	/**
	 * Each entry's left subtree comes before the entry, and the right child after all entries.
	 */
	private void collect(List<Entry> out) {
		for (Entry e : entries) {
			if (e.left != null) {
				e.left.collect(out);
			}
			out.add(e);
		}
		if (rightChild != null) {
			rightChild.collect(out);
		}
	}

	private List<Entry> keys() {
		if (inOrder == null) {
			inOrder = new ArrayList<Entry>();
			collect(inOrder);
		}
		return inOrder;
	}

	public void seekToBeginning() {
		current = 0;
	}

	/**
	 * @return false once the cursor has passed the last key.
	 */
	public boolean seekNext() {
		// The cursor stops at the end, so further calls keep returning false.
		if (current < keys().size()) {
			++current;
		}
		return current < keys().size();
	}

	/**
	 * @return false once the cursor stands before the first key.
	 */
	public boolean seekPrevious() {
		// The cursor stops at -1, so further calls keep returning false.
		if (current >= 0) {
			--current;
		}
		return current >= 0;
	}

	/**
	 * Moves to the first key not less than the given key (so a type letter finds the first key of
	 * that type).
	 *
	 * @return false if every key is less.
	 */
	public boolean seek(String key) {
		List<Entry> k = keys();
		for (int i = 0; i < k.size(); ++i) {
			// Relies on the in-order list being sorted: keys "A", "B1", "B2" and seek("B") stop at
			// "B1".
			if (k.get(i).key.compareTo(key) >= 0) {
				current = i;
				return true;
			}
		}
		// A failed seek leaves the cursor past the last key.
		current = k.size();
		return false;
	}

	public void saveLocation() {
		saved = current;
	}

	public void restoreLocation() {
		// Restoring before any save puts the cursor at -1, before the first key.
		current = saved;
	}

	/**
	 * @return the record block of the key at the cursor, -1 if the cursor is off the keys.
	 */
	public int getCurrentRecordNumber() {
		List<Entry> k = keys();
		if (current < 0 || current >= k.size()) {
			return -1;
		}
		return k.get(current).recordBlock;
	}
}

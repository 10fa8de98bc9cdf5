package com.welbenex.etp.transaction.api;

import java.util.Arrays;
import java.util.List;

/**
 * The option names of one EXEC CICS command as the compiler lists them. The value of option
 * {@code names[i]} is {@code params[i]} of the service call; command words have a null value.
 */
public final class TransactionTags {
    private final List<String> names;

    private TransactionTags(String[] names) {
        // Cloned so that later changes to the caller's array do not change the tags.
        this.names = Arrays.asList(names.clone());
    }

    public static TransactionTags valueOf(String[] names) {
        return new TransactionTags(names);
    }

    public boolean contains(String name) {
        return names.contains(name);
    }

    /** The value given for the option, or null when the command does not name it. */
    public Object valueOf(String name, Object[] params) {
        // The first occurrence of a name wins; names beyond the end of params have no value.
        int i = names.indexOf(name);
        return i < 0 || params == null || i >= params.length ? null : params[i];
    }

    @Override
    public String toString() {
        // The names in compiler order, blank-separated, for trace lines.
        return String.join(" ", names);
    }
}

package com.welbenex.etp.transaction.tn3270.mfs;

import com.welbenex.etp.transaction.tn3270.exception.FormatNotFoundException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The formats known to the server, by name; BMS formats are added as the transaction server
 * sends their maps.
 */
public class FormatStore {
    /**
     * A format stored again under the same name replaces the earlier one.
     */
    private final Map<String, Format> formats = new ConcurrentHashMap<>();

    public void addFormatToCurrentStore(String name, Format format) {
        formats.put(name, format);
    }

    /**
     * Returns the first format found that defines the output message. The map has no order, so
     * when two formats define it, either may be returned.
     */
    public Format getFormatByOutputMsg(String outputDescriptor) throws FormatNotFoundException {
        for (Format f : formats.values()) {
            if (f.getOutputMsg(outputDescriptor) != null) {
                return f;
            }
        }
        throw new FormatNotFoundException("no format with output message " + outputDescriptor);
    }
}

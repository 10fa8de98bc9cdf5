package com.welbenex.etp.transaction.tn3270.ims;

import com.welbenex.etp.transaction.tn3270.mfs.BMSUtil;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Text code of the transaction monitor (ISO-8859-1) and of the terminal (the 3270 charset).
 */
public final class CharConverter {
    private static final Charset MONITOR = StandardCharsets.ISO_8859_1;

    private CharConverter() {
    }

    public static byte[] toTransactionMonitor(String s) {
        // Characters above U+00FF become '?'.
        return s.getBytes(MONITOR);
    }

    public static byte[] toTerminal(byte[] monitorBytes) {
        // ISO-8859-1 decodes every byte to one character, so nothing is lost before encoding in
        // the terminal charset.
        return new String(monitorBytes, MONITOR).getBytes(BMSUtil.get3270CharsetEnvVariable());
    }
}

package com.welbenex.pgm.sort.collating;

import com.welbenex.ebp.EBPConfig;
import com.welbenex.pgm.sort.enums.ExpressionFormat;

import java.nio.charset.Charset;
import java.text.CollationKey;
import java.text.Collator;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Orders character data as the host does: by the bytes of each text in the configured EBCDIC
 * code page (Cp1047 by default), or in ASCII order when the configuration asks for it. So data
 * moved from the host to ASCII keeps the host's sort order (e.g. lower case before upper case
 * before digits).
 */
public class EBCDICCollator extends Collator {

	/**
	 * One collator for each code page, made on first use and then shared.
	 */
	private static final Map<Codepage, EBCDICCollator> INSTANCES = new ConcurrentHashMap<>();

	private final Charset charset;

	private EBCDICCollator(Codepage codepage) {
		this.charset = codepage.getCharset();
	}

	/** The collator for character (CH, AQ) keys under the configured code page. */
	public static Collator getInstance(ExpressionFormat format) {
		Codepage codepage = EBPConfig.getEBCDICCodepage();
		// With no code page configured, Cp1047 is used.
		return getInstance(codepage != null ? codepage : Codepage.CP1047);
	}

	public static Collator getInstance(Codepage codepage) {
		return INSTANCES.computeIfAbsent(codepage, EBCDICCollator::new);
	}

	@Override
	public int compare(String source, String target) {
		// Unsigned, so bytes 0x80 and above sort after the lower ones. A text that is a prefix of
		// the other sorts first.
		return Arrays.compareUnsigned(source.getBytes(charset), target.getBytes(charset));
	}

	@Override
	public CollationKey getCollationKey(String source) {
		// The key holds the encoded bytes, so ordering by keys matches compare.
		return source == null ? null : new ByteKey(source, source.getBytes(charset));
	}

	@Override
	public boolean equals(Object that) {
		// Equal when the charset is the same, which matches the one instance kept for each code
		// page.
		return that instanceof EBCDICCollator && ((EBCDICCollator) that).charset.equals(charset);
	}

	@Override
	public int hashCode() {
		return charset.hashCode();
	}

	private static final class ByteKey extends CollationKey {
		private final byte[] bytes;

		ByteKey(String source, byte[] bytes) {
			super(source);
			this.bytes = bytes;
		}

		@Override
		public int compareTo(CollationKey target) {
			// The cast makes a key from another collator fail with ClassCastException.
			return Arrays.compareUnsigned(bytes, ((ByteKey) target).bytes);
		}

		@Override
		public byte[] toByteArray() {
			// A copy, so a caller cannot change the key's order.
			return bytes.clone();
		}
	}
}

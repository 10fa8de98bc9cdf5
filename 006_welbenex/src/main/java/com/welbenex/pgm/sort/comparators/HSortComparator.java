/*
 * Orders whole records by cutting each key field out of both records and passing the two pieces to
 * that key's FieldComparator. The first non-zero result decides. sortFields, comparators and
 * collationKeys are parallel lists matched by index.
 */
package com.welbenex.pgm.sort.comparators;

import com.welbenex.pgm.sort.fields.SortField;

import java.nio.charset.Charset;
import java.text.CollationKey;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Orders whole records by the sort keys, in key order: each key compared by the comparator of
 * its format, a descending key reversed.
 */
public class HSortComparator implements Comparator<byte[]> {
	private final List<SortField> sortFields;
	private final List<FieldComparator> comparators;
	private final Charset charset;
	private final List<Map<String, CollationKey>> collationKeys;

	public HSortComparator(List<SortField> sortFields, List<FieldComparator> comparators, Charset charset,
			List<Map<String, CollationKey>> collationKeys) {
		this.sortFields = sortFields;
		this.comparators = comparators;
		this.charset = charset;
		this.collationKeys = collationKeys;
	}

	@Override
	public int compare(byte[] a, byte[] b) {
		for (int i = 0; i < sortFields.size(); i++) {
			SortField field = sortFields.get(i);
			// start is 1-based: start 5 with length 3 compares bytes at indexes 4 to 6.
			int from = field.start - 1;
			// When a field reaches past the end of a shorter record, copyOfRange pads it with zero
			// bytes.
			byte[] fa = Arrays.copyOfRange(a, from, from + field.length);
			byte[] fb = Arrays.copyOfRange(b, from, from + field.length);
			// Collation keys are optional. A missing list, or one shorter than the key list, gives
			// null for that key.
			Map<String, CollationKey> keys = collationKeys != null && i < collationKeys.size() ? collationKeys.get(i) : null;
			int result = comparators.get(i).compareFields(fa, fb, charset, keys, field.format);
			if (result != 0) {
				return field.isAscending ? result : -result;
			}
		}
		return 0;
	}
}

/*
 * Turns parsed sort statements into a single SQL text for PostgreSQL or SQLite. getQuery nests
 * three selects: the innermost skips rows, the middle one filters and limits, and the outer one
 * adds window sums and the ordering. Every field is read with bytes, and number casts numeric
 * formats from it. An unsupported format or operator ends in IllegalArgumentException.
 */
package com.welbenex.pgm.sort.database;

import com.welbenex.pgm.sort.conditions.IncludeCondition;
import com.welbenex.pgm.sort.conditions.SortCondition;
import com.welbenex.pgm.sort.enums.ComparissonOperator;
import com.welbenex.pgm.sort.enums.ExpressionFormat;
import com.welbenex.pgm.sort.expressions.ComplexExpression;
import com.welbenex.pgm.sort.expressions.SqlSortExpression;
import com.welbenex.pgm.sort.fields.SumField;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

/**
 * Builds the query over a table of stored records (one record a row, in its binary column data):
 * SKIPREC rows passed over, INCLUDE/OMIT conditions, STOPAFT rows at most, ordered by the sort
 * keys, and for each SUM field the total of the row's key group as column sumfieldN. Constants
 * of the conditions go in as hexadecimal byte literals or checked numbers, so no text of the
 * control statements reaches the SQL as it stands.
 */
public class SortDBQueryBuilder {

	public enum Dialect {POSTGRESQL, SQLITE}

	/**
	 * The binary column holding each record.
	 */
	private static final String DATA = "data";

	private final SqlSortExpression expression;
	private final Dialect dialect;

	public SortDBQueryBuilder(SqlSortExpression expression, Dialect dialect) {
		this.expression = expression;
		this.dialect = dialect;
	}

	public String getQuery() {
		// The table name goes into the SQL as it stands, so it must look like a plain identifier.
		// SORTIN_1 passes, while a name with a dot or a space is refused.
		if (!expression.databaseName.matches("[A-Za-z_][A-Za-z0-9_$]*")) {
			throw new IllegalArgumentException("Invalid table name: " + expression.databaseName);
		}
		// keys feeds PARTITION BY and order feeds ORDER BY; both hold the same sort keys in key
		// order.
		List<String> keys = new ArrayList<>();
		List<String> order = new ArrayList<>();
		if (expression.sortConditions != null) {
			for (SortCondition sc : expression.sortConditions) {
				String key = field(sc.expression.start, sc.expression.fieldOffset, sc.expression.format);
				keys.add(key);
				order.add(key + (sc.isAscending ? " ASC" : " DESC"));
			}
		}
		StringBuilder select = new StringBuilder("SELECT ").append(DATA);
		if (expression.sumFields != null) {
			int n = 1;
			for (SumField sf : expression.sumFields) {
				// Every row keeps its own line and gets the total of its key group. With no sort
				// keys the window spans all rows, so three rows holding 1, 2 and 3 each show 6.
				select.append(", SUM(").append(number(sf.expression.start, sf.expression.fieldOffset, sf.expression.format))
						.append(") OVER (").append(keys.isEmpty() ? "" : "PARTITION BY " + String.join(", ", keys))
						.append(") AS sumfield").append(n++);
			}
		}
		// Without options, nothing is skipped or limited.
		int skiprec = expression.options != null ? expression.options.getSkiprec() : 0;
		int stopaft = expression.options != null ? expression.options.getStopaft() : 0;
		String source = "SELECT " + DATA + " FROM " + expression.databaseName;
		if (skiprec > 0) {
			// SQLite accepts OFFSET only after a LIMIT, and LIMIT -1 means no limit. SKIPREC 2
			// gives LIMIT -1 OFFSET 2 on SQLite and OFFSET 2 on PostgreSQL.
			source = source + (dialect == Dialect.SQLITE ? " LIMIT -1" : "") + " OFFSET " + skiprec;
		}
		// Rows are skipped in the inner select before any filtering, so SKIPREC counts input rows.
		// STOPAFT then limits the rows that passed the filter.
		String filtered = "SELECT " + DATA + " FROM (" + source + ") s0";
		String where = conditions();
		if (!where.isEmpty()) {
			// OMIT negates the whole combined condition, not each comparison.
			filtered = filtered + " WHERE " + (expression.isFilterInclude ? where : "NOT (" + where + ")");
		}
		if (stopaft > 0) {
			filtered = filtered + " LIMIT " + stopaft;
		}
		select.append(" FROM (").append(filtered).append(") s1");
		if (!order.isEmpty()) {
			// Ordering is applied last, over rows that already carry their group sums.
			select.append(" ORDER BY ").append(String.join(", ", order));
		}
		return select.toString();
	}

	private String conditions() {
		if (expression.includeConditions == null || expression.includeConditions.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < expression.includeConditions.size(); i++) {
			ComplexExpression e = expression.includeConditions.get(i).expression;
			// Bracket counts wrap each comparison. An expression opening 2 and closing 0 yields
			// ((A = B, followed by the joiner.
			sb.append("(".repeat(e.numOpeningBrackets)).append(comparison(e)).append(")".repeat(e.numClosingBrackets));
			if (i < expression.includeConditions.size() - 1) {
				// A condition's operator joins it to the next one, and a missing operator defaults
				// to AND. The last condition's operator is not used.
				sb.append(e.conditionOP != null ? " " + e.conditionOP.name() + " " : " AND ");
			}
		}
		return sb.toString();
	}

	private String comparison(ComplexExpression e) {
		String op = operator(e.comparrisonOP);
		// Only CH and AQ compare as bytes. Any other format goes through number, which accepts ZD,
		// and BI on PostgreSQL.
		boolean numeric = e.format != ExpressionFormat.CH && e.format != ExpressionFormat.AQ;
		if (e.comparisonValue == null) {
			// A null constant means a field-to-field comparison. The second field, at
			// comparisonStart with comparisonOffset bytes, is read in the first field's format.
			return numeric ? number(e.start, e.fieldOffset, e.format) + op + number(e.comparisonStart, e.comparisonOffset, e.format)
					: bytes(e.start, e.fieldOffset) + op + bytes(e.comparisonStart, e.comparisonOffset);
		}
		if (numeric) {
			// BigDecimal throws NumberFormatException for a constant that is not a number, and
			// toPlainString writes it without an exponent.
			return number(e.start, e.fieldOffset, e.format) + op + new BigDecimal(e.comparisonValue.trim()).toPlainString();
		}
		// X-type constants are pairs of hex digits; other constants are encoded in the statements'
		// charset.
		byte[] value = "X".equals(e.comparisonValueType) ? HexFormat.of().parseHex(e.comparisonValue)
				: e.comparisonValue.getBytes(expression.charset);
		// The constant is padded with blanks or cut to the field length, so both sides of the byte
		// comparison are equally long. For example, AB against a 4-byte field becomes AB followed
		// by two blanks.
		byte[] padded = new byte[e.fieldOffset];
		// The blank byte is taken from the charset, because it differs between code pages.
		byte blank = " ".getBytes(expression.charset)[0];
		for (int i = 0; i < padded.length; i++) {
			padded[i] = i < value.length ? value[i] : blank;
		}
		return bytes(e.start, e.fieldOffset) + op + literal(padded);
	}

	private static String operator(ComparissonOperator op) {
		switch (op) {
			case EQ: return " = ";
			case NE: return " <> ";
			case GT: return " > ";
			case GE: return " >= ";
			case LT: return " < ";
			case LE: return " <= ";
			// Operators not listed above cannot be expressed in SQL here.
			default: throw new IllegalArgumentException("Operator " + op + " is not supported for database files");
		}
	}

	private String field(int start, int length, ExpressionFormat format) {
		// A key with no format compares as bytes.
		return format == ExpressionFormat.CH || format == ExpressionFormat.AQ || format == null ? bytes(start, length)
				: number(start, length, format);
	}

	private String bytes(int start, int length) {
		// Both substring functions count from 1, which matches the 1-based field start.
		return dialect == Dialect.SQLITE ? "substr(" + DATA + ", " + start + ", " + length + ")"
				: "substring(" + DATA + " from " + start + " for " + length + ")";
	}

	/** The numeric value of a zoned (unsigned digits) field, or of a binary one in PostgreSQL. */
	private String number(int start, int length, ExpressionFormat format) {
		String b = bytes(start, length);
		if (format == ExpressionFormat.ZD) {
			// SQLite reads the blob as text before the integer cast; PostgreSQL decodes it as
			// LATIN1 before casting to BIGINT.
			return dialect == Dialect.SQLITE ? "CAST(CAST(" + b + " AS TEXT) AS INTEGER)"
					: "CAST(convert_from(" + b + ", 'LATIN1') AS BIGINT)";
		}
		if (format == ExpressionFormat.BI && dialect == Dialect.POSTGRESQL) {
			// The bytes are written as hex, left-padded to 16 hex digits (8 bytes) and read as a
			// 64-bit integer. Bytes 01 00 give 0000000000000100, which is 256.
			return "('x' || lpad(encode(" + b + ", 'hex'), 16, '0'))::bit(64)::bigint";
		}
		throw new IllegalArgumentException("Format " + format + " is not supported for database files");
	}

	private String literal(byte[] value) {
		String hex = HexFormat.of().formatHex(value);
		// SQLite takes a blob literal X'c1c2'; PostgreSQL takes the escape form '\xc1c2'::bytea.
		// HexFormat writes lower-case digits.
		return dialect == Dialect.SQLITE ? "X'" + hex + "'" : "'\\x" + hex + "'::bytea";
	}
}

package com.welbenex.pgm.sort.database;

import com.welbenex.pgm.sort.expressions.SqlSortExpression;

/**
 * Chooses the query builder for the database of the stored files (system property
 * sql.file.url); null when the database is not one the sort knows.
 */
public class SortDBQueryFactory {

	/**
	 * The prefix test is case-sensitive and an unset property reads as empty, so both give null,
	 * which callers must handle.
	 */
	public static SortDBQueryBuilder getSortQueryBuilder(SqlSortExpression expression) {
		String url = System.getProperty("sql.file.url", "");
		if (url.startsWith("jdbc:postgresql:")) {
			return new SortDBQueryBuilder(expression, SortDBQueryBuilder.Dialect.POSTGRESQL);
		}
		if (url.startsWith("jdbc:sqlite:")) {
			return new SortDBQueryBuilder(expression, SortDBQueryBuilder.Dialect.SQLITE);
		}
		return null;
	}
}

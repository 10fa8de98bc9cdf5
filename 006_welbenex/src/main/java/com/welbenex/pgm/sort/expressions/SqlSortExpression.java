package com.welbenex.pgm.sort.expressions;

import com.welbenex.pgm.sort.conditions.IncludeCondition;
import com.welbenex.pgm.sort.conditions.SortCondition;
import com.welbenex.pgm.sort.fields.SumField;
import com.welbenex.pgm.sort.utils.Options;

import java.nio.charset.Charset;
import java.util.List;

/**
 * What a sort of a database-stored file asks of the database: the table, the keys, the
 * INCLUDE/OMIT conditions, the SUM fields and the record-count options.
 */
public class SqlSortExpression {
	public String databaseName;
	public Charset charset;
	public List<SortCondition> sortConditions;
	public List<IncludeCondition> includeConditions;
	/**
	 * Tells INCLUDE from OMIT for the same list of conditions.
	 */
	public boolean isFilterInclude;
	public List<SumField> sumFields;
	/**
	 * Record-count options parsed from the control statements.
	 */
	public Options options;
	public List<String> inrecFields;
}

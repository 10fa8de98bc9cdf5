package com.welbenex.pgm.sort.statements;

import com.welbenex.pgm.sort.fields.ReformatField;
import com.welbenex.pgm.sort.fields.SortField;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The JOINKEYS, JOIN UNPAIRED and REFORMAT statements of a join: the two input files with their
 * keys, which unpaired records are kept, and the layout of the joined record.
 */
public class JOIN {

	/**
	 * NONE: paired records only; F1/F2/F1F2: paired plus the unpaired of that file (or of both);
	 * F1ONLY/F2ONLY/ONLY: the unpaired records only; REFORMAT: a REFORMAT with no JOIN statement.
	 */
	public enum JoinType {NONE, REFORMAT, F1, F2, F1F2, F1ONLY, F2ONLY, ONLY}

	/** The two JOINKEYS statements. */
	public static class JoinKeys {
		private List<File> file1;
		private List<File> file2;
		private List<SortField> f1Fields;
		private List<SortField> f2Fields;
		/**
		 * Set from SORTED: the file is declared to be already in key order.
		 */
		private boolean sortedF1;
		private boolean sortedF2;

		public List<File> getFile1() {
			return file1;
		}

		public void setFile1(List<File> file1) {
			this.file1 = file1;
		}

		public List<File> getFile2() {
			return file2;
		}

		public void setFile2(List<File> file2) {
			this.file2 = file2;
		}

		public List<SortField> getF1Fields() {
			return f1Fields;
		}

		public void setF1Fields(List<SortField> f1Fields) {
			this.f1Fields = f1Fields;
		}

		public List<SortField> getF2Fields() {
			return f2Fields;
		}

		public void setF2Fields(List<SortField> f2Fields) {
			this.f2Fields = f2Fields;
		}

		public boolean isSortedF1() {
			return sortedF1;
		}

		public void setSortedF1(boolean sortedF1) {
			this.sortedF1 = sortedF1;
		}

		public boolean isSortedF2() {
			return sortedF2;
		}

		public void setSortedF2(boolean sortedF2) {
			this.sortedF2 = sortedF2;
		}
	}

	/**
	 * Created with the JOIN and never replaced; callers fill it through its setters.
	 */
	private final JoinKeys joinkeys = new JoinKeys();
	/**
	 * Stays NONE, meaning paired records only, until a JOIN statement sets it.
	 */
	private JoinType joinType = JoinType.NONE;
	/**
	 * The order of this list is the order of fields in the joined record.
	 */
	private final List<ReformatField> reformatFields = new ArrayList<>();
	/**
	 * Null when no FILL is given.
	 */
	private String reformatFill;

	public JoinKeys getJoinkeys() {
		return joinkeys;
	}

	public JoinType getJoinType() {
		return joinType;
	}

	public void setJoinType(JoinType joinType) {
		this.joinType = joinType;
	}

	/**
	 * A live list: changes go straight into the join.
	 */
	public List<ReformatField> getReformatFields() {
		return reformatFields;
	}

	public void addReformatField(ReformatField field) {
		reformatFields.add(field);
	}

	public String getReformatFill() {
		return reformatFill;
	}

	public void setReformatFill(String reformatFill) {
		this.reformatFill = reformatFill;
	}
}

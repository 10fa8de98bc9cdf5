package com.welbenex.ecs.exec;

/**
 * A condition name (level 88) on an item: true when the item holds one of its values.
 */
public class Level88 {
	private final String name;
	private final Variable owner;
	private final Object[] values;
	private final Object thruFrom;
	private final Object thruTo;

	public Level88(String name, Variable owner, String value, Object falseValue, Object thruFrom, Object thruTo,
			Object[] values) {
		this.name = name;
		this.owner = owner;
		// A single value is wrapped so isTrue always has an array to scan. Null entries are
		// skipped there.
		this.values = values != null ? values : new Object[] { value };
		this.thruFrom = thruFrom;
		this.thruTo = thruTo;
		if (owner != null) {
			owner.addConditional(this);
		}
	}

	/** Debugger support: a condition name. */
	public boolean isConditional() {
		return true;
	}

	public String getName() {
		return name;
	}

	/** The condition's name and whether it holds ("NAME:true"), for an occurrence if subscripted. */
	public String getNameValue() {
		return name + ":" + isTrue();
	}

	public String getNameValue(String subscripts) {
		// Evaluates a temporary condition over the occurrence view, which registers with that view
		// and not with the declared item.
		return name + ":" + new Level88(name, owner.idx(subscripts), null, null, thruFrom, thruTo, values).isTrue();
	}

	public boolean isTrue() {
		// A THRU range holds only when both bounds are set; both ends are inclusive.
		if (thruFrom != null && thruTo != null && compareWith(thruFrom) >= 0 && compareWith(thruTo) <= 0) {
			return true;
		}
		for (Object v : values) {
			if (v == null) {
				continue;
			}
			int c = compareWith(v);
			if (c == 0) {
				return true;
			}
		}
		return false;
	}

	private int compareWith(Object v) {
		return v instanceof Variable ? owner.compare((Variable) v) : owner.compare(String.valueOf(v));
	}

	/** SET name TO TRUE moves the first value into the item. */
	public void setStatus(boolean on) {
		if (!on) {
			return;
		}
		// With no first value, the lower THRU bound is moved in.
		Object v = values[0] != null ? values[0] : thruFrom;
		if (v instanceof Variable) {
			owner.move((Variable) v);
		} else {
			owner.move(String.valueOf(v));
		}
	}

	@Override
	public String toString() {
		return name;
	}
}

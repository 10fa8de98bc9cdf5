package com.welbenex.ecs.exec;

import com.welbenex.ecs.api.IDatatype;

/**
 * The arguments of a CALL: byRef[i] says argument i was passed BY REFERENCE.
 */
public class parameterList {
	private final boolean[] byRef;
	private final Object[] args;

	public parameterList(boolean[] byRef, Object[] args) {
		this.byRef = byRef != null ? byRef : new boolean[0];
		this.args = args != null ? args : new Object[0];
	}

	/** Argument i as a data item; one past the last argument throws ArrayIndexOutOfBoundsException. */
	public Variable getVariable(int i) {
		// Arguments may be a Variable, raw bytes, an IDatatype or any other object; every kind but
		// Variable comes back in a new Variable.
		Object a = args[i];
		if (a instanceof Variable) {
			return (Variable) a;
		}
		if (a instanceof byte[]) {
			Variable v = new Variable();
			v.setPointerToBytes((byte[]) a);
			v.length = ((byte[]) a).length;
			return v;
		}
		if (a instanceof IDatatype) {
			return new Variable(new String(((IDatatype) a).toByteArray(), Variable.CHARSET));
		}
		// A null argument becomes an empty item; any other object is taken by its toString text.
		return new Variable(a == null ? "" : a.toString());
	}

	boolean isByReference(int i) {
		// Indexes past the end of byRef count as BY CONTENT, so byRef may be shorter than args.
		return i < byRef.length && byRef[i];
	}

	boolean[] byRef() {
		return byRef;
	}

	Object[] args() {
		return args;
	}
}

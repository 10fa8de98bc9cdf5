package com.welbenex.ecs.exec;

/**
 * The EXEC interface block (EIB) shared by the programs of one transaction.
 */
public class ExecuteInterfaceBlock {
	public static final int LENGTH = 2131;

	private final Variable dfheiblk;

	public ExecuteInterfaceBlock() {
		// The whole block is one memory of LENGTH bytes; each instance has its own.
		Memory mem = new UnbufferedMemory(LENGTH, "DFHEIBLK");
		dfheiblk = new Variable().declare(mem, 0, LENGTH, "DFHEIBLK", null, null, null, null, null, 0);
	}

	public Variable getDfheiblk() {
		return dfheiblk;
	}
}

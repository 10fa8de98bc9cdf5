package com.welbenex.ecd.debug;

import com.welbenex.ecs.exec.CobolBase;
import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.exec.Display;
import com.welbenex.ecs.exec.Memory;
import com.welbenex.ecs.exec.Section;
import com.welbenex.ecs.exec.UnbufferedMemory;
import com.welbenex.ecs.exec.Variable;

/**
 * Test data: a program as the COBOL compiler generates it (PAYDBG.cbl with copybook EMPREC.cpy,
 * mapped by PAYDBG.java.smap), run on the COBOL runtime under a debugger. Line numbers matter:
 * the SMAP names the lines of the two MOVE statements and of the DISPLAY.
 */
public class PAYDBG extends CobolBase {
	/**
	 * Working storage of the program: one 15-byte memory that all three fields below are declared
	 * on.
	 */
	public class Wrk implements Section {
		public void _loadRawMemory(byte[] rawBytes) {
			_memory.copy(rawBytes, 0, 0, rawBytes.length);
		}

		public void doInitializations() {
			emp_rec = new Variable();
			emp_name_OF_emp_rec = new Variable();
			emp_id_OF_emp_rec = new Display();
		}

		public void doDeclarations() {
			// EMP-NAME takes bytes 0 to 9 and EMP-ID bytes 10 to 14, so the two fields together
			// fill the 15 bytes that EMP-REC declares from offset 0.
			emp_name_OF_emp_rec.declare(_memory, 0, 10, "EMP-NAME", null, "NOBODY", emp_rec, null, emp_id_OF_emp_rec, 0);
			emp_id_OF_emp_rec.declare(_memory, 10, 5, "EMP-ID", 5, "0", emp_rec, null, null, 67108864);
			emp_rec.declare(_memory, 0, 15, "EMP-REC", null, null, null, emp_name_OF_emp_rec, null, 0);
		}

		protected final Memory _memory = new UnbufferedMemory(15, "PAYDBG.Wrk");
		public Variable emp_rec;
		public Variable emp_name_OF_emp_rec;
		public Display emp_id_OF_emp_rec;
	}

	public transient Wrk wrk;
	public transient Context _context;

	public void run() {
		_context = new Context(null, "PAYDBG", this);
		wrk = new Wrk();
		wrk.doInitializations();
		// Declarations come after initializations because each declare call links to the other
		// fields, which must already exist.
		wrk.doDeclarations();
		_debug_loadWatchpoints("PAYDBG");
		// Keep this MOVE and the next on their lines; the SMAP maps these line numbers.
		wrk.emp_name_OF_emp_rec.move("SMITH");
		wrk.emp_id_OF_emp_rec.move("42");
		_debug_loadWatchpoints("PAYDBG");
		// Name and id are printed back to back, with no separator.
		System.out.println(wrk.emp_name_OF_emp_rec.toText() + wrk.emp_id_OF_emp_rec.toText());
	}

	public static void main(String[] args) {
		new PAYDBG().run();
	}
}

package com.welbenex.ecd.debug;

import com.welbenex.ecs.exec.CobolBase;
import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.exec.Display;
import com.welbenex.ecs.exec.Memory;
import com.welbenex.ecs.exec.Section;
import com.welbenex.ecs.exec.UnbufferedMemory;
import com.welbenex.ecs.exec.Variable;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.math.RoundingMode;

/**
 * Test data: a program as the COBOL compiler generates it, with what the abend analyser needs
 * (_abendStacker at each paragraph's start, _dataDump, _loadSnapShot()). MAIN-PARA performs
 * DIVIDE-PARA, which moves "DIVIDE" to STEP-NAME, adds 23 to TOTAL and divides TOTAL by the zero
 * DIVISOR. Line numbers matter: the dump's stack names the lines of the PERFORM and the DIVIDE.
 */
public class ABENDTST extends CobolBase {
	/**
	 * Working storage of 18 bytes: STEP-NAME 0–9, TOTAL 10–14, DIVISOR 15–17; the replay relies on
	 * this layout.
	 */
	public class Wrk implements Section {
		public void _loadRawMemory(byte[] rawBytes) {
			// Dumped bytes overwrite the whole storage from offset 0.
			_memory.copy(rawBytes, 0, 0, rawBytes.length);
		}

		public void doInitializations() {
			step_name = new Variable();
			total = new Display();
			divisor = new Display();
		}

		public void doDeclarations() {
			step_name.declare(_memory, 0, 10, "STEP-NAME", null, "START", null, null, null, 0);
			// 100 plus the 23 added later gives 123, read after replay as "00123".
			total.declare(_memory, 10, 5, "TOTAL", 5, "100", null, null, null, 67108864);
			// DIVISOR starts at 0, so the DIVIDE throws ArithmeticException.
			divisor.declare(_memory, 15, 3, "DIVISOR", 3, "0", null, null, null, 67108864);
		}

		protected final Memory _memory = new UnbufferedMemory(18, "ABENDTST.Wrk");
		public Variable step_name;
		public Display total;
		public Display divisor;
	}

	public transient Wrk wrk;
	public transient Context _context;
	public static final String[][] _localNameConverter = null;

	public void setup() {
		_context = new Context(null, "ABENDTST", this);
		wrk = new Wrk();
		wrk.doInitializations();
		wrk.doDeclarations();
	}

	public void main_para() {
		// Records this paragraph on the stack written to the dump; without it the analyser's stack
		// would lack it.
		_abendStacker(_context, _localNameConverter);
		divide_para(); // line 58
	}

	public void divide_para() {
		_abendStacker(_context, _localNameConverter);
		wrk.step_name.move("DIVIDE");
		wrk.total.add(23L);
		// BigDecimal.divide by a zero divisor throws ArithmeticException, so TOTAL keeps 123.
		wrk.total.move(wrk.total.getBigDecimal().divide(wrk.divisor.getBigDecimal(), RoundingMode.DOWN)); // line 65
	}

	public void run() {
		setup();
		try {
			main_para();
		} catch (Throwable throwable) {
			_exceptionHandler(throwable, false);
		}
	}

	public int _exceptionHandler(Throwable x, boolean _isCompiled) {
		_context.doDataDump(x);
		// Rethrown after the dump, so the caller still sees the ArithmeticException.
		throw (RuntimeException) x;
	}

	public void _dataDump(FileOutputStream f, ObjectOutputStream oos, Throwable throwable) {
		try {
			boolean needOwnOos = false;
			// With no stream given, this program writes the stack first and closes the file
			// itself; a caller that passes a stream closes it.
			if (oos == null) {
				needOwnOos = true;
				oos = new ObjectOutputStream(f);
				_dumpStackInfo(oos, throwable);
			}
			// The replay checks this program name before loading the storage that follows.
			oos.writeUTF("PGM:ABENDTST");
			oos.writeUTF("CMP:test");
			oos.writeUTF("WRK:");
			wrk._memory.writeExternal(oos);
			if (needOwnOos) {
				dumpSessionContexts(_context, f, oos, throwable);
				oos.close();
				f.close();
			}
		} catch (Exception excpt) {
			excpt.printStackTrace();
		}
	}

	public String _loadSnapShot() {
		return (_loadSnapShot(_context));
	}
}

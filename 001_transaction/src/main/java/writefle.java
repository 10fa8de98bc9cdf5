/*
 * Writes one fixed-length 1510-byte record to a sequential file and then ends the run. setup
 * builds or reuses two storage areas held by the Context: the record storage (Fil) and working
 * storage (Wrk). Working storage holds a two-byte file status and a 1510-byte area preset with two
 * packed decimals, a binary and thirty 50-byte text slices. Every entry point (main, the call
 * variants, run) reaches perform. perform dispatches to the single paragraph, which opens the
 * file, copies the area into the record, writes it, reports any non-zero status, closes the file
 * and exits. perform also tracks thru ranges and unwinds jumps that leave them.
 */
import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.ecs.api.ICancelTarget;
import com.welbenex.ecs.exception.EcObject;
import com.welbenex.ecs.exception.StopRun;
import com.welbenex.ecs.exec.Binary;
import com.welbenex.ecs.exec.BreakClass;
import com.welbenex.ecs.exec.CobolBase;
import com.welbenex.ecs.exec.CobolException;
import com.welbenex.ecs.exec.CobolExceptionPause;
import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.exec.Display;
import com.welbenex.ecs.exec.DisplayP;
import com.welbenex.ecs.exec.ExitProgramException;
import com.welbenex.ecs.exec.ICobolProgram;
import com.welbenex.ecs.exec.Memory;
import com.welbenex.ecs.exec.PackedDecimalI;
import com.welbenex.ecs.exec.PerformUnwindException;
import com.welbenex.ecs.exec.RecordFile;
import com.welbenex.ecs.exec.RuntimeEnvironment;
import com.welbenex.ecs.exec.Section;
import com.welbenex.ecs.exec.UnbufferedMemory;
import com.welbenex.ecs.exec.UnwindException;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.parameterList;
import com.welbenex.ecs.exec.seqFile;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class writefle extends CobolBase implements ICobolProgram,ICallTarget,ICancelTarget {

	public static final String _programId = "writefle";
	public static final String _comp_version = "V26.4.29";
	protected boolean getArch() { return false; }

			int _sqlInsertIdentityCol = 0;	// position of identity column in insert
			BreakClass breakPoint = new BreakClass();
	int _debugmarker = 0;

	HashMap<String, PreparedStatement> prepStmtStash = new HashMap<>();
	HashMap<String, String> sqlStmtStash = new HashMap<>();

	boolean _nextSentence = false;
	static boolean GoToOutofScope = false;
	/**
	 * Stack of the [from, to] label ranges of nested perform calls whose ends differ; perform
	 * pushes on entry and pops in its finally, and the unwind handler and isJmpOutOfPerformScope
	 * read it.
	 */
	ArrayList<int[]> performThruStack = new ArrayList<int[]>();

	/**
	 * Program constructor
	 */
	public writefle() {
	}

	/**
	 * @return String representation of this class.
	 */
	public String toString() {
		return "PROGRAM WRITEFLE (" + super.toString() + "):" + _context;
	}

	/**
	 * Record storage: a 1510-byte memory holding the one output record, plus the file object the
	 * record is written through.
	 */
	public class Fil implements Section {
		/**
		 * @return String representation of this section.
		 */
		public String toString() {
			return "FILE SECTION";
		}

		public void _loadRawMemory(byte[] rawBytes) {
			// Overwrites this section's memory from offset 0 with all of rawBytes, byte for byte.
			_memory.copy(rawBytes, 0, 0, rawBytes.length);
		}

		public void doDeclarations() {
			try {
				declarations();
			} catch (Exception e) {
				// A failure while declaring is handed to the context's runtime error report, with
				// this section named in the message.
				CobolException.runtimeError(_context, 
					"INTERNAL ERROR: Cannot initialize variable storage for writefle section 'Fil'", e);
			}
		}
		
		public void doInitializations() {
			// Creates the record object; declarations would hit a NullPointerException if it ran
			// first, which is why setup runs every doInitializations before any doDeclarations.
			outfle_record_OF_outfle = new Variable();
		}
		
		public void declarations() {
			Memory memory = _memory;
			// The record covers the whole 1510-byte memory from offset 0, matching both the record
			// length bounds in _declareFiles and the length of queue_area.
			outfle_record_OF_outfle.declare(
				memory, /* start */ 0, /* len */ 1510, 
				"OUTFLE-RECORD", null, null, null, 
				null, null, 0);
			// Reaches the record through the outer fil field, which setup assigns before it calls
			// doDeclarations.
			Variable.setUnusedVarsSizes(fil.outfle_record_OF_outfle);
		}

		protected final Memory _memory = new UnbufferedMemory(1510, "writefle.Fil");
		/**
		 * Built when Fil is constructed, using the outer _context, so setup must bind _context
		 * before new Fil(); _declareFiles later gives it its layout and status field.
		 */
		public final seqFile outfle = RecordFile.getSeqFile(_context, "OUTFLE.dat");
		public Variable outfle_record_OF_outfle;
	}
	public transient Fil fil = null;

	/**
	 * Working storage: a 1512-byte memory with the file status at offsets 0-1 and queue_area at
	 * offsets 2-1511.
	 */
	public class Wrk implements Section {
		/**
		 * @return String representation of this section.
		 */
		public String toString() {
			return "WORKING-STORAGE SECTION";
		}

		public void _loadRawMemory(byte[] rawBytes) {
			_memory.copy(rawBytes, 0, 0, rawBytes.length);
		}

		public void doDeclarations() {
			try {
				declarations();
			} catch (Exception e) {
				CobolException.runtimeError(_context, 
					"INTERNAL ERROR: Cannot initialize variable storage for writefle section 'Wrk'", e);
			}
		}
		
		public void doInitializations() {
			// Every field is created here before any declare call, because declarations passes
			// some of them, such as queue_area and filler_0__OF_queue_area, as parents of others.
			outfle_filestatus = new DisplayP();
			_PackedDecimalI = new PackedDecimalI();
			_Binary = new Binary();
			filler_0__OF_queue_area = new Variable();
			_Variable = new Variable();
			queue_area = new Variable();
		}
		
		public void declarations() {
			Memory memory = _memory;
			// Two-byte status that the file sets after each operation; moving ZEROES makes it
			// start at zeros, the value the open and write checks treat as success.
			outfle_filestatus
				.declare(memory, /* start */ 0, /* len */ 2, 
				"OUTFLE-FILESTATUS", 2, "0", null, 
				null, queue_area, 67108864).move(Variable.ZEROES);
			// Packed decimal of 7 digits in 4 bytes: seven digit nibbles plus one sign nibble make
			// 8 nibbles, which is 4 bytes. It sits at offsets 2-5 with initial value 12.34, and
			// the next one follows at 6-9 with 60.65.
			_PackedDecimalI.reset()
				.declare(memory, /* start */ 2, /* len */ 4, 
				null, 7, "12.34", filler_0__OF_queue_area, 
				null, null, 71303168, 2, 0).notifyParent();
			_PackedDecimalI.reset()
				.declare(memory, /* start */ 6, /* len */ 4, 
				null, 7, "60.65", filler_0__OF_queue_area, 
				null, null, 71303168, 2, 0).notifyParent();
			// Binary at offsets 10-11 with initial value 300; with the two packed fields it fills
			// the 10-byte filler at offsets 2-11.
			_Binary.reset()
				.declare(memory, /* start */ 10, /* len */ 2, 
				null, 4, "300", filler_0__OF_queue_area, 
				null, null, 71303168).notifyParent();
			filler_0__OF_queue_area
				.declare(memory, /* start */ 2, /* len */ 10, 
				"FILLER", null, null, queue_area, 
				null, null, 128);
			// One Variable object is reset and redeclared for each unnamed 50-byte text slice. The
			// slices start at offset 12 in steps of 50, so the thirty of them end at 12 + 30 × 50
			// = 1512, the size of this memory.
			_Variable.reset()
				.declare(memory, /* start */ 12, /* len */ 50, 
				null, null, "Seagate Technology Holdings plc is an American dat", queue_area, 
				null, null, 0).notifyParent();
			_Variable.reset()
				.declare(memory, /* start */ 62, /* len */ 50, 
				null, null, "a storage company. It was incorporated in 1978 as ", queue_area, 
				null, null, 0).notifyParent();
			_Variable.reset()
				.declare(memory, /* start */ 112, /* len */ 50, 
				null, null, "Shugart Technology and commenced business in 1979.", queue_area, 
				null, null, 0).notifyParent();
			_Variable.reset()
				.declare(memory, /* start */ 162, /* len */ 50, 
				null, null, "[2] Since 2010, the company has been incorporated ", queue_area, 
				null, null, 0).notifyParent();
			_Variable.reset()
				.declare(memory, /* start */ 212, /* len */ 50, 
				null, null, "in Dublin, Ireland, with operational headquarters ", queue_area, 
				null, null, 0).notifyParent();
			_Variable.reset()
				.declare(memory, /* start */ 262, /* len */ 50, 
				null, null, "in Fremont, California, United States             ", queue_area, 
				null, null, 0).notifyParent();
			_Variable.reset()
				.declare(memory, /* start */ 312, /* len */ 50, 
				null, null, "Seagate developed the first 5.25-inch hard disk dr", queue_area, 
				null, null, 0).notifyParent();
			_Variable.reset()
				.declare(memory, /* start */ 362, /* len */ 50, 
				null, null, "ive (HDD), the 5-megabyte ST-506, in 1980. They we", queue_area, 
				null, null, 0).notifyParent();
			_Variable.reset()
				.declare(memory, /* start */ 412, /* len */ 50, 
				null, null, "re a major supplier in the microcomputer market du", queue_area, 
				null, null, 0).notifyParent();
			_Variable.reset()
				.declare(memory, /* start */ 462, /* len */ 50, 
				null, null, "ring the 1980s, especially after the introduction ", queue_area, 
				null, null, 0).notifyParent();
			_Variable.reset()
				.declare(memory, /* start */ 512, /* len */ 50, 
				null, null, "of the IBM XT in 1983. Much of their growth has co", queue_area, 
				null, null, 0).notifyParent();
			_Variable.reset()
				.declare(memory, /* start */ 562, /* len */ 50, 
				null, null, "me through their acquisition of competitors. In 19", queue_area, 
				null, null, 0).notifyParent();
			_Variable.reset()
				.declare(memory, /* start */ 612, /* len */ 50, 
				null, null, "89, Seagate acquired Control Data Corporation's Im", queue_area, 
				null, null, 0).notifyParent();
			_Variable.reset()
				.declare(memory, /* start */ 662, /* len */ 50, 
				null, null, "primis division, the makers of CDC's HDD products.", queue_area, 
				null, null, 0).notifyParent();
			_Variable.reset()
				.declare(memory, /* start */ 712, /* len */ 50, 
				null, null, " Seagate acquired Conner Peripherals in 1996, Maxt", queue_area, 
				null, null, 0).notifyParent();
			_Variable.reset()
				.declare(memory, /* start */ 762, /* len */ 50, 
				null, null, "or in 2006, and Samsung's HDD business in 2011. To", queue_area, 
				null, null, 0).notifyParent();
			_Variable.reset()
				.declare(memory, /* start */ 812, /* len */ 50, 
				null, null, "day, Seagate, along with its competitor Western Di", queue_area, 
				null, null, 0).notifyParent();
			_Variable.reset()
				.declare(memory, /* start */ 862, /* len */ 50, 
				null, null, "gital, dominates the HDD market.                  ", queue_area, 
				null, null, 0).notifyParent();
			_Variable.reset()
				.declare(memory, /* start */ 912, /* len */ 50, 
				null, null, "Seagate Technology (then called Shugart Technology", queue_area, 
				null, null, 0).notifyParent();
			_Variable.reset()
				.declare(memory, /* start */ 962, /* len */ 50, 
				null, null, ") was incorporated on November  1, 1978, and comme", queue_area, 
				null, null, 0).notifyParent();
			_Variable.reset()
				.declare(memory, /* start */ 1012, /* len */ 50, 
				null, null, "nced operations with co-founders Al Shugart, Tom M", queue_area, 
				null, null, 0).notifyParent();
			_Variable.reset()
				.declare(memory, /* start */ 1062, /* len */ 50, 
				null, null, "itchell, Doug Mahon, Finis Conner, and Syed Iftika", queue_area, 
				null, null, 0).notifyParent();
			_Variable.reset()
				.declare(memory, /* start */ 1112, /* len */ 50, 
				null, null, "r in October 1979.[3] The company came into being ", queue_area, 
				null, null, 0).notifyParent();
			_Variable.reset()
				.declare(memory, /* start */ 1162, /* len */ 50, 
				null, null, "when Conner approached Shugart with the idea of st", queue_area, 
				null, null, 0).notifyParent();
			_Variable.reset()
				.declare(memory, /* start */ 1212, /* len */ 50, 
				null, null, "arting a new company to develop 5.25-inch HDDs whi", queue_area, 
				null, null, 0).notifyParent();
			_Variable.reset()
				.declare(memory, /* start */ 1262, /* len */ 50, 
				null, null, "ch Conner predicted would be a coming economic boo", queue_area, 
				null, null, 0).notifyParent();
			_Variable.reset()
				.declare(memory, /* start */ 1312, /* len */ 50, 
				null, null, "m in the disk drive market.[4] The name was change", queue_area, 
				null, null, 0).notifyParent();
			_Variable.reset()
				.declare(memory, /* start */ 1362, /* len */ 50, 
				null, null, "d to Seagate Technology to avoid a lawsuit from Xe", queue_area, 
				null, null, 0).notifyParent();
			_Variable.reset()
				.declare(memory, /* start */ 1412, /* len */ 50, 
				null, null, "rox's subsidiary Shugart Associates (also founded", queue_area, 
				null, null, 0).notifyParent();
			// This slice's initial text is shorter than its 50-byte slot.
			_Variable.reset()
				.declare(memory, /* start */ 1462, /* len */ 50, 
				null, null, " by Shugart).[5]", queue_area, 
				null, null, 0).notifyParent();
			// Declared last and spanning offsets 2 to 1511: the 10-byte filler plus 1500 bytes of
			// text, 1510 bytes in all, which equals the record length.
			queue_area
				.declare(memory, /* start */ 2, /* len */ 1510, 
				"QUEUE-AREA", null, null, null, 
				filler_0__OF_queue_area, null, 0);
			Variable.setUnusedVarsSizes(wrk.outfle_filestatus);
		}

		/**
		 * 1512 bytes: 2 for the status plus 1510 for queue_area.
		 */
		protected final Memory _memory = new UnbufferedMemory(1512, "writefle.Wrk");
		public DisplayP outfle_filestatus;
		public PackedDecimalI _PackedDecimalI;
		public Binary _Binary;
		public Variable filler_0__OF_queue_area;
		public Variable _Variable;
		public Variable queue_area;
	}
	public transient Wrk wrk = null;

	/**
	 * Labels used by perform: the section is 1 and its only paragraph is 2, and perform also sends
	 * 0 to the same paragraph.
	 */
	public final static int _defaultsection_0_Label = 1;
	public final static int _defaultpara_1_OF_defaultsection_0_Label = 2;

	// this context pointer is allocated in setup if needed.
	public transient Context _context;

	public void _declareFiles() {
		// Needs wrk already declared, because the status argument below is wrk.outfle_filestatus;
		// setup calls this only after both sections have been declared.
		fil.outfle.setContext(_context);
		// Setting the minimum and maximum record lengths both to 1510 makes every record the size
		// of outfle_record_OF_outfle.
		fil.outfle.declare(
			/* useIndex */ false, /* name */ "OUTFLE.dat", /* access */ 0, 
			/* desc */ null, /* fileFlags */ (char)0, /* fileStatus */ wrk.outfle_filestatus, 
			/* fileType */ 0, /* recordLen */ 0, /* hasOdo */ false, /* maxRecLen */ 1510, /* minRecLen */ 1510, 
			/* nominalKey */ null, /* dupKeys */ false, /* _alternateKeys */ null, 
			/* recordingMode */ 0, /* fileown */ null, /* V */ 0, /* linageCount */ null, 
			/* lineCounter */ 0, /* rkIdx */ null, /* rkCnt */ 0, /* otherArgs */ null);
	}

	public Object call(Context testContext) {
		// Binds this instance to the caller's context before running, so callGiving returns that
		// context's return code.
		setup(testContext);
		return callGiving();
	}
	public Object call(Context testContext, parameterList testArgs) {
		setup(testContext);
		return callGiving(testArgs);
	}
	public Object callGiving() {
		call();
		return _context.getReturnCode();
	}
	public void call() {
		// Calling setup with the bound context reuses any storage already held there; run(-1, 0)
		// starts at label 0, the default paragraph.
		setup(_context);
		_context.setProgramCalled();
		run(-1, 0);
	}

	public Object call(boolean[] argref, Object[] args) {
		return callGiving(new parameterList(argref, args));
	}

	public Object callGiving(parameterList parms) {
		call(parms);
		return _context.getReturnCode();
	}

	public void call(parameterList parms) {
		// Creates a fresh context only when none is bound, since the _context passed in is then
		// null.
		if (_context == null) {setup(_context);}
		_context.setProgramCalled();
		run(-1, 0);
	}

	public static final String[][] _localNameConverter = null;

	static {
		// Runs once when the class loads, before any instance sets up storage.
		RuntimeEnvironment.setGlobalParameter("DT", "1");
		Variable.completeInitialization();
	}

	public int defaultpara_1_OF_defaultsection_0() {
		_abendStacker(_context, _localNameConverter);
		if (
			Thread.currentThread().isInterrupted()) {
			// A thread interrupt, such as one raised by a timeout, stops the paragraph before the
			// file is touched, and the exception is also recorded on the context.
			RuntimeException rt = new RuntimeException("Thread timeout interrupt...");
			_context.setThrowable(rt);
			throw rt;
		}

		int nextParagraph = 0;

		/* OUTFLE.dat */
		boolean isOpen = fil.outfle.open(/* mode */ 2);
		// Stops the run only when the open failed and openFailure reports it as fatal; otherwise
		// control goes on to the status check.
		if (
			!isOpen && _context.openFailure(false, fil.outfle)) {
			/* END PHASE ABENDS THE RUN */
			throw new StopRun("OPEN FAILURE");
		}
		// Any status other than zeros is shown on the default display, with the status text in the
		// message.
		if (wrk.outfle_filestatus.compare((Display)Variable.ZEROES) != 0) {
			_context.defaultio().display(_context,
				"OPEN ERROR ON OUTFLE: " + wrk.outfle_filestatus.toText()
			);
		}

		// Holding the file object's lock keeps the move into the record and the write together
		// against other threads that lock the same object.
		synchronized(/* interlock */ fil.outfle) {
			// Copies the 1510-byte queue_area into the 1510-byte record, so the lengths match
			// exactly.
			fil.outfle_record_OF_outfle.move(wrk.queue_area);
			fil.outfle.write(fil.outfle_record_OF_outfle, 0, null);
		}

		if (wrk.outfle_filestatus.compare((Display)Variable.ZEROES) != 0 ) {
			_context.defaultio().display(_context,
				"WRITE ERROR ON OUTFLE: " + wrk.outfle_filestatus.toText()
			);
		}

		/* OUTFLE.dat */
		fil.outfle.close();

		// The files are closed and the context exits with its current return code; run also calls
		// _closeFiles after perform.
		_closeFiles(fil,_context);
		_context.exit(_context.getReturnInt());
		// Returning 0 tells perform that no paragraph follows.
		return nextParagraph;

	}

	public int defaultsection_0() {
		// Performs the range from label 1 to label 1; because both ends match, nothing is pushed
		// and perform returns once the paragraph returns 0.
		perform(_defaultsection_0_Label,
			_defaultsection_0_Label
		);
		return 0;
	}

	/**
	 * Version of the Elastic COBOL compiler that produced this program.
	 */
	public int    getElasticCobolMajorVersion() {return 26;}
	public int    getElasticCobolMinorVersion() {return 4;}
	public int    getElasticCobolSubminorVersion() {return 29;}
	public String getElasticCobolBuildTimestamp() {return "(Build Apr 29 2026 21:45:02)";}

	/**
	 * Run (or resume) the Writefle program.
	 */
	public void run() {
		try {
			run(-1, -1);
		} catch (UnwindException e) {
			return;
		} catch (Throwable excpt) {
			CobolException.runtimeError(_context, excpt);
		}
	}

	/**
	 * ret picks the starting label. A negative value means 0 on a first run, or on re-entry the
	 * entry paragraph saved in the context, which is then reset to 0 so the next re-entry starts
	 * at the default.
	 */
	public void run(int restartAt, int ret) {
		if (_context == null) {
			/* no context allocated at top-level (initial) run */
			if (ret < 0) {ret = 0;}
			setup(null);
		} else {
			/* context was already allocated, so this is re-entering the (sub)program
				or is re-entering a top-level program run. */
			if (ret < 0) {ret = _context.getEntryParagraph();}
			_context.setEntryParagraph(0);
		}
		try {
			Context.setActiveContext(_context);
			// The end label -1 matches neither paragraph label, so once the paragraph returns,
			// perform throws EXIT_DEFAULT, which the catch below handles while still closing the
			// files.
			perform(ret, -1);
			_closeFiles(fil,_context);
		} catch (ExitProgramException t) {
			_closeFiles(fil,_context);
		}
	}

	/*
	 *  No overriding program name is provided for outgoing calls.
	 */
	public String redirectCall() {
		return null;
	}


	public static void main(String[] args) {
		writefle writefle = null;

		try {
			writefle = new writefle();
			// initializeApplication takes the command-line arguments before run; if no context is
			// bound afterwards, run creates one through setup(null).
			Context.initializeApplication(writefle, args);
			writefle.run(-1, -1);
			writefle._context.exit();
		} catch (Throwable throwable) {
			// A failure that left the return code at 0 turns it into 1 and copies it to the
			// application return code, so the process does not report success.
			if (writefle != null && writefle._context != null && writefle._context.getReturnInt() == 0) {
				writefle._context.setReturnCode(1);
				Context.appReturnCode = writefle._context.getReturnInt();
			}
			CobolException.dumpError(writefle, throwable, false);
		}
		// Reached on both the normal and the failing path.
		Context.applicationExit();
	}

	public void _dataDump(FileOutputStream f, ObjectOutputStream oos, Throwable throwable) {
		try {

			boolean needOwnOos = false;
			// A null oos marks the first program of a snapshot: it opens its own stream on f and
			// writes the stack information first, and it closes both streams at the end.
			if (oos == null) {
				/* this is the first call on this snap-shot */
				needOwnOos = true;
				oos = new ObjectOutputStream(f);
				_dumpStackInfo(oos,throwable);
			}

			// Blocks are written in this order: the program id, a second identifying tag, then the
			// raw record memory and the raw working-storage memory.
			oos.writeUTF("PGM:writefle"); /* program id in the first block */
			oos.writeUTF("CMP:V26.4.29");

			oos.writeUTF("FIL:"); /* WRITEFLE */
			fil._memory.writeExternal(oos);
			oos.writeUTF("WRK:"); /* WRITEFLE */
			wrk._memory.writeExternal(oos);

			if (needOwnOos) {
				/* this is the last call on this snap-shot */
				dumpSessionContexts(_context, f, oos, throwable);
				oos.close();
				f.close();
			}
		} catch (Exception excpt) {
			// A failure while dumping is printed and not rethrown, so it cannot replace the error
			// being reported.
			excpt.printStackTrace();
		}
	}

	public String _loadSnapShot() {
		// Uses the context bound by setup.
		return (_loadSnapShot(_context));
	}
// ######################
// SETUP
// ######################
	/**
	 * Set up program data defaults.
	 */
	public Context setup(Context cntxt) {
		// A null cntxt gets a new Context for this program; otherwise the given context is set up
		// again for it.
		_context = cntxt;
		if(_context == null) {
			_context = new Context(cntxt, _programId, this);
		} else {
			_context.setupContext(cntxt, _programId, this);
		}

		// Storage lives in the context, so a program re-entered on the same context finds its Wrk
		// and Fil there with their values kept; new ones are made only when the context has none.
		wrk = (Wrk) _context.getWrk();
		fil = (Fil) _context.getFil();
		boolean initializeWorking = false;
		boolean declareWorking = false;
		boolean initializeFile = false;
		boolean declareFile   = false;
		if (wrk == null) {
			initializeWorking = true;
			declareWorking = true;
			wrk = new Wrk();
			_context.setWrk(wrk);
		}
		if (
			fil == null) {
			initializeFile = true;
			declareFile = true;
			fil = new Fil();
			_context.setFil(fil);
		}

		// The order matters: all fields are created before any declare, wrk is declared before
		// fil, and the file comes last because it needs wrk's status field. A reused Fil skips
		// _declareFiles.
		if(initializeWorking)wrk.doInitializations();
		if(initializeFile)fil.doInitializations();
		if(declareWorking)wrk.doDeclarations();
		if(declareFile)fil.doDeclarations();
		if(declareFile)_declareFiles();

		return _context;
	}

	/**
	This method can be called when the running program is canceled.
	*/
	public void cancel() {
		// Relies on setup having assigned fil; on an instance never set up, fil is null and this
		// throws a NullPointerException.
		fil.outfle.init();
	}

	/**
	This method can be called to release internal SQL resources held by this program instance
	*/
	public void close() {
		// Cursors are closed only when an SQL context already exists; otherwise nothing happens.
		if (_context.getExistingSqlContext() != null) {
			_context.getExistingSqlContext().getCursors().closeAll();
		}
	}

		/**
		 * Perform a Cobol paragraph or section on a single Cobol program.
		 * @param performfrom the section or paragraph number to start from.
		 */
		public void perform(int performfrom) {
			// A single label is performed as a range that starts and ends at that label.
			perform(performfrom, performfrom);
		}
		public void perform(int performFromParaID, int performToParaID)	{
			int recurse = performFromParaID;
			// Only a range with two distinct positive ends is pushed; perform(1, 1) and perform(0,
			// -1), for example, push nothing.
			if(performToParaID > 0 && performFromParaID > 0 && performFromParaID != performToParaID)	{
				performThruStack.add(new int[]{performFromParaID,performToParaID});
			}
			boolean recursion = false, localUnwind = false;
	        _debug_loadWatchpoints(_context.getProgramName());
			try {
				while (true) {
					try {
						switch (recurse) {
							case 0/*DEFAULT*/:
							case _defaultsection_0_Label:
							case _defaultpara_1_OF_defaultsection_0_Label:
								int nextPara = defaultpara_1_OF_defaultsection_0();
								// The scope check uses the label before it is replaced, so
								// recursion tells whether the paragraph's next label leaves the
								// current range.
								recursion = isJmpOutOfPerformScope(recurse,performToParaID,nextPara);
								recurse = nextPara;
								if (recurse != 0) {
									continue;
								}
								// A range ending at the section or at the paragraph is complete
								// once the paragraph returns 0; any other end, such as -1 from
								// run, ends the program through EXIT_DEFAULT.
								if (performToParaID == _defaultpara_1_OF_defaultsection_0_Label
									|| performToParaID == _defaultsection_0_Label) {
									return;
								}
								throw (ExitProgramException.EXIT_DEFAULT);
							default:
								throw (ExitProgramException.EXIT_DEFAULT);
						}
					} catch (PerformUnwindException ex) {
						// While a thru range is active, an unwind target placed before the range's
						// start or after its end in parascope is passed to the caller, and one
						// inside the range is resumed here by looping. indexOf gives -1 for any
						// label not in parascope.
						if (performThruStack.size() > 0 && (parascope.indexOf(ex.getUnwindParaID()) < parascope.indexOf(performThruStack.get(performThruStack.size()-1)[0])
						|| parascope.indexOf(ex.getUnwindParaID()) > parascope.indexOf(performThruStack.get(performThruStack.size()-1)[1]))) 
							{
								recursion = true;
								localUnwind = false;							
							} else {localUnwind = true;}
						recurse  = ex.getUnwindParaID();
					} finally {
						/* a jump out of the performed range unwinds to the caller */
						if (recursion) {
							// Runs after every pass, a continue included. A local unwind clears
							// its flag and loops again; any other jump out of scope is rethrown to
							// the caller as a PerformUnwindException for that label.
							if (localUnwind) {
								localUnwind = false;
							} else {
								throw new PerformUnwindException(recurse);
							}
						}
					}
				}
			} catch (PerformUnwindException ex) {
				throw ex;
			} catch (UnwindException unwoundExpt) {
				// The unwind yields the label to resume at, which is then performed with the same
				// end label.
				perform(unwoundExpt.unwind(_context,this), performToParaID);
			} catch (ExitProgramException exitExpt) {
				throw exitExpt;
			} catch (Throwable throwable) {
				int handled = _exceptionHandler(throwable,/* whenCompiled */ false);
				if (handled > 0) {perform(handled, handled); return;}
				throw ExitProgramException.EXIT_RESUME;
			} finally { /*remove stack*/
				// Pops the top range only when both of its ends match this call's ends, so a range
				// pushed by a nested call is never removed here.
				if(performToParaID > 0 && performFromParaID > 0 &&performFromParaID != performToParaID && performThruStack.size() > 0){
					int[] val = performThruStack.get(performThruStack.size() - 1);
					if(val[0]== performFromParaID && val[1]==performToParaID){
						performThruStack.remove(val);
					}	
				}
			}
		}
		// ######################
		// JUMP LIST METHODS
		// ######################
		ArrayList<Integer> parascope = new ArrayList<>(Arrays.asList(0));
		/**
		 * When toPara is a key here, isJmpOutOfPerformScope replaces it with the mapped value;
		 * only 0 is mapped, to itself. parascope lists labels by position and holds only 0.
		 */
		Map<Integer,Integer> sectBegEndMap = Stream.of(Map.of(0,0)).flatMap(m -> m.entrySet().stream()).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
		/**
		 * alterparaID and exitparaID each hold one sentinel, -1 and -99, and no shown label equals
		 * either.
		 */
		ArrayList<Integer> alterparaID = new ArrayList<>(Arrays.asList(-1));
		ArrayList<Integer> exitparaID = new ArrayList<>(Arrays.asList(-99));
		/**
		 * Tells whether a jump from associate to dest leaves the range ending at toPara; a dest of
		 * 0 is never a jump. Every break means the jump stays in scope. For example, associate 2,
		 * toPara 2 and dest 1 stop at associate == toPara and give false. The result is true only
		 * for a dest in exitparaID, or when every earlier check fails and either no thru range is
		 * active or associate starts one.
		 */
		private boolean isJmpOutOfPerformScope(int associate, int toPara, int dest) {
			if(sectBegEndMap.containsKey(toPara)) {toPara=sectBegEndMap.get(toPara);}
			if(dest != 0) {
				boolean jmpInvalid = true;
				while(jmpInvalid == true) {
					if(associate==0 && parascope.indexOf(dest) > parascope.indexOf(associate)) {break;}
					if(toPara==-1 && parascope.indexOf(dest) >= parascope.indexOf(associate)) {break;}
					if(associate==toPara) {break;}
					if(parascope.indexOf(associate) > parascope.indexOf(toPara)) {break;}
					if(parascope.indexOf(dest) >= parascope.indexOf(associate) && parascope.indexOf(dest) <= parascope.indexOf(toPara)) {break;}
					if(exitparaID.contains(dest)) {return true;}
					if(alterparaID.contains(dest)) {break;}	
					jmpInvalid = false;
					boolean jmpInvalid2 = true;
					if(performThruStack.size() > 0){
						for (int[] val : performThruStack) {
							if(associate == val[0]) {jmpInvalid2 = false;break;}
						}
					}
					if(jmpInvalid2 == false || performThruStack.size() == 0) {return true;}
					break;
				}
			}
			return false;
		}

	public int _exceptionHandler(Throwable x, boolean _isCompiled) {
		$X$_exceptionInfo = String.valueOf(_debug_getExceptionLine(x));
		x.printStackTrace();
		CobolExceptionPause cr = new CobolExceptionPause();
		$X$_exceptionInfo = "";
		// The data dump is taken before rethrowing. A throwable that is neither a RuntimeException
		// nor an Error leaves wrapped in EcObject, so this method never returns normally.
		_context.doDataDump(x);
		if (x instanceof RuntimeException) {throw (RuntimeException)x;}
		else if (x instanceof Error) {throw (Error)x;}
		throw new EcObject(x);
	}
		
}

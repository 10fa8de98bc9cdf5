/*
 * Runs a terminal transaction that makes sure a temporary storage queue, named from the terminal
 * id followed by BLDQ, holds the fixed 1524-byte record in queue_area, then sends a one-line text
 * reply and returns control. When the task starts with no communication area, the main paragraph
 * reads the queue: success produces an "already built" reply, and response 44 runs the build
 * paragraph, which writes queue_area as the next item and picks a success or failure message.
 * Every entry point (call, callGiving, link, main) makes sure setup has run, which creates or
 * reuses the working-storage and linkage sections kept in the Context. Each entry point then goes
 * through run and perform, which dispatch paragraph labels in a switch and turn unwind, exit and
 * error exceptions into control flow. Each service command records its function code, response
 * codes, result code and error text in the linkage EIB fields, so later steps test cics_resp and
 * the EIB rather than catching exceptions themselves.
 */
import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.ecs.api.ICancelTarget;
import com.welbenex.ecs.exception.EcObject;
import com.welbenex.ecs.exec.BignumUtils;
import com.welbenex.ecs.exec.Binary;
import com.welbenex.ecs.exec.BreakClass;
import com.welbenex.ecs.exec.CobolBase;
import com.welbenex.ecs.exec.CobolException;
import com.welbenex.ecs.exec.CobolExceptionPause;
import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.exec.Display;
import com.welbenex.ecs.exec.ExecuteInterfaceBlock;
import com.welbenex.ecs.exec.ExitProgramException;
import com.welbenex.ecs.exec.ICobolProgram;
import com.welbenex.ecs.exec.Intrinsic;
import com.welbenex.ecs.exec.Memory;
import com.welbenex.ecs.exec.Numeric;
import com.welbenex.ecs.exec.PackedDecimalI;
import com.welbenex.ecs.exec.PerformUnwindException;
import com.welbenex.ecs.exec.RuntimeEnvironment;
import com.welbenex.ecs.exec.Section;
import com.welbenex.ecs.exec.UnbufferedMemory;
import com.welbenex.ecs.exec.UnwindException;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.parameterList;
import com.welbenex.etp.transaction.api.BasicMappingSupport;
import com.welbenex.etp.transaction.api.ProgramControl;
import com.welbenex.etp.transaction.api.TemporaryStorageControl;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionEnvironmentLean;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.Environment;
import com.welbenex.etp.transaction.link.Linkable;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * One instance carries one program activation; its Context owns the Wrk and Lnk sections, and the
 * transaction services are bound once per TransactionEnvironment by _setTransactionEnvironment.
 */
public class buildq extends CobolBase implements ICobolProgram, ICallTarget, ICancelTarget, Linkable
{
	protected boolean getArch() { return false; }	
	/**
	 * Used as the program name in section memory names, in internal error messages and in the
	 * linking error raised by call(parameterList).
	 */
	public static final String _programId = "buildq"; 	/**
	 * Compiler Version
	 */
	public static final String _comp_version = "V26.4.29"; 	int _sqlInsertIdentityCol = 0;
	BreakClass breakPoint = new BreakClass();
	int _debugmarker = 0;
	HashMap<String, PreparedStatement> prepStmtStash = new HashMap<String, PreparedStatement>();
	HashMap<String, String> sqlStmtStash = new HashMap<String, String>();
	boolean _nextSentence = false;
 	static boolean GoToOutofScope = false;
	@Override
	public String toString()
	{
		return "PROGRAM BUILDQ (" + super.toString() + "):" + _context;
	} // toString
 	/**
 	 * Holds the working-storage fields as typed views over one 1628-byte memory block;
 	 * doInitializations must construct every field object before declarations runs, because each
 	 * declare call passes neighbouring field objects as its group, first child or next field.
 	 */
 	public @SuppressWarnings("serial") class Wrk implements Section
	{
		public Binary k_OF_ws_counters ;
		public Variable ws_counters ;
		public Binary cics_resp ;
		public Binary queue_numitems ;
		public Variable ws_queue_name_termid_OF_ws_queue_name ;
		public Variable ws_queue_ident_OF_ws_queue_name ;
		public Variable ws_queue_name ;
		public Variable send_message ;
		public PackedDecimalI packed_field1_OF_filler_1__OF_queue_area ;
		public PackedDecimalI packed_field1__2_OF_filler_1__OF_queue_area ;
		public Binary binary_field1_OF_filler_1__OF_queue_area ;
		public Variable filler_3__OF_filler_1__OF_queue_area ;
		public Variable filler_1__OF_queue_area ;
		public Variable filler_4__OF_queue_area ;
		public Variable filler_5__OF_queue_area ;
		public Variable filler_6__OF_queue_area ;
		public Variable filler_7__OF_queue_area ;
		public Variable filler_8__OF_queue_area ;
		public Variable filler_9__OF_queue_area ;
		public Variable filler_a__OF_queue_area ;
		public Variable filler_b__OF_queue_area ;
		public Variable filler_c__OF_queue_area ;
		public Variable filler_d__OF_queue_area ;
		public Variable filler_e__OF_queue_area ;
		public Variable filler_f__OF_queue_area ;
		public Variable filler_10__OF_queue_area ;
		public Variable filler_11__OF_queue_area ;
		public Variable filler_12__OF_queue_area ;
		public Variable filler_13__OF_queue_area ;
		public Variable filler_14__OF_queue_area ;
		public Variable filler_15__OF_queue_area ;
		public Variable filler_16__OF_queue_area ;
		public Variable filler_17__OF_queue_area ;
		public Variable filler_18__OF_queue_area ;
		public Variable filler_19__OF_queue_area ;
		public Variable filler_1a__OF_queue_area ;
		public Variable filler_1b__OF_queue_area ;
		public Variable filler_1c__OF_queue_area ;
		public Variable filler_1d__OF_queue_area ;
		public Variable filler_1e__OF_queue_area ;
		public Variable filler_1f__OF_queue_area ;
		public Variable filler_20__OF_queue_area ;
		public Variable filler_21__OF_queue_area ;
		public PackedDecimalI packed_field3_OF_filler_22__OF_queue_area ;
		public PackedDecimalI packed_field4_OF_filler_22__OF_queue_area ;
		public Binary binary_field2_OF_filler_22__OF_queue_area ;
		public Variable filler_23__OF_filler_22__OF_queue_area ;
		public Variable filler_22__OF_queue_area ;
		public Variable queue_area ;
		@Override
		public String toString()
		{
			return "WORKING-STORAGE SECTION"; 		} // toString		
		/**
		 * Copies the given bytes into the section memory starting at offset 0, replacing field
		 * contents without going through any field object.
		 */
		@Override public void _loadRawMemory(byte[] data) { _memory.copy(data, 0, 0, data.length); }
		/**
		 * A failure while binding fields is reported through CobolException.runtimeError with the
		 * program id and section name, so a bad layout is reported at setup rather than when a
		 * field is first used.
		 */
		@Override public void doDeclarations() { try {  declarations(); } catch (Exception e) { CobolException.runtimeError(_context, "INTERNAL ERROR: Cannot initialize variable storage for " + _programId + " section 'Wrk'", e); } }
		@Override public void doInitializations()
		{
			k_OF_ws_counters = new Binary();
			ws_counters = new Variable();
			cics_resp = new Binary();
			queue_numitems = new Binary();
			ws_queue_name_termid_OF_ws_queue_name = new Variable();
			ws_queue_ident_OF_ws_queue_name = new Variable();
			ws_queue_name = new Variable();
			send_message = new Variable();
			packed_field1_OF_filler_1__OF_queue_area = new PackedDecimalI();
			packed_field1__2_OF_filler_1__OF_queue_area = new PackedDecimalI();
			binary_field1_OF_filler_1__OF_queue_area = new Binary();
			filler_3__OF_filler_1__OF_queue_area = new Variable();
			filler_1__OF_queue_area = new Variable();
			filler_4__OF_queue_area = new Variable();
			filler_5__OF_queue_area = new Variable();
			filler_6__OF_queue_area = new Variable();
			filler_7__OF_queue_area = new Variable();
			filler_8__OF_queue_area = new Variable();
			filler_9__OF_queue_area = new Variable();
			filler_a__OF_queue_area = new Variable();
			filler_b__OF_queue_area = new Variable();
			filler_c__OF_queue_area = new Variable();
			filler_d__OF_queue_area = new Variable();
			filler_e__OF_queue_area = new Variable();
			filler_f__OF_queue_area = new Variable();
			filler_10__OF_queue_area = new Variable();
			filler_11__OF_queue_area = new Variable();
			filler_12__OF_queue_area = new Variable();
			filler_13__OF_queue_area = new Variable();
			filler_14__OF_queue_area = new Variable();
			filler_15__OF_queue_area = new Variable();
			filler_16__OF_queue_area = new Variable();
			filler_17__OF_queue_area = new Variable();
			filler_18__OF_queue_area = new Variable();
			filler_19__OF_queue_area = new Variable();
			filler_1a__OF_queue_area = new Variable();
			filler_1b__OF_queue_area = new Variable();
			filler_1c__OF_queue_area = new Variable();
			filler_1d__OF_queue_area = new Variable();
			filler_1e__OF_queue_area = new Variable();
			filler_1f__OF_queue_area = new Variable();
			filler_20__OF_queue_area = new Variable();
			filler_21__OF_queue_area = new Variable();
			packed_field3_OF_filler_22__OF_queue_area = new PackedDecimalI();
			packed_field4_OF_filler_22__OF_queue_area = new PackedDecimalI();
			binary_field2_OF_filler_22__OF_queue_area = new Binary();
			filler_23__OF_filler_22__OF_queue_area = new Variable();
			filler_22__OF_queue_area = new Variable();
			queue_area = new Variable();
		} // doInitializations
		/**
		 * Binds each field to an offset and length in _memory; the group fields overlap their
		 * children, so writing queue_area changes every filler inside it and the other way round.
		 */
		public void declarations()
		{
			Memory mem = _memory;
			// K is the only field of the 2-byte WS-COUNTERS group, so both cover offsets 0 to 1;
			// the build paragraph uses K as the item number for WRITEQ.
			k_OF_ws_counters.declare(mem, 0, 2, "K", 4, null, ws_counters, null, null, 71303168);
			ws_counters.declare(mem, 0, 2, "WS-COUNTERS", null, null, null, k_OF_ws_counters, cics_resp, 0);
			// CICS-RESP is a 4-byte binary at offsets 2 to 5; it receives the response code of
			// READQ and WRITEQ, with 0 for success and -1 for a non-service failure.
			cics_resp.declare(mem, 2, 4, "CICS-RESP", 8, null, null, null, queue_numitems, 71303168);
			// QUEUE-NUMITEMS sits at offset 14 with initial value 1 and is passed as the NUMITEMS
			// target of READQ, so the read overwrites it.
			queue_numitems.declare(mem, 14, 2, "QUEUE-NUMITEMS", 4, "1", null, null, ws_queue_name, 71303168);
			ws_queue_name_termid_OF_ws_queue_name.declare(mem, 16, 4, "WS-QUEUE-NAME-TERMID", null, null, ws_queue_name, null, ws_queue_ident_OF_ws_queue_name, 0);
			ws_queue_ident_OF_ws_queue_name.declare(mem, 20, 4, "WS-QUEUE-IDENT", null, "BLDQ", ws_queue_name, null, null, 0);
			// The 8-byte queue name spans offsets 16 to 23: the 4-byte terminal id part first,
			// then the 4-byte ident part initialised to BLDQ, so a terminal id of T001 gives the
			// name T001BLDQ.
			ws_queue_name.declare(mem, 16, 8, "WS-QUEUE-NAME", null, null, null, ws_queue_name_termid_OF_ws_queue_name, send_message, 0);
			// The 80-byte message at offsets 24 to 103 is set to spaces right after being
			// declared, so a path that sets no text sends a line of blanks.
			send_message.declare(mem, 24, 80, "SEND-MESSAGE", null, " ", null, null, queue_area, 0).move(Variable.SPACES);
			// Each packed-decimal field takes 4 bytes, enough for 7 digits plus a sign nibble; the
			// initial values carry two decimal places.
			packed_field1_OF_filler_1__OF_queue_area.declare(mem, 104, 4, "PACKED-FIELD1", 7, "212.34", filler_1__OF_queue_area, null, packed_field1__2_OF_filler_1__OF_queue_area, 71303168, 2, 0);
			packed_field1__2_OF_filler_1__OF_queue_area.declare(mem, 108, 4, "PACKED-FIELD1", 7, "-4060.65", filler_1__OF_queue_area, null, binary_field1_OF_filler_1__OF_queue_area, 71303168, 2, 0);
			binary_field1_OF_filler_1__OF_queue_area.declare(mem, 112, 2, "BINARY-FIELD1", 4, "600", filler_1__OF_queue_area, null, filler_3__OF_filler_1__OF_queue_area, 71303168);
			filler_3__OF_filler_1__OF_queue_area.declare(mem, 114, 2, "FILLER", null, " *", filler_1__OF_queue_area, null, null, 128);
			// The first 12-byte group covers offsets 104 to 115: two 4-byte packed fields, a
			// 2-byte binary and a 2-byte literal filler (4 + 4 + 2 + 2 = 12).
			filler_1__OF_queue_area.declare(mem, 104, 12, "FILLER", null, null, queue_area, packed_field1_OF_filler_1__OF_queue_area, filler_4__OF_queue_area, 128);
			// Thirty 50-byte text fillers follow back to back from offset 116, so the last one
			// ends just before offset 1616 (116 + 30 × 50 = 1616); their text only sets the
			// initial queue record content.
			filler_4__OF_queue_area.declare(mem, 116, 50, "FILLER", null, "Seagate Technology Holdings plc is an American dat", queue_area, null, filler_5__OF_queue_area, 128);
			filler_5__OF_queue_area.declare(mem, 166, 50, "FILLER", null, "a storage company. It was incorporated in 1978 as ", queue_area, null, filler_6__OF_queue_area, 128);
			filler_6__OF_queue_area.declare(mem, 216, 50, "FILLER", null, "Shugart Technology and commenced business in 1979.", queue_area, null, filler_7__OF_queue_area, 128);
			filler_7__OF_queue_area.declare(mem, 266, 50, "FILLER", null, "[2] Since 2010, the company has been incorporated ", queue_area, null, filler_8__OF_queue_area, 128);
			filler_8__OF_queue_area.declare(mem, 316, 50, "FILLER", null, "in Dublin, Ireland, with operational headquarters ", queue_area, null, filler_9__OF_queue_area, 128);
			filler_9__OF_queue_area.declare(mem, 366, 50, "FILLER", null, "in Fremont, California, United States             ", queue_area, null, filler_a__OF_queue_area, 128);
			filler_a__OF_queue_area.declare(mem, 416, 50, "FILLER", null, "Seagate developed the first 5.25-inch hard disk dr", queue_area, null, filler_b__OF_queue_area, 128);
			filler_b__OF_queue_area.declare(mem, 466, 50, "FILLER", null, "ive (HDD), the 5-megabyte ST-506, in 1980. They we", queue_area, null, filler_c__OF_queue_area, 128);
			filler_c__OF_queue_area.declare(mem, 516, 50, "FILLER", null, "re a major supplier in the microcomputer market du", queue_area, null, filler_d__OF_queue_area, 128);
			filler_d__OF_queue_area.declare(mem, 566, 50, "FILLER", null, "ring the 1980s, especially after the introduction ", queue_area, null, filler_e__OF_queue_area, 128);
			filler_e__OF_queue_area.declare(mem, 616, 50, "FILLER", null, "of the IBM XT in 1983. Much of their growth has co", queue_area, null, filler_f__OF_queue_area, 128);
			filler_f__OF_queue_area.declare(mem, 666, 50, "FILLER", null, "me through their acquisition of competitors. In 19", queue_area, null, filler_10__OF_queue_area, 128);
			filler_10__OF_queue_area.declare(mem, 716, 50, "FILLER", null, "89, Seagate acquired Control Data Corporation's Im", queue_area, null, filler_11__OF_queue_area, 128);
			filler_11__OF_queue_area.declare(mem, 766, 50, "FILLER", null, "primis division, the makers of CDC's HDD products.", queue_area, null, filler_12__OF_queue_area, 128);
			filler_12__OF_queue_area.declare(mem, 816, 50, "FILLER", null, " Seagate acquired Conner Peripherals in 1996, Maxt", queue_area, null, filler_13__OF_queue_area, 128);
			filler_13__OF_queue_area.declare(mem, 866, 50, "FILLER", null, "or in 2006, and Samsung's HDD business in 2011. To", queue_area, null, filler_14__OF_queue_area, 128);
			filler_14__OF_queue_area.declare(mem, 916, 50, "FILLER", null, "day, Seagate, along with its competitor Western Di", queue_area, null, filler_15__OF_queue_area, 128);
			filler_15__OF_queue_area.declare(mem, 966, 50, "FILLER", null, "gital, dominates the HDD market.                  ", queue_area, null, filler_16__OF_queue_area, 128);
			filler_16__OF_queue_area.declare(mem, 1016, 50, "FILLER", null, "Seagate Technology (then called Shugart Technology", queue_area, null, filler_17__OF_queue_area, 128);
			filler_17__OF_queue_area.declare(mem, 1066, 50, "FILLER", null, ") was incorporated on November  1, 1978, and comme", queue_area, null, filler_18__OF_queue_area, 128);
			filler_18__OF_queue_area.declare(mem, 1116, 50, "FILLER", null, "nced operations with co-founders Al Shugart, Tom M", queue_area, null, filler_19__OF_queue_area, 128);
			filler_19__OF_queue_area.declare(mem, 1166, 50, "FILLER", null, "itchell, Doug Mahon, Finis Conner, and Syed Iftika", queue_area, null, filler_1a__OF_queue_area, 128);
			filler_1a__OF_queue_area.declare(mem, 1216, 50, "FILLER", null, "r in October 1979.[3] The company came into being ", queue_area, null, filler_1b__OF_queue_area, 128);
			filler_1b__OF_queue_area.declare(mem, 1266, 50, "FILLER", null, "when Conner approached Shugart with the idea of st", queue_area, null, filler_1c__OF_queue_area, 128);
			filler_1c__OF_queue_area.declare(mem, 1316, 50, "FILLER", null, "arting a new company to develop 5.25-inch HDDs whi", queue_area, null, filler_1d__OF_queue_area, 128);
			filler_1d__OF_queue_area.declare(mem, 1366, 50, "FILLER", null, "ch Conner predicted would be a coming economic boo", queue_area, null, filler_1e__OF_queue_area, 128);
			filler_1e__OF_queue_area.declare(mem, 1416, 50, "FILLER", null, "m in the disk drive market.[4] The name was change", queue_area, null, filler_1f__OF_queue_area, 128);
			filler_1f__OF_queue_area.declare(mem, 1466, 50, "FILLER", null, "d to Seagate Technology to avoid a lawsuit from Xe", queue_area, null, filler_20__OF_queue_area, 128);
			filler_20__OF_queue_area.declare(mem, 1516, 50, "FILLER", null, "rox's subsidiary Shugart Associates (also founded", queue_area, null, filler_21__OF_queue_area, 128);
			filler_21__OF_queue_area.declare(mem, 1566, 50, "FILLER", null, " by Shugart).[5]", queue_area, null, filler_22__OF_queue_area, 128);
			// The trailing 12-byte group mirrors the first one at offsets 1616 to 1627, with two
			// packed fields, one binary and a 2-byte filler.
			packed_field3_OF_filler_22__OF_queue_area.declare(mem, 1616, 4, "PACKED-FIELD3", 7, "47886", filler_22__OF_queue_area, null, packed_field4_OF_filler_22__OF_queue_area, 71303168, 2, 0);
			packed_field4_OF_filler_22__OF_queue_area.declare(mem, 1620, 4, "PACKED-FIELD4", 7, "8857.25", filler_22__OF_queue_area, null, binary_field2_OF_filler_22__OF_queue_area, 71303168, 2, 0);
			binary_field2_OF_filler_22__OF_queue_area.declare(mem, 1624, 2, "BINARY-FIELD2", 4, "2048", filler_22__OF_queue_area, null, filler_23__OF_filler_22__OF_queue_area, 71303168);
			filler_23__OF_filler_22__OF_queue_area.declare(mem, 1626, 2, "FILLER", null, " *", filler_22__OF_queue_area, null, null, 128);
			filler_22__OF_queue_area.declare(mem, 1616, 12, "FILLER", null, null, queue_area, packed_field3_OF_filler_22__OF_queue_area, null, 128);
			// QUEUE-AREA spans the whole record, 12 + 1500 + 12 = 1524 bytes from offset 104,
			// ending at 1628, the exact size of _memory; READQ and WRITEQ pass this length as
			// LENGTH.
			queue_area.declare(mem, 104, 1524, "QUEUE-AREA", null, null, null, filler_1__OF_queue_area, null, 0);
			Variable.setUnusedVarsSizes(ws_counters);
		} // declarations

		/**
		 * The block size must cover the highest offset plus length declared above, which is 104 +
		 * 1524 = 1628.
		 */
		protected final Memory _memory = new UnbufferedMemory(1628, _programId + ".Wrk");
	} // Wrk
	public transient Wrk wrk = null;
 	/**
 	 * Holds the linkage fields over a 2132-byte block; link and call(parameterList) repoint the
 	 * commarea and, in some paths, the whole EIB group at caller-owned storage instead of this
 	 * block.
 	 */
 	public @SuppressWarnings("serial") class Lnk implements Section
	{
		public Variable dfhcommarea ;
		public PackedDecimalI eibtime_OF_dfheiblk ;
		public PackedDecimalI eibdate_OF_dfheiblk ;
		public Variable eibtrnid_OF_dfheiblk ;
		public PackedDecimalI eibtaskn_OF_dfheiblk ;
		public Variable eibtrmid_OF_dfheiblk ;
		public Binary dfheigdi_OF_dfheiblk ;
		public Binary eibcposn_OF_dfheiblk ;
		public Binary eibcalen_OF_dfheiblk ;
		public Variable eibaid_OF_dfheiblk ;
		public Variable eibfn_OF_dfheiblk ;
		public Variable eibrcode_OF_dfheiblk ;
		public Variable eibds_OF_dfheiblk ;
		public Variable eibreqid_OF_dfheiblk ;
		public Variable eibrsrce_OF_dfheiblk ;
		public Variable eibsync_OF_dfheiblk ;
		public Variable eibfree_OF_dfheiblk ;
		public Variable eibrecv_OF_dfheiblk ;
		public Variable eibfil01_OF_dfheiblk ;
		public Variable eibatt_OF_dfheiblk ;
		public Variable eibeoc_OF_dfheiblk ;
		public Variable eibfmh_OF_dfheiblk ;
		public Variable eibcompl_OF_dfheiblk ;
		public Variable eibsig_OF_dfheiblk ;
		public Variable eibconf_OF_dfheiblk ;
		public Variable eiberr_OF_dfheiblk ;
		public Variable eiberrcd_OF_dfheiblk ;
		public Variable eibsynrb_OF_dfheiblk ;
		public Variable eibnodat_OF_dfheiblk ;
		public Binary eibresp_OF_dfheiblk ;
		public Binary eibresp2_OF_dfheiblk ;
		public Variable eibrldbk_OF_dfheiblk ;
		public Variable eibsend_OF_dfheiblk ;
		public Variable eiberrmsg_OF_dfheiblk ;
		public Variable dibver_OF_dfheiblk ;
		public Variable dibstat_OF_dfheiblk ;
		public Variable dibsegm_OF_dfheiblk ;
		public Variable dibseglv_OF_dfheiblk ;
		public Binary dibkfbl_OF_dfheiblk ;
		public Variable dibdbdnm_OF_dfheiblk ;
		public Variable dibdborg_OF_dfheiblk ;
		public Variable dfheiblk ;
		@Override
		public String toString()
		{
			return "LINKAGE SECTION"; 		} // toString		
		@Override public void _loadRawMemory(byte[] data) { _memory.copy(data, 0, 0, data.length); }
		@Override public void doDeclarations() { try {  declarations(); } catch (Exception e) { CobolException.runtimeError(_context, "INTERNAL ERROR: Cannot initialize variable storage for " + _programId + " section 'Lnk'", e); } }
		@Override public void doInitializations()
		{
			dfhcommarea = new Variable();
			eibtime_OF_dfheiblk = new PackedDecimalI();
			eibdate_OF_dfheiblk = new PackedDecimalI();
			eibtrnid_OF_dfheiblk = new Variable();
			eibtaskn_OF_dfheiblk = new PackedDecimalI();
			eibtrmid_OF_dfheiblk = new Variable();
			dfheigdi_OF_dfheiblk = new Binary();
			eibcposn_OF_dfheiblk = new Binary();
			eibcalen_OF_dfheiblk = new Binary();
			eibaid_OF_dfheiblk = new Variable();
			eibfn_OF_dfheiblk = new Variable();
			eibrcode_OF_dfheiblk = new Variable();
			eibds_OF_dfheiblk = new Variable();
			eibreqid_OF_dfheiblk = new Variable();
			eibrsrce_OF_dfheiblk = new Variable();
			eibsync_OF_dfheiblk = new Variable();
			eibfree_OF_dfheiblk = new Variable();
			eibrecv_OF_dfheiblk = new Variable();
			eibfil01_OF_dfheiblk = new Variable();
			eibatt_OF_dfheiblk = new Variable();
			eibeoc_OF_dfheiblk = new Variable();
			eibfmh_OF_dfheiblk = new Variable();
			eibcompl_OF_dfheiblk = new Variable();
			eibsig_OF_dfheiblk = new Variable();
			eibconf_OF_dfheiblk = new Variable();
			eiberr_OF_dfheiblk = new Variable();
			eiberrcd_OF_dfheiblk = new Variable();
			eibsynrb_OF_dfheiblk = new Variable();
			eibnodat_OF_dfheiblk = new Variable();
			eibresp_OF_dfheiblk = new Binary();
			eibresp2_OF_dfheiblk = new Binary();
			eibrldbk_OF_dfheiblk = new Variable();
			eibsend_OF_dfheiblk = new Variable();
			eiberrmsg_OF_dfheiblk = new Variable();
			dibver_OF_dfheiblk = new Variable();
			dibstat_OF_dfheiblk = new Variable();
			dibsegm_OF_dfheiblk = new Variable();
			dibseglv_OF_dfheiblk = new Variable();
			dibkfbl_OF_dfheiblk = new Binary();
			dibdbdnm_OF_dfheiblk = new Variable();
			dibdborg_OF_dfheiblk = new Variable();
			dfheiblk = new Variable();
		} // doInitializations
		public void declarations()
		{
			Memory mem = _memory;
			// DFHCOMMAREA is declared as one byte at offset 0; link and call(parameterList)
			// repoint it at the caller's communication area before the program runs.
			dfhcommarea.declare(mem, 0, 1, "DFHCOMMAREA", null, null, null, null, dfheiblk, 0);
			// eibtime and eibdate start from the current time and date taken when the section is
			// declared; link overwrites them with the task start time when the environment has
			// one.
			eibtime_OF_dfheiblk.declare(mem, 1, 4, "eibtime", 7, Intrinsic.sr_current_julian_time(), dfheiblk, null, eibdate_OF_dfheiblk, 71303168);
			eibdate_OF_dfheiblk.declare(mem, 5, 4, "eibdate", 7, Intrinsic.sr_current_julian_date(), dfheiblk, null, eibtrnid_OF_dfheiblk, 71303168);
			eibtrnid_OF_dfheiblk.declare(mem, 9, 4, "eibtrnid", null, null, dfheiblk, null, eibtaskn_OF_dfheiblk, 0);
			eibtaskn_OF_dfheiblk.declare(mem, 13, 4, "eibtaskn", 7, null, dfheiblk, null, eibtrmid_OF_dfheiblk, 71303168);
			eibtrmid_OF_dfheiblk.declare(mem, 17, 4, "eibtrmid", null, null, dfheiblk, null, dfheigdi_OF_dfheiblk, 0);
			dfheigdi_OF_dfheiblk.declare(mem, 21, 2, "dfheigdi", 4, null, dfheiblk, null, eibcposn_OF_dfheiblk, 71303168);
			eibcposn_OF_dfheiblk.declare(mem, 23, 2, "eibcposn", 4, null, dfheiblk, null, eibcalen_OF_dfheiblk, 71303168);
			// eibcalen holds the communication area length; the main paragraph builds the queue
			// only when it is zero.
			eibcalen_OF_dfheiblk.declare(mem, 25, 2, "eibcalen", 4, null, dfheiblk, null, eibaid_OF_dfheiblk, 71303168);
			eibaid_OF_dfheiblk.declare(mem, 27, 1, "eibaid", null, null, dfheiblk, null, eibfn_OF_dfheiblk, 0);
			eibfn_OF_dfheiblk.declare(mem, 28, 2, "eibfn", null, null, dfheiblk, null, eibrcode_OF_dfheiblk, 0);
			eibrcode_OF_dfheiblk.declare(mem, 30, 6, "eibrcode", null, null, dfheiblk, null, eibds_OF_dfheiblk, 0);
			eibds_OF_dfheiblk.declare(mem, 36, 8, "eibds", null, null, dfheiblk, null, eibreqid_OF_dfheiblk, 0);
			eibreqid_OF_dfheiblk.declare(mem, 44, 8, "eibreqid", null, null, dfheiblk, null, eibrsrce_OF_dfheiblk, 0);
			eibrsrce_OF_dfheiblk.declare(mem, 52, 8, "eibrsrce", null, null, dfheiblk, null, eibsync_OF_dfheiblk, 0);
			eibsync_OF_dfheiblk.declare(mem, 60, 1, "eibsync", null, null, dfheiblk, null, eibfree_OF_dfheiblk, 0);
			eibfree_OF_dfheiblk.declare(mem, 61, 1, "eibfree", null, null, dfheiblk, null, eibrecv_OF_dfheiblk, 0);
			eibrecv_OF_dfheiblk.declare(mem, 62, 1, "eibrecv", null, null, dfheiblk, null, eibfil01_OF_dfheiblk, 0);
			eibfil01_OF_dfheiblk.declare(mem, 63, 1, "eibfil01", null, null, dfheiblk, null, eibatt_OF_dfheiblk, 0);
			eibatt_OF_dfheiblk.declare(mem, 64, 1, "eibatt", null, null, dfheiblk, null, eibeoc_OF_dfheiblk, 0);
			eibeoc_OF_dfheiblk.declare(mem, 65, 1, "eibeoc", null, null, dfheiblk, null, eibfmh_OF_dfheiblk, 0);
			eibfmh_OF_dfheiblk.declare(mem, 66, 1, "eibfmh", null, null, dfheiblk, null, eibcompl_OF_dfheiblk, 0);
			eibcompl_OF_dfheiblk.declare(mem, 67, 1, "eibcompl", null, null, dfheiblk, null, eibsig_OF_dfheiblk, 0);
			eibsig_OF_dfheiblk.declare(mem, 68, 1, "eibsig", null, null, dfheiblk, null, eibconf_OF_dfheiblk, 0);
			eibconf_OF_dfheiblk.declare(mem, 69, 1, "eibconf", null, null, dfheiblk, null, eiberr_OF_dfheiblk, 0);
			eiberr_OF_dfheiblk.declare(mem, 70, 1, "eiberr", null, null, dfheiblk, null, eiberrcd_OF_dfheiblk, 0);
			eiberrcd_OF_dfheiblk.declare(mem, 71, 4, "eiberrcd", null, null, dfheiblk, null, eibsynrb_OF_dfheiblk, 0);
			eibsynrb_OF_dfheiblk.declare(mem, 75, 1, "eibsynrb", null, null, dfheiblk, null, eibnodat_OF_dfheiblk, 0);
			eibnodat_OF_dfheiblk.declare(mem, 76, 1, "eibnodat", null, null, dfheiblk, null, eibresp_OF_dfheiblk, 0);
			eibresp_OF_dfheiblk.declare(mem, 77, 4, "eibresp", 8, null, dfheiblk, null, eibresp2_OF_dfheiblk, 71303168);
			eibresp2_OF_dfheiblk.declare(mem, 81, 4, "eibresp2", 8, null, dfheiblk, null, eibrldbk_OF_dfheiblk, 71303168);
			eibrldbk_OF_dfheiblk.declare(mem, 85, 1, "eibrldbk", null, null, dfheiblk, null, eibsend_OF_dfheiblk, 0);
			eibsend_OF_dfheiblk.declare(mem, 86, 1, "eibsend", null, null, dfheiblk, null, eiberrmsg_OF_dfheiblk, 0);
			// eiberrmsg takes 2013 bytes at offsets 87 to 2099 and receives the exception text of
			// a failed command, or a blank after a successful one.
			eiberrmsg_OF_dfheiblk.declare(mem, 87, 2013, "eiberrmsg", null, null, dfheiblk, null, dibver_OF_dfheiblk, 0);
			dibver_OF_dfheiblk.declare(mem, 2100, 2, "dibver", null, null, dfheiblk, null, dibstat_OF_dfheiblk, 0);
			dibstat_OF_dfheiblk.declare(mem, 2102, 2, "dibstat", null, null, dfheiblk, null, dibsegm_OF_dfheiblk, 0);
			dibsegm_OF_dfheiblk.declare(mem, 2104, 8, "dibsegm", null, null, dfheiblk, null, dibseglv_OF_dfheiblk, 0);
			dibseglv_OF_dfheiblk.declare(mem, 2112, 2, "dibseglv", null, null, dfheiblk, null, dibkfbl_OF_dfheiblk, 0);
			dibkfbl_OF_dfheiblk.declare(mem, 2114, 2, "dibkfbl", 4, null, dfheiblk, null, dibdbdnm_OF_dfheiblk, 71303168);
			dibdbdnm_OF_dfheiblk.declare(mem, 2116, 8, "dibdbdnm", null, null, dfheiblk, null, dibdborg_OF_dfheiblk, 0);
			dibdborg_OF_dfheiblk.declare(mem, 2124, 8, "dibdborg", null, null, dfheiblk, null, null, 0);
			// The EIB group covers offsets 1 to 2131, so together with the 1-byte commarea it
			// fills the 2132-byte block; link hands these bytes to the environment with setEIB.
			dfheiblk.declare(mem, 1, 2131, "dfheiblk", null, null, null, eibtime_OF_dfheiblk, null, 0);
			Variable.setUnusedVarsSizes(dfhcommarea);
		} // declarations

		protected final Memory _memory = new UnbufferedMemory(2132, _programId + ".Lnk");
	} // Lnk
	public transient Lnk lnk = null;
		/**
		 * Paragraph labels used by perform's switch: 1 is the default section, 2 its main
		 * paragraph and 4 the build paragraph, while label 0 stands for the point before the first
		 * section.
		 */
		public static final int _defaultsection_0_Label = 1;
	public static final int _defaultpara_1_OF_defaultsection_0_Label = 2;
	public static final int __1500_build_ts_queue_OF_defaultsection_0_Label = 4;
	public transient Context _context;
	TransactionEnvironment _transenv;
	/**
	 * Binds the given context through setup, then runs the program with no arguments and returns
	 * the context's return code.
	 */
	public Object call(Context arthur)
	{
		setup(arthur);
		return callGiving();
	}

	public Object call(Context arthur, parameterList argNames)
	{
		setup(arthur);
		return callGiving(argNames);
	}

	/**
	 * Starts at the entry paragraph (-1) after marking the context as called; with no context yet,
	 * setup creates a fresh one.
	 */
	public void call()
	{
		if(_context==null) { setup(_context); } 		_context.setProgramCalled();
		run(-1, 0);
	}

	/**
	 * Binds argument 0 to the EIB and argument 1 to the commarea, runs the program, then passes
	 * the linkage values back through the ipc calls.
	 */
	public void call(parameterList argNames)
	{
		if(_context==null) { setup(_context); } 		_context.setProgramCalled();
		// Registers the context with the transaction environment's program context objects unless
		// an entry for it already exists.
		if(_context.getTransactionEnvironment() != null) { ((TransactionEnvironmentLean)_context.getTransactionEnvironment()).getProgramContextObjects().putIfAbsent(_context, _context); } 
		try
		{
			int intNarg = -1;
			// A 1-byte argument 0 carries no EIB, so the EIB object stored in the transaction
			// environment is used, created and stored there first if absent, and dfheiblk is
			// pointed at its storage.
			if(argNames.getVariable(0).length()==1)
			{
				Object dfheiblkObj = ((TransactionEnvironment)_context.getTransactionEnvironment()).getEIBObject();
				if(null==dfheiblkObj) { dfheiblkObj = new ExecuteInterfaceBlock(); ((TransactionEnvironment)_context.getTransactionEnvironment()).setEIBObject(dfheiblkObj); }
				lnk.dfheiblk.setAddressToAddress(((ExecuteInterfaceBlock)dfheiblkObj).getDfheiblk());
			}
			else
			{
				lnk.dfheiblk.ipc_init(argNames, 0);
			}
			lnk.dfhcommarea.ipc_init(argNames, 1);
			// The previous current context is saved so it can be restored after the run completes.
			Context previousContext = Variable.setCurrContext(_context);
			Variable.setNarg(argNames);
			_callArrayInitializer();
			{ Variable[] vars = new Variable[]{ lnk.dfheiblk, lnk.dfhcommarea }; Variable.ipc_ready(vars);
				run(-1, 0);
				Variable.ipc_finish(vars, argNames, _programId); } 			_callArrayFinalizer();
			{ Variable[] vars = new Variable[]{ lnk.dfheiblk, lnk.dfhcommarea }; Variable.ipc_final(vars, argNames); } 			Variable.setCurrContext(previousContext);
		}
		catch(java.lang.ArrayIndexOutOfBoundsException inferno)
		{
			// Fewer arguments than the two linkage items ends up here and is reported as a linking
			// error for this program.
			CobolException.runtimeError("Linking Error in Initiation of " + _programId, inferno);
		}
	}

	/**
	 * Runs the program through call() and returns whatever return code the context holds
	 * afterwards.
	 */
	public Object callGiving()
	{
		call();
		return _context.getReturnCode();
	}

	/**
	 * Wraps the bitmap and object array in a parameterList so the call follows the same path as
	 * call(parameterList).
	 */
	public Object call(boolean[] argBitMap, Object[] argObjectArray)
	{
		return callGiving(new parameterList(argBitMap, argObjectArray));
	}

	public Object callGiving(parameterList argNames)
	{
		call(argNames);
		return _context.getReturnCode();
	}

	/**
	 * Main paragraph: on a first entry it reads the queue and either reports that it exists or
	 * builds it, then always sends send_message and issues RETURN; it returns the next paragraph
	 * label for perform, or leaves through an exit exception.
	 */
	public int defaultpara_1_OF_defaultsection_0()
	{
	_abendStacker(_context, _localNameConverter);
	
	// A timed-out thread is stopped here before any command is issued, and the exception is
	// recorded on the context first so the abend path can report it.
	if(Thread.currentThread().isInterrupted()) { RuntimeException t = new RuntimeException("Thread timeout interrupt..."); _context.setThrowable(t); throw t; }
		// A zero commarea length means the task started without a communication area; otherwise
		// the queue step is skipped and the SEND below sends the blank message.
		if(lnk.eibcalen_OF_dfheiblk.compare((Display) Variable.ZEROES) == 0)
		{
			wrk.ws_queue_name_termid_OF_ws_queue_name.move(lnk.eibtrmid_OF_dfheiblk);
			wrk.ws_queue_ident_OF_ws_queue_name.move("BLDQ");
			try
			{
				// READQ TS reads the queue into queue_area with a length of 1524 and sets
				// queue_numitems; on success the EIB response fields and cics_resp are reset so no
				// earlier error remains visible.
				_transenv.setFcn(2564); lnk.eibfn_OF_dfheiblk.move(_transenv.getFcn()); Object[] params = new Object[]{lnk.eibrsrce_OF_dfheiblk, wrk.queue_area, new Numeric(wrk.queue_area.lengthForLengthOfSyntax()), wrk.queue_numitems, wrk.ws_queue_name, null, null}; if(_transenv.isTraceSystem()) { _transenv.traceEntry("READQ", _TAGCONSTANT_0, params); } _temporaryStorageControl.read(_transenv, _TAGCONSTANT_0, params); _transenv.setObject("exceptionHashtable", _context.getExceptionHandler()); if(_transenv.isTraceSystem()) { _transenv.traceExit("READQ", _TAGCONSTANT_0, params); } 				wrk.cics_resp.move(0); lnk.eibresp_OF_dfheiblk.move(0); lnk.eibresp2_OF_dfheiblk.move(0); lnk.eibrcode_OF_dfheiblk.move(TransactionException.DEFAULT_RCODE); lnk.eiberrmsg_OF_dfheiblk.move(new Variable(" "));
				
			}
			catch(UnwindException rthusk)
			{
				// An unwind raised inside the service call is resolved here and its result becomes
				// the paragraph perform continues at.
				_transenv.setObject("exceptionHashtable", _context.getExceptionHandler()); return rthusk.unwind(_context, this);
			}
			catch(TransactionException e)
			{
				// A service error only records its codes and text; handleException is not called,
				// so a missing queue does not abend the task and the code below decides from
				// cics_resp.
				if(_transenv.isTraceSystem()) { _transenv.trace("READQ", e); } 				wrk.cics_resp.move(e.getResponseCode()); lnk.eibfn_OF_dfheiblk.move(e.setFcn(2564)); lnk.eibresp_OF_dfheiblk.move(e.getResponseCode()); lnk.eibresp2_OF_dfheiblk.move(e.getResponseCode2()); lnk.eibrcode_OF_dfheiblk.move(e.getResponseArray()); lnk.eiberrmsg_OF_dfheiblk.move(new Variable(e.getExceptionText())); _transenv.setObject("exceptionHashtable", _context.getExceptionHandler());
				
				{
					{
					}
				}
			}
			catch(Throwable e)
			{
				// Any other failure sets cics_resp to -1, which matches neither 0 nor 44, so no
				// branch below sets a message and the SEND sends blanks.
				if(_transenv.isTraceSystem()) { _transenv.trace("READQ", e); } 				wrk.cics_resp.move(-1); lnk.eibresp_OF_dfheiblk.move(-1); lnk.eibresp2_OF_dfheiblk.move(0); _transenv.setObject("exceptionHashtable", _context.getExceptionHandler());
				
				{
					{
					}
				}
			}
			// Response 0 means the read found the queue, so nothing is written.
			if(wrk.cics_resp.compare((Display) Variable.ZEROES) == 0)
			
			{
				wrk.send_message.move("BLDQ already built");
			
			}
			
			else
			{
				// response 44 (QIDERR): the queue does not exist yet
				if(wrk.cics_resp.compare(_NCONSTANT_9) == 0)
				
				{
					{
						// The build paragraph is called directly; it returns a positive value only
						// after an unwind, and perform then continues from that label through the
						// build label.
						int returnCode = 0; int returnValue = 0; if( (returnValue = _1500_build_ts_queue_OF_defaultsection_0()) > 0 ) { perform(returnValue, __1500_build_ts_queue_OF_defaultsection_0_Label); }  ;
					}
				
				}
				
				else
				{
				
				}
				
			}
			
		}
		
		try
		{
			// SEND TEXT sends the 80-byte send_message, trailing blanks included; on success the
			// EIB response fields are cleared.
			_transenv.setFcn(6150); lnk.eibfn_OF_dfheiblk.move(_transenv.getFcn()); Object[] params = new Object[]{lnk.eibrsrce_OF_dfheiblk, null, null, wrk.send_message, null, null}; if(_transenv.isTraceSystem()) { _transenv.traceEntry("SEND FROM", _TAGCONSTANT_1, params); } _basicMappingSupport.sendText(_transenv, _TAGCONSTANT_1, params); _transenv.setObject("exceptionHashtable", _context.getExceptionHandler()); if(_transenv.isTraceSystem()) { _transenv.traceExit("SEND FROM", _TAGCONSTANT_1, params); } 			lnk.eibresp_OF_dfheiblk.move(0); lnk.eibresp2_OF_dfheiblk.move(0); lnk.eibrcode_OF_dfheiblk.move(TransactionException.DEFAULT_RCODE); lnk.eiberrmsg_OF_dfheiblk.move(new Variable(" "));
			
		}
		catch(UnwindException rthusk)
		{
			_transenv.setObject("exceptionHashtable", _context.getExceptionHandler()); return rthusk.unwind(_context, this);
		}
		catch(TransactionException e)
		{
			// Unlike READQ, a SEND error goes through handleException; a nonzero result is
			// returned as the next paragraph, while zero lets the program go on to RETURN.
			if(_transenv.isTraceSystem()) { _transenv.trace("SEND FROM", e); } 			lnk.eibfn_OF_dfheiblk.move(e.setFcn(6150)); lnk.eibresp_OF_dfheiblk.move(e.getResponseCode()); lnk.eibresp2_OF_dfheiblk.move(e.getResponseCode2()); lnk.eibrcode_OF_dfheiblk.move(e.getResponseArray()); lnk.eiberrmsg_OF_dfheiblk.move(new Variable(e.getExceptionText())); _transenv.setObject("exceptionHashtable", _context.getExceptionHandler());
			int setjmpRetval = _context.handleException(e, e.isIgnoreByDefault(), e.getAbendCode());
			{
				if(setjmpRetval==0) {  } else { return setjmpRetval; }
			}
		}
		catch(Throwable e)
		{
			if(_transenv.isTraceSystem()) { _transenv.trace("SEND FROM", e); } 			lnk.eibresp_OF_dfheiblk.move(-1); lnk.eibresp2_OF_dfheiblk.move(0); _transenv.setObject("exceptionHashtable", _context.getExceptionHandler());
			// Non-service failures are passed to handleException with the code JAVA and are not
			// ignored by default.
			int setjmpRetval = _context.handleException(e, false, "JAVA");
			{
				if(setjmpRetval==0) {  } else { return setjmpRetval; }
			}
		}
		try
		{
			// RETURN hands control back through the program control service, skipped when none was
			// obtained; a successful RETURN then throws an unwind caught just below, so normal
			// completion leaves through unwind rather than by falling out of the paragraph.
			_transenv.setFcn(3592); lnk.eibfn_OF_dfheiblk.move(_transenv.getFcn()); Object[] params = new Object[]{lnk.eibrsrce_OF_dfheiblk, null}; if(_transenv.isTraceSystem()) { _transenv.traceEntry("RETURN", _TAGCONSTANT_2, params); } if(_programControl != null) { _programControl.returnControl(_transenv, _TAGCONSTANT_2, params); } _transenv.setObject("exceptionHashtable", _context.getExceptionHandler()); if(_transenv.isTraceSystem()) { _transenv.traceExit("RETURN", _TAGCONSTANT_2, params); } 			lnk.eibresp_OF_dfheiblk.move(0); lnk.eibresp2_OF_dfheiblk.move(0); lnk.eibrcode_OF_dfheiblk.move(TransactionException.DEFAULT_RCODE); lnk.eiberrmsg_OF_dfheiblk.move(new Variable(" ")); throw new UnwindException(3592);
			
		}
		catch(UnwindException rthusk)
		{
			_transenv.setObject("exceptionHashtable", _context.getExceptionHandler()); return rthusk.unwind(_context, this);
		}
		catch(TransactionException e)
		{
			if(_transenv.isTraceSystem()) { _transenv.trace("RETURN", e); } 			lnk.eibfn_OF_dfheiblk.move(e.setFcn(3592)); lnk.eibresp_OF_dfheiblk.move(e.getResponseCode()); lnk.eibresp2_OF_dfheiblk.move(e.getResponseCode2()); lnk.eibrcode_OF_dfheiblk.move(e.getResponseArray()); lnk.eiberrmsg_OF_dfheiblk.move(new Variable(e.getExceptionText())); _transenv.setObject("exceptionHashtable", _context.getExceptionHandler());
			int setjmpRetval = _context.handleException(e, e.isIgnoreByDefault(), e.getAbendCode());
			{
				if(setjmpRetval==0) {  } else { return setjmpRetval; }
			}
		}
		catch(Throwable e)
		{
			if(_transenv.isTraceSystem()) { _transenv.trace("RETURN", e); } 			lnk.eibresp_OF_dfheiblk.move(-1); lnk.eibresp2_OF_dfheiblk.move(0); _transenv.setObject("exceptionHashtable", _context.getExceptionHandler());
			int setjmpRetval = _context.handleException(e, false, "JAVA");
			{
				if(setjmpRetval==0) {  } else { return setjmpRetval; }
			}
		}
	
		// Reached only when the RETURN step failed and handleException returned zero, so the
		// program still ends through goback.
		throw ExitProgramException.EXIT_GOBACK;
	} // defaultpara_1_OF_defaultsection_0
	/**
	 * Writes queue_area as item K of the queue and sets send_message to a success or failure text
	 * from the write's response code.
	 */
	public final int _1500_build_ts_queue_OF_defaultsection_0()
	{
	
	if(Thread.currentThread().isInterrupted()) { RuntimeException t = new RuntimeException("Thread timeout interrupt..."); _context.setThrowable(t); throw t; }
		// cics_resp is cleared before the write; the try and catch blocks below then set it to 0,
		// the service response code or -1.
		wrk.cics_resp.move((Display) Variable.ZEROES);
		{
			int returnCode = 0; int returnValue = 0;
		}
		// K is increased by one before each write and passed as the ITEM value of WRITEQ.
		wrk.k_OF_ws_counters.add(BignumUtils.newBignum("1"));
		try
		{
			// WRITEQ TS writes 1524 bytes from queue_area to the queue named by ws_queue_name;
			// success resets cics_resp and the EIB response fields.
			_transenv.setFcn(2562); lnk.eibfn_OF_dfheiblk.move(_transenv.getFcn()); Object[] params = new Object[]{lnk.eibrsrce_OF_dfheiblk, wrk.queue_area, wrk.k_OF_ws_counters, new Numeric(wrk.queue_area.lengthForLengthOfSyntax()), wrk.ws_queue_name, null, null}; if(_transenv.isTraceSystem()) { _transenv.traceEntry("WRITEQ", _TAGCONSTANT_3, params); } _temporaryStorageControl.write(_transenv, _TAGCONSTANT_3, params); _transenv.setObject("exceptionHashtable", _context.getExceptionHandler()); if(_transenv.isTraceSystem()) { _transenv.traceExit("WRITEQ", _TAGCONSTANT_3, params); } 			wrk.cics_resp.move(0); lnk.eibresp_OF_dfheiblk.move(0); lnk.eibresp2_OF_dfheiblk.move(0); lnk.eibrcode_OF_dfheiblk.move(TransactionException.DEFAULT_RCODE); lnk.eiberrmsg_OF_dfheiblk.move(new Variable(" "));
			
		}
		catch(UnwindException rthusk)
		{
			_transenv.setObject("exceptionHashtable", _context.getExceptionHandler()); return rthusk.unwind(_context, this);
		}
		catch(TransactionException e)
		{
			// A write error only records its codes and text without handleException, so a failure
			// is visible to the user only through the message below.
			if(_transenv.isTraceSystem()) { _transenv.trace("WRITEQ", e); } 			wrk.cics_resp.move(e.getResponseCode()); lnk.eibfn_OF_dfheiblk.move(e.setFcn(2562)); lnk.eibresp_OF_dfheiblk.move(e.getResponseCode()); lnk.eibresp2_OF_dfheiblk.move(e.getResponseCode2()); lnk.eibrcode_OF_dfheiblk.move(e.getResponseArray()); lnk.eiberrmsg_OF_dfheiblk.move(new Variable(e.getExceptionText())); _transenv.setObject("exceptionHashtable", _context.getExceptionHandler());
			{
			}
		}
		catch(Throwable e)
		{
			if(_transenv.isTraceSystem()) { _transenv.trace("WRITEQ", e); } 			wrk.cics_resp.move(-1); lnk.eibresp_OF_dfheiblk.move(-1); lnk.eibresp2_OF_dfheiblk.move(0); _transenv.setObject("exceptionHashtable", _context.getExceptionHandler());
			{
			}
		}
		// Any nonzero code, including -1 from a non-service failure, selects the failure message.
		if(wrk.cics_resp.compare(_NCONSTANT_10) == 0)
		
		{
			wrk.send_message.move("BLDQ completed successfully");
		
		}
		
		else
		{
			wrk.send_message.move("Problems building BLDQ");
		
		}
		
		// Returning 0 tells perform to stop if its range ends at this paragraph or section, and
		// otherwise to leave the program with EXIT_DEFAULT.
		return 0;
	} // _1500_build_ts_queue_OF_defaultsection_0
	/**
	 * Performs the default section from its own label to itself, so perform runs the main
	 * paragraph and falls through to the build paragraph only if the main paragraph returns 0.
	 */
	public int defaultsection_0()
	{
		perform(_defaultsection_0_Label, _defaultsection_0_Label); return 0;
	} // defaultsection_0 (default)
	/**
	 * Returns the variable named Dfheiblk.
	 */
	public String getDfheiblk()
	{
		// Each linkage getter and setter calls setup first if no context exists, so it can be used
		// before any run; the getters return the field text.
		if(null == _context) { setup(null); } 		return lnk.dfheiblk.toText();
	}

	/**
	 * Returns the variable named Dfheiblk as a String.
	 */
	public String getDfheiblkAsString()
	{
		if(null == _context) { setup(null); } 		return lnk.dfheiblk.toText();
	}

	/**
	 * Returns the variable named Dfhcommarea.
	 */
	public String getDfhcommarea()
	{
		if(null == _context) { setup(null); } 		return lnk.dfhcommarea.toText();
	}

	/**
	 * Returns the variable named Dfhcommarea as a String.
	 */
	public String getDfhcommareaAsString()
	{
		if(null == _context) { setup(null); } 		return lnk.dfhcommarea.toText();
	}

	/**
	 * Sets the variable named Dfheiblk.
	 */
	public void setDfheiblk(String sourceString)
	{
		if(null == _context) { setup(null); } 		lnk.eibtime_OF_dfheiblk.move(sourceString.length());
		lnk.dfheiblk.ref(5).moveMax(sourceString);
	}

	/**
	 * Sets the variable named Dfhcommarea.
	 */
	public void setDfhcommarea(String sourceString)
	{
		if(null == _context) { setup(null); } 		lnk.eibtime_OF_dfheiblk.add(sourceString.length());
		lnk.dfhcommarea.move(sourceString);
	}

	public int getElasticCobolMajorVersion()
	{
		return 26; 	} // getElasticCobolMajorVersion
	public int getElasticCobolMinorVersion()
	{
		return 4; 	} // getElasticCobolMinorVersion
	public int getElasticCobolSubminorVersion()
	{
		return 29; 	} // getElasticCobolSubminorVersion
	public String getElasticCobolBuildTimestamp()
	{
		return "(Build Apr 29 2026 21:45:02)"; 	} // getElasticCobolBuildTimestamp
    /**
     * Entry used when another transaction program links here: it binds the environment, points the
     * commarea at the caller's data, fills the EIB from the task, runs, and always restores the
     * caller's commarea.
     */
    public void link(TransactionEnvironment transEnv, CommArea linkParms, BridgeFacility bridgeFacility, Environment linkEnv)
   	{
   		_setTransactionEnvironment(transEnv);
   		if(null == _context) { setup(_context); } 		_context.setProgramCalled();
   		// Abend handling is set up with a task id that the bridge facility derives from the
   		// transaction id.
   		_etpAbendInit(_transenv, _context, bridgeFacility.getUniqueTaskID(transEnv.getTransactionId()));
   		transEnv.getProgramContextObjects().putIfAbsent(_context, _context);
   		transEnv.setObject("exceptionHashtable", _context.getExceptionHandler());
   		// The environment's current commarea is saved and replaced by the link parameters for the
   		// duration of the run.
   		CommArea saveCommArea = transEnv.getCommArea();
   		transEnv.setCommArea(linkParms);
   		if(linkParms != null)
   		{
   			// A commarea backed by a variable is shared by address, so changes made here are seen
   			// by the caller; otherwise the commarea bytes are used directly, and without
   			// parameters the commarea points at nothing.
   			if(linkParms.getCommAreaVariable() != null)
   			{
   				lnk.dfhcommarea.setAddressToAddress(linkParms.getCommAreaVariable());
   			}
   			else
   			{
   				lnk.dfhcommarea.setPointerToBytes(linkParms.toByteArrayNoCopy());
   			}
   		}
   		else
   		{
   			lnk.dfhcommarea.setPointerToBytes((byte[])null);
   		}
   		Calendar qTime = transEnv.getTaskStartTime();
   		if(qTime != null)
   		{
   			// Builds the cyclic date: century digit (year / 100 - 19) times 100000, plus the
   			// two-digit year times 1000, plus day of year, so day 32 of a year ending in 05 in the
   			// 2000s gives 100000 + 5000 + 32 = 105032.
   			int julianDate = (qTime.get(Calendar.YEAR) / 100 - 19) * 100000 + qTime.get(Calendar.YEAR) % 100 * 1000 +
   			qTime.get(Calendar.DAY_OF_YEAR);
   			lnk.eibdate_OF_dfheiblk.move(julianDate);
   			// Packs the start time as hhmmss, so 14:05:09 becomes 14 × 10000 + 5 × 100 + 9 =
   			// 140509.
   			int julianTime = qTime.get(Calendar.HOUR_OF_DAY) * 10000 + qTime.get(Calendar.MINUTE) * 100 +
   			qTime.get(Calendar.SECOND);
   			lnk.eibtime_OF_dfheiblk.move(julianTime);
   		}
   		lnk.eibtaskn_OF_dfheiblk.move(transEnv.getTransactionNumber());
   		lnk.eibtrmid_OF_dfheiblk.move(transEnv.getTerminalId());
   		lnk.eibtrnid_OF_dfheiblk.move(transEnv.getTransactionId());
   		lnk.eibcposn_OF_dfheiblk.move(transEnv.getCursorPosition());
   		lnk.eibaid_OF_dfheiblk.move(transEnv.getAID());
   		lnk.eibfn_OF_dfheiblk.move(transEnv.getFcn());
   		if(linkParms != null)
   		{
   			// eibcalen is flushed to memory at once so the EIB bytes published by setEIB below
   			// already hold the new length.
   			lnk.eibcalen_OF_dfheiblk.move(linkParms.getLength());
   			lnk.eibcalen_OF_dfheiblk.flushToMemoryNow();
   		}
   		else
   		{
   			lnk.eibcalen_OF_dfheiblk.move(0);
   			lnk.eibcalen_OF_dfheiblk.flushToMemoryNow();
   		}
   		// The environment receives a copy of the filled EIB bytes before the run and again after
   		// it.
   		transEnv.setEIB(lnk.dfheiblk.getBytes());
   		_callArrayInitializer();
   		try
   		{
   			run(-1, 0);
   		}
   		finally
   		{
   			// Runs even when the program leaves by exception, so the caller's commarea is restored
   			// and the final EIB published on every exit.
   			transEnv.setCommArea(saveCommArea);
   			transEnv.setEIB(lnk.dfheiblk.getBytes());
   		}
   		_callArrayFinalizer();
   	} // link
	/**
	 * This executes all of the sections of the program, beginning with the main section and continuing through all fall-through sections.
	 */
	public void run()
	{
		// Passing -1 starts at the context's entry paragraph; unwinds from goback or exit program
		// are absorbed, and any other failure is reported as a runtime error.
		try
		{
			run(-1, -1); // run the default
		}
		catch(UnwindException ignore) {/* "goback" or "exit program" */}
		catch(Throwable t) { CobolException.runtimeError(_context, t); }
	} // run
	/**
	 * This executes all of the sections of the program, beginning with the main section and continuing through all fall-through sections.
	 * @param resetNarg is not used.
	 * @param initialParagraph is the paragraph to start at; a negative value selects the entry paragraph.
	 */
	public void run(int resetNarg, int initialParagraph)
	{
		// Without a context, setup runs and execution starts at label 0 unless a paragraph was
		// given.
		if(_context == null)
		{
			if(initialParagraph < 0) { initialParagraph = 0; } 			setup(null);
		}
		else
		{
			// The stored entry paragraph is used once and reset to 0, so a later run starts at the
			// beginning again.
			if(initialParagraph < 0) { initialParagraph = _context.getEntryParagraph(); } 			_context.setEntryParagraph(0);
		}
		try
		{
			// The active context is set first so static runtime helpers act on this program's
			// context during the perform.
			com.welbenex.ecs.exec.Context.setActiveContext(_context);
			perform(initialParagraph, -1); // run _FirstSection
			// Files are closed on normal return and after an exit exception; any other exception
			// propagates out of run without reaching either close.
			_closeFiles(null, _context);
			return;
		}
		catch(ExitProgramException exit)
		{
			 /* "goback" or "exit program" */
		}
		_closeFiles(null, _context);	
	} // run
	public String redirectCall() { return null; } 	/**
	 * This is the main program, called once from the command line.
	 * It will process all sections of the program starting with the first one.
	 * @param args the command line arguments
	 */
	public static void main(java.lang.String[] args)
	{
		// Command-line entry: runs the program once outside any linking caller and ends the
		// application.
		buildq pgmInstance = null;
		try
		{
			pgmInstance = new buildq();
			Context.initializeApplication(pgmInstance, args);
			// With arguments, setup must run first because the setters need the linkage section;
			// args[0] goes to the EIB and args[1] to the commarea.
			if(null != args && 0 < args.length) { pgmInstance.setup(null); 				if(0 < args.length)
				{
					pgmInstance.setDfheiblk(args[0]);
				}
				if(1 < args.length)
				{
					pgmInstance.setDfhcommarea(args[1]);
				}
				
			} 			pgmInstance.run(-1, -1); // run
			pgmInstance._transenv.end();
			pgmInstance._context.exit();
		}
		catch(java.lang.Throwable t)
		{
			if(null != pgmInstance)
			{
				// A failed run whose return code is still 0 is forced to 1, which also becomes the
				// application return code.
				if(null != pgmInstance._context && pgmInstance._context.getReturnInt() == 0) { pgmInstance._context.setReturnCode(1); Context.appReturnCode=pgmInstance._context.getReturnInt(); }
				if(null != pgmInstance && null != pgmInstance._transenv) 
				{
					// The failure is passed to the transaction environment's abend with the dump
					// flag and message derived from the throwable.
					pgmInstance._transenv.abend(t, CobolException.isDumpRequested(t), CobolException.getDumpMessage(t));
				}
			}
		}
		// Called on both the normal path and the failure path, since the catch block does not
		// rethrow.
		Context.applicationExit();
	} // main
	/**
	 * Dumps the data variables
	 */
	public void _dataDump(FileOutputStream dumpFile, ObjectOutputStream objDumpFile, java.lang.Throwable t)
	{
		// When no object stream is supplied, one is opened over dumpFile, stack information is
		// written first, and session contexts are added and both streams closed at the end; with a
		// supplied stream only this program's records are appended and the caller closes it.
		try
		{
			boolean objectStreamOpened = false;
			if(null == objDumpFile)
			{
				objectStreamOpened = true;
				objDumpFile = new ObjectOutputStream(dumpFile);
				_dumpStackInfo(objDumpFile, t);
			}
			// Records follow a fixed order: program id, compiler tag, working-storage memory, then
			// linkage data.
			objDumpFile.writeUTF("PGM:" +  "buildq" );
			objDumpFile.writeUTF("CMP:" +  _comp_version );
			objDumpFile.writeUTF("WRK:");
			wrk._memory.writeExternal(objDumpFile);
			objDumpFile.writeUTF("LNK:");
			_lnkDataDump(lnk.dfheiblk, objDumpFile);
			if(objectStreamOpened)
			{
				dumpSessionContexts(_context, dumpFile, objDumpFile, t);
				objDumpFile.close();
				dumpFile.close();
			} // if
		}
		catch(java.lang.Exception e)  { e.printStackTrace(); }
	} // _dataDump
	public String _loadSnapShot()
	{
		return _loadSnapShot(_context);
	}
	/**
	 * Binds this instance to the given context or a new one, then attaches sections: those already
	 * kept in the context are reused, so a reused context keeps its field values, and missing ones
	 * are created.
	 */
	public Context setup(Context _arthur)
	{
		this._context = _arthur;
		if(null == _context) _context = new Context(_arthur,  "buildq" , this);
		else _context.setupContext(_arthur,  "buildq" , this);
		this.wrk = (Wrk)_context.getWrk();
		this.lnk = (Lnk)_context.getLnk();
		boolean newWrk = false;
		boolean postInitWrk = false;
		boolean newLnk = false;
		boolean postInitLnk = false;
		if(null == wrk)
		{
			newWrk = true;
			postInitWrk = true;
			_context.setWrk(wrk=new Wrk());
		}
		if(null == lnk)
		{
			newLnk = true;
			postInitLnk = true;
			_context.setLnk(lnk=new Lnk());
		}
		// All new field objects are constructed before any declarations run, because declarations
		// link fields to other field objects.
		if(newWrk) { wrk.doInitializations(); } 
		if(newLnk) { lnk.doInitializations(); } 
		if(postInitWrk) { wrk.doDeclarations(); } 
		if(postInitLnk) { lnk.doDeclarations(); } 
		// Only a supplied context passes its transaction environment on; a new context leaves the
		// services unset until link or another call binds one.
		if(_arthur != null)
		{
			_setTransactionEnvironment((TransactionEnvironment)_arthur.getTransactionEnvironment());
		} // if
		return _context;
	} // setup
	/**
	 * Passed to _abendStacker by the main paragraph.
	 */
	public static final String[][] _localNameConverter = null;
	// local constants
	public static final Numeric $X$startit;
	public static final Numeric $X$debug;
	/**
	 * Set to 44 in the static block; the main paragraph compares cics_resp with it to decide
	 * whether to build the queue.
	 */
	public static final Numeric _NCONSTANT_9;
	/**
	 * Set to 0 in the static block; the build paragraph compares cics_resp with it to pick the
	 * success message.
	 */
	public static final Numeric _NCONSTANT_10;
	// transaction services
	TemporaryStorageControl _temporaryStorageControl = null;
	BasicMappingSupport _basicMappingSupport = null;
	ProgramControl _programControl = null;
	/**
	 * Binds a transaction environment and fetches the three services the commands use from it.
	 */
	public void _setTransactionEnvironment(TransactionEnvironment transEnv)
	{
		// A null or already bound environment changes nothing, so repeated calls with the same one
		// keep the existing services; a context must exist to store the environment.
		if(transEnv == _transenv || transEnv == null) { return; } 		if(null == _context) { setup(null); } 		_transenv = transEnv;
		_temporaryStorageControl = _transenv.obtainServiceTemporaryStorageControl(null);
		_basicMappingSupport = _transenv.obtainServiceBasicMappingSupport(null);
		_programControl = _transenv.obtainServiceProgramControl(null);
		_context.setTransactionEnvironment(_transenv);
	} // _setTransactionEnvironment
	public void cancel()
	{
	} // cancel
	public void close()
	{
		
		{
			// Closes every cursor of an existing SQL context; without one nothing happens.
			if(_context.getExistingSqlContext() != null) { _context.getExistingSqlContext().getCursors().closeAll(); } 		} // default
	} // close
	/**
	 * Performs a single paragraph or section, using its label as both start and end.
	 */
	public void perform(int startPara)
	{
		perform(startPara, startPara);
	} // perform startPara
	/**
	 * Runs paragraphs from startPara until endPara completes, looping on the label each paragraph
	 * returns; endPara -1 means run until the program exits.
	 */
	public void perform(int startPara, int endPara)
	{
		int startParaOrig = startPara; int endParaOrig = endPara;
		// A perform over a range of two different positive labels is pushed as a THRU range; the
		// finally block pops it again.
		if(endPara > 0 && startPara > 0 && startPara != endPara)
		{
			performThruStack.add(new int[] { startPara, endPara } );
		}
		// checkPerformScope marks a jump that leaves the performed range; performUnwindCurry marks
		// an unwind target that still lies inside the innermost THRU range.
		boolean checkPerformScope = false; 		boolean performUnwindCurry = false;
		_debug_loadWatchpoints(_context.getProgramName());
		try
		{
			while(true)
			{
				// set when the range of the perform has been completed
				boolean endReached = false;
				try
				{
					try
					{
						// The cases fall through in source order, so a paragraph returning 0
						// continues into the next one; run(-1, 0) calls perform(0, -1), which
						// enters at case 0 and runs the main paragraph first.
						switch(startPara)
						{
							case 0: // interaction point before beginning of first section
							case _defaultsection_0_Label: // default section '#defaultsection'
							case _defaultpara_1_OF_defaultsection_0_Label: // main paragraph of '#defaultsection'
							{
								int nextPara = defaultpara_1_OF_defaultsection_0();
								checkPerformScope = isJmpOutOfPerformScope(startPara, endPara, nextPara);
								startPara = nextPara;
								// A nonzero result is a jump target: the switch ends and the loop
								// dispatches on that label.
								if(nextPara != 0) { break; }
								if(endPara == _defaultpara_1_OF_defaultsection_0_Label) { endReached = true; break; }
							} // no break
							case __1500_build_ts_queue_OF_defaultsection_0_Label: // paragraph '1500-build-ts-queue'
							{
								int nextPara = _1500_build_ts_queue_OF_defaultsection_0();
								checkPerformScope = isJmpOutOfPerformScope(startPara, endPara, nextPara);
								startPara = nextPara;
								if(nextPara != 0) { break; }
								if(endPara == __1500_build_ts_queue_OF_defaultsection_0_Label || endPara == _defaultsection_0_Label) { endReached = true; break; }
								// Falling off the last paragraph outside a range that ends here
								// leaves the program through EXIT_DEFAULT.
								throw ExitProgramException.EXIT_DEFAULT;
							}
							default: throw ExitProgramException.EXIT_DEFAULT;
						} // switch
					}
					catch(PerformUnwindException x)
					{
						// A target outside the innermost THRU range, by parascope order, sets the
						// scope flag so the unwind is passed up to the enclosing perform; a target
						// inside it is resumed by this loop.
						if(performThruStack.size() > 0 && (parascope.indexOf(x.getUnwindParaID()) < parascope.indexOf(performThruStack.get(performThruStack.size()-1)[0]) || // [0]=startPara
						parascope.indexOf(x.getUnwindParaID()) > parascope.indexOf(performThruStack.get(performThruStack.size()-1)[1]) )) // [1]=endPara
						{
							checkPerformScope = true; performUnwindCurry = false; startPara = x.getUnwindParaID();
						}
						else { performUnwindCurry = true; startPara = x.getUnwindParaID(); }
					} // redo after rethrown UnwindException
				}
				catch(Throwable t)
				{
					// A jump marked out of scope is rethrown as a PerformUnwindException for its
					// target so an outer perform handles it; other failures propagate unchanged.
					if(checkPerformScope && !performUnwindCurry) { throw new PerformUnwindException(startPara); }
					throw t;
				}
				if(checkPerformScope && !performUnwindCurry) { throw new PerformUnwindException(startPara); }
				if(endReached) { return; }
				if(checkPerformScope) { performUnwindCurry = false; }
			} // Perform Scope Check
		}
		catch(PerformUnwindException x)
		{ 
			throw x;
		}
		catch(UnwindException x)
		{ 
			// An unwind continues at the paragraph it resolves to, keeping the same end label.
			perform(x.unwind(_context, this), endPara);
		}
		catch(ExitProgramException x)
		{ 
			throw x;
		}
		catch(Throwable X)
		{ 
			// Other failures go to _exceptionHandler; a positive label from it is performed as a
			// single paragraph, and otherwise the program leaves with EXIT_RESUME.
			int startParaFromException = _exceptionHandler(X, false); if(startParaFromException > 0) { perform(startParaFromException, startParaFromException); }  else { throw ExitProgramException.EXIT_RESUME; } 		}
		finally
		{
			// Removes the THRU entry only if the top of the stack still matches the range pushed
			// at entry.
			if(endParaOrig > 0 && startParaOrig > 0 && startParaOrig != endParaOrig && performThruStack.size() > 0)
				{
					int[] buffer = performThruStack.get(performThruStack.size()-1);
					if(buffer[0] == startParaOrig && buffer[1] == endPara)
					{
						performThruStack.remove(buffer);
					}
				}
			
		}
	} // perform startPara endPara
	/**
	 * Gives the paragraph order used for scope tests; it lists only 0, so indexOf returns -1 for
	 * labels 1, 2 and 4.
	 */
	ArrayList<Integer> parascope = new ArrayList<Integer>(Arrays.asList(new Integer[] { 0}));
	/**
	 * Maps a section label to its last paragraph for scope tests; the only entry maps 0 to 0.
	 */
	Map<Integer, Integer> sectBegEndMap = Stream.of(Map.of(0, 0))
	.flatMap(map -> map.entrySet().stream())
	.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	/**
	 * Jump targets in this list are never treated as leaving a perform range; it holds only -1.
	 */
	ArrayList<Integer> alterparaID = new ArrayList<Integer>(Arrays.asList(new Integer[] { -1}));
	/**
	 * Jump targets in this list always count as leaving a perform range; it holds only -99.
	 */
	ArrayList<Integer> exitparaID = new ArrayList<Integer>(Arrays.asList(new Integer[] { -99}));
	ArrayList<int[]> performThruStack = new ArrayList<int[]>();
	
	/**
	 * Decides whether jumping from currPara to nextPara leaves the range ending at endPara; for
	 * currPara 0, nextPara 2 and endPara -1 the indexes are 0, -1 and -1, so the fourth test (0 >
	 * -1) holds and the result is false.
	 */
	private boolean isJmpOutOfPerformScope(int currPara, int endPara, int nextPara)
	 {
		 if(sectBegEndMap.containsKey(endPara))
		 {
			endPara = sectBegEndMap.get(endPara);
		 }  
	 	 boolean checkPerformScope = false; 
	 	 // Returning 0 means falling through, which never leaves the range.
	 	 if(nextPara != 0)
	 	 {
	 	 if(currPara == 0 && parascope.indexOf(nextPara) > parascope.indexOf(currPara))
	 	 	{
	 	 		checkPerformScope = false;
	 	 	}
	 	 	else if(endPara == -1 && (parascope.indexOf(nextPara) >= parascope.indexOf(currPara)))
	 	 	{
				checkPerformScope = false; 
	 	 	}
	 	 	else if(currPara == endPara)
	 	 	{
				checkPerformScope = false; 
	 	 	}
	 	 	else if (parascope.indexOf(currPara) > parascope.indexOf(endPara))
	 	 	{
				checkPerformScope = false; 
	 	 	}
	 	 	else if(((parascope.indexOf(nextPara)) < (parascope.indexOf(currPara))) || parascope.indexOf(nextPara) > (parascope.indexOf(endPara)))
	 	 	{
			checkPerformScope = true; 
	 	 	}
	 	 	if(checkPerformScope) 
	 	 	{
	 	 		// Exit targets always count as leaving; other targets not listed as altered count
	 	 		// only when no THRU range is active or the current paragraph starts one.
	 	 		if(exitparaID.contains(nextPara))   
	 	 		{
	 	 		    return true;   
	 	 		}
	 	 		else if(!alterparaID.contains(nextPara))   
	 	 		{
	 	 			boolean isPerformThru = false;
	 	 			if(performThruStack.size() > 0)
	 	 			{
		 	 			for(int[] buffer : performThruStack)
		 	 			{
		 	 				if(currPara == buffer[0])
		 	 				{
		 	 					isPerformThru = true;
		 	 					break;
		 	 				}
		 	 			}
	 	 			}
	 	 			if(isPerformThru || performThruStack.size() == 0)
	 	 			{
	 	 				return true; 
	 	 			}
	 	 		}
	 	 	}
	 	 }
	 	 return false; 
	} // isJmpOutOfPerformScope
	/**
	 * Records the failing line and dumps the exception text and the program data, then rethrows:
	 * runtime exceptions and errors as they are, checked throwables wrapped in EcObject.
	 */
	public int _exceptionHandler(java.lang.Throwable t, boolean synthesized)
	{
		$X$_exceptionInfo = String.valueOf(_debug_getExceptionLine(t));
		_transenv.dump((Object) _debug_getExceptionString(t));
		CobolExceptionPause pause = new CobolExceptionPause(); 
		$X$_exceptionInfo = "";
		_context.doDataDump(t);
		if(t instanceof java.lang.RuntimeException) { throw (java.lang.RuntimeException)t; } 		if(t instanceof java.lang.Error) { throw (java.lang.Error)t; } 		throw new EcObject(t);
	} // _exceptionHandler
	public void _callArrayInitializer() { Variable.initializeInternalArray(); } 	public void _callArrayFinalizer() { Variable.finalizeInternalArray(); } 	static{
// The global parameter and runtime initialization run before the numeric constants are built, as
// the class loads.
RuntimeEnvironment.setGlobalParameter("DT", "1");
Variable.completeInitialization();
$X$startit = new Numeric("1");
$X$debug = new Numeric("1");
_NCONSTANT_9 = new Numeric("44");
_NCONSTANT_10 = new Numeric("0");
}
	
	// transaction tags for CICS commands
	public static final TransactionTags _TAGCONSTANT_0;
	public static final TransactionTags _TAGCONSTANT_1;
	public static final TransactionTags _TAGCONSTANT_2;
	public static final TransactionTags _TAGCONSTANT_3;
	
	static {
		
		// Each tag set lists the keywords of one command in alphabetical order; it goes with the
		// matching parameter array to the service and to the trace calls.
		_TAGCONSTANT_0 = TransactionTags.valueOf(new String[]{ "EIBRSRCE", "INTO", "LENGTH", "NUMITEMS", "QUEUE", "READQ", "TS" });
		
		_TAGCONSTANT_1 = TransactionTags.valueOf(new String[]{ "EIBRSRCE", "ERASE", "FREEKB", "FROM", "SEND", "TEXT" });
		
		_TAGCONSTANT_2 = TransactionTags.valueOf(new String[]{ "EIBRSRCE", "RETURN" });
		
		_TAGCONSTANT_3 = TransactionTags.valueOf(new String[]{ "EIBRSRCE", "FROM", "ITEM", "LENGTH", "QUEUE", "TS", "WRITEQ" });
		
	}
}

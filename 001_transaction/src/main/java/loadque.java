/*
 * Rebuilds the temporary-storage queue CMAPTSQ1 from the entries of queue CMAPTSQ whose mapset
 * name starts with a prefix passed in the communication area, then reports in that area how many
 * entries it copied. Entry comes through link, the call overloads or main; each makes sure a
 * Context with Wrk and Lnk storage exists, binds DFHCOMMAREA and the EIB, and calls run, which
 * hands a paragraph label to perform. perform sends control to defaultpara_1_OF_defaultsection_0,
 * which deletes CMAPTSQ1, reads item 1 of CMAPTSQ for its item count, runs
 * build_alternate_queue_OF_defaultsection_0 once per item, and stores the total and the current
 * page before issuing RETURN. The queue commands record failures in CICS-RESP and the EIB response
 * fields instead of throwing, so later steps test those fields. A transaction environment must be
 * set before any command runs.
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
import com.welbenex.ecs.exec.DisplayP;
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
import com.welbenex.ecs.exec.Unstring;
import com.welbenex.ecs.exec.UnwindException;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.parameterList;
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
 * Implements Linkable so a transaction monitor can start it through link, and
 * ICallTarget/ICancelTarget so other programs can CALL or CANCEL it; all paths end in run and
 * perform.
 */
public class loadque extends CobolBase implements Linkable, ICallTarget, ICancelTarget, ICobolProgram 
{
protected boolean getArch() { return false; }

	final static public String _programId = "loadque";
	final static public String _comp_version = "V26.4.29";

	//***********************************************************************
	//***   PROCEDURE DIVISION DATA FIELDS
	//***********************************************************************

	int _sqlInsertIdentityCol = 0;

	BreakClass breakPoint = new BreakClass ();
  int _debugmarker = 0;

	HashMap<String, PreparedStatement> prepStmtStash = new HashMap<String, PreparedStatement>();
	HashMap<String, String> sqlStmtStash = new HashMap<String, String>();

	boolean _nextSentence = false;

	static boolean GoToOutofScope = false;

	// FROM/THRU label pairs of the PERFORM THRU statements currently active
	ArrayList<int[]> performThruStack = new ArrayList<int[]>();

	@Override
public String toString() {
		// Includes the current Context so a log line shows which invocation's state it belongs to.
		return "PROGRAM LOADQUE" + " (" + super.toString() + "):" + _context;
	}

	//***********************************************************************
	//***   WORKING-STORAGE SECTION
	//***********************************************************************
	public class Wrk
	implements
	Section
	{
		/**
		 * Each field is a view onto the 52-byte _memory below. COUNTERS covers bytes 0-18: I, J, K
		 * and QUEUE-ITEMS take 2 bytes each at 0-7, CICS-RESP takes 4 bytes at 8-11, and
		 * WS-TOTAL-MAPS takes 7 digits at 12-18.
		 */
		public Binary i_OF_counters;
		public Binary j_OF_counters;
		public Binary k_OF_counters;
		public Binary queue_items_OF_counters;
		public Binary cics_resp_OF_counters;
		public DisplayP ws_total_maps_OF_counters;
		public Variable counters;
		public Variable ts_queue_area;
		public Variable ts_mapset_name_OF_ts_queue_name;
		public Variable ts_map_name_OF_ts_queue_name;
		public Variable ts_queue_name;
		
		@Override
public String toString() {
			return "WORKING-STORAGE SECTION";
		}
		
		/**
		 * Copies the given bytes into this section's storage starting at offset 0, for a caller
		 * restoring a saved image.
		 */
		public void _loadRawMemory(byte[] bytes)
		{
			_memory.copy(bytes, 0, 0, bytes.length);
		}

		
		/**
		 * Wraps declarations so any failure while binding fields to memory is reported as a
		 * runtime error naming this section, not thrown raw to the caller.
		 */
		public void doDeclarations()
		{
			try
			{
				declarations();
			}
			catch (Exception e)
			{
				CobolException.runtimeError(_context, "INTERNAL ERROR: Cannot initialize variable storage for loadque section 'Wrk'", e);
			}
		}

		/**
		 * Must run before declarations, because declare is called on these objects and each one
		 * passes its parent and next sibling by reference; a field left null here would make
		 * declarations fail.
		 */
		public void doInitializations()
		{
			i_OF_counters = new Binary();
			j_OF_counters = new Binary();
			k_OF_counters = new Binary();
			queue_items_OF_counters = new Binary();
			cics_resp_OF_counters = new Binary();
			ws_total_maps_OF_counters = new DisplayP();
			counters = new Variable();
			ts_queue_area = new Variable();
			ts_mapset_name_OF_ts_queue_name = new Variable();
			ts_map_name_OF_ts_queue_name = new Variable();
			ts_queue_name = new Variable();
		}
		
		/**
		 * Binds each field to an offset and length in _memory. The arguments link every field to
		 * its parent group and next sibling, so children are declared before their group.
		 */
		public void declarations()
		{
			Memory memory = _memory;
			i_OF_counters.declare(memory, 0, 2, "I", 4, null, counters, null, j_OF_counters, 71303168);
			j_OF_counters.declare(memory, 2, 2, "J", 4, null, counters, null, k_OF_counters, 71303168);
			k_OF_counters.declare(memory, 4, 2, "K", 4, null, counters, null, queue_items_OF_counters, 71303168);
			queue_items_OF_counters.declare(memory, 6, 2, "QUEUE-ITEMS", 4, null, counters, null, cics_resp_OF_counters, 71303168);
			// CICS-RESP receives 0 after each successful queue command, the exception's response
			// code after a TransactionException, and -1 after any other failure.
			cics_resp_OF_counters.declare(memory, 8, 4, "CICS-RESP", 8, null, counters, null, ws_total_maps_OF_counters, 71303168);
			// WS-TOTAL-MAPS starts at zero and is raised by one for each successful write, then
			// copied into LS-CA-TOTAL-MAPS.
			ws_total_maps_OF_counters.declare(memory, 12, 7, "WS-TOTAL-MAPS", 7, "0", counters, null, null, 71303168).move(Variable.ZEROES);
			// COUNTERS spans offsets 0-18 (19 bytes), covering the six counters declared just
			// above.
			counters.declare(memory, 0, 19, "COUNTERS", null, null, null, i_OF_counters, ts_queue_area, 0);
			// TS-QUEUE-AREA is the 17-byte buffer at offsets 19-35. Each queue item is read into
			// it and written from it, which matches the LENGTH (17) of the write.
			ts_queue_area.declare(memory, 19, 17, "TS-QUEUE-AREA", null, " ", null, null, ts_queue_name, 0).move(Variable.SPACES);
			// TS-MAPSET-NAME and TS-MAP-NAME are two 8-byte halves at 36-43 and 44-51, filled by
			// the UNSTRING of TS-QUEUE-AREA.
			ts_mapset_name_OF_ts_queue_name.declare(memory, 36, 8, "TS-MAPSET-NAME", null, " ", ts_queue_name, null, ts_map_name_OF_ts_queue_name, 0).move(Variable.SPACES);
			ts_map_name_OF_ts_queue_name.declare(memory, 44, 8, "TS-MAP-NAME", null, " ", ts_queue_name, null, null, 0).move(Variable.SPACES);
			// TS-QUEUE-NAME groups the two names over offsets 36-51; 36 + 16 = 52 gives the size
			// of _memory.
			ts_queue_name.declare(memory, 36, 16, "TS-QUEUE-NAME", null, null, null, ts_mapset_name_OF_ts_queue_name, null, 0);
			// Reads the wrk field of the outer instance, so setup must have assigned wrk before it
			// calls doDeclarations.
			Variable.setUnusedVarsSizes(loadque.this.wrk.counters);
		}
		
		/**
		 * Sized to the last byte used by TS-QUEUE-NAME (offset 36 plus 16 bytes).
		 */
		protected final Memory _memory = new UnbufferedMemory(52, "loadque.Wrk");
	}
	/**
	 * Transient and null until setup either fetches the section from the Context or creates it, so
	 * a serialized instance carries no storage.
	 */
	public transient loadque.Wrk wrk = null;

	//***********************************************************************
	//***   LINKAGE SECTION
	//***********************************************************************
	public class Lnk
	implements
	Section
	{
		/**
		 * The commarea takes bytes 0-199 and the EIB takes bytes 200-2330 of the 2331-byte
		 * _memory. The unnamed fields in between are fillers declared through the reused
		 * _Variable, _DisplayP and _Binary objects.
		 */
		public Variable ls_ca_mapset_name_OF_dfhcommarea;
		public Variable _Variable;
		public DisplayP _DisplayP;
		public DisplayP ls_ca_total_maps_OF_dfhcommarea;
		public DisplayP ls_ca_curr_page_OF_dfhcommarea;
		public Binary _Binary;
		public Binary ls_ca_search_length_OF_dfhcommarea;
		public Variable ls_ca_rest_of_ca_OF_dfhcommarea;
		public Variable dfhcommarea;
		public PackedDecimalI eibtime_OF_dfheiblk;
		public PackedDecimalI eibdate_OF_dfheiblk;
		public Variable eibtrnid_OF_dfheiblk;
		public PackedDecimalI eibtaskn_OF_dfheiblk;
		public Variable eibtrmid_OF_dfheiblk;
		public Binary dfheigdi_OF_dfheiblk;
		public Binary eibcposn_OF_dfheiblk;
		public Binary eibcalen_OF_dfheiblk;
		public Variable eibaid_OF_dfheiblk;
		public Variable eibfn_OF_dfheiblk;
		public Variable eibrcode_OF_dfheiblk;
		public Variable eibds_OF_dfheiblk;
		public Variable eibreqid_OF_dfheiblk;
		public Variable eibrsrce_OF_dfheiblk;
		public Variable eibsync_OF_dfheiblk;
		public Variable eibfree_OF_dfheiblk;
		public Variable eibrecv_OF_dfheiblk;
		public Variable eibfil01_OF_dfheiblk;
		public Variable eibatt_OF_dfheiblk;
		public Variable eibeoc_OF_dfheiblk;
		public Variable eibfmh_OF_dfheiblk;
		public Variable eibcompl_OF_dfheiblk;
		public Variable eibsig_OF_dfheiblk;
		public Variable eibconf_OF_dfheiblk;
		public Variable eiberr_OF_dfheiblk;
		public Variable eiberrcd_OF_dfheiblk;
		public Variable eibsynrb_OF_dfheiblk;
		public Variable eibnodat_OF_dfheiblk;
		public Binary eibresp_OF_dfheiblk;
		public Binary eibresp2_OF_dfheiblk;
		public Variable eibrldbk_OF_dfheiblk;
		public Variable eibsend_OF_dfheiblk;
		public Variable eiberrmsg_OF_dfheiblk;
		public Variable dibver_OF_dfheiblk;
		public Variable dibstat_OF_dfheiblk;
		public Variable dibsegm_OF_dfheiblk;
		public Variable dibseglv_OF_dfheiblk;
		public Binary dibkfbl_OF_dfheiblk;
		public Variable dibdbdnm_OF_dfheiblk;
		public Variable dibdborg_OF_dfheiblk;
		public Variable dfheiblk;
		
		@Override
public String toString() {
			return "LINKAGE SECTION";
		}
		
		public void _loadRawMemory(byte[] bytes)
		{
			_memory.copy(bytes, 0, 0, bytes.length);
		}

		
		public void doDeclarations()
		{
			try
			{
				declarations();
			}
			catch (Exception e)
			{
				CobolException.runtimeError(_context, "INTERNAL ERROR: Cannot initialize variable storage for loadque section 'Lnk'", e);
			}
		}

		/**
		 * Creates the objects that declarations binds; it must run first for the same reason as in
		 * Wrk.
		 */
		public void doInitializations()
		{
			ls_ca_mapset_name_OF_dfhcommarea = new Variable();
			_Variable = new Variable();
			_DisplayP = new DisplayP();
			ls_ca_total_maps_OF_dfhcommarea = new DisplayP();
			ls_ca_curr_page_OF_dfhcommarea = new DisplayP();
			_Binary = new Binary();
			ls_ca_search_length_OF_dfhcommarea = new Binary();
			ls_ca_rest_of_ca_OF_dfhcommarea = new Variable();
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
		}
		
		/**
		 * Lays out the commarea and the EIB. Fillers reuse one object through reset, then
		 * notifyParent so the parent group still sees each filler's slot before the object is
		 * reused.
		 */
		public void declarations()
		{
			Memory memory = _memory;
			// LS-CA-MAPSET-NAME (bytes 0-7) holds the prefix being searched for; only its first
			// LS-CA-SEARCH-LENGTH characters are compared.
			ls_ca_mapset_name_OF_dfhcommarea.declare(memory, 0, 8, "LS-CA-MAPSET-NAME", null, " ", dfhcommarea, null, ls_ca_total_maps_OF_dfhcommarea, 0).move(Variable.SPACES);
			_Variable.reset().declare(memory, 8, 8, null, null, " ", dfhcommarea, null, null, 0).notifyParent().move(Variable.SPACES);
			_Variable.reset().declare(memory, 16, 4, null, null, " ", dfhcommarea, null, null, 0).notifyParent().move(Variable.SPACES);
			_Variable.reset().declare(memory, 20, 8, null, null, " ", dfhcommarea, null, null, 0).notifyParent().move(Variable.SPACES);
			_DisplayP.reset().declare(memory, 28, 7, null, 7, "0", dfhcommarea, null, null, 71303168).notifyParent().move(Variable.ZEROES);
			// LS-CA-TOTAL-MAPS (7 digits at 35-41) and LS-CA-CURR-PAGE (5 digits at 42-46) are the
			// two results this program writes back.
			ls_ca_total_maps_OF_dfhcommarea.declare(memory, 35, 7, "LS-CA-TOTAL-MAPS", 7, "0", dfhcommarea, null, ls_ca_curr_page_OF_dfhcommarea, 71303168).move(Variable.ZEROES);
			ls_ca_curr_page_OF_dfhcommarea.declare(memory, 42, 5, "LS-CA-CURR-PAGE", 5, "0", dfhcommarea, null, ls_ca_search_length_OF_dfhcommarea, 71303168).move(Variable.ZEROES);
			_DisplayP.reset().declare(memory, 47, 5, null, 5, "0", dfhcommarea, null, null, 71303168).notifyParent().move(Variable.ZEROES);
			_Binary.reset().declare(memory, 52, 2, null, 4, "0", dfhcommarea, null, null, 71303168).notifyParent().move(Variable.ZEROES);
			_Binary.reset().declare(memory, 54, 2, null, 4, "0", dfhcommarea, null, null, 71303168).notifyParent().move(Variable.ZEROES);
			_Variable.reset().declare(memory, 56, 1, null, null, " ", dfhcommarea, null, null, 0).notifyParent().move(Variable.SPACES);
			// LS-CA-SEARCH-LENGTH (2 bytes at 57-58) sets how many leading characters must match.
			// A value of zero or less makes every item be skipped.
			ls_ca_search_length_OF_dfhcommarea.declare(memory, 57, 2, "LS-CA-SEARCH-LENGTH", 4, "0", dfhcommarea, null, ls_ca_rest_of_ca_OF_dfhcommarea, 71303168).move(Variable.ZEROES);
			_Variable.reset().declare(memory, 59, 1, null, null, " ", ls_ca_rest_of_ca_OF_dfhcommarea, null, null, 0).notifyParent().move(Variable.SPACES);
			_Variable.reset().declare(memory, 60, 1, null, null, " ", ls_ca_rest_of_ca_OF_dfhcommarea, null, null, 0).notifyParent().move(Variable.SPACES);
			_Variable.reset().declare(memory, 61, 1, null, null, " ", ls_ca_rest_of_ca_OF_dfhcommarea, null, null, 0).notifyParent().move(Variable.SPACES);
			_Variable.reset().declare(memory, 62, 138, null, null, " ", ls_ca_rest_of_ca_OF_dfhcommarea, null, null, 0).notifyParent().move(Variable.SPACES);
			// Declared after its four fillers at 59, 60, 61 and 62-199; 59 + 141 = 200 is the end
			// of the commarea.
			ls_ca_rest_of_ca_OF_dfhcommarea.declare(memory, 59, 141, "LS-CA-REST-OF-CA", null, null, dfhcommarea, null, null, 0);
			// DFHCOMMAREA covers 0-199; link or call later repoint it at the caller's data, so
			// these initial values hold only until then.
			dfhcommarea.declare(memory, 0, 200, "DFHCOMMAREA", null, null, null, ls_ca_mapset_name_OF_dfhcommarea, dfheiblk, 0);
			// EIBTIME and EIBDATE start from the current time and date; link overwrites them from
			// the task start time when one is available.
			eibtime_OF_dfheiblk.declare(memory, 200, 4, "eibtime", 7, Intrinsic.sr_current_julian_time(), dfheiblk, null, eibdate_OF_dfheiblk, 71303168);
			eibdate_OF_dfheiblk.declare(memory, 204, 4, "eibdate", 7, Intrinsic.sr_current_julian_date(), dfheiblk, null, eibtrnid_OF_dfheiblk, 71303168);
			eibtrnid_OF_dfheiblk.declare(memory, 208, 4, "eibtrnid", null, null, dfheiblk, null, eibtaskn_OF_dfheiblk, 0);
			eibtaskn_OF_dfheiblk.declare(memory, 212, 4, "eibtaskn", 7, null, dfheiblk, null, eibtrmid_OF_dfheiblk, 71303168);
			eibtrmid_OF_dfheiblk.declare(memory, 216, 4, "eibtrmid", null, null, dfheiblk, null, dfheigdi_OF_dfheiblk, 0);
			dfheigdi_OF_dfheiblk.declare(memory, 220, 2, "dfheigdi", 4, null, dfheiblk, null, eibcposn_OF_dfheiblk, 71303168);
			eibcposn_OF_dfheiblk.declare(memory, 222, 2, "eibcposn", 4, null, dfheiblk, null, eibcalen_OF_dfheiblk, 71303168);
			eibcalen_OF_dfheiblk.declare(memory, 224, 2, "eibcalen", 4, null, dfheiblk, null, eibaid_OF_dfheiblk, 71303168);
			eibaid_OF_dfheiblk.declare(memory, 226, 1, "eibaid", null, null, dfheiblk, null, eibfn_OF_dfheiblk, 0);
			eibfn_OF_dfheiblk.declare(memory, 227, 2, "eibfn", null, null, dfheiblk, null, eibrcode_OF_dfheiblk, 0);
			eibrcode_OF_dfheiblk.declare(memory, 229, 6, "eibrcode", null, null, dfheiblk, null, eibds_OF_dfheiblk, 0);
			eibds_OF_dfheiblk.declare(memory, 235, 8, "eibds", null, null, dfheiblk, null, eibreqid_OF_dfheiblk, 0);
			eibreqid_OF_dfheiblk.declare(memory, 243, 8, "eibreqid", null, null, dfheiblk, null, eibrsrce_OF_dfheiblk, 0);
			eibrsrce_OF_dfheiblk.declare(memory, 251, 8, "eibrsrce", null, null, dfheiblk, null, eibsync_OF_dfheiblk, 0);
			eibsync_OF_dfheiblk.declare(memory, 259, 1, "eibsync", null, null, dfheiblk, null, eibfree_OF_dfheiblk, 0);
			eibfree_OF_dfheiblk.declare(memory, 260, 1, "eibfree", null, null, dfheiblk, null, eibrecv_OF_dfheiblk, 0);
			eibrecv_OF_dfheiblk.declare(memory, 261, 1, "eibrecv", null, null, dfheiblk, null, eibfil01_OF_dfheiblk, 0);
			eibfil01_OF_dfheiblk.declare(memory, 262, 1, "eibfil01", null, null, dfheiblk, null, eibatt_OF_dfheiblk, 0);
			eibatt_OF_dfheiblk.declare(memory, 263, 1, "eibatt", null, null, dfheiblk, null, eibeoc_OF_dfheiblk, 0);
			eibeoc_OF_dfheiblk.declare(memory, 264, 1, "eibeoc", null, null, dfheiblk, null, eibfmh_OF_dfheiblk, 0);
			eibfmh_OF_dfheiblk.declare(memory, 265, 1, "eibfmh", null, null, dfheiblk, null, eibcompl_OF_dfheiblk, 0);
			eibcompl_OF_dfheiblk.declare(memory, 266, 1, "eibcompl", null, null, dfheiblk, null, eibsig_OF_dfheiblk, 0);
			eibsig_OF_dfheiblk.declare(memory, 267, 1, "eibsig", null, null, dfheiblk, null, eibconf_OF_dfheiblk, 0);
			eibconf_OF_dfheiblk.declare(memory, 268, 1, "eibconf", null, null, dfheiblk, null, eiberr_OF_dfheiblk, 0);
			eiberr_OF_dfheiblk.declare(memory, 269, 1, "eiberr", null, null, dfheiblk, null, eiberrcd_OF_dfheiblk, 0);
			eiberrcd_OF_dfheiblk.declare(memory, 270, 4, "eiberrcd", null, null, dfheiblk, null, eibsynrb_OF_dfheiblk, 0);
			eibsynrb_OF_dfheiblk.declare(memory, 274, 1, "eibsynrb", null, null, dfheiblk, null, eibnodat_OF_dfheiblk, 0);
			eibnodat_OF_dfheiblk.declare(memory, 275, 1, "eibnodat", null, null, dfheiblk, null, eibresp_OF_dfheiblk, 0);
			eibresp_OF_dfheiblk.declare(memory, 276, 4, "eibresp", 8, null, dfheiblk, null, eibresp2_OF_dfheiblk, 71303168);
			eibresp2_OF_dfheiblk.declare(memory, 280, 4, "eibresp2", 8, null, dfheiblk, null, eibrldbk_OF_dfheiblk, 71303168);
			eibrldbk_OF_dfheiblk.declare(memory, 284, 1, "eibrldbk", null, null, dfheiblk, null, eibsend_OF_dfheiblk, 0);
			eibsend_OF_dfheiblk.declare(memory, 285, 1, "eibsend", null, null, dfheiblk, null, eiberrmsg_OF_dfheiblk, 0);
			// EIBERRMSG is 2013 bytes (286-2298) and receives the exception text after a failed
			// command, or a space after a successful one.
			eiberrmsg_OF_dfheiblk.declare(memory, 286, 2013, "eiberrmsg", null, null, dfheiblk, null, dibver_OF_dfheiblk, 0);
			dibver_OF_dfheiblk.declare(memory, 2299, 2, "dibver", null, null, dfheiblk, null, dibstat_OF_dfheiblk, 0);
			dibstat_OF_dfheiblk.declare(memory, 2301, 2, "dibstat", null, null, dfheiblk, null, dibsegm_OF_dfheiblk, 0);
			dibsegm_OF_dfheiblk.declare(memory, 2303, 8, "dibsegm", null, null, dfheiblk, null, dibseglv_OF_dfheiblk, 0);
			dibseglv_OF_dfheiblk.declare(memory, 2311, 2, "dibseglv", null, null, dfheiblk, null, dibkfbl_OF_dfheiblk, 0);
			dibkfbl_OF_dfheiblk.declare(memory, 2313, 2, "dibkfbl", 4, null, dfheiblk, null, dibdbdnm_OF_dfheiblk, 71303168);
			dibdbdnm_OF_dfheiblk.declare(memory, 2315, 8, "dibdbdnm", null, null, dfheiblk, null, dibdborg_OF_dfheiblk, 0);
			dibdborg_OF_dfheiblk.declare(memory, 2323, 8, "dibdborg", null, null, dfheiblk, null, null, 0);
			// The EIB group spans 200-2330; 200 + 2131 = 2331 is the section size.
			dfheiblk.declare(memory, 200, 2131, "dfheiblk", null, null, null, eibtime_OF_dfheiblk, null, 0);
			Variable.setUnusedVarsSizes(loadque.this.lnk.dfhcommarea);
		}
		
		protected final Memory _memory = new UnbufferedMemory(2331, "loadque.Lnk");
	}
	/**
	 * Transient and filled by setup, like wrk.
	 */
	public transient loadque.Lnk lnk = null;

	//***********************************************************************
	//***   Control to Transfer between paragraphs
	//***********************************************************************
   public static final int _defaultsection_0_Label= 1;
   /**
    * Labels taken by perform's switch: 0, 1 and 2 enter the main paragraph, and 4 enters
    * build_alternate_queue.
    */
   public static final int _defaultpara_1_OF_defaultsection_0_Label= 2;
   public static final int _build_alternate_queue_OF_defaultsection_0_Label= 4;

	/**
	 * Holds the program's storage sections, return code and exception handler; almost every method
	 * here assumes it is non-null.
	 */
	public transient Context _context;
	/**
	 * Set only through _setTransactionEnvironment, which also obtains the queue and
	 * program-control services from it.
	 */
	TransactionEnvironment _transenv;

	/**
	 * Binds to the caller's context, inheriting its transaction environment, then runs with no
	 * parameters and returns the return code.
	 */
	public Object
	call(Context parent)
	{
		setup(parent);
		return callGiving();
	}

	/**
	 * Same as the one-argument form but passes the argument list, whose first two entries become
	 * the EIB and the commarea.
	 */
	public Object call(Context parent, parameterList largs)
	{
		setup(parent);
		return callGiving(largs);
	}

   /**
    * Creates a context only when none exists yet, then starts at entry type 0, which run turns
    * into perform(0, -1) and so into the main paragraph.
    */
   public void call()
   {
      if (_context == null) setup(_context);
      _context.setProgramCalled();
      run(-1, 0);
      return;
   }

   /**
    * Runs with caller-supplied storage: argument 0 is the EIB and argument 1 is the commarea. A
    * missing argument surfaces as ArrayIndexOutOfBoundsException and is reported as a linking
    * error.
    */
   public void call(parameterList largs)
   {
      if (_context == null) setup(_context);
      _context.setProgramCalled();
      if (_context.getTransactionEnvironment() != null)
         ((TransactionEnvironmentLean)_context.getTransactionEnvironment ()).getProgramContextObjects().putIfAbsent(_context, _context);
      try
      {
         int inum = -1;
         // A one-byte first argument means the caller passed no real EIB, so the EIB shared
         // through the transaction environment is used, created and stored there if absent.
         if (largs.getVariable(0).length() == 1)
         {
            Object eibObject = ((TransactionEnvironment) _context.getTransactionEnvironment ()).getEIBObject ();
            if (eibObject == null)
            {
               eibObject = new ExecuteInterfaceBlock();
               ((TransactionEnvironment) _context.getTransactionEnvironment ()).setEIBObject (eibObject);
            }
            // Points the EIB group at the shared block's storage, so EIB updates made here are
            // visible to other programs using the same environment.
            lnk.dfheiblk.setAddressToAddress(((ExecuteInterfaceBlock)eibObject).getDfheiblk ());
         }
         else
            lnk.dfheiblk.ipc_init(largs, 0);
         // The commarea always comes from argument 1, whichever EIB source was chosen.
         lnk.dfhcommarea.ipc_init(largs, 1);
         // The previous current context is saved here and put back only after the run and the ipc
         // steps complete normally.
         final Context savedContext = Variable.setCurrContext(_context);
         Variable.setNarg(largs);
         _callArrayInitializer();
         // ipc_ready, ipc_finish and ipc_final bracket run in this order, so values changed during
         // the run are passed back through largs.
         Variable[] ipcVariables = { lnk.dfheiblk, lnk.dfhcommarea };
         Variable.ipc_ready(ipcVariables);
         // Entry type 0 starts the main paragraph.
         run(-1, 0);
         Variable.ipc_finish(ipcVariables, largs, "loadque");
         _callArrayFinalizer();
         Variable.ipc_final(ipcVariables, largs);
         Variable.setCurrContext(savedContext);
      }
      catch (ArrayIndexOutOfBoundsException ex)
      {
         // Only a missing argument is reported here; other exceptions propagate to the caller
         // unchanged.
         CobolException.runtimeError("Linking Error in Initiation of loadque", ex);
      }
      return;
   }

	/**
	 * Runs without arguments and returns the return code the run left in the context.
	 */
	public Object
	callGiving()
	{
		call();
		return _context.getReturnCode();
	}

	/**
	 * Builds a parameterList from the flag array and the value array, then runs like
	 * callGiving(largs).
	 */
	public Object
	call(boolean[] variableMap, Object[] variableList)
	{
		parameterList largs = new parameterList(variableMap, variableList);
		return callGiving(largs);
	}

	/**
	 * Returns the context's return code after the argument-based call.
	 */
	public Object
	callGiving(parameterList largs)
	{
		call(largs);
		return _context.getReturnCode();
	}

   /**
    * Main paragraph. It clears CMAPTSQ1, asks CMAPTSQ for its item count, copies matching items
    * through build_alternate_queue, writes the totals to the commarea and issues RETURN. It
    * normally ends by throwing, either from RETURN's unwind handling or EXIT_GOBACK; a positive
    * return value is the next label for perform.
    */
   public int defaultpara_1_OF_defaultsection_0 ()
   {
      int para_new;
      // Records this program for abend handling before any command can fail.
      this._abendStacker(_context, _localNameConverter);
      // Checked on each entry, so a timed-out worker thread stops here with the failure stored in
      // the context instead of issuing more commands.
      if (Thread.currentThread().isInterrupted())
      {
         RuntimeException ex = new RuntimeException("Thread timeout interrupt...");
         _context.setThrowable(ex);
         throw ex;
      }
      try
      {
         // DELETEQ TS QUEUE (CMAPTSQ1)
         this._transenv.setFcn(2566);
      
         // Copies the command's function code into EIBFN before the call, so the EIB shows which
         // command was in progress if it fails.
         lnk.eibfn_OF_dfheiblk.move(this._transenv.getFcn());
      
         // The queue name CMAPTSQ1 and EIBRSRCE are passed positionally alongside _TAGCONSTANT_0,
         // which lists the keywords of this command.
         Object[] callParms = { null, null, "CMAPTSQ1", lnk.eibrsrce_OF_dfheiblk };
         if (this._transenv.isTraceSystem())
         {
            this._transenv.traceEntry("DELETEQ", _TAGCONSTANT_0, callParms);
         }
         // Clears the target queue so the write loop can fill it from item 1. A failure, for
         // example when the queue does not exist, is only recorded in the response fields and the
         // paragraph continues.
         this._temporaryStorageControl.delete(this._transenv, _TAGCONSTANT_0, callParms);
         // Stored after the call so the environment always sees this context's exception handler,
         // including after a nested program changed it.
         this._transenv.setObject("exceptionHashtable", this._context.getExceptionHandler());
         if (this._transenv.isTraceSystem())
         {
            this._transenv.traceExit("DELETEQ", _TAGCONSTANT_0, callParms);
         }
         // Clear out the response codes for a successful EXEC command.
         this.wrk.cics_resp_OF_counters.move(0);
         // On success all EIB response fields are reset, so a code left by an earlier failed
         // command is not mistaken for this one.
         lnk.eibresp_OF_dfheiblk.move(0);
         lnk.eibresp2_OF_dfheiblk.move(0);
         lnk.eibrcode_OF_dfheiblk.move(TransactionException.DEFAULT_RCODE);
         lnk.eiberrmsg_OF_dfheiblk.move(new Variable(" "));
      }
      catch (UnwindException unwindException)
      {
         this._transenv.setObject("exceptionHashtable", this._context.getExceptionHandler());
         // An unwind raised inside the command, such as a handled condition, ends this paragraph;
         // the value returned tells perform where to continue.
         return unwindException.unwind(_context, this);
      }
      catch (TransactionException e)
      {
         if (this._transenv.isTraceSystem())
         {
            this._transenv.trace("DELETEQ", e);
         }
         // Copies the failure into CICS-RESP and the EIB, then carries on with the next command
         // instead of stopping.
         this.wrk.cics_resp_OF_counters.move(e.getResponseCode());
         lnk.eibfn_OF_dfheiblk.move(e.setFcn(2566));
         lnk.eibresp_OF_dfheiblk.move(e.getResponseCode());
         lnk.eibresp2_OF_dfheiblk.move(e.getResponseCode2());
         lnk.eibrcode_OF_dfheiblk.move(e.getResponseArray());
         lnk.eiberrmsg_OF_dfheiblk.move(new Variable(e.getExceptionText()));
         this._transenv.setObject("exceptionHashtable", this._context.getExceptionHandler());
      }
      catch (Throwable e)
      {
         if ((this._transenv.isTraceSystem()))
         {
            this._transenv.trace("DELETEQ", e);
         }
      
         // A non-transaction failure is recorded as -1 so the later CICS-RESP tests treat it as an
         // error.
         this.wrk.cics_resp_OF_counters.move(-1);
         lnk.eibresp_OF_dfheiblk.move(-1);
         lnk.eibresp2_OF_dfheiblk.move(0);
         this._transenv.setObject("exceptionHashtable", this._context.getExceptionHandler());
      }
      try {
         // READQ TS QUEUE (CMAPTSQ) INTO (TS-QUEUE-AREA) ITEM (1) NUMITEMS (QUEUE-ITEMS)
         this._transenv.setFcn(2564);
      
         lnk.eibfn_OF_dfheiblk.move(this._transenv.getFcn());
      
         // Reads item 1 into TS-QUEUE-AREA with the area's own length. The NUMITEMS slot receives
         // the queue's item count into QUEUE-ITEMS, which bounds the loop below.
         Object[] callParms = { lnk.eibrsrce_OF_dfheiblk, wrk.ts_queue_area, 1, new Numeric(wrk.ts_queue_area.lengthForLengthOfSyntax()), wrk.queue_items_OF_counters, "CMAPTSQ", null, null };
         if (this._transenv.isTraceSystem())
         {
            this._transenv.traceEntry("READQ", _TAGCONSTANT_1, callParms);
         }
         // Errors are handled as for the DELETEQ above: recorded, then execution continues.
         this._temporaryStorageControl.read(this._transenv, _TAGCONSTANT_1, callParms);
         this._transenv.setObject("exceptionHashtable", this._context.getExceptionHandler());
         if (this._transenv.isTraceSystem())
         {
            this._transenv.traceExit("READQ", _TAGCONSTANT_1, callParms);
         }
         // Clear out the response codes for a successful EXEC command.
         this.wrk.cics_resp_OF_counters.move(0);
         lnk.eibresp_OF_dfheiblk.move(0);
         lnk.eibresp2_OF_dfheiblk.move(0);
         lnk.eibrcode_OF_dfheiblk.move(TransactionException.DEFAULT_RCODE);
         lnk.eiberrmsg_OF_dfheiblk.move(new Variable(" "));
      }
      catch (UnwindException unwindException)
      {
         this._transenv.setObject("exceptionHashtable", this._context.getExceptionHandler());
         return unwindException.unwind(_context, this);
      }
      catch (TransactionException e)
      {
         if (this._transenv.isTraceSystem())
         {
            this._transenv.trace("READQ", e);
         }
         this.wrk.cics_resp_OF_counters.move(e.getResponseCode());
         lnk.eibfn_OF_dfheiblk.move(e.setFcn(2564));
         lnk.eibresp_OF_dfheiblk.move(e.getResponseCode());
         lnk.eibresp2_OF_dfheiblk.move(e.getResponseCode2());
         lnk.eibrcode_OF_dfheiblk.move(e.getResponseArray());
         lnk.eiberrmsg_OF_dfheiblk.move(new Variable(e.getExceptionText()));
         this._transenv.setObject("exceptionHashtable", this._context.getExceptionHandler());
      }
      catch (Throwable e)
      {
         if ((this._transenv.isTraceSystem()))
         {
            this._transenv.trace("READQ", e);
         }
      
         this.wrk.cics_resp_OF_counters.move(-1);
         lnk.eibresp_OF_dfheiblk.move(-1);
         lnk.eibresp2_OF_dfheiblk.move(0);
         this._transenv.setObject("exceptionHashtable", this._context.getExceptionHandler());
      }
      // The current page is left alone only when the read failed and QUEUE-ITEMS is zero or less.
      // In every other case, including a failed read with a positive count, LS-CA-CURR-PAGE
      // becomes 1 below.
      if (wrk.cics_resp_OF_counters.compare((Display) Variable.ZEROES) != 0 && wrk.queue_items_OF_counters.compare((Display) Variable.ZEROES) <= 0)
      {
         // failed read with no items: the current page is left unchanged
         if (wrk.cics_resp_OF_counters.compare(_NCONSTANT_9) == 0)
         {
            //next sentence
         }
      }
      else
      {
         // Page numbering is 1-based.
         lnk.ls_ca_curr_page_OF_dfhcommarea.move(_NCONSTANT_8);
      }
      wrk.i_OF_counters.move(1);
      while (wrk.i_OF_counters.compare(wrk.queue_items_OF_counters) <= 0)
      {
         // A positive result is a label to jump to, which perform(para_new, 4) runs through label
         // 4 before the loop goes on.
         if ((para_new = build_alternate_queue_OF_defaultsection_0 ()) > 0) perform(para_new, 4);
         wrk.i_OF_counters.add(1);
      }
      // Copies the number of items written to CMAPTSQ1 into the commarea for the caller.
      lnk.ls_ca_total_maps_OF_dfhcommarea.move(wrk.ws_total_maps_OF_counters);
      // A total below zero resets both total and page to zero; otherwise the page is set to 1.
      if (lnk.ls_ca_total_maps_OF_dfhcommarea.compare((Display) Variable.ZEROES) < 0)
      {
         lnk.ls_ca_total_maps_OF_dfhcommarea.move((Display) Variable.ZEROES);
         lnk.ls_ca_curr_page_OF_dfhcommarea.move((Display) Variable.ZEROES);
      }
      else
      {
         lnk.ls_ca_curr_page_OF_dfhcommarea.move(_NCONSTANT_8);
      }
      try {
         // RETURN
         this._transenv.setFcn(3592);
      
         lnk.eibfn_OF_dfheiblk.move(this._transenv.getFcn());
      
      
         // RETURN takes EIBRSRCE and a null second argument.
         Object[] callParms = { lnk.eibrsrce_OF_dfheiblk, null };
         if (this._transenv.isTraceSystem())
         {
            this._transenv.traceEntry("RETURN", _TAGCONSTANT_2, callParms);
         }
         // Without a program-control service nothing is called, but the response fields are still
         // cleared and the unwind below still happens.
         if (this._programControl != null)
         {
            this._programControl.returnControl(this._transenv, _TAGCONSTANT_2, callParms);
         }
         this._transenv.setObject("exceptionHashtable", this._context.getExceptionHandler());
         if (this._transenv.isTraceSystem())
         {
            this._transenv.traceExit("RETURN", _TAGCONSTANT_2, callParms);
         }
         // Clear out the response codes for a successful EXEC command.
         lnk.eibresp_OF_dfheiblk.move(0);
         lnk.eibresp2_OF_dfheiblk.move(0);
         lnk.eibrcode_OF_dfheiblk.move(TransactionException.DEFAULT_RCODE);
         lnk.eiberrmsg_OF_dfheiblk.move(new Variable(" "));
      
         // Thrown on purpose and caught by the UnwindException handler just below, so every
         // successful RETURN leaves through unwind.
         throw new UnwindException(3592);
      }
      catch (UnwindException unwindException)
      {
         this._transenv.setObject("exceptionHashtable", this._context.getExceptionHandler());
         // The value returned from unwind becomes this paragraph's result, which perform treats as
         // the next label.
         return unwindException.unwind(_context, this);
      }
      catch (TransactionException e)
      {
         int exceptionResult;
         if (this._transenv.isTraceSystem())
         {
            this._transenv.trace("RETURN", e);
         }
         lnk.eibfn_OF_dfheiblk.move(e.setFcn(3592));
         lnk.eibresp_OF_dfheiblk.move(e.getResponseCode());
         lnk.eibresp2_OF_dfheiblk.move(e.getResponseCode2());
         lnk.eibrcode_OF_dfheiblk.move(e.getResponseArray());
         lnk.eiberrmsg_OF_dfheiblk.move(new Variable(e.getExceptionText()));
         this._transenv.setObject("exceptionHashtable", this._context.getExceptionHandler());
         // A non-zero result from the context's handler is returned as the next label; zero lets
         // the paragraph fall through to EXIT_GOBACK.
         if ((exceptionResult = this._context.handleException(e, e.isIgnoreByDefault(), e.getAbendCode())) != 0) return exceptionResult;
      }
      catch (Throwable e)
      {
         int exceptionResult;
         if ((this._transenv.isTraceSystem()))
         {
            this._transenv.trace("RETURN", e);
         }
         lnk.eibresp_OF_dfheiblk.move(-1);
         lnk.eibresp2_OF_dfheiblk.move(0);
         this._transenv.setObject("exceptionHashtable", this._context.getExceptionHandler());
         // Non-transaction failures reach the context's handler with the JAVA abend code and are
         // not ignored by default.
         if ((exceptionResult = this._context.handleException(e, false, "JAVA")) != 0) return exceptionResult;
      }
      // Reached only when the RETURN failed and the handler returned zero; the program then ends
      // as a GOBACK.
      throw ExitProgramException.EXIT_GOBACK;
   }

   /**
    * Handles CMAPTSQ item I. When the read succeeds and a prefix length is set, the item is split
    * into mapset and map names, and its first J mapset characters are compared with the commarea
    * prefix. A match is written as item K of CMAPTSQ1, and each successful write raises
    * WS-TOTAL-MAPS. Returns 0 to continue, or the unwind result when a command unwinds.
    */
   public final int build_alternate_queue_OF_defaultsection_0 ()
   {
      // Same timeout check as in the main paragraph, made once per queue item.
      if (Thread.currentThread().isInterrupted())
      {
         RuntimeException ex = new RuntimeException("Thread timeout interrupt...");
         _context.setThrowable(ex);
         throw ex;
      }
      // A local copy of the section reference, used for the rest of this paragraph.
      final Wrk wrk = this.wrk;
      // Blanks the buffer first so a short item leaves no bytes from the previous item behind.
      wrk.ts_queue_area.moveSpaces();
      
      try {
         // READQ TS QUEUE (CMAPTSQ) INTO (TS-QUEUE-AREA) ITEM (I) LENGTH (LENGTH OF TS-QUEUE-AREA)
         this._transenv.setFcn(2564);
      
         lnk.eibfn_OF_dfheiblk.move(this._transenv.getFcn());
      
         Object[] callParms = { lnk.eibrsrce_OF_dfheiblk, wrk.ts_queue_area, wrk.i_OF_counters, new Numeric(wrk.ts_queue_area.lengthForLengthOfSyntax()), "CMAPTSQ", null, null };
         if (this._transenv.isTraceSystem())
         {
            this._transenv.traceEntry("READQ", _TAGCONSTANT_3, callParms);
         }
         this._temporaryStorageControl.read(this._transenv, _TAGCONSTANT_3, callParms);
         this._transenv.setObject("exceptionHashtable", this._context.getExceptionHandler());
         if (this._transenv.isTraceSystem())
         {
            this._transenv.traceExit("READQ", _TAGCONSTANT_3, callParms);
         }
         // Clear out the response codes for a successful EXEC command.
         wrk.cics_resp_OF_counters.move(0);
         lnk.eibresp_OF_dfheiblk.move(0);
         lnk.eibresp2_OF_dfheiblk.move(0);
         lnk.eibrcode_OF_dfheiblk.move(TransactionException.DEFAULT_RCODE);
         lnk.eiberrmsg_OF_dfheiblk.move(new Variable(" "));
      }
      catch (UnwindException unwindException)
      {
         this._transenv.setObject("exceptionHashtable", this._context.getExceptionHandler());
         return unwindException.unwind(_context, this);
      }
      catch (TransactionException e)
      {
         if (this._transenv.isTraceSystem())
         {
            this._transenv.trace("READQ", e);
         }
         wrk.cics_resp_OF_counters.move(e.getResponseCode());
         lnk.eibfn_OF_dfheiblk.move(e.setFcn(2564));
         lnk.eibresp_OF_dfheiblk.move(e.getResponseCode());
         lnk.eibresp2_OF_dfheiblk.move(e.getResponseCode2());
         lnk.eibrcode_OF_dfheiblk.move(e.getResponseArray());
         lnk.eiberrmsg_OF_dfheiblk.move(new Variable(e.getExceptionText()));
         this._transenv.setObject("exceptionHashtable", this._context.getExceptionHandler());
      }
      catch (Throwable e)
      {
         if ((this._transenv.isTraceSystem()))
         {
            this._transenv.trace("READQ", e);
         }
      
         wrk.cics_resp_OF_counters.move(-1);
         lnk.eibresp_OF_dfheiblk.move(-1);
         lnk.eibresp2_OF_dfheiblk.move(0);
         this._transenv.setObject("exceptionHashtable", this._context.getExceptionHandler());
      }
      // Both a successful read (CICS-RESP equal to 0) and a positive prefix length are required. A
      // failed read or a zero length skips the item without changing K or the total.
      if ((wrk.cics_resp_OF_counters.compare(_NCONSTANT_10) == 0 && lnk.ls_ca_search_length_OF_dfhcommarea.compare((Display) Variable.ZEROES) > 0))
      {
         // Splits at a comma, a low-value byte or a space. For the 17-byte item
         // "ABCSET01,MAPNAME1" the mapset name is "ABCSET01" and the map name is "MAPNAME1".
         Unstring.unstring(wrk.ts_queue_area, null, null).delimited(",").delimited(Variable.LOW_VALUES_STRING).delimited(" ").into(wrk.ts_mapset_name_OF_ts_queue_name).into(wrk.ts_map_name_OF_ts_queue_name).end();
         // J must stay within 1-8, because ref(1, J) takes J bytes from the 8-byte names.
         wrk.j_OF_counters.move(lnk.ls_ca_search_length_OF_dfhcommarea);
         // keep the entry when its mapset name starts with the searched prefix
         if (lnk.ls_ca_mapset_name_OF_dfhcommarea.ref(_NCONSTANT_8.toInt(), wrk.j_OF_counters.toInt()).compare(wrk.ts_mapset_name_OF_ts_queue_name.ref(_NCONSTANT_8.toInt(), wrk.j_OF_counters.toInt())) == 0)
         {
            // K is raised before the write so the first match is written as item 1 of CMAPTSQ1,
            // the next as item 2, and so on.
            wrk.k_OF_counters.add(BignumUtils.newBignum("1"));
            try {
               // WRITEQ TS QUEUE (CMAPTSQ1) FROM (TS-QUEUE-AREA) ITEM (K) LENGTH (17)
               this._transenv.setFcn(2562);
      
               lnk.eibfn_OF_dfheiblk.move(this._transenv.getFcn());
      
            
               // Writes the whole 17-byte area, so CMAPTSQ1 receives the item exactly as read. For
               // example, with LS-CA-MAPSET-NAME "ABC" and a search length of 3, the item
               // "ABCSET01,MAPNAME1" matches on "ABC" and is copied.
               Object[] callParms = { lnk.eibrsrce_OF_dfheiblk, wrk.ts_queue_area, wrk.k_OF_counters, 17, "CMAPTSQ1", null, null };
               if (this._transenv.isTraceSystem())
               {
                  this._transenv.traceEntry("WRITEQ", _TAGCONSTANT_4, callParms);
               }
               this._temporaryStorageControl.write(this._transenv, _TAGCONSTANT_4, callParms);
               this._transenv.setObject("exceptionHashtable", this._context.getExceptionHandler());
               if (this._transenv.isTraceSystem())
               {
                  this._transenv.traceExit("WRITEQ", _TAGCONSTANT_4, callParms);
               }
               // Clear out the response codes for a successful EXEC command.
               wrk.cics_resp_OF_counters.move(0);
               lnk.eibresp_OF_dfheiblk.move(0);
               lnk.eibresp2_OF_dfheiblk.move(0);
               lnk.eibrcode_OF_dfheiblk.move(TransactionException.DEFAULT_RCODE);
               lnk.eiberrmsg_OF_dfheiblk.move(new Variable(" "));
            }
            catch (UnwindException unwindException)
            {
               this._transenv.setObject("exceptionHashtable", this._context.getExceptionHandler());
               return unwindException.unwind(_context, this);
            }
            catch (TransactionException e)
            {
               if (this._transenv.isTraceSystem())
               {
                  this._transenv.trace("WRITEQ", e);
               }
               wrk.cics_resp_OF_counters.move(e.getResponseCode());
               lnk.eibfn_OF_dfheiblk.move(e.setFcn(2562));
               lnk.eibresp_OF_dfheiblk.move(e.getResponseCode());
               lnk.eibresp2_OF_dfheiblk.move(e.getResponseCode2());
               lnk.eibrcode_OF_dfheiblk.move(e.getResponseArray());
               lnk.eiberrmsg_OF_dfheiblk.move(new Variable(e.getExceptionText()));
               this._transenv.setObject("exceptionHashtable", this._context.getExceptionHandler());
            }
            catch (Throwable e)
            {
               if ((this._transenv.isTraceSystem()))
               {
                  this._transenv.trace("WRITEQ", e);
               }
      
               wrk.cics_resp_OF_counters.move(-1);
               lnk.eibresp_OF_dfheiblk.move(-1);
               lnk.eibresp2_OF_dfheiblk.move(0);
               this._transenv.setObject("exceptionHashtable", this._context.getExceptionHandler());
            }
            // Only successful writes are counted, so the total can be lower than K when a write
            // fails.
            if (wrk.cics_resp_OF_counters.compare((Display) Variable.ZEROES) == 0)
            {
               // This counter, not K, becomes the total reported to the caller.
               wrk.ws_total_maps_OF_counters.add(BignumUtils.newBignum("1"));
            }
         }
      }
      // Returning 0 lets the caller's loop go on to the next item, or lets perform fall through
      // after label 4.
      return 0;
   }

   /**
    * Runs the section from label 1 through label 1, which perform handles as the main paragraph
    * followed by label 4.
    */
   public int defaultsection_0 ()
   {
      perform(1, 1);
      return 0;
   }

	/**
	 * Creates the context and storage on first use, then returns the EIB bytes as text.
	 */
	public String getDfheiblk()
	{
		if (this._context == null)setup(null);
		return lnk.dfheiblk.toText ();
	}

	public String getDfheiblkAsString() { return getDfheiblk(); }

	/**
	 * Same as getDfheiblk, for the commarea's 200 bytes.
	 */
	public String getDfhcommarea()
	{
		if (this._context == null)setup(null);
		return lnk.dfhcommarea.toText ();
	}

	public String getDfhcommareaAsString() { return getDfhcommarea(); }

	public void setDfheiblk(String s)
	{
		// Makes sure storage exists before the EIB fields are written.
		if (this._context == null) setup(null);
		lnk.eibtime_OF_dfheiblk.move(s.length());
		lnk.dfheiblk.ref(5).moveMax(s);
	}

	public void setDfhcommarea(String s)
	{
		// Makes sure storage exists before the commarea is written.
		if (this._context == null) setup(null);
		lnk.eibtime_OF_dfheiblk.add(s.length());
		lnk.dfhcommarea.move(s);
	}

	public int getElasticCobolMajorVersion() { return 26; }
	public int getElasticCobolMinorVersion() { return 4; }
	public int getElasticCobolSubminorVersion() { return 29; }
	public String getElasticCobolBuildTimestamp() { return "(Build Apr 29 2026 21:45:02)"; }

	/**
	 * Entry used by the transaction monitor. It installs the environment, points DFHCOMMAREA at
	 * the caller's data, fills the EIB from the environment, runs the program, then restores the
	 * environment's commarea and passes the updated EIB back to it.
	 */
	@Override
	public void
	link(TransactionEnvironment linkTransenv, CommArea pureCommArea, BridgeFacility pureBridge, Environment env)
	{
		// Done first because _setTransactionEnvironment creates the context when needed and
		// obtains the queue and program-control services that the paragraphs use.
		this._setTransactionEnvironment(linkTransenv);

		// Establish contexts and initialize storage for the first time
		if (_context == null) setup(_context);
		_context.setProgramCalled();

		// Registers this task for abend handling under an id the bridge derives from the
		// transaction id.
		_etpAbendInit(_transenv, _context, pureBridge.getUniqueTaskID(linkTransenv.getTransactionId()));

		// Registers this context with the environment once; putIfAbsent keeps an existing entry
		// when the program is linked again.
		linkTransenv.getProgramContextObjects().putIfAbsent(_context, _context);
		linkTransenv.setObject("exceptionHashtable", this._context.getExceptionHandler());

			// The environment's current commarea is saved so the finally block below can put it
			// back after this program returns.
			CommArea saveCommArea = linkTransenv.getCommArea();
			linkTransenv.setCommArea(pureCommArea);
			// A commarea variable is shared by address, so changes reach the caller directly.
			// Otherwise DFHCOMMAREA points at the area's byte array, and with no commarea it
			// points at null.
			if (pureCommArea != null)
			{
				if (pureCommArea.getCommAreaVariable() != null)
					{
						lnk.dfhcommarea.setAddressToAddress(pureCommArea.getCommAreaVariable());
					}
				else
				lnk.dfhcommarea.setPointerToBytes(pureCommArea.toByteArrayNoCopy());
			}
			else
			lnk.dfhcommarea.setPointerToBytes((byte[])null);
			//--------------------------
			//---Update the EIB object values
			//------------------------
			Calendar taskStartTime = linkTransenv.getTaskStartTime();
			if (taskStartTime != null)
			{
				// EIBDATE is 0CYYDDD
				int y = taskStartTime.get(Calendar.YEAR) / 100 - 19;
				// EIBDATE is built as C, then YY, then DDD: C is the century part minus 19, so
				// 19xx gives 0 and 20xx gives 1, and multiplying by 100 and 1000 appends the
				// two-digit year and the three-digit day of year.
				y = y * 100 + taskStartTime.get(Calendar.YEAR) % 100;
				y = y * 1000 + taskStartTime.get(Calendar.DAY_OF_YEAR);
				lnk.eibdate_OF_dfheiblk.move(y);
				// EIBTIME is built as HHMMSS, for example 14:05:09 gives 14 * 10000 + 5 * 100 + 9
				// = 140509.
				int t = taskStartTime.get (Calendar.HOUR_OF_DAY);
				t = t * 100 + taskStartTime.get (Calendar.MINUTE);
				t = t * 100 + taskStartTime.get (Calendar.SECOND);
				lnk.eibtime_OF_dfheiblk.move(t);
			}
			// The task number, terminal, transaction id, cursor position, AID and function code
			// are copied from the environment so the EIB reflects this task.
			lnk.eibtaskn_OF_dfheiblk.move(linkTransenv.getTransactionNumber());
			lnk.eibtrmid_OF_dfheiblk.move(linkTransenv.getTerminalId());
			lnk.eibtrnid_OF_dfheiblk.move(linkTransenv.getTransactionId());
			lnk.eibcposn_OF_dfheiblk.move(linkTransenv.getCursorPosition());
			lnk.eibaid_OF_dfheiblk.move(linkTransenv.getAID());
			lnk.eibfn_OF_dfheiblk.move(linkTransenv.getFcn());

			if (pureCommArea != null)
			{
				// EIBCALEN is the commarea length, or 0 when there is none. It is flushed to
				// memory right away so the byte copy taken below includes it.
				lnk.eibcalen_OF_dfheiblk.move(pureCommArea.getLength());
				lnk.eibcalen_OF_dfheiblk.flushToMemoryNow();
			}
			else
			{
				lnk.eibcalen_OF_dfheiblk.move(0);
				lnk.eibcalen_OF_dfheiblk.flushToMemoryNow();
			}

			// Hands the environment a byte copy of the EIB as it stands before the run.
			linkTransenv.setEIB(lnk.dfheiblk.getBytes());

			_callArrayInitializer();
			// The finally block restores the saved commarea and republishes the EIB even when the
			// run throws.
			try
			{
				run(-1,0);
			}
			finally
			{
				linkTransenv.setCommArea(saveCommArea);
				linkTransenv.setEIB(lnk.dfheiblk.getBytes());
			}
			// Runs only when run returns normally, since an exception skips past it.
			_callArrayFinalizer();
	}

	/**
	 * Starts at the stored entry paragraph. An unwind ends quietly, and any other failure is
	 * reported as a runtime error instead of being thrown.
	 */
	public void run()
	{
		try
		{
			run(-1, -1);
		}
		catch (UnwindException x)
		{
			return;
		}
		catch (Throwable x)
		{
			CobolException.runtimeError(_context, x);
		}
	}

	/**
	 * A negative type picks the entry point: 0 for a new context, otherwise the paragraph stored
	 * in the context, which is then reset to 0 so the next run starts normally.
	 */
	public void
	run(int procedure, int type)
	{
		if (_context == null) {
			if (type < 0)type = 0;
			setup(_context);
		} else {
			if (type < 0)type = _context.getEntryParagraph();
			_context.setEntryParagraph(0); //reset
		}
		try
		{
			// Makes this context the active one before any paragraph runs.
			Context.setActiveContext (_context);
			perform(type, -1);
			// Files are closed both after a normal finish and after ExitProgramException, which is
			// how GOBACK and other program exits end the run.
			_closeFiles(null, this._context);
		}
		catch (ExitProgramException eee)
		{
			_closeFiles(null, this._context);
		}
	}

	/**
	 * Always returns null.
	 */
	public String
	redirectCall()
	{
		return null;
	}

	/**
	 * Command-line entry. An optional first argument goes to setDfheiblk and an optional second to
	 * setDfhcommarea before the run; afterwards the environment and context are ended.
	 */
	public static void
	main(String[] args)
	{
		loadque c = null;

		try
		{
			c = new loadque();
			// Creates the application context before setup, run or the environment are used.
			Context.initializeApplication(c, args);

			// With no arguments, setup is left to run, which creates the context because none
			// exists.
			if (args != null && args.length > 0)
			{
				c.setup(null);
				if (args.length > 0)
				{
					// args[0] goes to the EIB setter.
					c.setDfheiblk(args[0]);
				}
				if (args.length > 1)
				{
					// args[1] goes to the commarea setter.
					c.setDfhcommarea(args[1]);
				}
			}
			// A negative type lets run choose the entry paragraph.
			c.run(-1, -1);
			c._transenv.end ();
			c._context.exit();
		}
		catch (Throwable t)
		{
			// A failure that left the return code at 0 is turned into return code 1, which is also
			// published as the application's return code.
			if (c != null && c._context != null && c._context.getReturnInt () == 0)
			{
				c._context.setReturnCode (1);
				Context.appReturnCode = c._context.getReturnInt();
			}
			// Asks the environment to abend, with a dump when the throwable requests one.
			if (c != null && c._transenv != null)
			c._transenv.abend (t, CobolException.isDumpRequested(t), CobolException.getDumpMessage(t));
		}
		// Reached on both success and failure.
		Context.applicationExit();
	}


	/**
	 * Writes this program's storage to a dump stream. When no stream is supplied, one is created
	 * over file_ and stack information is written first; in that case session contexts are
	 * appended and both streams are closed at the end. A caller-supplied stream stays open.
	 */
	public void _dataDump(FileOutputStream file_, ObjectOutputStream objos, Throwable ex)
	{
		try
		{
			boolean duCreated = false;
			if (objos == null)
			{
				duCreated = true;
				objos = new ObjectOutputStream(file_);
				_dumpStackInfo(objos, ex);
			}
			// Program id and version headers come first, ahead of the section images.
			objos.writeUTF("PGM:" + _programId);
			objos.writeUTF("CMP:" + _comp_version);

			// The Working-Storage image is written whole, followed by the Linkage data written
			// through the EIB group.
			objos.writeUTF("WRK:");
			wrk._memory.writeExternal(objos);
			objos.writeUTF("LNK:");
			_lnkDataDump(lnk.dfheiblk, objos);

			if (duCreated)
			{
				dumpSessionContexts(_context, file_, objos, ex);
				objos.close();
				file_.close();
			}
		}
		catch (Exception e)
		{
			// Dump failures are only printed, so a failed dump never hides the error that
			// triggered it.
			e.printStackTrace();
		}
	}

	/**
	 * Takes the snapshot of this program's own context.
	 */
	public String _loadSnapShot()
	{
		return _loadSnapShot(_context);
	}

	/**
	 * Creates or reuses the Context and its storage. The context is set to parent; with no parent
	 * a new Context is built, otherwise the parent is set up for this program. Storage already
	 * held by the context is reused; missing sections are created, initialized and declared, and a
	 * parent's transaction environment is inherited.
	 */
	public Context
	setup(Context parent)
	{
		// If we don't have a program context yet, create one
		this._context = parent;
		if (this._context == null)
		this._context = new Context(parent, _programId, this);
		else
		this._context.setupContext(parent, _programId, this);
		// Sections already stored in the context are reused without re-initialization, so their
		// values survive across calls that share the context.
		this.wrk = (loadque.Wrk)this._context.getWrk();
		this.lnk = (loadque.Lnk)this._context.getLnk();
		// First invocation of program
		boolean wrkInited = (this.wrk == null);
		boolean declared1 = wrkInited;
		boolean lnkInited = (this.lnk == null);
		boolean declared2 = lnkInited;
		// Each new section is stored in both the field and the context before declaration, because
		// declarations reads it back through the outer instance's field.
		if (this.wrk == null)
		{
			wrkInited = true;
			declared1 = true;
			this._context.setWrk(this.wrk = new loadque.Wrk());
		}
		if (this.lnk == null)
		{
			lnkInited = true;
			declared2 = true;
			this._context.setLnk(this.lnk = new loadque.Lnk());
		}
		// Both initializations run before either declarations, keeping every object non-null when
		// declare links fields.
		if (wrkInited) this.wrk.doInitializations();
		if (lnkInited) this.lnk.doInitializations();
		if (declared1) this.wrk.doDeclarations();
		if (declared2) this.lnk.doDeclarations();

		// With no parent, the environment must come later through link or
		// _setTransactionEnvironment before a paragraph issues a command.
		if (parent != null)
		{
			// inherit the parent's transaction environment
			TransactionEnvironment t = (TransactionEnvironment) parent.getTransactionEnvironment ();
			_setTransactionEnvironment(t);
		}
		return _context;
	}

	/**
	 * Both services are obtained from _transenv; they stay null until an environment is set.
	 */
	TemporaryStorageControl _temporaryStorageControl = null;
	ProgramControl _programControl = null;

	/**
	 * Installs an environment and its services, and stores it on the context.
	 */
	public void
	_setTransactionEnvironment(TransactionEnvironment t)
	{
		// Reinstalling the same environment or passing null changes nothing, so the existing
		// services are kept.
		if (t == this._transenv) return;
		if (t == null) return;
		// The context must exist before the environment is stored on it.
		if (this._context == null)
		setup(this._context);
		this._transenv = t;
		// Both services are looked up again on each environment change, so they always belong to
		// the current environment.
		this._temporaryStorageControl = this._transenv.obtainServiceTemporaryStorageControl(null);
		this._programControl = this._transenv.obtainServiceProgramControl(null);
		this._context.setTransactionEnvironment(this._transenv);
	}

	public void
	cancel()
	{
	}

	/**
	 * Closes only cursors of an existing SQL context; getExistingSqlContext is checked first so
	 * none is created just to be closed.
	 */
	@Override
	public void close() {
		// Close any SQL cursors for this context
		if (_context.getExistingSqlContext() != null) {
			_context.getExistingSqlContext().getCursors().closeAll();
		}
	}

	/**
	 * Performs a single paragraph, with from and thru equal.
	 */
	public void
	perform(int fn)
	{
		perform(fn, fn);
	}

	/**
	 * Runs paragraphs from label fn1 until label fn2 or the program exits. A returned label jumps
	 * to that paragraph, and an unwind inside the range restarts the loop there. Jumps that leave
	 * the range are passed outward as PerformUnwindException, and any other failure goes to
	 * _exceptionHandler.
	 */
	public void
	perform(int fn1, int fn2)
	{
		int from_ = fn1;
		int thru_ = fn2;
		int then_;
		// Only a true range with distinct positive bounds is pushed; the finally block below pops
		// the same pair.
		if(thru_ >0 && from_ >0 && from_ != thru_)
		performThruStack.add(new int[] {from_, thru_});

				boolean jmpOutOfScope = false;
				boolean performUnwind = false;

				// Loaded on every perform, so watchpoints follow the current program name.
				_debug_loadWatchpoints(_context.getProgramName());

		try {

// Each pass runs one paragraph, or two when label 2 falls through to label 4, until a finish, a
// jump out or an exception.
while (true) {

				// set once the paragraphs of the PERFORM range have run to their end
				boolean finished = false;
				try {
					// Labels 0, 1 and 2 all enter the main paragraph.
					switch (from_) {
						case 0:
						case 1:
						case 2:
							then_ = defaultpara_1_OF_defaultsection_0();
							jmpOutOfScope = isJmpOutOfPerformScope(from_, thru_, then_);
							from_ = then_;
							// A non-zero result is a GO TO, and the next pass starts at that
							// label.
							if (then_ != 0) break;
							// perform(x, 2) ends after the main paragraph; other thru values fall
							// through to label 4.
							if (thru_ == 2) { finished = true; break; }
							// falls through into the next paragraph
						case 4:
							then_ = build_alternate_queue_OF_defaultsection_0 ();
							jmpOutOfScope = isJmpOutOfPerformScope(from_, thru_, then_);
							from_ = then_;
							if (then_ != 0) break;
							// Thru 1 ends here because label 1 names the whole section, whose last
							// paragraph is label 4.
							if (thru_ == 4 || thru_ == 1) { finished = true; break; }
							// Running past the last paragraph with no matching thru ends the
							// program.
							throw ExitProgramException.EXIT_DEFAULT;
						default:
							// Any label not in this switch ends the program.
							throw ExitProgramException.EXIT_DEFAULT;
					}

				// This is used to catch unwind exceptions from paragraphs below this
			} catch (PerformUnwindException pux) {
				// With a THRU range active, an unwind to a paragraph outside the top range is
				// marked as a jump out, while one inside it is handled here.
				if (performThruStack.size()>0) {
					if (parascope.indexOf(pux.getUnwindParaID()) < parascope.indexOf(performThruStack.get(performThruStack.size() - 1)[0]) ||
							parascope.indexOf(pux.getUnwindParaID()) > parascope.indexOf(performThruStack.get(performThruStack.size() - 1)[1]))
					{
						performUnwind = false;
						jmpOutOfScope = true;
					} else
						performUnwind = true;
				} else
					performUnwind = true;


				// If the unwind is being handled by a paragraph within scope, process it from that point forward
				from_ = pux.getUnwindParaID();
				} catch (Throwable ex) {
					// Any other failure becomes a PerformUnwindException when a jump out of scope
					// is pending, so the outer performer resumes there; otherwise it is rethrown.
					if (jmpOutOfScope && !performUnwind)
						throw new PerformUnwindException(from_);
					throw ex;
				}

				// When the range finished after a jump out, the jump is passed outward; otherwise
				// the perform returns.
				if (finished) {
					if (jmpOutOfScope && !performUnwind)
						throw new PerformUnwindException(from_);
					return;
				}
				// Otherwise, rethrow it back so it can be handled higher up the performStack
				if (jmpOutOfScope) {
					// A jump out that is not being handled here leaves this perform; otherwise the
					// flag is reset and the loop goes on.
					if (!performUnwind)
						throw new PerformUnwindException(from_);
					performUnwind = false;
				}
			}

				} catch (PerformUnwindException pux) {
					// Passed unchanged to the enclosing perform.
					throw pux;
				} catch (UnwindException ex) {
					// An unwind is resolved to a label, and that label is performed up to the same
					// thru.
					perform(ex.unwind(this._context, this), thru_);
				} catch (ExitProgramException epx) {
					throw epx;
				} catch (Throwable ex) {
					// _exceptionHandler always rethrows, so the failure leaves this perform
					// through it.
					int exceptionLabel = _exceptionHandler(ex, false);
					if (exceptionLabel > 0)
					{
						perform(exceptionLabel, exceptionLabel);
					}
					else
					throw ExitProgramException.EXIT_RESUME;
				} finally
				{
					// Remove the last THRU pair off the stack
					if (thru_ >0 && fn1 >0 && fn1 != thru_ && performThruStack.size()>0) {
						// Only the pair pushed by this call is removed, so a nested perform cannot
						// pop its caller's range.
						int thruCPLst[] = performThruStack.get(performThruStack.size()-1);
						if (thruCPLst[0] == fn1 && thruCPLst[1] == thru_)
						{
							performThruStack.remove(thruCPLst);
						}
					}
				}
	}


   /**
    * Order of paragraph labels used for scope checks; it holds only 0, so any other label has
    * index -1.
    */
   ArrayList<Integer> parascope = new ArrayList<Integer>(Arrays.asList(
		   0));

   /**
    * Maps a section label to its last paragraph; only label 0 is present, mapped to itself.
    */
   Map<Integer, Integer> sectBegEndMap = Stream.of(Map.of(
		   0, 0)).flatMap(map -> map.entrySet().stream()).
		collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

   /**
    * Labels treated as ALTER targets, which never count as jumps out; only -1 is listed.
    */
   ArrayList<Integer> alterparaID = new ArrayList<Integer>(Arrays.asList(
		   new Integer[] {-1}));
   /**
    * Labels treated as exits, which always count as jumps out when out of scope; only -99 is
    * listed.
    */
   ArrayList<Integer> exitparaID = new ArrayList<Integer>(Arrays.asList(
		   new Integer[] {-99}));

	/**
	 * Tells whether jumping from from_ to then_ leaves the PERFORM range ending at thruPara. It
	 * returns false when then_ is 0 or lies in scope by parascope order. Out of scope, it returns
	 * true for an exit label, or for a non-ALTER target when no THRU is active or from_ starts an
	 * active THRU pair.
	 */
	private boolean isJmpOutOfPerformScope(int from_, int thruPara, int then_)
	{
		// A section bound is replaced by the section's last paragraph; with the map above, only
		// label 0 is affected, and it maps to 0.
		if (sectBegEndMap.containsKey(thruPara))
		{
//			sections are present and this is a THRU of a section, so compare against last paragraph in section
			thruPara = sectBegEndMap.get(thruPara);
		}
		// then_ of 0 means the paragraph finished normally, which is never a jump.
		if(then_ != 0)
		{
//        If GO TO or ALTER to jump to a paragraph not within PERFORM SCOPE
			boolean outOfScope = false;
			// Since parascope holds only 0, labels other than 0 all index as -1. For example,
			// from_ 2, thruPara -1 and then_ 4 give -1 >= -1, so the second test finds the jump in
			// scope.
			if (from_ == 0 && parascope.indexOf(then_) > parascope.indexOf(from_))
			{
//				From section, THRU to paragraph within scope
				outOfScope = false;
			}
			else if (thruPara == -1 && (parascope.indexOf(then_) >= parascope.indexOf(from_)))
			{
//				A simple PERFORM w/o any THRU
				outOfScope = false;
			}
			else if (from_ == thruPara)
			{
//				A simple PERFORM w/ THRU pointing to the same para.
				outOfScope = false;
			}
			else if (parascope.indexOf(from_) > parascope.indexOf(thruPara))
			{
// 				Test if From Para is beyond the THRU paragraph in parascope
				outOfScope = false;
			}
			else if (parascope.indexOf(then_) >= parascope.indexOf(from_) && parascope.indexOf(then_) <= parascope.indexOf(thruPara))
			{
//				but the thenpara is between the FROM/THRU paragraphs, so in scope
				outOfScope = false;
			}
			else
			{
//				Then para is out of the scope of the FROM/THRU paragraphs (outOfScope == true).
				outOfScope = true;
			}
			if (outOfScope)    //jumping out of scope
			{
				// An exit label forces an unwind whenever the jump is out of scope.
				if(exitparaID.contains(then_))
				{
					return true;   //signal that method should unwind
				}
				// Jumps to ALTER targets are never reported as leaving scope.
				if(!alterparaID.contains(then_))
				{
					boolean perform = true;
					// The jump counts as leaving scope when from_ starts an active THRU pair or no
					// THRU is active at all.
					if (performThruStack.size()>0)
					{
						for (int[] thruCPLst : performThruStack)
						{
							if (from_ == thruCPLst[0])
							{
								perform = false;
								break;
							}
						}
					}
					// signal an unwind when no THRU is active or from_ starts one of the saved THRU pairs
					if (!perform || performThruStack.size()==0)
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	/******************************************************************************/
	/* Local Name Converter */

	public static final String[][] _localNameConverter =
		null;



	/**
	 * Runs once at class load, so the global parameter is set and Variable initialization has
	 * finished before any storage is declared.
	 */
	static
	{
		RuntimeEnvironment.setGlobalParameter("DT", "1");
		Variable.completeInitialization();
	}

	//***********************************************************************
	//***   Literal variables
	//***********************************************************************

	public static final Numeric _NCONSTANT_8 = new Numeric("1");
	public static final Numeric _NCONSTANT_9 = new Numeric("44");
	/**
	 * Compared with CICS-RESP to test for a successful read.
	 */
	public static final Numeric _NCONSTANT_10 = new Numeric("0");

	//***********************************************************************
	//***   Constant TransactionTags
	//***********************************************************************

	public static final TransactionTags _TAGCONSTANT_0 = TransactionTags.valueOf(new String[] { "DELETEQ", "TS", "QUEUE", "EIBRSRCE" });
	/**
	 * Keyword lists for each command, passed with the matching callParms and to the trace calls.
	 */
	public static final TransactionTags _TAGCONSTANT_1 = TransactionTags.valueOf(new String[] { "EIBRSRCE", "INTO", "ITEM", "LENGTH", "NUMITEMS", "QUEUE", "READQ", "TS" });
	public static final TransactionTags _TAGCONSTANT_2 = TransactionTags.valueOf(new String[] { "EIBRSRCE", "RETURN" });
	public static final TransactionTags _TAGCONSTANT_3 = TransactionTags.valueOf(new String[] { "EIBRSRCE", "INTO", "ITEM", "LENGTH", "QUEUE", "READQ", "TS" });
	public static final TransactionTags _TAGCONSTANT_4 = TransactionTags.valueOf(new String[] { "EIBRSRCE", "FROM", "ITEM", "LENGTH", "QUEUE", "TS", "WRITEQ" });


	/**
	 * Called by perform for a failure it did not otherwise handle. It stores the failing line,
	 * dumps the error text through the environment, pauses, clears the line info and requests a
	 * data dump. It then always rethrows: runtime exceptions and errors unchanged, any other
	 * throwable wrapped in EcObject.
	 */
	public int _exceptionHandler(Throwable t, boolean unwound)
	{
		        // The line info is set only while the dump and pause run, then cleared to an empty
		        // string.
		        $X$_exceptionInfo = String.valueOf(_debug_getExceptionLine(t));
							this._transenv.dump((Object) _debug_getExceptionString(t));
	  new CobolExceptionPause();
							$X$_exceptionInfo = "";

		// The data dump is taken before rethrowing, so storage is captured as it was at the
		// failure.
		_context.doDataDump(t);

		// Because every branch throws, the declared int result is never returned.
		if(t instanceof RuntimeException)
		throw (RuntimeException) t;
		else if(t instanceof Error)
		throw (Error) t;
		else
		throw new EcObject(t);
	}

	/**
	 * Paired with _callArrayFinalizer around each run started by call or link.
	 */
	public void _callArrayInitializer()
	{
		Variable.initializeInternalArray();
	}

	/**
	 * Called after the run in the argument call and in link; link skips it when the run throws.
	 */
	public void _callArrayFinalizer()
	{
		Variable.finalizeInternalArray();
	}
}

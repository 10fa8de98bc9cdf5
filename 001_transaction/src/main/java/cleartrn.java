import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.ecs.api.ICancelTarget;
import com.welbenex.ecs.exception.EcObject;
import com.welbenex.ecs.exec.Binary;
import com.welbenex.ecs.exec.BreakClass;
import com.welbenex.ecs.exec.CobolBase;
import com.welbenex.ecs.exec.CobolException;
import com.welbenex.ecs.exec.CobolExceptionPause;
import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.exec.ExecuteInterfaceBlock;
import com.welbenex.ecs.exec.ExitProgramException;
import com.welbenex.ecs.exec.ICobolProgram;
import com.welbenex.ecs.exec.Index;
import com.welbenex.ecs.exec.Intrinsic;
import com.welbenex.ecs.exec.Level88;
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
import com.welbenex.etp.transaction.api.DistributedProcessing;
import com.welbenex.etp.transaction.api.ProgramControl;
import com.welbenex.etp.transaction.api.Security;
import com.welbenex.etp.transaction.api.Transaction;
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

public class cleartrn extends CobolBase implements ICobolProgram, ICallTarget, ICancelTarget, Linkable {

	public static final java.lang.String _programId = "cleartrn";
	public static final String _comp_version = "V26.4.29";

		protected boolean getArch() {
			return false;		}

	int _sqlInsertIdentityCol = 0;
	BreakClass breakPoint = new BreakClass();
	int _debugmarker = 0;
	HashMap<String, PreparedStatement> prepStmtStash = new HashMap<>();
	HashMap<String, String> sqlStmtStash = new HashMap<>();
	boolean _nextSentence = false;
	static boolean GoToOutofScope = false;
	ArrayList<int[]> performThruStack = new ArrayList<>();

	@Override
	public String toString() {
			return "PROGRAM " + "CLEARTRN" + " (" + super.toString() + "):" + _context;
		}

	public class Wrk implements Section {

		public String toString() {
			return "WORKING-STORAGE SECTION";
		}

		//---- Local data loader ----
		
		public void _loadRawMemory(byte bytes[]) {
			_memory.copy(bytes, 0, 0, bytes.length);
		}
		
		public void doDeclarations() {
			try {
				declarations();
			}
			catch (Exception e) {
				CobolException.runtimeError(
						_context,
						"INTERNAL ERROR: Cannot initialize variable storage for cleartrn section 'Wrk'",
						e
				);
			}
		}

		//Create all data in section scope

		public void doInitializations() {
			cics_resp = new Binary();
			ws_input_msglen = new Binary();
			ws_msg_length = new Binary();
			ws_check_transid_OF_ws_trans_check = new Variable();
			ws_check_pgm_OF_ws_trans_check = new Variable();
			ws_trans_check = new Variable();
			ws_ca_transid_OF_ws_commarea = new Variable();
			ws_ca_rest_OF_ws_commarea = new Variable();
			filler_0__OF_ws_commarea = new Variable();
			ws_commarea = new Variable();
			ws_ca_char_OF_ws_ca_table = new Variable();
			ws_ca_table = new Variable();
			ws_xctl_pgm = new Variable();
			ws_send_text_sw = new Variable();
			send_text_OF_ws_send_text_sw = new Level88("SEND-TEXT", ws_send_text_sw, "Y", null, null, null,new Object[]{"Y",});
			ws_send_text_data = new Variable();
			ws_send_text_data_len = new Binary();
			ws_send_text_data_resp = new Binary();
			_Variable = new Variable();
			ws_transid_error_OF_ws_trans_not_found_msg = new Variable();
			ws_pgmid_error_OF_ws_trans_not_found_msg = new Variable();
			ws_trans_not_found_msg = new Variable();
			dfhbmpem_OF_dfhbmsca = new Variable();
			dfhbmpnl_OF_dfhbmsca = new Variable();
			dfhbmpff_OF_dfhbmsca = new Variable();
			dfhbmpcr_OF_dfhbmsca = new Variable();
			dfhbmask_OF_dfhbmsca = new Variable();
			dfhbmunp_OF_dfhbmsca = new Variable();
			dfhbmunn_OF_dfhbmsca = new Variable();
			dfhbmpro_OF_dfhbmsca = new Variable();
			dfhbmbry_OF_dfhbmsca = new Variable();
			dfhbmdar_OF_dfhbmsca = new Variable();
			dfhbmfse_OF_dfhbmsca = new Variable();
			dfhbmprf_OF_dfhbmsca = new Variable();
			dfhbmasf_OF_dfhbmsca = new Variable();
			dfhbmasb_OF_dfhbmsca = new Variable();
			dfhbmeof_OF_dfhbmsca = new Variable();
			dfhbmcur_OF_dfhbmsca = new Variable();
			dfhbmec_OF_dfhbmsca = new Variable();
			dfhbmflg_OF_dfhbmsca = new Variable();
			dfhbmdet_OF_dfhbmsca = new Variable();
			dfhbmpso_bin_OF_dfhbmsca = new Binary();
			dfhbmpso_OF_dfhbmsca = new Variable();
			dfhbmpsi_OF_dfhbmsca = new Variable();
			dfhsa_OF_dfhbmsca = new Variable();
			dfhcolor_OF_dfhbmsca = new Variable();
			dfhps_OF_dfhbmsca = new Variable();
			dfhhlt_OF_dfhbmsca = new Variable();
			dfh3270_OF_dfhbmsca = new Variable();
			dfhval_OF_dfhbmsca = new Variable();
			dfhoutln_OF_dfhbmsca = new Variable();
			dfhbktrn_OF_dfhbmsca = new Variable();
			dfhall_OF_dfhbmsca = new Variable();
			dfherror_OF_dfhbmsca = new Variable();
			dfhdft_OF_dfhbmsca = new Variable();
			dfhdfcol_OF_dfhbmsca = new Variable();
			dfhblue_OF_dfhbmsca = new Variable();
			dfhred_OF_dfhbmsca = new Variable();
			dfhpink_OF_dfhbmsca = new Variable();
			dfhgreen_OF_dfhbmsca = new Variable();
			dfhturq_OF_dfhbmsca = new Variable();
			dfhyello_OF_dfhbmsca = new Variable();
			dfhneutr_OF_dfhbmsca = new Variable();
			dfhbase_OF_dfhbmsca = new Variable();
			dfhdfhi_OF_dfhbmsca = new Variable();
			dfhblink_OF_dfhbmsca = new Variable();
			dfhrevrs_OF_dfhbmsca = new Variable();
			dfhundln_OF_dfhbmsca = new Variable();
			dfhmfil_OF_dfhbmsca = new Variable();
			dfhment_OF_dfhbmsca = new Variable();
			dfhmfe_OF_dfhbmsca = new Variable();
			dfhunnod_OF_dfhbmsca = new Variable();
			dfhunimd_OF_dfhbmsca = new Variable();
			dfhunnum_OF_dfhbmsca = new Variable();
			dfhunnub_OF_dfhbmsca = new Variable();
			dfhunint_OF_dfhbmsca = new Variable();
			dfhunnon_OF_dfhbmsca = new Variable();
			dfhproti_OF_dfhbmsca = new Variable();
			dfhprotn_OF_dfhbmsca = new Variable();
			dfhmt_OF_dfhbmsca = new Variable();
			dfhmft_OF_dfhbmsca = new Variable();
			dfhmet_OF_dfhbmsca = new Variable();
			dfhmfet_OF_dfhbmsca = new Variable();
			dfhdffr_OF_dfhbmsca = new Variable();
			dfhleft_OF_dfhbmsca = new Variable();
			dfhover_OF_dfhbmsca = new Variable();
			dfhright_OF_dfhbmsca = new Variable();
			dfhunder_OF_dfhbmsca = new Variable();
			dfhbox_bin_OF_dfhbmsca = new Binary();
			dfhbox_OF_dfhbmsca = new Variable();
			dfhsosi_OF_dfhbmsca = new Variable();
			dfhtrans_OF_dfhbmsca = new Variable();
			dfhopaq_OF_dfhbmsca = new Variable();
			dfhbmsca = new Variable();
			dfhnull_OF_dfhaid = new Variable();
			dfhenter_OF_dfhaid = new Variable();
			dfhclear_OF_dfhaid = new Variable();
			dfhclrp_OF_dfhaid = new Variable();
			dfhpen_OF_dfhaid = new Variable();
			dfhopid_OF_dfhaid = new Variable();
			dfhmsre_OF_dfhaid = new Variable();
			dfhstrf_OF_dfhaid = new Variable();
			dfhtrig_OF_dfhaid = new Variable();
			dfhpa1_OF_dfhaid = new Variable();
			dfhpa2_OF_dfhaid = new Variable();
			dfhpa3_OF_dfhaid = new Variable();
			dfhpf1_OF_dfhaid = new Variable();
			dfhpf2_OF_dfhaid = new Variable();
			dfhpf3_OF_dfhaid = new Variable();
			dfhpf4_OF_dfhaid = new Variable();
			dfhpf5_OF_dfhaid = new Variable();
			dfhpf6_OF_dfhaid = new Variable();
			dfhpf7_OF_dfhaid = new Variable();
			dfhpf8_OF_dfhaid = new Variable();
			dfhpf9_OF_dfhaid = new Variable();
			dfhpf10_OF_dfhaid = new Variable();
			dfhpf11_OF_dfhaid = new Variable();
			dfhpf12_OF_dfhaid = new Variable();
			dfhpf13_OF_dfhaid = new Variable();
			dfhpf14_OF_dfhaid = new Variable();
			dfhpf15_OF_dfhaid = new Variable();
			dfhpf16_OF_dfhaid = new Variable();
			dfhpf17_OF_dfhaid = new Variable();
			dfhpf18_OF_dfhaid = new Variable();
			dfhpf19_OF_dfhaid = new Variable();
			dfhpf20_OF_dfhaid = new Variable();
			dfhpf21_OF_dfhaid = new Variable();
			dfhpf22_OF_dfhaid = new Variable();
			dfhpf23_OF_dfhaid = new Variable();
			dfhpf24_OF_dfhaid = new Variable();
			dfhaid = new Variable();
			filler_7__OF_tsttrnai = new Variable();
			thetrnl_OF_tsttrnai = new Binary();
			thetrnf_OF_tsttrnai = new Variable();
			thetrna_OF_filler_8__OF_tsttrnai = new Variable();
			filler_8__OF_tsttrnai = new Variable();
			thetrnc_OF_tsttrnai = new Variable();
			thetrnp_OF_tsttrnai = new Variable();
			thetrnh_OF_tsttrnai = new Variable();
			thetrnv_OF_tsttrnai = new Variable();
			thetrni_OF_tsttrnai = new Variable();
			infmsgl_OF_tsttrnai = new Binary();
			infmsgf_OF_tsttrnai = new Variable();
			infmsga_OF_filler_9__OF_tsttrnai = new Variable();
			filler_9__OF_tsttrnai = new Variable();
			infmsgc_OF_tsttrnai = new Variable();
			infmsgp_OF_tsttrnai = new Variable();
			infmsgh_OF_tsttrnai = new Variable();
			infmsgv_OF_tsttrnai = new Variable();
			infmsgi_OF_tsttrnai = new Variable();
			tsttrnai = new Variable();
			filler_a__OF_tsttrnao = new Variable();
			filler_b__OF_tsttrnao = new Variable();
			thetrno_OF_tsttrnao = new Variable();
			filler_c__OF_tsttrnao = new Variable();
			infmsgo_OF_tsttrnao = new Variable();
			tsttrnao = new Variable();

		}		

		/* Declarations */		
		public void declarations() {
			// Declare all data local to this section scope 
			Memory memory = _memory;

			cics_resp.declare(memory, 0, 4, "CICS-RESP", (byte)8, null, null, null, ws_input_msglen, 71303168);
			ws_input_msglen.declare(memory, 4, 2, "WS-INPUT-MSGLEN", (byte)4, "80", null, null, ws_msg_length, 71303168);
			ws_msg_length.declare(memory, 6, 2, "WS-MSG-LENGTH", (byte)4, null, null, null, ws_trans_check, 71303168);
			ws_check_transid_OF_ws_trans_check.declare(memory, 8, 4, "WS-CHECK-TRANSID", null, " ", ws_trans_check, null, ws_check_pgm_OF_ws_trans_check, 0).move(Variable.SPACES);
			ws_check_pgm_OF_ws_trans_check.declare(memory, 12, 8, "WS-CHECK-PGM", null, " ", ws_trans_check, null, null, 0).move(Variable.SPACES);
			ws_trans_check.declare(memory, 8, 12, "WS-TRANS-CHECK", null, null, null, ws_check_transid_OF_ws_trans_check, ws_commarea, 0);
			ws_ca_transid_OF_ws_commarea.declare(memory, 20, 4, "WS-CA-TRANSID", null, " ", ws_commarea, null, ws_ca_rest_OF_ws_commarea, 0).move(Variable.SPACES);
			ws_ca_rest_OF_ws_commarea.declare(memory, 24, 76, "WS-CA-REST", null, " ", ws_commarea, null, filler_0__OF_ws_commarea, 0).move(Variable.SPACES);
			filler_0__OF_ws_commarea.declare(memory, 100, 3920, "FILLER", null, " ", ws_commarea, null, null, 128).move(Variable.SPACES);
			ws_commarea.declare(memory, 20, 4000, "WS-COMMAREA", null, null, null, ws_ca_transid_OF_ws_commarea, ws_ca_table, 0);
			ws_ca_char_OF_ws_ca_table.declare(memory, 20, 1, "WS-CA-CHAR", null, null, ws_ca_table, null, null, 0, 1, 4000, null);
			ws_ca_table.declare(memory, 20, 4000, "WS-CA-TABLE", null, null, null, ws_ca_char_OF_ws_ca_table, ws_xctl_pgm, 1048576, 1, 1, ws_commarea);
			ws_xctl_pgm.declare(memory, 4020, 8, "WS-XCTL-PGM", null, " ", null, null, ws_send_text_sw, 0).move(Variable.SPACES);
			ws_send_text_sw.declare(memory, 4032, 1, "WS-SEND-TEXT-SW", null, "N", null, null, ws_send_text_data, 0);
			ws_send_text_data.declare(memory, 4109, 80, "WS-SEND-TEXT-DATA", null, null, null, null, ws_send_text_data_len, 0);
			ws_send_text_data_len.declare(memory, 4189, 2, "WS-SEND-TEXT-DATA-LEN", (byte)4, "80", null, null, ws_send_text_data_resp, 71303168);
			ws_send_text_data_resp.declare(memory, 4191, 4, "WS-SEND-TEXT-DATA-RESP", (byte)8, "0", null, null, ws_trans_not_found_msg, 71303168);
			_Variable.reset().declare(memory, 4195, 7, null, null, "APCT - ", ws_trans_not_found_msg, null, null, 0).notifyParent();
			_Variable.reset().declare(memory, 4202, 17, null, null, " INVALID TRANSID ", ws_trans_not_found_msg, null, null, 0).notifyParent();
			_Variable.reset().declare(memory, 4219, 1, null, null, "'", ws_trans_not_found_msg, null, null, 0).notifyParent();
			ws_transid_error_OF_ws_trans_not_found_msg.declare(memory, 4220, 4, "WS-TRANSID-ERROR", null, " ", ws_trans_not_found_msg, null, ws_pgmid_error_OF_ws_trans_not_found_msg, 0).move(Variable.SPACES);
			_Variable.reset().declare(memory, 4224, 1, null, null, "'", ws_trans_not_found_msg, null, null, 0).notifyParent();
			_Variable.reset().declare(memory, 4225, 4, null, null, " OR ", ws_trans_not_found_msg, null, null, 0).notifyParent();
			ws_pgmid_error_OF_ws_trans_not_found_msg.declare(memory, 4229, 8, "WS-PGMID-ERROR", null, " ", ws_trans_not_found_msg, null, null, 0).move(Variable.SPACES);
			_Variable.reset().declare(memory, 4237, 34, null, null, " REQUESTED MODULE NOT FOUND IN PPT", ws_trans_not_found_msg, null, null, 0).notifyParent();
			ws_trans_not_found_msg.declare(memory, 4195, 76, "WS-TRANS-NOT-FOUND-MSG", null, null, null, ws_transid_error_OF_ws_trans_not_found_msg, dfhbmsca, 0);
			dfhbmpem_OF_dfhbmsca.declare(memory, 4271, 1, "dfhbmpem", null, "\u0019", dfhbmsca, null, dfhbmpnl_OF_dfhbmsca, 0);
			dfhbmpnl_OF_dfhbmsca.declare(memory, 4272, 1, "dfhbmpnl", null, "\u0015", dfhbmsca, null, dfhbmpff_OF_dfhbmsca, 0);
			dfhbmpff_OF_dfhbmsca.declare(memory, 4273, 1, "dfhbmpff", null, "\f", dfhbmsca, null, dfhbmpcr_OF_dfhbmsca, 0);
			dfhbmpcr_OF_dfhbmsca.declare(memory, 4274, 1, "dfhbmpcr", null, "\r", dfhbmsca, null, dfhbmask_OF_dfhbmsca, 0);
			dfhbmask_OF_dfhbmsca.declare(memory, 4275, 1, "dfhbmask", null, "\u00f0", dfhbmsca, null, dfhbmunp_OF_dfhbmsca, 0);
			dfhbmunp_OF_dfhbmsca.declare(memory, 4276, 1, "dfhbmunp", null, "@", dfhbmsca, null, dfhbmunn_OF_dfhbmsca, 0);
			dfhbmunn_OF_dfhbmsca.declare(memory, 4277, 1, "dfhbmunn", null, "\u0050", dfhbmsca, null, dfhbmpro_OF_dfhbmsca, 0);
			dfhbmpro_OF_dfhbmsca.declare(memory, 4278, 1, "dfhbmpro", null, "`", dfhbmsca, null, dfhbmbry_OF_dfhbmsca, 0);
			dfhbmbry_OF_dfhbmsca.declare(memory, 4279, 1, "dfhbmbry", null, "È", dfhbmsca, null, dfhbmdar_OF_dfhbmsca, 0);
			dfhbmdar_OF_dfhbmsca.declare(memory, 4280, 1, "dfhbmdar", null, "L", dfhbmsca, null, dfhbmfse_OF_dfhbmsca, 0);
			dfhbmfse_OF_dfhbmsca.declare(memory, 4281, 1, "dfhbmfse", null, "Á", dfhbmsca, null, dfhbmprf_OF_dfhbmsca, 0);
			dfhbmprf_OF_dfhbmsca.declare(memory, 4282, 1, "dfhbmprf", null, "a", dfhbmsca, null, dfhbmasf_OF_dfhbmsca, 0);
			dfhbmasf_OF_dfhbmsca.declare(memory, 4283, 1, "dfhbmasf", null, "ñ", dfhbmsca, null, dfhbmasb_OF_dfhbmsca, 0);
			dfhbmasb_OF_dfhbmsca.declare(memory, 4284, 1, "dfhbmasb", null, "ø", dfhbmsca, null, dfhbmeof_OF_dfhbmsca, 0);
			dfhbmeof_OF_dfhbmsca.declare(memory, 4285, 1, "dfhbmeof", null, "\u0080", dfhbmsca, null, dfhbmcur_OF_dfhbmsca, 0);
			dfhbmcur_OF_dfhbmsca.declare(memory, 4286, 1, "dfhbmcur", null, "\u0002", dfhbmsca, null, dfhbmec_OF_dfhbmsca, 0);
			dfhbmec_OF_dfhbmsca.declare(memory, 4287, 1, "dfhbmec", null, "\u0082", dfhbmsca, null, dfhbmflg_OF_dfhbmsca, 0);
			dfhbmflg_OF_dfhbmsca.declare(memory, 4288, 1, "dfhbmflg", null, null, dfhbmsca, null, dfhbmdet_OF_dfhbmsca, 0);
			dfhbmdet_OF_dfhbmsca.declare(memory, 4289, 1, "dfhbmdet", null, "ÿ", dfhbmsca, null, dfhbmpso_bin_OF_dfhbmsca, 0);
			dfhbmpso_bin_OF_dfhbmsca.declare(memory, 4290, 2, "dfhbmpso_bin", (byte)4, "3599", dfhbmsca, null, dfhbmpso_OF_dfhbmsca, 67108864);
			dfhbmpso_OF_dfhbmsca.declare(memory, 4292, 1, "dfhbmpso", null, "\u000e", dfhbmsca, null, dfhbmpsi_OF_dfhbmsca, 0);
			dfhbmpsi_OF_dfhbmsca.declare(memory, 4293, 1, "dfhbmpsi", null, "\u000f", dfhbmsca, null, dfhsa_OF_dfhbmsca, 0);
			dfhsa_OF_dfhbmsca.declare(memory, 4294, 1, "dfhsa", null, "(", dfhbmsca, null, dfhcolor_OF_dfhbmsca, 0);
			dfhcolor_OF_dfhbmsca.declare(memory, 4295, 1, "dfhcolor", null, "B", dfhbmsca, null, dfhps_OF_dfhbmsca, 0);
			dfhps_OF_dfhbmsca.declare(memory, 4296, 1, "dfhps", null, "C", dfhbmsca, null, dfhhlt_OF_dfhbmsca, 0);
			dfhhlt_OF_dfhbmsca.declare(memory, 4297, 1, "dfhhlt", null, "A", dfhbmsca, null, dfh3270_OF_dfhbmsca, 0);
			dfh3270_OF_dfhbmsca.declare(memory, 4298, 1, "dfh3270", null, "À", dfhbmsca, null, dfhval_OF_dfhbmsca, 0);
			dfhval_OF_dfhbmsca.declare(memory, 4299, 1, "dfhval", null, "Á", dfhbmsca, null, dfhoutln_OF_dfhbmsca, 0);
			dfhoutln_OF_dfhbmsca.declare(memory, 4300, 1, "dfhoutln", null, "Â", dfhbmsca, null, dfhbktrn_OF_dfhbmsca, 0);
			dfhbktrn_OF_dfhbmsca.declare(memory, 4301, 1, "dfhbktrn", null, "F", dfhbmsca, null, dfhall_OF_dfhbmsca, 0);
			dfhall_OF_dfhbmsca.declare(memory, 4302, 1, "dfhall", null, "\0", dfhbmsca, null, dfherror_OF_dfhbmsca, 0);
			dfherror_OF_dfhbmsca.declare(memory, 4303, 1, "dfherror", null, "?", dfhbmsca, null, dfhdft_OF_dfhbmsca, 0);
			dfhdft_OF_dfhbmsca.declare(memory, 4304, 1, "dfhdft", null, "ÿ", dfhbmsca, null, dfhdfcol_OF_dfhbmsca, 0);
			dfhdfcol_OF_dfhbmsca.declare(memory, 4305, 1, "dfhdfcol", null, "\0", dfhbmsca, null, dfhblue_OF_dfhbmsca, 0);
			dfhblue_OF_dfhbmsca.declare(memory, 4306, 1, "dfhblue", null, "ñ", dfhbmsca, null, dfhred_OF_dfhbmsca, 0);
			dfhred_OF_dfhbmsca.declare(memory, 4307, 1, "dfhred", null, "ò", dfhbmsca, null, dfhpink_OF_dfhbmsca, 0);
			dfhpink_OF_dfhbmsca.declare(memory, 4308, 1, "dfhpink", null, "ó", dfhbmsca, null, dfhgreen_OF_dfhbmsca, 0);
			dfhgreen_OF_dfhbmsca.declare(memory, 4309, 1, "dfhgreen", null, "ô", dfhbmsca, null, dfhturq_OF_dfhbmsca, 0);
			dfhturq_OF_dfhbmsca.declare(memory, 4310, 1, "dfhturq", null, "õ", dfhbmsca, null, dfhyello_OF_dfhbmsca, 0);
			dfhyello_OF_dfhbmsca.declare(memory, 4311, 1, "dfhyello", null, "ö", dfhbmsca, null, dfhneutr_OF_dfhbmsca, 0);
			dfhneutr_OF_dfhbmsca.declare(memory, 4312, 1, "dfhneutr", null, "÷", dfhbmsca, null, dfhbase_OF_dfhbmsca, 0);
			dfhbase_OF_dfhbmsca.declare(memory, 4313, 1, "dfhbase", null, "\0", dfhbmsca, null, dfhdfhi_OF_dfhbmsca, 0);
			dfhdfhi_OF_dfhbmsca.declare(memory, 4314, 1, "dfhdfhi", null, "\0", dfhbmsca, null, dfhblink_OF_dfhbmsca, 0);
			dfhblink_OF_dfhbmsca.declare(memory, 4315, 1, "dfhblink", null, "ñ", dfhbmsca, null, dfhrevrs_OF_dfhbmsca, 0);
			dfhrevrs_OF_dfhbmsca.declare(memory, 4316, 1, "dfhrevrs", null, "ò", dfhbmsca, null, dfhundln_OF_dfhbmsca, 0);
			dfhundln_OF_dfhbmsca.declare(memory, 4317, 1, "dfhundln", null, "ô", dfhbmsca, null, dfhmfil_OF_dfhbmsca, 0);
			dfhmfil_OF_dfhbmsca.declare(memory, 4318, 1, "dfhmfil", null, "\u0004", dfhbmsca, null, dfhment_OF_dfhbmsca, 0);
			dfhment_OF_dfhbmsca.declare(memory, 4319, 1, "dfhment", null, "\u0002", dfhbmsca, null, dfhmfe_OF_dfhbmsca, 0);
			dfhmfe_OF_dfhbmsca.declare(memory, 4320, 1, "dfhmfe", null, "\u0006", dfhbmsca, null, dfhunnod_OF_dfhbmsca, 0);
			dfhunnod_OF_dfhbmsca.declare(memory, 4321, 1, "dfhunnod", null, "M", dfhbmsca, null, dfhunimd_OF_dfhbmsca, 0);
			dfhunimd_OF_dfhbmsca.declare(memory, 4322, 1, "dfhunimd", null, "É", dfhbmsca, null, dfhunnum_OF_dfhbmsca, 0);
			dfhunnum_OF_dfhbmsca.declare(memory, 4323, 1, "dfhunnum", null, "Ñ", dfhbmsca, null, dfhunnub_OF_dfhbmsca, 0);
			dfhunnub_OF_dfhbmsca.declare(memory, 4324, 1, "dfhunnub", null, "Ø", dfhbmsca, null, dfhunint_OF_dfhbmsca, 0);
			dfhunint_OF_dfhbmsca.declare(memory, 4325, 1, "dfhunint", null, "Ù", dfhbmsca, null, dfhunnon_OF_dfhbmsca, 0);
			dfhunnon_OF_dfhbmsca.declare(memory, 4326, 1, "dfhunnon", null, "]", dfhbmsca, null, dfhproti_OF_dfhbmsca, 0);
			dfhproti_OF_dfhbmsca.declare(memory, 4327, 1, "dfhproti", null, "è", dfhbmsca, null, dfhprotn_OF_dfhbmsca, 0);
			dfhprotn_OF_dfhbmsca.declare(memory, 4328, 1, "dfhprotn", null, "l", dfhbmsca, null, dfhmt_OF_dfhbmsca, 0);
			dfhmt_OF_dfhbmsca.declare(memory, 4329, 1, "dfhmt", null, "\u0001", dfhbmsca, null, dfhmft_OF_dfhbmsca, 0);
			dfhmft_OF_dfhbmsca.declare(memory, 4330, 1, "dfhmft", null, "\u0005", dfhbmsca, null, dfhmet_OF_dfhbmsca, 0);
			dfhmet_OF_dfhbmsca.declare(memory, 4331, 1, "dfhmet", null, "\u0003", dfhbmsca, null, dfhmfet_OF_dfhbmsca, 0);
			dfhmfet_OF_dfhbmsca.declare(memory, 4332, 1, "dfhmfet", null, "\u0007", dfhbmsca, null, dfhdffr_OF_dfhbmsca, 0);
			dfhdffr_OF_dfhbmsca.declare(memory, 4333, 1, "dfhdffr", null, "\0", dfhbmsca, null, dfhleft_OF_dfhbmsca, 0);
			dfhleft_OF_dfhbmsca.declare(memory, 4334, 1, "dfhleft", null, "\b", dfhbmsca, null, dfhover_OF_dfhbmsca, 0);
			dfhover_OF_dfhbmsca.declare(memory, 4335, 1, "dfhover", null, "\u0004", dfhbmsca, null, dfhright_OF_dfhbmsca, 0);
			dfhright_OF_dfhbmsca.declare(memory, 4336, 1, "dfhright", null, "\u0002", dfhbmsca, null, dfhunder_OF_dfhbmsca, 0);
			dfhunder_OF_dfhbmsca.declare(memory, 4337, 1, "dfhunder", null, "\u0001", dfhbmsca, null, dfhbox_bin_OF_dfhbmsca, 0);
			dfhbox_bin_OF_dfhbmsca.declare(memory, 4338, 2, "dfhbox_bin", (byte)4, "15", dfhbmsca, null, dfhbox_OF_dfhbmsca, 67108864);
			dfhbox_OF_dfhbmsca.declare(memory, 4340, 1, "dfhbox", null, "\u000f", dfhbmsca, null, dfhsosi_OF_dfhbmsca, 0);
			dfhsosi_OF_dfhbmsca.declare(memory, 4341, 1, "dfhsosi", null, "\u0001", dfhbmsca, null, dfhtrans_OF_dfhbmsca, 0);
			dfhtrans_OF_dfhbmsca.declare(memory, 4342, 1, "dfhtrans", null, "ð", dfhbmsca, null, dfhopaq_OF_dfhbmsca, 0);
			dfhopaq_OF_dfhbmsca.declare(memory, 4343, 1, "dfhopaq", null, "ÿ", dfhbmsca, null, null, 0);
			dfhbmsca.declare(memory, 4271, 73, "dfhbmsca", null, null, null, dfhbmpem_OF_dfhbmsca, dfhaid, 0);
			dfhnull_OF_dfhaid.declare(memory, 4344, 1, "dfhnull", null, "\0", dfhaid, null, dfhenter_OF_dfhaid, 0);
			dfhenter_OF_dfhaid.declare(memory, 4345, 1, "dfhenter", null, "}", dfhaid, null, dfhclear_OF_dfhaid, 0);
			dfhclear_OF_dfhaid.declare(memory, 4346, 1, "dfhclear", null, "m", dfhaid, null, dfhclrp_OF_dfhaid, 0);
			dfhclrp_OF_dfhaid.declare(memory, 4347, 1, "dfhclrp", null, "j", dfhaid, null, dfhpen_OF_dfhaid, 0);
			dfhpen_OF_dfhaid.declare(memory, 4348, 1, "dfhpen", null, "~", dfhaid, null, dfhopid_OF_dfhaid, 0);
			dfhopid_OF_dfhaid.declare(memory, 4349, 1, "dfhopid", null, "æ", dfhaid, null, dfhmsre_OF_dfhaid, 0);
			dfhmsre_OF_dfhaid.declare(memory, 4350, 1, "dfhmsre", null, "ç", dfhaid, null, dfhstrf_OF_dfhaid, 0);
			dfhstrf_OF_dfhaid.declare(memory, 4351, 1, "dfhstrf", null, "\u0088", dfhaid, null, dfhtrig_OF_dfhaid, 0);
			dfhtrig_OF_dfhaid.declare(memory, 4352, 1, "dfhtrig", null, "\u007f", dfhaid, null, dfhpa1_OF_dfhaid, 0);
			dfhpa1_OF_dfhaid.declare(memory, 4353, 1, "dfhpa1", null, "l", dfhaid, null, dfhpa2_OF_dfhaid, 0);
			dfhpa2_OF_dfhaid.declare(memory, 4354, 1, "dfhpa2", null, "n", dfhaid, null, dfhpa3_OF_dfhaid, 0);
			dfhpa3_OF_dfhaid.declare(memory, 4355, 1, "dfhpa3", null, "k", dfhaid, null, dfhpf1_OF_dfhaid, 0);
			dfhpf1_OF_dfhaid.declare(memory, 4356, 1, "dfhpf1", null, "ñ", dfhaid, null, dfhpf2_OF_dfhaid, 0);
			dfhpf2_OF_dfhaid.declare(memory, 4357, 1, "dfhpf2", null, "ò", dfhaid, null, dfhpf3_OF_dfhaid, 0);
			dfhpf3_OF_dfhaid.declare(memory, 4358, 1, "dfhpf3", null, "ó", dfhaid, null, dfhpf4_OF_dfhaid, 0);
			dfhpf4_OF_dfhaid.declare(memory, 4359, 1, "dfhpf4", null, "ô", dfhaid, null, dfhpf5_OF_dfhaid, 0);
			dfhpf5_OF_dfhaid.declare(memory, 4360, 1, "dfhpf5", null, "õ", dfhaid, null, dfhpf6_OF_dfhaid, 0);
			dfhpf6_OF_dfhaid.declare(memory, 4361, 1, "dfhpf6", null, "ö", dfhaid, null, dfhpf7_OF_dfhaid, 0);
			dfhpf7_OF_dfhaid.declare(memory, 4362, 1, "dfhpf7", null, "÷", dfhaid, null, dfhpf8_OF_dfhaid, 0);
			dfhpf8_OF_dfhaid.declare(memory, 4363, 1, "dfhpf8", null, "ø", dfhaid, null, dfhpf9_OF_dfhaid, 0);
			dfhpf9_OF_dfhaid.declare(memory, 4364, 1, "dfhpf9", null, "ù", dfhaid, null, dfhpf10_OF_dfhaid, 0);
			dfhpf10_OF_dfhaid.declare(memory, 4365, 1, "dfhpf10", null, "z", dfhaid, null, dfhpf11_OF_dfhaid, 0);
			dfhpf11_OF_dfhaid.declare(memory, 4366, 1, "dfhpf11", null, "{", dfhaid, null, dfhpf12_OF_dfhaid, 0);
			dfhpf12_OF_dfhaid.declare(memory, 4367, 1, "dfhpf12", null, "|", dfhaid, null, dfhpf13_OF_dfhaid, 0);
			dfhpf13_OF_dfhaid.declare(memory, 4368, 1, "dfhpf13", null, "Á", dfhaid, null, dfhpf14_OF_dfhaid, 0);
			dfhpf14_OF_dfhaid.declare(memory, 4369, 1, "dfhpf14", null, "Â", dfhaid, null, dfhpf15_OF_dfhaid, 0);
			dfhpf15_OF_dfhaid.declare(memory, 4370, 1, "dfhpf15", null, "Ã", dfhaid, null, dfhpf16_OF_dfhaid, 0);
			dfhpf16_OF_dfhaid.declare(memory, 4371, 1, "dfhpf16", null, "Ä", dfhaid, null, dfhpf17_OF_dfhaid, 0);
			dfhpf17_OF_dfhaid.declare(memory, 4372, 1, "dfhpf17", null, "Å", dfhaid, null, dfhpf18_OF_dfhaid, 0);
			dfhpf18_OF_dfhaid.declare(memory, 4373, 1, "dfhpf18", null, "Æ", dfhaid, null, dfhpf19_OF_dfhaid, 0);
			dfhpf19_OF_dfhaid.declare(memory, 4374, 1, "dfhpf19", null, "Ç", dfhaid, null, dfhpf20_OF_dfhaid, 0);
			dfhpf20_OF_dfhaid.declare(memory, 4375, 1, "dfhpf20", null, "È", dfhaid, null, dfhpf21_OF_dfhaid, 0);
			dfhpf21_OF_dfhaid.declare(memory, 4376, 1, "dfhpf21", null, "É", dfhaid, null, dfhpf22_OF_dfhaid, 0);
			dfhpf22_OF_dfhaid.declare(memory, 4377, 1, "dfhpf22", null, "J", dfhaid, null, dfhpf23_OF_dfhaid, 0);
			dfhpf23_OF_dfhaid.declare(memory, 4378, 1, "dfhpf23", null, "K", dfhaid, null, dfhpf24_OF_dfhaid, 0);
			dfhpf24_OF_dfhaid.declare(memory, 4379, 1, "dfhpf24", null, "L", dfhaid, null, null, 0);
			dfhaid.declare(memory, 4344, 36, "dfhaid", null, null, null, dfhnull_OF_dfhaid, tsttrnai, 0);
			filler_7__OF_tsttrnai.declare(memory, 4380, 12, "FILLER", null, null, tsttrnai, null, thetrnl_OF_tsttrnai, 128);
			thetrnl_OF_tsttrnai.declare(memory, 4392, 2, "THETRNL", (byte)4, null, tsttrnai, null, thetrnf_OF_tsttrnai, 71303168);
			thetrnf_OF_tsttrnai.declare(memory, 4394, 1, "THETRNF", null, null, tsttrnai, null, filler_8__OF_tsttrnai, 0);
			thetrna_OF_filler_8__OF_tsttrnai.declare(memory, 4394, 1, "THETRNA", null, null, filler_8__OF_tsttrnai, null, null, 0);
			filler_8__OF_tsttrnai.declare(memory, 4394, 1, "FILLER", null, null, tsttrnai, thetrna_OF_filler_8__OF_tsttrnai, thetrnc_OF_tsttrnai, 1048704, 1, 1, thetrnf_OF_tsttrnai);
			thetrnc_OF_tsttrnai.declare(memory, 4395, 1, "THETRNC", null, null, tsttrnai, null, thetrnp_OF_tsttrnai, 0);
			thetrnp_OF_tsttrnai.declare(memory, 4396, 1, "THETRNP", null, null, tsttrnai, null, thetrnh_OF_tsttrnai, 0);
			thetrnh_OF_tsttrnai.declare(memory, 4397, 1, "THETRNH", null, null, tsttrnai, null, thetrnv_OF_tsttrnai, 0);
			thetrnv_OF_tsttrnai.declare(memory, 4398, 1, "THETRNV", null, null, tsttrnai, null, thetrni_OF_tsttrnai, 0);
			thetrni_OF_tsttrnai.declare(memory, 4399, 80, "THETRNI", null, null, tsttrnai, null, infmsgl_OF_tsttrnai, 0);
			infmsgl_OF_tsttrnai.declare(memory, 4479, 2, "INFMSGL", (byte)4, null, tsttrnai, null, infmsgf_OF_tsttrnai, 71303168);
			infmsgf_OF_tsttrnai.declare(memory, 4481, 1, "INFMSGF", null, null, tsttrnai, null, filler_9__OF_tsttrnai, 0);
			infmsga_OF_filler_9__OF_tsttrnai.declare(memory, 4481, 1, "INFMSGA", null, null, filler_9__OF_tsttrnai, null, null, 0);
			filler_9__OF_tsttrnai.declare(memory, 4481, 1, "FILLER", null, null, tsttrnai, infmsga_OF_filler_9__OF_tsttrnai, infmsgc_OF_tsttrnai, 1048704, 1, 1, infmsgf_OF_tsttrnai);
			infmsgc_OF_tsttrnai.declare(memory, 4482, 1, "INFMSGC", null, null, tsttrnai, null, infmsgp_OF_tsttrnai, 0);
			infmsgp_OF_tsttrnai.declare(memory, 4483, 1, "INFMSGP", null, null, tsttrnai, null, infmsgh_OF_tsttrnai, 0);
			infmsgh_OF_tsttrnai.declare(memory, 4484, 1, "INFMSGH", null, null, tsttrnai, null, infmsgv_OF_tsttrnai, 0);
			infmsgv_OF_tsttrnai.declare(memory, 4485, 1, "INFMSGV", null, null, tsttrnai, null, infmsgi_OF_tsttrnai, 0);
			infmsgi_OF_tsttrnai.declare(memory, 4486, 79, "INFMSGI", null, null, tsttrnai, null, null, 0);
			tsttrnai.declare(memory, 4380, 185, "TSTTRNAI", null, null, null, filler_7__OF_tsttrnai, tsttrnao, 0);
			filler_a__OF_tsttrnao.declare(memory, 4380, 12, "FILLER", null, null, tsttrnao, null, filler_b__OF_tsttrnao, 128);
			filler_b__OF_tsttrnao.declare(memory, 4392, 7, "FILLER", null, null, tsttrnao, null, thetrno_OF_tsttrnao, 128);
			thetrno_OF_tsttrnao.declare(memory, 4399, 80, "THETRNO", null, null, tsttrnao, null, filler_c__OF_tsttrnao, 0);
			filler_c__OF_tsttrnao.declare(memory, 4479, 7, "FILLER", null, null, tsttrnao, null, infmsgo_OF_tsttrnao, 128);
			infmsgo_OF_tsttrnao.declare(memory, 4486, 79, "INFMSGO", null, null, tsttrnao, null, null, 0);
			tsttrnao.declare(memory, 4380, 185, "TSTTRNAO", null, null, null, filler_a__OF_tsttrnao, null, 1048576, 1, 1, tsttrnai);
			Variable.setUnusedVarsSizes(
			cics_resp			);
			ws_ca_char_OF_ws_ca_table__1 = ws_ca_char_OF_ws_ca_table.createArray1(true);
		}

		//Create all indexes in this scope
		public final Index cax_OF_ws_ca_char_OF_ws_ca_table = new Index(4000);
		
		//Create all variables, binary and unicupd fields in this scope
		public Binary cics_resp;
		public Variable ws_check_transid_OF_ws_trans_check;
		public Variable ws_check_pgm_OF_ws_trans_check;
		public Variable ws_ca_transid_OF_ws_commarea;
		public Variable ws_ca_rest_OF_ws_commarea;
		public Variable filler_0__OF_ws_commarea;
		public Variable ws_ca_char_OF_ws_ca_table;
		public Variable ws_xctl_pgm;
		public Variable ws_send_text_sw;
		public Level88 send_text_OF_ws_send_text_sw;
		public Variable ws_send_text_data;
		public Binary ws_send_text_data_len;
		public Binary ws_send_text_data_resp;
		public Variable _Variable;
		public Variable ws_transid_error_OF_ws_trans_not_found_msg;
		public Variable ws_pgmid_error_OF_ws_trans_not_found_msg;
		public Binary ws_input_msglen;
		public Binary ws_msg_length;
		public Variable dfhbmpem_OF_dfhbmsca;
		public Variable dfhbmpnl_OF_dfhbmsca;
		public Variable dfhbmpff_OF_dfhbmsca;
		public Variable dfhbmpcr_OF_dfhbmsca;
		public Variable dfhbmask_OF_dfhbmsca;
		public Variable dfhbmunp_OF_dfhbmsca;
		public Variable dfhbmunn_OF_dfhbmsca;
		public Variable dfhbmpro_OF_dfhbmsca;
		public Variable dfhbmbry_OF_dfhbmsca;
		public Variable dfhbmdar_OF_dfhbmsca;
		public Variable dfhbmfse_OF_dfhbmsca;
		public Variable dfhbmprf_OF_dfhbmsca;
		public Variable dfhbmasf_OF_dfhbmsca;
		public Variable dfhbmasb_OF_dfhbmsca;
		public Variable dfhbmeof_OF_dfhbmsca;
		public Variable dfhbmcur_OF_dfhbmsca;
		public Variable dfhbmec_OF_dfhbmsca;
		public Variable dfhbmflg_OF_dfhbmsca;
		public Variable dfhbmdet_OF_dfhbmsca;
		public Binary dfhbmpso_bin_OF_dfhbmsca;
		public Variable dfhbmpso_OF_dfhbmsca;
		public Variable dfhbmpsi_OF_dfhbmsca;
		public Variable dfhsa_OF_dfhbmsca;
		public Variable dfhcolor_OF_dfhbmsca;
		public Variable dfhps_OF_dfhbmsca;
		public Variable dfhhlt_OF_dfhbmsca;
		public Variable dfh3270_OF_dfhbmsca;
		public Variable dfhval_OF_dfhbmsca;
		public Variable dfhoutln_OF_dfhbmsca;
		public Variable dfhbktrn_OF_dfhbmsca;
		public Variable dfhall_OF_dfhbmsca;
		public Variable dfherror_OF_dfhbmsca;
		public Variable dfhdft_OF_dfhbmsca;
		public Variable dfhdfcol_OF_dfhbmsca;
		public Variable dfhblue_OF_dfhbmsca;
		public Variable dfhred_OF_dfhbmsca;
		public Variable dfhpink_OF_dfhbmsca;
		public Variable dfhgreen_OF_dfhbmsca;
		public Variable dfhturq_OF_dfhbmsca;
		public Variable dfhyello_OF_dfhbmsca;
		public Variable dfhneutr_OF_dfhbmsca;
		public Variable dfhbase_OF_dfhbmsca;
		public Variable dfhdfhi_OF_dfhbmsca;
		public Variable dfhblink_OF_dfhbmsca;
		public Variable dfhrevrs_OF_dfhbmsca;
		public Variable dfhundln_OF_dfhbmsca;
		public Variable dfhmfil_OF_dfhbmsca;
		public Variable dfhment_OF_dfhbmsca;
		public Variable dfhmfe_OF_dfhbmsca;
		public Variable dfhunnod_OF_dfhbmsca;
		public Variable dfhunimd_OF_dfhbmsca;
		public Variable dfhunnum_OF_dfhbmsca;
		public Variable dfhunnub_OF_dfhbmsca;
		public Variable dfhunint_OF_dfhbmsca;
		public Variable dfhunnon_OF_dfhbmsca;
		public Variable dfhproti_OF_dfhbmsca;
		public Variable dfhprotn_OF_dfhbmsca;
		public Variable dfhmt_OF_dfhbmsca;
		public Variable dfhmft_OF_dfhbmsca;
		public Variable dfhmet_OF_dfhbmsca;
		public Variable dfhmfet_OF_dfhbmsca;
		public Variable dfhdffr_OF_dfhbmsca;
		public Variable dfhleft_OF_dfhbmsca;
		public Variable dfhover_OF_dfhbmsca;
		public Variable dfhright_OF_dfhbmsca;
		public Variable dfhunder_OF_dfhbmsca;
		public Binary dfhbox_bin_OF_dfhbmsca;
		public Variable dfhbox_OF_dfhbmsca;
		public Variable dfhsosi_OF_dfhbmsca;
		public Variable dfhtrans_OF_dfhbmsca;
		public Variable dfhopaq_OF_dfhbmsca;
		public Variable dfhnull_OF_dfhaid;
		public Variable dfhenter_OF_dfhaid;
		public Variable dfhclear_OF_dfhaid;
		public Variable dfhclrp_OF_dfhaid;
		public Variable dfhpen_OF_dfhaid;
		public Variable dfhopid_OF_dfhaid;
		public Variable dfhmsre_OF_dfhaid;
		public Variable dfhstrf_OF_dfhaid;
		public Variable dfhtrig_OF_dfhaid;
		public Variable dfhpa1_OF_dfhaid;
		public Variable dfhpa2_OF_dfhaid;
		public Variable dfhpa3_OF_dfhaid;
		public Variable dfhpf1_OF_dfhaid;
		public Variable dfhpf2_OF_dfhaid;
		public Variable dfhpf3_OF_dfhaid;
		public Variable dfhpf4_OF_dfhaid;
		public Variable dfhpf5_OF_dfhaid;
		public Variable dfhpf6_OF_dfhaid;
		public Variable dfhpf7_OF_dfhaid;
		public Variable dfhpf8_OF_dfhaid;
		public Variable dfhpf9_OF_dfhaid;
		public Variable dfhpf10_OF_dfhaid;
		public Variable dfhpf11_OF_dfhaid;
		public Variable dfhpf12_OF_dfhaid;
		public Variable dfhpf13_OF_dfhaid;
		public Variable dfhpf14_OF_dfhaid;
		public Variable dfhpf15_OF_dfhaid;
		public Variable dfhpf16_OF_dfhaid;
		public Variable dfhpf17_OF_dfhaid;
		public Variable dfhpf18_OF_dfhaid;
		public Variable dfhpf19_OF_dfhaid;
		public Variable dfhpf20_OF_dfhaid;
		public Variable dfhpf21_OF_dfhaid;
		public Variable dfhpf22_OF_dfhaid;
		public Variable dfhpf23_OF_dfhaid;
		public Variable dfhpf24_OF_dfhaid;
		public Variable filler_7__OF_tsttrnai;
		public Binary thetrnl_OF_tsttrnai;
		public Variable thetrnf_OF_tsttrnai;
		public Variable thetrna_OF_filler_8__OF_tsttrnai;
		public Variable filler_8__OF_tsttrnai;
		public Variable thetrnc_OF_tsttrnai;
		public Variable thetrnp_OF_tsttrnai;
		public Variable thetrnh_OF_tsttrnai;
		public Variable thetrnv_OF_tsttrnai;
		public Variable thetrni_OF_tsttrnai;
		public Binary infmsgl_OF_tsttrnai;
		public Variable infmsgf_OF_tsttrnai;
		public Variable infmsga_OF_filler_9__OF_tsttrnai;
		public Variable filler_9__OF_tsttrnai;
		public Variable infmsgc_OF_tsttrnai;
		public Variable infmsgp_OF_tsttrnai;
		public Variable infmsgh_OF_tsttrnai;
		public Variable infmsgv_OF_tsttrnai;
		public Variable infmsgi_OF_tsttrnai;
		public Variable filler_a__OF_tsttrnao;
		public Variable filler_b__OF_tsttrnao;
		public Variable thetrno_OF_tsttrnao;
		public Variable filler_c__OF_tsttrnao;
		public Variable infmsgo_OF_tsttrnao;
		
				//Create all Level 01 variables in this scope
		public Variable ws_trans_check;
		public Variable ws_commarea;
		public Variable ws_ca_table;
		public Variable ws_trans_not_found_msg;
		public Variable dfhbmsca;
		public Variable dfhaid;
		public Variable tsttrnai;
		public Variable tsttrnao;
		
		public Variable[] ws_ca_char_OF_ws_ca_table__1;
		
		
		//----Data layout----
		protected final Memory _memory = new UnbufferedMemory(4565, "cleartrn.Wrk");
	}
	public transient Wrk wrk = null;

	public class Lnk implements Section {

		public String toString() {
			return "LINKAGE SECTION";
		}

		//---- Local data loader ----
		
		public void _loadRawMemory(byte bytes[]) {
			_memory.copy(bytes, 0, 0, bytes.length);
		}
		
		public void doDeclarations() {
			try {
				declarations();
			}
			catch (Exception e) {
				CobolException.runtimeError(
						_context,
						"INTERNAL ERROR: Cannot initialize variable storage for cleartrn section 'Lnk'",
						e
				);
			}
		}

		/* Create all data in section scope */
		public void doInitializations() {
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

		/* Declarations */		
		public void declarations() {
			// Declare all data local to this section scope
			Memory memory = _memory;
			
			dfhcommarea.declare(memory, 0, 80, "DFHCOMMAREA", null, null, null, null, dfheiblk, 0);
			eibtime_OF_dfheiblk.declare(memory, 80, 4, "eibtime", (byte)7, Intrinsic.sr_current_julian_time(), dfheiblk, null, eibdate_OF_dfheiblk, 71303168);
			eibdate_OF_dfheiblk.declare(memory, 84, 4, "eibdate", (byte)7, Intrinsic.sr_current_julian_date(), dfheiblk, null, eibtrnid_OF_dfheiblk, 71303168);
			eibtrnid_OF_dfheiblk.declare(memory, 88, 4, "eibtrnid", null, null, dfheiblk, null, eibtaskn_OF_dfheiblk, 0);
			eibtaskn_OF_dfheiblk.declare(memory, 92, 4, "eibtaskn", (byte)7, null, dfheiblk, null, eibtrmid_OF_dfheiblk, 71303168);
			eibtrmid_OF_dfheiblk.declare(memory, 96, 4, "eibtrmid", null, null, dfheiblk, null, dfheigdi_OF_dfheiblk, 0);
			dfheigdi_OF_dfheiblk.declare(memory, 100, 2, "dfheigdi", (byte)4, null, dfheiblk, null, eibcposn_OF_dfheiblk, 71303168);
			eibcposn_OF_dfheiblk.declare(memory, 102, 2, "eibcposn", (byte)4, null, dfheiblk, null, eibcalen_OF_dfheiblk, 71303168);
			eibcalen_OF_dfheiblk.declare(memory, 104, 2, "eibcalen", (byte)4, null, dfheiblk, null, eibaid_OF_dfheiblk, 71303168);
			eibaid_OF_dfheiblk.declare(memory, 106, 1, "eibaid", null, null, dfheiblk, null, eibfn_OF_dfheiblk, 0);
			eibfn_OF_dfheiblk.declare(memory, 107, 2, "eibfn", null, null, dfheiblk, null, eibrcode_OF_dfheiblk, 0);
			eibrcode_OF_dfheiblk.declare(memory, 109, 6, "eibrcode", null, null, dfheiblk, null, eibds_OF_dfheiblk, 0);
			eibds_OF_dfheiblk.declare(memory, 115, 8, "eibds", null, null, dfheiblk, null, eibreqid_OF_dfheiblk, 0);
			eibreqid_OF_dfheiblk.declare(memory, 123, 8, "eibreqid", null, null, dfheiblk, null, eibrsrce_OF_dfheiblk, 0);
			eibrsrce_OF_dfheiblk.declare(memory, 131, 8, "eibrsrce", null, null, dfheiblk, null, eibsync_OF_dfheiblk, 0);
			eibsync_OF_dfheiblk.declare(memory, 139, 1, "eibsync", null, null, dfheiblk, null, eibfree_OF_dfheiblk, 0);
			eibfree_OF_dfheiblk.declare(memory, 140, 1, "eibfree", null, null, dfheiblk, null, eibrecv_OF_dfheiblk, 0);
			eibrecv_OF_dfheiblk.declare(memory, 141, 1, "eibrecv", null, null, dfheiblk, null, eibfil01_OF_dfheiblk, 0);
			eibfil01_OF_dfheiblk.declare(memory, 142, 1, "eibfil01", null, null, dfheiblk, null, eibatt_OF_dfheiblk, 0);
			eibatt_OF_dfheiblk.declare(memory, 143, 1, "eibatt", null, null, dfheiblk, null, eibeoc_OF_dfheiblk, 0);
			eibeoc_OF_dfheiblk.declare(memory, 144, 1, "eibeoc", null, null, dfheiblk, null, eibfmh_OF_dfheiblk, 0);
			eibfmh_OF_dfheiblk.declare(memory, 145, 1, "eibfmh", null, null, dfheiblk, null, eibcompl_OF_dfheiblk, 0);
			eibcompl_OF_dfheiblk.declare(memory, 146, 1, "eibcompl", null, null, dfheiblk, null, eibsig_OF_dfheiblk, 0);
			eibsig_OF_dfheiblk.declare(memory, 147, 1, "eibsig", null, null, dfheiblk, null, eibconf_OF_dfheiblk, 0);
			eibconf_OF_dfheiblk.declare(memory, 148, 1, "eibconf", null, null, dfheiblk, null, eiberr_OF_dfheiblk, 0);
			eiberr_OF_dfheiblk.declare(memory, 149, 1, "eiberr", null, null, dfheiblk, null, eiberrcd_OF_dfheiblk, 0);
			eiberrcd_OF_dfheiblk.declare(memory, 150, 4, "eiberrcd", null, null, dfheiblk, null, eibsynrb_OF_dfheiblk, 0);
			eibsynrb_OF_dfheiblk.declare(memory, 154, 1, "eibsynrb", null, null, dfheiblk, null, eibnodat_OF_dfheiblk, 0);
			eibnodat_OF_dfheiblk.declare(memory, 155, 1, "eibnodat", null, null, dfheiblk, null, eibresp_OF_dfheiblk, 0);
			eibresp_OF_dfheiblk.declare(memory, 156, 4, "eibresp", (byte)8, null, dfheiblk, null, eibresp2_OF_dfheiblk, 71303168);
			eibresp2_OF_dfheiblk.declare(memory, 160, 4, "eibresp2", (byte)8, null, dfheiblk, null, eibrldbk_OF_dfheiblk, 71303168);
			eibrldbk_OF_dfheiblk.declare(memory, 164, 1, "eibrldbk", null, null, dfheiblk, null, eibsend_OF_dfheiblk, 0);
			eibsend_OF_dfheiblk.declare(memory, 165, 1, "eibsend", null, null, dfheiblk, null, eiberrmsg_OF_dfheiblk, 0);
			eiberrmsg_OF_dfheiblk.declare(memory, 166, 2013, "eiberrmsg", null, null, dfheiblk, null, dibver_OF_dfheiblk, 0);
			dibver_OF_dfheiblk.declare(memory, 2179, 2, "dibver", null, null, dfheiblk, null, dibstat_OF_dfheiblk, 0);
			dibstat_OF_dfheiblk.declare(memory, 2181, 2, "dibstat", null, null, dfheiblk, null, dibsegm_OF_dfheiblk, 0);
			dibsegm_OF_dfheiblk.declare(memory, 2183, 8, "dibsegm", null, null, dfheiblk, null, dibseglv_OF_dfheiblk, 0);
			dibseglv_OF_dfheiblk.declare(memory, 2191, 2, "dibseglv", null, null, dfheiblk, null, dibkfbl_OF_dfheiblk, 0);
			dibkfbl_OF_dfheiblk.declare(memory, 2193, 2, "dibkfbl", (byte)4, null, dfheiblk, null, dibdbdnm_OF_dfheiblk, 71303168);
			dibdbdnm_OF_dfheiblk.declare(memory, 2195, 8, "dibdbdnm", null, null, dfheiblk, null, dibdborg_OF_dfheiblk, 0);
			dibdborg_OF_dfheiblk.declare(memory, 2203, 8, "dibdborg", null, null, dfheiblk, null, null, 0);
			dfheiblk.declare(memory, 80, 2131, "dfheiblk", null, null, null, eibtime_OF_dfheiblk, null, 0);
			Variable.setUnusedVarsSizes(
			dfhcommarea			);
		}

		//Create all variables, binary and unicupd fields in this scope

		//Create all Level 01 variables in this scope
		public Variable dfheiblk;
		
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
		//----Data layout----
		protected final Memory _memory = new UnbufferedMemory(2211, "cleartrn.Lnk");

	}
	public transient Lnk lnk = null;
	
	// Code layout starts with defaultSection
	
		// Section/paragraph definitions
	public static final int _defaultsection_0_Label = 1;
		public static final int _defaultpara_1_OF_defaultsection_0_Label = 2;
	public static final int _transfer_control_OF_defaultsection_0_Label = 10;
	public static final int _cics_send_map_OF_defaultsection_0_Label = 6;
	public static final int _cics_return_OF_defaultsection_0_Label = 8;
	public static final int _check_incoming_data_OF_defaultsection_0_Label = 4;

	public transient Context _context;
	TransactionEnvironment _transenv;

	public Object call(Context context) {
		setup(context);
		return callGiving();
	}

	public Object call(Context context, parameterList list) {
		setup(context);
		return callGiving(list);
	}

	public void call() {
		if (_context == null) setup(_context);
		_context.setProgramCalled();
		run(-1, 0);
	}

	public void call(parameterList list) {
		if (_context == null) setup(_context);
		_context.setProgramCalled();
		if (_context.getTransactionEnvironment() != null) {
			((TransactionEnvironmentLean) _context.getTransactionEnvironment()).getProgramContextObjects().putIfAbsent(_context, _context);
		}
		try {
			// A one-byte first parameter means the EIB is taken from the transaction environment
			if (list.getVariable(0).length() == 1) {
				Object eibObject = ((TransactionEnvironment) _context.getTransactionEnvironment()).getEIBObject();
				if (eibObject == null) {
					eibObject = new ExecuteInterfaceBlock();
					((TransactionEnvironment) _context.getTransactionEnvironment()).setEIBObject(eibObject);
				}
				lnk.dfheiblk.setAddressToAddress(((ExecuteInterfaceBlock) eibObject).getDfheiblk());
			} else {
				lnk.dfheiblk.ipc_init(list, 0);
			}
			lnk.dfhcommarea.ipc_init(list, 1);
			Context prevContext = Variable.setCurrContext(_context);
			Variable.setNarg(list);
			_callArrayInitializer();
			Variable[] params = {lnk.dfheiblk, lnk.dfhcommarea};
			Variable.ipc_ready(params);
			run(-1, 0);
			Variable.ipc_finish(params, list, "cleartrn");
			_callArrayFinalizer();
			Variable.ipc_final(params, list);
			Variable.setCurrContext(prevContext);
		} catch (ArrayIndexOutOfBoundsException e) {
			CobolException.runtimeError("Linking Error in Initiation of cleartrn", e);
		}
	}

	public Object callGiving() {
		call();
		return _context.getReturnCode();
	}

	public Object call(boolean[] byRef, Object[] args) {
		return callGiving(new parameterList(byRef, args));
	}

	public Object callGiving(parameterList list) {
		call(list);
		return _context.getReturnCode();
	}
	
	// Paragraphs for _defaultsection_0
			// Paragraph definitions
	public int defaultpara_1_OF_defaultsection_0() {
	_abendStacker(_context, _localNameConverter);
		
		if (Thread.currentThread().isInterrupted()) {
			     RuntimeException rte = new RuntimeException("Thread timeout interrupt...");
			     _context.setThrowable(rte);
			     throw rte;
		}
	
	/*
	*** MODULE CLEARTRN
	*** SCREEN CLEARTRM
	*/
	
	if (1 == (lnk.eibcalen_OF_dfheiblk.compare(_NCONSTANT_3) == 0 ? 1 : 0)) {
	
	/*    EXEC CICS RECEIVE INTO(WS-SEND-TEXT-DATA)
	       LENGTH(WS-SEND-TEXT-DATA-LEN) END-EXEC
	*/
	
	{
	Object[] _in = new Object[7];
	try {
		_transenv.setFcn(6147);
	lnk.eibfn_OF_dfheiblk.move(_transenv.getFcn());
	_in[0] = lnk.eibaid_OF_dfheiblk;
	_in[1] = lnk.eibcompl_OF_dfheiblk;
	_in[2] = lnk.eibcposn_OF_dfheiblk;
	_in[3] = lnk.eibrsrce_OF_dfheiblk;
	_in[4] = wrk.ws_send_text_data;
	_in[5] = wrk.ws_send_text_data_len;
	_in[6] = null;
	if (_transenv.isTraceSystem()) _transenv.traceEntry("RECEIVE INTO", _TAGCONSTANT_0, _in);
	_basicMappingSupport.receiveInto(_transenv, _TAGCONSTANT_0, _in);
	_transenv.setObject("exceptionHashtable", _context.getExceptionHandler());
	if (_transenv.isTraceSystem()) _transenv.traceExit("RECEIVE INTO", _TAGCONSTANT_0, _in);
	wrk.ws_send_text_data_resp.move(0);
	lnk.eibresp_OF_dfheiblk.move(0);
	lnk.eibresp2_OF_dfheiblk.move(0);
	lnk.eibrcode_OF_dfheiblk.move(TransactionException.DEFAULT_RCODE);
	lnk.eiberrmsg_OF_dfheiblk.move(new Variable(" "));
	} catch (UnwindException _uwe) {
		_transenv.setObject("exceptionHashtable", _context.getExceptionHandler());
		return _uwe.unwind(_context, this);
	} catch (TransactionException te) { 
		if (_transenv.isTraceSystem()) _transenv.trace("RECEIVE INTO", te);
		wrk.ws_send_text_data_resp.move(te.getResponseCode());
		lnk.eibfn_OF_dfheiblk.move(te.setFcn(6147));
		lnk.eibresp_OF_dfheiblk.move(te.getResponseCode());
		lnk.eibresp2_OF_dfheiblk.move(te.getResponseCode2());
		lnk.eibrcode_OF_dfheiblk.move(te.getResponseArray());
		lnk.eiberrmsg_OF_dfheiblk.move(new Variable(te.getExceptionText()));
		_transenv.setObject("exceptionHashtable", _context.getExceptionHandler());
	} catch (Throwable e) {
		if (_transenv.isTraceSystem()) _transenv.trace("RECEIVE INTO", e);
		wrk.ws_send_text_data_resp.move(-1);
		lnk.eibresp_OF_dfheiblk.move(-1);
		lnk.eibresp2_OF_dfheiblk.move(0);
		_transenv.setObject("exceptionHashtable", _context.getExceptionHandler());
	}
	}
	if (wrk.ws_send_text_data_resp.compare(_NCONSTANT_3) == 0) {
	
	/*    PERFORM CHECK-INCOMING-DATA
	*/
	
	int thruValue;
	
	if ((thruValue = check_incoming_data_OF_defaultsection_0()) > 0) 
		perform(thruValue, _check_incoming_data_OF_defaultsection_0_Label);
	
	if (wrk.ws_send_text_data.compare(Variable.SPACES) > 0) {
	
	/*	  MOVE WS-SEND-TEXT-DATA 	TO THETRNO IN TSTTRNAO
		  SET SEND-TEXT 		TO TRUE
		  MOVE SPACES 			TO WS-SEND-TEXT-DATA	
	*/
	
	
	
	wrk.thetrno_OF_tsttrnao.move(wrk.ws_send_text_data);
	
	wrk.send_text_OF_ws_send_text_sw.setStatus(true);
	
	
	wrk.ws_send_text_data.moveSpaces();
	}
	}
	
	/*       PERFORM CICS-SEND-MAP
	*/
	
	int thruValue;
	
	if ((thruValue = cics_send_map_OF_defaultsection_0()) > 0) 
		perform(thruValue, _cics_send_map_OF_defaultsection_0_Label);
	
	/*    PERFORM CICS-RETURN
	*/
	
	if ((thruValue = cics_return_OF_defaultsection_0()) > 0) 
		perform(thruValue, _cics_return_OF_defaultsection_0_Label);
	}
	if (lnk.dfhcommarea.getMemory() != null) wrk.ws_commarea.move(lnk.dfhcommarea);
	if ((lnk.eibaid_OF_dfheiblk.compare(wrk.dfhclear_OF_dfhaid) == 0) || (lnk.eibaid_OF_dfheiblk.compare(wrk.dfhpf3_OF_dfhaid) == 0)) {
	
	/* MOVE SPACES TO THETRNI IN TSTTRNAI
	      	INFMSGI IN TSTTRNAI
	*/
	
	
	
	wrk.thetrni_OF_tsttrnai.moveSpaces();
	wrk.infmsgi_OF_tsttrnai.moveSpaces();
	
	/*	PERFORM CICS-SEND-MAP
	*/
	
	int thruValue;
	
	if ((thruValue = cics_send_map_OF_defaultsection_0()) > 0) 
		perform(thruValue, _cics_send_map_OF_defaultsection_0_Label);
	
	
	/* 	PERFORM CICS-RETURN
	*/
	
	if ((thruValue = cics_return_OF_defaultsection_0()) > 0) 
		perform(thruValue, _cics_return_OF_defaultsection_0_Label);
	}
	
	/*    EXEC CICS RECEIVE MAP('TSTTRNA') MAPSET('CLEARTRM')
		  INTO(TSTTRNAI) END-EXEC
	*/
	
	{
	Object[] _in = new Object[8];
	try {
		_transenv.setFcn(6146);
	lnk.eibfn_OF_dfheiblk.move(_transenv.getFcn());
	_in[0] = lnk.eibaid_OF_dfheiblk;
	_in[1] = lnk.eibcompl_OF_dfheiblk;
	_in[2] = lnk.eibcposn_OF_dfheiblk;
	_in[3] = lnk.eibrsrce_OF_dfheiblk;
	_in[4] = wrk.tsttrnai;
	_in[5] = "TSTTRNA";
	_in[6] = "CLEARTRM";
	_in[7] = null;
	if (_transenv.isTraceSystem()) _transenv.traceEntry("RECEIVE MAP", _TAGCONSTANT_1, _in);
	_basicMappingSupport.receiveMap(_transenv, _TAGCONSTANT_1, _in);
	_transenv.setObject("exceptionHashtable", _context.getExceptionHandler());
	if (_transenv.isTraceSystem()) _transenv.traceExit("RECEIVE MAP", _TAGCONSTANT_1, _in);
	wrk.cics_resp.move(0);
	lnk.eibresp_OF_dfheiblk.move(0);
	lnk.eibresp2_OF_dfheiblk.move(0);
	lnk.eibrcode_OF_dfheiblk.move(TransactionException.DEFAULT_RCODE);
	lnk.eiberrmsg_OF_dfheiblk.move(new Variable(" "));
	} catch (UnwindException _uwe) {
		_transenv.setObject("exceptionHashtable", _context.getExceptionHandler());
		return _uwe.unwind(_context, this);
	} catch (TransactionException te) { 
		if (_transenv.isTraceSystem()) _transenv.trace("RECEIVE MAP", te);
		wrk.cics_resp.move(te.getResponseCode());
		lnk.eibfn_OF_dfheiblk.move(te.setFcn(6146));
		lnk.eibresp_OF_dfheiblk.move(te.getResponseCode());
		lnk.eibresp2_OF_dfheiblk.move(te.getResponseCode2());
		lnk.eibrcode_OF_dfheiblk.move(te.getResponseArray());
		lnk.eiberrmsg_OF_dfheiblk.move(new Variable(te.getExceptionText()));
		_transenv.setObject("exceptionHashtable", _context.getExceptionHandler());
	} catch (Throwable e) {
		if (_transenv.isTraceSystem()) _transenv.trace("RECEIVE MAP", e);
		wrk.cics_resp.move(-1);
		lnk.eibresp_OF_dfheiblk.move(-1);
		lnk.eibresp2_OF_dfheiblk.move(0);
		_transenv.setObject("exceptionHashtable", _context.getExceptionHandler());
	}
	}
	if (wrk.cics_resp.compare(_NCONSTANT_4) == 0) {
	
	/*    MOVE 'MUST ENTER A TRANSACTION ID' TO INFMSGI OF TSTTRNAI
	*/
	
	wrk.infmsgi_OF_tsttrnai.move("MUST ENTER A TRANSACTION ID");
	
	/*    PERFORM CICS-SEND-MAP
	*/
	
	int thruValue;
	
	if ((thruValue = cics_send_map_OF_defaultsection_0()) > 0) 
		perform(thruValue, _cics_send_map_OF_defaultsection_0_Label);
	
	/*    PERFORM CICS-RETURN
	*/
	
	if ((thruValue = cics_return_OF_defaultsection_0()) > 0) 
		perform(thruValue, _cics_return_OF_defaultsection_0_Label);
	}
	else {
	if (wrk.cics_resp.compare(_NCONSTANT_3) == 0) {
	
	/*    PERFORM TRANSFER-CONTROL
	*/
	
	int thruValue;
	
	if ((thruValue = transfer_control_OF_defaultsection_0()) > 0) 
		perform(thruValue, _transfer_control_OF_defaultsection_0_Label);
	}
	}
	throw ExitProgramException.EXIT_GOBACK;
	}

	public final int transfer_control_OF_defaultsection_0() {
		if (Thread.currentThread().isInterrupted()) {
		     RuntimeException rte = new RuntimeException("Thread timeout interrupt...");
		     _context.setThrowable(rte);
		     throw rte;
		}
	
	// The first four characters of the input are the transaction id
	
	wrk.ws_ca_transid_OF_ws_commarea.move(wrk.thetrni_OF_tsttrnai.ref(_NCONSTANT_5.toInt(), _NCONSTANT_6.toInt()));
	
	if (wrk.ws_ca_transid_OF_ws_commarea.compare("CSSF") != 0 && wrk.ws_ca_transid_OF_ws_commarea.compare(new Variable("CESF")) != 0) {
	
	// The rest of the input is passed on to the requested transaction
	
	wrk.ws_ca_rest_OF_ws_commarea.move(wrk.thetrni_OF_tsttrnai.ref($N$prot_norm_askip_mdt.toInt(), _NCONSTANT_9.toInt()));
	wrk.ws_xctl_pgm.moveSpaces();
	
	/*    EXEC CICS INQUIRE TRANSACTION
	          (WS-CA-TRANSID)
	          PROGRAM(WS-XCTL-PGM)
	     END-EXEC
	*/
	
	{
	Object[] _in = new Object[3];
	try {
		_transenv.setFcn(20482);
	lnk.eibfn_OF_dfheiblk.move(_transenv.getFcn());
	_in[0] = null;
	_in[1] = wrk.ws_ca_transid_OF_ws_commarea;
	_in[2] = wrk.ws_xctl_pgm;
	if (_transenv.isTraceSystem()) _transenv.traceEntry("INQUIRE TRANSACTION", _TAGCONSTANT_5, _in);
	_transaction.inquireTransaction(_transenv, _TAGCONSTANT_5, _in);
	_transenv.setObject("exceptionHashtable", _context.getExceptionHandler());
	if (_transenv.isTraceSystem()) _transenv.traceExit("INQUIRE TRANSACTION", _TAGCONSTANT_5, _in);
	wrk.cics_resp.move(0);
	lnk.eibresp_OF_dfheiblk.move(0);
	lnk.eibresp2_OF_dfheiblk.move(0);
	lnk.eibrcode_OF_dfheiblk.move(TransactionException.DEFAULT_RCODE);
	lnk.eiberrmsg_OF_dfheiblk.move(new Variable(" "));
	} catch (UnwindException _uwe) {
		_transenv.setObject("exceptionHashtable", _context.getExceptionHandler());
		return _uwe.unwind(_context, this);
	} catch (TransactionException te) { 
		if (_transenv.isTraceSystem()) _transenv.trace("INQUIRE TRANSACTION", te);
		wrk.cics_resp.move(te.getResponseCode());
		lnk.eibfn_OF_dfheiblk.move(te.setFcn(20482));
		lnk.eibresp_OF_dfheiblk.move(te.getResponseCode());
		lnk.eibresp2_OF_dfheiblk.move(te.getResponseCode2());
		lnk.eibrcode_OF_dfheiblk.move(te.getResponseArray());
		lnk.eiberrmsg_OF_dfheiblk.move(new Variable(te.getExceptionText()));
		_transenv.setObject("exceptionHashtable", _context.getExceptionHandler());
	} catch (Throwable e) {
		if (_transenv.isTraceSystem()) _transenv.trace("INQUIRE TRANSACTION", e);
		wrk.cics_resp.move(-1);
		lnk.eibresp_OF_dfheiblk.move(-1);
		lnk.eibresp2_OF_dfheiblk.move(0);
		_transenv.setObject("exceptionHashtable", _context.getExceptionHandler());
	}
	}
	if (wrk.cics_resp.compare(_NCONSTANT_3) == 0) {
	if (wrk.ws_xctl_pgm.compare(Variable.SPACES) > 0) {
	
	// Trailing spaces and low values are not counted in the input message length
	
	wrk.ws_input_msglen.move(_NCONSTANT_10);
	wrk.cax_OF_ws_ca_char_OF_ws_ca_table.setToValue(80);
	while (wrk.ws_ca_char_OF_ws_ca_table__1[wrk.cax_OF_ws_ca_char_OF_ws_ca_table.toInt()].compare(Variable.SPACES) == 0
			|| wrk.ws_ca_char_OF_ws_ca_table__1[wrk.cax_OF_ws_ca_char_OF_ws_ca_table.toInt()].compare(Variable.LOW_VALUES) == 0) {
		wrk.cax_OF_ws_ca_char_OF_ws_ca_table.setDown(1);
		wrk.ws_input_msglen.sub(_NCONSTANT_5);
	}
	_debugmarker--;
	
	/*    EXEC CICS RETURN TRANSID(WS-CA-TRANSID)
	          INPUTMSG(WS-COMMAREA) INPUTMSGLEN(WS-INPUT-MSGLEN)
	          IMMEDIATE END-EXEC
	*/
	
	{
	Object[] _in = new Object[6];
	try {
		_transenv.setFcn(3592);
	lnk.eibfn_OF_dfheiblk.move(_transenv.getFcn());
	_in[0] = lnk.eibrsrce_OF_dfheiblk;
	_in[1] = null;
	_in[2] = wrk.ws_commarea;
	_in[3] = wrk.ws_input_msglen;
	_in[4] = null;
	_in[5] = wrk.ws_ca_transid_OF_ws_commarea;
	if (_transenv.isTraceSystem()) _transenv.traceEntry("RETURN", _TAGCONSTANT_6, _in);
	if (_programControl != null) _programControl.returnControl(_transenv, _TAGCONSTANT_6, _in);
	_transenv.setObject("exceptionHashtable", _context.getExceptionHandler());
	if (_transenv.isTraceSystem()) _transenv.traceExit("RETURN", _TAGCONSTANT_6, _in);
	lnk.eibresp_OF_dfheiblk.move(0);
	lnk.eibresp2_OF_dfheiblk.move(0);
	lnk.eibrcode_OF_dfheiblk.move(TransactionException.DEFAULT_RCODE);
	lnk.eiberrmsg_OF_dfheiblk.move(new Variable(" "));
	throw new UnwindException(3592);
	} catch (UnwindException _uwe) {
		_transenv.setObject("exceptionHashtable", _context.getExceptionHandler());
		return _uwe.unwind(_context, this);
	} catch (TransactionException te) { 
		if (_transenv.isTraceSystem()) _transenv.trace("RETURN", te);
		lnk.eibfn_OF_dfheiblk.move(te.setFcn(3592));
		lnk.eibresp_OF_dfheiblk.move(te.getResponseCode());
		lnk.eibresp2_OF_dfheiblk.move(te.getResponseCode2());
		lnk.eibrcode_OF_dfheiblk.move(te.getResponseArray());
		lnk.eiberrmsg_OF_dfheiblk.move(new Variable(te.getExceptionText()));
		_transenv.setObject("exceptionHashtable", _context.getExceptionHandler());
		int ret_cics;
		if (0 != (ret_cics = _context.handleException(te, te.isIgnoreByDefault(), te.getAbendCode()))) return ret_cics;
	} catch (Throwable e) {
		if (_transenv.isTraceSystem()) _transenv.trace("RETURN", e);
		lnk.eibresp_OF_dfheiblk.move(-1);
		lnk.eibresp2_OF_dfheiblk.move(0);
		_transenv.setObject("exceptionHashtable", _context.getExceptionHandler());
		int ret_cics;
		if (0 != (ret_cics = _context.handleException(e, false, "JAVA"))) return ret_cics;
	}
	}
	throw ExitProgramException.EXIT_GOBACK;
	}
	
	// Transaction known but without a program: report it
	
	wrk.send_text_OF_ws_send_text_sw.setStatus(true);
	wrk.ws_transid_error_OF_ws_trans_not_found_msg.move(wrk.ws_ca_transid_OF_ws_commarea);
	if (wrk.ws_xctl_pgm.compare(Variable.SPACES) == 0) {
	wrk.ws_pgmid_error_OF_ws_trans_not_found_msg.moveAll('*');
	}
	else {
	wrk.ws_pgmid_error_OF_ws_trans_not_found_msg.move(wrk.ws_xctl_pgm);
	}
	wrk.thetrno_OF_tsttrnao.move(wrk.ws_trans_not_found_msg);
	wrk.ws_send_text_data.moveSpaces();
	
	int thruValue;
	
	if ((thruValue = cics_send_map_OF_defaultsection_0()) > 0) 
		perform(thruValue, _cics_send_map_OF_defaultsection_0_Label);
	
	if ((thruValue = cics_return_OF_defaultsection_0()) > 0) 
		perform(thruValue, _cics_return_OF_defaultsection_0_Label);
	}
	else {
	
	// Transaction not found: report it
	
	wrk.send_text_OF_ws_send_text_sw.setStatus(true);
	wrk.ws_transid_error_OF_ws_trans_not_found_msg.move(wrk.ws_ca_transid_OF_ws_commarea);
	if (wrk.ws_xctl_pgm.compare(Variable.SPACES) == 0) {
	wrk.ws_pgmid_error_OF_ws_trans_not_found_msg.moveAll('*');
	}
	else {
	wrk.ws_pgmid_error_OF_ws_trans_not_found_msg.move(wrk.ws_xctl_pgm);
	}
	wrk.thetrno_OF_tsttrnao.move(wrk.ws_trans_not_found_msg);
	wrk.ws_send_text_data.moveSpaces();
	
	int thruValue;
	
	if ((thruValue = cics_send_map_OF_defaultsection_0()) > 0) 
		perform(thruValue, _cics_send_map_OF_defaultsection_0_Label);
	
	if ((thruValue = cics_return_OF_defaultsection_0()) > 0) 
		perform(thruValue, _cics_return_OF_defaultsection_0_Label);
	}
	return 0;
	}
	
	/*    EXEC CICS SIGNOFF END-EXEC
	*/
	
	{
	Object[] _in = new Object[1];
	try {
		_transenv.setFcn(29700);
	lnk.eibfn_OF_dfheiblk.move(_transenv.getFcn());
	_in[0] = null;
	if (_transenv.isTraceSystem()) _transenv.traceEntry("SIGNOFF", _TAGCONSTANT_2, _in);
	_security.signOff(_transenv, _TAGCONSTANT_2, _in);
	_transenv.setObject("exceptionHashtable", _context.getExceptionHandler());
	if (_transenv.isTraceSystem()) _transenv.traceExit("SIGNOFF", _TAGCONSTANT_2, _in);
	wrk.cics_resp.move(0);
	lnk.eibresp_OF_dfheiblk.move(0);
	lnk.eibresp2_OF_dfheiblk.move(0);
	lnk.eibrcode_OF_dfheiblk.move(TransactionException.DEFAULT_RCODE);
	lnk.eiberrmsg_OF_dfheiblk.move(new Variable(" "));
	} catch (UnwindException _uwe) {
		_transenv.setObject("exceptionHashtable", _context.getExceptionHandler());
		return _uwe.unwind(_context, this);
	} catch (TransactionException te) { 
		if (_transenv.isTraceSystem()) _transenv.trace("SIGNOFF", te);
		wrk.cics_resp.move(te.getResponseCode());
		lnk.eibfn_OF_dfheiblk.move(te.setFcn(29700));
		lnk.eibresp_OF_dfheiblk.move(te.getResponseCode());
		lnk.eibresp2_OF_dfheiblk.move(te.getResponseCode2());
		lnk.eibrcode_OF_dfheiblk.move(te.getResponseArray());
		lnk.eiberrmsg_OF_dfheiblk.move(new Variable(te.getExceptionText()));
		_transenv.setObject("exceptionHashtable", _context.getExceptionHandler());
	} catch (Throwable e) {
		if (_transenv.isTraceSystem()) _transenv.trace("SIGNOFF", e);
		wrk.cics_resp.move(-1);
		lnk.eibresp_OF_dfheiblk.move(-1);
		lnk.eibresp2_OF_dfheiblk.move(0);
		_transenv.setObject("exceptionHashtable", _context.getExceptionHandler());
	}
	}
	
	/*    EXEC CICS ISSUE DISCONNECT
	      END-EXEC
	*/
	
	{
	Object[] _in = new Object[2];
	try {
		_transenv.setFcn(1044);
	lnk.eibfn_OF_dfheiblk.move(_transenv.getFcn());
	_in[0] = null;
	_in[1] = null;
	if (_transenv.isTraceSystem()) _transenv.traceEntry("ISSUE DISCONNECT", _TAGCONSTANT_3, _in);
	_distributedProcessing.issueDisconnect(_transenv, _TAGCONSTANT_3, _in);
	_transenv.setObject("exceptionHashtable", _context.getExceptionHandler());
	if (_transenv.isTraceSystem()) _transenv.traceExit("ISSUE DISCONNECT", _TAGCONSTANT_3, _in);
	wrk.cics_resp.move(0);
	lnk.eibresp_OF_dfheiblk.move(0);
	lnk.eibresp2_OF_dfheiblk.move(0);
	lnk.eibrcode_OF_dfheiblk.move(TransactionException.DEFAULT_RCODE);
	lnk.eiberrmsg_OF_dfheiblk.move(new Variable(" "));
	} catch (UnwindException _uwe) {
		_transenv.setObject("exceptionHashtable", _context.getExceptionHandler());
		return _uwe.unwind(_context, this);
	} catch (TransactionException te) { 
		if (_transenv.isTraceSystem()) _transenv.trace("ISSUE DISCONNECT", te);
		wrk.cics_resp.move(te.getResponseCode());
		lnk.eibfn_OF_dfheiblk.move(te.setFcn(1044));
		lnk.eibresp_OF_dfheiblk.move(te.getResponseCode());
		lnk.eibresp2_OF_dfheiblk.move(te.getResponseCode2());
		lnk.eibrcode_OF_dfheiblk.move(te.getResponseArray());
		lnk.eiberrmsg_OF_dfheiblk.move(new Variable(te.getExceptionText()));
		_transenv.setObject("exceptionHashtable", _context.getExceptionHandler());
	} catch (Throwable e) {
		if (_transenv.isTraceSystem()) _transenv.trace("ISSUE DISCONNECT", e);
		wrk.cics_resp.move(-1);
		lnk.eibresp_OF_dfheiblk.move(-1);
		lnk.eibresp2_OF_dfheiblk.move(0);
		_transenv.setObject("exceptionHashtable", _context.getExceptionHandler());
	}
	}
	if (1 == (wrk.cics_resp.compare(_NCONSTANT_7) == 0 ? 1 : 0)) {
	
	/*     SET SEND-TEXT TO TRUE
	       MOVE X'F1' TO THETRNA IN FILLER IN TSTTRNAI
	       MOVE 'USER NOT LOGGED IN, PLEASE CLOSE SESSION' 
	     	TO THETRNO IN TSTTRNAO
	*/
	
	
	wrk.send_text_OF_ws_send_text_sw.setStatus(true);
	
	wrk.thetrna_OF_filler_8__OF_tsttrnai.move(new byte[] {-15});
	
	
	wrk.thetrno_OF_tsttrnao.move("USER NOT LOGGED IN, PLEASE CLOSE SESSION");
	}
	else {
	if (1 == (wrk.cics_resp.compare(_NCONSTANT_3) == 0 ? 1 : 0)) {
	
	/*  SET SEND-TEXT TO TRUE
	    MOVE X'F1' TO THETRNA IN FILLER IN TSTTRNAI
	    MOVE 'LOGOFF SUCCESSFUL, PLEASE DISCONNECT' 
	    TO THETRNO IN TSTTRNAO
	*/
	
	
	wrk.send_text_OF_ws_send_text_sw.setStatus(true);
	
	wrk.thetrna_OF_filler_8__OF_tsttrnai.move(new byte[] {-15});
	
	
	wrk.thetrno_OF_tsttrnao.move("LOGOFF SUCCESSFUL, PLEASE DISCONNECT");
	}
	}
	
	/*	PERFORM CICS-SEND-MAP
	*/
	
	int thruValue;
	
	if ((thruValue = cics_send_map_OF_defaultsection_0()) > 0) 
		perform(thruValue, _cics_send_map_OF_defaultsection_0_Label);
	
	/*	EXEC CICS RETURN END-EXEC
	*/
	
	{
	Object[] _in = new Object[2];
	try {
		_transenv.setFcn(3592);
	lnk.eibfn_OF_dfheiblk.move(_transenv.getFcn());
	_in[0] = lnk.eibrsrce_OF_dfheiblk;
	_in[1] = null;
	if (_transenv.isTraceSystem()) _transenv.traceEntry("RETURN", _TAGCONSTANT_4, _in);
	if (_programControl != null) _programControl.returnControl(_transenv, _TAGCONSTANT_4, _in);
	_transenv.setObject("exceptionHashtable", _context.getExceptionHandler());
	if (_transenv.isTraceSystem()) _transenv.traceExit("RETURN", _TAGCONSTANT_4, _in);
	lnk.eibresp_OF_dfheiblk.move(0);
	lnk.eibresp2_OF_dfheiblk.move(0);
	lnk.eibrcode_OF_dfheiblk.move(TransactionException.DEFAULT_RCODE);
	lnk.eiberrmsg_OF_dfheiblk.move(new Variable(" "));
	throw new UnwindException(3592);
	} catch (UnwindException _uwe) {
		_transenv.setObject("exceptionHashtable", _context.getExceptionHandler());
		return _uwe.unwind(_context, this);
	} catch (TransactionException te) { 
		if (_transenv.isTraceSystem()) _transenv.trace("RETURN", te);
		lnk.eibfn_OF_dfheiblk.move(te.setFcn(3592));
		lnk.eibresp_OF_dfheiblk.move(te.getResponseCode());
		lnk.eibresp2_OF_dfheiblk.move(te.getResponseCode2());
		lnk.eibrcode_OF_dfheiblk.move(te.getResponseArray());
		lnk.eiberrmsg_OF_dfheiblk.move(new Variable(te.getExceptionText()));
		_transenv.setObject("exceptionHashtable", _context.getExceptionHandler());
		int ret_cics;
		if (0 != (ret_cics = _context.handleException(te, te.isIgnoreByDefault(), te.getAbendCode()))) return ret_cics;
	} catch (Throwable e) {
		if (_transenv.isTraceSystem()) _transenv.trace("RETURN", e);
		lnk.eibresp_OF_dfheiblk.move(-1);
		lnk.eibresp2_OF_dfheiblk.move(0);
		_transenv.setObject("exceptionHashtable", _context.getExceptionHandler());
		int ret_cics;
		if (0 != (ret_cics = _context.handleException(e, false, "JAVA"))) return ret_cics;
	}
	}
	throw ExitProgramException.EXIT_GOBACK;
	}
	
	public final int cics_send_map_OF_defaultsection_0() {
		if (Thread.currentThread().isInterrupted()) {
		     RuntimeException rte = new RuntimeException("Thread timeout interrupt...");
		     _context.setThrowable(rte);
		     throw rte;
		}
	
	/*    COMPUTE WS-MSG-LENGTH = LENGTH OF TSTTRNAO
	*/
	
	
	
	wrk.ws_msg_length.move(new Numeric(wrk.tsttrnai.lengthForLengthOfSyntax()));
	
	/*       IF SEND-TEXT
	         MOVE X'C1' TO THETRNA IN FILLER IN TSTTRNAO
	         ELSE
	         MOVE SPACES TO THETRNO IN TSTTRNAO
	         END-IF
	*/
	
	
	
	if (wrk.send_text_OF_ws_send_text_sw.isTrue()) {
	
	wrk.thetrna_OF_filler_8__OF_tsttrnai.move(new byte[] {-63});
	
	}
	else {
	
	wrk.thetrno_OF_tsttrnao.moveSpaces();
	}
	
	/*    EXEC CICS SEND MAP('TSTTRNA')
	                MAPSET('CLEARTRM') FROM(TSTTRNAO)
	                LENGTH(WS-MSG-LENGTH)
	                ERASE FREEKB END-EXEC. 
	*/
	
	{
	Object[] _in = new Object[8];
	try {
		_transenv.setFcn(6148);
	lnk.eibfn_OF_dfheiblk.move(_transenv.getFcn());
	_in[0] = lnk.eibrsrce_OF_dfheiblk;
	_in[1] = null;
	_in[2] = null;
	_in[3] = wrk.tsttrnao;
	_in[4] = wrk.ws_msg_length;
	_in[5] = "TSTTRNA";
	_in[6] = "CLEARTRM";
	_in[7] = null;
	if (_transenv.isTraceSystem()) _transenv.traceEntry("SEND MAP", _TAGCONSTANT_7, _in);
	_basicMappingSupport.sendMap(_transenv, _TAGCONSTANT_7, _in);
	_transenv.setObject("exceptionHashtable", _context.getExceptionHandler());
	if (_transenv.isTraceSystem()) _transenv.traceExit("SEND MAP", _TAGCONSTANT_7, _in);
	lnk.eibresp_OF_dfheiblk.move(0);
	lnk.eibresp2_OF_dfheiblk.move(0);
	lnk.eibrcode_OF_dfheiblk.move(TransactionException.DEFAULT_RCODE);
	lnk.eiberrmsg_OF_dfheiblk.move(new Variable(" "));
	} catch (UnwindException _uwe) {
		_transenv.setObject("exceptionHashtable", _context.getExceptionHandler());
		return _uwe.unwind(_context, this);
	} catch (TransactionException te) { 
		if (_transenv.isTraceSystem()) _transenv.trace("SEND MAP", te);
		lnk.eibfn_OF_dfheiblk.move(te.setFcn(6148));
		lnk.eibresp_OF_dfheiblk.move(te.getResponseCode());
		lnk.eibresp2_OF_dfheiblk.move(te.getResponseCode2());
		lnk.eibrcode_OF_dfheiblk.move(te.getResponseArray());
		lnk.eiberrmsg_OF_dfheiblk.move(new Variable(te.getExceptionText()));
		_transenv.setObject("exceptionHashtable", _context.getExceptionHandler());
		int ret_cics;
		if (0 != (ret_cics = _context.handleException(te, te.isIgnoreByDefault(), te.getAbendCode()))) return ret_cics;
	} catch (Throwable e) {
		if (_transenv.isTraceSystem()) _transenv.trace("SEND MAP", e);
		lnk.eibresp_OF_dfheiblk.move(-1);
		lnk.eibresp2_OF_dfheiblk.move(0);
		_transenv.setObject("exceptionHashtable", _context.getExceptionHandler());
		int ret_cics;
		if (0 != (ret_cics = _context.handleException(e, false, "JAVA"))) return ret_cics;
	}
	}
	return 0;
	}
	
	public final int cics_return_OF_defaultsection_0() {
		if (Thread.currentThread().isInterrupted()) {
		     RuntimeException rte = new RuntimeException("Thread timeout interrupt...");
		     _context.setThrowable(rte);
		     throw rte;
		}
	
	/*    MOVE DFHCOMMAREA TO WS-COMMAREA
	*/
	
	if (lnk.dfhcommarea.getMemory() != null) wrk.ws_commarea.move(lnk.dfhcommarea);
	
	/*    EXEC CICS RETURN TRANSID('CLRT') COMMAREA(WS-COMMAREA)
	          LENGTH(LENGTH OF WS-COMMAREA) END-EXEC
	*/
	
	{
	Object[] _in = new Object[5];
	try {
		_transenv.setFcn(3592);
	lnk.eibfn_OF_dfheiblk.move(_transenv.getFcn());
	_in[0] = wrk.ws_commarea;
	_in[1] = lnk.eibrsrce_OF_dfheiblk;
	_in[2] = new Numeric(wrk.ws_commarea.lengthForLengthOfSyntax());
	_in[3] = null;
	_in[4] = "CLRT";
	if (_transenv.isTraceSystem()) _transenv.traceEntry("RETURN", _TAGCONSTANT_8, _in);
	if (_programControl != null) _programControl.returnControl(_transenv, _TAGCONSTANT_8, _in);
	_transenv.setObject("exceptionHashtable", _context.getExceptionHandler());
	if (_transenv.isTraceSystem()) _transenv.traceExit("RETURN", _TAGCONSTANT_8, _in);
	lnk.eibresp_OF_dfheiblk.move(0);
	lnk.eibresp2_OF_dfheiblk.move(0);
	lnk.eibrcode_OF_dfheiblk.move(TransactionException.DEFAULT_RCODE);
	lnk.eiberrmsg_OF_dfheiblk.move(new Variable(" "));
	throw new UnwindException(3592);
	} catch (UnwindException _uwe) {
		_transenv.setObject("exceptionHashtable", _context.getExceptionHandler());
		return _uwe.unwind(_context, this);
	} catch (TransactionException te) { 
		if (_transenv.isTraceSystem()) _transenv.trace("RETURN", te);
		lnk.eibfn_OF_dfheiblk.move(te.setFcn(3592));
		lnk.eibresp_OF_dfheiblk.move(te.getResponseCode());
		lnk.eibresp2_OF_dfheiblk.move(te.getResponseCode2());
		lnk.eibrcode_OF_dfheiblk.move(te.getResponseArray());
		lnk.eiberrmsg_OF_dfheiblk.move(new Variable(te.getExceptionText()));
		_transenv.setObject("exceptionHashtable", _context.getExceptionHandler());
		int ret_cics;
		if (0 != (ret_cics = _context.handleException(te, te.isIgnoreByDefault(), te.getAbendCode()))) return ret_cics;
	} catch (Throwable e) {
		if (_transenv.isTraceSystem()) _transenv.trace("RETURN", e);
		lnk.eibresp_OF_dfheiblk.move(-1);
		lnk.eibresp2_OF_dfheiblk.move(0);
		_transenv.setObject("exceptionHashtable", _context.getExceptionHandler());
		int ret_cics;
		if (0 != (ret_cics = _context.handleException(e, false, "JAVA"))) return ret_cics;
	}
	}
	throw ExitProgramException.EXIT_GOBACK;
	}
	public final int check_incoming_data_OF_defaultsection_0() {
		if (Thread.currentThread().isInterrupted()) {
		     RuntimeException rte = new RuntimeException("Thread timeout interrupt...");
		     _context.setThrowable(rte);
		     throw rte;
		}
	
	/*    MOVE WS-SEND-TEXT-DATA TO WS-CHECK-TRANSID
	*/
	
	
	
	wrk.ws_check_transid_OF_ws_trans_check.move(wrk.ws_send_text_data.ref(_NCONSTANT_5.toInt(), _NCONSTANT_6.toInt()));
	
	/*    EXEC CICS INQUIRE TRANSACTION
	          (WS-CHECK-TRANSID)
	          PROGRAM(WS-CHECK-PGM)
	     END-EXEC
	*/
	
	{
	Object[] _in = new Object[3];
	try {
		_transenv.setFcn(20482);
	lnk.eibfn_OF_dfheiblk.move(_transenv.getFcn());
	_in[0] = null;
	_in[1] = wrk.ws_check_transid_OF_ws_trans_check;
	_in[2] = wrk.ws_check_pgm_OF_ws_trans_check;
	if (_transenv.isTraceSystem()) _transenv.traceEntry("INQUIRE TRANSACTION", _TAGCONSTANT_5, _in);
	_transaction.inquireTransaction(_transenv, _TAGCONSTANT_5, _in);
	_transenv.setObject("exceptionHashtable", _context.getExceptionHandler());
	if (_transenv.isTraceSystem()) _transenv.traceExit("INQUIRE TRANSACTION", _TAGCONSTANT_5, _in);
	wrk.cics_resp.move(0);
	lnk.eibresp_OF_dfheiblk.move(0);
	lnk.eibresp2_OF_dfheiblk.move(0);
	lnk.eibrcode_OF_dfheiblk.move(TransactionException.DEFAULT_RCODE);
	lnk.eiberrmsg_OF_dfheiblk.move(new Variable(" "));
	} catch (UnwindException _uwe) {
		_transenv.setObject("exceptionHashtable", _context.getExceptionHandler());
		return _uwe.unwind(_context, this);
	} catch (TransactionException te) { 
		if (_transenv.isTraceSystem()) _transenv.trace("INQUIRE TRANSACTION", te);
		wrk.cics_resp.move(te.getResponseCode());
		lnk.eibfn_OF_dfheiblk.move(te.setFcn(20482));
		lnk.eibresp_OF_dfheiblk.move(te.getResponseCode());
		lnk.eibresp2_OF_dfheiblk.move(te.getResponseCode2());
		lnk.eibrcode_OF_dfheiblk.move(te.getResponseArray());
		lnk.eiberrmsg_OF_dfheiblk.move(new Variable(te.getExceptionText()));
		_transenv.setObject("exceptionHashtable", _context.getExceptionHandler());
	} catch (Throwable e) {
		if (_transenv.isTraceSystem()) _transenv.trace("INQUIRE TRANSACTION", e);
		wrk.cics_resp.move(-1);
		lnk.eibresp_OF_dfheiblk.move(-1);
		lnk.eibresp2_OF_dfheiblk.move(0);
		_transenv.setObject("exceptionHashtable", _context.getExceptionHandler());
	}
	}
	if (wrk.cics_resp.compare(_NCONSTANT_3) == 0) {
	
	/*    MOVE SPACES TO WS-SEND-TEXT-DATA
	*/
	
	wrk.ws_send_text_data.moveSpaces();
	}
	return 0;
	}
	public int defaultsection_0() {
		perform(1, _defaultsection_0_Label);
		return 0;
	}
	public String getDfheiblk() {
		if (_context == null) setup(null);
		return lnk.dfheiblk.toText();
	}
	public String getDfheiblkAsString() {
		if (_context == null) setup(null);
		return lnk.dfheiblk.toText();
	}
	public String getDfhcommarea() {
		if (_context == null) setup(null);
		return lnk.dfhcommarea.toText();
	}
	public String getDfhcommareaAsString() {
		if (_context == null) setup(null);
		return lnk.dfhcommarea.toText();
	}
	public void setDfheiblk(String aValue) {
		if (_context == null) setup(null);
		lnk.eibtime_OF_dfheiblk.move(aValue.length());
		lnk.dfheiblk.ref(5).moveMax(aValue);
	}
	public void setDfhcommarea(String aValue) {
		if (_context == null) setup(null);
		lnk.eibtime_OF_dfheiblk.add(aValue.length());
		lnk.dfhcommarea.move(aValue);
	}
	public int getElasticCobolMajorVersion() {
		return 26;
	}
	public int getElasticCobolMinorVersion() {
		return 4;
	}
	public int getElasticCobolSubminorVersion() {
		return 29;
	}
	public String getElasticCobolBuildTimestamp() {
		return "(Build Apr 29 2026 21:45:02)";
	}

	/**
	* link()
	* Runs this program for a transaction.
	*
	* @param transenv Transaction environment for this transaction.
	* @param commarea Commarea passed to the program, or null.
	* @param ipconn Bridge facility object
	* @param ect Link environment (not used).
	*/
	@Override
	public void link(
			TransactionEnvironment transenv,
			CommArea commarea,
			BridgeFacility ipconn,
			Environment ect)
	{
		// Become the transaction environment of this transaction...
		_setTransactionEnvironment(transenv);
		
		// Instantiate the program context as needed...
		if (_context == null) setup(_context);
		_context.setProgramCalled();

		// Initialize abend handling...
		_etpAbendInit(
				_transenv,	
				_context,
				ipconn.getUniqueTaskID(
					transenv.getTransactionId()));
		
		// Register this program context with the transaction...
		transenv.getProgramContextObjects().putIfAbsent(
				_context,
				_context);
		
		// Register the exception handler...
		transenv.setObject(
			"exceptionHashtable",
			_context.getExceptionHandler());
		
		// Become the commarea of this transaction...
		final CommArea prevCommarea = transenv.getCommArea();
		transenv.setCommArea(commarea);
		if (commarea != null) {
			if (commarea.getCommAreaVariable() != null) {
				lnk.dfhcommarea.setAddressToAddress(commarea.getCommAreaVariable());
			} else {			
				lnk.dfhcommarea.setPointerToBytes(commarea.toByteArrayNoCopy());
			}
		}
		else {
			lnk.dfhcommarea.setPointerToBytes((byte[])null);
		}
		
		Calendar sd = transenv.getTaskStartTime();
		if (sd != null) {
			int yy = sd.get(Calendar.YEAR);
			int cc = (yy / 100) - 19;
			yy %= 100;
			int ddd = sd.get(Calendar.DAY_OF_YEAR);
			lnk.eibdate_OF_dfheiblk.move((cc * 100000) + (yy * 1000) + ddd);
			
			int hh = sd.get(Calendar.HOUR_OF_DAY);
			int mm = sd.get(Calendar.MINUTE);
			int ss = sd.get(Calendar.SECOND);
			lnk.eibtime_OF_dfheiblk.move((hh * 10000) + (mm * 100) + ss);
		}
		
		lnk.eibtaskn_OF_dfheiblk.move(transenv.getTransactionNumber());
		lnk.eibtrmid_OF_dfheiblk.move(transenv.getTerminalId());
		lnk.eibtrnid_OF_dfheiblk.move(transenv.getTransactionId());
		
		lnk.eibcposn_OF_dfheiblk.move(transenv.getCursorPosition());
		lnk.eibaid_OF_dfheiblk.move(transenv.getAID());
		lnk.eibfn_OF_dfheiblk.move(transenv.getFcn());
		
		if (commarea != null) {
			lnk.eibcalen_OF_dfheiblk.move(commarea.getLength());
			lnk.eibcalen_OF_dfheiblk.flushToMemoryNow();
		} else {
			lnk.eibcalen_OF_dfheiblk.move(0);
			lnk.eibcalen_OF_dfheiblk.flushToMemoryNow();
		}
		
		transenv.setEIB(lnk.dfheiblk.getBytes());
		
				_callArrayInitializer();
		
		try {
			run(-1, 0);
		} finally {
			// Revert to the previous commarea, if any...
			transenv.setCommArea(prevCommarea);
			transenv.setEIB(lnk.dfheiblk.getBytes());
		}
		_callArrayFinalizer();
	}
	public void run() {
		try {
			run(-1, -1);
		} catch (UnwindException ex) {
			// do nothing
		} catch (Throwable uncaught) {
			CobolException.runtimeError(_context, uncaught);
		}
	}

	public void run(int mode, int prevSubProgEntry) {
		if (_context == null) {
		if (prevSubProgEntry < 0) prevSubProgEntry = 0;	// If 1st time here, not called as an internal subprogram
		setup(null);
		} else {
		if (prevSubProgEntry < 0) prevSubProgEntry = _context.getEntryParagraph();
		_context.setEntryParagraph(0);
		}
		try {
		Context.setActiveContext(_context);
				perform(prevSubProgEntry, -1);
		_closeFiles(null, _context);
		}
		catch (ExitProgramException exjmp) {
		_closeFiles(null, _context);
	}
	}

	public String redirectCall() {return null;}
	public static void main(String args[]) {
		cleartrn that = null;
			try {
			that = new cleartrn();

			Context.initializeApplication(that, args);
			if (args != null && args.length > 0) {
			that.setup(null);
				if (args.length > 0) that.setDfheiblk(args[0]);			if (args.length > 1) that.setDfhcommarea(args[1]);			}
			that.run(-1, -1);
			that._transenv.end();
			that._context.exit();
			} catch (Throwable t) {
				// Error in application
				if (that != null && that._context != null && that._context.getReturnInt() == 0) {
					that._context.setReturnCode(1);
					Context.appReturnCode = that._context.getReturnInt();
				}
				if (that != null && that._transenv != null) {
					that._transenv.abend(t, CobolException.isDumpRequested(t), CobolException.getDumpMessage(t));
				}
			}


			Context.applicationExit();
		}
		public void _dataDump(FileOutputStream fos, ObjectOutputStream oos, Throwable thr) {
			try {
			int close = 0;
			if (oos == null) {
			close = 1;
			oos = new ObjectOutputStream(fos);
			_dumpStackInfo(oos, thr);
			} 

			oos.writeUTF("PGM:cleartrn");
			oos.writeUTF("CMP:V26.4.29");
			oos.writeUTF("WRK:");
			wrk._memory.writeExternal(oos);
			oos.writeUTF("LNK:");
			_lnkDataDump(lnk.dfheiblk,oos);
			if (close == 1) {
			dumpSessionContexts(_context, fos, oos, thr);
			oos.close();
			fos.close();
			}
			} catch(Exception ioex) {
			ioex.printStackTrace();
			}
		}
		public String _loadSnapShot() {
			return _loadSnapShot(_context);
		}
		public Context setup(Context context) {
		_context = context;
		if (_context == null)
		_context = new Context(context, "cleartrn", this);
		else
		_context.setupContext(context, "cleartrn", this);

		wrk = (Wrk)_context.getWrk();
		lnk = (Lnk)_context.getLnk();

		boolean initNewWrk = false;
		boolean initNewLnk = false;
		boolean initTransientWrk = false;
		boolean initTransientLnk = false;

		if (wrk == null) {
			initNewWrk = true;
			initTransientWrk = true;
			_context.setWrk(wrk = new Wrk());
		}
		if (lnk == null) {
			initNewLnk = true;
			initTransientLnk = true;
			_context.setLnk(lnk = new Lnk());
		}

		if(initNewWrk) wrk.doInitializations();
		if(initNewLnk) lnk.doInitializations();

		if(initTransientWrk) wrk.doDeclarations();
		if(initTransientLnk) lnk.doDeclarations();

		Context masterContext = context;
		if(masterContext != null)
		_setTransactionEnvironment((TransactionEnvironment)masterContext.getTransactionEnvironment());
		return _context;
		}
		// Services used within this transaction environment...
		
		BasicMappingSupport _basicMappingSupport = null;
		Security _security = null;
		DistributedProcessing _distributedProcessing = null;
		ProgramControl _programControl = null;
		Transaction _transaction = null;
		public void _setTransactionEnvironment(TransactionEnvironment aTransenv) {
			if(aTransenv != _transenv && aTransenv != null) {
			if(_context == null) setup(null);
			_transenv = aTransenv;
			
			// Initialize services...
			_basicMappingSupport = _transenv.obtainServiceBasicMappingSupport(null);
			_security = _transenv.obtainServiceSecurity(null);
			_distributedProcessing = _transenv.obtainServiceDistributedProcessing(null);
			_programControl = _transenv.obtainServiceProgramControl(null);
			_transaction = _transenv.obtainServiceTransaction(null);
			
			_context.setTransactionEnvironment(_transenv);
			}
		}
		public void cancel() {}
		@Override
		public void close() {
			if(_context.getExistingSqlContext() != null) 
			_context.getExistingSqlContext().getCursors().closeAll();
		}
		
		
		public void perform(int paraId) {
			perform(paraId, paraId); 
		}
		
		/* THRU */
		public void perform(int paraId /*fromPara*/, int endParaId /* toPara */) {
			int startId = paraId;
			if (endParaId > 0 && paraId > 0 && paraId != endParaId) {
				performThruStack.add(new int [] {paraId, endParaId});
			}
		
			boolean continueToParentJmpUnwind = false; 
			boolean isJumpOutInPerfUnwind = false;
			_debug_loadWatchpoints(_context.getProgramName());
			try {
				while(true) {
					// Paragraphs run in fall-through order until one returns a jump target or the end paragraph is reached
					boolean endReached = false;
					int nextParaId;
					try {
						switch(paraId) {
						/* Entry paragraph */
						case 0:
						case _defaultsection_0_Label:
						case _defaultpara_1_OF_defaultsection_0_Label:
							nextParaId = defaultpara_1_OF_defaultsection_0();
							continueToParentJmpUnwind = isJmpOutOfPerformScope(paraId, endParaId, nextParaId);
							paraId = nextParaId;
							if(paraId != 0) break;
							if(endParaId == _defaultpara_1_OF_defaultsection_0_Label) { endReached = true; break; }
							
						case _transfer_control_OF_defaultsection_0_Label:
							nextParaId = transfer_control_OF_defaultsection_0();
							continueToParentJmpUnwind = isJmpOutOfPerformScope(paraId, endParaId, nextParaId);
							paraId = nextParaId;
							if(paraId != 0) break;
							if(endParaId == _transfer_control_OF_defaultsection_0_Label) { endReached = true; break; }
							
						case _cics_send_map_OF_defaultsection_0_Label:
							nextParaId = cics_send_map_OF_defaultsection_0();
							continueToParentJmpUnwind = isJmpOutOfPerformScope(paraId, endParaId, nextParaId);
							paraId = nextParaId;
							if(paraId != 0) break;
							if(endParaId == _cics_send_map_OF_defaultsection_0_Label) { endReached = true; break; }
							
						case _cics_return_OF_defaultsection_0_Label:
							nextParaId = cics_return_OF_defaultsection_0();
							continueToParentJmpUnwind = isJmpOutOfPerformScope(paraId, endParaId, nextParaId);
							paraId = nextParaId;
							if(paraId != 0) break;
							if(endParaId == _cics_return_OF_defaultsection_0_Label) { endReached = true; break; }
							
						case _check_incoming_data_OF_defaultsection_0_Label:
							nextParaId = check_incoming_data_OF_defaultsection_0();
							continueToParentJmpUnwind = isJmpOutOfPerformScope(paraId, endParaId, nextParaId);
							paraId = nextParaId;
							if(paraId != 0) break;
							if(endParaId == _check_incoming_data_OF_defaultsection_0_Label) { endReached = true; break; }
							if(endParaId == _defaultsection_0_Label) { endReached = true; break; }
							
							throw ExitProgramException.EXIT_DEFAULT;
						default:
							throw ExitProgramException.EXIT_DEFAULT;
						}
					} catch(PerformUnwindException er) {
							if (performThruStack.size() > 0 && 
									(parascope.indexOf(er.getUnwindParaID()) < parascope.indexOf(performThruStack.get(performThruStack.size() - 1)[0])
											|| parascope.indexOf(er.getUnwindParaID()) > parascope.indexOf(performThruStack.get(performThruStack.size() - 1)[1]))) {
								continueToParentJmpUnwind = true;
								isJumpOutInPerfUnwind = false;
							} else {
								isJumpOutInPerfUnwind = true;
							}
						paraId = er.getUnwindParaID();
					} catch(Throwable thr) {
						if (continueToParentJmpUnwind && !isJumpOutInPerfUnwind) throw new PerformUnwindException(paraId);
						throw thr;
					}
					if (endReached) {
						if (continueToParentJmpUnwind && !isJumpOutInPerfUnwind) throw new PerformUnwindException(paraId);
						return;
					}
					if (continueToParentJmpUnwind) {
						if (!isJumpOutInPerfUnwind) throw new PerformUnwindException(paraId);
						isJumpOutInPerfUnwind = false;
					}
				} // End of while loop
			} catch(PerformUnwindException puwe) {
					throw puwe;
			} catch(UnwindException uwe) { // rethrown by recursive perform 
					perform(uwe.unwind(_context, this), endParaId);
			} catch (ExitProgramException epe) {
					throw epe; 
			} catch (Throwable ex) {
					int handlerParaId = _exceptionHandler(ex, false);
					if (handlerParaId > 0) perform(handlerParaId, handlerParaId);
					else throw ExitProgramException.EXIT_RESUME;
			} finally {
					if (endParaId > 0 && startId > 0 && startId != endParaId && performThruStack.size() > 0) {
					int [] tmpValue = performThruStack.get(performThruStack.size() - 1);
						if (tmpValue[0] == startId &&  tmpValue[1] == endParaId) performThruStack.remove(tmpValue);
					}
			}
		}
		ArrayList<Integer> parascope = new ArrayList<>(Arrays.asList(new Integer[] {0}));
		Map<Integer, Integer> sectBegEndMap = Stream.of(Map.of(0, 0))
		        .flatMap(map -> map.entrySet().stream())
		        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
		ArrayList<Integer> alterparaID = new ArrayList<>(Arrays.asList(new Integer[] {-1}));
		ArrayList<Integer> exitparaID = new ArrayList<>(Arrays.asList(new Integer[] {-99}));
		private boolean isJmpOutOfPerformScope(int payLoad0, int payLoad1, int payLoad2) {
			int payLoad;
		        if (sectBegEndMap.containsKey(payLoad1)) payLoad1 =	sectBegEndMap.get(payLoad1);
		        payLoad = 0;
			if (payLoad2 != 0) {
			payLoad = 1;
			if ((payLoad0 == 0) && (parascope.indexOf(payLoad2) > parascope.indexOf(payLoad0))) payLoad = 0;
			else if ((payLoad1 == -1) && (parascope.indexOf(payLoad2) >= parascope.indexOf(payLoad0))) payLoad = 0;
			else if ((payLoad0 == payLoad1)) payLoad = 0;
			else if (parascope.indexOf(payLoad0) > parascope.indexOf(payLoad1)) payLoad = 0;
			else if (parascope.indexOf(payLoad2) >= parascope.indexOf(payLoad0) && parascope.indexOf(payLoad2) <= parascope.indexOf(payLoad1)) payLoad = 0;
			}
			if (payLoad != 0) {
				if (exitparaID.contains(payLoad2)) return true;
				if (!alterparaID.contains(payLoad2)) {
					payLoad = 1;//default value
					if (performThruStack.size() > 0) {
						for (int [] element : performThruStack) {
							if (payLoad0 == element[0]) { payLoad = 0; break; }
						}
					}
					return (payLoad == 0 || performThruStack.size() == 0);
				}
			}
			return false;
		}
	
		
		public int _exceptionHandler(Throwable ex, boolean onError) { 
			$X$_exceptionInfo = String.valueOf(_debug_getExceptionLine(ex));
			_transenv.dump((Object) _debug_getExceptionString(ex)); 
			new CobolExceptionPause();
			$X$_exceptionInfo = "";
			_context.doDataDump(ex);
			if (ex instanceof RuntimeException) throw (RuntimeException) ex;
			if (ex instanceof Error) throw (Error) ex;
			throw new EcObject(ex); 
		}
		
		public void _callArrayInitializer() {
			Variable.initializeInternalArray();
		}
		
		public void _callArrayFinalizer() {
			Variable.finalizeInternalArray();
		}
		
		static {
			RuntimeEnvironment.setGlobalParameter("DT", "1");
			Variable.completeInitialization();
		}
		
		public static final String[][] _localNameConverter = null;
		public static final Numeric _NCONSTANT_3 = new Numeric("0");
		public static final Numeric _NCONSTANT_4 = new Numeric("36");
		public static final Numeric _NCONSTANT_5 = new Numeric("1");
		public static final Numeric _NCONSTANT_6 = new Numeric("4");
		public static final Numeric _NCONSTANT_7 = new Numeric("16");
		public static final Numeric $N$prot_norm_askip_mdt = new Numeric("5");
		public static final Numeric _NCONSTANT_9 = new Numeric("76");
		public static final Numeric _NCONSTANT_10 = new Numeric("80");
		public static final TransactionTags _TAGCONSTANT_0 = TransactionTags.valueOf(new String[] {
		"EIBAID","EIBCOMPL","EIBCPOSN","EIBRSRCE","INTO","LENGTH","RECEIVE"});
		public static final TransactionTags _TAGCONSTANT_1 = TransactionTags.valueOf(new String[] {
		"EIBAID","EIBCOMPL","EIBCPOSN","EIBRSRCE","INTO","MAP","MAPSET","RECEIVE"});
		public static final TransactionTags _TAGCONSTANT_2 = TransactionTags.valueOf(new String[] {
		"SIGNOFF"});
		public static final TransactionTags _TAGCONSTANT_3 = TransactionTags.valueOf(new String[] {
		"DISCONNECT","ISSUE"});
		public static final TransactionTags _TAGCONSTANT_4 = TransactionTags.valueOf(new String[] {
		"EIBRSRCE","RETURN"});
		public static final TransactionTags _TAGCONSTANT_5 = TransactionTags.valueOf(new String[] {
		"INQUIRE","TRANSACTION","PROGRAM"});
		public static final TransactionTags _TAGCONSTANT_6 = TransactionTags.valueOf(new String[] {
		"EIBRSRCE","IMMEDIATE","INPUTMSG","INPUTMSGLEN","RETURN","TRANSID"});
		public static final TransactionTags _TAGCONSTANT_7 = TransactionTags.valueOf(new String[] {
		"EIBRSRCE","ERASE","FREEKB","FROM","LENGTH","MAP","MAPSET","SEND"});
		public static final TransactionTags _TAGCONSTANT_8 = TransactionTags.valueOf(new String[] {
		"COMMAREA","EIBRSRCE","LENGTH","RETURN","TRANSID"});
		
		public static final byte[] $X$unprot_norm = Variable.byteArrayOf("new byte[]{64}");
		public static final byte[] $X$unprot_norm_mdt = Variable.byteArrayOf("new byte[]{-63}");
		public static final byte[] $X$unprot_norm_sel = Variable.byteArrayOf("new byte[]{68}");
		public static final byte[] $X$unprot_norm_sel_mdt = Variable.byteArrayOf("new byte[]{69}");
		public static final byte[] $X$unprot_high_sel = Variable.byteArrayOf("new byte[]{-56}");
		public static final byte[] $X$unprot_high_sel_mdt = Variable.byteArrayOf("new byte[]{73}");
		public static final byte[] $X$unprot_norm_dark = Variable.byteArrayOf("new byte[]{76}");
		public static final byte[] $X$unprot_norm_dark_mdt = Variable.byteArrayOf("new byte[]{77}");
		public static final byte[] $X$unprot_norm_num = Variable.byteArrayOf("new byte[]{80}");
		public static final byte[] $X$unprot_norm_num_mdt = Variable.byteArrayOf("new byte[]{-47}");
		public static final byte[] $X$unprot_norm_num_sel = Variable.byteArrayOf("new byte[]{77}");
		public static final byte[] $X$unprot_norm_num_sel_mdt = Variable.byteArrayOf("new byte[]{78}");
		public static final byte[] $X$unprot_high_num_sel = Variable.byteArrayOf("new byte[]{81}");
		public static final byte[] $X$unprot_high_num_sel_mdt = Variable.byteArrayOf("new byte[]{82}");
		public static final byte[] $X$unprot_norm_num_dark = Variable.byteArrayOf("new byte[]{92}");
		public static final byte[] $X$unprot_norm_num_dark_mdt = Variable.byteArrayOf("new byte[]{93}");
		public static final byte[] $X$prot_norm = Variable.byteArrayOf("new byte[]{96}");
		public static final byte[] $X$prot_norm_mdt = Variable.byteArrayOf("new byte[]{97}");
		public static final byte[] $X$prot_norm_sel = Variable.byteArrayOf("new byte[]{85}");
		public static final byte[] $X$prot_norm_sel_mdt = Variable.byteArrayOf("new byte[]{86}");
		public static final byte[] $X$prot_high_sel = Variable.byteArrayOf("new byte[]{89}");
		public static final byte[] $X$prot_high_sel_mdt = Variable.byteArrayOf("new byte[]{90}");
		public static final byte[] $X$prot_norm_dark = Variable.byteArrayOf("new byte[]{108}");
		public static final byte[] $X$prot_norm_dark_mdt = Variable.byteArrayOf("new byte[]{109}");
		public static final byte[] $X$prot_norm_askip = Variable.byteArrayOf("new byte[]{-16}");
		public static final byte[] $X$prot_norm_askip_mdt = Variable.byteArrayOf("new byte[]{-15}");
		public static final byte[] $X$prot_norm_askip_sel = Variable.byteArrayOf("new byte[]{52}");
		public static final byte[] $X$prot_norm_askip_sel_mdt = Variable.byteArrayOf("new byte[]{53}");
		public static final byte[] $X$prot_high_askip_sel = Variable.byteArrayOf("new byte[]{56}");
		public static final byte[] $X$prot_high_askip_sel_mdt = Variable.byteArrayOf("new byte[]{57}");
		public static final byte[] $X$prot_norm_askip_dark = Variable.byteArrayOf("new byte[]{124}");
		public static final byte[] $X$prot_norm_askip_dark_mdt = Variable.byteArrayOf("new byte[]{125}");
		public static final byte[] $X$ctl_no_highlight = Variable.byteArrayOf("new byte[]{-1}");
		public static final byte[] $X$ctl_blink = Variable.byteArrayOf("new byte[]{-15}");
		public static final byte[] $X$ctl_reverse = Variable.byteArrayOf("new byte[]{-14}");
		public static final byte[] $X$ctl_underscore = Variable.byteArrayOf("new byte[]{-12}");
		public static final byte[] $X$ctl_eof = Variable.byteArrayOf("new byte[]{-128}");
		public static final byte[] $X$color_default = Variable.byteArrayOf("new byte[]{-1}");
		public static final byte[] $X$color_blue = Variable.byteArrayOf("new byte[]{-15}");
		public static final byte[] $X$color_red = Variable.byteArrayOf("new byte[]{-14}");
		public static final byte[] $X$color_pink = Variable.byteArrayOf("new byte[]{-13}");
		public static final byte[] $X$color_green = Variable.byteArrayOf("new byte[]{-12}");
		public static final byte[] $X$color_turquoise = Variable.byteArrayOf("new byte[]{-11}");
		public static final byte[] $X$color_yellow = Variable.byteArrayOf("new byte[]{-10}");
		public static final byte[] $X$color_neutral = Variable.byteArrayOf("new byte[]{-9}");
	public cleartrn() {}
}

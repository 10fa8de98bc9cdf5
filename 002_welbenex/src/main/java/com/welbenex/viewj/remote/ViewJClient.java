/*
 * Serves remote library calls: the inherited socket layer gives processCommand a command code and
 * the argument byte arrays, and this class wraps each array in a typed datatype, runs the matching
 * call target with every argument passed by reference, and writes the results back into the same
 * arrays. The comarea wrapper is cached per instance and reused across calls, while the other
 * arguments get fresh wrappers each time. Tracing is a static flag shared by all instances, set
 * from the command line or toggled from the console; when it is on, each call logs its command
 * name and a hex dump of the comarea. main starts a daemon thread that keeps building a new client
 * and calling activate and then waitForEnd, while the main thread reads single-letter console
 * commands.
 */
package com.welbenex.viewj.remote;

import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.libcall.VCHANGEFIELD;
import com.welbenex.ecs.libcall.VCLOSEFORMF;
import com.welbenex.ecs.libcall.VERRMSG;
import com.welbenex.ecs.libcall.VFIELDEDITS;
import com.welbenex.ecs.libcall.VFINISHFORM;
import com.welbenex.ecs.libcall.VGETBUFFER;
import com.welbenex.ecs.libcall.VGETDINT;
import com.welbenex.ecs.libcall.VGETFIELD;
import com.welbenex.ecs.libcall.VGETFIELDINFO;
import com.welbenex.ecs.libcall.VGETFILEINFO;
import com.welbenex.ecs.libcall.VGETFORMINFO;
import com.welbenex.ecs.libcall.VGETINT;
import com.welbenex.ecs.libcall.VGETKEYLABELS;
import com.welbenex.ecs.libcall.VGETLANG;
import com.welbenex.ecs.libcall.VGETLONG;
import com.welbenex.ecs.libcall.VGETNEXTFORM;
import com.welbenex.ecs.libcall.VGETPACKED;
import com.welbenex.ecs.libcall.VGETREAL;
import com.welbenex.ecs.libcall.VGETYYMMDD;
import com.welbenex.ecs.libcall.VGETZONED;
import com.welbenex.ecs.libcall.VINITFORM;
import com.welbenex.ecs.libcall.VOPENFORMF;
import com.welbenex.ecs.libcall.VPLACECURSOR;
import com.welbenex.ecs.libcall.VPRINTFORM;
import com.welbenex.ecs.libcall.VPRINTSCREEN;
import com.welbenex.ecs.libcall.VPUTBUFFER;
import com.welbenex.ecs.libcall.VPUTDINT;
import com.welbenex.ecs.libcall.VPUTFIELD;
import com.welbenex.ecs.libcall.VPUTINT;
import com.welbenex.ecs.libcall.VPUTLONG;
import com.welbenex.ecs.libcall.VPUTPACKED;
import com.welbenex.ecs.libcall.VPUTREAL;
import com.welbenex.ecs.libcall.VPUTWINDOW;
import com.welbenex.ecs.libcall.VPUTYYMMDD;
import com.welbenex.ecs.libcall.VPUTZONED;
import com.welbenex.ecs.libcall.VREADFIELDS;
import com.welbenex.ecs.libcall.VSETERROR;
import com.welbenex.ecs.libcall.VSETKEYLABEL;
import com.welbenex.ecs.libcall.VSETKEYLABELS;
import com.welbenex.ecs.libcall.VSETLANG;
import com.welbenex.ecs.libcall.VSHOWFORM;
import com.welbenex.ecs.libcall.VTURNOFF;
import com.welbenex.ecs.libcall.VTURNON;
import com.welbenex.viewj.api.MPEIntDatatype;
import com.welbenex.viewj.api.MPELongDatatype;
import com.welbenex.viewj.api.MPERealDatatype;
import com.welbenex.viewj.api.MPEShortDatatype;
import com.welbenex.viewj.api.StringDatatype;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class ViewJClient extends SocketManager {

	/**
	 * Returned through getMajorVersion and getMinorVersion and printed in the startup banner as
	 * v3.0.
	 */
	private final static int MAJOR_VERSION = 3;
	private final static int MINOR_VERSION = 0;

	/**
	 * Codes matched in the processCommand switch. Codes declared here with no case there, such as
	 * CMD_VGETKEYLABEL, CMD_VACTION and the FORM and GLOBAL key-label variants, reach the default
	 * branch and make processCommand return false.
	 */
	public final static int CMD_VOPENTERM = 0x100;
	public final static int CMD_VCLOSETERM = 0x104;
	public final static int CMD_VSHOWFORM = 0x108;
	public final static int CMD_VPLACECURSOR = 0x10C;
	public final static int CMD_VREADFIELDS = 0x110;
	public final static int CMD_VOPENFORMF = 0x11C;
	public final static int CMD_VCLOSEFORMF = 0x120;
	public final static int CMD_VGETFIELDINFO = 0x124;
	public final static int CMD_VGETFILEINFO = 0x128;
	public final static int CMD_VGETFORMINFO = 0x12C;
	public final static int CMD_VGETNEXTFORM = 0x130;
	public final static int CMD_VCHANGEFIELD = 0x134;
	public final static int CMD_VPRINTFORM = 0x138;
	public final static int CMD_VPRINTSCREEN = 0x13C;
	public final static int CMD_VINITFORM = 0x140;
	public final static int CMD_VFIELDEDITS = 0x144;
	public final static int CMD_VFINISHFORM = 0x148;
	public final static int CMD_VGETBUFFER = 0x160;
	public final static int CMD_VPUTBUFFER = 0x164;
	public final static int CMD_VGETFIELD = 0x168;
	public final static int CMD_VPUTFIELD = 0x16C;
	public final static int CMD_VGETINT = 0x1F4;
	public final static int CMD_VGETDINT = 0x1F6;
	public final static int CMD_VGETPACKED = 0x1F8;
	public final static int CMD_VGETZONED = 0x1FA;
	public final static int CMD_VGETREAL = 0x1FC;
	public final static int CMD_VGETLONG = 0x1FE;
	public final static int CMD_VGETYYMMDD = 0x200;
	public final static int CMD_VPUTINT = 0x208;
	public final static int CMD_VPUTDINT = 0x20A;
	public final static int CMD_VPUTPACKED = 0x20C;
	public final static int CMD_VPUTZONED = 0x20E;
	public final static int CMD_VPUTREAL = 0x210;
	public final static int CMD_VPUTLONG = 0x212;
	public final static int CMD_VPUTYYMMDD = 0x214;
	public final static int CMD_VERRMSG = 0x174;
	public final static int CMD_VSETERROR = 0x178;
	public final static int CMD_VGETKEYLABEL = 0x179;
	public final static int CMD_VGETKEYLABELS = 0x17A;
	public final static int CMD_VGETKEYLABELS_FORM = 0x17C;
	public final static int CMD_VGETKEYLABELS_GLOBAL = 0x180;
	public final static int CMD_VSETKEYLABEL = 0x181;
	public final static int CMD_VSETKEYLABELS = 0x182;
	public final static int CMD_VSETKEYLABEL_FORM = 0x184;
	public final static int CMD_VSETKEYLABEL_GLOBAL = 0x188;
	public final static int CMD_VPUTWINDOW = 0x18C;
	public final static int CMD_VGETLANG = 0x190;
	public final static int CMD_VSETLANG = 0x194;
	public final static int CMD_VACTION = 0x198;
	public final static int CMD_VGETKEYLABELS_FORM_ALL = 0x19C;
	public final static int CMD_VGETKEYLABELS_GLOBAL_ALL = 0x1A0;
	public final static int CMD_VTURNOFF = 0x1A4;
	public final static int CMD_VTURNON = 0x1A8;

	/**
	 * Static counter shared by every instance. The constructor pre-increments it, so the first
	 * client gets id 1 and the next gets 2, and this includes each client that the loop in main
	 * builds.
	 */
	private static int id = 0;

	/**
	 * Static, so one switch governs tracing for all clients at once. isTrace reads it on every
	 * call, so a toggle from the console affects the next command processed.
	 */
	private static boolean trace = false;

	/**
	 * Takes the next id when the client is constructed; nothing else is set up here.
	 */
	public ViewJClient(String hostName, int portNumber) {
		super(hostName, portNumber, ++id);
	}
	
	public static void setTrace(boolean trace) {
		ViewJClient.trace = trace;
	}

	public static boolean getTrace() {
		return trace;
	}

	public static void toggleTrace() {
		trace = !trace;
	}

	@Override
	public int getMinorVersion() {
		return MINOR_VERSION;
	}

	@Override
	public int getMajorVersion() {
		return MAJOR_VERSION;
	}

	@Override
	public boolean isTrace() {
		return trace;
	}

	/**
	 * Every CMD_ code here is at most 0x214, which fits in the two bytes this method reports.
	 */
	@Override
	public int getNumberOfCommandBytes() {
		return 2;
	}

	/**
	 * Comarea wrapper kept across calls on this instance. It is replaced only when a longer
	 * comarea arrives and is otherwise reused.
	 */
	private IDatatype comareaDatatype = null;

	/**
	 * Loads the bytes into the cached wrapper, growing it first when needed. Example: after a
	 * 100-byte comarea, a 60-byte one reuses the 100-byte wrapper and is handed only 60 bytes,
	 * while a later 120-byte one forces a new 120-byte wrapper.
	 */
	private IDatatype getComareaDatatype(byte[] bytes) {
		if (comareaDatatype == null || comareaDatatype.getLength() < bytes.length) {
			comareaDatatype = new StringDatatype(bytes.length);
		}
		comareaDatatype.fromByteArray(bytes, 0, bytes.length);
		return comareaDatatype;
	}

	/**
	 * Fresh wrapper sized exactly to the array, so a zero-length array gives a zero-length string.
	 * It is not cached, unlike the comarea.
	 */
	private IDatatype getCharPointerDatatype(byte[] bytes) {
		int numBytes = bytes.length;
		IDatatype data = new StringDatatype(numBytes);
		data.fromByteArray(bytes, 0, numBytes);
		return data;
	}

	/**
	 * The numeric helpers read a fixed width from the start of the array: 2 bytes here, 4 for int
	 * and real, and 8 for long. Each is an MPE type laid over a string buffer of that size at
	 * offset 0, so the array must hold at least that many bytes.
	 */
	private IDatatype getShortDatatype(byte[] bytes) {
		IDatatype data = new MPEShortDatatype(new StringDatatype(2), 0);
		data.fromByteArray(bytes, 0, 2);
		return data;
	}

	private IDatatype getIntDatatype(byte[] bytes) {
		IDatatype data = new MPEIntDatatype(new StringDatatype(4), 0);
		data.fromByteArray(bytes, 0, 4);
		return data;
	}

	/**
	 * Same 4-byte width as getIntDatatype, but the bytes are interpreted by MPERealDatatype
	 * instead of as an integer.
	 */
	private IDatatype getRealDatatype(byte[] bytes) {
		IDatatype data = new MPERealDatatype(new StringDatatype(4), 0);
		data.fromByteArray(bytes, 0, 4);
		return data;
	}

	private IDatatype getLongDatatype(byte[] bytes) {
		IDatatype data = new MPELongDatatype(new StringDatatype(8), 0);
		data.fromByteArray(bytes, 0, 8);
		return data;
	}

	/**
	 * Builds the parameter list for the command, runs it, and copies the results back into args in
	 * place. Returns false for an unknown code or when the call or the copy-back throws. Returns
	 * true otherwise, including for VOPENTERM and VCLOSETERM, which run nothing.
	 */
	@Override
	public boolean processCommand(int command, byte[][] args) {
		// A null args counts as zero arguments. Only the two no-op codes and unknown codes get
		// through that way, because every other case reads args[0].
		int numArgs = 0;
		if (args != null) {
			numArgs = args.length;
		}
		ICallTarget libcall = null;
		// Every argument is marked by-reference. This matches the copy-back loop after the call,
		// which writes every parameter back.
		boolean[] reference = new boolean[numArgs];
		for (int i=0; i<numArgs; i++) {
			reference[i] = true;
		}

		// Filled by index in the switch. Each case must fill as many slots as args has, because
		// the copy-back reads parms[i] for every i. An unfilled slot makes it throw, and the catch
		// then turns that into false after the call has already run.
		IDatatype[] parms = new IDatatype[numArgs];

		// The cases index args outside the try block, so a null args, or one with fewer arrays
		// than the case reads, throws out of this method instead of returning false.
		switch (command) {
		// Accepted with no library call, so args is left untouched and the result is true.
		case CMD_VOPENTERM:
			break;
		case CMD_VCLOSETERM:
			break;
		// In every case argument 0 is the comarea. The remaining arguments are mapped by position
		// to 2-byte shorts, strings sized to their arrays, or wider numerics.
		case CMD_VSHOWFORM:
			if (isTrace()) trace("command=VSHOWFORM");
			libcall = new VSHOWFORM();
			parms[0] = getComareaDatatype(args[0]);
			break;
		case CMD_VPLACECURSOR:
			if (isTrace()) trace("command=VPLACECURSOR");
			libcall = new VPLACECURSOR();
			parms[0] = getComareaDatatype(args[0]);
			parms[1] = getShortDatatype(args[1]);
			break;
		case CMD_VREADFIELDS:
			if (isTrace()) trace("command=VREADFIELDS");
			libcall = new VREADFIELDS();
			parms[0] = getComareaDatatype(args[0]);
			break;
		case CMD_VOPENFORMF:
			if (isTrace()) trace("command=VOPENFORMF"); 
			libcall = new VOPENFORMF();
			parms[0] = getComareaDatatype(args[0]);
			parms[1] = getCharPointerDatatype(args[1]);
			break;
		case CMD_VCLOSEFORMF:
			if (isTrace()) trace("command=VCLOSEFORMF");
			libcall = new VCLOSEFORMF();
			parms[0] = getComareaDatatype(args[0]);
			break;
		case CMD_VGETFIELDINFO:
			if (isTrace()) trace("command=VGETFIELDINFO");
			libcall = new VGETFIELDINFO();
			parms[0] = getComareaDatatype(args[0]);
			parms[1] = getCharPointerDatatype(args[1]);
			parms[2] = getShortDatatype(args[2]);
			break;
		case CMD_VGETFILEINFO:
			if (isTrace()) trace("command=VGETFILEINFO");
			libcall = new VGETFILEINFO();
			parms[0] = getComareaDatatype(args[0]);
			parms[1] = getCharPointerDatatype(args[1]);
			parms[2] = getShortDatatype(args[2]);
			break;
		case CMD_VGETFORMINFO:
			if (isTrace()) trace("command=VGETFORMINFO");
			libcall = new VGETFORMINFO();
			parms[0] = getComareaDatatype(args[0]);
			parms[1] = getCharPointerDatatype(args[1]);
			parms[2] = getShortDatatype(args[2]);
			break;
		case CMD_VGETNEXTFORM:
			if (isTrace()) trace("command=VGETNEXTFORM");
			libcall = new VGETNEXTFORM();
			parms[0] = getComareaDatatype(args[0]);
			break;
		case CMD_VCHANGEFIELD:
			if (isTrace()) trace("command=VCHANGEFIELD");
			libcall = new VCHANGEFIELD();
			parms[0] = getComareaDatatype(args[0]);
			parms[1] = getCharPointerDatatype(args[1]);
			parms[2] = getShortDatatype(args[2]);
			break;
		case CMD_VPRINTFORM:
			if (isTrace()) trace("command=VPRINTFORM");
			libcall = new VPRINTFORM();
			parms[0] = getComareaDatatype(args[0]);
			parms[1] = getShortDatatype(args[1]);
			parms[2] = getShortDatatype(args[2]);
			break;
		case CMD_VPRINTSCREEN:
			if (isTrace()) trace("command=VPRINTSCREEN");
			libcall = new VPRINTSCREEN();
			parms[0] = getComareaDatatype(args[0]);
			parms[1] = getShortDatatype(args[1]);
			break;
		case CMD_VINITFORM:
			if (isTrace()) trace("command=VINITFORM");
			libcall = new VINITFORM();
			parms[0] = getComareaDatatype(args[0]);
			break;
		case CMD_VFIELDEDITS:
			if (isTrace()) trace("command=VFIELDEDITS");
			libcall = new VFIELDEDITS();
			parms[0] = getComareaDatatype(args[0]);
			break;
		case CMD_VFINISHFORM:
			if (isTrace()) trace("command=VFINISHFORM");
			libcall = new VFINISHFORM();
			parms[0] = getComareaDatatype(args[0]);
			break;
		case CMD_VGETBUFFER:
			if (isTrace()) trace("command=VGETBUFFER");
			libcall = new VGETBUFFER();
			parms[0] = getComareaDatatype(args[0]);
			parms[1] = getCharPointerDatatype(args[1]);
			parms[2] = getShortDatatype(args[2]);
			break;
		case CMD_VPUTBUFFER:
			if (isTrace()) trace("command=VPUTBUFFER");
			libcall = new VPUTBUFFER();
			parms[0] = getComareaDatatype(args[0]);
			parms[1] = getCharPointerDatatype(args[1]);
			parms[2] = getShortDatatype(args[2]);
			break;
		// Six arguments: comarea, a short, a string buffer, then three shorts. VPUTFIELD below
		// uses the same layout.
		case CMD_VGETFIELD:
			if (isTrace()) trace("command=VGETFIELD");
			libcall = new VGETFIELD();
			parms[0] = getComareaDatatype(args[0]);
			parms[1] = getShortDatatype(args[1]);
			parms[2] = getCharPointerDatatype(args[2]);
			parms[3] = getShortDatatype(args[3]);
			parms[4] = getShortDatatype(args[4]);
			parms[5] = getShortDatatype(args[5]);
			break;
		case CMD_VPUTFIELD:
			if (isTrace()) trace("command=VPUTFIELD");
			libcall = new VPUTFIELD();
			parms[0] = getComareaDatatype(args[0]);
			parms[1] = getShortDatatype(args[1]);
			parms[2] = getCharPointerDatatype(args[2]);
			parms[3] = getShortDatatype(args[3]);
			parms[4] = getShortDatatype(args[4]);
			parms[5] = getShortDatatype(args[5]);
			break;
		case CMD_VERRMSG:
			if (isTrace()) trace("command=VERRMSG");
			libcall = new VERRMSG();
			parms[0] = getComareaDatatype(args[0]);
			parms[1] = getCharPointerDatatype(args[1]);
			parms[2] = getShortDatatype(args[2]);
			parms[3] = getShortDatatype(args[3]);
			break;
		case CMD_VSETERROR:
			if (isTrace()) trace("command=VSETERROR");
			libcall = new VSETERROR();
			parms[0] = getComareaDatatype(args[0]);
			parms[1] = getShortDatatype(args[1]);
			parms[2] = getCharPointerDatatype(args[2]);
			parms[3] = getShortDatatype(args[3]);
			break;
		case CMD_VGETKEYLABELS:
			if (isTrace()) trace("command=VGETKEYLABELS");
			libcall = new VGETKEYLABELS();
			parms[0] = getComareaDatatype(args[0]);
			parms[1] = getShortDatatype(args[1]);
			parms[2] = getShortDatatype(args[2]);
			parms[3] = getCharPointerDatatype(args[3]);
			break;
		case CMD_VSETKEYLABEL:
			if (isTrace()) trace("command=VSETKEYLABEL");
			libcall = new VSETKEYLABEL();
			parms[0] = getComareaDatatype(args[0]);
			parms[1] = getShortDatatype(args[1]);
			parms[2] = getShortDatatype(args[2]);
			parms[3] = getCharPointerDatatype(args[3]);
			break;
		case CMD_VSETKEYLABELS:
			if (isTrace()) trace("command=VSETKEYLABELS");
			libcall = new VSETKEYLABELS();
			parms[0] = getComareaDatatype(args[0]);
			parms[1] = getShortDatatype(args[1]);
			parms[2] = getShortDatatype(args[2]);
			parms[3] = getCharPointerDatatype(args[3]);
			break;
		case CMD_VPUTWINDOW:
			if (isTrace()) trace("command=VPUTWINDOW");
			libcall = new VPUTWINDOW();
			parms[0] = getComareaDatatype(args[0]);
			parms[1] = getCharPointerDatatype(args[1]);
			parms[2] = getShortDatatype(args[2]);
			break;
		case CMD_VGETLANG:
			if (isTrace()) trace("command=VGETLANG");
			libcall = new VGETLANG();
			parms[0] = getComareaDatatype(args[0]);
			parms[1] = getShortDatatype(args[1]);
			break;
		case CMD_VSETLANG:
			if (isTrace()) trace("command=VSETLANG");
			libcall = new VSETLANG();
			parms[0] = getComareaDatatype(args[0]);
			parms[1] = getShortDatatype(args[1]);
			parms[2] = getShortDatatype(args[2]);
			break;
		case CMD_VTURNOFF:
			if (isTrace()) trace("command=VTURNOFF");
			libcall = new VTURNOFF();
			parms[0] = getComareaDatatype(args[0]);
			break;
		case CMD_VTURNON:
			if (isTrace()) trace("command=VTURNON");
			libcall = new VTURNON();
			parms[0] = getComareaDatatype(args[0]);
			parms[1] = getCharPointerDatatype(args[1]);
			break;
		case CMD_VGETINT:
			if (isTrace()) trace("command=VGETINT");
			libcall = new VGETINT();
			parms[0] = getComareaDatatype(args[0]);
			parms[1] = getShortDatatype(args[1]);
			parms[2] = getShortDatatype(args[2]);
			break;
		// Differs from VGETINT only in the third argument, which is read as a 4-byte int instead
		// of a short. VPUTDINT mirrors VPUTINT in the same way.
		case CMD_VGETDINT:
			if (isTrace()) trace("command=VGETDINT");
			libcall = new VGETDINT();
			parms[0] = getComareaDatatype(args[0]);
			parms[1] = getShortDatatype(args[1]);
			parms[2] = getIntDatatype(args[2]);
			break;
		// Packed and zoned values share one layout: comarea, short, string, short, short. The
		// value itself travels as a string, not as a numeric wrapper.
		case CMD_VGETPACKED:
			if (isTrace()) trace("command=VGETPACKED");
			libcall = new VGETPACKED();
			parms[0] = getComareaDatatype(args[0]);
			parms[1] = getShortDatatype(args[1]);
			parms[2] = getCharPointerDatatype(args[2]);
			parms[3] = getShortDatatype(args[3]);
			parms[4] = getShortDatatype(args[4]);
			break;
		case CMD_VGETZONED:
			if (isTrace()) trace("command=VGETZONED");
			libcall = new VGETZONED();
			parms[0] = getComareaDatatype(args[0]);
			parms[1] = getShortDatatype(args[1]);
			parms[2] = getCharPointerDatatype(args[2]);
			parms[3] = getShortDatatype(args[3]);
			parms[4] = getShortDatatype(args[4]);
			break;
		// The third argument is 4 bytes read as a real. In VGETLONG below it is 8 bytes read as a
		// long.
		case CMD_VGETREAL:
			if (isTrace()) trace("command=VGETREAL");
			libcall = new VGETREAL();
			parms[0] = getComareaDatatype(args[0]);
			parms[1] = getShortDatatype(args[1]);
			parms[2] = getRealDatatype(args[2]);
			break;
		case CMD_VGETLONG:
			if (isTrace()) trace("command=VGETLONG");
			libcall = new VGETLONG();
			parms[0] = getComareaDatatype(args[0]);
			parms[1] = getShortDatatype(args[1]);
			parms[2] = getLongDatatype(args[2]);
			break;
		// The date travels as a string sized by its array, not as a numeric wrapper.
		case CMD_VGETYYMMDD:
			if (isTrace()) trace("command=VGETYYMMDD");
			libcall = new VGETYYMMDD();
			parms[0] = getComareaDatatype(args[0]);
			parms[1] = getShortDatatype(args[1]);
			parms[2] = getCharPointerDatatype(args[2]);
			break;
		case CMD_VPUTINT:
			if (isTrace()) trace("command=VPUTINT");
			libcall = new VPUTINT();
			parms[0] = getComareaDatatype(args[0]);
			parms[1] = getShortDatatype(args[1]);
			parms[2] = getShortDatatype(args[2]);
			break;
		case CMD_VPUTDINT:
			if (isTrace()) trace("command=VPUTDINT");
			libcall = new VPUTDINT();
			parms[0] = getComareaDatatype(args[0]);
			parms[1] = getShortDatatype(args[1]);
			parms[2] = getIntDatatype(args[2]);
			break;
		case CMD_VPUTPACKED:
			if (isTrace()) trace("command=VPUTPACKED");
			libcall = new VPUTPACKED();
			parms[0] = getComareaDatatype(args[0]);
			parms[1] = getShortDatatype(args[1]);
			parms[2] = getCharPointerDatatype(args[2]);
			parms[3] = getShortDatatype(args[3]);
			parms[4] = getShortDatatype(args[4]);
			break;
		case CMD_VPUTZONED:
			if (isTrace()) trace("command=VPUTZONED");
			libcall = new VPUTZONED();
			parms[0] = getComareaDatatype(args[0]);
			parms[1] = getShortDatatype(args[1]);
			parms[2] = getCharPointerDatatype(args[2]);
			parms[3] = getShortDatatype(args[3]);
			parms[4] = getShortDatatype(args[4]);
			break;
		case CMD_VPUTREAL:
			if (isTrace()) trace("command=VPUTREAL");
			libcall = new VPUTREAL();
			parms[0] = getComareaDatatype(args[0]);
			parms[1] = getShortDatatype(args[1]);
			parms[2] = getRealDatatype(args[2]);
			break;
		case CMD_VPUTLONG:
			if (isTrace()) trace("command=VPUTLONG");
			libcall = new VPUTLONG();
			parms[0] = getComareaDatatype(args[0]);
			parms[1] = getShortDatatype(args[1]);
			parms[2] = getLongDatatype(args[2]);
			break;
		case CMD_VPUTYYMMDD:
			if (isTrace()) trace("command=VPUTYYMMDD");
			libcall = new VPUTYYMMDD();
			parms[0] = getComareaDatatype(args[0]);
			parms[1] = getShortDatatype(args[1]);
			parms[2] = getCharPointerDatatype(args[2]);
			break;
		// Unknown codes return false before any call is made or any argument is read.
		default:
			return false;
		}
		// Null here only for VOPENTERM and VCLOSETERM, since every other case that breaks has set
		// libcall.
		if (libcall != null) {
			try {
				libcall.call(reference, parms);
				// Writes each parameter back into the array it came from, so the caller sees the
				// results in place. The write uses the array's own length, so for the cached
				// comarea it copies only as many bytes as this call's array holds, even when the
				// wrapper is larger.
				for (int i=0; i<numArgs; i++) {
					byte[] bytes = args[i];
					int numBytes = bytes.length;
					parms[i].toByteArray(bytes, 0, numBytes);
				}
				// The dump shows parms[0], the comarea wrapper, after the call.
				if (isTrace() && parms.length > 0) {
					trace("comarea bytes:");
					hexDump((parms[0]).toByteArray());
				}
			} catch (Throwable t) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Renders length bytes from start as text, replacing anything outside printable ASCII
	 * 0x20..0x7E with '.'. The 0xFF mask reads each byte as 0..255 before the range test.
	 */
	private String getPrintableString(byte[] bytes, int start, int length) {
		char[] chars = new char[length];
		int b;
		for (int i=0; i<length; i++) {
			b = bytes[start++] & 0xFF;
			if (b < 0x20 || b > 0x7E) {
				chars[i] = '.';
			} else {
				chars[i] = (char) b;
			}
		}
		return new String(chars);
	}

	/**
	 * Prints 16 bytes per row as two-digit hex followed by their text form; a null array prints
	 * nothing.
	 */
	private void hexDump(byte[] bytes) {
		if (bytes == null) {
			return;
		}
		int i = 0;
		int size = bytes.length;
		// Padding, in 3-character cells, that lines up the text of the last row under the full
		// rows. It is 16 - size % 16, so it is never 0: for 20 bytes it is 12, giving 36 spaces
		// before the text of bytes 16..19, and for 32 bytes it is 16.
		int remainder = (16 - (size % 16));
		while (i < size) {
			// At the start of each new row, finishes the previous row by printing the text of its
			// 16 bytes, which ends the line.
			if (i != 0 && i%16 == 0) {
				System.out.println(getPrintableString(bytes, i-16, 16));
			}
			String hexString = Integer.toHexString(bytes[i] & 0xFF);
			// Pads single hex digits, so 0x0A prints as 0a.
			while (hexString.length() < 2) {
				hexString = "0" + hexString;
			}
			System.out.print(hexString + " ");
			i++;
		}
		// print out the last partial line
		if (i != 0 && i%16 == 0) {
			System.out.println(getPrintableString(bytes, i-16, 16));
		}
		// Always true given how remainder is computed. When size is a multiple of 16, as with 32
		// bytes, this prints 48 spaces and an empty text part, because the last full row's text
		// was already printed above.
		if (remainder > 0) {
			for (int j=0; j<remainder; j++) {
				System.out.print("   ");
			}
			// Starts at the first byte of the partial row: for 20 bytes, size - size % 16 is 16
			// and the length is 4.
			System.out.println(getPrintableString(bytes, size-size%16, size%16));
		} else {
			System.out.println("");
		}
	}

	public static void main(String[] args) {

		System.out.println("ViewJClient v" + MAJOR_VERSION + "." + MINOR_VERSION);
		System.out.println("Copyright (C) 2010-2025 Example Software.  All Rights Reserved.");

		final String host;
		final String portNumber;
		// Three arguments count only when the third is "trace", compared case-insensitively. Any
		// other third argument, or any other argument count, falls to the usage text.
		if (args.length == 3 && args[2] != null && args[2].equalsIgnoreCase("trace")) {
			host = args[0];
			portNumber = args[1];
			setTrace(true);
		} else if (args.length == 2) {
			host = args[0];
			portNumber = args[1];
		} else {
			System.out.println("");
			System.out.println("Syntax:");
			System.out.println("<java> com.welbenex.viewj.remote.ViewJClient <hostname> <portnumber>");
			System.out.println("or");
			System.out.println("<java> com.welbenex.viewj.remote.ViewJClient <hostname> <portnumber> trace");
			System.exit(0);
			// Never reached after System.exit. The assignments are still needed because host and
			// portNumber are final locals that the compiler requires to be definitely assigned on
			// every path.
			host = null;
			portNumber = "4569";
		}
		int temp;
		// A port that does not parse as an integer after trimming falls back to 4569 instead of
		// stopping.
		try {
			temp = Integer.parseInt(portNumber.trim());
		} catch (Exception e) {
			temp = 4569;
		}
		final int port = temp;

		// The daemon thread reconnects forever: each time a connection ends, a new client is built
		// with the next id. Being a daemon, it does not keep the JVM alive once main ends.
		Thread client = new Thread(new Runnable() {
			@Override
			public void run() {
				ViewJClient viewJClient;
				while (true) {
					viewJClient = new ViewJClient(host, port);
					// activate and waitForEnd run in this order on each new client, and the loop
					// builds the next client only after waitForEnd returns.
					viewJClient.activate();
					viewJClient.waitForEnd();
				}
			}
		});
		client.setDaemon(true);
		client.start();

		BufferedReader console = null;
		try {
			console = new BufferedReader(new InputStreamReader(System.in));
			while (true) {
				// Commands go by their first letter after upper-casing, so "quit", "q" and "Q" all
				// exit, and any other input is ignored. At end of input readLine returns null,
				// toUpperCase throws, and the empty catch ends the loop and main.
				String command = console.readLine().toUpperCase();
				if (command.startsWith("Q")) {
					// Exits the whole JVM at once, which ends the client thread too.
					System.exit(0);
				} else if (command.startsWith("T")) {
					// Flips the shared static flag, so the running client and every later one see
					// the change.
					toggleTrace();
				} else if (command.startsWith("H") || command.startsWith("?")) {
					System.out.println("");
					System.out.println("ViewJClient Help:");
					System.out.println("");
					System.out.println("T    Enable/disable tracing.");
					System.out.println("Q    Quit ViewJClient.");
					System.out.println("");
				}
			}
		} catch (Exception e) {
		}
	}
}

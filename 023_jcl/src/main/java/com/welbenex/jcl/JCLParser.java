/*
 * Parses JCL by reading every card into a list and walking it with one cursor, pos. nextStatement
 * folds cards into statements, joining continuations and skipping comment cards, and statement
 * dispatches each by its operation to a handler. Each handler builds a card object and attaches it
 * to the current step, procedure or job, chosen from the shared fields step, proc, job,
 * inInstreamProc and forProc, while ifStack gives each new card its enclosing IF or ELSE. The dd
 * handler also advances pos itself to consume in-stream data. processJob fills a JobCard, while
 * processProc and processInclude fill a ProcCard; processInclude also presets the step so an
 * included member's DDs join it.
 */
package com.welbenex.jcl;

import com.welbenex.ebp.EBP;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

/**
 * Parser of z/OS JCL: a job (JOB, EXEC, DD, PROC/PEND, SET, IF/THEN/ELSE/ENDIF, INCLUDE,
 * JCLLIB, OUTPUT, CNTL/ENDCNTL, JES2 "/*" commands, in-stream data), a cataloged procedure or an
 * INCLUDE member. Statements are continued on the next card after a comma (or inside a quoted
 * value); columns 72-80 are ignored. Errors are added to the error list as
 * "line:column:message", the line being the 1-based number of the card in the job's card list.
 */
public class JCLParser {

	/** One statement: its name, operation and operand text, and the card it starts on. */
	static class Stmt {
		/**
		 * Index into cards, 0-based. Errors and card numbers add cardOffset to it.
		 */
		int card;
		String name;
		String op;
		String operands = "";
		boolean inStreamComment;
	}

	/** A parsed operand: keyword (null for a positional) and value. */
	static class Operand {
		final String key;
		final String value;

		Operand(String key, String value) {
			this.key = key;
			this.value = value;
		}
	}

	private final int jobId;
	private final LinkedList<String> errors;
	/**
	 * Added to every card index, so numbers count within the enclosing job when parsing a
	 * procedure or INCLUDE member.
	 */
	private final int cardOffset;
	private final List<String> cards = new ArrayList<>();
	/**
	 * Index of the next unread card. nextStatement advances it, dd advances it while reading
	 * in-stream data, and the null statement moves it to the end.
	 */
	private int pos;

	private JobCard job;
	private ProcCard proc;           // in-stream PROC, catalogued PROC or INCLUDE member
	private StepCard step;
	/**
	 * Last DD attached to a step or the job. EXEC resets it, and dd reads it only for its
	 * concatenation check.
	 */
	private DDCard lastDD;
	/**
	 * Open CNTL group, set by CNTL and cleared by ENDCNTL and EXEC.
	 */
	private CNTLGroup cntl;
	/**
	 * Open IF and ELSE cards, innermost on top. in() passes the top as the enclosing card to each
	 * new card.
	 */
	private final Deque<IfThenElseCard> ifStack = new ArrayDeque<>();
	/**
	 * True for processProc and processInclude. It routes steps, SETs and OUTPUTs to proc, rejects
	 * JOB, and lets PEND pass without error.
	 */
	private boolean forProc;

	private JCLParser(int jobId, LinkedList<String> errors, int cardOffset) {
		this.jobId = jobId;
		// Without a caller list, errors go to a private list the caller never sees.
		this.errors = errors == null ? new LinkedList<>() : errors;
		this.cardOffset = cardOffset;
	}

	// ===================== entry points =====================================

	public static JobCard processJob(Integer jobId, EchoInputStream eis, LinkedList<String> errors) {
		JCLParser p = new JCLParser(jobId == null ? 0 : jobId, errors, 0);
		// A null stream or a read failure returns null. The IOException is recorded at card 1,
		// column 0.
		if (!p.read(eis)) return null;
		p.job = new JobCard(p.jobId);
		p.job.setJobFlavor(JobCard.Flavor.JCL);
		p.parse();
		return p.job;
	}

	public static ProcCard processProc(int jobId, EchoInputStream eis, LinkedList<String> errors, int cardOffset) {
		JCLParser p = new JCLParser(jobId, errors, cardOffset);
		if (!p.read(eis)) return null;
		p.forProc = true;
		p.proc = new ProcCard(null, null);
		p.parse();
		return p.proc;
	}

	public static ProcCard processInclude(int jobId, InputStream is, LinkedList<String> errors, int cardOffset, StepCard inStep) {
		JCLParser p = new JCLParser(jobId, errors, cardOffset);
		if (!p.read(is)) return null;
		p.forProc = true;
		p.proc = new ProcCard(null, null);
		// Presetting step makes DDs in the member attach to the calling step. An EXEC in the
		// member replaces it.
		p.step = inStep;
		p.parse();
		return p.proc;
	}

	private boolean read(InputStream is) {
		if (is == null) return false;
		try {
			// An EchoInputStream supplies cards itself. Any other stream is read as lines in the
			// platform default charset.
			if (is instanceof EchoInputStream eis) {
				for (String c = eis.readCard(); c != null; c = eis.readCard()) cards.add(c);
			} else {
				BufferedReader r = new BufferedReader(new InputStreamReader(is, Charset.defaultCharset()));
				for (String c = r.readLine(); c != null; c = r.readLine()) cards.add(c);
			}
			return true;
		} catch (IOException e) {
			error(0, 0, e.getMessage());
			return false;
		}
	}

	private void error(int cardIndex, int col, String text) {
		// cardOffset 10 and cardIndex 4 give the prefix "15:col:".
		errors.add((cardOffset + cardIndex + 1) + ":" + col + ":" + EBP.log(false, "HCI002E", text));
	}

	// ===================== cards to statements ==============================

	/** The text of a card up to column 71, without the sequence columns. */
	private static String field(String card) {
		// Keeps columns 1-71 and drops the sequence columns 72-80. Shorter cards are unchanged.
		if (card.length() > 71) card = card.substring(0, 71);
		return card;
	}

	/** Removes the comment after the operands (text after the first blank outside quotes). */
	static String[] operandsAndOpenQuote(String text) {
		boolean q = false;
		int depth = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\'') q = !q;
			else if (!q && c == '(') depth++;
			else if (!q && c == ')') depth--;
			else if (!q && c == ' ') return new String[] { text.substring(0, i), "" };
		}
		// Returns the operands and "Q" if a quote is still open. "DSN=A.B,DISP=SHR  TEXT" gives
		// "DSN=A.B,DISP=SHR" and "". "PARM='A B" gives the whole text and "Q", since blanks inside
		// quotes do not end it.
		return new String[] { text, q ? "Q" : "" };
	}

	/** The next statement, or null at the end of the cards. */
	private Stmt nextStatement() {
		while (pos < cards.size()) {
			int idx = pos;
			String card = field(cards.get(pos++));
			if (card.startsWith("//*")) continue;
			if (card.startsWith("/*")) {
				Stmt s = new Stmt();
				s.card = idx;
				s.op = "/*";
				s.operands = card.substring(2).trim();
				return s;
			}
			// Any other card outside in-stream data is reported and skipped.
			if (!card.startsWith("//")) {
				error(idx, 1, "CARD OUT OF PLACE: " + card.trim());
				continue;
			}
			Stmt s = new Stmt();
			s.card = idx;
			String rest = card.substring(2);
			// A "//" card with nothing after it is the null statement, which ends parsing.
			if (rest.trim().isEmpty()) {
				s.op = "//";
				return s;
			}
			int i = 0;
			// A name exists only when column 3 is nonblank. Otherwise s.name stays null.
			if (rest.charAt(0) != ' ') {
				while (i < rest.length() && rest.charAt(i) != ' ') i++;
				s.name = rest.substring(0, i);
			}
			while (i < rest.length() && rest.charAt(i) == ' ') i++;
			int j = i;
			while (j < rest.length() && rest.charAt(j) != ' ') j++;
			// "//STEP1 EXEC PGM=X" gives name STEP1, op EXEC and text "PGM=X".
			s.op = rest.substring(i, j).toUpperCase();
			while (j < rest.length() && rest.charAt(j) == ' ') j++;
			String text = rest.substring(j);
			if (s.op.equals("IF")) {
				// the condition may contain blanks: everything up to THEN (continued cards too)
				StringBuilder b = new StringBuilder(text.trim());
				// Following "// " cards are appended until THEN appears as a word. A card not
				// starting with "// " stops the search.
				while (!b.toString().toUpperCase().matches(".*\\bTHEN\\b.*") && pos < cards.size() && field(cards.get(pos)).startsWith("// ")) {
					b.append(' ').append(field(cards.get(pos++)).substring(2).trim());
				}
				s.operands = b.toString();
				return s;
			}
			String[] oq = operandsAndOpenQuote(text);
			StringBuilder ops = new StringBuilder(oq[0]);
			boolean openQuote = !oq[1].isEmpty();
			// continuation: operand field ends with a comma, or a quoted value runs on
			while ((openQuote || ops.length() > 0 && ops.charAt(ops.length() - 1) == ',') && pos < cards.size()) {
				String next = field(cards.get(pos));
				if (!next.startsWith("//") || next.startsWith("//*") && !openQuote) {
					if (next.startsWith("//*")) {
						pos++;
						continue;
					}
					break;
				}
				pos++;
				// Inside an open quote, text from the first nonblank after "//" is glued on
				// directly and the whole string is rescanned. "PARM='A," followed by "//   B'"
				// gives "PARM='A,B'".
				if (openQuote) {
					String cont = next.substring(2);
					int k = 0;
					while (k < cont.length() && cont.charAt(k) == ' ') k++;
					String all = ops + cont.substring(k);
					String[] r = operandsAndOpenQuote(all);
					ops = new StringBuilder(r[0]);
					openQuote = !r[1].isEmpty();
				} else {
					// Without an open quote, each continuation's operands are appended to the text
					// ending in a comma. "DSN=X," followed by "//   DISP=SHR" gives
					// "DSN=X,DISP=SHR".
					String cont = next.substring(2).trim();
					String[] r = operandsAndOpenQuote(cont);
					ops.append(r[0]);
					openQuote = !r[1].isEmpty();
				}
			}
			// A quote still open when the cards run out is reported against the statement's first
			// card.
			if (openQuote) error(idx, 1, "UNBALANCED QUOTES");
			s.operands = ops.toString();
			return s;
		}
		return null;
	}

	/** Splits operands at top-level commas into keyword=value and positional operands. */
	static List<Operand> operands(String text) {
		// "*,DLM=$$" gives a positional "*" and the keyword DLM with value "$$".
		List<Operand> l = new ArrayList<>();
		for (String item : split(text)) {
			int eq = keywordEnd(item);
			if (eq > 0) l.add(new Operand(item.substring(0, eq).toUpperCase(), item.substring(eq + 1)));
			else l.add(new Operand(null, item));
		}
		return l;
	}

	private static int keywordEnd(String item) {
		for (int i = 0; i < item.length(); i++) {
			char c = item.charAt(i);
			if (c == '=') return i;
			// Keywords may hold letters, digits, @, #, $ and '.', so "PARM.STEP1=X" gives key
			// "PARM.STEP1". Any other character before '=' makes the item positional, as does a
			// leading '=' (index 0 is not > 0 in operands).
			if (!(Character.isLetterOrDigit(c) || c == '@' || c == '#' || c == '$' || c == '.')) return -1;
		}
		return -1;
	}

	/** Top-level comma separated items (parentheses and quotes respected). */
	static List<String> split(String text) {
		List<String> l = new ArrayList<>();
		// Null or empty text gives no items. A trailing comma gives a final empty item: "A," gives
		// "A" and "".
		if (text == null || text.isEmpty()) return l;
		int depth = 0;
		boolean q = false;
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\'') q = !q;
			else if (!q && c == '(') depth++;
			else if (!q && c == ')') depth--;
			else if (!q && depth == 0 && c == ',') {
				l.add(text.substring(start, i));
				start = i + 1;
			}
		}
		l.add(text.substring(start));
		return l;
	}

	/** The items of a parenthesised list ("(a,b)" gives a, b; "a" gives a). */
	static List<String> sub(String value) {
		if (value == null) return new ArrayList<>();
		// Strips the parentheses only when both ends have them. "(NEW,CATLG)" gives NEW and CATLG.
		if (value.startsWith("(") && value.endsWith(")")) return split(value.substring(1, value.length() - 1));
		List<String> l = new ArrayList<>();
		l.add(value);
		return l;
	}

	static String unquote(String v) {
		// "'IT''S'" gives "IT'S". Text not enclosed in quotes, or shorter than two characters, is
		// returned as is.
		if (v != null && v.length() >= 2 && v.startsWith("'") && v.endsWith("'")) return v.substring(1, v.length() - 1).replace("''", "'");
		return v;
	}

	private static String item(List<String> l, int i) {
		// Null past the end, which callers read as an omitted subparameter.
		if (i >= l.size()) return null;
		return l.get(i).trim();
	}

	// ===================== statements =======================================

	private IfThenElseCard in() {
		// Null outside any IF, so top-level cards get no enclosing card.
		return ifStack.peek();
	}

	private void parse() {
		for (Stmt s = nextStatement(); s != null; s = nextStatement()) {
			try {
				statement(s);
			} catch (RuntimeException e) {
				error(s.card, 1, "STATEMENT " + s.op + " NOT UNDERSTOOD: " + e.getMessage());
			}
		}
		// Reported at the last card.
		if (!ifStack.isEmpty()) error(cards.size() - 1, 1, "IF WITHOUT ENDIF");
	}

	private void statement(Stmt s) {
		switch (s.op) {
			case "//":
				pos = cards.size();
				return;
			case "/*":
				jes2(s);
				return;
			case "JOB": job(s); return;
			case "EXEC": exec(s); return;
			case "DD": dd(s); return;
			case "PROC": procStart(s); return;
			case "PEND": procEnd(s); return;
			case "SET": set(s); return;
			case "IF": ifStatement(s); return;
			case "ELSE": elseStatement(s); return;
			case "ENDIF": endif(s); return;
			case "INCLUDE": include(s); return;
			case "JCLLIB": jcllib(s); return;
			case "OUTPUT": output(s); return;
			// The CNTL group joins the current step, else the job. In either case it stays in cntl
			// until ENDCNTL or EXEC.
			case "CNTL": cntl = new CNTLGroup(in(), s.name); cntl.cardNumber(cardOffset + s.card); if (step != null) step.add(cntl); else if (job != null) job.add(cntl); return;
			case "ENDCNTL": cntl = null; return;
			// These operations are accepted and have no effect.
			case "XMIT":
			case "COMMAND":
			case "JOBGROUP":
				return;
			default:
				error(s.card, 3, "UNKNOWN OPERATION " + s.op);
		}
	}

	private void job(Stmt s) {
		if (job == null) {
			// job is null in procedure and INCLUDE parsing, so JOB is an error there. In
			// processJob, a second JOB sets values on the same JobCard again.
			error(s.card, 3, "JOB STATEMENT NOT ALLOWED HERE");
			return;
		}
		job.cardNumber(cardOffset + s.card);
		job.setJobName(s.name);
		int positional = 0;
		for (Operand o : operands(s.operands)) {
			String v = o.value;
			if (o.key == null) {
				// The first positional is the accounting field and the second the programmer name.
				// An empty first item still counts, so ",'NAME'" gives an empty accounting field.
				if (positional == 0) job.setJobAcctinfo(v);
				else if (positional == 1) job.setJobProgrammer(v);
				positional++;
				continue;
			}
			switch (o.key) {
				case "CLASS": job.setJobClass(v); break;
				case "MSGCLASS": job.setJobMsgClass(v); break;
				case "MSGLEVEL": {
					List<String> l = sub(v);
					// An omitted part defaults to 1: "(,0)" gives 1 and 0, and "2" gives 2 and 1.
					job.setJobMsgLevel(item(l, 0) == null || item(l, 0).isEmpty() ? "1" : item(l, 0), item(l, 1) == null ? "1" : item(l, 1));
					break;
				}
				case "NOTIFY": job.setJobNotify(v); break;
				case "USER": job.setJobUser(v); break;
				case "PASSWORD": job.setJobPassword(unquote(sub(v).get(0))); break;
				case "TIME": { List<String> l = sub(v); job.setJobTime(item(l, 0), item(l, 1)); break; }
				case "TYPRUN":
					try {
						// The value must name a TypRun constant after uppercasing. Anything else
						// is reported.
						job.setJobTypRun(JobCard.TypRun.valueOf(v.toUpperCase()));
					} catch (IllegalArgumentException e) {
						error(s.card, 3, "TYPRUN=" + v + " IS NOT VALID");
					}
					break;
				case "RESTART": {
					String r = sub(v).get(0);
					int dot = r.indexOf('.');
					// "(STEP.PROCSTEP,CHK)" gives STEP, PROCSTEP and CHK. "STEP" gives STEP and
					// two nulls.
					job.setJobRestart(dot < 0 ? r : r.substring(0, dot), dot < 0 ? null : r.substring(dot + 1), item(sub(v), 1));
					break;
				}
				case "COND": jobCond(s, v); break;
				case "REGION": {
					// A bare number is taken as kilobytes: 4096 becomes "4096K".
					job.setStepMemory(v.endsWith("K") || v.endsWith("M") || v.endsWith("G") ? v : v + "K", null);
					break;
				}
				default: break;
			}
		}
	}

	private void jobCond(Stmt s, String v) {
		List<String> l = sub(v);
		// A single test such as (4,LT) splits into "4" and "LT" and is rewrapped as "(4,LT)".
		// "((4,LT),(8,EQ))" already yields one item per test.
		if (l.size() >= 2 && !l.get(0).startsWith("(")) l = List.of("(" + v.substring(1, v.length() - 1) + ")");
		for (String c : l) {
			if ("EVEN".equals(c)) { job.setJobCond(StepCard.StepCardCondOperator.EVEN); continue; }
			if ("ONLY".equals(c)) { job.setJobCond(StepCard.StepCardCondOperator.ONLY); continue; }
			List<String> t = sub(c);
			try {
				// A test missing its operator throws here and is reported as an invalid COND.
				job.setJobCond(Expression.RelationalOperator.valueOf(t.get(1).trim()), t.get(0).trim());
			} catch (RuntimeException e) {
				error(s.card, 3, "COND=" + v + " IS NOT VALID");
			}
		}
	}

	private void exec(Stmt s) {
		// EXEC is ignored when there is neither a job nor a procedure.
		if (job == null && proc == null) return;
		step = new StepCard(in(), jobId);
		step.cardNumber(cardOffset + s.card);
		step.setStepName(s.name == null ? "" : s.name);
		// Resetting these starts a fresh DD concatenation check and drops any open CNTL group.
		lastDD = null;
		cntl = null;
		boolean first = true;
		for (Operand o : operands(s.operands)) {
			String v = o.value;
			if (o.key == null) {
				// Only a positional appearing first names the procedure. first turns false after
				// any operand, so later positionals are ignored.
				if (first) step.setStepProc(v);
				first = false;
				continue;
			}
			first = false;
			String key = o.key;
			String suffix = null;
			// "PARM.STEP2" splits into key PARM and suffix STEP2, which applies the value to that
			// procedure step.
			int dot = key.indexOf('.');
			if (dot > 0) {
				suffix = key.substring(dot + 1);
				key = key.substring(0, dot);
			}
			switch (key) {
				case "PGM": step.setStepPgm(v); break;
				case "PROC": step.setStepProc(v); break;
				case "PARM": {
					String parm = v;
					// "('A','B')" gives "A,B", and "'X Y'" gives "X Y".
					if (parm.startsWith("(") && parm.endsWith(")")) {
						StringBuilder b = new StringBuilder();
						for (String p : sub(parm)) b.append(b.length() == 0 ? "" : ",").append(unquote(p));
						parm = b.toString();
					} else {
						parm = unquote(parm);
					}
					if (suffix == null) step.setStepParm(parm);
					else step.stepProcParms.put(suffix, parm); // PARM.procstep= goes to that PROC step
					break;
				}
				case "COND": stepCond(s, v, suffix); break;
				case "TIME": { List<String> l = sub(v); step.setStepTime(item(l, 0), item(l, 1)); break; }
				case "REGION":
				case "ACCT":
				case "ADDRSPC":
				case "DPRTY":
				case "DYNAMNBR":
				case "PERFORM":
				case "RD":
				case "MEMLIMIT":
				case "RLIMIT":
					break;
				default:
					// a symbolic parameter of the procedure
					if (step.stepProc != null) step.add(new NameValue(NameValue.SymType.PARAMETER, o.key).set(unquote(v)));
					else error(s.card, 3, "UNKNOWN KEYWORD " + o.key);
			}
		}
		if (step.stepPgm == null && step.stepProc == null) error(s.card, 3, "EXEC WITHOUT PGM OR PROC");
		// Steps go to proc when parsing a procedure or INCLUDE, when there is no job, or inside an
		// in-stream PROC. Otherwise they go to the job.
		if (proc != null && (forProc || job == null || inInstreamProc)) {
			proc.add(step);
		} else {
			job.add(step);
		}
	}

	/**
	 * True between PROC and PEND within a job. Steps, SETs and OUTPUTs then go to the in-stream
	 * procedure, and a DD before its first EXEC is rejected.
	 */
	private boolean inInstreamProc;

	private void stepCond(Stmt s, String v, String procStep) {
		List<String> l = sub(v);
		// "(4,LT,STEP1)" is one test and is rewrapped whole. "((4,LT),EVEN)" is already split into
		// tests.
		if (l.size() >= 2 && !l.get(0).startsWith("(") && !"EVEN".equals(l.get(0)) && !"ONLY".equals(l.get(0))) {
			l = List.of(v);
		}
		for (String c : l) {
			c = c.trim();
			if ("EVEN".equals(c)) { step.setStepCond(StepCard.StepCardCondOperator.EVEN); continue; }
			if ("ONLY".equals(c)) { step.setStepCond(StepCard.StepCardCondOperator.ONLY); continue; }
			List<String> t = sub(c);
			try {
				String stepName = item(t, 2);
				String inner = null;
				if (stepName != null && stepName.contains(".")) {
					inner = stepName.substring(stepName.indexOf('.') + 1);
					stepName = stepName.substring(0, stepName.indexOf('.'));
				}
				// COND=(rc,op,step.procstep): the step of the job and the step in its procedure
				step.setStepCond(Expression.RelationalOperator.valueOf(t.get(1).trim()), t.get(0).trim(),
						inner == null ? stepName : inner, inner == null ? null : stepName);
				// For COND.procstep= the override is recorded after each test.
				if (procStep != null) step.setStepCondOverride(procStep);
			} catch (RuntimeException e) {
				error(s.card, 3, "COND=" + v + " IS NOT VALID");
			}
		}
	}

	private void dd(Stmt s) {
		DDCard dd = new DDCard(in(), jobId);
		dd.cardNumber(cardOffset + s.card);
		String name = s.name;
		if (name != null) {
			int dot = name.indexOf('.');
			if (dot > 0) {
				// "PS1.SYSIN" gives procedure step override PS1 and DD name SYSIN. An unnamed DD
				// keeps a null name, marking a concatenation.
				dd.setDDProcStep(name.substring(0, dot));
				name = name.substring(dot + 1);
			}
			dd.setDDName(name);
		}
		boolean inStream = false;
		boolean data = false;
		String dlm = null;
		for (Operand o : operands(s.operands)) {
			String v = o.value;
			if (o.key == null) {
				switch (v) {
					case "*": inStream = true; break;
					case "DATA": inStream = true; data = true; break;
					case "DUMMY": dd.setDDDummy(); break;
					case "": break;
					default:
						// A positional "&X" records the dummy variable X, without the ampersand.
						if (v.startsWith("&")) dd.setDDDummyVar(v.substring(1));
						else error(s.card, 3, "UNKNOWN POSITIONAL " + v);
				}
				continue;
			}
			ddKeyword(s, dd, o.key, v);
			// DLM also passes through ddKeyword, where it has no effect; here it becomes the end
			// marker.
			if ("DLM".equals(o.key)) dlm = unquote(v);
		}
		if (inStream) {
			LinkedList<String> lines = new LinkedList<>();
			String end = dlm == null ? "/*" : dlm;
			while (pos < cards.size()) {
				String card = cards.get(pos);
				if (card.startsWith(end)) {
					pos++;
					break;
				}
				if (!data && dlm == null && card.startsWith("//")) break;
				lines.add(card);
				pos++;
			}
			dd.ddImmediate = true;
			dd.ddImmediateData = lines;
			if (dlm != null) dd.setDDImmediateDelimeter(dlm);
		}
		if (step != null) {
			// An unnamed DD with no earlier DD in the step is reported but still added.
			if (dd.ddName == null && lastDD == null && step.stepDDs.isEmpty()) {
				error(s.card, 3, "CONCATENATED DD WITHOUT A PRIOR DD");
			}
			step.add(dd);
			lastDD = dd;
		} else if (job != null && !inInstreamProc) {
			if (job.add(dd) && !"JOBLIB".equals(dd.ddName)) {
				error(s.card, 3, "DD STATEMENT BEFORE THE FIRST EXEC MUST BE JOBLIB");
			}
			lastDD = dd;
		} else {
			// This covers DDs before the first EXEC of an in-stream PROC and DDs in procedure
			// parsing before any step.
			error(s.card, 3, "DD STATEMENT OUTSIDE A STEP");
		}
	}

	private void ddKeyword(Stmt s, DDCard dd, String key, String v) {
		switch (key) {
			case "DSN":
			case "DSNAME": {
				String dsn = v;
				String member = null;
				int p = dsn.indexOf('(');
				// "LIB.SRC(MEM)" gives data set "LIB.SRC" and member "MEM". Requiring p > 0 leaves
				// a name starting with "(" whole.
				if (p > 0 && dsn.endsWith(")")) {
					member = dsn.substring(p + 1, dsn.length() - 1);
					dsn = dsn.substring(0, p);
				}
				dd.setDDDSN(unquote(dsn), member);
				dd.initAttrib("dsn");
				dd.setHourglass(dsn);
				break;
			}
			case "DISP": {
				List<String> l = sub(v);
				dd.setDDDisp(item(l, 0), item(l, 1), item(l, 2));
				dd.initAttrib("disp");
				break;
			}
			case "DCB": {
				for (String item : sub(v)) {
					int eq = item.indexOf('=');
					// Each DCB subparameter, such as RECFM=FB or LRECL=80, is sent through
					// ddKeyword again. A bare item becomes the model DCB.
					if (eq > 0) ddKeyword(s, dd, item.substring(0, eq).toUpperCase(), item.substring(eq + 1));
					else if (!item.isEmpty()) dd.setDDModelDCB(item, null, null, null);
				}
				break;
			}
			case "LRECL": dd.setDDDCBLrecl(v); dd.initAttrib("lrecl"); break;
			case "BLKSIZE": dd.setDDDCBBlksize(v); dd.initAttrib("blksize"); break;
			case "BUFNO": dd.setDDDCBBufno(v); dd.initAttrib("bufno"); break;
			case "RECFM": dd.setDDDCBRecfm(v); break;
			case "DSORG": dd.setDDDCBDsorg(v); break;
			case "PROTOCOL": dd.addDDDCBProtocol(v); break;
			case "SYSOUT": {
				List<String> l = sub(v);
				dd.setDDSysout(item(l, 0), item(l, 1), item(l, 2));
				dd.initAttrib("sysout");
				break;
			}
			case "SPACE": {
				List<String> l = sub(v);
				// "(CYL,(10,5,2))" gives CYL, 10, 5 and 2. A missing second part makes sub(null)
				// empty, so the last three are null.
				List<String> q = sub(item(l, 1));
				dd.setDDSpace(item(l, 0), item(q, 0), item(q, 1), item(q, 2));
				dd.initAttrib("space");
				break;
			}
			case "UNIT": dd.setDDUnit(sub(v).get(0)); dd.initAttrib("unit"); break;
			case "VOL":
			case "VOLUME": {
				for (String item : sub(v)) {
					if (item.toUpperCase().startsWith("SER=")) dd.setDDVolSer(sub(item.substring(4)).get(0));
				}
				dd.initAttrib("volume");
				break;
			}
			case "LABEL": {
				List<String> l = sub(v);
				String retpd = null;
				// substring(6) skips "RETPD=" or "EXPDT=", both six characters. The last such item
				// wins.
				for (String item : l) if (item.startsWith("RETPD=") || item.startsWith("EXPDT=")) retpd = item.substring(6);
				dd.setDDLabel(item(l, 0), retpd);
				dd.initAttrib("label");
				break;
			}
			case "RETPD":
			case "EXPDT": dd.setDDLabel(null, v); break;
			case "PATH": dd.setDDPath(unquote(v)); dd.initAttrib("path"); break;
			case "PATHOPTS": for (String item : sub(v)) dd.setDDPathOpt(item); dd.initAttrib("pathopts"); break;
			case "PATHMODE": for (String item : sub(v)) dd.setDDPathMode(item); dd.initAttrib("pathmode"); break;
			case "DSNTYPE": dd.setDDDSNType(sub(v).get(0)); break;
			case "OUTPUT": {
				for (String ref : sub(v)) {
					ref = ref.startsWith("*.") ? ref.substring(2) : ref;
					String[] p = ref.split("\\.");
					// "*.S.O" gives (null, S, O), and "*.S.P.O" gives (P, S, O): procedure step,
					// job step, output name.
					dd.addDDOutput(p.length > 2 ? p[1] : null, p.length > 1 ? p[0] : null, p[p.length - 1]);
				}
				break;
			}
			case "DEST": dd.setDestination(v); break;
			case "CCSID": dd.setDDCCSID(v); dd.initAttrib("ccsid"); break;
			case "CNTL": {
				String ref = v.startsWith("*.") ? v.substring(2) : v;
				String[] p = ref.split("\\.");
				// The name goes first: "*.S.P.C" gives (C, S, P).
				dd.setDDCntl(p[p.length - 1], p.length > 1 ? p[0] : null, p.length > 2 ? p[1] : null);
				dd.initAttrib("cntl");
				break;
			}
			case "SUBSYS": dd.setSubSYSDDReference(sub(v).get(0)); break;
			case "LIKE": dd.setDDModelDCB(v, null, null, null); break;
			// These keywords are accepted and have no effect.
			case "DLM":
			case "AVGREC":
			case "MGMTCLAS":
			case "STORCLAS":
			case "DATACLAS":
			case "FREE":
			case "HOLD":
			case "RLS":
			case "AMP":
			case "COPIES":
			case "OUTLIM":
			case "SPIN":
			case "SEGMENT":
			case "RECORG":
			case "KEYLEN":
			case "KEYOFF":
			case "DSID":
			case "CHARS":
			case "FCB":
			case "UCS":
			case "BURST":
			case "FLASH":
			case "MODIFY":
			case "DCBS":
			case "SYMBOLS":
				break;
			default:
				error(s.card, 3, "UNKNOWN DD KEYWORD " + key);
		}
	}

	private void procStart(Stmt s) {
		// Inside a job, PROC starts an in-stream procedure and clears step, so DDs before its
		// first EXEC are rejected. In procedure or INCLUDE parsing it only labels the existing
		// ProcCard.
		if (job != null && !forProc) {
			// in-stream procedure
			proc = new ProcCard(in(), s.name);
			proc.inJob = job;
			proc.cardNumber(cardOffset + s.card);
			inInstreamProc = true;
			step = null;
		} else if (proc != null) {
			proc.procLabel = s.name;
		} else {
			return;
		}
		for (Operand o : operands(s.operands)) {
			if (o.key == null) continue;
			NameValue nv = new NameValue(NameValue.SymType.PARAMETER, o.key);
			// Positional operands are skipped. "KEY=" keeps an empty default.
			if (o.value.isEmpty()) nv.set("");
			else nv.set(unquote(o.value));
			proc.add(nv);
		}
	}

	private void procEnd(Stmt s) {
		if (!inInstreamProc) {
			// In procedure or INCLUDE parsing, PEND is accepted silently.
			if (!forProc) error(s.card, 3, "PEND WITHOUT PROC");
			return;
		}
		// The in-stream procedure joins the job only at PEND. Clearing step stops later DDs from
		// attaching to the procedure's last step.
		job.add(proc);
		proc = null;
		inInstreamProc = false;
		step = null;
	}

	private void set(Stmt s) {
		SetCard set = new SetCard(in());
		set.cardNumber(cardOffset + s.card);
		for (Operand o : operands(s.operands)) {
			if (o.key == null) {
				error(s.card, 3, "SET WITHOUT NAME=VALUE");
				continue;
			}
			set.add(new NameValue(NameValue.SymType.STATICSYMBOL, o.key).set(unquote(o.value)));
		}
		// SETs go to the procedure inside a procedure, an INCLUDE or an in-stream PROC, and to the
		// job otherwise.
		if (proc != null && (forProc || inInstreamProc)) proc.add(set);
		else if (job != null) job.add(set);
	}

	private void ifStatement(Stmt s) {
		String text = s.operands;
		// The condition is the text before the last THEN: "RC < 4 THEN" gives "RC < 4 ".
		int then = text.toUpperCase().lastIndexOf("THEN");
		if (then < 0) {
			error(s.card, 3, "IF WITHOUT THEN");
			return;
		}
		IfThenElseCard card = new IfThenElseCard(in(), IfThenElseCard.Kind.IF);
		card.name = s.name;
		card.cardNumber(cardOffset + s.card);
		try {
			// A bad condition is reported, but the card is still pushed, so its ELSE and ENDIF
			// still match.
			card.condition = new ExprParser(text.substring(0, then)).parse();
		} catch (RuntimeException e) {
			error(s.card, 3, "IF CONDITION NOT VALID: " + e.getMessage());
		}
		// IF cards are added only to a job. In procedure parsing they serve just as enclosing
		// cards on the stack.
		if (job != null) job.add(card);
		ifStack.push(card);
	}

	private void elseStatement(Stmt s) {
		IfThenElseCard top = ifStack.peek();
		// ELSE is valid only when the innermost open card is an IF. The ELSE takes the IF's place
		// on the stack and its enclosing card, so one ENDIF pops either.
		if (top == null || top.kind != IfThenElseCard.Kind.IF) {
			error(s.card, 3, "ELSE WITHOUT IF");
			return;
		}
		ifStack.pop();
		IfThenElseCard card = new IfThenElseCard(top.getEmbeddedIn(), IfThenElseCard.Kind.ELSE);
		card.name = s.name;
		card.ifCard = top;
		card.cardNumber(cardOffset + s.card);
		if (job != null) job.add(card);
		ifStack.push(card);
	}

	private void endif(Stmt s) {
		if (ifStack.isEmpty()) {
			error(s.card, 3, "ENDIF WITHOUT IF");
			return;
		}
		ifStack.pop();
	}

	private void include(Stmt s) {
		String member = null;
		// The last MEMBER= wins, and its value is not unquoted.
		for (Operand o : operands(s.operands)) if ("MEMBER".equals(o.key)) member = o.value;
		if (member == null) {
			error(s.card, 3, "INCLUDE WITHOUT MEMBER");
			return;
		}
		IncludeCard ic = new IncludeCard(in(), member);
		ic.cardNumber(cardOffset + s.card);
		// In procedure or INCLUDE parsing, a nested INCLUDE goes to the procedure even when a step
		// is set.
		if (step != null && !forProc) step.add(ic);
		else if (proc != null) proc.add(ic);
		else if (job != null) job.add(ic);
	}

	private void jcllib(Stmt s) {
		if (job == null) return;
		for (Operand o : operands(s.operands)) {
			if (!"ORDER".equals(o.key)) continue;
			List<String> libs = sub(o.value);
			// Only ORDER= is read. Its first library is also recorded as the name, as written,
			// while each entry is added unquoted.
			job.setJCLLibName(libs.isEmpty() ? null : libs.get(0));
			for (String lib : libs) job.addJCLLib(unquote(lib.trim()));
		}
	}

	private void output(Stmt s) {
		OutputCard oc = new OutputCard(in(), s.name);
		oc.cardNumber(cardOffset + s.card);
		for (Operand o : operands(s.operands)) {
			if (o.key == null) continue;
			// Any value starting with Y sets the default. Other keywords become unquoted
			// attributes, and positionals are ignored.
			if ("DEFAULT".equals(o.key)) oc.isDefault = o.value.startsWith("Y");
			else oc.addAttribute(o.key, unquote(o.value));
		}
		if (step != null) step.add(oc);
		else if (proc != null && (forProc || inInstreamProc)) proc.add(oc);
		else if (job != null) job.add(oc);
	}

	/** JES2 control statements: "/*VS 'F region,program'" becomes a JES2 command; others are ignored. */
	private void jes2(Stmt s) {
		String text = s.operands;
		if (text.isEmpty()) return;
		int blank = text.indexOf(' ');
		String cmd = blank < 0 ? text : text.substring(0, blank);
		if (!"VS".equals(cmd) && !"$VS".equals(cmd)) return;
		String rest = blank < 0 ? "" : unquote(text.substring(blank + 1).trim());
		int b2 = rest.indexOf(' ');
		String mvs = b2 < 0 ? rest : rest.substring(0, b2);
		NameValue opers = null;
		if (b2 > 0) {
			for (String op : rest.substring(b2 + 1).trim().split(",")) {
				NameValue nv = new NameValue(op.trim());
				opers = opers == null ? nv : opers.append(nv);
			}
		}
		JES2Command jc = new JES2Command("VS", mvs, opers);
		// The command attaches to the current step, else the job.
		if (step != null) step.add(jc);
		else if (job != null) job.add(jc);
	}

	// ===================== IF conditions ====================================

	/**
	 * Parses IF conditions: relational expressions (RC, step.RC, step.procstep.RC, ABENDCC,
	 * symbols, numbers) with GT/GE/EQ/NE/LT/LE/NG/NL or &gt; &gt;= = ¬= &lt; &lt;=, ABEND, RUN,
	 * NOT/¬, AND/&amp;, OR/| and parentheses.
	 */
	static class ExprParser {
		private final List<String> tokens = new ArrayList<>();
		/**
		 * Index of the next token for peek and next.
		 */
		private int i;

		/**
		 * Blanks separate tokens. Parentheses and | are single tokens, and <, >, =, ¬ or ! with an
		 * optional following = forms an operator. & counts as AND only when no letter follows, so
		 * "&SYM" stays a symbol. "RC >= 4 & STEP1.RC = 0" gives RC, >=, 4, &, STEP1.RC, =, 0.
		 */
		ExprParser(String text) {
			int k = 0;
			while (k < text.length()) {
				char c = text.charAt(k);
				if (c == ' ') { k++; continue; }
				if (c == '(' || c == ')' || c == '|') { tokens.add(String.valueOf(c)); k++; continue; }
				if ("<>=¬!".indexOf(c) >= 0) {
					int j = k + 1;
					if (j < text.length() && text.charAt(j) == '=') j++;
					tokens.add(text.substring(k, j));
					k = j;
					continue;
				}
				if (c == '&' && (k + 1 >= text.length() || !Character.isLetter(text.charAt(k + 1)))) {
					tokens.add("&");
					k++;
					continue;
				}
				int j = k;
				while (j < text.length() && " ()|<>=¬!".indexOf(text.charAt(j)) < 0) j++;
				tokens.add(text.substring(k, j));
				k = j;
			}
		}

		private String peek() {
			return i < tokens.size() ? tokens.get(i) : null;
		}

		private String next() {
			// Running out of tokens throws, and ifStatement reports it.
			if (i >= tokens.size()) throw new IllegalArgumentException("unexpected end");
			return tokens.get(i++);
		}

		Expression parse() {
			Expression e = or();
			// Tokens left over, such as an extra ")", are an error.
			if (i < tokens.size()) throw new IllegalArgumentException("unexpected " + tokens.get(i));
			return e;
		}

		/**
		 * OR binds loosest, so "A AND B OR C" parses as (A AND B) OR C.
		 */
		private Expression or() {
			List<Expression> items = new ArrayList<>();
			items.add(and());
			while (peek() != null && (peek().equalsIgnoreCase("OR") || peek().equals("|"))) {
				next();
				items.add(and());
			}
			return chain(items, Expression.BinaryOperator.OR);
		}

		private Expression and() {
			List<Expression> items = new ArrayList<>();
			items.add(not());
			while (peek() != null && (peek().equalsIgnoreCase("AND") || peek().equals("&"))) {
				next();
				items.add(not());
			}
			return chain(items, Expression.BinaryOperator.AND);
		}

		/** Terms joined by one operator, left to right: ((a op b) op c). */
		private static Expression chain(List<Expression> items, Expression.BinaryOperator op) {
			// A single item is returned as it is, with no operator node.
			Expression head = items.get(0);
			for (int k = 1; k < items.size(); k++) {
				Expression e = new Expression();
				e.set(op);
				e.set(head, items.get(k));
				head = e;
			}
			return head;
		}

		private Expression not() {
			if (peek() != null && (peek().equalsIgnoreCase("NOT") || peek().equals("¬") || peek().equals("!"))) {
				next();
				Expression e = new Expression();
				e.set(Expression.UnaryOperator.NOT);
				// NOT nests right-recursively: "NOT NOT RUN" gives two NOT nodes.
				e.setLeft(not());
				return e;
			}
			return relation();
		}

		private Expression relation() {
			Expression left = primary();
			Expression.RelationalOperator op = peek() == null ? null : relational(peek());
			// With no relational operator the primary stands alone, as in "ABEND" or "STEP1.RUN".
			if (op == null) return left;
			// NG and NL map to GT and LT and are then negated: "RC NG 4" becomes NOT (RC GT 4).
			boolean negate = peek().equalsIgnoreCase("NG") || peek().equalsIgnoreCase("NL");
			next();
			Expression right = primary();
			Expression e = new Expression();
			e.set(op);
			e.set(left, right);
			if (!negate) return e;
			Expression n = new Expression();
			n.set(Expression.UnaryOperator.NOT);
			n.setLeft(e);
			return n;
		}

		private static Expression.RelationalOperator relational(String t) {
			switch (t.toUpperCase()) {
				case "GT": case ">": case "NG": return Expression.RelationalOperator.GT;
				case "GE": case ">=": return Expression.RelationalOperator.GE;
				case "EQ": case "=": return Expression.RelationalOperator.EQ;
				case "NE": case "¬=": case "!=": return Expression.RelationalOperator.NE;
				case "LT": case "<": case "NL": return Expression.RelationalOperator.LT;
				case "LE": case "<=": return Expression.RelationalOperator.LE;
				default: return null;
			}
		}

		private Expression primary() {
			String t = next();
			if (t.equals("(")) {
				Expression e = or();
				if (!")".equals(next())) throw new IllegalArgumentException("missing )");
				Expression wrap = new Expression();
				// A parenthesised group is wrapped in a NOTHING node, keeping its grouping in the
				// tree.
				wrap.set(Expression.UnaryOperator.NOTHING);
				wrap.setLeft(e);
				return wrap;
			}
			Expression e = new Expression();
			String u = t.toUpperCase();
			if (u.matches("[+-]?\\d+")) {
				e.set(Integer.valueOf(u));
				return e;
			}
			// Abend codes: S with three hex digits, as in S0C4, or U with four digits, as in
			// U0100.
			if (u.matches("S[0-9A-F]{3}|U\\d{4}")) {
				e.set(u);
				return e;
			}
			// Symbols and quoted strings keep their original case.
			if (t.startsWith("&") || t.startsWith("'")) {
				e.set(t);
				return e;
			}
			String[] p = u.split("\\.");
			String kw = p[p.length - 1];
			String stepName = p.length > 1 ? p[0] : null;
			String procStep = p.length > 2 ? p[1] : null;
			switch (kw) {
				case "RC":
					// "RC" gives RC, "STEP1.RC" gives STEPRC, and "STEP1.PS1.RC" gives RC with
					// both step and procedure step.
					e.set(stepName == null ? Expression.SpecialNames.RC : procStep == null ? Expression.SpecialNames.STEPRC : Expression.SpecialNames.RC, stepName, procStep);
					return e;
				case "ABENDCC": e.set(Expression.SpecialNames.ABENDCC, stepName, procStep); return e;
				case "ABEND": e.set(Expression.SpecialNames.ABEND, stepName, procStep); return e;
				case "RUN": e.set(Expression.SpecialNames.RUN, stepName, procStep); return e;
				case "TRUE": e.set(Expression.SpecialNames.TRUE); return e;
				case "FALSE": e.set(Expression.SpecialNames.FALSE); return e;
				default:
					// Any other word, including a misspelled keyword, throws.
					throw new IllegalArgumentException("unknown keyword " + t);
			}
		}
	}
}

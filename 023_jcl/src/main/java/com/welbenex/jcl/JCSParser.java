/*
 * Turns the card images of a VSE POWER job into a JobCard of flavor JCS with its steps, DDs,
 * IF/GOTO cards and symbols. processJob first reads every card through the EchoInputStream, then
 * parse walks the list once, handing "* $$" cards to power and each "// " statement, after joining
 * its continuation cards, to a switch on the operation. Parser fields carry state from card to
 * card: a pending IF or GOTO is given to the next statement by embedding, DDs after the first EXEC
 * wait in pending for the next EXEC, and LST/PUN queue cards and a PAUSE are attached at each
 * EXEC. Errors are appended to the caller's list as "line:0:message".
 */
package com.welbenex.jcl;

import com.welbenex.ebp.EBP;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Parser of VSE job control (JCS): POWER statements "* $$ JOB/LST/PUN/EOJ", and "// JOB",
 * "// EXEC", "// ASSGN", "// DLBL"/"// TLBL", "// EXTENT", "// OPTION", "// PAUSE", "// SETPARM",
 * "// IF ... THEN", "// GOTO", "/. label", "/*", "/&amp;". Data after an EXEC up to "/*" is the
 * step's SYSIPT (DD SYSIN). ASSGN and DLBL before the first EXEC apply to every step (job
 * ASSGNs); later ones are DDs of the step of the next EXEC.
 */
public class JCSParser {

	private final int jobId;
	private final LinkedList<String> errors;
	private JobCard job;
	private StepCard step;
	/**
	 * DDs read after the first EXEC; exec() moves them into the step it creates and clears the
	 * list, so an ASSGN or DLBL belongs to the EXEC after it.
	 */
	private final List<DDCard> pending = new ArrayList<>();
	/**
	 * Holds at most one card per queue type, because power() removes the earlier card of the same
	 * type; each later EXEC gets a copy of the list as it stands then.
	 */
	private final List<QueueCard> queueCards = new ArrayList<>();
	/**
	 * The IF card still waiting for its statement; embedding() hands it out once and clears it.
	 */
	private IfThenElseCard ifThen;
	/**
	 * The GOTO whose skipped range is open; unlike ifThen it stays set until a label, a "/&" card
	 * or another GOTO.
	 */
	private IfThenElseCard gotoCard;
	private boolean pause;
	/**
	 * Set by the second and later "// JOB" cards; exec() moves it to the next step's comments,
	 * where JCSMultiJobHandler finds it.
	 */
	private String nextJobComment;
	private int vseJobs;

	private JCSParser(int jobId, LinkedList<String> errors) {
		this.jobId = jobId;
		// With a null list the messages go to a private list the caller cannot read.
		this.errors = errors == null ? new LinkedList<>() : errors;
	}

	public static JobCard processJob(int jobId, EchoInputStream eis, LinkedList<String> errors, Charset charset) {
		return processJob(Integer.valueOf(jobId), eis, errors, charset, false);
	}

	public static JobCard processJob(Integer jobId, EchoInputStream eis, LinkedList<String> errors, Charset charset, boolean explicitClass) {
		JCSParser p = new JCSParser(jobId == null ? 0 : jobId, errors);
		List<String> cards = new ArrayList<>();
		try {
			// All cards are read first because continuation and SYSIPT data need to look ahead;
			// reading through readCard also records each card for the echo.
			for (String c = eis.readCard(); c != null; c = eis.readCard()) cards.add(c);
		} catch (IOException e) {
			// A read failure is reported against card 1 and no job is returned.
			p.error(0, e.getMessage());
			return null;
		}
		p.job = new JobCard(p.jobId);
		p.job.setJobFlavor(JobCard.Flavor.JCS);
		p.parse(cards, explicitClass);
		return p.job;
	}

	/** A DD card for an ASSGN statement ("// ASSGN SYSnnn,device[,TEMP]"). */
	public static DDCard createDDCardForAssignStatement(String assign, int jobId) {
		String text = assign.trim();
		if (text.startsWith("//")) text = text.substring(2).trim();
		if (text.toUpperCase().startsWith("ASSGN")) text = text.substring(5).trim();
		List<String> ops = JCLParser.split(text.split("\\s+")[0]);
		DDCard dd = new DDCard(null, jobId);
		String logical = ops.get(0).trim().toUpperCase();
		dd.setDDName(logical);
		String device = ops.size() > 1 ? ops.get(1).trim().toUpperCase() : "IGN";
		if (device.equals("IGN") || device.equals("UA")) {
			dd.setDDDummy();
		} else if (device.equals("PRINTER") || device.equals("SYSLST") || device.startsWith("PRT")) {
			dd.setDDSysout("*", null, null);
			dd.setHasSYSnnnPrinterAssigned(!logical.equals("SYSOUT") && !logical.equals("SYSERR"));
		} else if (device.equals("PUNCH") || device.equals("SYSPCH") || device.startsWith("PUN")) {
			dd.setDDSysout("*", null, null);
			dd.setHasSYSnnnPunchAssigned(true);
		} else if (device.equals("SYSRDR") || device.equals("SYSIPT") || device.equals("READER")) {
			dd.setDDSysout("*", null, null);
		}
		dd.ddIsAssignCard = true;
		return dd;
	}

	private void error(int card, String text) {
		// Card indexes start at 0, so 1 is added to give the line number in the message.
		errors.add((card + 1) + ":0:" + EBP.log(false, "HCI002E", text));
	}

	private Statement place(Statement st, int card) {
		st.cardNumber(card);
		return st;
	}

	private void parse(List<String> cards, boolean explicitClass) {
		int i = 0;
		while (i < cards.size()) {
			String card = cards.get(i);
			// Only columns 1 to 71 hold the statement; column 72 marks a continuation and is
			// tested on the full card below.
			String c = card.length() > 71 ? card.substring(0, 71) : card;
			// n keeps the index of the statement's first card; i is moved past it now and may move
			// further for continuation or SYSIPT data.
			int n = i++;
			if (c.startsWith("* $$")) {
				power(c.substring(4).trim(), n, explicitClass);
				continue;
			}
			// "/&" ends a VSE job, so a step, IF, GOTO or PAUSE is not carried into the next job.
			if (c.startsWith("/&")) {
				step = null;
				ifThen = null;
				gotoCard = null;
				pause = false;
				continue;
			}
			// Nothing to do: exec() stops the SYSIPT data just before this card.
			if (c.startsWith("/*")) continue;
			if (c.startsWith("/.")) {
				IfThenElseCard label = new IfThenElseCard(null, IfThenElseCard.Kind.LABEL);
				label.setLabel(c.substring(2).trim().split("\\s+")[0]);
				place(label, n);
				job.add(label);
				// A label closes the range skipped by the open GOTO; the label card itself is
				// created without an embedding card.
				gotoCard = null;
				continue;
			}
			// Tested after "* $$", which also starts with "*".
			if (c.startsWith("*")) {
				job.addComment(c);
				continue;
			}
			if (!c.startsWith("// ")) {
				error(n, "CARD OUT OF PLACE: " + c.trim());
				continue;
			}
			String body = c.substring(3).trim();
			// a statement is continued when column 72 is not blank
			while (card.length() > 71 && card.charAt(71) != ' ' && i < cards.size()) {
				card = cards.get(i++);
				body = body + (card.length() > 71 ? card.substring(0, 71) : card).trim();
			}
			// The first word, upper-cased, is the operation and the rest the operands: "EXEC
			// PGM=X" gives "EXEC" and "PGM=X".
			int blank = body.indexOf(' ');
			String op = (blank < 0 ? body : body.substring(0, blank)).toUpperCase();
			String operands = blank < 0 ? "" : body.substring(blank + 1).trim();
			switch (op) {
				case "JOB": {
					String name = operands.split("[\\s,]+")[0];
					// Only the first JOB card names the JobCard; every JOB card also becomes a
					// "*** // JOB name" comment.
					if (vseJobs++ == 0) job.setJobName(name);
					else nextJobComment = "*** // JOB " + name;
					job.addComment("*** // JOB " + name);
					step = null;
					break;
				}
				case "EXEC":
					// exec() answers the index past its SYSIPT data, so parsing resumes after it.
					i = exec(operands, n, cards, i);
					break;
				case "ASSGN": {
					DDCard dd = createDDCardForAssignStatement(operands, jobId);
					place(dd, n);
					addDD(dd);
					break;
				}
				case "DLBL":
				case "TLBL": {
					List<String> ops = JCLParser.split(operands.split("\\s+")[0]);
					DDCard dd = new DDCard(embedding(), jobId);
					place(dd, n);
					dd.setDDName(ops.get(0).trim().toUpperCase());
					if (ops.size() > 1 && !ops.get(1).isEmpty()) dd.setDDDSN(JCLParser.unquote(ops.get(1).trim()), null);
					// A fourth operand of VSAM marks the dataset as VSAM organization.
					if (ops.size() > 3 && "VSAM".equalsIgnoreCase(ops.get(3).trim())) dd.ddDCB.setOrganization(DCB.Organization.VS);
					if ("TLBL".equals(op)) dd.ddDCB.setTapeDCB();
					addDD(dd);
					break;
				}
				case "PAUSE":
					// Held until the next EXEC, which marks its step and clears the flag.
					pause = true;
					break;
				case "IF": {
					// The condition is the text before the last THEN, or all operands when there
					// is none; "$RC GT 4 THEN" becomes "RC GT 4 ".
					int then = operands.toUpperCase().lastIndexOf("THEN");
					IfThenElseCard card2 = new IfThenElseCard(embedding(), IfThenElseCard.Kind.IF);
					card2.ifThenSameCard = then >= 0;
					place(card2, n);
					try {
						String cond = (then < 0 ? operands : operands.substring(0, then)).replace("$RC", "RC").replace("$MRC", "RC");
						card2.condition = new JCLParser.ExprParser(cond).parse();
					} catch (RuntimeException e) {
						// The card is still added, its condition left null, which
						// IfThenElseCard.test counts as true.
						error(n, "IF CONDITION NOT VALID: " + operands);
					}
					job.add(card2);
					// Set only after the IF card is built, so the IF is nested in an earlier IF or
					// GOTO and not in itself.
					ifThen = card2;
					break;
				}
				case "GOTO": {
					IfThenElseCard g = new IfThenElseCard(embedding(), IfThenElseCard.Kind.GOTO);
					g.setLabel(operands.split("\\s+")[0]);
					place(g, n);
					job.add(g);
					// A GOTO drops any pending IF; the statements after it are nested in it up to
					// the label.
					ifThen = null;
					gotoCard = g;
					break;
				}
				case "OPTION":
				case "EXTENT":
				case "LIBDEF":
				case "SETPARM":
				case "UPSI":
				case "DATE":
				case "ON":
				case "RESET":
				case "PROC":
				case "LOG":
				case "NOLOG":
					// Of these statements only DATE, UPSI and SETPARM keep a value; the others are
					// accepted and ignored.
					if ("DATE".equals(op)) job.setDateCardValue(operands.split("\\s+")[0]);
					if ("UPSI".equals(op)) job.setUPSI(operands.split("\\s+")[0]);
					if ("SETPARM".equals(op)) {
						for (JCLParser.Operand o : JCLParser.operands(operands.split("\\s+")[0])) {
							// Only keyword operands become static symbols, with their values
							// unquoted; positional ones are dropped.
							if (o.key != null) job.add(new NameValue(NameValue.SymType.STATICSYMBOL, o.key).set(JCLParser.unquote(o.value)));
						}
					}
					break;
				default:
					error(n, "UNKNOWN JCS STATEMENT " + op);
			}
		}
	}

	/** The statement is conditional on the IF just before it, or skipped by a GOTO. */
	private IfThenElseCard embedding() {
		IfThenElseCard in = ifThen != null ? ifThen : gotoCard;
		// Clearing ifThen limits the IF to one statement, while gotoCard stays for all statements
		// up to the label.
		ifThen = null;
		return in;
	}

	private void addDD(DDCard dd) {
		// Before any EXEC a DD belongs to the whole job; after it, the DD waits for the next EXEC.
		if (job.jobSteps.isEmpty()) {
			job.add(dd);
		} else {
			pending.add(dd);
		}
	}

	private int exec(String operands, int n, List<String> cards, int i) {
		List<JCLParser.Operand> ops = JCLParser.operands(JCLParser.operandsAndOpenQuote(operands)[0]);
		step = new StepCard(embedding(), jobId);
		place(step, n);
		for (DDCard dd : pending) step.add(dd);
		pending.clear();
		// Steps are named by position, counted before the step is added: the third EXEC gives
		// STEP3.
		step.setStepName("STEP" + (job.jobSteps.size() + 1));
		step.setCommentStepName(String.valueOf(job.jobSteps.size() + 1), "");
		boolean first = true;
		for (JCLParser.Operand o : ops) {
			if (o.key == null) {
				if (first && !o.value.isEmpty()) {
					// A positional PROC is skipped without clearing first, so the positional
					// operand after it is taken as the program name.
					if (o.value.equalsIgnoreCase("PROC")) continue;
					step.setStepPgm(o.value.toUpperCase());
					step.setCommentStepName(String.valueOf(job.jobSteps.size() + 1), o.value.toUpperCase());
				}
				first = false;
				continue;
			}
			first = false;
			switch (o.key) {
				case "PGM": step.setStepPgm(o.value.toUpperCase()); step.setCommentStepName(String.valueOf(job.jobSteps.size() + 1), o.value.toUpperCase()); break;
				case "PROC": step.setStepProc(o.value.toUpperCase()); break;
				case "PARM": step.setStepParm(JCLParser.unquote(o.value)); break;
				default: break;
			}
		}
		// The marker of a later VSE job goes on that job's first step only.
		if (nextJobComment != null) {
			step.commentCards.add(nextJobComment);
			nextJobComment = null;
		}
		if (pause) {
			step.setVSEStepHasPAUSE();
			pause = false;
		}
		// A copy, so later LST or PUN cards do not change this step's queue cards.
		step.addQueueCards(new ArrayList<>(queueCards));
		job.add(step);
		// SYSIPT data follows the EXEC up to "/*"
		LinkedList<String> data = new LinkedList<>();
		while (i < cards.size() && !cards.get(i).startsWith("/*") && !cards.get(i).startsWith("// ")
				&& !cards.get(i).startsWith("/&") && !cards.get(i).startsWith("* $$")) {
			data.add(cards.get(i++));
		}
		if (!data.isEmpty()) {
			DDCard sysin = new DDCard(null, jobId);
			// Numbered as the card after the EXEC's first card.
			place(sysin, n + 1);
			sysin.setDDName("SYSIN");
			sysin.ddImmediate = true;
			sysin.ddImmediateData = data;
			step.add(sysin);
		}
		return i;
	}

	private void power(String text, int n, boolean explicitClass) {
		int blank = text.indexOf(' ');
		String op = (blank < 0 ? text : text.substring(0, blank)).toUpperCase();
		// Only the word after the operation is kept, so "* $$ LST CLASS=A,DISP=H" gives "LST" and
		// "CLASS=A,DISP=H".
		String operands = blank < 0 ? "" : text.substring(blank + 1).trim().split("\\s+")[0];
		List<JCLParser.Operand> ops = JCLParser.operands(operands);
		switch (op) {
			case "JOB":
				for (JCLParser.Operand o : ops) {
					if (o.key == null) continue;
					switch (o.key) {
						case "JNM": job.setJobName(o.value); break;
						// With explicitClass the class set by the caller is kept.
						case "CLASS": if (!explicitClass) job.setJobClass(o.value); break;
						case "DISP": job.setJobDisposition(o.value); break;
						case "USER": job.setJobUser(JCLParser.unquote(o.value)); break;
						default: break;
					}
				}
				break;
			case "LST":
			case "PUN": {
				QueueCard qc = new QueueCard(op);
				for (JCLParser.Operand o : ops) {
					if (o.key == null) continue;
					switch (o.key) {
						case "CLASS": qc.setMsgClass(o.value); break;
						case "DISP": qc.setDisposition(o.value); break;
						case "DEST": {
							List<String> d = JCLParser.sub(o.value);
							qc.setDestination(d.get(d.size() - 1).trim());
							break;
						}
						case "JNM": qc.setJnm(o.value); break;
						case "FNO": qc.setFno(o.value); break;
						case "LST": qc.setLst(o.value); break;
						case "PRI": qc.setPriority(o.value); break;
						default: break;
					}
				}
				// Without JNM the queue card takes the job name known at this card, which a later
				// JOB card can still change.
				if (qc.getJnm() == null) qc.setJnm(job.jobName);
				// A later LST or PUN replaces the earlier one of its type, for steps from the next
				// EXEC on.
				queueCards.removeIf(q -> q.getQueueType() == qc.getQueueType());
				queueCards.add(qc);
				break;
			}
			case "EOJ":
				step = null;
				break;
			default:
				error(n, "UNKNOWN POWER STATEMENT " + op);
		}
	}
}

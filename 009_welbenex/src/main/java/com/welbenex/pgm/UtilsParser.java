/*
 * Turns IDCAMS and TSO batch command strings into AMSOperation and TSOOperation records whose
 * public fields callers read. Each command passes through tokenize, then items (which nests
 * KEYWORD(...) lists under their keyword), then a verb-specific parser that fills the record; IF
 * and SET read the flat token list instead. For IDCAMS, a one-element index array is shared by
 * parseAMSList, parseClause and parseIf, so that a DO block consumes the commands that follow it,
 * up to END. A SyntaxError aborts only the current command: it is caught per command, logged in
 * errors with the command number and a column, and that command yields no operation.
 */
package com.welbenex.pgm;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Parser for the commands of IDCAMS (access method services) and of the TSO batch monitor
 * (IKJEFT01). It takes the commands as returned by {@link UtilsPreProcessor} (one string per
 * command) and gives one operation per command. Errors are collected in {@link #errors} as
 * "line N:col:text", N being the 1-based position of the command in the list.
 */
public class UtilsParser {

   /**
    * Chosen by INDEXED, NONINDEXED, NUMBERED or LINEAR in DEFINE; AMSOperation starts at INDEXED,
    * so a DEFINE CLUSTER that names none of them is treated as indexed and receives default keys.
    */
   public enum ClusterType { INDEXED, NONINDEXED, NUMBERED, LINEAR }

   /**
    * Replaced by idcams with the top-level operations; a blank or failed command leaves no entry,
    * so positions here need not match command numbers.
    */
   public LinkedList<AMSOperation> amsOperations = new LinkedList<AMSOperation>();
   public LinkedList<TSOOperation> tsoOperations = new LinkedList<TSOOperation>();
   /**
    * Shared by every parse step of one parser, including IDCAMS verbs inside TSO input; col is a
    * 0-based offset into the string that was tokenized, which for a THEN or ELSE clause is the
    * clause text, or 0 when no position applies.
    */
   public LinkedList<String> errors = new LinkedList<String>();
   public Boolean verbose = null;

   /** One IDCAMS command. */
   public static class AMSOperation {
      /**
       * Verb flags: each successful parse sets exactly one of these, matching the command's verb.
       */
      public boolean isDefine, isDelete, isRepro, isPrint, isListcat, isSet, isIfThenElse, isAlter, isBuild, isVerify;
      /**
       * Object flags: DEFINE sets exactly one from its first parameter, DELETE sets one per type
       * keyword given, possibly none or several, and other verbs leave them false.
       */
      public boolean isCluster, isAix, isPath, isGDG, isNonVSAM;

      // DEFINE / ALTER
      public String outDSN = null;
      public ClusterType type = ClusterType.INDEXED;
      /**
       * Built only by keyPair, so it holds at most one [length, offset] pair; a later KEYS
       * replaces an earlier one.
       */
      public ArrayList<ArrayList<Integer>> keys = null;   // each entry: key length, key offset
      /**
       * Set by RECORDSIZE in DEFINE or by ENVIRONMENT(RECORDSIZE) of INFILE; a DEFINE of a cluster
       * or AIX with no maximum gets 4089 for both.
       */
      public Integer recordAverage = null;
      public Integer recordMaximum = null;
      public boolean reuse = false;
      public boolean unique = false;
      /**
       * Required for DEFINE AIX, as pathDSN is for DEFINE PATH; parseDefine rejects the command
       * when the one it needs is missing.
       */
      public String relate = null;
      public String pathDSN = null;
      public String charset = null;
      /**
       * Empty unless PROTOCOL is given; then the upper-case names, each ending in ':'.
       */
      public String protocol = "";
      public Integer limit = null;
      /**
       * Fields starting null are tri-state: null means the keyword was absent. hasLimit becomes
       * true only through LIMIT in DEFINE; ALTER sets limit alone.
       */
      public Boolean hasLimit = null;
      /**
       * Starts false, not null, so NOSCRATCH and an absent keyword give the same value.
       */
      public Boolean hasScratch = false;
      /**
       * Inverted sense: NOEMPTY stores true and EMPTY stores false.
       */
      public Boolean hasNoEmpty = null;
      public boolean extended = false;

      // DELETE
      public Boolean hasForce = null;
      public Boolean hasIgnore = null;
      public boolean deleteBase = false;

      // REPRO / PRINT / LISTCAT / VERIFY / BLDINDEX
      public LinkedList<String> inDSNs = new LinkedList<String>();
      public LinkedList<String> inFiles = new LinkedList<String>();
      /**
       * Only the first OUTFILE name, upper-cased.
       */
      public String outFile = null;
      /**
       * An X'..' key has already been turned by key() into one char per pair of hex digits.
       */
      public String fromKey = null, toKey = null;
      public String fromAddress = null, toAddress = null;
      public String fromNumber = null, toNumber = null;
      /**
       * Kept as written; only PRINT converts count into printCount, so REPRO does not check that
       * COUNT is numeric.
       */
      public String skip = null, count = null;
      public boolean replace = false;
      public Integer blockSize = null;
      public Integer outRecordAverage = null;
      public Integer outRecordMaximum = null;
      public String inlineData = null;
      public Integer printCount = null;

      // SET / IF
      public String name = null;
      /**
       * Numeric text for SET and IF; both validate it with number() but store the string.
       */
      public String value = null;
      public String ifVar = null;
      public String ifOperator = null;
      public LinkedList<AMSOperation> thenStatements = null;
      /**
       * Null until an ELSE is attached; parseAMSList reads non-null as "ELSE already taken" and
       * rejects a second one.
       */
      public LinkedList<AMSOperation> elseStatements = null;
   }

   /** One TSO command. */
   public static class TSOOperation {
      /**
       * Exactly one of these is set per successful parse, chosen by the first token.
       */
      public boolean isDSN, isRun, isEnd, isShell, isBpxbatch, isIDC;
      /**
       * DSN SYSTEM(x) stores the literal SYSTEM here and x in connattrDSN; CONNNAME and CONNATTR
       * set them directly, and the last one written wins.
       */
      public String connnameDSN = null;
      public String connattrDSN = null;
      public String runPROG = null, runPLAN = null, runLIB = null, runPARMS = null;
      public String shellPgm = null;
      /**
       * BPXBATCH stores all its remaining text as one element; other shell commands get one
       * element per token.
       */
      public ArrayList<String> shellArgs = null;
      public AMSOperation idcOperation = null;
   }

   /** Parses IDCAMS commands; null when there is no command at all. */
   public static UtilsParser idcams(LinkedList<String> commands) {
      // Returns a parser even when every command failed, so callers must check errors as well as
      // amsOperations.
      if (commands == null || commands.isEmpty()) {
         return null;
      }
      UtilsParser p = new UtilsParser();
      // index[0] is the cursor shared by all recursive calls; it ends past the last command
      // consumed, including those inside DO blocks.
      int[] index = { 0 };
      p.amsOperations = p.parseAMSList(commands, index, false);
      return p;
   }

   /** Parses TSO commands; null when there is no command at all. */
   public static UtilsParser ikjeft01(LinkedList<String> commands) {
      // Each command is parsed on its own, with its 1-based position as the line number; TSO input
      // has no nesting, so no shared index is needed.
      if (commands == null || commands.isEmpty()) {
         return null;
      }
      UtilsParser p = new UtilsParser();
      for (int i = 0; i < commands.size(); i++) {
         TSOOperation op = p.parseTSO(commands.get(i), i + 1);
         if (op != null) {
            p.tsoOperations.add(op);
         }
      }
      return p;
   }

   // ================================ tokens ==========================================

   /** A word (possibly a quoted string) with its parameter list, or an unnamed list. */
   private static class Item {
      /**
       * Null for an unnamed parenthesised group; for a quoted token, the text without its quotes.
       */
      String word;
      /**
       * Quoted tokens never match keywords in is(), and a quoted '(' or ')' is ordinary text.
       */
      boolean quoted;
      /**
       * 0-based offset of the token's first character in the tokenized string; parseIf relies on
       * it to cut clause text out of the command.
       */
      int col;
      /**
       * Null when no list follows; an empty list for '()'.
       */
      List<Item> sub;

      Item(String word, boolean quoted, int col) {
         this.word = word;
         this.quoted = quoted;
         this.col = col;
      }

      String upper() {
         return word == null ? "" : word.toUpperCase();
      }
   }

   private static class SyntaxError extends Exception {
      private static final long serialVersionUID = 1L;
      final int col;

      SyntaxError(int col, String text) {
         super(text);
         this.col = col;
      }
   }

   /**
    * Each of these starts an operator token and also ends a word, so MAXCC>4 splits into three
    * tokens.
    */
   private static final String OPERATORS = "=<>";

   /** Splits a command into tokens: words, quoted strings, parentheses and comparison operators. */
   private static List<Item> tokenize(String s) throws SyntaxError {
      // Commas separate like blanks, so KEYS(8,0) and KEYS(8 0) give the same tokens. Example: IF
      // MAXCC >= 8 THEN gives IF, MAXCC, >=, 8 and THEN, each with its starting offset.
      List<Item> tokens = new ArrayList<Item>();
      int i = 0;
      while (i < s.length()) {
         char c = s.charAt(i);
         if (Character.isWhitespace(c) || c == ',') {
            i++;
         }
         else if (c == '(' || c == ')') {
            tokens.add(new Item(String.valueOf(c), false, i));
            i++;
         }
         else if (OPERATORS.indexOf(c) >= 0 || ((c == '!' || c == '~' || c == '\u00ac') && i + 1 < s.length() && s.charAt(i + 1) == '=')) {
            int start = i++;
            if (i < s.length() && s.charAt(i) == '=') {
               i++;
            }
            tokens.add(new Item(s.substring(start, i), false, start));
         }
         else if (c == '\'' || c == '"') {
            int start = i;
            StringBuilder b = new StringBuilder();
            i = readQuoted(s, i, b);
            Item t = new Item(b.toString(), true, start);
            tokens.add(t);
         }
         else {
            int start = i;
            while (i < s.length()) {
               c = s.charAt(i);
               if (Character.isWhitespace(c) || c == ',' || c == '(' || c == ')' || OPERATORS.indexOf(c) >= 0) {
                  break;
               }
               // Only the apostrophe is handled inside a word; a double quote there is an ordinary
               // character.
               if (c == '\'') {
                  // X'..', B'..' and C'..' literals stay one word, quotes included
                  i = readQuoted(s, i, new StringBuilder());
                  continue;
               }
               i++;
            }
            tokens.add(new Item(s.substring(start, i), false, start));
         }
      }
      return tokens;
   }

   /**
    * Entered with i on the opening quote, either ' or "; only the same character closes it. A
    * doubled quote stands for one quote, so 'IT''S' yields IT'S, and the returned index is just
    * past the closing quote.
    */
   private static int readQuoted(String s, int i, StringBuilder b) throws SyntaxError {
      char q = s.charAt(i);
      int start = i++;
      while (i < s.length()) {
         char c = s.charAt(i++);
         if (c == q) {
            if (i < s.length() && s.charAt(i) == q) {
               b.append(q);
               i++;
               continue;
            }
            return i;
         }
         b.append(c);
      }
      // The text ended inside the quotes; the column is that of the opening quote.
      throw new SyntaxError(start, "UNMATCHED QUOTE");
   }

   /** Builds items from tokens: a word directly followed by a parenthesised list takes it as parameters. */
   private static List<Item> items(List<Item> tokens, int[] pos, boolean inParens) throws SyntaxError {
      // pos is shared with the recursive calls, so on return it points past the list just read.
      // Tokens keep no whitespace, so KEYS (8 0) attaches the list to KEYS just like KEYS(8 0); a
      // list after a quoted string attaches to that string too.
      List<Item> list = new ArrayList<Item>();
      while (pos[0] < tokens.size()) {
         Item t = tokens.get(pos[0]);
         if (!t.quoted && ")".equals(t.word)) {
            // At top level a ')' has nothing to close; inside a list it ends this call, and the
            // caller resumes after it.
            if (!inParens) {
               throw new SyntaxError(t.col, "UNMATCHED RIGHT PARENTHESIS");
            }
            pos[0]++;
            return list;
         }
         pos[0]++;
         if (!t.quoted && "(".equals(t.word)) {
            // A '(' with no word before it, such as the entry list in DELETE (A B), becomes a
            // group whose word is null.
            Item group = new Item(null, false, t.col);
            group.sub = items(tokens, pos, true);
            list.add(group);
            continue;
         }
         if (pos[0] < tokens.size() && !tokens.get(pos[0]).quoted && "(".equals(tokens.get(pos[0]).word)) {
            pos[0]++;
            t.sub = items(tokens, pos, true);
         }
         list.add(t);
      }
      if (inParens) {
         // The input ran out inside a list; the last token's column is used, as there is no later
         // position to point at.
         throw new SyntaxError(tokens.get(tokens.size() - 1).col, "MISSING RIGHT PARENTHESIS");
      }
      return list;
   }

   private static boolean is(Item it, String... names) {
      // Quoted strings and unnamed groups never match a keyword; the match ignores case because
      // the word is upper-cased first.
      if (it.quoted || it.word == null) {
         return false;
      }
      String w = it.upper();
      for (String n : names) {
         if (w.equals(n)) {
            return true;
         }
      }
      return false;
   }

   /** The single value of KEYWORD(value). */
   private static String value(Item it) throws SyntaxError {
      // Accepts exactly one element, which may be quoted but must be a plain word without its own
      // list: NAME(A.B) gives A.B, while NAME() or NAME(A B) is an error.
      if (it.sub == null || it.sub.size() != 1 || it.sub.get(0).word == null || it.sub.get(0).sub != null) {
         throw new SyntaxError(it.col, "INVALID VALUE FOR " + it.upper());
      }
      return it.sub.get(0).word;
   }

   private static Integer number(Item it, String text) throws SyntaxError {
      // Integer.valueOf accepts an optional sign, so -1 passes; non-decimal text or a value
      // outside the int range is reported at the keyword item's column.
      try {
         return Integer.valueOf(text);
      }
      catch (NumberFormatException e) {
         throw new SyntaxError(it.col, "INVALID NUMBER " + text + " FOR " + it.upper());
      }
   }

   /** The names in KEYWORD(name ...), or in an unnamed list. */
   private static void names(Item it, List<String> into, boolean upper) throws SyntaxError {
      // Each element is one name; an element with a single-word list is joined back, so BASE(-1)
      // is stored as BASE(-1). ENVIRONMENT(...) and elements with longer lists are skipped, so
      // INFILE(DD1 ENV(...)) yields just DD1.
      if (it.sub == null || it.sub.isEmpty()) {
         throw new SyntaxError(it.col, "MISSING VALUE FOR " + it.upper());
      }
      for (Item n : it.sub) {
         if (n.word == null) {
            throw new SyntaxError(n.col, "INVALID NAME LIST");
         }
         String name = n.word;
         if (n.sub != null) {
            if (is(n, "ENVIRONMENT", "ENV") || n.sub.size() != 1 || n.sub.get(0).word == null) {
               continue;   // sub-parameters such as ENVIRONMENT(...) are not names
            }
            name = name + "(" + n.sub.get(0).word + ")";   // a generation BASE(-1) or member A.B(MEM)
         }
         into.add(upper ? name.toUpperCase() : name);
      }
   }

   // ================================ IDCAMS ==========================================

   private LinkedList<AMSOperation> parseAMSList(List<String> commands, int[] index, boolean inDo) {
      // Reads commands from index[0] until the list ends or, inside DO, until END. Outside a DO,
      // END is not special and parseAMSCommand rejects it as an invalid command.
      LinkedList<AMSOperation> ops = new LinkedList<AMSOperation>();
      while (index[0] < commands.size()) {
         int line = index[0] + 1;
         String command = commands.get(index[0]);
         String verb = firstWord(command);
         if (inDo && verb.equals("END")) {
            index[0]++;
            return ops;
         }
         // An ELSE binds to the operation just before it in this same list, which must be an IF
         // with no ELSE yet; an ELSE inside a DO block cannot reach an IF outside that block.
         if (verb.equals("ELSE")) {
            index[0]++;
            AMSOperation last = ops.isEmpty() ? null : ops.getLast();
            if (last == null || !last.isIfThenElse || last.elseStatements != null) {
               errors.add("line " + line + ":0:ELSE WITHOUT IF");
               continue;
            }
            // firstWord matched ELSE, so the trimmed command begins with those four letters and
            // substring(4) leaves the clause text.
            last.elseStatements = parseClause(command.trim().substring(4), commands, index, line);
            continue;
         }
         // Advanced before parsing, so that a DO block inside this command starts reading at the
         // next command.
         index[0]++;
         AMSOperation op = parseAMSCommand(command, commands, index, line);
         if (op != null) {
            ops.add(op);
         }
      }
      if (inDo) {
         // Reported at the last command, because the list ended before any END.
         errors.add("line " + commands.size() + ":0:DO WITHOUT END");
      }
      return ops;
   }

   private static String firstWord(String command) {
      // Stops only at a blank or '(', so DELETE(A.B) gives DELETE, SET MAXCC=0 gives SET, and a
      // blank command gives the empty string.
      String c = command.trim();
      int end = 0;
      while (end < c.length() && !Character.isWhitespace(c.charAt(end)) && c.charAt(end) != '(') {
         end++;
      }
      return c.substring(0, end).toUpperCase();
   }

   /** The commands after THEN or ELSE: none, one, or DO ... END (the following commands). */
   private LinkedList<AMSOperation> parseClause(String rest, List<String> commands, int[] index, int line) {
      // Empty text gives an empty list without consuming anything, so after a bare THEN the next
      // command is parsed as an ordinary command of the enclosing list. After DO, text on the same
      // command becomes the block's first statement, followed by the next commands up to END.
      LinkedList<AMSOperation> ops = new LinkedList<AMSOperation>();
      String text = rest.trim();
      if (text.isEmpty()) {
         return ops;
      }
      if (firstWord(text).equals("DO")) {
         String afterDo = text.substring(2).trim();
         if (!afterDo.isEmpty()) {
            AMSOperation op = parseAMSCommand(afterDo, commands, index, line);
            if (op != null) {
               ops.add(op);
            }
         }
         ops.addAll(parseAMSList(commands, index, true));
         return ops;
      }
      AMSOperation op = parseAMSCommand(text, commands, index, line);
      if (op != null) {
         ops.add(op);
      }
      return ops;
   }

   private AMSOperation parseAMSCommand(String command, List<String> commands, int[] index, int line) {
      // commands and index matter only to IF, whose DO clauses read further commands. null is
      // returned both for a blank command and for a failed one; only errors tells them apart.
      try {
         List<Item> tokens = tokenize(command);
         if (tokens.isEmpty()) {
            return null;
         }
         Item verb = tokens.get(0);
         if (is(verb, "IF")) {
            // IF and SET are read from the flat tokens because their operands are positional, not
            // keyword lists.
            return parseIf(command, tokens, commands, index, line);
         }
         if (is(verb, "SET")) {
            return parseSet(tokens);
         }
         int[] pos = { 1 };
         List<Item> params = items(tokens, pos, false);
         AMSOperation op = new AMSOperation();
         if (is(verb, "DEFINE", "DEF")) {
            parseDefine(op, verb, params);
         }
         else if (is(verb, "DELETE", "DEL")) {
            parseDelete(op, verb, params);
         }
         else if (is(verb, "REPRO")) {
            op.isRepro = true;
            parseInOut(op, params);
         }
         else if (is(verb, "PRINT")) {
            op.isPrint = true;
            parseInOut(op, params);
            if (op.count != null) {
               // COUNT is checked as a number only for PRINT.
               op.printCount = number(verb, op.count);
            }
         }
         else if (is(verb, "LISTCAT", "LISTC")) {
            op.isListcat = true;
            // Other LISTCAT parameters are skipped without error.
            for (Item it : params) {
               if (is(it, "ENTRIES", "ENT", "ENTRY", "LEVEL", "LVL")) {
                  names(it, op.inDSNs, false);
               }
               else if (it.word == null) {
                  names(it, op.inDSNs, false);
               }
            }
         }
         else if (is(verb, "ALTER")) {
            op.isAlter = true;
            for (Item it : params) {
               // The first item without a parameter list is the entry name; every other item
               // except LIMIT is ignored, including further bare words.
               if (op.outDSN == null && it.sub == null) {
                  op.outDSN = it.word;
               }
               else if (is(it, "LIMIT", "LIM")) {
                  op.limit = number(it, value(it));
               }
            }
            if (op.outDSN == null) {
               throw new SyntaxError(verb.col, "MISSING ENTRY NAME");
            }
         }
         else if (is(verb, "VERIFY", "VFY")) {
            op.isVerify = true;
            parseInOut(op, params);
         }
         else if (is(verb, "BLDINDEX", "BIX")) {
            op.isBuild = true;
            parseInOut(op, params);
         }
         else {
            // Also reached for a quoted verb, since is() never matches a quoted token.
            throw new SyntaxError(verb.col, "INVALID COMMAND " + verb.upper());
         }
         return op;
      }
      catch (SyntaxError e) {
         errors.add("line " + line + ":" + e.col + ":" + e.getMessage());
         return null;
      }
   }

   /** IF LASTCC|MAXCC operator number THEN command [ELSE command]. */
   private AMSOperation parseIf(String command, List<Item> tokens, List<String> commands, int[] index, int line) throws SyntaxError {
      // Operand positions are fixed: variable, operator, number and THEN are tokens 1 to 4.
      // Example: IF MAXCC>4 THEN SET MAXCC=16 gives ifVar MAXCC, operator >, value 4, and a THEN
      // clause parsed from the text after THEN.
      if (tokens.size() < 5) {
         throw new SyntaxError(0, "INCOMPLETE IF COMMAND");
      }
      AMSOperation op = new AMSOperation();
      op.isIfThenElse = true;
      Item var = tokens.get(1);
      if (!is(var, "LASTCC", "MAXCC")) {
         throw new SyntaxError(var.col, "IF NEEDS LASTCC OR MAXCC");
      }
      op.ifVar = var.upper();
      Item oper = tokens.get(2);
      if (!is(oper, "=", "EQ", "!=", "~=", "\u00ac=", "NE", ">", "GT", "<", "LT", ">=", "GE", "<=", "LE")) {
         throw new SyntaxError(oper.col, "INVALID OPERATOR " + oper.word);
      }
      // Only the not-sign form is rewritten; other operators are stored upper-cased as written, so
      // both EQ and = can appear.
      op.ifOperator = oper.word.equals("\u00ac=") ? "!=" : oper.upper();
      op.value = tokens.get(3).word;
      // Called only to reject non-numeric text; the string stays in value.
      number(tokens.get(3), op.value);
      Item then = tokens.get(4);
      if (!is(then, "THEN")) {
         throw new SyntaxError(then.col, "MISSING THEN");
      }
      // then.col indexes the same string that was tokenized, so adding 4 skips exactly the word
      // THEN.
      String rest = command.substring(then.col + 4);
      // ELSE on the same command as THEN
      int elseAt = -1;
      // The first ELSE token after THEN splits the command; both clauses are cut from the text by
      // offset, not rebuilt from tokens.
      for (int t = 5; t < tokens.size(); t++) {
         if (is(tokens.get(t), "ELSE")) {
            elseAt = tokens.get(t).col;
            break;
         }
      }
      if (elseAt >= 0) {
         // The THEN clause is parsed first, so if it opens a DO block, the following commands up
         // to END are consumed before the ELSE clause is parsed.
         op.thenStatements = parseClause(command.substring(then.col + 4, elseAt), commands, index, line);
         op.elseStatements = parseClause(command.substring(elseAt + 4), commands, index, line);
      }
      else {
         op.thenStatements = parseClause(rest, commands, index, line);
      }
      return op;
   }

   /** SET MAXCC|LASTCC [=] number; the name is checked when the command runs. */
   private static AMSOperation parseSet(List<Item> tokens) throws SyntaxError {
      // Example: SET MAXCC=12 tokenizes to SET, MAXCC, =, 12. Because '=' is optional, SET MAXCC
      // 12 gives the same name and value; any token after the value is an error.
      AMSOperation op = new AMSOperation();
      op.isSet = true;
      int t = 1;
      if (t >= tokens.size()) {
         throw new SyntaxError(0, "MISSING NAME IN SET COMMAND");
      }
      op.name = tokens.get(t++).upper();
      if (t < tokens.size() && is(tokens.get(t), "=")) {
         t++;
      }
      if (t >= tokens.size()) {
         throw new SyntaxError(0, "MISSING VALUE IN SET COMMAND");
      }
      op.value = tokens.get(t).word;
      number(tokens.get(t), op.value);
      if (t + 1 < tokens.size()) {
         throw new SyntaxError(tokens.get(t + 1).col, "UNEXPECTED " + tokens.get(t + 1).word);
      }
      return op;
   }

   private static void parseDefine(AMSOperation op, Item verb, List<Item> params) throws SyntaxError {
      // params[0] is the object keyword with its own list; any further params must be DATA or
      // INDEX components. Their settings pass through the same defineParameter into the same
      // fields, so a later value replaces an earlier one, and NAME inside a component is ignored.
      op.isDefine = true;
      if (params.isEmpty() || params.get(0).sub == null) {
         throw new SyntaxError(verb.col, "MISSING DEFINE PARAMETERS");
      }
      Item object = params.get(0);
      if (is(object, "CLUSTER", "CL")) {
         op.isCluster = true;
      }
      else if (is(object, "ALTERNATEINDEX", "AIX")) {
         op.isAix = true;
      }
      else if (is(object, "PATH")) {
         op.isPath = true;
      }
      else if (is(object, "GENERATIONDATAGROUP", "GDG")) {
         op.isGDG = true;
      }
      else if (is(object, "NONVSAM", "NVSAM")) {
         op.isNonVSAM = true;
      }
      else {
         throw new SyntaxError(object.col, "INVALID DEFINE TYPE " + object.upper());
      }
      for (Item it : object.sub) {
         if (is(it, "NAME")) {
            op.outDSN = value(it);
         }
         else {
            defineParameter(op, it);
         }
      }
      // DATA(...) and INDEX(...) components may carry the record size and keys
      for (int i = 1; i < params.size(); i++) {
         Item component = params.get(i);
         if (!is(component, "DATA", "INDEX", "IX") || component.sub == null) {
            throw new SyntaxError(component.col, "INVALID DEFINE PARAMETER " + component.upper());
         }
         for (Item it : component.sub) {
            if (!is(it, "NAME")) {
               defineParameter(op, it);
            }
         }
      }
      if (op.outDSN == null) {
         throw new SyntaxError(object.col, "MISSING NAME");
      }
      if (op.isAix && op.relate == null) {
         throw new SyntaxError(object.col, "MISSING RELATE");
      }
      if (op.isPath && op.pathDSN == null) {
         throw new SyntaxError(object.col, "MISSING PATHENTRY");
      }
      // Defaults apply only after all parameters are read. Example: DEFINE CLUSTER(NAME(A.B)) ends
      // with type INDEXED, record sizes 4089 and 4089, and one key of length 64 at offset 0.
      if (op.isCluster || op.isAix) {
         // Only a missing maximum triggers the default; when RECORDSIZE was given, both sizes
         // already came from it.
         if (op.recordMaximum == null) {
            op.recordAverage = 4089;
            op.recordMaximum = 4089;
         }
         // Clusters of any other type keep null keys, while every AIX gets a key.
         if (op.keys == null && ((op.isCluster && op.type == ClusterType.INDEXED) || op.isAix)) {
            op.keys = keyPair(64, 0);
         }
      }
   }

   private static ArrayList<ArrayList<Integer>> keyPair(int length, int offset) {
      ArrayList<Integer> pair = new ArrayList<Integer>();
      pair.add(length);
      pair.add(offset);
      ArrayList<ArrayList<Integer>> keys = new ArrayList<ArrayList<Integer>>();
      keys.add(pair);
      return keys;
   }

   private static void defineParameter(AMSOperation op, Item it) throws SyntaxError {
      // Keywords not listed here are accepted and ignored; only an unnamed parenthesised group is
      // an error. A later keyword overrides an earlier one.
      if (is(it, "INDEXED", "IXD")) {
         op.type = ClusterType.INDEXED;
      }
      else if (is(it, "NONINDEXED", "NIXD")) {
         op.type = ClusterType.NONINDEXED;
      }
      else if (is(it, "NUMBERED", "NUMD")) {
         op.type = ClusterType.NUMBERED;
      }
      else if (is(it, "LINEAR", "LIN")) {
         op.type = ClusterType.LINEAR;
      }
      else if (is(it, "KEYS")) {
         // Both elements must parse as numbers; KEYS(8 0) gives length 8 at offset 0.
         if (it.sub == null || it.sub.size() != 2) {
            throw new SyntaxError(it.col, "KEYS NEEDS LENGTH AND OFFSET");
         }
         op.keys = keyPair(number(it, it.sub.get(0).word), number(it, it.sub.get(1).word));
      }
      else if (is(it, "RECORDSIZE", "RECSZ")) {
         if (it.sub == null || it.sub.isEmpty() || it.sub.size() > 2) {
            throw new SyntaxError(it.col, "RECORDSIZE NEEDS AVERAGE AND MAXIMUM");
         }
         // One value sets both sizes: RECORDSIZE(80) gives 80 and 80, RECORDSIZE(100 200) gives
         // 100 and 200.
         op.recordAverage = number(it, it.sub.get(0).word);
         op.recordMaximum = number(it, it.sub.get(it.sub.size() - 1).word);
      }
      else if (is(it, "REUSE", "RUS")) {
         op.reuse = true;
      }
      else if (is(it, "NOREUSE", "NRUS")) {
         op.reuse = false;
      }
      else if (is(it, "UNIQUEKEY", "UNQK")) {
         op.unique = true;
      }
      else if (is(it, "NONUNIQUEKEY", "NUNQK")) {
         op.unique = false;
      }
      else if (is(it, "RELATE", "REL")) {
         op.relate = value(it);
      }
      else if (is(it, "PATHENTRY", "PENT")) {
         op.pathDSN = value(it);
      }
      else if (is(it, "LIMIT", "LIM")) {
         op.limit = number(it, value(it));
         op.hasLimit = true;
      }
      else if (is(it, "SCRATCH", "SCR")) {
         op.hasScratch = true;
      }
      else if (is(it, "NOSCRATCH", "NSCR")) {
         op.hasScratch = false;
      }
      else if (is(it, "EMPTY", "EMP")) {
         op.hasNoEmpty = false;
      }
      else if (is(it, "NOEMPTY", "NEMP")) {
         op.hasNoEmpty = true;
      }
      else if (is(it, "EXTENDED")) {
         op.extended = true;
      }
      else if (is(it, "CHARSET")) {
         op.charset = value(it);
      }
      else if (is(it, "PROTOCOL")) {
         op.protocol = protocol(value(it));
      }
      else if (it.word == null) {
         throw new SyntaxError(it.col, "UNEXPECTED PARENTHESIS");
      }
      // space, volume, share and the other allocation parameters have no meaning here
   }

   /** Protocol names as the DCB and COBOL file take them: upper case, each followed by ':'. */
   private static String protocol(String p) {
      // Splits on colons and whitespace and drops empty pieces, so " a b:c " becomes A:B:C: and
      // blank text becomes the empty string.
      StringBuilder b = new StringBuilder();
      for (String s : p.toUpperCase().split("[:\\s]+")) {
         if (!s.isEmpty()) {
            b.append(s).append(':');
         }
      }
      return b.toString();
   }

   private static void parseDelete(AMSOperation op, Item verb, List<Item> params) throws SyntaxError {
      // The first parameter names the entries; the rest are type flags and options, and, unlike in
      // DEFINE, an unknown option is an error.
      op.isDelete = true;
      if (params.isEmpty()) {
         throw new SyntaxError(verb.col, "MISSING ENTRY NAME");
      }
      Item entries = params.get(0);
      // An unnamed list such as DELETE (A B) gives several entries in the case written.
      if (entries.word == null) {
         names(entries, op.inDSNs, false);
      }
      else if (entries.sub == null) {
         op.inDSNs.add(entries.word);
      }
      else {
         // a generation such as BASE(-1) or a member A.B(MEM) is part of the name
         op.inDSNs.add(entries.word + "(" + value(entries) + ")");
      }
      for (int i = 1; i < params.size(); i++) {
         Item it = params.get(i);
         if (is(it, "CLUSTER", "CL")) {
            op.isCluster = true;
         }
         else if (is(it, "GENERATIONDATAGROUP", "GDG")) {
            op.isGDG = true;
            op.deleteBase = true;
         }
         else if (is(it, "ALTERNATEINDEX", "AIX")) {
            op.isAix = true;
         }
         else if (is(it, "NONVSAM", "NVSAM")) {
            op.isNonVSAM = true;
         }
         else if (is(it, "PATH")) {
            op.isPath = true;
         }
         else if (is(it, "FORCE", "FRC")) {
            op.hasForce = true;
         }
         else if (is(it, "NOFORCE", "NFRC")) {
            op.hasForce = false;
         }
         else if (is(it, "IGNORE")) {
            op.hasIgnore = true;
         }
         else if (is(it, "SCRATCH", "SCR")) {
            op.hasScratch = true;
         }
         else if (is(it, "NOSCRATCH", "NSCR")) {
            op.hasScratch = false;
         }
         else if (is(it, "PROTOCOL")) {
            op.protocol = protocol(value(it));
         }
         else if (is(it, "PURGE", "PRG", "NOPURGE", "NPRG", "ERASE", "ERAS", "NOERASE", "NERAS", "RECOVERY", "RCVRY", "CATALOG", "CAT", "FILE")) {
            // accepted; files are always deleted at once
         }
         else {
            throw new SyntaxError(it.col, "INVALID DELETE PARAMETER " + it.upper());
         }
      }
   }

   /** The input/output and range parameters of REPRO, PRINT, VERIFY and BLDINDEX. */
   private static void parseInOut(AMSOperation op, List<Item> params) throws SyntaxError {
      // Every parameter must be known here, and an unnamed group is reported as "(". Record sizes
      // from INFILE's ENVIRONMENT land in recordAverage and recordMaximum, the fields DEFINE uses.
      for (Item it : params) {
         if (is(it, "INFILE", "IFILE", "FILE")) {
            names(it, op.inFiles, true);
            // names() runs first and throws when INFILE has no list, so environment() can read
            // file.sub without a null check.
            environment(op, it, true);
         }
         else if (is(it, "INDATASET", "IDS", "DATASET", "DS")) {
            names(it, op.inDSNs, false);
         }
         else if (is(it, "OUTFILE", "OFILE")) {
            List<String> out = new ArrayList<String>();
            names(it, out, true);
            // Further names after the first are dropped.
            op.outFile = out.get(0);
            environment(op, it, false);
         }
         else if (is(it, "OUTDATASET", "ODS")) {
            op.outDSN = value(it);
         }
         else if (is(it, "FROMKEY", "FKEY")) {
            op.fromKey = key(it);
         }
         else if (is(it, "TOKEY")) {
            op.toKey = key(it);
         }
         else if (is(it, "FROMADDRESS", "FADDR")) {
            op.fromAddress = value(it);
         }
         else if (is(it, "TOADDRESS", "TADDR")) {
            op.toAddress = value(it);
         }
         else if (is(it, "FROMNUMBER", "FNUM")) {
            op.fromNumber = value(it);
         }
         else if (is(it, "TONUMBER", "TNUM")) {
            op.toNumber = value(it);
         }
         else if (is(it, "SKIP")) {
            op.skip = value(it);
         }
         else if (is(it, "COUNT")) {
            op.count = value(it);
         }
         else if (is(it, "REPLACE", "REP")) {
            op.replace = true;
         }
         else if (is(it, "NOREPLACE", "NREP")) {
            op.replace = false;
         }
         else if (is(it, "REUSE", "RUS")) {
            op.reuse = true;
         }
         else if (is(it, "NOREUSE", "NRUS")) {
            op.reuse = false;
         }
         else if (is(it, "CHARACTER", "CHAR", "HEX", "DUMP", "ERRORLIMIT", "ELIMIT",
               "INTERNALSORT", "EXTERNALSORT", "WORKFILES", "WORKVOLUMES")) {
            // print format and sort work options: no effect on the result
         }
         else {
            throw new SyntaxError(it.col, "INVALID PARAMETER " + (it.word == null ? "(" : it.upper()));
         }
      }
   }

   /** A key is given as text, quoted text or X'hex'. */
   private static String key(Item it) throws SyntaxError {
      // Example: FROMKEY(X'4142') gives the characters with codes 0x41 and 0x42, that is AB.
      // Blanks between the digits are removed first, and an odd final digit is ignored because
      // each character needs two. A quoted key is returned as its text, never decoded.
      if (it.sub == null || it.sub.size() != 1) {
         throw new SyntaxError(it.col, "INVALID VALUE FOR " + it.upper());
      }
      Item k = it.sub.get(0);
      String w = k.word;
      // At least one character must sit between the quotes, so X'' is returned unchanged.
      if (!k.quoted && w.length() > 3 && (w.startsWith("X'") || w.startsWith("x'")) && w.endsWith("'")) {
         String hex = w.substring(2, w.length() - 1).replace(" ", "");
         StringBuilder b = new StringBuilder();
         try {
            for (int i = 0; i + 1 < hex.length(); i += 2) {
               b.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
            }
         }
         catch (NumberFormatException e) {
            throw new SyntaxError(k.col, "INVALID HEX KEY " + w);
         }
         return b.toString();
      }
      return w;
   }

   /** ENVIRONMENT(RECORDSIZE(n [m]) BLOCKSIZE(n) ...) of INFILE or OUTFILE. */
   private static void environment(AMSOperation op, Item file, boolean in) throws SyntaxError {
      // Only RECORDSIZE and BLOCKSIZE inside ENVIRONMENT(...) are read, and other elements are
      // skipped. in selects the input fields; BLOCKSIZE on OUTFILE has no effect.
      for (Item sub : file.sub) {
         if (!is(sub, "ENVIRONMENT", "ENV") || sub.sub == null) {
            continue;
         }
         for (Item it : sub.sub) {
            if (is(it, "RECORDSIZE", "RECSZ")) {
               if (it.sub == null || it.sub.isEmpty()) {
                  throw new SyntaxError(it.col, "MISSING VALUE FOR RECORDSIZE");
               }
               Integer avg = number(it, it.sub.get(0).word);
               // As in DEFINE, a single value serves as both average and maximum.
               Integer max = number(it, it.sub.get(it.sub.size() - 1).word);
               if (in) {
                  op.recordAverage = avg;
                  op.recordMaximum = max;
               }
               else {
                  op.outRecordAverage = avg;
                  op.outRecordMaximum = max;
               }
            }
            else if (is(it, "BLOCKSIZE", "BLKSZ") && in) {
               op.blockSize = number(it, value(it));
            }
         }
      }
   }

   // ================================== TSO ===========================================

   private TSOOperation parseTSO(String command, int line) {
      // Returns null for a blank or failed command, and ikjeft01 then leaves it out. DSN and RUN
      // parameters go through items(), while shell commands use the raw tokens.
      try {
         List<Item> tokens = tokenize(command);
         if (tokens.isEmpty()) {
            return null;
         }
         Item verb = tokens.get(0);
         TSOOperation op = new TSOOperation();
         if (is(verb, "DSN")) {
            op.isDSN = true;
            int[] pos = { 1 };
            for (Item it : items(tokens, pos, false)) {
               if (is(it, "SYSTEM", "SYS")) {
                  op.connnameDSN = "SYSTEM";
                  op.connattrDSN = value(it);
               }
               else if (is(it, "CONNATTR")) {
                  op.connattrDSN = value(it);
               }
               else if (is(it, "CONNNAME")) {
                  op.connnameDSN = value(it);
               }
               else if (!is(it, "RETRY", "TEST", "GROUP")) {
                  throw new SyntaxError(it.col, "INVALID DSN PARAMETER " + it.upper());
               }
            }
         }
         else if (is(verb, "RUN")) {
            op.isRun = true;
            int[] pos = { 1 };
            for (Item it : items(tokens, pos, false)) {
               if (is(it, "PROGRAM", "PROG")) {
                  op.runPROG = value(it);
               }
               else if (is(it, "PLAN")) {
                  op.runPLAN = value(it);
               }
               else if (is(it, "LIBRARY", "LIB")) {
                  op.runLIB = value(it);
               }
               else if (is(it, "PARMS", "PARM")) {
                  op.runPARMS = value(it);
               }
               else if (!is(it, "CP")) {
                  throw new SyntaxError(it.col, "INVALID RUN PARAMETER " + it.upper());
               }
            }
         }
         else if (is(verb, "END")) {
            op.isEnd = true;
         }
         else if (is(verb, "BPXBATCH")) {
            op.isBpxbatch = true;
            // The verb is the first token, so cutting its length from the trimmed command leaves
            // the rest; a leading SH or PGM is dropped only when a blank follows it. Example:
            // BPXBATCH SH ls -l gives the single argument ls -l.
            String rest = command.trim().substring(verb.word.length()).trim();
            if (rest.toUpperCase().startsWith("SH ") || rest.toUpperCase().startsWith("PGM ")) {
               rest = rest.substring(rest.indexOf(' ') + 1).trim();
            }
            // IKJEFT01 reverses the list before running it; one command needs no ordering
            op.shellArgs = new ArrayList<String>();
            op.shellArgs.add(rest);
         }
         else if (is(verb, "DEFINE", "DEF", "DELETE", "DEL", "REPRO", "LISTCAT", "LISTC", "PRINT", "ALTER", "VERIFY", "VFY")) {
            op.isIDC = true;
            int before = errors.size();
            // An empty command list and a fresh index keep this command from reading other TSO
            // commands. parseAMSCommand logs failures instead of throwing, so growth of errors is
            // what reveals one, and the whole TSO command is then dropped.
            op.idcOperation = parseAMSCommand(command, new ArrayList<String>(), new int[] { 0 }, line);
            if (errors.size() > before) {
               return null;
            }
         }
         else {
            op.isShell = true;
            // A leading % is removed from the program name. Arguments are token words, with quotes
            // stripped, commas dropped, and parentheses and operators kept as entries of their
            // own; for %PGM1 A,'B C' the program is PGM1 and the arguments are A and B C.
            op.shellPgm = verb.word.startsWith("%") ? verb.word.substring(1) : verb.word;
            op.shellArgs = new ArrayList<String>();
            for (int i = 1; i < tokens.size(); i++) {
               op.shellArgs.add(tokens.get(i).word);
            }
         }
         return op;
      }
      catch (SyntaxError e) {
         errors.add("line " + line + ":" + e.col + ":" + e.getMessage());
         return null;
      }
   }
}

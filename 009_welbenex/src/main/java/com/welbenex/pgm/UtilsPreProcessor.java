package com.welbenex.pgm;

import java.util.LinkedList;

/**
 * Turns the control cards of IDCAMS (SYSIN) and of the TSO batch monitor (SYSTSIN) into one
 * string per command: comments are removed, continued lines are joined and commands are split
 * at semicolons. The parser reports its errors against the positions in the returned list, which
 * the utilities then echo as their control cards.
 */
public class UtilsPreProcessor {

   public UtilsPreProcessor() {
   }

   /**
    * IDCAMS cards: a trailing '-' continues the command on the next card (the cards are joined
    * with a blank), a trailing '+' continues it with the leading blanks of the next card dropped.
    * Comments run from slash-asterisk to asterisk-slash and may span cards.
    */
   public LinkedList<String> parseIDCAMS(LinkedList<String> cards) {
      return parse(cards);
   }

   /** TSO cards follow the same continuation, comment and semicolon rules as IDCAMS cards. */
   public LinkedList<String> parseIKJEFT(LinkedList<String> cards) {
      return parse(cards);
   }

   /**
    * Cards are read in order and a command may span cards. A null list gives an empty list. The
    * comment state carries from card to card.
    */
   private LinkedList<String> parse(LinkedList<String> cards) {
      LinkedList<String> commands = new LinkedList<String>();
      if (cards == null) {
         return commands;
      }
      StringBuilder command = new StringBuilder();
      boolean inComment = false;
      boolean joinTight = false;

      for (String card : cards) {
         StringBuilder line = new StringBuilder();
         char quote = 0;
         int i = 0;
         while (i < card.length()) {
            char c = card.charAt(i);
            if (inComment) {
               if (c == '*' && i + 1 < card.length() && card.charAt(i + 1) == '/') {
                  inComment = false;
                  i += 2;
               }
               else {
                  i++;
               }
               continue;
            }
            if (quote != 0) {
               if (c == quote) {
                  quote = 0;
               }
               line.append(c);
               i++;
               continue;
            }
            if (c == '\'' || c == '"') {
               quote = c;
               line.append(c);
               i++;
            }
            else if (c == '/' && i + 1 < card.length() && card.charAt(i + 1) == '*') {
               inComment = true;
               line.append(' ');
               i += 2;
            }
            else if (c == ';') {
               // A semicolon ends the command in the middle of a card. The text after it starts
               // the next command.
               append(command, line.toString(), joinTight);
               joinTight = false;
               line.setLength(0);
               addCommand(commands, command);
               i++;
            }
            else {
               line.append(c);
               i++;
            }
         }

         // Trailing blanks are stripped before the mark is looked for, so "ALTER X -   " still
         // continues.
         String text = stripTrailing(line.toString());
         boolean continued = false;
         boolean tight = false;
         if (text.endsWith("-")) {
            continued = true;
            text = text.substring(0, text.length() - 1);
         }
         else if (text.endsWith("+")) {
            continued = true;
            tight = true;
            text = text.substring(0, text.length() - 1);
         }
         append(command, text, joinTight);
         // The '+' of this card decides how the next card's text is joined.
         joinTight = tight;

         // A card that ends inside a comment, or with a continuation mark, carries the command on.
         if (!continued && !inComment) {
            addCommand(commands, command);
         }
      }
      // Flushes a command left open by a mark or an unclosed comment on the last card.
      addCommand(commands, command);
      return commands;
   }

   private static void append(StringBuilder command, String text, boolean tight) {
      if (tight) {
         // "ABC+" then "  DEF" gives "ABCDEF". With '-' the next card keeps its own leading blanks
         // after the added blank.
         text = text.stripLeading();
      }
      else if (command.length() > 0) {
         command.append(' ');
      }
      command.append(text);
   }

   private static void addCommand(LinkedList<String> commands, StringBuilder command) {
      // Blank results are dropped, so ";;" or a card holding only a comment adds no command.
      String c = command.toString().trim();
      if (!c.isEmpty()) {
         commands.add(c);
      }
      command.setLength(0);
   }

   private static String stripTrailing(String s) {
      int end = s.length();
      while (end > 0 && Character.isWhitespace(s.charAt(end - 1))) {
         end--;
      }
      return s.substring(0, end);
   }
}

package com.welbenex.pgm;

/**
 * One column of a LOAD DATA statement: its name, its 1-based inclusive byte positions in the
 * input record, its type (CHAR, VARCHAR, DECIMAL, DECIMALP, DECIMALZ, DECIMALE, SMALLINT,
 * INTEGER, DATE, TIME, TIMESTAMP or UNKNOWN) and the NULLIF indicator: its 1-based position
 * (-2 when there is none) and the byte that marks a null value.
 */
public class LoadColumn {
   private final String name;
   private final int startPos;
   private final int endPos;
   private final String type;
   private final int nullIndPos;
   private final Byte nullIndChar;

   /**
    * Keeps the values as given with no check, so a start after the end, a NULLIF position inside
    * the field or a null nullIndChar are stored unchanged.
    */
   public LoadColumn(String name, int startPos, int endPos, String type, int nullIndPos, Byte nullIndChar) {
      this.name = name;
      this.startPos = startPos;
      this.endPos = endPos;
      this.type = type;
      this.nullIndPos = nullIndPos;
      this.nullIndChar = nullIndChar;
   }

   public String getName() {
      return name;
   }

   public int getStartPos() {
      return startPos;
   }

   public int getEndPos() {
      return endPos;
   }

   public String getType() {
      return type;
   }

   public int getNullIndPos() {
      return nullIndPos;
   }

   public Byte getNullIndChar() {
      return nullIndChar;
   }
}

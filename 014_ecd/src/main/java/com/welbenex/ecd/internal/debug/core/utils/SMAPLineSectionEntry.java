/*
 * Maps a range of input lines in one file to output lines. The range starts at outputStartLine,
 * and each input line spans outputLineIncrement output lines. Each entry also carries optional
 * character offsets, a type and a copyRepl value. Comparison treats overlapping ranges as equal,
 * so compareTo and equals act as range lookups rather than exact field matches. By input, entries
 * order first by file id and then by line range; the output comparison ignores file id.
 */
package com.welbenex.ecd.internal.debug.core.utils;

public class SMAPLineSectionEntry implements Comparable
{
  private int fileId;
  private int inputStartLine;
  private int inputLineCount;
  private int outputStartLine;
  private int outputLineIncrement;
  private int charStart; 
  private int charEnd; 
  private int type; 
  private int copyRepl; 

  public SMAPLineSectionEntry (int fileId, int inputStartLine, int outputStartLine)
  {
    // Maps one input line to one output line; -1 marks both character offsets as absent, and type
    // and copyRepl are zero.
    this (fileId, inputStartLine, 1, outputStartLine, 1, -1, -1, 0, 0);
  }

  public SMAPLineSectionEntry (int fileId, int inputStartLine, int inputLineCount, int outputStartLine, int outputLineIncrement, int type, int copyRepl)
  {
    // Character offsets default to -1, which toString treats as absent.
    this (fileId, inputStartLine, inputLineCount, outputStartLine, outputLineIncrement, -1, -1, type, copyRepl);
  }

  public SMAPLineSectionEntry (int fileId, int inputStartLine, int inputLineCount, int outputStartLine, int outputLineIncrement, int charStart, int charEnd, int type, int copyRepl)
  {
    this.fileId = fileId;
    this.inputStartLine = inputStartLine;
    this.inputLineCount = inputLineCount;
    this.outputStartLine = outputStartLine;
    this.outputLineIncrement = outputLineIncrement;
    this.charStart = charStart;
    this.charEnd = charEnd;
    this.type = type;
    this.copyRepl = copyRepl;
  }

  public int getFileId ()
  {
    return fileId;
  }

  public int getInputStartLine ()
  {
    return inputStartLine;
  }

  public int getInputLineCount ()
  {
    return inputLineCount;
  }

  public int getOutputStartLine ()
  {
    return outputStartLine;
  }

  public int getOutputLineIncrement ()
  {
    return outputLineIncrement;
  }

  public int getCharStart ()
  {
    return charStart;
  }

  public int getCharEnd ()
  {
    return charEnd;
  }

  public int getType ()
  {
    return type;
  }

  public int getCopyRepl ()
  {
    return copyRepl;
  }

  public boolean equals (Object arg)
  {
    if (arg == null)
    {
      return false;
    }
    else
    {
      try
      {
        return (compareTo ((SMAPLineSectionEntry) arg, true) == 0);
      }
      catch (ClassCastException e)
      {
        // An argument that is not an entry is unequal rather than an error.
        return false;
      }
    }
  }

  /**
   * Raw Comparable entry point that always compares by input; a null or wrong-type argument
   * becomes an IllegalArgumentException.
   */
  public int compareTo (Object arg)
  {
    if (arg == null)
    {
      throw new IllegalArgumentException ("Arguments are not allowed to be null.  ( arg=" + arg + " )");
    }
    else
    {
      try
      {
        return compareTo ((SMAPLineSectionEntry) arg, true);
      }
      catch (ClassCastException e)
      {
        throw new IllegalArgumentException ("One or more arguments are not of type SMAPLineSectionEntry.  ( arg=" + arg + " )");
      }
    }
  }

  public int compareTo (SMAPLineSectionEntry arg)
  {
    return compareTo (arg, true);
  }

  /**
  * @param arg the entry to compare against
  * @param byInput determines whether to compare by input line numbers or output line numbers
  */
  public int compareTo (SMAPLineSectionEntry arg, boolean byInput)
  {
    if (byInput)
    {
      int argFileId = arg.getFileId ();
      if (fileId > argFileId)
      {
        return 1;
      }
      else if (fileId < argFileId)
      {
        return -1;
      }
      else
      {
        int argStartLine = arg.getInputStartLine ();
        int argLineCount = arg.getInputLineCount ();
        // Ranges are half-open. With arg start 10 and count 5, arg ends at 15, so an entry
        // starting at 15 returns 1, while one starting at 14 overlaps and falls through to 0.
        if (inputStartLine >= argStartLine + argLineCount)
        {
          return 1;
        }
        else if (inputStartLine + inputLineCount <= argStartLine)
        {
          return -1;
        }
        else
        {
          return 0;
        }
      }
    }
    else
    {
      // The output span is the start plus the increment times the input line count. For example,
      // start 100, increment 3 and count 2 covers 100 to 105, so an entry starting at 106 returns
      // 1 and one at 105 returns 0. File id is not consulted here.
      int argStartLine = arg.getOutputStartLine ();
      int argIncrement = arg.getOutputLineIncrement ();
      int argLineCount = arg.getInputLineCount ();
      if (outputStartLine >= argStartLine + (argIncrement * argLineCount))
      {
        return 1;
      }
      else if (outputStartLine + (outputLineIncrement * inputLineCount) <= argStartLine)
      {
        return -1;
      }
      else
      {
        return 0;
      }
    }
  }

  public String toString()
  {
    // The format is [inputStart!charStart~charEnd#fileId,count:outputStart,increment]. Character
    // parts appear only when non-negative, and charEnd is shown only if charStart is also present.
    if (charStart >= 0)
    {
      if (charEnd >= 0)
      {
        return "[" + getInputStartLine() + "!" + getCharStart() + "~" + getCharEnd() + "#" + getFileId() + "," + getInputLineCount() + ":" + getOutputStartLine() + "," + getOutputLineIncrement() + "]";
      }
      else
      {
        return "[" + getInputStartLine() + "!" + getCharStart() + "#" + getFileId() + "," + getInputLineCount() + ":" + getOutputStartLine() + "," + getOutputLineIncrement() + "]";
      }
    }
    else
    {
      return "[" + getInputStartLine() + "#" + getFileId() + "," + getInputLineCount() + ":" + getOutputStartLine() + "," + getOutputLineIncrement() + "]";
    }
  }
}

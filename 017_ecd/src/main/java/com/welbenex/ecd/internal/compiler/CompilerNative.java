package com.welbenex.ecd.internal.compiler;

import com.welbenex.ecd.core.CobolCore;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.Vector;

public class CompilerNative {

  private static final String PGM = "CompilerNative";

  private static final String COMPILER_NATIVE_LIBRARY = "CompilerNative";
  
  /**
   * Number of entries slots for the returned String[][]
   */
  public static final int ARRAY_SIZE = 4;
  public static final int INDEX_DEPENDENCY = 0;
  public static final int INDEX_ERROR = 1;
  public static final int INDEX_OUTPUT = 2;
  public static final int INDEX_MAIN = 3;

  /**
   * Flag to indicate that a valid library was loaded.
   */
  private static boolean validLibrary = false;

  private static final void debug(String message) {
    if (CobolCore.debugMode) {
      CobolCore.debug(PGM + "." + message);
    }
  }

  /**
   * Ensure the compiler native library has been loaded.
   */
  static {
    loadLibrary(COMPILER_NATIVE_LIBRARY);
  }

  /**
   * Load a library -- just load and do nothing if it fails.
   * @param libraryName
   */
  private static void loadLibrary(String libraryName) {
    // Throwable is caught so a missing or incompatible library leaves validLibrary false instead
    // of failing class initialisation.
    try {
      System.loadLibrary(libraryName);
      validLibrary = true;
    } catch (Throwable t) {
      // Ignore
    }
  }

  /**
   * Determine whether the valid compiler library was loaded or not.
   * @return true for success, false otherwise.
   */
  public static boolean isValidLibrary() {
    return validLibrary;
  }

  /**
   * Returns null on failure, otherwise a String[ARRAY_SIZE][] indexed by the INDEX_ constants.
   */
  public static String[][] compile(String cobolFile, String options, String[] env) {

    if (CobolCore.debugMode) {
      debug("compile(String cobolFile,String options): cobolFile="
        + cobolFile + ". options=" + options + ".");
    }

    List result = new Vector();
    if (cobolFile == null) {
      // A null source file returns null, the same value used for a compiler failure.
      return null;
    }
    if (options == null) {
      options = "";
    }
    String hl = CobolCore.getPlugin().getElasticCobolCommand();
    if (hl != null && hl.length() > 0) {
      // A path with spaces is wrapped in quotes unless already quoted; execEcobol removes them
      // again before starting the process.
      if (hl.charAt(0) != '"' && hl.indexOf(' ') >= 0) {
        hl = "\"" + hl + "\"";
      }
    }
    if (CobolCore.debugMode) {
      debug("compile(): ecobolCommand=" + hl + ". cobolFile="
        + cobolFile + ". options=" + options + ". ");
    }

    String p;
    // execEcobol returns a non-zero code when the process could not be started, since exitVal keeps
    // its initial value after a logged exception.
    int resultCode = execEcobol(cobolFile, options, result, hl, env);
    if (CobolCore.debugMode) {
      debug("compile(): After compileNative(): resultCode="
        + resultCode + ".");
    }

    // Handle the result if it is good.
    if (resultCode == 0) {

      int resultLength = result.size();

      if (CobolCore.debugMode) {
        debug("compile(): Size of (Vector) result=" + resultLength
          + ". result contains: ");
        Iterator iter = result.iterator();

        while (iter.hasNext()) {
          debug("compile():   "
            + (String) (iter.next()));
        }
        debug("compile(): ---------- END OF result ---------");
      }

      // Create the result data.

      String[] depends = null;
      String[] errs = null;
      String[] outs = null;
      String main = null;

      // Actually, just create supportive Vectors to make the
      // program easier to follow and understand. Then create the
      // String[][] when all the data is accumulated.

      Vector depV = new Vector();
      Vector errV = new Vector();
      Vector outV = new Vector();
      String curStr = null;

      {
        String cobFile = cobolFile;
        try {
          // Strip surrounding quotes so the dependency comparison against the plain path from the
          // results file can match. A too-short or empty name throws, and the exception leaves
          // cobFile unchanged.
          if (cobFile.charAt(0) == '"') {
            cobFile = cobFile.substring(1, cobFile.length() - 1);
          } // This is just in case ...
        } catch (Exception e) {
        }

        // Sort the result lines into the vectors by their leading character.
        for (int i = 0; i < resultLength; ++i) {
          Object obj = result.get(i);
          String str;
          if (obj instanceof java.lang.String) {
            str = (String) obj;
          } else if (obj instanceof byte[]) {
            str = new String((byte[]) obj);
          } else if (obj instanceof char[]) {
            str = new String((char[]) obj);
          } else {
            str = obj.toString();
          }

          curStr = str;
          // Lines without content after the leading character are skipped.
          if (curStr != null && curStr.length() > 1) {
            // In this switch statement, subString(1): strips off the first char.
            switch (curStr.charAt(0)) {
              // Java file
              case '>':
                p = curStr.substring(1);
                // Only .java outputs are kept; other '>' lines are dropped.
                if (p.endsWith(".java")) {
                  outV.addElement(p);
                }
                break;
              // Dependency
              case '<':
                p = curStr.substring(1);

                // The source file itself, .ddscpy copybooks and repeats are left out, so each
                // dependency appears once, in first-seen order.
                if (!cobFile.equals(p)
                  && !(p.endsWith(".ddscpy") || p.endsWith(".DDSCPY"))
                  && !depV.contains(p)) {
                  depV.addElement(p);
                }
                break;
              // Main (?)
              case '*':
                // If several '*' lines appear, the last one wins.
                main = curStr.substring(1);

                break;
              // Error
              case '!':
                p = curStr.substring(1);

                errV.addElement(p);

                break;
            }
          }
        }
      }

      // Validate the resulting data.  Do any clean-up and reconfiguring.
      String[][] resultString = new String[ARRAY_SIZE][];

      int j = depV.size();
      // Convert the Vector<String> to the String[] in [0].
      if (j > 0) {
        resultString[INDEX_DEPENDENCY] = new String[j];
        depV.copyInto(resultString[INDEX_DEPENDENCY]);
      }

      j = errV.size();
      // Convert the Vector<String> to the String[] in [1].
      if (j > 0) {
        resultString[INDEX_ERROR] = new String[j];
        errV.copyInto(resultString[INDEX_ERROR]);
      }

      j = outV.size();
      // Convert the Vector<String> to the String[] in [2].
      if (j > 0) {
        resultString[INDEX_OUTPUT] = new String[j];
        outV.copyInto(resultString[INDEX_OUTPUT]);
      }
      // Just insert the main String in [3].
      resultString[INDEX_MAIN] = new String[1];
      resultString[INDEX_MAIN][0] = main;
      if (CobolCore.debugMode) {
        debug("compile(): return String[4][n] resultString:  ");
        for (int i = 0; i < resultString.length; i++) {
          if (resultString[i] != null) {
            for (int n = 0; n < resultString[i].length; n++) {
              debug("    resultString[" + i + "][" + n + "]="
                + resultString[i][n] + ".");
            }
          }
        }
      }
      return resultString;
    } else {
      if (CobolCore.debugMode) {
        debug("compile(): resultCode should be ZERO. "
          + "WE HAVE A PROBLEM. BAD. BAD. BAD. BAD. ");
      }
      // Error was received from the compiler, so return no data.
      return null;
    }
  }

  /**
   * Insert all of the data from the Eclipse results file into the specified
   * result Vector.  Return the compiler result code.
   * @param cobolFile -the cobol source file to be compiled
   * @param options
   * @param result
   * @param ecobolCommand 
   * @param env extra environment entries in name=value form
   * @return the ecobol compiler result code.
   */
  private static int execEcobol(String cobolFile, String options, List<String> result, String ecobolCommand, String[] env) {
    String welbeNex = ecobolCommand;
    // The command may arrive quoted by compile(); ProcessBuilder takes each argument literally, so
    // the quotes are removed here.
    if (welbeNex != null && welbeNex.length() > 1
      && welbeNex.charAt(0) == '"'
      && welbeNex.charAt(welbeNex.length() - 1) == '"') {
      welbeNex = welbeNex.substring(1, welbeNex.length() - 1);
    }

    if (welbeNex != null) {
      ensureExecutable(welbeNex);
    }
    
    String temp = System.getProperty("java.io.tmpdir");
    String eclipseResultsFile = temp + File.separator + "ecobol-compiler-results-" + UUID.randomUUID() + ".txt";

    String h = eclipseResultsFile;
    // The generated path never starts with a quote unless the tmpdir property does.
    if (h.charAt(0) == '"'
      && h.charAt(h.length() - 1) == '"') {
      eclipseResultsFile = h.substring(1, h.length() - 1);
    }

    String cobolFileUnquoted = cobolFile;
    if (cobolFileUnquoted != null
      && cobolFileUnquoted.length() > 1
      && cobolFileUnquoted.charAt(0) == '"'
      && cobolFileUnquoted.charAt(cobolFileUnquoted.length() - 1) == '"') {
      cobolFileUnquoted = cobolFileUnquoted.substring(1, cobolFileUnquoted.length() - 1);
    }

    List args = new Vector();
    args.add(welbeNex);
    args.add("-eclipse");
    args.add(eclipseResultsFile);

    if (options != null && options.length() > 0) {
      boolean insideOfGuillemet = false;
      StringBuilder optionsBuilder = new StringBuilder();
      for (int i = 0; i < options.length(); i++) {
        char c = options.charAt(i);
        // A double quote toggles grouping and is itself dropped, so "-o \"a b\"" yields the two
        // arguments -o and a b. Runs of spaces yield no empty arguments.
        if (c == '"') {
          insideOfGuillemet = !insideOfGuillemet;
        } else if (c == ' ' && !insideOfGuillemet) {
          if (optionsBuilder.length() > 0) {
            args.add(optionsBuilder.toString()); // options
            optionsBuilder = new StringBuilder();
          }
        } else {
          optionsBuilder.append(c);
        }
      }
      // add the last option
      if (optionsBuilder.length() > 0) {
        args.add(optionsBuilder.toString());
      }
    }
    args.add(cobolFileUnquoted);

    if (CobolCore.debugMode) {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < args.size(); i++) {
        if (i > 0) {
          sb.append(" ");
        }
        sb.append((String) args.get(i));
      }
      debug("CompilerNative.execEcobol(): fullCmd=" + sb.toString());
    }

    int exitVal = -1;
    try {
      ProcessBuilder pb = new ProcessBuilder();
      pb.command(args);
      if (env != null && env.length > 0) {
        Map<String, String> environment = pb.environment();
        for (String e : env) {
          // Entries without '=' or with '=' first are skipped; the value may itself contain '='.
          // Entries replace any inherited variable of the same name.
          int j = e.indexOf('=');
          if (j > 0) {
            environment.put(e.substring(0, j), e.substring(j + 1));
          }
        }
      }
      // Both streams must be drained while the process runs; if either pipe fills, the compiler
      // blocks on write and waitFor() never returns.
      Process proc = pb.start();

      // Any error message?
      StreamGobbler errorGobbler
        = new StreamGobbler(proc.getErrorStream(), "ERROR");

      // Any output?
      StreamGobbler outputGobbler
        = new StreamGobbler(proc.getInputStream(), "OUTPUT");

      // Kick them off
      errorGobbler.start();
      outputGobbler.start();

      // Wait for the compiler to finish.
      exitVal = proc.waitFor();

      if (CobolCore.debugMode) {
        debug("CompilerNative.execEcobol(): exitVal=" + exitVal + ". ");
      }
      // Read the results file.
      File f = new File(eclipseResultsFile);
      // The results file is read even when exitVal is non-zero, so result may hold lines while the
      // caller treats the code as a failure. If the file was never written, the exception is
      // logged and exitVal is still returned.
      Scanner reader = new Scanner(f);
      while (reader.hasNextLine()) {
        String s = reader.nextLine();
        result.add(s);
      }
      reader.close();
      // In debug mode the results file is kept in the temp directory; the UUID in its name keeps
      // runs from overwriting each other.
      if (!CobolCore.debugMode) { // Don't delete the temp file when in debugMode.
        f.delete();
      }
    } catch (Throwable t) {
      CobolCore.log(t);
    }

    return exitVal;
  }

  /**
   * Fix permissions if needed so that command is executable.
   * @param commandName
   */
  private static void ensureExecutable(String commandName) {
    File f = new File(commandName);
    // Permission is only adjusted for an existing file; a bare command name resolved via PATH is
    // left alone, and a failed change is ignored.
    if (f.exists() && !f.canExecute()) {
      try {
        f.setExecutable(true);
      } catch (SecurityException se) {
      }
    }
  }

  /**
   * Simple inner class to handle the StdOut and StdErr streams.
   */
  private static class StreamGobbler extends Thread {

    InputStream is;
    String streamType;

    StreamGobbler(InputStream is, String streamType) {
      this.is = is;
      this.streamType = streamType;
    }

    @Override
    public void run() {
      try {
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);
        String line = null;
        // Output is read to the end even when not logged, so the pipe keeps draining.
        while ((line = br.readLine()) != null) {
          if (CobolCore.debugMode) {
            CobolCore.debug(streamType + "> " + line);
          }
        }
        br.close();
      } catch (IOException ex) {
        CobolCore.log(ex);
      }
    }
  }
}

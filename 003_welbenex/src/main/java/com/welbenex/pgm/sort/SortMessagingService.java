/*
 * Prints progress and configuration messages for a sort run. Each message goes through print,
 * which prefixes the current local time; printToSystemErr also adds "Error: " and writes to
 * standard error, while every other helper writes to standard output. The helpers share only the
 * RECORDS_STEP constant, so they can be called in any order.
 */
package com.welbenex.pgm.sort;

import com.welbenex.jcl.DCB;
import com.welbenex.pgm.Utils;

import java.io.File;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.time.LocalTime;
import java.util.List;
import java.util.Map;

public class SortMessagingService {

  /**
   * Logging interval for logWrittingRecordsToFile: counts of 1000000 and 2000000 are logged, but
   * 1500000 is logged only when lastLog is set.
   */
  public static final int RECORDS_STEP = 1000000;

  public static void printCharset(Charset charset) {
    SortMessagingService.printToSystemOut("The charset that is used is: " + charset.displayName());
  }

  public static void printCommands(List<String> sysIn) {
    SortMessagingService.printToSystemOut("Commands that are executed are taken from here:");
    sysIn.stream().forEach(SortMessagingService::printToSystemOut);
  }

  public static void printOutputRecordType(DCB dcb) {
    // The checks run in order, so VSAM wins over fixed length and fixed wins over the RDW
    // protocols; an exception from any DCB query gives the undetermined message instead of
    // propagating.
    try {
      if (dcb.isOrganization(DCB.Organization.VS)) {
        printToSystemOut("The output type is VSAM");
      } else if (dcb.isFixed()) {
        printToSystemOut("The output type is fixed length");
      } else if (dcb.hasProtocol(DCB.Protocol.SYNC) || dcb.hasProtocol(DCB.Protocol.IBMV) || dcb.hasProtocol(DCB.Protocol.IBMVB)) {
        printToSystemOut("The output type is record descriptor word (RDW)");
      } else {
        printToSystemOut("The output type is line sequential");
      }
    } catch (Exception exc) {
      printToSystemOut("The output type cannot be determined");
    }
  }

  public static void printInputOutput(List<File> inputFiles, Map<File, File> outputFiles) {
    for (File inputFile : inputFiles) {
      String name = inputFile.getName();
      // the sysipt.txt input is not reported
      if (!name.equals("sysipt.txt")) {
        printToSystemOut("Input is read from: " + inputFile.getName());
      }
    }
    // Outputs are reported from the map's keys only, in the map's iteration order.
    for (File outputFile : outputFiles.keySet()) {
      printToSystemOut("Output is written to: " + outputFile.getName());
    }
  }

  public static void printInputLength(int length) {
    printToSystemOut("Length of input records is: " + length);
  }

  public static void printInrecLength(int length) {
    printToSystemOut("Record length after INREC is performed is: " + length);
  }

  public static void printOutrecLength(int length) {
    printToSystemOut("Record length after OUTREC is performed is: " + length);
  }

  public static void printDisposition(Utils.Disp disposition) {
    printToSystemOut("Disposition is: " + disposition.name());
  }

  public static void printRC(int utilRC) {
    printToSystemOut("HSORT terminated with CC: " + utilRC);
  }

  public static void printDatabaseAndTableNames(String databaseName, String tableName) {
    // The table name fills the first slot and the database name the second, where it is labelled
    // as the DB URL.
    printToSystemOut(String.format("Reading from table - %s DB URL - %s ",tableName, databaseName));
  }

  public static void logWrittingRecordsToFile(long numRecords, String outFile, boolean lastLog) {
    // log only every RECORDS_STEP records, or when forced for the final count
    if (numRecords % RECORDS_STEP == 0 || lastLog) {
      // Zero also passes the modulo test, so a count of 0 is logged even without lastLog.
      printToSystemOut(String.format("%d records in total are written to %s file on disk.", numRecords, outFile));
    }
  }

  public static void printToSystemOut(String message) {
    print(System.out, message);
  }

  public static void printToSystemErr(String message) {
    print(System.err, "Error: " + message);
  }

  public static void print(PrintStream ps, String message) {
    // LocalTime.now() uses the system default time zone.
    ps.println(LocalTime.now() + " " + message);
  }

}

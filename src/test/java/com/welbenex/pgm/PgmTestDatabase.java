package com.welbenex.pgm;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The PostgreSQL database of the DB2 utility tests, named by the system properties
 * pgm.test.db.url, pgm.test.db.user and pgm.test.db.password (default: database, user and
 * password pgmtest on 127.0.0.1:5432). Tests that need it are skipped when it is not reachable.
 */
final class PgmTestDatabase {

   /**
    * Each setting can be overridden with -D on the test JVM; the defaults expect a local server.
    */
   static final String URL = System.getProperty("pgm.test.db.url", "jdbc:postgresql://127.0.0.1:5432/pgmtest");
   static final String USER = System.getProperty("pgm.test.db.user", "pgmtest");
   static final String PASSWORD = System.getProperty("pgm.test.db.password", "pgmtest");

   private PgmTestDatabase() {
   }

   static Connection connect() {
      try {
         return DriverManager.getConnection(URL, USER, PASSWORD);
      }
      catch (SQLException e) {
         // assumeTrue(false) throws, so the test is reported as skipped, not failed; the return
         // below only satisfies the compiler.
         assumeTrue(false, "no PostgreSQL at " + URL + ": " + e.getMessage());
         return null;
      }
   }

   static void createTable(Connection c, String name, String columns) throws SQLException {
      try (Statement s = c.createStatement()) {
         // Dropping first gives every test a fresh table with exactly the given columns and no
         // rows from earlier runs.
         s.executeUpdate("DROP TABLE IF EXISTS " + name);
         s.executeUpdate("CREATE TABLE " + name + " (" + columns + ")");
      }
   }

   /** Writes the utility properties (ikjeft.properties) for the subsystem id into dir. */
   static Path props(Path dir, String ssid) throws Exception {
      Path p = dir.resolve("ikjeft.properties");
      // Every key is prefixed with the subsystem id, so the id passed here must be the one the job
      // asks for.
      Files.writeString(p, ssid + ".url=" + URL + "\n" + ssid + ".user=" + USER + "\n" + ssid + ".password=" + PASSWORD
            + "\n" + ssid + ".driver=org.postgresql.Driver\n");
      return p;
   }

   /**
    * A 15-byte fixed record file: CHAR(5), 7-byte ASCII zoned decimal (sign in the last digit),
    * 3-byte packed decimal; rows ALPHA/+0012345/-12345 and BETA/-0000501/+7, catalogued in its folder.
    */
   static Path sysrec(Path dir) throws Exception {
      Path data = Files.createDirectories(dir.resolve("rec"));
      Path f = data.resolve("SYSREC.DATA");
      // Two records of 5 + 7 + 3 = 15 bytes with no line ends; the LRECL below is what splits
      // them.
      Files.write(f, new byte[] { 'A', 'L', 'P', 'H', 'A', '0', '0', '1', '2', '3', '4', 'E', 0x12, 0x34, 0x5d,
            'B', 'E', 'T', 'A', ' ', '0', '0', '0', '0', '5', '0', 'J', 0x00, 0x00, 0x7c });
      // Catalogue lines are "dataset-attribute=value" in the .dcb of the dataset's own folder.
      Files.writeString(data.resolve(".dcb"), "SYSREC.DATA-dsorg=PS\nSYSREC.DATA-lrecl=15\nSYSREC.DATA-recfm=FB\n");
      return f;
   }
}

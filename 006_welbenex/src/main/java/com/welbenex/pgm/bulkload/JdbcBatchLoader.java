/*
 * Loads rows by adding parameterized inserts to a JDBC batch and sending it each time 1000 rows
 * are pending; finish sends the rest and commits. initialize must run first, because it prepares
 * the one statement that addRecord, flush and finish all use. columnList is shared with the COPY
 * loader, which builds its column list the same way.
 */
package com.welbenex.pgm.bulkload;

import com.welbenex.pgm.LoadColumn;
import com.welbenex.security.SqlAllowlist;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Bulk loader for databases without a copy protocol: JDBC batch inserts of 1000 rows. */
public class JdbcBatchLoader implements BulkLoader {

   private static final int BATCH = 1000;
   private PreparedStatement insert = null;
   /**
    * Rows added to the batch but not yet executed.
    */
   private int pending = 0;
   /**
    * Rows counted as loaded so far, summed from the batch update counts.
    */
   private int rows = 0;

   /** The column names of the load, each checked to be a column of the table. */
   static String columnList(Connection conn, String tableName, List<LoadColumn> cols) throws SQLException {
      Set<String> allowed = new HashSet<String>();
      // A query that matches no rows still yields the table's column metadata, which supplies the
      // names a load column may use.
      try (PreparedStatement ps = conn.prepareStatement("SELECT * FROM " + tableName + " WHERE 1=0")) {
         ResultSetMetaData md = ps.getMetaData();
         for (int i = 1; i <= md.getColumnCount(); i++) {
            // Names are compared in lower case under the root locale, so the default locale cannot
            // change the match.
            allowed.add(md.getColumnName(i).toLowerCase(Locale.ROOT));
         }
      }
      StringBuilder b = new StringBuilder();
      for (LoadColumn lc : cols) {
         if (b.length() > 0) {
            b.append(", ");
         }
         try {
            // SqlAllowlist.column throws IllegalArgumentException for a name outside the set. It
            // is turned into an SQLException that names the column and the table.
            b.append(SqlAllowlist.column(lc.getName(), allowed));
         }
         catch (IllegalArgumentException e) {
            throw new SQLException("Column " + lc.getName() + " is not a column of " + tableName);
         }
      }
      return b.toString();
   }

   @Override
   public void initialize(Connection conn, String tableName, List<LoadColumn> cols, Map<String, Integer> colIdxMap) throws SQLException {
      StringBuilder marks = new StringBuilder();
      // One placeholder per load column, so three columns give ?,?,?. addRecord binds values[i] to
      // placeholder i + 1.
      for (int i = 0; i < cols.size(); i++) {
         marks.append(i == 0 ? "?" : ",?");
      }
      insert = conn.prepareStatement("INSERT INTO " + tableName + " (" + columnList(conn, tableName, cols) + ") VALUES (" + marks + ")");
   }

   @Override
   public void addRecord(Object[] values) throws SQLException {
      for (int i = 0; i < values.length; i++) {
         insert.setObject(i + 1, values[i]);
      }
      insert.addBatch();
      // The pre-increment counts this row before the test, so the 1000th pending row triggers the
      // flush.
      if (++pending >= BATCH) {
         flush();
      }
   }

   private void flush() throws SQLException {
      if (pending > 0) {
         for (int n : insert.executeBatch()) {
            // A negative count, such as a driver's no-info answer, counts as one row. For example,
            // counts 1, -2, 1 add 3.
            rows += n >= 0 ? n : 1;
         }
         pending = 0;
      }
   }

   @Override
   public int finish() throws SQLException {
      flush();
      // An explicit commit is made only when auto-commit is off.
      if (!insert.getConnection().getAutoCommit()) {
         insert.getConnection().commit();
      }
      return rows;
   }

   @Override
   public void close() {
      try {
         if (insert != null) {
            insert.close();
         }
      }
      catch (SQLException e) {
         // nothing left to release
      }
      // Cleared even when closing fails, so a second close does nothing.
      insert = null;
   }
}

/*
 * Loads rows by streaming them as CSV text through a single COPY ... FROM STDIN. initialize opens
 * the copy, addRecord writes one line per record, and finish ends it and commits. The column names
 * are checked against the table by JdbcBatchLoader.columnList. close cancels a copy that is still
 * active.
 */
package com.welbenex.pgm.bulkload;

import com.welbenex.pgm.LoadColumn;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.postgresql.PGConnection;
import org.postgresql.copy.CopyIn;

/** Bulk loader over the PostgreSQL COPY protocol: the rows are streamed as CSV. */
public class PostgresCopyLoader implements BulkLoader {

   private Connection conn = null;
   private CopyIn copy = null;
   /**
    * Buffer reused for one CSV line and reset at each record.
    */
   private final StringBuilder row = new StringBuilder();

   @Override
   public void initialize(Connection conn, String tableName, List<LoadColumn> cols, Map<String, Integer> colIdxMap) throws SQLException {
      String sql = "COPY " + tableName + " (" + JdbcBatchLoader.columnList(conn, tableName, cols) + ") FROM STDIN WITH (FORMAT csv)";
      this.conn = conn;
      // unwrap reaches the PostgreSQL connection behind a wrapping Connection. A connection of
      // another driver fails here with an SQLException.
      copy = conn.unwrap(PGConnection.class).getCopyAPI().copyIn(sql);
   }

   @Override
   public void addRecord(Object[] values) throws SQLException {
      row.setLength(0);
      for (int i = 0; i < values.length; i++) {
         if (i > 0) {
            row.append(',');
         }
         Object v = values[i];
         if (v == null) {
            // Skipping the value leaves an unquoted empty field between the commas. A quoted empty
            // string would still load as empty text.
            continue;   // an unquoted empty field is NULL
         }
         // toPlainString writes no exponent, so 1E+3 is sent as 1000.
         String text = v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
         // Each value is quoted with its inner quotes doubled, so a"b becomes "a""b". Commas and
         // line breaks inside a value stay part of it.
         row.append('"').append(text.replace("\"", "\"\"")).append('"');
      }
      row.append('\n');
      byte[] b = row.toString().getBytes(StandardCharsets.UTF_8);
      copy.writeToCopy(b, 0, b.length);
   }

   @Override
   public int finish() throws SQLException {
      long rows = copy.endCopy();
      // Cleared so that a later close does not try to cancel a finished copy.
      copy = null;
      if (!conn.getAutoCommit()) {
         conn.commit();
      }
      return (int) rows;
   }

   @Override
   public void close() {
      // Only a copy still in progress is cancelled. After finish, copy is null.
      if (copy != null && copy.isActive()) {
         try {
            copy.cancelCopy();
         }
         catch (SQLException e) {
            // the connection reports the failure to its next user
         }
      }
      copy = null;
   }
}

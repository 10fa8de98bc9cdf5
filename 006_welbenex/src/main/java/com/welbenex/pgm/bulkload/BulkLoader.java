package com.welbenex.pgm.bulkload;

import com.welbenex.pgm.LoadColumn;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Loads rows into one table faster than single inserts. The values of a row come in the order of
 * the columns given to {@link #initialize}; null stands for SQL NULL.
 */
public interface BulkLoader {

   /**
    * Must be called once, before any addRecord.
    */
   void initialize(Connection conn, String tableName, List<LoadColumn> cols, Map<String, Integer> colIdxMap) throws SQLException;

   /**
    * values holds one entry for each column given to initialize, in the same order.
    */
   void addRecord(Object[] values) throws SQLException;

   /** Ends the load and answers the number of rows loaded. */
   int finish() throws SQLException;

   /** Releases the loader; a load not finished is abandoned. */
   void close();
}

package com.welbenex.pgm.bulkload;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Chooses the bulk loader for a connection: the COPY protocol for PostgreSQL (unless the system
 * property load.usePostgresCopy is false), JDBC batch inserts otherwise. Bulk loading is used when
 * the system property load.useBulkLoader is true (PTLDRIVM sets it for a usePostgresCopy card).
 */
public class BulkLoaderFactory {

   private BulkLoaderFactory() {
   }

   public static boolean isBulkLoaderEnabled() {
      return Boolean.parseBoolean(System.getProperty("load.useBulkLoader", "false"));
   }

   public static BulkLoader getLoader(Connection conn) throws SQLException {
      // The driver name is read from the connection metadata, which may throw SQLException.
      String driver = conn.getMetaData().getDriverName();
      // The match ignores case, so any driver whose name contains postgres gets the COPY loader.
      // usePostgresCopy defaults to true.
      if (driver != null && driver.toLowerCase().contains("postgres")
            && Boolean.parseBoolean(System.getProperty("load.usePostgresCopy", "true"))) {
         return new PostgresCopyLoader();
      }
      return new JdbcBatchLoader();
   }
}

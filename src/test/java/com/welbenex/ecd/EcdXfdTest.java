/*
 * Generates SQL from XFD record layouts with XfdUtils and compares the written files line by line.
 * ddl() runs generateDDL into a file in the temporary directory and strips trailing blanks, so
 * only the padding between column name and type is compared. The tests cover column types for
 * several databases, fixed versus varying text, table names, primary keys, the column list, and
 * views that read zoned decimals out of a raw data column.
 */
package com.welbenex.ecd;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welbenex.ecd.core.XfdUtils;
import com.welbenex.ecd.core.XfdUtils.Database;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SQL made from an XFD record layout. */
class EcdXfdTest {

	private static final String XFD = new File("src/test/resources/ecd/customer.xfd").getAbsolutePath();

	@TempDir
	Path dir;

	private List<String> ddl(Database db, boolean varchar, List<String> keys, String table) throws Exception {
		Path out = dir.resolve("out.sql");
		XfdUtils.generateDDL(XFD, out.toString(), db, varchar, keys, null, table);
		return Files.readAllLines(out).stream().map(String::stripTrailing).toList();
	}

	@Test
	void makesCreateTableFromXfd() throws Exception {
		assertEquals(List.of(
				"CREATE TABLE CUSTOMER",
				"(",
				" CUST_ID                            NUMERIC(6)",
				",CUST_NAME                          CHAR(30)",
				",BALANCE                            NUMERIC(9,2)",
				",FILLER_1                           INTEGER",
				");",
				"",
				"ALTER TABLE CUSTOMER",
				"  ADD CONSTRAINT CUSTOMER_pk",
				"    PRIMARY KEY (CUST_ID);"), ddl(Database.POSTGRES, false, List.of("CUST_ID"), null));
	}

	@Test
	void textColumnsTableNameAndKeys() throws Exception {
		// Index 3 is the CUST_NAME line, after the table name, the open parenthesis and CUST_ID.
		assertEquals(",CUST_NAME                          CHAR VARYING(30)", ddl(Database.POSTGRES, true, null, null).get(3));
		List<String> mysql = ddl(Database.MYSQL, true, List.of("CUST_ID", "CUST_NAME"), "ARCHIVE.CUST");
		assertEquals("CREATE TABLE ARCHIVE.CUST", mysql.get(0));
		assertEquals(",CUST_NAME                          VARCHAR(30)", mysql.get(3));
		assertEquals("    PRIMARY KEY (CUST_ID,CUST_NAME);", mysql.get(mysql.size() - 1));
		assertEquals(");", ddl(Database.DB2, false, List.of(), null).get(6));
		// binary columns are left out of the column list
		assertEquals(List.of("CUST_ID", "CUST_NAME", "BALANCE"), XfdUtils.generateColumnList(XFD));
	}

	@Test
	void viewsScaleZonedDecimals() throws Exception {
		// A minimal layout with one zoned numeric column of 7 digits and 2 decimal places. The
		// 0-based offset 16 becomes position 17 in the SQL, and place=2 becomes scale 2, applied
		// by multiplying by .01.
		Path xfd = Files.writeString(dir.resolve("view.xml"), "<dataset name=\"CUST\"><group name=\"CUST\">"
				+ "<column name=\"BALANCE\" offset=\"16\" length=\"7\" piclen=\"7\" sqltype=\"NZ\" place=\"2\"/></group></dataset>");
		Path out = dir.resolve("view.sql");
		XfdUtils.generateView(xfd.toString(), out.toString(), Database.DB2, false, true, "CUSTDATA", null);
		List<String> db2 = Files.readAllLines(out).stream().map(String::strip).toList();
		assertEquals("cast((zoned_numeric_bytes(CUSTDATA.data,17,7) *.01) as decimal(7,2)) AS BALANCE", db2.get(2));
		// For DB2 the next-to-last line refreshes the view, named from CUST with a _view suffix.
		assertEquals("REFRESH TABLE CUST_view", db2.get(db2.size() - 2));
		// The same layout for SQL Server converts twice and qualifies the function and table with
		// dbo; the output file is written again.
		XfdUtils.generateView(xfd.toString(), out.toString(), Database.MSSQL_SERVER, false, false, "CUSTDATA", null);
		assertEquals("convert(decimal(7,2),convert(decimal(7),[dbo].[zoned_numeric_bytes](substring([dbo].[CUSTDATA].[data],17,7))) *.01) BALANCE",
				Files.readAllLines(out).get(2).strip());
	}
}

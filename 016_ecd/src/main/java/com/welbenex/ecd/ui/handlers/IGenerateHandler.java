package com.welbenex.ecd.ui.handlers;

import org.eclipse.core.resources.IFile;

/**
 * A command generating SQL from an XFD file, as seen by the DBMS selection page.
 */
public interface IGenerateHandler {

	/** The selected DBMS, a name of XfdUtils.Database. */
	String getDbms();

	void setDbms(String dbms);

	/** The XFD file the SQL is generated from. */
	IFile getInputXmlFile();

	/** The table name to use instead of the XFD's, or null. */
	String getTableName();

	/** Whether alphanumeric items become VARCHAR rather than CHAR columns. */
	boolean isUseVarchar();

	void setUseVarchar(boolean useVarchar);
}

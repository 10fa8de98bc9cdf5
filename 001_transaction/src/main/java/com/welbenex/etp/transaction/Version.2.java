package com.welbenex.etp.transaction;

import com.welbenex.ecc.HCILicensing;

import java.time.LocalDate;

public class Version
{

	// build version parts and build stamp
	private final static String BUILD_VERSION_MAJOR = "26";
	private final static String BUILD_VERSION_MINOR = "4";
	private final static String BUILD_VERSION_SUBMINOR = "29";
	/**
	 * Printed as "Build " followed by this text, so the trailing "by " is shown as is.
	 */
	private final static String BUILD_DATE_TIME = "2026-04-29_21:46:08_UTC on build-host.example by ";
	
	// the company name is fixed for the product
	private final static String COMPANY_NAME = "Heirloom Computing Inc.";

    // the product complete name
    private final static String PRODUCT_NAME = "Heirloom - Elastic Transaction Platform";
	
    // the copyright for the product as a whole
	private final static String PRODUCT_COPYRIGHT = "Copyright (C) 2010-" + LocalDate.now().getYear() + " Heirloom Computing Inc.";

	// default version
	private static int VERSION_MAJOR = 0;
	private static int VERSION_MINOR = 0;
	private static int VERSION_SUBMINOR = 0;
	
	// if these cannot be parsed as integers the version stays at the defaults
	static 
	{
		// Any parse failure leaves all three parts that were not yet assigned at 0, so a bad minor
		// still keeps the parsed major.
		try 
		{
			VERSION_MAJOR = Integer.parseInt(BUILD_VERSION_MAJOR);
			VERSION_MINOR = Integer.parseInt(BUILD_VERSION_MINOR);
			VERSION_SUBMINOR = Integer.parseInt(BUILD_VERSION_SUBMINOR);
		}
		catch (Exception e) 
		{
		}
	}
	
	// License Check
	public static void CheckLic()
	{
		String lm = HCILicensing.LicenseCheck("hpaas-cbl-rts", 1, false);
		// An empty result means no message; anything else goes to stderr so stdout keeps only the
		// version lines.
		if(lm.compareTo("")!=0) System.err.println(lm);
	}
	
    // this is the main application entry point
    public static void main( String[] args )
    {
        Version.outputVersion();    // Displays the version information
		try {
			// Probing by name first lets the version print even when the licensing class is
			// absent; the ClassNotFoundException is swallowed and only the check is skipped.
			if (Class.forName("com.welbenex.ecc.HCILicensing") != null) 
			{
				CheckLic();
			} 
		} catch (ClassNotFoundException e) { ; }
    }
	
    // Outputs the complete version information to the stdout
	public static void outputVersion() {
		System.out.println(getVersion());
		System.out.println(getCopyright());
		System.out.println(getBuildDateTime());
	}

    public static String getProduct()
    {
	    return PRODUCT_NAME;
    }
    
    public static String getVersion()
    {
    	return PRODUCT_NAME + " V" + VERSION_MAJOR + "." + VERSION_MINOR + "." + VERSION_SUBMINOR;
    }
    
    public static String getCompany()
    {
    	return COMPANY_NAME;
    }
    
    public static String getCopyright()
    {
    	return PRODUCT_COPYRIGHT;
    }
    
    // will return a empty string if the build date/time is a token
    public static String getBuildDateTime()
    {
    	// BUILD_DATE_TIME must be non-empty: charAt(0) on an empty string throws
    	// StringIndexOutOfBoundsException, and a leading '@' marks an unreplaced token.
    	if (BUILD_DATE_TIME.charAt(0) == '@') return "";	// this is a token so no date time
    	return "Build " + BUILD_DATE_TIME;
    }

    // Sections Of the Version information
    public static int getMajor() { return VERSION_MAJOR; }
    public static int getMinor() { return VERSION_MINOR; }
    public static int getSubMinor() { return VERSION_SUBMINOR; }
    
}

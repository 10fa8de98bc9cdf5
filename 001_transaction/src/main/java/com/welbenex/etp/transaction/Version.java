package com.welbenex.etp.transaction;

import com.welbenex.ecc.HCILicensing;

import java.time.LocalDate;

public class Version {

	private final static String  BUILD_VERSION_MAJOR="26";
    private final static String  BUILD_VERSION_MINOR="4";
    private final static String  BUILD_VERSION_SUBMINOR="29";
    // Printed as "Build " followed by this text, so the trailing "by " is shown as is.
    private final static String  BUILD_DATE_TIME="2026-04-29_21:46:08_UTC on e43e284bf862 by ";
    private final static String  COMPANY_NAME="Heirloom Computing Inc.";
    private final static String  PRODUCT_NAME="Heirloom - Elastic Transaction Platform";
    private final static String  PRODUCT_COPYRIGHT="Copyright (C) 2010-" + LocalDate.now().getYear() + " Heirloom Computing Inc.";

    private static int VERSION_MAJOR=0; 
    private static int VERSION_MINOR=0; 
    private static int VERSION_SUBMINOR=0; 
	static{
		// If any part fails to parse, the later parts keep their 0 defaults, so a bad minor leaves
		// the subminor at 0 as well.
		try {
		   VERSION_MAJOR=Integer.parseInt(BUILD_VERSION_MAJOR);
		   VERSION_MINOR=Integer.parseInt(BUILD_VERSION_MINOR);
		   VERSION_SUBMINOR=Integer.parseInt(BUILD_VERSION_SUBMINOR);
		}
		catch(java.lang.Exception e) {
		    ;
		}
	}    
    //
    //  Run the license check and print any message it returns
    // 
    @SuppressWarnings("deprecation")
    public static void CheckLic(){
        // A non-empty result is a message for the user; the empty string means there is nothing to
        // report.
        String buf = HCILicensing.LicenseCheck("hpaas-cbl-rts",1,false);
        if ( buf.compareTo("")  != 0) {
            System.err.println(buf);
        }
    }
    /*
	 *	Print the product info and run the license check if licensing is available
	 * 
	 * @param [] args - command line arguments
	 */
	public static void main(String args[]) { 
		outputVersion();
        try {
            // The licensing class is looked up by name first so the version can still be printed
            // when it is not on the classpath.
            Class<?> cl = Class.forName("com.welbenex.ecc.HCILicensing");
            if (cl != null) CheckLic();
        }
        catch (ClassNotFoundException e) {
            ;
        }
	}
	/*
	 *	Output the product info to standard out
	 */
	public static void outputVersion() {
		System.out.println(getVersion());
		System.out.println(getCopyright());
        System.out.println(getBuildDateTime());
	}
    /**
     * Get the full product name
     * @return The product name, excluding version and copyright
     */
   public static String getProduct() {
		return PRODUCT_NAME;
	}
    /**
     * Get the full product version
     * @return The version number
     */
	public static String getVersion() {
		// Example: major 26, minor 4, subminor 29 gives the product name followed by " V26.4.29".
		return PRODUCT_NAME + " V" + VERSION_MAJOR + "." + VERSION_MINOR + "." + VERSION_SUBMINOR;
	}

    /**
     * Get the company Name
     * @return The company name
     */
    public static String getCompany() {
        return COMPANY_NAME;
    }
    /**
     * Get the full product copyright
     * @return The copyright
     */
	public static String getCopyright() {
		return PRODUCT_COPYRIGHT;
	}
    /**
     * Get our build time stamp
     * @return The build date/time
     */
    public static String getBuildDateTime() {
        // A leading '@' marks an unsubstituted build placeholder, which yields no build line.
        if (BUILD_DATE_TIME.charAt(0) == '@') {
            return "";
        }
        else {
            return "Build " + BUILD_DATE_TIME;
        }
    }
    /**
     * Get the major version number
     * @return The major version 
     */
	public static int getMajor() { 
		return VERSION_MAJOR;
	}
    /**
     * Get the minor version number
     * @return The minor version 
     */
	public static int getMinor() { 
		return VERSION_MINOR;
	}
    /**
     * Get the subMinor version number
     * @return The subMinor version 
     */
	public static int getSubMinor() { 
		return VERSION_SUBMINOR;
	}
}

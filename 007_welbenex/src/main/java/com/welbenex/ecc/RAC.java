/*
 * Adapts RACLookup to the IRAC interface. Setup copies the caller's properties into a static
 * CustomEnvProperties, which resolves %NAME% environment references. It creates the shared
 * RACLookup once a connection URL and an authentication mode other than none are set, pushes each
 * changed rac.* setting onto it, and calls init when a connection setting changed or the lookup is
 * new. All state is static, so every RAC instance shares one lookup, one logger and one retry
 * time. A failed setup pushes RetryRACWhen ahead by RetryRACEvery, and IsRACon, which the query
 * methods call first, reruns Setup with the saved properties once that time has passed.
 */
package com.welbenex.ecc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implementation of IRAC.
 * This uses the RACLookup class to authenticate and authorize users.
 */

public class RAC implements com.welbenex.ecc.IRAC {
 
    /**
     * Time before which no new lookup is built; null means a setup may be tried at once. A failed
     * setup sets it to now plus RetryRACEvery, and a successful init or TearDown clears it.
     */
    private static Date RetryRACWhen = null;
    /**
     * Retry interval in milliseconds, ten minutes by default (1000*60*10 = 600000). Setup sets it
     * to rac.cachetime minutes when that value is at most 60.
     */
    private static int RetryRACEvery = 1000 * 60 * 10;
    /**
     * Last properties given to Setup, kept so IsRACon can rerun Setup by itself; TearDown leaves
     * them in place.
     */
    private static CustomEnvProperties GlobalRACProperties = null;
    /**
     * Shared lookup; non-null means RAC is on. Setup nulls it again whenever its URL check or init
     * fails, and TearDown nulls it too.
     */
    public static RACLookup GlobalRACLookup = null;
    /**
     * Logger named RAC, configured once by the first Setup call that receives non-null properties.
     */
    public static Logger LOGGER = null;

    /**
     * Properties whose values may reference environment variables as %NAME%;
     * without such a reference the key with dots replaced by underscores is used.
     */
    protected static class CustomEnvProperties extends Properties {
        @Override
    	public String getProperty(String key) {
            String s = super.getProperty(key);
            if (s != null) {
            	String envValue = "";
            	// For values not wrapped in % at both ends, the name is the text between the first
            	// two % signs.
            	if (!s.startsWith("%") || !s.endsWith("%")) {
            		boolean complete = false;
            		int starts = s.indexOf("%");
            		if (starts != -1) {
            			envValue = s.substring(starts+1);
            			int ends = envValue.indexOf("%");
            			if (ends != -1) {
            				envValue = envValue.substring(0, ends);
            				complete = true;
            			}
            		}
            		// With fewer than two % signs the name falls back to the key, e.g.
            		// rac.connectionurl becomes rac_connectionurl; the replace below then finds no
            		// %...% text to match.
            		if (!complete) {
            			envValue = (key).replaceAll( "\\.", "_" );
            		}
            	} else {
            		// A wrapped value uses its whole text minus all % signs as the name, so
            		// "%HOME%" reads HOME.
            		envValue = s.replaceAll( "%", "" );
            	}
                String envString = System.getenv(envValue);
                if (envString != null) {
                	// Replaces every occurrence of this one %NAME%; other references in the same
                	// value stay as written.
                	return s.replace("%" + envValue + "%",envString);
                }
            }
            return s;
        }
    }
    /**
     * Formats the RAC logger's records. A message that is wholly an HCI code such as "HCI832S"
     * becomes the text HCILicensing.Message builds from number 832 and the record's parameters,
     * plus a newline. Any other message is returned as is, with no newline added.
     */
    protected static class HCIFormatter extends Formatter {
   	 	@Override
		public String format(LogRecord record) {
			if (record == null) {
				return null;
			}
			// The whole message must match: "HCI833I" matches, while "see HCI833I" and a code with
			// no trailing letters do not.
			Pattern pattern = Pattern.compile("HCI(\\d+)\\p{Alpha}+");
			Matcher msgIsHCI = pattern.matcher(record.getMessage());
			if (msgIsHCI.matches()) {
				// 834 stays the number when parseInt throws, e.g. for digits beyond int range such
				// as HCI99999999999S; the return inside finally discards that exception.
				int messageNumber=834;
				try {
					messageNumber = Integer.parseInt(msgIsHCI.group(1));
				} finally {
					Object[] parms = record.getParameters();
					return (HCILicensing.Message(messageNumber, parms)+  "\n");
				}
			} else {
    			return (record.getMessage());
			}
		}
    }
    /**
     * Accepts true, yes and on in any case, and exactly 1; anything else, such as "Y" or "2", is
     * false. Callers check for null first, since a null value would throw here.
     */
    private static boolean isTrue(String value) {
    	if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("on") || value.equals("1")) {
    		return true;
    	} else {
    		return false;
    	}
    }
    /**
     * Joins the lookup's resource types with commas, {"a","b"} to "a,b" and an empty array to "",
     * so Setup can compare them with the raw rac.resourcetypes text.
     */
    private static String asCommaList(String[] resourceTypes) {
    	String s="";
    	for (String rt : resourceTypes) {
    		if (!s.isEmpty()) {
    			s += ","; 
    		}
    		s += rt;
    	}
    	return s;
    }
    public RAC() {
    }

    /**
     * Returns true when a lookup exists after the call. Returns false on null properties, while a
     * retry is pending, or when the URL check or init fails. With a lookup already in place it
     * only pushes changed settings, and init reruns only if a connection setting changed.
     */
    @Override
    public boolean Setup(java.util.Properties ActiveProperties) {
    	if (ActiveProperties == null) {
    		return false;
    	}
        // Logging is configured only once. Later Setup calls leave handlers and level alone even
        // if rac.debug changes; such a change then reaches only the lookup's own debug flag.
        if (LOGGER == null) {
    		String debug = ActiveProperties.getProperty("rac.debug");
    		boolean isDebug = false;
    		// Same test as isTrue, written out so a missing rac.debug counts as false. It reads
    		// the raw value, before any %NAME% substitution.
    		if (debug != null && (debug.equalsIgnoreCase("true")
                    	|| debug.equalsIgnoreCase("yes")
                    	|| debug.equalsIgnoreCase("on")
                    	|| debug.equals("1"))) {
                    isDebug = true;
                   }
            LOGGER = Logger.getLogger("RAC");
            // Handlers are added only in debug mode and only when the logger has none. The file is
            // tried under logs/, then ../logs/, then the working directory, moving on only after
            // an IOException; a SecurityException at any step stops the fallback.
            if (isDebug && (LOGGER.getHandlers().length == 0)) {
               try {
           	    	LOGGER.addHandler(new FileHandler("logs/RAC-messages.log"));
               } catch (SecurityException e) {
               } catch (IOException e) {
   	           		try {	
                		LOGGER.addHandler(new FileHandler("../logs/RAC-messages.log"));
                	}  catch (SecurityException e1) {
                	} catch (IOException e1) {
                		try {
                			LOGGER.addHandler(new FileHandler("RAC-messages.log"));
                		} catch (SecurityException | IOException neverHappened) {
          	           	}
                	}
               }
            }
	        // Only handlers attached to this logger get HCIFormatter; handlers reached through
	        // parent loggers are not returned by getHandlers and keep their own format.
	        for (Handler h : LOGGER.getHandlers()) {
	         	h.setFormatter(new HCIFormatter());
	        }
            LOGGER.setLevel(Level.FINEST);
        }
        // A fresh copy is made on each call, so settings removed since the last call drop out.
        // When IsRACon passes the previous copy back in, values are read through its getProperty
        // and so are copied already resolved.
        GlobalRACProperties = new CustomEnvProperties();
		for (String key : ActiveProperties.stringPropertyNames()) {
            String value = ActiveProperties.getProperty(key);
     		GlobalRACProperties.setProperty(key, value);
        }

		boolean hasChanged = false;
	     // Creation gate: a new lookup is built only after the retry time has passed, with a
	     // non-blank connection URL and an authentication setting other than none. A missing URL
	     // or authentication schedules the next retry.
	     if (GlobalRACLookup == null) {	//  Haven't created a Lookup object   
	    	 // Repeats IsRACon's retry check for callers that call Setup directly.
	    	 if (RetryRACWhen != null && RetryRACWhen.after(new Date())) {
	    		 return false; //  not ready for another try yet
	    	 }
	    	 String cu = GlobalRACProperties.getProperty("rac.connectionurl");
	         if (cu == null || cu.trim().isEmpty()) {	//  Security directory not found
	        	 RetryRACWhen = new Date();
	        	 RetryRACWhen.setTime(RetryRACWhen.getTime() + RetryRACEvery);
	 	          return false; 
	         } 
		     
		     String auth = GlobalRACProperties.getProperty("rac.authentication");
		     if (auth == null || auth.equals("none")) {	//  No authentication configured
	        	 RetryRACWhen = new Date();
	        	 RetryRACWhen.setTime(RetryRACWhen.getTime() + RetryRACEvery);
	 	          return false; 
	         } 
	         
		    // A new lookup counts as changed so that init runs below.
		    GlobalRACLookup = RACLookup.getInstance();
		    hasChanged = true;
	     }
         // Each setting below is applied only when present, not blank, not the word default, and
         // different from the lookup's current value. Only the URL, alternate URL, connection
         // name, password and timeout set hasChanged; the rest take effect without a new init.
         String cu = GlobalRACProperties.getProperty("rac.connectionurl");
         if (cu != null && !cu.trim().isEmpty() && !cu.equals("default") && !cu.equals(GlobalRACLookup.getConnectionURL())) {
         	hasChanged = true;
         	GlobalRACLookup.setConnectionURL(cu);
         }
         
         String alt = GlobalRACProperties.getProperty("rac.alternateurl");
         if (alt != null && !alt.trim().isEmpty() && !alt.equals("default") && !alt.equals(GlobalRACLookup.getAlternateURL())) {
         	hasChanged = true;
            GlobalRACLookup.setAlternateURL(alt);
         }
         
         String con = GlobalRACProperties.getProperty("rac.connectionname");
         if (con != null && !con.trim().isEmpty() && !con.equals("default") && !con.equals(GlobalRACLookup.getConnectionName())) {
         	hasChanged = true;
            GlobalRACLookup.setConnectionName(con);
         }
         
         String pw = GlobalRACProperties.getProperty("rac.connectionpassword");
         if (pw != null && !pw.trim().isEmpty() && !pw.equals("default") && !pw.equals(GlobalRACLookup.getConnectionPassword())) {
         	hasChanged = true;
            GlobalRACLookup.setConnectionPassword(pw);
         }
         
         String ct = GlobalRACProperties.getProperty("rac.connectiontimeout");
         if (ct != null && !ct.trim().isEmpty() && !ct.equals("default") && !ct.equals(GlobalRACLookup.getConnectionTimeout())) {
         	hasChanged = true;
            GlobalRACLookup.setConnectionTimeout(ct);
         }
         
         // Authentication is pushed without setting hasChanged, and once the lookup exists a value
         // of none is passed on like any other.
         String auth = GlobalRACProperties.getProperty("rac.authentication");
         if (auth != null && !auth.trim().isEmpty() && !auth.equals("default") && !auth.equals(GlobalRACLookup.getAuthentication())) {
            GlobalRACLookup.setAuthentication(auth);
         }
         
         String opidattribute = GlobalRACProperties.getProperty("rac.opidattribute");
         if (opidattribute != null && !opidattribute.trim().isEmpty() && !opidattribute.equals("default") && !opidattribute.equals(GlobalRACLookup.getOpidAttribute())) {
            GlobalRACLookup.setOpidAttribute(opidattribute);
         }
         
         String prot = GlobalRACProperties.getProperty("rac.protocol");
         if (prot != null && !prot.trim().isEmpty() && !prot.equals("default") && (!prot.equals(GlobalRACLookup.getProtocol()))) {
            GlobalRACLookup.setProtocol(prot);
         }
         
         String ub = GlobalRACProperties.getProperty("rac.userbase");
         if (ub != null && !ub.trim().isEmpty() && !ub.equals("default") && !ub.equals(GlobalRACLookup.getUserBase())) {
            GlobalRACLookup.setUserBase(ub);
         }
         
         String us = GlobalRACProperties.getProperty("rac.usersearch");
         if (us != null && !us.trim().isEmpty() && !us.equals("default") && (!us.equals(GlobalRACLookup.getUserSearch()))) {
            GlobalRACLookup.setUserSearch(us);
         }
         
         String usu = GlobalRACProperties.getProperty("rac.usersearchasuser");
         // Boolean settings compare the parsed flag, so "yes" and "true" count as no change when
         // the flag is already set.
         if (usu != null && !usu.trim().isEmpty() && !usu.equals("default") && isTrue(usu) != GlobalRACLookup.isUserSearchAsUser()) {
            GlobalRACLookup.setUserSearchAsUser(isTrue(usu));
         }
         
         String ust = GlobalRACProperties.getProperty("rac.usersubtree");
         if (ust != null && !ust.trim().isEmpty() && !ust.equals("default") && (isTrue(ust) != GlobalRACLookup.isUserSubtree())) {
            GlobalRACLookup.setUserSubtree(isTrue(ust));
         }
         
         String urn = GlobalRACProperties.getProperty("rac.userrolename");
         if (urn != null && !urn.trim().isEmpty() && !urn.equals("default") && !urn.equals(GlobalRACLookup.getUserRoleName())) {
            GlobalRACLookup.setUserRoleName(urn);
         }
         
         String rsn = GlobalRACProperties.getProperty("rac.resourcename");
         if (rsn != null && !rsn.trim().isEmpty() && !rsn.equals("default") && (!rsn.equals(GlobalRACLookup.getResourceName()))) {
            GlobalRACLookup.setResourceName(rsn);
         }
         
         String rsb = GlobalRACProperties.getProperty("rac.resourcebase");
         if (rsb != null && !rsb.trim().isEmpty() && !rsb.equals("default") && (!rsb.equals(GlobalRACLookup.getResourceBase()))) {
            GlobalRACLookup.setResourceBase(rsb);
         }
         
         String rsma = GlobalRACProperties.getProperty("rac.resourcememberattribute");
         if (rsma != null && !rsma.trim().isEmpty() && !rsma.equals("default") && (!rsma.equals(GlobalRACLookup.getResourceMemberAttribute()))) {
            GlobalRACLookup.setResourceMemberAttribute(rsma);
         }
                  
         String rra = GlobalRACProperties.getProperty("rac.resourceruleattribute");
         if (rra != null && !rra.trim().isEmpty() && !rra.equals("default") && (!rra.equals(GlobalRACLookup.getResourceRuleAttribute()))) {
            GlobalRACLookup.setResourceRuleAttribute(rra);
         }
         
         String rsau = GlobalRACProperties.getProperty("rac.resourcesearchasuser");
         if (rsau != null && !rsau.trim().isEmpty() && !rsau.equals("default") && isTrue(rsau) != GlobalRACLookup.isResourceSearchAsUser()) {
            GlobalRACLookup.setResourceSearchAsUser(isTrue(rsau));
         }
         
         String rstypes = GlobalRACProperties.getProperty("rac.resourcetypes");
         // Compared as text with asCommaList of the current types. A new value is split on commas
         // only, so spaces after commas stay in the type names.
         if (rstypes != null && !rstypes.trim().isEmpty() && !rstypes.equals("default") && (!rstypes.equals(asCommaList(GlobalRACLookup.getResourceTypes())))) {
        	GlobalRACLookup.setResourceTypes(rstypes.split(","));
         }
         
         String rgb = GlobalRACProperties.getProperty("rac.rgbase");
         if (rgb != null && !rgb.trim().isEmpty() && !rgb.equals("default") && (!rgb.equals(GlobalRACLookup.getResourceGroupBase()))) {
            GlobalRACLookup.setResourceGroupBase(rgb);
         }
         
         String rgn = GlobalRACProperties.getProperty("rac.rgname");
         if (rgn != null && !rgn.trim().isEmpty() && !rgn.equals("default") && (!rgn.equals(GlobalRACLookup.getResourceGroupName()))) {
            GlobalRACLookup.setResourceGroupName(rgn);
         }
         
         String rgma = GlobalRACProperties.getProperty("rac.rgmemberattribute");
         if (rgma != null && !rgma.trim().isEmpty() && !rgma.equals("default") && (!rgma.equals(GlobalRACLookup.getResourceGroupMemberAttribute()))) {
            GlobalRACLookup.setResourceGroupMemberAttribute(rgma);
         }
                  
         String rgra = GlobalRACProperties.getProperty("rac.rgruleattribute");
         if (rgra != null && !rgra.trim().isEmpty() && !rgra.equals("default") && (!rgra.equals(GlobalRACLookup.getResourceGroupRuleAttribute()))) {
            GlobalRACLookup.setResourceGroupRuleAttribute(rgra);
         }
         
         String rb = GlobalRACProperties.getProperty("rac.rolebase");
         if (rb != null && !rb.trim().isEmpty() && !rb.equals("default") && (!rb.equals(GlobalRACLookup.getRoleBase()))) {
            GlobalRACLookup.setRoleBase(rb);
         }
         
         String rn = GlobalRACProperties.getProperty("rac.rolename");
         if (rn != null && !rn.trim().isEmpty() && !rn.equals("default") && (!rn.equals(GlobalRACLookup.getRoleName()))) {
            GlobalRACLookup.setRoleName(rn);
         }
         
         String rs = GlobalRACProperties.getProperty("rac.rolesearch");
         if (rs != null && !rs.trim().isEmpty() && !rs.equals("default") && (!rs.equals(GlobalRACLookup.getRoleSearch()))) {
            GlobalRACLookup.setRoleSearch(rs);
         }
         
         String rsu = GlobalRACProperties.getProperty("rac.rolesearchasuser");
         if (rsu != null && !rsu.trim().isEmpty() && !rsu.equals("default") && isTrue(rsu) != GlobalRACLookup.isRoleSearchAsUser()) {
            GlobalRACLookup.setRoleSearchAsUser(isTrue(rsu));
         }

         String rst = GlobalRACProperties.getProperty("rac.rolesubtree");
         if (rst != null && !rst.trim().isEmpty() && !rst.equals("default") && (isTrue(rst) != GlobalRACLookup.isRoleSubtree())) {
            GlobalRACLookup.setRoleSubtree(isTrue(rst));
         }
         
         String rn1 = GlobalRACProperties.getProperty("rac.rolenested");
         if (rn1 != null && !rn1.trim().isEmpty() && !rn1.equals("default") && (isTrue(rn1) != GlobalRACLookup.isRoleNested())) {
            GlobalRACLookup.setRoleNested(isTrue(rn1));
         }
         
         String  up = GlobalRACProperties.getProperty("rac.userpassword");
         if (up != null && !up.trim().isEmpty() && !up.equals("default") && (!up.equals(GlobalRACLookup.getUserPassword()))) {
            GlobalRACLookup.setUserPassword(up);
         }
         
         String urnn = GlobalRACProperties.getProperty("rac.userroleattribute");
         if (urnn != null && !urnn.trim().isEmpty() && !urnn.equals("default") && !urnn.equals(GlobalRACLookup.getUserRoleAttribute())) {
            GlobalRACLookup.setUserRoleAttribute(urnn);
         }
         
         String up1 = GlobalRACProperties.getProperty("rac.userpattern");
         if (up1 != null && !up1.trim().isEmpty() && !up1.equals("default") && !up1.equals(GlobalRACLookup.getUserPattern())) {
            GlobalRACLookup.setUserPattern(up1);
         }
         
         String cr = GlobalRACProperties.getProperty("rac.commonrole");
         if (cr != null && !cr.trim().isEmpty() && !cr.equals("default") && (!cr.equals(GlobalRACLookup.getCommonRole()))) {
            GlobalRACLookup.setCommonRole(cr);
         }
         
         // Unlike the other settings, the wildcard has no default check, so the literal word
         // default is applied as the wildcard.
         String  cwc = GlobalRACProperties.getProperty("rac.wildcard");
         if (cwc != null && !cwc.trim().isEmpty()  && !cwc.equals(GlobalRACLookup.getWildcard())) {
            GlobalRACLookup.setWildcard(cwc);
         }
         
         // Each numeric setting sits in its own try, so a value that fails to parse, such as
         // "10s", is skipped without stopping the rest.
         try {
        	String sl = GlobalRACProperties.getProperty("rac.sizelimit");
            if (sl != null && !sl.trim().isEmpty() && !sl.equals("default") && ((Integer.parseInt(sl) != GlobalRACLookup.getSizeLimit()))) {
               GlobalRACLookup.setSizeLimit(Integer.parseInt(sl));
            }
         } catch (NumberFormatException e) {
         }
         try {
	         String tl = GlobalRACProperties.getProperty("rac.timelimit");
	         if (tl != null && !tl.trim().isEmpty() && !tl.equals("default") && ((Integer.parseInt(tl) != GlobalRACLookup.getTimeLimit()))) {
	            GlobalRACLookup.setTimeLimit(Integer.parseInt(tl));
	         }
         } catch (NumberFormatException e) {
         }
         String debug = GlobalRACProperties.getProperty("rac.debug");
         if (debug != null && !debug.trim().isEmpty() && !debug.equals("default") &&  (isTrue(debug) != GlobalRACLookup.isDebug())) {
            GlobalRACLookup.setDebug(isTrue(debug));
         }
         try {
	         String ca = GlobalRACProperties.getProperty("rac.cachetime");
	         // rac.cachetime also sets the retry interval when the value read back is at most 60,
	         // treated as minutes. For example, 5 gives 5*60*1000 = 300000 ms, 0 removes the
	         // delay, and 120 leaves the interval as it was.
	         if (ca != null && !ca.trim().isEmpty() && !ca.equals("default") && (Integer.parseInt(ca) != GlobalRACLookup.getCacheTime())) {
	            GlobalRACLookup.setCacheTime(Integer.parseInt(ca));
	            if (GlobalRACLookup.getCacheTime() <= 60) {
	            	RetryRACEvery = GlobalRACLookup.getCacheTime()*60*1000;
	            }
	         }
         } catch (NumberFormatException e) {
         }
         try {
	         String cs = GlobalRACProperties.getProperty("rac.cachesize");
	         if (cs != null && !cs.trim().isEmpty() && !cs.equals("default") && (Integer.parseInt(cs) != GlobalRACLookup.getCacheSize())) {
	            GlobalRACLookup.setCacheSize(Integer.parseInt(cs));
	         }
         } catch (NumberFormatException e) {
         }
         // Checks and opens the connection only when a connection setting changed or the lookup is
         // new.
         if (hasChanged) {
         	cu = GlobalRACLookup.getConnectionURL();
         	alt = GlobalRACLookup.getAlternateURL();
         	// The URL can be null here when rac.connectionurl is the word default. That value
         	// passes the creation gate but is never applied, so the instance keeps whatever URL it
         	// already had.
         	if (cu == null) {	//  Security directory not found when created
	        	 LOGGER.log(Level.FINEST, "HCI834I");
        		 GlobalRACLookup = null;
	        	 RetryRACWhen = new Date();
	        	 RetryRACWhen.setTime(RetryRACWhen.getTime() + RetryRACEvery);
		         return false; 
	         } 
         	// This placeholder serves only the log messages; the lookup's alternate URL is not
         	// changed.
         	if (alt == null) {
         		alt = "no alternate security server configured";
         	}
         	// On init failure the lookup is dropped and a retry is scheduled; a later IsRACon gets
         	// a new one from RACLookup.getInstance.
         	if (!GlobalRACLookup.init()) {
	        	 LOGGER.log(Level.SEVERE, "HCI832S", new Object[] {cu, alt});
	        	 GlobalRACLookup = null;
	        	 RetryRACWhen = new Date();
	        	 RetryRACWhen.setTime(RetryRACWhen.getTime() + RetryRACEvery);
		         return false; 
         	}
        	// Success clears the retry time, so after a TearDown the next IsRACon call sets up
        	// again at once.
        	LOGGER.log(Level.INFO, "HCI833I", new Object[] {cu, alt});
         	RetryRACWhen = null;
         }
         return true;
    }

    /**
    * Releases the lookup object and clears the retry timer.
    */
    @Override
    public void TearDown() {
        // The saved properties are kept and the retry time is cleared, so the next IsRACon call
        // runs Setup again immediately.
        if (GlobalRACLookup != null) {
        	GlobalRACLookup.finish();
        	GlobalRACLookup = null;
        } 
        RetryRACWhen = null;
    }
   
    @Override
    public boolean IsRACon() {
        // An existing lookup is reported as on without rereading settings; settings change only
        // through Setup.
        if (GlobalRACLookup != null) {
            return true;
        } else {
            // With no lookup, Setup reruns with the saved properties when no retry is pending or
            // its time has passed. Before any Setup those properties are null, and the result is
            // false.
            if (RetryRACWhen == null || RetryRACWhen.before(new Date())) {
            	return Setup(GlobalRACProperties);
            } else {
            	// The lookup was null just above, so this branch reports false.
            	return (GlobalRACLookup != null);
            }
        }
    }

    /**
    * Return a List of groups associated with a user ID
    */
    @Override
    public List<String> GetGroupsForUser(String erUsr) {
        // Returns null when RAC is off; otherwise the user ID is trimmed before the lookup.
        if (!IsRACon()) {
            return null;
        }
        erUsr = erUsr.trim();
        return GlobalRACLookup.getRolesForUser(erUsr);
    }
    /**
    * Authenticate a user and password; returns the user's roles, or null if
    * authentication fails. With no security directory configured any user passes
    * with no roles; with one configured but unavailable no user passes.
    */
    @Override
    public List<String> Authenticate(String erUsr, String erPwd) {
        if (erUsr == null) {
            return null;
        }
        if (!IsRACon()) {
            // When RAC is off, the raw settings decide. A missing or blank URL, or a missing or
            // none authentication, gives an empty role list (accepted); anything else, including a
            // URL of default, gives null (rejected). With no saved properties both values are
            // null, which gives the empty list.
            String cu = GlobalRACProperties == null ? null : GlobalRACProperties.getProperty("rac.connectionurl");
            String auth = GlobalRACProperties == null ? null : GlobalRACProperties.getProperty("rac.authentication");
            return (cu == null || cu.trim().isEmpty() || auth == null || auth.equals("none")) ? new ArrayList<String>() : null;
        }
    	// Names are trimmed, so " bob " and "bob" authenticate alike; the password is passed
    	// unchanged.
    	erUsr = erUsr.trim();
    	RACLookup.AuthenticatedUser authenticatedUser = GlobalRACLookup.authenticate(erUsr,erPwd);
    	if (authenticatedUser == null) {
    		return null;
    	} else {
    		return authenticatedUser.getRoles();
    	}
    }

    /**
    * Check whether a user is authorized; always true when RAC is not available.
    */
    @Override
    public boolean Authorize(String erUsr, List<String> erGrps, int permission, 
    		String thang, String domain) {
        // RAC off or a null user gives true; otherwise any non-null result from the lookup's
        // authorize means allowed.
        if (!IsRACon() || erUsr == null) {
            return true;
        }
        erUsr = erUsr.trim();
        return (GlobalRACLookup.authorize(erUsr, erGrps, permission, thang, domain) != null);
    }
    /**
    * Get the attribute associated with one of the Authorized users
    */
    @Override
    public String Attribute(String what, String erUsr) {
        if (!IsRACon() || erUsr == null) {
            return null;
        }
        // The generic name opid is swapped for the configured opid attribute when one is set;
        // otherwise opid is passed on as is.
        if ("opid".equals(what)) {
        	String opidAttribute = GlobalRACLookup.getOpidAttribute();
        	if (opidAttribute != null) {
        		what = opidAttribute;
        	}
        }
        erUsr = erUsr.trim();
        return GlobalRACLookup.attribute(erUsr, what);
    }
    /**
     * Returns null when RAC is off or the user is null; otherwise the trimmed ID goes to the
     * lookup's authorizeOverideUser.
     */
    @Override
    public List<String> AuthorizeOverideUser(String erUsr) {
        if (!IsRACon() || erUsr == null) {
            return null;
        }
        erUsr = erUsr.trim();
        return GlobalRACLookup.authorizeOverideUser(erUsr);
    }
}

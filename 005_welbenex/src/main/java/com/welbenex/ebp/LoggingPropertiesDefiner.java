package com.welbenex.ebp;

import ch.qos.logback.core.PropertyDefinerBase;

/**
 * Reads a variety of logging related EBP properties, allowing logback.xml file
 * configuration to use that property for various logging logic.
 * 
 */
public class LoggingPropertiesDefiner extends PropertyDefinerBase {

	private String propertyLookupKey;
	
	public void setPropertyLookupKey(String propertyLookupKey) {
		this.propertyLookupKey = propertyLookupKey;
	}
	
    @Override
    public String getPropertyValue() {
        // Blank or whitespace-only values come back as null, the same as a missing key, so logback
        // sees the property as undefined rather than as an empty string.
        String property = EBPConfig.getPropertyAsString(this.propertyLookupKey).orElse(null);
    	if (property != null) {
    		if (property.trim().isEmpty()) {
    			property = null;
    		}
    	}
    	
    	return property;
    }
}

package com.jalralor.ocean.util.validation;

import com.jalralor.ocean.util.OceanUtil;

import java.util.regex.Pattern;

/**
 * Utility class for Email validation
 */
public final class EmailValidation {
    /**
     * Local part and domain labels allow - _ . $ & ' /. The final label must be 2 to 4 letters,
     * matched case-insensitively.
     */
    public static final String emailExpression =  "^[-_a-z0-9.$&'/]+@([-_a-z0-9.$&'/]+\\.)+[A-Z]{2,4}$";    
    public static final Pattern emailPattern = Pattern.compile(emailExpression, Pattern.CASE_INSENSITIVE);   
    /**
     * 
     * @param emailAddress email address(es) that may be a single email or a list of email 
     * addresses seperated by comma or semicolon
     * @return 'true' - if valid 'false' - if invalid
     */
    public static boolean isValidEmailAddress (String emailAddress) {
        if (OceanUtil.isSet(emailAddress)) {
        	try {
        		String [] emails = null;
        		// Commas take precedence. Semicolons are only split on when no comma appears after
        		// the first character.
        		int i = emailAddress.indexOf(',');
    			if (i>0) {
    				emails = emailAddress.split(",");
    			} else { 
    				i = emailAddress.indexOf(';');
        			if (i>0) {
        				emails = emailAddress.split(";");
        			}
    			}
        		if (emails == null) {
        			emails = new String[1];
        			emails[0] = emailAddress;
        		}
    			for (int j=0; j<emails.length; j++) {
    				String email = emails[j];
    				if (!OceanUtil.isSet(email)) return false;
    				email = email.trim();
    				int i2 = email.indexOf('<');
    				if (i2>=0) {
    					int j2 = email.indexOf('>');
    					if (j2!=email.length()-1) return false;
    					email = email.substring(i2+1,j2);
    				}
    				if (!emailPattern.matcher(email).matches()) {
    					return false;
    				}
    			}
    			return true;
        	} catch (Exception exc) {
        		exc.printStackTrace();
        		return false;
        	}
        }
        // A null or unset input is invalid.
        return false;
    }    
}

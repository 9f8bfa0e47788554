/*
 * Appends one query parameter to a URL string. It adds "?" before the first parameter and "&"
 * after that, then the name, then "=" and the value only when the value is non-empty. A null URL
 * becomes "" with nothing added, and a null or empty name returns the URL unchanged.
 */
package quavavex.shared.core;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class URLBuilder {
	
	public static String AddParameter(String strURL, String strName, String strValue) {
		return AddParameter(strURL, strName, strValue, true);
	}
	
	public static String AddParameter(String strURL, String strName, String strValue, boolean bHexifyValue) {
		if( strURL == null ) {
			strURL = "";
		}
		else if( strName != null && strName.length() > 0 ) {
			// Add the separator character
			if( !strURL.contains("?") ) {
				strURL = strURL + "?";
			} else {
				strURL = strURL + "&";
			}
			
			// Add the name
			strURL = strURL + strName;
			
			// Add the value
			if( strValue != null && strValue.length() > 0 ) {
				strURL = strURL + "=";
				if( bHexifyValue ) {
					try {
						strValue = URLEncoder.encode(strValue, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						// Nothing to do.  The string will remain unmodified.
					}
					// URLEncoder encodes spaces as "+" (form style), so "a b" becomes "a%20b"
					// here. A literal plus was already encoded as "%2B", so it is not affected.
					strValue = strValue.replaceAll("\\+", "%20");
				}
				strURL = strURL + strValue;
			}
		}
		
		return strURL;
	}
}

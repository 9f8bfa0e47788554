/*
 * Stateless helpers: string tests that accept null, number parsing that falls back to zero,
 * percentage formatting, a local-network check and dp-to-pixel conversion.
 */
package quavavex.shared.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.TypedValue;

public class Globals 
{
	//================
	// Public methods
	//================

    public static boolean stringIsEmpty(String strValue)
    {
    	return strValue == null || strValue.length() <= 0;
    }
    
    public static boolean stringIsNotEmpty(String strValue)
    {
    	return strValue != null && strValue.length() > 0;
    }
    
    /**
     * Null or unparsable text, e.g. "12a" or "", gives 0, so a real 0 can't be told apart from bad
     * input.
     */
    public static int stringToInt(String strValue)
    {
        int nResult = 0;
        if (strValue != null)
        {
            try
            {
                nResult = Integer.parseInt(strValue);
            }
            catch (NumberFormatException nfe)
            {

            }        	
        }
        return nResult;
    }

    /**
     * Like stringToInt, null or bad text gives 0.0; Double.parseDouble also trims surrounding
     * whitespace, so " 1.5 " gives 1.5.
     */
    public static double stringToDouble(String strValue)
    {
        double dResult = 0.0;
        if (strValue != null)
        {
            try
            {
        	      dResult = Double.parseDouble(strValue);
            }
            catch (NumberFormatException nfe)
            {

            }        	
        }
        return dResult;
    }


    public static String intToString(int nValue)
    {
    	return Integer.toString(nValue);
    }
    
    public static String doubleToPercentage(double dPercentZeroToOne)
    {
        // For example, 0.456 gives "46%"; values outside 0 to 1 aren't clamped, so 1.5 gives
        // "150%".
        int nPercent = (int)Math.round(100.0 * dPercentZeroToOne);
        return nPercent + "%";
    }

    /**
     * Returns true if device is connected to a local network.
     * @param activity current activity
     * @return true if connected to Wifi or Ethernet.
     */
    @SuppressLint("InlinedApi")
	public static boolean isLocalNetworkConnected(Activity activity)
    {
        // A null activity or a missing connectivity service counts as not connected.
        if (activity != null) {
            ConnectivityManager connManager = (ConnectivityManager) activity
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager != null) {
                // Wi-Fi is checked first, then Ethernet; a mobile data connection alone returns
                // false.
                NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (wifi != null && wifi.isConnected()) {
                    return true;
                }
                NetworkInfo ethernet = connManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
                if (ethernet != null && ethernet.isConnected()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Convert dp to pixels based on current screen size.
     * This becomes the desired size of a view.
     * @param dp
     * @param activity
     * @return number of pixels.
     */
    public static int dpToPixels(int dp, Activity activity)
    {
        Resources r = activity.getResources();
        // The value is scaled by screen density; for example, 100 dp at density 2.0 gives 200
        // pixels, rounded to the nearest integer.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return Math.round(px);
    }
}

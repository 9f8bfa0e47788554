/*
 * Static HTTP helpers: a connectivity check, and opening a connection with optional Basic
 * authentication, timeouts and a byte-range start. They also read a whole response body as UTF-8
 * text. ReadURL chains Connect and ConvertStreamToString, then disconnects. It turns IO and memory
 * failures into an empty string, so an error and an empty body look the same to callers.
 */
package quavavex.shared.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileLoader 
{

	static final int ENTER_PASSWORD_REQUEST = 0;
    private static final String TAG = FileLoader.class.getName();

	public static boolean GetIsOnline(Context context)
	{
  	  boolean bOnline = false;
	  try
	  {
		  ConnectivityManager cm = (ConnectivityManager)
		  context.getSystemService(Context.CONNECTIVITY_SERVICE);
		  // When no network is active, getActiveNetworkInfo returns null and the resulting
		  // exception is caught, so the device reads as offline.
		  bOnline = cm.getActiveNetworkInfo().isConnectedOrConnecting();
	  }
	  catch(Exception e)
	  {
		  
	  }
	  return bOnline;
	}
	
	
	public static String ReadURL(String strURL, int nTimeoutMS)
	{
		return ReadURL(strURL, nTimeoutMS, null, null);
	}
	
	public static String ReadURL(String strURL, int nTimeoutMS, String strUsername, String strPassword)
	{
		HttpURLConnection urlConnection = null;
		String strResult;

		try
		{
			// A range start of 0 requests the whole resource.
			urlConnection = Connect(strURL, nTimeoutMS, strUsername, strPassword, 0);
	        // Read response into string
			InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
			strResult = ConvertStreamToString(inputStream);
		} 
		catch (IOException e) 
		{
			strResult = "";
            Log.e(TAG, "IOError reading URL", e);
		}
		catch (OutOfMemoryError e)
		{
			strResult = "";
            Log.e(TAG, "Out of Memory reading URL", e);
		}


        // Frees the connection after success and after either caught failure.
        if (urlConnection != null)
        {
            urlConnection.disconnect();
        }
    	return strResult;
	}


	public static HttpURLConnection Connect(
            String strURL,
            int nTimeoutMS,
            String strUsername,
            String strPassword,
            long nRangeStartByte)
            throws IOException
	{
        // This is an unchecked exception, which ReadURL does not catch.
        if (strURL == null || strURL.length() <= 0) {
            throw new IllegalArgumentException("URL required.");
        }

		URL url = new URL(strURL);

        HttpURLConnection urlConnection;
		try
		{
            urlConnection = (HttpURLConnection) url.openConnection();
		}
		catch (IOException e)
		{
            // Logs the URL and rethrows, leaving the handling to the caller.
            Log.e(TAG, "URL openConnection failed: " + strURL);
            throw e;
		}

		// Credentials are sent only when both the name and the password are non-empty.
		if (strUsername != null && strUsername.length() > 0
			&& strPassword != null && strPassword.length() > 0)
		{
			// Encode Basic Authorization header
			String strAuthorization = strUsername + ":" + strPassword;
			// For example, "user:pw" becomes "Basic dXNlcjpwdw=="; NO_WRAP keeps the header value
			// on one line.
			String strEncodedAuthorization = "Basic " + Base64.encodeToString(strAuthorization.getBytes(), Base64.NO_WRAP);
			
			urlConnection.setRequestProperty("Authorization", strEncodedAuthorization);
		}

        // Connect now
        urlConnection.setConnectTimeout(nTimeoutMS);
        urlConnection.setReadTimeout(nTimeoutMS);
        // A start of, e.g., 1000 sends "bytes=1000-", asking for everything from that byte on; 0
        // or less sends no Range header.
        if (nRangeStartByte > 0) {
            urlConnection.setRequestProperty("Range", "bytes=" + nRangeStartByte + "-");
        }

		try 
		{
			urlConnection.connect();
		}
		catch (IOException e)
		{
            Log.e(TAG, "URL connect failed: " + strURL);
            throw e;
		}

        return urlConnection;
	}

    /**
     * Convert stream content into string.
     * @param inputStream
     * @return empty string if error or no data, otherwise return string.
     * @throws IOException
     */
    public static String ConvertStreamToString(InputStream inputStream) throws IOException
	{
    	String strResult = "";
    	if (inputStream != null)
    	{
        	StringBuffer sbResult = new StringBuffer();
            char[] buffer = new char[4096];	
            try
            {
                // The body is always decoded as UTF-8, whatever charset the server declares, and
                // read 4096 chars at a time.
                Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                int n = 0;
                while ((n = reader.read(buffer)) != -1) 
                {
                	sbResult.append(buffer, 0, n);
                }
                strResult = sbResult.toString();
            }
    		catch (OutOfMemoryError e)
    		{
    			// A body too large for memory gives an empty string instead of ending the app.
    			strResult = "";
                Log.e(TAG, "Out of Memory reading stream", e);
    		}
            catch (Exception e)
            {
                strResult = "";
                Log.e(TAG, "Error reading stream", e);
            }
    	}
    	return strResult;
	}


}

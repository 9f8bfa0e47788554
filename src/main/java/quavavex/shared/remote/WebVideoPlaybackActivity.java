/*
 * Plays the current play command's start file in a full-screen WebView by loading a player page
 * served by the connected MCWS server. onCreate sets up the WebView and answers HTTP auth only for
 * that server's host. It exposes a script bridge that closes the activity when playback ends, then
 * checks whether the plugin package is installed. If the plugin is missing, a dialog ends the
 * activity. Otherwise local playback stops and the page loads with a token appended. The boolean
 * overrides tell BaseActivity to run without a custom title bar or periodic UI updates, with
 * hardware acceleration, a bright screen and a Wi-Fi lock.
 */
package quavavex.shared.remote;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import quavavex.shared.core.MediaFile;
import quavavex.shared.core.PlayCommand;

public class WebVideoPlaybackActivity extends BaseActivity 
{   
	
	/**
	 * Created in onCreate and destroyed in onDestroy.
	 */
	private WebView m_WebView;
	public final int LOADING_DIALOG = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		try
		{
			setContentView(R.layout.webvideoplayback);
			
			// Set up the web view for video playback
			
			m_WebView = (WebView)findViewById(R.id.VideoWebView);
	        m_WebView.getSettings().setJavaScriptEnabled(true);
	        m_WebView.getSettings().setAllowFileAccess(true);
	        
	        try
	        {
	        	// This setting has its own try, so an exception here is dropped and the remaining
	        	// settings are still applied.
	        	m_WebView.getSettings().setPluginState(WebSettings.PluginState.ON);
	        }
	        catch (Exception e)
	        {
	        	
	        }
	        
	        m_WebView.getSettings().setSupportZoom(false);
	        
	        m_WebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
	        m_WebView.setWebViewClient(new WebViewClient()
	        {		
	        	@Override
	        	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) 
	        	{
	        		// Only the connected server's HTTP auth challenge is answered with the MCWS username
	        		// and password, so the player loads without a login prompt. Other hosts are refused.
	        		if (host.equalsIgnoreCase(Uri.parse(m_App.GetMCWS().GetURL()).getHost()))
	        			handler.proceed(m_App.GetMCWS().GetUsername(), m_App.GetMCWS().GetPassword());
	        		else
	        			handler.cancel();
	        	}
	        });
	        
	        // The @JavascriptInterface annotation lets page script call Gizmo.onComplete(), which
	        // ends the activity.
	        class GizmoJavaScriptInterface
	        {
	        	@JavascriptInterface
	        	public void onComplete()
	        	{
	        		// Video is done
	        		finish();
	        	}
	        }
	        
	        // This allows the flash interop to work
	        m_WebView.addJavascriptInterface(new GizmoJavaScriptInterface(),"Gizmo");
	        
	        // Determine if Flash plugin is installed
	        boolean bInstalled = false;
	        try
	        {
    			// getApplicationInfo throws NameNotFoundException when the package is absent, so
    			// bInstalled stays false in that case.
    			ApplicationInfo ai = getPackageManager().getApplicationInfo("com.adobe.flashplayer", 0);
    			if (ai != null) 
    				bInstalled = true;
	        }
	        catch (PackageManager.NameNotFoundException e)
	        {
	        	bInstalled = false;
	        }
	        
	        if (!bInstalled)
	        {
	        	// The OK button and the dismiss listener both call finish, so any way of closing
	        	// this dialog ends the activity without loading a page.
	        	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	   	     	alertDialog.setTitle("Flash Player Required");
			 	alertDialog.setMessage("Please install Flash Player from the market to enable video playback.");
	   			alertDialog.setButton("OK", new DialogInterface.OnClickListener() 
	   			{
	   				@Override
	   		      	public void onClick(DialogInterface dialog, int which) 
	   		      	{
	   		      		finish();
	   		        }
	   		    });
	   		    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		   		{
		   			 @Override
		       		 public void onDismiss(DialogInterface dialog) 
		       		 {
		       		 	finish();
		       		 }
		        }); 
	   		    alertDialog.show();
	        }	        
	        else
	        {
		        // Stop client playback
				m_App.GetPlaybackManager().Stop();
				// The file to play is picked by m_nStartFileIndex. If that entry is null, no URL
				// is loaded and the WebView stays blank.
				PlayCommand command = m_App.GetPlayCommand(true);
				MediaFile File = command.m_aryFiles.get(command.m_nStartFileIndex);
				if (File != null)
				{
				    String strURL = m_App.GetMCWS().GetURL() + "WebPlay/play_flash_simple.html?File=" + Integer.toString(File.m_nKey);
				    strURL = m_App.GetMCWS().AppendTokenToURL(strURL);
				    m_WebView.loadUrl(strURL);
				}
	        }
		}
		catch (Exception e)
		{
			
		}
	}
	
	@Override
    public void onDestroy() 
	{
		// The WebView is released before the base class tears down the activity.
		m_WebView.destroy();
		super.onDestroy();
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		// Hidden again on every resume, so playback stays full screen after returning to the
		// activity.
		HideStatusBar();
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
	}
	
	@Override
	protected boolean GetShowCustomTitlebar()
	{
		return false;
	}
	
	@Override
	protected boolean GetPeriodicallyUpdateUserInterface()
	{
		return false;
	}
	
	@Override
	protected boolean GetHardwareAccelerate()
	{
		return true;
	}
	
	@Override
	protected boolean GetLockScreenBright()
	{
		return true;
	}
	
	@Override
	protected boolean GetLockWifi()
	{
		return true;
	}
	
	/***************************************************** User Interface *****************************************************/

	@Override
	public void UpdateUserInterface()
	{
		
	}
}

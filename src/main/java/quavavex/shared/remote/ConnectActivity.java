package quavavex.shared.remote;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import quavavex.shared.core.AccessKeyManager;
import quavavex.shared.core.FileLoader;
import quavavex.shared.core.MCWS;
import quavavex.shared.core.MessageBox;
import quavavex.shared.core.PasswordActivity;
import quavavex.shared.core.VersionString;

public class ConnectActivity extends BaseActivity 
{
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);

		try
		{
	        setContentView(R.layout.connect);
	        
			// read the access key and options from extras
			boolean bAutoConnect = true;
    		boolean bNewServer = false;
			String strAccessKey = "";
			Bundle bundle = GetBundle();
			if (bundle != null)
			{
				strAccessKey = bundle.getString(ACCESS_KEY);
				bAutoConnect = bundle.getBoolean(AUTO_CONNECT, true);
	    		bNewServer = bundle.getBoolean(NEW_SERVER, false);
			}

			// load saved access keys
			m_AccessKeyManager.Load();

			// use the last used access key if one wasn't passed in
			if( strAccessKey == null || strAccessKey.length() <= 0 )
				strAccessKey = m_AccessKeyManager.GetLastUsedAccessKey();

			// if we don't have any stored keys we'll use the edit text instead of the spinner
			m_bAccessKeySpinnerMode = m_AccessKeyManager.GetNumberAccessKeys() > 0;
			
			// if this is a new server we don't want to use the spinner
			if( bNewServer )
    		{
    			// A new server overrides both the passed-in and the last-used key, and forces an
    			// empty text box instead of the spinner.
    			m_bAccessKeySpinnerMode = false;
    			strAccessKey = "";
    		}
			
			// set the access key into the edittext 
	        EditText AccessKeyEditText = (EditText)findViewById(R.id.AccessKeyEditText);
	        AccessKeyEditText.setText( strAccessKey );

	        // fill in the spinner with the list of access keys from the manager
	        Spinner AccessKeySpinner = (Spinner)findViewById(R.id.AccessKeySpinner);
	        // One slot longer than the stored keys. The last slot is the "new key" entry, so with
	        // 3 stored keys, indices 0 to 2 are keys and index 3 switches to typing.
	        String aryAccessKeys[] = new String[m_AccessKeyManager.GetNumberAccessKeys()+1];
	        for( int z=0; z<m_AccessKeyManager.GetNumberAccessKeys(); z++ )
	        	aryAccessKeys[z] = m_AccessKeyManager.GetAccessKey(z).GetDisplayName();
	        aryAccessKeys[m_AccessKeyManager.GetNumberAccessKeys()] = "Enter a new access key...";
	        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, aryAccessKeys);
	        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        AccessKeySpinner.setAdapter(adapter);
	        
	 		//	select the access key to start with
	        int nSelectedIndex = m_AccessKeyManager.FindAccessKeyInfo(strAccessKey);
	        // A key not found in the manager is connected from the text box, which holds it.
	        if( nSelectedIndex >= 0 )
	        	AccessKeySpinner.setSelection(nSelectedIndex);
	        else if( strAccessKey != null && strAccessKey.length() > 0 )
	        	m_bAccessKeySpinnerMode = false;
	        AccessKeySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
	        {
				public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) 
				{
					// if the new item was selected show the text box
		            m_bAccessKeySpinnerMode = position != m_AccessKeyManager.GetNumberAccessKeys();
		            UpdateControlsForAccessKeySpinnerMode(true);
				}

				public void onNothingSelected(AdapterView<?> parentView) 
				{
				}
	        });

	        // decide whether to show the edittext or the spinner
	        UpdateControlsForAccessKeySpinnerMode(false);
	        
	        // setup the connect button
	        Button btnConnect = (Button)findViewById(R.id.ConnectButton);
	        btnConnect.setOnClickListener( new View.OnClickListener()
	        {
	            public void onClick(View v)
	            {
	            	// let a dialog manage the connection
	            	showDialog(CONNECTING_DIALOG);
	            }
	        });
	        
			// setup the instructions button
	        Button btnInstructions = (Button)findViewById(R.id.InstructionsButton);
	        btnInstructions.setOnClickListener( new View.OnClickListener()
	        {
	            public void onClick(View v)
	            {
					// show the instructions page
	        		m_App.ShowProgramInstructions(ConnectActivity.this);
	            }
	        });

			// auto connect if we have a valid access key
			boolean bSetModeToConnect = true;
	        if( bAutoConnect && MCWS.GetIsValidAccessKey(strAccessKey, true) )
	        {	
	        	// if we're already connected to this key outside of connect mode just return to the current mode
		        if( m_App.GetMode().m_Mode == ModeManager.EModes.Mode_Connect || !m_App.GetIsConnected() || !m_App.GetMCWS().GetAccessKey().equals(strAccessKey) )
	        	{
	 	       		showDialog(CONNECTING_DIALOG);
	        	}
		        else
		        {
		        	// Prevents the mode from being reset to connect below, because we are leaving
		        	// for the existing mode.
		        	bSetModeToConnect = false;
		        	finish();
		        	m_App.ActivityFromCurrentMode(this, true);
		        }
	        }
	        
	        // set the connect mode in the manager
	        if( bSetModeToConnect )
	        	m_App.GetModeManager().SetMode(ModeManager.EModes.Mode_Connect, -1);
		}
		catch( Exception e )
		{
		}
	}

    @Override
  	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
  		switch(requestCode)
  		{
  			case PASSWORD_DIALOG_RETURN:
  	            if( resultCode == Activity.RESULT_OK )
  	            {
  	            	// extract the password fields from the extra bundle and stuff them in to the mcws
  	            	Bundle bundle = data.getExtras();
  	            	if( bundle != null )
  	            	{
  	            		// The returned extras are read by the names "Username", "Password" and
  	            		// "Remember". A result with no extras is ignored and no retry happens.
  	            		m_App.GetMCWS().SetUsernamePassword(
  	            			bundle.getString("Username"), 
  	            			bundle.getString("Password"),
  	            			bundle.getBoolean("Remember") );
  	      	          
  	            		// run the connect dialog again to take advantage of the password
  	            		showDialog(CONNECTING_DIALOG);
  	            	}
  	            }
  	            break;

  			default:
  				super.onActivityResult(requestCode, resultCode, data);
  				break;
  		}
  	}
    
    @Override
    public void onPause()
    {
    	super.onPause();
    	// Leaving the screen cancels any connection still in progress; onResume starts it again.
    	m_bConnectOnResume = m_ConnectAsyncTask != null && m_ConnectAsyncTask.getStatus() != AsyncTask.Status.FINISHED;
    	CancelConnect();
    }

    @Override
    public void onResume()
    {
    	super.onResume();
    	// The connecting dialog is still shown, so showing it again starts a new connect.
    	if( m_bConnectOnResume )
    	{
    		m_bConnectOnResume = false;
    		showDialog(CONNECTING_DIALOG);
    	}
    }

    @Override
    protected boolean GetActivityRequiresConnection()
    {
    	// This screen is where the connection is made, so it reports that it needs none.
    	return false;
    }

    @Override
    protected Dialog onCreateDialog(int id) 
    {
    	// if we're connecting show a dialog while we do it in the background
        switch (id) 
        {
            case CONNECTING_DIALOG: 
                {
                	ProgressDialog progressDialog = new ProgressDialog(this);
                	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                	progressDialog.setButton("Cancel", new DialogInterface.OnClickListener() 
                	{
                		public void onClick(DialogInterface dialog, int which) 
                		{
                			CancelConnect();
                		}
                	});
                	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                	{
                		public void onCancel(DialogInterface dialog) 
                		{
                			CancelConnect();
	                    }
                	});
                	return progressDialog;
                }
        }
		
		return super.onCreateDialog(id);
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) 
    {
    	super.onPrepareDialog(id, dialog);
    	
		if( id == CONNECTING_DIALOG ) 
		{
			// save the dialog
			m_ConnectingDialog = (ProgressDialog) dialog;
			m_ConnectingDialog.setMessage("Connecting...");
			
			// now that we have a dialog we can kick off the async job to do the connection
			if( m_ConnectAsyncTask != null )
			{
				// Any earlier task is cancelled with interruption before a replacement starts, so
				// only one task is ever stored.
				m_ConnectAsyncTask.cancel(true);
				m_ConnectAsyncTask = null;
			}
			String strAccessKey = GetAccessKeyFromUserInterface();
			m_ConnectAsyncTask = new ConnectAsyncTask(strAccessKey);
			m_ConnectAsyncTask.execute();
		}
    }

	void CancelConnect()
	{
		if( m_ConnectAsyncTask != null )
		{
			// Cancels without interrupting. The running connect sees the flag through
			// ConnectEvent_GetCancel and CheckCancel.
			m_ConnectAsyncTask.cancel(false);
			m_ConnectAsyncTask = null;
		}
	}
	
	String GetAccessKeyFromUserInterface()
	{
		String strAccessKey = "";
		
		// get the access key from the spinner or the string
		if( m_bAccessKeySpinnerMode )
		{
			Spinner AccessKeySpinner = (Spinner)findViewById(R.id.AccessKeySpinner);
			// A null entry leaves the key empty.
			AccessKeyManager.AccessKeyInfo aki = m_AccessKeyManager.GetAccessKey( AccessKeySpinner.getSelectedItemPosition() );
			if( aki != null )
				strAccessKey = aki.m_strAccessKey;
		}
		else
		{
	        EditText AccessKeyEditText = (EditText)findViewById(R.id.AccessKeyEditText);
			// Typed keys are trimmed, so surrounding spaces never reach the validity check.
			strAccessKey = AccessKeyEditText.getText().toString().trim();
		}
		
		return strAccessKey;
	}
	
	void UpdateControlsForAccessKeySpinnerMode(boolean bSetFocus)
	{
        // update views 
        EditText AccessKeyEditText = (EditText)findViewById(R.id.AccessKeyEditText);
        AccessKeyEditText.setVisibility(m_bAccessKeySpinnerMode ? View.GONE : View.VISIBLE);
        Spinner AccessKeySpinner = (Spinner)findViewById(R.id.AccessKeySpinner);
        AccessKeySpinner.setVisibility(m_bAccessKeySpinnerMode ? View.VISIBLE  : View.GONE);
		if( bSetFocus )
		{
			if( m_bAccessKeySpinnerMode )
				AccessKeySpinner.requestFocus();
			else
			{
				AccessKeyEditText.setText("");
				AccessKeyEditText.requestFocus();
			}
		}
	}

	private class ConnectAsyncTask extends AsyncTask<Void, String, Void> implements MCWS.ConnectEvents 
	{
		private String m_strAccessKey;
		
		ConnectAsyncTask( String strAccessKey )
		{
			m_strAccessKey = strAccessKey;
		}
		
		protected Void doInBackground(Void... params) 
		{
			try
			{
				// A task cancelled before it starts throws here. The exception is swallowed, so
				// doInBackground simply returns null.
				CheckCancel();
				MCWS mcws = m_App.GetMCWS();
				// The mode list is refreshed only after a successful connect.
				if( mcws.Connect( m_strAccessKey, m_App.GetConnectRequiredProgramName(), REQUIRED_VERSION, this ) )
					m_App.GetModeManager().UpdateModeList();
			}
			catch( Exception e )
			{
			}
			return null;
		}
		 
		@Override
		protected void onProgressUpdate(String... progress) 
		{
			// The dialog may already be gone, so a null dialog skips the message update.
			if( m_ConnectingDialog != null )
				m_ConnectingDialog.setMessage(progress[0]);
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			// dismiss the dialog 
			if( m_ConnectingDialog != null )
			{
				// Only dismisses a dialog still held by this activity, then drops the reference so
				// it is not dismissed twice.
				dismissDialog(CONNECTING_DIALOG);
				m_ConnectingDialog = null;
			}

			// handle the result unless the connection was cancelled
        	if( !isCancelled() )
        	{
				MCWS mcws = m_App.GetMCWS();
				if( mcws.GetServerVersionMismatch() )
				{
					// let the user know that the server is old and ask them to update it
					MessageBox.ShowInformation(ConnectActivity.this,
							getString(R.string.app_name)+" is not compatible with the selected server.\n\n" +
							"Please update the server to version "+REQUIRED_VERSION.GetVersion()+" or newer.\n\n" +
							"You can find the latest version on the Example Forum:\n" +
							"http://forum.example/");
				}
				else if( mcws.GetIsConnected() )
				{
					// store the access key with the friendly name in the list of access keys
					m_AccessKeyManager.Add(mcws.GetAccessKey(), mcws.GetServerFriendlyName());
					// Saved after both updates, so the next launch preselects this key as the last
					// one used.
					m_AccessKeyManager.SetLastUsedAccessKey(mcws.GetAccessKey());
					m_AccessKeyManager.Save();
				
					// finish so we don't reload this activity when we return from a successful connection
					finish();

					// if we're connected we'll return to the last mode
					boolean bUseCurrentMode = m_App.GetModeManager().LoadMode();
					
        			// don't return to a PlayThere mode over an external connection
        			if( bUseCurrentMode &&
        				m_App.GetMCWS().GetConnectedToExternalIP() &&
        				m_App.GetModeManager().GetModeIsPlayThere(false) )
        				bUseCurrentMode = false;
        				
					// now re-activate the activity in the current mode
					if( bUseCurrentMode )
						m_App.ActivityFromCurrentMode(ConnectActivity.this, true);
				    else
						m_App.ActivityMode(ConnectActivity.this, false);
				}
				else 
				{
					// handle the case where the string is not a valid access key or IP address
					if( !MCWS.GetIsValidAccessKey(m_strAccessKey, true) )
					{
						String strAccessKey = m_strAccessKey;
						// An empty or null key is shown as "(empty)" so the message never starts
						// with a blank.
						if( strAccessKey == null || strAccessKey.length() <= 0 )
							strAccessKey = "(empty)";
						MessageBox.ShowInformation(ConnectActivity.this,
								strAccessKey+" is not a valid access key.\n\n" +
								"An access key is six case-sensitive letters.\n\n" +
								"Example: dYxZBa\n\n" +
								"(Advanced users can enter an IP address like 192.168.0.100:52199)");
					}
					else if( mcws.GetState() == MCWS.EStates.State_NotAuthenticated )
	  	            {
	       			  	try
						{
	  	            		// launch the password activity - when that returns the onActivityResult will get the password fields
	                  		Bundle bundle = new Bundle();
	                  		// Prefills the password screen. Its result comes back through
	                  		// onActivityResult under PASSWORD_DIALOG_RETURN, which starts the
	                  		// connect dialog again.
	                  		bundle.putString("Site", mcws.GetAccessKey());
	                  		bundle.putString("Username", mcws.GetUsername());
	                  		bundle.putString("Password", mcws.GetPassword());
	                  		Intent i = new Intent(ConnectActivity.this, PasswordActivity.class);
	                  	    i.putExtras( bundle );
	                  	    startActivityForResult(i, PASSWORD_DIALOG_RETURN);
						}
						catch( Exception e )
						{
						}
	  	            }
					else
					{
						// if they're not online we'll tell them to get online
						if( !FileLoader.GetIsOnline(ConnectActivity.this) )
							MessageBox.ShowInformation(ConnectActivity.this,
									"This program requires a network connection.\n\nPlease enable a connection and try again.");
						else
							MessageBox.ShowInformation(ConnectActivity.this,
								"There was a problem connecting to the server.\n\n" +
								"Please double-check that you have entered the correct key, and that the server and your connection are working.");
					}
				}	        	
        	}
		}

		/**
		 * Called from the background connect. publishProgress hands the text to onProgressUpdate
		 * on the UI thread.
		 */
		public void ConnectEvent_Progress( String strProgress )
		{
			// publish the progress so the dialog's text is updated on the UI thread
			publishProgress(strProgress);
		}
		
		public boolean ConnectEvent_GetCancel()
		{
			// we don't want the mcws to process when the user has cancelled
			return isCancelled();
		}

		protected void CheckCancel() throws Exception 
		{  
			if(isCancelled())
				throw new Exception("Async operation cancelled.");
		}
	}
	
	
	
	// minimum server version required to use this program via connection
	public static final VersionString REQUIRED_VERSION = new VersionString("15.0.164");

	// constants used for dialog activities
	public static final String ACCESS_KEY = "AccessKey";
	public static final String AUTO_CONNECT = "AutoConnect";
	public static final String NEW_SERVER = "NewServer";
	/**
	 * The dialog id and the activity request code are kept distinct.
	 */
	private static final int    CONNECTING_DIALOG = 100;
	private static final int     PASSWORD_DIALOG_RETURN = 101;
		
	// the running connection task
	private ConnectAsyncTask m_ConnectAsyncTask = null;
	private ProgressDialog   m_ConnectingDialog;
	/**
	 * Starts in spinner mode. onCreate then sets it from whether any keys are stored.
	 */
	private boolean          m_bAccessKeySpinnerMode = true;
	private boolean          m_bConnectOnResume = false;

	// the list of access keys
	AccessKeyManager m_AccessKeyManager = new AccessKeyManager();
}

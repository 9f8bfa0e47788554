/*
 * Shows a cast screen that depends on the ChromeCast helper's state: when connected, it shows the
 * device name and a disconnect button; otherwise, it lists route names under a header row. Either
 * choice calls SelectDevice and closes the screen, and onDestroy detaches the list adapter that
 * was handed to the helper.
 */
package quavavex.shared.remote;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import quavavex.shared.core.SeparatedListAdapter;

public class CastActivity extends BaseActivity
{
	public static final String TAG = "CastActivity";

	@Override
	protected boolean GetShowCustomTitlebar() { return false; }
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		try
		{
			// Open the correct page
			if (m_ChromeCast == null)
				throw new IllegalStateException("ChromeCast Adapter missing");
				
			if (m_ChromeCast.IsConnected())
			{
				setContentView(R.layout.castdetails);
				
				// Set the correct text
				TextView txtCastDevice = (TextView)findViewById(R.id.CastDeviceName);
				txtCastDevice.setText(m_ChromeCast.GetDeviceName());
				
				// Add the disconnect button handling
				Button btnDisconnect = (Button) findViewById(R.id.CastDisconnectButton);
				btnDisconnect.setOnClickListener(new View.OnClickListener()
				{
				    @Override
				    public void onClick(View v)
				    {
						// Disconnect passes -1, whereas the list passes a device index.
						m_ChromeCast.SelectDevice(-1);
						finish();
				    }
				});	
			}
			else
			{
				setContentView(R.layout.castlist);
		
				// Add the intro to the list
				SeparatedListAdapter adapter = new SeparatedListAdapter(this);
				adapter.addSection("Choose Cast Device", new ArrayAdapter<String>(this, R.layout.castlistitem, m_ChromeCast.GetRouteNames()));
	
				// Add the devices to the list
				final ListView CastListView = (ListView)findViewById(R.id.CastListView);
				CastListView.setAdapter(adapter);
				registerForContextMenu(CastListView);
	
				// Have ChromeCast handle it
				m_ChromeCast.HandleListAdapter(adapter);
	
				// Add selection handling
				CastListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
			        @Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
			        	// The section header takes position 0, so position 1 selects device 0.
			        	m_ChromeCast.SelectDevice(position - 1); // account for header
						finish();
			        }
				});
			}
		}
		catch (Exception e)
		{
			// The screen has nothing to show, so it closes.
			Log.e(TAG, "Exception during onCreate", e);
			finish();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		if (m_ChromeCast != null)
			m_ChromeCast.HandleListAdapter(null);
	}
}

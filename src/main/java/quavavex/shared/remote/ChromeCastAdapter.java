/*
 * Keeps one Cast connection manager per process, active only when Google Play services report
 * success. A media router callback collects Cast routes into two parallel lists that feed a route
 * button and a list adapter. Selecting a route sets off an asynchronous chain: Connect builds and
 * connects a GoogleApiClient, onConnected calls LaunchApplication, and a successful launch calls
 * ConnectMediaPlayer, which creates the ChromeCastPlayer. Disconnect reverses that chain, and it
 * runs on route unselection, on connection failure, on a failed launch and before every new
 * Connect.
 */
package quavavex.shared.remote;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.support.v7.media.MediaRouter.RouteInfo;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ChromeCastAdapter
{
	private final static String TAG = "ChromeCastAdapter";
	private final static String APPLICATION_ID = "YOUR_CAST_APPLICATION_ID";

	/**
	 * Created lazily by getInstance; stays null if the constructor throws, so getInstance returns
	 * null and the next call tries again.
	 */
	private static ChromeCastAdapter instance = null;

	private Context context;
	private MainApplication app;

	private MediaRouter mediaRouter;
	private MediaRouteSelector mediaRouteSelector;
	private MediaRouter.Callback mediaRouterCallback;
	private ImageButton mediaRouteButton;
	private BaseAdapter adapter;
	private CastDevice selectedDevice;
	private GoogleApiClient apiClient;
	private Cast.Listener castClientListener;
	private ConnectionCallbacks connectionCallbacks;
	private ConnectionFailedListener connectionFailedListener;
	private RemoteMediaPlayer remoteMediaPlayer;
	private boolean applicationStarted;
	private boolean videoSupport;
	private boolean waitingForReconnect;
	private String sessionId;
	private ChromeCastPlayer chromeCastPlayer;
	/**
	 * Parallel to routeInfos: index i here is the display name of routeInfos index i, so both
	 * lists must be added to and removed from together.
	 */
	private ArrayList<String> routeNames = new ArrayList<String>();
	
	/**
	 * Indexed by SelectDevice, so its order must match the names shown to the user from
	 * routeNames.
	 */
	private final ArrayList<RouteInfo> routeInfos = new ArrayList<RouteInfo>();
	
	public static ChromeCastAdapter getInstance(MainApplication app)
	{
		if (instance==null)
		{
			try
			{
				instance = new ChromeCastAdapter(app);
			}
			catch (Exception e)
			{
				Log.e(TAG, "Error during ChromeCast instanciation", e);
			}
		}
		
		return instance;
	}

	/**
	 * When Play services are unavailable every router and listener field stays null, and
	 * IsAvailable then returns false.
	 */
	private ChromeCastAdapter(MainApplication app)
	{
		context = app.getApplicationContext();

		this.app = app;
        int nAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (nAvailable==ConnectionResult.SUCCESS)
        {
	 	    this.mediaRouter = MediaRouter.getInstance(context);
            // Limits discovery to Cast routes; the discovery flag makes the router scan actively
            // while the callback is registered.
            this.mediaRouteSelector = new MediaRouteSelector.Builder().addControlCategory("com.google.android.gms.cast.CATEGORY_CAST").build();
		    this.mediaRouterCallback = new MediaRouterCallback();
		    this.mediaRouter.addCallback(mediaRouteSelector, mediaRouterCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
                    
            this.castClientListener = new Cast.Listener()
            {
                @Override
                public void onApplicationDisconnected(int errorCode)
                {
                    Log.i(TAG, "Cast Application Disconnected");
                    // Selecting the default route unselects the Cast route, which reaches
                    // onRouteUnselected and so runs Disconnect.
                    mediaRouter.getDefaultRoute().select();
                }
            };

		    this.connectionCallbacks = new ConnectionCallbacks();
			this.connectionFailedListener = new ConnectionFailedListener();
        
        }
	}
	
	public boolean IsAvailable()
	{
		return mediaRouter!=null;
	}
	
	public MediaRouteSelector GetMediaRouteSelector()
	{
		return this.mediaRouteSelector;
	}
	
	public List<String> GetRouteNames()
	{
		// Returns the internal list itself, so callers see later additions and removals.
		return this.routeNames;
	}
	
	/**
	 * A negative index falls back to the default route and ends casting; an index at or past the
	 * end is ignored. With two routes, -1 selects the default route, 1 selects the second Cast
	 * route, and 2 does nothing.
	 */
	public void SelectDevice(int nIndex)
	{
		if (nIndex < routeInfos.size())
		{
			if (nIndex < 0)
				this.mediaRouter.getDefaultRoute().select();
			else
				this.mediaRouter.selectRoute(routeInfos.get(nIndex));
		}
	}

    /**
     * Stores the button and refreshes it at once so it matches the routes already found.
     */
    public void HandleRouteButton(ImageButton buttonRoute)
    {
    	synchronized (this)
    	{
			this.mediaRouteButton = buttonRoute;
			UpdateRouteButton();
		}
    }

    public void HandleListAdapter(BaseAdapter adapter)
    {
    	synchronized (this)
    	{
    		this.adapter = adapter;
    	}
    }
	
	/**
	 * True only after the launch succeeded and ConnectMediaPlayer created the player, not merely
	 * once the client is connected.
	 */
	public boolean IsConnected()
	{
		return this.apiClient!=null && this.apiClient.isConnected() && this.chromeCastPlayer!=null;
	}

	/**
	 * Tears down any earlier session first so only one client exists at a time; connect() returns
	 * at once and the outcome arrives through onConnected or onConnectionFailed.
	 */
	private void Connect()
	{
		if (this.selectedDevice != null)
		{
			Disconnect();

			Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions.builder(this.selectedDevice, this.castClientListener);
			this.apiClient = new GoogleApiClient.Builder(this.context).addApi(Cast.API, apiOptionsBuilder.build()).addConnectionCallbacks(this.connectionCallbacks).addOnConnectionFailedListener(this.connectionFailedListener).build();
			this.apiClient.connect();
			
			// Cache if video support
			this.videoSupport = this.selectedDevice.hasCapability(CastDevice.CAPABILITY_VIDEO_OUT);
		}
	}

	/**
	 * After a suspension the client reconnects on its own and the receiver session is still
	 * running, so the flag makes this call skip the launch once and clear itself.
	 */
	private void LaunchApplication()
	{
		if (this.waitingForReconnect)
		{
			this.waitingForReconnect = false;
		}
		else
		{
			try
			{
				Cast.CastApi.launchApplication(this.apiClient, APPLICATION_ID, false).setResultCallback(new ResultCallback<Cast.ApplicationConnectionResult>()
				{
					@Override
					public void onResult(Cast.ApplicationConnectionResult result)
					{
					   // On success the session id is kept because Disconnect needs it for
					   // stopApplication; on failure the whole connection is torn down.
					   Status status = result.getStatus();
					   if (status.isSuccess())
					   {
					      app.ShowStatus("Connected to Cast Device");

					      applicationStarted = true;
					      sessionId = result.getSessionId();
					      ConnectMediaPlayer();
					   }
					   else
					   {
					      app.ShowStatus("Connection to Cast Device failed");
					      Disconnect();
					   }
					}
				});
			}
			catch (Exception exc)
			{
				Log.e(TAG, "Failed to launch application", exc);
			}
		}
	}
	
	/**
	 * Order matters: the player's listener is detached first so it stops reacting, the receiver
	 * app is stopped only while the client is still connected, and every field is reset so Connect
	 * can start again. A second call changes nothing but the button.
	 */
	private void Disconnect()
	{
		if (this.chromeCastPlayer!=null)
		{
			this.chromeCastPlayer.shutdown();
			this.chromeCastPlayer = null;
		}
		
		this.remoteMediaPlayer = null;
		if (this.apiClient!=null)
		{
            if (this.apiClient.isConnected())
            {
                if (this.applicationStarted)
                {
                    Cast.CastApi.stopApplication(this.apiClient, this.sessionId);
                    this.applicationStarted = false;
                }
                this.apiClient.disconnect();
            }
            this.apiClient = null;
		}
		
		this.sessionId = null;
		this.waitingForReconnect = false;
		
		// Update route button
		synchronized (this)
		{
			this.UpdateRouteButton();
		}
	}

	/**
	 * Callers hold a lock; the button is hidden while no Cast route exists, and its icon shows
	 * whether IsConnected holds.
	 */
	private void UpdateRouteButton()
	{
		if (this.mediaRouteButton != null)
		{
			if (this.routeInfos.size() > 0)
			{
				mediaRouteButton.setVisibility(View.VISIBLE);
				if (IsConnected())
					mediaRouteButton.setImageResource(R.drawable.ic_media_route_on_mono_dark);
				else
					mediaRouteButton.setImageResource(R.drawable.ic_media_route_off_mono_dark);
			}
			else
				mediaRouteButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The player is created once per session, because Disconnect nulls remoteMediaPlayer;
	 * registering the player on its namespace routes receiver messages to it, and requestStatus
	 * asks for a first status.
	 */
	private void ConnectMediaPlayer()
	{
		if (this.remoteMediaPlayer==null)
		{
			this.remoteMediaPlayer = new RemoteMediaPlayer();
			
			this.chromeCastPlayer = new ChromeCastPlayer(app, apiClient, remoteMediaPlayer, videoSupport);
		}

		try 
		{
			Cast.CastApi.setMessageReceivedCallbacks(this.apiClient, this.remoteMediaPlayer.getNamespace(), this.remoteMediaPlayer);
		} 
		catch (IOException e) 
		{
			Log.e(TAG, "Exception while creating media channel", e);
		}

		this.remoteMediaPlayer.requestStatus(this.apiClient).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>()
		{
			@Override
			public void onResult(RemoteMediaPlayer.MediaChannelResult result)
			{
			    if (!result.getStatus().isSuccess())
			    {
			        Log.e(TAG, "Failed to request status.");
			    }
			}
		});
		
		synchronized (this)
		{
			this.UpdateRouteButton();
		}
	}
	
	public ChromeCastPlayer GetPlayer()
	{
		return this.chromeCastPlayer;
	}
	
	/**
	 * Combines friendly and model names: "Den" with model "M1" gives "Den (M1)", a null friendly
	 * name gives "M1" alone, and no selected device gives null.
	 */
	public String GetDeviceName()
	{
		String strText = null;
		if (this.selectedDevice!=null)
		{
			strText = this.selectedDevice.getFriendlyName();
			String strModel = this.selectedDevice.getModelName();
			if (strText==null)
				strText = strModel;
			else if (strModel!=null)
				strText += " (" + strModel + ")";
		}
		return strText;
	}
	
	private class ConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks
	{
		@Override
		public void onConnected(Bundle connectionHint)
		{
			Log.i(TAG, "Cast Connection established");
			LaunchApplication();
		}

    	@Override
    	public void onConnectionSuspended(int cause)
    	{
    		Log.i(TAG, "Cast Connection suspended");
    		// Lets the next onConnected skip relaunching the receiver app.
    		waitingForReconnect = true;
    	}
	};
		
	private class ConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener
	{
		@Override
		public void onConnectionFailed(ConnectionResult result)
		{
			Log.w(TAG, "Cast Connection failed");
			Disconnect();
		}
	};

	private class MediaRouterCallback extends MediaRouter.Callback
	{
	    @Override
	    public void onRouteAdded(MediaRouter router, RouteInfo info)
	    {
	    	Log.d(TAG, "onRouteAdded: info=" + info);
	    	
	    	synchronized (this)
	    	{
		    	routeInfos.add(info);
		    	// Display text is "name (description)", kept at the same index as the route.
		    	routeNames.add(info.getName() + " (" + info.getDescription() + ")");
				UpdateRouteButton();
				if (adapter!=null)
					adapter.notifyDataSetChanged();
			}
	    }
	    
	    @Override
	    public void onRouteRemoved(MediaRouter router, RouteInfo info)
	    {
	    	Log.d(TAG, "onRouteRemoved: info=" + info);
	    	
	    	synchronized (this)
	    	{
	    		// Removes the first equal route from both lists at the same index; if none
	    		// matches, the lists stay as they are but the button and adapter are still
	    		// refreshed.
	    		for (int i=0; i<routeInfos.size(); i++)
	    		{
	    			RouteInfo routeInfo = routeInfos.get(i);
	    			if (routeInfo.equals(info))
	    			{
	    		    	routeInfos.remove(i);
	    		    	routeNames.remove(i);
	    		    	break;
	    			}
	    		}
	    	
				UpdateRouteButton();
				if (adapter!=null)
					adapter.notifyDataSetChanged();
			}
	    }
	    	    
	    @Override
	    public void onRouteSelected(MediaRouter router, RouteInfo info)
	    {
	    	Log.d(TAG, "onRouteSelected: info=" + info);
		    // The Cast device is carried in the route's extras; Connect then starts the
		    // asynchronous connection chain.
		    selectedDevice = CastDevice.getFromBundle(info.getExtras());
		    Connect();

	    	synchronized (this)
	    	{
				UpdateRouteButton();
			}
	    }
	    
	    @Override
	    public void onRouteUnselected(MediaRouter router, RouteInfo info)
	    {
	    	Log.d(TAG, "onRouteUnselected: info=" + info);
	    	Disconnect();
	    	// Cleared after Disconnect so GetDeviceName returns null and Connect has no device to
	    	// reuse.
	    	selectedDevice = null;
	    }
	};
}

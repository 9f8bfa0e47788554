/*
 * Publishes the current track's metadata and playback state to system media controls, such as
 * Bluetooth devices, through the RemoteControlClient API. setFile first drops any earlier client.
 * It then creates and registers a new client bound to a media-button PendingIntent aimed at the
 * given receiver. Next it fills in artist, album, title and duration, and sets a playing, paused
 * or stopped state. unregister removes the client from the AudioManager.
 */
package quavavex.shared.core;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Build;

public class BluetoothMetadata 
{
	private RemoteControlClient mClient = null;
	private Context mContext = null;
	
	@SuppressLint("NewApi")
	public boolean setFile(Context context, MediaFile file, PlayerZone.EPlayerStates state, ComponentName receiver)
	{
		// RemoteControlClient exists only from API level 14, so older devices get false and
		// nothing is published.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) return false;
		
		if (context == null || file == null || receiver == null) return false;
	
		// Because unregister nulls mClient whenever it was set, the null check below always passes
		// and each call builds and registers a fresh client.
		unregister();
		mContext = context;
		if (mClient == null)
		{
			// build the PendingIntent for the remote control client
			Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
			
			mediaButtonIntent.setComponent(receiver);
			PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(context, 0, mediaButtonIntent, 0);
			// create and register the remote control client
			mClient = new RemoteControlClient(mediaPendingIntent);
			AudioManager am = (AudioManager)(mContext.getSystemService(Context.AUDIO_SERVICE));
	    	if (am == null) return false;
			am.registerRemoteControlClient(mClient);
		}
	  
    	// Passing true starts from empty metadata, so fields of the previous track don't carry
    	// over.
    	RemoteControlClient.MetadataEditor editor = mClient.editMetadata(true);
        editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, file.m_strArtist);
        // The file's artist is also sent as album artist.
        editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, file.m_strArtist);
        editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, file.m_strAlbum);
        editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, file.m_strName);
        editor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, file.m_nDurationMS);
        editor.apply();
        // Only previous, play/pause and next buttons are advertised to the remote device.
        mClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS 
        		| RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
                | RemoteControlClient.FLAG_KEY_MEDIA_NEXT);

        
        // Play and pause map directly; every other player state is reported as stopped.
        if (state == PlayerZone.EPlayerStates.PlayerState_Play)
        	mClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        else if (state == PlayerZone.EPlayerStates.PlayerState_Pause)
        	mClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
        else
        	mClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
        
        return true;
	}
	

	@SuppressLint("NewApi")
	public void unregister()
	{
		// mContext is always set when mClient is, because setFile assigns the context before it
		// creates the client.
		if (mClient != null)
		{
			AudioManager am = (AudioManager)(mContext.getSystemService(Context.AUDIO_SERVICE));
	    	if (am != null)
	    		am.unregisterRemoteControlClient(mClient);
	    	mClient = null;
		}
	}
	
}

/*
 * Requests and abandons music-stream audio focus through the system AudioManager. The same
 * listener object is passed to both calls so the release matches the request. When the system
 * reports a permanent focus loss, the listener abandons focus itself; transient losses are
 * ignored.
 */
package quavavex.shared.core;

import android.content.Context;
import android.media.AudioManager;

public class AudioFocus 
{

	AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() 
	    {
	    public void onAudioFocusChange(int focusChange)
	      { 
            // We lost audio focus, stop playback
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) 
            {
                releaseFocus();
            } 
            	
    	  } 
	    };


	    private Context mContext;

	    public AudioFocus(Context context) 
	    {
	        mContext = context;
	    }

	    public boolean takeFocus() 
	    {
	        boolean bResult = false;
	        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			// AUDIOFOCUS_GAIN asks for focus of unknown duration; any result other than granted
			// makes takeFocus return false.
			int res = am.requestAudioFocus(mAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
			{
				bResult = true;
			}
	        return bResult;
	    }

	    public void releaseFocus() 
	    {
			AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			am.abandonAudioFocus(mAudioFocusChangeListener);
	    }


}

/*
 * Runs as a foreground service for the player: onCreate registers it with the application, hooks a
 * media-button receiver and an audio-becoming-noisy receiver, then goes foreground, and onDestroy
 * undoes those steps. setPlaying is the one entry point for player state changes and moves audio
 * focus, a partial wake lock and the media button receiver's track metadata together. setPlaying
 * with any state other than Stop needs onCreate to have run first, because that is where
 * m_MediaButtonReceiver is created.
 */
package quavavex.shared.remote;

import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.PowerManager;

import java.util.Timer;
import java.util.TimerTask;

import quavavex.shared.core.AudioFocus;
import quavavex.shared.core.DeviceWake;
import quavavex.shared.core.ForegroundService;
import quavavex.shared.core.PlayerZone;

public class MainService extends ForegroundService {

	/**
	 * The same id must go to startForegroundCompat and stopForegroundCompat so that they refer to
	 * the same foreground state.
	 */
	private final static int FOREGROUND_ID = 1;
	private Timer m_Timer;
	private AudioFocus m_AudioFocus;
	private MediaButtonReceiver m_MediaButtonReceiver;
	private NoisyAudioStreamReceiver m_NoisyAudioStreamReceiver;
	private DeviceWake m_DeviceWake;

	@Override
	public void onCreate() {
		try {
			super.onCreate();

			MainApplication app = (MainApplication)getApplication();

			// Makes this service reachable through the application; the finally block in onDestroy
			// sets it back to null.
			app.SetService(this);
			
    		m_Timer = new Timer();
    		
    		m_Timer.scheduleAtFixedRate(new TimerTask() {

    			@Override
    			public void run() {
    			}
    		}, 0, 1*60*1000);

			// An existing receiver is reused, so a second onCreate does not create another one.
			if(m_MediaButtonReceiver==null)
				m_MediaButtonReceiver = new MediaButtonReceiver();
			
			
			m_MediaButtonReceiver.Register(app, this);
			
			if(m_NoisyAudioStreamReceiver==null)
				m_NoisyAudioStreamReceiver = new NoisyAudioStreamReceiver(app);
			
			// Android sends ACTION_AUDIO_BECOMING_NOISY when audio output is about to move to the
			// speaker, for example when headphones are unplugged.
			IntentFilter noisy = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

	        registerReceiver(m_NoisyAudioStreamReceiver, noisy);
			
			startForegroundCompat(FOREGROUND_ID, null);
		}
		catch(Exception e) {

		}
	}

	@Override
	public void onDestroy() {
		try {
			if(m_Timer!=null) {
				m_Timer.cancel();
				m_Timer=null;
			}
			
			//Release any control
			setPlaying(PlayerZone.EPlayerStates.PlayerState_Stop);
			
			if(m_MediaButtonReceiver!=null) {
				m_MediaButtonReceiver.Unregister();
				m_MediaButtonReceiver=null;
			}
			
			if(m_NoisyAudioStreamReceiver!=null) {
				unregisterReceiver(m_NoisyAudioStreamReceiver);
				m_NoisyAudioStreamReceiver=null;
			}
			
			stopForegroundCompat(FOREGROUND_ID);
		}
		catch(Exception e) {

		}
		finally {
	        ((MainApplication)getApplication()).SetService(null);
	        
			super.onDestroy();
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		//Just in case somehow we got killed we want to stay killed off
		return START_NOT_STICKY;
	}
	
	public void setPlaying(PlayerZone.EPlayerStates State) {
		MainApplication app = (MainApplication)getApplication();

		if(State!=PlayerZone.EPlayerStates.PlayerState_Stop) {
			// Every state except Stop holds audio focus, so Pause keeps focus while Stop gives it
			// up.
			m_AudioFocus = new AudioFocus(this);
			m_AudioFocus.takeFocus();
		}
		else {
			if(m_AudioFocus!=null) {
				m_AudioFocus.releaseFocus();
				m_AudioFocus=null;
			}
		}
		
		// Only Play holds the wake lock; for example, going from Play to Pause releases the lock
		// but keeps audio focus.
		if(State==PlayerZone.EPlayerStates.PlayerState_Play) {
			if(m_DeviceWake==null) {
				m_DeviceWake = new DeviceWake();
				m_DeviceWake.Lock(this, PowerManager.PARTIAL_WAKE_LOCK, true);
			}
		}
		else {
			if(m_DeviceWake!=null) {
				m_DeviceWake.Unlock(this);
				m_DeviceWake=null;
			}
		}
			
		
		// Stop does not touch the receiver, which lets onDestroy call setPlaying(Stop) and
		// unregister the receiver afterwards.
		if(State!=PlayerZone.EPlayerStates.PlayerState_Stop) {
			m_MediaButtonReceiver.SetFile(app.GetPlaybackManager().GetCurrentFile(), State);
		}
	}
}

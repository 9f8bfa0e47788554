package quavavex.shared.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import quavavex.shared.core.PlayerZone;

/**
 * Pauses local playback when audio is about to become noisy, for example when headphones are
 * pulled out.
 */
public class NoisyAudioStreamReceiver extends BroadcastReceiver {

	private MainApplication m_App;

	public NoisyAudioStreamReceiver(MainApplication App) {
		m_App = App;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// Only Play Here while playing is paused. PlayPause toggles, so it is not called
			// when already paused or stopped.
			if( AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()) ) {
				if( (m_App.GetMode() != null) && (m_App.GetMode().m_Mode == ModeManager.EModes.Mode_PlayHere) && (m_App.GetPlaybackManager().GetPlayerState() == PlayerZone.EPlayerStates.PlayerState_Play) ) {
					m_App.GetPlaybackManager().PlayPause();
				}
			}
		} catch (Exception e) {
			;    // Robust
		}
	}
}

/*
 * Pauses local playback when the phone rings or a call is taken and resumes it once the phone goes
 * idle. It registers for call-state changes on construction; m_bPausedPlayback records that this
 * class did the pausing, so only playback it paused is resumed, and each handler swallows its
 * exceptions.
 */
package quavavex.shared.remote;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import quavavex.shared.core.PlayerZone;

public class PhoneStateManager extends PhoneStateListener {

    public PhoneStateManager(MainApplication App)
    {
        try {
            m_App = App;
            TelephonyManager telephony = (TelephonyManager)m_App.getSystemService(Context.TELEPHONY_SERVICE);
            telephony.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception e) {
            ;    // Robust
        }
    }

    public void onCallStateChanged(final int state, final String incomingNumber)
    {
        switch (state) {
            // Ringing then off-hook pauses only once, because the flag is already set by the
            // second event.
            case TelephonyManager.CALL_STATE_RINGING: {
                try {
                    PausePlaybackOnPhoneActivity();
                } catch (Exception e) {
                    ;    // Robust
                }
            }
            break;

            case TelephonyManager.CALL_STATE_OFFHOOK: {
                try {
                    PausePlaybackOnPhoneActivity();
                } catch (Exception e) {
                    ;    // Robust
                }
            }
            break;

            case TelephonyManager.CALL_STATE_IDLE: {
                try {
                    // The flag is cleared either way, but PlayPause resumes only if the device is
                    // still in PlayHere, so a mode change during the call drops the resume.
                    if (m_bPausedPlayback) {
                        m_bPausedPlayback = false;
                        if ((m_App.GetMode() != null) && (m_App.GetMode().m_Mode == ModeManager.EModes.Mode_PlayHere)) {
                            m_App.GetPlaybackManager().PlayPause();
                        }
                    }
                } catch (Exception e) {
                    ;    // Robust
                }
            }
            break;
        }
    }

    void PausePlaybackOnPhoneActivity()
    {
        try {
            // Pauses only while actually playing in PlayHere, since PlayPause toggles and would
            // otherwise start stopped playback.
            if ((!m_bPausedPlayback) && (m_App.GetMode() != null) && (m_App.GetMode().m_Mode == ModeManager.EModes.Mode_PlayHere) && (m_App.GetPlaybackManager().GetPlayerState() == PlayerZone.EPlayerStates.PlayerState_Play)) {
                m_bPausedPlayback = true;
                m_App.GetPlaybackManager().PlayPause();
            }
        } catch (Exception e) {
            ;    // Robust
        }
    }

    private MainApplication m_App;
    private boolean m_bPausedPlayback = false;
}

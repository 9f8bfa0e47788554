/*
 * A compound view that shows playback position on a seek bar with a time label, reading from and
 * seeking through the application's playback manager. SetApplication must be called before Update
 * does anything. Update scales the bar to the track duration in milliseconds and picks the label
 * text. While the user drags, the chosen position is held and sent only on release; a change
 * outside a drag, such as a tap, is sent at once.
 */
package quavavex.shared.remote;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import quavavex.shared.core.ElapsedTime;
import quavavex.shared.core.PlayerZone;

public class PositionSlider extends RelativeLayout
{
    MainApplication mApp;
    SeekBar mSeekBar;
    TextView mText;
    /**
     * Position in ms held during a drag, or -1 when no drag value is pending.
     */
    int mSeekBarPosition = -1;
    /**
     * Last position sent, used to skip sending the same value twice; reset to -1 when a drag
     * starts so the release is always sent.
     */
    int mSeekBarLastPosition = -1;
    boolean mSeekBarTracking = false;
    /**
     * Started at each seek so Update shows the current position for 2.5 s afterward.
     */
    ElapsedTime mShowPosition;
	
	public PositionSlider( Context context, AttributeSet attributeSet ) {
		super( context, attributeSet );
		Initialize(context);
	}

	public PositionSlider( Context context ) {
		super( context );
		Initialize(context);
	}

	private void Initialize( Context context ) {
	    final LayoutInflater inflater = LayoutInflater.from( context );
	    // attachToRoot true puts the inflated seek bar and text inside this layout.
	    inflater.inflate( R.layout.positionslider, this, true );
		
		mSeekBar = (SeekBar)findViewById( R.id.SeekBar );
		mText = (TextView)findViewById( R.id.Text );
		mSeekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // While the user is dragging, the position is only remembered; it is sent when the finger is lifted.
				if (fromUser) {
				    if (mSeekBarTracking) {
                        mSeekBarPosition = progress;
                        Update();
				    } 
				    else
				        setPosition( progress );
				}
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
                mSeekBarTracking = true;
                mSeekBarLastPosition = -1;
			}
			public void onStopTrackingTouch(SeekBar seekBar) {
				mSeekBarTracking = false;
				// A drag that never changed the progress leaves -1 and sends nothing.
				if (mSeekBarPosition != -1) {
                    setPosition( mSeekBarPosition );
                    mSeekBarPosition = -1;
                }
			}
            private void setPosition( int position ) {
				// Two tap changes to the same value, say 30000 ms, send only the first.
				if (position != mSeekBarLastPosition) {
	                mSeekBarLastPosition = position;
	                mShowPosition = new ElapsedTime();

	                // Send the command
	                if (mApp != null) {
    	                if (mApp.GetPlaybackManager() != null) {
                            mApp.GetPlaybackManager().SetPositionMS( position );
    	                }
	                }
	                
	                // Update the UI
	                Update();
				}
            }
		});
	}
	public void SetApplication( MainApplication app ) {
		mApp = app;
	}
	public void Update() {
		try {
	        // If anything isn't there, bail
	        if (mApp == null || mSeekBar == null || mText == null)
	        	throw new Exception();
	        
	        // Check whether in Play There mode
	        boolean bIsPlayThereMode = false;
	        if (mApp.GetMode() != null) {
	            if (mApp.GetMode().m_Mode==ModeManager.EModes.Mode_PlayThere) {
	                bIsPlayThereMode = true;
	            }
	        }

	        // Update the slider
	        PlayerZone.EPlayerStates PlayerState = mApp.GetPlaybackManager().GetPlayerState();
	        boolean bStopped = (PlayerState == PlayerZone.EPlayerStates.PlayerState_Stop);
	        // While stopped the bar and label keep their last values; the activity hides the
	        // slider then.
	        if (!bStopped) {
	            int nPositionMS = mApp.GetPlaybackManager().GetPositionMS();
	            int nDurationMS = mApp.GetPlaybackManager().GetDurationMS();
				
	            // Update the seekbar position
	            mSeekBar.setMax( nDurationMS );
	            mSeekBar.setProgress( nPositionMS );

	            // Update position text
	            if (mSeekBarPosition != -1) {
	                // The drag value overrides the server progress set just above, so the thumb
	                // stays under the finger.
	                mText.setText( ElapsedTime.formatDuration( mSeekBarPosition ) ); // Position as we drag it around
	                mSeekBar.setProgress( mSeekBarPosition );
	            }
	            else if (mShowPosition != null && mShowPosition.getElapsedMs() < 2500) {
	                mText.setText( ElapsedTime.formatDuration( nPositionMS ) );  // Current position
	            }
	            else
	                mText.setText( ElapsedTime.formatDuration( nDurationMS ) );    // Total time
	        }
		}
		catch (Exception ex) {
		}
	}
}

/*
 * Shows what the playback manager is currently playing: cover image or playlist, title and
 * subtitle text, a rating bar and a position slider, plus transport buttons that call the playback
 * manager directly. onCreate inflates the layout and wires every listener, and UpdateUserInterface
 * then rereads player state on each pass and sets visibility and text from it. UpdateUserInterface
 * runs after the list button toggles playlist mode and on configuration changes, and the
 * periodic-update flag is set to true. onResume points MCWS commands at the Play There zone when
 * that mode is active. The inner adapter builds playlist rows from the playback manager's playlist
 * each time a row is drawn.
 */
package quavavex.shared.remote;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import quavavex.shared.core.ImageViewBackgroundLoader;
import quavavex.shared.core.MediaFile;
import quavavex.shared.core.Options;
import quavavex.shared.core.PlayerZone;

public class PlayingNowActivity extends BaseActivity {
    final private static String TAG = "PlayingNowActivity";
    ListView mPlaylistListView;
    PositionSlider mPositionSlider;
    ImageViewBackgroundLoader mPlayingImageLoader;
    RatingBar mRatingBar;
    String mURL;
    MediaFile mCurrentFile;
    boolean mPlaylistMode = false;      // True if showing the playlist
    /**
     * Created only the first time playlist mode is drawn, then kept and refreshed with
     * notifyDataSetChanged on later passes.
     */
    PlaylistListAdapter m_PlaylistListAdapter = null;

    // Activity-specific events
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If any step here throws, the fields assigned after it stay null; UpdateUserInterface
        // checks the list view, image loader and slider for null before touching them.
        try {
            // Declare the view
            setContentView(R.layout.playingnow);

            // Init the views
            mPlayingImageLoader = new ImageViewBackgroundLoader( (ImageView)findViewById( R.id.PlayingImageView ), m_App.GetMCWS() );
            mPlayingImageLoader.SetLoadingImage( getResources().getDrawable( R.drawable.logo ) );
            mPlaylistListView = (ListView) findViewById(R.id.PlaylistListView);
            mPositionSlider = (PositionSlider) findViewById( R.id.PositionSlider );
            // The slider's Update does nothing until it has the application, so this must follow
            // the lookup.
            mPositionSlider.SetApplication( m_App );
            mRatingBar = (RatingBar) findViewById( R.id.PlayingRatingBar );

            // List
            ImageButton btnList = (ImageButton)findViewById(R.id.List);
            btnList.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Only the flag flips here; the actual swap between image and list happens in
                    // UpdateUserInterface.
                    mPlaylistMode = !mPlaylistMode;
                    UpdateUserInterface();
                }
            });

            // Previous
            ImageButton btnPrevious = (ImageButton)findViewById(R.id.Previous);
            btnPrevious.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    m_App.GetPlaybackManager().Previous();
                }
            });

            // Play/pause
            ImageButton btnPlay = (ImageButton)findViewById(R.id.Play);
            btnPlay.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    m_App.GetPlaybackManager().PlayPause();
                }
            });

            // Stop
            ImageButton btnStop = (ImageButton)findViewById(R.id.Stop);
            btnStop.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    m_App.GetPlaybackManager().Stop();
                }
            });

            // Next
            ImageButton btnNext = (ImageButton)findViewById(R.id.Next);
            btnNext.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    m_App.GetPlaybackManager().Next();
                }
            });

            // Resume playback
            Button btnResumePlayback = (Button)findViewById(R.id.ResumePlayback);
            btnResumePlayback.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // This button lives in the stopped layout and sends the same PlayPause as the
                    // play button.
                    m_App.GetPlaybackManager().PlayPause();
                }
            });

            // Rating
            mRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating,
                                            boolean fromUser) {
                    // setRating in UpdateUserInterface also fires this listener with fromUser
                    // false, so the guard keeps refreshes from sending the rating back; a user
                    // value such as 3.5 rounds to 4.
                    if (fromUser) {
                        m_App.GetPlaybackManager().SetRating(Math.round(rating));
                    }
                }
            });
        }
        catch (Exception ex) {
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Each return to the screen starts on the image view, not the playlist.
        mPlaylistMode = false;

        // Send commands to the selected zone (if in PlayThere mode)
        m_App.GetMCWS().GetFunctions().m_nZoneID = -1;
        if (m_App.GetMode() != null) {
            if (m_App.GetMode().m_Mode==ModeManager.EModes.Mode_PlayThere) {
                m_App.GetMCWS().GetFunctions().m_nZoneID = m_App.GetMode().m_nZoneID;
            }
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        // Clearing this makes the next UpdateUserInterface treat whatever file is current as a
        // change.
        mCurrentFile = null;
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reapplies visibility and text to the views after the configuration change.
        super.onConfigurationChanged(newConfig);

        // Update UI
        UpdateUserInterface();
    }

    // BaseActivity - internal event definitions
    @Override
    protected String GetCustomTitlebarTitle() {
        return "Playing Now"; 
    }
    @Override
    protected boolean GetShowMenuButton() {
        return true;
    }
    @Override
    protected boolean GetPeriodicallyUpdateUserInterface() {
        return true;
    }
    @Override
    public void UpdateUserInterface() {
        try {
            // If the views are not ready, we must not be ready, yet
            if (mPlaylistListView==null || mPlayingImageLoader==null || mPositionSlider==null)
                throw new Exception("User interface not available.");

            // Check whether in Play There mode
            boolean bIsPlayThereMode = false;
            if (m_App.GetMode() != null) {
                if (m_App.GetMode().m_Mode==ModeManager.EModes.Mode_PlayThere) {
                    bIsPlayThereMode = true;
                }
            }

            // Display the stopped or playing buttons as needed
            PlayerZone.EPlayerStates PlayerState = m_App.GetPlaybackManager().GetPlayerState();
            // Only the Stop state shows the stopped buttons; play, pause and wait all show the
            // playing buttons and the slider.
            boolean bStopped = (PlayerState == PlayerZone.EPlayerStates.PlayerState_Stop);
            findViewById(R.id.StoppedButtonsLayout).setVisibility(bStopped ? View.VISIBLE : View.GONE);
            findViewById(R.id.PlayingButtonsLayout).setVisibility(bStopped ? View.GONE : View.VISIBLE);
            mPositionSlider.setVisibility( bStopped ? View.GONE : View.VISIBLE );

            // Hide the playlist button if there is no playlist
            if (m_App.GetPlaybackManager().GetHasPlaylist())
                findViewById(R.id.List).setVisibility(View.VISIBLE);
            else {
                // Forcing playlist mode off here makes the image branch below run in this same
                // pass.
                findViewById(R.id.List).setVisibility(View.GONE);
                mPlaylistMode = false;
            }

            // Set play/pause button
            ImageButton btnPlay = (ImageButton)findViewById(R.id.Play);
            // The pause icon appears only while playing; paused and waiting states show the play
            // icon.
            btnPlay.setImageDrawable( getResources().getDrawable(PlayerState==PlayerZone.EPlayerStates.PlayerState_Play ? R.drawable.pause : R.drawable.play) );

            // Set image or list
            if (mPlaylistMode) {
                mPlaylistListView.setVisibility( View.VISIBLE );
                mPlayingImageLoader.SetVisibility( View.GONE );
                mRatingBar.setVisibility(View.GONE);
                if (mPlaylistListView != null) {
                    // First use: attach the adapter and the row-click listener once.
                    if (m_PlaylistListAdapter == null) {
                        m_PlaylistListAdapter = new PlaylistListAdapter();
                        mPlaylistListView.setAdapter(m_PlaylistListAdapter);
                        mPlaylistListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                                // Row i plays playlist entry i, the same index getView uses for
                                // that row.
                                m_App.GetPlaybackManager().PlayByIndex(i);
                            }
                        });
                    } 
                    else
                        m_PlaylistListAdapter.notifyDataSetChanged();
                }
            } 
            else {
                // Image
                mPlaylistListView.setVisibility( View.GONE );
                // The rating bar is hidden while stopped or when the playing-now rating option is
                // off.
                mPlayingImageLoader.SetVisibility( View.VISIBLE );

                // Rating
                if (bStopped || !Options.get().getPlayingNowRating())
                    mRatingBar.setVisibility(View.GONE);
                else
                    mRatingBar.setVisibility(View.VISIBLE);

                // Set image URL
                mPlayingImageLoader.SetImage( m_App.GetPlaybackManager().GetImageURL() );
            }

            // Set text
            TextView playingTextTitle = (TextView)findViewById(R.id.PlayingTextView01);
            TextView playingTextFirstSubtitle = (TextView)findViewById(R.id.PlayingTextView02);
            TextView playingTextSecondSubtitle = (TextView)findViewById(R.id.PlayingTextView03);
            // Cleared up front because only the playing branch refills it; the layout may lack
            // this view, hence the null checks.
            if (playingTextSecondSubtitle != null) playingTextSecondSubtitle.setText("");
            // Stopped with no playlist shows the app name and tag line; stopped with a playlist
            // shows the title and "Stopped".
            if (bStopped && !m_App.GetPlaybackManager().GetHasPlaylist()) {
                playingTextTitle.setText( getString( R.string.app_name ) );
                playingTextFirstSubtitle.setText( getString( R.string.tag_line ) );
            } 
            else if (bStopped) {
                playingTextTitle.setText( m_App.GetPlaybackManager().GetTitle() );
                playingTextFirstSubtitle.setText( "Stopped" );
            } 
            else if (PlayerState == PlayerZone.EPlayerStates.PlayerState_Wait) {
                String text=m_App.GetPlaybackManager().GetTitle();
                // A waiting player with a null or empty title shows the app name instead, with the
                // player's status below it.
                if (text==null || text.length()<=0) text=getString( R.string.app_name );
                playingTextTitle.setText( text );
                playingTextFirstSubtitle.setText( m_App.GetPlaybackManager().GetStatus() );
            } 
            else if (PlayerState == PlayerZone.EPlayerStates.PlayerState_Pause) {
                playingTextTitle.setText( m_App.GetPlaybackManager().GetTitle() );
                playingTextFirstSubtitle.setText( "Paused" );
            } 
            else {
                playingTextTitle.setText( m_App.GetPlaybackManager().GetTitle() );
                // With a third text view the two subtitles go on separate lines; without it, the
                // combined subtitle fills the first.
                if (playingTextSecondSubtitle != null) {
                    playingTextFirstSubtitle.setText( m_App.GetPlaybackManager().GetFirstSubtitle() );
                    playingTextSecondSubtitle.setText( m_App.GetPlaybackManager().GetSecondSubtitle() );
                } 
                else
                    playingTextFirstSubtitle.setText( m_App.GetPlaybackManager().GetCombinedSubtitle() );
            }

            // Set rating
            if (!bStopped) mRatingBar.setRating( m_App.GetPlaybackManager().GetRating() );

            // Set the position
            mPositionSlider.Update();

            // Check for change of current file
            MediaFile CurrentFile = m_App.GetPlaybackManager().GetCurrentFile();
            // Holds the last seen file; onPause clears it.
            if (CurrentFile != mCurrentFile) {
                mCurrentFile = CurrentFile;
            }
        }
        catch (Exception ex) {
            // Also catches the "User interface not available" exception thrown when the views are
            // not set up yet.
            Log.e( TAG, "Error updating UI", ex );
        }
    }

    /**
     * Reads the playlist through the playback manager on every call, so the count and rows follow
     * its current contents.
     */
    class PlaylistListAdapter extends BaseAdapter {
        public int getCount() {
            return m_App.GetPlaybackManager().GetPlaylist().GetSize();
        }
        public Object getItem(int position) {
            // Items carry no data; rows are built from the index, and the id is the position.
            return "";
        }
        public long getItemId(int position) {
            return position;
        }
        public View getView( int index, View convertView, ViewGroup parent ) {
            String strText = "";
            MediaFile File = m_App.GetPlaybackManager().GetPlaylist().GetFile(index);
            if (File != null) {
                // Artist then name, joined by a dot; if both are empty the filename is used; e.g.
                // index 0, artist "A", name "B" gives "1. A ● B".
                if (File.m_strArtist.length()>0) strText+=File.m_strArtist + " \u25CF ";
                if (File.m_strName.length()>0) strText+=File.m_strName;
                if (strText.length()<=0) strText = File.m_strFilename;
                strText = (index+1) + ". " + strText;
                // The entry at the current playlist position is wrapped in bold tags, which
                // Html.fromHtml renders.
                if (index == m_App.GetPlaybackManager().GetPlaylistPosition()) strText = "<b>" + strText + "</b>";
            }
            // Each call builds a new TextView with 20sp text; a null file gives an empty row.
            final TextView ItemTextView = new TextView( getApplicationContext() );
            ItemTextView.setText( Html.fromHtml(strText) );
            ItemTextView.setTextSize( TypedValue.COMPLEX_UNIT_SP, 20 );

            return ItemTextView;
        }
    }
}

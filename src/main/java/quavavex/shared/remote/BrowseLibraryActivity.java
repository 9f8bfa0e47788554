/*
 * An Android screen that loads library items into a BrowseLibrary on a background task and shows
 * them as a thumbnail grid for folders or as a list for files, turning taps and context-menu picks
 * into navigation or play requests. onCreate reads the parent id, name and files mode from the
 * bundle, builds the BrowseLibrary and starts LoadAsyncTask, whose onPostExecute adds static
 * entries and wires up whichever view fits the mode. Click, long-click and menu handlers first
 * store the chosen item through SetCommandItem, and Command then reads that stored id, position
 * and text, either only testing whether a command applies or running it. onStop cancels an
 * unfinished load and stops thumbnail work, and onRestart starts the load again if it had been cut
 * short.
 */
package quavavex.shared.remote;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import quavavex.shared.core.BrowseLibrary;
import quavavex.shared.core.Globals;
import quavavex.shared.core.MediaFile;
import quavavex.shared.core.Options;
import quavavex.shared.core.PlayCommand;

public class BrowseLibraryActivity extends BaseActivity
{
    /**
     * Command compares the stored item id against these negative ids to recognize the static root
     * entries and the "No Items Found" entry before treating an id as a library item.
     */
    public static final int		PLAYING_NOW_ID	= -1000;
    public static final int		COMMANDS_ID		= -1001;
    public static final int		SEARCH_ID		= -1002;
    public static final int		BACK_ID			= -1003;

    /**
     * Bundle keys read in onCreate; a missing id defaults to -1 and a missing files mode to false.
     */
    public static final String	PARENT_ID		= "ParentID";
    public static final String	PARENT_NAME		= "ParentName";
    public static final String	FILES_MODE		= "FilesMode";

    /**
     * Built in onCreate and used by every handler; it holds the loaded items, the list adapter and
     * the root and files-mode flags.
     */
    private BrowseLibrary		m_BrowseLibrary;

    /**
     * Selection state written by SetCommandItem and read by Command; an id of -1 means nothing is
     * selected, and Command then returns false for every command.
     */
    private int					m_nCommandID		= -1;
    private int					m_nCommandPosition	= -1;
    private String				m_strCommandText	= "";

    /**
     * The load in progress, or null once CancelLoad has run; m_bLoadOnRestart records that onStop
     * interrupted it before it finished.
     */
    private LoadAsyncTask		m_LoadAsyncTask	= null;
    private boolean				m_bLoadOnRestart	= false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            // The layout must be set before onPostExecute and StopImageLoading look up the grid
            // and list views.
            setContentView(R.layout.browselibrary);

            // if a parent id was specified, load it up.
            int nParentID = -1;
            String strParentName = "";
            boolean bFilesMode = false;
            final Bundle bundle = GetBundle();
            if (bundle != null)
            {
                // A missing parent id gives -1, which is passed on to BrowseLibrary.
                nParentID = bundle.getInt(PARENT_ID, -1);
                strParentName = bundle.getString(PARENT_NAME);
                bFilesMode = bundle.getBoolean(FILES_MODE, false);
            }

            // Any exception in this block is swallowed, so the screen can end up without a load;
            // onRestart and GetCustomTitlebarTitle check m_BrowseLibrary for null for that case.
            m_BrowseLibrary = new BrowseLibrary(this, m_App.GetMCWS(), nParentID, strParentName, bFilesMode);
            m_BrowseLibrary.SetBackgroundColor(getResources().getColor(R.color.background));

            // Load runs off the UI thread, and its results are applied in onPostExecute.
            m_LoadAsyncTask = new LoadAsyncTask();
            m_LoadAsyncTask.execute();
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public void onStop()
    {
        // Cancelling stops the results from being applied after the screen is hidden. Stopping
        // image loads ends per-cell thumbnail work. Both start again in onRestart.
        m_bLoadOnRestart = m_LoadAsyncTask != null && m_LoadAsyncTask.getStatus() != AsyncTask.Status.FINISHED;
        // The flag is computed first because CancelLoad sets m_LoadAsyncTask to null.
        CancelLoad();
        StopImageLoading();

        super.onStop();
    }

    @Override
    public void onRestart()
    {
        super.onRestart();

        // A new task is created because an AsyncTask instance can be executed only once; if the
        // load had already finished, the adapter is only told to redraw its views.
        if (m_bLoadOnRestart)
        {
            m_bLoadOnRestart = false;
            m_LoadAsyncTask = new LoadAsyncTask();
            m_LoadAsyncTask.execute();
        }
        else if (m_BrowseLibrary != null)
            m_BrowseLibrary.GetListAdapter().notifyDataSetChanged();
    }

    /**
     * These codes double as context-menu item ids, so onContextItemSelected can pass an item id
     * straight to Command.
     */
    static final int	COMMAND_OPEN					= 1;
    static final int	COMMAND_PLAY					= 2;
    static final int	COMMAND_ADD						= 3;
    static final int	COMMAND_SHUFFLE					= 4;
    static final int	COMMAND_SHOW_FILES				= 5;
    static final int	COMMAND_ADD_AS_NEXT_TO_PLAY		= 6;
    static final int	COMMAND_PLAY_WITH_PLAY_DOCTOR	= 7;

    @Override
    protected boolean GetShowMenuButton() { return true; }

    @Override
    protected boolean GetHardwareAccelerate()
    {
        return true;
    }

    @Override
    protected String GetCustomTitlebarTitle()
    {
        // The root shows "Browse" in remote mode and "Home" otherwise, deeper levels show the
        // parent name, and before the library exists the base title is kept.
        String strTitle = super.GetCustomTitlebarTitle();
        if (m_BrowseLibrary != null)
            if (m_BrowseLibrary.GetRoot())
            {
                if (m_App.GetMode() != null && m_App.GetMode().m_Mode == ModeManager.EModes.Mode_Remote)
                    strTitle = "Browse";
                else
                    strTitle = "Home";
            }
            else
                strTitle = m_BrowseLibrary.GetParentName();

        return strTitle;
    }

    /**
     * Records the item that the next Command call acts on; the click listeners, the long-click
     * listener and onCreateContextMenu all call it first.
     */
    private void SetCommandItem(int nID, int nPosition, String strText)
    {
        m_nCommandID = nID;
        m_nCommandPosition = nPosition;
        m_strCommandText = strText;
    }

    private int GetSingleClickCommand()
    {
        return m_BrowseLibrary.GetFilesMode() ? COMMAND_PLAY : COMMAND_OPEN; // since we won't get "open" if we're already displaying files, do play
    }

    /**
     * With bTest true, returns whether nCommand applies to the stored item without doing anything,
     * which is how onCreateContextMenu picks its entries; with bTest false, it also runs the
     * command. Outside files mode the static entries are checked first, and anything they don't
     * claim is handled as a library item by the switch below.
     */
    private boolean Command(int nCommand, boolean bTest)
    {
        boolean bResult = false;

        // File is used only by the audio checks: a null File lets Add and Play Doctor through but
        // blocks Add as next to play.
        final MediaFile File = m_BrowseLibrary.GetFile(m_nCommandPosition);

        boolean bHandled = false;
        if (!m_BrowseLibrary.GetFilesMode()) // filesmode specifcally disallows playing now
        {
            if (m_nCommandID == PLAYING_NOW_ID)
            {
                bHandled = true;
                // For the static entries only Open gives true, so their context menu offers just
                // "Open"; for example, tapping "Search" at the root opens the search screen.
                if (nCommand == COMMAND_OPEN)
                    bResult = true;
                else if (nCommand == COMMAND_SHOW_FILES)
                    bResult = false;
                if (bResult && !bTest)
                    m_App.ActivityPlayingNow(this);
            }
            else if (m_nCommandID == COMMANDS_ID)
            {
                bHandled = true;
                if (nCommand == COMMAND_OPEN)
                    bResult = true;
                else if (nCommand == COMMAND_SHOW_FILES)
                    bResult = false;
                if (bResult && !bTest)
                    m_App.ActivityCommands(this);
            }
            else if (m_nCommandID == SEARCH_ID)
            {
                bHandled = true;
                if (nCommand == COMMAND_OPEN)
                    bResult = true;
                else if (nCommand == COMMAND_SHOW_FILES)
                    bResult = false;
                if (bResult && !bTest)
                    m_App.ActivitySearch(this);
            }
            else if (m_nCommandID == BACK_ID)
            {
                // The back entry accepts every command, so its context menu lists all seven
                // entries and each one closes the screen.
                bHandled = true;
                bResult = true;
                if (bResult && !bTest)
                    finish();
            }
        }

        // Library items are handled only when a selection was stored.
        if (!bHandled && m_nCommandID != -1)
        {
            // open, play, add, shuffle
            switch (nCommand)
            {
                case COMMAND_OPEN:
                    if (!m_BrowseLibrary.GetFilesMode()) // can't open if we're displaying files
                    {
                        bResult = true;
                        if (!bTest)
                            m_App.ActivityBrowse(this, m_nCommandID, m_strCommandText, false, false);
                    }
                    break;

                case COMMAND_PLAY:
                    bResult = true;
                    if (!bTest)
                        Play(m_nCommandPosition, m_nCommandID, false, false, false, false);
                    break;

                case COMMAND_ADD:
                    // Folder entries with no file and audio files can be added; other media types
                    // are refused.
                    if (File == null || File.IsMediaType(MediaFile.MEDIATYPE_AUDIO)) // can't add non-audio
                    {
                        bResult = true;
                        if (!bTest)
                            Play(m_nCommandPosition, m_nCommandID, true, false, false, false);
                    }
                    break;

                case COMMAND_SHUFFLE:
                    if (!m_BrowseLibrary.GetFilesMode()) // can't shuffle if we're showing files
                    {
                        bResult = true;
                        if (!bTest)
                            Play(m_nCommandPosition, m_nCommandID, false, true, false, false);
                    }
                    break;

                case COMMAND_PLAY_WITH_PLAY_DOCTOR:
                    if (File == null || File.IsMediaType(MediaFile.MEDIATYPE_AUDIO)) // can't play non-audio w/play doctor
                    {
                        bResult = true;
                        if (!bTest)
                            Play(m_nCommandPosition, m_nCommandID, false, false, false, true);
                    }
                    break;

                case COMMAND_SHOW_FILES:
                    if (!m_BrowseLibrary.GetFilesMode() && !m_BrowseLibrary.GetRoot()) // can't show files if we're already showing files or we are the root
                    {
                        bResult = true;
                        if (!bTest)
                            m_App.ActivityBrowse(this, m_nCommandID, m_strCommandText, true, false);
                    }
                    break;

                case COMMAND_ADD_AS_NEXT_TO_PLAY:
                    // Unlike Add, this needs an actual audio file, so a null File never offers
                    // this entry.
                    if (File != null && File.IsMediaType(MediaFile.MEDIATYPE_AUDIO)) // can't add non-audio
                    {
                        bResult = true;
                        if (!bTest)
                            Play(m_nCommandPosition, m_nCommandID, false, false, true, false);
                    }
                    break;

            }
        }
        return bResult;
    }

    /**
     * The menu is built by asking Command in test mode for each code in a fixed order. If the menu
     * info is missing, the selection stored earlier, such as by the grid's long-click listener, is
     * used.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (v.getId() == R.id.BrowseListView || v.getId() == R.id.BrowseGridView)
        {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            if (info != null && info.position >= 0) // guard against a missing menu info or a negative position
                SetCommandItem((int) m_BrowseLibrary.GetListAdapter().getItemId(info.position), info.position, m_BrowseLibrary.GetItemText(info.position));

            // The header shows the stored text, which is empty if nothing has been selected yet.
            menu.setHeaderTitle(m_strCommandText);
            if (Command(COMMAND_OPEN, true))
                menu.add(Menu.NONE, COMMAND_OPEN, 0, "Open");
            if (Command(COMMAND_PLAY, true))
                menu.add(Menu.NONE, COMMAND_PLAY, 0, "Play");
            if (Command(COMMAND_ADD, true))
                menu.add(Menu.NONE, COMMAND_ADD, 0, "Add");
            if (Command(COMMAND_SHUFFLE, true))
                menu.add(Menu.NONE, COMMAND_SHUFFLE, 0, "Shuffle");
            if (Command(COMMAND_PLAY_WITH_PLAY_DOCTOR, true))
                menu.add(Menu.NONE, COMMAND_PLAY_WITH_PLAY_DOCTOR, 0, "Play (with Play Doctor)");
            if (Command(COMMAND_SHOW_FILES, true))
                menu.add(Menu.NONE, COMMAND_SHOW_FILES, 0, "Show Files");
            if (Command(COMMAND_ADD_AS_NEXT_TO_PLAY, true))
                menu.add(Menu.NONE, COMMAND_ADD_AS_NEXT_TO_PLAY, 0, "Add (as next to play)");
        }
    }

    /**
     * Item ids equal the command codes, and every item is reported as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // select the correct item
        int nID = item.getItemId();
        Command(nID, false);
        return true;
    }

    /**
     * Builds a PlayCommand whose files function picks what plays. For example, playing audio file
     * id 57 at position 3 in files mode gives GetFilesFunction() plus "&ActiveFile=57" and a start
     * index of 3, so the whole list plays from the fourth file.
     */
    void Play(int nPosition, int nID, boolean bAdd, boolean bShuffle, boolean bNextToPlay, boolean bPlayDoctor)
    {
        PlayCommand playCommand = new PlayCommand();
        playCommand.m_bAdd = bAdd;
        playCommand.m_bShuffle = bShuffle;
        playCommand.m_bNextToPlay = bNextToPlay;
        playCommand.m_bPlayDoctor = bPlayDoctor;

        String strFilesFunction;
            
        // In files mode, Add and Next to play are limited to the one active file; in folder mode
        // they use the files function of folder nID.
        if (bAdd) // add
        {
            if (m_BrowseLibrary.GetFilesMode())
            {
                strFilesFunction = m_BrowseLibrary.GetFilesFunction();
                strFilesFunction += "&ActiveFile=" + nID;
                strFilesFunction += "&ActiveFileOnly=1";
            }
            else
                strFilesFunction = m_BrowseLibrary.GetFilesFunction(nID);
        }
        else if (bShuffle) // shuffle
            strFilesFunction = m_BrowseLibrary.GetFilesFunction(nID);
        else if (bNextToPlay) // next to play
        {
            if (m_BrowseLibrary.GetFilesMode())
            {
                strFilesFunction = m_BrowseLibrary.GetFilesFunction();
                strFilesFunction += "&ActiveFile=" + nID;
                strFilesFunction += "&ActiveFileOnly=1";
            }
            else
                strFilesFunction = m_BrowseLibrary.GetFilesFunction(nID);
        }
        else // open, play
        {
            if (m_BrowseLibrary.GetFilesMode()) // library screen is in "files mode"
            {
                strFilesFunction = m_BrowseLibrary.GetFilesFunction();
                strFilesFunction += "&ActiveFile=" + nID;

                // with play doctor or for a video, play just this file, not all files
                final MediaFile File = m_BrowseLibrary.GetFile(nPosition);
                if (playCommand.m_bPlayDoctor)
                {
                    strFilesFunction += "&ActiveFileOnly=1";		// Only play active file with play doctor active
                    // With ActiveFileOnly the result holds one file, so playback starts at index
                    // 0.
                    playCommand.m_nStartFileIndex = 0;
                }
                else
                    if (File != null && File.IsMediaType(MediaFile.MEDIATYPE_VIDEO)) // only play this file, not all files, with videos
                    {
                        strFilesFunction += "&ActiveFileOnly=1";
                        playCommand.m_nStartFileIndex = 0;
                    }
                    else // play all files, starting with this one
                        playCommand.m_nStartFileIndex = nPosition; // set starting file index
            }
            else
                strFilesFunction = m_BrowseLibrary.GetFilesFunction(nID); // library screen is just showing folders
        }
        playCommand.m_strFilesFunction = strFilesFunction;
        Play(playCommand);
    }

    /**
     * cancel(false) lets a running Load finish, but AsyncTask then skips onPostExecute; setting
     * the field to null lets onStop see that no task is pending.
     */
    void CancelLoad()
    {
        if (m_LoadAsyncTask != null)
        {
            m_LoadAsyncTask.cancel(false);
            m_LoadAsyncTask = null;
        }
    }

    /**
     * Only the grid's visible cells carry thumbnail loaders here; any exception is swallowed so
     * that onStop still finishes.
     */
    void StopImageLoading()
    {
        try
        {
            final GridView BrowseGridView = (GridView)findViewById(R.id.BrowseGridView);
            if (BrowseGridView != null)
            {
                for (int z = 0; z < BrowseGridView.getChildCount(); z++)
                {
                    View viewItem = BrowseGridView.getChildAt(z);
                    if (viewItem != null)
                    {
                        BrowseLibrary.BrowseListAdapter.ViewHolder holder = (BrowseLibrary.BrowseListAdapter.ViewHolder)viewItem.getTag();
                        if (holder != null && holder.m_ImageLoader != null)
                            holder.m_ImageLoader.StopAsyncTasks();
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    //------------------------------------------------------------------------------------------------------
    // class declarations
    //------------------------------------------------------------------------------------------------------
    private class LoadAsyncTask extends AsyncTask<Void, String, Void>
    {
        /**
         * Load exceptions are swallowed, so onPostExecute works with whatever was loaded, possibly
         * nothing, which leads to the "No Items Found" entry.
         */
        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                m_BrowseLibrary.Load();
            }
            catch (Exception e)
            {
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress)
        {
            // do nothing intermediate
        }

        @Override
        protected void onPostExecute(Void result)
        {
            int nNumColumns = GridView.AUTO_FIT;

            try
            {
                if (!isCancelled())
                {
                    // when playing here and the first file is an image, just show the images
                    boolean bFinish = false;
                    // In play-here mode, if the first loaded file is an image, the whole file list
                    // goes to the image viewer from index 0 and this screen closes; only the first
                    // file is checked.
                    if (m_BrowseLibrary.GetFilesMode() && m_BrowseLibrary.GetFiles().size() > 0 && m_App.GetModeManager().GetModeIsPlayHere())
                    {
                        final MediaFile File = m_BrowseLibrary.GetFiles().get(0);
                        if (File != null && File.IsMediaType(MediaFile.MEDIATYPE_IMAGE))
                        {
                            final PlayCommand command = new PlayCommand();
                            command.m_aryFiles = m_BrowseLibrary.GetFiles();
                            command.m_nStartFileIndex = 0;
                            m_App.ActivityPlayImage(BrowseLibraryActivity.this, command);
                            bFinish = true;
                        }
                    }

                    if (bFinish)
                        finish(); // wait until data actually loads before closing this activity
                    else
                    {
                        // add static items to the list
                        if (m_BrowseLibrary.GetRoot() && !m_BrowseLibrary.GetFilesMode())
                        {
                            m_BrowseLibrary.AddItem("Playing Now", Integer.toString(PLAYING_NOW_ID));
                            m_BrowseLibrary.AddItem("Search", Integer.toString(SEARCH_ID));
                            m_BrowseLibrary.AddItem("Commands", Integer.toString(COMMANDS_ID));
                        }

                        // This runs after the static entries are added, so the root in folder mode
                        // always has at least three items and never shows this entry.
                        if (m_BrowseLibrary.GetCount() == 0)
                            m_BrowseLibrary.AddItem("No Items Found\n(tap to go back)", Integer.toString(BACK_ID));

                        // setup the grid view for folders
                        final GridView BrowseGridView = (GridView) findViewById(R.id.BrowseGridView);
                        if (!m_BrowseLibrary.GetFilesMode()) // only set up the grid when showing folders
                        {
                            BrowseGridView.setVisibility(View.VISIBLE);

                            // set up select events
                            BrowseGridView.setAdapter(m_BrowseLibrary.GetListAdapter());
                            BrowseGridView.setFastScrollEnabled(true);
                        	BrowseGridView.setNumColumns(m_BrowseLibrary.GetFilesMode() ? 1 : nNumColumns);

                            if (!m_BrowseLibrary.GetFilesMode()) // browse mode: one big cloud
                            {
                                BrowseGridView.setNumColumns(GridView.AUTO_FIT);
                                // Each column is the thumbnail size plus 24 dp of spacing,
                                // converted to pixels; for example, a 120 dp thumbnail gives 144
                                // dp columns, and AUTO_FIT fits as many as the width allows.
                                final int nThumbnailSizeDp = Options.get().getThumbnailSize();
                                final int nSeparationDp = 24;
                                final int nThumbnailAndSeparationSizePixels = Globals.dpToPixels(nThumbnailSizeDp + nSeparationDp, BrowseLibraryActivity.this);
                                BrowseGridView.setColumnWidth(nThumbnailAndSeparationSizePixels);
                            }
                            else // files mode: one big vertical panel.
                                BrowseGridView.setNumColumns(1);

                            // A long press opens the menu through onCreateContextMenu, after the
                            // long-click listener below has stored the pressed tile.
                            registerForContextMenu(BrowseGridView);
                            BrowseGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                            {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                                {
                                    // A single tap stores the tile and then opens it in folder
                                    // mode or plays it in files mode, as GetSingleClickCommand
                                    // decides.
                                    final String strText = m_BrowseLibrary.GetItemText(position);
                                    SetCommandItem((int)id, position, strText);

                                    int nCommand = GetSingleClickCommand();
                                    Command(nCommand, false);
                                }
                            });

                            BrowseGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
                            {
                                @Override
                                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
                                {
                                    SetCommandItem((int) m_BrowseLibrary.GetListAdapter().getItemId(position), position, m_BrowseLibrary.GetItemText(position));
                                    // Not handled here, so the grid opens its context menu with the
                                    // pressed tile's menu info. openContextMenu on the grid would pass
                                    // the info of the tile at its top-left corner instead.
                                    return false;
                                }
                            });
                        }
                        else
                            BrowseGridView.setVisibility(View.GONE);

                        // setup the list view for files
                        final ListView BrowseListView = (ListView) findViewById(R.id.BrowseListView);
                        // The list has no long-click listener, so for a long press the selection
                        // comes from the menu info in onCreateContextMenu.
                        if (m_BrowseLibrary.GetFilesMode()) // only set up the list when showing files
                        {
                            BrowseListView.setVisibility(View.VISIBLE);

                            // set up select events
                            BrowseListView.setAdapter(m_BrowseLibrary.GetListAdapter());
                            BrowseListView.setFastScrollEnabled(true);

                            registerForContextMenu(BrowseListView);
                            BrowseListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                            {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                                {
                                    final String strText = m_BrowseLibrary.GetItemText(position);
                                    SetCommandItem((int)id, position, strText);

                                    int nCommand = GetSingleClickCommand();
                                    Command(nCommand, false);
                                }
                            });
                        }
                        else
                            BrowseListView.setVisibility(View.GONE);
                    }
                }
            }
            catch (Exception e)
            {
                // Any exception while applying the results closes the screen through the
                // connection-error path.
                m_App.MCWS_CloseDueToConnectionError(true);
            }

        }
    }
}

/*
 * Lets the user pick a playback mode from the modes ModeManager provides, grouped into
 * where-to-play, server and "More" sections. A tap opens the mode. A long press shows Open and,
 * for saved server connections, Delete. Every action first stores the mode in m_CommandMode
 * through SetCommandItem and then runs through Command. With bTest true, Command only reports
 * whether an action applies, which is how the context menu decides which entries to show. Opening
 * saves the mode, finishes this activity and asks the application for the mode's activity;
 * deleting removes the server's access key.
 */
package quavavex.shared.remote;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import quavavex.shared.core.AccessKeyManager;
import quavavex.shared.core.ImageViewBackgroundLoader;
import quavavex.shared.core.SeparatedListAdapter;

public class ModeActivity extends BaseActivity {

	/**
	 * The command constants also serve as context menu item ids, so onContextItemSelected can pass
	 * the item id straight to Command.
	 */
	static final int COMMAND_OPEN = 1;
	static final int COMMAND_DELETE = 2;
	/**
	 * Set by SetCommandItem before every call to Command; Command does nothing while this is null.
	 */
	private ModeManager.Mode m_CommandMode;
	private String m_strCommandText="";
	/**
	 * Decided once in onCreate and passed on when a mode is opened.
	 */
	private boolean m_bRequireNewActivity=true;
	
	public static final String ACCESS_KEY = "AccessKey";
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.mode);
			
			ModeManager modes = m_App.GetModeManager();
			
			// The mode list is refreshed before the sections are built from it.
			modes.UpdateModeList();
			
			//a new activity is needed unless we are connected and already in a library activity
			m_bRequireNewActivity=true;
			if(m_App.GetIsConnected()==true) {
				// For example, when the app is connected and its current activity is a
				// BrowseLibraryActivity, no new activity is required.
				if((m_App.GetActivity() instanceof BrowseLibraryActivity)||(m_App.GetActivity() instanceof SearchLibraryActivity))
					m_bRequireNewActivity=false;
			}
			
			//Create separate lists
			ArrayList<ModeManager.Mode> aryZone = new ArrayList<ModeManager.Mode>();
			ArrayList<ModeManager.Mode> aryServer = new ArrayList<ModeManager.Mode>();
			ArrayList<ModeManager.Mode> aryMore = new ArrayList<ModeManager.Mode>();
			
			// PlayHere and PlayThere modes go to the zone section, Connect modes to the server
			// section, and every other mode to More.
			for(int z=0; z<modes.GetModeList().size(); z++)
			{
				final ModeManager.Mode mode = modes.GetModeList().get(z);
				if(mode.m_Mode == ModeManager.EModes.Mode_PlayHere || mode.m_Mode == ModeManager.EModes.Mode_PlayThere)
					aryZone.add(mode);
				else if(mode.m_Mode == ModeManager.EModes.Mode_Connect)
					aryServer.add(mode);
				else
					aryMore.add(mode);
			}
			
			SeparatedListAdapter adapter = new SeparatedListAdapter(this);
            adapter.addSection("Choose Where To Play", new ModeListAdapter(aryZone));
            adapter.addSection("Choose A Server To Play From", new ModeListAdapter(aryServer));
            // The zone and server sections are always added, even when empty, while More appears
            // only when it has entries.
            if(aryMore.size()>0)
            	adapter.addSection("More", new ModeListAdapter(aryMore));
            
			ListView ModeListView = (ListView) findViewById(R.id.ModeListView);
			ModeListView.setAdapter(adapter);
			
			registerForContextMenu(ModeListView);
			
			// set the handler for item clicks
			ModeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
					ListView ModeListView = (ListView)findViewById(R.id.ModeListView);
					ModeManager.Mode mode = (ModeManager.Mode)ModeListView.getAdapter().getItem(position);
					SetCommandItem(mode);
					int nCommand = GetSingleClickCommand();
					Command(nCommand, false);
				}
			});
		}
		catch(Exception e) {
		
		}
	}

	public class ModeListAdapter extends BaseAdapter {

		ArrayList<ModeManager.Mode> m_aryModes;
		
		ModeListAdapter(ArrayList<ModeManager.Mode> aryModes) {
			m_aryModes = aryModes;
		}
		
        public int getCount() {
                return m_aryModes.size();
        }

        public Object getItem(int position) {
                return m_aryModes.get(position);
        }

        public long getItemId(int position) {
                return position;
        }

        public View getView(int index, View view, ViewGroup parent) {
             ViewHolder holder;

            //reuse the recycled view when there is one
            if (view == null) {    
                LayoutInflater inflater = (LayoutInflater) ModeActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        view = inflater.inflate(R.layout.modeitem, null);

                 holder = new ViewHolder();
                 holder.m_TitleText = (TextView) view.findViewById(R.id.mode_item_text);
                 
                 view.setTag(holder);
            }
            else 
                 holder = (ViewHolder) view.getTag(); 
                      
            final ModeManager.Mode mode = m_aryModes.get(index);
            
            if(mode!=null) {
                holder.m_TitleText.setText(mode.m_strTitle);
            }
            return view;

        }
		
        public class ViewHolder {
                public TextView m_TitleText;
                public TextView m_SubtitleText;
                public ImageView m_Image;
                public ImageViewBackgroundLoader m_ImageLoader;
        }
        
	}
	
    private void SetCommandItem(ModeManager.Mode mode) {
    	m_CommandMode = mode;
    	m_strCommandText = mode.m_strTitle;
    }
    
    /**
     * A tap always means Open.
     */
    private int GetSingleClickCommand() {
    	return COMMAND_OPEN;
    }
    
    /**
     * Returns whether the command applies to m_CommandMode and performs it only when bTest is
     * false. Open applies to any mode; Delete applies only to a Connect mode whose access key is
     * non-empty. For example, a Connect mode with key "k" yields true for both commands, while a
     * PlayHere mode yields false for Delete.
     */
    private boolean Command(int nCommand, boolean bTest) {
    	boolean bResult = false;
    	ModeManager.Mode mode = m_CommandMode;
    	if(mode!=null) {
	    	switch(nCommand) {
	    	case COMMAND_OPEN:
	    		bResult = true;
	    		if(bTest==false) {
					m_App.GetModeManager().SetMode(mode);
					m_App.GetModeManager().SaveMode();

					finish();
					m_App.ActivityFromCurrentMode(this, m_bRequireNewActivity);
	    		}
	    		break;
	    	case COMMAND_DELETE:
	    		if(mode.m_Mode==ModeManager.EModes.Mode_Connect) {
		    		if((mode.m_strAccessKey!=null) && (mode.m_strAccessKey.length()>0)) {
				    	bResult = true;
				    	if(bTest==false) {
					    	m_App.ShowStatus("Deleting: " + mode.m_strTitle);
		
					    	AccessKeyManager AccessKeyManager = new AccessKeyManager();
							
							// The stored keys are loaded first so that Remove and Save act on the
							// current stored set.
							AccessKeyManager.Load();
							
							AccessKeyManager.Remove(mode.m_strAccessKey);
							
							AccessKeyManager.Save();
							
							m_App.ActivityMode(this, true);
				    	}
		    		}
	    		}
	    		break;
	    	}
    	}
    	return bResult;
    }
    
	
    @Override
     public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)  {
    	 super.onCreateContextMenu(menu, v, menuInfo);
         
         if (v.getId() == R.id.ModeListView) {
             AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
             // A negative position does not correspond to a list row, so no menu entries are added
             // for it.
             if (info != null && info.position >= 0) {
            	 ListView ModeListView = (ListView)findViewById(R.id.ModeListView);
            	 ModeManager.Mode mode = (ModeManager.Mode)ModeListView.getAdapter().getItem(info.position);
            	 SetCommandItem(mode);
                 menu.setHeaderTitle(m_strCommandText);
                 // Each entry is added only if a test run of Command reports that it applies, so a
                 // PlayHere mode shows only Open.
                 if(Command(COMMAND_OPEN, true)==true)
                	 menu.add(0, COMMAND_OPEN, 0, "Open");
                 if(Command(COMMAND_DELETE, true)==true)
                	 menu.add(0, COMMAND_DELETE, 0, "Delete");
             }
         }
     }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	Command(item.getItemId(), false);
    	// The selection is always reported as handled, even when Command did nothing.
    	return true;
    }

	protected boolean GetShowCustomTitlebar() {
		return false;
	}
}

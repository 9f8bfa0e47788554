/*
 * Shows a list of playback commands and runs the one the user taps. onCreate fills m_aryCommands
 * and adds the DVD menu and exit-remote entries only when the app's current mode is remote.
 * CommandListAdapter reads that same list to draw each row's title. The click listener gets the
 * tapped Command through the adapter and calls Execute. Execute forwards to the playback manager,
 * the server functions or the app's mode switch, then closes this screen unless it was a volume
 * command.
 */
package quavavex.shared.remote;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class CommandsActivity extends BaseActivity 
{
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);

		try
		{
	        setContentView(R.layout.commands);

	        ModeManager.Mode mode = m_App.GetMode();
	        
	        m_aryCommands.add(new Command(ECommands.Command_PlayPause));
	        m_aryCommands.add(new Command(ECommands.Command_Previous));
	        m_aryCommands.add(new Command(ECommands.Command_Next));
	        m_aryCommands.add(new Command(ECommands.Command_Stop));
	        m_aryCommands.add(new Command(ECommands.Command_VolumeUp));
	        m_aryCommands.add(new Command(ECommands.Command_VolumeDown));
	        m_aryCommands.add(new Command(ECommands.Command_Reshuffle));
	        // A null mode counts as not remote, so only the seven playback commands are listed.
	        if(mode != null && mode.m_Mode == ModeManager.EModes.Mode_Remote )
	        {
		        m_aryCommands.add(new Command(ECommands.Command_DVDMenu));
		        m_aryCommands.add(new Command(ECommands.Command_ExitRemoteMode));
	        }

	        ListView CommandsListView = (ListView)findViewById(R.id.CommandsListView);
	        // The adapter reads m_aryCommands directly, so the list has to be complete before this
	        // call.
	        CommandsListView.setAdapter( new CommandListAdapter() );
	        
	        CommandsListView.setOnItemClickListener(
        		new AdapterView.OnItemClickListener() 
        		{
		           	public void onItemClick(
		           			AdapterView<?> parent, 
		           			View view,
					        int position, 
					    	long id) 
		           	{
		           		if( position >= 0 )
		           		{
			           		// get the selected item
			           		ListView CommandsListView = (ListView)findViewById(R.id.CommandsListView);
			        		// Going through the adapter means the executed command is the one at
			        		// the tapped row's position in m_aryCommands.
			        		Command command = (Command)CommandsListView.getAdapter().getItem(position);
			         	
			        		// execute the command
			        		if( command != null )
			        			command.Execute();
		           		}
		           	}
        		});
		}
		catch( Exception e )
		{
		}
	}

    @Override
    protected boolean GetShowCustomTitlebar()
    {
    	return false;
    }
    
    public class CommandListAdapter extends BaseAdapter 
    {
        public int getCount() 
        {
        	return m_aryCommands.size();
        }

        public Object getItem(int i) 
        {
        	return m_aryCommands.get( i );
        }

        public long getItemId(int i) 
        {
        	// The row position doubles as the id, which stays stable because the list is not
        	// changed after onCreate.
        	return i;
        }

        /**
         * Caches the title view for each row so a recycled row can skip findViewById.
         */
        public class ViewHolder
        {
        	public TextView m_TitleText;
        }
        
        public View getView(int index, View convertView, ViewGroup parent) 
        {
 	        ViewHolder holder;

        	if (convertView == null) 
    		{ 
        		// cell is not currently being used, create it new and save the holder in the cell
        		LayoutInflater inflater = (LayoutInflater)CommandsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			convertView = inflater.inflate( R.layout.commanditem, null ); 
    			// hold onto pointers to any interesting views
    			holder = new ViewHolder();
    			holder.m_TitleText = (TextView)convertView.findViewById(R.id.title);
    		    // Storing the holder as the tag lets the else branch recover it when Android hands
    		    // back a recycled row.
    		    convertView.setTag(holder); 
    		} 
        	else 
        	{ 
        		// the cell is being used and we can get back the holder
    			holder = (ViewHolder)convertView.getTag(); 
    		} 
    		
	        Command command = m_aryCommands.get( index );
	        if( command != null )
	        {
	        	holder.m_TitleText.setText( command.GetTitle() );
	        }

    		return convertView;
        }
    }
 
    /**
     * The order here does not set the row order: VolumeDown comes before VolumeUp here, but
     * onCreate adds VolumeUp first, and only onCreate's order decides what the list shows.
     */
    enum ECommands
    {
	    Command_PlayPause,
	    Command_Previous,
	    Command_Next,
	    Command_Stop,
	    Command_VolumeDown,
	    Command_VolumeUp,
	    Command_Reshuffle,
	    Command_DVDMenu,
	    Command_ExitRemoteMode
    };

    class Command
    {
    	public Command( ECommands command )
    	{
    		m_Command = command;
    	}
    	
    	public void Execute()
    	{
    		// Most commands close the list after they run. The volume commands clear this flag so
    		// the user can press them repeatedly without reopening the screen.
    		boolean bFinish = true;
    		switch( m_Command )
    		{
    			case Command_PlayPause:
    				m_App.GetPlaybackManager().PlayPause();
    				break;
    			case Command_Previous:
    				m_App.GetPlaybackManager().Previous();
    				break;
    			case Command_Next:
    				m_App.GetPlaybackManager().Next();
    				break;
    			case Command_Stop:
    				m_App.GetPlaybackManager().Stop();
    				break;
    			case Command_VolumeDown:
    				m_App.GetPlaybackManager().VolumeDown();
    				bFinish = false;
    				break;
    			case Command_VolumeUp:
    				m_App.GetPlaybackManager().VolumeUp();
    				bFinish = false;
    				break;
    			case Command_Reshuffle:
    				m_App.GetPlaybackManager().Reshuffle();
    				break;
    			case Command_DVDMenu:
    				m_App.GetMCWS().GetFunctions().DvdMenu();
    				break;
    			case Command_ExitRemoteMode:
    				// ActivityMode gets this activity as its context, and finish still runs
    				// afterwards because bFinish stays true.
    				m_App.ActivityMode(CommandsActivity.this, false);
    				break;
    		}
    		
    		if( bFinish )
    			finish();
    	}
    	private ECommands m_Command;

    	public String GetTitle()
    	{
    		// A value not handled by the switch leaves this empty, so its row would show a blank
    		// title.
    		String strText = "";
    		switch( m_Command )
    		{
    			case Command_PlayPause:
    				strText = "Play / Pause";
    				break;
    			case Command_Previous:
    				strText = "Previous";
    				break;
    			case Command_Next:
    				strText = "Next";
    				break;
    			case Command_Stop:
    				strText = "Stop";
    				break;
    			case Command_VolumeDown:
    				strText = "Volume Down";
    				break;
    			case Command_VolumeUp:
    				strText = "Volume Up";
    				break;
    			case Command_Reshuffle:
    				strText = "Reshuffle";
    				break;
    			case Command_DVDMenu:
    				strText = "DVD Menu";
    				break;
    			case Command_ExitRemoteMode:
    				strText = "Exit Remote Mode";
    				break;
    		}
    		
    		return strText;
    	}
    };
    
    /**
     * Filled once in onCreate before the adapter is created and the list is drawn. Nothing
     * notifies the adapter if entries are added later.
     */
    ArrayList<Command> m_aryCommands = new ArrayList<Command>();
}

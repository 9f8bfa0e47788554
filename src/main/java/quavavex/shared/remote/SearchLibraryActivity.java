/*
 * Runs an incremental library search and turns a chosen result into a play command. Each edit of
 * the search box calls Search, which cancels any running lookup. It then either replays a cached
 * Response whose query matches without regard to case, or starts a SearchAsyncTask. The task
 * parses the server's XML reply into a Response and hands it to UpdateAfterSearch on the UI
 * thread. That method sets m_SearchResponse, the single field ResultsListAdapter reads, and
 * refreshes the list. Tapping a row opens a context menu whose choice sends a Files/Search play
 * command built from that row's search string.
 */
package quavavex.shared.remote;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Xml;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import quavavex.shared.core.ImageViewBackgroundLoader;
import quavavex.shared.core.MCWS;
import quavavex.shared.core.PlayCommand;
import quavavex.shared.core.URLBuilder;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SearchLibraryActivity extends BaseActivity 
{
	/**
	 * Item ids for the result context menu; onContextItemSelected maps each one to a PlayCommand
	 * flag, and MENU_PLAY sets none.
	 */
	static final int MENU_PLAY = 0;
	static final int MENU_ADD = 1;
	static final int MENU_SHUFFLE = 2;
	static final int MENU_ADD_AS_NEXT_TO_PLAY = 3;
	static final int MENU_PLAY_WITH_PLAY_DOCTOR  = 4;
	
	/**
	 * Row for the open context menu, set by a tap and used when the selected item carries no menu
	 * info; it starts at -1, which is never a valid list index.
	 */
	private int m_nContextMenuListPosition = -1; 
	/**
	 * Results the list shows; null or unsuccessful means an empty list, as getCount returns 0.
	 */
	private Response m_SearchResponse;
	/**
	 * Lookup in flight, or null once it is cancelled.
	 */
	private SearchAsyncTask m_SearchAsyncTask = null;
	private boolean m_bSearchOnResume = false;

	/**
	 * Parallel lists: the query at index z produced the Response at index z. They are always added
	 * to and trimmed together, oldest first.
	 */
	private ArrayList<String> m_arySearchResponseCacheNames = new ArrayList<String>();
	private ArrayList<Response> m_arySearchResponseCache = new ArrayList<Response>();

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        try
        {
	        setContentView(R.layout.searchlibrary);
	        
	    	EditText etSearch = (EditText) findViewById(R.id.SearchEditText);
	    	etSearch.addTextChangedListener(new TextWatcher() {
	    	    public void afterTextChanged(Editable s) 
	    	    {
	    	    }
	    	    public void beforeTextChanged(CharSequence s, int start, int count, int after) 
	    	    {
	    	    }
	    	    public void onTextChanged(CharSequence s, int start, int before, int count) 
	    	    {
	    	    	// Searches on every keystroke; Search cancels the previous lookup, so only the
	    	    	// latest text can update the list.
	    	    	Search(s.toString());
	    	    }
	    	});
	    	
	        ListView ResultsListView = (ListView) findViewById(R.id.ResultsListView);
	        ResultsListView.setAdapter(new ResultsListAdapter());	    
	        registerForContextMenu(ResultsListView);
	        
	        ResultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	        {
	    	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	    	    {
	    	    	if (position >= 0)
	    	    	{
			        	// The menu opened below may carry no item info, so the tapped row is
			        	// remembered here.
			        	m_nContextMenuListPosition = position;	    	    		
	    	    		ListView ResultsListView = (ListView) findViewById(R.id.ResultsListView);
	    	    		// Opened for the tapped row, so its menu info holds this position.
	    	    		// showContextMenu() on the list would pass the row at its top-left corner.
	    	    		ResultsListView.showContextMenuForChild(view);	    	    		
	    	    	}
	    	    }
	    	});
	    	
	    	Button ClearSearchButton = (Button) findViewById(R.id.ClearSearchButton);
	    	ClearSearchButton.setOnClickListener(new View.OnClickListener() 
	    	{
         		public void onClick(View v) 
         		{
         			// Setting the text to empty fires onTextChanged, which runs Search("") and so
         			// clears the results.
         			EditText etSearch = (EditText) findViewById(R.id.SearchEditText);
         			etSearch.setText("");
         		}
         	});	    	
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public void onPause() 
    {
    	super.onPause();
    	// Keeps a late result from updating the list after the screen is left. A search still
    	// running is run again by onResume.
    	m_bSearchOnResume = m_SearchAsyncTask != null && m_SearchAsyncTask.getStatus() != AsyncTask.Status.FINISHED;
    	CancelSearch();
    }

    @Override
    public void onResume() 
    {
    	super.onResume();
    	if (m_bSearchOnResume)
    	{
    		m_bSearchOnResume = false;
    		Search(((EditText) findViewById(R.id.SearchEditText)).getText().toString());
    	}
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v.getId() == R.id.ResultsListView)
        {
        	menu.setHeaderTitle("What would you like to do?");
        	menu.add(0, MENU_PLAY, 0, "Play");
        	menu.add(0, MENU_ADD, 1, "Add");
        	menu.add(0, MENU_SHUFFLE, 2, "Shuffle");
        	menu.add(0, MENU_ADD_AS_NEXT_TO_PLAY, 3, "Add (as next to play)");
        	// Play Doctor is offered only when the connected server reports major version 18 or
        	// later.
        	if (m_App.GetMCWS().GetProgramVersion().GetMajorVersion() >= 18)
        		menu.add(0, MENU_PLAY_WITH_PLAY_DOCTOR, 4, "Play (with Play Doctor)");
        }
    }    

	public boolean onContextItemSelected(MenuItem item) 
    {
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    	if (info != null)
    	{
   			m_nContextMenuListPosition = info.position;
    	}

        // Reads from m_SearchResponse as it is now, so the position must still index the list the
        // user saw.
        Response.ResponseVariable v = m_SearchResponse.m_aryVariables.get(m_nContextMenuListPosition);
        
    	PlayCommand PlayCommand = new PlayCommand();
    	PlayCommand.m_strFilesFunction = "Files/Search";
    	// The row's search string becomes the Query of a Files/Search call; for example an item
    	// built without one searches "[Artist]=[Abba]" (see Add).
    	PlayCommand.m_strFilesFunction = URLBuilder.AddParameter(PlayCommand.m_strFilesFunction, "Query", v.m_strSearch);
    	
        switch (item.getItemId()) 
        {
        case MENU_PLAY:
        	break;
        case MENU_ADD:
        	PlayCommand.m_bAdd = true;
        	break;
        case MENU_SHUFFLE:
        	PlayCommand.m_bShuffle = true;
        	break;
        case MENU_ADD_AS_NEXT_TO_PLAY:
        	PlayCommand.m_bNextToPlay = true;
        	break;
        case MENU_PLAY_WITH_PLAY_DOCTOR:
        	PlayCommand.m_bPlayDoctor = true;
        	break;
        default:
            break;
        }
        
        // Every menu id ends here, including unknown ones, which play with no flags set.
        this.Play(PlayCommand);
	    return super.onContextItemSelected(item);
    }
		
	@Override
	protected String GetCustomTitlebarTitle()
	{
		return "Search";
	}
	
	/**
	 * Resets the search box and gives it focus; clearing the text triggers an empty search through
	 * the text watcher.
	 */
	protected boolean Search()
	{
    	EditText etSearch = (EditText) findViewById(R.id.SearchEditText);
    	etSearch.setText("");
    	etSearch.requestFocus();
    	return true;
	}
	
	void Search(String strSearch)
	{
		CancelSearch();

		// A cache hit skips the network entirely and is shown at once.
		for (int z = 0; z < m_arySearchResponseCacheNames.size(); z ++)
		{
			if (m_arySearchResponseCacheNames.get(z).equalsIgnoreCase(strSearch))
			{
				UpdateAfterSearch(strSearch, m_arySearchResponseCache.get(z));
				return;
			}
		}
		
		// Trimming happens only on a cache miss: with 23 entries, three are dropped, leaving 20
		// before the new result is added.
		while (m_arySearchResponseCache.size() > 20)
		{
			m_arySearchResponseCache.remove(0);
			m_arySearchResponseCacheNames.remove(0);
		}
		
		// A new task per query; AsyncTask instances run only once, so one can't be reused.
		m_SearchAsyncTask = new SearchAsyncTask(strSearch);
    	m_SearchAsyncTask.execute();    	
	}
	
	void UpdateAfterSearch(String strSearch, Response Response)
	{
		// A null Response, which comes from an empty query or a failed call, clears the list
		// because the adapter then reports 0 rows.
		m_SearchResponse = Response;
		// Every successful update is cached, including cache hits. A failed one is asked for again.
		if (m_SearchResponse != null && m_SearchResponse.GetSuccess())
		{
			m_arySearchResponseCache.add(m_SearchResponse);
			m_arySearchResponseCacheNames.add(strSearch);
		}
		
        ListView ResultsListView = (ListView) findViewById(R.id.ResultsListView);
        BaseAdapter ResultsAdapter = (BaseAdapter) ResultsListView.getAdapter();
        ResultsAdapter.notifyDataSetChanged();
        // Jumps back to the top so a new result set isn't shown from the old scroll offset.
        ResultsListView.setSelection(0);
        ResultsListView.scrollTo(0, 0);	    
	}
	
	void CancelSearch()
	{
		if (m_SearchAsyncTask != null)
		{
			// cancel(true) may interrupt the background call, and the isCancelled check in
			// onPostExecute keeps a late result from being shown.
			m_SearchAsyncTask.cancel(true);
			m_SearchAsyncTask = null;
		}		
	}
	
	/**
	 * Backs the results list straight from m_SearchResponse, so calling notifyDataSetChanged after
	 * that field changes is all a refresh needs.
	 */
	public class ResultsListAdapter extends BaseAdapter 
	{
		public class ViewHolder
		{
			public TextView m_TitleText;
			public TextView m_SubtitleText;
			public ImageView m_Image;
			public ImageViewBackgroundLoader m_ImageLoader;
		}
		
		@Override
		public int getCount() 
		{
			int nCount = 0;
			// An unsuccessful response may still hold items parsed before an error; gating on
			// success hides them.
			if (m_SearchResponse != null && m_SearchResponse.GetSuccess())
			{
				nCount = m_SearchResponse.m_aryVariables.size();
			}
			return nCount;
		}

		@Override
		public Object getItem(int i) 
		{
			// Rows are read by position from m_SearchResponse, so no item object is returned.
			return null;
		}

		@Override
		public long getItemId(int i) 
		{
			return i;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent) 
		{
			ViewHolder holder;
			if (convertView == null)
			{
				LayoutInflater l = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = l.inflate(R.layout.searchitem, null);
				holder = new ViewHolder();
				holder.m_TitleText = (TextView) convertView.findViewById(R.id.title);
				holder.m_SubtitleText = (TextView) convertView.findViewById(R.id.subtitle);
				holder.m_Image = (ImageView) convertView.findViewById(R.id.image);
				holder.m_ImageLoader = new ImageViewBackgroundLoader(holder.m_Image, m_App.GetMCWS());
				convertView.setTag(holder);
			} 
			else 
			{
	            holder = (ViewHolder) convertView.getTag();
	            // A recycled row may still show the previous row's image, so it is reset to the
	            // stub.
	            holder.m_Image.setImageDrawable(getResources().getDrawable(R.drawable.stub));
			}
			
			if (m_SearchResponse != null && m_SearchResponse.GetSuccess())
			{
				Response.ResponseVariable v = m_SearchResponse.m_aryVariables.get(index);
				// The matched value is the title and the field it came from is the subtitle.
				holder.m_TitleText.setText(v.m_strValue);
				holder.m_SubtitleText.setText(v.m_strName);
			}
			
			return convertView;
		}
	}
	
	/**
	 * One parsed server reply: the Response element's Status and Information attributes plus one
	 * ResponseVariable per Item element, in document order.
	 */
	public class Response
	{
		public String m_strResponse = "";
		public ArrayList<ResponseVariable> m_aryVariables = new ArrayList<ResponseVariable>();
		public String m_strStatus = "";
		public String m_strInformation = "";
		
		public class ResponseVariable
		{
			public String m_strName = "";
			public String m_strSearch = "";
			public String m_strValue = "";
		}
		
		Response(String strResponse)
		{
			try
			{
				m_strResponse = strResponse;
				ResponseParseHandler Handler = new ResponseParseHandler();
				// Parsing happens in the constructor, and Add is called once per closing Item tag.
				Xml.parse(strResponse, Handler);
			}
			catch (Exception e)
			{
				// Any parse or input failure leaves the status at "Exception", so GetSuccess
				// reports false.
				m_strStatus = "Exception";
			}
		}
		
		public boolean GetSuccess()
		{
			// Success means the server's Status attribute equals "OK", ignoring case.
			return m_strStatus.equalsIgnoreCase("OK");
		}
		
		/**
		 * Returns the value of the first item whose name matches without regard to case, or an
		 * empty string if none does.
		 */
		public String GetResponseVariable(String strVariableName)
		{
			String strValue = "";
			for (int z = 0; z < m_aryVariables.size(); z ++)
			{
				if (m_aryVariables.get(z).m_strName.equalsIgnoreCase(strVariableName))
				{
					strValue = m_aryVariables.get(z).m_strValue;
					break;
				}
			}
			return strValue;
		}
		
		/**
		 * Updates only the first matching item and returns false when none matches; nothing is
		 * added.
		 */
		public boolean SetResponseVariable(String strVariableName, String strValue)
		{
			boolean bFound = false;
			for (int z = 0; z < m_aryVariables.size(); z ++)
			{
				if (m_aryVariables.get(z).m_strName.equalsIgnoreCase(strVariableName))
				{
					m_aryVariables.get(z).m_strValue = strValue;
					bFound = true;
					break;
				}
			}
			return bFound;
		}
		
		public void Add(String strName, String strSearch, String strValue)
		{
			ResponseVariable v = new ResponseVariable();
			v.m_strName = strName;
			v.m_strValue = strValue;
			v.m_strSearch = strSearch;
			// Items without a Search attribute get a field=value expression built from their own
			// name and value, e.g. name "Artist" and value "Abba" give "[Artist]=[Abba]".
			if (v.m_strSearch == null || v.m_strSearch.length() <= 0)
				v.m_strSearch = "[" + v.m_strName + "]=[" + v.m_strValue + "]";
			m_aryVariables.add(v);
		}

		/**
		 * SAX handler that writes straight into the enclosing Response's fields and item list.
		 */
		public class ResponseParseHandler extends DefaultHandler
        {
	        private String m_strVariableName = "";
	        private String m_strVariableSearch = "";
	        private StringBuffer m_ValueBuffer = new StringBuffer();
	
	        ResponseParseHandler() 
	        {
	        }
	
	        public void startDocument() throws SAXException
	        {
	        }
	
	        public void endDocument() throws SAXException
	        {
	        }
	
	        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
	        {
	            if (localName.equalsIgnoreCase("Response"))
	            {
	                m_strStatus = atts.getValue("Status");
	                m_strInformation = atts.getValue("Information");
	            }
	            else if (localName.equalsIgnoreCase("Item"))
	            {
	                m_strVariableName = atts.getValue("Name");
	                m_strVariableSearch = atts.getValue("Search");
	                // Text is gathered per Item: the buffer is cleared at each Item start and read
	                // at its end, so text outside Items is dropped.
	                m_ValueBuffer.setLength(0);
	            }
	        }
	
	        public void endElement(String namespaceURI, String localName, String qName) throws SAXException
	        {
	        	if (localName.equalsIgnoreCase("Item"))
	        	{
	        		String strValue = m_ValueBuffer.toString();
	        		Add(m_strVariableName, m_strVariableSearch, strValue);	
	        	}	            
	        }
            
	        public void characters(char[] ch, int start, int length)
	        {
	            // Character data can arrive in several chunks for one element, so it is appended
	            // rather than assigned.
	            m_ValueBuffer.append(ch, start, length);
	        }
        }
	}
	
	/**
	 * Runs one lookup off the UI thread. doInBackground fills m_Response, and onPostExecute passes
	 * it back to the activity.
	 */
	private class SearchAsyncTask extends AsyncTask<Void, Void, Void> 
    {
    	private String m_strSearch;
		private Response m_Response;
    	
    	SearchAsyncTask(String strSearch)
    	{
    		m_strSearch = strSearch;
    	}

		@Override
        protected Void doInBackground(Void... v)
        {
        	try
        	{
        		CheckCancel();
        		
        		// An empty query makes no call and leaves m_Response null, which clears the list.
        		if (m_strSearch.length() > 0)
        		{
                	MCWS mcws = m_App.GetMCWS();
                	if (mcws != null && mcws.GetIsConnected())
                	{
                		
            			String strFunction = "Library/Values";
                		strFunction = URLBuilder.AddParameter(strFunction, "Field", "Genre,Artist,Album,Name,Keywords");
                		strFunction = URLBuilder.AddParameter(strFunction, "Filter", m_strSearch);
                		// The server is asked for at most 20 values across the five fields named
                		// above.
                		strFunction = URLBuilder.AddParameter(strFunction, "Limit", "20");
                		strFunction = URLBuilder.AddParameter(strFunction, "Version", "2");
            			
                		MCWS.Response Response = mcws.CallFunctionAdvanced(strFunction, null, null, false, false);
                    	m_Response = new Response(Response.m_strResponse);
        			}
        		}
        	}
        	catch (Exception e)
        	{
        	}

        	// Any failure, including a cancellation thrown by CheckCancel, ends quietly with
        	// m_Response unchanged.
        	return null;
        }

    	@Override
        protected void onPostExecute(Void result)
        {
        	try
        	{
        		if (!isCancelled())
        		{
        			UpdateAfterSearch(m_strSearch, m_Response);
        		}
        	}
        	catch (Exception e)
        	{
        	}
        }
    	
		/**
		 * Turns a cancellation into an exception so doInBackground stops before doing network
		 * work.
		 */
		protected void CheckCancel() throws Exception
		{
			if (isCancelled())
				throw new Exception("Async operation cancelled.");
		}
    }	
}

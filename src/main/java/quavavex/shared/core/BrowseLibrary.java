/*
 * Loads one level of the media server's library browse tree and feeds it to a list or grid through
 * BrowseListAdapter. Load first asks for the child folders of the parent ID. If that fails or
 * returns none, it switches to files mode and fetches the folder's files as an MPL reply, which is
 * parsed into MediaFile objects. Afterwards the object serves either the folder variables of the
 * response or the file list, chosen by m_bFilesMode. The item accessors and the adapter return
 * empty results until m_bLoaded is set, so they show nothing until Load succeeds.
 */
package quavavex.shared.core;

import android.app.Activity;
import android.content.Context;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class BrowseLibrary 
{
	//================
	// Local data
	//================

	private Activity m_Activity = null;
	private MCWS m_MCWS = null;
	private int m_nParentID = -1;
	private String m_strParentName = "";
	private BrowseListAdapter m_ListAdapter = null;
	/**
	 * In folder mode this holds the folder rows; in files mode it is null, or an empty placeholder
	 * when no files were found.
	 */
	private MCWS.Response m_BrowseResponse = null;
	private ArrayList<MediaFile> m_Files = new ArrayList<MediaFile>();
	private boolean m_bLoaded = false;
	private boolean m_bRoot = false;
	/**
	 * Starts as the constructor's choice, but Load may switch it either way; it decides which
	 * source GetCount and the adapter read.
	 */
	private boolean m_bFilesMode = false;
	private int m_nBackgroundColor = 0;
	
	//================
	// Construction / Destruction
	//================

	public BrowseLibrary(Activity activity, MCWS mcws, int nParentID, String strParentName, boolean bFilesMode)
	{
		try
		{
			m_Activity = activity;
			m_MCWS = mcws;
			m_nParentID = nParentID;
			m_strParentName = strParentName;
			// Only a folder browse at ID -1 counts as the root; a browse that starts in files mode
			// is never root.
			m_bRoot = nParentID == -1 && !bFilesMode;
			m_bFilesMode = bFilesMode;
		}
		catch(Exception e)
		{
			
		}
	}
	
	//================
	// Public methods
	//================
	
	public void Load()
	{
		try
		{
			// Resetting first means a reload that fails leaves the object unloaded and empty
			// rather than showing the previous items.
			m_bLoaded = false;
			m_Files.clear();
			if (!m_bFilesMode)
			{
				m_BrowseResponse = m_MCWS.CallFunctionAdvanced("Browse/Children?Skip=1&ID=" + Integer.toString(m_nParentID));
				// A failed call or a node with no children is treated as a leaf, so the same ID is
				// retried as a file listing below.
				if (m_BrowseResponse == null || m_BrowseResponse.GetSuccess() == false || m_BrowseResponse.m_aryVariables.size() <= 0)
				{
					m_BrowseResponse = null;
					m_bFilesMode = true;
				}
				else
				{
					m_bLoaded = true;
				}
			}
			if (m_bFilesMode)
			{
				String strURL = GetFilesFunction() + "&Action=MPL";
                // The field list limits what each file in the MPL reply carries; %20 encodes the
                // spaces inside field names.
                strURL += "&Fields=Filename,Name,Artist,Album,Image%20File,Media%20Type,Duration,Rating,Gizmo%20Display%20Name";
				m_BrowseResponse = m_MCWS.CallFunctionAdvanced(strURL, null, null, false, false);
		        // If the file request returns nothing, m_bLoaded stays false with m_bFilesMode
		        // true, and callers see an unloaded object.
		        if (m_BrowseResponse != null && m_BrowseResponse.m_strResponse != null && m_BrowseResponse.m_strResponse.length() > 0)
		        {
					MPLParser handler = new MPLParser(m_Files);
					// MPLParser is given m_Files to fill; its size decides below whether any files
					// were found.
					Xml.parse(m_BrowseResponse.m_strResponse, handler);
					// Dropped once parsed, because in files mode the items come only from m_Files.
					m_BrowseResponse = null;
					if (m_Files.size() > 0)
					{
						m_bFilesMode = true;
						m_bLoaded = true;
					}
					else
					{
						// No files either: an empty folder view, loaded, so the screen can add its
						// "No Items Found" row.
						m_BrowseResponse = m_MCWS.new Response("", false);
						// Switching back to folder mode makes GetCount read the empty response,
						// giving a count of 0, and lets AddItem append rows to it.
						m_bFilesMode = false;
						m_bLoaded = true;
					}
				}
			}
		}
		catch(Exception e)
		{
			
		}
	}
	
	public void SetBackgroundColor(int nColor)
	{
		m_nBackgroundColor = nColor;
	}
	
	public BrowseListAdapter GetListAdapter()
	{
		// Created lazily and reused, so every caller shares the one adapter bound to this object's
		// current state.
		if (m_ListAdapter == null)
		{
			m_ListAdapter = new BrowseListAdapter();
		}
		return m_ListAdapter;
	}
	
	public String GetParentName()
	{
		return m_strParentName;
	}
	
	public boolean GetLoaded()
	{
		return m_bLoaded;
	}
	
	public boolean GetRoot()
	{
		return m_bRoot;
	}
	
	public boolean GetFilesMode()
	{
		return m_bFilesMode;
	}
	
	/**
	 * Returns 0 until Load has succeeded; after that it counts files or folder rows depending on
	 * the mode.
	 */
	public int GetCount()
	{
		int nCount = 0;
		if (m_bLoaded == false) {}
		else if (m_bFilesMode)
			nCount = m_Files.size();
		else
			nCount = m_BrowseResponse.m_aryVariables.size();
		return nCount;
	}

    public String GetFilesFunction()
    {
		return GetFilesFunction(m_nParentID);
    }

    /**
     * For example, ID 42 gives "Browse/Files?ID=42"; the files-mode request in Load appends its
     * action and field list to this.
     */
    public String GetFilesFunction(int nID)
    {
		return "Browse/Files?ID=" + Integer.toString(nID);
    }
	
	/**
	 * Returns "" when not loaded, or when the index is out of range, because the exception is
	 * swallowed.
	 */
	public String GetItemText(int nIndex)
	{
		String strText = "";
		try
		{
			if (m_bLoaded)
			{
				if (m_bFilesMode)
				{
					MediaFile file = m_Files.get(nIndex);
					if (file != null) strText = file.GetDisplayName();
				}
				else
				{
					MCWS.Response.ResponseVariable variable = m_BrowseResponse.m_aryVariables.get(nIndex);
					if (variable != null) strText = variable.m_strName;
				}
			}
		}
		catch(Exception e)
		{
			
		}
		return strText;
	}
	
	public ArrayList<MediaFile> GetFiles()
	{
		return m_Files;
	}
	
	/**
	 * Returns null when not loaded or in folder mode; an out-of-range index in files mode still
	 * throws.
	 */
	public MediaFile GetFile(int nIndex)
	{
		MediaFile file = null;
		if (m_bLoaded == false) {}
		else if (m_bFilesMode)
			file = m_Files.get(nIndex);
		return file;
	}
	
	/**
	 * Appends a folder row only when loaded in folder mode, which includes the empty placeholder;
	 * it is ignored otherwise.
	 */
	public void AddItem(String strName, String strID)
	{
		if (m_bLoaded == false) {}
		else if (m_bFilesMode == false)
			m_BrowseResponse.Add(strName, strID);
	}
	
	//================
	// Private classes
	//================

	public class BrowseListAdapter extends BaseAdapter
	{

		@Override
		public int getCount() 
		{
			return GetCount();
		}

		@Override
		public Object getItem(int position)
		{
			// Items aren't exposed through the adapter; a position indexes GetFile and GetItemText
			// instead.
			return null;
		}

		@Override
		public long getItemId(int position) 
		{
			long nID = 0;
			if (m_bLoaded == false) {}
			else if (m_bFilesMode)
			{
				MediaFile file = m_Files.get(position);
				if (file != null) 
					nID = file.m_nKey;
			}
			else
			{
				MCWS.Response.ResponseVariable variable = m_BrowseResponse.m_aryVariables.get(position);
				// In folder mode the row ID is the variable's value parsed as an int.
				if (variable != null) nID = Integer.parseInt(variable.m_strValue);
			}
			return nID;
		}

		/**
		 * Stored as the tag of each row view, so recycled rows skip findViewById and reuse their
		 * image loader.
		 */
		public class ViewHolder 
		{
			public ImageView m_Image;
			public TextView m_Text;	
			public ImageViewBackgroundLoader m_ImageLoader;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent) 
		{
			try
			{
				ViewHolder holder;
				if (convertView == null)
				{	
					LayoutInflater inflater = (LayoutInflater)m_Activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// The layout is chosen from the mode at inflation time: a list row for files
					// and a grid cell for folders. Recycled views keep the layout they were
					// inflated with.
					convertView = inflater.inflate(m_bFilesMode ? R.layout.browselibraryitem : R.layout.browselibrarygriditem, null);
					holder = new ViewHolder();
					holder.m_Text = (TextView)convertView.findViewById(R.id.text);
					holder.m_Image = (ImageView)convertView.findViewById(R.id.image);
					holder.m_ImageLoader = new ImageViewBackgroundLoader(holder.m_Image, m_MCWS);
					convertView.setTag(holder);
					if (m_bFilesMode == false)
					{
						// Grid cells take their image height from the thumbnail size setting,
						// converted from dp; for example, 80 dp gives two text lines and 120 dp
						// gives one.
						int nThumbnailSizeDp = Options.get().getThumbnailSize();
		    			int nThumbnailSizePixels = Globals.dpToPixels(nThumbnailSizeDp, m_Activity);
						holder.m_Image.getLayoutParams().height = nThumbnailSizePixels;
						// for small thumbnails, show 2 lines of text. for large thumbnails, show 1
						holder.m_Text.setLines(nThumbnailSizeDp < 100 ? 2 : 1);  
						holder.m_Text.setMaxLines(nThumbnailSizeDp < 100 ? 2 : 1);  
					}
				}
				else
				{
					holder = (ViewHolder)convertView.getTag();
					// Stops the previous row's image loading and shows the stub, so a reused row
					// doesn't keep showing the old image while the new one loads.
					holder.m_ImageLoader.StopAsyncTasks();
					holder.m_Image.setImageDrawable(m_Activity.getResources().getDrawable(R.drawable.stub));
				}
				int nImageWidth = holder.m_Image.getLayoutParams().width;
				int nImageHeight = holder.m_Image.getLayoutParams().height;
				// MATCH_PARENT is a marker rather than a pixel size, so the height is used in its
				// place, which requests a square image.
				if (nImageWidth == ViewGroup.LayoutParams.MATCH_PARENT)
					nImageWidth = nImageHeight;
				if (m_bLoaded == false) {}
				else if (m_bFilesMode)
				{
					MediaFile file = m_Files.get(index);
					holder.m_Text.setText(file.GetDisplayName());
					// The file key from getItemId names the file for a medium-size thumbnail
					// request.
					holder.m_ImageLoader.SetImage("File/GetImage?File=" + getItemId(index) + "&ThumbnailSize=Medium");
				}
				else
				{
					MCWS.Response.ResponseVariable variable = m_BrowseResponse.m_aryVariables.get(index);
					holder.m_Text.setText(variable.m_strName);
					// The background color is sent in hex, e.g. 0xFF000000 becomes "ff000000", so
					// transparent parts of the image are filled to match the list.
					String strImageURL = "Browse/Image?ID=" + variable.m_strValue + "&Width=" + nImageWidth + 
								"&Height=" + nImageHeight + 
								"&Square=1&FillTransparency=" + Integer.toHexString(m_nBackgroundColor) +
								"&Format=png";
                    // Only entries with a negative ID get a named fallback image, and only for
                    // these three names.
                    if (getItemId(index) < 0)
                    {
                        if (variable.m_strName.compareTo("Playing Now") == 0) 
                        {
                            strImageURL += "&Fallback=PlayingNow";
                        }
                        else if (variable.m_strName.compareTo("Commands") == 0)  
                        {
                            strImageURL += "&Fallback=Command";
                        }
                        else if (variable.m_strName.compareTo("Search") == 0) 
                        {
                            strImageURL += "&Fallback=Search";
                        }
                    }
                    
					holder.m_ImageLoader.SetImage(strImageURL);
				}
			}
			catch(OutOfMemoryError err)
			{
				convertView = null;
			}
			catch(Exception e)
			{
				// The row keeps what was bound before the error, as the list needs a view.
			}
			return convertView;
		}
	}

}

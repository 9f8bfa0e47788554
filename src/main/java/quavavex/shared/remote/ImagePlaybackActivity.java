/*
 * Shows the image files of a play command as a full-screen slideshow, with a strip of thumbnails
 * that hides itself when left alone. onCreate takes the pending command from the application and
 * sets up the image switcher, the thumbnail gallery and their touch and click handlers, then calls
 * ShowImage for the start index. ShowImage moves the shared position and asks a background loader
 * to fetch the full image into the switcher. ShowGallery and HideGallery only set a timestamp. A
 * runnable that runs once a second between onResume and onPause turns that timestamp into gallery
 * visibility through UpdateUserInterface.
 */
package quavavex.shared.remote;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import java.util.ArrayList;

import quavavex.shared.core.ImageViewBackgroundLoader;
import quavavex.shared.core.MediaFile;
import quavavex.shared.core.PlayCommand;

public class ImagePlaybackActivity 
	extends BaseActivity 
	implements ViewSwitcher.ViewFactory 
{
	private PlayCommand m_PlayCommand;
	private ImageSwitcher m_PlaybackImageSwitcher;
	private ImageViewBackgroundLoader m_ImageBackgroundLoader;
	/**
	 * Index into m_PlayCommand.m_aryFiles of the image on screen; ShowImage and the gallery click
	 * handler both change it.
	 */
	private int m_nPosition;

	private UpdateUserInterfaceRunnable m_UpdateUserInterfaceRunnable = null;
	/**
	 * Wall-clock milliseconds of the last ShowGallery call; HideGallery sets it to 0, so the next
	 * visibility check finds it far more than 5000 ms old.
	 */
	private long m_nLastShowGalleryTime = 0;
	private boolean m_bShowGallery = true;

	static final int MENU_WALLPAPER = 0;
		
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			setContentView(R.layout.imageplayback);
			// Passing true also clears the command held by the application, so this screen
			// consumes it; a later call returns null until another ActivityPlay* call stores a new
			// one.
			m_PlayCommand = m_App.GetPlayCommand(true);
			// With nothing to show, the activity finishes before any view is wired; all later code
			// relies on the file list being non-empty.
			if(m_PlayCommand == null || m_PlayCommand.m_aryFiles == null || m_PlayCommand.m_aryFiles.size() <= 0)
			{
				finish();
			}
			else
			{
				m_nPosition = m_PlayCommand.m_nStartFileIndex;

			    m_PlaybackImageSwitcher = (ImageSwitcher)findViewById(R.id.PlaybackImageSwitcher);
			    // The factory must be set before any image is assigned, because the switcher
			    // builds its child views through makeView.
			    m_PlaybackImageSwitcher.setFactory(this);
			    m_PlaybackImageSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
			    m_PlaybackImageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
			
			    Gallery PlaybackImageGallery = (Gallery)findViewById(R.id.PlaybackImageGallery);
				PlaybackImageGallery.setAdapter(new GalleryAdapter());
				PlaybackImageGallery.setSelection(0, false);

				// The one loader for full-size images; ShowImage feeds it URLs and SetWallpaper
				// reads its bitmap back.
				m_ImageBackgroundLoader = new ImageViewBackgroundLoader(m_PlaybackImageSwitcher, m_App.GetMCWS());

				m_PlaybackImageSwitcher.setOnTouchListener(new View.OnTouchListener() {
				    public boolean onTouch(View v, MotionEvent event) {
				    	try {
				    		// Converts the touch height into a fraction of the view, where 0 is
				    		// the top: y=200 in an 800 px view gives 0.25, which falls in the top
				    		// third.
				    		float fTouchY = event.getY() / v.getHeight();
				    		
				    		int nAction = event.getAction();
				    		switch(nAction)
				    		{
				    		case MotionEvent.ACTION_DOWN:
				    			// A tap in the top third shows the gallery. A lower tap hides a
				    			// visible gallery first, and only advances one image while the
				    			// gallery is hidden.
				    			if(fTouchY <= 0.33)
				    			{
				    				ShowGallery();
				    			}
				    			else if(m_bShowGallery)
				    			{
				    				HideGallery();
				    			}
				    			else
				    			{
				    				ShowImage(1, false, false);
				    			}
				    			break;
				    		}
				    		// Returning false leaves the event unconsumed, so the view's own touch
				    		// handling still runs.
				    		return false;
				    	}
				    	catch(Exception ex)
				    	{
				    		return false;
				    	}
		            }
		        });
		        PlaybackImageGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		            public void onItemClick(AdapterView parent, View v, int position, long id) {
		                m_nPosition = position;
		                // A delta of 0 keeps the tapped position, and no reselection is needed
		                // because the gallery is already on that item.
		                ShowImage(0, true, false);
		            }
		        });

		        PlaybackImageGallery.setOnTouchListener(new View.OnTouchListener() {
				    public boolean onTouch(View v, MotionEvent event) {
				    	// Any touch on the strip restarts its five-second visibility window.
				    	ShowGallery();
				    	return false;
		            }
		        });

				m_App.ShowStatus("Starting...");
                // First display: shows the gallery and moves its selection to the start index.
                ShowImage(0, true, true);				
			}
		}
		catch(Exception ex)
		{
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		// Removes any still-queued update runnable before posting a new one, so only one
		// once-a-second loop runs.
		m_Handler.removeCallbacks(m_UpdateUserInterfaceRunnable);
		m_UpdateUserInterfaceRunnable = new UpdateUserInterfaceRunnable();
		m_Handler.post(m_UpdateUserInterfaceRunnable);

		HideStatusBar();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		
		m_Handler.removeCallbacks(m_UpdateUserInterfaceRunnable);
		m_UpdateUserInterfaceRunnable = null;
	}
	
	@Override
	protected void PopulateMenu(ArrayList<MenuActivity.MenuItem> aryMenu) 
	{
        aryMenu.add(new MenuActivity.MenuItem("Set as Wallpaper", MENU_WALLPAPER));
	}

	@Override
	protected void ProcessMenu(int nId) 
	{
        switch (nId)
        {
        case MENU_WALLPAPER:
        	SetWallpaper();
            break;
        }
	}

	@Override
	protected boolean GetShowCustomTitlebar() 
	{
		return false;
	}
	
	@Override
	protected boolean GetShowMenuButton() 
	{
		return true;
	}

	@Override
	protected boolean GetHardwareAccelerate() 
	{
		return true;
	}

	@Override
	protected boolean GetLockScreenBright() 
	{
		return true;
	}
	
	@Override
	protected boolean GetLockWifi() 
	{
		return true;
	}

	@Override
	public void UpdateUserInterface() 
	{
		long lCurrentTime = System.currentTimeMillis();
		// The gallery stays visible for 5000 ms after ShowGallery. A call at t leaves it shown at
		// an update at t+4000 and hides it at t+6000, so with one-second updates it disappears 5–6
		// s after the last touch.
		m_bShowGallery = (lCurrentTime - m_nLastShowGalleryTime) <= 5000;
		
	    Gallery PlaybackImageGallery = (Gallery)findViewById(R.id.PlaybackImageGallery);
	    PlaybackImageGallery.setVisibility(!m_bShowGallery ? View.GONE : View.VISIBLE);
	}

	private class UpdateUserInterfaceRunnable
	implements Runnable
	{
		/**
		 * Reposts itself every time, so the loop ends only when onPause removes it from the
		 * handler.
		 */
		public void run() 
		{
			UpdateUserInterface();

			// Arrange for the next call in 1 second
			m_Handler.postAtTime(this, SystemClock.uptimeMillis() + 1000);
		}
	}
	
	/** The image switcher will use this factory method to create the views that
	 * display the images. */
	public View makeView() {

	    ImageView i = new ImageView(this);
	    i.setBackgroundColor(Color.BLACK);
	    // FIT_CENTER scales the whole image into the view and keeps its aspect ratio; the black
	    // background fills the leftover borders.
	    i.setScaleType(ImageView.ScaleType.FIT_CENTER);
	    i.setLayoutParams(new FrameLayout.LayoutParams(
	            FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
	    return i;
	}

	/**
	 * Supplies one thumbnail view per file in the play command and reuses recycled views, each
	 * with its own background loader.
	 */
	public class GalleryAdapter extends BaseAdapter {

		private int m_nItemBackground;
		
	    public GalleryAdapter() {
			// Reads the gallery item background from the theme, with 0 when it is absent; the
			// TypedArray must be recycled after use.
			TypedArray attr = obtainStyledAttributes(R.styleable.PlaybackImageGalleryStyle);
			m_nItemBackground = attr.getResourceId(
			        R.styleable.PlaybackImageGalleryStyle_android_galleryItemBackground, 0);
			attr.recycle();
	    }

	    public int getCount() {
	        return m_PlayCommand.m_aryFiles.size();
	    }

	    public Object getItem(int position) {
	        // The item is the position itself, not the MediaFile.
	        return position;
	    }

	    public long getItemId(int position) {
	        // The file key serves as the item id, and getView builds the thumbnail URL from it.
	        return m_PlayCommand.m_aryFiles.get(position).m_nKey;
	    }

	    public View getView(int position, View convertView, ViewGroup parent) {
	        
	    	ViewHolder ViewHolder;
	    	
	        if (convertView == null) 
	        {
	        	convertView = new ImageView(ImagePlaybackActivity.this);
	        	ViewHolder = new ViewHolder();
	        	ViewHolder.m_Image = (ImageView)convertView;
	        	ViewHolder.m_Image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	        	ViewHolder.m_Image.setLayoutParams(new Gallery.LayoutParams(180, 145));
	        	ViewHolder.m_Image.setBackgroundResource(m_nItemBackground);
	        	ViewHolder.m_Image.setImageDrawable(getResources().getDrawable(R.drawable.stub));
	        	ViewHolder.m_ImageLoader = new ImageViewBackgroundLoader(ViewHolder.m_Image, m_App.GetMCWS());
	        	convertView.setTag(ViewHolder);
	        }
	        else
	        {
	        	ViewHolder = (ViewHolder)convertView.getTag();
	        	// A recycled view may still be loading the thumbnail for its old position;
	        	// stopping that load keeps a late result from overwriting the new one, and the
	        	// stub shows until the new image arrives.
	        	ViewHolder.m_ImageLoader.StopAsyncTasks();
	        	ViewHolder.m_Image.setImageDrawable(getResources().getDrawable(R.drawable.stub));
	        }

        	// For example, file key 42 gives the File/GetImage function URL followed by
        	// "&File=42&ThumbnailSize=Medium".
        	String strFunctionURL = m_App.GetMCWS().GetFunctionURL("File/GetImage");
            strFunctionURL += "&File=" + getItemId(position);
        	strFunctionURL += "&ThumbnailSize=Medium";
        	
	        ViewHolder.m_ImageLoader.SetImage(strFunctionURL);
	        return convertView;
	    }
	    
        public class ViewHolder 
        {
        	public ImageView m_Image;
        	public ImageViewBackgroundLoader m_ImageLoader;
        }
	}

	void ShowImage(int nDeltaPosition, boolean bShowGallery, boolean bUpdateGallerySelection)
	{
	    // A delta of 0 shows the current image again. A delta of 1 wraps: with 5 files and
	    // position 4, (4+1)%5 gives 0.
	    if(nDeltaPosition != 0)
	    {
		    // Wrap around to the start of the list
			m_nPosition = (m_nPosition + nDeltaPosition) % m_PlayCommand.m_aryFiles.size();
	    }
	    
	    MediaFile CurrentFile = m_PlayCommand.m_aryFiles.get(m_nPosition);
	    // A null entry or a non-image file shows a status message and ends the slideshow.
	    if(CurrentFile != null && CurrentFile.IsMediaType(MediaFile.MEDIATYPE_IMAGE))
	    {
		    String strPlaybackURL = CurrentFile.GetPlaybackURL(m_App.GetMCWS(), true, false);
			m_ImageBackgroundLoader.SetImage(strPlaybackURL);
			
			if(bUpdateGallerySelection)
			{
			    Gallery PlaybackImageGallery = (Gallery)findViewById(R.id.PlaybackImageGallery);
				PlaybackImageGallery.setSelection(m_nPosition, true);
			}
	    }
	    else
	    {
	    	m_App.ShowStatus("Failed to load image");
	    	finish();
	    }
	    
	    if(bShowGallery)
	    {
	    	ShowGallery();
	    }
	}

	void ShowGallery()
	{
		m_nLastShowGalleryTime = System.currentTimeMillis();
		UpdateUserInterface();
	}

	void HideGallery()
	{
		m_nLastShowGalleryTime = 0;
		UpdateUserInterface();
	}

	void SetWallpaper()
	{
		boolean bSuccess = false;
		
        try {
        	// The bitmap most recently loaded into the switcher; if none has loaded yet, the
        	// status reports "Failed".
        	Bitmap bitmap = m_ImageBackgroundLoader.GetBitmap();
        	if(bitmap != null)
        	{
        		Context context = getBaseContext();
        		context.setWallpaper(bitmap);
        		bSuccess = true;
        	}
        } catch (Exception ex) {
        }
        
        m_App.ShowStatus(bSuccess ? "Success" : "Failed");
	}
}

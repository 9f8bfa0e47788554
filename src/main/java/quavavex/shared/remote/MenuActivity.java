/*
 * Shows a list of actions supplied by the caller and returns the id of the one chosen. The caller
 * puts an ArrayList of MenuItem into the ITEMS extra. onCreate places that list in a single
 * "Choose Action" section of a SeparatedListAdapter. A click looks up the item through that
 * adapter and passes its id to Finish, which sets the activity result and closes the activity.
 */
package quavavex.shared.remote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;

import quavavex.shared.core.ImageViewBackgroundLoader;
import quavavex.shared.core.SeparatedListAdapter;

public class MenuActivity extends BaseActivity {
	
	/**
	 * Extra key under which the caller passes an ArrayList of MenuItem.
	 */
	public static final String ITEMS = "Items";
	/**
	 * Key of the int id placed in the result intent.
	 */
	public static final String RESULT_ID = "ResultId";
	
	
	public static final int MENU_DIALOG_RETURN = 2000;


	
	/**
	 * MenuItem is Serializable so the whole list can travel in an intent extra; m_strName is the
	 * row text and m_nId is the value returned.
	 */
	public static class MenuItem implements Serializable {
		String m_strName;
		int m_nId;
		
		MenuItem(String strName, int nId) {
			m_strName = strName;
			m_nId = nId;
		}
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.menu);
			
			ArrayList<MenuItem> aryMenu = new ArrayList<MenuItem>();
			
			aryMenu = (ArrayList<MenuItem>)getIntent().getExtras().getSerializable(ITEMS);
			
			SeparatedListAdapter adapter = new SeparatedListAdapter(this);
	        adapter.addSection("Choose Action", new MenuListAdapter(aryMenu));
	            
			ListView MenuListView = (ListView) findViewById(R.id.MenuListView);
			MenuListView.setAdapter(adapter);

			registerForContextMenu(MenuListView);
			
			// set the handler for item clicks
			MenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
					ListView MenuListView = (ListView)findViewById(R.id.MenuListView);
					// The position is resolved by the separated adapter that the ListView holds,
					// not used directly as an index into aryMenu.
					final MenuItem menu = (MenuItem)MenuListView.getAdapter().getItem(position);
					Finish(menu.m_nId);
				}
			});
		}
		catch(Exception e) {
		
		}
	}

	
	
	/**
	 * The sign of nId picks the result code: nId 3 gives RESULT_OK with ResultId 3, and nId -1
	 * gives RESULT_CANCELED while still including ResultId -1.
	 */
	private void Finish(int nId) {

        // Packaging data to pass back to the calling activity
		Bundle bundle = new Bundle();
        bundle.putInt(RESULT_ID, nId);
        
        Intent intent = new Intent();
        intent.putExtras(bundle);
        
        setResult(nId>=0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, intent);
        finish();
		
	}

	protected boolean GetShowCustomTitlebar() {
		return false;
	}
	
	/**
	 * Adapter for one section of rows; it keeps the list it is given instead of a copy.
	 */
	public class MenuListAdapter extends BaseAdapter {

		ArrayList<MenuItem> m_aryMenu;
		
		MenuListAdapter(ArrayList<MenuItem> aryMenu) {
			m_aryMenu = aryMenu;
		}
		
        public int getCount() {
                return m_aryMenu.size();
        }

        public Object getItem(int position) {
                return m_aryMenu.get(position);
        }

        /**
         * A row's id is simply its position within this section.
         */
        public long getItemId(int position) {
                return position;
        }

        /**
         * Uses the view-holder pattern: a row layout is inflated only when no recycled view is
         * supplied, and its TextView is cached in the view's tag so reused rows skip findViewById.
         */
        public View getView(int index, View view, ViewGroup parent) {
             ViewHolder v;

            //reuse the recycled view when there is one
            if (view == null) {    
                LayoutInflater inflater = (LayoutInflater) MenuActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        view = inflater.inflate(R.layout.modeitem, null);

                 v = new ViewHolder();
                 v.m_TitleText = (TextView) view.findViewById(R.id.mode_item_text);
                 
                 view.setTag(v);
            }
            else 
                 v = (ViewHolder) view.getTag(); 
                      
            final MenuItem menu = m_aryMenu.get(index);
            
            // For a null entry the text is not set, so a recycled row keeps the text it had
            // before.
            if(menu!=null) {
                v.m_TitleText.setText(menu.m_strName);
            }
            return view;

        }
		
        /**
         * getView fills only m_TitleText.
         */
        public class ViewHolder {
                public TextView m_TitleText;
                public TextView m_SubtitleText;
                public ImageView m_Image;
                public ImageViewBackgroundLoader m_ImageLoader;
        }
        
	}
}

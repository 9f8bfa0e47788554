package quavavex.shared.core;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Joins several adapters into one list, with a title header row before each section's rows.
 * Headers cannot be clicked, and a change in any section shows in the whole list.
 */
public class SeparatedListAdapter extends BaseAdapter {

	private static final int TYPE_SECTION_HEADER = 0;

	private Context m_Context;
	private ArrayList<String> m_aryTitles = new ArrayList<String>();
	private ArrayList<Adapter> m_aryAdapters = new ArrayList<Adapter>();

	public SeparatedListAdapter(Context context) {
		m_Context = context;
	}

	/**
	 * Sections are shown in the order they are added; an empty section still shows its header.
	 */
	public void addSection(String strTitle, Adapter adapter) {
		m_aryTitles.add(strTitle);
		m_aryAdapters.add(adapter);
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}
		});
	}

	public int getCount() {
		int nCount = 0;
		for( Adapter adapter : m_aryAdapters ) {
			nCount += adapter.getCount() + 1;
		}
		return nCount;
	}

	/**
	 * Gives the section title for a header, otherwise the section adapter's item.
	 */
	public Object getItem(int position) {
		for( int z = 0; z < m_aryAdapters.size(); z++ ) {
			Adapter adapter = m_aryAdapters.get(z);
			int nSize = adapter.getCount() + 1;
			if( position == 0 )
				return m_aryTitles.get(z);
			if( position < nSize )
				return adapter.getItem(position - 1);
			position -= nSize;
		}
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Headers share type 0; each section's own types follow, one range per section.
	 */
	@Override
	public int getViewTypeCount() {
		int nTypes = 1;
		for( Adapter adapter : m_aryAdapters ) {
			nTypes += adapter.getViewTypeCount();
		}
		return nTypes;
	}

	@Override
	public int getItemViewType(int position) {
		int nTypeOffset = 1;
		for( Adapter adapter : m_aryAdapters ) {
			int nSize = adapter.getCount() + 1;
			if( position == 0 )
				return TYPE_SECTION_HEADER;
			if( position < nSize ) {
				int nType = adapter.getItemViewType(position - 1);
				if( nType == IGNORE_ITEM_VIEW_TYPE )
					return nType;
				return nTypeOffset + nType;
			}
			position -= nSize;
			nTypeOffset += adapter.getViewTypeCount();
		}
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) != TYPE_SECTION_HEADER;
	}

	public View getView(int position, View view, ViewGroup parent) {
		for( int z = 0; z < m_aryAdapters.size(); z++ ) {
			Adapter adapter = m_aryAdapters.get(z);
			int nSize = adapter.getCount() + 1;
			if( position == 0 ) {
				// reuse the recycled header when there is one
				if( view == null ) {
					LayoutInflater inflater = (LayoutInflater) m_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = inflater.inflate(R.layout.separatedlistheader, parent, false);
				}
				TextView tvTitle = (TextView) view.findViewById(R.id.list_header_title);
				tvTitle.setText(m_aryTitles.get(z));
				return view;
			}
			if( position < nSize )
				return adapter.getView(position - 1, view, parent);
			position -= nSize;
		}
		return null;
	}

}

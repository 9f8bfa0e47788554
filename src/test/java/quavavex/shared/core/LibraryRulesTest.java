package quavavex.shared.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.Xml;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {

	@Test
	public void urlBuilderEncodesValues() {
		String strURL = URLBuilder.AddParameter("Files/Search", "Query", "[Album]=[Café & Rain]");
		assertEquals("Files/Search?Query=%5BAlbum%5D%3D%5BCaf%C3%A9%20%26%20Rain%5D", strURL);
		assertEquals(strURL + "&Value=a%2Bb%3F", URLBuilder.AddParameter(strURL, "Value", "a+b?"));
		assertEquals("F?x=1&Fields=Name,Media Type", URLBuilder.AddParameter("F?x=1", "Fields", "Name,Media Type", false));
		assertEquals("F?Flag", URLBuilder.AddParameter("F", "Flag", ""));
		assertEquals("F", URLBuilder.AddParameter("F", "", "1"));
		assertEquals("", URLBuilder.AddParameter(null, "Name", "1"));
	}

	@Test
	public void mplParserFieldsAndDurations() throws Exception {
		String strMPL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><MPL Version=\"2.0\" Title=\"t\">\n"
				+ "<Item>\n<Field Name=\"Key\">1008</Field>\n<Field Name=\"Name\">Café &amp; Rain</Field>\n"
				+ "<Field Name=\"artist\">Milo Quartet</Field><Field Name=\"Album\">Blue Rooms</Field>"
				+ "<Field Name=\"Filename\">/m/a.wav</Field><Field Name=\"Image File\">/m/Folder.png</Field>"
				+ "<Field Name=\"Media Type\">Audio</Field><Field Name=\"Duration\">215,5</Field>"
				+ "<Field Name=\"Rating\">3</Field><Field Name=\"Gizmo Display Name\">Rain</Field>"
				+ "<Field Name=\"Genre\">Jazz</Field>\n</Item>\n"
				+ "<Item><Field Name=\"Key\">2</Field><Field Name=\"Duration\">12</Field></Item>"
				+ "<Item><Field Name=\"Key\">3</Field><Field Name=\"Duration\">0.25</Field></Item>"
				+ "<Item><Field Name=\"Key\">4</Field><Field Name=\"Duration\">n/a</Field></Item>"
				+ "<Item><Field Name=\"Key\">5</Field><Field Name=\"Duration\"></Field></Item></MPL>";
		ArrayList<MediaFile> files = new ArrayList<>();
		Xml.parse(strMPL, new MPLParser(files));
		assertEquals(5, files.size());
		MediaFile file = files.get(0);
		assertEquals(1008, file.m_nKey);
		assertEquals("Café & Rain", file.m_strName);
		assertEquals("Milo Quartet", file.m_strArtist);
		assertEquals("Blue Rooms", file.m_strAlbum);
		assertEquals("/m/a.wav", file.m_strFilename);
		assertEquals("/m/Folder.png", file.m_strImage);
		assertEquals("Audio", file.m_strMediaType);
		assertEquals(215500, file.m_nDurationMS);
		assertEquals(3, file.m_nRating);
		assertEquals("Rain", file.m_strDisplayName);
		int[] durations = new int[4];
		for (int z = 1; z < 5; z++)
			durations[z - 1] = files.get(z).m_nDurationMS;
		assertEquals("[12000, 250, 0, 0]", java.util.Arrays.toString(durations));
		assertEquals("", files.get(1).m_strName);
	}

	@Test
	public void separatedListAdapterPositions() {
		Context context = RuntimeEnvironment.getApplication();
		ArrayAdapter<String> first = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<>(List.of("a1", "a2")));
		ArrayAdapter<String> empty = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<>());
		ArrayAdapter<String> last = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<>(List.of("c1")));
		SeparatedListAdapter adapter = new SeparatedListAdapter(context);
		adapter.addSection("A", first);
		adapter.addSection("B", empty);
		adapter.addSection("C", last);

		assertEquals(6, adapter.getCount());
		Object[] items = {"A", "a1", "a2", "B", "C", "c1"};
		boolean[] enabled = {false, true, true, false, false, true};
		for (int z = 0; z < items.length; z++) {
			assertEquals(items[z], adapter.getItem(z));
			assertEquals(enabled[z], adapter.isEnabled(z));
			assertTrue(adapter.getItemViewType(z) < adapter.getViewTypeCount());
		}
		assertNull(adapter.getItem(6));
		assertFalse(adapter.areAllItemsEnabled());
		assertEquals(0, adapter.getItemViewType(3));
		assertTrue(adapter.getItemViewType(5) != adapter.getItemViewType(1));
		FrameLayout parent = new FrameLayout(context);
		assertEquals("B", ((TextView)adapter.getView(3, null, parent).findViewById(R.id.list_header_title)).getText().toString());
		assertEquals("c1", ((TextView)adapter.getView(5, null, parent)).getText().toString());

		int[] changes = {0};
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override public void onChanged() { changes[0]++; }
		});
		empty.add("b1");
		assertEquals(1, changes[0]);
		assertEquals(7, adapter.getCount());
		assertEquals("b1", adapter.getItem(4));
		assertEquals("C", adapter.getItem(5));
	}
}

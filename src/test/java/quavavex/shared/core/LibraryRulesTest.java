/*
 * Robolectric tests for the library side: URL parameter encoding, MPL XML parsed into MediaFile
 * objects, SeparatedListAdapter position arithmetic, playlist loading with no URL, browse rows,
 * and a thumbnail load racing a newer one. Tests that need a server call connect, which starts the
 * stub on a free port, stores it for the @After stop, and returns a connected MCWS.
 */
package quavavex.shared.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Xml;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import quavavex.shared.remote.AppHost;
import stub.LibraryServer;

@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {
	LibraryServer server;

	@After public void stop() {
		if (server != null) server.stop();
	}

	MCWS connect() throws Exception {
		server = new LibraryServer("--port", "0", "--library", "stubs/library.txt").start();
		MCWS mcws = new MCWS();
		assertTrue(mcws.Connect("127.0.0.1:" + server.getPort(), LibraryServer.PROGRAM_NAME, new VersionString("15.0.164"), null));
		return mcws;
	}

	@Test
	public void urlBuilderEncodesValues() {
		// Values are percent-encoded as UTF-8, with spaces as %20 and brackets, =, &, + and ?
		// escaped; a second parameter is joined with &.
		String strURL = URLBuilder.AddParameter("Files/Search", "Query", "[Album]=[Café & Rain]");
		assertEquals("Files/Search?Query=%5BAlbum%5D%3D%5BCaf%C3%A9%20%26%20Rain%5D", strURL);
		assertEquals(strURL + "&Value=a%2Bb%3F", URLBuilder.AddParameter(strURL, "Value", "a+b?"));
		// With false the value is added unencoded. An empty value adds the name alone, an empty
		// name adds nothing, and a null URL gives an empty string.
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
		// The parser fills one MediaFile per Item.
		Xml.parse(strMPL, new MPLParser(files));
		assertEquals(5, files.size());
		MediaFile file = files.get(0);
		// Field names match without regard to case (artist fills m_strArtist), and entities are
		// decoded; the Gizmo Display Name field fills m_strDisplayName.
		assertEquals(1008, file.m_nKey);
		assertEquals("Café & Rain", file.m_strName);
		assertEquals("Milo Quartet", file.m_strArtist);
		assertEquals("Blue Rooms", file.m_strAlbum);
		assertEquals("/m/a.wav", file.m_strFilename);
		assertEquals("/m/Folder.png", file.m_strImage);
		assertEquals("Audio", file.m_strMediaType);
		// Duration is seconds, with either a comma or a dot as decimal mark, turned into
		// milliseconds: 215,5 gives 215500 and 0.25 gives 250.
		assertEquals(215500, file.m_nDurationMS);
		assertEquals(3, file.m_nRating);
		assertEquals("Rain", file.m_strDisplayName);
		int[] durations = new int[4];
		for (int z = 1; z < 5; z++)
			durations[z - 1] = files.get(z).m_nDurationMS;
		// An unparseable or empty Duration gives 0, and an item without Name gets an empty string.
		assertEquals("[12000, 250, 0, 0]", java.util.Arrays.toString(durations));
		assertEquals("", files.get(1).m_strName);
	}

	@Test
	public void separatedListAdapterPositions() {
		// Three sections of 2, 0 and 1 items give 6 rows, one header each, so the empty section B
		// still shows its header at 3 and C's header follows at 4.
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
			// Each type stays below getViewTypeCount: headers are 0 and section rows are offset by
			// 1 plus the type counts of earlier sections.
			assertTrue(adapter.getItemViewType(z) < adapter.getViewTypeCount());
		}
		assertNull(adapter.getItem(6));
		assertFalse(adapter.areAllItemsEnabled());
		assertEquals(0, adapter.getItemViewType(3));
		// Row a1 gets type 1 and c1 gets type 1+1+1 = 3, so the two differ even though both
		// adapters use the same layout.
		assertTrue(adapter.getItemViewType(5) != adapter.getItemViewType(1));
		FrameLayout parent = new FrameLayout(context);
		// Position 3 inflates the header layout and sets its title; position 5 is passed to the
		// last ArrayAdapter as its position 0.
		assertEquals("B", ((TextView)adapter.getView(3, null, parent).findViewById(R.id.list_header_title)).getText().toString());
		assertEquals("c1", ((TextView)adapter.getView(5, null, parent)).getText().toString());

		int[] changes = {0};
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override public void onChanged() { changes[0]++; }
		});
		// The observer added by addSection forwards the change, so the list sees one event, and
		// the rows after the new b1 move down by one.
		empty.add("b1");
		assertEquals(1, changes[0]);
		assertEquals(7, adapter.getCount());
		assertEquals("b1", adapter.getItem(4));
		assertEquals("C", adapter.getItem(5));
	}

	@Test
	public void playlistWithoutUrlLoadsNothing() {
		AppHost host = new AppHost();
		// A null or empty URL still reaches the completion callback within 5 seconds and leaves
		// the file list empty.
		for (String strURL : new String[] {null, ""}) {
			PlayCommand command = new PlayCommand();
			command.m_strURL = strURL;
			List<Boolean> results = new ArrayList<>();
			command.LoadFiles(new PlayCommand.LoadFilesCallback() {
				@Override public void PlayCommand_LoadFilesStart() {}
				@Override public void PlayCommand_LoadFilesComplete(boolean bSuccess) { results.add(bSuccess); }
			});
			assertTrue(String.valueOf(strURL), host.settle(() -> !results.isEmpty(), 5000));
			assertTrue(command.m_aryFiles.isEmpty());
		}
	}

	@Test
	public void browseRowWithNonNumericIdIsShown() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		BrowseLibrary browse = new BrowseLibrary(activity, connect(), -1, "", false);
		browse.Load();
		// A row added with the non-numeric id "x" still renders its text in the adapter's last
		// row.
		browse.AddItem("Odd", "x");
		TextView text = browse.GetListAdapter().getView(browse.GetCount() - 1, null, new FrameLayout(activity)).findViewById(R.id.text);
		assertEquals("Odd", text.getText().toString());
	}

	@Test
	public void cancelledThumbnailLeavesNewerImage() throws Exception {
		MCWS mcws = connect();
		AppHost host = new AppHost();
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		ImageViewBackgroundLoader loader = new ImageViewBackgroundLoader(view, mcws);
		String strNew = "File/GetImage?File=1021&ThumbnailSize=Medium";
		// Loads the newer image first, so the view has a drawable before the race starts.
		loader.SetImage(strNew);
		assertTrue(host.settle(() -> view.getDrawable() != null, 5000));
		byte[] png;
		// The PNG bytes of a second image are fetched to be served slowly by hand.
		try (InputStream in = new URL(mcws.GetFunctionURL("File/GetImage?File=1022")).openStream()) {
			png = in.readAllBytes();
		}
		// The local socket sends the full Content-Length but only the first 8 bytes, holding the
		// old load inside decodeStream.
		try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			loader.SetImage("http://127.0.0.1:" + slow.getLocalPort() + "/old.png");
			try (Socket socket = slow.accept()) {
				BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				// Reads the request headers up to the blank line before replying.
				while (!request.readLine().isEmpty()) {}
				OutputStream out = socket.getOutputStream();
				out.write(("HTTP/1.0 200 OK\r\nContent-Type: image/png\r\nContent-Length: " + png.length + "\r\n\r\n").getBytes());
				out.write(png, 0, 8);
				out.flush();
				assertTrue(host.settle(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream).anyMatch(f -> f.getMethodName().equals("decodeStream")), 5000));
				// The newer image is requested while the old decode is still waiting for data;
				// only then is the rest of the old PNG sent.
				loader.SetImage(strNew);
				out.write(png, 8, png.length - 8);
				out.flush();
				ThreadPoolExecutor pool = (ThreadPoolExecutor)AsyncTask.THREAD_POOL_EXECUTOR;
				// Waits until no AsyncTask is running, so both loads have finished.
				assertTrue(host.settle(() -> pool.getActiveCount() == 0, 5000));
			}
		}
		// The view must show the loader's current bitmap, so the old decode, finishing last, did
		// not replace the newer image.
		assertSame(((BitmapDrawable)view.getDrawable()).getBitmap(), loader.GetBitmap());
	}
}

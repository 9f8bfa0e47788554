/*
 * Drives the browse, play and search screens end to end against a stub library server. Each test
 * starts the server on a free port with a library file and lets AppHost connect and choose a
 * playback mode. It then taps views and uses host.settle to wait until the screens, or the
 * server's request log and zone state, show the expected result. The helpers find items by the
 * server's node ids, open the next browse screen, wait for thumbnails and answer the menus that
 * long presses show.
 */
package quavavex.shared.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stub.LibraryServer;

/** Browse the library, play on a server zone, search. */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {
	/**
	 * Holds the filtered copy of the library that browseLibrary writes.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	LibraryServer server;
	AppHost host;

	@After public void stop() { if (server != null) server.stop(); }

	/**
	 * Returns the first browse screen once it is on top, waiting up to 10 s.
	 */
	private BrowseLibraryActivity start(String strLibrary, String strMode) throws Exception {
		server = new LibraryServer("--port", "0", "--library", strLibrary).start();
		host = new AppHost();
		host.choose(server.getPort(), strMode);
		return host.waitFor(BrowseLibraryActivity.class, 10000);
	}

	/**
	 * Scans the adapter for the item id and returns -1 when it is not there yet, which is why
	 * callers wait for a result of 0 or more.
	 */
	private static int position(AdapterView<?> view, long nId) {
		for (int z = 0; z < view.getCount(); z++)
			if (view.getItemIdAtPosition(z) == nId)
				return z;
		return -1;
	}

	private View tile(GridView grid, String strNode) {
		// Uses the adapter position as a child index of the grid.
		return grid.getChildAt(position(grid, server.nodeId(strNode)));
	}

	/** Taps the tile of a node and returns the screen it opens. */
	private BrowseLibraryActivity open(BrowseLibraryActivity from, String strNode) {
		GridView grid = from.findViewById(R.id.BrowseGridView);
		long nId = server.nodeId(strNode);
		// The grid fills after the server answers, so the click waits until the node's tile is
		// present.
		assertTrue(host.settle(() -> position(grid, nId) >= 0, 10000));
		grid.performItemClick(null, position(grid, nId), nId);
		// Waits for a browse screen other than the one tapped, so the screen just left is never
		// returned.
		assertTrue(host.settle(() -> host.top() != from && host.top() instanceof BrowseLibraryActivity, 10000));
		return (BrowseLibraryActivity)host.top();
	}

	/** Shown once the server's thumbnail (a PNG of the size asked for) replaced the stub. */
	private boolean thumbnail(View row, int nSize) {
		// A tile counts as loaded only once its image is a bitmap exactly nSize wide.
		return host.settle(() -> {
			Drawable image = ((ImageView)row.findViewById(R.id.image)).getDrawable();
			return image instanceof BitmapDrawable && ((BitmapDrawable)image).getBitmap().getWidth() == nSize;
		}, 10000);
	}

	private boolean requested(String strPrefix) {
		// Callers end their prefix with "&" so that the whole leading query is matched, as in
		// "Browse/Children?Skip=1&ID=-1&".
		return host.settle(() -> server.requestLog().stream().anyMatch(s -> s.startsWith("/MCWS/v1/" + strPrefix)), 10000);
	}

	private static String text(Activity activity) {
		return AppHost.texts(activity.getWindow().getDecorView());
	}

	/** Checks the menu shown (its title, then its last entries) and picks an entry from it. */
	private void pick(String strTitle, String strEntries, String strEntry) {
		// Pumping first lets the menu dialog be shown before its text is read.
		host.pump();
		String strMenu = AppHost.dialogText();
		// On failure the message is the whole menu text, with the title on the first line and the
		// expected entries as the last lines.
		assertTrue(strMenu, strMenu.startsWith(strTitle + "\n") && strMenu.endsWith("\n" + strEntries));
		ListView entries = ((AlertDialog)ShadowDialog.getLatestDialog()).getListView();
		// Clicks each entry whose label equals strEntry, then pumps so the chosen command runs.
		for (int z = 0; z < entries.getCount(); z++)
			if (entries.getItemAtPosition(z).toString().equals(strEntry))
				entries.performItemClick(null, z, z);
		host.pump();
	}

	private void longPress(View row, String strTitle, String strEntries, String strEntry) {
		row.performLongClick();
		pick(strTitle, strEntries, strEntry);
	}

	@Test
	public void browseLibrary() throws Exception {
		Path library = tmp.newFile("library.txt").toPath();
		List<String> lines = Files.readAllLines(Path.of("stubs/library.txt"));
		// Dropping every line that contains "\tVideo\t" leaves the Video folder empty. The end of
		// the test relies on this.
		lines.removeIf(s -> s.contains("\tVideo\t"));
		Files.write(library, lines);
		BrowseLibraryActivity root = start(library.toString(), "Here");
		GridView grid = root.findViewById(R.id.BrowseGridView);
		// The root still shows six tiles, Video among them, even though Video now has no content.
		assertTrue(host.settle(() -> grid.getChildCount() == 6, 10000));
		assertEquals("Audio\nVideo\nImages\nPlaying Now\nSearch\nCommands", AppHost.texts(grid));
		assertTrue(requested("Browse/Children?Skip=1&ID=-1&"));
		// Root tiles get 100 px thumbnails: the Audio tile and the fourth tile, Playing Now.
		assertTrue(thumbnail(tile(grid, "Audio"), 100));
		assertTrue(thumbnail(grid.getChildAt(3), 100));

		// The album's screen is left before its files come, and loads them on return.
		GridView albums = open(open(root, "Audio"), "Ada Marsh").findViewById(R.id.BrowseGridView);
		long nAlbum = server.nodeId("Tidewater");
		assertTrue(host.settle(() -> position(albums, nAlbum) >= 0, 10000));
		BrowseLibraryActivity files;
		// The album click and the Search key both happen while this thread holds the server
		// object's monitor and before any wait. This is how the files screen is left before its
		// list arrives.
		synchronized (server) {
			albums.performItemClick(null, position(albums, nAlbum), nAlbum);
			host.pump();
			files = host.top(BrowseLibraryActivity.class);
			files.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
			host.pump();
		}
		// Closing the search screen brings the files screen back, and it then loads its three
		// files.
		host.waitFor(SearchLibraryActivity.class, 5000).finish();
		assertTrue(host.settle(() -> host.top() == files, 5000));
		ListView list = files.findViewById(R.id.BrowseListView);
		assertTrue(host.settle(() -> list.getChildCount() == 3, 10000));
		assertEquals("Morning Light\nSalt Road\nHarbour Song", AppHost.texts(list));
		assertTrue(requested("Browse/Files?ID=12&Action=MPL&"));
		// Rows in the file list get 128 px thumbnails, not the 100 px used by grid tiles.
		assertTrue(thumbnail(list.getChildAt(2), 128));

		// Video is opened from the root's grid although the files screen is on top. Its empty tile
		// leads back to the files screen, not to the root.
		BrowseLibraryActivity empty = open(root, "Video");
		GridView emptyGrid = empty.findViewById(R.id.BrowseGridView);
		assertTrue(host.settle(() -> AppHost.texts(emptyGrid).equals("No Items Found\n(tap to go back)"), 10000));
		emptyGrid.performItemClick(null, 0, emptyGrid.getItemIdAtPosition(0));
		assertTrue(host.settle(() -> host.top() == files, 5000));
	}

	@Test
	public void playOnZone() throws Exception {
		// In "Living Room" mode, requests go to server zone 10.
		BrowseLibraryActivity files = open(open(open(start("stubs/library.txt", "Living Room"), "Audio"), "Ada Marsh"), "Tidewater");
		ListView list = files.findViewById(R.id.BrowseListView);
		assertTrue(host.settle(() -> list.getCount() == 3, 10000));
		// Tapping the second file, id 1002, plays the whole album on the zone. The server's
		// playlist is 1001 to 1003, its index is 1 and its state is 2, the code that
		// ControlRulesTest maps to Play.
		list.performItemClick(list.getChildAt(1), 1, 1002);
		PlayingNowActivity playing = host.waitFor(PlayingNowActivity.class, 10000);
		assertTrue(requested("Browse/Files?ID=12&ActiveFile=1002&Zone=10&Action=Play&"));
		assertEquals(List.of(1001, 1002, 1003), server.zone(10).playlist());
		assertEquals(1, server.zone(10).index());
		assertEquals(2, server.zone(10).state());
		assertTrue(host.settle(() -> text(playing).contains("Salt Road"), 10000));
	}

	@Test
	public void contextMenuCommands() throws Exception {
		BrowseLibraryActivity albums = open(open(start("stubs/library.txt", "Living Room"), "Audio"), "Ada Marsh");
		GridView grid = albums.findViewById(R.id.BrowseGridView);
		assertTrue(host.settle(() -> grid.getChildCount() == 2, 10000));
		// Folder tiles offer these five entries after their title.
		String strFolderMenu = "Play\nAdd\nShuffle\nPlay (with Play Doctor)\nShow Files";
		// Shuffle order is not fixed, so the playlist is compared as a set.
		longPress(tile(grid, "Small Hours"), "Small Hours", strFolderMenu, "Shuffle");
		assertTrue(requested("Browse/Files?ID=11&Zone=10&Shuffle=1&Action=Play&"));
		host.waitFor(PlayingNowActivity.class, 10000).finish();
		assertTrue(host.settle(() -> host.top() == albums, 5000));
		assertEquals(Set.of(1004, 1005), new HashSet<>(server.zone(10).playlist()));

		// Add puts the album after the two shuffled files, at indexes 2 to 4, and stays on the
		// albums screen.
		longPress(tile(grid, "Tidewater"), "Tidewater", strFolderMenu, "Add");
		assertTrue(requested("Browse/Files?ID=12&Zone=10&PlayMode=Add&Action=Play&"));
		assertEquals(List.of(1001, 1002, 1003), server.zone(10).playlist().subList(2, 5));
		assertTrue(host.top() == albums);

		// Play Doctor is expected to leave the zone with all five files, 1001 to 1005, in order.
		longPress(tile(grid, "Tidewater"), "Tidewater", strFolderMenu, "Play (with Play Doctor)");
		assertTrue(requested("Browse/Files?ID=12&Zone=10&PlayDoctor=1&Action=Play&"));
		assertEquals(List.of(1001, 1002, 1003, 1004, 1005), server.zone(10).playlist());
		host.waitFor(PlayingNowActivity.class, 10000).finish();
		assertTrue(host.settle(() -> host.top() == albums, 5000));

		longPress(tile(grid, "Small Hours"), "Small Hours", strFolderMenu, "Show Files");
		assertTrue(host.settle(() -> host.top() != albums && host.top() instanceof BrowseLibraryActivity, 10000));
		ListView list = host.top().findViewById(R.id.BrowseListView);
		assertTrue(host.settle(() -> list.getChildCount() == 2, 10000));
		// A file's menu has no Shuffle and adds "Add (as next to play)". That choice sends
		// ActiveFileOnly=1 with PlayMode=NextToPlay, which grows the playlist from five to six
		// with 1004 listed twice.
		longPress(list.getChildAt(0), "Lantern", "Play\nAdd\nPlay (with Play Doctor)\nAdd (as next to play)", "Add (as next to play)");
		assertTrue(requested("Browse/Files?ID=11&ActiveFile=1004&ActiveFileOnly=1&Zone=10&PlayMode=NextToPlay&Action=Play&"));
		List<Integer> playlist = server.zone(10).playlist();
		assertEquals(6, playlist.size());
		assertEquals(2, Collections.frequency(playlist, 1004));
	}

	@Test
	public void search() throws Exception {
		GridView grid = start("stubs/library.txt", "Living Room").findViewById(R.id.BrowseGridView);
		// The search tile is found by BrowseLibraryActivity.SEARCH_ID, not by a server node id.
		assertTrue(host.settle(() -> position(grid, BrowseLibraryActivity.SEARCH_ID) >= 0, 10000));
		grid.performItemClick(null, position(grid, BrowseLibraryActivity.SEARCH_ID), BrowseLibraryActivity.SEARCH_ID);
		SearchLibraryActivity search = host.waitFor(SearchLibraryActivity.class, 10000);
		EditText edit = search.findViewById(R.id.SearchEditText);
		ListView results = search.findViewById(R.id.ResultsListView);
		edit.setText("har");
		assertTrue(host.settle(() -> AppHost.texts(results).contains("Harbour at Dusk"), 10000));
		edit.setText("tide");
		// Each result shows two lines, its value and then the field it matched. Of these two
		// results, "Slow Tide" is at position 1.
		assertTrue(host.settle(() -> AppHost.texts(results).equals("Tidewater\nAlbum\nSlow Tide\nName"), 10000));
		// Only the first search request is checked for Limit=20&Version=2; the second is matched
		// on its filter alone.
		assertTrue(requested("Library/Values?Field=Genre%2CArtist%2CAlbum%2CName%2CKeywords&Filter=har&Limit=20&Version=2&"));
		assertTrue(requested("Library/Values?Field=Genre%2CArtist%2CAlbum%2CName%2CKeywords&Filter=tide&"));

		results.performItemClick(results.getChildAt(1), 1, 1);
		pick("What would you like to do?", "Play\nAdd\nShuffle\nAdd (as next to play)\nPlay (with Play Doctor)", "Play");
		host.waitFor(PlayingNowActivity.class, 10000).finish();
		// Playing a Name result runs Files/Search with the URL-encoded query [Name]=[Slow Tide] on
		// zone 10, leaving just 1009 in the playlist.
		assertTrue(requested("Files/Search?Query=%5BName%5D%3D%5BSlow%20Tide%5D&Zone=10&Action=Play&"));
		assertEquals(List.of(1009), server.zone(10).playlist());
		assertTrue(host.settle(() -> host.top() == search, 5000));
		search.findViewById(R.id.ClearSearchButton).performClick();
		assertTrue(host.settle(() -> results.getCount() == 0, 5000));

		// A search made while disconnected is made again once connected. The clock stands still
		// meanwhile, so the connection watch does not step in.
		host.app.GetMCWS().Disconnect();
		edit.setText("milo");
		// Waits at most 500 rounds of 10 ms for the search task to finish, idling the main looper
		// each round so the task's completion can run.
		for (int z = 0; z < 500 && ((AsyncTask<?, ?, ?>)ReflectionHelpers.getField(search, "m_SearchAsyncTask")).getStatus() != AsyncTask.Status.FINISHED; z++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(0, results.getCount());
		assertTrue(host.app.GetMCWS().Connect("127.0.0.1:" + server.getPort(), host.app.GetConnectRequiredProgramName(), ConnectActivity.REQUIRED_VERSION, null));
		// Clearing the text and typing it again gives the field a new change after reconnecting.
		edit.setText("");
		edit.setText("milo");
		assertTrue(host.settle(() -> AppHost.texts(results).contains("Milo Quartet"), 10000));
	}
}

/*
 * Drives the connect flow through the real activities using AppHost. It covers connecting by typed
 * address and by access key, refusing an empty key, the password prompt, the saved-server list,
 * choosing and deleting modes, and recovering after the server goes away. Each test first calls
 * start, which runs a LibraryServer on a free port, derives the loopback key from that port and
 * creates a fresh AppHost. Assertions check both the text on screen and the server's request log,
 * and stop() tears down the server and the proxy properties.
 */
package quavavex.shared.remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import quavavex.shared.core.AccessKeyManager;
import quavavex.shared.core.MCWS;
import quavavex.shared.core.Options;
import quavavex.shared.core.PasswordActivity;
import quavavex.shared.core.StringSerialize;
import stub.LibraryServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectJobsTest {
	LibraryServer server;
	AppHost host;
	String key;

	@After public void stop() {
		if (server != null) server.stop();
		// connectByAccessKey sets these, and system properties outlive a single test in the JVM.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	void start(String... extra) throws Exception {
		// Any extra arguments go after the fixed port and library arguments.
		List<String> args = new ArrayList<>(List.of("--port", "0", "--library", "stubs/library.txt"));
		args.addAll(List.of(extra));
		server = new LibraryServer(args.toArray(new String[0])).start();
		key = "127.0.0.1:" + server.getPort();
		host = new AppHost();
	}

	/**
	 * Types the key and clicks Connect. The connection runs on from there, so callers must pump
	 * the host to see its result.
	 */
	static void connect(Activity connect, String strKey) {
		((EditText)connect.findViewById(R.id.AccessKeyEditText)).setText(strKey);
		connect.findViewById(R.id.ConnectButton).performClick();
	}

	static String texts(Activity activity) {
		return AppHost.texts(activity.getWindow().getDecorView());
	}

	static boolean shows(String strText) {
		// True only when a dialog is showing and its collected text contains the given text.
		String strShown = AppHost.dialogText();
		return strShown != null && strShown.contains(strText);
	}

	long count(String strRequest) {
		// Counts exact matches, query included.
		return server.requestLog().stream().filter(strRequest::equals).count();
	}

	/**
	 * A new manager loaded from storage reflects what the app saved, not any copy it holds in
	 * memory.
	 */
	static AccessKeyManager savedKeys() {
		AccessKeyManager keys = new AccessKeyManager();
		keys.Load();
		return keys;
	}

	ModeActivity modeList() {
		// Launching with a key turns on auto-connect; the method then waits up to 20 s for the
		// mode list.
		host.launch(key);
		return host.waitFor(ModeActivity.class, 20000);
	}

	@Test
	public void connectByAddress() throws Exception {
		start();
		Activity connect = host.launch(null);
		connect.findViewById(R.id.InstructionsButton).performClick();
		host.pump();
		// The instructions button starts an intent no app activity handles, so AppHost files it
		// under external.
		assertEquals(Intent.ACTION_VIEW, host.external.get(0).getAction());
		assertTrue(host.external.get(0).getDataString().startsWith("http"));
		connect(connect, key);
		ModeActivity mode = host.waitFor(ModeActivity.class, 20000);
		assertNotNull(mode);
		String strShown = texts(mode);
		// The mode list shows the zones, then the saved server as friendly name plus key, then
		// "New server...".
		assertTrue(strShown, strShown.contains("Here\nLiving Room\nKitchen") && strShown.contains("Stand-in Server (" + key + ")\nNew server..."));
		AccessKeyManager keys = savedKeys();
		assertEquals(key, keys.GetLastUsedAccessKey());
		assertEquals("Stand-in Server", keys.GetAccessKey(keys.FindAccessKeyInfo(key)).m_strFriendlyName);
		List<String> log = server.requestLog();
		// The log must open with Alive then Authenticate, and every later request must carry the
		// token that Authenticate issued.
		assertEquals(List.of("/MCWS/v1/Alive", "/MCWS/v1/Authenticate"), log.subList(0, 2));
		String strToken = host.app.GetMCWS().GetToken();
		assertFalse(strToken.isEmpty());
		assertTrue(log.size() > 2 && log.subList(2, log.size()).stream().allMatch(s -> s.endsWith("Token=" + strToken)));
	}

	@Test
	public void emptyKeyIsRefused() throws Exception {
		start();
		Activity connect = host.launch(null);
		// A key of only spaces counts as empty: an error dialog appears, the connect screen stays
		// on top and no request reaches the server.
		connect(connect, "  ");
		assertTrue(host.settle(() -> shows("(empty) is not a valid access key"), 10000));
		assertSame(connect, host.top());
		assertTrue(server.requestLog().isEmpty());
	}

	@Test
	public void connectByAccessKey() throws Exception {
		start();
		// Routing HTTP through the LibraryServer sends the access-key lookup to it, where an
		// address would not.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getPort());
		connect(host.launch(null), "ABCDEF");
		ModeActivity mode = host.waitFor(ModeActivity.class, 20000);
		assertNotNull(mode);
		assertTrue(texts(mode).contains("Stand-in Server (ABCDEF)"));
		assertEquals(List.of("/libraryserver/lookup?id=ABCDEF", "/MCWS/v1/Alive", "/MCWS/v1/Authenticate"), server.requestLog().subList(0, 3));
		// The lookup answer is stored in Options under the key's name, and its XML holds the
		// server's port.
		assertTrue(Options.get().GetSetting("Access Key Lookup: ABCDEF").contains("<port>" + server.getPort() + "</port>"));
		assertEquals("ABCDEF", savedKeys().GetLastUsedAccessKey());
	}

	@Test
	public void password() throws Exception {
		start("--user", "u", "--password", "p");
		Activity connect = host.launch(null);
		connect(connect, key);
		// The server requires user u with password p, so a password screen appears and the app is
		// not connected yet.
		PasswordActivity password = host.waitFor(PasswordActivity.class, 20000);
		assertNotNull(password);
		assertFalse(host.app.GetIsConnected());
		((EditText)password.findViewById(quavavex.shared.core.R.id.UsernameEditText)).setText("u");
		((EditText)password.findViewById(quavavex.shared.core.R.id.PasswordEditText)).setText("p");
		((CheckBox)password.findViewById(quavavex.shared.core.R.id.RememberCheckBox)).setChecked(true);
		password.findViewById(quavavex.shared.core.R.id.OkButton).performClick();
		ModeActivity mode = host.waitFor(ModeActivity.class, 20000);
		assertNotNull(mode);
		assertTrue(texts(mode).contains("Living Room"));
		assertEquals("u", Options.get().GetSetting("Username: " + key));
		assertEquals("p", Options.get().GetSetting("Password: " + key));
	}

	@Test
	public void savedServers() throws Exception {
		start();
		// The first connect saves the server. Relaunching without a key reconnects to the last
		// used key, which produces the second Authenticate.
		modeList();
		host.launch(null);
		assertTrue(host.settle(() -> host.top() instanceof ModeActivity && count("/MCWS/v1/Authenticate") == 2, 20000));
		server.stop();
		Activity connect = host.launch(null);
		// Once the server is stopped, the relaunch fails and the saved key is offered in a spinner
		// instead of the edit box.
		assertTrue(host.settle(() -> shows("There was a problem connecting"), 20000));
		Spinner spinner = connect.findViewById(R.id.AccessKeySpinner);
		assertEquals(View.VISIBLE, spinner.getVisibility());
		assertEquals(View.GONE, connect.findViewById(R.id.AccessKeyEditText).getVisibility());
		assertEquals("Stand-in Server (" + key + ")", spinner.getSelectedItem());
		// Two entries: the saved server and the entry for typing a new key.
		assertEquals(2, spinner.getCount());
		// Choosing the last entry swaps the spinner for the edit box.
		spinner.setSelection(1);
		host.pump();
		assertEquals("Enter a new access key...", spinner.getSelectedItem());
		assertEquals(View.GONE, spinner.getVisibility());
		assertEquals(View.VISIBLE, connect.findViewById(R.id.AccessKeyEditText).getVisibility());

		// A key passed in that is not saved is the one connected; a new server is typed in.
		server = new LibraryServer("--port", "0", "--library", "stubs/library.txt").start();
		String strOther = "127.0.0.1:" + server.getPort();
		// A key passed in at launch wins over the saved one, even though it is not saved.
		host.launch(strOther);
		assertTrue(host.settle(() -> host.top() instanceof ModeActivity, 20000));
		assertEquals(strOther, host.app.GetMCWS().GetAccessKey());
		// "New server..." on the mode list opens the connect screen with the edit box showing.
		Activity typed = host.pick("New server...");
		assertTrue(typed instanceof ConnectActivity);
		assertEquals(View.GONE, typed.findViewById(R.id.AccessKeySpinner).getVisibility());
		assertEquals(View.VISIBLE, typed.findViewById(R.id.AccessKeyEditText).getVisibility());
	}

	@Test
	public void chooseMode() throws Exception {
		start();
		ModeActivity mode = modeList();
		((ListView)mode.findViewById(R.id.ModeListView)).performItemClick(null, 2, 2);
		BrowseLibraryActivity browse = host.waitFor(BrowseLibraryActivity.class, 10000);
		assertNotNull(browse);
		assertEquals(10, ((ModeManager.Mode)StringSerialize.stringToObject(Options.get().GetSetting("LastMode"))).m_nZoneID);
		browse.findViewById(R.id.TitlebarSubtitleTextView).performClick();
		mode = host.waitFor(ModeActivity.class, 10000);
		((ListView)mode.findViewById(R.id.ModeListView)).performItemClick(null, 5, 5);
		assertTrue(host.settle(() -> host.top() instanceof BrowseLibraryActivity && count("/MCWS/v1/Authenticate") == 2, 20000));
		assertTrue(texts(host.top()).contains("Playing to Living Room"));
		assertEquals(10, host.app.GetMode().m_nZoneID);
		host.top().findViewById(R.id.TitlebarSubtitleTextView).performClick();
		ModeActivity before = host.waitFor(ModeActivity.class, 10000);
		ListView list = before.findViewById(R.id.ModeListView);
		// The context menu of the row at position 5 offers Delete for the saved server.
		assertTrue(list.showContextMenuForChild(list.getChildAt(5)));
		ListView items = ((AlertDialog)ShadowDialog.getLatestDialog()).getListView();
		ListAdapter adapter = items.getAdapter();
		int nDelete = 0;
		// The Delete item is found by its label rather than by a fixed position.
		while (!adapter.getItem(nDelete).toString().equals("Delete"))
			nDelete++;
		items.performItemClick(null, nDelete, nDelete);
		// Deleting rebuilds the mode list as a new activity without the server and removes the
		// saved key.
		assertTrue(host.settle(() -> host.top() instanceof ModeActivity && host.top() != before, 10000));
		assertFalse(texts(host.top()).contains("Stand-in Server"));
		assertEquals(-1, savedKeys().FindAccessKeyInfo(key));
	}

	Activity openAudio(BrowseLibraryActivity browse) {
		GridView grid = browse.findViewById(R.id.BrowseGridView);
		// Opens the first tile of the browse grid and waits until a new screen is on top.
		grid.performItemClick(null, 0, grid.getAdapter().getItemId(0));
		host.settle(() -> host.top() != browse, 10000);
		return host.top();
	}

	void fiveSecondsLater() {
		// Moves the main looper's clock 5 s ahead of real time so that timed checks fire now; the
		// pump then handles anything they started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		host.pump();
	}

	@Test
	public void connectionWatch() throws Exception {
		start();
		((ListView)modeList().findViewById(R.id.ModeListView)).performItemClick(null, 1, 1);
		BrowseLibraryActivity browse = host.waitFor(BrowseLibraryActivity.class, 10000);
		assertTrue(host.settle(() -> texts(browse).contains("Audio"), 10000));
		int nPort = server.getPort();
		server.stop();
		// The server is already stopped when Audio opens, yet the list still gets an adapter.
		Activity audio = openAudio(browse);
		assertTrue(host.settle(() -> ((ListView)audio.findViewById(R.id.BrowseListView)).getAdapter() != null, 20000));
		fiveSecondsLater();
		// Five seconds later the watch reports the error as a toast and leaves the screen in
		// place.
		assertEquals("Error communicating with server", ShadowToast.getTextOfLatestToast());
		assertSame(audio, host.top());
		// The restarted server has a fresh log on the same port, so exactly one Authenticate means
		// exactly one reconnect.
		server = new LibraryServer("--port", "" + nPort, "--library", "stubs/library.txt").start();
		// Disconnecting makes the watch reconnect on its next check, five seconds on.
		host.app.GetMCWS().Disconnect();
		fiveSecondsLater();
		assertTrue(host.settle(() -> count("/MCWS/v1/Authenticate") == 1 && host.app.GetIsConnected() && host.top() instanceof BrowseLibraryActivity && texts(host.top()).contains("Audio"), 20000));
		assertTrue(host.app.GetModeManager().GetModeIsPlayHere());
	}
}

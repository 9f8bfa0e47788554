/*
 * Robolectric tests for connecting: which access keys and addresses are valid, how versions
 * compare, which failure message is shown, how access-key lookups are cached, how credentials are
 * kept, how network errors are counted, and how keys and modes are saved. Tests that need a server
 * call start, which keeps the stub in the field so the @After method can stop it. The @After
 * method also clears the proxy properties that proxy() sets. The lookup tests use that proxy to
 * send HTTP either to the stub, which answers lookups, or to a closed port, where every fresh
 * lookup fails.
 */
package quavavex.shared.core;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import quavavex.shared.remote.AppHost;
import quavavex.shared.remote.BrowseLibraryActivity;
import quavavex.shared.remote.ModeActivity;
import quavavex.shared.remote.ModeManager;
import quavavex.shared.remote.R;
import stub.LibraryServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectRulesTest {
	/**
	 * Minimum server version given to every Connect call; the incompatibility message in
	 * connectFailureMessages names this version.
	 */
	static final VersionString REQUIRED = new VersionString("15.0.164");
	static final String PROGRAM = "QuavaVex Media Center";
	/**
	 * Set by start and stopped after each test; stays null in tests that never start a server.
	 */
	LibraryServer server;

	/**
	 * Clearing the proxy properties keeps a proxy set in one test from redirecting HTTP in the
	 * next.
	 */
	@After public void stop() {
		if (server != null) server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/**
	 * Port 0 lets the stub pick a free port, read back through getPort. Extra options such as
	 * --version, --key, --user and --password follow the fixed ones.
	 */
	LibraryServer start(String... extra) throws Exception {
		List<String> args = new ArrayList<>(List.of("--port", "0", "--library", "stubs/library.txt"));
		args.addAll(List.of(extra));
		return server = new LibraryServer(args.toArray(new String[0])).start();
	}

	String address() {
		return "127.0.0.1:" + server.getPort();
	}

	/**
	 * Binds an ephemeral port and closes it on return, so the number is free but normally nothing
	 * listens there; connecting to it simulates a refused server or a dead proxy.
	 */
	static int closedPort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) { return socket.getLocalPort(); }
	}

	/**
	 * Sets the standard JVM HTTP proxy properties, so URL connections that honor them go to this
	 * local port.
	 */
	static void proxy(int nPort) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + nPort);
	}

	@Test
	public void accessKeysAndAddresses() {
		// Six letters in either case are valid whether or not the second argument allows
		// addresses.
		for (String key : new String[] {"ABCDEF", "dYxZBa"}) {
			assertTrue(key, MCWS.GetIsValidAccessKey(key, false));
			assertTrue(key, MCWS.GetIsValidAccessKey(key, true));
		}
		for (String key : new String[] {"ABCDE", "ABCDEFG", "ABC1EF", "ABC EF", "", null})
			assertFalse(key, MCWS.GetIsValidAccessKey(key, true));
		// Dotted IPv4, with or without a port, is valid only when addresses are allowed.
		for (String key : new String[] {"127.0.0.1", "127.0.0.1:52199", "10.0.0.255:1"}) {
			assertTrue(key, MCWS.GetIsValidAccessKey(key, true));
			assertFalse(key, MCWS.GetIsValidAccessKey(key, false));
		}
		// Empty or six-digit ports, wrong octet counts, other separators, bare digits and host
		// names are all rejected.
		for (String key : new String[] {"127.0.0.1:", "127.0.0.1:123456", "1270.0.0.1", "127.0.1", "127-0-0-1", "1234567", "localhost:52199"})
			assertFalse(key, MCWS.GetIsValidAccessKey(key, true));
	}

	@Test
	public void versionComparison() {
		// Versions compare part by part: an extra nonzero part ranks higher, a fifth part is
		// ignored (15.0.164.0.7 equals 15.0.164), and a non-numeric part counts as 0. Parts don't
		// spill into each other, since 19.0.112 beats 18.9999.9999.9999. An empty string gives 0,
		// and the major version is -1 when the first part is missing or not a number.
		long required = REQUIRED.GetComparableNumber();
		assertTrue(new VersionString("15.0.100").GetComparableNumber() < required);
		assertEquals(required, new VersionString("15.0.164").GetComparableNumber());
		assertTrue(new VersionString("15.0.165").GetComparableNumber() > required);
		assertTrue(new VersionString("15.1").GetComparableNumber() > required);
		assertTrue(new VersionString("19.0.112").GetComparableNumber() > new VersionString("18.9999.9999.9999").GetComparableNumber());
		assertTrue(new VersionString("15.0.164.1").GetComparableNumber() > required);
		assertEquals(new VersionString("15.0.164").GetComparableNumber(), new VersionString("15.0.164.0.7").GetComparableNumber());
		assertEquals(new VersionString("15.x.164").GetComparableNumber(), new VersionString("15.0.164").GetComparableNumber());
		assertEquals(0, new VersionString("").GetComparableNumber());
		assertEquals(18, new VersionString("18.0.5").GetMajorVersion());
		assertEquals(-1, new VersionString("").GetMajorVersion());
		assertEquals(-1, new VersionString("beta").GetMajorVersion());
	}

	@Test
	public void connectFailureMessages() throws Exception {
		// The stub reports 15.0.100, below REQUIRED, so only Alive is requested before the
		// incompatibility dialog, and the app stays disconnected.
		start("--version", "15.0.100");
		AppHost host = new AppHost();
		expectMessage(host, address(), "is not compatible with the selected server.\n\nPlease update the server to version 15.0.164");
		assertEquals(List.of("/MCWS/v1/Alive"), server.requestLog());
		assertFalse(host.app.GetIsConnected());
		// A closed port gives the generic connection message, not the version one.
		expectMessage(host, "127.0.0.1:" + closedPort(), "There was a problem connecting to the server.");
		// With the proxy aimed at the stub, the key QWERTY is looked up through it; the stub
		// doesn't know it, so connecting fails, yet the lookup reply saying so is stored under the
		// key's setting.
		proxy(server.getPort());
		expectMessage(host, "QWERTY", "There was a problem connecting to the server.");
		assertEquals(List.of("/MCWS/v1/Alive", "/libraryserver/lookup?id=QWERTY"), server.requestLog());
		assertTrue(Options.get().GetSetting("Access Key Lookup: QWERTY").contains("Unknown access key"));
	}

	/**
	 * Waits up to 20 seconds for a dialog newer than the one showing before launch whose text
	 * contains the phrase; the comparison stops a message left by an earlier launch from passing.
	 */
	static void expectMessage(AppHost host, String strKey, String strText) {
		Dialog before = ShadowDialog.getLatestDialog();
		host.launch(strKey);
		assertTrue(strText, host.settle(() -> {
			String strShown = AppHost.dialogText();
			return ShadowDialog.getLatestDialog() != before && strShown != null && strShown.contains(strText);
		}, 20000));
	}

	@Test
	public void lookupCacheAndServerKey() throws Exception {
		// The stub is started with key ABCDEF, and the proxy points at a closed port, so only
		// seeded lookup entries can supply an address.
		start("--key", "ABCDEF");
		proxy(closedPort());
		String strLookup = "<Response Status=\"OK\"><ip>127.0.0.1</ip><port>" + server.getPort() + "</port></Response>";
		// A cached address alone is not enough: with key QWERTY, Connect fails and no Authenticate
		// request reaches the stub.
		Options.get().SetSetting("Access Key Lookup: QWERTY", strLookup);
		MCWS mcws = new MCWS();
		assertFalse(mcws.Connect("QWERTY", PROGRAM, REQUIRED, null));
		assertFalse(server.requestLog().contains("/MCWS/v1/Authenticate"));
		// With the matching key, the cached address is used and flagged as external, and the
		// cached entry is left unchanged.
		Options.get().SetSetting("Access Key Lookup: ABCDEF", strLookup);
		assertTrue(mcws.Connect("ABCDEF", PROGRAM, REQUIRED, null));
		assertEquals("http://" + address() + "/", mcws.GetURL());
		assertTrue(mcws.GetConnectedToExternalIP());
		assertEquals(strLookup, Options.get().GetSetting("Access Key Lookup: ABCDEF"));
		// The lower-case key also connects once its own entry is seeded, so the key is matched
		// against the server's without regard to case.
		Options.get().SetSetting("Access Key Lookup: abcdef", strLookup);
		assertTrue(mcws.Connect("abcdef", PROGRAM, REQUIRED, null));
	}

	@Test
	public void storedAndWrongCredentials() throws Exception {
		// A username and password stored under the address are picked up by Connect without any
		// SetUsernamePassword call.
		start("--user", "u", "--password", "s3cr3t?");
		Options.get().SetSetting("Username: " + address(), "u");
		Options.get().SetSetting("Password: " + address(), "s3cr3t?");
		MCWS mcws = new MCWS();
		assertTrue(mcws.Connect(address(), PROGRAM, REQUIRED, null));
		// A wrong password makes Connect fail with State_NotAuthenticated and leaves the stored
		// password as it was.
		mcws.SetUsernamePassword("u", "wrong", false);
		assertFalse(mcws.Connect(address(), PROGRAM, REQUIRED, null));
		assertEquals(MCWS.EStates.State_NotAuthenticated, mcws.GetState());
		assertEquals("s3cr3t?", Options.get().GetSetting("Password: " + address()));
	}

	@Test
	public void tokenOnUrls() throws Exception {
		start();
		MCWS mcws = new MCWS();
		// Before connecting there is no token, so the URL passes through unchanged.
		assertEquals("http://h/x", mcws.AppendTokenToURL("http://h/x"));
		assertTrue(mcws.Connect(address(), PROGRAM, REQUIRED, null));
		String strToken = mcws.GetToken();
		assertFalse(strToken.isEmpty());
		String strBase = "http://" + address() + "/MCWS/v1/";
		// After connecting, the MCWS v1 base is put in front, and Token is joined with ? or with
		// &, depending on whether the function already has a query.
		assertEquals(strBase + "Playback/Zones?Token=" + strToken, mcws.GetFunctionURL("Playback/Zones"));
		assertEquals(strBase + "Browse/Children?ID=1&Token=" + strToken, mcws.GetFunctionURL("Browse/Children?ID=1"));
	}

	@Test
	public void errorCountingAndRetries() throws Exception {
		start();
		MCWS mcws = new MCWS();
		List<Boolean> closed = new ArrayList<>();
		mcws.SetEvents(closed::add);
		mcws.SetActivity(Robolectric.buildActivity(Activity.class).get());
		assertTrue(mcws.Connect(address(), PROGRAM, REQUIRED, null));
		// A failed connect whose second flag is true is not retried.
		MCWS.NetworkIO io = mcws.new NetworkIO("Playback/Zones", 1000, null, null);
		io.finishConnect(false, true);
		assertFalse(io.shouldRetry());
		io = mcws.new NetworkIO("Playback/Zones", 1000, null, null);
		// Three failures are each retried. After the third, shouldRetry is false, and
		// CheckForConnectionErrors reports the close once, through the events callback, with
		// false.
		for (int z = 0; z < 3; z++) {
			assertTrue(io.shouldRetry());
			io.finishConnect(false, false);
		}
		assertFalse(io.shouldRetry());
		mcws.CheckForConnectionErrors();
		assertEquals(List.of(false), closed);
		// Right after that report, one more failure is not retried; a successful call then keeps
		// CheckForConnectionErrors from reporting again.
		io = mcws.new NetworkIO("Playback/Zones", 1000, null, null);
		io.finishConnect(false, false);
		assertFalse(io.shouldRetry());
		assertTrue(mcws.CallFunction("Playback/Zones"));
		mcws.CheckForConnectionErrors();
		assertEquals(1, closed.size());
		// Once the stub stops, a failing call brings a second close report.
		server.stop();
		assertFalse(mcws.CallFunction("Playback/Zones"));
		mcws.CheckForConnectionErrors();
		assertEquals(List.of(false, false), closed);
	}

	@Test
	public void zoneModeNotRestoredOverLookedUpAddress() throws Exception {
		start();
		proxy(server.getPort());
		AppHost host = new AppHost();
		// Picks list position 2 on the mode screen, returns from browse through the title bar,
		// then picks position 5. The test expects a new mode screen with the app connected and
		// exactly two Authenticate requests.
		host.launch("ABCDEF");
		ModeActivity mode = host.waitFor(ModeActivity.class, 20000);
		((ListView)mode.findViewById(R.id.ModeListView)).performItemClick(null, 2, 2);
		host.waitFor(BrowseLibraryActivity.class, 10000).findViewById(R.id.TitlebarSubtitleTextView).performClick();
		ModeActivity again = host.waitFor(ModeActivity.class, 10000);
		((ListView)again.findViewById(R.id.ModeListView)).performItemClick(null, 5, 5);
		assertTrue(host.settle(() -> host.top() instanceof ModeActivity && host.top() != again && host.app.GetIsConnected(), 20000));
		assertEquals(2, server.requestLog().stream().filter("/MCWS/v1/Authenticate"::equals).count());
	}

	@Test
	public void savedKeysAndModes() {
		// Adding ABCDEF twice keeps one entry with the later name.
		AccessKeyManager keys = new AccessKeyManager();
		keys.Add("ABCDEF", "Den");
		keys.Add("127.0.0.1:52200", "");
		keys.Add("ABCDEF", "Study");
		keys.SetLastUsedAccessKey("127.0.0.1:52200");
		keys.Save();
		String strSaved = Options.get().GetSetting("AccessKeys");
		// Save writes upper-case hex, and Load also accepts it in lower case.
		assertTrue(strSaved.matches("([0-9A-F]{2})+"));
		Options.get().SetSetting("AccessKeys", strSaved.toLowerCase());
		AccessKeyManager loaded = new AccessKeyManager();
		loaded.Load();
		assertEquals(2, loaded.GetNumberAccessKeys());
		// A non-empty name is shown with the key in parentheses, an empty name shows the key
		// alone; order and the last used key survive the round trip.
		assertEquals("Study (ABCDEF)", loaded.GetAccessKey(0).GetDisplayName());
		assertEquals("127.0.0.1:52200", loaded.GetAccessKey(1).GetDisplayName());
		assertEquals("127.0.0.1:52200", loaded.GetLastUsedAccessKey());
		// A removal saved by one manager is seen by another after Load.
		loaded.Remove("ABCDEF");
		loaded.Save();
		keys.Load();
		assertEquals(1, keys.GetNumberAccessKeys());
		assertEquals(-1, keys.FindAccessKeyInfo("ABCDEF"));
		// A saved value cut to 40 hex digits loads no keys at all rather than part of the list.
		Options.get().SetSetting("AccessKeys", strSaved.substring(0, 40));
		keys.Load();
		assertEquals(0, keys.GetNumberAccessKeys());

		AppHost host = new AppHost();
		host.launch(null);
		ModeManager modes = host.app.GetModeManager();
		assertTrue(modes.SetMode(ModeManager.EModes.Mode_PlayHere));
		modes.SaveMode();
		// Saving Mode_Connect keeps the earlier Play Here, which LoadMode then restores.
		assertTrue(modes.SetMode(ModeManager.EModes.Mode_Connect));
		modes.SaveMode();
		assertTrue(modes.LoadMode());
		assertTrue(modes.GetModeIsPlayHere());
		// After Mode_Remote is saved, LoadMode returns false, and it also returns false when
		// LastMode is set to "00".
		assertTrue(modes.SetMode(ModeManager.EModes.Mode_Remote));
		modes.SaveMode();
		modes.SetMode(ModeManager.EModes.Mode_Connect);
		assertFalse(modes.LoadMode());
		Options.get().SetSetting("LastMode", "00");
		assertFalse(modes.LoadMode());
	}
}

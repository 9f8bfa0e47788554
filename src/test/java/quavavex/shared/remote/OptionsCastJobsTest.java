/*
 * Checks that choices on the options screen change later requests and views, and that casting
 * moves playback to a cast device and back. Each test starts a stub server in "Here" mode, then
 * plays a file through playSmallHours. The later assertions show this is file 1004 and then 1005.
 * reset runs before and after each test: it clears ChromeCastAdapter's static instance, so each
 * test gets its own adapter, and it stops the server.
 */
package quavavex.shared.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import quavavex.shared.core.Options;
import quavavex.shared.core.PlayerZone.EPlayerStates;
import stub.LibraryServer;

@RunWith(RobolectricTestRunner.class)
public class OptionsCastJobsTest {
	LibraryServer server;
	AppHost host;

	@Before @After
	public void reset() {
		ReflectionHelpers.setStaticField(ChromeCastAdapter.class, "instance", null);
		if (server != null)
			server.stop();
	}

	BrowseLibraryActivity here() throws Exception {
		server = new LibraryServer("--port", "0", "--library", "stubs/library.txt").start();
		host = new AppHost();
		host.choose(server.getPort(), "Here");
		BrowseLibraryActivity browse = host.waitFor(BrowseLibraryActivity.class, 10000);
		GridView grid = browse.findViewById(R.id.BrowseGridView);
		// Waits until the root grid has more than three items before the test uses it.
		assertTrue(host.settle(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 3, 10000));
		return browse;
	}

	/**
	 * Clicks with the adapter's own id for that position, then asserts that a new activity is on
	 * top.
	 */
	void open(AdapterView<?> list, int nPosition) {
		Activity before = host.top();
		host.settle(() -> list.getAdapter() != null && list.getAdapter().getCount() > nPosition, 10000);
		list.performItemClick(null, nPosition, list.getAdapter().getItemId(nPosition));
		assertTrue(host.settle(() -> host.top() != before, 10000));
	}

	/**
	 * Taps a preference row, which opens a choice dialog, then taps the choice at nChoice; each
	 * pump lets the dialog show and the choice apply.
	 */
	void pick(ListView prefs, int nRow, int nChoice) {
		prefs.performItemClick(null, nRow, nRow);
		host.pump();
		((AlertDialog)ShadowDialog.getLatestDialog()).getListView().performItemClick(null, nChoice, nChoice);
		host.pump();
	}

	boolean logged(String strPart) {
		return server.requestLog().stream().anyMatch(s -> s.contains(strPart));
	}

	@Test
	public void optionsChangeWhatTheAppDoes() throws Exception {
		BrowseLibraryActivity root = here();
		root.findViewById(R.id.TitlebarMenuButton).performClick();
		ListView menu = host.waitFor(MenuActivity.class, 5000).findViewById(R.id.MenuListView);
		menu.performItemClick(null, 4, 3);
		OptionsActivity options = host.waitFor(OptionsActivity.class, 5000);
		ListView prefs = options.getListView();
		assertTrue(host.settle(() -> prefs.getAdapter() != null && prefs.getAdapter().getCount() == 8, 5000));
		// The four changes are read back as audio quality Low, thumbnail size 75, screen lock
		// Bright, and the playing-now rating turned off.
		pick(prefs, 0, 0);
		pick(prefs, 2, 0);
		pick(prefs, 3, 1);
		prefs.performItemClick(null, 6, 6);
		SharedPreferences main = host.app.getSharedPreferences("Main", 0);
		assertEquals("Low", main.getString("AudioQuality", null));
		assertEquals(75, Options.get().getThumbnailSize());
		assertEquals("Bright", Options.get().getScreenLock());
		assertFalse(main.getBoolean("PlayingNowRating", true));
		// No wake lock exists while the options screen is open; one is held only after going back
		// to the root.
		assertNull(ShadowPowerManager.getLatestWakeLock());

		options.onBackPressed();
		assertTrue(host.settle(() -> host.top() == root, 5000));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		PlayingNowActivity playing = playSmallHours();
		// The 75 px thumbnail size reaches image requests, and Low quality reaches the GetFile
		// stream request for file 1004.
		assertTrue(logged("Browse/Image?ID=10&Width=75&Height=75&"));
		assertTrue(host.settle(() -> logged("File/GetFile?File=1004&Conversion=Android&Quality=Low&"), 10000));
		View buttons = playing.findViewById(R.id.PlayingButtonsLayout);
		assertTrue(host.settle(() -> buttons.getVisibility() == View.VISIBLE, 10000));
		// With the rating option off, the rating bar is gone.
		assertEquals(View.GONE, playing.findViewById(R.id.PlayingRatingBar).getVisibility());
	}

	PlayingNowActivity playSmallHours() {
		// Opens the first entry of three grids in turn, then the first file, which brings up
		// Playing Now.
		open(host.top().findViewById(R.id.BrowseGridView), 0);
		open(host.top().findViewById(R.id.BrowseGridView), 0);
		open(host.top().findViewById(R.id.BrowseGridView), 0);
		open(host.top().findViewById(R.id.BrowseListView), 0);
		return host.waitFor(PlayingNowActivity.class, 10000);
	}

	@Test
	public void castPlaysAndDisconnects() throws Exception {
		BrowseLibraryActivity root = here();
		ImageButton route = root.findViewById(R.id.TitlebarMediaRouteButton);
		// The route button appears only after a delay, so the test waits for it before tapping.
		assertTrue(host.settle(() -> route.getVisibility() == View.VISIBLE, 5000));
		route.performClick();
		CastActivity castList = host.waitFor(CastActivity.class, 5000);
		assertTrue(AppHost.texts(castList.getWindow().getDecorView()).contains("Living Room TV (Cast stand-in)"));
		((ListView)castList.findViewById(R.id.CastListView)).performItemClick(null, 1, 1);
		ChromeCastAdapter cast = ChromeCastAdapter.getInstance(host.app);
		// Picking the device at list position 1 connects and returns to the root, with a toast and
		// the route-on icon.
		assertTrue(host.settle(() -> host.top() == root && cast.IsConnected(), 5000));
		assertEquals("Connected to Cast Device", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_media_route_on_mono_dark, shadowOf(route.getDrawable()).getCreatedFromResId());

		PlayingNowActivity playing = playSmallHours();
		PlaybackManager pm = host.app.GetPlaybackManager();
		// While casting, the manager reports Play and the server counts one play of 1004. The
		// local player stays at Stop, and no GetFile stream is requested.
		assertTrue(host.settle(() -> pm.GetPlayerState() == EPlayerStates.PlayerState_Play && server.playedCount(1004) == 1, 5000));
		assertEquals(EPlayerStates.PlayerState_Stop, pm.GetPlayer().GetPlayerState(true));
		assertFalse(logged("File/GetFile?File=1004"));
		playing.findViewById(R.id.Play).performClick();
		assertTrue(host.settle(() -> AppHost.texts(playing.getWindow().getDecorView()).contains("Paused"), 3000));
		// One volume-down key is expected to set the cast player's volume to 0.99.
		playing.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertTrue(host.settle(() -> pm.GetChromeCastPlayer().GetVolume() == 0.99, 3000));
		SeekBar seek = playing.findViewById(R.id.SeekBar);
		// A seek is driven as a drag: start tracking, a user progress change to 6000, then stop
		// tracking.
		SeekBar.OnSeekBarChangeListener slider = shadowOf(seek).getOnSeekBarChangeListener();
		slider.onStartTrackingTouch(seek);
		slider.onProgressChanged(seek, 6000, true);
		slider.onStopTrackingTouch(seek);
		assertEquals(6000, pm.GetPositionMS());
		playing.findViewById(R.id.Play).performClick();
		// After Play is tapped again, the test expects file 1005, "Night Bus", with playlist
		// position 1.
		assertTrue(host.settle(() -> server.playedCount(1005) == 1 && pm.GetPlaylistPosition() == 1, 5000));
		assertTrue(host.settle(() -> AppHost.texts(playing.getWindow().getDecorView()).contains("Night Bus"), 3000));

		playing.findViewById(R.id.TitlebarMediaRouteButton).performClick();
		CastActivity details = host.waitFor(CastActivity.class, 5000);
		assertEquals("Living Room TV (Cast stand-in)", ((TextView)details.findViewById(R.id.CastDeviceName)).getText().toString());
		// Disconnecting returns to Playing Now, with the adapter disconnected and the manager's
		// state back at Stop.
		details.findViewById(R.id.CastDisconnectButton).performClick();
		assertTrue(host.settle(() -> host.top() == playing && !cast.IsConnected(), 5000));
		assertEquals(EPlayerStates.PlayerState_Stop, pm.GetPlayerState());
	}
}

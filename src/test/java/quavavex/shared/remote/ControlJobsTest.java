/*
 * Drives the playback-control screens against a LibraryServer. start picks a mode through AppHost
 * and tells the server to play an album through MCWS. Helpers tap root tiles, pick list rows by
 * their text, send finger-like touches and taps on bars, and read the server's request log. After
 * each action the tests check the zone state the server holds (index, play state, volume, rating)
 * and the screen that ends up on top.
 */
package quavavex.shared.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.LibraryServer;

/** Playing Now, Commands, the Theater View remote, menu and keys. */
@RunWith(RobolectricTestRunner.class)
public class ControlJobsTest {
	LibraryServer server;
	AppHost host;

	@After public void stop() { if (server != null) server.stop(); }

	/** Connects, picks the mode, and has the zone play album Tidewater (1001-1003). */
	private Activity start(String strMode, int nZone) throws Exception {
		server = new LibraryServer("--port", "0", "--library", "stubs/library.txt").start();
		host = new AppHost();
		// The mode must be picked and an app screen reached before playback is requested, so that
		// the zone already has a playlist when control screens open.
		assertTrue(host.choose(server.getPort(), strMode) instanceof BaseActivity);
		assertTrue(host.app.GetMCWS().CallFunction("Browse/Files?ID=12&Zone=" + nZone + "&Action=Play"));
		return host.top();
	}

	/** Taps a fixed tile of the root grid. */
	private void tap(int nId) {
		GridView grid = host.top().findViewById(R.id.BrowseGridView);
		// Waits until the root grid shows all six fixed tiles. Tiles are matched by item id, so
		// their order does not matter.
		assertTrue(host.settle(() -> grid.getCount() == 6, 10000));
		for (int z = 0; z < grid.getCount(); z++)
			if (grid.getItemIdAtPosition(z) == nId)
				grid.performItemClick(null, z, nId);
		host.pump();
	}

	/** Picks the row with this text in the list of the top screen. */
	private void row(int nListId, String strText) {
		// On each settle round, if the text is not among the rendered rows, the list scrolls to
		// its end so that lower rows get built as views.
		assertTrue(host.settle(() -> {
			ListView shown = host.top().findViewById(nListId);
			if (shown != null && !AppHost.texts(shown).contains(strText))
				shown.setSelection(shown.getCount() - 1);
			return shown != null && AppHost.texts(shown).contains(strText);
		}, 5000));
		ListView list = host.top().findViewById(nListId);
		// Clicks the child whose whole text matches; its adapter position is the first visible
		// position plus the child index.
		for (int z = 0; z < list.getChildCount(); z++)
			if (AppHost.texts(list.getChildAt(z)).equals(strText))
				list.performItemClick(list.getChildAt(z), list.getFirstVisiblePosition() + z, list.getFirstVisiblePosition() + z);
		host.pump();
	}

	private boolean requested(String strPrefix) {
		// Waits up to 5 s for any request that starts with the prefix.
		return host.settle(() -> server.requestLog().stream().anyMatch(s -> s.startsWith("/MCWS/v1/" + strPrefix)), 5000);
	}

	private long count(String strPrefix) {
		// Counts right away, without waiting.
		return server.requestLog().stream().filter(s -> s.startsWith("/MCWS/v1/" + strPrefix)).count();
	}

	private void touch(View view, double dx, double dy, long nHoldMs) {
		touch(view, dx, dy, nHoldMs, MotionEvent.ACTION_UP);
	}

	/** Touches a view like a finger: down, move by (dx, dy) inches, held for nHoldMs, up (or cancelled). */
	private void touch(View view, double dx, double dy, long nHoldMs, int nEndAction) {
		// Pixels per inch. The finger starts at (100, 100) pixels; at 160 dpi a dx of 0.2 inch
		// ends it 32 pixels to the right.
		float fInch = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_IN, 1, view.getResources().getDisplayMetrics());
		float x = 100 + (float)dx * fInch, y = 100 + (float)dy * fInch;
		host.pump();
		// All events share one down time, with the move at +20 ms and the end at +40 ms. A
		// positive hold runs the host in between, so timers for long presses and repeats fire
		// while the finger is down.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y, 0));
		if (nHoldMs > 0)
			host.run(nHoldMs);
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, nEndAction, x, y, 0));
		host.pump();
	}

	/** A tap on a seek or rating bar at this fraction of its width. */
	private static void slide(View bar, float fFraction) {
		// The tap lands at the fraction of the track inside the padding. With a width of 200 and
		// padding of 10 on each side, 0.5 gives x = 10 + 0.5 × 180 = 100. y is the vertical
		// middle.
		float x = bar.getPaddingLeft() + fFraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()), y = bar.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void playingNow() throws Exception {
		start("Living Room", 10);
		tap(BrowseLibraryActivity.PLAYING_NOW_ID);
		PlayingNowActivity playing = host.waitFor(PlayingNowActivity.class, 10000);
		TextView title = playing.findViewById(R.id.PlayingTextView01);
		assertTrue(host.settle(() -> title.getText().toString().equals("Morning Light"), 10000));
		assertEquals("Ada Marsh", ((TextView)playing.findViewById(R.id.PlayingTextView02)).getText().toString());
		assertEquals("Tidewater", ((TextView)playing.findViewById(R.id.PlayingTextView03)).getText().toString());
		ImageView art = playing.findViewById(R.id.PlayingImageView);
		// Waits for the cover art to load as a bitmap 256 pixels wide.
		assertTrue(host.settle(() -> art.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable)art.getDrawable()).getBitmap().getWidth() == 256, 10000));

		// A tap at 0.38 of the rating bar's width must send Value=2, and the server must store 2.
		slide(playing.findViewById(R.id.PlayingRatingBar), 0.38f);
		assertTrue(requested("File/SetInfo?File=1001&Field=Rating&Value=2&"));
		assertEquals(2, server.rating(1001));

		playing.findViewById(R.id.List).performClick();
		// The third row is index 2 in the request, since the displayed numbers start at 1.
		row(R.id.PlaylistListView, "3. Ada Marsh \u25CF Harbour Song");
		assertTrue(requested("Playback/PlayByIndex?Index=2&Zone=10&"));
		assertEquals(2, server.zone(10).index());
		// Previous and Next are checked right after the click, with no settle, so those requests
		// complete before the click returns.
		playing.findViewById(R.id.Previous).performClick();
		assertEquals(1, server.zone(10).index());
		playing.findViewById(R.id.Next).performClick();
		assertEquals(2, server.zone(10).index());

		slide(playing.findViewById(R.id.SeekBar), 0.5f);
		assertTrue(requested("Playback/Position?Position="));
		// Adds up every position sent; the regex keeps the digits between "Position=" and
		// "&Zone=10&".
		long nSeek = server.requestLog().stream().filter(s -> s.contains("Position?Position=")).mapToLong(s -> Long.parseLong(s.replaceAll(".*Position=(\\d+)&Zone=10&.*", "$1"))).sum();
		assertTrue(nSeek >= 6000 && server.zone(10).positionMS() >= nSeek);
		playing.findViewById(R.id.Play).performClick();
		assertEquals(1, server.zone(10).state());
		playing.findViewById(R.id.Stop).performClick();
		assertEquals(0, server.zone(10).state());
		// After Stop, the second text line reads Stopped.
		assertTrue(host.settle(() -> AppHost.texts(playing.findViewById(R.id.PlayingTextView02)).equals("Stopped"), 10000));
	}

	@Test
	public void commands() throws Exception {
		start("Kitchen", 11);
		String[] commands = {"Next", "Previous", "Reshuffle", "Play / Pause", "Volume Up", "Volume Down", "Stop"};
		for (String strCommand : commands) {
			// Commands that close the list leave the root on top, so the list is reopened and its
			// order checked again.
			if (!(host.top() instanceof CommandsActivity)) {
				tap(BrowseLibraryActivity.COMMANDS_ID);
				assertEquals("Play / Pause\nPrevious\nNext\nStop\nVolume Up\nVolume Down\nReshuffle", AppHost.texts(host.waitFor(CommandsActivity.class, 5000).findViewById(R.id.CommandsListView)));
			}
			// The counter is read before each command so that Reshuffle can be shown to raise it
			// by exactly one.
			int nCounter = server.zone(11).changeCounter();
			row(R.id.CommandsListView, strCommand);
			switch (strCommand) {
			case "Next": assertEquals(1, server.zone(11).index()); break;
			case "Previous": assertEquals(0, server.zone(11).index()); break;
			case "Reshuffle":
				assertEquals(nCounter + 1, server.zone(11).changeCounter());
				// The shuffle keeps the playing file, 1001, first.
				assertEquals(1001, server.zone(11).playlist().get(0).intValue());
				break;
			case "Play / Pause": assertEquals(1, server.zone(11).state()); break;
			case "Volume Up":
				// Steps of 0.01 from 0.8, with the new level shown as a toast.
				assertEquals(0.81, server.zone(11).volume(), 1e-9);
				assertEquals("Volume: 81%", ShadowToast.getTextOfLatestToast());
				break;
			case "Volume Down": assertEquals(0.8, server.zone(11).volume(), 1e-9); break;
			case "Stop": assertEquals(0, server.zone(11).state()); break;
			}
			// The Volume commands keep the Commands list on top; every other command leaves it.
			assertTrue(host.settle(() -> strCommand.startsWith("Volume") == host.top() instanceof CommandsActivity, 5000));
		}
		// Zone 10 is untouched: empty playlist and volume 0.5.
		assertEquals(List.of(), server.zone(10).playlist());
		assertEquals(0.5, server.zone(10).volume(), 1e-9);
	}

	@Test
	public void theaterViewRemote() throws Exception {
		RemoteActivity remote = (RemoteActivity)start("Use device as Theater View remote", 10);
		View pad = remote.findViewById(R.id.ButtonsImageView);
		// Swipes of 0.2 inch send the arrow key of their main axis with Focus=1, even with the
		// small sideways drift of 0.02 or 0.01 inch.
		touch(pad, 0.2, 0, 0);
		touch(pad, -0.2, 0.02, 0);
		touch(pad, 0, 0.2, 0);
		touch(pad, 0.01, -0.2, 0);
		assertEquals(List.of("Right", "Left", "Down", "Up"), server.requestLog().stream()
				.filter(s -> s.startsWith("/MCWS/v1/Control/Key?Key=")).map(s -> s.replaceAll(".*Key=(\\w+)&Focus=1&.*", "$1")).toList());
		// A touch with no movement sends Enter.
		touch(pad, 0, 0, 0);
		assertEquals(1, count("Control/Key?Key=Enter&Focus=1&"));
		// Holding the centre for 1000 ms sends one MCC request plus one Enter without Focus.
		touch(pad, 0, 0, 1000);
		assertEquals(1, count("Control/MCC?Command=22001&Parameter=0&"));
		assertEquals(1, count("Control/Key?Key=Enter&"));
		// Holding a swipe down for 1100 ms keeps sending Down. The count of at least 4 includes
		// the earlier Down swipe, since the prefix matches both forms.
		touch(pad, 0, 0.2, 1100);
		assertTrue(count("Control/Key?Key=Down&") >= 4);
		// A cancelled touch stops the repeat: no further Down and no second MCC request over the
		// next 1100 ms.
		touch(pad, 0, 0.2, 0, MotionEvent.ACTION_CANCEL);
		long nDown = count("Control/Key?Key=Down&");
		host.run(1100);
		assertEquals(nDown, count("Control/Key?Key=Down&"));
		assertEquals(1, count("Control/MCC?Command=22001&Parameter=0&"));

		remote.findViewById(R.id.Next).performClick();
		assertEquals(1, server.zone(10).index());
		remote.findViewById(R.id.Play).performClick();
		assertEquals(1, server.zone(10).state());

		remote.findViewById(R.id.TitlebarTitleTextView).performClick();
		// DVD Menu sends its MCC request with Zone=-1 and returns to the remote.
		row(R.id.CommandsListView, "DVD Menu");
		assertTrue(requested("Control/MCC?Command=10033&Zone=-1&"));
		assertTrue(host.settle(() -> host.top() == remote, 5000));
		remote.findViewById(R.id.TitlebarTitleTextView).performClick();
		// Exit Remote Mode leaves for the mode list.
		row(R.id.CommandsListView, "Exit Remote Mode");
		assertTrue(host.waitFor(ModeActivity.class, 5000) != null);
	}

	@Test
	public void menuAndKeys() throws Exception {
		Activity root = start("Living Room", 10);
		root.findViewById(R.id.TitlebarMenuButton).performClick();
		ListView menu = host.waitFor(MenuActivity.class, 5000).findViewById(R.id.MenuListView);
		// The menu lists its title row, then Home, Mode, Commands and Options, in that order.
		assertTrue(host.settle(() -> AppHost.texts(menu).equals("Choose Action\nHome\nMode\nCommands\nOptions"), 5000));
		row(R.id.MenuListView, "Commands");
		host.waitFor(CommandsActivity.class, 5000).finish();
		assertTrue(host.settle(() -> host.top() == root, 5000));

		// The Menu key opens the same menu as the title bar button.
		root.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		host.waitFor(MenuActivity.class, 5000);
		row(R.id.MenuListView, "Options");
		host.waitFor(OptionsActivity.class, 5000).finish();
		assertTrue(host.settle(() -> host.top() == root, 5000));

		// The volume keys step zone 10 by 0.01 from 0.5, with a toast showing the new level.
		root.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(0.51, server.zone(10).volume(), 1e-9);
		assertEquals("Volume: 51%", ShadowToast.getTextOfLatestToast());
		root.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(0.5, server.zone(10).volume(), 1e-9);

		root.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		host.waitFor(SearchLibraryActivity.class, 5000).finish();
		assertTrue(host.settle(() -> host.top() == root, 5000));

		// The key press and the media button broadcast together must produce exactly one Next
		// request.
		root.onKeyDown(KeyEvent.KEYCODE_MEDIA_NEXT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
		new MediaButtonReceiver().onReceive(host.app, new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT)));
		assertEquals(1, count("Playback/Next?"));
		assertEquals(1, server.zone(10).index());
	}
}

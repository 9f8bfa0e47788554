/*
 * Checks two rules under Robolectric: how MainApplication.ProcessKey counts a MENU press that
 * arrives from two origins, and how PlaybackManager derives state, status and position from a stub
 * library server's playback info. A Clock moved by hand replaces the app's timers, so every
 * elapsed time in the assertions is exact.
 */
package quavavex.shared.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import quavavex.shared.core.ElapsedTime;
import quavavex.shared.core.MCWS;
import quavavex.shared.core.PlayerZone.EPlayerStates;
import quavavex.shared.core.VersionString;
import stub.LibraryServer;

@RunWith(RobolectricTestRunner.class)
public class ControlRulesTest {
	LibraryServer server;

	@After public void stop() { if (server != null) server.stop(); }

	/** A clock the test moves by hand. */
	static class Clock extends ElapsedTime {
		/**
		 * Elapsed time is nNow minus nStart, and reset pins nStart to the current nNow; with
		 * nStart 0 and nNow 3500, getElapsedMs returns 3500.
		 */
		long nNow, nStart;
		@Override public void reset() { nStart = nNow; }
		@Override public long getElapsedMs() { return nNow - nStart; }
	}

	@Test
	public void processKeyCountsAPressOnce() {
		Activity activity = Robolectric.buildActivity(CommandsActivity.class).create().get();
		ShadowActivity shadow = shadowOf(activity);
		MainApplication app = (MainApplication)activity.getApplication();
		Clock clock = new Clock();
		// With this clock in place, the test sets the gap between key presses exactly.
		app.m_LastKeyTime = clock;
		MainApplication.EKeyOrigin down = MainApplication.EKeyOrigin.KeyOrigin_KeyDown;
		MainApplication.EKeyOrigin button = MainApplication.EKeyOrigin.KeyOrigin_MediaButtonReceiver;

		assertTrue(app.ProcessKey(KeyEvent.KEYCODE_MENU, down));
		assertNotNull(shadow.getNextStartedActivity());
		// At 499 ms the same key from the media button receiver is handled but opens nothing. A
		// key-down after it still opens the menu, so the swallowed press does not become the last
		// counted press.
		clock.nNow = 499;
		assertTrue(app.ProcessKey(KeyEvent.KEYCODE_MENU, button));
		assertNull(shadow.getNextStartedActivity());
		assertTrue(app.ProcessKey(KeyEvent.KEYCODE_MENU, down));
		assertNotNull(shadow.getNextStartedActivity());
		assertTrue(app.ProcessKey(KeyEvent.KEYCODE_MENU, down));
		assertNotNull(shadow.getNextStartedActivity());
		// After 500 ms more the button press counts again. Straight after it, a key-down from the
		// other origin is swallowed, and a key the app does not handle returns false.
		clock.nNow += 500;
		assertTrue(app.ProcessKey(KeyEvent.KEYCODE_MENU, button));
		assertNotNull(shadow.getNextStartedActivity());
		assertFalse(app.ProcessKey(KeyEvent.KEYCODE_A, down));
		assertTrue(app.ProcessKey(KeyEvent.KEYCODE_MENU, down));
		assertNull(shadow.getNextStartedActivity());
	}

	@Test
	public void remotePositionAndStateCodes() throws Exception {
		server = new LibraryServer("--port", "0", "--library", "stubs/library.txt").start();
		MainApplication app = (MainApplication)RuntimeEnvironment.getApplication();
		assertTrue(app.GetMCWS().Connect("127.0.0.1:" + server.getPort(), LibraryServer.PROGRAM_NAME, new VersionString("15.0.164"), null));
		assertTrue(app.GetMCWS().CallFunction("Browse/Files?ID=12&Zone=11&Action=Play"));
		app.GetModeManager().UpdateModeList();
		assertTrue(app.GetModeManager().SetMode(ModeManager.EModes.Mode_PlayThere, 11));
		PlaybackManager playback = new PlaybackManager(app);
		Clock age = new Clock(), position = new Clock();
		// Replacing both timers lets the test set how old the cached response is and how long ago
		// the position was read.
		playback.m_PlaybackInfoResponseTime = age;
		playback.m_PlaybackInfoPlaybackPositionTime = position;

		MCWS.Response info = playback.GetPlaybackInfoResponse();
		assertEquals("11", info.GetResponseVariable("ZoneID"));
		assertEquals(EPlayerStates.PlayerState_Play, playback.GetPlayerState());
		info.SetResponseVariable("PositionMS", "60000");
		// While playing, the position is extrapolated: 60000 plus 3500 elapsed gives 63500. At
		// 25000 elapsed the expected result is 70000, not 85000.
		position.nNow = 3500;
		assertEquals(63500, playback.GetPositionMS());
		position.nNow = 25000;
		assertEquals(70000, playback.GetPositionMS());

		String[] codes = {"0", "1", "3", "7", "2"};
		EPlayerStates[] states = {EPlayerStates.PlayerState_Stop, EPlayerStates.PlayerState_Pause, EPlayerStates.PlayerState_Wait,
				EPlayerStates.PlayerState_Stop, EPlayerStates.PlayerState_Play};
		// Codes 0, 1, 3 and 2 map to Stop, Pause, Wait and Play, and 7 maps to Stop. Only Wait
		// sets the status text, and only Play moves the position past 60000.
		for (int z = 0; z < codes.length; z++) {
			info.SetResponseVariable("State", codes[z]);
			assertEquals(states[z], playback.GetPlayerState());
			assertEquals(codes[z].equals("3") ? "Working..." : "", playback.GetStatus());
			assertEquals(codes[z].equals("2") ? 70000 : 60000, playback.GetPositionMS());
		}

		// Setting the position sends a Playback/Position request and restarts extrapolation from
		// the new value, so one more second reads as 6000.
		playback.SetPositionMS(5000);
		assertTrue(server.requestLog().stream().anyMatch(s -> s.startsWith("/MCWS/v1/Playback/Position?Position=5000&")));
		assertEquals(5000, playback.GetPositionMS());
		position.nNow += 1000;
		assertEquals(6000, playback.GetPositionMS());

		// The response is reused up to 5000 ms of age and fetched again at 5001.
		age.nNow = 5000;
		assertTrue(playback.GetPlaybackInfoResponse() == info);
		age.nNow = 5001;
		assertNotSame(info, playback.GetPlaybackInfoResponse());
	}
}

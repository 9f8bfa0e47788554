/*
 * Robolectric tests that start a LibraryServer per test, drive the app through AppHost to play on
 * this device ("Here"), and check audio, video, image viewing, commands and the background
 * service. Each test must call browse (directly or through playAlbum) first, because it sets the
 * shared server, host and players fields that every other helper reads. Helpers find list rows by
 * their text, tap them and wait with host.settle. playing joins the PlaybackManager's state with
 * the newest MediaPlayer. The server's request log and played counts show what reached the server.
 */
package quavavex.shared.remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import quavavex.shared.core.ImageCache;
import quavavex.shared.core.ImageViewBackgroundLoader;
import quavavex.shared.core.PlayerZone.EPlayerStates;
import stub.LibraryServer;

/**
 * Runs under Robolectric, so activities, the MediaPlayer, the audio, power and telephony services
 * are all shadows that the test can inspect.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayHereJobsTest {
	/**
	 * The server and host are set by browse and stay null until it runs.
	 */
	LibraryServer server;
	AppHost host;
	/**
	 * Every MediaPlayer the app creates, in creation order, filled by the create listener set in
	 * browse.
	 */
	final List<MediaPlayer> players = new ArrayList<>();

	/**
	 * server is null when a test failed before browse started it, so there is nothing to stop.
	 */
	@After public void stop() { if (server != null) server.stop(); }

	/** Connects, picks "Here" and taps the given names from the browse root on. */
	void browse(String version, String... path) throws Exception {
		// Port 0 lets the system choose a free port, which is read back with getPort. The version
		// string changes the app's path: 17.0.100 leads to the web video player below.
		server = new LibraryServer("--port", "0", "--library", "stubs/library.txt", "--version", version).start();
		host = new AppHost();
		// A fresh process: the image cache is static and keyed by server-relative URLs.
		ReflectionHelpers.setStaticField(ImageViewBackgroundLoader.class, "s_Cache", new ImageCache());
		// Every source reports a 60000 ms duration and no preparation delay, so tracks prepare at
		// once and don't end during a test.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		host.choose(server.getPort(), "Here");
		host.waitFor(BrowseLibraryActivity.class, 10000);
		for (String name : path) {
			// The activity on top before the tap is remembered, and the loop waits until a
			// different one is on top. Each name must therefore open a new screen, or the assert
			// fails after 10 seconds.
			Activity browse = host.top();
			tap(loaded(host.top(BrowseLibraryActivity.class)), name);
			assertTrue(host.settle(() -> host.top() != browse, 10000));
		}
	}

	ListView files() {
		return (ListView)loaded(host.top(BrowseLibraryActivity.class));
	}

	AbsListView loaded(BrowseLibraryActivity browse) {
		GridView grid = browse.findViewById(R.id.BrowseGridView);
		ListView list = browse.findViewById(R.id.BrowseListView);
		// The adapter is set after the library answers, so this waits for whichever of the two
		// views gets one.
		assertTrue(host.settle(() -> grid.getAdapter() != null || list.getAdapter() != null, 10000));
		// If both views have adapters, the grid is used.
		return grid.getAdapter() != null ? grid : list;
	}

	void tap(AbsListView list, String text) {
		ListAdapter adapter = list.getAdapter();
		for (int z = 0; z < adapter.getCount(); z++) {
			// Matching is by prefix against all texts of the row, so the first row whose text
			// begins with the name wins. For example, "Salt Road" would also pick an earlier row
			// "Salt Road Blues".
			if (AppHost.texts(adapter.getView(z, null, list)).startsWith(text)) {
				list.performItemClick(null, z, adapter.getItemId(z));
				return;
			}
		}
		// Reached only when no row matched, which fails the test with the missing name.
		fail(text + " not listed");
	}

	static String source(MediaPlayer player) {
		// The shadow's data source object keeps the string in a private field named dataSource,
		// read here by reflection.
		return ReflectionHelpers.getField(shadowOf(player).getDataSource(), "dataSource");
	}

	boolean playing(int key) {
		PlaybackManager manager = host.app.GetPlaybackManager();
		// All three must hold: the manager is in the Play state, its current file has the key, and
		// the newest player is playing. The newest player is used because a new file can create a
		// new MediaPlayer.
		return manager.GetPlayerState() == EPlayerStates.PlayerState_Play && manager.GetCurrentFile().m_nKey == key
			&& players.get(players.size() - 1).isPlaying();
	}

	/** Plays album Tidewater (1001, 1002, 1003) here from its second file. */
	PlayingNowActivity playAlbum() throws Exception {
		browse("19.0.112", "Audio", "Ada Marsh", "Tidewater");
		tap(files(), "Salt Road");
		PlayingNowActivity now = host.waitFor(PlayingNowActivity.class, 10000);
		// A played count of 1 shows the server was told once about playback of file 1002.
		assertTrue(host.settle(() -> playing(1002) && server.playedCount(1002) == 1, 10000));
		return now;
	}

	void menu(String item) {
		Activity top = host.top();
		// The key goes straight to the top activity's onKeyDown, which opens MenuActivity.
		top.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		tap(host.waitFor(MenuActivity.class, 5000).findViewById(R.id.MenuListView), item);
		// Waiting until the menu is gone keeps the next step from tapping into it.
		assertTrue(host.settle(() -> host.top(MenuActivity.class) == null, 5000));
	}

	@Test
	public void playHereAudio() throws Exception {
		PlayingNowActivity now = playAlbum();
		assertTrue(AppHost.texts(now.getWindow().getDecorView()).contains("Salt Road\nAda Marsh"));
		// The app caches files under its external music directory, in "v1 - Medium", then the
		// artist and the album.
		File album = new File(now.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "v1 - Medium/Ada Marsh/Tidewater");
		File cache = new File(album, "Salt Road.mp3");
		List<String> all = Arrays.asList("Harbour Song.mp3", "Morning Light.mp3", "Salt Road.mp3");
		// list() is null until the folder exists. Sorting makes the comparison independent of
		// directory order. All three album files must be cached, not only the one playing.
		assertTrue(host.settle(() -> album.list() != null && all.equals(Arrays.stream(album.list()).sorted().toList()), 10000));
		byte[] bytes;
		// Downloads the same file straight from the server with the app's own token, to compare
		// with the cached copy byte for byte.
		try (var in = new URL(server.getBaseUrl() + "MCWS/v1/File/GetFile?File=1002&Token=" + host.app.GetMCWS().GetToken()).openStream()) {
			bytes = in.readAllBytes();
		}
		assertArrayEquals(bytes, Files.readAllBytes(cache.toPath()));
		// Either form is accepted: the cached file's path, or a localhost URL built from the
		// file's byte count and its cache path.
		assertTrue(Arrays.asList(cache.getPath(), "http://localhost:52199/" + bytes.length + "/" + cache).contains(source(players.get(0))));
		now.findViewById(R.id.Next).performClick();
		assertTrue(host.settle(() -> playing(1003) && server.playedCount(1003) == 1, 10000));
		// After 1003 comes 1001: playback wraps to the album's first file.
		now.findViewById(R.id.Next).performClick();
		assertTrue(host.settle(() -> playing(1001) && server.playedCount(1001) == 1, 10000));
	}

	@Test
	public void playHereVideo() throws Exception {
		browse("19.0.112", "Video");
		tap(files(), "Harbour at Dusk");
		assertNotNull(host.waitFor(VideoPlaybackActivity.class, 10000));
		assertTrue(host.settle(() -> playing(1011) && server.playedCount(1011) == 1, 10000));
		String url = source(players.get(players.size() - 1));
		// The video is streamed as HLS from the m3u8 endpoint with the token, and it starts at
		// 0.0.
		assertTrue(url, url.startsWith(server.getBaseUrl() + "MCWS/v1/File/GetFile.m3u8?File=1011&") && url.contains("&HLS=1&Token=") && url.endsWith("&Start=0.0"));
	}

	@Test
	public void playHereVideoOnOldServer() throws Exception {
		PackageInfo flash = new PackageInfo();
		flash.packageName = "com.adobe.flashplayer";
		flash.applicationInfo = new ApplicationInfo();
		flash.applicationInfo.packageName = flash.packageName;
		browse("17.0.100", "Video");
		// The package is installed after browsing but before the tap, so it is present when the
		// app chooses how to play the video.
		shadowOf(host.app.getPackageManager()).installPackage(flash);
		tap(files(), "Harbour at Dusk");
		WebVideoPlaybackActivity web = host.waitFor(WebVideoPlaybackActivity.class, 10000);
		WebView view = (WebView)ReflectionHelpers.getField(web, "m_WebView");
		// m_WebView is private, so it is read by reflection.
		assertEquals(server.getBaseUrl() + "WebPlay/play_flash_simple.html?File=1011&Token=" + host.app.GetMCWS().GetToken(), shadowOf(view).getLastLoadedUrl());

		// Only the server's own login challenge is answered with its credentials.
		List<String> answers = new ArrayList<>();
		for (String strHost : List.of("127.0.0.1", "elsewhere.example")) {
			shadowOf(view).getWebViewClient().onReceivedHttpAuthRequest(view, new HttpAuthHandler() {
				@Override public void proceed(String strUser, String strPassword) { answers.add(strHost + " proceed"); }
				@Override public void cancel() { answers.add(strHost + " cancel"); }
			}, strHost, "realm");
		}
		// The expected list also checks the order, and that each challenge got exactly one answer.
		assertEquals(List.of("127.0.0.1 proceed", "elsewhere.example cancel"), answers);
	}

	@Test
	public void commandsActLocally() throws Exception {
		PlayingNowActivity now = playAlbum();
		AudioManager audio = (AudioManager)now.getSystemService(Context.AUDIO_SERVICE);
		int nVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		PlaybackManager manager = host.app.GetPlaybackManager();
		command("Play / Pause");
		assertTrue(host.settle(() -> manager.GetPlayerState() == EPlayerStates.PlayerState_Pause && !players.get(0).isPlaying(), 5000));
		command("Play / Pause");
		assertTrue(host.settle(() -> playing(1002), 5000));
		command("Next");
		assertTrue(host.settle(() -> playing(1003), 10000));
		command("Previous");
		// Previous returns to 1002, which the server now counts as played twice.
		assertTrue(host.settle(() -> playing(1002) && server.playedCount(1002) == 2, 10000));
		command("Volume Up");
		assertEquals(nVolume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		command("Volume Down");
		assertEquals(nVolume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Reshuffle keeps all 3 entries and moves the current file, 1002, to position 0.
		command("Reshuffle");
		assertEquals(0, manager.GetPlaylistPosition());
		assertEquals(1002, manager.GetCurrentFile().m_nKey);
		assertEquals(3, manager.GetPlaylist().GetSize());
		command("Stop");
		assertTrue(host.settle(() -> manager.GetPlayerState() == EPlayerStates.PlayerState_Stop && !players.get(0).isPlaying(), 5000));
		// Matches any /Playback/ request other than Zones (".../Playback/Next" matches,
		// ".../Playback/Zones" does not). So none of these commands went to the server.
		assertFalse(server.requestLog().stream().anyMatch(r -> r.matches(".*/Playback/(?!Zones).*")));
	}

	void command(String name) {
		// The menu is opened only when the commands screen is not already on top, so repeated
		// commands reuse it.
		if (host.top(CommandsActivity.class) == null)
			menu("Commands");
		CommandsActivity commands = host.waitFor(CommandsActivity.class, 5000);
		tap(commands.findViewById(R.id.CommandsListView), name);
		// Runs posted work. Callers still settle for changes that take longer, such as a track
		// change.
		host.pump();
	}

	@Test
	public void serviceFollowsPlayback() throws Exception {
		PlayingNowActivity now = playAlbum();
		PlaybackManager manager = host.app.GetPlaybackManager();
		MainService service = host.app.GetService();
		AudioManager audio = (AudioManager)now.getSystemService(Context.AUDIO_SERVICE);
		ShadowAudioManager.AudioFocusRequest focus = shadowOf(audio).getLastAudioFocusRequest();
		assertEquals(AudioManager.AUDIOFOCUS_GAIN, focus.durationHint);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		// Only the lower 16 bits, the lock's level, are compared, so added flag bits don't affect
		// the check.
		assertEquals(PowerManager.PARTIAL_WAKE_LOCK, (int)ReflectionHelpers.getField(lock, "mFlags") & 0xffff);
		Object metadata = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "m_MediaButtonReceiver"), "mBluetoothMetadata");
		Bundle bundle = ReflectionHelpers.getField(ReflectionHelpers.getField(metadata, "mClient"), "mMetadata");
		// The metadata bundle is keyed by the retriever's integer key turned into a string.
		assertEquals("Salt Road", bundle.getString("" + MediaMetadataRetriever.METADATA_KEY_TITLE));

		host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		assertTrue(host.settle(() -> manager.GetPlayerState() == EPlayerStates.PlayerState_Pause && !players.get(0).isPlaying(), 5000));
		assertFalse(lock.isHeld());
		now.findViewById(R.id.Play).performClick();
		assertTrue(host.settle(() -> playing(1002), 5000));

		ShadowTelephonyManager phone = shadowOf((TelephonyManager)now.getSystemService(Context.TELEPHONY_SERVICE));
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertTrue(host.settle(() -> manager.GetPlayerState() == EPlayerStates.PlayerState_Pause, 5000));
		// Taking the call keeps playback paused. Only the return to idle at 250 resumes it.
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		host.pump();
		assertEquals(EPlayerStates.PlayerState_Pause, manager.GetPlayerState());
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(host.settle(() -> playing(1002), 5000));

		now.findViewById(R.id.Stop).performClick();
		// Stop gives up audio focus and lets go of the wake lock.
		assertTrue(host.settle(() -> shadowOf(audio).getLastAbandonedAudioFocusListener() != null, 5000));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		// Destroyed, the service leaves no timer behind.
		Timer timer = ReflectionHelpers.getField(service, "m_Timer");
		service.onDestroy();
		// java.util.Timer throws IllegalStateException when scheduling on a cancelled timer, so
		// this proves onDestroy cancelled it.
		assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() { @Override public void run() {} }, 0));
	}

	@Test
	public void imageViewer() throws Exception {
		browse("19.0.112", "Images");
		ImagePlaybackActivity images = host.waitFor(ImagePlaybackActivity.class, 10000);
		ImageSwitcher switcher = images.findViewById(R.id.PlaybackImageSwitcher);
		Gallery gallery = images.findViewById(R.id.PlaybackImageGallery);
		assertEquals(2, gallery.getAdapter().getCount());
		assertEquals(View.VISIBLE, gallery.getVisibility());
		// The first image needs both a drawable in the switcher and a request for file 1021.
		assertTrue(host.settle(() -> shown(switcher, null) != null && requested("File/GetFile?File=1021&"), 10000));
		Drawable first = shown(switcher, null);
		// The first touch hides the gallery. After the second, the switcher shows a drawable other
		// than the first one and file 1022 was fetched.
		touch(switcher);
		assertEquals(View.GONE, gallery.getVisibility());
		touch(switcher);
		assertTrue(host.settle(() -> shown(switcher, first) != null && requested("File/GetFile?File=1022&"), 10000));
		// A Medium thumbnail of 1022 was also requested.
		assertTrue(requested("&File=1022&ThumbnailSize=Medium"));
		// Robolectric's WallpaperManager shadow needs SDK 36 classes, so the system's side is stood in here.
		List<Bitmap> wallpapers = new ArrayList<>();
		// mBase is ContextWrapper's private field. The replacement wraps the old base, so every
		// call except setWallpaper still goes through.
		ReflectionHelpers.setField(ContextWrapper.class, images, "mBase", new ContextWrapper(images.getBaseContext()) {
			@Override public void setWallpaper(Bitmap bitmap) { wallpapers.add(bitmap); }
		});
		menu("Set as Wallpaper");
		assertEquals("Success", ShadowToast.getTextOfLatestToast());
		// The wallpaper must equal the bitmap of the image shown now, the second one.
		assertEquals(((BitmapDrawable)shown(switcher, first)).getBitmap(), wallpapers.get(0));
	}

	boolean requested(String part) {
		return server.requestLog().stream().anyMatch(r -> r.contains(part));
	}

	/** The image the switcher holds other than the given one. */
	static Drawable shown(ImageSwitcher switcher, Drawable other) {
		// Returns the first child whose drawable is not null and not the given one. Passing null
		// returns any loaded image.
		for (int z = 0; z < switcher.getChildCount(); z++) {
			Drawable drawable = ((ImageView)switcher.getChildAt(z)).getDrawable();
			if (drawable != null && drawable != other)
				return drawable;
		}
		return null;
	}

	void touch(View view) {
		// Touches at x 10 and just below nine tenths of the height: for a 200-pixel view, y is
		// 181. Down and event times are 0, and no meta keys are set.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, view.getHeight() * 0.9f + 1, 0));
		host.pump();
	}
}

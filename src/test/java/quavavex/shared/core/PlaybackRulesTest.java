/*
 * Exercises the core playback rules under Robolectric. It covers playlist stepping with and
 * without repeat, inserting and reshuffling files, how MediaFile builds playback URLs from Options
 * and the server version, stopping a zone whose player fails, cache file naming, resuming a
 * partial download, cache cleaning, and streaming a file that is still being written. Tests that
 * need a server start a LibraryServer on a free port through connect, and stop() shuts every such
 * server down after the test. Options is one shared object, so several tests set the options their
 * assertions depend on before checking.
 */
package quavavex.shared.core;

import static org.junit.Assert.*;

import android.media.MediaPlayer;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import stub.LibraryServer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {
	/**
	 * Each test gets a fresh directory, deleted afterwards, which serves as the cache folder root.
	 */
	@Rule public TemporaryFolder temp = new TemporaryFolder();
	/**
	 * Every server that connect starts is kept here so that stop() can shut it down even when an
	 * assertion failed partway through the test.
	 */
	final List<LibraryServer> servers = new ArrayList<>();

	@After public void stop() { servers.forEach(LibraryServer::stop); }

	/**
	 * Port 0 lets the system pick a free port. The server reports the given version, is registered
	 * for shutdown, and a new MCWS connects to it over loopback; a failed connect fails the test
	 * here.
	 */
	MCWS connect(String version) throws Exception {
		LibraryServer server = new LibraryServer("--port", "0", "--library", "stubs/library.txt", "--version", version).start();
		servers.add(server);
		MCWS mcws = new MCWS();
		assertTrue(mcws.Connect("127.0.0.1:" + server.getPort(), LibraryServer.PROGRAM_NAME, new VersionString("15.0.164"), null));
		return mcws;
	}

	/**
	 * Only key, media type, artist, album and name are set; every other field keeps the MediaFile
	 * default.
	 */
	static MediaFile file(int key, String type, String artist, String album, String name) {
		MediaFile file = new MediaFile();
		file.m_nKey = key;
		file.m_strMediaType = type;
		file.m_strArtist = artist;
		file.m_strAlbum = album;
		file.m_strName = name;
		return file;
	}

	/**
	 * SetFiles with both flags false replaces the contents. As playlistAddsNextToPlayAfterCurrent
	 * shows, that leaves the position at -1.
	 */
	static Playlist playlist(int... keys) {
		ArrayList<MediaFile> files = new ArrayList<>();
		for (int key : keys)
			files.add(file(key, "Audio", "", "", ""));
		Playlist playlist = new Playlist();
		playlist.SetFiles(files, false, false);
		return playlist;
	}

	/**
	 * Keys in playlist order, for comparing with an expected order.
	 */
	static List<Integer> keys(Playlist playlist) {
		return playlist.GetFiles().stream().map(f -> f.m_nKey).collect(Collectors.toList());
	}

	@Test
	public void playlistIncrementWrapsOnlyWithRepeat() {
		Playlist playlist = playlist(1, 2, 3, 4, 5);
		// With repeat mode 1, stepping wraps modulo the size. From 4, +1 gives 0; from 0, -1 gives
		// 4, and -7 gives 3 (-7 mod 5).
		Options.get().setRepeatMode(1);
		playlist.SetPosition(4);
		assertEquals(0, playlist.GetIncrementPosition(1));
		assertEquals(1, playlist.GetIncrementFile(1).m_nKey);
		playlist.SetPosition(0);
		assertEquals(4, playlist.GetIncrementPosition(-1));
		assertEquals(3, playlist.GetIncrementPosition(-7));
		// With repeat mode 0, any target outside 0..size-1 gives -1 and GetIncrementFile gives
		// null, while in-range targets are returned as is (0 + 2 = 2). An empty playlist gives -1
		// even for +1.
		Options.get().setRepeatMode(0);
		assertEquals(-1, playlist.GetIncrementPosition(-1));
		assertEquals(2, playlist.GetIncrementPosition(2));
		playlist.SetPosition(4);
		assertEquals(-1, playlist.GetIncrementPosition(1));
		assertNull(playlist.GetIncrementFile(1));
		assertEquals(-1, playlist(new int[0]).GetIncrementPosition(1));
	}

	@Test
	public void playlistAddsNextToPlayAfterCurrent() {
		Playlist playlist = playlist(1, 2, 3);
		ArrayList<MediaFile> more = playlist(8, 9).GetFiles();
		// Inserting after the current position while the position is -1 puts the new files at the
		// front.
		playlist.SetFiles(more, false, true);
		assertEquals(Arrays.asList(8, 9, 1, 2, 3), keys(playlist));
		// Position 3 holds key 2, so 8 and 9 go in at index 4, before key 3.
		playlist.SetPosition(3);
		playlist.SetFiles(more, false, true);
		assertEquals(Arrays.asList(8, 9, 1, 2, 8, 9, 3), keys(playlist));
		// The first flag appends at the end and leaves the position at 3.
		playlist.SetFiles(more, true, false);
		assertEquals(Arrays.asList(8, 9, 1, 2, 8, 9, 3, 8, 9), keys(playlist));
		assertEquals(3, playlist.GetPosition());
		// With both flags false the list is replaced and the position resets to -1.
		playlist.SetFiles(more, false, false);
		assertEquals(Arrays.asList(8, 9), keys(playlist));
		assertEquals(-1, playlist.GetPosition());
	}

	@Test
	public void reshuffleKeepsCurrentFileFirst() {
		Playlist playlist = playlist(1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
		// Position 6 holds key 7, which the shuffle must move to index 0, setting the position to
		// 0.
		playlist.SetPosition(6);
		playlist.Reshuffle();
		assertEquals(0, playlist.GetPosition());
		assertEquals(7, playlist.GetCurrentFile().m_nKey);
		List<Integer> keys = keys(playlist);
		// Sorting the shuffled keys proves they are a permutation of 1..10, with nothing lost or
		// duplicated.
		keys.sort(null);
		assertEquals(keys(playlist(1, 2, 3, 4, 5, 6, 7, 8, 9, 10)), keys);
		// With no current file the shuffle keeps the position at -1 and all ten files.
		playlist.SetPosition(-1);
		playlist.Reshuffle();
		assertEquals(-1, playlist.GetPosition());
		assertEquals(10, playlist.GetSize());
	}

	@Test
	public void playbackUrlsFollowOptionsAndServer() throws Exception {
		MCWS mcws = connect("19.0.112");
		// Every URL ends with this tail, which carries the device's Android release unless an
		// explicit name is passed, as in the ChromeCast call below.
		String tail = "&Playback=2&AndroidVersion=" + Build.VERSION.RELEASE;
		Options.get().setAudioQuality("High");
		Options.get().setVideoQuality("Low");
		MediaFile audio = file(1002, "Audio", "Ada Marsh", "Tidewater", "Salt Road");
		// With the first flag true the URL is relative to MCWS/v1 and has no token. With it false,
		// as on the next line, it is absolute and ends with the session token.
		assertEquals("File/GetFile?File=1002&Conversion=Android&Quality=High" + tail, audio.GetPlaybackURL(mcws, true, true));
		assertEquals(mcws.GetURL() + "MCWS/v1/File/GetFile?File=1002&Conversion=Android&Quality=High" + tail + "&Token=" + mcws.GetToken(), audio.GetPlaybackURL(mcws, false, false));
		// An image URL gets no Quality parameter.
		assertEquals("File/GetFile?File=1021&Conversion=Android" + tail, file(1021, "Image", "", "", "").GetPlaybackURL(mcws, true, false));
		MediaFile video = file(1011, "Video", "", "", "Harbour at Dusk");
		// A video URL, while HTTP live streaming is not turned off, uses GetFile.m3u8 and ends
		// with &HLS=1.
		assertEquals("File/GetFile.m3u8?File=1011&Conversion=Android&Quality=Low" + tail + "&HLS=1", video.GetPlaybackURL(mcws, true, false));
		Options.get().setHTTPLiveStreaming(false);
		assertEquals("File/GetFile?File=1011&Conversion=Android&Quality=Low" + tail, video.GetPlaybackURL(mcws, true, false));
		// With the option off, passing an explicit name still produces the m3u8 form, and that
		// name replaces the Android release in the tail.
		assertEquals("File/GetFile.m3u8?File=1011&Conversion=Android&Quality=Low&Playback=2&AndroidVersion=ChromeCast&HLS=1", video.GetPlaybackURL(mcws, true, false, "ChromeCast"));
		Options.get().setHTTPLiveStreaming(true);
		// With the option back on, a server reporting 19.0.111 gets the plain GetFile form, while
		// 19.0.112 above got m3u8.
		assertEquals("File/GetFile?File=1011&Conversion=Android&Quality=Low" + tail, video.GetPlaybackURL(connect("19.0.111"), true, false));
	}

	@Test
	public void directUrlsArePlayedAsGiven() {
		MediaFile direct = file(5, "Audio", "", "", "Stream");
		direct.m_strFilename = "http://127.0.0.1:8000/stream.mp3";
		// A file whose filename is already a URL is returned unchanged when the absolute form is
		// asked for, and as an empty string when the relative form is asked for. A local path
		// behaves the same way even with a null MCWS.
		assertEquals(direct.m_strFilename, direct.GetPlaybackURL(new MCWS(), false, false));
		assertEquals("", direct.GetPlaybackURL(new MCWS(), true, true));
		direct.m_strFilename = "Music/local.mp3";
		assertEquals("Music/local.mp3", direct.GetPlaybackURL(null, false, false));
		assertEquals("", direct.GetPlaybackURL(null, true, true));
	}

	@Test
	public void stopEndsStoppedWhenPlayerRefuses() {
		List<MediaPlayer> players = new ArrayList<>();
		// The listener records each MediaPlayer the zone creates. EMULATE makes calls made in an
		// invalid state fail as they would on a device instead of being ignored.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			players.add(player);
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		});
		PlayerZone zone = new PlayerZone(new MCWS(), temp.getRoot() + File.separator);
		// Releasing the zone's first player makes Stop's calls on it fail. The zone must still
		// report the Stop state.
		players.get(0).release();
		zone.Stop();
		assertEquals(PlayerZone.EPlayerStates.PlayerState_Stop, zone.GetPlayerState(true));
	}

	@Test
	public void cacheNamesAreCleanedPaths() throws Exception {
		Options.get().setCacheDownloadAhead(0);
		String folder = temp.getRoot() + File.separator;
		PlaybackDownloader downloader = new PlaybackDownloader(new MCWS(), folder);
		MediaFile odd = file(7, "Audio", "AC/DC", "Who: \"Me\" <x>|*?", "1/2 Time");
		MediaFile unnamed = file(42, "Audio", "", "", "");
		// No file exists in the cache yet, so the lookup gives null.
		assertNull(downloader.getCacheFile(odd));
		// The path is artist/album/name.mp3 under "v1 - Medium", with each of / : " < > | * ?
		// replaced by an underscore. For example, "Who: \"Me\" <x>|*?" becomes "Who_ _Me_ _x____".
		String strOdd = folder + "v1 - Medium/AC_DC/Who_ _Me_ _x____/1_2 Time.mp3";
		// Blank tags become Unknown Artist and Unknown Album, and a blank name becomes "Unknown
		// Track" followed by the key.
		String strUnnamed = folder + "v1 - Medium/Unknown Artist/Unknown Album/Unknown Track 42.mp3";
		for (String name : new String[] { strOdd, strUnnamed }) {
			new File(name).getParentFile().mkdirs();
			new File(name).createNewFile();
		}
		assertEquals(strOdd, downloader.getCacheFile(odd));
		assertEquals(strUnnamed, downloader.getCacheFile(unnamed));
		// A .tmp file next to a cache file marks it as incomplete, so the lookup gives null again.
		new File(strOdd + ".tmp").createNewFile();
		assertNull(downloader.getCacheFile(odd));
		// A video gives null here, since no such video file exists in the cache.
		assertNull(downloader.getCacheFile(file(1011, "Video", "", "", "Harbour at Dusk")));
	}

	@Test
	public void partialDownloadResumes() throws Exception {
		MCWS mcws = connect("19.0.112");
		byte[] bytes;
		// Reads the whole file straight from the server, giving the reference bytes for the final
		// comparison.
		try (InputStream in = new URL(mcws.GetFunctionURL("File/GetFile?File=1002")).openStream()) {
			bytes = in.readAllBytes();
		}
		String folder = temp.getRoot() + File.separator;
		File cache = new File(folder + "v1 - Medium/Ada Marsh/Tidewater/Salt Road.mp3");
		cache.getParentFile().mkdirs();
		// Leaves half the bytes plus a .tmp marker, the state an interrupted download leaves
		// behind.
		Files.write(cache.toPath(), Arrays.copyOf(bytes, bytes.length / 2));
		File marker = new File(cache + ".tmp");
		marker.createNewFile();
		String url = new PlaybackDownloader(mcws, folder).getCacheFile(file(1002, "Audio", "Ada Marsh", "Tidewater", "Salt Road"));
		// The result is either the cache path itself or a loopback URL of the form length/path,
		// the same shape the streamer test requests.
		assertTrue(url, Arrays.asList(cache.getPath(), "http://localhost:52199/" + bytes.length + "/" + cache).contains(url));
		// Removal of the marker signals that the resumed download has finished; the test waits up
		// to 10 s for it.
		long nEnd = System.currentTimeMillis() + 10000;
		while (marker.exists() && System.currentTimeMillis() < nEnd)
			Thread.sleep(10);
		assertFalse(marker.exists());
		assertArrayEquals(bytes, Files.readAllBytes(cache.toPath()));
	}

	@Test
	public void cleanerKeepsNewestTenAndLimitsSize() throws Exception {
		File root = temp.getRoot();
		List<File> files = new ArrayList<>();
		for (int z = 0; z < 12; z++) {
			files.add(new File(root, "v1 - Medium/Artist " + z + "/Album/" + z + ".mp3"));
			files.get(z).getParentFile().mkdirs();
			// Sizes in bytes: file 0 is 100 MiB (100 << 20 = 104,857,600), file 1 is 1 KiB and the
			// rest are 45 MiB each, about 550 MiB in all. File 0 is the oldest.
			sparse(files.get(z), z == 0 ? 100 << 20 : z == 1 ? 1024 : 45 << 20, z);
		}
		File partial = new File(files.get(0) + ".tmp");
		partial.createNewFile();
		PlaybackDownloader downloader = new PlaybackDownloader(new MCWS(), root + File.separator);
		// The first pass deletes only the oldest file, the 100 MiB one. The small file 1 survives,
		// and so does the .tmp of an in-progress download.
		downloader.new CacheCleaner().Clean(root.getPath());
		assertFalse(files.get(0).exists());
		assertTrue(files.get(1).exists());
		assertTrue(partial.exists());
		for (int z = 2; z < 12; z++)
			sparse(files.get(z), 60 << 20, z);
		downloader.new CacheCleaner().Clean(root.getPath());
		assertFalse(new File(root, "v1 - Medium/Artist 1").exists());
		assertTrue(files.subList(2, 12).stream().allMatch(File::exists));
	}

	/** A sparse file of the given length, modified a minute after the one before. */
	static void sparse(File file, long nLength, int nOrder) throws Exception {
		// setLength extends the file without writing data, so large sizes cost little time or disk
		// on file systems that support sparse files.
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			raf.setLength(nLength);
		}
		// A fixed base plus one minute per order, so order 3 is three minutes newer than order 0.
		// A higher index means a newer file.
		file.setLastModified(1_000_000_000_000L + nOrder * 60_000L);
	}

	@Test
	public void streamerServesGrowingFile() throws Exception {
		new CacheStreamer().start();
		byte[] bytes = new byte[300_000];
		// A fixed seed makes the 300,000 bytes the same on every run.
		new Random(7).nextBytes(bytes);
		File file = new File(temp.getRoot(), "Growing File.mp3");
		long nEnd = System.currentTimeMillis() + 5000;
		// Polls up to 5 s until the streamer accepts a connection, so the request below does not
		// race its startup.
		while (true) {
			try (Socket probe = new Socket("127.0.0.1", CacheStreamer.PORT)) {
				break;
			} catch (Exception e) {
				assertTrue(System.currentTimeMillis() < nEnd);
				Thread.sleep(10);
			}
		}
		// Writes five 60,000-byte chunks 40 ms apart, so the file keeps growing while the streamer
		// reads it.
		Thread writer = new Thread(() -> {
			try (FileOutputStream out = new FileOutputStream(file)) {
				for (int z = 0; z < bytes.length; z += 60_000) {
					Thread.sleep(40);
					out.write(bytes, z, 60_000);
					out.flush();
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		writer.start();
		// The path is /total length/file path. Content-Length must equal that total rather than
		// the file's size at request time, and the body must end up holding every byte.
		HttpURLConnection connection = (HttpURLConnection)new URL("http://localhost:" + CacheStreamer.PORT + "/" + bytes.length + "/" + file).openConnection();
		assertEquals(bytes.length, connection.getContentLengthLong());
		try (InputStream in = connection.getInputStream()) {
			assertArrayEquals(bytes, in.readAllBytes());
		}
		writer.join();
	}
}

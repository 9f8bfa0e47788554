package quavavex.shared.core;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Serves files that are still downloading to local players, so playback can start before the
 * download ends. Requests look like "http://localhost:52199/<total bytes>/<cache file path>", as
 * handed out by PlaybackDownloader.getCacheFile.
 */
public class CacheStreamer extends Thread {

	private static final String TAG = "CacheStreamer";

	static final int PORT = 52199;
	// Give up when the file has not grown for this long
	static final int STALL_TIMEOUT_MS = 30000;

	public CacheStreamer() {
		setDaemon(true);
	}

	/**
	 * Accepts clients forever, each on its own thread. If the port is already taken (another
	 * streamer in this process) this thread just ends and the other one serves.
	 */
	@Override
	public void run() {
		ServerSocket server;
		try {
			server = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
		} catch( Exception e ) {
			Log.w(TAG, "Unable to listen on port " + PORT, e);
			return;
		}

		while( true ) {
			try {
				Socket client = server.accept();
				new ClientThread(client).start();
			} catch( Exception e ) {
				Log.e(TAG, "Exception accepting client", e);
			}
		}
	}

	private class ClientThread extends Thread {

		private Socket m_Socket;

		ClientThread( Socket socket ) {
			m_Socket = socket;
			setDaemon(true);
		}

		/**
		 * The path is sent unencoded, so it is everything between "GET " and the last " HTTP/",
		 * e.g. "GET /5000000//sdcard/Cache/A B.mp3 HTTP/1.1".
		 */
		@Override
		public void run() {
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(m_Socket.getInputStream(), "UTF-8"));
				String strRequest = reader.readLine();
				// Skip the headers
				String strLine = reader.readLine();
				while( strLine != null && strLine.length() > 0 )
					strLine = reader.readLine();

				if( strRequest != null && strRequest.startsWith("GET ") ) {
					int nEnd = strRequest.lastIndexOf(" HTTP/");
					if( nEnd > 4 ) {
						// "/<total>/<path>"
						String strPath = strRequest.substring(4, nEnd);
						int nSlash = strPath.indexOf('/', 1);
						long nTotalBytes = Long.parseLong(strPath.substring(1, nSlash));
						String strFilename = strPath.substring(nSlash + 1);
						Send(new File(strFilename), nTotalBytes, m_Socket.getOutputStream());
					}
				}
			} catch( Exception e ) {
				// Bad request or client disconnected
			} finally {
				try { m_Socket.close(); } catch( Exception e ) {}
			}
		}

		/**
		 * Sends the file with the full total as Content-Length, waiting for the download to write
		 * more until all of it is sent or it stops growing for STALL_TIMEOUT_MS.
		 */
		private void Send( File file, long nTotalBytes, OutputStream os ) throws Exception {
			String strHeader = "HTTP/1.1 200 OK\r\n" +
					"Content-Type: audio/mpeg\r\n" +
					"Content-Length: " + nTotalBytes + "\r\n" +
					"Connection: close\r\n" +
					"\r\n";
			os.write(strHeader.getBytes("US-ASCII"));
			os.flush();

			FileInputStream is = null;
			try {
				ElapsedTime timeWaiting = new ElapsedTime();
				byte[] buffer = new byte[64 * 1024];
				long nSentBytes = 0;
				while( nSentBytes < nTotalBytes ) {
					int nBytes = 0;
					// The download may not have created the file yet
					if( is == null && file.exists() )
						is = new FileInputStream(file);
					if( is != null )
						nBytes = is.read(buffer, 0, (int)Math.min(buffer.length, nTotalBytes - nSentBytes));

					if( nBytes > 0 ) {
						os.write(buffer, 0, nBytes);
						nSentBytes += nBytes;
						timeWaiting.reset();
					} else {
						if( timeWaiting.getElapsedMs() > STALL_TIMEOUT_MS ) {
							Log.w(TAG, "Cache file stopped growing: " + file);
							break;
						}
						Thread.sleep(50);
					}
				}
				os.flush();
			} finally {
				if( is != null )
					is.close();
			}
		}
	}
}

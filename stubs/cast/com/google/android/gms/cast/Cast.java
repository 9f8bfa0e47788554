// Stand-in for a Cast device and Google Play services: offline, no real Play services behind it.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

public final class Cast
{
	public static final Api<CastOptions> API = new Api<CastOptions>();

	private Cast() {}

	/** The stand-in device never drops the application, so this is never called. */
	public static class Listener
	{
		public void onApplicationDisconnected(int statusCode) {}
	}

	public interface MessageReceivedCallback
	{
		void onMessageReceived(CastDevice castDevice, String namespace, String message);
	}

	public static final class CastOptions
	{
		private CastOptions() {}

		public static Builder builder(CastDevice castDevice, Listener castListener)
		{
			return new Builder();
		}

		public static final class Builder
		{
			private Builder() {}

			public CastOptions build()
			{
				return new CastOptions();
			}
		}
	}

	public static final class ApplicationConnectionResult
	{
		private final Status status;
		private final String sessionId;

		ApplicationConnectionResult(Status status, String sessionId)
		{
			this.status = status;
			this.sessionId = sessionId;
		}

		public Status getStatus()
		{
			return status;
		}

		public String getSessionId()
		{
			return sessionId;
		}
	}

	public static final class CastApi
	{
		private static int sessionCount;

		private CastApi() {}

		/** Succeeds with a new session id while the client is connected, fails otherwise. */
		public static PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId, boolean relaunchIfRunning)
		{
			boolean ok = client != null && client.isConnected();
			String sessionId = ok ? "stand-in-session-" + (++sessionCount) : null;
			return new PendingResult<ApplicationConnectionResult>(new ApplicationConnectionResult(new Status(ok ? 0 : 1), sessionId));
		}

		public static PendingResult<Status> stopApplication(GoogleApiClient client, String sessionId)
		{
			return new PendingResult<Status>(new Status(0));
		}

		/** The stand-in device sends no messages: RemoteMediaPlayer keeps its own status. */
		public static void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks) throws IOException
		{
		}
	}
}

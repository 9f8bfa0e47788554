// Stand-in for a Cast device and Google Play services: offline, no real Play services behind it.
package com.google.android.gms.cast;

public final class MediaInfo
{
	public static final int STREAM_TYPE_BUFFERED = 1;

	private final String contentId;
	private String contentType;
	private int streamType;
	private MediaMetadata metadata;
	/** Milliseconds; 0 or less means unknown, and such media never finishes on its own. */
	long streamDuration;

	private MediaInfo(String contentId)
	{
		this.contentId = contentId;
	}

	public static final class Builder
	{
		private final MediaInfo info;

		public Builder(String contentId)
		{
			info = new MediaInfo(contentId);
		}

		public Builder setContentType(String contentType)
		{
			info.contentType = contentType;
			return this;
		}

		public Builder setStreamType(int streamType)
		{
			info.streamType = streamType;
			return this;
		}

		public Builder setStreamDuration(long durationMS)
		{
			info.streamDuration = durationMS;
			return this;
		}

		public Builder setMetadata(MediaMetadata metadata)
		{
			info.metadata = metadata;
			return this;
		}

		public MediaInfo build()
		{
			return info;
		}
	}
}

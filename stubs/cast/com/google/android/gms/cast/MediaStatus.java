// Stand-in for a Cast device and Google Play services: offline, no real Play services behind it.
package com.google.android.gms.cast;

/** The one status a RemoteMediaPlayer keeps; the player brings it up to date before handing it out. */
public final class MediaStatus
{
	public static final int PLAYER_STATE_UNKNOWN = 0;
	public static final int PLAYER_STATE_IDLE = 1;
	public static final int PLAYER_STATE_PLAYING = 2;
	public static final int PLAYER_STATE_PAUSED = 3;
	public static final int PLAYER_STATE_BUFFERING = 4;

	public static final int IDLE_REASON_NONE = 0;
	/** Reached the end of the stream. */
	public static final int IDLE_REASON_FINISHED = 1;
	/** Stopped by the sender. */
	public static final int IDLE_REASON_CANCELED = 2;

	int playerState = PLAYER_STATE_UNKNOWN;
	int idleReason = IDLE_REASON_NONE;
	double streamVolume;
	long streamPosition;

	MediaStatus() {}

	public int getPlayerState()
	{
		return playerState;
	}

	public int getIdleReason()
	{
		return idleReason;
	}

	public double getStreamVolume()
	{
		return streamVolume;
	}

	public long getStreamPosition()
	{
		return streamPosition;
	}
}

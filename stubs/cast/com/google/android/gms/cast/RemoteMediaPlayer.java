// Stand-in for a Cast device and Google Play services: offline, no real Play services behind it.
package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * The stand-in device's player. It keeps one MediaStatus (null until the first load). While
 * playing, the position follows SystemClock.uptimeMillis(); at the stream duration the status
 * turns IDLE with IDLE_REASON_FINISHED, both when the status is read and on a main-looper timer.
 * Every change is reported to the status listener on the main looper. Nothing goes over a network.
 */
public class RemoteMediaPlayer implements Cast.MessageReceivedCallback
{
	public interface OnStatusUpdatedListener
	{
		void onStatusUpdated();
	}

	public static final class MediaChannelResult
	{
		private final Status status;

		MediaChannelResult(Status status)
		{
			this.status = status;
		}

		public Status getStatus()
		{
			return status;
		}
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable finishCheck = this::refresh;
	private OnStatusUpdatedListener listener;
	private MediaInfo mediaInfo;
	private MediaStatus status;
	private double volume = 1.0;
	private long basePosition; // stream position at baseTime
	private long baseTime;     // SystemClock.uptimeMillis() of the last change

	public RemoteMediaPlayer() {}

	public String getNamespace()
	{
		return "urn:x-cast:com.google.cast.media";
	}

	/** The stand-in device sends no messages. */
	@Override
	public void onMessageReceived(CastDevice castDevice, String namespace, String message) {}

	public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener)
	{
		this.listener = listener;
	}

	public MediaStatus getMediaStatus()
	{
		refresh();
		return status;
	}

	public long getStreamDuration()
	{
		return mediaInfo == null ? 0 : mediaInfo.streamDuration;
	}

	public PendingResult<MediaChannelResult> requestStatus(GoogleApiClient apiClient)
	{
		refresh();
		return success();
	}

	public PendingResult<MediaChannelResult> load(GoogleApiClient apiClient, MediaInfo mediaInfo, boolean autoplay)
	{
		this.mediaInfo = mediaInfo;
		if (status == null)
			status = new MediaStatus();
		change(autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE, 0);
		return success();
	}

	public PendingResult<MediaChannelResult> play(GoogleApiClient apiClient)
	{
		refresh();
		if (status != null && status.playerState == MediaStatus.PLAYER_STATE_PAUSED)
			change(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE, basePosition);
		return success();
	}

	public PendingResult<MediaChannelResult> pause(GoogleApiClient apiClient)
	{
		refresh();
		if (status != null && status.playerState == MediaStatus.PLAYER_STATE_PLAYING)
			change(MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE, position());
		return success();
	}

	public PendingResult<MediaChannelResult> stop(GoogleApiClient apiClient)
	{
		refresh();
		if (status != null && status.playerState != MediaStatus.PLAYER_STATE_IDLE)
			change(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED, 0);
		return success();
	}

	/** Seeking past the end finishes the stream (when playing); idle media cannot be seeked. */
	public PendingResult<MediaChannelResult> seek(GoogleApiClient apiClient, long position)
	{
		refresh();
		if (status != null && status.playerState != MediaStatus.PLAYER_STATE_IDLE)
		{
			long duration = getStreamDuration();
			long target = Math.max(0, duration > 0 ? Math.min(position, duration) : position);
			change(status.playerState, MediaStatus.IDLE_REASON_NONE, target);
		}
		return success();
	}

	public PendingResult<MediaChannelResult> setStreamVolume(GoogleApiClient apiClient, double volume)
	{
		this.volume = volume;
		if (status != null)
			status.streamVolume = volume;
		notifyListener();
		return success();
	}

	private PendingResult<MediaChannelResult> success()
	{
		return new PendingResult<MediaChannelResult>(new MediaChannelResult(new Status(0)));
	}

	private long position()
	{
		long position = basePosition;
		if (status != null && status.playerState == MediaStatus.PLAYER_STATE_PLAYING)
		{
			position += SystemClock.uptimeMillis() - baseTime;
			long duration = getStreamDuration();
			if (duration > 0)
				position = Math.min(position, duration);
		}
		return position;
	}

	/** Brings the status up to the clock, finishing the stream if its end has been reached. */
	private void refresh()
	{
		if (status == null)
			return;
		status.streamPosition = position();
		long duration = getStreamDuration();
		if (status.playerState == MediaStatus.PLAYER_STATE_PLAYING && duration > 0 && status.streamPosition >= duration)
			change(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_FINISHED, duration);
	}

	private void change(int playerState, int idleReason, long position)
	{
		status.playerState = playerState;
		status.idleReason = idleReason;
		status.streamVolume = volume;
		status.streamPosition = position;
		basePosition = position;
		baseTime = SystemClock.uptimeMillis();

		handler.removeCallbacks(finishCheck);
		long duration = getStreamDuration();
		if (playerState == MediaStatus.PLAYER_STATE_PLAYING && duration > 0)
			handler.postDelayed(finishCheck, Math.max(0, duration - position));
		notifyListener();
	}

	private void notifyListener()
	{
		// The listener is read at delivery, so one removed in the meantime is not called.
		handler.post(() -> {
			if (listener != null)
				listener.onStatusUpdated();
		});
	}
}

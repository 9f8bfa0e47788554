/*
 * Holds a CPU wake lock and a full Wi-Fi lock together, keeping the device and its Wi-Fi awake
 * until Unlock is called. Lock first releases any locks it holds, then acquires new ones. Failures
 * are swallowed, so either lock may be absent without the caller knowing.
 */
package quavavex.shared.core;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

public class DeviceWake 
{
	//================
	// Local data
	//================
	
	private PowerManager.WakeLock m_WakeLock = null;
	private WifiManager.WifiLock m_WifiLock = null;
	
	//================
	// Public methods
	//================
	
	public void Lock(Context context, int nWakeLockFlags, boolean bLockWifi)
	{
		try
		{
			// Releasing first means at most one of each lock is held, however often Lock is
			// called.
			Unlock(context);
			// ON_AFTER_RELEASE is always added to the caller's flags, so a screen-type lock keeps
			// the screen on briefly after release.
			int nWakeLockType = PowerManager.ON_AFTER_RELEASE | nWakeLockFlags;
			PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			if (pm != null)
			{
				m_WakeLock = pm.newWakeLock(nWakeLockType, context.getString(R.string.vendor));
				if (m_WakeLock != null)
				{
					// acquire() without a timeout holds the lock until Unlock releases it.
					m_WakeLock.acquire();
				}
			}
			WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			if (wm != null)
			{
				m_WifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, context.getString(R.string.vendor));
				if (m_WifiLock != null)
				{
					m_WifiLock.acquire();
				}
			}
		}
		catch(Exception e)
		{
		}
	}


	public void Unlock(Context context)
	{
		try
		{
			if (m_WakeLock != null)
			{
				m_WakeLock.release();
				m_WakeLock = null;
			}
			if (m_WifiLock != null)
			{
				m_WifiLock.release();
				m_WifiLock = null;
			}
		}
		catch(Exception e)
		{
		}
	}


}

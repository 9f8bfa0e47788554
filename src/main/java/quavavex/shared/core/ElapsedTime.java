/*
 * Measures wall-clock milliseconds since construction or the last reset, carries a boolean flag
 * for the caller, and formats millisecond durations as clock text.
 */
package quavavex.shared.core;

public class ElapsedTime
{
	//================
	// Local data
	//================
	
	private long mTime = System.currentTimeMillis();
	private boolean mState = false;
	
	//================
	// Public methods
	//================
	
	public long getElapsedMs()
	{
		// Uses currentTimeMillis, so changing the system clock shifts the result and can even make
		// it negative.
		return System.currentTimeMillis() - mTime;
	}
	
	public void reset()
	{
		mTime = System.currentTimeMillis();
	}
	
	public void setState(boolean state)
	{
		mState = state;
	}
	
	public boolean getState()
	{
		return mState;
	}
	
    /**
     * Drops partial seconds. For example, 3725000 ms gives "1:02:05", and 65000 ms gives "1:05"
     * with no hours field.
     */
    public static String formatDuration(int elapsedMS)
    {
    	int elapsed = elapsedMS / 1000;
    	int hours = elapsed / (60 * 60); elapsed -= hours * (60 * 60);
    	int minutes = elapsed / 60; elapsed -= minutes * 60;
    	int seconds = elapsed;
    	String duration = "";
    	if (hours > 0)
    	{
        	duration += String.format("%d:", hours);
        	duration += String.format("%02d:", minutes);
        	duration += String.format("%02d", seconds);
    	}
    	else
    	{
        	duration += String.format("%d:", minutes);
        	duration += String.format("%02d", seconds);
    	}
    	return duration;
    }

}

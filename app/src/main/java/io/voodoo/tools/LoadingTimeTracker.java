/*
 * Exposes static load-timing fields, which other code assigns, through getters that only read
 * them.
 */
package io.voodoo.tools;

public class LoadingTimeTracker
{
    public static long startTime;
    /**
     * -1 is the initial value, so this getter returns -1 if nothing has ever assigned it.
     */
    public static long activityStartTime = -1;
    public static long totalPauseTime;

    public static long getActivityStartTimestamp()
    {
        return activityStartTime;
    }

    public static long getStartTimestamp()
    {
        return startTime;
    }
    public static long getTotalNativePauseTime()
    {
        return totalPauseTime;
    }
}

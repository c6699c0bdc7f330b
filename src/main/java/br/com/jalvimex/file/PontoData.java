/*
 * Holds the run counters and user settings that Configuration stores whole as JSON. Field
 * initializers set the defaults, while reset zeroes only the run counters, so clear() keeps beep,
 * volume and the other settings. lastUpdate starts at getDefaultDate(), which DownloadFile reads
 * as "never downloaded".
 */
package br.com.jalvimex.file;

import java.util.Calendar;
import java.util.Date;

public class PontoData
{
    public long   startTime;
    public long   time;
    public float  distance;
    public float  maxSpeed;
    public float  speedSum;
    public int    speedsCount;
    public int    beep = 10;
    public String id;
    public boolean showMap = false;
    public boolean vibrate = false;
    public boolean single = true;
    public int    beepTime = 50;
    public int    volume = 50;
    public Date lastUpdate = getDefaultDate();
    public boolean firstAccess = true;
    public boolean makeSound = true;
    /**
     * One of the two STATE_ constants below.
     */
    public int state = STATE_STOPPED;

    public static final int STATE_STOPPED = 0;
    public static final int STATE_STARTED = 1;

    @Override
    public String toString()
    {
        // Lists only some fields, and several labels follow the previous value without a space.
        String s = "";

        s += "startTime: " + startTime;
        s += " time: " + time;
        s += "distance: " + distance;
        s += "maxSpeed: " + maxSpeed;
        s += "speedSum: " + speedSum;
        s += "speedsCount: " + speedsCount;
        s += "beep: " + beep;
        s += "id: " + id;
        s += "firstAccess: " + firstAccess;

        return s;
    }

    public PontoData()
    {
        reset();
    }

    /**
     * setTimeInMillis fixes one instant, 100 ms after the epoch, in any time zone, so comparing it
     * with a restored date is reliable.
     */
    public static Date getDefaultDate() {

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(100);
        return c.getTime();
    }

    public void reset()
    {
        time = 0;
        distance = 0;
        maxSpeed = 0;
        speedSum = 0;
        speedsCount = 0;
    }
}

/*
 * Tracks whether the current time lies outside today's sunrise and sunset and passes changes to
 * the lamplet through HandlerMain. A single static instance restores the last stored times from
 * HandlerStore slots 227 and 228 and registers for two EventMain notifications. run() registers
 * for time broadcasts when both the ACC and MCU flags are 1 and unregisters otherwise. While
 * registered, each minute tick re-checks the night state, and time, date or zone changes recompute
 * the times when a location is set.
 */
package util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.util.Log;

import app.App;

import store.HandlerStore;

import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import module.main.ModuleMain;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class SunshineTimeObserver extends BroadcastReceiver implements Runnable {

    public static SunshineTimeObserver observer = new SunshineTimeObserver();

    public Date sunrise = null;
    public Date sunset = null;
    public boolean isNight = false;
    public Location location = null;
    public boolean observing = false;
    /**
     * Whole hours from the raw offset, without daylight saving; integer division truncates, so
     * +5:30 gives 5.
     */
    public int timeZoneOffset = 0;

    private SunshineTimeObserver() {
        // Parses times saved as Date.toString(); if a parse throws, that field and any after it
        // stay null, and isNightTime then reports day.
        try {
            sunrise = new Date(HandlerStore.armLoad(227, ""));
            sunset = new Date(HandlerStore.armLoad(228, ""));
        } catch (Exception e) {
        }
        timeZoneOffset = TimeZone.getDefault().getRawOffset(  ) / 3600 / 1000;
        EventMain.NE_ACC_ON.addNotify(this, 0);
        EventMain.NE_MCU_ON.addNotify(this, 1);
        Log.e("Harlow", "------>> SunshineTimeObserver init : ");
    }

    public void calculateSunshineTimes(double longitude, double latitude) {
    	calculateSunshineTimesWithOffset(longitude, latitude, timeZoneOffset);
	}

    public void calculateSunshineTimesWithOffset(double longitude, double latitude, int timeZoneOffset) {
    	Log.e("Harlow", "------>> calculateSunshineTime longitude : " + longitude + " latitude: " + latitude);
		try {
			Calendar cal = Calendar.getInstance();
			Calendar st = (Calendar) cal.clone();
			// Sunrise hour: declination is approximated as -23.4° times a cosine of the day of
			// year, acos(-tan(decl)·tan(lat)) gives the half-day arc H in degrees, and a = 12 -
			// H/15 + tz - longitude/15. At an equinox (H 90) with tz 8 and longitude 120 this is
			// 6.0, i.e. 06:00.
			double a = (timeZoneOffset * 15 + 180 - longitude - Math.acos(-Math.tan(Math.cos((cal.get(Calendar.DAY_OF_YEAR) + 9) * 2D * Math.PI / cal.getActualMaximum(Calendar.DAY_OF_YEAR)) * -23.4D * Math.PI / 180D) * Math.tan(latitude * Math.PI / 180D)) * 180D / Math.PI) * 24 / 360;
	    	st.set(Calendar.HOUR_OF_DAY, (int) a);
	    	// Hour fraction as minutes: a of 6.5 gives 30.
	    	st.set(Calendar.MINUTE, (int) (a * 60 % 60));
	    	st.set(Calendar.SECOND, 0);
	    	sunrise = st.getTime();
	    	sunset = computeSunset(a, longitude, timeZoneOffset);
			HandlerStore.armStore(227, sunrise.toString());
			HandlerStore.armStore(228, sunset.toString());
		} catch (Exception e) {
	    	Log.e("Harlow", "------>> calculateSunshineTime longitude : " + longitude + " latitude: " + latitude + " == >>  Error!!");
			e.printStackTrace();
		}

        Log.e("Harlow", "------>> sunrise : " + (sunrise == null ? "NULL" : sunrise.toString()) + " sunset : " + (sunset == null ? "NULL" : sunset.toString()));
	}

    public void startObserving() {
        if (observing) {
            return;
        }
        Log.e("Harlow", "------>> SunshineTimeObserver startObserve : ");
        // TIME_TICK arrives every minute while registered; the observing flag keeps the receiver
        // from registering twice.
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        App.getInstance().registerReceiver(this, filter);
        observing = true;
    }

    public Date computeSunset(double a, double longitude, int timeZoneOffset) {
    	// Sunset mirrors sunrise about solar noon, b = 12 + H/15 + tz - longitude/15; the example
    	// above gives 24 - 6 = 18.0, i.e. 18:00, stamped on today's date.
    	double b = 24 * (1 + ((timeZoneOffset * 15 - longitude) / 180)) - a;
    	Calendar es = (Calendar) Calendar.getInstance().clone();
		es.set(Calendar.HOUR_OF_DAY, (int) b);
    	b *= 60;
    	es.set(Calendar.MINUTE, (int) (b%60));
    	es.set(Calendar.SECOND, 0);
    	return es.getTime();
	}

    public void stopObserving() {
        Log.e("Harlow", "------>> SunshineTimeObserver endObserve : ");
        if (!observing) {
            return;
        }
        App.getInstance().unregisterReceiver(this);
        observing = false;
        // Clearing isNight makes the first tick after a restart push the night state again if it
        // is night.
        isNight = false;
    }

    public boolean isNightTime(Date now) {
        if (sunrise == null || sunset == null) {
            return false;
        }
        // Both are full timestamps of the day they were computed; with 06:00 and 18:00, 05:59 and
        // 18:00 count as night and 12:00 does not.
        return sunrise.compareTo(now) >= 0 || sunset.compareTo(now) <= 0;
    }

    public void syncNight() {
		// The lamplet follows the night state only while the backlight type is 2.
		if (ModuleMain.getInstance().getBacklightType() == 2) {
			HandlerMain.lamplet(isNight ? 1 : 0);
		}
    }

    public void checkNightState() {
        Date now = Calendar.getInstance().getTime();
        boolean night = isNightTime(now);
        Log.e("Harlow", "------>> tick " + now + " isNight: " + isNight + " night : " + night);
        // Only a change reaches the lamplet, so minute ticks do not resend the same value.
        if (isNight != night) {
            isNight = night;
            Log.e("Harlow", "------>> sunrise : " + (sunrise == null ? "NULL" : sunrise.toString()) + " sunset : " + (sunset == null ? "NULL" : sunset.toString()) + " isNight : " + isNight);
            syncNight();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
            checkNightState();
        } else if (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED) || intent.getAction().equals(Intent.ACTION_DATE_CHANGED) || intent.getAction().equals(Intent.ACTION_TIME_CHANGED)) {
            // Recomputing on a date change moves both timestamps to the new day, which isNightTime
            // needs because it compares full dates.
            timeZoneOffset = TimeZone.getDefault().getRawOffset() / 3600 / 1000;
            if (location != null) {
                calculateSunshineTimes(location.getLongitude(), location.getLatitude());
                checkNightState();
            }
        }
    }

    @Override
    public void run() {
        // syncNight runs before observing starts so the lamplet gets the current isNight before
        // any tick.
        if (DataMain.sAccOn == 1 && DataMain.sMcuOn == 1) {
            syncNight();
        	startObserving();
        } else {
        	stopObserving();
        }
    }
}

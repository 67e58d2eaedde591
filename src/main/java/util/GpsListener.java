/*
 * Turns Android location updates and raw NMEA sentences into the shared DataMain fields and into
 * MCU and canbus commands. The single instance is built when the class loads. It registers itself
 * with the location service and schedules three jobs: a one-second tick that drives applyTime, a
 * one-second GPS error check, and an MCU power-on notify that makes the clock be sent again.
 * onLocationChanged fills in bearing, speed, accuracy, altitude and position, and fires the
 * EventUtil events when a value changes. The NMEA listener sends GSA sentences to parseGsa, which
 * sets mIsLocation, RMC sentences to parseRmc for the display strings, and GSV sentences to
 * parseGsv for the satellite table. mIsLocation then decides whether applyTimeTask passes the last
 * location to applyTime.
 */
package util;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;

import app.App;

import module.canbus.DataCanbus;
import module.canbus.HandlerCanbus;
import module.customer.HandlerCustomer;

import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;

import dev.ToolkitDev;


import java.util.Calendar;
import java.util.TimeZone;

/**
 * Singleton listener that copies GPS position, fix state and NMEA satellite data into DataMain
 * and sends the clock to the MCU whenever the minute changes.
 */
@SuppressLint({"NewApi"})
public class GpsListener implements LocationListener {
   // These hold the last date and time sent to the MCU, and applyTime compares against them. They
   // start at 0, and no calendar year is 0, so the first applyTime call always sends.
   public static int sYear;
   public static int sMonth;
   public static int sDay;
   public static int sHour;
   public static int sMinute;
   public static int sSecond;
   // Built when the class loads; the constructor registers for location updates and tick tasks, so
   // loading the class starts GPS handling.
   public static final GpsListener instance = new GpsListener();
   // While true, applyTimeTask does not push the system clock when there is no fix, and
   // setSystemTime may act once. This class only ever clears it.
   public static boolean timeSyncPending = false;
   // This is the most recent location from onLocationChanged. applyTimeTask reads it as the GPS
   // time source.
   public Location lastLocation;
   // Only parseGsa writes this, from the two fix modes. It starts false.
   public boolean mIsLocation;
   // Despite the name, it holds the id of the previous NMEA sentence of any type, not only GSA.
   public String lastGsaSentence;
   // fixModeA comes from type-1 GSA sentences ($BDGSA, or a second $GNGSA in a row), and fixModeB
   // from type-0 ones. Both start at 0, which does not count as a fix.
   public int fixModeA;
   public int fixModeB;
   public long lastUpdateTime = 0L;

   // Forces the next applyTime call to resend the time to the MCU.
   public final Runnable resetMinuteTask = new Runnable() {
      @Override
      public void run() {
         GpsListener.sMinute = -1;
      }
   };

   // Runs once a second on tick1000Ms. With a fix it uses GPS time. Without one it uses the system
   // clock, but only while no external sync is pending.
   public Runnable applyTimeTask = new Runnable() {
      @Override
      public void run() {
         if (GpsListener.this.mIsLocation) {
            // lastLocation can still be null here, and applyTime then falls back to the system
            // clock.
            GpsListener.this.applyTime(GpsListener.this.lastLocation);
         } else if (!GpsListener.timeSyncPending) {
            GpsListener.this.applyTime(null);
         }
      }
   };

   // It goes back to 0 on reaching 30, so it cycles from 1 to 30 while customer 4 is active. It
   // keeps its value while another customer is active.
   public int gpsCheckCount = 0;

   // Counts seconds only while customer 4 is active. On every 30th count with the MCU on, it
   // reports error 6 if the property is set and the canbus id is not 90.
   public Runnable gpsCheckTask = new Runnable() {
      @Override
      public void run() {
         if (HandlerCustomer.isCustomer(4)) {
            GpsListener.this.gpsCheckCount++;
            if (GpsListener.this.gpsCheckCount == 30) {
               if (DataMain.sMcuOn == 1 && SystemProperties.getBoolean("sys.gps.check.err", false) && DataCanbus.sCanbusId != 90) {
                  HandlerMain.mcuErrorCodeCmd(6);
               }
               GpsListener.this.gpsCheckCount = 0;
            }
         }
      }
   };

   // It starts empty rather than null, so the first sentence copies "" into lastGsaSentence and
   // the equals call on it always has an object.
   public String currentSentence = "";

   // Splitting on ',' and '*' makes fields[0] the sentence id and puts the checksum in the last
   // field.
   public GpsStatus.NmeaListener nmeaListener = new GpsStatus.NmeaListener() {
      @Override
      public void onNmeaReceived(long timestamp, String nmea) {
         String[] fields = nmea.split("[,*]");
         if (fields != null && fields.length > 0) {
            // The previous sentence id is kept so that two $GNGSA sentences in a row can be told
            // apart.
            GpsListener.this.lastGsaSentence = GpsListener.this.currentSentence;
            int index = 0;
            GpsListener.this.currentSentence = fields[0];
            if (fields[0].equals("$GNGSA")) {
               // A second consecutive $GNGSA is handled like $BDGSA.
               if (GpsListener.this.lastGsaSentence.equals("$GNGSA")) {
                  GpsListener.this.parseGsa(fields, 1);
               } else {
                  GpsListener.this.parseGsa(fields, 0);
               }
            } else if (fields[0].equals("$GPGSA")) {
               GpsListener.this.parseGsa(fields, 0);
            } else if (fields[0].equals("$BDGSA")) {
               GpsListener.this.parseGsa(fields, 1);
            } else if (!fields[0].equals("$GNRMC") && !fields[0].equals("$GPRMC") && !fields[0].equals("$BDRMC")) {
               if (fields[0].equals("$GPGSV")) {
                  String debugText = "len=" + fields.length + " ";
                  for (; index < fields.length; index++) {
                     debugText = debugText + "-" + fields[index];
                  }
                  // GSV needs at least 9 fields, which is one full satellite slot; parseGsv relies
                  // on that.
                  if (fields.length >= 9) {
                     GpsListener.parseGsv(fields);
                  }
               }
            } else {
               GpsListener.parseRmc(fields);
            }
         }
      }
   };

   // -1 matches neither 0 nor 1, so the first applyTime call always sends the hour format.
   public int lastHourFormat = -1;

   public GpsListener() {
      long now = SystemClock.elapsedRealtime();
      // A pending sync is dropped once uptime, including deep sleep, passes 60 s.
      if (timeSyncPending && now > 60000L) {
         timeSyncPending = false;
      }

      // Each MCU power-on runs resetMinuteTask, which sets sMinute to -1. No real minute equals
      // -1, so the next one-second tick sends the clock again.
      EventMain.NE_MCU_ON.addNotify(this.resetMinuteTask, 1);
      this.registerLocationUpdates();
      Tick tick = Tick.$1S;
      tick.addTick(this.applyTimeTask);
      tick.addTick(this.gpsCheckTask);
   }

   public static GpsListener getInstance() {
      return instance;
   }

   // A missing setting reads as 0, meaning GPS time is not used.
   public boolean isAutoTimeEnabled() {
      return Settings.System.getInt(App.getInstance().getContentResolver(), "gps_auto_time", 0) == 1;
   }

   // Asks for GPS updates every 1000 ms with no minimum distance.
   public final void registerLocationUpdates() {
      // 在创建GpsTimeSync类时立即注册位置更新（GPS时间同步）

      try {
         // Exceptions thrown in here, such as a missing location permission, are caught and
         // printed and are not retried. Only a null manager schedules a retry.
         LocationManager locationManager = (LocationManager)App.getInstance().getSystemService("location");
         if (locationManager != null) {
            locationManager.requestLocationUpdates("gps", 1000L, 0.0F, this);
            locationManager.addNmeaListener(this.nmeaListener);
         }

         // Retries after a second while the location service is unavailable.
         if (locationManager == null) {
            // The retry calls this method again, so it keeps trying once a second until the
            // location service is returned.
            HandlerRemove.getInstance().postDelayed(
                    new Runnable() {
                       @Override
                       public void run() {
                          GpsListener.this.registerLocationUpdates();
                       }
                    }, 1000L);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   // Sends date and time to the MCU (command 13) only when year, month, day, hour or minute differ
   // from the last values sent. A seconds change alone sends nothing. The year goes as two digits,
   // so 2024 is sent as 24.
   public final void applyTime(Location location) {
      // Returns before doing anything while App has no instance, because both the settings read
      // and the hour-format check need it.
      if((App.getInstance() == null)) return ;

      Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
      calendar.get(15);
      // Calendar.DST_OFFSET in ms for the current moment; it is 0 outside daylight saving.
      int dstOffset = calendar.get(16);
      long timeMillis;

      // The system clock is used when there is no location or gps_auto_time is not 1. Otherwise
      // the GPS timestamp is used, which is UTC epoch milliseconds. In both cases the calendar
      // shows it in the default time zone.
      if(location == null) {
         timeMillis = System.currentTimeMillis();
      } else if(!this.isAutoTimeEnabled()) {
         timeMillis = System.currentTimeMillis();
      } else {
         timeMillis = location.getTime();
      }

      calendar.setTimeInMillis(timeMillis);
      int year = calendar.get(1);
      // Calendar months are 0-based, so January is 0 and becomes 1.
      int month = calendar.get(2) + 1;
      int day = calendar.get(5);
      int hour = calendar.get(11);
      int minute = calendar.get(12);
      // Compared before the last values are overwritten.
      boolean unchanged = year == sYear && month == sMonth && day == sDay && hour == sHour && minute == sMinute;
      sYear = year;
      sMonth = month;
      sDay = day;
      sHour = hour;
      sMinute = minute;
      int second = calendar.get(13);
      sSecond = second;
      if (!unchanged) {
         // Example: 2024-03-05 14:07:09 local time sends 13, 24, 3, 5, 14, 7, 9. If the next tick
         // is 14:07:10, nothing is sent.
         ToolkitDev.writeMcu(13, sYear % 100, sMonth, sDay, sHour, sMinute, second);
      }

      // 1 means 12-hour and 0 means 24-hour. It is sent again only when the setting changes.
      int hourFormat = !DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
      if (lastHourFormat != hourFormat) {
         lastHourFormat = hourFormat;
         ToolkitDev.writeMcu(1, 52, hourFormat);
      }
   }

   // Acts only while a sync is pending, and clears that flag. year is an offset from 2000. month
   // is 1-based, and 0 is treated as January. Milliseconds keep the current value.
   public void setSystemTime(int year, int month, int day, int hour, int minute, int second) {
      if (timeSyncPending) {
         timeSyncPending = false;
         Calendar calendar = Calendar.getInstance();
         // Example: year 24 and month 3 set the calendar to 2024 and to Calendar month 2, which is
         // March.
         calendar.set(1, year + 2000);
         if (month > 0) {
            --month;
         } else {
            month = 0;
         }

         calendar.set(2, month);
         calendar.set(5, day);
         calendar.set(11, hour);
         calendar.set(12, minute);
         calendar.set(13, second);
         Log.e("Gps", calendar.toString());
         long timeMillis = calendar.getTimeInMillis();
         // The clock is set only when epoch seconds stay below Integer.MAX_VALUE.
         if (timeMillis / 1000L < 2147483647L) {
            ((AlarmManager)App.getInstance().getSystemService("alarm")).setTime(timeMillis);
         }
      }
   }

   @Override
   public void onLocationChanged(Location location) {
      // lastLocation is assigned before the null check, so a null location clears it, also clears
      // the SunshineTimeObserver copy, and updates nothing else.
      lastLocation = location;
      SunshineTimeObserver.observer.location = location;
      Log.e("Gps", " Known Location : " + location);
      if (this.lastLocation != null) {
         // Bearing is truncated to whole degrees. A change notifies listeners and sends it as
         // parameter 1033.
         int bearing = (int)this.lastLocation.getBearing();
         this.lastLocation.getTime();
         this.lastLocation.getAltitude();
         // Metres to centimetres: 4.5 m accuracy becomes 450.
         DataMain.sGpsJD = (int)(this.lastLocation.getAccuracy() * 100.0F);
         // Altitude is kept in whole metres and truncated toward zero, so 123.9 m is stored as
         // 123.
         DataMain.sGpsHB = (int)this.lastLocation.getAltitude();
         if (DataMain.sGpsAngle != bearing) {
            DataMain.sGpsAngle = bearing;
            EventUtil.NE_GPS_ANGLE.onNotify();
            HandlerCanbus.update(1033, DataMain.sGpsAngle);
         }

         // m/s to km/h, truncated: 10 m/s becomes 36.
         int speed = (int)(this.lastLocation.getSpeed() * 3.6F);
         // The km/h value is passed on only while DataMain.usingGspSpeed is set. Otherwise it is
         // computed and not used.
         if (DataMain.usingGspSpeed) {
            HandlerMain.gpsSpeed(speed);
         }

         int altitude = (int)this.lastLocation.getAltitude();
         boolean changed = false;
         // The comparison uses whole metres, so a movement that does not cross a whole-metre value
         // fires no altitude event.
         if (DataMain.lastAltitude != altitude) {
            EventUtil.NE_GPS_ALTITUDE.onNotify();
            DataMain.lastAltitude = altitude;
            changed = true;
         }

         // Altitude samples are collected only until the filter is full; later samples are not
         // added.
         if (!AltitudeController.me.isFull()) {
            AltitudeController.me.add((float)this.lastLocation.getAltitude());
         }

         double longitude = this.lastLocation.getLongitude();
         // This is an exact double comparison, so any change in the reported coordinate fires the
         // event and marks the position as changed.
         if (DataMain.sGpsLongitude != longitude) {
            EventUtil.NE_GPS_LONGITUDE.onNotify();
            DataMain.sGpsLongitude = longitude;
            changed = true;
         }

         double latitude = this.lastLocation.getLatitude();
         if (DataMain.sGpsLatitude != latitude) {
            EventUtil.NE_GPS_LATITUDE.onNotify();
            DataMain.sGpsLatitude = latitude;
            changed = true;
         }

         // Sent only when altitude, longitude or latitude changed. An average of Float.MIN_VALUE
         // means there is no average yet, and the current altitude is used instead.
         if (changed) {
            float average = AltitudeController.me.getAltitude();
            float reportedAltitude;
            if (average == Float.MIN_VALUE) {
               reportedAltitude = altitude;
            } else {
               reportedAltitude = average;
            }

            // Update 179 carries longitude, latitude and altitude as floats. The cast from double
            // keeps about seven significant digits, so the last decimals of a coordinate may be
            // lost.
            HandlerMain.update(179, null, new float[]{(float)longitude, (float)latitude, reportedAltitude}, null);
         }
      }

   }

   // Status and provider callbacks are ignored. The fix state comes only from GSA sentences
   // through parseGsa.
   @Override
   public void onStatusChanged(String provider, int status, Bundle extras) {
   }

   @Override
   public void onProviderEnabled(String provider) {
   }

   @Override
   public void onProviderDisabled(String provider) {
   }

   // Type 0 is a full GSA with at least 15 fields: field 2 is the fix mode and fields 3 to 14 hold
   // twelve satellite ids. Type 1 only updates fixModeA. Either mode at 2 (2D) or 3 (3D) counts as
   // a fix.
   public final void parseGsa(String[] fields, int type) {
      if (type == 0) {
         if (fields.length > 14) {
            // An empty or non-numeric mode field keeps the previous fixModeB.
            if (fields[2] != null && !fields[2].equals("")) {
               try {
                  this.fixModeB = Integer.parseInt(fields[2]);
               } catch (Exception e) {
               }
            }

            try {
               // split never yields null, so an empty id throws and ends the loop. sGpsStarNo then
               // holds the ids parsed so far, and later slots keep their old values.
               DataMain.sGpsStarNo = 0;

               for(int i = 0; i < 12; ++i) {
                  if (fields[i + 3] != null) {
                     DataMain.satIds[i] = Integer.parseInt(fields[i + 3]);
                     ++DataMain.sGpsStarNo;
                  } else {
                     DataMain.satIds[i] = 0;
                  }
               }
            } catch (Exception e) {
            }
         }
      } else if (type == 1 && fields.length > 2) {
         if (fields[2] != null && !fields[2].equals("")) {
            try {
               this.fixModeA = Integer.parseInt(fields[2]);
            } catch (Exception e) {
            }
         }
      }

      // Example: $BDGSA with mode 1 sets fixModeA to 1, but if fixModeB is still 3 from $GPGSA,
      // mIsLocation stays true. It becomes false only when both modes are outside 2 and 3.
      int modeA = this.fixModeA;
      if (modeA != 2 && this.fixModeB != 2 && modeA != 3 && this.fixModeB != 3) {
         this.mIsLocation = false;
      } else {
         this.mIsLocation = true;
      }

   }

   // RMC time is hhmmss and date is ddmmyy. They are rebuilt as yymmddhhmmss, so "123519" with
   // "230394" gives "940323123519".
   public static void updateDate(String time, String date) {
      try {
         Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
         calendar.get(15);
         calendar.get(16);
         // Only the first six characters of each field are read, so a time of "123519.00" loses
         // its fraction. No time zone is applied, so sGpsTime stays in the RMC's UTC.
         if (time.length() > 5 && date.length() > 5) {
            String year = date.substring(4, 6).trim();
            String month = date.substring(2, 4).trim();
            String day = date.substring(0, 2).trim();
            String hour = time.substring(0, 2).trim();
            String minute = time.substring(2, 4).trim();
            String second = time.substring(4, 6).trim();
            DataMain.sGpsTime = year + month + day + hour + minute + second;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   // dddmm.mmmm: "12311.1234" gives 123°11′12″. The first two decimal digits of the minutes go
   // into the seconds slot as they are.
   public static void updateLongitude(String value) {
      try {
         // At least 8 characters are needed for the substring from 6 to 8. A shorter value, such
         // as the empty field sent without a fix, leaves sGpsJingdu unchanged.
         if (value.length() > 7) {
            int degrees = Integer.parseInt(value.substring(0, 3));
            int minutes = Integer.parseInt(value.substring(3, 5));
            // Index 5 is the decimal point and is skipped.
            int seconds = Integer.parseInt(value.substring(6, 8));
            DataMain.sGpsJingdu = String.format("%03d\u00b0%02d′%02d″", degrees, minutes, seconds);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   // ddmm.mmmm: "4807.038" gives 48°07′03″.
   public static void updateLatitude(String value) {
      try {
         if (value.length() > 7) {
            int degrees = Integer.parseInt(value.substring(0, 2));
            int minutes = Integer.parseInt(value.substring(2, 4));
            // Index 4 is the decimal point and is skipped. As with longitude, a value shorter than
            // 8 characters leaves sGpsWeidu unchanged.
            int seconds = Integer.parseInt(value.substring(5, 7));
            DataMain.sGpsWeidu = String.format("%02d\u00b0%02d′%02d″", degrees, minutes, seconds);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   // RMC field 1 is time, 3 latitude, 5 longitude and 9 date.
   public static void parseRmc(String[] fields) {
      // At least 10 fields are needed so that fields[9] exists. Shorter RMC sentences change
      // nothing.
      if (fields.length > 9) {
         updateLatitude(fields[3]);
         updateLongitude(fields[5]);
         updateDate(fields[1], fields[9]);
      }

   }

   // Field 2 is the 1-based message number. Each message carries up to four satellites (id,
   // elevation, azimuth, SNR), and only id and SNR are stored, 8 ints per message: message 2, slot
   // 1 writes indices 10 and 11. Ids of 100 or more and absent slots become 0. Any exception ends
   // the message silently.
   public static void parseGsv(String[] fields) {
      try {
         int message = Integer.parseInt(fields[2]) - 1;

         for(int slot = 0; slot < 4; ++slot) {
            // A slot is present when the array has more than (slot+2)*4 fields, which puts its SNR
            // at index slot*4+7 in range. 9 fields allow slot 0, and 13 allow slot 1.
            if (fields.length > (slot + 2) * 4) {
               int satId = Integer.parseInt(fields[slot * 4 + 4]);
               if (satId >= 100) {
                  DataMain.mGPS_GSV[message * 8 + slot * 2] = 0;
                  DataMain.mGPS_GSV[message * 8 + slot * 2 + 1] = 0;
               } else {
                  DataMain.mGPS_GSV[message * 8 + slot * 2] = satId;
                  // A blank SNR, as sent for a satellite that is not tracked, throws
                  // NumberFormatException. That slot's SNR and every later slot of this message
                  // are then left with their old values.
                  DataMain.mGPS_GSV[message * 8 + slot * 2 + 1] = Integer.parseInt(fields[slot * 4 + 7]);
               }
            } else {
               DataMain.mGPS_GSV[message * 8 + slot * 2] = 0;
               DataMain.mGPS_GSV[message * 8 + slot * 2 + 1] = 0;
            }
         }
      } catch (Exception e) {
      }
   }
}

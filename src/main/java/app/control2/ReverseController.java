/*
 * Connects a reverse-camera GPIO uevent and several app events to the app's reverse handling,
 * video switching and alert sound. start() registers the uevent observer and event callbacks, then
 * mutes a source and starts the alert audio; stop() removes the same callbacks and stops
 * observing. The event-driven runnables read shared DataMain fields to pick a video signal level,
 * post the video switch on a handler, or call HandlerMain.backcar. The system property
 * "sys.car.reverse" links the start and end of a GPIO reverse: the "on" path sets it to "2", and
 * the "over" path acts only when it is "2".
 */
package app.control2;

import chip.HandlerChip;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemProperties;
import android.os.UEventObserver;
import android.util.Log;

import app.App;

import core.ModeEvents;
import app.ToolkitApp;
import app.ObjApp;
import module.video.DataVideo;
import module.video.VideoTW9992;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import app.sound.EqState;
import module.sound.HandlerSound;
import module.tv.EventTv;
import util.HandlerHelper;
import util.HandlerNotRemove;
import util.HandlerRemove;
import util.ToolkitPlatform;

import com.valdetra.jni.ToolsJni;

import module.gsensor.HandlerGSensor;

public class ReverseController implements ModeHandler {
   /**
    * Static, so every instance shares one flag; setReverseActive returns the value it was passed.
    */
   public static boolean reverseActive;
   public MediaPlayer alertPlayer;
   public AudioTrack audioTrack;
   /**
    * Runs on the sleep-wakeup event and branches on DataMain.sSleepWakeup.
    */
   public final Runnable reverseTask = new Runnable() {
      @Override
      public void run() {
         if (DataMain.sSleepWakeup == 0) {
            if (DataMain.sSleepAirplane == 1 || !SystemProperties.getBoolean("sys.fyt.dvr", false)) {
               ReverseController.this.setReverseState(1);
               ReverseController.setReverseActive(true);
            }
         } else {
            if (ReverseController.isReverseActive()) {
               ReverseController.this.setReverseState(0);
               ReverseController.setReverseActive(false);
            }

            // Mutes, waits 100 ms, then starts and at once stops the alert, so the player and
            // track are released again before the task returns.
            DataMain.muteSource = 2;
            HandlerSound.muteHandle(32, true);
            ToolkitApp.threadSleep(100L);
            ReverseController.this.startAlert();
            ReverseController.this.stopAlert();
         }

      }
   };
   /**
    * Runs on mode changes; marks the reverse property only while reverse is enabled.
    */
   public Runnable delayedStartTask = new Runnable() {
      @Override
      public void run() {
         if (DataMain.sReverseEnable != 0) {
            ReverseController.this.setReverseDoneProperty();
         }

      }
   };
   public Runnable idleTask = new Runnable() {
      @Override
      public void run() {
      }
   };
   /**
    * -1 lies outside the accepted range 0..10, so the first computed level always differs and
    * posts a switch; start() resets it for the same reason.
    */
   public int signalLevel = -1;
   public int lastSignalLevel = -1;
   public boolean reverseNeedsCheck = true;
   public String chipName = "ChipPX5";
   public Runnable signalUpdateTask = new Runnable() {
      @Override
      public synchronized void run() {
         // While the boot-time reverse status is 1, the task only raises the flag and skips level
         // and video handling.
         if (ToolsJni.cmd_32_get_boot_reverse_status() == 1) {
            ReverseController.this.reverseNeedsCheck = true;
         } else {
            if (ReverseController.this.reverseNeedsCheck) {
               ReverseController.this.reverseNeedsCheck = false;
            }

            // Host backcar wins, then the video id if the MCU is on. For example, sHostBackcar 0,
            // sVideoId 3 and sMcuOn 1 give level 3; sMcuOn 0 gives 0.
            int level;
            if (DataMain.sHostBackcar != 0) {
               level = 1;
            } else if (DataMain.sVideoId != 0 && DataMain.sMcuOn != 0) {
               level = DataMain.sVideoId;
            } else {
               level = 0;
            }

            boolean levelChanged = false;
            if (ReverseController.this.lastSignalLevel != level) {
               ReverseController.this.lastSignalLevel = level;
               levelChanged = true;
            }

            // A repeat of the same level changes neither field, so nothing is posted.
            if (level >= 0 && level < 11 && (ReverseController.this.signalLevel != level || levelChanged)) {
               ReverseController.this.signalLevel = level;
               // Removing before posting leaves one pending switch, which reads signalLevel when
               // it runs, so the newest level is used.
               HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), ReverseController.this.signalDisplayTask);
               HandlerHelper.postDelayed(HandlerRemove.getInstance(), ReverseController.this.signalDisplayTask, 0L);
            }

            if (level != 0) {
               Log.d("LG", "11DataMain.sSignalOn = " + DataMain.sSignalOn);
               HandlerMain.update(69, DataMain.sSignalOn);
            }

         }
      }
   };
   public final Runnable signalDisplayTask = new Runnable() {
      @Override
      public void run() {
         ToolkitPlatform.scheduleVideoSwitch(ReverseController.this.signalLevel);
      }
   };
   /**
    * Handles kernel uevents by substring; the car-reverse branch needs DataMain.sReverseEnable to
    * be non-zero.
    */
   public final UEventObserver gpioObserver = new UEventObserver() {
      @Override
      public void onUEvent(UEventObserver.UEvent event) {
         String eventStr = event.toString();
         if (eventStr != null) {
            if (eventStr.contains("car-reverse")) {
               // parseField returns "" rather than null when the field is missing, and "" matches
               // neither "on" nor "over", so such an event does nothing.
               String gpioState = ReverseController.this.parseField(event.toString(), "GPIO_STATE");
               if (gpioState == null) {
                  return;
               }

               if (DataMain.sReverseEnable == 0) {
                  return;
               }

               if (gpioState.equals("on")) {
                  ObjApp.getMsgView().msg("开始倒车");
                  // If the boot-time reverse is still using the camera, backcar is not called and
                  // the property is left unchanged.
                  if (ToolsJni.cmd_32_get_boot_reverse_status() == 1) {
                     Log.d(ReverseController.this.chipName, "camera it is using,return");
                     return;
                  }

                  ReverseController.this.setReverseDoneProperty();
                  HandlerMain.backcar(1);
               } else if (gpioState.equals("over")) {
                  // Drops any queued fallback so it cannot start reverse after it has ended.
                  HandlerChip.removeFromPrimary(ReverseController.this.cameraFallbackTask);
                  ObjApp.getMsgView().msg("结束倒车");
                  // Reverse is ended only if the "on" path or delayedStartTask has set the
                  // property to "2".
                  if (!SystemProperties.get("sys.car.reverse", "0").equals("2")) {
                     return;
                  }

                  HandlerMain.backcar(0);
               }
            } else if (eventStr.contains("Gsensor=wakeup")) {
               ObjApp.getMsgView().msg("Gsensor=wakeup Gsensor=wakeup Gsensor=wakeup");
               HandlerMain.enterSleepWakeup(1);
               HandlerGSensor.collisionWakeup(1);
            } else if (eventStr.contains("dcam-err")) {
               ObjApp.getMsgView().msg("dcam-err dcam-err dcam-err ");
            } else if (eventStr.contains("FYT_TW9992_RESET=COMPLETE")) {
               HandlerMain.update(45, new int[]{4}, null, new String[]{"FYT_TW9992_RESET=COMPLETE BSP 要求重刷参数"});
               ObjApp.getMsgView().msg("9992复位成功 重刷参数 ");
               // Parameters are refreshed 100 ms after the reset notice, on a handler whose posts
               // are not removed here.
               HandlerNotRemove.getInstance().postDelayed(new Runnable() {
                  @Override
                  public void run() {
                     DataVideo.sVideo.refreshVideoParameters();
                  }
               }, 100L);
            }
         }

      }
   };
   /**
    * Starts reverse only when the boot-time reverse is not active and the TW9992 is not resetting,
    * then removes other queued copies; otherwise it does nothing.
    */
   public Runnable cameraFallbackTask = new Runnable() {
      @Override
      public void run() {
         if (ToolsJni.cmd_32_get_boot_reverse_status() != 1 && !VideoTW9992.isTw9992Reseting) {
            HandlerMain.backcar(1);
            HandlerChip.removeFromPrimary(ReverseController.this.cameraFallbackTask);
         }
      }
   };

   public static boolean isReverseActive() {
      return reverseActive;
   }

   public static boolean setReverseActive(boolean reverseActive) {
      ReverseController.reverseActive = reverseActive;
      return reverseActive;
   }

   @Override
   public void start() {
      ToolkitPlatform.retryDelay = 50;
      EqState.vertexCount = 1;
      DataMain.chipOption = false;

      // Each startObserving call adds a match string; a failure is printed and start() goes on to
      // register the events.
      try {
         this.gpioObserver.startObserving("GPIO_NAME=car-reverse GPIO_STATE=on");
         this.gpioObserver.startObserving("GPIO_NAME=car-reverse GPIO_STATE=over");
      } catch (Exception exception) {
         exception.printStackTrace();
      }

      // Same mute, wait and alert sequence as reverseTask, but the alert is left playing here.
      DataMain.muteSource = 2;
      HandlerSound.muteHandle(32, true);
      ToolkitApp.threadSleep(100L);
      this.startAlert();
      this.signalLevel = -1;
      EventMain.NE_BACKCAR.addNotify(this.signalUpdateTask, 0);
      EventTv.NE_FORMAT.addNotify(this.idleTask, 1);
      EventMain.NE_MCU_ON.addNotify(this.signalUpdateTask, 0);
      EventMain.NE_VIDEO_PORT_REQUEST.addNotify(this.signalUpdateTask, 1);
      ModeEvents.changed.addNotify(this.delayedStartTask, 1);
      EventMain.NE_SLEEP_WAKEUP.addNotify(this.reverseTask, 1);
   }

   @Override
   public void stop() {
      EventMain.NE_BACKCAR.removeNotify(this.signalUpdateTask);
      EventTv.NE_FORMAT.removeNotify(this.idleTask);
      EventMain.NE_MCU_ON.removeNotify(this.signalUpdateTask);
      EventMain.NE_VIDEO_PORT_REQUEST.removeNotify(this.signalUpdateTask);
      ModeEvents.changed.removeNotify(this.delayedStartTask);
      EventMain.NE_SLEEP_WAKEUP.removeNotify(this.reverseTask);
      this.gpioObserver.stopObserving();
   }

   public void setReverseState(int state) {
   }

   // Reads the value after the indicator up to the next comma, dropping '=' and spaces.
   public final String parseField(String data, String indicator) {
      // With data "GPIO_NAME=car-reverse GPIO_STATE=on" and indicator "GPIO_STATE", reading starts
      // at "=on", skips '=' and returns "on". A null data throws NullPointerException.
      String result = "";
      if (data.length() > 0 && !data.equals("")) {
         char[] chars = data.toCharArray();
         if (data.contains(indicator)) {
            int startPos = data.indexOf(indicator) + indicator.length();

            for(int i = startPos; i < chars.length && chars[i] != ','; ++i) {
               if (chars[i] != '=') {
                  result = result + chars[i];
               }
            }
         }

         result = result.replace(" ", "");
         return result;
      } else {
         return "";
      }
   }

   public final void startAlert() {
      this.startMediaPlayer();
      int bufferSize = AudioTrack.getMinBufferSize(48000, 12, 2);
      // round up to a multiple of 256
      bufferSize = bufferSize + 255 >> 8 << 8;
      // Raises small sizes to 4096; a minimum of 5000 rounds to 5120 and is kept, while 3840 stays
      // 3840 and is raised to 4096.
      if (bufferSize < 4096) {
         bufferSize = 4096;
      }

      // The buffer is all zeros, so the track plays silence on stream type 5, the same stream type
      // the media player uses.
      this.audioTrack = new AudioTrack(5, 48000, 12, 2, bufferSize, 0);
      byte[] audioData = new byte[bufferSize];
      this.audioTrack.write(audioData, 0, bufferSize);
      // 3 is PLAYSTATE_PLAYING, so play() is called only on a track that is not already playing.
      if (this.audioTrack.getPlayState() != 3) {
         this.audioTrack.play();
      }

      // A second write queues another buffer of silence after playback has started.
      this.audioTrack.write(audioData, 0, bufferSize);
   }

   public final void stopAlert() {
      this.stopMediaPlayer();
      // Nulling the field makes a second stopAlert a no-op.
      if (this.audioTrack != null) {
         this.audioTrack.stop();
         this.audioTrack.flush();
         this.audioTrack.release();
         this.audioTrack = null;
      }

   }

   public final void startMediaPlayer() {
      // Releases any earlier player first so only one alert player exists. A failure is printed,
      // and alertPlayer may then hold the new, unstarted player.
      this.stopMediaPlayer();

      try {
         Uri uri = Uri.parse("android.resource://" + App.getInstance().getApplicationContext().getPackageName() + "/2130903101");
         this.alertPlayer = new MediaPlayer();
         this.alertPlayer.setDataSource(App.getInstance(), uri);
         this.alertPlayer.setAudioStreamType(5);
         this.alertPlayer.prepare();
         this.alertPlayer.start();
      } catch (Exception exception) {
         exception.printStackTrace();
      }

   }

   public final void stopMediaPlayer() {
      // Stop, reset and release, then null, so repeat calls do nothing.
      if (this.alertPlayer != null) {
         this.alertPlayer.stop();
         this.alertPlayer.reset();
         this.alertPlayer.release();
         this.alertPlayer = null;
      }

   }

   /**
    * "2" is the value the GPIO "over" branch needs before it ends reverse.
    */
   public final void setReverseDoneProperty() {
      SystemProperties.set("sys.car.reverse", "2");
   }
}

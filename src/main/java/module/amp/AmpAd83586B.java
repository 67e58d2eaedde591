/*
 * Drives an amplifier over the MCU link. User settings (source mode, band mode, filter, gain,
 * enhance, level and volume mode) are persisted in store and sent as packets whose first int is 3
 * and second is the command id. sendCommand either writes at once (receiver type 0) or keeps one
 * outstanding packet per id in pending; 0xff acknowledgements in AlertPortListener and retries in
 * pollRunnable advance that queue. Equaliser bands are computed as peaking biquads in BandUpdater,
 * and SRS stages come from precomputed tables through PendingWriter, both debounced by 200 ms.
 * cmdIn must run before sends in module 2, because it creates pending and rateLimiter.
 */
package module.amp;

import module.canbus.DataCanbus;
import store.HandlerStore;
import app.ToolkitApp;
import app.ObjApp;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.EventMain;
import module.main.DataMain;
import module.sound.EventSound;
import module.sound.HandlerSoundCmd;
import module.sound.DataSound;
import module.sound.HandlerSound;
import util.IReceiver;
import app.util.ByteRangeListener;
import util.Print;
import util.ToolkitMisc;
import util.ToolkitMath;
import util.TickLock;
import util.HandlerNotRemove;
import util.ModuleCallbackList;
import util.INotify;
import util.SharedPreferencesHelper;
import util.HandlerRemove;

import android.graphics.Paint;
import android.util.Log;

import dev.DataDev;
import dev.ReceiverStm8Style;
import dev.ToolkitDev;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AmpAd83586B extends AmpBase implements IReceiver {
  /**
   * 0 or 1. It is set by a version frame (byteHandler or AlertPortListener) and cleared by
   * pollTask when the MCU comes on, or by the 61445 upgrade reply. sendIfConnected and the
   * receiver-type-0 path write nothing while it is 0.
   */
  public static int connected = 0;
  /**
   * Outstanding packets keyed by command id, locked on the map itself by sendCommand, the ack
   * handler and the retry. Only cmdIn creates it, for module 2, and cmdOut sets it back to null;
   * while it is null, queued sends and acks do nothing.
   */
  public static Map<Integer, int[]> pending;
  /**
   * Id of the last packet written by sendAndApply. An 0xff ack is accepted only when its id
   * matches, and pollRunnable re-sends the queued packet under this id.
   */
  public static int lastCommandId;
  /**
   * Reset by every sendAndApply. pollRunnable retries only when unlock(1000) lets it through, so a
   * packet is not repeated while the previous send is recent.
   */
  public static TickLock rateLimiter;

  /**
   * Frame parser for bytes that arrive through onReceive. Its onHandle reacts only to payloads
   * whose group byte is 0xE0 or 0xEA.
   */
  public final IReceiver byteHandler;
  /**
   * Persists values[0..185] under the same index and the scalar settings under 186..193. Most
   * writes use putDelay, while key 193 is written with put.
   */
  public SharedPreferencesHelper store = new SharedPreferencesHelper(getClass().getSimpleName(), 194);

  /**
   * Slot layout. Source mode 1 uses 0..23 (8 frequencies, 8 gains, 8 Q values) and keeps its
   * preset in 24. Mode 2 uses 25..72 in blocks of 16, with its preset in 73. Mode 3 uses 74..169
   * in blocks of 32, with its preset in 170. Band mode 1 stores centre frequencies in 171..172 and
   * gains in 173..175. Band mode 2 stores centre frequencies in 176..179 and gains in 180..185.
   * Store keys 186..193 hold the scalar settings, which is why the store is sized 194.
   */
  public final int[] values = new int[186];

  /**
   * Last speaker statuses reported; -1 means nothing has been reported yet. errorShown becomes 1
   * once an amp_error message has been pushed.
   */
  public int lastErrorA = -1,
      lastErrorB = -1,
      errorShown = 0;

  /**
   * Eight groups of four selectable centre frequencies in Hz. Band i picks from group i % 8 in
   * snapToFreq; for example, group 4 holds 600, 800, 1000 and 1500.
   */
  public final int[] freqTableHz =
      new int[] {
        30, 40, 50, 60, 80, 90, 100, 110, 140, 150, 160, 170, 250, 300, 350, 400, 600, 800, 1000,
        1500, 2000, 3000, 4000, 5000, 7000, 8000, 9000, 10000, 12000, 13000, 14000, 16000
      };

  /**
   * Every entry is 10, and BandUpdater subtracts 10 from a gain, so this is 0 dB. It is the
   * default gain in loadValueTable and resetDefaults2, and the gain set eqMode uses for channel 1.
   */
  public final int[] widthTable =
      new int[] {
        10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10,
        10, 10, 10, 10, 10, 10, 10, 10, 10
      };

  /**
   * tableL through tableR are the gain sets eqMode hands out for channels 2 to 8. Each repeats an
   * eight-band pattern four times, so all 32 bands get a value.
   */
  public final int[] tableL =
      new int[] {
        17, 15, 11, 6, 6, 12, 17, 19, 17, 15, 11, 6, 6, 12, 17, 19, 17, 15, 11, 6, 6, 12, 17, 19,
        17, 15, 11, 6, 6, 12, 17, 19
      };

  public final int[] tableM =
      new int[] {
        5, 5, 6, 13, 12, 14, 10, 10, 5, 5, 6, 13, 12, 14, 10, 10, 5, 5, 6, 13, 12, 14, 10, 10, 5, 5,
        6, 13, 12, 14, 10, 10
      };

  public final int[] tableN =
      new int[] {
        16, 17, 11, 9, 11, 6, 4, 3, 16, 17, 11, 9, 11, 6, 4, 3, 16, 17, 11, 9, 11, 6, 4, 3, 16, 17,
        11, 9, 11, 6, 4, 3
      };

  public final int[] tableO =
      new int[] {
        16, 15, 7, 15, 14, 6, 16, 14, 16, 15, 7, 15, 14, 6, 16, 14, 16, 15, 7, 15, 14, 6, 16, 14, 16,
        15, 7, 15, 14, 6, 16, 14
      };

  public final int[] tableP =
      new int[] {
        16, 16, 14, 16, 14, 12, 10, 8, 16, 16, 14, 16, 14, 12, 10, 8, 16, 16, 14, 16, 14, 12, 10, 8,
        16, 16, 14, 16, 14, 12, 10, 8
      };

  public final int[] tableQ =
      new int[] {
        14, 13, 5, 10, 10, 13, 14, 15, 14, 13, 5, 10, 10, 13, 14, 15, 14, 13, 5, 10, 10, 13, 14, 15,
        14, 13, 5, 10, 10, 13, 14, 15
      };

  public final int[] tableR =
      new int[] {
        10, 12, 14, 16, 18, 16, 16, 15, 10, 12, 14, 16, 18, 16, 16, 15, 10, 12, 14, 16, 18, 16, 16,
        15, 10, 12, 14, 16, 18, 16, 16, 15
      };

  public final int[] tableS =
      new int[] {
        30, 60, 80, 110, 140, 170, 250, 400, 600, 1500, 2000, 5000, 7000, 10000, 12000, 16000, 30,
        60, 80, 110, 140, 170, 250, 400, 600, 1500, 2000, 5000, 7000, 10000, 12000, 16000, 30, 60,
        80, 110, 140, 170, 250, 400, 600, 1500, 2000, 5000, 7000, 10000, 12000, 16000, 30, 60, 80,
        110, 140, 170, 250, 400, 600, 1500, 2000, 5000, 7000, 10000, 12000, 16000
      };

  /**
   * Default centre frequencies: an eight-band pattern repeated for 32 bands. Each entry is one of
   * the four choices of its group in freqTableHz (band 2 uses 170 from 140..170), so snapToFreq
   * leaves the defaults unchanged.
   */
  public final int[] tableT =
      new int[] {
        30, 80, 170, 400, 1000, 3000, 7000, 16000, 30, 80, 170, 400, 1000, 3000, 7000, 16000, 30,
        80, 170, 400, 1000, 3000, 7000, 16000, 30, 80, 170, 400, 1000, 3000, 7000, 16000
      };

  /**
   * Default Q of 100 hundredths, which BandUpdater turns into 1.0.
   */
  public final int[] tableU =
      new int[] {
        100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100,
        100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100
      };

  /**
   * Defaults for the SRS slots, read from system properties with a fallback value. Band mode 1
   * takes the first two centre frequencies and the first three gains. Band mode 2 takes all four
   * entries of srsCfFrontTable and all six of srsGainFrontTable.
   */
  public final int[]
      srsCfSrcTable = // 默认SRS中央频率
      {
          ToolkitApp.getSystemProperty("ro.fyt.srs_cf_src_h", 1000),
          ToolkitApp.getSystemProperty("ro.fyt.srs_cf_src_l", 250),
          1000,
          250
      },
      srsGainSrcTable =
          new int[] {
            ToolkitApp.getSystemProperty("ro.fyt.srs_gain_src_h", 16),
            ToolkitApp.getSystemProperty("ro.fyt.srs_gain_src_g1", 8),
            ToolkitApp.getSystemProperty("ro.fyt.srs_gain_src_g2", 8),
            10,
            10,
            10
          },
      srsCfFrontTable =
          new int[] {
            ToolkitApp.getSystemProperty("ro.fyt.srs_cf_src_h_f", 10000),
            ToolkitApp.getSystemProperty("ro.fyt.srs_cf_src_l_f", 250),
            ToolkitApp.getSystemProperty("ro.fyt.srs_cf_src_h_r", 10000),
            ToolkitApp.getSystemProperty("ro.fyt.srs_cf_src_l_r", 250)
          },
      srsGainFrontTable =
          new int[] {
            ToolkitApp.getSystemProperty("ro.fyt.srs_gain_src_h_f", 16),
            ToolkitApp.getSystemProperty("ro.fyt.srs_gain_src_g1_f", 10),
            ToolkitApp.getSystemProperty("ro.fyt.srs_gain_src_g2_f", 14),
            ToolkitApp.getSystemProperty("ro.fyt.srs_gain_src_h_r", 16),
            ToolkitApp.getSystemProperty("ro.fyt.srs_gain_src_g1_r", 10),
            ToolkitApp.getSystemProperty("ro.fyt.srs_gain_src_g2_r", 14)
          };

  /**
   * One debounced updater per equaliser band, indexed by band number, so edits to one band never
   * delay another.
   */
  public final BandUpdater[] bands = new BandUpdater[32];

  /**
   * One debounced writer per SRS stage, in the order srs2IC posts them. Each keeps its own last
   * packet for comparison.
   */
  public final PendingWriter[] senders = new PendingWriter[4];

  /**
   * Coefficient tables flattened by the constructor: coefB and coefC hold 5 rows of 13, coefD one
   * offset per row, coefE and coefF 5 rows of 169, and coefG one offset per row.
   */
  public final int[]
      coefB = new int[65],
      coefC = new int[65],
      coefD = new int[5],
      coefE = new int[845],
      coefF = new int[845],
      coefG = new int[5];

  /**
   * Turns one band's entries of DataAmp.EQ_CF_DST, EQ_GAIN_DST and EQ_Q_DST into a 0x47
   * coefficient packet. The last* fields start at 0 and a snapped frequency is never 0, so the
   * first run always finds a change and sends.
   */
  public class BandUpdater implements Runnable {
    public int lastFreq = 0;
    public double lastGain = 0, lastQ = 0;
    public final int index;
    public boolean dirty, scheduled;

    public BandUpdater(int index) {
      this.index = index;
    }

    /**
     * Repeated calls within the 200 ms delay collapse into one run.
     */
    public synchronized void schedule() {
      // While a run is pending, further calls only find the flag set. The pending run reads the
      // DataAmp tables when it fires, so it still picks up the latest values.
      if (!scheduled) {
        scheduled = true;
        HandlerNotRemove.getInstance().postDelayed(this, 200);
      }
    }

    public synchronized void markDirtyAndSchedule() {
      // Forces the next run to send even when the snapped values match the last ones. pollRunnable
      // uses this through ampTimer after mode changes and reconnects.
      dirty = true;
      schedule();
    }

    @Override
    public synchronized void run() {
      scheduled = false;
      // The frequency is snapped before the comparison, so a move within one snap step sends
      // nothing. For example, band 0 moved from 31 to 34 Hz still snaps to 30.
      int index = this.index,
          freq = AmpAd83586B.this.snapToFreq(index, DataAmp.EQ_CF_DST[index]);
      // The table gain is offset by 10 to give dB. The table Q is in hundredths, so 250 becomes
      // 2.5.
      double gain = DataAmp.EQ_GAIN_DST[index] - 10.0,
          q = roundGainStep(DataAmp.EQ_Q_DST[index] / 100.0);
      // The packet is rebuilt only when the snapped frequency, gain or Q changed, or when
      // markDirtyAndSchedule forced a resend.
      if (lastFreq != freq || lastGain != gain || lastQ != q) {
        lastFreq = freq;
        lastGain = gain;
        lastQ = q;
        dirty = true;
      }
      if (dirty) {
        dirty = false;
        // The band byte is 1-based, so band 0 goes out as 1. The helper results follow
        // buildPacket71's parameter order: b0, b1 and b2 over a0, then -a1 and -a2 over a0.
        sendCommand(
            buildPacket71(
                index + 1,
                computeCoef(freq, gain, q),
                computeCoefY(freq, gain, q),
                computeZ(freq, gain, q),
                computeCosNeg(freq, gain, q),
                computeXNeg(freq, gain, q)));
      }
    }
  }

  // Sends the latest packet after a short delay, only if it differs from the last one sent.
  public static class PendingWriter implements Runnable {
    public int[] pending, last;
    public boolean queued, dirty;

    /**
     * Only the newest packet is kept. Earlier posts within the 200 ms window are overwritten and
     * never sent.
     */
    public synchronized void post(int[] packet) {
      pending = packet;
      if (!queued) {
        queued = true;
        HandlerNotRemove.getInstance().postDelayed(this, 200);
      }
    }

    /**
     * Forces the next run to send the stored packet even if it equals the last one sent. The
     * posting and 200 ms delay match post, so both share one pending run.
     */
    public synchronized void markDirty() {
      dirty = true;
      if (!queued) {
        queued = true;
        HandlerNotRemove.getInstance().postDelayed(this, 200);
      }
    }

    /**
     * Marks dirty when either packet is null, the lengths differ or any element differs. A flag
     * set earlier by markDirty forces a send even when the packets match.
     */
    @Override
    public synchronized void run() {
      queued = false;
      if (pending == null && last == null) dirty = true;
      else if (pending != null && last != null) {
        if (pending.length != last.length) dirty = true;
        else {
          for (int i = 0, n = pending.length; i < n; i++) {
            if (pending[i] != last[i]) {
              dirty = true;
              break;
            }
          }
        }
      } else dirty = true;
      // last keeps the array itself. srs2IC builds a new array for every post, so later posts
      // cannot change what was sent.
      last = pending;
      if (dirty) {
        dirty = false;
        sendCommand(last);
      }
    }
  }

  public AmpAd83586B() {
    // defaultSettings is the same object as AMP_INFO, so these writes change AMP_INFO itself:
    // volume, EQ and SRS are present and the sound field is absent.
    AmpInfo defaultSettings = AMP_INFO;
    defaultSettings.mExistAmpVol = 1;
    defaultSettings.mExistAmpField = 0;
    defaultSettings.mExistAmpEq = 1;
    defaultSettings.mExistAmpSrs = 1;

    for (int i = 0; i < 32; i++) {
      bands[i] = new BandUpdater(i);
    }
    for (int i = 0; i < senders.length; i++) {
      senders[i] = new PendingWriter();
    }

    // The per-band rows are copied back to back, 13 each for the single-level tables (65 in total)
    // and 169 each for the two-level tables (845 in total). onBlock relies on this row size.
    for (int i = 0; i < 5; i++) {
      int base13 = i * 13;
      System.arraycopy(CoefTableA.getCoefs(i), 0, coefB, base13, 13);
      System.arraycopy(CoefTableA.getCoefsAlt(i), 0, coefC, base13, 13);
      int base169 = i * 169;
      System.arraycopy(CoefTableB.getCoefs(i), 0, coefE, base169, 169);
      System.arraycopy(CoefTableB.getCoefsAlt(i), 0, coefF, base169, 169);
    }
    // One offset per frequency row for each table, indexed by freqIndex or gainIndex in srs2IC.
    System.arraycopy(CoefTableA.getOffsets(), 0, coefD, 0, 5);
    System.arraycopy(CoefTableB.getOffsets(), 0, coefG, 0, 5);

    byteHandler =
        new ReceiverStm8Style() {
          @Override
          public void onHandle(byte[] data, int offset, int length) {
            // Java bytes are signed, so -32 is the group byte 0xE0 and -22 is 0xEA.
            byte first = data[offset];
            if (first == -32) {
              String version = new String(data, offset + 1, length - 1);
              // Settings are re-applied only on the first version frame after a disconnect. Both
              // the poll task and the status check below clear connected.
              if (connected == 0) {
                connected = 1;
                applyAllSettings();
              }
            } else if (first == -22) {
              // Everything after the group byte goes to HandlerAmpUpgrade, whatever its content.
              HandlerAmpUpgrade.upgradeInfo(data, offset + 1, length - 1);
              // length >= 3 makes sure both bytes after the group byte exist before they are
              // combined.
              if (length >= 3 && ToolkitMisc.makeInt(data[offset + 1], data[offset + 2]) == 61445) {
                connected = 0;
              }
            }
          }
        };
  }

  /**
   * Read once when the object is built, so later changes to DataAmp.mEQ_LINK_DEF do not reach this
   * field.
   */
  public final int initialMode = DataAmp.mEQ_LINK_DEF;
  public int sourceMode = initialMode; // 1-3
  public final int minMode = 1, maxMode = 1;
  public int bandMode = 1; // 0-2
  public final int minLevel = 1;
  public int filterMode = 1; // 0-1
  public final int minGain = -300;
  public int gainDb = -300; // -20.0~0.0
  public final int minVolume = 1;
  public int enhanceMode = 1; // 0-1
  public final int minLevelDb = -6000;
  public int levelDb = -6000; // -60.0~-30.0
  public final int maxBand = 3;
  public int volumeMode = 3; // 0-3

  /**
   * savedMode keeps DataSound.sEqQTurnCustom while the amp is attached. The four timers count
   * ticks of pollRunnable: a timer set to 5 acts on the fifth tick after it is set.
   */
  public int savedMode, modeTimer = 0, bandTimer = 0, ampTimer = 0, srsTimer = 0, retryCount = 0;

  /**
   * Registered on EventMain.NE_MCU_ON. ReceiverMcu sets sMcuOn to 1 before it notifies, so when
   * this runs from that event the check passes.
   */
  public Runnable pollTask =
      new Runnable() {
        @Override
        public void run() {
          // A non-zero MCU state here clears connected, so the next version frame re-applies
          // everything.
          if (DataMain.sMcuOn != 0) connected = 0;
        }
      };

  public INotify modeListener =
      new INotify() {
        @Override
        public void onNotify(Object data) {
          // data[0] is the preset number. It goes only into the preset slot of the current source
          // mode, and a sourceMode outside 1..3 stores nothing. Nothing here sets modeTimer, so
          // the slot is read when applyRouting next runs.
          int value = ((int[]) data)[0];
          SharedPreferencesHelper cache;
          switch (sourceMode) {
            case 1:
              cache = store;
              values[24] = value;
              cache.putDelay(24, value);
              break;
            case 2:
              cache = store;
              values[73] = value;
              cache.putDelay(73, value);
              break;
            case 3:
              cache = store;
              values[170] = value;
              cache.putDelay(170, value);
              break;
          }
        }
      };

  public INotify bandFreqListener =
      new INotify() {
        @Override
        public void onNotify(Object data) {
          int[] params = (int[]) data;
          // Frequency slots for a band index: mode 1 uses index, mode 2 uses 25 + index and mode 3
          // uses 74 + index. For example, mode 2 index 3 writes slot 28, and mode 3 index 31
          // writes slot 105.
          int index = params[0];
          int value = params[1];
          SharedPreferencesHelper cache;
          switch (sourceMode) {
            case 1:
              if (index < 8) {
                cache = store;
                int v = index;
                values[v] = value;
                cache.putDelay(v, value);
              }
              break;
            case 2:
              if (index < 16) {
                cache = store;
                index += 25;
                values[index] = value;
                cache.putDelay(index, value);
              }
              break;
            case 3:
              if (index < 32) {
                cache = store;
                index += 74;
                values[index] = value;
                cache.putDelay(index, value);
              }
              break;
          }
          // Any edit to a band resets the current mode's preset slot to 0. applyRouting then
          // treats the bands as a custom bank and copies them out.
          modeListener.onNotify(new int[] {0});
        }
      };

  public INotify bandGainListener =
      new INotify() {
        @Override
        public void onNotify(Object data) {
          int[] params = (int[]) data;
          // Gain slots follow each mode's frequencies: mode 1 uses 8 + index, mode 2 uses 41 +
          // index and mode 3 uses 106 + index. So mode 2 index 0 writes slot 41.
          int index = params[0];
          int value = params[1];
          SharedPreferencesHelper cache;
          switch (sourceMode) {
            case 1:
              if (index < 8) {
                cache = store;
                index += 8;
                values[index] = value;
                cache.putDelay(index, value);
              }
              break;
            case 2:
              if (index < 16) {
                cache = store;
                index += 41;
                values[index] = value;
                cache.putDelay(index, value);
              }
              break;
            case 3:
              if (index < 32) {
                cache = store;
                index += 106;
                values[index] = value;
                cache.putDelay(index, value);
              }
              break;
          }
          modeListener.onNotify(new int[] {0});
        }
      };

  public INotify bandQListener =
      new INotify() {
        @Override
        public void onNotify(Object data) {
          int[] params = (int[]) data;
          // Q slots come after the gains: mode 1 uses 16 + index, mode 2 uses 57 + index and mode
          // 3 uses 138 + index. Mode 3 index 31 lands on 169, the last band slot.
          int index = params[0];
          int value = params[1];
          SharedPreferencesHelper cache;
          switch (sourceMode) {
            case 1:
              if (index < 8) {
                cache = store;
                index += 16;
                values[index] = value;
                cache.putDelay(index, value);
              }
              break;
            case 2:
              if (index < 16) {
                cache = store;
                index += 57;
                values[index] = value;
                cache.putDelay(index, value);
              }
              break;
            case 3:
              if (index < 32) {
                cache = store;
                index += 138;
                values[index] = value;
                cache.putDelay(index, value);
              }
              break;
          }
          modeListener.onNotify(new int[] {0});
        }
      };

  public INotify srsCfListener =
      new INotify() {
        @Override
        public void onNotify(Object event) {
          int[] data = (int[]) event;
          int index = data[0];
          int value = data[1];
          SharedPreferencesHelper cache;
          switch (bandMode) {
            case 1:
              // Band mode 0 ignores the edit. The index limits match the slot counts of each band
              // mode.
              if (index < 2) {
                cache = store;
                index += 171;
                values[index] = value;
                cache.putDelay(index, value);
              }
              break;
            case 2:
              if (index < 4) {
                cache = store;
                index += 176;
                values[index] = value;
                cache.putDelay(index, value);
              }
              break;
          }
        }
      };

  public INotify srsGainListener =
      new INotify() {
        @Override
        public void onNotify(Object event) {
          int[] data = (int[]) event;
          // Gain slots for the SRS stages: band mode 1 uses 173 + index and band mode 2 uses 180 +
          // index. Mode 2 index 5 writes 185, the last slot of values.
          int index = data[0];
          int value = data[1];
          SharedPreferencesHelper cache;
          switch (bandMode) {
            case 1:
              if (index < 3) {
                cache = store;
                index += 173;
                values[index] = value;
                cache.putDelay(index, value);
              }
              break;
            case 2:
              if (index < 6) {
                cache = store;
                index += 180;
                values[index] = value;
                cache.putDelay(index, value);
              }
              break;
          }
        }
      };

  public final Runnable pollRunnable =
      new Runnable() {
        @Override
        public void run() {
          // Probing happens only while the amp is silent and the MCU is on. retryCount keeps its
          // count between ticks, so a probe goes out on the eleventh such tick and the count
          // starts again.
          if (connected == 0 && DataMain.sMcuOn != 0) {
            retryCount++;
            switch (AmpAd83586B.this.AMP_INFO.mReceiverType) {
              case 0:
                if (retryCount > 10) {
                  retryCount = 0;
                  // Receiver type 0 writes the framed probe straight to the amp port: 88 55 00 02
                  // 03 50 51. sendCommand would drop it, because it writes nothing while connected
                  // is 0.
                  byte[] cmd = ToolkitDev.packFrameMcu(0x3, 0x50);
                  DataDev.SERIAL_AMP.write(cmd);
                }
                // Reached only on every eleventh tick while disconnected with the MCU on. Mode 2
                // uses sendAndApply because sendIfConnected would drop the probe before connected
                // is set. Mode 1 never probes.
                break;
              case 2:
                if (retryCount > 10) {
                  retryCount = 0;
                  sendAndApply(0x3, 0x50);
                }
                break;
              case 1:
              default:
                break;
            }
          }
          // Each timer counts ticks of this runnable and acts once when it reaches zero. Setting a
          // timer again while it runs delays the action, so bursts of changes are applied once.
          if (modeTimer > 0) {
            --modeTimer;
            if (modeTimer == 0) applyRouting();
          }
          if (bandTimer > 0) {
            --bandTimer;
            if (bandTimer == 0) applyLevelConfig();
          }
          if (ampTimer > 0) {
            --ampTimer;
            if (ampTimer == 0) {
              // The band count follows the source mode: mode 1 gives 8 and mode 2 gives 16. Mode 3
              // gives 24, which is raised to 32 so every band is covered.
              int bandCount = ToolkitMath.clamp(sourceMode, 0, 3) << 3;
              if (bandCount == 24) bandCount = 32;
              for (int i = 0; i < bandCount; i++) {
                // markDirtyAndSchedule makes every band resend even when its values did not
                // change, for example after the device has taken a new source mode.
                AmpAd83586B.this.bands[i].markDirtyAndSchedule();
              }
            }
          }
          if (srsTimer > 0) {
            --srsTimer;
            if (srsTimer == 0) {
              // Band mode 1 uses two SRS stages and band mode 2 uses four, matching the slot
              // counts in srsCfListener. Band mode 0 marks none.
              if (bandMode != 0) {
                AmpAd83586B.this.senders[0].markDirty();
                AmpAd83586B.this.senders[1].markDirty();
                if (bandMode == 2) {
                  AmpAd83586B.this.senders[2].markDirty();
                  AmpAd83586B.this.senders[3].markDirty();
                }
              }
            }
          }
          // This re-sends the unacknowledged packet. sendAndApply restarts rateLimiter, so a retry
          // waits for checkAndReset(1000) after the last send. This retry checks only 0x49 and
          // 0x5a ahead of lastCommandId.
          Map<Integer, int[]> queue = pending;
          if (queue == null) return;
          // No retry happens until the limiter allows it. The queue is then read under its own
          // lock, the same lock sendCommand and AlertPortListener take.
          if (!rateLimiter.unlock(1000)) return;
          synchronized (queue) {
            if (queue.size() == 0) return;
            int[] gainIds = new int[] {0x49, 0x5a};
            for (int id : gainIds) {
              int[] packet = queue.get(id);
              if (packet != null) {
                sendIfConnected(packet);
                return;
              }
              if (queue.containsKey(id)) queue.remove(id);
            }
            // If the packet last sent is still queued, it is sent again. This covers an
            // acknowledgement that never arrived.
            int commandId = lastCommandId;
            int[] lastPacket = queue.get(commandId);
            if (lastPacket != null) {
              sendIfConnected(lastPacket);
              return;
            }
            if (queue.containsKey(commandId)) {
              queue.remove(commandId);
            }
            // Only when the last sent id is no longer queued does another packet go out, chosen by
            // flushPending.
            if (queue.size() != 0) {
              flushPending(queue);
            }
          }
        }
      };

  /**
   * Installed as DataDev.alertPort only by cmdIn for module 2, and removed by cmdOut. onData gets
   * a payload whose first byte selects the case.
   */
  public class AlertPortListener implements ByteRangeListener {
    @Override
    public void onData(byte[] data, int offset, int length) {
      byte first = data[offset];
      switch (first) {
        // Unlike byteHandler, every version frame here re-applies all settings, even when already
        // connected.
        case (byte) 0x83:
          {
            // The version text is everything after the group byte and goes to HandlerAmp.ver.
            HandlerAmp.ver(new String(data, offset + 1, length - 1));
            if (connected == 0) connected = 1;
            applyAllSettings();
            break;
          }
        case (byte) 0x84:
          {
            // Each speaker status is 3 bits. A value of 7 means no fault for reportError.
            int front = data[offset + 1] & 7,
                rear = data[offset + 2] & 7;
            // For example, status bytes 0x05 and 0x0F give front 5 and rear 7, so reportError
            // shows only the front side.
            reportError(front, rear);
            break;
          }
        case (byte) 0xff:
          {
            // Plain commands are keyed by their command byte alone. For the four per-channel
            // commands the next byte is added, so the ack FF 4C 02 gives 0x4C02.
            int commandId = data[offset + 1] & 255;
            // The id is rebuilt the same way sendCommand keys it. An acknowledgement that does not
            // match the last packet sent is ignored.
            if (data[offset + 1] == 0x47
                || data[offset + 1] == 0x48
                || data[offset + 1] == 0x4c
                || data[offset + 1] == 0x4e) {
              commandId = (data[offset + 1] << 8 | (int) data[offset + 2]) & 0xffff;
            }
            if (lastCommandId != commandId) break;
            Map<Integer, int[]> queue = pending;
            if (queue == null) return;
            synchronized (queue) {
              // The acknowledged packet leaves the queue. Ids 0x49, 0x4a, 0x4b and 0x5a then go
              // before the rest. Entries whose value is null are removed while searching.
              queue.remove(commandId);
              if (queue.size() == 0) return;
              int[] gainIds = new int[] {0x49, 0x4a, 0x4b, 0x5a};
              for (int id : gainIds) {
                int[] packet = queue.get(id);
                if (packet != null) {
                  sendIfConnected(packet);
                  return;
                }
                if (queue.containsKey(id)) queue.remove(id);
              }
              // When no priority id is waiting, the lowest remaining id is sent.
              flushPending(queue);
            }
            break;
          }
      }
    }
  }

  @Override
  public void cmdIn() {
    // The acknowledgement queue, rate limiter and alert port exist only in amp mode 2. In any
    // other mode, non-zero settings.mode packets are dropped in sendCommand because pending is
    // null.
    if (DataAmp.sModuleId == 2) {
      // Receiver type 2 makes sendCommand queue packets instead of writing them at once, and makes
      // pollRunnable probe through sendAndApply.
      AMP_INFO.mReceiverType = 2;
      // rateLimiter is created before pending. Once pending exists, sendAndApply, which resets the
      // limiter, can always reach it.
      rateLimiter = new TickLock();
      pending = new HashMap<Integer, int[]>();
      DataDev.alertPort = new AlertPortListener();
    }

    // The previous flag is restored in onRelease.
    savedMode = DataSound.sEqQTurnCustom;
    DataSound.sEqQTurnCustom = 1;

    // The value table is loaded before any setting is sent, so the timers the setters start later
    // find the stored bank and SRS slots.
    loadValueTable();

    // Stored values are clamped to the ranges the setters accept. Volume mode is loaded without a
    // clamp. These plain setters only update fields and the cache. Device commands follow from
    // applyAllSettings or resetDefaults2.
    setSourceMode(ToolkitMath.clamp(store.get(186, initialMode), 1, 3));
    // Stored values outside the accepted range are clamped; for example, a stored band mode of 5
    // becomes 2.
    setBandMode(ToolkitMath.clamp(store.get(187, 1), 0, 2));
    setFilterMode(ToolkitMath.clamp(store.get(188, 1), 0, 1));
    setGainDb(ToolkitMath.clamp(store.get(189, -300), -2000, 0));
    setEnhanceMode(ToolkitMath.clamp(store.get(190, 1), 0, 1));
    setLevelDb(ToolkitMath.clamp(store.get(191, -6000), -6000, -3000));
    setVolumeMode(store.get(192, 3));
    // Key 193 marks first use. The first attach writes defaults, and later attaches resend the
    // stored settings.
    boolean firstUse = store.get(193, 0) == 0;
    if (firstUse) {
      store.put(193, 1);
      resetDefaults2();
    } else applyAllSettings();

    // The tick starts only after the settings have been sent, so the timers set by
    // applyAllSettings or resetDefaults2 count down from here.
    HandlerAmp.add100msTick(pollRunnable);
    store.addTick();

    EventSound.NEP_EQ_CF_SRC_CMD.addNotify(bandFreqListener);
    EventSound.NEP_EQ_GAIN_SRC_CMD.addNotify(bandGainListener);
    EventSound.NEP_EQ_Q_SRC_CMD.addNotify(bandQListener);
    EventSound.NEP_EQ_MODE_CMD.addNotify(modeListener);
    EventSound.NEP_SRS_CF_SRC_CMD.addNotify(srsCfListener);
    EventSound.NEP_SRS_GAIN_SRC_CMD.addNotify(srsGainListener);
    EventMain.NE_MCU_ON.addNotify(pollTask, 0);
  }

  @Override
  public void cmdOut() {
    DataSound.sEqQTurnCustom = savedMode;

    HandlerAmp.remove100msTick(pollRunnable);
    store.removeTick();
    EventSound.NEP_EQ_CF_SRC_CMD.removeNotify(bandFreqListener);
    EventSound.NEP_EQ_GAIN_SRC_CMD.removeNotify(bandGainListener);
    EventSound.NEP_EQ_Q_SRC_CMD.removeNotify(bandQListener);
    EventSound.NEP_EQ_MODE_CMD.removeNotify(modeListener);
    EventSound.NEP_SRS_CF_SRC_CMD.removeNotify(srsCfListener);
    EventSound.NEP_SRS_GAIN_SRC_CMD.removeNotify(srsGainListener);
    EventMain.NE_MCU_ON.removeNotify(pollTask);
    // Once pending is null, sendCommand drops queued packets and no acknowledgement is handled,
    // until cmdIn runs again.
    rateLimiter = null;
    pending = null;
    DataDev.alertPort = null;
  }

  public final void loadValueTable() {
    int savedIndex, defaultVal, base;
    for (int i = 0; i < 8; i++) {
      values[i] = store.get(i, tableT[i]);
      values[i + 8] = store.get(i + 8, widthTable[i]);
      values[i + 16] = store.get(i + 16, tableU[i]);
    }
    // Mode 2's bank holds frequencies in 25..40, gains in 41..56 and Q in 57..72, with defaults
    // from the first 16 entries of each table.
    for (int i = 0; i < 16; i++) {
      base = 25;
      values[i + base] = store.get(i + base, tableT[i]);
      values[i + base + 16] = store.get(i + base + 16, widthTable[i]);
      values[i + base + 32] = store.get(i + base + 32, tableU[i]);
    }
    // Mode 3's bank holds frequencies in 74..105, gains in 106..137 and Q in 138..169.
    for (int i = 0; i < 32; i++) {
      base = 74;
      values[i + base] = store.get(i + base, tableT[i]);
      values[i + base + 32] = store.get(i + base + 32, widthTable[i]);
      values[i + base + 64] = store.get(i + base + 64, tableU[i]);
    }
    // Each mode's preset defaults to 1, one of the fixed gain sets, until the user edits a band.
    values[24] = store.get(24, 1);
    values[73] = store.get(73, 1);
    values[170] = store.get(170, 1);

    base = 171;
    // Band mode 1: i = 0 and 1 fill the centre frequencies in 171 and 172, and i = 0..2 fill the
    // gains in 173..175.
    for (int i = 0; i < 3; i++) {
      if (i < 2) {
        savedIndex = base + i;
        defaultVal = srsCfSrcTable[i];
        values[savedIndex] = store.get(savedIndex, defaultVal);
      }
      savedIndex = base + i + 2;
      defaultVal = srsGainSrcTable[i];
      values[savedIndex] = store.get(savedIndex, defaultVal);
    }
    base = 176;
    // Band mode 2: centre frequencies go to 176..179 and gains to 180..185.
    for (int i = 0; i < 6; i++) {
      if (i < 4) {
        savedIndex = base + i;
        defaultVal = srsCfFrontTable[i];
        values[savedIndex] = store.get(savedIndex, defaultVal);
      }
      savedIndex = base + i + 4;
      defaultVal = srsGainFrontTable[i];
      values[savedIndex] = store.get(savedIndex, defaultVal);
    }
  }

  @Override
  public ModuleObject get(int type, int[] query, float[] args, String[] strings) {
    // For example, type 1 with query {2, 5} returns values[185], the last band-mode-2 gain. Types
    // other than 0 and 1 return null.
    switch (type) {
      case 0:
        // Type 0 returns a centre frequency slot and type 1 a gain slot. query[0] selects the
        // band-mode layout. Out-of-range queries return null.
        if (ToolkitMisc.intsOk(query, 2)) {
          int actionFlag = query[0];
          switch (actionFlag) {
            case 1:
              if (query[1] >= 0 && query[1] < 2) {
                return new ModuleObject(values[query[1] + 171]);
              }
              break;
            case 2:
              if (query[1] >= 0 && query[1] < 4) {
                return new ModuleObject(values[query[1] + 176]);
              }
              break;
          }
        }
        break;
      case 1:
        if (ToolkitMisc.intsOk(query, 2)) {
          int modeFlag = query[0];
          switch (modeFlag) {
            case 1:
              if (query[1] >= 0 && query[1] < 3) {
                return new ModuleObject(values[query[1] + 173]);
              }
              break;
            case 2:
              if (query[1] >= 0 && query[1] < 6) {
                return new ModuleObject(values[query[1] + 180]);
              }
              break;
          }
        }
        break;
    }
    return null;
  }

  @Override
  public void calcFieldDst(int[] data) {
    // field2Ic is empty in this class, so only the base calculation has any effect.
    super.calcFieldDst(data);
    field2Ic(data);
  }

  @Override
  public void calcVolDst() {
    int outputType = DataAmp.sAmpType;
    // Output types 1 and 2 skip the base sync. A field preset of 0 forces the active level to 0.
    if (outputType != 2 && outputType != 1) {
      super.calcVolDst();
    } else {
      DataAmp.sVolDst = DataSound.sVolSrc;
      DataSound.sVolDst = DataSound.sVolDstAmpDef;
      if (DataSound.sVolSrc == 0) {
        DataSound.sVolDst = 0;
      }
    }
  }

  @Override
  public void eqMode(int channel) {
    // applyRouting calls this with the preset. Channel 0 reads the custom arrays that applyRouting
    // has just filled for preset 0.
    int[] freqs = DataSound.EQ_CF_SRC_CUSTOM;
    int[] qs = DataSound.EQ_Q_SRC_CUSTOM;
    // Channel 0 uses the live EqState buffers. Channels 1..8 pair one fixed per-band table with
    // tableT frequencies and tableU widths. Any other channel passes null coefficients.
    if (channel != 0) {
      freqs = tableT;
      qs = tableU;
    }
    int[] gains;
    switch (channel) {
      case 0:
        gains = DataSound.EQ_GAIN_SRC_CUSTOM;
        break;
      case 1:
        gains = widthTable;
        break;
      case 2:
        gains = tableL;
        break;
      case 3:
        gains = tableM;
        break;
      case 4:
        gains = tableN;
        break;
      case 5:
        gains = tableO;
        break;
      case 6:
        gains = tableP;
        break;
      case 7:
        gains = tableQ;
        break;
      case 8:
        gains = tableR;
        break;
      default:
        gains = null;
        break;
    }
    // 32 bands are always passed, whatever the source mode.
    HandlerSound.eqSrc(gains, freqs, qs, 32);
  }

  @Override
  public void eqStandard() {
    // Flat settings: tableT frequencies, gains at half of EQ_GAIN_SRC_MAX and Q 250, which
    // BandUpdater reads as 2.5.
    for (int i = 0; i < 32; i++) {
      DataAmp.EQ_CF_DST[i] = tableT[i];
      DataAmp.EQ_GAIN_DST[i] = DataSound.EQ_GAIN_SRC_MAX >> 1;
      DataAmp.EQ_Q_DST[i] = 250;
    }
  }

  @Override
  public void cmd(int type, int[] ints, float[] floats, String[] strings) {
    Log.d("ModuleAmp", Print.formatModuleCmd(type, ints, floats, strings));
    // Types 0..6 use the same numbering as register and the MCLS update codes of the setters. Type
    // 7 restores every default.
    switch (type) {
      case 0:
        if (intsOk(ints, 1)) {
          setModeChecked(ints[0]);
        }
        break;
      case 1:
        if (intsOk(ints, 1)) {
          setBandModeClamped(ints[0]);
        }
        break;
      case 2:
        if (intsOk(ints, 1)) {
          setFilterPreset(ints[0]);
        }
        break;
      case 3:
        if (intsOk(ints, 1)) {
          setGainPreset(ints[0]);
        }
        break;
      case 4:
        if (intsOk(ints, 1)) {
          setEnhanceModeChecked(ints[0]);
        }
        break;
      case 5:
        if (intsOk(ints, 1)) {
          setLevelDbClamped(ints[0]);
        }
        break;
      case 6:
        if (intsOk(ints, 1)) {
          setVolumeModeClamped(ints[0]);
        }
        break;
      case 7:
        resetDefaults2();
        break;
      default:
        break;
    }
  }

  @Override
  public void srsMode(int channel) {
    // The channel is ignored. The custom SRS arrays filled by applyLevelConfig are always passed,
    // with a count of 6.
    HandlerSound.srsSrc(DataSound.SRS_GAIN_SRC_CUSTOM, DataSound.SRS_CF_SRC_CUSTOM, null, 6);
  }

  @Override
  public void vol2Ic() {
    // Bit 7 is always set on the 0x45 value. dataX is forced to 10 under this condition before
    // sending.
    if (DataCanbus.sExistCarVol != 0 && DataSound.sAmpFirst == 1) {
      DataAmp.sVolDst = 10;
    }
    AmpAd83586B.sendCommand(0x3, 0x45, DataAmp.sVolDst | 0x80);
  }

  @Override
  public void srs2IC(int[] data) {
    int[] freqs = DataAmp.SRS_CF_DST;
    int freqIndex = freqBand(freqs[0]);
    int[] levels = DataAmp.SRS_GAIN_DST;
    // Coefficient rows hold 13 entries, one per level 4..16. Levels are clamped into that range,
    // so the index stays below 65. For example, tableE[0] = 10000 gives freqBand 2, and levels[0]
    // = 8 gives id 2*13 + 4 = 30.
    int id = freqIndex * 13 + ToolkitMath.clamp(levels[0], 4, 16) - 4;
    // Each sender keeps its own last packet, so posting an unchanged coefficient set sends
    // nothing. The channel byte sent (2, 1, 4, 3) differs from the sender slot.
    senders[0].post(buildPacket72(2, coefB[id], coefC[id], coefD[freqIndex]));

    int gainIndex = gainBand(freqs[1]);
    // The two-level tables have 13*13 rows per band, so the largest index is 4*169 + 12*13 + 12 =
    // 844, the last slot of coefE. For example, gainBand(250) = 1 with levels 10 and 14 gives 169
    // + 78 + 10 = 257.
    id =
        gainIndex * 13 * 13
            + (ToolkitMath.clamp(levels[1], 4, 16) - 4) * 13
            + ToolkitMath.clamp(levels[2], 4, 16)
            - 4;
    senders[1].post(buildPacket72(1, coefE[id], coefF[id], coefG[gainIndex]));

    // The third stage reuses the single-level tables with freqs[2] and levels[3]. For example, 250
    // Hz gives freqBand 0, and level 16 then gives id 12.
    freqIndex = freqBand(freqs[2]);
    id = freqIndex * 13 + ToolkitMath.clamp(levels[3], 4, 16) - 4;
    senders[2].post(buildPacket72(4, coefB[id], coefC[id], coefD[freqIndex]));

    gainIndex = gainBand(freqs[3]);
    id =
        gainIndex * 13 * 13
            + (ToolkitMath.clamp(levels[4], 4, 16) - 4) * 13
            + ToolkitMath.clamp(levels[5], 4, 16)
            - 4;
    senders[3].post(buildPacket72(3, coefE[id], coefF[id], coefG[gainIndex]));
  }

  @Override
  public void eq2Ic(int[] data) {
    if (data == null) {
      // With no list, all bands of the current source mode are scheduled (24 is raised to 32).
      // Otherwise data[0] is the count and data[1..count] the band indices. Indices outside 0..31
      // are skipped.
      int size = sourceMode << 3;
      if (size == 24) size = 32;
      for (int i = 0; i < size; i++) {
        applyBandValues(i);
      }
    } else {
      // data[0] counts the indices that follow. For example, {2, 5, 40} schedules band 5 and skips
      // 40.
      for (int i = 1; i <= data[0]; i++) {
        applyBandValues(data[i]);
      }
    }
  }

  @Override
  public void onReceive(byte[] data) {
    // Amp bytes use the same frame format as MCU frames, so only complete payloads with a valid
    // checksum reach byteHandler's onHandle.
    byteHandler.onReceive(data);
  }

  public final void applyBandValues(int i) {
    // schedule does not force a send, so a band goes out only when its snapped values changed
    // since its last send.
    if (i < 0 || i > 31) return;
    bands[i].schedule();
  }

  // Snaps a frequency to the nearest of the four choices of the band's group.
  public final int snapToFreq(int index, int selected) {
    // Bands wrap every 8, so band 9 uses the same four choices as band 1. Bands 9 and 1 use
    // choices 80, 90, 100 and 110. Thresholds are midpoints: for band 0, 44 is below (40+50)/2 =
    // 45 and snaps to 40.
    int base = index % 8 * 4;
    // For band 4 the thresholds are 700, 900 and 1250, so 1100 snaps to 1000 and 1300 snaps to
    // 1500.
    if (selected < (freqTableHz[base] + freqTableHz[base + 1]) / 2) return freqTableHz[base];
    if (selected < (freqTableHz[base + 1] + freqTableHz[base + 2]) / 2) return freqTableHz[base + 1];
    if (selected < (freqTableHz[base + 2] + freqTableHz[base + 3]) / 2) return freqTableHz[base + 2];
    return freqTableHz[base + 3];
  }

  /**
   * Rounds to the nearest half step within 1..4. For example, 2.3 gives 2.5, and anything from
   * 3.75 up gives 4.
   */
  public final double roundGainStep(double index) {
    if (index < 1.25) return 1;
    if (index < 1.75) return 1.5;
    if (index < 2.25) return 2;
    if (index < 2.75) return 2.5;
    if (index < 3.25) return 3;
    if (index < 3.75) return 3.5;
    return 4;
  }

  /**
   * Builds a 24-bit big-endian coefficient frame in the order b1, b2, negated a1, negated a2, b0,
   * each normalised by a0. The parameters take b0 first, but it goes last. Masking
   * with & 255 keeps the low 24 bits of the two's complement for negative values.
   */
  public int[] buildPacket71(int band, int b0, int b1, int b2, int negA1, int negA2) {
    int[] packet = new int[18];
    packet[0] = 3;
    packet[1] = 71;
    packet[2] = band;
    // For example, 0x200000 is sent as 0x20 0x00 0x00, and -2097152 as 0xE0 0x00 0x00.
    packet[3] = b1 >> 16 & 255;
    packet[4] = b1 >> 8 & 255;
    packet[5] = b1 >> 0 & 255;
    packet[6] = b2 >> 16 & 255;
    packet[7] = b2 >> 8 & 255;
    packet[8] = b2 >> 0 & 255;
    packet[9] = negA1 >> 16 & 255;
    packet[10] = negA1 >> 8 & 255;
    packet[11] = negA1 >> 0 & 255;
    packet[12] = negA2 >> 16 & 255;
    packet[13] = negA2 >> 8 & 255;
    packet[14] = negA2 >> 0 & 255;
    packet[15] = b0 >> 16 & 255;
    packet[16] = b0 >> 8 & 255;
    packet[17] = b0 >> 0 & 255;
    return packet;
  }

  public int[] buildPacket72(int band, int a12, int a11, int a10) {
    // Three precomputed SRS values, each in the same 24-bit big-endian form as buildPacket71,
    // after the 3, 72, band header.
    int[] packet = new int[12];
    packet[0] = 3;
    packet[1] = 72;
    packet[2] = band;
    packet[3] = a12 >> 16 & 255;
    packet[4] = a12 >> 8 & 255;
    packet[5] = a12 >> 0 & 255;
    packet[6] = a11 >> 16 & 255;
    packet[7] = a11 >> 8 & 255;
    packet[8] = a11 >> 0 & 255;
    packet[9] = a10 >> 16 & 255;
    packet[10] = a10 >> 8 & 255;
    packet[11] = a10 >> 0 & 255;
    return packet;
  }

  /**
   * Picks one of the five coefficient rows for a centre frequency in Hz.
   */
  public final int freqBand(int freq) {
    // For example, 10000 Hz gives row 2, and anything from 17000 Hz up gives row 4.
    if (freq < 3000) return 0;
    if (freq < 7500) return 1;
    if (freq < 12500) return 2;
    if (freq < 17000) return 3;
    return 4;
  }

  /**
   * Picks one of the five two-level rows for a centre frequency in Hz.
   */
  public final int gainBand(int freq) {
    // For example, 250 Hz gives row 1, and 1000 Hz gives row 4.
    if (freq < 150) return 0;
    if (freq < 375) return 1;
    if (freq < 625) return 2;
    if (freq < 850) return 3;
    return 4;
  }

  /**
   * Converts dB to the square root of the amplitude ratio. For example, 6 dB gives 10^0.15, about
   * 1.41.
   */
  public double dbToLinear(double db) {
    return Math.pow(10, db / 40);
  }

  public double computeNum(int freq, double gain, double q) {
    return computeSine(toRadians(freq), q) * dbToLinear(gain) + 1;
  }

  public double computeDenom(int freq, double gain, double q) {
    // a0, the divisor that every coefficient helper uses.
    return computeSine(toRadians(freq), q) / dbToLinear(gain) + 1;
  }

  /**
   * Maps a frequency in Hz to the angle used by the filter. For example, 1000 gives about 0.0654.
   */
  public double toRadians(int freq) {
    return (freq * 3.1415 / 48000);
  }

  public double computeCos(int freq, double gain, double q) {
    // -2cos(w) is both a1 and b1 of the peaking filter, so computeCosY returns the same value.
    return (Math.cos(toRadians(freq)) * -2);
  }

  /**
   * This is alpha: sin(w) divided by twice the Q value.
   */
  public double computeSine(double omega, double q) {
    return (Math.sin(omega) / (q * 2));
  }

  /**
   * These helpers compute a peaking biquad. A = dbToLinear(gain), alpha = sin(w)/(2Q). b0 = 1 +
   * alpha*A, b1 = a1 = -2cos(w), b2 = 1 - alpha*A, a0 = 1 + alpha/A, a2 = 1 - alpha/A. Results are
   * divided by a0 and scaled by 2^21 = 2097152. At 0 dB, b0 equals a0, so computeCoef returns
   * exactly 2097152 (0x200000).
   */
  public int computeCoef(int freq, double gain, double q) {
    return (int) (computeNum(freq, gain, q) / computeDenom(freq, gain, q) * 2097152);
  }

  public int computeCoefY(int freq, double gain, double q) {
    // For example, at 1000 Hz, Q 1 and 0 dB, alpha is about 0.0327 and a0 about 1.0327, so b1/a0
    // is about -1.9326, which scales to about -4.05 million.
    return (int) (computeCosY(freq, gain, q) / computeDenom(freq, gain, q) * 2097152);
  }

  public double computeCosY(int freq, double gain, double q) {
    return (Math.cos(toRadians(freq)) * -2);
  }

  public int computeZ(int freq, double gain, double q) {
    return (int) (computeZY(freq, gain, q) / computeDenom(freq, gain, q) * 2097152);
  }

  public double computeZY(int freq, double gain, double q) {
    return 1 - computeSine(toRadians(freq), q) * dbToLinear(gain);
  }

  public double computeX(int freq, double gain, double q) {
    // This is a2 = 1 - alpha/A. At 0 dB it equals computeZY, so computeZ and computeXNeg differ
    // only in sign.
    return 1 - computeSine(toRadians(freq), q) / dbToLinear(gain);
  }

  /**
   * The -2097152 factor sends a1 and a2 with their signs flipped.
   */
  public int computeCosNeg(int freq, double gain, double q) {
    // At 0 dB, b1 equals a1, so this returns the negation of computeCoefY.
    return ((int) (computeCos(freq, gain, q) / computeDenom(freq, gain, q) * -2097152));
  }

  public int computeXNeg(int freq, double gain, double q) {
    return ((int) (computeX(freq, gain, q) / computeDenom(freq, gain, q) * -2097152));
  }

  /**
   * Single-level SRS coefficients: five frequency rows of 13 entries, one per level 4..16.
   * getCoefs fills coefB, getCoefsAlt fills coefC and getOffsets fills coefD.
   */
  public static class CoefTableA {
    public static int[] getCoefs(int i) {
      switch (i) {
        case 0:
          // Each call returns a new array. Row numbers outside 0..4 give null.
          return new int[] {
            16268342, 16206250, 16136582, 16058413, 15970705, 15872296, 15761879, 15637989, 15498983,
            15343014, 15168015, 14971663, 14751352
          };
        case 1:
          return new int[] {
            16326154, 16271116, 16209363, 16140074, 16062331, 15975102, 15877229, 15767414,
            15644199, 15505950, 15350832, 15176787, 14981505
          };
        case 2:
          return new int[] {
            16384868, 16336994, 16283279, 16223009, 16155386, 16079511, 15994378, 15898857,
            15791681, 15671428, 15536501, 15385111, 15215249
          };
        case 3:
          return new int[] {
            16434741, 16392952, 16346065, 16293456, 16234429, 16168199, 16093887, 16010508,
            15916956, 15811988, 15694213, 15562066, 15413795
          };
        case 4:
          return new int[] {
            16471067, 16433711, 16391797, 16344769, 16292002, 16232797, 16166368,
            16091833, 16008204, 15914370, 15809087, 15690957, 15558413
          };
      }
      return null;
    }

    public static int[] getCoefsAlt(int i) {
      switch (i) {
        case 0:
          return new int[] {
            508874, 570966, 640634, 718803, 806511, 904920, 1015337, 1139227, 1278233, 1434202,
            1609201, 1805553, 2025864
          };
        case 1:
          return new int[] {
            451062, 506100, 567853, 637142, 714885, 802114, 899987, 1009802, 1133017, 1271266,
            1426384, 1600429, 1795711
          };
        case 2:
          return new int[] {
            392348, 440222, 493937, 554207, 621830, 697705, 782838, 878359, 985535, 1105788,
            1240715, 1392105, 1561967
          };
        case 3:
          return new int[] {
            342475, 384264, 431151, 483760, 542787, 609017, 683329, 766708, 860260, 965228,
            1083003, 1215150, 1363421
          };
        case 4:
          return new int[] {
            306149, 343505, 385419, 432447, 485214, 544419, 610848, 685383, 769012,
            862846, 968129, 1086259, 1218803
          };
      }
      return null;
    }

    public static int[] getOffsets() {
      return new int[] {982098, 751399, 517100, 318082, 173121};
    }
  }

  /**
   * Two-level SRS coefficients: five frequency rows of 169 entries. The entry for levels l1 and l2
   * is at (l1 - 4) * 13 + (l2 - 4), the same index srs2IC builds. getCoefs fills coefE,
   * getCoefsAlt fills coefF and getOffsets fills coefG.
   */
  public static class CoefTableB {
    public static int[] getCoefs(int i) {
      switch (i) {
        case 0:
          return new int[] {
            525963, 590140, 662148, 742942, 833595, 935309, 1049434, 1177484, 1321159, 1482365,
            1663241, 1866187, 2093897, 526015, 590199, 662214, 743016, 833678, 935402, 1049539,
            1177602, 1321291, 1482513, 1663407, 1866374, 2094106, 526074, 590265, 662288, 743100,
            833772, 935507, 1049656, 1177734, 1321439, 1482679, 1663593, 1866583, 2094340, 526140,
            590339, 662371, 743193, 833876, 935625, 1049788, 1177882, 1321605, 1482865, 1663802,
            1866817, 2094603, 526214, 590422, 662465, 743298, 833994, 935757, 1049936, 1178048,
            1321791, 1483074, 1664037, 1867080, 2094898, 526298, 590516, 662569, 743415, 834126,
            935904, 1050102, 1178234, 1322000, 1483309, 1664300, 1867375, 2095230, 526391, 590620,
            662687, 743547, 834274, 936070, 1050288, 1178443, 1322235, 1483572, 1664595, 1867707,
            2095601, 526496, 590738, 662819, 743695, 834440, 936257, 1050497, 1178678, 1322498,
            1483867, 1664927, 1868078, 2096018, 526613, 590870, 662967, 743861, 834626, 936466,
            1050732, 1178941, 1322793, 1484199, 1665298, 1868495, 2096486, 526745, 591018, 663133,
            744047, 834835, 936700, 1050995, 1179236, 1323125, 1484570, 1665715, 1868963, 2097011,
            526893, 591184, 663319, 744256, 835069, 936963, 1051290, 1179567, 1323496, 1484987,
            1666183, 1869488, 2097600, 527059, 591370, 663528, 744491, 835333, 937259, 1051622,
            1179939, 1323913, 1485455, 1666708, 1870077, 2098261, 527245, 591579, 663763, 744754,
            835628, 937590, 1051993, 1180356, 1324381, 1485980, 1667297, 1870738, 2099003
          };
        case 1:
          return new int[] {
            527670, 592055, 664297, 745354, 836301, 938345, 1052840, 1181306, 1325447, 1487177,
            1668640, 1872244, 2100693, 527931, 592348, 664625, 745722, 836714, 938809, 1053361,
            1181890, 1326103, 1487912, 1669464, 1873170, 2101731, 528223, 592676, 664994, 746135,
            837178, 939329, 1053944, 1182545, 1326838, 1488736, 1670390, 1874208, 2102896, 528552,
            593045, 665407, 746599, 837698, 939913, 1054600, 1183280, 1327662, 1489662, 1671428,
            1875373, 2104203, 528920, 593458, 665871, 747120, 838282, 940568, 1055335, 1184105,
            1328588, 1490700, 1672593, 1876680, 2105670, 529333, 593922, 666391, 747703, 838937,
            941303, 1056159, 1185030, 1329626, 1491865, 1673900, 1878147, 2107315, 529797, 594442,
            666975, 748359, 839672, 942128, 1057085, 1186069, 1330791, 1493172, 1675367, 1879792,
            2109162, 530317, 595026, 667630, 749094, 840497, 943053, 1058123, 1187234, 1332098,
            1494639, 1677012, 1881639, 2111233, 530901, 595681, 668365, 749918, 841422, 944091,
            1059288, 1188541, 1333565, 1496284, 1678859, 1883710, 2113558, 531556, 596416, 669190,
            750844, 842461, 945256, 1060595, 1190007, 1335210, 1498131, 1680930, 1886035, 2116166,
            532292, 597241, 670115, 751882, 843625, 946563, 1062062, 1191653, 1337057, 1500202,
            1683255, 1888643, 2119092, 533116, 598166, 671154, 753047, 844933, 948030, 1063707,
            1193499, 1339128, 1502527, 1685863, 1891569, 2122375, 534042, 599205, 672319, 754354,
            846399, 949676, 1065554, 1195571, 1341453, 1505135, 1688789, 1894852, 2126059
          };
        case 2:
          return new int[] {
            529773, 594415, 666945, 748325, 839634, 942085, 1057037, 1186015, 1330731, 1493104,
            1675291, 1879707, 2109066, 530291, 594996, 667596, 749056, 840454, 943005, 1058069,
            1187173, 1332030, 1494563, 1676927, 1881543, 2111126, 530871, 595647, 668327, 749876,
            841374, 944038, 1059228, 1188473, 1333489, 1496199, 1678763, 1883603, 2113438, 531523,
            596378, 669147, 750796, 842407, 945196, 1060527, 1189931, 1335125, 1498035, 1680823,
            1885914, 2116031, 532253, 597198, 670068, 751828, 843565, 946496, 1061986, 1191568,
            1336961, 1500095, 1683134, 1888508, 2118941, 533074, 598118, 671100, 752987, 844865,
            947954, 1063622, 1193404, 1339021, 1502406, 1685728, 1891418, 2122206, 533994, 599151,
            672258, 754286, 846323, 949590, 1065458, 1195464, 1341332, 1505000, 1688637, 1894682,
            2125869, 535026, 600309, 673558, 755745, 847960, 951426, 1067518, 1197775, 1343926,
            1507909, 1691902, 1898346, 2129979, 536185, 601609, 675017, 757381, 849796, 953486,
            1069829, 1200368, 1346835, 1511174, 1695566, 1902456, 2134591, 537484, 603067, 676653,
            759217, 851856, 955798, 1072423, 1203278, 1350100, 1514838, 1699676, 1907068, 2139765,
            538943, 604704, 678489, 761277, 854167, 958391, 1075333, 1206543, 1353764, 1518948,
            1704287, 1912242, 2145571, 540579, 606540, 680549, 763588, 856760, 961301, 1078597,
            1210206, 1357874, 1523559, 1709462, 1918048, 2152085, 542415, 608600, 682860, 766182,
            859670, 964566, 1082261, 1214316, 1362485, 1528734, 1715268, 1924562, 2159394
          };
        case 3:
          return new int[] {
            531843, 596738, 669551, 751249, 842915, 945766, 1061167, 1190650, 1335931, 1498939,
            1681837, 1887053, 2117308, 532613, 597602, 670521, 752337, 844136, 947136, 1062704,
            1192373, 1337865, 1501109, 1684273, 1889785, 2120374, 533477, 598572, 671608, 753557,
            845505, 948672, 1064428, 1194308, 1340035, 1503545, 1687005, 1892851, 2123813, 534447,
            599659, 672829, 754926, 847041, 950396, 1066362, 1196478, 1342471, 1506277, 1690070,
            1896290, 2127673, 535535, 600880, 674198, 756463, 848765, 952330, 1068532, 1198913,
            1345203, 1509342, 1693510, 1900150, 2132003, 536755, 602249, 675735, 758187, 850700,
            954501, 1070968, 1201645, 1348268, 1512782, 1697369, 1904480, 2136862, 538124, 603786,
            677459, 760121, 852870, 956936, 1073700, 1204711, 1351708, 1516641, 1701700, 1909339,
            2142313, 539661, 605509, 679393, 762291, 855305, 959668, 1076765, 1208151, 1355568,
            1520972, 1706559, 1914790, 2148430, 541385, 607444, 681563, 764727, 858037, 962734,
            1080205, 1212010, 1359898, 1525831, 1712010, 1920907, 2155293, 543319, 609614, 683998,
            767459, 861103, 966173, 1084065, 1216340, 1364757, 1531282, 1718127, 1927770, 2162994,
            545489, 612049, 686731, 770524, 864543, 970033, 1088395, 1221199, 1370208, 1537399,
            1724990, 1935471, 2171634, 547924, 614781, 689796, 773964, 868402, 974363, 1093254,
            1226651, 1376325, 1544262, 1732690, 1944111, 2181328, 550657, 617847, 693236, 777823,
            872732, 979222, 1098705, 1232767, 1383188, 1551962, 1741331, 1953805, 2192205
          };
        case 4:
          return new int[] {
            533476, 598570, 671607, 753556, 845503, 948671, 1064426, 1194306, 1340033, 1503542,
            1687002, 1892847, 2123809, 534446, 599658, 672827, 754925, 847040, 950394, 1066360,
            1196476, 1342468, 1506274, 1690067, 1896286, 2127668, 535533, 600878, 674197, 756461,
            848763, 952328, 1068530, 1198910, 1345200, 1509339, 1693506, 1900145, 2131998, 536754,
            602248, 675733, 758185, 850698, 954498, 1070965, 1201642, 1348265, 1512778, 1697365,
            1904475, 2136856, 538123, 603784, 677457, 760119, 852868, 956933, 1073697, 1204708,
            1351704, 1516637, 1701695, 1909333, 2142307, 539659, 605508, 679391, 762289, 855302,
            959665, 1076762, 1208147, 1355563, 1520967, 1706553, 1914784, 2148423, 541383, 607442,
            681561, 764724, 858034, 962730, 1080201, 1212006, 1359893, 1525825, 1712004, 1920900,
            2155285, 543317, 609612, 683996, 767456, 861100, 966170, 1084060, 1216336, 1364751,
            1531276, 1718120, 1927762, 2162985, 545487, 612046, 686727, 770521, 864539, 970029,
            1088390, 1221194, 1370202, 1537392, 1724982, 1935462, 2171624, 547922, 614778, 689793,
            773960, 868398, 974358, 1093248, 1226645, 1376318, 1544254, 1732682, 1944101, 2181317,
            550654, 617844, 693232, 777819, 872728, 979216, 1098699, 1232761, 1383180, 1551954,
            1741321, 1953794, 2192193, 553719, 621283, 697091, 782149, 877586, 984667, 1104815,
            1239623, 1390880, 1560593, 1751014, 1964670, 2204396, 557158, 625142, 701421, 787007,
            883037, 990783, 1111677, 1247322, 1399519, 1570286, 1761890, 1976873, 2218088
          };
      }
      return null;
    }

    public static int[] getCoefsAlt(int i) {
      switch (i) {
        case 0:
          return new int[] {
            16253831, 16189968, 16118313, 16037915, 15947706, 15846491, 15732925, 15605502,
            15462531, 15302115, 15122126, 14920174, 14693581, 16253883, 16190027, 16118379,
            16037989, 15947789, 15846584, 15733030, 15605620, 15462663, 15302263, 15122292,
            14920360, 14693790, 16253942, 16190093, 16118453, 16038072, 15947883, 15846689,
            15733147, 15605751, 15462811, 15302429, 15122478, 14920569, 14694024, 16254008,
            16190167, 16118536, 16038165, 15947987, 15846806, 15733279, 15605899, 15462977,
            15302616, 15122687, 14920804, 14694287, 16254083, 16190251, 16118630, 16038270,
            15948105, 15846938, 15733427, 15606065, 15463163, 15302825, 15122922, 14921067,
            14694583, 16254166, 16190344, 16118735, 16038388, 15948237, 15847086, 15733593,
            15606252, 15463372, 15303059, 15123185, 14921362, 14694914, 16254259, 16190449,
            16118852, 16038520, 15948385, 15847252, 15733779, 15606461, 15463607, 15303322,
            15123480, 14921694, 14695286, 16254364, 16190566, 16118984, 16038667, 15948551,
            15847438, 15733988, 15606695, 15463870, 15303617, 15123811, 14922065, 14695703,
            16254481, 16190698, 16119132, 16038834, 15948737, 15847647, 15734223, 15606958,
            15464165, 15303949, 15124183, 14922482, 14696170, 16254613, 16190846, 16119298,
            16039020, 15948946, 15847882, 15734486, 15607254, 15464496, 15304320, 15124600,
            14922950, 14696695, 16254761, 16191012, 16119484, 16039229, 15949181, 15848145,
            15734781, 15607585, 15464868, 15304737, 15125068, 14923475, 14697285, 16254927,
            16191198, 16119693, 16039463, 15949444, 15848440, 15735112, 15607956, 15465285,
            15305205, 15125593, 14924064, 14697945, 16255114, 16191407, 16119928, 16039726,
            15949739, 15848772, 15735484, 15608374, 15465753, 15305730, 15126182, 14924725,
            14698687
          };
        case 1:
          return new int[] {
            16262350, 16199527, 16129039, 16049949, 15961209, 15861641, 15749924, 15624575,
            15483931, 15326127, 15149067, 14950403, 14727498, 16262611, 16199820, 16129367,
            16050317, 15961622, 15862105, 15750444, 15625159, 15484587, 15326862, 15149892,
            14951328, 14728536, 16262904, 16200148, 16129735, 16050731, 15962086, 15862625,
            15751028, 15625814, 15485322, 15327687, 15150817, 14952366, 14729701, 16263232,
            16200517, 16130149, 16051194, 15962606, 15863209, 15751683, 15626549, 15486146,
            15328612, 15151855, 14953531, 14731008, 16263601, 16200930, 16130612, 16051715,
            15963190, 15863864, 15752418, 15627374, 15487072, 15329650, 15153020, 14954838,
            14732475, 16264014, 16201394, 16131133, 16052299, 15963845, 15864599, 15753243,
            15628299, 15488110, 15330815, 15154327, 14956305, 14734120, 16264478, 16201914,
            16131717, 16052954, 15964580, 15865424, 15754168, 15629337, 15489275, 15332122,
            15155794, 14957951, 14735967, 16264998, 16202498, 16132372, 16053689, 15965405,
            15866349, 15755206, 15630502, 15490582, 15333589, 15157440, 14959797, 14738038,
            16265582, 16203153, 16133107, 16054513, 15966330, 15867387, 15756371, 15631809,
            15492049, 15335234, 15159286, 14961869, 14740363, 16266237, 16203888, 16133932,
            16055439, 15967369, 15868552, 15757678, 15633276, 15493694, 15337081, 15161358,
            14964193, 14742971, 16266972, 16204713, 16134857, 16056477, 15968534, 15869859,
            15759145, 15634922, 15495541, 15339152, 15163682, 14966801, 14745897, 16267797,
            16205638, 16135895, 16057642, 15969841, 15871326, 15760791, 15636768, 15497612,
            15341477, 15166290, 14969727, 14749180, 16268722, 16206677, 16137060, 16058949,
            15971307, 15872972, 15762637, 15638840, 15499937, 15344085, 15169216, 14973011,
            14752864
          };
        case 2:
          return new int[] {
            16272847, 16211305, 16142253, 16064776, 15977845, 15880306, 15770867, 15648074,
            15510297, 15355710, 15182260, 14987646, 14769285, 16273364, 16211885, 16142904,
            16065506, 15978665, 15881227, 15771899, 15649232, 15511597, 15357168, 15183896,
            14989482, 14771345, 16273945, 16212537, 16143635, 16066327, 15979585, 15882259,
            15773058, 15650532, 15513056, 15358805, 15185732, 14991542, 14773656, 16274596,
            16213267, 16144455, 16067247, 15980617, 15883417, 15774357, 15651990, 15514692,
            15360641, 15187792, 14993853, 14776250, 16275327, 16214088, 16145375, 16068279,
            15981776, 15884717, 15775816, 15653626, 15516528, 15362700, 15190103, 14996446,
            14779160, 16276147, 16215008, 16146408, 16069438, 15983075, 15886176, 15777452,
            15655462, 15518588, 15365012, 15192697, 14999356, 14782424, 16277068, 16216040,
            16147566, 16070737, 15984534, 15887812, 15779288, 15657522, 15520899, 15367605,
            15195607, 15002621, 14786088, 16278100, 16217199, 16148866, 16072196, 15986170,
            15889648, 15781348, 15659834, 15523492, 15370515, 15198871, 15006284, 14790198,
            16279258, 16218498, 16150324, 16073832, 15988006, 15891708, 15783659, 15662427,
            15526402, 15373780, 15202535, 15010394, 14794810, 16280558, 16219957, 16151961,
            16075668, 15990066, 15894019, 15786253, 15665337, 15529667, 15377443, 15206645,
            15015006, 14799984, 16282016, 16221593, 16153797, 16077728, 15992377, 15896613,
            15789163, 15668602, 15533330, 15381553, 15211257, 15020181, 14805790, 16283653,
            16223429, 16155857, 16080039, 15994971, 15899522, 15792427, 15672265, 15537441,
            15386165, 15216431, 15025986, 14812304, 16285489, 16225489, 16158168, 16082633,
            15997881, 15902787, 15796091, 15676375, 15542052, 15391339, 15222237, 15032501,
            14819613
          };
        case 3:
          return new int[] {
            16283179, 16222897, 16155260, 16079369, 15994219, 15898679, 15791481, 15671203,
            15536249, 15384828, 15214931, 15024304, 14810416, 16283949, 16223761, 16156229,
            16080457, 15995439, 15900048, 15793018, 15672927, 15538183, 15386999, 15217366,
            15027036, 14813481, 16284813, 16224730, 16157317, 16081677, 15996809, 15901585,
            15794741, 15674861, 15540354, 15389434, 15220099, 15030101, 14816921, 16285782,
            16225818, 16158537, 16083047, 15998345, 15903309, 15796676, 15677032, 15542789,
            15392166, 15223164, 15033541, 14820781, 16286870, 16227038, 16159906, 16084583,
            16000069, 15905243, 15798846, 15679467, 15545521, 15395232, 15226604, 15037400,
            14825111, 16288090, 16228408, 16161443, 16086307, 16002004, 15907413, 15801281,
            15682199, 15548587, 15398671, 15230463, 15041731, 14829970, 16289460, 16229944,
            16163167, 16088241, 16004174, 15909848, 15804013, 15685265, 15552026, 15402531,
            15234794, 15046590, 14835421, 16290996, 16231668, 16165101, 16090412, 16006609,
            15912581, 15807079, 15688704, 15555886, 15406861, 15239652, 15052041, 14841538,
            16292720, 16233602, 16167271, 16092847, 16009341, 15915646, 15810519, 15692564,
            15560216, 15411720, 15245104, 15058158, 14848401, 16294654, 16235773, 16169707,
            16095579, 16012407, 15919086, 15814378, 15696894, 15565075, 15417171, 15251221,
            15065021, 14856101, 16296825, 16238208, 16172439, 16098645, 16015847, 15922945,
            15818708, 15701753, 15570526, 15423288, 15258084, 15072721, 14864742, 16299260,
            16240940, 16175504, 16102084, 16019706, 15927276, 15823567, 15707204, 15576643,
            15430151, 15265784, 15081362, 14874436, 16301992, 16244006, 16178944, 16105944,
            16024036, 15932134, 15829019, 15713321, 15583506, 15437852, 15274424, 15091056,
            14885313
          };
        case 4:
          return new int[] {
            16291329, 16232041, 16165520, 16090882, 16007136, 15913172, 15807743, 15689449,
            15556721, 15407798, 15240704, 15053221, 14842862, 16292298, 16233129, 16166740,
            16092251, 16008672, 15914896, 15809677, 15691619, 15559156, 15410530, 15243769,
            15056660, 14846721, 16293385, 16234349, 16168109, 16093787, 16010396, 15916830,
            15811847, 15694054, 15561888, 15413595, 15247208, 15060519, 14851050, 16294606,
            16235718, 16169646, 16095511, 16012330, 15919000, 15814281, 15696786, 15564953,
            15417035, 15251067, 15064849, 14855908, 16295975, 16237255, 16171369, 16097445,
            16014500, 15921435, 15817013, 15699851, 15568392, 15420894, 15255397, 15069707,
            14861359, 16297511, 16238978, 16173303, 16099615, 16016935, 15924166, 15820079,
            15703290, 15572251, 15425223, 15260255, 15075158, 14867475, 16299235, 16240912,
            16175473, 16102050, 16019667, 15927232, 15823518, 15707149, 15576581, 15430081,
            15265706, 15081274, 14874338, 16301169, 16243082, 16177908, 16104782, 16022732,
            15930671, 15827377, 15711479, 15581439, 15435532, 15271822, 15088136, 14882037,
            16303339, 16245517, 16180640, 16107847, 16026171, 15934530, 15831707, 15716337,
            15586890, 15441648, 15278684, 15095836, 14890676, 16305774, 16248249, 16183705,
            16111286, 16030030, 15938860, 15836565, 15721788, 15593006, 15448511, 15286384,
            15104475, 14900369, 16308506, 16251314, 16187145, 16115145, 16034360, 15943718,
            15842016, 15727904, 15599868, 15456210, 15295023, 15114168, 14911245, 16311571,
            16254754, 16191004, 16119475, 16039218, 15949169, 15848132, 15734766, 15607568,
            15464849, 15304716, 15125044, 14923448, 16315010, 16258613, 16195333, 16124333,
            16044669, 15955285, 15854994, 15742466, 15616207, 15474542, 15315592, 15137247,
            14937140
          };
      }
      return null;
    }

    public static int[] getOffsets() {
      return new int[] {1045150, 1031557, 1014810, 998327, 985324};
    }
  }

  public final void reportError(int valueA, int valueB) {
    // Acts only when either status changed. The initial -1 makes the first report always act.
    if (lastErrorA != valueA || lastErrorB != valueB) {
      lastErrorA = valueA;
      lastErrorB = valueB;
      String message = "";
      // A side that is 7, or still -1, adds no text. So front 3 with rear 7 gives a message about
      // the front speaker alone.
      if (valueA != -1 && valueA != 7) {
        message = "前喇叭" + errorText(lastErrorA) + " ";
      }
      if (lastErrorB != -1 && lastErrorB != 7) {
        message = message + "后喇叭" + errorText(lastErrorB) + " ";
      }
      // errorShown is never cleared, so after the first message every change removes the old
      // message first. If both sides are 7, the message is removed and none is shown.
      if (errorShown != 0) {
        ObjApp.getInfoView().removeInfo("amp_error");
      }
      // A message is pushed whenever at least one side is not 7, even if its text came out empty.
      if (valueA != 7 || valueB != 7) {
        ObjApp.getInfoView()
            .pushInfo(
                0, "amp_error", message, Paint.Align.CENTER, 35, -1, 60, 0x7fffff00);
        errorShown = 1;
      }
    }
  }

  /**
   * Each cleared bit of the 3-bit status adds one condition: bit 2, bit 1 and bit 0 in text order.
   * So 0 lists all three, and 7, or any value outside 0..6, gives an empty string.
   */
  public final String errorText(int status) {
    String result = "";
    switch (status) {
      case 0:
        result = "过流/高温/低压";
        break;
      case 1:
        result = "过流/高温";
        break;
      case 2:
        result = "过流/低压";
        break;
      case 3:
        result = "过流";
        break;
      case 4:
        result = "高温/低压";
        break;
      case 5:
        result = "高温";
        break;
      case 6:
        result = "低压";
        break;
    }
    return result;
  }

  // In mode 0 the frame goes out directly; otherwise it is queued by command id and sent on ack.
  public static void sendCommand(int... packet) {
    // Mode 0 sends directly whenever connected, with no queue or acknowledgement.
    if (DataAmp.sCmd.AMP_INFO.mReceiverType == 0) {
      byte[] data = ToolkitDev.packFrameMcu(packet);
      // Receiver type 0 writes to SERIAL_AMP, while queued packets go out through sendAndApply on
      // SERIAL_MCU.
      if (data != null && connected != 0) DataDev.SERIAL_AMP.write(data);
      return;
    }
    // Packets shorter than three ints are dropped here, because the key may need packet[2].
    if (packet == null || packet.length < 3) return;
    Map<Integer, int[]> queue = pending;
    if (queue == null) return;
    synchronized (queue) {
      // Packets are queued by command id, so a newer packet with the same id replaces the older
      // one and only the latest is sent. For commands 0x47, 0x48, 0x4c and 0x4e the id also
      // includes packet[2], the band or channel, so each band gets its own entry. For example,
      // 0x4c with channel 1 is keyed 0x4c01 and channel 2 is keyed 0x4c02.
      int commandId = packet[1] & 255;
      if (packet[1] == 0x47
          || packet[1] == 0x48
          || packet[1] == 0x4c
          || packet[1] == 0x4e) {
        commandId = (packet[1] << 8 | packet[2]) & 0xffff;
      }
      // Only one packet is outstanding at a time. It goes out at once only when the queue was
      // empty. Later packets wait for the 0xff acknowledgement in AlertPortListener, or for the
      // retry in pollRunnable.
      int queueSize = queue.size();
      queue.put(commandId, packet);
      if (queueSize == 0) sendIfConnected(packet);
    }
  }

  public static void sendIfConnected(int... packet) {
    // While disconnected nothing is written. In sendCommand and the ack path the packet stays in
    // pending, but flushPending removes its entry right after this call.
    if (connected != 0) sendAndApply(packet);
  }

  /**
   * Records the id that the next 0xff acknowledgement must match. This does not check connected.
   */
  public static void sendAndApply(int... packet) {
    // rateLimiter must be set, and only cmdIn creates it, for module 2. A two-int packet such as
    // the 0x3 0x50 probe leaves lastCommandId unchanged.
    byte[] data = ToolkitDev.packFrameMcu(packet);
    if (data != null) {
      if (packet.length >= 3) {
        int commandId = packet[1] & 255;
        if (packet[1] == 0x47
            || packet[1] == 0x48
            || packet[1] == 0x4c
            || packet[1] == 0x4e) {
          commandId = (packet[1] << 8 | packet[2]) & 0xffff;
        }
        lastCommandId = commandId;
      }
      rateLimiter.reset();
      DataDev.SERIAL_MCU.write(data);
    }
  }

  public static void write() {
    // The 0x45 volume command with value 0 and bit 7 set, the same form vol2Ic sends for a volume
    // of 0.
    AmpAd83586B.sendCommand(0x3, 0x45, 0x80);
  }

  // Drops entries without a packet and sends the one with the lowest command id.
  public static void flushPending(Map<Integer, int[]> map) {
    // Keys are collected first and removed after the loop. Removing from the HashMap that cmdIn
    // creates while iterating its entrySet would throw ConcurrentModificationException.
    ArrayList<Integer> nullKeys = new ArrayList<Integer>(), key2 = new ArrayList<Integer>();
    for (Map.Entry<Integer, int[]> entry : map.entrySet()) {
      if (entry.getValue() == null) nullKeys.add(entry.getKey());
      else key2.add(entry.getKey());
    }
    for (Integer key : nullKeys) {
      map.remove(key);
    }
    // Keys sort numerically. For example, 0x4D comes before 0x4C01, so the enhance command goes
    // out before the channel-1 gain.
    Collections.sort(key2);
    // The loop returns after the first key, so only the lowest id is sent.
    for (Integer key : key2) {
      sendIfConnected(map.get(key));
      map.remove(key);
      return;
    }
  }

  public void applyAllSettings() {
    // Each setter re-sends the current value and restarts its timer. The delayed routing and level
    // updates then follow on later ticks of pollRunnable.
    setModeChecked(sourceMode);
    setBandModeClamped(bandMode);
    setFilterPreset(filterMode);
    setGainPreset(gainDb);
    setEnhanceModeChecked(enhanceMode);
    setLevelDbClamped(levelDb);
    vol2Ic();
    // Schedules every band of the current source mode now. ampTimer below later forces all of them
    // to resend.
    eq2Ic(null);
    // The band packets and the SRS senders are re-marked three ticks later, once the device has
    // taken the scalar settings above.
    ampTimer = 3;
    srsTimer = 3;
    // The previous band mode is captured now, so the 4000 ms restore reapplies this value even if
    // bandMode changed at 3000 ms or in between. A band mode chosen in that window is overwritten.
    int previousBandMode = bandMode;

    HandlerRemove.getInstance()
        .postDelayed(
            new Runnable() {
              @Override
              public void run() {
                setBandModeClamped(0);
              }
            },
            3000);
    // Runs one second after the band mode was forced to 0.
    HandlerRemove.getInstance()
        .postDelayed(
            new Runnable() {
              @Override
              public void run() {
                setBandModeClamped(previousBandMode);
              }
            },
            4000);
  }

  /**
   * Writes defaults into both values and the cache, with the same layout as loadValueTable, then
   * sends every scalar setting with its default.
   */
  public final void resetDefaults2() {
    int i, j;
    for (i = 0; i < 8; i++) {
      j = i;
      values[j] = tableT[i];
      store.putDelay(j, tableT[i]);
      values[j + 8] = widthTable[i];
      store.putDelay(j + 8, widthTable[i]);
      values[j + 16] = tableU[i];
      store.putDelay(j + 16, tableU[i]);
    }
    for (i = 0; i < 16; i++) {
      j = 25;
      values[j + i] = tableT[i];
      store.putDelay(j + i, tableT[i]);
      values[j + i + 16] = widthTable[i];
      store.putDelay(j + i + 16, widthTable[i]);
      values[j + i + 32] = tableU[i];
      store.putDelay(j + i + 32, tableU[i]);
    }
    for (i = 0; i < 32; i++) {
      j = 74;
      values[j + i] = tableT[i];
      store.putDelay(j + i, tableT[i]);
      values[j + i + 32] = widthTable[i];
      store.putDelay(j + i + 32, widthTable[i]);
      values[j + i + 64] = tableU[i];
      store.putDelay(j + i + 64, tableU[i]);
    }
    values[24] = 1;
    store.putDelay(24, 1);
    values[73] = 1;
    store.putDelay(73, 1);
    values[170] = 1;
    store.putDelay(170, 1);
    // An initialMode outside 1..3 sends nothing, but modeTimer is still set to 1 below.
    setModeChecked(initialMode);
    // This must come after setModeChecked, which sets modeTimer to 5. Setting it to 1 routes the
    // reset bank on the next tick.
    modeTimer = 1;
    // The SRS defaults use the same slot layout as loadValueTable: 171..175 for band mode 1 and
    // 176..185 for band mode 2.
    j = 171;
    for (i = 0; i < 3; i++) {
      int k = j + i;
      if (i < 2) {
        values[k] = srsCfSrcTable[i];
        store.putDelay(k, srsCfSrcTable[i]);
      }
      values[k + 2] = srsGainSrcTable[i];
      store.putDelay(k + 2, srsGainSrcTable[i]);
    }
    j = 176;
    for (i = 0; i < 6; i++) {
      int m = j + i;
      if (i < 4) {
        values[m] = srsCfFrontTable[i];
        store.putDelay(m, srsCfFrontTable[i]);
      }
      values[m + 4] = srsGainFrontTable[i];
      store.putDelay(m + 4, srsGainFrontTable[i]);
    }
    setBandModeClamped(1);
    // This likewise overrides the 5 that setBandModeClamped set, so the default levels are applied
    // on the next tick.
    bandTimer = 1;
    // -300 hundredths is -3 dB; setGainPreset shows the values this sends.
    setGainPreset(-300);
    setFilterPreset(1);
    setLevelDbClamped(-6000);
    setVolumeModeClamped(3);
    setEnhanceModeChecked(1);
    // The volume goes last, after every other default has been queued.
    vol2Ic();
  }

  @Override
  public void register(IModuleCallback request, int id, int key) {
    // Ids 0..6 publish the current value of the matching scalar setting, the same codes the plain
    // setters use on a change.
    switch (id) {
      case 0:
        ModuleCallbackList.update(DataAmp.MCLS, id, sourceMode);
        break;
      case 1:
        ModuleCallbackList.update(DataAmp.MCLS, id, bandMode);
        break;
      case 2:
        ModuleCallbackList.update(DataAmp.MCLS, id, filterMode);
        break;
      case 3:
        ModuleCallbackList.update(DataAmp.MCLS, id, gainDb);
        break;
      case 4:
        ModuleCallbackList.update(DataAmp.MCLS, id, enhanceMode);
        break;
      case 5:
        ModuleCallbackList.update(DataAmp.MCLS, id, levelDb);
        break;
      case 6:
        ModuleCallbackList.update(DataAmp.MCLS, id, volumeMode);
        break;
      default:
        break;
    }
  }

  @Override
  public void unregister(IModuleCallback request, int id) {}

  @Override
  public void field2Ic(int[] data) {}

  public final void applyRouting() {
    int mode, preset, count, j, k;
    mode = sourceMode;

    preset = values[170];

    // Mode 3, and any other value, reads its preset from slot 170, set above.
    if (mode == 1) {
      preset = values[24];
      count = 8;
      k = 0;
    } else if (mode == 2) {
      count = 16;
      preset = values[73];
      k = 25;
    } else {
      count = 32;
      k = 74;
    }
    // A preset outside 0..8 falls back to 0, the custom bank.
    if (preset < 0 || preset > 8) {
      preset = 0;
    }
    // Only preset 0 copies the stored bank into EqState and HandlerStore. Presets 1..8 use the fixed
    // tables chosen in onSelect. Only count entries are written, so the tails of the EqState
    // arrays keep older values in modes 1 and 2.
    if (preset == 0) {
      // For example, in mode 2 the frequencies come from slots 25..40 under store keys 46..61, the
      // gains from 41..56 under keys 10..25, and Q from 57..72 under keys 230..245.
      for (j = 0; j < count; j++) {
        DataSound.EQ_CF_SRC_CUSTOM[j] = values[k + j];
        HandlerStore.armStoreDelay(46 + j, values[k + j]);
        DataSound.EQ_GAIN_SRC_CUSTOM[j] = values[k + count + j];
        HandlerStore.armStoreDelay(10 + j, values[k + count + j]);
        DataSound.EQ_Q_SRC_CUSTOM[j] = values[k + count * 2 + j];
        HandlerStore.armStoreDelay(230 + j, values[k + count * 2 + j]);
      }
    }
    // Runs for every preset, so HandlerSound and the MCU always get the bank that was routed.
    eqMode(preset);
    HandlerSoundCmd.eqModeCmd2Mcu(preset);
  }

  public final void applyLevelConfig() {
    int base, k, j;
    j = bandMode;
    // Band mode 1 writes two centre frequencies and three gains. Mode 2 writes four and six. Mode
    // 0 writes nothing.
    if (j == 1) {
      base = 171;
      for (k = 0; k < 3; k++) {
        if (k < 2) {
          // Band mode 1 stores its centre frequencies under keys 302 and 303 and its gains under
          // 266..268. Band mode 2 uses keys 302..305 and 266..271.
          DataSound.SRS_CF_SRC_CUSTOM[k] = values[base + k];
          HandlerStore.armStoreDelay(302 + k, values[base + k]);
        }
        DataSound.SRS_GAIN_SRC_CUSTOM[k] = values[base + k + 2];
        HandlerStore.armStoreDelay(266 + k, values[base + k + 2]);
      }
      srsMode(0);
    } else if (j == 2) {
      base = 176;
      for (k = 0; k < 6; k++) {
        if (k < 4) {
          DataSound.SRS_CF_SRC_CUSTOM[k] = values[base + k];
          HandlerStore.armStoreDelay(302 + k, values[base + k]);
        }
        DataSound.SRS_GAIN_SRC_CUSTOM[k] = values[base + k + 4];
        HandlerStore.armStoreDelay(266 + k, values[base + k + 4]);
      }
      srsMode(0);
    }
  }

  public final void setModeChecked(int mode) {
    // Modes outside 1..3 are ignored. Routing follows five poll ticks later.
    if (mode >= 1 && mode <= 3) {
      // setSourceMode also sets ampTimer to 5, so on the same tick applyRouting runs first and
      // then every band is re-marked.
      sendCommand(3, 73, mode);
      modeTimer = 5;
      setSourceMode(mode);
    }
  }

  public final void setSourceMode(int mode) {
    // A change is published under MCLS code 0 and stored under key 186. An unchanged mode skips
    // both.
    if (sourceMode != mode) {
      sourceMode = mode;
      ModuleCallbackList.update(DataAmp.MCLS, 0, mode);
      store.putDelay(186, mode);
    }
    // Set even when the mode is unchanged, so the bands are re-sent after a mode command.
    ampTimer = 5;
  }

  public final void setBandModeClamped(int mode) {
    // Modes outside 0..2 are ignored. The level tables follow five poll ticks later.
    if (mode < 0 || mode > 2) return;
    sendCommand(3, 74, mode);
    bandTimer = 5;
    setBandMode(mode);
  }

  public final void setBandMode(int mode) {
    if (bandMode != mode) {
      bandMode = mode;
      ModuleCallbackList.update(DataAmp.MCLS, 1, mode);
      store.putDelay(187, mode);
    }
    // Set even when unchanged, so the SRS senders are re-marked.
    srsTimer = 5;
  }

  public final void setFilterPreset(int preset) {
    // Values other than 0, 1 and 2 do nothing.
    switch (preset) {
      case 0:
        sendCommand(0x3, 0x4b, 0x0);
        setFilterMode(0);
        break;
      case 1:
        sendCommand(0x3, 0x4b, 0x1);
        setFilterMode(1);
        break;
      case 2:
        // Preset 2 toggles between 0 and 1.
        if (filterMode == 0) setFilterPreset(1);
        else setFilterPreset(0);
        break;
    }
  }

  public final void setFilterMode(int mode) {
    // Published under MCLS code 2 and stored under key 188 only on a change. The other plain
    // setters do the same with codes 0..6 and keys 186..192.
    if (filterMode != mode) {
      filterMode = mode;
      ModuleCallbackList.update(DataAmp.MCLS, 2, mode);
      store.putDelay(188, mode);
    }
  }

  public final void setGainPreset(int v) {
    // The value is in hundredths of a dB, clamped to -20..0. The power ratio 10^(dB/10) is scaled
    // by 2^21. For example, -300 gives 10^-0.3 ≈ 0.5012, so a = 1051065 (0x1009B9), and 0 gives
    // 0x200000. Channel 2 is set 0.125 dB lower.
    int k = ToolkitMath.clamp(v, -2000, 0);
    double dB = (k / 100.0);
    double vA = Math.pow(10, dB / 10);
    // For -300 the second channel uses -3.125 dB, about 0.487, which scales to about 1021000.
    double vB = Math.pow(10, (dB - 0.125) / 10);
    int a = (int) (vA * 2097152),
        b = (int) (vB * 2097152);
    // For -300 this sends 3, 0x4C, 1, 0x10, 0x09, 0xB9. The per-channel key puts both channels in
    // pending at once.
    sendCommand(0x3, 0x4c, 0x1, a >> 16 & 255, a >> 8 & 255, a & 255);
    sendCommand(0x3, 0x4c, 0x2, b >> 16 & 255, b >> 8 & 255, b & 255);
    setGainDb(k);
  }

  public final void setGainDb(int placeholder) {
    if (gainDb != placeholder) {
      gainDb = placeholder;
      ModuleCallbackList.update(DataAmp.MCLS, 3, placeholder);
      store.putDelay(189, placeholder);
    }
  }

  public final void setEnhanceModeChecked(int mode) {
    switch (mode) {
      case 0:
        sendCommand(0x3, 0x4d, 0x0);
        setEnhanceMode(0);
        break;
      case 1:
        sendCommand(0x3, 0x4d, 0x1);
        setEnhanceMode(1);
        break;
      case 2:
        // Mode 2 toggles between 0 and 1.
        if (enhanceMode == 0) setEnhanceModeChecked(1);
        else setEnhanceModeChecked(0);
        break;
    }
  }

  public final void setEnhanceMode(int mode) {
    if (enhanceMode != mode) {
      enhanceMode = mode;
      ModuleCallbackList.update(DataAmp.MCLS, 4, mode);
      store.putDelay(190, mode);
    }
  }

  public final void setLevelDbClamped(int v) {
    // The value is in hundredths of a dB, clamped to -60..-30. The amplitude 10^(dB/20) is scaled
    // by 8388607 (2^23 - 1). For example, -6000 gives 0.001, so a = 8388. Channel 2 is set 0.5 dB
    // higher.
    int k = ToolkitMath.clamp(v, -6000, -3000);
    double dB = (k / 100.0);
    double vA = Math.pow(10, dB / 20);
    // For -6000 the second channel uses -59.5 dB, about 0.00106, which scales to about 8886.
    double vB = Math.pow(10, (0.5 + dB) / 20);
    int a = (int) (vA * 8388607),
        b = (int) (vB * 8388607);
    sendCommand(0x3, 0x4e, 0x1, a >> 16 & 255, a >> 8 & 255, a & 255);
    sendCommand(0x3, 0x4e, 0x2, b >> 16 & 255, b >> 8 & 255, b & 255);
    setLevelDb(k);
  }

  public final void setLevelDb(int placeholder) {
    if (levelDb != placeholder) {
      levelDb = placeholder;
      ModuleCallbackList.update(DataAmp.MCLS, 5, placeholder);
      store.putDelay(191, placeholder);
    }
  }

  public final void setVolumeModeClamped(int mode) {
    // Out-of-range values are clamped; for example, 7 sends 3.
    int v = ToolkitMath.clamp(mode, 0, 3);
    sendCommand(0x3, 0x4f, v);
    setVolumeMode(v);
  }

  public final void setVolumeMode(int volume) {
    if (volumeMode != volume) {
      volumeMode = volume;
      ModuleCallbackList.update(DataAmp.MCLS, 6, volume);
      store.putDelay(192, volume);
    }
  }
}

/*
 * Drives an I2C audio processor by turning stored sound settings (volume, mix volume, tone,
 * balance/fader, subwoofer, source channel) into single-register writes through writeRegister. The
 * constructor registers nine EQ presets and builds the volume and mix tables by shifting raw
 * curves by 131. scheduleDelayedPoll writes the init register pairs, retrying until a pass
 * succeeds, then pushes the stored subwoofer, EQ mode, balance, loudness, source and volume state
 * again. Tone writes go through computeToneLevel, which decodes a sign-magnitude curve entry, adds
 * any loudness step and re-encodes it.
 */
package module.sound;

import module.bt.DataBt;

import chip.Chip;

import chip.DataChip;

import com.valdetra.ipc.IModuleCallback;

import java.util.Arrays;

import module.customer.DataCustomer;

import module.main.DataMain;

import module.sound.DataSound;
import module.sound.HandlerSound;

import util.I2c;
import util.ToolkitMath;

public class C3702 extends AudioDevice {
   /**
    * Raw main-volume steps; the constructor adds 131 to every entry but index 0, so index 1
    * becomes 185 and the last becomes 128.
    */
   public static final int[] VOLUME_CURVE = new int[]{255, 54, 50, 46, 42, 38, 34, 32, 30, 28, 27, 25, 23, 21, 20, 19, 18, 17, 16, 15, 14, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0, -1, -2, -3};
   /**
    * Subwoofer register values indexed by level 0..10, written without offset; index 0 (255) is
    * used whenever the subwoofer is off or muted.
    */
   public static final int[] SUBWOOFER_CURVE = new int[]{255, 153, 148, 145, 143, 140, 138, 136, 134, 132, 130};
   /**
    * Indexed by a balance/fader position 0..16: positions 0..8 give 128, then the value rises by 3
    * per step up to 149, and 16 gives 255.
    */
   public int[] balanceCurve = new int[]{128, 128, 128, 128, 128, 128, 128, 128, 128, 131, 134, 137, 140, 143, 146, 149, 255};
   /**
    * Static, so the bus address read in the constructor is shared by every instance.
    */
   public static int deviceId = 64;
   /**
    * Raw mix-volume curve; the constructor offsets it by 131 into mixLevels, so index 1 becomes
    * 169 and the tail becomes 124.
    */
   public final int[] bassCurve = new int[]{255, 38, 33, 32, 31, 30, 29, 28, 27, 26, 25, 24, 23, 22, 21, 20, 19, 18, 17, 16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0, -1, -2, -3, -4, -5, -6, -7, -7, -7, -7, -7, -7, -7, -7, -7, -7};
   /**
    * Added to the bass and middle tone levels while loudness is on.
    */
   public static int bassStep = 4;
   public static int trebleStep = 5;
   /**
    * Sign-magnitude tone values indexed by gain 0..20: indices 0..9 decode to -10..-1, index 10 to
    * 0 and index 20 to +10. All three tone bands read from this table.
    */
   public int[] trebleCurve = new int[]{138, 137, 136, 135, 134, 133, 132, 131, 130, 129, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
   /**
    * Three-band presets registered as EQ modes 0..8 in declaration order.
    */
   public int[] bandGains0 = new int[]{10, 10, 10};
   public final int[] bandGains1 = new int[]{10, 10, 10};
   public final int[] bandGains2 = new int[]{16, 10, 16};
   public final int[] bandGains3 = new int[]{16, 14, 16};
   public final int[] bandGains4 = new int[]{14, 14, 8};
   public final int[] bandGains5 = new int[]{14, 14, 12};
   public final int[] bandGains6 = new int[]{10, 14, 14};
   public final int[] bandGains7 = new int[]{10, 14, 12};
   public final int[] bandGains8 = new int[]{14, 12, 10};
   public final String TAG = "C3702";
   /**
    * Register/value pairs written in order by scheduleDelayedPoll; the length must stay even.
    */
   public final int[] initRegisterPairs = new int[]{254, 129, 1, 231, 2, 3, 3, 25, 144, 48, 65, 16, 68, 17, 71, 1, 117, 96};
   /**
    * While null, every write returns -1.
    */
   public I2c engine = null;
   public final boolean loudnessOn2 = false;
   /**
    * Holds -1 until subwoof first runs, then the clamped level, or 0 when the subwoofer is off.
    */
   public int subwooferLevel = -1;
   /**
    * Mix-volume table built by setMixCurve; setMixVolume indexes it directly.
    */
   public int[] mixLevels = null;

   public C3702(I2c device) {
      super(3, 1);
      deviceId = ((Chip)DataChip.sChip).getRate(1);
      this.putCustomEq(0, this.bandGains0);
      this.putCustomEq(1, this.bandGains1);
      this.putCustomEq(2, this.bandGains2);
      this.putCustomEq(3, this.bandGains3);
      this.putCustomEq(4, this.bandGains4);
      this.putCustomEq(5, this.bandGains5);
      this.putCustomEq(6, this.bandGains6);
      this.putCustomEq(7, this.bandGains7);
      this.putCustomEq(8, this.bandGains8);
      // Both tables are shifted by 131 before use; index 0 keeps the 255 marker.
      this.applyCurve(VOLUME_CURVE, 131);
      this.setMixCurve(this.bassCurve, 131);
      this.engine = device;
   }

   @Override
   public void applyVolume(int volume, boolean isUserAction) {
      // Out-of-range indices are ignored with no write; in-range ones are written even when
      // unchanged.
      if (volume >= 0 && volume < AudioDevice.mainVolTable.length) {
         if (volume != this.mainVolume) {
            this.mainVolume = volume;
         }

         int vol = this.getVolumeForIndex(volume);
         this.setRegister(C3702.REG.MAIN_VOL, vol);
      }
   }

   /**
    * Mode 0 always reports a change; any other mode reports one only when the table differs from
    * that mode's expanded preset.
    */
   public boolean needsUpdate(int[] newTable, int mode) {
      boolean flag = true;
      if (mode == 0) {
         return true;
      }
      int[] oldTable = this.expandPreset(mode);
      if (oldTable != null && Arrays.equals(newTable, oldTable)) {
         flag = false;
      }

      return flag;
   }

   public void applyToneBand(int index, int... params) {
      int targetLevel;
      // Writes only when exactly eqParamNum values are passed; applyToneValues and setLeftEqGain
      // pass one.
      if (this.eqParamNum == params.length) {
         int treLevel = 0;
         if (params[0] < this.trebleCurve.length) {
            treLevel = Math.min(this.trebleCurve.length - 1, params[0]);
            if (index == 0) {
               // Example: gain 0 reads 138, which decodes to -10; with loudness on, -10+4 = -6,
               // encoded as 134 and written to the bass register.
               targetLevel = this.computeToneLevel(this.trebleCurve[treLevel], this.loudnessOn ? bassStep : 0);
               this.setRegister(C3702.REG.BASS, targetLevel);
            } else if (index == 1) {
               targetLevel = this.computeToneLevel(this.trebleCurve[treLevel], this.loudnessOn ? bassStep : 0);
               this.setRegister(C3702.REG.SENOR, targetLevel);
            } else if (index == 2) {
               targetLevel = this.computeToneLevel(this.trebleCurve[treLevel], this.loudnessOn ? trebleStep : 0);
               this.setRegister(C3702.REG.TREBLE, targetLevel);
            }
         }
      }
   }

   @Override
   public void initDevice() {
      // Maps source slots 0..16 to input channels; getSourceState treats E2 as the default
      // channel.
      this.setAudioChannel(0, C3702.CHANNEL.E2.value);
      this.setAudioChannel(1, C3702.CHANNEL.A.value);
      this.setAudioChannel(2, C3702.CHANNEL.E2.value);
      this.setAudioChannel(3, C3702.CHANNEL.E2.value);
      this.setAudioChannel(4, C3702.CHANNEL.D.value);
      this.setAudioChannel(5, C3702.CHANNEL.C.value);
      this.setAudioChannel(6, C3702.CHANNEL.B.value);
      this.setAudioChannel(7, C3702.CHANNEL.E2.value);
      this.setAudioChannel(8, C3702.CHANNEL.E2.value);
      this.setAudioChannel(9, C3702.CHANNEL.E2.value);
      this.setAudioChannel(10, C3702.CHANNEL.E2.value);
      this.setAudioChannel(11, C3702.CHANNEL.C.value);
      this.setAudioChannel(12, C3702.CHANNEL.C.value);
      this.setAudioChannel(13, C3702.CHANNEL.C.value);
      this.setAudioChannel(14, C3702.CHANNEL.D.value);
      this.setAudioChannel(15, C3702.CHANNEL.E2.value);
      this.setAudioChannel(16, C3702.CHANNEL.E2.value);
   }

   public void applyToneValues(int[] gains) {
      // Sends only the first parameter of each band, treating band i as index i.
      int count = gains.length / this.eqParamNum;

      for(int i = 0; i < count; ++i) {
         this.applyToneBand(i, gains[i * this.eqParamNum]);
      }

   }

   /**
    * Always returns a table of eqBandCount*eqParamNum entries: zeros for an unknown mode, a copy
    * for an exact fit, and for a shorter preset the remainder is refilled from the preset's start;
    * a longer preset leaves all zeros.
    */
   public int[] expandPreset(int mode) {
      int[] out = new int[this.eqBandCount * this.eqParamNum];
      int[] preset = this.getCustomEq(mode);
      if (preset == null) {
         return out;
      } else {
         if (preset.length == this.eqBandCount * this.eqParamNum) {
            System.arraycopy(preset, 0, out, 0, preset.length);
         } else if (preset.length < this.eqBandCount * this.eqParamNum) {
            System.arraycopy(preset, 0, out, 0, preset.length);
            System.arraycopy(preset, 0, out, preset.length, this.eqBandCount * this.eqParamNum - preset.length);
         }

         return out;
      }
   }

   public void applyCurve(int[] curve, int bassRatio) {
      int[] shifted = this.offsetCurve(curve, bassRatio);
      this.applyVolumeTable(shifted);
   }

   public void setMixCurve(int[] curve, int ratio) {
      int[] shifted = this.offsetCurve(curve, ratio);
      this.mixLevels = Arrays.copyOf(shifted, shifted.length);
   }

   /**
    * Returns null for null or empty input, which leaves callers with no table.
    */
   public int[] offsetCurve(int[] curve, int base) {
      if (curve != null && curve.length != 0) {
         int[] result = new int[curve.length];
         // The first entry is always the 255 marker and is not offset.
         result[0] = 255;

         for(int i = 1; i < curve.length; ++i) {
            result[i] = curve[i] + base;
         }

         return result;
      } else {
         return null;
      }
   }

   public int writeRegister(int reg, int... values) {
      // Returns the engine's write result, or -1 with no engine; scheduleDelayedPoll retries on
      // negative results.
      return this.engine != null ? this.engine.write(deviceId, new int[]{reg}, values) : -1;
   }

   @Override
   public void setLeftEqGain(int band, int gainIndex) {
      // Band index is scaled by eqParamNum to reach the band's first slot in eqTable.
      int idx = this.eqParamNum * band;
      if (idx >= this.eqTable.length) {
         return;
      }

      this.eqTable[idx] = gainIndex;
      this.applyToneBand(idx, gainIndex);
      super.setLeftEqGain(band, gainIndex);
   }

   public int setRegister(C3702.REG reg, int value) {
      return this.writeRegister(reg.value, value);
   }

   @Override
   public boolean dispatchCommand(int type, IModuleCallback r) {
      boolean handled = false;
      switch(type) {
      case 9:
         handled = true;
         int[] table = this.eqTable;

         for(int i = 0; i < this.eqBandCount; ++i) {
            // Each reported value is the stored table entry plus the band gain from getEqBandGain.
            this.sendToClient(r, type, i, table[i] + this.getEqBandGain(i));
         }
         break;
      case 10:
         handled = true;
         this.sendToClient(r, type, this.eqMode);
      }

      if(!handled) {
         // Commands other than 9 and 10 fall through to the base class.
         handled = super.dispatchCommand(type, r);
      }

      return handled;
   }

   @Override
   public void scheduleDelayedPoll() {
      super.scheduleDelayedPoll();
      int paramCount = this.initRegisterPairs.length / 2;
      int result = 0;

      // Repeat the init sequence until it is accepted; a failed 144/48 write does not abort a pass.
      do {
         if(result < 0) {
            try {
               // Waits 520 ms before each retry; an interrupt is printed and the retry goes ahead.
               Thread.sleep(520L);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
         }

         for(int i = 0; i < paramCount; ++i) {
            int reg = this.initRegisterPairs[i * 2];
            int val = this.initRegisterPairs[i * 2 + 1];
            result = this.writeRegister(reg, val);
            // Any failed write other than 144/48 ends the pass; the loop condition uses only the
            // last result, so a pass passes when its last write succeeds.
            if((reg != 144 || val != 48) && result < 0) {
               break;
            }
         }
      } while(result < 0);

      // Subwoofer level 0..10 is restored from DataSound, or 0 when the subwoofer is off.
      int level = DataSound.sSubWoof;
      if(!this.subwooferOn) {
         level = 0;
      } else {
         level = ToolkitMath.clamp(level, 0, 10);
      }

      this.setRegister(C3702.REG.SUBWOOF_VOL, SUBWOOFER_CURVE[level]);
      // Re-sends the EQ mode, balance/fader, loudness, source and volume, in that order, after the
      // init writes.
      this.onModeChanged(this.eqMode);
      this.field2Ic(null);
      this.loud(this.loudnessOn?1:0);
      this.appId(DataMain.sAppId);
      this.applyVolume(DataSound.sVolDst, true);
   }

   @Override
   public void appId(int source) {
      // An active phone call forces source 2, and a non-negative forced app id overrides both.
      if (DataBt.sPhoneWork == 1) {
         source = 2;
      }

      if (DataMain.sAppIdForce >= 0) {
         source = DataMain.sAppIdForce;
      }

      this.lastSource = source;
      // Only the low four bits of the stored channel are written.
      int channel = this.intParams.get(source) & 15;
      if (channel < 0) {
         channel = C3702.CHANNEL.E2.value;
      }

      this.setRegister(C3702.REG.CHANNEL, channel);
      // Source slots outside 0..47 skip the SB write.
      int si = DataSound.APP_ID_MAP_SB[source];
      if (si >= 0 && si < 48) {
         this.sb(si, DataSound.SB_SRC[si]);
      }

   }

   @Override
   public void field2Ic(int[] ignored) {
      if (!this.loaded) {
         return;
      } else {
         // Balance and fader are clamped to 0..16; during a call, when useModeSoundField is set,
         // the customer pair replaces them without clamping.
         int leftRaw = ToolkitMath.clamp(DataSound.sBalDst, 0, 16);
         int rearRaw = ToolkitMath.clamp(DataSound.sFadeDst, 0, 16);
         if (DataBt.sPhoneWork != 0 && DataMain.useModeSoundField) {
            int[] pair = DataCustomer.sCustomer.balfadeOfCalling();
            leftRaw = pair[0];
            rearRaw = pair[1];
         }

         int leftMax;
         int rightMax;
         int rearLeftMax;
         int rearRightMax;
         // Each speaker takes the larger of its two axis positions. Example: balance 12, fader 8
         // gives FL max(12,8)=12 → 137, FR max(4,8)=8 → 128, RL 12 → 137, RR 8 → 128.
         leftMax = Math.max(leftRaw, rearRaw);
         rightMax = Math.max(16 - leftRaw, rearRaw);
         rearLeftMax = Math.max(leftRaw, 16 - rearRaw);
         rearRightMax = Math.max(16 - leftRaw, 16 - rearRaw);
         this.setRegister(C3702.REG.FL, this.balanceCurve[leftMax]);
         this.setRegister(C3702.REG.FR, this.balanceCurve[rightMax]);
         this.setRegister(C3702.REG.RL, this.balanceCurve[rearLeftMax]);
         this.setRegister(C3702.REG.RR, this.balanceCurve[rearRightMax]);
         super.field2Ic(null);
      }
   }

   @Override
   public int getSourceState(int source) {
      int channel = this.intParams.get(source);
      if (channel < 0) {
         channel = CHANNEL.E2.value;
      }

      // An unset (negative) channel counts as E2, so the result is 1 for E2 or unset and 0
      // otherwise.
      return channel == CHANNEL.E2.value ? 1 : 0;
   }

   @Override
   public void loud(int state) {
      this.loudnessOn = state == 1;
      super.loud(state);
      // Rewrites all tone bands so the loudness step is added or removed at once.
      this.applyToneValues(this.eqTable);
   }

   @Override
   public void sb(int slot, int value) {
      if (slot >= 0 && slot < 48) {
         int src = DataMain.sAppId;
         // Writes only when the current app id maps to this slot; the value is clamped to 0..10.
         if (src >= 0 && src < 20 && DataSound.APP_ID_MAP_SB[src] == slot) {
            int vol = ToolkitMath.clamp(value, 0, 10);
            this.setRegister(C3702.REG.SB, vol);
         }
      }
   }

   @Override
   public void loadSettings() {
      super.loadSettings();
   }

   @Override
   public void subwoof(int level) {
      // Stores the clamped level; lastMixState forces curve index 0 on the chip, while the base
      // class still gets the stored level.
      this.subwooferLevel = this.subwooferOn?ToolkitMath.clamp(level, 0, 10):0;
      int vol = SUBWOOFER_CURVE[!this.lastMixState?this.subwooferLevel:0];
      this.setRegister(C3702.REG.SUBWOOF_VOL, vol);
      super.subwoof(this.subwooferLevel);
   }

   @Override
   public void setMixVolume(int vol) {
      int finalVol;
      if (vol == 0) {
         // Volume 0 uses the 255 marker unchanged.
         finalVol = this.mixLevels[vol];
      } else {
         // Other volumes subtract the delta and clamp to 113..240. Example: mixLevels[1]=169 with
         // delta 0 gives 169; a tail value of 124 with delta 20 gives 104, raised to 113.
         finalVol = Math.max(this.getLastTableValue(), Math.min(this.mixLevels[vol] - this.getVolumeDelta(), this.getFirstTableValue()));
      }

      this.setRegister(C3702.REG.MIX_VOL, finalVol);
   }

   @Override
   public void onModeChanged(int newMode) {
      int[] table = this.expandPreset(newMode);
      // The table is copied and reported only when needsUpdate sees a change, but its tone values
      // are written either way.
      if (this.needsUpdate(this.eqTable, newMode)) {
         System.arraycopy(table, 0, this.eqTable, 0, table.length);
         HandlerSound.eqSrc(table, null, null, this.eqBandCount, this);
      }

      this.applyToneValues(table);
   }

   // Tone values are sign-magnitude encoded: bit 7 marks a negative value.
   public final int computeToneLevel(int raw, int step) {
      int sign;
      if ((raw & 128) != 0) {
         sign = -(raw & 127);
      } else {
         sign = raw;
      }

      // Example: raw 5 with step 4 gives 9; raw 133 decodes to -5, and -5+4 = -1 encodes as 129;
      // results are clamped to ±20 first.
      int offset = sign + step;
      if (offset < -20) {
         offset = -20;
      } else if (offset > 20) {
         offset = 20;
      }

      if (offset < 0) {
         int magnitude = -offset;
         offset = 128 | magnitude & 127;
      }

      return offset;
   }

   @Override
   public int[] buildSoundArray() {
      return null;
   }

   @Override
   public int getLastTableValue() {
      // Lower bound for clamped mix volume in setMixVolume.
      return 113;
   }

   @Override
   public int getFirstTableValue() {
      // Upper bound for clamped mix volume in setMixVolume.
      return 240;
   }

   /**
    * Register addresses used by setRegister.
    */
   public static enum REG {
      CHANNEL(5),
      SB(6),
      MAIN_VOL(32),
      FL(41),
      FR(40),
      RL(43),
      RR(42),
      SUBWOOF_VOL(44),
      MIX_VOL(48),
      BASS(81),
      SENOR(84),
      TREBLE(87);

      public final int value;

      private REG(int value) {
         this.value = value;
      }

      /**
       * Returns a new array on each call.
       */
      public static C3702.REG[] all() {
         return new C3702.REG[]{CHANNEL, SB, MAIN_VOL, FL, FR, RL, RR, SUBWOOF_VOL, MIX_VOL, BASS, SENOR, TREBLE};
      }
   }

   /**
    * Input channel codes written to the CHANNEL register; E2 (11) is the default.
    */
   public static enum CHANNEL {
      A(0),
      B(1),
      C(2),
      D(3),
      E1(10),
      E2(11),
      D_DIFF(6),
      E_FULL(8),
      SHORT(9),
      BIAS(128);

      public int value;

      private CHANNEL(int chName) {
         this.value = chName;
      }

      public static C3702.CHANNEL[] all() {
         return new C3702.CHANNEL[]{A, B, C, D, E1, E2, D_DIFF, E_FULL, SHORT, BIAS};
      }
   }
}

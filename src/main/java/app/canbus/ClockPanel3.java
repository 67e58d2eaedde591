/*
 * Drives a display panel over the MCU link: it turns the panel's status codes into key events and
 * writes text frames showing the volume or the active source. Text covers radio frequency, disc or
 * file track and play time, and TV channel and frequency, and a clock frame is sent every second.
 * onInit hooks release_task to ACC-on, source_task and sync_time_task to the second tick, windtask
 * to volume and mute changes, and source_task to radio band and frequency changes. onRelease
 * removes each of these hooks and also set_task. ACC-on schedules set_task, which repeats a
 * display-flag write while its counter lasts. Text frames are command byte 227 followed by 14
 * bytes: a two-byte header, then character codes.
 */
package app.canbus;

import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;

import com.valdetra.ipc.IModuleCallback;
import dev.ToolkitDev;
import module.main.DataMain;
import module.main.EventMain;
import util.log.LogType;
import com.valdetra.ipc.ModuleObject;
import module.radio.DataRadio;
import module.sound.DataSound;
import module.radio.EventRadio;
import module.sound.EventSound;
import app.canbus2.CanbusKeys;
import module.canbus.analysis.HandlerAnalysis;
import app.ObjApp;
import util.Print;
import module.canbus.HandlerCanbus;
import module.dvd.DataDvd;
import module.tv.DataTv;

public class ClockPanel3 extends BaseModule {

    public int status = 0;
    /**
     * Rows are {panel status code, key id}; code 0 means release, so row 0 carries -1 and is never
     * sent.
     */
    public int[][] status_coords = {
            {0x00,-1,},
            {0x01,7,},
            {0x02,8,},
            {0x03,18,},
            {0x04,12,},
            {0x05,3,},
            {0x06,4,},
            {0x07,2,},
            {0x08,4,},
            {0x09,3,},
            {0x0A,29,},
    };
    /**
     * While nonzero, parseFrame sends no key, so repeated status frames are not resent.
     * long_press_task counts 1, 2, 3 and on reaching 3 removes itself and resets to 0, which lets
     * the next press through.
     */
    public byte press_counter = 0;
    public Runnable long_press_task = new Runnable() {

        @Override
        public void run() {
            if (++ClockPanel3.this.press_counter > 2) {
                CanbusKeys.removeTask(ClockPanel3.this.long_press_task);
                ClockPanel3.this.press_counter = 0;
			}
		}
	};

    /**
     * source_task decrements this while it is above 0 and sends the source label only at 0, so at
     * 0 every tick and every radio change rewrites the label.
     */
    public int source_timer = 0;
    public Runnable source_task = new Runnable() {

        @Override
        public void run() {
            if (ClockPanel3.this.source_timer > 0) {
                ClockPanel3.this.source_timer = ClockPanel3.this.source_timer - 1;
			}
            if (ClockPanel3.this.source_timer == 0) {
                ClockPanel3.this.sendSourceLabel();
			}
		}
	};

    public Runnable sync_time_task = new Runnable() {

        @Override
        public void run() {
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            // Payload {0xC8, 4, minute, hour, 24-hour flag, 0}. sendFrame skips element 0, so the
            // 227 placed first is not sent.
            int[] data = new int[]{0xC8,4,t.minute,t.hour,DateFormat.is24HourFormat(App.getInstance())?1:0,0};
            int[] frame = new int[data.length + 1];
            frame[0] = 227;
            int i = 0;
            while (i < data.length) {
                frame[i + 1] = data[i];
                i++;
            }
            sendFrame(frame);
		}
	};

    // remaining sends of the display flag message
    public byte repeat_count = 5;
    public Runnable release_task = new Runnable() {

        @Override
        public void run() {
            HandlerAnalysis.add1STick(ClockPanel3.this.set_task);
            ClockPanel3.this.repeat_count = 5;
		}
	};

    public Runnable set_task = new Runnable() {

        @Override
        public void run() {
            // Starting from 5 the decrement yields 4, 3, 2, 1, giving four writes. The run that
            // reaches 0 removes the task and restores 5 for the next ACC-on.
            if (--ClockPanel3.this.repeat_count > 0) {
                // The value sent is the inverse of sAccOn: 1 sends 0, anything else sends 1.
                if (DataMain.sAccOn == 1) {
                    ToolkitDev.writeMcu(227, 5, 4, 0);
                } else {
                    ToolkitDev.writeMcu(227, 5, 4, 1);
                }
            } else {
                CanbusKeys.removeTimerTask(ClockPanel3.this.set_task);
                ClockPanel3.this.repeat_count = 5;
            }
		}
	};

    // Frame: 0xE9, 0x2E, data[1..], checksum of data[1..] inverted
    public static void sendFrame(int... data) {
        // Copies data[1..] into frame[2..length-2]; frame has room for the two header bytes and
        // the checksum but not for data[0].
        int i = 2;
		int[] frame = new int[(data.length + 2)];
        frame[0] = 233;
        frame[1] = 46;
        while (i < frame.length - 1) {
            frame[i] = data[i - 1];
            i++;
        }
        frame[frame.length - 1] = 0;
        i = 1;
        while (i < data.length) {
            frame[frame.length - 1] += data[i];
            i++;
        }
        // Example: sync_time_task at 14:30 in 24-hour mode sums 200+4+30+14+1+0 = 249, and 249 ^
        // 0xff = 6. The sum is not masked to 8 bits, so an overflowing sum leaves bits above 0xff
        // in the XOR.
        frame[frame.length - 1] ^= 0xff;
        ToolkitDev.writeMcu(frame);
        ObjApp.getMsgView().msg(LogType.CANBUS, "WR---->: " + Print.hex(frame, 1, frame.length - 1));
	}

    @Override
    public void onInit() {
        this.settings.packages = new String[]{"com.valdetra.canbus"};
        this.settings.hasAir = 0;
        this.settings.hasRadar = 0;
        this.settings.hasSeatHeat = 0;
        this.settings.hasTpms = 0;
        EventMain.NE_ACC_ON.addNotify(this.release_task, 1);
        HandlerCanbus.addSecondTick(this.source_task);
        HandlerCanbus.addSecondTick(this.sync_time_task);
        EventSound.NE_VOL_SRC.addNotify(this.windtask, 1);
        EventSound.NE_MUTE_SRC.addNotify(this.windtask, 1);
        EventRadio.NE_RADIO_BAND.addNotify(this.source_task, 1);
        EventRadio.NE_RADIO_FREQ.addNotify(this.source_task, 1);
	}

    @Override
    public void onRelease() {
        EventMain.NE_ACC_ON.removeNotify(this.release_task);
        HandlerCanbus.removeSecondTick(this.source_task);
        HandlerCanbus.removeSecondTick(this.sync_time_task);
        EventSound.NE_VOL_SRC.removeNotify(this.windtask);
        EventSound.NE_MUTE_SRC.removeNotify(this.windtask);
        EventRadio.NE_RADIO_BAND.removeNotify(this.source_task);
        EventRadio.NE_RADIO_FREQ.removeNotify(this.source_task);
        CanbusKeys.removeTimerTask(this.set_task);
	}

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
	}

    @Override
    public ModuleObject get(int code, int[] ints, float[] floats, String[] strings) {
        return null;
	}

    @Override
    public void cmd(int code, int[] ints, float[] floats, String[] strings) {
        // Only code 1 acts, writing ints[0] as the fourth value of the 227, 5, 6 message, so ints
        // needs at least one element.
        if (code == 1) {
            ToolkitDev.writeMcu(227, 5, 6, ints[0]);
        }
	}

    @Override
    public void parseFrame(byte[] data, int len, int length) {
        // The parameter named len is the frame's start offset. Only frames with 0 at len + 1 are
        // handled, and the status code is the unsigned byte at len + 4.
        if (data[len + 1] == 0) {
            if (CanBusState.isEnabled()) {
                this.status = data[len + 4] & 255;
                // A nonzero code with no matching row leaves index on the last matched row, so
                // that row's key id is sent again.
                int i = 0;
                while (i < this.status_coords.length) {
                    if (this.status == this.status_coords[i][0]) {
                        if (this.status != 0) {
                            this.index = i;
						}
                        break;
                    }
                    else {
                        i++;
                    }
				}
                if (this.status != 0) {
                    // A press sends action 0 then action 1 for the same key id and starts
                    // long_press_task; e.g. status 3 gives row 3 and key 18. Status 0 clears the
                    // counter and index and cancels the task.
                    if (this.press_counter == 0) {
                        CanbusKeys.sendKey(this.status_coords[this.index][1], 0);
                        CanbusKeys.sendKey(this.status_coords[this.index][1], 1);
                        CanbusKeys.postTask(this.long_press_task);
					}
                }
                else {
                    this.press_counter = 0;
                    this.index = 0;
                    CanbusKeys.removeTask(this.long_press_task);
				}
			}
		}
	}

    public Runnable windtask = new Runnable() {

        @Override
        public void run() {
            ClockPanel3.this.sendVolumeLabel();
		}
	};

    // Shows "MUTE" or "VOL" with the volume level on the panel
    public void sendVolumeLabel() {
        int[] data = new int[]{0,0,0x20,0x20,0x20,0x20,0x20,0x20,0x20,0x20,0x20,0x20,0,0,};
        int i = 0;
        while (i < 12) {
            // The loop and the writes after it replace the initializer: bytes 0-11 become spaces,
            // 12-13 become 0, and the header is 16, 0.
            data[i] = 32;
            i++;
		}
        data[12] = 0;
        data[13] = 0;
        data[0] = 16;
        data[1] = 0;
        int temp = 0;
        // A mute flag of 1 or a volume of 0 shows the mute text at bytes 3-6. Otherwise the label
        // goes at 3-5 and the volume at 7-8 as ASCII digits, with the tens digit left blank below
        // 10; 7 gives byte 8 = 55, and 23 gives 50, 51.
        if (DataSound.sMuteSrc != 1 && (temp = DataSound.sVolSrc) != 0) {
            data[3] = 86;
            data[4] = 79;
            data[5] = 76;
            if (temp >= 10) {
                data[7] = (temp / 10) + 48;
			}
            data[8] = (temp % 10) + 48;
        }
        else {
            data[3] = 77;
            data[4] = 85;
            data[5] = 84;
            data[6] = 69;
		}
        int[] frame = new int[data.length + 1];
        frame[0] = 227;
        i = 0;
        while (i < data.length) {
            // Every value here is below 128, so the byte cast leaves it unchanged.
            frame[i + 1] = (byte) data[i];
            i++;
		}
        ToolkitDev.writeMcu(frame);
	}

    /**
     * Row of status_coords from the last matched nonzero status; it lives across frames so a held
     * key keeps its id.
     */
    public int index = 0;

    // Writes the current source as ASCII text to the panel
    public void sendSourceLabel() {
        int[] data = new int[]{0,0,0x20,0x20,0x20,0x20,0x20,0x20,0x20,0x20,0x20,0x20,0x20,0x20,};
        int i = 0;
        while (i < 14) {
            data[i] = 32;
            i++;
		}
        data[0] = 16;
        data[1] = 0;
        // All 14 bytes start as spaces with header 16, 0. Each case then writes its text, and an
        // app id that matches no case gets the same text as app 0.
        int mode = 0;
        switch (DataMain.sAppId) {
            case 0:
                data[4] = 87;
                data[5] = 69;
                data[6] = 76;
                data[7] = 67;
                data[8] = 79;
                data[9] = 77;
                data[10] = 69;
                break;
            case 1:
                // getModeCode maps bands to 1-5: codes 1-3 share one two-letter prefix and 4-5
                // another, with the digit at byte 4. When the reverse flag forces mode 16, no
                // prefix is written.
                mode = getModeCode();
                if (mode == 1) {
                    data[2] = 70;
                    data[3] = 77;
                    data[4] = 49;
				}
                else if (mode == 2) {
                    data[2] = 70;
                    data[3] = 77;
                    data[4] = 50;
				}
                else if (mode == 3) {
                    data[2] = 70;
                    data[3] = 77;
                    data[4] = 51;
				}
                else if (mode == 4) {
                    data[2] = 65;
                    data[3] = 77;
                    data[4] = 49;
				}
                else if (mode == 5) {
                    data[2] = 65;
                    data[3] = 77;
                    data[4] = 50;
				}
                mode = DataRadio.sBand;
                // For bands 65536-65538 the first digit is blanked when 0 and a '.' goes at byte
                // 9; sFreq 9850 gives " 98.50" in bytes 6-11.
                if ((mode >= 65536) && (mode <= 65538)) {
                    i = DataRadio.sFreq / 10000;
                    if (i == 0) {
                        data[6] = i + 32;
					}
                    else {
                        data[6] = i + 48;
					}
                    data[7] = ((DataRadio.sFreq % 10000) / 1000) + 48;
                    data[8] = ((DataRadio.sFreq % 1000) / 100) + 48;
                    data[9] = 46;
                    data[10] = ((DataRadio.sFreq % 100) / 10) + 48;
                    data[11] = (DataRadio.sFreq % 10) + 48;
                    data[12] = 77;
				}
                else {
                    // For other bands the first two digits are blanked when 0; sFreq 1530 gives "
                    // 1530" and 531 gives "  531" in bytes 6-10.
                    i = DataRadio.sFreq / 10000;
                    if (i == 0) {
                        data[6] = i + 32;
					}
                    else {
                        data[6] = i + 48;
					}
                    i = ((DataRadio.sFreq % 10000) / 1000);
                    if (i == 0) {
                        data[7] = i + 32;
					}
                    else {
                        data[7] = i + 48;
					}
                    data[8] = ((DataRadio.sFreq % 1000) / 100) + 48;
                    data[9] = ((DataRadio.sFreq % 100) / 10) + 48;
                    data[10] = (DataRadio.sFreq % 10) + 48;
                    data[11] = 75;
				}
                break;
            case 2:
                data[5] = 80;
                data[6] = 72;
                data[7] = 79;
                data[8] = 78;
                data[9] = 69;
                break;
            case 3:
            case 11:
            case 12:
            case 13:
                break;
            case 4:
                // With play state 0 the label stays blank. Otherwise bytes 5-7 hold track % 1000
                // as three digits, and bytes 9-10 and 12-13 hold minutes and seconds; track 7 at
                // 125 s gives "007", "02", "05".
                if (DataDvd.sPlayState == 0) {
                    break;
				}
                mode = getModeCode();
                if (mode == 7) {
                    data[2] = 68;
                    data[3] = 86;
                    data[4] = 68;
				}
                else if (mode == 14) {
                    data[2] = 83;
                    data[3] = 68;
                    data[4] = 32;
				}
                else if (mode == 13) {
                    data[2] = 85;
                    data[3] = 83;
                    data[4] = 66;
				}
                mode = DataDvd.sPlayTrack % 1000;
                data[5] = (mode / 100) + 48;
                data[6] = ((mode % 100) / 10) + 48;
                data[7] = (mode % 10) + 48;
                mode = (DataDvd.sPlayTime / 60) % 60;
                data[8] = 32;
                data[9] = (mode / 10) + 48;
                data[10] = (mode % 10) + 48;
                data[11] = 32;
                mode = DataDvd.sPlayTime % 60;
                data[12] = (mode / 10) + 48;
                data[13] = (mode % 10) + 48;
                break;
            case 5:
                data[6] = 65;
                data[7] = 85;
                data[8] = 88;
                break;
            case 6:
                data[2] = 84;
                data[3] = 86;
                data[4] = 32;
                // Only TV type 1 writes a channel of one or two digits and a '-' at byte 7. It
                // also writes sFreq / 100 with '.' before the last two digits; 5512500 gives
                // "551.25" in bytes 8-13.
                if (DataTv.sTvType == 1) {
                    mode = DataTv.sChannel;
                    if ((mode / 10) > 0) {
                        data[5] = (mode / 10) + 48;
					}
                    data[6] = (mode % 10) + 48;
                    data[7] = 45;
                    mode = DataTv.sFreq / 100;
                    i = mode / 10000;
                    if (i > 0) {
                        data[8] = i + 48;
					}
                    data[9] = ((mode % 10000) / 1000) + 48;
                    data[10] = ((mode % 1000) / 100) + 48;
                    data[11] = 46;
                    data[12] = ((mode % 100) / 10) + 48;
                    data[13] = ((mode % 10) / 1) + 48;
				}
                break;
            case 7:
                data[6] = 73;
                data[7] = 80;
                data[8] = 79;
                data[9] = 68;
                break;
            case 8:
            case 9:
                // A track count of 0 leaves the label blank; otherwise the layout is the same as
                // the disc case, using DataMain's track and play time.
                if (DataMain.sTrackCnt == 0) {
                    break;
				}
                data[2] = 77;
                data[3] = 80;
                data[4] = 51;
                mode = DataMain.sTrack % 1000;
                data[5] = (mode / 100) + 48;
                data[6] = ((mode % 100) / 10) + 48;
                data[7] = (mode % 10) + 48;
                mode = (DataMain.sPlayTime / 60) % 60;
                data[8] = 32;
                data[9] = (mode / 10) + 48;
                data[10] = (mode % 10) + 48;
                data[11] = 32;
                mode = DataMain.sPlayTime % 60;
                data[12] = (mode / 10) + 48;
                data[13] = (mode % 10) + 48;
                break;
            case 14:
                data[7] = 77;
                data[8] = 80;
                data[9] = 53;
                break;
            default:
                data[4] = 87;
                data[5] = 69;
                data[6] = 76;
                data[7] = 67;
                data[8] = 79;
                data[9] = 77;
                data[10] = 69;
                break;
		}
        int[] frame = new int[(data.length + 1)];
        frame[0] = 227;
        i = 0;
        while (i < data.length) {
            frame[i + 1] = (byte) data[i];
            i++;
		}
        ToolkitDev.writeMcu(frame);
	}

    public int getModeCode() {
        // Apps with no case, such as 0, 9 and 11-14, give 0. A reverse flag of 1 overrides every
        // app to 16, which no prefix branch in sendSourceLabel matches.
        int mode = 0;
        switch (DataMain.sAppId) {
            case 1:
                mode = DataRadio.sBand;
                if (mode == 65536) {
                    mode = 1;
				}
                else if (mode == 65537) {
                    mode = 2;
				}
                else if (mode == 65538) {
                    mode = 3;
				}
                else if (mode == 0) {
                    mode = 4;
				}
                else if (mode == 1) {
                    mode = 5;
				}
                else {
                    mode = 0;
				}
                break;
            case 2:
            case 3:
                mode = 10;
                break;
            case 4:
                mode = DataDvd.sDeviceType;
                if (mode == 1) {
                    mode = 7;
				}
                else if (mode == 2) {
                    mode = 14;
				}
                else if (mode == 3) {
                    mode = 13;
				}
                else {
                    mode = 0;
				}
                break;
            case 5:
                mode = 12;
                break;
            case 6:
                mode = 8;
                break;
            case 7:
                mode = 11;
                break;
            case 8:
            case 10:
                mode = 13;
                break;
		}
        if (DataMain.sHostBackcar == 1) {
            mode = 16;
		}
        return mode;
	}
}

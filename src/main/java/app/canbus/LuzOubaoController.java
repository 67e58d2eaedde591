/*
 * Decodes frames from a CAN bus link and acts on them. Each frame is dispatched by its first byte:
 * most payload bits go out as numbered parameters through CanbusFactory, steering-wheel buttons
 * become key events through BusSender, and one frame sets a temperature through HandlerMain.
 * Outgoing MCU writes come from cmd, from the app-id watcher, and from a short ticker that starts
 * at ACC on. Frames share some state between calls: flag from frame 0x0c changes how 0x0e is read,
 * TemCanKey and TemCanKey2 carry a held button from its press frame to its release frame, and
 * level opens the car-info screen on change. onInit registers the listeners and onRelease removes
 * them.
 */
package app.canbus;

import android.content.Intent;
import android.os.SystemProperties;

import app.App;
import module.main.HandlerMain;
import module.main.EventMain;
import module.main.DataMain;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import app.canbus2.BusSender;
import dev.ToolkitDev;
import util.ModuleCallbackList;
import module.bt.DataBt;

import java.io.UnsupportedEncodingException;

public class LuzOubaoController extends BaseModule {
    /**
     * Latest button code from a 0x0f frame. TemCanKey holds the table row of the button being
     * held, or 255 when none is held.
     */
    public int CanKey = 0;
    public int TemCanKey = 255;
    /**
     * Each row is {incoming button code, key passed to BusSender}, searched in order. Codes 6 and
     * 7 also have rows, but their presses are handled by their own switch cases, so those rows
     * only set TemCanKey.
     */
    public int[][] KeyCanKeyTable = {new int[]{1,29},new int[]{2,4},new int[]{3,3},new int[]{4,7},new int[]{5,8}
            ,new int[]{6,12},new int[]{7,2},new int[]{8,30},new int[]{9,31}};
    public int CanKey2 = 0;
    public int TemCanKey2 = 255;
    /**
     * Same layout as KeyCanKeyTable, used by frame 0x0e while flag is not 1.
     */
    public int[][] KeyCanKeyTable2 = {new int[]{1,5},new int[]{11,29},new int[]{14,30},new int[]{15,31}};
    /**
     * Last 3-bit value from bits 4-6 of byte 2 of frame 0x01. It is compared to each new value so
     * the car-info screen opens only when the value changes to 1.
     */
    public int level = 0;
    /**
     * Bit 6 of byte 2 of the latest 0x0c frame. It stays 0 until such a frame arrives.
     */
    public int flag = 0;
    /**
     * App id seen at the previous NE_APP_ID notification. The starting value of -1 makes the first
     * notification count as a change.
     */
    public int lastState = -1;


	/**
	 * Runs on each app-id notification. When the id moves away from 13, it writes 10 to MCU
	 * command 130 and then records the new id.
	 */
	public Runnable stateChecker = new Runnable() {
        @Override
        public void run() {
			// This local copy shadows the field, so the comparison uses the old id until the field
			// is overwritten below.
			int lastState = LuzOubaoController.this.lastState;
            if (lastState != DataMain.sAppId) {
				if (lastState == 13) {
                    ToolkitDev.writeMcu(227, 130, 1, 10);
                }
				LuzOubaoController.this.lastState = DataMain.sAppId;
            }
        }
    };
	/**
	 * Registers startRunnable for ACC-on and stateChecker for app-id changes. onRelease removes
	 * both, so each onInit must be matched by one onRelease.
	 */
	@Override
    public void onInit() {
        settings.packageNames = new String[]{"com.valdetra.canbus"};
        settings.type = 1;
        settings.order = 1;
        settings.delay = 0;
        settings.supported = 1;
        settings.reserved = 0;
        EventMain.NE_ACC_ON.addNotify(startRunnable,1);
        EventMain.NE_APP_ID.addNotify(stateChecker,1);
    }

    /**
     * what 0 writes ints[0] to MCU command 130 and what 1 writes it to command 144, so ints must
     * hold at least one element for these. Other values of what do nothing.
     */
    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings) {
        switch (what){
            case 0:
                ToolkitDev.writeMcu(227,130,1,ints[0]);
                break;
            case 1:
                ToolkitDev.writeMcu(227,144,1,ints[0]);
                break;
            default:
                break;
        }
    }

    /**
     * A frame begins at bufferPos. Byte 0 is the command id and the payload starts at byte 2.
     * parsedSize counts bytes from bufferPos, and every case checks it with hasBytes before
     * reading.
     */
    @Override
    public void parseFrame(byte[] parsedFrame, int bufferPos, int parsedSize) {
		int[] value;
		// The byte is sign-extended, so ids of 0x80 and above become negative and match no case.
		int cid = parsedFrame[bufferPos];
        switch (cid) {
            case 0x01:
                if (!hasBytes(parsedFrame, bufferPos, parsedSize, 3)) break;
                // Byte 2 splits into bit 7, bits 4-6 and bit 3. For example, 0x98 gives 1, 1 and
                // 1.
                CanbusFactory.sendParam(98, (parsedFrame[bufferPos + 2] >> 7) & 1);
                CanbusFactory.sendParam(99, (parsedFrame[bufferPos + 2] >> 4) & 7);
                // Repeated frames with the same level do nothing, so the screen opens once per
                // change to 1.
                if(level!=((parsedFrame[bufferPos + 2] >> 4) & 7)){
                    level=((parsedFrame[bufferPos + 2] >> 4) & 7);
                    if(level==1){
                        launchCarInfo();
                    }
                }
                CanbusFactory.sendParam(100, (parsedFrame[bufferPos + 2] >> 3) & 1);
                break;


            case 0x07:
                // The string reads parsedSize - 2 bytes from byte 2 onward. The second check makes
                // sure that whole range lies inside the array, or the String constructor would
                // throw.
                if (!hasBytes(parsedFrame, bufferPos, parsedSize, 2) || bufferPos + parsedSize > parsedFrame.length) break;
                try {
                    CanbusFactory.sendIntArrayString(101,new int[]{0},new String(parsedFrame, bufferPos + 2, parsedSize - 2,"UTF-16BE"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;

            case 0x08:
                if (!hasBytes(parsedFrame, bufferPos, parsedSize, 7)) break;
                {
                    CanbusFactory.sendParam(10, (parsedFrame[bufferPos + 2] >> 7) & 1);
                    CanbusFactory.sendParam(11, (parsedFrame[bufferPos + 2] >> 6) & 1);
                    CanbusFactory.sendParam(12, (parsedFrame[bufferPos + 2] >> 5) & 1);
                    CanbusFactory.sendParam(13, (parsedFrame[bufferPos + 2] >> 4) & 1);
                    CanbusFactory.sendParam(52, (parsedFrame[bufferPos + 2] >> 3) & 1);
                    CanbusFactory.sendParam(65, (parsedFrame[bufferPos + 2] >> 1) & 1);
                    
                    CanbusFactory.sendParam(18, (parsedFrame[bufferPos + 3] >> 7) & 1);
                    CanbusFactory.sendParam(19, (parsedFrame[bufferPos + 3] >> 6) & 1);
                    CanbusFactory.sendParam(20, (parsedFrame[bufferPos + 3] >> 5) & 1);
                    CanbusFactory.sendParam(49, (parsedFrame[bufferPos + 3] >> 4) & 1);
                    CanbusFactory.sendParam(21, (parsedFrame[bufferPos + 3] >> 0) & 15);

                    int leftT = 0;
                    int rightT = 0;
                    // When this system property is true, bytes 4 and 5 swap sides before they are
                    // mapped to parameters 28 and 27.
                    if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                        leftT = (parsedFrame[bufferPos + 5] & 0xFF);
                        rightT = (parsedFrame[bufferPos + 4] & 0xFF);
                    } else {
                        leftT = (parsedFrame[bufferPos + 4] & 0xFF);
						rightT = (parsedFrame[bufferPos + 5] & 0xFF);
                    }

                    // Raw 0 is sent as -2 and raw 255 as -3. Any other value passes through
                    // unchanged, so 0x24 is sent as 36.
                    if(leftT==0) {
                    	CanbusFactory.sendParam(28,-2);
					}else if(leftT==255){
						CanbusFactory.sendParam(28,-3);
					}else{
						CanbusFactory.sendParam(28, leftT);
					}

					if(rightT==0) {
						CanbusFactory.sendParam(27,-2);
					}else if(rightT==255){
						CanbusFactory.sendParam(27,-3);
					}else{
						CanbusFactory.sendParam(27, rightT);
					}

                    
                    CanbusFactory.sendParam(37, (parsedFrame[bufferPos + 6] >> 0) & 1);
                }
                break;

            case 0x0b:
                if (!hasBytes(parsedFrame, bufferPos, parsedSize, 4) || bufferPos + parsedSize > parsedFrame.length) break;
                {
                    // The low nibble of byte 3 goes out as a number, and the text starts at byte
                    // 4. The same bound check as frame 0x07 protects the string read.
                    CanbusFactory.sendParam(102,(parsedFrame[bufferPos + 3] >> 0) & 0xF);
                    try {
                        CanbusFactory.sendIntArrayString(103,new int[]{0},new String(parsedFrame, bufferPos + 4, parsedSize - 4,"UTF-16BE"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                break;

            case 0x0c:
                if (!hasBytes(parsedFrame, bufferPos, parsedSize, 4) || bufferPos + parsedSize > parsedFrame.length) break;
				// Stored here before the parameters go out, so the next 0x0e frame sees the new
				// value.
				flag = (parsedFrame[bufferPos + 2] >> 6) & 1;
                CanbusFactory.sendParam(118,(parsedFrame[bufferPos + 2] >> 7) & 1);
                CanbusFactory.sendParam(119,(parsedFrame[bufferPos + 2] >> 6) & 1);
                CanbusFactory.sendParam(120,(parsedFrame[bufferPos + 2] >> 4) & 3);
				// s stays empty if decoding fails, so the slot still receives a value.
				String s="";
				try {
                    s = new String(parsedFrame, bufferPos + 4, parsedSize - 4,"UTF-16BE");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
				// Low nibble 0 to 5 picks one of slots 121-126 and sends the 2-bit value from bits
				// 4-5 together with the text. Nibble 6 clears all six slots with 0 and an empty
				// string. Nibbles 7-15 send nothing further.
				switch ((parsedFrame[bufferPos + 2]) & 0xF) {
					case 0:
						CanbusFactory.sendIntArrayString(121,new int[]{(parsedFrame[bufferPos + 2] >> 4) & 3},s);
						break;
					case 1:
						CanbusFactory.sendIntArrayString(122,new int[]{(parsedFrame[bufferPos + 2] >> 4) & 3},s);
						break;
					case 2:
						CanbusFactory.sendIntArrayString(123,new int[]{(parsedFrame[bufferPos + 2] >> 4) & 3},s);
						break;
					case 3:
						CanbusFactory.sendIntArrayString(124,new int[]{(parsedFrame[bufferPos + 2] >> 4) & 3},s);
						break;
					case 4:
						CanbusFactory.sendIntArrayString(125,new int[]{(parsedFrame[bufferPos + 2] >> 4) & 3},s);
						break;
					case 5:
                        CanbusFactory.sendIntArrayString(126,new int[]{(parsedFrame[bufferPos + 2] >> 4) & 3},s);
						break;
                    case 6:
                        CanbusFactory.sendIntArrayString(121,new int[]{0},"");
                        CanbusFactory.sendIntArrayString(122,new int[]{0},"");
                        CanbusFactory.sendIntArrayString(123,new int[]{0},"");
                        CanbusFactory.sendIntArrayString(124,new int[]{0},"");
                        CanbusFactory.sendIntArrayString(125,new int[]{0},"");
                        CanbusFactory.sendIntArrayString(126,new int[]{0},"");
                        break;
					default:
						break;
				}
                break;

            case 0x0f:
                if (!hasBytes(parsedFrame, bufferPos, parsedSize, 4)) break;
				// Byte 2 is the button code and byte 3 is its state.
				CanKey = (parsedFrame[bufferPos + 2] & 255);
				int k;
				// When no row matches, k ends at KeyCanKeyTable.length, and the press branch below then
				// sends no key.
				for (k = 0; k < KeyCanKeyTable.length; k = k + 1) {
					if (CanKey == KeyCanKeyTable[k][0]) {
						// No row in the table has code 0, so any match has a non-zero code.
						if (CanKey != 0) {
							TemCanKey = k;
						}
						break;
					}
				}
				switch (CanKey) {
					// Button 6 sends a full press and release in the same frame: key 12 when the
					// phone state is 3, 4 or 5, otherwise key 21. Its release frames are ignored.
					case 6:
						if ((parsedFrame[bufferPos + 3] & 255) == 1) {
                            switch (DataBt.sPhoneState) {
								case 3:
								case 4:
								case 5:
									BusSender.sendKey(12,0);
									BusSender.sendKey(12,1);
									break;
								default:
									BusSender.sendKey(21,0);
									BusSender.sendKey(21,1);
									break;
							}
						}
						break;
					// Button 7 works the same way: key 26 for phone states 3 and 5, key 18 for
					// state 4, and key 2 otherwise.
					case 7:
						if ((parsedFrame[bufferPos + 3] & 255) == 1) {
                            switch (DataBt.sPhoneState) {
								case 3:
								case 5:
									BusSender.sendKey(26,0);
									BusSender.sendKey(26,1);
									break;
								case 4:
									BusSender.sendKey(18,0);
									BusSender.sendKey(18,1);
									break;
								default:
									BusSender.sendKey(2,0);
									BusSender.sendKey(2,1);
									break;
							}
						}
						break;
					// A press sends the row's key with 0 and remembers the row in TemCanKey; the
					// release sends that remembered key with 1 and resets TemCanKey to 255, which
					// marks no key held.
					default:
						// 1 = pressed, 0 = released for the last pressed key
						if ((parsedFrame[bufferPos + 3] & 255) == 1) {
							if (k < KeyCanKeyTable.length) {
								BusSender.sendKey(KeyCanKeyTable[k][1],0);
							}
						} else if ((parsedFrame[bufferPos + 3] & 255) == 0) {
							if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 255) {
								BusSender.sendKey(KeyCanKeyTable[TemCanKey][1],1);
							}
							TemCanKey = 255;
						}
						break;
				}
                break;

            case 0x0e:
                if (!hasBytes(parsedFrame, bufferPos, parsedSize, 4)) break;
				// the flag from frame 0x0c turns this frame from key events into a value
				if (flag != 1) {
					// Same press and release handling as frame 0x0f, using KeyCanKeyTable2 and
					// TemCanKey2.
					CanKey2 = (parsedFrame[bufferPos + 2] & 255);
					int index;
					for (index = 0; index < KeyCanKeyTable2.length; index = index + 1) {
						if (CanKey2 == KeyCanKeyTable2[index][0]) {
							if (CanKey2 != 0) {
								TemCanKey2 = index;
							}
							break;
						}
					}
					if ((parsedFrame[bufferPos + 3] & 255) == 1) {
						// 4 is KeyCanKeyTable2.length, so an unmatched CanKey2, which leaves index at 4,
						// sends no press.
						if (index < 4) {
							BusSender.sendKey(KeyCanKeyTable2[index][1],0);
						}
					} else if ((parsedFrame[bufferPos + 3] & 255) == 0) {
						if (TemCanKey2 < KeyCanKeyTable2.length && TemCanKey2 != 255) {
							BusSender.sendKey(KeyCanKeyTable2[TemCanKey2][1],1);
						}
						TemCanKey2 = 255;
					}
					// Leaving here skips the value path below, so a frame produces either a key
					// event or a value, never both.
					break;
				}
				value = new int[1];
				// Byte 2 is the low byte and byte 3 is the high byte. Bytes 0x34, 0x12 give
				// 0x1234, which is 4660.
				value[0] = (parsedFrame[bufferPos + 2] & 255) | ((parsedFrame[bufferPos + 3] << 8) & 65280);
				CanbusFactory.sendParam(127,value);
                break;

		   case 0x24:
                if (!hasBytes(parsedFrame, bufferPos, parsedSize, 3)) break;
				// Byte 2 at 128 or above goes to the delta form with 128 as an argument. Lower
				// values go to the raw form.
				if ((parsedFrame[bufferPos + 2] & 255) >= 128) {
                    CanbusFactory.sendSteerAngleDelta(parsedFrame[bufferPos + 2], 0, 128, true, 50);
                } else {
                    CanbusFactory.sendSteerAngleRaw(parsedFrame[bufferPos + 2],0,0,50);
                }
				break;

            case 0x25:
                if (!hasBytes(parsedFrame, bufferPos, parsedSize, 3)) break;
                // reverseFlag swaps which of bits 7 and 6 feeds parameters 1 and 2.
                if (CanBusState.reverseFlag == 0) {
					CanbusFactory.sendParam(2, (parsedFrame[bufferPos + 2] >> 7) & 1);
					CanbusFactory.sendParam(1, (parsedFrame[bufferPos + 2] >> 6) & 1);
                } else {
					CanbusFactory.sendParam(1, (parsedFrame[bufferPos + 2] >> 7) & 1);
					CanbusFactory.sendParam(2, (parsedFrame[bufferPos + 2] >> 6) & 1);
                }
				CanbusFactory.sendParam(3, (parsedFrame[bufferPos + 2] >> 4) & 1);
				CanbusFactory.sendParam(4, (parsedFrame[bufferPos + 2] >> 5) & 1);
				CanbusFactory.sendParam(5, (parsedFrame[bufferPos + 2] >> 3) & 1);
				CanbusFactory.sendParam(0, (parsedFrame[bufferPos + 2] >> 2) & 1);
                break;

            case 0x11:
                if (!hasBytes(parsedFrame, bufferPos, parsedSize, 4)) break;
				// s4 is byte 2 as the high byte and byte 3 as the low byte. When bit 15 is set,
				// 65536 - s4 is its magnitude, so both branches give 1000 plus five times the
				// signed value. For example, 0xFFFE gives 990 and 0x0014 gives 1100.
				int s4 = ((parsedFrame[bufferPos + 2] << 8) & 65280) | (parsedFrame[bufferPos + 3] & 255);
				if ((s4 & 32768) != 0) {
					HandlerMain.tempOut(0x3E8 - ((65536 - s4) * 5));
                } else {
					HandlerMain.tempOut((s4 * 5) + 1000);
                }
                break;

            case 0x12:
                if (!hasBytes(parsedFrame, bufferPos, parsedSize, 10)) break;
				// Bytes 2-3 and 4-5 each form a big-endian 16-bit value. Bytes 6-9 go out as
				// single unsigned values.
				CanbusFactory.sendParam(104, ((parsedFrame[bufferPos + 2] << 8) & 65280) | (parsedFrame[bufferPos + 3] & 255));
				CanbusFactory.sendParam(105, ((parsedFrame[bufferPos + 4] << 8) & 65280) | (parsedFrame[bufferPos + 5] & 255));
				CanbusFactory.sendParam(106, parsedFrame[bufferPos + 6] & 255);
				CanbusFactory.sendParam(107, parsedFrame[bufferPos + 7] & 255);
				CanbusFactory.sendParam(108, parsedFrame[bufferPos + 8] & 255);
				CanbusFactory.sendParam(109, parsedFrame[bufferPos + 9] & 255);
                break;

            case 0x13:
                if (!hasBytes(parsedFrame, bufferPos, parsedSize, 13)) break;
                // Bytes 2-5 form a big-endian 32-bit int, which is negative when byte 2 is 0x80 or
                // more. Byte 6 is a single value, bytes 7-10 form a second 32-bit int, and bytes
                // 11-12 form a 16-bit value.
                CanbusFactory.sendParam(110,((parsedFrame[bufferPos + 2] << 24) & 0xFF000000) | (parsedFrame[bufferPos + 3] << 16 & 0xFF0000) | (parsedFrame[bufferPos + 4] << 8 & 0xFF00) | (parsedFrame[bufferPos + 5] & 0xFF));
                CanbusFactory.sendParam(111,parsedFrame[bufferPos + 6] & 255);
				CanbusFactory.sendParam(112,((parsedFrame[bufferPos + 7] << 24) & 0xFF000000) | (parsedFrame[bufferPos + 8] << 16 & 0xFF0000) | (parsedFrame[bufferPos + 9] << 8 & 0xFF00) | (parsedFrame[bufferPos + 10] & 0xFF));
				CanbusFactory.sendParam(113,  ((parsedFrame[bufferPos + 11] << 8) & 65280) | (parsedFrame[bufferPos + 12] & 255));
                break;

            case 0x14:
                if (!hasBytes(parsedFrame, bufferPos, parsedSize, 13)) break;
                // Same layout as frame 0x13, sent to parameters 114-117.
                CanbusFactory.sendParam(114,((parsedFrame[bufferPos + 2] << 24) & 0xFF000000) | (parsedFrame[bufferPos + 3] << 16 & 0xFF0000) | (parsedFrame[bufferPos + 4] << 8 & 0xFF00) | (parsedFrame[bufferPos + 5] & 0xFF));
                CanbusFactory.sendParam(115,parsedFrame[bufferPos + 6] & 255);
				CanbusFactory.sendParam(116,((parsedFrame[bufferPos + 7] << 24) & 0xFF000000) | (parsedFrame[bufferPos + 8] << 16 & 0xFF0000) | (parsedFrame[bufferPos + 9] << 8 & 0xFF00) | (parsedFrame[bufferPos + 10] & 0xFF));
				CanbusFactory.sendParam(117,  ((parsedFrame[bufferPos + 11] << 8) & 65280) | (parsedFrame[bufferPos + 12] & 255));
                break;

            case 0x71: // Car type and version string
                if (!hasBytes(parsedFrame, bufferPos, parsedSize, 11)) break;
            	// Starts with "LZ_" and adds "Oubao_" only when byte 2 is 0x09. Byte 3 values 0, 1
            	// and 2 add a model part, and other values add nothing.
            	String tmpString = "LZ_";
                if((parsedFrame[bufferPos + 2] &0xff)==0x09){
					tmpString += "Oubao_";
                }
                switch (parsedFrame[bufferPos + 3]  & 0xff){
                    case 0:
                        tmpString += "All_";
                        break;
                    case 1:
                        tmpString += "Astra_";
                        break;
                    case 2:
                        tmpString +="Andela_";
                        break;
                }
                // Each nibble of bytes 4-6 is printed in decimal, so a nibble above 9 prints two
                // digits: 0x1A gives "110". The version is the 3 bytes from offset 8, decoded with
                // the default charset, and byte 7 is skipped. The check for 11 bytes covers
                // offsets up to 10.
                CanbusFactory.setDisplayName(tmpString+"20"+((parsedFrame[bufferPos + 4] >>4) &15)+((parsedFrame[bufferPos + 4] >>0) &15)+"."
                        + ((parsedFrame[bufferPos + 5] >>4) &15)+((parsedFrame[bufferPos + 5] >>0) &15)
                        + "."+((parsedFrame[bufferPos + 6] >>4) &15)+((parsedFrame[bufferPos + 6] >>0) &15)+"_V"
                        + new String(parsedFrame, bufferPos + 8,3)
						
						);
                break;
        }
	}

    @Override
    public void onRelease() {
        // Undoes both registrations from onInit and stops the ticker if it is still scheduled.
        EventMain.NE_ACC_ON.removeNotify(startRunnable);
        EventMain.NE_APP_ID.removeNotify(stateChecker);
        BusSender.cancelTask(tickRunnable);
    }

    /**
     * Starts the ticker on each ACC-on notification and resets its counter to 5.
     */
    public Runnable startRunnable = new Runnable() {
		@Override
        public void run() {
            BusSender.scheduleTask(tickRunnable);
            countdown = 5;
        }
    };

    /**
     * Counts the ticker runs that are left. Both start and stop set it back to 5.
     */
    public int countdown = 0;
	public Runnable tickRunnable = new Runnable() {
		@Override
        public void run() {
			// The counter drops before the check, so starting at 5 gives four runs with writes, at
			// 4, 3, 2 and 1. The fifth run reaches 0, cancels the task and resets the counter.
			countdown = countdown - 1;
			if (countdown > 0) {
                // Reports the current ACC state. While ACC is on, it also writes 1 to command 241,
                // and writes 10 to command 130 unless app id 13 is active.
                ToolkitDev.writeMcu(227,129,1, DataMain.sAccOn);
                if (DataMain.sAccOn == 1) {
                    ToolkitDev.writeMcu(227, 241, 1, 1);
                    if (DataMain.sAppId != 13) {
                        ToolkitDev.writeMcu(227, 130, 1, 10);
                    }
                }
            } else {
				BusSender.cancelTask(tickRunnable);
                countdown = 5;
            }
        }
    };
	/**
	 * Opens the car-info activity only when it is not already on top, so repeated calls do not
	 * stack copies. FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application
	 * context. Any exception, including a null class name from getTopActivityClassName, is caught
	 * and printed.
	 */
	public final void launchCarInfo(){
		try {
            if(!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.luz.oubao.Luz_Oubao_CarInfo")) {
                Intent intent = new Intent();
                intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.luz.oubao.Luz_Oubao_CarInfo");//name是你的包名，activity是你的acitivity名包含包路径
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                App.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

    /**
     * needed counts bytes from pos, command id included. The check compares it both to the
     * reported size and to the real array length, so a size larger than the array cannot cause an
     * out-of-range read; needed 3 allows reads up to pos + 2.
     */
    private static boolean hasBytes(byte[] frame, int pos, int size, int needed) {
        return frame != null && pos >= 0 && size >= needed && pos + needed <= frame.length;
    }

    /**
     * For zones 0 to 127, sends the callback the value currently stored in that slot. Other zones
     * are ignored.
     */
    @Override
    public void register(IModuleCallback callback, int zone, int mask) {
        if (zone >= 0 && zone < 128) {
            ModuleCallbackList.update(callback,zone,CanBusState.slotValues[zone]);
        }
    }

    /**
     * Always returns null, whatever is requested.
     */
    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) {
        return null;
    }
}

/*
 * Decodes frames from the car's CAN bus into key events, climate, door, steering, radar and
 * car-info updates, and sends head-unit state back to the MCU. onHandle switches on the frame type
 * in buf[off] and reads the payload from off+2 onward. in() registers the listeners: an ACC change
 * starts a one-second resend tick, radio, track and app changes call CarDisNormal to send source
 * info, and a second tick sends the clock; out() removes all of them. cmd turns UI commands into
 * MCU writes, and register answers with the current DataCanbus.DATA slot. TemCanKey carries the
 * pressed key's table row from press frame to release frame, and Recvflag counts down the ACC
 * resends.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.DataRadio;
import module.radio.EventRadio;
import module.sound.DataSound;

import util.ModuleCallbackList;

public class CAR_0453_LZ_Honda_06Civic extends CanbusBase {

	/**
	 * Row index into KeyCanKeyTable of the key last reported pressed by frame 32, or 0xff when no
	 * key is held; the release frame reads it instead of its own key code.
	 */
	int TemCanKey = 0xff;
	int TemCanKey2;
	
	// Steering wheel key table: {CAN key code, system key code}
	int CanKey = 0;
	/**
	 * Looked up linearly by the first column; a code with no matching row leaves the loop index
	 * equal to the table length, which the callers treat as "no key".
	 */
	int[][] KeyCanKeyTable = {
	 	 {1,7},	                    
		 {2,8},	                    
		 {7,2},	
		 {8,13},	                    
		 {9,18},	                    
		 {10,26},	                   
		 {19,3},
		 {20,4},	                    
		 {135,12}	                    
	};
	
	// Second key table: {CAN key code, system key code}
	int CanKey2 = 0;
	int[][] KeyCanKeyTable2 = {
	 	 {1,40},	                    
		 {2,41},	                    
		 {3,42},	
		 {4,43},	                    
		 {5,44},	                    
		 {6,45},	                   
		 {7,67},
		 {8,68}	                    
	};

	/**
	 * DATA slot that receives the 24-bit value built from bytes 8..10 of frame 0x35; U_CNT_MAX
	 * bounds the slots register accepts to 0..98.
	 */
	public static final int U_CARINF_D35_D6_D7_D8 = 98;
	public static final int U_CNT_MAX = 99;
	
    // Sends the current source (radio / track / other) to the car display
    public static void CarDisNormal() {
        // With ACC off only a one-byte source frame carrying 0 is sent, and no radio or track
        // details.
        if (DataMain.sAccOn == 0)
            ToolkitDev.writeMcu(227, 192, 1, 0);
        else {
            // App id 1 sends the radio frame, ids 8 and 10 send the track frame, and any other id
            // sends the fixed source value 0x03.
            switch (DataMain.sAppId) {
                case 1: {
                    // Layout: [0]=192 command, [1]=0x10, the count of the 16 bytes that follow,
                    // [2]=1, [3]=channel, [4..5]=current frequency high then low, [6..17]=six
                    // preset frequencies as high/low pairs.
                    int[] CarBuffer1 = new int[18];
                    for (byte i = 0; i < 18; i++)
                        CarBuffer1[i] = 0;
                    CarBuffer1[0] = 192;
                    CarBuffer1[1] = 0x10;
                    CarBuffer1[2] = 1;
                    CarBuffer1[3] = DataRadio.sChannel;
                    // Bands 0 and 1 are the ones whose presets come from FREQ_AM below, and only
                    // they set bit 7 of the channel byte.
                    if (DataRadio.sBand == 0 || DataRadio.sBand == 1) {
                        CarBuffer1[3] |= 0x80;
                    }
                    // FM bands carry the frequency divided by 10
                    switch (DataRadio.sBand) {
                        case 65538:
                        case 65536:
                        case 65537:

                            // The FM bands send the frequency divided by 10, big-endian; / binds
                            // tighter than >>, so 10170 gives 1017 = 0x03F9, i.e. [4]=0x03 and
                            // [5]=0xF9.
                            CarBuffer1[4] = (DataRadio.sFreq / 10 >> 8) & 0xff;
                            CarBuffer1[5] = (DataRadio.sFreq / 10) & 0xff;
                            break;

                        default:
                            CarBuffer1[4] = (DataRadio.sFreq >> 8) & 0xff;
                            CarBuffer1[5] = DataRadio.sFreq & 0xff;
                            break;
                    }
                    // Each band sends its own six presets: 65536 uses FREQ_FM[0..5], 65537
                    // [6..11], 65538 [12..17], band 0 FREQ_AM[0..5], band 1 FREQ_AM[6..11]; any
                    // other band leaves bytes 6..17 at zero.
                    switch (DataRadio.sBand) {
                        case 65536:
                            CarBuffer1[6] = (DataRadio.FREQ_FM[0] / 10 >> 8) & 0xff;
                            CarBuffer1[7] = (DataRadio.FREQ_FM[0] / 10) & 0xff;
                            CarBuffer1[8] = (DataRadio.FREQ_FM[1] / 10 >> 8) & 0xff;
                            CarBuffer1[9] = (DataRadio.FREQ_FM[1] / 10) & 0xff;
                            CarBuffer1[10] = (DataRadio.FREQ_FM[2] / 10 >> 8) & 0xff;
                            CarBuffer1[11] = (DataRadio.FREQ_FM[2] / 10) & 0xff;
                            CarBuffer1[12] = (DataRadio.FREQ_FM[3] / 10 >> 8) & 0xff;
                            CarBuffer1[13] = (DataRadio.FREQ_FM[3] / 10) & 0xff;
                            CarBuffer1[14] = (DataRadio.FREQ_FM[4] / 10 >> 8) & 0xff;
                            CarBuffer1[15] = (DataRadio.FREQ_FM[4] / 10) & 0xff;
                            CarBuffer1[16] = (DataRadio.FREQ_FM[5] / 10 >> 8) & 0xff;
                            CarBuffer1[17] = (DataRadio.FREQ_FM[5] / 10) & 0xff;
                            break;
                        case 65537:
                            CarBuffer1[6] = (DataRadio.FREQ_FM[6] / 10 >> 8) & 0xff;
                            CarBuffer1[7] = (DataRadio.FREQ_FM[6] / 10) & 0xff;
                            CarBuffer1[8] = (DataRadio.FREQ_FM[7] / 10 >> 8) & 0xff;
                            CarBuffer1[9] = (DataRadio.FREQ_FM[7] / 10) & 0xff;
                            CarBuffer1[10] = (DataRadio.FREQ_FM[8] / 10 >> 8) & 0xff;
                            CarBuffer1[11] = (DataRadio.FREQ_FM[8] / 10) & 0xff;
                            CarBuffer1[12] = (DataRadio.FREQ_FM[9] / 10 >> 8) & 0xff;
                            CarBuffer1[13] = (DataRadio.FREQ_FM[9] / 10) & 0xff;
                            CarBuffer1[14] = (DataRadio.FREQ_FM[10] / 10 >> 8) & 0xff;
                            CarBuffer1[15] = (DataRadio.FREQ_FM[10] / 10) & 0xff;
                            CarBuffer1[16] = (DataRadio.FREQ_FM[11] / 10 >> 8) & 0xff;
                            CarBuffer1[17] = (DataRadio.FREQ_FM[11] / 10) & 0xff;
                            break;
                        case 65538:
                            CarBuffer1[6] = (DataRadio.FREQ_FM[12] / 10 >> 8) & 0xff;
                            CarBuffer1[7] = (DataRadio.FREQ_FM[12] / 10) & 0xff;
                            CarBuffer1[8] = (DataRadio.FREQ_FM[13] / 10 >> 8) & 0xff;
                            CarBuffer1[9] = (DataRadio.FREQ_FM[13] / 10) & 0xff;
                            CarBuffer1[10] = (DataRadio.FREQ_FM[14] / 10 >> 8) & 0xff;
                            CarBuffer1[11] = (DataRadio.FREQ_FM[14] / 10) & 0xff;
                            CarBuffer1[12] = (DataRadio.FREQ_FM[15] / 10 >> 8) & 0xff;
                            CarBuffer1[13] = (DataRadio.FREQ_FM[15] / 10) & 0xff;
                            CarBuffer1[14] = (DataRadio.FREQ_FM[16] / 10 >> 8) & 0xff;
                            CarBuffer1[15] = (DataRadio.FREQ_FM[16] / 10) & 0xff;
                            CarBuffer1[16] = (DataRadio.FREQ_FM[17] / 10 >> 8) & 0xff;
                            CarBuffer1[17] = (DataRadio.FREQ_FM[17] / 10) & 0xff;
                            break;
                        case 0:
                            CarBuffer1[6] = (DataRadio.FREQ_AM[0] / 10 >> 8) & 0xff;
                            CarBuffer1[7] = (DataRadio.FREQ_AM[0] / 10) & 0xff;
                            CarBuffer1[8] = (DataRadio.FREQ_AM[1] / 10 >> 8) & 0xff;
                            CarBuffer1[9] = (DataRadio.FREQ_AM[1] / 10) & 0xff;
                            CarBuffer1[10] = (DataRadio.FREQ_AM[2] / 10 >> 8) & 0xff;
                            CarBuffer1[11] = (DataRadio.FREQ_AM[2] / 10) & 0xff;
                            CarBuffer1[12] = (DataRadio.FREQ_AM[3] / 10 >> 8) & 0xff;
                            CarBuffer1[13] = (DataRadio.FREQ_AM[3] / 10) & 0xff;
                            CarBuffer1[14] = (DataRadio.FREQ_AM[4] / 10 >> 8) & 0xff;
                            CarBuffer1[15] = (DataRadio.FREQ_AM[4] / 10) & 0xff;
                            CarBuffer1[16] = (DataRadio.FREQ_AM[5] / 10 >> 8) & 0xff;
                            CarBuffer1[17] = (DataRadio.FREQ_AM[5] / 10) & 0xff;
                            break;
                        case 1:
                            CarBuffer1[6] = (DataRadio.FREQ_AM[6] / 10 >> 8) & 0xff;
                            CarBuffer1[7] = (DataRadio.FREQ_AM[6] / 10) & 0xff;
                            CarBuffer1[8] = (DataRadio.FREQ_AM[7] / 10 >> 8) & 0xff;
                            CarBuffer1[9] = (DataRadio.FREQ_AM[7] / 10) & 0xff;
                            CarBuffer1[10] = (DataRadio.FREQ_AM[8] / 10 >> 8) & 0xff;
                            CarBuffer1[11] = (DataRadio.FREQ_AM[8] / 10) & 0xff;
                            CarBuffer1[12] = (DataRadio.FREQ_AM[9] / 10 >> 8) & 0xff;
                            CarBuffer1[13] = (DataRadio.FREQ_AM[9] / 10) & 0xff;
                            CarBuffer1[14] = (DataRadio.FREQ_AM[10] / 10 >> 8) & 0xff;
                            CarBuffer1[15] = (DataRadio.FREQ_AM[10] / 10) & 0xff;
                            CarBuffer1[16] = (DataRadio.FREQ_AM[11] / 10 >> 8) & 0xff;
                            CarBuffer1[17] = (DataRadio.FREQ_AM[11] / 10) & 0xff;
                            break;
                    }

                    // The MCU frame is 227 followed by the 18 payload bytes, hence 19 elements.
                    int[] data = new int[19];
                    data[0] = 227;
                    for (int i = 0; i < CarBuffer1.length; i++) {
                        data[i + 1] = CarBuffer1[i];
                    }
                    ToolkitDev.writeMcu(data);
                }
				break;                      
                case 8:                 
				case 10: {
                    // Track frame: 192, a count of 3 following bytes, type 2, then the track
                    // number high byte and low byte.
                    int[] CarBuffer1 = new int[5];
                    for (int i = 0; i < 5; i++)
                        CarBuffer1[i] = 0;
                    CarBuffer1[0] = 192;
                    CarBuffer1[1] = 0x03;
                    CarBuffer1[2] = 2;
                    CarBuffer1[3] = DataMain.sTrack >> 8;
                    CarBuffer1[4] = DataMain.sTrack;

                    int[] data = new int[6];
                    data[0] = 227;
                    for (int i = 0; i < CarBuffer1.length; i++) {
                        data[i + 1] = CarBuffer1[i];
                    }
                    ToolkitDev.writeMcu(data);
                }
				break;
                default:
                    ToolkitDev.writeMcu(227, 192, 1, 0x03);
                    break;  
            }   
        }   
    }
    
    /**
     * Wraps the static CarDisNormal so the radio and main events can call it as a Runnable.
     */
    private Runnable mCarDisNormal = new Runnable() {
        public void run() {
            CarDisNormal();
        }
    };

    @Override
    public void onHandle(byte[] buf, int off, int len) { 
		// The first byte picks the frame type; every branch reads its fields from off+2 onward.
		switch (buf[off])
        {
            case 32:
                { 
                    // Byte 2 is the steering-wheel key code and byte 3 its press state.
                    byte chValue = buf[off + 2];
                    byte chPress = buf[off + 3]; 
                    CanKey=(chValue & 0xff);
                    int keyunpresstag = 0;
                    // After the loop the index is the matching row, or the table length if the
                    // code is unknown; a match is also stored in TemCanKey so the later release
                    // can be matched to it.
                    for (keyunpresstag = 0; keyunpresstag < KeyCanKeyTable.length; keyunpresstag++) 
                    if (CanKey == KeyCanKeyTable[keyunpresstag][0]) {
                        if(CanKey != 0) {
                            TemCanKey = keyunpresstag;
                        }
                        break;
                    }
                    // 1 = pressed, 0 = released (release uses the last pressed key)
                    if((chPress & 0xff)==1) {
                        if (keyunpresstag < KeyCanKeyTable.length)
                            HandlerAnalysis.keyEvent(KeyCanKeyTable[keyunpresstag][1], 0);
                    } else if ((chPress & 0xff) == 0) {
                        // A release sends the key-up only for a stored row, then resets to 0xff so
                        // repeated release frames send nothing more.
                        if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xff) {
                            HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                        }
                        TemCanKey = 0xff;
                    } 
                }
                break;
                
            case 40:
                { 						
						// Single status bits of bytes 2 and 3 go to separate DATA ids; id 21
						// instead takes the low nibble of byte 3 (0..15).
						HandlerCanbus.update(11, new int[]{(buf[off + 2] >> 6 & 1)});
						HandlerCanbus.update(79, new int[]{(buf[off + 2] >> 4 & 1)});
						HandlerCanbus.update(13, new int[]{(buf[off + 2] >> 3 & 1)});
						HandlerCanbus.update(18, new int[]{(buf[off + 3] >> 7 & 1)});
						HandlerCanbus.update(19, new int[]{(buf[off + 3] >> 6 & 1)});
						HandlerCanbus.update(20, new int[]{(buf[off + 3] >> 5 & 1)});
						HandlerCanbus.update(21, new int[]{(buf[off + 3] >> 0 & 15)});
						int tempR=(buf[off + 4] & 0xff);
						int tempL=(buf[off + 5] & 0xff);
						// This system property swaps which payload byte feeds id 27 and which
						// feeds id 28.
						if (SystemProperties.getBoolean("persist.fyt.reversetemp", false))
						{
							tempR=(buf[off + 5] & 0xff);
							tempL=(buf[off + 4] & 0xff);
						}

						// 0 = LO, 31 = HI, 255 = invalid
						switch (tempR) {
							case 255:
								HandlerCanbus.update(27, new int[]{ -1});
								break;
							case 0:
								HandlerCanbus.update(27, new int[]{ -2});
								break;
							case 31:
								HandlerCanbus.update(27, new int[]{ -3});
								break;
							default:
								// Code 31 was caught above, so this range gives 1..30 → 175 + 5n
								// (10 → 225); 32..34 give 160, 165, 170; every other code
								// (35..254) reports -1.
								if (tempR >= 1 && tempR <= 31) {
									HandlerCanbus.update(27, new int[]{ (175 + (tempR * 5)) });
								} else if (tempR >= 32 && tempR <= 34) {
									HandlerCanbus.update(27, new int[]{ (160 + ((tempR - 32) * 5)) });
								} else {
									HandlerCanbus.update(27, new int[]{ -1});
								}
								break;
						}

						// Same mapping as the first zone, written to id 28.
						switch (tempL) {
							case 255:
								HandlerCanbus.update(28, new int[]{ -1});
								break;
							case 0:
								HandlerCanbus.update(28, new int[]{ -2});
								break;
							case 31:
								HandlerCanbus.update(28, new int[]{ -3});
								break;
							default:
								if (tempL >= 1 && tempL <= 31) {
									HandlerCanbus.update(28, new int[]{ (175 + (tempL * 5)) });
								} else if (tempL >= 32 && tempL <= 34) {
									HandlerCanbus.update(28, new int[]{ (160 + ((tempL - 32) * 5)) });
								} else {
									HandlerCanbus.update(28, new int[]{ -1});
								}
								break;
						}
						// Bit 0 of byte 6 is reported on its own as id 37.
						HandlerCanbus.update(37, new int[]{(buf[off + 6] >> 0 & 1)});
					}
                break;						
            case 36:
		        {				
					// Door bits of byte 2 after masking to unsigned: bits 7 and 6 are the front
					// pair, bit 5 → id 4, bit 4 → id 3, bit 3 → id 5.
					int b0 = buf[off + 2] & 0xFF;
					// Front doors are swapped for right-hand drive
					if(DataCanbus.sDriverOnRight == 0)
					{
						// With the driver on the left, bit 7 goes to id 2 and bit 6 to id 1; the
						// else branch swaps them.
						HandlerCanbus.update(2, new int[]{(b0 >> 7 & 1)});
						HandlerCanbus.update(1, new int[]{(b0 >> 6 & 1)});
					}	
					else
					{
						HandlerCanbus.update(2, new int[]{(b0 >> 6 & 1)});
						HandlerCanbus.update(1, new int[]{(b0 >> 7 & 1)});
					}							
					HandlerCanbus.update(4, new int[]{(b0 >> 5 & 1)});
					HandlerCanbus.update(3, new int[]{(b0 >> 4 & 1)});		
					HandlerCanbus.update(5, new int[]{(b0 >> 3 & 1)});
				}
                break;
        			
			case 41:
            { 
				// Byte 3 is passed as the first argument and byte 2 as the second, along with the
				// fixed flag and 0x1200.
				int Vhandgui1 = buf[off + 2] & 0xff;
				int Vhandgui2 = buf[off + 3] & 0xff;
				HandlerCanbus.HandguijNew(Vhandgui2, Vhandgui1, true, 0x1200);
			}	
            break;

			
            case 0x35:
            { 
                // Bytes 8, 9 and 10 form a big-endian 24-bit value; 0x01, 0x02, 0x03 give 0x010203
                // = 66051.
                int value;                          
                value = buf[off + 8] & 0xff;
                value = value<<8;
                value = value | (buf[off + 9] & 0xff);
                value = value<<8;
                value = value | (buf[off + 10] & 0xff); 
            
                HandlerCanbus.update(U_CARINF_D35_D6_D7_D8, new int[]{value});

                    // Bits 1 and 0 of byte 11 are passed as the first two arguments; the property
                    // picks which Type1Xp1Data routine receives them.
                    if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                        Type1Xp1Data.CanbusRightAndLeft360View(((buf[off + 11]) >> 1) & 1, ((buf[off + 11]) >> 0) & 1, 0);
                    } else {
                        Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(((buf[off + 11]) >> 1) & 1, ((buf[off + 11]) >> 0) & 1, 0);
                    }
                }
            break; 
            case 54:
            { 
                byte chValue = buf[off + 2];
                
                // Same linear lookup as frame 32; iPress ends at the table length when the code is
                // unknown.
                CanKey2=(chValue & 0xff);
                int iPress;
                for (iPress = 0; iPress < KeyCanKeyTable2.length; iPress++) 
                if (CanKey2 == KeyCanKeyTable2[iPress][0]) {
                    if(CanKey2 != 0) {
                        TemCanKey2 = iPress;
                    }
                    break;
                }
                
                // This table has no separate release frame: every matching frame sends a press
                // followed by a release. Code 0 and codes not in the table are ignored.
                if(CanKey2 != 0 && iPress < KeyCanKeyTable2.length) {
                    HandlerAnalysis.keyEvent(KeyCanKeyTable2[iPress][1], 0);
                    HandlerAnalysis.keyEvent(KeyCanKeyTable2[iPress][1], 1);
                }
            }
            break;        
            case 0x30:
            { 
                // The rest of the frame, len - 2 bytes from off+2, becomes the version string,
                // decoded with the platform default charset.
                HandlerCanbus.canbusVer(new String(buf, off + 2, len - 2)); 
            }

           
            break; 
            
            case 0x1d:
            {     

                // When all four front values are 0 the radar view is hidden. A frame that differs
                // from the stored values shows the radar and starts its tick, but only while
                // sHostBackcar is 0. The stored values are refreshed on every frame, so a repeated
                // identical frame starts nothing again.
                int radarFl = (buf[off + 2] & 0xff);
                int radarFml = (buf[off + 3] & 0xff);
                int radarFmr = (buf[off + 4] & 0xff);
                int radarFr = (buf[off + 5] & 0xff);
                if (radarFl == (0) && radarFml == (0) && radarFmr == (0)&& radarFr == (0)) {
                    HandlerMain.radar(0);
                } else if ((Type1Xp1Data.RadarFl != radarFl || Type1Xp1Data.RadarFml != radarFml || Type1Xp1Data.RadarFmr != radarFmr || Type1Xp1Data.RadarFr != radarFr)
                        && DataMain.sHostBackcar == 0) {
                    HandlerMain.radar(1);
                    Type1Xp1Data.radarnum = 4;
                    HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
                }
                Type1Xp1Data.RadarFl = radarFl;
                Type1Xp1Data.RadarFml = radarFml;
                Type1Xp1Data.RadarFmr = radarFmr;
                Type1Xp1Data.RadarFr = radarFr;
                HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(buf[off + 2] & 0xff));
                HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(buf[off + 3] & 0xff));
                HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(buf[off + 4] & 0xff));
                HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(buf[off + 5] & 0xff));
            }
            break;
            case 0x1e:
            {     

                // Rear sensors only update distances; showing and hiding the radar is handled by
                // frame 0x1d alone.
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(buf[off + 2] & 0xff));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(buf[off + 3] & 0xff));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(buf[off + 4] & 0xff));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(buf[off + 5] & 0xff));
            }
            break;
           

        } 

	}
	
	/**
	 * Countdown for the ACC resend tick; mAccOnOff sets it to 5.
	 */
	int Recvflag = 0;
    @Override
    public void in() {
        // Registers the ACC listener first, then sets which features the car UI should show; only
        // sCanbusId_H 0xf1 turns on the car UI flag.
        EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
        CANBUS_INFO.mAppShow = new String[] {
            "com.valdetra.canbus",
        };
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 0;
        CANBUS_INFO.mExistAirControl = 0;
        CANBUS_INFO.mExistCarRadio = 0;
        CANBUS_INFO.mExistRotating = 0;
        CANBUS_INFO.mExistCarUI = 0;
        HandlerCanbus.addSecondTick(mSendTime);
        switch (DataCanbus.sCanbusId_H) {
            case 0xf1:
                CANBUS_INFO.mExistCarUI = 1;
                break;
        }

        EventRadio.NE_RADIO_CHANNEL.addNotify(mCarDisNormal, 1);
        EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
        EventRadio.NE_RADIO_BAND.addNotify(mCarDisNormal, 1);
        EventMain.NE_PLAY_TRACK.addNotify(mCarDisNormal, 1);
        EventMain.NE_APP_ID.addNotify(mCarDisNormal, 1);
    }

    @Override
    public void out() {
        EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
        // Also stops the ACC resend tick in case a countdown is still running when the module is
        // left.
        HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
        HandlerCanbus.removeSecondTick(mSendTime);
        EventRadio.NE_RADIO_CHANNEL.removeNotify(mCarDisNormal);
        EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
        EventRadio.NE_RADIO_BAND.removeNotify(mCarDisNormal);
        EventMain.NE_PLAY_TRACK.removeNotify(mCarDisNormal);
        EventMain.NE_APP_ID.removeNotify(mCarDisNormal);
    }

    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
        // what 0 sends command 194 with one byte; what 1 sends 144 with two bytes; what 2 switches
        // the sound app id to 5 for ints[0]==1 or back to the current app for 0. ints must hold
        // enough elements, or the access throws.
        switch (what) { 
            case 0:
                ToolkitDev.writeMcu(227, 194, 1, ints[0]);
                break;
            case 1:
                ToolkitDev.writeMcu(227, 144, 2, ints[0], ints[1]);
                break;
            case 2:
                if (ints[0] == 1) {
                    DataSound.sCmd.appId(5);
                } else if (ints[0] == 0)
                    DataSound.sCmd.appId(DataMain.sAppId);
                break;
        }
    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
        // No query is answered; every call returns null.
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int what, int flag) throws
            RemoteException {
        // Only slots 0..98 are answered, each with a one-element array holding the current DATA
        // value; other ids get no callback.
        if (what >= 0 &&
                what < U_CNT_MAX) {
            int[] param = new int[]{
                    DataCanbus.DATA[what],
            };
            ModuleCallbackList.update(callback, what, param);
        }

    }

    Runnable mAccOnOff = new Runnable() {

        @Override
        public void run() {
            // Each ACC change restarts the one-second tick with a fresh count of 5.
            HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
            Recvflag = 5;
        }
    };
    // Repeats the ACC state to the MCU for a few ticks after an ACC change
    Runnable CONTROL_CAR_ACCON = new Runnable() {

        @Override
        public void run() {
            // The count is decremented before the test, so starting at 5 the tick sends on four
            // runs (4, 3, 2, 1). On the fifth run it removes itself and resets the count to 5.
            Recvflag--;
            if (Recvflag > 0) {
                // Command 129 carries the ACC state; while ACC is on, command 226 follows with 1
                // for id 0xf0, 0 for 0xf1, and is not sent for any other id.
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                if (DataMain.sAccOn == 1) {
                    switch (DataCanbus.sCanbusId_H) {
                        case 0xf0:
                            ToolkitDev.writeMcu(227, 226, 1, 0x01);
                            break;
                        case 0xf1:
                            ToolkitDev.writeMcu(227, 226, 1, 0x00);
                            break;
                    }
                }
            } else {
                HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
                Recvflag = 5;
            }

        }
    };

    private Runnable mSendTime = new Runnable() {
        @Override
        public void run() {
            // Sent every second tick as command 193 with hour and minute. In 12-hour mode hours
            // 13..23 become 1..11, while 0 and 12 are unchanged; 15:07 is sent as 3 and 7.
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            byte format24 = (byte) (DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0);
            byte hour = (byte) t.hour;
            if (format24 == 0 && hour > 12) {
                hour = (byte) (hour - 12);
            }
            byte minute = (byte) t.minute;
            ToolkitDev.writeMcu(227, 193, 0x02, hour, minute);
        }
    };
};

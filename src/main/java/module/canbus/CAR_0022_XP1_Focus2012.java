/*
 * Decodes frames from a car's CAN-bus adapter and turns them into UI values, key events, radar and
 * temperature readings, and replies written back to the MCU. onHandle selects a case from the type
 * byte at data[offset] and reads that frame's fields from offset + 2 onward. Results go out
 * through HandlerCanbus.update, through ModuleCallbackList.update on DataCanbus.MCLS, and through
 * HandlerMain and HandlerAnalysis. in() registers four notification runnables and out() removes
 * them, so the two calls must come in pairs. Decoding state that lasts across frames sits in
 * instance fields: TemCanKey links a key-press frame to its release frame, and mWarnStatus lets
 * warning bits be reported only when they change.
 */
package module.canbus;

import android.app.ActivityManager;
import android.os.RemoteException;
import android.os.SystemProperties;

import app.ObjApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.EventReceiver;
import dev.ToolkitDev;

import java.util.List;

import module.bt.DataBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.dvd.DataDvd;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.HandlerRadio;

import util.JumpPage;
import util.ModuleCallbackList;
import util.log.LogType;

/**
 * Instance fields carry state from one frame to the next, so key press/release pairing and warning
 * change detection only work if every frame of a session reaches the same instance in arrival
 * order.
 */
public class CAR_0022_XP1_Focus2012 extends CanbusBase 
{
	/**
	 * These U_ values are the keys passed to HandlerCanbus.update and ModuleCallbackList.update.
	 * They run from 98 to 134 with a gap at 112.
	 */
	public static final int U_SCREEN_ID = 98;
	public static final int U_SCREEN_ICON = 99;
	public static final int U_LINE_GROUP = 100;
	public static final int U_PLAY_TIME = 101;
	public static final int U_DISPLAY_MODE = 102;
	public static final int U_BT_STATE = 103;
	public static final int U_PARM_WARM = 104;
	public static final int U_LIST_INFO = 105;
	public static final int U_PHONE_TIME = 106;
	public static final int U_CUR_WORK_MODE = 107;
	public static final int U_MODE_STATE = 108;
	public static final int U_PHONE_STATE = 109;
	public static final int U_AUTO_REQUEST = 110;
	public static final int U_CAR_WARN = 111;
	
	/**
	 * Key 112 is skipped as a value key. It is U_CARINFO_END instead, so every key from here
	 * upward lies outside the range that register() replays.
	 */
	public static final int U_CAR_SPEED = 113;
	public static final int U_CAR_ENGINE_SPEED = 114;
	public static final int U_CARSET_TOWSYSTEM = 115;
	public static final int U_CARSET_INFORMATION = 116;
	public static final int U_CARSET_WARNING = 117;
	public static final int U_CARSET_BRIGHTNESS = 118;
	
	public static final int U_CARSET_UNIT = 119;
	public static final int U_CARSET_VOICEMODE = 120;
	public static final int U_CARSET_TURNLIGHT = 121;
	public static final int U_CARSET_INTERIORLIGHTING = 122;
	public static final int U_CARSET_TYREMONITOR = 123;
	public static final int U_CARSET_RAINSENSOR = 124;
	
	/**
	 * Set from frame 0x24, payload byte 1 (data[offset + 3]), bit 6. The next key uses bit 7 of
	 * the same byte.
	 */
	public static final int U_CARSET_D24_D1_B6 = 125;
	public static final int U_CARSET_D24_D1_B7 = 126;
	
	/**
	 * Set from frame 0x24, payload byte 3 (data[offset + 5]). This key takes the 3-bit field in
	 * bits 5..3 (0..7), and the next key takes bits 2..0.
	 */
	public static final int U_CARSET_D24_D3_B53 = 127;
	public static final int U_CARSET_D24_D3_B20 = 128;
	
	/**
	 * These four keys take single bits 2, 3, 5 and 6 of frame 0x24, payload byte 5 (data[offset +
	 * 7]).
	 */
	public static final int U_CARSET_D24_D5_B2 = 129;
	public static final int U_CARSET_D24_D5_B3 = 130;
	public static final int U_CARSET_D24_D5_B5 = 131;
	public static final int U_CARSET_D24_D5_B6 = 132;

	/**
	 * Set from frame 39 (0x27), taking payload byte 0 as an unsigned value 0..255.
	 */
	public static final int U_CARSET_D27_B70 = 133;
	public static final int U_CARSET_D24_D1_B5 = 134;
	
	/**
	 * Shares its value 98 with U_SCREEN_ID, the lowest key.
	 */
	public static final int U_CARINFO_BEGIN = U_SCREEN_ID;
	
	/**
	 * register() replays only keys below this bound, so a callback registered for keys 113..134
	 * gets no immediate value and has to wait for the next frame.
	 */
	public static final int U_CARINFO_END = 112;
	
	/**
	 * One more than the highest key, 134.
	 */
	public static final int U_CNT_MAX = 135;
	public int sDisplayMode = -1;
		
	/**
	 * TemCanKey holds the KeyCanKeyTable row of the last pressed key, or 255 when no press is
	 * waiting for its release. Only TemCanKey gets the 255 initializer, so CanKey starts at 0.
	 */
	int CanKey,TemCanKey = 255;
	int group,line;
	
	boolean isSameScreen;
	String sLine[][] =new String[5][3];
	String sFun[][] =new String[4][3];

	// last reported state of each warning bit, per data byte
	int mWarnStatus[][] = new int[16][8];

	// CAN key code -> key event code
	int [][] KeyCanKeyTable =
		{	
			{	1,	7	},	
			{	2,	8	},
			{	3,	4	},
			{	4,	3	},
			{	7,	2	},
			{	14,	34	},
			{	15,	35	},
			{	16,	32	},
			{	17,	33	},
			{	18,	29	},
			{	20,	54	},
			{	32,	49	},
			{	33,	40	},
			{	34,	41	},
			{	35,	42	},
			{	36,	43	},
			{	37,	44	},
			{	38,	45	},
			{	39,	46	},
			{	40,	47	},
			{	41,	48	},
			{	42,	50	},
			{	43,	51	},
			{	49,	9	},
			{	50,	1	},
			{	51,	13	},
			{	52,	21	},
			{	53,	22	},
			{	54,	53	},
			{	55,	5	},
			
			{	56,	38	},
			{	57,	18	},
			{	61,	56	},
			{	63,	0	},
			{	72,	29	},
			{	73,	32	},
			{	74,	33	},
			{	75,	34	},
			{	76,	35	},
			{	82,	18	},
			{	83,	26	},
			{	84,	11	},
			{	86,	78	},
			{	87,	58	},
			{	89,	38	},
			{	90,	12	},
			{	91,	25	},
			{	104,	6	},
			{	105,	1	},
			{	106,	55	},
			{	107,	54	},
			{	111,	54	},
			{	134,	16	},
		};
	

	public CAR_0022_XP1_Focus2012() {
	}

	/**
	 * Each case reads fixed positions without checking len, so the caller must pass frames long
	 * enough for their type. For example, 0x2A reads up to data[offset + 17]. data[offset + 1] is
	 * never read.
	 */
	@Override
    public void onHandle(byte[] data, int offset, int len) 
	{
		switch (data[offset]) 
		{
			// Scales a raw 0..255 level to 0..100 with integer division. Raw 128 gives 12800 / 255
			// = 50, and raw 255 gives 100.
			case 0x14: {
				int v = data[offset + 2] & 0xff;
				HandlerMain.brightLevelCmd(v * 100 / 255);
				break;
			}
			// Key frame: payload byte 0 is the key code and byte 1 is a count or press state,
			// depending on the code.
			case 0x20: 
				{
				
					int cankeycode_limit=data[offset + 2] & 0xff;
					// Kept signed, so the == 1 tests below match only the byte 0x01. The repeat
					// loops mask it with 0xff, so there a byte of 0x80 counts as 128.
					int cankeycode_type=data[offset + 3];
					
					switch (cankeycode_limit) {
					// Stepping codes: the loop sends one key-down (0) for each step counted in
					// byte 1, then a single key-up (1). A count of 3 gives keyEvent(7,0) three
					// times and then keyEvent(7,1). A count of 0 sends only the key-up.
					case 0xf0:
					case 0x42:
						for (int i = 0; i < (cankeycode_type & 0xff); i++) 
						{
							HandlerAnalysis.keyEvent(7,0);
						}
						HandlerAnalysis.keyEvent(7,1);
						break;
					case 0xf1:
					case 0x41:
						for (int i = 0; i < (cankeycode_type & 0xff); i++) 
						{
							HandlerAnalysis.keyEvent(8,0);
						}
						HandlerAnalysis.keyEvent(8,1);
						break;
					case 0xf2:
					case 0x44:
						for (int i = 0; i < (cankeycode_type & 0xff); i++) 
						{
							HandlerAnalysis.keyEvent(31,0);
						}
						HandlerAnalysis.keyEvent(31,1);
						break;
					case 0xf3:
					case 0x43:
						for (int i = 0; i < (cankeycode_type & 0xff); i++) 
						{
							HandlerAnalysis.keyEvent(30,0);
						}
						HandlerAnalysis.keyEvent(30,1);
						break;
					// Acts only when analysis is done by the server and byte 1 is 1. For any app
					// id other than 12 and 13 it sends a full down/up pair of key 34. For app id
					// 12 or 13 it writes an MCU command instead. Any other byte-1 value does
					// nothing.
					case 0xe:
					case 0x4b:	
						if (DataCanbus.isAnalysisByServer()) 
						{
							if (cankeycode_type == 1) 
							{
								if (DataMain.sAppId != 12 && DataMain.sAppId != 13) 
								{
									HandlerAnalysis.keyEvent(34, 0);
									HandlerAnalysis.keyEvent(34, 1);
								} 
								else 
								{
									ToolkitDev.writeMcu(0xe3, 0xc6, 0x02, 0xa1, 0x0a);
								}
							}
						}
						break;
					case 0xf:
					case 0x4c:
						if (DataCanbus.isAnalysisByServer()) 
						{
							if (cankeycode_type == 1) 
							{
								if (DataMain.sAppId != 12 && DataMain.sAppId != 13) 
								{
									HandlerAnalysis.keyEvent(35, 0);
									HandlerAnalysis.keyEvent(35, 1);
								} 
								else 
								{
									ToolkitDev.writeMcu(0xe3, 0xc6, 0x02, 0xa1, 0x0b);
								}
							}
						}
						break;
					case 0x10:
				    case 0x49:
							if (DataCanbus.isAnalysisByServer()) 
							{
								if (cankeycode_type == 1) 
								{
									if (DataMain.sAppId != 12 && DataMain.sAppId != 13) 
									{
										HandlerAnalysis.keyEvent(32, 0);
										HandlerAnalysis.keyEvent(32, 1);
									} else 
									{
										ToolkitDev.writeMcu(0xe3, 0xc6, 0x02, 0xa1, 0x19);
									}
								}
							}
						
						break;
					case 0x11:
				    case 0x4a:
							if (DataCanbus.isAnalysisByServer()) 
							{
								if (cankeycode_type == 1) 
								{
									if (DataMain.sAppId != 12 && DataMain.sAppId != 13) 
									{
										HandlerAnalysis.keyEvent(33,0);
										HandlerAnalysis.keyEvent(33,1);
									} else 
									{
										ToolkitDev.writeMcu(0xe3, 0xc6, 0x02, 0xa1, 0x1a);
									}
								}
							}
						
						break;
					// Unlike the neighbouring cases, only app id 12 takes the MCU path here. App
					// id 13 gets the down/up pair of key 29 like every other app.
					case 0x12:
				    case 0x48:
						
							if (DataCanbus.isAnalysisByServer()) {
								if (cankeycode_type == 1) 
								{
									if (DataMain.sAppId == 12) 
									{
										ToolkitDev.writeMcu(0xe3, 0xc6, 0x02, 0xa1, 0x0c);
									} 
									else 
									{
										HandlerAnalysis.keyEvent(29,0);
										HandlerAnalysis.keyEvent(29,1);
									}
								}
							}
						
						break;
					// Codes 0x20 to 0x29 act only on byte 1 == 1. They are not gated on
					// isAnalysisByServer.
					case 0x20:
					case 0x21:
					case 0x22:
					case 0x23:
					case 0x24:
					case 0x25:
					case 0x26:
					case 0x27:
					case 0x28:
					case 0x29:
						// number keys 0..9
						if (cankeycode_type == 1) 
						{
							// Turns the code into a digit 0..9. For example, 0x23 - 0x20 = 3.
							handleNum(cankeycode_limit - 0x20);
						}
						break;
					// Not gated on isAnalysisByServer. App id 2 gets Bluetooth key 13 and app ids
					// 12/13 get MCU byte 0x17. Every other app ignores the key.
					case 0x2a:
						if (cankeycode_type == 1) 
						{
							if (DataMain.sAppId == 2) 
							{
								DataBt.sCmd.key(13);
							} 
							else if (DataMain.sAppId == 12 || DataMain.sAppId == 13) 
							{
								sendCmd(0xC6, 0xA1, 0x17);
							}
						}
						break;
					case 0x2b:
						if (cankeycode_type == 1) 
						{
							if (DataMain.sAppId == 2) 
							{
								DataBt.sCmd.key(14);
							} 
							else if (DataMain.sAppId == 12 || DataMain.sAppId == 13) 
							{
								sendCmd(0xC6, 0xA1, 0x18);
							}
						}
						break;
					// Chooses the key from the current Bluetooth phone state. State 4 sends key 18
					// and every other state sends key 3, each as a down/up pair.
					case 0x52:
					
							if (DataCanbus.isAnalysisByServer()) 
							{
								if (cankeycode_type == 1) 
								{
									if (DataMain.sAppId != 12 && DataMain.sAppId != 13) 
									{
										switch (DataBt.sPhoneState) 
										{
										case 4:
											HandlerAnalysis.keyEvent(18,0);
											HandlerAnalysis.keyEvent(18,1);
											break;
										default:
											HandlerAnalysis.keyEvent(3,0);
											HandlerAnalysis.keyEvent(3,1);
											break;
										}
									}
									 else 
									 {
										ToolkitDev.writeMcu(0xe3, 0xc6, 0x02, 0xa1, 0x09);
									 }
								}
							}
						
						break;
					// Phone states 3, 4 and 5 send key 26 and any other state sends key 4. For app
					// ids 12 and 13 the MCU command is written whatever the phone state is.
					case 0x53:
					
							if (DataCanbus.isAnalysisByServer()) 
							{
								if (cankeycode_type == 1) 
								{
									if (DataMain.sAppId != 12 && DataMain.sAppId != 13) 
									{
										switch (DataBt.sPhoneState) 
										{
										case 3:
										case 4:
										case 5:
											HandlerAnalysis.keyEvent(26,0);
											HandlerAnalysis.keyEvent(26,1);
											break;
										default:
											HandlerAnalysis.keyEvent(4,0);
											HandlerAnalysis.keyEvent(4,1);
											break;
										}
									} 
									else 
									{
										ToolkitDev.writeMcu(0xe3, 0xc6, 0x02, 0xa1, 0x09);
									}
								}
							}
						
						break;
					case 0x5c:
						// Acts only while com.valdetra.canbus is the top app. The command byte matches
						// the key code, from 0x1c to 0x1f.
						if(cankeycode_type==0x01 && JumpPage.topApp().equals("com.valdetra.canbus"))
							{
								sendCmd(0xC6,0xA1,0x1c);
							}
						break;
					case 0x5d:
						if(cankeycode_type==0x01&& JumpPage.topApp().equals("com.valdetra.canbus"))
							{
								sendCmd(0xC6,0xA1,0x1d);
							}
						break;
					case 0x5e:
						if(cankeycode_type==0x01&& JumpPage.topApp().equals("com.valdetra.canbus"))
							{
								sendCmd(0xC6,0xA1,0x1e);
							}
						break;
					case 0x5f:
						if(cankeycode_type==0x01&& JumpPage.topApp().equals("com.valdetra.canbus"))
							{
								sendCmd(0xC6,0xA1,0x1f);
							}
						break;
    		
						// Fallback for every code not matched above. It does nothing unless
						// analysis is done by the server, and then maps the code through
						// KeyCanKeyTable.
						default:
						if (!DataCanbus.isAnalysisByServer()) 
							{
								break;
							}
							else
							{
							
								// CanData2 is byte 1 masked to 0..255. Value 1 means pressed and 0
								// means released, and other values send nothing on the table
								// paths.
								int CanData1=data[offset + 2] & 0xff;
								int CanData2=data[offset + 3] & 0xff;
								CanKey=CanData1;
								// For this canbus id, codes 4 and 3 are decoded by phone state
								// below instead of through their table rows. The else branch
								// handles every other id with the table alone.
								if(DataCanbus.sCanbusId == 0x30016)
								{
									int i;
									// Linear search of the table. When a row matches, i stays on
									// that row and TemCanKey records it. When nothing matches, i
									// ends equal to the table length, which the press path below
									// checks.
									for(i =0;i<KeyCanKeyTable.length;i++)
									{
										if(CanKey==KeyCanKeyTable[i][0])
										{
											if(CanKey!=0)
											TemCanKey=i;
											break;
										}
									
									}
									switch (CanKey) 
									{
									
									// A press of code 4 sends a full down/up pair at once, key 18
									// in phone state 4 and key 3 otherwise. A release frame for
									// code 4 sends nothing.
									case 4:
										{
											if (CanData2== 1) 
											{
												switch (DataBt.sPhoneState) 
												{
												case 4:
													HandlerAnalysis.keyEvent(18,0);
													HandlerAnalysis.keyEvent(18,1);
													break;
												default:
													HandlerAnalysis.keyEvent(3,0);
													HandlerAnalysis.keyEvent(3,1);
													break;
												}
											}
										}
										break;
										
									// A press of code 3 sends key 26 in phone states 3 and 5 and
									// key 4 otherwise. Phone state 4 is not in this list, unlike
									// case 0x53 above.
									case 3:
										{
											if (CanData2== 1) 
											{
												switch (DataBt.sPhoneState) 
												{
												case 3:
												case 5:
													HandlerAnalysis.keyEvent(26,0);
													HandlerAnalysis.keyEvent(26,1);
													break;
												default:
													HandlerAnalysis.keyEvent(4,0);
													HandlerAnalysis.keyEvent(4,1);
													break;
												}
											}
										}
										break;
										
									// A press sends only key-down for the matched row. The
									// matching key-up comes on the release frame, from the row
									// saved in TemCanKey. For example, code 49 matches row 23 and
									// sends keyEvent(9,0). A later release frame with code 49, or
									// with a code that is in no row, sends keyEvent(9,1) and
									// clears TemCanKey.
									default:		
										if (CanData2== 1) 
										{
											if(i<KeyCanKeyTable.length)
											{
												HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1],0);
											}
										}
										else if (CanData2== 0) 
										{
											// The 255 check means a release with no recorded press
											// sends nothing. Resetting to 255 afterwards keeps a
											// second release frame from repeating the key-up.
											if(TemCanKey<KeyCanKeyTable.length&&TemCanKey!=255)
											{
												HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1],1);
											}
											TemCanKey=255;
										}
									}
									
								}
								else
								{
									int i;
									for(i =0;i<KeyCanKeyTable.length;i++)
									{
										if(CanKey==KeyCanKeyTable[i][0])
										{
											if(CanKey!=0)
											TemCanKey=i;
											break;
										}
									
									}
									if (CanData2== 1) 
									{
										if(i<KeyCanKeyTable.length)
										{
											HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1],0);
										}
									}
									else if (CanData2== 0) 
									{
										if(TemCanKey<KeyCanKeyTable.length&&TemCanKey!=255)
										{
											HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1],1);
										}
										TemCanKey=255;
									}
								}
							}
							break;
						}
					
				}
				break;
			case 0x21: {// 空调数据
				int ac_value_1 = data[offset + 2] & 0xff;
				int ac_value_2 = data[offset + 3] & 0xff;
				int ac_value_3 = data[offset + 4] & 0xff;
				int ac_value_4 = data[offset + 5] & 0xff;
				int ac_value_5 = data[offset + 6] & 0xff;
				// Bits 7, 6, 5, 3, 2, 4 and 1 of payload byte 0 become 0/1 flags under keys 10 to
				// 14, 16 and 65. Bit 0 is not read.
				HandlerCanbus.update(10, new int[] { (ac_value_1 & 0x80) == 0 ? 0 : 1 });
				HandlerCanbus.update(11, new int[] { (ac_value_1 & 0x40) == 0 ? 0 : 1 });
				HandlerCanbus.update(12, new int[] { (ac_value_1 & 0x20) == 0 ? 0 : 1 });
				HandlerCanbus.update(13, new int[] { (ac_value_1 & 0x08) == 0 ? 0 : 1 });
				HandlerCanbus.update(14, new int[] { (ac_value_1 & 0x04) == 0 ? 0 : 1 });

				HandlerCanbus.update(16, new int[] { (ac_value_1 & 0x10) == 0 ? 0 : 1 });
				HandlerCanbus.update(65, new int[] { (ac_value_1 & 0x02) == 0 ? 0 : 1 });

				HandlerCanbus.update(18, new int[] { (ac_value_2 & 0x80) == 0 ? 0 : 1 });
				HandlerCanbus.update(19, new int[] { (ac_value_2 & 0x40) == 0 ? 0 : 1 });
				HandlerCanbus.update(20, new int[] { (ac_value_2 & 0x20) == 0 ? 0 : 1 });
				// The low nibble of byte 1 goes out as a value from 0 to 15.
				HandlerCanbus.update(21, new int[] { ac_value_2 & 0x0f });
				int left_temp_byte = ac_value_3;
				int right_temp_byte = ac_value_4;
				if (SystemProperties.getBoolean(
						"persist.fyt.reversetemp", false))// swap left and right temperature bytes
				{
					left_temp_byte = ac_value_4;
					right_temp_byte = ac_value_3;
				}
				// Bit 6 of payload byte 4 chooses the temperature formula below. The same bit is
				// also sent as key 37.
				int temp_unit = (ac_value_5 >> 6) & 0x01;
				// Raw 0x00 and raw 0x7F/0xFF map to the fixed codes 0x100000 and 0x100001. Only
				// raw 0x1f..0x3b is converted. Any other raw value sends no update, so the last
				// value stays in place.
				if (left_temp_byte==0x00) {
					HandlerCanbus.update(27, new int[]{0x100000});
				} else if (left_temp_byte==0x7F||left_temp_byte==0xff) {
					HandlerCanbus.update(27, new int[]{0x100001});
				} else if (left_temp_byte>=0x1f && left_temp_byte <= 0x3b) {
					if (temp_unit != 0) {
						// With the unit bit set, raw 0x28 (40) gives 40 * 9 / 10 + 32 = 68, and
						// the full range 0x1f..0x3b maps to 59..85. With the bit clear, raw 40
						// gives 40 * 5 = 200, and the range maps to 155..295.
						HandlerCanbus.update(27, new int[]{left_temp_byte * 9 / 10 + 32});
					} else {
						HandlerCanbus.update(27, new int[]{left_temp_byte * 5});
					}
				}
				if (right_temp_byte==0x00) {
					HandlerCanbus.update(28, new int[]{0x100000});
				} else if (right_temp_byte==0x7F||right_temp_byte==0xff) {
					HandlerCanbus.update(28, new int[]{0x100001});
				} else if (right_temp_byte>=0x1f && right_temp_byte <= 0x3b) {
					if (temp_unit != 0) {
						HandlerCanbus.update(28, new int[]{right_temp_byte * 9 / 10 + 32});
					} else {
						HandlerCanbus.update(28, new int[]{right_temp_byte * 5});
					}
				}
				
				HandlerCanbus.update(53, new int[]{(ac_value_5&0x04) == 0 ? 0 : 1});
				HandlerCanbus.update(37, new int[]{(ac_value_5&0x40) == 0 ? 0 : 1});
				// The outside temperature is byte 5 (data[offset + 7]) read as a signed byte. When
				// bit 7 is set, the magnitude is 256 - raw, so raw 0xFB gives 5 below zero.
				if (DataCanbus.isAnalysisByServer()) {
					int temp_out,value;
					boolean b_minus = false;
					int temp_out_value = data[offset + 7] & 0xff;
					if ((temp_out_value & 0x80) != 0) {
						b_minus = true;
					}
					// With bit 6 of byte 4 set, the result is centred on 1320 in steps of 18: raw
					// 0x05 gives 1410 and raw 0xFB gives 1230. Otherwise it is centred on 1000 in
					// steps of 10: raw 0x05 gives 1050 and raw 0xFB gives 950.
					if ((ac_value_5 & 0x40) != 0) {
						if (b_minus) {
							value = 256 - temp_out_value;
							temp_out = 1320 - (value * 18);
							
						} else {
							value = (temp_out_value & 0xff);
							temp_out = 1320 + (value * 18);
						}
						// Only this branch ORs in the 0x10000000 flag bit, so the receiver can
						// tell the two encodings apart by that bit.
						temp_out = (0x10000000 | temp_out) & ~0;
					} else {
						if (b_minus) {
							value = 256 - temp_out_value;
							temp_out = 1000 - (value * 10);
						} else {
							value = (temp_out_value & 0xff);
							temp_out = 1000 + (value * 10);
						}
					}
					
					HandlerMain.tempOut2(temp_out);
				}
				break;
			}
			// Rear radar: four bytes, each converted by CarGetRadarDistance. Nothing is decoded
			// unless analysis is done by the server.
			case 0x22:
				if (DataCanbus.isAnalysisByServer()) 
				{
					HandlerMain.radarRl(CarGetRadarDistance(data[offset + 2] & 0xff));
					HandlerMain.radarRml(CarGetRadarDistance(data[offset + 3] & 0xff));
					HandlerMain.radarRmr(CarGetRadarDistance(data[offset + 4] & 0xff));
					HandlerMain.radarRr(CarGetRadarDistance(data[offset + 5] & 0xff));
				}
				break;
		
			case 0x23:
				if (DataCanbus.isAnalysisByServer()) 
				{
					int radar_fl = data[offset + 2] & 0xff;
					int radar_fml = data[offset + 3] & 0xff;
					int radar_fmr = data[offset + 4] & 0xff;
					int radar_fr = data[offset + 5] & 0xff;
					// front radar changed while not reversing
					if ((Type1Xp1Data.RadarFl != radar_fl || Type1Xp1Data.RadarFml != radar_fml
							|| Type1Xp1Data.RadarFmr != radar_fmr || Type1Xp1Data.RadarFr != radar_fr)
							&& DataMain.sHostBackcar == 0) 
					{
						// When the front sensors have just changed to all zero, the radar tick is
						// scheduled only if DataMain.sRadar is 1. A change to any nonzero reading
						// calls HandlerMain.radar(1) instead.
						if (radar_fl == 0 && radar_fml == 0 && radar_fmr == 0 && radar_fr == 0) 
						{
							ObjApp.getMsgView().msg(LogType.CANBUS, "DataMain.sRadar  = " + DataMain.sRadar);
							if (DataMain.sRadar == 1) 
							{
								Type1Xp1Data.radarnum = 2;
								HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
							}
						} 
						else 
						{
							HandlerMain.radar(1);
						}
					}
					// The new readings are stored only after the comparison above. If they were
					// stored first, a change would never be seen.
					Type1Xp1Data.RadarFl = radar_fl;
					Type1Xp1Data.RadarFml = radar_fml;
					Type1Xp1Data.RadarFmr = radar_fmr;
					Type1Xp1Data.RadarFr = radar_fr;
					HandlerMain.radarFl(CarGetRadarDistance(data[offset + 2] & 0xff));
					HandlerMain.radarFml(CarGetRadarDistance(data[offset + 3] & 0xff));
					HandlerMain.radarFmr(CarGetRadarDistance(data[offset + 4] & 0xff));
					HandlerMain.radarFr(CarGetRadarDistance(data[offset + 5] & 0xff));
				}
				break;
			// Bytes are kept signed. Each field is shifted and then masked, and the mask removes
			// sign-extension bits, so (byte 0x80 >> 7) & 0x01 still gives 1.
			case 0x24: {// car settings
				byte set_value_0 = data[offset + 2];
				byte set_value_2 = data[offset + 4];
				byte set_value_3 = data[offset + 5];
				byte set_value_5 = data[offset + 7];
				// With the driver on the right, bits 7 and 6 of byte 0 swap between keys 1 and 2.
				if (DataCanbus.sDriverOnRight == 1) {
					HandlerCanbus.update(1, new int[] { (set_value_0 >> 7) & 0x01 });
					HandlerCanbus.update(2, new int[] { (set_value_0 >> 6) & 0x01 });
				} else {
					HandlerCanbus.update(1, new int[] { (set_value_0 >> 6) & 0x01 });
					HandlerCanbus.update(2, new int[] { (set_value_0 >> 7) & 0x01 });
				}
				// Bit 5 goes to key 4 and bit 4 to key 3, so the key order is the reverse of the
				// bit order.
				HandlerCanbus.update(4, new int[] { (set_value_0 >> 5) & 0x01 });
				HandlerCanbus.update(3, new int[] { (set_value_0 >> 4) & 0x01 });
				HandlerCanbus.update(5, new int[] { (set_value_0 >> 3) & 0x01 });
				HandlerCanbus.update(U_CARSET_D24_D1_B6, new int[] { (data[offset + 3] >> 6) & 0x01 });
				HandlerCanbus.update(U_CARSET_D24_D1_B7, new int[] { (data[offset + 3] >> 7) & 0x01 });
				HandlerCanbus.update(U_CARSET_UNIT, new int[] { (set_value_2 >> 7) & 0x01 });
				// A 3-bit field from bits 6..4 of byte 2, giving 0..7.
				HandlerCanbus.update(U_CARSET_VOICEMODE, new int[] { (set_value_2 >> 4) & 0x07 });
				HandlerCanbus.update(U_CARSET_WARNING, new int[] { (set_value_2 >> 3) & 0x01 });
				HandlerCanbus.update(U_CARSET_INFORMATION, new int[] { (set_value_2 >> 2) & 0x01 });
				HandlerCanbus.update(U_CARSET_TURNLIGHT, new int[] { (set_value_2 >> 1) & 0x01 });
				HandlerCanbus.update(U_CARSET_TOWSYSTEM, new int[] { (set_value_2 >> 0) & 0x01 });
				HandlerCanbus.update(U_CARSET_BRIGHTNESS, new int[] { (set_value_3 >> 7) & 0x01 });
				HandlerCanbus.update(U_CARSET_D24_D3_B53, new int[] { (set_value_3 >> 3) & 0x07 });
				HandlerCanbus.update(U_CARSET_D24_D3_B20, new int[] { (set_value_3 >> 0) & 0x07 });
				// This bit is sent straight to DataCanbus.MCLS through ModuleCallbackList rather
				// than through HandlerCanbus.update like the other keys. Byte 4 (data[offset + 6])
				// is not read in this frame.
				ModuleCallbackList.update(DataCanbus.MCLS, U_CARSET_TYREMONITOR, new int[] { (set_value_3 >> 6) & 0x01 });
				HandlerCanbus.update(U_CARSET_RAINSENSOR, new int[] { (set_value_5 >> 0) & 0x01 });
				HandlerCanbus.update(U_CARSET_INTERIORLIGHTING, new int[] { (set_value_5 >> 1) & 0x01 });
				HandlerCanbus.update(U_CARSET_D24_D5_B2, new int[] { (set_value_5 >> 2) & 0x01 });
				HandlerCanbus.update(U_CARSET_D24_D5_B3, new int[] { (set_value_5 >> 3) & 0x01 });
				HandlerCanbus.update(U_CARSET_D24_D5_B5, new int[] { (set_value_5 >> 5) & 0x01 });
				HandlerCanbus.update(U_CARSET_D24_D5_B6, new int[] { (set_value_5 >> 6) & 0x01 });
				break;
			}
			// Warning frame: payload bytes 0..15 map to rows 0..15 of mWarnStatus, and each listed
			// bit is tested on its own.
			case 0x2A:
				{
					int val;
					// A bit is reported only when it differs from the stored copy. A bit that
					// turns on sends {row, bit number}, and a bit that turns off sends {row, -1}.
					// For example, byte 0 bit 3 turning on sends {0, 3}, and turning off again
					// sends {0, -1}. Because the array starts at zero, the first frame reports
					// only bits that are set.
					val = (data[offset + 2] >> 1) & 0x01;
					if (mWarnStatus[0][1] != val) {
						mWarnStatus[0][1] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] {0, val == 0 ? -0x01 : 0x01});
					}
					val = (data[offset + 2] >> 2) & 0x01;
					if (mWarnStatus[0][2] != val) {
						mWarnStatus[0][2] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 0, val == 0 ? -0x01 : 0x02});
					}
					val = (data[offset + 2] >> 3) & 0x01;
					if (mWarnStatus[0][3] != val) {
						mWarnStatus[0][3] = val;						
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 0, val == 0 ? -0x01 : 0x03});
					}
					val = (data[offset + 2] >> 4) & 0x01;
					if (mWarnStatus[0][4] != val) {
						mWarnStatus[0][4] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 0, val == 0 ? -0x01 : 0x04});
					}
					val = (data[offset + 2] >> 5) & 0x01;
					if (mWarnStatus[0][5] != val) {
						mWarnStatus[0][5] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 0, val == 0 ? -0x01 : 0x05});
					}
					val = (data[offset + 2] >> 6) & 0x01;
					if (mWarnStatus[0][6] != val) {
						mWarnStatus[0][6] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 0, val == 0 ? -0x01 : 0x06});
					}
					val = (data[offset + 2] >> 7) & 0x01;
					if (mWarnStatus[0][7] != val) {
						mWarnStatus[0][7] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 0, val == 0 ? -0x01 : 0x07});
					}
					
					// Row 1 uses bits 0..6 of byte 1, and bit 7 is not read. In byte 0 above, bit
					// 0 was not read either.
					val = (data[offset + 3] >> 0) & 0x01;
					if (mWarnStatus[1][0] != val) {
						mWarnStatus[1][0] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 1, val == 0 ? -0x01 : 0x00});
					}
					val = (data[offset + 3] >> 1) & 0x01;
					if (mWarnStatus[1][1] != val) {
						mWarnStatus[1][1] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 1, val == 0 ? -0x01 : 0x01});
					}
					val = (data[offset + 3] >> 2) & 0x01;
					if (mWarnStatus[1][2] != val) {
						mWarnStatus[1][2] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 1, val == 0 ? -0x01 : 0x02});
					}
					val = (data[offset + 3] >> 3) & 0x01;
					if (mWarnStatus[1][3] != val) {
						mWarnStatus[1][3] = val;						
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 1, val == 0 ? -0x01 : 0x03});
					}
					val = (data[offset + 3] >> 4) & 0x01;
					if (mWarnStatus[1][4] != val) {
						mWarnStatus[1][4] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 1, val == 0 ? -0x01 : 0x04});
					}
					val = (data[offset + 3] >> 5) & 0x01;
					if (mWarnStatus[1][5] != val) {
						mWarnStatus[1][5] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 1, val == 0 ? -0x01 : 0x05});
					}
					val = (data[offset + 3] >> 6) & 0x01;
					if (mWarnStatus[1][6] != val) {
						mWarnStatus[1][6] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 1, val == 0 ? -0x01 : 0x06});
					}
					
					// Row 2 reads bits 0..5 and 7 of byte 2, skipping bit 6.
					val = (data[offset + 4] >> 0) & 0x01;
					if (mWarnStatus[2][0] != val) {
						mWarnStatus[2][0] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 2, val == 0 ? -0x01 : 0x00});
					}
					val = (data[offset + 4] >> 1) & 0x01;
					if (mWarnStatus[2][1] != val) {
						mWarnStatus[2][1] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 2, val == 0 ? -0x01 : 0x01});
					}
					val = (data[offset + 4] >> 2) & 0x01;
					if (mWarnStatus[2][2] != val) {
						mWarnStatus[2][2] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 2, val == 0 ? -0x01 : 0x02});
					}
					val = (data[offset + 4] >> 3) & 0x01;
					if (mWarnStatus[2][3] != val) {
						mWarnStatus[2][3] = val;						
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 2, val == 0 ? -0x01 : 0x03});
					}
					val = (data[offset + 4] >> 4) & 0x01;
					if (mWarnStatus[2][4] != val) {
						mWarnStatus[2][4] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 2, val == 0 ? -0x01 : 0x04});
					}
					val = (data[offset + 4] >> 5) & 0x01;
					if (mWarnStatus[2][5] != val) {
						mWarnStatus[2][5] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 2, val == 0 ? -0x01 : 0x05});
					}
					val = (data[offset + 4] >> 7) & 0x01;
					if (mWarnStatus[2][7] != val) {
						mWarnStatus[2][7] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 2, val == 0 ? -0x01 : 0x07});
					}
					
					val = (data[offset + 5] >> 0) & 0x01;
					if (mWarnStatus[3][0] != val) {
						mWarnStatus[3][0] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 3, val == 0 ? -0x01 : 0x00});
					}
					val = (data[offset + 5] >> 1) & 0x01;
					if (mWarnStatus[3][1] != val) {
						mWarnStatus[3][1] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 3, val == 0 ? -0x01 : 0x01});
					}
					val = (data[offset + 5] >> 2) & 0x01;
					if (mWarnStatus[3][2] != val) {
						mWarnStatus[3][2] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 3, val == 0 ? -0x01 : 0x02});
					}
					val = (data[offset + 5] >> 3) & 0x01;
					if (mWarnStatus[3][3] != val) {
						mWarnStatus[3][3] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 3, val == 0 ? -0x01 : 0x03});
					}
					val = (data[offset + 5] >> 4) & 0x01;
					if (mWarnStatus[3][4] != val) {
						mWarnStatus[3][4] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 3, val == 0 ? -0x01 : 0x04});
					}
					val = (data[offset + 5] >> 5) & 0x01;
					if (mWarnStatus[3][5] != val) {
						mWarnStatus[3][5] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 3, val == 0 ? -0x01 : 0x05});
					}
					val = (data[offset + 5] >> 6) & 0x01;
					if (mWarnStatus[3][6] != val) {
						mWarnStatus[3][6] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 3, val == 0 ? -0x01 : 0x06});
					}
					val = (data[offset + 5] >> 7) & 0x01;
					if (mWarnStatus[3][7] != val) {
						mWarnStatus[3][7] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 3, val == 0 ? -0x01 : 0x07});
					}
					
					val = (data[offset + 6] >> 0) & 0x01;
					if (mWarnStatus[4][0] != val) {
						mWarnStatus[4][0] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 4, val == 0 ? -0x01 : 0x00});
					}
					val = (data[offset + 6] >> 1) & 0x01;
					if (mWarnStatus[4][1] != val) {
						mWarnStatus[4][1] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 4, val == 0 ? -0x01 : 0x01});
					}
					val = (data[offset + 6] >> 2) & 0x01;
					if (mWarnStatus[4][2] != val) {
						mWarnStatus[4][2] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 4, val == 0 ? -0x01 : 0x02});
					}
					val = (data[offset + 6] >> 3) & 0x01;
					if (mWarnStatus[4][3] != val) {
						mWarnStatus[4][3] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 4, val == 0 ? -0x01 : 0x03});
					}
					val = (data[offset + 6] >> 4) & 0x01;
					if (mWarnStatus[4][4] != val) {
						mWarnStatus[4][4] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 4, val == 0 ? -0x01 : 0x04});
					}
					val = (data[offset + 6] >> 5) & 0x01;
					if (mWarnStatus[4][5] != val) {
						mWarnStatus[4][5] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 4, val == 0 ? -0x01 : 0x05});
					}
					val = (data[offset + 6] >> 6) & 0x01;
					if (mWarnStatus[4][6] != val) {
						mWarnStatus[4][6] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 4, val == 0 ? -0x01 : 0x06});
					}
					val = (data[offset + 6] >> 7) & 0x01;
					if (mWarnStatus[4][7] != val) {
						mWarnStatus[4][7] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 4, val == 0 ? -0x01 : 0x07});
					}

					val = (data[offset + 7] >> 0) & 0x01;
					if (mWarnStatus[5][0] != val) {
						mWarnStatus[5][0] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 5, val == 0 ? -0x01 : 0x00});
					}
					val = (data[offset + 7] >> 1) & 0x01;
					if (mWarnStatus[5][1] != val) {
						mWarnStatus[5][1] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 5, val == 0 ? -0x01 : 0x01});
					}
					val = (data[offset + 7] >> 2) & 0x01;
					if (mWarnStatus[5][2] != val) {
						mWarnStatus[5][2] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 5, val == 0 ? -0x01 : 0x02});
					}
					val = (data[offset + 7] >> 3) & 0x01;
					if (mWarnStatus[5][3] != val) {
						mWarnStatus[5][3] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 5, val == 0 ? -0x01 : 0x03});
					}
					val = (data[offset + 7] >> 4) & 0x01;
					if (mWarnStatus[5][4] != val) {
						mWarnStatus[5][4] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 5, val == 0 ? -0x01 : 0x04});
					}
					val = (data[offset + 7] >> 5) & 0x01;
					if (mWarnStatus[5][5] != val) {
						mWarnStatus[5][5] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 5, val == 0 ? -0x01 : 0x05});
					}
					val = (data[offset + 7] >> 6) & 0x01;
					if (mWarnStatus[5][6] != val) {
						mWarnStatus[5][6] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 5, val == 0 ? -0x01 : 0x06});
					}
					val = (data[offset + 7] >> 7) & 0x01;
					if (mWarnStatus[5][7] != val) {
						mWarnStatus[5][7] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 5, val == 0 ? -0x01 : 0x07});
					}

					val = (data[offset + 8] >> 0) & 0x01;
					if (mWarnStatus[6][0] != val) {
						mWarnStatus[6][0] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 6, val == 0 ? -0x01 : 0x00});
					}
					val = (data[offset + 8] >> 1) & 0x01;
					if (mWarnStatus[6][1] != val) {
						mWarnStatus[6][1] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 6, val == 0 ? -0x01 : 0x01});
					}
					val = (data[offset + 8] >> 2) & 0x01;
					if (mWarnStatus[6][2] != val) {
						mWarnStatus[6][2] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 6, val == 0 ? -0x01 : 0x02});
					}
					val = (data[offset + 8] >> 3) & 0x01;
					if (mWarnStatus[6][3] != val) {
						mWarnStatus[6][3] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 6, val == 0 ? -0x01 : 0x03});
					}
					val = (data[offset + 8] >> 4) & 0x01;
					if (mWarnStatus[6][4] != val) {
						mWarnStatus[6][4] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 6, val == 0 ? -0x01 : 0x04});
					}
					val = (data[offset + 8] >> 5) & 0x01;
					if (mWarnStatus[6][5] != val) {
						mWarnStatus[6][5] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 6, val == 0 ? -0x01 : 0x05});
					}
					val = (data[offset + 8] >> 6) & 0x01;
					if (mWarnStatus[6][6] != val) {
						mWarnStatus[6][6] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 6, val == 0 ? -0x01 : 0x06});
					}
					val = (data[offset + 8] >> 7) & 0x01;
					if (mWarnStatus[6][7] != val) {
						mWarnStatus[6][7] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 6, val == 0 ? -0x01 : 0x07});
					}

					val = (data[offset + 9] >> 0) & 0x01;
					if (mWarnStatus[7][0] != val) {
						mWarnStatus[7][0] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 7, val == 0 ? -0x01 : 0x00});
					}
					val = (data[offset + 9] >> 1) & 0x01;
					if (mWarnStatus[7][1] != val) {
						mWarnStatus[7][1] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 7, val == 0 ? -0x01 : 0x01});
					}
					val = (data[offset + 9] >> 2) & 0x01;
					if (mWarnStatus[7][2] != val) {
						mWarnStatus[7][2] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 7, val == 0 ? -0x01 : 0x02});
					}
					val = (data[offset + 9] >> 3) & 0x01;
					if (mWarnStatus[7][3] != val) {
						mWarnStatus[7][3] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 7, val == 0 ? -0x01 : 0x03});
					}
					val = (data[offset + 9] >> 4) & 0x01;
					if (mWarnStatus[7][4] != val) {
						mWarnStatus[7][4] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 7, val == 0 ? -0x01 : 0x04});
					}
					val = (data[offset + 9] >> 5) & 0x01;
					if (mWarnStatus[7][5] != val) {
						mWarnStatus[7][5] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 7, val == 0 ? -0x01 : 0x05});
					}
					val = (data[offset + 9] >> 6) & 0x01;
					if (mWarnStatus[7][6] != val) {
						mWarnStatus[7][6] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 7, val == 0 ? -0x01 : 0x06});
					}
					val = (data[offset + 9] >> 7) & 0x01;
					if (mWarnStatus[7][7] != val) {
						mWarnStatus[7][7] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 7, val == 0 ? -0x01 : 0x07});
					}

					val = (data[offset + 10] >> 0) & 0x01;
					if (mWarnStatus[8][0] != val) {
						mWarnStatus[8][0] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 8, val == 0 ? -0x01 : 0x00});
					}
					val = (data[offset + 10] >> 1) & 0x01;
					if (mWarnStatus[8][1] != val) {
						mWarnStatus[8][1] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 8, val == 0 ? -0x01 : 0x01});
					}
					val = (data[offset + 10] >> 2) & 0x01;
					if (mWarnStatus[8][2] != val) {
						mWarnStatus[8][2] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 8, val == 0 ? -0x01 : 0x02});
					}
					val = (data[offset + 10] >> 3) & 0x01;
					if (mWarnStatus[8][3] != val) {
						mWarnStatus[8][3] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 8, val == 0 ? -0x01 : 0x03});
					}
					val = (data[offset + 10] >> 4) & 0x01;
					if (mWarnStatus[8][4] != val) {
						mWarnStatus[8][4] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 8, val == 0 ? -0x01 : 0x04});
					}
					val = (data[offset + 10] >> 5) & 0x01;
					if (mWarnStatus[8][5] != val) {
						mWarnStatus[8][5] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 8, val == 0 ? -0x01 : 0x05});
					}
					val = (data[offset + 10] >> 6) & 0x01;
					if (mWarnStatus[8][6] != val) {
						mWarnStatus[8][6] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 8, val == 0 ? -0x01 : 0x06});
					}
					val = (data[offset + 10] >> 7) & 0x01;
					if (mWarnStatus[8][7] != val) {
						mWarnStatus[8][7] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 8, val == 0 ? -0x01 : 0x07});
					}

					// Row 9 reads only bits 0..3 of byte 9. The rows after it read the few bits
					// listed: bit 0 of byte 10, bits 0..1 of bytes 11 and 12, and bits 3, 6 and 7
					// of byte 13.
					val = (data[offset + 11] >> 0) & 0x01;
					if (mWarnStatus[9][0] != val) {
						mWarnStatus[9][0] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 9, val == 0 ? -0x01 : 0x00});
					}
					val = (data[offset + 11] >> 1) & 0x01;
					if (mWarnStatus[9][1] != val) {
						mWarnStatus[9][1] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 9, val == 0 ? -0x01 : 0x01});
					}
					val = (data[offset + 11] >> 2) & 0x01;
					if (mWarnStatus[9][2] != val) {
						mWarnStatus[9][2] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 9, val == 0 ? -0x01 : 0x02});
					}
					val = (data[offset + 11] >> 3) & 0x01;
					if (mWarnStatus[9][3] != val) {
						mWarnStatus[9][3] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 9, val == 0 ? -0x01 : 0x03});
					}
					
					val = (data[offset + 12] >> 0) & 0x01;
					if (mWarnStatus[10][0] != val) {
						mWarnStatus[10][0] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 10, val == 0 ? -0x01 : 0x00});
					}
					
					val = (data[offset + 13] >> 0) & 0x01;
					if (mWarnStatus[11][0] != val) {
						mWarnStatus[11][0] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 11, val == 0 ? -0x01 : 0x00});
					}
					val = (data[offset + 13] >> 1) & 0x01;
					if (mWarnStatus[11][1] != val) {
						mWarnStatus[11][1] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 11, val == 0 ? -0x01 : 0x01});
					}
					
					val = (data[offset + 14] >> 0) & 0x01;
					if (mWarnStatus[12][0] != val) {
						mWarnStatus[12][0] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 12, val == 0 ? -0x01 : 0x00});
					}
					val = (data[offset + 14] >> 1) & 0x01;
					if (mWarnStatus[12][1] != val) {
						mWarnStatus[12][1] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 12, val == 0 ? -0x01 : 0x01});
					}
					
					val = (data[offset + 15] >> 3) & 0x01;
					if (mWarnStatus[13][3] != val) {
						mWarnStatus[13][3] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 13, val == 0 ? -0x01 : 0x03});
					}
					val = (data[offset + 15] >> 6) & 0x01;
					if (mWarnStatus[13][6] != val) {
						mWarnStatus[13][6] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 13, val == 0 ? -0x01 : 0x06});
					}
					val = (data[offset + 15] >> 7) & 0x01;
					if (mWarnStatus[13][7] != val) {
						mWarnStatus[13][7] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 13, val == 0 ? -0x01 : 0x07});
					}
					
					val = (data[offset + 16] >> 0) & 0x01;
					if (mWarnStatus[14][0] != val) {
						mWarnStatus[14][0] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 14, val == 0 ? -0x01 : 0x00});
					}
					
					// The last row reads byte 15 at data[offset + 17], which is the furthest index
					// this frame touches.
					val = (data[offset + 17] >> 5) & 0x01;
					if (mWarnStatus[15][5] != val) {
						mWarnStatus[15][5] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 15, val == 0 ? -0x01 : 0x05});
					}
					val = (data[offset + 17] >> 7) & 0x01;
					if (mWarnStatus[15][7] != val) {
						mWarnStatus[15][7] = val;
						ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 15, val == 0 ? -0x01 : 0x07});
					}
				}
				break;
			// The version text is built from len - 2 bytes starting at offset + 2, decoded with
			// the platform default charset. Frame 0x40 is handled the same way.
			case 0x30: 
				HandlerCanbus.canbusVer(new String(data, offset + 2, len - 2));
				break;
			case 0x40:
				HandlerCanbus.canbusVer(new String(data, offset + 2, len - 2));
				break;
			case 0x35: 
				// Nothing is passed to HandguijNew unless analysis is done by the server. The two
				// raw bytes are passed unmasked.
				if (DataCanbus.isAnalysisByServer()) {
					HandlerCanbus.HandguijNew(data[offset + 2], data[offset + 3], true, 12600);
				}
				break;
			case 0x50: {
				int[] values = new int[6];
				// The six bytes are copied signed, so a payload byte of 0x90 arrives as -112.
				for (int i = 0; i < 6; i++) {
					values[i] = data[offset + 2 + i];
				}
				ModuleCallbackList.update(DataCanbus.MCLS, U_LIST_INFO, values);
			}
				break;
			case 0x51: {
				// The icon update takes payload bytes 0, 2 and 3. The line-group update below
				// takes bytes 0, 1 and 2 plus the text.
				ModuleCallbackList.update(DataCanbus.MCLS,U_SCREEN_ICON, 
										new int[]{
										data[offset + 2] & 0xff,
										data[offset + 4] & 0xff,
										data[offset + 5] & 0xff,
										});
				try {
					StringBuilder sb = new StringBuilder();
					// Text runs from offset + 6 up to the last byte of the frame, two bytes per
					// character, high byte first. With len 10, it reads bytes offset+6..offset+9
					// as two characters. With len 9, the odd last byte is dropped.
					final int dataEnd = offset + len - 1;
					for (int i = offset + 6; i < dataEnd; i += 2) {
						// The char cast keeps only 16 bits, so a high byte of 0x80 shifted to
						// 0xFFFF8000 still becomes 0x80xx.
						sb.append((char) ((data[i] << 8) | (data[i + 1] & 0xff)));
					}
					HandlerCanbus.update(U_LINE_GROUP, new int[] {
											data[offset + 2] & 0xff,
											data[offset + 3] & 0xff,
											data[offset + 4] & 0xff },
					sb.toString());
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				break;
			}
			case 0x52: {
				// Hours, minutes and seconds become seconds. Bytes 1, 2 and 3 become 3723. Only
				// the hour byte is masked.
				int runtime = (data[offset + 2]&0xff)*60*60+ data[offset + 3]*60 + data[offset + 4];
				HandlerCanbus.update(U_PLAY_TIME, new int[] { runtime,});
				break;
			}
			case 0x53: 
			{	
				// Minutes and seconds from payload bytes 1 and 2 become seconds, so 5 and 30 give
				// 330. Byte 0 is not read.
				HandlerCanbus.update(U_PHONE_TIME, new int[] { data[offset + 3]
						* 60 + data[offset + 4], });
				break;
			}
			case 0x28: {
				// Sends byte 1 (0..255) only when byte 0 is exactly 1. Any other byte-0 value
				// leaves the key unchanged.
				if (data[offset + 2] == 1) {
					HandlerCanbus.update(U_PARM_WARM, new int[] { data[offset + 3] & 0xff, });
				}
				break;
			}		
			case 0x68:
				// 16-bit little-endian value, low byte first. Bytes 0x10, 0x27 give 0x2710 =
				// 10000. Frame 0x6A below is decoded the same way.
				HandlerCanbus.update(U_CAR_ENGINE_SPEED, new int[] { (data[offset + 2] & 0xff) + ((data[offset + 3] << 8) & 0xff00)});
		        break;
			case 0x6A:
				HandlerCanbus.update(U_CAR_SPEED, new int[] { (data[offset + 2] & 0xff) + ((data[offset + 3] << 8) & 0xff00)});
		        break;
		    case 0x78:
		    	// These three bytes are passed signed, without masking.
		    	HandlerCanbus.update(U_CUR_WORK_MODE, new int[]{data[offset + 2]});
		        HandlerCanbus.update(U_MODE_STATE, new int[]{data[offset + 3]});
		        HandlerCanbus.update(U_PHONE_STATE, new int[]{data[offset + 4]});
		        break;
			case 0x79: {
				// Ignored unless DataCanbus.sExistSync is nonzero. The raw request byte is
				// published first and then answered by respondAutoRequest.
				if (DataCanbus.sExistSync != 0) 
				{
					HandlerCanbus.update(U_AUTO_REQUEST, new int[] { data[offset + 2] });
					respondAutoRequest(data[offset + 2]);// auto send
				}
				break;
			}
			case 39:
				HandlerCanbus.update(U_CARSET_D27_B70, new int[]{data[offset + 2] & 0xff});
				break;
			default:
				break;
		}
	}

	@Override
	public void in() {
		// Marks which features this car provides and which app is shown for it.
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus", };
		CANBUS_INFO.mExistDoor=1;
		CANBUS_INFO.mExistAir=1;
		CANBUS_INFO.mExistTempOut=1;
		CANBUS_INFO.mExistRotating=1;
		CANBUS_INFO.mExistAirControl=1;

		// Every runnable added here must be removed in out() with the same reference. Otherwise it
		// would keep running after this handler is switched out.
		EventMain.NE_APP_ID.addNotify(mE6Runnable, 0x01);
		EventReceiver.NE_MCUCARUSB.addNotify(mSwitchUsbRunnable, 1);
		EventMain.NE_LAMPLET_ON.addNotify(D1Changed, 1);
		EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
	}

	@Override
	public void out() {
		EventMain.NE_APP_ID.removeNotify(mE6Runnable);
		EventReceiver.NE_MCUCARUSB.removeNotify(mSwitchUsbRunnable);
		EventMain.NE_LAMPLET_ON.removeNotify(D1Changed);
		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
		// Besides removing the four notifications, out() also cancels the ACC-on tick.
		HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
	}

	/**
	 * Zero maps to 15. Any other raw value is divided by 3 with truncation (data * 10 / 30): raw
	 * 30 gives 10, raw 45 gives 15 and raw 255 gives 85.
	 */
	private int CarGetRadarDistance(int data) {
		int distance;
		if (data == 0x00)
			distance = 15;
		else
			distance = data * 10 / 30;
		return distance;
	}

	/**
	 * Runs only when intsOk accepts ints for two values. what 0 sends command 0x90 and what 1
	 * sends 0xC6, with ints[0] and ints[1] as the two data bytes. Any other what is ignored.
	 */
	@Override
	public void cmd(int what, int[] ints, float[] values, String[] strings)
			throws RemoteException {
		if (intsOk(ints, 2)){
			switch (what) {
				case 0:
					sendCmd(0x90, ints[0], ints[1]);
					break;
				case 1:
					sendCmd(0xC6, ints[0], ints[1]);
					break;
			}
		}
	}

	/**
	 * Always returns null, so callers get no object back from this module.
	 */
	@Override
	public ModuleObject get(int what, int[] ints, float[] values,
			String[] strings) throws RemoteException {
		return null;
	}

	/**
	 * Sends the stored value of the key at once to the newly registered callback, and only for
	 * keys 0..111. The value argument is not used.
	 */
	@Override
	public void register(IModuleCallback cb, int key, int value)
			throws RemoteException {
		if ((key >= 0) && (key < U_CARINFO_END)) {
			ModuleCallbackList.update(cb, key,
					new int[] { DataCanbus.DATA[key], });
		}
	}

	/**
	 * Each argument is narrowed to its low 8 bits by the byte cast, and the length field is fixed
	 * at 2. Every send in this file carries exactly two data bytes.
	 */
	private void sendCmd(int what, int value1, int value2) {
		ToolkitDev.writeMcu(0xe3, (byte) what, 2, (byte) value1,(byte) value2);
	}
    
	/**
	 * Sends the lamp state to the MCU as 0xa2 followed by 0x00 or 0x02. Any sLamplet value other
	 * than 0 or 1 sends nothing.
	 */
	private Runnable D1Changed= new Runnable() {
		@Override
		public void run() {
		switch (DataMain.sLamplet) {
		case 0:
			ToolkitDev.writeMcu(0xe3,0xc6,0x02,0xa2,0x00);
			break;

		case 1:
			ToolkitDev.writeMcu(0xe3,0xc6,0x02,0xa2,0x02);
			break;
		}
		}
	};
	

	/**
	 * Acts only when DataMain.sMcuCarUsb is 1. It switches to app id 12 if another app is current
	 * and opens the sync page unless the named activity is already on top. Clearing sMcuCarUsb
	 * afterwards makes each raised flag trigger this only once.
	 */
	private Runnable mSwitchUsbRunnable = new Runnable() {
		@Override
		public void run() {
			if (DataMain.sMcuCarUsb == 1) {
				if (DataMain.sAppId != 12) {
					DataMain.sCmd.appId(12);
				}
				if(!"com.valdetra.carinfo.focus.FocusSyncBtActi".equals(getTopActivityName()))
				{	
					JumpPage.activityByIntentName("com.valdetra.canbus.sync");
				}
			}
			DataMain.sMcuCarUsb = 0;
		}
	};
	
	/**
	 * Whenever the app id moves to anything other than 12 or 13, sends 0xA1, 0x82 to the MCU and
	 * resets U_AUTO_REQUEST to 0.
	 */
	private Runnable mE6Runnable = new Runnable() {

		@Override
		public void run() {
			int E6 = DataMain.sAppId;
			if (E6 != 12 && E6 != 13) {
				sendCmd(0xc6,0xA1,0x82);
				HandlerCanbus.update(U_AUTO_REQUEST, new int[] { 0x00 });
			}
		}
	};

	/**
	 * Requests 1, 3 and 4 run the same switch-and-open sequence as mSwitchUsbRunnable. Any other
	 * request byte is only published by the caller.
	 */
	private void respondAutoRequest(byte cmd) {
		switch (cmd) {
		case 1:
		case 3:
		case 4:
			if (DataMain.sAppId != 12) {
				DataMain.sCmd.appId(12);
			}
			if(!"com.valdetra.carinfo.focus.FocusSyncBtActi".equals(getTopActivityName()))
			{	
				JumpPage.activityByIntentName("com.valdetra.canbus.sync");
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Asks for the two most recent tasks and takes the top activity of the first one. It returns
	 * null when there is no task list or reading it throws. The callers compare with the literal
	 * first, so a null result counts as a different activity.
	 */
	public String getTopActivityName() {
		List<ActivityManager.RunningTaskInfo> appTask = ObjApp.getActivityManager()
				.getRunningTasks(2);
		if (appTask != null && appTask.size() > 0) {
			try {
				return appTask.get(0).topActivity.getClassName();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * The digit comes from number-key codes 0x20..0x29 and is routed by the current app id. Apps 8
	 * and 9 get HandlerMain.update(37, {appId, 8, num}). App 4 gets DVD track num - 1, and 0 is
	 * ignored. App 1 accepts only channels 1..6. Any other app id does nothing.
	 */
	void handleNum(int num) {
		if(DataMain.sAppId == 8 || DataMain.sAppId == 9) 
		{
			 HandlerMain.update(37,new int[]{DataMain.sAppId, 8,num});
		}else if(DataMain.sAppId==4 && num>0){
			DataDvd.sCmd.track(num-1);
		}else if(DataMain.sAppId==1 && (num>0 && num <7)){
			HandlerRadio.channel(num);
		}else if(DataMain.sAppId==2){
			// The Bluetooth key code is num + 2, so 0 sends key 2 and 9 sends key 11.
			switch (num) {
			case 0:
				DataBt.sCmd.key(2);
				break;
			case 1:
				DataBt.sCmd.key(3);
				break;
			case 2:
				DataBt.sCmd.key(4);
				break;
			case 3:
				DataBt.sCmd.key(5);
				break;
			case 4:
				DataBt.sCmd.key(6);
				break;
			case 5:
				DataBt.sCmd.key(7);
				break;
			case 6:
				DataBt.sCmd.key(8);
				break;
			case 7:
				DataBt.sCmd.key(9);
				break;
			case 8:
				DataBt.sCmd.key(10);
				break;
			case 9:
				DataBt.sCmd.key(11);
				break;
			}
		}else if(DataMain.sAppId==12 || DataMain.sAppId==13){
			// The MCU command byte is 0x0D + num, so 0 sends 0x0D and 9 sends 0x16.
			switch (num) {
			case 0:
				sendCmd(0xc6,0xA1,0x0D);
				break;
			case 1:
				sendCmd(0xc6,0xA1,0x0E);
				break;
			case 2:
				sendCmd(0xc6,0xA1,0x0F);
				break;
			case 3:
				sendCmd(0xc6,0xA1,0x10);
				break;
			case 4:
				sendCmd(0xc6,0xA1,0x11);
				break;
			case 5:
				sendCmd(0xc6,0xA1,0x12);
				break;
			case 6:
				sendCmd(0xc6,0xA1,0x13);
				break;
			case 7:
				sendCmd(0xc6,0xA1,0x14);
				break;
			case 8:
				sendCmd(0xc6,0xA1,0x15);
				break;
			case 9:
				sendCmd(0xc6,0xA1,0x16);
				break;
			}
		}
		
	}
}

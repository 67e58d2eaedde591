/*
 * Turns raw frames from a CAN bus adapter into published vehicle state, and sends display and
 * setup frames back to the MCU. onHandle picks a case by the command byte at start+1. It unpacks
 * bit flags, two-byte fields, temperatures, key presses and text into HandlerCanbus.update slots,
 * key events and HandlerMain.tempOut. in() registers a tick that rebuilds a text frame from the
 * active app each time it fires, plus an ACC-on notify that starts a short countdown burst of
 * id-specific frames. out() removes the tick, the notify and any running countdown tick, while
 * register() replays cached values to new callbacks.
 */
package module.canbus;

import android.content.Intent;
import android.os.RemoteException;
import android.os.SystemProperties;

import app.App;

import com.valdetra.ipc.IModuleCallback;
import util.ModuleCallbackList;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import java.nio.charset.Charset;

import module.canbus.analysis.HandlerAnalysis;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.DataRadio;

public class CAR_0443_WC2_Opel_Old extends CanbusBase {
	/**
	 * CanKey holds the last key code read from a 0x11 frame, as 0 to 255. TemCanKey holds the
	 * table row index of the last matched key, and 0xff means no press is waiting for a release.
	 */
	int CanKey=0xff,TemCanKey = 0xff;
	/**
	 * Update codes 98 to 112 name the slots that text and multi-byte fields are published to
	 * through HandlerCanbus.update. U_CNT_MAX sits one past the last of them and bounds
	 * register().
	 */
	public static final int U_CARINF_D9A_ALL=98;
	public static final int U_CARINF_D9B_ALL=99;
	public static final int U_CARINF_D9C_ALL=100;
	public static final int U_CARINF_D19_D0_D1=101;
    public static final int U_CARINF_D19_D2_D3=102;
    public static final int U_CARINF_D19_D4_D5=103;
    public static final int U_CARINF_D19_D6_D7=104;
    public static final int U_CARINF_D19_D8_B70=105;
    public static final int U_CARINF_D19_D9_D10=106;
    public static final int U_CARINF_D19_D11_B70=107;
    public static final int U_CARINF_D19_D12_B4=108;
    public static final int U_CARINF_D15_D4_D5=109;
    public static final int U_CARINF_D15_D6_D7=110;
    public static final int U_CARINF_D15_D8_B70=111;
    public static final int U_CARINF_D15_D9_D10=112;
	public static final int U_CNT_MAX = 113;
	

	
	/**
	 * Each row maps an incoming key code (column 0) to the value passed to
	 * HandlerAnalysis.keyEvent (column 1); a linear scan takes the first matching row. Codes 0x10
	 * and 0x1a have rows, so they are remembered as pressed, but their presses go to the
	 * activity-launch cases instead of keyEvent.
	 */
	int[][] KeyCanKeyTable = {
{0x01,7},
{0x02,8},
{0x03,12},
{0x04,13},
{0x05,18},
{0x06,-1},
{0x07,-1},
{0x08,4},
{0x09,3},
{0x0a,5},
{0x0b,2},

{0x0e,34},
{0x0f,35},
{0x10,63},
{0x1a,63},
{0x1b,54},
{0x1c,62},
	};
	
	/**
	 * Countdown for the ACC-on burst: mAccOnOff sets it to 5 and each CONTROL_CAR_ACCON tick
	 * decrements it.
	 */
	int Recvflag=0;
	
	/**
	 * In each frame, data[start+1] is the command byte and the payload starts at start+2. The
	 * guard drops frames that run past the array, and each case checks its own minimum length
	 * against the highest byte it reads.
	 */
	@Override
	public void onHandle(byte[] data, int start, int length) {
		int i;
		if (data == null || start < 0 || length < 2 || length > data.length - start) {
			return;
		}
		 // The switch is on a signed byte, so -102, -101, -100 and -16 match the raw bytes 0x9A,
		 // 0x9B, 0x9C and 0xF0.
		 switch (data[start+1])  {
		 case -102:
			 if (length < 14)
				 break;
			 // Twelve bytes from start+2 are decoded with the platform default charset; the
			 // minimum of 14 is the 2 header bytes plus these 12.
			 String st = new String(data, start + 2, 12);
			 HandlerCanbus.update(U_CARINF_D9A_ALL,st);
			 break;
		 case -101:
			 if (!hasText(data, start, length))
				 break;
			 // Byte start+3 is a count of bytes, not characters, for the text at start+4, and
			 // hasText has already checked that it fits.
			 String su = new String(data, start + 4, data[start + 3],Charset.forName("unicode"));
			 HandlerCanbus.update(U_CARINF_D9B_ALL,su);
			 break;
		 case -100:
			 if (!hasText(data, start, length))
				 break;
			 String sd = new String(data, start + 4, data[start + 3],Charset.forName("unicode"));
			 HandlerCanbus.update(U_CARINF_D9C_ALL,sd);
			 break;
		 case -16:
			 // The version string is every byte after the two header bytes, decoded with the
			 // default charset.
			 HandlerCanbus.canbusVer(new String(data, start + 2, length - 2));
			 break;
		 case 0x11:
			 // Byte 4 is the key code and byte 5 the press state; bytes 8 and 9 are also read,
			 // hence the minimum of 10.
			 if (length < 10)
				 break;
			 byte TEM_U16_1_17 = 0;
			 TEM_U16_1_17 = data[start + 5];
			 // Masking to 0 to 255 lets it compare with the table codes, e.g. a raw byte of -128
			 // becomes 128, which matches no row.
			 CanKey = data[start + 4]&0xFF;
			 // After the loop, i is the matched row, or KeyCanKeyTable.length when no row matches;
			 // the default case relies on that.
			 for(i=0;i<KeyCanKeyTable.length;i++)
			  {
			      if(CanKey == KeyCanKeyTable[i][0])
			      {
			        if(CanKey != 0)
			        {
			          TemCanKey = i;
			        }
			        break;
			      }
			  }
			 
			 // Only state 0x01 acts as a press and 0x00 as a release; any other state sends no key
			 // event.
			 switch (CanKey)
			 {
			 // Codes 16 (0x10) and 26 (0x1a) open an activity on press instead of sending a key
			 // event. The top-activity check stops a repeated press from starting a screen that is
			 // already showing, and a release of these codes does nothing here.
			 case 16:
				// 车辆信息
		        if((TEM_U16_1_17 &0xFF) == 0x01)
				{ if(!HandlerCanbus.getTopActivityName().equals("com.valdetra.carinfo.opel.WCOPELCarInfoActivity"))
				{
					 // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
					 // context that is not an Activity.
					 Intent it = new Intent();
					 it.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.opel.WCOPELCarInfoActivity");
					 it.addCategory(Intent.CATEGORY_DEFAULT);
				     it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					 App.getInstance().startActivity(it);
				}
			}
				 break;
			 case 26:
				// 设置
				  if((TEM_U16_1_17 &0xFF) == 0x01)
					{ if(!HandlerCanbus.getTopActivityName().equals("com.valdetra.carinfo.opel.WCOPELCarListActivity"))
					{
					 Intent it = new Intent();
					 it.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.opel.WCOPELCarListActivity");
					 it.addCategory(Intent.CATEGORY_DEFAULT);
				     it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					 App.getInstance().startActivity(it);
					}
					}
				 break;
			 // A press of a code with no table row leaves i at the table length, so nothing is
			 // sent; e.g. code 0x0c falls between rows 0x0b and 0x0e and is dropped.
			 default : if((TEM_U16_1_17 &0xFF) == 0x01)            
             {
				    if(i < KeyCanKeyTable.length)
				      {
				        HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1],0);				
				      }
    		}
		  else
  				if((TEM_U16_1_17 & 0xFF) == 0x00)        
  				{
  				  // A release sends the row remembered from the last match, then sets 0xff so a
  				  // repeated release sends nothing. TemCanKey starts at 0xff, so a release before any
  				  // match sends nothing.
  				  if((TemCanKey < KeyCanKeyTable.length) && (TemCanKey != 0xff))
  				  {
  				    HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1],1);
  				  } 
  				  TemCanKey = 0xff;
  				}
				     
				 break;
			 }
			 int TEM_U8_1_21;
			 int TEM_U8_1_20;
			 TEM_U8_1_21 = data[start + 9];
			 TEM_U8_1_20 = data[start + 8];
			 // This runs for every 0x11 frame whatever the key is, passing byte 9 before byte 8,
			 // both as 0 to 255, along with true and 540.
			 HandlerCanbus.HandguijNew((TEM_U8_1_21&0xff),(TEM_U8_1_20&0xff),true,540);	
			 break;
		 case (byte) 0x12:
			 if (length < 5)
				 break;
			 byte TEM_Flag;
			 TEM_Flag = data[start + 4];
			 // Bits 7 to 2 of byte 4 go to slots 1, 2, 3, 4, 5 and 0 as 0 or 1. When
			 // DataCanbus.sDriverOnRight is nonzero, slots 1 and 2 trade bits: byte 0x80 normally
			 // gives slot 1 = 1 and slot 2 = 0, but slot 1 = 0 and slot 2 = 1 otherwise.
			 if(DataCanbus.sDriverOnRight == 0)
			 {
				 HandlerCanbus.update(1, new int[] {
							(TEM_Flag >> 7) & 1
					});
					HandlerCanbus.update(2, new int[] {
							(TEM_Flag >> 6) & 1
					});
			 }
			 else
			 {
				 HandlerCanbus.update(1, new int[] {
							(TEM_Flag >> 6) & 1
				 });
				 HandlerCanbus.update(2, new int[] {
							(TEM_Flag >> 7) & 1
				 });
			 }
				
				HandlerCanbus.update(3, new int[] {
						(TEM_Flag >> 5) & 1
				});
				HandlerCanbus.update(4, new int[] {
						(TEM_Flag >> 4) & 1
				});
				HandlerCanbus.update(5, new int[] {
						(TEM_Flag >> 3) & 1
				});
				HandlerCanbus.update(0, new int[] {
						(TEM_Flag >> 2) & 1
				});
				break;
			 
		 case 0x15:
			 if (length < 13)
				 break;
             // Each pair of bytes forms a big-endian 16-bit value, and the 0xFF00 mask strips the
             // sign bits left by shifting a negative byte. For example, bytes 0xFF,0x10 give 65296
             // rather than a negative number. Payload bytes 0 to 3 are not read.
             HandlerCanbus.update(U_CARINF_D15_D4_D5, new int[] {
					 ((data[start + 6] << 8) & 0xFF00) | (data[start + 7]&0xFF)
             });
             
             HandlerCanbus.update(U_CARINF_D15_D6_D7, new int[] {
					 ((data[start + 8] << 8) & 0xFF00) | (data[start + 9]&0xFF)
             });
             
             HandlerCanbus.update(U_CARINF_D15_D8_B70, new int[] {
					 (data[start + 10] & 0xFF)
             });
             
             HandlerCanbus.update(U_CARINF_D15_D9_D10, new int[] {
					 ((data[start + 11] << 8) & 0xFF00) | (data[start + 12]&0xFF)
             });

			   break;
			   
		 case 0x19:
			 // The minimum of 15 covers byte start+14. Pairs use the same big-endian build as the
			 // 0x15 case, and single-byte fields are masked to 0 to 255.
			 if (length < 15)
				 break;
			 HandlerCanbus.update(U_CARINF_D19_D0_D1, new int[] {
					 ((data[start + 2] << 8) & 0xFF00) | (data[start + 3]&0xFF)
             });
          
			 HandlerCanbus.update(U_CARINF_D19_D2_D3, new int[] {
					 ((data[start + 4] << 8) & 0xFF00) | (data[start + 5]&0xFF)
             });          
			 HandlerCanbus.update(U_CARINF_D19_D4_D5, new int[] {
					 ((data[start + 6] << 8) & 0xFF00) | (data[start + 7]&0xFF)
             });
             HandlerCanbus.update(U_CARINF_D19_D6_D7, new int[] {
					 ((data[start + 8] << 8) & 0xFF00) | (data[start + 9]&0xFF)
             });
             
             HandlerCanbus.update(U_CARINF_D19_D8_B70, new int[] {
					 (data[start + 10]&0xFF)
             }); 

             HandlerCanbus.update(U_CARINF_D19_D9_D10, new int[] {
					 ((data[start + 11] << 8) & 0xFF00) | (data[start + 12]&0xFF)
             }); 
             HandlerCanbus.update(U_CARINF_D19_D11_B70, new int[] {
					 (data[start + 13]&0xFF)
             });
             // Only bit 4 of the last byte is published; an arithmetic shift of the sign-extended
             // byte still leaves that bit in position 0.
             HandlerCanbus.update(U_CARINF_D19_D12_B4, new int[] {
            		 (data[start + 14]>>4) & 1,
             });
			   break;
			   
		 case 0x31:
			 byte T;
			 byte TEM_U16_1_5;
			 byte TEM_U16_1_8;
			 byte TEM_U16_1_9;
			 byte TEM_DR;
			 byte TEM_Mode;
			 
			 // Byte 13, the outside temperature, is the last byte read, so 14 bytes are needed.
			 if (length < 14)
				 break;
			 T = data[start + 2];
             TEM_U16_1_5 = data[start + 3];
             TEM_U16_1_8 = data[start + 4];
             TEM_U16_1_9 = data[start + 5];
             TEM_Mode = data[start + 6];
             TEM_DR = data[start + 7];

             // Single bits from bytes 2 to 5 go to their own slots, and the two-bit fields in
             // slots 29, 30 and 69 take values 0 to 3.
             HandlerCanbus.update(10, new int[] {
                     (T >> 6) & 1
             });
             HandlerCanbus.update(53, new int[] {
                     (T >> 5) & 1
             });
             HandlerCanbus.update(13, new int[] {
                     (T >> 3) & 1
             });
             HandlerCanbus.update(62, new int[] {
                     (T >> 2) & 1
             });
             HandlerCanbus.update(11, new int[] {
                     (TEM_U16_1_5 >> 6) & 1
             });
             HandlerCanbus.update(12, new int[] {
                     (TEM_U16_1_5 >> 4) & 1
             });
             HandlerCanbus.update(15, new int[] {
                     (TEM_U16_1_8 >> 4) & 1
             });
             HandlerCanbus.update(16, new int[] {
                     (TEM_U16_1_8 >> 5) & 1
             });
             HandlerCanbus.update(29, new int[] {
                     (TEM_U16_1_8) & 3
             });
             HandlerCanbus.update(30, new int[] {
                     (TEM_U16_1_8 >> 2) & 3
             });

             HandlerCanbus.update(66, new int[] {
                     (TEM_U16_1_9 >> 4) & 1
             });
             
             HandlerCanbus.update(69, new int[] {
                     (TEM_U16_1_9) & 3
             });
             
             int LocalLevel_BreezeFoot = 0;
             int LocalLevel_BreezeBody = 0;
             int LocalLevel_BreezeHead = 0;
             int LocalLevel_PowerState = 0; 

             // The mode byte becomes 0/1 flags for slots 18, 19 and 20, plus one for slot 49,
             // which only mode 0x01 sets. For example, mode 0x0D sets slots 18 and 19 to 1 and
             // slot 20 to 0, and 0x0F or any unlisted mode leaves all four at 0.
             switch(TEM_Mode)
             {
               case 0x01:
            	 LocalLevel_PowerState = 1;
            	 break;
               case 0x05:
            	 LocalLevel_BreezeBody = 1;
            	 LocalLevel_BreezeFoot = 1;
            	 break;
               case 0x06:
            	 LocalLevel_BreezeBody = 1;
            	 break;
               case 0x03:
            	 LocalLevel_BreezeFoot = 1;
            	 break;
               case 0x0b:
            	 LocalLevel_BreezeHead = 1;
            	 break;
               case 0x0c:
            	 LocalLevel_BreezeHead = 1;
            	 LocalLevel_BreezeFoot = 1;
            	 break;
               case 0x0D:
            	 LocalLevel_BreezeHead = 1;
            	 LocalLevel_BreezeBody = 1;
            	 break;
               case 0x0E:
            	 LocalLevel_BreezeHead = 1;
            	 LocalLevel_BreezeFoot = 1;
            	 LocalLevel_BreezeBody = 1;
            	 break;
               case 0x0F:
            	 break;
               default:
            	 break;
             }

             HandlerCanbus.update(18, new int[] {
            		 LocalLevel_BreezeHead
             });
             HandlerCanbus.update(19, new int[] {
            		 LocalLevel_BreezeBody
             });
             HandlerCanbus.update(20, new int[] {
            		 LocalLevel_BreezeFoot
             });
             HandlerCanbus.update(49, new int[] {
            		 LocalLevel_PowerState
             });
             // The raw byte is published unchanged as 0 to 255.
             HandlerCanbus.update(21, new int[] {
            		 TEM_DR&0xff
             });
             
             // When the boolean persist property is true, bytes 8 and 9 are published to slots 28
             // and 27 instead of 27 and 28. In both branches 0xfe is sent as -2, 0xff as -3, and
             // any other value as its unsigned byte.
             if(SystemProperties.getBoolean("persist.fyt.reversetemp", false))
               {
                 if((data[start + 8]&0xff) == 0xfe)
                 {
                 	HandlerCanbus.update(28, new int[] {
                 			-2
                 	});
                 }
                 else if((data[start + 8]&0xff) == 0xff)
                 {
                 	HandlerCanbus.update(28, new int[] {
                 			-3
                 	});
                 }
                 else
                 {
                   HandlerCanbus.update(28, new int[] {
                		   data[start + 8]&0xff
                   });
                 }
                 
                 if((data[start + 9]&0xff) == 0xfe)
                 {
                 	HandlerCanbus.update(27, new int[] {
                 			-2
                 	});
                 }
                 else if((data[start + 9]&0xff) == 0xff)
                 {
                 	HandlerCanbus.update(27, new int[] {
                 			-3
                 	});
                 }
                 else
                 {
                   HandlerCanbus.update(27, new int[] {
                		   data[start + 9]&0xff
                   });
                 }
               }
               else
               {
            	   //驾驶左温度
                 if((data[start + 8]&0xff) == 0xfe)
                 {
                 	HandlerCanbus.update(27, new int[] {
                 			-2
                 	});
                 }
                 else if((data[start + 8]&0xff) == 0xff)
                 {
                 	HandlerCanbus.update(27, new int[] {
                 			-3
                 	});
                 }
                 else
                 {
                   HandlerCanbus.update(27, new int[] {
                		   data[start + 8]&0xff
                   });
                 }
                 //驾驶右温度
                 if((data[start + 9]&0xff) == 0xfe)
                 {
                	 HandlerCanbus.update(28, new int[] {
                 			-2
                 	});
                 }
                 else if((data[start + 9]&0xff) == 0xff)
                 {
                 	HandlerCanbus.update(28, new int[] {
                 			-3
                 	});
                 }
                 else
                 {
                	 HandlerCanbus.update(28, new int[] {
                			 data[start + 9]&0xff
                   });
                 }
               }
             
             // outside temperature
             int TEM_Tem_temp = 0;
             // A raw 0 is passed on as 0, and any other value becomes raw*5+600. For example, raw
             // 80 gives 1000 and raw 1 gives 605, so 0 cannot collide with a scaled value.
             TEM_Tem_temp = data[start + 13]&0xff;
             if(TEM_Tem_temp == 0)
             {
            	 HandlerMain.tempOut(0);
             }
             else
             {
            	 TEM_Tem_temp = TEM_Tem_temp * 5 + 600;
            	 HandlerMain.tempOut(TEM_Tem_temp);
             }
             break;
		 default:
			break;
		 }
	}

	/**
	 * Checks the length-prefixed text in 0x9B and 0x9C frames. Byte start+3 is read as a signed
	 * count, so counts of 128 or more come out negative and are rejected, as are counts longer
	 * than the length-4 bytes after the prefix.
	 */
	private static boolean hasText(byte[] data, int start, int length) {
		if (length < 4)
			return false;
		int cnt = data[start + 3];
		return cnt >= 0 && cnt <= length - 4;
	}

	@Override
	public void in() {
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		CANBUS_INFO.mExistDoor = 1;//门
		CANBUS_INFO.mExistAir = 1;//空调
        CANBUS_INFO.mExistTempOut = 1;//温度
		CANBUS_INFO.mExistRotating = 0;
        CANBUS_INFO.mNewExistAir_SP = 0;
        CANBUS_INFO.mExistAirControl = 0;
		// Air control is flagged only for these ids; ids 165 to 176, which the ACC burst also
		// serves, are not in this list.
		switch (DataCanbus.sCanbusId_H)
		{
		  case 111 :
		  case 112 :
		  case 113 :
		  case 114 :		  
		  case 115 :
		  case 116 :
		  case 159 :		  
		  case 160 :
		  case 161 :		  
		  case 162 :
		  case 163 :
		  case 164 :
		 	  CANBUS_INFO.mExistAirControl = 1;
		      break;
		  }
		// out() undoes both registrations, so in() and out() must be paired or the static tick
		// stays registered.
		HandlerCanbus.addSecondTick(mCarDisNormal2);
		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
	}

	@Override
	public void out() {
		HandlerCanbus.removeSecondTick(mCarDisNormal2);
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		// The ACC countdown tick may still be registered when the module is removed, so it is
		// dropped here too.
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
	}
	
	/**
	 * Being static, the same instance is handed to addSecondTick and removeSecondTick.
	 */
	public static Runnable mCarDisNormal2 = new Runnable() {

		@Override
		public void run() {
			CAR_0443_WC2_Opel_Old.CarDisNormal2();
		}
	};
	/**
	 * Builds a 28-value display frame. Slots 0 and 1 are fixed header values and slot 2 is a
	 * source code chosen from DataMain.sAppId. Slot 3 stays a space, and slots 4 onward hold ASCII
	 * text padded with spaces (0x20).
	 */
	static void CarDisNormal2() {
		final int len = 28;
		int[] OutData;
		OutData = new int[len];
		for (int a = 0; a < OutData.length; a++)
		{
			OutData[a] = 0x20;
		}
		OutData[0] = 0x1a;
		OutData[1] = 0x91;
		switch (DataMain.sAppId)
		{
					case 1://DataMain.APPID_RADIO:

						// Bands 0x10000 to 0x10002 get source codes 1 to 3, and bands 0x0 and 0x1
						// get 4 and 5. Any other band leaves slot 2 as a space but still formats
						// the frequency by the else branch.
						if (0x10000 == DataRadio.sBand)
							OutData[2] = 1;
						else if (0x10001 == DataRadio.sBand)
							OutData[2] = 2;
						else if (0x10002 == DataRadio.sBand)
							OutData[2] = 3;
						else if (0x0+ 0x00 == DataRadio.sBand)
							OutData[2] = 4;
						else if (0x0 + 0x01 == DataRadio.sBand)
							OutData[2] = 5;

						if (0x10000 == DataRadio.sBand || 0x10001 == DataRadio.sBand || 0x10002 == DataRadio.sBand)
						{
							// The frequency is written as "ddd.dd" plus a unit suffix, with a
							// leading zero shown as a space: sFreq 9870 gives '
							// ','9','8','.','7','0'.
							OutData[4] = DataRadio.sFreq / 10000 == 0 ? DataRadio.sFreq / 10000 + 0x20 : DataRadio.sFreq / 10000 + 0x30;
							OutData[5] = (DataRadio.sFreq % 10000) / 1000 + 0x30;
			                OutData[6] = (DataRadio.sFreq % 1000) / 100 + 0x30;
							OutData[7] = 0x2E;
							OutData[8] = (DataRadio.sFreq % 100) / 10 + 0x30;
			                OutData[9] = DataRadio.sFreq % 10 + 0x30;
							OutData[10] = 0x4D;
							OutData[11] = 0x68;
							OutData[12] = 0x7A;
						}
						else
						{
							// Five digits with no point, where the two leading digits become
							// spaces when zero. For example, sFreq 531 gives ' ',' ','5','3','1'
							// and 1530 gives ' ','1','5','3','0'.
							OutData[4] = DataRadio.sFreq / 10000 == 0 ? DataRadio.sFreq / 10000 + 0x20 : DataRadio.sFreq / 10000 + 0x30;
							OutData[5] = (DataRadio.sFreq % 10000) / 1000 == 0 ? (DataRadio.sFreq % 10000) / 1000 + 0x20 : (DataRadio.sFreq % 10000) / 1000 + 0x30;
			                OutData[6] = (DataRadio.sFreq % 1000) / 100 + 0x30;
							OutData[7] = (DataRadio.sFreq % 100) / 10 + 0x30;
			                OutData[8] = DataRadio.sFreq % 10 + 0x30;
							OutData[9] = 0x4B;
							OutData[10] = 0x68;
							OutData[11] = 0x7A;
						}
						break;

					case 2://DataMain.APPID_BTPHONE:
					case 3://DataMain.APPID_BTMUSIC:
						OutData[2] = 10;
						OutData[4] = 80;
						OutData[5] = 104;
						OutData[6] = 111;
						OutData[7] = 110;
						OutData[8] = 101;//"Phone"
						break;
		
					case 5://DataMain.APPID_NAVI:
					case 13://DataMain.APPID_QQMAP1:
						OutData[2] = 12;
						OutData[4] = 78;//N
						OutData[5] = 65;//A
						OutData[6] = 86;//V
						OutData[7] = 73;//I
						break;
		
					case 8://DataMain.APPID_USBMUSIC:
					case 9://DataMain.APPID_LINEIN:
					case 10://DataMain.APPID_IPOD:
						int temp16;
						int temp16_1;
						int temp16_2;
						OutData[2] = 13;
						// With a nonzero track count, the text is the track number modulo 10000 as
						// four digits with leading zeros, a space, minutes modulo 60, a space,
						// then seconds. For example, sTrack 7 with sPlayTime 125 gives "0007 02
						// 05", while a zero count leaves the text blank.
						if (DataMain.sTrackCnt != 0)
						{
							temp16 = DataMain.sTrack % 10000;
							OutData[4] = temp16 / 1000 == 0 ? temp16 / 1000 + 0x30 : temp16 / 1000 + 0x30;
							OutData[5] = temp16 % 1000 / 100 + 0x30;
							OutData[6] = temp16 % 100 / 10 == 0 ? temp16 % 100 / 10 +0x30 : temp16 % 100 / 10 + 0x30;
							OutData[7] = temp16 % 10 + 0x30;
							//分钟
							temp16_1 = (DataMain.sPlayTime / 60) % 60;
							OutData[8]=0x20;
							OutData[9] = temp16_1 / 10 + 0x30;
							OutData[10] = temp16_1 % 10 + 0x30;
							//分钟和秒之间的空格
							OutData[11]=0x20;
							//秒
							temp16_2 = DataMain.sPlayTime % 60;
							OutData[12] = temp16_2 / 10 + 0x30;
							OutData[13] = temp16_2 % 10 + 0x30;

						}
						break;	
			
					// Any other app id gets code 13 with the same four letters as the navigation
					// case.
					default:
						OutData[2] = 13;
						OutData[4] = 78;
						OutData[5] = 65;
						OutData[6] = 86;
						OutData[7] = 73;
						break;
		}
		
		// With ACC off, the source code is cleared to 0 but the text built above is still sent.
		if (DataMain.sAccOn == 0)
		{
			OutData[2] = 0;
		}
			
		// A 0xe3 prefix goes in front, and each value is narrowed to a signed byte. So 0x91 is
		// stored as -111, and values above 0xFF lose their high bits.
		int[] real_out = new int[len + 1];
        real_out[0] = 0xe3;
            for(int t=0; t<len; t++){
                real_out[t+1] = (byte)(OutData[t]);
            }
        ToolkitDev.writeMcu(real_out);
	}

	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
	    // Code 0 forwards ints[0] and ints[1], and code 1 forwards ints[0] followed by 0. Callers
	    // must supply that many ints or the array access throws, and other codes are ignored.
	    switch(cmdCode){
         case 0:
    	        ToolkitDev.writeMcu(0xe3, 0x02, 0x3d, ints[0], ints[1]);
                 break;
         case 1:
    	      ToolkitDev.writeMcu(0xe3, 0x02, 0x6e, ints[0], 0x00);
        	 break;
        }
	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
		// No value is served for any getCode.
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update)
			throws RemoteException {
		// Pushes the current cached DataCanbus.DATA entry to the new callback at once. Codes
		// outside 0 to 112 are ignored, so a code of 113 gets nothing.
		if (updateCode >= 0 && updateCode < U_CNT_MAX) {
            ModuleCallbackList.update(callback,
                    updateCode, DataCanbus.DATA[updateCode]);
        }
	}
	
	/**
	 * Runs on the ACC-on notify, starting the countdown tick and arming Recvflag, so a second
	 * ACC-on during a burst restarts the count at 5.
	 */
	Runnable mAccOnOff = new Runnable() {
	    @Override
	    public void run() {
	      HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
	      Recvflag = 5;
	    }
	  };
	  
	  
	  /**
	   * From 5, ticks decrement to 4, 3, 2 and 1 and send a frame on each while ACC is on, so at
	   * most four frames go out. The tick that reaches 0 unregisters itself and rearms Recvflag to
	   * 5.
	   */
	  Runnable CONTROL_CAR_ACCON = new Runnable() {
	  @Override
	  public void run() {
	    Recvflag--;
	    if(Recvflag > 0)
	      {
	         if(DataMain.sAccOn == 1)
         	 {
	           // Ids 111 to 116 and 165 to 170 send the odd values 0x01 to 0x0B, and ids 159 to
	           // 164 and 171 to 176 send the even values 0x02 to 0x0C. Paired ids, such as 111 and
	           // 165, send the same frame, and any other id sends nothing.
	           switch (DataCanbus.sCanbusId_H)
	           {
	             case 111 :
	             case 165 :
	               ToolkitDev.writeMcu(0xe3, 0x02, 0x24, 0x01, 0x44);
	               break;
	             case 112 :
	             case 166 :
	               ToolkitDev.writeMcu(0xe3, 0x02, 0x24, 0x03, 0x44);
	               break;
	             case 113 :
	             case 167 :
	               ToolkitDev.writeMcu(0xe3, 0x02, 0x24, 0x05, 0x44);
	               break;
	             case 114 :      
	             case 168 :
	               ToolkitDev.writeMcu(0xe3, 0x02, 0x24, 0x07, 0x44);
	               break;
	             case 115 :
	             case 169 :      
	               ToolkitDev.writeMcu(0xe3, 0x02, 0x24, 0x09, 0x44);
	               break;
	             case 116 :
	             case 170 :
	               ToolkitDev.writeMcu(0xe3, 0x02, 0x24, 0x0B, 0x44);
	               break;
	             case 159 :      
	             case 171 :
	               ToolkitDev.writeMcu(0xe3, 0x02, 0x24, 0x02, 0x44);
	               break;
	             case 160 :
	             case 172 :
	               ToolkitDev.writeMcu(0xe3, 0x02, 0x24, 0x04, 0x44);
	               break;
	             case 161 :      
	             case 173 :
	               ToolkitDev.writeMcu(0xe3, 0x02, 0x24, 0x06, 0x44);
	               break;
	             case 162 :
	             case 174 :
	               ToolkitDev.writeMcu(0xe3, 0x02, 0x24, 0x08, 0x44);
	               break;
	             case 163 :
	             case 175 :      
	               ToolkitDev.writeMcu(0xe3, 0x02, 0x24, 0x0A, 0x44);
	               break;
	             case 164 :
	             case 176 :
	               ToolkitDev.writeMcu(0xe3, 0x02, 0x24, 0x0C, 0x44);
	              break;
				default:
	            	 break;
	            }
         	 }
	      }
	    else
	      {
	        HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON); 
	        Recvflag = 5;
	      }
	  }
	  };
	
}

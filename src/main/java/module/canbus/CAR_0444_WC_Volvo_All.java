/*
 * Translates between a CAN-bus adapter and the head unit. Incoming frames reach onHandle, which
 * switches on their second byte and turns them into key press and release events, door and climate
 * flags, outside temperature, parking radar distances and a version string. In the other
 * direction, mCarDisNormalE1 sends the current source and its digits to the MCU as a 15-character
 * frame, and mSendTime sends the clock. in() sets the capability flags and registers these senders
 * with the second tick and the radio notifications; out() removes the same registrations. Key
 * tracking keeps the last matched table row in instance fields from one frame to the next.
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

import module.bt.DataBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.DataRadio;
import module.radio.EventRadio;

import util.ModuleCallbackList;

public class CAR_0444_WC_Volvo_All extends CanbusBase {

	/**
	 * Exclusive upper bound on the update codes that register() will answer from DataCanbus.DATA.
	 */
	public static final int U_CNT_MAX = 98;

	/**
	 * Static, so the per-second tick and the radio frequency and band notifications all share one
	 * instance; in() adds it to all three and out() removes it from all three.
	 */
	public static  Runnable mCarDisNormalE1 = new Runnable() {
		@Override
		public void run() {
			CarDisNormalE1();
		}
	};

	/**
	 * Maps the active app to a source id. Bands 0x10000 to 0x10002 give FM ids 1 to 3, and bands 0
	 * and 1 give AM ids 4 and 5; any other band leaves 0. Whatever the app, the id is forced to 0
	 * while ACC is off.
	 */
	static byte CarDisSourceIdGetE1(){
        byte sourceid = 0;
        switch(DataMain.sAppId){
            default:
            case 0:sourceid=12;break;
            case 1: if(DataRadio.sBand-0x10000==0) sourceid=1;//fmOne
            else if(1==DataRadio.sBand-0x10000) sourceid=2;//fmTwo
            else if(2==DataRadio.sBand-0x10000) sourceid=3;//fmThree
            else if(DataRadio.sBand+0==0) sourceid=4;//amOne
            else if(1==DataRadio.sBand+0) sourceid=5;//amTwo
                break;//radio
            case 2:sourceid=10;break;//phone
            case 8:sourceid=13;break;
            case 10:sourceid=13;break;
            case 3:sourceid=-123;break;//bt music
            case 9:sourceid=13;break;
        }
        if(DataMain.sAccOn==0) sourceid=0;

        return sourceid;
    }

	/**
	 * Starts from 15 spaces (0x20), so every slot the current app does not fill is sent as a
	 * blank. Slots 0 and 1 are fixed, and slot 2 holds the source id.
	 */
	static void CarDisNormalE1() {
		int[] cmds = new int[15];
		for(int i=0; i<cmds.length; i++){
			cmds[i] = 0x20;
		}
		cmds[0] = 0x0D;
		cmds[1] = 0xE1;
		cmds[2] = CarDisSourceIdGetE1();
		switch(DataMain.sAppId){
			case 1 : //Radio
				if(DataRadio.sBand-0x10000==0 || 1==DataRadio.sBand-0x10000 || 2==DataRadio.sBand-0x10000){   //FM
					cmds[3] = 0x30;
					// A channel that is a nonzero multiple of 6 shows '6' rather than '0'. Any
					// other channel shows its low byte modulo 6, so channel 8 gives '2'.
					if (DataRadio.sChannel%6==0 && DataRadio.sChannel!=0) {
						cmds[4] = 0x36;
					} else {
						cmds[4] = ((DataRadio.sChannel&0xFF) % 6 + 0x30);
					}
					if (cmds[4] == 0x00) {
						cmds[4] = 0x36; //FM6
					}
                    // Shows the frequency as "ddd.d" with the leading zero blanked. For example,
                    // 10170 gives '1','0','1','.','7', and 9810 gives ' ','9','8','.','1'.
                    cmds[6] = DataRadio.sFreq/10000 == 0 ? DataRadio.sFreq/10000 + 0x20 : DataRadio.sFreq/10000 + 0x30;
                    cmds[7] = DataRadio.sFreq%10000/1000 + 0x30;
                    cmds[8] = DataRadio.sFreq%1000/100 + 0x30;
                    cmds[9] = 0x2E;
					cmds[10] = DataRadio.sFreq%100/10 + 0x30;
				}else{   //AM
					cmds[3] = 0x30;
					if (DataRadio.sChannel%6==0 && DataRadio.sChannel!=0) {
						cmds[4] = 0x36;
					} else {
						cmds[4] = ((DataRadio.sChannel&0xFF) % 6 + 0x30);
					}
					if (cmds[4] == 0x00) {
						cmds[4] = 0x36;
					}
					// Four-digit values fill slots 6 to 9, so 1530 gives "1530". Shorter values
					// use slots 6 to 8, so 531 gives "531".
					if (DataRadio.sFreq >= 1000) {
						cmds[6] = DataRadio.sFreq / 1000 + 0x30;
						cmds[7] = DataRadio.sFreq % 1000 / 100 + 0x30;
						cmds[8] = DataRadio.sFreq % 100 / 10 + 0x30;
						cmds[9] = DataRadio.sFreq % 10 + 0x30;
					} else {
						cmds[6] = DataRadio.sFreq/100 + 0x30;
						cmds[7] = DataRadio.sFreq%100/10 + 0x30;
						cmds[8] = DataRadio.sFreq%10 + 0x30;
					}
				}
				break;

			case 2 ://Phone
                // Talk time is split into minutes and seconds as mm:ss digits in slots 7 to 10, so
                // 125 gives "0205". Minutes above 99 wrap in the tens digit.
                cmds[7] = (DataBt.sTalkTime/60)/10+0x30;
                cmds[8] = (DataBt.sTalkTime/60)%10+0x30;
                cmds[9] = (DataBt.sTalkTime%60)/10+0x30;
                cmds[10] = (DataBt.sTalkTime%60)%10+0x30;
				break;
			case 3 ://BT music
				// Track number as three digits, so 42 gives "042".
				cmds[3] = (DataBt.sBtAvPlayTrack /100)%10+0x30;
				cmds[4] = (DataBt.sBtAvPlayTrack /10)%10+0x30;
				cmds[5] = DataBt.sBtAvPlayTrack%10+0x30;
				break;
			case 8 :
			case 9 :
			case 10:
                // Without a track count, only the blanks and the source id are sent.
                if(DataMain.sTrackCnt!=0) {
                    cmds[3] = (DataMain.sTrack /100)%10+0x30;
                    cmds[4] = (DataMain.sTrack /10)%10+0x30;
                    cmds[5] = DataMain.sTrack%10+0x30;
                    cmds[6] =0x20;
                    cmds[7] = (DataMain.sPlayTime/60)/10+0x30;
                    cmds[8] = (DataMain.sPlayTime/60)%10+0x30;
                    cmds[9] = (DataMain.sPlayTime%60)/10+0x30;
                    cmds[10] = (DataMain.sPlayTime%60)%10+0x30;
                }
				break;
		}

		int[] data = new int[16];
		data[0] = 0xE3;
		// data.length is 16, so len is always 15, and cmds[0..14] land in data[1..15] after
		// data[0] = 0xE3. The byte cast makes any value above 127 negative, so 0xE1 is stored as
		// -31.
		int len = data.length > 15 ? 15 : cmds.length;
		for(int t=0; t<len; t++){
			data[t+1] = (byte) cmds[t];
		}

		ToolkitDev.writeMcu(data);
	}

    @Override
    public void onHandle(byte[] data, int offset, int len) {
        // Byte offset+1 selects the frame type. Fields are read at fixed positions after it, so
        // each frame must be long enough for the highest index its case reads.
        switch (data[offset + 1]) {
            case 0x11://钥匙
            {
                // Byte offset+4 carries the key code and byte offset+5 is nonzero while the key is
                // held.
                int B1 = data[offset + 5];

                CanKey = data[offset + 4] & 0xFF;

                int i = 0;
                // If the code is not in the table, i ends equal to the table length and no press
                // event is raised. The matched row is remembered only for nonzero codes so that
                // the release can name it.
                for (; i < KeyCanKeyTable.length; i++) {
                    if (CanKey == KeyCanKeyTable[i][0]) {
                        if (CanKey != 0) {
                            TemCanKey = i;
                        }
                        break;
                    }
                }

                if ((B1 & 0xFF) != 0) {
                    if (i < KeyCanKeyTable.length)
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                } else {
                    // A release sends state 1 for the remembered row and then resets it to 0xFF,
                    // so a second release frame in a row sends nothing.
                    if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xFF) {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                    }
                    TemCanKey = 0xFF;
                }
                int key = data[offset + 9] & 0xFF;
                int hm = data[offset + 8] & 0xFF;
                // Bytes offset+8 and offset+9 are passed on separately from the table lookup.
                HandlerCanbus.HandguijNew(key, hm, true, 540);
            }

            break;
            case 0x21:
            {
                // Same press and release logic as frame 0x11, but with its own table and state,
                // and with the code at offset+2 and the hold flag at offset+3.
                CanKey2 = data[offset + 2] & 0xFF;
                int B1 = data[offset + 3];

                int i = 0;
                for (; i < KeyCanKeyTable2.length; i++) {
                    if (CanKey2 == KeyCanKeyTable2[i][0]) {
                        if (CanKey2 != 0) {
                            TemCanKey2 = i;
                        }
                        break;
                    }
                }

                if ((B1 & 0xFF) != 0) {
                    if (i < KeyCanKeyTable2.length)
                        HandlerAnalysis.keyEvent(KeyCanKeyTable2[i][1], 0);
                } else {
                    if (TemCanKey2 < KeyCanKeyTable2.length && TemCanKey2 != 0xFF) {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable2[TemCanKey2][1], 1);
                    }
                    TemCanKey2 = 0xFF;
                }
            }

            break;
            case 0x12:
            {
                int B2 = data[offset + 4];

                // Bits 7 and 6 go to codes 1 and 2, and are swapped when the driver sits on the
                // right, so each code stays tied to the same side of the seat. Bits 5 to 2 then go
                // to codes 3, 4, 5 and 0.
                if (DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(1, new int[]{(B2 >> 7) & 1});
                    HandlerCanbus.update(2, new int[]{(B2 >> 6) & 1});
                } else {
                    HandlerCanbus.update(2, new int[]{(B2 >> 7) & 1});
                    HandlerCanbus.update(1, new int[]{(B2 >> 6) & 1});
                }
                HandlerCanbus.update(3, new int[] {(B2 >> 5 ) & 1});
                HandlerCanbus.update(4, new int[] {(B2 >> 4 ) & 1});
                HandlerCanbus.update(5, new int[] {(B2 >> 3 ) & 1});
                HandlerCanbus.update(0, new int[] {(B2 >> 2 ) & 1});
            }
                break;

            case 0x31: {

                // The bytes are signed. (x >> n) & 1 still returns bit n, because sign extension
                // only fills bits above bit 7.
                int B0 = data[offset + 2];
                int B1 = data[offset + 3];
                int B2 = data[offset + 4];

                HandlerCanbus.update(37, new int[] {(B0 >> 7 ) & 1});
                HandlerCanbus.update(10, new int[] {(B0 >> 6 ) & 1});
                HandlerCanbus.update(13, new int[] {(B0 >> 3 ) & 1});
                HandlerCanbus.update(62, new int[] {(B0 >> 2 ) & 1});

                HandlerCanbus.update(11, new int[] {(B1 >> 6 ) & 1});
                HandlerCanbus.update(12, new int[] {(B1 >> 4 ) & 1});

                HandlerCanbus.update(16, new int[] {(B2 >> 5 ) & 1});
                HandlerCanbus.update(65, new int[] {(B2 >> 4 ) & 1});

                // Because >> binds tighter than &, these take the 2-bit fields at bits 0–1 and
                // 2–3.
                HandlerCanbus.update(29, new int[] {B2 >> 0 & 3});
                HandlerCanbus.update(30, new int[] {B2 >> 2 & 3});

                int B4 = data[offset + 6];
                int B5 = data[offset + 7];
                int s18 = 0, s20 = 0, s19 = 0;
                // Bit flags are derived from a fixed list of byte values; for example, 0x0D sets
                // 18 and 19. Values not listed clear all three.
                switch (B4) {
                    case 0x03:
                        s20 = 1;
                        break;
                    case 0x05:
                        s20 = 1;
                        s19 = 1;
                        break;
                    case 0x06:
                        s19 = 1;
                        break;
                    case 0x0B:
                        s18 = 1;
                        break;
                    case 0x0C:
                        s18 = 1;
                        s20 = 1;
                        break;
                    case 0x0D:
                        s18 = 1;
                        s19 = 1;
                        break;
                    case 0x0E:
                        s18 = 1;
                        s19 = 1;
                        s20 = 1;
                        break;
                }
                HandlerCanbus.update(18, new int[]{s18});
                HandlerCanbus.update(20, new int[]{s20});
                HandlerCanbus.update(19, new int[]{s19});
                // B5 is sent raw, so values at or above 0x80 arrive negative.
                HandlerCanbus.update(21, new int[]{B5});


                int B6 = data[offset + 8] & 0xFF;
                int B7 = data[offset + 9] & 0xFF;

                // When this system property is true, the left and right bytes are swapped before
                // decoding.
                if(SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {	// Left & Right swap
                    B6 = data[offset + 9] & 0xFF;
                    B7 = data[offset + 8] & 0xFF;
                }

                // 0xFE and 0xFF are passed as -2 and -3. Any other value is scaled by 5, so 0x2A
                // gives 210.
                switch(B6)
                {
                    case 0xFE: HandlerCanbus.update(27, new int[]{ -2 }); break;
                    case 0xFF : HandlerCanbus.update(27, new int[]{ -3 }); break;
                    default : HandlerCanbus.update(27, new int[]{ 5*(B6) }); break;
                }
                switch(B7)
                {
                    case 0xFE: HandlerCanbus.update(28, new int[]{ -2 }); break;
                    case 0xFF : HandlerCanbus.update(28, new int[]{ -3 }); break;
                    default : HandlerCanbus.update(28, new int[]{ 5*(B7) }); break;
                }

                // Temperature data
                int TempVal = data[offset + 13] & 0xFF;
                // Bit 7 of byte offset+2 selects the temperature unit and is the same bit sent as
                // code 37 above.
                int ubyte1 = (data[offset + 2] >> 7) & 1;
                // A raw value of 0 calls tempOut(0) instead of tempOut2.
                if(TempVal==0x00){
                    HandlerMain.tempOut(0);
                }

                else {
                    // Fahrenheit is sent as TempVal*9+600 with flag 0x10000000 set in the top
                    // bits, so 40 becomes 960 plus the flag. Celsius is sent as TempVal*5+600, so
                    // 40 becomes 800.
                    if (ubyte1 == 1) //华氏度
                        HandlerMain.tempOut2(0x10000000 | (TempVal * 9 + 600 & 0x0FFFFFFF));
                    else//摄氏度
                        HandlerMain.tempOut2(TempVal * 5 + 600);
                }
            }
            break;

            case 0x41://倒车雷达
            {

                // The rear sensors are converted and published on every frame.
                int Rl = data[offset + 2] & 0xFF;
                int RmL = data[offset + 3] & 0xFF;
                int RmR = data[offset + 4] & 0xFF;
                int Rr = data[offset + 5] & 0xFF;
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance21(Rl));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance21(RmL));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance21(RmR));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance21(Rr));

                int Fl = data[offset + 6] & 0xFF;
                int FmL = data[offset + 7] & 0xFF;
                int FmR = data[offset + 8] & 0xFF;
                int Fr = data[offset + 9] & 0xFF;
                // All four front bytes at 255 hide the radar view. The view opens only when a
                // front value differs from the previous frame while not reversing; it then starts
                // the radar tick with radarnum set to 4.
                if( 255==Fl&& 255==FmL&& 255==FmR&& 255==Fr )
                    HandlerMain.radar(0);
                else if((Type1Xp1Data.RadarFl !=Fl || Type1Xp1Data.RadarFml !=FmL||
                        Type1Xp1Data.RadarFmr !=FmR || Type1Xp1Data.RadarFr !=Fr)//changed
                        && DataMain.sHostBackcar== 0 )//not backcar
                {
                    HandlerMain.radar(1);
                    Type1Xp1Data.radarnum = 4;
                    HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
                }
                // The values are stored after the comparison, so the next frame is compared with
                // this one.
                Type1Xp1Data.RadarFl =Fl; Type1Xp1Data.RadarFml=FmL;
                Type1Xp1Data.RadarFmr=FmR; Type1Xp1Data.RadarFr=Fr;
                HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance21(Fl));
                HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance21(FmL));
                HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance21(FmR));
                HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance21(Fr));

            }
            break;

            case (byte) 0xF0:
                // The bytes after the type byte are decoded with the platform default charset; len
                // must be at least 2.
                HandlerCanbus.canbusVer(new String(data, offset+2, len-2));
                break;

            default:
                break;
        }
    }

	/**
	 * Both start at -1 so that the first run always sends.
	 */
	private long mLastMillis = -1;
	private int mLastFormat = -1;
	// Sends date and time to the MCU whenever the 10 s slot or the 12/24h format changes
	private Runnable mSendTime = new Runnable() {

		@Override
		public void run() {
			Time t = new Time(Time.getCurrentTimezone ());
			t.setToNow ();
			// Dividing by 10000 gives a 10-second slot number, so the frame is sent at most once
			// per slot unless the 12/24h format changes.
			long millis = t.toMillis ( false ) / 10000;
			boolean is24Hour = DateFormat.is24HourFormat(App.getInstance());
			int format = is24Hour ? 1 : 0;

			if ( mLastMillis != millis || mLastFormat != format ) {
				mLastMillis = millis;
				mLastFormat = format;

				// Time.month counts from 0, hence the +1. The year is sent as an offset from 2000,
				// and the seconds slot is always 0.
				byte y = (byte) ( t.year - 2000 );
				byte m = (byte) ( t.month + 1 );
				byte d = (byte) ( t.monthDay );
				byte h = (byte) ( t.hour );
				byte i = (byte) ( t.minute );

				ToolkitDev.writeMcu ( 0xe3, 10, -53, 0, h, i, 0, 0, format, y, m, d, 0 );
			}
		}
	};

	/**
	 * 0xFF marks that no key is being held.
	 */
	int TemCanKey = 0xFF;
	int CanKey = 0;

	/**
	 * Column 0 is the code in the frame and column 1 is the code passed to keyEvent. The lookup
	 * stops at the first matching row.
	 */
	int[][] KeyCanKeyTable = {		//canbus,kernel
			{0x01, 7},
			{0x02, 8},
			{0x03, 12},
			{0x04, 13},
			{0x05, 18},
			{0x06, 26},
			{0x08, 3},
			{0x09, 4},
			{0x0C, 2},
	};

	int TemCanKey2 = 0xFF;
	int CanKey2 = 0;

	int[][] KeyCanKeyTable2 = {		//canbus,kernel
			{0x01, 0},
			{0x02, 3},
			{0x03, 4},
			{0x05, 38},
			{0x06, 6},
			{0x09, 12},
			{0x11, 11},
			{0x14, 1},
			{0x16, 29},
			{0x17, 34},
			{0x18, 35},
			{0x19, 32},
			{0x1A, 33},
			{0x20, 1},
			{0x24, 54},
			{0x28, 18},
			{0x33, 24},
			{0x37, 55},
			{0x3E, 13},
			{0x45, 7},
			{0x46, 8},
			{0x57, 31},
			{0x58, 30},
			{0x70, 49},
			{0x71, 40},
			{0x72, 41},
			{0x73, 42},
			{0x74, 43},
			{0x75, 44},
			{0x76, 45},
			{0x77, 46},
			{0x78, 47},
			{0x79, 48},
			{0x7A, 50},
			{0x7B, 51},
	};

	/**
	 * Counts down the remaining ACC-on sends. Both runnables reset it to 5.
	 */
	int Recvflag = 0;
	Runnable mAccOnOff = new Runnable() {
		@Override
		public void run() {
			// Each ACC ON notification starts the per-second countdown again.
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
			Recvflag = 5;
		}
	};

	Runnable CONTROL_CAR_ACCON = new Runnable() {
		@Override
		public void run() {
		    // Starting from 5, the count is 4, 3, 2 and 1 on the first four ticks, so up to four
		    // frames are sent. On the fifth tick it reaches 0, the task unregisters itself and the
		    // count resets.
		    Recvflag--;
			if (Recvflag > 0 ) {
				// A frame is sent only while ACC is on and the canbus id is one of these three.
				// Any other id lets the countdown run without sending.
				if (DataMain.sAccOn == 1) {
					switch (DataCanbus.sCanbusId) {
						case 2490812:
							ToolkitDev.writeMcu(0xE3, 2, 0x24, 0x03, 0x18);
							break;
						case 2556348:
							ToolkitDev.writeMcu(0xE3, 2, 0x24, 0x05, 0x18);
							break;
						case 2621884:
							ToolkitDev.writeMcu(0xE3, 2, 0x24, 0x06, 0x18);
							break;
					}
				}
			} else {
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag = 5;
			}
		}
	};

	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		switch (cmdCode)
		{
			case 0:
				// Code 0 forwards two values, so ints must hold at least two elements; other codes
				// are ignored.
				ToolkitDev.writeMcu(0xe3, 2, 0x3D, ints[0], ints[1]);
				break;

			default:
				break;
		}
	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		// No get codes are answered.
		return null;
	}

	@Override
	public void out() {
		HandlerCanbus.removeSecondTick(mSendTime);
		HandlerCanbus.removeSecondTick(mCarDisNormalE1);
		EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormalE1);
		EventRadio.NE_RADIO_BAND.removeNotify(mCarDisNormalE1);

		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {
		// Codes outside 0 to U_CNT_MAX-1 get no reply. Valid codes immediately receive the current
		// stored value.
		if ( updateCode >= 0 && updateCode < U_CNT_MAX ) {
			ModuleCallbackList.update ( callback, updateCode, new int[] { DataCanbus.DATA[updateCode] } );
		}
	}

	@Override
	public void in() {

		// Declares which car features this adapter reports: doors, air and outside temperature,
		// but not the others.
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };

		CANBUS_INFO.mExistDoor		= 1;
		CANBUS_INFO.mExistAir		= 1;
		CANBUS_INFO.mExistTempOut	= 1;
		CANBUS_INFO.mExistRotating	= 0;
		CANBUS_INFO.mExistCarEq = 0;
		CANBUS_INFO.mExistAirControl = 0;
		CANBUS_INFO.mExistCarVol		= 0;

		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);	// 监听 ACC ON

		// Both senders run every second, and the source frame is also sent at once on radio
		// frequency or band changes.
		HandlerCanbus.addSecondTick(mSendTime);
		HandlerCanbus.addSecondTick(mCarDisNormalE1);
		EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormalE1, 1);
		EventRadio.NE_RADIO_BAND.addNotify(mCarDisNormalE1, 1);

	}
}

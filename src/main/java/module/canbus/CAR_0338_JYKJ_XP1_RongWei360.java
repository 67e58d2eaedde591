/*
 * Decodes frames for a third vehicle protocol, where the frame type is the byte at offset itself
 * rather than the byte after it. Key, rear radar, bit-flag and temperature frames become key
 * events, radar distances and values stored under numeric ids. A version frame is passed on as a
 * string. While the module is in, mSendTime runs on the one-second tick and sends the date, time
 * and 12/24-hour setting, skipping a send when neither the second nor the format changed.
 * register() answers ids 0 to 96.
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
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0338_JYKJ_XP1_RongWei360 extends CanbusBase {
	
	int CanKey=0;
	/**
	 * Row last matched by a nonzero key byte; it starts at 0 and is never reset, so a release
	 * frame reports the most recently matched row.
	 */
	int TemCanKey;
	
	// CAN key code -> system key code
	int[][] KeyCanKeyTable={
			{1,7},
			{2,8},
			{3,2},
			{4,12},
			{5,18},
			{6,68},
			{7,67},
	};
	
	
	@Override
	public void in() {
                CANBUS_INFO.mAppShow=null;
                CANBUS_INFO.mExistDoor=1;
                CANBUS_INFO.mExistAir=1;
                CANBUS_INFO.mExistTempOut=1;
                CANBUS_INFO.mExistRotating = 0;
		HandlerCanbus.addSecondTick(mSendTime);
	}

	@Override
	public void out() {
		HandlerCanbus.removeSecondTick(mSendTime);
	}

	@Override
	public void onHandle(byte[] data,int offset, int size){
            byte B1;
            byte B2;
            byte B3;
		switch (data[offset]) {
                case 0x02:
                    if(DataCanbus.isAnalysisByServer()){
                        B1 = data[offset + 2];
                        B2 = data[offset + 3];
                        int i = 0;
                        // Example: key byte 4 matches row 3, so a nonzero state byte at offset+3
                        // sends keyEvent(12, 0), and a later zero state sends keyEvent(12, 1) from
                        // TemCanKey. The release branch runs whenever the state byte is zero.
                        CanKey = B1&0xff;
                        for(i = 0;i < KeyCanKeyTable.length;i++){
                            if(CanKey != KeyCanKeyTable[i][0])
                                continue;
                            if(CanKey != 0){
                            	TemCanKey = i;
                            }
                            break;
                        }
                        if ((B2&0xff) != 0) {
                        	if(i < KeyCanKeyTable.length){
                        		HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);	
                        	}
                        }else{
                        	if(i <= KeyCanKeyTable.length)
                        		HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                        }
                    }	
			break;
		case 0x08:
			if(DataCanbus.isAnalysisByServer()){
				B1 = data[offset + 2];
            	B2 = data[offset + 3];
                B3 = data[offset + 4];
				// Four rear channels come from three bytes; the middle-left and middle-right
				// sensors both take byte offset+3.
				HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance5(B1 & 0xff));
				HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance5(B2 & 0xff));
				HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance5(B2 & 0xff));
				HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance5(B3 & 0xff));
			}	
			break;
		case 0x24:
			B1 = data[offset + 2];
            // Ids 1 and 2 take bits 0 and 1 of offset+2 on either side; ids 3 and 4 both take bit
            // 1 with sDriverOnRight 0 and bit 0 otherwise; id 5 takes bit 3.
            if(DataCanbus.sDriverOnRight == 0){
                HandlerCanbus.update(2, new int[]{B1>>1&0x01});
                HandlerCanbus.update(1, new int[]{B1&0x01});
                HandlerCanbus.update(4, new int[]{B1>>1&0x01});
                HandlerCanbus.update(3, new int[]{B1>>1&0x01});
            }else{
            	HandlerCanbus.update(1, new int[]{B1&0x01});
                HandlerCanbus.update(2, new int[]{B1>>1&0x01});
                HandlerCanbus.update(4, new int[]{B1&0x01});
                HandlerCanbus.update(3, new int[]{B1&0x01});
            }
                HandlerCanbus.update(0x05, new int[]{B1>>3&0x01});
			break;
		case 0x28:
            if(DataCanbus.isAnalysisByServer()){
            B2 = data[offset+3];
            if((B2&0x40)!=0){
				HandlerCanbus.ArmBackCar(1);   		            	   
        	}else{
				HandlerCanbus.ArmBackCar(0); 
        	}	
              }
			break;
		case 0x29:
			// Raw signed bytes are passed, offset+3 before offset+2, and this frame is handled
			// without the isAnalysisByServer check.
			HandlerCanbus.HandguijNew(data[offset+3], data[offset+2], true, 0x206C);
			break;
		case 0x21:
			B1 = data[offset+2];
			B2 = data[offset+3];
			int BCKCARW=data[offset+4];
			int BCKCARH=data[offset+5];
			// Bits 7, 6, 5, 1 and 0 of offset+2 go to ids 10, 11, 12, 65 and 16; bits 7 to 5 of
			// offset+3 go to ids 18 to 20 and its low four bits to id 21.
			HandlerCanbus.update(10, new int[]{B1>>7&0x1});
			HandlerCanbus.update(11, new int[]{B1>>6&0x1});
			HandlerCanbus.update(12, new int[]{B1>>5&0x1});
			HandlerCanbus.update(65, new int[]{B1>>1&0x01});
			HandlerCanbus.update(16, new int[]{B1>>0&0x1});
			
			HandlerCanbus.update(18, new int[]{B2>>7&0x01});
                        HandlerCanbus.update(19, new int[]{B2>>6&0x01});
			HandlerCanbus.update(20, new int[]{B2>>5&0x01});
			HandlerCanbus.update(21, new int[]{B2>>0&0xf});
	// Optionally swap the left and right temperature bytes
	if(SystemProperties.getBoolean("persist.fyt.reversetemp", false)){
			BCKCARW=data[offset+5];
			BCKCARH=data[offset+4];
		}
                        // Each byte is sign-extended and then clamped: 0x12 or less, including any
                        // byte above 0x7F, stores -2; 0x22 or more stores -3; anything between is
                        // stored as is, so 0x1A stores 26.
                        if(BCKCARW <= 0x12)
                            HandlerCanbus.update(27, new int[]{-2});
                        else if(BCKCARW >= 0x22)
                            HandlerCanbus.update(27, new int[]{-3});
                        else if(BCKCARW > 0x12 && BCKCARW < 0x22)
                        	HandlerCanbus.update(27, new int[]{BCKCARW});

                        if(BCKCARH <= 0x12)
                            HandlerCanbus.update(28, new int[]{-2});
                        else if(BCKCARH >= 0x22)
                            HandlerCanbus.update(28, new int[]{-3});
                        else if(BCKCARH > 0x12 && BCKCARH < 0x22)
                        	HandlerCanbus.update(28, new int[]{BCKCARH});

					if(DataCanbus.isAnalysisByServer()){

            		int B6 = data[offset + 7];
            		int value =B6&0xff;

                    if((value&0x80)!=0){// 负数

        		        // (~value + 1) & 0xff gives the magnitude, so 0xFB yields 5 and 1000 - 50
        		        // = 950; a clear sign bit gives 1000 + 10 * value, so 0x14 yields 1200.
        		        value = 1000 - ((~value + 1&0xff)*10);

                	}else{

        		       value = value*10 + 1000  ;

                	}	 

                    HandlerMain.tempOut(value);
				}
			break;
                   case (byte)0x7F:
                    HandlerCanbus.canbusVer(new String(data, offset + 2, size - 2));
                    break;
		default:
			break;
		}
	}

	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
	}
	@Override
	public void register(IModuleCallback cb, int what, int type)
			throws RemoteException {
		// Ids 0 to 96 are answered with their current DataCanbus.DATA value; others are ignored.
		if(what >= 0 && what < U_CNT_MAX) {
			ModuleCallbackList.update(cb, what, new int[]{DataCanbus.DATA[what]});
		}
	}

    @Override
    public ModuleObject get(int what, int[] ints, float[] floats,
			String[] strings) throws RemoteException {
		return null;
	}
                   public static final int U_CNT_MAX = 97;
     private Runnable mSendTime = new Runnable() {
        // Last sent second and format code; both start at -1, so the first run always sends.
        private long mLastMillis = -1;
        private int mLastFormat = -1;

        @Override
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            // Whole seconds since the epoch, so a send is skipped only when the same second
            // repeats with the same format.
            long millis = time.toMillis(false) / 1000L;
            boolean flagFormat = DateFormat.is24HourFormat(App.getInstance());
            // 0 = 24-hour, 1 = 12-hour
            int formatCode = (flagFormat ? 0 : 1);
            if(mLastMillis != millis || mLastFormat != formatCode) {
                mLastMillis = millis;
                mLastFormat = formatCode;
                // Year is sent as an offset from 2000, and month as 1..12 because Time.month
                // counts from 0.
                byte time0 = (byte)(time.year - 2000);
                byte time1 = (byte)(time.month + 1);
                byte time2 = (byte)(time.monthDay);
                byte time3 = (byte)(time.hour);
                byte time4 = (byte)(time.minute);
                byte time5 = (byte)(time.second);

                // In 12-hour mode hours 12..23 become 0..11, and bit 7 of the hour byte carries
                // the format: 15:30 in 12-hour mode sends hour byte 0x83, while 24-hour mode sends
                // 0x0F.
                if(!flagFormat && time3 >= 12) {
                    time3-=12;
                }
                byte formatByte = (byte) ((formatCode << 7) & 0xff);
                ToolkitDev.writeMcu(0xE3, (byte) 0xA6, 0x07, time0, time1, time2, (byte)(time3 | formatByte), time4, time5, 0);
            }
        }
    };

}

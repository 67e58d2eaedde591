/*
 * Adapts one car's CAN bus to the head unit. onHandle sorts each incoming frame by its type byte
 * and sends decoded values to HandlerCanbus.update slots, to the rear radar and to key events. cmd
 * and cmdAirToCanbus turn UI requests into ToolkitDev.writeMcu frames. in() registers a
 * time-sending runnable with HandlerCanbus.addSecondTick and an ACC notifier, sets the feature
 * flags, and on the 0xD6 variant restores two saved settings; out() removes these registrations.
 * State shared between calls is the two static settings, kept in mSph under keys 1 and 2, and the
 * row indexes of held keys, which tie a key release to its earlier press.
 */
package module.canbus;

import android.os.RemoteException;
import android.text.format.Time;

import app.ToolkitApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.bt.DataBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;
import util.SharedPreferencesHelper;

/**
 * 荣威i5
 */
public class CAR_0439_DJ_Rongwei_i5 extends CanbusBase {

    /**
     * Slot numbers for this car's own values, passed to HandlerCanbus.update; U_CNT_MAX (108) is
     * the exclusive upper bound that register checks.
     */
    public static final int U_CARINFO_BEGIN = 98;
    public static final int U_CARINFO_B75_DATA0 = 99;
    public static final int U_CARINFO_B04_DATA0 = 100;
    public static final int U_CARINFO_B03_DATA0 = 101;
    public static final int U_CARINFO_B02_DATA0 = 102;
    public static final int U_CARINFO_B01_DATA0 = 103;
    public static final int U_CARINFO_B00_DATA0 = 104;
    public static final int U_CARINFO_B00_DATA1 = 105;
    public static final int U_CARINFO_RIGHT_ALLVIEW = 106;  // 右向视角
    public static final int U_CARINFO_GUIJI_MODE = 107;
    public static final int U_CNT_MAX = 108;
    
    /**
     * Kept in 0..1 by setRightEnterCamera; static, so every instance sees the same value.
     */
    private static int mRightEnterCamera = 0;  // 右向视角
    /**
     * Kept in 0..4 by setParkGuijiMode.
     */
    private static int mParkGuijMode = 0;
    
    int CanKey = 0;
    /**
     * Row index in KeyCanKeyTable of the key currently held, or 0xFF when none; set on press and
     * cleared on release so the release event uses the same key value as the press.
     */
    int TemCanKey = 0xFF;
    /**
     * Each row is {code from the frame, key value passed to HandlerAnalysis.keyEvent}; code 0x24
     * is matched here but handled by its own branch in onHandle, and 0x25 maps to -1.
     */
    int [][] KeyCanKeyTable = {
    		//哪个盘报什么键值
    		{1,7},{2,8},{3,3},{4,4},{5,2},{6,13},{7,12},{0x24,18}, {0x25,-1}
    };
    
    int CanKey2 = 0;
    int TemCanKey2;
    /**
     * Same layout, used for 0x27 frames; TemCanKey2 holds the matched row.
     */
    int [][] KeyCanKeyTable2 = {
    		{1,7},{2,8},{5,25}
    };
    
    private final int RIGHT_ENTER_CAMERA = 1;
    private final int PARK_GUIJI_MODE = 2;
    
    
    /**
     * Key 1 stores the right view setting and key 2 the guiji mode, both read with default 0.
     */
    private SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);

    private Runnable mSendTime;


    /**
     * 构造
     */
    public CAR_0439_DJ_Rongwei_i5() {
        mSendTime = new Runnable() {
            @Override
            public void run() {
                Time t = new Time(Time.getCurrentTimezone());
                t.setToNow();
                // Year is sent as an offset from 2000 so it fits in a byte; Time months run from
                // 0, hence the +1.
                byte year = (byte) (t.year - 2000);
                byte month = (byte) (t.month + 1);
                byte day = (byte) t.monthDay;
                byte hour = (byte) t.hour;
                byte minute = (byte) t.minute;
                // Eight data bytes: year, month, day, hour, minute, then three zero bytes.
                ToolkitDev.writeMcu(0xe3, 0x84, 8, year, month, day, hour, minute, 0, 0, 0);
            }
        };
    }

    @Override
    public void onHandle(byte[] data, int off, int off_data) {
        // data[off] is the frame type and the payload starts at off+2; for 0x30 the version string
        // takes off_data-2 bytes, so off_data counts those two header bytes.
        switch (data[off]) {
            case 0x30:
                HandlerCanbus.canbusVer(new String(data, off + 2, off_data - 2));
                break;
            case 3:
                int B0 = data[off + 2] & 0xFF;
                int B1 = data[off + 3] & 0xFF;
                int B2 = data[off + 4] & 0xFF;
                // Low nibble of B0 goes to slot 21 and bits 4–7 go one by one to slots 16, 12, 11
                // and 10; cmdAirToCanbus later reads DATA[10], [11], [12] and [16] back as on/off
                // states.
                HandlerCanbus.update(21, new int[]{B0 & 0xF});
                HandlerCanbus.update(16, new int[]{B0 >> 4 & 1});
                HandlerCanbus.update(12, new int[]{B0 >> 5 & 1});
                HandlerCanbus.update(11, new int[]{B0 >> 6 & 1});
                HandlerCanbus.update(10, new int[]{B0 >> 7 & 1});

                // show: foot, show2: window, show3: body
                int show = 0;
                int show2 = 0;
                int show3 = 0;
                // The mode nibble sets the window, body and foot flags; for example 8 sets window
                // and foot. Values not listed leave all three at 0, and the raw nibble still goes
                // to slot 77.
                switch (B1 & 0xF) {
                    case 7:
                        show2 = 1;
                        break;
                    case 5:
                        show3 = 1;
                        break;
                    case 3:
                        show = 1;
                        break;
                    case 8:
                        show2 = 1;
                        show = 1;
                        break;
                    case 4:
                        show3 = 1;
                        show = 1;
                        break;
                }
                HandlerCanbus.update(18, new int[]{show2});
                HandlerCanbus.update(19, new int[]{show3});
                HandlerCanbus.update(20, new int[]{show});
                HandlerCanbus.update(77, new int[]{B1 & 0xF});
                // 1 is published as -2 and 0x0F as -3; any other byte passes through unchanged,
                // with the same value sent to slots 27 and 28.
                switch (B2) {
                    case 1:
                        HandlerCanbus.update(27, new int[]{-2});
                        HandlerCanbus.update(28, new int[]{-2});
                        break;
                    case 0x0F:
                        HandlerCanbus.update(27, new int[]{-3});
                        HandlerCanbus.update(28, new int[]{-3});
                        break;
                    default:
                        HandlerCanbus.update(27, new int[]{B2});
                        HandlerCanbus.update(28, new int[]{B2});
                        break;
                }
                // data[off+6] is a signed byte, so >> 4 extends the sign, but & 0xF keeps the
                // result in 0..15.
                HandlerCanbus.update(29, new int[]{data[off + 6] >> 4 & 0xF});
                HandlerCanbus.update(30, new int[]{data[off + 6] >> 0 & 0xF});
                break;
            case 0x22:
                byte r1 = data[off + 2];
                byte r2 = data[off + 3];
                byte r3 = data[off + 4];
                byte r4 = data[off + 5];
                // Each of the four rear radar bytes is masked to 0..255 before conversion.
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance16(r1 & 0XFF));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance16(r2 & 0XFF));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance16(r3 & 0XFF));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance16(r4 & 0XFF));
                break;
            case 0x24: {
                // Reuses the B0 variable declared in case 3. It is a signed byte here, but every
                // bit is taken with & 1, so the sign does not change the result.
                B0 = data[0 + off + 2];
                // Bits 6 and 7 are swapped when the driver sits on the right, so slots 1 and 2
                // follow the driver's side.
                if (DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(1, new int[]{B0 >> 6 & 1});
                    HandlerCanbus.update(2, new int[]{B0 >> 7 & 1});
                } else {
                    HandlerCanbus.update(1, new int[]{B0 >> 7 & 1});
                    HandlerCanbus.update(2, new int[]{B0 >> 6 & 1});
                }
                HandlerCanbus.update(3, new int[]{B0 >> 4 & 1});
                HandlerCanbus.update(4, new int[]{B0 >> 5 & 1});
                HandlerCanbus.update(5, new int[]{B0 >> 3 & 1});
                // Only the 0xD6 variant reads bit 6 of the next byte to drive ArmBackCar.
                if (DataCanbus.sCanbusId_H == 0xD6) {
                    int byte1 = data[off + 1 + 2];
                    if ((byte1 >> 6 & 1) == 1) {
                        HandlerCanbus.ArmBackCar(1);
                    } else {
                        HandlerCanbus.ArmBackCar(0);
                    }
                }
            }
            break;
            case 0x26:
            	// Passes the two raw payload bytes on, with fixed extra arguments, to
            	// HandguijNew5.
            	HandlerCanbus.HandguijNew5(data[off+2],data[off+3],0x8000,true,0x1E00);
            break;
            case 0x06:
                byte R1 = data[off + 2];
                // R1 is signed, but & 7 limits the top three bits to 0..7.
                HandlerCanbus.update(U_CARINFO_B75_DATA0, new int[]{ R1 >> 5 & 7});
                HandlerCanbus.update(U_CARINFO_B04_DATA0, new int[]{R1 >> 4 & 1});
                HandlerCanbus.update(U_CARINFO_B03_DATA0, new int[]{R1 >> 3 & 1});
                HandlerCanbus.update(U_CARINFO_B02_DATA0, new int[]{R1 >> 2 & 1});
                HandlerCanbus.update(U_CARINFO_B01_DATA0, new int[]{R1 >> 1 & 1});
                HandlerCanbus.update(U_CARINFO_B00_DATA0, new int[]{R1 >> 0 & 1});
                HandlerCanbus.update(U_CARINFO_B00_DATA1, new int[]{data[off + 3] >> 0 & 1});
                break;
                

            case 0x01:
            	
            	// Key frame: data[off+2] is the code and data[off+3] is the state, where nonzero
            	// means pressed and zero means released.
            	CanKey = data[off + 2 ] & 0xFF;
            	int ii;
            	// After the loop, ii is the matching row or KeyCanKeyTable.length if no row
            	// matches. Example: code 5 stops at ii = 4, which sets TemCanKey to 4 and gives
            	// key value 2.
            	for (ii = 0; ii < KeyCanKeyTable.length  ; ++ii) {
            		
            		if(CanKey != KeyCanKeyTable[ii][0]) {
            			continue;
            		}
            		if(CanKey != 0) {
            			TemCanKey = ii;
            		}
            		break;
            		
            	}
            	
            	switch(CanKey)
            	{
            		// Code 0x24 acts only on state 1 and sends a full press/release pair: 26 when
            		// DataBt.sPhoneState is 3 or 5, 18 otherwise.
            		case 0x24:
            			if(((data[off + 3]) & 0xFF) == 1)
            			{
		            		switch( DataBt.sPhoneState )
		    				{
		    				 case 3:
		    				 case 5:
		    				   HandlerAnalysis.keyEvent(26,0);
		    				   HandlerAnalysis.keyEvent(26,1);
		    				   break;
		    				 default:
		    				   HandlerAnalysis.keyEvent(18,0);
		    				   HandlerAnalysis.keyEvent(18,1);
		    				   break;
		    				}
            			}
            		break;
            		default:
            			// A press sends action 0 for the matched row. A release sends action 1 for
            			// the row saved in TemCanKey, whatever code this frame carries, then
            			// clears it.
            			if(((data[off + 3]) & 0xFF) != 0)
            			{
            				if(ii < KeyCanKeyTable.length  ) {
		            		HandlerAnalysis.keyEvent(KeyCanKeyTable[ii][1],0);
		            		}
            			}
            			else 
            			{
            				if((TemCanKey < KeyCanKeyTable.length  ) && (TemCanKey != 0xFF))
            				{HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1],1);}
            				
		            		TemCanKey = 0xFF;
            			}
            		break;
            	}

            	
            break;
            
 
            case 0x27:
            	
            	// Reuses ii from the 0x01 case, since both cases share the switch block's scope.
            	CanKey2 = data[off + 2 ] & 0xFF;
            	
            	for (ii = 0; ii < KeyCanKeyTable2.length  ; ++ii) {
            		
            		if(CanKey2 != KeyCanKeyTable2[ii][0]) {
            			continue;
            		}
            		if(CanKey2 != 0) {
            			TemCanKey2 = ii;
            		}
            		break;
            		
            	}
            	            	
            	// Only state 1 acts, and it sends press and release together. An unmatched code
            	// leaves ii at the table length, so a stale TemCanKey2 is never used.
            	if((((data[off + 3]) & 0xFF) == 1) && (ii < KeyCanKeyTable2.length  ))
            	{
            		HandlerAnalysis.keyEvent(KeyCanKeyTable2[TemCanKey2][1],0);
            		HandlerAnalysis.keyEvent(KeyCanKeyTable2[TemCanKey2][1],1);
            	}
            	
            break;
            
            
        }
    }
	
    
    /**
     * Clamps to 0..1 (for example 5 becomes 1), writes MCU sub-command 1, publishes the value, and
     * saves it only when it differs from the stored one.
     */
    private void setRightEnterCamera(int rightEnterCamera) {
        if (rightEnterCamera < 0) {
            rightEnterCamera = 0;
        } else if (rightEnterCamera > 1) {
            rightEnterCamera = 1;
        }

        mRightEnterCamera = rightEnterCamera;
        ToolkitDev.writeMcu(0xe3, 0x8B, 2, 1, rightEnterCamera);
        HandlerCanbus.update(U_CARINFO_RIGHT_ALLVIEW, new int[]{mRightEnterCamera});
        if (mSph.get(1, 0) != mRightEnterCamera) {
            mSph.putDelay(1, mRightEnterCamera);
        }
    }

    /**
     * Clamps to 0..4 (for example -3 becomes 0), then writes sub-command 5, publishes, and saves
     * like setRightEnterCamera.
     */
    private void setParkGuijiMode(int guijiMode) {
        if (guijiMode < 0) {
            guijiMode = 0;
        } else if (guijiMode > 4) {
            guijiMode = 4;
        }

        mParkGuijMode = guijiMode;
        ToolkitDev.writeMcu(0xe3, 0x8B, 2, 5, guijiMode);
        HandlerCanbus.update(U_CARINFO_GUIJI_MODE, new int[]{mParkGuijMode});
        if (mSph.get(2, 0) != mParkGuijMode) {
            mSph.putDelay(2, mParkGuijMode);
        }
    }


    @Override
    public void in() {
        EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
        HandlerCanbus.addSecondTick(mSendTime);

        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
        CANBUS_INFO.mExistDoor = 1;

        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistAirControl = 1;

        CANBUS_INFO.mExistTempOut = 0;

        CANBUS_INFO.mExistCarVol = 0;

        CANBUS_INFO.mExistCarField = 0;

        CANBUS_INFO.mExistCarEq = 0;

        CANBUS_INFO.mExistRotating = 0;

        CANBUS_INFO.mExistParonama = 0;

        CANBUS_INFO.mHideRadio = 0;

        // On the 0xD6 variant, the saved settings are read back and sent to the MCU again; addTick
        // is called before these reads.
        if (DataCanbus.sCanbusId_H == 0xD6) {
            // setting
            mSph.addTick();
            // init right side enter camera monitor
            setRightEnterCamera(mSph.get(1, 0));
            setParkGuijiMode(mSph.get(2, 0));
        }

        // Lists the control codes that cmdAirToCanbus handles.
        CANBUS_INFO.mAirControlSupport = new int[]{
        		33,34,37,38,39,41,42,
        		68
        };
    }

    @Override
    public void out() {
        mSph.removeTick();
        EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
        HandlerCanbus.removeSecondTick(mSendTime);
        // Also removes the CONTROL_CAR_ACCON one-second tick, which in() does not add.
        HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
    }

    /**
     * Sends a pulse: value 1, a 50 ms sleep, then value 0. This blocks the calling thread for
     * about 50 ms.
     */
    private void CarAir_cmd(int AirCmd){
    	 ToolkitDev.writeMcu(0xe3, 0x73, 2, AirCmd, 1);
    	 ToolkitApp.threadSleep(50);
    	 ToolkitDev.writeMcu(0xe3, 0x73, 2, AirCmd, 0);

    }
    
    @Override
    public void cmdAirToCanbus(int[] iArray) {
        // iArray[0] is the control code and iArray[1] the requested value.
        if(iArray == null || iArray.length < 2) return;

     int ControlAir_Index = iArray[0];
     switch (ControlAir_Index) { //按空调码表
     // Codes 33, 34, 37 and 38 toggle, so a command is sent only when the reported state
     // (DATA[10], [11], [16], [12]) differs from the request. Example: asking for on while
     // DATA[10] is 0 sends 0x0A; if DATA[10] is already 1, nothing is sent.
     case 33:
   	if(iArray[1] != 0)
   	{
   	 	if(DataCanbus.DATA[10] != 0)
   	 		break;
   	 	CarAir_cmd(0x0A);
   	}
   	else
   	{
   		if(DataCanbus.DATA[10] != 1)
   	 		break;
   		CarAir_cmd(0x0A);
   	}
     break;
     case 34:
   	if(iArray[1] != 0)
	{
	 	if(DataCanbus.DATA[11] != 0)
	 		break;
   		CarAir_cmd(0x08);
	}
	else
	{
		if(DataCanbus.DATA[11] != 1)
	 		break;
   		CarAir_cmd(0x08);
	}
     break;
     case 37:
   	if(iArray[1] != 0)
	{
	 	if(DataCanbus.DATA[16] != 0)
	 		break;
   		CarAir_cmd(0x05);
	}
	else
	{
		if(DataCanbus.DATA[16] != 1)
	 		break;
   		CarAir_cmd(0x05);
	}
     break;
     case 38:
	if(iArray[1] != 0)
	{
	 	if(DataCanbus.DATA[12] != 0)
	 		break;
   		CarAir_cmd(0x03);
	}
	else
	{
		if(DataCanbus.DATA[12] != 1)
	 		break;
   		CarAir_cmd(0x03);
	}
     break;
     case 39: //风速
	// Only -2 (sends 0x07) and -1 (sends 0x06) send a command; other values are ignored.
	switch(iArray[1]) {
		case -2:
   			CarAir_cmd(0x07);
   		break;
		case -1:
   			CarAir_cmd(0x06);
   		break;
		
	}
     break;
     case 41:
     // Codes 41 and 42 send the same pair: 0x0C for nonzero and 0x0D for zero.
     if(iArray[1] != 0)
	{
	 	CarAir_cmd(0x0C);
	}
	else
	{
		CarAir_cmd(0x0D);
	}
     break;
     case 42:
     if(iArray[1] != 0)
	{
	 	CarAir_cmd(0x0C);
	}
	else
	{
		CarAir_cmd(0x0D);
	}
     break;
     case 68:
     	// The value picks the sub-command (3 for 10/9, 1 for 1/2, 2 for 11/12) and the on/off
     	// byte; other values send nothing.
     	if(iArray[1] == 10) {//SIP关闭
   		ToolkitDev.writeMcu(0xE3, (byte) 0x8A, 2, 3, 1);
     	}else if(iArray[1] == 9){
     		ToolkitDev.writeMcu(0xE3, (byte) 0x8A, 2, 3, 0);//SIP打开
     	}else if(iArray[1] == 1){
     		ToolkitDev.writeMcu(0xE3, (byte) 0x8A, 2, 1, 0);//LKA关闭
     	}else if(iArray[1] == 2){
     		ToolkitDev.writeMcu(0xE3, (byte) 0x8A, 2, 1, 1);//LKA打开
     	}else if(iArray[1] == 11){
     		ToolkitDev.writeMcu(0xE3, (byte) 0x8A, 2, 2, 0);//LDW
     	}else if(iArray[1] == 12) {
     		ToolkitDev.writeMcu(0xE3, (byte) 0x8A, 2, 2, 1); 
     	}
     break;

    }
    }
    
    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strs) throws RemoteException {
        // Every branch returns without writing when ints is too short: at least two values for
        // what 0 and 1, and one for the others.
        switch (what) {
            case 0:
                if (ints == null || ints.length <= 1) {
                    return;
                }
                // 255 and 254 go to the persisted settings; any other first value is sent as a
                // generic 0x83 setting pair.
                if (ints[0] == 255) {
                    setRightEnterCamera(ints[1]);
                } else if (ints[0] == 254) {
                    setParkGuijiMode(ints[1]);
                } else {
                    ToolkitDev.writeMcu(0xe3, 0x83, 2, ints[0], ints[1]);
                }
                break;
            case 1:
                if (ints == null || ints.length <= 1) {
                    return;
                }
                ToolkitDev.writeMcu(0xe3, 0x71, 2, ints[0], ints[1]);
                break;
            case 2:
                if (ints == null || ints.length <= 0) {
                    return;
                }

                ToolkitDev.writeMcu(0xe3, 0x90, 1, ints[0]);
                break;
            case 1003:
                if (ints == null || ints.length <= 0) {
                    return;
                }

                // The value of ints[0] is not used; 1 is sent when DataMain.sHostBackcar is 0, and
                // 0 otherwise.
                if (DataMain.sHostBackcar == 0) {
                    ToolkitDev.writeMcu(0xe3, (byte) 0x8B, 2, 6, 1);
                } else {
                    ToolkitDev.writeMcu(0xe3, (byte) 0x8B, 2, 6, 0);
                }
                break;
            case 1005:
                if (ints == null || ints.length <= 0) {
                    return;
                }
                // Values 1–4 select a view under sub-command 3, 5–12 a mode under sub-command 4,
                // and 13/14 an off/on under sub-command 2; other values are ignored.
                switch (ints[0]) {
                    case 1: 
                    	ToolkitDev.writeMcu(0xE3, (byte) 0x8B, 2, 3, 2);//SVM
                        break;
                    case 2:
                    	ToolkitDev.writeMcu(0xE3, (byte) 0x8B, 2, 3, 4);//BVM
                        break;
                    case 3:
                    	ToolkitDev.writeMcu(0xE3, (byte) 0x8B, 2, 3, 5);//FVM
                        break;
                    case 4:
                    	ToolkitDev.writeMcu(0xE3, (byte) 0x8B, 2, 3, 6);//关闭
                        break;
                    case 5:
                    	ToolkitDev.writeMcu(0xE3, (byte) 0x8B, 2, 4, 1);//MAN
                        break;
                    case 6:
                    	ToolkitDev.writeMcu(0xE3, (byte) 0x8B, 2, 4, 2);//painting
                        break;
                    case 7:
                    	ToolkitDev.writeMcu(0xE3, (byte) 0x8B, 2, 4, 7);//guijin
                        break;
                    case 8:
                    	ToolkitDev.writeMcu(0xE3, (byte) 0x8B, 2, 4, 8);//3D車體
                        break;
                    case 9:
                    	ToolkitDev.writeMcu(0xE3, (byte) 0x8B, 2, 4, 3);//washer
                        break;
                    case 10:
                    	ToolkitDev.writeMcu(0xE3, (byte) 0x8B, 2, 4, 5);//draw
                        break;
                    case 11:
                    	ToolkitDev.writeMcu(0xE3, (byte) 0x8B, 2, 4, 4);//stop
                        break;
                    case 12:
                    	ToolkitDev.writeMcu(0xE3, (byte) 0x8B, 2, 4, 6);//park
                        break;
                    case 13:
                    	ToolkitDev.writeMcu(0xE3, (byte) 0x8B, 2, 2, 0);
                        break;
                    case 14:
                    	ToolkitDev.writeMcu(0xE3, (byte) 0x8B, 2, 2, 1);
                        break;
                }
                break;
        }
    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strs)
            throws RemoteException {
        // No queries are answered; every call returns null.
        return null;
    }

    @Override
    public void register(IModuleCallback imc, int updateCode, int update)
            throws RemoteException {
        // Pushes the cached DATA value for the code straight to the new callback; codes outside
        // 0..107 are ignored.
        if (updateCode >= 0 && updateCode < U_CNT_MAX) {
            ModuleCallbackList.update(imc, updateCode, new int[]{DataCanbus.DATA[updateCode]});
        }
    }
}

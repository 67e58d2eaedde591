/*
 * Adapts one car's CAN-bus frames and settings commands to the module's numbered data channels.
 * onHandle switches on the frame's command byte, unpacks 1-, 2- or 4-byte fields and publishes
 * each through HandlerCanbus.update under a U_CARINF_ index. cmd turns client requests into
 * ToolkitDev.writeMcu writes, sometimes building the payload from values already held in
 * DataCanbus.DATA at those same indices. in() registers an ACC-on listener that starts a ten-step
 * tick countdown; it sends two MCU writes and, while ACC is on, re-applies twelve saved aux, RGB
 * and output settings. out() undoes both registrations. The setters share mSph as persistent
 * storage and publish each value on its own channel.
 */
package module.canbus;

import android.os.RemoteException;

import app.ObjApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.main.DataMain;
import module.main.EventMain;

import util.ModuleCallbackList;
import util.Print;
import util.SharedPreferencesHelper;
import util.log.LogType;

/**
 * Lifecycle as driven by the base class: in() when the car is opened, out() when it is closed,
 * onHandle for each received frame, cmd for client requests, and register when a client subscribes
 * to a channel.
 */
public class CAR_0456_DS_VW_Golf extends CanbusBase
{
	//自定義變數=========== 請在此下方加入自定義UI數據------------------------------------------------

		private final int CAR_AUX1_ONOFF		                        	= 1 ;
		/**
		 * CAR_AUX1_ONOFF through CAR_OUTPUT6_SEL (1..12) are keys into mSph, not channel indices.
		 * Each is read with the same default as the matching static field below, 1 for aux and
		 * output and 0 for both RGB keys, so a setting never saved behaves as that default.
		 */
		private final int CAR_AUX2_ONOFF		                        	= 2 ;
		private final int CAR_AUX3_ONOFF		                        	= 3 ;
		private final int CAR_AUX4_ONOFF		                        	= 4 ;
		private final int CAR_RGB_COLORTYPE		                        	= 5 ;
		private final int CAR_RGB_FLOW_ONOFF		                       	= 6 ;
		private final int CAR_OUTPUT1_SEL		                        	= 7 ;
		private final int CAR_OUTPUT2_SEL		                        	= 8 ;
		private final int CAR_OUTPUT3_SEL		                        	= 9 ;
		private final int CAR_OUTPUT4_SEL		                        	= 10;
		private final int CAR_OUTPUT5_SEL		                        	= 11;
		private final int CAR_OUTPUT6_SEL		                        	= 12;
		/**
		 * Last value passed to each setter. Each setter compares the stored preference, not this
		 * field, before writing.
		 */
		private static int mAux1Ctrl                                            = 1 ;
		private static int mAux2Ctrl                                            = 1 ;
		private static int mAux3Ctrl                                            = 1 ;
		private static int mAux4Ctrl                                            = 1 ;
		private static int mRGBColorType                                        = 0 ;
		private static int mRGBFlowOn                                           = 0 ;
		private static int mOutPut1Ctrl                                         = 1 ;
		private static int mOutPut2Ctrl                                         = 1 ;
		private static int mOutPut3Ctrl                                         = 1 ;
		private static int mOutPut4Ctrl                                         = 1 ;
		private static int mOutPut5Ctrl                                         = 1 ;
		private static int mOutPut6Ctrl                                         = 1 ;


    // =====================      内置标识 請勿更动  =======================
	private SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);

    /**
     * Channel indices published through HandlerCanbus.update and read back from DataCanbus.DATA.
     * They run 1..52 with no gaps, and register accepts only indices below U_CNT_MAX. A new
     * channel therefore needs the next free number, and U_CNT_MAX must rise with it.
     */
    public static final int U_CARINF_D32_D0_D1                  	= 1  ;       // d32 Bit0~1
    public static final int U_CARINF_D32_D6_D7                  	= 2  ;       // d32 Bit6~7
    public static final int U_CARINF_D33_D0_D1                  	= 3  ;       // d33 Bit0~1
    public static final int U_CARINF_D33_D2_D3                  	= 4  ;       // d33 Bit2~3
    public static final int U_CARINF_D33_D4_D5                  	= 5  ;       // d33 Bit4~5
    public static final int U_CARINF_D33_D6_D7                  	= 6  ;       // d33 Bit6~7
    public static final int U_CARINF_D34_D0_D1                  	= 7  ;       // d34 Bit0~1
    public static final int U_CARINF_D34_D2_D3                  	= 8  ;       // d34 Bit2~3
    public static final int U_CARINF_D34_D4_D5                  	= 9  ;       // d34 Bit4~5
    public static final int U_CARINF_D34_D6_D7                  	= 10 ;       // d34 Bit6~7
	public static final int U_CARINF_D35_D0_D1                  	= 11 ;       // d35 Bit0~1
	public static final int U_CARINF_D35_D2_D3                  	= 12 ;       // d35 Bit2~3
	public static final int U_CARINF_D35_D4_D5                  	= 13 ;       // d35 Bit4~5
	public static final int U_CARINF_D35_D6_D7                  	= 14 ;       // d35 Bit6~7
	/**
	 * Filled only by sub-type 0x01 of frame 0x37, from the low two bits of the byte after the
	 * sub-type.
	 */
	public static final int U_CARINF_D37_T01_D1_B10               	= 15 ;       // d37_t01_d1 Bit0~1
	/**
	 * This and the next index each hold four bytes of sub-type 0x02 of frame 0x37, packed
	 * big-endian into one int.
	 */
	public static final int U_CARINF_D37_T02_D1_D4         	        = 16 ;       // d37_t02_d1~d4
	public static final int U_CARINF_D37_T02_D5_D8         	        = 17 ;       // d37_t02_d5~d8
    /**
     * Frame 0x38 stores a low nibble here and in index 20. Index 19 keeps the whole byte, which
     * cmd 1040 later splits into four 2-bit fields.
     */
    public static final int U_CARINF_D38_D0_B30                 	= 18 ;       // d38 Bit0~3
    public static final int U_CARINF_D38_D1_B70                 	= 19 ;       // d38 Bit0~7
    public static final int U_CARINF_D38_D2_B30                 	= 20 ;       // d38 Bit0~3
    public static final int U_CARINF_D39_D0_B70                 	= 21 ;       // d39 Bit0~7
    public static final int U_CARINF_D39_D1_B70                 	= 22 ;       // d39 Bit0~7
    public static final int U_CARINF_D39_D2_B70                 	= 23 ;       // d39 Bit0~7
    public static final int U_CARINF_D39_D3_B70                 	= 24 ;       // d39 Bit0~7
    public static final int U_CARINF_D39_D4_B70                 	= 25 ;       // d39 Bit0~7
    public static final int U_CARINF_D39_D5_B70                 	= 26 ;       // d39 Bit0~7
	/**
	 * Index 27 holds the first body byte of frame 0x3A. Indices 28..39 hold two bytes from each of
	 * six three-byte groups that follow it.
	 */
	public static final int U_CARINF_D3A_D0_B70                 	= 27 ;       // d3a Bit0~7
	public static final int U_CARINF_D3A_T1_D2_B70                 	= 28 ;       // d3a Bit0~7
	public static final int U_CARINF_D3A_T1_D3_B70                 	= 29 ;       // d3a Bit0~7
	public static final int U_CARINF_D3A_T2_D2_B70                 	= 30 ;       // d3a Bit0~7
	public static final int U_CARINF_D3A_T2_D3_B70                 	= 31 ;       // d3a Bit0~7
	public static final int U_CARINF_D3A_T3_D2_B70                 	= 32 ;       // d3a Bit0~7
	public static final int U_CARINF_D3A_T3_D3_B70                 	= 33 ;       // d3a Bit0~7
	public static final int U_CARINF_D3A_T4_D2_B70                 	= 34 ;       // d3a Bit0~7
	public static final int U_CARINF_D3A_T4_D3_B70                 	= 35 ;       // d3a Bit0~7
	public static final int U_CARINF_D3A_T5_D2_B70                 	= 36 ;       // d3a Bit0~7
	public static final int U_CARINF_D3A_T5_D3_B70                 	= 37 ;       // d3a Bit0~7
	public static final int U_CARINF_D3A_T6_D2_B70                 	= 38 ;       // d3a Bit0~7
	public static final int U_CARINF_D3A_T6_D3_B70                 	= 39 ;       // d3a Bit0~7
	/**
	 * Indices 40..51 hold values set locally through the setters, not values parsed from frames.
	 */
	public static final int U_CARINF_AUX1_ONOFF                 	= 40 ;       // auxOnff
	public static final int U_CARINF_AUX2_ONOFF                 	= 41 ;       // auxOnff
	public static final int U_CARINF_AUX3_ONOFF                 	= 42 ;       // auxOnff
	public static final int U_CARINF_AUX4_ONOFF                 	= 43 ;       // auxOnff
	public static final int U_CARINF_RGB_COLOR_TYPE                	= 44 ;       // RGB Color ctrl
	public static final int U_CARINF_RGB_FLOW                      	= 45 ;       // RGB Flow ctrl
	public static final int U_CARINF_OUTPUT1_SEL                   	= 46 ;       // Output Sel
	public static final int U_CARINF_OUTPUT2_SEL                   	= 47 ;       // Output Sel
	public static final int U_CARINF_OUTPUT3_SEL                   	= 48 ;       // Output Sel
	public static final int U_CARINF_OUTPUT4_SEL                   	= 49 ;       // Output Sel
	public static final int U_CARINF_OUTPUT5_SEL                   	= 50 ;       // Output Sel
	public static final int U_CARINF_OUTPUT6_SEL                   	= 51 ;       // Output Sel
	/**
	 * Index 52 is numbered after the local channels but is filled from frame 0x36 like the frame
	 * channels above.
	 */
	public static final int U_CARINF_D36_D0_D1                  	= 52 ;       // d36 Bit0~1
    /**
     * One past the highest index in use, so register accepts fields 0..52.
     */
    public static final int U_CNT_MAX								= 53 ;

//============================================== 内置标识 常量 请清勿更改 ===========================================================

	public CAR_0456_DS_VW_Golf()
	{
	}
    //回传
	@Override
	public void onHandle(byte[] can_msg, int body_pos, int body_lenth)
	{
        // can_msg[body] is the command byte. Payload fields start at body+2; body+1 is never read
        // here.
        int body = body_pos;
		switch (can_msg[body])
		{
			// The version text runs from body+2 for body_lenth-2 bytes and is decoded with the
			// platform default charset. A body_lenth below 2 gives a negative length, which the
			// String constructor rejects with an exception.
			case 0x30:
				HandlerCanbus.canbusVer(new String(can_msg, body + 2, body_lenth - 2));
				break;
			case 0x32:
                // Two payload bytes are joined high byte first. Masking each byte after the shift
                // undoes Java's sign extension: byte 0x85 shifted left by 8 is 0xFFFF8500, and &
                // 0xFF00 leaves 0x8500. With 0x34 as the low byte the result is 0x8534, always in
                // 0..65535.
                HandlerCanbus.update(U_CARINF_D32_D0_D1, new int[]{((can_msg[body+2]<<8) & 0xFF00) | (can_msg[body+3] & 0xFF)});
                // Only the first and fourth byte pairs of frame 0x32 are published; bytes
                // body+4..body+7 are skipped.
                HandlerCanbus.update(U_CARINF_D32_D6_D7, new int[]{((can_msg[body+8]<<8) & 0xFF00) | (can_msg[body+9] & 0xFF)});
				break;
			case 0x33:
				// Frames 0x33, 0x34 and 0x35 share one layout: four consecutive big-endian 16-bit
				// values at body+2, +4, +6 and +8.
				HandlerCanbus.update(U_CARINF_D33_D0_D1, new int[]{((can_msg[body+2]<<8) & 0xFF00) | (can_msg[body+3] & 0xFF)});
				HandlerCanbus.update(U_CARINF_D33_D2_D3, new int[]{((can_msg[body+4]<<8) & 0xFF00) | (can_msg[body+5] & 0xFF)});
				HandlerCanbus.update(U_CARINF_D33_D4_D5, new int[]{((can_msg[body+6]<<8) & 0xFF00) | (can_msg[body+7] & 0xFF)});
				HandlerCanbus.update(U_CARINF_D33_D6_D7, new int[]{((can_msg[body+8]<<8) & 0xFF00) | (can_msg[body+9] & 0xFF)});
				break;
			case 0x34:
				HandlerCanbus.update(U_CARINF_D34_D0_D1, new int[]{((can_msg[body+2]<<8) & 0xFF00) | (can_msg[body+3] & 0xFF)});
				HandlerCanbus.update(U_CARINF_D34_D2_D3, new int[]{((can_msg[body+4]<<8) & 0xFF00) | (can_msg[body+5] & 0xFF)});
				HandlerCanbus.update(U_CARINF_D34_D4_D5, new int[]{((can_msg[body+6]<<8) & 0xFF00) | (can_msg[body+7] & 0xFF)});
				HandlerCanbus.update(U_CARINF_D34_D6_D7, new int[]{((can_msg[body+8]<<8) & 0xFF00) | (can_msg[body+9] & 0xFF)});
				break;
			case 0x35:
				HandlerCanbus.update(U_CARINF_D35_D0_D1, new int[]{((can_msg[body+2]<<8) & 0xFF00) | (can_msg[body+3] & 0xFF)});
				HandlerCanbus.update(U_CARINF_D35_D2_D3, new int[]{((can_msg[body+4]<<8) & 0xFF00) | (can_msg[body+5] & 0xFF)});
				HandlerCanbus.update(U_CARINF_D35_D4_D5, new int[]{((can_msg[body+6]<<8) & 0xFF00) | (can_msg[body+7] & 0xFF)});
				HandlerCanbus.update(U_CARINF_D35_D6_D7, new int[]{((can_msg[body+8]<<8) & 0xFF00) | (can_msg[body+9] & 0xFF)});
				break;
			case 0x36:
                HandlerCanbus.update(U_CARINF_D36_D0_D1, new int[]{((can_msg[body+2]<<8) & 0xFF00) | (can_msg[body+3] & 0xFF)});
				break;
			case 0x37:
				// The byte at body+2 is a sub-type, and only 0x01 and 0x02 store anything. Other
				// sub-types leave every channel unchanged.
				switch(can_msg[body+2])
				{
					case 0x01:
						// Keeps bits 0..1 only, so a byte of 0x07 is stored as 3.
						HandlerCanbus.update(U_CARINF_D37_T01_D1_B10, new int[]{(can_msg[body+3] >> 0) & 0x03});
						break;
					case 0x02:
						// Four bytes are packed high byte first into a full 32-bit int. A top byte
						// of 0x80 or more makes the stored value negative: bytes 80 00 00 01
						// become 0x80000001.
						HandlerCanbus.update(U_CARINF_D37_T02_D1_D4, new int[]{((can_msg[body + 3]<<24) & 0xFF000000) | ((can_msg[body + 4]<<16) & 0xFF0000) |
                                ((can_msg[body + 5]<<8) & 0xFF00) | (can_msg[body + 6] & 0xFF)});
						HandlerCanbus.update(U_CARINF_D37_T02_D5_D8, new int[]{((can_msg[body + 7]<<24) & 0xFF000000) | ((can_msg[body + 8]<<16) & 0xFF0000) |
                                ((can_msg[body + 9]<<8) & 0xFF00) | (can_msg[body + 10] & 0xFF)});
						break;
					default:
						break;
				}
				break;
            case 0x38:
                // A byte of 0xA5 stores 5 here, because only the low nibble is kept. The next line
                // keeps all 8 bits and stores 165.
                HandlerCanbus.update(U_CARINF_D38_D0_B30, new int[]{(can_msg[body+2] >> 0) & 0x0F});
                HandlerCanbus.update(U_CARINF_D38_D1_B70, new int[]{(can_msg[body+3] >> 0) & 0xFF});
                HandlerCanbus.update(U_CARINF_D38_D2_B30, new int[]{(can_msg[body+4] >> 0) & 0x0F});
                break;
            case 0x39:
                // Six consecutive bytes are stored unsigned, 0..255 each. cmd case 1 also
                // overwrites channels D39_D1..D3 with what it sends.
                HandlerCanbus.update(U_CARINF_D39_D0_B70, new int[]{(can_msg[body+2] >> 0) & 0xFF});
                HandlerCanbus.update(U_CARINF_D39_D1_B70, new int[]{(can_msg[body+3] >> 0) & 0xFF});
                HandlerCanbus.update(U_CARINF_D39_D2_B70, new int[]{(can_msg[body+4] >> 0) & 0xFF});
                HandlerCanbus.update(U_CARINF_D39_D3_B70, new int[]{(can_msg[body+5] >> 0) & 0xFF});
                HandlerCanbus.update(U_CARINF_D39_D4_B70, new int[]{(can_msg[body+6] >> 0) & 0xFF});
                HandlerCanbus.update(U_CARINF_D39_D5_B70, new int[]{(can_msg[body+7] >> 0) & 0xFF});
                break;
            // From body+3 the payload is six three-byte groups. The middle and last byte of each
            // group are stored, at offsets +4/+5, +7/+8 … +19/+20, and the first byte of each
            // group is never read.
            case 0x3A:
                HandlerCanbus.update(U_CARINF_D3A_T1_D2_B70, new int[]{(can_msg[body+4]) & 0xFF});
                HandlerCanbus.update(U_CARINF_D3A_T1_D3_B70, new int[]{(can_msg[body+5]) & 0xFF});
                HandlerCanbus.update(U_CARINF_D3A_T2_D2_B70, new int[]{(can_msg[body+7]) & 0xFF});
                HandlerCanbus.update(U_CARINF_D3A_T2_D3_B70, new int[]{(can_msg[body+8]) & 0xFF});
                HandlerCanbus.update(U_CARINF_D3A_T3_D2_B70, new int[]{(can_msg[body+10]) & 0xFF});
                HandlerCanbus.update(U_CARINF_D3A_T3_D3_B70, new int[]{(can_msg[body+11]) & 0xFF});
                HandlerCanbus.update(U_CARINF_D3A_T4_D2_B70, new int[]{(can_msg[body+13]) & 0xFF});
                HandlerCanbus.update(U_CARINF_D3A_T4_D3_B70, new int[]{(can_msg[body+14]) & 0xFF});
                HandlerCanbus.update(U_CARINF_D3A_T5_D2_B70, new int[]{(can_msg[body+16]) & 0xFF});
                HandlerCanbus.update(U_CARINF_D3A_T5_D3_B70, new int[]{(can_msg[body+17]) & 0xFF});
                HandlerCanbus.update(U_CARINF_D3A_T6_D2_B70, new int[]{(can_msg[body+19]) & 0xFF});
                HandlerCanbus.update(U_CARINF_D3A_T6_D3_B70, new int[]{(can_msg[body+20]) & 0xFF});
                // D0 is stored after the group channels. cmd 1040 reads it alongside each group's
                // values when building an 0xC9 write.
                HandlerCanbus.update(U_CARINF_D3A_D0_B70, new int[]{(can_msg[body+2] >> 0) & 0xFF});
                break;
			default:
				break;
		}
	}

    //车辆开启调用
	@Override
	public void in()
	{
		// Calls mSph.addTick before any saved setting is read back by the countdown.
		mSph.addTick();

		// mAccOnOff starts the countdown on each ACC-on notification. The same Runnable instance
		// must be passed to removeNotify in out() for the deregistration to match.
		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);


			// The flags below report which features this car offers: door and air data on, every
			// other feature off.
			CANBUS_INFO.mAppShow 					= new String[] {"com.valdetra.canbus"};

		CANBUS_INFO.mExistDoor 				= 1;
		CANBUS_INFO.mExistAir 				= 1;
		CANBUS_INFO.mExistAirControl 		= 0;
		CANBUS_INFO.mExistCarUI 			= 0;
		CANBUS_INFO.mExistCarVol 			= 0;
		CANBUS_INFO.mExistCarField 			= 0;
		CANBUS_INFO.mExistCarEq			    = 0;
		CANBUS_INFO.mExistRotating 		    = 0;
		CANBUS_INFO.mExistParonama 		    = 0;
		CANBUS_INFO.mHideRadio 			    = 0;

	}

    //车辆关闭调用
	@Override
	public void out()
	{

		// Both undo steps are needed. Without the removeNotify a later ACC-on would restart the
		// countdown after out(), and without remove1STick a countdown still running would keep
		// writing to the MCU.
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		// Receives the same CONTROL_CAR_ACCON instance that mAccOnOff registered.
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);

	}
	//private数据定义区=========== 請在此下方定义各种private方法-----------------------------------------

	int Recvflag = 0;

	/**
	 * Resets the shared counter to 10 and registers CONTROL_CAR_ACCON with HandlerAnalysis as a
	 * repeating tick. A second notification during a countdown sets the counter back to 10 and
	 * restarts the sequence.
	 */
	Runnable mAccOnOff = new Runnable()
    {
        @Override
        public void run()
        {
            // Counter shared with CONTROL_CAR_ACCON, which decrements it once per tick.
            Recvflag = 10;
            HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
        }
    };


	/**
	 * Counts Recvflag down from 10. The first nine ticks leave it at 9..1 and act on it; the tenth
	 * brings it to 0, unregisters the tick and resets it to 10.
	 */
	Runnable CONTROL_CAR_ACCON = new Runnable()
	{
		@Override
		public void run()
		{
			// Decrementing before the test lets the tenth tick reach 0 and end the countdown.
			Recvflag = Recvflag - 1;

            if (Recvflag > 0)
            {
                if(Recvflag == 2)
                {
                    // Sent once, on the eighth tick, with the current ACC state as the data byte.
                    ToolkitDev.writeMcu(0xE3, 0x81, 1, DataMain.sAccOn);
                }

                if(Recvflag == 1)
                {
                    // Sent once, on the ninth and last active tick. The 0x30 byte matches the
                    // frame onHandle reads as version text, and cmd 1040 sends the same 0x90 write
                    // with 0x3A and 0x38.
                    ToolkitDev.writeMcu(0xE3, 0x90, 0x02, 0x30, 0x00);
                }

                // While ACC is on, every active tick republishes all twelve saved settings, up to
                // nine times per countdown. With ACC off only the two one-off writes can happen.
                if(DataMain.sAccOn == 1)
                {
                    // Each value passes through its setter, which publishes the channel. Because
                    // the value read equals the stored one, nothing is rewritten to mSph.
                    SetAUX1ONOFF(mSph.get(CAR_AUX1_ONOFF, 1));
                    SetAUX2ONOFF(mSph.get(CAR_AUX2_ONOFF, 1));
                    SetAUX3ONOFF(mSph.get(CAR_AUX3_ONOFF, 1));
                    SetAUX4ONOFF(mSph.get(CAR_AUX4_ONOFF, 1));
                    SetRGBColorType(mSph.get(CAR_RGB_COLORTYPE, 0));
                    SetRGBFlowOnOff(mSph.get(CAR_RGB_FLOW_ONOFF, 0));
                    SetOutPut1Sel(mSph.get(CAR_OUTPUT1_SEL, 1));
                    SetOutPut2Sel(mSph.get(CAR_OUTPUT2_SEL, 1));
                    SetOutPut3Sel(mSph.get(CAR_OUTPUT3_SEL, 1));
                    SetOutPut4Sel(mSph.get(CAR_OUTPUT4_SEL, 1));
                    SetOutPut5Sel(mSph.get(CAR_OUTPUT5_SEL, 1));
                    SetOutPut6Sel(mSph.get(CAR_OUTPUT6_SEL, 1));
                }
            }
			else
			{
				// Unregisters the tick from inside its own run. The reset to 10 leaves the counter
				// where mAccOnOff would set it.
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag = 10;
			}
		}
	};

	/**
	 * Each of the twelve setters follows the same three steps: publish nValue on its channel,
	 * cache it in the static field, then save it to mSph only if it differs from the stored value.
	 * No range check is made, so any int from cmd is published and saved as is.
	 */
	private void SetAUX1ONOFF(int nValue){
		HandlerCanbus.update(U_CARINF_AUX1_ONOFF,new int[]{nValue});
        mAux1Ctrl = nValue;
        // The comparison uses the same default as the key's reads. If nothing is stored yet, the
        // default of 1 counts as stored, so setting 1 writes nothing and setting 0 writes.
        if(mSph.get(CAR_AUX1_ONOFF, 1) != mAux1Ctrl)
            mSph.putDelay(CAR_AUX1_ONOFF, mAux1Ctrl);
	}

	private void SetAUX2ONOFF(int nValue){
		HandlerCanbus.update(U_CARINF_AUX2_ONOFF,new int[]{nValue});
        mAux2Ctrl = nValue;
        if(mSph.get(CAR_AUX2_ONOFF, 1) != mAux2Ctrl)
            mSph.putDelay(CAR_AUX2_ONOFF, mAux2Ctrl);
	}

	private void SetAUX3ONOFF(int nValue){
		HandlerCanbus.update(U_CARINF_AUX3_ONOFF,new int[]{nValue});
        mAux3Ctrl = nValue;
        if(mSph.get(CAR_AUX3_ONOFF, 1) != mAux3Ctrl)
            mSph.putDelay(CAR_AUX3_ONOFF, mAux3Ctrl);
	}

	private void SetAUX4ONOFF(int nValue){
		HandlerCanbus.update(U_CARINF_AUX4_ONOFF,new int[]{nValue});
        mAux4Ctrl = nValue;
        if(mSph.get(CAR_AUX4_ONOFF, 1) != mAux4Ctrl)
            mSph.putDelay(CAR_AUX4_ONOFF, mAux4Ctrl);
	}

	/**
	 * The RGB setters default to 0, unlike the aux and output setters, so setting 0 on a fresh
	 * install writes nothing.
	 */
	private void SetRGBColorType(int nValue){
		HandlerCanbus.update(U_CARINF_RGB_COLOR_TYPE,new int[]{nValue});
        mRGBColorType = nValue;
        if(mSph.get(CAR_RGB_COLORTYPE, 0) != mRGBColorType)
            mSph.putDelay(CAR_RGB_COLORTYPE, mRGBColorType);
	}

	private void SetRGBFlowOnOff(int nValue){
		HandlerCanbus.update(U_CARINF_RGB_FLOW,new int[]{nValue});
        mRGBFlowOn = nValue;
        if(mSph.get(CAR_RGB_FLOW_ONOFF, 0) != mRGBFlowOn)
            mSph.putDelay(CAR_RGB_FLOW_ONOFF, mRGBFlowOn);
	}

	private void SetOutPut1Sel(int nValue){
		HandlerCanbus.update(U_CARINF_OUTPUT1_SEL,new int[]{nValue});
        mOutPut1Ctrl = nValue;
        if(mSph.get(CAR_OUTPUT1_SEL, 1) != mOutPut1Ctrl)
            mSph.putDelay(CAR_OUTPUT1_SEL, mOutPut1Ctrl);
	}

	private void SetOutPut2Sel(int nValue){
		HandlerCanbus.update(U_CARINF_OUTPUT2_SEL,new int[]{nValue});
        mOutPut2Ctrl = nValue;
        if(mSph.get(CAR_OUTPUT2_SEL, 1) != mOutPut2Ctrl)
            mSph.putDelay(CAR_OUTPUT2_SEL, mOutPut2Ctrl);
	}

	private void SetOutPut3Sel(int nValue){
		HandlerCanbus.update(U_CARINF_OUTPUT3_SEL,new int[]{nValue});
        mOutPut3Ctrl = nValue;
        if(mSph.get(CAR_OUTPUT3_SEL, 1) != mOutPut3Ctrl)
            mSph.putDelay(CAR_OUTPUT3_SEL, mOutPut3Ctrl);
	}

	private void SetOutPut4Sel(int nValue){
		HandlerCanbus.update(U_CARINF_OUTPUT4_SEL,new int[]{nValue});
        mOutPut4Ctrl = nValue;
        if(mSph.get(CAR_OUTPUT4_SEL, 1) != mOutPut4Ctrl)
            mSph.putDelay(CAR_OUTPUT4_SEL, mOutPut4Ctrl);
	}

	private void SetOutPut5Sel(int nValue){
		HandlerCanbus.update(U_CARINF_OUTPUT5_SEL,new int[]{nValue});
        mOutPut5Ctrl = nValue;
        if(mSph.get(CAR_OUTPUT5_SEL, 1) != mOutPut5Ctrl)
            mSph.putDelay(CAR_OUTPUT5_SEL, mOutPut5Ctrl);
	}

	private void SetOutPut6Sel(int nValue){
		HandlerCanbus.update(U_CARINF_OUTPUT6_SEL,new int[]{nValue});
        mOutPut6Ctrl = nValue;
        if(mSph.get(CAR_OUTPUT6_SEL, 1) != mOutPut6Ctrl)
            mSph.putDelay(CAR_OUTPUT6_SEL, mOutPut6Ctrl);
	}

//============================================== 内置函数区  ===========================================================	
	/* 
	 * 车辆控制 
	 */
	@Override
	public void cmd(int what, int[] ints, float[] values, String[] strings) throws RemoteException {
		// Cases 0..3 forward client ints unchanged to MCU sub-command 0xC7, 0xC8, 0xC9 or 0x90.
		// Each is guarded by isIntOk with the count of ints it sends; cases 99..102 change local
		// settings and 1040 builds payloads from stored channel values.
		switch(what){
			case 0:
				if(HandlerCanbus.isIntOk(ints, 5)){
					ToolkitDev.writeMcu(0xE3, 0xC7, 5, ints[0],ints[1],ints[2],ints[3],ints[4]);
				} 
				break;
			case 1:
				if(HandlerCanbus.isIntOk(ints, 6)){
					ToolkitDev.writeMcu(0xE3, 0xC8, 6, ints[0], ints[1], ints[2], ints[3], ints[4], ints[5]);
					// Mirrors the low bytes of ints[1..3] into the channels that frame 0x39 fills,
					// so subscribers see the sent values. An ints[1] of 0x1FF is published as
					// 0xFF.
					HandlerCanbus.update(U_CARINF_D39_D1_B70,new int[]{(ints[1] >> 0) & 0xFF});
					HandlerCanbus.update(U_CARINF_D39_D2_B70,new int[]{(ints[2] >> 0) & 0xFF});
					HandlerCanbus.update(U_CARINF_D39_D3_B70,new int[]{(ints[3] >> 0) & 0xFF});
				} 
				break;
			case 2:
				if(HandlerCanbus.isIntOk(ints, 3)){
					ToolkitDev.writeMcu(0xE3, 0xC9, 3, ints[0], ints[1], ints[2]);
				} 
				break;
			case 3:
				if(HandlerCanbus.isIntOk(ints, 2)){
					ToolkitDev.writeMcu(0xE3, 0x90, 2, ints[0], ints[1]);
				} 
				break;
            case 99:
                if(HandlerCanbus.isIntOk(ints, 2))
                {
                    // ints[0] picks output 1..6 and ints[1] is the value. Any other selector is
                    // ignored without error.
                    switch (ints[0])
                    {
                        case 1:
                            SetOutPut1Sel(ints[1]);
                            break;
                        case 2:
                            SetOutPut2Sel(ints[1]);
                            break;
                        case 3:
                            SetOutPut3Sel(ints[1]);
                            break;
                        case 4:
                            SetOutPut4Sel(ints[1]);
                            break;
                        case 5:
                            SetOutPut5Sel(ints[1]);
                            break;
                        case 6:
                            SetOutPut6Sel(ints[1]);
                            break;
                    }
                }
                break;
            case 100:
                if(HandlerCanbus.isIntOk(ints, 2))
                {
                    // Selectors 1..4 pick an aux setting. Any other value of ints[0] does nothing.
                    switch (ints[0])
                    {
                        case 1:
                            SetAUX1ONOFF(ints[1]);
                            break;
                        case 2:
                            SetAUX2ONOFF(ints[1]);
                            break;
                        case 3:
                            SetAUX3ONOFF(ints[1]);
                            break;
                        case 4:
                            SetAUX4ONOFF(ints[1]);
                            break;
                    }
                }
                break;
            case 101:
                if(HandlerCanbus.isIntOk(ints, 1))
                    SetRGBColorType(ints[0]);
                break;
            case 102:
                if(HandlerCanbus.isIntOk(ints, 1))
                    SetRGBFlowOnOff(ints[0]);
                break;
            case 1040:
                // Logs the whole request as hex before dispatching. Only ints[0] of 0x1E or 0x1F
                // is acted on.
                ObjApp.getMsgView().msg(LogType.CANBUS, "FinalCanbus.C_CMD_6606 --- " + Print.hex(ints, 0, ints.length));
                switch(ints[0])
                {
                     case 0x1E:
                        switch(ints[1])
                        {
                            case 0x01:
                                // Each of the four targets under 0x1E sends the 2-bit field of
                                // channel D38_D1 at bit position (n-1)*2. With a stored 0x9C,
                                // targets 1..4 send 0, 3, 1 and 2.
                                ToolkitDev.writeMcu(0xE3, 0xC7, 5, 0x01, ints[2], (DataCanbus.DATA[U_CARINF_D38_D1_B70]>>0) & 0x03, 0x00, 0x00);
                                break;
                            case 0x02:
                                ToolkitDev.writeMcu(0xE3, 0xC7, 5, 0x02, ints[2], (DataCanbus.DATA[U_CARINF_D38_D1_B70]>>2) & 0x03, 0x00, 0x00);
                                break;
                            case 0x03:
                                ToolkitDev.writeMcu(0xE3, 0xC7, 5, 0x03, ints[2], (DataCanbus.DATA[U_CARINF_D38_D1_B70]>>4) & 0x03, 0x00, 0x00);
                                break;
                            case 0x04:
                                ToolkitDev.writeMcu(0xE3, 0xC7, 5, 0x04, ints[2], (DataCanbus.DATA[U_CARINF_D38_D1_B70]>>6) & 0x03, 0x00, 0x00);
                                break;
                        }
                        break;
                    case 0x1F:
                        switch(ints[1])
                        {
                            case 0x01:
                                // Groups 1..6 of frame 0x3A are handled alike. If the group's last
                                // byte is 2, ints[2]==1 sends 0x01 and anything else sends 0x00,
                                // each followed by that byte.
                                if(DataCanbus.DATA[U_CARINF_D3A_T1_D3_B70] == 0x02)
                                {
                                    if(ints[2] == 0x01)
                                        ToolkitDev.writeMcu(0xE3, 0xC9, 3, 0x01, 0x01, DataCanbus.DATA[U_CARINF_D3A_T1_D3_B70]);
                                    else
                                        ToolkitDev.writeMcu(0xE3, 0xC9, 3, 0x01, 0x00, DataCanbus.DATA[U_CARINF_D3A_T1_D3_B70]);
                                }
                                else
                                {
                                    // When the group's last byte is not 2, only ints[2]==1 sends.
                                    // It sends 0x01 if the group's middle byte or D0 is 0, else
                                    // 0x00, and any other ints[2] sends nothing.
                                    if(ints[2] == 0x01)
                                    {
                                        if(DataCanbus.DATA[U_CARINF_D3A_T1_D2_B70] == 0x00 || DataCanbus.DATA[U_CARINF_D3A_D0_B70] == 0x00)
                                            ToolkitDev.writeMcu(0xE3, 0xC9, 3, 0x01, 0x01, DataCanbus.DATA[U_CARINF_D3A_T1_D3_B70]);
                                        else
                                            ToolkitDev.writeMcu(0xE3, 0xC9, 3, 0x01, 0x00, DataCanbus.DATA[U_CARINF_D3A_T1_D3_B70]);
                                    }
                                }
                                break;
                            case 0x02:
                                if(DataCanbus.DATA[U_CARINF_D3A_T2_D3_B70] == 0x02)
                                {
                                    if(ints[2] == 0x01)
                                        ToolkitDev.writeMcu(0xE3, 0xC9, 3, 0x02, 0x01,DataCanbus.DATA[U_CARINF_D3A_T2_D3_B70]);
                                    else
                                        ToolkitDev.writeMcu(0xE3, 0xC9, 3, 0x02, 0x00,DataCanbus.DATA[U_CARINF_D3A_T2_D3_B70]);
                                }
                                else
                                {
                                    if(ints[2] == 0x01)
                                    {
                                        if(DataCanbus.DATA[U_CARINF_D3A_T2_D2_B70] == 0x00 || DataCanbus.DATA[U_CARINF_D3A_D0_B70] == 0x00)
                                            ToolkitDev.writeMcu(0xE3, 0xC9, 3, 0x02, 0x01,DataCanbus.DATA[U_CARINF_D3A_T2_D3_B70]);
                                        else
                                            ToolkitDev.writeMcu(0xE3, 0xC9, 3, 0x02, 0x00,DataCanbus.DATA[U_CARINF_D3A_T2_D3_B70]);
                                    }
                                }
                                break;
                            case 0x03:
                                if(DataCanbus.DATA[U_CARINF_D3A_T3_D3_B70] == 0x02)
                                {
                                    if(ints[2] == 0x01)
                                        ToolkitDev.writeMcu(0xE3, 0xC9, 3, 0x03, 0x01, DataCanbus.DATA[U_CARINF_D3A_T3_D3_B70]);
                                    else
                                        ToolkitDev.writeMcu(0xE3, 0xC9, 3, 0x03, 0x00, DataCanbus.DATA[U_CARINF_D3A_T3_D3_B70]);
                                }
                                else
                                {
                                    if(ints[2] == 0x01)
                                    {
                                        if(DataCanbus.DATA[U_CARINF_D3A_T3_D2_B70] == 0x00 || DataCanbus.DATA[U_CARINF_D3A_D0_B70] == 0x00)
                                            ToolkitDev.writeMcu(0xE3, 0xC9, 3, 0x03, 0x01, DataCanbus.DATA[U_CARINF_D3A_T3_D3_B70]);
                                        else
                                            ToolkitDev.writeMcu(0xE3, 0xC9, 3, 0x03, 0x00, DataCanbus.DATA[U_CARINF_D3A_T3_D3_B70]);
                                    }
                                }
                                break;
                            case 0x04:
                                if(DataCanbus.DATA[U_CARINF_D3A_T4_D3_B70] == 0x02)
                                {
                                    if(ints[2] == 0x01)
                                        ToolkitDev.writeMcu(0xE3, 0xC9, 3, 0x04, 0x01, DataCanbus.DATA[U_CARINF_D3A_T4_D3_B70]);
                                    else
                                        ToolkitDev.writeMcu(0xE3, 0xC9, 3, 0x04, 0x00, DataCanbus.DATA[U_CARINF_D3A_T4_D3_B70]);
                                }
                                else
                                {
                                    if(ints[2] == 0x01)
                                    {
                                        if(DataCanbus.DATA[U_CARINF_D3A_T4_D2_B70] == 0x00 || DataCanbus.DATA[U_CARINF_D3A_D0_B70] == 0x00)
                                            ToolkitDev.writeMcu(0xE3, 0xC9, 3, 0x04, 0x01, DataCanbus.DATA[U_CARINF_D3A_T4_D3_B70]);
                                        else
                                            ToolkitDev.writeMcu(0xE3, 0xC9, 3, 0x04, 0x00, DataCanbus.DATA[U_CARINF_D3A_T4_D3_B70]);
                                    }
                                }
                                break;
                            case 0x05:
                                if(DataCanbus.DATA[U_CARINF_D3A_T5_D3_B70] == 0x02)
                                {
                                    if(ints[2] == 0x01)
                                        ToolkitDev.writeMcu(0xE3, 0xC9, 3, 0x05, 0x01, DataCanbus.DATA[U_CARINF_D3A_T5_D3_B70]);
                                    else
                                        ToolkitDev.writeMcu(0xE3, 0xC9, 3, 0x05, 0x00, DataCanbus.DATA[U_CARINF_D3A_T5_D3_B70]);
                                }
                                else
                                {
                                    if(ints[2] == 0x01)
                                    {
                                        if(DataCanbus.DATA[U_CARINF_D3A_T5_D2_B70] == 0x00 || DataCanbus.DATA[U_CARINF_D3A_D0_B70] == 0x00)
                                            ToolkitDev.writeMcu(0xE3, 0xC9, 3, 0x05, 0x01, DataCanbus.DATA[U_CARINF_D3A_T5_D3_B70]);
                                        else
                                            ToolkitDev.writeMcu(0xE3, 0xC9, 3, 0x05, 0x00, DataCanbus.DATA[U_CARINF_D3A_T5_D3_B70]);
                                    }
                                }
                                break;
                            case 0x06:
                                if(DataCanbus.DATA[U_CARINF_D3A_T6_D3_B70] == 0x02)
                                {
                                    if(ints[2] == 0x01)
                                        ToolkitDev.writeMcu(0xE3, 0xC9, 3, 0x06, 0x01, DataCanbus.DATA[U_CARINF_D3A_T6_D3_B70]);
                                    else
                                        ToolkitDev.writeMcu(0xE3, 0xC9, 3, 0x06, 0x00, DataCanbus.DATA[U_CARINF_D3A_T6_D3_B70]);
                                }
                                else
                                {
                                    if(ints[2] == 0x01)
                                    {
                                        if(DataCanbus.DATA[U_CARINF_D3A_T6_D2_B70] == 0x00 || DataCanbus.DATA[U_CARINF_D3A_D0_B70] == 0x00)
                                            ToolkitDev.writeMcu(0xE3, 0xC9, 3, 0x06, 0x01, DataCanbus.DATA[U_CARINF_D3A_T6_D3_B70]);
                                        else
                                            ToolkitDev.writeMcu(0xE3, 0xC9, 3, 0x06, 0x00, DataCanbus.DATA[U_CARINF_D3A_T6_D3_B70]);
                                    }
                                }
                                break;
                            case 0x07:

                                // Target 7 ignores ints[2] and sends the opposite of D0's zero
                                // state. A stored D0 of 0 sends 0x01, and any other value sends
                                // 0x00.
                                if(DataCanbus.DATA[U_CARINF_D3A_D0_B70] == 0x00)
                                {
                                    ToolkitDev.writeMcu(0xE3, 0xC9, 3, 0x00, 0x01, 0x00);
                                }
                                else
                                {
                                   ToolkitDev.writeMcu(0xE3, 0xC9, 3, 0x00, 0x00, 0x00);
                                }
                                break;
                            case 0x08:

                                // Same 0x90 write shape as the countdown's 0x30 write. The 0x3A
                                // and 0x38 bytes match the onHandle cases of the same number.
                                ToolkitDev.writeMcu(0xE3, 0x90, 0x02, 0x3A, 0xFF);
                                break;

                            case 0x09:

                                ToolkitDev.writeMcu(0xE3, 0x90, 0x02, 0x38,0xff);
                                break;
                        }
                        break;
                }
                break;
        }
	}

//============================================== 车辆数据广播 ===========================================================
	/**
	 * 注册回调时回传该通道的当前数据
	 * @param ncc 回调
	 * @param field 第几个通道
	 */
	@Override
	public void register(IModuleCallback ncc, int field, int updateCode) throws RemoteException {
		// The range check keeps DataCanbus.DATA from being indexed outside 0..U_CNT_MAX-1. An
		// out-of-range field such as 53 or -1 is ignored and the callback gets nothing.
		if (field >= 0 && field < U_CNT_MAX) {
			// Sends the channel's current stored value at once, wrapped in a one-element array
			// like every update from onHandle.
			ModuleCallbackList.update(ncc,field,new int[]{DataCanbus.DATA[field]});
		}
	}

	/* 
	 * 此车型不提供数据, 返回 null
	 */
	@Override
	public ModuleObject get(int arg0, int[] ints, float[] values, String[] strings) throws RemoteException {
		// Always returns null, whatever arguments are passed.
		return null;
	}
	/*********************************** 内置函数区 (禁止修改) *********************************************/
}

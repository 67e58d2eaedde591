/*
 * Turns one car's CAN-bus frames into shared canbus data slots, key events, outside temperature
 * and a version string, and sends MCU commands back. onHandle switches on the frame id at
 * datas[start], reads the payload from start+2 onward and publishes through HandlerCanbus.update,
 * using either shared slot numbers or this class's own slots from 98 up. in() registers the ACC
 * and app-id listeners and out() removes them and stops the one-second tick. State carries across
 * frames: the last pressed key rows let a release frame send the matching key, carairui from frame
 * 0x0C decides how frame 0x0E is read, and carstate from frame 0x01 opens the car info screen.
 */
package module.canbus;

import android.content.Intent;
import android.os.RemoteException;
import android.os.SystemProperties;

import app.App;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import java.io.UnsupportedEncodingException;

import module.bt.DataBt;
import module.canbus.analysis.HandlerAnalysis;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0452_LZ_OUBao_Andela extends CanbusBase {
	/**
	 * Private slot ids run from 98 upward, each one more than the last, above the shared slot
	 * numbers such as 0 to 65 that onHandle writes directly; inserting a constant shifts every
	 * later id and U_CNT_MAX.
	 */
	public static final int	U_CARINFO_D01_D0_B7=98;//CARSTATE 
	public static final int	U_CARINFO_D01_D0_B64=U_CARINFO_D01_D0_B7+1;//CARSTATE 
	public static final int	U_CARINFO_D01_D0_B3=U_CARINFO_D01_D0_B64+1;//CARSTATE - 仪表设置调节标志 
	
	public static final int	U_CARINFO_D07_ALL_STR=U_CARINFO_D01_D0_B3+1;//ECO车型 
	
	public static final int	U_CARINFO_D0B_D0_B30=U_CARINFO_D07_ALL_STR+1;//可选配置 
	public static final int	U_CARINFO_D0B_ALL_STR=U_CARINFO_D0B_D0_B30+1;//可选配置 

	public static final int	U_CARINFO_D12_D0_D1=U_CARINFO_D0B_ALL_STR+1;
	public static final int	U_CARINFO_D12_D2_D3=U_CARINFO_D12_D0_D1+1;
	public static final int	U_CARINFO_D12_D4_B70=U_CARINFO_D12_D2_D3+1;
	public static final int	U_CARINFO_D12_D5_B70=U_CARINFO_D12_D4_B70+1;
	public static final int	U_CARINFO_D12_D6_B70=U_CARINFO_D12_D5_B70+1;
	public static final int	U_CARINFO_D12_D7_B70=U_CARINFO_D12_D6_B70+1;
	public static final int	U_CARINFO_D13_D0_D1_D2_D3=U_CARINFO_D12_D7_B70+1;
	public static final int	U_CARINFO_D13_D4_B70=U_CARINFO_D13_D0_D1_D2_D3+1;
	public static final int	U_CARINFO_D13_D5_D6_D7_D8=U_CARINFO_D13_D4_B70+1;
	public static final int	U_CARINFO_D13_D9_D10=U_CARINFO_D13_D5_D6_D7_D8+1;
	public static final int	U_CARINFO_D14_D0_D1_D2_D3=U_CARINFO_D13_D9_D10+1;
	public static final int	U_CARINFO_D14_D4_B70=U_CARINFO_D14_D0_D1_D2_D3+1;
	public static final int	U_CARINFO_D14_D5_D6_D7_D8=U_CARINFO_D14_D4_B70+1;
	public static final int	U_CARINFO_D14_D9_D10=U_CARINFO_D14_D5_D6_D7_D8+1;

	public static final int	U_CARINFO_D0C_D0_B7=U_CARINFO_D14_D9_D10+1;
	public static final int	U_CARINFO_D0C_D0_B6=U_CARINFO_D0C_D0_B7+1;
	public static final int	U_CARINFO_D0C_D0_B54=U_CARINFO_D0C_D0_B6+1;
	public static final int	U_CARINFO_D0C_STR1=U_CARINFO_D0C_D0_B54+1;
	public static final int	U_CARINFO_D0C_STR2=U_CARINFO_D0C_STR1+1;
	public static final int	U_CARINFO_D0C_STR3=U_CARINFO_D0C_STR2+1;
	public static final int	U_CARINFO_D0C_STR4=U_CARINFO_D0C_STR3+1;
	public static final int	U_CARINFO_D0C_STR5=U_CARINFO_D0C_STR4+1;
	public static final int	U_CARINFO_D0C_STR6=U_CARINFO_D0C_STR5+1;
	public static final int	U_CARINFO_D0C_BUTTON=U_CARINFO_D0C_STR6+1;

	/**
	 * One past the last private slot; register ignores update codes at or above it.
	 */
	public static final int	U_CNT_MAX	=U_CARINFO_D0C_BUTTON+1;

	/**
	 * Table row index of the last matched steering wheel key, so a release frame can send the key
	 * that was pressed; 0xFF means none is held.
	 */
	int TemCanKey = 0xFF;
	int TemCanKey2 = 0xFF;
	int CanKey = 0;
	
	/**
	 * Each row maps a CAN key code to the key code passed to HandlerAnalysis.keyEvent; codes 0x06
	 * and 0x07 still match here, but frame 0x0F handles them in their own call branches.
	 */
	int KeyCanKeyTable[][] = new int[][]{{ 0x01, 29},{ 0x02, 4},{ 0x03, 3},{ 0x04, 7},{ 0x05, 8},{ 0x06, 12}
			  ,{ 0x07, 2},{ 0x08, 30},{ 0x09, 31}};
	
	int CanKey2 = 0;
	
	/**
	 * Used for frame 0x0E only while carairui is 0.
	 */
	int KeyCanKeyTable2[][] = new int[][]{
			{ 0x01, 5},
			{ 0x0b, 29},
			{ 0x0e, 30},
			{ 0x0f, 31}
			};
	
	/**
	 * Last seen three-bit state from frame 0x01, kept so the car info screen opens on a change
	 * into 1 and not on every repeat.
	 */
	int carstate = 0;
	/**
	 * Bit 6 of frame 0x0C byte 2; selects how frame 0x0E is read.
	 */
	int carairui = 0;
	
	/**
	 * Starts at -1 so the first app-id notification always records the current id. When the app id
	 * moves away from 0x0d, the MCU gets the same 0x82 command with value 0x0A that the ACC tick
	 * sends.
	 */
	int AppIDPre = -1;
	Runnable mAppIDChange = new Runnable() {
		@Override
		public void run() {
			if (AppIDPre != DataMain.sAppId) {
				if (AppIDPre == 0x0d) {
					ToolkitDev.writeMcu(0xE3, 0x82, 0x01, 0x0A);
				}
				AppIDPre = DataMain.sAppId;
			}
		}
	};
	
	/**
	 * Countdown for the ACC tick; it is set to 5 and decremented before the test, so each arming
	 * sends on four ticks and stops on the fifth.
	 */
	int Recvflag=0;
	
	@Override
	public void in() {
		// Declares what this car supports: doors, air, outside temperature, no car UI and no
		// rotation.
		CANBUS_INFO.mAppShow = new String[] { 
				"com.valdetra.canbus"
		};
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistCarUI = 0;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistRotating = 0;
		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
		EventMain.NE_APP_ID.addNotify(mAppIDChange, 1);
	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		EventMain.NE_APP_ID.removeNotify(mAppIDChange);
		// Removing the tick here keeps it from firing after the module is unloaded.
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
	}
	
	Runnable mAccOnOff = new Runnable() {
		@Override
		public void run() {
			// Arming restarts the count at 5 even if a countdown is already running.
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
			Recvflag=5;
		}
	};
	
	// Resends the ACC state to the MCU on each tick until Recvflag runs out
	Runnable CONTROL_CAR_ACCON = new Runnable() {
		@Override
		public void run() {
			Recvflag--;
			if(Recvflag>0){
				ToolkitDev.writeMcu(0xE3, 0x81, 0x01, DataMain.sAccOn);
				
				// With ACC on, it also sends the 0xF1 command and, unless app 0x0d is current, the
				// 0x82 value 0x0A command.
				if(DataMain.sAccOn==1){
					ToolkitDev.writeMcu(0xE3, 0xF1, 0x01, 0x01);
					
					if (DataMain.sAppId != 0x0d) {
						ToolkitDev.writeMcu(0xE3, 0x82, 0x01, 0x0A);
					}
				}
				
			}else{
				// Stops the tick and resets the count for the next ACC event.
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag=5;
			}
			
		}
	};
	
	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
		// Code 0 sends ints[0] as the 0x82 value and code 1 as the 0x90 value; ints needs at least
		// one element, and other codes do nothing.
		switch (what) {
		case 0:{
			ToolkitDev.writeMcu(0xE3, 0x82, 0x01, ints[0]);
			break;
		}
		case 1:{
			ToolkitDev.writeMcu(0xE3, 0x90, 0x01, ints[0]);
			break;
		}
		default:
			break;
		}
	}

	@Override
	public ModuleObject get(int what, int[] ints, float[] floats,
			String[] strings) throws RemoteException {
		// No queries are answered; every request gets null.
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int updateCode, int flag)
			throws RemoteException {
		// Replies at once with the slot's current value from DataCanbus.DATA; an out-of-range code
		// gets no callback.
		if (updateCode >= 0 && updateCode < U_CNT_MAX) {
			ModuleCallbackList.update(cb, updateCode,
					new int[] { DataCanbus.DATA[updateCode] });
		}
	}

	@Override
	public void onHandle(byte[] datas, int start, int length) {
		// datas[start] is the frame id and payload bytes start at start+2; length counts from
		// start, so text decoding subtracts the bytes before its first character.
		switch (datas[start]) {
		case 0x01:{//D0_B3 CARSTATE - 仪表设置调节标志
			HandlerCanbus.update(U_CARINFO_D01_D0_B7, new int[]{(datas[start+2]>>7)&0x01});
			
			HandlerCanbus.update(U_CARINFO_D01_D0_B64, new int[]{(datas[start+2]>>4)&0x07});
			
			// Only a change into state 1 opens the screen, so repeated frames in state 1 don't
			// relaunch it.
			if(carstate!=((datas[start+2]>>4)&0x07)){
				carstate=((datas[start+2]>>4)&0x07);
				if(carstate==0x01){
					jumpCarBCInfo();
				}
			}
			
			HandlerCanbus.update(U_CARINFO_D01_D0_B3, new int[]{(datas[start+2]>>3)&0x01});
			
			break;
		}
		case 0x07:{//D7_ALL_STR ECO车型
			try {
				// Text from start+2 is decoded as UTF-16BE, two bytes per character.
				String tmp =new String(datas,start+2,length-2,"UTF-16BE");
				HandlerCanbus.update(U_CARINFO_D07_ALL_STR, new int[1], tmp);	
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			break;
		}
		case 0x08:{//AC状态
			// Bits of bytes 2 and 3 go to separate shared AC slots; the low nibble of byte 3 goes
			// to slot 21 as a value from 0 to 15.
			HandlerCanbus.update(10, new int[]{(datas[start+2]>>7)&0x01});
			HandlerCanbus.update(11, new int[]{(datas[start+2]>>6)&0x01});
			HandlerCanbus.update(12, new int[]{(datas[start+2]>>5)&0x01});
			HandlerCanbus.update(13, new int[]{(datas[start+2]>>4)&0x01});
			HandlerCanbus.update(52, new int[]{(datas[start+2]>>3)&0x01});
			HandlerCanbus.update(65, new int[]{(datas[start+2]>>1)&0x01});
			HandlerCanbus.update(18, new int[]{(datas[start+3]>>7)&0x01});
			HandlerCanbus.update(19, new int[]{(datas[start+3]>>6)&0x01});
			HandlerCanbus.update(20, new int[]{(datas[start+3]>>5)&0x01});
			HandlerCanbus.update(49, new int[]{(datas[start+3]>>4)&0x01});
			HandlerCanbus.update(21, new int[]{(datas[start+3]>>0)&0x0F});
			
			int LDriverTemp=datas[start+4]&0xff;			
			int RDriverTemp=datas[start+5]&0xff;
			
			// A system property swaps which byte feeds slot 28 and which feeds slot 27.
			boolean bRevers=SystemProperties.getBoolean("persist.fyt.reversetemp", false);
			
			if(bRevers){
				LDriverTemp=datas[start+5]&0xff;			
				RDriverTemp=datas[start+4]&0xff;
			}
			
			// 0x00 maps to -2 and 0xFF to -3; any other raw byte passes unchanged, so 0x20
			// publishes 32.
			if(LDriverTemp==0x00){//极低温 （Lo）
				HandlerCanbus.update(28, new int[]{-2});
			}else if(LDriverTemp==0xff){//极高温 （Hi）
				HandlerCanbus.update(28, new int[]{-3});
			}else{
				HandlerCanbus.update(28, new int[]{LDriverTemp});
			}
			
			if(RDriverTemp==0x00){//极低温 （Lo）
				HandlerCanbus.update(27, new int[]{-2});
			}else if(RDriverTemp==0xff){//极高温 （Hi）
				HandlerCanbus.update(27, new int[]{-3});
			}else{
				HandlerCanbus.update(27, new int[]{RDriverTemp});
			}
			
			HandlerCanbus.update(37, new int[]{(datas[start+6]>>0)&0x01});
			
			break;
		}
		case 0x0B://BCInfo - D0
		{
			// The low nibble of byte 3 is published, and text starts at start+4.
			HandlerCanbus.update(U_CARINFO_D0B_D0_B30, new int[]{(datas[start+3]>>0)&0x0F});
			
			try {
				String tmp =new String(datas,start+4,length-4,"UTF-16BE");	
				HandlerCanbus.update(U_CARINFO_D0B_ALL_STR, new int[1], tmp);	
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			break;
		}
		case 0x0c://行车记录
		{
			// Stored before the frame is parsed so that later 0x0E frames are read in the mode it
			// selects.
			carairui=(datas[start+2]>>6)&0x01;
			HandlerCanbus.update(U_CARINFO_D0C_D0_B7, new int[]{(datas[start+2]>>7)&0x01});
			HandlerCanbus.update(U_CARINFO_D0C_D0_B6, new int[]{(datas[start+2]>>6)&0x01});
			HandlerCanbus.update(U_CARINFO_D0C_D0_B54, new int[]{(datas[start+2]>>4)&0x03});
			
			// If decoding fails, lines are published with empty text.
			String tmp="";
			try {
				tmp = new String(datas,start+4,length-4,"UTF-16BE");	
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			int temp1 = (datas[start+2]>>4)&0x03;
			switch (datas[start+2]&0x0F) {
			case 0x00:{
				HandlerCanbus.update(U_CARINFO_D0C_STR1, new int[]{temp1}, tmp);
				break;
			}case 0x01:{
				HandlerCanbus.update(U_CARINFO_D0C_STR2, new int[]{temp1}, tmp);
				break;
			}case 0x02:{
				HandlerCanbus.update(U_CARINFO_D0C_STR3, new int[]{temp1}, tmp);
				break;
			}case 0x03:{
				HandlerCanbus.update(U_CARINFO_D0C_STR4, new int[]{temp1}, tmp);
				break;
			}case 0x04:{
				HandlerCanbus.update(U_CARINFO_D0C_STR5, new int[]{temp1}, tmp);
				break;
			}case 0x05:{
				HandlerCanbus.update(U_CARINFO_D0C_STR6, new int[]{temp1}, tmp);
				break;
			}case 0x06:{
				// clear all list lines
				HandlerCanbus.update(U_CARINFO_D0C_STR1, new int[1], "");
				HandlerCanbus.update(U_CARINFO_D0C_STR2, new int[1], "");
				HandlerCanbus.update(U_CARINFO_D0C_STR3, new int[1], "");
				HandlerCanbus.update(U_CARINFO_D0C_STR4, new int[1], "");
				HandlerCanbus.update(U_CARINFO_D0C_STR5, new int[1], "");
				HandlerCanbus.update(U_CARINFO_D0C_STR6, new int[1], "");
				break;
			}
			default:
				break;
			}
			
			break;
		}
		case 0x0e:{
			// (E: 14) 空调按键
			if(carairui==1){
				// Byte 3 is the high byte and byte 2 the low one, so bytes 0x05 and 0x01 publish
				// 0x0105, which is 261.
				HandlerCanbus.update(U_CARINFO_D0C_BUTTON, new int[]{(datas[start+3]<<8&0xff00)|(datas[start+2]&0xff)});
			}else{
				int canKey = (int) datas[start+2];
				int value = (int) datas[start+3];
				CanKey2 = 0xff & canKey;
				int i = 0;
				// When the code isn't found, the loop leaves i equal to the table length, so a
				// press sends nothing; TemCanKey2 changes only on a match.
				for (i = 0; i < KeyCanKeyTable2.length; i++) {
					if (CanKey2 == KeyCanKeyTable2[i][0]) {
						if (CanKey2 != 0)
							TemCanKey2 = i;
						break;
					}
				}

				// Value 1 sends a press for the matched row; value 0 sends a release for the
				// remembered row whatever code came with it, then clears it. Other values are
				// ignored. For example, 0x0b pressed sends key 29 press, and the next release
				// sends key 29 release.
				if ((0xff & value) == 1) // 按下
				{
					if (i < KeyCanKeyTable2.length) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable2[i][1], 0);
					}

				} else if ((0xff & value) == 0)// 松开
				{
					if (TemCanKey2 < KeyCanKeyTable2.length
							&& TemCanKey2 != 0xFF) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable2[TemCanKey2][1],
								1);
					}
					TemCanKey2 = 0xFF;
				}
			}
			break;
		}
		case 0x0f://方向盘按键
		{
			int canKey = (int) datas[start + 2];
			int value = (int) datas[start + 3];
			CanKey = 0xff & canKey;
			int i = 0;
			for (i = 0; i < KeyCanKeyTable.length; i++) {
				if (CanKey == KeyCanKeyTable[i][0]) {
					if (CanKey != 0)
						TemCanKey = i;
					break;
				}
			}

			// The two call keys act on press only and send press and release together, choosing
			// the key from the Bluetooth phone state.
			switch (CanKey) {
			case 0x6: // 方向盘接电话
			{
				if ((0xff & value) == 1) {
					// Phone states 3, 4 and 5 send key 12; any other state sends key 21.
					switch (DataBt.sPhoneState) {
					case 3: // 通话中
					case 4: // 呼出
					case 5: // 呼入
						HandlerAnalysis.keyEvent(12, 0);
						HandlerAnalysis.keyEvent(12, 1);
						break;
					default:
						HandlerAnalysis.keyEvent(21, 0);
						HandlerAnalysis.keyEvent(21, 1);
						break;
					}
				}

			}
				break;
			case 0x7:// 方向盘挂电话
			{
				if ((0xff & value) == 1) {
					// States 3 and 5 send key 26, state 4 sends key 18, and any other state sends
					// key 2.
					switch (DataBt.sPhoneState) {
					case 3:// 通话中
					case 5:
						HandlerAnalysis.keyEvent(26, 0);
						HandlerAnalysis.keyEvent(26, 1);
						break;
					case 4:
						HandlerAnalysis.keyEvent(18, 0);
						HandlerAnalysis.keyEvent(18, 1);
						break;
					default:
						HandlerAnalysis.keyEvent(2, 0);
						HandlerAnalysis.keyEvent(2, 1);
						break;
					}
				}
			}
				break;
			default:// 其他按键
			{
				if ((0xff & value) == 1) // 按下
				{
					// Same press and release pairing as frame 0x0E, using TemCanKey.
					if (i < KeyCanKeyTable.length) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
					}

				} else if ((0xff & value) == 0)// 松开
				{
					if (TemCanKey < KeyCanKeyTable.length
							&& TemCanKey != 0xFF) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
					}
					TemCanKey = 0xFF;
				}
			}
				break;
			}
		}
			break;
		case 0x11:{//室外温度
			// Bytes 2 and 3 form a big-endian 16-bit two's-complement value, and the result is
			// 1000 plus five times that value. 0x0014 gives 1100, and 0xFFEC (-20) gives 1000 -
			// 100 = 900.
			int intData = (datas[start+2]<<8&0xff00)|(datas[start+3]&0xff);
			int temp=0;
			
			if((intData&0x8000)!=0){
				temp=(65536-intData)*5;
				
				temp=100*10-temp;
			}else{
				temp=100*10+intData*5;
			}
			HandlerMain.tempOut(temp);
			
			break;
		}
		case 0x12:{
			// Two-byte fields are big-endian with the lower-offset byte high, and single bytes are
			// read as 0 to 255.
			HandlerCanbus.update(U_CARINFO_D12_D0_D1, new int[]{(datas[3+start]&0xff) | ((datas[2+start]&0xff)<<8)});//ENGINE 发动机转速
			HandlerCanbus.update(U_CARINFO_D12_D2_D3, new int[]{(datas[5+start]&0xff) | ((datas[4+start]&0xff)<<8)});//ENGINE 车速
			HandlerCanbus.update(U_CARINFO_D12_D4_B70, new int[]{datas[6+start]&0xff});//ENGINE 中控温度
			HandlerCanbus.update(U_CARINFO_D12_D5_B70, new int[]{datas[7+start]&0xff});//ENGINE 低档耗油
			HandlerCanbus.update(U_CARINFO_D12_D6_B70, new int[]{datas[8+start]&0xff});//ENGINE 低档SOC
			HandlerCanbus.update(U_CARINFO_D12_D7_B70, new int[]{datas[9+start]&0xff});//ENGINE 油量
			break;
		}
		case 0x13:{
			// Four bytes from offset 2 form a big-endian int; if byte 2 is 0x80 or more, the
			// published value is negative.
			HandlerCanbus.update(U_CARINFO_D13_D0_D1_D2_D3, new int[]{(datas[5+start]&0xff) | ((datas[4+start]&0xff)<<8)
																|((datas[3+start]&0xff)<<16) | ((datas[2+start]&0xff)<<24)});//ENGINE
																												//累计行驶里程
			HandlerCanbus.update(U_CARINFO_D13_D4_B70, new int[]{datas[6+start]&0xff});//ENGINE 电池温度
			HandlerCanbus.update(U_CARINFO_D13_D5_D6_D7_D8, new int[]{(datas[10+start]&0xff) | ((datas[9+start]&0xff)<<8)
																|((datas[8+start]&0xff)<<16) | ((datas[7+start]&0xff)<<24)});//ENGINE
																													//剩余行驶里程
			HandlerCanbus.update(U_CARINFO_D13_D9_D10, new int[]{(datas[12+start]&0xff) | ((datas[11+start]&0xff)<<8)});//ENGINE 平均电耗
			break;
		}
		case 0x14:{
			// Same big-endian layout as frame 0x13: 32-bit fields at offsets 2 and 7, a byte at 6
			// and a 16-bit field at 11.
			HandlerCanbus.update(U_CARINFO_D14_D0_D1_D2_D3, new int[]{(datas[5+start]&0xff) | ((datas[4+start]&0xff)<<8)
						|((datas[3+start]&0xff)<<16) | ((datas[2+start]&0xff)<<24)});//ENGINE 当前电耗
			HandlerCanbus.update(U_CARINFO_D14_D4_B70, new int[]{datas[6+start]&0xff});//ENGINE 制冷剂温度
			HandlerCanbus.update(U_CARINFO_D14_D5_D6_D7_D8, new int[]{(datas[10+start]&0xff) | ((datas[9+start]&0xff)<<8)
					|((datas[8+start]&0xff)<<16) | ((datas[7+start]&0xff)<<24)});//ENGINE 累计耗油量
			HandlerCanbus.update(U_CARINFO_D14_D9_D10, new int[]{(datas[12+start]&0xff)| ((datas[11+start]&0xff)<<8)});//ENGINE
																														//平均油耗

			break;
		}
		
		case 0x24:{
			int mem = datas[start+2]&0xFF;
			// Byte 2 values of 0x80 or more go to HandguijNew5 and lower values to HandguijNew2.
			if(mem >= 0x80){//外后视镜折叠
				HandlerCanbus.HandguijNew5(datas[start+2], 0, 128, true, 50);
			}else//外后视镜加热
				HandlerCanbus.HandguijNew2(datas[start+2], 0, 0, 50);
			break;
		}
		case 0x25:{
			// With the driver on the right, bits 7 and 6 swap between slots 2 and 1.
			if(DataCanbus.sDriverOnRight==0){
				HandlerCanbus.update(2, new int[]{(datas[start+2]>>7)&0x01});//D0_B7
				HandlerCanbus.update(1, new int[]{(datas[start+2]>>6)&0x01});//D0_B6
			}else{
				HandlerCanbus.update(2, new int[]{(datas[start+2]>>6)&0x01});//D0_B6
				HandlerCanbus.update(1, new int[]{(datas[start+2]>>7)&0x01});//D0_B7
			}
			HandlerCanbus.update(3, new int[]{(datas[start+2]>>4)&0x01});//D0_B4
			HandlerCanbus.update(4, new int[]{(datas[start+2]>>5)&0x01});//D0_B5
			HandlerCanbus.update(5, new int[]{(datas[start+2]>>3)&0x01});//D0_B3
			HandlerCanbus.update(0, new int[]{(datas[start+2]>>2)&0x01});//D0_B2
			break;
		}
		case 0x71:{
			// Model 0x09 adds one part and variants 0x00 to 0x02 add another; other values add
			// nothing to the string.
			String CanbusVer = "LZ_";
			switch (datas[start+2]&0xff) {
			case 0x09:
				CanbusVer+="Oubao_";
				break;
			default:
				break;
			}
			
			
			switch (datas[start+3]&0xff) {
			case 0x00:
				CanbusVer+="All_";	
				break;
			case 0x01:
				CanbusVer+="Astra_";	
				break;
			case 0x02:
				CanbusVer+="Andela_";	
				break;
			}
			
			// Each nibble of bytes 4 to 6 prints as a decimal number, so a nibble over 9 prints
			// two digits, as in 0x1A printing "110". The three bytes at start+8 are decoded with
			// the platform default charset.
			CanbusVer+="20"+((datas[start+4]>>4)&0x0F)
			+((datas[start+4]>>0)&0x0F)+"."
			+((datas[start+5]>>4)&0x0F)
			+((datas[start+5]>>0)&0x0F)+"."
			+((datas[start+6]>>4)&0x0F)
			+((datas[start+6]>>0)&0x0F)+"_V"
			+(new String(datas,start+8,3));
			
			HandlerCanbus.canbusVer(CanbusVer);
	  		break;
		}
		default:
			break;
		}
	}
	/**
	 * Opens the canbus app's car info activity unless it is already on top; FLAG_ACTIVITY_NEW_TASK
	 * is needed because the start comes from the application context. Any exception, including one
	 * from the top-activity lookup, is only printed.
	 */
	private void jumpCarBCInfo(){
		try
		{
			String ActionAir="com.valdetra.carinfo.luz.oubao.Luz_Oubao_CarInfo";
			if (!HandlerCanbus.getTopActivityName().equals(ActionAir))
			{
					Intent intent = new Intent();
					intent.setClassName("com.valdetra.canbus", ActionAir);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					App.getInstance().startActivity(intent);
			}
		}
		catch (Exception e1)
		{
					e1.printStackTrace();
		}
	
	}
}

/*
 * Adapts a UART-framed CAN protocol. When analysis runs on the server, in() initialises
 * CanbusTypeFYTA and starts two ticks. A 100 ms tick parses buffered bytes in onHandleAnalysis,
 * and a 500 ms tick sends a status frame through Car50msProc; out() stops both. onHandleAnalysis
 * finds frames by header, checks a 0xFF-minus-sum checksum, and passes the packet, rebuilt as
 * length, id and payload, to onHandle. onHandle turns key packets into press and release events
 * and sets CarKeyTurboFlag, which the periodic frame then reports.
 */
package module.canbus;

import android.os.RemoteException;
import android.view.KeyEvent;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.CanbusTypeFYTA;
import module.canbus.analysis.HandlerAnalysis;

import util.SharedPreferencesHelper;

public class CAR_0156_FYTA_ChangAnYiDong extends CanbusBase {
	/**
	 * Preferences keyed by the class's simple name; its tick is started in in() and stopped in
	 * out().
	 */
	private SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);

	private final int CAMERA_MODE = 1;
	/**
	 * Static, so every instance sees the last mode set.
	 */
	private static int mCameraMode;

	// CAN 按键码 -> 按键事件码
	int[][] KeyCanKeyTable = new int[][] { { 0x01, 8 },
			{ 0x02, 7 },
			{ 0x03, 12 },
			{ 0x04, 74 },
			{ 0x05, 39 },
			{ 0x06, 40 },
			{ 0x07, 41 },
			{ 0x08, 42 },
			{ 0x09, 43 },
			{ 0x0a, 44 },
			{ 0x0B, 45 },

			{ 0x0C, 4 },
			{ 0x0D, 3 },
			{ 0x0E, 54 },
			{ 0x0F, 64 },
			{ 0x10, 55 },
			{ 0x11, 25 },
			{ 0x12, 11 },
			{ 0x13, 65 },
			{ 0x14, 38 },
			{ 0x15, 58 },
			{ 0x16, 73 },
			{ 0x17, 66 },
			{ 0x18, 22 },
			{ 0x19, 75 },
			{ 0x1A, 3 },
			{ 0x1B, 4 },
			{ 0x1C, 28 },
			{ 0x1D, 27 },
	};

	@Override
	public void in() {

		mSph.addTick();
		// Runs before the feature flags are set and sends the stored mode, or 0 when none is
		// stored, to the MCU.
		setCameraMode(mSph.get(CAMERA_MODE, 0));

		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus", };
		CANBUS_INFO.mExistDoor = 0;
		CANBUS_INFO.mExistAir = 0;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistRotating = 0;

		// The parser and periodic frame only run when analysis is done on the server; out()
		// removes both ticks either way.
		if (DataCanbus.isAnalysisByServer()) {
			CanbusTypeFYTA.init();

			HandlerCanbus.add500msTick(mRequestData);
			HandlerAnalysis.add100msTick(mDaraPross);
		}
	}

	@Override
	public void out() {
		mSph.removeTick();

		HandlerCanbus.remove500msTick(mRequestData);
		HandlerAnalysis.remove100msTick(mDaraPross);
	}

	@Override
	public void cmd(final int what, final int[] args_0, final float[] args_1, final String[] args_2) throws RemoteException {
		switch (what) {

		case 1005: // 同步模式
			if (args_0 != null && args_0.length > 0) {
				// Clamped to 0-2 with no offset: -1 becomes 0 and 5 becomes 2. Null or empty args
				// are ignored.
				int state = args_0[0];
				if (state < 0) {
					state = 0;
				} else if (state > 2) {
					state = 2;
				}
				setCameraMode(state);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public ModuleObject get(final int what, final int[] args_0, final float[] args_1, final String[] args_2) throws RemoteException {
		return null;
	}

	/**
	 * Registers nothing and pushes no initial value to new callbacks.
	 */
	@Override
	public void register(final IModuleCallback callbackFun, final int updateCode, final int flag) throws RemoteException {
	}

	// Handle From Can ---Start
	@Override
	public void onHandle(byte[] buf, int off, int len) {
		if (!DataCanbus.isAnalysisByServer()) {
			return;
		}

		// buf[off] holds the packet length and buf[off+1] its id, as rebuilt by onHandleAnalysis.
		switch (buf[off + 1]) {
		case 0x01:
			//获取按键值
			CanKey  = ((buf[off + 2]& 0xFF)^(buf[off + 3]& 0xFF)^(buf[off + 4]& 0xFF)) & 0xFF;
			// The key code is the XOR of bytes 2-4, e.g. 0x03, 0x01, 0x00 gives 0x02, which maps
			// to event 7 and sets the turbo flag; any other code clears it.
			if (CanKey == 0x01 || CanKey == 0x02)
			{
				CarKeyTurboFlag = 1;
			}
			else{
				CarKeyTurboFlag = 0;
			}
			int i;
			for (i = 0; i < KeyCanKeyTable.length; i++) {
				if (CanKey == KeyCanKeyTable[i][0]) {
					if (CanKey != 0) {
						TemCanKey = i;
					}
					break;
				}
			}
			// An unmatched nonzero code sends nothing and leaves TemCanKey unchanged.
			if (CanKey != 0) {
				if (i < KeyCanKeyTable.length) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1],KeyEvent.ACTION_DOWN);
				}
			} else {
				// 255 marks no key held, so a release is sent once per press. TemCanKey starts at
				// 255, so a release before any press reports nothing.
				if (TemCanKey < KeyCanKeyTable.length && TemCanKey !=255 ) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1],KeyEvent.ACTION_UP);
				}
				TemCanKey=255;
			}
			break;

		default:
			break;
		}

	}
	
	/**
	 * Read by Car50msProc, so key codes 0x01/0x02 change the periodic frame until the next key
	 * packet.
	 */
	static int CarKeyTurboFlag  = 0;// 按键0x01/0x02按下标志
	/**
	 * Runs on each 500 ms tick via mRequestData. buf[1..4] get 0xF1, 3, 1 and the turbo flag,
	 * while buf[0] stays 0.
	 */
	static void Car50msProc(){
		byte sum = 0;
				   
		int []buf = new int[6];
		buf[1] = 0xf1;
		buf[2] = 3;
		buf[3] = 1;
		if(CarKeyTurboFlag == 1) {
			 buf[4] = 1;
		}
		else{
			buf[4] = 0;
		}
		for(byte i = 1;i < 5;i++) {
			sum += buf[i];
		}
		// The checksum is 0xFF minus the low byte of the sum: flag 0 gives sum 0xF5 and checksum
		// 0x0A, and flag 1 gives 0x09.
		buf[5]=((byte)(0xFF-(sum&0xFF)))&0xff;
		ToolkitDev.writeMcu(buf);
		}
	// Handle From Can ---End
	int CanKey = 255,TemCanKey = 255;
	
    /* 处理数据任务 */
    private Runnable mDaraPross =  new Runnable() {
            @Override
            public void run() {
                onHandleAnalysis();
            }
    };
    
    /* 500ms周期请求获取数据 */
    private Runnable mRequestData =  new Runnable() {
            @Override
            public void run() {
            	Car50msProc();
            }
    };
	
	@Override
	public void onHandleAnalysis() {
		// Parses at most one frame per call. A frame is length+2 bytes: header, length, id,
		// length-2 payload bytes, then the checksum.
		int UartPosn,UartTrueDatalength,UartAllDatalength,UartSum;
		UartAllDatalength = CanbusTypeFYTA.UartRecNumRead();
		// Seven bytes is the smallest complete frame, one with length 5.
		if (UartAllDatalength >= 7) {
			// A byte is dropped only when all three header checks fail together; if any one
			// matches, parsing proceeds.
			if ((CanbusTypeFYTA.UartRecPosNRead(0) != 0xf1) && (CanbusTypeFYTA.UartRecPosNRead(1) != 5) && (CanbusTypeFYTA.UartRecPosNRead(2) != 1)) {
				CanbusTypeFYTA.UartReceivePointerStart++;
				CanbusTypeFYTA.UartReceivePointerStart%= CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
			} else {
				UartTrueDatalength = CanbusTypeFYTA.UartRecPosNRead(1);
				int PackID = CanbusTypeFYTA.UartRecPosNRead(2);
				// A length too big for UartTempBuffer drops one byte to resync.
				if (UartTrueDatalength > CanbusTypeFYTA.UartTempBuffer.length) {
					CanbusTypeFYTA.UartReceivePointerStart++;
					CanbusTypeFYTA.UartReceivePointerStart %= CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
				} else if (UartTrueDatalength + 2 <= UartAllDatalength) {
					UartSum = CanbusTypeFYTA.UartRecPosNRead(0);
					UartSum += UartTrueDatalength;
					UartSum += PackID;
					// Payload goes to UartTempBuffer[2..]; afterwards UartPosn is length-2, so the
					// checksum is read at offset length+1.
					for (UartPosn =0; UartPosn < UartTrueDatalength - 2; UartPosn++) {
						CanbusTypeFYTA.UartTempBuffer[UartPosn + 2] = CanbusTypeFYTA.UartRecPosNRead(UartPosn + 3);
						UartSum += CanbusTypeFYTA.UartTempBuffer[UartPosn + 2];
					}
					// The rebuilt packet puts length and id first, the layout onHandle reads.
					CanbusTypeFYTA.UartTempBuffer[0] = (byte) UartTrueDatalength;
					CanbusTypeFYTA.UartTempBuffer[1] = (byte) PackID;
					UartSum = (0xff - (UartSum & 0xff)) & 0xff;
					
					// On a match the whole frame is consumed; on a mismatch only one byte is
					// skipped, so a real header inside it can still be found.
					if(UartSum == (CanbusTypeFYTA.UartRecPosNRead(UartPosn + 3) & 0xff)){
						onHandle(CanbusTypeFYTA.UartTempBuffer,0,UartTrueDatalength);
						CanbusTypeFYTA.UartReceivePointerStart = (CanbusTypeFYTA.UartReceivePointerStart+UartTrueDatalength+2);	
						CanbusTypeFYTA.UartReceivePointerStart %= CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
					}else{
						CanbusTypeFYTA.UartReceivePointerStart++;
						CanbusTypeFYTA.UartReceivePointerStart %= CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
					}
				}
			}
		}
	}

	// Handle To Can ---Start
	private void setCameraMode(int mode) {
		mCameraMode = mode;
		// -0x2D is the signed form of byte 0xD3. The mode is also published under data code 1013
		// and saved only when it changes.
		ToolkitDev.writeMcu(0xE3, 0x02, -0x2D, (byte) mCameraMode, 0x00);
        HandlerCanbus.update( 1013, new int[]{mode} );

		if (mSph.get(CAMERA_MODE, 0) != mCameraMode) {
			mSph.putDelay(CAMERA_MODE, mCameraMode);
		}
	}
	// Handle To Can ---End

}

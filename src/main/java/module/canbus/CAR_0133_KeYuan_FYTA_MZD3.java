/*
 * When the server does the analysis, polls a UART ring buffer every 100 ms and cuts it into
 * 0xAA-headed frames. Each frame's length and checksum are checked before it is copied into a temp
 * buffer and passed to onHandle. onHandle turns step-coded bytes into repeated volume or seek
 * calls, maps other key bytes through KeyCanKeyTable into press and release events, and forwards
 * steering-wheel bytes.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.CanbusTypeFYTA;
import module.canbus.analysis.HandlerAnalysis;
import module.main.HandlerMain;

public class CAR_0133_KeYuan_FYTA_MZD3 extends CanbusBase{
    
    /**
     * Key byte of the last 0x01 frame; 0 means release.
     */
    int CanKey = 255;
	int TemCanKey = 255;

	/**
	 * Rows are {key byte, keyEvent code} for key bytes 1 to 14.
	 */
	int[][] KeyCanKeyTable	=
    {	
        {1,25},{2, 5},{3, 54},{4, 1},{5, 6},{6, 38},{7, 32},{8, 33},{9, 55},{10, 3},{11, 4},{12, 28},{13, 27},{14, 12}
    };
    
	@Override
	public void onHandle(byte[] data, int start, int length) {
		// Every frame is ignored unless the server does the analysis.
		if (DataCanbus.isAnalysisByServer()) {
            switch (data[start + 1]) {
            case 0x01:  //按键数据
            {
				int Ttmpval = 0;
				// The low digit of these bytes is a repeat count from 1 to 5. 0x81 to 0x85 lack
				// bits 0x30 and use base 0x80 (volume up); 0xB1 to 0xB5 use base 0xB0
				// (canbusKeyFF). Example: 0xB3 % 0xB0 gives 3 calls.
				if(((data[start + 2] & 0xff)>= 0x81 && ((data[start + 2] & 0xff))<=0x85)||
                ((data[start + 2] & 0xff)>= 0xb1 && ((data[start + 2] & 0xff))<=0xb5)) //上键摁下
				{
					if(((data[start + 2]&0xff) & 0x30) != 0x00)Ttmpval = 0xB0; 
					else Ttmpval = 0x80;
					int c = ((data[start + 2]&0xff) % Ttmpval);
					if(Ttmpval == 0xB0) {
						for (int i = 0; i < c; i++) {
								HandlerAnalysis.canbusKeyFF(0);
						}
					} else {
						for (int i = 0; i < c; i++) {
							HandlerMain.mcuKeyVolUp();
						}
					}
				} 
				else if(((data[start + 2] & 0xff)>= 0x91 && ((data[start + 2] & 0xff))<=0x95)||
                ((data[start + 2] & 0xff)>= 0xa1 && ((data[start + 2] & 0xff))<=0xa5)) //下键摁下
				{
					// 0x91 to 0x95 have bit 0x10 and use base 0x90 (volume down); 0xA1 to 0xA5 use
					// base 0xA0 (canbusKeyFB). Example: 0x93 gives 3 volume-down calls.
					if(((data[start + 2]&0xff) & 0x10) != 0x00) Ttmpval = 0x90;
					else Ttmpval = 0xA0;
					int c = ((data[start + 2]&0xff) % Ttmpval);
					if(Ttmpval == 0xA0) {
						for (int i = 0; i < c; i++) {
							HandlerAnalysis.canbusKeyFB(0);
						}
					} else {
						for (int i = 0; i < c; i++) {
							HandlerMain.mcuKeyVolDown();
						}
					}
				}

				// The key byte itself marks press or release: nonzero presses its matched row, and
				// 0 releases the remembered row. Step bytes match no row, so they send no key
				// event.
				CanKey = data[start + 2] & 0xff; 
				int i;
				for(i = 0;i<KeyCanKeyTable.length; i++) {
					if(CanKey != KeyCanKeyTable[i][0]) continue;
					if(CanKey != 0) TemCanKey = i;
					break;
				}
				if(CanKey != 0) {
					if (i < KeyCanKeyTable.length) HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
				}
                else if (CanKey == 0) {
                    if((TemCanKey < KeyCanKeyTable.length) && (TemCanKey != 255)) {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                    }
                    TemCanKey = 255;
                }
			}
                break;
            case 0x02:// 方控盘
                // The steering-wheel byte is forwarded with 35.
                HandlerCanbus.HandguijNew7(data[start + 2],true, 35);
                break;
            }
        }
	}



	@Override
	public void in() {
		if (DataCanbus.isAnalysisByServer()) {
			CanbusTypeFYTA.init();
			// Polling runs only while the module is in and is removed in out().
			HandlerAnalysis.add100msTick(mDaraPross);
		}
	}
	@Override
	public void out() {
		if (DataCanbus.isAnalysisByServer()) {
			HandlerAnalysis.remove100msTick(mDaraPross);
		}
	}

	private Runnable mDaraPross = new Runnable() {
		
		@Override
		public void run() {
			onHandleAnalysis();
		}
	};

	@Override
	public void onHandleAnalysis() {
		// Number of buffered bytes; at least 4 are needed before a frame can be parsed.
		int lengT = CanbusTypeFYTA.UartRecNumRead() & 0xFF;
		if(lengT < 4) return;
		// Resyncs by dropping one byte at a time, wrapping at the buffer size, until 0xAA is at
		// the read start.
		if((CanbusTypeFYTA.UartRecPosNRead(0) & 0xFF) != 0xAA) {
			CanbusTypeFYTA.UartReceivePointerStart++;
			CanbusTypeFYTA.UartReceivePointerStart %=  CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
			return;
		}
		// Frame layout: 0xAA, type, lengS, lengS − 1 payload bytes and a checksum, lengS + 3 bytes
		// in all. Parsing waits until the whole frame is buffered.
		char lengtype = (char)CanbusTypeFYTA.UartRecPosNRead(1);
		int lengS = CanbusTypeFYTA.UartRecPosNRead(2);
		if(lengS + 3 > lengT) return;
		CanbusTypeFYTA.UartTempLeng = lengS + lengtype;
		// The checksum is seeded with lengS plus type; each payload byte replaces it with the
		// bitwise NOT of the running sum plus that byte. Example: for AA 01 03 x y c it computes
		// ~(~(4 + x) + y), and its low 8 bits must equal c.
		int checksum =  CanbusTypeFYTA.UartTempLeng;
		char i = 0;
		// The type goes to index 1, so onHandle's switch on data[start + 1] sees it; the payload
		// follows from index 2.
		CanbusTypeFYTA.UartTempBuffer[1] = (byte) lengtype;
		for( ; i < lengS - 1; i++) {
			CanbusTypeFYTA.UartTempBuffer[i + 2] = CanbusTypeFYTA.UartRecPosNRead(i + 3);
			checksum = ~(checksum + CanbusTypeFYTA.UartTempBuffer[i + 2]);
		}
		// On a checksum mismatch only the header byte is dropped, so the next pass rescans from
		// the following byte.
		if((checksum & 0xFF) != (CanbusTypeFYTA.UartRecPosNRead(i + 3) & 0xFF)) {
			CanbusTypeFYTA.UartReceivePointerStart++;
			CanbusTypeFYTA.UartReceivePointerStart %=  CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
			return;
		}
		onHandle(CanbusTypeFYTA.UartTempBuffer, 0, lengS);
		// Advances the read start by lengS + 3, the whole frame, wrapping at the buffer size.
		CanbusTypeFYTA.UartReceivePointerStart = (CanbusTypeFYTA.UartReceivePointerStart + lengS + 3) % CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
	}

	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
	}
	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts,
			String[] strs) throws RemoteException {
		return null;
	}
	@Override
	public void register(IModuleCallback callback, int updateCode, int update)
			throws RemoteException {
	}
}

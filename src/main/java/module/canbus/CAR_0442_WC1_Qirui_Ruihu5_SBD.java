/*
 * Builds and sends once a second a status frame to the MCU, packing volume, the current source,
 * radio band and frequency, the preset channel, a language bit and the local hour and minute. in()
 * starts the tick and out() stops it. onHandle reads the frame type but acts on none of its cases.
 */
package module.canbus;

import android.os.RemoteException;
import android.text.format.Time;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.main.DataMain;
import module.radio.DataRadio;
import module.sound.DataSound;

public class CAR_0442_WC1_Qirui_Ruihu5_SBD extends CanbusBase {
	
	@Override
	public void onHandle(byte[] carData, int dataOff, int length) {
		switch (carData[dataOff+1]) {
		case (byte) 0x01: {
			break;
		}
		case (byte) 0x05: {
			break;
		}
		case (byte) 0x06: {
			break;
		}
		case (byte) 0x08: {
			break;
		}
		case (byte) 0x15: {
			break;
		}
		default:
			break;
		}
	}
	
	private Runnable mCarDisNormal = new Runnable() {
		public void run() {
			CarDisNormal();
		}
	};
	// sends volume, radio band/frequency, language and time to the MCU
	static void CarDisNormal()
	{  
		// Ten payload bytes; the fixed header bytes 0x8 and 0x11 come first.
		int [] uMsg = new int[10]; 
		uMsg[0] = 0x8;
		uMsg[1]= 0x11;

		// Volume sits in the top five bits of byte 2; for example a volume of 10 gives
		// (10<<2)&0xF8 = 0x28. When muted or at zero it stays 0, leaving the low bits for the
		// source.
		if(1!=DataSound.sMuteSrc&&DataSound.sVolDst!=0 )
			uMsg[2] = (DataSound.sVolDst << 2)&0xF8; 
		else
			uMsg[2] &=7;

		switch(DataMain.sAppId)
		{
		// The low two bits of byte 2 mark the source: 0 for apps 8 and 9, 1 or 2 for radio band
		// groups, and 3 for any other app.
		case 8:
		case 9:
			break;
		case 1:
			// Bands 65536 to 65538 send the frequency as (sFreq-8750)/10 in bytes 6 and 7; for
			// example 10110 gives 136. Other bands send sFreq raw in bytes 4 and 5.
			if(0==DataRadio.sBand-65536||1==DataRadio.sBand-65536||2==DataRadio.sBand-65536)
			{
				uMsg[2] |= 1;
				int Data = DataRadio.sFreq - 8750;
				Data/=10;
				byte a = (byte)((Data>>8)&0xFF);
				byte b = (byte)(Data&0xFF);
				// The byte casts make values above 0x7F stored as negative ints; the final copy
				// casts to byte again, so the low 8 bits are unchanged.
				uMsg[6] = a;
				uMsg[7] = b;
			}else
			{
				uMsg[2] |= 2;	
				byte a = (byte)((DataRadio.sFreq>>8)&0xFF);
				byte b = (byte)(DataRadio.sFreq&0xFF);
				uMsg[4] = a;
				uMsg[5] = b;
			}
			uMsg[3] = (DataRadio.sChannel << 4)&0xF0;
			break;
		default:
			uMsg[2] |= 3;
			break;
		}

		switch(DataMain.sLanguage) 
		{
		case 1:
			break;
		default:
			// Byte 3 bit 0 is set for every language but 1, on top of the channel in its high
			// nibble.
			uMsg[3] |= 1;
			break;
		}
		Time now = new Time(Time.getCurrentTimezone());
		now.setToNow();
		byte a1 = (byte)now.hour;;
		byte a2 = (byte)now.minute;
		uMsg[8] = a1;
		uMsg[9] = a2;
		// The sent frame is 0xE3 followed by the 10 payload bytes.
		int [] mMsg = new int[11];
		mMsg[0] = 0xE3;
		for(int i = 0;i<10;i++)
		{
			mMsg[i+1] = (byte)uMsg[i];
		}
		ToolkitDev.writeMcu(mMsg);
	}
	
	@Override
	public void in() {
		CANBUS_INFO.mAppShow = null;
		CANBUS_INFO.mExistDoor = 0;
		CANBUS_INFO.mExistAir = 0;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistRotating = 0;
		HandlerCanbus.addSecondTick(mCarDisNormal);
	}

	@Override
	public void out() {
		HandlerCanbus.removeSecondTick(mCarDisNormal);
	}

	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int cmdCode, int moduleCode) throws RemoteException {
	}
}

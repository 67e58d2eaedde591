/*
 * Decodes frames from the car's CAN interface into key events, status bits, a brightness level, an
 * outside temperature and a version string, and sends the head unit's current source back to the
 * MCU. onHandle switches on the first byte of each frame and reads the payload from two bytes
 * later. in() hooks mAccOnOff to the ACC event, and hooks mCarDisNormal to a one-second tick and
 * to radio frequency, band and app-id events, so CarDisNormal rebuilds and resends its frame
 * whenever any of these fire. out() removes those hooks and the CONTROL_CAR_ACCON tick. CanKey and
 * TemCanKey persist between frames so that a release can be matched to the earlier press.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.dvd.DataDvd;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.DataRadio;
import module.radio.EventRadio;

import util.ModuleCallbackList;

public class CAR_0453_BG_Toyota_Alpha extends CanbusBase {
	/**
	 * Serves both as the top raw brightness step in frame 0x05 and as the exclusive upper bound on
	 * callback slots in register.
	 */
	public static final int U_CNT_MAX = 7;

	int CanKey = 0;
	// {CAN key code, key event code}
	int[][] KeyCanKeyTable = { 
			{1,12},
			{2,7},
			{3,8},
			{4,3},
			{5,35},
			{17,2},
			{18,4},
			{19,3},
			{20,18},
			{21,13},
			};
	/**
	 * Row index of the last pressed key, or 0xff when no press is pending; a release frame needs
	 * it because its key code 0 matches no row.
	 */
	int TemCanKey = 0xff;
	
	int Recvflag = 0;
	@Override
	public void onHandle(byte[] buf, int off, int len) {
		
		switch (buf[off]) {
		case (byte) 0x01:
			// Key code 0 means released; it matches no row, so the loop leaves i equal to the
			// table length.
			CanKey = buf[off+2] & 0x000000FF;
			int i = 0;
			for(i=0;i<KeyCanKeyTable.length;i++)
			{
				if(CanKey != KeyCanKeyTable[i][0])
					continue;
				else 
				{
					if(CanKey !=0)
						TemCanKey =i;
					break;
				}		
			}
			if(CanKey != 0)
			{
				// Codes missing from the table leave i at the table length, so nothing is sent and
				// TemCanKey keeps its earlier row.
				if(i<KeyCanKeyTable.length)
					HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
			}
			else
			{
				// key released: send the release for the last pressed key
				if(TemCanKey<KeyCanKeyTable.length && TemCanKey!=0xff)
				{
					HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
				}
				TemCanKey = 0xff;
			}
			break;
			
		case (byte) 0x04:
			// The byte is sign-extended, but each shift is masked to one bit, so bit 7 still reads
			// as 0 or 1.
			int save300 = buf[off+2];
			// When sDriverOnRight is nonzero, bits 7 and 6 swap slots 1 and 2; bits 5, 4 and 3 go
			// to slots 3, 4 and 5 either way.
			if(DataCanbus.sDriverOnRight == 0)
			{
				HandlerCanbus.update(1, new int[]{(save300>>7)&0x00000001});
				HandlerCanbus.update(2, new int[]{(save300>>6)&0x00000001});
			}
			else
			{
				HandlerCanbus.update(1, new int[]{(save300>>6)&0x00000001});
				HandlerCanbus.update(2, new int[]{(save300>>7)&0x00000001});
			}
			HandlerCanbus.update(3, new int[]{(save300>>5)&0x00000001});
			HandlerCanbus.update(4, new int[]{(save300>>4)&0x00000001});
			HandlerCanbus.update(5, new int[]{(save300>>3)&0x00000001});
			break;
			
		case (byte) 0x05:
			int nBright = 0;
			int nSrcBright = buf[off + 2]&0xFF;
			
			// Integer division scales a raw step to a percentage, e.g. 3 gives 300/7 = 42 and 7
			// gives 100; raw values above 7 exceed 100.
			nBright = nSrcBright * 100 / U_CNT_MAX;
			HandlerMain.brightLevelCmd(nBright);
			break;
		case (byte) 0x06:
			int Temperature = buf[off+2] & 0x000000FF;
			// Byte 3 equal to 1 selects the other formula and sets bit 28 on the result, e.g. raw
			// 10 gives 10*9+609 = 699 with bit 28 set; otherwise it gives 10*5+605 = 655.
			if((buf[off+3] & 0x000000FF)==1)
			{
				Temperature = Temperature*9+609;
				Temperature |=1<<28;
			}
			else
				Temperature = Temperature*5+605;
			HandlerMain.tempOut2(Temperature);
			break;
			
		case (byte) 0x71:
			String Canver="";
			if((buf[off+2] & 0x000000FF) == 23)
				Canver+="Toyota_Alpha_";
			else
				Canver+="Null"+buf[off+2]+"_";
			
			// Values of byte 3 other than 0, 1 or 2 add nothing here, so the BCD field follows
			// directly.
			if((buf[off+3] & 0x000000FF) == 0)
				Canver+="All_";
			else if((buf[off+3] & 0x000000FF) == 1)
				Canver+="149_";
			else if((buf[off+3] & 0x000000FF) == 2)
				Canver+="159_";
			
			// Bytes 4 to 6 are BCD, each read as high nibble times ten plus low nibble, e.g. 0x12
			// gives 12.
			Canver+="20"+((((buf[off+4] & 0x000000FF)>>4)&0x0000000F)*10 + (buf[off+4] & 0x0000000F))+"_";
			Canver+=((((buf[off+5] & 0x000000FF)>>4)&0x0000000F)*10 + (buf[off+5] & 0x0000000F))+"_";
			Canver+=((((buf[off+6] & 0x000000FF)>>4)&0x0000000F)*10 + (buf[off+6] & 0x0000000F))+"_";
			// The last three bytes are appended as signed decimal numbers with no separators.
			Canver+="V"+buf[off+8]+buf[off+9]+buf[off+10];
			HandlerCanbus.canbusVer(Canver);
			break;
		}
	}

	@Override
	public void in() {
		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
		
		HandlerAnalysis.add1STick(mCarDisNormal);
		EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
		EventRadio.NE_RADIO_BAND.addNotify( mCarDisNormal, 1);	
		EventMain.NE_APP_ID.addNotify(mCarDisNormal, 1);
		
		CANBUS_INFO.mAppShow = null;
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 0;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistParonama = 0;

	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
		
		HandlerAnalysis.remove1STick(mCarDisNormal);
		EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
		EventRadio.NE_RADIO_BAND.removeNotify(mCarDisNormal);
		EventMain.NE_APP_ID.removeNotify(mCarDisNormal);

	}

	/**
	 * On each ACC change, starts the CONTROL_CAR_ACCON tick with a budget of 5.
	 */
	Runnable mAccOnOff = new Runnable() {
		@Override
		public void run() {
			HandlerAnalysis.add1STick( CONTROL_CAR_ACCON );
			Recvflag = 5;
		}
	};
	
	Runnable CONTROL_CAR_ACCON = new Runnable()
	{
		@Override
		public void run() {
			// Counting down from 5 yields 4, 3, 2 and 1, so the ACC state is written on four
			// ticks; at 0 the tick removes itself and the counter resets for the next ACC change.
			Recvflag--; 
			if(Recvflag>0)
			{
				ToolkitDev.writeMcu( 0xE3, 0x81, 1, DataMain.sAccOn );
				if( DataMain.sAccOn == 1 )
				{
					// The extra write happens only while ACC is on.
					ToolkitDev.writeMcu( 0xE3, 0xF1, 1, 1 );
				}
			}
			else
			{
				HandlerAnalysis.remove1STick( CONTROL_CAR_ACCON );
				Recvflag = 5;
			}
		}
	};
	
	private Runnable mCarDisNormal = new Runnable(){
		@Override
		public void run() {
			CarDisNormal();
		}
	};

	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
	}

	@Override
	public ModuleObject get(int what, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int what, int arg1)
			throws RemoteException {
		// Sends the stored value of slot what to the new callback at once; slots outside 0 to 6
		// are ignored.
		if(what>=0 && what<U_CNT_MAX)
			ModuleCallbackList.update(cb, what, new int[]{DataCanbus.DATA[what]});
	}
	public static void CarDisNormal()
	{
		// Payload after the 0xE3 command byte is 0x82, 0x05, a mode byte and four data bytes; Java
		// zero-fills any byte a case does not set.
		int CarBuffer1[] = new int[7];  
		CarBuffer1[0] = 0x82;
		CarBuffer1[1] = 0x05;
		switch (DataMain.sAppId) {
		case 1: // RADIO
			CarBuffer1[2] = 0x01;
			int frq1 = DataRadio.sFreq;
			// Bands 0x10000, 0x10001 and 0x10002 send codes 0, 1 and 6 with the frequency divided
			// by 10; bands 0 and 1 send code 5 with it unchanged; any other band keeps code 0 and
			// the raw frequency.
			if(DataRadio.sBand == 0x10000 )
			{
				CarBuffer1[3] = 0x00;
				frq1 = (frq1 / 10);
			}
			else if(DataRadio.sBand == 0x10001 )
			{
				CarBuffer1[3] = 0x01;
				frq1 = (frq1 / 10);
			}
			else if(DataRadio.sBand == 0x10002 )
			{
				CarBuffer1[3] = 0x06;
				frq1 = (frq1 / 10);
			}
			else if(DataRadio.sBand == 0x00  )
				CarBuffer1[3] = 0x05;
			else if(DataRadio.sBand == 0x01  )
				CarBuffer1[3] = 0x05;
			
			
			CarBuffer1[4] = 0x00;
			// Splits the frequency into high and low bytes, e.g. 9850 on band 0x10000 becomes 985,
			// sent as 0x03 and 0xD9.
			CarBuffer1[5] = frq1>>8 & 0x00FF;
			CarBuffer1[6] = frq1 & 0x00FF;
			break;
		case 3:
		case 8:
		case 10:
			CarBuffer1[2] = 0x02;
			CarBuffer1[3] = 0x00;
			CarBuffer1[4] = DataMain.sTrack;
			CarBuffer1[5] = 0x00;
			CarBuffer1[6] = 0x00;		
			break;
		case 4:
			CarBuffer1[2] = 0x02;
			CarBuffer1[3] = 0x00;
			CarBuffer1[4] = DataDvd.sPlayTrack;
			CarBuffer1[5] = 0x00;
			CarBuffer1[6] = 0x00;
			break;
		default:
			// Any other app id sends mode 0x0F with all data bytes 0.
			CarBuffer1[2] = 0x0F;
			break;
		}
		// Applied after the switch, so ACC off forces mode 0 even though the data bytes set above
		// stay.
		if(DataMain.sAccOn == 0)
			CarBuffer1[2] = 0x00;

		int CarBuffer[] = new int[8];
		CarBuffer[0] = 0xE3;
		for(int i = 0;i < CarBuffer1.length;i++)
			CarBuffer[i+1] = CarBuffer1[i];
		ToolkitDev.writeMcu(CarBuffer );
	}

}

/*
 * Receives 0x2E-framed panel frames, and for type 0x21 looks up the key code in KeyCanKeyTable and
 * reports a press or a release through HandlerAnalysis.keyEvent. Outgoing commands use the same
 * 0x2E start with an inverted-sum check byte. The constructor registers LAMPLET with EventMain, so
 * a change in DataMain.sLamplet is sent as 0x19 0x01 followed by the level.
 */
package plugins.devs;

import android.text.format.Time;
import android.util.Log;

import module.canbus.analysis.HandlerAnalysis;
import module.main.DataMain;
import module.main.EventMain;

import util.Print;

/**
 * bsp接收键值
 * */
public class PluginBBAKeyLZH extends BaseDevice<PluginBBAKeyLZH.Pack>{

	public PluginBBAKeyLZH(int canReceiveCmd, int canSendCmd) {
		super(canReceiveCmd, canSendCmd);
		pack = new Pack();
		pack.ready();
		EventMain.NE_LAMPLET_ON.addNotify(LAMPLET, 0);	
		Log.d("LG","PluginBBAKeyLZH");
	}

	@Override
	public void onHandle(int[] data) {
		Log.d("Device", "55  pannel data[0]:"+String.format("%2X ", data[0])+String.format(" data[1]:%2X ", data[1])+String.format("data[2]:%2X",data[2]));
		switch (data[0]) {		
		case 0x21:			
			int head = data[1];
			int k  = data[2];
			int i=0;
			// The loop stops at the matching row, so i is that row, or equals the table length
			// when nothing matches; TemCanKey remembers the row for releases.
			CanKey = (head & 0xff);
			for(i=0;i<KeyCanKeyTable.length;i++){
				if(CanKey == KeyCanKeyTable[i][0]){	
					if(CanKey != 0){
					TemCanKey = i;
					}
					break;
				}
			}
				
			// a zero second byte releases the last pressed key
			if(((k & 0xff) == 0)){
				if(i<=KeyCanKeyTable.length){	
					HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
				}	
				
			}else{
				// A non-zero second byte is a press with action 0; e.g. 21 03 01 presses key 81,
				// and a later 21 03 00 releases it with action 1.
				if(i<KeyCanKeyTable.length){				
					HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1],0);
				}				
			}	

			break;		

		default:
			break;
		}
	}

	@Override
	public void sendCommand(int... data) {
		int len=data==null?0:data.length;
		
		if(len!=0)
		{
			// Frame is 0x2E, the data, then the sum of the data XOR 0xFF; e.g. 19 01 05 sums to
			// 0x1F, giving 0xE0. A null or empty array sends nothing.
			int[] tmpByte=new int[len+2];
			int check=0;
			tmpByte[0]=0x2e;
			for (int i = 0; i < len; i++) {
				check=check+data[i];
				tmpByte[i+1]=data[i];
			}
			check=check^0xff;
			tmpByte[len+1]=(check);			

			Log.e("Device", "PluginBBAKeyLZH write serial:" + Print.hex(data, 0, data.length));	
			
			if(serial!=null)serial.write(tmpByte);
		}
	}

	public class Pack extends DataPack
	{
		final int[] headerData = new int[] { 0x2e };

		@Override
		public boolean checksum(int cksm)
		{
			int total;
			int remainder;
			total = 0;
			// Type and length bytes are counted with the payload; e.g. type 0x21, length 2,
			// payload 03 01 totals 0x27, so the expected check is 0xD8.
			total += type & 0xFF;
			total += len & 0xFF;

			for (int i = 0; i < len; i++)
			{
				total += data[i] & 0xFF;
			}

			remainder = total & 0xFF;
			remainder = (remainder ^ 0xff) & 0xFF;
			int dat = cksm & 0xFF;

			return dat == remainder;
		}

		@Override
		public int[] header()
		{
			return headerData;
		}

		@Override
		public boolean dataCount(int dataCount)
		{
			if (len == null)
			{
				// The length comes from the byte after the type, and it is read only while len is
				// unset.
				len = dataCount & 0xFF;
			}
			return len != null;
		}

		@Override
		public boolean typeBefore()
		{
			// Returns true without the base step and sets no fixed length, so the length byte
			// decides the frame size.
			return true;
		}
	}
	
	/**
	 * Last level sent; starting at 0xFF means the first run sends any level other than 0xFF.
	 */
	int D1 = 0xFF;
	
	final Runnable LAMPLET=new Runnable() {
		public void run() {
			int d=DataMain.sLamplet;
			if(D1 != d){
				D1=d;
				sendCommand(0x19,0x01,D1);
			}
		}
	};
	
	int CanKey = 0x00;
	int TemCanKey;	
	/**
	 * Column 0 is the received key code; column 1 is the number passed to keyEvent.
	 */
	int[][] KeyCanKeyTable ={
			//CanKey  key[0]
		{0x01,7},
		{0x02,8},
		{0x03,81},
		{0x04,80},
		{0x05,18},
		{0x06,12},
		{0x07,2},
		{0x08,5},
		{0x09,0},
		{0x0A,21},
		{0x0B,13},
		{0x0C,18},
		{0x0D,-1},
		{0x0E,-1},
		{0x0F,5},
		{0x10,11},
		{0x11,1},
		{0x12,55},
		{0x13,6},
		{0x14,82},
		{0x15,36},
		{0x16,25},
		{0x17,38},
		{0x18,55},
		{0x19,-1},
			
	};
	
	private Runnable mSendTime=new Runnable()
	{
		public void run()
		{
			Time mTime=new Time(Time.getCurrentTimezone());
			mTime.setToNow();
			
			// Year is stored as an offset from 2000, and month gets 1 added because Time.month
			// counts from zero.
			byte mLastYear=(byte) (mTime.year-2000);
			byte mLastMonth=(byte) (mTime.month+1);
			byte mLastDay=(byte) (mTime.monthDay);
			byte mLastHour=(byte) (mTime.hour);
			byte mLastminute=(byte) (mTime.minute);
			
			sendCommand(1,2,3,4);
		}
	};	
	
}

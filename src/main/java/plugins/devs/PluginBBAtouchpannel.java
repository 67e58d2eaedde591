/*
 * Decodes 0x2E-framed panel frames: type 0x02 carries key codes that are translated through
 * KeyCanKeyTable into press and release events, and type 0x12 carries touch data that is only
 * logged. Frames are checked over type, length and payload, and sendCommand sends nothing.
 */
package plugins.devs;

import android.util.Log;

import module.canbus.analysis.HandlerAnalysis;

/**
 * bsp接收键值
 * */
public class PluginBBAtouchpannel extends BaseDevice<PluginBBAtouchpannel.Pack>{

	public PluginBBAtouchpannel(int canReceiveCmd, int canSendCmd) {
		super(canReceiveCmd, canSendCmd);
		pack = new Pack();
		pack.ready();		
	}

	@Override
	public void onHandle(int[] data) {
		Log.d("Device", "22  pannel data[0]:"+String.format("%2X ", data[0])+String.format(" data[1]:%2X ", data[1])+String.format("data[2]:%2X",data[2]));
		switch (data[0]) {		
		case 0x02:			
			int head = data[1];
			int k  = data[2];
			int i=0;
			// The loop stops at the matching row, so i equals the table length when nothing
			// matches; TemCanKey keeps the row of the last non-zero match for releases.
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
				// A non-zero second byte presses the matched key with action 0; e.g. 02 40 01
				// presses key 7, and 02 40 00 releases it.
				if(i<KeyCanKeyTable.length){				
					HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1],0);
				}				
			}	

			break;
			
		case 0x12://touch
		{			
			// State comes first, then x1, y1, x2, y2, each big-endian from two bytes; e.g.
			// data[2]=0x01 and data[3]=0x20 give x1=288.
			int state = data[1] & 0xff;
			int x1 = (data[2 ] & 0xff)<<8 | (data[3] & 0xff);
			int y1 = (data[4 ] & 0xff)<<8 | (data[5] & 0xff);			
			int x2 = (data[6 ] & 0xff)<<8 | (data[7] & 0xff);
			int y2 = (data[8 ] & 0xff)<<8 | (data[9] & 0xff);	
		

			Log.d("Device", "touch state ="+String.format("%2X ", state)+ String.format(" x1=%2X ", x1) + String.format(" y1=%2X", y1) + String.format(" x2=%2X", x2) + String.format(" y2=%2X", y2) );			
		}
		break;	
		default:
			break;
		}
	}

	@Override
	public void sendCommand(int... data) {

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
			// Type and length bytes are counted with the payload, then the low byte is inverted;
			// e.g. a total of 0x27 expects 0xD8.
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
				// The length is read from the byte after the type, and only while len is unset.
				len = dataCount & 0xFF;
			}
			return len != null;
		}

		@Override
		public boolean typeBefore()
		{
			return true;
		}
	}
	
	
	
	int CanKey = 0x00;
	int TemCanKey;	
	/**
	 * Column 0 is the received key code; column 1 is the number passed to keyEvent.
	 */
	int[][] KeyCanKeyTable ={		
		//CanKey  key[0]
		{0x10,21},
		{0x1E,18},
		{0x1F,1},
		{0x23,12},
		{0x26,2},
		{0x40,7},			
		{0x41,8},
		{0x42,3},
		{0x43,4},
		{0x44,-1},
		{0x45,79},
		{0x46,9},
		{0x47,6},
	    {0x49,4},
		{0x4B,5},
		{0x4D,29},
		{0x4E,-1},
	};
	
}

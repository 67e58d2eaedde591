/*
 * Decodes frames starting with 0x2e and, for type 0x03, hands byte 4 to HandlerCanbus with fixed
 * extra arguments. typeBefore is true, so data[0] is the frame type.
 */
package plugins.devs;

import module.canbus.HandlerCanbus;

public class PluginCommonXZM_Guij extends BaseDevice<PluginCommonXZM_Guij.Pack> {
	
	public PluginCommonXZM_Guij(int receicerId, int cmdid) {
		super(receicerId, cmdid);
		this.pack  = new Pack();
		this.pack.ready();
	}

	
	@Override
	public void onHandle(int[] data) {
		
		int dat;
		if (data.length < 1) {
			return;
		}
		switch(data[0]) {
		
		case 0x03:
			if (data.length < 5) {
				break;
			}
			dat = data[4];
			HandlerCanbus.HandguijOBDXZMNew5(dat,0,128,true,127);
		break;
		}

	}

	@Override
	public void sendCommand(int... data) {
		
	}

	public class Pack extends DataPack {
		final int [] headerData={0x2e};
		@Override
		public boolean checksum(int bite) {
			
			// The trailer is the inverted low byte of type plus len plus the payload: type 0x03,
			// len 1 and payload 0x05 sum to 9, so 0xF6 is expected.
			int checksum = ((type & 0xFF) + (len & 0xFF)) ;
			for (int i=0; i<len; i++) {
				checksum += (data[i] & 0xFF); 
			}

			return (bite & 0xFF) == ((checksum & 0xFF) ^ 0xFF);
		}

		@Override
		public int[] header() {
			
			return headerData;
		}

		@Override
		public boolean dataCount(int bite) {
			
			len = bite & 0xFF;
			
			return len != null;
			
		}

		@Override
		public boolean typeBefore() {
			return true;
		}
	}

	
}

/*
 * Decodes framed serial bytes for one vehicle: a 100 ms tick calls onHandleAnalysis, which takes
 * at most one checksummed frame from CanbusTypeFYTA's receive ring buffer. It repacks that frame
 * into UartTempBuffer as length, type and data, then hands it to onHandle. onHandle turns type 1
 * frames into key press and release events and type 2 frames into an outside temperature. The tick
 * is added only when DataCanbus.isAnalysisByServer() is true at in() time.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.CanbusTypeFYTA;
import module.canbus.analysis.HandlerAnalysis;
import module.main.HandlerMain;

public class CAR_0140_DC_FYTA_ChangAnYiDong extends CanbusBase {

	@Override
	public void onHandle(byte[] buf, int offset, int len) {
		if(DataCanbus.isAnalysisByServer()){
		// buf[offset+1] is the frame type and data starts at offset+2, so offset+4 is the third
		// data byte.
		switch(buf[offset+1]){
		case 1:
			
			CanKey =buf[offset+4]&0xff;
			int l;
			// Finds the table row for the key code; a non-zero code that is found is remembered in
			// TemCanKey so the later zero code can release it. Example: code 3 hits row 2 and
			// sends keyEvent(12, 0), and the next code 0 sends keyEvent(12, 1).
			for( l = 0; l < KeyCanKeyTable.length; l++)
			{
				if (CanKey != KeyCanKeyTable[l][0])
					continue;
				if (CanKey != 0)
					TemCanKey=l;
				break;
			}
			
			if (CanKey != 0) {
				// An unknown non-zero code leaves l at the table length and sends nothing.
				if( l < KeyCanKeyTable.length ){
					HandlerAnalysis.keyEvent( KeyCanKeyTable[l][1], 0 );
				}
			} else if( CanKey == 0 ) {
				
				// 0xff means no key is held, so a zero code without an earlier press sends no
				// release.
				if( TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xff) {
					HandlerAnalysis.keyEvent( KeyCanKeyTable[TemCanKey][1], 1 );
				}
				TemCanKey=0xff;
			}
			break;
			
		case 2:
			
			
			int tem;
			// Bit 7 picks below or above a base of 1000, in steps of 10 per unit of the low seven
			// bits: 0x85 gives 950 and 0x05 gives 1050.
			if ((buf[offset+4] & 0x80) != 0) {
				tem = 1000 - (buf[offset+4]&0x7f) * 10;
			} else {
				tem = 1000 + (buf[offset+4]&0x7f) * 10;
			}

			// Readings of 600 or less are not passed on; 0xA8 gives exactly 600 and is dropped.
			if( tem > 600 ) {
				HandlerMain.tempOut( tem );
			}
			break;
		
			
		}
		
		
	}
	}

	@Override
	public void onHandleAnalysis() {
		
		// frame: 0xAA 0x55 len type data[len] checksum
		int lengT = CanbusTypeFYTA.UartRecNumRead() & 0xFF;
        // Five bytes is the smallest frame: two header bytes, length, type and checksum.
        if( lengT >= 5){
        	int lengS;
        	if(((CanbusTypeFYTA.UartRecPosNRead(0)&0xFF)==0xaa)				
			  &&((CanbusTypeFYTA.UartRecPosNRead(1)&0xFF)==0x55)){		
        		lengS = CanbusTypeFYTA.UartRecPosNRead(2)&0xFF;
			  	byte lengtype =  CanbusTypeFYTA.UartRecPosNRead(3);	
			  	// If the whole frame has not arrived yet, return without moving the start pointer
			  	// so the same bytes are read again on the next tick.
			  	if( lengS+5 <= lengT ) {			   	
				  	int i;
				  	// The checksum is the low byte of length plus type plus every data byte;
				  	// length 1, type 2 and data 0x05 need a checksum of 0x08.
				  	byte checksum = (byte) (lengS + lengtype);
				  	for( i = 0; i < lengS ; i++ ) {
				  		
				  		CanbusTypeFYTA.UartTempBuffer[i+2] = (byte) (CanbusTypeFYTA.UartRecPosNRead(i+4)&0xFF);
				  		checksum = (byte) (CanbusTypeFYTA.UartTempBuffer[i+2] + checksum );
				  	}
		        	CanbusTypeFYTA.UartTempBuffer[0] = (byte) lengS;
		        	CanbusTypeFYTA.UartTempBuffer[1] = lengtype;
				  	if( (char)(checksum&0xFF) == (CanbusTypeFYTA.UartRecPosNRead(i+4)&0xFF))
				  	{
					  onHandle(CanbusTypeFYTA.UartTempBuffer, 0, lengS+2);
					  // Consumes the whole frame, wrapping at the buffer size.
					  CanbusTypeFYTA.UartReceivePointerStart = (CanbusTypeFYTA.UartReceivePointerStart+lengS+5) % CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
					  return;
				  	}
				  	// On a checksum mismatch only one byte is skipped, so the scan can find the
				  	// next 0xAA 0x55 header.
				  	CanbusTypeFYTA.UartReceivePointerStart = (CanbusTypeFYTA.UartReceivePointerStart + 1) % CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
				  	return;
			  	}
        		  		
        	}else{
			  	// The start bytes are not a header, so one byte is dropped and the scan retries on
			  	// the next tick.
			  	CanbusTypeFYTA.UartReceivePointerStart = (CanbusTypeFYTA.UartReceivePointerStart + 1) % CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
        	}
        }
	}
	 @Override
	    public void in() {
	    	if(DataCanbus.isAnalysisByServer()){
	    		// init runs before the tick is added, so the buffer is ready before the first
	    		// poll.
	    		CanbusTypeFYTA.init();
		    	HandlerAnalysis.add100msTick(mDaraPross);
	    	}
	    }

	    @Override
	    public void out() {
	    	if(DataCanbus.isAnalysisByServer()){
	    		HandlerAnalysis.remove100msTick(mDaraPross);
	    	}
	    }

	    @Override
	    public void cmd(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
	    }

	    @Override
	    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
	        return null;
	    }

	    @Override
	    public void register(IModuleCallback callback, int what, int arg0) throws RemoteException {
	    }
	    
	    int CanKey;
	    int CanKey2;
		int TemCanKey = 0xff;
		int TemCanKey2=255;
		/**
		 * Column 0 is the key code from the frame and column 1 is the code passed to
		 * HandlerAnalysis.keyEvent.
		 */
		int[][] KeyCanKeyTable = {{1,8}, 
				{2,7},
				{3,12},
				{4,74},
				{5,39},				
		        {6,40},
		        {7,41},
		        {8,42},
		        {9,43},
		        {10,44},
		        {11,45},
		        {12,3},
		        {13,4},
		        {14,54},
		        {15,64},
		        {16,55},
		        {17,25},
		        {18,11},
		        {19,65},
		        {20,38},		        
		        {21,1},
		        {22,73},
		        {23,66},
		        {24,54},
		        {25,75},
		        {26,3},
		        {27,4},
		        {28,28},
		        {29,27}
				};
	    /**
	     * Runs once per 100 ms tick, so at most one frame is decoded per tick.
	     */
	    private Runnable mDaraPross = new Runnable() {
	          @Override
	          public void run() {
	          	onHandleAnalysis();
	          }
	        };
}

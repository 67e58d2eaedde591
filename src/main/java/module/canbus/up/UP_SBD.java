/*
 * Uploads a firmware image of at least 51200 bytes to a device in 128-byte blocks. loadFirmware
 * reads the file, marks the MCU occupied and starts pollTask, which sends empty commands about
 * once a second while state is 0. onReceive passes bytes on to DataDev.sReceiverMcu, then extracts
 * frames headed CC 33 whose checksum is their byte sum minus one, and passes each body to
 * handleFrame. handleFrame moves state from 0 to 1 to 2 on bytes E0 and E2 and answers E3 block
 * requests from firmwareImage through versionFrame. It turns an EE version string into a result.
 */
package module.canbus.up;

import android.util.Log;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import dev.DataDev;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import util.IReceiver;
import util.HandlerNotRemove;

public class UP_SBD extends CanUpBase implements IReceiver {

   public final boolean enabled = true;
   public final byte[] rxBuffer = new byte[1024];
   public int rxCount = 0;
   public int rxStart = 0;
   public int frameEnd = 0;

   /**
    * 0 while waiting for E0, 1 while waiting for E2, 2 while serving block requests, and -1 after
    * out.
    */
   public int state = 0;
   /**
    * Runs of pollTask at state 0 since the last reset; it wraps at 4.
    */
   public int step = 0;
   public byte[] firmwareImage;
   public Runnable pollTask;  
   
   
   public UP_SBD() {
	   // Each run at state 0 reposts itself after 1000 ms through HandlerNotRemove, and on every
	   // fourth run it calls mcu2CanUpNoLimitCmd instead of writing. At any other state it hands
	   // itself to remove1STick and stops reposting.
	   pollTask = new Runnable() {
	        public byte[] sEmptyData = {};
		@Override
		public void run() {
			if (state == 0) {
         		Log.d("CAN", "reqUpgradeMode");
         		step++;
         		if (step == 4) {
         			step = 0;
         			HandlerCanUp.mcu2CanUpNoLimitCmd();
         		} else {
         			HandlerCanUp.writeCmd(sEmptyData);
         		}
         		HandlerNotRemove.getInstance().postDelayed(this, 1000);
         	} else {
         		HandlerCanUp.remove1STick(this);
         	}
		}
	};
	// versionFrame is created by its field initializer, which runs before this constructor body
	// even though it appears later. The length byte 0x82 (130) puts the checksum at index 134, the
	// last one.
	versionFrame[0] = (byte)0xCC;
	   versionFrame[1] = (byte)0x33;
	   versionFrame[2] = (byte)0x82;
	   versionFrame[3] = (byte)0xE3;
	   
   }

    @Override
    public void out() {
        // Setting state to -1 makes pollTask stop on its next run; firmwareImage is kept.
        state = -1;
        DataCanUp.sOccupiedMcu =0;
    }
    
    
    public byte versionFrame[] = new byte[135];

    /**
     * buffer[offset] is the command byte right after the length byte, and size counts it plus the
     * bytes after it, up to the checksum.
     */
    public void handleFrame(byte[] buffer, int offset, int size) {
    	switch (buffer[offset]) {
        case (byte)0xE0: 
            if (state == 0) {
                state = 1;
                HandlerCanUp.writeCmd(new byte[]{});
                Log.d("CAN", "UP STEP 1");
                HandlerCanUp.update(2, 1);
            }
            break;
        case (byte)0xE2: 
            if (state == 1) {
                state = 2;
                HandlerCanUp.writeCmd(new byte[]{});
                Log.d("CAN", "UP STEP 2");            
                HandlerCanUp.update(2, 1);
                
            }
            break;
        case (byte)0xE3: 
            if (state >= 2) {
                // Big-endian block index: bytes 01 2C give 300, which is read from image offset
                // 38400. Indices up to 399 stay inside the 51200 bytes that loadFirmware requires.
                int blockIndex = buffer[offset + 1] << 8 & 0xFF00 | buffer[offset + 2] & 0xFF;
                if (blockIndex < 400) {
                    versionFrame[4] = buffer[offset + 1];
                    versionFrame[5] = buffer[offset + 2];
                    System.arraycopy(firmwareImage, blockIndex * 128, versionFrame, 6, 128);
                    // additive checksum from the length byte on, minus one
                    byte checksum = 0;
                    for (int i = 2; i < versionFrame.length - 1; i++) {
                        checksum += versionFrame[i];
                    }
                    versionFrame[versionFrame.length - 1] = (byte) (checksum - 1);
                    HandlerCanUp.writeCmd(versionFrame);
                    Log.d("CAN",String.format("", new Object[] {
                            Integer.valueOf(blockIndex + 1), Integer.valueOf(400)}));
                    if (blockIndex == 399) {
                        Log.d("CAN","UP FINISH");                        
                    }
                    // Progress is (index + 1) * 100 / 400, so index 399 reports 100.
                    HandlerCanUp.update(2, 2);
                    HandlerCanUp.update(1, 100);                    
					HandlerCanUp.update(0, (((blockIndex + 1)*100)/(400)));
                }
            }
            break;
        case (byte)0xEE:
            try {
                Log.d("CAN","VERSION = " + new String(buffer, offset + 1, size
                        - 1, "UTF-8"));
                // Text containing ERROR ends the upgrade as failed with (2, 4) and clears
                // sOccupiedMcu; any other text reports (2, 3) while sOccupiedMcu is 1.
                if (new String(buffer, offset + 1, size - 1, "UTF-8").contains("ERROR")) {
                    if (DataCanUp.sOccupiedMcu == 1) {
                        HandlerCanUp.update(2, 4);
                        DataCanUp.sOccupiedMcu = 0;
                    }
                } else if (DataCanUp.sOccupiedMcu == 1) {
                    HandlerCanUp.update(2, 3);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            break;
        }
    }

    
    public final void loadFirmware(String filename) {
         InputStream input = null;
         if (filename != null) {
             try {
                 int size = 0;
                 input = new FileInputStream(filename);
                 size = input.available();
                 // Files under 51200 bytes report (2, 5) and return without starting.
                 if (size == 0 || size < 51200) {
                     Log.d("CAN", "size error");
                     HandlerCanUp.update(2, 5);
                     return;
                 }
                 firmwareImage = new byte[size];
                 input.read(firmwareImage);
             } catch (Exception e) {
                e.printStackTrace();
                Log.d("CAN", e.getMessage());
                HandlerCanUp.update(2, 4);
                return;
            }finally {
                if (input!= null) {
                    try {
                        input.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            Log.d("CAN","requestUpdate");
            DataCanUp.sOccupiedMcu = 1;
            HandlerCanUp.mcu2CanUpNoLimitCmd();
            step = 0;
            state = 0;
            HandlerCanUp.add1STick(pollTask);
        }
    }

    @Override
    public void cmd(int code,int[] ints,float[] floats,String[] strings) {
        switch (code) {
        case 0:
            if (strsOk(strings, 1)) {
                loadFirmware(strings[0]);
            }
        default:
            break;
        }

    }

    @Override
    public void onReceive(byte[] bytes) {
    	// Every call, including one with null or empty input, is forwarded to DataDev.sReceiverMcu
    	// first.
    	DataDev.sReceiverMcu.onReceive(bytes);
        if (bytes != null && bytes.length > 0) {
            if (rxCount + bytes.length > rxBuffer.length) {
                rxStart = 0;
                frameEnd = 0;
                rxCount = 0;
            }
            System.arraycopy(bytes, 0, rxBuffer, rxCount, bytes.length);
            rxCount += bytes.length;
            // finish a frame left incomplete by the previous call
            if (frameEnd != 0) {
                if (frameEnd >= rxCount) {
                    return;
                }
                // On resume the pending frame's length byte is at index 2 and its body at index 3;
                // a bad checksum restarts the scan at index 2.
                byte sum = rxBuffer[2];
                for (int i = 3; i < frameEnd; i++) {
                    sum += rxBuffer[i];
                }                
                if (((byte)(sum -1)) == rxBuffer[frameEnd]) {
                    handleFrame(rxBuffer, 3, frameEnd - 3);
                    rxStart = frameEnd + 1;
                } else {
                    rxStart = 2;
                }
                frameEnd = 0;
            }
            
            int bound = rxCount - 2;
            int pos = rxStart;      
            while (pos < bound) {
                // A frame needs both header bytes CC 33, and bound keeps pos + 2 inside the
                // buffered data.
                if (rxBuffer[pos] != (byte)0xCC || rxBuffer[pos + 1] != (byte)0x33) {
                    pos++;
                    continue;

                }
                int len = rxBuffer[pos + 2] & 0xFF;
                // Example: CC 33 00 E0 DF has length 0, its checksum at pos + 4, body E0, and
                // checksum 0x00 + 0xE0 - 1 = 0xDF.
                frameEnd = pos + 4 + len;
                if (frameEnd >= rxCount) {
                    // The checksum offset is kept relative to the frame start, which becomes index
                    // 0 after compaction.
                    frameEnd = frameEnd - pos;
                    break;

                }

                byte sum = rxBuffer[pos + 2];
                for (int i = pos + 3; i < frameEnd; i++) {
                    sum += rxBuffer[i];
                }
                if (((byte)(sum - 1)) == rxBuffer[frameEnd]) {
                    handleFrame(rxBuffer, pos + 3, frameEnd - pos - 3);
                    // pos takes the checksum index so the increment below moves to the next byte.
                    pos = frameEnd;
                } else {
                    pos++;
                }
                frameEnd = 0;
                pos++;
            }
            // Unscanned bytes, including a pending frame starting at its CC, move to index 0.
            if (pos != 0) {
                rxCount -= pos;
                if (rxCount != 0) {
                    System.arraycopy(rxBuffer, pos, rxBuffer, 0, rxCount);
                }
                rxStart = 0;
            }
        }
    }

    @Override
    public void in() {

    }

	/**
	 * Ignores its arguments; no callback is kept.
	 */
	@Override
 	public void register(IModuleCallback request ,int eventId, int value) {
    	
    }
	/**
	 * Always returns null.
	 */
	@Override
 	public ModuleObject get(int code,int[] ints,float[] floats,String[] strings) {
     	return null;
    }
}

/*
 * Receives framed packets from the vehicle bus adapter, checks them, and turns them into climate,
 * door, radar, key, RPM and trajectory updates. onReceive gathers serial chunks in a 1024-byte
 * buffer and finds frames of the form 0x2E, type, length, data, checksum. It acknowledges each
 * valid frame with 0xFF and hands it to onHandle, which dispatches on the type byte to
 * HandlerCanbus, HandlerMain and HandlerAnalysis. in() registers runnables on radio, playback, ACC
 * and phone events and on one-second ticks. Those runnables push display, clock, ACC, data-request
 * and phone state back out. out() removes those registrations, and cmd() builds outgoing
 * checksummed frames or MCU writes for UI commands.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.ObjApp;
import app.ToolkitApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.DataDev;
import dev.ToolkitDev;

import module.bt.DataBt;
import module.bt.EventBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.EventRadio;

import util.IReceiver;
import util.JumpPage;
import util.ModuleCallbackList;
import util.Print;
import util.log.LogType;

public class CAR_0413_RZC_XP1_16BenTengB50 extends CanbusBase implements IReceiver{

	/**
	 * Frames 0x43 and 0x24 also rebuild this, OR-ing 0xC0 or 0x80 into the raw code, so all three
	 * key frames share one code space in KeyCanKeyTable.
	 */
	int CanKey=0;//当前方控按键
	
	/**
	 * Row index in KeyCanKeyTable of the last matched key code, kept so a release frame can report
	 * the same key; 0xFF means none, and the table has fewer than 0xFF rows.
	 */
	int TemCanKey = 0xFF;
	/**
	 * Upper bound, exclusive, on update codes that register() will echo from DataCanbus.DATA.
	 */
	public static final int U_CNT_MAX = 98;
	 
	/**
	 * Runs on radio frequency, play time, track and app-id changes and on every one-second tick,
	 * but does nothing when the high id byte is 12.
	 */
	private Runnable mCarDisNormal =
			new Runnable() {
		 
				@Override
				public void run() { 
                        if (DataCanbus.sCanbusId_H != 12)
                        {
                    	Type1Xp1Data.CarDisNormal27();
                        }
				}
	};
	
	/**
	 * Registered on radio frequency changes in in(), and only for high id bytes 7, 8, 9, 0x0A and
	 * 0x0B.
	 */
	private Runnable mCarDisNormal2 =
			new Runnable() {
				 
				@Override
				public void run() {
					  
	                Type1Xp1Data.CarDisNormal41();
				}
};
	
	// 每10秒内时间或时间格式变化时向MCU发送当前时间
	private Runnable mSendTime =
			new Runnable() {
 
				@Override
				public void run() {
					Time now = new Time(Time.getCurrentTimezone());
					now.setToNow();

					// Dividing by 10000 buckets the time into 10-second windows, so a send happens
					// once per window or when the 12/24-hour setting flips.
					long millis = now.toMillis(false) / 10000;
					// The format is used only to detect a change; it is not part of the bytes
					// written below.
					byte format = (byte) (DateFormat.is24HourFormat(App
							.getInstance()) ? 1 : 0);
					if (mLastMillis != millis || mLastFormat != format) {
						mLastMillis = millis;
						mLastFormat = format;

						// Year is sent as an offset from 2000 so it fits in one byte.
						final byte year = (byte) (now.year - 2000);
						// Time.month is zero-based, so one is added to send 1–12.
						final byte month = (byte) (now.month + 1);
						final byte monthDay = (byte) (now.monthDay);
						final byte hour = (byte) (now.hour);
						final byte minute = (byte) (now.minute);
						final byte second = (byte) (now.second);

						ToolkitDev.writeMcu(0xe3, (byte) 0xa6, 7, year, month, monthDay,
								hour, minute, second, 0);
					}
				}

			};
    /**
     * Starting both at -1 means the first tick after registration always sends, because no real
     * bucket or format value equals -1.
     */
    private long mLastMillis = -1;
    private byte mLastFormat = -1;

	/**
	 * Set by the first 0x7D/0x08 trajectory frame; once true, 0x30 trajectory frames are ignored,
	 * and nothing here clears it.
	 */
	boolean guijRecognized = false;

    public CAR_0413_RZC_XP1_16BenTengB50() {
		
	} 

	/**
	 * Reassembly buffer for serial chunks; frames may be split across calls, so bytes that are not
	 * yet parsed stay here between calls.
	 */
	private final byte[] DATA_MISC = new byte[1024];
    private int mSize = 0;
    /**
     * Scan position of the next candidate frame header in DATA_MISC.
     */
    private int mFrameStartIndex = 0;
    /**
     * Zero when no frame is pending; otherwise the checksum offset of a partial frame whose 0x2E
     * header has been moved to index 0.
     */
    private int mChecksumIndex = 0;
	
	   /**
	    * Checksum is the byte sum of type, length and data, XOR 0xFF; for 2E 20 02 05 01 the sum
	    * is 0x28, so a valid checksum is 0xD7, and onHandle gets start 1 and length 4.
	    */
	   @Override
	    public void onReceive(byte[] value) {
	    	if(value != null) {
	    		ObjApp.getMsgView().msg(LogType.CANBUS, "OBD Rcv--> " + Print.hex(value, 0, value.length));
	    	}
	    	
	    	if(value != null && value.length > 0) {
	    		// If the new chunk would overflow the buffer, all buffered bytes, including a
	    		// pending partial frame, are dropped and parsing restarts from this chunk.
	    		if(mSize + value.length > 1024) {
	    			mSize = 0;
	    			mFrameStartIndex = 0;
	    			mChecksumIndex = 0;
	    		}
	    		
	    		System.arraycopy(value, 0, DATA_MISC, mSize, value.length);
	    		mSize += value.length;
	    		
	    		// 上次未收完整的帧, 帧头在缓冲区开头
	    		if(mChecksumIndex != 0) {
	    			// The pending frame is still incomplete, so keep it and wait for more bytes.
	    			if(mChecksumIndex >= mSize) {
	    				return;
	    			}
	    			
	    			// The header is at index 0, so the sum starts at the type byte at index 1.
	    			byte val = DATA_MISC[1];
	    			int i = 2;
	    			while(i < mChecksumIndex) {
	    				val += DATA_MISC[i];
	    				i++;
	    			}
	    			val ^= 0xFF;
	    			if(val == DATA_MISC[mChecksumIndex]) {
	    				// Passes the type byte onward, with a length covering type, length and
	    				// data but not the checksum.
	    				onHandle(DATA_MISC, 1, mChecksumIndex - 1);
	    				DataDev.SERIAL_CANBUS.write(new byte[] {(byte) 0xFF});
	    				// Scanning continues just after the checksum of the frame that was
	    				// consumed.
	    				mFrameStartIndex = mChecksumIndex + 1;
	    			} else {
	    				// On a bad checksum only the 0x2E byte is skipped, so a real header inside
	    				// the bad frame can still be found.
	    				mFrameStartIndex = 1;
	    			}
	    			
	    			mChecksumIndex = 0;
	    		}
	    		
	    		// A header needs its type and length bytes present, so scanning stops two bytes
	    		// before the end.
	    		final int end = mSize - 2;
	    		while(mFrameStartIndex < end) {
	    			if(DATA_MISC[mFrameStartIndex] == 0x2E) {
	    				// Checksum index is header plus 3 plus the length byte; a header at 4 with
	    				// length 2 puts the checksum at 9.
	    				mChecksumIndex = DATA_MISC[mFrameStartIndex + 2] & 0x000000FF;
	    				mChecksumIndex += mFrameStartIndex + 3;
	    				if(mChecksumIndex >= mSize) {
	    					// Stored relative to the header, because the compaction below moves
	    					// the header to index 0.
	    					mChecksumIndex -= mFrameStartIndex;
	    					break;
	    				}
	    				
	    				byte val = DATA_MISC[mFrameStartIndex + 1];
		    			int j = mFrameStartIndex + 2;
	    				while(j < mChecksumIndex) {
	    					val += DATA_MISC[j];
	    					j++;
	    				}
	    				val ^= 0xFF;
		    			if(val == DATA_MISC[mChecksumIndex]) {
		    				onHandle(DATA_MISC, mFrameStartIndex + 1, mChecksumIndex - mFrameStartIndex - 1);
		    				DataDev.SERIAL_CANBUS.write(new byte[] {(byte) 0xFF});
		    				// The loop's increment below then moves one past the checksum.
		    				mFrameStartIndex = mChecksumIndex;
		    			}
		    			
		    			mChecksumIndex = 0;
	    			}
	    			
	    			mFrameStartIndex++;
	    		}
	    		
	    		// Discards consumed or skipped bytes and shifts the remaining bytes, including any
	    		// partial frame, to the start of the buffer.
	    		if(mFrameStartIndex != 0) {
	    			mSize -= mFrameStartIndex;
	    			if(mSize != 0) {
	    				System.arraycopy(DATA_MISC, mFrameStartIndex, DATA_MISC, 0, mSize);
	    			}
	    			mFrameStartIndex = 0;
	    		}
	    		
	    		return;
	    	}
	    	
	    	// On a null or empty read the method only sleeps 100 ms.
	    	ToolkitApp.threadSleep(100);
	    }

	
	// 按键映射: {CAN键值, 按键事件}
		int[][] KeyCanKeyTable = {
				{0x01, 7},
				{0x02, 8},
				{0x03, 3},
				{0x04, 4},
				{0x07, 2},
				{0x06, 12},
				{0x09, 18},
				{0x0A, 26},
				{0x05, 18},
				{0x08, 13},
				{0x12, 0},
				{0x20, 7},
				{0x21, 8},
				{0x22, 6},
				{0x23, 9},
				{0x25, 54},
				{0x26, 5},
				{0x81, 25},
				{0x82, 7},
				{0x83, 8},
				{0x84, 12},
				{0x85, 6},
				{0x86, 3},
				{0x87, 4},
				{0x88, 38},
				{0x89, 19},
				{0x8A, 20},
				{0x8B, 40},
				{0x8C, 41},
				{0x8D, 42},
				{0x8E, 43},
				{0x8F, 44},
				{0x90, 45},
				{0x91, 26},
				{0x92, 18},
				{0x93, 24},
				{0x94, 54},
				{0x95, 5},
				{0x96, 65},
				{0x97, 15},
				{0x98, 54},
				{0x99, 38},
				{0x9A, 18},
				{0x9B, 39},
				{0x9C, 53},
				{0x9D, 18},
				{0x9E, 26},
				{0x9F, 6},
				{0xA0, 5},
				{0xA1, 10},
				{0xA2, 54},
				{0xA3, 16},
				{0xA4, 38},
				{0xA5, 29},
				{0xA6, 54},
				{0xA7, 55},
				{0xA8, 1},
				{0xC1, 7},
				{0xC2, 8},
				{0xC3, 4},
				{0xC4, 3},
				{0xC5, 2},
				{0xC7, 5},
				{0xC8, 9},
				{0xC9, 12},
				{0xCA, 13},
				{0x98, 54},
				{0x99, 13},
				{0x9A, 18},
				{0x9B, 64},
				{0x9C, 2},
				{0x9D, 18},
				{0x9E, 26},
				{0x9F, 6},
			};
		
		
		/**
		 * Recvflag counts the ACC resend ticks for most vehicles; num is set to 1 by cmd 4 and 5
		 * and makes the next ACC tick skip its 0x90 frame once.
		 */
		int Recvflag = 0;
		int num = 0;

    /**
     * value[start] is the frame type, value[start + 1] the length byte, and payload bytes begin at
     * start + 2.
     */
    @Override
    public void onHandle(byte[] value, int start, int length) {
        switch (value[start]) {
            case 0x7F: {//版本
                // Version text is the whole payload after type and length, decoded with the
                // platform default charset.
                HandlerCanbus.canbusVer(new String(value, start + 2, length - 2));
                break;
            }
            case 0x20: {
                if(DataCanbus.isAnalysisByServer()){
                	int B0 = value[start + 2];
                	int B1 = value[start + 3];
                	
                	CanKey = B0 & 0xFF;
                	
                	// The first row whose code matches wins; a code with no row, such as 0 in a
                	// release frame, leaves i at the table length and TemCanKey unchanged.
                	int i = 0;
                	while (i < KeyCanKeyTable.length) {
                		if (CanKey == KeyCanKeyTable[i][0]) {
                			if(CanKey != 0)
                				TemCanKey = i;
                			break;
            			}
                		i++;
            		}
                	
                	
                	
                	// For these ids, key 0x0A sends a full press and release at once, and the
                	// phone state picks which event, regardless of the B1 byte.
                	if(DataCanbus.sCanbusId_H == 8 || DataCanbus.sCanbusId_H == 7){
                		if(CanKey==0x0A){
                			if(DataBt.sPhoneState == 4 ||
                  	        		DataBt.sPhoneState == 5){
                  	        		HandlerAnalysis.keyEvent(0x1A, 0);
                  	        	
                  	        		HandlerAnalysis.keyEvent(0x1A, 1);
                  	        	}else{
                  	        		HandlerAnalysis.keyEvent(0x0C, 0);
                  	        	
                  	        		HandlerAnalysis.keyEvent(0x0C, 1);
                  	        	}
                		}else{
                			 // B1 of 1 is a press of the matched key; B1 of 0 releases the key
                			 // remembered in TemCanKey, then forgets it so a second release sends
                			 // nothing.
                			 if ((B1 & 0xff) == 0x01) {
                				 if(i < KeyCanKeyTable.length)
                        			 HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                      			
                			}else if ((B1 & 0xff) == 0x00) {
                    			if(TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xFF)
                    				HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                    			
                    			TemCanKey = 0xFF;
                			}
                		}

                	}else if(DataCanbus.sCanbusId_H == 9){
    					// Under id 9, keys 0x03 and 0x04 are remapped by phone state and sent as
    					// press plus release on every such frame.
    					if(CanKey==0x03){
    	        	        if(DataBt.sPhoneState == 3){
    	        	        	
    	        	        	
    	        	        		HandlerAnalysis.keyEvent(0x12, 0);
    	        	        	
    	        	        		HandlerAnalysis.keyEvent(0x12, 1);
    	        	        	}else{
    	        	        		HandlerAnalysis.keyEvent(0x03, 0);
    	        	        	
    	        	        		HandlerAnalysis.keyEvent(0x03, 1);
    	        	        	}
    					}else if(CanKey==0x04){
    	        	        if(DataBt.sPhoneState == 3 ||
    	        	        		DataBt.sPhoneState == 4 ||
    	        	        		DataBt.sPhoneState == 5){
    	        	        	
    	        	        	
    	        	        		HandlerAnalysis.keyEvent(0x1A, 0);
    	        	        	
    	        	        		HandlerAnalysis.keyEvent(0x1A, 1);
    	        	        	}else{
    	        	        		HandlerAnalysis.keyEvent(0x04, 0);
    	        	        	
    	        	        		HandlerAnalysis.keyEvent(0x04, 1);
    	        	        	}
    					}else {
	           			 	if ((B1 & 0xff) == 0x01) {
	           			 		if(i < KeyCanKeyTable.length)
	                   			 HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
	               			
	           			 	}else if ((B1 & 0xff) == 0x00) {
	               			if(TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xFF)
	               				HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
	               			
	               			TemCanKey = 0xFF;
	           			 	}
                		}

                	}else {
	           			 	if ((B1 & 0xff) == 0x01) {
	           			 		if(i < KeyCanKeyTable.length)
	                   			 HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
	               			
	           			 	}else if ((B1 & 0xff) == 0x00) {
	               			if(TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xFF)
	               				HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
	               			
	               			TemCanKey = 0xFF;
	           			 	}
                	}
                }
            	break;
            }
                
            case 0x30: {
           	 	if(!guijRecognized) {
	                HandlerCanbus.HandguijNew4(value[start + 3], value[start + 2],false, 5400);
            	}
                break;
            }
                
            case 0x21: {
                {
                	
                	if(DataCanbus.sCanbusId == 0xC019D){
                		ObjApp.getMsgView().msg(LogType.CANBUS, "rec obd data---->" + Print.hex(value, start, value[start + 1] + 2));
           
                	// Example host 0x45: mode bits give 2, so body and foot are 1 and window is 0;
                	// bit 2 sets code 12 to 1; bit 0 set makes code 10 report 0.
                	int host = value[start + 2] & 0xff;
            		final int inMode = host >> 5 & 7;
            		final int body = inMode != 1 && inMode != 2 ? 0 : 1;
            		final int win = inMode != 4 && inMode != 5 ? 0 : 1;
            		final int foot = inMode != 2 && inMode != 3 && inMode != 4 ? 0 : 1;
            		HandlerCanbus.update(18, win);
            		HandlerCanbus.update(19, body);
            		HandlerCanbus.update(20, foot);
            		HandlerCanbus.update(77, inMode);
            		HandlerCanbus.update(13, host >> 4 & 1);
            		// When bits 3 and 2 are both clear, code 12 keeps its previous value.
            		if ((host >> 3 & 1) == 1) {
            			HandlerCanbus.update(12, 0);
            		} else if ((host >> 2 & 1) == 1) {
            			HandlerCanbus.update(12, 1);
            		}
                    HandlerCanbus.update(11, host >> 1 & 1);
                    if ((host >> 0 & 1) == 1) {
            			HandlerCanbus.update(10, 0);
            		}else{
            		HandlerCanbus.update(10, 1);
            		}
                    
                    // Upper nibble is the fan level; the lower four bits are separate flags.
                    final int fanSpeed = value[start + 3] & 0xFF;
        			HandlerCanbus.update(21, fanSpeed >> 4 & 0xf);
        			HandlerCanbus.update(53, fanSpeed >> 3 & 1);
        			HandlerCanbus.update(15, fanSpeed >> 2 & 1);
        			HandlerCanbus.update(38, fanSpeed >> 1 & 1);
        			HandlerCanbus.update(14, fanSpeed >> 0 & 1);
        			
            		// The system property swaps which payload byte feeds left and right
            		// temperature.
            		if(SystemProperties.getBoolean("persist.fyt.reversetemp", false)){
                    	HandlerCanbus.update(27, value[start + 5] >> 2 & 0x3f);
            			HandlerCanbus.update(28, value[start + 4] >> 2 & 0x3f);
                    }else{
                    	HandlerCanbus.update(27, value[start + 4] >> 2 & 0x3f);
            			HandlerCanbus.update(28, value[start + 5] >>2 & 0x3f);
                    }
                	
                	
                }else{
                	
                    int i2 = value[start + 2];
                    int i3 = value[start + 3];
                    int i4= value[start + 4];
                    int leftRaw = value[start + 5];
                    int rightRaw= value[start + 6];
                    // Second layout, for all other ids: flags come from fixed bit positions of the
                    // first payload byte.
                    HandlerCanbus.update(10, i2 >>7& 1);
                    HandlerCanbus.update(11, i2>>6 & 1);
                    HandlerCanbus.update(12, i2>>4 & 3);
                    HandlerCanbus.update(13, i2>>3 & 1);
                    
                    HandlerCanbus.update(16, i2>>1 & 1);
                    // Mode uses only the low nibble for the vent flags, with the same mapping as
                    // above, but code 77 below gets the whole byte.
                    int inMode = i3 & 0xf;
                    int body = 0;
                    int foot = 0;
                    int win = 0;
                    switch (inMode) {
                        case 1:
                            body = 1;
                            break;
                        case 2:
                            body = 1;
                            foot = 1;
                            break;
                        case 3:
                            foot = 1;
                            break;
                        case 4:
                            foot = 1;
                            win = 1;
                            break;
                        case 5:
                            win = 1;
                            break;
                    }
                    HandlerCanbus.update(18, win);
                    HandlerCanbus.update(19, body);
                    HandlerCanbus.update(20, foot);
                    HandlerCanbus.update(77, i3 & 0xff);
                    HandlerCanbus.update(21,i4 & 0x0F);
                    if(SystemProperties.getBoolean("persist.fyt.reversetemp", false)){
                    	leftRaw= value[start + 6];
                        rightRaw= value[start + 5];
                    }
                    // Temperature byte with bit 7 clear gives ((raw & 0x1F) + 16) * 2, so 0x05
                    // gives 42; with bit 7 set it gives (raw & 0x1F) + 36, so 0x85 gives 41;
                    // results above 0x40 are capped at 0x40.
                    if(DataCanbus.sCanbusId == 0x9019D){
                    	int leftTemp = 0;
                        int rightTemp = 0;
                        if ((leftRaw >> 7 & 1) == 0) {
                            leftTemp = ((leftRaw & 0x1F) + 16) * 2;
                        } else {
                            leftTemp = (leftRaw & 0x1F) + 36;
                        }
                        if (leftTemp > 0x40) {
                        	leftTemp = 0x40;
                        }
                        if ((rightRaw >> 7 & 1) == 0) {
                            rightTemp = ((rightRaw & 0x1F) + 16) * 2;
                        } else {
                            rightTemp = (rightRaw & 0x1F) + 36;
                        }
                        if (rightTemp > 0x40) {
                        	rightTemp = 0x40;
                        }
                        HandlerCanbus.update(27, leftTemp);
                        HandlerCanbus.update(28, rightTemp);
                    }
                    else{    
                        // Other ids also treat 0xF1 and 0xF2 as special values, reported as -2 and
                        // -3 instead of being decoded.
                        if ((leftRaw & 0xFF) == 0xF1) {
                            HandlerCanbus.update(27, -2);
                        }else if ((leftRaw & 0xFF) == 0xF2) {
                            HandlerCanbus.update(27, -3);
                        }
                        else{
                        	int temp = 0;
                            if ((leftRaw >> 7 & 1) == 0) {
                                temp = ((leftRaw & 0x1F) + 16) * 2;
                            } else {
                                temp = (leftRaw & 0x1F) + 36;
                            }
                            if (temp > 0x40) {
                            	temp = 0x40;
                            }
                            HandlerCanbus.update(27, temp);
                            
                        }
                        if ((rightRaw & 0xFF) == 0xF1) {
                            HandlerCanbus.update(28, -2);
                            break;
                        }else if ((rightRaw & 0xFF) == 0xF2) {
                            HandlerCanbus.update(28, -3);
                            break;
                        }
                        else{
                	          int temp = 0;
                	          if ((rightRaw >> 7 & 1) == 0) {
                	              temp = ((rightRaw & 0x1F) + 16) * 2;
                	          } else {
                	              temp = (rightRaw & 0x1F) + 36;
                	          }
                	          if (temp > 0x40) {
                	          	temp = 0x40;
                	          }
                	          HandlerCanbus.update(28, temp);
                            
                        }
                    }
                }
                break;
                
            }
            }
            case 0x22: {
            	// Four rear radar bytes, left to right, each converted by CarGetRadarDistance36
            	// before being sent on.
            	HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance36(value[start + 2] & 0xff));
            	HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance36(value[start + 3] & 0xff));
            	HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance36(value[start + 4] & 0xff));
            	HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance36(value[start + 5] & 0xff));
            	break;
            }
            case 0x23: {
                {
                	int valueL = value[start + 2] & 0xff;
                	int value_l = value[start + 3] & 0xff;
                	int value_r = value[start + 4] & 0xff;
                	int valueR = value[start + 5] & 0xff;
            		// All four front sensors at zero clear the radar display.
            		if(valueL == 0 && value_l == 0 &&
            				value_r == 0 && valueR == 0){
            			HandlerMain.radar(0);
            		}else{
            			if(Type1Xp1Data.RadarFl != valueL ||
            					Type1Xp1Data.RadarFml != value_l ||
            					Type1Xp1Data.RadarFmr != value_r ||
            					Type1Xp1Data.RadarFr != valueR){
            				// Display is raised only when a reading changed since the last frame
            				// and the reverse flag is 0; it also schedules CONTROL_CAR_RADAR on
            				// the one-second tick.
            				if (DataMain.sHostBackcar == 0){
    							HandlerMain.radar(1);
    							Type1Xp1Data.radarnum=4;
    							HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
    						}
            			}
            		}
            		
            		// Last readings are stored on every frame, so only a change shows the radar
            		// again.
            		Type1Xp1Data.RadarFl = valueL;
                	Type1Xp1Data.RadarFml = value_l;
                	Type1Xp1Data.RadarFmr = value_r;
                	Type1Xp1Data.RadarFr = valueR;
                	
                	HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance36(value[start + 2] & 0xff));
                	HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance36(value[start + 3] & 0xff));
                	HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance36(value[start + 4] & 0xff));
                	HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance36(value[start + 5] & 0xff));
                }
                break;
            }
            case 0x28: {
                {
                	// Bits 7 and 6 are the two front doors; bits 5 to 2 go to codes 4, 3, 5 and 0.
                	int B0 = (value[start + 2]);
                	// 主驾在右侧时交换前两位
                	if(DataCanbus.sDriverOnRight == 0){
                		HandlerCanbus.update(2, B0 >> 7 & 1);
                		HandlerCanbus.update(1, B0 >> 6 & 1);
                	}else{
                		HandlerCanbus.update(1, B0 >> 7 & 1);
                		HandlerCanbus.update(2, B0 >> 6 & 1);
                	}
                	HandlerCanbus.update(4, B0 >> 5 & 1);
                	HandlerCanbus.update(3, B0 >> 4 & 1);
                	
                	HandlerCanbus.update(5, B0 >> 3 & 1);
                	HandlerCanbus.update(0, B0 >> 2 & 1);
                	
                	// Outside temperature is centered on 40 in steps of 10: 65 gives 1250 and 30
                	// gives 900; 0xFE and 0xFF are skipped, and 201–253 leave tempOut at 0.
                	if(DataCanbus.isAnalysisByServer()){
                		int B1 = (value[start + 3])&0xFF;
                		int tempOut = 0;
                		if(B1 != 0xfe && 
                				B1 != 0xff){
                			if(B1 < 40)
                				tempOut = 1000 - ((40 - B1) * 10);
                			else if(B1 >= 40 &&
                				B1 <= 200)
                				tempOut = 1000 + ((B1 - 40) * 10);
                			HandlerMain.tempOut(tempOut);
                		}
                	}
                	break;
                }
            }
            case 0x40: {
            	int B0l = value[start + 2] & 0xFF;
            	// Only raw values 2 to 5 are used, stored as 0 to 3.
            	if(B0l >= 2 && B0l < 6){
    				HandlerCanbus.update(1013, B0l-2);
            	}
            	
            	break;
            }
            case 0x43:
            	
                if(DataCanbus.isAnalysisByServer()){ 
                	int B0l = value[start + 2] & 0xFF;
                	int B1l = value[start + 3] & 0xFF;
                	
                	// Raw 0x01 becomes 0xC1, so these keys use the 0xC1–0xCA rows.
                	CanKey = B0l | 0xC0;
                	
                	int i = 0;
                	while (i < KeyCanKeyTable.length) {
                		if (CanKey == KeyCanKeyTable[i][0]) {
                			if(CanKey != 0)
                				TemCanKey = i;
                			break;//这个break，跳出循环
             			}
                		i++;
             		}
                	

                  	 
                	// A zero second byte releases the key in TemCanKey, which is not reset here;
                	// any other value presses the matched row.
                	if ((B1l & 0xff) == 0x00) {
                			if(i <= KeyCanKeyTable.length && TemCanKey < KeyCanKeyTable.length)
                				HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                			
                	}else { 
                			if(i < KeyCanKeyTable.length)
                				HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                			
                	}
                	
                	
             		
            	}
            	break;
            case 0x24:
                if(DataCanbus.isAnalysisByServer()){
                	int B0 = value[start + 2];
                	int B1 = value[start + 3];
                	
                	// Raw code gets bit 7 set, so raw 0 becomes 0x80, which has no row and leaves
                	// TemCanKey from the press for the release.
                	CanKey = (B0 | 0x80) & 0xFF;
                	
                	int i = 0;
                	while (i < KeyCanKeyTable.length) {
                		if (CanKey == KeyCanKeyTable[i][0]) {
                			if(CanKey != 0)
                				TemCanKey = i;
                			break;
             			}
                		i++;
             		}
                	
                	// For this id, code 0x9C opens the phone dial page instead of sending a key,
                	// and press or release follows the first byte, not the second.
                	if(DataCanbus.sCanbusId == 0x4019D){
                		if(CanKey == 0x9C){
                			JumpPage.btPageDialByKey();
                		}else if((B0 & 0xff) != 0){
                			if(i < KeyCanKeyTable.length)
                				HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                		}else{
                			if(i <= KeyCanKeyTable.length && TemCanKey < KeyCanKeyTable.length)
                				HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                		}
                	}else{
                		// 这几个键按下时直接发送按下和抬起
                		if(CanKey == 0x82 || CanKey == 0x83 ||
                				CanKey == 0x89 || CanKey == 0x8A){
                			if((B1 & 0xff) != 0 && i < KeyCanKeyTable.length){
                				HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                				HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 1);
                			}
                		}else if((B1 & 0xff) != 0){
                			if(i < KeyCanKeyTable.length)
                				HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                		}else{
                			if(i <= KeyCanKeyTable.length && TemCanKey < KeyCanKeyTable.length)
                				HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                		}
                	}
                }
            	break;
            case 0x7D:
                switch (value[start + 2] & 0xFF){	
	                case 0x01: {
	                	//左右转向灯格式
    	    	        if(SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0){
    	    	        	Type1Xp1Data.CanbusRightAndLeft360View(value[start + 3] >>3 & 1,value[start + 3] >> 4 & 1,0);
    	        	    }else{
    	        	    	Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(value[start + 3] >> 3 & 1,value[start + 3] >> 4 & 1 ,0);
    	        	    }
	                    break;
	                }
	                case 0x03: {
                        // RPM is little-endian over two bytes, divided by 100: 0x10, 0x27 gives
                        // 10000 and reports 100.
                        int nRPMValueResult = (((int)value[start + 4] << 8) & 0x0000FF00)
                                | ((int)value[start + 3] & 0x000000FF);
                        int nRPMValueRpm = nRPMValueResult / 100;
                        HandlerCanbus.update(1031, nRPMValueRpm);
                        ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[] { 1, nRPMValueRpm }, null, null);
	                    break;
	                }
	                case 0x08: {
	                    // This trajectory source takes priority: after it, 0x30 frames are
	                    // ignored.
	                    HandlerCanbus.HandguijNew(value[start + 3], value[start + 4], true, 540);
	                    guijRecognized = true;
	                    break;
	                }
	                case 0x0A: {
	                	// Unsigned 16-bit value, low byte first; the masks drop sign extension
	                	// from both bytes.
	                	HandlerCanbus.update(1032, (0xFF00 & (value[start + 4] << 8)) | (0x00FF & value[start + 3]));
	                    break;
	                }
	                default:
	                    break;
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * Checksum uses the receive rule: sum from index 1, XOR 0xFF, into the last byte; the loop
     * also adds the last byte, which callers here leave at zero, so 2E 81 01 01 00 gets 0x7C.
     */
    public static void writeObd(byte[] data) {
        if(data != null && data.length > 2) {
            byte val = 0;
            int i = 1;
            int end = data.length - 1;
            while(i <= end) {
                val += data[i];
                i++;
            }
            val ^= 0xFF;
            data[end] = val;
            ToolkitDev.writeCanbusDirect(data);
            
            ObjApp.getMsgView().msg(LogType.CANBUS, "wr obd data---->" + Print.hex(data, 0, data.length));
        }
    }
    
    
    /**
     * Each ACC event starts CONTROL_CAR_ACCON on the one-second tick and resets its countdown to
     * five.
     */
    Runnable mAccOnOff = new Runnable() {
        @Override
        public void run() {
        	HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
        	Recvflag=5;
        }
    };
    
	/**
	 * For id 12 it resends OBD frames every tick until out(); for other ids, with Recvflag at 5,
	 * it writes ACC state on four ticks, at 4, 3, 2 and 1, then removes itself on the fifth.
	 */
	private Runnable CONTROL_CAR_ACCON = new Runnable() {
        @Override
        public void run() {
        	if (DataCanbus.sCanbusId_H == 12) {
        		byte[] OBD = new byte[5];
        		OBD[0] = 0x2e;
        		OBD[1] = (byte)0x81;
        		OBD[2] = 0x01;
        		OBD[3] = 0x01;
        		writeObd(OBD);
        		   	
        		// After cmd 4 or 5 sets num to 1, one tick skips the 0x90 frame and counts num
        		// back to 0.
        		if (num==0) {
	        		byte[] OBD1 = new byte[5];
	        		OBD1[0] = 0x2e;
	        		OBD1[1] = (byte)0x90;
	        		OBD1[2] = 0x01;
	        		OBD1[3] = 0x21;
	        		writeObd(OBD1);
        		}
        		
        		if (num>0) {
        			num--;
				}
        	}else{
	        	Recvflag--;
	        	if (Recvflag>0) {
	        		ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);//acc on/off
	        		if (DataMain.sAccOn == 1) {
	        			ToolkitDev.writeMcu(227, 0x90, 1, 127);
					}
	        	}else {
	            	HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
	            	Recvflag=5;
				}
        	}
        }
    };
    
    /**
     * Each second, ids 0x0A and 0x0B send a request that differs only in its last byte; other ids
     * send nothing.
     */
    private Runnable CONTROL_CAR_REQDATA = new Runnable() {
        @Override
        public void run() {
        	switch (DataCanbus.sCanbusId_H) {
			case 0x0A:
				ToolkitDev.writeMcu(0xE3, (byte) 0x83, 2, 1, 0);
				break;
			
			case 0x0B:
				ToolkitDev.writeMcu(0xE3, (byte) 0x83, 2, 1, 1);
				break;
				
			default:
				break;
			}
        }
    };
	
	/**
	 * Maps phone states 3, 4 and 5 to 2, 1 and 4, and all others to 5, then writes the state only
	 * when the mapped value changes.
	 */
	private Runnable PhoneNumber =
	            new Runnable() {
	                @Override
	                public void run() {
					       boolean send = false;
				       int state = DataBt.sPhoneState;
				       // Talking covers states 3, 4 and 5, and is tracked so a change in it can
				       // force a repeat write.
				       final boolean talking = DataBt.sPhoneState == 3 || DataBt.sPhoneState == 4 || DataBt.sPhoneState == 5;
				 		int mCannbusState = 5;
				 		switch(state) {
				 		case 3:
				 			mCannbusState = 2;
				 			break;
				 		case 4:
				 			mCannbusState = 1;
				 			break;
				 		case 5:
				 			mCannbusState = 4;
				 			break;
				 		case 0:
				 		case 1:
				 		case 2:
				 		case 6:
				 			mCannbusState = 5;
				 			break;
				 		}
		                if(mBtPhoneState != mCannbusState) {
		                	mBtPhoneState = mCannbusState;
				        send = true;
		                }
				     
					  
						if(send) {
					         if(mBtPhoneState != 0) {
					              writeBtState(mBtPhoneState);
					         }
					         
					         // When talking flips, the state is reset to 0, so the next run sees a
					         // change and writes the same state again; a move from state 0 to 3
					         // writes 2 twice.
					         if(mBtLastTalking != talking) {
					              mBtLastTalking = talking;
					              mBtPhoneState = 0;
					         }
				         }
					 	        
	                    // Null is normalised to empty after writing, so equals can always be
	                    // called on the stored number next time.
	                    if (!mBtPhoneNumber.equals(DataBt.sPhoneNumber)) {
	                    	mBtPhoneNumber = DataBt.sPhoneNumber;
	                        writeBtNumber(mBtPhoneNumber);
	                        // A number that turns null is kept as empty, so the next run can compare it.
	                        if (mBtPhoneNumber == null) {
	                            mBtPhoneNumber = "";
	                        }
	                    }
	                    
	                }

	            };
		    /**
		     * Starting at -1 makes the first run always write a state, because mapped states are
		     * never -1.
		     */
		    private String mBtPhoneNumber = "";
	        private int mBtPhoneState = -1;
	        private boolean mBtLastTalking = false;
		    
			 /**
			  * Packet is E3, CA, then 2 plus digit count, then 4 and 2, then one byte per
			  * character.
			  */
			 private void writeBtNumber(String str) {
			        if (str == null) {
			            return;
			        }	        
	                char[] buf = str.toCharArray();
	                int[] val = new int[5 + buf.length];
	                int Data7 = 4 & 0xFF;
	                int Data8 = 0x02 & 0xFF;
	                
	                val[0] = (byte) 0xE3;
	                val[1] = (byte) 0xCA;
	                val[2] = (byte) (2 + buf.length);
	                val[3] = Data7;
	                val[4] = Data8;
	                
	                int i = 0;
	                while(i < buf.length) {
	                    // Each char is narrowed to its low 8 bits.
	                    val[5 + i] = (byte) buf[i];
	                    i++;
	                }	            
	                ToolkitDev.writeMcu(val);	            
	        }
	        
	        /**
	         * Packet is E3, C5, length 2, a zero byte and the mapped state.
	         */
	        private void writeBtState(int state) {

	                int[] val = new int[5];
	                val[0] = (byte) 0xE3;
	                val[1] = (byte) 0xC5;
	                val[2] = 2;
	                val[3] = 0;
	                val[4] = (byte) state;	                
	                ToolkitDev.writeMcu(val);	        
	        }

	/**
	 * Capability flags are set to defaults first; the switch then overrides them per high id byte.
	 */
	@Override
	public void in() {
        EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
        
        EventMain.NE_PLAY_TIME.addNotify(mCarDisNormal, 1);
        EventMain.NE_PLAY_TRACK.addNotify(mCarDisNormal, 1);
        EventMain.NE_APP_ID.addNotify(mCarDisNormal, 1);
        HandlerAnalysis.add1STick(mCarDisNormal);
        EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
        EventBt.NE_PHONE_NUMBER.addNotify(PhoneNumber, 1);
        EventBt.NE_PHONE_STATE.addNotify(PhoneNumber, 1);
        CANBUS_INFO.mAppShow = null;
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 1;
        CANBUS_INFO.mExistRotating = 0;
        
        HandlerAnalysis.add1STick(CONTROL_CAR_REQDATA);
        // Only id 9 starts the clock sender, and ids 7, 8, 9, 0x0A and 0x0B add the second display
        // runnable.
        switch (DataCanbus.sCanbusId_H) {
        case 0x06:
        	CANBUS_INFO.mAppShow = null;
        	CANBUS_INFO.mExistDoor = 0;
            CANBUS_INFO.mExistAir = 0;
            CANBUS_INFO.mExistTempOut = 0;
            CANBUS_INFO.mExistAirControl = 0;
        	break;
        case 7:
		case 8:
			EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal2, 1);
			break;
        case 9:
        	HandlerCanbus.addSecondTick(mSendTime);
        	EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal2, 1);
			break;
		case 0x0A:
		case 0x0B:
			CANBUS_INFO.mAppShow=new String[]{"com.valdetra.canbus"};
			CANBUS_INFO.mExistAirControl = 1;
			EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal2, 1);
			break;
		case 12:
		case 17:
	        CANBUS_INFO.mAppShow = null;
	        CANBUS_INFO.mExistAirControl = 1;
	        break;
		default:
			break;
		}
        // Orientation 1 is portrait in Android's Configuration, and there air control is turned
        // off whatever the id set.
        int mScreenOrientation = App.getInstance().getResources().getConfiguration().orientation;
        if(mScreenOrientation==1){
        	CANBUS_INFO.mExistAirControl = 0;
        }
	}

	/**
	 * Removes every registration that in() can make, including the clock tick and an ACC tick left
	 * running by mAccOnOff.
	 */
	@Override
	public void out() {
        EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
        EventMain.NE_PLAY_TIME.removeNotify(mCarDisNormal);
        EventMain.NE_PLAY_TRACK.removeNotify(mCarDisNormal);
        EventMain.NE_APP_ID.removeNotify(mCarDisNormal);
        HandlerAnalysis.remove1STick(mCarDisNormal);
        HandlerAnalysis.remove1STick(CONTROL_CAR_REQDATA);
        
        EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal2);
        EventMain.NE_PLAY_TIME.removeNotify(mCarDisNormal2);
        EventMain.NE_PLAY_TRACK.removeNotify(mCarDisNormal2);
        EventMain.NE_APP_ID.removeNotify(mCarDisNormal2);
        
        EventBt.NE_PHONE_NUMBER.removeNotify(PhoneNumber);
        EventBt.NE_PHONE_STATE.removeNotify(PhoneNumber);
        
        HandlerCanbus.removeSecondTick(mSendTime);
        EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
        HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
	}

	/**
	 * values must hold as many entries as each case reads, six for cmd 4 and two for cmd 0 and 1;
	 * other cmd codes are ignored.
	 */
	@Override
	public void cmd(int cmd, int[] values, float[] values_f,
			String[] values_s) throws RemoteException {
		
		switch (cmd) {
		case 4:
			
			// Ten bytes: header, type 0xC7, length 6, six value bytes, and a checksum slot filled
			// by writeObd.
			byte[] OBD = new byte[10];
    		OBD[0] = 0x2e;
    		OBD[1] = (byte)0xC7;
    		OBD[2] = 0x06;
    		OBD[3] = (byte)values[0];
    		OBD[4] = (byte)values[1];
    		OBD[5] = (byte)values[2];
    		OBD[6] = (byte)values[3];
    		OBD[7] = (byte)values[4];
    		OBD[8] = (byte)values[5];
    		writeObd(OBD);
    		// Makes the next id-12 ACC tick skip its own 0x90 frame once.
    		num=1;
			break;
		case 5:
			
			byte[] OBD5 = new byte[5];
    		OBD5[0] = 0x2e;
    		OBD5[1] = (byte)0x90;
    		OBD5[2] = 0x01;
    		OBD5[3] = 0x21;
    		writeObd(OBD5);
    		num=1;
			break;
            // Only used when the high id byte is 4; value 4 sends a separate three-byte command,
            // and others are sent as value plus one.
            case 0x3ED:
                if ((values != null) && (values.length > 0)) {
                    if (DataCanbus.sCanbusId_H == 4) {
                        if (values[0] == 4) {
                            ToolkitDev.writeMcu(0x01, 0x00, 0x79);
                        } else {
                            ToolkitDev.writeMcu(0xE3, (byte) 0xA7, 0x01, values[0] + 1);
                        }
                    }
                }
                break;

            case 0:
                ToolkitDev.writeMcu(0xE3, (byte) 0xA8, 2, values[0], values[1]);
                break;
            case 1:
                ToolkitDev.writeMcu(0xE3, (byte) 0xE0, 2, values[0], values[1]);
                break;
		default:
			break;
		}

	}

	/**
	 * No queries are answered by this module.
	 */
	@Override
	public ModuleObject get(int cmd, int[] ints, float[] floats, String[] strs)
			throws RemoteException {
		return null;
	}

	/**
	 * Sends the new callback the current stored value for its update code at once; codes outside 0
	 * to U_CNT_MAX - 1 get nothing.
	 */
	@Override
	public void register(IModuleCallback callback, int updateCode, int update)
			throws RemoteException {
		
        if (updateCode >= 0 && updateCode < U_CNT_MAX) {
            ModuleCallbackList.update(callback, updateCode, new int[] { DataCanbus.DATA[updateCode] });
        }
	}

}

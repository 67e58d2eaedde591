package app.canbus;

import dev.ToolkitDev;
import android.content.Intent;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.bluetooth.BtState;
import util.JumpPage;
import util.IReceiver;
import util.Print;
import util.ToolkitMath;
import util.SharedPreferencesHelper;
import app.canbus2.CanbusKeys;
import app.ObjApp;
import app.sound.EqState;
import module.main.DataMain;

import util.log.LogType;

public class AirController4 extends BaseModule implements IReceiver {
    public static int airMode;
    public static int defaultMode = 3;
    
    public static int audioSource = 255;

    public int mIndex;
    public final int modeId = 1;
    public SharedPreferencesHelper canBus = new SharedPreferencesHelper(this.getClass().getSimpleName(), 32);
    public int[][] frameBuffers = new int[15][];
    public int bufferIndex;
    public boolean initialized = false;

    public int count = 0;
    public byte countdown = 8;
    
    public Runnable ackTask = new Runnable() {
    	@Override
    	public void run()
    	{
    		ToolkitDev.sendMcuData(0xE3, 0x84, 2, (byte)0x08, (byte)0x01);
    	}
    };
    
    public final int sourceId = 2;
    public final int stateTwo = 3;
    public Runnable minuteTask = new Runnable() {
        @Override
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            long ms  = time.toMillis(false);
            long minutes = ms/60000;
            // hour24 is 0 when the system uses 24-hour time and 1 when it uses 12-hour time.
            byte hour24 = (byte)(DateFormat.is24HourFormat(App.getInstance()) ? 0 : 1);
            // minutes counts whole minutes since the epoch, so the frame goes out at most once per
            // minute, or sooner when the 12/24-hour setting changes. lastMinute starting at -1
            // forces the first send.
            if (lastMinute == minutes && last24hFormat == hour24) {
            	return;
            }
            lastMinute = minutes;
            last24hFormat = hour24;
            

            
            int hour = time.hour/1;

            // In 12-hour mode, 15:07 is sent as hour 3, minute 7, flag 1. Hours 0 and 12 are sent
            // unchanged.
            if(hour24 == 1 && hour > 12)
            	hour = hour - 12;
            final int min = time.minute;
            ToolkitDev.sendMcuData(0xE3, 0x9D, 3, (byte)hour, (byte)min, (byte)hour24);
            if (CarConfig.carId == 8781936) {
                // Bytes 4, 7, 8 and 10 to 14 stay 0; byte 14 must stay 0 because sendObdFrame adds
                // it into its own checksum.
                byte[] data = new byte[15];
                data[0] = 0x5A;
                data[1] = (byte)0xA5;
                data[2] = 0x0A;
                data[3] = (byte)0xCB;
                data[5] = (byte)hour;
                data[6] = (byte)min;
                data[9] = hour24;
                sendObdFrame(data);
            }

        }
    };

    public long lastMinute = -1;
    public int last24hFormat = -1;

    public String label = "";
    public String currentText = "";
    public int brightness = 0;
    public int contrast = 0;
    public int carDirection = 0;
    public int focusState = 0;
    public int exposureState = 0;
    public int flashState = 0;
    public int effectState = 0;
    public int colorState = 0;
    public int gainState = 0;
    public int dimLevel = 0xFF;
    public int lastPhone = 0   ;
    public int lastVoice = 0   ;   
    
	public final Runnable dispatchTask = new Runnable() {
        @Override
        public void run() {
            forwardMode(0);
        }
    };
    
    // The last byte of the frame receives the sum of all bytes.
    public static void sendObdFrame(byte[] data) {
        // Null frames and frames of one or two bytes are dropped without sending or logging.
        if (data == null || data.length <= 2) {
            return;
        }
        // The loop runs through the last index, so the old value of the last byte is added to the
        // sum before it is overwritten. Callers must leave that slot 0, or the checksum is off by
        // whatever it held.
        int i = data.length - 1;
        byte checksum = data[0];
        for (int j = 1; j <= i; j++) {
            checksum = (byte) (data[j] + checksum);
        }
        data[i] = (byte) (checksum & 255);
        ToolkitDev.sendRawBytes(data);
        ObjApp.getLogger().log(LogType.CANBUS, "WR OBD---->: " + Print.toHexString(data, 0, data.length));
    }

    public int audioOccupied = 0;
    
    public Runnable directionTask = new Runnable() {
    	@Override
    	public void run() {
    		heading = DataMain.headingValue;
            // Eight 45-degree sectors: north 4, east 6, south 0, west 2, with diagonals between
            // them. Boundary headings such as 22.5 or 157.5 fall into the cardinal sector.
            if ((heading <= 22.5 && heading >= 0.0) || (heading >= 337.5 && heading <= 360.0)) {
                directionIndex = 4;
            } else if (heading > 22.5 && heading < 67.5) {
                directionIndex = 5;
            } else if (heading >= 67.5 && heading <= 112.5) {
                directionIndex = 6;
            } else if (heading > 112.5 && heading < 157.5) {
                directionIndex = 7;
            } else if (heading >= 157.5 && heading <= 202.5) {
                directionIndex = 0;
            } else if (heading > 202.5 && heading < 247.5) {
                directionIndex = 1;
            } else if (heading >= 247.5 && heading <= 292.5) {
                directionIndex = 2;
            } else if (heading > 292.5 && heading < 337.5) {
                directionIndex = 3;
            } else {
                directionIndex = 4;
            } if (directionIndex != lastSentDirection) {
            	if(CarConfig.featureFlags[0x407] != 0) {
            		ToolkitDev.sendMcuData(227, 131, 2, 48, directionIndex);
            	}
            	// This is updated even when feature 0x407 is off, so turning the feature on later
            	// sends nothing until the heading enters another sector.
            	lastSentDirection = directionIndex;
            }
    	}
    };
    
    public int lastSentDirection = 0xFF;
    public int directionIndex = 0xFF;
    public float heading = 0;
    public Runnable audioTask = new Runnable() {
		@Override
		public void run()
		{
				ObjApp.getLogger().log(LogType.CANBUS,"sVaAudioOccupeid =  "
		                + DataMain.audioState);
				if(audioOccupied != DataMain.audioState)
				{
						// Audio states other than 0 and 1 send nothing.
						if(DataMain.audioState == 1)
							ToolkitDev.sendMcuData(227, 131, 2, 49, 1);
						else if(DataMain.audioState == 0)
							ToolkitDev.sendMcuData(227, 131, 2, 49, 0);
						
				
				}
			 
		};
    };
    
    
    public static final int[] delayTable = {0, 3, 6, 9, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30, 32, 34, 36, 38, 40, 42, 44, 46, 48, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63};

    public Runnable distanceRunnable = new Runnable() {
        @Override
        public void run() {
            // The count is clamped to the 37 table indexes 0..36. For example, 25 sends 52, and
            // anything above 36 sends 63.
            ToolkitDev.sendMcuData(0xE3, 0x84, 2, 0x07, delayTable[ToolkitMath.clamp(EqState.channelCount, 0, 36)]);
        }
    };
    public Runnable rearRunnable = new Runnable() {
        @Override
        public void run() {
            int appId = DataMain.currentAppId;
            if (appId == 5) {
                sendCommand((byte)(0x87), (byte)1, "AUX");
            	} else if (appId == 2) {
                sendCommand((byte)(0x85), (byte)1, "BT");
            	} else if (appId == 3) {
                sendCommand((byte)(0x85), (byte)1, "BTAV");
            	} else if (appId == 8 || appId == 9 || appId == 10) {
                sendCommand((byte)(0x83), (byte)1, "");
                sendCommand((byte)(0x83), (byte)2, DataMain.title2);
            	} else if (appId == 1) {
            		triggerEnterMode();
            	} else if (DataMain.accOn == 1) {
                sendCommand((byte)(0x88), (byte)1, "NAVI");
            }
        }
    };
    public Runnable directionRunnable = new Runnable() {
        @Override
        public void run() {

            // audioSource is static and shared with routeRunnable. Whichever of the two runs first
            // after an app change takes the change, and the other then sends nothing. The starting
            // value 255 makes the first run send.
            if (audioSource != DataMain.currentAppId) {
                int appId = DataMain.currentAppId;
                // Apps 11 and 13 update audioSource without sending a frame.
                if (!(appId == 13 || appId == 11)) {
                    if (appId == 1) {
                        ToolkitDev.sendMcuData(227, 133, 2, 32, 6);
                    } else {
                        ToolkitDev.sendMcuData(227, 133, 2, 32, 5);
                    }
                }
                audioSource = DataMain.currentAppId;
            }
        }
    };
    public Runnable routeRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioSource != DataMain.currentAppId) {
                if (DataMain.currentAppId == 5) {
                    ToolkitDev.sendMcuData(227, 198, 2, 1, 1);
                } else {
                    ToolkitDev.sendMcuData(227, 198, 2, 1, 0);
                }
                audioSource = DataMain.currentAppId;
            }
        }
    };
    public Runnable btTask = new Runnable() {
        @Override
        public void run() {
            int appId = DataMain.currentAppId;
            if (appId != 3) {
                sendCommand((byte)(0x83), (byte)1, "");
            }
        }
    };
    public Runnable btNameTask = new Runnable() {
        @Override
        public void run() {
            int appId = DataMain.currentAppId;
            if (appId == 3) {
                sendCommand((byte)(0x85), (byte)2, DataMain.title2);
            } else {
                sendCommand((byte)(0x83), (byte)2, DataMain.title2);
            }
        }
    };
    public Runnable btNumberTask = new Runnable() {
        @Override
        public void run() {
            int appId = DataMain.currentAppId;
            if (appId == 3) {
                sendCommand((byte)(0x85), (byte)3, DataMain.line3);
            } else {
                sendCommand((byte)(0x83), (byte)3, DataMain.line3);
            }
        }
    };
    public Runnable batteryRunnable = new Runnable() {
        @Override
        public void run() {
            int appId = DataMain.currentAppId;
            if (appId == 3) {
                sendCommand((byte)(0x85), (byte)4, DataMain.line4);
            } else {
                sendCommand((byte)(0x83), (byte)4, DataMain.line4);
            }
        }
    };
    
    public Runnable climateModeTask = new Runnable() {
        @Override
        public void run() {
            // Phone states outside 0..5 leave mode at 0.
            int mode = 0;
            boolean textChanged = false;
            // Maps the phone state to the mode code sent to the car.
            switch (BtState.phoneState) {
                case 0:
                case 1:
                    mode = 5;
                    break;
                case 2:
                    mode = 6;
                    break;
                case 3:
                    mode = 2;
                    break;
                case 4:
                    mode = 1;
                    break;
                case 5:
                    mode = 3;
                    break;
            }
        	// climateMode starts at -1, so the first run always applies.
        	if (climateMode != mode) {
                climateMode = mode;
                textChanged = true;
        	}
            String phoneNumber;
        	// errorText must never be null because equals is called on it. A null number is stored
        	// as "" and does not by itself trigger a send.
        	if (!errorText.equals(phoneNumber = BtState.phoneNumber)) {
                errorText = phoneNumber;
                if (errorText == null) {
                    errorText = "";
                } else {
                    textChanged = true;
                }
            }
            if (textChanged) {
                applyClimate(climateMode, errorText);            	
            }
        }
    };
    public int climateMode = -1;
    public String errorText = "";
    
    public Runnable cancelTask = new Runnable() {
        @Override
        public void run() {
            int appId = DataMain.currentAppId;
            if (appId == 1) {
            	triggerEnterMode();
            }
        }
    };
    public int pendingLevel = 0;
    public Runnable finishTask = new Runnable() {
        @Override
        public void run() {
            // After openEqActivity sets 4, the first four runs only count down. The fifth run
            // leaves the EQ screen if it is still on top and takes this task off the queue.
            if (pendingLevel <= 0) {
                if (CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.camry2012.xp.ToyotaLexusEQActi")) {
                	JumpPage.returnToPreviousApp();
                }
                CanbusFactory.removeFromQueueJ(finishTask);
            }
            if (pendingLevel > 0) {
                pendingLevel--;
            }
        }
    };
    
    public int fadeCount = 0;
    public Runnable closeTask = new Runnable() {
        @Override
        public void run() {
            if (fadeCount > 0) {
                fadeCount--;
            }
			// Runs once: when fadeCount reaches 0, key 0x0c is sent with 0 and then with 1, and
			// initialized blocks any later run.
			if (fadeCount == 0 && !initialized) {
            	
                initialized = true;
                CanbusKeys.sendKey(0x0c, 0);
                CanbusKeys.sendKey(0x0c, 1);
            }
        }
    };


    public final void speakText(String text) {
        Intent intent = new Intent("com.valdetra.execute_tts");
        intent.putExtra("raw_text", text);
        intent.setPackage("com.valdetra.voice");
        App.getInstance().startService(intent);
    }

	public final void openCdActivity() {
        try {
            // Skips the launch when this screen is already on top, so it is not stacked twice.
            if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.camry2012.xp.ToyotaLexusActivityCarCD")) {
                Intent intent = new Intent();
                intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.camry2012.xp.ToyotaLexusActivityCarCD");
                intent.addCategory("android.intent.category.DEFAULT");
                // 268435456 is FLAG_ACTIVITY_NEW_TASK, required when starting an activity from the
                // application context.
                intent.setFlags(268435456);
                App.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public final void openRadioActivity() {
        try {
            if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.camry2012.xp.ToyotaLexusActivityCarRadio")) {
                Intent intent = new Intent();
                intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.camry2012.xp.ToyotaLexusActivityCarRadio");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.setFlags(268435456);
                App.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public final void openEqActivity() {
        try {
            // Set even when the EQ screen is already on top. That restarts the countdown of a
            // finishTask already queued without queuing it again.
            pendingLevel = 4;
            if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.camry2012.xp.ToyotaLexusEQActi")) {
                CanbusFactory.addToQueueJ(finishTask);
                Intent intent = new Intent();
                intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.camry2012.xp.ToyotaLexusEQActi");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.setFlags(268435456);
                App.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public final void openUsbActivity() {
        try {
            if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.camry2012.xp.ToyotaLexusActivityCarUSB")) {
                Intent intent = new Intent();
                intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.camry2012.xp.ToyotaLexusActivityCarUSB");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.setFlags(268435456);
                App.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public final void openAirActivity() {
        if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.air.Air_Activity_WC_YL_Toyota_UI")) {
            Intent intent = new Intent();
            intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.air.Air_Activity_WC_YL_Toyota_UI");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setFlags(268435456);
            App.getInstance().startActivity(intent);
        }
    }
    public final void sendAirCommand(int code, int value) {
        // As a signed byte, -125 is 0x83, the same command byte sent elsewhere as 131.
        ToolkitDev.sendMcuData(227, -125, 2, (byte)code, (byte)value);
    }

    public final void setAirMode(int mode) {
    	airMode = mode;
        CanbusFactory.sendParam(239, mode);
        // Key 2 defaults to 0 and is written only when the stored value differs.
        if (canBus.loadInt(2, 0) != airMode) {
            canBus.setCachedInt(2, airMode);
        }
    }
    
    @Override
    public void initVolume() {
        int code = CarConfig.carCode;
        // These car codes start the filtered value at 30; all others start at 18.
        if (code == 2 || code == 14 || code == 29 || code == 80 || code == 81) {
        	EqState.filteredValue = 30;
        } else {
        	EqState.filteredValue = 18;
        }
    }

    public final void setTempLevel(int level, boolean send) {
    	defaultMode = level;
        // With send false, only the MCU frame is skipped. The parameter is still sent and the
        // value still stored.
        if(send)
        ToolkitDev.sendMcuData(227, -125, 2, 62, level);
        
        CanbusFactory.sendParam(254, defaultMode);
        // Key 3 defaults to 3, the same as the starting defaultMode.
        if (canBus.loadInt(3, 3) != defaultMode) {
            canBus.setCachedInt(3, defaultMode);
        }
    }
}

/*
 * Bridges a car bus link and the head unit in both directions. onReceive collects raw chunks in
 * receiveBuffer, cuts out checksummed frames and hands each to parseFrame, which reads fixed byte
 * positions per command and turns them into parameters, key presses, radar values and screen
 * launches. cmd turns UI requests into outgoing packets. onInit sets the module config and
 * registers the clock task, the ACC-on poll burst and, for most sources, the status and label
 * tasks, and onRelease removes them all. pollCounter links the poll burst to frame 0x62, and
 * TemCanKey and TemCanKey2 carry a held key from a press frame to its release frame.
 */
package module.canbus;

import app.canbus2.CommandPackets;
import app.canbus.*;

import dev.ToolkitDev;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.SystemProperties;
import android.text.format.Time;

import app.App;
import util.IReceiver;
import util.Print;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import app.canbus2.CanbusKeys;
import module.canbus.analysis.Type1Xp1Data;
import app.ObjApp;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import module.radio.EventRadio;
import module.radio.DataRadio;
import module.dvd.DataDvd;
import dev.DataDev;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;

import util.log.LogType;

/**
 * Frames from the 0x2E-framed byte stream become parameters through CanbusFactory.sendParam and
 * key events through CanbusKeys. App state, labels, levels and the clock go back out through
 * CanSender with prefix 227 (0xE3).
 */
public class CAR_0452_KYC_Toyota_All extends BaseModule implements IReceiver {
	
    /**
     * These are pairs of {incoming key code, key sent through CanbusKeys}. Codes 29 and 31 map to
     * -1 and are handled separately, and 132 to 135 reuse the keys of 25 to 28.
     */
    public int[][] KeyCanKeyTable =new int[][] { { 1, 7 }, { 2, 8 }, { 3, 3 }, {
			4, 4 }, { 5, 9 }, { 6, 13 }, { 7, 2 }, { 8, 6 }, { 9, 26 },
			{ 10, 55 }, { 11, 18 }, { 12, 54 }, { 13, 58 }, { 14, 1 },
			{ 15, 5 }, { 16, 53 }, { 17, 15 }, { 18, 24 }, { 19, 38 },
			{ 20, 25 }, { 21, 11 }, { 22, 62 }, { 23, 29 }, { 24, 0 },
			{ 25, 34 }, { 26, 35 }, { 27, 32 }, { 28, 33 }, { 29, -1 },
			{ 30, 62 }, { 31, -1 }, { 132, 34 }, { 133, 35 }, { 134, 32 },
			{ 135, 33 } };
    /**
     * This is set from byte 2 of each 0x40 frame, masked to 0..255, and the switch reads it right
     * after.
     */
    public int CanKey = 0;
    
	/**
	 * This has the same layout as KeyCanKeyTable and is used by frame 0x20.
	 */
	public int[][] KeyCanKeyTable2 = new int[][] { { 0x01, 7 }, { 0x02, 8 }, { 0x03, 4 }, { 0x04,
			3 }, { 0x08, 13 }, { 0x09, 18 }, { 0x0a, 26 }, { 0x13, 0x3 }, { 0x14, 0x4 },
			{ 0x15, 0x6 }, { 0x16, 29 }, { 0x17, 12 }, {0x18, 53}, {0x88, 0x02} };

    /**
     * This is set from byte 2 of each 0x20 frame while accOn is nonzero, and only that frame's
     * lookup reads it.
     */
    public int CanKey2 = 0;

    /**
     * These are static, so all instances share them.
     */
    public static int leftLevel = 0;
	/**
	 * pollTask re-sends the values kept in settingStore, not these fields.
	 */
	public static int rightLevel = 0;
    
    /**
     * This is the index into the map of the key now held, where 255 means none.
     */
    public int TemCanKey = 255;
    /**
     * TemCanKey2 serves frame 0x20 and KeyCanKeyTable2 apart from TemCanKey, so each key frame
     * tracks its own held key.
     */
    public int TemCanKey2 = 255;

    /**
     * bufferLength bytes are valid and parseStart is 0 between calls. A nonzero frameEnd between
     * calls is the checksum index of an incomplete frame starting at index 0.
     */
    public final byte[] receiveBuffer = new byte[1024];
	public int bufferLength = 0;
	/**
	 * Only onReceive touches these three fields. parseFrame gets a slice of receiveBuffer and
	 * never changes them.
	 */
	public int parseStart = 0;
	/**
	 * During a scan frameEnd holds the absolute checksum index. It goes back to 0 after every
	 * complete frame, whether the checksum matched or not.
	 */
	public int frameEnd = 0;

	public final int stateOn = 1;
	public final int stateOff = 2;
	/**
	 * lastCmd starts at 0, so the first 0x62 frame carrying 1 or 2 while pollCounter is 6 counts
	 * as a change.
	 */
	public int lastCmd =0;
	/**
	 * This follows bit 2 of byte 5 in frame 0x55 and is updated only for the two sources checked
	 * there.
	 */
	public int lastAirState = 0;

    /**
     * onInit queues this and onRelease removes it. It sends six date and time bytes under command
     * 0x87.
     */
    public Runnable timeSyncTask = new Runnable() {
		public void run() {
			// The current default timezone is used, so the fields sent are local time.
			Time currentTime = new Time(Time.getCurrentTimezone());
			currentTime.setToNow();
			// android.text.format.Time months are 0-based, hence the +1. The year goes out as an
			// offset from 2000.
			ToolkitDev.writeMcu(227, 0x87, 6, currentTime.year - 2000, currentTime.month + 1, currentTime.monthDay, currentTime.hour, currentTime.minute, currentTime.second);
		}
	};
	/**
	 * The store is named after the runtime simple class name. Keys 1 and 2 hold the left and right
	 * levels.
	 */
	public SharedPreferencesHelper settingStore = new SharedPreferencesHelper(
			getClass().getSimpleName(), 32);

    /**
     * This is registered on ID3 title changes and sends the current title as a label with command
     * 0x70.
     */
    public Runnable leftHeatTask = new Runnable() {
        @Override
        public void run() {
            sendLabelPacket((byte) 0x70, DataMain.sId3Title);
        }
    };

    /**
     * This is registered on ID3 artist changes and sends the artist as a label with command 0x71.
     */
    public Runnable seatHeatTask = new Runnable() {
        @Override
        public void run() {
            sendLabelPacket((byte) 0x71, DataMain.sId3Artist);
        }
    };

    /**
     * This is registered on ID3 album changes and sends the album as a label with command 0x72.
     */
    public Runnable rightHeatTask = new Runnable() {
        @Override
        public void run() {
            sendLabelPacket((byte) 0x72, DataMain.sId3Album);
        }
    };

    /**
     * This is queued once in onInit and runs again on radio frequency, band and app changes, so
     * the status packet follows the current app. Only sources in the default branch of onInit
     * register it.
     */
    public Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
            sendStatusPacket();
		}
	};

	/**
	 * Each time channelM fires, a poll burst starts. pollTask runs its body 4 times while the
	 * counter goes 4 down to 1, then on the fifth run removes itself and leaves the counter at 6.
	 */
	public Runnable pollStartTask = new Runnable() {
        @Override
        public void run() {
            // A new ACC-on event during a burst sets the counter back to 5, so the count starts
            // over.
            CanbusKeys.addTask(pollTask);
            pollCounter = 5;
        }
    };

    /**
     * The counter is 0 before any burst, 1 to 5 during one, and 6 after one has finished. Frame
     * 0x62 checks for 6.
     */
    public int pollCounter = 0;
	public Runnable pollTask = new Runnable() {
		@Override
		public void run() {
            pollCounter--;
            if (pollCounter > 0) {
				ToolkitDev.writeMcu(227, 0x81, 1, DataMain.sAccOn);
				ToolkitDev.writeMcu(227, 0x81, 1, DataMain.sAccOn);
				// The levels stored under keys 1 and 2 are re-sent only while accOn is 1.
				if (DataMain.sAccOn == 1) {

                    ToolkitDev.writeMcu(227, 0x90, 2, 50, 0);
					// Each run re-sends and republishes the stored levels, or 0 if none were
					// stored, so the car receives them again on every run of the burst.
					setLeftLevel(settingStore.get(1, 0));
					setRightLevel(settingStore.get(2, 0));

					// backFlag is 1 only when reverseFlag is exactly 1. Any other value sends 0.
					int backFlag = 0;
                    if (CanBusState.reverseFlag == 1) {
						backFlag = 1;
					}
					// These sources also get packet 0x84 with 8, 1 on every run, besides the
					// per-source 0xe2 packet below.
					switch(CanBusState.lastSource)
					{
						case 1966534:
						case 2032070:
						case 2097606:
						case 2163142:
						case 2228678:
						case 2294214:
						case 2359750:
						case 2425286:
						case 6357445:
						case 6422981:
						case 6488517:
						case 6554053:
						case 6619589:
						case 6685125:
						case 6750661:
						case 6816197:
							ToolkitDev.writeMcu(227, 0x84, 2, 8, 1);
							break;
					}

					// Sources not listed send no 0xe2 packet. backFlag carries reverseFlag as 0 or
					// 1.
					switch (CanBusState.lastSource)
					{
						// For example, source 2097606 or 6488517 with reverseFlag 1 sends 0xe2
						// with 16, 1.
						case 590279:
							ToolkitDev.writeMcu(227, 0xe2, 2, 208, backFlag);
							break;
						case 655815:
							ToolkitDev.writeMcu(227, 0xe2, 2, 209, backFlag);
							break;
						case 1966534:
						case 6357445:
							ToolkitDev.writeMcu(227, 0xe2, 2, 0, backFlag);
							break;
						case 2032070:
						case 6422981:
							ToolkitDev.writeMcu(227, 0xe2, 2, 1, backFlag);
							break;
						case 2097606:
						case 6488517:
							ToolkitDev.writeMcu(227, 0xe2, 2, 16, backFlag);
							break;
						case 2163142:
						case 6554053:
							ToolkitDev.writeMcu(227, 0xe2, 2, 17, backFlag);
							break;
						case 2228678:
						case 6619589:
							ToolkitDev.writeMcu(227, 0xe2, 2, 32, backFlag);
							break;
						case 2294214:
						case 6685125:
							ToolkitDev.writeMcu(227, 0xe2, 2, 33, backFlag);
							break;
						case 2359750:
						case 6750661:
							ToolkitDev.writeMcu(227, 0xe2, 2, 48, backFlag);
							break;
						case 2425286:
						case 6816197:
							ToolkitDev.writeMcu(227, 0xe2, 2, 49, backFlag);
							break;
						// Sources from 6881733 on get an 0xe2 packet but not the 0x84 packet from
						// the switch above.
						case 6881733:
							ToolkitDev.writeMcu(227, 0xe2, 2, 144, backFlag);
							break;
						case 6947269:
							ToolkitDev.writeMcu(227, 0xe2, 2, 145, backFlag);
							break;
						case 7012805:
							ToolkitDev.writeMcu(227, 0xe2, 2, 146, backFlag);
							break;
						case 7078341:
							ToolkitDev.writeMcu(227, 0xe2, 2, 147, backFlag);
							break;
						case 7143877:
							ToolkitDev.writeMcu(227, 0xe2, 2, 160, backFlag);
							break;
						case 7209413:
							ToolkitDev.writeMcu(227, 0xe2, 2, 161, backFlag);
							break;
						case 7274949:
							ToolkitDev.writeMcu(227, 0xe2, 2, 162, backFlag);
							break;
						case 7340485:
							ToolkitDev.writeMcu(227, 0xe2, 2, 163, backFlag);
							break;
						case 7406021:
							ToolkitDev.writeMcu(227, 0xe2, 2, 164, backFlag);
							break;
						case 7471557:
							ToolkitDev.writeMcu(227, 0xe2, 2, 165, backFlag);
							break;
						case 7537093:
							ToolkitDev.writeMcu(227, 0xe2, 2, 166, backFlag);
							break;
						case 7602629:
							ToolkitDev.writeMcu(227, 0xe2, 2, 176, backFlag);
							break;
						case 7668165:
							ToolkitDev.writeMcu(227, 0xe2, 2, 177, backFlag);
							break;
						case 7733701:
							ToolkitDev.writeMcu(227, 0xe2, 2, 178, backFlag);
							break;
						case 7799237:
							ToolkitDev.writeMcu(227, 0xe2, 2, 179, backFlag);
							break;
						case 7864773:
							ToolkitDev.writeMcu(227, 0xe2, 2, 180, backFlag);
							break;
					}



				}
			} else {
                CanbusKeys.removeTask(pollTask);
                pollCounter = 6;
            }
		}
	};
	
	/**
	 * Only cmd type 3 reads these. tempIndex picks the entry and stays at 0 or 1.
	 */
	public int[] tempValues = new int[] { 34, 204 };
	public int tempIndex;
	
	public CAR_0452_KYC_Toyota_All() {
		tempIndex = 0;
	}
	
	/**
	 * The setup runs in a fixed order: module config, store tick, ACC-on hook, clock, source-based
	 * registrations, then the screen-width car mode rules.
	 */
	@Override
	public void onInit() {
        // params is the same object as settings, so the writes below and the later
        // settings.useCarMode writes all land on one config.
        ModuleConfig params = settings;
		params.packages = new String[] { "com.valdetra.canbus" };
        params.allowBackground = 1;
        params.allowForeground = 1;
        params.priority = 1;
        params.useCarMode = 0;
		// removeTick in onRelease undoes this.
		settingStore.addTick();

        // Each ACC-on event starts a new poll burst through pollStartTask.
        EventMain.NE_ACC_ON.addNotify(pollStartTask, 1);

        // timeSyncTask is queued here and is not tied to any event.
        CanbusFactory.addToQueueJ(timeSyncTask);
        // Listed sources turn car mode on and skip the refresh and label registrations. 14221764
        // skips them without car mode, and all other sources register refreshTask and the three
        // label tasks.
        switch (CanBusState.lastSource) {
			case 1966534:
			case 2032070:
			case 2097606:
			case 2163142:
			case 2228678:
			case 2294214:
			case 2359750:
			case 2425286:
			case 6357445:
			case 6422981:
			case 6488517:
			case 6554053:
			case 6619589:
			case 6685125:
			case 6750661:
			case 6816197:
			case 6881733:
			case 6947269:
			case 7012805:
			case 7078341:
			case 7143877:
			case 7209413:
			case 7274949:
			case 7340485:
			case 7406021:
			case 7471557:
			case 7537093:
			case 7602629:
			case 7668165:
			case 7733701:
			case 7799237:
			case 7864773:
				// The width rules below can still set car mode for these sources but cannot clear
				// it, because none of them is in the landscape override list.
				settings.useCarMode = 1;

                break;
			case 14221764:
				break;
            default:
                CanbusFactory.addToQueueJ(refreshTask);

                EventRadio.NE_RADIO_FREQ.addNotify(refreshTask, 1);
                EventRadio.NE_RADIO_BAND.addNotify(refreshTask, 1);
                EventMain.NE_APP_ID.addNotify(refreshTask, 1);
                // Each ID3 field has its own task, so a title change resends only the 0x70 label.
                EventMain.NE_ID3_TITLE.addNotify(leftHeatTask, 1);
                EventMain.NE_ID3_ALBUM.addNotify(rightHeatTask, 1);
                EventMain.NE_ID3_ARTIST.addNotify(seatHeatTask, 1);

                break;
		}

        // The width rules run after the source switch and can set car mode for any source. In
        // landscape the two sources below then force it off again, so this order matters; in
        // portrait they keep what was set.
        if (App.getInstance().getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT)
        {
            // A width of 1080 or more turns car mode on but never turns it off, so a narrower
            // portrait screen keeps what the switch chose.
            if(ObjApp.getWidth() >= 1080 )
            {
                settings.useCarMode = 1;
            }
        }
        else {
            // In landscape the threshold is 1920. A width of 1280, for example, keeps the switch
            // result before the override below.
            if(ObjApp.getWidth() >= 1920 )
            {
                settings.useCarMode = 1;
            }
            switch (CanBusState.lastSource)
            {
                case 590279:
                case 655815:
                    settings.useCarMode = 0;
                    break;
                default:
                    break;

            }
        }

	}

	/**
	 * valueF and valueS are never read, and an nCanbusType that is not listed does nothing.
	 */
	@Override
	public void cmd(int nCanbusType, int[] value, float[] valueF, String[] valueS) {
		// Every case ignores a null or too-short value array.
		switch (nCanbusType) {
			// Types 0, 1 and 2 send the first two values under commands 0x83, 0x84 and 0x90, and
			// extra elements are ignored.
			case 0: {
				if (value != null && value.length >= 2) {
					ToolkitDev.writeMcu(227, 0x83, 2, value[0], value[1]);
				}
				break;
			}

			case 1: {
				if (value != null && value.length >= 2) {
					// Ids 0x60 and 0x61 go through setLeftLevel and setRightLevel so the level is
					// also stored and published. Other ids are sent unchanged.
					if (value[0] == 0x60) {
						setLeftLevel(value[1]);
					} else if (value[0] == 0x61) {
						setRightLevel(value[1]);
					} else {
						// For ids 0x60 and 0x61 the setters send the same 0x84 packet this branch
						// would, so the bytes on the wire match. The difference is that the level
						// is stored and published.
						ToolkitDev.writeMcu(227, 0x84, 2, value[0], value[1]);
					}
				}
				break;
			}
			case 2: {
				if (value != null && value.length >= 2) {
					ToolkitDev.writeMcu(227, 0x90, 2, value[0], value[1]);
				}
				break;
			}
			case 30: {
				if (value != null && value.length >0 ) {
					// Type 30 only publishes value[0] as parameter 171 and writes nothing to the
					// device.
					CanbusFactory.sendParam(171, value[0]);
				}
				break;
			}

			case 1029: {// touch x, y and state (1 pressed, 0 released)
				if (hasLength(value, 3)) {
					// The touch position is scaled to 0..255 and y is flipped. With width 1024, x
					// 512 gives 127; with height 600, y 150 gives 255 - 63 = 192.
					int xxx = value[1] *0xFF /ObjApp.getWidth();
					int yyy = 0xFF -value[2] *0xFF /ObjApp.getHeight();
					// The state byte sent is the inverse: pressed goes out as 0 and released as 1.
					// Other states send nothing.
					if (value[0] == 1) {
						// The 0xFF mask matters only for positions out of range. An x beyond the
						// width gives more than 255 and is cut to its low byte.
						ToolkitDev.writeMcu(227, 0x85, 3, xxx&0xFF, yyy&0xFF, 0);
					} else if (value[0] == 0) {
						ToolkitDev.writeMcu(227, 0x85, 3, xxx&0xFF, yyy&0xFF, 1);
					}
				}
				break;
			}

			case 3: {
				if (value != null && value.length > 0) {
					// tempValues alternates per call: 34, then 204, then 34 again.
					ToolkitDev.writeMcu(227, 0x33, 4, value[0],tempValues[tempIndex % 2],0,0);
					tempIndex = (tempIndex + 1) % 2;
				}
				break;
			}
		}
	}


	/**
	 * onReceive passes offset at the command byte and a readSize that counts the command, length
	 * and data bytes, never the start or checksum byte. The length byte at offset+1 is never read,
	 * and each command reads fixed positions.
	 */
	@Override
	public void parseFrame(byte[] data, int offset, int readSize) {
		// data[offset] is the command and data[offset+1] the length byte, so at least two bytes
		// are needed. The payload starts at offset+2.
		if (data == null || offset < 0 || readSize < 2 || offset + readSize > data.length) {
			// Input that fails the bounds check returns with no effect.
			return;
		}
		// Frames shorter than 18 bytes are copied into a zeroed 18-byte array so the fixed reads
		// up to offset+16 stay in bounds. Bytes beyond the frame read as 0.
		if (readSize < 18) {
			byte[] frame = new byte[18];
			System.arraycopy(data, offset, frame, 0, readSize);
			data = frame;
			offset = 0;
		}

        // The switch is on a signed byte, so a command of 0x80 or more would arrive as a negative
        // value. Every case here is below 0x80.
        switch (data[offset]) {
		case 0x1D:
			int radar1 = data[offset + 2] & 0xFF;
			int radar2 = data[offset + 3] & 0xFF;
			int radar3 = data[offset + 4] & 0xFF;
			int radar4 = data[offset + 5] & 0xFF;
			// All four sensors at 0 hide the radar view. Otherwise it is shown only when a value
			// changed since the last frame and popups are not blocked, and hideCountdown restarts
			// at 4 each time.
			if (radar1 == 0 && radar2 == 0 && radar3 == 0 && radar4 == 0) {
				HandlerMain.radar(0);
			} else if ((CommandPackets.RadarRl != radar1 || CommandPackets.RadarRml != radar2
					|| CommandPackets.RadarRmr != radar3 || CommandPackets.RadarRr != radar4)
					&& DataMain.sHostBackcar == 0) {
				HandlerMain.radar(1);
				CommandPackets.radarnum = 4;
				CanbusKeys.addTask(CommandPackets.countdownTask);
			}
			// The values are stored on every frame so a repeated unchanged frame does not reopen
			// the view.
			CommandPackets.RadarRl = radar1;
			CommandPackets.RadarRml = radar2;
			CommandPackets.RadarRmr = radar3;
			CommandPackets.RadarRr = radar4;
			// The raw bytes are compared and stored above, and the front setters get the values
			// converted by CarGetRadarDistance34.
			HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance34(data[offset + 2] & 0xFF));
			HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance34(data[offset + 3] & 0xFF));
			HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance34(data[offset + 4] & 0xFF));
			HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance34(data[offset + 5] & 0xFF));
			break;
		case 0x1E:
			// Frame 0x1E updates only the rear values. It neither shows nor hides the radar view
			// and leaves the stored Radar fields alone.
			HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance34(data[offset + 2] & 0xFF));
			HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance34(data[offset + 3] & 0xFF));
			HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance34(data[offset + 4] & 0xFF));
			HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance34(data[offset + 5] & 0xFF));
			break;
		case 0x20:
			// Keys from this frame are ignored while accOn is 0.
			if (DataMain.sAccOn != 0) {
				CanKey2 = data[offset + 2] & 0xFF;
				int dKeyIndex = 0;
				// If the code is absent from KeyCanKeyTable2, dKeyIndex ends equal to its length and
				// no press is sent.
				for (; dKeyIndex < KeyCanKeyTable2.length; dKeyIndex++) {
					if (CanKey2 == KeyCanKeyTable2[dKeyIndex][0]) {
						// Code 0 never overwrites TemCanKey2, so a held key stays recorded.
						if (CanKey2 != 0) {
							TemCanKey2 = dKeyIndex;
						}
						break;
					}
				}
				int dKeyState = data[offset + 3] & 0xFF;
				// A press with an unmapped code sends nothing but keeps TemCanKey2 from an earlier
				// press, so the next release still releases that key. States other than 0 and 1
				// are ignored.
				if (dKeyState == 1) {
					if (dKeyIndex < KeyCanKeyTable2.length) {
						// For example, code 0x16 with state 1 sends key 29 pressed.
						CanbusKeys.sendKey(KeyCanKeyTable2[dKeyIndex][1], 0);
					}
				} else if (dKeyState == 0) {
					// The release sends the key remembered at press time, then 255 marks that no
					// key is held.
					if (TemCanKey2 < KeyCanKeyTable2.length && TemCanKey2 != 255) {
						CanbusKeys.sendKey(KeyCanKeyTable2[TemCanKey2][1], 1);
					}
					TemCanKey2 = 255;
				}
			}
			break;
		case 0x24:
			// doorBits is signed, but each read masks a single bit after the shift, so sign
			// extension has no effect. Bits 1 and 2 are not read.
			byte doorBits = data[offset + 2];
			// With reverseFlag set, parameters 1 and 2 take bits 7 and 6 the other way round.
			if (CanBusState.reverseFlag == 0) {
				// For example, 0x80 with reverseFlag 0 gives parameter 1 = 0 and parameter 2 = 1.
				CanbusFactory.sendParam(1, (doorBits >> 6) & 0x01);
				CanbusFactory.sendParam(2, (doorBits >> 7) & 0x01);
			} else {
				CanbusFactory.sendParam(1, (doorBits >> 7) & 0x01);
				CanbusFactory.sendParam(2, (doorBits >> 6) & 0x01);
			}
			CanbusFactory.sendParam(4, (doorBits >> 5) & 0x01);
			CanbusFactory.sendParam(3, (doorBits >> 4) & 0x01);
			CanbusFactory.sendParam(5, (doorBits >> 3) & 0x01);
			CanbusFactory.sendParam(0, (doorBits >> 0) & 0x01);
			break;
		case 0x26:
            // Byte 6 is skipped. For example, byte 2 = 0xB5 gives parameter 98 = 1, 99 = 3, 100 =
            // 1 and 101 = 1.
            CanbusFactory.sendParam(98, ((data[offset + 2] >> 7) & 0x01));
            CanbusFactory.sendParam(99, ((data[offset + 2] >> 4) & 0x07));
            CanbusFactory.sendParam(100, ((data[offset + 2] >> 2) & 0x03));
            CanbusFactory.sendParam(101, ((data[offset + 2] >> 0) & 0x03));
            CanbusFactory.sendParam(102, ((data[offset + 3] >> 7) & 0x01));
            CanbusFactory.sendParam(103, ((data[offset + 3] >> 6) & 0x01));
            CanbusFactory.sendParam(104, ((data[offset + 3] >> 5) & 0x01));
            CanbusFactory.sendParam(105, ((data[offset + 3] >> 4) & 0x01));
            CanbusFactory.sendParam(106, ((data[offset + 3] >> 0) & 0x07));
            CanbusFactory.sendParam(107, ((data[offset + 4] >> 7) & 0x01));
            CanbusFactory.sendParam(108, ((data[offset + 4] >> 6) & 0x01));
            CanbusFactory.sendParam(109, ((data[offset + 4] >> 5) & 0x01));
            CanbusFactory.sendParam(110, ((data[offset + 4] >> 4) & 0x01));
            CanbusFactory.sendParam(111, ((data[offset + 4] >> 3) & 0x01));
            CanbusFactory.sendParam(112, ((data[offset + 4] >> 0) & 0x07));
            CanbusFactory.sendParam(113, ((data[offset + 5] >> 7) & 0x01));
            CanbusFactory.sendParam(114, ((data[offset + 5] >> 6) & 0x01));
            CanbusFactory.sendParam(115, ((data[offset + 5] >> 0) & 0x03));
            CanbusFactory.sendParam(116, ((data[offset + 7] >> 4) & 0x03));
            CanbusFactory.sendParam(117, ((data[offset + 7] >> 0) & 0x0F));
            CanbusFactory.sendParam(118, ((data[offset + 8] >> 5) & 0x07));
            CanbusFactory.sendParam(177, ((data[offset + 8] >> 3) & 0x03));
            CanbusFactory.sendParam(178, ((data[offset + 9] >> 5) & 0x07));
            CanbusFactory.sendParam(179, ((data[offset + 9] >> 4) & 0x01));
            CanbusFactory.sendParam(180, ((data[offset + 9] >> 3) & 0x01));
            CanbusFactory.sendParam(181, ((data[offset + 9] >> 2) & 0x01));
            break;
		case 0x29:
			// Bytes 2 and 3 are passed as signed, unmasked bytes, and updateSteerAngle decides how
			// they combine.
			CanbusFactory.updateSteerAngle(data[offset + 2], data[offset + 3], false, 360);
			break;
		case 0x34:
            // This is a 24-bit big-endian value: bytes 01 02 03 give 0x010203 = 66051.
            CanbusFactory.sendParam(127, ((data[offset + 2] & 0xFF)<<16) | ((data[offset + 3]&0xFF)<<8) |(data[offset + 4] & 0xFF));
            break;
		case 0x36:
			// Each mapped value sends a press and then a release. Values 2 and 3 send the same
			// key.
			switch (data[offset + 2])
			{
				case 0:
					CanbusKeys.sendKey(75, 0);
					CanbusKeys.sendKey(75, 1);
					break;
				case 1:
					CanbusKeys.sendKey(74, 0);
					CanbusKeys.sendKey(74, 1);
					break;
				case 2:
					CanbusKeys.sendKey(54, 0);
					CanbusKeys.sendKey(54, 1);
					break;
				case 3:
					CanbusKeys.sendKey(54, 0);
					CanbusKeys.sendKey(54, 1);
					break;
				case 4:
					CanbusKeys.sendKey(76, 0);
					CanbusKeys.sendKey(76, 1);
					break;
				case 5:
					CanbusKeys.sendKey(53, 0);
					CanbusKeys.sendKey(53, 1);
					break;
				case 6:
					CanbusKeys.sendKey(52, 0);
					CanbusKeys.sendKey(52, 1);
					break;
				default:
					break;
			}
			break;
		case 0x40:// key code and press state
            CanKey = data[offset + 2] & 0xFF;

			int gKeyIndex = 0;
			for (; gKeyIndex < KeyCanKeyTable.length; gKeyIndex++) {
				if (CanKey == KeyCanKeyTable[gKeyIndex][0]) {
					if (CanKey != 0) {
						// TemCanKey is set on release frames too, whenever their code is mapped
						// and nonzero.
						TemCanKey = gKeyIndex;
					}
					break;
				}
			}

			int gKeyState = data[offset + 3] & 0xFF;
			// CanKey is masked to 0..255, so the cases 0x80 to 0x89 can match, which a switch on
			// the raw byte could not.
			switch (CanKey) {
				// Codes 29 and 31 map to -1 in KeyCanKeyTable, so they act here on press only and
				// return before the generic press and release handling.
				case 29:
					if (gKeyState == 1) {
						// Code 29 sends key 21 while app 1 is current and key 16 otherwise, each
						// as a press and then a release.
						if (DataMain.sAppId == 1) {
							CanbusKeys.sendKey(21, 0);
							CanbusKeys.sendKey(21, 1);
						} else {
							CanbusKeys.sendKey(16, 0);
							CanbusKeys.sendKey(16, 1);
						}
					}
					return;
				case 31:
					if (gKeyState == 1){
						launchToyotaCarSet();
					}
					return;
				case 0x80:
					// For 0x80 to 0x89 the state byte is a repeat count: state 3 sends three
					// presses and one release, and state 0 sends only the release.
					for (int i = 0; i < gKeyState; i++) {
						CanbusKeys.sendKey(7, 0);
					}
					CanbusKeys.sendKey(7, 1);
					return;
				case 0x81:
					for (int i = 0; i < gKeyState; i++) {
						CanbusKeys.sendKey(8, 0);
					}
					CanbusKeys.sendKey(8, 1);
					return;
				// Codes 0x84 to 0x87 have no case here. They reach default and map through the 132
				// to 135 entries of KeyCanKeyTable.
				case 0x82:
				case 0x88:
					for (int i = 0; i < gKeyState; i++) {
						CanbusKeys.sendKey(31, 0);
					}
					CanbusKeys.sendKey(31, 1);
					return;
				case 0x83:
				case 0x89:
					for (int i = 0; i < gKeyState; i++) {
						CanbusKeys.sendKey(30, 0);
					}
					CanbusKeys.sendKey(30, 1);
					return;
				default:
					// The release uses TemCanKey, saved at press time, so a release frame whose code
					// is 0 or unmapped still releases the pressed key.
					if (gKeyState == 1) {
						if (gKeyIndex < KeyCanKeyTable.length) {
							// For example, code 132 with state 1 sends key 34 pressed, and its
							// release frame sends key 34 released.
							CanbusKeys.sendKey(KeyCanKeyTable[gKeyIndex][1], 0);
						}
					} else if (gKeyState == 0) {
						if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 255) {
							CanbusKeys.sendKey(KeyCanKeyTable[TemCanKey][1], 1);
						}
						TemCanKey = 255;
					}
			}
			break;

		case 0x6E:
			// These are 16-bit little-endian pairs: bytes 34 12 give 0x1234. Shift binds tighter
			// than &, so the 0xFF00 mask removes the sign bits of the high byte.
			CanbusFactory.sendParam(172, (data[offset + 3] << 8 &0xFF00) |(data[offset + 2]&0xFF));
			CanbusFactory.sendParam(173, (data[offset + 5] << 8 &0xFF00) |(data[offset + 4]&0xFF));
			CanbusFactory.sendParam(174, (data[offset + 7] << 8 &0xFF00) |(data[offset + 6]&0xFF));
			CanbusFactory.sendParam(175, (data[offset + 9] << 8 &0xFF00) |(data[offset + 8]&0xFF));
			CanbusFactory.sendParam(176, (data[offset + 11] << 8 &0xFF00) |(data[offset + 10]&0xFF));
        	break;

		case 0x55:
			// With accOn 0 the whole frame is dropped and none of its parameters change. The
			// reversetemp property is read on every frame, so a change to it takes effect with the
			// next frame.
			if (DataMain.sAccOn !=  0)
			{
				int temp1;
				int temp2;
				// The persist.fyt.reversetemp property swaps which byte feeds parameter 27 and
				// which feeds parameter 28.
				if (SystemProperties.getBoolean("persist.fyt.reversetemp", false) == true) {
					temp1 = data[offset+3]&0xff;
					temp2 = data[offset+2]&0xff;
				}else
				{
					temp1 = data[offset+2]&0xff;
					temp2 = data[offset+3]&0xff;
				}

				// Raw 0x10 is sent as -2, 0x50 as -3, and 0x00 or 0xFF as -1. Other values keep
				// their low 7 bits, so 0x9A gives 26.
				if (temp1 == 0x10) {
					CanbusFactory.sendParam(27, -2);
				}else
				if (temp1 == 0x50) {
					CanbusFactory.sendParam(27, -3);
				}else
				if ((temp1 == 0x00) || (temp1 == 0xFF)) {
					CanbusFactory.sendParam(27, -1);
				} else {
					CanbusFactory.sendParam(27, (temp1) & 0x7F);
				}
				if (temp2 == 0x10) {
					CanbusFactory.sendParam(28, -2);
				}else
				if (temp2 == 0x50) {
					CanbusFactory.sendParam(28, -3);
				}else
				if ((temp2 == 0x00) || (temp2 == 0xFF)) {
					CanbusFactory.sendParam(28, -1);
				} else {
					CanbusFactory.sendParam(28, (temp2) & 0x7F);
				}

				// Parameter 21 takes the low nibble of byte 4, 0 to 15.
				CanbusFactory.sendParam(21, data[offset + 4] & 0x0F);
				// The high nibble of byte 4 selects a combination of parameters 18, 19 and 20.
				// Values outside 1 to 7 clear all three.
				switch ((data[offset + 4] >> 4) & 0x0F) {
					case 1:
						CanbusFactory.sendParam(18, 0);
						CanbusFactory.sendParam(19, 1);
						CanbusFactory.sendParam(20, 0);
						break;
					case 2:
						CanbusFactory.sendParam(18, 0);
						CanbusFactory.sendParam(19, 1);
						CanbusFactory.sendParam(20, 1);
						break;
					case 3:
						CanbusFactory.sendParam(18, 0);
						CanbusFactory.sendParam(19, 0);
						CanbusFactory.sendParam(20, 1);
						break;
					case 4:
						CanbusFactory.sendParam(18, 1);
						CanbusFactory.sendParam(19, 0);
						CanbusFactory.sendParam(20, 1);
						break;
					case 5:
						CanbusFactory.sendParam(18, 1);
						CanbusFactory.sendParam(19, 1);
						CanbusFactory.sendParam(20, 0);
						break;
					case 6:
						CanbusFactory.sendParam(18, 1);
						CanbusFactory.sendParam(19, 0);
						CanbusFactory.sendParam(20, 0);
						break;
					case 7:
						CanbusFactory.sendParam(18, 1);
						CanbusFactory.sendParam(19, 1);
						CanbusFactory.sendParam(20, 1);
						break;
					default:
						CanbusFactory.sendParam(18, 0);
						CanbusFactory.sendParam(19, 0);
						CanbusFactory.sendParam(20, 0);
				}

				// Only a change of bit 2 in byte 5 counts, and the key is sent when it falls to 0
				// with that activity on top. lastAirState starts at 0, so a first frame with the
				// bit clear sends nothing.
				if (CanBusState.lastSource == 590279 ||
						CanBusState.lastSource == 655815) {
					if (lastAirState != ((data[offset + 5] >> 2) & 0x01)) {
						lastAirState = (data[offset + 5] >> 2) & 0x01;
						if (lastAirState == 0) {
							if (CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.air.Air_Activity_All_NewAdd_HP")) {
								CanbusKeys.sendKey(6, 0);
								CanbusKeys.sendKey(6, 1);
							}
						}
					}
				}

				// Parameter 67 carries the same bit as lastAirState, but it goes out on every
				// frame for every source.
				CanbusFactory.sendParam(67, (data[offset + 5] >> 2) & 0x01);
				CanbusFactory.sendParam(17, (data[offset + 5] >> 3) & 0x01);
				CanbusFactory.sendParam(37, (data[offset + 5] >> 7) & 0x01);

				// This fires on every frame with bit 6 set, not only when it changes.
				if (((data[offset + 5] >> 6) & 0x01) == 1) {
					if (CanBusState.lastSource == 6357445   ||
							CanBusState.lastSource == 6422981  ||
							CanBusState.lastSource == 6488517   ||
							CanBusState.lastSource == 6554053  ||
							CanBusState.lastSource == 6619589   ||
							CanBusState.lastSource == 6685125  ||
							CanBusState.lastSource == 6750661   ||
							CanBusState.lastSource == 6816197 ) {

						// Key 6 goes out when the named air screen is on top and key 62 otherwise.
						// The eight sources listed check a different screen name from all other
						// sources.
						if (CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.lz.lexusis.KYCLexusFrontAirControlAct")){
							CanbusKeys.sendKey(6, 0);
							CanbusKeys.sendKey(6, 1);
						}else {
							CanbusKeys.sendKey(62, 0);
							CanbusKeys.sendKey(62, 1);
						}
					} else {
						if (CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.air.Air_Activity_All_Toyota_prado_HP")){
							CanbusKeys.sendKey(6, 0);
							CanbusKeys.sendKey(6, 1);

						}else {
							CanbusKeys.sendKey(62, 0);
							CanbusKeys.sendKey(62, 1);
						}
					}
				}


				// All eight bits of byte 6 are published, from bit 7 down to bit 0.
				CanbusFactory.sendParam(65, (data[offset + 6] >> 7) & 0x01);
				CanbusFactory.sendParam(16, (data[offset + 6] >> 6) & 0x01);
				CanbusFactory.sendParam(54, (data[offset + 6] >> 5) & 0x01);
				CanbusFactory.sendParam(33, (data[offset + 6] >> 4) & 0x01);
				CanbusFactory.sendParam(12, (data[offset + 6] >> 3) & 0x01);

				CanbusFactory.sendParam(62, (data[offset + 6] >> 2) & 0x01);
				CanbusFactory.sendParam(11, (data[offset + 6] >> 1) & 0x01);
				CanbusFactory.sendParam(13, (data[offset + 6] >> 0) & 0x01);

				// Values outside 1 to 3 clear parameters 22 to 24.
				switch ((data[offset + 8] >> 4) & 0x0F) {
					case 1:
						CanbusFactory.sendParam(22, 0);
						CanbusFactory.sendParam(23, 1);
						CanbusFactory.sendParam(24, 0);
						break;
					case 2:
						CanbusFactory.sendParam(22, 0);
						CanbusFactory.sendParam(23, 1);
						CanbusFactory.sendParam(24, 1);
						break;
					case 3:
						CanbusFactory.sendParam(22, 0);
						CanbusFactory.sendParam(23, 0);
						CanbusFactory.sendParam(24, 1);
						break;
					default:
						CanbusFactory.sendParam(22, 0);
						CanbusFactory.sendParam(23, 0);
						CanbusFactory.sendParam(24, 0);
						break;
				}
				// 0xFF sends a delay of 0. Other values give 600 plus 10 per step, so 5 gives 650.
				int delayLevel = data[offset + 7] & 0xFF;
				if (delayLevel == 0xFF) {
					HandlerMain.tempOut(0);
				} else {
					HandlerMain.tempOut(600 + delayLevel * 10);
				}
			}
			break;
		case 0x56:
			// The special values are the same as in frame 0x55, but other values are passed as the
			// whole byte, without the 7-bit mask.
			switch (data[offset + 2] & 0xFF) {
				case 16:
                    CanbusFactory.sendParam(40, -2);
					break;
				case 80:
                    CanbusFactory.sendParam(40, -3);
					break;
				case 0:
				case 255:
                    CanbusFactory.sendParam(40, -1);
					break;
				default:
                    // For example, 0x9A gives parameter 40 = 154, where frame 0x55 would give 26.
                    CanbusFactory.sendParam(40, data[offset + 2] & 0xFF);
					break;

			}
			
			switch (data[offset + 3] & 0xFF) {
				case 16:
                    CanbusFactory.sendParam(41, -2);
					break;
				case 80:
                    CanbusFactory.sendParam(41, -3);
					break;
				case 0:
				case 255:
                    CanbusFactory.sendParam(41, -1);
					break;
				default:
                    CanbusFactory.sendParam(41, data[offset + 3] & 0xFF);
					break;
			}

			CanbusFactory.sendParam(44, data[offset + 4] & 0x0F);
			
			// Unlike frame 0x55, this frame is handled even while accOn is 0.
			switch ((data[offset + 4] >> 4) & 0x0F) {
				case 1:
                    CanbusFactory.sendParam(46, 1);
                    CanbusFactory.sendParam(47, 0);
					break;
				case 2:
                    CanbusFactory.sendParam(46, 1);
                    CanbusFactory.sendParam(47, 1);
					break;
				case 3:
                    CanbusFactory.sendParam(46, 0);
                    CanbusFactory.sendParam(47, 1);
					break;
				default:
                    CanbusFactory.sendParam(46, 0);
                    CanbusFactory.sendParam(47, 0);
					break;
			}

			// Only bit 0 of byte 6 is read, and byte 5 is not used.
			CanbusFactory.sendParam(43, (data[offset + 6] >> 0) & 0x01);
			break;
        case 0x61:
            // Bits 0 to 5 of byte 2 become parameters 131 to 136, and bit 6 is not read.
            CanbusFactory.sendParam(131, (data[offset + 2] >> 0) & 0x01);
            CanbusFactory.sendParam(132, (data[offset + 2] >> 1) & 0x01);
            CanbusFactory.sendParam(133, (data[offset + 2] >> 2) & 0x01);
            CanbusFactory.sendParam(134, (data[offset + 2] >> 3) & 0x01);
            CanbusFactory.sendParam(135, (data[offset + 2] >> 4) & 0x01);
            CanbusFactory.sendParam(136, (data[offset + 2] >> 5) & 0x01);
            CanbusFactory.sendParam(137, (data[offset + 3] >> 4) & 0x0f);
            // Parameter 138 is also written by frame 0x62 sub-type 2, and whichever frame comes
            // last sets it.
            CanbusFactory.sendParam(138, (data[offset + 2] >> 7) & 0x01);
            break;
		case 0x62:
			// pollCounter is 6 only after a poll burst has ended, so these screens open only then.
			// A new value of byte 2 opens its screen, and a repeated value reopens it while
			// currentAppId is not 11.
			if (pollCounter == 6) {
				// Byte 2 is compared and stored as a signed value, so values of 0x80 or more are
				// kept as negatives. Only 1 and 2 open a screen.
				if (data[offset + 2] != lastCmd) {
					lastCmd = data[offset + 2];
					if (lastCmd == 1) {
						launchLexusRadio();
					} else if (lastCmd == 2) {
						launchLexusCd();
					}
				} else if (data[offset + 2] == 2 && DataMain.sAppId != 11) {
					launchLexusCd();
				} else if (data[offset + 2] == 1 && DataMain.sAppId != 11) {
					launchLexusRadio();
				}
			}
			// Parameter 139 and the fields below are published whatever pollCounter holds.
			CanbusFactory.sendParam(139, data[offset + 2] & 0xFF);
			switch (data[offset + 2] & 0xFF) {
				case 1:
					// This sub-switch is on the signed byte 3. Only 0, 1 and 2 publish fields, and
					// each of them also sets parameter 140 from byte 4.
					switch (data[offset + 3]) {
						case 0:
							CanbusFactory.sendParam(140, data[offset + 4]&0xFF);
							CanbusFactory.sendParam(143, (data[offset + 5] >> 7) & 0x01);
							CanbusFactory.sendParam(142, (data[offset + 5] >> 5) & 0x01);
							CanbusFactory.sendParam(141, (data[offset + 5] >> 0)&0x0F);
							// For example, bytes 6 and 7 = 10 27 give parameter 144 = 0x2710 =
							// 10000.
							CanbusFactory.sendParam(144, (data[offset + 7] << 8 &0xFF00) |(data[offset + 6]&0xFF));
							break;
						case 1:
							// Sub-types 1 and 2 read up to offset+16, the last index the 18-byte
							// padding covers.
							CanbusFactory.sendParam(140, data[offset + 4]&0xFF);
							CanbusFactory.sendParam(145, (data[offset + 6] << 8 &0xFF00) |(data[offset + 5]&0xFF));
							CanbusFactory.sendParam(146, (data[offset + 8] << 8 &0xFF00) |(data[offset + 7]&0xFF));
							CanbusFactory.sendParam(147, (data[offset + 10] << 8 &0xFF00) |(data[offset + 9]&0xFF));
							CanbusFactory.sendParam(148, (data[offset + 12] << 8 &0xFF00) |(data[offset + 11]&0xFF));
							CanbusFactory.sendParam(149, (data[offset + 14] << 8 &0xFF00) |(data[offset + 13]&0xFF));
							CanbusFactory.sendParam(150, (data[offset + 16] << 8 &0xFF00) |(data[offset + 15]&0xFF));
							break;
						case 2:
							CanbusFactory.sendParam(140, data[offset + 4]&0xFF);
							CanbusFactory.sendParam(151, (data[offset + 6] << 8 &0xFF00) |(data[offset + 5]&0xFF));
							CanbusFactory.sendParam(152, (data[offset + 8] << 8 &0xFF00) |(data[offset + 7]&0xFF));
							CanbusFactory.sendParam(153, (data[offset + 10] << 8 &0xFF00) |(data[offset + 9]&0xFF));
							CanbusFactory.sendParam(154, (data[offset + 12] << 8 &0xFF00) |(data[offset + 11]&0xFF));
							CanbusFactory.sendParam(155, (data[offset + 14] << 8 &0xFF00) |(data[offset + 13]&0xFF));
							CanbusFactory.sendParam(156, (data[offset + 16] << 8 &0xFF00) |(data[offset + 15]&0xFF));
							break;
						default:
							break;
					}
					break;
				case 2:
					// Here parameter 138 takes the low nibble of byte 4, so it can go above the 0
					// or 1 that frame 0x61 sends.
					CanbusFactory.sendParam(138, (data[offset + 4] >> 0) & 0x0F);
					CanbusFactory.sendParam(157, (data[offset + 5] >> 4) & 0x0F);
					CanbusFactory.sendParam(167, (data[offset + 5] >> 1) & 0x01);
					CanbusFactory.sendParam(158, (data[offset + 5] >> 0) & 0x01);
					CanbusFactory.sendParam(159, (data[offset + 7] << 8 &0xFF00) |(data[offset + 6]&0xFF));
					CanbusFactory.sendParam(160, (data[offset + 9] << 8 &0xFF00) |(data[offset + 8]&0xFF));
					// Bytes 10 to 12 map to parameters 163, 162 and 161 in that order, and bytes
					// 13 to 15 to 166, 165 and 164.
					CanbusFactory.sendParam(163, data[offset + 10]&0xFF);
					CanbusFactory.sendParam(162, data[offset + 11]&0xFF);
					CanbusFactory.sendParam(161, data[offset + 12]&0xFF);
					CanbusFactory.sendParam(166, data[offset + 13]&0xFF);
					CanbusFactory.sendParam(165, data[offset + 14]&0xFF);
					CanbusFactory.sendParam(164, data[offset + 15]&0xFF);
					break;
				default:
					break;
			}
        	break;
        // A frame with readSize 2 sets an empty name.
        case 0x30:
            // readSize-2 covers only the bytes received, never the zero padding. The String uses
            // the platform default charset.
            CanbusFactory.setDisplayName(new String(data, offset + 2, readSize-2));
            break;
        case 0x31:
            // Bytes 2 to 4 are split into nibbles, with the high nibble going to the lower
            // parameter number. For example, 0x3A gives 119 = 3 and 120 = 10.
            CanbusFactory.sendParam(119, (data[offset + 2] >> 4) & 0x0f);
            CanbusFactory.sendParam(120, (data[offset + 2] >> 0) & 0x0f);

            CanbusFactory.sendParam(121, (data[offset + 3] >> 4) & 0x0f);
            CanbusFactory.sendParam(122, (data[offset + 3] >> 0) & 0x0f);

            CanbusFactory.sendParam(123, (data[offset + 4] >> 4) & 0x0f);
            CanbusFactory.sendParam(124, (data[offset + 4] >> 0) & 0x0f);

            CanbusFactory.sendParam(125, (data[offset + 5] >> 0) & 0xff);

            CanbusFactory.sendParam(126, (data[offset + 6] >> 0) & 0x01);
            // Parameter 168 takes bits 2 and 3 of byte 6, and bit 1 is not read.
            CanbusFactory.sendParam(168, (data[offset + 6] >> 2) & 0x03);

            break;
        case 0x32:
			// Bit 6 clear and bit 7 set each trigger a reply on every such frame.
			if (((data[offset + 2] >> 6) & 0x01) == 0) {
				ToolkitDev.writeMcu(227, 0x84, 2, 8, 1);
			}
			if (((data[offset + 2] >> 7) & 0x01) == 1) {
				ToolkitDev.writeMcu(227, 0x84, 2, 10, 0);
			}

            // Parameters 169 and 170 publish the same bits 7 and 6 that drive the replies above.
            CanbusFactory.sendParam(128, (data[offset + 2] >> 0) & 0x01);
            CanbusFactory.sendParam(169, (data[offset + 2] >> 7) & 0x01);
            CanbusFactory.sendParam(170, (data[offset + 2] >> 6) & 0x01);

            // Bit 3 sets the arm state only while bit 2 is set. With bit 2 clear the state is left
            // unchanged.
            if (((data[offset + 2] >> 2) & 0x01) == 1) {
				if (((data[offset + 2] >> 3) & 0x01) == 1) {
                    CanbusFactory.setArmBackCar(1);
				} else {
                    CanbusFactory.setArmBackCar(0);
				}
			}
            break;
		default:
			break;
		}
	}

	@Override
	public void onRelease() {
		settingStore.removeTick();

        // This unregisters everything onInit may have registered, whichever branch was taken.
        EventMain.NE_ACC_ON.removeNotify(pollStartTask);
        // Removing pollTask ends a burst in progress but leaves pollCounter as it is, so frame
        // 0x62 launches stay off unless it was already 6.
        CanbusKeys.removeTask(pollTask);
        CanbusFactory.removeFromQueueJ(refreshTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(refreshTask);
        EventRadio.NE_RADIO_BAND.removeNotify(refreshTask);
        EventMain.NE_APP_ID.removeNotify(refreshTask);
        EventMain.NE_ID3_TITLE.removeNotify(leftHeatTask);
        EventMain.NE_ID3_ALBUM.removeNotify(rightHeatTask);
        EventMain.NE_ID3_ARTIST.removeNotify(seatHeatTask);
        CanbusFactory.removeFromQueueJ(timeSyncTask);
    }

	/**
	 * A chunk may split a frame at any point, and the buffer fields carry the unparsed tail over
	 * to the next call.
	 */
	@Override
	public void onReceive(byte[] data) {
		if (data != null) {
			// The whole chunk is logged before any trimming, including an empty one.
			ObjApp.getMsgView().log(LogType.CANBUS, "OBD Rcv--> " + Print.hex(data, 0, data.length));
		}
		if (data != null && data.length > 0)
		{
			// Only the newest 1024 bytes of an oversized chunk are kept.
			int srcPos = 0;
			int count = data.length;
			// For example, a 1500-byte chunk keeps only its last 1024 bytes: srcPos 476 and count
			// 1024.
			if (count > receiveBuffer.length) {
				srcPos = count - receiveBuffer.length;
				count = receiveBuffer.length;
			}
			// If the chunk does not fit after the bytes already held, everything held is
			// discarded, including a pending partial frame, and framing restarts with this chunk.
			if (bufferLength + count > receiveBuffer.length) {
				// For example, 900 bytes held plus a 200-byte chunk makes 1100, which is over
				// 1024, so the 900 bytes are dropped.
				bufferLength = 0;
				parseStart = 0;
				frameEnd = 0;
			}
			System.arraycopy(data, srcPos, receiveBuffer, bufferLength, count);
			bufferLength += count;

			// A frame left incomplete by the previous call starts at index 0
			if (frameEnd != 0)
			{
				// frameEnd is the checksum index of the frame at index 0. Until that byte has
				// arrived, new bytes are only stored and nothing is scanned.
				if (frameEnd < bufferLength)
				{
					// The sum runs from the command byte through the last data byte and must equal
					// the inverted checksum byte, as in the main loop.
					byte checksum = receiveBuffer[1];
					for (int i = 2; i < frameEnd; i++) {
						checksum += receiveBuffer[i];
					}
					// The sum is kept in a byte and wraps, so it is effectively taken modulo 256.
					if ((byte)(checksum^0xFF) == receiveBuffer[frameEnd])
					{
						// Offset 1 skips the 0x2E start byte, and frameEnd-1 counts the command,
						// length and data bytes.
						parseFrame(receiveBuffer, 1, frameEnd-1);
						// One 0xFF byte is queued on routeQueue for every frame that passes its
						// checksum.
						DataDev.SERIAL_CANBUS.write(new byte[]{(byte) 0xFF});
						// No loop increment follows here, so the +1 is needed to step past the
						// checksum. parseStart may then equal bufferLength, and in that case the
						// loop below does not run.
						parseStart = frameEnd + 1;
					} else {
						// On a mismatch the start byte at index 0 is skipped and the rest is
						// rescanned.
						parseStart = 1;
					}
					// frameEnd is cleared in both outcomes, so the scan below starts fresh.
					frameEnd = 0;
				} else {
					// This return skips both the scan and the compaction, so the pending frame
					// stays at index 0 with frameEnd unchanged.
					return;
				}
			}

			// Frame: 0x2E, command, length, data..., checksum (inverted byte sum)
			int len = bufferLength - 2;
			// The scan stops two bytes short of the end so the length byte at parseStart+2 is
			// always inside the buffer. A start byte among the last two bytes stays in the buffer
			// for the next call.
			while (parseStart < len) {
				// After a checksum mismatch parseStart advances by only one, so a 0x2E inside the
				// rejected bytes is tried as a new start.
				if (receiveBuffer[parseStart] == 0x2E) {
					// Worked example: 2E 1D 01 05 DC has length 1, so frameEnd = 0 + 3 + 1 = 4,
					// the checksum index, and (0x1D + 0x01 + 0x05) ^ 0xFF = 0xDC.
					frameEnd = receiveBuffer[parseStart+2]&0xFF;
					frameEnd += (parseStart + 3);
					// For an incomplete frame, frameEnd is made relative to the start byte. The
					// loop exits without advancing parseStart, so the compaction below moves that
					// start byte to index 0, which is where the pending-frame check expects it.
					if (frameEnd >= bufferLength) {
						// For example, a start at index 10 with length 5 gives frameEnd 18. With
						// bufferLength 15 this becomes 8, which points at the checksum once the
						// start byte has moved to index 0.
						frameEnd = frameEnd - parseStart;
						break;
					}
					byte checksum = receiveBuffer[parseStart+1];
					// The sum runs from the command byte up to, but not including, the checksum
					// byte.
					for (int j = parseStart + 2; j < frameEnd; j++) {
						checksum += receiveBuffer[j];
					}
					if ((byte)(checksum^0xFF) == receiveBuffer[frameEnd])
					{
						// The length passed is frameEnd-parseStart-1, which equals the length byte
						// plus 2, so the start and checksum bytes are left out.
						parseFrame(receiveBuffer, parseStart+1, frameEnd-parseStart-1);
						DataDev.SERIAL_CANBUS.write(new byte[]{(byte) 0xFF});
						// With the loop's own increment, scanning resumes just past the checksum
						// byte.
						parseStart = frameEnd;
					}
					// frameEnd goes back to 0 whether or not the checksum matched, so only the
					// break above leaves it nonzero across calls.
					frameEnd = 0;
				}
				parseStart++;
			}

			// Consumed and skipped bytes are dropped by moving the rest to the front, so
			// parseStart is always 0 between calls.
			if (parseStart != 0) {
				// For example, with bufferLength 20 and parseStart 15 the five remaining bytes
				// move to indices 0 to 4 and bufferLength becomes 5.
				bufferLength -= parseStart;
				// When every byte was consumed, bufferLength drops to 0 and nothing is copied.
				if (bufferLength != 0) {
					// System.arraycopy handles an overlapping source and destination as if it
					// copied through a temporary array.
					System.arraycopy(receiveBuffer, parseStart, receiveBuffer, 0, bufferLength);
				}
				parseStart = 0;
			}
		}
    }

    /**
     * This builds E3 followed by the 10-byte payload: C0, 08, two level bytes from
     * fillStatusLevels, then six bytes for the current app, left at 0 for apps not listed.
     */
    public final void sendStatusPacket() {
        // The payload is built fresh on each call, so any index no case writes stays 0.
        int[] payload = new int[10];
        payload[0] = 0xC0;
        // 0x08 matches the eight bytes at indices 2 to 9.
        payload[1] = 0x08;
        // fillStatusLevels runs before the switch, and the app cases below write only indices 4 to
        // 9, so its two bytes are kept.
        fillStatusLevels(payload);

        switch (DataMain.sAppId) {
            case 1:
                // minutes takes the radio frequency and goes out low byte first, so 10170 gives
                // 0xBA and then 0x27.
                int minutes = DataRadio.sFreq;
                int seconds = DataRadio.sChannel & 0xFF;
                // A band that is not listed leaves payload[4] at 0, the same as 65538.
                switch (DataRadio.sBand) {
                    case 65536:
                        payload[4] = 1;
                        break;
                    case 65537:
                        payload[4] = 2;
                        break;
                    case 65538:
                        payload[4] = 0;
                        break;
                    case 0:
                    case 1:
                        payload[4] = 16;
                        break;
                    default:
                        break;
                }

                payload[5] = minutes & 0xFF;
                payload[6] = (minutes >> 8) & 0xFF;
                // This maps to 0..6, with 0 only for 0: 12 gives 6 and 13 gives 1.
                int randomValue = seconds%6;
                if (randomValue==0 && seconds != 0) {
                    payload[7] = 6;
                } else {
                    payload[7] = randomValue;
                }
                payload[8] = 0;
                payload[9] = 0;
                break;
            case 4:
                // Device type 1 sends tracks as single bytes and the time as hours, minutes and
                // seconds. Other types send 16-bit tracks, low byte first, and the time as minutes
                // and seconds.
                if (DataDvd.sDeviceType == 1)
                {
                    payload[4] = 0;
                    payload[5] = DataDvd.sTotalTrack&0xFF;
                    payload[6] = DataDvd.sPlayTrack&0xFF;
                    // totalSeconds 3725 gives 1, 2 and 5.
                    payload[7] = DataDvd.sPlayTime/3600;
                    payload[8] = DataDvd.sPlayTime%3600/60;
                    payload[9] = DataDvd.sPlayTime%60;
                } else {
                    payload[4] = DataDvd.sPlayTrack&0xFF;
                    payload[5] = (DataDvd.sPlayTrack >> 8) & 0xFF;
                    payload[6] = DataDvd.sTotalTrack & 0xFF;
                    payload[7] = (DataDvd.sTotalTrack >> 8) & 0xFF;
                    // totalSeconds 125 gives 2 and 5.
                    payload[8] = DataDvd.sPlayTime/60;
                    payload[9] = DataDvd.sPlayTime%60;
                }
                break;
            // Apps 8 and 9 use DataMain values in the same layout as the DVD branch for types
            // other than 1.
            case 8:
            case 9:
                payload[4] = DataMain.sTrack&0xFF;
                payload[5] = (DataMain.sTrack >> 8) & 0xFF;
                payload[6] = DataMain.sTrackCnt & 0xFF;
                payload[7] = (DataMain.sTrackCnt >> 8) & 0xFF;
                // totalMinutes 135 gives 2 and 15.
                payload[8] = DataMain.sPlayTime/60;
                payload[9] = DataMain.sPlayTime%60;
                break;
            default:
                break;
        }
        // outPacket is the E3 prefix followed by the ten payload values, 11 values in all.
        int[] outPacket = new int[11];
        outPacket[0] = 0xE3;
        for (int i = 0; i < payload.length; i++) {
            outPacket[i + 1] = payload[i];
        }
        ToolkitDev.writeMcu(outPacket);
    }

    /**
     * This writes indices 2 and 3 only. Combinations not listed, such as app 4 with another mode
     * or accOn other than 0 or 1, leave them unchanged.
     */
    public final void fillStatusLevels(int[] packet) {
        // sendStatusPacket always passes ten elements.
        if (packet == null || packet.length < 3) {
            return;
        }
        // For example, app 4 with device type 1 gives 02 10, and app 10 gives 08 10.
        switch (DataMain.sAppId) {
            case 1:
                packet[2] = 0x01;
                packet[3] = 0x01;
                break;
            case 4:
                if (DataDvd.sDeviceType == 1)
                {
                    packet[2] = 0x02;
                    packet[3] = 0x10;
                } else if (DataDvd.sDeviceType == 2){
                    packet[2] = 0x09;
                    packet[3] = 0x10;
                } else if (DataDvd.sDeviceType == 3){
                    packet[2] = 0x09;
                    packet[3] = 0x10;
                }
                break;
            case 2:
                packet[2] = 0x0B;
                packet[3] = 0x00;
                break;
            case 3:

                packet[2] = 0x0B;
                packet[3] = 0x10;
                break;
            // Case 10 falls through to case 8.
            case 10:

            case 8:
                packet[2] = 0x08;
                packet[3] = 0x10;
                break;
            case 9:
                packet[2] = 0x0D;
                packet[3] = 0x22;
                break;
            case 5:

                packet[2] = 0x07;
                packet[3] = 0x30;
                break;
            case 6:

                packet[2] = 0x03;
                packet[3] = 0x30;
                break;
            case 7:
                packet[2] = 0x06;
                packet[3] = 0x12;
                break;
            default:
                if (DataMain.sAccOn == 0) {
                    packet[2] = 0x00;
                    packet[3] = 0x00;
                } else if (DataMain.sAccOn == 1) {
                    packet[2] = 0x07;
                    packet[3] = 0x30;
                }
                break;
        }
    }

    /**
     * This sends the level, publishes it as parameter 129 and stores it under key 1, which
     * pollTask reads back. The store is written only when the value differs.
     */
    public final void setLeftLevel(int i) {
        // leftLevel is static, so every instance sees the last value set.
        leftLevel = i;
        ToolkitDev.writeMcu(227, 0x84, 2, 0x60, leftLevel);
        CanbusFactory.sendParam(129, leftLevel);
        // For example, setting 3 while the store holds 3 still sends and publishes 3 but writes
        // nothing to the store.
        if (settingStore.get(1, 0) != leftLevel) {
            settingStore.putDelay(1, leftLevel);
        }
    }

    /**
     * This works like setLeftLevel, with parameter 130 and store key 2.
     */
    public final void setRightLevel(int i) {
        rightLevel = i;
        ToolkitDev.writeMcu(227, 0x84, 2, 0x61, rightLevel);
        CanbusFactory.sendParam(130, rightLevel);
        if (settingStore.get(2, 0) != rightLevel) {
            settingStore.putDelay(2, rightLevel);
        }
    }

    /**
     * The layout is E3, cmd, length, 0x11, then two bytes per char, low byte first, with at most
     * 14 chars. "AB" gives E3 cmd 05 11 41 00 42 00, and the length counts the 0x11 byte.
     */
    public final void sendLabelPacket(byte cmd,String label) {
        // A null label becomes two spaces for app 9 and the fixed text below otherwise.
        if (label == null) {
            if (DataMain.sAppId == 9) {
                label = "  ";
            } else {
                label = "Unkown";
            }
        }

        // length counts UTF-16 chars, so a 20-char label is cut to its first 14.
        int charCount = label.length();
        if (charCount > 14) {
            charCount = 14;
        }
        // At the limit of 14 chars this gives 28 payload bytes, a length byte of 29 and a
        // 32-element array.
        int payloadLength = charCount * 2;
        int[] outPayload = new int[payloadLength + 4];
        outPayload[0] = 0xE3;
        outPayload[1] = cmd;  //commandId
        outPayload[2] = payloadLength + 1;  //length
        outPayload[3] = 0x11;
        // The loop steps one char at a time. At the low surrogate of a pair, codePointAt returns
        // that surrogate alone, and it fills its own slot.
        for (int i = 0; i < charCount; i += 1) {
            // codePointAt works on char indices. At a high surrogate it returns the full code
            // point, of which only bits 0 to 15 are sent.
            int codePoint = label.codePointAt(i);
            outPayload[2 * i + 5] = (codePoint >> 8)&0xff; //High
            outPayload[2 * i + 4] = codePoint&0xff;//low
        }

        ToolkitDev.writeMcu(outPayload);
    }


    //Toyota车控界面
    public final void launchToyotaCarSet() {
        // The screen opens only if it is not already on top. NEW_TASK is needed because the start
        // comes from the application context, not an activity. Exceptions are printed and
        // swallowed.
        try {
            if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.rzc.sanlin.KYCToyotaAllCarSet")) {
                Intent intent = new Intent();
                intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.rzc.sanlin.KYCToyotaAllCarSet");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                App.getInstance().startActivity(intent);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    public final void launchLexusCd() {
        // This follows the same pattern as launchToyotaCarSet.
        try {
            if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.lz.lexusis.KYCLexusCd")) {
                Intent intent = new Intent();
                intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.lz.lexusis.KYCLexusCd");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                App.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void launchLexusRadio() {
        // This follows the same pattern as launchToyotaCarSet.
        try {
            if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.lz.lexusis.KYCLexusRadio")) {
                Intent intent = new Intent();
                intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.lz.lexusis.KYCLexusRadio");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                App.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }




    @Override
    public void register(IModuleCallback callback, int paramIndex, int mask) {
        // Parameter slots run 0 to 181, and other indices are ignored. The current slot value is
        // sent right away.
        if (paramIndex < 0 || paramIndex >= 182) return;
        // The 182 slots cover parameter numbers 0 to 181, and 181 is the highest number parseFrame
        // sends.
        ModuleCallbackList.update(callback, paramIndex, CanBusState.slotValues[paramIndex]);
    }

    @Override
    public ModuleObject get(int id, int[] params, float[] extra, String[] labels) {
        // This always returns null.
        return null;
    }
}

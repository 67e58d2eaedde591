/*
 * Reassembles 11-byte frames from the car's CAN box and decodes them into params, keys, radar,
 * outside temperature and screen launches; it also sends head-unit state to the MCU. onReceive
 * buffers chunks and hands each complete frame to DataCanbus.sCanbus.onHandle, while parseFrame
 * decodes one frame by its type byte at start. onInit registers tasks on events and the second
 * tick, and onRelease removes each one, so the two must change together. An ACC event runs
 * cancelTask, which starts pollTask's countdown. Its runs reapply the three settings kept in mSph,
 * and its end sets phase to 6, which frame type 100 requires.
 */
package module.canbus;
import module.main.HandlerMain;
import module.canbus.analysis.Type1Xp1Data;
import module.bt.DataBt;
import module.dvd.DataDvd;
import module.radio.DataRadio;
import app.canbus.BaseModule;
import app.canbus.CanbusFactory;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.SystemProperties;
import android.text.format.Time;

import app.App;
import app.bluetooth.BtState;
import app.canbus2.CanbusKeys;
import app.ObjApp;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.EventMain;
import module.main.DataMain;
import util.JumpPage;
import util.IReceiver;
import util.Print;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.EventUtil;
import dev.ToolkitDev;

import java.nio.charset.Charset;

import util.log.LogType;

/**
 * Handler for OBD-related CAN bus messages.
 */
public class CAR_0452_LZ_Ford_Mustang extends BaseModule implements IReceiver {

	/**
	 * Receive state for onBytes: rxCount bytes are valid from index 0, parseStart is the scan
	 * position, and pendingEnd is the awaited 0xAA offset of a split frame, or 0 for none.
	 */
	public final byte[] rxBuffer = new byte[1024];
	public int rxCount = 0;
	public int parseStart = 0;
	public int pendingEnd = 0;

	/**
	 * Static copies of the three settings. modeThree starts at 1, the same default used when
	 * loading it.
	 */
	public static int modeOne;
	public static int modeTwo;
	public static int modeThree = 1;

	/**
	 * lastCode holds the masked key code of the latest type-32 frame. matchIndex is the codeTable
	 * row of the last code found, which a release frame uses to pick the key it ends.
	 */
	public int lastCode = 0;
	public int matchIndex = 255;

	// Pairs of {received key code, key sent to the system}
	public int[][] codeTable = new int[][] {
		{1, 7},
		{2, 8},
		{3, 4},
		{4, 3},
		{5, 18},
		{6, 12},
		{7, 2},
		{9, 1},
		{10, 26},
		{11, 13},
		{14, 34},
		{15, 35},
		{16, 32},
		{17, 33},
		{18, 29},
		{32, 49},
		{33, 40},
		{34, 41},
		{35, 42},
		{36, 43},
		{37, 44},
		{38, 45},
		{39, 46},
		{40, 47},
		{41, 48},
		{42, 50},
		{43, 51},
		{51, 54},
		{52, 24},
		{53, -1},
		{54, 53},
		{55, 9},
		{56, 38},
		{57, 18},
		{61, 56},
		{63, 0},
		{72, 29},
		{73, 32},
		{74, 33},
		{75, 34},
		{76, 35},
		{82, 3},
		{83, 4},
		{84, 11},
		{86, 78},
		{87, 58},
		{89, 38},
		{90, 12},
		{91, 25},
		{92, 40},
		{93, 41},
		{94, 42},
		{95, 43},
		{111, 54},
		{143, 16},
		{240, -1},
		{241, -1},
		{242, -1},
		{243, -1}
	};

	public int scanIndex = 0;
	public int selectedIndex = -1;
	public String[][] labels5 = new String[5][3];
	public String[][] labels4 = new String[4][3];
	/**
	 * Starts at 0, so a first type-100 or type-101 value of 0 counts as a repeat and does nothing.
	 */
	public int lastMode = 0;

	/**
	 * Queued with HandlerCanbus.addSecondTick in onInit and removed in onRelease, like clockTask.
	 */
	public Runnable fourCameraTask = new Runnable() {
		@Override
		public void run() {
			// Sent only while that package is on top or the property forces it.
			if (JumpPage.isAppTop("com.valdetra.fourcamera2") || SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)) {
				ToolkitDev.writeMcu(227, 144, 2, 53, 0);
			}
		}
	};

	/**
	 * A new Time in the current zone is built on each run, so a timezone change shows up in the
	 * next frame sent.
	 */
	public Runnable clockTask = new Runnable() {
		@Override
		public void run() {
			Time time = new Time(Time.getCurrentTimezone());
			time.setToNow();
			// The year is sent as an offset from 2000, and Time.month is 0-based, hence the + 1.
			ToolkitDev.writeMcu(227, 130, 6, time.year - 2000, time.month + 1, time.monthDay, time.hour, time.minute, time.second);
		}
	};

	/**
	 * Wraps the static sendDisplayState so it can be queued on the second tick. onInit decides
	 * whether it is queued at all.
	 */
	public Runnable orientationTask = new Runnable() {
		@Override
		public void run() {
			CAR_0452_LZ_Ford_Mustang.sendDisplayState();
		}
	};

	public final int stateOne = 1;
	public final int stateTwo = 2;
	public final int stateThree = 3;
	/**
	 * phase is 0 initially, 5..1 while pollTask counts down, and 6 once it has finished.
	 */
	public int phase = 0;

	/**
	 * Registered on EventMain.NE_BACKCAR in onInit, so param 173 is refreshed from sHostBackcar
	 * whenever that notification runs it.
	 */
	public Runnable gearTask = new Runnable() {
		@Override
		public void run() {
			// Skipped, like frame type 40, while the 360 camera is enabled. Otherwise param 173 is
			// 1 only for gearState 1.
			if (CanbusFactory.isCamera360Enabled()) {
				return;
			} else if (DataMain.sHostBackcar == 1) {
				CanbusFactory.sendParam(173, 1);
			} else {
				CanbusFactory.sendParam(173, 0);
			}
		}
	};

	/**
	 * Runs from both the NE_APP_ID and NE_ACC_ON notifications set up in onInit, and onRelease
	 * removes it from both.
	 */
	public Runnable stateTask = new Runnable() {
		@Override
		public void run() {
			// 11 and 13 are the app ids parseFrame checks before launchMustangRadio and
			// launchMustangCd. The frame is skipped while either is current.
			if (DataMain.sAppId != 11 && DataMain.sAppId != 13) {
				ToolkitDev.writeMcu(227, -58, 2, 176, 3);
			}
		}
	};

	/**
	 * Registered on the power channel. It restarts the poll countdown from 5.
	 */
	public Runnable cancelTask = new Runnable() {
		@Override
		public void run() {
			CanbusKeys.schedule(pollTask);
			// A further ACC event during the countdown sets phase back to 5. The sends then
			// restart, and frame type 100 stays disabled until the countdown completes again.
			phase = 5;
		}
	};

	/**
	 * Runs after a power event until phase reaches 0. Each run reports accOn; with ACC on it also
	 * sends the per-car init frame and reapplies the three stored settings.
	 */
	public Runnable pollTask = new Runnable() {
		@Override
		public void run() {
			// Decrement first. From the 5 set by cancelTask, the runs leaving 4, 3, 2 and 1 send.
			// The run reaching 0 cancels itself and sets 6, which enables frame type 100 in
			// parseFrame.
			phase--;
			if (phase <= 0) {
				CanbusKeys.cancel(pollTask);
				phase = 6;
				return;
			}
			// ACC state is reported on every counted run, on or off. The init frames and the
			// settings below go out only with ACC on.
			ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
			if (DataMain.sAccOn == 1) {
				ToolkitDev.writeMcu(227, 144, 2, 48, 0);
				// The four ids sent through sendObdFrame are the same ids that sendLevel gives a
				// feedbackCall of 17 to 20, and the byte after 37 matches that value. The other
				// listed ids send one MCU frame with a per-id byte, and unlisted ids send nothing
				// here.
				switch (DataCanbus.sCanbusId) {
				case 1245639:
					// headerBytes picks 34 or 204 by the parity of pollIndex.
					sendObdFrame(new byte[] {51, 5, 0, (byte) headerBytes[pollIndex % 2], 37, 17, -86});
					sendObdFrame(new byte[] {51, 5, 0, (byte) headerBytes[pollIndex % 2], 37, 17, -86});
					sendObdFrame(new byte[] {51, 5, 0, (byte) headerBytes[pollIndex % 2], 37, 17, -86});
					break;
				case 1311174:
					ToolkitDev.writeMcu(227, 193, 2, 64, 0);
					break;
				case 1311175:
					sendObdFrame(new byte[] {51, 5, 0, (byte) headerBytes[pollIndex % 2], 37, 18, -86});
					sendObdFrame(new byte[] {51, 5, 0, (byte) headerBytes[pollIndex % 2], 37, 18, -86});
					sendObdFrame(new byte[] {51, 5, 0, (byte) headerBytes[pollIndex % 2], 37, 18, -86});
					break;
				case 1376710:
					ToolkitDev.writeMcu(227, 193, 2, 0, 0);
					break;
				case 1376711:
					sendObdFrame(new byte[] {51, 5, 0, (byte) headerBytes[pollIndex % 2], 37, 19, -86});
					sendObdFrame(new byte[] {51, 5, 0, (byte) headerBytes[pollIndex % 2], 37, 19, -86});
					sendObdFrame(new byte[] {51, 5, 0, (byte) headerBytes[pollIndex % 2], 37, 19, -86});
					break;
				case 1442246:
					ToolkitDev.writeMcu(227, 193, 2, 192, 0);
					break;
				case 1442247:
					sendObdFrame(new byte[] {51, 5, 0, (byte) headerBytes[pollIndex % 2], 37, 20, -86});
					sendObdFrame(new byte[] {51, 5, 0, (byte) headerBytes[pollIndex % 2], 37, 20, -86});
					sendObdFrame(new byte[] {51, 5, 0, (byte) headerBytes[pollIndex % 2], 37, 20, -86});
					break;
				case 1507782:
					ToolkitDev.writeMcu(227, 193, 2, 128, 0);
					break;
				case 1573318:
					ToolkitDev.writeMcu(227, 193, 2, 96, 0);
					break;
				case 1638854:
					ToolkitDev.writeMcu(227, 193, 2, 32, 0);
					break;
				case 1704390:
					ToolkitDev.writeMcu(227, 193, 2, 224, 0);
					break;
				case 1769926:
					ToolkitDev.writeMcu(227, 193, 2, 160, 0);
					break;
				case 11403716:
					ToolkitDev.writeMcu(227, 193, 2, 0, 0);
					break;
				case 14090692:
					ToolkitDev.writeMcu(227, 193, 2, 128, 0);
					break;
				default:
					break;
				}
				// These defaults (0, 0, 1) must match those in the setters' change checks and the
				// initial modeThree.
				setSettingOne(mSph.get(1, 0));
				setSettingTwo(mSph.get(2, 0));
				setSettingThree(mSph.get(3, 1));
			}
		}
	};

	/**
	 * Holds the same two values that sendLevel alternates between through lastPhase. pollTask
	 * indexes it with pollIndex % 2.
	 */
	public int[] headerBytes = new int[] {34, 204};
	public int pollIndex = 0;
	public int lastPhase = -1;

	/**
	 * Working copy of DataMain.sGpsAngle, which headingTask reduces in place on each run.
	 */
	public float heading = 0;
	/**
	 * 255 is not a direction code, so the first computed direction always counts as a change.
	 */
	public int displayedDir = 255;
	/**
	 * Latest sector code computed by headingTask, compared with displayedDir to detect a change.
	 */
	public int direction = 255;

	// Maps the compass heading to one of eight direction codes
	public Runnable headingTask = new Runnable() {
		@Override
		public void run() {
			// Normalizes the heading to 0..360: 725 becomes 5, while -30 and -390 both become 330.
			// Exactly 360 is kept and falls in the sector coded 0.
			heading = DataMain.sGpsAngle;
			if (heading > 360) {
				heading %= 360;
			}
			if (heading < 0) {
				heading %= 360;
				heading = 360 - Math.abs(heading);
			}
			// Eight 45-degree sectors centred on multiples of 45, coded in steps of 8 from 0 to
			// 56. Exact boundaries go to the even-numbered sectors (0, 16, 32, 48), and a NaN
			// heading falls through to 0.
			if ((heading <= 22.5 && heading >= 0) || (heading >= 337.5 && heading <= 360)) {
				direction = 0;
			} else if (heading > 22.5 && heading < 67.5) {
				direction = 8;
			} else if (heading >= 67.5 && heading <= 112.5) {
				direction = 16;
			} else if (heading > 112.5 && heading < 157.5) {
				direction = 24;
			} else if (heading >= 157.5 && heading <= 202.5) {
				direction = 32;
			} else if (heading > 202.5 && heading < 247.5) {
				direction = 40;
			} else if (heading >= 247.5 && heading <= 292.5) {
				direction = 48;
			} else if (heading > 292.5 && heading < 337.5) {
				direction = 56;
			} else {
				direction = 0;
			}
			// The MCU is told only when sGpsStarNo is above 2, but displayedDir is updated
			// regardless. A direction reached while the level is low is therefore sent only after
			// it changes again.
			if (direction != displayedDir) {
				if (DataMain.sGpsStarNo > 2) {
					ToolkitDev.writeMcu(227, -57, 2, direction, 0);
				}
				displayedDir = direction;
			}
		}
	};

	/**
	 * Stores the three settings under keys 1, 2 and 3. onInit calls addTick, onRelease calls
	 * removeTick, and the setters write through putDelay.
	 */
	public SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);

	// Sends the state of the current source to the MCU
	public static void sendDisplayState() {
		// Nine state bytes follow 227, ten ints in all. Radio sends the frequency high byte first,
		// while DVD and media values go low byte first: frequency 10110 (0x277E) gives 39 then
		// 126. Unlisted bands leave byte 3 at 0.
		int[] state = new int[9];
		for (int i = 0; i < state.length; i++) state[i] = 0;
		state[0] = 200;
		state[1] = 7;
		// The default label sits between cases, but Java still matches 8, 9 and 10 to their own
		// case. Only unlisted app ids, 0 included, get source type 3 with no further bytes set.
		switch (DataMain.sAppId) {
		case 1:
			state[2] = 1;
			switch (DataRadio.sBand) {
			case 65536:
				state[3] = 0;
				break;
			case 65537:
				state[3] = 1;
				break;
			case 65538:
				state[3] = 2;
				break;
			case 0:
			case 1:
				state[3] = 16;
				break;
			}
			state[4] = (DataRadio.sFreq >> 8) & 255;
			state[5] = DataRadio.sFreq & 255;
			state[6] = DataRadio.sChannel;
			break;
		case 4:
		case 7:
			state[2] = 2;
			state[3] = DataDvd.sPlayTime & 255;
			state[4] = (DataDvd.sPlayTime >> 8) & 255;
			state[5] = DataDvd.sTotalTime & 255;
			state[6] = (DataDvd.sTotalTime >> 8) & 255;
			break;
		default:
			state[2] = 3;
			break;
		case 8:
		case 9:
		case 10:
			state[2] = 4;
			state[3] = DataMain.sTrack & 255;
			state[4] = (DataMain.sTrack >> 8) & 255;
			state[5] = DataMain.sTrackCnt & 255;
			state[6] = (DataMain.sTrackCnt >> 8) & 255;
			state[7] = DataMain.sPlayTime & 255;
			state[8] = (DataMain.sPlayTime >> 8) & 255;
			break;
		}
		// With ACC off the source type is forced to 0, but the other bytes are still sent.
		if (DataMain.sAccOn == 0) {
			state[2] = 0;
		}
		int[] payload = new int[10];
		payload[0] = 227;
		for (int i = 0; i < state.length; i++) payload[i + 1] = state[i];
		ToolkitDev.writeMcu(payload);
	}

	/**
	 * Every addNotify and addSecondTick here has a matching removal in onRelease, so any new
	 * registration needs one there too.
	 */
	@Override
	public void onInit() {
		mSph.addTick();
		// cancelTask runs on ACC events. That starts pollTask's countdown, which later enables
		// frame type 100.
		EventMain.NE_ACC_ON.addNotify(cancelTask, 1);
		EventMain.NE_APP_ID.addNotify(stateTask, 1);
		EventMain.NE_ACC_ON.addNotify(stateTask, 1);
		settings.packageNames = new String[] {"com.valdetra.canbus"};
		settings.enabled = 1;
		settings.autoStart = 1;
		settings.showInfo = 1;
		settings.showExtra = 0;
		settings.landscapeMode = 1;
		settings.keepAlive = 1;
		// Portrait always clears landscapeMode and queues orientationTask. In landscape only the
		// listed car ids queue it. onRelease removes it in either case.
		if (App.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			settings.landscapeMode = 0;
			HandlerCanbus.addSecondTick(orientationTask);
		} else {
			// These are the ids that pollTask serves with an MCU frame, except 11403716 and
			// 14090692, which get no display-state task in landscape.
			switch (DataCanbus.sCanbusId) {
			case 1311174:
			case 1376710:
			case 1442246:
			case 1507782:
			case 1573318:
			case 1638854:
			case 1704390:
			case 1769926:
				HandlerCanbus.addSecondTick(orientationTask);
				break;
			default:
				break;
			}
		}
		// headingTask runs on each GPS angle notification, while the clock and camera tasks below
		// run on the second tick.
		EventUtil.NE_GPS_ANGLE.addNotify(headingTask, 1);
		EventMain.NE_BACKCAR.addNotify(gearTask, 1);
		HandlerCanbus.addSecondTick(clockTask);
		HandlerCanbus.addSecondTick(fourCameraTask);
	}

	/**
	 * Callers must supply at least two ints for commands 0 to 4, and six for command 22 when
	 * ints[0] is below 5.
	 */
	@Override
	public void sendValues(int cmdCode, int[] ints, float[] floats, String[] strings) {
		switch (cmdCode) {
		case 0:
			// Command 0 sends an MCU frame of type 144 through sendStatus, which casts all three
			// values to byte.
			sendStatus(144, ints[0], ints[1]);
			break;
		case 1:
			// 177, 178 and 179 go through the setters so the value is also stored. Other ids are
			// forwarded unchanged.
			if (ints[0] == 177) {
				setSettingOne(ints[1]);
			} else if (ints[0] == 178) {
				setSettingTwo(ints[1]);
			} else if (ints[0] == 179) {
				setSettingThree(ints[1]);
			} else {
				ToolkitDev.writeMcu(227, 198, 2, ints[0], ints[1]);
			}
			break;
		case 2:
			// Commands 2, 3 and 4 differ only in the frame type (192, 196 or 197) and pass their
			// two values unchanged.
			ToolkitDev.writeMcu(227, 192, 2, ints[0], ints[1]);
			break;
		case 3:
			ToolkitDev.writeMcu(227, 196, 2, ints[0], ints[1]);
			break;
		case 4:
			ToolkitDev.writeMcu(227, 197, 2, ints[0], ints[1]);
			break;
		case 5:
			// Command 5 goes to sendLevel, which uses only ints[0].
			sendLevel(ints[0]);
			break;
		case 22:
			// Values of 5 and above are published as param 169 instead of being sent. Values 0 to
			// 4, and negative values, send a six-value MCU frame.
			if (ints[0] >= 5) {
				CanbusFactory.sendParam(169, ints[0]);
			} else {
				ToolkitDev.writeMcu(227, -61, 6, ints[0], ints[1], ints[2], ints[3], ints[4], ints[5]);
			}
			break;
		// Other command codes are ignored.
		default:
			break;
		}
	}

	@Override
	public void parseFrame(byte[] obd_panasonic, int start, int length) {
		// The offsets are named out of order: positionEight is start + 6 and positionFive is start
		// + 7. start + 1 is read only by frame type 97.
		int selectedPos = start + 2;
		int positionTwo = start + 3;
		int positionThree = start + 4;
		int positionFour = start + 5;
		int positionFive = start + 7;
		int positionSix = start + 8;
		int positionEight = start + 6;
		int positionThree2 = start + 9;
		int positionFour2 = start + 10;
		int positionFive2 = start + 11;
		int positionSix2 = start + 12;
		// look is the signed type byte. Every handled type is below 128, so type bytes of 0x80 and
		// up fall to the default and are ignored.
		int look = obd_panasonic[start];
		int[] array;
		switch (look) {
		case 32: {
			int positionSeven = obd_panasonic[selectedPos];
			int positionNine = obd_panasonic[positionTwo];
			lastCode = positionSeven & 255;
			// Press (second byte 1) sends the mapped key with action 0. Release (0) sends action 1
			// for the key remembered in matchIndex, then sets matchIndex to 255, meaning nothing
			// held. An unknown code leaves i at codeTable.length and the press is ignored.
			int i = 0;
			// Codes 3, 4, 84 and 240 to 243 are in codeTable too, so this lookup sets matchIndex
			// for them. The branches below never send their table keys.
			while (i < codeTable.length) {
				if (lastCode == codeTable[i][0]) {
					if (lastCode != 0) {
						matchIndex = i;
					}
					break;
				}
				i++;
			}
			// Codes 3 and 4 send a full press and release on the press byte alone, with the key
			// chosen from the Bluetooth call state. Their release frames do nothing.
			if (lastCode == 3) {
				if ((positionNine & 255) == 1) {
					int callState = DataBt.sPhoneState;
					if (callState == 3 || callState == 4 || callState == 5) {
						CanbusKeys.sendKey(26, 0);
						CanbusKeys.sendKey(26, 1);
					} else {
						CanbusKeys.sendKey(4, 0);
						CanbusKeys.sendKey(4, 1);
					}
				}
			} else if (lastCode == 4) {
				if ((positionNine & 255) == 1) {
					if (DataBt.sPhoneState != 4) {
						CanbusKeys.sendKey(3, 0);
						CanbusKeys.sendKey(3, 1);
					} else {
						CanbusKeys.sendKey(18, 0);
						CanbusKeys.sendKey(18, 1);
					}
				}
			} else if (lastCode == 84) {
				if ((positionNine & 255) == 1) {
					// On a press, code 84 sends the same type-192 MCU frame as sendValues command
					// 2, with values 14 and 11. Its release does nothing.
					ToolkitDev.writeMcu(227, 192, 2, 14, 11);
				}
			} else if (lastCode == 240) {
				// Codes 240 to 243 carry a repeat count in the second byte. A count of 3 sends
				// three action-0 events and then one action-1; a count of 0 sends only the
				// action-1 event.
				for (int j = 0; j < (positionNine & 255); j++) {
					CanbusKeys.sendKey(7, 0);
				}
				CanbusKeys.sendKey(7, 1);
			} else if (lastCode == 241) {
				for (int j = 0; j < (positionNine & 255); j++) {
					CanbusKeys.sendKey(8, 0);
				}
				CanbusKeys.sendKey(8, 1);
			} else if (lastCode == 242) {
				for (int j = 0; j < (positionNine & 255); j++) {
					CanbusKeys.sendKey(31, 0);
				}
				CanbusKeys.sendKey(31, 1);
			} else if (lastCode == 243) {
				for (int j = 0; j < (positionNine & 255); j++) {
					CanbusKeys.sendKey(30, 0);
				}
				CanbusKeys.sendKey(30, 1);
			} else {
				// A second byte other than 0 or 1 sends nothing and leaves matchIndex as the
				// lookup above set it.
				if ((positionNine & 255) == 1) {
					if (i < codeTable.length) {
						CanbusKeys.sendKey(codeTable[i][1], 0);
					}
				} else if ((positionNine & 255) == 0) {
					if (matchIndex < codeTable.length && matchIndex != 255) {
						CanbusKeys.sendKey(codeTable[matchIndex][1], 1);
					}
					matchIndex = 255;
				}
			}
			return;
		}
		case 33:
			// These four car ids ignore this frame type. They are also the ids sendLevel serves
			// through sendObdFrame.
			switch (DataCanbus.sCanbusId) {
			case 1245639:
			case 1311175:
			case 1376711:
			case 1442247:
				return;
			// Every path of this inner switch returns, so control never falls through into case
			// 34.
			default: {
				array = new int[1];
				// Shifting the signed byte still yields the right bit, because the mask drops the
				// sign-extended bits. Bit 4 of this byte is not read.
				array[0] = (obd_panasonic[selectedPos] >> 7) & 1;
				CanbusFactory.sendParam(10, array);
				CanbusFactory.sendParam(11, (obd_panasonic[selectedPos] >> 6) & 1);
				CanbusFactory.sendParam(12, (obd_panasonic[selectedPos] >> 5) & 1);
				CanbusFactory.sendParam(13, (obd_panasonic[selectedPos] >> 3) & 1);
				CanbusFactory.sendParam(14, (obd_panasonic[selectedPos] >> 2) & 1);
				CanbusFactory.sendParam(15, (obd_panasonic[selectedPos] >> 1) & 1);
				CanbusFactory.sendParam(16, (obd_panasonic[selectedPos] >> 0) & 1);
				array = new int[1];
				array[0] = (obd_panasonic[positionTwo] >> 7) & 1;
				CanbusFactory.sendParam(18, array);
				CanbusFactory.sendParam(19, (obd_panasonic[positionTwo] >> 6) & 1);
				CanbusFactory.sendParam(20, (obd_panasonic[positionTwo] >> 5) & 1);
				// Param 21 takes bits 0 to 3 of start + 3, and bit 4 is not read. Frame type 85
				// also sets param 21, from its own low nibble.
				CanbusFactory.sendParam(21, (obd_panasonic[positionTwo] >> 0) & 15);
				// This property swaps which temperature byte feeds params 27 and 28. Raw 0 maps to
				// -2, 127 to -3, anything outside 31..59 to -1, and 31..59 passes through
				// unchanged.
				if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
					if ((obd_panasonic[positionThree] & 255) == 0) {
						CanbusFactory.sendParam(28, -2);
					} else if ((obd_panasonic[positionThree] & 255) == 127) {
						CanbusFactory.sendParam(28, -3);
					} else if ((obd_panasonic[positionThree] & 255) < 31 || (obd_panasonic[positionThree] & 255) > 59) {
						CanbusFactory.sendParam(28, -1);
					} else {
						CanbusFactory.sendParam(28, obd_panasonic[positionThree] & 255);
					}
					if ((obd_panasonic[positionFour] & 255) == 0) {
						CanbusFactory.sendParam(27, -2);
					} else if ((obd_panasonic[positionFour] & 255) == 127) {
						CanbusFactory.sendParam(27, -3);
					} else if ((obd_panasonic[positionFour] & 255) < 31 || (obd_panasonic[positionFour] & 255) > 59) {
						CanbusFactory.sendParam(27, -1);
					} else {
						CanbusFactory.sendParam(27, obd_panasonic[positionFour] & 255);
					}
				} else {
					if ((obd_panasonic[positionThree] & 255) == 0) {
						CanbusFactory.sendParam(27, -2);
					} else if ((obd_panasonic[positionThree] & 255) == 127) {
						CanbusFactory.sendParam(27, -3);
					} else if ((obd_panasonic[positionThree] & 255) < 31 || (obd_panasonic[positionThree] & 255) > 59) {
						CanbusFactory.sendParam(27, -1);
					} else {
						CanbusFactory.sendParam(27, obd_panasonic[positionThree] & 255);
					}
					if ((obd_panasonic[positionFour] & 255) == 0) {
						CanbusFactory.sendParam(28, -2);
					} else if ((obd_panasonic[positionFour] & 255) == 127) {
						CanbusFactory.sendParam(28, -3);
					} else if ((obd_panasonic[positionFour] & 255) < 31 || (obd_panasonic[positionFour] & 255) > 59) {
						CanbusFactory.sendParam(28, -1);
					} else {
						CanbusFactory.sendParam(28, obd_panasonic[positionFour] & 255);
					}
				}
				// These use bits 0 to 3 and bit 6 of start + 6. Params 53, 65, 66 and 67 are also
				// set by frame type 85, from start + 6 and start + 7.
				CanbusFactory.sendParam(67, (obd_panasonic[positionEight] >> 0) & 1);
				CanbusFactory.sendParam(66, (obd_panasonic[positionEight] >> 1) & 1);
				CanbusFactory.sendParam(53, ((obd_panasonic[positionEight] >> 2) & 1));
				CanbusFactory.sendParam(65, (obd_panasonic[positionEight] >> 3) & 1);
				CanbusFactory.sendParam(37, (obd_panasonic[positionEight] >> 6) & 1);
				array = new int[1];
				// In start + 8, bits 0 to 3 go to param 40, bits 4 to 6 to param 44 and bit 7 to
				// param 42. For example, 0xA5 gives 5, 2 and 1.
				array[0] = (obd_panasonic[positionSix] >> 0) & 15;
				CanbusFactory.sendParam(40, array);
				CanbusFactory.sendParam(44, (obd_panasonic[positionSix] >> 4) & 7);
				CanbusFactory.sendParam(42, (obd_panasonic[positionSix] >> 7) & 1);
				array = new int[1];
				// start + 9 holds four 2-bit fields, lowest first, for params 29 to 32. For
				// example, 0x1B gives 3, 2, 1 and 0.
				array[0] = (obd_panasonic[positionThree2] >> 0) & 3;
				CanbusFactory.sendParam(29, array);
				CanbusFactory.sendParam(30, (obd_panasonic[positionThree2] >> 2) & 3);
				CanbusFactory.sendParam(31, (obd_panasonic[positionThree2] >> 4) & 3);
				CanbusFactory.sendParam(32, (obd_panasonic[positionThree2] >> 6) & 3);
				// The byte is a signed whole value, reported as value * 10 + 1000. For example, 25
				// gives 1250 and 0xFB (-5) gives 950.
				int outsideTemp = obd_panasonic[positionFive] & 255;
				if ((outsideTemp & 128) != 0) {
					HandlerMain.tempOut(1000 - ((256 - outsideTemp) * 10));
				} else {
					HandlerMain.tempOut((outsideTemp * 10) + 1000);
				}
				return;
			}
			}
		case 34:
			// The rear sensors use the same distance conversion as the front ones in frame type
			// 35, but they never change the radar display state.
			HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(obd_panasonic[selectedPos] & 255));
			HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(obd_panasonic[positionTwo] & 255));
			HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(obd_panasonic[positionThree] & 255));
			HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(obd_panasonic[positionFour] & 255));
			return;
		case 35: {
			int lightOne = obd_panasonic[selectedPos] & 255;
			int lightTwo = obd_panasonic[positionTwo] & 255;
			int lightThree = obd_panasonic[positionThree] & 255;
			int lightFour = obd_panasonic[positionFour] & 255;
			// All four front values at zero hide the radar. Otherwise the radar is shown and
			// CONTROL_CAR_RADAR is scheduled only when a value differs from the last frame and
			// sHostBackcar is 0. The stored values are updated either way, so a repeated frame
			// schedules nothing.
			if (lightOne == 0 && lightTwo == 0 && lightThree == 0 && lightFour == 0) {
				HandlerMain.radar(0);
			} else if ((Type1Xp1Data.RadarFl != lightOne || Type1Xp1Data.RadarFml != lightTwo || Type1Xp1Data.RadarFmr != lightThree || Type1Xp1Data.RadarFr != lightFour) && DataMain.sHostBackcar == 0) {
				HandlerMain.radar(1);
				Type1Xp1Data.radarnum = 4;
				CanbusKeys.schedule(Type1Xp1Data.CONTROL_CAR_RADAR);
			}
			Type1Xp1Data.RadarFl = lightOne;
			Type1Xp1Data.RadarFml = lightTwo;
			Type1Xp1Data.RadarFmr = lightThree;
			Type1Xp1Data.RadarFr = lightFour;
			HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(obd_panasonic[selectedPos] & 255));
			HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(obd_panasonic[positionTwo] & 255));
			HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(obd_panasonic[positionThree] & 255));
			HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(obd_panasonic[positionFour] & 255));
			return;
		}
		case 36: {
			int positionSix3 = obd_panasonic[selectedPos];
			// doorSwap exchanges bits 6 and 7 between params 1 and 2.
			if (DataCanbus.sDriverOnRight != 0) {
				CanbusFactory.sendParam(1, (positionSix3 >> 7) & 1);
				CanbusFactory.sendParam(2, (positionSix3 >> 6) & 1);
			} else {
				CanbusFactory.sendParam(1, (positionSix3 >> 6) & 1);
				CanbusFactory.sendParam(2, (positionSix3 >> 7) & 1);
			}
			CanbusFactory.sendParam(3, (positionSix3 >> 4) & 1);
			CanbusFactory.sendParam(4, (positionSix3 >> 5) & 1);
			CanbusFactory.sendParam(5, (positionSix3 >> 3) & 1);
			if (((obd_panasonic[positionTwo] >> 4) & 1) == 1) {
				CanbusFactory.setArmBackCar(1);
			} else {
				CanbusFactory.setArmBackCar(0);
			}
			// Param 113 is also set by frame type 37, so whichever of the two frame types arrives
			// last decides its value.
			CanbusFactory.sendParam(113, (obd_panasonic[positionThree] >> 7) & 1);
			CanbusFactory.sendParam(152, (obd_panasonic[positionFour] >> 7) & 1);
			array = new int[1];
			array[0] = (obd_panasonic[positionFive] >> 4) & 1;
			CanbusFactory.sendParam(155, array);
			CanbusFactory.sendParam(156, (obd_panasonic[positionFive] >> 7) & 1);
			CanbusFactory.sendParam(114, (obd_panasonic[positionFive] >> 5) & 1);
			CanbusFactory.sendParam(115, (obd_panasonic[positionFive] >> 6) & 1);
			return;
		}
		case 37:
			array = new int[1];
			// Bit 2 and then bit 3 go to the same id 113, so bit 3 is the value published last.
			array[0] = (obd_panasonic[selectedPos] >> 2) & 1;
			CanbusFactory.sendParam(113, array);
			CanbusFactory.sendParam(113, (obd_panasonic[selectedPos] >> 3) & 1);
			return;
		case 40:
			if (CanbusFactory.isCamera360Enabled()) {
				return;
			}
			// Bits 1 and 2 go to param 170 and bit 0 to param 171. The whole byte at start + 3
			// goes to param 172.
			array = new int[1];
			array[0] = (obd_panasonic[selectedPos] >> 1) & 3;
			CanbusFactory.sendParam(170, array);
			CanbusFactory.sendParam(171, (obd_panasonic[selectedPos] >> 0) & 1);
			// Shift binds tighter than &, so this is the unsigned value of start + 3.
			CanbusFactory.sendParam(172, obd_panasonic[positionTwo] >> 0 & 255);
			return;
		case 39:
			CanbusFactory.sendParam(118, obd_panasonic[selectedPos] & 255);
			return;
		case 41:
			// The byte at start + 2 selects the sub-type. Sub-types other than 1, 2 and 3 are
			// ignored.
			switch (obd_panasonic[selectedPos] & 255) {
			case 1: {
				// Bit 0 of the second byte moves to bit 3, bit 1 moves to bit 4, and bit 0 of
				// sLamplet goes to bit 6. Byte 0x03 with sLamplet 1 gives 8 | 16 | 64 = 88.
				int flags = (8 & (((obd_panasonic[positionTwo] >> 0) & 1) << 3))
						| ((((obd_panasonic[positionTwo] >> 1) & 1) << 4) & 0x10)
						| ((DataMain.sLamplet << 6) & 0x40);
				ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[] {11, flags}, null, null);
				// The same two bits are passed on with a third argument of 0.
				Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View((obd_panasonic[positionTwo] >> 0) & 1, (obd_panasonic[positionTwo] >> 1) & 1, 0);
				return;
			}
			case 2: {
				array = new int[1];
				array[0] = (obd_panasonic[positionTwo] >> 1) & 1;
				CanbusFactory.sendParam(174, array);
				CanbusFactory.sendParam(175, (obd_panasonic[positionTwo] >> 0) & 1);
				// The high byte comes from start + 9 and the low byte from start + 8.
				CanbusFactory.sendParam(176, ((obd_panasonic[positionThree2] << 8) & 65280) | (obd_panasonic[positionSix] & 255));
				array = new int[1];
				// A 24-bit value from start + 10..12, high byte first: 0x01 0x02 0x03 gives 66051.
				array[0] = ((obd_panasonic[positionFour2] << 16) & 0xff0000) | ((obd_panasonic[positionFive2] << 8) & 65280) | (obd_panasonic[positionSix2] & 255);
				CanbusFactory.sendParam(177, array);
				return;
			}
			case 3: {
				// The nine unsigned bytes from start + 3 to start + 11 go to params 178 to 186 in
				// order.
				CanbusFactory.sendParam(178, obd_panasonic[start + 3] & 255);
				CanbusFactory.sendParam(179, obd_panasonic[start + 4] & 255);
				CanbusFactory.sendParam(180, obd_panasonic[start + 5] & 255);
				CanbusFactory.sendParam(181, obd_panasonic[start + 6] & 255);
				CanbusFactory.sendParam(182, obd_panasonic[start + 7] & 255);
				CanbusFactory.sendParam(183, obd_panasonic[start + 8] & 255);
				CanbusFactory.sendParam(184, obd_panasonic[start + 9] & 255);
				CanbusFactory.sendParam(185, obd_panasonic[start + 10] & 255);
				CanbusFactory.sendParam(186, obd_panasonic[start + 11] & 255);
				return;
			}
			}
			return;
		case 48:
			// The name is the rest of the frame after its type and length bytes, decoded with the
			// platform default charset. A length below 2 makes the count negative, and the
			// constructor throws.
			CanbusFactory.setDisplayName(new String(obd_panasonic, start + 2, length - 2));
			return;
		case 43:
			array = new int[1];
			// Each of the three bytes from start + 2 splits into high and low nibbles for params
			// 158 to 163. start + 5 holds four 2-bit fields for params 164 to 167, highest first.
			array[0] = (obd_panasonic[selectedPos] >> 4) & 15;
			CanbusFactory.sendParam(158, array);
			CanbusFactory.sendParam(159, (obd_panasonic[selectedPos] >> 0) & 15);
			array = new int[1];
			array[0] = (obd_panasonic[positionTwo] >> 4) & 15;
			CanbusFactory.sendParam(160, array);
			CanbusFactory.sendParam(161, (obd_panasonic[positionTwo] >> 0) & 15);
			array = new int[1];
			array[0] = (obd_panasonic[positionThree] >> 4) & 15;
			CanbusFactory.sendParam(162, array);
			CanbusFactory.sendParam(163, (obd_panasonic[positionThree] >> 0) & 15);
			array = new int[1];
			array[0] = (obd_panasonic[positionFour] >> 6) & 3;
			CanbusFactory.sendParam(164, array);
			CanbusFactory.sendParam(165, (obd_panasonic[positionFour] >> 4) & 3);
			CanbusFactory.sendParam(166, (obd_panasonic[positionFour] >> 2) & 3);
			CanbusFactory.sendParam(167, (obd_panasonic[positionFour] >> 0) & 3);
			return;
		case 44:
			// Two unsigned bytes go to params 168 and 169. Param 169 is also published by
			// sendValues command 22.
			CanbusFactory.sendParam(168, obd_panasonic[selectedPos] & 255);
			CanbusFactory.sendParam(169, obd_panasonic[positionTwo] & 255);
			return;
		case 53:
			// The two bytes are passed signed, without masking.
			HandlerCanbus.HandguijNew(obd_panasonic[selectedPos], obd_panasonic[positionTwo], true, 4608);
			return;
		case 80: {
			int[] positionX = new int[6];
			for (int j = 0; j < 6; j++) {
				// The six bytes from start + 2 are copied signed, so values of 0x80 and up arrive
				// negative.
				positionX[j] = obd_panasonic[selectedPos + j];
			}
			ModuleCallbackList.update(DataCanbus.MCLS, 105, positionX);
			return;
		}
		case 81: {
			// The values array takes start + 2, start + 4 and start + 5. It skips start + 3, which
			// only the text callback below includes.
			int[] values = new int[3];
			values[0] = obd_panasonic[selectedPos] & 255;
			values[1] = obd_panasonic[positionThree] & 255;
			values[2] = obd_panasonic[positionFour] & 255;
			ModuleCallbackList.update(DataCanbus.MCLS, 99, values);
			try {
				StringBuilder builder = new StringBuilder();
				// end excludes the last frame byte, and characters are read in pairs from start +
				// 6. With length 11 this reads two characters; the pair 0x00 0x41 gives 'A'. Any
				// exception drops only the text callback, after the values were broadcast.
				int end = start + length - 1;
				// Text is sent as big-endian UTF-16 characters
				for (int j = start + 6; j < end; j += 2) {
					// A negative high byte is sign-extended, but the char cast keeps only the low
					// 16 bits, so the character is still correct.
					builder.append((char) ((obd_panasonic[j + 1] & 255) | (obd_panasonic[j] << 8)));
				}
				HandlerCanbus.update(100, new int[] {obd_panasonic[selectedPos] & 255, obd_panasonic[positionTwo] & 255, obd_panasonic[positionThree] & 255}, builder.toString());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return;
		}
		case 120:
			// Three signed bytes go to params 107 to 109 without masking.
			CanbusFactory.sendParam(107, obd_panasonic[selectedPos]);
			CanbusFactory.sendParam(108, obd_panasonic[positionTwo]);
			CanbusFactory.sendParam(109, obd_panasonic[positionThree]);
			return;
		case 121:
			// The frame is ignored unless DataCanbus.sExistSync is nonzero. The code is published
			// as param 110 before handleSyncRequest acts on it.
			if (DataCanbus.sExistSync != 0) {
				array = new int[1];
				array[0] = obd_panasonic[selectedPos];
				CanbusFactory.sendParam(110, array);
				handleSyncRequest(obd_panasonic[selectedPos]);
				return;
			}
			return;
		case 85: {
			int aSelectedPos = obd_panasonic[selectedPos] & 255;
			int positionFour3 = obd_panasonic[positionTwo] & 255;
			// Same swap property as frame type 33. Here 16 maps to -2, 80 to -3, and anything
			// outside 30..60 to -1.
			if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
				aSelectedPos = obd_panasonic[positionTwo] & 255;
				positionFour3 = obd_panasonic[selectedPos] & 255;
			}
			if (aSelectedPos == 16) {
				CanbusFactory.sendParam(27, -2);
			} else if (aSelectedPos == 80) {
				CanbusFactory.sendParam(27, -3);
			} else if (aSelectedPos < 30 || aSelectedPos > 60) {
				CanbusFactory.sendParam(27, -1);
			} else {
				CanbusFactory.sendParam(27, aSelectedPos);
			}
			if (positionFour3 == 16) {
				CanbusFactory.sendParam(28, -2);
			} else if (positionFour3 == 80) {
				CanbusFactory.sendParam(28, -3);
			} else if (positionFour3 < 30 || positionFour3 > 60) {
				CanbusFactory.sendParam(28, -1);
			} else {
				CanbusFactory.sendParam(28, positionFour3);
			}
			array = new int[1];
			// Param 21 takes the low nibble here too, as in frame type 33.
			array[0] = (obd_panasonic[positionThree] >> 0) & 15;
			CanbusFactory.sendParam(21, array);
			// The high nibble is a code from 1 to 7, expanded into the three flags 18, 19 and 20.
			// Any other code clears all three.
			switch ((obd_panasonic[positionThree] >> 4) & 15) {
			case 1: {
				CanbusFactory.sendParam(18, 0);
				CanbusFactory.sendParam(19, 1);
				CanbusFactory.sendParam(20, 0);
				break;
			}
			case 2: {
				CanbusFactory.sendParam(18, 0);
				CanbusFactory.sendParam(19, 1);
				CanbusFactory.sendParam(20, 1);
				break;
			}
			case 3: {
				CanbusFactory.sendParam(18, 0);
				CanbusFactory.sendParam(19, 0);
				CanbusFactory.sendParam(20, 1);
				break;
			}
			case 4: {
				CanbusFactory.sendParam(18, 1);
				CanbusFactory.sendParam(19, 0);
				CanbusFactory.sendParam(20, 1);
				break;
			}
			case 5: {
				CanbusFactory.sendParam(18, 1);
				CanbusFactory.sendParam(19, 1);
				CanbusFactory.sendParam(20, 0);
				break;
			}
			case 6: {
				CanbusFactory.sendParam(18, 1);
				CanbusFactory.sendParam(19, 0);
				CanbusFactory.sendParam(20, 0);
				break;
			}
			case 7: {
				CanbusFactory.sendParam(18, 1);
				CanbusFactory.sendParam(19, 1);
				CanbusFactory.sendParam(20, 1);
				break;
			}
			default: {
				CanbusFactory.sendParam(18, 0);
				CanbusFactory.sendParam(19, 0);
				CanbusFactory.sendParam(20, 0);
				break;
			}
			}
			array = new int[1];
			// The 2-bit fields are not in bit order here: param 30 takes bits 4 and 5, and param
			// 31 takes bits 2 and 3. This is the reverse of frame type 33.
			array[0] = (obd_panasonic[positionFour] >> 0) & 3;
			CanbusFactory.sendParam(29, array);
			CanbusFactory.sendParam(30, (obd_panasonic[positionFour] >> 4) & 3);
			CanbusFactory.sendParam(31, (obd_panasonic[positionFour] >> 2) & 3);
			CanbusFactory.sendParam(32, (obd_panasonic[positionFour] >> 6) & 3);
			array = new int[1];
			// The bits of start + 6 map to params 13, 11, 14, 53, 65, 16 and 15, from bit 0
			// upward. Bit 3 is not read.
			array[0] = (obd_panasonic[positionEight] >> 0) & 1;
			CanbusFactory.sendParam(13, array);
			CanbusFactory.sendParam(11, (obd_panasonic[positionEight] >> 1) & 1);
			CanbusFactory.sendParam(14, (obd_panasonic[positionEight] >> 2) & 1);
			CanbusFactory.sendParam(53, (obd_panasonic[positionEight] >> 4) & 1);
			CanbusFactory.sendParam(65, (obd_panasonic[positionEight] >> 5) & 1);
			CanbusFactory.sendParam(16, (obd_panasonic[positionEight] >> 6) & 1);
			CanbusFactory.sendParam(15, (obd_panasonic[positionEight] >> 7) & 1);
			array = new int[1];
			// In start + 7, bits 0 and 1 go to param 12 as one 2-bit value, and bits 3 and 4 go to
			// params 67 and 66.
			array[0] = (obd_panasonic[positionFive] >> 0) & 3;
			CanbusFactory.sendParam(12, array);
			CanbusFactory.sendParam(67, (obd_panasonic[positionFive] >> 3) & 1);
			CanbusFactory.sendParam(66, (obd_panasonic[positionFive] >> 4) & 1);
			int positionNine3 = obd_panasonic[positionThree2] & 255;
			// Both 0 and 255 clear the outside temperature. Otherwise the value is value * 10 +
			// 600, so 40 gives 1000.
			if (positionNine3 != 255 && positionNine3 != 0) {
				SystemProperties.getInt("persist.fyt.temperature", 0);
				HandlerMain.tempOut((positionNine3 * 10) + 600);
			} else {
				HandlerMain.tempOut(0);
			}
			return;
		}
		case 96:
			CanbusFactory.sendParam(119, obd_panasonic[selectedPos] & 255);
			CanbusFactory.sendParam(120, obd_panasonic[positionTwo] & 255);
			// positionEight here is start + 6, read after start + 2 and start + 3.
			CanbusFactory.sendParam(128, obd_panasonic[positionEight] & 255);
			array = new int[1];
			// A 16-bit value with the high byte at start + 4. For example, 0x01 0x2C gives 300.
			array[0] = ((obd_panasonic[positionThree] << 8) & 65280) | (obd_panasonic[positionFour] & 255);
			CanbusFactory.sendParam(121, array);
			return;
		case 97: {
			// The second frame byte is the text length plus 2, and the check keeps the ASCII read
			// inside the array. A value of 6 reads 4 bytes from start + 4. Selectors 1..6 pick
			// params 122..127; other selectors are dropped.
			int textLength = obd_panasonic[start + 1];
			// A length byte of 0x80 or more reads as negative and also returns here.
			if (textLength < 2 || start + 4 + (textLength - 2) > obd_panasonic.length) {
				return;
			}
			String aStr = new String(obd_panasonic, start + 4, textLength - 2, Charset.forName("ascii"));
			switch (obd_panasonic[positionTwo] & 255) {
			case 1:
				CanbusFactory.sendStringParam(122, aStr);
				break;
			case 2:
				CanbusFactory.sendStringParam(123, aStr);
				break;
			case 3:
				CanbusFactory.sendStringParam(124, aStr);
				break;
			case 4:
				CanbusFactory.sendStringParam(125, aStr);
				break;
			case 5:
				CanbusFactory.sendStringParam(126, aStr);
				break;
			case 6:
				CanbusFactory.sendStringParam(127, aStr);
				break;
			}
			return;
		}
		case 98:
			CanbusFactory.sendParam(129, obd_panasonic[selectedPos] & 255);
			CanbusFactory.sendParam(130, obd_panasonic[positionTwo] & 255);
			array = new int[1];
			array[0] = (obd_panasonic[positionThree] >> 7) & 1;
			CanbusFactory.sendParam(131, array);
			CanbusFactory.sendParam(132, (obd_panasonic[positionThree] >> 6) & 1);
			CanbusFactory.sendParam(133, (obd_panasonic[positionThree] >> 5) & 1);
			// Params 134 to 137 take start + 5, 6, 7 and 8 in byte order, despite the mixed local
			// names.
			CanbusFactory.sendParam(134, (obd_panasonic[positionFour] & 255));
			CanbusFactory.sendParam(135, (obd_panasonic[positionEight] & 255));
			CanbusFactory.sendParam(136, (obd_panasonic[positionFive] & 255));
			CanbusFactory.sendParam(137, (obd_panasonic[positionSix] & 255));
			return;
		case 99:
			CanbusFactory.sendParam(139, obd_panasonic[selectedPos] & 255);
			array = new int[1];
			// The param ids do not follow byte order: the high nibble of start + 5 goes to 142,
			// and that of start + 4 goes to 143.
			array[0] = (obd_panasonic[positionTwo] >> 4) & 15;
			CanbusFactory.sendParam(140, array);
			CanbusFactory.sendParam(141, (obd_panasonic[positionTwo] >> 0) & 15);
			array = new int[1];
			array[0] = (obd_panasonic[positionThree] >> 4) & 15;
			CanbusFactory.sendParam(143, array);
			CanbusFactory.sendParam(144, (obd_panasonic[positionThree] >> 0) & 15);
			array = new int[1];
			array[0] = (obd_panasonic[positionFour] >> 4) & 15;
			CanbusFactory.sendParam(142, array);
			CanbusFactory.sendParam(145, (obd_panasonic[positionFour] >> 0) & 15);
			array = new int[1];
			// In start + 6, bits 7 down to 3 go to params 146 to 150, and bits 0 to 2 go to param
			// 151.
			array[0] = (obd_panasonic[positionEight] >> 7) & 1;
			CanbusFactory.sendParam(146, array);
			CanbusFactory.sendParam(147, (obd_panasonic[positionEight] >> 6) & 1);
			CanbusFactory.sendParam(148, (obd_panasonic[positionEight] >> 5) & 1);
			CanbusFactory.sendParam(149, (obd_panasonic[positionEight] >> 4) & 1);
			CanbusFactory.sendParam(150, (obd_panasonic[positionEight] >> 3) & 1);
			CanbusFactory.sendParam(151, (obd_panasonic[positionEight] >> 0) & 7);
			// Only bit 7 of start + 7 is read, for param 157.
			CanbusFactory.sendParam(157, (obd_panasonic[positionFive] >> 7) & 1);
			return;
		case 100:
			array = new int[1];
			array[0] = obd_panasonic[selectedPos] & 255;
			// Param 138 is published on every type-100 frame, whatever the phase.
			CanbusFactory.sendParam(138, array);
			// Acts only once pollTask has finished and set phase to 6. Repeating the same mode
			// relaunches its screen only when currentAppId is not already the matching app (11 for
			// radio, 13 for CD). A new mode launches directly.
			if (phase == 6) {
				if (obd_panasonic[selectedPos] == lastMode) {
					if (obd_panasonic[selectedPos] == 2 && DataMain.sAppId != 13) {
						launchMustangCd();
						return;
					} else if (obd_panasonic[selectedPos] == 1 && DataMain.sAppId != 11) {
						launchMustangRadio();
						return;
					} else {
						return;
					}
				}
				// lastMode is updated before the launch, so a later frame with the same mode goes
				// through the repeat check above.
				lastMode = obd_panasonic[selectedPos];
				if (lastMode == 1) {
					launchMustangRadio();
					return;
				} else if (lastMode == 2) {
					launchMustangCd();
					return;
				} else {
					return;
				}
			}
			return;
		case 101: {
			int lightFive = obd_panasonic[selectedPos] & 255;
			// lastMode is shared with frame type 100, so either frame type changes the other's
			// repeat check. Only a change sends a key; values other than 1, 2 and 4 are just
			// stored.
			if (lightFive == lastMode) {
				return;
			} else if (lightFive == 1) {
				CanbusKeys.sendKey(75, 0);
				CanbusKeys.sendKey(75, 1);
			} else if (lightFive == 2) {
				CanbusKeys.sendKey(74, 0);
				CanbusKeys.sendKey(74, 1);
			} else if (lightFive == 4) {
				CanbusKeys.sendKey(54, 0);
				CanbusKeys.sendKey(54, 1);
			}
			lastMode = lightFive;
			return;
		}
		// Only the hour byte is masked; minutes and seconds are added as signed bytes.
		case 82:
			// Hours, minutes and seconds become seconds: 1, 2, 3 gives (1 * 60 + 2) * 60 + 3 =
			// 3723.
			CanbusFactory.sendParam(101, ((((obd_panasonic[selectedPos] & 255) * 60) + obd_panasonic[positionTwo]) * 60) + obd_panasonic[positionThree]);
			return;
		// The byte at start + 2 is not read here. Minutes come from start + 3 and seconds from
		// start + 4.
		case 83:
			// Minutes and seconds become seconds: 2, 5 gives 125.
			CanbusFactory.sendParam(106, (obd_panasonic[positionTwo] * 60) + obd_panasonic[positionThree]);
			return;
		default:
			return;
		}
	}

	/**
	 * Undoes onInit and cancelTask. phase is not reset, so a countdown cut short here leaves frame
	 * type 100 disabled until a new countdown completes.
	 */
	@Override
	public void onRelease() {
		mSph.removeTick();
		EventMain.NE_ACC_ON.removeNotify(cancelTask);
		CanbusKeys.cancel(pollTask);
		EventUtil.NE_GPS_ANGLE.removeNotify(headingTask);
		EventMain.NE_APP_ID.removeNotify(stateTask);
		EventMain.NE_ACC_ON.removeNotify(stateTask);
		EventMain.NE_BACKCAR.removeNotify(gearTask);
		HandlerCanbus.removeSecondTick(orientationTask);
		HandlerCanbus.removeSecondTick(clockTask);
		HandlerCanbus.removeSecondTick(fourCameraTask);
	}

	// Collects 11-byte frames that start with 0x55 0x09 and end with 0xAA
	@Override
	public void onReceive(byte[] data) {
		// The chunk is logged before the length check, so an empty chunk is still logged.
		if (data != null) {
			ObjApp.getMsgView().log(LogType.CANBUS, "OBD Rcv--> " + Print.hex(data, 0, data.length));
		}
		if (data == null || data.length <= 0) {
			return;
		}
		// A chunk that would overflow the 1024-byte buffer discards everything held so far,
		// including a partly received frame.
		if (rxCount + data.length > rxBuffer.length) {
			// Resetting pendingEnd here also drops a frame whose header was already waiting at
			// index 0.
			rxCount = 0;
			parseStart = 0;
			pendingEnd = 0;
		}
		System.arraycopy(data, 0, rxBuffer, rxCount, data.length);
		rxCount += data.length;
		// A header found near the end of the previous chunk left its 0xAA offset here, measured
		// from index 0 where compaction moved that header. If the byte has still not arrived, keep
		// waiting. If it is 0xAA, the frame is parsed from 0. Otherwise scanning resumes at 1 to
		// skip the false header.
		if (pendingEnd != 0) {
			if (pendingEnd >= rxCount) {
				return;
			}
			if (rxBuffer[pendingEnd] == -86) {
				// Frames are always 11 bytes long, because the end byte sits 10 bytes past the
				// header.
				DataCanbus.sCanbus.onHandle(rxBuffer, 0, 11);
				parseStart = pendingEnd + 1;
			} else {
				parseStart = 1;
			}
			pendingEnd = 0;
		}
		// Stopping two bytes short keeps a header split across chunks: the last two bytes stay
		// buffered and are rescanned with the next chunk.
		int limit = rxCount - 2;
		while (parseStart < limit) {
			if (rxBuffer[parseStart] == 85 && rxBuffer[parseStart + 1] == 9) {
				if (pendingEnd > 512) {
					pendingEnd = 0;
				} else {
					pendingEnd = parseStart + 10;
					// The end byte has not been received yet. Store the end as an offset from the
					// header (always 10) and stop, so compaction below moves the header to index
					// 0. Example: a header at 3 with 8 bytes buffered leaves pendingEnd at 10 and
					// 5 bytes at the front.
					if (pendingEnd >= rxCount) {
						pendingEnd -= parseStart;
						break;
					}
					// On a match the scan jumps to the 0xAA byte and the increment below steps
					// past it. On a mismatch the two increments skip the 0x55 0x09 pair.
					if (rxBuffer[pendingEnd] == -86) {
						DataCanbus.sCanbus.onHandle(rxBuffer, parseStart, 11);
						parseStart = pendingEnd;
					} else {
						parseStart++;
					}
					pendingEnd = 0;
				}
			}
			parseStart++;
		}
		// Shifts the unscanned tail to the front, so rxCount always counts the unparsed bytes
		// starting at index 0.
		if (parseStart != 0) {
			// For example, 20 buffered bytes with no frame stop the scan at 18, so two bytes move
			// to the front and rxCount becomes 2.
			rxCount -= parseStart;
			if (rxCount > 0) {
				System.arraycopy(rxBuffer, parseStart, rxBuffer, 0, rxCount);
			}
			parseStart = 0;
		}
		return;
	}

	public final void sendLevel(int level) {
		// lastPhase alternates 0, 1 starting at 0 on the first call, choosing 34 then 204. The
		// level is cast to byte, so values above 127 arrive negative (200 becomes -56). Car ids
		// without a feedbackCall go through sendMcuData with a fixed 18. Each frame is sent three
		// times.
		lastPhase = ((lastPhase + 1) % 2);
		int p = 0;
		int feedbackCall = 0;
		switch (DataCanbus.sCanbusId) {
		case 1245639:
			feedbackCall = 17;
			break;
		case 1311175:
			feedbackCall = 18;
			break;
		case 1376711:
			feedbackCall = 19;
			break;
		case 1442247:
			feedbackCall = 20;
			break;
		}
		// Ids other than the four listed above take this branch.
		if (feedbackCall == 0) {
			p = lastPhase == 0 ? 34 : 204;
			ToolkitDev.writeMcu(227, 51, 5, (byte) level, p, 37, 18, 170);
			ToolkitDev.writeMcu(227, 51, 5, (byte) level, p, 37, 18, 170);
			ToolkitDev.writeMcu(227, 51, 5, (byte) level, p, 37, 18, 170);
		} else {
			p = lastPhase == 0 ? 34 : 204;
			// Each frame repeats the 51, 5 start used by pollTask. The level replaces pollTask's
			// 0, with p after it.
			sendObdFrame(new byte[] {51, 5, (byte) level, (byte) p, 37, (byte) feedbackCall, -86});
			sendObdFrame(new byte[] {51, 5, (byte) level, (byte) p, 37, (byte) feedbackCall, -86});
			sendObdFrame(new byte[] {51, 5, (byte) level, (byte) p, 37, (byte) feedbackCall, -86});
		}
	}

	public final void launchMustangCd() {
		try {
			// Skips the start when the screen is already on top. 268435456 is
			// FLAG_ACTIVITY_NEW_TASK, needed when starting from the application context.
			// Exceptions are printed and swallowed.
			if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.ford.LZMustangCarCDAct")) {
				Intent intent = new Intent();
				intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.ford.LZMustangCarCDAct");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.setFlags(268435456);
				App.getInstance().startActivity(intent);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Same steps as launchMustangCd, with the radio activity. A null top-activity name throws
	 * inside the try and is swallowed, so nothing launches.
	 */
	public final void launchMustangRadio() {
		try {
			if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.ford.LZMustangCarRadioAct")) {
				Intent intent = new Intent();
				intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.ford.LZMustangCarRadioAct");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.setFlags(268435456);
				App.getInstance().startActivity(intent);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void register(IModuleCallback callback, int cmdCode, int ignore) {
		// Codes outside 0..187 get no reply.
		if (cmdCode >= 0 && cmdCode < 188) {
			// DataCanbus.DATA must hold at least 188 entries for this index to stay in range.
			ModuleCallbackList.update(callback, cmdCode, DataCanbus.DATA[cmdCode]);
		}
	}

	public final void handleSyncRequest(byte code) {
		// Codes 1, 3 and 4 switch to app 12 when needed and open the sync screen unless it is
		// already on top. Other codes do nothing.
		if (code == 1 || code == 3 || code == 4) {
			if (DataMain.sAppId != 12) {
				DataMain.sCmd.appId(12);
			}
			// With the constant first, a null top-activity name counts as not on top, and the
			// screen is opened.
			if (!"com.valdetra.carinfo.focus.FocusSyncBtActi".equals(CanbusFactory.getTopActivityClassName())) {
				JumpPage.activityByIntentName("com.valdetra.canbus.sync");
			}
		}
	}

	/**
	 * All three ints are cast to byte before writeMcu, so 144 arrives as -112 and only the low
	 * eight bits of each value survive.
	 */
	public final void sendStatus(int typeFlag, int second, int third) {
		ToolkitDev.writeMcu(227, (byte) typeFlag, 2, (byte) second, (byte) third);
	}

	/**
	 * Each setter updates the static mode and publishes the param. It writes the stored value only
	 * when it differs. setSettingThree sends nothing to the MCU.
	 */
	public final void setSettingTwo(int p) {
		modeTwo = p;
		CanbusFactory.sendParam(154, p);
		ToolkitDev.writeMcu(227, 198, 2, 178, modeTwo);
		// The check uses the same default 0 as pollTask's load, so storing 0 over a missing key
		// writes nothing.
		if (mSph.get(2, 0) != modeTwo) {
			mSph.putDelay(2, modeTwo);
		}
	}

	public final void setSettingOne(int p) {
		modeOne = p;
		CanbusFactory.sendParam(153, p);
		ToolkitDev.writeMcu(227, 198, 2, 177, modeOne);
		if (mSph.get(1, 0) != modeOne) {
			mSph.putDelay(1, modeOne);
		}
	}

	public final void setSettingThree(int p) {
		modeThree = p;
		CanbusFactory.sendParam(187, p);
		// The default 1 here matches modeThree's initial value, so storing 1 over a missing key
		// writes nothing.
		if (mSph.get(3, 1) != modeThree) {
			mSph.putDelay(3, modeThree);
		}
	}

	/**
	 * Always returns null; no command is answered through get.
	 */
	@Override
	public ModuleObject get(int CmdCode, int[] arrint, float[] arrf, String[] arrstring) {
		return null;
	}

	public static void sendObdFrame(byte[] payload) {
		// Payloads of two bytes or fewer are neither sent nor logged.
		if (payload != null && payload.length > 2) {
			// Written with writeCanbusDirect rather than writeMcu, so the 227 prefix used
			// elsewhere is not added.
			ToolkitDev.writeCanbusDirect(payload);
			ObjApp.getMsgView().log(LogType.CANBUS, "OBD Wr   " + Print.hex(payload, 0, payload.length));
		}
	}

}

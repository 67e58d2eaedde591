/*
 * Drives the module through the ACC-on start task, MCU command writes and decoding of incoming
 * frames. On ACC on, startTask posts tickTask and sets countdown to 5. Each tickTask run
 * decrements countdown; once it reaches 0, tickTask removes itself and resets countdown to 5.
 * parseFrame switches on the signed byte at offset + 1 to handle the display name, steering keys
 * and flag bits, the steering angle, radar distances and turn-light bits. register replays slots 0
 * to 6 only.
 */
package app.canbus;

import android.os.SystemProperties;

import app.canbus2.BusSender;
import app.canbus2.CommandPackets;
import dev.ToolkitDev;
import module.main.HandlerMain;
import module.main.EventMain;
import module.main.DataMain;
import com.valdetra.ipc.IModuleCallback;
import util.ModuleCallbackList;
import com.valdetra.ipc.ModuleObject;
import module.canbus.analysis.Type1Xp1Data;

public class CanbusSettingsHandler6 extends BaseModule {
	public int currentValue = 0xFF;

	/**
	 * Column 0 is the received code and column 1 is the key sent for it; code 7 maps to -1.
	 */
	public int[][] KeyCanKeyTable = { { 1, 7 }, { 2, 8 }, { 3, 12 }, { 4, 13 }, { 5, 18 },
			{ 6, 26 }, { 7, -1 }, { 8, 3 }, { 9, 4 }, { 0x0C, 2 }, };

	public int selectedIndex = 0xFF;

	public int countdown = 0;

	public Runnable startTask = new Runnable() {

		@Override
		public void run() {
			BusSender.post(tickTask);
			countdown = 5;
		}

	};

	public Runnable tickTask = new Runnable() {

		@Override
		public void run() {
			countdown--;
			if (countdown > 0) {
				int activityId = DataMain.sAppId;
			} else {
				BusSender.remove(tickTask);
				countdown = 5;
			}
		}
	};

	@Override
	public void onInit() {
		settings.packageNames = null;

		settings.overlayEnabled = 1;

		settings.keysEnabled = 1;
		settings.radarEnabled = 0;

		settings.infoEnabled = 1;
		settings.extraEnabled = 1;
		settings.displayMode = 0;
		EventMain.NE_ACC_ON.addNotify(startTask, 1);
	}

	@Override
	public ModuleObject get(int cmd, int[] ivs, float[] fvs, String[] svs) {
		return null;
	}

	@Override
	public void cmd(int cmd, int[] iv, float[] fv, String[] sv) {
		switch (cmd) {
		case 0:
			// For cmd 0 and 1, iv needs at least two elements, which are forwarded as the last two
			// bytes; unlisted cmd values send nothing.
			ToolkitDev.writeMcu(227, 2, 61, iv[0], iv[1]);
			break;
		case 1:
			ToolkitDev.writeMcu(227, 2, 27, iv[0], iv[1]);
			break;
		case 1003:
			ToolkitDev.writeMcu(227, 2, -3, 1, 1);
			break;
		}
	}

	@Override
	public void parseFrame(byte[] message, int offset, int length) {
		// The byte is signed, so case -16 matches the raw byte 0xF0.
		int id = message[offset + 1];
		switch (id) {
		case -16:
			CanbusFactory.setDisplayName(new String(message, offset + 2,
					length - 2));
			break;


		case 17:
			currentValue = message[offset + 4] & 0xFF;

			int ack = message[offset + 5] & 0xFF;

			int i;
			for (i = 0; i < KeyCanKeyTable.length; i++) {
				if (currentValue == KeyCanKeyTable[i][0]) {
					if (currentValue != 0) {
						selectedIndex = i;
					}
					break;
				}
			}

			// With ack 1 the row matched in this frame is sent with 0. With ack 0 the remembered
			// row is sent with 1 and cleared. Any other ack only updates selectedIndex.
			if (ack == 0x01) {

				if (i < KeyCanKeyTable.length) {
					BusSender.sendKey(KeyCanKeyTable[i][1], 0);
				}
			} else if (ack == 0x00) {
				if (selectedIndex < KeyCanKeyTable.length && selectedIndex != 0xFF) {
					BusSender.sendKey(KeyCanKeyTable[selectedIndex][1], 1);
				}
				selectedIndex = 0xFF;
			}

			int dom0 = message[offset + 6];
			// With reverseFlag 0, bit 6 goes to param 1 and bit 7 to param 2; for example 0x40
			// gives 1 and 0. A set flag swaps them.
			if (CanBusState.reverseFlag == 0) {
				CanbusFactory.sendParam(1, (dom0 >> 6) & 0x01);
				CanbusFactory.sendParam(2, (dom0 >> 7) & 0x01);
			} else {
				CanbusFactory.sendParam(1, (dom0 >> 7) & 0x01);
				CanbusFactory.sendParam(2, (dom0 >> 6) & 0x01);
			}

			CanbusFactory.sendParam(3, (dom0 >> 4) & 0x01);
			CanbusFactory.sendParam(4, (dom0 >> 5) & 0x01);
			CanbusFactory.sendParam(5, (dom0 >> 3) & 0x01);
			CanbusFactory.sendParam(0, (dom0 >> 2) & 0x01);

			CanbusFactory.updateSteeringAngle(message[offset + 9] & 0XFF,
					message[offset + 8] & 0XFF, true, 540);
			break;

		case 65:
			HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(message[offset + 2] & 0XFF));
			HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(message[offset + 3] & 0XFF));
			HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(message[offset + 4] & 0XFF));
			HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(message[offset + 5] & 0XFF));

			// The front values are compared with those cached in CommandPackets, so only a change
			// from the previous frame starts the countdown.
			int lf = message[offset + 6] & 0XFF;
			int lr = message[offset + 7] & 0XFF;
			int rf = message[offset + 7] & 0XFF;
			int rr = message[offset + 9] & 0XFF;

			// All four at 0xFF clears the warning; otherwise a change raises it with a countdown
			// of 4, but only while sHostBackcar is 0.
			if (lf == 0xFF && lr == 0xFF && rf == 0xFF && rr == 0xFF) {
				HandlerMain.radar(0);
			} else if (CommandPackets.RadarFl != lf || CommandPackets.RadarFml != lr
					|| CommandPackets.RadarFmr != rf || CommandPackets.RadarFr != rr) {
				if (DataMain.sHostBackcar == 0) {
					HandlerMain.radar(1);
					CommandPackets.radarnum = 4;
					BusSender.post(CommandPackets.countdownTask);
				}
			}

			// The cache is updated after the comparison so the next frame is checked against this
			// one.
			CommandPackets.RadarFl = lf;
			CommandPackets.RadarFml = lr;
			CommandPackets.RadarFmr = rf;
			CommandPackets.RadarFr = rr;

			HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(message[offset + 6] & 0XFF));
			HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(message[offset + 7] & 0XFF));
			HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(message[offset + 7] & 0XFF));
			HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(message[offset + 9] & 0XFF));
			break;

		case 24:
			int leftL = SystemProperties.getInt(
					"persist.fyt.leftrightlighttype", 0);
			// The property picks updateLightTimers (value 0) or applyLightStates (any other
			// value); both get bits 7, 6 and 3 of byte offset + 3.
			if (leftL == 0) {
				int turnLeft = (message[offset + 3] >> 7) & 0x01;
				int turnRight = (message[offset + 3] >> 6) & 0x01;
				int turnReverse = (message[offset + 3] >> 3) & 0x01;
				CommandPackets.updateLightTimers(turnLeft, turnRight, turnReverse);
			} else {
				int turnLeft = (message[offset + 3] >> 7) & 0x01;
				int turnRight = (message[offset + 3] >> 6) & 0x01;
				int turnReverse = (message[offset + 3] >> 3) & 0x01;
				CommandPackets.applyLightStates(turnLeft, turnRight, turnReverse);
			}

			break;

		default:
			break;
		}
	}

	@Override
	public void onRelease() {
		EventMain.NE_ACC_ON.removeNotify(startTask);
		// Removing tickTask stops any pending ticks after release, along with the ACC-on
		// registration.
		BusSender.remove(tickTask);
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update) {
		if (updateCode >= 0 && updateCode < 7) {
			ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
		}
	}

}

/*
 * Reads seven-byte frames behind a two-byte header, turns the low nibble of data[2] into a
 * driving-mode broadcast, and passes data[2..4] to listeners as update 1. Outgoing frames carry
 * the header 3C C3 (or 3B B3 in makeCmd) and an inverted-sum checksum. setMode brings a separate
 * driver activity to the front when another app is on top, then reports the mode one second later.
 * cmds holds the last received bytes, and makeCmd reuses them.
 */
package plugins.devs;

import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import app.App;
import app.ObjApp;

import java.util.Arrays;

import util.HandlerNotRemove;
import util.JumpPage;
import util.Utils;

public class PluginAcceleratorDev extends BaseDevice<PluginAcceleratorDev.Pack> implements IAccelerator
{
	/**
	 * Maps nibble values 0..4 to mode numbers, e.g. 0 to 2 and 3 to 1; values of 5 and above skip
	 * the broadcast but still reach update.
	 */
	final int[] MODES_INDEX = new int[] { 2, 0, 4, 1, 3 };

	/**
	 * Last data[2..4]; makeCmd copies these so an outgoing frame repeats the current state with
	 * only the mode nibble replaced.
	 */
	int[] cmds = new int[3];

	int mode = -1;
	long modeTime = 0;

	public PluginAcceleratorDev(int canReceiveCmd, int canSendCmd, int[] headerData)
	{
		super(canReceiveCmd, canSendCmd);
		pack = new Pack(headerData);
		pack.ready();
	}

	@Override
	public void onHandle(int[] data)
	{
		cmds = Arrays.copyOfRange(data, 2, 5);

		int what = data[2];
		long now = SystemClock.elapsedRealtime();

		what &= 0x0F;
		Log.e("Device", "Ac Mode:" + mode);
		if (what >= 0 && what < MODES_INDEX.length)
		{
			int next = MODES_INDEX[what];
			// Broadcasts when the mode changes, or repeats the same mode once more than 3000 ms
			// have passed; e.g. the same mode again after 2 s is dropped, but after 3.5 s it is
			// sent again.
			if (mode != next || ((now - modeTime) > 3 * 1000))
			{
				mode = next;

				JumpPage.broadcastExtra("syu.intent.action.gaoerfu", "driving_mode", mode);

				modeTime = now;
			}
		}
		update(1, cmds);
	}

	@Override
	public boolean handleCmd(int cmd, int[] ints, float[] floats, String[] strings)
	{
		Log.e("Device", "handleCmd cmdCode : " + cmd + " params:" + Arrays.toString((ints)));
		boolean valid = false;

		switch (cmd)
		{
		case 1:
		{
			// Commands 1 and 1030 both forward ints unchanged; a null array returns false.
			valid = ints != null;
			if (valid)
			{
				sendCommand(ints);
			}
		}
			break;
		case 1030:
		{
			if(ints!=null){
				sendCommand(ints);
				valid = true;
			}
			
		}
		break;

		}

		return valid;
	}

	@Override
	public void sendCommand(int... commands)
	{
		int[] cmd = Utils.array(8);

		// Values start at index 4, and the checksum then overwrites the last slot, so only the
		// values before it survive.
		System.arraycopy(commands, 0, cmd, 4, commands.length);

		cmd[0] = 0x3C;
		cmd[1] = 0xC3;

		int sum = 0;
		// Sums from index 2 up to the slot before the checksum, leaving out the header, then
		// inverts the low byte; e.g. bytes summing to 6 give 0xF9.
		for (int i = 2; i < cmd.length - 1; i++)
		{
			int bite = cmd[i] & 0xFF;
			sum += bite;
		}

		int remainder = (~sum) & 0xFF;

		cmd[cmd.length - 1] = remainder;

		if(serial!=null){
			serial.write(cmd);
		}
	}

	@Override
	public void setMode(final int mode)
	{
		ObjApp.getMsgView().msg3(" 333    \u52a8\u529b\u6f8e\u6e43  "+"  setMode = "+mode);
		try {
			// Launches the activity only when another package is on top; any exception is printed
			// and not rethrown.
			if(!JumpPage.topApp().equals("com.valdetra.driver")){
				Intent intent = new Intent();
				 intent.setClassName("com.valdetra.driver", "com.valdetra.driver.DriverActivity");
				 intent.addCategory(Intent.CATEGORY_DEFAULT);
				 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				 App.getInstance().startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();;
		}

		// Sends update 7 with the mode 1000 ms after the launch attempt.
		HandlerNotRemove.getInstance().postDelayed(new Runnable() {
		
			@Override
			public void run() {
				update(7, mode);
			}
		}, 1000);
	}

	int[] makeCmd(int mode)
	{
		int[] cmd = Utils.array(8);

		System.arraycopy(cmds, 0, cmd, 4, cmds.length);

		cmd[0] = 0x3B;
		cmd[1] = 0xB3;

		// Keeps the upper nibble of the first cached byte and ORs the mode into the lower one;
		// e.g. 0x52 with mode 3 gives 0x53, and a mode above 15 would also change the upper bits.
		cmd[4] &= 0xF0;
		cmd[4] |= mode;

		int sum = 0;
		for (int i = 2; i < cmd.length - 1; i++)
		{
			int bite = cmd[i] & 0xFF;
			sum += bite;
		}

		int remainder = (~sum) & 0xFF;

		cmd[cmd.length - 1] = remainder;

		return cmd;
	}

	public static class Pack extends DataPack
	{
		public final static int[] HEADER_DATA_3C = new int[] { 0x3C, 0xC3 };
		public final static int[] HEADER_DATA_3B = new int[] { 0x3B, 0xB3 };

		int[] headerData = new int[] { 0x3C, 0xC3 };

		public Pack(int[] headerData)
		{
			super();
			// The given header replaces the default 3C C3 only when Utils.checkIndex accepts it.
			if (Utils.checkIndex(headerData, 1))
				this.headerData = headerData;
		}

		@Override
		public boolean checksum(int cksm)
		{
			// Unlike the outgoing side, this sums only the payload bytes before inverting the low
			// byte.
			int sum = 0;
			for (int i = 0; i < len; i++)
			{
				int bite = data[i] & 0xFF;
				sum += bite;
			}

			int remainder = (~sum) & 0xFF;

			return remainder == cksm;
		}

		@Override
		public int[] header()
		{
			return headerData;
		}

		@Override
		public boolean typeBefore()
		{
			len = 7;
			return super.typeBefore();
		}

		@Override
		public boolean dataCount(int dataCount)
		{
			return len != null;
		}
	}
}

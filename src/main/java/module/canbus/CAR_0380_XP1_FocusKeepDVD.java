/*
 * Decodes frames from the MCU, where data[start] selects the frame type, and publishes the parsed
 * values as U_* or numeric update codes through HandlerCanbus.update and
 * ModuleCallbackList.update. Type 0x20 frames carry key codes with a state byte, and these become
 * actions chosen by DataMain.sAppId. Actions include commands sent back through
 * ToolkitDev.writeMcu (mostly via sendCmd), page jumps, and key events. The fields hold state
 * carried from one frame to the next: radio band and preset, hold counters, media and sync type,
 * two volume snapshots, and the last reported warning bits. in() registers the listeners and sends
 * the opening requests, out() removes those listeners, and cmd() lets callers send commands with
 * the current band filled in.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.Time;
import android.util.Log;

import app.ToolkitApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.bt.DataBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.dvd.DataDvd;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.HandlerRadio;
import module.sound.DataSound;
import module.sound.HandlerSound;

import util.HandlerHelper;
import util.HandlerRemove;
import util.HandlerUI;
import util.JumpPage;
import util.ModuleCallbackList;

/**
 * Every field below is plain instance state, written by onHandle, by cmd and by the posted
 * runnables. None of it is reset in in() or out().
 */
public class CAR_0380_XP1_FocusKeepDVD extends CanbusBase
{
	//======================================================================================
	public static final int U_SCREEN_ID                = 98;
	/**
	 * The update codes run from 98 to 145. register replays only codes below U_CARINFO_END (112),
	 * so codes from 112 up reach a listener only when a frame publishes them.
	 */
	public static final int U_SCREEN_ICON              = 99;
	public static final int U_LINE_GROUP               = 100;
	public static final int U_PLAY_TIME                = 101;
	public static final int U_DISPLAY_MODE             = 102;
	public static final int U_BT_STATE                 = 103;
	public static final int U_PARM_WARM                = 104;
	public static final int U_LIST_INFO                = 105;
	public static final int U_PHONE_TIME               = 106;
	public static final int U_CUR_WORK_MODE            = 107;
	public static final int U_MODE_STATE               = 108;
	public static final int U_PHONE_STATE              = 109;
	public static final int U_AUTO_REQUEST             = 110;
	public static final int U_CAR_WARN                 = 111;
	public static final int U_CARINFO_END              = 112;
	public static final int U_CARCDMODE                = 113;
	/**
	 * Code 114 is not assigned: U_CARCDMODE is 113 and U_CARCDPLAYMODE is 115.
	 */
	public static final int U_CARCDPLAYMODE            = 115;
	public static final int U_CAR_TRACK_INFO                = 116;

	public static final int U_CARCDPLAYTIME                = 117;

	public static final int U_CARCDINFO_STR              = 118;
	public static final int U_JUMPSYNC                 = 119;
	public static final int U_JUMPCD                   = 120;
	/**
	 * U_CARINFO_BEGIN has the same value, 98, as U_SCREEN_ID, the first code of the block.
	 */
	public static final int U_CARINFO_BEGIN            = 98;

	public static final int U_CARSET_TOWSYSTEM =121;
	public static final int U_CARSET_INFORMATION =122;
	public static final int U_CARSET_WARNING =123;
	public static final int U_CARSET_BRIGHTNESS =124;
	public static final int U_CARSET_UNIT =125;
	public static final int U_CARSET_VOICEMODE =126;
	public static final int U_CARSET_TURNLIGHT =127;
	public static final int U_CARSET_INTERIORLIGHTING =128;
	public static final int U_CARSET_TYREMONITOR =129;
	public static final int U_CARSET_RAINSENSOR =130;
	/**
	 * U_CARRADIO_BEGIN has the same value, 131, as U_CUR_FREQ, the first radio code.
	 */
	public static final int U_CARRADIO_BEGIN = 131;

	public static final int U_CUR_FREQ               = 131;
	public static final int U_CUR_BAND             = 132;
	public static final int U_CUR_CHANNEL          = 133;
	public static final int U_CHANNEL_FREQ           = 134;
	/**
	 * Code 135 is not assigned between U_CHANNEL_FREQ and U_CHANNEL_CNT.
	 */
	public static final int U_CHANNEL_CNT            = 136;
	public static final int U_LIST_FREQ              = 137;
	public static final int U_LIST_CNT              = 138;
	public static final int U_STATE_SCAN              = 139;
	public static final int U_STATE_REFRESH              = 140;
	public static final int U_STATE_ST              = 141;
	public static final int U_PRESET_CHANNEL              = 142;
	public static final int U_PRESET_ST              = 143;
	public static final int U_CURRENT_RDS              = 144;
	public static final int U_CARRADIO_END         = 145;
	/**
	 * U_CNT_MAX equals U_CARRADIO_END, 145, one past the last radio code.
	 */
	public static final int U_CNT_MAX                       = U_CARRADIO_END;


	/**
	 * Band from the radio status frame, with raw 0x10 stored as 2 and 0x11 stored as 3. Every
	 * radio command sends sCarRadioBand + 1 as its third byte, so band 2 goes out as 3.
	 */
	public int sCarRadioBand = 0;
	/**
	 * Low nibble of status byte 7. Keys 3, 4 and 18 step it within 1..10, so 10 goes to 1 on the
	 * next key and 1 goes to 10 on the previous key.
	 */
	public int sPresetChannel = 1;
	/**
	 * Counts repeat frames (state 2) for keys 3 and 4. When it reaches exactly 4, one command goes
	 * out, and the release that follows skips the preset step because the count is no longer below
	 * 4.
	 */
	public int sCarRadioLong = 0;
	/**
	 * Bit 5 of status byte 7. Keys 14 and 15 read it to choose between command 35 and commands 32
	 * or 33.
	 */
	public int sScanState = 0;
	/**
	 * Counts down by one for each new wall-clock second in mSendTime and stops at 0.
	 */
	public int sCartimecont = 10;
	/**
	 * Counts the entries in one list pass whose first text byte is outside 0x31..0x39, 0x41..0x5A
	 * and 0x61..0x7A. It is reset at entry 1 and tested at entry 10.
	 */
	public int Car_Freq0 = 0;
	/**
	 * Car_BTVol and Car_BTVol_p hold two volume values that are swapped on 0x79 requests, and -1
	 * means a value has not been captured yet. Car_BTVol_in is 1 from request 1 or 4 until request
	 * 2 or 5.
	 */
	public int Car_BTVol = -1;
	public int Car_BTVol_p = -1;
	public int Car_BTVol_in = 0;
	/**
	 * Byte 5 of the last 0x50 frame. The runnable delayed after request 5 reads it.
	 */
	public int sync_type = 0;
	/**
	 * Source byte from the last 0x55 frame. The start value 100 is none of 0, 6, 7 and 8, so
	 * before any 0x55 frame arrives the media test in the request-5 runnable passes.
	 */
	public int media_type = 100;
	/**
	 * Stays false until 4 s after the first 0x55 frame. Until then, source 5 in a 0x55 frame
	 * publishes nothing.
	 */
	public boolean poweron_time = false;
	/**
	 * Byte 2 of the last 0x79 frame, kept as a signed byte value.
	 */
	public int AUTO_REQUEST = 0;
	public int sDisplayMode = -1;
	/**
	 * Set to 1 by cmd 73. The radio status handler clears it, and sends the 0x11 request again,
	 * once bits 4 and 5 of byte 7 are both clear.
	 */
	public int sTartstopscan = 0;
	/**
	 * False when 0x55 byte 3 is 9, true for any other value. mE6Runnable also clears it.
	 */
	public boolean bCarVol = false;
	/**
	 * Bit 1 of 0x55 byte 2. Key 0x56 sends the opposite value to the car.
	 */
	public int bTAOnOff = 0;
	//====================================================================================
	private static final Runnable mUpdateGetdata = new Runnable()
	{
		@Override
		public void run()
		{
			// Sends the same 0x11 request as in(). cmd 100 posts this runnable after removing any
			// pending copy, so a burst of calls leads to one request, 2 s after the last call.
			ToolkitDev.writeMcu(0xE3, 0x90, 3, 0x11, 1, 2);
		}
	};
	//====================================================================================
	@Override
	public void onHandle(byte[] data, int start, int length)
	{
		// The byte at start + 1 is never read, and the payload starts at start + 2. The fixed
		// offsets are read without checking length, so each frame type needs at least as many
		// bytes as its highest offset. The loops that build strings run to start + length.
		switch (data[start])
		{
		// Sub-type byte 2 selects the frame kind. Value 1 with byte 3 equal to 1 is radio status,
		// value 1 with byte 3 equal to 0x53 is a list entry, and value 0x10 carries disc data.
		case 0x11:
			if (data[start + 2] == 1)
			{
				if (data[start + 3] == 1)
				{
					// Example: raw 0x11 becomes band 3, and later commands send 4 as their band
					// byte. Other raw values pass through unchanged.
					sCarRadioBand = data[start + 4] & 0xff;
					// band codes 0x10/0x11 map to 2/3
					if (sCarRadioBand == 0x10)
						sCarRadioBand = 2;
					else if (sCarRadioBand == 0x11)
						sCarRadioBand = 3;
					ModuleCallbackList.update(DataCanbus.MCLS, U_CUR_BAND, new int[] { sCarRadioBand }, null, null);
					// Byte 7 packs flags. Bit 7 goes to U_CURRENT_RDS, bit 5 to U_STATE_SCAN, bit
					// 4 to U_STATE_REFRESH, and the low nibble is the preset. Example: 0xA3 gives
					// RDS 1, scan 1, refresh 0, preset 3.
					int Rev = data[start + 7] & 0xff;
					sScanState = Rev >> 5 & 0x1;
					HandlerCanbus.update(U_CURRENT_RDS, new int[] { Rev >> 7 & 0x1 });
					HandlerCanbus.update(U_STATE_SCAN, new int[] { Rev >> 5 & 0x1 });
					HandlerCanbus.update(U_STATE_REFRESH, new int[] { Rev >> 4 & 0x1 });
					sPresetChannel = Rev & 0xF;
					ModuleCallbackList.update(DataCanbus.MCLS, U_PRESET_CHANNEL, new int[] { sPresetChannel }, null, null);

					// Masks bits 4 and 5 together, so the value is 0 only when scan and refresh
					// are both clear. That is the point at which a scan started by cmd 73 counts
					// as done.
					int ScanState = (Rev >> 4) & 3;
					if (sTartstopscan == 1 && ScanState == 0)
					{
						ToolkitDev.writeMcu(0xE3, 0x90, 3, (byte) 0x11, 1, 2);
						sTartstopscan = 0;
					}
					// Each byte from start + 8 to the frame end becomes one char, taken as 0..255.
					// Unlike the list entry, this loop does not stop at a zero byte.
					StringBuilder sb = new StringBuilder();
					int end = start + length;
					for (int j = start + 8; j < end; j++)
					{
						sb.append((char) (0xff & data[j]));
					}
					// The frequency is little-endian, with byte 5 low and byte 6 high. Example:
					// 0x23, 0x27 gives 0x2723 = 10019. The RDS bit is sent alongside it together
					// with the text.
					HandlerCanbus.update(U_CUR_FREQ, new int[]{Rev >> 7 & 0x1,(0xff & data[start + 6])<<8| 0xff & data[start + 5]}, sb.toString());
				}
				else if (data[start + 3] == 0x53)
				{
					HandlerCanbus.update(U_LIST_CNT, new int[] { data[start + 7] & 0xff });
					// Applies the same 0x10 → 2 and 0x11 → 3 band mapping as the status frame, but
					// only to this entry's band.
					int List_Band = data[start + 5] & 0xff;
					if (List_Band == 0x10) {
						List_Band = 2;
					} else if  (List_Band == 0x11) {
						List_Band = 3;
					}

					// Entry 1 restarts the count and entry 10 triggers the check. A pass that
					// skips entry 1 keeps counting from the previous pass.
					int List_Number = data[start + 6] & 0xff;
					if (List_Number == 1)Car_Freq0 = 0;
					if ((data[start + 8]<=0x30||data[start + 8]>0x39)&&(data[start + 8]<0x61||data[start + 8]>0x7A)&&(data[start + 8]<0x41||data[start + 8]>0x5A))Car_Freq0+=1;
					if(List_Number == 10)
					{
						// If entry 10 arrives in app 11 and at least one counted entry was seen,
						// the list request is sent again 5 s later. The app id is checked a second
						// time when the request runs.
						if (Car_Freq0 > 0 && DataMain.sAppId == 11)
						{
							HandlerUI.getInstance().postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									if (DataMain.sAppId == 11) ToolkitDev.writeMcu(0xE3, 0x90, 3, (byte) 0x11, 1, 2);
								}
							}, 5000);
						}
					}
					StringBuilder sb = new StringBuilder();
					int end = start + length;
					for (int i1 = start + 8; i1 < end; i1++)
					{
					    // Stops at the first zero byte, so padding after the text is dropped.
					    if(data[i1]==0)break;
						sb.append((char) (0xff & data[i1]));
					}
					HandlerCanbus.update(U_CHANNEL_FREQ, new int[]{List_Number, List_Band}, sb.toString());
				}
			}
			else if (data[start + 2] == 0x10)
			{
				switch (data[start + 3])
				{
				case 0x10:
					// Track info is a big-endian 32-bit value from bytes 5..8. Play time is a
					// big-endian 24-bit value from bytes 9..11. Example: 0x00,0x01,0x02 gives 258.
					HandlerCanbus.update(U_CAR_TRACK_INFO, new int[] { (data[start + 5] & 0xff) << 24 | (data[start + 6] & 0xff) << 16 | (data[start + 7] & 0xff) << 8 | data[start + 8] & 0xff });
					HandlerCanbus.update(U_CARCDPLAYTIME, new int[] { (data[start + 9] & 0xff) << 16 | (data[start + 10] & 0xff) << 8 | data[start + 11] & 0xff });
					break;
				case 0x51:
					{
						// Byte 5 is the info kind, replaced by 4 whenever byte 4 is 2.
						int listInfo = data[start + 5] & 0xff;
						if (data[start + 4] == 2)
							listInfo = 4;
						// listIndex is big-endian from bytes 36 and 37. The text takes byte pairs
						// from byte 6 as big-endian UTF-16 chars, and the loop bound start +
						// length - 1 keeps i + 1 inside the frame.
						int listIndex = (data[start + 36] & 0xff) << 8 | data[start + 37] & 0xff;
						StringBuilder sb = new StringBuilder();
						int end = start + length - 1;
						for (int i = start + 6; i < end; i += 2)
						{
							sb.append((char) (((0xff & data[i]) << 8) | (0xff & data[i + 1])));
						}
						HandlerCanbus.update(U_CARCDINFO_STR, new int[] { listInfo, listIndex }, sb.toString());
					}
					break;
				case 0x52:
					// Play mode maps byte 4 = 0 to 7, and byte 4 = 1 to 5 or 6 depending on
					// whether byte 5 is zero. Any other byte 4 publishes nothing.
					if (data[start + 4] == 0)
					{
						HandlerCanbus.update(U_CARCDPLAYMODE, new int[] { 7 });
					}
					else if (data[start + 4] == 1)
					{
						if (data[start + 5] == 0)
							HandlerCanbus.update(U_CARCDPLAYMODE, new int[] { 5 });
						else
							HandlerCanbus.update(U_CARCDPLAYMODE, new int[] { 6 });
					}
					break;
				default:
					break;
				}
			}
			break;
		case 0x51:
			// Bytes 2, 4 and 5 form the icon triple, sent before the text is built. If building
			// the text throws, the exception is printed and U_LINE_GROUP is skipped, but the icon
			// update has already gone out.
			ModuleCallbackList.update(DataCanbus.MCLS, U_SCREEN_ICON, new int[] { data[start + 2] & 0xff, data[start + 4] & 0xff, data[start + 5] & 0xff }, null, null);
			try
			{
				StringBuilder sb = new StringBuilder();
				int end = start + length - 1;
				for (int i = start + 6; i < end; i+=2)
				{
					sb.append((char)(((0xff & data[i])<<8) | (0xff & data[i+1])));
				}
				HandlerCanbus.update(U_LINE_GROUP, new int[] { data[start + 2] & 0xff, data[start + 3] & 0xff, data[start + 4] & 0xff }, sb.toString());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			break;
		case 0x52:
			// Hours, minutes and seconds become total seconds. Only the hour byte is masked, so
			// minute and second bytes of 0x80 or above add negative values. Example: 1, 2, 3 gives
			// (1*60+2)*60+3 = 3723.
			HandlerCanbus.update(U_PLAY_TIME, new int[] { ((data[start+2] & 0xff)*60+data[start+3])*60+data[start+4] });
			break;
		case 0x20:
			// Byte 3 is stored in the state field shared with the number-key logic. State 0 is
			// where most keys act, 1 resets the hold counter for keys 3 and 4, and 2 counts
			// repeats.
			state = data[start + 3];

			switch (data[start + 2])
			{
			// Volume keys reach HandlerAnalysis only when analysis runs by server, and the raw
			// byte 3 is passed along.
			case (byte) 0xf1:
				if(DataCanbus.isAnalysisByServer())
				{
					HandlerAnalysis.volMinus(data[start + 3] & 0xff);
				}
				break;
			case (byte) 0xf0:
				if(DataCanbus.isAnalysisByServer())
				{
					HandlerAnalysis.volPlus(data[start + 3] & 0xff);
				}
				break;
			case 3:
				// In app 11, a release after fewer than 4 repeats steps to the next preset,
				// wrapping 10 to 1. Example: preset 4 on band 2 sends 0xB1, 3, 5, 0. The counter
				// is then reset.
				if (state == 0) //next
				{
					if (DataMain.sAppId == 11)
					{
						if (sCarRadioLong<4)
						{
							if (sPresetChannel == 10)
								sendCmd(0xC6, 0XB1, sCarRadioBand + 1, 1, 0);
							else
								sendCmd(0xC6, 0XB1, sCarRadioBand + 1, sPresetChannel + 1, 0);
						}
						sCarRadioLong = 0;
					}
					else if (DataMain.sAppId == 12)
					{
						sendCmd(0xC6, 0XA1, 9, 0, 0);
					}
					else if (DataMain.sAppId == 2)
					{
						DataBt.sCmd.key(1);
					}
					else
						HandlerMain.mcuKeyDown();
				}
				else if (state == 1)
				{
					sCarRadioLong = 0;
				}
				else if (state == 2)
				{
					// Each repeat adds one. At exactly 4 in app 11, command 33 is sent once, and
					// later repeats push the count past 4, so no further sends happen.
					sCarRadioLong += 1;
					if (DataMain.sAppId == 11 && sCarRadioLong == 4)
					{
						Log.d("gdy", "radio  sendCmd   ******");
						sendCmd(0xC6, 0XB1, sCarRadioBand + 1, 33, 0);
					}
				}
				break;
			// Mirrors key 3: the previous preset wraps 1 to 10, and a hold that reaches 4 sends
			// command 32 instead of 33.
			case 4:
				if (state == 0) //up
				{
					if (DataMain.sAppId == 11)
					{
						if (sCarRadioLong<4)
						{
							if (sPresetChannel==1)
								sendCmd(0xC6, 0XB1, sCarRadioBand + 1, 10, 0);
							else
								sendCmd(0xC6, 0XB1, sCarRadioBand + 1, sPresetChannel-1, 0);
						}
						sCarRadioLong = 0;
					}
					else if (DataMain.sAppId == 12)
					{
						sendCmd(0xC6, 0XA1, 8, 0, 0);
					}
					else if (DataMain.sAppId == 2)
					{
						DataBt.sCmd.key(0);
					}
					else
						HandlerMain.mcuKeyUp();
				}
				else if (state == 1)
				{
					sCarRadioLong = 0;
				}
				else if (state == 2)
				{
					sCarRadioLong += 1;
					if (DataMain.sAppId == 11 && sCarRadioLong == 4)
					{
						sendCmd(0xC6, 0XB1, sCarRadioBand + 1, 32, 0);
					}
				}
				break;
			// Keys 14 and 15 act on state 0 only. In app 11 they send 35 with a last byte of 1 or
			// 0 while the scan bit is set, and otherwise send 32 or 33.
			case 14:
				if (state == 0)
				{
					if (DataMain.sAppId == 12)
						sendCmd(0xC6, 0XA1, 10, 0, 0);
					else if (DataMain.sAppId == 11)
					{
						if (sScanState == 1)
							sendCmd(0xC6, 0XB1, sCarRadioBand + 1, 35, 1);
						else
							sendCmd(0xC6, 0XB1, sCarRadioBand + 1, 32, 0);
					}
					else
						HandlerMain.mcuKeyUp();
				}
				break;
			case 15:
				if (state == 0)
				{
					if (DataMain.sAppId == 12)
						sendCmd(0xC6, 0XA1, 0xb, 0, 0);
					else if (DataMain.sAppId == 11)
					{
						if(sScanState == 1)
							sendCmd(0xC6, 0XB1, sCarRadioBand + 1, 35, 0);
						else
							sendCmd(0xC6, 0XB1, sCarRadioBand + 1, 33, 0);

					}
					else
						HandlerMain.mcuKeyDown();
				}
				break;
			// Keys 16 and 17 send 35 with a last byte of 1 or 0 in app 11 whatever the scan bit
			// is. The last byte is the only difference between them.
			case 16:
				if (state == 0)
				{
					if (DataMain.sAppId == 12)
						sendCmd(0xC6, 0XA1, 25, 0, 0);
					else if (DataMain.sAppId == 11)
					{
						sendCmd(0xC6, 0XB1, sCarRadioBand + 1, 35, 1);
					}
					else
						HandlerMain.mcuKeyLeft();
				}
				break;
			case 17:
				if (state == 0)
				{
					if (DataMain.sAppId == 12)
						sendCmd(0xC6, 0XA1, 26, 0, 0);
					else if (DataMain.sAppId == 11)
					{
						sendCmd(0xC6, 0XB1, sCarRadioBand + 1, 35, 0);
					}
					else
						HandlerMain.mcuKeyRight();
				}
				break;
			// Same preset step as key 3, including the wrap from 10 to 1, but with no hold counter
			// involved.
			case 18:
				if (state == 0)
				{
					if (DataMain.sAppId == 12)
						sendCmd(0xC6, 0XA1, 12, 0, 0);
					else if (DataMain.sAppId == 11)
					{
						if (sPresetChannel == 10)
							sendCmd(0xC6, 0Xb1, sCarRadioBand + 1, 1, 0);
						else
							sendCmd(0xc6, 0xb1, sCarRadioBand + 1, sPresetChannel + 1, 0);
					}
					else
						HandlerMain.mcuKeyEnter();
				}
				break;
			// Key 0x52 in app 12 sends its command on every state. Key 0x53 sends only on state 0.
			// In other apps both map to key events 3 and 4, passing 1 on state 0 and 0 otherwise.
			case 0x52:
				if (DataCanbus.isAnalysisByServer())
				{
					if(DataMain.sAppId == 12)
					{
						ToolkitDev.writeMcu(0xE3, 0xC6, 2, 0XA1, 9);
					}
					else
					{
						if(state != 0)
						{
							HandlerAnalysis.keyEvent(3, 0);
						}
						else
						{
							HandlerAnalysis.keyEvent(3, 1);
						}
					}
				}
				break;
			case 0x53:
				if (DataCanbus.isAnalysisByServer())
				{
					if(DataMain.sAppId == 12)
					{
						if (state == 0)
						{
							ToolkitDev.writeMcu(0xE3, 0xC6, 2, 0XA1, 9);
						}
					}
					else
					{
						if(state != 0)
						{
							HandlerAnalysis.keyEvent(4, 0);
						}
						else
						{
							HandlerAnalysis.keyEvent(4, 1);
						}		

					}
				}
				break;
			// Checks no state, so each frame of this key in app 11 sends 0xB2, 5 with the opposite
			// of the last bit read.
			case 0x56:
				if (DataMain.sAppId == 11)
				{ 
					if (bTAOnOff == 1)
						sendCmd(0xc6, 0xb2, 5, 0 ,0);
					else
						sendCmd(0xc6, 0xb2, 5, 1 ,0);

				}
				break;

			case 0x57:
				if (state == 0)
				{
					// These keys act only when the foreground app equals "com.valdetra.canbus". If the
					// foreground app is anything else, the press is ignored.
					if (JumpPage.topApp().equals("com.valdetra.canbus"))
					{
						sendCmd(0xC6, 0xA1, 6, 0, 0);
					}
				}
			
				break;
			// Same foreground check as key 0x57. Keys 0x5c through 0x5f send sub-commands 28
			// through 31 on state 0.
			case 0x5c:
				if (state == 0)
				{
					if (JumpPage.topApp().equals("com.valdetra.canbus"))
					{
						sendCmd(0xC6, 0xA1, 28, 0, 0);
					}
				}
				break;
			case 0x5d:
				if (state == 0)
				{
					if (JumpPage.topApp().equals("com.valdetra.canbus"))
					{
						sendCmd(0xC6, 0xA1, 29, 0, 0);
					}
				}
				break;
			case 0x5e:
				if (state == 0)
				{
					if (JumpPage.topApp().equals("com.valdetra.canbus"))
					{
						sendCmd(0xC6, 0xA1, 30, 0, 0);
					}
				}
				break;
			case 0x5f:
				if (state == 0)
				{
					if (JumpPage.topApp().equals("com.valdetra.canbus"))
					{
						sendCmd(0xC6, 0xA1, 31, 0, 0);
					}
				}
				break;


			case 0x38:
				if (state == 0)
				{
					HandlerMain.mcuKeyAudio();
				}
				break;
			case 0x36:
				if (state == 0) 
				{
					// Keys 0x36 and 0x39 open the same activity by intent name before sending
					// their commands, 0x1b and 3.
					JumpPage.activityByIntentName("com.valdetra.canbus.sync");
					sendCmd(0xc6, 0xa1, 0x1b, 0, 0);
				}
				break;
			case 0x34:
				if (state == 0)
				{
					JumpPage.radio();
				}
				break;
			case 0x39:
				if (state == 0) 
				{
					JumpPage.activityByIntentName("com.valdetra.canbus.sync");
					sendCmd(0xc6, 0xa1, 0x3, 0, 0);

				}
				break;
			case 0x37:
				if (state == 0) 
				{
					ToolkitApp.keyHome();
				}
				break;
			case 0x35:
				if (state == 0) 
				{
					// Publishes U_JUMPCD with no values, the same update that a 0x55 frame with
					// source 5 sends.
					ModuleCallbackList.update(DataCanbus.MCLS, U_JUMPCD, null, null, null);
				}
				break;
				
			case 0x20:case 0x21:case 0x22:case 0x23:case 0x24:
			case 0x25:case 0x26:case 0x27:case 0x28:case 0x29:
				// short press: number key, long press (5 repeats): send once to the car
				if (state == 0)
				{
					// count and isCmd are shared by all ten number keys. The number is the key
					// code minus 0x20, so 0x20 is 0 and 0x29 is 9. Example: five repeat frames of
					// 0x23 send 0x33 at the fifth repeat, and the release then skips handleNum and
					// clears both fields.
					if (count < 5 && !isCmd)
					{
						int num = (data[start + 2] & 0xff) - 0x20 ;
						handleNum(num);
					}
					count = 0;
					isCmd = false;
				}else if (state == 2)
				{
					count +=1;
					Log.d("focus", "count:"+count);
					if (count >= 5 && !isCmd)
					{
						isCmd = true;
						// The third byte is 0x10 plus the raw code, so 0x20 sends 0x30 and 0x29
						// sends 0x39.
						sendCmd(0xc6,0xa1, 0x10 + (data[start+2] & 0xff) , 0, 0);
					}
				}
				break;

			// Keys 0x2a and 0x2b on state 0 send key 13 or 14 to the Bluetooth module in app 2, or
			// sub-commands 23 or 24 in apps 12 and 13.
			case 0x2a:	//42
				if(DataMain.sAppId == 2)
				{
					if(state == 0)
					{
						DataBt.sCmd.key(13);
					}
				}
				else if(DataMain.sAppId == 12 || DataMain.sAppId == 13)
				{
					if(state == 0)
					{
						sendCmd(0xC6, 0XA1, 23, 0, 0);
					}
				}
				break;
			case 0x2b:
				if(DataMain.sAppId == 2)
				{
					if(state == 0)
					{
						DataBt.sCmd.key(14);
					}
				}
				else if(DataMain.sAppId == 12 || DataMain.sAppId == 13)
				{
					if(state == 0)
					{
						sendCmd(0xC6, 0XA1, 24, 0, 0);
					}
				}
				break;
			// Forwards key 0x1d, passing 1 on state 0 and 0 for any other state.
			case 0x48:
				if(DataCanbus.isAnalysisByServer())
				{
					if(state != 0)
					{
						HandlerAnalysis.keyEvent(0x1d, 0);
					}
					else
					{
						HandlerAnalysis.keyEvent(0x1d, 1);
					}	
				}
				break;
			case 0x49:
				if(DataCanbus.isAnalysisByServer())
				{
					// Keys 0x49 through 0x4c act on state 0 when analysis runs by server. In apps
					// 12 and 13 they write sub-commands 25, 26, 10 and 11 directly. Otherwise they
					// call left, right, left and down.
					if(data[start + 3] == 0)
					{
						if(DataMain.sAppId == 12 || DataMain.sAppId == 13)
						{
							ToolkitDev.writeMcu(0xE3, 0xC6, 2, 0XA1, 25);
						}
						else
						{
							HandlerMain.mcuKeyLeft();
						}						
					}
				}
				break;
			case 0x4a:
				if(DataCanbus.isAnalysisByServer())
				{
					if(data[start + 3] == 0)
					{
						if(DataMain.sAppId == 12 || DataMain.sAppId == 13)
						{
							ToolkitDev.writeMcu(0xE3, 0xC6, 2, 0XA1, 26);
						}
						else
						{
							HandlerMain.mcuKeyRight();
						}	
					}
				}
				break;
			case 0x4b:
				if(DataCanbus.isAnalysisByServer())
				{
					if(data[start + 3] == 0)
					{
						if(DataMain.sAppId == 12 || DataMain.sAppId == 13)
						{
							ToolkitDev.writeMcu(0xE3, 0xC6, 2, 0XA1, 10);
						}
						else
						{
							HandlerMain.mcuKeyLeft();
						}	
					}
				}
				break;
			case 0x4c:
				if(DataCanbus.isAnalysisByServer())
				{
					if(data[start + 3] == 0)
					{
						if(DataMain.sAppId == 12 || DataMain.sAppId == 13)
						{
							ToolkitDev.writeMcu(0xE3, 0xC6, 2, 0XA1, 11);
						}
						else
						{
							HandlerMain.mcuKeyDown();
						}
					}
				}
				break;
			default:
				// Looks up the code in KeyCanKeyTable, and i ends at the table length when nothing
				// matches. Only codes without their own case above get here. A nonzero status
				// sends a press for the matched entry. Status 0 sends a release for TemCanKey, the
				// last matched index, so a release frame carrying code 0 still releases the key
				// held before. Example: code 14 with status 1 gives keyEvent(34, 0), and then
				// status 0 gives keyEvent(34, 1).
				if (DataCanbus.isAnalysisByServer()) {
					byte whell_mask = data[start + 2];
					byte status = data[start + 3];
					CanKey = whell_mask & 0xff;
					int i;
					for (i = 0; i < KeyCanKeyTable.length; i++) {
						if (CanKey == KeyCanKeyTable[i][0]) {
							if (CanKey != 0)
							TemCanKey = i;
							break;
						}
					}
					if ((status & 0xff) != 0) {
						if (i < KeyCanKeyTable.length) {
							HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
						}
					} else {
						if (i <= KeyCanKeyTable.length) {
							HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
						}
					}
	   			}
				break;
			}
			break;
		case 0x21:// 33
			{
			byte status0 = data[start + 2];
			byte status1 = data[start + 3];
			byte status2 = data[start + 4];
			byte status3 = data[start + 5];
			byte status4 = data[start + 6];
			// Byte 2 bits 7, 6, 5, 3, 2 and 1 go to codes 10 to 15, and byte 3 bits 7, 6 and 5 go
			// to codes 18 to 20, each as 0 or 1.
			HandlerCanbus.update(10, new int[] { (status0 & 0x80) == 0 ? 0 : 1 });
			HandlerCanbus.update(11, new int[] { (status0 & 0x40) == 0 ? 0 : 1 });
			HandlerCanbus.update(12, new int[] { (status0 & 0x20) == 0 ? 0 : 1 });
			HandlerCanbus.update(13, new int[] { (status0 & 0x08) == 0 ? 0 : 1 });
			HandlerCanbus.update(14, new int[] { (status0 & 0x04) == 0 ? 0 : 1 });
			HandlerCanbus.update(15, new int[] { (status0 & 0x02) == 0 ? 0 : 1 });

			HandlerCanbus.update(18, new int[] { (status1 & 0x80) == 0 ? 0 : 1 });
			HandlerCanbus.update(19, new int[] { (status1 & 0x40) == 0 ? 0 : 1 });
			HandlerCanbus.update(20, new int[] { (status1 & 0x20) == 0 ? 0 : 1 });

			// The low nibble is capped at 7. Example: 0x2C gives 12, which is sent as 7.
			int k = (status1) & 0x0F;
			if(k > 7)
			{
				k = 7;
			}
			HandlerCanbus.update(21, new int[] { k });
			
			// When this system property is true, bytes 4 and 5 trade places before codes 27 and 28
			// are worked out.
			if(SystemProperties.getBoolean("persist.fyt.reversetemp", false))
			{
				status2 = data[start + 5];
				status3 = data[start + 4];
			}
			
			// Raw 0 and 0x7f send fixed values, and 31..59 are converted. Other values publish
			// nothing, so codes 27 and 28 keep what they last had. With byte 6 bit 6 set the
			// result is x*9/10+32, for example 44 gives 71. Otherwise it is x*5, for example 44
			// gives 220.
			if (status2 == 0)
			{
				HandlerCanbus.update(27, new int[] { 1048576 });
			}
			else if(status2 == 0x7f)
			{
				HandlerCanbus.update(27, new int[] { 1048577 });
			}
			else if(status2 >= 31 && status2 <= 59)
			{
				if ((status4 & 0x40) != 0)
					HandlerCanbus.update(27, new int[] { (status2 * 9 / 10 + 32) });
				else
					HandlerCanbus.update(27, new int[] { status2 * 5 });
			}
			if (status3 == 0)
			{
				HandlerCanbus.update(28, new int[] { 1048576 });
			}
			else if(status3 == 0x7f)
			{
				HandlerCanbus.update(28, new int[] { 1048577 });
			}
			else if(status3 >= 31 && status3 <= 59)
			{
				if ((status4 & 0x40) != 0)
					HandlerCanbus.update(28, new int[] { (status3 * 9 / 10 + 32) });
				else
					HandlerCanbus.update(28, new int[] { status3 * 5 });
			}		

			HandlerCanbus.update(53, new int[] { (status4 & 0x04) == 0 ? 0 : 1 });
			// Bit 6 of byte 6 is published as code 37 and also picks the conversion used above.
			HandlerCanbus.update(37, new int[] { (status4 & 0x40) == 0 ? 0 : 1 });
			
			if(DataCanbus.isAnalysisByServer())
			{
				byte tempval = data[start + 7];
				int ret_temp = 0;
				// A set bit 7, except on 0x80, is taken as negative: the value is negated in two's
				// complement and then 1000 - n*10 is sent. Example: 0xFB gives 5 and then 950,
				// while 0x14 gives 1200. 0x80 takes the other branch and gives 2280.
				int temp = tempval & 0xff;
				boolean b_is_plus = (temp == 0x80 ? false : ((tempval & 0x80) != 0));
				if (b_is_plus) {
					temp = (~(temp & 0xff) + 1) & 0xff;
					ret_temp = 1000 - temp * 10;
				} else {
					ret_temp = 1000 + temp * 10;
				}
				HandlerMain.tempOut(ret_temp);
			}
			}
			break;
		case 0x22:
			if (DataCanbus.isAnalysisByServer())
			{
				// Bytes 2..5 go through the same distance conversion for the rear sensors here and
				// for the front sensors in frame 0x23.
				int rl = Type1Xp1Data.CarGetRadarDistance22(data[start + 2] & 0xff);
				int rml = Type1Xp1Data.CarGetRadarDistance22(data[start + 3] & 0xff);
				int rmr = Type1Xp1Data.CarGetRadarDistance22(data[start + 4] & 0xff);
				int rr = Type1Xp1Data.CarGetRadarDistance22(data[start + 5] & 0xff);
				HandlerMain.radarRl(rl);
				HandlerMain.radarRml(rml);
				HandlerMain.radarRmr(rmr);
				HandlerMain.radarRr(rr);
			}
			break;
		case 0x23:
			if (DataCanbus.isAnalysisByServer())
			{
				int rl = Type1Xp1Data.CarGetRadarDistance22(data[start + 2] & 0xff);
				int rml = Type1Xp1Data.CarGetRadarDistance22(data[start + 3] & 0xff);
				int rmr = Type1Xp1Data.CarGetRadarDistance22(data[start + 4] & 0xff);
				int rr = Type1Xp1Data.CarGetRadarDistance22(data[start + 5] & 0xff);
				HandlerMain.radarFl(rl);
				HandlerMain.radarFml(rml);
				HandlerMain.radarFmr(rmr);
				HandlerMain.radarFr(rr);
			}
			break;

		case 0x53:
			// Minutes and seconds from bytes 3 and 4 become total seconds, and the bytes are not
			// masked. Example: 2, 5 gives 125.
			HandlerCanbus.update(U_PHONE_TIME, new int[] { data[start + 3] * 60 + data[start + 4] });
			break;
		case 0x28:
			// The value is published only when byte 2 is 1, and earlier values stay otherwise.
			if (data[start + 2] == 1)
				HandlerCanbus.update(U_PARM_WARM, new int[] { data[start + 3] & 0xff });
			break;
		case 0x30:
			// Builds text from byte 2 to the frame end using the platform default charset.
			HandlerCanbus.canbusVer(new String(data, start + 2, length - 2));
			break;
		case 0x55:
			// Each 0x55 frame that arrives while the flag is still false posts one more runnable,
			// and every one of them sets the same true value.
			if (!poweron_time)
			{
				HandlerUI.getInstance().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						poweron_time = true;
					}
				}, 4000);
			}
			if (data[start + 3] == 0x9)
				bCarVol = false;
			else
				bCarVol = true;

				HandlerCanbus.update(U_STATE_ST, new int[] { data[start + 7 ] >> 5 & 1 });
				// The TA bit is stored so that key 0x56 can send its opposite, and it is also
				// published under U_STATE_ST.
				bTAOnOff = data[start + 2] >>1 & 1;
				HandlerCanbus.update(U_STATE_ST, new int[] { bTAOnOff });
			// Sources 1..4 open the radio page on every frame that carries them.
			if (data[start + 3] < 5 && data[start + 3] > 0)
			{
					JumpPage.radio();

			}
			// Source 5 acts only after the power-on window. It publishes the jump first, then the
			// mode from byte 4 and the play mode from byte 5.
			if (data[start + 3] == 5 && poweron_time)
			{
				ModuleCallbackList.update(DataCanbus.MCLS, U_JUMPCD, null, null, null);
				HandlerCanbus.update(U_CARCDMODE, new int[] { data[start + 4] & 0xff });
				HandlerCanbus.update(U_CARCDPLAYMODE, new int[] { data[start + 5] & 0xff });
			}
			if (data[start + 3] == 6 || data[start + 3] == 7)
			{
				ModuleCallbackList.update(DataCanbus.MCLS, U_JUMPSYNC, null, null, null);
			}
			if (data[start + 3] == 9)
				HandlerCanbus.update(U_AUTO_REQUEST, new int[] { 14 });
			// media_type is written last, so the runnable delayed after request 5 sees the newest
			// source when it runs.
			media_type = data[start + 3];
			break;
		case 0x78:
			HandlerCanbus.update(U_CUR_WORK_MODE, new int[] { data[start + 2] });
			HandlerCanbus.update(U_MODE_STATE, new int[] { data[start + 3] });
			HandlerCanbus.update(U_PHONE_STATE, new int[] { data[start + 4] });
			break;
		case 0x79:
			// Requests 1 and 4 save the current volume into Car_BTVol_p and switch to Car_BTVol,
			// while 2 and 5 do the reverse. Example: at volume 10, request 1 captures 10 in both.
			// If the user then sets 15, request 2 stores 15 in Car_BTVol and returns to 10.
			AUTO_REQUEST = data[start + 2];
			switch (AUTO_REQUEST)
			{
			case 1:
			case 4:
				if (Car_BTVol < 0)
					Car_BTVol = DataSound.sVolSrc;
				if (Car_BTVol_in == 0)
					Car_BTVol_p = DataSound.sVolSrc;
				Car_BTVol_in = 1;
				HandlerSound.volSrcCmd(Car_BTVol);
				break;
			case 2:
			case 5:
				if (Car_BTVol_p < 0)
					Car_BTVol_p = DataSound.sVolSrc;
				if (Car_BTVol_in == 1)
					Car_BTVol = DataSound.sVolSrc;
				Car_BTVol_in = 0;
				HandlerSound.volSrcCmd(Car_BTVol_p);
				break;
			default:
				break;
			}
			// Request 5 sends -3 right away. After 3 s it publishes 14 if sync_type is 0 and
			// media_type is none of 0, 6, 7 and 8, and then sends -4.
			if (AUTO_REQUEST == 5)
			{
			   HandlerSound.volSrcCmd(-3);

			   HandlerUI.getInstance().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						if (sync_type == 0 && media_type != 6 && media_type != 7 && media_type != 8 && media_type != 0)
							HandlerCanbus.update(U_AUTO_REQUEST, new int[] { 14 });
						HandlerSound.volSrcCmd(-4);
					}
				}, 3000);
			} else {
				 HandlerCanbus.update(U_AUTO_REQUEST, new int[] { AUTO_REQUEST });
			}
			// Runs after the volume work, and for requests 1 and 4 it also switches the app and
			// sends the 121, 131 request.
			respondAutoRequest(data[start + 2]);
			break;


		case 0x50:
			{
			// Bytes 2..7 are copied as signed values, so datas[3] is the same byte that is kept as
			// sync_type.
			sync_type = data[start + 5];
			int[] datas = new int[6];
			for(int j= 0;j<datas.length;j++){
				datas[j] = data[start + 2 + j];
			}
			ModuleCallbackList.update(DataCanbus.MCLS, U_LIST_INFO, datas);
			}
			break;
         case 0x2a:
			{
			byte warn0 = data[start + 2];
			byte warn1 = data[start + 3];
			byte warn2 = data[start + 4];
			byte warn3 = data[start + 5];
			byte warn4 = data[start + 6];
			byte warn5 = data[start + 7];
			byte warn6 = data[start + 8];
			byte warn7 = data[start + 9];
			byte warn8 = data[start + 10];
			byte warn9 = data[start + 11];
			byte warn10 = data[start + 12];
			byte warn11 = data[start + 13];
			byte warn12 = data[start + 14];
			byte warn13 = data[start + 15];
			byte warn14 = data[start + 16];
			byte warn15= data[start + 17];

			// Each bit checked in this frame is compared with mWarnStatus at [byte][bit] and
			// reported only when it changes, as {byte, bit} when set and {byte, -1} when cleared.
			// The table starts at zero, so the first frame reports only set bits. Bytes 2..17 are
			// read, so this frame needs at least 18 bytes.
			int index = 1;
			int az = 0;
			az = (warn0>>index) & 1;
			if(mWarnStatus[0][index] != az)
			{
				mWarnStatus[0][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 0, (az==0)? -1:1 });
			}
			
			index = 2;
			az = (warn0>>index) & 1;
			if(mWarnStatus[0][index] != az)
			{
				mWarnStatus[0][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 0, (az==0)? -1:2 });
			}
			
			index = 3;
			az = (warn0>>index) & 1;
			if(mWarnStatus[0][index] != az)
			{
				mWarnStatus[0][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 0, (az==0)? -1:3 });
			}
			
			index = 4;
			az = (warn0>>index) & 1;
			if(mWarnStatus[0][index] != az)
			{
				mWarnStatus[0][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 0, (az==0)? -1:4 });
			}
			
			index = 5;
			az = (warn0>>index) & 1;
			if(mWarnStatus[0][index] != az)
			{
				mWarnStatus[0][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 0, (az==0)? -1:5 });
			}
			
			index = 6;
			az = (warn0>>index) & 1;
			if(mWarnStatus[0][index] != az)
			{
				mWarnStatus[0][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 0, (az==0)? -1:6 });
			}
			
			index = 7;
			az = (warn0>>index) & 1;
			if(mWarnStatus[0][index] != az)
			{
				mWarnStatus[0][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 0, (az==0)? -1:7 });
			}


			// Byte 1 is checked at bits 0 through 6, and bit 7 is not read.
			index = 0;
			az = (warn1>>index) & 1;
			if(mWarnStatus[1][index] != az)
			{
				mWarnStatus[1][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 1, (az==0)? -1:0 });
			}

			index = 1;
			az = (warn1>>index) & 1;
			if(mWarnStatus[1][index] != az)
			{
				mWarnStatus[1][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 1, (az==0)? -1:1 });
			}

			index = 2;
			az = (warn1>>index) & 1;
			if(mWarnStatus[1][index] != az)
			{
				mWarnStatus[1][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 1, (az==0)? -1:2 });
			}

			index = 3;
			az = (warn1>>index) & 1;
			if(mWarnStatus[1][index] != az)
			{
				mWarnStatus[1][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 1, (az==0)? -1:3 });
			}

			index = 4;
			az = (warn1>>index) & 1;
			if(mWarnStatus[1][index] != az)
			{
				mWarnStatus[1][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 1, (az==0)? -1:4 });
			}

			index = 5;
			az = (warn1>>index) & 1;
			if(mWarnStatus[1][index] != az)
			{
				mWarnStatus[1][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 1, (az==0)? -1:5 });
			}

			index = 6;
			az = (warn1>>index) & 1;
			if(mWarnStatus[1][index] != az)
			{
				mWarnStatus[1][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 1, (az==0)? -1:6 });
			}
		
			// Byte 2 is checked at bits 0 to 5 and bit 7, and bit 6 is not read.
			index = 0;
			az = (warn2>>index) & 1;
			if(mWarnStatus[2][index] != az)
			{
				mWarnStatus[2][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 2, (az==0)? -1:0 });
			}

			index = 1;
			az = (warn2>>index) & 1;
			if(mWarnStatus[2][index] != az)
			{
				mWarnStatus[2][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 2, (az==0)? -1:1 });
			}

			index = 2;
			az = (warn2>>index) & 1;
			if(mWarnStatus[2][index] != az)
			{
				mWarnStatus[2][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 2, (az==0)? -1:2 });
			}

			index = 3;
			az = (warn2>>index) & 1;
			if(mWarnStatus[2][index] != az)
			{
				mWarnStatus[2][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 2, (az==0)? -1:3 });
			}

			index = 4;
			az = (warn2>>index) & 1;
			if(mWarnStatus[2][index] != az)
			{
				mWarnStatus[2][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 2, (az==0)? -1:4 });
			}

			index = 5;
			az = (warn2>>index) & 1;
			if(mWarnStatus[2][index] != az)
			{
				mWarnStatus[2][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 2, (az==0)? -1:5 });
			}

			index = 7;
			az = (warn2>>index) & 1;
			if(mWarnStatus[2][index] != az)
			{
				mWarnStatus[2][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 2, (az==0)? -1:7 });
			}


			// Bytes 3 through 8 are checked at all eight bits each.
			index = 0;
			az = (warn3>>index) & 1;
			if(mWarnStatus[3][index] != az)
			{
				mWarnStatus[3][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 3, (az==0)? -1:0 });
			}

			index = 1;
			az = (warn3>>index) & 1;
			if(mWarnStatus[3][index] != az)
			{
				mWarnStatus[3][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 3, (az==0)? -1:1 });
			}

			index = 2;
			az = (warn3>>index) & 1;
			if(mWarnStatus[3][index] != az)
			{
				mWarnStatus[3][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 3, (az==0)? -1:2 });
			}

			index = 3;
			az = (warn3>>index) & 1;
			if(mWarnStatus[3][index] != az)
			{
				mWarnStatus[3][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 3, (az==0)? -1:3 });
			}

			index = 4;
			az = (warn3>>index) & 1;
			if(mWarnStatus[3][index] != az)
			{
				mWarnStatus[3][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 3, (az==0)? -1:4 });
			}

			index = 5;
			az = (warn3>>index) & 1;
			if(mWarnStatus[3][index] != az)
			{
				mWarnStatus[3][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 3, (az==0)? -1:5 });
			}

			index = 6;
			az = (warn3>>index) & 1;
			if(mWarnStatus[3][index] != az)
			{
				mWarnStatus[3][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 3, (az==0)? -1:6 });
			}

			index = 7;
			az = (warn3>>index) & 1;
			if(mWarnStatus[3][index] != az)
			{
				mWarnStatus[3][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 3, (az==0)? -1:7 });
			}

			index = 0;
	        az = (warn4>>index) & 1;
			if(mWarnStatus[4][index] != az)
			{
				mWarnStatus[4][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 4, (az==0)? -1:0 });
			}

			index = 1;
	        az = (warn4>>index) & 1;
			if(mWarnStatus[4][index] != az)
			{
				mWarnStatus[4][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 4, (az==0)? -1:1 });
			}

			index = 2;
	        az = (warn4>>index) & 1;
			if(mWarnStatus[4][index] != az)
			{
				mWarnStatus[4][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 4, (az==0)? -1:2 });
			}

			index = 3;
	        az = (warn4>>index) & 1;
			if(mWarnStatus[4][index] != az)
			{
				mWarnStatus[4][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 4, (az==0)? -1:3 });
			}

			index = 4;
	        az = (warn4>>index) & 1;
			if(mWarnStatus[4][index] != az)
			{
				mWarnStatus[4][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 4, (az==0)? -1:4 });
			}
			
			index = 5;
			az = (warn4>>index) & 1;
			if(mWarnStatus[4][index] != az)
			{
				mWarnStatus[4][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 4, (az==0)? -1:5 });
			}
	        
			index = 6;
	        az = (warn4>>index) & 1;
			if(mWarnStatus[4][index] != az)
			{
				mWarnStatus[4][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 4, (az==0)? -1:6 });
			}

			index = 7;
	        az = (warn4>>index) & 1;
			if(mWarnStatus[4][index] != az)
			{
				mWarnStatus[4][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 4, (az==0)? -1:7 });
			}
			index = 0;
			az = (warn5>>index) & 1;
			if(mWarnStatus[5][index] != az)
			{
				mWarnStatus[5][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 5, (az==0)? -1:0 });
			}

			index = 1;
			az = (warn5>>index) & 1;
			if(mWarnStatus[5][index] != az)
			{
				mWarnStatus[5][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 5, (az==0)? -1:1 });
			}

			index = 2;
			az = (warn5>>index) & 1;
			if(mWarnStatus[5][index] != az)
			{
				mWarnStatus[5][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 5, (az==0)? -1:2 });
			}

			index = 3;
			az = (warn5>>index) & 1;
			if(mWarnStatus[5][index] != az)
			{
				mWarnStatus[5][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 5, (az==0)? -1:3 });
			}

			index = 4;
			az = (warn5>>index) & 1;
			if(mWarnStatus[5][index] != az)
			{
				mWarnStatus[5][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 5, (az==0)? -1:4 });
			}

			index = 5;
			az = (warn5>>index) & 1;
			if(mWarnStatus[5][index] != az)
			{
				mWarnStatus[5][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 5, (az==0)? -1:5 });
			}

			index = 6;
			az = (warn5>>index) & 1;
			if(mWarnStatus[5][index] != az)
			{
				mWarnStatus[5][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 5, (az==0)? -1:6 });
			}

			index = 7;
			az = (warn5>>index) & 1;
			if(mWarnStatus[5][index] != az)
			{
				mWarnStatus[5][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 5, (az==0)? -1:7 });
			}


			index = 0;
	        az = (warn6>>index) & 1;
			if(mWarnStatus[6][index] != az)
			{
				mWarnStatus[6][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 6, (az==0)? -1:0 });
			}

			index = 1;
	        az = (warn6>>index) & 1;
			if(mWarnStatus[6][index] != az)
			{
				mWarnStatus[6][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 6, (az==0)? -1:1 });
			}

			index = 2;
	        az = (warn6>>index) & 1;
			if(mWarnStatus[6][index] != az)
			{
				mWarnStatus[6][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 6, (az==0)? -1:2 });
			}

			index = 3;
	        az = (warn6>>index) & 1;
			if(mWarnStatus[6][index] != az)
			{
				mWarnStatus[6][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 6, (az==0)? -1:3 });
			}

			index = 4;
	        az = (warn6>>index) & 1;
			if(mWarnStatus[6][index] != az)
			{
				mWarnStatus[6][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 6, (az==0)? -1:4 });
			}
			
			index = 5;
			az = (warn6>>index) & 1;
			if(mWarnStatus[6][index] != az)
			{
				mWarnStatus[6][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 6, (az==0)? -1:5 });
			}
	        
			index = 6;
	        az = (warn6>>index) & 1;
			if(mWarnStatus[6][index] != az)
			{
				mWarnStatus[6][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 6, (az==0)? -1:6 });
			}

			index = 7;
	        az = (warn6>>index) & 1;
			if(mWarnStatus[6][index] != az)
			{
				mWarnStatus[6][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 6, (az==0)? -1:7 });
			}


			index = 0;
	        az = (warn7>>index) & 1;
			if(mWarnStatus[7][index] != az)
			{
				mWarnStatus[7][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 7, (az==0)? -1:0 });
			}

			index = 1;
	        az = (warn7>>index) & 1;
			if(mWarnStatus[7][index] != az)
			{
				mWarnStatus[7][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 7, (az==0)? -1:1 });
			}

			index = 2;
	        az = (warn7>>index) & 1;
			if(mWarnStatus[7][index] != az)
			{
				mWarnStatus[7][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 7, (az==0)? -1:2 });
			}

			index = 3;
	        az = (warn7>>index) & 1;
			if(mWarnStatus[7][index] != az)
			{
				mWarnStatus[7][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 7, (az==0)? -1:3 });
			}

			index = 4;
	        az = (warn7>>index) & 1;
			if(mWarnStatus[7][index] != az)
			{
				mWarnStatus[7][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 7, (az==0)? -1:4 });
			}
			
			index = 5;
			az = (warn7>>index) & 1;
			if(mWarnStatus[7][index] != az)
			{
				mWarnStatus[7][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 7, (az==0)? -1:5 });
			}
	        
			index = 6;
	        az = (warn7>>index) & 1;
			if(mWarnStatus[7][index] != az)
			{
				mWarnStatus[7][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 7, (az==0)? -1:6 });
			}

			index = 7;
	        az = (warn7>>index) & 1;
			if(mWarnStatus[7][index] != az)
			{
				mWarnStatus[7][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 7, (az==0)? -1:7 });
			}

			index = 0;
	        az = (warn8>>index) & 1;
			if(mWarnStatus[8][index] != az)
			{
				mWarnStatus[8][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 8, (az==0)? -1:0 });
			}

			index = 1;
	        az = (warn8>>index) & 1;
			if(mWarnStatus[8][index] != az)
			{
				mWarnStatus[8][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 8, (az==0)? -1:1 });
			}

			index = 2;
	        az = (warn8>>index) & 1;
			if(mWarnStatus[8][index] != az)
			{
				mWarnStatus[8][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 8, (az==0)? -1:2 });
			}

			index = 3;
	        az = (warn8>>index) & 1;
			if(mWarnStatus[8][index] != az)
			{
				mWarnStatus[8][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 8, (az==0)? -1:3 });
			}

			index = 4;
	        az = (warn8>>index) & 1;
			if(mWarnStatus[8][index] != az)
			{
				mWarnStatus[8][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 8, (az==0)? -1:4 });
			}
			
			index = 5;
			az = (warn8>>index) & 1;
			if(mWarnStatus[8][index] != az)
			{
				mWarnStatus[8][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 8, (az==0)? -1:5 });
			}
	        
			index = 6;
	        az = (warn8>>index) & 1;
			if(mWarnStatus[8][index] != az)
			{
				mWarnStatus[8][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 8, (az==0)? -1:6 });
			}

			index = 7;
	        az = (warn8>>index) & 1;
			if(mWarnStatus[8][index] != az)
			{
				mWarnStatus[8][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 8, (az==0)? -1:7 });
			}

			// Byte 9 is checked only at bits 0 to 3.
			index = 0;
	        az = (warn9>>index) & 1;
			if(mWarnStatus[9][index] != az)
			{
				mWarnStatus[9][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 9, (az==0)? -1:0 });
			}

			index = 1;
	        az = (warn9>>index) & 1;
			if(mWarnStatus[9][index] != az)
			{
				mWarnStatus[9][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 9, (az==0)? -1:1 });
			}

			index = 2;
	        az = (warn9>>index) & 1;
			if(mWarnStatus[9][index] != az)
			{
				mWarnStatus[9][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 9, (az==0)? -1:2 });
			}

			index = 3;
	        az = (warn9>>index) & 1;
			if(mWarnStatus[9][index] != az)
			{
				mWarnStatus[9][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 9, (az==0)? -1:3 });
			}

			// Byte 10 is checked at bit 0 only, and bytes 11 and 12 at bits 0 and 1.
			index = 0;
	        az = (warn10>>index) & 1;
			if(mWarnStatus[10][index] != az)
			{
				mWarnStatus[10][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 10, (az==0)? -1:0 });
			}

			index = 0;
	        az = (warn11>>index) & 1;
			if(mWarnStatus[11][index] != az)
			{
				mWarnStatus[11][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 11, (az==0)? -1:0 });
			}
			
			index = 1;
			az = (warn11>>index) & 1;
			if(mWarnStatus[11][index] != az)
			{
				mWarnStatus[11][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 11, (az==0)? -1:1 });
			}

			index = 0;
	        az = (warn12>>index) & 1;
			if(mWarnStatus[12][index] != az)
			{
				mWarnStatus[12][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 12, (az==0)? -1:0 });
			}

			index = 1;
			az = (warn12>>index) & 1;
			if(mWarnStatus[12][index] != az)
			{
				mWarnStatus[12][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 12, (az==0)? -1:1 });
			}	
	        
			// Byte 13 is checked at bits 6 and 7, byte 14 at bit 0, and byte 15 at bits 5 and 7.
			index = 6;
	        az = (warn13>>index) & 1;
			if(mWarnStatus[13][index] != az)
			{
				mWarnStatus[13][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 13, (az==0)? -1:6 });
			}

			index = 7;
	        az = (warn13>>index) & 1;
			if(mWarnStatus[13][index] != az)
			{
				mWarnStatus[13][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 13, (az==0)? -1:7 });
			}

			
			index = 0;
	        az = (warn14>>index) & 1;
			if(mWarnStatus[14][index] != az)
			{
				mWarnStatus[14][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 14, (az==0)? -1:0 });
			}

			index = 5;
	        az = (warn15>>index) & 1;
			if(mWarnStatus[15][index] != az)
			{
				mWarnStatus[15][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 15, (az==0)? -1:5 });
			}
            
            index = 7;
	        az = (warn15>>index) & 1;
			if(mWarnStatus[15][index] != az)
			{
				mWarnStatus[15][index] = az;
				ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, new int[] { 15, (az==0)? -1:7 });
			}
			}
		break;
		case 0x24:// car settings
			{
			// The bytes are kept signed, and every field is masked after shifting. Example: 0xA5
			// gives unit 1, voice mode 2, warning 0, info 1, turn 0, tow 1.
			int statusa = data[start + 4];
			int statusb =	data[start + 5];
			int statusc = data[start +7];
			HandlerCanbus.update(U_CARSET_UNIT, new int[] { (statusa >>7)& 0x01 });
			HandlerCanbus.update(U_CARSET_VOICEMODE, new int[] { (statusa >>4)& 0x07 });
			HandlerCanbus.update(U_CARSET_WARNING, new int[] { (statusa >>3)& 0x01 });
			HandlerCanbus.update(U_CARSET_INFORMATION, new int[] { (statusa >>2)& 0x01 });
			HandlerCanbus.update(U_CARSET_TURNLIGHT, new int[] { (statusa >>1)& 0x01 });
			HandlerCanbus.update(U_CARSET_TOWSYSTEM, new int[] { (statusa >>0)& 0x01 });
			HandlerCanbus.update(U_CARSET_BRIGHTNESS, new int[] { (statusb >>7)& 0x01 });
			// The tyre flag, bit 6 of byte 5, goes straight to the callback list rather than
			// through HandlerCanbus.
			ModuleCallbackList.update(DataCanbus.MCLS, U_CARSET_TYREMONITOR, new int[] { ((statusb >>6)& 0x01) });
			HandlerCanbus.update(U_CARSET_RAINSENSOR, new int[] { (statusc >>0)& 0x01 });
			HandlerCanbus.update(U_CARSET_INTERIORLIGHTING, new int[] { (statusc >>1)& 0x01 });
			}
			break;
		default:
			break;
		}
	}
	//====================================================================================
	private Runnable mSendTime = new Runnable()
	{
		@Override
		public void run()
		{
			// Reduces the current time to whole seconds. The countdown moves only when that value
			// changes, so two ticks within one second count once.
			Time time = new Time(Time.getCurrentTimezone());
			time.setToNow();
			long millis = time.toMillis(false) / 1000;
			if (mLastMillis != millis)
			{
				mLastMillis = millis;
				if (sCartimecont > 0)
					sCartimecont--;
			}
		}
	};
	/**
	 * Holds the last value in seconds. The start value -1 makes the first tick count.
	 */
	private long mLastMillis = -1;
	//====================================================================================
	private Runnable mE6Runnable = new Runnable()
	{
		@Override
		public void run()
		{
			// When the app changes to any id other than 11, 12, 13, 0 and -1, sends 0xAF, 0x0E, 1,
			// 0 and clears bCarVol.
			if (DataMain.sAppId != 0xC && DataMain.sAppId != 0xD &&DataMain.sAppId != 0xB  && DataMain.sAppId != 0 && DataMain.sAppId != -1)
			{
					sendCmd(0xC6, 0XAf, 0XE, 1, 0);
					bCarVol = false;
			}
		}
	};
	private Runnable mMcuPowerOnOff = new Runnable()
	{
		@Override
		public void run()
		{
		}
	};
//====================================================================================
	@Override
	public void in()
	{
		// These capability flags are set each time in() runs.
		CANBUS_INFO.mExistDoor = 0;
		CANBUS_INFO.mExistAir  = 1;
		CANBUS_INFO.mExistCarRadio =1;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistCarVol = 1;

		CANBUS_INFO.mExistCarField = 1;
		CANBUS_INFO.mExistCarEq  = 1;
		CANBUS_INFO.mExistRotating  = 0;
		EventMain.NE_APP_ID.addNotify(mE6Runnable, 1);
		EventMain.NE_MCU_ON.addNotify(mMcuPowerOnOff, 1);		
		// The first request is the same one that mUpdateGetdata sends. The next two carry 0x30 and
		// 0x24, the same values as the frame types that onHandle decodes for version and settings.
		ToolkitDev.writeMcu(0xE3, 0x90, 3, (byte) 0x11, 1, 2);
		ToolkitDev.writeMcu(0xE3, 0x90, 3, 0x51, 0x30, 0);

		ToolkitDev.writeMcu(0xE3, 0x90, 3, 0x51, 0x24, 0);

		// The tick is removed again in out(), as are both notify registrations.
		HandlerCanbus.addSecondTick(mSendTime);
	}
	@Override
	public void out()
	{
		EventMain.NE_APP_ID.removeNotify(mE6Runnable);
		EventMain.NE_MCU_ON.removeNotify(mMcuPowerOnOff);
		HandlerCanbus.removeSecondTick(mSendTime);
	}
	//====================================================================================
	private void respondAutoRequest(byte request)
	{
		switch (request)
		{
		case 4:
		case 1:
			// Requests 1 and 4 switch to app 12 if it is not already in front, publish U_JUMPSYNC,
			// and answer through sendRequestAuto.
			if (DataMain.sAppId != 12)
				DataMain.sCmd.appId(12);
			ModuleCallbackList.update(DataCanbus.MCLS, U_JUMPSYNC, null, null, null);
			sendRequestAuto(121, 131);
			break;
		default:
			break;
		}
	}




/**
 * This goes through cmd code 0, which sends three bytes: the two values and a 0, as this file's
 * other 0x90 requests end (0x51, 0x30, 0). A RemoteException from cmd is only printed.
 */
private void sendRequestAuto(int value,int value1)
{
	try {
		cmd(0, new int[]{value,value1,0}, null, null);
	} catch (RemoteException e) {
		e.printStackTrace();
	}
}
	//====================================================================================
	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) throws RemoteException
	{
		// Returns before any case when intsOk rejects the array, and that includes code 100, which
		// uses no ints.
		if (!intsOk(ints, 1))
			return;
		switch (cmdCode)
		{
		// Code 0 passes three ints as a 0x90 request, code 1 sends two ints with zero padding, and
		// code 2 sends four ints unchanged.
		case 0:
			if (ints != null && ints.length > 2)
				ToolkitDev.writeMcu(0xE3, (byte) 0x90, 3, ints[0], ints[1], ints[2]);
			break;

		case 1:
			if (ints != null && ints.length > 1)
				sendCmd(0xC6, (byte) ints[0], (byte) ints[1], 0, 0);
			break;
		case 2:
			if(ints != null && ints.length > 3)
				sendCmd(0xC6, ints[0], ints[1], ints[2], ints[3]);
			break;
		// Code 70 sends the same 35 command as keys 16 and 17, with ints[0] as the last byte.
		case 70:
			if (ints == null || ints.length <= 0)
				return;
			sendCmd(0xC6, 0XB1, sCarRadioBand+1, 35, ints[0]);
			break;
		case 73:
			if (ints != null && ints.length > 0)
			{
				// The flag is set before the send. onHandle then clears it and requests the list
				// again once a status frame shows both scan bits clear.
				sTartstopscan = 1;
				sendCmd(0xC6, 0XB1, sCarRadioBand + 1, 41, 0);
			}
			break;
		case 85:
			if (ints != null && ints.length > 0)
				sendCmd(0xC6, 0Xb2, ints[0], 0, 0);
			break;
		case 71:
			if (ints == null || ints.length <= 0)
				return;
			// Code 71 sends 33 when ints[0] is 1, and 32 for any other value.
			if (ints[0] == 1)sendCmd(0xC6, 0XB1, sCarRadioBand + 1, 33, 0);
			else sendCmd(0xC6, 0XB1, sCarRadioBand + 1, 32, 0);
			break;
		
		case 72:
			{
			if (ints == null || ints.length <= 0)
				return;
			// Values up to 3 are added to 37, and values above 3 use 37. The raw value always goes
			// as the last byte. Example: 2 sends 39, 2, while 5 sends 37, 5.
			int Temp_Band =0;
			Temp_Band = ints[0] ;
			if (ints[0] >3)
				Temp_Band = 0;
			sendCmd(0xC6, 0XB1, sCarRadioBand + 1, 37+Temp_Band, ints[0]);
			}
			break;		
			

		case 80:
			if (ints == null || ints.length <= 0)
				return;
			// Clamps to 0..11 and writes the clamped value back into the caller's array. Example:
			// 14 sends 0x24, 11.
			if (ints[0] < 0)
				ints[0] = 0;
			else if (ints[0] > 11)
				ints[0] = 11;
			sendCmd(0xC6, 0XB1, sCarRadioBand + 1, 0x24, ints[0]);
			break;

		case 82:

			if (ints == null || ints.length <= 0)
				return;
			// Clamps to 1..10, the same range that the preset keys step through, and sends it as
			// the fourth byte. Example: 0 selects preset 1.
			if (ints[0] < 1)
				ints[0] = 1;
			else if (ints[0] > 10)
				ints[0] = 10;	
			sendCmd(0xC6, 0XB1, sCarRadioBand + 1, ints[0], 0);
			break;

		case 100:
				// Removing any pending copy first means only the last call within 2 s leads to a
				// request.
				HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), mUpdateGetdata);
				HandlerHelper.postDelayed(HandlerRemove.getInstance(), mUpdateGetdata, 2000);
				
			break;
		default:
			break;
		}
	}
	//====================================================================================
	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) throws RemoteException
	{
		// Returns null for every get code.
		return null;
	}
	//====================================================================================
	@Override
	public void calcVolDst()
	{
		// Sets the destination volume to 24 on every call.
		DataSound.sVolDst = 24;
	}
	//==========================================================================================
	@Override
	public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException
	{
		// Replays one stored value from DataCanbus.DATA for codes 0..111, and other codes get
		// nothing.
		if (updateCode >= 0 && updateCode < U_CARINFO_END)
			ModuleCallbackList.update(callback, updateCode, new int[] { DataCanbus.DATA[updateCode] });
	}
	//====================================================================================
	private void sendCmd(int byte1, int byte2, int byte3, int byte4, int byte5)
	{
		// Sends a frame of four bytes under the command byte. Every argument is cut to a byte, so
		// 0x1FF goes out as 0xFF.
		ToolkitDev.writeMcu(0xE3, (byte) byte1, 4, (byte) byte2, (byte) byte3, (byte) byte4, (byte) byte5);
	}
//====================================================================================
	void handleNum(int key) {
		// Apps 8 and 9 pass the digit on through update 37. App 4 plays track key - 1 and ignores
		// 0. App 1 takes 1..6 only. App 2 sends Bluetooth key key + 2. Apps 12 and 13 send
		// sub-command 13 + key, so 3 sends 16.
		if (DataMain.sAppId == 8 || DataMain.sAppId == 9) {
			HandlerMain.update(37, new int[]{DataMain.sAppId, 8, key});
		} else {
			if (DataMain.sAppId == 4){
				if(key > 0)DataDvd.sCmd.track(key-1);
			} else if (DataMain.sAppId == 1) {
				if(key > 0 && key < 7)HandlerRadio.selectChannel(key);
			} else if (DataMain.sAppId == 2) {
				switch (key) {
					case 0:
						DataBt.sCmd.key(2);
						break;
					case 1:
						DataBt.sCmd.key(3);
						break;
					case 2:
						DataBt.sCmd.key(4);
						break;
					case 3:
						DataBt.sCmd.key(5);
						break;
					case 4:
						DataBt.sCmd.key(6);
						break;
					case 5:
						DataBt.sCmd.key(7);
						break;
					case 6:
						DataBt.sCmd.key(8);
						break;
					case 7:
						DataBt.sCmd.key(9);
						break;
					case 8:
						DataBt.sCmd.key(10);
						break;
					case 9:
						DataBt.sCmd.key(11);
						break;
					default:
						break;
				}
			} else if (DataMain.sAppId == 12 || DataMain.sAppId == 13) {
				switch (key) {
					case 0:
						sendCmd(0xC6, 0XA1, 13, 0, 0);
						break;
					case 1:
						sendCmd(0xC6, 0XA1, 14, 0, 0);
						break;
					case 2:
						sendCmd(0xC6, 0XA1, 15, 0, 0);
						break;
					case 3:
						sendCmd(0xC6, 0XA1, 16, 0, 0);
						break;
					case 4:
						sendCmd(0xC6, 0XA1, 17, 0, 0);
						break;
					case 5:
						sendCmd(0xC6, 0XA1, 18, 0, 0);
						break;
					case 6:
						sendCmd(0xC6, 0XA1, 19, 0, 0);
						break;
					case 7:
						sendCmd(0xC6, 0XA1, 20, 0, 0);
						break;
					case 8:
						sendCmd(0xC6, 0XA1, 21, 0, 0);
						break;
					case 9:
						sendCmd(0xC6, 0XA1, 22, 0, 0);
						break;
					default:
						break;
				}
			}
		}
	}
//====================================================================================

	int group, line, state, count = 0, CanKey;
	boolean isSameScreen;
	String[][] sLine = new String[5][3];
	String[][] sFun = new String[4][3];

	/**
	 * Set when a hold reaches five repeats and the long command is sent, and cleared on release so
	 * the next press starts over.
	 */
	boolean isCmd = false;
	//========================================================
	int[][] KeyCanKeyTable = {
	// {CAN key code, key code}
	{1, 7},
	{2, 8},
	{3, 3},
	{4, 4},
	{6, 12},
	{7, 2},
	{14, 34},
	{15, 35},
	{16, 32},
	{17, 33},
	{18, 29},
	{20, 2},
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
	{51, 1},
	{52, 24},
	{53, 22},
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
	{82, 18},
	{83, 26},
	{84, 11},
	{87, 1},
	{89, 58},
	{90, 12},
	{91, 25},
	};
	//==============================================================
	int TemCanKey = 0;
	/**
	 * One entry per byte and bit of the 0x2a frame, 16 by 8, holding the last value reported for
	 * that bit.
	 */
	int[][] mWarnStatus = new int[16][8];
	//=============================================================
}

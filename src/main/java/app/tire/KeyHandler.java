/*
 * Turns key bytes arriving on the bus data port into app actions, and lets the user bind physical
 * keys to actions. onData scans incoming bytes for a checked pair and hands the key byte to
 * onKeyByte. onKeyByte splits that byte into id and state nibbles and calls dispatchKey. In
 * learning mode, entered through sendValues, a press binds that key to the chosen function;
 * otherwise the bound function runs. Bindings live in the static keyMap, are written to seven
 * keyStore slots on leaving learning mode, and are reloaded by init.
 */
package app.tire;

import android.content.ComponentName;
import android.content.Intent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import app.bluetooth.BtState;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.settings.MainControl;
import app.sound.EqChannels;
import app.util.AppLauncher;
import app.util.ByteRangeListener;
import app.util.HandlerTask;
import app.util.HexFormatter;
import app.util.ModuleCallbackList;
import app.util.PrefIntStringCache;
import app.util.RemovableHandler;
import protocol.BusEndPoint;
import protocol.SerialDeviceSetup;

public class KeyHandler extends FrameHandlerBase implements ByteRangeListener {
	public ByteRangeListener savedListener;
	/**
	 * Maps a key id (low nibble) or a state value (high nibble, such as 128 or 144) to a function
	 * number from 0 to 21; it is static, so every instance shares the same bindings.
	 */
	public static HashMap<Integer, Integer> keyMap = new HashMap<Integer, Integer>();
	/**
	 * Reassembly buffer for onData; mIndex counts the valid bytes in it.
	 */
	public final byte[] DATA = new byte[16];
	/**
	 * Function picked for binding through sendValues command 1; 255 means none is picked.
	 */
	public int lastKey = 255;
    public int mIndex = 0;
	public int keyId = 0;
	public int keyState = 0;
	/**
	 * lastKeyId and lastKeyState hold the previous press, so a repeat within 300 ms skips the
	 * state lookup; mReset clears them.
	 */
	public int lastKeyId = 0;
	public int lastKeyState = 0;
	public boolean keyPressed = false;
    /**
     * Seven stored slots, each holding a bound function or 255; slot i matches the key code that
     * mapKeyCode gives for i.
     */
    public PrefIntStringCache keyStore = new PrefIntStringCache(getClass().getName(), 7);

	public Runnable mReset = new Runnable() {
		public void run() {
			KeyHandler.setLastKeyId(KeyHandler.this, 0);
			KeyHandler.setLastKeyState(KeyHandler.this, 0);
		}
	};
	public Runnable mReleaseAll = new Runnable() {
		public void run() {
			// The same frame is sent twice; onInit schedules this once.
			SerialDeviceSetup.sendI2cFrame(0, 205, 1);
			SerialDeviceSetup.sendI2cFrame(0, 205, 1);
		}
	};

	public static int setLastKeyId(KeyHandler keyHandler, int paramInt) {
		keyHandler.lastKeyId = paramInt;
		return paramInt;
	}

	public static int setLastKeyState(KeyHandler keyHandler, int paramInt) {
		keyHandler.lastKeyState = paramInt;
		return paramInt;
	}

	/**
	 * Rebuilds one binding from a stored slot: slots 0-4 map to key ids 9, 8, 5, 6 and 1, and
	 * slots 5-6 map to states 128 and 144. For example, slot 5 holding 3 binds state 128 to
	 * function 3. A value of 255 leaves the key unbound.
	 */
	public static void mapKeyCode(int key, int value) {
		int keyCode;
		switch (key) {
		case 0:
			keyCode = 9;
			break;
		case 1:
			keyCode = 8;
			break;
		case 2:
			keyCode = 5;
			break;
		case 3:
			keyCode = 6;
			break;
		case 4:
			keyCode = 1;
			break;
		case 5:
			keyCode = 128;
			break;
		case 6:
			keyCode = 144;
			break;
		default:
			keyCode = 0;
		}

		if (value != 255) {
			keyMap.put(keyCode, value);
		}
	}

	@Override
	public void onInit() {
		// The previous listener is kept so reset can put it back.
		savedListener = BusEndPoint.dataPort;
		BusEndPoint.dataPort = this;
		EqChannels.timerU.schedule(mReleaseAll, 1);
		keyStore.register();
		// Loads the stored bindings into keyMap after the store is registered.
		init();
	}

	@Override
	public void reset() {
		BusEndPoint.dataPort = savedListener;
		EqChannels.timerU.cancel(mReleaseAll);
		keyStore.release();
	}
/////////////////////按键调用程序//////////////////////////////
	public final void dispatchKey() {
			// In learning mode the pressed key is bound to lastKey, by its state when the state is
			// not 16 and otherwise by its id. Slots are told through callback 101; with no
			// function picked they get 255 and 0.
			if (keyPressed) {
				// learning mode: bind the pressed key to the selected function
				if (lastKey == 255) {
					ModuleCallbackList.dispatchTwoInts(GameState.slots,101, 255, 0);

				} else if (keyState != 16) {
					keyMap.put(keyState, lastKey);
					ModuleCallbackList.dispatchTwoInts(GameState.slots,101, keyState, lastKey);

				} else {
					keyMap.put(keyId, lastKey);
					ModuleCallbackList.dispatchTwoInts(GameState.slots, 101,keyId, lastKey);

				}
			} else if (lastKeyState != keyState || lastKeyId != keyId) {

				// A press whose id or state differs from the last one is remembered, and mReset is
				// armed so the same key counts as new again 300 ms later.
				lastKeyState = keyState;
				lastKeyId = keyId;

				HandlerTask.postCancelable(RemovableHandler.getInstance(),mReset);
				HandlerTask.post(RemovableHandler.getInstance(),mReset, 300L);
				// State bindings are tried first; a state bound to a value from 0 to 21 runs its
				// function and returns.
				if (keyMap.get(keyState) != null){
					switch (keyMap.get(keyState)) {
					case 0:
						MainControl.switchMode(2);
						return;
					case 1:
						 MainControl.togglePlay();
						return;
					case 2:
						MainControl.nextItem();
						return;
					case 3:
						MainControl.prevItem();
						return;
					case 4:
						MainControl.pauseMusic();
						return;
					case 5:
						MainControl.openSettings();
						return;
					case 6:
						MainControl.openMap();
						return;
					case 7:
						MainControl.openPhone();
						return;
					case 8: {
						Intent localIntent = new Intent();
						localIntent.setComponent(new ComponentName(
								"net.easyconn", "net.easyconn.MainActivity"));
						AppLauncher.startActivityFlagged(localIntent);
					}
						return;
					case 9:
						MainControl.openMusic();
						return;
					case 10:
						MainControl.openNavigation();
						return;
					case 11:
						MainControl.openVideo();
						return;
					case 12:
						MainControl.openCall();
						return;
					case 13:
						BtState.btListener.setState(1);
						return;
					case 14:
						MainControl.openHome();
						return;
					case 15:
						AppLauncher.launchVoiceFallback();
						return;
					case 16:
						MainControl.openVoice();
						return;
					case 17:
						MainControl.openCamera();
						return;
					case 18:
						MainControl.sendSystemKey(60, 5);
						return;
					
					case 19:
						MainControl.sendSystemKey(60, 6);
						return;
					case 20:
						MainControl.sendSystemKey(60, 0);
						return;
					case 21:
						// Function 21 toggles: it goes back when isMTop is true and otherwise
						// launches the navigation app.
						if (AppLauncher.isMTop()) {
							AppLauncher.returnToPreviousApp();
						} else
							AppLauncher.launchNaviApp();
						return;
				
				}
			}
			// Reached after learning, after a repeat, or when the state has no binding in 0-21;
			// looks up the action by key id.
			if (keyMap.get(keyId) != null){
				switch (keyMap.get(keyId)) {
				case 0:
					MainControl.switchMode(2);
					return;
				case 1:
					 MainControl.togglePlay();
					return;
				case 2:
					MainControl.nextItem();
					return;
				case 3:
					MainControl.prevItem();
					return;
				case 4:
					MainControl.pauseMusic();
					return;
				case 5:
					MainControl.openSettings();
					return;
				case 6:
					MainControl.openMap();
					return;
				case 7:
					MainControl.openPhone();
					return;
				case 8: {
					Intent localIntent = new Intent();
					localIntent.setComponent(new ComponentName(
							"net.easyconn", "net.easyconn.MainActivity"));
					AppLauncher.startActivityFlagged(localIntent);
				}
					return;
				case 9:
					MainControl.openMusic();
					return;
				case 10:
					MainControl.openNavigation();
					return;
				case 11:
					MainControl.openVideo();
					return;
				case 12:
					MainControl.openCall();
					return;
				case 13:
					BtState.btListener.setState(1);
					return;
				case 14:
					MainControl.openHome();
					return;
				case 15:
					AppLauncher.launchVoiceFallback();
					return;
				case 16:
					MainControl.openVoice();
					return;
				case 17:
					MainControl.openCamera();
					return;
				case 18:
					MainControl.sendSystemKey(60, 5);
					return;
				
				case 19:
					MainControl.sendSystemKey(60, 6);
					return;
				case 20:
					MainControl.sendSystemKey(60, 0);
					return;
				case 21:
					if (AppLauncher.isMTop()) {
						AppLauncher.returnToPreviousApp();
					} else
						AppLauncher.launchNaviApp();
			
			}
		}
	}

	}

	/**
	 * Splits the byte into id and state nibbles. For example, 0x91 gives keyId 1 and keyState 0x90
	 * = 144, because the masks drop the sign extension of the negative byte.
	 */
	public final void onKeyByte(byte sourceId){
		keyId = sourceId & 0xF;
		keyState = sourceId & 0xF0;
		dispatchKey();
		HexFormatter.log("**** 获取到正确数据   键值mKeyID = " + keyId
				+ "  按键状态mKeyState = " + keyState + "  ** 原始数据this.DATA[mStart]= " + String.format("%02X ", sourceId));
	}


	@Override
	public void onData(byte[] paramArrayOfByte, int paramInt1, int paramInt2) {

		// When the new chunk would not fit in 16 bytes, earlier bytes are dropped and the chunk is
		// written from the start.
		if (mIndex + paramInt2 > DATA.length) {
			mIndex = 0;
		}
		System.arraycopy(paramArrayOfByte, paramInt1, DATA, mIndex, paramInt2);
		mIndex += paramInt2;
			// a valid key byte is followed by its value XOR 0xA5
			for (int i1 = 0; i1 + 1 < mIndex; i1++) {
				// A nonzero byte followed by itself XOR 0xA5 is a key, for example 0x91 then 0x34.
				// After the first match the whole buffer is cleared, so any bytes after that pair
				// in this chunk are discarded.
				if (DATA[i1 + 1] == (byte) (DATA[i1] ^ 0xA5)&&DATA[i1]!=(byte)0) {
					onKeyByte(DATA[i1]);
						Arrays.fill(DATA, (byte)0);
					mIndex = 0;
					break;
				}
			}
	}


	@Override
	public void sendValues(int paramInt1, int[] paramArrayOfInt, float[] paramArrayOfFloat, String[] paramArrayOfString) {
		// Command 0 enters learning with value 1; any other value leaves learning and writes all
		// seven slots, with 255 for unbound keys. Command 1 picks the function to bind. Command 2
		// clears the bindings in memory only, so the stored slots keep their old values until
		// command 0 leaves learning.
		switch (paramInt1) {
		case 0:
			if ((paramArrayOfInt != null) && (paramArrayOfInt.length > 0)) {
				if (paramArrayOfInt[0] == 1) {
					keyPressed = true;
					break;
				}

				lastKey = 255;
				keyPressed = false;

				if (keyMap.isEmpty() == false) {
                    keyStore.setCachedInt(0,keyMap.containsKey(9) ? keyMap.get(9) : 255);
					keyStore.setCachedInt(1,keyMap.containsKey(8) ? keyMap.get(8) : 255);
					keyStore.setCachedInt(2,keyMap.containsKey(5) ? keyMap.get(5) : 255);
					keyStore.setCachedInt(3,keyMap.containsKey(6) ? keyMap.get(6) : 255);
					keyStore.setCachedInt(4,keyMap.containsKey(1) ? keyMap.get(1) : 255);
					keyStore.setCachedInt(5,keyMap.containsKey(128) ? keyMap.get(128) : 255);
					keyStore.setCachedInt(6,keyMap.containsKey(144) ? keyMap.get(144) : 255);
				} else {
                    keyStore.setCachedInt(0,255);
                    keyStore.setCachedInt(1,255);
                    keyStore.setCachedInt(2,255);
                    keyStore.setCachedInt(3,255);
                    keyStore.setCachedInt(4,255);
                    keyStore.setCachedInt(5,255);
                    keyStore.setCachedInt(6,255);
				}
			}
			break;

		case 1:
			if ((paramArrayOfInt != null) && (paramArrayOfInt.length > 0)) {
				lastKey = paramArrayOfInt[0];
			}
			break;

		case 2:
			lastKey = 255;
			keyMap.clear();
			break;
		}
	}

	/**
	 * Reads slots 0-6 with a default of 255, so a fresh store binds nothing.
	 */
	public final void init() {
		int j;
		for (int i = 0; i < 7; i++) {

            j = keyStore.getCachedInt(i, 255);
			mapKeyCode(i, j);
		}
	}

	@Override
	public void registerCallbackWithMask(Request request, int cmd, int id) {
		// Command 100 replays every binding to the requester as key and function pairs.
		if (cmd == 100){
			for (Map.Entry<Integer, Integer> map : keyMap.entrySet()) {
				ModuleCallbackList.sendIntPair(request, cmd, map.getKey(), map.getValue());
			}
		}
	}

	@Override
	public ModuleData queryState(int paramInt, int[] paramArrayOfInt, float[] paramArrayOfFloat, String[] paramArrayOfString)
	{
		// No state is reported; this always returns null.
		return null;
	}
}

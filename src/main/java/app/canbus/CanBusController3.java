/*
 * Translates frames from a vehicle CAN adapter into head-unit actions, and sends the head unit's
 * own frames back. parseFrame switches on the first byte of each incoming frame. Depending on that
 * byte it raises key events through BusSender, drives the radio, phone, playlist and AirControl,
 * or publishes decoded climate, radar, door and trip fields through CanbusFactory.sendParam. Every
 * outgoing frame goes through CommandSender.send with 227 as its first argument. onInit sends the
 * startup frames and registers five Runnables on event sources and a queue, and onRelease removes
 * the same set and cancels retryTask. The Runnables and parseFrame share state through static
 * fields of SourceState, RadarState and CanBusState, plus this instance's tableIndex, lastState
 * and retryCount.
 */
package app.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import bus.BusSender;
import bus.RadarState;
import command.CommandEvents;
import command.CommandSender;
import device.DeviceActions;
import lib.BusBuffer;
import lib.CanResult;
import media.PlaylistManager;
import phone.PhoneManager;
import radio.RadioControl;
import radio.RadioPresets;
import service.AppUtils;
import service.CanProtocol;
import state.AirControl;
import state.SourceState;
import state.StateEvents;

/**
 * Only tableIndex, lastState and retryCount carry state between calls. Everything else this class
 * reads or changes lives in static fields of other classes.
 */
public class CanBusController3 extends BaseModule {
	/**
	 * Row of keyTable matched by the last press in the default subcommand branch. It becomes 255
	 * once the release has been sent, so a second release frame sends nothing. It starts at 0, so
	 * a release that arrives before any press uses row 0.
	 */
	public int tableIndex;
	/**
	 * Each row pairs a code from byte 2 of a subcommand frame with the key value given to
	 * BusSender.sendKey. For example, code 0x5a maps to key 0xc. Lookup is a linear scan and the
	 * first match wins.
	 */
	public int[][] keyTable = new int[][]{{1, 7}, {2, 8}, {3, 4}, {4, 3}, {5, 18}, {7, 2}, {0xe, 0x22}, {0xf, 0x23}, {0x3f, 0x19}, {0x5a, 0xc}, {0x18, 0xd}};
	/**
	 * Last byte 2 seen in frame 121. It starts at 0, so a first frame carrying 4 still counts as a
	 * change.
	 */
	public int lastState;
	/**
	 * Upper 16 bits of CanBusState.lastSource, read in onInit. Only the values 1 and 2 pick a
	 * startup frame.
	 */
	public int mode;
	public int[][] gridData;
	public Runnable refreshTask;
	public Runnable hideTask;
	public Runnable dismissTask;
	public Runnable retryTask;
	public Runnable syncTask;
	/**
	 * Countdown shared by dismissTask and retryTask. It is a byte, so it must stay small; 5 gives
	 * four sending runs.
	 */
	public byte retryCount;
	public Runnable checkSourceTask;

	public CanBusController3() {
		this.gridData = new int[16][8];
		this.lastState = 0;
		this.mode = 0;
		// Runs on panelEvent and converts the current SourceState.panelKey into an ack frame
		// through sendPanelKey.
		this.refreshTask = new Runnable() {
			@Override
			public void run() {
				sendPanelKey(SourceState.panelKey);
			}
		};
		// Queued through CanbusFactory.addToQueueI. It sends its frame only while
		// SourceState.screenState is 1, and otherwise does nothing.
		this.hideTask = new Runnable() {
			@Override
			public void run() {
				if (SourceState.screenState == 1) {
					CommandSender.send(227, 0x90, 2, 102, 0);
				}
			}
		};
		this.retryCount = (byte) 5;
		// Runs on retryEvent. It restarts the countdown at 5 even when a cycle is already running,
		// so each event gives a full set of retries.
		this.dismissTask = new Runnable() {
			@Override
			public void run() {
				BusSender.post(retryTask);
				CanBusController3.this.retryCount = (byte) 5;
			}
		};
		// Each run decrements retryCount first. Runs that leave it at 4, 3, 2 and 1 resend the two
		// frames. The run that reaches 0 cancels itself and resets the count to 5, ready for the
		// next dismissTask.
		this.retryTask = new Runnable() {
			@Override
			public void run() {
				CanBusController3.this.retryCount--;
				if (CanBusController3.this.retryCount > 0) {
					CommandSender.send(227, 0x81, 1, SourceState.reverseFlag);
					CommandSender.send(227, 0x90, 2, 33, 0);
				} else {
					BusSender.cancel(retryTask);
					CanBusController3.this.retryCount = (byte) 5;
				}
			}
		};
		// Runs on syncEvent. When a request is pending it switches to source 12, unless that
		// source is already current. It launches the package only when the named activity is not
		// already on top. syncPending is cleared in every case, so one event serves at most one
		// request.
		this.syncTask = new Runnable() {
			@Override
			public void run() {
				if (SourceState.syncPending == 1) {
					if (SourceState.currentSource != 12) {
						SourceState.sourceSwitcher.switchTo(12);
					}
					if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.focus.FocusSyncBtActi")) {
						AppUtils.launch("com.valdetra.canbus.sync");
					}
				}
				SourceState.syncPending = 0;
			}
		};
		// Runs on sourceEvent. When the new source is neither 12 nor 13 it sends a 0xc6 frame and
		// resets param 110 to 0.
		checkSourceTask = new Runnable() {
			@Override
			public void run() {
				if (SourceState.currentSource != 12 && SourceState.currentSource != 13) {
					sendRaw(0xc6, 0xa1, 0x82);
					CanbusFactory.sendParam(110, 0);
				}
			}
		};
	}

	/**
	 * Returns null for every category; no state is answered here.
	 */
	@Override
	public CanResult queryState(final int category, final int[] args, final float[] floatArgs, final String[] strArgs) {
		return null;
	}

	@Override
	public void onInit() {
		// Example: lastSource 0x00020005 shifts to 0x0002, so mode is 2.
		this.mode = (CanBusState.lastSource >> 16 & 0xFFFF);
		(this.settings).packageNames = new String[]{"com.valdetra.canbus"};
		(this.settings).enabled = 1;
		(this.settings).visible = 1;
		(this.settings).active = 1;
		(this.settings).persistent = 1;
		// The three startup frames go out before any listener is registered, so no callback can
		// interleave with them. The negative literals are signed byte values.
		CommandSender.send(227, -119, 1, 5);
		CommandSender.send(227, -118, 1, 5);
		CommandSender.send(227, 0x90, 2, 48, 0);
		// Each registration here has a matching removal in onRelease. A new listener added here
		// needs a removal there as well.
		StateEvents.sourceEvent.addListener(this.checkSourceTask, 1);
		CanbusFactory.addToQueueI(this.hideTask);
		StateEvents.retryEvent.addListener(this.dismissTask, 1);
		CommandEvents.syncEvent.addListener(this.syncTask, 1);
		StateEvents.panelEvent.addListener(this.refreshTask, 1);
		// Any mode other than 1 or 2 sends no extra frame.
		switch (mode) {
			case 1: {
				CommandSender.send(227, -117, 1, 1);
				break;
			}
			case 2: {
				CommandSender.send(227, -117, 1, 0);
				break;
			}
		}
	}

	@Override
	public void onRelease() {
		// dismissTask is removed before retryTask is cancelled, so no retry event can post
		// retryTask again after the cancel.
		StateEvents.retryEvent.removeListener(this.dismissTask);
		BusSender.cancel(this.retryTask);
		StateEvents.sourceEvent.removeListener(this.checkSourceTask);
		CommandEvents.syncEvent.removeListener(this.syncTask);
		CanbusFactory.removeFromQueueI(this.hideTask);
		StateEvents.panelEvent.removeListener(this.refreshTask);
	}

	/**
	 * Pushes only the single slot lowIdx, with its current value from CanBusState.slotValues. An
	 * index outside 0 to 146 sends nothing.
	 */
	@Override
	public void registerCallbackWithMask(final BusBuffer callback, final int lowIdx, final int highIdx) {
		if (lowIdx >= 0 && lowIdx < 147) {
			CanProtocol.sendSlot(callback, lowIdx, CanBusState.slotValues[lowIdx]);
		}
	}

	/**
	 * Integer division by 3. For example, 30 gives 10, 45 gives 15 and 255 gives 85. A raw 0
	 * returns 15, the same as a raw 45.
	 */
	public final int scaleValue(final int rawVal) {
		final int scaled = rawVal * 10 / 30;
		if (rawVal == 0) {
			return 15;
		}
		return scaled;
	}

	/**
	 * The slot is cast to byte, so only its low 8 bits reach the frame.
	 */
	public final void sendAckCode(final int slot) {
		CommandSender.send(227, 0xc6, 2, 164, (byte) slot);
	}

	/**
	 * Panel keys 1 and 2 share ack code 27. Any key not listed, including 8 and 9, sends ack code
	 * 2.
	 */
	public final void sendPanelKey(final int arg) {
		switch (arg) {
			case 18: {
				this.sendAckCode(12);
				break;
			}
			case 1:
			case 2: {
				this.sendAckCode(27);
				break;
			}
			case 3: {
				this.sendAckCode(10);
				break;
			}
			case 4: {
				this.sendAckCode(5);
				break;
			}
			case 5: {
				this.sendAckCode(6);
				break;
			}
			case 6: {
				this.sendAckCode(4);
				break;
			}
			case 7: {
				this.sendAckCode(8);
				break;
			}
			case 10: {
				this.sendAckCode(14);
				break;
			}
			case 11: {
				this.sendAckCode(11);
				break;
			}
			case 12: {
				this.sendAckCode(18);
				break;
			}
			case 13: {
				this.sendAckCode(22);
				break;
			}
			default: {
				this.sendAckCode(2);
				break;
			}
		}
	}

	/**
	 * val runs from 0 to 9 when called from parseFrame. Source 4 with val 0, and source 1 with val
	 * 0, 7, 8 or 9, match no branch and do nothing. Sources not tested here do nothing at all.
	 */
	public void handleMenuItem(final int val) {
		if (SourceState.currentSource == 8 || SourceState.currentSource == 9) {
			AirControl.sendMenuSelect(37, SourceState.currentSource, 8, val);
			return;
		}
		if (SourceState.currentSource == 4 && val > 0) {
			// The playlist index is zero-based, so menu item 1 selects entry 0.
			PlaylistManager.instance.selectItem(val - 1);
			return;
		}
		if (SourceState.currentSource == 1 && val > 0 && val < 7) {
			RadioPresets.selectPreset(val);
			return;
		}
		if (SourceState.currentSource == 2) {
			// The phone key is val plus 2. For example, 0 gives key 2 and 9 gives key 11.
			switch (val) {
				case 0: {
					PhoneManager.instance.pressKey(2);
					return;
				}
				case 1: {
					PhoneManager.instance.pressKey(3);
					return;
				}
				case 2: {
					PhoneManager.instance.pressKey(4);
					return;
				}
				case 3: {
					PhoneManager.instance.pressKey(5);
					return;
				}
				case 4: {
					PhoneManager.instance.pressKey(6);
					return;
				}
				case 5: {
					PhoneManager.instance.pressKey(7);
					return;
				}
				case 6: {
					PhoneManager.instance.pressKey(8);
					return;
				}
				case 7: {
					PhoneManager.instance.pressKey(9);
					return;
				}
				case 8: {
					PhoneManager.instance.pressKey(10);
					return;
				}
				case 9: {
					PhoneManager.instance.pressKey(11);
					return;
				}
			}
		} else if (SourceState.currentSource == 12 || SourceState.currentSource == 13) {
			// The third byte is val plus 13. For example, 0 gives 13 and 9 gives 22.
			switch (val) {
				case 0: {
					this.sendRaw(0xc6, 161, 13);
					return;
				}
				case 1: {
					this.sendRaw(0xc6, 161, 14);
					return;
				}
				case 2: {
					this.sendRaw(0xc6, 161, 15);
					return;
				}
				case 3: {
					this.sendRaw(0xc6, 161, 16);
					return;
				}
				case 4: {
					this.sendRaw(0xc6, 161, 17);
					return;
				}
				case 5: {
					this.sendRaw(0xc6, 161, 18);
					return;
				}
				case 6: {
					this.sendRaw(0xc6, 161, 19);
					return;
				}
				case 7: {
					this.sendRaw(0xc6, 161, 20);
					return;
				}
				case 8: {
					this.sendRaw(0xc6, 161, 21);
					return;
				}
				case 9: {
					this.sendRaw(0xc6, 161, 22);
					return;
				}
			}
		}
	}

	/**
	 * Always a two-byte payload. The command and both data values are cast to byte, so 0xc6 goes
	 * out with the same bit pattern as the signed value -58.
	 */
	public final void sendRaw(final int command, final int dev, final int param) {
		CommandSender.send(227, (byte) command, 2, (byte) dev, (byte) param);
	}

	/**
	 * This goes through sendValues kind 1, so the frame uses command 0xc6. A RemoteException is
	 * printed and dropped.
	 */
	public final void sendEventSafely(final int eventId, final int eventParam) {
		try {
			this.sendValues(1, new int[]{eventId, eventParam}, null, null);
		} catch (RemoteException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Kinds 0, 2 and 1 select commands 0x90, 0x84 and 0xc6, and any other kind sends nothing. The
	 * ints array must hold at least two elements.
	 */
	@Override
	public void sendValues(final int kind, final int[] ints, final float[] floats, final String[] strings) throws RemoteException {
		switch (kind) {
			case 0: {
				this.sendRaw(0x90, ints[0], ints[1]);
				break;
			}
			case 2: {
				this.sendRaw(0x84, ints[0], ints[1]);
				break;
			}
			case 1: {
				this.sendRaw(0xc6, ints[0], ints[1]);
				break;
			}
		}
	}

	/**
	 * buf[off] picks the frame type and the payload starts at off+2; byte off+1 is never read.
	 * Apart from types 48 and 81, no case checks len before reading the fixed offsets it uses.
	 */
	@Override
	public void parseFrame(final byte[] buf, final int off, final int len) {
		switch (buf[off]) {
			case 40: {
				final byte mask = buf[off + 2];
				break;
			}
			case 102: {
				// Passes the two payload bytes unchanged, as signed values.
				CanbusFactory.updateStatus(buf[off + 2], buf[off + 3], false, 4600);
				break;
			}
			case 120: {
				CanbusFactory.sendParam(107, buf[off + 2]);
				CanbusFactory.sendParam(108, buf[off + 3]);
				CanbusFactory.sendParam(109, buf[off + 4]);
				break;
			}
			// Acts only when byte 2 changes. A change to 4 sends key 13 with argument 0 and then
			// argument 1. Repeated frames with the same value are ignored.
			case 121: {
				if (this.lastState != buf[off + 2]) {
					if (buf[off + 2] == 4) {
						BusSender.sendKey(13, 0);
						BusSender.sendKey(13, 1);
					}
					this.lastState = buf[off + 2];
				}
				break;
			}
			// Subcommand frame: byte 2 selects the action and byte 3 (param) is tested against
			// zero by most cases. Every branch returns, so control never reaches case 33.
			case 32: {
				final byte subCmd = buf[off + 2];
				final byte param = buf[off + 3];
				switch (subCmd) {
					case 61: {
						AppUtils.pressMute();
						return;
					}
					case 86: {
						if (param == 0 && SourceState.currentSource == 1) {
							RadioControl.instance.setBand(2);
						}
						return;
					}
					// When enabled and on source 12, the frame goes out for any param. Otherwise a
					// nonzero param sends key 3 with argument 0 and a zero param sends argument 1.
					case 82: {
						if (CanBusState.isEnabled()) {
							if (SourceState.currentSource == 12) {
								CommandSender.send(227, 198, 2, 161, 9);
								return;
							}
							if (param != 0) {
								BusSender.sendKey(3, 0);
								return;
							}
							BusSender.sendKey(3, 1);
						}
						return;
					}
					// Unlike subcommand 82, source 12 sends its frame only when param is zero.
					case 83: {
						if (CanBusState.isEnabled()) {
							if (SourceState.currentSource == 12) {
								if (param == 0) {
									CommandSender.send(227, 198, 2, 161, 9);
								}
								return;
							}
							if (param != 0) {
								BusSender.sendKey(4, 0);
								return;
							}
							BusSender.sendKey(4, 1);
						}
						return;
					}
					// Both tests read byte 3, so the action runs only when param is zero. The
					// target depends on the source: 12 sends a 0xc6 event, 1 drives the radio, and
					// anything else goes to AirControl.
					case 14: {
						if ((buf[off + 3] & 0xFF) == 0x0 && param == 0) {
							if (SourceState.currentSource == 12) {
								this.sendEventSafely(161, 10);
							} else if (SourceState.currentSource == 1) {
								RadioControl.instance.nextStation();
							} else {
								AirControl.nextTrack();
							}
						}
						return;
					}
					case 15: {
						if ((buf[off + 3] & 0xFF) == 0x0 && param == 0) {
							if (SourceState.currentSource == 12) {
								this.sendEventSafely(161, 11);
							} else if (SourceState.currentSource == 1) {
								RadioControl.instance.prevStation();
							} else {
								AirControl.prevTrack();
							}
						}
						return;
					}
					case 16: {
						if (param != 0) {
							return;
						}
						if (SourceState.currentSource == 12) {
							this.sendEventSafely(161, 25);
						} else if (SourceState.currentSource == 1) {
							RadioControl.instance.seekUp();
						} else {
							AirControl.seekUp();
						}
						return;
					}
					case 17: {
						if (param != 0) {
							return;
						}
						if (SourceState.currentSource == 12) {
							this.sendEventSafely(161, 26);
						} else if (SourceState.currentSource == 1) {
							RadioControl.instance.seekDown();
						} else {
							AirControl.seekDown();
						}
						return;
					}
					case 18: {
						if (param != 0) {
							return;
						}
						if (SourceState.currentSource == 12) {
							this.sendEventSafely(161, 10);
						} else if (SourceState.currentSource == 1) {
							RadioControl.instance.select();
						} else {
							AirControl.playPause();
						}
						return;
					}
					// The menu index is the subcommand minus 32. For example, subcommand 35 calls
					// handleMenuItem(3).
					case 32:
					case 33:
					case 34:
					case 35:
					case 36:
					case 37:
					case 38:
					case 39:
					case 40:
					case 41: {
						if (param != 0) {
							return;
						}
						this.handleMenuItem((buf[off + 2] & 0xFF) - 32);
						return;
					}
					// In source 2 these map to phone keys 13 and 14. In sources 12 and 13 they
					// send third bytes 23 and 24.
					case 42: {
						if (SourceState.currentSource == 2) {
							if (param == 0) {
								PhoneManager.instance.pressKey(13);
							}
							return;
						}
						if ((SourceState.currentSource == 12 || SourceState.currentSource == 13) && param == 0) {
							this.sendRaw(0xc6, 161, 23);
						}
						return;
					}
					case 43: {
						if (SourceState.currentSource == 2) {
							if (param == 0) {
								PhoneManager.instance.pressKey(14);
							}
							return;
						}
						if ((SourceState.currentSource == 12 || SourceState.currentSource == 13) && param == 0) {
							this.sendRaw(0xc6, 161, 24);
						}
						return;
					}
					// Mirrors a press or release onto key 21: a nonzero param sends argument 0 and
					// zero sends argument 1. Subcommand 72 does the same for key 29.
					case 52: {
						if (CanBusState.isEnabled()) {
							if (param != 0) {
								BusSender.sendKey(21, 0);
							} else {
								BusSender.sendKey(21, 1);
							}
						}
						return;
					}
					case 53: {
						AppUtils.pressHome();
						return;
					}
					case 54: {
						AppUtils.pressBack();
						return;
					}
					case 55: {
						DeviceActions.perform();
						return;
					}
					case 56: {
						AppUtils.pressNavi();
						return;
					}
					case 57: {
						AppUtils.pressMenu();
						return;
					}
					case 72: {
						if (CanBusState.isEnabled()) {
							if (param != 0) {
								BusSender.sendKey(29, 0);
							} else {
								BusSender.sendKey(29, 1);
							}
						}
						return;
					}
					// Subcommands 73 to 76 act on a zero byte 3 only. Sources 12 and 13 get a 0xc6
					// frame, and every other source goes to AirControl.
					case 73: {
						if (CanBusState.isEnabled() && (buf[off + 3] & 0xFF) == 0) {
							if (SourceState.currentSource != 12 && SourceState.currentSource != 13) {
								AirControl.seekUp();
							} else {
								CommandSender.send(227, 198, 2, 161, 25);
							}
						}
						return;
					}
					case 74: {
						if (CanBusState.isEnabled() && (buf[off + 3] & 0xFF) == 0) {
							if (SourceState.currentSource != 12 && SourceState.currentSource != 13) {
								AirControl.seekDown();
							} else {
								CommandSender.send(227, 198, 2, 161, 26);
							}
						}
						return;
					}
					case 75: {
						if (CanBusState.isEnabled() && (buf[off + 3] & 0xFF) == 0) {
							if (SourceState.currentSource != 12 && SourceState.currentSource != 13) {
								AirControl.nextTrack();
							} else {
								CommandSender.send(227, 198, 2, 161, 10);
							}
						}
						return;
					}
					case 76: {
						if (CanBusState.isEnabled() && (buf[off + 3] & 0xFF) == 0) {
							if (SourceState.currentSource != 12 && SourceState.currentSource != 13) {
								AirControl.prevTrack();
							} else {
								CommandSender.send(227, 198, 2, 161, 11);
							}
						}
						return;
					}
					// Subcommands 92 to 95 send third bytes 28 to 31. They do so only when param
					// is zero and the app's own package is in front.
					case 92: {
						if (param == 0 && AppUtils.getTopPackageName().equals("com.valdetra.canbus")) {
							this.sendRaw(0xc6, 161, 28);
						}
						return;
					}
					case 93: {
						if (param == 0 && AppUtils.getTopPackageName().equals("com.valdetra.canbus")) {
							this.sendRaw(0xc6, 161, 29);
						}
						return;
					}
					case 94: {
						if (param == 0 && AppUtils.getTopPackageName().equals("com.valdetra.canbus")) {
							this.sendRaw(0xc6, 161, 30);
						}
						return;
					}
					case 95: {
						if (param == 0 && AppUtils.getTopPackageName().equals("com.valdetra.canbus")) {
							this.sendRaw(0xc6, 161, 31);
						}
						return;
					}
					// If no row matches, i ends equal to keyTable.length. Worked example: a frame
					// with code 0x18 and byte 1 finds row 10, stores tableIndex 10 and sends key
					// 0xd with argument 0. A later frame with byte 0 sends key 0xd with argument 1
					// and sets tableIndex to 255. The release uses the stored row, not the release
					// frame's own code.
					default: {
						if (CanBusState.isEnabled()) {
							final int val13 = buf[off + 2];
							final int val14 = buf[off + 3];
							int i = 0;
							final int val15 = val13 & 0xFF;
							while (i < this.keyTable.length) {
								if (val15 != this.keyTable[i][0]) {
									++i;
								} else {
									if (val15 != 0) {
										this.tableIndex = i;
									}
									break;
								}
							}
							// codes 3 and 4 depend on the phone state, the others are sent as press and release from the key table
							if (val15 == 3) {
								if ((val14 & 0xFF) == 0x1) {
									// Call states 3, 4 and 5 turn code 3 into key 26; any other
									// state gives key 4. Only byte value 1 triggers this; other
									// values of byte 3 do nothing for codes 3 and 4.
									if (PhoneManager.callState != 3 && PhoneManager.callState != 4 && PhoneManager.callState != 5) {
										BusSender.sendKey(4, 0);
										BusSender.sendKey(4, 1);
									} else {
										BusSender.sendKey(26, 0);
										BusSender.sendKey(26, 1);
									}
								}
							} else if (val15 == 4) {
								if ((val14 & 0xFF) == 0x1) {
									// Only call state 4 turns code 4 into key 18; any other state
									// gives key 3.
									if (PhoneManager.callState != 4) {
										BusSender.sendKey(3, 0);
										BusSender.sendKey(3, 1);
									} else {
										BusSender.sendKey(18, 0);
										BusSender.sendKey(18, 1);
									}
								}
							} else if ((val14 & 0xFF) != 0x0) {
								if (i < this.keyTable.length) {
									BusSender.sendKey(this.keyTable[i][1], 0);
								}
							} else {
								if (this.tableIndex < this.keyTable.length && this.tableIndex != 255) {
									BusSender.sendKey(this.keyTable[this.tableIndex][1], 1);
								}
								this.tableIndex = 255;
							}
						}
						return;
					}
				}
			}
			// Climate frame: bits 7 to 1 of byte 2 feed params 10, 11, 12, 16, 13, 14 and 15 in
			// that order. Bits 7 to 5 of byte 3 feed params 18 to 20, and its low nibble feeds
			// param 21.
			case 33: {
				final int firstByte = buf[off + 2] & 0xFF;
				final int secondByte = buf[off + 3] & 0xFF;
				int leftTemp = buf[off + 4] & 0xFF;
				int rightTemp = buf[off + 5] & 0xFF;
				final int unitByte = buf[off + 6] & 0xFF;
				final int outsideByte = buf[off + 7] & 0xFF;
				CanbusFactory.sendParam(10, firstByte >> 7 & 1);
				CanbusFactory.sendParam(11, firstByte >> 6 & 1);
				CanbusFactory.sendParam(12, firstByte >> 5 & 1);
				CanbusFactory.sendParam(16, firstByte >> 4 & 1);
				CanbusFactory.sendParam(13, firstByte >> 3 & 1);
				CanbusFactory.sendParam(14, firstByte >> 2 & 1);
				CanbusFactory.sendParam(15, firstByte >> 1 & 1);
				CanbusFactory.sendParam(18, secondByte >> 7 & 1);
				CanbusFactory.sendParam(19, secondByte >> 6 & 1);
				CanbusFactory.sendParam(20, secondByte >> 5 & 1);
				CanbusFactory.sendParam(21, secondByte & 0xF);
				final int fahrenheit = unitByte >> 6 & 1;
				CanbusFactory.sendParam(37, new int[]{fahrenheit});
				// With the system property set, byte 5 becomes the left value and byte 4 the
				// right.
				if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
					leftTemp = buf[off + 5] & 0xFF;
					rightTemp = buf[off + 4] & 0xFF;
				}
				// -2 and -3 mark the low and high limits, -1 an invalid value
				if (fahrenheit == 1) {
					// Fahrenheit example: 140 gives (140 - 120) / 2 + 60 = 70. The range 121 to
					// 170 gives 60 to 85, and 121 rounds down to 60.
					switch (leftTemp) {
						case 119: {
							CanbusFactory.sendParam(27, 0xFFFFFFFE);
							break;
						}
						case 171: {
							CanbusFactory.sendParam(27, 0xFFFFFFFD);
							break;
						}
						default: {
							if (leftTemp > 119 && leftTemp < 171) {
								CanbusFactory.sendParam(27, new int[]{(leftTemp - 120) / 2 + 60});
							} else {
								CanbusFactory.sendParam(27, 0xFFFFFFFF);
							}
							break;
						}
					}
					switch (rightTemp) {
						case 119: {
							CanbusFactory.sendParam(28, 0xFFFFFFFE);
							break;
						}
						case 171: {
							CanbusFactory.sendParam(28, 0xFFFFFFFD);
							break;
						}
						default: {
							if (rightTemp >= 119 && rightTemp <= 171) {
								CanbusFactory.sendParam(28, new int[]{(rightTemp - 120) / 2 + 60});
							} else {
								CanbusFactory.sendParam(28, 0xFFFFFFFF);
							}
							break;
						}
					}
				} else {
					// Celsius example: 40 gives (40 - 31) * 5 + 155 = 200. The range 31 to 59
					// gives 155 to 295 in steps of 5.
					switch (leftTemp) {
						case 0: {
							CanbusFactory.sendParam(27, 0xFFFFFFFE);
							break;
						}
						case 127: {
							CanbusFactory.sendParam(27, 0xFFFFFFFD);
							break;
						}
						default: {
							if (leftTemp >= 31 && leftTemp <= 59) {
								CanbusFactory.sendParam(27, (leftTemp - 31) * 5 + 155);
							} else {
								CanbusFactory.sendParam(27, 0xFFFFFFFF);
							}
							break;
						}
					}
					switch (rightTemp) {
						case 0: {
							CanbusFactory.sendParam(28, 0xFFFFFFFE);
							break;
						}
						case 127: {
							CanbusFactory.sendParam(28, 0xFFFFFFFD);
							break;
						}
						default: {
							if (rightTemp >= 31 && rightTemp <= 59) {
								CanbusFactory.sendParam(28, (rightTemp - 31) * 5 + 155);
							} else {
								CanbusFactory.sendParam(28, 0xFFFFFFFF);
							}
							break;
						}
					}
				}
				CanbusFactory.sendParam(53, unitByte >> 2 & 0x1);
				// The byte is masked to 0 to 255, so a nonzero byte sends byte * 10 + 1000; for
				// example, 25 gives 1250. A zero byte sends 0.
				final int outsideTemp = outsideByte * 10 + 1000;
				if (outsideByte == 0) {
					AirControl.setOutsideTemp(0);
					break;
				}
				AirControl.setOutsideTemp((0x8000 & outsideByte) != 0 ? -~(outsideByte - 1) * 10 + 1000 : outsideTemp);
				break;
			}
			// Each of the four front distances passes through scaleValue before it is published.
			case 34: {
				if (CanBusState.isEnabled()) {
					AirControl.setFrontRadarLeft(this.scaleValue(buf[off + 2] & 0xFF));
					AirControl.setFrontRadarMidLeft(this.scaleValue(buf[off + 3] & 0xFF));
					AirControl.setFrontRadarMidRight(this.scaleValue(buf[off + 4] & 0xFF));
					AirControl.setFrontRadarRight(this.scaleValue(buf[off + 5] & 0xFF));
				}
				break;
			}
			// All four rear distances at zero hide the radar. Any change from the stored values
			// while screenState is 0 shows it, sets hideFlag to 4 and posts the hide task. The
			// stored values are updated after the comparison, so an identical next frame does not
			// show the radar again.
			case 35: {
				if (CanBusState.isEnabled()) {
					final int fl_w = buf[off + 2] & 0xFF;
					final int fr_w = buf[off + 3] & 0xFF;
					final int rl_w = buf[off + 4] & 0xFF;
					final int rr_w = buf[off + 5] & 0xFF;
					if (fl_w == 0 && fr_w == 0 && rl_w == 0 && rr_w == 0) {
						AirControl.showRadar(0);
					} else if ((RadarState.fl_w != fl_w || RadarState.fr_w != fr_w || RadarState.rl_w != rl_w || RadarState.rr_w != rr_w) && SourceState.screenState == 0) {
						AirControl.showRadar(1);
						RadarState.hideFlag = 4;
						BusSender.post(RadarState.hideTask);
					}
					RadarState.fl_w = fl_w;
					RadarState.fr_w = fr_w;
					RadarState.rl_w = rl_w;
					RadarState.rr_w = rr_w;
					AirControl.setRadarFl(this.scaleValue(buf[off + 2] & 0xFF));
					AirControl.setRadarFr(this.scaleValue(buf[off + 3] & 0xFF));
					AirControl.setRadarRl(this.scaleValue(buf[off + 4] & 0xFF));
					AirControl.setRadarRr(this.scaleValue(buf[off + 5] & 0xFF));
				}
				break;
			}
			// doorSwap chooses which of bits 7 and 6 goes to params 1 and 2. Byte 3 is not read.
			// Multi-bit fields are masked after the shift, so a negative byte still yields the
			// right bits.
			case 36: {
				final byte doorByte = buf[off + 2];
				final byte thirdByte = buf[off + 4];
				final byte fourthByte = buf[off + 5];
				final byte fifthByte = buf[off + 6];
				if (CanBusState.doorSwap == 1) {
					CanbusFactory.sendParam(1, doorByte >> 7 & 1);
					CanbusFactory.sendParam(2, doorByte >> 6 & 1);
				} else {
					CanbusFactory.sendParam(1, doorByte >> 6 & 1);
					CanbusFactory.sendParam(2, doorByte >> 7 & 1);
				}
				CanbusFactory.sendParam(4, doorByte >> 5 & 1);
				CanbusFactory.sendParam(3, doorByte >> 4 & 1);
				CanbusFactory.sendParam(5, doorByte >> 3 & 1);
				CanbusFactory.sendParam(119, thirdByte >> 7 & 1);
				CanbusFactory.sendParam(120, thirdByte >> 4 & 7);
				CanbusFactory.sendParam(117, thirdByte >> 3 & 1);
				CanbusFactory.sendParam(116, thirdByte >> 2 & 1);
				CanbusFactory.sendParam(121, thirdByte >> 1 & 1);
				CanbusFactory.sendParam(115, thirdByte >> 0 & 1);
				CanbusFactory.sendParam(118, fourthByte >> 7 & 1);
				CanbusFactory.sendParam(125, fourthByte >> 0 & 7);
				CanbusFactory.sendParam(126, fourthByte >> 3 & 7);
				CanbusFactory.sendParam(127, fifthByte >> 0 & 0x3F);
				CanbusFactory.sendParam(128, fifthByte >> 7 & 1);
				break;
			}
			// Each value is big-endian from two bytes. For example, 0x01 and 0x2C give 300. Bytes
			// 4 and 5 go to 135, and bytes 6 and 7 go to 134.
			case 47: {
				CanbusFactory.sendParam(133, buf[off + 2] << 8 & 0xFF00 | (buf[off + 3] & 0xFF));
				CanbusFactory.sendParam(135, buf[off + 4] << 8 & 0xFF00 | (buf[off + 5] & 0xFF));
				CanbusFactory.sendParam(134, buf[off + 6] << 8 & 0xFF00 | (buf[off + 7] & 0xFF));
				CanbusFactory.sendParam(136, new int[]{buf[off + 9] & 0xFF | 0xFF00 & buf[off + 8] << 8});
				break;
			}
			case 48: {
				// len counts from off, so the text covers len - 2 bytes after the type bytes. It
				// is decoded with the platform default charset.
				CanbusFactory.sendText(new String(buf, off + 2, len - 2));
				break;
			}
			// Bytes 2 to 4 each split into a high and a low nibble, spread over params 139 to 144.
			case 49: {
				CanbusFactory.sendParam(139, new int[]{buf[off + 2] >> 4 & 0xF});
				CanbusFactory.sendParam(140, buf[off + 2] >> 0 & 0xF);
				CanbusFactory.sendParam(142, new int[]{buf[off + 3] >> 4 & 0xF});
				CanbusFactory.sendParam(144, buf[off + 3] >> 0 & 0xF);
				CanbusFactory.sendParam(143, new int[]{buf[off + 4] >> 4 & 0xF});
				CanbusFactory.sendParam(141, buf[off + 4] >> 0 & 0xF);
				CanbusFactory.sendParam(145, buf[off + 5] & 0xFF);
				CanbusFactory.sendParam(146, buf[off + 6] >> 0 & 1);
				break;
			}
			// The six bytes are copied without masking, so values above 0x7F arrive negative.
			case 80: {
				final int paramCount = 6;
				final int[] intVal = new int[paramCount];
				for (int k = 0; k < paramCount; ++k) {
					intVal[k] = buf[off + 2 + k];
				}
				CanProtocol.updateSlot(CanBusState.widgetSlots, 0x69, intVal);
				break;
			}
			// The slot gets bytes 2, 4 and 5, while the text callback also gets byte 3. Characters
			// are big-endian pairs starting at off+6; for example, 0x00 and 0x41 give 'A'. The
			// loop stops before off+len-1, so an odd trailing byte is skipped. Any exception while
			// building or sending is printed and the frame is dropped.
			case 81: {
				CanProtocol.updateSlot(CanBusState.widgetSlots, 0x63, new int[]{buf[off + 2] & 0xFF, buf[off + 4] & 0xFF, buf[off + 5] & 0xFF});
				try {
					StringBuilder text = new StringBuilder();
					for (int pos = off + 6, end = off + len - 1; pos < end; pos += 2) {
						text.append((char) (buf[pos + 1] & 0xFF | buf[pos] << 8));
					}
					CanbusFactory.sendIntArrayString(100, new int[]{buf[off + 2] & 0xFF, buf[off + 3] & 0xFF, buf[off + 4] & 0xFF}, text.toString());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			}
			case 82: {
				// Hours, minutes and seconds become total seconds. For example, 1, 30 and 15 give
				// (60 + 30) * 60 + 15 = 5415.
				CanbusFactory.sendParam(101, ((buf[off + 2] & 0xFF) * 60 + buf[off + 3]) * 60 + buf[off + 4]);
				break;
			}
			case 83: {
				// Byte 2 is not read. For example, bytes 3 and 4 of 2 and 5 give 125.
				CanbusFactory.sendParam(106, buf[off + 3] * 60 + buf[off + 4]);
				break;
			}
			case 104: {
				// Little-endian: byte 2 is the low byte and byte 3 the high byte. The same value
				// goes to both 114 and 0x408; case 106 does the same for 113 and 0x407.
				CanbusFactory.sendParam(114, new int[]{(buf[off + 2] & 0xFF) + (buf[off + 3] << 8 & 0xFF00)});
				CanbusFactory.sendParam(0x408, (buf[off + 2] & 0xFF) + (buf[off + 3] << 8 & 0xFF00));
				break;
			}
			case 105: {
				final byte prefix = buf[off + 2];
				final byte mode = buf[off + 3];
				CanbusFactory.sendParam(129, (prefix & 0xFF));
				CanbusFactory.sendParam(130, (mode & 0xF));
				break;
			}
			case 106: {
				CanbusFactory.sendParam(113, new int[]{(buf[off + 2] & 0xFF) + (buf[off + 3] << 8 & 0xFF00)});
				CanbusFactory.sendParam(0x407, (buf[off + 2] & 0xFF) + (buf[off + 3] << 8 & 0xFF00));
				break;
			}
			case 107: {
				// Byte 2 holds four 2-bit fields, from the low bits upward, published as params 29
				// to 32.
				CanbusFactory.sendParam(29, (buf[off + 2] & 0x3));
				CanbusFactory.sendParam(30, (buf[off + 2] >> 2 & 0x3));
				CanbusFactory.sendParam(31, (buf[off + 2] >> 4 & 0x3));
				CanbusFactory.sendParam(32, (buf[off + 2] >> 6 & 0x3));
				CanbusFactory.sendParam(65, (buf[off + 3] & 0x1));
				CanbusFactory.sendParam(67, buf[off + 4] >> 7 & 0x1);
				CanbusFactory.sendParam(42, buf[off + 4] >> 6 & 0x1);
				CanbusFactory.sendParam(44, buf[off + 4] >> 0 & 0xF);
				CanbusFactory.sendParam(56, buf[off + 5] >> 6 & 0x3);
				CanbusFactory.sendParam(40, buf[off + 5] & 0x3F);
				break;
			}
			case 108: {
				final byte one = buf[off + 2];
				final byte two = buf[off + 3];
				final byte three = buf[off + 4];
				final byte four = buf[off + 5];
				final byte five = buf[off + 6];
				final byte six = buf[off + 7];
				final byte seven = buf[off + 8];
				final byte eight2 = buf[off + 9];
				final byte eight = buf[off + 10];
				final byte nine = buf[off + 11];
				final byte ten = buf[off + 12];
				final byte eleven = buf[off + 13];
				// Low nibbles of successive bytes are packed at shifts of 4 up to 20, with byte 2
				// in the lowest bits. For example, byte 2 set to 0x03, byte 3 set to 0x01 and the
				// rest zero gives 0x13.
				CanbusFactory.sendParam(131, ((two & 0xF) << 4) | (one | (three & 0xF) << 8) | (four & 0xF) << 12 | (five & 0xF) << 16 | (ten & 0xF) << 20);
				CanbusFactory.sendParam(132, (eleven & 0xF) << 20 | ((seven & 0xF) << 4 | six | (eight2 & 0xF) << 8 | (eight & 0xF) << 12 | (nine & 0xF) << 16));
				break;
			}
		}
	}
}

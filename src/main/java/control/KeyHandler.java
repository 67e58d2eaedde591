/*
 * Turns key events, with action 0 for a press and 1 for a release, into host actions. handleKey
 * filters each event by lock, key restriction, source and power state, and lifts mute and overlay
 * on a press. It lets a raw hook and the long-press tracker swallow the event, then switches on
 * the key code to one handler per key. Most handlers first offer the event to their own KeyHook
 * and act on the press alone, by injecting another key code, calling HostControl or Actions, or
 * stepping the active source. The volume keys start a self-reposting Runnable on press that only
 * their release removes.
 */
package control;

import android.util.Log;

import common.Actions;
import common.ArrayUtil;
import common.HandlerUtil;
import common.KeyHook;
import common.MainHandler;
import common.MathUtil;

import core.Logger;
import core.Utils;

import device.DeviceInfo;

import host.HostControl;
import host.HostState;

import keys.KeyInjector;
import keys.LongPressTracker;

import lock.LockState;

import module.sound.AudioDevice;

import phone.PhoneState;

import platform.PlatformConfig;

import remote.RemoteModule;

import sound.SoundDevice;
import app.sound.SoundManager;

import sourcefour.SourceFour;

import sourceone.SourceOne;
import sourceone.SourceOneState;

import sourcesix.SourceSix;

import sourcethree.SourceThree;

public class KeyHandler {
    /** Repeats the volume-up step while the key is held. */
    public static final Runnable VOLUME_UP_REPEAT = new Runnable() {
        @Override
        public void run() {
            // After each step the runnable posts itself again, so it keeps stepping until it is
            // removed from the main handler. onKey227 posts the first repeat 500 ms after the
            // press; later repeats are 100 ms apart, or 250 ms when the platform type is 2 and the
            // model is 53. Held for one second, that gives steps at 0, 500, 600, 700, 800, 900 and
            // 1000 ms, seven in all, against four (0, 500, 750, 1000) on that platform and model.
            HostControl.volumeUp();
            if (PlatformConfig.getPlatformType() == 2 && DeviceInfo.model == 53) {
                MainHandler.get().postDelayed(this, 250L);
            } else {
                MainHandler.get().postDelayed(this, 100L);
            }
        }
    };
    /** Repeats the volume-down step while the key is held. */
    public static final Runnable VOLUME_DOWN_REPEAT = new Runnable() {
        @Override
        public void run() {
            // Same timing as the up repeat; onKey228 starts it, and a release of key 228 stops it,
            // whether or not the device is locked.
            HostControl.volumeDown();
            if (PlatformConfig.getPlatformType() == 2 && DeviceInfo.model == 53) {
                MainHandler.get().postDelayed(this, 250L);
            } else {
                MainHandler.get().postDelayed(this, 100L);
            }
        }
    };

    // In every handler: a hook that handles the press consumes it; releases (action 1) still fall through.

    public static void onExtraKey(int action) {
        // The hook sees both press and release; only a press it did not consume injects key code
        // 528.
        KeyHook hook = KeyHooks.extraHook;
        if (hook != null && hook.intercept(action, null, null, null, null) && action != 1) {
            return;
        }
        if (action == 0) {
            KeyInjector.getInstance().inject(528);
        }
    }

    public static void onExtraAction(int action) {
        // This uses the same hook, called with the same arguments, as onExtraKey, so the hook
        // cannot tell the two handlers apart from its arguments alone. A press it did not consume
        // runs Actions.handleExtraAction.
        KeyHook hook = KeyHooks.extraHook;
        if (hook != null && hook.intercept(action, null, null, null, null) && action != 1) {
            return;
        }
        if (action == 0) {
            Actions.handleExtraAction();
        }
    }

    public static void onKey228(int action) {
        KeyHook hook = KeyHooks.key228Hook;
        if (hook != null && hook.intercept(action, null, null, null, null) && action != 1) {
            return;
        }
        // The first volume-down step happens at once on press, and the repeat only after 500 ms,
        // so a short tap changes the level by one step. The removal on release runs whatever the
        // hook did with the press.
        if (action == 0) {
            HostControl.volumeDown();
            HandlerUtil.postDelayed(MainHandler.get(), VOLUME_DOWN_REPEAT, 500L);
        } else if (action == 1) {
            HandlerUtil.remove(MainHandler.get(), VOLUME_DOWN_REPEAT);
        }
    }

    public static void onKey227(int action) {
        KeyHook hook = KeyHooks.key227Hook;
        if (hook != null && hook.intercept(action, null, null, null, null) && action != 1) {
            return;
        }
        // Mirrors onKey228 for volume up: one step at once, repeats from 500 ms, stopped by the
        // release.
        if (action == 0) {
            HostControl.volumeUp();
            HandlerUtil.postDelayed(MainHandler.get(), VOLUME_UP_REPEAT, 500L);
        } else if (action == 1) {
            HandlerUtil.remove(MainHandler.get(), VOLUME_UP_REPEAT);
        }
    }

    public static void onKey260(int action) {
        KeyHook hook = KeyHooks.key260Hook;
        if (hook != null && hook.intercept(action, null, null, null, null) && action != 1) {
            return;
        }
        // Both press and release are passed on, together with the key code 260.
        KeyHooks.key260Handler.handle(260, action);
    }

    public static void sendKeyOnRelease(int keyCode, int action) {
        // Acts only on release, injecting keyCode then, and ignores the press. A release that
        // LongPressTracker consumed in handleKey never arrives here.
        if (action == 1) {
            KeyInjector.getInstance().inject(keyCode);
        }
    }

    /** Dispatches a key event; action 0 is key down, 1 is key up. */
    public static void handleKey(int keyCode, int action) {
        // Each event is logged twice, to logcat and to Logger, before any filter, so events that
        // are dropped later still show up.
        Log.d("key", "keyCode = " + keyCode + " action = " + action);
        Logger.getInstance().log("keyCode = " + keyCode + " action = " + action);
        // While locked, every event is dropped; a volume key release still cancels its repeat.
        if (LockState.locked == 1) {
            // Only the repeat runnables are cancelled while locked, and nothing else runs; without
            // this, a volume key held across locking would keep stepping.
            if (action == 1 && keyCode == 227) {
                HandlerUtil.remove(MainHandler.get(), VOLUME_UP_REPEAT);
            } else if (action == 1 && keyCode == 228) {
                HandlerUtil.remove(MainHandler.get(), VOLUME_DOWN_REPEAT);
            }
            return;
        }
        // Under key restriction, presses of any key other than 243, 228, 227 and 220 are dropped,
        // but releases of all keys still pass on.
        if (HostState.keyRestriction == 1 && keyCode != 243 && keyCode != 228 && keyCode != 227 && keyCode != 220
                && action == 0) {
            return;
        }
        // While SourceOne is enabled and its state is 1, every press is dropped here; releases
        // continue.
        if (SourceOne.enabled && SourceOneState.getState() == 1 && action == 0) {
            return;
        }
        // For sound modes other than 0 and 1, any press that gets this far unmutes the current
        // SoundManager device when it is an AudioDevice.
        if (PlatformConfig.getSoundMode() != 0 && PlatformConfig.getSoundMode() != 1 && action == 0) {
            SoundDevice device = SoundManager.device;
            if (device != null && device instanceof AudioDevice) {
                ((AudioDevice) device).setMuted(false);
            }
        }
        // Any key press other than the mute key lifts the mute.
        if (action == 0 && keyCode != 252) {
            // Mute is lifted only while the power state is non-zero and muted is 1. Mute mode 0
            // lifts it on any such press, mode 1 on any key but 220, and any other mode keeps it;
            // for example, in mode 1 a press of 220 leaves the sound muted.
            if (HostState.powerState != 0 && HostState.muted == 1) {
                int muteMode = HostState.muteMode;
                if (muteMode == 1 && keyCode != 220) {
                    HostControl.setMute(0);
                } else if (muteMode == 0) {
                    HostControl.setMute(0);
                }
            }
            // An overlay state of 1 is reset to 0 by any press other than 252.
            if (HostState.overlayState == 1) {
                HostControl.setOverlayState(0);
            }
        }
        // The raw hook gets 0 as its action argument, with the real key code and action packed as
        // {keyCode, action}. It can swallow a press but not a release.
        KeyHook rawHook = KeyHooks.rawKeyHook;
        if (rawHook != null && rawHook.intercept(0, new int[]{keyCode, action}, null, null, null) && action != 1) {
            return;
        }
        // Unless the power state is exactly 1, only keys 220, 260, 227 and 228 go on, for both
        // press and release. This list differs from the restriction list above, which also lets
        // 243 through.
        if (HostState.powerState != 1 && keyCode != 220 && keyCode != 260 && keyCode != 227 && keyCode != 228) {
            return;
        }
        // A release that LongPressTracker reports as consumed never reaches the key handlers, so
        // none of the release handling below runs for it.
        if (action == 1 && LongPressTracker.getInstance().consumeRelease(keyCode)) {
            return;
        }
        // Each key code from 220 to 262 maps to one handler, and any other code is ignored. Keys
        // 233, 256 to 258, 261 and 262 inject a fixed key code on release, and keys 252 and 259
        // share toggleMute.
        switch (keyCode) {
            case 220:
                onKey220(action);
                break;
            case 221:
                onKey221(action);
                break;
            case 222:
                onKey222(action);
                break;
            case 223:
                onPreviousTrack(action);
                break;
            case 224:
                onNextTrack(action);
                break;
            case 225:
                onKey225(action);
                break;
            case 226:
                onKey226(action);
                break;
            case 227:
                onKey227(action);
                break;
            case 228:
                onKey228(action);
                break;
            case 229:
                onKey229(action);
                break;
            case 230:
                onKey230(action);
                break;
            case 231:
                onKey231(action);
                break;
            case 232:
                onKey232(action);
                break;
            case 233:
                sendKeyOnRelease(528, action);
                break;
            case 234:
                onKey234(action);
                break;
            case 235:
                onKey235(action);
                break;
            case 236:
                onPlayPause(action);
                break;
            case 237:
                onKey237(action);
                break;
            case 238:
                onKey238(action);
                break;
            case 239:
                onKey239(action);
                break;
            case 240:
                onKey240(action);
                break;
            case 241:
                onKey241(action);
                break;
            case 242:
                onKey242(action);
                break;
            case 243:
                onKey243(action);
                break;
            case 244:
            case 245:
            case 246:
            case 247:
            case 248:
            case 249:
            case 250:
                // Keys 244 to 250 act on release only. The key code is stored in
                // HostState.lastShortcutKey before trigger(), which leaves it in HostState for the
                // shortcut action.
                if (action != 1) {
                    return;
                }
                HostState.lastShortcutKey = keyCode;
                ShortcutAction.instance.trigger();
                break;
            case 251:
                onKey251(action);
                break;
            case 252:
                toggleMute(action);
                break;
            case 253:
                onKey253(action);
                break;
            case 254:
                onKey254(action);
                break;
            case 255:
                onKey255(action);
                break;
            case 256:
                sendKeyOnRelease(577, action);
                break;
            case 257:
                sendKeyOnRelease(572, action);
                break;
            case 258:
                sendKeyOnRelease(545, action);
                break;
            case 259:
                toggleMute(action);
                break;
            case 260:
                onKey260(action);
                break;
            case 261:
                sendKeyOnRelease(576, action);
                break;
            case 262:
                sendKeyOnRelease(5, action);
                break;
            default:
                break;
        }
    }

    public static void onKey230(int action) {
        KeyHook hook = KeyHooks.key230Hook;
        if (hook != null && hook.intercept(action, null, null, null, null) && action != 1) {
            return;
        }
        // A press runs Actions.handleKey230; a release does nothing beyond the hook.
        if (action == 0) {
            Actions.handleKey230();
        }
    }

    public static void onKey226(int action) {
        KeyHook hook = KeyHooks.key226Hook;
        if (hook != null && hook.intercept(action, null, null, null, null) && action != 1) {
            return;
        }
        // A press calls HostControl.handleKey226.
        if (action == 0) {
            HostControl.handleKey226();
        }
    }

    public static void onKey241(int action) {
        // No hook is consulted for this key. A press opens SourceOne when it is not open, and
        // otherwise steps it by -1.
        if (action == 0) {
            if (!Actions.isSourceOneOpen()) {
                Actions.openSourceOne();
            } else {
                SourceOne.instance.step(-1);
            }
        }
    }

    public static void toggleMute(int action) {
        KeyHook hook = KeyHooks.key252Hook;
        if (hook != null && hook.intercept(action, null, null, null, null) && action != 1) {
            return;
        }
        if (action == 0) {
            // Any muted value other than 0 counts as muted, so a press then sets mute to 0; a
            // value of 0 sets it to 1.
            if (HostState.muted == 0) {
                HostControl.setMute(1);
            } else {
                HostControl.setMute(0);
            }
        }
    }

    public static void onKey237(int action) {
        KeyHook hook = KeyHooks.key237Hook;
        if (hook != null && hook.intercept(action, null, null, null, null) && action != 1) {
            return;
        }
        if (action == 0) {
            // Call state 1 answers the call and 2 ends it; in any other state the press does
            // nothing.
            int callState = PhoneState.callState;
            if (callState == 1) {
                Actions.answerCall();
            } else if (callState == 2) {
                Actions.endCall();
            }
        }
    }

    public static void onKey234(int action) {
        KeyHook hook = KeyHooks.key234Hook;
        // Unlike most handlers, a consuming hook here swallows the release too; only a press
        // changes the preset.
        if (hook != null && hook.intercept(action, null, null, null, null)) {
            return;
        }
        if (action != 0) {
            return;
        }
        int[] presets;
        // Preset bank 0 picks primaryPresets, and any other value picks secondaryPresets.
        if (HostState.presetBank == 0) {
            presets = HostState.primaryPresets;
        } else {
            presets = HostState.secondaryPresets;
        }
        // The previous entry is at (index + length - 1) % length: with four presets and the
        // current one at index 2 that is (2 + 3) % 4 = 1, and from index 0 it is 3, the last. The
        // chosen value is clamped to 0..maxPreset before applyPreset. An empty array makes the %
        // throw ArithmeticException.
        int length = presets.length;
        // Step back one entry, wrapping around to the end.
        HostControl.applyPreset(MathUtil.clamp(
                presets[(ArrayUtil.indexOf(presets, HostState.currentPreset) + length - 1) % length], 0,
                HostState.maxPreset));
    }

    public static void onKey242(int action) {
        KeyHook hook = KeyHooks.key242Hook;
        if (hook != null && hook.intercept(action, null, null, null, null) && action != 1) {
            return;
        }
        // Both press and release go to key242Handler with the code 242.
        KeyHooks.key242Handler.handle(242, action);
    }

    public static void onKey231(int action) {
        KeyHook hook = KeyHooks.key231Hook;
        if (hook != null && hook.intercept(action, null, null, null, null) && action != 1) {
            return;
        }
        // Both press and release go to key231Handler with the code 231.
        KeyHooks.key231Handler.handle(231, action);
    }

    public static void onKey225(int action) {
        KeyHook hook = KeyHooks.key225Hook;
        if (hook != null && hook.intercept(action, null, null, null, null) && action != 1) {
            return;
        }
        // Both press and release go to key225Handler with the code 225.
        KeyHooks.key225Handler.handle(225, action);
    }

    public static void onKey229(int action) {
        KeyHook hook = KeyHooks.key229Hook;
        if (hook != null && hook.intercept(action, null, null, null, null) && action != 1) {
            return;
        }
        // A press calls HostControl.handleKey229.
        if (action == 0) {
            HostControl.handleKey229();
        }
    }

    public static void onKey222(int action) {
        KeyHook hook = KeyHooks.key222Hook;
        if (hook != null && hook.intercept(action, null, null, null, null) && action != 1) {
            return;
        }
        // A press calls HostControl.handleKey222.
        if (action == 0) {
            HostControl.handleKey222();
        }
    }

    public static void onKey232(int action) {
        KeyHook hook = KeyHooks.key232Hook;
        if (hook != null && hook.intercept(action, null, null, null, null) && action != 1) {
            return;
        }
        // A press calls HostControl.handleKey232.
        if (action == 0) {
            HostControl.handleKey232();
        }
    }

    public static void onKey221(int action) {
        KeyHook hook = KeyHooks.key221Hook;
        if (hook != null && hook.intercept(action, null, null, null, null) && action != 1) {
            return;
        }
        // Both press and release go to key221Handler with the code 221.
        KeyHooks.key221Handler.handle(221, action);
    }

    public static void onNextTrack(int action) {
        KeyHook hook = KeyHooks.key224Hook;
        if (hook != null && hook.intercept(action, null, null, null, null) && action != 1) {
            return;
        }
        // A press injects key code 87 through KeyInjector; nothing is injected on release.
        if (action == 0) {
            KeyInjector.getInstance().inject(87);
        }
    }

    public static void onKey243(int action) {
        KeyHook hook = KeyHooks.key243Hook;
        // This hook also swallows releases when it consumes them.
        if (hook != null && hook.intercept(action, null, null, null, null)) {
            return;
        }
        // Action 0 sends 1, and every other action sends 0, as the single int of message 1003, so
        // the remote side sees both press and release.
        int pressed = action == 0 ? 1 : 0;
        RemoteModule.getInstance().send(1003, new int[]{pressed}, null, null);
    }

    public static void onKey238(int action) {
        KeyHook hook = KeyHooks.key238Hook;
        if (hook != null && hook.intercept(action, null, null, null, null) && action != 1) {
            return;
        }
        // A press calls HostControl.handleKey238.
        if (action == 0) {
            HostControl.handleKey238();
        }
    }

    public static void onPlayPause(int action) {
        KeyHook hook = KeyHooks.key236Hook;
        if (hook != null && hook.intercept(action, null, null, null, null) && action != 1) {
            return;
        }
        // A press injects key code 85; nothing is injected on release.
        if (action == 0) {
            KeyInjector.getInstance().inject(85);
        }
    }

    public static void onKey220(int action) {
        KeyHook hook = KeyHooks.key220Hook;
        if (hook != null && hook.intercept(action, null, null, null, null) && action != 1) {
            return;
        }
        // Both press and release go to key220Handler with the code 220.
        KeyHooks.key220Handler.handle(220, action);
    }

    public static void onPreviousTrack(int action) {
        KeyHook hook = KeyHooks.key223Hook;
        if (hook != null && hook.intercept(action, null, null, null, null) && action != 1) {
            return;
        }
        // A press injects key code 88; nothing is injected on release.
        if (action == 0) {
            KeyInjector.getInstance().inject(88);
        }
    }

    public static void onKey251(int action) {
        KeyHook hook = KeyHooks.key251Hook;
        if (hook != null && hook.intercept(action, null, null, null, null) && action != 1) {
            return;
        }
        // Same press behaviour as onKey241, but only after the hook has had its chance.
        if (action == 0) {
            if (!Actions.isSourceOneOpen()) {
                Actions.openSourceOne();
            } else {
                SourceOne.instance.step(-1);
            }
        }
    }

    public static void onKey235(int action) {
        KeyHook hook = KeyHooks.key235Hook;
        if (hook != null && hook.intercept(action, null, null, null, null) && action != 1) {
            return;
        }
        // A press runs Actions.handleKey235.
        if (action == 0) {
            Actions.handleKey235();
        }
    }

    public static void onKey253(int action) {
        KeyHook hook = KeyHooks.key253Hook;
        if (hook != null && hook.intercept(action, null, null, null, null) && action != 1) {
            return;
        }
        // A press runs Actions.handleKey253.
        if (action == 0) {
            Actions.handleKey253();
        }
    }

    public static void onKey254(int action) {
        KeyHook hook = KeyHooks.key254Hook;
        if (hook != null && hook.intercept(action, null, null, null, null) && action != 1) {
            return;
        }
        // A press runs Actions.handleKey254.
        if (action == 0) {
            Actions.handleKey254();
        }
    }

    public static void onKey255(int action) {
        KeyHook hook = KeyHooks.key254Hook;
        if (hook != null && hook.intercept(action, null, null, null, null) && action != 1) {
            return;
        }
        if (action == 0) {
            // SourceThree mode 4 selects alternateAction, and every other mode selects
            // defaultAction.
            if (SourceThree.mode == 4) {
                SourceThree.instance.alternateAction();
            } else {
                SourceThree.instance.defaultAction();
            }
        }
    }

    /** Forward step for whichever source is active. */
    public static void onKey240(int action) {
        KeyHook hook = KeyHooks.key240Hook;
        if (hook != null && hook.intercept(action, null, null, null, null) && action != 1) {
            return;
        }
        if (action == 0) {
            // Dispatch is by HostState.currentSource. Source 1 moves by SourceOne.forwardMode:
            // mode 1 calls next, mode 4 calls nextAlternate, and any other mode does nothing.
            // Sources 3, 4 and 6 call next on their instance, and 8 to 10 share
            // Utils.nextForSource with the source number. Any other source ignores the press.
            int source = HostState.currentSource;
            switch (source) {
                case 1:
                    int mode = SourceOne.forwardMode;
                    if (mode == 1) {
                        SourceOne.instance.next();
                    } else if (mode == 4) {
                        SourceOne.instance.nextAlternate();
                    }
                    break;
                case 3:
                    SourceThree.instance.next();
                    break;
                case 4:
                    SourceFour.instance.next();
                    break;
                case 6:
                    SourceSix.instance.next();
                    break;
                case 8:
                case 9:
                case 10:
                    Utils.nextForSource(source);
                    break;
                default:
                    break;
            }
        }
    }

    /** Backward step for whichever source is active. */
    public static void onKey239(int action) {
        KeyHook hook = KeyHooks.key239Hook;
        if (hook != null && hook.intercept(action, null, null, null, null) && action != 1) {
            return;
        }
        if (action == 0) {
            // Mirrors onKey240 going backward, but SourceOne reads backMode and acts on modes 0
            // (previous) and 3 (previousAlternate), not on 1 and 4.
            int source = HostState.currentSource;
            switch (source) {
                case 1:
                    int mode = SourceOne.backMode;
                    if (mode == 0) {
                        SourceOne.instance.previous();
                    } else if (mode == 3) {
                        SourceOne.instance.previousAlternate();
                    }
                    break;
                case 3:
                    SourceThree.instance.previous();
                    break;
                case 4:
                    SourceFour.instance.previous();
                    break;
                case 6:
                    SourceSix.instance.previous();
                    break;
                case 8:
                case 9:
                case 10:
                    Utils.previousForSource(source);
                    break;
                default:
                    break;
            }
        }
    }
}

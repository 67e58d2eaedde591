/*
 * Connects a Bluetooth module's two-letter text protocol to the app's per-device and global
 * Bluetooth state. registerHandlers builds one handler object per incoming code, and
 * dispatchCommand strips that code from each line and passes the rest to the handler it finds.
 * Handlers keep a map of SlaveDevice objects keyed by 12-character MAC, plus primary, secondary
 * and tertiary role references that later messages without a MAC act on. Every outgoing command is
 * framed in onItemRemoved as "AT-" + command + CRLF and written to AppState.phaseQueue, with
 * onItemAdded inserting an "XX" prefix first. handleEvent and dispatchKeyEvent route app-side
 * events to one device, the primary device, every device or a send method, while onCleared folds
 * all call states into BtState.phoneState and drives the start and end of call handling.
 */
package app.bt.parser;

import android.annotation.SuppressLint;
import android.os.SystemProperties;
import android.util.Log;
import android.util.SparseIntArray;

import com.valdetra.jni.ControlNative;

import app.control2.CameraModeHelper;
import app.control2.ModelConfig;

import app.bluetooth.BtController;
import app.bluetooth.BtNotifiers;
import app.bluetooth.BtState;
import app.bluetooth.BluetoothController;

import app.bluetooth2.CommandHandler;
import app.bluetooth2.PrefixCommandHandler;
import app.bluetooth2.SlaveDevice;

import app.input.KeyDispatcher2;

import app.carlink.CarlinkManager;

import app.ipc.Request;

import app.sound.EqState;
import app.sound.SoundManager;

import app.settings.DataState;
import app.settings.MainControl;
import app.settings.MainController;

import app.util.AppLauncher;
import app.util.HandlerTask;
import app.util.SystemUtil;

import mode.ModeUtils;

import plugins.ZLink;

import protocol.AppState;
import protocol.BluetoothMessageParser;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * RDA command parser: implements command handling for RDA protocol.
 * All devices on AT-interface. Per-device messages are sent to the appropriate slave.
 */
public class RdaParser implements ItemListener {
    /**
     * Maps the highest call state found across devices to the value published as
     * BtState.phoneState: each key from 1 to 6 maps to itself minus one, so state 5 becomes 4, and
     * onCleared falls back to 0 for a state with no entry.
     */
    public static final SparseIntArray commandCodes = new SparseIntArray();
    /**
     * MAC addresses named in the most recent DI message, without duplicates and never the all-zero
     * address; DI clears and rebuilds it on every message.
     */
    public List<String> macList = new ArrayList();
    /**
     * Device index character to MAC, in insertion order; DI puts new pairs, removes an index whose
     * record carries the all-zero MAC, and leaves indices it does not mention untouched.
     */
    public LinkedHashMap<String, String> slaveMap = new LinkedHashMap();
    /**
     * Every known device by MAC; in this class entries are created only by getOrCreateDevice and
     * removed only when DI reports their MAC gone.
     */
    public ConcurrentHashMap<String, SlaveDevice> devices = new ConcurrentHashMap<>();
    public SlaveDevice placeholderDevice = new SlaveDevice("000000000000");
    /**
     * Receives key events of the first group, handleEvent cases 0 to 4 and 27, and the FV, FW, MA,
     * MB, MI and MP handlers; MU sets it, while MY and DI clear it.
     */
    private SlaveDevice primaryDevice = null;
    /**
     * Set by PA and PF, cleared by PC and PE only when the MAC matches; PB and PD push their
     * parsed data only to this device.
     */
    private SlaveDevice secondaryDevice = null;
    /**
     * Set by FS only while empty, so a second FS is ignored until FF for the same MAC or a DI
     * release clears it.
     */
    private SlaveDevice tertiaryDevice = null;
    /**
     * Makes the check-then-act steps on devices (create if absent, remove and clear roles, iterate
     * for aggregation) run as one step each, even though the map itself is concurrent.
     */
    private final Object lock = new Object();
    /**
     * The owning BluetoothMessageParser; FS and FF use its callback flag to track whether
     * DataState.pendingRunnable still has to run.
     */
    private final BluetoothMessageParser host;
    public int sequence = 0;

    static {
        commandCodes.put(1, 0);
        commandCodes.put(2, 1);
        commandCodes.put(3, 2);
        commandCodes.put(5, 4);
        commandCodes.put(4, 3);
        commandCodes.put(6, 5);
    }

    /**
     * Handlers are built during construction, so lines can be dispatched as soon as the parser
     * exists.
     */
    public RdaParser(BluetoothMessageParser host) {
        this.host = host;
        registerHandlers();
    }

    /**
     * A null or empty string still sends the bare "MM" command; anything over 100 characters is
     * dropped without sending, so exactly 100 is the longest accepted.
     */
    public void sendMetadata(String metadata) {
        if (SystemUtil.isNullOrEmpty(metadata))
            metadata = "";
        if (metadata.length() > 100)
            return;

        onItemRemoved("MM" + metadata);
    }

    /**
     * Same rule as sendMetadata with a 20 character limit: null or empty sends "CL" alone, 21 or
     * more sends nothing.
     */
    public void sendCallLog(String log) {
        if (SystemUtil.isNullOrEmpty(log))
            log = "";
        if (log.length() > 20)
            return;

        onItemRemoved("CL" + log);
    }

    /**
     * Null or empty sends "CK" alone; a key longer than 20 characters is dropped.
     */
    public void sendPhonebookKey(String key) {
        if (SystemUtil.isNullOrEmpty(key))
            key = "";
        if (key.length() > 20)
            return;

        onItemRemoved("CK" + key);
    }

    /**
     * Only an empty value or exactly four characters is sent: null or "" gives "AT-MN\r\n", "0312"
     * gives "AT-MN0312\r\n", and "312" sends nothing.
     */
    public void sendTrackNumber(String time) {
        if (SystemUtil.isNullOrEmpty(time))
            onItemRemoved("MN");
        else if (time.length() == 4)
            onItemRemoved("MN" + time);
    }

    /**
     * Sent for handleEvent case 5 with no payload.
     */
    public void sendMusicStatus() {
        onItemRemoved("MX");
    }

    /**
     * Dispatch key event to slaves when applicable
     *
     * @param keyData        key event data
     * @param key            key code
     * @param action         up or down
     * @return false when the key is not handled here; otherwise the primary device's result
     *         (true when there is no primary device) or true after sending it to all slaves
     */
    public boolean dispatchKeyEvent(Request keyData, int key, int action) {
        // Stays true for the first group when primaryDevice is null and always for the broadcast
        // group, so a caller sees false only for an unlisted key or when the primary device's
        // replayStateTo returns false.
        boolean dispatched = true;

        // Keys fall into three groups: those replayed only to primaryDevice, those replayed to
        // every device, and the rest, which are reported as not handled.
        switch (key) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 13:
            case 26:
            case 27:
            case 28:
            case 51:
                if (primaryDevice != null)
                    dispatched = primaryDevice.replayStateTo(keyData, key);
                break;

            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
            case 18:
            case 23:
            case 29:
            case 43:
            case 44:
            case 45:
            case 46:
            case 61:
            case 62:
            case 63:
                // The emptiness check runs without the lock; the loop holds it so the locked
                // create and remove paths in this class cannot run between devices, and each
                // device's replay result is ignored.
                if (!devices.isEmpty()) {
                    synchronized (lock) {
                        for (Map.Entry<String, SlaveDevice> entry : devices.entrySet()) {
                            SlaveDevice device = entry.getValue();
                            device.replayStateTo(keyData, key);
                        }
                    }
                }
                break;

            default:
                dispatched = false;
                break;
        }
        return dispatched;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Commands
    //
    public void sendSrc0() {
        onItemRemoved("CZ");
    }

    /**
     * Sent for handleEvent cases 66 and 65 respectively; sendSrc0 above serves case 17.
     */
    public void sendDisconnectAll() {
        onItemRemoved("DD");
    }

    public void sendDisconnectUser() {
        onItemRemoved("DU");
    }

    /**
     * With a null MAC and a primary device, connects to the device findOtherDevice picks as not
     * being the primary, or sends nothing if none is found; with a null MAC and no primary device
     * nothing is sent.
     */
    public void sendConnectUser(String mac) {
        if (mac == null && primaryDevice != null) {
            SlaveDevice device = findOtherDevice(primaryDevice.getMacAddress());
            if (device != null) {
                onItemRemoved("CU" + device.getMacAddress());
            }
            return;
        }

        // An explicit MAC is sent as given, without a length check.
        if (mac != null) {
            onItemRemoved("CU" + mac);
        }
    }

    /**
     * Unlike the other senders this one goes through onItemAdded, so "123" goes out as
     * "AT-XXCW123\r\n"; null or empty sends nothing.
     */
    public void sendCallWait(String number) {
        if (SystemUtil.isNullOrEmpty(number))
            return;

        onItemAdded("CW" + number);
    }

    public void sendText(String text) {
        if (SystemUtil.isNullOrEmpty(text))
            text = "";
        if (text.length() > 100)
            return;

        // The same text goes out under "CW*" instead of "TE" when
        // CameraModeHelper.isModeAtLeast(5) holds; the 100 character limit applies in both cases.
        if (CameraModeHelper.isModeAtLeast(5)) {
            onItemRemoved("CW*" + text);
        } else {
            onItemRemoved("TE" + text);
        }
    }

    /**
     * Null, empty or over 100 characters sends nothing, unlike sendText where empty still sends
     * the bare code.
     */
    public void sendUpdate(String pair) {
        if (SystemUtil.isNullOrEmpty(pair))
            return;
        if (pair.length() > 100)
            return;

        onItemRemoved("UP" + pair);
    }

    /* ========================================================================================== */

    public void registerHandlers() {
        // CY carries 14-character records: a 12-character MAC, one call-info digit and one
        // call-mode digit. For 28 characters the second record's MAC spans 14 to 26, call info
        // sits at 26 and mode at 27; trailing characters short of a full record are ignored.
        new CommandHandler("CY") {
            private final int recordLength = 14;

            public void handle(String data) {
                int numRecords = (data == null) ? 0 : data.length() / recordLength;
                for (int i = 0; i < numRecords; i++) {
                    int offset = i * recordLength;
                    int macStart = offset;
                    int macEnd = offset + 12;
                    int callInfoEnd = macEnd + 1;
                    int callModeEnd = callInfoEnd + 1;
                    String macAddress = data.substring(macStart, macEnd);
                    // Records with the all-zero MAC are skipped; a non-digit in either state
                    // position throws NumberFormatException out of the handler, leaving earlier
                    // records already applied.
                    if (!SystemUtil.equalsNonNull(macAddress, "000000000000")) {
                        SlaveDevice device = getOrCreateDevice(macAddress);
                        int callInfo = Integer.parseInt(data.substring(macEnd, callInfoEnd));
                        int callMode = Integer.parseInt(data.substring(callInfoEnd, callModeEnd));
                        device.setCallState(callInfo);
                        device.setCallMode(callMode);
                    }
                }
            }
        };

        // Creates the device if needed and stores the second split part as its subscriber number.
        new PrefixCommandHandler("CS") {
            @Override
            public void handleSplit(String s, String s1) {
                getOrCreateDevice(s).setSubscriberNumber(s1);
            }
        };

        new CommandHandler("DB") {
            @Override
            public void handle(String mac) {
                BtController.setBtAddress(mac);
            }
        };

        // device index to mac address mapping
        new CommandHandler("DI") {
            // DI records are 13 characters: one index character followed by a 12-character MAC, so
            // "1" plus twelve MAC characters maps index "1" to that MAC.
            private final int recordLength = 13;

            @Override
            public void handle(String data) {
                int numRecords = (data == null) ? 0 : data.length() / recordLength;
                // Snapshot of the old index map taken before any update, so the release loop below
                // can compare previously mapped MACs with the new macList.
                HashMap<String, String> slaveExisting = new HashMap<>(slaveMap);

                // Cleared before parsing, so after the loop it holds only the MACs named in this
                // message.
                macList.clear();
                for (int i = 0; i < numRecords; i++) {
                    int offset = i * recordLength;
                    int indexStart = offset;
                    int indexEnd = offset + 1;
                    int macStart = indexEnd;
                    int macEnd = macStart + 12;
                    String index = data.substring(indexStart, indexEnd);
                    String mac = data.substring(macStart, macEnd);
                    if (!"000000000000".equals(mac)) {
                        if (!macList.contains(mac)) macList.add(mac);
                        slaveMap.put(index, mac);
                    } else if (slaveMap.remove(index) == null) {
                        SlaveDevice.reportDebug(index);
                    }
                }

                SlaveDevice slave;
                // A previously mapped MAC missing from the new macList loses its device: it is
                // removed from devices, any role reference to it is cleared, and it is reset and
                // released. Only the primary role also gets resetState before being dropped.
                synchronized (lock) {
                    // release and remove all old and invalid devices (if any)
                    for (String addr : slaveExisting.values()) {
                        boolean remove = !macList.contains(addr);
                        Log.e("BT", " == lost Slave: lost = " + remove + " mac: " + addr + " size:" + devices.size());
                        // The containsKey check skips a MAC that was mapped but never had a device
                        // created, or whose device is already gone.
                        if (remove && devices.containsKey(addr)) {
                            slave = devices.remove(addr);
                            if (primaryDevice != null && SystemUtil.equalsNonNull(primaryDevice.getMacAddress(), slave.getMacAddress())) {
                                slave.resetState();
                                primaryDevice = null;
                            }
                            if (secondaryDevice != null && SystemUtil.equalsNonNull(secondaryDevice.getMacAddress(), slave.getMacAddress())) {
                                secondaryDevice = null;
                            }
                            if (tertiaryDevice != null && SystemUtil.equalsNonNull(tertiaryDevice.getMacAddress(), slave.getMacAddress())) {
                                tertiaryDevice = null;
                            }
                            slave.resetDefaults();
                            slave.release();
                        }
                    }
                }

                // Runs outside the lock; each mapped MAC gets its device created if missing and
                // its index set from the map key, so a device that moved slot picks up the new
                // index.
                for (Map.Entry<String, String> entry : slaveMap.entrySet()) {
                    String addr = entry.getValue();
                    if (SystemUtil.equalsNonNull("000000000000", addr))
                        continue;

                    // update the index of the slave
                    slave = getOrCreateDevice(addr);
                    slave.setIndex(entry.getKey());
                }
            }
        };

        // HA and HB set and clear mute flag 1 on BtController.
        new CommandHandler("HA") {
            @Override
            public void handle(String s) {
                BtController.setMuteFlag(1, true);
            }
        };

        new CommandHandler("HB") {
            @Override
            public void handle(String s) {
                BtController.setMuteFlag(1, false);
            }
        };

        // IA and IJ reset a device only when it already exists; unlike most handlers here they
        // never create one.
        new PrefixCommandHandler("IA", "IJ") {
            @Override
            public void handleSplit(String s, String s1) {
                SlaveDevice device = getDeviceByMac(s);
                if (device != null) device.resetDefaults();
            }
        };

        // The dialed number's call timer is removed before the state change is complete, and the
        // number itself is cleared only while BtState.audioEnabled is 1.
        new PrefixCommandHandler("IF") {
            @Override
            public void handleSplit(String s, String s1) {
                SlaveDevice device = getOrCreateDevice(s);
                device.setCallState(3);
                device.removeCallTimer(device.getDialedNumber());
                if (BtState.audioEnabled == 1) device.setDialedNumber("");
            }
        };

        new PrefixCommandHandler("IB") {
            @Override
            public void handleSplit(String s, String s1) {
                SlaveDevice device = getOrCreateDevice(s);
                // Same update as IF, except that a device for which isInCall reports true is left
                // unchanged.
                if (device.isInCall()) return;
                device.setCallState(3);
                device.removeCallTimer(device.getDialedNumber());
                if (BtState.audioEnabled == 1) device.setDialedNumber("");
            }
        };

        // Forwards the first split part as string event 65 without touching any device.
        new PrefixCommandHandler("IH") {
            @Override
            public void handleSplit(String s, String s1) {
                BtController.sendStringEvent(65, s);
            }
        };

        // The dialed number starts after the first two characters of the second split part.
        new PrefixCommandHandler("IC") {
            @Override
            public void handleSplit(String s, String s1) {
                SlaveDevice device = getOrCreateDevice(s);
                device.setCallState(4);
                device.setDialedNumber(s1.substring(2));
            }
        };

        // Same number extraction as IC; the timer is updated for state 5 before the device itself
        // moves to state 5.
        new PrefixCommandHandler("ID") {
            @Override
            public void handleSplit(String s, String s1) {
                SlaveDevice device = getOrCreateDevice(s);
                String number = s1.substring(2);
                device.setDialedNumber(number);
                device.updateCallTimer(number, 5);
                device.setCallState(5);
            }
        };

        // Expects "key,number" after two characters: the timer is keyed by the first token, which
        // also becomes the call key, while the second becomes the dialed number. Any other token
        // count only sets state 5.
        new PrefixCommandHandler("IE") {
            @Override
            public void handleSplit(String s, String s1) {
                SlaveDevice device = getOrCreateDevice(s);
                String[] token = s1.substring(2).split(",");
                if (token.length == 2) {
                    device.updateCallTimer(token[0], 5);
                    device.setDialedNumber(token[1]);
                    device.setCallKey(token[0]);
                }
                device.setCallState(5);
            }
        };

        // A stored call key that is non-empty and differs from the new number has its timer
        // removed before the key is cleared; clearInvalidCallTimers then runs before the state
        // moves to 6.
        new PrefixCommandHandler("IG") {
            @Override
            public void handleSplit(String s, String s1) {
                SlaveDevice device = getOrCreateDevice(s);
                String number = s1.substring(2);
                device.updateCallTimer(number, 6);
                device.setDialedNumber(number);

                if (!SystemUtil.isNullOrEmpty(device.getCallKey()) && !SystemUtil.equalsNonNull(device.getCallKey(), number)) {
                    device.removeCallTimer(device.getCallKey());
                }
                device.setCallKey("");


                device.clearInvalidCallTimers();
                device.setCallState(6);
            }
        };

        // Five codes share one handler that only moves the device to call state 2.
        new PrefixCommandHandler("IV", "II", "P0", "P1", "P3") {
            @Override
            public void handleSplit(String s, String s1) {
                SlaveDevice device = getOrCreateDevice(s);
                device.setCallState(2);
            }
        };

        // Like IE, but the timer is keyed by the number in the second token and the state becomes
        // 6.
        new PrefixCommandHandler("IK") {
            @Override
            public void handleSplit(String s, String s1) {
                SlaveDevice device = getOrCreateDevice(s);
                String[] token = s1.substring(2).split(",");
                if (token.length == 2) {
                    device.updateCallTimer(token[1], 6);
                    device.setDialedNumber(token[1]);
                    device.setCallKey(token[0]);
                }
                device.setCallState(6);
            }
        };

        new PrefixCommandHandler("IM") {
            @Override
            public void handleSplit(String s, String s1) {
            }
        };

        // "0" selects level 1 and "1" selects level 0; any other value changes nothing.
        new CommandHandler("IO") {
            @Override
            public void handle(String s) {
                if (SystemUtil.equalsNonNull(s, "0")) {
                    BluetoothController.getInstance().setLevel(1);
                } else if (SystemUtil.equalsNonNull(s, "1")) {
                    BluetoothController.getInstance().setLevel(0);
                }
            }
        };

        // Reports event 19 to the app and sends several requests back: "AT-MM\r\n" and "AT-MN\r\n"
        // through the empty-value senders, then CY, MY and VE, before the pair state is set to 1.
        new CommandHandler("IS") {
            @Override
            public void handle(String s) {
                BtController.sendEvent(19, null, null, null);
                sendMetadata("");
                sendTrackNumber("");
                onItemRemoved("CY");
                onItemRemoved("MY");
                onItemRemoved("VE");
                BtController.setPairState(1);
            }
        };

        // Acts only when the MAC matches tertiaryDevice. With noise reduction on, hfpState is
        // reset and, if the host flag marks a callback as pending, the stored runnable is run and
        // cleared along with the flag; the tertiary role is released either way.
        new PrefixCommandHandler("FF") {
            @Override
            public void handleSplit(String mac, String mode) {
                if (tertiaryDevice != null && SystemUtil.equalsNonNull(tertiaryDevice.getMacAddress(), mac)) {
                    SlaveDevice device = getOrCreateDevice(mac);
                    if (device.isNoiseReductionOn()) {
                        BtState.hfpState = 0;
                        if (host.getCallbackSet()) {
                            if (DataState.pendingRunnable != null) {
                                DataState.pendingRunnable.run();
                            }
                            DataState.pendingRunnable = null;
                            host.setCallbackSet(false);
                        }
                        device.setNoiseReduction(false);
                    }
                    tertiaryDevice = null;
                }
            }
        };

        // Only the first FS claims the tertiary role. Noise reduction is enabled only when both
        // the ZLink and CarlinkManager checks report false, and only then is the voice service
        // started by package.
        new PrefixCommandHandler("FS") {
            @Override
            public void handleSplit(String mac, String mode) {
                if (tertiaryDevice == null) {
                    SlaveDevice device = getOrCreateDevice(mac);
                    BtState.hfpState = 1;
                    tertiaryDevice = device;
                    boolean noiseReduction = !ZLink.getInstance().isCarplayVisible()
                            && !CarlinkManager.getInstance().isCarlinkConnected();
                    if (noiseReduction) {
                        AppLauncher.startServiceByPackage("com.valdetra.bt.phone.voice", "com.valdetra.bt");
                    }
                    // When app 2 is not current it is switched to, and a runnable that calls
                    // switchApp(-1) is left for FF to run, with the host flag marking it as
                    // pending.
                    if (DataState.currentAppId != 2) {
                        DataState.appHandler.switchApp(2);
                        DataState.pendingRunnable = new Runnable() {
                            public void run() {
                                DataState.appHandler.switchApp(-1);
                            }
                        };
                        host.setCallbackSet(true);
                    }
                    device.setNoiseReduction(noiseReduction);
                    BtNotifiers.pairedNotifier.notifyListeners();
                }
            }
        };

        // Launches the BT AV page unless the carlink type is 2 or app 3 is already current.
        new CommandHandler("FP") {
            @Override
            public void handle(String s) {
                if (CarlinkManager.getInstance().getCarlinkType() != 2 && DataState.currentAppId != 3) {
                    AppLauncher.launchBtAv();
                }
            }
        };

        // FV stores the carrier name on the primary device and FW clears it to an empty string;
        // both do nothing without a primary device.
        new CommandHandler("FV") {
            @Override
            public void handle(String s) {
                if (primaryDevice != null) primaryDevice.setCarrierName(s);
            }
        };

        new CommandHandler("FW") {
            @Override
            public void handle(String s) {
                if (primaryDevice != null) primaryDevice.setCarrierName("");
            }
        };

        // Only ensures a device exists for the MAC.
        new CommandHandler("JH") {
            @Override
            public void handle(String s) {
                getOrCreateDevice(s);
            }
        };

        // LC and LD set signal state 1 and 0.
        new CommandHandler("LC") {
            @Override
            public void handle(String s) {
                BtController.setSignalState(1);
            }
        };

        new CommandHandler("LD") {
            @Override
            public void handle(String s) {
                BtController.setSignalState(0);
            }
        };

        // Maps report codes to key codes; A1xx and A3xx forms share a key code except for A110 and
        // A310, which each pick a different code while a call is active or MainController reports
        // an extra call. Unlisted codes do nothing.
        new CommandHandler("LR") {
            @Override
            public void handle(String s) {
                switch (s) {
                    case "A101":
                    case "A301":
                        KeyDispatcher2.getInstance().dispatch(24);
                        break;

                    case "A102":
                    case "A302":
                        KeyDispatcher2.getInstance().dispatch(25);
                        break;

                    case "A104":
                    case "A304":
                        KeyDispatcher2.getInstance().dispatch(87);
                        break;

                    case "A108":
                    case "A308":
                        KeyDispatcher2.getInstance().dispatch(88);
                        break;

                    case "A110":
                        KeyDispatcher2.getInstance().dispatch(BtState.callActive == 1 || MainController.getInstance().isExtraCalling() ? 5 : 91);
                        break;

                    case "A310":
                        KeyDispatcher2.getInstance().dispatch(BtState.callActive == 1 || MainController.getInstance().isExtraCalling() ? 6 : 556);
                        break;
                }
            }
        };

        // MA and MB set call mode 2 and 3 on the primary device only.
        new CommandHandler("MA") {
            @Override
            public void handle(String s) {
                if (primaryDevice != null) primaryDevice.setCallMode(2);
            }
        };

        new CommandHandler("MB") {
            @Override
            public void handle(String s) {
                if (primaryDevice != null) primaryDevice.setCallMode(3);
            }
        };

        // Fields are split on a separator built from a single byte value and applied in order:
        // number, name, battery, roaming. Missing trailing fields are skipped, and a parse failure
        // is swallowed after the earlier fields are already set.
        new CommandHandler("MI") {
            @Override
            public void handle(String data) {
                try {
                    String[] token = data.split(new String(new byte[]{-1}));
                    if (primaryDevice != null) {
                        if (token.length >= 1)
                            primaryDevice.setCallerNumber(token[0]);
                        if (token.length >= 2)
                            primaryDevice.setCallerName(token[1]);
                        if (token.length >= 3)
                            primaryDevice.setBatteryLevel(Integer.parseInt(token[2], 10));
                        if (token.length >= 4)
                            primaryDevice.setRoamingState(Integer.parseInt(token[3]));
                    }
                } catch (Exception e) {

                }
            }
        };

        // MM stores the payload as the Bluetooth name, MN as the model number and MW as the
        // version.
        new CommandHandler("MM") {
            @Override
            public void handle(String mac) {
                BtController.setBtName(mac);
            }
        };

        new CommandHandler("MN") {
            @Override
            public void handle(String s) {
                BtController.setModelNumber(s);
            }
        };

        // Same separator as MI; the fields are battery, signal level and a mic-muted flag that is
        // true only for 1.
        new CommandHandler("MP") {
            @Override
            public void handle(String s) {
                try {
                    String[] token = s.split(new String(new byte[]{-1}));
                    if (primaryDevice != null) {
                        if (token.length >= 1)
                            primaryDevice.setBatteryLevel(Integer.parseInt(token[0]));
                        if (token.length >= 2)
                            primaryDevice.setSignalLevel(Integer.parseInt(token[1]));
                        if (token.length >= 3)
                            primaryDevice.setMicMuted(Integer.parseInt(token[2]) == 1);
                    }
                } catch (Exception e) {

                }
            }
        };

        new CommandHandler("MW") {
            @Override
            public void handle(String s) {
                BtController.setBtVersion(s);
            }
        };
        // Layout is one type digit, a 12-character number, then an optional name. Type 0 updates
        // contact and caller name, with an all-zero number shown as empty; a positive type sends
        // event 5 with type minus one, so type 3 reports index 2. Short or non-numeric input is
        // ignored.
        new CommandHandler("MX") {

            @Override
            public void handle(String s) {
                try {
                    int type = Integer.parseInt(s.substring(0, 1), 10);
                    String number = s.substring(1, 13);
                    String name = "";
                    if (s.length() > +13)
                        name = s.substring(13);

                    if (type == 0) {
                        String contactName = "000000000000".equals(number) ? "" : number;
                        BtController.setContactName(contactName);
                        BtController.setCallerName(name);
                    } else if (type > 0) {
                        synchronized (BtState.callbackMap) {
                            BtController.sendIntStringEvent(5, type - 1, number, name);
                        }
                    }
                } catch (Exception e) {
                }
            }
        };

        // Clears the device's state, creating it if needed, and drops the primary role only when
        // it belongs to this MAC.
        new PrefixCommandHandler("MY") {

            @Override
            public void handleSplit(String mac, String mode) {
                getOrCreateDevice(mac).resetState();
                if (primaryDevice != null && SystemUtil.equalsNonNull(mac, primaryDevice.getMacAddress()))
                    primaryDevice = null;
            }
        };

        // Any MU makes this device primary with call mode 2, replacing the previous primary
        // without resetting it.
        new PrefixCommandHandler("MU") {
            @Override
            public void handleSplit(String mac, String mode) {
                SlaveDevice device = getOrCreateDevice(mac);

                Log.e("BT", " MU == mac :" + mac + "  " + device);
                device.setCallMode(2);
                primaryDevice = device;
            }
        };

        // PA and PF take the secondary role, each replacing any holder; PC and PE give it up only
        // when their MAC matches.
        new PrefixCommandHandler("PA") {
            @Override
            public void handleSplit(String mac, String s1) {
                SlaveDevice device = getOrCreateDevice(mac);
                device.setVoiceActive(true);
                secondaryDevice = device;
            }
        };

        // Two 2-digit byte lengths precede the UTF-8 payload; lengths count bytes, not characters,
        // so "0302abcxy" yields codec "abc" and mode "xy". Bad digits or a length past the end
        // drop the message silently.
        new CommandHandler("PB") {
            @Override
            public void handle(String str) {
                try {
                    int codecLength = Integer.parseInt(str.substring(0, 2));
                    int modeLength = Integer.parseInt(str.substring(2, 4));
                    byte[] utf8ByteArray = str.substring(4).getBytes(StandardCharsets.UTF_8);
                    int position = 0;
                    String codec = "";
                    if (codecLength > 0) {
                        codec = new String(utf8ByteArray, position, codecLength, StandardCharsets.UTF_8);
                        position += codecLength;
                    }

                    String mode = "";
                    if (modeLength > 0) {
                        mode = new String(utf8ByteArray, position, modeLength, StandardCharsets.UTF_8);
                        position += modeLength;
                    }
                    if (secondaryDevice != null)
                        secondaryDevice.pushStrings(22, codec, mode);
                } catch (Exception ignored) {
                }
            }
        };

        new PrefixCommandHandler("PC") {
            @Override
            public void handleSplit(String mac, String mode) {
                SlaveDevice device = getOrCreateDevice(mac);
                device.setVoiceActive(false);
                if (secondaryDevice != null && SystemUtil.equalsNonNull(mac, secondaryDevice.getMacAddress()))
                    secondaryDevice = null;
            }
        };

        // The header is a mode digit and three 2-digit byte lengths for title, artist and album;
        // "1050300" reads mode 1, five title bytes, three artist bytes and no album.
        new CommandHandler("PD") {
            @Override
            @SuppressLint("SimpleDateFormat")
            public void handle(String str) {
                try {
                    int mode = Integer.parseInt(str.substring(0, 1));
                    int titleLength = Integer.parseInt(str.substring(1, 3));
                    int artistLength = Integer.parseInt(str.substring(3, 5));
                    int albumLength = Integer.parseInt(str.substring(5, 7));
                    // get UTF-8 bytes from full string
                    byte[] utf8str = str.substring(7).getBytes(StandardCharsets.UTF_8);
                    String title = "";
                    String artist = "";
                    String album = "";
                    int pos = 0;
                    if (titleLength > 0) {
                        title = new String(utf8str, pos, titleLength, StandardCharsets.UTF_8);
                        pos += titleLength;
                    }

                    if (artistLength > 0) {
                        artist = new String(utf8str, pos, artistLength, StandardCharsets.UTF_8);
                        pos += artistLength;
                    }

                    if (albumLength > 0) {
                        album = new String(utf8str, pos, albumLength, StandardCharsets.UTF_8);
                        pos += albumLength;
                    }

                    // A non-empty album field is read as a timestamp: "T" characters are removed,
                    // the rest is parsed as yyyyMMddHHmmss and rewritten as yyyy/MM/dd HH:mm:ss. A
                    // value that fails to parse throws, and the whole message is dropped.
                    if (!album.isEmpty()) {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat();
                        simpleDateFormat.applyPattern("yyyyMMddHHmmss");
                        Date date = simpleDateFormat.parse(album.replace("T", ""));
                        simpleDateFormat.applyPattern("yyyy/MM/dd HH:mm:ss");
                        album = simpleDateFormat.format(date);
                    }

                    if (secondaryDevice != null)
                        secondaryDevice.sendUpdate(35, new int[]{mode}, new String[]{title, artist, album});
                    return;
                } catch (Exception ignored) {
                }
            }
        };

        new PrefixCommandHandler("PE") {
            @Override
            public void handleSplit(String mac, String mode) {
                SlaveDevice device = getOrCreateDevice(mac);
                device.setInBandRing(false);
                if (secondaryDevice != null && SystemUtil.equalsNonNull(mac, secondaryDevice.getMacAddress()))
                    secondaryDevice = null;
            }
        };

        new PrefixCommandHandler("PF") {
            @Override
            public void handleSplit(String mac, String mode) {
                SlaveDevice device = getOrCreateDevice(mac);
                device.setInBandRing(true);
                secondaryDevice = device;
            }
        };

        // Answers PJ with "AT-XXPE0,0,ff\r\n" through onItemAdded.
        new CommandHandler("PJ") {
            @Override
            public void handle(String s) {
                onItemAdded("PE0,0,ff");
            }
        };
        // Expects exactly four characters as two 2-digit decimals: "1208" sets speaker volume 12
        // and mic volume 8. Any other length returns before a device is created.
        new PrefixCommandHandler("PS") {
            @Override
            public void handleSplit(String mac, String data) {
                if (data == null || data.length() != 4) return;
                SlaveDevice device = getOrCreateDevice(mac);
                int v1 = Integer.parseInt(data.substring(0, 2), 10);
                int v2 = Integer.parseInt(data.substring(2, 4), 10);
                device.setSpeakerVolume(v1);
                device.setMicVolume(v2);
            }
        };

        // RT hands the reset straight to the native control layer.
        new CommandHandler("RT") {
            @Override
            public void handle(String str) {
                ControlNative.getInstance().fytResetBluetooth();
            }
        };

        // Replies with "AT-XXCZ1\r\n" only while DataState.mcuOn is nonzero.
        new CommandHandler("RS") {
            @Override
            public void handle(String s) {
                if (DataState.mcuOn != 0) {
                    onItemAdded("CZ1");
                }
            }
        };

        new CommandHandler("S0") {
            @Override
            public void handle(String s) {
            }
        };

        // Stores the second split part as the device's last name.
        new PrefixCommandHandler("SA") {
            @Override
            public void handleSplit(String mac, String name) {
                SlaveDevice device = getOrCreateDevice(mac);
                device.setLastName(name);
            }
        };

        // Needs more than 12 characters: a digit, a 12-character field, then the rest, which may
        // be empty, so 13 characters yields an empty second string. SH below sends the same event
        // 24 with no data.
        new CommandHandler("SF") {
            @Override
            public void handle(String data) {
                if (data == null || data.length() <= 12) return;
                int n = Integer.parseInt(data.substring(0, 1));
                String p1 = data.substring(1, 1 + 12);
                String p2 = data.substring(1 + 12);
                BtController.sendEvent(24, new int[]{n}, null, new String[]{p1, p2});
            }
        };

        new CommandHandler("SH") {
            @Override
            public void handle(String s) {
                BtController.sendEvent(24, null, null, null);
            }
        };

        // Sets pair state 0, the counterpart of IS setting 1.
        new CommandHandler("ST") {
            @Override
            public void handle(String s) {
                BtController.setPairState(0);
            }
        };

        // T0 and T1 turn the hold flag on and off for the device.
        new PrefixCommandHandler("T0") {
            @Override
            public void handleSplit(String mac, String s1) {

                SlaveDevice device = getOrCreateDevice(mac);
                device.setHoldEnabled(true);
            }
        };

        new PrefixCommandHandler("T1") {
            @Override
            public void handleSplit(String mac, String s1) {

                SlaveDevice device = getOrCreateDevice(mac);
                device.setHoldEnabled(false);
            }
        };

        // Forwards the raw payload as string event 59.
        new CommandHandler("TX") {
            @Override
            public void handle(String data) {
                BtController.sendStringEvent(59, data);
            }
        };

        // VP and UP forward a decimal payload as int events 47 and 36; a non-numeric payload is
        // ignored.
        new CommandHandler("VP") {
            @Override
            public void handle(String s) {
                try {
                    BtController.sendIntEvent(47, Integer.parseInt(s));
                } catch (Exception ignored) {
                }
            }
        };

        // Any code other than "0" is surfaced by writing an error text through setBtAddress, the
        // same setter DB uses for the address.
        new CommandHandler("VS") {
            @Override
            public void handle(String code) {
                if (!"0".equals(code)) {
                    BtController.setBtAddress(String.format("Activation failed (error code: %s)", code));
                }
            }
        };

        new CommandHandler("UP") {
            @Override
            public void handle(String progress) {
                try {
                    BtController.sendIntEvent(36, Integer.parseInt(progress));
                } catch (Exception ignored) {
                }
            }
        };

        // Stores the raw second split part as the device's voice recognition state.
        new PrefixCommandHandler("YT") {
            @Override
            public void handleSplit(String mac, String s1) {
                SlaveDevice device = getOrCreateDevice(mac);
                device.setVoiceRecogState(s1);
            }
        };

        // The device is created before parsing, so it exists even when a malformed payload skips
        // the push.
        new PrefixCommandHandler("YL") {
            @Override
            public void handleSplit(String mac, String s1) {
                SlaveDevice device = getOrCreateDevice(mac);
                try {
                    int titleLength = Integer.parseInt(s1.substring(0, 2));
                    int artistLength = Integer.parseInt(s1.substring(2, 4));
                    int albumLength = Integer.parseInt(s1.substring(6, 9));
                    byte[] utf8str = s1.substring(9).getBytes(StandardCharsets.UTF_8);
                    String title = "";
                    String artist = "";
                    String album = "";
                    int pos = 0;
                    if (titleLength > 0) {
                        title = new String(utf8str, pos, titleLength, StandardCharsets.UTF_8);
                        pos += titleLength;
                    }

                    if (artistLength > 0) {
                        artist = new String(utf8str, pos, artistLength, StandardCharsets.UTF_8);
                        pos += artistLength;
                    }

                    if (albumLength > 0) {
                        album = new String(utf8str, pos, albumLength, StandardCharsets.UTF_8);
                        pos += albumLength;
                    }

                    device.pushStrings(50, title, artist, album);
                    return;
                } catch (Exception ignored) {
                }
            }
        };
    }
    //
    // End Commands
    /////////////////////////////////////////////////////////////////////////////////////////////////

    ////////////////////////////////////////////////////////////////////////////////
    // Slave Devices
    //

    /**
     * Retrieves the stored slave for the MAC address, or creates and stores a new slave if not present
     * (never for the all-zero MAC address).
     */
    private SlaveDevice getOrCreateDevice(String mac) {
        // The all-zero MAC is never stored here, so for it the result is whatever devices already
        // holds under that key. Holding the lock makes the containsKey and put one step, so
        // concurrent callers share one SlaveDevice per MAC.
        synchronized (lock) {
            if (!SystemUtil.equalsNonNull("000000000000", mac)) {
                if (!devices.containsKey(mac)) {
                    SlaveDevice device = new SlaveDevice(mac);
                    // register this to receive slave's outgoing events
                    device.setListener(this);
                    // store device
                    devices.put(mac, device);
                }
            }
            return devices.get(mac);
        }
    }

    /**
     * Returns null with fewer than two devices, and a null exclude additionally needs exactly two.
     * Otherwise the first device whose MAC differs is returned; with three or more the pick
     * follows ConcurrentHashMap iteration order, which is not defined.
     */
    private SlaveDevice findOtherDevice(String exclude) {
        synchronized (lock) {
            if (devices.size() < 2) return null;
            if (exclude == null && devices.size() != 2) return null;
            for (SlaveDevice d : devices.values()) {
                if (!SystemUtil.equalsNonNull(d.getMacAddress(), exclude)) {
                    return d;
                }
            }

            return null;
        }
    }

    /**
     * Lookup only; unlike getOrCreateDevice it never creates a device, so an unknown MAC gives
     * null.
     */
    private SlaveDevice getDeviceByMac(String mac) {
        synchronized (lock) {
            return devices.get(mac);
        }
    }

    //
    // End Slave Devices
    ////////////////////////////////////////////////////////////////////////////////

    public BluetoothMessageParser getHost() {
        return host;
    }

    /**
     * The first two characters select the handler and the rest is its data, "" when nothing
     * follows, so "IO1" calls the IO handler with "1". Unknown codes are dropped, and input
     * shorter than two characters throws from substring.
     */
    public void dispatchCommand(String in) {
        String cc = in.substring(0, 2);
        String data = in.length() > 2 ? in.substring(2) : "";
        CommandHandler handler = CommandHandler.lookup(cc);
        if (handler != null) {
            handler.handle(data);
        }
    }

    /* Implementation of ItemListener */

    @Override
    public void onItemAdded(String cmd) {
        // Adds the "XX" prefix and reuses the framing in onItemRemoved, so "CW5" becomes
        // "AT-XXCW5\r\n".
        if (SystemUtil.isNullOrEmpty(cmd)) return;
        onItemRemoved("XX" + cmd);
    }

    @Override
    public void onItemRemoved(String cmd) {
        // Every outgoing command passes through here: null or empty is dropped, otherwise it is
        // wrapped as "AT-" + cmd + CRLF, logged and written as UTF-8 bytes to AppState.phaseQueue.
        if (SystemUtil.isNullOrEmpty(cmd)) return;
        String str = "AT-" + cmd + "\r\n";
        Log.e("BT", "RdaParser sendCommon msg: " + str);
        AppState.phaseQueue.write(str.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void onCleared() {
        // check state of all devices and update if changed
        synchronized (lock) {
            // Starts at 1, so with no devices the result is state 1, published as phone state 0.
            int newState = 1;
            boolean anyValidState = false;
            for (Map.Entry<String, SlaveDevice> entry : devices.entrySet()) {
                SlaveDevice device = entry.getValue();
                // anyValidState becomes true if any device reports isInCall; the highest call
                // state is tracked separately.
                anyValidState = anyValidState || device.isInCall();
                int state = device.getCallState();
                if (state > newState) newState = state;
            }
            // Called on every aggregation, but handleCallState acts only on a change relative to
            // BtState.callActive.
            handleCallState(anyValidState);
            // Devices in states 3 and 5 give newState 5, published as 4; listeners are notified
            // only when the published value changes.
            newState = commandCodes.get(newState, 0);
            // phone state
            if (newState != BtState.phoneState) {
                BtState.phoneState = newState;
                BtNotifiers.phoneStateNotifier.notifyListeners();
            }
        }
    }

    /* Device event dispatch */

    /**
     * Dispatch events to the appropriate slave.
     * Some events are handled directly instead.
     *
     * @param msg  event type
     * @param ints may be null
     * @param flts may be null
     * @param strs may be null
     * @return true when msg is handled
     */
    public boolean handleEvent(int msg, int[] ints, float[] flts, String[] strs) {
        // Stays true for every listed case, even when nothing is sent because of an unknown MAC or
        // missing arguments; only the default case returns false.
        boolean success = true;
        switch (msg) {
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 26:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 39:
            case 49:
            case 56:
                // The first string is the target MAC and the remaining strings are passed on, or
                // null when the MAC was the only one; events for a MAC without a device are
                // dropped.
                if (SystemUtil.hasIndex(strs, 0)) {
                    SlaveDevice slave = getDeviceByMac(strs[0]);
                    if (slave != null) {
                        String[] array = (strs.length > 1 ? Arrays.copyOfRange(strs, 1, strs.length) : null);
                        slave.dispatchCommand(msg, ints, flts, array);
                    }
                }
                break;

            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 27:
                // Without a primary device these events count as handled; with one, its
                // dispatchCommand result is returned.
                if (primaryDevice != null)
                    success = primaryDevice.dispatchCommand(msg, ints, flts, strs);
                break;

            case 5:
                sendMusicStatus();
                break;

            case 43:
                KeyDispatcher2.getInstance().dispatch(576);
                break;

            case 17:
                sendSrc0();
                break;
            case 18:
                if (SystemUtil.hasIndex(strs, 0))
                    sendTrackNumber(strs[0]);
                break;
            case 19:
                if (SystemUtil.hasIndex(strs, 0))
                    sendMetadata(strs[0]);
                break;
            case 20:
                if (SystemUtil.hasIndex(ints, 0))
                    sendSource(ints[0]);
                break;
            case 21:
                if (SystemUtil.hasIndex(strs, 0))
                    sendText(strs[0]);
                break;
            case 22:
                if (SystemUtil.hasIndex(strs, 0))
                    sendPhonebookKey(strs[0]);
                break;
            case 23:
                if (SystemUtil.hasIndex(strs, 0))
                    sendCallLog(strs[0]);
                break;
            case 24:
                if (SystemUtil.hasIndex(strs, 0))
                    sendCcCommand(strs[0]);
                break;
            case 25:
                if (SystemUtil.hasIndex(strs, 0))
                    sendDeviceName(strs[0]);
                break;
            case 28:
                if (SystemUtil.hasIndex(ints, 0))
                    BtController.updateCallTimeoutSec(ints[0]);
                break;
            case 29:
                if (SystemUtil.hasIndex(ints, 0))
                    BtState.btListener.setValue(ints[0]);
                break;
            case 38:
                if (SystemUtil.hasIndex(strs, 0))
                    sendUpdate(strs[0]);
                break;
            case 40:
                if (SystemUtil.hasIndex(strs, 0))
                    sendVolume(strs[0]);
                break;
            case 41:
                sendVolumeZero();
                break;
            case 50:
                sendYi();
                break;
            // Cases 52 and 53 are accepted without action, so they return true.
            case 52:
                break;
            case 53:
                break;
            case 57:
                if (SystemUtil.hasIndex(strs, 0))
                    sendCallWait(strs[0]);
                break;
            case 59:
                if (SystemUtil.hasIndex(strs, 0))
                    onItemAdded(strs[0]);
                break;
            // A missing argument passes null, which makes sendConnectUser pick the device other
            // than the primary.
            case 62:
                sendConnectUser(SystemUtil.hasIndex(strs, 0) ? strs[0] : null);
                break;
            case 65:
                sendDisconnectUser();
                break;
            case 66:
                sendDisconnectAll();
                break;
            default:
                // event was not handled
                success = false;
                break;
        }

        return success;
    }

    /**
     * Handle telephony state
     */
    private void handleCallState(boolean work) {
        // Acts only on edges: starting needs work with callActive 0, ending needs no work with
        // callActive nonzero; repeated calls in the same state only log.
        if (work && BtState.callActive == 0) {
            // The listener goes to postCancelableOnMainThread and is then posted with a 1000 ms
            // delay; the end path repeats this with 2000 ms.
            HandlerTask.postCancelableOnMainThread(BtController.getBtListener());
            HandlerTask.postOnMainThread(BtController.getBtListener(), 1000L);
            BtState.callActive = 1;
            SoundManager.scheduleRefresh();
            // setScreenPower(0) is skipped only when both model 61 and mode 1 hold.
            if (!ModelConfig.isModel(61) || !ModeUtils.isMode(1)) {
                MainControl.setScreenPower(0);
            }
            BtNotifiers.callStateNotifier.notifyListeners();
            // The current app and last source are saved here so the end path can switch back to
            // that app and decide whether to restore screen mode 1.
            BtState.savedSource = DataState.currentAppId;
            BtState.savedPipState = DataState.lastSource;
            if (DataState.lastSource != 0) {
                MainControl.setScreenMode(0);
            }
            // canShowPip both sets the property and, with pipAllowed, picks the PiP page over the
            // BT page; without pipAllowed neither page is shown.
            boolean force = BtController.canShowPip();
            if (force) {
                SystemProperties.set("syu.bt.show.pip", "true");
            }
            if (BtState.pipAllowed && (force)) {
                AppLauncher.showPipPage();
            } else if (BtState.pipAllowed) {
                AppLauncher.showBtPage();
            }
            // With loop index 1 the unmute property marks the call: key command -4 is issued only
            // if it was not already set, and the end path issues -3 and clears it.
            int loop = EqState.loopIndex;
            if (loop == 1) {
                if (!SystemUtil.getBooleanProperty("syu.bt.calling.unmute", false)) {
                    SystemUtil.setSystemProperty("syu.bt.calling.unmute", "true");
                    SoundManager.handleKeyCommand(-4);
                }
            }

        } else if (!work && BtState.callActive != 0) {
            // Ending also restores pipAllowed to true, so a call that ran with PiP disallowed does
            // not carry that into the next one.
            BtController.setMuteFlag(8, true);
            BtState.callActive = 0;
            if (SystemUtil.getBooleanProperty("syu.bt.calling.unmute", false)) {
                SystemUtil.setSystemProperty("syu.bt.calling.unmute", "false");
                SoundManager.handleKeyCommand(-3);
            }
            SystemProperties.set("syu.bt.show.pip", "false");
            BtNotifiers.callStateNotifier.notifyListeners();
            SoundManager.scheduleRefresh();
            // Switches back only while app 2 is current; screen mode 1 is restored only with acc
            // and mcu on and a nonzero saved PiP state.
            if (DataState.currentAppId == 2) {
                DataState.appHandler.switchApp(BtState.savedSource);
            }
            if (DataState.accOn != 0 && DataState.mcuOn != 0 && BtState.savedPipState != 0) {
                MainControl.setScreenMode(1);
            }
            BtState.pipAllowed = true;
            HandlerTask.postCancelableOnMainThread(BtController.getBtListener());
            HandlerTask.postOnMainThread(BtController.getBtListener(), 2000L);
        }
        Log.e("Qin", "========>>>> callWork  DataBt.sPhoneWork: " + BtState.callActive);
    }

    /**
     * Accepts only an empty value or exactly 12 characters; null and other lengths send nothing.
     */
    public void sendCcCommand(String value) {
        if (value != null && (value.isEmpty() || value.length() == 12)) {
            onItemRemoved("CC" + value);
        }
    }

    /**
     * Sends only names of exactly 20 characters.
     */
    public void sendDeviceName(String name) {
        if (name != null && name.length() == 20)
            onItemRemoved("DB" + name);
    }

    /**
     * No validation; the value is appended as given after "CV".
     */
    public void sendVolume(String from) {
        onItemRemoved("CV" + from);
    }

    public void sendVolumeZero() {
        onItemRemoved("CV0");
    }

    /**
     * 0 sends "ST" and 1 sends "SD"; other values send nothing.
     */
    public void sendSource(int from) {
        switch (from) {
            case 0:
                onItemRemoved("ST");
                break;
            case 1:
                onItemRemoved("SD");
                break;
        }
    }

    public void sendYi() {
        onItemRemoved("YI");
    }
}

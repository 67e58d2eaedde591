/*
 * Splits the byte stream from a serial Bluetooth module into lines delimited by CR LF and hands
 * each line, without its line break, to the subclass's onHandle. The constructor makes the
 * instance the receiver of its own serial device, so onReceive is fed directly from it, and
 * DataFrame keeps parse state across calls. Subclasses register Action objects keyed by command
 * string in setupActions, which runs on cmdIn. They also keep ConnectionDev entries whose setters
 * forward each changed field to HandlerBt.
 */
package module.bt;

import base.Serial;

import java.util.Arrays;
import java.util.HashMap;

import util.Utils;

public abstract class SerialBluetoothDevice extends Serial.SerialDevice implements ICmdBt, Serial.IReceiver {

    /**
     * Keyed by Action.cmd, so appending an action whose command is already present replaces the
     * earlier one.
     */
    protected HashMap<String, Action> mActions = new HashMap();
    /**
     * Keyed by device id; findById returns null for an id that has no entry.
     */
    public HashMap<String, ConnectionDev> mConnectedDevs = new HashMap<String, ConnectionDev>();
    public String usingDevId = "";


    public SerialBluetoothDevice(Serial device) {
        super(device);
        super.setReceiver(this);
    }

    /**
     * One frame parser per device. A partial line survives between onReceive calls, so a line
     * split over two serial reads is still put together.
     */
    DataFrame frame = new DataFrame();

    @Override
    public void onReceive(byte[] bytes) {
        if (bytes == null || bytes.length <= 0)
            return;
        // Bytes are fed one at a time, so onHandle can run several times in one call or not at
        // all.
        for (byte e : bytes) {
            if (frame.load(e)) {
                onHandle(frame.data());
            }
        }
    }

    protected abstract void onHandle(byte[] data);

    protected void appendAction(Action action) {
        if (action == null)
            return;
        mActions.put(action.cmd, action);
    }

    protected abstract void setupActions();


    protected boolean mWeChatSound = false;

    protected boolean mWeChatChannel = false;


    @Override
    public void cmdIn() {
        setupActions();
    }

    @Override
    public void cmdOut() {

    }


    /**
     * Mode 0 deletes the last character of the current number, so "1234" becomes "123", and does
     * nothing when the number is empty. Mode 1 clears the number. Any other mode does nothing.
     */
    public void clear(int mode) {
        if (mode == 0) {
            String number = DataBt.sPhoneNumber;
            if (!number.isEmpty()) {
                HandlerBt.btPhoneNumber(number.substring(0, number.length() - 1));
            }
        } else if (mode == 1) {
            HandlerBt.btPhoneNumber("");
        }

    }

    public abstract static class Action {
        String cmd = "";

        public Action(String cmd) {

            this.cmd = cmd;
        }

        public abstract void onHandle(String result, String data);

        /**
         * Runs the two-argument handler only when function matches this action's cmd, so one
         * report can be offered to every action and only the matching one reacts.
         */
        public void onHandle(String function, String result, String data) {
            if (Utils.equals(cmd, function)) {
                onHandle(result, data);
            }
        }
    }

    public static class ConnectionDev {
        String id;
        String mac;
        String name;
        String operator;
        int signalLevel;
        String battery;
        int connectionState = 0;
        int btavState;

        public ConnectionDev(String id, String mac, String name) {
            this(id);
            this.mac = mac;
            this.name = name;
        }

        public ConnectionDev(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {

            this.id = id;
        }

        public String getMac() {
            return mac;
        }

        /**
         * Here and in each setter below, HandlerBt is notified only when the value differs from
         * the stored one, so a repeated report is not broadcast again.
         */
        public void setMac(String mac) {
            if (!Utils.equals(this.mac, mac)) {
                this.mac = mac;
                HandlerBt.phoneMacAddr(mac);
            }

        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            if (!Utils.equals(this.name, name)) {
                this.name = name;
                HandlerBt.phoneName(name);
            }

        }

        public String getOperator() {
            return operator;
        }

        public void setOperator(String operator) {
            if (!Utils.equals(this.operator, operator)) {
                this.operator = operator;
                HandlerBt.phoneOperator(operator);
            }

        }

        public int getSignalLevel() {
            return signalLevel;
        }

        public void setSignalLevel(int signalLevel) {
            if (this.signalLevel != signalLevel) {
                this.signalLevel = signalLevel;
                HandlerBt.phoneSignalLevel(signalLevel);
            }

        }

        public String getBattery() {
            return battery;
        }

        public void setBattery(String battery) {
            if (!Utils.equals(this.battery, battery)) {
                this.battery = battery;
                HandlerBt.phoneBattery(battery);
            }

        }

        public int getConnectionState() {
            return connectionState;
        }

        public void setConnectionState(int connectionState) {
            if (this.connectionState != connectionState) {
                this.connectionState = connectionState;
                HandlerBt.btPhoneState(connectionState);
            }

        }

        public int getBtavState() {
            return btavState;
        }

        public void setBtavState(int state) {
            if (this.btavState != state) {
                this.btavState = state;
                HandlerBt.btAvPlayState(state);
            }

        }
    }

    protected ConnectionDev findById(String id) {
        return mConnectedDevs.get(id);
    }

    public class DataFrame {

        int start;
        int len;
        int end;
        Byte[] space = {(byte) '\r', (byte) '\n'};
        byte[] data = new byte[256];
        Byte crByte = null, lfByte = null;
        boolean foundSpace = false;

        /**
         * Returns true when a full line is ready in data. Capture starts only after a CR LF has
         * been seen. The '\r' of the closing pair is stored as well, because findSpace reports the
         * pair only on the '\n'. For example, "\r\nOK\r\n" leaves end = 3 ("OK\r") and returns
         * true on the last '\n'. After a line is delivered, foundSpace is cleared, so bytes up to
         * the next CR LF are skipped; the next line is captured only if a CR LF comes before it.
         */
        boolean load(byte e) {
            if (!foundSpace) {
                boolean space = findSpace(e);
                if (space) {
                    foundSpace = true;
                    crByte = null;
                    lfByte = null;
                }

            } else {
                boolean space = findSpace(e);
                if (space) {
                    // start stays 0, so this only rejects a pair that arrives with nothing stored.
                    // len keeps the stored length, including the '\r'.
                    if (start < end) {
                        len = end;
                        end = 0;
                        foundSpace = false;
                        crByte = null;
                        lfByte = null;
                        return true;
                    }
                } else if (end < data.length) {
                    data[end] = e;
                    end++;
                } else {
                    // line longer than the buffer: drop it and wait for the next line break
                    end = 0;
                    foundSpace = false;
                }
            }
            return false;
        }


        /**
         * Returns true once a '\r' directly followed by '\n' has been seen. A '\r' followed by any
         * other byte is forgotten and that byte is checked again, so "\r\r\n" still matches on its
         * last two bytes.
         */
        boolean findSpace(byte e) {
            if (crByte == null && e == space[0]) {
                crByte = e;
            } else if (crByte != null && lfByte == null) {

                if (e == space[1]) {
                    lfByte = e;
                } else {
                    crByte = null;
                    findSpace(e);
                }


            }

            if (crByte != null && lfByte != null) {
                return true;
            }
            return false;

        }


        // the trailing '\r' kept in the buffer is cut off here
        public byte[] data() {
            // For example, len 3 for "OK\r" copies indices 0 to 1 and returns "OK". An empty line
            // stored as "\r" alone (len 1) gives an empty array, and the result is null only when
            // len is 0.
            return len > start ? Arrays.copyOfRange(data, start, len - 1) : null;
        }
    }
}

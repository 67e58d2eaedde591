/*
 * Keeps a lock flag (active) that is gated by an enable setting (supported), a password (deviceId)
 * and a saved list of trusted phone addresses. It publishes state through HandlerMain.update: 129
 * for lock state, 128 for the device list and 127 for the password. stateTask reacts to ACC
 * changes by resetting the flag and adding or removing this object on NE_PHONE_MAC. sendStateTask
 * republishes on the timer bus. run() unlocks when a listed phone is present and the pause window
 * has passed, and relocks when that phone disappears. Settings persist through HandlerStore under
 * keys 202 (the list as JSON), 203 (the password, Base64) and 205 (enabled).
 */
package base;

import module.bt.DataBt;
import module.bt.EventBt;
import store.HandlerStore;
import plugins.CarLink;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import util.Utils;

import android.os.SystemClock;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

public class LockManager implements Runnable {
    public static LockManager instance = null;
    public String deviceId;
    public boolean active = true;
    public boolean supported = true;
    public List<String> devices = null;
    public String connectedDevice = null;
    /**
     * This starting value means no pause has been set. Since elapsedRealtime is never negative,
     * now minus this value is always at least 300000, so run() does not wait.
     */
    public long pauseUntil = -2147483648L;
    public Runnable sendStateTask = new Runnable() {
        @Override
        public void run() {
            // In mcuMode 1 this reports 0. Otherwise computeActive also rewrites active.
            HandlerMain.update(129, DataMain.mcuMode == 1 ? 0 : computeActive(active));
        }
    };
    public Runnable stateTask = new Runnable() {
        // Starts at -1 so that the first run always counts as an ACC change.
        public int lastState = -1;

        @Override
        public void run() {
            int state = DataMain.sAccOn;
            boolean needRegister = false;
            if (lastState != state) {
                active = supported;
                needRegister = true;
            }
            if (state == 0) {
                // When ACC goes off, any pause already set is cleared to 0; the never-paused value
                // is left as it is.
                if (pauseUntil != -2147483648L) pauseUntil = 0;
                connectedDevice = null;
            }
            lastState = state;
            if (active) {
                HandlerMain.update(129, computeActive(active));
            }
            if (needRegister) {
                if (lastState == 1) {
                    EventBt.NE_PHONE_MAC.addNotify(LockManager.this, 1);
                } else {
                    EventBt.NE_PHONE_MAC.removeNotify(LockManager.this);
                }
            }
        }
    };

    public LockManager() {
        supported = HandlerStore.armLoad(205, 0) == 1;
        devices = Utils.jsonToList(HandlerStore.armLoad(202, ""));
        String idStr = HandlerStore.armLoad(203, "");
        // A lock can only be active when the feature is supported.
        active = supported && active ? true : false;
        if (Utils.isEmptyStr(idStr)) {
            // When nothing is stored under 203, a fixed default password is used.
            deviceId = "0123";
        } else {
            deviceId = decodeBase64(idStr);
        }
        EventMain.NE_ACC_ON.addNotify(stateTask, 1);
        EventMain.timerBus.addNotify(sendStateTask, 0);
    }

    public static LockManager getInstance() {
        if (instance == null) {
            instance = new LockManager();
        }
        return instance;
    }

    public void addPassDevice(String device) {
        if (!devices.contains(device)) {
            devices.add(device);
            HandlerStore.armStore(202,
                    Utils.listToJson(devices).toString());
            notifyDeviceList();
        }
    }

    public String decodeBase64(String encoded) {
        return new String(Base64.decode(encoded, 0));
    }

    /**
     * Reports 1 only if modeState is 0 and the lock is both supported and active. For example,
     * with modeState 2 it returns 0 but leaves active true. It always stores supported && active
     * back into the field.
     */
    public int computeActive(boolean active) {
        int result = (DataMain.modeState == 0 && supported && active) ? 1 : 0;
        this.active = supported && active;
        return result;
    }

    public void clearPassDevices() {
        devices.clear();
        HandlerStore.armStore(202,
                Utils.listToJson(devices).toString());
        connectedDevice = null;
        HandlerMain.update(128, "");
    }

    public List<String> getPassDevics() {
        return devices;
    }

    public String getPassword() {
        return deviceId;
    }

    public boolean isEnable() {
        return supported;
    }

    public boolean isLocked() {
        return active;
    }

    public void lock(int event) {
        if (!active && supported) {
            HandlerMain.update(129, computeActive(true));
            connectedDevice = null;
            if (event == 0) {
                long now = SystemClock.elapsedRealtime();
                // Event 0 makes the wait already satisfied. At now=100000, pauseUntil becomes
                // -200000, and 100000-(-200000)=300000; at now≥300000, pauseUntil becomes 0. Other
                // events start a full 300000 ms wait from now.
                pauseUntil = now < 300000 ? now - 300000 : 0;
            } else {
                pauseUntil = SystemClock.elapsedRealtime();
            }
        }
    }

    public void removePassDevice(String device) {
        if (devices.contains(device)) {
            if (Utils.equals(connectedDevice, device)) {
                connectedDevice = null;
            }
            devices.remove(device);
            HandlerStore.armStore(202,
                    Utils.listToJson(devices).toString());
            notifyDeviceList();
        }
    }

    @Override
    public void run() {
        // Unlocks only for a listed phone once 300000 ms have passed since pauseUntil, and
        // remembers that phone as connectedDevice.
        if (SystemClock.elapsedRealtime() - pauseUntil >= 300000
                && active
                && devices.contains(DataBt.sPhoneMacAddr)) {
            active = false;
            pauseUntil = 0;
            connectedDevice = DataBt.sPhoneMacAddr;
            HandlerMain.update(129, computeActive(false));
        } else if (!Utils.isEmptyStr(connectedDevice)
                && Utils.isEmptyStr(DataBt.sPhoneMacAddr)) {
            connectedDevice = null;
            // When the remembered phone disappears, the lock comes back with event 0 (no wait)
            // unless the CarLink link type is 1.
            if (CarLink.getInstance().getLinkType() != 1) {
                lock(0);
            }
        }
    }

    public void setEnable(boolean value) {
        if (supported != value) {
            supported = value;
            HandlerStore.armStore(205, value ? 1 : 0);
            HandlerMain.update(129, computeActive(active));
        }
    }

    public void setPassword(String id) {
        if (id == null || id.equals(deviceId)) return;
        deviceId = id;
        HandlerStore.armStore(203, encodeBase64(deviceId));
        HandlerMain.update(127, deviceId);
    }

    public String encodeBase64(String str) {
        return new String(Base64.encodeToString(str.getBytes(), 0));
    }

    /**
     * Unlocks only when the given string equals the password. The state is resent either way.
     */
    public void unlock(String device) {
        if (active
                && device != null
                && device.equals(deviceId)) {
            active = false;
        }
        HandlerMain.update(129, computeActive(active));
    }

    public void notifyDeviceList() {
        // Sends a copy, so receivers do not share the live list. An empty list is sent as null,
        // not as an empty array.
        List<String> list = devices == null ? new ArrayList<String>() : new ArrayList<>(devices);
        String[] arr = null;
        if (list.size() > 0) {
            arr = new String[list.size()];
            list.toArray(arr);
        }
        HandlerMain.update(128, arr);
    }
}

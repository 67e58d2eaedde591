package app.control;

import app.bluetooth.BtNotifiers;
import app.bluetooth.BtState;
import store.HandlerStore;
import app.carlink.CarlinkManager;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import app.util.SystemUtil;

import android.os.SystemClock;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

public class A2dpManager implements Runnable {
    public static A2dpManager instance = null;
    public String deviceId;
    public boolean active = true;
    public boolean supported = true;
    public List<String> devices = null;
    public String connectedDevice = null;
    public long pauseUntil = -2147483648L;
    public Runnable sendStateTask = new Runnable() {
        @Override
        public void run() {
            HandlerMain.sendInt(129, DataMain.mcuMode == 1 ? 0 : computeActive(active));
        }
    };
    public Runnable stateTask = new Runnable() {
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
                if (pauseUntil != -2147483648L) pauseUntil = 0;
                connectedDevice = null;
            }
            lastState = state;
            if (active) {
                HandlerMain.sendInt(129, computeActive(active));
            }
            if (needRegister) {
                if (lastState == 1) {
                    BtNotifiers.contactNotifier.register(A2dpManager.this, 1);
                } else {
                    BtNotifiers.contactNotifier.unregister(A2dpManager.this);
                }
            }
        }
    };

    public A2dpManager() {
        supported = HandlerStore.readInt(205, 0) == 1;
        devices = SystemUtil.parseStringList(HandlerStore.readString(202, ""));
        String idStr = HandlerStore.readString(203, "");
        active = supported && active ? true : false;
        if (SystemUtil.isNullOrEmpty(idStr)) {
            deviceId = "0123";
        } else {
            deviceId = decodeBase64(idStr);
        }
        EventMain.mainBus.post(stateTask, 1);
        EventMain.timerBus.post(sendStateTask, 0);
    }

    public static A2dpManager getInstance() {
        if (instance == null) {
            instance = new A2dpManager();
        }
        return instance;
    }

    public void addDevice(String device) {
        if (!devices.contains(device)) {
            devices.add(device);
            HandlerStore.writeString(202,
                    SystemUtil.listToJsonArray(devices).toString());
            notifyDeviceList();
        }
    }

    public String decodeBase64(String encoded) {
        return new String(Base64.decode(encoded, 0));
    }

    public int computeActive(boolean active) {
        int result = (DataMain.modeState == 0 && supported && active) ? 1 : 0;
        this.active = result == 1;
        return result;
    }

    public void clearDevices() {
        devices.clear();
        connectedDevice = null;
        HandlerMain.sendString(128, "");
    }

    public List<String> getDevices() {
        return devices;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public boolean isSupported() {
        return supported;
    }

    public boolean isActive() {
        return active;
    }

    public void onStateChange(int event) {
        if (!active && supported) {
            HandlerMain.sendInt(129, computeActive(true));
            connectedDevice = null;
            if (event == 0) {
                long now = SystemClock.elapsedRealtime();
                pauseUntil = now < 300000 ? now - 300000 : 0;
            } else {
                pauseUntil = SystemClock.elapsedRealtime();
            }
        }
    }

    public void removeDevice(String device) {
        if (devices.contains(device)) {
            if (SystemUtil.equalsNonNull(connectedDevice, device)) {
                connectedDevice = null;
            }
            devices.remove(device);
            HandlerStore.writeString(202,
                    SystemUtil.listToJsonArray(devices).toString());
            notifyDeviceList();
        }
    }

    @Override
    public void run() {
        if (SystemClock.elapsedRealtime() - pauseUntil >= 300000
                && active
                && devices.contains(BtState.contactName)) {
            active = false;
            pauseUntil = 0;
            connectedDevice = BtState.contactName;
            HandlerMain.sendInt(129, computeActive(false));
        } else if (!SystemUtil.isNullOrEmpty(connectedDevice)
                && SystemUtil.isNullOrEmpty(BtState.contactName)) {
            connectedDevice = null;
            if (CarlinkManager.getInstance().getCarlinkType() != 1) {
                onStateChange(0);
            }
        }
    }

    public void setSupported(boolean value) {
        if (supported != value) {
            supported = value;
            HandlerStore.writeInt(205, value ? 1 : 0);
            HandlerMain.sendInt(129, computeActive(active));
        }
    }

    public void setDeviceId(String id) {
        if (id == null || id.equals(deviceId)) return;
        deviceId = id;
        HandlerStore.writeString(203, encodeBase64(deviceId));
        HandlerMain.sendString(127, deviceId);
    }

    public String encodeBase64(String str) {
        return new String(Base64.encodeToString(str.getBytes(), 0));
    }

    public void onDeviceDisconnected(String device) {
        if (active
                && device != null
                && device.equals(deviceId)) {
            active = false;
        }
        HandlerMain.sendInt(129, computeActive(active));
    }

    public void notifyDeviceList() {
        List<String> list = devices == null ? new ArrayList<String>() : new ArrayList<>(devices);
        String[] arr = null;
        if (list.size() > 0) {
            arr = new String[list.size()];
            list.toArray(arr);
        }
        HandlerMain.sendString(128, arr);
    }
}

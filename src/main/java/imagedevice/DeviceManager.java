/*
 * Keeps a process-wide registry of video decoder chips and the driver objects built from it, and
 * routes camera, channel, reversing, image-adjust and signal requests to those drivers. A static
 * table maps a chip name plus camera slot to a ChipConfig holding bus path, I2C address and driver
 * class. The constructor reads system properties into videoNames, and initVideoChips asks a
 * ChipConfigProvider for each entry, builds drivers by reflection and stores them in imageDevices
 * keyed by camera slot. Many operations return at once while enabled is false, so setEnabled(true)
 * must come before initVideoChips, start and the channel calls. channelToCamera, filled only by
 * bindChip, links a video id to its camera slot and gates syncVideoId2 and setImageParams.
 */
package imagedevice;

import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import base.Configure;

import java.util.HashMap;
import java.util.LinkedHashMap;

import app.core.SystemController;
import app.ipc.Request;
import reflect.ReflectConstructor;
import app.settings.DataState;
import app.util.I2cDevice;
import app.util.ModuleCallbackList;
import app.util.SystemUtil;

// Manager holding references to all video IC driver instances.
public class DeviceManager {
    private static final String TAG = "DeviceManager";
    public final boolean available = true;
    /**
     * Shared by every instance and filled once by the static initializer at the bottom of the
     * class; lookups depend on VideoKey's equals and hashCode.
     */
    public static HashMap<VideoKey, ChipConfig>
            deviceTable = new HashMap<>();
    /**
     * Gate checked by most request methods; while false they return without touching any device.
     */
    public boolean enabled;
    public ImageDeviceListener listener = null;
    /**
     * Video id to display name; getChannelName returns an empty string for ids never set.
     */
    public SparseArray<String> channelNames = null;
    /**
     * Camera slot to holder of the live driver; the slot is the videoNames key the driver was
     * created for.
     */
    public SparseArray<ImageDeviceHolder> imageDevices = new android.util.SparseArray<>();
    /**
     * Camera slot to chip name, filled by the constructor with slots 0, 1 and 2.
     */
    public SparseArray<String> videoNames = new SparseArray<>();

    /**
     * Video id (the mode passed to bindChip) to camera slot; a later bindChip with the same mode
     * replaces the slot.
     */
    public SparseIntArray channelToCamera = new SparseIntArray();
    /**
     * One I2cDevice per bus path, so chips registered on the same path share a single bus object.
     */
    public HashMap<String, I2cDevice> chipsByPath = new LinkedHashMap<>();

    /**
     * Created on the first getInstance call and returned unchanged afterwards.
     */
    public static DeviceManager instance = null;
    /**
     * -1 until applyReversing picks a camera; a change of value is what triggers bindChip there.
     */
    public int reversingCamera = -1;
    /**
     * Video id that stands for the reverse image; applyReversing overwrites it with the mode it is
     * given.
     */
    public int reversingChannel = 1;
    /**
     * Camera slot to the last video id requested for it by syncVideoId2; getVideoId reads 0 for
     * unset slots.
     */
    public SparseIntArray videoIds = new SparseIntArray();

    public DeviceManager() {
        this.enabled = false;
        channelNames = new SparseArray<>();

        // Each property is accepted only when non-empty, free of the text NULL and not already
        // stored under any slot. Reads run in order, so the two read-only properties further down
        // can overwrite slots 0 and 1 set here. Example: if this read stores A in slot 0 and the
        // later main property gives B, slot 0 ends as B; if it also gives A, it is skipped and
        // slot 0 keeps A.
        String value = SystemUtil.getStringProperty("sys.fyt.back_0_video_ic", "");
        Log.e(TAG, "========================>> back_0_video_ic  = " +value);
        if (!SystemUtil.isNullOrEmpty(value) && !value.contains("NULL")) {
            if (videoNames.indexOfValue(value) < 0) {
                videoNames.put(0, value);
            }
        }
        value = SystemUtil.getStringProperty("sys.fyt.front_video_ic", "");
        Log.e(TAG, "========================>> front_video_ic  = " +value);
        if (!SystemUtil.isNullOrEmpty(value) && !value.contains("NULL")) {
            if (videoNames.indexOfValue(value) < 0) {
                videoNames.put(1, value);
            }
        }

        value = SystemUtil.getStringProperty("sys.fyt.back_video_ic", "");
        Log.e(TAG, "========================>> back_video_ic  = " +value);
        if (!SystemUtil.isNullOrEmpty(value) && !value.contains("NULL")) {
            if (videoNames.indexOfValue(value) < 0) {
                videoNames.put(2, value);
            }
        }

        value = SystemUtil.getStringProperty("ro.fyt.main_video_ic", "");
        Log.e(TAG, "========================>> main_video_ic  = " +value);
        if (!SystemUtil.isNullOrEmpty(value) && !value.contains("NULL")) {
            if (videoNames.indexOfValue(value) < 0) {
                videoNames.put(0, value);
            }
        }
        value = SystemUtil.getStringProperty("ro.fyt.sub_video_ic", "");
        Log.e(TAG, "========================>> sub_video_ic  = " +value);
        if (!SystemUtil.isNullOrEmpty(value) && !value.contains("NULL")) {
            if (videoNames.indexOfValue(value) < 0) {
                videoNames.put(1, value);
            }
        }
    }

    /**
     * A second registration with an equal key replaces the first, which is how the platform checks
     * in the static block choose one entry.
     */
    public static void registerDevice(VideoKey data, ChipConfig cfg) {
        deviceTable.put(data, cfg);
    }

    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new DeviceManager();
        }
        return instance;
    }

    /**
     * Returns null when no entry matches both the name and the index.
     */
    public static ChipConfig findConfig(int index, String name) {
        VideoKey data = new VideoKey(name, index);
        ChipConfig cfg =  deviceTable.get(data);
        Log.e(TAG, data +" -- " +cfg);
        return cfg;
    }

    public void setChannelName(int index, String name) {
        channelNames.put(index, name);
    }

    /**
     * Uses mode 1, so video id 1 is bound to the chosen camera.
     */
    public boolean setReversingCamera(int index) {
        return applyReversing(index, 1);
    }

    /**
     * Returns the enabled flag, not success. On a new index it records it and calls bindChip,
     * which throws if no driver sits in that slot. Every built device then has supportReversing
     * set true only when its slot equals index; that one device gets the mode as input mode and
     * extra channel, and reversingChannel takes the mode.
     */
    public boolean applyReversing(int index, int mode) {

        if (!enabled) return enabled;
        final int length = imageDevices.size();
        if (reversingCamera != index) {
            reversingCamera = index;
            bindChip(mode, index);
        }

        if (length <= 0) return enabled;

        for (int i = 0; i < length; i++) {
            ImageDevice device = getDevice(imageDevices.keyAt(i));
            if (device == null) {
                continue;
            }
            device.supportReversing = imageDevices.keyAt(i) == index;

            if (device.supportReversing) {
                Log.e(TAG, "========================>> isSupportReversing = " +device.supportReversing + " Camera Id: "+index);

                device.setInputMode(mode);
                device.addExtraChannel(mode);
                reversingChannel = mode;
            }
        }

        return enabled;
    }

    /**
     * Works even when the manager is disabled; an empty slot is ignored.
     */
    public void setChipMode(int camera, int mode) {
        ImageDevice device = getDevice(camera);
        if (device != null) {
            device.setNtscPal(mode);
        }
    }

    /**
     * Like setChipMode, no enabled check and no effect for an empty slot.
     */
    public void setChipParam(int camera, int value) {
        ImageDevice device = getDevice(camera);
        if (device != null) {
            device.setSignalOn(value);
        }
    }

    /**
     * Applies a video id request to the camera bound to videoId. A what of 0 is ignored unless
     * videoId is the camera's current id. Example: id 2 bound to camera 0, current id 2, what 0
     * gives stored id 0; a loaded device on channel 2 then goes through fixCamera2(0, 0), which
     * closes the video.
     */
    public void syncVideoId2(int videoId, int what) {

        if (!enabled) return;
        int camera = getCameraId(videoId);
        if (camera == -1) {
            return;
        }
        if (channelToCamera.get(videoId, -1) != camera) {
            return;
        }
        final ImageDevice device = getDevice(camera);
        // Drivers of this type track their own channels, so the request is handed over only when
        // loaded and the stored ids are left as they are.
        if (device instanceof ReversingImageDevice) {

            if (device.isLoaded()) {
                ((ReversingImageDevice) device).setChannelVideo(videoId, what);
            }
            return;
        }

        int imagType = getVideoId(camera);

        if (what == 0 && imagType != videoId) {
            return;
        }

        videoIds.append(camera, what);
        int toId = getVideoId(camera);

        if (device != null && device.isLoaded()) {
            Log.e(TAG, "======>> syncVideoId(int what, int channel) ==>> fixCamera camera index : "+camera + " toId: " +toId + " dev.imagType: " + device.currentChannel);
            // Already on the target channel, so the channel is reselected with 1 instead of a full
            // close and reopen.
            if (device.currentChannel == toId) {
                device.selectChannel(device.currentChannel, 1);
            } else {
                fixCamera2(camera, toId);
            }
        }
    }

    /**
     * When videoId is the reversing id the device's input mode is selected instead, and the second
     * value becomes 1 if what matches too. Example with reversingChannel 1: (1, 1) gives
     * selectChannel(inputMode, 1), while (3, 5) gives selectChannel(3, 5).
     */
    public void setVideoChannel(int camera, int videoId, int what) {
        Log.e(TAG, "========================>>000 videoChannel videoId: " +videoId + " what: " + what);
        final ImageDevice device = getDevice(camera);
        Log.e(TAG, "========================>>001 videoChannel videoId: " +videoId + " what: " + what + " dev: " + device);
        if (device != null) {
            device.selectChannel(videoId == reversingChannel ? device.getInputMode() : videoId, videoId == reversingChannel && videoId == what ? 1 : what);
        }
    }

    /**
     * Reuses the bus object for a path already seen; an empty path passes a null bus. The driver
     * class must have a constructor taking (int, I2cDevice, int, Handler), and a null result
     * leaves imageDevices unchanged.
     */
    public void addImageChip2(int index, String name, ChipConfig config) {
        Log.e(TAG, "==>> addImageChip() index = " + index + " type: " + name + " i2cDevPath : " +config.devPath + "--" + config.deviceClass);

        ImageDevice base = null;
        I2cDevice i2cDev = SystemUtil.isNullOrEmpty(config.devPath) ? null : chipsByPath.get(config.devPath);

        if (i2cDev == null && !SystemUtil.isNullOrEmpty(config.devPath)) {
            i2cDev = new I2cDevice();
            i2cDev.setDevicePath(config.devPath);
            chipsByPath.put(config.devPath, i2cDev);
        }

        if (config.deviceClass != null) {
            base = (ImageDevice) new ReflectConstructor(config.deviceClass).withParams(index, i2cDev, config.i2cAddress, config.handler).newInstance2();
        }

        if (base != null) putDevice(index, base);
    }

    /**
     * -1 when the id was never bound through bindChip.
     */
    public int getCameraId(int channel) {
        return channelToCamera.get(channel, -1);
    }

    /**
     * Null both for an unused slot and for a holder without a device.
     */
    public ImageDevice getDevice(int index) {
        ImageDeviceHolder holder = imageDevices.get(index, null);
        return holder != null ? holder.device : null;
    }

    /**
     * Matches on the device's type field rather than its slot, returning the first match in
     * ascending slot order.
     */
    public ImageDevice findDeviceByIndex(int index) {
        for (int i = 0; i < imageDevices.size(); i++) {
            ImageDeviceHolder holder = imageDevices.valueAt(i);
            ImageDevice device = holder.device;
            if (device != null && device.type == index) {
                return device;
            }
        }
        return null;
    }

    /**
     * Opens or closes video on one camera, taking reversing into account. With exactly one device
     * its slot is used whatever index is. The reversing camera during reverse
     * (DataState.reverseState non-zero) is forced to reversingChannel; otherwise mode drops to 0
     * when it is 0 or video is disabled. Example: one device in slot 2, index 0, reversingCamera
     * 2, reverse on, reversingChannel 1 gives camera 2 and mode 1.
     */
    public boolean fixCamera2(int index, int mode) {

        Log.e(TAG, "========================>> fixCamera(int index, int channel) index = " + index + " channel: " + mode);
        if (!enabled) return enabled;
        int camera = index;
        if (imageDevices.size() == 1) camera = imageDevices.keyAt(0);
        boolean canReversing = (camera == reversingCamera);
        boolean flag = DataState.reverseState != 0;

        if (canReversing && flag) {
            mode = reversingChannel;

        } else {
            mode = mode == 0 || DataState.videoEnabled == 0 ? 0 : mode;
        }

        if (mode == reversingChannel) {
            setVideoChannel(camera, mode, reversingChannel);
        }

        final ImageDevice device = getDevice(camera);
        if (device == null) {
            return enabled;
        }

        // Reversing also needs the device to report it is ready; if not, a forced reversing mode
        // matches neither open condition below and nothing is opened.
        canReversing = canReversing && device.isReadyToReversing();

        Log.e(TAG, "========================>>000 fixCamera videoId: " + mode + "   index: " + index + " reversing: " + canReversing);

        if (mode != 0) {
            Log.e(TAG, "========================>>000 fixCamera videoId: " + device.currentChannel + " dev readyToReversing: " + device.readyToReversing + " isSupportReversing:" + device.supportReversing);

            // A channel already open is closed first unless the device is ready for reversing; the
            // 20 ms pause separates close and reopen.
            if (device.currentChannel != 0 && !device.isReadyToReversing()) {
                device.stopCheck();
                device.closeVideo2();
                SystemController.sleepQuietly(20L);
            }

            // Opens only the reverse channel while reversing, and only other channels when not;
            // the reverse channel opens on the device's input mode.
            if ((canReversing && mode == reversingChannel) || (!canReversing && mode != reversingChannel)) {

                device.openVideo2(mode == reversingChannel ? device.getInputMode() : mode);
                device.startCheck();
            }
        } else if (!canReversing) {
            Log.e(TAG, "========================>>002 fixCamera videoId: " + device.currentChannel);
            if (device.loaded) {
                device.stopCheck();
                device.closeVideo2();
            }
        } else {
            Log.e(TAG, "========================>>003 fixCamera videoId: " + device.currentChannel);
            device.stopCheck();
            device.closeVideo2();
            device.openVideo2(device.getInputMode());
            device.startCheck();
        }

        return enabled;
    }

    /**
     * Empty string for unnamed ids.
     */
    public String getChannelName(int videoId) {
        return channelNames.get(videoId, "");
    }

    /**
     * The channel is resolved through channelToCamera; an unbound channel gives slot -1, no
     * device, and only the log line runs.
     */
    public boolean setImageParams(int channel, int b, int contrast, int hue, int luma) {

        if (!enabled) return enabled;

        int camera = getCameraId(channel);

        ImageDevice device = getDevice(camera);

        Log.e(TAG, "====>> imageParams() channel = " + channel + " faceIndex = " + b + " brightness = " + contrast + " color = " + hue + " contrast = " + luma + " cameraid: " + camera + "  dev: " + device);
        if (device != null) {
            device.setImageAdjust(b, contrast, hue, luma);
        }

        return enabled;
    }


    public boolean start() {

        Log.e(TAG, "========================>> in() enable = " + enabled  + " reversingCamera : "+reversingCamera +" chip size :" + imageDevices.size());
        if (!enabled) {
            return enabled;
        }

        final int length = imageDevices.size();
        if (length <= 0) {
            return enabled;
        }

        for (int i = 0; i < length; i++) {
            ImageDevice dev = getDevice(imageDevices.keyAt(i));
            if (dev != null) {
                Log.e(TAG, "========================>> call dev: " + dev + " in()  id : " + dev.chipId);
                // Clears the loaded flag of each device before its start so the flag reflects the
                // new start.
                dev.setLoaded2(false);
                dev.start();
            }
        }

        return enabled;
    }

    // Creates the configured video chips and reports them to the provider and the listener.

    public void initVideoChips(ChipConfigProvider factory) {

        // Runs only when enabled and at least one chip name was found. The provider may supply a
        // different config than deviceTable; a null config skips that slot.
        if (isEnabled() && videoNames.size() > 0) {
            ChipConfig config;
            int times = videoNames.size();
            for (int i = 0; i < times; i++) {
                int key = videoNames.keyAt(i);
                String name = videoNames.valueAt(i);
                config = factory.getConfig(key, name);

                Log.e(TAG, "========>>initVideoChips video chip cameraid: " + key + " config : " + (config == null ? "NULL" : config.devPath) + " name: " + name);

                if (config != null) {
                    addImageChip2(key, name, config);
                }
            }
            // Computed after building, so it counts drivers actually created, not names.
            boolean hasMore = hasMultipleDevices();
            int times2 = imageDevices == null ? 0 : imageDevices.size();

            ChipInfo[] chipIds = null;

            // chipIds stays null when no driver was built, and onChipsReady then receives null.
            if (times2 > 0) {
                chipIds = new ChipInfo[times2];
            }

            if (times2 > 0) {
                chipIds = new ChipInfo[times2];
                for (int i = 0; i < times2; i++) {
                    int camera = imageDevices.keyAt(i);
                    ImageDeviceHolder n = imageDevices.get(camera);
                    // Type 0 stands in only if a holder is missing.
                    int type = n == null ? 0 : n.device.type;
                    ChipInfo s = new ChipInfo(camera, type);
                    chipIds[i] = s;
                }
            }

            Log.e(TAG, "========================>>initVideoChips video chip num: " + times2 + " size : " + times);

            // A single device becomes the reversing camera at once, which binds video id 1 to its
            // slot.
            if (times2 == 1) {
                setReversingCamera(imageDevices.keyAt(0));
            }

            factory.onChipsReady(hasMore, chipIds);

            // The listener is optional; each built device is reported in ascending slot order.
            if (listener == null) {
                return;
            }

            for (int i = 0; i < times2; i++) {
                int camera = imageDevices.keyAt(i);
                ImageDevice dev = imageDevices.get(camera).device;
                if (dev != null) {
                    listener.onImageDeviceReady(dev);
                }
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean hasMultipleDevices() {
        return imageDevices.size() > 1;
    }

    /**
     * Returns 0 when syncVideoId2 has stored nothing for this camera.
     */
    public final int getVideoId(int index) {
        return videoIds.get(index, 0);
    }

    /**
     * Forwards the reset flag and, on true, replays the stored channel. Drivers with their own
     * channel tracking resync themselves; others rerun syncVideoId2 with the stored id as both
     * arguments, except Camera360Controller which always uses 10. Example: stored id 3 gives
     * syncVideoId2(3, 3), which does nothing unless id 3 is bound to this camera.
     */
    public boolean onReset2(boolean reset, int camera) {
        Log.e(TAG, "========================>> onReset() enable = " + reset + " device: " + camera);
        if (!enabled) {
            return enabled;
        }

        ImageDevice dev = getDevice(camera);
        Log.e(TAG, "========================>> onReset() enable = " + reset + " device: " + camera + " dev:" + dev);

        if (dev != null) {
            dev.setReset(reset);
            if (reset) {
                if (dev instanceof ReversingImageDevice)
                    ((ReversingImageDevice) dev).syncVideoIds();
                else {
                    int videoId = getVideoId(camera);
                    videoId = dev instanceof Camera360Controller ? 10 : videoId;
                    syncVideoId2(videoId, videoId);
                }
            }
        }
        return enabled;
    }

    /**
     * Only the reversing camera is marked; while reversingCamera is -1 no device is found.
     */
    public boolean onReversing2(boolean flag) {
        Log.e(TAG, "========================>> onReversing() enable = " + enabled + " on: " + flag + " reversingCamera: " + reversingCamera);

        if (!enabled) {
            return false;
        }
        ImageDevice device = getDevice(reversingCamera);

        Log.e(TAG, "========================>> onReversing() ImageDevice2 dev = "+device);
        if (device != null) {
            device.setReadyToReversing(flag);
        }

        return enabled;
    }

    public boolean stop() {

        Log.e(TAG, "========================>> out() enable = " + enabled);

        if (!enabled) {
            return enabled;
        }

        final int length = imageDevices.size();

        if (length <= 0) {
            return enabled;
        }

        // Checking stops before each device's stop call.
        for (int i = 0; i < length; i++) {
            ImageDevice dev = getDevice(imageDevices.keyAt(i));
            if (dev != null) {
                dev.stopCheck();
                dev.stop();
            }
        }

        return enabled;
    }

    /**
     * Counts configured chip names, not built drivers.
     */
    public boolean hasMultipleChannels() {
        return videoNames != null && videoNames.size() > 1;
    }

    /**
     * Returns the position inside videoNames, not the slot key. Example: with {0: A, 2: B}, B
     * gives 1; an unknown name gives -1.
     */
    public int findChannelByName(String name) {
        int index = -1;
        if (videoNames != null) {
            for (int i = 0; i < videoNames.size(); i++) {
                index = SystemUtil.equalsNonNull(name, videoNames.valueAt(i)) ? i : -1;
                if (index >= 0) {
                    break;
                }
            }
        }
        return index;
    }

    /**
     * Each device first gets handleSetup; only if it returns false does the code apply. 69 reports
     * signal as 1 or 0 with the video id, 70 the format value, 68 a channel array, 173 registers
     * the request as input listener when enabledFlag is set, and 174 calls handleSetup again.
     * Other codes do nothing.
     */
    public void dispatchSignal(Request request, int what) {
        if (!enabled)
            return;
        int length = imageDevices.size();
        if (length <= 0)
            return;

        for (int i = 0; i < length; i++) {
            ImageDevice dev = getDevice(imageDevices.keyAt(i));
            if (!dev.handleSetup(what, request)) {

                switch (what) {
                    case 69:
                        Log.e("Signal", "   ==========>>>register()  " + request + "  chipId : " + dev.chipId + " videoId: " + dev.videoId + " imageSignal: " + dev.hasSignal);
                        ModuleCallbackList.update(request, what, dev.hasSignal ? 1 : 0, dev.videoId);
                        break;
                    case 70:
                        Log.e("Signal", "   ==========>>>register()  " + request + "  chipId : " + dev.chipId + " videoId: " + dev.videoId + " ntscPal: " + dev.ntscPal);
                        ModuleCallbackList.update(request, what, dev.ntscPal, dev.videoId);
                        break;
                    case 68: {
                        ModuleCallbackList.update(request, what, dev.buildChannelArray(dev.videoId, dev.videoId > 0 ? 1 : 0));
                    }break;
                    case 173:{
                        if (dev.enabledFlag)
                            dev.setInputListener(request);
                    } break;
                    case 174:{
                        dev.handleSetup(what, request);
                    } break;
                }
            }
        }
    }

    public void setListener(ImageDeviceListener listener) {
        this.listener = listener;
    }

    /**
     * Throws before changing the map when the slot has no driver.
     */
    public void bindChip(int mode, int camera) {
        ImageDevice device = getDevice(camera);

        if (device == null)
            throw new IllegalArgumentException("Chip id is "+ camera + ", ImageDevice2 is NULL!! ");
        channelToCamera.put(mode, camera);
        device.addExtraChannel(mode);
    }

    public void setEnabled(boolean open) {
        this.enabled = open;
    }

    /**
     * Ignored when no driver sits in that slot.
     */
    public void setDeviceCallback(int id, ImageDevice.DeviceListener deviceListener) {
        ImageDevice device = getDevice(id);
        if (device != null) {
            device.setListener(deviceListener);
        }
    }

    /**
     * A new slot gets a fresh holder. An occupied slot takes the new device only when isDifferent
     * is false, meaning both are non-null and equal.
     */
    public void putDevice(int index, ImageDevice deviceStatus) {
        ImageDeviceHolder status = imageDevices.get(index, null);

        if (status == null) {
            status = new ImageDeviceHolder(deviceStatus);
            imageDevices.put(index, status);
        } else if (!status.isDifferent(deviceStatus)) {
            status.device = deviceStatus;
        }
    }

    // Registered device: chip name + channel index

    public static class VideoKey {
        public String name;
        public int number;

        public VideoKey(String n, int l) {
            this.name = n;
            this.number = l;
        }

        @Override
        public boolean equals(Object other) {
            if (other != null && (other instanceof VideoKey)) {
                VideoKey o = (VideoKey) other;
                // Two keys match when the names match by SystemUtil.equalsNonNull and the numbers
                // are equal.
                return SystemUtil.equalsNonNull(name, o.name) && number == o.number;
            }

            return super.equals(other);
        }

        @Override
        public int hashCode() {
            // A named key hashes as 31 times the name hash plus the number; a null or empty name
            // falls back to the identity hash.
            return SystemUtil.isNullOrEmpty(name) ? super.hashCode() : (31 * name.hashCode() + number);
        }

        @Override
        public String toString() {
            return "Video : [" + name + " " + number +"]";
        }
    }

    // Registry entry: driver class, device path and I2C address

    public static class ChipConfig {
        public String devPath = "";
        /**
         * -1 until set by the constructor; toString prints it as two hex digits, e.g. 0x44 as 44.
         */
        public int i2cAddress = -1;
        public Handler handler = null;
        public Class<? extends ImageDevice> deviceClass = null;

        public ChipConfig(String devName, int id, Class<? extends ImageDevice> deviceClass) {
            this.devPath = devName;
            this.i2cAddress = id;
            this.deviceClass = deviceClass;
        }

        /**
         * The handler is passed to the driver constructor, so it has to be set before
         * initVideoChips builds that driver.
         */
        public void setHandler(Handler handler) {
            this.handler = handler;
        }

        @Override
        public String toString() {
            return "IC Cfg : [ " + deviceClass + " " + devPath + String.format(" %02X ]", i2cAddress);
        }
    }

    public class ImageDeviceHolder {
        public ImageDevice device;
        public int refCount;

        public ImageDeviceHolder(ImageDevice deviceStatus) {
            this.device = deviceStatus;
            this.refCount = 0;
        }

        /**
         * True when either side is null or the two are not equal.
         */
        public boolean isDifferent(ImageDevice deviceStatus) {
            return device == null || deviceStatus == null || !device.equals(deviceStatus);
        }
    }

    public class ChipInfo {
        /**
         * Camera slot of the device.
         */
        public int id;
        /**
         * The device's type field, or 0 when no holder was found.
         */
        public int type;

        public ChipInfo(int id, int type) {
            this.id = id;
            this.type = type;
        }

        public int getChipId() {
            return id;
        }

        public int getType() {
            return type;
        }

        public String toString() {
            return "ChipInfo: [id : "+id + "  type: " +type + "]";
        }
    }

    public interface ImageDeviceListener {
        void onImageDeviceReady(ImageDevice device);
    }

    /**
     * getConfig is called once per videoNames entry, then onChipsReady once with the built chips.
     */
    public interface ChipConfigProvider {
        ChipConfig getConfig(int cameraId, String deviceName);
        void onChipsReady(boolean multiChannel, ChipInfo[] chips);
    }

    static {

        // Keyed by chip name and camera slot; one name can appear for several slots on different
        // buses.
        registerDevice(new VideoKey("TP2850", 1), new ChipConfig("/dev/i2c-1" ,0x44, Chip2850Driver.class));
        registerDevice(new VideoKey("TP2850", 2), new ChipConfig("/dev/i2c-0" ,0x44, Chip2850Driver.class));
        registerDevice(new VideoKey("TP2860", 2), new ChipConfig("/dev/i2c-0" ,0x44, Tp2860Decoder.class));
        registerDevice(new VideoKey("TP2815", 2), new ChipConfig("/dev/i2c-0" ,0x44, Camera360Controller.class));
        registerDevice(new VideoKey("TP2854", 2), new ChipConfig("/dev/i2c-0" ,0x44, Tp2854Decoder.class));
        registerDevice(new VideoKey("IT8641", 0), new ChipConfig("/dev/i2c-0" ,0x38, Lt8641Decoder.class));
        // Read once while the class loads, so the platform value must already be available then;
        // it defaults to empty.
        String platform = Configure.Property.CUSTOMER_PLATFORM.getString("");

        // One platform value moves this chip to a different I2C address.
        if (platform.equals("HDMI-RV")) {
            registerDevice(new VideoKey("LT6911", 0), new ChipConfig("/dev/i2c-0" ,0x38, Lt6911cDevice.class));
        } else {
            registerDevice(new VideoKey("LT6911", 0), new ChipConfig("/dev/i2c-0" ,0x2b, Lt6911cDevice.class));
        }

        // One platform value selects a different driver class for both slots of this chip.
        if (platform.equals("8918L")) {
            registerDevice(new VideoKey("LT8918", 0), new ChipConfig("/dev/i2c-0" ,0x21, Chip8918Driver2.class));
            registerDevice(new VideoKey("LT8918", 1), new ChipConfig("/dev/i2c-0" ,0x21, Chip8918Driver2.class));
        } else {
            registerDevice(new VideoKey("LT8918", 0), new ChipConfig("/dev/i2c-0" ,0x21, Chip8918Driver.class));
            registerDevice(new VideoKey("LT8918", 1), new ChipConfig("/dev/i2c-0" ,0x21, Chip8918Driver.class));
        }
        registerDevice(new VideoKey("TC3587", 0), new ChipConfig("/dev/i2c-0" ,0x0f, Chip3587Controller.class));
    }
}

/*
 * Keeps one shared registry of video decoder chips: it reads which chip name sits in each camera
 * slot from system properties, builds a driver object for each slot from a static (name, slot)
 * table through reflection, and then routes open, close, reversing, reset, image and callback
 * requests to those drivers. Most public entry points return at once unless setEnable(true) was
 * called, so enabling must come before initVideoChips and everything after it. Shared state is the
 * slot-to-device array, a video-id-to-chip map, each chip's last requested video id, and the
 * current reversing chip and reversing video id. fixCamera and syncVideoId decide, from the host
 * reversing and wake flags, which video id a chip actually opens.
 */
package module.video2;

import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import app.ToolkitApp;

import base.Configure;

import com.valdetra.ipc.IModuleCallback;

import java.util.HashMap;
import java.util.LinkedHashMap;

import module.main.DataMain;
import module.main.ModuleMain;

import qin.reflex.ReflexConstructor;

import util.I2c;
import util.ModuleCallbackList;
import util.Utils;

/**
 * Obtained only through getManager; the constructor is private and fills the slot-to-chip-name map
 * before any device exists.
 */
public class DeviceManager {
    final static String TAG = "DeviceManager";

    public static final String ARK7128 = "ARK7128";
    public static final String IT8641 = "IT8641";
    public static final String LT6911 = "LT6911";
    public static final String LT8918 = "LT8918";
    public static final String LT8918L = "LT8918L";
    public static final String RN6854 = "RN6854";
    public static final String TC3587 = "TC3587";
    public static final String TP2815 = "TP2815";
    public static final String TP2850 = "TP2850";
    public static final String TP2854 = "TP2854";
    public static final String TP2860 = "TP2860";
    public static final String TP9963 = "TP9963";

    /**
     * Numeric chip type codes; the shown code compares devices by type only through
     * findImageDevice2ByType and reports it in ChipInfo.
     */
    public static final int IC_NULL = 0;
    public static final int IC_8288 = 4;
    public static final int IC_PR2850 = 8;
    public static final int IC_6911C = 9;
    public static final int IC_2854 = 10;
    public static final int IC_PR2100 = 11;
    public static final int IC_TP2815 = 12;
    public static final int IC_IT8641 = 13;
    public static final int IC_TP2860 = 14;
    public static final int IC_LT8918 = 15;
    public static final int IC_TC3587 = 16;
    public static final int IC_RN6854 = 17;
    public static final int IC_TP2863 = 18;
    public static final int IC_ARK7128 = 19;

    public static final int IMAGE_IC_N0 = 0;
    public static final int IMAGE_IC_N1 = 1;
    public static final int IMAGE_IC_N2 = 2;
    public static final int IMAGE_IC_N3 = 3;
    public static final int IMAGE_IC_N4 = 4;
    public static final int IMAGE_IC_360 = 5;

    /**
     * 行车摄像头数量: 0<BR>
     * 前向摄像头数量: 1<BR>
     * 倒车摄像头数量: 2, 一般都只有一个，IC型号会不同<BR>
     */
    static HashMap<VideoIndex, VideoChipConfig> VIDEO_CONFIG_MAP = new HashMap<>();
    static {
        // Each entry pairs a chip name and camera slot with the bus path, slave address and driver
        // class used by addImageChip; the same chip name can map to different buses per slot, as
        // TP2850 does on i2c-1 for slot 1 and i2c-0 for slot 2.
        VIDEO_CONFIG_MAP.put(new VideoIndex(TP2850, 1), new VideoChipConfig("/dev/i2c-1", 0x44, Chip2850.class));
        VIDEO_CONFIG_MAP.put(new VideoIndex(TP2850, 2), new VideoChipConfig("/dev/i2c-0", 0x44, Chip2850.class));
        VIDEO_CONFIG_MAP.put(new VideoIndex(TP2860, 2), new VideoChipConfig("/dev/i2c-0", 0x44, Chip2860.class));
        VIDEO_CONFIG_MAP.put(new VideoIndex(TP2815, 2), new VideoChipConfig("/dev/i2c-0", 0x44, Chip2815.class));
        VIDEO_CONFIG_MAP.put(new VideoIndex(TP2854, 2), new VideoChipConfig("/dev/i2c-0", 0x44, Chip2854.class));
        VIDEO_CONFIG_MAP.put(new VideoIndex(IT8641, 0), new VideoChipConfig("/dev/i2c-0", 0x38, Chip8641.class));
        // The platform property is read once, at class load, so changing it later does not alter
        // the table; an unset property yields the empty string and takes the else branches.
        String fixPlatform = Configure.Property.CUSTOMER_PLATFORM.strValue("");
        if (fixPlatform.equals("HDMI-RV")) {
            VIDEO_CONFIG_MAP.put(new VideoIndex(LT6911, 0), new VideoChipConfig("/dev/i2c-0", 0x38, Chip6911C.class));
        } else {
            VIDEO_CONFIG_MAP.put(new VideoIndex(LT6911, 0), new VideoChipConfig("/dev/i2c-0", 0x2b, Chip6911C.class));
        }
        if (fixPlatform.equals("8918L")) {
            VIDEO_CONFIG_MAP.put(new VideoIndex(LT8918, 0), new VideoChipConfig("/dev/i2c-0", 0x21, Chip8918L.class));
            VIDEO_CONFIG_MAP.put(new VideoIndex(LT8918, 1), new VideoChipConfig("/dev/i2c-0", 0x21, Chip8918L.class));
        } else {
            // Outside the 8918L platform, this flag picks between the two LT8918 driver classes
            // for both slots 0 and 1.
            boolean adaptive = Configure.Property.CHIP8918_COMP_ADAPTIVE.booleanValue(false);
            VIDEO_CONFIG_MAP.put(new VideoIndex(LT8918, 0), new VideoChipConfig("/dev/i2c-0", 0x21, adaptive ? Chip8918P.class : Chip8918.class));
            VIDEO_CONFIG_MAP.put(new VideoIndex(LT8918, 1), new VideoChipConfig("/dev/i2c-0", 0x21, adaptive ? Chip8918P.class : Chip8918.class));
        }
        VIDEO_CONFIG_MAP.put(new VideoIndex(TC3587, 0), new VideoChipConfig("/dev/i2c-0", 0x0F, Chip3587.class));
    }

    /**
     * Adds or replaces a table entry; it only affects chips built by a later getVideoConfig
     * lookup, so it must run before initVideoChips when that static lookup is used.
     */
    public static void addConfig(VideoIndex index, VideoChipConfig config){
        VIDEO_CONFIG_MAP.put(index, config);
    }

    /**
     * Lets the caller supply the config for each slot and receive the list of chips actually
     * built.
     */
    public interface VideoChipParamConfig {
        VideoChipConfig getVideoConfig(final int id, final String mulitChip);
        void onVideoChipsInited(boolean mulitChip, ChipInfo[] chipInfos);
    }

    public interface IImageChannelConfig { void onConfig(ImageDevice2 mImageDevice); }

    /**
     * Returns null when no entry matches, for example slot 0 with name TP2850, which makes
     * initVideoChips skip that slot. Slot 2 with TP2860 resolves to Chip2860 on /dev/i2c-0.
     */
    public static VideoChipConfig getVideoConfig(final int id, final String mulitChip){
        VideoIndex index = new VideoIndex(mulitChip, id);
        VideoChipConfig cfg = VIDEO_CONFIG_MAP.get(index);
        Log.e(TAG, index + " -- " + cfg);
        return cfg;
    }

    /**
     * Does nothing unless enabled and at least one slot name was read from properties; slots whose
     * config is null get no device, so the built count can be lower than the configured one.
     */
    public void initVideoChips(VideoChipParamConfig chipParam) {
        if(isEnable() && mulitVideoChipMaps.size() > 0) {
            int size = mulitVideoChipMaps.size();
            for (int i = 0; i < size; i++) {
                int id = mulitVideoChipMaps.keyAt(i);
                String mulitChip = mulitVideoChipMaps.valueAt(i);
                // The callback, not the static table, decides the config, so a caller may return
                // its own entries.
                VideoChipConfig config = chipParam.getVideoConfig(id, mulitChip);
                Log.e(TAG, "========>>initVideoChips video chip cameraid: " + id + " config : " + (config == null ? "NULL" : config.devPath) + " name: " + mulitChip);
                if (config != null) {
                    addImageChip(id, mulitChip, config);
                }
            }
            //再增加一个芯片配置的回调，拿到所有配置好的模组
            boolean mulitChip = isMultiChip();
            // ChipInfo entries follow mDevices order, which is ascending slot id; the array stays
            // null when no device was built.
            ChipInfo[] chipInfos = null;
            int num = mDevices == null ? 0 : mDevices.size();
            chipInfos = num > 0 ? new ChipInfo[num] : null;
            if (num > 0) {
                chipInfos = new ChipInfo[num];
                for (int i = 0; i < num; i++) {
                    int id = mDevices.keyAt(i);
                    CameraDev dev = mDevices.get(id);
                    // A slot whose device is missing reports type 0.
                    int type = dev == null ? 0 : dev.dev.type;
                    chipInfos[i] = new ChipInfo(id, type);
                }
            }
            Log.e(TAG, "========================>>initVideoChips video chip num: " + num + " size : " + size);
            // With a single device it becomes the reversing chip on video id 1; with several, the
            // caller must choose through setReversingCamera.
            if(num == 1){
                setReversingCamera(mDevices.keyAt(0));
            }
            // The callback runs after the reversing choice, so it sees the single-chip reversing
            // setup already in place.
            chipParam.onVideoChipsInited(mulitChip, chipInfos);
            // The channel hook runs once per built device, after onVideoChipsInited.
            if(channelConfig != null){
                for (int i = 0; i < num; i++) {
                    int id = mDevices.keyAt(i);
                    CameraDev camera = mDevices.get(id);
                    if (camera.dev != null) {
                        channelConfig.onConfig(camera.dev);
                    }
                }
            }
        }
    }

    /**
     * Holds the driver object stored for one slot in mDevices.
     */
    class CameraDev{
        ImageDevice2 dev;
        int videoId;
        public CameraDev(ImageDevice2 dev){
            this.dev = dev;
            videoId = 0;
        }
        boolean match(ImageDevice2 dev){
            return this.dev == null || dev == null || !this.dev.equals(dev);
        }
    }

    /**
     * Slot id and device type pair handed to onVideoChipsInited; as an inner class it is created
     * from a DeviceManager instance.
     */
    public class ChipInfo { int id; int type;
        public ChipInfo(int id, int type){
             this.id = id;
             this.type = type;
        }
        public int getId() { return id; }
        public int getType() { return type;}
        @Override
        public String toString() {
            return "ChipInfo: [" + "id : " + id + "  type: " + type + "]";
        }
    }

    /**
     * The handler, bus path and slave address are passed, in that role, to the driver constructor
     * in addImageChip.
     */
    public static class VideoChipConfig {
        Handler mHandler;
        String devPath = "";
        int slaveAddr = -1;
        Class<? extends ImageDevice2> clazz;

        /**
         * An empty devPath makes addImageChip pass a null I2c, and a null clazz makes it build no
         * device.
         */
        public VideoChipConfig(String devPath, int slaveAddr, Class<? extends ImageDevice2> clazz){
            mHandler = null;
            this.clazz = null;
            this.devPath = devPath;
            this.slaveAddr = slaveAddr;
            this.clazz = clazz;
        }

        public VideoChipConfig(String devPath, int slaveAddr, Handler mHandler, Class<? extends ImageDevice2> clazz){
            this(devPath, slaveAddr, clazz);
            this.mHandler = mHandler;
        }

        public void setHandler(Handler mHandler) {
            this.mHandler = mHandler;
        }

        @Override
        public String toString() {
            // The address prints as two-digit hex, so 0x44 appears as 44.
            return "IC Cfg : [ " + clazz + " " + devPath + String.format(" %02X ]", slaveAddr);
        }
    }

    /**
     * Lookup key for the config table; equal name and index must give equal hash codes for HashMap
     * lookups by a freshly built key to succeed.
     */
    public static class VideoIndex {
        public String name;
        public int index;

        public VideoIndex(String name, int type){
            this.name = name;
            index = type;
        }

        @Override
        public boolean equals(Object obj) {
            if(obj instanceof VideoIndex){
                VideoIndex other = (VideoIndex) obj;
                return Utils.equals(name, other.name) && index == other.index;
            }
            return super.equals(obj);
        }

        @Override
        public String toString() {
            return "Video : [" + name + " " + index + "]";
        }

        @Override
        public int hashCode() {
            // For a non-empty name, TP2850 with slot 2 hashes as the name's hash times 31 plus 2,
            // matching every other key with the same pair.
            return !Utils.isEmptyStr(name) ? name.hashCode() * 31 + index : super.hashCode();
        }
    }

    /**
     * Per-index string prefix; getPropertyPrefixOfIndex returns the empty string for an index that
     * was never set.
     */
    SparseArray<String> mPropertyNames = new SparseArray<>();
    public String getPropertyPrefixOfIndex(int index) {
        return mPropertyNames.get(index, "");
    }
    public void setPropertyPrefixOfIndex(int index, String prefix) {
        mPropertyNames.put(index, prefix);
    }

    /**
     * Instance field initializers run before this body, so mulitVideoChipMaps already exists even
     * though it is declared further down.
     */
    private DeviceManager(){
        mPropertyNames = new SparseArray<>();
        // The first three properties fill slots 0, 1 and 2; the last two then write slots 0 and 1
        // again.
        String[] props = new String[]{"sys.fyt.back_0_video_ic", "sys.fyt.front_video_ic", "sys.fyt.back_video_ic", "ro.fyt.main_video_ic", "ro.fyt.sub_video_ic"};
        String cameraName;
        // A name is accepted only if it is non-empty, does not contain NULL, and is not already
        // stored in any slot, so one chip name never occupies two slots.
        if(!Utils.isEmptyStr((cameraName = Utils.getPropForString(props[0], "")))  && !cameraName.contains("NULL") && mulitVideoChipMaps.indexOfValue(cameraName) <0){
            mulitVideoChipMaps.put(0, cameraName);
        }
        Log.e(TAG, "========================>> back_0_video_ic  = " + cameraName);
        if(!Utils.isEmptyStr(cameraName = Utils.getPropForString(props[1], "")) && !cameraName.contains("NULL") && mulitVideoChipMaps.indexOfValue(cameraName) <0){
            mulitVideoChipMaps.put(1, cameraName);
        }
        Log.e(TAG, "========================>> front_video_ic  = " + cameraName);
        if(!Utils.isEmptyStr(cameraName = Utils.getPropForString(props[2], "")) && !cameraName.contains("NULL") && mulitVideoChipMaps.indexOfValue(cameraName) <0){
            mulitVideoChipMaps.put(2, cameraName);
        }
        Log.e(TAG, "========================>> back_video_ic  = " + cameraName);

        // A main chip name overwrites slot 0 from back_0; if back_0 is TP2850 and main is LT6911,
        // slot 0 ends as LT6911, but if main repeats a stored name it is ignored.
        if(!Utils.isEmptyStr(cameraName = Utils.getPropForString(props[3], "")) && !cameraName.contains("NULL") && mulitVideoChipMaps.indexOfValue(cameraName) <0){
            mulitVideoChipMaps.put(0, cameraName);
        }
        Log.e(TAG, "========================>> main_video_ic  = " + cameraName);
        if(!Utils.isEmptyStr(cameraName = Utils.getPropForString(props[4], "")) && !cameraName.contains("NULL") && mulitVideoChipMaps.indexOfValue(cameraName) <0){
            mulitVideoChipMaps.put(1, cameraName);
        }
        Log.e(TAG, "========================>> sub_video_ic  = " + cameraName);
    }

    public void setChannelConfig(IImageChannelConfig channelConfig) {
        this.channelConfig = channelConfig;
    }

    /**
     * The first call builds the manager and reads the properties; later calls return the same
     * instance.
     */
    public static DeviceManager getManager(){
        if(manager == null){
            manager = new DeviceManager();
        }
        return manager;
    }
    IImageChannelConfig channelConfig;
    final boolean DEBUG = true;
    /**
     * Slot id to stored device; SparseArray keeps keys sorted, so index loops visit slots in
     * ascending order.
     */
    SparseArray<CameraDev> mDevices = new SparseArray<>();
    SparseArray<String> mulitVideoChipMaps = new SparseArray<>();
    /**
     * Video id to chip id, filled by setChannelDevice and read by findByChannel and syncVideoId.
     */
    SparseIntArray channelMap = new SparseIntArray();
    /**
     * One I2c object per bus path, shared by every chip configured on that path.
     */
    HashMap<String, I2c> i2cDevs = new LinkedHashMap<>();
    /**
     * -1 means no reversing chip has been chosen; reversingId is the video id treated as the
     * reversing source, 1 until setReversingCamera changes it.
     */
    int reversingChip = -1;
    int reversingId = 1;
    /**
     * Chip id to the last video id recorded by syncVideoId; 0 when nothing is recorded.
     */
    SparseIntArray mVideoIds = new SparseIntArray();
    boolean enable = false;
    static DeviceManager manager = null;

    /**
     * Returns the position of the first slot holding the name, not the slot id: with slots 0
     * LT6911 and 2 TP2850, asking for TP2850 gives 1; no match gives -1.
     */
    public int platformIndexVideoChip(String mulitChip){
        int index = -1;
        if(mulitVideoChipMaps != null) {
            for (int i = 0; i < mulitVideoChipMaps.size(); i++) {
                if(Utils.equals(mulitChip, mulitVideoChipMaps.valueAt(i))){
                    index = i;
                }else{
                    index = -1;
                }
                if (index >= 0) return index;
            }
        }
        return index;
    }

    /**
     * Counts configured names, while isMultiChip counts devices actually built.
     */
    public boolean platformHasMulitVideoChip() {
        return mulitVideoChipMaps != null && mulitVideoChipMaps.size() > 1;
    }

    public boolean isMultiChip() {
        return mDevices.size() > 1;
    }

    /**
     * Each device is marked not loaded before its in() call, in ascending slot order; the return
     * value is just the enable flag.
     */
    public boolean in(){
        Log.e(TAG, "========================>> in() enable = " +  enable + " reversingCamera : " + reversingChip + " chip size :" + mDevices.size());
        if(!enable)return enable;
        int size = mDevices.size();
        if(size <=0)return enable;
        for (int i = 0; i < size; i++) {
            int id = mDevices.keyAt(i);
            ImageDevice2 dev = findImageDevice2ById(id);
            if(dev != null) {
                Log.e(TAG, "========================>> call dev: " + dev + " in()  id : " + dev.chipId);
                dev.setLoaded(false);
                dev.in();
            }
        }
        return enable;
    }

    /**
     * Checking is stopped before each device's out(), so no check runs against a device that is
     * leaving.
     */
    public boolean out(){
        Log.e(TAG, "========================>> out() enable = " +  enable);
        if(!enable)return enable;
        int size = mDevices.size();
        if(size <=0)return enable;
        for (int i = 0; i < size; i++) {
            int id = mDevices.keyAt(i);
            ImageDevice2 dev = findImageDevice2ById(id);
            if(dev != null) {
                dev.stopCheck();
                dev.out();
            }
        }
        return enable;
    }

    /** app.control2.CarplayChipHandler sets it for its 360 chips (chip id, version id); no file of the tree shows its body. */
    public void setScaleMode(int id, int versionId) {
    }

    /**
     * Returns without action when disabled or when the slot has no entry; multi-channel devices
     * restore their own state.
     */
    public boolean fixCameraAt(int index){
        if(!enable || mDevices.indexOfKey(index) < 0)return enable;
        CameraDev camera = mDevices.get(index);
        if(camera != null && camera.dev instanceof MultiChannelDevice){
            ((MultiChannelDevice) camera.dev).sync();
            return enable;
        }
        // Other devices replay the last video id recorded for this slot, or 0 if none, which
        // closes the video.
        return camera == null ? enable : fixCamera(index, lastVideoId(index));
    }

    /**
     * Picks the video id to show from the host state, then opens, keeps or closes video on the
     * chip; the result is always the enable flag.
     */
    public boolean fixCamera(int index, int videoId){
        Log.e(TAG, "========================>> fixCamera(int index, int channel) index = " +  index + " channel: " + videoId);
        if(!enable)return enable;
        // With exactly one device, any index addresses that device.
        int devId = index;
        if(mDevices.size() == 1){
            devId = mDevices.keyAt(0);
        }
        boolean reversingCamera = devId == reversingChip;
        boolean reverse = DataMain.sHostBackcar != 0;
        // Reversing on the reversing chip forces reversingId; otherwise a non-zero request
        // survives only while the wake flag is non-zero, and anything else becomes 0.
        if(reversingCamera && reverse){
            videoId = reversingId;
        }else if(videoId != 0 && DataMain.sSleepWakeup != 0){
            videoId = videoId;
        }else{
            videoId = 0;
        }
        // For the reversing id the device is first switched to its own reverse id with save flag
        // 1, as videoChannel translates it.
        if(videoId == reversingId) {
            videoChannel(devId, videoId, reversingId);
        }
        ImageDevice2 dev = findImageDevice2ById(devId);
        if(dev == null)return enable;
        boolean reversing = false;
        // Reversing output is allowed only when this is the reversing chip and the device was
        // marked ready through onReversing.
        if(reversingCamera && dev.isReadyToReversing() ) reversing = true;
        Log.e(TAG, "========================>>000 fixCamera videoId: " + videoId + "   index: " + index + " reversing: " + reversing);
        if(videoId != 0){
            Log.e(TAG, "========================>>000 fixCamera videoId: " + dev.imagType + " dev readyToReversing: " + dev.readyToReversing + " isSupportReversing:" + dev.isSupportReversing );
            // A device showing something while not ready for reversing is closed and given 20 ms
            // before any reopen.
            if(dev.imagType != 0 && !dev.isReadyToReversing()) {
                dev.stopCheck();
                dev.closeVideo();
                ToolkitApp.threadSleep(20);
            }
            // Opens only when the mode and the id agree: reversing with the reversing id, or
            // normal with another id. With reversingId 1, a request for 2 on a non-reversing chip
            // opens 2, while a request for 1 without reversing readiness opens nothing.
            if((reversing && videoId == reversingId) || (!reversing && videoId != reversingId)){
                if(videoId == reversingId) {
                    videoId = dev.reverseId();
                }
                dev.openVideo(videoId);
                dev.startCheck();
            }
        }else{
            // A 0 request closes video only if the device was loaded; on a reversing-ready chip it
            // instead reopens the reverse id, so the reversing image stays up.
            if(!reversing) {
                Log.e(TAG, "========================>>002 fixCamera videoId: " + dev.imagType);
                if(dev.loaded) {
                    dev.stopCheck();
                    dev.closeVideo();
                }
            }else{
                Log.e(TAG, "========================>>003 fixCamera videoId: " + dev.imagType);
                dev.stopCheck();
                dev.closeVideo();
                dev.openVideo(dev.reverseId());
                dev.startCheck();
            }
        }
        return enable;
    }

    /**
     * Uses video id 1 as the reversing source.
     */
    public boolean setReversingCamera(int camera){
        return setReversingCamera(camera, 1);
    }

    /**
     * Only a change of chip re-maps the video id through setChannelDevice, which throws
     * IllegalArgumentException when that chip has no device; reversingChip is already updated at
     * that point.
     */
    public boolean setReversingCamera(int camera, int videoId){
        if(!enable)return enable;
        int size = mDevices.size();
        if(reversingChip != camera)
        {
            reversingChip = camera;
            setChannelDevice(videoId, camera);
        }
        if(size <=0)return enable;
        // Every device's reversing flag is rewritten, so only the chosen chip ends up supporting
        // reversing and reversingId follows the id given here.
        for (int i = 0; i < size; i++) {
            int id = mDevices.keyAt(i);
            ImageDevice2 dev = findImageDevice2ById(id);
            if(dev != null) {
                dev.isSupportReversing = id == camera;
                if(dev.isSupportReversing ) {
                    Log.e(TAG, "========================>> isSupportReversing = " +  dev.isSupportReversing + " Camera Id: " + camera);
                    dev.setReverseId(videoId);
                    dev.addVideoId(videoId);
                    reversingId = videoId;
                }
            }
        }
        return enable;
    }

    public int getReversingCamera(){
        return reversingChip;
    }

    /**
     * Stores the reset flag on the device; only a true reset replays state.
     */
    public boolean onReset(boolean reset, int device){
        Log.e(TAG, "========================>> onReset() enable = " +  reset + " device: " + device );
        if(!enable)return enable;
        ImageDevice2 dev = findImageDevice2ById(device);
        Log.e(TAG, "========================>> onReset() enable = " +  reset + " device: " + device + " dev:" + dev );
        if(dev != null){
            dev.setReseted(reset);
            // Multi-channel devices resync themselves; others replay their last video id through
            // syncVideoId, used as both the channel and the requested id.
            if(reset){
                if(dev instanceof MultiChannelDevice){
                    ((MultiChannelDevice) dev).sync();
                } else {
                    int id = lastVideoId(device);
                    // Chip2815 devices always resync with id 10 instead of their last id.
                    if(dev instanceof Chip2815) id = 10;
                    syncVideoId(id, id);
                }
            }
        }
        return enable;
    }

    /**
     * Marks the reversing chip ready or not; fixCamera reads that flag to decide whether reversing
     * output may open.
     */
    public boolean onReversing(boolean on){
        Log.e(TAG, "========================>> onReversing() enable = " +  enable + " on: " + on + " reversingCamera: " + reversingChip );
        if(!enable)return enable;
        ImageDevice2 dev = findImageDevice2ById(reversingChip);
        Log.e(TAG, "========================>> onReversing() ImageDevice2 dev = " +  dev  );
        if(dev != null) dev.setReadyToReversing(on);
        return enable;
    }

    public boolean imageParams(int channel, int faceIndex, int brightness, int color, int contrast){
        if(!enable)return enable;
        // Image settings are addressed by video id; an id never mapped through setChannelDevice
        // yields -1, and the call does nothing when no device is found.
        int cameraid = findByChannel(channel);
        ImageDevice2 dev = findImageDevice2ById(cameraid);
        Log.e(TAG, "====>> imageParams() channel = " +  channel
                + " faceIndex = " + faceIndex
                + " brightness = " + brightness
                + " color = " + color
                + " contrast = " + contrast + " cameraid: " + cameraid + "  dev: " + dev);
        if(dev != null){
            dev.videoImageSet(faceIndex, brightness, color, contrast);
        }
        return enable;
    }

    /**
     * Opens directly on the device, bypassing the reversing and wake checks in fixCamera.
     */
    public boolean openVideo(int device, int videoId){
        Log.e(TAG, "========================>> openVideo() enable = " +  enable + " deviceId: " + device + " videoId: " + videoId);
        if(!enable)return enable;
        ImageDevice2 dev = findImageDevice2ById(device);
        if(dev != null)dev.openVideo(videoId);
        return enable;
    }

    /**
     * A new slot gets a fresh holder; an existing holder has its device replaced only when match
     * returns false.
     */
    public void setImageDevice(int deviceId, ImageDevice2 dev){
        CameraDev camera = mDevices.get(deviceId, null);
        if(camera == null){
            mDevices.put(deviceId, (camera = new CameraDev(dev)));
        }else if(!camera.match(dev)){
            camera.dev = dev;
        }
    }

    /**
     * Key: Video ID<br/>
     * Value: Chip ID<br/>
     * Video ID是视频源的ID，有Camera0/1/2/3, video0/1/2/3<br/>
     * Chip ID是芯片的ID,  一颗芯片<br/>
     * @param video_id
     * @param chipId
     */
    public void setChannelDevice(int video_id, int chipId){
        // The chip must already have a device, so this only works after addImageChip or
        // setImageDevice for that chip id.
        ImageDevice2 dev = findImageDevice2ById(chipId);
        if(dev == null) throw new IllegalArgumentException("Chip id is " + chipId + ", ImageDevice2 is NULL!! ");
        channelMap.put(video_id, chipId);
        dev.addVideoId(video_id);
    }

    /**
     * Returns -1 for an unmapped video id.
     */
    public int findByChannel(int videoId){
        return channelMap.get(videoId, -1);
    }

    public boolean isEnable(){
        return enable;
    }

    /**
     * Returns null both for an unknown chip id and for a holder without a device.
     */
    public ImageDevice2 findImageDevice2ById(int chipID){
        CameraDev dev = mDevices.get(chipID, null);
        return dev != null ? dev.dev : null;
    }

    /**
     * Returns the first device with that type in ascending slot order, skipping empty holders, or
     * null.
     */
    public ImageDevice2 findImageDevice2ByType(int type){
        for (int i = 0; i < mDevices.size(); i++) {
            CameraDev dev = mDevices.valueAt(i);
            if(dev.dev == null)continue;
            if(dev.dev.type == type) return dev.dev;
        }

        return null;
    }
    /**
     * Forwards signal state to the device; unknown ids are ignored.
     */
    void signalOn(int deviceId, int on){
        ImageDevice2 dev = findImageDevice2ById(deviceId);
        if(dev != null){
            dev.signalOn(on);
        }
    }

    /**
     * Forwards the NTSC/PAL value to the device; unknown ids are ignored.
     */
    void signalNtscPal(int deviceId, int ntscPal){
        ImageDevice2 dev = findImageDevice2ById(deviceId);
        if(dev != null){
            dev.signalNtscPal(ntscPal);
        }
    }

    /**
     * Translates the reversing id into the device's own reverse id before switching.
     */
    void videoChannel(int deviceId, int videoChannelID, int saveId){
        Log.e(TAG, "========================>>000 videoChannel videoId: " + videoChannelID + " what: " + saveId );
        ImageDevice2 dev = findImageDevice2ById(deviceId);
        Log.e(TAG, "========================>>001 videoChannel videoId: " + videoChannelID + " what: " + saveId + " dev: " + dev );
        if(dev != null){
            // With reversingId 1, a call with ids 1 and 1 sends the reverse id with save 1, ids 1
            // and 3 send the reverse id with 3, and ids 2 and 2 send 2 and 2 unchanged.
            dev.videoChannel(videoChannelID == reversingId ? dev.reverseId() : videoChannelID, videoChannelID == reversingId && videoChannelID == saveId ? 1 : saveId);
        }
    }

    /**
     * cfg must be non-null, since its fields are read at once; the built device replaces any
     * device already stored for the slot only under setImageDevice's match rule.
     */
    public void addImageChip(int id, String mulitChip, VideoChipConfig cfg){
        Log.e(TAG, "==>> addImageChip() index = " +  id + " type: " + mulitChip + " i2cDevPath : " + cfg.devPath + "--" +  cfg.clazz );
        ImageDevice2 dev = null;
        // The I2c for a path is created once, with its path set, and then reused, so chips on
        // /dev/i2c-0 share one object.
        I2c mI2c = Utils.isEmptyStr(cfg.devPath) ? null : i2cDevs.get(cfg.devPath);
        if(mI2c == null && !Utils.isEmptyStr(cfg.devPath)) {i2cDevs.put(cfg.devPath, (mI2c = new I2c())); mI2c.setmPath(cfg.devPath);}
        // The driver class needs a constructor taking slot id, I2c, slave address and handler in
        // that order; a null class registers nothing.
        if(cfg.clazz != null)dev = (ImageDevice2) new ReflexConstructor(cfg.clazz).params(id, mI2c, cfg.slaveAddr, cfg.mHandler).newInstance();
        if(dev != null) setImageDevice(id, dev);
    }

    public void setIVideoParamLisenter(int cameraID, ImageDevice2.IVideoParamLisenter listener){
        ImageDevice2 dev = findImageDevice2ById(cameraID);
        if(dev != null){
            dev.setVideoParamLisenter(listener);
        }
    }

    public void setEnable(boolean enable){
        this.enable = enable;
    }

    /**
     * Does nothing when disabled or without devices; otherwise offers the callback to each device
     * and, when the device does not take it, pushes that device's current state for the given
     * code.
     */
    public void register(IModuleCallback cb, int what){
        if(!enable)return;
        int size = mDevices.size();
        if(size <=0)return;
        // Without ModuleMain the callback list stays null and no current state is pushed.
        ModuleMain module = ModuleMain.getInstance();
        ModuleCallbackList callbackList = null;
        if(module != null) {
            callbackList = module.getCallbackList();
        }
        for (int i = 0; i < size; i++) {
            int id = mDevices.keyAt(i);
            ImageDevice2 dev = findImageDevice2ById(id);
            // A true result from the device means it handled the registration itself, so no state
            // is pushed for it.
            if(dev.register(what, cb))continue;
            // Code 68 sends the packed video id with an on flag that is 1 for ids above 0; 69
            // sends signal present and video id; 70 sends the NTSC/PAL value and video id; 173
            // queries the size only for devices supporting it; 174 registers again.
            switch (what){
                case 68:
                    if(callbackList != null)callbackList.updateForCallBack(cb, what, dev.pack(dev.videoId, dev.videoId > 0 ? 1 : 0));
                    break;
                case 173:
                    if(dev.isSupportResolutionAnalysis){
                        dev.videoSize(cb);
                    }
                    break;
                case 69:
                    Log.e("Signal", "   ==========>>>register()  " + cb + "  chipId : " + dev.chipId + " videoId: " + dev.videoId  + " imageSignal: " + dev.imageSignal );
                    if(callbackList != null)callbackList.updateForCallBack(cb, what, new int[]{dev.imageSignal ? 1 : 0, dev.videoId});
                    break;
                case 174:
                    dev.register(what, cb);
                    break;
                case 70:
                    Log.e("Signal", "   ==========>>>register()  " + cb + "  chipId : " + dev.chipId + " videoId: " + dev.videoId  + " ntscPal: " + dev.ntscPal );
                    if(callbackList != null)callbackList.updateForCallBack(cb, what, new int[]{dev.ntscPal, dev.videoId});
                    break;
            }
        }
    }

    /**
     * Requests a video id on the chip mapped to the given channel; nothing happens when disabled
     * or when the channel has no chip.
     */
    public void syncVideoId(int what, int videoId){
        if(!enable)return;
        int camera = findByChannel(what);
        if(camera != -1 && channelMap.get(what, -1) == camera) {
            ImageDevice2 dev = findImageDevice2ById(camera);
            // Multi-channel devices take the request only while loaded, without touching the
            // recorded last id.
            if(dev instanceof MultiChannelDevice){
                if(dev.isLoaded()) ((MultiChannelDevice) dev).requestVideo(what, videoId);
            }else {
                int last = lastVideoId(camera);
                // A 0 request counts only when it targets the channel last shown: if chip 0 last
                // showed 2, syncing channel 2 with 0 records 0 and closes, while syncing channel 3
                // with 0 is ignored.
                if (videoId != 0 || last == what) {
                    // On an existing key append overwrites the value, so toId equals the requested
                    // id.
                    mVideoIds.append(camera, videoId);
                    int toId = lastVideoId(camera);
                    if (dev != null && dev.isLoaded()) {
                        Log.e(TAG, "======>> syncVideoId(int what, int channel) ==>> fixCamera camera index : " + camera + " toId: " + toId + " dev.imagType: " + dev.imagType);
                        // If the device already shows the requested type, it is only re-selected
                        // with save flag 1 instead of the full fixCamera path.
                        if(toId > 0 && dev.imagType == toId){
                            dev.videoChannel(dev.imagType, 1);
                        }else {
                            fixCamera(camera, toId);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns 0 for a chip with no recorded id, which fixCamera treats as closing video.
     */
    private int lastVideoId(int index){

        return mVideoIds.get(index, 0);
    }

}

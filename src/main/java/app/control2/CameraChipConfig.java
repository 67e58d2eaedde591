/*
 * Registers the video chips of this configuration with DeviceManager in the constructor, picking
 * the LT8918 driver variant from a customer-platform property and the build time, and sets several
 * shared static flags. When the chips report that they are set up, onVideoChipsInited passes each
 * chip's id and type to applyCameraMode. applyCameraMode binds logical channel numbers to that
 * chip and may start reversing-camera handling after a delay. extraMode, set in onInit, decides
 * whether chips of types 10/12 or 17/18 start that handling. getAudioDevPath picks an i2c bus path
 * from its argument.
 */
package app.control2;

import chip.HandlerChip;

import android.util.Log;

import base.Configure;

import util.Utils;

import app.DataApp;
import app.ToolkitApp;

import module.sensor.ModuleSensor;

import module.video2.Chip2815;
import module.video2.Chip6854;
import module.video2.Chip8918;
import module.video2.Chip8918L;
import module.video2.DeviceManager;
import module.video2.ImageDevice2;
import module.video2.Chip2863;

import module.radio.DataRadio;

import module.main.DataMain;
import util.ToolkitPlatform;
import util.SunshineTimeObserver;

import module.sound.DataSound;

import java.util.Arrays;
import java.util.Calendar;

public class CameraChipConfig extends HeadsetScreenChip
{
    public CameraChipConfig()
    {
        Chip2863.mRefChannelIn = 68;

        // Writes the same value into slot 7 of this shared static map as the Tp2815Tuner
        // constructor does.
        DataSound.APP_ID_MAP_SB[7] = 6;
        videoChannels = new int[] { 55, 60 };
        // Indexes 0 and 2 both map to Chip6854 on i2c-0 and index 1 to Chip2815 on i2c-1; index 2
        // is registered again below under a TP9963 key mapped to Chip2863.
        DeviceManager.addConfig(new DeviceManager.VideoIndex("RN6854", 0), new DeviceManager.VideoChipConfig("/dev/i2c-0",
                45, Chip6854.class));
        DeviceManager.addConfig(new DeviceManager.VideoIndex("RN6854", 2), new DeviceManager.VideoChipConfig("/dev/i2c-0",
                45, Chip6854.class));
        DeviceManager.addConfig(new DeviceManager.VideoIndex("TP2815", 1), new DeviceManager.VideoChipConfig("/dev/i2c-1",
                68, Chip2815.class));

        // An unset property yields the empty default, which takes the Chip8918 branch.
        String customer = Configure.Property.CUSTOMER_PLATFORM.getString("");
        if (customer.equals("8918L"))
        {
            DeviceManager.addConfig(new DeviceManager.VideoIndex("LT8918", 0), new DeviceManager.VideoChipConfig(
                    "/dev/i2c-1", 33, Chip8918L.class));
        }
        else
        {
            // The property is read in seconds and scaled to milliseconds; if it is missing, -1 *
            // 1000 gives -1000 ms, which is before the cutoff, so the override below applies.
            long time = Utils.getPropForLong("ro.build.date.utc", -1L) * 1000;
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);
            Calendar calendar2 = Calendar.getInstance();
            // set() with these fields leaves the millisecond field at its current value, so the
            // cutoff varies by under a second.
            calendar2.set(2025, 5, 12, 0, 0, 0);
            // Only builds older than the cutoff get this register default overridden; later builds
            // keep Chip8918's own value.
            if (calendar.compareTo(calendar2) < 0)
            {
                Chip8918.REG_8002_DEF = 0x70;
            }
            DeviceManager.addConfig(new DeviceManager.VideoIndex("LT8918", 0), new DeviceManager.VideoChipConfig(
                    "/dev/i2c-1", 33, Chip8918.class));
        }
        DeviceManager.addConfig(new DeviceManager.VideoIndex("TP9963", 2), new DeviceManager.VideoChipConfig("/dev/i2c-0",
                68, Chip2863.class));
        ToolkitPlatform.cameraReady = true;
        setAmpOn(false);
        DataRadio.timeEnabled = true;
        ModuleSensor.getInstance().loadSensor(2);
        // Only indexes 2 and 1 get a property prefix here; index 0 gets none in this class.
        DeviceManager.getManager().setPropertyPrefixOfIndex(2, "sys.fyt.main2.vc_");
        DeviceManager.getManager().setPropertyPrefixOfIndex(1, "sys.fyt.sub.vc_");
        SunshineTimeObserver.observer.startObserving();

    }

    /**
     * Passed whole to flushParams each time a type-12 chip flushes its parameters.
     */
    public static final int[] ports = new int[] { 0x40, 0x08, 0x21, 0x03, 0x10, 0xA0, 0x10, 0x20, 0x40, 0x00 };
    /**
     * Installed only for type-12 chips in applyCameraMode, so it replaces the device's parameters
     * with ports on every flush.
     */
    public ImageDevice2.IVideoParamLisenter cameraModeCallback = new ImageDevice2.IVideoParamLisenter()
    {

        @Override
        public void onFlush(ImageDevice2 device, int channel)
        {
            device.flushParams(ports);
        }
    };

    /**
     * Binds channel numbers to the chip by type, then calls setReversingCamera only when start
     * ends up true. Example: type 17 with extraMode false binds channels 2-9, 15 and 16 and calls
     * setReversingCamera(channelId, 15). A type not listed binds nothing.
     */
    public void applyCameraMode(int channelId, int type)
    {
        boolean start = false;
        int delay = 10;
        switch (type)
        {
            case 8:
            {
                // Type 8 uses the inherited listener onDeviceFlust rather than cameraModeCallback.
                deviceManager.setIVideoParamLisenter(channelId, onDeviceFlust);
                // For chip id 1, channels 2-9 are always bound and 15 only under isMode2. Starting
                // with a delay of 1 happens on camera platform 0 or when either mode is set.
                if (channelId == 1)
                {
                    deviceManager.setChannelDevice(2, channelId);
                    deviceManager.setChannelDevice(3, channelId);
                    deviceManager.setChannelDevice(4, channelId);
                    deviceManager.setChannelDevice(5, channelId);
                    deviceManager.setChannelDevice(6, channelId);
                    deviceManager.setChannelDevice(7, channelId);
                    deviceManager.setChannelDevice(8, channelId);
                    deviceManager.setChannelDevice(9, channelId);

                    boolean lDVD = HandlerChip.isMode4();
                    boolean rDVD = HandlerChip.isMode2();
                    if (rDVD)
                    {
                        deviceManager.setChannelDevice(15, channelId);
                    }
                    if (HandlerChip.getCameraPlatform() == 0 || lDVD || rDVD)
                    {
                        delay = 1;
                        start = true;
                    }
                }
                else
                {
                    boolean lDvd = HandlerChip.isMode4();
                    boolean rDvd = HandlerChip.isMode2();

                    // With neither mode set, channels are bound and started only on the 6316N real
                    // platform, and this break skips binding 16. With either mode set, only
                    // channel 16 is bound and nothing starts.
                    if (!lDvd && !rDvd)
                    {
                        if (Utils.getPropForString("ro.fyt.realplatform", "").equals("6316N"))
                        {
                            deviceManager.setChannelDevice(2, channelId);
                            deviceManager.setChannelDevice(3, channelId);
                            deviceManager.setChannelDevice(4, channelId);
                            deviceManager.setChannelDevice(5, channelId);
                            deviceManager.setChannelDevice(6, channelId);
                            deviceManager.setChannelDevice(7, channelId);
                            deviceManager.setChannelDevice(8, channelId);
                            deviceManager.setChannelDevice(9, channelId);
                            deviceManager.setChannelDevice(15, channelId);
                            start = true;
                            delay = 1;
                        }
                        break;
                    }
                    deviceManager.setChannelDevice(16, channelId);
                }
                break;
            }
            case 9:
            case 13:
            case 15:
            case 16:
            {
                deviceManager.setChannelDevice(11, channelId);
                deviceManager.setChannelDevice(12, channelId);
                deviceManager.setChannelDevice(13, channelId);
                deviceManager.setChannelDevice(14, channelId);
                // Types 13, 15 and 16 never start here; type 9 starts only on camera platform 3.
                if (HandlerChip.getCameraPlatform() == 3
                        && type == 9)
                {
                    start = true;
                    delay = 1;
                }
                break;
            }
            case 10:
            case 12:
            {
                // Type 12 must enable the multiplexed signal and the flush callback on the
                // Chip2815 before channel 10 is bound; type 10 only binds.
                if (type == 12)
                {
                    deviceManager.setIVideoParamLisenter(channelId, cameraModeCallback);
                    Chip2815 dc = (Chip2815)deviceManager.findImageDevice2ById(channelId);
                    dc.setEnableMultiplexedSignal(true);
                }
                deviceManager.setChannelDevice(10, channelId);
                // Starts with the default delay of 10 only on 360 platforms.
                start = extraMode;
                break;
            }

            case 17:
            case 18:
            {
                if (type == 18)
                {
                    // Type 18 swaps the property numbers, CHANNEL_1 to "b" and CHANNEL_2 to "a";
                    // the swap is skipped if no device has this id.
                    ImageDevice2 device = deviceManager.findImageDevice2ById(channelId);
                    if (device != null)
                    {
                        device.setChannelPropertyNumber(ImageDevice2.CHANNEL_1, "b");
                        device.setChannelPropertyNumber(ImageDevice2.CHANNEL_2, "a");
                    }
                }
                deviceManager.setChannelDevice(2, channelId);
                deviceManager.setChannelDevice(3, channelId);
                deviceManager.setChannelDevice(4, channelId);
                deviceManager.setChannelDevice(5, channelId);
                deviceManager.setChannelDevice(6, channelId);
                deviceManager.setChannelDevice(7, channelId);
                deviceManager.setChannelDevice(8, channelId);
                deviceManager.setChannelDevice(9, channelId);
                deviceManager.setChannelDevice(15, channelId);
                deviceManager.setChannelDevice(16, channelId);
                // The inverse of the 10/12 case: these types start only when extraMode is false.
                start = !extraMode;
                delay = 15;
                break;
            }
        }

        if (start)
        {
            deviceManager.setReversingCamera(channelId, delay);
        }
    }

    @Override
    public void onVideoChipsInited(boolean initialized, DeviceManager.ChipInfo[] chips)
    {// 视频芯片初始化完成时回调方法

        Log.e("Alex", "========== Chip onVideoChipsInited() mulit: " + initialized + " cameraids: "
                + Arrays.toString(chips) + " isCamera360: " + extraMode);

        // A disabled manager or a null array means no channel mapping at all; the initialized flag
        // is only logged.
        if (deviceManager.isEnable())
        {// 判断视频设备管理器是否启用
            if (chips != null)
            {// 遍历摄像头ID数组
                for (DeviceManager.ChipInfo chip : chips)
                {// 应用摄像头模式
                    applyCameraMode(chip.getId(), chip.getType());
                }
            }
        }
    }

    @Override
    public void onInit()
    {
        // extraMode is cached here for applyCameraMode and also passed to setAvmEnabled.
        extraMode = HandlerChip.is360Platform();
        HandlerChip.setAvmEnabled(extraMode);

        // XOR with 1 flips 1 and 0, so each of the five appEnable calls gets 0 when isSixCamera is
        // true and 1 otherwise.
        int isDoubleCamera = HandlerChip.isSixCamera() ? 1 : 0;
        ToolkitApp.appEnable("com.valdetra.doublecamera", isDoubleCamera ^ 1);
        ToolkitApp.appEnable(DataApp.sAppRightCameraPrefix, isDoubleCamera ^ 1);
        ToolkitApp.appEnable(DataApp.sAppLeftCameraPrefix, isDoubleCamera ^ 1);
        ToolkitApp.appEnable(DataApp.sAppFrontCameraPrefix, isDoubleCamera ^ 1);
        ToolkitApp.appEnable(DataApp.camera360Package, isDoubleCamera ^ 1);
    }

    @Override
    public String getAudioDevPath(String defaultValue)
    {
        // Only the exact string "32107" selects i2c-2; any other value, null included since equals
        // is called on the literal, returns i2c-4.
        if ("32107".equals(defaultValue))
        {
            return "/dev/i2c-2";
        }
        return "/dev/i2c-4";
    }

}

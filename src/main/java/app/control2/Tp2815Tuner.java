/*
 * Registers one TP2815 chip at index 0 and property prefixes for indexes 0 to 2. configVideoChip
 * takes the shared DeviceManager, enables it, swaps in alternate Chip2850 tables when the platform
 * lists a TP2850, then starts chip setup with this class as callback. onVideoChipsInited runs the
 * parent handling first, then enables the multiplexed signal on every type-12 chip.
 */
package app.control2;

import module.video2.Chip2815;
import module.video2.Chip2850;
import module.video2.DeviceManager;

import module.main.EventMain;
import module.main.DataMain;
import util.ToolkitPlatform;

import module.sound.DataSound;

public class Tp2815Tuner extends CarplayChipHandler
{

    public Tp2815Tuner()
    {
        DataSound.APP_ID_MAP_SB[7] = 6;
        DeviceManager.addConfig(new DeviceManager.VideoIndex("TP2815", 0), new DeviceManager.VideoChipConfig("/dev/i2c-0",
                68, Chip2815.class));
        ToolkitPlatform.cameraReady = true;
        DeviceManager.getManager().setPropertyPrefixOfIndex(2, "sys.fyt.main2.vc_");
        DeviceManager.getManager().setPropertyPrefixOfIndex(1, "sys.fyt.sub.vc_");
        DeviceManager.getManager().setPropertyPrefixOfIndex(0, "sys.fyt.main0.vc_");
    }

    @Override
    public void onVideoChipsInited(boolean initialized, DeviceManager.ChipInfo[] chips)
    {
        super.onVideoChipsInited(initialized, chips);
        if (deviceManager.isEnable() && chips != null)
        {
            for (DeviceManager.ChipInfo chip : chips)
            {
                if (chip.getType() == 12)
                {
                    Chip2815 driver = (Chip2815)deviceManager.findImageDevice2ById(chip.getId());
                    driver.setEnableMultiplexedSignal(true);
                }
            }
        }
    }

    @Override
    public void configVideoChip(DeviceManager.IImageChannelConfig listener)
    {
        deviceManager = DeviceManager.getManager();
        deviceManager.setChannelConfig(listener);
        deviceManager.setEnable(true);
        if (deviceManager.platformIndexVideoChip("TP2850") >= 0)
        {
            // These tables must be set before initVideoChips so that chip setup reads them.
            Chip2850.initTableCvbsNtsc = tp2850TableA;
            Chip2850.initTableCvbsPal = tp2850TableB;
        }
        deviceManager.initVideoChips(this);
        // If the manager ends up disabled, chipCallback is registered to receive video-format
        // notifications.
        if (deviceManager == null || !deviceManager.isEnable())
        {
            EventMain.NE_VIDEO_FORMAT.addNotify(chipCallback);
        }
    }
}

package app.control2;

import imagedevice.Camera360Controller;
import module.video2.Chip2850;
import imagedevice.DeviceManager;

import module.main.EventMain;
import module.main.DataMain;
import util.ToolkitPlatform;

import app.sound.EqState;

/**
 * Registers a TP2815 at address 68 on /dev/i2c-0 as a Camera360Controller and names channels 0–2
 * in the constructor.
 */
public class Tp2815Tuner extends CarplayChipHandler
{

    public Tp2815Tuner()
    {
        EqState.slotTable[7] = 6;
        DeviceManager.registerDevice(new DeviceManager.VideoKey("TP2815", 0), new DeviceManager.ChipConfig("/dev/i2c-0",
                68, Camera360Controller.class));
        ToolkitPlatform.cameraReady = true;
        DeviceManager.getInstance().setChannelName(2, "sys.fyt.main2.vc_");
        DeviceManager.getInstance().setChannelName(1, "sys.fyt.sub.vc_");
        DeviceManager.getInstance().setChannelName(0, "sys.fyt.main0.vc_");
    }

    @Override
    public void onChipsReady(boolean initialized, DeviceManager.ChipInfo[] chips)
    {
        super.onChipsReady(initialized, chips);
        if (deviceManager.isEnabled() && chips != null)
        {
            for (DeviceManager.ChipInfo chip : chips)
            {
                // Type 12 chips get signal override after the superclass callback. The cast
                // expects a Camera360Controller for that chip id.
                if (chip.getType() == 12)
                {
                    Camera360Controller driver = (Camera360Controller)deviceManager.getDevice(chip.getChipId());
                    driver.setSignalOverride(true);
                }
            }
        }
    }

    @Override
    public void onSourceChanged(DeviceManager.ImageDeviceListener listener)
    {
        deviceManager = DeviceManager.getInstance();
        deviceManager.setListener(listener);
        deviceManager.setEnabled(true);
        // The TP2850 tables are swapped in before initVideoChips, so the chip init uses them.
        if (deviceManager.findChannelByName("TP2850") >= 0)
        {
            Chip2850.initTableCvbsNtsc = tp2850TableA;
            Chip2850.initTableCvbsPal = tp2850TableB;
        }
        deviceManager.initVideoChips(this);
        // chipCallback is added only when the manager ends up disabled.
        if (deviceManager == null || !deviceManager.isEnabled())
        {
            EventMain.NE_VIDEO_FORMAT.addNotify(chipCallback);
        }
    }
}

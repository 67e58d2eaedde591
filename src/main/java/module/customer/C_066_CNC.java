/*
 * Customer profile that writes DataMain.sBrightDayMin and sBrightNightMin in three places
 * (config3188, configSofia and setupCustomerInfo), so the order of those calls decides the final
 * values. config3188 also picks the 8288 path for platform id 6, or the spectrum, I2C, optional
 * amp and 3702 channel-map path for other ids. For id 7 with a bt_type property of 1, it also
 * zeroes two channel-map entries. setupCustomerInfo registers a VolumeOverlay as the primary
 * callback and sets an entry of APP_ID_SEQUENCE. onCfg chooses between a delayed device setup on
 * /dev/ttyS0 and an immediate setupDevBt.
 */
package module.customer;

import android.os.SystemProperties;

import module.amp.HandlerAmp;
import store.DataStore;
import chip.HandlerChip;
import chip.DataChip;
import app.ObjApp;
import module.main.DataMain;
import module.sound.CmdSound8288;
import module.sound.CmdSound3702;
import util.HandlerNotRemove;
import util.ToolkitPlatform;
import dev.DataDev;
import dev.ToolkitDev;
import ui.VolumeOverlay;

/**
 * 模式K（代码 CNC）
 *
 * 特点
 * 1. onChipStart：
 *    - modelId=8 时 fadeFront/Rear=180，否则 0；
 *    - modelId=6 分支：ModeTable[3]=6 + EQ 表 + Sphe8288；
 *    - 其他分支：频谱设备 + I2C + 视 ampEnabled 启动 AMP 串口；modelId=7 时调整电平，
 *      蓝牙类型为1时 levels[2]/levels[3] 置 0。
 * 2. onStartupReady：modelId=8 时 fade 设为 90，否则 0。
 * 3. onModeRegistered2：设置 modeName=CNC、版本102、unlockedFlag；
 *    然后调用父类、竖屏时调整 fade；再通过 ObjApp.setPrimaryCallback
 *    注册 VolumeOverlay，并将 volumeLevels[2] 设为 -1。
 * 4. onChipChanged：
 *    - 调用父类；
 *    - modelId=7 且蓝牙类型为1时，延迟 2s 调用 ToolkitDev.setupBtPort；
 *      否则立即调用 ToolkitDev.setupDevBt()。
 */
public class C_066_CNC extends CustomerBase {

    /**
     * A non-zero value enables the amp setup on the non-6 branch of config3188; it starts at 0.
     */
    public int ampEnabled = 0;

    @Override
    protected void config3188() {
        // The fade is set on every chip start, whichever branch follows: 180 for model 8, 0
        // otherwise. onStartupReady writes 90 or 0 instead, and registration writes 50 in
        // portrait, so the last of these to run decides.
        if (DataChip.getPlatformId() == 8) {
            DataMain.sBrightDayMin = 180;
            DataMain.sBrightNightMin = 180;
        } else {
            DataMain.sBrightDayMin = 0;
            DataMain.sBrightNightMin = 0;
        }

        if (DataChip.getPlatformId() == 6) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            CmdSound8288.cfgFor5008();
            CmdSound8288.defVolTable5008();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
        } else {
            DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
            ToolkitDev.selectI2cPort();
            if (ampEnabled != 0) {
                ToolkitDev.setupDevAmp("/dev/ttyS0", 115200, 1);
                HandlerAmp.moduleId(1);
            }
            if (DataChip.getPlatformId() == 7) {
                CmdSound3702.defChannelMapPx3FL();
                // 蓝牙 type=1 时将 levels[2]/levels[3] 置 0
                if (SystemProperties.getInt("ro.fyt.bt_type", 0) == 1) {
                    // levels is the same array object as CmdSound3702.APP_ID_MAP_CHANNEL, not a
                    // copy, so entries 2 and 3 are zeroed in the shared table after
                    // defChannelMapPx3FL has run. SystemProperties.getInt returns the default 0
                    // when the property is unset, so this block is skipped then.
                    int[] levels = CmdSound3702.APP_ID_MAP_CHANNEL;
                    levels[3] = 0;
                    levels[2] = 0;
                }
            }
        }
    }

    @Override
    protected void configSofia() {
        HandlerChip.initSofia();
        // Model 8 gets 90 and others get 0. Unlike registration, this ignores screen orientation.
        if (DataChip.getPlatformId() == 8) {
            DataMain.sBrightDayMin = 90;
            DataMain.sBrightNightMin = 90;
        } else {
            DataMain.sBrightDayMin = 0;
            DataMain.sBrightNightMin = 0;
        }
    }

    @Override
    void setupCustomerInfo() {
        DataCustomer.sCustomerName = "CNC";
        DataStore.sCustomerStoreFlag = 102;
        DataMain.unlockedFlag = true;
        super.setupCustomerInfo();
        // Written after the superclass call, so the portrait 50/50 is what remains on return.
        if (ToolkitPlatform.isScreenPort()) {
            DataMain.sBrightDayMin = 50;
            DataMain.sBrightNightMin = 50;
        }

        // 注册音量遮罩回调
        ObjApp.setPrimaryCallback(new VolumeOverlay());
        // volumeLevels[2] is set to -1 after the overlay callback is registered.
        DataMain.APP_ID_SEQUENCE[2] = -1;
    }

    @Override
    public void onCfg() {
        // The superclass onCfg always runs first, before either Bluetooth setup path is chosen.
        super.onCfg();
        // 根据蓝牙类型进行不同的初始化
        if (DataChip.getPlatformId() == 7 && SystemProperties.getInt("ro.fyt.bt_type", 0) == 1) {
            // Each chip change in this case posts a new delayed call. Two changes within 2000 ms
            // open the port twice.
            HandlerNotRemove.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs on the HandlerNotRemove handler 2000 ms after onCfg returns, so this
                    // port setup happens after the superclass onCfg has finished, not during it.
                    ToolkitDev.setupDevIvtBt("/dev/ttyS0");
                }
            }, 2000L);
        } else {
            // Every other case, including platform id 7 with any bt_type other than 1, sets up the
            // Bluetooth device at once on the calling thread.
            ToolkitDev.setupDevBt();
        }
    }
}

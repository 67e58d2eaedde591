package module.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.HeadUnit;

import com.valdetra.ipc.IRemoteModule;

import control.ServiceCallback;

import dev.ToolkitDev;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import module.canbus.up.DataCanUp;
import module.sound.DataSound;
import module.steer.FinalSteer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * MCU firmware upgrade through the .main module (command 27): an image whose customer code does
 * not add up is refused; a matching one starts the upgrade, which takes the MCU port and asks the
 * MCU for upgrade mode (0x55: EE, 99, 44).
 */
@RunWith(HeadUnit.Runner.class)
@LazyApplication(LazyLoad.ON)
public class HandlerMcuUpgradeTest {

    private static String image(int checkLow) throws Exception {
        // 163747 bytes is the smallest image taken; all-zero customer code words sum to 0, whose
        // check word is 0.
        byte[] image = new byte[163747];
        image[0x941F] = (byte) checkLow;
        File file = File.createTempFile("mcu", ".bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(image);
        }
        return file.getPath();
    }

    private static void upgrade(IRemoteModule main, String image) throws Exception {
        main.cmd(27, null, null, new String[]{image});
        shadowOf(ModuleMain.getInstance().looper).idle();
        shadowOf(ModuleMain.getInstance().getCallbackList().handler.getLooper()).idle();
    }

    @Test
    public void aBadCustomerCodeIsRefusedAndAGoodImageAsksTheMcuForUpgradeMode() throws Exception {
        HeadUnit.start();
        IRemoteModule main = HeadUnit.bind("main");
        HeadUnit.mcuOn();
        ModuleMainTest.Recorder cb = new ModuleMainTest.Recorder();
        main.register(cb, 48, 0);
        upgrade(main, image(1));
        assertEquals(List.of("48:[" + HandlerMcuUpgrade.TIP_MCU_UP_CUSTOMER_CODE_CHECKSUM_ERROR + "]"), cb.got);

        upgrade(main, image(0));
        assertEquals("48:[" + HandlerMcuUpgrade.TIP_MCU_UP_START + "]", cb.got.get(1));
        assertEquals(1, DataCanUp.sOccupiedMcu);
        byte[] ask = ToolkitDev.packFrameMcu(0x01, 0x55, 0xEE);
        // The request goes out on the 1 s tick, which reads the clock Robolectric holds still.
        for (int i = 0; i < 100 && !HeadUnit.sent(ask); i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            Thread.sleep(100);
        }
        assertTrue(HeadUnit.sent(ask));
        // while the upgrade holds the MCU, a key the platform reports is dropped (HandlerSteerTest: it mutes)
        ServiceCallback.getInstance().update(2, new int[]{FinalSteer.KEY_CODE_MUTE, 0}, null, null);
        assertEquals(0, DataSound.sMuteSrc);
    }

    @Test
    public void anMcuThatAcknowledgesNeitherUpgradeModeNorTheCustomerCodeEndsTheUpgradeWithAnError() throws Exception {
        HeadUnit.start();
        IRemoteModule main = HeadUnit.bind("main");
        HeadUnit.mcuOn();
        ModuleMainTest.Recorder cb = new ModuleMainTest.Recorder();
        main.register(cb, 48, 0);
        upgrade(main, image(0));
        String error = "48:[" + HandlerMcuUpgrade.TIP_UPGRADE_UNKOWN_ERROR + "]";
        // eight unanswered requests for upgrade mode, then eight for the customer code, one per 1 s
        // tick (its thread sleeps a real second between ticks)
        for (int i = 0; i < 300 && !cb.got.contains(error); i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            Thread.sleep(100);
            shadowOf(ModuleMain.getInstance().getCallbackList().handler.getLooper()).idle();
        }
        assertTrue(cb.got.contains(error));
        assertEquals(0, DataCanUp.sOccupiedMcu);
    }
}

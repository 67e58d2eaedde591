package module.canbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.os.SystemProperties;

import app.HeadUnit;

import base.event.KeyEvent;
import base.event.KeyEventManager;

import com.valdetra.ipc.IRemoteModule;
import com.valdetra.jni.JniSerial;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import module.main.DataMain;
import module.sound.DataSound;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** How the cars' handlers check the CAN box's frames and turn its key frames into keys, on board 823. */
@RunWith(HeadUnit.Runner.class)
@LazyApplication(LazyLoad.ON)
public class CarFramesTest {
    @Test
    public void aFytaFrameWithAByteOver127PassesItsChecksum() throws Exception {
        CanBox.start("823", 213, 0);
        CanBox.Recorder cb = new CanBox.Recorder();
        HeadUnit.bind("canbus").register(cb, 16, 0);
        // 00 55, payload 06 00 90 00.. (frame 6, bit 4 of 0x90 set), checksum: the byte sum 0x96 inverted.
        CanBox.PORT.feed(new byte[]{0, 0x55, 6, 0, (byte) 0x90, 0, 0, 0, 0, 0, 0, 0x69});
        // The car reads the box's bytes on the 100 ms tick.
        CanBox.until(() -> {
            SystemClock.sleep(100);
            return cb.got.contains("16:[1]");
        });
        assertTrue(cb.got.contains("16:[1]"));
    }

    @Test
    public void aKeYuanFrameWithTheAaHeaderIsRead() throws Exception {
        CanBox.start("823", 288, 0);
        CanBox.Recorder cb = new CanBox.Recorder();
        HeadUnit.bind("canbus").register(cb, 1013, 0);
        // AA, frame 5, length 2, 03 (the low nibble less one is reported), checksum: 2 + 5 + 3 inverted.
        CanBox.PORT.feed(new byte[]{(byte) 0xAA, 5, 2, 3, (byte) 0xF5});
        CanBox.until(() -> {
            SystemClock.sleep(100);
            return cb.got.contains("1013:[2]");
        });
        assertTrue(cb.got.contains("1013:[2]"));
    }

    /** Car 4's frame: 55, three bytes, the byte sum inverted and its bits reversed. */
    private static byte[] aoMingFrame(int b1, int b2, int b3) {
        int sum = ~(b1 + b2 + b3) & 0xFF;
        return new byte[]{0x55, (byte) b1, (byte) b2, (byte) b3, (byte) (Integer.reverse(sum) >>> 24)};
    }

    @Test
    public void eachOfCar4sFramesIsReadWhenTheyComeOneAtATime() throws Exception {
        CanBox.start("823", 4, 0);
        CanBox.Recorder cb = new CanBox.Recorder();
        HeadUnit.bind("canbus").register(cb, 27, 0);
        // The second byte's bits 3..7, less one, times 5: 5, 10, 15.
        for (int level = 2; level <= 4; level++) {
            CanBox.PORT.feed(aoMingFrame(0, level << 3, 0));
            String update = "27:[" + (level - 1) * 5 + "]";
            CanBox.until(() -> cb.got.contains(update));
            assertTrue(update, cb.got.contains(update));
        }
    }

    @Test
    public void car4sFrameAfterAStrayHeaderIsRead() throws Exception {
        CanBox.start("823", 4, 0);
        CanBox.Recorder cb = new CanBox.Recorder();
        HeadUnit.bind("canbus").register(cb, 27, 0);
        // A stray 55 and the frame in one read: the stray header's failed sum drops it alone.
        byte[] frame = aoMingFrame(0, 2 << 3, 0);
        byte[] chunk = new byte[frame.length + 1];
        chunk[0] = 0x55;
        System.arraycopy(frame, 0, chunk, 1, frame.length);
        CanBox.PORT.feed(chunk);
        CanBox.until(() -> cb.got.contains("27:[5]"));
        assertTrue(cb.got.toString(), cb.got.contains("27:[5]"));
    }

    @Test
    public void car20sModel50IsThe14Prado() throws Exception {
        // ID 0x00320014 (3276820): protocol 20, model 50.
        CanBox.start("823", 20, 50);
        assertTrue(String.valueOf(DataCanbus.sCanbus), DataCanbus.sCanbus instanceof CAR_0063_XP1_14Prado);
    }

    /** Car 1's key frame: AA 55, length 6, frame 0x72, the key code in its third byte, sum from the length - 1. */
    private static void feedKey(int code) {
        CanBox.PORT.feed(new byte[]{(byte) 0xAA, 0x55, 6, 0x72, 0, 0, (byte) code, 0, 0, 0, (byte) (6 + 0x72 + code - 1)});
    }

    @Test
    public void aKeyReleaseBeforeAnyPressSendsNoKey() throws Exception {
        CanBox.start("823", 1, 2);
        IRemoteModule canbus = HeadUnit.bind("canbus");
        CanBox.Recorder cb = new CanBox.Recorder();
        canbus.register(cb, 1053, 0);
        // Key learning reports the key events' codes on 1053: a release of no key (code 0), then a press of code 3 (13).
        canbus.cmd(1043, new int[]{1}, null, null);
        CanBox.until(() -> DataMain.sKeyCodeStudyState == 1);
        feedKey(0);
        feedKey(3);
        CanBox.until(() -> cb.got.contains("1053:[13]"));
        assertEquals(List.of("1053:[13]"), cb.got);
    }

    @Test
    public void car143sSetTemperatureFrameIsRead() throws Exception {
        CanBox.start("823", 143, 3);
        CanBox.Recorder cb = new CanBox.Recorder();
        HeadUnit.bind("canbus").register(cb, 21, 0);
        // 2E, frame 0x55, length 8, 20 20 05 00.., checksum: the byte sum from the frame inverted.
        CanBox.PORT.feed(new byte[]{0x2E, 0x55, 8, 0x20, 0x20, 5, 0, 0, 0, 0, 0, 0x5D});
        CanBox.until(() -> cb.got.contains("21:[5]"));
        assertTrue(cb.got.contains("21:[5]"));
    }

    @Test
    public void car388sAmFrequencyInTenKilohertzStepsIsRead() throws Exception {
        CanBox.start("823", 388, 0);
        CanBox.Recorder cb = new CanBox.Recorder();
        HeadUnit.bind("canbus").register(cb, 101, 0);
        // 2E, frame 4, length 4: band 0, preset 1, raw 0x8002 (bit 15: 10 kHz steps from 530), checksum.
        CanBox.PORT.feed(new byte[]{0x2E, 4, 4, 0, 1, (byte) 0x80, 2, 0x74});
        CanBox.until(() -> cb.got.contains("101:[0, 1, 540]"));
        assertTrue(cb.got.toString(), cb.got.contains("101:[0, 1, 540]"));
    }

    @Test
    public void lincolnsSoundFrameSendsItsLastByteToItsOwnSetting() throws Exception {
        CanBox.start("823", 443, 76);
        CanBox.Recorder cb = new CanBox.Recorder();
        HeadUnit.bind("canbus").register(cb, 103, 0);
        // 5A A5, length 6, frame 0x13, 01 02 03 04 05 07, checksum.
        CanBox.PORT.feed(new byte[]{0x5A, (byte) 0xA5, 6, 0x13, 1, 2, 3, 4, 5, 7, 0x2E});
        CanBox.until(() -> cb.got.contains("103:[7]"));
        assertTrue(cb.got.toString(), cb.got.contains("103:[7]"));
    }

    @Test
    public void aReverseThatEndsAwayFromTheCarScreenGivesTheVolumeBack() throws Exception {
        CanBox.start("823", 455, 229);
        // The car's box, not the head unit, tells reverse (main's command 40 with 0).
        HeadUnit.bind("main").cmd(40, new int[]{0}, null, null);
        CanBox.until(() -> DataMain.sHostbackcarEnable == 0);
        DataSound.sVolSrc = 20;
        // 2E, frame 0x24, length 5, bit 0 of the fourth byte: reverse on, then off; the byte sum inverted.
        CanBox.PORT.feed(new byte[]{0x2E, 0x24, 5, 0, 1, 0, 0, 0, (byte) 0xD5});
        CanBox.until(() -> "true".equals(SystemProperties.get("persist.lesc.video.ignore")));
        assertEquals("true", SystemProperties.get("persist.lesc.video.ignore"));
        CanBox.PORT.feed(new byte[]{0x2E, 0x24, 5, 0, 0, 0, 0, 0, (byte) 0xD6});
        CanBox.until(() -> "false".equals(SystemProperties.get("persist.lesc.video.ignore")));
        assertEquals("false", SystemProperties.get("persist.lesc.video.ignore"));
        assertEquals(20, DataSound.sVolSrc);
    }

    @Test
    public void bisuT5sCameraModeCommandWithNoValueIsIgnored() throws Exception {
        CanBox.start("823", 452, 52);
        IRemoteModule canbus = HeadUnit.bind("canbus");
        // Camera mode (1005) with no value, then with 4: 2E, 83 03 01 01 00, the byte sum from 83 inverted.
        canbus.cmd(1005, new int[0], null, null);
        canbus.cmd(1005, new int[]{4}, null, null);
        byte[] camera = {0x2E, (byte) 0x83, 3, 1, 1, 0, 0x77};
        CanBox.until(() -> HeadUnit.sent(CanBox.PORT, camera));
        assertTrue(HeadUnit.sent(CanBox.PORT, camera));
    }

    @Test
    public void bentaygasCommand2SendsTheFiveBytesItsLengthDeclares() throws Exception {
        CanBox.start("823", 453, 40);
        HeadUnit.bind("canbus").cmd(2, new int[]{1, 2, 3, 4, 5}, null, null);
        // 2E, A7, length 5, 01 02 03 04 05, the byte sum from A7 inverted.
        byte[] frame = {0x2E, (byte) 0xA7, 5, 1, 2, 3, 4, 5, 0x44};
        CanBox.until(() -> HeadUnit.sent(CanBox.PORT, frame));
        assertTrue(HeadUnit.sent(CanBox.PORT, frame));
    }

    @Test
    public void benzC200sClimateFrameReportsTheTemperatureBytes() throws Exception {
        CanBox.start("823", 439, 155);
        CanBox.Recorder cb = new CanBox.Recorder();
        HeadUnit.bind("canbus").register(cb, 27, 0);
        // 2E, frame 5, length 5: three flag bytes 00, left and right temperature 20 22; the byte sum inverted.
        CanBox.PORT.feed(new byte[]{0x2E, 5, 5, 0, 0, 0, 0x20, 0x22, (byte) 0xB3});
        CanBox.until(() -> cb.got.contains("27:[32]"));
        assertTrue(cb.got.toString(), cb.got.contains("27:[32]"));
    }

    @Test
    public void porschesKeyFrameReadsTheDoorsFromTheirOwnByte() throws Exception {
        CanBox.start("823", 444, 65);
        CanBox.Recorder cb = new CanBox.Recorder();
        HeadUnit.bind("canbus").register(cb, 2, 0);
        // 5A A5, length 8, frame 0x11: key 00, state 00, doors 80 (bit 7: front right), 00, steering angle 00 00; checksum.
        CanBox.PORT.feed(new byte[]{0x5A, (byte) 0xA5, 8, 0x11, 0, 0, 0, 0, (byte) 0x80, 0, 0, 0, (byte) 0x98});
        CanBox.until(() -> cb.got.contains("2:[1]"));
        assertTrue(cb.got.toString(), cb.got.contains("2:[1]"));
    }

    /** Car 38's and car 443's frames: AA 55, length L, frame id, L bytes, the byte sum from the length less one. */
    private static void feedWc(int frame, int... data) {
        byte[] bytes = new byte[data.length + 5];
        bytes[0] = (byte) 0xAA;
        bytes[1] = 0x55;
        bytes[2] = (byte) data.length;
        bytes[3] = (byte) frame;
        int sum = data.length + frame;
        for (int i = 0; i < data.length; i++) {
            bytes[4 + i] = (byte) data[i];
            sum += data[i];
        }
        bytes[bytes.length - 1] = (byte) (sum - 1);
        CanBox.PORT.feed(bytes);
    }

    @Test
    public void tianLai2013sVolumeKnobStepsTheVolume() throws Exception {
        CanBox.start("823", 38, 0);
        IRemoteModule canbus = HeadUnit.bind("canbus");
        CanBox.Recorder cb = new CanBox.Recorder();
        canbus.register(cb, 1053, 0);
        canbus.cmd(1043, new int[]{1}, null, null);
        CanBox.until(() -> DataMain.sKeyCodeStudyState == 1);
        // Frame 0x74: knob 1 (volume) at level 2 from 0: two steps of key 7, then its release.
        feedWc(0x74, 1, 2);
        CanBox.until(() -> cb.got.size() >= 3);
        assertEquals(List.of("1053:[7]", "1053:[7]", "1053:[7]"), cb.got);
    }

    @Test
    public void uazPatriotsWheelKeyIsReleasedByAZeroState() throws Exception {
        CanBox.start("823", 443, 106);
        IRemoteModule canbus = HeadUnit.bind("canbus");
        CanBox.Recorder cb = new CanBox.Recorder();
        canbus.register(cb, 1053, 0);
        canbus.cmd(1043, new int[]{1}, null, null);
        CanBox.until(() -> DataMain.sKeyCodeStudyState == 1);
        // Frame 0x21: wheel key 2 (key 3) with state 1, then state 0: its press, then its release.
        feedWc(0x21, 2, 1);
        feedWc(0x21, 2, 0);
        CanBox.until(() -> cb.got.size() >= 2);
        assertEquals(List.of("1053:[3]", "1053:[3]"), cb.got);
    }

    @Test
    public void volvosKnobKeys8And9SendTheirTableCodes() throws Exception {
        CanBox.start("823", 439, 55);
        IRemoteModule canbus = HeadUnit.bind("canbus");
        CanBox.Recorder cb = new CanBox.Recorder();
        canbus.register(cb, 1053, 0);
        canbus.cmd(1043, new int[]{1}, null, null);
        CanBox.until(() -> DataMain.sKeyCodeStudyState == 1);
        // 2E, frame 0x26, length 2: key 8 with one step (code 30 down, then up), then key 9 with none (code 31 up).
        CanBox.PORT.feed(new byte[]{0x2E, 0x26, 2, 8, 1, (byte) 0xCE});
        CanBox.PORT.feed(new byte[]{0x2E, 0x26, 2, 9, 0, (byte) 0xCE});
        CanBox.until(() -> cb.got.size() >= 3);
        assertEquals(List.of("1053:[30]", "1053:[30]", "1053:[31]"), cb.got);
    }

    @Test
    public void benTengB50sClockSettingOffClearsOnlyItsOwnBit() throws Exception {
        CanBox.start("823", 291, 1);
        IRemoteModule canbus = HeadUnit.bind("canbus");
        // Settings 0 and 1 on (bits 0x20, 0x40), then 0 off: FD 05 06 00, the byte 0x40, the sum from 05.
        canbus.cmd(0, new int[]{1}, null, null);
        canbus.cmd(1, new int[]{1}, null, null);
        canbus.cmd(0, new int[]{0}, null, null);
        byte[] setting = {(byte) 0xFD, 5, 6, 0, 0x40, 0x4B};
        CanBox.until(() -> HeadUnit.sent(CanBox.PORT, setting));
        assertTrue(HeadUnit.sent(CanBox.PORT, setting));
    }

    @Test
    public void focusKeepDvdsAutoRequestIsAnswered() throws Exception {
        CanBox.start("823", 380, 0);
        // 2E, frame 0x79, length 1, request 1; checksum: the byte sum from the frame inverted.
        CanBox.PORT.feed(new byte[]{0x2E, 0x79, 1, 1, (byte) 0x84});
        // The answer: 2E, 90 03 79 83 00, the byte sum from 90 inverted.
        byte[] answer = {0x2E, (byte) 0x90, 3, 0x79, (byte) 0x83, 0, 0x70};
        CanBox.until(() -> HeadUnit.sent(CanBox.PORT, answer));
        assertTrue(HeadUnit.sent(CanBox.PORT, answer));
    }

    @Test
    public void daZhongsMutedVolumeAbove30KeepsItsMuteFlag() throws Exception {
        CanBox.start("823", 438, 0);
        IRemoteModule sound = HeadUnit.bind("sound");
        sound.cmd(0, new int[]{35}, null, null);
        sound.cmd(0, new int[]{-3}, null, null);
        // 2E, C4 01, volume 30 with bit 7 (muted) 9E, the byte sum from C4 inverted.
        byte[] muted = {0x2E, (byte) 0xC4, 1, (byte) 0x9E, (byte) 0x9C};
        CanBox.until(() -> HeadUnit.sent(CanBox.PORT, muted));
        assertTrue(HeadUnit.sent(CanBox.PORT, muted));
    }

    @Test
    public void racingEc75SendsTheNumberOfAnIncomingCall() throws Exception {
        CanBox.start("823", 454, 112);
        // The BT module's line for an incoming call (phone state 4) from 10086.
        JniSerial.device("/dev/BT_serial").feed("\r\nID0110086\r\n".getBytes(StandardCharsets.US_ASCII));
        // 2E, C5, length 7, battery and signal, state 17 (incoming), then the number's digits.
        byte[] call = {17, '1', '0', '0', '8', '6'};
        CanBox.until(() -> HeadUnit.sent(CanBox.PORT, call));
        assertTrue(HeadUnit.sent(CanBox.PORT, call));
    }

    @Test
    public void zhFordsKey14IsUpOutsideTheCarApps() throws Exception {
        CanBox.start("823", 452, 224);
        List<Integer> keys = Collections.synchronizedList(new ArrayList<>());
        KeyEvent recorder = new KeyEvent() {
            @Override
            public boolean onClick(int code) {
                keys.add(code);
                return true;
            }

            @Override
            public boolean onLongClick(int code, int duration) {
                return false;
            }
        };
        // The head unit's keys up (19) and left (21).
        KeyEventManager.getInstance().addKeyEvent(19, recorder);
        KeyEventManager.getInstance().addKeyEvent(21, recorder);
        // The head unit takes a key half a second after the last (from boot at first).
        SystemClock.sleep(500);
        // 2E, frame 0x20, length 2, key 14 pressed (state 1); the byte sum from the frame inverted.
        CanBox.PORT.feed(new byte[]{0x2E, 0x20, 2, 14, 1, (byte) 0xCE});
        CanBox.until(() -> !keys.isEmpty());
        assertEquals(List.of(19), keys);
    }

    @Test
    public void gmHsKeyReleaseAfterAFrame2KeySendsNothing() throws Exception {
        CanBox.start("823", 25, 36);
        IRemoteModule canbus = HeadUnit.bind("canbus");
        CanBox.Recorder cb = new CanBox.Recorder();
        canbus.register(cb, 1053, 0);
        canbus.cmd(1043, new int[]{1}, null, null);
        CanBox.until(() -> DataMain.sKeyCodeStudyState == 1);
        // 2E, frame, length 2, key, state; the byte sum from the frame inverted. A release carries key 0. Frame 2's
        // key 17 (code 11) down and up, then a frame 1 release with no key held, frame 1's key 1 (code 7) down, up and
        // up again, then frame 1's key 2 (code 8) down.
        CanBox.PORT.feed(new byte[]{0x2E, 2, 2, 17, 1, (byte) 0xE9});
        CanBox.PORT.feed(new byte[]{0x2E, 2, 2, 0, 0, (byte) 0xFB});
        CanBox.PORT.feed(new byte[]{0x2E, 1, 2, 0, 0, (byte) 0xFC});
        CanBox.PORT.feed(new byte[]{0x2E, 1, 2, 1, 1, (byte) 0xFA});
        CanBox.PORT.feed(new byte[]{0x2E, 1, 2, 0, 0, (byte) 0xFC});
        CanBox.PORT.feed(new byte[]{0x2E, 1, 2, 0, 0, (byte) 0xFC});
        CanBox.PORT.feed(new byte[]{0x2E, 1, 2, 2, 1, (byte) 0xF9});
        CanBox.until(() -> cb.got.contains("1053:[8]"));
        assertEquals(List.of("1053:[11]", "1053:[11]", "1053:[7]", "1053:[7]", "1053:[8]"), cb.got);
    }

    @Test
    public void benTengSendsTheStateAndNumberOfAnIncomingCall() throws Exception {
        CanBox.start("823", 413, 0);
        // The BT module's line for an incoming call (phone state 4) from 10086.
        JniSerial.device("/dev/BT_serial").feed("\r\nID0110086\r\n".getBytes(StandardCharsets.US_ASCII));
        // C5, length 2, 00, state 1 (incoming); CA, length 7, 04 02, then the number's digits.
        byte[] state = {(byte) 0xC5, 2, 0, 1};
        byte[] number = {(byte) 0xCA, 7, 4, 2, '1', '0', '0', '8', '6'};
        CanBox.until(() -> HeadUnit.sent(CanBox.PORT, state) && HeadUnit.sent(CanBox.PORT, number));
        assertTrue(HeadUnit.sent(CanBox.PORT, state));
        assertTrue(HeadUnit.sent(CanBox.PORT, number));
    }

    @Test
    public void renaultsScheduleFrameCarriesTheTrackCount() throws Exception {
        CanBox.start("823", 402, 0);
        IRemoteModule main = HeadUnit.bind("main");
        main.cmd(0, new int[]{8}, null, null);
        // Play info: time 0, track 3 of 12.
        main.cmd(23, new int[]{0, 3, 12}, null, null);
        // 2E, C0 09: source 8, track 00 03, count 00 0C, time 0:00:00, 00; the byte sum from C0 inverted.
        byte[] schedule = {0x2E, (byte) 0xC0, 9, 8, 0, 3, 0, 12, 0, 0, 0, 0, 0x1F};
        CanBox.until(() -> HeadUnit.sent(CanBox.PORT, schedule));
        assertTrue(HeadUnit.sent(CanBox.PORT, schedule));
    }
}

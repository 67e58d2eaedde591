/*
 * Builds 17-value MCU frames for a clock/status display and sends them with CanSender.sendMcuData.
 * Each frame starts with 0xE3 and a header taken from temp1 or temp2, and ends with an XOR
 * checksum of positions 1..15 in position 16. Minutes and hours from GpsTimeSync go into positions
 * 10 and 11 as packed BCD, the EQ zone sets a bit in 13, and the even/odd second toggles a bit in
 * 14. onInit wires the runnables to timer, radio and channel observers: RESETCLOCK arms count, and
 * CLOCKRUN then sends up to four volume/info frames before falling back to the source/mode frame.
 * IPOD sends a time-only frame.
 */
package app.canbus;

import android.text.format.DateFormat;

import app.App;
import app.sound.EqState;
import audio.SpeedListeners;
import app.util.GpsTimeSync;
import app.canbus2.CanbusKeys;
import app.canbus2.RingBuffer;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.ipc.ModuleData;
import app.ipc.Request;
import player.MediaState;
import radio.RadioEvents;
import radio.RadioState;
import serial.CanSender;

public class WatchFacePage extends BaseModule {

    /**
     * Countdown shared by CLOCKRUN and RESETCLOCK. While it is above zero, CLOCKRUN sends info
     * frames, and at zero it sends mode frames.
     */
    public static int count = 0;
    /**
     * These shared static values act as header bytes (temp1 for time frames, temp2 for info and
     * mode frames) and as bit masks OR-ed into positions 12..15. Changing one alters every later
     * frame that uses it.
     */
    public static int temp1 = 0x50;
    public static int temp2 = 0xD0;
    public static int temp3 = 0x80;
    public static int temp4 = 0x40;
    public static int temp5 = 0x20;
    public static int temp6 = 0x10;
    public static int temp7 = 0x20;
    public static int temp8 = 0x10;
    public static int temp9 = 0x08;
    public static int temp10 = 0x04;
    public static int temp11 = 0x01;
    public static int temp12 = 0x80;
    public static int temp13 = 0x40;
    public static int temp14 = 0x20;
    public static int temp15 = 0x20;
    public static int temp16 = 0x10;
    /**
     * Animation counter for the play icon. It goes 1, 2, …, 15, then back to 0, advancing once per
     * mode frame sent while MediaState.playState is 1.
     */
    public static int ts = 0;
    public int mLength = 14;

    public static Runnable CLOCKRUN = new Runnable() {
        @Override
        public void run() {
            // After RESETCLOCK sets count to 4, the next four runs each send an info frame,
            // leaving count at 0. Runs after that send mode frames until count is set again. A
            // negative count sends nothing.
            if (count > 0) {
                sendInfoFrame();
                count--;
            } else if (count == 0) {
                sendModeFrame();
            }
        }
    };

    public static Runnable RESETCLOCK = new Runnable() {

        @Override
        public void run() {
            // Re-arms the countdown without sending anything itself, so the info frames appear
            // only on the following CLOCKRUN runs.
            count = 4;
        }
    };
    public static Runnable IPOD = new Runnable() {

        @Override
        public void run() {
            // Runs when ChannelTable.channelM notifies, sending a time-only frame through
            // sendActiveFrame.
            sendActiveFrame();
        }
    };

    public Runnable REFRESHCLOCK = new Runnable() {

        @Override
        public void run() {
            // Delegates to onPoll. It is attached through CanbusKeys in onInit and detached in
            // onRelease.
            onPoll();
        }

    };

    @Override
    public void onInit() {
        // Only when CanBusState.isEnabled() is true: resets RingBuffer first, then attaches every
        // runnable. onRelease removes the same set under the same check, so a new registration
        // here needs a matching removal there.
        if (CanBusState.isEnabled()) {
            RingBuffer.reset();
            CanbusKeys.attach(REFRESHCLOCK);
            CanbusFactory.addToQueueJ(CLOCKRUN);
            SpeedListeners.timerD.addObserver(RESETCLOCK, 0);
            SpeedListeners.timerE.addObserver(RESETCLOCK, 0);
            RadioEvents.volumeChannel.addObserver(CLOCKRUN, 1);
            RadioEvents.timeChannel.addObserver(CLOCKRUN, 1);
            ChannelTable.channelM.addObserver(IPOD, 1);
        }
    }

    @Override
    public void onPoll() {
    }

    @Override
    public void onRelease() {
        if (CanBusState.isEnabled()) {
            CanbusFactory.removeFromQueueJ(CLOCKRUN);
            SpeedListeners.timerD.removeObserver(RESETCLOCK);
            SpeedListeners.timerE.removeObserver(RESETCLOCK);
            RadioEvents.volumeChannel.removeObserver(CLOCKRUN);
            RadioEvents.timeChannel.removeObserver(CLOCKRUN);
            ChannelTable.channelM.removeObserver(IPOD);
            CanbusKeys.detach(REFRESHCLOCK);
        }
    }

    @Override
    public void parseFrame(byte data[], int id, int len) {
    }


    @Override
    public void registerCallbackWithMask(Request selfRequest, int mask,
                                         int result) {

    }


    @Override
    public ModuleData queryState(int id, int[] keyValues, float[] values, String[] strings) {
        // Returns null for every id. This module holds nothing to query.
        return null;
    }


    @Override
    public void applyState(int id, int[] keyValues, float[] values, String[] strings) {
    }


    /**
     * Builds the time-only frame. Text positions 2..8 are spaces, and positions 9..15 start at
     * zero so that only the time, blink and EQ bits are set.
     */
    public static void sendTimeFrame() {        //时间，时钟格式及Flag
        int j = 0;
        int[] mData = new int[17];
        mData[j++] = 0xE3;
        mData[j++] = temp1;

        mData[j++] = 0x20;
        mData[j++] = 0x20;
        mData[j++] = 0x20;
        mData[j++] = 0x20;
        mData[j++] = 0x20;
        mData[j++] = 0x20;
        mData[j++] = 0x20;
        mData[j++] = 0x00;
        mData[j++] = 0x00;
        mData[j++] = 0x00;
        mData[j++] = 0x00;
        mData[j++] = 0x00;
        mData[j++] = 0x00;
        mData[j++] = 0x00;
        mData[j++] = 0x00;

        // Packed BCD: the tens digit goes in the high nibble and the units digit in the low
        // nibble. Minute 37 gives (3<<4)|7 = 0x37, and minute 30 gives 0x30 from either branch.
        if (GpsTimeSync.lastMinute / 10 * 10 == GpsTimeSync.lastMinute)
            mData[10] = (GpsTimeSync.lastMinute / 10) << 4;
        else
            mData[10] = ((GpsTimeSync.lastMinute / 10) << 4) | GpsTimeSync.lastMinute % 10;

        // In 12-hour format the hour is taken modulo 12, so 15 becomes 0x03 and both 0 and 12
        // become 0x00. In 24-hour format 23 becomes 0x23.
        if (!DateFormat.is24HourFormat(App.getInstance())) {
            int mHour = GpsTimeSync.lastHour % 12;    //按12小时格式显示
            if (mHour / 10 * 10 == mHour)
                mData[11] = (mHour / 10) << 4;
            else
                mData[11] = ((mHour / 10) << 4) | mHour % 10;

        } else {
            if (GpsTimeSync.lastHour / 10 * 10 == GpsTimeSync.lastHour)
                mData[11] = (GpsTimeSync.lastHour / 10) << 4;
            else
                mData[11] = ((GpsTimeSync.lastHour / 10) << 4) | GpsTimeSync.lastHour % 10;

        }
        // The blink flag is bit temp12 (0x80) of position 14: set on even seconds, cleared on odd.
        if (GpsTimeSync.lastSecond % 2 == 0) {//冒号一秒闪烁一次， 闪烁显示(ø)， 不闪烁显示( )。
            mData[14] |= temp12;
        } else {
            mData[14] &= ~temp12;
        }

        // EQ zone bits in position 13: zone 1→temp10, 2→temp11, 4→temp9, 5→temp7, 7→temp8. Other
        // zones set none.
        switch (EqState.activeZone) {
            case 1:
                mData[13] |= temp10;
                break;

            case 2:
                mData[13] |= temp11;
                break;

            case 4:
                mData[13] |= temp9;
                break;

            case 5:
                mData[13] |= temp7;
                break;

            case 7:
                mData[13] |= temp8;
                break;

            default:
                break;
        }

        // XOR checksum over bytes 1..15
        int Check = 0;
        for (int i = 0; i < 15; i++) {
            Check = Check ^ mData[i + 1];
        }
        // Every byte folded in is at most 0xFF, so the mask just keeps the 8-bit XOR result.
        mData[16] = Check & 0xff;
        CanSender.sendMcuData(mData);
    }

    /**
     * Follows the same layout and sources as sendTimeFrame. sendActiveFrame selects between the
     * two by DataState.mcuOn.
     */
    public static void sendTimeFrameAlt() {
        //时间，时钟格式及Flag

        int j = 0;
        int[] mData = new int[17];
        mData[j++] = 0xE3;
        mData[j++] = temp1;
        mData[j++] = 0x20;
        mData[j++] = 0x20;
        mData[j++] = 0x20;
        mData[j++] = 0x20;
        mData[j++] = 0x20;
        mData[j++] = 0x20;
        mData[j++] = 0x20;
        mData[j++] = 0x00;
        mData[j++] = 0x00;
        mData[j++] = 0x00;
        mData[j++] = 0x00;
        mData[j++] = 0x00;
        mData[j++] = 0x00;
        mData[j++] = 0x00;
        mData[j++] = 0x00;

        if (GpsTimeSync.lastMinute / 10 * 10 == GpsTimeSync.lastMinute)
            mData[10] = (GpsTimeSync.lastMinute / 10) << 4;
        else
            mData[10] = ((GpsTimeSync.lastMinute / 10) << 4) | GpsTimeSync.lastMinute % 10;

        if (!DateFormat.is24HourFormat(App.getInstance())) {
            int mHour = GpsTimeSync.lastHour % 12;    //按12小时格式显示
            if (mHour / 10 * 10 == mHour)
                mData[11] = (mHour / 10) << 4;
            else
                mData[11] = ((mHour / 10) << 4) | mHour % 10;

        } else {
            if (GpsTimeSync.lastHour / 10 * 10 == GpsTimeSync.lastHour)
                mData[11] = (GpsTimeSync.lastHour / 10) << 4;
            else
                mData[11] = ((GpsTimeSync.lastHour / 10) << 4) | GpsTimeSync.lastHour % 10;

        }
        if (GpsTimeSync.lastSecond % 2 == 0) {//冒号一秒闪烁一次， 闪烁显示(ø)， 不闪烁显示( )。
            mData[14] |= temp12;
        } else {
            mData[14] &= ~temp12;
        }

        switch (EqState.activeZone) {
            case 1:
                mData[13] |= temp10;
                break;

            case 2:
                mData[13] |= temp11;
                break;

            case 4:
                mData[13] |= temp9;
                break;

            case 5:
                mData[13] |= temp7;
                break;

            case 7:
                mData[13] |= temp8;
                break;

            default:
                break;
        }

        // XOR checksum over bytes 1..15
        int Check = 0;
        for (int i = 0; i < 15; i++) {
            Check = Check ^ mData[i + 1];
        }
        mData[16] = Check & 0xff;
        CanSender.sendMcuData(mData);

    }

    /**
     * Volume/info frame sent while count is counting down. It shows "MUTE" or "VOL:nn" alongside
     * the clock, blink and EQ bits.
     */
    public static void sendInfoFrame() {
        //发送音量和时间

        int[] mData = {0xE3, temp2, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

        int volume;
        // When loopIndex is 1 the short-circuit skips reading the volume, and the mute text is
        // used. Otherwise a zero filteredValue also shows MUTE.
        if (EqState.loopIndex == 1 ||
                (volume = EqState.filteredValue) == 0) {
            mData[3] = 'M';
            mData[4] = 'U';
            mData[5] = 'T';
            mData[6] = 'E';

        } else {

            mData[2] = 0x20;
            mData[3] = 'V';
            mData[4] = 'O';
            mData[5] = 'L';
            mData[6] = ':';
            // A single-digit volume gets a leading space: volume 5 gives ' ', '5', and volume 42
            // gives '4', '2'.
            mData[7] = volume / 10 == 0 ? volume / 10 + 0x20
                    : volume / 10 + '0';
            mData[8] = volume % 10 + '0';
        }
        if (GpsTimeSync.lastMinute / 10 * 10 == GpsTimeSync.lastMinute)
            mData[10] = (GpsTimeSync.lastMinute / 10) << 4;
        else
            mData[10] = ((GpsTimeSync.lastMinute / 10) << 4) | GpsTimeSync.lastMinute % 10;

        if (!DateFormat.is24HourFormat(App.getInstance())) {
            int mHour = GpsTimeSync.lastHour % 12;    //按12小时格式显示
            if (mHour / 10 * 10 == mHour)
                mData[11] = (mHour / 10) << 4;
            else
                mData[11] = ((mHour / 10) << 4) | mHour % 10;

        } else {
            if (GpsTimeSync.lastHour / 10 * 10 == GpsTimeSync.lastHour)
                mData[11] = (GpsTimeSync.lastHour / 10) << 4;
            else
                mData[11] = ((GpsTimeSync.lastHour / 10) << 4) | GpsTimeSync.lastHour % 10;

        }
        if (GpsTimeSync.lastSecond % 2 == 0) {//冒号一秒闪烁一次， 闪烁显示(ø)， 不闪烁显示( )。
            mData[14] |= temp12;
        } else {
            mData[14] &= ~temp12;
        }

        switch (EqState.activeZone) {
            case 1:
                mData[13] |= temp10;
                break;

            case 2:
                mData[13] |= temp11;
                break;

            case 4:
                mData[13] |= temp9;
                break;

            case 5:
                mData[13] |= temp7;
                break;

            case 7:
                mData[13] |= temp8;
                break;

            default:
                break;
        }

        // XOR checksum over bytes 1..15
        int Check = 0;
        for (int i = 0; i < 15; i++) {
            Check = Check ^ mData[i + 1];
        }
        mData[16] = Check & 0xff;
        CanSender.sendMcuData(mData);
    }

    /**
     * Picks the time frame builder from DataState.mcuOn: non-zero uses sendTimeFrameAlt, zero uses
     * sendTimeFrame.
     */
    public static void sendActiveFrame() {
        if (DataState.mcuOn != 0) {
            sendTimeFrameAlt();
        } else {
            sendTimeFrame();
        }
    }


    /**
     * Builds the source/mode frame, whose text area and state bits depend on
     * DataState.currentAppId. Clock, blink, EQ bits and checksum are then filled as in the other
     * builders.
     */
    public static void sendModeFrame() {
        int i = 0;
        int j = 0;
        int[] mData = new int[17];
        mData[j++] = 0xE3;
        mData[j++] = temp2;
        mData[j++] = 0x20;
        mData[j++] = 0x20;
        mData[j++] = 0x20;
        mData[j++] = 0x20;
        mData[j++] = 0x20;
        mData[j++] = 0x20;
        mData[j++] = 0x20;
        mData[j++] = 0x00;
        mData[j++] = 0x00;
        mData[j++] = 0x00;
        mData[j++] = 0x00;
        mData[j++] = 0x00;
        mData[j++] = 0x00;
        mData[j++] = 0x00;
        mData[j++] = 0x00;

        // Java matches case labels by value, so the default placed before cases 3, 4, 8 and 9
        // still applies only to ids with no label. Unmatched ids show "WELCOME".
        switch (DataState.currentAppId) {
            case 0:
                mData[4] = 'G';
                mData[5] = 'P';
                mData[6] = 'S';
                break;

            case 1:
                mData[2] = 'C';
                mData[3] = 'H';
                // Non-zero multiples of 6 show '6'. Otherwise the digit is the channel's low byte
                // modulo 6, so channel 7 shows '1'.
                if (RadioState.channel % 6 == 0 && RadioState.channel != 0) {
                    mData[4] = '6';
                } else {
                    mData[4] = (RadioState.channel & 0xFF) % 6 + '0';
                }

                // Bands 65536..65538 show the ten-thousands through tens digits with a blank
                // leading zero. For example, frequency 8750 shows ' ', '8', '7', '5'.
                if (RadioState.band - 65536 == 0 ||
                        1 == RadioState.band - 65536 || 2 == RadioState.band - 65536) {
                    mData[6] = RadioState.frequency / 10000 == 0 ? RadioState.frequency / 10000 + 0x20
                            : RadioState.frequency / 10000 + '0';

                    mData[7] = (RadioState.frequency % 10000) / 1000 + '0';
                    mData[8] = (RadioState.frequency % 1000) / 100 + '0';
                    mData[9] = (RadioState.frequency % 100) / 10 + '0';

                    //发送当前频段
                    mData[12] = (byte) ((temp5 + (RadioState.band - 65536 + 1)) & 0xFF);
                    // Position 12, set just above, is temp5 plus the band offset plus 1, so band
                    // 65537 gives 0x20 + 2 = 0x22. This band range also sets temp14 in position 14
                    // and temp16 in position 15.
                    mData[14] |= temp14;
                    mData[15] |= temp16;
                } else {
                    // Other bands show the thousands through units digits with a blank leading
                    // zero, so 1008 shows '1', '0', '0', '8'. Position 12 is instead computed from
                    // temp6 and band − 9.
                    mData[6] = RadioState.frequency % 10000 / 1000 == 0 ? RadioState.frequency % 10000 / 1000 + 0x20
                            : RadioState.frequency % 10000 / 1000 + '0';
                    mData[7] = (RadioState.frequency % 1000) / 100 + '0';
                    mData[8] = (RadioState.frequency % 100) / 10 + '0';
                    mData[9] = RadioState.frequency % 10 + '0';
                    //发送当前频段
                    mData[12] = (byte) ((temp6 + (RadioState.band - 10 + 1)) & 0xFF);

                    mData[15] |= temp15;
                }
                break;

            case 5:
                mData[3] = ' ';
                mData[4] = ' ';
                mData[5] = ' ';
                mData[6] = 'A';
                mData[7] = 'U';
                mData[8] = 'X';
                mData[9] = ' ';
                break;

            case 2:
                mData[5] = 'P';
                mData[6] = 'H';
                mData[7] = 'O';
                mData[8] = 'N';
                mData[9] = 'E';
                break;

            case 7:
                mData[4] = 'I';
                mData[5] = 'P';
                mData[6] = 'O';
                mData[7] = 'D';
                break;

            case 6:
                mData[5] = 'T';
                mData[6] = 'V';
                break;

            default:
                mData[3] = 'W';
                mData[4] = 'E';
                mData[5] = 'L';
                mData[6] = 'C';
                mData[7] = 'O';
                mData[8] = 'M';
                mData[9] = 'E';
                break;
            case 3:
                mData[3] = 'B';
                mData[5] = 'T';
                break;

            case 4:
                // Track digits, then minutes and seconds of MediaState.position. Minutes are not
                // wrapped at 60, so 754 s shows "1234".
                mData[2] = MediaState.track / 100 + '0';
                mData[3] = MediaState.track % 100 / 10 + '0';
                mData[4] = MediaState.track % 10 + '0';
                mData[5] = '-';

                mData[6] = MediaState.position / 60 / 10 + '0';
                mData[7] = MediaState.position / 60 % 10 + '0';
                mData[8] = MediaState.position % 60 / 10 + '0';
                mData[9] = MediaState.position % 60 % 10 + '0';

                // temp13 in position 14 marks a media frame. The blink bit 0x80 is applied later
                // and never collides with temp13 (0x40) or with ts, whose values stay within the
                // low four bits.
                mData[14] |= temp13;
                // While playing, temp3 is set in position 12 and the advancing ts value is OR-ed
                // into position 14. Play state 3 sets temp4 instead, and any other state sets
                // neither bit.
                if (MediaState.playState == 1) {
                    //播放图标动画
                    if (ts < 15) {
                        ts++;
                    } else {
                        ts = 0;
                    }
                    mData[12] |= temp3;
                    mData[14] |= ts;
                } else if (MediaState.playState == 3) {
                    mData[12] |= temp4;
                }
                break;

            case 8:
            case 9:
                // Same track and time layout as case 4, read from DataState. These ids always get
                // temp13 in position 14 and temp4 in position 12, whatever the play state.
                mData[2] = DataState.trackNumber / 100 + '0';
                mData[3] = DataState.trackNumber % 100 / 10 + '0';
                mData[4] = DataState.trackNumber % 10 + '0';
                mData[5] = '-';

                mData[6] = DataState.playSeconds / 60 / 10 + '0';
                mData[7] = DataState.playSeconds / 60 % 10 + '0';
                mData[8] = DataState.playSeconds % 60 / 10 + '0';
                mData[9] = DataState.playSeconds % 60 % 10 + '0';

                mData[14] |= temp13;
                mData[12] |= temp4;
                break;
        }

        if (GpsTimeSync.lastMinute / 10 * 10 == GpsTimeSync.lastMinute)
            mData[10] = (GpsTimeSync.lastMinute / 10) << 4;
        else
            mData[10] = ((GpsTimeSync.lastMinute / 10) << 4) | GpsTimeSync.lastMinute % 10;

        if (!DateFormat.is24HourFormat(App.getInstance())) {
            int mHour = GpsTimeSync.lastHour % 12;    //按12小时格式显示
            if (mHour / 10 * 10 == mHour)
                mData[11] = (mHour / 10) << 4;
            else
                mData[11] = ((mHour / 10) << 4) | mHour % 10;

        } else {
            if (GpsTimeSync.lastHour / 10 * 10 == GpsTimeSync.lastHour)
                mData[11] = (GpsTimeSync.lastHour / 10) << 4;
            else
                mData[11] = ((GpsTimeSync.lastHour / 10) << 4) | GpsTimeSync.lastHour % 10;

        }
        if (GpsTimeSync.lastSecond % 2 == 0) {//冒号一秒闪烁一次， 闪烁显示(ø)， 不闪烁显示( )。
            mData[14] |= temp12;
        } else {
            mData[14] &= ~temp12;
        }

        switch (EqState.activeZone) {
            case 1:
                mData[13] |= temp10;
                break;

            case 2:
                mData[13] |= temp11;
                break;

            case 4:
                mData[13] |= temp9;
                break;

            case 5:
                mData[13] |= temp7;
                break;

            case 7:
                mData[13] |= temp8;
                break;

            default:
                break;
        }

        // XOR checksum over bytes 1..15
        byte Check = 0;
        // The running XOR is held in a byte, and the & 0xff below turns it back into a 0..255
        // value. This gives the same result as the int checksums in the other builders.
        for (i = 0; i < 15; i++) {
            Check = (byte) (Check ^ mData[i + 1]);
        }
        mData[16] = Check & 0xff;
        CanSender.sendMcuData(mData);

    }
}

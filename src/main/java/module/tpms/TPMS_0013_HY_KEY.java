/*
 * Drives a tire pressure module over a serial link. Commands go out as checksummed frames through
 * sendPacket. onReceive gathers incoming bytes in DATA, checks each frame's checksum and passes it
 * to dispatchFrame, which picks the status, pressure or per-tire parser by command byte. The
 * parsers store values in this object's arrays or in DataTpms.DATA and push each change through
 * ModuleCallbackList under an id, and register replays those ids to a new listener. The parsers
 * read straight from DATA, so they run inside onReceive, before the leftover bytes are moved down.
 */
package module.tpms;

import app.ToolkitApp;
import app.ObjApp;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import util.JumpPage;
import util.IReceiver;
import util.TimeLock;
import util.Print;
import util.ModuleCallbackList;
import dev.DataDev;

public class TPMS_0013_HY_KEY extends TpmsBase implements IReceiver {
    public static int mDelay = 5;
    /**
     * Receive buffer: bytes 0 to mIndex-1 hold input not yet consumed. Frames are parsed in place,
     * and the leftover is moved back to offset 0 after each chunk.
     */
    public final byte[] DATA = new byte[1024];
    /**
     * Position where the scan for the next header resumes within DATA; it is set back to 0
     * whenever the leftover is moved down.
     */
    public int mStart = 0;
    /**
     * Count of valid bytes in DATA, which is also the offset where the next chunk is copied.
     */
    public int mIndex = 0;
    /**
     * Zero when no frame is pending; otherwise the checksum index of an incomplete frame that
     * starts at offset 0.
     */
    public int mEnd = 0;
    /**
     * Each array has five slots, but the parsers fill only 0 to 3, except TirePresure, which uses
     * 1 to 4.
     */
    public final int[] TirePresure = new int[5];
    public final int[] TireState = new int[5];
    public final int[] TireALARM = new int[5];
    public final int[] TireDATA = new int[5];
    public final int[] TIRE_ALARM_B = new int[5];
    public final int[] TIRE_LOW_FLAG = new int[5];
    public final int[] TIRE_HIGHT_FLAG = new int[5];
    public final int[] TIRE_SENSOR_FLAG = new int[5];
    public final int[] TIRE_WARN_FLAG = new int[5];
    /**
     * Must be 1 for launchTireAppIfAlarm to open the tire app; register replays it under id 18.
     */
    public int mEnable = 1;
    public TimeLock mTimeout = new TimeLock();
    public final Runnable mRunnable = new Runnable() {
        public void run() {
            // mDelay is static, so all instances share one countdown. Starting from 5, the first
            // run sends nothing, the next four send 0x71 with 3, 2, 1 and 0, and then the count
            // restarts at 5.
            TPMS_0013_HY_KEY.tickDelay();
            if (TPMS_0013_HY_KEY.getDelay() < 4) {
                TPMS_0013_HY_KEY.sendCommand(TPMS_0013_HY_KEY.this,113, new int[]{TPMS_0013_HY_KEY.getDelay()});
                ObjApp.getMsgView().msg(" ** sendCmd(0x71,mDelay) TICK  mDelay= " + TPMS_0013_HY_KEY.getDelay());
                if (TPMS_0013_HY_KEY.getDelay() == 0) {
                    TPMS_0013_HY_KEY.setDelay(5);
                }
            }
        }
    };

    public static int getDelay() {
        return mDelay;
    }

    /**
     * Returns its argument unchanged.
     */
    public static int setDelay(int delay) {
        mDelay = delay;
        return delay;
    }

    /**
     * Returns the value before the decrement; the runnable ignores that value and reads getDelay
     * afterwards.
     */
    public static int tickDelay() {
        return mDelay--;
    }

    /**
     * Delegates to the given instance's sendPacket, so the static countdown code can reach that
     * object's serial output.
     */
    public static void sendCommand(TPMS_0013_HY_KEY handler, int cmd, int[] params) {
        handler.sendPacket(cmd, params);
    }

    @Override
    public void in() {
        // This sends command 0x21 once at start; incoming frames with that command go to
        // parseStatusFrame.
        cmd(1, null, null, null);
    }

    @Override
    public void out() {
        // Detaches this object as the receiver of the TPMS serial thread.
        DataDev.SERIAL_THREAD_TPMS.setReceiver(null);
    }

    public String toHex(byte n) {
        String[] digits = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};
        // The masks keep both indexes in 0 to 15 even for negative bytes; for example, -1 gives
        // "FF".
        return digits[(0xFF & (n & 0xF0)) >> 4] + digits[0xFF & (n & 0xF)];
    }

    /**
     * offset points at the command byte and length counts it, so the offset+1 and length-1 passed
     * on skip that byte. The callers pass this.DATA, and the parsers read the field directly.
     */
    public final void dispatchFrame(byte[] data, int offset, int length) {
        // The timeout restarts for every frame that passed its checksum, including commands that
        // are otherwise ignored.
        mTimeout.reset();
        switch (data[offset]) {
            default:
                return;
            // -1 is 0xFF as a signed byte; 33, 65, 97 and 113 are 0x21, 0x41, 0x61 and 0x71.
            case -1:
                // Command 0xFF carries one byte, which is stored in slot 20 and replayed by
                // register.
                DataTpms.DATA[20] = DATA[(1 + offset)] & 0xFF;
                ModuleCallbackList.update(DataTpms.MCLS,20,DataTpms.DATA[20]);
                return;
            case 33:
                parseStatusFrame(offset + 1, length - 1);
                return;
            // Replies to both 0x41 and 0x61 carry pressure; cmd cases 4 and 6 send these same
            // command bytes.
            case 65:
            case 97:
                parsePressureFrame(offset + 1, length - 1);
                return;
            case 113:
                parseTireData(offset + 1, length - 1);
                return;
        }
    }

    public final void sendPacket(int cmd, int... params) {
        // A frame is 5 header bytes, the arguments and one checksum byte, and each argument is cut
        // to its low byte. For example, sendPacket(33, 0) builds 7 bytes: AA B1 A1 07 21 00 24.
        int frameLength = 1 + (5 + params.length);
        // frame[3] holds the whole length including the checksum, the same way onReceive reads
        // byte 3 of incoming frames.
        byte[] frame = new byte[frameLength];
        // The outgoing header is AA B1 A1, while onReceive matches incoming frames on AA followed
        // directly by A1.
        frame[0] = -86;
        frame[1] = -79;
        frame[2] = -95;
        frame[3] = (byte)(frameLength & 0xFF);
        frame[4] = (byte)(cmd & 0xFF);
        for (int j = 0; ; j++)
        {
            if (j >= params.length) {
                // last byte is the sum of all preceding bytes
                frame[(-1 + frame.length)] = 0;
                for (int k = 0; k < -1 + frame.length; k++)
                    frame[(-1 + frame.length)] = ((byte)(frame[(-1 + frame.length)] + frame[k]));
                break;
            }
            frame[(5 + j)] = ((byte)params[j]);
        }
        StringBuffer localStringBuffer = new StringBuffer();
        for (int m = 0; m < frameLength; m++)
            localStringBuffer.append(toHex((byte)(frame[m] & 0xFF)) + "  ");
        localStringBuffer.append("\n");
        // Written to the TPMS serial device, then logged in hex.
        DataDev.SERIAL_TPMS.write(frame);
        Print.hex(frame, 0, frameLength);
    }

    @Override
    public void cmd(int cmd, int[] ints, float[] floats, String[] strings) {
        // Each case sends only when ints holds enough values for it; otherwise nothing goes out.
        switch(cmd) {
            case 0:
                if (ints != null && ints.length > 0) {
                    // This is the same command 0x71 the runnable sends with its countdown value; a
                    // reply with 0x71 goes to parseTireData.
                    sendPacket(113, ints[0]);
                }
                break;
            case 1:
                sendPacket(33, 0);
                break;
            case 2:
                if (ints != null && ints.length > 1) {
                    // The second value goes out divided by ten (250 becomes 25), while case 3
                    // sends both values unchanged under the same command.
                    sendPacket(49, ints[0], (ints[1] / 10));
                }
                break;
            case 3:
                if (ints != null && ints.length > 1) {
                    sendPacket(49, new int[]{ints[0], ints[1]});
                }
                break;
            case 4:
                if (ints != null && ints.length > 0) {
                    sendPacket(65, new int[]{ints[0]});
                }
                break;
            case 5:
                if (ints != null && ints.length > 2) {
                    // The three values go out under 0x51, and sendPacket cuts each one to a byte.
                    sendPacket(81, new int[]{ints[0], ints[1], ints[2]});
                }
                break;
            case 6:
                if (ints != null && ints.length > 0) {
                    sendPacket(97, new int[]{ints[0]});
                }
                break;
            case 7:
                if (intsOk(ints,1)) {
                    // counter must be 1 before a tire alarm can open the tire app.
                    DataTpms.mTpmsWarnning = ints[0];
                }
                break;
            case 8:
                // Commands 0x11 and 0x81 always carry a single zero byte.
                sendPacket(17, new int[]{0});
                break;
            case 9:
                sendPacket(129, new int[]{0});
                break;
        }
    }

    public void parseTireData(int offset, int length) {
        // Only tires 0 to 3 are handled; any other index drops the frame.
        int i = 0xFF & DATA[offset];
        if ((i == 0) || (i == 1) || (i == 2) || (i == 3))
        {
            // Same value as i; it indexes the per-tire arrays and is the first value in each
            // update below.
            int tire = DATA[offset] & 0xFF;
            // This is a 10-bit value: the low two bits of the third byte sit above the second
            // byte. For example, 0x34 and 0x01 give 0x134 = 308.
            int k = (3 & DATA[(offset + 2)]) << 8 | 0xFF & DATA[(offset + 1)];
            ObjApp.getMsgView().msg("tire = " + tire + "  DATA = " + (DATA[(offset + 1)] & 3) + "  " + (DATA[(offset + 2)] & 0xFF));
            // The raw value, the state and the six flags go out under ids 6 to 13, the same ids
            // register replays.
            TireDATA[tire] = k;
            ModuleCallbackList.update(DataTpms.MCLS, 6, tire, TireDATA[tire]);
            // The byte at offset+3 is stored whole as the state.
            int state = 0xFF & DATA[(offset + 3)];
            TireState[tire] = state;
            ModuleCallbackList.update(DataTpms.MCLS, 7, tire, state);
            // Shift binds tighter than &, so each of these lines reads one bit of the flag byte:
            // bit 0 is low, 1 is alarm B, 2 is high, 3 is sensor, 4 is alarm and 5 is warn.
            int alarm = 1 & DATA[(offset + 4)] >> 4;
            TireALARM[tire] = alarm;
            ModuleCallbackList.update(DataTpms.MCLS, 8, tire, alarm);
            int warn = 1 & DATA[(offset + 4)] >> 5;
            TIRE_WARN_FLAG[tire] = warn;
            ModuleCallbackList.update(DataTpms.MCLS, 13, tire, TIRE_WARN_FLAG[tire]);
            int alarmB = 1 & DATA[(offset + 4)] >> 1;
            TIRE_ALARM_B[tire] = alarmB;
            ModuleCallbackList.update(DataTpms.MCLS, 9, tire, TIRE_ALARM_B[tire]);
            int low = 1 & DATA[(offset + 4)];
            TIRE_LOW_FLAG[tire] = low;
            ModuleCallbackList.update(DataTpms.MCLS, 10, tire, TIRE_LOW_FLAG[tire]);
            int high = 1 & DATA[(offset + 4)] >> 2;
            TIRE_HIGHT_FLAG[tire] = high;
            ModuleCallbackList.update(DataTpms.MCLS, 11, tire, TIRE_HIGHT_FLAG[tire]);
            int sensor = 1 & DATA[(offset + 4)] >> 3;
            TIRE_SENSOR_FLAG[tire] = sensor;
            ModuleCallbackList.update(DataTpms.MCLS, 12, tire, TIRE_SENSOR_FLAG[tire]);
            // Any of bits 7, 4, 3, 2 or 1 can open the tire app, since the check only ORs them;
            // bits 0 and 5 cannot.
            int bit7 = 1 & DATA[(offset + 4)] >> 7;
            int alarmBit = 1 & DATA[(offset + 4)] >> 4;
            int sensorBit = 1 & DATA[(offset + 4)] >> 3;
            int highBit = 1 & DATA[(offset + 4)] >> 2;
            int alarmBBit = 1 & DATA[(offset + 4)] >> 1;
            launchTireAppIfAlarm(bit7, alarmBit, sensorBit, highBit, alarmBBit);
        }
    }

    public void parsePressureFrame(int offset, int length)
    {
        // Wire tires 0 to 3 land in TirePresure[1] to [4], so slot 0 stays unused; an index of 4
        // or more is dropped.
        int tire = 1 + (0xFF & DATA[offset]);
        if (tire >= TirePresure.length) {
            return;
        }
        // The pressure is a little-endian 16-bit value; for example, 0x10 and 0x01 give 272.
        int pressure = (0xFF & DATA[(offset + 1)]) | (0xFF & DATA[(offset + 2)]) << 8;
        TirePresure[tire] = pressure;
        // Pushed with the shifted index, so listeners see tires 1 to 4 here but 0 to 3 from
        // parseTireData.
        ModuleCallbackList.update(DataTpms.MCLS, 5, tire, pressure);
        ObjApp.getMsgView().msg(" ** tire = " + tire + " **  value = " + pressure);
    }

    public void parseStatusFrame(int offset, int length)
    {
        // Only sub-type 0 carries data; other status frames are ignored.
        if (DATA[offset] == 0)
        {
            // cmd case 2 divides by ten before sending, so a value set as 250 goes out as 25,
            // comes back as 25 in this frame and is stored as 250 again.
            DataTpms.DATA[4] = (0xFF & DATA[(offset + 3)]);
            // This log runs before slots 2 and 3 are updated, so it shows their previous values.
            ObjApp.getMsgView().msg(" ** Send = " + DataTpms.DATA[4] + "  " + DataTpms.DATA[2] + "  " + DataTpms.DATA[3]);
            ModuleCallbackList.update(DataTpms.MCLS,4, DataTpms.DATA[4]);
            // Slots 2 and 3 hold the received bytes times ten; for example, 25 becomes 250.
            DataTpms.DATA[2] = ((0xFF & DATA[(offset + 1)]) * 10);
            ModuleCallbackList.update(DataTpms.MCLS,2, DataTpms.DATA[2]);
            DataTpms.DATA[3] = ((0xFF & DATA[(offset + 2)]) * 10);
            ObjApp.getMsgView().msg(" 000 DataTpms.DATA[U_LOW_PRESSURE_STATE] = " + DataTpms.DATA[3]);
            ModuleCallbackList.update(DataTpms.MCLS, 3, DataTpms.DATA[3]);
        }
    }


    public void launchTireAppIfAlarm(int bit7Flag, int alarmFlag, int sensorFlag, int highFlag, int alarmBFlag) {
        // The app opens only while mEnable is 1 and counter is 1, at least one flag is set, and it
        // is not already the top package.
        if (mEnable == 1 && DataTpms.mTpmsWarnning == 1
                && (bit7Flag == 1 || alarmFlag == 1 || sensorFlag == 1 || highFlag == 1 || alarmBFlag == 1)
                && !JumpPage.isAppTop("com.valdetra.tire")) {
            JumpPage.activityByIntentName("com.valdetra.tire");
        }
    }

    @Override
    public void onReceive(byte[] bytes)
    {
        if ((bytes != null) && (bytes.length > 0))
        {
            // A chunk that would run past 1024 bytes discards everything buffered, including a
            // partial frame that is still waiting for its checksum.
            if (this.mIndex + bytes.length > 1024)
            {
                this.mIndex = 0;
                this.mStart = 0;
                this.mEnd = 0;
            }
            // Appends the chunk after the bytes left over from earlier calls.
            System.arraycopy(bytes, 0, this.DATA, this.mIndex, bytes.length);
            this.mIndex = (bytes.length + this.mIndex);
            // a frame at the start of the buffer was waiting for its checksum byte
            if (this.mEnd != 0)
            {
                // The checksum byte has not arrived yet, so the partial frame is kept until more
                // input comes.
                if (this.mEnd >= this.mIndex)
                    return;
                // Compaction in an earlier call moved the pending frame to offset 0, so the sum
                // starts there.
                int sum = this.DATA[0];
                for (int i = 1; i < this.mEnd; i++)
                    sum = (byte)(sum + this.DATA[i]);
                if (sum == this.DATA[this.mEnd])
                {
                    // The header is at offset 0, so the command sits at offset 4, and the length
                    // mEnd-4 covers the command and data without the checksum.
                    dispatchFrame(this.DATA, 4, -4 + this.mEnd);
                    this.mStart = (1 + this.mEnd);
                }
                else
                    this.mStart = 3;
                // Cleared so the scan below can set it again for a new partial frame.
                this.mEnd = 0;
            }
            // Reading a header needs bytes j to j+3, so scanning stops three bytes short of the
            // end.
            int scanEnd = this.mIndex - 3;
            int j;
            for (; ; )
            {
                j = this.mStart;
                if (j >= scanEnd)
                    break;
                // A frame starts with 0xAA 0xA1. Byte 3 holds the total frame length including the
                // trailing checksum, and byte 4 holds the command. For example, a length of 7 at j
                // = 10 puts the checksum at 16, and dispatchFrame gets offset 14 and length 2: the
                // command and one data byte.
                if ((this.DATA[j] == -86) && (this.DATA[(j + 1)] == -95))
                {
                    // mEnd first holds the length byte. A length of 0 cannot describe a frame, so
                    // the scan skips ahead.
                    this.mEnd = (255 & this.DATA[(j + 3)]);
                    if (this.mEnd == 0)
                    {
                        this.mStart = (3 + this.mStart);
                        continue;
                    }
                    // Turns the length into the absolute checksum index j + length - 1; a length
                    // of 7 at j = 10 gives 16.
                    this.mEnd += j - 1;
                    if (this.mEnd >= this.mIndex)
                    {
                        // incomplete frame: keep the checksum position relative to the frame start
                        this.mEnd -= j;
                        // j still points at the frame start, so the compaction below moves the
                        // frame to offset 0, where the relative index becomes exact.
                        break;
                    }
                    int sum = this.DATA[j];
                    for (int m = j + 1; m < this.mEnd; m++)
                        sum = (byte)(sum + this.DATA[m]);
                    ObjApp.getMsgView().msg("checksum :" + sum + " ,  DATA[mChecksumIndex] : " + this.DATA[this.mEnd]);
                    // Both sides are sign-extended bytes, so the sum is cut to a byte at every
                    // step to let equal values compare equal.
                    if (sum == this.DATA[this.mEnd])
                    {
                        dispatchFrame(this.DATA, j + 4, -j + this.mEnd - 4);
                        // The increment at the bottom of the loop moves one further: past the
                        // checksum on success, or three bytes past the header start on failure.
                        this.mStart = this.mEnd;
                    }
                    else
                        this.mStart = (2 + this.mStart);
                    this.mEnd = 0;
                }
                this.mStart = (1 + this.mStart);
            }
            // move the unprocessed bytes to the start of the buffer
            if (j != 0)
            {
                // Everything before j was consumed or rejected. A partial frame, or up to three
                // bytes too short to hold a header, starts at j and is kept for the next chunk.
                this.mIndex -= j;
                if (this.mIndex != 0)
                    System.arraycopy(this.DATA, j, this.DATA, 0, this.mIndex);
                this.mStart = 0;
            }
            return;
        }
        // Null or empty input parses nothing and only pauses the calling thread for 100 ms.
        ToolkitApp.threadSleep(100L);
    }

    @Override
    public void register(IModuleCallback request, int cmd, int id) {
        // Replays the current values to a new request; per-tire values go out as (tire, value)
        // pairs.
        switch(cmd) {
            case 2:
            case 3:
            case 4:
                // Slots 2 to 4 are filled by parseStatusFrame.
                ModuleCallbackList.update(request, cmd, DataTpms.DATA[cmd]);
                break;
            case 5:
                // Pressure uses indexes 1 to 4 to match the shift in parsePressureFrame; the other
                // per-tire arrays use 0 to 3.
                for(int i = 1; i < 5; i++) {
                    ModuleCallbackList.update(request, cmd, i, this.TirePresure[i]);
                }
                break;
            case 6:
                for(int i = 0; i < 4; i++) {
                    ModuleCallbackList.update(request, cmd, i, this.TireDATA[i]);
                }
                break;
            case 7:
                for(int i = 0; i < 4; i++) {
                    ModuleCallbackList.update(request, cmd, i, this.TireState[i]);
                }
                break;
            case 8:
                for(int i = 0; i < 4; i++) {
                    ModuleCallbackList.update(request, cmd, i, this.TireALARM[i]);
                }
                break;
            case 9:
                for(int i = 0; i < 4; i++) {
                    ModuleCallbackList.update(request, cmd, i, this.TIRE_ALARM_B[i]);
                }
                break;
            case 10:
                for(int i = 0; i < 4; i++) {
                    ModuleCallbackList.update(request, cmd, i, this.TIRE_LOW_FLAG[i]);
                }
                break;
            case 11:
                for(int i = 0; i < 4; i++) {
                    ModuleCallbackList.update(request, cmd, i, this.TIRE_HIGHT_FLAG[i]);
                }
                break;
            case 12:
                for(int i = 0; i < 4; i++) {
                    ModuleCallbackList.update(request, cmd, i, this.TIRE_SENSOR_FLAG[i]);
                }
                break;
            case 13:
                for(int i = 0; i < 4; i++) {
                    ModuleCallbackList.update(request, cmd, i, this.TIRE_WARN_FLAG[i]);
                }
                break;
            // Ids 1, 14 to 17, 19 and any others send nothing.
            case 18:
                ModuleCallbackList.update(request, cmd, this.mEnable);
                break;
            case 20:
                ModuleCallbackList.update(request, cmd, DataTpms.DATA[cmd]);
                break;
        }
    }

    /**
     * Returns null for every query; values reach listeners only through register and the update
     * pushes.
     */
    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings)
    {
        return null;
    }

    /**
     * register stores nothing in this class, so there is nothing to release here.
     */
    @Override
    public void unregister(IModuleCallback request, int cmd) {
    }
}

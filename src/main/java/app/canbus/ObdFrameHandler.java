/*
 * Receives a byte stream from the CAN bus serial link and cuts it into checksummed frames that
 * start with 0x2E. Each good frame is acknowledged by writing 0xFF back and then decoded by its
 * command byte. Decoded values go out as numbered parameters through CanbusFactory, as key events
 * through CanbusKeys, as radar and steering readings through HandlerMain, and as page jumps to or
 * from the aux screen. onReceive owns the reassembly state in rxBuffer, rxLength, frameStart and
 * frameEnd, and hands parseFrame the offset of each frame's command byte. onInit hooks an app-id
 * watcher that tells the MCU when app 5 is entered or left, and onRelease removes the hooks.
 */
package app.canbus;

import module.canbus.DataCanbus;
import android.os.SystemProperties;

import util.JumpPage;
import util.IReceiver;
import util.Print;
import util.ModuleCallbackList;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.DataApp;
import app.ToolkitApp;
import app.ObjApp;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import dev.DataDev;
import dev.ToolkitDev;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import module.bt.DataBt;
import util.log.LogType;

public class ObdFrameHandler extends BaseModule implements IReceiver
{
    /**
     * Static and shared by every instance; starting at 255 means the first app-id notification
     * with any other id runs the comparison branch in modeWatcher.
     */
    public static int lastSourceMode = 255; //保存最后一次的模式

    //保存控制键的转换
    //按键对应关系
    public int[][] codeTable = {
            {0x01, 7},
            {0x02, 8},
            {0x03, 4},
            {0x04, 3},
            {0x05, 18},
            {0x06, 12},
            {0x07, 2},
            {0x08, 13},
            {0x09, 1},
            {0x0A, 40},
            {0x0B, 41},
            {0x0C, 42},
            {0x0D, 43},
            {0x0E, 44},
            {0x0F, 45},
            {0x10, 46},
            {0x11, 47},
            {0x29, 30},
            {0x2A, 31},
            {0x2B, 32},
            {0x2C, 33},
            {0x2D, 34},
            {0x2E, 35},
            {0x2F, 29},
            {0x30, 54},
            {0x31, 24},
            {0x32, 5},
            {0x33, 18},
            {0x34, 1},
            {0x35, 6},
            {0x46, 55},
    };
    /**
     * Key number of the most recent 0x20 frame; it is set before the table search and then selects
     * the switch case.
     */
    public    int ctrlState = 0;
    /**
     * Row in codeTable of the last matched key, or 0xFF for none; it survives between frames so a
     * release frame can release the key matched on press, after which it is reset to 0xFF.
     */
    public int matchedIndex = 0xFF;

    //包解析缓存相关
    public final byte[] rxBuffer = new byte[1024];
    /**
     * Number of valid bytes in rxBuffer, counted from index 0.
     */
    public int rxLength = 0;
    /**
     * Index where the next header scan begins; reset to 0 after each compaction.
     */
    public int frameStart = 0;
    /**
     * 0 when no frame is pending; otherwise the checksum index of a frame whose 0x2E header was
     * moved to index 0 because its bytes had not all arrived.
     */
    public int frameEnd = 0;
    /**
     * Last status byte seen in a 0x12 frame, so only changes trigger page or key actions.
     */
    public int lastStatus = 0;
    /**
     * Last bit 0 of byte 3 in a 0x24 frame, so only edges trigger page jumps.
     */
    public int lastAuxState = 0;

    //模式切换时通知MCU
    public Runnable modeWatcher = new Runnable()
    {
        @Override
        public void run()
        {
            // Runs on each NE_APP_ID notification and acts only when the app id differs from the
            // one stored last time.
            int appId = DataMain.sAppId;
            if (ObdFrameHandler.lastSourceMode != appId)
            {
                // Entering app 5 writes 1 to the MCU, and leaving it writes 0; switches between
                // two other apps write nothing.
                if(appId == 5) {
                    ToolkitDev.writeMcu(0xE3, 0x82, 1, 1);
                }else if (ObdFrameHandler.lastSourceMode == 5) {
                    ToolkitDev.writeMcu(0xE3, 0x82, 1, 0);
                }
                ObdFrameHandler.lastSourceMode = DataMain.sAppId;
            }
        }
    };

    @Override
    public void onInit()
    {
        // Each hook added here is removed again in onRelease, so the two methods must stay paired.
        EventMain.NE_ACC_ON.addNotify(CommandPackets.repeatStartTask, 1);
        EventMain.NE_APP_ID.addNotify(modeWatcher, 1);

        this.settings.packageNames = new String[] {"com.valdetra.canbus"};
        this.settings.initFlag = 1;
        this.settings.loadFlag = 1;
        this.settings.retryCount = 0;
        this.settings.keepAlive = 1;
    }

    /**
     * data[offset] is the command byte and data[offset + 1] the length byte, with the payload
     * starting at data[offset + 2]; length counts the command byte, the length byte and the
     * payload.
     */
    @Override
    public void parseFrame(byte[] data, int offset, int length)
    {
        switch(data[offset + 0])
        {
            case 0x03:
                //有符号16位值，以1000为中心，每步5
                int angle = (data[offset + 2] << 8 & 0xFF00) | (data[offset + 3] & 0xFF);
                // For example, 0xFFFE gives 1000 - 2 * 5 = 990, and 0x0004 gives 4 * 5 + 1000 =
                // 1020.
                HandlerMain.tempOut((0x8000 & angle) != 0 ? 1000 - (65536 - angle) * 5 : angle * 5 + 1000);
                // Params 98 and 99 take the big-endian words in bytes 4-5 and 6-7; param 100 takes
                // bytes 8-9 wrapped in a one-element array.
                CanbusFactory.sendParam(98, (data[offset + 4] << 8 & 0xFF00) | (data[offset + 5] & 0xFF));
                CanbusFactory.sendParam(99, (data[offset + 6] << 8 & 0xFF00) | (data[offset + 7] & 0xFF));
                CanbusFactory.sendParamValues(100, new int[] {(data[offset + 8] << 8 & 0xFF00) | (data[offset + 9] & 0xFF)});
                break;

            case 0x12:
                // Acts only when byte 2 differs from the stored status, and stores the new value
                // before acting.
                if (this.lastStatus != data[offset + 2])
                {
                    this.lastStatus = data[offset + 2];
                    // A status of 1 opens the aux page unless app 5 is already current. A status
                    // of 0 while app 5 is current sends key 5 with state 0 and then 1, and sets
                    // app id 0. Other values are stored but do nothing.
                    if (this.lastStatus == 1)
                    {
                        if (DataMain.sAppId != 5) {
                            JumpPage.aux();
                        }
                    }
                    else if (this.lastStatus == 0)
                    {
                        if (DataMain.sAppId == 5)
                        {
                            //发送按键
                            CanbusKeys.sendKeyState(5, 0);
                            CanbusKeys.sendKeyState(5, 1);
                            DataMain.sCmd.appId(0);
                        }
                    }
                }
                break;

            case 0x20:
                int keyNo = data[offset + 2] & 0xFF; //按键
                int state = data[offset + 3] & 0xFF; //状态
                //匹配下表
                ctrlState = keyNo;
                // codeTable pairs each incoming key number in column 0 with the code sent to
                // CanbusKeys in column 1. The linear search leaves i at the matching row, or at
                // codeTable.length when the key is not listed.
                int i = 0;
                while (i < codeTable.length)
                {
                    if (ctrlState == codeTable[i][0])
                    {
                        if (ctrlState != 0)
                        {
                            // The search also runs on release frames. A release with a listed key
                            // number therefore overwrites matchedIndex with its own row, while an
                            // unlisted one keeps the row stored on press.
                            matchedIndex = i;
                        }
                        break;
                    }
                    i++;
                }
                switch (ctrlState)
                {
                    case 0x2A:
                        // For 0x2A and 0x29 the state byte is a repeat count. State 3 sends key 31
                        // with state 0 three times and then once with state 1, while state 0 sends
                        // only the final 1.
                        for (int j = 0; j < (state & 0xFF); j++)
                        {
                            CanbusKeys.sendKeyState(31, 0);
                        }
                        CanbusKeys.sendKeyState(31, 1);
                        break;
                    case 0x29:
                        for (int j = 0; j < (state & 0xFF); j++)
                        {
                            CanbusKeys.sendKeyState(30, 0);
                        }
                        CanbusKeys.sendKeyState(30, 1);
                        break;
                    case 0x05:
                        // Key 0x05 acts only on state 1 and sends both states at once. It sends
                        // key 26 when DataBt.sPhoneState is 3 or 5 and key 18 otherwise, so its
                        // codeTable row only affects matchedIndex.
                        if ((state & 0xFF) == 1)
                        {
                            int mode = DataBt.sPhoneState;
                            if ((mode == 3) || (mode == 5))
                            {
                                //发送按键
                                CanbusKeys.sendKeyState(26, 0);
                                CanbusKeys.sendKeyState(26, 1);
                            }
                            else
                            {
                                //发送按键
                                CanbusKeys.sendKeyState(18, 0);
                                CanbusKeys.sendKeyState(18, 1);
                            }
                        }
                        break;
                    default:
                        // For other keys, state 1 sends the mapped code with state 0 if the key
                        // was found. State 0 sends state 1 for the row held in matchedIndex and
                        // then clears it. Any other state does nothing.
                        if ((state & 0xFF) == 1)
                        {
                            if (i < codeTable.length)
                            {
                                //按下
                                CanbusKeys.sendKeyState(codeTable[i][1], 0);
                            }
                        }
                        else if ((state & 0xFF) == 0)
                        {
                            if ((matchedIndex < codeTable.length) && (matchedIndex != 0xFF))
                            {
                                //弹起
                                CanbusKeys.sendKeyState(codeTable[matchedIndex][1], 1);
                            }
                            //清除
                            matchedIndex = 0xFF;
                        }
                        break;
                }
                break;

            case 0x21:
                // Byte 2 is split into eight single-bit params, starting with bit 7, in this
                // order: 10, 11, 12, 53, 13, 14, 15, 16.
                CanbusFactory.sendParam(10, (data[offset + 2] >> 7) & 0x01);
                CanbusFactory.sendParam(11, (data[offset + 2] >> 6) & 0x01);
                CanbusFactory.sendParam(12, (data[offset + 2] >> 5) & 0x01);
                CanbusFactory.sendParam(53, (data[offset + 2] >> 4) & 0x01);
                CanbusFactory.sendParam(13, (data[offset + 2] >> 3) & 0x01);
                CanbusFactory.sendParam(14, (data[offset + 2] >> 2) & 0x01);
                CanbusFactory.sendParam(15, (data[offset + 2] >> 1) & 0x01);
                CanbusFactory.sendParam(16, (data[offset + 2] >> 0) & 0x01);

                // Byte 3 bits 7, 6 and 5 go to params 18, 19 and 20, and its low nibble goes to
                // param 21.
                CanbusFactory.sendParam(18, (data[offset + 3] >> 7) & 0x01);
                CanbusFactory.sendParam(19, (data[offset + 3] >> 6) & 0x01);
                CanbusFactory.sendParam(20, (data[offset + 3] >> 5) & 0x01);
                CanbusFactory.sendParam(21, (data[offset + 3] >> 0) & 0x0F);

                // Bytes 5 and 6 carry the left and right temperature codes; when the system
                // property is true they are swapped.
                int leftTemp = data[offset + 5] &0xFF;
                int rightTemp = data[offset + 6] &0xFF;

                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false))
                {
                    rightTemp = data[offset + 5] &0xFF;
                    leftTemp = data[offset + 6] &0xFF;
                }

                // Both sides map the same way: 0 becomes -2, 31 becomes -3, 1-30 pass unchanged,
                // and anything from 32 to 255 becomes -1. For example, 0x10 gives 16 and 0x20
                // gives -1.
                if (leftTemp == 0)
                {
                    CanbusFactory.sendParam(27, -2);
                }
                else if (leftTemp == 31)
                {
                    CanbusFactory.sendParam(27, -3);
                }
                else if ((leftTemp >= 1) && (leftTemp <= 30))
                {
                    CanbusFactory.sendParam(27, leftTemp);
                }
                else
                {
                    CanbusFactory.sendParam(27, -1);
                }

                if (rightTemp == 0)
                {
                    CanbusFactory.sendParam(28, -2);
                }
                else if (rightTemp == 31)
                {
                    CanbusFactory.sendParam(28, -3);
                }
                else if ((rightTemp >= 1) && (rightTemp <= 30))
                {
                    CanbusFactory.sendParam(28, rightTemp);
                }
                else
                {
                    CanbusFactory.sendParam(28, -1);
                }

                // Byte 7 bits 4-6 go to param 29 as a one-element array, and bits 0-2 go to param
                // 30.
                CanbusFactory.sendParamValues(29, new int[] {(data[offset + 7] >> 4) & 0x07});
                CanbusFactory.sendParam(30, (data[offset + 7] >> 0) & 0x07);
                break;

            case 0x22:
                // Bytes 2-5 hold the four rear readings, left to right, and each one goes through
                // CommandPackets.encodeTimerIndex before reaching HandlerMain.
                HandlerMain.radarRl(CommandPackets.encodeTimerIndex(data[offset + 2] & 0xFF));
                HandlerMain.radarRml(CommandPackets.encodeTimerIndex(data[offset + 3] & 0xFF));
                HandlerMain.radarRmr(CommandPackets.encodeTimerIndex(data[offset + 4] & 0xFF));
                HandlerMain.radarRr(CommandPackets.encodeTimerIndex(data[offset + 5] & 0xFF));
                break;

            case 0x23:
                // The front sensors use the same layout as the rear ones.
                HandlerMain.radarFl(CommandPackets.encodeTimerIndex(data[offset + 2] & 0xFF));
                HandlerMain.radarFml(CommandPackets.encodeTimerIndex(data[offset + 3] & 0xFF));
                HandlerMain.radarFmr(CommandPackets.encodeTimerIndex(data[offset + 4] & 0xFF));
                HandlerMain.radarFr(CommandPackets.encodeTimerIndex(data[offset + 5] & 0xFF));
                break;

            case 0x24:
                byte flags = data[offset + 2];
                // Bits 2-7 of byte 2 are published only when bit 0 is set; otherwise params 0-5
                // are not sent by this frame.
                if ((flags & 0x01) == 1)
                {
                    // Bits 6 and 7 feed params 1 and 2, and the two are swapped when
                    // DataCanbus.sDriverOnRight is nonzero.
                    if (DataCanbus.sDriverOnRight == 0)
                    {
                        CanbusFactory.sendParam(1, (flags >> 6) & 0x01);
                        CanbusFactory.sendParam(2, (flags >> 7) & 0x01);
                    }
                    else
                    {
                        CanbusFactory.sendParam(1, (flags >> 7) & 0x01);
                        CanbusFactory.sendParam(2, (flags >> 6) & 0x01);
                    }
                    CanbusFactory.sendParam(4, (flags >> 5) & 0x01);
                    CanbusFactory.sendParam(3, (flags >> 4) & 0x01);
                    CanbusFactory.sendParam(5, (flags >> 3) & 0x01);
                    CanbusFactory.sendParam(0, (flags >> 2) & 0x01);
                }

                // Byte 3 bit 3 sets the indicator on every 0x24 frame, unlike the aux bit below,
                // which acts only on a change.
                if ((data[offset + 3] & 0x08) != 0)
                {
                    HandlerMain.setIndicator(1);
                }
                else
                {
                    HandlerMain.setIndicator(0);
                }

                int auxState = data[offset + 3] & 0x01;
                // lastAuxState is updated even while DataMain.sHostBackcar is nonzero, so an edge
                // that arrives then never causes a page change later.
                if (this.lastAuxState != auxState)
                {
                    this.lastAuxState = auxState;
                    if (DataMain.sHostBackcar == 0)
                    {
                        // When the bit is set, the aux page opens unless it is already on top.
                        // When the bit is cleared, the aux page is sent back only if it is on top.
                        if (auxState != 0)
                        {
                            if (!JumpPage.isAppTopByPrefix(DataApp.auxPackage))
                            {
                                JumpPage.aux();
                            }
                        }
                        else if (JumpPage.isAppTopByPrefix(DataApp.auxPackage))
                        {
                            JumpPage.bringFrontToBack();
                        }
                    }
                }
                break;

            case 0x30:
                // The name is the length - 2 payload bytes, decoded with the platform default
                // charset.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                break;

            case 0x29:
                CanbusFactory.sendSteerAngleSigned16(data[offset + 2], data[offset + 3], true, 0x1518);
                break;

            case 0x7D:
                // Acts only when byte 2 is 1. Bits 3 and 4 of byte 3 become the first two light
                // states, and then the whole of byte 3 is pushed with 11 to widget slot 1049.
                if ((data[offset + 2] & 0xFF) == 1)
                {
                    int rfl = data[offset + 3] >> 3 & 0x01;
                    int lfl = data[offset + 3] >> 4 & 0x01;
                    CommandPackets.applyLightStates(rfl, lfl, 0);
                    int[] insight = {11, (data[offset + 3] & 0XFF)};
                    ModuleCallbackList.update(CanBusState.widgetSlots, 1049, insight, null, null);
                }
                break;
        }
    }

    @Override
    public void onRelease()
    {
        // Undoes the two hooks from onInit and also cancels the repeat task.
        EventMain.NE_ACC_ON.removeNotify(CommandPackets.repeatStartTask);
        EventMain.NE_APP_ID.removeNotify(modeWatcher);
        CanbusKeys.cancelTask(CommandPackets.repeatTask);
    }

    @Override
    public void onReceive(byte[] data)
    {
        // Every non-null chunk is logged in hex before any other check.
        if (data != null)
        {
            ObjApp.getMsgView().log(LogType.CANBUS, "OBD Rcv--> " + Print.hex(data, 0, data.length));
        }

        // Null or empty input sleeps 100 ms and leaves all buffer state untouched.
        if ((data == null) || (data.length <= 0))
        {
            ToolkitApp.threadSleep(100L);
            return;
        }

        // If the chunk would overflow the 1024-byte buffer, all buffered bytes are dropped before
        // copying, including any pending frame.
        if (this.rxLength + data.length > this.rxBuffer.length)
        {
            this.rxLength  = 0;
            this.frameStart= 0;
            this.frameEnd  = 0;
        }

        System.arraycopy(data, 0, this.rxBuffer , this.rxLength, data.length);
        this.rxLength += data.length;

        // A frame is still pending from the last call, with its header at index 0, so its checksum
        // starts at index 1. It is only checked once its checksum byte has arrived; until then the
        // call returns and waits for more data.
        if (this.frameEnd != 0)
        {
            if (this.frameEnd < this.rxLength)
            {
                byte checksum = this.rxBuffer[1];
                for (int i = 2; i < this.frameEnd; i++)
                {
                    checksum = (byte)(checksum + this.rxBuffer[i]);
                }

                checksum = (byte)(checksum ^ 0xFF);

                // On a good frame, parsing starts at index 1, 0xFF is sent as the ack, and
                // scanning resumes after the checksum byte. On a bad one, only the header byte is
                // skipped, so a 0x2E inside the bad frame can still start a new frame.
                if (checksum == this.rxBuffer[this.frameEnd])
                {
                    parseFrame(this.rxBuffer, 1, this.frameEnd - 1);
                    DataDev.SERIAL_CANBUS.write(new byte[]{(byte)0xFF});
                    this.frameStart = (this.frameEnd + 1);
                }
                else
                {
                    this.frameStart = 1;
                }
                this.frameEnd = 0;
            }
            else
            {
                return;
            }
        }

        int i = 0;
        // The scan stops two bytes short of the end because a header needs its length byte at i +
        // 2. Since i is reloaded from frameStart on each pass, the branches below move the scan by
        // setting frameStart.
        for (i = this.frameStart; i < this.rxLength - 2; i = this.frameStart)
        {
            if (this.rxBuffer[i] == 0x2E)
            {
                this.frameEnd = (this.rxBuffer[(i + 2)] & 0xFF);
                // The header is at i, followed by the command, the length byte and len payload
                // bytes, with the checksum at i + 3 + len. Example: 2E 20 02 05 01 CS at i = 0
                // gives frameEnd 5; 0x20 + 0x02 + 0x05 + 0x01 = 0x28, XOR 0xFF = 0xD7 must equal
                // CS, and parseFrame then sees command 0x20, key 0x05 and state 0x01.
                this.frameEnd += 3 + i;
                // The frame is incomplete, so frameEnd is made relative to i, because the
                // compaction below moves the header to index 0. The loop then exits with i at the
                // header.
                if (this.frameEnd >= this.rxLength)
                {
                    this.frameEnd -= i;
                    break;
                }
                byte checksum = this.rxBuffer[(i + 1)];
                for (int j = i + 2; j < this.frameEnd; j++)
                {
                    checksum = (byte)(checksum + this.rxBuffer[j]);
                }
                checksum = (byte)(checksum ^ 0xFF);

                if (checksum == this.rxBuffer[this.frameEnd])
                {
                    // Here frameStart equals i, so the offset is i + 1 and the length is len + 2.
                    parseFrame(this.rxBuffer, this.frameStart + 1, this.frameEnd - this.frameStart - 1);
                    DataDev.SERIAL_CANBUS.write(new byte[] {(byte)0xFF});
                    // After the increment below, the scan resumes at the byte after the checksum
                    // on a match, or after the false header on a mismatch.
                    this.frameStart = this.frameEnd;
                }
                else
                {
                    this.frameStart = i;
                }
                this.frameEnd = 0;
            }
            this.frameStart += 1;
        }

        // Drops the first i bytes, which are either everything scanned or everything before an
        // incomplete frame's header. Up to two trailing bytes that are too short to check are
        // kept, and nothing moves when i is 0.
        if (i != 0)
        {
            this.rxLength -= i;
            if (this.rxLength != 0)
            {
                System.arraycopy(this.rxBuffer, i, this.rxBuffer , 0, this.rxLength);
            }
            this.frameStart = 0;
        }
    }

    @Override
    public void register(IModuleCallback request, int index, int mask)
    {
        // Only indexes 0-100 answer with the stored slot value; any other index gets no callback.
        if ((index >= 0) && (index < 101))
        {
            int value = CanBusState.slotValues[index];
            ModuleCallbackList.update(request, index, value);
        }
    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings)
    {
        // No query is served; every call returns null.
        return null;
    }

    /**
     * Commands sent to this module are ignored.
     */
    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings)
    {

    }
}

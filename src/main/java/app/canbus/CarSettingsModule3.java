/*
 * Connects a car's CAN protocol to the head unit. `parseFrame` decodes incoming frames by their
 * first byte into key events, phone answer and hang-up, numbered parameters sent through
 * `CanbusFactory`, radar values, a value for `HandlerMain.tempOut` and a display name. The three
 * `Runnable` tasks build outgoing packets that start with 227 and pass them to
 * `ToolkitDev.writeMcu`. `onInit` queues the time and mode tasks and ties the mode task to radio,
 * playback and app-id events, and the level task to two EQ timers; `onRelease` detaches the same
 * set. Key handling spans frames through the `currentIndex` field: a press stores a `modeTable`
 * row, and a release reads it and resets it to 0xFF.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.Time;
import module.bt.DataBt;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import module.customer.DataCustomer;
import module.dvd.DataDvd;
import app.sound.EqChannels;
import app.sound.EqState;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import util.ModuleCallbackList;
import dev.ToolkitDev;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.DataRadio;
import module.sound.DataSound;
import module.radio.EventRadio;
import module.canbus.analysis.HandlerAnalysis;

/**
 * 车辆设置模块3
 * 功能：按键转发、模式配置、时间同步、通话控制
 */

public class CarSettingsModule3 extends BaseModule
{
    /**
     * Unsigned key code from the latest 0x20 frame, overwritten on every such frame before the
     * lookup and the switch below read it.
     */
    public int lastValue = 0;
    
    /** 模式映射表：[设备状态编码, 遥控器按键编码] */
    public int[][] modeTable = {{1, 7}, {2, 8}, {3, 3}, {4, 4}, {5, 12}};
    
    /**
     * 模块初始化
     * 功能：设置模块配置、注册事件监听器和任务
     */
    @Override
    public void onInit()
    {
        settings.packages = new String[]{"com.valdetra.canbus"};
        settings.modeA = 1;
        settings.modeB = 1;
        settings.modeC = 1;
        settings.flagI = 0;
        settings.flagO = 0;

        // Each `addNotify` here has a matching `removeNotify` in `onRelease`, so adding a
        // registration means adding its removal there too.
        EventMain.NE_ACC_ON.addNotify(CommandPackets.repeatStartTask, 1);
        
        // Both tasks are queued through `CanbusFactory` at init. The time task has no event hook
        // in this class, so this queue entry is its only trigger here.
        CanbusFactory.addToQueueJ(timeSyncTask);
        CanbusFactory.addToQueueJ(modeConfigTask);
        
        // Either EQ timer re-sends the volume packet built by `sendLevelConfig`.
        EqChannels.timerD.addNotify(levelConfigTask, 1);
        EqChannels.timerE.addNotify(levelConfigTask, 1);
        // A change of radio frequency or band, playback time or track, or foreground app id
        // re-sends the flags and the source packet, because `sendModeConfig` reads all of these.
        EventRadio.NE_RADIO_FREQ.addNotify(modeConfigTask, 1);
        EventRadio.NE_RADIO_BAND.addNotify(modeConfigTask, 1);
        EventMain.NE_PLAY_TIME.addNotify(modeConfigTask, 1);
        EventMain.NE_PLAY_TRACK.addNotify(modeConfigTask, 1);
        EventMain.NE_APP_ID.addNotify(modeConfigTask, 1);
    }

    /**
     * 模块反初始化
     * 功能：取消注册事件监听器和任务
     */
    @Override
    public void onRelease()
    {
        // Removes the same listeners and queue entries that `onInit` added, and also takes
        // `CommandPackets.repeatTask` off the one-second tick of `HandlerAnalysis`.
        EventMain.NE_ACC_ON.removeNotify(CommandPackets.repeatStartTask);
        HandlerAnalysis.remove1STick(CommandPackets.repeatTask);
        CanbusFactory.removeFromQueue(modeConfigTask);
        CanbusFactory.removeFromQueue(timeSyncTask);
        EqChannels.timerD.removeNotify(levelConfigTask);
        EqChannels.timerE.removeNotify(levelConfigTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(modeConfigTask);
        EventRadio.NE_RADIO_BAND.removeNotify(modeConfigTask);
        EventMain.NE_PLAY_TIME.removeNotify(modeConfigTask);
        EventMain.NE_PLAY_TRACK.removeNotify(modeConfigTask);
        EventMain.NE_APP_ID.removeNotify(modeConfigTask);
    }

    /**
     * 发送控制指令
     * funcId=0: 发送两个参数值
     * @param funcId 功能ID
     * @param p0 整数参数
     * @param p1 浮点参数（未使用）
     * @param p2 字符串参数（未使用）
     */
    @Override
    public void cmd(int funcId, int[] ints, float[] flts, String[] strs)
    {
        // Only funcId 0 sends anything. ints must hold at least two values or the array index
        // throws; other ids are ignored.
        if (funcId == 0)
        {
            // The 2 is the payload length: exactly ints[0] and ints[1] follow it.
            ToolkitDev.writeMcu(227, 198, 2, ints[0], ints[1]);
            return;
        }
    }

    /**
     * 查询状态
     * @param funcId 功能ID
     * @param p0 参数0
     * @param p1 参数1
     * @param p2 参数2
     * @return null
     */
    @Override
    public ModuleObject get(int funcId, int[] ints, float[] flts, String[] strs)
    {
        // No query is answered; callers always receive null.
        return null;
    }

    /**
     * 回调当前状态值
     * @param r 请求对象
     * @param id 功能ID
     * @param v 数值参数
     */
    @Override
    public void register(IModuleCallback callback, int updateCode, int update)
    {
        // Only ids 0 through 121 are pushed to the callback, with the stored
        // `CanBusState.slotValues` entry; any other id returns without a callback.
        if ((updateCode >= 0) && (updateCode < 122))
        {
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
            return;
        }
    }

    /**
     * 解析CAN总线数据帧
     * @param b 数据缓冲区
     * @param off 起始偏移量
     * @param len 数据长度
     */
    @Override
    public void parseFrame(byte[] b, int off, int len)
    {
        // `i` is reused across the cases for the key state and for several decoded fields.
        int i = 0;
        // The first byte picks the frame type, and each case reads its payload from `off + 2`.
        // Frames with a type not listed below send nothing.
        int addr = b[off] & 0xFF;
        switch (addr) 
        {
            /** 0x20 (32) - 按键控制 */
            case 32:
            {
                // Key code at `off+2` and press state at `off+3`; the branches below treat 1 as
                // press and 0 as release.
                int value = b[off + 2];
                i = b[off + 3] & 0xFF;
                lastValue = value & 0xFF;

                // This local shadows the field of the same name. It stops at the matching row, or
                // at `modeTable.length` (5) when the code is absent, while the field changes only
                // on a match.
                int currentIndex = 0;
                while (currentIndex < modeTable.length)
                {
                    if (lastValue == modeTable[currentIndex][0])
                    {
                        if (lastValue != 0)
                        {
                            this.currentIndex = currentIndex;
                        }
                        break;
                    }
                    currentIndex++;
                }

                // Codes 3 and 4 act only on press; their release frames return without sending
                // anything.
                switch (lastValue)
                {
                    /** 通话状态: 接听 */
                    case 3:
                    {
                        // In phone states 3, 4 or 5 a press answers the call. Otherwise key 3 is
                        // sent as a press (0) followed at once by a release (1).
                        if (i != 1) return;
                        boolean isInCall = (DataBt.sPhoneState == 5) || (DataBt.sPhoneState == 4) || (DataBt.sPhoneState == 3);
                        if (isInCall) {
                            DataBt.sCmd.pickup();
                            return;
                        }
                        CanbusKeys.sendKey(3, 0);
                        CanbusKeys.sendKey(3, 1);
                        return;
                    }
                    /** 通话状态: 挂断 */
                    case 4:
                    {
                        // Only phone state 4 hangs up; in any other state key 4 is sent as a press
                        // and then a release.
                        if (i != 1) return;
                        boolean isInCall = DataBt.sPhoneState == 4;
                        if (isInCall) {
                            DataBt.sCmd.hang();
                            return;
                        }
                        CanbusKeys.sendKey(4, 0);
                        CanbusKeys.sendKey(4, 1);
                        return;
                    }
                    /** 其他按键 */
                    default:
                    {
                        // A press sends only the key-down event for the matched row, and an
                        // unmatched code sends nothing. Example: code 5 matches row 4, so key 12
                        // goes down and the field `currentIndex` holds 4.
                        boolean isPressed = i == 1;
                        if (isPressed)
                        {
                            if (currentIndex < modeTable.length)
                            {
                                int keyCode = modeTable[currentIndex][1];
                                CanbusKeys.sendKey(keyCode, 0);
                                return;
                            }
                            return;
                        }
                        
                        // A release uses the row remembered from the press because its own code
                        // need not match. After the press above, a frame with code 0 and state 0
                        // sends key 12 with 1, then clears the field to 0xFF so a second release
                        // sends nothing. States other than 0 and 1 send nothing and keep the
                        // field.
                        boolean isReleased = i == 0;
                        if (isReleased)
                        {
                            int currentValue = this.currentIndex;
                            boolean isValid = currentValue < modeTable.length;
                            if (isValid)
                            {
                                boolean isNotInvalid = currentValue != 0xFF;
                                if (isNotInvalid)
                                {
                                    int keyCodeToReport = modeTable[currentValue][1];
                                    CanbusKeys.sendKey(keyCodeToReport, 1);
                                }
                            }
                            this.currentIndex = 0xFF;
                        }
                        return;
                    }
                }
            }

            /** 0x21 (33) */
            case 33:
            {
                // Layout: `off+2` flag bits, `off+3` mode code, `off+4` level, `off+5` and `off+6`
                // left and right temperature, `off+7` two nibbles.
                byte flags = b[off + 2];
                byte modeCode = b[off + 3];
                byte level = b[off + 4];
                int leftTempIndex = off + 5;
                byte leftTemp = b[leftTempIndex];
                int rightTempIndex = off + 6;
                byte rightTemp = b[rightTempIndex];
                // Six single bits of the flag byte go to params 11 to 16. Bits 7 and 4 are not
                // read, and bits 1 and 0 go to 16 and 15 in that order.
                CanbusFactory.sendParam(11, flags >> 6 & 0x01);
                CanbusFactory.sendParam(12, flags >> 5 & 0x01);
                CanbusFactory.sendParam(13, flags >> 3 & 0x01);
                CanbusFactory.sendParam(14, flags >> 2 & 0x01);
                CanbusFactory.sendParam(16, flags >> 1 & 0x01);
                CanbusFactory.sendParam(15, flags >> 0 & 0x01);

                int modeBitA;
                int modeBitB;
                int modeBitC;
                // Each mode code 1 to 5 becomes a three-bit pattern on params 18, 19 and 20. For
                // example, code 4 gives 1, 0, 1, and any other code sends 0 on all three.
                switch (modeCode & 0xFF)
                {
                    case 1:
                        modeBitA = 0;
                        modeBitB = 1;
                        modeBitC = 0;
                        break;
                    case 2:
                        modeBitA = 0;
                        modeBitB = 1;
                        modeBitC = 1;
                        break;
                    case 3:
                        modeBitA = 0;
                        modeBitB = 0;
                        modeBitC = 1;
                        break;
                    case 4:
                        modeBitA = 1;
                        modeBitB = 0;
                        modeBitC = 1;
                        break;
                    case 5:
                        modeBitA = 1;
                        modeBitB = 0;
                        modeBitC = 0;
                        break;
                    default:
                        modeBitA = 0;
                        modeBitB = 0;
                        modeBitC = 0;
                        break;
                }
                CanbusFactory.sendParam(18, modeBitA);
                CanbusFactory.sendParam(19, modeBitB);
                CanbusFactory.sendParam(20, modeBitC);
                // The level is sent unsigned, 0 to 255.
                CanbusFactory.sendParam(21, level & 0xFF);

                // 系统属性要求时左右温度对调
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false))
                {
                    leftTemp = b[rightTempIndex];
                    rightTemp = b[leftTempIndex];
                }

                // 0 和 0xFF 为特殊值
                int leftValue = leftTemp & 0xFF;
                // Raw 0 reports -2 and 0xFF reports -3, while a value such as 0x30 is sent as 48.
                // The right side below follows the same rule on param 28.
                if (leftValue == 0)
                {
                    CanbusFactory.sendParam(27, -2);
                }
                else if (leftValue == 255)
                {
                    CanbusFactory.sendParam(27, -3);
                }
                else
                {
                    CanbusFactory.sendParam(27, leftValue);
                }

                int rightValue = rightTemp & 0xFF;
                if (rightValue == 0)
                {
                    CanbusFactory.sendParam(28, -2);
                }
                else if (rightValue == 255)
                {
                    CanbusFactory.sendParam(28, -3);
                }
                else
                {
                    CanbusFactory.sendParam(28, rightValue);
                }

                int[] upperBits = new int[1];
                int lastIndex = off + 7;
                // The last byte splits into nibbles: 0xA3 gives 10 on param 29 and 3 on param 30.
                // Masking after the shift discards the sign extension of a byte whose bit 7 is
                // set.
                upperBits[0] = b[lastIndex] >> 4 & 0x0F;
                CanbusFactory.sendParams(29, upperBits);
                CanbusFactory.sendParam(30, b[lastIndex] >> 0 & 0x0F);
                return;
            }

            /** 0x22 (34) */
            case 34:
            {
                // Four unsigned bytes, each converted by `CommandPackets.encodeDirection`, go to
                // `radarRl`, `radarRml`, `radarRmr` and `radarRr` in that order.
                int leftLight1 = b[off + 2] & 0xFF;
                int leftLight2 = b[off + 3] & 0xFF;
                int rightLight1 = b[off + 4] & 0xFF;
                int rightLight2 = b[off + 5] & 0xFF;
                
                int val1 = CommandPackets.encodeDirection(leftLight1);
                HandlerMain.radarRl(val1);
                
                int val2 = CommandPackets.encodeDirection(leftLight2);
                HandlerMain.radarRml(val2);
                
                int val3 = CommandPackets.encodeDirection(rightLight1);
                HandlerMain.radarRmr(val3);
                
                int val4 = CommandPackets.encodeDirection(rightLight2);
                HandlerMain.radarRr(val4);
                return;
            }
            /** 0x30 (48) - 名称字符串 */
            case 48:
            {
                // `len` includes the two header bytes, so the text spans `off+2` through
                // `off+len-1`; `new String` decodes it with the platform default charset.
                int strLen = len - 2;
                String model = new String(b, off + 2, strLen);
                CanbusFactory.setDisplayName(model);
                return;
            }
            /** 0x24 (36) */
            case 36:
            {
                byte windowFrontLeft = b[off + 2];
                // When `reverseFlag` is 0, bit 7 goes to param 2 and bit 6 to param 1; any other
                // value swaps those two. The remaining four bits are sent the same way in both
                // cases.
                if (CanBusState.reverseFlag == 0)
                {
                    CanbusFactory.sendParam(2, windowFrontLeft >> 7 & 0x01);
                    CanbusFactory.sendParam(1, windowFrontLeft >> 6 & 0x01);
                }
                else
                {
                    CanbusFactory.sendParam(2, windowFrontLeft >> 6 & 0x01);
                    CanbusFactory.sendParam(1, windowFrontLeft >> 7 & 0x01);
                }
                CanbusFactory.sendParam(4, windowFrontLeft >> 5 & 0x01);
                CanbusFactory.sendParam(3, windowFrontLeft >> 4 & 0x01);
                CanbusFactory.sendParam(0, windowFrontLeft >> 2 & 0x01);
                CanbusFactory.sendParam(5, windowFrontLeft >> 3 & 0x01);
                return;
            }
            /** 0x29 (41) - 方向盘角度 */
            case 41:
            {
                byte angle1 = b[off + 2];
                byte angle2 = b[off + 3];
                CanbusFactory.sendSteerAngleSigned16(angle1, angle2, true, 4608);
                return;
            }
            /** 0x41 (65) */
            case 65:
        {
            byte windowInfo = b[off + 2];
            // Bit 7 is a sign and bits 0 to 6 a magnitude in steps of 10 around 1000: 0x05 gives
            // 1050 and 0x85 gives 950.
            i = windowInfo & 0x7F;
            boolean isNegative = (windowInfo & 0x80) != 0;
            int timeOffset = isNegative ? 
                1000 - (i * 10) : 
                1000 + (i * 10);
            HandlerMain.tempOut(timeOffset);
            
            i = b[off + 3] & 0xFF;
            CanbusFactory.sendParam(118, i);
            
            byte rValByte1 = b[off + 4];
            byte rValByte2 = b[off + 5];
            // Two big-endian 16-bit values: bytes `off+4` and `off+5` go to param 119, and `off+6`
            // and `off+7` to param 120. For example, 0x01, 0x2C gives 300, and the 0xFF00 mask
            // drops the sign extension of the high byte.
            int rVal = (rValByte1 << 8 & 0xFF00) | (rValByte2 & 0xFF);
            i = b[off + 6];
            byte rValByte4 = b[off + 7];
            int rInt = (i << 8 & 0xFF00) | (rValByte4 & 0xFF);
            CanbusFactory.sendParam(119, rVal);
            CanbusFactory.sendParam(120, rInt);
            
            byte dayByte = b[off + 8];
            byte hourByte = b[off + 9];
            byte minByte = b[off + 10];
            
            // Three bytes are packed high to low into one 24-bit value for param 121; for example,
            // 2, 13 and 5 give 0x020D05 = 134405.
            i = (dayByte << 16 & 0xFF0000);
            int rLast = (hourByte << 8 & 0xFF00);
            i = i | rLast;
            i = (minByte & 0xFF) | i;
            int[] dateTime = new int[1];
            dateTime[0] = i;
            CanbusFactory.sendParams(121, dateTime);
            return;
        }
        /** 0xD2 (210) */
        case 210:
        {
            // Four unsigned bytes go to params 110 through 113.
            i = b[off + 2] & 0xFF;
            CanbusFactory.sendParam(110, i);
            
            i = b[off + 3] & 0xFF;
            CanbusFactory.sendParam(111, i);
            
            i = b[off + 4] & 0xFF;
            CanbusFactory.sendParam(112, i);
            
            i = b[off + 5] & 0xFF;
            CanbusFactory.sendParam(113, i);
            
            // Byte `off+6` holds four 2-bit fields read from the top: bits 7-6 go to 114, 5-4 to
            // 115, 3-2 to 116 and 1-0 to 117.
            i = b[off + 6];
            i = i >> 6 & 0x03;
            int[] statusFlags = new int[1];
            statusFlags[0] = i;
            CanbusFactory.sendParams(114, statusFlags);
            
            i = b[off + 6];
            i = i >> 4 & 0x03;
            CanbusFactory.sendParam(115, i);
            
            i = b[off + 6];
            i = i >> 2 & 0x03;
            CanbusFactory.sendParam(116, i);
            
            i = b[off + 6];
            i = i >> 0 & 0x03;
            CanbusFactory.sendParam(117, i);
            return;
        }
        /** 0x32 (50) */
        case 50:
        {
            // Byte `off+2`: bit 7 goes to 99, bit 6 to 100 and the low nibble to 101; bits 5-4 are
            // not read.
            i = b[off + 2];
            i = i >> 7 & 0x01;
            int[] flags = new int[1];
            flags[0] = i;
            CanbusFactory.sendParams(99, flags);
            
            i = b[off + 2];
            i = i >> 6 & 0x01;
            CanbusFactory.sendParam(100, i);
            
            i = b[off + 2];
            i = i >> 0 & 0x0F;
            CanbusFactory.sendParam(101, i);
            
            // Only the high nibble of `off+3` is used.
            i = b[off + 3];
            i = i >> 4 & 0x0F;
            CanbusFactory.sendParam(102, i);
            
            // Byte `off+4`: bits 7-6 go to 103, bit 5 to 104, bit 4 to 105, bits 3-2 to 106 and
            // bit 1 to 107; bit 0 is not read.
            i = b[off + 4];
            i = i >> 6 & 0x03;
            int[] readings = new int[1];
            readings[0] = i;
            CanbusFactory.sendParams(103, readings);
            
            i = b[off + 4];
            i = i >> 5 & 0x01;
            CanbusFactory.sendParam(104, i);
            
            i = b[off + 4];
            i = i >> 4 & 0x01;
            CanbusFactory.sendParam(105, i);
            
            i = b[off + 4];
            i = i >> 2 & 0x03;
            CanbusFactory.sendParam(106, i);
            
            i = b[off + 4];
            i = i >> 1 & 0x01;
            CanbusFactory.sendParam(107, i);
            
            // The last two bytes pass through unsigned.
            i = b[off + 5] & 0xFF;
            CanbusFactory.sendParam(108, i);
            
            i = b[off + 6] & 0xFF;
            CanbusFactory.sendParam(109, i);
            return;
        }
    }
}

    /**
     * Row of `modeTable` for the key last pressed in a 0x20 frame, where 0xFF means no key is
     * held. A matching code sets it, and a release frame reads it and resets it.
     */
    public int currentIndex = 0xFF;

    /**
     * 模式配置任务
     */
    public Runnable modeConfigTask = new Runnable()
    {
        @Override
        public void run()
        {
            sendModeConfig();
        }
    };

    /**
     * 等级配置任务
     */
    public Runnable levelConfigTask = new Runnable()
    {
        @Override
        public void run()
        {
            sendLevelConfig();
        }
    };

    /**
     * 时间同步任务
     */
    public Runnable timeSyncTask = new Runnable()
    {
        @Override
        public void run()
        {
            // Uses the local time zone. `Time.month` counts from 0, so 1 is added, and the year
            // goes out as one byte holding its offset from 2000.
            Time currentUserDate = new Time(Time.getCurrentTimezone());
            currentUserDate.setToNow();
            byte year = (byte)(currentUserDate.year - 2000);
            byte month = (byte)(currentUserDate.month + 1);
            byte day = (byte)currentUserDate.monthDay;
            // The length 7 counts 80 followed by hour, minute, second, year, month and day.
            ToolkitDev.writeMcu(227, 198, 7, 80,
                    (byte)currentUserDate.hour, (byte)currentUserDate.minute, (byte)currentUserDate.second, year, month, day);
        }
    };

    /**
     * The flags packet always goes first, then at most one source packet chosen by app id. Each
     * source packet is its data array with 227 placed in front.
     */
    public void sendModeConfig()
    {
        sendModeFlags();

        switch (DataMain.sAppId)
        {
            case 1:
            {
                // Radio packet: 194, length 4, band code, frequency low byte, frequency high byte,
                // then the channel folded into 1 to 6.
                int timeValue = DataRadio.sFreq;
                int weekIndex = DataRadio.sChannel & 0xFF;
                int[] data = new int[6];
                data[0] = 194;
                data[1] = 4;

                // Bands 65536, 65537 and 65538 map to 1, 2 and 3, and bands 0 and 1 to 17 and 18.
                // Any other band leaves `data[2]` at 0.
                int dateMode = DataRadio.sBand;
                if (dateMode == 65536)
                {
                    data[2] = 1;
                }
                else if (dateMode == 65537)
                {
                    data[2] = 2;
                }
                else if (dateMode == 65538)
                {
                    data[2] = 3;
                }
                else if (dateMode == 0)
                {
                    data[2] = 17;
                }
                else if (dateMode == 1)
                {
                    data[2] = 18;
                }

                // The frequency goes out little-endian, so 9750 (0x2616) is sent as 0x16, 0x26;
                // channel 7 becomes 7 % 6 + 1 = 2.
                data[3] = timeValue & 0xFF;
                data[4] = timeValue >> 8 & 0xFF;
                data[5] = weekIndex % 6 + 1;

                // 数据前加上帧头 227
                int[] packet = new int[7];
                packet[0] = 227;
                for (int k = 0; k < 6; k++)
                {
                    packet[k + 1] = data[k];
                }
                ToolkitDev.writeMcu(packet);
                break;
            }
            case 4:
            {
                int[] data = new int[8];
                data[0] = 195;
                data[1] = 6;

                // Customer id 8 puts the playing track before the total; every other customer puts
                // the total first.
                if (DataCustomer.sCustomerId == 8)
                {
                    data[3] = DataDvd.sTotalTrack;
                    data[2] = DataDvd.sPlayTrack;
                }
                else
                {
                    data[2] = DataDvd.sTotalTrack;
                    data[3] = DataDvd.sPlayTrack;
                }

                data[4] = 0;
                data[5] = 0;
                // Play time is split into minutes and seconds, so 125 gives 2 and 5.
                int duration = DataDvd.sPlayTime;
                data[6] = duration / 60;
                data[7] = duration % 60;

                int[] packet = new int[9];
                packet[0] = 227;
                for (int k = 0; k < 8; k++)
                {
                    packet[k + 1] = data[k];
                }
                ToolkitDev.writeMcu(packet);
                break;
            }
            // App id 6 sends no source packet; only the flags from `sendModeFlags` go out.
            case 6:
                break;
            case 8:
            case 9:
            {
                int[] data = new int[8];
                data[0] = 195;
                data[1] = 6;
                // Track and track count each go as a 16-bit little-endian pair, followed by the
                // minutes and seconds of `DataMain.sPlayTime`.
                int valueA = DataMain.sTrack;
                data[2] = valueA & 0xFF;
                data[3] = valueA >> 8 & 0xFF;
                int valueB = DataMain.sTrackCnt;
                data[4] = valueB & 0xFF;
                data[5] = valueB >> 8 & 0xFF;
                int totalSeconds = DataMain.sPlayTime;
                data[6] = totalSeconds / 60;
                data[7] = totalSeconds % 60;

                int[] packet = new int[9];
                packet[0] = 227;
                for (int k = 0; k < 8; k++)
                {
                    packet[k + 1] = data[k];
                }
                ToolkitDev.writeMcu(packet);
                break;
            }
            default:
            {
                // Any other app sends the same 195 packet with every field zero.
                int[] data = {195, 6, 0, 0, 0, 0, 0, 0};

                int[] packet = new int[9];
                packet[0] = 227;
                for (int k = 0; k < 8; k++)
                {
                    packet[k + 1] = data[k];
                }
                ToolkitDev.writeMcu(packet);
                break;
            }
        }
    }

    public void sendModeFlags()
    {
        // Every branch of the switch below assigns both values, so these starting values are never
        // sent.
        int modeValue = 8;
        int typeValue = 48;

        // The app id picks the pair written as 227, 192, 2, mode, type; for example, app 7 gives 6
        // and 18. Ids 8 and 10 share 8 and 19, while id 9 falls to the default 12 and 48.
        switch (DataMain.sAppId)
        {
            case 0:
                modeValue = 0;
                typeValue = 48;
                break;
            case 1:
                modeValue = 1;
                typeValue = 1;
                break;
            case 2:
                modeValue = 5;
                typeValue = 64;
                break;
            case 3:
                modeValue = 11;
                typeValue = 48;
                break;
            case 4:
            {
                // For app 4 the DVD device type picks the mode (1 gives 2, 2 gives 9, 3 gives 8,
                // anything else 0). Customer 8 then uses type 33 instead of 16.
                switch (DataDvd.sDeviceType)
                {
                    case 1:
                        modeValue = 2;
                        break;
                    case 2:
                        modeValue = 9;
                        break;
                    case 3:
                        modeValue = 8;
                        break;
                    default:
                        modeValue = 0;
                        break;
                }
                if (DataCustomer.sCustomerId == 8)
                {
                    typeValue = 33;
                }
                else
                {
                    typeValue = 16;
                }
                break;
            }
            case 5:
                modeValue = 7;
                typeValue = 48;
                break;
            case 6:
                modeValue = 3;
                typeValue = 48;
                break;
            case 7:
                modeValue = 6;
                typeValue = 18;
                break;
            case 8:
            case 10:
                modeValue = 8;
                typeValue = 19;
                break;
            default:
                modeValue = 12;
                typeValue = 48;
                break;
        }

        ToolkitDev.writeMcu(227, 192, 2, modeValue, typeValue);
    }

    public void sendLevelConfig()
    {
        // Volume packet: 196, length 1, with bit 7 set when the source is muted or at volume 0.
        // Volume 12 muted gives 0x8C, and volume 0 gives 0x80.
        int[] data = new int[3];
        data[0] = 196;
        data[1] = 1;
        data[2] = DataSound.sVolSrc;
        if (DataSound.sMuteSrc == 1 || DataSound.sVolSrc == 0)
        {
            data[2] |= 0x80;
        }

        // A volume above 30 replaces the whole byte with 30, so in that case bit 7 is not sent
        // even when muted.
        if (DataSound.sVolSrc > 30)
        {
            data[2] = 30;
        }

        int[] packet = new int[4];
        packet[0] = 227;
        for (int k = 0; k < 3; k++)
        {
            packet[k + 1] = data[k];
        }
        ToolkitDev.writeMcu(packet);
    }
}

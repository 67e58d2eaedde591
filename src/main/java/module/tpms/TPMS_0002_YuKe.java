/*
 * Turns a serial byte stream from a tire-pressure monitor into per-tire values for UI callbacks,
 * and builds command packets to send back to it. onReceive appends incoming bytes to buffer, finds
 * frames that start with AA A1 41 followed by a length byte, checks their additive checksum and
 * passes the command byte plus payload to handleFrame. handleFrame sends each frame to a decoder
 * chosen by its type byte: type 98 is decoded inline and types 99 and 102 go to parseFrame. The
 * per-tire arrays cache the last values so ModuleCallbackList.update fires only on change, and
 * register replays them to new listeners. in() starts pollTask, which sends a periodic query and
 * works out the connection state from the time since the last frame; out() stops it.
 */
package module.tpms;

import app.ToolkitApp;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import dev.DataDev;
import util.JumpPage;
import util.IReceiver;
import util.TimeLock;
import util.Print;
import util.ModuleCallbackList;

/**
 * 胎压监测接收
 */
public class TPMS_0002_YuKe extends TpmsBase implements IReceiver {
    /**
     * Static, so one countdown is shared by every instance; pollTask counts it down and cmd(6)
     * fires when it reaches 0.
     */
    public static int countdown=5;//发送计数
    /**
     * 1 when a frame has arrived recently, 0 otherwise; only pollTask writes it, and
     * checkTireAlert reads it.
     */
    public int connectState;//连接状态
    /**
     * Reassembly buffer; after every onReceive call the unparsed bytes are moved to index 0.
     */
    public final byte[] buffer = new byte[1024];//缓冲区
    /**
     * Number of valid bytes in buffer, which is also where the next chunk gets copied.
     */
    public int writePos = 0;
    /**
     * Where the header search resumes; it is reset to 0 once consumed bytes are shifted out.
     */
    public int parsePos = 0;
    /**
     * 0 means no frame is pending; otherwise it is the checksum index of a partly received frame,
     * counted from the frame header at buffer[0].
     */
    public int frameLength = 0;
    /**
     * Each per-tire array has six slots indexed by tire and holds the last value pushed, so
     * unchanged readings are not sent again.
     */
    public final int[] pressures = new int[6];//胎压值
    public final int[] alarmFlags = new int[6];//胎压告警
    public final int[] pressureRaw = new int[6];//胎压原始值
    public final int[] temperatureRaw = new int[6];//胎温值（原始值）
    public final int[] temperatures = new int[6];//胎温值
    public final int[] sensorStatusA = new int[6];//状态字节bit7
    public final int[] sensorStatusB = new int[6];//状态字节bit4
    public final int[] sensorStatusC = new int[6];//状态字节bit3
    public final int[] sensorStatusD = new int[6];//状态字节bit2
    public final int[] sensorLevels = new int[6];//电量状态
    /**
     * Periodic queries from cmd(6) are sent only while this is 1; cmd(18) changes it.
     */
    public int mode = 1;
    /**
     * handleFrame resets it on every checksum-valid frame, and pollTask reads it to decide whether
     * the link is alive.
     */
    public TimeLock timeout = new TimeLock();
    /**
     * Registered in in() and removed in out(); each run decrements the countdown and re-evaluates
     * the connection state.
     */
    public final Runnable pollTask = new Runnable() {//pollTask定时任务
        @Override
        public void run() {
            // The countdown starts at 5 and each run lowers it by one (4, 3, 2, 1, 0), so the
            // query goes out on every fifth run and the count is then set back to 5.
            countdown--;//计数到0时发送一次
            if (getCountdown()==0) {
                cmd(6, null, null, null);
                setCountdown(5);
            }
            // The link is assumed up unless timeout.unlock(8000) reports that no frame has reset
            // it within the window.
            int connected=1;//连接状态：0未连接、1已连接
            //超过8秒未收到胎压数据，认为未连接
            if(timeout.unlock(8000)) {
                connected=0;
            }
            //连接状态变化后，发送连接状态
            if (getStatus(TPMS_0002_YuKe.this) != connected) {
                setStatus(TPMS_0002_YuKe.this, connected);
                ModuleCallbackList.update(DataTpms.MCLS, 18, getStatus(TPMS_0002_YuKe.this));
            }
        }
    };

    public static int getCountdown() {
        return TPMS_0002_YuKe.countdown;
    }

    public static int setCountdown(int i) {
        TPMS_0002_YuKe.countdown = i;
        return TPMS_0002_YuKe.countdown;
    }

    /**
     * Post-decrement, so it returns the value from before the decrement.
     */
    public static int decrementCountdown() {
        return TPMS_0002_YuKe.countdown--;
    }

    public static TimeLock getTimeout(TPMS_0002_YuKe TPMS_0002_YuKe) {
        return TPMS_0002_YuKe.timeout;
    }

    public static int getStatus(TPMS_0002_YuKe tireMonitor) {
        return tireMonitor.connectState;
    }

    public static int setStatus(TPMS_0002_YuKe tireMonitor, int status) {
        tireMonitor.connectState = status;
        return tireMonitor.connectState;
    }

    @Override
    public void in() {
        // Only starts polling; nothing here attaches this object as the serial receiver.
        HandlerTpms.add1STick(pollTask);
    }

    @Override
    public void out() {
        //释放资源
        DataDev.SERIAL_THREAD_TPMS.setReceiver(null);
        // Clears the serial receiver first so no more frames get decoded, then stops the periodic
        // query.
        HandlerTpms.remove1STick(pollTask);
    }

    //解析一帧数据，发送解析结果给前端UI
    public final void handleFrame(byte[] raw, int offset, int length) {
        // offset points at the frame's command byte, and length counts from that byte up to the
        // last payload byte, leaving out the checksum; a 7-byte frame AA A1 41 07 63 00 cs arrives
        // as offset 4, length 2.
        Print.logHex("YAT", raw, offset, length);//日志记录接收的数据帧
        // Any frame that passed the checksum keeps the link alive, whatever its type.
        timeout.reset();//重置超时计时
        switch (raw[offset]) {//帧类型
            case 98: //每个胎2个字节，第一字节是这个胎的胎压值，第二字节是这个胎的告警状态
                // The byte after the type selects one tire (1 to 5, stored at index sub minus 1),
                // the shared temperature (6), or a full table (0); index 5 is reachable only
                // through sub 0.
                switch (raw[offset + 1]) {//拆解报文
                    case 1:
                        int value = raw[offset + 2] & 0xFF;//胎压值
                        // Each tire takes two payload bytes: pressure first, then alarm flags.
                        int flag=raw[offset + 3] & 0xFF;//胎压告警
                        if (pressures[0] != value) {
                            pressures[0] = value;
                            //发送给前端UI显示
                            ModuleCallbackList.update(DataTpms.MCLS, 2, 0, pressures[0]);
                        }
                        if(alarmFlags[0]!=flag){
                            alarmFlags[0]=flag;
                            //发送给前端UI显示
                            ModuleCallbackList.update(DataTpms.MCLS, 3, 0, alarmFlags[0]);
                        }
                        break;
                    case 2:
                        value = raw[offset + 2] & 0xFF;
                        flag=raw[offset + 3] & 0xFF;
                        if (pressures[1] != value) {
                            pressures[1] = value;
                            ModuleCallbackList.update(DataTpms.MCLS, 2, 1, pressures[1]);
                        }
                        if(alarmFlags[1]!=flag){
                            alarmFlags[1]=flag;
                            ModuleCallbackList.update(DataTpms.MCLS, 3, 1, alarmFlags[1]);
                        }
                        break;
                    case 3:
                        value = raw[offset + 2] & 0xFF;
                        flag=raw[offset + 3] & 0xFF;
                        if (pressures[2] != value) {
                            pressures[2] = value;
                            ModuleCallbackList.update(DataTpms.MCLS, 2, 2, pressures[2]);
                        }
                        if(alarmFlags[2]!=flag){
                            alarmFlags[2]=flag;
                            ModuleCallbackList.update(DataTpms.MCLS, 3, 2, alarmFlags[2]);
                        }
                        break;
                    case 4:
                        value = raw[offset + 2] & 0xFF;
                        flag=raw[offset + 3] & 0xFF;
                        if (pressures[3] != value) {
                            pressures[3] = value;
                            ModuleCallbackList.update(DataTpms.MCLS, 2, 3, pressures[3]);
                        }
                        if(alarmFlags[3]!=flag){
                            alarmFlags[3]=flag;
                            ModuleCallbackList.update(DataTpms.MCLS, 3, 3, alarmFlags[3]);
                        }
                        break;
                    case 5:
                        value = raw[offset + 2] & 0xFF;
                        flag=raw[offset + 3] & 0xFF;
                        if (pressures[4] != value) {
                            pressures[4] = value;
                            ModuleCallbackList.update(DataTpms.MCLS, 2, 4, pressures[4]);
                        }
                        if(alarmFlags[4]!=flag){
                            alarmFlags[4]=flag;
                            ModuleCallbackList.update(DataTpms.MCLS, 3, 4, alarmFlags[4]);
                        }
                        break;
                    case 6: // 胎温
                        // The device sends temperature plus 50, so a byte of 75 becomes 25 and a
                        // byte of 0 becomes -50; it is stored in the shared DataTpms.DATA[4].
                        int temp = ((raw[offset + 2] & 0xFF) - 50);//-50度
                        //发送给前端UI
                        DataTpms.DATA[4] = temp;
                        ModuleCallbackList.update(DataTpms.MCLS, 4, DataTpms.DATA[4]);
                        break;
                    case 0:
                        // length includes the type and sub bytes, so a 15-byte frame gives
                        // (15-1)/2 = 7 pairs, which the array length caps at 6, and the
                        // temperature is then read from offset+14.
                        for (int i = 0; i < (length-1) / 2 && i < pressures.length; i++) {
                            value = raw[i * 2 + offset + 2] & 0xFF;
                            flag = raw[i * 2 + offset + 3] & 0xFF;
                            if (pressures[i] != value) {
                                pressures[i] = value;
                                ModuleCallbackList.update(DataTpms.MCLS, 2, i, pressures[i]);
                            }
                            if(alarmFlags[i]!=flag){
                                alarmFlags[i]=flag;
                                ModuleCallbackList.update(DataTpms.MCLS, 3, i, alarmFlags[i]);
                            }
                        }
                        // In a table frame the last payload byte is always the shared temperature.
                        int temperature = ((raw[offset + length -1] & 0xFF) - 50);//-50度
                        //发送给前端UI
                        DataTpms.DATA[4] = temperature;
                        ModuleCallbackList.update(DataTpms.MCLS, 4, DataTpms.DATA[4]);
                        break;
                }
                break;
            case 99:
            case 102: //接收胎压带温度值
                // parseFrame reads the buffer field, not raw, so these types decode correctly only
                // when raw is this.buffer, which is what onReceive passes.
                parseFrame(offset, length);
                break;
            case 103:
                // -1 is 0xFF and -86 is 0xAA; they are reported on id 14 as 0 and 1, and any other
                // value is ignored.
                if (raw[offset + 1] == -1) {
                    ModuleCallbackList.update(DataTpms.MCLS, 14, 0);
                } else if (raw[offset + 1] == -86) {
                    ModuleCallbackList.update(DataTpms.MCLS, 14, 1);
                }
                break;
        }
    }

    //按指令号组包发送给下位
    @Override
    public void cmd(int group, int[] ints, float[] floats, String[] strings) {
        // Groups 1 to 5 send frame type 0x62, 6 to 8 and 16 send 0x63, 9 to 11 send 0x65, and 12
        // to 15 send 0x66; groups 18 and 19 only change local state.
        switch (group) {
            case 1:
                sendPacket(0x62, 0);//98
                break;
            case 2:
                // Sends only if intsOk accepts the array for the required count; otherwise nothing
                // is sent.
                if (intsOk(ints, 1)) {
                    sendPacket(0x62, ints[0]);
                }
                break;
            case 3:
                if (intsOk(ints, 12)) {
                    // This adds the +50 temperature offset that handleFrame removes, and it
                    // changes the caller's array in place.
                    ints[11] += 50;
                    sendPacket(0x62, ints);
                }
                break;
            case 4:
                if (intsOk(ints, 3)) {
                    sendPacket(0x62, ints[0], ints[1], ints[2]);
                }
                break;
            case 5:
                if (intsOk(ints, 1)) {
                    // Sub 6 matches the shared-temperature sub-type in handleFrame, so 20 degrees
                    // goes out as 70.
                    sendPacket(0x62, 6, ints[0] + 50);
                }
                break;
            case 6:
                // This is the path pollTask takes, so setting mode to anything but 1 stops the
                // periodic query.
                if (this.mode == 1) {
                    sendPacket(0x63, 0);//99
                }
                break;
            case 7:
                if (intsOk(ints, 1)) {
                    sendPacket(0x63, ints[0]);
                }
                break;
            case 8:
                if (intsOk(ints, 2)) {
                    // The two values are added into one parameter, and sendPacket keeps only the
                    // low 8 bits of the sum.
                    sendPacket(0x63, ints[0] + ints[1]);
                }
                break;
            case 9:
                sendPacket(0x65, 0);//101
                break;
            case 10:
                if (intsOk(ints, 1)) {
                    sendPacket(0x65, ints[0]);
                }
                break;
            case 11:
                if (intsOk(ints, 2)) {
                    sendPacket(0x65, ints[0] + ints[1]);
                }
                break;
            case 12:
                sendPacket(0x66, 0);//102
                break;
            case 13:
                if (intsOk(ints, 1)) {
                    sendPacket(0x66, ints[0]);
                }
                break;
            case 14://高3位取ints[0]，低5位取ints[1]
                if (intsOk(ints, 2)) {
                    int[] packed = new int[1];
                    // ints[0] fills bits 7-5 and ints[1] fills bits 4-0; with ints {2, 7}, 7 | (64
                    // & 224) = 71, which is 0x47.
                    packed[0] = (ints[1] & 31) | ((ints[0] << 5) & 224);
                    sendPacket(0x66, packed);
                }
                break;
            case 15://高3位取ints[0]，低5位取ints[1]
                if (intsOk(ints, 2)) {
                    int[] packed = new int[1];
                    packed[0] = (ints[1] & 31) | ((ints[0] << 5) & 224);
                    sendPacket(0x66, packed);
                }
                break;
            case 16:
                // ints is passed through unchecked, so its whole length becomes the payload.
                sendPacket(0x63, ints);
                break;
            case 18:
                // A repeated value changes nothing; either way the group ends without sending.
                if (intsOk(ints, 1) && this.mode != ints[0]) {
                    this.mode = ints[0];
                    return;
                }
                return;
            case 19:
                if (intsOk(ints, 1)) {
                    // checkTireAlert raises the tire app only while this flag is 1.
                    DataTpms.mTpmsWarnning = ints[0];
                    return;
                }
                return;
        }
    }

    //下位发送
    public final void sendPacket(int cmd, int... params) {
        //添加包头包尾，发送数据给下位
        byte[] pkt = new byte[params.length + 5 + 1];
        // Outgoing packets use the header AA 41 A1, while onReceive looks for AA A1 41 in incoming
        // data.
        pkt[0] = -86; //帧头AA
        pkt[1] = 65;//41
        pkt[2] = -95; //A1
        // The length byte counts the whole packet including the checksum: one parameter gives 1 +
        // 5 + 1 = 7.
        pkt[3] = (byte) (pkt.length & 0xFF);
        pkt[4] = (byte) (cmd & 0xFF);//指令类型
        for (int i = 0; i < params.length; i++) {
            pkt[i + 5] = (byte) params[i];
        }
        //最后一字节为校验和
        for (int i = 0; i < pkt.length - 1; i++) {
            pkt[pkt.length - 1] = (byte) (pkt[pkt.length - 1] + pkt[i]);
        }
        DataDev.SERIAL_TPMS.write(pkt);
    }

    //解析胎压数据帧，数据取自buffer
    public void parseFrame(int offset, int length) {
        // buffer[offset] is the frame type (99 or 102) and offset+1 is the sub-type that picks the
        // layout.
        switch (buffer[offset+1]) {//指令类型
            case 0:
                if (length > 3) {
                    // Channel bytes of 6 and above are dropped, because the arrays hold six tires.
                    int tireId = buffer[offset+2] & 0xFF;//通道
                    if (tireId >= this.pressureRaw.length) {
                        return;
                    }
                    // A 24-bit big-endian value: the bytes 01 86 A0 give 100000.
                    int pressureRaw = ((buffer[offset+3] & 0xFF) << 16) | ((buffer[offset+4] & 0xFF) << 8) | (buffer[offset+5] & 0xFF);//气压原始值
                    if (pressureRaw != this.pressureRaw[tireId]) {
                        this.pressureRaw[tireId] = pressureRaw;
                        ModuleCallbackList.update(DataTpms.MCLS, 5, tireId, this.pressureRaw[tireId]);
                    }
                    // Only the low two bits of the high byte are kept, so the maximum is 3<<8 |
                    // 255 = 1023.
                    int temperatureRaw = ((buffer[offset + 6] & 0x03) << 8) | (buffer[offset + 7] & 0xFF);//胎温原始值，高字节只保留最低两位
                    if (temperatureRaw != this.temperatureRaw[tireId]) {
                        this.temperatureRaw[tireId] = temperatureRaw;
                        ModuleCallbackList.update(DataTpms.MCLS, 6, tireId, this.temperatureRaw[tireId]);
                    }
                    int temperature = (buffer[offset + 8] & 0xFF) - 50;
                    if (temperature != this.temperatures[tireId]) {
                        this.temperatures[tireId] = temperature;
                        ModuleCallbackList.update(DataTpms.MCLS, 7, tireId, this.temperatures[tireId]);
                    }
                    // The status byte is signed, so the & 0x01 after each shift is what strips
                    // sign extension; 0x9D sets bits 7, 4, 3 and 2 and gives a battery value of 1.
                    int sensorStatus1 = (buffer[offset + 9] >> 7) & 0x01;//状态值向右移动 7 位，再与 0x01（即 00000001）按位与，取出最高位
                    if (sensorStatus1 != this.sensorStatusA[tireId]) {
                        this.sensorStatusA[tireId] = sensorStatus1;
                        ModuleCallbackList.update(DataTpms.MCLS, 8, tireId, this.sensorStatusA[tireId]);
                    }
                    int sensorStatus2 = (buffer[offset + 9] >> 4) & 0x01;
                    if (sensorStatus2 != this.sensorStatusB[tireId]) {
                        this.sensorStatusB[tireId] = sensorStatus2;
                        ModuleCallbackList.update(DataTpms.MCLS, 9, tireId, this.sensorStatusB[tireId]);
                    }
                    int sensorStatus3 = (buffer[offset + 9] >> 3) & 0x01;
                    if (sensorStatus3 != this.sensorStatusC[tireId]) {
                        this.sensorStatusC[tireId] = sensorStatus3;
                        ModuleCallbackList.update(DataTpms.MCLS, 10, tireId, this.sensorStatusC[tireId]);
                    }
                    int sensorStatus4 = (buffer[offset + 9] >> 2) & 0x01;
                    if (sensorStatus4 != this.sensorStatusD[tireId]) {
                        this.sensorStatusD[tireId] = sensorStatus4;
                        ModuleCallbackList.update(DataTpms.MCLS, 11, tireId, this.sensorStatusD[tireId]);
                    }
                    // The low two bits give the battery state, from 0 to 3.
                    int batteryLevel = buffer[offset + 9] & 0x03;//电池电量状态
                    if (batteryLevel != this.sensorLevels[tireId]) {
                        this.sensorLevels[tireId] = batteryLevel;
                        ModuleCallbackList.update(DataTpms.MCLS, 13, tireId, this.sensorLevels[tireId]);
                    }
                    //打开胎压APP
                    checkTireAlert(sensorStatus1, sensorStatus2, sensorStatus3, sensorStatus4, batteryLevel);
                }
                return;
            // These sub-types share the layout of sub-type 0: channel at +2, then pressure, raw
            // temperature, temperature and status.
            case 32: //0x20
            case 64: //0x40
            case 96: //0x60
            case -128: //0x80
                if (length > 3) {
                    int tireId = buffer[offset+2] & 0xFF;//通道
                    if (tireId >= this.pressureRaw.length) {
                        return;
                    }
                    int pressureRaw = ((buffer[offset+3] & 0xFF) << 16) | ((buffer[offset+4] & 0xFF) << 8) | (buffer[offset+5] & 0xFF);//气压原始值
                    if (pressureRaw != this.pressureRaw[tireId]) {
                        this.pressureRaw[tireId] = pressureRaw;
                        ModuleCallbackList.update(DataTpms.MCLS, 5, tireId, this.pressureRaw[tireId]);
                    }
                    int temperatureRaw = ((buffer[offset + 6] & 0x03) << 8) | (buffer[offset + 7] & 0xFF);//胎温原始值，高字节只保留最低两位
                    if (temperatureRaw != this.temperatureRaw[tireId]) {
                        this.temperatureRaw[tireId] = temperatureRaw;
                        ModuleCallbackList.update(DataTpms.MCLS, 6, tireId, this.temperatureRaw[tireId]);
                    }
                    int temperature = (buffer[offset + 8] & 0xFF) - 50;
                    if (temperature != this.temperatures[tireId]) {
                        this.temperatures[tireId] = temperature;
                        ModuleCallbackList.update(DataTpms.MCLS, 7, tireId, this.temperatures[tireId]);
                    }
                    int sensorStatus1 = (buffer[offset + 9] >> 7) & 0x01;//状态值向右移动 7 位，再与 0x01（即 00000001）按位与，取出最高位
                    if (sensorStatus1 != this.sensorStatusA[tireId]) {
                        this.sensorStatusA[tireId] = sensorStatus1;
                        ModuleCallbackList.update(DataTpms.MCLS, 8, tireId, this.sensorStatusA[tireId]);
                    }
                    int sensorStatus2 = (buffer[offset + 9] >> 4) & 0x01;
                    if (sensorStatus2 != this.sensorStatusB[tireId]) {
                        this.sensorStatusB[tireId] = sensorStatus2;
                        ModuleCallbackList.update(DataTpms.MCLS, 9, tireId, this.sensorStatusB[tireId]);
                    }
                    int sensorStatus3 = (buffer[offset + 9] >> 3) & 0x01;
                    if (sensorStatus3 != this.sensorStatusC[tireId]) {
                        this.sensorStatusC[tireId] = sensorStatus3;
                        ModuleCallbackList.update(DataTpms.MCLS, 10, tireId, this.sensorStatusC[tireId]);
                    }
                    int sensorStatus4 = (buffer[offset + 9] >> 2) & 0x01;
                    if (sensorStatus4 != this.sensorStatusD[tireId]) {
                        this.sensorStatusD[tireId] = sensorStatus4;
                        ModuleCallbackList.update(DataTpms.MCLS, 11, tireId, this.sensorStatusD[tireId]);
                    }
                    int batteryLevel = buffer[offset + 9] & 0x03;//电池电量状态
                    if (batteryLevel != this.sensorLevels[tireId]) {
                        this.sensorLevels[tireId] = batteryLevel;
                        ModuleCallbackList.update(DataTpms.MCLS, 13, tireId, this.sensorLevels[tireId]);
                    }
                    checkTireAlert(sensorStatus1, sensorStatus2, sensorStatus3, sensorStatus4, batteryLevel);
                }
                return;
            case -1:
                // 0xFF is reported as id 15 value 0, and also as id 16 value 0 when the frame type
                // is 102.
                ModuleCallbackList.update(DataTpms.MCLS, 15, 0);
                if (((buffer[offset] & 0xFF) == 102)) {
                    ModuleCallbackList.update(DataTpms.MCLS, 16, 0);
                }
                return;
            case 1:
            case 2:
            case 3:
            case 4: {
                // The sub-type itself is the tire index (1 to 4), so no bounds check is needed,
                // and every field sits one byte earlier than in the channel layout.
                int tireId = buffer[offset + 1] & 0xFF;//指令类型即通道
                int pressureRaw = ((buffer[offset + 2] & 0xFF) << 16) | ((buffer[offset + 3] & 0xFF) << 8) | (buffer[offset + 4] & 0xFF);
                if (pressureRaw != this.pressureRaw[tireId]) {
                    this.pressureRaw[tireId] = pressureRaw;
                    ModuleCallbackList.update(DataTpms.MCLS, 5, tireId, this.pressureRaw[tireId]);
                }
                int temperatureRaw = ((buffer[offset + 5] & 0x03) << 8) | (buffer[offset + 6] & 0xFF);
                if (temperatureRaw != this.temperatureRaw[tireId]) {
                    this.temperatureRaw[tireId] = temperatureRaw;
                    ModuleCallbackList.update(DataTpms.MCLS, 6, tireId, this.temperatureRaw[tireId]);
                }
                int temperature = (buffer[offset + 7] & 0xFF) - 50;
                if (temperature != this.temperatures[tireId]) {
                    this.temperatures[tireId] = temperature;
                    ModuleCallbackList.update(DataTpms.MCLS, 7, tireId, this.temperatures[tireId]);
                }
                int sensorStatus1 = (buffer[offset + 8] >> 7) & 0x01;//状态值向右移动 7 位，再与 0x01（即 00000001）按位与，取出最高位
                if (sensorStatus1 != this.sensorStatusA[tireId]) {
                    this.sensorStatusA[tireId] = sensorStatus1;
                    ModuleCallbackList.update(DataTpms.MCLS, 8, tireId, this.sensorStatusA[tireId]);
                }
                int sensorStatus2 = (buffer[offset + 8] >> 4) & 0x01;
                if (sensorStatus2 != this.sensorStatusB[tireId]) {
                    this.sensorStatusB[tireId] = sensorStatus2;
                    ModuleCallbackList.update(DataTpms.MCLS, 9, tireId, this.sensorStatusB[tireId]);
                }
                int sensorStatus3 = (buffer[offset + 8] >> 3) & 0x01;
                if (sensorStatus3 != this.sensorStatusC[tireId]) {
                    this.sensorStatusC[tireId] = sensorStatus3;
                    ModuleCallbackList.update(DataTpms.MCLS, 10, tireId, this.sensorStatusC[tireId]);
                }
                int sensorStatus4 = (buffer[offset + 8] >> 2) & 0x01;
                if (sensorStatus4 != this.sensorStatusD[tireId]) {
                    this.sensorStatusD[tireId] = sensorStatus4;
                    ModuleCallbackList.update(DataTpms.MCLS, 11, tireId, this.sensorStatusD[tireId]);
                }
                int batteryLevel = buffer[offset + 8] & 0x03;
                if (batteryLevel != this.sensorLevels[tireId]) {
                    this.sensorLevels[tireId] = batteryLevel;
                    ModuleCallbackList.update(DataTpms.MCLS, 13, tireId, this.sensorLevels[tireId]);
                }
                //打开胎压APP
                checkTireAlert(sensorStatus1, sensorStatus2, sensorStatus3, sensorStatus4, batteryLevel);
                return;
            }
            case -86:
                // 0xAA is the value-1 counterpart of the 0xFF case above.
                ModuleCallbackList.update(DataTpms.MCLS, 15, 1);
                if (((buffer[offset] & 0xFF) == 102)) {
                    ModuleCallbackList.update(DataTpms.MCLS, 16, 1);
                }
                return;
            default:
                return;
        }
    }

    //打开胎压APP
    public void checkTireAlert(int flagA, int flagB, int flagC, int flagD, int flagBattery) {
        // connectState is updated only by pollTask, so alerts stay off until its next run after
        // frames resume.
        if (connectState == 1) { //已连接
            // Any of the four status bits, or a battery state of 1 or 2, triggers; battery states
            // 0 and 3 do not.
            if (DataTpms.mTpmsWarnning == 1 && (flagA == 1 || flagB == 1 || flagC == 1 || flagD == 1 || flagBattery == 1 || flagBattery == 2)) {
                // The app is launched only when it is not already on top, so repeated frames do
                // not launch it again.
                if (!JumpPage.isAppTop("com.valdetra.tire")) {
                    JumpPage.activityByIntentName("com.valdetra.tire");
                }
            }
        }
    }

    //接收下位数据，拼包后按帧交给handleFrame处理
    @Override
    public void onReceive(byte[] raw) {
        // A null or empty chunk is never parsed; the call just pauses for 100 ms.
        if ((raw != null) && (raw.length > 0)) {
            //缓冲区放不下时清空
            if (writePos + raw.length > buffer.length) {
                writePos = 0;
                parsePos = 0;
                frameLength = 0;
            }
            //将raw存在buffer的writePos位置
            System.arraycopy(raw, 0, buffer, writePos, raw.length);
            writePos += raw.length;
            // A pending frame's header has already been shifted to buffer[0], so frameLength is
            // its absolute checksum index.
            if (frameLength!=0){
                //上次有未收完的帧，帧头已移到buffer开头
                if (frameLength < writePos){
                    // The sum covers every byte before the checksum, header included, the same way
                    // sendPacket builds it.
                    byte checksum=buffer[0];
                    for (int i=1;i<frameLength;i++){
                        checksum=(byte)(checksum+buffer[i]);
                    }
                    if(checksum==buffer[frameLength]){
                        // Offset 4 skips the three header bytes and the length byte, so
                        // handleFrame starts at the command byte.
                        handleFrame(buffer,4,frameLength-4);
                        // The +1 steps past the checksum, because the search loop below starts at
                        // parsePos without incrementing first.
                        parsePos=frameLength+1;//跳过校验和
                    }else {
                        // A bad checksum resumes the search 3 bytes into the rejected frame, the
                        // same resume point as the loop's +2 followed by its ++.
                        parsePos=3;
                    }
                    frameLength=0;
                }else {
                    // Nothing is shifted here, because the frame already starts at 0; more bytes
                    // are awaited.
                    return;//帧还没收完，等待下次数据
                }
            }
            // Stopping 3 bytes short ensures the length byte at parsePos+3 is present, and it
            // leaves a header that straddles two reads for the next call.
            int parseEnd = writePos - 3;//查找包头AA A1 41 len
            for (; parsePos < parseEnd; parsePos++) {
                if((buffer[parsePos] == (byte)0xAA)&&(buffer[parsePos+1]==(byte)0xA1)&&(buffer[parsePos+2]==(byte)0x41)){
                    // The length byte is the full frame size, checksum included.
                    frameLength=buffer[parsePos+3]&0xFF;
                    // 6 is the smallest frame: 4 header bytes, a command byte and a checksum;
                    // shorter lengths are treated as a false header.
                    if (frameLength>=6){
                        // This converts the length to the absolute checksum index: a header at 10
                        // with length 7 puts the checksum at 16.
                        frameLength=frameLength+parsePos-1;//校验和所在位置
                        if (frameLength<writePos){
                            //整帧已收到，累加到校验和之前的数据
                            byte checksum=buffer[parsePos];
                            int k=parsePos+1;
                            while(k<frameLength){
                                checksum = (byte) (checksum+buffer[k]);
                                k++;
                            }
                            if (checksum ==buffer[frameLength]){
                                handleFrame(buffer,parsePos+4,frameLength - parsePos - 4);//跳过4字节包头
                                // The loop's ++ then moves past the checksum to the next candidate
                                // header.
                                parsePos=frameLength;
                            }else {
                                parsePos=parsePos+2;
                            }
                            frameLength=0;
                        }else {
                            //帧没收完，记下相对帧头的校验和位置
                            frameLength=frameLength-parsePos;
                            break;
                        }
                    }else {
                        frameLength=0;
                    }
                }
            }
            // The bytes before parsePos are either consumed or hold no header start, so they are
            // dropped and the rest is shifted down.
            if (parsePos != 0) {
                //把未处理的数据移到缓冲区开头
                writePos -= parsePos;
                if (writePos != 0) {
                    System.arraycopy(buffer, parsePos, buffer, 0, writePos);
                }
                parsePos = 0;
            }
            return;
        } else {
            ToolkitApp.threadSleep(100L);
            return;
        }
    }

    /**
     * Replays the cached values for the requested id to the newly registered callback, one call
     * per tire for the per-tire ids; ids not listed get no replay.
     */
    @Override
    public void register(IModuleCallback reg, int uid, int mask) {
        switch (uid) {
            case 2: //发送胎压
                for (int i = 0; i < pressures.length; i++) {
                    ModuleCallbackList.update(reg, uid, i, pressures[i]);
                }
                break;
            case 3: // 发送告警
                for (int i = 0; i < alarmFlags.length; i++) {
                    ModuleCallbackList.update(reg, uid, i, alarmFlags[i]);
                }
                break;
            case 4: // 胎温
                // Temperature is a single shared value taken from DataTpms.DATA, not a per-tire
                // array.
                ModuleCallbackList.update(reg, uid, DataTpms.DATA[uid]);
                break;
            case 5: // 胎压原始值
                for (int i = 0; i < pressureRaw.length; i++) {
                    ModuleCallbackList.update(reg, uid, i, pressureRaw[i]);
                }
                break;
            case 6: // 胎温原始值
                for (int i = 0; i < temperatureRaw.length; i++) {
                    ModuleCallbackList.update(reg, uid, i, temperatureRaw[i]);
                }
                break;
            case 7: // 胎温
                for (int i = 0; i < temperatures.length; i++) {
                    ModuleCallbackList.update(reg, uid, i, temperatures[i]);
                }
                break;
            case 8: // 状态位A
                for (int i = 0; i < sensorStatusA.length; i++) {
                    ModuleCallbackList.update(reg, uid, i, sensorStatusA[i]);
                }
                break;
            case 9: // 状态位B
                for (int i = 0; i < sensorStatusB.length; i++) {
                    ModuleCallbackList.update(reg, uid, i, sensorStatusB[i]);
                }
                break;
            case 10: // 状态位C
                for (int i = 0; i < sensorStatusC.length; i++) {
                    ModuleCallbackList.update(reg, uid, i, sensorStatusC[i]);
                }
                break;
            case 11: // 状态位D
                for (int i = 0; i < sensorStatusD.length; i++) {
                    ModuleCallbackList.update(reg, uid, i, sensorStatusD[i]);
                }
                break;
            case 13: // 电池电量状态
                for (int i = 0; i < sensorLevels.length; i++) {
                    ModuleCallbackList.update(reg, uid, i, sensorLevels[i]);
                }
                break;
            case 18: // 发送到UI：连接状态
                ModuleCallbackList.update(reg, uid, connectState);
                break;
        }
    }

    /**
     * Nothing is held per registration, so there is nothing to release.
     */
    @Override
    public void unregister(IModuleCallback request, int uid) {
    }

    /**
     * No values are served on request; clients get state only through register replays and update
     * pushes.
     */
    @Override
    public ModuleObject get(int uid, int[] ints, float[] floats, String[] strings) {
        return null;
    }

}

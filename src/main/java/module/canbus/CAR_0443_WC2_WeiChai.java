/*
 * Decodes incoming CAN frames from a vehicle bus and sends control commands back to the MCU.
 * onHandle picks a branch by the frame ID byte and publishes vehicle status bits, door bits, radar
 * distances and steering-wheel key events through HandlerCanbus, HandlerMain and HandlerAnalysis.
 * cmd and cmdAirToCanbus build fixed MCU frames with ToolkitDev.writeMcu. Key handling keeps state
 * across calls in CanKey, TemCanKey and Longtime: a press and its later release arrive as separate
 * frames.
 */
package module.canbus;

import android.os.RemoteException;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.TypeWC2_Data;
import module.main.HandlerMain;

public class CAR_0443_WC2_WeiChai extends CanbusBase {
    /**
     * Holds the raw key code from the most recent 0x11 frame; it is overwritten on every such
     * frame.
     */
    int CanKey = 0;

    /**
     * Each row maps a frame key code (column 0) to a key event code (column 1). The lookup scans
     * rows in order, and the row index is what TemCanKey remembers between frames.
     */
    int[][] KeyCanKeyTable = {
            {1, 7},// 上
            {2, 8},// 下
            {3, 12},// 左
            {4, 13},// 右
            {5, 18},// 确定/播放暂停
            {8, 3},// 返回/下一曲
            {9, 4}, //菜单/上一曲
    };
/**
 * Press latch: 0 means no down event has been sent for the current press. It is set to 1 after
 * sending one and cleared only when a release event is sent.
 */
byte Longtime = 0;
    public static final int U_CNT_MAX = 98;

    @Override
    public void onHandle(byte[] buffer, int offset, int length) {
        // The byte at offset+1 is the frame ID; payload bytes start at offset+2. Masking gives
        // 0..255, so IDs such as 0x11 match as positive ints.
        int CanId = buffer[offset + 1] & 0xFF;
        switch (CanId) {
            case 49://车况
                int temp0 = buffer[offset + 2] & 0xFF;
                int temp1 = buffer[offset + 3] & 0xFF;
                int temp2 = buffer[offset + 4] & 0xFF;
                int temp4 = buffer[offset + 6] & 0xFF;
                int temp6 = buffer[offset + 8] & 0xFF;
                // Single flags are taken as one bit each. The byte at offset+7 is passed without
                // masking, so 0x80-0xFF arrive negative, for example 0xF0 gives -16.
                HandlerCanbus.update(53, new int[]{(temp0 >> 0) & 1});
                //后备箱
                HandlerCanbus.update(10, new int[]{(temp0 >> 6) & 1});
                // 手刹
                HandlerCanbus.update(12, new int[]{(temp1 >> 4) & 1});
                // 车头闪灯
                HandlerCanbus.update(16, new int[]{(temp2 >> 5) & 1});
                // 近光灯
                HandlerCanbus.update(65, new int[]{(temp2 >> 4) & 1});
                // 车速
                HandlerCanbus.update(77, new int[]{temp4 & 0xFF});
                // 发动机转速（有符号原值）
                HandlerCanbus.update(21, new int[]{buffer[offset + 7]});
                HandlerCanbus.update(27, new int[]{temp6 & 0xFF});
                break;

            // Six payload bytes are each converted by CarGetRadarDistancef4 before reaching a
            // sensor. The bytes at offset+7 and offset+8 are skipped, and the front-right value
            // comes from offset+9.
            case 65:
                //雷达信号
                HandlerMain.radarRl(TypeWC2_Data.CarGetRadarDistancef4(buffer[offset + 2] & 0xFF));
                HandlerMain.radarRml(TypeWC2_Data.CarGetRadarDistancef4(buffer[offset + 3] & 0xFF));
                HandlerMain.radarRmr(TypeWC2_Data.CarGetRadarDistancef4(buffer[offset + 4] & 0xFF));
                HandlerMain.radarRr(TypeWC2_Data.CarGetRadarDistancef4(buffer[offset + 5] & 0xFF));
                HandlerMain.radarFl(TypeWC2_Data.CarGetRadarDistancef4(buffer[offset + 6] & 0xFF));
                HandlerMain.radarFr(TypeWC2_Data.CarGetRadarDistancef4(buffer[offset + 9] & 0xFF));
                break;
            // Door bits come from bits 7 down to 2 of the byte at offset+3. A nonzero
            // sDriverOnRight swaps which of bits 7 and 6 drives IDs 1 and 2. For example, 0x80
            // sets ID 1 with the driver on the left but ID 2 with the driver on the right.
            case 26:
                // 主驾在右时，前两位对调
                if (DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(1, new int[]{(buffer[offset + 3] >> 7) & 1});
                    HandlerCanbus.update(2, new int[]{(buffer[offset + 3] >> 6) & 1});
                } else {
                    HandlerCanbus.update(1, new int[]{(buffer[offset + 3] >> 6) & 1});
                    HandlerCanbus.update(2, new int[]{(buffer[offset + 3] >> 7) & 1});
                }
                HandlerCanbus.update(3, new int[]{(buffer[offset + 3] >> 5) & 1});
                HandlerCanbus.update(4, new int[]{(buffer[offset + 3] >> 4) & 1});
                HandlerCanbus.update(5, new int[]{(buffer[offset + 3] >> 3) & 1});
                HandlerCanbus.update(0, new int[]{(buffer[offset + 3] >> 2) & 1});
                // The two bytes are passed with offset+6 first and offset+5 second, followed by
                // the fixed arguments true and 540.
                HandlerCanbus.HandguijNew(buffer[offset+6],buffer[offset+5], true, 540);
                break;
            case 0x11:
                //方向盘按键
                CanKey = buffer[offset + 4] & 0xFF;
                int status = buffer[offset + 5] & 0xFF;
                int i;
                // If no row matches, i ends equal to the table length, and the press branch then
                // sends nothing. A match on a nonzero code stores the row index, so the later
                // release frame can name the key. For example, code 5 maps to row 4, which sends
                // keyEvent(18, 0) on press and keyEvent(18, 1) on release.
                for (i = 0; i < KeyCanKeyTable.length; i++) {
                    if (CanKey == KeyCanKeyTable[i][0]) {
                        if (CanKey != 0) {
                            TemCanKey = i;
                        }
                        break;
                    }
                }
                // A nonzero status means pressed. The Longtime latch sends only one down event, so
                // repeated frames while the key is held add nothing.
                if (status != 0) {
                    if (i < KeyCanKeyTable.length ) {
                        if (Longtime == 0) {
                            Longtime++;
                            HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                        }
                    }
                } else {
                    // On release, the up event goes to the remembered row. TemCanKey is then reset
                    // to 0xff, so a duplicate release frame sends no second event.
                    if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xff) {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                        Longtime = 0;
                    }
                    TemCanKey = 0xff;
                }
                break;
            default:
                break;
        }

    }
    /**
     * 0xff marks that no pressed key is waiting for its release event.
     */
    int TemCanKey = 0xff;

    @Override
    public void cmd(int cmdId, int[] iValues, float[] fValues, String[] sValues) throws RemoteException {
        switch (cmdId) {
            case 1:
                // Reads iValues[0] and iValues[1], so the caller must supply at least two ints.
                ToolkitDev.writeMcu(0xe3, 0x02, 0x3d, iValues[0], iValues[1]);
                break;
        }
    }

    @Override
    public void in() {
        // The base setup runs first, then the feature flags for this vehicle are set.
        super.in();
        CANBUS_INFO.mAppShow = null;
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 1;
        CANBUS_INFO.mExistRotating = 1;
        CANBUS_INFO.mExistAirControl = 1;
    }

    @Override
    public void out() {
        super.out();
    }

    @Override
    public void cmdAirToCanbus(int[] data) {
        // The guard makes sure data[1] exists before any branch reads it.
        if (data == null || data.length < 2) {
            return;
        }
        int cmd = data[0];
        switch (cmd) {
            //分区温度
            case 68:
                // Only command 68 is handled. data[1] values 1 to 12 each select a fixed
                // three-byte payload after 0x6f, 0x14, and any other value sends nothing.
                if (data[1] == 10) {
                    ToolkitDev.writeMcu(0xe3, 0x04, 0x6f, 0x14, 0x00, 0x00, 0x10);// 设置（有效+出风口全关）
                } else if (data[1] == 9) {
                    ToolkitDev.writeMcu(0xe3, 0x04, 0x6f, 0x14, 0x00, 0x00, 0x20);// 设置（出风口全开）
                } else if (data[1] == 1) {
                    ToolkitDev.writeMcu(0xe3, 0x04, 0x6f, 0x14, 0x20, 0x00, 0x00);//有效+人脸模式
                } else if (data[1] == 2) {
                    ToolkitDev.writeMcu(0xe3, 0x04, 0x6f, 0x14, 0x10, 0x00, 0x00);//有效+混合模式
                } else  if (data[1] == 3) {
                    ToolkitDev.writeMcu(0xe3, 0x04, 0x6f, 0x14, 0x02, 0x00, 0x00);//有效 + 关闭后风窗自动防雾
                } else if (data[1] == 4) {
                    ToolkitDev.writeMcu(0xe3, 0x04, 0x6f, 0x14, 0x01, 0x00, 0x00);//有效 +打开后风窗自动防雾
                } else if (data[1] == 5) {
                    ToolkitDev.writeMcu(0xe3, 0x04, 0x6f, 0x14, 0x00, 0x20, 0x00);//有效 +关闭前风窗自动防雾
                } else if (data[1] == 6) {
                    ToolkitDev.writeMcu(0xe3, 0x04, 0x6f, 0x14, 0x00, 0x10, 0x00);//有效 + 打开前风窗自动防雾
                } else if (data[1] == 7) {
                    ToolkitDev.writeMcu(0xe3, 0x04, 0x6f, 0x14, 0x00, 0x02, 0x00);//有效 + 关闭前风窗湿度控制
                } else if (data[1] == 8) {
                    ToolkitDev.writeMcu(0xe3, 0x04, 0x6f, 0x14, 0x00, 0x01, 0x00);//有效 +打开前风窗湿度控制
                } else if (data[1] == 11) {
                    ToolkitDev.writeMcu(0xe3, 0x04, 0x6f, 0x14, 0x22, 0x22, 0x22);//有效 +所有窗户除霜打开
                } else if (data[1] == 0x0c) {
                    ToolkitDev.writeMcu(0xe3, 0x04, 0x6f, 0x14, 0x11, 0x11, 0x11);//有效 +所有窗户除霜关闭
                }
                break;
        }
    }


}

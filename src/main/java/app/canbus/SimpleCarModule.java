/*
 * Handles a smaller CAN protocol in which the frame's first byte selects the handling. Types 1 and
 * 2 become key press and release events through two lookup tables, type 3 becomes numbered
 * parameters, and type 113 sets the display name. Each key table has its own held-row field, so a
 * release sends the key remembered from the matching press. `onInit` and `onRelease` only attach
 * and detach ACC-related tasks, while `cmd` and `get` do nothing.
 */
package app.canbus;

import module.canbus.analysis.HandlerAnalysis;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import util.ModuleCallbackList;
import module.main.EventMain;

/**
 * 简单车辆模块
 * 功能：处理简单车辆的基本CAN总线通信
 */
public class SimpleCarModule extends BaseModule
{
    /**
     * Table row of the held key, with 255 meaning none. Both start at none.
     */
    public int TemCanKey = 255;
    public int TemCanKey2 = 255;
    /**
     * Last key code read from a type 1 frame; `CanKey2` holds the same for type 2 frames.
     */
    public int CanKey;
    public int CanKey2;
    
    /** 控制A：[帧内按键编码, 遥控器按键编码] */
    public int[][] KeyCanKeyTable = {{1, 7}, {2, 8}, {18, 67}, {19, 68}, {21, 2}};
    
    /** 控制B：[帧内按键编码, 遥控器按键编码] */
    public int[][] KeyCanKeyTable2 = {{1, 7}, {2, 8}, {3, 0}, {4, 12}, {5, 11}, {6, 22}, {7, 24}, {8, 54},
            {9, 55}, {10, 64}, {11, 1}, {12, 3}, {13, 4}, {14, 65}, {15, 66},
            {16, 67}, {17, 68}, {18, 67}, {19, 68}, {20, 5}};
    
    /**
     * 模块初始化
     * 功能：设置模块配置、注册事件监听器
     */
    @Override
    public void onInit()
    {
        settings.packages = null;
        settings.modeA = 0;
        settings.modeB = 1;
        settings.modeC = 0;
        settings.flagO = 0;
        EventMain.NE_ACC_ON.addNotify(CommandPackets.repeatStartTask, 1);
    }

    /**
     * 模块反初始化
     * 功能：清理资源、取消注册事件监听器
     */
    @Override
    public void onRelease()
    {
        // Also takes `CommandPackets.repeatTask` off the one-second tick, besides undoing the
        // ACC-on registration from `onInit`.
        EventMain.NE_ACC_ON.removeNotify(CommandPackets.repeatStartTask);
        HandlerAnalysis.remove1STick(CommandPackets.repeatTask);
    }

    /**
     * 回调当前状态值
     * @param callback 回调对象
     * @param id 状态ID
     * @param mask 掩码值
     */
    @Override
    public void register(IModuleCallback callback, int id, int mask)
    {
        // Ids 0 through 97 are answered from `CanBusState.slotValues`; other ids return without a
        // callback.
        if ((id >= 0) && (id < 98))
        {
            ModuleCallbackList.update(callback, id, CanBusState.slotValues[id]);
            return;
        }
    }

    /**
     * 查询模块状态
     * @param id 状态ID
     * @param p0 参数0
     * @param p1 参数1
     * @param p2 参数2
     * @return null
     */
    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings)
    {
        return null;
    }

    /**
     * 发送值(空实现)
     * @param id 状态ID
     * @param p0 参数0
     * @param p1 参数1
     * @param p2 参数2
     */
    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings) {}

    /**
     * 解析CAN总线数据帧
     * 功能：解析从CAN总线接收到的数据帧
     * @param b 字节数组
     * @param offset 偏移量
     * @param length 长度
     */
    @Override
    public void parseFrame(byte[] b, int offset, int length)
    {
        // The payload starts at `offset + 2`; frame types other than 1, 2, 3 and 113 send nothing.
        int f = b[offset] & 0xFF;
        if (f == 1)
        {
            int v1 = b[offset + 2] & 0xFF;
            int v2 = b[offset + 3] & 0xFF;
            CanKey = v1 & 0xFF;
            int i = 0;
            // `i` stops at the matching row, or at the table length when the code is absent; only
            // a match updates `TemCanKey`.
            while (i < KeyCanKeyTable.length)
            {
                if (CanKey == KeyCanKeyTable[i][0])
                {
                    if (CanKey != 0)
                    {
                        TemCanKey = i;
                    }
                    break;
                }
                i++;
            }
            // A nonzero state presses the matched key, and zero releases the held row. Example:
            // code 18 maps to row 2 and sends key 67 down; the next zero-state frame sends 67 up
            // and resets `TemCanKey` to 255.
            if (v2 != 0)
            {
                if (i < KeyCanKeyTable.length)
                {
                    CanbusKeys.sendKey(KeyCanKeyTable[i][1], 0);
                }
            }
            else
            {
                if ((TemCanKey < KeyCanKeyTable.length) && (TemCanKey != 255))
                {
                    CanbusKeys.sendKey(KeyCanKeyTable[TemCanKey][1], 1);
                }
                TemCanKey = 255;
            }
        }
        else if (f == 2)
        {
            // Same handling as type 1, but with the 20-row second table and `TemCanKey2`.
            int v1 = b[offset + 2] & 0xFF;
            int v2 = b[offset + 3] & 0xFF;
            CanKey2 = v1 & 0xFF;
            int i = 0;
            while (i < KeyCanKeyTable2.length)
            {
                if (CanKey2 == KeyCanKeyTable2[i][0])
                {
                    if (CanKey2 != 0)
                    {
                        TemCanKey2 = i;
                    }
                    break;
                }
                i++;
            }
            if (v2 != 0)
            {
                if (i < KeyCanKeyTable2.length)
                {
                    CanbusKeys.sendKey(KeyCanKeyTable2[i][1], 0);
                }
            }
            else
            {
                if ((TemCanKey2 < KeyCanKeyTable2.length) && (TemCanKey2 != 255))
                {
                    CanbusKeys.sendKey(KeyCanKeyTable2[TemCanKey2][1], 1);
                }
                TemCanKey2 = 255;
            }
        }
        else if (f == 3)
        {
            int a = b[offset + 2];
            int second = b[offset + 3];
            int c = b[offset + 4];
            int d = b[offset + 5];
            
            // Byte `off+2`: bit 6 goes to 11, bits 3-2 to 12, bit 1 to 16 and bit 0 to 53. Byte
            // `off+3`: bit 5 goes to 65 and the low nibble to 21. Byte `off+4`: bits 6, 4 and 5 go
            // to 18, 19 and 20.
            int s = a >> 6 & 1;
            CanbusFactory.sendParam(11, s);
            s = a >> 2 & 3;
            CanbusFactory.sendParam(12, s);
            s = a >> 1 & 1;
            CanbusFactory.sendParam(16, s);
            s = a >> 0 & 1;
            CanbusFactory.sendParam(53, s);
            
            s = second >> 5 & 1;
            CanbusFactory.sendParam(65, s);
            s = second & 0xF;
            CanbusFactory.sendParam(21, s);
            
            s = c >> 6 & 1;
            CanbusFactory.sendParam(18, s);
            s = c >> 4 & 1;
            CanbusFactory.sendParam(19, s);
            s = c >> 5 & 1;
            CanbusFactory.sendParam(20, s);
            
            int k = d & 0xFF;
            // `d` is compared signed: 0 or 1 reports -2 and 29 reports -3. Any other value is sent
            // unsigned, so 0xF0 gives 240.
            if ((d == 1) || (d == 0))
            {
                CanbusFactory.sendParam(27, 0xFFFFFFFE);
            }
            else if (d == 29)
            {
                CanbusFactory.sendParam(27, 0xFFFFFFFD);
            }
            else
            {
                CanbusFactory.sendParam(27, k);
            }
        }
        else if (f == 113)
        {
            // `length` includes the two header bytes, and the text is decoded with the platform
            // default charset.
            CanbusFactory.setDisplayName(new String(b, offset + 2, length - 2));
        }
    }
}

/*
 * Decodes tyre-pressure sensor frames from serial and publishes per-sensor changes. SumFrameParser
 * accepts a 0x55 header, six data bytes and a two's-complement checksum. handleFrame decodes
 * pressure, temperature, the sensor ID and a packed status byte, keeps one TpmsSensor per ID, and
 * calls updateState with codes 200-205 only for fields that changed. handleRead replays stored
 * values for every sensor on request, scaling pressure by pressureUnit. Raw bytes arrive through
 * onData, which runs receive under the object lock.
 */
package device;

import android.util.Log;
import android.util.SparseArray;

import app.util.SystemUtil;
import app.ipc.Request;

/**
 * 胎压模块
 */
public class TpmsDevice extends BaseDevice<TpmsDevice.SumFrameParser>
        implements PluginHost.PluginListener {
    /**
     * 胎压传感器状态信息<br>
     */
    public static class TpmsSensor {
        /**
         * Fields start at 0 and the setters compare against them, so a first reading of 0 (for
         * example battery bits 0) is not reported.
         */
        public int mode;
        public int state;
        public int motion;
        public int battery;
        public float pressure;
        public float temperature;

        public String idName = "";

        /**
         *
         * @param changed pressure ？= newValue
         * @return true---值发生变化，且成功更新
         */
        public boolean setPressure(float changed) {
            // Exact float comparison; any different value counts as a change.
            boolean updated = pressure != changed;
            if (updated) {
                pressure = changed;
            }
            return updated;
        }

        /**
         *
         * @param changed temp ？= newValue
         * @return true---值发生变化，且成功更新
         */
        public boolean setTemperature(float changed) {
            boolean updated = temperature != changed;
            if (updated) {
                temperature = changed;
            }
            return updated;
        }

        /**
         *
         * @param changed mode ？= newValue
         * @return true---值发生变化，且成功更新
         */
        public boolean setMode(int changed) {
            boolean updated = mode != changed;
            if (updated) {
                mode = changed;
            }
            return updated;
        }

        /**
         *
         * @param changed state ？= newValue
         * @return true---值发生变化，且成功更新
         */
        public boolean setState(int changed) {
            boolean updated = state != changed;
            if (updated) {
                state = changed;
            }
            return updated;
        }

        /**
         *
         * @param changed motion ？= newValue
         * @return true---值发生变化，且成功更新
         */
        public boolean setMotion(int changed) {
            boolean updated = motion != changed;
            if (updated) {
                motion = changed;
            }
            return updated;
        }

        /**
         *
         * @param changed battery ？= newValue
         * @return true---值发生变化，且成功更新
         */
        public boolean setBattery(int changed) {
            boolean updated = battery != changed;
            if (updated) {
                battery = changed;
            }
            return updated;
        }

        public boolean setIdName(final String changed) {
            // Compares by string content.
            boolean updated = !idName.equals(changed);
            if (updated) {
                idName = changed;
            }
            return updated;
        }
    }

    /**
     * 胎压↑
     */
    public final int pressureCode = 200;
    /**
     * 温度↑
     */
    public final int tempCode = 201;
    /**
     * 模式↑
     */
    public final int modeCode = 202;
    /**
     * 移动↑
     */
    public final int motionCode = 203;
    /**
     * 状态↑
     */
    public final int stateCode = 204;
    /**
     * 模块电量↑
     */
    public final int batteryCode = 205;
    /**
     * 预留↑
     */
    public final int spareCode = 206;

    /**
     * Set by onAttach.
     */
    public PluginHost listener;
    /**
     * 0 publishes the raw pressure; 1 and 2 select the factors in scalePressure.
     */
    public int pressureUnit = 0;
    /**
     * 所有胎压传感器状态信息<br>
     * Key - 传感器 ID
     */
    public SparseArray<TpmsSensor> sensors = new SparseArray<TpmsSensor>();

    /**
     * 胎压模块
     *
     * @param rxPro 接收标识
     * @param txPro 发送标识
     */
    public TpmsDevice(int rxPro, int txPro) {
        super(rxPro, txPro);
        protocol = new SumFrameParser();
        protocol.loadHeader();
    }

    @Override
    public void onAttach(PluginHost listener) {
        this.listener = listener;
    }

    @Override
    public void onData(byte[] data) {
        synchronized (this) {
            // Holding the lock keeps bytes from concurrent onData calls from interleaving in the
            // shared parser state.
            receive(data);
        }
    }

    /**
     * [0]压力 [1]温度 [2]bit6~7:模式 bit4~5:移动状态 bit2~3:状态 bit0~1:电量<br>
     * [3]ID0 [4]ID1 [5]ID2
     */
    @Override
    public void handleFrame(final int[] valid) {
        // 压力值
        float pressure = valid[0] * 3.14f * 1;
        // 温度
        float temperature = valid[1] - 50;
        // Pressure is raw×3.14 and temperature is raw−50. Example: valid[0]=80 gives 251.2 and
        // valid[1]=75 gives 25.
        int idVal = SystemUtil.pack3(valid[3], valid[4], valid[5]);
        // Example: ID bytes 0x12 0x34 0x56 give "123456".
        String idName = String.format("%02X%02X%02X", valid[3], valid[4],
                valid[5]);
        // 模式
        int mode = (valid[2] >> 6) & 3;
        // 移动状态
        int motion = (valid[2] >> 4) & 3;
        // 状态
        int state = (valid[2] >> 2) & 3;
        // 电量
        int battery = (valid[2]) & 3;
        // Status byte example: 0xB6 gives mode 2, motion 3, state 1, battery 2. A sensor is
        // created on the first frame for its ID, and its name is set only then.
        TpmsSensor sensor = sensors.get(idVal, null);
        if (sensor == null) {
            sensor = new TpmsSensor();
            sensor.setIdName(idName);
            sensors.put(idVal, sensor);
        }
        // 胎压值回调
        if (sensor.setPressure(pressure)) {
            // The stored pressure stays raw and only the published copy is scaled, so change
            // detection does not depend on the unit.
            pressure = scalePressure(pressure);
            // The float carries the value and the string carries the sensor ID; the int entry is a
            // fixed constant.
            updateState(200, new int[]{-16777215},
                    new float[]{pressure}, new String[]{sensor.idName});
        }
        // 温度值回调
        if (sensor.setTemperature(temperature)) {
            updateState(201, new int[]{-16777215},
                    new float[]{temperature}, new String[]{sensor.idName});
        }
        // 胎压模式回调
        if (sensor.setMode(mode)) {
            // Each field is reported separately, so one frame can produce up to six calls, in the
            // order pressure, temperature, mode, state, motion, battery.
            updateState(202, new int[]{mode}, null,
                    new String[]{sensor.idName});
        }
        // 胎压状态回调
        if (sensor.setState(state)) {
            updateState(204, new int[]{state}, null,
                    new String[]{sensor.idName});

        }
        // 移动状态回调
        if (sensor.setMotion(motion)) {
            updateState(203, new int[]{motion}, null,
                    new String[]{sensor.idName});
        }
        // 模块电量状态改变
        if (sensor.setBattery(battery)) {
            updateState(205, new int[]{battery}, null,
                    new String[]{sensor.idName});
        }

        Log.e("tpms", String.format("00 senor : [pressure: %.2f, temp: %.2f, id: %d, idName: %s, mode: %d, motion: %d, state: %d, battery: %d]",
                sensor.pressure, sensor.temperature, idVal, sensor.idName,
                sensor.mode, sensor.motion, sensor.state, sensor.battery));
    }

    /**
     * @param request model模块的回调实体
     * @param cmdCode 数据更新码
     * @param slot    数据更新模式
     */
    @Override
    public boolean handleRead(Request request, int cmdCode, int slot) {
        final int size = sensors.size();
        Log.e("test", "-----updateCode :" + cmdCode);

        // With no sensors yet, or slot 0, the base class handles the read.
        if (size <= 0 || slot == 0) {
            return super.handleRead(request, cmdCode, slot);
        }

        // Each case resends the stored value for every sensor, changed or not.
        boolean isResponded = true;
        TpmsSensor sensor;
        switch (cmdCode) {

            case 200:
                for (int i = 0; i < size; i++) {
                    sensor = sensors.valueAt(i);
                    float newData = sensor.pressure;
                    newData = scalePressure(newData);
                    updateState(200, new int[]{-16777215},
                            new float[]{newData}, new String[]{sensor.idName});
                }
                break;

            case 201:
                for (int i = 0; i < size; i++) {
                    sensor = sensors.valueAt(i);
                    updateState(201, new int[]{-16777215},
                            new float[]{sensor.temperature},
                            new String[]{sensor.idName});
                }
                break;

            case 202:
                for (int i = 0; i < size; i++) {
                    sensor = sensors.valueAt(i);
                    updateState(202, new int[]{sensor.mode}, null,
                            new String[]{sensor.idName});
                }
                break;

            case 204:
                for (int i = 0; i < size; i++) {
                    sensor = sensors.valueAt(i);
                    updateState(204, new int[]{sensor.state}, null,
                            new String[]{sensor.idName});
                }
                break;

            case 203:
                for (int i = 0; i < size; i++) {
                    sensor = sensors.valueAt(i);
                    updateState(203, new int[]{sensor.motion}, null,
                            new String[]{sensor.idName});
                }
                break;

            case 205:
                for (int i = 0; i < size; i++) {
                    sensor = sensors.valueAt(i);
                    updateState(205, new int[]{sensor.battery}, null,
                            new String[]{sensor.idName});
                }
                break;

            default:
                // Code 206 and any unknown code are reported as not handled.
                isResponded = false;
                break;
        }
        return isResponded;
    }

    /**
     * 胎压单位转换
     *
     * @param pressure 原始胎压值
     * @return 按当前单位换算后的胎压值
     */
    public float scalePressure(float pressure) {
        // 压力单位转换
        float data = pressureUnit == 2 ? 0.01F : 1;
        if (pressureUnit == 1) {
            data = 0.14503776F;
        }
        return pressure * data;
    }

    public static class SumFrameParser extends FrameParser {

        public int[] headerBytes = new int[]{0x55};

        @Override
        public void reset() {
            // Calls super only; there is no extra state to clear.
            super.reset();
        }

        @Override
        public boolean needsHeaderCheck() {
            // A hook that fixes the length at 6 once the header is matched. Because super returns
            // false, the first byte after the header is stored as data.
            frameLength = 6;
            return super.needsHeaderCheck();
        }

        @Override
        public boolean readLength(int location) {
            return frameLength != null;
        }

        @Override
        public boolean verifyChecksum(int checksum) {
            // Starts at 85 (0x55) so the header byte is included; the checksum is the two's
            // complement of the low byte. Example: a data sum of 0x10 gives 0x65 and expects 0x9B.
            int sum = 85;

            for (int i = 0; i < frameLength; i++) {
                sum += buffer[i] & 0xff;
            }

            int cs = ((~sum + 1) & 0xff);
            return cs == checksum;
        }

        @Override
        public int[] getHeader() {
            return headerBytes;
        }
    }
}

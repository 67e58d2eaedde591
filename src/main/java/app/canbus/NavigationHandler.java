/*
 * Decodes status frames into numbered parameter slots through CanbusFactory, writes MCU commands
 * on request and relays navigation turn directions from broadcasts to the MCU. onInit sets the
 * module settings and registers a GpsInfoReceiver for two broadcast actions, and onRelease
 * unregisters it. parseFrame picks a branch by the byte at index and splits the payload bytes,
 * starting at index + 2, into bit fields with one slot per field. register answers a callback with
 * the current CanBusState.slotValues entry for the requested code.
 */
package app.canbus;

import util.ModuleCallbackList;
import dev.ToolkitDev;import com.valdetra.ipc.IModuleCallback;

import com.valdetra.ipc.ModuleObject;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemProperties;

import app.App;

public class NavigationHandler extends BaseModule {
    /**
     * Static, so every instance shares the toggle and it survives release; it starts true, so the
     * first index-0 call writes 1 and flips it to false.
     */
    public static boolean enabled = true;

    public NavigationHandler.GpsInfoReceiver receiver;

    @Override
    public void onInit() {
        this.settings.packages = new String[]{"com.valdetra.canbus"};
        this.settings.mode = 1;
        this.settings.level = 1;
        this.settings.option = 1;
        this.settings.flagOut = 1;

        receiver = new NavigationHandler.GpsInfoReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.mxnavi.mxnavi.TO_CTRL_GPS_INFO");
        filter.addAction("com.mxnavi.mxnavi.TO_CTRL_TURNING_INFO");

        // The receiver is kept in a field so that onRelease unregisters the same object; the null
        // check there covers a release without onInit.
        App.getInstance().registerReceiver(receiver, filter);
    }

    @Override
    public void parseFrame(byte[] data, int index, int length) {
        int cmd = data[index] & 255;
        switch (cmd) {
            case 0x21:
                int value1 = data[index + 2] & 255;

                // Each bit of byte 2 goes to its own slot, most significant first; for example 160
                // sets slots 10 and 12 to 1 and the other six to 0.
                CanbusFactory.sendParam(10, value1 >> 7 & 0x1);
                CanbusFactory.sendParam(11, value1 >> 6 & 0x1);
                CanbusFactory.sendParam(12, value1 >> 5 & 0x1);
                CanbusFactory.sendParam(13, value1 >> 4 & 0x1);
                CanbusFactory.sendParam(26, value1 >> 3 & 0x1);
                CanbusFactory.sendParam(14, value1 >> 2 & 0x1);
                CanbusFactory.sendParam(15, value1 >> 1 & 0x1);
                CanbusFactory.sendParam(38, value1 >> 0 & 0x1);

                int value2 = data[index + 3] & 255;

                CanbusFactory.sendParam(18, value2 >> 7 & 0x1);
                CanbusFactory.sendParam(19, value2 >> 6 & 0x1);
                CanbusFactory.sendParam(20, value2 >> 5 & 0x1);
                // The low four bits go out as one value from 0 to 15; bit 4 is not forwarded.
                CanbusFactory.sendParam(21, value2 >> 0 & 0xF);

                // The property reads false when unset; when it is true, bytes 4 and 5 trade places
                // between slots 27 and 28.
                boolean swapTemperature = SystemProperties.getBoolean("persist.fyt.reversetemp", false);

                if (swapTemperature) {
                    CanbusFactory.sendParam(27, data[index + 5] & 255);
                    CanbusFactory.sendParam(28, data[index + 4] & 255);
                } else {
                    CanbusFactory.sendParam(27, data[index + 4] & 255);
                    CanbusFactory.sendParam(28, data[index + 5] & 255);
                }

                int value3 = data[index + 6] & 255;

                CanbusFactory.sendParam(54, value3 >> 7 & 0x1);
                // Bits 4 and 5 and bits 0 and 1 are two-bit fields from 0 to 3, and bit 6 is not
                // forwarded; for example 51 puts 3 in slots 29 and 30 and 0 in 54, 67 and 53.
                CanbusFactory.sendParam(29, value3 >> 4 & 0x3);
                CanbusFactory.sendParam(67, value3 >> 3 & 0x1);
                CanbusFactory.sendParam(53, value3 >> 2 & 0x1);
                CanbusFactory.sendParam(30, value3 >> 0 & 0x3);
                break;
            case 0x25:
                int val = data[index + 2] & 255;

                CanbusFactory.sendParam(107, val >> 1 & 0x1);
                CanbusFactory.sendParam(108, val >> 0 & 0x1);
                break;
            case 0x30:
                // Everything after the two header bytes becomes the name, decoded with the
                // platform default charset; a length below 2 makes the String constructor throw.
                CanbusFactory.setDisplayName(
                        new String(data, index + 2, length - 2)
                );
                break;
            case 0x41:
                int unit = data[index + 2] & 255;

                switch (unit) {
                    case 1:  // 0x01
                        int powerState = data[index + 3] & 255;

                        CanbusFactory.sendParam(101, powerState >> 7 & 0x1);
                        CanbusFactory.sendParam(102, powerState >> 6 & 0x1);
                        CanbusFactory.sendParam(103, powerState >> 5 & 0x1);
                        CanbusFactory.sendParam(5, powerState >> 4 & 0x1);
                        CanbusFactory.sendParam(4, powerState >> 3 & 0x1);
                        CanbusFactory.sendParam(3, powerState >> 2 & 0x1);
                        // A nonzero CanBusState.reverseFlag swaps which of bits 0 and 1 reaches
                        // slots 1 and 2.
                        if (CanBusState.reverseFlag == 0) {
                            CanbusFactory.sendParam(1, powerState >> 0 & 0x1);
                            CanbusFactory.sendParam(2, powerState >> 1 & 0x1);
                        } else {
                            CanbusFactory.sendParam(1, powerState >> 1 & 0x1);
                            CanbusFactory.sendParam(2, powerState >> 0 & 0x1);
                        }
                        break;
                    case 2:  // 0x02
                        // Big-endian 16-bit value whose masks drop each byte's sign extension, so
                        // bytes 1 and -12 give 256 + 244 = 500. The same value goes out twice, as
                        // a one-element array to slot 110 and as a single value to slot 1032.
                        int speed = data[index + 3] << 8 & '\uff00' | data[index + 4] << 0 & 255;
                        CanbusFactory.sendParams(110, new int[]{speed});
                        CanbusFactory.sendParam(1032, data[index + 3] << 8 & '\uff00' | data[index + 4] << 0 & 255);
                        CanbusFactory.sendParam(109, data[index + 5] << 8 & '\uff00' | data[index + 6] << 0 & 255);
                        CanbusFactory.sendParam(105, data[index + 7] << 8 & '\uff00' | data[index + 8] << 0 & 255);
                        CanbusFactory.sendParam(111, data[index + 9] << 8 & '\uff00' | data[index + 10] << 0 & 255);
                        // Same pattern over three bytes, with 16711680 keeping only bits 16 to 23
                        // of the shifted high byte.
                        CanbusFactory.sendParam(106, data[index + 11] << 16 & 16711680 | data[index + 12] << 8 & '\uff00' | data[index + 13] << 0 & 255);
                        CanbusFactory.sendParam(104, data[index + 14] & 255);
                        break;
                    case 3:  // 0x03
                        int ok = data[index + 3] & 255;

                        CanbusFactory.sendParam(99, ok >> 7 & 0x1);
                        CanbusFactory.sendParam(100, ok >> 6 & 0x1);
                        break;
                }

                break;
        }
    }

    @Override
    public void sendValues(int index, int[] intData, float[] floatData, String[] strData) {
        switch (index) {
            case 0:
                if (enabled) {
                    ToolkitDev.writeMcu(227, -58, 2, 2, 1);
                    enabled = false;
                } else {
                    ToolkitDev.writeMcu(227, -58, 2, 2, 0);
                    enabled = true;
                }
                break;
            case 2:
                // Null or empty data is ignored; any nonzero first value is rewritten to 1 in the
                // caller's own array before the write, so 5 goes out as 1 and the caller then
                // holds 1.
                if ((intData != null) && (intData.length > 0)) {
                    if (intData[0] != 0) {
                        intData[0] = 1;
                    }
                    ToolkitDev.writeMcu(227, -58, 2, 0, (byte) intData[0]);
                }
                break;
        }
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Codes outside 0 to 111 are ignored without a reply.
        if ((updateCode >= 0) && (updateCode < 112)) {
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    @Override
    public void onRelease() {
        if (receiver != null) {
            App.getInstance().unregisterReceiver(receiver);
        }
    }

    /**
     * Sends the index, narrowed to a byte, as the fifth of eleven arguments, followed by six
     * zeros; the receiver only passes values 0 to 15.
     */
    public final void sendValue(int index) {  // Метод для отправки значения
        ToolkitDev.writeMcu(227, -94, 8, -128, (byte) index,
                0, 0, 0, 0, 0, 0);
    }

    @Override
    public ModuleObject get(int index, int[] intData, float[] floatData, String[] strData) {
        return null;
    }

    /**
     * Inner rather than static, so it can call sendValue on the handler that created it.
     */
    public class GpsInfoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle data = intent.getExtras();
            int direction = 0;

            if ("com.mxnavi.mxnavi.TO_CTRL_GPS_INFO".equals(action)) {
                if (data != null) {
                    try {
                        // Bundle.getInt returns 0 for a missing key, so a missing direction, like
                        // any value outside 1 to 16, matches no case and sends nothing. The cases
                        // map 1 to 16 onto 0 to 15, each used once; for example 1 gives 4 and 4
                        // gives 0.
                        direction = data.getInt("direction");

                        switch (direction) {
                            case 1:
                                sendValue(4);
                                break;
                            case 2:
                                sendValue(8);
                                break;
                            case 3:
                                sendValue(12);
                                break;
                            case 4:
                                sendValue(0);
                                break;
                            case 5:
                                sendValue(6);
                                break;
                            case 6:
                                sendValue(2);
                                break;
                            case 7:
                                sendValue(10);
                                break;
                            case 8:
                                sendValue(14);
                                break;
                            case 9:
                                sendValue(5);
                                break;
                            case 10:
                                sendValue(7);
                                break;
                            case 11:
                                sendValue(3);
                                break;
                            case 12:
                                sendValue(1);
                                break;
                            case 13:
                                sendValue(11);
                                break;
                            case 14:
                                sendValue(9);
                                break;
                            case 15:
                                sendValue(13);
                                break;
                            case 16:
                                sendValue(15);
                        }

                    } catch (Exception e) {
                        // Any exception is printed and swallowed, so the receiver returns
                        // normally.
                        e.printStackTrace();
                    }
                }
            } else if ("com.mxnavi.mxnavi.TO_CTRL_TURNING_INFO".equals(action)) ;
        }
    }
}

/*
 * Listens for broadcast actions and updates shared test state. The three mirror-in actions set
 * HJ_AutoTest.iLink to 0 and the three mirror-out actions set it to 1. A drive-mode status query
 * is answered with an opened or closed broadcast, chosen from HJ_AutoTest.car_speed. Every action
 * received, matched or not, is logged. toHex and writStr are helpers that turn a character into a
 * digit and frame a string for the MCU.
 */
package module.canbus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.App;

import dev.ToolkitDev;

public class ReceiverAutoTest_Sever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String tAction = intent.getAction();
        intent.getExtras();

        if ("net.easyconn.android.mirror.in".equals(tAction) || "net.easyconn.iphone.inner.mirror.in".equals(tAction)
                || "net.easyconn.iphone.mirror.in".equals(tAction)) {
            HJ_AutoTest.iLink = 0;
        } else if ("net.easyconn.android.mirror.out".equals(tAction) || "net.easyconn.iphone.inner.mirror.out".equals(tAction)
                || "net.easyconn.iphone.mirror.out".equals(tAction)) {
            HJ_AutoTest.iLink = 1;
        } else if ("net.easyconn.drivemodeche.checkstatus".equals(tAction)) {
            // A false car_speed answers "opened" and a true one answers "closed"; the reply is
            // sent through the application instance, not the receiver's context.
            if (HJ_AutoTest.car_speed == false) {
                Intent intent1 = new Intent("net.easyconn.drivemode.opened");
                App.getInstance().sendBroadcast(intent1);
            } else {
                Intent intent1 = new Intent("net.easyconn.drivemode.closed");
                App.getInstance().sendBroadcast(intent1);
            }
        }

        Log.d("xx5", " BroadcastReceiver = " + tAction);
    }

    //字符转数字
    public int toHex(char c) {
        // Only digits and upper-case A to F are mapped; lower-case letters and any other character
        // give 0, so 'a' and '0' both return 0.
        if (c >= '0' && c <= '9')
            return c - '0';
        else if (c >= 'A' && c <= 'F')
            return c - 'A' + 10;
        else
            return 0;
    }

    //把字符串打包成 E3 55 AA 帧(从第2字节起异或校验)后写入MCU
    private void writStr(String cmd, int key, int value) {
        if (cmd != null) {
            int len = cmd.length();
            byte[] toSend = new byte[len];
            byte[] bytes = cmd.getBytes();
            for (int i = 0; i < len; i++) {
                toSend[i] = bytes[i];
            }
            // D holds three header values, the length, key, value, the len payload bytes and a
            // checksum, hence len + 7; for cmd "AB" it has 9 ints and D[3] = 5.
            int[] D = new int[len + 7];
            D[0] = -29;
            D[1] = 85;
            D[2] = -86;
            D[3] = len + 3;
            D[4] = (byte) key;
            D[5] = (byte) value;

            int tIndex = 6;
            for (int i = 0; i < len; i++) {
                D[tIndex + i] = toSend[i];
            }

            // The XOR covers D[2] through D[len + 5], which is the third header value, the length,
            // key, value and payload; for len 2 that is D[2] to D[7], and the result goes in D[8].
            int Check_sum = 0;
            for (int j = 2; j < len + 6; j++) {
                Check_sum ^= D[j];
            }
            D[len + 6] = Check_sum;
            ToolkitDev.writeMcu(D);
        }
    }

}

/*
 * Decodes auto-test command packets and answers each one over the serial link, launching
 * activities and changing sound, brightness, Wi-Fi and device settings along the way.
 * handleCommand reads the command byte just after startIdx and dispatches on it. Most branches end
 * with sendPacket, sendStringMessage or a hand-built frame that starts with 227, 85, 170 and a
 * length byte, and ends with an XOR checksum of every byte from the 170 onward. Several replies
 * run later on a handler, after 500 or 1000 ms, and read static fields written when the command
 * arrived, so a newer command of the same kind changes what a pending reply checks. The Wi-Fi,
 * file and activity helpers are static and get system services through AppContext.
 */
package app.canbus;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.os.SystemProperties;
import android.util.Log;

import app.App;
import app.bluetooth.AppState;
import app.core.AppContext;
import app.radio2.AudioSettings;
import app.settings.AppContext2;
import app.settings.AppContext2.DataState;
import app.sound.CarSettingsBus;
import app.util.AudioControl;

import com.valdetra.jni.ControlNative;
import com.valdetra.jni.LsecIfly;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;

import protocol.CanSender;

/**
 * Auto-test command handling plus the file, Wi-Fi and activity helpers it uses.
 */
public class AutoTestCommands {

    /**
     * Returned unchanged by command 0x60; it starts at 1 and nothing in this class assigns it.
     */
    public static int variant             = 1;
    public static boolean enabled         = true;
    /**
     * Written by command 0x48 sub 2 and compared with DataState.deviceState by the reply task that
     * runs 500 ms later.
     */
    public static int targetIndex;
    /**
     * Expected foreground source for command 0x54, read by the delayed task rather than captured,
     * so a later 0x54 replaces it.
     */
    public static int pendingSource;
    /**
     * Stored by command 0x52, but the delayed 0x52 reply sends DataState.nightMode, not this
     * value.
     */
    public static int pendingMode;
    public static int toggleState         = 255;  // 2-state BT button toggle: 255 → 0 → 255
    /**
     * Last accepted volume from command 0x44 sub 4. The 1000 ms retry task reads it when it runs,
     * so a newer volume command changes the target of an earlier pending retry.
     */
    public static int savedLevel;

    /**
     * Sends a fixed 8-byte frame: header 227, 85, 170, length byte 4, three payload bytes, then a
     * checksum. 174 equals 170 ^ 4, so the checksum is the XOR of every byte from the 170 onward.
     * Example: sendPacket(0x45, 2, 1) gives 174 ^ 69 = 235, 235 ^ 2 = 233, 233 ^ 1 = 232.
     */
    public static void sendPacket(int int0, int int1, int int2) {
        int i = 227;
        int i2 = 85;
        int i3 = 170;
        int i4 = 4;
        int i5 = int0;
        int i6 = int1;
        int i7 = int2;
        int i8 = 174 ^ int0 ^ int1 ^ int2;
        CanSender.SerialDeviceSetup.sendMcuData(i, i2, i3, i4, i5, i6, i7, i8);
    }

    /** Build a string message packet and send to MCU */
    public static void sendStringMessage(int cmdType, int subType, String strMsg) {
        Log.d("ver", " ** 00 **  BackStrMsg  " + cmdType + " " + subType + " " + strMsg);
        // A null strMsg throws NullPointerException here, before anything is sent. Each char is
        // later stored as an int in one frame slot.
        char[] electricity = strMsg.toCharArray();
        int len = strMsg.length();
        // Layout: 4 header slots (227, 85, 170, length), command, subtype, the characters, then
        // one checksum slot, for len + 7 slots in all. The length byte len + 3 counts command,
        // subtype, text and checksum. Example "AB": 9 slots, datas[3] = 5, text in slots 6 and 7,
        // checksum in slot 8.
        int pktRoom = len + 3 + 4;
        int[] datas = new int[pktRoom];

        datas[0] = 227;
        datas[1] = 85;
        datas[2] = 170;
        datas[3] = len + 3;
        datas[4] = cmdType;
        datas[5] = subType;

        // The checksum starts with the fixed 170, the length, command and subtype, and then takes
        // in each character. This matches the sendPacket rule of XOR over every byte from the 170
        // onward.
        int checksum = 170 ^ (len + 3) ^ cmdType ^ subType;
        for (int i = 0; i < len; i++) {
            datas[i + 6] = electricity[i];
            checksum ^= datas[i + 6];
        }
        // The last slot is always len + 6, right after the final character, so the checksum never
        // overwrites text.
        datas[datas.length - 1] = checksum;

        CanSender.SerialDeviceSetup.sendMcuData(datas);
        Log.d("ver", " ** 11 **  BackStrMsg cmds " + pktRoom);
    }

    // ========== WiFi Helpers ==========

    public static WifiConfiguration findConfiguredNetwork(String ssid) {
        // WifiConfiguration keeps an ASCII SSID wrapped in double quotes, so the comparison adds
        // the quotes around the plain name. The first match is returned; with no match the result
        // is null.
        List<WifiConfiguration> nets =
            AppContext.SystemServices.getWifiManager().getConfiguredNetworks();
        for (WifiConfiguration config : nets) {
            if (config.SSID.equals("\"" + ssid + "\"")) {
                return config;
            }
        }
        return null;
    }

    /** Open a URI as a navigation intent (used by many cases in handleCommand) */
    public static void openUri(String uriStr) {
        Uri uri = Uri.parse(uriStr);
        // NEW_TASK is needed because startActivity is called on the application object rather than
        // on an Activity. RESET_TASK_IF_NEEDED lets the platform reset an existing task for the
        // target when it brings that task forward.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        App.getInstance().startActivity(intent);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        // A null or empty name and an empty package list both give false without a match.
        // Otherwise every installed package is scanned in order and its packageName compared
        // exactly.
        if (packageName == null || packageName.isEmpty()) {
            return false;
        }
        List<PackageInfo> infos =
            context.getPackageManager().getInstalledPackages(0);
        if (infos == null || infos.isEmpty()) {
            return false;
        }
        for (int i = 0; i < infos.size(); i++) {
            if (packageName.equals(infos.get(i).packageName)) {
                return true;
            }
        }
        return false;
    }

    public static void addWifiNetwork(String ssid, String password) {
        // Starts from a fresh configuration with every allowed-bit set cleared, so only the bits
        // the chosen branch sets below are in effect.
        WifiConfiguration wc = new WifiConfiguration();
        wc.allowedAuthAlgorithms.clear();
        wc.allowedGroupCiphers.clear();
        wc.allowedKeyManagement.clear();
        wc.allowedPairwiseCiphers.clear();
        wc.allowedProtocols.clear();
        wc.SSID = "\"" + ssid + "\"";

        // A saved network with the same SSID is removed first, so the new password and security
        // settings replace the old entry instead of sitting beside it.
        WifiConfiguration existing = findConfiguredNetwork(ssid);
        if (existing != null) {
            AppContext.SystemServices.getWifiManager().removeNetwork(existing.networkId);
        }

        // An empty password selects the open branch (1) and any other password selects the WPA
        // branch (3). A null password throws NullPointerException here.
        boolean isOpen = password.equals("");
        int secType = isOpen ? 1 : 3;

        switch (secType) {
            case 1: // OPEN
                wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
            case 2: // WEP
                wc.hiddenSSID = true;
                wc.wepKeys[0] = "\"" + password + "\"";
                wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wc.wepTxKeyIndex = 0;
                break;
            case 3: // WPA
                // The passphrase is stored in quotes, as the platform expects for a text key. TKIP
                // and CCMP are both allowed as pairwise and group ciphers, and hiddenSSID makes
                // the platform probe for the network even when it is not broadcast.
                wc.preSharedKey = "\"" + password + "\"";
                wc.hiddenSSID = true;
                wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wc.status = WifiConfiguration.Status.ENABLED;
                break;
        }

        // addNetwork returns -1 when the platform rejects the configuration, and enableNetwork
        // then reports false, which is only logged. The true argument asks the platform to disable
        // the other saved networks so this one is chosen.
        int netId = AppContext.SystemServices.getWifiManager().addNetwork(wc);
        boolean ok = AppContext.SystemServices.getWifiManager().enableNetwork(netId, true);
        Log.i("QQL", "enable: " + ok);
    }

    // ========== File Helpers ==========

    /**
     * 复制文件夹，从指定路径中复制到另一路径中 （都需要路径例如：src/user/ ）
     * @param oldPath
     *            源目录地址 src/user
     * @param newPath
     *            目的目录地址 dest/user
     */
    public static boolean copyFolder(String oldPath, String newPath) {
        try {
            // The destination, with any missing parents, is created first. If it cannot be created
            // the copy stops and returns false.
            File newDir = new File(newPath);
            if (!newDir.exists() && !newDir.mkdirs()) {
                return false;
            }
            Log.d("file"," *000* copyFolder oldPath = " + oldPath + " newPath = " + newPath);
            File a = new File(oldPath);

            // This branch runs whenever the source is not a readable regular file, which includes
            // a directory and a path that does not exist. For a missing path list() returns null,
            // the for loop throws, and the catch returns false.
            if (a.isDirectory() || !a.exists() || !a.isFile() || !a.canRead()) {
                // Find all files under oldPath and copy each one
                String[] file = a.list();
                File temp = null;
                for (String s : file) {
                    // The separator is added only when oldPath does not already end with one, so
                    // "src/user" and "src/user/" resolve children the same way.
                    temp = oldPath.endsWith(File.separator)
                            ? new File(oldPath + s)
                            : new File(oldPath + File.separator + s);

                    if (temp.isDirectory()) {
                        // Subdirectories recurse with "/" joined paths. The recursive boolean is
                        // ignored, so a failed subfolder does not stop the remaining entries or
                        // change the result.
                        copyFolder(oldPath + "/" + s, newPath + "/" + s);
                    } else {
                        // The first unusable file ends the whole copy with false, and files
                        // already copied stay at the destination.
                        if (!temp.exists()) {
                            Log.e("--Method--", "copyFolder:  oldFile not exist.");
                            return false;
                        }
                        if (!temp.isFile()) {
                            Log.e("--Method--", "copyFolder:  oldFile not file.");
                            return false;
                        }
                        if (!temp.canRead()) {
                            Log.e("--Method--", "copyFolder:  oldFile cannot read.");
                            return false;
                        }
                        // Sets the static flag on CarSettingsService before each file is copied.
                        // It is never cleared here, so it stays true after the method returns.
                        CarSettingsService.crashDetected = true;

                        FileInputStream fileInputStream = new FileInputStream(temp);
                        // Every file lands directly in newPath under its own name. An existing
                        // file of that name is overwritten because FileOutputStream truncates it.
                        FileOutputStream fileOutputStream = new FileOutputStream(newPath + "/" + temp.getName());
                        Log.d("file"," *222* copyFolder  new File = " + newPath + "/" + temp.getName());
                        byte[] buffer = new byte[1024];
                        int byteRead;
                        // Copies in 1024-byte chunks until read returns -1. Only byteRead bytes
                        // are written, so the last short chunk is not padded. Example: a 2500-byte
                        // file takes chunks of 1024, 1024 and 452.
                        while ((byteRead = fileInputStream.read(buffer)) != -1) {
                            fileOutputStream.write(buffer, 0, byteRead);
                        }
                        fileInputStream.close();
                        fileOutputStream.flush();
                        fileOutputStream.close();
                    }
                }
            } else {
                // A readable single file is copied into newPath under the same name, so newPath is
                // always treated as a directory, never as the target file name.
                FileInputStream fileInputStream = new FileInputStream(a);
                FileOutputStream fileOutputStream = new FileOutputStream(newPath + "/" + a.getName());
                Log.d("file"," *111* copyFolder  new File = " + newPath + "/" + a.getName());
                byte[] buffer = new byte[1024];
                int byteRead;
                while ((byteRead = fileInputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, byteRead);
                }
                fileInputStream.close();
                fileOutputStream.flush();
                fileOutputStream.close();
            }
            return true;
        } catch (Exception e) {
            // Any exception ends the copy with false, including the NullPointerException from
            // list() on a missing source.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 递归删除目录下的所有文件及子目录下所有文件
     *
     * @param dir
     *            将要删除的文件目录
     */
    public static void deleteRecursively(File dir) {
        // A file is deleted directly. A directory has its children removed depth-first before the
        // directory itself, because delete() refuses a non-empty directory. A path that is neither
        // a file nor a directory is left alone, and delete results are ignored.
        if (dir.isFile()) {
            dir.delete();
            return;
        }
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            // listFiles returns null when the directory cannot be listed. Here, as for an empty
            // directory, only the directory itself is tried.
            if (files == null || files.length == 0) {
                dir.delete();
                return;
            }
            for (int i = 0; i < files.length; i++) {
                deleteRecursively(files[i]);
            }
            dir.delete();
        }
    }

    /** 获取指定文件大小(单位字节) */
    public static long getFileSize(File file) {
        long size = 0;
        // A missing file logs an error and returns 0. An IOException while opening also leaves 0.
        // The finally block closes the stream whenever it was opened.
        if (file.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                // The size comes from available() on a freshly opened stream, which for a regular
                // file is the number of bytes still unread, held in an int.
                size = fis.available();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            Log.e("xx5", "File not exists!");
        }
        return size;
    }

    /**
     * 递归求取目录大小(单位字节)
     */
    public static long getDirectorySize(File f) {
        long size = 0;
        // A null argument returns 0 before any File call is made.
        if (f == null) {
            return 0;
        }
        // Everything that is not a regular file goes through listFiles, including paths that do
        // not exist. For those listFiles returns null, so the size is 0. Subdirectories add their
        // recursive total and files add getFileSize.
        if (f.isDirectory() || !f.exists() || !f.isFile()) {
            File[] flist = f.listFiles();
            if (flist == null) {
                return size;
            }
            for (int i = 0; i < flist.length; i++) {
                if (flist[i].isDirectory()) {
                    size = size + getDirectorySize(flist[i]);
                } else {
                    size = size + getFileSize(flist[i]);
                }
            }
        } else {
            // An existing regular file passed in directly returns its own size.
            size = getFileSize(f);
        }
        return size;
    }

    /**
     * 递归求取目录文件个数
     */
    public static long countFiles(File f) {
        long count = 0;
        // A missing path counts 0. Only regular files are counted: a directory adds the count of
        // its contents but not itself, and a single file passed in counts 1. Example: a folder
        // with 2 files and a subfolder holding 3 files gives 5.
        if (!f.exists()) {
            return count;
        }
        if (f.isDirectory() || !f.exists() || !f.isFile()) {
            File[] flist = f.listFiles();
            for (int i = 0; i < flist.length; i++) {
                if (flist[i].isDirectory()) {
                    count = count + countFiles(flist[i]);
                } else {
                    count++;
                }
            }
        } else {
            count++;
        }
        return count;
    }

    /** Get the top running activity class name */
    public static String getTopActivityName() {
        ActivityManager am =
            AppContext.SystemServices.getActivityManager();
        // Two tasks are requested but only the first, the foreground task, is read. An empty list
        // returns null, and a missing topActivity is caught and also returns null.
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(2);
        if (runningTaskInfos == null || runningTaskInfos.size() <= 0) {
            return null;
        }
        try {
            return runningTaskInfos.get(0).topActivity.getClassName();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getUiTimeString() {
        String s;
        try {
            // The native call returns time fields in ascending order: index 0 second, 1 minute, 2
            // hour, 3 day, 4 month, 5 year minus 1900. They are joined as "yyyy-MM-dd HH:mm:ss"
            // with two-digit padding, so a second of 5 prints "05".
            byte[] bytes = ControlNative.getInstance().fyt_get_ui_time();
            int year = (bytes[5] + 1900);
            String month = String.format("%02d", bytes[4]);
            String day = String.format("%02d", bytes[3]);
            String hour = String.format("%02d", bytes[2]);
            String minute = String.format("%02d", bytes[1]);
            String second = String.format("%02d", bytes[0]);
            s = String.valueOf(year) + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + second;
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure, such as a null or short array from the native call, yields an empty
            // string instead of a partial time.
            s = "";
        }
        return s;
    }

    /** Report the scan result count and the strongest signal level (0-100) to the MCU */
    public static void reportWifiSignal() {
        // Both values stay 0 when the scan call throws, so a reply frame is always sent even
        // without scan data.
        int count = 0;
        int levelMax = 0;

        try {
            List<ScanResult> scanResults = AppContext.SystemServices.getWifiManager().getScanResults();
            AppContext.SystemServices.getWifiManager().getConnectionInfo();
            count = scanResults.size();
            Iterator<ScanResult> iterator = scanResults.iterator();
            while (iterator.hasNext()) {
                ScanResult scanResult = iterator.next();
                // Adds 100 to the dBm level, so -45 becomes 55. A level below -100 gives a
                // negative value that never beats the starting 0. A level above 0 dBm is capped to
                // 100 after the loop.
                int level = 100 + scanResult.level;
                if (levelMax < level) {
                    levelMax = level;
                }
                Log.d("wifi", "levelMax = " + levelMax + "   scanResult.level = " + scanResult.level + "  level= " + level);
            }
            if (levelMax > 100) {
                levelMax = 100;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // 0xEE is 170 ^ 5 ^ 69 ^ 4, the XOR of the fixed bytes, so the checksum covers everything
        // from the 170 onward. Example: count 3 and level 55 give 3 ^ 238 = 237, then 237 ^ 55 =
        // 218.
        int checksum = count ^ 0xEE ^ levelMax;
        CanSender.SerialDeviceSetup.sendMcuData(227, 85, 170, 5, 69, 4, count, levelMax, checksum);
    }

    /**
     * Handle an auto-test command packet; the command byte follows startIdx.
     * Commands: 0x41(media/apps), 0x42(BT), 0x43(GPS), 0x44(sound), 0x45(switch/wifi),
     *           0x46(info query), 0x48(MCU settings), 0x50(brightness reset), 0x51,
     *           0x52(mode), 0x53(phone link), 0x54(foreground source), 0x57(brightness),
     *           0x59(MIC test), 0x60(variant), 0x61(map data probe)
     */
    public static void handleCommand(byte[] dataBytes, int startIdx, int count) {
        // count is only used for this dump. The command byte sits at startIdx + 1 and parameters
        // start at startIdx + 2. Except for bytes 4 and 5 of 0x41, branches read fixed offsets
        // without checking the array length, so the packet must hold every byte its command reads,
        // up to startIdx + 20 for 0x45 sub 6.
        AppContext.SystemServices.getDebugLog().dumpBytes(" *** HJ_AutoTest ** ", dataBytes, startIdx, count);
        byte subCmd = dataBytes[startIdx + 1];

        // A 0x42 command starts the BT test while toggleState is 255; otherwise toggleState returns to 255
        if (subCmd == 0x42 && toggleState == 255) {
            AppState.AtDashBtPhone.sendTestStart();
            // Consecutive 0x42 commands alternate: the first starts the test, the second only
            // resets toggleState, and the third starts it again.
            toggleState = 0;
        } else {
            toggleState = 255;
        }

        switch (subCmd) {
            case 0x41: {
                // For p2 0 or 1, p3 picks an app to launch and is then acknowledged with
                // sendPacket(0x41, 1, p3), with subtype 1 whether p2 was 0 or 1. p2 2 to 6, and
                // some p3 values, are forwarded as a media URI instead.
                boolean shouldOpenUri = false;
                byte p2 = dataBytes[startIdx + 2];
                byte p3 = dataBytes[startIdx + 3]; // sub-index
                byte p4 = 0;
                byte p5 = 0;
                int dataLen = dataBytes.length;
                if (dataLen > startIdx + 4) p4 = dataBytes[startIdx + 4];
                if (dataLen > startIdx + 5) p5 = dataBytes[startIdx + 5];

                switch (p2) {
                    case 0:
                    case 1: {
                        boolean shouldAck = false;
                        switch (p3) {
                            case 0: // Radio → com.valdetra.radio.MainActivity
                                // Starts the activity only when it is not already on top, so
                                // repeating the command does not stack another instance.
                                if (!getTopActivityName().equals("com.valdetra.radio.MainActivity")) {
                                    Intent intent = new Intent();
                                    intent.setClassName("com.valdetra.radio", "com.valdetra.radio.MainActivity");
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    App.getInstance().startActivity(intent);
                                }
                                shouldAck = true;
                                break;
                            case 1: // → com.valdetra.carinfo.wc.crown.Wc_420_crown_CarCD
                            case 2:
                                if (!getTopActivityName().equals("com.valdetra.carinfo.wc.crown.Wc_420_crown_CarCD")) {
                                    Intent intent = new Intent();
                                    intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.wc.crown.Wc_420_crown_CarCD");
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    App.getInstance().startActivity(intent);
                                }
                                shouldAck = true;
                                break;
                            case 3: // handled through the media URI
                            case 6:
                            case 8:
                            case 9:
                            case 15:
                                shouldOpenUri = true;
                                shouldAck = true;
                                break;
                            case 4: {
                                AudioControl.AppLauncher.launchVApp();
                                shouldAck = true;
                                break;
                            }
                            case 5: {
                                AudioControl.AppLauncher.launchRApp();
                                shouldAck = true;
                                break;
                            }
                            case 7:
                                AudioControl.AppLauncher.showBtPage();
                                shouldAck = true;
                                break;
                            case 11: // Baidu CarLife if installed, else EasyConnection
                                // Prefers the first phone-link package when it is installed and
                                // otherwise falls back to the second. Each launch is skipped when
                                // that activity is already on top.
                                if (isPackageInstalled(App.getInstance(), "com.baidu.carlifevehicle")) {
                                    if (!getTopActivityName().equals("com.baidu.carlifevehicle.CarlifeActivity")) {
                                        Intent intent = new Intent();
                                        intent.setClassName("com.baidu.carlifevehicle", "com.baidu.carlifevehicle.CarlifeActivity");
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        App.getInstance().startActivity(intent);
                                    }
                                } else {
                                    if (!getTopActivityName().equals("net.easyconn.WelcomeActivity")) {
                                        Intent intent = new Intent();
                                        intent.setClassName("net.easyconn", "net.easyconn.WelcomeActivity");
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        App.getInstance().startActivity(intent);
                                    }
                                }
                                shouldAck = true;
                                break;
                            case 13:
                                AudioControl.AppLauncher.launchVoiceFallback();
                                shouldAck = true;
                                break;
                            case 16:
                                AudioControl.AppLauncher.refreshLastApp();
                                shouldAck = true;
                                break;
                            case 18: // TV
                                AppContext.SystemServices.getDebugLog().print("Main AutoTest 0x41 0x12 APP_ID_TV");
                                DataState.appSwitcher.launchApp(6);
                                shouldAck = true;
                                break;
                        }
                        // p3 values without a case get no ack and open no URI.
                        if (shouldAck) {
                            sendPacket(0x41, 0x01, p3);
                        }
                        break;
                    }
                    case 2:
                    // These p2 values are forwarded with all four parameters and get no ack from
                    // this code.
                    case 3: case 4: case 5: case 6:
                        shouldOpenUri = true;
                        break;
                }
                if (shouldOpenUri) {
                    // Bytes are appended as signed values, so a parameter byte 0xC8 shows up as
                    // -56 in the URI.
                    String uri = "media://media?data=" + p2 + "," + p3 + "," + p4 + "," + p5;
                    openUri(uri);
                }
                break;
            }

            case 0x42: { // BT
                AppContext.SystemServices.getDebugLog().dumpBytes(" ** BT ** ", dataBytes, startIdx, count);
                // For p2 0x04, 0x06 and 0x0A, p3 becomes part of the text rather than acting as a
                // separate field.
                byte p2 = dataBytes[startIdx + 2]; // command type
                byte p3 = dataBytes[startIdx + 3]; // sub command
                String strVal = null;
                boolean shouldOpenUri = false;

                // 0x02/0x02 opens the media URI and acknowledges directly
                if (p2 == 0x02 && p3 == 0x02) {
                    String uri = "media://media?data=" + 1 + "," + 6 + "," + 0 + "," + 0;
                    openUri(uri);
                    // 0xEC is 170 ^ 4 ^ 66 ^ 2 ^ 2, the checksum of this fixed ack. The break
                    // skips the generic URI below.
                    CanSender.SerialDeviceSetup.sendMcuData(227, 85, 170, 4, 66, 2, 2, 0xEC);
                    break;
                }

                // Main command types
                switch (p2) {
                    case 0x01: case 0x02: case 0x03: case 0x05:
                    case 0x07: case 0x08: case 0x09: case 0x0B:
                    case 0x0C: case 0x0D: case 0x0E: {
                        shouldOpenUri = true;
                        break;
                    }
                    case 0x04: { // bytes 2..5 as text
                        // The text starts at offset 2, so it begins with p2 and p3 themselves. For
                        // 0x04 the four characters are p2, p3, byte 4 and byte 5. Each byte
                        // becomes one char.
                        strVal = "";
                        for (int p4 = 2; p4 <= 5; p4++) {
                            strVal += (char) dataBytes[startIdx + p4];
                        }
                        shouldOpenUri = true;
                        break;
                    }
                    case 0x06: { // bytes 2..12 as text
                        strVal = "";
                        // Eleven characters, offsets 2 through 12, so the packet must reach
                        // startIdx + 12.
                        for (int p6 = 2; p6 <= 12; p6++) {
                            strVal += (char) dataBytes[startIdx + p6];
                        }
                        shouldOpenUri = true;
                        break;
                    }
                    case 0x0A: { // bytes 2..11 as text
                        strVal = "";
                        // Ten characters, offsets 2 through 11.
                        for (int p10 = 2; p10 <= 11; p10++) {
                            strVal += (char) dataBytes[startIdx + p10];
                        }
                        shouldOpenUri = true;
                        break;
                    }
                }

                if (shouldOpenUri) {
                    String uri = "bt://bt?data=" + p2 + "," + p3 + "," + strVal;
                    openUri(uri);
                }
                break;
            }

            case 0x43: { // GPS
                byte p2 = dataBytes[startIdx + 2];
                byte p3 = dataBytes[startIdx + 3];
                // Bytes 4..9 are read but not used
                byte p4 = dataBytes[startIdx + 4];
                byte p5 = dataBytes[startIdx + 5];
                byte p6 = dataBytes[startIdx + 6];
                byte p7 = dataBytes[startIdx + 7];
                byte p8 = dataBytes[startIdx + 8];
                byte p9 = dataBytes[startIdx + 9];
                if (p2 == 1) { // Position packet
                    // The position frame has 57 slots, and its length byte 53 is 57 minus the four
                    // header slots. The fields are filled only when gpsAltitude is above 0;
                    // otherwise every payload slot is 0 and only the checksum is computed.
                    int[] datas = new int[57];
                    datas[0] = 227; datas[1] = 85; datas[2] = 170;
                    datas[3] = 53; datas[4] = 67; datas[5] = 1;
                    if (DataState.gpsAltitude > 0) {
                        // gpsTime needs at least 12 characters. Otherwise the 12 time slots are
                        // spaces, so a short string never throws.
                        if (DataState.gpsTime.length() >= 12) {
                            datas[6] = DataState.gpsTime.charAt(0);
                            datas[7] = DataState.gpsTime.charAt(1);
                            datas[8] = DataState.gpsTime.charAt(2);
                            datas[9] = DataState.gpsTime.charAt(3);
                            datas[10] = DataState.gpsTime.charAt(4);
                            datas[11] = DataState.gpsTime.charAt(5);
                            // Hour shifted by +8
                            int tempHour = ((DataState.gpsTime.charAt(6) - 48) * 10)
                                         + (DataState.gpsTime.charAt(7) - 48) + 8;
                            // The hour is rebuilt from its two ASCII digits and wraps past
                            // midnight: "18" gives 18 + 8 = 26, and 26 % 24 = 2 is written as
                            // "02".
                            tempHour %= 24;
                            datas[12] = (tempHour / 10) + 48;
                            datas[13] = (tempHour % 10) + 48;
                            datas[14] = DataState.gpsTime.charAt(8);
                            datas[15] = DataState.gpsTime.charAt(9);
                            datas[16] = DataState.gpsTime.charAt(10);
                            datas[17] = DataState.gpsTime.charAt(11);
                        } else {
                            for (int i = 6; i < 18; i++) datas[i] = 32; // fill with spaces
                        }
                        datas[18] = 1;
                        // Copies characters 0, 1, 3, 4, 6 and 7, skipping 2 and 5, after a "00"
                        // prefix and with a '.' after the second digit. Example: "ab?cd?ef"
                        // becomes "00ab.cdef".
                        if (DataState.gpsLatitude.length() >= 8) {
                            datas[19] = 48; datas[20] = 48;
                            datas[21] = DataState.gpsLatitude.charAt(0);
                            datas[22] = DataState.gpsLatitude.charAt(1);
                            datas[23] = 46; // '.'
                            datas[24] = DataState.gpsLatitude.charAt(3);
                            datas[25] = DataState.gpsLatitude.charAt(4);
                            datas[26] = DataState.gpsLatitude.charAt(6);
                            datas[27] = DataState.gpsLatitude.charAt(7);
                        } else {
                            for (int i = 19; i < 28; i++) datas[i] = 32;
                        }
                        datas[28] = 78; // 'N'
                        // Copies characters 0 to 2, a '.', then 4, 5, 7 and 8, skipping 3 and 6.
                        // Example: "abc?de?fg" becomes "00abc.defg".
                        if (DataState.gpsLongitude.length() >= 9) {
                            datas[29] = 48; datas[30] = 48;
                            datas[31] = DataState.gpsLongitude.charAt(0);
                            datas[32] = DataState.gpsLongitude.charAt(1);
                            datas[33] = DataState.gpsLongitude.charAt(2);
                            datas[34] = 46; // '.'
                            datas[35] = DataState.gpsLongitude.charAt(4);
                            datas[36] = DataState.gpsLongitude.charAt(5);
                            datas[37] = DataState.gpsLongitude.charAt(7);
                            datas[38] = DataState.gpsLongitude.charAt(8);
                        } else {
                            for (int i = 29; i < 39; i++) datas[i] = 32;
                        }
                        datas[39] = 69; // 'E'
                        // Slots 40 to 44 always hold the fixed text "00.00".
                        datas[40] = 48; datas[41] = 48; datas[42] = 46; datas[43] = 48; datas[44] = 48;
                        int parmZ = DataState.gpsSpeed;
                        // Speed is written as "DD.DD" from its last four digits: 1234 gives
                        // "12.34" and 56 gives "00.56". The % 10000 drops higher digits, so 12345
                        // gives "23.45". Zero or negative speed gives "00.00".
                        if (parmZ > 0) {
                            datas[45] = (parmZ % 10000) / 1000 + 48;
                            datas[46] = (parmZ % 1000) / 100 + 48;
                            datas[47] = 46; // '.'
                            datas[48] = (parmZ % 100) / 10 + 48;
                            datas[49] = parmZ % 10 + 48;
                        } else {
                            datas[45] = 48; datas[46] = 48; datas[47] = 46;
                            datas[48] = 48; datas[49] = 48;
                        }
                        parmZ = DataState.gpsAltitude;
                        // Altitude is written as five ASCII digits, so 123 gives "00123".
                        if (parmZ > 0) {
                            datas[50] = parmZ / 10000 + 48;
                            datas[51] = (parmZ % 10000) / 1000 + 48;
                            datas[52] = (parmZ % 1000) / 100 + 48;
                            datas[53] = (parmZ % 100) / 10 + 48;
                            datas[54] = parmZ % 10 + 48;
                        } else {
                            datas[50] = 48; datas[51] = 48; datas[52] = 48; datas[53] = 48; datas[54] = 48;
                        }
                        // The satellite count goes out as a raw value, not as text.
                        datas[55] = DataState.gpsStarCount;
                    } else {
                        for (int i = 6; i < 56; i++) datas[i] = 0;
                    }
                    int cs = 0;
                    // XOR of slots 2 through 55 into slot 56, the same rule as sendPacket.
                    for (int i = 2; i < 56; i++) cs ^= datas[i];
                    datas[56] = cs;
                    CanSender.SerialDeviceSetup.sendMcuData(datas);
                } else if (p2 == 2) { // Satellite packet
                    // The satellite frame has 31 slots with length byte 27.
                    int[] datas = new int[31];
                    datas[0] = 227; datas[1] = 85; datas[2] = 170;
                    datas[3] = 27; datas[4] = 67; datas[5] = 2;
                    int[] factor = new int[24]; // 12 pairs
                    int factorIdx = 0;
                    // Scans at most the first 20 pairs of gpsStarData (40 entries) and keeps pairs
                    // whose two values are both above 0, stopping after 12. Unfilled entries of
                    // factor stay 0.
                    for (int i = 0; i < 20 && factorIdx < 12; i++) {
                        int[] stars = DataState.gpsStarData;
                        if (stars[i * 2] > 0 && stars[i * 2 + 1] > 0) {
                            factor[factorIdx * 2] = stars[i * 2];
                            factor[factorIdx * 2 + 1] = stars[i * 2 + 1];
                            factorIdx++;
                        }
                    }
                    for (int i = 0; i < 12; i++) {
                        if (DataState.gpsAltitude > 0) {
                            // Each output pair is the sequence number i + 1 and the second value
                            // of the i-th kept pair, so the first value of each pair is never
                            // sent. With fewer than 12 kept pairs, the extra slots send i + 1 and
                            // 0. When gpsAltitude is 0 or below, all 24 bytes are 0.
                            datas[6 + i * 2] = i + 1;
                            datas[7 + i * 2] = factor[i * 2 + 1];
                        } else {
                            datas[6 + i * 2] = 0;
                            datas[7 + i * 2] = 0;
                        }
                    }
                    int cs = 0;
                    // XOR of slots 2 through 29 into slot 30.
                    for (int i = 2; i < 30; i++) cs ^= datas[i];
                    datas[30] = cs;
                    AppContext.SystemServices.getDebugLog().dumpInts(" Gps Star  sGpsStarNo = " + DataState.gpsStarCount + ":", datas, 0, 31);
                    CanSender.SerialDeviceSetup.sendMcuData(datas);
                } else if (p2 == 3 && p3 == 1) {
                    AudioControl.AppLauncher.refreshLastApp();
                    sendPacket(0x43, 3, 1);
                }
                break;
            }

            case 0x44: { // Sound
                // Parameters are widened from signed bytes, so values from 0x80 up arrive
                // negative.
                int p2 = dataBytes[startIdx + 2];
                int p3 = dataBytes[startIdx + 3];
                int p4 = dataBytes[startIdx + 4];
                // Bytes 5..7 are read but not used
                byte p5 = dataBytes[startIdx + 5];
                byte p6 = dataBytes[startIdx + 6];
                byte p7 = dataBytes[startIdx + 7];
                switch (p2) {
                    case 1:
                    case 2: {
                        int p4f = p4; // final value
                        // Sub 1 maps 14 to 10 and 29 to 20, sub 2 maps 20 to 8 and 40 to 16, and
                        // other values pass through. 0xEB is 170 ^ 5 ^ 68. Example: p2 1, p3 0, p4
                        // 14 sends 10 with checksum 1 ^ 235 ^ 0 ^ 10 = 224.
                        if (p2 == 1) {
                            if (p4 == 14) p4f = 10;
                            else if (p4 == 29) p4f = 20;
                        } else {
                            if (p4 == 20) p4f = 8;
                            else if (p4 == 40) p4f = 16;
                        }
                        int checksum = p2 ^ 0xEB ^ p3 ^ p4f;
                        CanSender.SerialDeviceSetup.sendMcuData(227, 85, 170, 5, 68, p2, p3, p4f, checksum);
                        break;
                    }
                    case 3: { // Mute
                        // p3 1 sends key -3 and p3 0 sends key -4. Any other value changes nothing
                        // and replies 255. For 0 and 1 the reply carries muteState read right
                        // after the key call.
                        if (p3 == 1) {
                            CarSettingsBus.SoundManager.handleKeyCommand(-3);
                        } else if (p3 == 0) {
                            CarSettingsBus.SoundManager.handleKeyCommand(-4);
                        }
                        if (p3 != 1 && p3 != 0) {
                            sendPacket(0x44, 3, 255);
                            break;
                        }
                        Log.d("auto", "  00 *** autotest Mute postDelayed 1000 B1  " + CarSettingsBus.SoundState.muteState);
                        sendPacket(0x44, 3, CarSettingsBus.SoundState.muteState);
                        break;
                    }
                    case 4: { // Volume
                        // Levels up to 36 are applied and echoed. Larger values reply 255 without
                        // changing the volume or scheduling a retry.
                        if (p3 <= 36) {
                            savedLevel = p3;
                            try {
                                // If the key command throws, the ack is skipped, but the retry
                                // below is still scheduled.
                                CarSettingsBus.SoundManager.handleKeyCommand(p3);
                                sendPacket(0x44, 4, p3);
                            } catch (Exception ignored) {
                            }
                            // Apply again if the volume has not taken the requested level
                            AudioControl.MainHandler.getInstance().postDelayed(new Runnable() {
                                @Override public void run() {
                                    // The comparison uses savedLevel as it is when the task runs,
                                    // which may already come from a later volume command.
                                    if (savedLevel != CarSettingsBus.SoundState.volume) {
                                        CarSettingsBus.SoundManager.handleKeyCommand(savedLevel);
                                    }
                                }
                            }, 1000L);
                            break;
                        }
                        sendPacket(0x44, 4, 255);
                        break;
                    }
                    case 6:
                        // Fixed reply. 238 is the XOR of every byte from the 170 onward.
                        CanSender.SerialDeviceSetup.sendMcuData(227, 85, 170, 8, 68, 6, 14, 14, 14, 20, 20, 238);
                        break;
                }
                break;
            }

            case 0x45: { // Switch and WiFi control
                byte p2 = dataBytes[startIdx + 2]; // sub-command
                byte p3 = dataBytes[startIdx + 3];
                switch (p2) {
                    case 1: {
                        // p3 1 turns the switch on and p3 2 turns it off. Any other value changes
                        // nothing, but the state is still reported after 500 ms. 0xEA is 170 ^ 4 ^
                        // 69 ^ 1.
                        if (p3 == 1) {
                            AppContext2.MainControl.setSwitchState(1);
                        } else if (p3 == 2) {
                            AppContext2.MainControl.setSwitchState(0);
                        }
                        AudioControl.MainHandler.getInstance().postDelayed(new Runnable() {
                            @Override public void run() {
                                int state = DataState.switchState;
                                CanSender.SerialDeviceSetup.sendMcuData(227, 85, 170, 4, 69, 1, state, state ^ 0xEA);
                            }
                        }, 500L);
                        break;
                    }
                    case 2: {
                        // p3 1, 2 and 3 map to keys -5, -1 and -2. The ack echoes p3 even when it
                        // matched no key.
                        switch (p3) {
                            case 1: CarSettingsBus.SoundManager.handleKeyCommand(-5); break;
                            case 2: CarSettingsBus.SoundManager.handleKeyCommand(-1); break;
                            case 3: CarSettingsBus.SoundManager.handleKeyCommand(-2); break;
                        }
                        sendPacket(0x45, 0x02, p3);
                        break;
                    }
                    case 3: // WiFi on/off
                        // p3 0 turns Wi-Fi on and any other value turns it off. The ack is always
                        // 1 and is sent right after the request, not after the radio changes
                        // state.
                        if (p3 == 0) {
                            // Turn on
                            if (!AppContext.SystemServices.getWifiManager().isWifiEnabled()) {
                                AppContext.SystemServices.getWifiManager().setWifiEnabled(true);
                            }
                        } else {
                            // Turn off
                            if (AppContext.SystemServices.getWifiManager().isWifiEnabled()) {
                                AppContext.SystemServices.getWifiManager().setWifiEnabled(false);
                            }
                        }
                        sendPacket(0x45, 0x03, 1);
                        break;
                    case 4: { // Return WiFi signal level
                        // Only p3 0 produces a reply, through reportWifiSignal.
                        if (p3 == 0) {
                            reportWifiSignal();
                        }
                        break;
                    }
                    case 6: { // Add WiFi network
                        // The SSID is 9 bytes at offsets 4 to 12 and the password is 8 bytes at 13
                        // to 20. The widths are fixed, so padding bytes become part of both
                        // strings, and an 8-character password never equals "", so addWifiNetwork
                        // takes the WPA branch. The ack 1 is sent whether or not adding worked.
                        byte[] ssidBytes = new byte[9];
                        byte[] passBytes = new byte[8];
                        System.arraycopy(dataBytes, startIdx + 4, ssidBytes, 0, 9);
                        System.arraycopy(dataBytes, startIdx + 13, passBytes, 0, 8);
                        try {
                            String ssid = new String(ssidBytes, "ascii");
                            String pass = new String(passBytes, "ascii");
                            addWifiNetwork(ssid, pass);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        sendPacket(0x45, 0x06, 1);
                        break;
                    }
                    case 7: { // Check WiFi connection info
                        android.net.wifi.WifiInfo wifiInfo =
                            AppContext.SystemServices.getWifiManager().getConnectionInfo();
                        // Replies 1 whenever getConnectionInfo returns an object. No further
                        // connection check is made.
                        if (wifiInfo != null) {
                            sendPacket(0x45, 0x07, 1);
                        } else {
                            sendPacket(0x45, 0x07, 0);
                        }
                        break;
                    }
                }
                break;
            }

            case 0x46: { // Info query
                byte p2 = dataBytes[startIdx + 2]; // query type
                byte p3 = dataBytes[startIdx + 3];
                // Bytes 4..7 are read but not used
                byte p4 = dataBytes[startIdx + 4];
                byte p5 = dataBytes[startIdx + 5];
                byte p6 = dataBytes[startIdx + 6];
                byte p7 = dataBytes[startIdx + 7];
                switch (p2) {
                    case 1: { // Version strings
                        // Every text reply uses subtype 1 whatever p3 was. Sub 6 joins a fixed
                        // label with the native UI time. p3 values without a case send nothing.
                        switch (p3) {
                            case 1: sendStringMessage(0x46, 1, DataState.mcuVersion); break;
                            // SystemProperties.get returns an empty string for an unset key, so an
                            // empty text is sent in that case.
                            case 2: sendStringMessage(0x46, 1, SystemProperties.get("persist.fyt.hardwareversion")); break;
                            case 3: sendStringMessage(0x46, 1, "android8.1.0"); break;
                            case 6: {
                                String ver = "APP 1024x768";
                                sendStringMessage(0x46, 1, ver + " " + getUiTimeString());
                                break;
                            }
                            case 5: sendStringMessage(0x46, 1, AppState.BtState.btVersion); break;
                            case 8: sendStringMessage(0x46, 1, SystemProperties.get("persist.fyt.softwareversion")); break;
                        }
                        break;
                    }
                    case 2:
                        // Reports the current volume from the shared sound state.
                        sendPacket(0x46, 2, CarSettingsBus.SoundState.volume);
                        break;
                    case 3: { // Current app as test code
                        if (p3 == 0) {
                            int code;
                            // Maps the current app id to a test code. Any other id reports -1.
                            switch (DataState.currentAppId) {
                                case 16: code = 2; break;
                                case 18: code = 0; break;
                                case 21: code = 4; break;
                                case 23: code = 7; break;
                                case 40: code = 15; break;
                                case 25: code = 6; break;
                                case 26: code = 9; break;
                                default: code = -1; break;
                            }
                            sendPacket(0x46, 3, code);
                        }
                        break;
                    }
                    case 4: { // Radio band and frequency
                        if (p3 == 0) {
                            int band = AudioSettings.RadioState.band;
                            // Bands above 65536 are moved down: 65537 becomes 65537 - 65536 + 3 =
                            // 4. Lower values are sent as they are.
                            if (band > 65536) {
                                band = band - 65536 + 3;
                            }
                            int bandCheck = band ^ 0xEE;
                            // The frequency goes out as low byte then high byte: 8750 (0x222E)
                            // becomes 0x2E, 0x22. & and >> bind tighter than ^, so the checksum is
                            // bandCheck ^ low ^ high, and 0xEE is 170 ^ 6 ^ 70 ^ 4.
                            int freq = AudioSettings.RadioState.frequency;
                            CanSender.SerialDeviceSetup.sendMcuData(227, 85, 170, 6, 70, 4, band, freq & 0xFF, freq >> 8,
                                    bandCheck ^ freq & 0xFF ^ freq >> 8);
                        }
                        break;
                    }
                    case 5:
                        // The query is forwarded as a media URI, and no reply is sent from here.
                        openUri("media://media?data=70,5");
                        break;
                    case 9: {
                        if (p3 == 1) {
                            // The level is read only when deviceState is 1 and is 0 otherwise.
                            // 0xE0 is 170 ^ 5 ^ 70 ^ 9.
                            int level = DataState.deviceState == 1 ? AudioControl.StateQuery.getLevel() : 0;
                            int state = DataState.deviceState;
                            CanSender.SerialDeviceSetup.sendMcuData(227, 85, 170, 5, 70, 9, state, level, state ^ 0xE0 ^ level);
                        }
                        break;
                    }
                }
                break;
            }

            case 0x48: { // MCU settings
                byte p2 = dataBytes[startIdx + 2]; // command type
                byte p3 = dataBytes[startIdx + 3];
                byte p4 = dataBytes[startIdx + 4];
                switch (p2) {
                    case 1:
                        // p3 and p4 go out as two short frames, and the test side gets no reply.
                        CanSender.SerialDeviceSetup.sendMcuData(227, 80, p3);
                        CanSender.SerialDeviceSetup.sendMcuData(227, 81, p4);
                        break;
                    case 2:
                        // After 500 ms the reply is 0 when deviceState equals the stored index and
                        // 0xFF otherwise. targetIndex is static, so a second 0x48 sub 2 before the
                        // task runs changes the comparison.
                        targetIndex = p3;
                        AudioControl.HandlerTask.post(AudioControl.RemovableHandler.getInstance(), new Runnable() {
                            @Override public void run() {
                                sendPacket(0x48, 2, (targetIndex == DataState.deviceState) ? 0 : 0xFF);
                            }
                        }, 500L);
                        break;
                    case 3:
                        // Only 0 to 4 are forwarded. Bytes from 0x80 up read negative and are
                        // dropped, like other out-of-range values, with no reply.
                        if (p3 >= 0 && p3 <= 4) {
                            CanSender.SerialDeviceSetup.sendMcuData(227, 64, 10, p3);
                        }
                        break;
                    case 4:
                        // Subs 4 and 5 both send the same frame for p3 from 0 to 7.
                        if (p3 >= 0 && p3 <= 7) {
                            CanSender.SerialDeviceSetup.sendMcuData(227, 64, 6, p3);
                        }
                        break;
                    case 5:
                        if (p3 >= 0 && p3 <= 7) {
                            CanSender.SerialDeviceSetup.sendMcuData(227, 64, 6, p3);
                        }
                        break;
                }
                break;
            }

            case 0x50: { // Brightness reset
                // Only byte 0 acts. The ack goes first, then the short frame, then the brightness
                // for the current day or night mode is restored, and last the controller gets
                // command 13.
                if (dataBytes[startIdx + 2] == 0) {
                    sendPacket(0x50, 0x00, 0);
                    CanSender.SerialDeviceSetup.sendMcuData(1, 170, 144);
                    if (DataState.nightMode == 0) {
                        AppContext2.MainControl.setBrightness(DataState.dayBrightness);
                    } else {
                        AppContext2.MainControl.setBrightness(DataState.nightBrightness);
                    }
                    AppState.BtState.controller.sendCommand(13, 0);
                }
                break;
            }

            case 0x51: {
                byte p2 = dataBytes[startIdx + 2]; // trigger type
                // Only trigger 0 launches and acknowledges. Other values send nothing.
                if (p2 == 0) {
                    AudioControl.AppLauncher.launchVoiceFallback();
                    sendPacket(0x51, 0x00, 0);
                }
                break;
            }

            case 0x52: { // Mode query
                byte p3 = dataBytes[startIdx + 3]; // mode index
                pendingMode = p3;
                // After 500 ms the reply carries DataState.nightMode.
                AudioControl.HandlerTask.post(AudioControl.RemovableHandler.getInstance(), new Runnable() {
                    @Override public void run() {
                        sendPacket(0x52, 0x00, DataState.nightMode);
                    }
                }, 500L);
                break;
            }

            case 0x53: { // Phone link app
                byte p2 = dataBytes[startIdx + 2];
                // Masking to 0 to 255 keeps the byte unsigned. Only 0 acts: the first phone-link
                // package is opened when installed, otherwise the fallback, and nothing is sent
                // back.
                int p3 = dataBytes[startIdx + 3] & 0xFF;
                if (p3 == 0) {
                    if (!isPackageInstalled(App.getInstance(), "com.baidu.carlifevehicle")) {
                        if (!getTopActivityName().equals("net.easyconn.WelcomeActivity")) {
                            Intent intent = new Intent();
                            intent.setClassName("net.easyconn", "net.easyconn.WelcomeActivity");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            App.getInstance().startActivity(intent);
                        }
                    } else {
                        if (!getTopActivityName().equals("com.baidu.carlifevehicle.CarlifeActivity")) {
                            Intent intent = new Intent();
                            intent.setClassName("com.baidu.carlifevehicle", "com.baidu.carlifevehicle.CarlifeActivity");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            App.getInstance().startActivity(intent);
                        }
                    }
                }
                break;
            }

            case 0x54: { // Foreground source check
                byte p2 = dataBytes[startIdx + 2];
                pendingSource = dataBytes[startIdx + 3]; // expected source 0-2
                AudioControl.HandlerTask.post(AudioControl.RemovableHandler.getInstance(), new Runnable() {
                    @Override public void run() {
                        // After 1000 ms, the reply is 0 when the expected source is in front (0
                        // the navigation package, 1 com.valdetra.radio, 2 com.valdetra.video), and 1
                        // otherwise, including for any other source value. pendingSource is
                        // static, so a newer 0x54 arriving before the task runs changes what an
                        // earlier reply checks.
                        int resp = (pendingSource == 0 && AudioControl.AppLauncher.isTopPackage(DataState.navPackage)) ? 0 : 1;
                        if (pendingSource == 1 && AudioControl.AppLauncher.isTopPackage("com.valdetra.radio")) {
                            resp = 0;
                        }
                        if (pendingSource == 2 && AudioControl.AppLauncher.isTopPackage("com.valdetra.video")) {
                            resp = 0;
                        }
                        sendPacket(0x54, 0x00, resp);
                    }
                }, 1000L);
                break;
            }

            case 0x57: { // Brightness
                byte p2 = dataBytes[startIdx + 2];
                byte p3 = dataBytes[startIdx + 3]; // level
                // Only p2 0 acts. Levels 1 to 3 set 30, 60 and 100, and 0 restores the stored day
                // or night value. Nothing is sent back.
                if (p2 == 0) {
                    switch (p3) {
                        case 0: {
                            if (DataState.nightMode == 0) {
                                AppContext2.MainControl.setBrightness(DataState.dayBrightness);
                            } else {
                                AppContext2.MainControl.setBrightness(DataState.nightBrightness);
                            }
                            break;
                        }
                        case 1: AppContext2.MainControl.setBrightness(30); break;
                        case 2: AppContext2.MainControl.setBrightness(60); break;
                        case 3: AppContext2.MainControl.setBrightness(100); break;
                    }
                }
                break;
            }

            case 0x59: { // MIC test
                byte p2 = dataBytes[startIdx + 2]; // command type
                byte p3 = dataBytes[startIdx + 3]; // sub-command
                // p3 1 calls the native MIC test with 3 and p3 2 with 4. The native result goes
                // back as the payload byte.
                if (p2 == 0 && (p3 == 1 || p3 == 2)) {
                    int result = LsecIfly.testMicFunc(p3 + 2);
                    sendPacket(0x59, 0x00, result);
                }
                break;
            }

            case 0x60: { // Variant query
                sendPacket(0x60, 0x00, variant);
                break;
            }

            case 0x61: { // Map data probe
                byte p2 = dataBytes[startIdx + 2]; // probe type
                byte p3 = dataBytes[startIdx + 3];
                if (p2 == 0) {
                    File mapDir = new File("/mnt/sdcard/amapauto9");
                    // Counts regular files under the directory recursively. A missing directory
                    // gives 0 files and 0 size.
                    int countItems = (int) countFiles(mapDir);
                    // Size in units of 0.1 GiB
                    int dSize = (int) (getDirectorySize(mapDir) * 10L >> 30);
                    // The count goes out high byte then low byte, so 300 becomes 1 and 44. 0xCD is
                    // 170 ^ 6 ^ 97 ^ 0, the XOR of the fixed bytes.
                    int countHigh = countItems >> 8;
                    int countLow = countItems & 0xFF;
                    int cs = countHigh ^ 0xCD ^ countLow ^ dSize;
                    CanSender.SerialDeviceSetup.sendMcuData(227, 85, 170, 6, 97, 0, countHigh, countLow, dSize, cs);
                    Log.d("xx5", "xxxxx5555 " + (countItems >> 16) + "  " + countLow + "  ");
                }
                break;
            }
        }
    }

}

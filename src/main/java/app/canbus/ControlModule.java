/*
 * Sets up and drives a CAN bus module according to CanBusState.lockState. onInit adjusts settings
 * or swaps CanBusState.defaultPanel, onRelease puts back the saved handler, and cmd turns host
 * commands into framed packets, camera actions or MCU writes. tickTask sends the display key pair
 * when stateCode and sourceMode allow it, and incoming frames are ignored.
 */
package app.canbus;

import module.sound.DataSound;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import util.JumpPage;
import util.IReceiver;
import util.Print;
import util.IEventHandler;
import module.main.DataMain;
import dev.ToolkitDev;
import app.DataApp;
import app.ToolkitApp;

public class ControlModule extends BaseModule implements IReceiver {
    public static int stateCode = 255;
    /**
     * sourceMode starts at 255, which is neither 0 nor 1, so tickTask sends nothing until it is
     * assigned; a stateCode of 3 blocks tickTask entirely.
     */
    public static int sourceMode = 255;
    // 保存的原回调
    public IEventHandler savedSource;

    public Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            // The keys go out when display state 1 pairs with sourceMode 0, or when any other
            // display state pairs with sourceMode 1.
            if (stateCode != 3) {
                if (DataMain.displayState == 1){
                    if(sourceMode == 0){
                        triggerDisplayKeys(ControlModule.this);
                    }
                }else {
                    if(sourceMode == 1){
                        triggerDisplayKeys(ControlModule.this);
                    }
                }
            }
        }
    };

    public static void triggerDisplayKeys(ControlModule module) {
        module.sendDisplayKeys();
    }

    // 帧格式：帧头(0x88 0x55)、两字节长度、数据、异或校验
    public static byte[] buildPacket(int... values) {
        // A null array returns null, which sendPacket treats as nothing to send.
        if (values == null) {
            return null;
        }
        // The packet is the values plus five bytes: two header bytes, two length bytes (high, low)
        // and one checksum, and each value keeps only its low 8 bits. For example, values 181, 1,
        // 2 give 88 55 00 03 B5 01 02 B5, where the checksum is 00^03^B5^01^02. An empty array
        // yields 88 55 00 00 00.
        byte[] container = new byte[values.length + 5];
        container[0] = (byte) -120;
        container[1] = (byte) 85;
        container[2] = (byte) (values.length >> 8);
        container[3] = (byte) (values.length & 255);
        byte xorValue = (byte) (container[2] ^ container[3]);
        for (int i = 0; i < values.length; i++) {
            container[i + 4] = (byte) values[i];
            xorValue = (byte) (values[i] ^ xorValue);
        }
        container[values.length + 4] = xorValue;
        return container;
    }

    public static void sendPacket(int... values) {
        byte[] command = buildPacket(values);
        if (command != null) {
            // The packet is written straight to the CAN bus, and its hex dump is then shown on
            // screen.
            ToolkitDev.writeCanbusDirect(command);
            String commandString = Print.hex(command, 0, command.length);
            Print.screenMsg(commandString);
        }
    }

    @Override
    public void onInit() {
        // 保存原回调
        this.savedSource = CanBusState.defaultPanel;
        // The handler is saved before the switch so that case 5 can replace it and onRelease can
        // put it back.
        switch (CanBusState.lockState) {
            case 4:
                // Lock state 4 turns on the panel, key and light flags; states other than 4 and 5
                // leave both the settings and the handler untouched.
                settings.panelFlag = 1;
                settings.keyFlag = 1;
                settings.lightFlag = 1;
                break;
            case 5:
                // The replacement ignores its arguments, disables both radio apps on every call
                // and reports the event as handled.
                CanBusState.defaultPanel = new IEventHandler() {
                    @Override
                    public boolean onHandle(int param, int[] intVals, float[] floatVals, String[] stringVals, Object extra) {
                        // 禁用收音机与车载收音机
                        ToolkitApp.appEnable(DataApp.sAppRadioPrefix, 0);
                        ToolkitApp.appEnable(DataApp.sAppCarRadioPrefix, 0);
                        return true;
                    }
                };
                break;
        }
    }

    @Override
    public void onRelease() {
        // 恢复原回调
        CanBusState.defaultPanel = this.savedSource;
    }

    /**
     * This module ignores both received data and parsed frames.
     */
    @Override
    public void onReceive(byte[] data) {
    }

    @Override
    public void parseFrame(byte[] data, int start, int len) {
    }

    @Override
    public void initVolume() {
        // Only lock state 4 changes the target volume, setting it to 36; otherwise
        // DataSound.sVolDst keeps its value.
        if (CanBusState.lockState == 4) {
            DataSound.sVolDst = 36;
        }
    }

    @Override
    public void cmd(int type, int[] intVals, float[] floatVals, String[] stringVals) {
        switch (type) {
            case 0:
                // Needs lock state 4 and at least three values. The first two values are split
                // into high and low bytes, so only their low 16 bits are sent; for example,
                // {0x1234, 300, 5} sends 181, 0x12, 0x34, 0x01, 0x2C, 5.
                if (CanBusState.lockState == 4 && intVals != null && intVals.length > 2) {
                    int first = intVals[0];
                    int second = intVals[1];
                    sendPacket(181, (first >> 8) & 255, first & 255, (second >> 8) & 255, second & 255, intVals[2]);
                    return;
                }
                return;
            case 1003:
                // In lock state 3, and only while sHostBackcar is 0, the right camera app is
                // enabled if it is not on top and refreshed if it is. Lock state 6 writes an MCU
                // message instead, and other states do nothing.
                if (CanBusState.lockState == 3) {
                    if (DataMain.sHostBackcar == 0) {
                        if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                            CanbusUtil.enableRightCamera();
                            return;
                        } else {
                            CanbusUtil.refreshRightCamera();
                            return;
                        }
                    }
                    return;
                }else {
                    if (CanBusState.lockState == 6) {
                        ToolkitDev.writeMcu(1, 0, 121);
                    }
                    return;
                }
            default:
                return;
        }
    }

    public final void sendDisplayKeys() {
        // The same MCU message is written twice, ending in 1 and then in 0.
        ToolkitDev.writeMcu(227, 2, 42, 1, 1);
        ToolkitDev.writeMcu(227, 2, 42, 1, 0);
    }

    /**
     * Registration does nothing and get always returns null, so callers receive no values from
     * this module.
     */
    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {

    }

    @Override
    public ModuleObject get(int getCode, int[] intVals, float[] floatVals, String[] stringVals) {
        return null;
    }
}

/*
 * Selects the active customer profile from system properties and drives its start-up. customer()
 * picks the id, calls out() on the previous CustomerBase and in() on the new one, and stores it in
 * both DataCustomer and ModuleCustomerProxy. onCfg() must come after that, because it calls the
 * stored customer before it flushes the deferred DataDev setters and releases pending canbus and
 * store work. The other helpers map ids to serial ports and third-party ids, forward one-second
 * ticks, and save or restore the first 20 entries of the active sound chip's channel maps.
 */
package module.customer;

import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import app.ToolkitApp;

import bsp.DataBsp;

import chip.DataChip;

import dev.DataDev;

import module.canbus.DataCanbus;
import module.canbus.HandlerCanbus;
import module.main.CmdMain;
import module.sound.CmdSound3702;
import module.sound.CmdSound8288;
import module.sound.DataSound;
import module.sound.HandlerSound;

import store.DataStore;
import store.HandlerStore;

import util.Tick;
import util.ToolkitPlatform;

public class HandlerCustomer {

    /**
     * With debug set, defId overrides the system property. The profile is swapped only when the id
     * differs from the stored one, so repeated calls with the same id keep the current instance,
     * while the UI id and subwoofer setting are refreshed on every call.
     */
    public synchronized static void customer(int defId, boolean debug) {
        int customerid = getSysCustomerId(defId);
        if (debug) {
            customerid = defId;
        }

        DataCustomer.sCustomerUIId = SystemProperties.getInt("ro.fyt.uiid", 1);

        if (DataCustomer.sCustomerId != customerid) {
            DataCustomer.sCustomerId = customerid;
            CustomerBase oldCustomer = ModuleCustomerProxy.getInstance().getCustomer();
            if (oldCustomer != null) {
                // The old profile's out() finishes before the new profile is created and its in()
                // runs.
                oldCustomer.out();
            }
            // A null result is stored as it is in the proxy and DataCustomer, and no in() runs.
            CustomerBase customer = CustomerBase.createCustomerById(customerid);
            ModuleCustomerProxy.getInstance().setCustomer(customer);
            if (customer != null) {
                customer.in();
            }
            DataCustomer.sCustomer = customer;
        }

        HandlerSound.subwoofEnable(ToolkitApp.getSystemProperty("ro.fyt.subwoof_enable", DataSound.sSubWoofEnableDef));
    }

    public static boolean isCustomer(int customerid) {
        return DataCustomer.sCustomerId == customerid;
    }

    /**
     * Reads the manufacturer property as a number and falls back to def. An unset or empty
     * property gives def, "12" gives 12, and a non-numeric value leaves def unchanged because the
     * parse exception is swallowed.
     */
    private static int getSysCustomerId(int def) {
        String value = SystemProperties.get("ro.build.fytmanufacturer", "" + def);
        if (TextUtils.isEmpty(value)) {
            value = def + "";
        }
        try {
            def = Integer.parseInt(value);
        } catch (Exception e) {
        }
        return def;
    }

    /**
     * DataCustomer.sCustomer must already be set by customer(), otherwise this throws. The queued
     * DataDev runnables run after the customer config and are cleared so each fires once.
     * sCustomerCfgOk is raised before a pending canbus id (0 or more) is applied and stored data
     * is loaded.
     */
    public static void onCfg() {
        DataCustomer.sCustomer.onCfg();
        for (Runnable run : DataDev.WAIT_FOR_SET_LIST) {
            run.run();
        }
        DataDev.WAIT_FOR_SET_LIST.clear();

        DataStore.sCustomerCfgOk = true;

        if (DataCanbus.sCanbusIdTemp >= 0) {
            Log.e("CAN" ,"============>>>> DataCanbus.sCanbusIdTemp : " + DataCanbus.sCanbusIdTemp);
            HandlerCanbus.canbusId(DataCanbus.sCanbusIdTemp);
        }

        HandlerStore.loadData();
    }

    /**
     * Only indices 0 to 9 are stored, at MCU store slots 4 to 13. For example, index 3 writes slot
     * 7, and index 10 or -1 is dropped.
     */
    public static void saveDataCfg(int index, int value) {
        if (index >= 0 && index < 10) {
            HandlerStore.mcuStoreCmd(4 + index, value);
        }
    }

    /**
     * Ids that no branch names get /dev/ttyS1. Branches are tested in order, so an id listed in
     * more than one branch, such as 40 or 41, takes the first match (ttyS1). Id 48 is tested
     * through transformPlatformId() instead of getPlatformId().
     */
    public static String getPlatformThirdPort() {
        String thirdPort = "/dev/ttyS1";
        if (DataChip.getPlatformId() == 4) {
            thirdPort = "/dev/ttyS0";
        } else if (DataChip.getPlatformId() == 8 || DataChip.getPlatformId() == 11 || DataChip.getPlatformId() == 16 || DataChip.getPlatformId() == 14 || DataChip.getPlatformId() == 15 || DataChip.getPlatformId() == 18 || DataChip.getPlatformId() == 19 || DataChip.getPlatformId() == 20 || DataChip.getPlatformId() == 21 || DataChip.getPlatformId() == 22 || DataChip.getPlatformId() == 23 || DataChip.getPlatformId() == 28 || DataChip.getPlatformId() == 29
                || DataChip.getPlatformId() == 30 || DataChip.getPlatformId() == 31 || DataChip.getPlatformId() == 32 || DataChip.getPlatformId() == 33 || DataChip.getPlatformId() == 34 || DataChip.getPlatformId() == 35 || DataChip.getPlatformId() == 36 || DataChip.getPlatformId() == 37
                || DataChip.getPlatformId() == 40 || DataChip.getPlatformId() == 41 || DataChip.getPlatformId() == 42 || DataChip.getPlatformId() == 43 || DataChip.getPlatformId() == 45 || DataChip.transformPlatformId() == 48) {
            thirdPort = "/dev/ttyS1";
        } else if (DataChip.getPlatformId() == 41 || DataChip.getPlatformId() == 42 || DataChip.getPlatformId() == 43
                || DataChip.getPlatformId() == 44 || DataChip.getPlatformId() == 60 || DataChip.getPlatformId() == 45
                || DataChip.getPlatformId() == 46 || DataChip.getPlatformId() == 47) {
            thirdPort = "/dev/ttyS2";
        } else if (DataChip.getPlatformId() == 27 || DataChip.getPlatformId() == 17 || DataChip.getPlatformId() == 25 || DataChip.getPlatformId() == 39 || DataChip.getPlatformId() == 26 || DataChip.getPlatformId() == 40 || DataChip.getPlatformId() == 50) {
            thirdPort = "/dev/ttyS4";
        }
        return thirdPort;
    }

    public static void add1STick(Runnable call) {
        Tick.$1S.addTick(call);
    }

    public static void remove1STick(Runnable call) {
        Tick.$1S.removeTick(call);
    }

    /**
     * Always saves the MCU state map. Sound module 1 or 5 also saves its audio channels, and
     * module 2 saves its state, video and audio maps. Any other module saves only the MCU state.
     */
    public static void saveChannelState() {
        System.arraycopy(CmdMain.APP_ID_MAP_MCU_STATE, 0, DataCustomer.MCU_STATE, 0, 20);
        switch (DataSound.sModuleId) {
            case 0x01:
            case 0x05:
                System.arraycopy(CmdSound3702.APP_ID_MAP_CHANNEL, 0, DataCustomer.IC_AUDIO, 0, 20);
                break;
            case 0x02:
                System.arraycopy(CmdSound8288.APP_ID_MAP_STATE, 0, DataCustomer.IC_STATE, 0, 20);
                System.arraycopy(CmdSound8288.APP_ID_MAP_VIDEO, 0, DataCustomer.IC_VIDEO, 0, 20);
                System.arraycopy(CmdSound8288.APP_ID_MAP_CHANNEL, 0, DataCustomer.IC_AUDIO, 0, 20);
                break;
            default:
                break;
        }
    }

    /**
     * Mirrors saveChannelState, but chooses the chip arrays by the sModuleId current at restore
     * time.
     */
    public static void restoreChannelState() {
        System.arraycopy(DataCustomer.MCU_STATE, 0, CmdMain.APP_ID_MAP_MCU_STATE, 0, 20);
        switch (DataSound.sModuleId) {
            case 0x01:
            case 0x05:
                System.arraycopy(DataCustomer.IC_AUDIO, 0, CmdSound3702.APP_ID_MAP_CHANNEL, 0, 20);
                break;
            case 0x02:
                System.arraycopy(DataCustomer.IC_STATE, 0, CmdSound8288.APP_ID_MAP_STATE, 0, 20);
                System.arraycopy(DataCustomer.IC_VIDEO, 0, CmdSound8288.APP_ID_MAP_VIDEO, 0, 20);
                System.arraycopy(DataCustomer.IC_AUDIO, 0, CmdSound8288.APP_ID_MAP_CHANNEL, 0, 20);
                break;
            default:
                break;
        }
    }

    public static int loadScreenTouchPowerOn() {
        // Returns 1 when the platform uses a screen port or ro.fyt.touch_poweron is non-zero
        // (default DataBsp.sMcuOnByTouchDef), else 0.
        return ToolkitPlatform.isScreenPort() || SystemProperties.getInt("ro.fyt.touch_poweron", DataBsp.sMcuOnByTouchDef) != 0 ? 1 : 0;
    }

    // Maps the customer id to the id reported to third-party apps
    public static int getCustomerIdForThird() {
        // Ids without a case report 0. Both 5 and 60 report 6.
        int customerIdForThird = 0;
        switch (DataCustomer.sCustomerId) {
            case 6:
                customerIdForThird = 2;
                break;
            case 30:
                customerIdForThird = 5;
                break;
            case 5:
            case 60:
                customerIdForThird = 6;
                break;
            case 13:
                customerIdForThird = 1;
                break;
            case 15:
                customerIdForThird = 3;
                break;
            case 4:
                customerIdForThird = 4;
                break;
            case 8:
                customerIdForThird = 7;
                break;
        }
        return customerIdForThird;
    }
}

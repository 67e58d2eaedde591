/*
 * Static state shared by the car handlers: panel handlers, integer status fields, and aliases to
 * the canbus module's value array and callback-slot array. The static initializer runs once, when
 * the class is first used, and sets defaults. The defaults include slots 1001 and 1002 of the
 * shared value array. isEnabled returns true unconditionally, and isReady and isActive both just
 * return isEnabled, so all three are always true.
 */
package app.canbus;

import app.MultiTouchController;
import module.canbus.DataCanbus;
import util.ModuleCallbackList;
import util.IEventHandler;

public class CanBusState {
    public static IEventHandler rightPanel;
    public static IEventHandler leftPanel;
    public static int lastKey;
    public static int holdState;
    public static int pendingFlag;
    public static int cycleIndex;
    public static int sourceIndex;
    public static int volumeLevel;
    public static int balanceLevel;
    public static int faderLevel;
    public static int eqMode;
    public static int brakeState;
    public static int beltState;
    public static int lampState;
    public static int doorState;
    public static int hornState;
    public static int trunkState;
    public static int reverseFlag;
    public static int unitFlag;
    public static int zoneFlag;
    /**
     * These two start at -1, while every other plain int field without an initializer starts at 0.
     */
    public static int lastSource = -1;
    public static int lastTarget = -1;
    public static String carBrand;
    public static int clockState;
    public static String carModel;
    public static int speedState;
    public static int tireState;
    public static int windowState;
    public static int mirrorMode;
    public static int wiperState;
    public static int rawStatus;
    public static int lightMode;
    public static int fanSpeed;
    public static int seatHeat;
    public static int seatCool;
    public static int tempZone;
    public static int fuelState;
    public static int alarmState;
    public static int lockState;
    public static IEventHandler topPanel;
    public static IEventHandler bottomPanel;
    public static BaseModule baseModule = new BaseModule();
    public static MultiTouchController helperHub = DataCanbus.sMultiTouchController;
    /**
     * This holds a reference to DataCanbus.MCLS, not a copy, so a callback list registered through
     * widgetSlots is the same object seen through DataCanbus and through callbacks below.
     */
    public static final ModuleCallbackList[] widgetSlots = DataCanbus.MCLS;
    // Every slot starts at -1
    public static final int[] slotValues = DataCanbus.DATA;
    public static final ModuleCallbackList sharedSlot = new ModuleCallbackList();
    public static int tickCount = 0;
    public static int frameCount = 0;
    public static int pollFlag;
    public static int lastLevel;
    public static int modeState;
    public static int panelState;
    public static int signalState;
    public static int statusFlag;
    public static int displayState;
    public static int activeSlot;
    public static final int[] levelBuffer;
    public static IEventHandler defaultPanel;
    public static final String[] packageList;
    public static int selectedSlot;

    static {
        // These writes go into the shared DataCanbus.DATA array, so that array must hold more than
        // 1002 entries by the time this class loads.
        slotValues[1001] = 1;
        slotValues[1002] = 1;
        pollFlag = 0;
        lastLevel = 0;
        modeState = 1;
        panelState = 1;
        signalState = 1;
        statusFlag = 1;
        displayState = 1;
        activeSlot = -1;
        // levelBuffer is a new array of its own and is not tied to DataCanbus.DATA.
        levelBuffer = new int[1000];
        defaultPanel = CanbusFactory.callback;
        packageList = new String[]{"com.valdetra.canbus"};
        selectedSlot = -1;
    }

    public static boolean isEnabled() {
        return true;
    }

    /*
     * Other names the car handlers read the canbus module's values and callback slots by: the same
     * arrays as slotValues and widgetSlots (DataCanbus.DATA and DataCanbus.MCLS).
     */
    public static final int[] values = DataCanbus.DATA;
    public static final int[] states = DataCanbus.DATA;
    public static final int[] paramValues = DataCanbus.DATA;
    public static final ModuleCallbackList[] callbacks = DataCanbus.MCLS;

    public static boolean isReady() {
        return isEnabled();
    }

    public static boolean isActive() {
        return isEnabled();
    }
}

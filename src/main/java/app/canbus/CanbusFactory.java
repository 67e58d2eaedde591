/*
 * Forwards every static call straight to module.canbus.HandlerCanbus and adds no checks, state or
 * logic of its own, so behavior changes belong in HandlerCanbus, and every alias here follows
 * them. Many differently named members reach the same HandlerCanbus method, and the members fall
 * into groups by target: value updates through the update overloads, version text through
 * canbusVer, tasks through the tick add and remove calls, and steering input through the Handguij
 * family, followed by cameras, checks and conversions. CanHelper, CanUtils, CanbusBridge,
 * CanbusCore and CanbusData inherit these statics, so CanHelper.update(...) runs the same code as
 * CanbusFactory.update(...). Return values come back unchanged, and arguments, arrays included,
 * are handed on as given.
 */
package app.canbus;

import module.canbus.HandlerCanbus;

import util.IEventHandler;

/**
 * The names the new-generation car handlers call module.canbus.HandlerCanbus by. Each member hands
 * the call on to the HandlerCanbus member it stands for; the logic stays there.
 */
public class CanbusFactory {

    /**
     * Reads HandlerCanbus.EH_VISIBILITY_DEF once, when CanbusFactory is first initialized; if
     * HandlerCanbus later assigns that field again, this constant keeps the earlier reference.
     */
    public static final IEventHandler callback = HandlerCanbus.EH_VISIBILITY_DEF;

    /**
     * With varargs, sendParam(code) hands HandlerCanbus an empty int array and sendParam(code, 3,
     * 7) a new array {3, 7}. A caller that passes its own int[] hands over that very array,
     * because no copy is made here.
     */
    public static void sendParam(int code, int... values) {
        HandlerCanbus.update(code, values);
    }

    /**
     * Has the same target as sendParam; every int-varargs member from here down to updateArray is
     * interchangeable, so choose among them for readability, not behavior.
     */
    public static void updateValue(int code, int... values) {
        HandlerCanbus.update(code, values);
    }

    public static void setSlotValue(int code, int... values) {
        HandlerCanbus.update(code, values);
    }

    /**
     * Overload resolution picks the target: update(code, 1) and update(code) bind here (the latter
     * with an empty array), while update(code, "x") binds to the String overload further down.
     */
    public static void update(int code, int... values) {
        HandlerCanbus.update(code, values);
    }

    public static void setParam(int code, int... values) {
        HandlerCanbus.update(code, values);
    }

    public static void sendParams(int code, int... values) {
        HandlerCanbus.update(code, values);
    }

    public static void setValue(int code, int... values) {
        HandlerCanbus.update(code, values);
    }

    public static void sendParamArray(int code, int... values) {
        HandlerCanbus.update(code, values);
    }

    public static void updateValues(int code, int... values) {
        HandlerCanbus.update(code, values);
    }

    public static void publishValue(int code, int... values) {
        HandlerCanbus.update(code, values);
    }

    public static void setStateValue(int code, int... values) {
        HandlerCanbus.update(code, values);
    }

    public static void sendValue(int code, int... values) {
        HandlerCanbus.update(code, values);
    }

    public static void updateSlot(int code, int... values) {
        HandlerCanbus.update(code, values);
    }

    public static void setInfo(int code, int... values) {
        HandlerCanbus.update(code, values);
    }

    public static void updateInt(int code, int... values) {
        HandlerCanbus.update(code, values);
    }

    public static void sendParamValues(int code, int... values) {
        HandlerCanbus.update(code, values);
    }

    public static void sendIntParam(int code, int... values) {
        HandlerCanbus.update(code, values);
    }

    public static void sendSwitchState(int code, int... values) {
        HandlerCanbus.update(code, values);
    }

    /**
     * Differs from sendParam only in the capital S; Java names are case-sensitive, so both exist
     * as separate members with the same target.
     */
    public static void SendParam(int code, int... values) {
        HandlerCanbus.update(code, values);
    }

    public static void setSlotArray(int code, int... values) {
        HandlerCanbus.update(code, values);
    }

    public static void setSlotValues(int code, int... values) {
        HandlerCanbus.update(code, values);
    }

    public static void setValues(int code, int... values) {
        HandlerCanbus.update(code, values);
    }

    public static void sendIntsParam(int code, int... values) {
        HandlerCanbus.update(code, values);
    }

    public static void sendIntArray(int code, int... values) {
        HandlerCanbus.update(code, values);
    }

    public static void setStateValues(int code, int... values) {
        HandlerCanbus.update(code, values);
    }

    public static void updateInts(int code, int... values) {
        HandlerCanbus.update(code, values);
    }

    public static void updateArray(int code, int... values) {
        HandlerCanbus.update(code, values);
    }

    /**
     * The String members pass the text to HandlerCanbus.update(int, String) exactly as given, null
     * included, so handling of null or empty text is decided there.
     */
    public static void sendStringParam(int code, String value) {
        HandlerCanbus.update(code, value);
    }

    public static void sendString(int code, String value) {
        HandlerCanbus.update(code, value);
    }

    public static void updateText(int code, String value) {
        HandlerCanbus.update(code, value);
    }

    public static void update(int code, String value) {
        HandlerCanbus.update(code, value);
    }

    public static void sendText(int code, String value) {
        HandlerCanbus.update(code, value);
    }

    public static void setSlotText(int code, String value) {
        HandlerCanbus.update(code, value);
    }

    public static void updateString(int code, String value) {
        HandlerCanbus.update(code, value);
    }

    public static void publishString(int code, String value) {
        HandlerCanbus.update(code, value);
    }

    /**
     * Carries an int array and a text together in one call to the three-argument update; SendText
     * and update with the same parameter types share this target.
     */
    public static void sendIntArrayString(int code, int[] values, String text) {
        HandlerCanbus.update(code, values, text);
    }

    public static void SendText(int code, int[] values, String text) {
        HandlerCanbus.update(code, values, text);
    }

    public static void update(int code, int[] values, String text) {
        HandlerCanbus.update(code, values, text);
    }

    /**
     * Returns HandlerCanbus's boolean unchanged; what it means for the new and old arrays is
     * decided by HandlerCanbus.update(int, int[], int[]), and neither array is copied here.
     */
    public static boolean sendCommand(int code, int[] values, int[] oldValues) {
        return HandlerCanbus.update(code, values, oldValues);
    }

    public static boolean sendParamIfChanged(int code, int[] values, int[] oldValues) {
        return HandlerCanbus.update(code, values, oldValues);
    }

    public static boolean sendIfChanged(int code, int[] values, int[] oldValues) {
        return HandlerCanbus.update(code, values, oldValues);
    }

    public static boolean updateIfChanged(int code, int[] values, int[] oldValues) {
        return HandlerCanbus.update(code, values, oldValues);
    }

    public static boolean sendParamsIfChanged(int code, int[] values, int[] oldValues) {
        return HandlerCanbus.update(code, values, oldValues);
    }

    public static boolean setSlotIfChanged(int code, int[] values, int[] oldValues) {
        return HandlerCanbus.update(code, values, oldValues);
    }

    public static boolean update(int code, int[] values, int[] oldValues) {
        return HandlerCanbus.update(code, values, oldValues);
    }

    /**
     * The String counterpart of the change-check members passes both the new and the old text and
     * returns HandlerCanbus's boolean as is.
     */
    public static boolean sendStringParamTrue(int code, String value, String oldValue) {
        return HandlerCanbus.update(code, value, oldValue);
    }

    public static boolean update(int code, String value, String oldValue) {
        return HandlerCanbus.update(code, value, oldValue);
    }

    /**
     * Forwards three parallel arrays of ints, floats and strings in one call, each passed on
     * exactly as given, null included.
     */
    public static void sendCanbusCommand(int code, int[] ints, float[] flts, String[] strs) {
        HandlerCanbus.update(code, ints, flts, strs);
    }

    public static void update(int code, int[] ints, float[] flts, String[] strs) {
        HandlerCanbus.update(code, ints, flts, strs);
    }

    /**
     * Every member down to setCanbusVersion takes only a string and forwards it to canbusVer, even
     * where a name such as setDisplayName or showText suggests another use.
     */
    public static void setDisplayName(String version) {
        HandlerCanbus.canbusVer(version);
    }

    public static void setVersionText(String version) {
        HandlerCanbus.canbusVer(version);
    }

    public static void updateVersion(String version) {
        HandlerCanbus.canbusVer(version);
    }

    public static void setInfoText(String version) {
        HandlerCanbus.canbusVer(version);
    }

    public static void updateVersionText(String version) {
        HandlerCanbus.canbusVer(version);
    }

    /**
     * The two-argument overloads of sendText, updateText and sendString above take a code and
     * reach update, while these one-argument forms reach canbusVer, so adding or dropping the code
     * changes which HandlerCanbus method runs.
     */
    public static void sendText(String version) {
        HandlerCanbus.canbusVer(version);
    }

    public static void showText(String version) {
        HandlerCanbus.canbusVer(version);
    }

    public static void updateText(String version) {
        HandlerCanbus.canbusVer(version);
    }

    public static void sendString(String version) {
        HandlerCanbus.canbusVer(version);
    }

    public static void setVersion(String version) {
        HandlerCanbus.canbusVer(version);
    }

    public static void setCanbusVersion(String version) {
        HandlerCanbus.canbusVer(version);
    }

    /**
     * The J-suffixed member and every name down to addTimeTask reach addSecondTick; the I-suffixed
     * and loop members reach add500msTick, and the H-suffixed one reaches add200msTick.
     */
    public static void addToQueueJ(Runnable task) {
        HandlerCanbus.addSecondTick(task);
    }

    public static void addToQueue(Runnable task) {
        HandlerCanbus.addSecondTick(task);
    }

    public static void addTimerTask(Runnable task) {
        HandlerCanbus.addSecondTick(task);
    }

    public static void addTimer(Runnable task) {
        HandlerCanbus.addSecondTick(task);
    }

    public static void addTask(Runnable task) {
        HandlerCanbus.addSecondTick(task);
    }

    public static void registerTask(Runnable task) {
        HandlerCanbus.addSecondTick(task);
    }

    public static void addPeriodicTask(Runnable task) {
        HandlerCanbus.addSecondTick(task);
    }

    public static void postTask(Runnable task) {
        HandlerCanbus.addSecondTick(task);
    }

    public static void addTimeTask(Runnable task) {
        HandlerCanbus.addSecondTick(task);
    }

    /**
     * Removal goes to removeSecondTick, so pair each task with the remove member whose target
     * matches the add that registered it, for example addToQueueI with removeFromQueueI.
     */
    public static void removeFromQueueJ(Runnable task) {
        HandlerCanbus.removeSecondTick(task);
    }

    public static void removeFromQueue(Runnable task) {
        HandlerCanbus.removeSecondTick(task);
    }

    public static void removeTimerTask(Runnable task) {
        HandlerCanbus.removeSecondTick(task);
    }

    public static void removeTimer(Runnable task) {
        HandlerCanbus.removeSecondTick(task);
    }

    public static void removeTask(Runnable task) {
        HandlerCanbus.removeSecondTick(task);
    }

    public static void unregisterTask(Runnable task) {
        HandlerCanbus.removeSecondTick(task);
    }

    public static void removePeriodicTask(Runnable task) {
        HandlerCanbus.removeSecondTick(task);
    }

    public static void removeTimeTask(Runnable task) {
        HandlerCanbus.removeSecondTick(task);
    }

    /**
     * The I-suffixed member and the loop names form the add500msTick and remove500msTick pair.
     */
    public static void addToQueueI(Runnable task) {
        HandlerCanbus.add500msTick(task);
    }

    public static void addLoopTask(Runnable task) {
        HandlerCanbus.add500msTick(task);
    }

    public static void removeFromQueueI(Runnable task) {
        HandlerCanbus.remove500msTick(task);
    }

    public static void removeLoopTask(Runnable task) {
        HandlerCanbus.remove500msTick(task);
    }

    /**
     * The H-suffixed pair is the only way here to reach add200msTick and remove200msTick.
     */
    public static void addToQueueH(Runnable task) {
        HandlerCanbus.add200msTick(task);
    }

    public static void removeFromQueueH(Runnable task) {
        HandlerCanbus.remove200msTick(task);
    }

    /**
     * Steering members split by parameter list, not by name: (lsb, msb, boolean, max) reaches
     * HandguijNew unless the name carries Signed12 or Magnitude15, (lsb, msb, int, max) reaches
     * HandguijNew2, and the five-argument form with center reaches HandguijNew5.
     */
    public static void sendSteerAngleSigned16(int lsb, int msb, boolean rightMaxZero, int maxValue) {
        HandlerCanbus.HandguijNew(lsb, msb, rightMaxZero, maxValue);
    }

    public static void sendSteerAngle(int lsb, int msb, boolean rightMaxZero, int maxValue) {
        HandlerCanbus.HandguijNew(lsb, msb, rightMaxZero, maxValue);
    }

    public static void sendSteeringAngle(int lsb, int msb, boolean rightMaxZero, int maxValue) {
        HandlerCanbus.HandguijNew(lsb, msb, rightMaxZero, maxValue);
    }

    public static void updateWheelAngle(int lsb, int msb, boolean rightMaxZero, int maxValue) {
        HandlerCanbus.HandguijNew(lsb, msb, rightMaxZero, maxValue);
    }

    public static void setSteerAngle(int lsb, int msb, boolean rightMaxZero, int maxValue) {
        HandlerCanbus.HandguijNew(lsb, msb, rightMaxZero, maxValue);
    }

    public static void updateSteeringAngle(int lsb, int msb, boolean rightMaxZero, int maxValue) {
        HandlerCanbus.HandguijNew(lsb, msb, rightMaxZero, maxValue);
    }

    public static void updateTrack(int lsb, int msb, boolean rightMaxZero, int maxValue) {
        HandlerCanbus.HandguijNew(lsb, msb, rightMaxZero, maxValue);
    }

    /**
     * setTrackData and setAngle are overloaded, so passing true as the third argument reaches
     * HandguijNew here, while passing 1 binds to the int overload further down and reaches
     * HandguijNew2.
     */
    public static void setTrackData(int lsb, int msb, boolean rightMaxZero, int maxValue) {
        HandlerCanbus.HandguijNew(lsb, msb, rightMaxZero, maxValue);
    }

    public static void updateSteerAngle(int lsb, int msb, boolean rightMaxZero, int maxValue) {
        HandlerCanbus.HandguijNew(lsb, msb, rightMaxZero, maxValue);
    }

    public static void setAngle(int lsb, int msb, boolean rightMaxZero, int maxValue) {
        HandlerCanbus.HandguijNew(lsb, msb, rightMaxZero, maxValue);
    }

    public static void sendAngle(int lsb, int msb, boolean rightMaxZero, int maxValue) {
        HandlerCanbus.HandguijNew(lsb, msb, rightMaxZero, maxValue);
    }

    public static void updateAngle(int lsb, int msb, boolean rightMaxZero, int maxValue) {
        HandlerCanbus.HandguijNew(lsb, msb, rightMaxZero, maxValue);
    }

    public static void sendWheelKey(int lsb, int msb, boolean rightMaxZero, int maxValue) {
        HandlerCanbus.HandguijNew(lsb, msb, rightMaxZero, maxValue);
    }

    /**
     * Signed12 names reach HandguijNew3 rather than HandguijNew, although their parameter list
     * matches the members above.
     */
    public static void sendSteerAngleSigned12(int lsb, int msb, boolean rightMaxZero, int maxValue) {
        HandlerCanbus.HandguijNew3(lsb, msb, rightMaxZero, maxValue);
    }

    public static void setSteerAngleSigned12(int lsb, int msb, boolean rightMaxZero, int maxValue) {
        HandlerCanbus.HandguijNew3(lsb, msb, rightMaxZero, maxValue);
    }

    /**
     * This is the only member that reaches HandguijNew4.
     */
    public static void sendSteerAngleMagnitude15(int lsb, int msb, boolean rightMaxZero, int maxValue) {
        HandlerCanbus.HandguijNew4(lsb, msb, rightMaxZero, maxValue);
    }

    /**
     * Takes an int flag instead of a boolean; all four members down to setAngle reach
     * HandguijNew2.
     */
    public static void sendSteerAngleRaw(int lsb, int msb, int flag, int maxValue) {
        HandlerCanbus.HandguijNew2(lsb, msb, flag, maxValue);
    }

    public static void sendSteerAngleBytes(int lsb, int msb, int flag, int maxValue) {
        HandlerCanbus.HandguijNew2(lsb, msb, flag, maxValue);
    }

    public static void setTrackData(int lsb, int msb, int flag, int maxValue) {
        HandlerCanbus.HandguijNew2(lsb, msb, flag, maxValue);
    }

    public static void setAngle(int lsb, int msb, int flag, int maxValue) {
        HandlerCanbus.HandguijNew2(lsb, msb, flag, maxValue);
    }

    /**
     * Adds a center argument before rightMaxZero, so sendSteerAngle and updateSteeringAngle with
     * five arguments reach HandguijNew5, while their four-argument namesakes above reach
     * HandguijNew.
     */
    public static void sendSteerAngleDelta(int lsb, int msb, int center, boolean rightMaxZero, int maxValue) {
        HandlerCanbus.HandguijNew5(lsb, msb, center, rightMaxZero, maxValue);
    }

    public static void sendSteerAngleByte(int lsb, int msb, int center, boolean rightMaxZero, int maxValue) {
        HandlerCanbus.HandguijNew5(lsb, msb, center, rightMaxZero, maxValue);
    }

    public static void updateSteeringAngle(int lsb, int msb, int center, boolean rightMaxZero, int maxValue) {
        HandlerCanbus.HandguijNew5(lsb, msb, center, rightMaxZero, maxValue);
    }

    public static void sendSteerAngle(int lsb, int msb, int center, boolean rightMaxZero, int maxValue) {
        HandlerCanbus.HandguijNew5(lsb, msb, center, rightMaxZero, maxValue);
    }

    /**
     * Takes a single value instead of an lsb and msb pair and reaches HandguijNew7.
     */
    public static void sendSteerAngleSigned8(int value, boolean rightMaxZero, int maxValue) {
        HandlerCanbus.HandguijNew7(value, rightMaxZero, maxValue);
    }

    /**
     * Has no rightMaxZero flag and is the only member that reaches HandguijNew8.
     */
    public static void sendSteerAnglePair(int lsb, int msb, int maxValue) {
        HandlerCanbus.HandguijNew8(lsb, msb, maxValue);
    }

    public static void setArmBackCar(int data) {
        HandlerCanbus.ArmBackCar(data);
    }

    /**
     * Forwards data to ArmLamplet as given; no radar-specific handling happens here.
     */
    public static void setRadarState(int data) {
        HandlerCanbus.ArmLamplet(data);
    }

    /**
     * All four getters return getTopActivityName()'s string as is, including null if that is what
     * it returns.
     */
    public static String getTopActivityClassName() {
        return HandlerCanbus.getTopActivityName();
    }

    public static String getTopActivity() {
        return HandlerCanbus.getTopActivityName();
    }

    public static String getTopActivityName() {
        return HandlerCanbus.getTopActivityName();
    }

    public static String getForegroundActivity() {
        return HandlerCanbus.getTopActivityName();
    }

    /**
     * isCamera360Enabled, isBackCarActive and isPanoramicInstalled all return has360(), so they
     * answer the same question.
     */
    public static boolean isCamera360Enabled() {
        return HandlerCanbus.has360();
    }

    public static boolean isBackCarActive() {
        return HandlerCanbus.has360();
    }

    public static boolean isPanoramicInstalled() {
        return HandlerCanbus.has360();
    }

    /**
     * The four members down to startRightCamera reach OpenRightCamera.
     */
    public static void enableRightCamera() {
        HandlerCanbus.OpenRightCamera();
    }

    public static void openRightCamera() {
        HandlerCanbus.OpenRightCamera();
    }

    public static void showRightCamera() {
        HandlerCanbus.OpenRightCamera();
    }

    public static void startRightCamera() {
        HandlerCanbus.OpenRightCamera();
    }

    /**
     * Reaches CloseRightCamera, as do the four members after it, so this member runs the same call
     * as closeRightCamera and never reaches OpenRightCamera.
     */
    public static void refreshRightCamera() {
        HandlerCanbus.CloseRightCamera();
    }

    public static void closeRightCamera() {
        HandlerCanbus.CloseRightCamera();
    }

    public static void hideRightCamera() {
        HandlerCanbus.CloseRightCamera();
    }

    public static void stopRightCamera() {
        HandlerCanbus.CloseRightCamera();
    }

    public static void disableRightCamera() {
        HandlerCanbus.CloseRightCamera();
    }

    /**
     * All four length checks return isIntOk(ints, len) unchanged, so how a null array or a len of
     * zero is judged is decided in HandlerCanbus.
     */
    public static boolean hasMinLength(int[] ints, int len) {
        return HandlerCanbus.isIntOk(ints, len);
    }

    public static boolean checkLength(int[] ints, int len) {
        return HandlerCanbus.isIntOk(ints, len);
    }

    public static boolean hasLength(int[] ints, int len) {
        return HandlerCanbus.isIntOk(ints, len);
    }

    public static boolean isValidArray(int[] ints, int len) {
        return HandlerCanbus.isIntOk(ints, len);
    }

    /**
     * Forwards to CalcBCD, where the conversion itself is done.
     */
    public static int toBcd(int data) {
        return HandlerCanbus.CalcBCD(data);
    }

    /**
     * Returns readFile(path) as given; any read failure shows up however HandlerCanbus reports it.
     */
    public static String readFileToString(String path) {
        return HandlerCanbus.readFile(path);
    }

    /**
     * setProtocolId reaches canbusIdCmd while switchCanbus below reaches canbusId; these are two
     * distinct HandlerCanbus methods, not aliases of one.
     */
    public static void setProtocolId(int canbusId) {
        HandlerCanbus.canbusIdCmd(canbusId);
    }

    public static void switchCanbus(int canbusId) {
        HandlerCanbus.canbusId(canbusId);
    }

    /**
     * Passes onRight to driverOnRightCmd unchanged.
     */
    public static void cycleOptionX(int onRight) {
        HandlerCanbus.driverOnRightCmd(onRight);
    }

    /**
     * sendKey, initTrack, sendKeyParam, showAlert, handleKnobTurn, handleKnobKey and
     * sendSteerAngleBit0 all take the steering parameter list and reach HandguijNew, whatever
     * their names suggest.
     */
    public static void sendKey(int lsb, int msb, boolean rightMaxZero, int maxValue) {
        HandlerCanbus.HandguijNew(lsb, msb, rightMaxZero, maxValue);
    }

    public static void initTrack(int lsb, int msb, boolean rightMaxZero, int maxValue) {
        HandlerCanbus.HandguijNew(lsb, msb, rightMaxZero, maxValue);
    }

    /**
     * Reaches canbusVer, like the version members above.
     */
    public static void handleTextMessage(String version) {
        HandlerCanbus.canbusVer(version);
    }

    public static void sendKeyParam(int lsb, int msb, boolean rightMaxZero, int maxValue) {
        HandlerCanbus.HandguijNew(lsb, msb, rightMaxZero, maxValue);
    }

    /**
     * addTickTask and addWatchTask pair with removeTickTask and removeWatchTask, all on
     * addSecondTick and removeSecondTick.
     */
    public static void addTickTask(Runnable task) {
        HandlerCanbus.addSecondTick(task);
    }

    public static void removeTickTask(Runnable task) {
        HandlerCanbus.removeSecondTick(task);
    }

    public static void showAlert(int lsb, int msb, boolean rightMaxZero, int maxValue) {
        HandlerCanbus.HandguijNew(lsb, msb, rightMaxZero, maxValue);
    }

    public static void handleKnobTurn(int lsb, int msb, boolean rightMaxZero, int maxValue) {
        HandlerCanbus.HandguijNew(lsb, msb, rightMaxZero, maxValue);
    }

    public static void handleKnobKey(int lsb, int msb, boolean rightMaxZero, int maxValue) {
        HandlerCanbus.HandguijNew(lsb, msb, rightMaxZero, maxValue);
    }

    /**
     * This int-flag knob member reaches HandguijNew2, unlike the boolean knob members just above.
     */
    public static void handleKnob(int lsb, int msb, int flag, int maxValue) {
        HandlerCanbus.HandguijNew2(lsb, msb, flag, maxValue);
    }

    public static void sendSteerAngleBit0(int lsb, int msb, boolean rightMaxZero, int maxValue) {
        HandlerCanbus.HandguijNew(lsb, msb, rightMaxZero, maxValue);
    }

    public static void addWatchTask(Runnable task) {
        HandlerCanbus.addSecondTick(task);
    }

    public static void removeWatchTask(Runnable task) {
        HandlerCanbus.removeSecondTick(task);
    }

    /**
     * The "is the CAN data ours to decode" check the old handlers make with
     * DataCanbus.isAnalysisByServer() at the same places.
     */
    public static boolean isEnabled() {
        // Asks DataCanbus on every call and caches nothing, so the answer reflects DataCanbus at
        // the moment of the call.
        return module.canbus.DataCanbus.isAnalysisByServer();
    }
}

/*
 * Holds the chip and model codes as mutable static state, set by HandlerChip.configurePlatform
 * through setChipCode and setModelCode. Every name, suffix, type and membership lookup reads those
 * two fields on each call, so the lookups give real answers only after configuration. Before that
 * both codes are 0, which gives chip name "NULL" and model name "". The two MCU-memory tests also
 * read a system property on every call, with no caching. Nothing is synchronized, and sChip is the
 * shared slot that holds the active mode handler.
 */
package chip;

import app.control2.ModeHandler;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import util.Utils;

/**
 * Static chip and model codes, with lookups from modelCode to names, suffixes, groups and display
 * ids.
 */
public class DataChip {
    /**
     * Starts at 0, which getChipName reports as "NULL" and which selects the no-op handler in
     * HandlerChip.initModeHandler.
     */
    public static int chipCode = 0;
    /**
     * Starts at 0, for which getModelName gives "", getModelSuffix gives "_00_" and
     * getPlatformType gives 0.
     */
    public static int modelCode = 0;
    /**
     * modelIds backs isCommonBoad, and memoryModelIds backs isCanIdMemoryWithinARM.
     */
    public static List<Integer> modelIds;
    public static List<Integer> memoryModelIds;
    /**
     * Public and replaced by HandlerChip.initModeHandler, which calls stop() on the current value
     * without a null check. A null left here would therefore throw on the next switch.
     */
    public static ModeHandler sChip;
    /** Which MCU turn-option bit carries the camera signal (1: 0x1000, else 0x2000); read by CarplayChipHandler, no file of the tree sets it. */
    public static int cameraBitMode;

    static {
        // Stays a no-op handler until replaced.
        sChip = new ModeHandler.NoOpModeHandler();
        // Order does not matter, because isCommonBoad only uses contains. For example, 24 and 48
        // are in the list and 50 is not.
        modelIds = new ArrayList<>();
        modelIds.add(24);
        modelIds.add(42);
        modelIds.add(44);
        modelIds.add(60);
        modelIds.add(63);
        modelIds.add(46);
        modelIds.add(47);
        modelIds.add(48);

        // Overlaps modelIds in 44, 46, 47 and 60. The codes 50, 65 and 67 appear only here.
        memoryModelIds = new ArrayList<>();
        memoryModelIds.add(44);
        memoryModelIds.add(46);
        memoryModelIds.add(47);
        memoryModelIds.add(50);
        memoryModelIds.add(60);
        memoryModelIds.add(65);
        memoryModelIds.add(67);
    }

    /**
     * Tests run in order and the first substring found decides; null or empty input gives "". The
     * tokens match getModelSuffix: modelCode 1 gives "_32_", which gives "5002", the same as
     * getModelName(1).
     */
    public static String getSystemModelId(String systemModel) {
        if (TextUtils.isEmpty(systemModel)) {
            return "";
        }

        if (systemModel.contains("_00_")) {
            return "";
        }

        // Matching is by substring anywhere in the string, so "xx_32_yy" gives "5002".
        if (systemModel.contains("_32_")) {
            return "5002";
        }

        if (systemModel.contains("_50_")) {
            return "5005";
        }

        if (systemModel.contains("_60_")) {
            return "5006";
        }

        if (systemModel.contains("_61_")) {
            return "5008";
        }

        if (systemModel.contains("_90_")) {
            return "5009";
        }

        if (systemModel.contains("_90_")) {
            return "5011";
        }

        if (systemModel.contains("_90_")) {
            return "6021";
        }

        if (systemModel.contains("_90_")) {
            return "6023";
        }

        if (systemModel.contains("_90_")) {
            return "6022";
        }

        if (systemModel.contains("_90_")) {
            return "6011";
        }

        if (systemModel.contains("_90_")) {
            return "6012";
        }

        if (systemModel.contains("_90_")) {
            return "6013";
        }

        if (systemModel.contains("_90_")) {
            return "6121";
        }

        if (systemModel.contains("_90_")) {
            return "6122";
        }

        if (systemModel.contains("_90_")) {
            return "6111";
        }

        if (systemModel.contains("_90_")) {
            return "6112";
        }

        if (systemModel.contains("_90_")) {
            return "800";
        }

        if (systemModel.contains("_90_")) {
            return "801";
        }

        // Model 24's suffix "_93_" lands here, and "6321" matches getModelName(24).
        if (systemModel.contains("_93_")) {
            return "6321";
        }

        if (systemModel.contains("_25_")) {
            return "6025";
        }

        if (systemModel.contains("_25_")) {
            return "6015";
        }

        if (systemModel.contains("_25_")) {
            return "802";
        }

        if (systemModel.contains("_25_")) {
            return "803";
        }

        if (systemModel.contains("_90_")) {
            return "804";
        }

        if (systemModel.contains("_90_")) {
            return "805";
        }

        if (systemModel.contains("_90_")) {
            return "6112S";
        }

        if (systemModel.contains("_90_")) {
            return "6121S";
        }

        if (systemModel.contains("_90_")) {
            return "6111S";
        }

        if (systemModel.contains("_90_")) {
            return "6122S";
        }

        if (systemModel.contains("_90_")) {
            return "800S";
        }

        if (systemModel.contains("_90_")) {
            return "801S";
        }

        if (systemModel.contains("_90_")) {
            return "804S";
        }

        if (systemModel.contains("_90_")) {
            return "805S";
        }

        if (systemModel.contains("_00_")) {
            return "6322";
        }

        return systemModel.contains("_00_") ? "6521" : "";
    }

    /**
     * Returns the raw chipCode; the beforeChip, fromChip and isChip range tests in HandlerChip
     * compare against this value.
     */
    public static int getChipId() {
        return chipCode;
    }

    public static String getChipName() {
        // Code 2 and any unknown code give "NULL". The position of default does not affect the
        // matching of 3 and 4.
        switch (chipCode) {
            case 1:
                return "MST786";
            case 2:
            default:
                return "NULL";
            case 3:
                return "RKPX3";
            case 4:
                return "SOFIA";
        }
    }

    public static String getModelSuffix() {
        // Unlisted codes give "_00_", for which getSystemModelId returns "".
        switch (modelCode) {
            // Several codes share a token; for example, 8 and 10 both give "_90_", and 17 and 25
            // both give "_25_".
            case 1:
                return "_32_";
            case 2:
            case 5:
            case 7:
            default:
                return "_00_";
            case 3:
                return "_50_";
            case 4:
                return "_60_";
            case 6:
                return "_61_";
            case 8:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
                return "_90_";
            case 9:
                return "_00_";
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                return "_90_";
            case 17:
            case 25:
            case 26:
            case 27:
                return "_25_";
            case 24:
                return "_93_";
        }
    }

    /**
     * Returns the numeric model code, not a platform string; getModelName gives the string form.
     */
    public static int getPlatformId() {
        return modelCode;
    }

    public static String getModelName() {
        // 0 gives "" while unknown codes give the string "NULL", not null.
        switch (modelCode) {
            case 0:
                return "";
            default:
                return "NULL";
            // The pairs mirror configurePlatform; for example, "5002" sets model 1 and this gives
            // "5002" back. Codes 41 to 71, which configurePlatform also sets, fall to default and
            // give "NULL".
            case 1:
                return "5002";
            case 2:
                return "NULL";
            case 3:
                return "5005";
            case 4:
                return "5006";
            case 5:
                return "NULL";
            case 6:
                return "5008";
            case 7:
                return "6006";
            case 8:
                return "5009";
            case 9:
                return "2009";
            case 10:
                return "5011";
            case 11:
                return "6021";
            case 12:
                return "6023";
            case 13:
                return "6013";
            case 14:
                return "6011";
            case 15:
                return "6012";
            case 16:
                return "6022";
            case 17:
                return "6025";
            case 18:
                return "6121";
            case 19:
                return "6122";
            case 20:
                return "6111";
            case 21:
                return "6112";
            case 22:
                return "800";
            case 23:
                return "801";
            case 24:
                return "6321";
            case 25:
                return "6015";
            case 26:
                return "802";
            case 27:
                return "803";
            case 28:
                return "804";
            case 29:
                return "805";
            case 30:
                return "6112S";
            case 31:
                return "6121S";
            case 32:
                return "6111S";
            case 33:
                return "6122S";
            case 34:
                return "800S";
            case 35:
                return "801S";
            case 36:
                return "804S";
            case 37:
                return "805S";
            case 38:
                return "NULL";
            case 39:
                return "6322";
            case 40:
                return "6521";
        }
    }

    /**
     * Listed codes map to group 1, 2 or 3 and all others to 0; e.g. 24 and 39 give 3, 10 gives 2,
     * 40 gives 1.
     */
    public static int getPlatformType() {
        // Reads modelCode through getPlatformId. Codes above 40 are not listed and give 0.
        switch (getPlatformId()) {
            case 8:
            case 11:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 40:
                return 1;

            case 9:
            case 24:
            case 39:
                return 3;

            case 10:
            case 12:
            case 13:
            case 38:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * True for MCU memory models and for codes 59, 63, 66 and 71.
     */
    public static boolean isSerialCanbus() {
        // Only the memory part depends on the MCU memory property; 59, 63, 66 and 71 give true
        // whatever its value.
        return isCanIdMemoryWithinARM() || isPlatform(63) || isPlatform(66) || isPlatform(71) || isPlatform(59);
    }

    public static boolean isCommonBoad(int modelId) {
        // Tests the argument, not modelCode. The int is boxed, so contains compares values, not
        // references.
        return modelIds.contains(modelId);
    }

    public static boolean isPlatform(int modelId) {
        return modelCode == modelId;
    }

    /**
     * True only when ro.syu.mcu_memory is false or unset and modelCode is in memoryModelIds.
     */
    public static boolean isCanIdMemoryWithinARM() {
        // If ro.syu.mcu_memory is true, the result is false even for listed codes such as 44.
        return !Utils.getPropForBoolean("ro.syu.mcu_memory", false)
                && memoryModelIds.contains(modelCode);
    }

    /**
     * Always false when ro.syu.mcu_memory is true. Otherwise true for 44, 46–48, 50, 58–61, 63–67,
     * 70 and 71, a wider set than memoryModelIds.
     */
    public static boolean isSpecialMcuModel() {
        boolean flag = Utils.getPropForBoolean("ro.syu.mcu_memory", false);
        if (flag) {
            // flag is true on this path, so this always returns false.
            return !flag;
        }

        int code = modelCode;
        // Codes 44, 50, 70 and 71 are tested before the switch; the result is the same as if they
        // were switch cases.
        if (code == 44) {
            return true;
        }

        if (code == 50) {
            return true;
        }

        if (code == 70) {
            return true;
        }

        if (code == 71) {
            return true;
        }

        switch (code) {
            case 46:
            case 47:
            case 48:
            case 58:
            case 59:
            case 60:
            case 61:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
                return true;
            default:
                return false;
        }
    }

    public static boolean notInCar() {
        // True for models 59 and 61, and through HandlerChip.isReverseCarplay for 54, 55 and 57;
        // model 54 comes from platform "601".
        return (isPlatform(61)) ||
                isPlatform(59) ||
                HandlerChip.isReverseCarplay();
    }

    public static void setChipCode(int code) {
        // No range check; an unknown code reaches the default branch of getChipName and of
        // initModeHandler.
        chipCode = code;
    }

    /**
     * No range check here; unknown codes fall to the default branches of the lookups.
     */
    public static void setModelCode(int code) {
        modelCode = code;
    }

    /**
     * 44, 46 and 60 map to 42, and 58, 63 and 64 map to 48. Any other code is returned unchanged,
     * e.g. 50 stays 50.
     */
    public static int transformPlatformId() {
        // Trace: 58 fails the first two tests and returns 48. 60 passes the 58 test and returns
        // 42. 64 reaches the last line and returns 48.
        int code = modelCode;
        if (code != 44) {
            if (code == 46) {
                return 42;
            }

            if (code != 58) {
                if (code == 60) {
                    return 42;
                }

                return (code == 63 || code == 64) ? 48 : code;
            }

            return 48;
        }

        return 42;
    }
}

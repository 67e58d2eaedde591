/*
 * Drives a video decoder through register reads and writes, keeping its input, picture settings
 * and format tables in step with the source being shown. checkSignal is the polled entry point. It
 * posts the bus check, selects page 0, updates signalOn and outputMode through checkSignalOn,
 * debounces signal in hasSignal and turns registers 3 and 1 into a format code in detectFormat.
 * When that code changes, it records the code for the channel and loads the matching table through
 * flushNtscPal and flushParams(int[]). openVideo writes input register 65, reapplies a recorded
 * format and arms a delayed reset for the camera channel, which checkSignal cancels once signal
 * arrives. flushParams() or setReseted(true) must run first, since checkSignal does nothing until
 * loaded is set, and all register traffic is serialized on the inherited i2c lock and held off
 * while sys.fyt.cvbs.iic.busy reads 1.
 */
package module.video;

import android.os.Handler;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.Log;
import android.util.SparseIntArray;

import com.valdetra.jni.ToolsJni;

import module.main.DataMain;
import module.main.HandlerMain;
import util.TimeLock;


import util.Utils;

/**
 * Fields used but not declared here, such as i2c, H, imagType, imagFormat, signalCnt, loaded,
 * i2cInvalid and readyToReversing, come from ImageDevice. imagType holds the channel now showing,
 * and imagFormat holds the format code last detected or loaded.
 */
public class V2850 extends ImageDevice {

    // address, value
    public static int[] ahdTviParamsA = {64, 8, 16, 136, 35, 2, 64, 0, 0, 17, 1, 126, 2, 70, 3, 45, 4, 4, 5, 0, 6, 50, 7, 192, 8, 0,
            9, 36, 10, 72, 11, 192, 12, 3, 13, 113, 14, 0, 15, 0, 16, 0, 17, 64, 18, 64, 19, 0, 20, 0, 21, 16, 22, 21,
            23, 0, 24, 25, 25, 208, 26, 37, 27, 0, 28, 7, 29, 188, 30, 128, 31, 128, 32, 64, 33, 70, 34, 54, 35, 60, 36,
            4, 37, 254, 38, 1, 39, 45, 40, 0, 41, 72, 42, 48, 43, 96, 44, 58, 45, 90, 46, 64, 47, 0, 48, 158, 49, 32,
            50, 1, 51, 144, 52, 0, 53, 37, 54, 220, 55, 0, 56, 0, 57, 8, 58, 50, 59, 38, 60, 0, 61, 96, 62, 0, 63, 0,
            65, 0, 66, 0, 67, 0, 68, 0, 69, 0, 70, 0, 71, 0, 72, 0, 73, 0, 74, 0, 75, 0, 76, 64, 77, 0, 78, 0, 79, 0,
            80, 0, 81, 0, 82, 0, 83, 0, 84, 0, 176, 0, 177, 0, 178, 0, 179, 250, 180, 0, 181, 0, 182, 0, 183, 0, 184, 0,
            185, 0, 186, 0, 187, 0, 188, 0, 189, 0, 190, 0, 191, 0, 192, 0, 193, 0, 194, 11, 195, 12, 196, 0, 197, 0,
            198, 31, 199, 120, 200, 39, 201, 0, 202, 0, 203, 7, 204, 8, 205, 0, 206, 0, 207, 4, 208, 0, 209, 0, 210, 96,
            211, 16, 212, 6, 213, 190, 214, 57, 215, 39, 216, 0, 217, 0, 218, 0, 219, 0, 220, 0, 221, 0, 222, 0, 223, 0,
            224, 0, 225, 0, 226, 0, 227, 0, 228, 0, 229, 0, 230, 0, 231, 19, 232, 3, 233, 0, 234, 0, 235, 0, 236, 0,
            237, 0, 238, 0, 239, 0, 240, 0, 241, 0, 242, 0, 243, 0, 244, 32, 245, 16, 246, 0, 247, 0, 248, 0, 249, 0,
            250, 136, 251, 0, 252, 0, 253, 0, 64, 8, 0, 64, 1, 56, 2, 1, 7, 255, 8, 15, 17, 84, 18, 71, 19, 36, 20, 70,
            21, 8, 32, 18, 37, 8, 38, 1, 39, 4, 52, 27, 16, 8, 35, 2, 64, 0};

    /**
     * Chosen for code 3 when DataMain.mAhdEnable is 1.
     */
    public static int[] ahdTviParamsB = {64, 8, 16, 136, 35, 2, 64, 0, 2, 78, 5, 0, 6, 50, 7, 128, 8, 0, 9, 36, 10, 72, 11, 192, 12,
            3, 13, 112, 14, 0, 15, 0, 16, 0, 17, 64, 18, 64, 19, 0, 20, 0, 21, 19, 22, 22, 23, 0, 24, 25, 25, 208, 26,
            37, 27, 0, 28, 6, 29, 114, 30, 128, 31, 128, 32, 64, 33, 70, 34, 54, 35, 60, 36, 4, 37, 254, 38, 1, 39, 45,
            40, 0, 41, 72, 42, 48, 43, 96, 44, 42, 45, 90, 46, 64, 47, 0, 48, 157, 49, 202, 50, 1, 51, 208, 52, 0, 53,
            37, 54, 220, 55, 0, 56, 0, 57, 24, 58, 50, 59, 38, 60, 0, 61, 96, 62, 0, 63, 0, 64, 0, 65, 0, 66, 0, 67, 0,
            68, 0, 69, 0, 70, 0, 71, 0, 72, 0, 73, 0, 74, 0, 75, 0, 76, 64, 77, 0, 78, 0, 79, 0, 80, 0, 81, 0, 82, 0,
            83, 0, 84, 0, 179, 250, 180, 0, 181, 0, 182, 0, 183, 0, 184, 0, 185, 0, 186, 0, 187, 0, 188, 0, 189, 0, 190,
            0, 191, 0, 192, 0, 193, 0, 194, 11, 195, 12, 196, 0, 197, 0, 198, 31, 199, 120, 200, 39, 201, 0, 202, 0,
            203, 7, 204, 8, 205, 0, 206, 0, 207, 4, 208, 0, 209, 0, 210, 96, 211, 16, 212, 6, 213, 190, 214, 57, 215,
            39, 216, 0, 217, 0, 218, 0, 219, 0, 220, 0, 221, 0, 222, 0, 223, 0, 224, 0, 225, 0, 226, 0, 227, 0, 228, 0,
            229, 0, 230, 0, 231, 19, 232, 3, 233, 0, 234, 0, 235, 0, 236, 0, 237, 0, 238, 0, 239, 0, 240, 0, 241, 0,
            242, 0, 243, 0, 244, 32, 245, 16, 246, 0, 247, 0, 248, 0, 249, 0, 250, 136, 251, 0, 252, 0, 64, 8, 0, 64, 1,
            56, 2, 1, 7, 255, 8, 15, 17, 84, 18, 71, 19, 36, 20, 70, 21, 8, 32, 18, 37, 8, 38, 1, 39, 4, 52, 27, 16, 8,
            35, 2, 64, 0};

    /**
     * Chosen for code 3 when DataMain.mAhdEnable is not 1.
     */
    public static int[] tvi720p30Params = {64, 8, 16, 136, 35, 2, 64, 0, 2, 66, 5, 0, 6, 50, 7, 192, 8, 0, 9, 36, 10, 72, 11, 192, 12,
            67, 13, 80, 14, 0, 15, 0, 16, 0, 17, 64, 18, 64, 19, 0, 20, 0, 21, 19, 22, 21, 23, 0, 24, 25, 25, 208, 26,
            37, 27, 0, 28, 6, 29, 114, 30, 128, 31, 128, 32, 48, 33, 134, 34, 56, 35, 60, 36, 4, 37, 255, 38, 5, 39, 45,
            40, 0, 41, 72, 42, 48, 43, 74, 44, 10, 45, 48, 46, 112, 47, 0, 48, 72, 49, 187, 50, 46, 51, 144, 52, 0, 53,
            37, 54, 220, 55, 0, 56, 0, 57, 8, 58, 50, 59, 38, 60, 0, 61, 96, 62, 0, 63, 0, 64, 0, 65, 0, 66, 0, 67, 0,
            68, 0, 69, 0, 70, 0, 71, 0, 72, 0, 73, 0, 74, 0, 75, 0, 76, 64, 77, 0, 78, 0, 79, 0, 80, 0, 81, 0, 82, 0,
            83, 0, 84, 0, 179, 250, 180, 0, 181, 0, 182, 0, 183, 0, 184, 0, 185, 0, 186, 0, 187, 0, 188, 0, 189, 0, 190,
            0, 191, 0, 192, 0, 193, 0, 194, 11, 195, 12, 196, 0, 197, 0, 198, 31, 199, 120, 200, 39, 201, 0, 202, 0,
            203, 7, 204, 8, 205, 0, 206, 0, 207, 4, 208, 0, 209, 0, 210, 96, 211, 16, 212, 6, 213, 190, 214, 57, 215,
            39, 216, 0, 217, 0, 218, 0, 219, 0, 220, 0, 221, 0, 222, 0, 223, 0, 224, 0, 225, 0, 226, 0, 227, 0, 228, 0,
            229, 0, 230, 0, 231, 19, 232, 3, 233, 0, 234, 0, 235, 0, 236, 0, 237, 0, 238, 0, 239, 0, 240, 0, 241, 0,
            242, 0, 243, 0, 244, 32, 245, 16, 246, 0, 247, 0, 248, 0, 249, 0, 250, 136, 251, 0, 252, 0, 64, 8, 0, 64, 1,
            56, 2, 1, 7, 255, 8, 15, 17, 84, 18, 71, 19, 36, 20, 70, 21, 8, 32, 18, 37, 8, 38, 1, 39, 4, 52, 27, 16, 8,
            35, 2, 64, 0};

    /**
     * Chosen for code 6 when DataMain.mAhdEnable is not 1.
     */
    public static final int[] tvi1080p25Params = {64, 8, 16, 136, 35, 2, 64, 0, 0, 17, 1, 126, 2, 64, 3, 35, 4, 8, 5, 0, 6, 50, 7, 192,
            8, 0, 9, 36, 10, 72, 11, 192, 12, 3, 13, 80, 14, 0, 15, 0, 16, 0, 17, 64, 18, 64, 19, 0, 20, 0, 21, 3, 22,
            210, 23, 128, 24, 41, 25, 56, 26, 71, 27, 0, 28, 10, 29, 80, 30, 128, 31, 128, 32, 48, 33, 134, 34, 56, 35,
            60, 36, 4, 37, 255, 38, 5, 39, 45, 40, 0, 41, 72, 42, 48, 43, 74, 44, 10, 45, 48, 46, 112, 47, 0, 48, 72,
            49, 186, 50, 46, 51, 144, 52, 0, 53, 5, 54, 220, 55, 0, 56, 64, 57, 12, 58, 50, 59, 38, 60, 0, 61, 96, 62,
            0, 63, 0, 64, 0, 65, 0, 66, 0, 67, 0, 68, 0, 69, 0, 70, 0, 71, 0, 72, 0, 73, 0, 74, 0, 75, 0, 76, 64, 77, 0,
            78, 0, 79, 0, 80, 0, 81, 0, 82, 0, 83, 0, 84, 0, 179, 250, 180, 0, 181, 0, 182, 0, 183, 0, 184, 0, 185, 0,
            186, 0, 187, 0, 188, 0, 189, 0, 190, 0, 191, 0, 192, 0, 193, 0, 194, 11, 195, 12, 196, 0, 197, 0, 198, 31,
            199, 120, 200, 39, 201, 0, 202, 0, 203, 7, 204, 8, 205, 0, 206, 0, 207, 4, 208, 0, 209, 0, 210, 96, 211, 16,
            212, 6, 213, 190, 214, 57, 215, 39, 216, 0, 217, 0, 218, 0, 219, 0, 220, 0, 221, 0, 222, 0, 223, 0, 224, 0,
            225, 0, 226, 0, 227, 0, 228, 0, 229, 0, 230, 0, 231, 19, 232, 3, 233, 0, 234, 0, 235, 0, 236, 0, 237, 0,
            238, 0, 239, 0, 240, 0, 241, 0, 242, 0, 243, 0, 244, 32, 245, 16, 246, 0, 247, 0, 248, 0, 249, 0, 250, 136,
            251, 0, 252, 0, 253, 0, 254, 40, 255, 80, 64, 8, 0, 64, 1, 56, 2, 1, 8, 15, 16, 8, 19, 4, 20, 70, 21, 8, 32,
            18, 37, 8, 38, 1, 39, 12, 52, 27, 35, 2, 64, 0};

    /**
     * Chosen for code 6 when DataMain.mAhdEnable is 1.
     */
    public static final int[] ahd1080p25Params = {64, 8, 16, 136, 35, 2, 64, 0, 0, 17, 1, 122, 2, 68, 3, 11, 4, 8, 5, 0, 6, 50, 7, 128,
            8, 0, 9, 36, 10, 72, 11, 192, 12, 3, 13, 115, 14, 0, 15, 0, 16, 0, 17, 64, 18, 64, 19, 0, 20, 0, 21, 3, 22,
            204, 23, 128, 24, 41, 25, 56, 26, 71, 27, 0, 28, 10, 29, 80, 30, 128, 31, 128, 32, 60, 33, 70, 34, 54, 35,
            60, 36, 4, 37, 254, 38, 5, 39, 45, 40, 0, 41, 72, 42, 48, 43, 96, 44, 42, 45, 84, 46, 64, 47, 0, 48, 165,
            49, 134, 50, 251, 51, 96, 52, 0, 53, 5, 54, 220, 55, 0, 56, 0, 57, 28, 58, 50, 59, 38, 60, 0, 61, 96, 62, 0,
            63, 0, 64, 0, 65, 0, 66, 0, 67, 0, 68, 0, 69, 0, 70, 0, 71, 0, 72, 0, 73, 0, 74, 0, 75, 0, 76, 64, 77, 0,
            78, 0, 79, 0, 80, 0, 81, 0, 82, 0, 83, 0, 84, 0, 176, 0, 177, 0, 178, 0, 179, 250, 180, 0, 181, 0, 182, 0,
            183, 0, 184, 0, 185, 0, 186, 0, 187, 0, 188, 0, 189, 0, 190, 0, 191, 0, 192, 0, 193, 0, 194, 11, 195, 12,
            196, 0, 197, 0, 198, 31, 199, 120, 200, 39, 201, 0, 202, 0, 203, 7, 204, 8, 205, 0, 206, 0, 207, 4, 208, 0,
            209, 0, 210, 96, 211, 16, 212, 6, 213, 190, 214, 57, 215, 39, 216, 0, 217, 0, 218, 0, 219, 0, 220, 0, 221,
            0, 222, 0, 223, 0, 224, 0, 225, 0, 226, 0, 227, 0, 228, 0, 229, 0, 230, 0, 231, 19, 232, 3, 233, 0, 234, 0,
            235, 0, 236, 0, 237, 0, 238, 0, 239, 0, 240, 0, 241, 0, 242, 0, 243, 0, 244, 32, 245, 16, 246, 0, 247, 0,
            248, 0, 249, 0, 250, 136, 251, 0, 252, 0, 253, 0, 64, 8, 0, 64, 1, 56, 2, 1, 6, 255, 7, 255, 8, 15, 17, 84,
            18, 71, 19, 4, 20, 70, 21, 8, 32, 18, 33, 0, 34, 0, 35, 2, 36, 0, 37, 17, 38, 5, 39, 34, 40, 24, 48, 0, 49,
            7, 50, 128, 51, 0, 52, 27, 53, 21, 54, 1, 16, 8, 64, 0};

    /**
     * Chosen for code 7 when DataMain.mAhdEnable is not 1.
     */
    public static int[] tvi1080p30Params = {64, 8, 16, 136, 35, 2, 64, 0, 0, 17, 1, 126, 2, 64, 3, 15, 4, 0, 5, 0, 6, 50, 7, 192, 8, 0,
            9, 36, 10, 72, 11, 192, 12, 3, 13, 16, 14, 0, 15, 0, 16, 0, 17, 64, 18, 64, 19, 0, 20, 0, 21, 3, 22, 210,
            23, 128, 24, 41, 25, 56, 26, 71, 27, 0, 28, 8, 29, 152, 30, 128, 31, 128, 32, 48, 33, 134, 34, 56, 35, 60,
            36, 4, 37, 255, 38, 5, 39, 45, 40, 0, 41, 72, 42, 48, 43, 96, 44, 10, 45, 48, 46, 112, 47, 0, 48, 72, 49,
            187, 50, 46, 51, 144, 52, 0, 53, 37, 54, 220, 55, 0, 56, 64, 57, 12, 58, 50, 59, 38, 60, 0, 61, 96, 62, 0,
            63, 0, 64, 0, 65, 0, 66, 0, 67, 0, 68, 0, 69, 0, 70, 0, 71, 0, 72, 0, 73, 0, 74, 0, 75, 0, 76, 64, 77, 0,
            78, 0, 79, 0, 80, 0, 81, 0, 82, 0, 83, 0, 84, 0, 176, 0, 177, 0, 178, 0, 179, 250, 180, 0, 181, 0, 182, 0,
            183, 0, 184, 0, 185, 0, 186, 0, 187, 0, 188, 0, 189, 0, 190, 0, 191, 0, 192, 0, 193, 0, 194, 11, 195, 12,
            196, 0, 197, 0, 198, 31, 199, 120, 200, 39, 201, 0, 202, 0, 203, 7, 204, 8, 205, 0, 206, 0, 207, 4, 208, 0,
            209, 0, 210, 96, 211, 16, 212, 6, 213, 190, 214, 57, 215, 39, 216, 0, 217, 0, 218, 0, 219, 0, 220, 0, 221,
            0, 222, 0, 223, 0, 224, 0, 225, 0, 226, 0, 227, 0, 228, 0, 229, 0, 230, 0, 231, 19, 232, 3, 233, 0, 234, 0,
            235, 0, 236, 0, 237, 0, 238, 0, 239, 0, 240, 0, 241, 0, 242, 0, 243, 0, 244, 32, 245, 16, 246, 0, 247, 0,
            248, 0, 249, 0, 250, 136, 251, 0, 252, 0, 253, 0, 254, 40, 64, 8, 0, 68, 1, 56, 2, 1, 8, 15, 19, 4, 20, 70,
            21, 8, 32, 18, 37, 8, 38, 1, 39, 12, 52, 27, 35, 2, 16, 8, 64, 0};

    /**
     * Chosen for code 7 when DataMain.mAhdEnable is 1.
     */
    public static int[] ahd1080p30Params = {64, 8, 16, 136, 35, 2, 64, 0, 0, 17, 1, 122, 2, 68, 3, 11, 4, 0, 5, 0, 6, 50, 7, 128, 8, 0,
            9, 36, 10, 72, 11, 192, 12, 3, 13, 114, 14, 0, 15, 0, 16, 0, 17, 64, 18, 64, 19, 0, 20, 0, 21, 3, 22, 204,
            23, 128, 24, 41, 25, 56, 26, 71, 27, 0, 28, 8, 29, 152, 30, 128, 31, 128, 32, 56, 33, 70, 34, 54, 35, 60,
            36, 4, 37, 254, 38, 1, 39, 45, 40, 0, 41, 72, 42, 48, 43, 96, 44, 26, 45, 84, 46, 64, 47, 0, 48, 165, 49,
            149, 50, 224, 51, 96, 52, 0, 53, 5, 54, 220, 55, 0, 56, 0, 57, 28, 58, 50, 59, 38, 60, 0, 61, 96, 62, 0, 63,
            0, 64, 0, 65, 0, 66, 0, 67, 0, 68, 0, 69, 0, 70, 0, 71, 0, 72, 0, 73, 0, 74, 0, 75, 0, 76, 64, 77, 0, 78, 0,
            79, 0, 80, 0, 81, 0, 82, 0, 83, 0, 84, 0, 176, 0, 177, 0, 178, 0, 179, 250, 180, 0, 181, 0, 182, 0, 183, 0,
            184, 0, 185, 0, 186, 0, 187, 0, 188, 0, 189, 0, 190, 0, 191, 0, 192, 0, 193, 0, 194, 11, 195, 12, 196, 0,
            197, 0, 198, 31, 199, 120, 200, 39, 201, 0, 202, 0, 203, 7, 204, 8, 205, 0, 206, 0, 207, 4, 208, 0, 209, 0,
            210, 96, 211, 16, 212, 6, 213, 190, 214, 57, 215, 39, 216, 0, 217, 0, 218, 0, 219, 0, 220, 0, 221, 0, 222,
            0, 223, 0, 224, 0, 225, 0, 226, 0, 227, 0, 228, 0, 229, 0, 230, 0, 231, 19, 232, 3, 233, 0, 234, 0, 235, 0,
            236, 0, 237, 0, 238, 0, 239, 0, 240, 0, 241, 0, 242, 0, 243, 0, 244, 32, 245, 16, 246, 0, 247, 0, 248, 0,
            249, 0, 250, 136, 251, 0, 252, 0, 253, 0, 254, 40, 64, 8, 0, 68, 1, 56, 2, 1, 8, 15, 19, 4, 20, 70, 21, 8,
            32, 18, 37, 8, 38, 1, 39, 12, 52, 27, 35, 2, 16, 8, 64, 0};

    /**
     * Chosen for code 2, or any code without its own case, when DataMain.mAhdEnable is not 1.
     */
    public static int[] tvi720p25Params = {64, 8, 16, 136, 35, 2, 64, 0, 0, 17, 1, 126, 2, 66, 3, 45, 4, 2, 5, 0, 6, 52, 7, 192, 8,
            144, 9, 36, 10, 72, 11, 192, 12, 67, 13, 80, 14, 0, 15, 0, 16, 0, 17, 80, 18, 64, 19, 0, 20, 0, 21, 19, 22,
            21, 23, 0, 24, 25, 25, 208, 26, 37, 27, 0, 28, 7, 29, 188, 30, 128, 31, 128, 32, 48, 33, 134, 34, 56, 35,
            60, 36, 4, 37, 255, 38, 5, 39, 45, 40, 0, 41, 72, 42, 48, 43, 74, 44, 10, 45, 48, 46, 112, 47, 0, 48, 72,
            49, 187, 50, 46, 51, 144, 52, 0, 53, 37, 54, 220, 55, 0, 56, 0, 57, 8, 58, 50, 59, 38, 60, 0, 61, 96, 62, 0,
            63, 0, 65, 0, 76, 64, 78, 0, 79, 0, 181, 0, 182, 0, 183, 0, 185, 0, 186, 0, 188, 0, 190, 0, 230, 0, 231, 19,
            232, 3, 239, 0, 240, 0, 243, 0, 244, 32, 245, 16, 246, 0, 250, 136, 251, 0, 252, 0, 253, 0, 64, 8, 0, 64, 1,
            56, 2, 1, 7, 255, 8, 15, 17, 84, 18, 71, 19, 36, 20, 70, 21, 8, 32, 18, 37, 8, 38, 1, 39, 4, 52, 27, 35, 2,
            16, 8, 64, 0};

    /**
     * Chosen for code 0 in either mode.
     */
    public static int[] cvbsNtscParams = {64, 8, 16, 136, 35, 66, 64, 0, 2, 71, 5, 0, 6, 52, 7, 192, 8, 144, 9, 36, 10, 72, 11, 192,
            12, 19, 13, 80, 14, 0, 15, 0, 16, 248, 17, 64, 18, 96, 19, 0, 20, 0, 21, 19, 22, 73, 23, 188, 24, 20, 25,
            240, 26, 7, 27, 0, 28, 9, 29, 56, 30, 128, 31, 128, 32, 64, 33, 132, 34, 54, 35, 60, 36, 4, 37, 255, 38, 5,
            39, 45, 40, 0, 41, 72, 42, 48, 43, 112, 44, 42, 45, 104, 46, 87, 47, 0, 48, 98, 49, 187, 50, 150, 51, 192,
            52, 0, 53, 101, 54, 220, 55, 0, 56, 0, 57, 4, 58, 50, 59, 38, 60, 0, 61, 96, 62, 0, 63, 0, 65, 0, 76, 64,
            78, 0, 79, 0, 80, 0, 81, 0, 82, 0, 83, 0, 84, 0, 181, 0, 182, 0, 183, 0, 185, 0, 186, 0, 188, 0, 190, 0,
            230, 0, 231, 19, 232, 3, 239, 0, 240, 0, 243, 0, 244, 32, 245, 16, 246, 0, 250, 136, 251, 0, 252, 0, 64, 8,
            0, 64, 1, 56, 2, 1, 8, 15, 17, 84, 18, 71, 19, 36, 20, 87, 21, 12, 32, 18, 37, 4, 38, 0, 39, 2, 52, 27, 35,
            66, 16, 8, 64, 0};

    /**
     * Chosen for code 1 in either mode.
     */
    public static int[] cvbsPalParams = {64, 8, 16, 136, 35, 66, 64, 0, 2, 71, 5, 0, 6, 52, 7, 192, 8, 144, 9, 36, 10, 72, 11, 192,
            12, 19, 13, 81, 14, 0, 15, 0, 16, 248, 17, 64, 18, 96, 19, 0, 20, 0, 21, 19, 22, 89, 23, 188, 24, 23, 25,
            32, 26, 23, 27, 0, 28, 9, 29, 72, 30, 128, 31, 128, 32, 72, 33, 132, 34, 55, 35, 63, 36, 4, 37, 255, 38, 5,
            39, 45, 40, 0, 41, 72, 42, 48, 43, 112, 44, 42, 45, 100, 46, 86, 47, 0, 48, 122, 49, 74, 50, 77, 51, 240,
            52, 0, 53, 101, 54, 220, 55, 0, 56, 0, 57, 4, 58, 50, 59, 38, 60, 0, 61, 96, 62, 0, 63, 0, 65, 0, 76, 64,
            78, 0, 79, 0, 80, 0, 81, 0, 82, 0, 83, 0, 84, 0, 181, 0, 182, 0, 183, 0, 185, 0, 186, 0, 188, 0, 190, 0,
            230, 0, 231, 19, 232, 3, 239, 0, 240, 0, 243, 0, 244, 32, 245, 16, 246, 0, 250, 136, 251, 0, 252, 0, 64, 8,
            0, 64, 1, 56, 2, 1, 8, 15, 17, 84, 18, 71, 19, 36, 20, 87, 21, 12, 32, 18, 37, 4, 38, 0, 39, 2, 52, 27, 35,
            66, 16, 8, 64, 0};

    /**
     * Chosen for code 13. It opens on page 0, so its early 16, 17, 18 and 65 pairs are never
     * written.
     */
    public static final int[] dvdNtscParams = {64, 0, 0, 17, 1, 122, 2, 66, 3, 15, 4, 0, 5, 0, 6, 50, 7, 192, 8, 0, 9, 36, 10, 72,
            11, 192, 12, 67, 13, 80, 14, 0, 15, 0, 16, 0, 17, 96, 18, 80, 19, 0, 20, 0, 21, 3, 22, 112, 23, 208, 24, 40,
            25, 224, 26, 18, 27, 0, 28, 3, 29, 90, 30, 128, 31, 128, 32, 24, 33, 134, 34, 56, 35, 60, 36, 4, 37, 255,
            38, 5, 39, 45, 40, 0, 41, 72, 42, 48, 43, 96, 44, 10, 45, 27, 46, 112, 47, 0, 48, 72, 49, 187, 50, 46, 51,
            112, 52, 0, 53, 50, 54, 13, 55, 0, 56, 0, 57, 8, 58, 50, 59, 38, 60, 0, 61, 96, 62, 0, 63, 0, 64, 0, 65, 3,
            66, 0, 67, 0, 68, 0, 69, 0, 70, 0, 71, 0, 72, 0, 73, 0, 74, 0, 75, 0, 76, 64, 77, 0, 78, 0, 79, 0, 80, 0,
            81, 0, 82, 0, 83, 0, 84, 0, 85, 0, 179, 250, 180, 0, 181, 0, 182, 0, 183, 0, 184, 0, 185, 0, 186, 0, 187, 0,
            188, 0, 189, 0, 190, 0, 191, 0, 192, 0, 193, 0, 194, 11, 195, 12, 196, 0, 197, 0, 198, 31, 199, 120, 200,
            39, 201, 0, 202, 0, 203, 7, 204, 8, 205, 0, 206, 0, 207, 4, 208, 0, 209, 0, 210, 96, 211, 16, 212, 6, 213,
            190, 214, 57, 215, 39, 216, 0, 217, 0, 218, 0, 219, 0, 220, 0, 221, 0, 222, 0, 223, 0, 224, 0, 225, 0, 226,
            0, 227, 0, 228, 0, 229, 0, 230, 0, 231, 19, 232, 3, 233, 0, 234, 0, 235, 0, 236, 0, 237, 0, 238, 0, 239, 0,
            240, 0, 241, 0, 242, 0, 243, 0, 244, 32, 245, 16, 246, 0, 247, 0, 248, 0, 249, 0, 250, 136, 251, 0, 252, 0,
            253, 0, 254, 40, 64, 8, 0, 64, 1, 56, 2, 1, 3, 0, 4, 0, 5, 0, 6, 255, 7, 255, 8, 15, 9, 0, 10, 0, 11, 0, 12,
            0, 13, 0, 14, 0, 15, 0, 16, 136, 16, 8, 17, 78, 18, 71, 19, 36, 20, 70, 21, 8, 22, 0, 23, 0, 24, 0, 25, 0,
            26, 0, 27, 0, 28, 0, 29, 0, 30, 0, 31, 0, 32, 18, 33, 0, 34, 0, 35, 2, 64, 0};

    /**
     * Methods use the register numbers as literals (64, 65, 16, 17, 18). These fields hold the
     * same numbers, so changing a field alone changes no write.
     */
    public final int pageReg;
    public final int channelReg;
    public final int brightnessReg;
    public final int colorReg;
    public final int contrastReg;
    /**
     * Last state of bit 7 of register 1, kept by checkSignalOn. checkSignal detects a format only
     * while it is true, and otherwise leaves imagFormat untouched.
     */
    public boolean signalOn;
    /**
     * 48 while signal is on, 56 while off; written to register 42.
     */
    public int outputMode;
    /**
     * Rate limit for checkI2cError, checked and reset by i2cCheckRunnable on the thread of Handler
     * H rather than the polling thread.
     */
    public TimeLock i2cCheckTimeout;
    /**
     * Consecutive failed checks in checkI2cError. Reaching 3 calls reset(), and both a passing
     * check and reset() set it back to 0.
     */
    public int i2cErrorCount;
    public boolean started;
    /**
     * When true, isInternalDvd is false for every channel and closeVideo skips its channel 3
     * handling.
     */
    public boolean dvdExternal;
    /**
     * Set only through setResetOnClose. It makes closeVideo reset the chip after leaving channel 3
     * instead of reloading format 2.
     */
    public boolean resetOnClose;
    /**
     * Set through setDvdDisabled. When true, channel 3 goes through the normal signal and format
     * detection instead of the fixed DVD path.
     */
    public boolean dvdDisabled;
    public int state;
    /**
     * Last detected format per channel, written by checkSignal; channel 0 is never stored.
     */
    public SparseIntArray channelFormats;
    public final Object syncLock;
    public Runnable i2cCheckRunnable;
    public Runnable signalChangeRunnable;
    /**
     * Final, so the removeCallbacks calls in openVideo, closeVideo and checkSignal always name the
     * same instance that openVideo posted.
     */
    public final Runnable resetRunnable;

    /**
     * Only sets fields and reads one property. No register is written here, so the chip keeps its
     * previous state until flushParams() or setReseted(true) loads a table.
     */
    public V2850(String name, int id, Handler H) {
        super(name, id, H);
        pageReg = 64;
        channelReg = 65;
        brightnessReg = 16;
        colorReg = 18;
        contrastReg = 17;
        signalOn = false;
        outputMode = 48;
        i2cCheckTimeout = new TimeLock();
        i2cErrorCount = 0;
        started = false;
        dvdExternal = false;
        resetOnClose = false;
        dvdDisabled = false;
        state = 0;
        // Empty at start, so openVideo reads -1 for every channel until checkSignal records a
        // format for it.
        channelFormats = new SparseIntArray();
        syncLock = new Object();
        // checkSignal posts this on every poll. The timeout keeps checkI2cError to once per 1000
        // interval of i2cCheckTimeout, and resetting before the check restarts that interval.
        i2cCheckRunnable = new Runnable() {
            @Override
            public void run() {
                if (i2cCheckTimeout.unlock(1000)) {
                    i2cCheckTimeout.reset();
                    // checkI2cError takes i2c itself, so this posted check waits behind any table
                    // write still in progress.
                    checkI2cError();
                }
            }
        };
        // Runs directly from checkSignalOn, on the caller's thread, not posted. Page 0 is selected
        // before register 42 gets outputMode.
        signalChangeRunnable = new Runnable() {
            @Override
            public void run() {
                // checkSignalOn is called from checkSignal while i2c is held, so these writes also
                // happen under that lock, and the idle wait sleeps while holding it.
                waitIicIdle();
                write(64, 0);
                write(42, outputMode);
            }
        };
        // Posted when switching to the camera channel and cancelled once that channel reports
        // signal, so the chip is reset only if signal does not arrive. Skipped while video is
        // showing and persist.lesc.video.ignore is true.
        resetRunnable = new Runnable() {
            @Override
            public void run() {
                // Both conditions must hold to skip the reset. With the property false, the reset
                // runs even while readyToReversing is true.
                if (!(readyToReversing && SystemProperties.getBoolean("persist.lesc.video.ignore", false))) {
                    reset();
                }
            }
        };
        // Read once here; later property changes are not seen.
        dvdExternal = SystemProperties.getInt("sys.syu.dvd_external", 0) == 1;
    }

    /**
     * Polls the busy property at most 19 times because of the pre-decrement, about 190 ms of
     * sleep. After that it goes on whether or not the bus is free. A missing property reads as -1
     * and counts as idle.
     */
    public void waitIicIdle() {
        long startTime = SystemClock.elapsedRealtime();
        int retries = 20;
        // The property is read again on each pass, so a busy flag that clears between polls ends
        // the wait early. startTime only feeds the log.
        while (--retries > 0 && Utils.getPropForInt("sys.fyt.cvbs.iic.busy", -1) == 1) {
            Log.e("V2850", " ===========>>  iic busy   startTime =  " + startTime);
            Log.e("V2850",
                    " ===========>>  iic busy   startTime =  " + startTime + "  curr =  "
                    + SystemClock.elapsedRealtime());
            Utils.sleep(10L);
        }
    }

    /**
     * Same 19-poll limit on register 64 reading 0, and it proceeds even if the page never returns
     * to 0.
     */
    public void waitPageZero() {
        long startTime = SystemClock.elapsedRealtime();
        int retries = 20;
        // Reads register 64 directly on each pass. In videoImageSet this runs with i2c already
        // held.
        while (--retries > 0 && read(64) != 0) {
            Log.e("V2850", " ===========>>  page != 0   startTime =  " + startTime);
            Log.e("V2850",
                    " ===========>>  page != 0   startTime =  " + startTime + "  curr =  "
                    + SystemClock.elapsedRealtime());
            Utils.sleep(10L);
        }
    }

    /**
     * Codes select tables: 0 CVBS NTSC, 1 CVBS PAL, 3 720p30, 6 1080p25, 7 1080p30, 13 DVD NTSC,
     * and 2 or any other code 720p25. When DataMain.mAhdEnable is 1, codes 2, 3, 6 and 7 take the AHD tables;
     * 0, 1 and 13 use one table either way. HandlerMain.signalNtscPal takes the code passed in, and only on
     * success.
     */
    public boolean flushNtscPal(int ntscPal) {
        Log.e("V2850", "flushNtscPal  ntcsPal: " + ntscPal + "   i2cInvalid: " + i2cInvalid);
        // With i2cInvalid set, nothing is written and HandlerMain is not told. Callers such as
        // openVideo and checkSignal still update imagFormat after this false return.
        if (i2cInvalid) {
            return false;
        }
        // Read on every call, so a change to DataMain.mAhdEnable takes effect at the next flush.
        boolean ahd = DataMain.mAhdEnable == 1;
        boolean result;
        switch (ntscPal) {
            case 0:
                Log.e("V2850", "flushNtscPal  NOR_CVBS_NTSC");
                result = flushParams(cvbsNtscParams);
                break;
            case 1:
                Log.e("V2850", "flushNtscPal  NOR_CVBS_PAL");
                result = flushParams(cvbsPalParams);
                break;
            case 3:
                Log.e("V2850", "flushNtscPal " + (ahd ? "AHD_720P_30FPS" : "TVI_720P_30FPS"));
                // Example: code 3 with mAhdEnable 1 writes ahdTviParamsB, and with mAhdEnable 0 it
                // writes tvi720p30Params.
                result = flushParams(ahd ? ahdTviParamsB : tvi720p30Params);
                break;
            case 6:
                Log.e("V2850", "flushNtscPal  TVI_1080P_25FPS");
                result = flushParams(ahd ? ahd1080p25Params : tvi1080p25Params);
                break;
            case 7:
                Log.e("V2850", "flushNtscPal  TVI_1080P_30FPS");
                result = flushParams(ahd ? ahd1080p30Params : tvi1080p30Params);
                break;
            case 13:
                Log.e("V2850", "flushNtscPal  NOR_AHD_DVD_NTSC");
                result = flushParams(dvdNtscParams);
                break;
            case 2:
            // Raw codes 4 and 5 from detectFormat have no case, so if they reach here they load
            // the 720p25 table of the current mode.
            default:
                Log.e("V2850", "flushNtscPal " + (ahd ? "AHD_720P_25FPS" : "TVI_720P_25FPS"));
                result = flushParams(ahd ? ahdTviParamsA : tvi720p25Params);
                break;
        }
        if (result) {
            // Only a complete table write is reported, so a write that stops partway leaves
            // HandlerMain on the previous code.
            HandlerMain.signalNtscPal(ntscPal);
        }
        return result;
    }

    /**
     * Writes a flat table of register, value pairs in order, holding i2c for the whole table. A
     * trailing odd element is ignored, since count is length / 2. The loop stops at the first
     * write with a negative return and reports false; pairs written before it stay applied.
     */
    public boolean flushParams(int[] data) {
        // Null or less than one pair throws rather than returning false. A set i2cInvalid returns
        // false without touching the bus.
        if (data == null || data.length < 2) {
            throw new RuntimeException("flushParams  data is NULL  or  data  size < 2 !!!! ");
        }
        Log.e("V2850", "flushParams =============>> i2cInvalid : " + i2cInvalid);
        if (i2cInvalid) {
            return false;
        }
        // The busy wait runs before the lock is taken, so the property can turn busy again while
        // this thread waits for i2c.
        waitIicIdle();
        // Holding i2c for the whole table keeps checkSignal, checkI2cError and videoImageSet from
        // switching the page partway through it.
        synchronized (i2c) {
            // The page is unknown (-1) until the table writes register 64, so entries before that
            // are always sent. Example: a table opening 64, 8, 16, 136 selects page 8 and does
            // write 136 to register 16, because the skip below applies only on page 0.
            int page = -1;
            // Example: a table of 9 elements gives count 4, and its last element is never read.
            int count = data.length / 2;
            Log.e("V2850", "flushParams  START  data  length = " + data.length);
            boolean result = true;
            for (int n = 0; n < count; n++) {
                int reg = data[n * 2];
                int value = data[n * 2 + 1];
                // Each 64 pair both updates the tracked page and is itself written, since 64 is
                // not among the skipped registers.
                if (reg == 64) {
                    page = value;
                }
                // on page 0 the picture and channel registers keep their current values
                if (page != 0 || reg != 16 && reg != 18 && reg != 17 && reg != 65) {
                    // Skipped pairs leave result as it was, so they never end the loop.
                    int ret = write(reg, value);
                    // A return of 0 or more counts as success; only a negative return ends the
                    // table.
                    result = ret >= 0;
                    Log.e("V2850",
                            String.format("[ %02X,  %02X]", Integer.valueOf(reg), Integer.valueOf(value)) + "  result : "
                            + result + " ret : " + ret);
                }
                if (!result) {
                    break;
                }
            }
            Log.e("V2850", "flushParams  END  data  length = " + data.length + " result:" + result);
            return result;
        }
    }

    /**
     * Debounced over several polls. signalCnt stays in 0..4 and only 4 reports signal. Example:
     * with status 0x60 on every poll, four calls from 0 are needed. A status with all of 0x70
     * jumps straight to 4. One poll without the 0x60 bits drops a count of 4 to 0 at once, but
     * lowers 1..3 by one only. When remote this always answers true and leaves signalCnt alone.
     */
    public boolean hasSignal() {
        // In the remote case no register is read and the counter is not touched.
        if (debug()) {
            return true;
        }
        int status = read(1) & 0xff;
        // 0x70 needs bits 4, 5 and 6, while 0x60 needs bits 5 and 6 only. Example: signalCnt 2
        // with status 0x20 matches neither, is not 4, and so falls to 1.
        if ((status & 0x70) == 112) {
            signalCnt = 4;
        } else if ((status & 0x60) == 96) {
            if (signalCnt < 4) {
                signalCnt = signalCnt + 1;
            }
        } else if (signalCnt == 4) {
            signalCnt = 0;
        } else if (signalCnt > 0) {
            signalCnt = signalCnt - 1;
        }
        Log.e("V2850",
                "  hasSignal()  SURE : imagType :  " + imagType + " last  imagFormat :  " + imagFormat + " tmp signalOn : " + signalOn
                + " checkCnt : " + signalCnt
                + String.format("    0x01 REG : %03X   0x03 REG : %03X", Integer.valueOf(status), Integer.valueOf(read(3))));
        return signalCnt >= 4;
    }

    /**
     * Leaves page 0 selected. A miss counts only when register 254 is not 40 and register 255 is
     * not 80; either one matching clears the count. Three misses in a row reset the chip, and
     * reset() zeroes the count again. While the busy property is 1, nothing is read and the count
     * is kept.
     */
    public void checkI2cError() {
        // Holding i2c keeps the page write and the two reads together, so no other block here that
        // takes i2c can change the page between them.
        synchronized (i2c) {
            if (SystemProperties.getInt("sys.fyt.cvbs.iic.busy", -1) == 1) {
                return;
            }
            // Page 0 is selected first because the reads of 254 and 255 would otherwise use
            // whatever page was last selected.
            write(64, 0);
            int idHigh = read(254);
            int idLow = read(255);
            Log.e("V2850",
                    String.format("    =====     iicerrorcheck   0xFE : %03X,  0xFF : %03X", Integer.valueOf(idHigh),
                    Integer.valueOf(idLow)));
            // Example: reads of 40 and 0 clear the count, and so do 0 and 80. Reads of 0 and 0 add
            // one, and the third such check in a row resets the chip.
            if (idHigh != 40 && idLow != 80) {
                if (++i2cErrorCount >= 3) {
                    reset();
                }
            } else {
                i2cErrorCount = 0;
            }
        }
    }

    /**
     * Channel 3 only, and only when DVD is neither disabled nor external.
     */
    public boolean isInternalDvd(int channel) {
        return !dvdDisabled && !dvdExternal && channel == 3;
    }

    /**
     * "1" only for codes 0 and 1; every other code, including 13 and -1, gives "0". The property
     * is written only when it differs, and an unset property reads "", so the first call always
     * writes.
     */
    public void updateDeinterlace(int ntscPal) {
        String value;
        if (ntscPal != 0 && ntscPal != 1) {
            value = "0";
        } else {
            value = "1";
        }
        if (!Utils.getPropForString("sys.fyt.cvbs.needdeinterlace", "").equals(value)) {
            Utils.writeSystemProperties("sys.fyt.cvbs.needdeinterlace", value);
            Log.e("V2850", "************ ===============needdeinterlace  ntcsPal : " + ntscPal + "  value: " + value);
        }
    }

    /**
     * The low three bits of register 3 pick the code, and 7 gives -1. Value 6 is CVBS, where bit 2
     * of register 1 picks 0 (NTSC) or 1 (PAL). Example: register 3 reading 0x0A has low bits 2,
     * giving 7 before mapFormat. When remote, the last imagFormat is returned without a read.
     */
    public int detectFormat() {
        if (debug()) {
            return imagFormat;
        }
        int format;
        // Masking to three bits lets only 0..7 arrive, so every case can be reached and 7 alone
        // falls to default.
        switch (read(3) & 7) {
            case 0:
                format = 5;
                break;
            case 1:
                format = 4;
                break;
            case 2:
                format = 7;
                break;
            case 3:
                format = 6;
                break;
            case 4:
                format = 3;
                break;
            case 5:
                format = 2;
                break;
            case 6:
                // Example: register 1 reading 0x64 has bit 2 set, giving code 1.
                format = (read(1) >> 2 & 1) == 0 ? 0 : 1;
                break;
            default:
                format = -1;
                break;
        }
        // The raw code passes through ntscPalCheck, and its return is what checkSignal compares
        // with imagFormat.
        return ntscPalCheck(format);
    }

    public void setDvdDisabled(boolean disabled) {
        dvdDisabled = disabled;
    }

    public void setResetOnClose(boolean enable) {
        resetOnClose = enable;
    }

    /**
     * Bit 7 of register 1 clear means signal. While the bus is busy the last value is returned
     * unread. Remote and internal DVD always report on. On a change, outputMode flips and register
     * 42 is rewritten at once.
     */
    public boolean checkSignalOn() {
        // The busy check comes before any register access, so a busy bus never flips signalOn or
        // outputMode.
        if (Utils.getPropForInt("sys.fyt.cvbs.iic.busy", -1) == 1) {
            return signalOn;
        }
        // For remote or internal DVD the register is never read and signalOn is forced true below,
        // so outputMode and register 42 keep their last values.
        if (!debug() && !isInternalDvd(imagType)) {
            int status = read(1);
            boolean detected = (status >> 7 & 1) == 0;
            if (signalOn != detected) {
                signalOn = detected;
                outputMode = detected ? 48 : 56;
                // Run inline rather than posted, so register 42 is updated before checkSignal goes
                // on to detect the format.
                signalChangeRunnable.run();
                Log.e("V2850",
                        "signalOn    =   " + signalOn + String.format("    0x01 REG : %03X", Integer.valueOf(status))
                        + "  imagType  = " + imagType + "  imagFormat :  " + imagFormat + "    hasSingnal:  " + detected);
            }
            return signalOn;
        }
        signalOn = true;
        return true;
    }

    @Override
    public void closeVideo() {
        Log.e("V2850", "  closeVideo   imagType:" + imagType);
        if (debug()) {
            // Remote only reports channel 0 with state 0. It skips the reset cancel and the super
            // call.
            HandlerMain.videoChannel(0, 0);
            return;
        }
        // Cancelled first so a reset armed by openVideo cannot fire after this close.
        H.removeCallbacks(resetRunnable);
        // Taken before super.closeVideo so the checks below use the channel that was showing.
        int lastType = imagType;
        super.closeVideo();
        // Only channel 3 with a non-external DVD. After a 150 ms pause, resetOnClose wins over
        // restoring format 2, and the restore happens only while DVD is not disabled.
        if (!dvdExternal && lastType == 3) {
            Utils.sleep(150L);
            if (resetOnClose) {
                reset();
            } else if (isInternalDvd(lastType)) {
                imagFormat = 2;
                // imagFormat is already 2 here even if this flush returns false.
                flushNtscPal(2);
            }
        }
    }

    @Override
    public synchronized void openVideo(int channel) {
        // Nothing is switched while i2cInvalid is set, and imagType stays as it was.
        if (i2cInvalid) {
            return;
        }
        // Remote while the camera channel is current only reports the request with state 1 and
        // touches no register.
        if (debug() && imagType == reverseId()) {
            HandlerMain.videoChannel(channel, 1);
            return;
        }
        int current = imagType;
        // Requests are ignored when the channel is already current, and while the camera channel
        // is current.
        if (current != channel && current != reverseId()) {
            // super.openVideo runs before the input write, and imagType is set only after the
            // write loop below.
            super.openVideo(channel);
            int vChannel;
            // Map values 1..4 select chip input 0..3. Any other value writes nothing and leaves
            // imagType unchanged here. Example with defChannel: channel 3 maps to 4, so input
            // 3; channel 0 maps to 0, so no switch.
            switch (DataMain.VIDEO_ID_MAP_PORT[channel]) {
                case 1:
                    vChannel = 0;
                    break;
                case 2:
                    vChannel = 1;
                    break;
                case 3:
                    vChannel = 2;
                    break;
                case 4:
                    vChannel = 3;
                    break;
                default:
                    vChannel = -1;
                    break;
            }
            if (vChannel != -1) {
                int cnt = 0;
                int result;
                // Write, then read back register 65: at most six writes (cnt 0..5). Each write is
                // followed by 5 ms, plus 20 ms when the readback differs. After the last try the
                // code carries on even if the readback never matched.
                while (true) {
                    int ret = write(65, vChannel);
                    Utils.sleep(5L);
                    result = read(65);
                    Log.e("V2850",
                            "   channel :  " + channel + "  vChannel :  " + vChannel + "  result:" + result + " ret :" + ret + " cnt = "
                            + cnt);
                    if (result != vChannel) {
                        Utils.sleep(20L);
                    }
                    // Example: a readback that first matches on the third write ends with cnt 2
                    // after 5 + 20, 5 + 20 and 5 ms, 55 ms of sleep in all.
                    if (cnt >= 5 || result == vChannel) {
                        break;
                    }
                    cnt++;
                }
                Log.e("V2850", "   channel :  " + channel + "  vChannel :  " + vChannel + "   result:" + result);
                // Set after the loop whatever the readback was, so imagType can name a channel
                // whose input write never read back.
                imagType = channel;
                // Reapplies the format checkSignal last recorded for this channel; -1 means none
                // was recorded.
                int lastFormat = channelFormats.get(channel, -1);
                // Skips the flush when the recorded format is already loaded, so switching back to
                // a channel with an unchanged format writes no table.
                if (lastFormat != -1 && lastFormat != imagFormat) {
                    Log.e("V2850", "   channel :  " + channel + " Last imagFormat :  " + lastFormat);
                    // flushNtscPal runs before imagFormat is updated, so it picks its table from
                    // lastFormat alone.
                    flushNtscPal(lastFormat);
                    imagFormat = lastFormat;
                }
            }
            // Removing before posting keeps one pending reset at most; it fires 6000 ms later
            // unless checkSignal sees signal on the camera channel first.
            if (imagType == reverseId()) {
                H.removeCallbacks(resetRunnable);
                H.postDelayed(resetRunnable, 6000L);
            }
        }
    }

    /**
     * Each value is cut to its low byte: brightness 300 writes 44, and -1 writes 255. The bus and
     * page waits repeat before every write, so each register goes out with page 0 selected.
     */
    @Override
    public void videoImageSet(int type, int brightness, int color, int contrast) {
        // The whole sequence holds i2c, so checkSignal and table writes wait until all three
        // registers are set. In the worst case the six waits inside can sleep about 1140 ms.
        synchronized (i2c) {
            if (!debug() && !i2cInvalid) {
                long startTime = SystemClock.elapsedRealtime();
                waitIicIdle();
                waitPageZero();
                // The chip receives brightness, then contrast, then color, which is not the order
                // of the parameters.
                write(16, brightness & 0xff);
                waitIicIdle();
                waitPageZero();
                write(17, contrast & 0xff);
                waitIicIdle();
                waitPageZero();
                write(18, color & 0xff);
                Log.e("V2850",
                        String.format("brightness = %d  , color = %d, contrast = %d   time = %d", Integer.valueOf(brightness),
                        Integer.valueOf(color), Integer.valueOf(contrast),
                        Long.valueOf(SystemClock.elapsedRealtime() - startTime)));
            }
        }
    }

    @Override
    public int checkSignal() {
        // Until a table load succeeds through flushParams(), polling reads nothing, posts no bus
        // check and reports no signal.
        if (!loaded) {
            return 0;
        }
        if (!debug()) {
            // Copied to a local so that the null check and the post use the same Handler.
            Handler H = this.H;
            if (H != null) {
                H.post(i2cCheckRunnable);
            }
        }
        // For internal DVD, signal is 1 without calling hasSignal, so signalCnt is not updated,
        // and the format is fixed at 13.
        boolean dvd = isInternalDvd(imagType);
        boolean signal;
        int format;
        synchronized (i2c) {
            // Page 0 before the register 1 and 3 reads.
            write(64, 0);
            checkSignalOn();
            signal = dvd || hasSignal();
            // signalOn here is the value checkSignalOn has just set. A signal lost on this poll
            // therefore skips format detection at once, even if the debounced counter still
            // reports signal.
            if (signalOn) {
                format = dvd ? 13 : detectFormat();
            } else {
                format = -1;
            }
        }
        // A changed format is recorded for the channel and the matching table is flushed. Channel
        // 0 is never recorded.
        if (signalOn) {
            // Also called with -1 when detectFormat finds no format, which sets the property to 0.
            updateDeinterlace(format);
            // Example: with imagFormat 2 and a detected 7 on channel 3, channel 3 records 7 and
            // the 1080p30 table of the current mode is loaded.
            if (format != -1 && imagFormat != format) {
                imagFormat = format;
                if (imagType != 0) {
                    Log.e("V2850", " record  channel :  " + imagType + " TO  imagFormat :  " + imagFormat);
                    channelFormats.put(imagType, imagFormat);
                }
                Log.e("V2850",
                        "  CHECK SIGNAL  SURE : imagType :  " + imagType + " last     imagFormat :  " + imagFormat + "   imagFormat:"
                        + format + " signalOn : " + signalOn + "     hasSignal  : " + signal);
                flushNtscPal(format);
            }
        }
        // Only a debounced signal, or the internal DVD path, on the camera channel cancels the
        // pending reset; signalOn alone does not.
        if (imagType == reverseId() && signal) {
            this.H.removeCallbacks(resetRunnable);
        }
        // The caller receives 1 or 0 from the debounced signal, or from the internal DVD path, not
        // from signalOn.
        return signal ? 1 : 0;
    }

    /**
     * openVideo turns values 1..4 into chip inputs 0..3, and value 0 into no switch. Example:
     * channel 4 maps to 3, so input 2.
     */
    @Override
    public void defChannel() {
        // Writes into the shared DataMain array, so the mapping holds for every user of it. The
        // array must have at least 10 entries or this throws.
        int[] channelMap = DataMain.VIDEO_ID_MAP_PORT;
        channelMap[0] = 0;
        channelMap[1] = 1;
        channelMap[2] = 2;
        channelMap[3] = 4;
        channelMap[4] = 3;
        channelMap[5] = 2;
        channelMap[6] = 2;
        channelMap[7] = 3;
        channelMap[8] = 2;
        channelMap[9] = 1;
    }

    /**
     * Starts from format 2. Register 16 on page 8 gets 136, then 8 after 20 ms, matching the 16,
     * 136 and 16, 8 pairs the tables carry on page 8. This happens before and after the flush, and
     * page 0 is left selected.
     */
    @Override
    public void flushParams() {
        // Setting imagFormat first means flushNtscPal below always loads the code 2 table.
        // checkSignal then treats any other detected code as a change and loads its table.
        imagFormat = 2;
        Log.e("V2850", " ========>>  flushParams last   imagFormat =  " + imagFormat);
        synchronized (i2c) {
            if (!debug()) {
                // Done under i2c so no table write can fall between the page 8 writes and the
                // return to page 0.
                write(64, 8);
                write(16, 136);
                Utils.sleep(20L);
                write(16, 8);
                write(64, 0);
            }
        }
        // loaded follows the flush: false if i2cInvalid or any write failed.
        setLoaded(flushNtscPal(imagFormat));
        if (!debug()) {
            synchronized (i2c) {
                write(64, 8);
                write(16, 136);
                Utils.sleep(20L);
                write(16, 8);
                write(64, 0);
            }
        }
        Log.e("V2850", " ========>>  flushParams last   imagFormat =  " + imagFormat + " loaded:" + this.loaded);
    }

    /**
     * No-op when remote. The error count is cleared after the hardware reset so checking starts
     * afresh.
     */
    @Override
    public void reset() {
        if (debug()) {
            return;
        }
        super.reset();
        Log.e("V2850", "==============================>> 2850 RESET ");
        ToolsJni.cmd_33_reset_videoIc(1);
        i2cErrorCount = 0;
    }

    /**
     * Any channelMode other than 1 fixes the camera on channel 2.
     */
    @Override
    public int reverseId() {
        // Returns 2 unless DataMain.sHostbackcarEnable is 1, in which case ImageDevice decides.
        // openVideo, closeVideo's caller paths and checkSignal compare imagType with this value to
        // arm or cancel the reset.
        return DataMain.sHostbackcarEnable != 1 ? 2 : super.reverseId();
    }

    /**
     * false does nothing; the -1 format is replaced by 2 inside flushParams().
     */
    @Override
    public void setReseted(boolean enable) {
        // imagType 0 clears the current channel, so a later openVideo to any non-zero channel is
        // not ignored as already current.
        if (enable) {
            imagType = 0;
            imagFormat = -1;
            flushParams();
        }
    }

    /**
     * Resets only when not loaded, and returns loaded as it reads after that.
     */
    @Override
    public boolean setup() {
        Log.e("V2850", "==============================>> 2850 setup() loaded: " + loaded);
        // Remote always reports ready, without a reset or any look at loaded.
        if (debug()) {
            return true;
        }
        // A loaded chip is left alone, so repeated setup calls do not reset it.
        if (!loaded) {
            reset();
        }
        return loaded;
    }
}

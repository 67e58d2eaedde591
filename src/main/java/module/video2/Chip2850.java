/*
 * Drives an I2C video decoder. It loads register tables for each input format, selects the chip
 * input for each channel, polls status registers to report signal and format, and switches to and
 * from the reverse camera. checkSignal is the polling entry point. It resets the register page to
 * 0, reads the raw signal bit, debounces stability in isSignalStable and reads the format in
 * readImagFormat. When the format changes, it records the new format per channel in channelStates
 * and reloads the table through flushNtscPal and flushParams(int[]). All register access is
 * serialized on the shared i2c object. While isWritting is true, polling skips its register reads
 * so a table load or picture update is not interleaved with status reads. setReadyToReversing and
 * syncReserving save the previous channel, open the reverse input and reopen the saved channel
 * afterwards. Handler H carries the delayed no-signal reset and the I2C health check.
 */
package module.video2;

import android.os.Handler;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.Log;
import android.util.SparseArray;

import com.valdetra.jni.SyuJniNative;
import com.valdetra.jni.ToolsJni;

import chip.DataChip;
import chip.HandlerChip;
import app.ToolkitApp;
import module.main.DataMain;
import module.main.HandlerMain;
import util.TimeLock;
import util.I2c;
import util.Utils;

public class Chip2850 extends ImageDevice2 {
    /**
     * Each table is a flat list of register/value pairs in the form flushParams(int[]) writes, and
     * a pair for register 64 switches the page for the pairs after it. flushNtscPal chooses this
     * table for code 2 and for every unlisted code when mTypeOrAhd is 0. These arrays are static
     * and not final, so all Chip2850 instances share them, and changing one element changes what
     * every chip loads.
     */
    public static int[] initTableNormal = new int[]{64, 8, 16, 136, 35, 2, 64, 0, 0, 17, 1, 126, 2, 70, 3, 45, 4, 4, 5, 0, 6, 50, 7, 192, 8, 0, 9, 36, 10, 72, 11, 192, 12, 3, 13, 113, 14, 0, 15, 0, 16, 0, 17, 64, 18, 64, 19, 0, 20, 0, 21, 16, 22, 21, 23, 0, 24, 25, 25, 208, 26, 37, 27, 0, 28, 7, 29, 188, 30, 128, 31, 128, 32, 64, 33, 70, 34, 54, 35, 60, 36, 4, 37, 254, 38, 1, 39, 45, 40, 0, 41, 72, 42, 48, 43, 96, 44, 58, 45, 90, 46, 64, 47, 0, 48, 158, 49, 32, 50, 1, 51, 144, 52, 0, 53, 37, 54, 220, 55, 0, 56, 0, 57, 8, 58, 50, 59, 38, 60, 0, 61, 96, 62, 0, 63, 0, 65, 0, 66, 0, 67, 0, 68, 0, 69, 0, 70, 0, 71, 0, 72, 0, 73, 0, 74, 0, 75, 0, 76, 64, 77, 0, 78, 0, 79, 0, 80, 0, 81, 0, 82, 0, 83, 0, 84, 0, 176, 0, 177, 0, 178, 0, 179, 250, 180, 0, 181, 0, 182, 0, 183, 0, 184, 0, 185, 0, 186, 0, 187, 0, 188, 0, 189, 0, 190, 0, 191, 0, 192, 0, 193, 0, 194, 11, 195, 12, 196, 0, 197, 0, 198, 31, 199, 120, 200, 39, 201, 0, 202, 0, 203, 7, 204, 8, 205, 0, 206, 0, 207, 4, 208, 0, 209, 0, 210, 96, 211, 16, 212, 6, 213, 190, 214, 57, 215, 39, 216, 0, 217, 0, 218, 0, 219, 0, 220, 0, 221, 0, 222, 0, 223, 0, 224, 0, 225, 0, 226, 0, 227, 0, 228, 0, 229, 0, 230, 0, 231, 19, 232, 3, 233, 0, 234, 0, 235, 0, 236, 0, 237, 0, 238, 0, 239, 0, 240, 0, 241, 0, 242, 0, 243, 0, 244, 32, 245, 16, 246, 0, 247, 0, 248, 0, 249, 0, 250, 136, 251, 0, 252, 0, 253, 0, 64, 8, 0, 64, 1, 56, 2, 1, 7, 255, 8, 15, 17, 84, 18, 71, 19, 36, 20, 70, 21, 8, 32, 18, 37, 8, 38, 1, 39, 4, 52, 27, 16, 8, 35, 2, 64, 0};
    public static int[] initTableAhd720p30 = new int[]{64, 8, 16, 136, 35, 2, 64, 0, 2, 78, 5, 0, 6, 50, 7, 128, 8, 0, 9, 36, 10, 72, 11, 192, 12, 3, 13, 112, 14, 0, 15, 0, 16, 0, 17, 64, 18, 64, 19, 0, 20, 0, 21, 19, 22, 22, 23, 0, 24, 25, 25, 208, 26, 37, 27, 0, 28, 6, 29, 114, 30, 128, 31, 128, 32, 64, 33, 70, 34, 54, 35, 60, 36, 4, 37, 254, 38, 1, 39, 45, 40, 0, 41, 72, 42, 48, 43, 96, 44, 42, 45, 90, 46, 64, 47, 0, 48, 157, 49, 202, 50, 1, 51, 208, 52, 0, 53, 37, 54, 220, 55, 0, 56, 0, 57, 24, 58, 50, 59, 38, 60, 0, 61, 96, 62, 0, 63, 0, 64, 0, 65, 0, 66, 0, 67, 0, 68, 0, 69, 0, 70, 0, 71, 0, 72, 0, 73, 0, 74, 0, 75, 0, 76, 64, 77, 0, 78, 0, 79, 0, 80, 0, 81, 0, 82, 0, 83, 0, 84, 0, 179, 250, 180, 0, 181, 0, 182, 0, 183, 0, 184, 0, 185, 0, 186, 0, 187, 0, 188, 0, 189, 0, 190, 0, 191, 0, 192, 0, 193, 0, 194, 11, 195, 12, 196, 0, 197, 0, 198, 31, 199, 120, 200, 39, 201, 0, 202, 0, 203, 7, 204, 8, 205, 0, 206, 0, 207, 4, 208, 0, 209, 0, 210, 96, 211, 16, 212, 6, 213, 190, 214, 57, 215, 39, 216, 0, 217, 0, 218, 0, 219, 0, 220, 0, 221, 0, 222, 0, 223, 0, 224, 0, 225, 0, 226, 0, 227, 0, 228, 0, 229, 0, 230, 0, 231, 19, 232, 3, 233, 0, 234, 0, 235, 0, 236, 0, 237, 0, 238, 0, 239, 0, 240, 0, 241, 0, 242, 0, 243, 0, 244, 32, 245, 16, 246, 0, 247, 0, 248, 0, 249, 0, 250, 136, 251, 0, 252, 0, 64, 8, 0, 64, 1, 56, 2, 1, 7, 255, 8, 15, 17, 84, 18, 71, 19, 36, 20, 70, 21, 8, 32, 18, 37, 8, 38, 1, 39, 4, 52, 27, 16, 8, 35, 2, 64, 0};
    public static int[] initTableTvi720p30 = new int[]{64, 8, 16, 136, 35, 2, 64, 0, 2, 66, 5, 0, 6, 50, 7, 192, 8, 0, 9, 36, 10, 72, 11, 192, 12, 67, 13, 80, 14, 0, 15, 0, 16, 0, 17, 64, 18, 64, 19, 0, 20, 0, 21, 19, 22, 21, 23, 0, 24, 25, 25, 208, 26, 37, 27, 0, 28, 6, 29, 114, 30, 128, 31, 128, 32, 48, 33, 134, 34, 56, 35, 60, 36, 4, 37, 255, 38, 5, 39, 45, 40, 0, 41, 72, 42, 48, 43, 74, 44, 10, 45, 48, 46, 112, 47, 0, 48, 72, 49, 187, 50, 46, 51, 144, 52, 0, 53, 37, 54, 220, 55, 0, 56, 0, 57, 8, 58, 50, 59, 38, 60, 0, 61, 96, 62, 0, 63, 0, 64, 0, 65, 0, 66, 0, 67, 0, 68, 0, 69, 0, 70, 0, 71, 0, 72, 0, 73, 0, 74, 0, 75, 0, 76, 64, 77, 0, 78, 0, 79, 0, 80, 0, 81, 0, 82, 0, 83, 0, 84, 0, 179, 250, 180, 0, 181, 0, 182, 0, 183, 0, 184, 0, 185, 0, 186, 0, 187, 0, 188, 0, 189, 0, 190, 0, 191, 0, 192, 0, 193, 0, 194, 11, 195, 12, 196, 0, 197, 0, 198, 31, 199, 120, 200, 39, 201, 0, 202, 0, 203, 7, 204, 8, 205, 0, 206, 0, 207, 4, 208, 0, 209, 0, 210, 96, 211, 16, 212, 6, 213, 190, 214, 57, 215, 39, 216, 0, 217, 0, 218, 0, 219, 0, 220, 0, 221, 0, 222, 0, 223, 0, 224, 0, 225, 0, 226, 0, 227, 0, 228, 0, 229, 0, 230, 0, 231, 19, 232, 3, 233, 0, 234, 0, 235, 0, 236, 0, 237, 0, 238, 0, 239, 0, 240, 0, 241, 0, 242, 0, 243, 0, 244, 32, 245, 16, 246, 0, 247, 0, 248, 0, 249, 0, 250, 136, 251, 0, 252, 0, 64, 8, 0, 64, 1, 56, 2, 1, 7, 255, 8, 15, 17, 84, 18, 71, 19, 36, 20, 70, 21, 8, 32, 18, 37, 8, 38, 1, 39, 4, 52, 27, 16, 8, 35, 2, 64, 0};
    /**
     * final fixes only the array reference. Its elements can still be changed like those of the
     * other tables.
     */
    public static final int[] initTableTvi1080p25 = new int[]{64, 8, 16, 136, 35, 2, 64, 0, 0, 17, 1, 126, 2, 64, 3, 35, 4, 8, 5, 0, 6, 50, 7, 192, 8, 0, 9, 36, 10, 72, 11, 192, 12, 3, 13, 80, 14, 0, 15, 0, 16, 0, 17, 64, 18, 64, 19, 0, 20, 0, 21, 3, 22, 210, 23, 128, 24, 41, 25, 56, 26, 71, 27, 0, 28, 10, 29, 80, 30, 128, 31, 128, 32, 48, 33, 134, 34, 56, 35, 60, 36, 4, 37, 255, 38, 5, 39, 45, 40, 0, 41, 72, 42, 48, 43, 74, 44, 10, 45, 48, 46, 112, 47, 0, 48, 72, 49, 186, 50, 46, 51, 144, 52, 0, 53, 5, 54, 220, 55, 0, 56, 64, 57, 12, 58, 50, 59, 38, 60, 0, 61, 96, 62, 0, 63, 0, 64, 0, 65, 0, 66, 0, 67, 0, 68, 0, 69, 0, 70, 0, 71, 0, 72, 0, 73, 0, 74, 0, 75, 0, 76, 64, 77, 0, 78, 0, 79, 0, 80, 0, 81, 0, 82, 0, 83, 0, 84, 0, 179, 250, 180, 0, 181, 0, 182, 0, 183, 0, 184, 0, 185, 0, 186, 0, 187, 0, 188, 0, 189, 0, 190, 0, 191, 0, 192, 0, 193, 0, 194, 11, 195, 12, 196, 0, 197, 0, 198, 31, 199, 120, 200, 39, 201, 0, 202, 0, 203, 7, 204, 8, 205, 0, 206, 0, 207, 4, 208, 0, 209, 0, 210, 96, 211, 16, 212, 6, 213, 190, 214, 57, 215, 39, 216, 0, 217, 0, 218, 0, 219, 0, 220, 0, 221, 0, 222, 0, 223, 0, 224, 0, 225, 0, 226, 0, 227, 0, 228, 0, 229, 0, 230, 0, 231, 19, 232, 3, 233, 0, 234, 0, 235, 0, 236, 0, 237, 0, 238, 0, 239, 0, 240, 0, 241, 0, 242, 0, 243, 0, 244, 32, 245, 16, 246, 0, 247, 0, 248, 0, 249, 0, 250, 136, 251, 0, 252, 0, 253, 0, 254, 40, 255, 80, 64, 8, 0, 64, 1, 56, 2, 1, 8, 15, 16, 8, 19, 4, 20, 70, 21, 8, 32, 18, 37, 8, 38, 1, 39, 12, 52, 27, 35, 2, 64, 0};
    public static int[] initTableAhd1080p25 = new int[]{64, 8, 16, 136, 35, 2, 64, 0, 0, 17, 1, 122, 2, 68, 3, 11, 4, 8, 5, 0, 6, 50, 7, 128, 8, 0, 9, 36, 10, 72, 11, 192, 12, 3, 13, 115, 14, 0, 15, 0, 16, 0, 17, 64, 18, 64, 19, 0, 20, 0, 21, 3, 22, 204, 23, 128, 24, 41, 25, 56, 26, 71, 27, 0, 28, 10, 29, 80, 30, 128, 31, 128, 32, 60, 33, 70, 34, 54, 35, 60, 36, 4, 37, 254, 38, 5, 39, 45, 40, 0, 41, 72, 42, 48, 43, 96, 44, 42, 45, 84, 46, 64, 47, 0, 48, 165, 49, 134, 50, 251, 51, 96, 52, 0, 53, 5, 54, 220, 55, 0, 56, 0, 57, 28, 58, 50, 59, 38, 60, 0, 61, 96, 62, 0, 63, 0, 64, 0, 65, 0, 66, 0, 67, 0, 68, 0, 69, 0, 70, 0, 71, 0, 72, 0, 73, 0, 74, 0, 75, 0, 76, 64, 77, 0, 78, 0, 79, 0, 80, 0, 81, 0, 82, 0, 83, 0, 84, 0, 176, 0, 177, 0, 178, 0, 179, 250, 180, 0, 181, 0, 182, 0, 183, 0, 184, 0, 185, 0, 186, 0, 187, 0, 188, 0, 189, 0, 190, 0, 191, 0, 192, 0, 193, 0, 194, 11, 195, 12, 196, 0, 197, 0, 198, 31, 199, 120, 200, 39, 201, 0, 202, 0, 203, 7, 204, 8, 205, 0, 206, 0, 207, 4, 208, 0, 209, 0, 210, 96, 211, 16, 212, 6, 213, 190, 214, 57, 215, 39, 216, 0, 217, 0, 218, 0, 219, 0, 220, 0, 221, 0, 222, 0, 223, 0, 224, 0, 225, 0, 226, 0, 227, 0, 228, 0, 229, 0, 230, 0, 231, 19, 232, 3, 233, 0, 234, 0, 235, 0, 236, 0, 237, 0, 238, 0, 239, 0, 240, 0, 241, 0, 242, 0, 243, 0, 244, 32, 245, 16, 246, 0, 247, 0, 248, 0, 249, 0, 250, 136, 251, 0, 252, 0, 253, 0, 64, 8, 0, 64, 1, 56, 2, 1, 6, 255, 7, 255, 8, 15, 17, 84, 18, 71, 19, 4, 20, 70, 21, 8, 32, 18, 33, 0, 34, 0, 35, 2, 36, 0, 37, 17, 38, 5, 39, 34, 40, 24, 48, 0, 49, 7, 50, 128, 51, 0, 52, 27, 53, 21, 54, 1, 16, 8, 64, 0};
    public static int[] initTableTvi1080p30 = new int[]{64, 8, 16, 136, 35, 2, 64, 0, 0, 17, 1, 126, 2, 64, 3, 15, 4, 0, 5, 0, 6, 50, 7, 192, 8, 0, 9, 36, 10, 72, 11, 192, 12, 3, 13, 16, 14, 0, 15, 0, 16, 0, 17, 64, 18, 64, 19, 0, 20, 0, 21, 3, 22, 210, 23, 128, 24, 41, 25, 56, 26, 71, 27, 0, 28, 8, 29, 152, 30, 128, 31, 128, 32, 48, 33, 134, 34, 56, 35, 60, 36, 4, 37, 255, 38, 5, 39, 45, 40, 0, 41, 72, 42, 48, 43, 96, 44, 10, 45, 48, 46, 112, 47, 0, 48, 72, 49, 187, 50, 46, 51, 144, 52, 0, 53, 37, 54, 220, 55, 0, 56, 64, 57, 12, 58, 50, 59, 38, 60, 0, 61, 96, 62, 0, 63, 0, 64, 0, 65, 0, 66, 0, 67, 0, 68, 0, 69, 0, 70, 0, 71, 0, 72, 0, 73, 0, 74, 0, 75, 0, 76, 64, 77, 0, 78, 0, 79, 0, 80, 0, 81, 0, 82, 0, 83, 0, 84, 0, 176, 0, 177, 0, 178, 0, 179, 250, 180, 0, 181, 0, 182, 0, 183, 0, 184, 0, 185, 0, 186, 0, 187, 0, 188, 0, 189, 0, 190, 0, 191, 0, 192, 0, 193, 0, 194, 11, 195, 12, 196, 0, 197, 0, 198, 31, 199, 120, 200, 39, 201, 0, 202, 0, 203, 7, 204, 8, 205, 0, 206, 0, 207, 4, 208, 0, 209, 0, 210, 96, 211, 16, 212, 6, 213, 190, 214, 57, 215, 39, 216, 0, 217, 0, 218, 0, 219, 0, 220, 0, 221, 0, 222, 0, 223, 0, 224, 0, 225, 0, 226, 0, 227, 0, 228, 0, 229, 0, 230, 0, 231, 19, 232, 3, 233, 0, 234, 0, 235, 0, 236, 0, 237, 0, 238, 0, 239, 0, 240, 0, 241, 0, 242, 0, 243, 0, 244, 32, 245, 16, 246, 0, 247, 0, 248, 0, 249, 0, 250, 136, 251, 0, 252, 0, 253, 0, 254, 40, 64, 8, 0, 68, 1, 56, 2, 1, 8, 15, 19, 4, 20, 70, 21, 8, 32, 18, 37, 8, 38, 1, 39, 12, 52, 27, 35, 2, 16, 8, 64, 0};
    public static int[] initTableAhd1080p30 = new int[]{64, 8, 16, 136, 35, 2, 64, 0, 0, 17, 1, 122, 2, 68, 3, 11, 4, 0, 5, 0, 6, 50, 7, 128, 8, 0, 9, 36, 10, 72, 11, 192, 12, 3, 13, 114, 14, 0, 15, 0, 16, 0, 17, 64, 18, 64, 19, 0, 20, 0, 21, 3, 22, 204, 23, 128, 24, 41, 25, 56, 26, 71, 27, 0, 28, 8, 29, 152, 30, 128, 31, 128, 32, 56, 33, 70, 34, 54, 35, 60, 36, 4, 37, 254, 38, 1, 39, 45, 40, 0, 41, 72, 42, 48, 43, 96, 44, 26, 45, 84, 46, 64, 47, 0, 48, 165, 49, 149, 50, 224, 51, 96, 52, 0, 53, 5, 54, 220, 55, 0, 56, 0, 57, 28, 58, 50, 59, 38, 60, 0, 61, 96, 62, 0, 63, 0, 64, 0, 65, 0, 66, 0, 67, 0, 68, 0, 69, 0, 70, 0, 71, 0, 72, 0, 73, 0, 74, 0, 75, 0, 76, 64, 77, 0, 78, 0, 79, 0, 80, 0, 81, 0, 82, 0, 83, 0, 84, 0, 176, 0, 177, 0, 178, 0, 179, 250, 180, 0, 181, 0, 182, 0, 183, 0, 184, 0, 185, 0, 186, 0, 187, 0, 188, 0, 189, 0, 190, 0, 191, 0, 192, 0, 193, 0, 194, 11, 195, 12, 196, 0, 197, 0, 198, 31, 199, 120, 200, 39, 201, 0, 202, 0, 203, 7, 204, 8, 205, 0, 206, 0, 207, 4, 208, 0, 209, 0, 210, 96, 211, 16, 212, 6, 213, 190, 214, 57, 215, 39, 216, 0, 217, 0, 218, 0, 219, 0, 220, 0, 221, 0, 222, 0, 223, 0, 224, 0, 225, 0, 226, 0, 227, 0, 228, 0, 229, 0, 230, 0, 231, 19, 232, 3, 233, 0, 234, 0, 235, 0, 236, 0, 237, 0, 238, 0, 239, 0, 240, 0, 241, 0, 242, 0, 243, 0, 244, 32, 245, 16, 246, 0, 247, 0, 248, 0, 249, 0, 250, 136, 251, 0, 252, 0, 253, 0, 254, 40, 64, 8, 0, 68, 1, 56, 2, 1, 8, 15, 19, 4, 20, 70, 21, 8, 32, 18, 37, 8, 38, 1, 39, 12, 52, 27, 35, 2, 16, 8, 64, 0};
    public static int[] initTableTvi720p25 = new int[]{64, 8, 16, 136, 35, 2, 64, 0, 0, 17, 1, 126, 2, 66, 3, 45, 4, 2, 5, 0, 6, 52, 7, 192, 8, 144, 9, 36, 10, 72, 11, 192, 12, 67, 13, 80, 14, 0, 15, 0, 16, 0, 17, 80, 18, 64, 19, 0, 20, 0, 21, 19, 22, 21, 23, 0, 24, 25, 25, 208, 26, 37, 27, 0, 28, 7, 29, 188, 30, 128, 31, 128, 32, 48, 33, 134, 34, 56, 35, 60, 36, 4, 37, 255, 38, 5, 39, 45, 40, 0, 41, 72, 42, 48, 43, 74, 44, 10, 45, 48, 46, 112, 47, 0, 48, 72, 49, 187, 50, 46, 51, 144, 52, 0, 53, 37, 54, 220, 55, 0, 56, 0, 57, 8, 58, 50, 59, 38, 60, 0, 61, 96, 62, 0, 63, 0, 65, 0, 76, 64, 78, 0, 79, 0, 181, 0, 182, 0, 183, 0, 185, 0, 186, 0, 188, 0, 190, 0, 230, 0, 231, 19, 232, 3, 239, 0, 240, 0, 243, 0, 244, 32, 245, 16, 246, 0, 250, 136, 251, 0, 252, 0, 253, 0, 64, 8, 0, 64, 1, 56, 2, 1, 7, 255, 8, 15, 17, 84, 18, 71, 19, 36, 20, 70, 21, 8, 32, 18, 37, 8, 38, 1, 39, 4, 52, 27, 35, 2, 16, 8, 64, 0};
    /**
     * Used for format codes 0 and 1. After either one loads, flushNtscPal clears needCheckAhd and
     * sets signalCntMax to 4, and setNeedDeinterlace writes "1".
     */
    public static int[] initTableCvbsNtsc = new int[]{64, 8, 16, 136, 35, 66, 64, 0, 2, 71, 5, 0, 6, 52, 7, 192, 8, 144, 9, 36, 10, 72, 11, 192, 12, 19, 13, 80, 14, 0, 15, 0, 16, 248, 17, 64, 18, 96, 19, 0, 20, 0, 21, 19, 22, 73, 23, 188, 24, 20, 25, 240, 26, 7, 27, 0, 28, 9, 29, 56, 30, 128, 31, 128, 32, 64, 33, 132, 34, 54, 35, 60, 36, 4, 37, 255, 38, 5, 39, 45, 40, 0, 41, 72, 42, 48, 43, 112, 44, 42, 45, 104, 46, 87, 47, 0, 48, 98, 49, 187, 50, 150, 51, 192, 52, 0, 53, 101, 54, 220, 55, 0, 56, 0, 57, 4, 58, 50, 59, 38, 60, 0, 61, 96, 62, 0, 63, 0, 65, 0, 76, 64, 78, 0, 79, 0, 80, 0, 81, 0, 82, 0, 83, 0, 84, 0, 181, 0, 182, 0, 183, 0, 185, 0, 186, 0, 188, 0, 190, 0, 230, 0, 231, 19, 232, 3, 239, 0, 240, 0, 243, 0, 244, 32, 245, 16, 246, 0, 250, 136, 251, 0, 252, 0, 64, 8, 0, 64, 1, 56, 2, 1, 8, 15, 17, 84, 18, 71, 19, 36, 20, 87, 21, 12, 32, 18, 37, 4, 38, 0, 39, 2, 52, 27, 35, 66, 16, 8, 64, 0};
    public static int[] initTableCvbsPal = new int[]{64, 8, 16, 136, 35, 66, 64, 0, 2, 71, 5, 0, 6, 52, 7, 192, 8, 144, 9, 36, 10, 72, 11, 192, 12, 19, 13, 81, 14, 0, 15, 0, 16, 248, 17, 64, 18, 96, 19, 0, 20, 0, 21, 19, 22, 89, 23, 188, 24, 23, 25, 32, 26, 23, 27, 0, 28, 9, 29, 72, 30, 128, 31, 128, 32, 72, 33, 132, 34, 55, 35, 63, 36, 4, 37, 255, 38, 5, 39, 45, 40, 0, 41, 72, 42, 48, 43, 112, 44, 42, 45, 100, 46, 86, 47, 0, 48, 122, 49, 74, 50, 77, 51, 240, 52, 0, 53, 101, 54, 220, 55, 0, 56, 0, 57, 4, 58, 50, 59, 38, 60, 0, 61, 96, 62, 0, 63, 0, 65, 0, 76, 64, 78, 0, 79, 0, 80, 0, 81, 0, 82, 0, 83, 0, 84, 0, 181, 0, 182, 0, 183, 0, 185, 0, 186, 0, 188, 0, 190, 0, 230, 0, 231, 19, 232, 3, 239, 0, 240, 0, 243, 0, 244, 32, 245, 16, 246, 0, 250, 136, 251, 0, 252, 0, 64, 8, 0, 64, 1, 56, 2, 1, 8, 15, 17, 84, 18, 71, 19, 36, 20, 87, 21, 12, 32, 18, 37, 4, 38, 0, 39, 2, 52, 27, 35, 66, 16, 8, 64, 0};
    /**
     * Loaded for format code 13. checkSignal forces that code on the channel that shouldCheckAhd
     * selects.
     */
    public static int[] NOR_AHD_DVD_NTSC = new int[]{64, 0, 0, 17, 1, 122, 2, 66, 3, 15, 4, 0, 5, 0, 6, 50, 7, 192, 8, 0, 9, 36, 10, 72, 11, 192, 12, 67, 13, 80, 14, 0, 15, 0, 16, 0, 17, 96, 18, 80, 19, 0, 20, 0, 21, 3, 22, 112, 23, 208, 24, 40, 25, 224, 26, 18, 27, 0, 28, 3, 29, 90, 30, 128, 31, 128, 32, 24, 33, 134, 34, 56, 35, 60, 36, 4, 37, 255, 38, 5, 39, 45, 40, 0, 41, 72, 42, 48, 43, 96, 44, 10, 45, 27, 46, 112, 47, 0, 48, 72, 49, 187, 50, 46, 51, 112, 52, 0, 53, 50, 54, 13, 55, 0, 56, 0, 57, 8, 58, 50, 59, 38, 60, 0, 61, 96, 62, 0, 63, 0, 64, 0, 65, 3, 66, 0, 67, 0, 68, 0, 69, 0, 70, 0, 71, 0, 72, 0, 73, 0, 74, 0, 75, 0, 76, 64, 77, 0, 78, 0, 79, 0, 80, 0, 81, 0, 82, 0, 83, 0, 84, 0, 85, 0, 179, 250, 180, 0, 181, 0, 182, 0, 183, 0, 184, 0, 185, 0, 186, 0, 187, 0, 188, 0, 189, 0, 190, 0, 191, 0, 192, 0, 193, 0, 194, 11, 195, 12, 196, 0, 197, 0, 198, 31, 199, 120, 200, 39, 201, 0, 202, 0, 203, 7, 204, 8, 205, 0, 206, 0, 207, 4, 208, 0, 209, 0, 210, 96, 211, 16, 212, 6, 213, 190, 214, 57, 215, 39, 216, 0, 217, 0, 218, 0, 219, 0, 220, 0, 221, 0, 222, 0, 223, 0, 224, 0, 225, 0, 226, 0, 227, 0, 228, 0, 229, 0, 230, 0, 231, 19, 232, 3, 233, 0, 234, 0, 235, 0, 236, 0, 237, 0, 238, 0, 239, 0, 240, 0, 241, 0, 242, 0, 243, 0, 244, 32, 245, 16, 246, 0, 247, 0, 248, 0, 249, 0, 250, 136, 251, 0, 252, 0, 253, 0, 254, 40, 64, 8, 0, 64, 1, 56, 2, 1, 3, 0, 4, 0, 5, 0, 6, 255, 7, 255, 8, 15, 9, 0, 10, 0, 11, 0, 12, 0, 13, 0, 14, 0, 15, 0, 16, 136, 16, 8, 17, 78, 18, 71, 19, 36, 20, 70, 21, 8, 22, 0, 23, 0, 24, 0, 25, 0, 26, 0, 27, 0, 28, 0, 29, 0, 30, 0, 31, 0, 32, 18, 33, 0, 34, 0, 35, 2, 64, 0};
    /**
     * Page-select register. Tables write to it to change page, flushParams() switches it to 8 and
     * back, waitPageIdle polls it, and checkSignal sets it to 0 before reading status.
     */
    public final int regModeChannel = 64;
    /**
     * Input-select register. openVideo writes values 0 to 3 here and reads them back.
     * flushParams(int[]) never writes it on page 0, so a table load keeps the input that is
     * already selected.
     */
    public final int regModeVideo = 65;
    /**
     * videoImageSet writes these three picture registers. flushParams(int[]) skips them on page 0,
     * so a format change does not overwrite the user's brightness, contrast or colour.
     * flushParams() also uses regBrightness while page 8 is selected.
     */
    public final int regBrightness = 16;
    public final int regColor = 18;
    public final int regContrast = 17;
    /**
     * The last raw signal bit that updateSignal saw. It is returned unchanged while the bus is
     * busy, and checkSignal uses it directly while isWritting blocks register access.
     */
    public boolean tmpSignalOn = false;
    /**
     * The value signalChangeRunnable writes to register 42. updateSignal sets it just before
     * running that Runnable.
     */
    public int signalLevel = 48;
    public TimeLock signalTimer = new TimeLock();
    /**
     * Used with unlock(500) and reset() so the diagnostic log in isSignalStable appears at most
     * every 500 ms.
     */
    public TimeLock checkTimer = new TimeLock();
    /**
     * Counts consecutive failed health checks in checkIicErrors. One passing check or any reset
     * clears it, so only three failures in a row trigger a reset.
     */
    public int iicErrorCount = 0;
    public boolean spareFlag = false;
    /**
     * Set only by the four-argument constructor. While true, shouldCheckAhd returns false, and
     * closeVideo skips its channel 3 handling.
     */
    public boolean dvdExternal = false;
    /**
     * Read only by closeVideo, where it chooses a full reset over reloading the 720p25 table after
     * channel 3 closes.
     */
    public boolean resetOnTimeout = false;
    /**
     * When true, shouldCheckAhd returns false for every channel, so channel 3 is polled and
     * debounced like the others.
     */
    public boolean ahdDisabled = false;
    /**
     * 0 selects the AHD tables and any other value selects the TVI tables. isSignalStable changes
     * it after filterFormat confirms a new value, and openVideo restores it per channel.
     * checkSignal reports no signal while it is -1.
     */
    public int mTypeOrAhd = 0;
    /**
     * flushNtscPal sets this for every format except 0, 1 and 13, and closeVideo clears it. While
     * it is true, each good status read is fed to filterFormat, and stability normally needs 8
     * reads instead of 4.
     */
    public volatile boolean needCheckAhd = false;
    public final Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            SyuJniNative.getInstance().syu_jni_command(253, null, null);
        }
    };
    /**
     * Keyed by channel number. checkSignal stores the detected format, isSignalStable stores the
     * AHD/TVI choice, and openVideo reads both back. Entries are created on first use with
     * get(key, new ChannelState()) followed by put, so a channel with no entry reads as format -1.
     */
    public SparseArray<ChannelState> channelStates = new SparseArray<>();
    /**
     * Throttles the I2C health check to once per 1000 ms even though getSignalState posts this on
     * every poll.
     */
    public Runnable signalCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if (Chip2850.this.signalTimer.unlock(1000)) {
                Chip2850.this.signalTimer.reset();
                Chip2850.this.checkIicErrors();
            }
        }
    };
    /**
     * Run directly by updateSignal on the calling thread, not posted. It writes 48 (signal) or 56
     * (no signal) to register 42 in page 0.
     */
    public Runnable signalChangeRunnable = new Runnable() {
        @Override
        public void run() {
            // No i2c lock is taken here. The only caller, updateSignal, runs inside checkSignal's
            // synchronized(i2c) block.
            Chip2850.this.waitIicIdle();
            Chip2850.this.write(64, 0);
            Chip2850.this.write(42, Chip2850.this.signalLevel);
        }
    };
    /**
     * When reversing with persist.lesc.video.ignore set, the no-signal reset is skipped.
     */
    public final Runnable resetIfNoSignalRunnable = new Runnable() {
        @Override
        public void run() {
            boolean ignoreMode = Chip2850.this.readyToReversing && SystemProperties.getBoolean("persist.lesc.video.ignore", false);
            if (!ignoreMode) {
                Chip2850.this.reset();
            }
        }
    };
    public int formatCounter = 0;
    public int lastCandidate = -1;
    public int pendingFlag = 0;

    /**
     * Uses chip type 8 and reads the external-DVD property. The five-argument constructor leaves
     * dvdExternal false.
     */
    public Chip2850(int chipId, I2c i2c, int videoId, Handler H) {
        // The fixed chip type 8 is passed on to the five-argument constructor. The external-DVD
        // property is read only after that constructor returns.
        this(8, chipId, i2c, videoId, H);
        this.dvdExternal = SystemProperties.getInt("sys.syu.dvd_external", 0) == 1;
    }

    public Chip2850(int chipType, int chipId, I2c i2c, int videoId, Handler H) {
        // Everything is passed straight to ImageDevice2. Chips built through this constructor keep
        // dvdExternal false, so shouldCheckAhd can return true for channel 3 on them.
        super(chipType, chipId, i2c, videoId, H);
    }

    /**
     * In debug mode nothing is reset and the error count is kept.
     */
    @Override
    public void reset() {
        if (!debug()) {
            super.reset();
            Log.e("Chip2850", "==============================>> 2850 RESET  Waiting onUEvent START 1 chipid : " + this.chipId);
            // The native reset is logged before and after, so the log shows how long it took.
            ToolsJni.cmd_33_reset_videoIc(this.chipId);
            Log.e("Chip2850", "==============================>> 2850 RESET Waiting onUEvent END 1 chipid : " + this.chipId);
            // Clearing the count means checkIicErrors needs three new failures before it resets
            // again.
            this.iicErrorCount = 0;
        }
    }

    /**
     * Any camera type other than 1 uses input mode 2.
     */
    @Override
    public int reverseId() {
        // When DataMain.sHostbackcarEnable is 1, the base class decides the reverse input.
        // Otherwise the input is fixed at 2.
        return DataMain.sHostbackcarEnable != 1 ? 2 : super.reverseId();
    }

    @Override
    public void setReadyToReversing(boolean reverse) {
        if (isSupportReversing) {
            Log.e("Chip2850", "setReadyToReversing:  last readyToReversing  : " + this.readyToReversing + "    readyToReversing: " + reverse);
        } else {
            Log.e("Chip2850", this + " isSupportReversing:  " + isSupportReversing);
        }
        // The method acts only on a change of state, so repeated calls with the same value only
        // log.
        if (isSupportReversing && this.readyToReversing != reverse) {
            // In camera mode 2 with channel 15 open, that channel is neither stopped nor closed
            // across a reversing change.
            boolean isProjektorActive = DataChip.getChipId() == 2;
            if (!isProjektorActive || this.imagType != 15) {
                stopCheck();
            }
            this.readyToReversing = reverse;
            boolean isIgnoreReversing = reverse;
            boolean isIgnoreReversing2 = isIgnoreReversing && SystemProperties.getBoolean("persist.lesc.video.ignore", false);
            // Within the first 50 s of uptime the reverse timeout is 3000 ms. Later it is 2000 ms,
            // or 0 when entering reverse with persist.lesc.video.ignore set.
            this.timeoutReversingDelay = SystemClock.elapsedRealtime() > 50000 ? isIgnoreReversing2 ? 0 : 2000 : 3000;
            if (!reverse) {
                Log.e("Chip2850", "   ==========>>> 003    reversing    :   HandlerMain.backcar(0);  chipid : " + this.chipId);
                // The reverse state is reported as off before the reverse input is closed and the
                // saved channel is reopened.
                HandlerMain.backcar(0);
                if (!isProjektorActive || this.imagType != 15) {
                    closeVideo();
                }
                // With no channel saved before reversing, DataMain.sVideoId is used unless it
                // is 0. Only extra channels are reopened, but detecting restarts for any saved
                // channel.
                if (this.recersingBeforeChannel == 0) {
                    int i = DataMain.sVideoId;
                    if (i != 0) {
                        this.recersingBeforeChannel = i;
                    }
                }
                Log.e("Chip2850", "EXIT setReadyToReversing:  last readyToReversing  : " + this.readyToReversing + "    readyToReversing: " + reverse + "   recersingBeforeChannel : " + this.recersingBeforeChannel + " " + "chipid : " + this.chipId);
                // If nothing was saved and DataMain.sVideoId is 0, no channel is reopened and
                // detecting stays stopped after stopCheck.
                if (this.recersingBeforeChannel != 0) {
                    // A fixed 20 ms pause separates closing the reverse input from opening the
                    // saved channel.
                    Utils.sleep(20);
                    if (this.mSupportVideoIds.contains(this.recersingBeforeChannel)) {
                        openVideo(this.recersingBeforeChannel);
                    }
                    startCheck();
                    this.recersingBeforeChannel = 0;
                    // Integer.MAX_VALUE marks that no reversing start time is pending after the
                    // restore.
                    this.requestReversingTime = Integer.MAX_VALUE;
                }
            } else {
                // The request time is recorded first, and then syncReserving switches the input at
                // once on this thread.
                this.requestReversingTime = SystemClock.elapsedRealtime();
                syncReserving();
            }
        }
    }

    /**
     * resetState stops detecting, so detecting is restarted only if it was running before.
     */
    @Override
    public void setReseted(boolean reset) {
        Log.e("Chip2850", "==============================>> setReseted isReseted : " + reset + " chipid : " + this.chipId);
        if (reset) {
            // Clearing imagType makes the next openVideo treat any channel as new. Clearing
            // imagFormat to -1 makes the next detected format count as a change.
            this.imagType = 0;
            this.imagFormat = -1;
            boolean checkWasRunning = this.detecting;
            // flushParams() stops checking and reloads the 720p25 table. That is why the earlier
            // state of detecting is captured before this call.
            flushParams();
            if (checkWasRunning) {
                startCheck();
            }
        }
    }

    /**
     * In debug mode no hardware is touched. Otherwise one reset is tried when tables are not
     * loaded.
     */
    @Override
    public boolean setup() {
        Log.e("Chip2850", "==============================>> 2850 setup()  loaded: " + this.loaded + " chipid : " + this.chipId);
        if (debug()) {
            return true;
        }
        if (!this.loaded) {
            // Only one reset is tried, and the method returns loaded as it stands afterwards
            // without retrying.
            reset();
        }
        return this.loaded;
    }

    /**
     * Switches to the reverse input. If tables are not loaded they are loaded first. A different
     * channel is remembered for the restore in setReadyToReversing.
     */
    @Override
    public void syncReserving() {
        Log.e("Chip2850", "   ==========>>>syncReservingk()    loaded : " + this.loaded + " readyToReversing: " + this.readyToReversing + " chip id = " + this.chipId + " imagType: " + this.imagType + " type : " + this.type);
        if (isSupportReversing) {
            if (!this.loaded) {
                // Ensures a table is loaded before switching input, so the reverse camera is never
                // opened on an unloaded chip.
                flushParams();
            }
            boolean isProjektorActive = DataChip.getChipId() == 2;
            if (this.readyToReversing) {
                if (!isProjektorActive || this.imagType != 15) {
                    // When the reverse input is already open, nothing is saved or closed. Only the
                    // 100 ms pause and the reopen follow, and the reopen then just re-sends cached
                    // state.
                    if (!currentIsReverseId()) {
                        this.recersingBeforeChannel = this.imagType;
                        Log.e("V2850", "  closeVideo 000");
                        closeVideo();
                    }
                    // 100 ms passes between closing the old input and opening the reverse input.
                    Utils.sleep(100);
                    openVideo(reverseId());
                    startCheck();
                } else if (this.readyToReversing) {
                    // In this projector case the input is left as it is, and only the image signal
                    // is marked absent.
                    this.imageSignal = false;
                }
            }
        }
    }

    public void waitIicIdle() {
        long start = SystemClock.elapsedRealtime();
        // Because the counter is decremented before the test, at most 19 waits of 10 ms (about 190
        // ms) run. The method then returns whether or not the bus was released, and the caller
        // goes on to write.
        int index = 20;
        // at most 19 waits of 10 ms while another process holds the video I2C bus
        while (--index > 0 && Utils.getPropForInt("sys.fyt.cvbs.iic.busy", -1) == 1) {
            Log.e("Chip2850", " ===========>>  iic busy   startTime =  " + start);
            StringBuilder sb = new StringBuilder();
            sb.append(" ===========>>  iic busy   startTime =  ");
            sb.append(start);
            sb.append("  curr =  ");
            sb.append(SystemClock.elapsedRealtime());
            Log.e("Chip2850", sb.toString());
            ToolkitApp.threadSleep(10);
        }
    }

    /**
     * Polls register 64 until it reads 0, at most 19 times 10 ms. It returns even if the page
     * never reads 0.
     */
    public void waitPageIdle() {
        long start = SystemClock.elapsedRealtime();
        int index = 20;
        while (--index > 0 && read(64) != 0) {
            Log.e("Chip2850", " ===========>>  page != 0   startTime =  " + start);
            StringBuilder sb = new StringBuilder();
            sb.append(" ===========>>  page != 0   startTime =  ");
            sb.append(start);
            sb.append("  curr =  ");
            sb.append(SystemClock.elapsedRealtime());
            Log.e("Chip2850", sb.toString());
            ToolkitApp.threadSleep(10);
        }
    }

    /**
     * Format codes used here: 0 CVBS NTSC, 1 CVBS PAL, 2 720p25, 3 720p30, 6 1080p25, 7 1080p30,
     * 13 the DVD table. mTypeOrAhd 0 picks the AHD table and any other value picks the TVI one. Holds
     * the i2c lock for the whole load.
     */
    boolean flushNtscPal(int ntcsPal) {
        boolean ret;
        // The lock is reentrant. isSignalStable calls this method while checkSignal already holds
        // the same i2c monitor.
        synchronized (i2c) {
            Log.e("Chip2850", "flushNtscPal" + "  ntcsPal: " + ntcsPal + "   i2cInvalid: " + this.i2cInvalid + "  mTypeOrAhd : " + this.mTypeOrAhd + " chipid : " + this.chipId);
            if (this.i2cInvalid) {
                return false;
            }
            // isWritting stays true for the whole table load so getSignalState skips its register
            // polling meanwhile. It is cleared before returning on every path except the early
            // i2cInvalid return.
            this.isWritting = true;
            boolean isAhd = this.mTypeOrAhd == 0;
            // For example, code 6 with mTypeOrAhd 1 loads initTableTvi1080p25, and code 6 with
            // mTypeOrAhd 0 loads initTableAhd1080p25.
            switch (ntcsPal) {
                case 0:
                    Log.e("Chip2850", "flushNtscPal" + "  NOR_CVBS_NTSC");
                    ret = flushParams(initTableCvbsNtsc);
                    break;
                case 1:
                    Log.e("Chip2850", "flushNtscPal" + "  NOR_CVBS_PAL");
                    ret = flushParams(initTableCvbsPal);
                    break;
                case 3:
                    StringBuilder sb2 = new StringBuilder();
                    sb2.append("flushNtscPal");
                    sb2.append(" ");
                    sb2.append(isAhd ? "AHD_720P_30FPS" : "TVI_720P_30FPS");
                    Log.e("Chip2850", sb2.toString());
                    ret = flushParams(isAhd ? initTableAhd720p30 : initTableTvi720p30);
                    break;
                case 6:
                    StringBuilder sb3 = new StringBuilder();
                    sb3.append("flushNtscPal");
                    sb3.append("  ");
                    sb3.append(isAhd ? " AHD_1080P_25FPS" : " TVI_1080P_25FPS");
                    Log.e("Chip2850", sb3.toString());
                    ret = flushParams(isAhd ? initTableAhd1080p25 : initTableTvi1080p25);
                    break;
                case 7:
                    Log.e("Chip2850", "flushNtscPal" + "  TVI_1080P_30FPS");
                    ret = flushParams(isAhd ? initTableAhd1080p30 : initTableTvi1080p30);
                    break;
                case 13:
                    Log.e("Chip2850", "flushNtscPal" + "  NOR_AHD_DVD_NTSC");
                    ret = flushParams(NOR_AHD_DVD_NTSC);
                    break;
                case 2:
                // Code 2 and every unlisted code (4, 5, -1, ...) load the 720p25 tables.
                default:
                    StringBuilder sb4 = new StringBuilder();
                    sb4.append("flushNtscPal");
                    sb4.append(" ");
                    sb4.append(isAhd ? "AHD_720P_25FPS" : "TVI_720P_25FPS");
                    Log.e("Chip2850", sb4.toString());
                    ret = flushParams(isAhd ? initTableNormal : initTableTvi720p25);
                    break;
            }
            // For example, code 6 sets needCheckAhd to true and signalCntMax to 8, while code 1
            // sets false and 4. This holds even when the table load failed.
            this.needCheckAhd = !(ntcsPal == 13 || ntcsPal == 0 || ntcsPal == 1);
            Log.e("Chip2850", " CHECK SIGNAL  SURE ahd format : " + ntcsPal + "  needCheckAhd : " + this.needCheckAhd);
            if (this.needCheckAhd) {
                this.signalCntMax = 8;
            } else {
                this.signalCntMax = 4;
            }
            Log.e("Chip2850", "flushNtscPal result : " + ret + " lisenter : " + this.lisenter + " chipid : " + this.chipId);
            // The lisenter hears only about successful loads, but the frame size is saved either
            // way.
            if (ret && this.lisenter != null) {
                // The listener receives the requested format code, not the code of the table
                // actually chosen. For an unlisted code such as 4, the listener gets 4 while the
                // 720p25 table is loaded.
                this.lisenter.onFlush(this, ntcsPal);
            }
            // The frame size is stored under the requested code as well. Codes with no valid
            // preset size write nothing.
            saveFrameSize(ntcsPal);
            this.isWritting = false;
            return ret;
        }
    }

    /**
     * The pending no-signal reset is cancelled before closing. For channel 3 with an internal DVD,
     * after 150 ms the chip is either reset or its 720p25 table is reloaded.
     */
    @Override
    public void closeVideo() {
        Log.e("Chip2850", "  closeVideo   imagType:" + this.imagType + " chipid : " + this.chipId);
        if (debug()) {
            DeviceManager.getManager().videoChannel(this.chipId, 0, 0);
            return;
        }
        // Removing the pending reset first stops a 6-second no-signal reset that openVideo
        // scheduled from firing after the channel has closed.
        this.H.removeCallbacks(this.resetIfNoSignalRunnable);
        // The channel is captured before super.closeVideo runs, so the channel 3 and needCheckAhd
        // steps below see the channel that was open.
        int channelBeforeClose = this.imagType;
        super.closeVideo();
        if (!this.dvdExternal && channelBeforeClose == 3) {
            // The 150 ms pause runs on the calling thread before the chip is reset or reloaded.
            Utils.sleep(150);
            if (this.resetOnTimeout) {
                Log.e("Chip2850", "  closeVideo   ==================================>>>  reset(); chipid : " + this.chipId);
                reset();
            } else if (shouldCheckAhd(channelBeforeClose)) {
                // For example, closing channel 3 with AHD enabled and an internal DVD loads the
                // code 2 table. That table is initTableNormal when mTypeOrAhd is 0 and
                // initTableTvi720p25 otherwise.
                this.imagFormat = 2;
                flushNtscPal(this.imagFormat);
            }
        }
        // Closing any nonzero channel ends AHD/TVI detecting until the next table load sets it
        // again.
        if (channelBeforeClose != 0) {
            this.needCheckAhd = false;
        }
    }

    public int getImageChannel(int channel) {
        // Unmapped channels return port 0, so openVideo selects no input for them.
        return this.mVideoChannels.get(channel, 0);
    }

    /**
     * Counts consecutive good reads of status register 1 and reports a stable signal once
     * signalCnt reaches signalCntMax. That is 8 reads while the AHD/TVI choice is still being
     * checked, otherwise 4. Any value matching mask 112 also matches mask 96.
     */
    public boolean isSignalStable() {
        if (debug()) {
            return true;
        }
        // Only the low 8 bits are kept, so the mask tests below see just the register byte.
        int value = read(1) & 255;
        // For example, a value of 112 or 127 passes both masks. A value of 96 passes only the 96
        // mask, and 80 passes neither, which counts as a bad read.
        boolean is0x70 = (value & 112) == 112;
        boolean is0x60 = (value & 96) == 96;
        // A bad read right after confirmation (signalCnt == signalCntMax) drops the count
        // straight to 0. Before confirmation it only steps back by one.
        if (!is0x70 && !is0x60) {
            // For example, with signalCntMax 4, a bad read at count 4 gives 0, and a bad read at
            // count 3 gives 2. At count 0 the count stays 0.
            if (this.signalCnt > 0) {
                if (this.signalCnt == this.signalCntMax) {
                    this.signalCnt = 0;
                } else if (this.signalCnt > 0) {
                    this.signalCnt--;
                }
            }
        } else if (this.signalCnt < this.signalCntMax) {
            this.signalCnt++;
            if (this.needCheckAhd) {
                // Bit 2 of status register 1 selects between the AHD and TVI tables. filterFormat
                // holds the current mode until the new bit has been seen three times in a row.
                int currentAhdMode = filterFormat((value >> 2) & 1);
                if (this.mTypeOrAhd != currentAhdMode) {
                    Log.e("Chip2850", " CHECK SIGNAL  SURE old Ahd : " + this.mTypeOrAhd + "  to New AHD: " + currentAhdMode + "  imagType : " + this.imagType + " chipid : " + this.chipId);
                    this.mTypeOrAhd = currentAhdMode;
                    ChannelState cs = this.channelStates.get(this.imagType, new ChannelState());
                    cs.ahdFlag = this.mTypeOrAhd;
                    this.channelStates.put(this.imagType, cs);
                    // A confirmed AHD/TVI change reloads the current format's table, saves the
                    // mode for this channel, and restarts the count at 1 of 4.
                    flushNtscPal(this.imagFormat);
                    this.signalCnt = 1;
                    this.signalCntMax = 4;
                } else if (is0x70) {
                    this.signalCntMax = 4;
                    Log.e("Chip2850", " 111111  CHECK SIGNAL  SURE old Ahd : " + this.mTypeOrAhd + "  to New AHD: " + currentAhdMode + " chipid : " + this.chipId);
                } else if (is0x60) {
                    Log.e("Chip2850", " 222222  CHECK SIGNAL  SURE old Ahd : " + this.mTypeOrAhd + "  to New AHD: " + currentAhdMode + " chipid : " + this.chipId);
                }
            } else {
                // Without AHD checking, the count is clamped so a threshold of 8 left over from
                // earlier cannot keep it above 4.
                this.signalCntMax = 4;
                this.signalCnt = Math.min(this.signalCnt, 4);
            }
        } else if (is0x60 && !is0x70) {
            int i = this.imagFormat;
            // The same rule as flushNtscPal: codes 0, 1 and 13 turn AHD checking off, and every
            // other code turns it on.
            this.needCheckAhd = (i == 13 || i == 0 || i == 1) ? false : true;
            this.signalCntMax = this.needCheckAhd ? 8 : 4;
            Log.e("Chip2850", " CHECK SIGNAL  SURE  is0x60:" + is0x60 + " ahd imagFormat : " + this.imagFormat + "  needCheckAhd : " + this.needCheckAhd);
        }
        if (this.checkTimer.unlock(500)) {
            this.checkTimer.reset();
            Log.e("Chip2850", "  imageSignal()  SURE : imagType :  " + this.imagType + " last  imagFormat :  " + this.imagFormat + " tmp sSignalOn : " + this.tmpSignalOn + " checkCnt : " + this.signalCnt + String.format("    0x01 REG : %03X   0x03 REG : %03X", new Object[]{Integer.valueOf(value), Integer.valueOf(read(3))}) + " chipid : " + this.chipId);
        }
        // The return value is true only once enough good reads have built up. A single bad read
        // after confirmation resets the count to 0.
        return this.signalCnt >= this.signalCntMax;
    }

    /**
     * Selects the chip input for a channel through onInit's mapping: ports 1..4 become inputs
     * 0..3, so channel 3 → port 4 → input 3. Channel 0 (port 0) selects no input. Reopening the
     * current channel only re-sends the cached video state.
     */
    @Override
    public synchronized void openVideo(int channel) {
        // With the bus marked invalid, nothing happens at all, not even the cached state re-send
        // at the end.
        if (this.i2cInvalid) {
            return;
        }
        // In debug mode only the channel is reported, unless the reverse input is current.
        if (debug() && !currentIsReverseId()) {
            videoChannel(channel, 1);
            return;
        }
        // The switch runs only for a different channel and only when the reverse input is not
        // current. While currentIsReverseId() holds, any call falls through to the state re-send
        // below.
        if (this.imagType != channel && !currentIsReverseId()) {
            // super.openVideo runs before the input register is written.
            super.openVideo(channel);
            int videoPort = getImageChannel(channel);
            // -1 stands for ports outside 1 to 4, such as channel 0 or an unmapped channel. In
            // that case no input is written and imagType is not set here.
            int vChannel = -1;
            if (videoPort == 1) {
                vChannel = 0;
            } else if (videoPort == 2) {
                vChannel = 1;
            } else if (videoPort == 3) {
                vChannel = 2;
            } else if (videoPort == 4) {
                vChannel = 3;
            }
            Log.e("Signal", "   ==========>> openVideo   " + "chipId : " + this.chipId + " to Channel: " + channel + " videoPort: " + videoPort + " vChannel :" + vChannel);
            if (vChannel != -1) {
                int cnt = 0;
                // select the input and read it back, up to six attempts
                while (true) {
                    int ret = write(this.regModeVideo, vChannel);
                    Utils.sleep(5);
                    int result = read(this.regModeVideo);
                    StringBuilder sb = new StringBuilder();
                    sb.append("   channel :  ");
                    sb.append(channel);
                    sb.append("  vChannel :  ");
                    sb.append(vChannel);
                    sb.append("  result:");
                    sb.append(result);
                    sb.append(" chipid : ");
                    sb.append(this.chipId);
                    sb.append(" ret :");
                    sb.append(ret);
                    sb.append(" cnt = ");
                    sb.append(cnt);
                    Log.e("Chip2850", sb.toString());
                    // An extra 20 ms follows any mismatched readback. The loop stops after the
                    // sixth write (cnt reaching 5) even if the readback never matched, and
                    // imagType is updated in either case.
                    if (result != vChannel) {
                        Utils.sleep(20);
                    }
                    if (cnt >= 5 || result == vChannel) {
                        break;
                    }
                    cnt++;
                }
                this.imagType = channel;
                ChannelState cs = this.channelStates.get(channel, new ChannelState());
                // Restores the format last recorded for this channel. For formats other than 0, 1
                // and 13 its saved AHD/TVI choice is restored too, before the table loads.
                if (cs.format != -1 && cs.format != this.imagFormat) {
                    if (!(cs.format == 13 || cs.format == 0 || cs.format == 1)) {
                        int i = this.mTypeOrAhd;
                        int i2 = cs.ahdFlag;
                        if (i != i2) {
                            this.mTypeOrAhd = i2;
                        }
                    }
                    StringBuilder sb2 = new StringBuilder();
                    sb2.append("   channel :  ");
                    sb2.append(channel);
                    sb2.append(" Last imagFormat :  ");
                    sb2.append(cs.format);
                    sb2.append(" chipid : ");
                    sb2.append(this.chipId);
                    Log.e("Chip2850", sb2.toString());
                    // The table is loaded before imagFormat is updated, so during the load
                    // imagFormat still holds the previous format.
                    flushNtscPal(cs.format);
                    this.imagFormat = cs.format;
                    // flushNtscPal sets the threshold to 8 for AHD/TVI formats. Forcing it to 4
                    // afterwards lets a restored channel report stable after 4 good reads.
                    this.signalCntMax = 4;
                }
            }
            // If no signal is confirmed within 6000 ms, the chip is reset.
            if (currentIsReverseId()) {
                // The old callback is removed before posting, so only one reset is ever pending
                // and each open restarts the 6000 ms wait.
                this.H.removeCallbacks(this.resetIfNoSignalRunnable);
                this.H.postDelayed(this.resetIfNoSignalRunnable, 6000);
            }
            return;
        }
        // Re-publishes the cached format (update code 70) and signal state (update code 69) for
        // this device's videoId without touching the chip.
        HandlerMain.update(70, pack(ntscPal, videoId));
        HandlerMain.update(69, pack(sSignalOn, videoId));
        Log.e("Signal", "   ==========>> signalNtscPal   " + "chipId : " + this.chipId + " videoId: " + videoId + " ntscPal: " + ntscPal);
        Log.e("Signal", "   ==========>> sSignalOn   " + "chipId : " + this.chipId + " videoId: " + videoId + " sSignalOn: " + sSignalOn);
    }

    /**
     * Registers 254 and 255 are expected to read back 40 or 80, the values the TVI 1080p25 table
     * writes there. Three mismatched checks in a row reset the chip, and reset clears the count.
     * Checks are skipped while another process holds the bus.
     */
    public void checkIicErrors() {
        // The whole check is skipped while another process holds the bus, so those periods neither
        // raise nor clear the error count.
        if (SystemProperties.getInt("sys.fyt.cvbs.iic.busy", -1) != 1) {
            int val254 = read(254);
            int val255 = read(255);
            Log.e("Chip2850", String.format("    =====     iicerrorcheck   0xFE : %03X,  0xFF : %03X", new Object[]{Integer.valueOf(val254), Integer.valueOf(val255)}));
            // Either register alone returning its expected value counts as a pass.
            if (val254 == 40 || val255 == 80) {
                this.iicErrorCount = 0;
            } else {
                this.iicErrorCount++;
                if (this.iicErrorCount >= 3) {
                    reset();
                }
            }
        }
    }

    /**
     * Only channel 3 is treated this way, and not when AHD is disabled or the DVD is external.
     */
    public boolean shouldCheckAhd(int channel) {
        // For example, channel 3 returns true only when both flags are false, and channel 2 always
        // returns false.
        return !this.ahdDisabled && !this.dvdExternal && channel == 3;
    }

    /**
     * Only CVBS formats 0 and 1 set the property to "1". Chip 1 uses the first property and every
     * other chip the "_2" one. The property is written only when its value changes.
     */
    public void setNeedDeinterlace(int ntcsPal) {
        String newVal;
        String prop;
        // For example, format 1 gives "1", while 7 or -1 gives "0".
        if (ntcsPal == 0 || ntcsPal == 1) {
            newVal = "1";
        } else {
            newVal = "0";
        }
        if (this.chipId == 1) {
            prop = "sys.fyt.cvbs.needdeinterlace";
        } else {
            prop = "sys.fyt.cvbs_2.needdeinterlace";
        }
        String currentVal = Utils.getPropForString(prop, "");
        // Comparing against the current value avoids rewriting the property on every poll, since
        // checkSignal calls this method each time a signal is present.
        if (!currentVal.equals(newVal)) {
            Utils.writeSystemProperties(prop, newVal);
            Log.e("Chip2850", "************ ===============needdeinterlace  " + "ntcsPal : " + ntcsPal + " key : " + prop + "  value: " + newVal + " chipid : " + this.chipId);
        }
    }

    /**
     * Maps the low 3 bits of status register 3 to a format code: 0→5, 1→4, 2→7, 3→6, 4→3, 5→2. A
     * value of 6 becomes CVBS NTSC (0) or PAL (1) from bit 2 of status register 1, and 7 leaves
     * -1.
     */
    public int readImagFormat() {
        if (debug()) {
            return this.imagFormat;
        }
        int format = -1;
        // Only the low 3 bits of status register 3 choose the format. Register 1 is read on every
        // call but used only when those bits equal 6.
        int chipFormat = read(3) & 7;
        int ahdState = (read(1) >> 2) & 1;
        if (chipFormat != 6) {
            switch (chipFormat) {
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
            }
        } else {
            // Bit 2 of register 1 clear gives NTSC (0), and set gives PAL (1).
            format = ahdState == 0 ? 0 : 1;
        }
        return ntscPalCheck(format);
    }

    /**
     * Only in camera mode 13 or above, and only for formats with a valid preset size, the width
     * and height go into properties prefixed with the device name.
     */
    public final void saveFrameSize(int format) {
        if (HandlerChip.fromChip(13)) {
            ImageDevice2.Size result = mVideoSizes.get(format);
            if (result != null && result.isValid()) {
                // The property keys are this prefix followed by "a.w" and "a.h".
                String nameSuffix = propertyPrefix();
                Utils.writeSystemProperties(nameSuffix + "a.w", "" + result.width);
                Utils.writeSystemProperties(nameSuffix + "a.h", "" + result.height);
            }
        }
    }

    /**
     * Values are masked to 8 bits. Each write first waits for the shared bus and page 0, and
     * isWritting keeps signal polling off the bus meanwhile.
     */
    @Override
    public void videoImageSet(int channel, int brightness, int color, int contrast) {
        synchronized (i2c) {
            if (!debug()) {
                if (!this.i2cInvalid) {
                    this.isWritting = true;
                    long start = SystemClock.elapsedRealtime();
                    // Each wait can take up to about 190 ms. In the worst case the three writes
                    // hold the i2c lock for over a second, and checkSignal's register block waits
                    // for that lock.
                    waitIicIdle();
                    waitPageIdle();
                    write(this.regBrightness, brightness & 255);
                    waitIicIdle();
                    waitPageIdle();
                    write(this.regContrast, contrast & 255);
                    waitIicIdle();
                    waitPageIdle();
                    write(this.regColor, color & 255);
                    // isWritting is cleared as soon as the last write finishes, before the log
                    // line is built.
                    this.isWritting = false;
                    StringBuilder sb = new StringBuilder();
                    sb.append(String.format("brightness = %d  , color = %d, contrast = %d   time = %d", new Object[]{Integer.valueOf(brightness), Integer.valueOf(color), Integer.valueOf(contrast), Long.valueOf(SystemClock.elapsedRealtime() - start)}));
                    sb.append(" ");
                    sb.append("chipid : ");
                    sb.append(this.chipId);
                    Log.e("Chip2850", sb.toString());
                }
            }
        }
    }

    /**
     * Bit 7 of status register 1 clear means a signal is present. While the bus is busy the cached
     * value is returned, and the AHD-checked channel always counts as on.
     */
    public boolean updateSignal() {
        // While the bus is busy, the cached value is returned without reading or writing anything.
        if (Utils.getPropForInt("sys.fyt.cvbs.iic.busy", -1) == 1) {
            return this.tmpSignalOn;
        }
        // On the channel that shouldCheckAhd selects, register 1 is never read for the signal bit,
        // and register 42 is never updated.
        if (debug() || shouldCheckAhd(this.imagType)) {
            this.tmpSignalOn = true;
            return true;
        }
        int value = read(1);
        // For example, a value of 128 means no signal, and 0 or 127 means a signal is present.
        boolean on = ((value >> 7) & 1) == 0;
        // Register 42 is written only when the signal bit changes, not on every poll.
        if (this.tmpSignalOn != on) {
            this.tmpSignalOn = on;
            this.signalLevel = on ? 48 : 56;
            this.signalChangeRunnable.run();
            Log.e("Chip2850", "sSignalOn    =   " + this.tmpSignalOn + String.format("    0x01 REG : %03X", new Object[]{Integer.valueOf(value)}) + "  imagType  = " + this.imagType + "  imagFormat :  " + this.imagFormat + "    hasSingnal:  " + on + " chipid : " + this.chipId);
        }
        return this.tmpSignalOn;
    }

    /**
     * Debounces a raw value. The first sighting records it as candidate with counter 1, and the
     * third consecutive sighting returns it and clears the counter. Until then the current mTypeOrAhd
     * is returned.
     */
    public int filterFormat(int raw) {
        int filtered;
        // raw is compared with imagFormat, not with mTypeOrAhd. For example, with imagFormat 7 and
        // mTypeOrAhd 0, raw 1 seen three times returns 0, then 0, then 1, and the counter is
        // cleared on the third call. A different raw value in between restarts the counter at 1.
        if (this.imagFormat != raw) {
            if (raw == this.lastCandidate) {
                this.formatCounter++;
                if (this.formatCounter < 3) {
                    filtered = this.mTypeOrAhd;
                } else {
                    this.formatCounter = 0;
                    filtered = raw;
                }
            } else {
                this.formatCounter = 1;
                this.lastCandidate = raw;
                filtered = this.mTypeOrAhd;
            }
        } else {
            // When raw equals imagFormat, raw is returned at once and lastCandidate is set to 0,
            // while formatCounter keeps its value.
            this.lastCandidate = 0;
            filtered = raw;
        }
        return filtered;
    }

    @Override
    public void addVideoId(int channel) {
        super.addVideoId(channel);
        // Only on chip id 2 does adding channel 15 also make it the reverse input. syncReserving
        // and setReadyToReversing then treat that channel specially.
        if (channel == 15 && DataChip.getChipId() == 2) {
            this.reverseId = channel;
        }
    }

    /**
     * Returns 1 only when tables are loaded, mTypeOrAhd is not -1, and a signal is seen. While
     * isWritting is true no registers are touched and the cached tmpSignalOn is used.
     */
    @Override
    public int checkSignal() {
        // With no table loaded, the method returns 0 at once, and no health check is posted.
        if (!this.loaded) {
            return 0;
        }
        int flagOn = 0;
        if (!debug() && this.H != null) {
            // The health check is only posted here. It runs later on H's thread and takes the i2c
            // lock separately from this call.
            this.H.post(this.signalCheckRunnable);
        }
        // While isWritting is true, the flag falls back to the raw cached signal bit instead of
        // the debounced result.
        boolean imageSignal = this.tmpSignalOn;
        if (!this.isWritting) {
            int imageFormat = -1;
            // Worked out once before the lock is taken, so the stability choice and the forced
            // format 13 both use the same channel decision.
            boolean isAhd = shouldCheckAhd(this.imagType);
            synchronized (this.i2c) {
                // Status reads assume page 0, which a table load or image adjustment may have left
                // changed.
                write(this.regModeChannel, 0);
                updateSignal();
                // On the AHD-checked channel the signal is taken as present without debouncing,
                // and its format is forced to 13.
                if (!isAhd) {
                    imageSignal = isSignalStable();
                } else {
                    imageSignal = isAhd;
                }
                if (this.tmpSignalOn) {
                    // The format is read only while the raw signal bit is on. Otherwise it stays
                    // -1 and no table is changed.
                    imageFormat = isAhd ? 13 : readImagFormat();
                }
            }
            if (this.tmpSignalOn) {
                // Called with -1 as well, which writes "0" when the property differs.
                setNeedDeinterlace(imageFormat);
                // A newly detected format is saved per channel, except for channel 0, so openVideo
                // can restore it, and its table is loaded at once.
                if (!(imageFormat == -1 || this.imagFormat == imageFormat)) {
                    this.imagFormat = imageFormat;
                    // Channel 0 still gets the new table loaded, but its format is never stored
                    // for openVideo to restore.
                    if (this.imagType != 0) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(" record  channel :  ");
                        sb.append(this.imagType);
                        sb.append(" TO  imagFormat :  ");
                        sb.append(this.imagFormat);
                        sb.append(" ");
                        sb.append("chipid : ");
                        sb.append(this.chipId);
                        Log.e("Chip2850", sb.toString());
                        ChannelState cs = this.channelStates.get(this.imagType, new ChannelState());
                        cs.format = this.imagFormat;
                        this.channelStates.put(this.imagType, cs);
                    }
                    StringBuilder sb2 = new StringBuilder();
                    sb2.append("  CHECK SIGNAL  SURE : imagType :  ");
                    sb2.append(this.imagType);
                    sb2.append(" last     imagFormat :  ");
                    sb2.append(this.imagFormat);
                    sb2.append("   imagFormat:");
                    sb2.append(imageFormat);
                    sb2.append(" sSignalOn : ");
                    sb2.append(this.tmpSignalOn);
                    sb2.append("     imageSignal  : ");
                    sb2.append(imageSignal);
                    sb2.append(" ");
                    sb2.append("chipid : ");
                    sb2.append(this.chipId);
                    Log.e("Chip2850", sb2.toString());
                    // The table is loaded after the i2c block is left. flushNtscPal takes the lock
                    // itself, so other threads can use the bus between the status reads and the
                    // load.
                    flushNtscPal(imageFormat);
                }
            }
        }
        // A debounced signal is not enough on its own. mTypeOrAhd being -1 forces the result to 0.
        if (this.mTypeOrAhd != -1 && imageSignal) {
            flagOn = 1;
        }
        // A signal on the current channel cancels the 6-second reset that openVideo scheduled.
        if (currentIsReverseId() && flagOn != 0) {
            this.H.removeCallbacks(this.resetIfNoSignalRunnable);
        }
        return flagOn;
    }

    /**
     * Maps channels to video ports. Channels 3 and 4 use ports 4 and 3, and channel 0 uses port 0,
     * which openVideo does not select.
     */
    @Override
    public void defChannel() {
        // Together with openVideo's port-to-input mapping, channels 5, 6 and 8 select input 1,
        // channel 7 selects input 2, and channel 9 selects input 0.
        setImageChannel(0, 0);
        setImageChannel(1, 1);
        setImageChannel(2, 2);
        setImageChannel(3, 4);
        setImageChannel(4, 3);
        setImageChannel(5, 2);
        setImageChannel(6, 2);
        setImageChannel(7, 3);
        setImageChannel(8, 2);
        setImageChannel(9, 1);
    }

    /**
     * imagFormat is set back to 2, so a reset always loads the 720p25 table, AHD or TVI by
     * mTypeOrAhd. loaded reflects only whether that load succeeded.
     */
    @Override
    public void flushParams() {
        if (!debug()) {
            // Checking is stopped first so the polling loop does not read status while the chip is
            // being reprogrammed. This method does not restart checking itself.
            stopCheck();
            this.imagFormat = 2;
            Log.e("Chip2850", "==============================>> flushParams : chipid : " + this.chipId);
            Log.e("Chip2850", " ========>>  flushParams last   imagFormat =  " + this.imagFormat + " chipid : " + this.chipId);
            synchronized (this.i2c) {
                // Register 16 is written in page 8, 136 and then 8 after 20 ms, both before and
                // after the table load. The page is returned to 0 afterwards.
                if (!debug()) {
                    this.isWritting = true;
                    write(this.regModeChannel, 8);
                    write(this.regBrightness, 136);
                    Utils.sleep(20);
                    write(this.regBrightness, 8);
                    write(this.regModeChannel, 0);
                    this.isWritting = false;
                }
            }
            // loaded is replaced by the result of this one load, so a failed write leaves the chip
            // marked as not loaded.
            setLoaded(flushNtscPal(this.imagFormat));
            synchronized (this.i2c) {
                if (!debug()) {
                    this.isWritting = true;
                    write(this.regModeChannel, 8);
                    write(this.regBrightness, 136);
                    Utils.sleep(20);
                    write(this.regBrightness, 8);
                    write(this.regModeChannel, 0);
                    this.isWritting = false;
                }
            }
            Log.e("Chip2850", " ========>>  flushParams last   imagFormat =  " + this.imagFormat + " loaded:" + this.loaded + " chipid : " + this.chipId);
        }
    }

    /**
     * Each table is a flat list of register/value pairs written in order; a trailing odd element
     * is ignored, so a 5-entry array writes 2 pairs. Null or fewer than 2 entries throws instead
     * of writing nothing.
     */
    @Override
    public boolean flushParams(int[] values) {
        if (values == null || values.length < 2) {
            throw new RuntimeException("flushParams  data is NULL  or  data  size < 2 !!!! ");
        }
        Log.e("Chip2850", "flushParams =============>> i2cInvalid : " + this.i2cInvalid + "  " + "Chip id : " + this.chipId);
        if (this.i2cInvalid) {
            return false;
        }
        // The bus-busy wait runs once for the whole table, not before each pair.
        waitIicIdle();
        int regPage = -1;
        // Integer division drops an odd trailing element.
        int length = values.length / 2;
        Log.e("Chip2850", "flushParams  START  data  length = " + values.length);
        boolean ok = true;
        for (int i = 0; i < length; i++) {
            int index = i * 2;
            int reg = values[index + 0];
            int val = values[index + 1];
            // A write to register 64 (regModeChannel) switches the page for the pairs that follow.
            // regPage starts at -1, so no pair is filtered until the table first selects a page.
            if (reg == this.regModeChannel) {
                regPage = val;
            }
            // on page 0 the picture adjustment and input select registers are left untouched
            if (regPage != 0 || (reg != this.regBrightness && reg != this.regColor && reg != this.regContrast && reg != this.regModeVideo)) {
                int ret = write(reg, val);
                // A negative return from write counts as failure. Skipped pairs keep the previous
                // result, which is true until the first failed write.
                ok = ret >= 0;
                Log.e("Chip2850", String.format("[ %02X,  %02X]", new Object[]{Integer.valueOf(reg), Integer.valueOf(val)}) + "  result : " + ok + " ret : " + ret + " chipid : " + this.chipId);
            }
            // Loading stops at the first failed write, and that failure becomes the method's
            // result.
            if (!ok) {
                break;
            }
        }
        Log.e("Chip2850", "flushParams  END  data  length = " + values.length + " result:" + ok + " chipid : " + this.chipId);
        return ok;
    }

    /**
     * format -1 means no format has been recorded for the channel yet.
     */
    public class ChannelState {
        public int format = -1;
        /**
         * 0 equals mTypeOrAhd's AHD value, so a channel whose AHD/TVI mode was never changed
         * restores the AHD tables.
         */
        public int ahdFlag = 0;
    }
}

package app.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.input.InputManager;
import android.os.SystemProperties;
import android.util.Log;
import android.view.InputEvent;
import android.view.KeyEvent;

import app.core.SystemServices;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

import reflect.ReflectMethod;

public class SystemUtil {
    /**
     * Takes the low 8 bits of each argument, b0 most significant: pack4(1,2,3,4) = 0x01020304.
     */
    public static int pack4(int b0, int b1, int b2, int b3) {
        return ((b0 & 255) << 24) | ((b1 & 255) << 16) | ((b2 & 255) << 8) | (b3 & 255);
    }

    /**
     * Index 0 is the least significant byte: getByteAt(0x01020304, 0) = 4.
     */
    public static int getByteAt(int value, int index) {
        return (value >> (index * 8) ) & 255;
    }

    public static int pack3(int b0, int b1, int b2) {
        return ((b0 & 255) << 16) | ((b1 & 255) << 8) | (b2 & 255);
    }

    /**
     * pack2(0x12, 0x34) = 0x1234.
     */
    public static int pack2(int major, int minor) {
        return (((major & 255) << 8) | (minor & 255));
    }

    /**
     * logBase(8, 2) = 3, within floating-point error. Base 1 divides by zero.
     */
    public static double logBase(double value, double base) {
        return Math.log(value) / Math.log(base);
    }

    /**
     * On a JSONException, returns the entries put so far.
     */
    public static JSONArray toJsonArray(int[] values) {
        JSONArray jsonArray = new JSONArray();
        int i = 0;
        while (i < values.length) {
            try {
                int i2 = i;
                i++;
                jsonArray.put(i2, values[i2]);
            } catch (JSONException e) {
                e.printStackTrace();
                return jsonArray;
            }
        }
        return jsonArray;
    }

    public static JSONArray listToJsonArray(List<String> list) {
        JSONArray jsonArray = new JSONArray();
        int i = 0;
        while (i < list.size()) {
            try {
                int i2 = i;
                i++;
                jsonArray.put(i2, list.get(i2));
            } catch (JSONException e) {
                e.printStackTrace();
                return jsonArray;
            }
        }
        return jsonArray;
    }

    public static void setSystemProperty(String key, String value) {
        ReflectUtil.invokeStatic("android.os.SystemProperties", "set", key, value);
    }

    public static boolean getBooleanProperty(String key, boolean defaultValue) {
        return SystemProperties.getBoolean(key, defaultValue);
    }

    public static int getIntProperty(String key, int defaultValue) {
        return SystemProperties.getInt(key, defaultValue);
    }

    public static long getLongProperty(String key, long defaultValue) {
        return SystemProperties.getLong(key, defaultValue);
    }

    public static String getStringProperty(String key, String defaultValue) {
        return (String) ReflectUtil.invokeStatic("android.os.SystemProperties", "get", key, defaultValue);
    }

    /**
     * Java already zero-fills new arrays. A negative length throws NegativeArraySizeException.
     */
    public static int[] newZeroArray(int length) {
        int[] ret = new int[length];
        for (int i = 0; i < length; i++) {
            ret[i] = 0;
        }
        return ret;
    }

    /**
     * Unlike newZeroArray, a length of 0 is rejected.
     */
    public static int[] filledArray(int length, int value) {
        if (length <= 0) {
            throw new IllegalArgumentException("len of array is 0 or < 0!!");
        }
        int[] result = new int[length];
        for (int i = 0; i < length; i++) {
            result[i] = value;
        }
        return result;
    }

    /**
     * Returns "" when the package is not installed.
     */
    public static String getAppLabel(String packageName) {
        try {
            return (String) SystemServices.getPackageManager().getApplicationInfo(packageName, 0).loadLabel(SystemServices.getPackageManager());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static byte[] toBytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) (values[i] & 255);
        }
        return result;
    }

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * Empty counts as null, so two empty strings are not equal.
     */
    public static boolean equalsNonNull(String a, String b) {
        if (isNullOrEmpty(a) || isNullOrEmpty(b)) {
            return false;
        }
        return a.equals(b);
    }

    public static boolean hasIndex(float[] array, int index) {
        return array != null && index >= 0 && array.length > index;
    }

    public static boolean hasIndex(int[] array, int index) {
        return array != null && index >= 0 && array.length > index;
    }

    public static boolean hasIndex(byte[] array, int index) {
        return array != null && index >= 0 && array.length > index;
    }

    public static <T> boolean hasIndex(T[] array, int index) {
        return array != null && index >= 0 && array.length > index;
    }

    public static int[] bytesToUnsignedInts(byte... bytes) {
        int[] result = new int[bytes.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = bytes[i] & 255;
        }
        return result;
    }

    public static String[] bytesToHex(byte... data) {
        return intsToHex(bytesToUnsignedInts(data));
    }

    /**
     * Null or empty input returns null, not an empty array. Two uppercase hex digits minimum: 255
     * gives "FF", 256 gives "100".
     */
    public static String[] intsToHex(int... values) {
        int count = values == null ? 0 : values.length;
        if (count <= 0) {
            return null;
        }
        String[] result = new String[count];
        for (int i = 0; i < count; i++) {
            result[i] = String.format("%02X", Integer.valueOf(values[i]));
        }
        return result;
    }

    /**
     * An interrupt is logged and ends the sleep early.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * On bad JSON, returns whatever was parsed so far. The result may be empty but is never null.
     */
    public static ArrayList<String> parseStringList(String json) {
        ArrayList<String> result = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                result.add(array.getString(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null when the text is not a JSON array. A non-integer element leaves the rest as 0.
     */
    public static int[] parseIntArray(String json) {
        int[] result = null;
        try {
            JSONArray array = new JSONArray(json);
            result = new int[array.length()];
            for (int i = 0; i < result.length; i++) {
                result[i] = array.getInt(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Slot 0 is always 255 and the rest are shifted: ({9,1,2}, 3) gives {255,4,5}. Null or empty
     * input returns null.
     */
    public static int[] shiftValues(int[] values, int offset) {
        if (values == null || values.length == 0) {
            return null;
        }
        int[] result = new int[values.length];
        result[0] = 255;
        for (int i = 1; i < values.length; i++) {
            result[i] = values[i] + offset;
        }
        return result;
    }

    /**
     * Reads comma-separated hex tokens: "0A, 1f" gives {10, 31}.
     */
    public static int[] readIntArrayResource(Context context, int resourceId, int length) {
        InputStream is = context.getResources().openRawResource(resourceId);
        InputStreamReader reader = new InputStreamReader(is);
        int[] result = null;
        try {
            char[] buffer = new char[is.available()];
            reader.read(buffer);
            String content = new String(buffer);
            // Newlines, tabs, carriage returns and spaces are removed before splitting on commas.
            String[] parts = Pattern.compile("\n|\t|\r").matcher(content).replaceAll("").trim().replace(" ", "").split(",");
            result = new int[parts.length];
            for (int i = 0; i < result.length; i++) {
                try {
                    result[i] = Integer.parseInt(parts[i], 16);
                } catch (Exception e) {
                    // entries that are not hex stay 0
                }
            }
        } catch (Exception e5) {
            // a failed read leaves the result null
        } finally {
            try {
                reader.close();
            } catch (Exception e4) {
                e4.printStackTrace();
            }
        }
        Log.e("test", " data Len = " + result.length);
        return result;
    }

    /**
     * mode is passed to injectInputEvent as its injection mode.
     */
    public static void injectKeyEvent(KeyEvent keyEvent, int mode) {
        InputManager manager = (InputManager) new ReflectMethod("getInstance")
                .withClass(InputManager.class).invoke();
        new ReflectMethod("injectInputEvent")
                .withTarget(manager)
                .withParamTypes(InputEvent.class, Integer.TYPE)
                .withParams(keyEvent, mode).invoke();
    }

    /**
     * Logs each frame of the current thread's stack as file:method:(line).
     */
    public static void logStackTrace(String method) {
        Map<Thread, StackTraceElement[]> stacks = Thread.getAllStackTraces();
        StackTraceElement[] stackArray = stacks.get(Thread.currentThread());
        Log.e("TraceLog", "========>>>> called method :" + method);
        for (StackTraceElement entry : stackArray) {
            String str = entry.getFileName() + ":" + entry.getMethodName() + ":(" + entry.getLineNumber() + ")";
            Log.e("TraceLog", "========>>>>" + new StringBuffer().append(str).append("\n").toString());
        }
    }
}

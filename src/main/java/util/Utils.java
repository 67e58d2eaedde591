package util;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.SystemProperties;
import android.util.Log;
import android.view.InputEvent;
import android.view.KeyEvent;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

import qin.reflex.ReflexMethod;

/**
 * Utils功能类
 *
 */

public class Utils {

    public static int byteIndex(int src, int index) {
        // Returns byte index counted from the low end: byteIndex(0x12345678, 1) is 0x56.
        return (src >> (index * 8)) & 0xFF;
    }

    /**
     * 用两个字节构造一个16位宽的整数
     *
     * @param h 高8位
     * @param l 低8位
     * @return 16位宽的整数，有效意义不改变
     */
    public static int make16Int(int h, int l) {
        // Only the low 8 bits of each argument count: make16Int(0x1FF, 0x02) is 0xFF02.
        return ((h & 0xFF) << 8) | (l & 0xFF);
    }

    /**
     * 用三个字节构造一个24位宽的整数
     *
     * @param h 高8位
     * @param m 中8位
     * @param l 低8位
     * @return 24位宽的整数，有效意义不改变
     */
    public static int make24Int(int h, int m, int l) {
        return ((h & 0xFF) << 16) | ((m & 0xFF) << 8) | (l & 0xFF);
    }

    /**
     * 用4个字节构造一个32位宽的整数
     *
     * @param H8   高8位
     * @param MH8  中高8位
     * @param ML8  中低8位
     * @param L8   低8位
     * @return     32位宽的整数，有效意义不改变
     */
    public static int make32Int(int H8, int MH8, int ML8, int L8) {
        // A high byte of 0x80 or more gives a negative int.
        return ((H8 & 0xFF) << 24) | ((MH8 & 0xFF) << 16) |
                ((ML8 & 0xFF) << 8) | (L8 & 0xFF);
    }

    public static int[] array(int len) {
        int[] array = new int[len];
        for (int i = 0; i < len; i++) {
            array[i] = 0;
        }
        return array;
    }

    public static String ints2utf8(int [] data) {
        return bytes2utf8(ints2Bytes(data));
    }
    public static String bytes2utf8(byte[] data) {
        return bytes2str(data,"utf-8");
    }

    public static String bytes2str(byte[] data,String charsetName) {
        String result = "";
        try {
            // An unsupported charset name yields an empty string, not an exception.
            result = new String(data,charsetName);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static byte[] ints2Bytes(int... ints) {
        int len = ints.length;
        byte[] bts = new byte[len];
        for (int i = 0; i < len; i++) {
            // Only the low 8 bits are kept, so 300 becomes 44 and 255 becomes -1 as a byte.
            bts[i] = (byte) (ints[i] & 0xff);
        }
        return bts;
    }

    public static int[] bytes2Ints(byte... bytes) {
        int len = bytes.length;
        int[] ints = new int[len];
        for (int i = 0; i < len; i++) {
            // 转为无符号值，负数时相当于 bytes[i] + 256
            ints[i] = bytes[i] & 0xff;
        }
        return ints;
    }

    public static String[] bytes2Hex(byte... bytes) {
        return ints2Hex(bytes2Ints(bytes));
    }

    public static String[] ints2Hex(int... ints) {
        int len = ints == null ? 0 : ints.length;
        if (len > 0) {
            String[] strs = new String[len];
            for (int i = 0; i < len; i++) {
                // No zero padding: 10 gives "A", not "0A".
                strs[i] = Integer.toHexString(ints[i]).toUpperCase();
            }
            return strs;
        }
        // Null or empty input gives null, not an empty array.
        return null;
    }

    public static boolean isEmptyStr(String src) {
        return src == null || src.isEmpty();
    }

    /**
     * 创建一个int数组,并指定默认默认
     * @param len   数组长度
     * @param def   默认值
     * @return      填充了默认值的数组
     * @throws IllegalArgumentException if len <= 0
     */
    public static int[] ints(int len, int def) {
        if (len <= 0) throw new IllegalArgumentException("len of array is 0 or < 0!!");
        int[] result = new int[len];
        for (int i = 0; i < len; i++) {
            result[i] = def;
        }
        return result;
    }

    public static String[] strs(int len, String def) {
        if (len <= 0) throw new IllegalArgumentException("len of array is 0 or < 0!!");
        String[] result = new String[len];
        for (int i = 0; i < len; i++) {
            result[i] = def;
        }
        return result;
    }

    public static JSONArray intArrayToJson(int[] array) {
        JSONArray json = new JSONArray();
        try {
            // A null array throws NullPointerException, since only JSONException is caught.
            for (int i = 0; i < array.length; i++) {
                json.put(i, array[i]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static <T> boolean checkIndex(T[] array, int index) {
        return array != null && index >= 0 && array.length > index;
    }

    public static boolean checkIndex(byte[] bts, int index) {
        return bts != null && index >= 0 && bts.length > index;
    }

    public static boolean checkIndex(int[] ints, int index) {
        return ints != null && index >= 0 && ints.length > index;
    }

    public static boolean checkIndex(float[] floats, int index) {
        return floats != null && index >= 0 && floats.length > index;
    }

    /****************************************系统属性读写 *************************************************/
    public static void writeSystemProperties(String key, String value) {
        try {
            ReflexMethod getMethod =
                    new ReflexMethod("set");
            // android.os.SystemProperties is not public API, so it is reached by reflection; a
            // missing class is only printed.
            getMethod.setupClass(Class.forName("android.os.SystemProperties"))
                    .params(key, value).call();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static String getPropForString(String key, String def) {
        String result = null;
        try {
            ReflexMethod getMethod =
                    new ReflexMethod("get");
            result = getMethod.setupClass(Class.forName("android.os.SystemProperties"))
                    .params(key, def).call();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // Falls back to def when the call returns null.
        return result != null ? result : def;
    }

    public static int getPropForInt(String key, int def) {
        Integer result = null;
        try {
            ReflexMethod getMethod =
                    new ReflexMethod("getInt");
            result = getMethod.setupClass(Class.forName("android.os.SystemProperties"))
                    .params(key, def).call();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return result != null ? result : def;
    }

    public static boolean getPropForBoolean(String key, boolean def) {
        Boolean result = null;
        try {
            ReflexMethod getMethod =
                    new ReflexMethod("getBoolean");
            result = getMethod.setupClass(Class.forName("android.os.SystemProperties"))
                    .params(key, def).call();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // A null result gives false, not def.
        return result == null ? false : result;
    }

    public static long getPropForLong(String key, long defaultValue) {
        return SystemProperties.getLong(key, defaultValue);
    }

    public static double log(double value, double base) {
        return Math.log(value) / Math.log(base);
    }

    public static void sleep(long millins) {
        try {
            // An interrupt ends the sleep early, and the thread's interrupt status is not
            // restored.
            Thread.sleep(millins);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static  int[] stringToInts(String array) {
        int[] results = null;
        try {
            JSONArray jsonArray = new JSONArray(array);
            int len = jsonArray.length();
            results = new int[len];
            for (int i = 0; i < len; i++) {
                results[i] = jsonArray.getInt(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stays null when the string is not a JSON array or an element is not an int.
        return results;
    }
    public static String[] jsonToStrs(String array) {
        String[] results = null;
        try {
            JSONArray jsonArray = new JSONArray(array);
            int len = jsonArray.length();
            results = new String[len];
            for (int i = 0; i < len; i++) {
                results[i] = jsonArray.getString(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return results;
    }

    public static ArrayList<String> jsonToList(String array) {
        ArrayList<String> results = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(array);
            int len = jsonArray.length();
            for (int i = 0; i < len; i++) {
                results.add(jsonArray.getString(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Never null; a parse error returns whatever was read before it, possibly an empty list.
        return results;
    }

    public static JSONArray listToJson(List<String> array) {
        JSONArray json = new JSONArray();
        try {
            for (int i = 0; i < array.size(); i++) {
                json.put(i, array.get(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static boolean equals(String src, String con) {
        // Two null or empty strings compare as unequal.
        if (isEmptyStr(src) || isEmptyStr(con)) return false;
        return src.equals(con);
    }

    /**
     * Reads a raw resource of comma-separated hex tokens: "0A, 1f" gives {10, 31}. length is not
     * used; the count of tokens decides.
     */
    public static int[] parseIntArray(Context context, int resourceId, int length) {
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
     * mode is passed to InputManager.injectInputEvent as its injection mode.
     */
    public static void sendKeyEvent(KeyEvent keyEvent, int mode) {
        Object manager = Reflection.invokeObj(InputManager.class.getName(), null, "getInstance",
                new Class[0], new Object[0]);
        Reflection.invokeObj(InputManager.class.getName(), manager, "injectInputEvent",
                new Class[]{InputEvent.class, int.class}, new Object[]{keyEvent, mode});
    }

    /**
     * 将当前线程的堆栈打印出来
     */
    public static void methodStrack(String method) {
        Map<Thread, StackTraceElement[]> ts = Thread.getAllStackTraces();

        // The current thread's trace includes the stack-capturing frames and this method at the
        // top.
        StackTraceElement[] ste = ts.get(Thread.currentThread());
        Log.e("Qin","========>>>> called method :" + method);
        for (StackTraceElement t : ste) {
            StringBuffer buffer = new StringBuffer();
            String msg = t.getFileName() + ":" + t.getMethodName() + ":(" + t.getLineNumber() + ")";
            buffer.append(msg);
            buffer.append("\n");
            Log.e("Qin", "========>>>>" + buffer.toString());
        }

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
}

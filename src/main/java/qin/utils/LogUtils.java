package qin.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.HashMap;

public class LogUtils {
    static HashMap<String, Boolean> usedTags = new HashMap<>();
    //是否开启日志打印   默认是不开启的
    static boolean enable = false;
    /**
     * VERBOSE is the lowest level, so by default no level is filtered once enable is true.
     */
    static int logLevel = Log.VERBOSE;
    //精确打印，精确到所有标签
    static boolean smallpox = false;

    public static void setEnable(boolean show) {
        enable = show;
    }

    /**
     * 精确所有标签
     *
     * @param all
     */
    public static void enableAll(boolean all) {
        smallpox = all;
    }

    /**
     * 设置日志前台显示
     *
     * @param show 响应开关的文件
     */
    public static void setShowSwitch(Context context, String show) {
        LogPreview.getInstance(context, show);
    }

    /**
     * 设置日志记录文件输出
     *
     * @param record 响应开关的文件
     */
    public static void setLogRecordSwitch(Context context, String record) {
        File file = new File(record);
        // Recording starts only if the file at this path exists; a missing file leaves the
        // recorder untouched rather than stopping it.
        if (file.exists()){
            //如果配置文件存在则开启日志记录
            LogRecorder.getInstance(context).start();
        }
    }

    /**
     * 注意：设置日志级别后
     * 使用LogUtils工具输出日志的优先级一定需要不低于
     * 给定的日志级别这样的日志才会被打印
     * 比如 ：setLogLevel(3);  Debug级别，那你要使用d、i和e这种不低于debug
     * 优先级的方法输出日志才行
     *
     * @param level
     */
    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void enableTag(String... tag) {
        for (String str : tag) {
            Boolean enable = usedTags.get(str);
            if (enable == null || !enable) {
                usedTags.put(str, true);
            }
        }
    }

    /**
     * Removing the tag makes isEnable see null again, so the tag goes back to being dropped.
     */
    public static void disEnableTag(String... tag) {
        for (String str : tag) {
            if (usedTags.containsKey(str)) {
                usedTags.remove(str);
            }
        }
    }

    public static void e(String Tag, String msg) {
        if (isEnable(Log.ERROR, Tag)) {
            Log.e(Tag, msg);
            LogPreview.show(msg);
        }
    }

    public static void v(String Tag, String msg) {
        if (isEnable(Log.VERBOSE, Tag)) {
            Log.v(Tag, msg);
            LogPreview.show(msg);
        }
    }

    public static void d(String Tag, String msg) {
        if (isEnable(Log.DEBUG, Tag)) {
            Log.d(Tag, msg);
            LogPreview.show(msg);
        }
    }

    public static void i(String Tag, String msg) {
        if (isEnable(Log.INFO, Tag)) {
            Log.i(Tag, msg);
            LogPreview.show(msg);
        }
    }

    /**
     * A message passes only when logging is on, its level is at or above logLevel, and its tag was
     * enabled with enableTag; an unknown tag is always dropped.
     */
    static Boolean isEnable(int level, String tag) {
        // Android levels ascend from VERBOSE to ERROR, so setLogLevel(Log.INFO) drops v and d
        // while i and e still print.
        if (enable && logLevel <= level) {
            Boolean aBoolean = usedTags.get(tag);
            if (aBoolean != null) {
                return aBoolean;
            }
        }
        return false;
    }
}

/*
 * Bundle key names shared by BundleBuilder, the static readers in XCore and RemoteCallback; the
 * sending and receiving sides must use the same strings.
 */
package qin.x_core.client.java;

public class XCoreConstant {
    public static final String APP_KEY = "app_key";
    public static final String PACKAGE = "package";
    public static final String MODULE = "module_id";
    public static final String CMD_ID = "cmd_id";
    public static final String CMD_IDS = "cmd_ids";
    public static final String INT_PARAMS = "intArray";
    public static final String FLOAT_PARAMS = "floatArray";
    public static final String STRING_PARAMS = "stringArray";
    public static final String BYTE_PARAMS = "byteArray";
}

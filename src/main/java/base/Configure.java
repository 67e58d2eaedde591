/*
 * Keeps two kinds of settings: a Properties table filled from a file and read by key with a
 * fallback, and two enums of key strings. Until load has run, or if it failed, every getString
 * lookup returns its default. Key only carries strings. Property passes its string to Utils,
 * either as is or with a suffix added, for typed reads and one write. Nothing is cached in this
 * class, so each Property read goes back through Utils.
 */
package base;

import util.Utils;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

public class Configure {
    /**
     * Starts empty. Each load adds to it, and a key loaded again takes the later value.
     */
    public Properties properties = new Properties();

    /**
     * Returns defaultValue for any key not loaded, including when load was never called or could
     * not open the file.
     */
    public String getString(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    /**
     * Reads key=value lines from the file into properties. A missing or unreadable file only
     * prints a stack trace and leaves earlier entries in place, so no exception reaches the
     * caller. The reader is closed in finally, and errors from close are dropped.
     */
    public void load(String filepath) {
        FileReader reader = null;

        try {
            reader = new FileReader(filepath);
            this.properties.load(reader);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
            }

        }

    }

    /**
     * Each constant's public name field holds the lower-case string, while Enum.name() still
     * returns the identifier. For example, BLUETOOTH_MODULE.name is "bt_module" but
     * BLUETOOTH_MODULE.name() is "BLUETOOTH_MODULE".
     */
    public enum Key {
        DVD_MODULE("dvd_module"),
        RADIO_MODULE("radio_module"),
        BLUETOOTH_MODULE("bt_module"),
        AUDIO_MODULE("audio_module"),
        IMAGE_MODULE("image_module"),

        KEEP_SERVICES("keep_services"),
        DISABLE_PACKAGES("disable_packages");

        public final String name;

        private Key(String value) {
            this.name = value;
        }

        /**
         * Builds a new array on each call holding all seven constants in declaration order, so a
         * caller may change it without affecting others.
         */
        public static Key[] all(){
            return new Key[]{
                    DVD_MODULE, RADIO_MODULE, BLUETOOTH_MODULE, AUDIO_MODULE, IMAGE_MODULE,
                    KEEP_SERVICES, DISABLE_PACKAGES
            };
        }
    }

    /**
     * Every getter and the setter hand this.value, sometimes extended by a suffix, to Utils
     * together with the default.
     */
    public enum Property {
        MD_SHARE_VOICE_KEY("sys.lsec.md_share_voice"),
        MD_SHARE_VOICE_ACTION_KEY("sys.lsec.md_share_voice_action"),
        S869_AMBIENT_ARM_SWITCH("sys.lsec.ambient_light_arm"),
        S869_AUX_IN_BACK("sys.lsec.aux_in_back"),
        PHONE_LINK_TYPE("zj.phonelink.type"),
        AUDIO_STREAM_MAX_LIMIT("sys.lsec.audio_stream_max_limit"),
        SLEEP_WHEN_ACC_OFF("sys.lsec.sleep_when_acc_off"),
        CHIP_6911C_NO_NEED_RESET("sys.lsec.6911c_no_reset"),
        CHIP8918_COMP_ADAPTIVE("sys.lsec.8918_comp_adaptive"),
        SYSTEM_VOLUME_DUCK("sys.lsec.volume_duck"),
        EQ_CONFIG("sys.lsec.eqconfig"),
        CHIP6854_INIT_FORMAT("persist.lsec.c6854.ref_format"),
        GD_NAVI_CONTROL("persist.lsec.gaode.ctrl"),
        CHIP9963_INIT_FORMAT("persist.lsec.c9963.ref_format"),
        /**
         * This key ends in an underscore, so getIntWithSuffixOffset(2, d) reads
         * "sys.lsec.volume_balance_offset_2".
         */
        VOLUME_BALANCE_OFFSET("sys.lsec.volume_balance_offset_"),
        CLEANUP_WHEN_SLEEP("persist.lsec.cleanup_when_sleep"),
        CUSTOM_BOOT_APP("sys.lsec.boot_app"),
        MAIN_VOLUME_OFFSET("sys.lsec.volume_offset"),
        MAIN_VOLUME_OFFSET_UI("sys.lsec.vol_ui_offset"),
        APPID_IGNORE("persist.lsec.appid_ignore"),
        IGNORE_MUTEX("persist.lsec.ignore_mutex"),
        EASY_CONN_MIX("persist.lsec.easy_conn_mix"),
        MS_HANDLE_RADIO("persist.lsec.radio.ms_handler"),
        RADIO_LOC_FM_SENS_OFFSET("sys.lsec.radio_loc_fm_sens_offset"),
        DEBUG_MCU("persist.lsec.debug_mcu"),
        MODULE_DEBUG_PREFIX("persist.lsec.debug"),
        PANEL_LIGHT_ALWAYS_ON("sys.lsec.panel_light_always_on"),
        ROTATION_BY_HAND("sys.lsec.rotation_by_hand"),
        DEBUG_CALLING_PID("sys.lsec.debug"),
        EQ_MULTI_CUSTOME("sys.lsec.eq_multi_custome"),
        BLUETOOTH_TYPE("sys.fyt.bluetooth_type"),
        FAN_CFG("sys.lsec.fan_cfg"),
        BUTTON_SOUND_EFFECT_HANDLE("sys.lsec.button_effect_enable"),
        BUTTON_SOUND_EFFECT_CUSTOM("sys.lsec.button_effect_custom"),
        HAND_BREAK_CTL_THIRD_VIDEO("sys.lsec.hb_ctl_third_video"),
        REAL_PLATFORM("ro.fyt.realplatform"),
        DUAL_MIPI("ro.fyt.dual_mipi"),
        CUSTOMER_PLATFORM("sys.lesc.customer_platform"),
        CUSTOM_APP("sys.lesc.custom_app");

        public final String value;

        private Property(String value) {
            this.value = value;
        }

        /**
         * Returns 33 of the 39 constants in declaration order. MD_SHARE_VOICE_ACTION_KEY,
         * CHIP8918_COMP_ADAPTIVE, RADIO_LOC_FM_SENS_OFFSET, MODULE_DEBUG_PREFIX,
         * PANEL_LIGHT_ALWAYS_ON and ROTATION_BY_HAND are not in it, while values() returns all 39.
         */
        public static Property[] all(){
            return new Property[]{
                    MD_SHARE_VOICE_KEY, S869_AMBIENT_ARM_SWITCH, S869_AUX_IN_BACK, PHONE_LINK_TYPE,
                    AUDIO_STREAM_MAX_LIMIT, SLEEP_WHEN_ACC_OFF, CHIP_6911C_NO_NEED_RESET, SYSTEM_VOLUME_DUCK,
                    EQ_CONFIG,CHIP6854_INIT_FORMAT, GD_NAVI_CONTROL, CHIP9963_INIT_FORMAT,
                    VOLUME_BALANCE_OFFSET, CLEANUP_WHEN_SLEEP, CUSTOM_BOOT_APP,
                    MAIN_VOLUME_OFFSET,MAIN_VOLUME_OFFSET_UI, APPID_IGNORE, IGNORE_MUTEX, EASY_CONN_MIX,
                    MS_HANDLE_RADIO,DEBUG_MCU, DEBUG_CALLING_PID, EQ_MULTI_CUSTOME, BLUETOOTH_TYPE, FAN_CFG,
                    BUTTON_SOUND_EFFECT_HANDLE, BUTTON_SOUND_EFFECT_CUSTOM, HAND_BREAK_CTL_THIRD_VIDEO,
                    REAL_PLATFORM, DUAL_MIPI, CUSTOMER_PLATFORM, CUSTOM_APP
            };
        }

        /**
         * The default goes to Utils with the key, and Utils decides what comes back when the key
         * is absent or cannot be parsed.
         */
        public boolean getBoolean(boolean defValue) {
            return Utils.getPropForBoolean(this.value, defValue);
        }

        public int getInt(int defValue) {
            return Utils.getPropForInt(this.value, defValue);
        }

        // Reads the property whose key is this key followed by the given number
        public int getIntWithSuffixOffset(int offset, int defValue) {
            return Utils.getPropForInt(this.value + offset, defValue);
        }

        /**
         * Joins with an underscore: AUDIO_STREAM_MAX_LIMIT with suffix "3" reads
         * "sys.lsec.audio_stream_max_limit_3", which is how StreamVolume finds its per-stream
         * limit.
         */
        public int getIntWithSuffix(String suffix, int defValue) {
            return Utils.getPropForInt(this.value + "_" + suffix, defValue);
        }

        /**
         * Writes under the bare key only, never a suffixed one, through
         * Utils.writeSystemProperties.
         */
        public void setString(String s) {
            Utils.writeSystemProperties(this.value, s);
        }

        public String getString(String defValue) {
            return Utils.getPropForString(this.value, defValue);
        }

        /**
         * booleanValue, intValue, strValue and setValue are aliases that call getBoolean, getInt,
         * getString and setString unchanged.
         */
        public boolean booleanValue(boolean defValue) {
            return getBoolean(defValue);
        }

        public int intValue(int defValue) {
            return getInt(defValue);
        }

        public String strValue(String defValue) {
            return getString(defValue);
        }

        public void setValue(String s) {
            setString(s);
        }

        /**
         * Joins key and suffix as getIntWithSuffix does: suffix "sound" reads key + "_sound".
         */
        public boolean booleanValueWithSuffix(String suffix, boolean defValue) {
            return Utils.getPropForBoolean(this.value + "_" + suffix, defValue);
        }

    }
}

/*
 * Gives handlers one entry point to this package's helpers. ControlHub itself inherits the
 * CanbusKeys forwarders, and the nested classes re-expose CanbusKeys and CommandPackets under both
 * capitalisations. Two further nested classes put new names on TypeRzcData and TypeWC1_Data
 * members. None of the nested classes hold state; each member passes its arguments on unchanged.
 */
package app.canbus2;

/**
 * The name under which some car handlers reach the CAN-bus helpers of this package
 * (ControlHub.CanbusKeys.sendKey, ControlHub.CommandPackets.x, ControlHub.sendKey): the classes
 * themselves, which hand on to module.canbus.analysis.
 */
public class ControlHub extends app.canbus2.CanbusKeys {

    /**
     * An empty subclass, so ControlHub.CanbusKeys.sendKey resolves to the inherited static method.
     */
    public static class CanbusKeys extends app.canbus2.CanbusKeys {
    }

    public static class CommandPackets extends app.canbus2.CommandPackets {
    }

    /*
     * The lower-case forms some handlers use: ControlHub.canbusKeys.sendKey(..),
     * ControlHub.commandPackets.repeatStartTask, ControlHub.DisplayFrames.x.
     */
    public static class canbusKeys extends app.canbus2.CanbusKeys {
    }

    public static class commandPackets extends app.canbus2.CommandPackets {
    }

    /**
     * app.canbus2.DisplayFrames is module.canbus.analysis.TypeRzcData renamed (a twin that stays out):
     * its names, handed on to TypeRzcData. A built handler that imports app.canbus2.DisplayFrames
     * imports this class instead.
     */
    public static class DisplayFrames extends module.canbus.analysis.TypeRzcData {

        /**
         * The argument count decides which CarGetRadarDistance overload runs: two arguments go to
         * the two-argument overload, three to the three-argument one, and one to the
         * single-argument one. The result is returned as is.
         */
        public static int mapModeCode(int mode, int option) {
            return CarGetRadarDistance(mode, option);
        }

        public static int scaleValue(int value, int type, int range) {
            return CarGetRadarDistance(value, type, range);
        }

        public static int doubleValue(int value) {
            return CarGetRadarDistance(value);
        }

        /**
         * mapSpeedCode and mapLevelCode reach the separate CarGetRadarDistance2 and
         * CarGetRadarDistance3 helpers, not the overloads above.
         */
        public static int mapSpeedCode(int level) {
            return CarGetRadarDistance2(level);
        }

        public static int mapLevelCode(int level) {
            return CarGetRadarDistance3(level);
        }

        /**
         * The send methods from here on only call the matching TypeRzcData display method, and
         * sendStatusCode passes its code through.
         */
        public static void sendStatusCode(int code) {
            CarDisPowerOnOff(code);
        }

        public static void sendSourceStatus() {
            CarDisNormal();
        }

        public static void sendSourceStatusFull() {
            CarDisNormal2();
        }

        public static void sendVolumeDisplay() {
            CarDisVolume2();
        }

        public static void sendVolumeLevel() {
            CarDisVolume3();
        }

        public static void sendVolumeSetting() {
            CarDisVolume4();
        }
    }

    /**
     * app.canbus2.DisplayCommands is module.canbus.analysis.TypeWC1_Data renamed (a twin that stays
     * out): its task names, handed on (the 0x91 screen tasks clock/menu, the 0xD2 ones time/temp/status).
     */
    public static class DisplayCommands extends module.canbus.analysis.TypeWC1_Data {
        /**
         * Each field copies the Runnable reference once, when DisplayCommands initialises. If
         * TypeWC1_Data later points its field at a different object, these names keep the old one.
         */
        public static final Runnable clockTask = mCarDis91Normal;
        public static final Runnable timeTask = mCarDisNormal;
        public static final Runnable tempTask = mCarDisNormal2;
        public static final Runnable menuTask = mCarDis91Volume;
        public static final Runnable statusTask = mCarDisVolume;
    }
}

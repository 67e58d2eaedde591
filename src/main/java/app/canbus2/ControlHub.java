package app.canbus2;

/**
 * The name under which some car handlers reach the CAN-bus helpers of this package
 * (ControlHub.CanbusKeys.sendKey, ControlHub.CommandPackets.x, ControlHub.sendKey): the classes
 * themselves, which hand on to module.canbus.analysis.
 */
public class ControlHub extends app.canbus2.CanbusKeys {

    public static class CanbusKeys extends app.canbus2.CanbusKeys {
    }

    public static class CommandPackets extends app.canbus2.CommandPackets {
    }
}

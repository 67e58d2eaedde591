package module.dvr;

/**
 * The DVR for module id 1. Its keys, mode and power go to the MCU through HandlerDvr, so cmdIn and
 * cmdOut have nothing to do, as in app.device.ActiveMode, its copy in the other generation.
 */
public class CmdDvr extends ICmdDvr.Stub {
}

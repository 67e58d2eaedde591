package module.bt;

/**
 * The Sofia platform's own BT module (HandlerBt.moduleId 3). No file shows its commands, so each
 * command is ignored, as in ICmdBt.Stub.
 */
public class CmdBtSofia extends ICmdBt.Stub {
}

/*
 * Takes bit 4 of the byte after command 114 as a reverse-light flag. While DataMain.sHostBackcar
 * is 0, a set flag starts the right camera unless its app is on top, and a clear flag refreshes it
 * if that app is on top.
 */
package app.canbus;

import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.DataMain;
import util.JumpPage;

public class LightStateHandler extends BaseModule {
    @Override
    public void onInit() {
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        int cmd = data[offset + 1] & 255;

        if (cmd == 114) {
            // The shift sign-extends the byte, but masking with 1 keeps bit 4 alone, so bytes
            // above 127 still give 0 or 1.
            int reverseLight = (data[offset + 2] >> 4) & 1;

            applyReverseLight(reverseLight);
        }
    }

    public final void applyReverseLight(int flag) {
        if (DataMain.sHostBackcar == 0) {
            if (flag != 0) {
                if (!JumpPage.isAppTopByPrefix(app.DataApp.sAppRightCameraPrefix))
                    CanbusFactory.enableRightCamera();
            } else if (JumpPage.isAppTopByPrefix(app.DataApp.sAppRightCameraPrefix)) {
                CanbusFactory.refreshRightCamera();
            }
        }
    }

    @Override
    public void cmd(int index, int[] intData, float[] floatData, String[] strData) {
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
    }

    @Override
    public void onRelease() {
    }

    @Override
    public ModuleObject get(int index, int[] intData, float[] floatData, String[] strData) {
        return null;
    }
}

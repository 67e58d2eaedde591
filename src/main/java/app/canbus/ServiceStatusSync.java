/*
 * Keeps a right-side camera in step with the reverse signal. checkRunnable is added to NE_BACKCAR
 * in onInit and removed in onRelease. checkRunnable and cmd both call CanbusFactory to enable or
 * refresh the camera. checkRunnable also drops queued what-0 messages from handler through
 * cancelPending. handler runs on the main looper and turns message 0 into a camera refresh.
 */
package app.canbus;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.DataApp;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.DataMain;
import module.main.EventMain;
import util.JumpPage;

public class ServiceStatusSync extends BaseModule {
    /**
     * When sHostBackcar is 1, pending refreshes are cancelled. The first event after it leaves 1
     * re-enables the camera once.
     */
    public Runnable checkRunnable = new Runnable() {
        // Held inside the anonymous runnable, so it keeps its value from one event to the next.
        public boolean mIsPause = false;

        @Override
        public void run() {
            if (DataMain.sHostBackcar == 1) {
                mIsPause = true;
                ServiceStatusSync.this.cancelPending();
            } else if (mIsPause) {
                mIsPause = false;
                CanbusFactory.enableRightCamera();
            } else {
                mIsPause = false;
            }
        }
    };
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Only what 0 triggers a refresh; all other messages are ignored.
            if (msg.what == 0) {
                CanbusFactory.refreshRightCamera();
            }
        }
    };

    @Override
    public void onInit() {
        this.settings.packageNames = null;
        this.settings.mode = 0;
        this.settings.show = 0;
        this.settings.layout = 1;
        this.settings.reserved = 0;
        EventMain.NE_BACKCAR.addNotify(this.checkRunnable, 1);
    }

    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings) {
        // Acts only on 1003 while sHostBackcar is 0: it enables the camera if its package is not on
        // top, and refreshes it otherwise.
        if (what == 1003 && DataMain.sHostBackcar == 0) {
            if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                CanbusFactory.enableRightCamera();
            } else if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                CanbusFactory.refreshRightCamera();
            }
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // Only selector -16 at offset+1 is handled, and it carries the display name from offset+2.
        switch (data[offset + 1]) {
            case -16:
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                return;
            default:
                return;
        }
    }

    @Override
    public void onRelease() {
        EventMain.NE_BACKCAR.removeNotify(this.checkRunnable);
    }

    public final void cancelPending() {
        // Removes only the what-0 messages, which are the ones handleMessage turns into refreshes.
        this.handler.removeMessages(0);
    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) {
        // No query is answered, so the result is always null.
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
    }
}

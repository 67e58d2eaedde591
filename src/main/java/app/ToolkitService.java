/*
 * Android service whose binding returns the PageFactory singleton as binder and which writes an
 * MCU command when destroyed.
 */
package app;

import app.core.PageFactory;
import dev.ToolkitDev;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ToolkitService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return PageFactory.getInstance();
    }

    @Override
    public void onDestroy() {
        ToolkitDev.writeMcu(-86, 86);
        super.onDestroy();
    }
}

package app;

import app.core.PageFactory;
import protocol.SerialDeviceSetup;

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
        SerialDeviceSetup.sendMcuData(-86, 86);
        super.onDestroy();
    }
}

/*
 * Stands in as an image device with no hardware: it reports channel 0, always reports a signal,
 * and marks itself loaded whenever it sets up.
 */
package module.video2;

import android.os.Handler;
import android.util.Log;

public class EmptyDevice extends ImageDevice2 {

	public static final String TAG = "EmptyDevice";

	public EmptyDevice(int csi, Handler H) {
		super(0, csi, H);
	}

	@Override
	public int getImageChannel(int videoSystem) {
		return 0;
	}

	@Override
	boolean flushNtscPal(int ntcsPal) {
		return true;
	}

	@Override
	boolean setup() {
		if (debug()) {
			return true;
		}
		flushParams();
		return loaded;
	}

	@Override
	int checkSignal() {
		Log.e(TAG, "Check Signal EmptyDevice = " + imagFormat);
		return 1;
	}

	@Override
	void flushParams() {
		// flushNtscPal always returns true, so loaded is set before imagFormat is forced to 2.
		setLoaded(flushNtscPal(imagFormat));
		imagFormat = 2;
	}

	@Override
	void defChannel() {
		setImageChannel(1, 0);
	}

}

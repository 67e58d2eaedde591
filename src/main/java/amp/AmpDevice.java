/*
 * Wraps an I2c link and a level value so subclasses can read and write chip registers and send
 * event codes back to an IModuleCallback. Subclasses build configure, applySettings and setMute on
 * writeReg and readReg. handleMessage claims no message unless a subclass overrides it.
 */
package amp;

import android.os.RemoteException;
import android.util.Log;

import util.Print;
import util.I2c;
import util.Utils;
import com.valdetra.ipc.IModuleCallback;

/**
 * Base for amplifier chips reached over an I2c; subclasses supply configure, applySettings
 * and setMute.
 */
public abstract class AmpDevice {
    public final boolean enabled = true;
    /**
     * Passed to the link as the target of every read and write; the constructor always overwrites
     * this default.
     */
    public int level = 0x6C;
    /**
     * Holds -1 until a subclass stores a type value it has read.
     */
    public int ampType = -1;
    public I2c link = null;
    public AmpDevice(I2c link, int level) {
        this.link = link;
        this.level = level;
    }
    /**
     * Sends only integer values; the float and string slots go out as null.
     */
    public void sendCommand(IModuleCallback callback , int event, int... values){
        dispatchCallback(callback, event, values, null, null);
    }
    public final void dispatchCallback(IModuleCallback callback , int code, int[] values,
                                  float[] floatValues, String[] stringValues){
        if(callback != null) {
            // Locks on the callback, so dispatches through the same IModuleCallback object from different
            // threads never overlap.
            synchronized (callback) {
                try{
                    callback.update(code,
                            values != null ? values : null,
                            floatValues != null ? floatValues : null,
                            stringValues != null ? stringValues : null);
                }
                catch (RemoteException err){
                    // A failed remote call is only printed, so the caller never learns that the
                    // update was lost.
                    err.printStackTrace();
                }
            }
        }
    }
    public boolean handleMessage(int messageId, IModuleCallback callback){
        return false;
    }

    public abstract void configure();
    public abstract void applySettings();
    public abstract void setMute(boolean mute);

    /**
     * Returns link.write's result unchanged; DspAmp counts a positive result as a successful
     * write.
     */
    public int writeReg(int reg, int... values) {
        int result = link.write(
                this.level,
                new int[]{ Utils.byteIndex(reg, 0) },
                values);
        Log.e("amp", ">>>>>>>>>>  write " + String.format("%02X  ", reg) +
                Print.hex(values, 0, values.length) + " result : " + result);
        return result;
    }
    public int readReg(int reg, int valueCount) {
        int[] values = new int[valueCount];
        int[] res = this.link.read(valueCount, this.level, false, Utils.byteIndex(reg, 0));
        // Only the first value read is returned, masked to 0–255, however many valueCount asks
        // for.
        return res[0] & 0xFF;
    }
}

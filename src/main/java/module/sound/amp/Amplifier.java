/*
 * Base for the amplifier drivers. It holds an I2C bus handle and a slave address, and gives
 * subclasses a register write helper, a single-byte read helper and a way to push integer values
 * to an IPC callback. Subclasses supply volume, mute, preInit and init. flush returns false by
 * default, meaning the update code was not handled.
 */
package module.sound.amp;

import android.os.RemoteException;
import android.util.Log;

import com.valdetra.ipc.IModuleCallback;

import util.I2c;
import util.Print;
import util.Utils;

public abstract class Amplifier {
    final static String TAG = "amp";
    protected final boolean DEBUG = true;
    /**
     * The constructor always overwrites this with its slave argument.
     */
    int slave = 0x6c;
    I2c i2c;
    /**
     * Stays -1 until a subclass reads a chip type; DigitalAmplifier treats any negative value as
     * no usable amplifier.
     */
    int type = -1;

    public Amplifier(I2c i2c, int slave) {
        super();
        this.i2c = i2c;
        this.slave = slave;
    }

    public abstract void setVolume(int vol, int envVolOffsetLevel, int currentSpeed);

    public abstract void mute(boolean mute);

    public abstract void preInit();

    public abstract void init();

    public boolean flush(int updateCode, IModuleCallback cb) {
        // ignored.
        return false;
    }

    public int getType() {
        return type;
    }

    /**
     * Passes the values on to the callback, if there is one.
     **/
    private void update(IModuleCallback cb, int updateCode, int[] intArray, float[] floatArray, String[] strArray) {
        if (cb != null) {
            // Locking on the callback keeps updates from different threads to the same callback
            // from interleaving. A RemoteException is printed and swallowed, so it never reaches
            // the caller.
            synchronized (cb) {
                try {
                    cb.update(updateCode, intArray, floatArray, strArray);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends integer values only; the float and string arrays go out as null.
     */
    void update(IModuleCallback cb, int updateCode, int... values) {
        update(cb, updateCode, values, null, null);
    }

    public int write(int reg, int... data) {
        // The register goes out as a one-element address array built by Utils.byteIndex(reg, 0),
        // followed by the data. The raw bus result is returned, and DigitalAmplifier treats
        // positive values as success and negative ones as failure.
        int result = i2c.write(slave, new int[]{Utils.byteIndex(reg, 0)}, data);
        Log.e(TAG, ">>>>>>>>>> " + " write " + String.format("%02X  ", reg) + Print.hex(data, 0, data.length) + " result : " + result);
        return result;
    }

    public int Read(int reg, int cnt) {
        // Only the first element of the returned array is used, masked to an unsigned 0..255
        // value.
        int result = i2c.read(cnt, slave, false, Utils.byteIndex(reg, 0))[0] & 0xFF;

        return result;
    }

}

/*
 * Singleton holding two amplifiers. The primary one is built by reflection from a key-to-class
 * registry. An optional AmplifierES9017 is created when a system property equals 1. mute, init,
 * preInit and flush go to the primary; setVolume and muteFollowDsp go to the ES9017. Each
 * forwarding method does nothing when its target is null.
 */
package module.sound.amp;

import android.util.Log;

import com.valdetra.ipc.IModuleCallback;

import dev.DataDev;

import java.util.HashMap;

import qin.reflex.ReflexConstructor;

import util.Utils;

public class Factory {
    public static Factory factory = new Factory();
    static final String TAG = "Amp";

    private Factory() {
    }

    public static final String DEFAULT = "default";
    /**
     * Slave addresses keyed by class; classes without an entry get 0x6C.
     */
    static HashMap<Class<? extends Amplifier>, Integer> mAmpSlaves = new HashMap<>();
    static HashMap<String, Class<? extends Amplifier>> mSupportAmpClasses = new HashMap<>();

    static {
        mSupportAmpClasses.put("", DigitalAmplifier.class);
        mSupportAmpClasses.put("ES9017", AmplifierES9017.class);
    }

    public Amplifier createOrGet(String key) {
        Class<? extends Amplifier> cls = mSupportAmpClasses.get(key);
        // Unknown keys fall back to DigitalAmplifier, so cls is never null after this and the
        // later null check always passes.
        if (cls == null) {
            cls = DigitalAmplifier.class;
        }
        Log.e(TAG, ">>>>>>>>>> class " + cls);

        int salve = 0x6C;
        if (mAmpSlaves.get(cls) != null) {
            salve = mAmpSlaves.get(cls);
        }
        if (cls != null) {
            // Calls a constructor taking the bus and the slave. Each call builds a new instance
            // and replaces the stored amplifier.
            amplifier = (Amplifier) new ReflexConstructor(cls).params(DataDev.I2C_BD3702, salve).newInstance();
        }
        Log.e(TAG, ">>>>>>>>>> class " + cls + " ===>>> amp obj: " + amplifier + String.format(" Salve : %02X", salve));
        return amplifier;
    }

    private Amplifier amplifier = null;
    private Amplifier es9017 = null;

    public void initExtAmp() {
        if (es9017 != null) {
            return;
        }
        // The property defaults to 0. Once es9017 exists, the guard above makes later calls return
        // early; until then each call reads the property again.
        int dsp = Utils.getPropForInt("sys.lsec.ext_dsp", 0);
        if (dsp == 1) {
            es9017 = new AmplifierES9017();
        }
    }

    public Amplifier getAmplifier() {
        return amplifier;
    }

    public void setSupportAmp(String key, Class<? extends Amplifier> cls, int slave) {
        // An existing key is overwritten. Slaves are stored per class, so two keys sharing a class
        // share the last slave set.
        mSupportAmpClasses.put(key, cls);
        mAmpSlaves.put(cls, slave);
    }

    public void setVolume(int vol, int envVolOffsetLevel, int currentSpeed) {
        if (es9017 != null) {
            es9017.setVolume(vol, envVolOffsetLevel, currentSpeed);
        }
    }

    public void mute(boolean mute) {
        if (amplifier != null) {
            amplifier.mute(mute);
        }
    }

    public void muteFollowDsp(boolean mute) {
        if (es9017 != null) {
            es9017.mute(mute);
        }
    }

    public void init() {
        if (amplifier != null) {
            amplifier.init();
        }
    }

    public void preInit() {
        if (amplifier != null) {
            amplifier.preInit();
        }
    }

    public boolean flush(int updateCode, IModuleCallback cb) {
        return amplifier != null && amplifier.flush(updateCode, cb);
    }
}

/*
 * Chooses and builds the amplifier driver, then forwards configure, applySettings, setMute and
 * messages to it. selectAmp looks up a class by key and a level by class, constructs the class
 * reflectively on DataDev.I2C_BD3702, and stores the result as current. Until then every
 * forwarding call does nothing.
 */
package amp;

import android.util.Log;

import java.util.HashMap;

import com.valdetra.ipc.IModuleCallback;
import dev.DataDev;
import qin.reflex.ReflexConstructor;

public class AmpManager  {
    public static HashMap<String, Class<? extends AmpDevice>> ampClasses = new HashMap<>();
    public static HashMap<Class<? extends AmpDevice>, Integer> levels = new HashMap<>();
    public AmpDevice current = null;
    static {
        // Only the empty key is registered, and unknown keys also fall back to DspAmp, so every
        // selection builds a DspAmp.
        ampClasses.put("", DspAmp.class);
    }
    public static AmpManager instance = new AmpManager();
    public AmpDevice selectAmp(String index){
        Class<? extends AmpDevice> impl = ampClasses.getOrDefault(index, DspAmp.class);
        Log.e("Amp", ">>>>>>>>>> class " + impl);
        // A class with no entry in levels gets 0x6C, the same default that AmpDevice uses.
        int level = levels.getOrDefault(impl, 0x6C);
        if(impl != null){
            // Each call builds a new instance and replaces current; for DspAmp, construction
            // already probes the chip.
            this.current = (AmpDevice) new ReflexConstructor(impl).params(DataDev.I2C_BD3702,level).newInstance();
        }
        Log.e("Amp", ">>>>>>>>>> class " + impl + " ===>>> amp obj: " +
                this.current + String.format(" Salve : %02X", level));
        return this.current;
    }
    public boolean forwardMessage(int messageId, IModuleCallback callback){
        return current != null && current.handleMessage(messageId, callback);
    }
    public void applySettings(){
        if(current != null){
            current.applySettings();
        }
    }
    public void setMute(boolean mute){
        if(current != null){
            current.setMute(mute);
        }
    }

    public void configure() {
        if(current != null){
            current.configure();
        }
    }
}

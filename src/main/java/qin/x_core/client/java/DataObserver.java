/*
 * Base for receivers of module data: each observer keeps a BitSet of module ids it listens to,
 * filled from constructor arguments or addModule and checked with isListening, and subclasses
 * implement onReceiver. ModuleObserver binds to one module, registers itself with an XCore and,
 * when codes are given, asks XCore to observe them.
 */
package qin.x_core.client.java;

import android.os.Bundle;

import java.util.BitSet;

public abstract class DataObserver {

    BitSet bitSet = new BitSet();

    public DataObserver(int... modules) {
        if (modules.length > 0) {
            for (int module : modules) {
                addModule(module);
            }
        }
    }

    public void addModule(int module) {
        // BitSet.set throws IndexOutOfBoundsException for a negative module id.
        bitSet.set(module);
    }

    public void removeModule(int module) {
        bitSet.clear(module);
    }

    public boolean isListening(int module) {
        return bitSet.get(module);
    }

    public abstract static class ModuleObserver extends DataObserver {
        protected int module;
        protected XCore xCore;

        public ModuleObserver(XCore xCore, int module, Integer... codes) {
            super(module);
            this.module = module;
            this.xCore = xCore;
            xCore.addObserver(this);
            if (codes != null && codes.length > 0) {
                xCore.observeModule(module, codes);
            }
        }
    }

    public abstract void onReceiver(Bundle data);

}

/*
 * Customer variant "YOUH" whose config9853 hook runs the base hook, binds thirteen key codes to
 * one shared handler and then creates six TransportDevice pairs. The handler forwards each
 * accepted key to HandlerMain as update 132. It keeps no state, so one instance serves every
 * registered code.
 */
package module.customer;

import plugins.devs.TransportDevice;
import base.event.KeyEvent;
import base.event.KeyEventManager;
import module.main.HandlerMain;
import store.DataStore;

/**
 * Mode "YOUH". It routes a fixed set of keys to action 132 and sets up six passthrough pairs once
 * the sound chip is ready.
 */
public class C_119_YOUH extends C_001_FYT {
    /**
     * Keys 3, 66, 513 and 531 and the range 578–586 are dispatched as action 132 with their key
     * code. Every other key returns false.
     */
    public final KeyEvent keyHandler = new KeyEvent() {
        @Override
        public boolean onClick(int keyCode) {
            boolean handled = false;
            // Example: key 66 skips the switch and is dispatched. Key 580 enters the switch,
            // matches its case and breaks out to the dispatch. Key 600 hits default and returns
            // false.
            if (keyCode != 3
                    && keyCode != 66
                    && keyCode != 513
                    && keyCode != 531) {
                // The default case exits unhandled; codes 578–586 fall through to the dispatch
                // below.
                switch (keyCode) {
                    default:
                        return handled;
                    case 578:
                    case 579:
                    case 580:
                    case 581:
                    case 582:
                    case 583:
                    case 584:
                    case 585:
                    case 586:
                        break;
                }
            }
            // Each accepted key sends update 132 with its own code as the argument. The result of
            // the call is not checked before true is returned.
            HandlerMain.update(132, keyCode);
            handled = true;
            return handled;
        }

        @Override
        public boolean onLongClick(int keyCode, int duration) {
            // Long presses are never handled, for any key, including the registered ones.
            return false;
        }
    };

    @Override
    void setupCustomerInfo() {
        DataCustomer.sCustomerName = "YOUH";
        DataStore.sCustomerStoreFlag = 281;
    }

    /**
     * Binds any given code to the shared keyHandler. Codes outside the handler's fixed set would
     * be registered but always come back unhandled.
     */
    public void registerKeyCode(int keyCode) {
        KeyEventManager.getInstance().addKeyEvent(keyCode, keyHandler);
    }

    @Override
    protected void config9853() {
        super.config9853();
        // Must match the set that keyHandler accepts. A registered code missing from the handler
        // would always come back unhandled.
        registerKeyCode(66);
        registerKeyCode(513);
        registerKeyCode(531);
        registerKeyCode(3);
        registerKeyCode(578);
        registerKeyCode(579);
        registerKeyCode(580);
        registerKeyCode(581);
        registerKeyCode(582);
        registerKeyCode(583);
        registerKeyCode(584);
        registerKeyCode(585);
        registerKeyCode(586);
        // No reference is kept; each pair is built once per call of this hook.
        new TransportDevice(19, 18);
        new TransportDevice(21, 20);
        new TransportDevice(23, 22);
        new TransportDevice(25, 24);
        new TransportDevice(27, 26);
        new TransportDevice(29, 28);
    }
}

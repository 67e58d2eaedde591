/*
 * Defines two shared ITopListener instances that react to top-state changes. backListener acts
 * when the state turns false: it either opens an activity by intent name or shows a Bluetooth call
 * view, depending on DataMain and DataBt state. appIdListener acts when the state turns true: it
 * sends an app id through DataMain.sCmd, either at once or after a one-second re-check.
 * AppFlags.easyconnA2dpRequired decides which of those two paths is taken.
 */
package app.misc;

import android.util.Log;

import module.bt.HandlerBt;
import module.bt.DataBt;
import module.main.CmdMain;
import module.main.ICmdMain;
import module.main.DataMain;
import util.JumpPage;
import util.ITopListener;
import util.HandlerNotRemove;

public class AppListeners {
    public static final ITopListener backListener = new ITopListener() {
        @Override
        public void topChanged(boolean value) {
            // Only the false transition is handled; a true value does nothing here.
            if (!value) {
                // The nonzero sHostBackcar check comes first, so it wins over an active phone
                // state. The Bluetooth branch runs only while sPhoneWork is nonzero and
                // jumpBtPageEnable is off.
                if (DataMain.sHostBackcar != 0) {
                    JumpPage.activityByIntentName("com.valdetra.back");

                } else if (DataBt.sPhoneWork != 0 && !DataBt.jumpBtPageEnable) {
                    // needShowPip chooses between the picture-in-picture view and the full dial
                    // page.
                    if (HandlerBt.needShowPip()) {
                        JumpPage.btShowPip();
                    } else {
                        JumpPage.btPageDialByWork();
                    }
                }
            }

        }
    };
    public static final ITopListener appIdListener = new ITopListener() {
        // Copied from DataMain.sAppId on the first true call and never reset, so later logs keep
        // showing that first value.
        public int appId = -1;

        @Override
        public void topChanged(boolean value) {
            if (value) {
                if (this.appId == -1) {
                    this.appId = DataMain.sAppId;
                }

                Log.e("C7729", "=======================>>>>>   mAppId: " + this.appId + "  DataMisc.sEasyconnA2dpRequire: " + AppFlags.easyconnA2dpRequired);
                // With the flag set, id 3 is sent immediately and no delayed task is queued.
                if (AppFlags.easyconnA2dpRequired) {
                    DataMain.sCmd.appId(3);
                } else {
                    HandlerNotRemove.getInstance().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Both conditions are re-checked after the delay because either may
                            // have changed during that second. Nothing is sent unless the flag is
                            // still clear and that package is on top.
                            if (AppFlags.easyconnA2dpRequired || !JumpPage.topApp().equals("com.tima.carnet.vt")) {
                                return;
                            }

                            DataMain.sCmd.appId(10);
                            ICmdMain handler = DataMain.sCmd;
                            // setThirdPlayer exists only on CmdMain; any other handler
                            // gets just the mode switch.
                            if (handler instanceof CmdMain) {
                                ((CmdMain)handler).setThirdPlayer("com.tima.carnet.vt");
                            }

                        }
                    }, 1000L);
                }
            }

        }
    };
}

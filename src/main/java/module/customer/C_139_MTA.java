/*
 * Customer profile that sets its name and store flag, pauses EasyConn during setup, and overrides
 * fan control. fanSwitch acts only when DataChip.sChip is a Chip. On a change of state it updates
 * the remembered fan state, the fan cycle and the saved FAN_SWITCH value. It then always sends the
 * on or off command, either through the MCU or directly.
 */
package module.customer;

import android.util.Log;

import chip.Chip;

import com.valdetra.jni.ToolsJni;

import plugins.EasyConn;

import dev.ToolkitDev;
import module.main.HandlerMain;
import store.DataStore;
import chip.DataChip;
import app.control2.ModeHandler;

public class C_139_MTA extends C_001_FYT {
    @Override
    void setupCustomerInfo() {
        super.setupCustomerInfo();
        DataCustomer.sCustomerName="MTA";
        DataStore.sCustomerStoreFlag=313;
        EasyConn.getInstance().setPaused(true);
    }

    @Override
    public void fanSwitch(boolean enable) {
        ModeHandler chip = DataChip.sChip;
        // With any other chip type fanSwitch does nothing at all, not even the command.
        if (chip instanceof Chip) {
            // The auto fan state and preference 1016 are written only when the value changes; the
            // command below is sent on every call.
            if (this.isFanEnable != enable) {
                Log.e("AA", "===========>>>  isAutoFanCtrl : " + this.isAutoFanCtrl + " last isFanEnable : " + this.isFanEnable + " TO " + enable);
                this.isFanEnable = enable;
                // The fan cycle is set to 1 for on and 0 for off before the preference is written.
                HandlerMain.fanCycle(enable ? 1 : 0);
                if (enable) {
                    // FAN_SWITCH is flushed right after each write, so the saved value is 1 for on
                    // and 0 for off.
                    sharedUtils.putInt(SaveFlag.FAN_SWITCH, 1);
                    sharedUtils.flush(SaveFlag.FAN_SWITCH);
                } else {
                    sharedUtils.putInt(SaveFlag.FAN_SWITCH, 0);
                    sharedUtils.flush(SaveFlag.FAN_SWITCH);
                }
            }

            // When isHostBackcar() is true the command goes to the MCU as 87 for on and 86 for
            // off; otherwise the direct fan command is used.
            if (((Chip) chip).isFanByMcu()) {
                ToolkitDev.writeMcu(1, 0, enable ? 87 : 86);
            } else {
                ToolsJni.cmd_31_fan_en(enable ? 1 : 0);
            }
        }

    }
}

/*
 * Configures the "HY" customer profile. in() sets the name, store flag 35 and DeviceState.state 2
 * before super.in(), then registers pollTask on EventSound.NE_MODULE_ID, and out() removes it
 * after super.out(). While DataSound.sModuleId is 1, pollTask rewrites SB_SRC_DEF entries 0, 1 and
 * 5 and copies a fixed 37-entry curve into CmdSound3702.VOL_MAIN_TABLE. cmd() takes a type-0
 * command carrying a level of 1 or 3, stores it in DataCustomer.DATA_CFG[0], saves it, pushes it
 * to the callbacks in DataCustomer.MCLS and schedules ToolkitApp.exitTask. register() answers a
 * type-0 request with that stored level.
 */
package module.customer;

import module.sound.EventSound;
import module.sound.CmdSound8288;
import module.sound.CmdSound3702;
import app.ToolkitApp;
import app.device.DeviceState;
import com.valdetra.ipc.IModuleCallback;
import dev.DataDev;
import dev.ToolkitDev;
import module.main.DataMain;
import store.DataStore;
import util.HandlerNotRemove;
import util.ModuleCallbackList;
import chip.DataChip;
import module.sound.DataSound;

/**
 * While EqState.state is 1, a poll keeps rewriting the start table and reloads the fixed
 * attenuation curve.
 */
public class C_023_HY extends CustomerBase {
   public final int pollPeriod = 3;
   public Runnable pollTask = new Runnable() {
      @Override
      public void run() {
         // Each poll with state 1 overwrites slots 0, 1 and 5 and copies the curve again, so
         // changes made elsewhere in between are replaced.
         if (DataSound.sModuleId == 1) {
            int[] sbDefaults = DataSound.SB_SRC_DEF;
            sbDefaults[0] = 4;
            sbDefaults[5] = 8;
            sbDefaults[1] = 1;
            copyTable();
         }
      }
   };

   // Loads the fixed 37-step attenuation curve
   public final void copyTable() {
      // attenuationA must hold at least 37 entries or arraycopy throws; entries from index 37 on
      // keep their values.
      System.arraycopy(new int[]{255, 192, 185, 180, 175, 170, 166, 165, 161, 158, 155, 153, 150, 149, 148, 147, 146, 145, 144, 143, 142, 140, 139, 138, 137, 136, 135, 134, 133, 132, 131, 130, 129, 128, 127, 126, 125}, 0, CmdSound3702.VOL_MAIN_TABLE, 0, 37);
   }

   @Override
   public void out() {
      super.out();
      // Removes the poll that register2 scheduled, so it stops once listeners are unregistered.
      EventSound.NE_MODULE_ID.removeNotify(this.pollTask);
   }

   @Override
   protected void config3188() {
      if(DataChip.getPlatformId() == 6) {
         DataMain.VIDEO_ID_MAP_PORT[3] = 6;
         CmdSound8288.cfgFor5008();
         CmdSound8288.defVolTable5008();
         ToolkitDev.setupDevDvd8288("/dev/ttyS0");
      } else {
         DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
         ToolkitDev.selectI2cPort();
         DataMain.VIDEO_ID_MAP_PORT[7] = 22;
         ToolkitDev.setupDevDvd8202("/dev/ttyS0");
         int[] param = CmdSound3702.APP_ID_MAP_CHANNEL;
         // Slot 4 is copied from slot 7 once, at chip start; later changes to slot 7 are not
         // followed here.
         param[4] = param[7];
      }

   }

   @Override
   public void cmd(int cmdType, int[] filterId, float[] vehicleState, String[] intArray) {
      // Only command type 0 with filterId passing intsOk(filterId, 1) is handled; other command
      // types do nothing, and vehicleState and intArray are not read.
      if(cmdType == 0 && intsOk(filterId, 1)) {
         int param = filterId[0];
         // Only values 1 and 3 are accepted; anything else falls back to 3
         if(param != 1 && param != 3) {
            // Example: a value of 0 or 2 becomes 3 and a value of 1 stays 1, so the stored level
            // is always 1 or 3.
            param = 3;
         }

         // Nothing happens before DataStore.ready, and a repeated value is ignored, so the level,
         // handlers and exit task fire only when the value changes.
         if(DataStore.sCustomerCfgOk && DataCustomer.DATA_CFG[0] != param) {
            // sliderValue refers to DataCustomer.DATA_CFG itself, so this write updates the shared
            // value that register() later reports.
            int[] sliderValue = DataCustomer.DATA_CFG;
            sliderValue[0] = param;
            // The level is saved under index 0 and then sent to every callback in
            // DataCustomer.MCLS with request type 0, the same type that register() answers.
            HandlerCustomer.saveDataCfg(0, param);
            ModuleCallbackList.update(DataCustomer.MCLS, 0, param);
            // The exit task is posted 1000 ms after each accepted change.
            HandlerNotRemove.getInstance().postDelayed(ToolkitApp.exitTask, 1000L);
         }

      }
   }

   @Override
   public void in() {
      DataCustomer.sCustomerName = "HY";
      DataStore.sCustomerStoreFlag = 35;
      // Set before super.register2(), so the base registration already runs with state 2.
      DeviceState.state = 2;
      super.in();
      EventSound.NE_MODULE_ID.addNotify(this.pollTask, 0);
   }

   @Override
   public void register(IModuleCallback request, int requestType, int id) {
      if(requestType == 0) {
         // Only request type 0 gets a reply, carrying the current slider value.
         ModuleCallbackList.update(request, requestType, DataCustomer.DATA_CFG[0]);
      }

   }
}

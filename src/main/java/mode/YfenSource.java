package mode;

import store.DataStore;

public class YfenSource extends YufSource {
   @Override
   public void onRegister() {
      // YufSource registration runs first; only the name and version are overridden.
      super.onRegister();
      ModeState.modeName = "YFEN";
      DataStore.version = 320;
   }
}

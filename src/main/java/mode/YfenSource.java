package mode;

import app.cache.store.BaseTables;

public class YfenSource extends YufSource {
   @Override
   public void onRegister() {
      // YufSource registration runs first; only the name and version are overridden.
      super.onRegister();
      ModeState.modeName = "YFEN";
      BaseTables.version = 320;
   }
}

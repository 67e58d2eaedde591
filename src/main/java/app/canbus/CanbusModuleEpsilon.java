/*
 * Keeps one stored integer setting in step with the MCU. onInit restores it from store and sends
 * it again, and command 0x3ED sets a new one. setValue does the MCU write, the slot update and the
 * save.
 */
package app.canbus;

import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

import util.ModuleCallbackList;

import dev.ToolkitDev;
import util.SharedPreferencesHelper;

public class CanbusModuleEpsilon
    extends BaseModule {
  public final int slot = 1;
  public static int currentValue = 0;
  public SharedPreferencesHelper store;

  public CanbusModuleEpsilon() {
    store = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
  }

  @Override
  public void onInit() {
    store.addTick();
    setValue(store.get(1, 0));
  }

  @Override
  public void parseFrame(byte[] data, int offset, int length) {}

  @Override
  public ModuleObject get(
      int slot, int[] intParams, float[] floatParams, String[] stringParams) {
    return null;
  }

  @Override
  public void register(
      IModuleCallback callback, int updateCode, int update) {
    // Only updateCode 0 is served.
    if (updateCode < 0 || updateCode >= 1) {
      return;
    }
    ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
  }

  @Override
  public void onRelease() {
    store.removeTick();
  }

  @Override
  public void cmd(int command, int[] putInt, float[] putFloat, String[] putString) {
    if (command == 0x3ED) {
      if (hasLength(putInt, 1)) {
        setValue(putInt[0]);
      }
    }
  }

  // 发送到 MCU、更新状态，并在值变化时写入缓存
  public final void setValue(int value) {
    currentValue = value;
    // The MCU gets value + 1 in one byte, so 2 goes out as 3. currentValue is static, so all
    // instances share it.
    ToolkitDev.writeMcu(227, 2, -14, (byte) (currentValue + 1), -1);
    CanbusFactory.sendParam(0x3F5, currentValue);
    // Only a changed value is saved through the delayed put, so the restore in onInit does not
    // write the same value back.
    if (store.get(1, 0) != currentValue) {
      store.putDelay(1, currentValue);
    }
  }
}

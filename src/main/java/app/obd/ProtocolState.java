/*
 * Static state shared by HandlerProxy, ModeSwitcher and the handlers: callback lists and flags
 * indexed by codes 0 to 1199, plus the current mode and handler.
 */
package app.obd;

import app.util.ModuleCallbackList;

public class ProtocolState {


    /**
     * 当前处理器类型
     */
    static public int currentMode;

    static public int previousMode;

    static public BaseChannel currentHandler;

    static {
        // Gives currentHandler a non-null value before any switchMode.
        currentHandler=new BaseChannel();
    }




    static public final ModuleCallbackList[]slots=new ModuleCallbackList[1200];

    //所有接口都存在这里
    static public final ModuleCallbackList     sharedSlot=new ModuleCallbackList();

    static public final int[]slotFlags=new int[1200];

    static public int currentSlot;
}

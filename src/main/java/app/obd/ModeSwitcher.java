/*
 * Picks and installs the protocol handler for a numeric mode and fans decoded values out to
 * listeners. switchMode stops the old delegate, starts a new one from createHandler and rebinds
 * the serial read thread to it. The rebinding happens at once, or through a deferred task while
 * BaseTables is not ready. It then records the mode and notifies code 1001 listeners. The set
 * methods are what handlers call to push values through ModuleCallbackList to the lists in
 * ProtocolState.slots.
 */
package app.obd;

import app.cache.store.BaseTables;
import app.util.ByteArrayListener;
import app.util.ModuleCallbackList;
import app.util.SerialReadThread;
import protocol.AppState;

public class ModeSwitcher {

    /**
     * Modes 1 to 4 map to the four handlers; any other value yields a plain BaseChannel, so the
     * result is never null.
     */
    static public BaseChannel createHandler(int mode){
        switch (mode){
            case 1:
                return  new NmeaParser();

            case 3:
                return  new FrameChannel();
            case 2:
                return  new GpsHeatHandler();
            case 4:
                return  new HeartbeatChannel();

        }

        return new BaseChannel();
    }


    /**
     * 这个函数用来切换处理器
     *
     * 先停止旧处理器，再绑定并启动新处理器。
     *
     * AppState 中的 errorQueue 是串口读取的通道，
     * 所以先排空里面的listener，
     * 然后再关联这个通道和目标处理器（目标处理器需要是 ByteArrayListener），
     * 否则让这个线程空闲等待。
     *
     * 数据库还没有加载进来的时候，关联操作延后执行。
     *
     * @param mode 目标处理器类型
     */
    static public void switchMode(int mode){
        // Asking for the mode already active does nothing, so the handler is not restarted.
        if(ProtocolState.currentMode!=mode)
        {
            //1.关闭老的处理器,释放资源
            BaseChannel oldDelegate = HandlerProxy.getInstance().getDelegate();
            if(oldDelegate!=null)
                oldDelegate.onStop();

            //2.绑定新的处理器,启动资源
            BaseChannel newDelegate = createHandler(mode);
            HandlerProxy.getInstance().setDelegate(newDelegate);
            if(newDelegate!=null)
                newDelegate.onStart();

            //3.先排空串口读取通道
            SerialReadThread serialPort=AppState.errorQueue;
            serialPort.releaseResources();

            // Stored before binding because the deferred task reads currentHandler when it runs;
            // if the mode changes again before the tables load, each queued task binds the handler
            // current at that moment.
            ProtocolState.currentHandler=newDelegate;

            //真正关联 当前模式的处理器
            if(!BaseTables.ready)
            {
                //保存这个事件，因为后面有可能数据库还没有加载进来
                AppState.deferredTasks.add(new Runnable() {
                    @Override
                    public void run() {

                        if (ProtocolState.currentHandler instanceof ByteArrayListener) {
                            ByteArrayListener     byteArrayListener = (ByteArrayListener) ProtocolState.currentHandler;
                            AppState.errorQueue.setPortAndStart(AppState.pitchQueue, byteArrayListener);
                        }
                        else
                        {
                            SerialReadThread portContainer=AppState.errorQueue;
                            portContainer.releaseResources();
                            portContainer.setName("NOT IN USE, OBD SERIAL THREAD KEEP WAIT");
                        }


                    }
                });
            }
            else
            {
                // Only a handler implementing ByteArrayListener, such as GpsHeatHandler, receives
                // serial bytes; any other leaves the read thread released and renamed to show it
                // is idle.
                if (ProtocolState.currentHandler instanceof ByteArrayListener) {
                    ByteArrayListener     byteArrayListener = (ByteArrayListener) ProtocolState.currentHandler;
                    serialPort.setPortAndStart(AppState.pitchQueue, byteArrayListener);
                }
                else
                {
                    serialPort.releaseResources();
                    serialPort.setName("NOT IN USE, OBD SERIAL THREAD KEEP WAIT");
                }
            }

            // previousMode keeps the mode being replaced; 1001 listeners then get the new mode,
            // the same value HandlerProxy sends for 1001 on registration.
            ProtocolState.previousMode= ProtocolState.currentMode;
            ProtocolState.currentMode=mode;
            ModuleCallbackList.dispatchInt(ProtocolState.slots,1001,mode);

        }
    }


    /**
     * Unlike the other setters, this one also passes slotFlags, the array GpsHeatHandler reads to
     * give a new listener the latest flag for what.
     */
    static public void setSlotFlag(int what,int flag)
    {
        ModuleCallbackList.setIntAndDispatch(ProtocolState.slots,ProtocolState.slotFlags,what,flag);

    }

    static public void setSlotValue(int what,int data)
    {
        ModuleCallbackList.dispatchInt(ProtocolState.slots,what,data);
    }
    static public void setSlotValueAt(int what,int index,int data)
    {
        ModuleCallbackList.dispatchTwoInts(ProtocolState.slots,what,index,data);
    }


    static public void setSlotText(int what,int addr,String text)
    {
        ModuleCallbackList.dispatchIntString(ProtocolState.slots,what,addr,text);
    }

    static public void setSlotValues(int what,int[]data)
    {
        ModuleCallbackList.dispatchInts(ProtocolState.slots,what,data);
    }

    /**
     * Sends the address-and-flag ints with the texts and no float values.
     */
    static public void setSlotTexts(int what,int addrAndFlag[],String[]texts)
    {
        ModuleCallbackList.dispatchAll(ProtocolState.slots,what,addrAndFlag,null,texts);
    }
}

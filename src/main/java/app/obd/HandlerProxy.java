/*
 * Single shared channel that forwards queries, sends and callback registrations to whichever
 * BaseChannel ModeSwitcher installed as delegate, so callers keep one object across mode switches.
 * Listeners are registered in ProtocolState's shared callback list, and codes 1000 and above are
 * answered here from ProtocolState instead of by the delegate.
 */
package app.obd;

import app.ipc.Request;
import app.ipc.ModuleData;
import app.util.ModuleCallbackList;

public class HandlerProxy extends BaseChannel {
    public BaseChannel delegate;
    public static HandlerProxy instance;

    /**
     * Creates the one instance on first use; synchronized so two first callers cannot each create
     * one.
     */
    public static synchronized  HandlerProxy getInstance(){
        if(instance==null)
            instance=new HandlerProxy();
        return instance;
    }

    @Override
    public ModuleData queryState(int what, int[]addr, float[]cn, String[]parameters) {
        // Returns null while no delegate is set.
        ModuleData ret=null;
        if(delegate!=null)
            ret=delegate.queryState(what,addr,cn,parameters);
        return ret;
    }

    public BaseChannel getDelegate() {
        return delegate;
    }

    public void setDelegate(BaseChannel delegate) {
        this.delegate = delegate;
    }


    @Override
    public void sendValues(int what, int[]addr, float[]cn, String[]parameters) {

        // Codes from 1000 up are never forwarded to the delegate.
        if (what < 1000) {
            if (delegate != null) {
                delegate.sendValues(what, addr, cn, parameters);
            }
        }
    }

    @Override
    public void registerCallback(Request listener,int what)
    {
        if(listener==null)
            return;
        // Codes outside 0 to 1199, the size of ProtocolState.slots, are ignored.
        if(what>=0 && what<1200)
        {
            // Removes the listener from the shared list once slots[what] has been claimed.
            if(ProtocolState.slots[what]!=null)
            {
                ModuleCallbackList.unregisterUid(ProtocolState.sharedSlot,listener,what);
            }
        }
        return;
    }

    @Override
    public void registerCallbackWithMask(Request listener,int what,int mask)
    {
        if(listener==null)
            return;
        if(what>=0 && what<1200)
        {
            //如果当前协议处理器没有注册这个值,就用共享的，
            if(ProtocolState.slots[what]==null)
            {
                // Checked again under the lock so only the first registration for a code assigns
                // sharedSlot; each registered code then points at the same shared list.
                synchronized (this) {
                    if (ProtocolState.slots[what] == null)
                        ProtocolState.slots[what] = ProtocolState.sharedSlot;
                }
           }

            //把同一个listener放到对应 what的 链表中
            ModuleCallbackList.registerUid(ProtocolState.sharedSlot,listener,what);

            //区分系统定义的，还是应用定义的
            if(mask==0)
                return;
            // With a nonzero mask, codes below 1000 let the delegate send its current value, such
            // as GpsHeatHandler's stored flag; 1000 and 1001 get currentSlot and currentMode, and
            // other codes get nothing.
            if(what<1000)
            {
                if (delegate != null) {
                    delegate.registerCallbackWithMask(listener, what, mask);
                }
            }
            else
            {
                //系统默认回传的
                switch (what)
                {
                    case 1000:
                      ModuleCallbackList.sendInts(listener,what,ProtocolState.currentSlot);
                    break;

                    case 1001:
                        ModuleCallbackList.sendInts(listener,what,ProtocolState.currentMode);
                    break;
                }
            }
        }
        return;
    }
}

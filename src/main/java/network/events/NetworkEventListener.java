/*
 * Gives empty bodies for the network management observer callbacks, so an instance can be
 * registered and ignores the events it receives.
 */
package network.events;

import android.net.INetworkManagementEventObserver;

// simple default implementation of the event listener
public class NetworkEventListener extends INetworkManagementEventObserver.Stub { 

    /**
     * Each callback returns at once; a subclass can override only the events it needs and keep
     * these empty bodies for the rest.
     */
    @Override
    public void interfaceStatusChanged(String iface, boolean up) { 
         
    }

    @Override
    public void interfaceLinkStateChanged(String iface, boolean up) { 
        
    }

    @Override
    public void interfaceAdded(String iface) { 
        
    }

    @Override
    public void interfaceRemoved(String iface) { 
        
    }

    @Override
    public void addressUpdated(String iface, String address, int flags, int scope) { 
         
    }

    @Override
    public void addressRemoved(String iface, String address, int flags, int scope) {
       
    }

    @Override
    public void limitReached(String limitName, String iface) { 

    }

    @Override
    public void interfaceClassDataActivityChanged(String label, boolean active) { 

    }

}

/*
 * Relays ADAS commands between a command session and CanUpManager, dropping repeats and caching
 * the latest values. One lazily built instance opens the "adas" session in its constructor.
 * onCommand forwards commands 0, 2 and 5 directly and checks commands 3 and 4 against lastString
 * and lastInts before passing them on. registerCallbackWithMask replays those cached values to a
 * new subscriber when its mask is nonzero.
 */
package adas;

import app.ipc.ModuleData;
import app.ipc.Request;
import app.util.PrefsWorker;
import app.util.SystemUtil;
import base.CommandService;

import java.util.Arrays;

public class AdasController extends CommandService {

    public static AdasController instance;
    @Override
    public void onSessionReady(PrefsWorker pw) {


    }

    public AdasController(){
        CanUpManager.setName("Adas-TRAN");

        startSession("adas");

    }

    /**
     * Synchronized so that concurrent first calls through here build one controller and start the
     * session once.
     */
    public synchronized static AdasController getInstance(){
        if(instance == null)
            instance = new AdasController();
        return instance;
    }

    @Override
    public void onCommand(int cmd, int[] ints, float[] floats, String[] strings) {

        switch (cmd){
            case 0:
            case 2:
            case 5:
                CanUpManager.forward(cmd,ints,floats,strings);
                break;
            case 4:
                // Compares array contents, so an equal array arriving again is dropped. The field
                // then holds the caller's own array reference.
                if(!Arrays.equals(ints,lastInts)){
                    lastInts = ints;
                    dispatchUpdate(cmd,ints,null,null);
                }
                break;
            case 3:
                // A missing first string is ignored. Otherwise the string is cached before it is
                // forwarded, so the same text arriving twice goes out once.
                if(SystemUtil.hasIndex(strings,0) && !SystemUtil.equalsNonNull(lastString,strings[0])){
                    sendCommand(cmd,(lastString = strings[0]));
                }
                break;
        }


    }

    public String lastString = "";
    public int[] lastInts = null;



    public void sendCommand(int cmd,String... strings){
        CanUpManager.forward(cmd,null,null,strings);
    }


    @Override
    public void onNotify(int cmd, int[] ints, float[] floats, String[] strings) {

    }

    @Override
    public void registerCallback(Request r, int flag) {
        if(r != null){
            CanUpManager.register(r,flag);
        }
    }

    @Override
    public void registerCallbackWithMask(Request r, int flag, int mask) {
        super.registerCallbackWithMask(r,flag,mask);
        if(r != null){
            CanUpManager.subscribe(r,flag);

            // A zero mask subscribes the callback without replaying any cached value.
            if(mask == 0)
                return;

            switch (flag) {
                case 3:
                    CanUpManager.pushString(r,flag,lastString);
                    break;
                case 4:
                    // lastInts stays null until the first command 4, so nothing is pushed before
                    // then.
                    if(lastInts != null)
                        CanUpManager.pushInts(r,flag,lastInts);
                    break;
            }
        }
    }


    @Override
    public ModuleData queryState(int cmd, int[] ints, float[] floats, String[] strings) {

        return null;
    }




}

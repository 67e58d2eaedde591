/*
 * Customer variant on top of C_001_FYT that sets its own name and store flag, remaps one V2850
 * image channel after the parent's mapping, and forwards the eighteen external-DVR key codes to
 * the MCU. onHandleDvrKey claims keys 0 to 17 and returns false for any other key.
 */
package module.customer;

import dev.ToolkitDev;

import module.video.ImageDevice;
import module.video.V2850;

import store.DataStore;

public class Customer_102 extends C_001_FYT {
    /**
     * Key codes accepted by onHandleDvrKey. Each value is also the argument sent to the MCU, so
     * changing a value changes what the MCU receives.
     */
    public static final int JLY_ExDvr_List = 0;
    public static final int JLY_ExDvr_Up = 1;
    public static final int JLY_ExDvr_Down = 2;
    public static final int JLY_ExDvr_Left = 3;
    public static final int JLY_ExDvr_Right = 4;
    public static final int JLY_ExDvr_Ok = 5;
    public static final int JLY_ExDvr_DirLeftUp = 6;
    public static final int JLY_ExDvr_DirLeftDown = 7;
    public static final int JLY_ExDvr_DirRightUp = 8;
    public static final int JLY_ExDvr_DirRightDown = 9;
    public static final int JLY_ExDvr_DirLocAll = 10;
    public static final int JLY_ExDvr_DirMute = 11;
    public static final int JLY_ExDvr_LocPrev = 12;
    public static final int JLY_ExDvr_LocNext = 13;
    public static final int JLY_ExDvr_LocPlay = 14;
    public static final int JLY_ExDvr_LocStop = 15;
    public static final int JLY_ExDvr_LocPause = 16;
    public static final int JLY_ExDvr_LocRec = 17;

    @Override
    void setupCustomerInfo() {
        // Replaces the parent's values outright, since super is not called here.
        DataCustomer.sCustomerName = "JLY";
        DataStore.sCustomerStoreFlag = 258;
    }

    @Override
    protected void config9853() {
        // Adds nothing to the parent's configuration.
        super.config9853();
    }

    @Override
    void setImageChannel(ImageDevice instance) {
        super.setImageChannel(instance);
        // Runs after the parent, so its mapping of channel 5 to 4 takes effect on a V2850; other
        // devices keep the parent's setup.
        if (instance instanceof V2850) {
            instance.setImageChannel(5, 4);
        }
    }

    @Override
    public boolean onHandleDvrKey(int key, int state) {
        // Every listed key sends writeMcu(1, 9, key) with the key's own value, for example
        // JLY_ExDvr_Ok sends 5. state is not read, so every call with a listed key sends one
        // write.
        switch (key) {
            case JLY_ExDvr_List :
                ToolkitDev.writeMcu(1, 9, JLY_ExDvr_List);
                break;
            case JLY_ExDvr_Up :
                ToolkitDev.writeMcu(1, 9, JLY_ExDvr_Up);
                break;
            case JLY_ExDvr_Down :
                ToolkitDev.writeMcu(1, 9, JLY_ExDvr_Down);
                break;
            case JLY_ExDvr_Left :
                ToolkitDev.writeMcu(1, 9, JLY_ExDvr_Left);
                break;
            case JLY_ExDvr_Right :
                ToolkitDev.writeMcu(1, 9, JLY_ExDvr_Right);
                break;
            case JLY_ExDvr_Ok :
                ToolkitDev.writeMcu(1, 9, JLY_ExDvr_Ok);
                break;
            case JLY_ExDvr_DirLeftUp :
                ToolkitDev.writeMcu(1, 9, JLY_ExDvr_DirLeftUp);
                break;
            case JLY_ExDvr_DirLeftDown :
                ToolkitDev.writeMcu(1, 9, JLY_ExDvr_DirLeftDown);
                break;
            case JLY_ExDvr_DirRightUp :
                ToolkitDev.writeMcu(1, 9, JLY_ExDvr_DirRightUp);
                break;
            case JLY_ExDvr_DirRightDown :
                ToolkitDev.writeMcu(1, 9, JLY_ExDvr_DirRightDown);
                break;
            case JLY_ExDvr_DirLocAll :
                ToolkitDev.writeMcu(1, 9, JLY_ExDvr_DirLocAll);
                break;
            case JLY_ExDvr_DirMute :
                ToolkitDev.writeMcu(1, 9, JLY_ExDvr_DirMute);
                break;
            case JLY_ExDvr_LocPrev :
                ToolkitDev.writeMcu(1, 9, JLY_ExDvr_LocPrev);
                break;
            case JLY_ExDvr_LocNext :
                ToolkitDev.writeMcu(1, 9, JLY_ExDvr_LocNext);
                break;
            case JLY_ExDvr_LocPlay :
                ToolkitDev.writeMcu(1, 9, JLY_ExDvr_LocPlay);
                break;
            case JLY_ExDvr_LocStop :
                ToolkitDev.writeMcu(1, 9, JLY_ExDvr_LocStop);
                break;
            case JLY_ExDvr_LocPause :
                ToolkitDev.writeMcu(1, 9, JLY_ExDvr_LocPause);
                break;
            case JLY_ExDvr_LocRec :
                ToolkitDev.writeMcu(1, 9, JLY_ExDvr_LocRec);
                break;
            // Unlisted keys return false, leaving them unhandled here.
            default:
                return false;
        }
        return true;
    }
}

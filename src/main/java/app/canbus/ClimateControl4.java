/*
 * Bridges a vehicle bus and the head unit for climate, parking sensors, steering, clock and a
 * stored level setting. parseFrame decodes incoming frames by their first byte and forwards values
 * as params, sensor distances, camera state or key events. cmd and onSwitchCommand turn app
 * requests into outgoing writes. onInit opens the preference store, queues the clock sync, reads
 * the source and configures settings, and onRelease undoes those registrations. The level lives in
 * the static windLevel and in the store under key kind, and resetTask restarts a countdown in
 * which countdownTask reapplies it.
 */
package app.canbus;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.text.format.Time;

import app.App;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import app.canbus2.BusSender;
import module.customer.DataCustomer;
import dev.ToolkitDev;
import module.main.HandlerMain;
import module.main.EventMain;
import module.main.DataMain;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.Print;

public class ClimateControl4 extends BaseModule {
    /**
     * Store named after the class's simple name; it is opened by addTick in onInit and released by
     * removeTick in onRelease.
     */
    public SharedPreferencesHelper mSph;
    /**
     * Key under which the level is stored in mSph; reads fall back to 1 when nothing is stored.
     */
    public final int kind;
    /**
     * Source number taken from the high 16 bits of CanBusState.lastSource. Values 3 and 4 pick
     * settings in onInit, and 4 also turns on camera handling for frame 0x76.
     */
    public int source;
    /**
     * Main-thread handler: a message with what 0 refreshes the right camera, and any other message
     * is ignored.
     */
    public Handler handler;
    /**
     * Pairs of frame code and key code for frame type 6, searched in order by the first element;
     * for example, code 5 maps to key 0 and code 6 to key 29.
     */
    public int[][] codeMap;
    /**
     * Runs left before countdownTask stops itself; it is set back to 5 when it reaches zero and
     * when resetTask restarts the cycle.
     */
    public byte countdown;
    /**
     * Registered for ACC-on in onInit; it posts countdownTask and restores the count to 5 so the
     * reapply cycle starts fresh.
     */
    public Runnable resetTask;
    public Runnable countdownTask;
    public Runnable timeSyncTask;
    /**
     * Static, so every instance shares the last applied level; applyLevel writes it before
     * comparing it with the store.
     */
    public static int windLevel = 1;
    /**
     * Last code byte read from a type 6 frame, kept unsigned in the range 0 to 255.
     */
    public int state;
    /**
     * Index into codeMap of the key last pressed by a type 6 frame; 0xFF means no key is held.
     */
    public int savedIndex = 0xFF;

    public ClimateControl4() {
        this.mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
        this.kind = 1;
        this.state = 0;
        this.codeMap = new int[][]{new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 33}, new int[]{4, 32}, new int[]{5, 0}, new int[]{6, 29}};
        this.source = 3;
        this.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                if(message.what == 0) {
                    CanbusFactory.refreshRightCamera();
                }
            }
        };

        this.countdown = 5;
        this.resetTask = new Runnable() {
            @Override
            public void run() {
                BusSender.post(countdownTask);
                countdown = 5;
            }
        };
        this.countdownTask = new Runnable() {
            @Override
            public void run() {
                // Each run lowers the count. Starting from 5, the runs that leave 4, 3, 2 and 1
                // reapply the stored level, and the run that reaches 0 cancels the task and
                // restores 5, so one cycle gives four reapplies.
                countdown = (byte)(countdown - 1);
                if(countdown <= 0) {
                    BusSender.cancel(countdownTask);
                    countdown = 5;
                }
                else {
                    applyLevel(mSph.get(kind, 1));
                }
            }
        };
        this.timeSyncTask = new Runnable() {
            @Override
            public void run() {
                // Sends the current local date and time to the bus
                Time time = new Time(Time.getCurrentTimezone());
                time.setToNow();
                // The year is sent as years since 2000, and the month is shifted from Time's
                // zero-based month to 1 through 12.
                byte year = (byte)(time.year - 2000);
                byte month = (byte)(time.month + 1);
                byte day = (byte)time.monthDay;
                byte hour = (byte)time.hour;
                byte minute = (byte)time.minute;
                // Minute, day and year go out with bit 7 set; the weekday comes straight from
                // Time, where 0 is Sunday.
                ToolkitDev.writeMcu(227, 115, 8, 0, 128, ((byte)time.weekDay), minute | 0x80, hour, day | 0x80, month, year | 0x80);
            }
        };
    }

    @Override
    public void onInit() {
        // Must run before applyLevel below, which loads and may store through mSph.
        this.mSph.addTick();
        // The clock sync joins the queue here and leaves it in onRelease.
        CanbusFactory.addToQueueJ(this.timeSyncTask);
        // Example: a lastSource of 0x00040000 gives source 4.
        this.source = CanBusState.lastSource >> 16 & 0xFFFF;
        switch(this.source) {
            case 3: {
                // Restores the stored level, or 1 when nothing is stored, and sends it at once.
                this.applyLevel(this.mSph.get(this.kind, 1));
                // Orientation 1 is Configuration.ORIENTATION_PORTRAIT. Portrait names one package
                // with option 0; any other orientation names none with option 1.
                if(App.getInstance().getResources().getConfiguration().orientation == 1) {
                    String[] packages = new String[1];
                    packages[0] = "com.valdetra.canbus";
                    this.settings.packageNames = packages;
                    ModuleConfig config = this.settings;
                    config.option = 0;
                }
                else {
                    this.settings.packageNames = null;
                    this.settings.option = 1;
                }

                this.settings.mode = 1;
                // These key codes are exactly the ones onSwitchCommand handles.
                this.settings.keyCodes = new int[]{34, 35, 37, 38, 39, 41, 42};
                break;
            }
            // Source 4 names the package whatever the orientation and always uses option 1.
            case 4: {
                this.applyLevel(this.mSph.get(this.kind, 1));
                String[] packages = new String[1];
                packages[0] = "com.valdetra.canbus";
                this.settings.packageNames = packages;
                this.settings.mode = 1;
                this.settings.option = 1;
                this.settings.keyCodes = new int[]{34, 35, 37, 38, 39, 41, 42};
                break;
            }
            // Any other source clears the packages and sets mode 0 without applying the level;
            // option and keyCodes keep their previous values.
            default: {
                this.settings.packageNames = null;
                this.settings.mode = 0;
            }
        }

        // Each ACC-on runs resetTask, which restarts the level countdown.
        EventMain.NE_ACC_ON.addNotify(this.resetTask, 1);
    }

    @Override
    public void onRelease() {
        this.mSph.removeTick();
        CanbusFactory.removeFromQueueJ(this.timeSyncTask);
        EventMain.NE_ACC_ON.removeNotify(this.resetTask);
        // Stops a countdown still in progress so it cannot reapply the level after release.
        BusSender.cancel(this.countdownTask);
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Only indexes 0 to 0x6C are valid slots; other indexes are ignored, and the callback
        // receives nothing.
        if(updateCode >= 0 && updateCode < 0x6D) {
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    @Override
    public ModuleObject get(int type, int[] ints, float[] floats, String[] strings) {
        // No query is answered here; callers always get null.
        return null;
    }

    @Override
    public void cmd(int messageType, int[] ints, float[] floats, String[] strings) {
        switch(messageType) {
            case 0: {
                // Needs two ints, which are written unchanged; a null or shorter array sends
                // nothing.
                if(ints != null && ints.length > 1) {
                    ToolkitDev.writeMcu(227, 113, 2, ints[0], ints[1]);
                }

                break;
            }
            case 1: {
                if(ints == null || ints.length <= 1) {
                    break;
                }

                // Any level other than 255 goes through applyLevel, with ints[0] unused. A level
                // of 255 is sent as is, with ints[0] as the index, and is not stored.
                if(ints[1] != 255) {
                    this.applyLevel(ints[1]);
                    return;
                }

                this.sendLevel(ints[0], ints[1]);
                break;
            }
        }
    }

    @Override
    public void onSwitchCommand(int[] args) {
        // args[0] is the key code and args[1] the requested state; a null array or one with fewer
        // than two entries is ignored.
        if(args == null) {
            return;
        }
        else if(args.length < 2) {
            return;
        }

        switch(args[0]) {
            // For the on/off keys, a pulse goes out only when the state held in the slot differs
            // from the request, since each pulse toggles. Here the low two bits of slot 103 must
            // be 1 to switch on, or 2 to switch off.
            case 34: {
                if(args[1] != 0) {
                    if((CanBusState.slotValues[103] & 3) == 1) {
                        this.pulseFeature(8);
                    }
                }
                else if((CanBusState.slotValues[103] & 3) == 2) {
                    this.pulseFeature(8);
                }
                break;
            }
            case 35: {
                // Uses bit 0 of slot 104: a request for on with bit 0 clear, or for off with bit 0
                // set, sends feature 1.
                if(args[1] != 0) {
                    if((CanBusState.slotValues[104] & 1) == 0) {
                        this.pulseFeature(1);
                    }
                }
                else if((CanBusState.slotValues[104] & 1) == 1) {
                    this.pulseFeature(1);
                }
                break;
            }
            case 37: {
                if(args[1] != 0) {
                    // Same test on bit 5 of slot 103, for feature 5.
                    if((CanBusState.slotValues[103] >> 5 & 1) == 0) {
                        this.pulseFeature(5);
                    }
                }
                else if((CanBusState.slotValues[103] >> 5 & 1) == 1) {
                    this.pulseFeature(5);
                }
                break;
            }
            case 38: {
                // Bits 2 and 3 of slot 103 form a field. A request of 1 pulses when the field is
                // 1, a request of 0 pulses when it is 2 or 3, and other requests do nothing.
                // Example: slot value 0x08 gives field 2, so a request of 0 sends feature 3.
                if(args[1] != 1) {
                    if(args[1] != 0) {
                        return;
                    }

                    if((CanBusState.slotValues[103] >> 2 & 3) != 2 && (CanBusState.slotValues[103] >> 2 & 3) != 3) {
                        return;
                    }

                    this.pulseFeature(3);
                }
                else if((CanBusState.slotValues[103] >> 2 & 3) == 1) {
                    this.pulseFeature(3);
                }
                break;
            }
            case 39: {
                // Direction key: -1 sends feature 7 and any other value sends feature 6, with no
                // slot check.
                if(args[1] == -1) {
                    this.pulseFeature(7);
                }
                else {
                    this.pulseFeature(6);
                }
                break;
            }
            case 41: {
                // Keys 41 and 42 pick one of two features by the request alone, also without
                // checking state.
                if(args[1] != 0) {
                    this.pulseFeature(12);
                }
                else {
                    this.pulseFeature(13);
                }
                break;
            }
            case 42: {
                if(args[1] != 0) {
                    this.pulseFeature(14);
                }
                else {
                    this.pulseFeature(15);
                }
            }
        }
    }

    // Sends a press followed by a release
    public final void pulseFeature(int featureMask) {
        this.sendValues(0, new int[]{featureMask, 1}, null, null);
        this.sendValues(0, new int[]{featureMask, 0}, null, null);
    }

    @Override
    public void parseFrame(byte[] buffer, int position, int length) {
        // The first byte selects the frame type, and data starts at position + 2. The negative
        // cases are type bytes with bit 7 set, read as signed.
        switch(buffer[position]) {
            case 2: {
                if(CanBusState.isEnabled()) {
                    // Byte 7 is a signed step count, and the result is 1000 plus ten per step.
                    // Example: 0xFB has magnitude 5 and gives 950, while 0x05 gives 1050.
                    int offset = buffer[position + 7] & 0xFF;
                    if((offset & 0x80) != 0) {
                        offset = 1000 - (~offset + 1 & 0x7F) * 10;
                    }
                    else {
                        offset = 1000 + (offset & 0x7F) * 10;
                    }

                    HandlerMain.tempOut(offset);
                }

                break;
            }
            case 0x32: {
                if(CanBusState.isEnabled()) {
                    // Byte 2 drives the two left rear sensors and byte 3 the two right ones. Any
                    // value other than 1 or 2 maps to 10.
                    HandlerMain.radarRl(this.mapTemp(buffer[position + 2]));
                    HandlerMain.radarRml(this.mapTemp(buffer[position + 2]));
                    HandlerMain.radarRmr(this.mapTemp(buffer[position + 3] & 0x7F));
                    HandlerMain.radarRr(this.mapTemp(buffer[position + 3] & 0x7F));
                    // For the front bytes, the outer corners use mapTemp and the two middle ones
                    // use mapTempAlt, which also turns 3 into 9.
                    HandlerMain.radarFl(this.mapTemp(buffer[position + 4]));
                    HandlerMain.radarFml(this.mapTempAlt(buffer[position + 5] & 0x7F));
                    HandlerMain.radarFmr(this.mapTempAlt(buffer[position + 6]));
                    HandlerMain.radarFr(this.mapTemp(buffer[position + 7] & 0x7F));
                }

                break;
            }
            case 0x33: {
                CanbusFactory.sendSteerAngleDelta(buffer[position + 2], buffer[position + 3], 7760, true, 5240);
                break;
            }
            case 0x76: {
                CanbusFactory.sendParam(0x62, buffer[position + 2] & 0xFF);
                // Camera handling applies only for source 4 with a customer id other than 9. A
                // byte 5 of 1 or 2 enables the right camera, and any other value refreshes it.
                if(DataCustomer.sCustomerId != 9 && this.source == 4) {
                    byte cameraState = buffer[position + 5];
                    if(cameraState != 1 && cameraState != 2) {
                        CanbusFactory.refreshRightCamera();
                    }
                    else {
                        CanbusFactory.enableRightCamera();
                    }
                }

                // The whole frame is printed as hex for every frame of this type.
                Print.screenHex(buffer, position, length);
                break;
            }
            case -79: {
                byte data2 = buffer[position + 2];
                byte data3 = buffer[position + 3];
                byte data4 = buffer[position + 4];
                byte data5 = buffer[position + 5];
                byte data6 = buffer[position + 6];
                byte data7 = buffer[position + 7];
                byte data8 = buffer[position + 8];
                // Bytes 2 to 8 are published raw as params 0x64 to 0x6A before being decoded
                // below.
                CanbusFactory.sendParam(0x64, data2 & 0xFF);
                CanbusFactory.sendParam(0x65, data3 & 0xFF);
                CanbusFactory.sendParam(0x66, data4 & 0xFF);
                CanbusFactory.sendParam(0x67, data5 & 0xFF);
                CanbusFactory.sendParam(0x68, data6 & 0xFF);
                CanbusFactory.sendParam(0x69, data7 & 0xFF);
                CanbusFactory.sendParam(0x6A, data8 & 0xFF);
                CanbusFactory.sendParam(21, buffer[position + 3] >> 0 & 7);
                // Bits 3 to 5 of byte 3 pick a mode. The branches below set params 18, 19 and 20
                // as follows: 1 gives 0,1,0; 2 gives 0,1,1; 3 gives 0,0,1; 4 gives 1,0,1; 5 gives
                // 1,0,0; anything else gives all 0.
                int flow = buffer[position + 3] >> 3 & 7;
                int param18;
                int param19;
                int param20;
                if(flow != 1) {
                    if(flow != 2) {
                        if(flow == 3) {
                            param18 = 0;
                            param19 = 0;
                            param20 = 1;
                        }
                        else if(flow == 4) {
                            param18 = 1;
                            param19 = 0;
                            param20 = 1;
                        }
                        else if(flow == 5) {
                            param18 = 1;
                            param19 = 0;
                            param20 = 0;
                        }
                        else {
                            param18 = 0;
                            param19 = 0;
                            param20 = 0;
                        }
                    }
                    else {
                        param18 = 0;
                        param19 = 1;
                        param20 = 1;
                    }
                }
                else {
                    param18 = 0;
                    param19 = 1;
                    param20 = 0;
                }

                CanbusFactory.sendParam(0x12, param18);
                // Param 0x41 repeats the value of param 18.
                CanbusFactory.sendParam(0x41, param18);
                CanbusFactory.sendParam(19, param19);
                CanbusFactory.sendParam(20,
                        param20);
                // With the reversetemp property true, params 27 and 28 swap sources; the values
                // themselves are built the same way.
                if(SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    // Each temperature has five bits: bit 6 of byte 3 (or of byte 5) becomes bit
                    // 4, and a nibble of byte 4 fills the rest. Example: byte 3 of 0x40 with byte
                    // 4 of 0x3A gives 16 | 10 = 26 for the first value, and 3 plus bit 6 of byte 5
                    // for the second.
                    CanbusFactory.sendParam(28, buffer[position + 3] >> 2 & 16 | buffer[position + 4] >> 0 & 15);
                    CanbusFactory.sendParam(27, buffer[position + 5] >> 2 & 16 | buffer[position + 4] >> 4 & 15);
                }
                else {
                    CanbusFactory.sendParam(27, buffer[position + 3] >> 2 & 16 | buffer[position + 4] >> 0 & 15);
                    CanbusFactory.sendParam(28, buffer[position + 5] >> 2 & 16 | buffer[position + 4] >> 4 & 15);
                }

                // Byte 5 also holds two-bit fields in bits 0-1 and 2-3 and flags in bits 4 and 5;
                // bit 0 of byte 6 gives param 13.
                CanbusFactory.sendParam(11, buffer[position + 5] >> 0 & 3);
                CanbusFactory.sendParam(12, buffer[position + 5] >> 2 & 3);
                CanbusFactory.sendParam(14, buffer[position + 5] >> 4 & 1);
                CanbusFactory.sendParam(16, buffer[position + 5] >> 5 & 1);
                CanbusFactory.sendParam(13, buffer[position + 6] >> 0 & 1);
                break;
            }
            case -16: {
                byte kindCode = buffer[position + 2];
                // Subtypes 1 to 4 carry a 7-byte name decoded with the platform default charset.
                // Subtype 5 reports whether the low 7 bits of byte 3 equal 1. Other subtypes are
                // ignored.
                switch(kindCode) {
                    case 1: 
                    case 2: 
                    case 3: 
                    case 4: {
                        CanbusFactory.setDisplayName(new String(buffer, position + 3, 7));
                        break;
                    }
                    case 5: {
                        if((buffer[position + 3] & 0x7F) == 1) {
                            CanbusFactory.sendParam(0x6B, 1);
                        }
                        else {
                            CanbusFactory.sendParam(0x6B, 0);
                        }

                        break;
                    }
                }

                break;
            }
            case 6: {
                byte code = buffer[position + 2];
                byte count = buffer[position + 3];
                // The code is stored unsigned; when no entry matches, the loop leaves index equal
                // to codeMap.length.
                this.state = code & 0xFF;
                int index = 0;
                while(true) {
                    if(index >= this.codeMap.length) {
                        break;
                    }

                    if(this.state == this.codeMap[index][0]) {
                        // A match also records the index, so a later release frame carrying any
                        // code can release this key.
                        if(this.state != 0) {
                            this.savedIndex = index;
                        }

                        break;
                    }
                    else {
                        ++index;
                        continue;
                    }
                }

                switch(this.state) {
                    // Codes 1 to 4 send the key count times with 0, then once with 1. Example:
                    // code 2 with count 3 sends key 8 three times with 0 and once with 1. Codes 3
                    // and 4 use keys 31 and 30 rather than their codeMap entries.
                    case 1: {
                        int repeat = 0;
                        while(true) {
                            if(repeat >= (count & 0xFF)) {
                                break;
                            }

                            BusSender.sendKey(7, 0);
                            ++repeat;
                            continue;
                        }

                        BusSender.sendKey(7, 1);
                        return;
                    }
                    case 2: {
                        int repeat = 0;
                        while(true) {
                            if(repeat >= (count & 0xFF)) {
                                break;
                            }

                            BusSender.sendKey(8, 0);
                            ++repeat;
                            continue;
                        }

                        BusSender.sendKey(8, 1);
                        return;
                    }
                    case 3: {
                        int repeat = 0;
                        while(true) {
                            if(repeat >= (count & 0xFF)) {
                                break;
                            }

                            BusSender.sendKey(31, 0);
                            ++repeat;
                            continue;
                        }

                        BusSender.sendKey(31, 1);
                        return;
                    }
                    case 4: {
                        int repeat = 0;
                        while(true) {
                            if(repeat >= (count & 0xFF)) {
                                break;
                            }

                            BusSender.sendKey(30, 0);
                            ++repeat;
                            continue;
                        }

                        BusSender.sendKey(30, 1);
                        return;
                    }
                    // Other codes act as press and release: count 1 presses the matched key with
                    // 0, count 0 releases the remembered key with 1 and clears it, and other
                    // counts do nothing.
                    default: {
                        int pressed = count & 0xFF;
                        if(pressed == 1) {
                            if(index >= this.codeMap.length) {
                                return;
                            }

                            BusSender.sendKey(this.codeMap[index][1], 0);
                            return;
                        }

                        if(pressed == 0) {
                            int saved = this.savedIndex;
                            // Example: code 5 with count 1 presses key 0 and saves index 4; a
                            // later frame with count 0 then releases key 0, even when its code,
                            // such as 0, has no entry.
                            if(saved < this.codeMap.length && saved != 0xFF) {
                                BusSender.sendKey(this.codeMap[saved][1], 1);
                            }

                            this.savedIndex = 0xFF;
                        }
                    }
                }

                break;
            }
        }
    }

    /**
     * Sets the shared level, publishes it as param 0x6C, then sends it with index 255. The store
     * is written only when its value differs, so mSph must already be open.
     */
    public final void applyLevel(int level) {
        // The static is set first, so the comparison below is made against the new level.
        ClimateControl4.windLevel = level;
        CanbusFactory.sendParam(0x6C, level);
        if(this.mSph.get(this.kind, 1) != ClimateControl4.windLevel) {
            this.mSph.putDelay(this.kind, ClimateControl4.windLevel);
        }

        this.sendLevel(255, ClimateControl4.windLevel);
    }

    public void sendLevel(int index, int level) {
        // The target is 1 when DataMain.sourceOn is 1, and 0x10 for any other value.
        int target = DataMain.sourceOn == 1 ? 1 : 0x10;

        ToolkitDev.writeMcu(227, 245, 8, target, index, level, 0x80, 0, 0x80,
                0, 0x80);
    }

    /**
     * Maps a sensor code: 1 gives 3, 2 gives 5, and anything else, negative bytes included, gives
     * 10.
     */
    public final int mapTemp(int code) {
        int result = 10;
        switch(code) {
            case 1: {
                return 3;
            }
            case 2: {
                return 5;
            }
        }

        return result;
    }

    /**
     * Works like mapTemp but also maps 3 to 9.
     */
    public final int mapTempAlt(int code) {
        int result = 10;
        switch(code) {
            case 1: {
                return 3;
            }
            case 2: {
                return 5;
            }
            case 3: {
                return 9;
            }
        }

        return result;
    }
}

/*
 * Static helpers that swap the active upgrade handler, route incoming bytes to it, pick a handler
 * number from the current source id, and send outgoing frames and update events. switchScreen is
 * the main path. It calls onExit on the old handler, builds the new one with createScreen, and
 * stores it in both CanUpService and CanState.handler. It then attaches the new handler as a byte
 * listener to the queue or codec chosen by CanbusManager, CanBusState and AppState. Finally it
 * records the old and new state numbers and reports the change through sendEvent, which goes
 * through dispatchEvent to CanUpService.dispatchUpdate.
 */
package app.upgrade;

import base.CommandService;
import app.canbus.CanBusState;
import app.canbus.CanbusManager;
import app.canbus2.ProtocolState;
import protocol.AppState;
import protocol.CanPort;
import protocol.SerialDeviceSetup;
import app.util.ByteArrayListener;
import app.util.ByteSink;
import app.util.SystemUtil;
import app.util.TickTimer;

/**
 * Every member is static and the class keeps no fields of its own. All state it reads and writes
 * lives in CanState, CanBusState, AppState, ProtocolState and CanBusHolder, so calls from
 * different places act on the same shared values.
 */
public class ScreenManager
{
    /**
     * Registers the task with TickTimer.tick100Ms. postToGameThreadFront removes the same Runnable
     * again, so callers must keep the instance if they want to withdraw it later.
     */
    public static void postToGameThread(Runnable task)
    {
        TickTimer.tick100Ms.addTask(task);
    }
    /**
     * Same as postToGameThread but uses TickTimer.tick1000Ms. Withdraw the same instance with
     * postToUiThreadFront.
     */
    public static void postToUiThread(Runnable task)
    {
        TickTimer.tick1000Ms.addTask(task);
    }

    /**
     * Replaces the active handler with a fresh one for newState and rewires byte input to it. The
     * order is exit old, create, register, enter, route input, record state, refresh transport,
     * then send event 100.
     */
    public static void switchScreen(int newState)
    {
        // Asking for the state that is already active does nothing at all. No handler is rebuilt,
        // onExit and onEnter are not called, and no event is sent.
        if(CanState.state!=newState)
        {
            // The outgoing handler is read from the service before setHandler replaces it. On the
            // very first switch there may be none, which the null check allows.
            UpgradeBase oldScreen = CanUpService.getInstance().getHandler();
            if(oldScreen != null)
            {
                // onExit runs before the replacement is built. Any cleanup in the old handler
                // therefore finishes before the new handler's constructor or onEnter runs.
                oldScreen.onExit();
            }
            // createScreen returns a new object on every call and falls back to a plain
            // UpgradeBase for unknown states, so newScreen is never null here.
            UpgradeBase newScreen = createScreen(newState);
            // The service is pointed at the new handler before onEnter runs. Anything onEnter
            // triggers through the service already reaches the new handler.
            CanUpService.getInstance().setHandler(newScreen);
            if(newScreen != null)
            {
                newScreen.onEnter();
            }
            // CanState.handler mirrors the service's handler. Both must be updated together, or
            // code reading one of them would see a stale object.
            CanState.handler = newScreen;
            // Only handlers that implement ByteArrayListener get wired to an input. The same
            // three-way choice runs in each branch. If lastSource is 8454438 or 7406023, the
            // listener is bound between AppState.doneQueue and AppState.routeQueue. Otherwise it
            // goes to the source chosen by the surrounding condition.
            if(newScreen instanceof ByteArrayListener)
            {
                ByteArrayListener listener = (ByteArrayListener) newScreen;
                // When CanbusManager reports enabled, ordinary sources feed the listener through
                // ProtocolState.codec rather than the ring queue.
                if(CanbusManager.getInstance().isEnabled())
                {
                    // lastSource is compared as a whole value here, without the low/high 16-bit
                    // split that getInstructionType uses.
                    switch (CanBusState.lastSource) {
                        case 8454438:
                        case 7406023:
                            AppState.doneQueue.bindListener(AppState.routeQueue, listener);
                            break;
                        default:
                            ProtocolState.codec.setListener(listener);
                            break;
                    }
                }
                else if(CanBusState.tickCount == 0){
                    // Reached only when CanbusManager is disabled. A tickCount of zero selects the
                    // ring queue as the byte source for ordinary sources.
                    switch (CanBusState.lastSource) {
                        case 8454438:
                        case 7406023:
                            AppState.doneQueue.bindListener(AppState.routeQueue, listener);
                            break;
                        default:
                            // The listener replaces whatever AppState.ringQueue delivered to
                            // before. The non-listener branch below puts AppState.inPort back.
                            AppState.ringQueue.setListener(listener);
                            break;
                    }
                }
                else if(AppState.inPort != null){
                    // Reached when CanbusManager is disabled, tickCount is nonzero and inPort
                    // exists. If tickCount is nonzero and inPort is null, the new handler is not
                    // attached to any input.
                    switch (CanBusState.lastSource) {
                        case 8454438:
                        case 7406023:
                            AppState.doneQueue.bindListener(AppState.routeQueue, listener);
                            break;
                        // The cast requires AppState.inPort to be a CanPort at runtime. Any other
                        // type makes this line throw ClassCastException, and the state fields
                        // below are then never updated.
                        default:
                            ((CanPort) AppState.inPort).attachListener(listener);
                            break;
                    }
                }
            }
            else{
                // A handler that cannot take bytes must not leave the previous handler still
                // receiving them. The input is detached from the codec, or handed back to the ring
                // queue, depending on the same enabled flag.
                if(CanbusManager.getInstance().isEnabled()){
                    ProtocolState.codec.setListener(null);
                }
                else{
                    // Restores AppState.inPort as the ring queue's listener, undoing what the
                    // tickCount == 0 branch above set up for an earlier handler.
                    AppState.ringQueue.setListener(AppState.inPort);
                }
            }
            // This line must come before the next one. CanState.upgrading keeps the state being
            // left, so switching from 3 to 9 leaves upgrading = 3 and state = 9.
            CanState.upgrading = CanState.state;
            CanState.state = newState;
            // The transport is refreshed only after CanState.state holds the new value, so it sees
            // the new handler and state.
            CanBusHolder.transport.refresh();
            // The new state is published as event 100. sendEvent suppresses it only if slot 100 of
            // CanState.canFrameBuffer already holds newState.
            sendEvent(100, newState);
        }
    }

    // Looks up a handler type from the current source; the low 16 bits give the source type, the high 16 bits its mode.
    public static int getInstructionType() {
        // lastSource is read once into a local, so both halves come from the same value even if
        // the field changes during the lookup.
        int source = CanBusState.lastSource;
        int sourceType = source & 0xFFFF;
        // The mask after the arithmetic shift keeps sourceMode in 0..65535 even when source is
        // negative. For example, source 65560 (1 << 16 | 24) gives sourceType 24 and sourceMode 1.
        int sourceMode = (source >> 16) & 0xFFFF;
        // Most source types return straight from this switch, often narrowed by sourceMode. Only
        // the types that break out are resolved by the mode-only table after it. Every nonzero
        // result is one of createScreen's case numbers, 1 to 23, while 0 lands on its default.
        switch (sourceType)
        {
            case 1:
                return 2;
            case 2:
                return 3;
            // These types have no answer of their own. They break out so the second switch decides
            // purely by sourceMode. For example, type 3 with mode 87 returns 22.
            case 3: case 55: case 56: case 86: case 87:
            case 455:
                break;
            case 8: case 9: case 10: case 11: case 12: case 13: case 14:
                return 2;
            case 15: case 16:
                return 3;
            case 17:
                return 2;
            case 19: case 20:
                return 3;
            case 21:
                return 2;
            case 22:
                return 3;
            case 23:
                return 2;
            case 24:
                // Worked case: source 65560 has type 24 and mode 1, so it returns 12. Type 24 with
                // any other mode, including 0, returns 3.
                if (sourceMode == 1)
                    return 12;
                return 3;
            case 25:
                switch (sourceMode) {
                    case 6: case 33: case 36: case 37:
                        return 6;
                }
                return 3;
            case 26: case 27:
                return 3;
            case 29: case 30:
                return 2;
            case 31:
                return 3;
            case 32: case 33: case 34:
                return 2;
            case 36: case 37: case 38:
                return 2;
            case 40:
                if (sourceMode == 5)
                    return 9;
                switch (sourceMode) {
                    case 1: case 2: case 3:
                        return 17;
                }
                return 3;
            case 41:
                if (sourceMode == 1)
                    return 15;
                return 3;
            case 42: case 43:
                return 2;
            case 44:
                return 3;
            case 45: case 46:
                return 2;
            case 47:
                if (sourceMode == 3)
                    return 12;
                return 3;
            case 48:
                switch (sourceMode) {
                    case 2: case 3:
                        return 15;
                }
                return 3;
            case 49:
                return 2;
            case 51:
                switch (sourceMode) {
                    case 60: case 61: case 62:
                        return 9;
                    case 65:
                        return 3;
                }
                return 12;
            case 59:
                return 2;
            case 61:
                return 12;
            case 64: case 65: case 66: case 67:
                return 2;
            case 70:
                switch (sourceMode) {
                    case 4: case 6: case 7: case 8: case 9: case 10: case 15: case 16:
                    case 17: case 18: case 19: case 20: case 21: case 22:
                        return 15;
                    case 11: case 12:
                        return 9;
                }
                // For type 70, modes not listed above get 0, the same result as an unknown type.
                return 0;
            case 75: case 76:
                return 2;
            case 77:
                switch (sourceMode) {
                    case 2: case 3: case 4:
                        return 15;
                }
                return 3;
            case 78:
                return 5;
            case 80:
                switch (sourceMode) {
                    case 8: case 9:
                        return 9;
                }
                return 12;
            case 90: case 92: case 94: case 101: case 104:
                return 2;
            case 107:
                return 5;
            case 108: case 109: case 110:
                return 2;
            case 112:
                switch (sourceMode) {
                    case 9: case 10:
                        return 9;
                    case 49: case 50: case 51: case 56: case 57: case 58: case 75: case 111:
                        return 3;
                }
                return 12;
            case 115:
                return 2;
            case 116:
                return 3;
            case 117:
                switch (sourceMode) {
                    case 1: case 2: case 3:
                        return 15;
                }
                return 3;
            case 118:
                return 3;
            case 121: case 122:
                return 2;
            case 123:
                return 12;
            case 124:
                switch (sourceMode) {
                    case 2: case 3:
                        return 12;
                }
                return 3;
            case 125: case 126: case 128: case 129:
                return 2;
            case 131:
                switch (sourceMode) {
                    case 2:
                        return 7;
                    case 3:
                        return 17;
                }
                return 0;
            case 132:
                return 2;
            case 134:
                return 12;
            case 135:
                return 3;
            case 136:
                return 2;
            case 137:
                return 12;
            case 138:
                return 5;
            case 139:
                switch (sourceMode) {
                    case 4: case 5: case 6: case 7:
                        return 9;
                }
                return 0;
            case 141:
                return 12;
            case 142:
                switch (sourceMode) {
                    case 1: case 3:
                        return 15;
                    case 2:
                        return 9;
                }
                return 0;
            case 143:
                switch (sourceMode) {
                    case 3: case 4: case 5: case 7: case 8:
                        return 17;
                }
                return 3;
            case 144: case 145: case 150:
                return 2;
            case 151:
                return 6;
            case 153:
                return 12;
            case 155:
                return 5;
            case 157:
                return 6;
            case 160:
                if (sourceMode == 54)
                    return 3;
                return 12;
            case 162:
                return 2;
            case 163:
                return 12;
            case 164: case 166:
                return 2;
            case 168:
                switch (sourceMode) {
                    case 3: case 4: case 5:
                        return 17;
                }
                return 3;
            case 169:
                return 6;
            case 170:
                return 3;
            case 173:
                return 2;
            case 174: case 175:
                return 3;
            case 179:
                return 2;
            case 181: case 183:
                return 5;
            case 184:
                return 17;
            case 185:
                return 3;
            case 186: case 187: case 190:
                return 12;
            case 192:
                return 2;
            case 193:
                return 5;
            case 198:
                return 17;
            case 200:
                return 5;
            case 202:
                return 17;
            case 203:
                if (sourceMode == 3)
                    return 9;
                return 12;
            // 57345 shares the result 2 with 206. The neighbouring type 57344 returns 8, further
            // down.
            case 206: case 57345:
                return 2;
            case 208:
                return 5;
            case 209:
                return 3;
            case 211:
                if (sourceMode == 1)
                    return 9;
                return 0;
            case 212:
                return 3;
            case 214: case 215:
                return 12;
            case 216:
                switch (sourceMode) {
                    case 2: case 3:
                        return 9;
                }
                return 0;
            case 219: case 220:
                return 5;
            case 221:
                return 12;
            case 222: case 223: case 224:
                return 2;
            case 225:
                switch (sourceMode) {
                    case 3: case 4:
                        return 17;
                }
                return 3;
            case 229:
                return 17;
            case 230:
                return 2;
            case 231:
                return 6;
            case 232:
                switch (sourceMode) {
                    case 2: case 3: case 4:
                        return 11;
                }
                return 3;
            case 234:
                return 12;
            case 236:
                return 2;
            case 237:
                if (sourceMode == 3)
                    return 15;
                return 0;
            case 238: case 240:
                return 12;
            case 241:
                return 2;
            case 242:
                return 17;
            case 244:
                switch (sourceMode) {
                    case 2: case 3:
                        return 17;
                }
                return 0;
            case 245:
                return 5;
            case 246: case 247:
                return 2;
            case 249:
                return 12;
            case 251:
                return 3;
            case 252: case 254:
                return 2;
            case 255:
                switch (sourceMode) {
                    case 4: case 5:
                        return 15;
                    case 6: case 7:
                        return 9;
                }
                return 0;
            case 257:
                return 5;
            case 260:
                return 2;
            case 263:
                return 12;
            case 264:
                return 5;
            case 265:
                switch (sourceMode) {
                    case 6: case 7: case 8: case 12:
                        return 15;
                    case 5:
                        return 11;
                }
                return 0;
            case 266: case 267:
                return 3;
            case 269: case 270:
                return 2;
            case 271:
                return 5;
            case 272:
                switch (sourceMode) {
                    case 4: case 5: case 8:
                        return 9;
                    case 6: case 7: case 12:
                        return 15;
                }
                return 0;
            case 273:
                switch (sourceMode) {
                    case 9: case 10: case 11: case 12:
                        return 15;
                }
                return 0;
            case 274: case 276:
                return 6;
            case 278: case 279:
                return 3;
            case 280:
                switch (sourceMode) {
                    case 5: case 6: case 13: case 14: case 15: case 16:
                        return 15;
                    case 1:
                        return 17;
                    case 32: case 34:
                        return 9;
                }
                return 0;
            case 281:
                switch (sourceMode) {
                    case 1:
                        return 15;
                    case 3:
                        return 11;
                }
                return 3;
            case 282:
                return 2;
            case 287:
                switch (sourceMode) {
                    case 2: case 3:
                        return 11;
                    case 4: case 5: case 6: case 7:
                        return 15;
                }
                return 3;
            case 289:
                return 2;
            case 290:
                switch (sourceMode) {
                    case 1: case 2: case 8:
                        return 7;
                }
                return 0;
            case 291:
                if (sourceMode == 2)
                    return 11;
                return 0;
            case 293: case 294: case 297:
                return 2;
            case 298:
                switch (sourceMode) {
                    case 5: case 6: case 7: case 8: case 9: case 10: case 11: case 15:
                        return 15;
                    case 1: case 2: case 3: case 4: case 13: case 35: case 46: case 47:
                    case 60: case 61: case 64: case 73: case 74:
                        return 3;
                    case 86: case 87: case 88: case 89:
                    case 109: case 110: case 111: case 112: case 113: case 114: case 115:
                    case 116: case 117: case 118: case 119: case 120: case 121: case 122:
                    case 123: case 124: case 125: case 126: case 127: case 128: case 129:
                    case 130: case 131: case 132: case 133: case 134: case 135: case 136:
                        return 9;
                }
                return 12;
            case 300:
                switch (sourceMode) {
                    case 1: case 4:
                        return 15;
                    case 5:
                        return 9;
                }
                return 0;
            case 302: case 303:
                return 5;
            case 304: case 308:
                return 2;
            case 309:
                return 12;
            case 310:
                if (sourceMode == 9)
                    return 9;
                return 12;
            case 311:
                return 3;
            case 313:
                return 1;
            case 314:
                switch (sourceMode) {
                    case 2: case 3:
                        return 9;
                }
                return 0;
            case 317: case 319: case 320:
                return 2;
            case 321:
                if (sourceMode == 10)
                    return 6;
                return 2;
            case 322:
                return 2;
            case 324:
                return 15;
            case 325:
                return 5;
            case 326:
                return 7;
            case 327:
                if (sourceMode == 4)
                    return 3;
                return 0;
            case 328:
                return 12;
            case 329:
                switch (sourceMode) {
                    case 2: case 3:
                        return 6;
                    case 5: case 6:
                        return 9;
                }
                return 0;
            case 330: case 331:
                return 12;
            case 333: case 131405:
                return 3;
            case 334:
                switch (sourceMode) {
                    case 30:
                        return 3;
                    case 37: case 38:
                        return 18;
                }
                return 12;
            case 336: case 337:
                return 2;
            case 339:
                return 12;
            case 341:
                return 2;
            case 344:
                return 3;
            case 345:
                return 2;
            case 347: case 348:
                switch (sourceMode) {
                    case 13: case 14:
                        return 9;
                    case 10: case 11: case 12:
                        return 11;
                }
                return 6;
            case 349: case 350:
                return 11;
            case 351: case 352:
                return 2;
            case 353:
                return 11;
            case 354:
                return 3;
            case 355:
                switch (sourceMode) {
                    case 6: case 7: case 8:
                        return 15;
                }
                return 3;
            case 356:
                return 5;
            case 357:
                return 2;
            case 358:
                if (sourceMode == 1)
                    return 9;
                return 2;
            case 359:
                return 3;
            case 360:
                return 2;
            case 362:
                return 12;
            case 363:
                return 6;
            case 365:
                return 4;
            case 366:
                return 2;
            case 367:
                return 3;
            case 368:
                return 2;
            case 369:
                return 17;
            case 370:
                return 12;
            case 372:
                return 2;
            case 374:
                switch (sourceMode) {
                    case 14: case 15: case 16: case 17: case 18:
                        return 15;
                }
                return 3;
            case 375: case 376:
                return 1;
            case 378:
                return 3;
            case 379:
                // The test includes mode 0, so every mode from 0 to 32 gives 15, and 33 and above
                // give 0.
                if (sourceMode <= 32)
                    return 15;
                return 0;
            case 380:
                return 3;
            case 381:
                return 4;
            case 384:
                return 5;
            case 387:
                return 6;
            case 388:
                return 3;
            case 392:
                return 17;
            case 393:
                return 12;
            case 394: case 395:
                return 2;
            case 396:
                switch (sourceMode) {
                    case 2: case 3: case 4: case 5:
                        return 9;
                }
                return 0;
            case 397:
                switch (sourceMode) {
                    case 79: case 80: case 81: case 82: case 83: case 84: case 85: case 86:
                    case 89: case 90: case 91: case 92: case 93: case 94: case 95: case 96: case 97:
                        return 3;
                }
                // The listed modes 79 to 97 are checked first, but they all lie above 41 and do
                // not overlap this range. So modes 0 to 41 give 15, the listed ones give 3, and
                // all others give 0.
                if (sourceMode <= 41)
                    return 15;
                return 0;
            case 402:
                switch (sourceMode) {
                    case 4: case 5: case 6: case 7: case 8: case 9:
                        return 15;
                }
                return 0;
            case 403:
                return 15;
            case 404:
                switch (sourceMode) {
                    case 26:
                        return 11;
                    case 29: case 36: case 41: case 42:
                        return 9;
                }
                return 12;
            case 406:
                return 7;
            case 407:
                return 6;
            case 408:
                return 5;
            case 411:
                return 2;
            case 412:
                switch (sourceMode) {
                    case 2: case 3:
                        return 9;
                }
                return 3;
            case 414:
                return 7;
            case 415: case 416:
                return 2;
            case 417:
                switch (sourceMode) {
                    case 0: case 1: case 3: case 4:
                        return 17;
                }
                return 0;
            case 419:
                switch (sourceMode) {
                    case 18: case 19:
                        return 9;
                }
                return 2;
            case 420: case 421:
                return 2;
            case 422:
                switch (sourceMode) {
                    case 5: case 6: case 7:
                        return 9;
                }
                return 0;
            case 423:
                return 17;
            case 424:
                return 3;
            case 425:
                if (sourceMode == 3)
                    return 11;
                return 7;
            case 427:
                return 7;
            case 428:
                return 3;
            case 429:
                switch (sourceMode) {
                    case 9: case 10: case 11: case 12: case 13: case 14: case 15: case 16:
                        return 3;
                }
                return 6;
            case 430:
                return 2;
            case 432:
                switch (sourceMode) {
                    case 4: case 5: case 6: case 7: case 8: case 9: case 10: case 11:
                        return 9;
                    case 1:
                        return 11;
                }
                return 0;
            case 433:
                return 17;
            case 434:
                return 3;
            case 437:
                return 15;
            case 438:
                if (sourceMode == 5)
                    return 6;
                return 15;
            case 439:
                switch (sourceMode) {
                    case 5: case 6: case 7: case 8: case 9: case 16: case 19: case 22:
                    case 58: case 110: case 159: case 160: case 195: case 196: case 197:
                    case 213: case 214: case 220: case 222: case 242: case 243: case 244:
                        return 6;
                    case 10: case 11: case 12: case 13: case 14: case 15: case 20: case 21:
                    case 24: case 26: case 27: case 31: case 32: case 60: case 100: case 121:
                    case 139: case 142: case 176: case 198: case 199: case 200: case 201:
                    case 202: case 203: case 204: case 205: case 206: case 215: case 216:
                    case 217: case 218: case 219: case 238: case 239: case 245: case 251:
                    case 253: case 254:
                        return 9;
                    case 37: case 51: case 55: case 135: case 185: case 186: case 187:
                    case 188: case 189: case 190: case 191: case 192: case 234: case 235:
                    case 236: case 237: case 246: case 248:
                        return 3;
                    case 76: case 77: case 78: case 79: case 80: case 81:
                    case 208: case 209: case 210: case 211:
                        return 7;
                    case 106: case 131: case 132:
                        return 12;
                    case 25: case 28: case 29: case 64: case 117: case 118: case 122:
                    case 123: case 162: case 163: case 164: case 165: case 166: case 167:
                    case 168: case 169: case 170: case 221: case 249: case 250:
                        return 15;
                    case 30: case 47: case 48: case 49: case 50: case 52: case 82: case 98:
                    case 124: case 125: case 141: case 193: case 194: case 207: case 233:
                    case 247:
                        return 11;
                    case 102:
                        return 14;
                }
                return 12;
            case 442:
                switch (sourceMode) {
                    case 1:
                        return 10;
                    case 2: case 3: case 4: case 5: case 6: case 7: case 8: case 9:
                        return 2;
                }
                return 0;
            case 443:
                switch (sourceMode) {
                    case 117: case 118:
                        return 19;
                }
                return 2;
            case 444:
                switch (sourceMode) {
                    case 8: case 9: case 10: case 43: case 93: case 99: case 106: case 107:
                        return 19;
                }
                return 2;
            case 445:
                return 2;
            case 446:
                switch (sourceMode) {
                    case 15: case 16: case 17:
                        return 19;
                }
                return 2;
            case 447:
                switch (sourceMode) {
                    case 4: case 5: case 6:
                        return 12;
                }
                // Type 447 is one of the few types whose fallback is 9 rather than 3, 12 or 0.
                return 9;
            case 448:
                if (sourceMode == 0)
                    return 16;
                return 3;
            case 450:
                return 13;
            case 452:
                switch (sourceMode) {
                    case 24: case 25: case 26: case 27: case 28: case 29: case 30: case 31:
                    case 39: case 61: case 62: case 63: case 77: case 78:
                        return 14;
                    case 1: case 40: case 55: case 95: case 96: case 97: case 98: case 99:
                    case 100: case 101: case 102: case 114: case 115: case 133: case 179:
                    case 180: case 181: case 182: case 212: case 238:
                        return 3;
                    case 7: case 8: case 9: case 10: case 11: case 23: case 38: case 48:
                    case 49: case 57: case 59: case 64: case 65: case 66: case 67: case 68:
                    case 69: case 70: case 71: case 79: case 80: case 86: case 87: case 89:
                    case 93: case 94: case 103: case 116: case 121: case 125: case 127:
                    case 128: case 129: case 141: case 145: case 146: case 158: case 160:
                    case 184: case 185: case 189: case 190: case 200: case 201: case 210:
                    case 216: case 234: case 235: case 239: case 246: case 247: case 248:
                    case 249: case 250: case 251:
                        return 9;
                    case 20: case 147: case 148: case 149: case 150: case 151: case 152:
                    case 153: case 154: case 155: case 156: case 162: case 163: case 164:
                    case 165: case 217: case 218: case 219:
                        return 7;
                    case 14: case 15: case 22: case 32: case 56: case 75: case 81: case 82:
                    case 83: case 84: case 90: case 92: case 108: case 120: case 122:
                    case 142: case 143: case 144: case 161: case 169: case 170: case 171:
                    case 174: case 187: case 193: case 194: case 195: case 208: case 211:
                    case 215: case 226: case 227: case 228: case 229: case 230: case 231:
                    case 232: case 233: case 240: case 252:
                        return 11;
                    case 197: case 198: case 199:
                        return 14;
                    case 117: case 118: case 136: case 137:
                        return 20;
                    case 88:
                        return 17;
                    case 76: case 138: case 139: case 159: case 172: case 225: case 241:
                    case 242: case 243: case 244: case 245:
                        return 6;
                }
                return 12;
            case 453:
                switch (sourceMode) {
                    case 1: case 2: case 143: case 144: case 145: case 146: case 204: case 205:
                    case 206: case 207: case 208: case 209: case 210: case 211: case 212:
                    case 213: case 214: case 215: case 216: case 217: case 218: case 219:
                    case 220: case 221: case 222: case 223: case 224: case 225: case 226:
                    case 227: case 228: case 229: case 230: case 231: case 232: case 233:
                    case 234: case 235: case 236: case 251: case 252: case 253: case 254:
                        return 20;
                    case 11: case 22: case 29: case 30: case 31: case 32: case 62: case 63:
                    case 64: case 65: case 66: case 67: case 68: case 70: case 71: case 87:
                    case 88: case 126: case 133: case 184: case 185: case 200: case 201:
                    case 202: case 203:
                        return 3;
                    case 190: case 246: case 247:
                        return 14;
                    case 3: case 8: case 12: case 14: case 15: case 16: case 19: case 20:
                    case 27: case 28: case 37: case 38: case 43: case 44: case 45: case 74:
                    case 95: case 123: case 127: case 128: case 129: case 193: case 194:
                    case 195: case 196: case 197: case 198: case 243: case 244: case 249:
                    case 250:
                        return 9;
                    case 4: case 5: case 6: case 7: case 10: case 17: case 18: case 21:
                    case 23: case 24: case 33: case 34: case 35: case 36: case 39: case 40:
                    case 41: case 42: case 77: case 78: case 79: case 80: case 81: case 82:
                    case 83: case 84: case 85: case 86: case 121: case 122: case 124:
                    case 125: case 131: case 134: case 135: case 136: case 137: case 140:
                    case 141: case 142: case 147: case 148: case 191: case 192: case 237:
                    case 238: case 239: case 240: case 241:
                        return 11;
                    case 97: case 98: case 99: case 100: case 101: case 102: case 103:
                    case 104: case 105: case 106: case 107: case 108: case 109: case 110:
                    case 111: case 112: case 113: case 114: case 115: case 116: case 117:
                    case 118: case 119: case 120:
                        return 7;
                    case 55: case 56: case 57: case 58: case 59: case 60: case 61: case 89:
                    case 90:
                        return 6;
                    default:
                        // The range test runs only for modes without their own label. Labelled
                        // modes inside 149..189 keep their value, so 184 gives 3 and 193 gives 9,
                        // while an unlabelled 160 gives 20. Type 453 never reaches the second
                        // switch.
                        if (sourceMode >= 149 && sourceMode <= 189)
                            return 20;
                        return 12;
                }
            case 454:
                // This range is tested before the labelled modes below, so modes 69 to 100 always
                // give 21. Mode 87, for example, never reaches the 22 that the shared table would
                // give.
                if (sourceMode >= 69 && sourceMode <= 100)
                    return 21;
                switch (sourceMode) {
                    case 1: case 2: case 3: case 4: case 5: case 6: case 7: case 8: case 28:
                    case 169: case 170: case 171: case 172: case 185: case 186: case 187:
                    case 188: case 189: case 190: case 191: case 192: case 193: case 194:
                    case 195: case 196: case 197: case 198: case 210: case 211:
                        return 20;
                    case 20: case 21: case 22: case 23: case 24: case 25: case 26: case 27:
                    case 29: case 39: case 40: case 54: case 55: case 58: case 59: case 60:
                    case 61: case 101: case 106: case 107: case 108: case 138: case 140:
                    case 145: case 146: case 182: case 183: case 212: case 224: case 225:
                    case 226: case 227: case 228: case 229: case 230: case 231: case 232:
                    case 237: case 238: case 240: case 241: case 242: case 243: case 246:
                    case 247: case 248: case 249: case 250: case 251: case 253: case 255:
                        return 11;
                    case 30: case 31: case 32: case 33: case 34: case 35: case 36: case 37:
                    case 208: case 209:
                        return 7;
                    case 42: case 43: case 44: case 45: case 46: case 47: case 48: case 49:
                    case 50: case 51: case 52: case 53:
                        return 21;
                    case 9: case 10: case 213:
                        return 3;
                    case 38: case 41: case 56: case 57: case 62: case 63: case 64: case 65:
                    case 66: case 67: case 68: case 109: case 110: case 111: case 129:
                    case 130: case 131: case 132: case 133: case 134: case 135: case 136:
                    case 139: case 152: case 161: case 162: case 164: case 165: case 166:
                    case 173: case 174: case 175: case 176: case 177: case 178: case 179:
                    case 199: case 200: case 214: case 215: case 216: case 217: case 218:
                    case 219: case 220: case 221: case 222: case 223: case 233: case 234:
                    case 235: case 236: case 239:
                        return 9;
                }
                // Type 454 modes that match neither the range nor a label fall through to the
                // shared mode table. Mode 113 is not listed above, so it ends there and returns
                // 23.
                break;
            case 57344:
                return 8;
            case 262462: case 3276820:
                return 3;
            case 6422589:
                return 12;
            // Unknown source types return 0 at once and never consult the mode table.
            default:
                return 0;
        }
        // The mode-only table is reached by types 3, 55, 56, 86, 87, 455 and by the leftover modes
        // of 454. Type 55 with mode 26 returns 20, and with mode 5 it matches nothing and returns
        // 0.
        switch (sourceMode)
        {
            case 1: case 2: case 3: case 6: case 7: case 8: case 15: case 16: case 17:
            case 18: case 19: case 20: case 21: case 22: case 23: case 24: case 36: case 37:
            case 38: case 40: case 41: case 42: case 43: case 46: case 47: case 48: case 49:
            case 51: case 52: case 53: case 54: case 55: case 56: case 57: case 62: case 63:
            case 64: case 70: case 71: case 72: case 73: case 75: case 78: case 79: case 80:
            case 81: case 82: case 83: case 84: case 97: case 98: case 102: case 115:
            case 116: case 124: case 125: case 126: case 144: case 145: case 146: case 147:
            case 149: case 150: case 151: case 152: case 153: case 154: case 155: case 157:
            case 159: case 160: case 161: case 163: case 164: case 165: case 166: case 167:
            case 168: case 169: case 170: case 171: case 182: case 183: case 187: case 188:
            case 189: case 190: case 191: case 192: case 193: case 194: case 197: case 198:
                return 11;
            case 9: case 10: case 66: case 67: case 68:
                return 7;
            case 87: case 181:
                return 22;
            case 104: case 105: case 106: case 107: case 108: case 158: case 177: case 178:
            case 179: case 180:
                return 14;
            case 113:
                return 23;
            case 26: case 27: case 28: case 29: case 30: case 31: case 32: case 65: case 138:
            case 139: case 140: case 141: case 142: case 143: case 156:
                return 20;
            case 12: case 34: case 35: case 39: case 50: case 69: case 74: case 85: case 86:
            case 101: case 103: case 111: case 114: case 119: case 133: case 135: case 136:
            case 148: case 162: case 172: case 173: case 174: case 175: case 176: case 184:
            case 185: case 186: case 199: case 200: case 201: case 202: case 203: case 204:
                return 9;
            case 13: case 25: case 44: case 45: case 58: case 59: case 60: case 61: case 76:
            case 77: case 100: case 120: case 121: case 122: case 123: case 195: case 196:
                return 3;
        }
        return 0;
    }

    /**
     * Sends an update through dispatchEvent. A single-value event whose code indexes
     * canFrameBuffer is sent only when the value differs from the cached one. Events with zero or
     * several values, or with a code outside the buffer, are always sent.
     */
    public static void sendEvent(int code, int... value) {
        boolean mChanged = true;
        // The cache works only for one-value events. For example, sendEvent(100, 9) stores 9 and
        // dispatches. A second sendEvent(100, 9) finds 9 already stored and sends nothing, while
        // sendEvent(100, 3) overwrites it and dispatches.
        if(value.length == 1 && SystemUtil.hasIndex(CanState.canFrameBuffer, code)){
            if(CanState.canFrameBuffer[code] != value[0]){
                CanState.canFrameBuffer[code] = value[0];
            }
            else{
                mChanged = false;
            }
        }
        // Events from sendEvent carry only ints. The float and text arrays are always null.
        if(mChanged) {
            dispatchEvent(code, value, null, null);
        }
    }

    /**
     * Forwards an update to the service returned by CanUpService.getInstance. Callers needing
     * float or text payloads use this directly and bypass sendEvent's change cache.
     */
    public static void dispatchEvent(int code, int[] value, float[] value2, String[] text) {
        CommandService cmdService = CanUpService.getInstance();
        // If the service instance is not available, the update is dropped silently rather than
        // queued.
        if(cmdService != null) {
            cmdService.dispatchUpdate(code, value, value2, text);
        }
    }

    /**
     * Wraps raw bytes in a frame headed by 0xe9 and sends it through AppState.timerQueue, after
     * SerialDeviceSetup.buildXorFrame formats it. An empty argument list still sends a frame
     * holding only the header.
     */
    public static void sendBytePacket(byte... data) {
        // One extra slot holds the 0xe9 header, so a three-byte payload becomes a four-int array.
        int[] source = new int[data.length+1];
        source[0] = 0xe9;
        for(int i=1;i<source.length;i++){
            // Java bytes are signed, and the mask turns them into 0..255. For example, (byte) 0xF0
            // becomes 240 instead of -16, and payload {0x10, 0xF0} becomes {233, 16, 240}.
            source[i] = data[i-1]&0xff;
        }
        AppState.timerQueue.send(SerialDeviceSetup.buildXorFrame(source));
    }

    /**
     * Chooses between framed and raw output from CanBusState.tickCount, the same field
     * switchScreen uses to choose an input source.
     */
    public static void sendBytes(byte[] data) {
        // Only a tickCount of exactly 1 frames the data. Any other value, including 0, sends the
        // bytes unchanged through timerQueue.
        if (CanBusState.tickCount == 1) {
            sendBytePacket(data);
        } else {
            AppState.timerQueue.send(data);
        }
    }

    /**
     * Queues three frames in order through AppState.timerQueue. The first two are the same as in
     * sendInitPacketB, and the third ends in 0x11.
     */
    public static void sendInitPacketA() {
        ByteSink sink = AppState.timerQueue;
        sink.send(SerialDeviceSetup.buildXorFrame(0x01, 0x56, 0xaa));
        sink.send(SerialDeviceSetup.buildXorFrame(0x01, 0x56, 0x55));
        sink.send(SerialDeviceSetup.buildXorFrame(0x01, 0x56, 0x11));
    }

    /**
     * Same sequence as sendInitPacketA except that the third frame ends in 0x12.
     */
    public static void sendInitPacketB() {
        ByteSink sink = AppState.timerQueue;
        sink.send(SerialDeviceSetup.buildXorFrame(0x01, 0x56, 0xaa));
        sink.send(SerialDeviceSetup.buildXorFrame(0x01, 0x56, 0x55));
        sink.send(SerialDeviceSetup.buildXorFrame(0x01, 0x56, 0x12));
    }

    /**
     * Builds a new handler for a state number on every call, so switchScreen never reuses an
     * instance. State numbers without a case, such as 0, negatives or values above 23, get a plain
     * UpgradeBase, so the result is never null.
     */
    public static UpgradeBase createScreen(int state) {
        switch (state) {
            case 1:
                return new UpgradeProtocol();
            case 2:
                return new CanBoxUpdater();
            case 3:
                return new FrameReader();
            case 4:
                return new FrameUpgrader();

            case 5:
                return new FirmwareUpgradeHandler();
            case 6:
                return new BtCommandSender();
            case 7:
                return new McuUpgradeSession();
            case 8:
                return new CanUpgrader3();
            case 9:
                return new CanUpgradeHandlerV1();
            case 10:
                return new CanUpgrader2();
            case 11:
                return new LegacyFirmwareUpgrader();
            case 12:
                return new CanUpgradeHandlerV2();
            case 13:
                return new FileUpgrader();
            case 14:
                return new DisplayHelper();
            case 15:
                return new CanUpgrader();
            case 16:
                return new FirmwareUpgrader();
            case 17:
                return new CanUpgradeProtocol();

            case 18:
                return new CanUpgradeProtocolLegacy();
            case 19:
                return new CanUpgradeSession();
            case 20:
                return new McuCanUpdater();
            case 21:
                return new UpgradeSender();
            case 22:
                return new SoulUpgrader();
            case 23:
                return new ObdUpgrader();
            // The base type serves as an inert handler for state 0, the value getInstructionType
            // returns for unrecognised sources.
            default:
                return new UpgradeBase();
        }
    }

    /**
     * Despite the name, this only removes the task from TickTimer.tick100Ms. It does not add or
     * reorder anything, and it needs the same Runnable instance that postToGameThread registered.
     */
    public static void postToGameThreadFront(Runnable task) {
        TickTimer.tick100Ms.removeTask(task);
    }

    /**
     * Removes the task from TickTimer.tick1000Ms, the list that postToUiThread adds to. It needs
     * the same Runnable instance.
     */
    public static void postToUiThreadFront(Runnable task) {
        TickTimer.tick1000Ms.removeTask(task);
    }
}

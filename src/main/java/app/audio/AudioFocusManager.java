/*
 * Tracks which apps are playing navigation, prompt and voice-assistant audio, and turns that into
 * three EqState flags (queueLength, rowSpan, tempTrack) plus MainControl commands. Usage, focus
 * and play-status callbacks classify a package by category and asset patterns. They then register
 * it in per-stream and per-usage lists or start countdowns. streamActivityPoller, scheduled on
 * TickTimer from the static block, decrements those countdowns each tick and recomputes a flag
 * when both of its countdowns run out, while hold updates add a second countdown per flag. Touch
 * events are also counted, and five consecutive downs arm a task that opens screen calibration
 * after five more ticks.
 */
package app.audio;

import android.media.AudioSystem;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import app.App;
import app.bluetooth.BtNotifiers;
import app.bluetooth.BtState;
import app.core.AppConfig;
import app.core.OverlayManager;
import app.core.SystemController;
import app.core.SystemServices;
import app.fileio.FileUtils2;
import app.monitor.TouchDownMonitor;
import app.settings.AppSwitchController;
import app.settings.ChangeEvents;
import app.settings.DataState;
import app.settings.MainControl;
import app.sound.EqChannels;
import app.sound.EqState;
import app.sound.SoundController;
import app.sound.SoundManager;
import app.util.AppLauncher;
import app.util.DisplayHelper;
import app.util.SystemUtil;
import app.util.TickTimer;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.regex.Pattern;

import util.log.LogType;

/**
 * All state is static and shared, and every countdown is measured in ticks of streamActivityPoller
 * on TickTimer.
 */
public class AudioFocusManager {
    /**
     * Each flag stays on while its focus countdown or its hold countdown is positive, or while a
     * package is registered under its usage class; these two feed queueLength through
     * isNaviSoundOn.
     */
    public static int naviCountdown = 0;
    public static int naviHoldCountdown = 0;
    /**
     * The tip countdowns feed tempTrack through isVoiceOn, not rowSpan.
     */
    public static int tipCountdown = 0;
    public static int tipHoldCountdown = 0;
    /**
     * The voice countdowns feed rowSpan through isTipSoundOn.
     */
    public static int voiceCountdown = 0;
    public static int voiceHoldCountdown = 0;
    /**
     * Set to 30 when the one package special-cased in onAudioStatusChanged changes to status 1;
     * when the poller counts it to 0 while DataState.playStatus is still 1, playStatus is forced
     * back to 0.
     */
    public static int playStatusCountdown = 0;
    /**
     * Result of the last playStatusPattern check on a protected package in onAudioStatusChanged;
     * the poller resets it when the navi countdowns run out.
     */
    public static boolean playStatusMatched = false;
    /**
     * Both patterns are compiled lazily from asset files and stay null while the asset is missing,
     * unreadable or empty, so loading is retried on every later call.
     */
    public static Pattern playStatusPattern = null;
    public static Pattern voiceAppPattern = null;
    public static void onPaused() {
    }

    /**
     * Runs on call-state notifications once registerFocusWatcher adds it; active remembers the
     * last call state so only transitions act. When a call ends, a longer tipCountdown is cut to
     * 2, so tempTrack drops two ticks later unless a tip hold or a usage-2 package keeps it on.
     */
    public static Runnable focusWatcher = new Runnable() {
        public boolean active = false;

        @Override
        public void run() {
            boolean callActive = BtState.callActive == 1;

            if (active != callActive) {
                active = callActive;
                if (!callActive && tipCountdown > 1) {
                    tipCountdown = 2;
                }
            }
        }
    };


    public static int lastStreamActive = -1;
    /**
     * Takes the same class lock that the static synchronized onAudioStatusChanged holds, so a
     * status update never interleaves with a tick.
     */
    public static final Runnable streamActivityPoller = new Runnable() {
        @Override
        public void run() {
            synchronized (AudioFocusManager.class) {
                // True when any of seven platform stream types is active at the moment of polling.
                boolean streamActive = AudioSystem.isStreamActive(3, 0) ||
                        AudioSystem.isStreamActive(4, 0) ||
                        AudioSystem.isStreamActive(5, 0) ||
                        AudioSystem.isStreamActive(2, 0) ||
                        AudioSystem.isStreamActive(1, 0) ||
                        AudioSystem.isStreamActive(0, 0) ||
                        AudioSystem.isStreamActive(8, 0);

                boolean streamActiveFlag = false;
                if (streamActive) {
                    streamActiveFlag = true;
                }

                int currentState = streamActiveFlag ? 1 : 0;
                if (lastStreamActive != currentState) {
                    lastStreamActive = currentState;

                }

                // On the first silent tick after activity, queueLength and rowSpan are zeroed at
                // once and the new queueLength goes out as command 111; their countdowns keep
                // their values but stop decreasing while the flags are zero.
                if (!streamActiveFlag) {
                    if (EqState.pendingPitch != 0) {
                        EqState.pendingPitch = 0;
                        EqState.queueLength = EqState.rowSpan = 0;
                        MainControl.sendCommand(111, EqState.queueLength);
                        EqChannels.timerV.restart();
                        EqChannels.timerT.restart();
                        SoundManager.scheduleRefresh();
                    }
                } else if (EqState.pendingPitch == 0) {
                    EqState.pendingPitch = 1;
                    EqChannels.timerV.restart();
                    SoundManager.scheduleRefresh();
                }

                // Countdowns tick only while their flag is on. Example: a focus loss sets
                // naviCountdown to 1, this tick drops it to 0, and with naviHoldCountdown at 0 the
                // flag is recomputed, staying 1 only if a usage-13 package is still registered.
                if (EqState.queueLength != 0) {
                    if (naviCountdown > 0) {
                        naviCountdown -= 1;
                    }
                    if (naviHoldCountdown > 0) {
                        naviHoldCountdown -= 1;
                    }

                    if (naviCountdown <= 0 && naviHoldCountdown <= 0) {
                        EqState.queueLength = AudioFocusManager.isNaviSoundOn() ? 1 : 0;
                        EqChannels.timerT.restart();
                        SoundManager.scheduleRefresh();
                        if (AudioFocusManager.playStatusMatched) {
                            AudioFocusManager.playStatusMatched = false;
                        }
                    }
                }

                // Same scheme for rowSpan, driven by voiceCountdown and voiceHoldCountdown.
                if (EqState.rowSpan != 0) {
                    if (voiceCountdown > 0) {
                        voiceCountdown -= 1;
                    }
                    if (voiceHoldCountdown > 0) {
                        voiceHoldCountdown -= 1;
                    }

                    if (voiceCountdown <= 0 && voiceHoldCountdown <= 0) {
                        EqState.rowSpan = AudioFocusManager.isTipSoundOn() ? 1 : 0;
                        SoundManager.scheduleRefresh();
                    }
                }

                // Same scheme for tempTrack using the tip countdowns; the new value is also pushed
                // to spanQueue for its listeners.
                if (EqState.tempTrack != 0) {
                    if (tipCountdown > 0) {
                        tipCountdown -= 1;
                    }
                    if (tipHoldCountdown > 0) {
                        tipHoldCountdown -= 1;
                    }

                    if (tipCountdown <= 0 && tipHoldCountdown <= 0) {
                        EqState.tempTrack = AudioFocusManager.isVoiceOn() ? 1 : 0;
                        EqChannels.spanQueue.setValue(EqState.tempTrack);
                        SoundManager.scheduleRefresh();
                    }
                }

                // This early return keeps playStatusCountdown at zero instead of letting it go
                // negative.
                if (playStatusCountdown <= 0) {
                    return;
                }

                playStatusCountdown -= 1;

                // A set playStatus is cleared only on the tick where the countdown reaches zero.
                if (AudioFocusManager.playStatusCountdown <= 0 && DataState.playStatus == 1) {
                    DataState.playStatus = 0;
                    SoundManager.scheduleRefresh();
                }
                return;
            }
        }
    };

    public static Runnable calibrationTask = null;
    /**
     * navPackages maps a stream type to its registered packages, and fixUsagePackages maps a usage
     * class (13, 2, 5 or 1) to packages. Because additions replace the head of a non-empty list,
     * each list holds at most one package.
     */
    public static SparseArray<LinkedList<String>> navPackages = null;
    public static SparseArray<LinkedList<String>> fixUsagePackages = null;

    static {
        // The poller is declared above, so it is already built when scheduled. Static initializers
        // run in text order, so the initializers of activeTouchCount and touchCount further down
        // set them to 0 again, while lastTouchEvent has none and keeps the value set here.
        addTask(streamActivityPoller);
        navPackages = new SparseArray();
        fixUsagePackages = new SparseArray();
        touchCount = 0;
        lastTouchEvent = new AudioChannels.TouchEvent(0,0,0);
        activeTouchCount = 0;

        // Each tick advances activeTouchCount. The fifth run sees 5, launches calibration both
        // ways, unschedules itself and resets both counters, so a fresh five-touch sequence is
        // needed.
        calibrationTask = new Runnable() {
            @Override
            public void run() {
                nextTouchIndex();

                if(getActiveTouchCount() == 5) {
                    AppLauncher.launchScreenCalibration();
                    AppLauncher.startActivityByIntent("com.valdetra.screen.cali");

                    removeTask(getCalibrationTask());
                    setActiveTouchCount(0);
                    setTouchCount(0);
                }
            }
        };
    }

    public static int activeTouchCount = 0;

    public static int getActiveTouchCount() {
        return activeTouchCount;
    }
    public static int setActiveTouchCount(int activeTouchCount) {
        AudioFocusManager.activeTouchCount = activeTouchCount;
        return activeTouchCount;
    }

    /**
     * Post-increment: returns the count from before adding one.
     */
    public static int nextTouchIndex() {
        int currentIndex = activeTouchCount;
        activeTouchCount = currentIndex + 1;
        return currentIndex;
    }

    public static Runnable getCalibrationTask() {
        return calibrationTask;
    }


    /**
     * Registers or unregisters pkg for a stream type and a usage class, then recomputes all three
     * flags. A streamType or usage of -1 first strips pkg from every stream list. For stream types
     * 2, 3 and 4, pause true adds a package other than this app's own, replacing the previous one;
     * otherwise the package is removed.
     */
    public static void updateAudioUsage(String pkg, boolean pause, int streamType, int usage) {
        int fixUsage;

        // Creates a list for any streamType, including -1, so the get below never returns null.
        if (navPackages.indexOfKey(streamType) < 0) {
            navPackages.put(streamType, new LinkedList<String>());
        }
        if (streamType == -1 || usage == -1) {
            int navSize = navPackages.size();

            for (int i = 0; i < navSize; i++) {
                LinkedList<String> packages = navPackages.valueAt(i);
                if (packages != null) {
                    packages.remove(pkg);
                }
            }
        }

        if (streamType == 2 || streamType == 3 || streamType == 4) {
            LinkedList<String> pkgList = navPackages.get(streamType);

            if (!SystemUtil.equalsNonNull(pkg, App.getInstance().getPackageName()) && pause) {
                if (!pkgList.isEmpty()) {
                    pkgList.set(0, pkg);
                } else {
                    pkgList.add(pkg);
                }
            } else {
                pkgList.remove(pkg);
            }
        }
        // The first match picks the usage class: protected package 13, voice app 2, flag-4
        // category 5, otherwise 1.
        int category = AppConfig.propertyCache.getCategory(pkg);
        if (SystemController.isProtectedPackage(category, pkg)) {
            fixUsage = 13;
        } else if (isVoiceApp(pkg)) {
            fixUsage = 2;
        } else if (SystemController.isFlag4(category)) {
            fixUsage = 5;
        } else {
            fixUsage = 1;
        }

        if (fixUsagePackages.indexOfKey(fixUsage) < 0) {
            fixUsagePackages.put(fixUsage, new LinkedList());
        }
        LinkedList<String> fixUsageList = fixUsagePackages.get(fixUsage);
        // Registration follows whether pkg is still in any stream list after the update above.
        // Example: another app's package with pause true on stream 3 becomes the only entry of its
        // class, and a later call with pause false removes it from both lists.
        if (containsPackage(pkg)) {
            Log.e("Sound", " ADD >>>>> pkg : " + pkg + " fixUsage : " + fixUsage);
            if (!fixUsageList.isEmpty()) {
                fixUsageList.set(0, pkg);
            } else {
                fixUsageList.add(pkg);
            }
        } else {
            Log.e("Sound", " REMOVE >>>>> pkg : " + pkg + " fixUsage : " + fixUsage);
            fixUsageList.remove(pkg);
        }

        // The flags are recomputed here so a registration change takes effect at once, not on the
        // next tick.
        EqState.tempTrack = isVoiceOn() ? 1 : 0;
        EqChannels.spanQueue.setValue(EqState.tempTrack);
        MainControl.sendCommand(111, EqState.queueLength = isNaviSoundOn() ? 1 : 0);
        EqChannels.timerT.restart();
        EqState.rowSpan = isTipSoundOn() ? 1 : 0;
        Log.e("sound", " >>>>> DataSound.sVoiceOn : " + EqState.tempTrack + " DataSound.sNaviSoundOn : " + EqState.queueLength + " DataSound.sTipSoundOn : " + EqState.rowSpan);
        SoundManager.scheduleRefresh();
    }

    /**
     * Empty names are ignored, and gains are announced on focusQueue before any other handling.
     */
    public static void onAudioFocusChanged(String pkg, boolean focus) {
        Log.e("focus", String.format("audio focus  pkg : %s,  focus: ", pkg) + focus);
        if (TextUtils.isEmpty(pkg)) {
            return;
        }
        if (focus) {
            AudioChannels.focusQueue.notifyListeners(pkg);
        }
        // Packages with a sizeMap entry go through its target first. A gain acquires it and
        // continues below, and so does a loss whose release returns true. A release returning
        // false only raises the navi or voice countdown to at least ma.count, then stops without
        // touching any flag.
        DisplayHelper ma = AppConfig.sizeMap.lookup(pkg);
        if (ma != null) {
            if (focus) {
                ma.target.acquire();
            } else if (!ma.target.release(ma.key)) {
                int category = AppConfig.propertyCache.getCategory(pkg);

                if (SystemController.isProtectedPackage(category, pkg)) {
                    OverlayManager.setFocusMode(1);
                    SystemController.setNaviPackage(pkg);
                    if (naviCountdown < ma.count) {
                        naviCountdown = ma.count;
                    }
                } else if (SystemController.isFlag4(category) && voiceCountdown < ma.count) {
                    voiceCountdown = ma.count;
                }
                return;
            }
        }
        // Protected packages drive queueLength, turning it on at once for 60 ticks on a gain. A
        // loss sets the countdown to 1 so the poller recomputes on its next tick. Flag-4 packages
        // do the same with rowSpan.
        int category = AppConfig.propertyCache.getCategory(pkg);

        if (SystemController.isProtectedPackage(category, pkg)) {
            SystemController.setNaviPackage(pkg);
            OverlayManager.setFocusMode(1);
            SystemServices.getLogger().log(LogType.NAVI, "    >>>>>>   NAVI Audio status : " + (focus ? 1 : 0));
            if (focus) {
                MainControl.sendCommand(111, EqState.queueLength = 1);
                EqChannels.timerT.restart();
                SoundManager.scheduleRefresh();

                naviCountdown = 60;
            } else {
                naviCountdown = 1;
            }
        } else if (SystemController.isFlag4(category)) {
            if (focus) {
                EqState.rowSpan = 1;
                SoundManager.scheduleRefresh();
                voiceCountdown = 60;
            } else {
                voiceCountdown = 1;
            }
        }

        // This check is independent of the category branch, so one package can set both. Voice-app
        // gains run the tip countdown for 120 ticks, and losses leave it 1 tick.
        if (AudioFocusManager.isVoiceApp(pkg)) {

            tipCountdown = focus ? 120 : 1;
            if (focus) {
                EqState.tempTrack = isVoiceOn() ? 1 : 0;
                EqChannels.spanQueue.setValue(EqState.tempTrack);
                SoundManager.scheduleRefresh();
            }
        }
    }

    public static synchronized void onAudioStatusChanged(int sessionId, String pkg, int status) {


        Log.e("focus", String.format("audio status  pkg : %s,  status: ", pkg) + status);
        // Unlike isVoiceApp, a failed load here is swallowed without any trace.
        if (playStatusPattern == null) {
            try {
                InputStream inputStream = App.getInstance().getAssets().open("app_category/audio_from_playstatus.txt");
                String str = FileUtils2.readLines(inputStream);
                if (!(str == null || str.isEmpty())) {
                    playStatusPattern = Pattern.compile(str);
                }
            } catch (Exception e) {
            }
        }
        if (TextUtils.isEmpty(pkg)) {
            return;
        }
        // Names containing this path fragment are dropped before any state changes.
        if (pkg.contains("bin/blink")) {
            return;
        }

        // One fixed package mirrors its status into DataState.playStatus. The countdown starts
        // only when the status changes to 1, so repeated reports of 1 don't extend it.
        if ("com.ilincar.advertising.videoplayer.chinamobile".equals(pkg)) {
            if (DataState.playStatus != status) {
                DataState.playStatus = status;
                if (status == 1) {
                    playStatusCountdown = 30;
                }
            }

        }
        String[] parts;

        // Only the text before the first colon is used, so a name like a:b is handled as a.
        parts = pkg.split(":");

        String base = parts[0];
        EqState.messageQueue.update(base, status);

        // Same sizeMap handling as focus changes, with any nonzero status counting as a gain; on a
        // false release a protected package must also match playStatusPattern before it raises the
        // navi countdown.
        DisplayHelper ma = AppConfig.sizeMap.lookup(base);
        if (ma != null) {
            if (status != 0) {
                ma.target.acquire();
            } else if (!ma.target.release(ma.key)) {
                int category = AppConfig.propertyCache.getCategory(base);
                if (SystemController.isProtectedPackage(category, base)) {
                    playStatusMatched = playStatusPattern != null && playStatusPattern.matcher(base).find();
                    if (!playStatusMatched) {
                        return;
                    }
                    OverlayManager.setFocusMode(1);
                    SystemController.setNaviPackage(base);
                    if (naviCountdown < ma.count) {
                        naviCountdown = ma.count;
                    }

                }
                return;
            }
        }
        // debugFlag forces callOn to 1, which blocks the app switch below just as an active call
        // does.
        int callOn = BtState.callActive == 1 ? 1 : 0;
        if (BtState.debugFlag) {
            callOn = 1;

        }
        int category = AppConfig.propertyCache.getCategory(base);
        // Unlike focus changes, protected packages act only when they match playStatusPattern, and
        // a null pattern ignores them entirely.
        if (SystemController.isProtectedPackage(category, base)) {
            playStatusMatched = playStatusPattern != null && playStatusPattern.matcher(base).find();
            if (!playStatusMatched) {
                return;
            }
            SystemController.setNaviPackage(base);
            OverlayManager.setFocusMode(1);
            if (status != 0) {
                MainControl.sendCommand(111, EqState.queueLength = 1);
                EqChannels.timerT.restart();
                SoundManager.scheduleRefresh();

                naviCountdown = 60;
            } else {
                naviCountdown = 1;
            }
        } else if (SystemController.isFlag4(category)) {
            // Flag-4 packages likewise need a pattern match before rowSpan is touched.
            if (playStatusPattern == null || !playStatusPattern.matcher(base).find()) {
                return;
            }
            if (status != 0) {
                EqState.rowSpan = 1;
                SoundManager.scheduleRefresh();
                voiceCountdown = 60;
            } else {
                voiceCountdown = 1;
            }
        } else if (!isVoiceApp(base) && status != 0) {

            AppLauncher.isTopPackage(base);
            AppLauncher.isEmbeddedPackage(base);
            if (!SystemController.isKeepAliveFlag(category) &&
                    !base.startsWith("com.valdetra") &&
                    !base.startsWith("com.huawei.dmsdpdevice") &&
                    !SystemController.isFlagSet(category) &&
                    !SoundController.getInstance().isIgnoredApp(base)) {
                if (callOn == 0 && DataState.currentAppId != 10) {
                    DataState.appHandler.setValue(10);
                }
                ChangeEvents appHandler = DataState.appHandler;
                if (appHandler instanceof AppSwitchController) {
                    ((AppSwitchController) appHandler).setThirdPlayer(base);
                }
            }
            SoundManager.scheduleRefresh();
        }
    }

    /**
     * A holdState of 1 holds for 60 ticks. A release leaves a tail of 1 only when
     * voiceHoldCountdown is above 1, otherwise 0, so it can end queueLength immediately.
     */
    public static void updateNaviHold(int holdState) {
        boolean hold = holdState == 1;
        naviHoldCountdown = hold ? 60 : voiceHoldCountdown > 1 ? 1 : 0;
        MainControl.sendCommand(111, EqState.queueLength = isNaviSoundOn() ? 1 : 0);
        EqChannels.timerT.restart();
        SoundManager.scheduleRefresh();
    }

    /**
     * A release leaves 1 tick, so rowSpan stays on until the next poll.
     */
    public static void updateTipHold(int holdState) {
        boolean hold = holdState == 1;
        voiceHoldCountdown = hold ? 60 : 1;
        EqState.rowSpan = isTipSoundOn() ? 1 : 0;
        SoundManager.scheduleRefresh();
    }

    /**
     * Only a hold recomputes tempTrack immediately; after a release the poller clears it once both
     * tip countdowns reach 0.
     */
    public static void updateVoiceHold(int holdState) {
        boolean hold = holdState == 1;
        tipHoldCountdown = hold ? 60 : 1;

        if (hold) {
            EqState.tempTrack = isVoiceOn() ? 1 : 0;
            EqChannels.spanQueue.setValue(EqState.tempTrack);

            SoundManager.scheduleRefresh();
        }
    }

    /**
     * focusWatcher runs only after this is called, since the static block schedules just the
     * poller.
     */
    public static void registerFocusWatcher() {
        BtNotifiers.callStateNotifier.add(focusWatcher, 1);
    }

    /**
     * A missing key and an empty list both mean no packages.
     */
    public static boolean hasPackagesForUsage(int usage) {
        LinkedList<String> list = fixUsagePackages.get(usage, null);
        return list != null && !list.isEmpty();
    }

    /**
     * On while either navi countdown runs or a usage-13 package is registered.
     */
    public static boolean isNaviSoundOn() {
        boolean counting = naviCountdown > 0 || naviHoldCountdown > 0;
        if (!(counting || hasPackagesForUsage(13))) {
            return false;
        }
        return true;
    }

    /**
     * On while either voice countdown runs or a usage-5 package is registered.
     */
    public static boolean isTipSoundOn() {
        boolean counting = voiceCountdown > 0 || voiceHoldCountdown > 0;
        if (!(counting || hasPackagesForUsage(5))) {
            return false;
        }
        return true;
    }

    /**
     * On while either tip countdown runs or a usage-2 package is registered.
     */
    public static boolean isVoiceOn() {
        boolean counting = tipCountdown > 0 || tipHoldCountdown > 0;
        if (!(counting || hasPackagesForUsage(2))) {
            return false;
        }
        return true;
    }

    public static int touchCount = 0;

    public static int setTouchCount(int touchCount) {
        AudioFocusManager.touchCount = touchCount;
        return touchCount;
    }


    /**
     * Linear scan over every stream list; updateAudioUsage uses it to decide usage registration.
     */
    public static boolean containsPackage(String pkg) {
        int size = navPackages.size();

        for (int i = 0; i < size; i++) {
            LinkedList<String> list = navPackages.valueAt(i);
            if (list != null && list.contains(pkg)) {
                return true;
            }
        }
        return false;

    }


    public static AudioChannels.TouchEvent lastTouchEvent;

    /**
     * True while the hold countdown behind tempTrack runs.
     */
    public static boolean isSourceHeld() {
        return tipHoldCountdown > 0;
    }

    /**
     * Each event is stored, broadcast on statusQueue and sent as command 77 before the
     * touchEnabled check, so these happen even when calibration counting is off.
     */
    public static void onTouchEvent(int action, float x, float y) {
        lastTouchEvent.set(action, (int) x, (int) y);
        AudioChannels.statusQueue.notifyListeners(lastTouchEvent);
        if (action == 0) {
            TouchDownMonitor.runTouchTasks();
        }
        MainControl.sendCommand(77, action, (int) x, (int) y);
        if (!DataState.touchEnabled) {
            return;
        }
        // touchCount counts consecutive down actions (0), any other action resets it, and it is
        // clamped to 0..5. Example: five downs in a row reach 5, which zeroes activeTouchCount and
        // schedules calibrationTask, while a move or up drops it to 0 and unschedules the task.
        int i;
        if (action == 0) {
            i = touchCount + 1;
            touchCount = i;
        } else {
            touchCount = 0;
        }
        if (touchCount >= 5) {
            i = 5;
        } else {
            i = touchCount;
        }
        touchCount = i;
        if (touchCount <= 0) {
            i = 0;
        } else {
            i = touchCount;
        }
        touchCount = i;
        if (touchCount >= 5) {
            setActiveTouchCount(0);
            addTask(getCalibrationTask());
            return;
        }
        removeTask(getCalibrationTask());
        setActiveTouchCount(0);
    }

    /**
     * Uses find, so the pattern may match anywhere in the name; while the pattern is null, every
     * package counts as a non-voice app.
     */
    public static boolean isVoiceApp(String pkg) {
        if (voiceAppPattern == null) {
            try {
                InputStream inputStream = App.getInstance().getAssets().open("app_category/voice_app.txt");
                String str = FileUtils2.readLines(inputStream);
                if (!(str == null || str.isEmpty())) {
                    voiceAppPattern = Pattern.compile(str);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        if (voiceAppPattern != null && voiceAppPattern.matcher(pkg).find()) {
            return true;
        }
        return false;
    }

    /**
     * Both delegate to the shared TickTimer that also runs streamActivityPoller and
     * calibrationTask.
     */
    public static void addTask(Runnable r) {
        TickTimer.instance.addTask(r);
    }

    public static void removeTask(Runnable r) {
        TickTimer.instance.removeTask(r);
    }
}

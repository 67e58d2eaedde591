/*
 * Forwards every call, unchanged, to one of five HandlerAnalysis entry points: keyEvent,
 * add1STick, remove1STick, add100msTick or remove100msTick. The many names exist only so that
 * handlers written against different names compile, and behaviour depends on which entry point a
 * name reaches, not on the name itself. A task has to be removed through the same tick list it was
 * added to. For example, a task given to addPoller sits on the 100 ms list, and cancel(task) only
 * touches the one-second list, so the task stays registered. The class holds no state and adds no
 * checks of its own.
 */
package app.canbus2;

import module.canbus.analysis.HandlerAnalysis;

/**
 * The names the new-generation car handlers call module.canbus.analysis.HandlerAnalysis by (keys
 * from the car, the one-second and 100 ms ticks). Each member hands the call on.
 */
public class CanbusKeys {

    /**
     * These ten key methods all pass keyCode and action straight to HandlerAnalysis.keyEvent. The
     * names setKeyState, pressKey and sendKeyCode carry no extra meaning.
     */
    public static void sendKey(int keyCode, int action) {
        HandlerAnalysis.keyEvent(keyCode, action);
    }

    public static void sendKeyEvent(int keyCode, int action) {
        HandlerAnalysis.keyEvent(keyCode, action);
    }

    public static void setKeyState(int keyCode, int action) {
        HandlerAnalysis.keyEvent(keyCode, action);
    }

    public static void sendKeyCode(int keyCode, int action) {
        HandlerAnalysis.keyEvent(keyCode, action);
    }

    public static void pressKey(int keyCode, int action) {
        HandlerAnalysis.keyEvent(keyCode, action);
    }

    public static void setKey(int keyCode, int action) {
        HandlerAnalysis.keyEvent(keyCode, action);
    }

    public static void sendKeyAction(int keyCode, int action) {
        HandlerAnalysis.keyEvent(keyCode, action);
    }

    public static void sendKeyState(int keyCode, int action) {
        HandlerAnalysis.keyEvent(keyCode, action);
    }

    public static void setKeyValue(int keyCode, int action) {
        HandlerAnalysis.keyEvent(keyCode, action);
    }

    public static void sendCode(int keyCode, int action) {
        HandlerAnalysis.keyEvent(keyCode, action);
    }

    /**
     * From here on, names suggesting a single run, a delay, a retry or a listener all go to the
     * one-second tick list. postOnce, postDelayedTask, scheduleRetry and addListener add no delay,
     * count or one-shot logic of their own.
     */
    public static void post(Runnable task) {
        HandlerAnalysis.add1STick(task);
    }

    public static void postTask(Runnable task) {
        HandlerAnalysis.add1STick(task);
    }

    public static void schedule(Runnable task) {
        HandlerAnalysis.add1STick(task);
    }

    public static void scheduleTask(Runnable task) {
        HandlerAnalysis.add1STick(task);
    }

    public static void addTask(Runnable task) {
        HandlerAnalysis.add1STick(task);
    }

    public static void startTask(Runnable task) {
        HandlerAnalysis.add1STick(task);
    }

    public static void startTimer(Runnable task) {
        HandlerAnalysis.add1STick(task);
    }

    public static void addToQueue(Runnable task) {
        HandlerAnalysis.add1STick(task);
    }

    public static void startRepeating(Runnable task) {
        HandlerAnalysis.add1STick(task);
    }

    public static void startRepeat(Runnable task) {
        HandlerAnalysis.add1STick(task);
    }

    public static void postRunnable(Runnable task) {
        HandlerAnalysis.add1STick(task);
    }

    public static void addTimer(Runnable task) {
        HandlerAnalysis.add1STick(task);
    }

    public static void addTicker(Runnable task) {
        HandlerAnalysis.add1STick(task);
    }

    public static void runTask(Runnable task) {
        HandlerAnalysis.add1STick(task);
    }

    public static void startCountdown(Runnable task) {
        HandlerAnalysis.add1STick(task);
    }

    public static void register(Runnable task) {
        HandlerAnalysis.add1STick(task);
    }

    public static void addCallback(Runnable task) {
        HandlerAnalysis.add1STick(task);
    }

    public static void start(Runnable task) {
        HandlerAnalysis.add1STick(task);
    }

    /**
     * Every cancel, remove, stop and unregister name in this run reaches remove1STick, so it only
     * affects tasks added through a one-second name.
     */
    public static void cancel(Runnable task) {
        HandlerAnalysis.remove1STick(task);
    }

    public static void cancelTask(Runnable task) {
        HandlerAnalysis.remove1STick(task);
    }

    public static void removeTask(Runnable task) {
        HandlerAnalysis.remove1STick(task);
    }

    public static void remove(Runnable task) {
        HandlerAnalysis.remove1STick(task);
    }

    public static void removeFromQueue(Runnable task) {
        HandlerAnalysis.remove1STick(task);
    }

    public static void removeCallbacks(Runnable task) {
        HandlerAnalysis.remove1STick(task);
    }

    public static void removeCallback(Runnable task) {
        HandlerAnalysis.remove1STick(task);
    }

    public static void unschedule(Runnable task) {
        HandlerAnalysis.remove1STick(task);
    }

    public static void stopTask(Runnable task) {
        HandlerAnalysis.remove1STick(task);
    }

    public static void stopRepeating(Runnable task) {
        HandlerAnalysis.remove1STick(task);
    }

    public static void stopTimer(Runnable task) {
        HandlerAnalysis.remove1STick(task);
    }

    public static void stopRepeat(Runnable task) {
        HandlerAnalysis.remove1STick(task);
    }

    public static void unregister(Runnable task) {
        HandlerAnalysis.remove1STick(task);
    }

    public static void removeTimer(Runnable task) {
        HandlerAnalysis.remove1STick(task);
    }

    public static void removeTicker(Runnable task) {
        HandlerAnalysis.remove1STick(task);
    }

    public static void cancelRunnable(Runnable task) {
        HandlerAnalysis.remove1STick(task);
    }

    public static void removeTickTask(Runnable task) {
        HandlerAnalysis.remove1STick(task);
    }

    public static void removeTimerTask(Runnable task) {
        HandlerAnalysis.remove1STick(task);
    }

    /**
     * addPoller, attach and addLoopTask put the task on the 100 ms list. Pair them with
     * removePoller, detach or removeLoopTask, which call remove100msTick.
     */
    public static void addPoller(Runnable task) {
        HandlerAnalysis.add100msTick(task);
    }

    public static void registerPoll(Runnable task) {
        HandlerAnalysis.add100msTick(task);
    }

    /**
     * registerTask goes to the one-second list, unlike the 100 ms poll names around it, so it
     * pairs with a one-second remover such as unregisterTask.
     */
    public static void registerTask(Runnable task) {
        HandlerAnalysis.add1STick(task);
    }

    public static void attach(Runnable task) {
        HandlerAnalysis.add100msTick(task);
    }

    public static void addLoopTask(Runnable task) {
        HandlerAnalysis.add100msTick(task);
    }

    public static void removePoller(Runnable task) {
        HandlerAnalysis.remove100msTick(task);
    }

    public static void unregisterPoll(Runnable task) {
        HandlerAnalysis.remove100msTick(task);
    }

    public static void detach(Runnable task) {
        HandlerAnalysis.remove100msTick(task);
    }

    public static void removeLoopTask(Runnable task) {
        HandlerAnalysis.remove100msTick(task);
    }

    /**
     * More aliases for add1STick. Their matching removers are the remove1STick names that follow,
     * such as removeTickTask for addTickTask.
     */
    public static void addTickTask(Runnable task) {
        HandlerAnalysis.add1STick(task);
    }

    public static void addTimerTask(Runnable task) {
        HandlerAnalysis.add1STick(task);
    }

    public static void scheduleRepeat(Runnable task) {
        HandlerAnalysis.add1STick(task);
    }

    public static void postOnce(Runnable task) {
        HandlerAnalysis.add1STick(task);
    }

    public static void scheduleRunnable(Runnable task) {
        HandlerAnalysis.add1STick(task);
    }

    public static void postDelayedTask(Runnable task) {
        HandlerAnalysis.add1STick(task);
    }

    public static void addPeriodicTask(Runnable task) {
        HandlerAnalysis.add1STick(task);
    }

    public static void postTaskAlt(Runnable task) {
        HandlerAnalysis.add1STick(task);
    }

    public static void armTask(Runnable task) {
        HandlerAnalysis.add1STick(task);
    }

    public static void postRepeating(Runnable task) {
        HandlerAnalysis.add1STick(task);
    }

    public static void postTaskLater(Runnable task) {
        HandlerAnalysis.add1STick(task);
    }

    public static void addRunnable(Runnable task) {
        HandlerAnalysis.add1STick(task);
    }

    public static void scheduleRetry(Runnable task) {
        HandlerAnalysis.add1STick(task);
    }

    public static void scheduleRepeating(Runnable task) {
        HandlerAnalysis.add1STick(task);
    }

    public static void addTaskOnce(Runnable task) {
        HandlerAnalysis.add1STick(task);
    }

    /**
     * Another run of remove1STick aliases. Each one only finds tasks that a one-second name added.
     */
    public static void removeRunnable(Runnable task) {
        HandlerAnalysis.remove1STick(task);
    }

    public static void cancelRepeat(Runnable task) {
        HandlerAnalysis.remove1STick(task);
    }

    public static void cancelRepeating(Runnable task) {
        HandlerAnalysis.remove1STick(task);
    }

    public static void unregisterTask(Runnable task) {
        HandlerAnalysis.remove1STick(task);
    }

    public static void unscheduleRepeat(Runnable task) {
        HandlerAnalysis.remove1STick(task);
    }

    public static void removeTaskAlt(Runnable task) {
        HandlerAnalysis.remove1STick(task);
    }

    public static void cancelRetry(Runnable task) {
        HandlerAnalysis.remove1STick(task);
    }

    public static void removeDelayedTask(Runnable task) {
        HandlerAnalysis.remove1STick(task);
    }

    public static void removeRepeating(Runnable task) {
        HandlerAnalysis.remove1STick(task);
    }

    public static void unscheduleTask(Runnable task) {
        HandlerAnalysis.remove1STick(task);
    }

    public static void cancelCallback(Runnable task) {
        HandlerAnalysis.remove1STick(task);
    }

    public static void removeRepeatTask(Runnable task) {
        HandlerAnalysis.remove1STick(task);
    }

    public static void removeTaskOnce(Runnable task) {
        HandlerAnalysis.remove1STick(task);
    }

    public static void cancelRecurring(Runnable task) {
        HandlerAnalysis.remove1STick(task);
    }

    public static void removePeriodicTask(Runnable task) {
        HandlerAnalysis.remove1STick(task);
    }

    /**
     * The poll and ticker names here use the 100 ms list, and removePollTask, cancelPoll,
     * unregisterPoller and unregisterTicker are their counterparts.
     */
    public static void addPollTask(Runnable task) {
        HandlerAnalysis.add100msTick(task);
    }

    public static void schedulePoll(Runnable task) {
        HandlerAnalysis.add100msTick(task);
    }

    public static void addPollCallback(Runnable task) {
        HandlerAnalysis.add100msTick(task);
    }

    public static void registerPoller(Runnable task) {
        HandlerAnalysis.add100msTick(task);
    }

    public static void registerTicker(Runnable task) {
        HandlerAnalysis.add100msTick(task);
    }

    /**
     * Despite its name, startFastTimer uses the one-second list, and stopFastTimer uses
     * remove1STick to match. Mixing startFastTimer with a 100 ms remover leaves the task
     * registered.
     */
    public static void startFastTimer(Runnable task) {
        HandlerAnalysis.add1STick(task);
    }

    public static void removePollTask(Runnable task) {
        HandlerAnalysis.remove100msTick(task);
    }

    public static void cancelPoll(Runnable task) {
        HandlerAnalysis.remove100msTick(task);
    }

    public static void unregisterPoller(Runnable task) {
        HandlerAnalysis.remove100msTick(task);
    }

    public static void unregisterTicker(Runnable task) {
        HandlerAnalysis.remove100msTick(task);
    }

    public static void stopFastTimer(Runnable task) {
        HandlerAnalysis.remove1STick(task);
    }

    public static void removeRepeatingTask(Runnable task) {
        HandlerAnalysis.remove1STick(task);
    }

    public static void cancelPending(Runnable task) {
        HandlerAnalysis.remove1STick(task);
    }

    /**
     * The listener and runnable names are further one-second aliases. For example,
     * registerListener pairs with unregisterListener, and addPeriodic pairs with removePeriodic.
     */
    public static void registerListener(Runnable task) {
        HandlerAnalysis.add1STick(task);
    }

    public static void registerRunnable(Runnable task) {
        HandlerAnalysis.add1STick(task);
    }

    public static void unregisterListener(Runnable task) {
        HandlerAnalysis.remove1STick(task);
    }

    public static void unregisterRunnable(Runnable task) {
        HandlerAnalysis.remove1STick(task);
    }

    public static void addPeriodic(Runnable task) {
        HandlerAnalysis.add1STick(task);
    }

    public static void removePeriodic(Runnable task) {
        HandlerAnalysis.remove1STick(task);
    }

    public static void addListener(Runnable task) {
        HandlerAnalysis.add1STick(task);
    }

    public static void removeListener(Runnable task) {
        HandlerAnalysis.remove1STick(task);
    }
}

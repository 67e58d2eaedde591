package app.canbus2;

import module.canbus.analysis.HandlerAnalysis;

/**
 * The names the new-generation car handlers call module.canbus.analysis.HandlerAnalysis by (keys
 * from the car, the one-second and 100 ms ticks). Each member hands the call on.
 */
public class CanbusKeys {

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

    public static void addPoller(Runnable task) {
        HandlerAnalysis.add100msTick(task);
    }

    public static void registerPoll(Runnable task) {
        HandlerAnalysis.add100msTick(task);
    }

    public static void registerTask(Runnable task) {
        HandlerAnalysis.add100msTick(task);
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
}

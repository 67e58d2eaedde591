/*
 * Attaches a refresh task to three listener sources, chosen from the upper 16 bits of
 * CanBusState.lastSource. onInit sets the enabled flag and registers or removes the task, and
 * onRelease removes it. When the task runs, it sends MCU data 121 as 0 or 1, based on the current
 * source, queue length and mode. Frames and the query and send entry points are ignored.
 */
package app.canbus;

import app.bus.BusBuffer;
import app.bus.CANBUS;
import app.canstate.SpeedListeners;
import app.canstate.VolumeState;
import app.command.CommandSender;
import app.context.EventBus;
import app.context.SourceState;

public class ListenerRegistrar extends BaseModule {
    @Override
    public void parseFrame(byte[] bytes, int offset, int length) {
        return;
    }

    @Override
    public void onInit() {
        // The upper half of lastSource is the index; for example 0x00040001 gives 4.
        int sourceIndex = (CanBusState.lastSource >> 16) & 65535;
        if (sourceIndex == 2 || sourceIndex == 3 || sourceIndex == 4) {
            this.settings.enabled = 1;
        }
        // Index 4 registers at once, whether or not SourceState is ready.
        if (sourceIndex == 4) {
            this.settings.packageNames = new String[]{"com.valdetra.canbus"};
            EventBus.channelA.register(this.refreshTask, 1);
            SpeedListeners.timerT.register(this.refreshTask, 1);
            EventBus.channelG.register(this.refreshTask, 1);
        }
        if (SourceState.ready) {
            // Index 2 registers only once SourceState.ready is set.
            if (sourceIndex == 2) {
                EventBus.channelA.register(this.refreshTask, 1);
                SpeedListeners.timerT.register(this.refreshTask, 1);
                EventBus.channelG.register(this.refreshTask, 1);
            } else if (sourceIndex == 3) {
                // Index 3 removes the task and sends 1 a single time instead.
                EventBus.channelA.unregister(this.refreshTask);
                SpeedListeners.timerT.unregister(this.refreshTask);
                EventBus.channelG.unregister(this.refreshTask);
                CommandSender.sendMcuData(121, 1);
            }
        }
    }

    @Override
    public void onRelease() {
        // Unregisters from all three sources even if onInit never registered the task.
        EventBus.channelA.unregister(this.refreshTask);
        SpeedListeners.timerT.unregister(this.refreshTask);
        EventBus.channelG.unregister(this.refreshTask);
    }

    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            int currentSource = SourceState.currentSource;
            int volumeLevel = VolumeState.queueLength;
            int mode = SourceState.mode;
            // If neither queueLength nor mode is 1, sources 11–13 get 1 and any other source gets
            // 0. Otherwise only sources 11–13 get 0, and other sources send nothing.
            if (volumeLevel != 1 && mode != 1) {
                if (currentSource == 12 || currentSource == 11 || currentSource == 13) {
                    CommandSender.sendMcuData(121, 1);
                } else {
                    CommandSender.sendMcuData(121, 0);
                }
            } else if (currentSource == 12 || currentSource == 11 || currentSource == 13) {
                CommandSender.sendMcuData(121, 0);
            }
        }
    };

    @Override
    public void registerCallbackWithMask(BusBuffer buffer, int index, int mask) {
        return;
    }

    @Override
    public CANBUS queryState(int mode, int[] data, float[] ext, String[] textData) {
        return null;
    }

    @Override
    public void sendValues(int mode, int[] data, float[] ext, String[] textData) {
        return;
    }
}

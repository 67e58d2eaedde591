/*
 * Chooses the video implementation for a module ID and wraps the shared 100 ms and 500 ms tick
 * timers. moduleId first calls out() on the current DataVideo.sVideo. It then builds a replacement
 * whose kind depends on the ID and on whether DataChip.sChip is a Chip. When it is a Chip,
 * constructors take that chip's image device path, slave value and imageH. The tick helpers let
 * video code add and remove periodic Runnables on the common timers.
 */
package module.video;

import chip.Chip;
import chip.DataChip;

import util.Tick;

public class HandlerVideo {

    /**
     * Synchronized so two ID changes cannot interleave between out() on the old object and
     * assignment of the new one.
     */
    public synchronized static void moduleId(int sTemp) {
        if (DataVideo.sModuleId != sTemp) {
            // instanceof already rejects null, so isOld is false when no chip is set.
            boolean isOld = DataChip.sChip != null && DataChip.sChip instanceof Chip;
            DataVideo.sVideo.out();
            DataVideo.sModuleId = sTemp;
            Chip chip ;
            switch (sTemp) {
                case 1:
                    DataVideo.sVideo = new VideoAVD7180();
                    break;
                case 2:
                    break;
                case 3:
                    DataVideo.sVideo = new VideoTP2825();
                    break;
                // With a Chip, ID 8 builds V2850 from the chip's path, slave and imageH; without
                // one it uses the no-argument VideoTP2850.
                case 8:
                    DataVideo.sVideo = isOld ? new V2850(((Chip) DataChip.sChip).getImageDevPath(),
                            ((Chip) DataChip.sChip).getSlaveOfImage(),
                            ((Chip) DataChip.sChip).imageH)
                            : new VideoTP2850();
                    break;
                case 6:
                    DataVideo.sVideo = new VideoTW8825();
                    break;
                case 4:
                    DataVideo.sVideo = new Video8288();
                    break;
                case 5:
                    // The reverse choice from ID 8: no Chip gives VideoTW9992, while a Chip gives
                    // V6911C built from imageH alone.
                    DataVideo.sVideo = !isOld ? new VideoTW9992() : new V6911C(((Chip) DataChip.sChip).imageH);
                    break;
                case 7:
                    DataVideo.sVideo = new VideoPR2000();
                    break;
                // IDs 9 to 13 assign sVideo only when a Chip is present; without one, the previous
                // object stays assigned.
                case 11:
                    // The path and second argument are constants here, unlike IDs 9, 10, 12 and
                    // 13, which read both from the chip; only imageH comes from the chip.
                    if (isOld) DataVideo.sVideo = new VPr2100("/dev/i2c-5", 188, ((Chip) DataChip.sChip).imageH);
                    break;
                case 9:
                    if (isOld) {
                        chip = (Chip) DataChip.sChip;
                        DataVideo.sVideo = new V6911C(chip.getImageDevPath(), chip.getSlaveOfImage(), ((Chip) DataChip.sChip).imageH);
                    }
                    break;
                case 10:
                    if (isOld) {
                        chip = (Chip) DataChip.sChip;
                        DataVideo.sVideo = new V2854(chip.getImageDevPath(), chip.getSlaveOfImage(), ((Chip) DataChip.sChip).imageH);
                    }
                    break;
                case 12:
                    if (isOld) {
                        chip = (Chip) DataChip.sChip;
                        DataVideo.sVideo = new V2815S(chip.getImageDevPath(), chip.getSlaveOfImage(), ((Chip) DataChip.sChip).imageH);
                    }
                    break;
                case 13:
                    if (isOld) {
                        chip = (Chip) DataChip.sChip;
                        DataVideo.sVideo = new V2860(chip.getImageDevPath(), chip.getSlaveOfImage(), ((Chip) DataChip.sChip).imageH);
                    }
                    break;
                // Any unlisted ID, including 0, gets a fresh VideoBase.
                default:
                    DataVideo.sVideo = new VideoBase();
                    break;
            }
            // in() is called only when sChip is not a Chip; for Chip-based setups the replacement
            // is assigned without this call.
            if(!isOld) DataVideo.sVideo.in();
        }
    }

    // 0.1s tick
    public static void add100msTick(Runnable run) {
        // Delegates to the shared Tick.$100MS timer; remove100msTick takes the same Runnable to
        // undo it.
        Tick.$100MS.addTick(run);
    }

    public static void remove100msTick(Runnable run) {
        Tick.$100MS.removeTick(run);
    }

    // 0.5s Tick
    public static void add500msTick(Runnable run) {
        // Same pattern on the Tick.$500MS timer; undo with remove500msTick.
        Tick.$500MS.addTick(run);
    }

    public static void remove500msTick(Runnable run) {
        Tick.$500MS.removeTick(run);
    }
}

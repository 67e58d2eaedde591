/*
 * Gives sound processing a base class with one clamp step, a set of empty event hooks and two
 * operations that read and write the shared static fields in EqState. commitPending copies
 * selected target values into EqState.outputValues. updateOutputs recomputes scaled levels for ids
 * 0 and 1, but only while EqState.currentState is in an accepted set. EqState keeps one instance
 * in sendQueue, and EqTables extends this class.
 */
package app.sound;

import util.ToolkitMath;

public class EqProcessor {
    public void applyFilter() {
        // Stores EqState.channelCount bounded to the range 0..EqState.gridSize, which defaults to
        // 36.
        EqState.filteredValue = ToolkitMath.clamp(EqState.channelCount, 0, EqState.gridSize);
    }

    /**
     * These hooks do nothing here.
     */
    public void onLevel(int value) {
    }

    public void onSelect(int value) {
    }

    public void onPackets(int[] values) {
    }

    public void onInit() {
    }

    public void onStop() {
    }

    public void onReset() {
    }

    public void onCount(int value) {
    }

    public void onPause() {
    }

    public void onClear() {
    }

    public void onValue(int value) {
    }

    public void onList(int[] values) {
    }

    public void onPair(int first, int second) {
    }

    public void onSet(int value) {
    }

    public void onBatch(int[] values) {
    }

    public void onFinish() {
    }

    // ids[0] holds the count, ids[1..count] the indices to copy.
    public void commitPending(int[] ids) {
        // Example: ids {2, 5, 7} copies targetValues[5] and [7] into outputValues. ids[0] must not
        // exceed ids.length - 1, and every listed index must be below 48.
        for (int i = 1; i <= ids[0]; i++) {
            EqState.outputValues[ids[i]] = EqState.targetValues[ids[i]];
        }
    }

    public void updateOutputs(int[] ids) {
        // States 0, 4, 12 and anything above 17 fall to the default branch and leave the scaled
        // levels untouched. In accepted states, ids other than 0 and 1 are skipped.
        switch (EqState.currentState) {
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                for (int i = 1; i <= ids[0]; i++) {
                    int id = ids[i];
                    if (id == 0) {
                        scaledLevelFrom(0);
                    } else if (id == 1) {
                        scaledLevelFrom(1);
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * Divides with rounding to nearest by adding half the divisor before integer division. With
     * defaults, id 0 gives (8 * 16 + 8) / 16 = 136 / 16 = 8. A divisor of 0 throws
     * ArithmeticException.
     */
    private static void scaledLevelFrom(int id) {
        if (id == 0) {
            int scaled = EqState.jitterLimit * 16;
            int divisor = EqState.kernelSize;
            EqState.scaledLevel = (scaled + (divisor >> 1)) / divisor;
        } else {
            int scaled = EqState.lineWidth * 16;
            int divisor = EqState.matrixSize;
            EqState.scaledLevelAlt = (scaled + (divisor >> 1)) / divisor;
        }
    }
}

/*
 * Copies every received byte into a static ring buffer of 200 usable slots, shared by all
 * instances and read through UartRecNumRead and UartRecPosNRead. onReceive also forwards each raw
 * chunk unchanged to DataCanbus.sCanbus.onHandle. write sends nothing.
 */
package module.canbus.analysis;

import module.canbus.DataCanbus;

public class CanbusTypeFYTA extends AnalysisBase {
    public static int UART_RECEIVE_BUFFER_MAX = 200;
    /**
     * Allocated one slot larger than UART_RECEIVE_BUFFER_MAX, but indices wrap at the maximum, so
     * onReceive never writes the last slot.
     */
    public static byte[] UartReceiveBuffer = new byte[UART_RECEIVE_BUFFER_MAX + 1];
    public static int UartReceivePointerStart = 0;
    public static int UartReceivePointerStop = 0;


    public static byte[] UartTempBuffer = new byte[(UART_RECEIVE_BUFFER_MAX + 1)];
    public static int UartTempLeng;
    public static int UartRecNumRead() {
        int leng;
        // Counts the unread bytes; after a wrap, with start at 190 and stop at 5, it gives 5 + 200
        // - 190 = 15.
        if (UartReceivePointerStart <= UartReceivePointerStop) {
            leng = UartReceivePointerStop - UartReceivePointerStart;
        } else leng = (UartReceivePointerStop + UART_RECEIVE_BUFFER_MAX - UartReceivePointerStart);

        return leng;
    }
    public static byte UartRecPosNRead(int pos) {
        // pos counts from the read pointer and wraps at 200.
        int inttemp = UartReceivePointerStart + pos;
        inttemp = inttemp % UART_RECEIVE_BUFFER_MAX;
        return UartReceiveBuffer[inttemp];
    }
    public static void init() {
        UartReceivePointerStart = 0;
        UartReceivePointerStop = 0;
    }

    @Override
    public void onReceive(byte[] data) {
        super.onReceive(data);

        if (data != null && data.length > 0) {
            // Store incoming bytes in the ring buffer
            for (int i = 0; i < data.length; i++) {
                // Only the write pointer advances here; onReceive never moves
                // UartReceivePointerStart.
                UartReceiveBuffer[UartReceivePointerStop++] = data[i];
                if (UartReceivePointerStop >= UART_RECEIVE_BUFFER_MAX)
                    UartReceivePointerStop = 0;
            }
            DataCanbus.sCanbus.onHandle(data, 0, data.length);
        }
    }

    @Override
    public void write(int... data) {
    }
}

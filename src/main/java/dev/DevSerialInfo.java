/*
 * Lets a serial task be reset and later restored. The constructor keeps the task queue, timer
 * sink, port and priority. lock() resets the queue and parks the timer at position -1, and
 * recover() restores the saved position and priority before handing the timer and port back to the
 * queue, undoing lock.
 */
package dev;

import util.ByteSink;
import util.IReceiver;
import util.SerialThread;

public class DevSerialInfo  {
    public int startTick = 0;
    public int priority = 0;
    public IReceiver port;
    public SerialThread taskQueue;
    public ByteSink timer;
    public DevSerialInfo(SerialThread taskQueue, ByteSink timer, IReceiver port, int priority){
        super();
        this.taskQueue = taskQueue;
        this.timer = timer;
        this.port = port;
        this.priority = priority;
        // Saved so recover() can restore the timer position after lock() sets it to -1.
        this.startTick  = timer.getPosition();
    }

    public void lock(){
        taskQueue.reset();
        timer.setPosition(-1);
    }
    public void recover(){
        // Position and priority are set before the queue starts with this timer.
        timer.setPosition(startTick);
        timer.setPriority(priority);
        taskQueue.set(timer, port);
    }
}

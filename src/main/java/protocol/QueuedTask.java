package protocol;

import app.util.ByteArrayListener;
import app.util.ByteSink;
import app.util.SerialReadThread;

public class QueuedTask  {
    public int startTick = 0;
    public int priority = 0;
    public ByteArrayListener port;
    public SerialReadThread taskQueue;
    public ByteSink timer;
    public QueuedTask(SerialReadThread taskQueue, ByteSink timer, ByteArrayListener port, int priority){
        super();
        this.taskQueue = taskQueue;
        this.timer = timer;
        this.port = port;
        this.priority = priority;
        // Saved so start() can restore the timer position after cancel() sets it to -1.
        this.startTick  = timer.getPosition();
    }

    public void cancel(){
        taskQueue.releaseResources();
        timer.setPosition(-1);
    }
    public void start(){
        // Position and priority are set before the queue starts with this timer.
        timer.setPosition(startTick);
        timer.setPriority(priority);
        taskQueue.setPortAndStart(timer, port);
    }
}

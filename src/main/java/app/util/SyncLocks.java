package app.util;

/**
 * Process-wide shared RunnableQueue instances, one per name.
 */
public class SyncLocks {
	static public final RunnableQueue readLock = new RunnableQueue();
	static public final RunnableQueue writeLock = new RunnableQueue();
	static public final RunnableQueue stateLock = new RunnableQueue();
	static public final RunnableQueue ioLock = new RunnableQueue();
	static public final RunnableQueue eventLock = new RunnableQueue();
}

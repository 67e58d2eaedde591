package app.cache.store;

import app.util.RunnableQueue;

public class SharedBus
{
	/**
	 * Run by the boot thread from BootConfig.onBoot once BaseTables.ready is set.
	 */
	public static final RunnableQueue bus = new RunnableQueue();
}

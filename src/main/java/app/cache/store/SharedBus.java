package app.cache.store;

import util.NotifyEvent;

public class SharedBus
{
	/**
	 * Run by the boot thread from HandlerStore.loadData once DataStore.ready is set.
	 */
	public static final NotifyEvent bus = new NotifyEvent();
}

package base.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * 广播管理器
 *
 */
public class ReceiverManager extends BroadcastReceiver {
	/**
	 * active is not read by onReceive, so dispatch here depends only on the two single-handler
	 * maps.
	 */
	public boolean active = false;
	/**
	 * 注意,同一个广播可以对应于多个接收器
	 */
	public LinkedHashMap<String, LinkedList<ActionHandler>> multiReceivers = new LinkedHashMap<String, LinkedList<ActionHandler>>();
	/**
	 * 广播码指定的广播接收器
	 * 注意,一个广播只能对应一个接收器(默认低优先级)
	 */
	public LinkedHashMap<String, ActionHandler> receivers = new LinkedHashMap<String, ActionHandler>();
	/**
	 * 广播码指定的广播接收器
	 * 注意,一个广播只能对应一个接收器
	 */
	public LinkedHashMap<String, ActionHandler> priorityReceivers = new LinkedHashMap<String, ActionHandler>();

	/**
	 * A true result stops the chain only between the priority handler and the default handler for
	 * the same action.
	 */
	public interface ActionHandler {
		/// return true if handled
		/// return false if the broadcast should pass on to next receiver
		public boolean handle(Context context, Intent intent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The action is used as the map key as-is; LinkedHashMap accepts a null key.
		String action = intent.getAction();

		// the priority receiver goes first; the default one only runs if it did not handle the action
		ActionHandler orderedReceiver = priorityReceivers.get(action);
		boolean result = false;
		if (orderedReceiver != null) {
			result = orderedReceiver.handle(context, intent);
		}
		// This runs when no priority handler exists or it returned false; the default handler's
		// own result is discarded.
		if (!result) {
			ActionHandler defaultReceiver = receivers.get(action);
			if (defaultReceiver != null) {
				defaultReceiver.handle(context, intent);
			}
		}
	}


}

/*
 * Passes bytes from the MCU port first to an optional up receiver and then to the inherited frame
 * parser. Each checked frame only marks the MCU as on; its payload is not read.
 */
package dev;

import module.main.DataMain;
import module.main.EventMain;

import util.IReceiver;

/**
 * Reads the MCU's port (frames as in ReceiverStm8Style). A whole frame from the MCU means the MCU
 * is on: DataMain.sMcuOn becomes 1 and EventMain.NE_MCU_ON runs, once, on that change. While
 * an up receiver is set (HandlerCanUp.canUpId), it gets the bytes read first, as read.
 */
public class ReceiverMcu extends ReceiverStm8Style {
	private IReceiver mUpReceiver;

	public void setUpReceiver(IReceiver receiver) {
		mUpReceiver = receiver;
	}

	@Override
	public void onReceive(byte[] bytes) {
		// The field is read once into a local, so the null check and the call see the same
		// receiver even if setUpReceiver runs between them.
		IReceiver up = mUpReceiver;
		if (up != null) {
			up.onReceive(bytes);
		}
		super.onReceive(bytes);
	}

	@Override
	public void onHandle(byte[] data, int start, int length) {
		// Only the change from 0 notifies, so NE_MCU_ON fires again only after something else sets
		// sMcuOn back to 0.
		if (DataMain.sMcuOn == 0) {
			DataMain.sMcuOn = 1;
			EventMain.NE_MCU_ON.onNotify();
		}
	}
}

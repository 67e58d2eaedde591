/*
 * Forwards every received frame to HandlerTpms.updates under code 502, tagged with receicerId as a
 * string; sendCommand writes nothing.
 */
package plugins.devs;

import module.tpms.HandlerTpms;

public class TransportDevice extends BaseDevice<DataPack> {

	public TransportDevice(int receicerId, int cmd) {
		super(receicerId, cmd);
	}

	@Override
	public void onHandle(int[] data) {
		HandlerTpms.updates(502, receicerId + "", data);
	}

	@Override
	public void sendCommand(int... bytes) {

	}

	@Override
	protected boolean isTransport() {
		return true;
	}

}

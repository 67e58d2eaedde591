/*
 * Sends command strings, registers IPC callbacks per module and index, and forwards module
 * commands.
 */
package module.bt.parser;

import com.valdetra.ipc.IModuleCallback;

public interface ITransmitter {
	public void send(String command);
	public void sendCommon(String command);
	boolean register(IModuleCallback imc, int module, int idx);
	boolean handleCmd(int module, int[] ints, float[] flts, String[] values);
	public void syncCallWork();

}

/*
 * Holder class for hook interfaces; BackcarVolModifier maps one volume value to another.
 */
package util;

/**
 * Hooks a module can install in place of the default behaviour.
 */
public class Interface {

	/**
	 * Gives the volume to use while reversing, from the normal one.
	 */
	public interface BackcarVolModifier {
		int calcVol(int vol);
	}
}

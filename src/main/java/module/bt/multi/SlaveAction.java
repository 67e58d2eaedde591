/*
 * Splits each action string into its first 12 characters and the remainder for subclasses, and
 * ignores any shorter string.
 */
package module.bt.multi;

public abstract class SlaveAction extends ActionParser{

	public SlaveAction(String... names) {
		super(names);
	}

	@Override
	public final void onHandle(String str) {
		if (str.length() >= 12) {
			onHandle(str.substring(0, 12), str.substring(12));
		}
	}

	public abstract void onHandle(String cmdAction, String vlaue);
}

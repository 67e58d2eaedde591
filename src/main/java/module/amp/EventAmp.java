/*
 * Holds no state, and its only constructor just calls Object's constructor.
 */
package module.amp;

public class EventAmp
{

	public EventAmp()
	{
		super();

	}

}

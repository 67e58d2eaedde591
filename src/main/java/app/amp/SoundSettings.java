package app.amp;

/**
 * Per-handler settings: gains copied into AmpState inputs on a switch, and a mode that picks
 * serial reading.
 */
public class SoundSettings {
	public int gainG;
	public int gainH;
	public int gainI;
	public int gainP;
	public int mode;
}

/*
 * Holds per-instance amplifier presence flags and a receiver type that starts at 0.
 */
package module.amp;

public class AmpInfo 
{
	public int mExistAmpVol;
	public int mExistAmpField;
	public int mExistAmpEq;
	public int mExistAmpSrs;

	public int mReceiverType = 0;
}

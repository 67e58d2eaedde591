/*
 * Nine public static int fields, each starting at 0 because none has an initializer, form one set
 * of values that any code in the program may read or overwrite. The class adds no methods to
 * CanbusBase.
 */
package module.canbus;

/**
 * The original iPod/USB player state of this car, which Type1Xp1Data sends back in its 0xC3
 * frame for app 7. The tree holds no frame handling for this car, so nothing sets these values
 * and the handler itself does what CanbusBase does.
 */
public class CAR_0188_XBS_XP1_CRV2012 extends CanbusBase {
	public static int CarOriIpodUsbType;
	public static int CarOriIpodUsbTypeState;
	public static int CaroriIpodUbsplay_progress;
	public static int CaroriIpodUbsLowCurTrack;
	public static int CaroriIpodUbsHiCurTrack;
	public static int CaroriIpodUbsLowTotalTrack;
	public static int CaroriIpodUbsHiTotalTrack;
	public static int CaroriIpodUbsMin;
	public static int CaroriIpodUbsSec;
}

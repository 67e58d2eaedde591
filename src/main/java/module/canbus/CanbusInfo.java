package module.canbus;

/**
 * 车载平台的信息
 *
 */
public class CanbusInfo {

	/**
	 * Defaults to a single element of -1.
	 */
	public int[] mAirControlSupport = { -1 };

	/**
	 * Left null until assigned, so readers must check.
	 */
	public String[] mAppShow;    //需要最终显示的应用

	public int mExistAir;             //空调

	public int mExistCarTire;         //胎压

	public int mExistCarVol;          //车载音量

	public int mExistCarEq;           //车载eq

	public int mExistCarField;        //车载声场

	public int mExistCarRadio;        //车载收音项

	public int mExistCarDvr;

	public int mExistCarUI;           //车载界面

	public int mExistDoor;            //车门

	public int mExistRightCamera;     //右侧摄像头

    /**
     * Defaults to 0, like the other mExist flags.
     */
    public int mExistSideRadar;

	public int mExistTempOut;         //车外温度

	public int mExistRotating;

	public int mExistAirControl;      //空调控制

	public int mExistParonama;        //全景

	public int mHideRadio;            //收音APP

	public int mNewExistAir_SP;       //带SP值的空调
}

/*
 * Device ids chain by +1 from OBD_Null 0 to BaoQianLi 5. Module-level update codes start at 1000.
 */
package module.obd;

public class FinalObd {
	
	public static final int OBD_Null = 0;
	public static final int OBD_YFLBOX       = OBD_Null+1;
	public static final int OBD_GPSHEAT 		= OBD_YFLBOX+1;
	public static final int OBD_DAB 		= OBD_GPSHEAT+1;
	public static final int OBD_360Camera     = OBD_DAB+1;
	public static final int OBD_BaoQianLi = OBD_360Camera +1;
	
	public static final int C_MISC_BEGIN = 1000;
	
	
	public static final int U_MISC_BEGIN = 1000;
	public static final int U_OBD_ENABLE = U_MISC_BEGIN ;
	public static final int U_OBD_ID = U_OBD_ENABLE+1;
	
	/**
	 * 1200 sizes the DataObd callback and data arrays, so device codes 0-999 and misc codes
	 * 1000-1199 all have a slot.
	 */
	public static final int U_CNT_MAX = U_MISC_BEGIN+200;

}

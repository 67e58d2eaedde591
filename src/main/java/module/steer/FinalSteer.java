/*
 * Holds only compile-time integer constants for keys: key code numbers, default key slots,
 * reserved slots, key function numbers, several small 0-based code groups, and click and option
 * kinds in two nested classes. There are no methods and no state, and every value is a static
 * final int. Most values are built by adding one to the constant before them, so inserting or
 * removing a name in a chain shifts every later value. Because these are constant variables, the
 * compiler copies them into each class that reads them, so a changed value only reaches callers
 * after they are recompiled.
 */
package module.steer;

public class FinalSteer {
	
	/**
	 * Read only by the KEY_STRESERV chain and KEY_RESERVE_CNT below; the KEY_CODE chain starts
	 * from its own literal 0 instead.
	 */
	public final static int KEY_CODE_BEGAIN = 0;
	
	/* KEY CODE */
    public final static int KEY_CODE_POWER   = 0;            //开关机
    /**
     * Each code is the previous one plus one, which gives POWER 0, NAVI 1, MODE 2 and so on up to
     * RADIO 24. A code added after RADIO would also have to replace RADIO in
     * KEY_CODE_RESERVE_BEGAIN, or the reserved codes would stop sitting above it.
     */
    public final static int KEY_CODE_NAVI  = KEY_CODE_POWER + 1;  //导航
    public final static int KEY_CODE_MODE	 = KEY_CODE_NAVI + 1;
    public final static int KEY_CODE_PREV = KEY_CODE_MODE + 1;
    public final static int KEY_CODE_NEXT	 = KEY_CODE_PREV + 1;
    public final static int KEY_CODE_HOME = KEY_CODE_NEXT + 1;
    public final static int KEY_CODE_BACK= KEY_CODE_HOME + 1;
    public final static int KEY_CODE_VOL_UP = KEY_CODE_BACK + 1;         //VOL+
    public final static int KEY_CODE_VOL_DOWN = KEY_CODE_VOL_UP + 1;
    public final static int KEY_CODE_MENU = KEY_CODE_VOL_DOWN + 1;
    public final static int KEY_CODE_ALL_APPS = KEY_CODE_MENU + 1;
    public final static int KEY_CODE_EJECT = KEY_CODE_ALL_APPS + 1;
    public final static int KEY_CODE_MUTE  = KEY_CODE_EJECT + 1;
    public final static int KEY_CODE_VA = KEY_CODE_MUTE + 1;
    public final static int KEY_CODE_DIM = KEY_CODE_VA + 1;	//DIM
    public final static int KEY_CODE_RECENT_TASK = KEY_CODE_DIM + 1;
    public final static int KEY_CODE_PLAYPAUSE = KEY_CODE_RECENT_TASK + 1;
    public final static int KEY_CODE_CAMERA = KEY_CODE_PLAYPAUSE + 1;
    public final static int KEY_CODE_PHONE = KEY_CODE_CAMERA + 1;
    public final static int KEY_CODE_TONE_PLUS = KEY_CODE_PHONE + 1;
    public final static int KEY_CODE_TONE_MINUS = KEY_CODE_TONE_PLUS +1; 
    public final static int KEY_CODE_BAND = KEY_CODE_TONE_MINUS + 1; 
    public final static int KEY_CODE_DVD = KEY_CODE_BAND + 1; 
    public final static int KEY_CODE_PANORAMA = KEY_CODE_DVD + 1; 
    public final static int KEY_CODE_RADIO = KEY_CODE_PANORAMA + 1; 
    
    
    /**
     * The offset leaves a gap between the named codes and the reserved ones: 10 + 24 + 1 = 35 is
     * the first reserved code, so codes 25 to 34 have no name here.
     */
    public static final int KEY_CODE_RESERVE_OFFSET = 10; 
    public static final int KEY_CODE_RESERVE_BEGAIN = KEY_CODE_RESERVE_OFFSET + KEY_CODE_RADIO + 1;
    /**
     * KEY_CODE_RESERVE_1 through KEY_CODE_RESERVE_20 run from 35 to 54.
     */
    public final static int KEY_CODE_RESERVE_1 =  KEY_CODE_RESERVE_BEGAIN; 
    public final static int KEY_CODE_RESERVE_2 = KEY_CODE_RESERVE_1 + 1; 
    public final static int KEY_CODE_RESERVE_3 = KEY_CODE_RESERVE_2 + 1; 
    public final static int KEY_CODE_RESERVE_4 = KEY_CODE_RESERVE_3 + 1; 
    public final static int KEY_CODE_RESERVE_5 = KEY_CODE_RESERVE_4 + 1; 
    public final static int KEY_CODE_RESERVE_6 = KEY_CODE_RESERVE_5 + 1; 
    public final static int KEY_CODE_RESERVE_7 = KEY_CODE_RESERVE_6 + 1; 
    public final static int KEY_CODE_RESERVE_8 = KEY_CODE_RESERVE_7 + 1; 
    public final static int KEY_CODE_RESERVE_9 = KEY_CODE_RESERVE_8 + 1; 
    public final static int KEY_CODE_RESERVE_10 = KEY_CODE_RESERVE_9 + 1; 
    public final static int KEY_CODE_RESERVE_11 = KEY_CODE_RESERVE_10 + 1; 
    public final static int KEY_CODE_RESERVE_12 = KEY_CODE_RESERVE_11+ 1; 
    public final static int KEY_CODE_RESERVE_13 = KEY_CODE_RESERVE_12 + 1; 
    public final static int KEY_CODE_RESERVE_14 = KEY_CODE_RESERVE_13 + 1; 
    public final static int KEY_CODE_RESERVE_15 = KEY_CODE_RESERVE_14 + 1; 
    public final static int KEY_CODE_RESERVE_16 = KEY_CODE_RESERVE_15 + 1; 
    public final static int KEY_CODE_RESERVE_17 = KEY_CODE_RESERVE_16 + 1; 
    public final static int KEY_CODE_RESERVE_18 = KEY_CODE_RESERVE_17 + 1; 
    public final static int KEY_CODE_RESERVE_19 = KEY_CODE_RESERVE_18 + 1; 
    public final static int KEY_CODE_RESERVE_20 = KEY_CODE_RESERVE_19 + 1; 

    /**
     * This is a fixed literal that no chain depends on. At 60 it sits five above KEY_CODE_CNT
     * (55), so it stays clear of every KEY_CODE value as long as the chain ends below 60.
     */
    public final static int CUSTOME_KEY_INDEX_BASE = 60;
    /**
     * 54 + 1 = 55 is one past the highest reserved code, so it fits as the length of an array
     * indexed by any KEY_CODE value, including the unnamed slots 25 to 34.
     */
    public final static int KEY_CODE_CNT			= KEY_CODE_RESERVE_20 + 1;

    /////////////////////////////////////////////////////////////////////////////////////////
    //模块
    public static final int MODULE_STEER_NULL = 0x00;
    public static final int MODULE_STEER_BY_MCU = 0x01;
    
    /**
     * The C_ codes run from 0 to 7, each distinct. The C_, U_ and G_ groups all start at 0 and
     * overlap, so a bare number does not show which group it came from.
     */
    public static final int C_KEY_PRE = 0x00;
    public static final int C_KEY_POST = 0x01;
    public static final int C_DETECT = 0x02;
    public static final int C_CLEAR = 0x03;
    public static final int C_SAVE = 0x04;
    public static final int C_MCU_KEY_CONTROL = 0x05;
    public static final int C_MCU_KEY  = 0x06;
    public static final int C_MCU_KEY_FUN  = 0x07;
    
    public static final int U_KEY_PRE = 0x00;
    public static final int U_KEY_ADC = 0x01;
    public static final int U_ADC = 0x02;
    public static final int U_SCAN_ADC = 0x03;
    public static final int U_DETECT = 0x04;
    public static final int U_MCU_KEY_ENABLE = 0x05;
    public static final int U_MCU_KEY  = 0x06;
    /**
     * 0x14 is 20, a separate literal rather than a count derived from the U_ codes, whose highest
     * value is 6.
     */
    public static final int U_CNT_MAX = 0x14;
   
    /**
     * Only two G_ codes exist, 0 and 1.
     */
    public static final int G_KEY_ADC = 0x00;
    public static final int G_SCAN_ADC = 0x01;

    ////////////////////////////////////////////////////////////////////////////////
    //扫描电阻
    public static final int SCAN_ADC_CNT_MAX = 0x06;
    
    /**
     * 默认按键
     */
    public static final int KEY_POWER = 0;  // 开关机
    /**
     * This chain runs from KEY_POWER 0 to KEY_FB 12. It reuses the same small numbers as the
     * KEY_CODE chain but in a different order: KEY_MODE is 1 while KEY_CODE_MODE is 2, and
     * KEY_MUTE is 2 while KEY_CODE_MUTE is 12. A value from one set cannot stand in for the other.
     */
    public static final int KEY_MODE = KEY_POWER + 1;  // MODE/情景模式
    public static final int KEY_MUTE = KEY_MODE + 1;  //静音键
    public static final int KEY_VOL_UP = KEY_MUTE + 1;  //音量+
    public static final int KEY_VOL_DOWN = KEY_VOL_UP + 1;   // 音量-
    public static final int KEY_PREV = KEY_VOL_DOWN + 1;   //上一首
    public static final int KEY_NEXT = KEY_PREV + 1;   // 下一首
    public static final int KEY_NAVI = KEY_NEXT + 1;   // 导航键
    public static final int KEY_PHONE = KEY_NAVI + 1;  // 电话键
    public static final int KEY_HANG = KEY_PHONE + 1;  // 挂断
    public static final int KEY_PLAYPAUSE = KEY_HANG + 1;  // 播放/暂停键
    public static final int KEY_FF = KEY_PLAYPAUSE + 1;
    public static final int KEY_FB = KEY_FF + 1;
    
    /**
     * KEY_STRESERV_0 to KEY_STRESERV_10 cover 0 to 10 starting from KEY_CODE_BEGAIN.
     * KEY_RESERVE_CNT works out to 0 + 10 + 1 = 11, the number of these slots.
     */
    public static final int KEY_STRESERV_0 = KEY_CODE_BEGAIN;
    public static final int KEY_STRESERV_1 = KEY_STRESERV_0 + 1;
    public static final int KEY_STRESERV_2 = KEY_STRESERV_1 + 1;
    public static final int KEY_STRESERV_3 = KEY_STRESERV_2 + 1;
    public static final int KEY_STRESERV_4 = KEY_STRESERV_3 + 1;
    public static final int KEY_STRESERV_5 = KEY_STRESERV_4 + 1;
    public static final int KEY_STRESERV_6 = KEY_STRESERV_5 + 1;
    public static final int KEY_STRESERV_7 = KEY_STRESERV_6 + 1;
    public static final int KEY_STRESERV_8 = KEY_STRESERV_7 + 1;
    public static final int KEY_STRESERV_9 = KEY_STRESERV_8 + 1;
    public static final int KEY_STRESERV_10 = KEY_STRESERV_9 + 1;
    public static final int KEY_RESERVE_CNT = KEY_CODE_BEGAIN + KEY_STRESERV_10 + 1;

    /**
     * This starts at the literal 16 and chains up to KEY_RESERVE_24 at 40, which makes 25 names.
     * KEY_NEW_RESERVE_CNT below is the separate literal 14 and is not computed from this chain.
     */
    public static final int KEY_RESERVE_0 = 16;
    public static final int KEY_RESERVE_1 = KEY_RESERVE_0 + 1;
    public static final int KEY_RESERVE_2 = KEY_RESERVE_1 + 1;
    public static final int KEY_RESERVE_3 = KEY_RESERVE_2 + 1;
    public static final int KEY_RESERVE_4 = KEY_RESERVE_3 + 1;
    public static final int KEY_RESERVE_5 = KEY_RESERVE_4 + 1;
    public static final int KEY_RESERVE_6 = KEY_RESERVE_5 + 1;
    public static final int KEY_RESERVE_7 = KEY_RESERVE_6 + 1;
    public static final int KEY_RESERVE_8 = KEY_RESERVE_7 + 1;
    public static final int KEY_RESERVE_9 = KEY_RESERVE_8 + 1;
    public static final int KEY_RESERVE_10 = KEY_RESERVE_9 + 1;
    public static final int KEY_RESERVE_11 = KEY_RESERVE_10 + 1;
    public static final int KEY_RESERVE_12 = KEY_RESERVE_11 + 1;
    public static final int KEY_RESERVE_13 = KEY_RESERVE_12 + 1;
    public static final int KEY_RESERVE_14 = KEY_RESERVE_13 + 1;
    public static final int KEY_RESERVE_15 = KEY_RESERVE_14 + 1;
    public static final int KEY_RESERVE_16 = KEY_RESERVE_15 + 1; 
    public static final int KEY_RESERVE_17 = KEY_RESERVE_16 + 1;
    public static final int KEY_RESERVE_18 = KEY_RESERVE_17 + 1;
    public static final int KEY_RESERVE_19 = KEY_RESERVE_18 + 1;
    public static final int KEY_RESERVE_20 = KEY_RESERVE_19 + 1;
    public static final int KEY_RESERVE_21 = KEY_RESERVE_20 + 1;
    public static final int KEY_RESERVE_22 = KEY_RESERVE_21 + 1;
    public static final int KEY_RESERVE_23 = KEY_RESERVE_22 + 1;
    public static final int KEY_RESERVE_24 = KEY_RESERVE_23 + 1; 
    
    public static final int KEY_NEW_RESERVE_CNT = 14;
    
    
    
    /**
     * 新增按键功能
     */
    public final static int KEY_FUNC_FINAL = 1;
    /**
     * These are literals listed out of order, not a chain. Sorted, they cover 1 to 51 without
     * gaps. KEY_FUNC_FINAL and KEY_FUNC_BEGAIN share 1, UNSTUDY is 2, and every value from 3 to 51
     * has exactly one name, so the next unused value is 52. Because two names equal 1, one switch
     * statement cannot list both as case labels.
     */
    public final static int KEY_FUNC_UNSTUDY = 2;
    public final static int KEY_FUNC_BEGAIN = 1;
    public final static int KEY_FUNC_VIDEO = 5;
    public final static int KEY_FUNC_BLACK_SCREEN = 3 ;
    public final static int KEY_FUNC_AUDIO = 4 ;
    public final static int KEY_FUNC_SETTINGS = 13 ;
    public final static int KEY_FUNC_AUX= 6 ;
    public final static int KEY_FUNC_CAR_SETTINGS = 12 ;
    public final static int KEY_FUNC_TV= 10 ;
    public final static int KEY_FUNC_IPOD = 11 ;
    public final static int KEY_FUNC_STANDBY = 14 ;
    public final static int KEY_FUNC_EQ = 9 ;
    public final static int KEY_FUNC_BT = 7 ;
    public final static int KEY_FUNC_BTMUSIC = 8 ;
    public final static int KEY_FUNC_CANBUS= 35 ;
    public final static int KEY_FUNC_N0 = 15 ;
    public final static int KEY_FUNC_REAR_VIEW= 49 ;
    public final static int KEY_FUNC_N1 = 16 ;
    public final static int KEY_FUNC_N2 = 17 ;
    public final static int KEY_FUNC_SEARCH= 46 ;
    public final static int KEY_FUNC_N3 = 18 ;
    public final static int KEY_FUNC_N4 = 19 ;
    public final static int KEY_FUNC_N5 = 20 ;
    public final static int KEY_FUNC_N6 = 21 ;
    public final static int KEY_FUNC_N7 = 22 ;
    public final static int KEY_FUNC_SCAN= 47 ;
    public final static int KEY_FUNC_N8 = 23 ;
    public final static int KEY_FUNC_N9 = 24 ;
    public final static int KEY_FUNC_NP = 25 ;
    public final static int KEY_FUNC_NX = 26 ;
    public final static int KEY_FUNC_CAR_LINK = 48 ;
    public final static int KEY_FUNC_NJ = 27 ;
    public final static int KEY_FUNC_UP = 28 ;
    public final static int KEY_FUNC_DOWN = 29 ;
    public final static int KEY_FUNC_LEFT = 30 ;
    public final static int KEY_FUNC_RIGHT = 31 ;
    public final static int KEY_FUNC_ENTER = 32 ;
    public final static int KEY_FUNC_FF = 33 ;
    public final static int KEY_FUNC_FB= 34 ;
    public final static int KEY_FUNC_SHOW_AIR= 39 ;
    public final static int KEY_FUNC_SD= 37 ;
    public final static int KEY_FUNC_USB= 38 ;
    public final static int KEY_FUNC_HANG= 36 ;
    public final static int KEY_FUNC_MCU_360KEY1= 41 ;
    public final static int KEY_FUNC_MCU_360KEY2= 42 ;
    public final static int KEY_FUNC_MCU_360KEY3= 43 ;
    public final static int KEY_FUNC_MCU_360KEY4= 44 ;
    public final static int KEY_FUNC_MCU_360KEY5= 45 ;
    public final static int KEY_FUNC_FRONT_CAMERA= 40 ;
    public final static int KEY_FUNC_CUSTOM= 50 ;
    public final static int KEY_FUNC_SCREEN_SAVER= 51 ;
    /**
     * This is a literal bound of 100, not derived from the highest function value, which is 51.
     */
    public final static int KEY_FUNC_MAX = 100;
    
    
    /**
     * A fixed literal of 50 that is not computed from any key chain above.
     */
    public final static int KEY_CNT_MAX = 50;
    
    /**
     * This is an inner, non-static final class, but its members are constant variables. They are
     * read as FinalSteer.Click.ONCLICK without any instance, and they take the values 0 to 5.
     */
    public final class Click
    {
    	public final static int ONCLICK = 0;
    	public final static int CONTINUE = 1;   	
    	public final static int LONG_CLICK_2S = 2;
    	public final static int LONG_CLICK_5S = 3;
    	public final static int LONG_CLICK_10S = 4;
    	public final static int LONG_CLICK_20S = 5;    	    	
    };
    
    /**
     * BASE is 10, so the three options are 10, 11 and 12, above every Click value (0 to 5). BASE
     * has package access, so code outside module.steer can read only the three derived values.
     */
    public final class Options
    {
    	static final int BASE = 10;
    	public static final int CUSTOME_ONCLICK = BASE + 0;
    	public static final int CUSTOME_ONLONGCLICK = BASE + 1;
    	public static final int PANEL_CONFIG = BASE + 2;    	
    };



}

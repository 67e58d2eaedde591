/*
 * Constants for a custom DAB protocol: request command codes and their response codes, 32-bit
 * function hashes, service status values, update and command selectors, result codes, band and
 * scroll values, array size limits, communication bytes, and a chain of main-state values. Nothing
 * here holds state; the values only matter through the code that compares against them.
 */
package module.obd;

//自定义DAB协议 头
public class FinalDab {

	//Command Words
	//命令字
    public static final int CMD_GET   			= 0;	// 获取
    /**
     * Request command codes run 0 to 6, then jump to 8; the value 7 is not assigned.
     */
    public static final int CMD_GET_LIST   		= 1;	// 获取列表
    public static final int CMD_GET_NEXT_LIST	= 2;	// 获取下一个列表
    public static final int CMD_GET_PREV_LIST	= 3;	// 获取上一个列表
    public static final int CMD_SET   			= 4;	// 设置
    public static final int CMD_SET_LIST   		= 5;	// 设置列表
    public static final int CMD_SET_NOTIFICATION = 6;	// 设置通知
    public static final int CMD_LIST_COUNT = 8;

    /**
     * Each response code is 128 plus a request code: GET 0 gives 128, SET 4 gives 132 and
     * LIST_COUNT 8 gives 136. CMD_RESPONSE is 135, which is 128 plus 7, an unassigned request
     * value.
     */
    public static final int CMD_GET_RESPONSE   		= 128;
    public static final int CMD_GET_LIST_RESPONSE   = 129;	//获取列表返回
    public static final int CMD_NOTIFY_RESPONSE     = 134;
    public static final int CMD_SET_RESPONSE        = 132;
    public static final int CMD_SET_LIST_RESPONSE   = 133;	
    public static final int CMD_RESPONSE   		    = 135;
    public static final int CMD_LIST_COUNT_RESPONSE = 136;//count 返回

    public static final int CMD_NOTIFICATION   		= 198;	// 通知

    //Function Hash
    public static final int DAB_RADIO_POWER 			= 0x01010000;
    /**
     * Related hashes share leading bytes. For example, SCAN_STATE 0x020A0100 and SCAN_UPDATE
     * 0x020A0200 differ only in the third byte.
     */
    public static final int DAB_STATE 					= 0X02010000;
    public static final int DAB_BAND 					= 0x02040000;
    public static final int DAB_SCAN_STATE 				= 0x020A0100;
    public static final int DAB_SCAN_UPDATE 			= 0x020A0200;
    public static final int DAB_AUDIO_ATTENUATION 		= 0X05090000;//获取 Audio Attenuation
    public static final int DAB_ANNOUNCEMENT_MASK 		= 0x02160100;
    public static final int DAB_UDLS 					= 0X02110000;
    public static final int DAB_SERVICES_STATUS 		= 0X02140D00;
    public static final int DAB_SERVICES_ENSEMBLES 		= 0X02140C00;
    public static final int DAB_SERVICES_PRESETS 		= 0X02140700;
    
    /**
     * Every DAB_SERVICES hash starts with 0x0214. CURRENT_ENSEMBLE and CURRENT_COMPONENT differ
     * only in the lowest byte, 01 versus 02.
     */
    public static final int DAB_SERVICES_CURRENT_COMPONENT  = 0X02140402;
    public static final int DAB_SERVICES_CURRENT_ENSEMBLE 	= 0X02140401;
    public static final int DAB_SERVICES_LIST 				= 0X02140500;
    public static final int DAB_SERVICES_REST 				= 0X02140E00;
    public static final int DAB_SERVICES_RESELECTION_STATUS = 0x02141300;
    public static final int DAB_SERVICES_SELECT 			= 0x02140600;
    
    public static final int DAB_SERVICES_AUDIO 			= 0X00;
    public static final int DAB_SERVICES_DATA 			= 0X01;
    
    public static final int DAB_SERVICES_STATUS_INACTIVE =0;
    public static final int DAB_SERVICES_STATUS_TUNING =1;
    public static final int DAB_SERVICES_STATUS_TUNED  =2;
    public static final int DAB_SERVICES_STATUS_SELECTING  =3;
    public static final int DAB_SERVICES_STATUS_SELECTED  =4;
    public static final int DAB_SERVICES_STATUS_SCANNING  =5;
    
    
    //Self Defined Function Hash
    public static final int U_CNT_MAX = 	16;
    /**
     * Update codes 0 to 15 fill every value below U_CNT_MAX (16), so no free code is left under
     * that limit.
     */
    public static final int U_DAB_POWERSTATE = 0;
    public static final int U_DAB_Notification	 = 1;
    public static final int U_DAB_ServiceList	 = 2;
	public static final int U_DAB_SetResponse=3;
	public static final int	U_DAB_ServiceKey = 4;
	public static final int U_DAB_LIST_SCIDS = 5;
	public static final int U_DAB_LIST_EID = 6;
	public static final int U_DAB_EnsembleKey = 7;
	public static final int U_DAB_LIST_Info = 8;
	public static final int U_DAB_Ensemble_Info = 9;
	public static final int U_DAB_LIST_Finish = 10;
	public static final int U_DAB_Preset_Info = 11;
	public static final int U_DAB_GetKey_Ok = 12;
	public static final int U_DAB_BandOnOff = 13;
	public static final int U_DAB_TAOnOff = 14;
	public static final int U_DAB_EnsembleLabel = 15;
	
    //Command Function Test_set or Command
    public static final int C_GetRadioPowerOn = 0;
    /**
     * Command selectors are a separate set from the update codes, so an equal value means
     * different things in the two sets: 3 is C_DAB_BandOnOff here but U_DAB_SetResponse above.
     */
    public static final int C_SetAudioAttention = 1;
    public static final int C_GetListCount = 2;
    public static final int C_DAB_BandOnOff = 3;
    public static final int C_DAB_TAOnOff = 4;
    
    //Config Information
    //BAND INFORMATION
	public static final int  DAB_STATE_OFF = 0;
	public static final int  DAB_STATE_ON = 1;
	
	public static final int  DAB_SCAN_STATE_IDLE =0;
	public static final int  DAB_SCAN_STATE_SCAN =1;
	
	//Self Defined Station Num
	public static final int MAX_DAB_NUM  =  128;
	/**
	 * Capacity limits: 128 stations, 61 frequencies, 20 presets and 24 records.
	 */
	public static final int MAX_FREQUENCY_NUM = 61;
	public static final int MAX_PRESET_NUM = 20;
	
	public static final int DAB_MAX_RECORD  = 24;
	
	//List DAB commands
	public static final int DAB_SCROLL_NEXT = 0;
	public static final int DAB_SCROLL_PREV = 1;
	public static final int DAB_SCROLL_FIRST = 2;
	public static final int DAB_SCROLL_LAST =  3;
	/**
	 * 255 is the largest unsigned byte value, kept apart from the sequential scroll codes 0 to 3.
	 */
	public static final int DAB_SCROLL_CURRENT =  255;
	
	public static final int FS_OK = 0;
	/**
	 * Success codes are 0 and 1. Every error code is 128 or higher: FS_PACKET_BAD is 128, and the
	 * others run 129 to 133.
	 */
	public static final int FS_LIST_END = 1;
	
	public static final int FS_NODE_DOES_NOT_EXIST = 129;
	public static final int FS_ITEM_DOES_NOT_EXIST = 130;
	public static final int FS_NODE_BLOCKED = 131;
	public static final int FS_REPLY_TOO_BIG = 132;
	public static final int FS_FAIL = 133;
	
	public static final int FS_PACKET_BAD = 128;
	
    public static final byte DAB_UK= 0;
    public static final byte DAB_L_BAND = 1;
    public static final byte DAB_BAND3 = 2;
    public static final byte DAB_CANADA = 3;
    public static final byte DAB_KOREA = 4;
    public static final byte DAB_EUROPE = 5;
    public static final byte DAB_DEFAULT = 6;
    
    
    /**
     * These size the node arrays: two SortNode slots and two FilterNode slots in ListNode, eight
     * expression bytes per FilterNode, and DAB_MAX_FIELDS (12) field slots in ListNode and
     * ListGetResponseNode.
     */
    public static final int DAB_MAX_SORTS = 2;
    public static final int DAB_MAX_FILTERS = 2;
    public static final int DAB_MAX_EXP = 8;
    
    /**
     * As an int, 0xFFFFFFFF is -1. A key widened to an unsigned long with the same bits would not
     * compare equal to it.
     */
    public static final int DAB_EMPTY_KEY = 0xFFFFFFFF;
    public static final int DAB_MAX_FIELDS = 12;
	
    //Communication term
    public static final int DAB_SPECIAL_CHAR = 0xC0;
    public static final int DAB_MAGIC_CHAR = 0xEF;
    
    
    //Main_state
    public static final int	MAIN_DAB_PASSWD_STATE = 0;
    /**
     * Main states chain by +1 from PASSWD 0: START 1, SCAN 2, PLAY 3, INATIVE 4, SETTING 5,
     * SH_VERSION 6, FS_VERSION 7, FACTORY_RESET 8, VOLUME_ADJUST 9, MANUAL_TUNE 10, TEST_SET_FREQ
     * 11 and NONE 12. Inserting a state shifts every value after it.
     */
    public static final int	MAIN_DAB_START_STATE = MAIN_DAB_PASSWD_STATE+1;
	public static final int	MAIN_DAB_SCAN_STATE = MAIN_DAB_START_STATE+1;
	public static final int MAIN_DAB_PLAY_STATE = MAIN_DAB_SCAN_STATE+1;
	public static final int MAIN_DAB_INATIVE_STATE = MAIN_DAB_PLAY_STATE+1;
	public static final int MAIN_DAB_SETTING_STATE = MAIN_DAB_INATIVE_STATE+1;
	
	
	public static final int MAIN_DAB_SH_VERSION = MAIN_DAB_SETTING_STATE+1;
	public static final int MAIN_DAB_FS_VERSION = MAIN_DAB_SH_VERSION+1;
	public static final int MAIN_DAB_FACTORY_RESET = MAIN_DAB_FS_VERSION+1;
	public static final int MAIN_DAB_VOLUME_ADJUST	=MAIN_DAB_FACTORY_RESET+1;
	
	
	public static final int MAIN_DAB_MANUAL_TUNE = MAIN_DAB_VOLUME_ADJUST+1;
	public static final int MAIN_DAB_TEST_SET_FREQ = MAIN_DAB_MANUAL_TUNE+1;
	public static final int MAIN_DAB_NONE_STATE = MAIN_DAB_TEST_SET_FREQ+1;
    
}

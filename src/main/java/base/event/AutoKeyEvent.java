/*
 * Holds the integer key codes that listeners are registered under in EventDevice and that are
 * passed to its disphandleEvent methods. The class has no behaviour. Values below 0x100 mostly
 * match the same-named android.view.KeyEvent codes, for example KEYCODE_HOME is 3 and KEYCODE_BACK
 * is 4. The vehicle functions sit in a block from 0x200 upward, with a few outlying values above
 * it. Dispatch compares codes by value only, so two names with the same number cannot be told
 * apart once a key arrives.
 */
package base.event;

/** *通过获取AutoKeyevent的编号确定键值信息 */
public class AutoKeyEvent {
 /**
 * Unknown key code.
 */
 public static final int KEYCODE_UNKNOWN = 0x00000000;
 
 /**
 * Home key.
 */
 public static final int KEYCODE_HOME = 0x00000003;
 /**
 * back键
 */
 public static final int KEYCODE_BACK = 0x00000004;
 
 /**
 * 数字键
 */
 public static final int KEYCODE_0 = 0x00000007;
 
 
 /**
  * Digit codes are consecutive from KEYCODE_0 (0x07) to KEYCODE_9 (0x10), so a digit is code -
  * KEYCODE_0; for example KEYCODE_5 is 0x0c, and 0x0c - 0x07 = 5.
  */
 public static final int KEYCODE_1 = 0x00000008;
 public static final int KEYCODE_2 = 0x00000009;
 public static final int KEYCODE_3 = 0x0000000a;
 public static final int KEYCODE_4 = 0x0000000b;
 public static final int KEYCODE_5 = 0x0000000c;
 public static final int KEYCODE_6 = 0x0000000d;
 public static final int KEYCODE_7 = 0x0000000e;
 public static final int KEYCODE_8 = 0x0000000f;
 public static final int KEYCODE_9 = 0x00000010;
 
 
 /**
 * + key.
 */
 public static final int KEYCODE_PLUS = 0x00000051;
 
 /**
 * * key.
 */
 public static final int KEYCODE_STAR = 0x00000011;
 
 /**
 * # key.
 */
 public static final int KEYCODE_POUND = 0x00000012;
 
 
 
 /**
  * EventDevice.updateTime lets a repeat of this code through after 150 ms instead of 500 ms. The
  * same holds for KEYCODE_VOLUME_UP, KEYCODE_BRIGHTNESS_UP and KEYCODE_BRIGHTNESS_DOWN, and any
  * new fast-repeat key has to be added to that check.
  */
 public static final int KEYCODE_VOLUME_DOWN = 0x00000019;
 
 /**
  * The NOUI and STEP variants are distinct codes that updateTime does not list, so they keep the
  * ordinary 500 ms repeat gap.
  */
 public static final int KEYCODE_VOLUME_DOWN_NOUI = 0x00000195;
 
 /**
  * Step codes alternate up and down from 0x190: up step 2 is 0x190, down step 2 is 0x191, up step
  * 3 is 0x192, down step 3 is 0x193, and the NOUI pair follows at 0x194 and 0x195.
  */
 public static final int KEYCODE_VOLUME_DOWN_STEP2 = 0x00000191;
 public static final int KEYCODE_VOLUME_DOWN_STEP3 = 0x00000193;
 
 
 /**
  * Equals the platform volume-up code (0x18) and is one of the four codes that get the 150 ms
  * repeat gap.
  */
 public static final int KEYCODE_VOLUME_UP = 0x00000018;
 
 public static final int KEYCODE_VOLUME_UP_NOUI = 0x00000194;
 
 public static final int KEYCODE_VOLUME_UP_STEP2 = 0x00000190;
 public static final int KEYCODE_VOLUME_UP_STEP3 = 0x00000192;

 /**
  * Falls directly after KEYCODE_MEDIA_FAST_FORWARD (0x5a), not beside the volume codes.
  */
 public static final int KEYCODE_MUTE = 0x0000005b;
 
 
 /**
 * RECENT
 */
 public static final int KEYCODE_RECENT = 0x000000BB;
 
 /**
 * Phone / hands free key, either to place a call or to end an ongoing call.
 */
 public static final int KEYCODE_CALL = 0x00000005;
 
 /**
 * Phone to end an ongoing call.
 */
 public static final int KEYCODE_ENDCALL = 0x00000006;

 /**
  * These combined call codes sit at the top of the custom block (0x282, 0x283, and 0x27a below).
  * EventDevice looks listeners up by exact code, so a listener for KEYCODE_CALL is not reached by
  * them.
  */
 public static final int KEYCODE_ANSWER_OR_VOICE = 0x00000282;
 public static final int KEYCODE_HANG_OR_MUTE = 0x00000283;

 public static final int KEYCODE_CALL_OR_MEDIA_PLAY_PAUSE = 0x0000027a;

 /**
 *up
 */
 public static final int KEYCODE_UP = 0x00000013;
 /**
 *  down
 */
 public static final int KEYCODE_DOWN = 0x00000014;
 
 /**
 *  right
 */
 public static final int KEYCODE_RIGHT = 0x00000016;
 /**
 *  left
 */
 public static final int KEYCODE_LEFT = 0x00000015;
 
 /**
 *  hang or media prev
 */
 public static final int KEYCODE_HANG_OR_MEDIA_PREV = 0x0000024b;
 /**
 *  pick or media prev
 */
 public static final int KEYCODE_PICK_OR_MEDIA_PREV = 0x0000023f;
 
 /**
 *  phone voice
 */
 public static final int KEYCODE_PHONE_VOICE = 0x00000240;
 
 /**
 *  hang or media next
 */
 public static final int KEYCODE_HANG_OR_MEDIA_NEXT = 0x0000023e;
 /**
 *  pick or media next
 */
 public static final int KEYCODE_PICK_OR_MEDIA_NEXT = 0x0000024c;
 
 /**
 *  rotate screen
 */
 public static final int KEYCODE_ROTATE_SCREEN = 0x00000241;

 /**
 *  Enter
 */
 public static final int KEYCODE_ENTER = 0x00000042;
 
 /**
 *  clear
 */
 public static final int KEYCODE_CLEAR = 0x0000001C;

 /**
  * The taxi codes span 0x244 to 0x24a, with these two declared apart from the rest further down.
  */
 public static final int KEYCODE_TAXI_DISSATISFIED = 0x00000249;
 public static final int KEYCODE_TAXI_MENU = 0x0000024a;

 /**
 *系统菜单
 */
 public static final int KEYCODE_MENU = 0x00000052;

 public static final int KEYCODE_SEARCH = 0x00000054;
 
 
 /**
 *  Del
 */
 public static final int KEYCODE_DEL = 0x00000043;

 /**
  * Transport codes 0x55 to 0x5a are consecutive. Play, pause, eject and record continue at 0x7e,
  * 0x7f, 0x81 and 0x82, skipping 0x80.
  */
 public static final int KEYCODE_MEDIA_PLAY_PAUSE = 0x00000055;
 public static final int KEYCODE_MEDIA_STOP = 0x00000056;
 public static final int KEYCODE_MEDIA_NEXT = 0x00000057;
 public static final int KEYCODE_MEDIA_PREVIOUS = 0x00000058;
 public static final int KEYCODE_MEDIA_REWIND = 0x00000059;
 public static final int KEYCODE_MEDIA_FAST_FORWARD = 0x0000005a;
 public static final int KEYCODE_MEDIA_PLAY = 0x0000007e;
 public static final int KEYCODE_MEDIA_PAUSE = 0x0000007f;
 public static final int KEYCODE_MEDIA_EJECT = 0x00000081;
 public static final int KEYCODE_MEDIA_RECORD = 0x00000082;

 /**
  * These source codes open the 0x200 block. PHONE (0x202) and BTAV (0x203) come before AV1 (0x204)
  * in value although they are declared after it, and DVD holds 0x200.
  */
 public static final int KEYCODE_AV1 = 0x00000204;
 public static final int KEYCODE_PHONE = 0x00000202;
 public static final int KEYCODE_BTAV = 0x00000203;
 public static final int KEYCODE_TV = 0x00000205;
 
 /**
 *  DVD/RADIO
 */
 public static final int KEYCODE_DVD = 0x00000200; //media
 public static final int KEYCODE_RADIO = 0x00000201;

 /**
 * VIDEO
 */
 public static final int KEYCODE_VIDEO = 0x00000207;
 
 /**
 *  MUSIC
 */
 public static final int KEYCODE_MUSIC = 0x00000206;
 /**
  * DVR and car setting continue the sequence after VIDEO (0x207) at 0x208 and 0x209.
  */
 public static final int KEYCODE_DVR = 0x00000208;
 public static final int KEYCODE_CARSETTING = 0x00000209;
 
 /**
 *  guide
 */
 public static final int KEYCODE_GUIDE = 0x0000020a;
 /**
  * From here through KEYCODE_IPOD the values rise by one, 0x20b to 0x219, in declaration order.
  */
 public static final int KEYCODE_SYS_INFO = 0x0000020b;
 public static final int KEYCODE_TIME_SETTING = 0x0000020c;
 public static final int KEYCODE_NAVI_SWITCH = 0x0000020d;
 public static final int KEYCODE_CALI = 0x0000020e;
 public static final int KEYCODE_AIR = 0x0000020f;
 public static final int KEYCODE_VOICE = 0x00000210;
 public static final int KEYCODE_ALLAPPS = 0x00000211;
 public static final int KEYCODE_CAR_INFO = 0x00000212;
 public static final int KEYCODE_BAND = 0x00000213;
 public static final int KEYCODE_MODE = 0x00000214;
 public static final int KEYCODE_LAST_STATE = 0x00000215;
 public static final int KEYCODE_CARRADIO = 0x00000216;
 public static final int KEYCODE_CARUSB = 0x00000217;
 public static final int KEYCODE_THIRD = 0x00000218;
 public static final int KEYCODE_IPOD = 0x00000219;

 /** 摄像头视角 */
 public static final int KEYCODE_FRONT_VIEW = 0x0000021A;
 /**
  * Camera views take 0x21a to 0x21c. The next value, 0x21d, is KEYCODE_BRIGHTNESS_LEVEL, which is
  * declared with the other brightness codes.
  */
 public static final int KEYCODE_REAR_VIEW = 0x0000021B;
 public static final int KEYCODE_RIGHT_VIEW = 0x0000021C;
 /**
  * FM and AM band codes (0x21f, 0x220) are separate from KEYCODE_BAND (0x213), so a listener on
  * one does not receive the others.
  */
 public static final int KEYCODE_BAND_FM = 0x0000021f;
 public static final int KEYCODE_BAND_AM = 0x00000220;
 
 
 /**
  * KEYCODE_EQ (0x221) and KEYCODE_EQ_MODE (0x23c) are separate codes, so a listener for one does
  * not see the other.
  */
 public static final int KEYCODE_EQ = 0x00000221;
 public static final int KEYCODE_FACTORY_SETTING = 0x00000222;
 /**
  * Second-screen keys run enter, up, down, left, right at 0x223 to 0x227, the same up, down, left,
  * right order as KEYCODE_UP to KEYCODE_RIGHT (0x13 to 0x16).
  */
 public static final int KEYCODE_2UI_ENTER = 0x00000223;
 public static final int KEYCODE_2UI_UP = 0x00000224;
 public static final int KEYCODE_2UI_DOWN = 0x00000225;
 public static final int KEYCODE_2UI_LEFT = 0x00000226;
 public static final int KEYCODE_2UI_RIGHT = 0x00000227;
 /**
 * 滚动杆
 */
 public static final int KEYCODE_2UI_ROLL_LEFT = 0x00000228;
 public static final int KEYCODE_2UI_ROLL_RIGHT = 0x00000229;
 /**
  * These two sit in the low range at 0x71 and 0x72, apart from the second-screen roll codes at
  * 0x228 and 0x229.
  */
 public static final int KEYCODE_ROLL_LEFT = 0x00000071;
 public static final int KEYCODE_ROLL_RIGHT = 0x00000072;

 /** 2.0刷屏遥控按键 */
 public static final int KEYCODE_BLACKSCREEN = 0x0000022c;
 /**
  * In value, POWER (0x22b) comes before BLACKSCREEN (0x22c), followed by SETTINGS (0x22d), STANDBY
  * (0x22e) and KEYCODE_PANORAMA (0x22f).
  */
 public static final int KEYCODE_POWER = 0x0000022b;
 public static final int KEYCODE_STANDBY = 0x0000022e;
 public static final int KEYCODE_SETTINGS = 0x0000022d;

 public static final int KEYCODE_FILE_VIEW = 0x00000230;
 public static final int KEYCODE_TONE_PLUS = 0x00000231;
 public static final int KEYCODE_TONE_MINUS = 0x00000232;

 /**
 * 查找
 */
 public static final int KEYCODE_SCAN = 0x00000233;
 /**
  * SCAN through LOCK_SCREEN fill 0x233 to 0x23d without a gap, counting the brightness, font-scale
  * and EQ-mode codes declared in between.
  */
 public static final int KEYCODE_SEEKUP = 0x00000234;
 public static final int KEYCODE_SEEKDOWN = 0x00000235;
 public static final int KEYCODE_REPEAT = 0x00000236;
 public static final int KEYCODE_RANDOM = 0x00000237;
 public static final int KEYCODE_LOUD = 0x00000238;
 public static final int KEYCODE_FONT_SCALE = 0x0000023b;
 public static final int KEYCODE_BRIGHTNESS_LEVEL = 0x0000021d;
 /**
  * Brightness up and down are two of the four codes that EventDevice.updateTime lets repeat after
  * 150 ms.
  */
 public static final int KEYCODE_BRIGHTNESS_UP = 0x00000239;
 public static final int KEYCODE_BRIGHTNESS_DOWN = 0x0000023a;
 public static final int KEYCODE_EQ_MODE = 0x0000023c;
 public static final int KEYCODE_LOCK_SCREEN = 0x0000023d;
 public static final int KEYCODE_MEDIA = 0x0000024d;

 /**
  * 0x242 and 0x243 fall between ROTATE_SCREEN (0x241) and the taxi codes (0x244 upward).
  */
 public static final int KEYCODE_2CUSTER_UP = 0x00000242;
 public static final int KEYCODE_2CUSTER_DOWN = 0x00000243;
 /**
  * 出租车
  */
 public static final int KEYCODE_TAXI_CHECKING = 0x00000244;
 public static final int KEYCODE_TAXI_PAUSE = 0x00000245;
 public static final int KEYCODE_TAXI_ONEWAY = 0x00000246;
 public static final int KEYCODE_TAXI_VERY_SATISFIED = 0x00000247;
 public static final int KEYCODE_TAXI_SATISFIED = 0x00000248;
 public static final int KEYCODE_PANORAMA = 0x0000022f;
 /**
  * Holds 0x200, the same value as KEYCODE_DVD, so EventDevice stores listeners for both names in
  * one list and cannot tell them apart.
  */
 public static final int KEYCODE_CUSTOME = 0x00000200;

 /**
  * 全景
  */
 public static final int KEYCODE_360 = 0x0000024e;
 /**
  * The 360 view codes rise by one from KEYCODE_360 (0x24e) to KEYCODE_360_EXIT (0x266). The front
  * and rear three-view codes (0x262, 0x263) are declared in reverse order, and 0x264 is
  * KEYCODE_360_MODE_3D, declared below.
  */
 public static final int KEYCODE_360_PANORAMIC_AND_FRONT = 0x0000024f;
 public static final int KEYCODE_360_PANORAMIC_AND_REAR = 0x00000250;
 public static final int KEYCODE_360_PANORAMIC_AND_FRONT_ZOOMIN = 0x00000251;
 public static final int KEYCODE_360_PANORAMIC_AND_REAR_ZOOMIN = 0x00000252;
 public static final int KEYCODE_360_PANORAMIC_AND_LEFT = 0x00000253;
 public static final int KEYCODE_360_PANORAMIC_AND_RIGHT = 0x00000254;
 public static final int KEYCODE_360_FRONT = 0x00000255;
 public static final int KEYCODE_360_REAR = 0x00000256;
 public static final int KEYCODE_360_LEFT = 0x00000257;
 public static final int KEYCODE_360_RIGHT = 0x00000258;
 public static final int KEYCODE_360_FRONT_TWO_VIEW = 0x00000259;
 public static final int KEYCODE_360_FOUR_VIEW = 0x0000025a;
 public static final int KEYCODE_360_REAR_TWO_VIEW = 0x0000025b;
 public static final int KEYCODE_360_LEFT_LANE_CAM = 0x0000025c;
 public static final int KEYCODE_360_RIGHT_LANE_CAM = 0x0000025d;
 public static final int KEYCODE_360_HD_DVR_CAM = 0x0000025e;
 public static final int KEYCODE_360_NIGHT_VISION_CAM = 0x0000025f;
 public static final int KEYCODE_360_STREAM_MEDIA_FRONT = 0x00000260;
 public static final int KEYCODE_360_STREAM_MEDIA_REAR = 0x00000261;
 public static final int KEYCODE_360_PANORAMIC_AND_REAR_THREE_VIEW = 0x00000263;
 public static final int KEYCODE_360_PANORAMIC_AND_FRONT_THREE_VIEW = 0x00000262;
 public static final int KEYCODE_360_BOOT_3D_ROTATION = 0x00000265;
 public static final int KEYCODE_360_EXIT = 0x00000266;
 public static final int KEYCODE_STREAM_MEDIA = 0x00000267;
 public static final int KEYCODE_CUSTOM_1 = 0x00000268;
 public static final int KEYCODE_CUSTOM_2 = 0x00000269;
 public static final int KEYCODE_CUSTOM_3 = 0x0000026a;
 /**
  * KEYCODE_CUSTOM (0x279) and KEYCODE_CUSTOMER_APP (0x27b) sit on either side of
  * KEYCODE_CALL_OR_MEDIA_PLAY_PAUSE (0x27a).
  */
 public static final int KEYCODE_CUSTOM = 0x00000279;
 public static final int KEYCODE_CUSTOMER_APP = 0x0000027b;

 public static final int KEYCODE_360_MODE_3D = 0x00000264;
 /**
  * 2D mode (0x26e) is not next to 3D mode (0x264). The gap holds the boot-rotation, exit,
  * stream-media, custom, navigation and capture codes.
  */
 public static final int KEYCODE_360_MODE_2D = 0x0000026e;

 /**导航
 */
 public static final int KEYCODE_EXIT_NAVI = 0x0000026c;
 public static final int KEYCODE_HICAR = 0x0000026b;
 public static final int KEYCODE_IMAGE_CAPTURE = 0x0000026d;

 /**
  * 自定义按键
  */
 public static final int KEYCODE_CUSTOME_UP = 0x00000270;
 /**
  * Custom direction codes run up, down, left, right at 0x270 to 0x273, with enter at 0x26f just
  * before them.
  */
 public static final int KEYCODE_CUSTOME_DOWN = 0x00000271;
 public static final int KEYCODE_CUSTOME_LEFT = 0x00000272;
 public static final int KEYCODE_CUSTOME_RIGHT = 0x00000273;
 public static final int KEYCODE_CUSTOME_ENTER = 0x0000026f;

 /**
  * CUSTOM_01 to CUSTOM_05 (0x274 to 0x278) are different codes from CUSTOM_1 to CUSTOM_3 (0x268 to
  * 0x26a), despite the similar names.
  */
 public static final int KEYCODE_CUSTOM_01 = 0x00000274;
 public static final int KEYCODE_CUSTOM_02 = 0x00000275;
 public static final int KEYCODE_CUSTOM_03 = 0x00000276;
 public static final int KEYCODE_CUSTOM_04 = 0x00000277;
 public static final int KEYCODE_CUSTOM_05 = 0x00000278;

 /**
  * Knob codes come in groups of three, turn left, turn right and press: 0x27c to 0x27e for the
  * left knob and 0x27f to 0x281 for the right.
  */
 public static final int KEYCODE_L_KNOB_TURN_LEFT = 0x0000027c;
 public static final int KEYCODE_L_KNOB_TURN_RIGHT = 0x0000027d;
 public static final int KEYCODE_L_KNOB_PRESS = 0x0000027e;
 public static final int KEYCODE_R_KNOB_TURN_LEFT = 0x0000027f;
 public static final int KEYCODE_R_KNOB_TURN_RIGHT = 0x00000280;
 public static final int KEYCODE_R_KNOB_PRESS = 0x00000281;

 /**
  * Lies far above the 0x200 block and above the 0x415/0x416 pair below.
  */
 public static final int KEYCODE_CUSTOM_TRANS = 0x00007530;

 /**
  * Screen saver (0x416) is one above car link (0x415).
  */
 public static final int KEYCODE_SCREEN_SAVER = 0x00000416;

 public static final int KEYCODE_CAR_LINK = 0x00000415;
}

package module.canbus;

/**
 * Car 371: its protocol is CanbusModule, which tests id 262515 = 371 | 4 << 16 by name.
 */
public class CAR_0371_BG_XP1_ZiYouGuang extends CanbusModule {
}

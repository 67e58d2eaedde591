package module.canbus;

/**
 * Car 392 (the factory builds it for ids 392 and 65928 = 392 | 1 << 16): its protocol is CanbusController,
 * which tests both ids by name.
 */
public class CAR_0392_CYT_SHUPING_CAMARY extends CanbusController {
}

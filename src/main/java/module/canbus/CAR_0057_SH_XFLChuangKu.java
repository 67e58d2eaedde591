/*
 * Subclasses CanbusBase without declaring or overriding any member.
 */
package module.canbus;

public class CAR_0057_SH_XFLChuangKu extends CanbusBase {
}

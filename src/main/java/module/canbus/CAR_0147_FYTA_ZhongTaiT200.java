/*
 * A CanbusBase subclass that adds no members, so it behaves exactly as its base class.
 */
package module.canbus;

public class CAR_0147_FYTA_ZhongTaiT200 extends CanbusBase{

}

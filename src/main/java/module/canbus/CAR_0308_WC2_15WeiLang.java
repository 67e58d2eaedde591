/*
 * Adds no members, so all behaviour comes from CanbusBase.
 */
package module.canbus;

public class CAR_0308_WC2_15WeiLang extends CanbusBase {
}

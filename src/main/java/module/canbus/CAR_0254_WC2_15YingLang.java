/*
 * Declares a CanbusBase subtype with no members of its own.
 */
package module.canbus;

public class CAR_0254_WC2_15YingLang extends CanbusBase {

}

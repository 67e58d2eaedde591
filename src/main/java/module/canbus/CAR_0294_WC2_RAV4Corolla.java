/*
 * Inherits all behaviour from CAR_0294_WC2_TOYOTA_ALL without adding or overriding anything.
 */
package module.canbus;

public class CAR_0294_WC2_RAV4Corolla extends CAR_0294_WC2_TOYOTA_ALL {

}

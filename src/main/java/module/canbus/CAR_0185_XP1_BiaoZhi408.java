/*
 * Inherits all behaviour from CAR_0118_XP1_BiaoZhi2008 without adding or overriding anything.
 */
package module.canbus;

public class CAR_0185_XP1_BiaoZhi408 extends CAR_0118_XP1_BiaoZhi2008 {
}

/*
 * Adds nothing of its own; all behaviour is inherited from the parent module class.
 */
package app.canbus;

public class DefaultModule2 extends module.canbus.CAR_0118_XP1_BiaoZhi2008 {
}

/*
 * Declares TypeWheelAngle, an empty public class with no fields or methods.
 */
package module.canbus.analysis;

public class TypeWheelAngle {
}

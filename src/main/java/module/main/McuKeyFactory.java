/*
 * Declares an empty class with no fields, constructors or methods.
 */
package module.main;

public class McuKeyFactory {
}

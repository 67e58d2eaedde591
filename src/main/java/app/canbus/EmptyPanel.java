/*
 * Adds nothing, so every behavior comes unchanged from BaseModule.
 */
package app.canbus;

public class EmptyPanel extends BaseModule {
}

/*
 * Adds nothing: every hook keeps BaseModule's empty or default behaviour.
 */
package app.canbus;

public class StubModule extends BaseModule {
}

/*
 * Holds a single untyped static listener reference, which is null until assigned.
 */
package core;

/**
 * The FM-mode listener chip.Chip.onFmModeChanged clears (its only caller); no file of the tree
 * sets it.
 */
public class FmState {
    public static Object listener;
}

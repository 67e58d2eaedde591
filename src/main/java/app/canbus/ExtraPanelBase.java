package app.canbus;

/**
 * The base SimplePanel extends. No file held it; SimplePanel, its only caller, uses none of its
 * members, so it is the handler base (BaseModule) under this name.
 */
public class ExtraPanelBase extends BaseModule {
}

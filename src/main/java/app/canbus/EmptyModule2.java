package app.canbus;

/**
 * 空模块 — 不重写任何处理。
 */
public class EmptyModule2 extends BaseModule {
}

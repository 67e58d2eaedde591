package app.canbus;

/**
 * Panel identical to {@link ExtraPanelBase}.
 */
public class SimplePanel extends ExtraPanelBase
{
}

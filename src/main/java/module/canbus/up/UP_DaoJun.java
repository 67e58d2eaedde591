package module.canbus.up;

/**
 * Up id 6 (HandlerCanUp.getCanUpById). Neither generation of the tree holds this box's upgrade
 * protocol, so it acts as the plain CanUpBase.
 */
public class UP_DaoJun extends CanUpBase {
}

package app.canbus;

public class CanHandlerStub extends CanbusController17 {
    // All functionality is inherited from CanbusController17
}

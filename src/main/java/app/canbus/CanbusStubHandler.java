package app.canbus;

public class CanbusStubHandler extends CanbusPanel14 {
}

package app.canbus;

import module.canbus.CAR_0289_WC2_ChuanQiGS4;

public class CanHandlerStub extends CAR_0289_WC2_ChuanQiGS4 {
    // All functionality is inherited from CanbusController17 (joined as CAR_0289_WC2_ChuanQiGS4)
}

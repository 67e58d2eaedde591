package mode;

import store.DataStore;
import util.Utils;
import module.sound.AudioDevice;
import module.sound.C32107;

public class BluetoothAudioProfile extends ZhtdSetup {

    @Override
    public void applyAudioChannels(AudioDevice abstractAutoChip) {
        super.applyAudioChannels(abstractAutoChip);
        String inline = Utils.getPropForString("sys.fyt.bluetooth_type", "0");
        if (abstractAutoChip instanceof C32107) {
            if (Utils.equals(inline, "4")
                || Utils.equals(inline, "6")
                || Utils.equals(inline, "7")) {
                abstractAutoChip.setIntParam(6, C32107.CHANNEL.DVD.value);
                abstractAutoChip.setIntParam(2, C32107.CHANNEL.TV.value);
                abstractAutoChip.setIntParam(3, C32107.CHANNEL.TV.value);
            } else if (Utils.equals(inline, "0")
                || Utils.equals(inline, "8")) {
                abstractAutoChip.setIntParam(2, C32107.CHANNEL.AUX.value);
            }
        }
    }

    @Override
    public void onRegister() {
        super.onRegister();
        ModeState.modeName = "CMEI";
        DataStore.defaultFlag = 307;
    }
}

/*
 * Customer profile that lets the parent set up the audio channels first, then remaps some channels
 * on a C32107 chip according to the system property sys.fyt.bluetooth_type, and sets its own name
 * and store flag.
 */
package module.customer;

import store.DataStore;
import util.Utils;
import module.sound.AudioDevice;
import module.sound.C32107;

public class C_133_CMEI extends C_118_ZHTD {

    @Override
    void setAudioChannel(AudioDevice abstractAutoChip) {
        super.setAudioChannel(abstractAutoChip);
        // The property falls back to "0" when it is missing, so an unset value takes the branch
        // that maps channel 2 to AUX.
        String inline = Utils.getPropForString("sys.fyt.bluetooth_type", "0");
        // Any other chip type, and any property value not listed below, keeps the parent's
        // mapping.
        if (abstractAutoChip instanceof C32107) {
            if (Utils.equals(inline, "4")
                || Utils.equals(inline, "6")
                || Utils.equals(inline, "7")) {
                abstractAutoChip.setAudioChannel(6, C32107.CHANNEL.DVD.value);
                abstractAutoChip.setAudioChannel(2, C32107.CHANNEL.TV.value);
                abstractAutoChip.setAudioChannel(3, C32107.CHANNEL.TV.value);
            } else if (Utils.equals(inline, "0")
                || Utils.equals(inline, "8")) {
                abstractAutoChip.setAudioChannel(2, C32107.CHANNEL.AUX.value);
            }
        }
    }

    @Override
    void setupCustomerInfo() {
        super.setupCustomerInfo();
        DataCustomer.sCustomerName = "CMEI";
        DataStore.sCustomerStoreFlag = 307;
    }
}

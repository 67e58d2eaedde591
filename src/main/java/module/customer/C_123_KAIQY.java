/*
 * Variant of C_086_HBS that skips that class's setup and writes only the name "KAIQY" and store
 * flag 291.
 */
package module.customer;

import store.DataStore;

/**
 * Overrides onRegister without calling super; name and version are the only differences from
 * SpectrumAudioMode.
 */
public class C_123_KAIQY extends C_086_HBS {
  @Override
  void setupCustomerInfo() {
    DataCustomer.sCustomerName = "KAIQY";
    DataStore.sCustomerStoreFlag = 291;
  }
}

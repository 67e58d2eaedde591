/*
 * Byte constants numbering six DAB service preset fields from 1 to 6, plus their count and the
 * count plus one.
 */
package module.obd;

class PresetId {
  static final byte FIELD_DAB_SERVICES_PRESETS_SID = 1;
  
  static final byte FIELD_DAB_SERVICES_PRESETS_SCID_S = 2;
  
  static final byte FIELD_DAB_SERVICES_PRESETS_SERVICE_ECC = 3;
  
  static final byte FIELD_DAB_SERVICES_PRESETS_EID = 4;
  
  static final byte FIELD_DAB_SERVICES_PRESETS_LABEL = 5;
  
  static final byte FIELD_DAB_SERVICES_PRESETS_FREQ = 6;
  
  static final byte NUM_FIELD_DAB_SERVICES_PRESETS = 6;
  
  static final byte NUM_FIELD_DAB_SERVICES_PRESETS_PLUS_ONE = 7;
}

/*
 * Field addresses for DAB service list entries, numbered 1 to 12.
 */
package module.obd;

class FieldIds {
	static final byte FIELD_DAB_SERVICES_LIST_FSAPI_CHANNEL = 1;
	static final byte FIELD_DAB_SERVICES_LIST_SID = 2;
	static final byte FIELD_DAB_SERVICES_LIST_SCID_S = 3;
	static final byte FIELD_DAB_SERVICES_LIST_SERVICE_ECC = 4;
	static final byte FIELD_DAB_SERVICES_LIST_ENSEMBLE_ECC = 5;
	static final byte FIELD_DAB_SERVICES_LIST_EID = 6;
	static final byte FIELD_DAB_SERVICES_LIST_LABEL = 7;
	static final byte FIELD_DAB_SERVICES_LIST_SHORT_LABEL = 8;
	static final byte FIELD_DAB_SERVICES_LIST_SCTY = 9;
	static final byte FIELD_DAB_SERVICES_LIST_CATEGORY = 10;
	static final byte FIELD_DAB_SERVICES_LIST_CONTENT = 11;
	static final byte FIELD_DAB_SERVICES_LIST_STATIC_PTY = 12;
	
	/**
	 * Twelve equals FinalDab.DAB_MAX_FIELDS, the field_node capacity in ListNode and
	 * ListGetResponseNode. The plus-one value, 13, sizes an array indexed directly by field
	 * numbers 1 to 12.
	 */
	static final byte NUM_FIELD_DAB_SERVICES_LIST = 12;
	static final byte NUM_FIELD_DAB_SERVICES_LIST_PLUS_ONE = 13;
}

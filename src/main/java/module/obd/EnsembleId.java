/*
 * Field addresses for DAB ensemble entries, numbered 1 to 6. The plus-one count, 7, is the array
 * size needed to index directly by field number without an offset.
 */
package module.obd;

class EnsembleId {
	static final byte FIELD_DAB_SERVICES_ENSEMBLES_ENSEMBLE_ECC = 1;
	static final byte FIELD_DAB_SERVICES_ENSEMBLES_EID = 2;
	static final byte FIELD_DAB_SERVICES_ENSEMBLES_LABEL = 3;
	static final byte FIELD_DAB_SERVICES_ENSEMBLES_SHORT_LABEL = 4;
	static final byte FIELD_DAB_SERVICES_ENSEMBLES_NUM_AUDIO_COMPS = 5;
	static final byte FIELD_DAB_SERVICES_ENSEMBLES_FREQ_LIST = 6;

	static final byte NUM_FIELD_DAB_SERVICES_ENSEMBLES = 6;
	static final byte NUM_FIELD_DAB_SERVICES_ENSEMBLES_PLUS_ONE = 7;
}

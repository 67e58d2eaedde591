/*
 * One filter entry: a type, a field address and an eight-byte expression buffer.
 */
package module.obd;

class FilterNode {
	byte filter_type = 0;
	byte size_of_exp = 0;
	byte[] expression = new byte[FinalDab.DAB_MAX_EXP];
	byte field_address = 0;
}

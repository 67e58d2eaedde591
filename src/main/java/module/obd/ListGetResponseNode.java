/*
 * Holds one list reply: command, status, key and up to twelve fields.
 */
package module.obd;

class ListGetResponseNode {
	int address =0;
	int command = 0;
	byte status = 0;
	int key = 0;
	byte num_of_fields = 0;
	ListFieldNode[] field_node = new ListFieldNode[FinalDab.DAB_MAX_FIELDS];
}

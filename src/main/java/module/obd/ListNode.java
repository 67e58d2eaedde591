/*
 * One list request: address, key, up to twelve fields, two filters and two sorts. Array slots
 * start null.
 */
package module.obd;

class ListNode {
	int address = 0;
	int key = 0;
	byte num_of_fields = 0;
	ListFieldNode[] field_node = new ListFieldNode[FinalDab.DAB_MAX_FIELDS];
	
	byte num_of_filters = 0;
	FilterNode[] filter_node = new FilterNode[FinalDab.DAB_MAX_FILTERS];
	byte num_of_sorts = 0;
	SortNode[] sort_node = new SortNode[FinalDab.DAB_MAX_SORTS];
}

/*
 * One list field: its address, its used length and a 126-byte data buffer.
 */
package module.obd;

class ListFieldNode {
	byte address =0;
	int length = 0;
	byte[] data = new byte[126];
}

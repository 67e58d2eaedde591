/*
 * Holds one twelve-byte address buffer, allocated per instance.
 */
package module.obd;

class AddressNode {
	byte[] address = new byte[12];
}

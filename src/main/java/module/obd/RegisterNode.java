/*
 * Groups four parallel 24-entry arrays, allocated anew for each instance.
 */
package module.obd;

class RegisterNode {
  byte[] command = new byte[24];
  
  int[] frame_id = new int[24];
  
  int[] node_addr = new int[24];
  
  AddressNode[] field_addr = new AddressNode[24];
}

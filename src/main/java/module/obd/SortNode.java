/*
 * Pairs a sort type byte with a field address byte, both starting at zero.
 */
package module.obd;

class SortNode {
  byte sort_type = 0;
  
  byte field_address = 0;
}

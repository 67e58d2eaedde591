package module.customer;

/**
 * The board profile of customer id 100. No file of it stands in the tree; CustomerBase's table names
 * it, so it is written from that table alone and keeps the base configuration.
 */
public class C_100_XZHAN extends CustomerBase {
}

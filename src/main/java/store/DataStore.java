/*
 * Static state shared by the storage handlers: the preferences helper, two 128-slot int tables,
 * and the customer configuration flags that HandlerStore's boot thread reads.
 */
package store;

import util.SharedPreferencesHelper;

public class DataStore
{
	public static SharedPreferencesHelper storage;
	public static final int[] keyMap = new int[128];
	public static final int[] valueCache = new int[128];
	public static boolean sCustomerCfgOk;
	public static int sCustomerStoreFlag;
	public static boolean localStore;

	static
	{
		// Filled with -1 so HandlerStore.mcuStoreCmd sends the first value for each index, unless
		// that value is -1.
		for(int i = 0; i < 128; ++i)
		{
			valueCache[i] = -1;
		}

		// sCustomerCfgOk starts false, so the boot thread in HandlerStore waits until something
		// sets it.
		sCustomerCfgOk = false;
		sCustomerStoreFlag = 180150000;
		localStore = false;
	}
}

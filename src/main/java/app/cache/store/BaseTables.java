package app.cache.store;

import util.SharedPreferencesHelper;

public class BaseTables
{
	public static SharedPreferencesHelper storage;
	public static final int[] keyMap = new int[128];
	public static final int[] valueCache = new int[128];
	public static boolean ready;
	public static int version;
	public static boolean debugMode;

	static
	{
		// Filled with -1 so HandlerStore.mcuStoreCmd sends the first value for each index, unless
		// that value is -1.
		for(int i = 0; i < 128; ++i)
		{
			valueCache[i] = -1;
		}

		ready = false;
		version = 180150000;
		debugMode = false;
	}
}

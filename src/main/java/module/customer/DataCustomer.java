/*
 * Static state shared across the customer module: the selected customer and its identity, callback
 * lists, and fixed-size int tables for data, configuration, chip state and per-entry limits.
 */
package module.customer;

import util.ModuleCallbackList;

public class DataCustomer {
    public static final int         DATA_CFG_CNT_MAX           = 10;

    public static final int         DATA_CFG_FROM_MCU          = 0;
    public static final int         DATA_CFG_FROM_APP          = 1;



    public static int               sCustomerUIId              = 1;
    /**
     * Defaults before any customer sets them: id -1, name BUG, and sCustomer null.
     * setupCustomerInfo overwrites sCustomerName.
     */
    public static int               sCustomerId                = -1;
    public static String            sCustomerName              = "BUG";
    public static CustomerBase      sCustomer                  = null;



    /**
     * Holds 100 slots that start as null; only CB_LIST is created here.
     */
    public static final ModuleCallbackList[] MCLS              = new ModuleCallbackList[100];
    public static final ModuleCallbackList CB_LIST             = new ModuleCallbackList();

    public static final int[]       DATA                       = new int[100];
    /**
     * Sized by DATA_CFG_CNT_MAX, so it has 10 entries.
     */
    public static final int[]       DATA_CFG                   = new int[DATA_CFG_CNT_MAX];

    public static final int[]       MCU_STATE                  = new int[20];
    public static final int[]       IC_STATE                   = new int[20];
    public static final int[]       IC_VIDEO                   = new int[20];
    public static final int[]       IC_AUDIO                   = new int[20];



    public static final int[]       SB_DEF                     = new int[48];
    public static final int[]       SB_MAX                     = new int[48];



    /**
     * Takes DATA_CFG_FROM_MCU or DATA_CFG_FROM_APP, and starts as MCU.
     */
    public static int               sDataCfgFrom               = DATA_CFG_FROM_MCU;
}

/*
 * Code constants for the test module: its module code and message command.
 */
package module.test;

public class FinalTest {
    public static final int MODULE_CODE_TEST = 13;
    public static final int C_MSG = 0;
}

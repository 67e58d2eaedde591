/*
 * A single-method callback that receives an action string to process.
 */
package module.bt.parser;

public interface IParser {
	public void handle(String action);
}

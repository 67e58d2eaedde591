/*
 * Contract that each emitter backend implements; the nested Stub leaves every call empty and
 * serves at startup and for unknown module ids.
 */
package module.emitter;

public interface ICmdEmitter {
	public static class Stub implements ICmdEmitter {

		@Override
		public void cmdIn() {
		}

		@Override
		public void cmdOut() {
		}

		@Override
		public void on(int on) {
		}

		@Override
		public void freq(int freq) {
		}
	}

	/**
	 * cmdIn(): 设定好模块, 连接好i2c, 连接属性和设置<br>
	 * cmdOut(): 解除属性和设置, 关闭i2c<br>
	 */
	public void cmdIn();

	public void cmdOut();

	public void on(int on);

	public void freq(int freq);

}

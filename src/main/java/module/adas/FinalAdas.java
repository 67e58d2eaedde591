/*
 * Holds supplier name constants and the integer codes ADASModule switches on, both when it handles
 * incoming commands and when it replays cached values to a newly registered callback.
 */
package module.adas;

public class FinalAdas {
	/**
	 * 设备供应商
	 */
	public final class Supplier {
        public final static String KYI = "KaiYi";
        public final static String S2386 = "SStart_2386";
		public final static String TT = "TianTong";
	}
	/**
	 * 传输数据
	 */
	public static final class Options {
		/**
		 * 辅助驾驶结果标识
		 */
		public static final int RESULT = 0;
		/**
		 * 车道线识别
		 */
		public static final int LANE_LINE = 2;
		/**
		 * 设备供应商<br>
		 * String {"供应商名称"}
		 */
		public static final int SUPPLIER = 3;
		/**
		 * 可视化车距调整参数<br>
		 * int[]
		 */
		public static final int VISUAL_PARAMS = 4;
		/**
		 * 交通信号识别
		 */
		public static final int TRAFFIC_SIGNS = 5;

	}
}

/*
 * Describes a tuning band as a minimum frequency, a maximum frequency and a step, with preset
 * bands and a pair type that bundles an FM band with an AM band. The step count is derived once in
 * the constructor, so min, max and step should not be changed afterwards without recomputing it.
 */
package com.android.fmradio;

/**
 * fm/am 根据地区的波段参数
 * 1. 最小频率
 * 2. 最大频率
 * 3. 步进
 */
public class FmRang {

    /**
     * 美国
     */
    public static final FmRang USA = new FmRang(8750, 10800, 20);
    /**
     * 中国
     */
    public static final FmRang CHINA = new FmRang(8750, 10800, 5);
    /**
     * 东编
     */
    public static final FmRang OIRT = new FmRang(6500, 7400, 3);
    /**
     * 俄罗斯
     */
    public static final FmRang RUSSIA = new FmRang(8750, 10800, 10);
    /**
     * 日本
     */
    public static final FmRang JAPAN = new FmRang(8750, 10800, 10);
    /**
     * 拉丁美洲
     */
    public static final FmRang LATIN = new FmRang(520, 1620, 10);
    /**
     * AM波段
     */
    public static final FmRang AM = new FmRang(520, 1620, 9);
    /**
     * FM/AM 支持的区域波段
     */
    public static class AreaRang
    {
        FmRang fm;
        FmRang am;
        /**
         * Starts as an all-zero band, which isValid rejects and whose step count is 0.
         */
        FmRang oirt = new FmRang(0, 0, 0);

        public AreaRang(FmRang fm, FmRang am)
        {
            this.fm = fm;
            this.am = am;
        }
    }

    /** AM/FM 频率的最大值 */
    int max;
    /** AM/FM 频率的允许最小值 */
    int min;
    /** AM/FM 调频时 -- 步进频率 */
    int step;
    /** 该 频率范围 内最多有几个步 */
    int stepCnt;
    public FmRang(int min, int max, int step)
    {
        this.min = min;
        this.max = max;
        this.step = step;
        // The division is integer, so the 0.5 is added to a quotient that is already truncated.
        // For USA, 2050 / 20 gives 102, and a zero step gives 0 instead of dividing by zero.
        stepCnt = step == 0 ? 0 : (int) ((max - min) / step + 0.5f);
    }

    @Override
    public boolean equals(Object o) {
        boolean ret = false;
        if (o != null && o instanceof FmRang)
        {
            FmRang target = (FmRang) o;
            ret = target.min == min && target.max == max && target.step == step;
        }
        else
        {
            ret = super.equals(o);
        }
        return ret;
    }

    /** 频率范围内是否包含 当前频率*/
    public boolean contain(int freq)
    {
        return freq >= min && freq <= max;
    }

    /** 频率 和 步进 范围 是否合法 */
    public boolean isValid()
    {
        return min >=0 && max > 0 && step > 0;
    }

    @Override
    public String toString() {
        return String.format("FmRang [min: %d, max: %d, step: %d]", min, max, step);
    }
}

/*
 * Connects one plugin device to a serial port. A type name selects and builds a plugin. Installing
 * it registers this object as the port's receiver and gives the plugin a back-reference it can
 * write through. After that, every received byte block is passed to the installed plugin, and
 * until one is installed no receiver is registered.
 */
package plugins.devs;

import android.util.Log;

import base.Serial;

import util.Utils;

/**
  * 串口连接外设 插件管理器
 **/
public class SerialPlugin extends Serial.SerialDevice implements Serial.IReceiver {

    /**
     * Contract for a plugin: onHandle receives raw bytes from the port, and setSerial hands it
     * this manager.
     */
    public interface IPlugin{
        void onHandle(byte[] bytes);
        void setSerial(SerialPlugin devManager);
    }

    /**
     * Base class that keeps the manager passed to setSerial for subclasses to use.
     */
    public static abstract class Plugin implements IPlugin{

        protected SerialPlugin serial;

        @Override
        public void setSerial(SerialPlugin devManager){
            serial = devManager;
        }
    }

    /**
     * Name of the last type that produced a plugin; setPlugin(String, int) compares against it to
     * avoid rebuilding the same plugin.
     */
    String type = "";
    IPlugin plugin;
    /**
     * Guards delivery in onReceive so only one block at a time is handed to the plugin.
     */
    Object lock = new Object();
    public SerialPlugin(Serial sp){
        super(sp);
    }

    /**
     * Becomes true once setReceiver has been called, so registration happens only on the first
     * non-null install.
     */
    boolean isReading = false;
    public SerialPlugin(Serial sp, String type){
        this(sp);
        setPlugin(type, -1);
    }

    /**
     * Ignores an empty type or the current one. An unrecognized type makes createPluginDev return
     * null, which clears the installed plugin.
     */
    public void setPlugin(String type, int singlePk) {
        if(!Utils.isEmptyStr(type) && !type.equals(this.type)){
            setPlugin(createPluginDev(type, singlePk));
        }
    }

    /**
     * Drops the data when no plugin is installed or bytes is null.
     */
    @Override
    public void onReceive(byte[] bytes) {
        synchronized (lock) {
            if (plugin != null && bytes != null) {
                plugin.onHandle(bytes);
            }
        }
    }

    /**
     * Matches type exactly and case-sensitively; most plugins are built with 0x13, 0x13.
     * TrackPlugin and RadarPlugin share PluginTrackDev and differ only in the static isSyncData
     * flag, which therefore applies to every instance. ZhiHangTv2 is ZhiHangTv with cmdId0 0 and
     * cmdId1 1. type is recorded only when a plugin was made.
     */
    IPlugin createPluginDev(String type, int singleOrSyncSerial){
        IPlugin ret = null;
        if("TrackPlugin".equals(type) || "RadarPlugin".equals(type)){
            ret = new PluginTrackDev();
            PluginTrackDev.isSyncData = "TrackPlugin".equals(type);
        }
        else if("EngineMode".equals(type)){
            ret = new DZSJ_Dev(0x15, 0x14);
        }
        else if("LeiShenDsp".equals(type)){
            ret = new PluginLeiShenDspDev(0x13, 0x13);
        }
        else if("OroTpms".equals(type)){
            ret = new PlugOroTpmsDev(0x13, 0x13);
        }
        else if("Accelerator".equals(type)){
            ret = new PluginAcceleratorDev(0x13, 0x13, PluginAcceleratorDev.Pack.HEADER_DATA_3C);
        }
        else if("Accelerator3B".equals(type)){
            ret = new PluginAcceleratorDev(0x13, 0x13, PluginAcceleratorDev.Pack.HEADER_DATA_3B);
        }
        else if("XZhanRadar".equals(type)){
            ret = new PluginXZhanRadar(0x13, 0x13);
        }
        else if("Common360_817".equals(type)){
            ret = new PluginCommon360_817(0x13, 0x13);
        }
        else if("Common_XZMGuiji".equals(type)) {
            ret = new PluginCommonXZM_Guij(0x13, 0x13);
        }
        else if("Common_WCGuiji".equals(type)) {
            ret = new PluginCommonWC_Guij(0x13, 0x13);
        }
        else if("Common_jjkkBbutton".equals(type)){
            ret = new PluginCommonJJKK_Bbutton(0x13, 0x13);
        }
        else if("RadarTianCheng".equals(type)){
            ret = new PluginRadarTianChang(0x13, 0x13);
        }
        else if("PluginWLLeds".equals(type)){
            ret = new PluginWLLeds(0x13, 0x13);
        }
        else if("SnnavLed".equals(type)) {
            ret = new SnnavLed(0x13, 0x13);
        }
        else if("RaiseLeds".equals(type)){
            ret = new RaiseLeds(0x13, 0x13);
        }
        else if("RadarXiaoFD".equals(type)){
            ret = new PluginRadarXiaoFD(0x13, 0x13);
        }
        else if("BBApannel".equals(type)){
            ret = new PluginBBAtouchpannel(0x13, 0x13);
        }
        else if("ZhiHangTv".equals(type)){
            PluginCommonZhiHangTV tv = new PluginCommonZhiHangTV(0x13, 0x13);
            ret = tv;
        }
        else if("ZhiHangTv2".equals(type)){
            PluginCommonZhiHangTV tv = new PluginCommonZhiHangTV(0x13, 0x13);
            tv.cmdId0 = 0;
            tv.cmdId1 = 1;
            ret = tv;
        }
        else if("BBAKey".equals(type)){
            ret = new PluginBBAKeyLZH(0x13, 0x13);
        }
        else if("RadarBSD".equals(type)) {
            ret = new PluginBSDRadar(0x13, 0x13);
        }
        else if("ZhiHangRadar".equals(type)){
            ret = new PluginZhiHangRadar(0x13, 0x13);
        }

        Log.e("Device", "create plugin: " + type + " - " + ret);
        if(ret != null){
            this.type = type;
        }
        return ret;
    }

    /**
     * Synchronized on this object; does nothing when no port is attached.
     */
    public synchronized void setBaud(int baud){
        if(serial != null){
            serial.setBaud(baud);
        }
    }

    /**
     * 设置外部设备接口处理
     */
    public void setPlugin(IPlugin plg){
        // Installing null clears the plugin but leaves the receiver registered, so later data is
        // dropped in onReceive. Each non-null install gets setSerial(this).
        plugin = plg;
        if(plugin != null){
            if(!isReading){
                setReceiver(this);
                isReading = true;
            }
            plugin.setSerial(this);
        }
    }
}

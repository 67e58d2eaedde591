/*
 * Bridges IPC clients and the Bluetooth backend as one shared module registered under the name
 * "BT". Commands from clients arrive in handleCmd. They go first to an RdaParser once getOrCreate
 * has built one, and otherwise are mapped by code to calls on DataBt.sCmd or HandlerBt. register
 * subscribes a callback and, when asked, replays the cached DataBt value for that code at once.
 * handleUpdate takes state reports and passes them to HandlerBt setters. micMute, callingPipShow
 * and setSupportMulti keep flags that are broadcast under codes 42, 55 and 64 only when they
 * change, and register replays the same flags to new subscribers.
 */
package module.bt;

import module.bluetooth.CmdBtSG9832;

import android.os.RemoteException;
import android.util.Log;

import app.ObjApp;

import base.BaseModule;
import base.Configure;
import base.event.KeyEventManager;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ReceiverBt;

import java.util.ArrayList;
import java.util.List;

import module.bt.parser.RdaParser;

import plugins.CarLink;
import plugins.ZLink;

import store.HandlerStore;

import util.Print;
import util.SharedPreferencesUtils;
import util.ToolkitMisc;
import util.Utils;
import util.log.LogType;

public class ModuleBt extends BaseModule {

    /**
     * Created lazily by getInstance; because the constructor is private, this field holds the only
     * instance.
     */
    private static ModuleBt INSTANCE = null;
    public List<String> pairedOdbs = new ArrayList<String>();

    /**
     * Private so that construction happens only through getInstance. Callback tracing in
     * mCallbackList follows the module-debug property with the suffix "bt", with false passed as
     * the fallback value.
     */
    private ModuleBt() {
        super.init("BT");
        mCallbackList.setDebugTag("Bt-TRAN");
        mCallbackList.isDebug = Configure.Property.MODULE_DEBUG_PREFIX.booleanValueWithSuffix("bt", false);
    }

    /**
     * Synchronized so that two threads calling at first use cannot both see null and build two
     * modules.
     */
    public synchronized static ModuleBt getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ModuleBt();
        }
        return INSTANCE;
    }

    /**
     * Direct queries are not served: every code returns null, so clients get values only through
     * register and its callbacks.
     */
    @Override
    public ModuleObject get(int cmd, int[] ints, float[] floats, String[] strings) throws RemoteException {
        return null;
    }

    @Override
    protected void handleCmd(int what, int[] ints, float[] floats, String[] strings) {
        Log.e("BT", "------- BT CMD = " + Print.formatModuleCmd(what, ints, floats, strings) + " mRdaParser : "+mRdaParser);
        // The parser sees every command before the switch, so a code it claims never reaches
        // DataBt.sCmd, even when a case for that code exists below.
        if (mRdaParser == null || !mRdaParser.handleCmd(what, ints, floats, strings)) {
            switch (what) {
                case 0: {
                    DataBt.sCmd.btavPrev();
                    break;
                }
                case 1: {
                    DataBt.sCmd.btavNext();
                    break;
                }
                case 2:
                    DataBt.sCmd.btavPlayPause();
                    break;
                case 3: {
                    DataBt.sCmd.btavPause();
                    break;
                }
                case 4:
                    DataBt.sCmd.btavStop();
                    break;
                case 5: {
                    DataBt.sCmd.queryPair();
                    break;
                }
                case 6: {
                    if (intsOk(ints, 1)) {
                        DataBt.sCmd.key(ints[0]);
                    }
                    break;
                }
                case 7: {
                    if (strsOk(strings, 1)) {
                        DataBt.sCmd.dial(strings[0]);
                    }
                    break;
                }
                case 8:
                    DataBt.sCmd.redial();
                    break;
                case 9:
                    DataBt.sCmd.pickup();
                    break;
                case 10:
                    DataBt.sCmd.hang();
                    break;
                case 11:
                    DataBt.sCmd.rejectRing();
                    break;
                case 12: {
                    if (strsOk(strings, 1)) {
                        HandlerBt.btPhoneNumber(strings[0]);
                    }
                    break;
                }
                case 13: {
                    if (intsOk(ints, 1)) {
                        DataBt.sCmd.link(ints[0]);
                    }
                    break;
                }
                case 14: {
                    if (intsOk(ints, 1)) {
                        DataBt.sCmd.hfp(ints[0]);
                    }
                    break;
                }
                case 15: {
                    if (intsOk(ints, 1)) {
                        DataBt.sCmd.clear(ints[0]);
                    }
                    break;
                }
                case 16: {
                    if (intsOk(ints, 1)) {
                        HandlerBt.hangClearNumCmd(ints[0]);
                    }
                    break;
                }
                case 17:
                    DataBt.sCmd.reset();
                    break;
                case 18: {
                    if (strsOk(strings, 1)) {
                        DataBt.sCmd.pinCode(strings[0]);
                    }
                    break;
                }
                case 19: {
                    if (strsOk(strings, 1)) {
                        DataBt.sCmd.localName(strings[0]);
                    }
                    break;
                }
                case 20: {
                    if (intsOk(ints, 1)) {
                        DataBt.sCmd.discover(ints[0]);
                    }
                    break;
                }
                case 21: {
                    if (strsOk(strings, 1)) {
                        DataBt.sCmd.test(strings[0]);
                    }
                    break;
                }
                case 22: {
                    if (strsOk(strings, 1)) {
                        DataBt.sCmd.micVol(strings[0]);
                    }
                    break;
                }
                case 23: {
                    if (strsOk(strings, 1)) {
                        DataBt.sCmd.micLevel(strings[0]);
                    }
                    break;
                }
                case 24: {
                    if (strsOk(strings, 1)) {
                        DataBt.sCmd.connectDevice(strings[0]);
                    }
                    break;
                }
                case 25: {
                    if (strsOk(strings, 1)) {
                        DataBt.sCmd.connectObd(strings[0]);
                    }
                    break;
                }
                // 蓝牙电话簿、通话记录
                case 26:
                    DataBt.sCmd.downloadBook();
                    break;

                case 27:
                    DataBt.sCmd.btavPlay();
                    break;

                case 28: {
                    if (intsOk(ints, 1)) {
                        HandlerBt.autoPickCmd(ints[0]);
                    }
                    break;
                }

                case 29: {
                    if (intsOk(ints, 1)) {
                        DataBt.sCmd.btPowerOn(ints[0]);
                    }
                    break;
                }
                case 30: {
                    if (intsOk(ints, 1)) {
                        HandlerBt.btRingPercent(ints[0]);
                    }
                    break;
                }

                case 31: {
                    if (intsOk(ints, 1)) {
                        DataBt.sCmd.btAvLinkCut(ints[0]);
                    }
                    break;
                }

                case 32:
                    DataBt.sCmd.btHold();
                    break;

                case 33:
                    DataBt.sCmd.btHoldHang();
                    break;

                case 34:
                    DataBt.sCmd.btCurTalkHang();
                    break;

                case 35:
                    DataBt.sCmd.queryDial();
                    break;
                case 36: {
                    DataBt.sCmd.queryRing();
                    break;
                }

                case 37: {
                    DataBt.sCmd.queryHang();
                    break;
                }

                case 38: {
                    if (strsOk(strings, 1)) {
                        DataBt.sCmd.updateDevice(strings[0]);
                    }
                    break;
                }
                case 39: {
                    DataBt.sCmd.consolidatedCall();
                    break;
                }
                case 40: {
                    if (strsOk(strings, 1)) {
                        DataBt.sCmd.delPairRecord(strings[0]);
                    }

                    break;
                }
                case 41:{
                    DataBt.sCmd.delPairRecords();
                    break;
                }
                case 42:{
                    DataBt.sCmd.muteMic();
                    break;
                }
                case 43:{
                    // Routes this request through KeyEventManager as event 576 instead of to
                    // DataBt.sCmd.
                    KeyEventManager.getInstance().disphandleEvent(576);
                }
                break;
                case 49:{
                    if(Utils.checkIndex(strings,0)){
                       DataBt.sCmd.requestMessage(strings[0]);
                    }
                    break;
                }
                case 50:{
                    DataBt.sCmd.enableMessage();
                    break;
                }
                case 52: {
                    // The whole strings array is passed without a length check, so a null or empty
                    // array reaches GetRecord5List as is.
                    HandlerBt.GetRecord5List(strings);
                    break;
                }
                case 53:{
                    if(strsOk(strings,1)){
                        // Logs the received string to the CANBUS message view before handing it to
                        // HandlerBt.GetBtNumberName.
                        ObjApp.getMsgView().msg(LogType.CANBUS,"C_BT_NUMBER_NAME = "+strings[0]);
                        HandlerBt.GetBtNumberName(strings[0]);
                    }
                    break;
                }
                case 55:{
                    if (Utils.checkIndex(ints, 0)) {
                        // A value of 1 turns the in-call PIP on and any other value turns it off;
                        // callingPipShow then acts only if the state really changes.
                        callingPipShow(ints[0] == 1);
                    }
                }
                break;
                case 56:{
                    DataBt.sCmd.stopDownloadBook();
                    break;
                }
                case 57:{
                    if(Utils.checkIndex(strings,0)){
                        DataBt.sCmd.terminal(strings[0]);
                    }
                    break;
                }
                case 59:{
                    // raw command written to the RDA module
                    if(Utils.checkIndex(strings,0)&&DataBt.sCmd instanceof  CmdRda){
                        ((CmdRda)DataBt.sCmd).write(strings[0]);
                    }
                    break;
                }
                //设置蓝牙自动连接
                case 68:{
                    if(Utils.checkIndex(ints,0)){
                        DataBt.sCmd.autoReconnectionEnable(ints[0]);
                    }
                    break;
                }
            }
        }

    }

    /**
     * The parameter named index is in fact a minimum length. intsOk(ints, 1) is false for null or
     * an empty array and true for {5}, which makes reading ints[0] safe.
     */
    private boolean intsOk(int[] ints, int index) {
        return ints != null && ints.length >= index;
    }

    /**
     * The same minimum-length check for string arguments; strsOk(strings, 1) guards each
     * strings[0] read in handleCmd.
     */
    private boolean strsOk(String[] strings, int index) {
        return strings != null && strings.length >= index;
    }

    /**
     * Mic mute state as last set by micMute (0 at start). It is replayed to new subscribers of
     * code 42 from this field, not from DataBt like most other cached values.
     */
    private int isMicMute = 0;


    /**
     * Set only by getOrCreate. While it is non-null, it gets the first chance at every command in
     * handleCmd and at every replay in register.
     */
    private RdaParser mRdaParser = null;
    @Override
    public void register(IModuleCallback handler, int what, int update) throws RemoteException {
        if (handler != null) {
            super.register(handler, what, update);
            mCallbackList.register(handler, what);
        } else {
            return;
        }
        if (update == 0) {
            return;
        }
        if (mRdaParser != null && mRdaParser.register(handler, what, update)) {
            return;
        }
        switch (what) {
            case 0: {
                // Each replay sends the value cached in DataBt at this moment, so a subscriber can
                // receive an empty or default value if no report has arrived yet.
                mCallbackList.updateForCallBack(handler, what, DataBt.sBtAvId3Title);
                break;
            }
            case 1: {
                mCallbackList.updateForCallBack(handler, what, DataBt.sBtAvId3Artist);
                break;
            }
            case 26: {
                mCallbackList.updateForCallBack(handler, what, DataBt.sBtAvId3Album);
                break;
            }
            case 27: {
                mCallbackList.updateForCallBack(handler, what, DataBt.sBtAvGenre);
                break;
            }
            case 4: {
                mCallbackList.updateForCallBack(handler, what, new int[]{DataBt.sBtAvTotalTrack});
                break;
            }
            case 3: {
                mCallbackList.updateForCallBack(handler, what, new int[]{DataBt.sBtAvPlayTrack});
                break;
            }
            case 2: {
                mCallbackList.updateForCallBack(handler, what, new int[]{DataBt.sBtAvTotalTime});
                break;
            }
            case 28: {
                mCallbackList.updateForCallBack(handler, what, new int[]{DataBt.sBtAvPlayTime});
                break;
            }
            case 6: {
                mCallbackList.updateForCallBack(handler, what, DataBt.sPhoneMacAddr);
                break;
            }
            case 7: {
                mCallbackList.updateForCallBack(handler, what, DataBt.sPhoneName);
                break;
            }
            case 8: {
                mCallbackList.updateForCallBack(handler, what, DataBt.sPhoneNumber);
                break;
            }
            case 9: {
                mCallbackList.updateForCallBack(handler, what, new int[]{DataBt.sPhoneState});
                break;
            }
            case 29: {
                mCallbackList.updateForCallBack(handler, what, new int[]{DataBt.sPbapState});
                break;
            }
            case 10: {
                mCallbackList.updateForCallBack(handler, what, new int[]{DataBt.sHangClearNum});
                break;
            }
            case 11: {
                long time = DataBt.sRingTime;
                // The 64-bit ring time is split into its high and low 32-bit halves, high first.
                // For example, 0x100000005L is sent as {1, 5} and can be rebuilt as (high << 32) |
                // (low & 0xFFFFFFFFL).
                mCallbackList.updateForCallBack(handler, what, new int[]{(int) (time >> 32), (int) time});
                break;
            }
            case 17: {
                mCallbackList.updateForCallBack(handler, what, DataBt.sBtVer);
                break;
            }
            case 14: {
                mCallbackList.updateForCallBack(handler, what, DataBt.sLocalMacAddr);
                break;
            }
            case 15: {
                mCallbackList.updateForCallBack(handler, what, DataBt.sLocalName);
                break;
            }
            case 16: {
                mCallbackList.updateForCallBack(handler, what, DataBt.sPinCode);
                break;
            }
            case 18: {
                mCallbackList.updateForCallBack(handler, what, new int[]{DataBt.sHfp});
                break;
            }
            case 34: {
                mCallbackList.updateForCallBack(handler, what, new int[]{DataBt.sA2dpState});
                break;
            }
            case 13: {
                mCallbackList.updateForCallBack(handler, what, new int[]{DataBt.sBtAvPlayState});
                break;
            }
            case 32: {
                mCallbackList.updateForCallBack(handler, what, new int[]{DataBt.sMicLevel});
                break;
            }
            case 20: {
                mCallbackList.updateForCallBack(handler, what, new int[]{DataBt.sAutoPick});
                break;
            }
            case 31: {
                mCallbackList.updateForCallBack(handler, what, new int[]{DataBt.sPowerOn});
                break;
            }
            case 33: {
                mCallbackList.updateForCallBack(handler, what, new int[]{DataBt.sRingPercent});
                break;
            }
            case 43:{
                    // The phone-voice value is replayed only when ZLink is not in use and CarLink
                    // does not report voice as available; otherwise the subscriber gets no initial
                    // value for 43.
                    if(!ZLink.getInstance().isUsing() && !CarLink.getInstance().isVoiceAvailable())
                    mCallbackList.updateForCallBack(handler, what,new int[]{DataBt.phoneVoice});
                break;
            }
            case 51:{
                mCallbackList.updateForCallBack(handler, what,DataBt.btavAblumImgPath);
                break;
            }
            case 46:{
                mCallbackList.updateForCallBack(handler, what,DataBt.sPhoneOperator);
                break;
            }
            case 45:{
                mCallbackList.updateForCallBack(handler, what,new int[]{DataBt.sSignalLevel});
                break;
            }
            case 44:{
                mCallbackList.updateForCallBack(handler, what,DataBt.sPhoneBatry);
                break;
            }
            case 23:{
                mCallbackList.updateForCallBack(handler, what,DataBt.sPhoneType);
                break;
            }
            case 42:{
                // Reads the local isMicMute field rather than a DataBt value.
                mCallbackList.updateForCallBack(handler, what,new int[]{isMicMute});
                break;
            }
            case 58:{
                // Any bleSteerState other than 1, including 0 or 2, is reported as 0.
                mCallbackList.updateForCallBack(handler, what,new int[]{DataBt.bleSteerState==1?1:0});
                break;
            }
            case 55:{
                mCallbackList.updateForCallBack(handler, what, new int[]{DataBt.isCallShowPip ? 1 : 0});
                break;
            }
            case 64:{
                // Reports 1 once getOrCreate has created an RdaParser and 0 before that.
                mCallbackList.updateForCallBack(handler, what,new int[]{isSupportMulti?1:0});
                break;
            }
            case 68:{
                mCallbackList.updateForCallBack(handler, what,new int[]{DataBt.sAutoReConnectionEnable});
                break;
            }
        }
    }
    /**
     * Becomes true the first time getOrCreate builds a parser; nothing in this class sets it back
     * to false.
     */
    private boolean isSupportMulti = false;
    @Override
    public void unregister(IModuleCallback handler, int what) throws RemoteException {
        if (handler != null) {
            mCallbackList.unregister(handler, what);
        }
    }

    @Override
    protected void loadConfigure(SharedPreferencesUtils util) {

    }

    @Override
    protected void handleUpdate(int what, int[] ints, float[] floats, String[] strings) {
        switch (what) {
            case 0: {
                if (ToolkitMisc.strsOk(strings, 1)) {
                    HandlerBt.btAvId3Title(strings[0]);
                }
                break;
            }
            case 1: {
                if (ToolkitMisc.strsOk(strings, 1)) {
                    HandlerBt.btAvId3Artist(strings[0]);
                }
                break;
            }
            case 26: {
                if (ToolkitMisc.strsOk(strings, 1)) {
                    HandlerBt.btAvId3Album(strings[0]);
                }
                break;
            }
            case 2: {
                if (ToolkitMisc.intsOk(ints, 1)) {
                    HandlerBt.btAvTotalTime(ints[0]);
                }
                break;
            }
            case 28: {
                if (ToolkitMisc.intsOk(ints, 1)) {
                    HandlerBt.btAvPlayTime(ints[0]);
                }
                break;
            }
            case 5: {
                HandlerBt.update(what, ints, floats, strings);
                break;
            }
            case 6: {
                if (ToolkitMisc.strsOk(strings, 1)) {
                    HandlerBt.phoneMacAddr(strings[0]);
                }
                break;
            }
            case 7: {
                if (ToolkitMisc.strsOk(strings, 1)) {
                    HandlerBt.phoneName(strings[0]);
                }
                break;
            }
            case 8: {
                if (ToolkitMisc.strsOk(strings, 1)) {
                    HandlerBt.btPhoneNumber(strings[0]);
                }
                break;
            }
            case 9: {
                if (ToolkitMisc.intsOk(ints, 1)) {
                    HandlerBt.btPhoneState(ints[0]);
                    // This runs only for an SG9832 backend in mode 1, and only after the
                    // new phone state has been passed to HandlerBt.
                    if(DataBt.sCmd != null && DataBt.sCmd instanceof CmdBtSG9832){
                        if(CmdBtSG9832.mode == 1){
                            ((CmdBtSG9832) DataBt.sCmd).refreshState();
                        }
                    }
                }

                break;
            }
            case 29: {
                if (ToolkitMisc.intsOk(ints, 1)) {
                    HandlerBt.pbapState(ints[0]);
                }
                break;
            }
            case 14: {
                if (ToolkitMisc.strsOk(strings, 1)) {
                    HandlerBt.localMacAddr(strings[0]);
                }
                break;
            }
            case 15: {
                if (ToolkitMisc.strsOk(strings, 1)) {
                    HandlerBt.localName(strings[0]);
                }
                break;
            }
            case 16: {
                if (ToolkitMisc.strsOk(strings, 1)) {
                    HandlerBt.pinCode(strings[0]);
                }
                break;
            }
            case 19: {
                HandlerBt.update(what, ints, floats, strings);
                break;
            }
            case 22: {
                HandlerBt.update(what, ints, floats, strings);
                break;
            }
            case 24: {
                HandlerBt.update(what, ints, null, strings);
                break;
            }
            case 18: {
                if (ToolkitMisc.intsOk(ints, 1)) {
                    HandlerBt.hfp(ints[0]);
                }
                break;
            }
            case 34: {
                if (ToolkitMisc.intsOk(ints, 1)) {
                    HandlerBt.a2dpState(ints[0]);
                }
                break;
            }
            case 13: {
                if (ToolkitMisc.intsOk(ints, 1)) {
                    HandlerBt.btAvPlayState(ints[0]);
                }
                break;
            }
        }
    }

    public void micMute(int value){
        // Stores the value and broadcasts code 42 only when it differs from the current one, so
        // repeated calls with the same value send nothing.
        if(isMicMute!=value){
            isMicMute=value;
            HandlerBt.update(42,new int[]{isMicMute});
        }

    }

    /**
     * 通话显示pip
     * @param isShowPip true 显示 false 不显示
     */
    public void callingPipShow( boolean isShowPip ){
        // Nothing happens when the requested state equals the current one. On a change, the new
        // state is written to DataBt.isCallShowPip, broadcast to code-55 subscribers as 1 or 0,
        // and passed to HandlerStore.armStore with 214, in that order.
        if (DataBt.isCallShowPip != isShowPip) {
            DataBt.isCallShowPip = isShowPip;
            HandlerBt.update(55, new int[]{DataBt.isCallShowPip ? 1 : 0});
            HandlerStore.armStore(214,DataBt.isCallShowPip?1:0);
        }
    }

    /**
     * Synchronized so that concurrent callers end up with one parser. A new RdaParser replaces the
     * old one when none exists or when receiver is not equal to the receiver the current parser
     * was built with; otherwise the existing parser is returned unchanged. receiver must be
     * non-null once a parser exists, because equals is called on it. Building a parser also turns
     * multi-device support on, which broadcasts code 64 the first time.
     */
    public synchronized RdaParser getOrCreate(ReceiverBt receiver){
        if(mRdaParser==null||!receiver.equals(mRdaParser.getReceiver())){
            mRdaParser=new RdaParser(receiver);
            setSupportMulti(true);
        }
        return mRdaParser;
    }

    /**
     * Returns null until getOrCreate has run; unlike getOrCreate, it is not synchronized.
     */
    public RdaParser getRdaParser(){
        return mRdaParser;
    }
    private void setSupportMulti(boolean isSupportMulti){
        // Broadcasts code 64 only when the value changes.
        if(isSupportMulti!=this.isSupportMulti){
            this.isSupportMulti=isSupportMulti;
            HandlerBt.update(64,new int[]{this.isSupportMulti?1:0});
        }
    }
    public boolean isSupportMulti(){return isSupportMulti;}
}

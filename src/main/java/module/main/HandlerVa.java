/*
 * Turns numeric command codes into actions on the radio, Bluetooth, DVD, media, sound, canbus and
 * plugin-device modules. vaCmd switches on vals[0]. Transport commands are routed further by
 * DataMain.sAppId, so the same code acts on whichever source is current. Some codes go unchanged
 * to HandlerMain.update with code 42, and air and body commands go to the installed canbus
 * handler. Codes with no case do nothing.
 */
package module.main;

import android.util.Log;

import app.ToolkitApp;

import base.event.KeyEventManager;

import java.util.Arrays;

import module.bt.DataBt;
import module.bt.HandlerBt;
import module.canbus.DataCanbus;
import module.dvd.DataDvd;
import module.radio.DataRadio;
import module.radio.HandlerRadio;
import module.sound.HandlerSound;
import module.tpms.TPMS_0011_DZSJ_DriverMode;

import plugins.devs.DataPack;
import plugins.devs.IAccelerator;
import plugins.devs.PluginDevice;

import util.JumpPage;
import util.TimeLock;
import util.ToolkitMisc;

public class HandlerVa {

	/**
	 * Forwards the untouched command under code 42; codes 25, 26, 29 and 30 use it.
	 */
	private static void postVaCmd(int[] vals, float[] extras, String[] texts){
		HandlerMain.update(42, vals, extras, texts);
	}
	
	/**
	 * vals must be non-null and non-empty, since vals[0] is read without a check. Only codes 27
	 * and 31 read texts, and extras is only passed on.
	 */
	public static void vaCmd(int[] vals, float[] extras, String[] texts) {
		Log.e("kuwo", "vaCmd : " + Arrays.toString(vals) + "  DataMain.sAppId: " + DataMain.sAppId);
		
		switch (vals[0]) {
		case 0:
			ToolkitApp.keyHome();
			break;
		case 1:{
			// Play, pause and stop share this routing: app id 1 does nothing, ids 3, 4 and 8 to 10
			// each reach a module, and other ids are ignored.
			switch (DataMain.sAppId) {
			case 1:
				break;
			case 3:
				DataBt.sCmd.btavPlay();
				break;
			case 4:
				DataDvd.sCmd.play();
				break;
			case 8:
			case 9:
			case 10:
				ToolkitApp.mediaPlay(DataMain.sAppId);
				break;
			default:
				break;
			}
			break;
		}
		
		case 2:{
			switch (DataMain.sAppId) {
			case 1:
				break;
			case 3:
				DataBt.sCmd.btavPause();
				break;
			case 4:
				DataDvd.sCmd.pause();
				break;
			case 8:
			case 9:
			case 10:
				ToolkitApp.mediaPause(DataMain.sAppId);
				break;
			default:
				break;
			}
			break;
		}
		
		case 3:{
			switch (DataMain.sAppId) {
			case 1:
				
				break;
			case 3:
				DataBt.sCmd.btavStop();
				break;
			case 4:
				DataDvd.sCmd.stop();
				break;
			case 8:
			case 9:
			case 10:
				ToolkitApp.mediaStop(DataMain.sAppId);
				break;
			default:
				break;
			}
			break;
		}
		
		// For fast forward and rewind, app id 3 has no action.
		case 4:{
			switch (DataMain.sAppId) {
			case 1:
				
				break;
			case 3:
				break;
			case 4:
				DataDvd.sCmd.ff();
				break;
			case 8:
			case 9:
			case 10:
				ToolkitApp.mediaFF(DataMain.sAppId);
				break;
			default:
				break;
			}
			break;
		}
		
		case 5:{
			switch (DataMain.sAppId) {
			case 1:
				
				break;
			case 3:
				break;
			case 4:
				DataDvd.sCmd.fb();
				break;
			case 8:
			case 9:
			case 10:
				ToolkitApp.mediaFB(DataMain.sAppId);
				break;
			default:
				break;
			}
			break;
		}
		
		// Codes 6 and 7 both call eject under opposite conditions: 6 only when sExistDiscOnDvd is
		// 0, 7 only when it is nonzero.
		case 6:
			if (DataDvd.sExistDiscOnDvd == 0){
				DataDvd.sCmd.eject();
			}
			break;
		case 7:
			if (DataDvd.sExistDiscOnDvd != 0){
				DataDvd.sCmd.eject();
			}
			break;
		case 8:
			
			DataBt.sCmd.key(0);
			break;
		case 9:
			
			DataBt.sCmd.key(1);
			break;
		
		
		case 10:{
			switch (DataMain.sAppId) {
			case 1:
				DataRadio.sCmd.prevChannel();
				break;
			case 3:
				DataBt.sCmd.btavPrev();
				break;
			case 4:
				DataDvd.sCmd.prev();
				break;
			case 8:
			case 9:
			case 10:
				// For ids 8 to 10, previous and next go out as key events 88 and 87 through
				// KeyEventManager, not through ToolkitApp as play and pause do.
				KeyEventManager keyEventManager = KeyEventManager.getInstance();
				keyEventManager.disphandleEvent(88);
				break;
			default:
				break;
			}
			break;
			
		}
		
		case 11:{
			switch (DataMain.sAppId) {
			case 1:
				DataRadio.sCmd.nextChannel();
				break;
			case 3:
				DataBt.sCmd.btavNext();
				break;
			case 4:
				DataDvd.sCmd.next();
				break;
			case 8:
			case 9:
			case 10:
				KeyEventManager keyEventManager1 = KeyEventManager.getInstance();
				keyEventManager1.disphandleEvent(87);
				break;
			default:
				break;
			}
			break;
		}
		
		case 12:
			HandlerSound.volSrcCmd(-1);
			break;
		case 13:
			HandlerSound.volSrcCmd(-2);
			break;
		case 14:
			DataBt.sCmd.link(0);
			break;
		case 15:
			DataBt.sCmd.link(1);
			break;
		case 16:
			JumpPage.switchNaviTopBack();
			break;
		case 17:
			DataRadio.sCmd.scan();
			break;
		case 18:
			DataRadio.sCmd.band(-1);
			break;
		case 19:
			DataRadio.sCmd.freqDown();
			break;
		case 20:
			DataRadio.sCmd.freqUp();
			break;
		case 21:
			DataRadio.sCmd.seekUp();
			break;
		case 22:
			DataRadio.sCmd.seekDown();
			break;
		case 23:
			DataRadio.sCmd.search(2);
			break;
		case 24:
			DataRadio.sCmd.save();
			break;
		case 25:
			postVaCmd(vals, extras, texts);
			
			break;

		case 26:
			postVaCmd(vals, extras, texts);
			break;
			
		case 27:
			// strsOk guards the read of texts[0]. A non-numeric text throws NumberFormatException,
			// which is caught and printed, and the frequency is applied only while app id 1 is
			// active.
			if (ToolkitMisc.strsOk(texts, 1)) {
				try {
					int freq = Integer.parseInt(texts[0]);
					if (DataMain.sAppId == 1) {
						DataRadio.sCmd.freq(1, freq);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
			
		case 28:
			if(vals.length >= 2 && DataRadio.sModuleId == 1){
				int value = vals[1];
				// Maps 0 to 5 onto channels 1 to 6, so vals[1] = 2 selects channel 3. Other
				// values, and radio modules other than 1, are ignored.
				if(value >= 0 && value <= 5){
					value += 1;
					HandlerRadio.selectChannel(value);
				}
			}
			break;
		
		case 29:
			postVaCmd(vals, extras, texts);
			break;
		case 30:
			postVaCmd(vals, extras, texts);
			break;
			
		case 31:
			if(ToolkitMisc.strsOk(texts, 1)){
				HandlerBt.btPhoneNumber(texts[0]);
			}
			break;
			
		case 32:
			if(vals.length >= 2){
				// Holds HandlerMain.TICK_MODULE_MAIN so the tick changes cannot interleave with
				// other code that locks the same object.
				synchronized (HandlerMain.TICK_MODULE_MAIN) {
					if(vals[1] == 0){
						if(DataMain.sVaAudioOccupiedTick > 2){
							HandlerMain.update(57, new int[]{0});
						}
						
						// The single & means lock.unlock(2000) is evaluated even when
						// sVaAudioOccupeid is 0.
						if(DataMain.sVaAudioOccupeid != 0 & lock.unlock(2000)){
							lock.reset();
							DataMain.sVaAudioOccupiedTick = 2;
						}
					}
					else{
						// A nonzero vals[1] claims audio: the lock is reset to zero, the tick set
						// to 10 and vaAudioOccupied(1) called.
						lock.resetToZero();
						
						DataMain.sVaAudioOccupiedTick = 10;
						HandlerMain.vaAudioOccupied(1);
					}
				}
			}
			break;
		// Codes 58, 63 and 65 have no case and fall to default, so they never reach the canbus
		// handler.
		case 33://空调命令
		case 34://空调命令
		case 35://空调命令
		case 36://空调命令
		case 37://空调命令
		case 38://空调命令
		case 39://空调命令
		case 40://空调命令
		case 41://空调命令
		case 42://空调命令
		case 43://空调命令
		case 44://空调命令
		case 45://空调命令
		case 46://空调命令
		case 47://空调命令
		case 48://空调命令
		case 49://空调命令
		case 50://空调命令
		case 51://空调命令
		case 52://空调命令
		case 53://空调命令
		case 54://空调命令
		case 55://空调命令
		case 56://空调命令
		case 57://空调命令
		case 59://空调命令
		case 60://空调命令
		case 61://空调命令
		case 62://空调命令
		case 69:
		case 70:
				if(DataCanbus.sCanbus != null){
					DataCanbus.sCanbus.cmdAirToCanbus(vals);
				}
			break;
		case 64:
				if(DataCanbus.sCanbus != null){
					DataCanbus.sCanbus.cmdAirToCanbus(vals);
				}
			// trunkCtrol is called only when sTrunkState differs from the requested state, with a
			// nonzero vals[1] asking for open.
			if(ToolkitMisc.intsOk(vals, 2)){
				if(vals[1] != 0){
					if(DataMain.sTrunkState == 0){
						HandlerMain.trunkCtrol();//开
					}
				}
				else{
					if(DataMain.sTrunkState != 0){
						HandlerMain.trunkCtrol();//关
					}
				}
			}
			break;
		case 66:
		{
			if (vals.length < 2) break;
			// Plugin device 21 receives the mode when it implements IAccelerator; otherwise
			// TPMS_0011_DZSJ_DriverMode.setMode takes it.
			PluginDevice<? extends DataPack> dev = PluginDevice.findDevice(21);
			if(dev != null && dev instanceof IAccelerator){
				((IAccelerator)dev).setMode(vals[1]);
			}
			else{
				TPMS_0011_DZSJ_DriverMode.setMode(vals[1]);
			}
			
			break;
		}
		
		case 67:
			if (vals.length >= 2) {
				HandlerMain.control360mode(vals[1]);
			}
			if(DataCanbus.sCanbus != null){
				DataCanbus.sCanbus.cmdAirToCanbus(vals);
			}
			break;
			
		case 68:
			if (vals.length >= 2) {
				PluginDevice<? extends DataPack> dev = PluginDevice.findDevice(19);
				// If plugin device 19 handles subcommand 18, the break also skips the canbus
				// forwarding below. With fewer than two values, only the canbus sees the command.
				if(dev != null && dev.handleCmd(18, vals, extras, texts)){
					break;
				}
				TPMS_0011_DZSJ_DriverMode.controlwindows(vals[1]);
			}
			if(DataCanbus.sCanbus != null)
				DataCanbus.sCanbus.cmdAirToCanbus(vals);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Shared by code 32 across calls, so its state lasts from one command to the next.
	 */
	private static TimeLock lock = new TimeLock();
}

/*
 * Connects the app's audio device interface to a remote device service through an XCore
 * connection. Each override forwards its value as a command under module code 1. sendCmd drops the
 * command, with no queueing, unless the inherited loaded flag is set and the connection is up.
 * Init needs both setup and a live connection, so DO_INIT is sent by whichever of setup and
 * onConnected happens second.
 */
package module.sound;

import android.os.Bundle;
import android.util.Log;

import app.App;

import module.main.DataMain;

import qin.x_core.client.java.DataObserver;
import qin.x_core.client.java.XCore;
import qin.x_core.client.java.XCoreRemote;

public class AudioPlugin extends AudioDevice implements XCoreRemote.OnInitListener {
	final String TAG = "AudioPlugin";

	XCore mAudioPlugin = null;
	DataObserver.ModuleObserver audioObserver = null;

	/**
	 * Creates the remote connection with this object as its listener. It then creates an observer
	 * for module 1 with no extra codes, whose onReceiver ignores every bundle.
	 */
	public AudioPlugin() {
		super(1, 1);

		mAudioPlugin = new XCore(App.getInstance(), "com.valdetra.device",
				"com.valdetra.DeviceService", "001", this);

		audioObserver = new AudioObserver(mAudioPlugin, 1);
	}
	
	@Override
	public void onConnected(String service, Boolean isConnected) {
		Log.e(TAG, "==== onConnected service: " + service + " isConnected: " + isConnected);
		
		if (isConnected) {

			if (loaded) {
				sendCmd(AudioConstants.DO_INIT);
			}
		}
	}

	@Override
	public void onLicensed(String service, Boolean isLicensed) {
		Log.e(TAG, "==== onLicensed service: " + service + " isLicensed: " + isLicensed);

	}

	private void sendCmd(int cmd, int... value) {
		if (loaded) {
			if (mAudioPlugin.isConnected()) {
				mAudioPlugin.remote.commandValue(1, cmd, value);
			}
			
		}
	}

	@Override
	public void setup() {
		super.setup();

		loaded = true;
		sendCmd(AudioConstants.DO_INIT);
	}

	@Override
	public void cmdOut() {
		super.cmdOut();

		sendCmd(AudioConstants.DE_INIT);
	}

	@Override
	public void appId(int id) {
		super.appId(id);

		sendCmd(AudioConstants.SET_CHANNEL, id);
	}

	@Override
	public void notifyEqMode(int mode) {
		sendCmd(AudioConstants.EQ_MODE, mode);
	}

	@Override
	public int isArmChannel(int id) {
		// Returns 0 while disconnected, and maps any reply other than 1 to 0.
		int value = 0;
		if (mAudioPlugin.isConnected()) {
			value = mAudioPlugin.remote.stateOf(1, AudioConstants.IS_ARM_CHANNEL, id);
		}
		
		return value == 1 ? 1 : 0;
	}

	@Override
	public void volume(int volume, boolean pereferred) {
		sendCmd(AudioConstants.VOLUME, volume);
	}

	@Override
	public void mix(int mix) {
		sendCmd(AudioConstants.MIX_VOLUME, mix);
	}

	@Override
	public void muteAmp(boolean amp) {

		// The flag starts true, but sendCmd sends nothing before setup. Once loaded, the remote
		// mute is 1 only when amp is true and DataMain.sArmMuteAndAmpMute is set. The superclass
		// state is updated before the command is sent.
		boolean isMuteFull = true;
		if (loaded) {
			isMuteFull = (amp && DataMain.sArmMuteAndAmpMute);
		}
		
		super.muteAmp(amp);
		sendCmd(AudioConstants.MUTE, isMuteFull ? 1 : 0);
	}

	@Override
	int[] spectrumData() {

		return new int[0];
	}

	@Override
	public void defChannel() {
	}

	@Override
	public boolean checkCustom(int[] values, int type) {
		return false;
	}
	
	
	class AudioObserver extends DataObserver.ModuleObserver {

		public AudioObserver(XCore mOwner, int moduleCode, Integer... codes) {
			super(mOwner, moduleCode, codes);
			
		}
		
		@Override
		public void onReceiver(Bundle UiResv) {
		}

		
	}
}

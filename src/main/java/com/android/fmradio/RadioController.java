/*
 * Drives a native FM/AM tuner through FmNative and reports every change to clients through
 * RadioCommands. A lazily created singleton owns a background HandlerThread, and seek, scan,
 * search and polling tasks are Runnables posted to its handler. The volatile state field decides
 * between them: autoScan and findStation set a busy state before their blocking native call and
 * keep the result only if the state is unchanged afterwards, so a cancel that resets it to idle
 * discards the result. Stations live in a SparseArray keyed by station id, with FM ids from 65536
 * and AM ids from 0; their frequencies are mirrored into channelIds and persisted in prefs. Most
 * operations do nothing until openRadio has moved state out of STATE_CLOSED, and taCheckTask,
 * registered in start, opens and closes the radio.
 */
package com.android.fmradio;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import app.App;
import app.ipc.Request;
import protocol.SerialDeviceSetup;
import app.radio2.RadioBackend;
import app.radio2.RadioCommands;
import app.radio2.RadioService;
import radio.StationEvents;
import app.radio2.TimeState;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.sound.SoundController;
import app.sound.SoundManager;
import app.radio.RadioStation;
import app.util.ModuleCallbackList;
import app.util.PrefsWorker;
import app.util.SystemUtil;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RadioController implements RadioBackend {
	/**
	 * Shared instance, created on the first getInstance call.
	 */
	public static RadioController instance;

	/**
	 * Sensitivity bounds; openRadio may replace all six from a system property, and setPresetAt
	 * clamps user values to them.
	 */
	public static int defaultFmSens = 10;
	public static int minFmSens = 0;
	public static int maxFmSens = 100;

	public static int defaultAmSens = 47;
	public static int minAmSens = 0;
	public static int maxAmSens = 100;

	/**
	 * Values held by state; a direct tune in tuneTo proceeds only from STATE_IDLE.
	 */
	public static int STATE_CLOSED = -1;
	public static int STATE_IDLE = 0;
	public static int STATE_SCANNING = 1;
	public static int STATE_SEARCHING = 2;
	public static int STATE_AUTO_SCAN = 5;

	/**
	 * Volatile so that a write made on one thread is seen on another, e.g. a cancel resetting to
	 * STATE_IDLE while autoScan or findStation waits on the native call.
	 */
	public volatile int state = STATE_CLOSED;

	/**
	 * Local band: 1..3 are treated as FM and 4..5 as AM by isFmBand and getBandIndex.
	 */
	public int band = 1;
	/**
	 * Current frequency in native units (FM 8750 by default), persisted per area and band under
	 * key 5 + area*100 + band*10, e.g. area 2, band 1 gives key 215.
	 */
	public int freq = 8750;
	/**
	 * Last frequency actually sent to fmNative.setFreq; tuneTo skips the native call when freq
	 * equals it, so it is reset to 0 wherever the next tune must reach the hardware.
	 */
	public int lastSetFreq = 0;
	/**
	 * Selected station id: 65536 + index for FM, the plain index for AM, persisted under key 6.
	 */
	public int channelId = 65536;

	/**
	 * Region index; the native side receives area + 1.
	 */
	public int area = 2;
	public int fmSens = minFmSens;
	public int amSens = minAmSens;
	/**
	 * PTY selection; 0 means off, and setPtyId sets ptyEnabled for any value above 0.
	 */
	public int ptyIndex = 0;
	/**
	 * When true, scans use defaultFmSens/defaultAmSens instead of the user's fmSens/amSens.
	 */
	public boolean useDefaultSens = true;
	/**
	 * Adds 10 to the FM sensitivity in getSensitivity.
	 */
	public boolean sensBoost = false;

	/**
	 * Bit 4 marks RDS, bit 8 area and bit 16 AM support, as decoded in setArea.
	 */
	public int supportFlags = 0;

	/**
	 * Keyed by stationId; countStations counts keys of 65536 or more as FM.
	 */
	public SparseArray<RadioStation> stations = new SparseArray<RadioStation>();
	/**
	 * stationId to frequency map, persisted by saveChannels under key 10 and reloaded by
	 * openRadio.
	 */
	public SparseIntArray channelIds = new SparseIntArray();
	/**
	 * Recomputed by countStations; they bound the channel navigation in prevChannelId,
	 * nextChannelId and ScanRunner.
	 */
	public int fmCount = 0;
	public int amCount = 0;
	/**
	 * first is the FM range, second the AM range and emptyRange an extra FM segment; setArea
	 * refills all three from the native reply.
	 */
	public FmRange.FmRangePair ranges = new FmRange.FmRangePair(FmRange.FM_FIVE,
			FmRange.AM_9K);
	/**
	 * Range of the active band; empty until setArea or setBand selects one and reports it.
	 */
	public FmRange range = new FmRange(0, 0, 0);

	public boolean rdsSupported = false;
	public boolean areaSupported = false;
	public boolean amSupported = false;

	public boolean stereoEnabled = true;
	public boolean rdsEnabled = false;
	public boolean rdsAfEnabled = false;
	public boolean taEnabled = false;
	public boolean ptyEnabled = false;

	public boolean rdsTextOn = false;
	public boolean rdsDisplay = false;

	public int taState = 0;

	/**
	 * Character tables read by loadRdsTable; stays null until that load succeeds.
	 */
	public RdsTextChars rdsChars = null;

	/**
	 * Task slots; the cancel methods null every slot except taSeekTask, which is kept so it can be
	 * posted again.
	 */
	public SearchRunner searchTask = null;
	public SeekRunner taSeekTask = null;
	public SeekRunner ptySeekTask = null;
	public SeekRunner stationSeekTask = null;
	public ScanRunner scanTask = null;

	/**
	 * Runs on radio_work_thread, so all posted tasks run one after another on that thread.
	 */
	public Handler handler = null;
	public FmNative fmNative = null;
	public PrefsWorker prefs = null;
	/**
	 * Result of the last openRadio; taCheckTask compares it with the wanted state.
	 */
	public boolean powered = false;


	/**
	 * Creates the instance on the first call and returns the same one afterwards.
	 */
	public static RadioController getInstance()
	{
		if (instance == null)
		{
			instance = new RadioController();
		}

		return instance;
	}

	/**
	 * Starts the worker thread first because the Handler needs its Looper.
	 */
	public RadioController()
	{
		HandlerThread thread = new HandlerThread(
				"radio_work_thread");
		thread.start();

		ranges = new FmRange.FmRangePair(FmRange.FM_FIVE, FmRange.AM_9K);
		range = new FmRange(0, 0, 0);
		handler = new Handler(thread.getLooper());
		prefs = new PrefsWorker("native_radio");
		fmNative = FmNative.getInstance();

	}



	/**
	 * Mode 1 and mode 0 send two different codes to the MCU; mode 2 toggles by calling itself with
	 * 1 when TimeState.muteState is 0, otherwise with 0. Other modes do nothing.
	 */
	@Override
	public void setAudioMute(int mode) {
		switch (mode)
		{
			case 1:
				SerialDeviceSetup.sendMcuData(1, 0, 99);
				break;
			case 0:
				SerialDeviceSetup.sendMcuData(1, 0, 98);
				break;
			case 2:
				if(TimeState.muteState == 0)
				{
					setAudioMute(1);
				}
				else
				{
					setAudioMute(0);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Works only when ensureReady succeeds (radio open, tasks cancelled). Mode 1 turns the boost
	 * on, mode 2 flips it and any other mode turns it off; RadioCommands hears only about real
	 * changes.
	 */
	@Override
	public void setSeekGain(int mode) {
		if (ensureReady() == false)
		{
			return;
		}

		boolean boost = sensBoost;

		switch (mode) {
			case 1:
				boost = true;
				break;
			case 2:
				boost = !sensBoost;
				break;
			case 0:
			default:
				boost = false;
				break;
		}

		if (sensBoost != boost) {
			sensBoost = boost;
			RadioCommands.setSoundMode(sensBoost ? 1 : 0);
		}
	}

	/**
	 * Removing the pending post first means repeated tunes within 300 ms push the clear back, so
	 * the flag is cleared 300 ms after the last tune.
	 */
	public final void scheduleClearFmFlag() {
		handler.removeCallbacks(clearFmFlagTask);
		handler.postDelayed(clearFmFlagTask, 300);
	}

	public final Runnable clearFmFlagTask = new Runnable() {

		public void run() {

			SoundController.getInstance().setFmFlag(0, 0);

		}

	};

	/**
	 * When isFmFlagSet(0) is false, sets the flag and blocks the handler thread for 200 ms, which
	 * delays any task queued behind it.
	 */
	public final Runnable unmuteTask = new Runnable() {

		public void run() {

			SoundController controller = SoundController.getInstance();
			if(controller == null)
			{
				return;
			}

			if(!controller.isFmFlagSet(0))
			{
				controller.setFmFlag(1, 0);
				SystemUtil.sleep(200);
			}
		}
	};

	/**
	 * Looks for a station with this frequency among ids from channelId up to the end of the
	 * current band and selects the first match; ids below channelId are not checked. With FM,
	 * fmCount 5 and channelId 65538, ids 65538..65540 are tried. toSave is passed as tuneTo's
	 * seeking flag, with save true.
	 */
	public void selectFrequency(int freq, boolean toSave)
	{

		boolean fmBand = isFmBand(band);
		int endId = (fmBand ? 65536 : 0) + (fmBand ? fmCount : amCount);
		for (int i = channelId; i < endId; i += 1)
		{
			RadioStation station = stations.get(i);
			if (station != null && station.frequency == freq)
			{
				setChannelId(station.stationId);
				break;
			}
		}

		tuneTo(freq, toSave, false, true);

	}

	/**
	 * Persists and reports the id only when it changes.
	 */
	public final void setChannelId(int id)
	{
		if (channelId != id)
		{
			channelId = id;
			prefs.putInt2(6, id);
			RadioCommands.setChannelGroup(id);
		}
	}

	/**
	 * A direct tune (neither seeking nor searching) first cancels every task and then needs
	 * STATE_IDLE. The target is clamped to range: with range 8750..10800, 11000 becomes 10800. A
	 * seek persists the frequency only when save is set. The native setFreq runs only when freq
	 * differs from lastSetFreq.
	 */
	public void tuneTo(int toFreq, boolean seeking, boolean searching, boolean save)
	{


		if(!seeking)
		{
			Log.e("NativeRadio", "---->> toFreq : " + toFreq + " seeking:"
					+ seeking + " searching:" + searching + " mState : " + state);
		}

		// Taken before the cancels below because cancelTaSeek keeps taSeekTask; with TA on, the
		// task is re-armed through stop() (20 s later) instead of being dropped.
		final boolean bIsTaTaskInterrupt = (true == taEnabled) && (null != taSeekTask);
		if(!seeking && !searching)
		{
			cancelSearch();
			cancelScan();
			cancelStationSeek();
			cancelPtySeek();
			cancelTaSeek();

			if(bIsTaTaskInterrupt)
			{
				if (null != taSeekTask)
				{
					taSeekTask.stop();
				}
			}
		}

		// If state is still not idle after the cancels, the direct tune is dropped.
		if (!seeking && !searching && state != STATE_IDLE)
		{
			return;
		}

		final FmRange r = range;
		int tunedFrequency = Math.max(r.min, Math.min(r.max, toFreq));
		if (!seeking && freq != tunedFrequency)
		{
			freq = tunedFrequency;
			prefs.putInt2(5 + (area * 100) + (band * 10), freq);
		}
		else if (seeking)
		{
			if(bIsTaTaskInterrupt)
			{
				taSeekTask.stop();
			}

			if (save)
			{
				freq = tunedFrequency;
				prefs.putInt2(5 + (area * 100) + (band * 10), freq);
			} else if (freq == lastSetFreq)
			{
				lastSetFreq = 0;
			}
		}

		// Clients hear the target even when the native call below is skipped.
		RadioCommands.setFrequencyIndex(tunedFrequency);

		// A seek reaches the hardware only while idle; a direct or scanning tune always gets here.
		if (!seeking || state == STATE_IDLE)
		{
			boolean alreadyTuned = freq == lastSetFreq;

			if(searching && bIsTaTaskInterrupt)
			{
				if (null != taSeekTask)
				{
					taSeekTask.stop();
				}
			}

			if (!alreadyTuned)
			{
				// The unmute is queued before the native tune, and scheduleClearFmFlag clears the
				// flag 300 ms after it.
				scheduleUnmute();

				fmNative.setFreq(tunedFrequency);
				lastSetFreq = tunedFrequency;
				scheduleClearFmFlag();
			}
		}
	}

	/**
	 * channelIds is always updated, but the station object is replaced and clients notified only
	 * for a new id or a changed frequency. A station with the same id and frequency but different
	 * strength is not stored.
	 */
	public void storeStation(RadioStation item)
	{
		boolean newItem = stations.indexOfKey(item.stationId) < 0;
		channelIds.put(item.stationId, item.frequency);

		newItem = newItem || (stations.valueAt(stations.indexOfKey(item.stationId)).frequency != item.frequency);
		if (newItem)
		{
			stations.put(item.stationId, item);
			RadioCommands.sendInts(4, item.stationId, item.frequency);
		}
	}

	/**
	 * Sets STATE_AUTO_SCAN, scans, merges results into the existing stations and saves them. It
	 * returns true only if the scan found stations and nothing cancelled it; a cancel resets
	 * state, so the final block is skipped and false returned even though found stations were
	 * stored.
	 */
	public boolean autoScan(int band, int start_freq)
	{
		Log.e("NativeRadio", "autoScan ------------------->>>> start_freq "
				+ start_freq);
		if (state == STATE_CLOSED) {
			return false;
		}
		state = STATE_AUTO_SCAN;

		List<RadioStation> fmList = new ArrayList<RadioStation>();
		List<RadioStation> amList = new ArrayList<RadioStation>();

		boolean result = scanBand(band, start_freq, fmList, amList);

		// A low FM start frequency also scans the upper FM range
		if (band < 4 && start_freq < 740 && state == STATE_AUTO_SCAN) {
			result = scanBand(band, 875, fmList, amList);
		}

		Log.e("NativeRadio", "autoScan -------->>>> fmList.size() "
				+ fmList.size() + "  amList.size() : " + amList.size());

		if (fmList.size() > 0 || amList.size() > 0) {
			// Counted after scanBand has stored the new stations, so the merge covers them as
			// well.
			int count = stations.size();
			int found = 0;

			if (fmList.size() > 0) {
				for (int i = 0; i < count; i += 1) {
					RadioStation item = stations.valueAt(i);
					RadioStation real = new RadioStation(item);
					// Picks FM entries by frequency, not by key; each takes the scanned station
					// with the same id, or is parked at 8750 with strength 0 when the scan did not
					// return that id.
					if (isFmChannel(real.frequency))
					{
						found = 0;
						for (RadioStation next : fmList) {
							if (next.stationId == real.stationId) {
								real = new RadioStation(next);
								found = 1;
								break;
							}
						}

						if (found == 0) {
							real.frequency = 8750;
							real.strength = 0;
						}

						Log.e("NativeRadio",
								"----->>> fm station:  " + real);
						storeStation(real);
					}
				}
			}

			if (amList.size() > 0) {
				for (int i = 0; i < count; i += 1) {
					RadioStation item = stations.valueAt(i);
					RadioStation real = new RadioStation(item);
					// Same merge for AM entries, with 522 as the parking frequency.
					if (!isFmChannel(real.frequency)) {
						found  = 0;
						for (RadioStation next : amList) {
							if (next.stationId == real.stationId) {
								real  = new RadioStation(next);
								found = 1;
								break;
							}
						}

						if (found == 0)
						{
							real.frequency = 522;
							real.strength = 0;
						}

						Log.e("NativeRadio",
								"----->>> fm station:  " + real);
						storeStation(real);
					}

				}

			}

			// Counts, UI refresh and persistence follow the merge so clients see the final table.
			countStations();
			StationEvents.sink.refresh();
			saveChannels();
		}

		// The result counts only if no cancel changed the state; this is also where STATE_IDLE and
		// setAutoScan(0) are restored.
		boolean scanned = false;
		if (state == STATE_AUTO_SCAN)
		{
			state = STATE_IDLE;
			RadioCommands.setAutoScan(0);
			scanned = result;
		}

		return scanned;
	}

	/**
	 * Runs native command 1 from start_freq, with the FM sensitivity from getSensitivity or the AM
	 * one from getDefaultSens, and the isuseam flag for AM. A return of -1 leaves the lists
	 * untouched and gives false. Otherwise param0 carries frequencies and param1 strengths at the
	 * same index, each pair appended to the FM or AM list and stored. The result is true only when
	 * this pass returned at least one frequency.
	 */
	public final boolean scanBand(int band, int start_freq, List<RadioStation> fmList, List<RadioStation> amList)
	{
		Bundle inBundle = new Bundle();
		Bundle outBundle = new Bundle();
		inBundle.putInt("param0", start_freq);
		int sens = isFmBand(band) ? getSensitivity() : getDefaultSens();
		inBundle.putInt("sensitivity", sens);
		Log.e("NativeRadio", "------------------->>>>scan  isFm " + isFmBand(band) + "  sens: " + sens);

		if (!isFmBand(band))
		{
			inBundle.putInt("isuseam", 1);
		}

		int ret = fmNative.systemCtrl(1, inBundle, outBundle);

		boolean result = false;
		Log.e("NativeRadio",
				"scan XXXXXXX  ------------------->>>> systemCtrl start_freq: " + start_freq + " ret: " + ret + " outparam : " + outBundle);
		if (ret != -1) {
			short[] param0 = outBundle.getShortArray("param0");
			short[] param1 = outBundle.getShortArray("param1");
			int scanSize = param0 == null ? 0 : param0.length;
			Log.e("NativeRadio",
					"-------------------->>> scan result size :  " + scanSize + " start_freq: " + start_freq);
			if (param0 != null) {
				int size = param0.length;
				Log.e("NativeRadio",
						"-------------------->>>scan size :  " + size + " start_freq: " + start_freq);
				if (size > 0) {
					for (int i = 0; i < size; i += 1) {
						// The current band decides how the results are read
						boolean isAm = !isFmBand(this.band);
						int freq = isAm ? (int) param0[i] : param0[i] * 10;
						int strength = param1[i];
						RadioStation station = new RadioStation(freq, strength);
						if (isAm) {
							// The index continues from the list size, so a second pass numbers
							// after the first: three FM hits in pass one take 65536..65538 and
							// pass two starts at 65539.
							station.index =  amList.size();
							station.stationId = toUiIndex(station.index, false);
							amList.add(station);
						} else {
							station.index = fmList.size();
							station.stationId = toUiIndex(station.index, true);
							fmList.add(station);
						}
					}
					result = true;
				}
				else
				{
					result = false;
				}
			}

			// Re-stores the whole accumulated lists; entries already stored unchanged are skipped
			// by storeStation.
			if (fmList.size() > 0)
			{
				for (int i = 0; i < fmList.size(); i += 1) {
					RadioStation rStation = fmList.get(i);
					rStation.index = i;
					rStation.stationId = toUiIndex(i, true);
					storeStation(rStation);
				}
			}

			if (amList.size() > 0) {
				for (int i = 0; i < amList.size(); i++)
				{
					RadioStation rStation = amList.get(i);
					rStation.index = i;
					rStation.stationId = toUiIndex(i, false);
					storeStation(rStation);
				}

			}
		}

		return result;
	}

	/**
	 * Decides the band from the frequency alone, FM_EU.min through FM_FIVE.max, whatever the
	 * current band.
	 */
	public boolean isFmChannel(int freq)
	{
		return freq >= FmRange.FM_EU.min && freq <= FmRange.FM_FIVE.max;
	}

	/**
	 * FM index 3 becomes id 65539, AM index 3 stays 3.
	 */
	public int toUiIndex(int index, boolean isFm)
	{
		int uiIndex = 65536 + index;
		if (!isFm) {
			uiIndex = index + 0;
		}

		Log.e("NativeRadio", ">>> indexLocal2Ui index : " + index + " to ui station id: " + uiIndex);

		return uiIndex;
	}

	/**
	 * Counts by key under the controller's monitor, so fmCount and amCount are always rebuilt
	 * together.
	 */
	public final void countStations()
	{
		synchronized (this)
		{
			final int count = stations.size();
			fmCount = 0;
			amCount = 0;
			for (int i = 0; i < count; i += 1)
			{
				if (65536 <= stations.keyAt(i))
				{
					fmCount += 1;
				} else
				{
					amCount += 1;
				}
			}

		}
	}

	/**
	 * Native seek of the given type (SeekRunner passes 6 for direction seeks, 28 and 29 for its TA
	 * and PTY tasks). Returns {-1, -1} when closed, and null when a cancel changed STATE_SEARCHING
	 * during the call. Otherwise it returns the freqrssi array, which may be null.
	 */
	public final float[] findStation(int band, float startFreq, Boolean isUp, int type) {
		if (this.state == STATE_CLOSED)
		{
			return new float[]{ -1, -1 };
		}

		Log.e("NativeRadio", "---->> findStation band : " + band
				+ " startFreq:" + startFreq + " up:" + isUp + " type:" + type + " mState: " + this.state);
		state = STATE_SEARCHING;
		Bundle inBundle = new Bundle();
		Bundle outBundle = new Bundle();

		inBundle.putFloat("startfreq", startFreq);
		// A null direction leaves the isup key out of the request.
		if (isUp != null) {
			inBundle.putInt("isup", isUp.booleanValue() ? 1 : 0);
		}
		// AM seeks use amSens directly, not getDefaultSens.
		int sens = (band >= 4 ? amSens : getSensitivity());
		inBundle.putInt("sensitivity", sens);

		if (band > 3) {
			inBundle.putInt("isuseam", 1);
		}

		fmNative.systemCtrl(type, inBundle, outBundle);
		float[] fRet = outBundle.getFloatArray("freqrssi");
		Log.e("NativeRadio", "---->> findStation fRet : " + Arrays.toString(fRet) + " mState: " + this.state);

		float[] result = null;
		if (state == STATE_SEARCHING)
		{
			state = STATE_IDLE;
			result = fRet;
		}

		return result;

	}

	/**
	 * Reads area and band first and applies the area, then reloads frequency, channel and PTY from
	 * prefs, so values read here win over any set inside setArea. RDS counts as enabled only if
	 * setArea found it supported and the property reads on; TA also needs it.
	 */
	public void loadSettings() {
		area = prefs.getInt(4, SystemUtil.getIntProperty("ro.fyt.area", 2));
		band = prefs.getInt(3, 1);
		setArea(area);

		useDefaultSens = TimeState.rdsMode == 1;

		rdsEnabled = rdsSupported && SystemUtil.equalsNonNull(SystemUtil.getStringProperty("persist.fyt.fm.rdsstate", ""), "on");
		taEnabled = rdsEnabled && readInt(26, "TAconfig") == 1;
		rdsAfEnabled = readInt(26,  "AFconfig") == 1 ;

		Log.e("NativeRadio", "---->> NativeRadio  isRdsEnable: " + rdsEnabled + "  isRdsTaEnable : " + taEnabled);

		fmSens = prefs.getInt(2, SystemUtil.getIntProperty("ro.fyt.fmsens", defaultFmSens));
		amSens = prefs.getInt(2, SystemUtil.getIntProperty("ro.fyt.amsens", defaultAmSens));
		freq = prefs.getInt(5 + (area * 100) + (band * 10), 8750);
		channelId = prefs.getInt(6, 65536);
		ptyIndex = prefs.getInt(8, 0);

		// Clients get the UI band value, e.g. band 1 is reported as 65536.
		RadioCommands.setBand(getBandIndex(band));
	}

	/**
	 * Returns true at once if already open. The radio is muted for the whole open, with pauses
	 * around openDev. On success it restores stations, settings and client state; powered and the
	 * track mode mirror the result in either case, and the mute is always lifted.
	 */
	public boolean openRadio() {
		if (STATE_CLOSED != state) {
			return true;
		}

		if (rdsChars == null)
		{
			loadRdsTable();
		}

		SoundManager.applyMuteAndRefresh(4096, true);
		SystemUtil.sleep(200);

		boolean ret = fmNative.openDev(freq);
		SystemUtil.sleep(100);
		Log.e("NativeRadio", "---->> OpenDev result: " + ret + "  isRdsEnable: " + rdsEnabled);

		if (ret)
		{
			Log.e("NativeRadio", "---->> isRdsSupport: " + rdsSupported + " isAreaSupport: " + areaSupported + " isAmSupport: " + amSupported);

			String fmSensRange = SystemUtil.getStringProperty("persist.fyt.fm.default", "");
			if (!SystemUtil.isNullOrEmpty(fmSensRange)) {

				// Needs six space-separated numbers: FM default, min and max, then AM default, min
				// and max; fewer leaves the bounds unchanged.
				String[] parts = fmSensRange.split(" ");

				if (parts != null && parts.length >= 6)
				{


					defaultFmSens = Integer.parseInt(parts[0]);
					minFmSens = Integer.parseInt(parts[1]);
					maxFmSens = Integer.parseInt(parts[2]);

					defaultAmSens = Integer.parseInt(parts[3]);
					minAmSens = Integer.parseInt(parts[4]);
					maxAmSens = Integer.parseInt(parts[5]);
				}

			}

			channelIds = prefs.getSparseIntArray(10);

			if (channelIds != null && channelIds.size() > 0) {
				int count = channelIds.size();
				for (int i = 0; i < count; i += 1) {
					int staId = channelIds.keyAt(i);
					int freq = channelIds.valueAt(i);
					RadioStation station = new RadioStation(freq, 0);
					// FM keys lose their 65536 offset to give the index; AM keys are the index.
					station.index = isFmChannel(freq) ? staId - 65536 : staId;
					station.stationId = staId;
					storeStation(station);
				}

			}

			// Stations are restored before loadSettings so setArea finds a non-empty table and
			// keeps it when the area has not changed.
			countStations();
			loadSettings();

			// lastSetFreq 0 makes setFrequency below reach the hardware, and STATE_IDLE must be
			// set first because a direct tune needs it.
			lastSetFreq = 0;
			state = STATE_IDLE;

			RadioCommands.setFrequencyIndex(freq);
			RadioCommands.setRdsMode(rdsEnabled ? 1 : 0);
			RadioCommands.setSeekLevel(fmSens);
			RadioCommands.setSensitivity(amSens);
			RadioCommands.setPresetIndex(ptyIndex);
			RadioCommands.setStereoSwitch(stereoEnabled ? 1 : 0);
			RadioCommands.setAmSupport(amSupported ? 1 : 0);
			RadioCommands.setRegion(areaSupported ? 1 : 0);
			RadioCommands.setSearchMode(rdsAfEnabled ? 1 : 0);
			RadioCommands.setTaMode(taEnabled ? 1 : 0);
			RadioCommands.setRdsDisplay(rdsDisplay ? 1 : 0);
			setFrequency(freq);
			// Also starts the one-second forceMonoTask poll when stereo is on.
			setForceMono(stereoEnabled);
			RadioCommands.setChannelGroup(channelId);
		}
		powered = ret;
		RadioCommands.setTrackMode(powered ? 1 : 0);
		SoundManager.applyMuteAndRefresh(4096, false);

		return powered;
	}

	/**
	 * ensureReady runs while state is not yet closed, because every cancel method returns false
	 * once closed. Mute brackets closeDev, and state is closed before the mute lifts.
	 */
	public boolean closeRadio() {
		this.ensureReady();
		SoundManager.applyMuteAndRefresh(4096, true);
		SystemUtil.sleep(200);
		boolean result = fmNative.closeDev(0);
		state = STATE_CLOSED;
		SystemUtil.sleep(100);
		SoundManager.applyMuteAndRefresh(4096, false);
		Log.e("NativeRadio", "---->> closeRadio result: " + result);
		powered = false;
		RadioCommands.setTrackMode(0);

		return result;
	}

	/**
	 * The wanted state is accOn 1, a nonzero appFlag and currentAppId 1. If wanted but not powered
	 * it opens and retries every 800 ms until open succeeds; if powered but unwanted it closes.
	 */
	public final Runnable taCheckTask = new Runnable() {
		boolean enabled = false;
		int lastValue = -1;
		public void run() {
			enabled = DataState.accOn == 1 && DataState.appFlag != 0
					&& DataState.currentAppId == 1;

			handler.removeCallbacks(this);

			if (enabled && !powered) {
				openRadio();
				if (!powered) {
					handler.postDelayed(this, 800);
				}
			} else if (!enabled && powered) {
				closeRadio();
			}
		}

	};

	/**
	 * Registers taCheckTask with three ChannelTable sources, after dropping any pending run.
	 */
	@Override
	public void start()
	{
		handler.removeCallbacks(this.taCheckTask);

		ChannelTable.mainBus.register(this.taCheckTask, 0);
		ChannelTable.backBus.register(this.taCheckTask, 0);
		ChannelTable.channelA.register(this.taCheckTask, 1);
	}

	/**
	 * Unregisters before closing so taCheckTask cannot reopen the radio afterwards.
	 */
	@Override
	public void stop()
	{
		handler.removeCallbacks(taCheckTask);

		ChannelTable.mainBus.unregister(taCheckTask);
		ChannelTable.backBus.unregister(taCheckTask);
		ChannelTable.channelA.unregister(taCheckTask);

		this.closeRadio();
	}

	/**
	 * Sends area + 1 with native command 20. On reply 0, reads support flags, rebuilds ranges from
	 * nine ints (three per FmRange, in order first, second, emptyRange) and may rebuild the
	 * station table from defaults. In every case it stores the area, resets lastSetFreq and
	 * re-selects the active range.
	 */
	public void setArea(int area) {
		Log.e("NativeRadio", "-----------------radioArea  area: " + area);
		Bundle inBundle = new Bundle();
		inBundle.putInt("setradioarea", 1 + area);
		Bundle outBundle = new Bundle();
		if (fmNative.systemCtrl(20, inBundle, outBundle) == 0) {


			supportFlags = SystemUtil.getIntProperty("persist.fyt.fm.surport",
					supportFlags);
			rdsSupported = (supportFlags & 4) != 0;
			areaSupported =  (supportFlags & 8) != 0;
			amSupported = (supportFlags & 16) != 0;

			int[] rangeValues = outBundle.getIntArray("radiorangs");
			int[] channelValues = outBundle.getIntArray("defaultband");

			Log.e("NativeRadio", Arrays.toString(rangeValues));
			Log.e("NativeRadio", Arrays.toString(channelValues));

			if (rangeValues != null && rangeValues.length >= 9) {
				ranges.first = new FmRange(rangeValues[1], rangeValues[0], rangeValues[2]);
				ranges.second = new FmRange(rangeValues[4], rangeValues[3], rangeValues[5]);
				ranges.emptyRange = new FmRange(rangeValues[7], rangeValues[6], rangeValues[8]);
			}

			// The default table replaces stations only when the area changes or the table is
			// empty, and only if the native side sent at least 30 frequencies; sendInts(4, -1, -1)
			// clears the client list first.
			if (this.area != area || this.stations.size() <= 0)
			{
				channelIds.clear();
				stations.clear();
				RadioCommands.sendInts(4, -1, -1);
				if (channelValues != null && channelValues.length >= 30)
				{
					// AM presets follow the FM presets in the default list
					int index = 0;
					for (int i = 0; i < channelValues.length; i += 1)
					{
						RadioStation station = new RadioStation(channelValues[i], 0);
						// index records the position of the first AM frequency so AM ids restart
						// at 0: with 18 FM then 12 AM entries, FM takes 65536..65553 and AM 0..11.
						if (!isFmChannel(station.frequency) && index == 0)
						{
							index = i;
						}
						station.index = i - index;
						station.stationId = toUiIndex(station.index, isFmChannel(station.frequency));
						Log.e("NativeRadio", "---->>>  add Station : " + station);
						storeStation(station);
					}

					countStations();
					StationEvents.sink.refresh();
					saveChannels();
				}
			}
		}

		this.area = area;
		lastSetFreq = 0;

		prefs.putInt2(4, area);
		prefs.flushKey(4);
		RadioCommands.setArea(area);

		// With a valid emptyRange, FM covers emptyRange.min up to first.max with first's step;
		// otherwise first. AM uses second. Clients and the tuned frequency change only when the
		// range does.
		final FmRange r = isFmBand(band) ? (ranges.emptyRange.isValid() ? new FmRange(ranges.emptyRange.min, ranges.first.max, ranges.first.step) : ranges.first) : ranges.second;

		if (!r.equals(this.range))
		{
			range = r;
			RadioCommands.sendInts(16, r.min, r.max, r.step, r.count);
			freq = prefs.getInt(5 + (area * 100) + (band * 10), freq);
			setFrequency(freq);
		}

		Log.e("NativeRadio", "mRang : " + range + " oirt :" + ranges.emptyRange);
	}

	public boolean isPowered()
	{
		return powered;
	}

	/**
	 * Returns false only when closed: then the first cancel fails and short-circuits the rest.
	 * While open every cancel runs and returns true, and the TA task is parked instead of dropped:
	 * in sTaMode 1 it is cancelled, and after 150 ms stop() re-arms it for 20 s.
	 */
	public boolean ensureReady() {
		boolean result = !cancelScan() || !cancelSearch() || !cancelStationSeek() || !cancelPtySeek();

		if (!result)
		{
			boolean bTaEnable = taEnabled && (null != taSeekTask);

			if(bTaEnable)
			{
				if (TimeState.sTaMode == 1) {
					taSeekTask.cancel();
				}

				SystemUtil.sleep(150);

				taSeekTask.stop();
			}
			else
			{
				cancelTaSeek();
			}
		}

		return !result;
	}

	/**
	 * Anything up to 3 counts as FM, including 0 and negative values.
	 */
	public boolean isFmBand(int band)
	{
		return band <= 3;
	}

	/**
	 * Removing first collapses repeated requests into one queued unmute.
	 */
	public final void scheduleUnmute()
	{
		handler.removeCallbacks(unmuteTask);
		handler.postDelayed(unmuteTask, 0);
	}

	/**
	 * Disabling cancels the TA task in sTaMode 1, or only unposts it otherwise, and drops it.
	 * Enabling cancels other tasks, reuses the task if it is still enabled or creates a new TA
	 * seek (28) from freq, and posts it in 300 ms.
	 */
	public void updateTaTask(boolean isEnable)
	{
		Log.e("NativeRadio", "-------------->>> checkTaTask enable : " + isEnable);
		if ((!isEnable) && (null != taSeekTask))
		{
			if (TimeState.sTaMode == 1)
			{
				cancelTaSeek();
			}
			else
			{
				handler.removeCallbacks(taSeekTask);
			}

			taSeekTask = null;

			return;
		}

		if(isEnable)
		{

			this.ensureReady();

			Log.e("NativeRadio", "-------------->>> 01 checkTaTask enable : " + isEnable);

			if (null == taSeekTask || !taSeekTask.enabled)
			{
				taSeekTask = new SeekRunner(freq, 28);
			}

			taSeekTask.postSeek(300);

		}
	}

	/**
	 * Keeps taSeekTask, and SeekRunner.cancel leaves it enabled, so the same task can be posted
	 * again later.
	 */
	public boolean cancelTaSeek() {
		if (STATE_CLOSED == this.state) {

			return false;
		}

		if (null != this.taSeekTask) {
			handler.removeCallbacks(taSeekTask);
			taSeekTask.cancel();
			SystemUtil.sleep(150);
		}

		return true;
	}

	/**
	 * Queries the native side with no input; a missing key gives 0.
	 */
	public int readInt(int command, String Key) {
		return readInt3(command, Key, 0);
	}

	/**
	 * Returns the value under key, or defValue when the reply lacks it.
	 */
	public int readInt3(int command, String key, int defValue) {
		Bundle outBundle = new Bundle();
		fmNative.systemCtrl(command, null, outBundle);
		return outBundle.getInt(key, defValue);
	}

	/**
	 * Unsigned ints from the byte array, or an empty array when it is missing or empty.
	 */
	public int[] readBytes(int command, String Key) {
		final Bundle outBundle = new Bundle();
		fmNative.systemCtrl(command, null, outBundle);
		byte[] raw = outBundle.getByteArray(Key);
		int[] value = raw == null || raw.length <= 0 ? new int[0] : SystemUtil.bytesToUnsignedInts(raw);

		return value;
	}

	/**
	 * Returns false only when closed; otherwise true even if no search was pending. A running
	 * search is unposted, cancelled and dropped, then a 150 ms pause follows. The other cancel
	 * methods follow the same pattern.
	 */
	public boolean cancelSearch() {
		if (this.state == STATE_CLOSED) {
			return false;
		}

		if (null != this.searchTask) {
			handler.removeCallbacks(searchTask);
			this.searchTask.cancel();
			this.searchTask = null;
			SystemUtil.sleep(150);
		}

		return true;
	}

	public boolean cancelScan() {
		if (this.state == STATE_CLOSED) {
			return false;
		}

		if (null != this.scanTask) {
			handler.removeCallbacks(this.scanTask);
			this.scanTask.cancel();
			this.scanTask = null;
			SystemUtil.sleep(150);
		}

		return true;
	}

	public boolean cancelStationSeek() {
		if (this.state == STATE_CLOSED) {
			return false;
		}

		if (null != this.stationSeekTask) {
			handler.removeCallbacks(stationSeekTask);
			this.stationSeekTask.cancel();
			this.stationSeekTask = null;
			SystemUtil.sleep(150);
		}

		return true;
	}

	public boolean cancelPtySeek() {
		if (this.state == STATE_CLOSED) {
			return false;
		}

		if (null != this.ptySeekTask) {
			handler.removeCallbacks(ptySeekTask);
			this.ptySeekTask.cancel();
			this.ptySeekTask = null;
			SystemUtil.sleep(150);
		}

		return true;
	}


	/**
	 * scanStep 1 selects the default sensitivities; clients are told only on change.
	 */
	@Override
	public void setScanStep(int scanStep) {
		boolean sens = scanStep == 1;
		if (useDefaultSens != sens)
		{
			useDefaultSens = sens;
			RadioCommands.setAudioMode(useDefaultSens ? 1 : 0);
		}

	}

	/**
	 * Does nothing when closed. Persists a changed PTY and, when asked to seek with RDS on, parks
	 * the TA task and starts a PTY seek (29) after 300 ms if the PTY is above 0. Clients always
	 * get the final ptyIndex.
	 */
	public void setPtyId(int id, boolean isSeek) {
		Log.e("NativeRadio", "---->> setPtyId ptyIndex = " + ptyIndex + " to pty = " + id + "  mState: " + this.state);
		if (this.state == STATE_CLOSED) {
			return;
		}
		// The native PTY value is only logged; ptyIndex is taken from id.
		int value = readInt3(22,  "PTYconfig", ptyIndex);

		Log.e("NativeRadio", "---->> setPtyId ptyIndex = " + ptyIndex + " to pty = " + id + "  value: " + value);
		if (ptyIndex != id) {
			ptyIndex = id;
			ptyEnabled = id > 0;
			prefs.putInt2(8, id);
		}

		Log.e("NativeRadio", "setPtyId ptyIndex = " + ptyIndex + " to pty = " + id + "  toSeek: " + isSeek + " isRdsPtyEnable :" + ptyEnabled);
		if (isSeek && rdsEnabled)
		{
			this.ensureReady();
			if (taEnabled) {
				if (null != taSeekTask) {
					taSeekTask.stop();
				}
			}

			if (rdsEnabled && ptyEnabled) {
				ptySeekTask = new SeekRunner(freq, 29);
				ptySeekTask.postSeek(300);
			}

		}

		RadioCommands.setPresetIndex(ptyIndex);
	}

	/**
	 * Maps the UI value to the local band: 0..1 become 4..5, 65536..65538 become 1..3, anything
	 * else 1; e.g. 65537 gives 2 and 1 gives 5. On change it persists the band, selects the band's
	 * first channel id and switches the range, tuning the stored frequency or range.min.
	 */
	public void setBand(int value) {

		int tempIndex = 0;
		if(value >= 0 && value < 2) {
			tempIndex = value + 0 + 4;
		}else if(value >= 65536 && value < 65539){
			tempIndex = value - 65536 + 1;
		} else {
			tempIndex = 1;
		}

		Log.e("NativeRadio", "---->> band2Local mBand = " + band +" to localBand = " + tempIndex +" to UI value: " + value);

		if (tempIndex != band) {
			band = tempIndex;
			prefs.putInt2(3, band);
			prefs.flushKey(3);
			setChannelId(isFmBand(band) ? 65536 : 0);
			RadioCommands.setBand(value);

			final FmRange r;
			if (isFmBand(band))
			{
				r = ranges.emptyRange.isValid() ? new FmRange(ranges.emptyRange.min, ranges.first.max, ranges.first.step) : ranges.first;
			} else {
				r = ranges.second;
			}
			if (!r.equals(this.range)) {
				range = r;
				RadioCommands.sendInts(16, r.min, r.max, r.step, r.count);
				freq = prefs.getInt(5 + (area * 100) + (band * 10), range.min);
				setFrequency(freq);
			}
		}

	}

	/**
	 * Parses the raw JSON resource with Gson; any exception leaves rdsChars as it was, and the
	 * stream is always closed. Each loaded table is prepared through load().
	 */
	public final void loadRdsTable() {
		InputStream rs =  null;
		try {
			rs = App.getInstance().getResources().openRawResource(com.valdetra.ms.R.raw.rds_chars_table);
			BufferedReader reader = new BufferedReader(new InputStreamReader(rs));
			rdsChars = new Gson().fromJson(reader, RdsTextChars.class);
		}
		catch (Exception e)
		{
			// a missing or broken table leaves rdsChars unset
		}
		finally
		{
			try {
				if (rs != null)
				{
					rs.close();
				}
			}catch (Exception se)
			{

			}

		}

		if (rdsChars != null)
		{
			Log.e("NativeRadio", "---->> RdsTextChars size : " + rdsChars.tables.size());
			for (RdsTextChars.CharTable table: rdsChars.tables) {
				table.load();
				Log.e("NativeRadio", "---->> RdsTextChar : " + table);
			}
		}
		else {
			Log.e("NativeRadio", "---->> RdsTextChars is NULL ");
		}
	}

	/**
	 * Full-band auto-scan task; its own freq and band shadow the controller's fields, which are
	 * reached through RadioController.this.
	 */
	public class SearchRunner extends RadioTask {
		public int band = 1;
		public boolean enabled = true;
		public int cmdId = -1;
		public float freq;

		@Override
		public void run() {
			if (!enabled) {
				return;
			}

			// FM start frequencies are divided by 10 for autoScan, e.g. 8750 becomes 875.
			int toFreq = (int) (isFmBand(band) ? freq / 10 : freq);
			RadioCommands.setAutoScan(1);

			boolean result = autoScan(band, toFreq);
			Log.e("NativeRadio",
					"-------------------->>>>  SearchRunner start: " + toFreq + " result: " + result);
			// Success selects the band's first channel; failure retunes the current frequency.
			if (result) {
				setChannelIndex(isFmBand(band) ? 65536 : 0);
			} else {
				setFrequency(RadioController.this.freq);
			}

		}

		public SearchRunner(int band, float freq) {
			super();
			this.band = band;
			this.freq = freq;
		}

		/**
		 * Unposts the task and disables it for good. If a native operation is running it stops the
		 * scan and resets STATE_IDLE, which makes autoScan discard its result. Returns true only
		 * when something was stopped.
		 */
		public boolean cancel() {

			if (state == RadioController.STATE_CLOSED) {
				return false;
			}

			handler.removeCallbacks(this);
			enabled = false;

			Log.e("NativeRadio", "-------------- remove SearchRunner : " + this + " mState : " + RadioController.this.state);

			if (state != STATE_IDLE) {
				fmNative.opStopScan();
				Log.e("NativeRadio", "-------------- opStopScan SearchRunner : " + this);
				state = STATE_IDLE;
				RadioCommands.setAutoScan(0);
				return true;
			}

			return false;
		}

	}

	/**
	 * Steps through the current band's stations every 3 s, starting after channelId, wrapping at
	 * the end and stopping on return to the starting channel. With fmCount 3 and channelId 65537
	 * it visits 65538, 65536, then 65537 and cancels. id and fm are fixed when the task is built.
	 */
	public class ScanRunner extends RadioTask {
		public int id = channelId;
		public boolean fm = false;

		@Override
		public void run() {
			if (state != STATE_SCANNING)
			{
				state = STATE_SCANNING;
			}

			RadioCommands.setScanState(1);
			handler.removeCallbacks(this);

			if (fm) {
				if (id >= 65536 && id < fmCount + 65536 - 1) {
					id += 1;
				} else {
					id = 65536;
				}
			} else {
				if (id >= 0 && id < amCount + 0 - 1) {
					id += 1;
				} else {
					id = 0;
				}
			}

			RadioStation station = stations.get(id);
			Log.e("NativeRadio", "Scan Channel nextId : " + id + " station: " + station);
			if (station != null) {

				// searching is true while scanning, so tuneTo neither cancels this task nor needs
				// STATE_IDLE.
				tuneTo(station.frequency, false,
						state == STATE_SCANNING, true);
				RadioCommands.setChannelGroup(station.stationId);
			}

			// channelId is not changed during the scan, so this detects a full lap.
			if (id == channelId) {
				cancel();
			} else if (state == STATE_SCANNING) {
				handler.postDelayed(this, 3000);
			}

		}

		/**
		 * Always unposts. While open it clears the client scan flag; if still scanning it commits
		 * the station being previewed as the channel and returns to idle.
		 */
		public boolean cancel() {
			Log.e("NativeRadio", "Scan Channel stop!! mState : " + RadioController.this.state);
			handler.removeCallbacks(this);
			if (state == STATE_CLOSED) {
				return false;
			}
			RadioCommands.setScanState(0);
			if (state != STATE_IDLE) {
				setChannelId(id);
				state = STATE_IDLE;
				return true;
			}

			return false;
		}

		public ScanRunner() {
			super();
			fm = RadioController.this.isFmBand(band);
		}
	}

	/**
	 * One-shot seek through findStation; cmdId 6 is a direction seek, 28 the TA task and 29 the
	 * PTY task. It runs only while enabled and currentAppId is 1.
	 */
	public class SeekRunner extends SearchRunner {
		public Boolean up = null;

		@Override
		public void run() {
			if (enabled == false) {
				return;
			}

			if (DataState.currentAppId !=  1) {
				return;
			}

			int current = RadioController.this.freq;
			// FM values above 5000 become the float the native seek takes: 8750 gives (87500 + 2)
			// / 1000 = 87.502; AM values pass unchanged.
			float startFreq = current > 5000 ? (current * 10 + 2) / 1000.0f : current;

			handler.removeCallbacks(this);

			// A TA or PTY task whose feature was switched off just retunes the current frequency.
			if ((cmdId == 28 && !taEnabled)
					|| (cmdId == 29 && (!ptyEnabled))) {
				setFrequency(RadioController.this.freq);
				return;
			}

			Log.e("NativeRadio", "---->> SeekStationRunner startFreq : " + freq +" cmdid : " + cmdId + "  task:" + this);

			float[] stations = findStation(RadioController.this.band, startFreq, up, cmdId);

			Log.e("NativeRadio", "---->> findStation stations : " + (stations == null ? "NULL" : stations.length) + " isEnable: " + enabled + " ptySeekRunner: " + RadioController.this.ptySeekTask);

			if (SystemUtil.hasIndex(stations, 0)) {
				// Results below 2000 are given in MHz
				int freq = (int) (stations[0] < 2000 ? stations[0] * 100 : stations[0]);
				Log.e("NativeRadio", "---->> findStation findStation : " + freq);
				setFrequency(freq);
				// After a non-TA hit with TA on, this task disables itself and the TA task
				// (created if absent) is re-armed for 20 s.
				boolean bIsNeetContinue = cmdId != 28 && taEnabled;
				if (bIsNeetContinue) {
					enabled = false;
					if(null == taSeekTask)
					{
						taSeekTask = new SeekRunner(RadioController.this.freq, 28);
					}

					taSeekTask.postSeek(20000);
				}
			} else {
				if (enabled == false) {
					return;
				}

				// Retunes the current frequency when no other kind of seek is pending: a PTY seek
				// without a station seek, a station seek without a PTY seek, or TA without either.
				boolean ptyDone = cmdId == 29 && stationSeekTask == null;
				boolean seekDone = cmdId == 6 && ptySeekTask == null;
				boolean taDone = cmdId == 28 && null == ptySeekTask && null == stationSeekTask;

				if (ptyDone || seekDone || taDone)
				{
					setFrequency(RadioController.this.freq);
				}

				boolean rdsEnable = DataState.currentAppId == 1;
				boolean bIsReset = rdsEnable && (taEnabled) && (cmdId == 28);

				// A TA miss re-arms TA: the current TA task reposts itself for 20 s; any other
				// task disables itself and a new TA task takes the slot.
				if(bIsReset)
				{
					if(RadioController.this.taSeekTask == this)
					{
						this.stop();
					}
					else
					{
						enabled = false;
						taSeekTask = new SeekRunner(RadioController.this.freq, 28);
						taSeekTask.postSeek(20000);
					}
				}

			}
		}

		public SeekRunner(float startFreq, boolean up) {
			this(startFreq, Boolean.valueOf(up), 6);
		}

		public SeekRunner(float startFreq, int cmd) {
			this(startFreq, null, cmd);
		}

		/**
		 * The band is captured at construction through SearchRunner.
		 */
		public SeekRunner(float startFreq, Boolean up, int cmd) {
			super(RadioController.this.band, startFreq);
			this.up = up;
			cmdId = cmd;
		}

		/**
		 * Unlike SearchRunner.cancel it leaves enabled true, so a cancelled task can be posted
		 * again; it stops the native scan and resets STATE_IDLE only if an operation is running.
		 */
		@Override
		public boolean cancel() {

			if (state == STATE_CLOSED) {
				return false;
			}

			handler.removeCallbacks(this);
			Log.e("NativeRadio", "-------------- remove SeekStationRunner : " + this + " cmdId: " + cmdId + " mState : " + RadioController.this.state);
			if (state != STATE_IDLE) {
				fmNative.opStopScan();
				Log.e("NativeRadio", "-------------- opStopScan SeekStationRunner : " + this + " cmdId: " + cmdId);
				state = STATE_IDLE;

				return true;
			}

			return false;

		}

		/**
		 * Re-arms the task 20 s from now.
		 */
		public void stop() {
			handler.removeCallbacks(this);
			postSeek(20000);
		}

		public void postSeek(long delay) {


			Log.e("NativeRadio", "---->> Seek Task:" + this + " id: : " + cmdId + " isEnable:" + enabled + " delay time: " + delay);

			handler.postDelayed(this, delay);

		}

	}

	public abstract class RadioTask implements Runnable {
	}

	/**
	 * Selects a matching station from channelId onward, then tunes with save set.
	 */
	public void setFrequency(int freq) {
		selectFrequency(freq, false);
	}

	/**
	 * Moves to the previous channel id, then tunes that station.
	 */
	@Override
	public void setFrequencyUp() {
		setChannelId(prevChannelId());
		setChannelIndex(channelId);
	}

	@Override
	public void stopSearch() {
		// Moves to the next channel id, then tunes that station.
		setChannelId(nextChannelId());
		setChannelIndex(channelId);
	}

	/**
	 * While a station seek is searching, a press only cancels it. Otherwise, once every other task
	 * is cancelled, it posts a seek with up false after 200 ms.
	 */
	@Override
	public void tuneUp() {
		if (stationSeekTask != null && state == STATE_SEARCHING) {
			handler.removeCallbacks(stationSeekTask);
			stationSeekTask.cancel();
			SystemUtil.sleep(150);
			stationSeekTask = null;
			return;
		}

		if (cancelScan() && cancelSearch() && cancelPtySeek() && cancelTaSeek()) {
			stationSeekTask = new SeekRunner(freq, false);
			stationSeekTask.postSeek(200);
		}
	}

	@Override
	public void tuneDown() {
		// Same as tuneUp but posts a seek with up true.
		if (stationSeekTask != null && state == STATE_SEARCHING) {
			handler.removeCallbacks(stationSeekTask);
			stationSeekTask.cancel();
			SystemUtil.sleep(150);
			stationSeekTask = null;
			return;
		}

		if (cancelScan() && cancelSearch() && cancelPtySeek() && cancelTaSeek()) {
			stationSeekTask = new SeekRunner(freq, true);
			stationSeekTask.postSeek(200);
		}
	}

	/**
	 * Manual step up. Inside a valid emptyRange it steps within it and jumps to FM_FIVE.min from
	 * its top. Otherwise it wraps from range.max to range.min, e.g. with min 8750, max 10800 and
	 * step 5, 8750 gives 8755 and 10800 gives 8750.
	 */
	@Override
	public void seekUp() {
		if (ensureReady() == false)
		{
			return;

		}

		final int newFreq;
		if (isFmBand(band) && ranges.emptyRange
				.isValid() && ranges.emptyRange.inRange(freq))
		{
			newFreq = freq >= ranges.emptyRange.max ? FmRange.FM_FIVE.min
					: Math.max(ranges.emptyRange.min, Math.min(ranges.emptyRange.max, freq + ranges.emptyRange.step));
		} else
		{
			newFreq = freq >= range.max ? range.min
					: Math.max(range.min, Math.min(range.max, freq + range.step));
		}

		setFrequency(newFreq);
	}

	/**
	 * Manual step down, mirroring seekUp: inside emptyRange it steps down and wraps from its
	 * bottom to FM_FIVE.max.
	 */
	@Override
	public void seekDown() {

		if (!this.ensureReady()) {
			return;
		}

		int newFreq;
		if (isFmBand(band) && ranges.emptyRange.isValid() && ranges.emptyRange.inRange(freq))
		{
			newFreq = freq <= ranges.emptyRange.min ? FmRange.FM_FIVE.max
					: Math.max(ranges.emptyRange.min, Math.min(ranges.emptyRange.max, freq - ranges.emptyRange.step));
		} else
		{
			newFreq = freq <= range.min ? range.max
					: Math.min(range.max, Math.max(range.min, freq - range.step));
			// If the step leaves FM_US_10 while an emptyRange is valid, it jumps to
			// emptyRange.max, so stepping down crosses into the lower segment.
			if (isFmBand(band) && ranges.emptyRange.isValid() && !FmRange.FM_US_10.inRange(newFreq))
			{
				newFreq = ranges.emptyRange.max;
			}
		}

		setFrequency(newFreq);
	}

	/**
	 * Needs the radio open; the argument is applied as the area, 0..4, only when it differs.
	 */
	@Override
	public void setRdsEnabled(int area) {
		if (!ensureReady())
		{
			return;
		}

		if(area >= 0 && area <= 4)
		{
			if (this.area != area)
			{
				setArea(area);
			}
		}
	}

	/**
	 * Sends rdsonoff with command 21, then reads the real state back through isRdsEnabled before
	 * reporting it.
	 */
	@Override
	public void setRdsEnabledState(int value) {
		if (!ensureReady())
		{
			return;
		}

		boolean enabled = value == 1;
		sendConfig(21, "rdsonoff", enabled ? 1 : 0);
		boolean rdsOnOff = isRdsEnabled();
		if (rdsEnabled != rdsOnOff)
		{
			rdsEnabled = rdsOnOff;
		}

		RadioCommands.setRdsMode(rdsEnabled ? 1 : 0);
	}

	/**
	 * The native value decides; if the reply lacks it (-1), the system property reading on
	 * decides.
	 */
	public boolean isRdsEnabled()
	{
		int ret = readInt3(22, "rdsonoff", -1);
		Log.e("NativeRadio", "------------------>>>  getRdsEnable  ret: " + ret);
		if (ret == -1)
		{
			String rdsEnableProp = SystemUtil.getStringProperty("persist.fyt.fm.rdsstate", "");
			return  SystemUtil.equalsNonNull("on", rdsEnableProp);
		}
		else
		{
			return ret == 1;
		}
	}

	/**
	 * FM only: a forced mono reports 0, otherwise 1 when monostero reads 1, else 2.
	 */
	public void updateForceMono() {
		if (isFmBand(band))
		{
			final int mode;
			if (readInt(19, "isforcemono") == 0)
			{
				mode = readInt(9, "monostero") == 1 ? 1 : 2;
			} else
			{
				mode = 0;
			}
			RadioCommands.setStereoSwitch(mode);
		}

	}

	/**
	 * Cancels tasks, clears every preference, turns the RDS/TA/PTY/stereo flags off and empties
	 * the station table and client list. loadSettings then reloads defaults, and the empty table
	 * makes setArea rebuild the defaults, before full client state is republished.
	 */
	@Override
	public void reset() {
		ensureReady();
		prefs.clearAll();
		lastSetFreq = 0;
		stereoEnabled = false;
		rdsEnabled = false;
		rdsAfEnabled = false;
		taEnabled = false;
		this.ptyEnabled = false;
		rdsTextOn = false;
		rdsDisplay = false;
		stations.clear();
		channelIds.clear();
		RadioCommands.sendInts(4, -1, -1);
		loadSettings();
		if (rdsSupported)
		{
			setRdsEnabledState(rdsEnabled ? 1 : 0);
		}
		setScanStep(1);
		RadioCommands.setRdsMode(rdsEnabled ? 1 : 0);
		RadioCommands.setSeekLevel(fmSens);
		RadioCommands.setSensitivity(amSens);
		RadioCommands.setPresetIndex(ptyIndex);
		RadioCommands.setStereoSwitch(stereoEnabled ? 1 : 0);
		RadioCommands.setAmSupport(amSupported ? 1 : 0);
		RadioCommands.setRegion(areaSupported ? 1 : 0);
		RadioCommands.setSearchMode(rdsAfEnabled ? 1 : 0);
		RadioCommands.setTaMode(taEnabled ? 1 : 0);
		RadioCommands.setRdsDisplay(rdsDisplay ? 1 : 0);
		setFrequency(freq);
		RadioCommands.setChannelGroup(channelId);
	}

	/**
	 * Sends one int under the given key and returns the native status, where setPtyIndex treats 0
	 * as success.
	 */
	public int sendConfig(int command, String format, int value) {
		Bundle inBundle = new Bundle();
		inBundle.putInt(format, value);
		Bundle outBundle = null;
		return fmNative.systemCtrl(command, inBundle, outBundle);
	}

	/**
	 * Mode 1 adjusts FM, mode 0 AM. A preset inside min..max is taken directly, with FM 0 raised
	 * to 1 unless boosted; -1 steps up and -2 steps down, clamped, e.g. fmSens 10 gives 11 or 9.
	 * For FM the range test comes first, so -1 and -2 act as steps only outside min..max; for AM
	 * the steps are tested first.
	 */
	@Override
	public void setPresetAt(int mode, int preset) {
		int value = 0;
		switch (mode){
			case 1:
			{
				if (preset >= minFmSens && preset <= maxFmSens) {
					value = Math.min(maxFmSens,
							Math.max(!this.sensBoost && preset == 0
									? 1
									: preset, minFmSens));
				}
				else if (preset == -1) {
					value = Math.max(
							!this.sensBoost && minFmSens == 0
									? 1
									: minFmSens,
							Math.min(this.fmSens + 1, maxFmSens));
				}
				else if(preset == -2)
				{
					final int tempValue = !this.sensBoost && minFmSens == 0
							? 1
							: minFmSens;
					value = Math.min(maxFmSens, Math.max(this.fmSens - 1, tempValue));
				}

				Log.e("NativeRadio", "------------FM mFmSens : " + this.fmSens + " to value: " + value);
				if (value != this.fmSens)
				{
					this.fmSens = value;
					RadioCommands.setSeekLevel(this.fmSens);
				}
				break;
			}

			case 0:
			{
				if (preset == -1) {
					value = Math.max(minAmSens, Math.min(this.amSens + 1, maxAmSens));
				}
				else if (preset == -2)
				{
					value = Math.min(maxAmSens, Math.max(this.amSens - 1, minAmSens));
				}
				else if (preset >= minAmSens && preset <= maxAmSens)
				{
					value = preset;
				}

				Log.e("NativeRadio", "------------AM mAmSens : " + this.amSens + " to value: " + value);
				if (value != this.amSens)
				{
					this.amSens = value;
					RadioCommands.setSensitivity(amSens);
				}

				break;
			}

		}
	}

	/**
	 * AM sensitivity used by scanBand.
	 */
	public int getDefaultSens()
	{
		return useDefaultSens ? defaultAmSens : amSens;
	}

	/**
	 * e.g. the default 10 with the boost on gives 20.
	 */
	public int getSensitivity() {
		return (useDefaultSens ? defaultFmSens : fmSens) + (sensBoost ? 10 : 0);
	}

	public void updateRds() {
		RadioCommands.setStationName(readRdsText());
	}

	/**
	 * Native command 31; the Text bytes are decoded with the table named by FmService.rdsTable,
	 * with ascii as the charset fallback. A non-zero status or any exception gives an empty
	 * string.
	 */
	public String readRdsText() {

		Bundle inBundle = new Bundle();
		Bundle outBundle = new Bundle();
		int ret = fmNative.systemCtrl(31, inBundle, outBundle);
		String result = "";
		if (ret == 0) {
			outBundle.getInt("TextSize");
			try {
				byte[] bytes = outBundle.getByteArray("Text");
				if (bytes != null) {
					int[] chars = SystemUtil.bytesToUnsignedInts(bytes);
					result = decodeRdsText(chars, FmService.rdsTable, "ascii");
				}

			}
			catch (Exception e)
			{
				// undecodable text is reported as empty
			}

		}

		Log.e("NativeRadio", "------------>>> RdsText : " + result);

		return result;
	}

	/**
	 * With no chars or no table name, the raw bytes are decoded with the origin charset, and an
	 * error gives an empty string. Otherwise each code becomes two upper-case hex digits, e.g. 65
	 * gives 41, and is translated by the table whose name matches; no match gives an empty string.
	 */
	public String decodeRdsText(int[]chars, String name, String origin)
	{

		if (!SystemUtil.hasIndex(chars, 0) || SystemUtil.isNullOrEmpty(name))
		{
			String decodeText = "";
			try
			{
				byte[] bytes = SystemUtil.toBytes(chars);
				decodeText = new String(bytes, origin);

			}
			catch (Exception e)
			{
				decodeText = "";
			}

			return decodeText;

		} else
		{
			StringBuffer buffer = new StringBuffer();
			RdsTextChars.CharTable model = null;

			for (RdsTextChars.CharTable table: rdsChars.tables) {
				if (SystemUtil.equalsNonNull(table.table, name))
				{
					model = table;
					break;
				}
			}

			if( model != null)
			{
				for (int i = 0; i < chars.length; i++)
				{
					buffer.append(model.translate(String.format("%02X", chars[i])));
				}
			}

			return buffer.toString();
		}

	}

	/**
	 * Shows PS text with a PS: prefix only for RDS on, an FM band and non-empty text; otherwise
	 * clears it.
	 */
	public void updatePsText(String psText) {
		boolean enable = rdsEnabled && isFmBand(band) && !SystemUtil.isNullOrEmpty(psText);
		RadioCommands.setDisplayText(enable ? "PS:" + psText : "");
	}

	@Override
	public void setChannelIndex(int index) {
		Log.e("NativeRadio", "selectChannel----->>> mState : " + RadioController.this.state);
		if (!this.ensureReady())
		{
			return;
		}

		int newIndex = index;
		// FM channels may come as 1-based local numbers
		if ((isFmBand(band)) && newIndex < 65536) {
			// e.g. channel 3 becomes index 2 and id 65538; AM ids are used as they are.
			newIndex  -= 1;
			newIndex = toUiIndex(newIndex, true);
		}

		RadioStation station = stations.get(newIndex, null);
		Log.e("NativeRadio", "selectChannel stationId : " + newIndex + " station: " + station);
		// An unknown id changes nothing.
		if (station != null)
		{
			setFrequency(station.frequency);
			Log.e("NativeRadio", "-------------------->>>station:  station.id: " + station.stationId);
			setChannelId(station.stationId);
		}
	}

	/**
	 * Stores the current frequency under the current channel id with strength 0, copying the
	 * existing station when there is one. It does not call saveChannels itself.
	 */
	@Override
	public void save() {
		if (!this.ensureReady())
		{
			return;
		}
		RadioStation current = stations.get(channelId, null);
		RadioStation newStation = current == null ? new RadioStation(freq, 0) : new RadioStation(current);
		newStation.stationId = channelId;
		newStation.frequency = freq;
		newStation.strength = 0;
		Log.e("NativeRadio", "----------------->>> save station : " + newStation);
		storeStation(newStation);
	}

	/**
	 * Forwards to setPtyIndex only when RDS is supported and enabled.
	 */
	@Override
	public void setDxMode(int mode) {
		if (!this.ensureReady()) {
			return;
		}

		if (rdsSupported && rdsEnabled) {

			setPtyIndex(mode);
		}
	}

	/**
	 * Mode 1 asks for TA on, 2 flips the current state and 0 (or any other mode) off; command 23
	 * is sent only on change. taEnabled itself is set by setTaEnabled.
	 */
	@Override
	public void setTrackingFlag(int mode) {
		if (!rdsSupported || !rdsEnabled)
		{
			return;
		}

		int value = 0;
		switch(mode)
		{
			case 1:
				value = 1;
				break;
			case 2:
				value = taEnabled ? 0 : 1;
				break;
			case 0:
				value = 0;
				break;
		}

		Log.e("NativeRadio", "-------------->>> rdsTaEnable toVar : " + value);

		if (value != (taEnabled ? 1 : 0))
		{

			sendConfig(23, "configdata", value);
		}
	}

	/**
	 * Acts as a toggle: a pending search is cancelled; otherwise, once the other tasks are
	 * cancelled, a full search from range.min starts in 300 ms on band 1 or 4.
	 */
	@Override
	public void setScan(int mode) {
		if (searchTask != null)
		{
			cancelSearch();
			return;
		}

		if (cancelScan() && cancelTaSeek() && cancelStationSeek() && cancelPtySeek()) {
			Log.e("NativeRadio", "----------------->>> search");
			searchTask = new SearchRunner(isFmBand(band) ? 1 : 4, range.min);
			handler.postDelayed(searchTask, 300);
		}
	}

	/**
	 * Toggles the preview scan the same way, after the other tasks are cancelled.
	 */
	@Override
	public void setScan2() {
		if (state == STATE_CLOSED)
		{
			return;
		}

		if (scanTask != null)
		{
			cancelScan();
			return;
		}

		if (cancelTaSeek() && cancelSearch() && cancelStationSeek() && cancelPtySeek()) {
			Log.e("NativeRadio", "----------------->>> scan");
			scanTask = new ScanRunner();
			handler.postDelayed(scanTask, 300);
		}
	}

	@Override
	public void setLoc(int mode) {

	}

	/**
	 * 1 and 0 pass true and false to setForceMono; 2 passes the negation of stereoEnabled.
	 */
	@Override
	public void setStereo(int mode) {
		Log.e("NativeRadio", "---->> stero: to value: " + mode);
		switch (mode)
		{
			case 1:
				setForceMono(true);
				break;
			case 0:
			{
				setForceMono(false);
				break;
			}
			case 2:
				setForceMono(!stereoEnabled);
				break;
		}

	}

	/**
	 * Modes 3 and 1 take an absolute frequency inside range. Mode 0 takes a step number from 0 to
	 * count, e.g. min 8750, step 10 and value 5 tune 8800.
	 */
	@Override
	public void setRegionRange(int mode, int value)
	{
		switch (mode)
		{
			case 3:
				if (value >= range.min && value <= range.max)
				{
					setFrequency(value);
				}
				break;
			case 1:
				if (value >= range.min && value <= range.max)
				{
					setFrequency(value);
				}
				break;
			case 0:
				if (value >= 0 && value <= range.count)
				{
					setFrequency(range.min + value * range.step);
				}
				break;
		}
	}

	/**
	 * Compares mono with (isforcemono == 0) and writes forcemono only when they differ, then
	 * re-reads the same test into stereoEnabled, so the return reflects what the native side
	 * applied. When true, the one-second poll restarts after 100 ms; otherwise clients get switch
	 * 0 and the poll stays cancelled.
	 */
	public boolean setForceMono(boolean mono) {
		boolean currentMono = (readInt3(19, "isforcemono", 0) == 0);
		if (currentMono != mono) {
			sendConfig(10, "forcemono", !mono ? 1 : 0);
		}

		stereoEnabled = (readInt3(19, "isforcemono", 0) == 0);

		handler.removeCallbacks(forceMonoTask);
		if (stereoEnabled) {
			handler.postDelayed(forceMonoTask, 100);
		} else {
			RadioCommands.setStereoSwitch(0);
		}

		return this.stereoEnabled;
	}

	/**
	 * Reposts itself every second even after close, skipping only the native query while closed.
	 */
	public final Runnable forceMonoTask = new Runnable() {
		public void run() {
			if (state != STATE_CLOSED) {
				updateForceMono();
			}
			if (handler != null) {
				handler.removeCallbacks(this);
				handler.postDelayed(this, 1000);
			}

		}


	};

	/**
	 * With RDS active, sends AF on/off with command 24 only when it differs from the native
	 * AFconfig, updating the flag and clients first.
	 */
	@Override
	public void setPresetMode(int mode) {
		if (rdsSupported && rdsEnabled)
		{
			final int value = mode == 1 ? 1 : 0;
			final int missing = readInt(26,  "AFconfig");
			Log.e("NativeRadio", "---->> rdsAfEnable: to value: " + mode + " toVar: " + value + " state: " + missing);
			if (value != missing)
			{
				RadioCommands.setSearchMode(value);

				rdsAfEnabled = value == 1;
				sendConfig(24, "configdata", value);
			}
		}
	}

	/**
	 * Stores the current frequency under the given id and persists the table at once.
	 */
	@Override
	public void setAmEnabled(int id)
	{
		if (!this.ensureReady())
		{
			return;
		}

		RadioStation item = new RadioStation(freq, 0);
		item.stationId = id;
		storeStation(item);
		saveChannels();
	}

	/**
	 * Writes channelIds under key 10 and flushes it.
	 */
	public void saveChannels()
	{
		prefs.putSparseIntArray(10, channelIds);
		prefs.flushKey(10);
	}

	/**
	 * Negative levels pick a band and recurse with its UI value: -2 always selects band 4, -3 band
	 * 1, and -1 and -4 toggle between 1 and 4, e.g. band 2 with -4 gives 0 and thus band 4. Other
	 * levels go to setBand; each call repeats ensureReady.
	 */
	@Override
	public void setTuneLevel(int level) {
		if (!this.ensureReady())
		{
			return;
		}

		Log.e("NativeRadio", "---->> band value: " + level);

		final int current = band;

		switch (level) {
			case -1:
				setTuneLevel(-4);
				break;
			case -2:
			{
				final int band = (current != 4 ? 4 : current);
				setTuneLevel(getBandIndex(band));
				break;
			}
			case -3:
			{
				final int band = (current != 1 ? 1 : current);
				setTuneLevel(getBandIndex(band));
				break;
			}
			case -4:
				setTuneLevel(getBandIndex(current < 4 ? 4 : 1));
				break;
			default:
			{
				setBand(level);
				break;
			}

		}
	}

	/**
	 * Bands 1..3 map to 65536..65538, 4..5 to 0..1, and anything else to 65536.
	 */
	public int getBandIndex(int band)
	{
		int index = 65536;
		if (band >= 1 && band <= 3)
		{
			index = (65536 + (band - 1));
		}
		else if (band >= 4 && band <= 5)
		{
			index = (band + 0  - 4);
		}
		return index;
	}

	/**
	 * Calls updateTaTask even when nothing changed, so enabling again re-arms the TA task.
	 */
	public void setTaEnabled(int value)
	{
		boolean enable = value == 1;
		if (taEnabled != enable)
		{
			taEnabled = enable;
		}

		updateTaTask(taEnabled);
		RadioCommands.setTaMode(taEnabled ? 1 : 0);
	}

	/**
	 * Acts only on a change while RDS and TA are on. State 0 drops the TA task when idle outside
	 * sTaMode 1, and in sTaMode 0 re-arms it for 20 s; state 1 only unposts it. The value is
	 * always forwarded to clients.
	 */
	public void setTaState(int value)
	{
		if (taState != value)
		{
			taState = value;

			if (rdsEnabled && taEnabled)
			{
				Log.e("NativeRadio", "-------------->>> setTaState state : " + value);
				if (taState == 0)
				{
					if(state == STATE_IDLE && TimeState.sTaMode != 1)
					{
						cancelTaSeek();
						taSeekTask = null;
					}

					if(TimeState.sTaMode == 0)
					{
						Log.e("NativeRadio", "-------------->>> 00 setTaState state : " + value);
						if (null == taSeekTask || !taSeekTask.enabled)
						{
							taSeekTask = new SeekRunner(freq, 28);
						}

						taSeekTask.postSeek(20000);
					}
				} else if (taState == 1)
				{
					if(taSeekTask != null)
					{
						handler.removeCallbacks(taSeekTask);
					}

				}
			}

		}

		RadioCommands.setSeekGain(value);

	}

	/**
	 * 0 turns PTY off, 1 keeps it, 2 steps up and wraps at 41 (40 gives 0), 3 and above select
	 * index - 3 when below 41 (5 gives 2), and negative values keep the current one. A change
	 * applies only if command 25 returns 0, then seeks through setPtyId.
	 */
	public void setPtyIndex(int index) {
		int value = this.ptyIndex;
		switch (index) {
			case 0: {
				value = 0;
				break;
			}

			case 1: {
				break;
			}

			case 2:
				value = this.ptyIndex + 1;
				if (value >= 41)
				{
					value = 0;
				}
				break;
			default:
			{
				int target = index > 2 ? index - 3 : value;
				if (target < 41)
				{
					value = target;
				}
				break;
			}
		}

		Log.e("NativeRadio", "------------>>> ptyIndex to value : " + value);
		if (value != ptyIndex) {
			Log.e("NativeRadio", "------------>>> ptyIndex to value : " + value);
			if (sendConfig(25, "configdata", value) == 0) {
				setPtyId(value, true);
			}
		}
	}

	/**
	 * Steps back and wraps from the first or an out-of-range id to the last, e.g. fmCount 4 and
	 * 65536 give 65539; with no AM stations it yields -1.
	 */
	public int prevChannelId()
	{
		boolean fm = isFmBand(band);
		int id = channelId;
		if (fm)
		{
			if (id > 65536 && id < 65536 + fmCount)
			{
				id -= 1;
			} else
			{
				id = 65536 + fmCount - 1;
			}
		} else
		{
			if (id > 0 && id < 0 + amCount) {
				id -= 1;
			} else
			{
				id = 0 + amCount - 1;
			}
		}

		return id;
	}

	/**
	 * Steps forward and wraps from the last or an out-of-range id to the band's first.
	 */
	public int nextChannelId() {

		boolean fm = isFmBand(band);
		int id = channelId;
		if (fm) {
			if (id >= 65536 && id < 65536 + fmCount - 1) {
				id += 1;
			} else {
				id = 65536;
			}
		} else {
			if (id >= 0 && id < 0 + amCount - 1) {
				id += 1;
			} else {
				id = 0;
			}
		}

		return id;
	}

	public void setRdsDisplayState(int mode) {
		boolean enable = mode == 1;
		rdsDisplay = enable;
		RadioCommands.setRdsDisplay(enable ? 1 : 0);
	}

	/**
	 * Treats the group value as a frequency and tunes it.
	 */
	@Override
	public void setChannelGroup(int group) {
		if (!this.ensureReady())
		{
			return;
		}

		setFrequency(group);
	}

	@Override
	public void sendExtended(int cmd, int[] ints, float[] floats, String []strings)
	{
	}

	/**
	 * Answers one request with min, max, step and count under code 16.
	 */
	public void sendRange(Request ar) {
		int ranges[] = { range.min, range.max, range.step, range.count };
		ar.dispatchUpdate(16, ranges, null, null);
	}

	@Override
	public void setPresetTrackMode(int mode) {
	}

	/**
	 * Code 4 answers with each station's id and frequency and code 14 with each id and label,
	 * skipping null entries; any other code returns false as unhandled.
	 */
	@Override
	public boolean handleRequest(Request request, int cmd)
	{
		ModuleCallbackList dispatcher = RadioService.getInstance().getRegistry();
		switch (cmd) {
			case 4: {
				int count = stations.size();
				for (int i = 0; i < count; i += 1) {
					RadioStation item = stations.valueAt(i);
					if (item != null)
					{
						dispatcher.enqueueIntPair(request, cmd, item.stationId, item.frequency);
					}
				}
				break;
			}
			case 14: {
				int count = stations.size();
				for (int i = 0; i < count; i += 1) {
					RadioStation item = stations.valueAt(i);
					if (item != null)
					{

						dispatcher.enqueueIntString(request, cmd, item.stationId, item.label);
					}
				}
				break;
			}
			default:
			{
				return false;
			}

		}

		return true;
	}


}

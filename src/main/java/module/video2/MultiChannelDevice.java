/*
 * Drives a video decoder chip that carries several virtual inputs, each modelled by a VChannel
 * that tracks its video id, signal, format and reversing role. While detecting, run polls every
 * DELAY on handler H: it polls each channel's signal under a shared lock, calls updateParameters
 * after a format change, and raises the reversing view through HandlerMain.backcar once the
 * reverse channel has signal or a timeout passes. setReadyToReversing drives reversing: entry
 * stamps a request time and moves the reverse channel onto the reverse id via syncReserving, and
 * exit restores the id that channel showed before. Channel changes are broadcast as
 * HandlerMain.update messages 68, 69 and 70, whose payloads pack builds.
 */
package module.video2;

import android.os.Handler;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.Log;
import android.util.SparseIntArray;

import com.valdetra.ipc.IModuleCallback;

import java.util.ArrayList;
import java.util.Arrays;

import module.main.HandlerMain;

import util.I2c;
import util.TimeLock;
import util.Utils;
import util.log.Marker;

abstract public class MultiChannelDevice extends ImageDevice2 {

	/**
	 * Interval passed to logLock.unlock at the end of each run pass; the lock is reset whenever
	 * unlock returns true.
	 */
	final int LOG_DELAY = 1000;

	public MultiChannelDevice(int type, int chipId, I2c i2c, int slave,
			Handler H) {
		super(type, chipId, i2c, slave, H);
	}

	@Override
	public void in() {
		super.in();
	}

	@Override
	public void out() {
		// Polling is stopped before super.out, so no further run pass stays posted on H.
		endDetection();
		super.out();
	}

	abstract protected void updateParameters();
	
	@Override
	boolean flushNtscPal(int ntcsPal) {
		return false;
	}

	@Override
	boolean setup() {
		if (!loaded) {
			reset();
		}
		return loaded;
	}

	@Override
	public void setLoaded(boolean loaded) {
		super.setLoaded(loaded);
		// Polling starts on load or in debug mode; passing false outside debug does not stop an
		// existing poll.
		if (debug() || loaded) {
			startDetection();
		}
	}

	@Override
	public void addVideoId(int id) {
		super.addVideoId(id);
		// Adding the reverse id also marks the channel it maps to as the reverse channel.
		if (isReverseId(id)) {
			reverseVChannel();
		}
	}

	/**
	 * Returns null when the reverse id has no channel mapping (getImageChannel gives -1) or no
	 * channel sits at that index. In the code shown, isReverse is only ever set here and never
	 * cleared.
	 */
	public VChannel reverseVChannel() {
		final int channel = getImageChannel(reverseId());
		VChannel vChannel = mVirtualChannels.get(channel);
		if (vChannel != null) {
			if (!vChannel.isReverse) {
				vChannel.isReverse = true;
			}
		}
		return vChannel;
	}

	@Override
	protected boolean isReverseId(int videoId) {
		return super.isReverseId(videoId);
	}

	@Override
	protected boolean currentIsReverseId() {
		VChannel vChannel = reverseVChannel();
		// True only when the reverse channel exists and is currently showing the reverse id.
		return vChannel != null && vChannel.videoId == reverseId();
	}

	@Override
	public void setReadyToReversing(boolean flag) {
		final boolean readyToReversing = flag;
		// Nothing below runs unless isSupportReversing is set and the requested state differs from
		// the current one.
		if (isSupportReversing) {
			Log.e("ImageDevice2",
					"setReadyToReversing:  last readyToReversing  : "
							+ this.readyToReversing + "    readyToReversing: "
							+ readyToReversing);
		} else {
			Log.e("ImageDevice2", this + " isSupportReversing:  " + isSupportReversing);
		}

		if (isSupportReversing) {
			if (this.readyToReversing != readyToReversing) {
				if (readyToReversing) {
					// Set before syncReserving runs, because syncReserving acts only while the
					// flag is true.
					this.readyToReversing = true;
				}
				boolean ignoreParam = readyToReversing
						&& SystemProperties.getBoolean(
								"persist.lesc.video.ignore", false);
				// Up to 50000 ms of uptime the timeout is 3000 ms. After that it is 2000 ms, or 0
				// when entering with persist.lesc.video.ignore true, so run raises backcar on its
				// next pass. Example: entering at uptime 120000 with the property false gives
				// 2000.
				timeoutReversingDelay = (SystemClock.elapsedRealtime() > 50000L) ? ignoreParam ? 0
						: 2000
						: 3000;
				// Exit path: the main handler is told reversing is off and the video is closed
				// before the earlier id is restored.
				if (!readyToReversing) {
					Log.e("ImageDevice2",
							"   ==========>>> 003    reversing    :   HandlerMain.backcar(0);  chipid : "
									+ chipId);
					HandlerMain.backcar(0);
					closeVideo();
					VChannel vChannel = reverseVChannel();
					Log.e("ImageDevice2", "EXIT last readyToReversing  : "
							+ this.readyToReversing + "    readyToReversing: "
							+ readyToReversing + "   recersingBeforeChannel : "
							+ (vChannel != null ? vChannel.reverseBeforeVideoId : 0) + " chipid : "
							+ chipId);
					if (vChannel != null && vChannel.reverseBeforeVideoId != 0) {
						// Waits 150 ms before reopening the id shown before reversing, and reopens
						// it only if the device still lists it as supported.
						Utils.sleep(150);
						if (mSupportVideoIds.contains(vChannel.reverseBeforeVideoId)) {
							openVideo(vChannel.reverseBeforeVideoId);
						}
						vChannel.reverseBeforeVideoId = 0;
						requestReversingTime = Integer.MAX_VALUE;

					} else if (vChannel != null) {
						// With no remembered id, the reverse channel is simply closed.
						vChannel.clearVideoId();
					}
					this.readyToReversing = false;
				} else {
					// Entry path: run measures the timeout from this timestamp.
					requestReversingTime = SystemClock.elapsedRealtime();
					syncReserving();
				}
			}
		}
	}

	@Override
	protected void syncReserving() {
		Log.e("ImageDevice2", "   ==========>>>syncReservingk()    loaded : " + loaded
				+ " readyToReversing: " + readyToReversing + " chip id = "
				+ chipId+" type : "+type);
		if (isSupportReversing) {
			if (!loaded) {
				flushParams();
			}
			if (readyToReversing) {
				VChannel vChannel = reverseVChannel();
				if (vChannel == null)
					return;
				if (!currentIsReverseId()) {
					vChannel.reverseBeforeVideoId = vChannel.videoId;
					Log.e("ImageDevice2", "  closeVideo 000");
					vChannel.clearVideoId();
					Utils.sleep(150);
				} else {
					vChannel.reverseBeforeVideoId = vChannel.videoId;
				}
				vChannel.setVideoId(reverseId());
				vChannel.setEnable(true);
			}
		}
	}

	@Override
	public void run() {
		if (H != null && detecting) {
			// Drops any pending copy so that only the post at the end of this pass remains.
			H.removeCallbacks(this);

			checkSignal();
			VChannel vChannel = reverseVChannel();
			if (isSupportReversing) {
				if ((debug() || vChannel != null && vChannel.hasSignal)
						&& readyToReversing
						&& requestReversingTime != Long.MAX_VALUE) {
					Log.e("ImageDevice2",
							"  001  ==========>>>    reversing    :   HandlerMain.backcar(1);  chipid : "
									+ chipId);
					HandlerMain.backcar(1);
					Log.e("ImageDevice2", "ENTER REVERSING HAS SIGNAL setReadyToReversing:  last readyToReversing  : "
							+ readyToReversing
							+ "    readyToReversing: "
							+ readyToReversing
							+ "   recersingBeforeChannel : "
							+ recersingBeforeChannel
							+ " chipid : "
							+ chipId);
					requestReversingTime = Long.MAX_VALUE;
				}
				// 超时之后做相应的处理
				long curr = SystemClock.elapsedRealtime();
				// Example: requested at 10000 with a 3000 delay, a pass at 13100 gives 3100 ≥
				// 3000, so backcar(1) is sent even without signal.
				if (readyToReversing
						&& curr - requestReversingTime >= timeoutReversingDelay) {
					Log.e("ImageDevice2",
							"   ==========>>>002    reversing    :   HandlerMain.backcar(1);  chipid : "
									+ chipId);

					HandlerMain.backcar(1);
					Log.e("ImageDevice2",
							"ENTER REVERSING CHECK TIMEOUT"
									+ " setReadyToReversing:  last readyToReversing  : "
									+ readyToReversing + "    readyToReversing: "
									+ readyToReversing
									+ "   recersingBeforeChannel : "
									+ recersingBeforeChannel + " chipid : "
									+ chipId);
					requestReversingTime = Long.MAX_VALUE;
				}
			}

			// Re-posts only while detecting; endDetection clears the flag and ends the cycle.
			if (detecting) {
				H.postDelayed(this, DELAY);
			}
			if (logLock.unlock(LOG_DELAY)) {
				logLock.reset();
			}
		}
	}

	TimeLock logLock = new TimeLock();
	final Object lock = new Object();

	@Override
	int checkSignal() {
		if (debug()) {
			return 1;
		}
		if (mVirtualChannels == null || mVirtualChannels.size() == 0) {
			return 0;
		}

		final int cnt = mVirtualChannels.size();
		boolean changed = false;
		int totalSignal = 0;

		// Shares this lock with videoImageSet, so image settings never interleave with signal
		// polling.
		synchronized (lock) {
			for (int i = 0; i < cnt; i++) {
				final VChannel channel = mVirtualChannels.valueAt(i);
				if (channel != null) {
					// Does nothing in this class; it is a public hook that subclasses can
					// override.
					checkI2cBusy();
					if (channel.handleSignal()) {
						totalSignal |= 1 << channel.index;
					}
				}
			}
		}
		// Format flags are read only when at least one channel has signal.
		if (totalSignal > 0) {
			for (int i = 0; i < cnt; i++) {
				VChannel channel = mVirtualChannels.valueAt(i);
				changed |= channel.formatChanged;
				if (changed) {
					break;
				}
			}
		}

		if (changed) {
			updateParameters();
		}
		return totalSignal > 0 ? 1 : 0;
	}
	
	/**
	 * flushParams
	 * 
	 * Example : 1
	 * 
	 * new int[] { 0x20, 0x21, 0x50, 0x56, 0x44, 0x72 }
	 * 
	 * Example : 2
	 * 
	 * new int[] { 0x00, 0x10, 0x01, 0x00, 0x02, 0x00, 0x13, 0x5A, 0x14, 0x55,
	 * 0x44, 0x10 }
	 * */
	public boolean flushParamsS(int ...params) {
		// Fewer than two values returns false instead of triggering the exception in flushParams.
		if (params.length >= 2) {
			return flushParams(params);
		}
		return false;
	}
	
	@Override
	public boolean flushParams(int params[]) {
		if (params == null || params.length < 2) {
			throw new RuntimeException(
					"flushParams  data is NULL  or  data  size < 2 !!!! ");
		}
		if (!i2cInvalid) {
			// Holding the bus object keeps one table's writes from interleaving with other writers
			// that synchronize on it.
			synchronized (i2c) {
				boolean result = true;
				int ret = 0;
				final int cnt = params.length / 2;
				for (int i = 0; i < cnt; i++) {
					final int addr = params[i * 2];
					final int value = params[i * 2 + 1];
					if ((ret = write(addr, value)) >= 0) {
						result = true;
					} else {
						result = false;
					}
					Log.e("ImageDevice2", new StringBuilder().append(
							String.format("[ %02X,  %02X]", addr, value))
							.append(" ret : ").append(ret).toString());
					if (!result) {
						break;
					}
				}
				Log.e("ImageDevice2", "flushParams  END  data  length = " + params.length
						+ " result:" + result);
				return result;
			}
		}
		return false;
	}

	/**
	 * Maps a channel index to the first nonzero id requested for it through requestVideo. Later
	 * ids don't replace the entry, and a request of 0 removes it. sync replays the map.
	 */
	SparseIntArray usedVideoIds = new SparseIntArray();

	@Override
	public void closeVideo() {
	}

	@Override
	public synchronized void openVideo(int videoId) {
		// A zero id is ignored. Otherwise the parameter table is loaded if needed, and the mapped
		// channel gets the id and is enabled.
		if (videoId != 0) {
			if (!loaded) {
				Log.e(getClass().getSimpleName(),
						"==============>>  openVideo  init chipid : " + chipId);
				flushParams();
			}
			final int channel = getImageChannel(videoId);
			VChannel vChannel = mVirtualChannels.get(channel, null);
			if (vChannel != null) {
				vChannel.setVideoId(videoId);
				vChannel.setEnable(videoId == 0 ? false : true);
			}
		}
	}

	/**
	 * The argument what selects the channel, and videoId is the id to show. While reversing on the
	 * reverse channel, a 0 is dropped and any other id is replaced by the reverse id; for example,
	 * requesting 5 shows reverseId() instead.
	 */
	void requestVideo(int what, int videoId) {
		if (!loaded) {
			Log.e(getClass().getSimpleName(),
					"==============>>  openVideo  init chipid : " + chipId);
			flushParams();
		}
		final int channel = getImageChannel(what);
		VChannel vChannel = mVirtualChannels.get(channel, null);
		if (vChannel != null) {
			if (vChannel.isReverse && readyToReversing) {
				if (videoId == 0) {
					return;
				}

				if (videoId != reverseId()) {
					videoId = reverseId();
				}
			}
			if (videoId == 0) {
				vChannel.clearVideoId();
				if (usedVideoIds.indexOfKey(vChannel.index) >= 0) {
					usedVideoIds.delete(vChannel.index);
				}
			} else {
				vChannel.setVideoId(videoId);
				if (usedVideoIds.indexOfKey(vChannel.index) < 0) {
					usedVideoIds.put(vChannel.index, videoId);
				}
			}
		}
	}

	/**
	 * Re-sends each recorded id through setVideoId (message 68), substituting the reverse id on
	 * the reverse channel while reversing. Each recorded index must still map to a channel,
	 * because the lookup result is used without a null check.
	 */
	public void sync() {
		final int cnt = usedVideoIds.size();
		for (int i = 0; i < cnt; i++) {
			int channel = usedVideoIds.keyAt(i);
			int videoId = usedVideoIds.get(channel);
			VChannel vChannel = mVirtualChannels.get(channel, null);
			if (vChannel.isReverse && readyToReversing) {
				videoId = reverseId();
			}
			Log.e("Signal", vChannel + " sync VideoId: " + videoId
					+ " readyToReversing :" + readyToReversing);
			vChannel.setVideoId(videoId);
		}
	}

	public void checkI2cBusy() {

	}

	@Override
	public void startCheck() {
	}

	@Override
	public void stopCheck() {
	}

	@Override
	public void setImageChannel(int videoId, int channel) {
		// Also appends the id to that channel's supportVideoIds, which pack adds to every
		// broadcast; repeated calls append it again.
		super.setImageChannel(videoId, channel);
		final VChannel vChannel = mVirtualChannels.get(channel);
		if (vChannel != null) {
			vChannel.supportVideoIds.add(videoId);
		}
	}

	@Override
	public int getImageChannel(int videoId) {
		// Gives -1 for an unmapped id, which videoImageSet checks before the lookup.
		return mVideoChannels.get(videoId, -1);
	}

	/**
	 * Sets detecting, clears any pending pass and posts a single run pass after DELAY.
	 */
	protected void startDetection() {
		if (H != null) {
			detecting = true;
			Log.e("ImageDevice2",
					"   ==========>>> startDetection  chip id : " +

					chipId);
			H.removeCallbacks(this);
			H.postDelayed(this, DELAY);
		}
	}

	/**
	 * A pass already running when this clears detecting will not re-post itself.
	 */
	protected void endDetection() {
		if (H != null) {
			detecting = false;
			Log.e("ImageDevice2",
					"   ==========>>> endDetection  chip id : " +

					chipId);
			H.removeCallbacks(this);
		}
	}

	@Override
	public boolean register(int what, IModuleCallback callback) {
		final int cnt = mVirtualChannels.size();
		for (int i = 0; i < cnt; i++) {
			final VChannel channel = mVirtualChannels.valueAt(i);
			channel.register(what, callback);
		}
		return true;
	}

	@Override
	public void videoImageSet(int videoId, int brightness, int color, int contrast) {
		final int channel = getImageChannel(videoId);
		if (channel >= 0) {
			synchronized (lock) {
				VChannel mVirtualChannel = mVirtualChannels.get(channel, null);
				if (mVirtualChannel != null) {
					mVirtualChannel.imageSetup(brightness, color, contrast);
				}
			}
		}
	}

	/**
	 * One input of the chip. Subclasses supply handleSignal, which reports signal presence and may
	 * set formatChanged, and flush.
	 */
	public abstract class VChannel {

		public int index;

		public int videoId;

		public boolean isEnable = true;

		/**
		 * Key into mChannelNames, used to form the system property names.
		 */
		public int vChannel = -1;

		protected ArrayList<Integer> supportVideoIds = new ArrayList<Integer>();

		public boolean isReverse = false;

		/**
		 * Id shown before reversing started; 0 means none to restore.
		 */
		public int reverseBeforeVideoId = 0;

		public int videoFormat = -1;

		public Marker formatMark = new Marker(-1, 3);

		Marker signalMark = new Marker(-1, 4);

		public boolean formatChanged = false;

		public boolean hasSignal = false;

		/**
		 * Pushes each read format into formatMark and returns the marker's current value.
		 */
		public int formatCheck(int format) {
			formatMark.push(format);
			return formatMark.getValue();
		}

		abstract boolean handleSignal();

		abstract boolean flush();

		public Size getVideoSize() {
			// Falls back to Size(-1, -1) for an unknown format; setProperty and setCvbsProperty
			// test isValid before writing.
			return mVideoSizes.get(videoFormat, new Size(-1, -1));
		}

		public void clearVideoId() {
			// No-op when already closed. Otherwise it broadcasts the old id with open 0, then
			// zeroes the id and disables the channel.
			if (videoId == 0) {
				return;
			}
			HandlerMain.update(68, pack(videoId, 0));
			Log.e("Signal", "===>> clearVideoId  chipId : " + chipId
					+ " channel : " + index + " videoId: " + videoId
					+ " open: 0");
			videoId = 0;
			setEnable(false);
		}

		/**
		 * Broadcasts message 68 as [id, 1 if id > 0 else 0, supported ids...] and leaves isEnable
		 * unchanged.
		 */
		public void setVideoId(int videoId) {
			this.videoId = videoId;
			final int data[] = pack(videoId, videoId > 0 ? 1 : 0);
			HandlerMain.update(68, data);
			Log.e("Signal", "===>>Multi setVideoId  chipId : " + chipId
					+ " channel : " + index + " data: "
					+ Arrays.toString(data));
		}

		public void setEnable(boolean enable) {
			this.isEnable = enable;
		}

		public void updateSignalFlag() {
			// Message 69 payload: [1 if signal else 0, id, supported ids...].
			final int data[] = pack(hasSignal ? 1 : 0, videoId);
			HandlerMain.update(69, data);
			Log.e("Signal",
					"===>>Multi updateSignalFlag  chipId : " + chipId
							+ " channel : " + index + " data: "
							+ Arrays.toString(data));
		}

		public void updateFormatFlag() {
			// Message 70 payload: [format, id, supported ids...].
			final int data[] = pack(videoFormat, videoId);
			HandlerMain.update(70, data);
			Log.e("Signal",
					"===>>Multi updateFormatFlag  chipId : " + chipId
							+ " channel : " + index + " data: "
							+ Arrays.toString(data));
		}

		/**
		 * Writes the width and height to prefix+name+".w" and ".h", then the ".di" flag. Nothing
		 * is written unless the channel has a name and its format yields a valid size.
		 */
		public void setProperty() {
			String name = mChannelNames.get(vChannel, null);
			Size size = getVideoSize();
			if (name != null && getVideoSize().isValid()) {
				String ns = propertyPrefix();
				String wName = ns + name + ".w";
				String hName = ns + name + ".h";
				Log.e("Signal", " setProperty  index : " + index
						+ " Properties: " + wName + " And " + hName);
				Utils.writeSystemProperties(wName, size.width + "");
				Utils.writeSystemProperties(hName, size.height + "");
				Log.e("Signal",
						new StringBuilder(" setProperty  index : ").append(index)
								.append(" set :").append(size.toString())
								.append(" Get ").append(wName).append(": ")
								.append(Utils.getPropForInt(wName, 0))
								.append(" ").append(hName).append(" : ")
								.append(Utils.getPropForInt(hName, 0))
								.toString());
				setCvbsProperty();
			}

		}

		public void setCvbsProperty() {
			boolean isCvbs = false;
			// formats 0 and 1 are the CVBS (NTSC / PAL) formats
			switch (videoFormat) {
			case 0:
			case 1:
				isCvbs = true;
				break;
			}
			String name = mChannelNames.get(vChannel, null);
			Size size = getVideoSize();
			if (name != null && size.isValid()) {
				String ns = propertyPrefix();
				String nn = ns + name + ".di";
				Utils.writeSystemProperties(nn, "" + isCvbs);
			}
		}

		/**
		 * Uses the same payloads as the broadcasts, but reports closed, no signal and format -1
		 * while the device is not loaded; other what values send nothing. Exceptions from the
		 * callback are swallowed, so register still reaches the remaining channels.
		 */
		public void register(int what, IModuleCallback callback) {
			try {
				switch (what) {
				case 68: {
					boolean open = loaded && videoId > 0;
					final int data[] = pack(videoId, open ? 1 : 0);
					callback.update(what, data, null, null);
					Log.e("ImageDevice2", "===>>>Multi register  chip id : "
							+ chipId + " channel : " + index + " " + what
							+ " data: " + Arrays.toString(data));
					break;
				}
				case 69: {
					boolean open = loaded && hasSignal;
					final int data[] = pack(open ? 1 : 0, videoId);
					callback.update(what, data, null, null);
					Log.e("ImageDevice2", "===>>>Multi register  chip id : "
							+ chipId + " channel : " + index + " " + what
							+ " data: " + Arrays.toString(data));
					break;
				}
				case 70: {
					int format = loaded ? videoFormat : -1;
					final int data[] = pack(format, videoId);
					callback.update(what, data, null, null);
					Log.e("ImageDevice2", "===>>>Multi register  chip id : "
							+ chipId + " channel : " + index + " " + what
							+ " data: " + Arrays.toString(data));
					break;
				}
				default:
					break;
				}
			} catch (Exception e) {
			}
		}

		public void clear() {

		}

		int[] pack(int param, int param2) {
			// Layout is [param, param2, supported ids...]. Example: with supportVideoIds [3, 7],
			// pack(5, 1) gives [5, 1, 3, 7].
			final int length = supportVideoIds.size();
			int pack[] = new int[length + 2];
			pack[0] = param;
			pack[1] = param2;
			if (length > 0) {
				int i = 2;
				for (Integer id : supportVideoIds) {
					pack[i++] = id;
				}
			}
			return pack;
		}

		public void imageSetup(int brightness, int color, int contrast) {

		}
	}
}

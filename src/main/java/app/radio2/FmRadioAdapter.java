/*
 * Wraps a RadioController, created in the constructor, behind the RadioBackend contract so that
 * RadioService can drive the FM tuner. Most tuning and setting calls go through only while the
 * controller's isReady() is true; otherwise they are dropped without any error or retry. Mute,
 * start, stop, preset mode, reset, request handling and listener registration reach the controller
 * whatever its readiness. Every call dereferences the single shared controller held in fmRadio.
 */
package app.radio2;

import app.ipc.Request;

import com.android.fmradio.RadioController;

public class FmRadioAdapter implements RadioBackend {
    /**
     * Assigned once by the constructor; every method below assumes it is non-null and calls it
     * without checking.
     */
    public RadioController fmRadio = null;

    public FmRadioAdapter() {
        this.fmRadio = RadioController.create();
    }

    @Override
    public void setSeekGain(int i) {
        // A value sent before the controller reports ready is lost, not queued, so the caller must
        // send it again once the controller is ready.
        if (this.fmRadio.isReady()) {
            this.fmRadio.setSeekGain(i);
        }
    }

    @Override
    public void tuneUp() {
        // The local copy refers to the same controller as the field, so this gated call behaves
        // like the others.
        RadioController radioController = this.fmRadio;
        if (radioController.isReady()) {
            radioController.tuneUp();
        }
    }

    @Override
    public void setAudioMute(int i) {
        // Not gated on isReady(), so mute changes reach the controller even before it is ready.
        this.fmRadio.setAudioMute(i);
    }

    /**
     * Not part of RadioBackend; RadioService reaches it by checking the backend's type when a
     * client subscribes to item 16.
     */
    public void setRequestListener(Request request) {
        this.fmRadio.setRequestListener(request);
    }

    @Override
    public void start() {
        // Ungated, so start can be issued before the controller reports ready.
        this.fmRadio.start();
    }

    @Override
    public void stop() {
        this.fmRadio.stop();
    }

    @Override
    public void stopSearch() {
        if (this.fmRadio.isReady()) {
            this.fmRadio.stopSearch();
        }
    }

    @Override
    public void seekDown() {
        RadioController radioController = this.fmRadio;
        if (radioController.isReady()) {
            radioController.seekDown();
        }
    }

    @Override
    public void setChannelGroup(int i) {
        if (this.fmRadio.isReady()) {
            this.fmRadio.setChannelGroup(i);
        }
    }

    @Override
    public void setRdsEnabled(int i) {
        if (this.fmRadio.isReady()) {
            this.fmRadio.setRdsEnabled(i);
        }
    }

    @Override
    public void startSearch() {
        RadioController radioController = this.fmRadio;
        if (radioController.isReady()) {
            radioController.startSearch();
        }
    }

    @Override
    public void tuneDown() {
        RadioController radioController = this.fmRadio;
        if (radioController.isReady()) {
            radioController.tuneDown();
        }
    }

    @Override
    public void seekUp() {
        RadioController radioController = this.fmRadio;
        if (radioController.isReady()) {
            radioController.seekUp();
        }
    }

    @Override
    public void setAmEnabled(int i) {
        RadioController radioController = this.fmRadio;
        if (radioController.isReady()) {
            radioController.setAmEnabled(i);
        }
    }

    @Override
    public boolean handleRequest(Request request, int i) {
        // The controller's answer decides whether RadioService skips replying from its own cached
        // state: true means this request was already served.
        return this.fmRadio.handleRequest(request, i);
    }

    @Override
    public void sendExtended(int i, int[] iArr, float[] fArr, String[] strArr) {
    }

    @Override
    public void seekStop() {
        RadioController radioController = this.fmRadio;
        if (radioController.isReady()) {
            radioController.seekStop();
        }
    }

    @Override
    public void setRegionRange(int i, int i2) {
        RadioController radioController = this.fmRadio;
        if (radioController.isReady()) {
            radioController.setRegionRange(i, i2);
        }
    }

    @Override
    public void setStereoMode(int i) {
        if (this.fmRadio.isReady()) {
            this.fmRadio.setStereoMode(i);
        }
    }

    @Override
    public void setDxMode(int i) {
        RadioController radioController = this.fmRadio;
        if (radioController.isReady()) {
            radioController.setDxMode(i);
        }
    }

    @Override
    public void setAutoStore(int i) {
        if (this.fmRadio.isReady()) {
            this.fmRadio.setAutoStore(i);
        }
    }

    @Override
    public void setPresetMode(int i) {
        // Ungated, unlike the other preset setters such as setPresetAt.
        this.fmRadio.setPresetMode(i);
    }

    @Override
    public void setVolumeLevel(int i) {
        if (this.fmRadio.isReady()) {
            this.fmRadio.setVolumeLevel(i);
        }
    }

    @Override
    public void setScanStep(int i) {
        if (this.fmRadio.isReady()) {
            this.fmRadio.setScanStep(i);
        }
    }

    @Override
    public void setSeekSensitivity(int i) {
        if (this.fmRadio.isReady()) {
            this.fmRadio.setSeekSensitivity(i);
        }
    }

    @Override
    public void setLocalFlag(int i) {
        if (this.fmRadio.isReady()) {
            this.fmRadio.setLocalFlag(i);
        }
    }

    @Override
    public void setTrackingFlag(int i) {
        if (this.fmRadio.isReady()) {
            this.fmRadio.setTrackingFlag(i);
        }
    }

    @Override
    public void setTuneLevel(int i) {
        if (this.fmRadio.isReady()) {
            this.fmRadio.setTuneLevel(i);
        }
    }

    @Override
    public void setPresetAt(int i, int i2) {
        if (this.fmRadio.isReady()) {
            this.fmRadio.setPresetAt(i, i2);
        }
    }

    @Override
    public void setChannelIndex(int i) {
        if (this.fmRadio.isReady()) {
            this.fmRadio.setChannelIndex(i);
        }
    }

    @Override
    public void reset() {
        // Reaches the controller even when it is not ready.
        this.fmRadio.reset();
    }

    @Override
    public void save() {
        // A save issued before the controller is ready is dropped.
        if (this.fmRadio.isReady()) {
            this.fmRadio.save();
        }
    }
}

/*
 * Defines the contract for the volume-bar popup and a base class that gates the popup on a system
 * property. When the bar is disabled, show and hide skip the subclass scheduling. They then only
 * report the UI state to HandlerSound, with 1 for show and 0 for hide.
 */
package ui;

import module.sound.HandlerSound;
import util.Utils;

public interface Popup {
    void hide();
    boolean isShowing();
    void onVolumeChanged(int volume);
    void refresh();
    void setSuppressed(boolean suppressed);
    void show();
   
    public abstract static class PopupBase implements Popup {
        public boolean enabled = true;

        public PopupBase() {
            this.enabled = Utils.getPropForBoolean("ro.syu.enableVolBar", true);
        }

        @Override
        public void setSuppressed(boolean suppressed) {
            // Suppression can only turn the bar off. The property, which defaults to true, still
            // has the final say, so setSuppressed(false) re-enables the bar only when the property
            // is true.
            this.enabled = Utils.getPropForBoolean("ro.syu.enableVolBar", true) && !suppressed;
        }

        public boolean isEnabled() {
            return this.enabled;
        }

        @Override
        public void hide() {
			if (this.isEnabled()) {
				this.scheduleHide();
			} else {
                HandlerSound.isVolUiShow(0);
			}

		}

        @Override
        public void show() {
			if (this.isEnabled()) {
				this.scheduleShow();
			} else {
                HandlerSound.isVolUiShow(1);
			}

		}


        public abstract void scheduleHide();

        public abstract void scheduleShow();
    }
}

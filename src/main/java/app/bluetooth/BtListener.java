package app.bluetooth;

/** Interface for bluetooth actions. */
public interface BtListener {
   /**
    * One implementation per hardware mode. setBtMode picks the instance held in
    * BtState.btListener.
    */
   void onConnect();

   void onVolumeChanged(int volume);

   void onDialNumber(String number);

   void onHangUp();

   void onRedial();

   void onAnswerCall();

   void onMuteChanged(int state);

   void onGainChanged(int gain);

   void onNumberInput(String number);

   void onDeviceState(int state);

   void onDisconnect();

   void onNameChanged(String name);

   void onPlay();

   void onModeChanged(int mode);

   void onPause();

   void onStop();

   void onSearchRequest(String query);

   void onPrevious();

   void onVolumeSet(int volume);

   /**
    * Called on the newly installed listener after blockedAppPattern is rebuilt.
    */
   void onStart();

   /**
    * Called on the outgoing listener just before setBtMode replaces it.
    */
   void onReady();

   void onCallerId(String callerId);

   void onEndCall();

   void onCallWaiting();

   void onHold();

   void onTrackInfo(String info);

   void onStatusChanged(int status);

   void onOpenPhonebook();

   void onCloseCallLog();

   void onRequestSync();

   void onRefresh();

   void onSwitchAudio();

   /**
    * Called by countdownRunnable when the remaining time reaches zero, or at once when
    * callTimeoutSec is 0.
    */
   void onTimeout();

   void onNumberDialed(String number);

   void onSettingsOpen();

   void onAutoAnswer();

   void onBackPressed();

   void onNameSet(String name);

   void onAddressSet(String address);

   void onPinSet(String pin);

   void onSync();

   void onRoleChanged(int role);

   void onDeviceSelected(String device);

   void onFinish();

   void onMessage(String message);

   void onSettingsClose();

   void reset();

   /**
    * Used at startup and for modes without a listener of their own. Every method is empty, so
    * calls through BtState.btListener need no null check.
    */
   class NullBtListener implements BtListener {
      @Override
      public void onConnect() {
      }

      @Override
      public void onVolumeChanged(int volume) {
      }

      @Override
      public void onDialNumber(String number) {
      }

      @Override
      public void onHangUp() {
      }

      @Override
      public void onRedial() {
      }

      @Override
      public void onAnswerCall() {
      }

      @Override
      public void onMuteChanged(int state) {
      }

      @Override
      public void onGainChanged(int gain) {
      }

      @Override
      public void onNumberInput(String number) {
      }

      @Override
      public void onDeviceState(int state) {
      }

      @Override
      public void onDisconnect() {
      }

      @Override
      public void onNameChanged(String name) {
      }

      @Override
      public void onPlay() {
      }

      @Override
      public void onModeChanged(int mode) {
      }

      @Override
      public void onPause() {
      }

      @Override
      public void onStop() {
      }

      @Override
      public void onSearchRequest(String query) {
      }

      @Override
      public void onPrevious() {
      }

      @Override
      public void onVolumeSet(int volume) {
      }

      @Override
      public void onStart() {
      }

      @Override
      public void onReady() {
      }

      @Override
      public void onCallerId(String callerId) {
      }

      @Override
      public void onEndCall() {
      }

      @Override
      public void onCallWaiting() {
      }

      @Override
      public void onHold() {
      }

      @Override
      public void onTrackInfo(String info) {
      }

      @Override
      public void onStatusChanged(int status) {
      }

      @Override
      public void onOpenPhonebook() {
      }

      @Override
      public void onCloseCallLog() {
      }

      @Override
      public void onRequestSync() {
      }

      @Override
      public void onRefresh() {
      }

      @Override
      public void onSwitchAudio() {
      }

      @Override
      public void onTimeout() {
      }

      @Override
      public void onNumberDialed(String number) {
      }

      @Override
      public void onSettingsOpen() {
      }

      @Override
      public void onAutoAnswer() {
      }

      @Override
      public void onBackPressed() {
      }

      @Override
      public void onNameSet(String name) {
      }

      @Override
      public void onAddressSet(String address) {
      }

      @Override
      public void onPinSet(String pin) {
      }

      @Override
      public void onSync() {
      }

      @Override
      public void onRoleChanged(int role) {
      }

      @Override
      public void onDeviceSelected(String device) {
      }

      @Override
      public void onFinish() {
      }

      @Override
      public void onMessage(String message) {
      }

      @Override
      public void onSettingsClose() {
      }

      @Override
      public void reset() {
      }
   }
}

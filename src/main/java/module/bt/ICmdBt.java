/*
 * Declares the full set of Bluetooth commands as one interface, so a caller holds one ICmdBt
 * reference and invokes a command without knowing which implementation is behind it. Most commands
 * take no argument, and the rest take one int or one String. autoReconnectionEnable and
 * setCarplayActive have empty default bodies, so an implementation compiles without them and they
 * do nothing unless overridden. The nested Stub overrides every abstract method with an empty
 * body, which makes it a complete implementation that does nothing. Neither the interface nor Stub
 * keeps state, so calls need no particular order.
 */
package module.bt;

/** Interface for bluetooth actions. */
public interface ICmdBt {
   /**
    * One implementation per hardware mode. HandlerBt.moduleId picks the instance held in
    * DataBt.sCmd.
    */
   void delPairRecords();

   void clear(int volume);

   void test(String number);

   void btavPause();

   void queryHang();

   void btCurTalkHang();

   void btAvLinkCut(int state);

   void hfp(int gain);

   void micVol(String number);

   void discover(int state);

   void muteMic();

   void connectObd(String name);

   void initIc();

   void link(int mode);

   void stopDownloadBook();

   void btHold();

   void pinCode(String query);

   void btavNext();

   void voiceSwitch(int volume);

   /**
    * Called on the newly installed listener after blockedAppPattern is rebuilt.
    */
   void cmdIn();

   /**
    * Called on the outgoing listener just before HandlerBt.moduleId replaces it.
    */
   void cmdOut();

   /**
    * CAR_0020_XP1_Camry2013 calls this through DataBt.sCmd when a panel key from 33 to 37 arrives.
    * It passes the number text it cut out of a DataBt.sPhoneRecord entry, and it checks the slot
    * first, so it never passes null from there.
    */
   void dial(String callerId);

   void queryRing();

   void hang();

   void consolidatedCall();

   void localName(String info);

   void key(int status);

   void btavPrev();

   void downloadBook();

   void btavStop();

   void queryPair();

   void enableMessage();

   /**
    * Called by countdownRunnable when the remaining time reaches zero, or at once when
    * callTimeoutSec is 0.
    */
   void pickup();

   void requestMessage(String number);

   void btavPlayPause();

   void queryDial();

   void btHoldHang();

   void terminal(String name);

   void connectDevice(String address);

   void updateDevice(String pin);

   void btavPlay();

   void btPowerOn(int role);

   void delPairRecord(String device);

   void rejectRing();

   void micLevel(String message);

   void redial();

   void reset();

   /** Modules without auto reconnection leave it as a no-op. */
   default void autoReconnectionEnable(int enable) {
   }

   /** Told when an iPhone phone-link session starts (1) or ends (0); no module here acts on it. */
   default void setCarplayActive(int active) {
   }

   /**
    * Used at startup and for modes without a listener of their own. Every method is empty, so
    * calls through DataBt.sCmd need no null check.
    */
   class Stub implements ICmdBt {
      /**
       * Every override from here down to reset has an empty body, so none reads its argument. A
       * null String or any int value is accepted and ignored, and no call can throw or change
       * state.
       */
      @Override
      public void delPairRecords() {
      }

      @Override
      public void clear(int volume) {
      }

      @Override
      public void test(String number) {
      }

      @Override
      public void btavPause() {
      }

      @Override
      public void queryHang() {
      }

      @Override
      public void btCurTalkHang() {
      }

      @Override
      public void btAvLinkCut(int state) {
      }

      @Override
      public void hfp(int gain) {
      }

      @Override
      public void micVol(String number) {
      }

      @Override
      public void discover(int state) {
      }

      @Override
      public void muteMic() {
      }

      @Override
      public void connectObd(String name) {
      }

      @Override
      public void initIc() {
      }

      @Override
      public void link(int mode) {
      }

      @Override
      public void stopDownloadBook() {
      }

      @Override
      public void btHold() {
      }

      @Override
      public void pinCode(String query) {
      }

      @Override
      public void btavNext() {
      }

      @Override
      public void voiceSwitch(int volume) {
      }

      @Override
      public void cmdIn() {
      }

      @Override
      public void cmdOut() {
      }

      /**
       * While Stub is the object held in DataBt.sCmd, the panel dial keys of
       * CAR_0020_XP1_Camry2013 end in this empty body and no call is placed.
       */
      @Override
      public void dial(String callerId) {
      }

      @Override
      public void queryRing() {
      }

      @Override
      public void hang() {
      }

      @Override
      public void consolidatedCall() {
      }

      @Override
      public void localName(String info) {
      }

      @Override
      public void key(int status) {
      }

      @Override
      public void btavPrev() {
      }

      @Override
      public void downloadBook() {
      }

      @Override
      public void btavStop() {
      }

      @Override
      public void queryPair() {
      }

      @Override
      public void enableMessage() {
      }

      @Override
      public void pickup() {
      }

      @Override
      public void requestMessage(String number) {
      }

      @Override
      public void btavPlayPause() {
      }

      @Override
      public void queryDial() {
      }

      @Override
      public void btHoldHang() {
      }

      @Override
      public void terminal(String name) {
      }

      @Override
      public void connectDevice(String address) {
      }

      @Override
      public void updateDevice(String pin) {
      }

      @Override
      public void btavPlay() {
      }

      @Override
      public void btPowerOn(int role) {
      }

      @Override
      public void delPairRecord(String device) {
      }

      @Override
      public void rejectRing() {
      }

      @Override
      public void micLevel(String message) {
      }

      @Override
      public void redial() {
      }

      @Override
      public void reset() {
      }
   }
}

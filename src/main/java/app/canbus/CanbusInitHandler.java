/*
 * Sets autoStart to 1 in the inherited SeatClimateControl settings at construction.
 */
package app.canbus;

public class CanbusInitHandler extends SeatClimateControl {
   public CanbusInitHandler() {
      this.settings.autoStart = 1;
   }
}

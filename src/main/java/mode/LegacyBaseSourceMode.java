/*
 * Reuses ExtendedCarHost registration, then overrides the mode name.
 */
package mode;

public class LegacyBaseSourceMode extends ExtendedCarHost {

    @Override
    public void onRegister() {
        super.onRegister();
        ModeState.modeName = "TZY2";
    }

}

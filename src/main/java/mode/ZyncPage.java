package mode;

public class ZyncPage extends NormalMode {
    @Override
    public void onRegister() {
        // Runs after super.onRegister(), so this name replaces any name set there.
        super.onRegister();
        ModeState.modeName = "YUNZ";
    }
}

package app.ipc;

/**
 * Plain holder for reply arrays. Any array no constructor fills stays null; the constructors build
 * one-element arrays.
 */
public class ModuleData {
    public int[] intValues;
    public float[] floatValues;
    public String[] stringValues;

    public ModuleData() {
    }

    public ModuleData(String localStopText) {
        this.stringValues = new String[]{localStopText};
    }

    public ModuleData(int number) {
        this.intValues = new int[]{number};
    }

    public ModuleData(int number, String localStopText) {
        this.intValues = new int[]{number};
        this.stringValues = new String[]{localStopText};
    }
}

/*
 * Holds one station's frequency, signal strength, index, id and name. Two stations are equal when
 * both id and frequency match, while the hash uses only the id.
 */
package radio;

public class Station {
    public int index = -1;
    public int id = 65536;
    public int strength = 0;
    public String name = "";
    public int freq;

    public Station(int freq, int strength) {
        this.freq = freq;
        this.strength = strength;
    }

    public int getFreq() {
        return freq;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Station) {
            Station other = (Station) o;
            return id == other.id && freq == other.getFreq();
        }
        // A non-Station argument, or null, falls back to identity comparison and returns false.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Stations with the same id but different frequencies are unequal yet hash alike.
        return ("Station_id:" + id).hashCode();
    }

    @Override
    public String toString() {
        return "Station: { index : " + index + " id : " + id + " freq: " + freq + "  strength: " + strength + "}";
    }

    /**
     * Copies all five fields, name included.
     */
    public Station(Station other) {
        id = other.id;
        index = other.index;
        freq = other.freq;
        strength = other.strength;
        name = other.name;
    }
}

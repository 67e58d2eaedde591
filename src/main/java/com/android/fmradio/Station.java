/*
 * Holds one tuned station: its frequency, signal strength, list index and RDS text, with a copy
 * constructor that duplicates every field.
 */
package com.android.fmradio;

public class Station {
    int index = -1;
    /**
     * The first constructor leaves this at 0x10000, so stations built from a frequency share this
     * id and its hash code.
     */
    int id = 0x10000;
    int freq;
    int strength = 0;
    String rdsText = "";
    /**
     * Index stays -1 and the RDS text stays empty until they are set.
     */
    public Station(int freq, int strength) {
        this.freq = freq;
        this.strength = strength;
    }

    public Station(Station other) {
        id = other.id;
        index = other.index;
        freq = other.freq;
        strength = other.strength;
        rdsText = other.rdsText;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public void setFreq(int freq) {
        this.freq = freq;
    }

    public int getFreq() {
        return freq;
    }

    public void setStrength(int strength) {
        this.strength = strength;
    }

    public int getStrength() {
        return strength;
    }

    public String getRdsText() {
        return rdsText;
    }

    public void setRdsText(String rdsText) {
        this.rdsText = rdsText;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Station) {
            Station s = (Station) o;
            // Equality needs both id and frequency to match, while hashCode uses only id, so equal
            // stations always hash alike.
            return (this.id == s.id && this.freq == s.getFreq());
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return ("Station_id:" + id).hashCode();
    }

    @Override
    public String toString() {
        return "Station: { index : " + index + " id : " + id + " freq: " + freq + "  strength: " + strength +  "}";
    }
}

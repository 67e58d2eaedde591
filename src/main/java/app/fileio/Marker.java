/*
 * Debounces an integer reading. A new value replaces the accepted one only after enough
 * consecutive sightings, and changed records whether the last update or reset moved the accepted
 * value.
 */
package app.fileio;

public class Marker {
    /**
     * -1 means no value has been accepted; reset returns the value to it.
     */
    public int value = -1;
    public int tmpValue = -1;
    public int count = 0;
    public int passingGrade = 3;
    public boolean changed = false;

    public Marker(int i, int i2) {
        this.tmpValue = i;
        this.value = i;
        this.passingGrade = i2;
    }

    public void reset() {
        // changed is true only if a value was actually cleared. tmpValue is kept, so the old
        // candidate can be counted again.
        this.changed = this.value != -1;
        this.value = -1;
        this.count = 0;
    }

    public int getValue() {
        return this.value;
    }

    public boolean isChanged() {
        return this.changed;
    }

    public boolean matches(int i) {
        return this.value == i;
    }

    /** Accepts a new value only after it was seen passingGrade times in a row. */
    public int update(int i) {
        // With passingGrade 3 and value 5, three calls of update(7) give counts 1, 2 and 3, and
        // the third call returns 7 with changed true. A call with the accepted value resets the
        // count. The first sighting of a new candidate only starts the count, so even a
        // passingGrade of 1 needs two calls.
        int value = this.value;

        if (value != i) {
            if (i == this.tmpValue) {
                this.count++;
                if (this.count >= this.passingGrade) {
                    value = i;
                    this.count = 0;
                }
            } else {
                this.count = 1;
                this.tmpValue = i;
            }
        } else {
            this.count = 0;
        }
        this.changed = (value != this.value);
        if (this.changed) {
            this.value = value;
        }
        return value;
    }

    /**
     * Sets the value directly without touching count or changed.
     */
    public void forceValue(int i) {
        this.tmpValue = i;
        this.value = i;
    }

    @Override
    public String toString() {
        return "Marker: [ mValue : " + this.value + " tmpValue : " + this.tmpValue + " mCount : " + this.count + " passingGrade: " + this.passingGrade + " ]";
    }
}

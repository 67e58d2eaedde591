/*
 * Debounces an integer reading: a new value replaces the held one only after it has been pushed
 * passingGrade times in a row, and isChanged reports whether the latest call switched it.
 */
package util.log;

public class Marker {
	protected int mValue = -1;
	protected int tmpValue = -1;
	protected int mCount = 0;
	protected int passingGrade = 3;
	protected boolean isChanged = false;

	public Marker(int initVal, int max) {
		this.tmpValue = initVal;
		this.mValue = initVal;
		this.passingGrade = max;
	}

	/**
	 * With new Marker(0, 3), a first push(5) stores 5 as the candidate with count 1 and returns 0,
	 * a second makes the count 2 and returns 0, and a third reaches 3, resets the count and
	 * returns 5. Pushing the held value resets the count; a first sighting never switches, so a
	 * grade below 2 acts like 2.
	 */
	public int push(int tmp) {
		if(mValue != tmp){
			if(tmp == tmpValue){
				mCount++;
				if(mCount < passingGrade){
					tmp = mValue;
				}else{
					mCount=0;
				}
			}else{
				mCount = 1;
				tmpValue = tmp;
				tmp = mValue;
			}
		}else{
			mCount = 0;
		}
		this.isChanged = tmp != this.mValue;
		if (isChanged) {
			this.mValue = tmp;
		}
		return tmp;
	}

	/**
	 * Forces the held value and flags a change without touching the candidate, so a pending
	 * candidate starts counting again from its next push.
	 */
	public void clear(int val){
		this.isChanged = true;
		this.mValue = val;
		this.mCount = 0;
	}
	
	public void clear() {
		this.isChanged = mValue != -1;
		this.mValue = -1;
		this.mCount = 0;
	}

	public void reset(int val) {
		this.tmpValue = val;
		this.mValue = val;
	}

	public boolean isChanged() {
		return this.isChanged;
	}

	public int getValue() {
		return this.mValue;
	}

	public boolean isValue(int val) {
		return this.mValue == val;
	}

	@Override
	public String toString() {
		return "Marker: [ mValue : " + mValue + " tmpValue : " + tmpValue + " mCount : " + mCount
				+ " passingGrade: " + passingGrade + " ]";
	}
}

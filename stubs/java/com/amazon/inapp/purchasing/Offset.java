// Stand-in for the Amazon In-App Purchasing SDK's Offset: a point in the user's receipt history.
// Here it is the number of receipts already handed out, or BEGINNING.
package com.amazon.inapp.purchasing;

public class Offset {
	public static final Offset BEGINNING = new Offset("BEGINNING");

	private final String mValue;

	private Offset(String value) {
		mValue = value;
	}

	public static Offset fromString(String value) {
		return BEGINNING.mValue.equals(value) ? BEGINNING : new Offset(value);
	}

	/**
	 * Amazon's offsets are opaque strings; this parses a count.
	 */
	int position() {
		return this == BEGINNING ? 0 : Integer.parseInt(mValue);
	}

	static Offset at(int position) {
		return new Offset(String.valueOf(position));
	}

	@Override
	public String toString() {
		return mValue;
	}
}

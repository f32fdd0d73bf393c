/*
 * Immutable record of a named integer value taken on a date; equals holds only for the same
 * instance.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.util.HashCodeUtils;

import java.util.Date;

/**
 * The class represents a counter.
 * 
 */
public class Counter {

	private String mName;

	private int mValue;

	private Date mDate;

	public Counter(String name, int value, Date date) {
		mName = name;
		mValue = value;
		mDate = date;
	}

	public String getName() {
		return mName;
	}

	public int getValue() {
		return mValue;
	}

	public Date getDate() {
		return mDate;
	}

	@Override
	public boolean equals(Object o) {
		if (null != o && o instanceof Counter) {
			Counter obj = (Counter) o;
			if (this == obj) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		return HashCodeUtils.hash(23, this);
	}

	@Override
	public String toString() {
	    // Requires a non-null date, and the date text depends on the default locale.
	    return "Counter: {name: " + mName + ", val: " + mValue + ", date: " + mDate.toLocaleString() + "}";
	}
}

/*
 * Names a cohort by code and name. equals and hashCode ignore the case of the code, while
 * isExactMatch compares code and name case-sensitively.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.util.EqualsUtils;
import com.meldelix.sdk.economy.util.HashCodeUtils;

public class Cohort {
	protected String mCode;
	protected String mName;
	
	public Cohort(String code, String name){
		this.mCode = code;
		this.mName = name;
	}
	public String getCode(){
		return mCode;
	}
	
	public String getName() {
		return mName;
	}
	
	@Override
	public boolean equals(Object o) {
		if(null != o && o instanceof Cohort ) {
			Cohort obj = (Cohort)o;
			// Codes that differ only in case count as equal, which matches hashIgnoreCase in
			// hashCode.
			if(this== obj || obj.getCode().equalsIgnoreCase(this.getCode())) {
				return true;
			}
		}		
		return false;
}
	@Override
	public int hashCode() {
		return HashCodeUtils.hashIgnoreCase(23, getCode());
	}
	
	@Override
	public String toString() {
		return "Name:"+mName+"Code:"+mCode;
	}
	
	/**
	 * The method checks whether this cohort has exactly same state as given
	 * cohort object
	 * 
	 * @param otherCohort
	 */
	public boolean isExactMatch(Cohort otherCohort) {
		return (EqualsUtils.areEqual(mCode, otherCohort.mCode) && EqualsUtils.areEqual(mName, otherCohort.mName));
	}	

}

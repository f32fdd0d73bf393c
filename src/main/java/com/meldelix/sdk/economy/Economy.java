/*
 * Maps network identifiers between numbers, strings and the Snid enum, and holds the key names for
 * one integration. Each Snid constant overrides toString to return its numeric code as text, and
 * both createSnid overloads compare their input against those strings, so the toString bodies are
 * the only place the mapping is defined. Input matching no constant gives null from either
 * overload. CN360Constants only groups string keys.
 */
package com.meldelix.sdk.economy;

public class Economy {

	public enum Snid
    {
        /**
         * The override changes only toString; name() and valueOf still use the constant names such
         * as FACEBOOK.
         */
        FACEBOOK {
            public String toString() {
                return "1";
            }
        },
        TWITTER{
            public String toString() {
                return "17";
            }
        },
        MELDELIX{
            public String toString() {
                return "18";
            }
        },
        GWF {
            public String toString() {
                return "22";
            }
        },
        ANONYMOUS {
            public String toString() {
                return "24";
            }
        },
        OMGPOP {
            public String toString() {
                return "31";
            }
        },
        ZYNGALIVE{
            public String toString() {
                return "104";
            }
        },
        KAKAO{
            public String toString(){
                return "105";
            }
        },
        CN360 {
            public String toString() {
                return "106";
            }
        }
    };

	/*
	 * Helper to convert int snid to enum
	 */
	public static Snid createSnid(int snid) {
    	//NOTE: Cannot use the toString() method in case statements, must do this ugly if block
		Snid retValue = null;
		// Each constant's string is parsed back to an int and compared, so 17 matches TWITTER and
		// 105 matches KAKAO; a value with no constant, such as 2, falls through every branch and
		// null is returned.
		if(Integer.parseInt(Snid.FACEBOOK.toString()) == snid)
			retValue = Snid.FACEBOOK;
		else if(Integer.parseInt(Snid.MELDELIX.toString()) == snid)
			retValue = Snid.MELDELIX;
		else if(Integer.parseInt(Snid.ZYNGALIVE.toString()) == snid)
			retValue = Snid.ZYNGALIVE;
		else if(Integer.parseInt(Snid.ANONYMOUS.toString()) == snid)
			retValue = Snid.ANONYMOUS;
		else if(Integer.parseInt(Snid.GWF.toString()) == snid)
			retValue = Snid.GWF;
		else if(Integer.parseInt(Snid.OMGPOP.toString()) == snid)
			retValue = Snid.OMGPOP;
		else if(Integer.parseInt(Snid.TWITTER.toString()) == snid)
			retValue = Snid.TWITTER;
		else if(Integer.parseInt(Snid.KAKAO.toString()) == snid)
			retValue = Snid.KAKAO;
		else if(Integer.parseInt(Snid.CN360.toString()) == snid)
			retValue = Snid.CN360;

		return retValue;
	}

	public static Snid createSnid(String snid) {
    	//NOTE: Cannot use the toString() method in case statements, must do this ugly if block
		Snid retValue = null;
		// equals is called on the constant's string, so a null argument yields null rather than an
		// exception; matching is exact, so "017" or " 17" finds nothing.
		if(Snid.FACEBOOK.toString().equals(snid))
			retValue = Snid.FACEBOOK;
		else if(Snid.MELDELIX.toString().equals(snid))
			retValue = Snid.MELDELIX;
		else if(Snid.ZYNGALIVE.toString().equals(snid))
			retValue = Snid.ZYNGALIVE;
		else if(Snid.ANONYMOUS.toString().equals(snid))
			retValue = Snid.ANONYMOUS;
		else if(Snid.GWF.toString().equals(snid))
			retValue = Snid.GWF;
		else if(Snid.OMGPOP.toString().equals(snid))
			retValue = Snid.OMGPOP;
		else if(Snid.TWITTER.toString().equals(snid))
			retValue = Snid.TWITTER;
		else if(Snid.KAKAO.toString().equals(snid))
			retValue = Snid.KAKAO;
		else if(Snid.CN360.toString().equals(snid))
			retValue = Snid.CN360;

		return retValue;
	}

	/*
	 * Interface for constants required for 360 integration.
	 */
	public interface CN360Constants {
		/**
		 * Fields of an interface are implicitly public static final, so these are shared
		 * constants.
		 */
		public String ACCESS_TOKEN = "accessToken";
		public String QIHOO_USER_ID = "qihooUserId";
		public String APP_USER_NAME = "appUserName";
		public String APP_ID = "appId";
		public String APP_KEY = "appKey";
		public String IS_LANDSCAPE = "isLandscape";
		public String PRIVATE_KEY = "privateKey";
		public String APP_NAME = "appName";
	}
}

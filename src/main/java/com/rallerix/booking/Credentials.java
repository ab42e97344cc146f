package com.rallerix.booking;

/**
 * The registered phone number (the login code) and the main password ("glowneHaslo") that
 * mobile/zaloguj returned for it.
 */
public class Credentials {

    /**
     * Demo number: it skips the SMS step and logs in with masterToken.
     */
    public static final String masterCode = "000000000";
    public static final String masterToken = "wicar-master-token";
    /**
     * Corporation ids the master code uses instead of the configured ones.
     */
    public static final int[] defaultCodes = {3, 5, 8};

    private String code;
    private String mainPassword;

    public Credentials(String code, String mainPassword) {
        this.code = code;
        this.mainPassword = mainPassword;
    }

    /**
     * A null code never matches.
     */
    public static boolean matchesMasterCode(String code) {
        return masterCode.equals(code);
    }

    public String getCode() {
        return code;
    }

    /**
     * The master code always uses the master token; any other number uses its stored password.
     */
    public String getEffectiveToken() {
        return matchesMasterCode(code) ? masterToken : mainPassword;
    }
}

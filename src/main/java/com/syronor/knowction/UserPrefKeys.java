package com.syronor.knowction;

/**
 * Keys of the logged-in user's preferences. userId lives in the default preferences (CommonUtils);
 * every other key in knowction_spf (PrefUtils).
 */
public class UserPrefKeys {

    public static final String userId = "userId";

    public static final String userLoginTokenSecret = "userLoginTokenSecret";

    public static final String authLevel = "authLevel";

    public static final String authSciences = "authSciences";

    public static final String authCodeOfAli = "authCodeOfAli";

    public static final String userGradeKey = "userGradeKey";

    public static final String userNickName = "userNickName";

    public static final String userAvatarAddr = "userAvatarAddr";

    public static final String userStatusDesc = "userStatusDesc";
}

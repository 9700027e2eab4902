package n4;

import zenvafen.doing.DoingApplication;

/**
 * The signed-in account of this process.
 */
public class AccountUtil {

    /** True once a login has set the user's id. */
    public static boolean isLoggedIn() {
        return DoingApplication.currentUser != null && DoingApplication.currentUser.getUid() != -1;
    }
}

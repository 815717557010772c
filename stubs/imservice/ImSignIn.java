/*
 * Answers synchronously, on the caller's thread, before signIn returns.
 */
package imservice;

/**
 * Stand-in for the IM sign-in service that TUIKit.login calls. It signs in any non-empty user id
 * with a non-empty userSig and refuses the rest; it checks no signature and opens no connection.
 */
public final class ImSignIn {

    public interface Result {
        void onSignedIn();

        void onRefused(int code, String reason);
    }

    public static void signIn(String userId, String userSig, Result result) {
        if (userId == null || userId.isEmpty() || userSig == null || userSig.isEmpty()) {
            result.onRefused(6017, "userId or userSig is empty");
        } else {
            result.onSignedIn();
        }
    }
}

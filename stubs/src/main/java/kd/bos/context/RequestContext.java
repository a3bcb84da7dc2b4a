package kd.bos.context;

/**
 * Stand-in of the host platform: the current request, holding the signed-in user. The host sets
 * the user; there is no sign-in.
 */
public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private long userId;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    /** Host: sets the current user. */
    public void setCurrUserId(long userId) {
        this.userId = userId;
    }
}

/* Stand-in for the platform's RequestContext: who and where the current request runs (user, org, account). */
package kd.bos.context;

public class RequestContext {

    private static volatile RequestContext defaultContext = new RequestContext();
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private long currUserId;
    private String userName = "";
    private long orgId;
    private String accountId = "";

    /** The context of the current thread; a thread with none sees the last one set by the runner. */
    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        return ctx != null ? ctx : defaultContext;
    }

    /** Makes ctx the current thread's context and the default for threads that have none. */
    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
        defaultContext = ctx;
    }

    /** Binds ctx to the current thread only (used by worker threads); null unbinds. */
    public static void setCurrent(RequestContext ctx) {
        if (ctx == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(ctx);
        }
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getAccountId() {
        return accountId;
    }
}

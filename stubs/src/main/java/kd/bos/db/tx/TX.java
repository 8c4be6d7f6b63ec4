/* Stand-in for the platform's TX: transaction scopes of this thread over the in-memory store and H2. */
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

public class TX {

    private static final ThreadLocal<Deque<TXHandle>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);

    /** Joins the current transaction, or starts one. */
    public static TXHandle required() {
        Deque<TXHandle> scopes = SCOPES.get();
        TXHandle h = new TXHandle(scopes.peek());
        scopes.push(h);
        return h;
    }

    /** Starts a transaction of its own, apart from the current one. */
    public static TXHandle requiresNew() {
        TXHandle h = new TXHandle(null);
        SCOPES.get().push(h);
        return h;
    }

    /** Runs the listener when the current transaction commits (at once when there is none). */
    public static void addCommitListener(CommitListener listener) {
        TXHandle current = SCOPES.get().peek();
        if (current == null) {
            listener.onCommitted();
        } else {
            current.addListener(listener);
        }
    }

    static void pop(TXHandle h) {
        SCOPES.get().remove(h);
    }
}

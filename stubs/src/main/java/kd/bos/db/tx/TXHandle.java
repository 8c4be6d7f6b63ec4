/* Stand-in for the platform's TXHandle: one scope of a transaction; the outermost one commits or rolls back the store and H2. */
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;

import standin.MemoryStore;
import standin.SqlDatabase;

public class TXHandle implements AutoCloseable {

    private final TXHandle root;
    private final List<CommitListener> listeners = new ArrayList<>();
    private boolean rollback;
    private boolean done;

    TXHandle(TXHandle joined) {
        this.root = joined == null ? this : joined.root;
        if (root == this) {
            MemoryStore.get().beginJournal();
            SqlDatabase.get().begin();
        }
    }

    /** Marks the whole transaction for rollback. */
    public void markRollback() {
        root.rollback = true;
    }

    void addListener(CommitListener listener) {
        root.listeners.add(listener);
    }

    /** Ends the transaction now (a scope that joined an outer one leaves it to the outer one). */
    public void commit() {
        if (root == this && !done) {
            finish();
        }
    }

    @Override
    public void close() {
        try {
            if (root == this && !done) {
                finish();
            }
        } finally {
            TX.pop(this);
        }
    }

    private void finish() {
        done = true;
        try {
            SqlDatabase.get().end(rollback);
        } finally {
            MemoryStore.get().endJournal(rollback);
        }
        TX.pop(this);
        for (CommitListener l : new ArrayList<>(listeners)) {
            if (rollback) {
                l.onRollbacked();
            } else {
                l.onCommitted();
            }
        }
    }
}

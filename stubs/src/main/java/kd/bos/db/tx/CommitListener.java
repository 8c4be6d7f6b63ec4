/* Stand-in for the platform's CommitListener: told when the transaction it was added to commits. */
package kd.bos.db.tx;

public interface CommitListener {

    void onCommitted();

    default void onRollbacked() {
    }
}

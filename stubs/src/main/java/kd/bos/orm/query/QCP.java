/* Stand-in for the platform's QCP: the compare operators of a QFilter. */
package kd.bos.orm.query;

public final class QCP {

    public static final String equals = "=";
    public static final String in = "in";

    private QCP() {
    }
}

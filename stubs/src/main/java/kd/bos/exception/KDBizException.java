/* Stand-in for the platform's KDBizException: a business rule failure carrying its message. */
package kd.bos.exception;

public class KDBizException extends KDException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}

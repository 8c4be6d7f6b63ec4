// Stand-in of the platform's validation error level (kd.bos): how hard an operation error stops its object.
package kd.bos.entity.validate;

public enum ErrorLevel {
    /** Stops every object of the operation. */
    FatalError,
    /** Stops the object that it names. */
    Error,
    /** Reported only. */
    Warning
}

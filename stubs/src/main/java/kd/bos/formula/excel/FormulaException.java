/* Stand-in for the platform's FormulaException: a formula that cannot be parsed or evaluated. */
package kd.bos.formula.excel;

public class FormulaException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FormulaException(String message) {
        super(message);
    }
}

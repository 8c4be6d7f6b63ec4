/*
 * Stand-in for the platform's Expr: a parsed Excel-style expression. Supported: decimal numbers,
 * variables (letters, digits, '_', '.', '$'; looked up by name, then ignoring case), + - * /,
 * unary + and -, parentheses, and SUM(a, b, ...). Values are BigDecimal; a null or blank variable
 * counts as 0; division by zero throws ArithmeticException.
 */
package kd.bos.formula.excel;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class Expr {

    /** Stand-in: the value of this expression with the given variables. */
    public abstract BigDecimal evaluate(Map<String, ?> variables);

    /** Stand-in: parses text; throws FormulaException on a syntax error. */
    public static Expr parse(String text) {
        if (text == null) {
            throw new FormulaException("formula is null");
        }
        Parser parser = new Parser(text);
        Expr expr = parser.sum();
        parser.skipSpaces();
        if (parser.pos < text.length()) {
            throw new FormulaException("unexpected '" + text.charAt(parser.pos) + "' at " + parser.pos + " in " + text);
        }
        return expr;
    }

    private static BigDecimal toNumber(String name, Object val) {
        if (val == null) {
            return BigDecimal.ZERO;
        }
        if (val instanceof BigDecimal) {
            return (BigDecimal) val;
        }
        String s = val.toString().trim().replace(",", "");
        if (s.isEmpty()) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            throw new FormulaException("variable " + name + " is not a number: " + val);
        }
    }

    private static final class Parser {
        private final String text;
        private int pos;

        Parser(String text) {
            this.text = text;
        }

        void skipSpaces() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        boolean eat(char c) {
            skipSpaces();
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        Expr sum() {
            Expr left = product();
            while (true) {
                if (eat('+')) {
                    Expr a = left, b = product();
                    left = new Expr() {
                        public BigDecimal evaluate(Map<String, ?> v) {
                            return a.evaluate(v).add(b.evaluate(v));
                        }
                    };
                } else if (eat('-')) {
                    Expr a = left, b = product();
                    left = new Expr() {
                        public BigDecimal evaluate(Map<String, ?> v) {
                            return a.evaluate(v).subtract(b.evaluate(v));
                        }
                    };
                } else {
                    return left;
                }
            }
        }

        Expr product() {
            Expr left = unary();
            while (true) {
                if (eat('*')) {
                    Expr a = left, b = unary();
                    left = new Expr() {
                        public BigDecimal evaluate(Map<String, ?> v) {
                            return a.evaluate(v).multiply(b.evaluate(v));
                        }
                    };
                } else if (eat('/')) {
                    Expr a = left, b = unary();
                    left = new Expr() {
                        public BigDecimal evaluate(Map<String, ?> v) {
                            return a.evaluate(v).divide(b.evaluate(v), MathContext.DECIMAL128);
                        }
                    };
                } else {
                    return left;
                }
            }
        }

        Expr unary() {
            if (eat('-')) {
                Expr a = unary();
                return new Expr() {
                    public BigDecimal evaluate(Map<String, ?> v) {
                        return a.evaluate(v).negate();
                    }
                };
            }
            if (eat('+')) {
                return unary();
            }
            return primary();
        }

        Expr primary() {
            skipSpaces();
            if (pos >= text.length()) {
                throw new FormulaException("unexpected end of formula: " + text);
            }
            char c = text.charAt(pos);
            if (c == '(') {
                pos++;
                Expr inner = sum();
                if (!eat(')')) {
                    throw new FormulaException("missing ')' in " + text);
                }
                return inner;
            }
            if (Character.isDigit(c) || c == '.') {
                int start = pos;
                while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                    pos++;
                }
                BigDecimal num;
                try {
                    num = new BigDecimal(text.substring(start, pos));
                } catch (NumberFormatException e) {
                    throw new FormulaException("bad number '" + text.substring(start, pos) + "' in " + text);
                }
                return new Expr() {
                    public BigDecimal evaluate(Map<String, ?> v) {
                        return num;
                    }
                };
            }
            if (Character.isLetter(c) || c == '_' || c == '$') {
                int start = pos;
                while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "_.$".indexOf(text.charAt(pos)) >= 0)) {
                    pos++;
                }
                String name = text.substring(start, pos);
                if (eat('(')) {
                    return function(name);
                }
                return new Expr() {
                    public BigDecimal evaluate(Map<String, ?> v) {
                        if (v != null && v.containsKey(name)) {
                            return toNumber(name, v.get(name));
                        }
                        if (v != null) {
                            for (Map.Entry<String, ?> e : v.entrySet()) {
                                if (name.equalsIgnoreCase(e.getKey())) {
                                    return toNumber(name, e.getValue());
                                }
                            }
                        }
                        throw new FormulaException("variable " + name + " has no value");
                    }
                };
            }
            throw new FormulaException("unexpected '" + c + "' at " + pos + " in " + text);
        }

        Expr function(String name) {
            List<Expr> args = new ArrayList<>();
            if (!eat(')')) {
                do {
                    args.add(sum());
                } while (eat(','));
                if (!eat(')')) {
                    throw new FormulaException("missing ')' after arguments of " + name + " in " + text);
                }
            }
            if ("SUM".equalsIgnoreCase(name)) {
                return new Expr() {
                    public BigDecimal evaluate(Map<String, ?> v) {
                        BigDecimal total = BigDecimal.ZERO;
                        for (Expr arg : args) {
                            total = total.add(arg.evaluate(v));
                        }
                        return total;
                    }
                };
            }
            throw new FormulaException("unknown function " + name + " in " + text);
        }
    }
}

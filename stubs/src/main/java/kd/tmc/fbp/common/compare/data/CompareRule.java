/*
 * Stand-in for the treasury layer's CompareRule: one condition between a source row and a target
 * row (maps of field values): source[srcField] against target[tarField]. EQUALS needs equal texts;
 * STR_MATCH needs one text to contain the other. An empty value fails the rule unless emptyMatch
 * is set and both are empty.
 */
package kd.tmc.fbp.common.compare.data;

import java.util.Map;

public class CompareRule {

    public enum Symbol {
        EQUALS,
        STR_MATCH
    }

    private final Symbol symbol;
    private final Object extraVal;
    private final String srcField;
    private final String tarField;
    private final boolean emptyMatch;

    public CompareRule(Symbol symbol, Object extraVal, String srcField, String tarField, boolean emptyMatch) {
        this.symbol = symbol;
        this.extraVal = extraVal;
        this.srcField = srcField;
        this.tarField = tarField;
        this.emptyMatch = emptyMatch;
    }

    public boolean match(Map<String, Object> src, Map<String, Object> tar) {
        String s = text(src.get(srcField));
        String t = text(tar.get(tarField));
        if (s == null || t == null) {
            return emptyMatch && s == null && t == null;
        }
        switch (symbol) {
            case EQUALS:
                return s.equals(t);
            case STR_MATCH:
                return s.contains(t) || t.contains(s);
            default:
                throw new IllegalStateException("unsupported compare symbol " + symbol);
        }
    }

    private static String text(Object val) {
        if (val == null) {
            return null;
        }
        String s = val.toString().trim();
        return s.isEmpty() ? null : s;
    }

    @Override
    public String toString() {
        return srcField + " " + symbol + (extraVal == null ? "" : "(" + extraVal + ")") + " " + tarField;
    }
}

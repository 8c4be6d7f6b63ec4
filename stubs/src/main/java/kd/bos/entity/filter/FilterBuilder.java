/* Stand-in for the platform's FilterBuilder: turns a FilterCondition into a QFilter (AND before OR, brackets kept). */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;
    private List<Object> tokens;
    private int pos;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition, boolean isSimpleFilter) {
        this.entityType = entityType;
        this.condition = condition;
    }

    /** Builds the QFilter; an empty condition gives none. */
    public void buildFilter(boolean isHasPermission) {
        List<SimpleFilterRow> rows = condition == null ? new ArrayList<>() : condition.getFilterRow();
        tokens = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            if (i > 0) {
                tokens.add(isOr(row) ? "or" : "and");
            }
            brackets(row.getLeftBracket(), '(');
            tokens.add(row);
            brackets(row.getRightBracket(), ')');
        }
        int depth = 0;
        for (java.util.Iterator<Object> it = tokens.iterator(); it.hasNext(); ) {
            Object t = it.next();
            depth += "(".equals(t) ? 1 : 0;
            if (")".equals(t) && depth-- == 0) {
                depth = 0;
                it.remove();
            }
        }
        pos = 0;
        qFilter = rows.isEmpty() ? null : orExpr();
    }

    /** The built filter (null when the condition is empty). */
    public QFilter getQFilter() {
        return qFilter;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    private void brackets(String s, char c) {
        for (char x : s == null ? new char[0] : s.toCharArray()) {
            if (x == c) {
                tokens.add(String.valueOf(c));
            }
        }
    }

    private Object peek() {
        return pos < tokens.size() ? tokens.get(pos) : null;
    }

    private QFilter orExpr() {
        QFilter left = andExpr();
        while ("or".equals(peek())) {
            pos++;
            left = left.or(andExpr());
        }
        return left;
    }

    private QFilter andExpr() {
        QFilter left = primary();
        while ("and".equals(peek())) {
            pos++;
            left = left.and(primary());
        }
        return left;
    }

    private QFilter primary() {
        Object t = tokens.get(pos++);
        if ("(".equals(t)) {
            QFilter inner = orExpr();
            if (")".equals(peek())) {
                pos++;
            }
            return inner;
        }
        return toFilter((SimpleFilterRow) t);
    }

    private static boolean isOr(SimpleFilterRow row) {
        String logic = row.getLogic() == null ? "" : row.getLogic().trim().toLowerCase(Locale.ROOT);
        return "1".equals(logic) || "or".equals(logic);
    }

    private static QFilter toFilter(SimpleFilterRow row) {
        String cp = row.getCompareType() == null ? "=" : row.getCompareType().trim().toLowerCase(Locale.ROOT);
        List<Object> values = new ArrayList<>();
        row.getValue().forEach(v -> values.add(v.getValue()));
        if (cp.endsWith("in")) {
            return new QFilter(row.getFieldName(), cp, values);
        }
        return new QFilter(row.getFieldName(), cp, values.isEmpty() ? null : values.get(0));
    }
}

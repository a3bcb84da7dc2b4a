package kd.bos.orm.query;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Stand-in of the host platform: a filter on a property path such as "entryentity.entrycontract.id"
 * or "period.enddate", evaluated in memory. A path through an entry matches if any row does; a
 * reference compares by its pk; numbers compare by value whatever their Java type (a String "7"
 * finds 7); a LocalDate compares with a Date.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> and = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        and.add(filter);
        return this;
    }

    /** Host: true when the object passes this filter and every filter joined to it. */
    public boolean test(DynamicObject object) {
        return matches(object, property.split("\\."), 0) && and.stream().allMatch(filter -> filter.test(object));
    }

    private boolean matches(Object current, String[] path, int index) {
        if (current instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) current).stream().anyMatch(row -> matches(row, path, index));
        }
        if (index == path.length) {
            return compare(current);
        }
        if (!(current instanceof DynamicObject)) {
            return compare(null);
        }
        DynamicObject object = (DynamicObject) current;
        return matches("id".equals(path[index]) ? object.getPkValue() : object.get(path[index]), path, index + 1);
    }

    private boolean compare(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case "in":
                return values().stream().anyMatch(it -> same(actual, it));
            case "not in":
                return values().stream().noneMatch(it -> same(actual, it));
            case "<":
                return order(actual, value, -1);
            case "<=":
                return order(actual, value, -1, 0);
            case ">":
                return order(actual, value, 1);
            case ">=":
                return order(actual, value, 1, 0);
            default:
                throw new IllegalArgumentException("compare operator not supported: " + cp);
        }
    }

    private Collection<?> values() {
        return value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
    }

    private static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return a.toString().equals(b.toString());
    }

    // As in SQL, a missing value passes no ordering compare.
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean order(Object a, Object b, int... signs) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return false;
        }
        int sign = Integer.signum(a.getClass() != b.getClass()
                ? a.toString().compareTo(b.toString()) : ((Comparable) a).compareTo(b));
        return Arrays.stream(signs).anyMatch(it -> it == sign);
    }

    // A reference becomes its pk, a number a BigDecimal, a date a Date.
    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof LocalDate) {
            return Date.from(((LocalDate) value).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        if (value instanceof Number || value instanceof String && ((String) value).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(value.toString());
        }
        return value;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        and.forEach(filter -> text.append(" AND ").append(filter));
        return text.toString();
    }
}

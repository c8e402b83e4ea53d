// Stand-in for Realm's query: filters a snapshot of a table's rows, reading fields by name through
// reflection; between is inclusive at both ends, as in Realm.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {

    private final List<E> mRows;

    RealmQuery(List<E> rows) {
        mRows = rows;
    }

    public RealmQuery<E> equalTo(String fieldName, Double value) {
        return keepEqual(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return keepEqual(fieldName, value);
    }

    public RealmQuery<E> between(String fieldName, int from, int to) {
        mRows.removeIf(row -> {
            Number value = (Number) get(row, fieldName);
            return value == null || value.longValue() < from || value.longValue() > to;
        });
        return this;
    }

    /** The largest value of the field among the rows, or null when there is none. */
    public Number max(String fieldName) {
        Number max = null;
        for (E row : mRows) {
            Number value = (Number) get(row, fieldName);
            if (value != null && (max == null || value.doubleValue() > max.doubleValue())) {
                max = value;
            }
        }
        return max;
    }

    public E findFirst() {
        return mRows.isEmpty() ? null : mRows.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(new ArrayList<>(mRows));
    }

    private RealmQuery<E> keepEqual(String fieldName, Object value) {
        mRows.removeIf(row -> !Objects.equals(get(row, fieldName), value));
        return this;
    }

    private static Object get(Object row, String fieldName) {
        try {
            Field field = row.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(row);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No field " + fieldName + " in " + row.getClass().getName(), e);
        }
    }
}

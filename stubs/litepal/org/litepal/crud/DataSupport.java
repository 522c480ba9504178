// Stands for LitePal's DataSupport, the base class of the app's stored models: a table per model
// class (named after it), a column per non-static, non-transient field of a simple type, and an
// "id" row key kept on the object (and in its own int/long "id" field, if it has one).
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePal;
import org.litepal.crud.async.AsyncExecutor;
import org.litepal.crud.callback.CountCallback;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataSupport {
    /**
     * Only fields of these types become columns. Unlike LitePal, which also maps java.util.Date,
     * byte arrays and associated models, this stub neither stores nor reads a field of any other
     * type.
     */
    private static final List<Class<?>> SIMPLE = Arrays.<Class<?>>asList(String.class, int.class,
            Integer.class, long.class, Long.class, boolean.class, Boolean.class, double.class, Double.class,
            float.class, Float.class);

    private transient long baseObjId;

    /** Inserts this object, or updates its row if it was saved or read before. */
    public boolean save() {
        SQLiteDatabase db = table(getClass());
        ContentValues values = values(this, false);
        String table = getClass().getSimpleName();
        if (baseObjId > 0) {
            return db.update(table, values, "id = ?", new String[]{String.valueOf(baseObjId)}) > 0;
        }
        long id = db.insert(table, null, values);
        if (id > 0) {
            setId(this, id);
        }
        return id > 0;
    }

    /** Writes this object's non-default fields to the rows matching the conditions (all rows without any). */
    public int updateAll(String... conditions) {
        ContentValues values = values(this, true);
        if (values.size() == 0) {
            return 0;
        }
        return table(getClass()).update(getClass().getSimpleName(), values, selection(conditions),
                args(conditions));
    }

    public static int deleteAll(Class<?> modelClass, String... conditions) {
        return table(modelClass).delete(modelClass.getSimpleName(), selection(conditions), args(conditions));
    }

    /** conditions[0] is the SQL condition with '?' placeholders, the rest are their values. */
    public static ClusterQuery where(String... conditions) {
        ClusterQuery query = new ClusterQuery();
        query.conditions = conditions;
        return query;
    }

    public static ClusterQuery order(String column) {
        ClusterQuery query = new ClusterQuery();
        query.order = column;
        return query;
    }

    public static AsyncExecutor<Integer, CountCallback> countAsync(final Class<?> modelClass) {
        return new AsyncExecutor<>(() -> (int) DatabaseUtils.queryNumEntries(table(modelClass),
                modelClass.getSimpleName()), CountCallback::onFinish);
    }

    static <T> List<T> query(Class<T> modelClass, String[] conditions, String order, String limit) {
        List<T> rows = new ArrayList<>();
        try (Cursor c = table(modelClass).query(modelClass.getSimpleName(), null, selection(conditions),
                args(conditions), null, null, order, limit)) {
            Constructor<T> constructor = modelClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (c.moveToNext()) {
                T row = constructor.newInstance();
                for (Field f : fields(modelClass)) {
                    int i = c.getColumnIndex(f.getName());
                    if (i >= 0 && !c.isNull(i)) {
                        f.set(row, read(c, i, f.getType()));
                    }
                }
                setId((DataSupport) row, c.getLong(c.getColumnIndex("id")));
                rows.add(row);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        return rows;
    }

    private static Object read(Cursor c, int i, Class<?> type) {
        if (type == String.class) {
            return c.getString(i);
        } else if (type == int.class || type == Integer.class) {
            return c.getInt(i);
        } else if (type == long.class || type == Long.class) {
            return c.getLong(i);
        } else if (type == boolean.class || type == Boolean.class) {
            return c.getInt(i) != 0;
        } else if (type == double.class || type == Double.class) {
            return c.getDouble(i);
        }
        return c.getFloat(i);
    }

    /** The column values of a model; with nonDefaultOnly, just the fields not null, 0 or false. */
    private static ContentValues values(Object model, boolean nonDefaultOnly) {
        ContentValues values = new ContentValues();
        try {
            for (Field f : fields(model.getClass())) {
                Object v = f.get(model);
                boolean isDefault = v == null || Boolean.FALSE.equals(v)
                        || (v instanceof Number && ((Number) v).doubleValue() == 0);
                if (isId(f) || (nonDefaultOnly && isDefault)) {
                    continue;
                }
                if (v == null) {
                    values.putNull(f.getName());
                } else if (v instanceof String) {
                    values.put(f.getName(), (String) v);
                } else if (v instanceof Boolean) {
                    values.put(f.getName(), (Boolean) v ? 1 : 0);
                } else if (v instanceof Double || v instanceof Float) {
                    values.put(f.getName(), ((Number) v).doubleValue());
                } else {
                    values.put(f.getName(), ((Number) v).longValue());
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return values;
    }

    private static void setId(DataSupport model, long id) {
        model.baseObjId = id;
        try {
            for (Field f : fields(model.getClass())) {
                if (isId(f)) {
                    boolean isInt = f.getType() == int.class || f.getType() == Integer.class;
                    f.set(model, isInt ? (Object) (int) id : id);
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static boolean isId(Field f) {
        Class<?> t = f.getType();
        return f.getName().equalsIgnoreCase("id")
                && (t == int.class || t == Integer.class || t == long.class || t == Long.class);
    }

    private static List<Field> fields(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = modelClass; c != DataSupport.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod) && SIMPLE.contains(f.getType())) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    /** The database, with the model's table created if it is not there yet. */
    private static SQLiteDatabase table(Class<?> modelClass) {
        // Every call runs CREATE TABLE IF NOT EXISTS built from the class's current fields, so a
        // table that already exists is never altered. Unlike LitePal, which creates and upgrades
        // tables from litepal.xml and its version number, a field added later gets no column here.
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + modelClass.getSimpleName()
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field f : fields(modelClass)) {
            if (!isId(f)) {
                Class<?> t = f.getType();
                boolean real = t == double.class || t == Double.class || t == float.class || t == Float.class;
                sql.append(", ").append(f.getName())
                        .append(t == String.class ? " TEXT" : real ? " REAL" : " INTEGER");
            }
        }
        SQLiteDatabase db = LitePal.getDatabase();
        db.execSQL(sql.append(")").toString());
        return db;
    }

    private static String selection(String[] conditions) {
        return conditions.length > 0 ? conditions[0] : null;
    }

    private static String[] args(String[] conditions) {
        return conditions.length > 1 ? Arrays.copyOfRange(conditions, 1, conditions.length) : null;
    }
}

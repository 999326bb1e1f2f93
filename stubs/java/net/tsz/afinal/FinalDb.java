// Stand-in for afinal's net.tsz.afinal.FinalDb (library not served by any registry): the members the
// app calls, over one SQLite database.
package net.tsz.afinal;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One table per entity class, made on first use: a row key of its own (_fdb_key) plus one TEXT column
 * per instance field (static and transient ones skipped) under the field's name, so a field named id is
 * an ordinary column. Where strings are used as given; the values written here are bound parameters.
 */
public class FinalDb {
    private static FinalDb instance;
    private final Context app;
    private final SQLiteDatabase db;
    private final Set<Class<?>> tables = new HashSet<>();

    private FinalDb(Context app) {
        this.app = app;
        db = app.openOrCreateDatabase("afinal.db", Context.MODE_PRIVATE, null);
    }

    /** The app's one database; opened again only when the application context changes (a new app run). */
    public static synchronized FinalDb create(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.app != app) instance = new FinalDb(app);
        return instance;
    }

    public void save(Object entity) {
        List<Field> fs = fields(entity.getClass());
        StringBuilder cols = new StringBuilder(), marks = new StringBuilder();
        for (Field f : fs) {
            cols.append(cols.length() == 0 ? "\"" : ",\"").append(f.getName()).append('"');
            marks.append(marks.length() == 0 ? "?" : ",?");
        }
        db.execSQL("INSERT INTO " + table(entity.getClass(), fs) + " (" + cols + ") VALUES (" + marks + ")", values(entity, fs));
    }

    /** Writes every column of the rows matching where. */
    public void update(Object entity, String where) {
        List<Field> fs = fields(entity.getClass());
        StringBuilder set = new StringBuilder();
        for (Field f : fs) set.append(set.length() == 0 ? "\"" : ",\"").append(f.getName()).append("\"=?");
        db.execSQL("UPDATE " + table(entity.getClass(), fs) + " SET " + set + " WHERE " + where, values(entity, fs));
    }

    public <T> List<T> findAll(Class<T> clazz) {
        return findAllByWhere(clazz, null);
    }

    /** New beans built from the matching rows, in the order they were saved. */
    public <T> List<T> findAllByWhere(Class<T> clazz, String where) {
        List<Field> fs = fields(clazz);
        List<T> list = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT * FROM " + table(clazz, fs) + (where == null ? "" : " WHERE " + where) + " ORDER BY _fdb_key", null)) {
            while (c.moveToNext()) {
                T bean = clazz.getDeclaredConstructor().newInstance();
                for (Field f : fs) {
                    int i = c.getColumnIndex(f.getName());
                    Object v = i < 0 ? null : parse(f.getType(), c.getString(i));
                    if (v != null) f.set(bean, v);
                }
                list.add(bean);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        return list;
    }

    public void deleteAll(Class<?> clazz) {
        db.execSQL("DELETE FROM " + table(clazz, fields(clazz)));
    }

    public void deleteByWhere(Class<?> clazz, String where, Object... args) {
        db.execSQL("DELETE FROM " + table(clazz, fields(clazz)) + " WHERE " + where, args);
    }

    private synchronized String table(Class<?> clazz, List<Field> fs) {
        String name = '"' + clazz.getName().replace('.', '_') + '"';
        if (tables.add(clazz)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + name + " (_fdb_key INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field f : fs) sql.append(",\"").append(f.getName()).append("\" TEXT");
            db.execSQL(sql.append(')').toString());
        }
        return name;
    }

    private static List<Field> fields(Class<?> clazz) {
        List<Field> fs = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (!f.isSynthetic() && (f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
                    f.setAccessible(true);
                    fs.add(f);
                }
        return fs;
    }

    private static Object[] values(Object entity, List<Field> fs) {
        Object[] vs = new Object[fs.size()];
        try {
            for (int i = 0; i < vs.length; i++) {
                Object v = fs.get(i).get(entity);
                vs[i] = v == null ? null : String.valueOf(v);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return vs;
    }

    /** The stored text as the field's type: String as is, others through their valueOf(String); else null. */
    private static Object parse(Class<?> type, String s) {
        if (s == null || type.isAssignableFrom(String.class)) return s;
        try {
            return MethodType.methodType(type).wrap().returnType().getMethod("valueOf", String.class).invoke(null, s);
        } catch (Exception e) {
            return null;
        }
    }
}

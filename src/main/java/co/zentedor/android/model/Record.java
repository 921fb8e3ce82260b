/*
 * Base for synced records: holds the id, createdAt and updatedAt Field wrappers and registers them
 * in a shared Fields list. Each constructor goes through one of two init overloads, and each
 * overload ends by calling initFields. Subclasses override init to build their own fields first
 * and then call super.init. buildInstance dispatches to a subclass factory.
 */
package co.zentedor.android.model;

import co.zentedor.android.util.Field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

/**
 * Base for synced records. Two records are equal only when both have an id and the ids match.
 * Without an id, equals returns false. hashCode follows the id.
 */
public abstract class Record {
    public final static String FIELD_ID = "_id";
    public final static String FIELD_CREATED_AT = "created_at";
    public final static String FIELD_UPDATED_AT = "updated_at";
    public final static String FIELD_LAT = "lat";
    public final static String FIELD_LON = "lon";

    /**
     * True only when the no-arg constructor is used; every constructor that takes an id or a map
     * sets it to false.
     */
    public boolean isNewRecord;
    public Field<String> id = new Field<>(String.class, FIELD_ID);
    public Field<Calendar> createdAt = new Field<>(Calendar.class, FIELD_CREATED_AT);
    public Field<Calendar> updatedAt = new Field<>(Calendar.class, FIELD_UPDATED_AT);
    public final Fields fields = new Fields();

    public Record() {
        init(null, true);
    }

    public Record(String id) {
        init(id, false);
    }

    /**
     * Unlike the overload below, this one passes the id to the field even when it is null. The
     * whole map goes to createdAt and updatedAt.
     */
    protected void init(String id, Map<String, Object> fields, boolean isNewRecord) {
        this.isNewRecord = isNewRecord;
        this.id.init(id);
        createdAt.init(fields);
        updatedAt.init(fields);

        initFields();
    }

    /**
     * The id is left uninitialised when null, so a record built with the no-arg constructor has no
     * id.
     */
    protected void init(String id, boolean isNewRecord) {
        this.isNewRecord = isNewRecord;
        if(id != null) {
            this.id.init(id);
        }

        initFields();
    }

    /**
     * Appends to the list, so each extra call adds the same fields again.
     */
    public void initFields() {
        fields.add(id, createdAt, updatedAt);
    }

    public Record(String id, Map<String, Object> fields) {
        init(id, fields, false);
    }

    @SuppressWarnings("unchecked")
    public Record(Map<String, Object> fields) {
        // A null map or a missing "_id" key gives a null id; a non-String value under "_id" throws
        // ClassCastException.
        String id = null;
        if(fields != null) {
            if(fields.containsKey(FIELD_ID)) {
                id = (String) fields.get(FIELD_ID);
            }
        }

        init(id, fields, false);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Record> T buildInstance(Class<T> classToBuild, Map<String, Object> fields) {
        // Only User and Pin are handled; any other class gives null.
        if(User.class.equals(classToBuild)) {
            return (T) User.buildInstance(fields);
        }

        if(Pin.class.equals(classToBuild)) {
            return (T) Pin.buildInstance(fields);
        }

        return null;
    }

    public static class Fields {
        public final ArrayList<Field> fields = new ArrayList<>();

        public Fields(Field... fields) {
            this.fields.addAll(Arrays.asList(fields));
        }

        public void add(Field... fields) {
            this.fields.addAll(Arrays.asList(fields));
        }

        public ArrayList<Field> get() {
            return fields;
        }
    }

    @Override
    public boolean equals (Object obj) {
        boolean result = false;

        if(obj instanceof Record) {
            // Because the check is instanceof Record, records of different subclasses with the
            // same id string compare equal.
            Record record = (Record) obj;

            if(record.id.exists() && id.exists()) {
                result = record.id.getValue().equals(id.getValue());
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Records without an id fall back to Object's identity hash.
        return id.exists() ? id.getValue().hashCode() : super.hashCode();
    }

    public static interface OnCreated {
        public void onCreated(String id);
    }
}

/*
 * Holds one named value read from a string-keyed map, along with the value it was first loaded
 * with, so later edits can be detected. init(Map) looks up the field's name and converts the raw
 * entry according to the Class given to the constructor. It then hands the result to init(T),
 * which sets both the current and the old value and clears the not-found flag. setValue changes
 * only the current value, so valueHasChanged compares against whatever init last stored. Whole
 * numbers may arrive as Double and are narrowed to the target type. Dates are read from a nested
 * map keyed by FIELD_TYPE_DATE.
 */
package co.zentedor.android.util;

import com.google.android.gms.maps.model.LatLng;

import java.util.Calendar;
import java.util.Map;

public class Field<T> {

    /**
     * Key inside a nested date map whose number is read as milliseconds for
     * Calendar.setTimeInMillis.
     */
    public final static String FIELD_TYPE_DATE = "$date";

    private final String name;

    /**
     * Baseline set only by init(T); valueHasChanged compares value against it.
     */
    private T value;

    private T oldValue;

    /**
     * Tracks whether value was null at the last setValue, so it always agrees with exists()
     * negated.
     */
    private boolean isNull;

    private boolean hasFailed;

    /**
     * Starts true; cleared only when init(T) runs, either directly or through a map that contains
     * the key.
     */
    private boolean notFound;

    /**
     * Selects the conversion branch in init(Map); a class matching no branch loads as null.
     */
    private Class klass;

    public Field(Class klass, String name) {
        this.name = name;
        this.klass = klass;
        this.notFound = true;
    }

    /**
     * Setting value and oldValue together means valueHasChanged is false right after this call.
     */
    public Field<T> init(T value) {
        this.notFound = false;
        setValue(value);
        this.oldValue = value;
        return this;
    }

    @SuppressWarnings("unchecked")
    public Field<T> init(Map<String, Object> item) {
        // A null map or a missing key leaves value untouched and only marks the field not found,
        // while a key present with a null value counts as found and stores null.
        if (item != null && item.containsKey(name)) {
            this.notFound = false;
            T value = null;

            if (item.get(name) == null) {
                // A null value loads as null, whatever the type.
            } else if (klass.equals(String.class)) {
                value = initString(item);
            } else if (klass.equals(Boolean.class)) {
                value = initBoolean(item);
            } else if (klass.equals(Integer.class)) {
                value = initInteger(item);
            } else if (klass.equals(Long.class)) {
                value = initLong(item);
            } else if (klass.equals(Double.class)) {
                value = initDouble(item);
            } else if (klass.equals(Float.class)) {
                value = initFloat(item);
            } else if (klass.equals(LatLng.class)) {
                value = (T) initLatLng(item);
            } else if (Calendar.class.isAssignableFrom(klass)) {
                value = (T) initCalendar(item);
            }

            init(value);
        } else {
            this.notFound = true;
        }
        return this;
    }

    /**
     * Null-safe comparison: old null and new "a" gives true, old "a" and new null gives true, and
     * both null gives false.
     */
    public boolean valueHasChanged() {
        return (oldValue == null && value != null)
            || (oldValue != null && !oldValue.equals(value));
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        isNull = value == null;
        this.value = value;
    }

    public T getOldValue() {
        return oldValue;
    }

    public boolean isNull() {
        return isNull;
    }

    public boolean exists() {
        return getValue() != null;
    }

    public String getName() {
        return name;
    }

    public boolean hasFailed() {
        return hasFailed;
    }

    @SuppressWarnings("unchecked")
    private T initString(Map<String, Object> item) {
        return (T) ((String) item.get(name));
    }

    @SuppressWarnings("unchecked")
    private T initBoolean(Map<String, Object> item) {
        return (T) ((Boolean) item.get(name));
    }

    @SuppressWarnings("unchecked")
    private T initLong(Map<String, Object> item) {
        // A Long is returned as is; anything else must be a Double and is truncated, so 3.9
        // becomes 3, and any other type throws ClassCastException.
        Long longValue = item.get(name) instanceof Long
                ? ((Long)item.get(name)).longValue()
                : ((Double)item.get(name)).longValue();

        return (T) longValue;
    }

    @SuppressWarnings("unchecked")
    private T initDouble(Map<String, Object> item) {
        return (T) ((Double) item.get(name));
    }

    @SuppressWarnings("unchecked")
    private T initFloat(Map<String, Object> item) {
        // Same pattern as initLong, narrowing a Double to float.
        Float floatValue = item.get(name) instanceof Float
                ? ((Float)item.get(name)).floatValue()
                : ((Double)item.get(name)).floatValue();

        return (T) floatValue;
    }

    @SuppressWarnings("unchecked")
    private T initInteger(Map<String, Object> item) {
        // Truncates a Double, so 2.7 becomes 2; out-of-range doubles clamp to the int limits under
        // Java narrowing.
        Integer integerValue = item.get(name) instanceof Integer
                ? ((Integer)item.get(name)).intValue()
                : ((Double)item.get(name)).intValue();

        return (T) integerValue;
    }

    @SuppressWarnings("unchecked")
    private T initLatLng(Map<String, Object> item) {
        Map<String, Object> location = (Map<String, Object>) item.get(name);
        LatLng latLng;
        // Both "lat" and "lon" must be present, and each must be a Double, or the unboxing casts
        // throw.
        if (location.containsKey("lat") && location.containsKey("lon")) {
            double lat = (Double) location.get("lat");
            double lon = (Double) location.get("lon");
            latLng = new LatLng(lat, lon);
        } else {
            latLng = null;
        }

        return (T) latLng;
    }

    @SuppressWarnings("unchecked")
    private T initCalendar(Map<String, Object> item) {
        // Starts at the current time and is replaced only by a parsed value.
        Calendar calendar = Calendar.getInstance();
        try {
            Map<String, Object> dateMap = (Map<String, Object>)item.get(name);
            if (dateMap.containsKey(Field.FIELD_TYPE_DATE)) {
                // For example, {"$date": 1.0E12} gives 1000000000000 milliseconds.
                long timeInMillis = ((Double)dateMap.get(Field.FIELD_TYPE_DATE)).longValue();
                calendar.setTimeInMillis(timeInMillis);
            } else {
                // value is null
                calendar = null;
            }
        } catch (Exception ex) {
            // Reached when the entry is not a map or the date is not a Double; the raw entry is
            // then read as a plain number through initLong.
            calendar.setTimeInMillis((Long) initLong(item));
        }
        return (T) calendar;
    }

    public boolean isNotFound() {
        return notFound;
    }
}

package co.zentedor.android.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.google.android.gms.maps.model.LatLng;

import java.util.Calendar;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class FieldTest {

    /** A key that is there with a null value loads as null, whatever the field's type. */
    @Test
    public void nullValuesLoadAsNull() {
        Map<String, Object> item = Collections.singletonMap("value", null);
        for (Class<?> type : new Class<?>[] {Long.class, Float.class, Integer.class, LatLng.class, Calendar.class}) {
            Field<Object> field = new Field<Object>(type, "value").init(item);
            assertFalse(type.getName(), field.isNotFound());
            assertNull(type.getName(), field.getValue());
        }
    }
}

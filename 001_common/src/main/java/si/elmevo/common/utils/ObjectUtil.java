/*
 * Turns objects into Java serialization bytes and back, either in memory or over streams the
 * caller supplies, and adds a null default and reflective field access. The byte-array methods
 * delegate to the stream methods and rethrow IOException as UncheckedIOException.
 */
package si.elmevo.common.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;

public final class ObjectUtil {

    private ObjectUtil() {
    }

    public static byte[] serializeObject(Object object) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            serializeObject(object, out);
        } catch (IOException e) {
            throw new UncheckedIOException("Error serializing object", e);
        }
        return out.toByteArray();
    }

    public static void serializeObject(Object object, OutputStream out) throws IOException {
        // The wrapper writes a stream header first. It is flushed but never closed, so the
        // caller's stream stays open.
        ObjectOutputStream objectOut = new ObjectOutputStream(out);
        objectOut.writeObject(object);
        objectOut.flush();
    }

    public static Object deserializeObject(byte[] data) {
        try {
            return deserializeObject(new ByteArrayInputStream(data));
        } catch (IOException e) {
            throw new UncheckedIOException("Error deserializing object", e);
        }
    }

    public static Object deserializeObject(InputStream in) throws IOException {
        try {
            // A missing class is reported as an IOException, so callers handle a single exception
            // type; the byte-array form then wraps it again as unchecked.
            return new ObjectInputStream(in).readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException("Class of serialized object not found", e);
        }
    }

    /**
     * Returns value unless it is null; the default itself may also be null.
     */
    public static <T> T ifNull(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }

    public static Object getValue(Field field, Object object) throws Exception {
        // setAccessible lifts Java access checks so that private fields can be read and written;
        // the module system may refuse it and throw.
        field.setAccessible(true);
        return field.get(object);
    }

    public static void setValue(Field field, Object object, Object value) throws Exception {
        field.setAccessible(true);
        field.set(object, value);
    }
}

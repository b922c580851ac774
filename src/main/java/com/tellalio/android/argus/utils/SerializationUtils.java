package com.tellalio.android.argus.utils;

import android.support.annotation.NonNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Static helpers around Java object serialization. Every IOException or ClassNotFoundException is
 * rethrown as the unchecked SerializationException.
 */
public class SerializationUtils {
    /**
     * Serializes an {@link Object} to the specified stream.
     *
     * <p>The stream will be closed once the object is written. This
     * avoids the need for a finally clause, and maybe also exception
     * handling, in the application code.</p>
     *
     * <p>The stream passed in is not buffered internally within this method.
     * This is the responsibility of your application if desired.</p>
     *
     * @param obj the object to serialize
     * @param outputStream the stream to write to
     */
    public static void serialize(Serializable obj, @NonNull OutputStream outputStream) {
        // Declared outside the try so the finally block can close it. It stays null if the
        // ObjectOutputStream constructor throws while writing the stream header.
        ObjectOutputStream out = null;
        try {
            // stream closed in the finally
            out = new ObjectOutputStream(outputStream);
            out.writeObject(obj);

        } catch (IOException ex) {
            // Wrapped so callers need no checked-exception handling; the original exception is
            // kept as the cause.
            throw new SerializationException(ex);
        } finally {
            if (out != null) {
                try {
                    // Closing the object stream flushes it and also closes the caller's stream. A
                    // failure while closing is ignored.
                    out.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Serializes an {@link Object} to a byte array for
     * storage/serialization.
     *
     * @param obj the object to serialize to bytes
     * @return a byte[] with the converted Serializable
     */
    public static byte[] serialize(Serializable obj) {
        byte[] byteArray = null;
        // A null object yields null rather than an empty array, and deserialize(byte[]) maps null
        // back to null.
        if (obj != null) {
            // 512 is only the initial capacity; the buffer grows as needed.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
            serialize(obj, baos);
            // Read after serialize has flushed and closed the object stream, so the array holds
            // the complete data.
            byteArray = baos.toByteArray();
        }
        return byteArray;
    }

    /**
     * <p>Deserializes an {@link Object} from the specified stream.</p>
     *
     * <p>The stream will be closed once the object is read. This
     * avoids the need for a finally clause, and maybe also exception
     * handling, in the application code.</p>
     *
     * <p>The stream passed in is not buffered internally within this method.
     * This is the responsibility of your application if desired.</p>
     *
     * @param inputStream the serialized object input stream, must not be null
     * @return the deserialized object
     */
    public static Serializable deserialize(@NonNull InputStream inputStream) {
        ObjectInputStream in = null;
        Serializable obj = null;
        try {
            // stream closed in the finally
            in = new ObjectInputStream(inputStream);
            obj = (Serializable)in.readObject();

        } catch (final ClassNotFoundException ex) {
            // Thrown when the data names a class that cannot be loaded in this process.
            throw new SerializationException(ex);

        } catch (final IOException ex) {
            throw new SerializationException(ex);

        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (final IOException ex) {
                    // ignore close exception
                }
            }
        }
        return obj;
    }

    /**
     * <p>Deserializes an {@link Object} from the specified byte array.</p>
     * @param objectData the serialized object; null or empty yields null
     * @return the deserialized object
     */
    public static Object deserialize(byte[] objectData) {
        Object deserializedObject = null;
        // An empty array is treated like null and returns null instead of failing on a missing
        // stream header.
        if (objectData != null && objectData.length > 0) {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(objectData);
            deserializedObject = deserialize(byteArrayInputStream);
        }
        return deserializedObject;
    }

    /**
     * Not instantiable; every member is static.
     */
    private SerializationUtils() {}

    public static class SerializationException extends RuntimeException {
        public SerializationException(Throwable t) {
            super(t);
        }
    }
}

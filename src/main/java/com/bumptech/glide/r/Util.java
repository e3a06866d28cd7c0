package com.bumptech.glide.r;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Looper;

import com.bumptech.glide.load.model.Model;
import com.lansabex.tunnel.StringDecryptor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Queue;

/**
 * Public internal utility methods.
 */
@SuppressWarnings("unused")
public final class Util {
    private static final char[] HEX_CHAR_ARRAY =
            StringDecryptor.decrypt("").toCharArray();
    private static final char[] SHA_256_CHARS = new char[64];

    /** Throws if the current thread is not the main thread. */
    public static void assertMainThread() {
        if (!isOnMainThread()) {
            throw new IllegalArgumentException(StringDecryptor.decrypt(""));
        }
    }

    /**
     * Tests two {@link Object}s for equality.
     *
     * <p>For {@link Model} objects, delegates to their own comparison
     * method instead of {@link Object#equals(Object)}.
     */
    public static boolean bothModelsNullEquivalentOrEquals(Object first, Object second) {
        if (first == null) {
            return second == null;
        }
        boolean result;
        if (first instanceof Model) {
            result = ((Model) first).isEquivalentTo(second);
        } else  {
            result = first.equals(second);
        }
        return result;
    }

    /**
     * Returns true if  {@code first}'s {@link Object#equals(Object)} returns true when given
     * {@code second} or if both arguments are null.
     */
    public static boolean bothNullOrEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    /** Writes the hex digits of the given bytes into the given buffer. */
    private static String bytesToHex(byte[] bytes, char[] hexChars) {
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            hexChars[i * 2] = HEX_CHAR_ARRAY[v >>> 4];
            hexChars[i * 2 + 1] = HEX_CHAR_ARRAY[v & 0xF];
        }
        return new String(hexChars);
    }

    /** Creates a queue with the given initial capacity. */
    @SuppressWarnings("unchecked")
    public static <T> Queue<T> createQueue(int size) {
        return new ArrayDeque<>(size);
    }

    /**
     * Returns an estimation of the size of a {@link Bitmap} with the given dimensions and config.
     */
    public static int getBitmapByteSize(int width, int height, Bitmap.Config config) {
        return width * height * getBytesPerPixel(config);
    }

    /** Returns the number of bytes used by the given bitmap; throws if it is recycled. */
    public static int getBitmapByteSize(Bitmap bitmap) {
        if (bitmap.isRecycled()) {
            throw new IllegalStateException(
                    StringDecryptor.decrypt("")
                            + bitmap
                            + StringDecryptor.decrypt("")
                            + bitmap.getWidth()
                            + StringDecryptor.decrypt("")
                            + bitmap.getHeight()
                            + StringDecryptor.decrypt("")
                            + bitmap.getConfig());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                return bitmap.getAllocationByteCount();
            } catch (NullPointerException e) {
                // Fall back to row bytes * height.
            }
        }
        return bitmap.getHeight() * bitmap.getRowBytes();
    }

    private static int getBytesPerPixel(Bitmap.Config config) {
        // A null config is treated as ARGB_8888.
        if (config == null) {
            config = Bitmap.Config.ARGB_8888;
        }

        int bytesPerPixel;
        switch (config) {
            case ALPHA_8:
                bytesPerPixel = 1;
                break;
            case RGB_565:
            case ARGB_4444:
                bytesPerPixel = 2;
                break;
            case RGBA_F16:
                bytesPerPixel = 8;
                break;
            case ARGB_8888:
            default:
                bytesPerPixel = 4;
                break;
        }
        return bytesPerPixel;
    }

    /** Returns a copy of the given list that has all non-null elements. */
    public static <T> List<T> getSnapshot(Collection<T> collection) {
        List<T> result = new ArrayList<>(collection.size());
        for (T item : collection) {
            if (item != null) {
                result.add(item);
            }
        }
        return result;
    }

    /** Returns an integer suitable for use in a hash function for the given float. */
    public static int hashCode(float value) {
        return hashCode(value, 17);
    }

    /**
     * Returns an integer suitable for use in a hash function for the given float and seed for the
     * initial hash value.
     */
    public static int hashCode(float value, int seed) {
        return hashCode(Float.floatToIntBits(value), seed);
    }

    /** Returns an integer suitable for use in a hash function for the given int. */
    public static int hashCode(int value, int seed) {
        return seed * 31 + value;
    }

    /** Returns an integer suitable for use in a hash function for the given {@link Object}. */
    public static int hashCode(Object object, int seed) {
        return hashCode(object == null ? 0 : object.hashCode(), seed);
    }

    /** Returns an integer suitable for use in a hash function for the given boolean. */
    public static int hashCode(boolean value, int seed) {
        return hashCode(value ? 1 : 0, seed);
    }

    /**
     * Tests whether or not the current thread is a background thread (via {@link android.os.Looper#myLooper()}
     * and {@link Looper#getMainLooper()}).
     *
     * @return {@code true} if the current thread is not the main thread.
     */
    public static boolean isOnBackgroundThread() {
        return !isOnMainThread();
    }

    /**
     * Tests whether or not the current thread is the main thread (via {@link android.os.Looper#myLooper()}
     * and {@link Looper#getMainLooper()}).
     *
     * @return {@code true} if the current thread is the main thread.
     */
    public static boolean isOnMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private static boolean isValidDimension(int dimen) {
        return dimen > 0 || dimen == Integer.MIN_VALUE;
    }

    /**
     * Returns {@code true} if width and height are both > 0, or equal to
     * {@link Integer#MIN_VALUE}.
     */
    public static boolean isValidDimensions(int width, int height) {
        return isValidDimension(width) && isValidDimension(height);
    }

    /** Converts the given bytes to a hex string using a shared buffer. */
    @SuppressWarnings("WeakerAccess")
    public static String sha256BytesToHex(byte[] bytes) {
        synchronized (SHA_256_CHARS) {
            return bytesToHex(bytes, SHA_256_CHARS);
        }
    }
}

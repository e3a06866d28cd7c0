package com.bumptech.glide.r.l;

import android.util.Log;

import androidx.core.util.Pools;

import com.lansabex.tunnel.StringDecryptor;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public final class a_2 {
    private static final String a =
            StringDecryptor.decrypt("");
    private static final g<Object> b = new g<Object>() {
        @Override
        public void a(Object object) {
            // Do nothing.
        }
    };

    private static <T extends f> Pools.Pool<T> a(Pools.Pool<T> pool, d_2<T> factory) {
        return b(pool, factory, a_2.<T>c());
    }

    private static <T> Pools.Pool<T> b(Pools.Pool<T> pool, d_2<T> factory, g<T> resetter) {
        return new e_2<>(pool, factory, resetter);
    }

    @SuppressWarnings("unchecked")
    private static <T> g<T> c() {
        return (g<T>) b;
    }

    /** Creates a pool of the given size whose objects are created by the given factory. */
    public static <T extends f> Pools.Pool<T> d(int size, final d_2<T> factory) {
        return a(new Pools.SimplePool<T>(size), factory);
    }

    /** Creates a pool of 20 lists. */
    public static <T> Pools.Pool<List<T>> e() {
        return f(20);
    }

    /** Creates a pool of lists that are cleared on release. */
    public static <T> Pools.Pool<List<T>> f(int size) {
        return b(
                new Pools.SimplePool<List<T>>(size),
                new d_2<List<T>>() {
                    @Override
                    public List<T> a() {
                        return new ArrayList<>();
                    }
                },
                new g<List<T>>() {
                    @Override
                    public void a(List<T> object) {
                        object.clear();
                    }
                });
    }

    /** Objects that expose a state verifier for their recycled state. */
    public interface f {
        c_2 b();
    }

    /** Resets an object before it is returned to a pool. */
    public interface g<T> {
        void a(T object);
    }

    /** Creates new objects for a pool. */
    public interface d_2<T> {
        T a();
    }

    private static final class e_2<T> implements Pools.Pool<T> {
        private final d_2<T> a;
        private final g<T> b;
        private final Pools.Pool<T> c;

        e_2(Pools.Pool<T> pool, d_2<T> factory, g<T> resetter) {
            this.c = pool;
            this.a = factory;
            this.b = resetter;
        }

        @Override
        public T acquire() {
            T result = c.acquire();
            if (result == null) {
                result = a.a();
                if (Log.isLoggable(StringDecryptor.decrypt(""), Log.VERBOSE)) {
                    Log.v(StringDecryptor.decrypt(""), StringDecryptor.decrypt("")
                            + String.valueOf(result.getClass()));
                }
            }
            if (result instanceof f) {
                ((f) result).b().b(false /*isRecycled*/);
            }
            return result;
        }

        @Override
        public boolean release(T instance) {
            if (instance instanceof f) {
                ((f) instance).b().b(true /*isRecycled*/);
            }
            b.a(instance);
            return c.release(instance);
        }
    }
}

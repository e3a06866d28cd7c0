package com.bumptech.glide.r.l;

import android.util.Log;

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

    private static <T extends f> b.h.m.e_2<T> a(b.h.m.e_2<T> pool, d_2<T> factory) {
        return b(pool, factory, a_2.<T>c());
    }

    private static <T> b.h.m.e_2<T> b(b.h.m.e_2<T> pool, d_2<T> factory, g<T> resetter) {
        return new e_2<>(pool, factory, resetter);
    }

    @SuppressWarnings("unchecked")
    private static <T> g<T> c() {
        return (g<T>) b;
    }

    /** Creates a pool of the given size whose objects are created by the given factory. */
    public static <T extends f> b.h.m.e_2<T> d(int size, final d_2<T> factory) {
        return a(new b.h.m.g<T>(size), factory);
    }

    /** Creates a pool of 20 lists. */
    public static <T> b.h.m.e_2<List<T>> e() {
        return f(20);
    }

    /** Creates a pool of lists that are cleared on release. */
    public static <T> b.h.m.e_2<List<T>> f(int size) {
        return b(
                new b.h.m.g<List<T>>(size),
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

    private static final class e_2<T> implements b.h.m.e_2<T> {
        private final d_2<T> a;
        private final g<T> b;
        private final b.h.m.e_2<T> c;

        e_2(b.h.m.e_2<T> pool, d_2<T> factory, g<T> resetter) {
            this.c = pool;
            this.a = factory;
            this.b = resetter;
        }

        @Override
        public T b() {
            T result = c.b();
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
        public boolean a(T instance) {
            if (instance instanceof f) {
                ((f) instance).b().b(true /*isRecycled*/);
            }
            b.a(instance);
            return c.a(instance);
        }
    }
}

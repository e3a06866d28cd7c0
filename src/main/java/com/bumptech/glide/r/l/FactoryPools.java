package com.bumptech.glide.r.l;

import android.util.Log;

import androidx.core.util.Pools;

import com.lansabex.tunnel.StringDecryptor;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public final class FactoryPools {
    private static final String TAG =
            StringDecryptor.decrypt("");
    private static final Resetter<Object> EMPTY_RESETTER = new Resetter<Object>() {
        @Override
        public void reset(Object object) {
            // Do nothing.
        }
    };

    private static <T extends Poolable> Pools.Pool<T> build(Pools.Pool<T> pool, Factory<T> factory) {
        return build(pool, factory, FactoryPools.<T>emptyResetter());
    }

    private static <T> Pools.Pool<T> build(Pools.Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
        return new FactoryPool<>(pool, factory, resetter);
    }

    @SuppressWarnings("unchecked")
    private static <T> Resetter<T> emptyResetter() {
        return (Resetter<T>) EMPTY_RESETTER;
    }

    /** Creates a pool of the given size whose objects are created by the given factory. */
    public static <T extends Poolable> Pools.Pool<T> simple(int size, final Factory<T> factory) {
        return build(new Pools.SimplePool<T>(size), factory);
    }

    /** Creates a pool of 20 lists. */
    public static <T> Pools.Pool<List<T>> simpleList() {
        return simpleList(20);
    }

    /** Creates a pool of lists that are cleared on release. */
    public static <T> Pools.Pool<List<T>> simpleList(int size) {
        return build(
                new Pools.SimplePool<List<T>>(size),
                new Factory<List<T>>() {
                    @Override
                    public List<T> create() {
                        return new ArrayList<>();
                    }
                },
                new Resetter<List<T>>() {
                    @Override
                    public void reset(List<T> object) {
                        object.clear();
                    }
                });
    }

    /** Objects that expose a state verifier for their recycled state. */
    public interface Poolable {
        StateVerifier getVerifier();
    }

    /** Resets an object before it is returned to a pool. */
    public interface Resetter<T> {
        void reset(T object);
    }

    /** Creates new objects for a pool. */
    public interface Factory<T> {
        T create();
    }

    private static final class FactoryPool<T> implements Pools.Pool<T> {
        private final Factory<T> factory;
        private final Resetter<T> resetter;
        private final Pools.Pool<T> pool;

        FactoryPool(Pools.Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }

        @Override
        public T acquire() {
            T result = pool.acquire();
            if (result == null) {
                result = factory.create();
                if (Log.isLoggable(StringDecryptor.decrypt(""), Log.VERBOSE)) {
                    Log.v(StringDecryptor.decrypt(""), StringDecryptor.decrypt("")
                            + String.valueOf(result.getClass()));
                }
            }
            if (result instanceof Poolable) {
                ((Poolable) result).getVerifier().setRecycled(false /*isRecycled*/);
            }
            return result;
        }

        @Override
        public boolean release(T instance) {
            if (instance instanceof Poolable) {
                ((Poolable) instance).getVerifier().setRecycled(true /*isRecycled*/);
            }
            resetter.reset(instance);
            return pool.release(instance);
        }
    }
}

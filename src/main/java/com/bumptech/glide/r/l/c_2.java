package com.bumptech.glide.r.l;

import com.lansabex.tunnel.StringDecryptor;

public abstract class c_2 {

    private c_2() {}

    public static c_2 a() {
            return new b_2();
        }

    abstract void b(boolean isRecycled);

    /** Throws if the object has been marked as recycled. */
    public abstract void c();

    private static class b_2 extends c_2 {
        // Volatile so that the latest value is seen from any thread.
        private volatile boolean a;

        b_2() {
            super();
        }

        @Override
        public void b(boolean recycled) {
            this.a = recycled;
        }

        @Override
        public void c() {
            if (a) {
                throw new IllegalStateException(
                        StringDecryptor.decrypt(""));
            }
        }
    }
}

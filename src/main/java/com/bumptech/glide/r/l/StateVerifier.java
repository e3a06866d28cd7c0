package com.bumptech.glide.r.l;

import com.lansabex.tunnel.StringDecryptor;

public abstract class StateVerifier {

    private StateVerifier() {}

    public static StateVerifier newInstance() {
            return new DefaultStateVerifier();
        }

    abstract void setRecycled(boolean isRecycled);

    /** Throws if the object has been marked as recycled. */
    public abstract void throwIfRecycled();

    private static class DefaultStateVerifier extends StateVerifier {
        // Volatile so that the latest value is seen from any thread.
        private volatile boolean recycled;

        DefaultStateVerifier() {
            super();
        }

        @Override
        public void setRecycled(boolean recycled) {
            this.recycled = recycled;
        }

        @Override
        public void throwIfRecycled() {
            if (recycled) {
                throw new IllegalStateException(
                        StringDecryptor.decrypt(""));
            }
        }
    }
}

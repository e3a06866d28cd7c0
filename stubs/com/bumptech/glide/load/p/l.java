// Stand-in for a Glide type that exists only in Glide's minified build: an object with its own comparison.
package com.bumptech.glide.load.p;

public interface l {
    boolean a(Object other);
}

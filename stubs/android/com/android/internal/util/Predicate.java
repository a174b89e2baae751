// Stands in for Android's hidden com.android.internal.util.Predicate, which Fresco 0.8.1 links against and SDK 35 no longer has.
package com.android.internal.util;

public interface Predicate<T> { boolean apply(T t); }

/*
 * Holds weak references in a public list that can be replaced; it never removes cleared references
 * itself.
 */
package com.elvovia.ad.internal.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/** 弱参照のリスト。参照が切れたものは持ち主が references を差し替えて取り除く */
public class WeakList<T> {
    public List<WeakReference<T>> references = new ArrayList<>();
}

/*
 * Copies an array into a new ArrayList, rejecting any null element with a NullPointerException,
 * and returns that list wrapped as an unmodifiable view.
 */
package com.elvator.stock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * <p>将数组复制为不可修改的列表，元素不能为 null。</p>
 */
public final class ImmutableLists {
  
  public static List copyToUnmodifiableList(Object[] elements) {
    List builder = new ArrayList<Object>(elements.length);
    for (Object e : elements) {
      builder.add(Objects.requireNonNull(e));
    }
    return Collections.unmodifiableList(builder);
  }
}

/*
 * Declares a final class whose body is empty, so it holds no state.
 */
package com.elvator.stock;

public final class StockPlaceholder {
}

/*
 * Empty final class with no members.
 */
package com.elvator.book;

public final class PlaceholderA {
}

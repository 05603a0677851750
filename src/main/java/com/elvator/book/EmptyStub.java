/*
 * Declares an empty final class with no members.
 */
package com.elvator.book;

public final class EmptyStub {
}

/*
 * Declares a final class with no fields or methods of its own.
 */
package com.elvator.filemanager;

public final class FileManagerConstants {
}

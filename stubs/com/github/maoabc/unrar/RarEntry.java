/* Stand-in for the unrar library's archive entry (com.github.maoabc.unrar, not served): one junrar file header. */
package com.github.maoabc.unrar;

import com.github.junrar.rarfile.FileHeader;

public class RarEntry {
    private final FileHeader header;

    RarEntry(FileHeader header) {
        this.header = header;
    }

    /** The entry path with '/' separators. */
    public String getName() {
        return header.getFileName().replace('\\', '/');
    }

    public boolean isDirectory() {
        return header.isDirectory();
    }

    public long getSize() {
        return header.getFullUnpackSize();
    }
}

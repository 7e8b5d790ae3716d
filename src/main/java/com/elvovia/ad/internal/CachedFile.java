/*
 * Names a file directly under the app's cache directory. Its path and size come from that File,
 * and by java.io.File's rules a missing file has size 0.
 */
package com.elvovia.ad.internal;

import android.content.Context;

import java.io.File;

/** アプリのキャッシュディレクトリにあるファイル */
public class CachedFile {
    public final String fileName;
    private final File file;

    public CachedFile(Context context, String fileName) {
        this.fileName = fileName;
        this.file = new File(context.getCacheDir(), fileName);
    }

    public String getPath() {
        return file.getPath();
    }

    public long getSize() {
        return file.length();
    }
}

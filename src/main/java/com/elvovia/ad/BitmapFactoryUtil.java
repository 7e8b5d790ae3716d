/*
 * Decodes a cached file from its path into a Bitmap and wraps the outcome in a Result: success
 * with the bitmap, or a BitmapDecodeError when the decoder returns null or runs out of memory.
 * Both failure cases log the file name and size.
 */
package com.elvovia.ad;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elvovia.ad.internal.BitmapDecodeError;
import com.elvovia.ad.internal.CachedFile;

public class BitmapFactoryUtil {
    // ファイルの実態からbitmapに変換
    public static Result<Bitmap> decodeBitmap(CachedFile cachedFile) {
        try {
            // 実ファイルからbitmapに 変換
            Bitmap bm = BitmapFactory.decodeFile(cachedFile.getPath());
            // 規定のフォーマットでないので bitmap が取れなかった
            if (bm == null) {
                Logger.logMessage(
                        String.format(
                                "BitmapFactory.decodeFile return null: File %s, Size: %d.",
                                cachedFile.fileName, cachedFile.getSize()));
                return Result.failure(
                        BitmapDecodeError.BITMAP_FACTORY_DECODE_FAIL_INVALID_IMAGE);
            }
            return Result.success(bm);
        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is caught so that a too-large image becomes a failure result
            // instead of propagating to the caller; it is wrapped in an Exception only for
            // logging.
            Logger.logException(
                    new Exception(
                            String.format(
                                    "BitmapFactory.decodeFile raise OutOfMemoryError: File %s, Size: %d.",
                                    cachedFile.fileName, cachedFile.getSize()),
                            e));
            return Result.failure(
                    BitmapDecodeError.BITMAP_FACTORY_DECODE_FAIL_OUT_OF_MEMORY_ERROR);
        }
    }
}

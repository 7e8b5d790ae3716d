/*
 * The reasons that BitmapFactoryUtil puts into a failed Result when a cached file does not decode.
 */
package com.elvovia.ad.internal;

/** キャッシュファイルから Bitmap を作れなかった理由 */
public enum BitmapDecodeError {
    BITMAP_FACTORY_DECODE_FAIL_INVALID_IMAGE,
    BITMAP_FACTORY_DECODE_FAIL_OUT_OF_MEMORY_ERROR
}

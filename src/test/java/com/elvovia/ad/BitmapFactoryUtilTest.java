/*
 * Checks BitmapFactoryUtil.decodeBitmap on files written into the cache directory. A real PNG
 * gives a Bitmap of the same size. Plain text gives the invalid-image error and one log line under
 * the tag that Logger uses. NATIVE graphics mode makes Robolectric encode and decode real pixels.
 */
package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.elvovia.ad.internal.BitmapDecodeError;
import com.elvovia.ad.internal.CachedFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapFactoryUtilTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void aCachedPngDecodesIntoABitmap() throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(context.getCacheDir(), "ad.png"))) {
            // An odd size of 3 by 2 means the width and height asserted below can only come from
            // decoding this file.
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Result<Bitmap> result = BitmapFactoryUtil.decodeBitmap(new CachedFile(context, "ad.png"));

        assertTrue(result.isSuccess());
        assertEquals(3, result.getValue().getWidth());
        assertEquals(2, result.getValue().getHeight());
    }

    @Test
    public void aFileThatIsNoImageFailsAndIsLogged() throws Exception {
        // The text "no image" is 8 bytes in UTF-8, which is the 8 expected after Size in the log
        // message.
        Files.write(new File(context.getCacheDir(), "ad.txt").toPath(), "no image".getBytes(StandardCharsets.UTF_8));

        Result<Bitmap> result = BitmapFactoryUtil.decodeBitmap(new CachedFile(context, "ad.txt"));

        assertFalse(result.isSuccess());
        assertEquals(BitmapDecodeError.BITMAP_FACTORY_DECODE_FAIL_INVALID_IMAGE, result.getError());
        // The message names the file by its bare name, not its path, and takes the size from the
        // file's length. Changing the wording in BitmapFactoryUtil breaks this exact match.
        assertEquals("BitmapFactory.decodeFile return null: File ad.txt, Size: 8.",
                ShadowLog.getLogsForTag("ElvoviaAd").get(0).msg);
    }
}

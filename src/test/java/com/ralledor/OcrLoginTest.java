/*
 * Tests OCR in two plug-ins. A PNG with known text is drawn into the app cache and passed to
 * authOcr on the "nova_login" channel. That call answers at once, and the recognised text comes
 * back later as an "ocrResult" call carrying a {"text": ...} map. A file that is not an image
 * gives "-", both through the channel and through nova_login's OCRUtility, as does that utility
 * when external storage is not mounted. nova_ocr's OCRUtility, called directly, returns the text
 * itself.
 */
package com.ralledor;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import tech.cydatra.nova_ocr.ocr.OCRUtility;

/**
 * The native graphics mode on the next line gives the Bitmap real pixels, so the drawn text can
 * actually be read by OCR.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OcrLoginTest {
    private static final String TEXT = "LOGIN 2468 OK";

    /** A PNG with one line of large black text on white. */
    private static String image() throws Exception {
        // The canvas is 900 by 160 pixels. Text size 80 with its baseline at y 110 keeps the whole
        // line inside that height, with room below for descenders.
        Bitmap bmp = Bitmap.createBitmap(900, 160, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(80);
        canvas.drawText(TEXT, 40, 110, paint);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "line.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    private static Object ocrResult(DartSide dart, String path) {
        // authOcr replies with success and a null result straight away; the recognised text is not
        // part of this reply.
        assertEquals("success null", dart.call("nova_login", "authOcr", Collections.singletonMap("path", path), 10000).toString());
        // Recognition is reported through a separate Dart-side call, and up to 60 s is allowed for
        // it.
        return dart.awaitDartCall("ocrResult", 60000).arguments;
    }

    @Test
    public void authOcrAnswersTheTextThroughOcrResult() throws Exception {
        assertEquals(Collections.singletonMap("text", TEXT), ocrResult(new DartSide(), image()));
    }

    @Test
    public void aPathThatIsNoImageGivesADash() throws Exception {
        File notImage = new File(RuntimeEnvironment.getApplication().getCacheDir(), "note.txt");
        java.nio.file.Files.writeString(notImage.toPath(), "no image");
        assertEquals(Collections.singletonMap("text", "-"), ocrResult(new DartSide(), notImage.getPath()));
        // The same dash comes from nova_login's own OCRUtility when it is called directly, without
        // the channel.
        assertEquals("-", tech.cydatra.nova_login.ocr.OCRUtility.INSTANCE.doOcr(RuntimeEnvironment.getApplication(), notImage.getPath()));
    }

    @Test
    public void novaLoginDoOcrGivesADashWithoutExternalStorage() throws Exception {
        String image = image();
        // The storage state is changed only after image() has written the PNG, so the file exists
        // and only the OCR call sees unmounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        assertEquals("-", tech.cydatra.nova_login.ocr.OCRUtility.INSTANCE.doOcr(RuntimeEnvironment.getApplication(), image));
    }

    @Test
    public void novaOcrDoOcrReadsTheImage() throws Exception {
        // The unqualified OCRUtility is nova_ocr's, from the import, and here it must return the
        // exact drawn text.
        assertEquals(TEXT, OCRUtility.INSTANCE.doOcr(RuntimeEnvironment.getApplication(), image()));
    }
}

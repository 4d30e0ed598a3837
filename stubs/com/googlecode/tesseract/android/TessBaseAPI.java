// Stand-in for tess-two's TessBaseAPI (com.googlecode.tesseract.android), whose natives are Android-only:
// only the members OCRUtility calls. The work goes to Debian's tesseract command (tesseract-ocr, tesseract-ocr-eng):
// the bitmap is written as a PNG and read with the tessdata directory and language that init was given.
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class TessBaseAPI {
    private File tessdata;
    private String lang;
    private Bitmap image;

    public TessBaseAPI() {
    }

    /** dataPath is the parent of the tessdata directory that holds {lang}.traineddata. */
    public boolean init(String dataPath, String lang) {
        this.tessdata = new File(dataPath, "tessdata");
        this.lang = lang;
        return new File(tessdata, lang + ".traineddata").isFile();
    }

    public void setImage(Bitmap bmp) {
        if (bmp == null) {
            throw new IllegalArgumentException("bitmap is null");
        }
        image = bmp;
    }

    public String getUTF8Text() {
        if (image == null || tessdata == null) {
            throw new IllegalStateException("no image or not initialised");
        }
        File png = null;
        File err = null;
        try {
            png = File.createTempFile("tess", ".png");
            err = File.createTempFile("tess", ".err");
            try (OutputStream out = new FileOutputStream(png)) {
                image.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Process p = new ProcessBuilder("tesseract", png.getPath(), "stdout", "--tessdata-dir", tessdata.getPath(), "-l", lang)
                    .redirectError(err).start();
            String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) {
                throw new RuntimeException("tesseract failed: " + new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8).trim());
            }
            return text.strip();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (png != null) png.delete();
            if (err != null) err.delete();
        }
    }

    public void clear() {
        image = null;
    }

    public void end() {
        clear();
        tessdata = null;
    }
}

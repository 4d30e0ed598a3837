/*
 * Runs Tesseract text recognition on an image file, using English trained data bundled in the
 * app's assets. initTessdata copies that data once into a tessdata folder under the external files
 * directory. doOcr calls it before every recognition, then points the engine at the parent of that
 * folder, which is where the engine looks for a tessdata subfolder.
 */
package tech.cydatra.nova_login.ocr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log

import com.googlecode.tesseract.android.TessBaseAPI

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

object OCRUtility {
    private val tag = "OCRUtility"
    private val tessData = "/tessdata"
    private val dataFileName = "eng.traineddata"
    private val dataLang = "eng"

    private fun getWorkDirectory(context: Context?) = context?.getExternalFilesDir(tessData)

    fun initTessdata(context: Context) {
        try {
            // With no external storage this !! throws, and the outer catch only logs it. Copy
            // failures end there too, so this method never throws to its caller.
            getWorkDirectory(context)!!.let {
                if (!it.exists()) {
                    if (it.mkdir()) {
                        Log.d(tag, "tessdata directory:${it.path},create successfully")
                    }
                }
                val dstPath = "${it}/$dataFileName"
                val dstFile = File(dstPath)
                if (!dstFile.exists()) {
                    try {
                        context.assets.open(dataFileName).use { ins: InputStream ->
                            FileOutputStream(dstPath).use { os ->
                                val buffer = ByteArray(1024)
                                var read = 0
                                // Kotlin assignments are not expressions, so the lambda stores the
                                // count and returns it. The loop stops when read returns -1 at end
                                // of stream.
                                while ({ read = ins.read(buffer);read }() > 0) {
                                    os.write(buffer, 0, read)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // A partial copy is removed, so that a later call copies again.
                        dstFile.delete()
                        throw e
                    }
                }
            }
        } catch (e: Exception) {
            Log.d(tag, e.message ?: e.toString())
        }
    }

    fun doOcr(context: Context, path: String): String {
        initTessdata(context)
        val tessBaseApi = TessBaseAPI()
        // The engine is given the files root rather than the tessdata folder, because it appends
        // tessdata itself. Without external storage the path is empty.
        tessBaseApi.init(context.getExternalFilesDir("/")?.path ?: "", dataLang)
        // Returns "-" when recognition fails or the path is no image (it decodes to null). finally
        // releases the native engine either way.
        return try {
            val bmp: Bitmap = BitmapFactory.decodeFile(path)
            tessBaseApi.setImage(bmp)
            tessBaseApi.utF8Text
        } catch (e: Exception) {
            Log.e(tag, "doOcr exception:${e.message}")
            "-"
        } finally {
            tessBaseApi.clear()
            tessBaseApi.end()
        }.also {
            Log.d(tag, "doOcr result:$it")
        }
    }
}

/*
 * Runs Tesseract text recognition on an image file, first making sure English trained data sits
 * under the app's external files directory. doOcr calls initTessdata, which creates the tessdata
 * folder and copies the asset if absent, then initialises TessBaseAPI on that folder's parent and
 * reads the decoded bitmap. Setup failures are only logged, while recognition failures return "-".
 */
package tech.cydatra.nova_ocr.ocr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log

import com.googlecode.tesseract.android.TessBaseAPI

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

object OCRUtility {
  private val tag: String = OCRUtility::class.java.simpleName
  private const val tessData: String = "/tessdata"
  private const val dataFileName = "eng.traineddata"
  private const val dataLang = "eng"

  private fun getWorkDirectory(context: Context): File? {
    return context.getExternalFilesDir(tessData)
  }

  fun initTessdata(context: Context) {
    try {
      // A null directory, such as when external storage is unavailable, throws here and ends up in
      // the outer catch.
      val workDirectory = getWorkDirectory(context)!!
      workDirectory.let {
        if (!it.exists() && it.mkdir()) {
          Log.d(tag, "tessdata directory:" + it.path + ",create successfully")
        }
      }
      workDirectory.let {
        val fileName = "$it/$dataFileName"
        val charFile = File(fileName)
        // Copy the bundled trained data from assets on first use
        if (!charFile.exists()) {
          try {
            context.assets.open(dataFileName).use { inputStream ->
              FileOutputStream(fileName).use { outputStream: OutputStream ->
                val buffer = ByteArray(1024)
                var readBytes = 0
                readBytes = inputStream.read(buffer)
                // read returns -1 at end of stream, which stops the loop.
                while (readBytes > 0) {
                  outputStream.write(buffer, 0, readBytes)
                  readBytes = inputStream.read(buffer)
                }
              }
            }
          } catch (e: Exception) {
            // A partial copy is removed, so that a later call copies again.
            charFile.delete()
            throw e
          }
        }
      }
    } catch (e: Exception) {
      // The error is swallowed, so doOcr still goes on to init the engine.
      Log.d(tag, e.message ?: e.toString())
    }
  }

  fun doOcr(context: Context, path: String): String {
    var result = ""
    initTessdata(context)
    val tessBaseAPI = TessBaseAPI()
    // The engine looks for a tessdata subfolder under this path, which is the folder initTessdata
    // fills.
    tessBaseAPI.init(
      context.getExternalFilesDir("/")?.path ?: "",
      dataLang
    )
    result = try {
      // A path that is no image decodes to null, which fails here and gives "-" too.
      val bitmap: Bitmap = BitmapFactory.decodeFile(path)
      tessBaseAPI.setImage(bitmap)
      val text: String = tessBaseAPI.utF8Text
      text
    } catch (e: Exception) {
      Log.e(tag, "doOcr exception:" + e.message)
      "-"
    } finally {
      // Runs after success or failure, so the engine is released either way.
      tessBaseAPI.clear()
      tessBaseAPI.end()
    }
    Log.d(tag, "doOcr result:$result")
    return result
  }
}

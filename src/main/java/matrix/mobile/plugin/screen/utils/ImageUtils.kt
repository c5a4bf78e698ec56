/*
 * Compresses a bitmap to JPEG and returns it as unwrapped Base64 text, doing the work on the IO
 * dispatcher.
 */
package matrix.mobile.plugin.screen.utils

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ImageUtils {
    suspend fun makeBitmapBase64(bitmap: Bitmap?, quality: Int?): String {
        return withContext(Dispatchers.IO) {
            val outputStream = ByteArrayOutputStream()
            // A null bitmap writes nothing, so the result is an empty string; a present bitmap
            // needs a non-null quality.
            bitmap?.compress(Bitmap.CompressFormat.JPEG, quality!!, outputStream)
            val byteArray = outputStream.toByteArray()
            Base64.encodeToString(byteArray, Base64.NO_WRAP)
        }
    }
}

// Stand-in for AndroidX core's ContextCompat, which only Google's repository serves.
package androidx.core.content

import android.content.Context

object ContextCompat {
    @JvmStatic
    fun getColor(context: Context, id: Int): Int = context.getColor(id)
}

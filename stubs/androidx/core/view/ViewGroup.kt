// Stand-in for AndroidX core's ViewGroup extensions, which only Google's repository serves.
package androidx.core.view

import android.view.View
import android.view.ViewGroup

/** The child views of this group, in order. */
val ViewGroup.children: Sequence<View>
    get() = (0 until childCount).asSequence().map { getChildAt(it) }

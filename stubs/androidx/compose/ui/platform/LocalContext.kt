// Stand-in for Compose UI's LocalContext (Android only, served by Google's repository alone):
// the host provides its Context to the composition.
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }

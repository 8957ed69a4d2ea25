// Stand-in for androidx.viewbinding.ViewBinding (the Android Gradle plugin's runtime, not served from
// Maven Central): the interface the hand-written bindings in com.garvalio.archive.databinding implement.
package androidx.viewbinding

import android.view.View

interface ViewBinding {
    val root: View
}

/*
 * Binds the activity_main layout to typed view fields. inflate creates the root without a parent
 * and hands it to bind. bind looks up every child by id and fails at once if one is missing or the
 * root is not a LinearLayout.
 */
package com.garvalio.archive.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.garvalio.archive.R
import com.garvalio.archive.widget.MaxHeightFrameLayout

/** 手写的 activity_main 视图绑定。 */
class ActivityMainBinding private constructor(
    override val root: LinearLayout,
    val toolbar: View,
    val layoutMoreResource: View,
    val layoutNews: View,
    val recyclerView: RecyclerView,
    val layoutAdSdk: MaxHeightFrameLayout
) : ViewBinding {

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            // With a null parent and attachToRoot false, the root's layout_* attributes are not
            // applied, and the caller must attach the root, for example with setContentView.
            val root = inflater.inflate(R.layout.activity_main, null, false)
            return bind(root)
        }

        @JvmStatic
        fun bind(root: View): ActivityMainBinding = ActivityMainBinding(
            root as LinearLayout,
            root.findViewById<View>(R.id.toolbar)!!,
            root.findViewById<View>(R.id.layoutMoreResource)!!,
            root.findViewById<View>(R.id.layoutNews)!!,
            root.findViewById<RecyclerView>(R.id.recyclerView)!!,
            root.findViewById<MaxHeightFrameLayout>(R.id.layoutAdSdk)!!
        )
    }
}

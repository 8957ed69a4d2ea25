/*
 * Binds activity_news to typed fields: an EditText, a RecyclerView with a TextView hint, a
 * WebView, five tab button views, other containers and a MaxHeightFrameLayout. inflate creates a
 * detached root and passes it to bind, which looks up all twelve children by id.
 */
package com.garvalio.archive.databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.garvalio.archive.R
import com.garvalio.archive.widget.MaxHeightFrameLayout

/** 手写的 activity_news 视图绑定。 */
class ActivityNewsBinding private constructor(
    override val root: LinearLayout,
    val layoutGameEntry: View,
    val etSearch: EditText,
    val recyclerView: RecyclerView,
    val tvEmptyHint: TextView,
    val layoutGridPage: View,
    val webView: WebView,
    val btnTabBack: View,
    val btnTabForward: View,
    val btnTabHome: View,
    val btnTabRefresh: View,
    val btnTabMenu: View,
    val layoutAdSdk: MaxHeightFrameLayout
) : ViewBinding {

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityNewsBinding {
            // The root is inflated with no parent and is not attached, so its layout_* attributes
            // are ignored until the caller adds it to a window or parent.
            val root = inflater.inflate(R.layout.activity_news, null, false)
            return bind(root)
        }

        /**
         * Each lookup ends in !!, so a missing id throws NullPointerException right here. A root
         * that is not a LinearLayout throws ClassCastException. Every field's type must match the
         * view in the XML.
         */
        @JvmStatic
        fun bind(root: View): ActivityNewsBinding = ActivityNewsBinding(
            root as LinearLayout,
            root.findViewById<View>(R.id.layoutGameEntry)!!,
            root.findViewById<EditText>(R.id.etSearch)!!,
            root.findViewById<RecyclerView>(R.id.recyclerView)!!,
            root.findViewById<TextView>(R.id.tvEmptyHint)!!,
            root.findViewById<View>(R.id.layoutGridPage)!!,
            root.findViewById<WebView>(R.id.webView)!!,
            root.findViewById<View>(R.id.btnTabBack)!!,
            root.findViewById<View>(R.id.btnTabForward)!!,
            root.findViewById<View>(R.id.btnTabHome)!!,
            root.findViewById<View>(R.id.btnTabRefresh)!!,
            root.findViewById<View>(R.id.btnTabMenu)!!,
            root.findViewById<MaxHeightFrameLayout>(R.id.layoutAdSdk)!!
        )
    }
}

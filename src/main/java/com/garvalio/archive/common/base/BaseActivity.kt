/*
 * Base for screens that use view binding: onCreate gets the binding from getViewBinding, sets its
 * root as content and then calls initView. showToast passes a resource id or text to
 * ToastUtil.showShort.
 */
package com.garvalio.archive.common.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.viewbinding.ViewBinding
import com.garvalio.archive.common.ToastUtil

/**
 * Inflates the screen's binding, sets it as content and hands over to [initView].
 */
abstract class BaseActivity<VB : ViewBinding, VM : BaseViewModel> : AppCompatActivity() {

    /**
     * Reading it before onCreate has run getViewBinding throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: VB

    abstract fun getViewBinding(): VB

    abstract fun initView()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = getViewBinding()
        setContentView(binding.root)
        // Called last, so binding is set and the content view is in place when initView runs.
        initView()
    }

    fun showToast(resId: Int) {
        ToastUtil.showShort(resId)
    }

    fun showToast(msg: String) {
        ToastUtil.showShort(msg)
    }
}

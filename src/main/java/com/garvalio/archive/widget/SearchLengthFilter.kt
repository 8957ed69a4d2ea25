/*
 * Trims each insertion to the room left after the replaced range, never splitting a surrogate
 * pair, and calls onExceed whenever it drops any characters.
 */
package com.garvalio.archive.widget

import android.text.InputFilter
import android.text.Spanned

/**
 * 输入长度限制：与 InputFilter.LengthFilter 相同，保留放得下的部分、截掉其余；
 * 有内容被截掉时回调 onExceed（如吐司提示）。
 */
class SearchLengthFilter(
    private val maxLength: Int = DEFAULT_MAX_LENGTH,
    private val onExceed: () -> Unit
) : InputFilter {

    companion object {
        const val DEFAULT_MAX_LENGTH = 30
    }

    override fun filter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        if (end <= start) return null // 删除不受限
        // Room left: with maxLength 30 and 28 chars of which 1 is selected, 3 remain, so a 5-char
        // paste keeps its first 3.
        var keep = maxLength - (dest.length - (dend - dstart))
        if (keep >= end - start) return null // 全部放得下
        if (keep <= 0) {
            onExceed()
            return ""
        }
        keep += start
        // 不拆开代理对
        if (Character.isHighSurrogate(source[keep - 1])) {
            // If the only char that fits is a high surrogate, the whole insertion is rejected.
            keep--
            if (keep == start) {
                onExceed()
                return ""
            }
        }
        onExceed()
        return source.subSequence(start, keep)
    }
}

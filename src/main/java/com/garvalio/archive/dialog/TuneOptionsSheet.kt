/*
 * Builds the tuning sheet from a GameTunePanel each time show runs. The panel's title goes into an
 * inflated layout, and each group adds a title plus a horizontally scrolling row of radio chips.
 * The result is handed to DialogHelper.showCenterSheet. The dialog field is the only state: it is
 * set while a sheet is open and cleared on each close path handled here. Chip selections are never
 * read back, so onInit only signals that the button was pressed.
 */
package com.garvalio.archive.dialog

import android.app.Activity
import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.garvalio.archive.R
import com.garvalio.archive.model.GameTuneGroup
import com.garvalio.archive.model.GameTunePanel

/**
 * 弹窗 8：游戏调优选项。每组一行单选标签（默认选中第一个），底部「一键初始化」。
 * - 点「一键初始化」：关闭弹窗后回调 onInit
 * - 用户取消（返回键）：回调 onDismiss；调用 [dismiss] 关闭不回调
 */
class TuneOptionsSheet(private val activity: Activity) {

    /**
     * Set by show; cleared by dismiss, by the init button and by the cancel callback. isShowing
     * and the init button guard read it.
     */
    private var dialog: Dialog? = null

    val isShowing: Boolean get() = dialog?.isShowing == true

    /**
     * A second show while a sheet is up, or on a finishing or destroyed activity, does nothing,
     * because a dialog cannot be attached to a dead window.
     */
    fun show(panel: GameTunePanel, onInit: () -> Unit, onDismiss: () -> Unit) {
        if (isShowing || activity.isFinishing || activity.isDestroyed) return
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_tune_options, null)
        // The card background is built in code, so its radius scales with density: 12dp becomes
        // 36px at density 3.
        view.findViewById<View>(R.id.layoutTuneCard).background = GradientDrawable().apply {
            cornerRadius = dp(12).toFloat()
            setColor(Color.WHITE)
        }
        view.findViewById<TextView>(R.id.tvTuneOptionsTitle).text = panel.gameName
        val groupsLayout = view.findViewById<LinearLayout>(R.id.layoutTuneGroups)
        // Groups are added in list order; an empty list leaves only the title and the init button.
        panel.groups.forEach { addGroup(groupsLayout, it) }
        view.findViewById<View>(R.id.btnTuneInit).setOnClickListener {
            // Ignores a tap that arrives after the field was cleared. dismiss runs before onInit,
            // so the callback already sees isShowing false and may open the sheet again.
            if (dialog == null) return@setOnClickListener
            dismiss()
            onInit()
        }
        dialog = DialogHelper.showCenterSheet(activity, view, onCancel = {
            dialog = null
            onDismiss()
        })
    }

    /**
     * With no sheet open, this only resets the field to null.
     */
    fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }

    private fun addGroup(parent: LinearLayout, group: GameTuneGroup) {
        val titleView = TextView(activity).apply {
            text = group.title
            setTextColor(Color.parseColor("#333333"))
            textSize = 14f
            setPadding(0, dp(12), 0, dp(6))
        }
        parent.addView(titleView)

        // Each group gets its own RadioGroup, so one chip per group can be checked independently
        // of the others.
        val radioGroup = RadioGroup(activity).apply { orientation = LinearLayout.HORIZONTAL }
        // Chip ids are generated, so the first one is captured here to preselect it. An empty
        // option list leaves NO_ID, and no chip is checked.
        var firstId = View.NO_ID
        group.options.forEachIndexed { index, option ->
            val chip = createChip(option)
            val lp = RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, dp(32))
            // The 8dp gap is set on the left of every chip but the first, so each row starts
            // flush.
            if (index > 0) lp.leftMargin = dp(8)
            radioGroup.addView(chip, lp)
            if (index == 0) firstId = chip.id
        }
        if (firstId != View.NO_ID) radioGroup.check(firstId)

        // 选项多时可横向滑动
        val scroller = HorizontalScrollView(activity).apply {
            isHorizontalScrollBarEnabled = false
            addView(radioGroup)
        }
        parent.addView(scroller, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))
    }

    /** 单选标签：选中为主色描边浅底，未选中为灰色描边 */
    private fun createChip(text: String): RadioButton {
        // Drawables are built fresh for each chip, because drawable state is held per instance and
        // sharing one would couple the chips' checked looks.
        val primary = ContextCompat.getColor(activity, R.color.primary)
        val checked = GradientDrawable().apply {
            cornerRadius = dp(16).toFloat()
            setColor(Color.parseColor("#E8F1FC"))
            setStroke(dp(1), primary)
        }
        val normal = GradientDrawable().apply {
            cornerRadius = dp(16).toFloat()
            setColor(Color.WHITE)
            setStroke(dp(1), Color.parseColor("#DDDDDD"))
        }
        return RadioButton(activity).apply {
            // RadioGroup.check needs a real id; generateViewId gives each chip a unique one.
            id = View.generateViewId()
            this.text = text
            textSize = 13f
            gravity = Gravity.CENTER
            // With the radio circle removed, the background and text color are the only cues that
            // a chip is checked.
            buttonDrawable = null
            setPadding(dp(14), 0, dp(14), 0)
            background = StateListDrawable().apply {
                // The checked entry comes first because StateListDrawable picks the first matching
                // state set; the empty set matches every other state.
                addState(intArrayOf(android.R.attr.state_checked), checked)
                addState(intArrayOf(), normal)
            }
            setTextColor(
                ColorStateList(
                    arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                    intArrayOf(primary, Color.parseColor("#666666"))
                )
            )
        }
    }

    /**
     * The result is truncated toward zero: 13 at density 2.75 is 35.75, which gives 35.
     */
    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()
}

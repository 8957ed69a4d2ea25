/*
 * Collects two device identifiers, oaid and a boxId from the SmAntiFraud SDK, and keeps each one
 * in a volatile field and in SpUtil storage. getOaidAsync and getBoxIdAsync answer from memory
 * first, then from the stored copy. Only if neither holds a valid value do they start a fetch and
 * poll the field on the main looper until a valid value appears or a timeout fires. Each new wait
 * bumps an epoch so that older polls stop. Each listener is cleared before it is called, so it
 * hears at most one result.
 */
package com.garvalio.archive.common

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.garvalio.archive.R
import com.garvalio.archive.ad.AdDeviceId
import com.garvalio.archive.ad1.App
import com.garvalio.archive.ad1.support.SpUtil
import com.garvalio.archive.common.utils.DeviceUtil
import com.ishumei.smantifraud.SmAntiFraud

object DeviceIDManager {
    private const val TAG = "DeviceIDManager"

    /** oaid 异步回调超时，超时交由上层走 umid 兜底 */
    private const val OAID_TIMEOUT_MS = 3_000L

    /** boxId 异步回调超时，超时后带当前值（通常为空）继续 */
    private const val BOX_ID_TIMEOUT_MS = 10_000L

    /** 异步等待的轮询间隔（毫秒） */
    private const val POLL_INTERVAL_MS = 200L

    /**
     * Volatile so that a write from any thread is seen by the main-looper poll that rereads it.
     */
    @Volatile
    var oaid: String? = null

    /**
     * Set inside the SDK callback and read by the main-looper poll, so it is volatile whatever
     * thread the callback uses.
     */
    @Volatile
    var boxId: String? = null

    /** 友盟 umid（未接入友盟 SDK 时恒为空，登录不依赖 umid） */
    @Volatile
    var umid: String? = null

    interface OaidListener {
        fun onSuccess(oaid: String)
        fun onError(errorMsg: String)
    }

    interface SmRiskListener {
        fun getBoxId(boxId: String)
    }

    interface UmidListener {
        fun onSuccess(umid: String)
        fun onError(errorMsg: String)
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    // —— 监听器只回调一次，回调后即清空 ——
    private var oaidListener: OaidListener? = null
    private var smRiskListener: SmRiskListener? = null

    // —— 每次发起等待递增纪元，轮询快照自己的纪元，过期即停止 ——
    private var oaidEpoch = 0
    private var boxIdEpoch = 0

    /** 启动 IDs 采集（oaid 同步取、boxId 异步填充） */
    fun startCollectDeviceId() {
        fetchOaid()
        fetchBoxId()
    }

    /**
     * boxId 异步取值，取到有效值之前不提前回调（最长等到 [BOX_ID_TIMEOUT_MS]）。
     * 超时后回调当前值（为空时回调空字符串）。
     */
    fun getBoxIdAsync(listener: SmRiskListener) {
        // Overwrites any listener still waiting, which is then dropped without a callback.
        smRiskListener = listener

        val current = boxId
        if (DeviceUtil.isValidIdentity(current)) {
            deliverBoxId(current.orEmpty())
            return
        }
        val cached = SpUtil.getString(App.applicationContext, "BOX_ID", null)
        if (DeviceUtil.isValidIdentity(cached)) {
            boxId = cached
            deliverBoxId(cached.orEmpty())
            return
        }

        // Bumping the epoch makes any earlier boxId poll stop at its next tick.
        val epoch = ++boxIdEpoch
        // Registers a fresh SDK callback and restarts the SDK. A success there may deliver before
        // the poll does, and whichever comes second finds the listener already cleared.
        fetchBoxId()
        // Polls every 200 ms for up to 10 s, about 51 checks. On timeout the listener gets boxId,
        // or an empty string when it is still null.
        awaitValue(
            timeoutMs = BOX_ID_TIMEOUT_MS,
            supplier = { boxId },
            onReady = { deliverBoxId(it.orEmpty()) },
            onTimeout = {
                Log.e(TAG, "boxId 超时（${BOX_ID_TIMEOUT_MS}ms）未取到，带空值继续登录，服务端会回明确错误")
                deliverBoxId(boxId.orEmpty())
            },
            isStale = { epoch != boxIdEpoch },
        )
    }

    private fun deliverBoxId(value: String) {
        // Clearing before calling makes delivery one-shot, so a later SDK callback or poll tick
        // finds null and returns.
        val listener = smRiskListener ?: return
        smRiskListener = null
        listener.getBoxId(value)
    }

    /**
     * oaid 异步取值：先用内存或缓存中的有效值，否则重新获取并轮询等待，
     * 超时回调 onError，由调用方走 umid 兜底。
     */
    fun getOaidAsync(listener: OaidListener) {
        oaidListener = listener

        val current = oaid
        // Memory first, then the stored copy, so a known oaid is delivered within this call and no
        // fetch is made.
        if (DeviceUtil.isValidIdentity(current)) {
            deliverOaidSuccess(current.orEmpty())
            return
        }
        val cached = SpUtil.getString(App.applicationContext, "KEY_CACHED_OAID", null)
        if (DeviceUtil.isValidIdentity(cached)) {
            oaid = cached
            deliverOaidSuccess(cached.orEmpty())
            return
        }

        // With a 3000 ms timeout and 200 ms polls, checks run at 0, 200, … 3000 ms, roughly 16 in
        // all, before onError fires.
        val epoch = ++oaidEpoch
        // Runs synchronously. If it finds a valid oaid, the first posted poll delivers it;
        // otherwise the poll keeps rereading oaid until the timeout.
        fetchOaid()
        awaitValue(
            timeoutMs = OAID_TIMEOUT_MS,
            supplier = { oaid },
            onReady = { deliverOaidSuccess(it.orEmpty()) },
            onTimeout = {
                Log.e(TAG, "oaid 超时（${OAID_TIMEOUT_MS}ms）未取到，交由上层走 umid 兜底")
                deliverOaidError("oaid timeout")
            },
            isStale = { epoch != oaidEpoch },
        )
    }

    private fun deliverOaidSuccess(value: String) {
        val listener = oaidListener ?: return
        oaidListener = null
        listener.onSuccess(value)
    }

    private fun deliverOaidError(errorMsg: String) {
        val listener = oaidListener ?: return
        oaidListener = null
        listener.onError(errorMsg)
    }

    /**
     * 友盟初始化：本工程未接入友盟 SDK，只输出提示，umid 恒为空。
     */
    fun initUMConfigure() {
        Log.w(TAG, "initUMConfigure: 本工程未接入友盟 SDK，umid 将恒为空（登录不依赖 umid）")
    }

    /** 有有效 umid 时回调 onSuccess，否则回调 onError */
    fun getUmidAsync(listener: UmidListener?) {
        // Nothing in this object assigns umid, so the result depends on whether umid has been set
        // elsewhere. A null listener makes the call a no-op.
        if (DeviceUtil.isValidIdentity(umid)) {
            listener?.onSuccess(umid.orEmpty())
        } else {
            listener?.onError("umid unavailable: 未接入友盟 SDK")
        }
    }

    /**
     * 轮询直到 [supplier] 返回有效标识、[onTimeout] 触发或 [isStale] 为真。
     * 保证 [onReady] 在有效值之前绝不被调用。回调会被串行化到主线程。
     */
    private fun awaitValue(
        timeoutMs: Long,
        supplier: () -> String?,
        onReady: (String?) -> Unit,
        onTimeout: () -> Unit,
        isStale: () -> Boolean = { false },
    ) {
        // The deadline is fixed once, so slow scheduling reduces the number of polls rather than
        // extending the wait.
        val deadline = System.currentTimeMillis() + timeoutMs
        val runnable = object : Runnable {
            override fun run() {
                // Checked first, so a superseded wait neither delivers nor reports a timeout.
                if (isStale()) return
                val value = supplier()
                // The value is tested before the deadline, so a value that arrives on the last
                // tick still counts as ready.
                if (DeviceUtil.isValidIdentity(value)) {
                    onReady(value)
                    return
                }
                if (System.currentTimeMillis() >= deadline) {
                    onTimeout()
                    return
                }
                mainHandler.postDelayed(this, POLL_INTERVAL_MS)
            }
        }
        // Posting instead of running directly means even an already available value reaches
        // onReady on the main looper.
        mainHandler.post(runnable)
    }

    private fun loadCachedOaid(): String? {
        val cached = SpUtil.getString(App.applicationContext, "KEY_CACHED_OAID", null)
        if (cached != null && DeviceUtil.isValidIdentity(cached)) {
            oaid = cached
        }
        // Returns the in-memory value, which is unchanged when the stored copy is missing or
        // invalid.
        return oaid
    }

    private fun fetchOaid() {
        if (DeviceUtil.isValidIdentity(oaid)) return
        // The stored copy is loaded, but AdDeviceId.oaid is still read afterwards and, when valid,
        // overwrites it and is persisted.
        loadCachedOaid()

        val result = AdDeviceId.oaid
        if (DeviceUtil.isValidIdentity(result)) {
            oaid = result
            SpUtil.putString(App.applicationContext, "KEY_CACHED_OAID", result)
        }
    }

    private fun fetchBoxId() {
        try {
            // 注册数美回调：拿到有效 boxId 后更新、缓存并回调等待方
            SmAntiFraud.registerServerIdCallback(object : SmAntiFraud.IServerSmidCallback {
                override fun onSuccess(newBoxId: String) {
                    Log.i(TAG, "数美 boxId 获取成功: $newBoxId")
                    // Invalid values are ignored, so a waiting poll keeps going.
                    if (DeviceUtil.isValidIdentity(newBoxId)) {
                        boxId = newBoxId
                        SpUtil.putString(App.applicationContext, "BOX_ID", newBoxId)
                        deliverBoxId(newBoxId)
                    }
                }

                override fun onError(errCode: Int) {
                    // Errors are only logged and no listener is told, so a waiter ends through its
                    // timeout.
                    Log.e(TAG, "数美 boxId 获取失败，errCode=$errCode")
                }
            })

            val option = SmAntiFraud.SmOption()
            option.setOrganization(App.applicationContext.getString(R.string.sm_appid))
            option.setAppId("default")
            option.setPublicKey(App.applicationContext.getString(R.string.sm_key))
            option.setNotCollect(HashSet())

            // SDK creation runs on a new thread rather than the caller's. A false result or a
            // throw is only logged.
            Thread {
                try {
                    if (!SmAntiFraud.create(App.applicationContext, option)) {
                        Log.e(TAG, "数美设备信息: 初始化失败")
                    }
                } catch (t: Throwable) {
                    Log.e(TAG, "数美设备信息: 初始化异常 ${t.message}")
                }
            }.start()
        } catch (t: Throwable) {
            // A failure while registering or building options is only logged, and a waiting
            // getBoxIdAsync then ends through its timeout.
            Log.e(TAG, "数美 SDK 调用异常: ${t.message}")
        }
    }
}

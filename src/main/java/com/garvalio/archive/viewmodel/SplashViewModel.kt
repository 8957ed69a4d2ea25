/*
 * Runs each start-up request in viewModelScope and exposes the results as LiveData.
 * allConfigResult and loginResult receive values only on success, while loginValidResult always
 * receives one. startLogin first waits for device ids through nested callbacks and only then calls
 * login; the oaid and umid values only decide when login runs. Later calls go through
 * launchQuietly, which logs failures and posts nothing.
 */
package com.garvalio.archive.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garvalio.archive.ad1.support.AppDataManager
import com.garvalio.archive.ad1.support.LogUtil
import com.garvalio.archive.common.DeviceIDManager
import com.garvalio.archive.common.ToastUtil
import com.garvalio.archive.data.model.remote.behavior.BehaviorAddRequest
import com.garvalio.archive.data.model.remote.user.LoginData
import com.garvalio.archive.data.model.remote.user.LoginValidAndUmidData
import com.garvalio.archive.data.repository.SystemRepository
import com.garvalio.archive.data.repository.UserRepository
import com.garvalio.archive.model.SystemInfoData
import kotlinx.coroutines.launch

/**
 * The start-up chain: system configuration, token check or login, then the calls after login.
 */
class SplashViewModel : ViewModel() {

    private val systemRepository = SystemRepository()
    private val userRepository = UserRepository()

    private val _allConfigResult = MutableLiveData<SystemInfoData>()
    val allConfigResult: LiveData<SystemInfoData> = _allConfigResult

    private val _loginValidResult = MutableLiveData<LoginValidAndUmidData>()
    val loginValidResult: LiveData<LoginValidAndUmidData> = _loginValidResult

    private val _loginResult = MutableLiveData<LoginData>()
    val loginResult: LiveData<LoginData> = _loginResult

    fun loadAllConfiguration() {
        viewModelScope.launch {
            try {
                // On failure the error is only logged, and allConfigResult gets no value.
                _allConfigResult.value = systemRepository.loadAllConfiguration()
            } catch (e: Exception) {
                LogUtil.e(TAG, "系统配置拉取失败：${e.message}")
            }
        }
    }

    /** A token the server rejects counts as invalid, so the page logs in again. */
    fun loginValid() {
        viewModelScope.launch {
            // The try is an expression, so on an error valid = false is posted and observers
            // always get an answer.
            _loginValidResult.value = try {
                userRepository.loginValid()
            } catch (e: Exception) {
                LogUtil.e(UserRepository.LOGIN_TAG, "token 校验异常，按失效处理：${e.message}")
                LoginValidAndUmidData(valid = false)
            }
        }
    }

    /**
     * Waits for the box id (an empty one after its timeout) and the oaid (the umid when it has
     * none), then logs in. [statusTip] toasts a failed login.
     */
    fun startLogin(statusTip: Boolean = false) {
        // Callbacks nest: first the box id, then the oaid, and only if the oaid fails is the umid
        // requested. Every outcome ends in login with the same boxId.
        DeviceIDManager.getBoxIdAsync(object : DeviceIDManager.SmRiskListener {
            override fun getBoxId(boxId: String) {
                DeviceIDManager.getOaidAsync(object : DeviceIDManager.OaidListener {
                    // The oaid value is not passed on; login receives only boxId.
                    override fun onSuccess(oaid: String) = login(boxId, statusTip)

                    override fun onError(errorMsg: String) {
                        DeviceIDManager.getUmidAsync(object : DeviceIDManager.UmidListener {
                            // Both outcomes lead to login, so a missing umid never stops start-up.
                            override fun onSuccess(umid: String) = login(boxId, statusTip)
                            override fun onError(errorMsg: String) = login(boxId, statusTip)
                        })
                    }
                })
            }
        })
    }

    private fun login(boxId: String, statusTip: Boolean) {
        // viewModelScope dispatches to the main thread, so setting value here is allowed even when
        // the id callback arrives on another thread.
        viewModelScope.launch {
            try {
                // Before the configuration has loaded, or when it lacks an ad id, "0" is sent.
                val adId = AppDataManager.systemInfoData?.ad?.id ?: "0"
                _loginResult.value = userRepository.login(boxId, adId)
            } catch (e: Exception) {
                // Without statusTip a failed login is silent, and loginResult gets no value.
                if (statusTip) ToastUtil.showMessage("登录失败：${e.message}")
            }
        }
    }

    fun openApp() = launchQuietly("openApp") { systemRepository.openApp() }

    fun findUserInfo() = launchQuietly("findUserInfo") { userRepository.findUserInfo() }

    fun getBalance() = launchQuietly("getBalance") { userRepository.getBalance() }

    fun behaviorAdd(
        opType: String,
        opFrom: String,
        opTriggerMethod: String,
        opCurrentPageName: String,
        opCurrentPageType: String,
        opCurrentPageDesc: String,
        opPageName: String,
        opPageType: String,
        opPageDesc: String,
    ) = launchQuietly("behaviorAdd") {
        userRepository.behaviorAdd(
            BehaviorAddRequest(
                opType, opFrom, opTriggerMethod, opCurrentPageName, opCurrentPageType,
                opCurrentPageDesc, opPageName, opPageType, opPageDesc,
            )
        )
    }

    /** Calls after login: a failure is logged and the start goes on. */
    private fun launchQuietly(name: String, block: suspend () -> Any?) {
        // Each call runs in its own coroutine, so several may overlap and finish in any order.
        viewModelScope.launch {
            try {
                // The block's result is discarded; a failure only writes a log line.
                block()
            } catch (e: Exception) {
                LogUtil.e(TAG, "$name 失败：${e.message}")
            }
        }
    }

    private companion object {
        const val TAG = "SplashViewModel"
    }
}

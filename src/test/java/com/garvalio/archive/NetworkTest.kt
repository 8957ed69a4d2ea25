/*
 * Exercises UserRepository, AdRepository and SystemRepository against the test backend, and
 * BaseRepository's response checks directly. The login helper stores a token that later user calls
 * send, so most user tests log in first and then change the server-side user to shape the next
 * answer. tearDown resets the global member status and ad data that the repositories write.
 */
package com.garvalio.archive

import com.cssky.adadapter.model.AdEcpmInfo
import com.garvalio.archive.ad1.App
import com.garvalio.archive.ad1.support.AppDataManager
import com.garvalio.archive.ad1.support.SpUtil
import com.garvalio.archive.common.base.BaseRepository
import com.garvalio.archive.common.base.BaseResponse
import com.garvalio.archive.data.exception.ApiException
import com.garvalio.archive.data.model.remote.user.LoginValidAndUmidData
import com.garvalio.archive.data.repository.AdRepository
import com.garvalio.archive.data.repository.SystemRepository
import com.garvalio.archive.data.repository.UserRepository
import com.garvalio.archive.model.AdData
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Repositories against the backend replacement, and the answer rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class NetworkTest {

    private val server = TestSupport.startBackend()
    private val app = TestSupport.app
    private val users = UserRepository()

    @After
    fun tearDown() {
        server.stop()
        App.memberStatus = 0
        AppDataManager.adData = null
    }

    /**
     * login returns data whose token server.user resolves to the server-side record.
     */
    private fun login() = runBlocking { users.login("BX0123456789", "7") }

    @Test
    fun loginStoresTokenAndRiskValuesThatLoginValidAccepts() {
        val data = login()
        // Login saves TOKEN, RISK_ID and RISK_STATUS in SpUtil, and RISK_ID must match the
        // server's user.
        assertEquals(data.token, SpUtil.getString(app, "TOKEN"))
        assertEquals(server.user(data.token)!!.riskId, SpUtil.getString(app, "RISK_ID"))
        assertEquals("0", SpUtil.getString(app, "RISK_STATUS"))
        assertTrue(runBlocking { users.loginValid() }.valid)

        // A forged TOKEN makes loginValid throw ApiException with code 401.
        SpUtil.putString(app, "TOKEN", "forged")
        val rejected = assertThrows(ApiException::class.java) { runBlocking { users.loginValid() } }
        assertEquals(401, rejected.code)
    }

    @Test
    fun findUserInfoOverwritesRiskStatusOnlyWhenTheAnswerHasOne() {
        val user = server.user(login().token)!!
        user.riskStatus = "2"
        runBlocking { users.findUserInfo() }
        assertEquals("2", SpUtil.getString(app, "RISK_STATUS"))
        // An answer without riskStatus keeps the stored "2" instead of clearing it.
        user.riskStatus = null
        runBlocking { users.findUserInfo() }
        assertEquals("2", SpUtil.getString(app, "RISK_STATUS"))
    }

    @Test
    fun balanceSetsMemberStatusAndCallsWithoutTokenFail() {
        // Before login no token has been saved, so the balance call fails.
        assertThrows(ApiException::class.java) { runBlocking { users.getBalance() } }
        server.user(login().token)!!.memberStatus = 1
        // The balance answer writes memberStatus into App.memberStatus.
        runBlocking { users.getBalance() }
        assertEquals(1, App.memberStatus)
    }

    @Test
    fun syncAdRecordSendsPreAdCompletionFlag() {
        AppDataManager.adData = AdData(numberOfAds = 3)
        val info = AdEcpmInfo("u1", "4", "local", "12.5", "reward-1", "q1")
        runBlocking {
            // preAdComplete comes out 1 only for the second call, the 3rd of numberOfAds = 3 on
            // pre_ad_page; the first call and the home_inters call send 0.
            assertTrue(AdRepository().syncAdRecord(info, "g1", 4, 2, true, "pre_ad_page"))
            AdRepository().syncAdRecord(info, "g1", 4, 3, true, "pre_ad_page")
            AdRepository().syncAdRecord(info, "g2", 4, 3, false, "home_inters")
        }
        val records = server.adRecords
        assertEquals(listOf(0, 1, 0), records.map { it["preAdComplete"].asInt })
        // The ecpm string 12.5 reaches the server as a number.
        assertEquals(12.5, records[0]["ecpm"].asDouble, 0.0)
        assertEquals("pre_ad_page", records[0]["triggerPoint"].asString)
    }

    @Test
    fun loadAllConfigurationThrowsOnErrorCodeAndEmptyData() {
        val system = SystemRepository()
        assertEquals("7", runBlocking { system.loadAllConfiguration() }.sys?.ad?.id)
        server.failNext("system/getAllConfiguration", 500, "down")
        val failed = assertThrows(ApiException::class.java) { runBlocking { system.loadAllConfiguration() } }
        assertEquals(500, failed.code)
        // A success answer with empty data throws as well.
        server.emptyNext("system/getAllConfiguration")
        assertThrows(ApiException::class.java) { runBlocking { system.loadAllConfiguration() } }
    }

    @Test
    fun answerRules() {
        val repo = object : BaseRepository() {}
        val ok = BaseResponse(200, "ok", true)
        // Here checkResponse returns data only with HTTP 200, body code 200 and non-null data; the
        // three other cases throw.
        assertEquals(true, repo.checkResponse(200, null, ok))
        // A bad HTTP code wins over the body and becomes the exception code, 502 here; with HTTP
        // 200, the body code 7 is used instead.
        assertEquals(502, assertThrows(ApiException::class.java) { repo.checkResponse(502, "bad gateway", ok) }.code)
        assertEquals(7, assertThrows(ApiException::class.java) { repo.checkResponse(200, null, BaseResponse(7, "no", true)) }.code)
        assertThrows(ApiException::class.java) { repo.checkResponse(200, null, BaseResponse<Boolean>(200, "ok", null)) }
        // The allow-empty variant returns null instead of throwing.
        assertEquals(null, repo.checkResponseAllowEmptyData(200, null, BaseResponse<Boolean>(200, "ok", null)))

        with(repo) {
            // parseBareOrEnvelope accepts either a bare object or a code/message/data envelope,
            // and an envelope with a failing code throws with its message.
            val bare = JsonParser.parseString("""{"valid":true}""").asJsonObject
            val wrapped = JsonParser.parseString("""{"code":200,"message":"ok","data":{"valid":true}}""").asJsonObject
            val refused = JsonParser.parseString("""{"code":401,"message":"expired","data":null}""").asJsonObject
            assertTrue(bare.parseBareOrEnvelope(LoginValidAndUmidData::class.java, 200, "OK").valid)
            assertTrue(wrapped.parseBareOrEnvelope(LoginValidAndUmidData::class.java, 200, "OK").valid)
            val e = assertThrows(ApiException::class.java) { refused.parseBareOrEnvelope(LoginValidAndUmidData::class.java, 200, "OK") }
            assertEquals("expired", e.message)
        }
    }
}

/*
 * Keeps SDK configuration and cached server state in a Preferences DataStore, one string entry per
 * record, and every record except the country code is stored as JSON text. The getters read the
 * first snapshot of the store and decode the entry. If the key is absent or anything throws, they
 * return a newly built default object. The two save methods take a raw server response and split
 * it into payload and key with ResponseParser. They decrypt it with AdRequest.decrypt, turn the
 * compact decoded fields into typed config objects, push those into AdRequest's in-memory state
 * and then persist them. Failures never escape; anything other than an IOException
 * (FileNotFoundException included) goes to ErrorReporter tagged with the failing operation.
 */
package tech.jalvalor.core_sdk.core

import android.content.Context
import android.telephony.TelephonyManager
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import java.io.FileNotFoundException
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.AEADBadTagException
import tech.jalvalor.core_sdk.CrackleSdk

/**
 * The delegate creates the store lazily and reuses it for this file name. A corrupt file is
 * replaced with empty preferences, so every key then reads as absent and the getters return their
 * defaults. The store's scope runs on the IO dispatcher with a SupervisorJob, so one failed child
 * job does not cancel the scope.
 */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(
    name = "rTPhFaTmdR",
    corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() },
    scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
)

/**
 * Every write goes through the constructor's context, including the write done by getCountryCode
 * through setCountryCode. getCountryCode reads through the context passed to it.
 */
internal class ConfigStore(val context: Context) {

    companion object {
        /**
         * Each key holds a single record, and writes to one key leave the others untouched except
         * where one edit block sets several keys together.
         */
        private val countryCodeKey = stringPreferencesKey("country_code_info")
        private val adUnitsKey = stringPreferencesKey("ad_units_info")
        private val serverInfoKey = stringPreferencesKey("server_info")
        private val freqCapKey = stringPreferencesKey("freq_cap_info")
        private val inAppSspKey = stringPreferencesKey("in_app_ssp_info")
        private val dataKey = stringPreferencesKey("data_info")
        private val sdkDataKey = stringPreferencesKey("sdk_data_info")
        private val serverDataKey = stringPreferencesKey("server_data_info")
        private val userInfoKey = stringPreferencesKey("user_info")

        /**
         * ignoreUnknownKeys lets both stored JSON and decrypted responses carry fields the
         * serializers do not declare without the decode throwing.
         */
        private val json = Json { ignoreUnknownKeys = true }

        // Formats that read the alternative values of an ad unit config
        private val defaultFormats: List<AdFormat> = listOf(
            AdFormat.U(),
            AdFormat.LU(),
            AdFormat.RU,
            AdFormat.LeU,
            AdFormat.AU(0, ""),
            AdFormat.CU(0, 0)
        )

        // Ad unit name prefix to the formats it is used for
        private val prefixFormats: Map<String, List<AdFormat>> = mapOf(
            "APO_" to listOf(AdFormat.AO),
            "RWD_" to listOf(AdFormat.R),
            "RWI_" to listOf(AdFormat.RI),
            "INT_" to listOf(AdFormat.I),
            "NAT_" to listOf(AdFormat.N),
            "FSN_" to listOf(AdFormat.FSN),
            "BAN_50_320" to listOf(AdFormat.B(), AdFormat.U(), AdFormat.LeB, AdFormat.LeU),
            "BAN_100_320" to listOf(AdFormat.LB(), AdFormat.LU()),
            "BAN_250_300" to listOf(AdFormat.RB, AdFormat.RU),
            "ADP_" to listOf(AdFormat.AB(0, ""), AdFormat.AU(0, "")),
            "CUS_" to listOf(AdFormat.CB(0, 0), AdFormat.CU(0, 0))
        )

        /**
         * Builds a 10-character string by picking each character independently from the 62 ASCII
         * letters and digits with List.random(), so characters may repeat.
         */
        internal fun randomString(): String {
            val allowedChars = ('a'..'z') + ('A'..'Z') + ('0'..'9')
            return (1..10)
                .map { allowedChars.random() }
                .joinToString("")
        }

        /**
         * Builds a new SdkConfig on each call with one AdConfig per format key; every other
         * AdConfig and SdkConfig field takes its constructor default. getAdUnits returns it when
         * nothing usable is stored. saveApiConfig adds its entries to the server list by matching
         * on name, not on format key.
         */
        private fun defaultSdkConfig() = SdkConfig(
            entries = ListHolder(
                CopyOnWriteArrayList(
                    listOf(
                        AdConfig(
                            AdFormat.AO.key,
                            "DefaultAppOpen",
                            "/YOUR_NETWORK_CODE/default/APO_9999_9999_1"
                        ),
                        AdConfig(
                            AdFormat.I.key,
                            "DefaultInterstitial",
                            "/YOUR_NETWORK_CODE/default/INT_9999_9999_1"
                        ),
                        AdConfig(
                            AdFormat.R.key,
                            "DefaultRewardedVideo",
                            "/YOUR_NETWORK_CODE/default/RWD_9999_9999_1"
                        ),
                        AdConfig(
                            AdFormat.RI.key,
                            "DefaultRewardedInterstitial",
                            "/YOUR_NETWORK_CODE/default/RWI_9999_9999_1"
                        ),
                        AdConfig(
                            AdFormat.N.key,
                            "DefaultNative",
                            "/YOUR_NETWORK_CODE/default/NAT_0001_0001_1"
                        ),
                        AdConfig(
                            AdFormat.B().key,
                            "DefaultBanner",
                            "/YOUR_NETWORK_CODE/default/BAN_0050_0320_1"
                        ),
                        AdConfig(
                            AdFormat.LB().key,
                            "DefaultBanner",
                            "/YOUR_NETWORK_CODE/default/BAN_0100_0320_1"
                        ),
                        AdConfig(
                            AdFormat.RB.key,
                            "DefaultBanner",
                            "/YOUR_NETWORK_CODE/default/BAN_0250_0300_1"
                        ),
                        AdConfig(
                            AdFormat.LeB.key,
                            "DefaultBanner",
                            "/YOUR_NETWORK_CODE/default/BAN_0050_0320_1"
                        ),
                        AdConfig(
                            AdFormat.AB(0, "").key,
                            "DefaultBanner",
                            "/YOUR_NETWORK_CODE/default/ADP_0001_0001_1"
                        ),
                        AdConfig(
                            AdFormat.CB(0, 0).key,
                            "DefaultBanner",
                            "/YOUR_NETWORK_CODE/default/CUS_0001_0001_1"
                        ),
                        AdConfig(
                            AdFormat.U().key,
                            "DefaultBanner",
                            "/YOUR_NETWORK_CODE/default/BAN_0050_0320_1"
                        ),
                        AdConfig(
                            AdFormat.LU().key,
                            "DefaultBanner",
                            "/YOUR_NETWORK_CODE/default/BAN_0100_0320_1"
                        ),
                        AdConfig(
                            AdFormat.RU.key,
                            "DefaultBanner",
                            "/YOUR_NETWORK_CODE/default/BAN_0250_0300_1"
                        ),
                        AdConfig(
                            AdFormat.LeU.key,
                            "DefaultBanner",
                            "/YOUR_NETWORK_CODE/default/BAN_0050_0320_1"
                        ),
                        AdConfig(
                            AdFormat.AU(0, "").key,
                            "DefaultBanner",
                            "/YOUR_NETWORK_CODE/default/ADP_0001_0001_1"
                        ),
                        AdConfig(
                            AdFormat.CU(0, 0).key,
                            "DefaultBanner",
                            "/YOUR_NETWORK_CODE/default/CUS_0001_0001_1"
                        )
                    )
                )
            )
        )
    }

    // Returns the stored code when present. Otherwise it asks TelephonyManager for the network
    // country ISO and uses "default" when the service is missing or the value is null or empty. It
    // then stores the result and returns it. For example, on a device with no telephony service
    // the safe cast gives null, "default" is stored, and later calls return "default" without
    // querying again.
    suspend fun getCountryCode(context: Context): String {
        try {
            // `return it` inside the inline let returns from getCountryCode itself; a null entry
            // falls through to the telephony lookup.
            context.dataStore.data.first()[countryCodeKey]?.let { return it }
        } catch (ex: Throwable) {
            // A failed read falls through to the telephony lookup rather than returning, so the
            // caller still gets a code.
            if (ex !is FileNotFoundException && ex !is IOException)
                ErrorReporter.report(ex.stackTraceToString(), "GET_COUNTRY_CODE_EXCEPTION")
        }
        val countryCode = ((context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.networkCountryIso)
            ?.takeIf { it.isNotEmpty() } ?: "default"
        // Once stored, the fallback is returned by every later call; only setCountryCode or
        // saveApiConfig replace it.
        setCountryCode(countryCode)
        return countryCode
    }

    // Stores the code as raw text; a failed write is swallowed, so the caller cannot tell whether
    // it landed.
    suspend fun setCountryCode(countryCode: String) {
        try {
            context.dataStore.edit { it[countryCodeKey] = countryCode }
        } catch (ex: Throwable) {
            if (ex !is FileNotFoundException && ex !is IOException)
                ErrorReporter.report(ex.stackTraceToString(), "SET_COUNTRY_CODE_EXCEPTION")
        }
    }

    // Unlike saveApiConfig, it returns silently when the parsed payload or key is empty, and
    // nothing is stored or changed in memory. Any throw, such as a non-numeric field, aborts the
    // whole save, so the previous in-memory and stored info stay in place.
    internal suspend fun saveInHouseApi(jsonString: String) {
        try {
            val (payload, aesKey) = ResponseParser.parse(jsonString)
            if (payload.isEmpty() || aesKey.isEmpty()) return

            val decryptedJson = AdRequest.decrypt(aesKey, payload)
            val decypted = json.decodeFromString(InHouseResponse.serializer(), decryptedJson)
            val mHouseAds = decypted.b.map { ad ->
                val priRank = ad.g.split(",")
                val secRank = ad.h.split(",")

                InHouseAd(
                    ad.a,
                    ad.b,
                    ad.c,
                    ad.d,
                    ad.e,
                    ad.f,
                    if (priRank.size == 2) priRank[0].toInt() else -1,
                    if (priRank.size == 2) priRank[1].toInt() else -1,
                    if (secRank.size == 2) secRank[0].toLong() else 0L,
                    if (secRank.size == 2) secRank[1].toLong() else 0L,
                    ad.i.toDouble(),
                    ad.j,
                    ad.k,
                    ad.l,
                    ad.m.toInt()
                )
            }

            // Two comma-separated parts give the hour offsets for the two timestamps; any other
            // count uses 24 hours for each. For example "6,12" gives now + 21,600,000 ms and now +
            // 43,200,000 ms.
            val minMax = decypted.a.split(",")

            val serverInfo = ServerInfo(
                System.currentTimeMillis() + ((if (minMax.size == 2) minMax[0].toInt() else 24) * 3600000L),
                ListHolder(CopyOnWriteArrayList(mHouseAds)),
                System.currentTimeMillis() + ((if (minMax.size == 2) minMax[1].toInt() else 24) * 3600000L)
            )
            // The in-memory copy is replaced before the disk write, so a failed edit still leaves
            // the running process on the new info while the stored copy stays old.
            AdRequest.SERVER_INFO = serverInfo

            // This JSON is what getServerInfo decodes after a restart.
            context.dataStore.edit {
                it[serverInfoKey] = json.encodeToString(ServerInfo.serializer(), serverInfo)
            }
        } catch (ex: Throwable) {
            if (ex !is FileNotFoundException && ex !is IOException)
                ErrorReporter.report(ex.stackTraceToString(), "IN_HOUSE_API_SAVE_ERROR_EXCEPTION")
        }
    }

    // The stored bid is read once and removed before it is returned
    internal suspend fun getInAppBid() = try {
        // The entry is removed before it is decoded, so a decode failure still consumes it and the
        // default InAppBidInfo is returned. deleteInAppBid swallows its own errors, so a failed
        // removal does not stop the decode.
        context.dataStore.data.first()[inAppSspKey]?.let {
            deleteInAppBid()
            json.decodeFromString(InAppBidInfo.serializer(), it)
        } ?: InAppBidInfo()
    } catch (ex: Throwable) {
        if (ex !is FileNotFoundException && ex !is IOException)
            ErrorReporter.report(ex.stackTraceToString(), "GET_IN_APP_BID_EXCEPTION")
        InAppBidInfo()
    }

    // A missing entry returns a new SdkData(). A decode error is reported and also returns the
    // default, leaving the bad entry stored so the next call fails the same way.
    internal suspend fun getSdkData() = try {
        context.dataStore.data.first()[sdkDataKey]?.let {
            json.decodeFromString(SdkData.serializer(), it)
        } ?: SdkData()
    } catch (ex: Throwable) {
        if (ex !is FileNotFoundException && ex !is IOException)
            ErrorReporter.report(ex.stackTraceToString(), "GET_SDK_DATA_EXCEPTION")
        SdkData()
    }

    // Same read-or-default pattern as getSdkData. updateValues resets this entry after every
    // successful config save.
    internal suspend fun getServerData() = try {
        context.dataStore.data.first()[serverDataKey]?.let {
            json.decodeFromString(ServerData.serializer(), it)
        } ?: ServerData()
    } catch (ex: Throwable) {
        if (ex !is FileNotFoundException && ex !is IOException)
            ErrorReporter.report(ex.stackTraceToString(), "GET_SERVER_DATA_EXCEPTION")
        ServerData()
    }

    // Falls back to a default ServerInfo(); saveInHouseApi is the only writer of this entry.
    internal suspend fun getServerInfo() = try {
        context.dataStore.data.first()[serverInfoKey]?.let {
            json.decodeFromString(ServerInfo.serializer(), it)
        } ?: ServerInfo()
    } catch (ex: Throwable) {
        if (ex !is FileNotFoundException && ex !is IOException)
            ErrorReporter.report(ex.stackTraceToString(), "GET_SERVER_INFO_EXCEPTION")
        ServerInfo()
    }

    // Same read-or-default pattern; updateValues also resets this entry to UserInfo().
    internal suspend fun getUserInfo() = try {
        context.dataStore.data.first()[userInfoKey]?.let {
            json.decodeFromString(UserInfo.serializer(), it)
        } ?: UserInfo()
    } catch (ex: Throwable) {
        if (ex !is FileNotFoundException && ex !is IOException)
            ErrorReporter.report(ex.stackTraceToString(), "GET_USER_INFO_EXCEPTION")
        UserInfo()
    }

    // Writes freshly built ServerData and UserInfo defaults in a single edit, so both entries
    // change together or neither does.
    internal suspend fun updateValues() {
        try {
            context.dataStore.edit {
                it[serverDataKey] = json.encodeToString(ServerData.serializer(), ServerData())
                it[userInfoKey] = json.encodeToString(UserInfo.serializer(), UserInfo())
            }
        } catch (ex: Throwable) {
            if (ex !is FileNotFoundException && ex !is IOException)
                ErrorReporter.report(ex.stackTraceToString(), "UPDATE_VALUES_EXCEPTION")
        }
    }

    // Returns the stored config or defaultSdkConfig() when the entry is missing or cannot be
    // decoded.
    internal suspend fun getAdUnits() = try {
        context.dataStore.data.first()[adUnitsKey]?.let {
            json.decodeFromString(SdkConfig.serializer(), it)
        } ?: defaultSdkConfig()
    } catch (ex: Throwable) {
        if (ex !is FileNotFoundException && ex !is IOException)
            ErrorReporter.report(ex.stackTraceToString(), "GET_AD_UNITS_EXCEPTION")
        defaultSdkConfig()
    }

    // Reports, then returns, when the parsed payload or key is empty or when the decrypted text is
    // exactly "{}". In those cases nothing in memory or on disk changes. Otherwise it builds every
    // AdConfig and the SdkConfig, applies them to AdRequest, stores them, then syncs the country
    // code and resets data through updateValues.
    internal suspend fun saveApiConfig(jsonString: String) {
        try {
            val (payload, aesKey) = ResponseParser.parse(jsonString)
            if (payload.isEmpty() || aesKey.isEmpty()) {
                ErrorReporter.report("$payload - $aesKey", "GET_API_SAVE_ERROR_API_KEYS")
                return
            }

            val decryptedJson = AdRequest.decrypt(aesKey, payload)
            // Only the exact text "{}" counts as empty; any other JSON, even with whitespace, goes
            // on to decoding.
            if (decryptedJson == "{}") {
                ErrorReporter.report("$payload - $aesKey", "GET_API_SAVE_ERROR_EMPTY_RESPONSE")
                return
            }

            val decypted = json.decodeFromString(ApiResponse.serializer(), decryptedJson)
            // For each server entry, every prefix that its name contains (not only a leading one)
            // adds one AdConfig per format listed for that prefix. mapOf keeps insertion order, so
            // the configs follow prefixFormats order. For example a name containing "BAN_50_320"
            // yields four configs with the same values, apart from the fields chosen by
            // defaultFormats membership.
            val formats = decypted.b.flatMap { ad ->
                prefixFormats.flatMap { (prefix, adTypes) ->
                    adTypes.mapNotNull { adType ->
                        if (ad.a.contains(prefix)) {
                            val b = ad.f
                            val c = ad.g

                            // substring drops the first and last characters, so "[a,b]" becomes
                            // ["a","b"] and "[]" becomes [""]. A string shorter than two
                            // characters throws, and the catch below then ends the whole save.
                            val bottoms = b
                                .substring(1, b.length - 1)
                                .split(",")
                                .toMutableList()

                            // Uses the same bracket stripping, and items that are not integers
                            // become 0, so "[5,x,7]" gives [5,0,7] and "[]" gives [0].
                            val cCdn = c
                                .substring(1, c.length - 1)
                                .split(",")
                                .map { it.toIntOrNull() ?: 0 }
                                .toMutableList()

                            val onlyTops = cCdn.toMutableList()

                            val aLow = mutableListOf<Int>()
                            val aHigh = mutableListOf<Double>()
                            // Each comma-separated item must hold exactly one dash. The first part
                            // is an Int and the second is divided by 100; other items are skipped.
                            // For example "3-150,x,5-20" gives aLow [3,5] and aHigh [1.5,0.2].
                            ad.al.split(",").forEach { s ->
                                val elements = s.split("-")
                                if (elements.size == 2) {
                                    aLow.add(elements[0].toInt())
                                    aHigh.add(elements[1].toDouble() / 100.0)
                                }
                            }

                            val x = ad.k.split(",")
                            val y = ad.ax.split("-")
                            // x needs exactly two comma parts, else -1 for both; y needs exactly
                            // two dash parts, else 0 for both. For z, the first five values are
                            // used only with at least five parts, each divided by 100, otherwise
                            // 0.0. The sixth defaults to 0.01. The seventh gives true when absent
                            // and otherwise only when it equals 1. The eighth defaults to 0.0. For
                            // example "10-20-30-40-50" gives 0.1 to 0.5, then 0.01, true and 0.0.
                            val z = ad.ay.split("-")

                            // Arguments are positional and must match AdConfig's constructor
                            // order. The third argument prefixes the name with decypted.e.
                            // Whole-number percentages are divided by 100, so "25" becomes 0.25.
                            // Flags are true only for the exact text "true". For formats in
                            // defaultFormats, two arguments come from r and z instead of i and y.
                            // One argument joins decypted.ad and bs only when both are non-empty,
                            // else "".
                            AdConfig(
                                adType.key,
                                ad.a,
                                decypted.e + ad.a,
                                ad.h,
                                ad.c,
                                ad.d.toDouble() / 100.0,
                                ad.e.toDouble() / 100.0,
                                ListHolder(CopyOnWriteArrayList(bottoms)),
                                ListHolder(CopyOnWriteArrayList(onlyTops)),
                                (if (adType in defaultFormats) ad.r else ad.i).toInt(),
                                ad.j.toInt(),
                                if (x.size == 2) x[0].toInt() else -1,
                                if (x.size == 2) x[1].toInt() else -1,
                                ad.m,
                                ad.n.toInt(),
                                ad.o.toInt(),
                                ListHolder(CopyOnWriteArrayList(ad.l.map { adInfo ->
                                    val cc = adInfo.g.split(",")

                                    // Three values are divided by 100. The flag is true only for
                                    // "true". g must split into exactly two comma parts, otherwise
                                    // both Ints are -1.
                                    AdUnitSetting(
                                        adInfo.a,
                                        adInfo.b.toDouble() / 100.0,
                                        adInfo.c.toDouble() / 100.0,
                                        adInfo.d.toDouble() / 100.0,
                                        adInfo.e == "true",
                                        adInfo.f,
                                        if (cc.size == 2) cc[0].toInt() else -1,
                                        if (cc.size == 2) cc[1].toInt() else -1
                                    )
                                })),
                                ad.p.toInt(),
                                ad.q.toInt(),
                                ad.s.toInt(),
                                ad.t == "true",
                                ad.u.toInt(),
                                ad.v == "true",
                                ad.w,
                                (if (adType in defaultFormats) ad.z else ad.y).toInt(),
                                ad.aa.toInt(),
                                ad.ab.toInt(),
                                ad.ac.toInt(),
                                ad.ad.toInt(),
                                ad.ae.toInt(),
                                ad.af,
                                ad.ag.toInt(),
                                ad.ah,
                                ad.ai.toInt(),
                                ad.aj,
                                ad.ak.toInt(),
                                ListHolder(CopyOnWriteArrayList(aLow)),
                                ListHolder(CopyOnWriteArrayList(aHigh)),
                                ad.am,
                                ad.an.toInt(),
                                ad.ap.toLong(),
                                ad.ar.toInt(),
                                ad.at.toInt(),
                                ad.au,
                                ad.av.toInt(),
                                ad.aw.toInt(),
                                if (y.size == 2) y[0].toInt() else 0,
                                if (y.size == 2) y[1].toInt() else 0,
                                if (z.size >= 5) (z[0].toDouble() / 100.0) else 0.0,
                                if (z.size >= 5) (z[1].toDouble() / 100.0) else 0.0,
                                if (z.size >= 5) (z[2].toDouble() / 100.0) else 0.0,
                                if (z.size >= 5) (z[3].toDouble() / 100.0) else 0.0,
                                if (z.size >= 5) (z[4].toDouble() / 100.0) else 0.0,
                                if (z.size >= 6) (z[5].toDouble() / 100.0) else 0.01,
                                if (z.size < 7) true else z[6].toInt() == 1,
                                if (z.size >= 8) (z[7].toDouble() / 100.0) else 0.0,
                                ad.az,
                                ad.ba,
                                ad.bb,
                                ad.bc,
                                ad.bd,
                                ad.be,
                                ad.bf,
                                ad.bg,
                                ad.bh,
                                ad.bi,
                                ad.bj,
                                ad.bk,
                                ad.bl,
                                ad.bn,
                                ad.bo,
                                if (decypted.ad.isNotEmpty() && ad.bs.isNotEmpty()) (decypted.ad + ad.bs) else "",
                                ad.br,
                                ad.ao == "true",
                                ad.aq == "true",
                                ad.bq == "true"
                            )
                        } else null
                    }
                }
            }.toMutableList()

            // Every format without a server config falls back to its default ad unit
            defaultSdkConfig().entries.items.forEach { defaultConfig ->
                if (formats.none { it.name == defaultConfig.name }) formats.add(defaultConfig)
            }

            // miB needs exactly two comma parts, else -1 for both. bannerBatchTimer is
            // dash-separated: its first six Ints need at least six parts, else all 0, and parts
            // seven and eight are comma lists used only with at least eight parts, else
            // DefaultLists.defaultList(). minMaxMon needs two parts, else 0 and 12.
            val miB = decypted.m.split(",")
            val bannerBatchTimer = decypted.ab.split("-")
            val minMaxMon = decypted.ae.split("-")

            // Hour counts are multiplied by 3,600,000, so "6" becomes 21,600,000 ms. Dividing the
            // Double by the Int 100 stays a Double division. Comma lists drop blank items, so an
            // empty field gives an empty list rather than [""]. The current time is stamped in,
            // and the last value is floored at 5, so "3" gives 5 while "8" stays 8.
            val sdkConfig = SdkConfig(
                decypted.a == "1",
                ListHolder(CopyOnWriteArrayList(formats)),
                decypted.c.toInt() * 3600000L,
                ListHolder(CopyOnWriteArrayList(decypted.f.split(",").filter { it.isNotBlank() })),
                decypted.g.toInt() * 3600000L,
                decypted.h == "true",
                decypted.i == "true",
                decypted.j.toDouble() / 100,
                decypted.k.toInt(),
                decypted.l,
                if (miB.size == 2) miB[0].toInt() else -1,
                if (miB.size == 2) miB[1].toInt() else -1,
                decypted.n == "true",
                decypted.o.toInt(),
                decypted.p == "true",
                decypted.d,
                System.currentTimeMillis(),
                decypted.r,
                decypted.s,
                decypted.t.toInt(),
                decypted.u.toDouble(),
                decypted.q == "true",
                decypted.v,
                decypted.w.toInt(),
                decypted.x == "true",
                decypted.y == "true",
                decypted.z == "true",
                ListHolder(CopyOnWriteArrayList(decypted.aa.split(",").filter { it.isNotBlank() })),
                if (bannerBatchTimer.size >= 6) bannerBatchTimer[0].toInt() else 0,
                if (bannerBatchTimer.size >= 6) bannerBatchTimer[1].toInt() else 0,
                if (bannerBatchTimer.size >= 6) bannerBatchTimer[2].toInt() else 0,
                if (bannerBatchTimer.size >= 6) bannerBatchTimer[3].toInt() else 0,
                if (bannerBatchTimer.size >= 6) bannerBatchTimer[4].toInt() else 0,
                if (bannerBatchTimer.size >= 6) bannerBatchTimer[5].toInt() else 0,
                if (bannerBatchTimer.size >= 8) ListHolder(CopyOnWriteArrayList(bannerBatchTimer[6].split(",").filter { it.isNotBlank() })) else ListHolder(CopyOnWriteArrayList(DefaultLists.defaultList())),
                if (bannerBatchTimer.size >= 8) ListHolder(CopyOnWriteArrayList(bannerBatchTimer[7].split(",").filter { it.isNotBlank() })) else ListHolder(CopyOnWriteArrayList(DefaultLists.defaultList())),
                if (minMaxMon.size >= 2) minMaxMon[0].toInt() else 0,
                if (minMaxMon.size >= 2) minMaxMon[1].toInt() else 12,
                ListHolder(CopyOnWriteArrayList(decypted.ac.split(",").filter { it.isNotBlank() })),
                maxOf(5, decypted.af.toInt())
            ).also {
                // The running config is updated before the disk write, so a failed edit still
                // leaves AdRequest on the new config.
                AdRequest.updateConfig(it)
            }

            // getAdUnits decodes this entry on later reads.
            context.dataStore.edit {
                it[adUnitsKey] = json.encodeToString(SdkConfig.serializer(), sdkConfig)
            }

            // Overwrites the stored country code with whatever AdRequest currently holds.
            setCountryCode(AdRequest.countryCode.get())

            // Records the SDK core version constant on AdEventTracker once the config is stored.
            AdEventTracker.coreVersion = CrackleSdk.CORE_VERSION

            // Runs only when every earlier step succeeded, since any throw jumps straight to the
            // catch.
            updateValues()
        } catch (ex: Throwable) {
            // An AEADBadTagException, which javax.crypto raises when authenticated decryption
            // rejects its input, is reported under its own tag so it is kept apart from parse and
            // conversion errors.
            if (ex !is FileNotFoundException && ex !is IOException)
                ErrorReporter.report(ex.stackTraceToString(), when (ex) {
                    is AEADBadTagException -> "RESPONSE_DECRYPT_ERROR"
                    else -> "GET_API_SAVE_ERROR_EXCEPTION"
                })
        }
    }

    // Returns the stored frequency cap info or a default FreqCapInfo() when the entry is missing
    // or unreadable.
    internal suspend fun getFreqCap() = try {
        context.dataStore.data.first()[freqCapKey]?.let {
            json.decodeFromString(FreqCapInfo.serializer(), it)
        } ?: FreqCapInfo()
    } catch (ex: Throwable) {
        if (ex !is FileNotFoundException && ex !is IOException)
            ErrorReporter.report(ex.stackTraceToString(), "GET_FREQ_CAP_EXCEPTION")
        FreqCapInfo()
    }

    // Removing an absent key leaves the preferences unchanged. getInAppBid calls this before
    // decoding so each stored bid is handed out once.
    internal suspend fun deleteInAppBid() {
        try {
            context.dataStore.edit { it.remove(inAppSspKey) }
        } catch (ex: Throwable) {
            if (ex !is FileNotFoundException && ex !is IOException)
                ErrorReporter.report(ex.stackTraceToString(), "DELETE_IN_APP_BID_EXCEPTION")
        }
    }
}

// Stand-in for the platform SDK's analytics client. Nothing is uploaded to the analytics server,
// but the client's own work is done: it keeps the user id, common properties, OAID, device and
// user properties and the dynamic-properties provider, and turns each event into a record that is
// kept and logged, as the event options handed in by TapTapSdk.init say.
package com.taptap.sdk.core

import com.taptap.sdk.kit.internal.TapLogger
import org.json.JSONObject
import java.util.UUID

data class TapTapPurchasedEvent(
    val orderId: String,
    val productIdentifier: String,
    val amount: Long,
    val currencyType: String,
    val paymentType: String,
    val properties: JSONObject?,
)

object TapTapEvent {
    interface TapEventDynamicProperties {
        fun getDynamicProperties(): JSONObject?
    }

    private const val TAG = "TapTapEvent"

    internal var options = TapTapEventOptions()
    private var userId: String? = null
    private var oaid: String? = null
    private var dynamicProperties: TapEventDynamicProperties? = null
    private val deviceId = UUID.randomUUID().toString()
    private var common = JSONObject()
    val deviceProperties = JSONObject()
    val userProperties = JSONObject()

    /** Every event recorded, oldest first. */
    val records = mutableListOf<JSONObject>()

    fun setUserId(userId: String, properties: JSONObject? = null) {
        this.userId = userId
        record("user_login", properties)
    }

    fun clearUser() {
        userId = null
    }

    fun getDeviceId(): String? = deviceId

    fun logEvent(name: String, properties: JSONObject?) = record(name, properties)

    fun logDeviceLoginEvent() = record("device_login", null)

    fun logPurchasedEvent(event: TapTapPurchasedEvent) = record("charge", JSONObject()
        .put("order_id", event.orderId).put("product", event.productIdentifier)
        .put("amount", event.amount).put("currency_type", event.currencyType)
        .put("payment_type", event.paymentType).also { merge(it, event.properties) })

    fun deviceInitialize(properties: JSONObject?) = change("deviceInitialize", deviceProperties, properties, INITIALIZE)
    fun deviceUpdate(properties: JSONObject?) = change("deviceUpdate", deviceProperties, properties, UPDATE)
    fun deviceAdd(properties: JSONObject?) = change("deviceAdd", deviceProperties, properties, ADD)
    fun userInitialize(properties: JSONObject?) = change("userInitialize", userProperties, properties, INITIALIZE)
    fun userUpdate(properties: JSONObject?) = change("userUpdate", userProperties, properties, UPDATE)
    fun userAdd(properties: JSONObject?) = change("userAdd", userProperties, properties, ADD)

    fun addCommon(key: String, value: Any) {
        common.put(key, value)
    }

    fun addCommon(properties: JSONObject) = merge(common, properties)

    fun clearCommonProperties(vararg keys: String) = keys.forEach { common.remove(it) }

    fun clearAllCommonProperties() {
        common = JSONObject()
    }

    fun setOAID(oaid: String) {
        this.oaid = oaid
    }

    fun registerDynamicProperties(provider: TapEventDynamicProperties) {
        dynamicProperties = provider
    }

    /** Properties: the options', then common, then dynamic, then the call's own; later keys win. */
    private fun record(name: String, properties: JSONObject?) {
        if (!options.enableTapTapEvent) return
        val merged = JSONObject()
        for (source in listOf(options.properties, common, dynamicProperties?.getDynamicProperties(), properties)) {
            merge(merged, source)
        }
        val record = JSONObject().put("name", name).put("properties", merged).put("user_id", userId)
            .put("device_id", deviceId).put("channel", options.channel).put("oaid", oaid)
        records += record
        TapLogger.logi(TAG, "event: $record")
    }

    private val INITIALIZE: JSONObject.(String, Any) -> Unit = { key, value -> if (!has(key)) put(key, value) }
    private val UPDATE: JSONObject.(String, Any) -> Unit = { key, value -> put(key, value) }
    private val ADD: JSONObject.(String, Any) -> Unit = { key, value ->
        val sum = optDouble(key, 0.0) + (value as? Number ?: throw IllegalArgumentException("$key is not a number")).toDouble()
        put(key, if (sum % 1.0 == 0.0) sum.toLong() else sum)
    }

    private fun change(op: String, target: JSONObject, properties: JSONObject?, set: JSONObject.(String, Any) -> Unit) {
        if (!options.enableTapTapEvent || properties == null) return
        properties.keys().forEach { target.set(it, properties.get(it)) }
        TapLogger.logi(TAG, "$op: $target")
    }

    private fun merge(target: JSONObject, source: JSONObject?) {
        source?.keys()?.forEach { target.put(it, source.get(it)) }
    }
}

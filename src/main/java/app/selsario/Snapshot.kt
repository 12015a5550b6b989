package app.selsario

import org.json.JSONObject

// One state report of the core: the raw JSON in j, and the parts that the app reads by name.
class Snapshot(val j: JSONObject) {
    val signedIn = j.optBoolean("signed_in")
    val deviceName: String = j.optString("device_name")
    val internet = j.optBoolean("internet")
    val account: JSONObject? = j.optJSONObject("account")
    /**
     * A missing folders array gives an empty list. An element that isn't an object throws.
     */
    val folders: List<JSONObject> = j.optJSONArray("folders")?.let { a -> List(a.length()) { a.getJSONObject(it) } } ?: emptyList()
}

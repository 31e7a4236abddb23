// Stand-in for the platform SDK's open-log reporter: keeps the host's platform, version and
// artifact, and keeps and logs each open-log record stamped with them. Nothing is uploaded.
package com.taptap.sdk.kit.internal.openlog

import com.taptap.sdk.kit.internal.TapLogger
import org.json.JSONObject

object TapOpenLogReporter {
    private const val TAG = "TapOpenLog"
    private var platform = ""
    private var platformVersion = ""
    private var artifact = ""

    /** Every record sent, oldest first. */
    val records = mutableListOf<JSONObject>()

    fun setPlatformAndVersion(platform: String, version: String) {
        this.platform = platform
        platformVersion = version
    }

    fun setArtifact(artifact: String) {
        this.artifact = artifact
    }

    fun send(project: String, version: String, action: String, properties: JSONObject) {
        val record = JSONObject()
            .put("project", project).put("version", version).put("action", action)
            .put("properties", properties).put("platform", platform)
            .put("platformVersion", platformVersion).put("artifact", artifact)
        records += record
        TapLogger.logi(TAG, "open log: $record")
    }
}

package me.torvilix.epos.hardware.newcastles

import com.alibaba.fastjson.JSONObject

/**
 * The terminal's print command: the text to print on the terminal's own printer, under the
 * request id seq, in the envelope of the other commands (message, data: command, requestId, data).
 */
fun CMD_PRINT(text: String, seq: String): String {
    // The true flag keeps keys in insertion order, so each object is written in the order it is
    // filled.
    val params = JSONObject(true)
    params["printData"] = text
    val inner = JSONObject(true)
    inner["params"] = params
    val data = JSONObject(true)
    data["command"] = "Print"
    data["requestId"] = seq
    data["data"] = inner
    val root = JSONObject(true)
    root["message"] = "MSG"
    root["data"] = data
    return root.toJSONString()
}

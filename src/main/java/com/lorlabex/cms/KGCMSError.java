package com.lorlabex.cms;

import com.lorlabex.tools.JsonUtil;

import org.json.JSONObject;

/**
 * Result codes sent to the game with every cms callback.
 */
public enum KGCMSError {
    None(0, "succeed"),
    InvalidConfigData(1001, "invalid cms config data"),
    CmsInitFailed(1002, "cms init failed"),
    ImageDownloadFailed(1003, "image download failed");

    private final int code;
    private final String message;

    KGCMSError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public JSONObject toJSONObj() {
        return toJSONObj(null);
    }

    /**
     * Adds code and message to data (a new object when data is null) and returns it.
     */
    public JSONObject toJSONObj(JSONObject data) {
        JSONObject json = JsonUtil.put(data, "code", code);
        return JsonUtil.put(json, "message", message);
    }
}

/*
 * Accumulates the body of a request: form fields as flat key/value pairs, file parts as name/File
 * pairs, or a JSON string. build then picks the content type KGHttp dispatches on, preferring
 * JSON, then files, then URL-encoded form.
 */
package com.lorlabex.tools.http;

import android.text.TextUtils;

import com.lorlabex.tools.KGLog;

import java.io.File;
import java.util.ArrayList;

public class KGRequestBody {
    /*
     * 参数
     */
    ArrayList<String> params;
    /*
     * 文件参数
     */
    ArrayList<Object> fileParams;
    /*
     * json字符串
     */
    String json;
    /*
     * Content-Type
     */
    String contentType;

    /**
     * A null key or value skips the pair with a warning, but the list is still created, so params
     * is non-null after any call.
     */
    public KGRequestBody add(String key, String value){
        if (null == params)
            params = new ArrayList<>();

        if (key == null || value == null)
            KGLog.w("[sdk-log-http]", "[KGRequestBody|add]==> key and value must cannot null: " + key + "=" + value);
        else {
            params.add(key);
            params.add(value);
        }

        return this;
    }

    /**
     * No null check here; pairs are stored as given, and KGHttp sends only the first one.
     */
    public KGRequestBody addFile(String key, File value){
        if (null == fileParams)
            fileParams = new ArrayList<>();

        fileParams.add(key);
        fileParams.add(value);

        return this;
    }

    public KGRequestBody json(String json){
        this.json = json;
        return this;
    }

    /**
     * Priority decides conflicts: with both JSON and files set, JSON wins and the files are not
     * sent.
     */
    void build(){
        if (!TextUtils.isEmpty(json))
            contentType = "application/json; charset=UTF-8";
        else if (null != fileParams && !fileParams.isEmpty())
            contentType = "multipart/form-data";
        else
            contentType = "application/x-www-form-urlencoded; charset=UTF-8";
    }
}

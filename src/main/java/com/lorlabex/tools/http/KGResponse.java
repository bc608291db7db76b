/*
 * Holds the result of one HTTP call made for a KGRequest: the status code, the message, the open
 * connection, and the body. The body is read once into a UTF-8 string that string(),
 * toByteArray(), getOutputStream() and toJSONObject() all reuse. The HTTP code fills these in
 * through package-private setters. setRequest must come before setConnection, which reads the body
 * at once unless the request runs on a work thread. finish() then either hands the response to the
 * request's callback or, on a non-200 code with retries left, clears the result and queues the
 * request again through KGHttp.add.
 */
package com.lorlabex.tools.http;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.ThreadPools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class KGResponse {
    /**
     * -1 means no status has been set yet; finish() puts it back to -1 before a retry.
     */
    private int code = -1;
    private String message;
    private String streamToString;
    private KGRequest request;
    private HttpURLConnection connection;

    KGResponse() {
    }

    void setCode(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }

    void setMessage(String message) {
        this.message = message;
    }

    public String message() {
        return message;
    }

    void setConnection(HttpURLConnection connection) {
        this.connection = connection;
        // This line dereferences request, so setRequest must have been called first. For
        // work-thread requests the body is left unread, so the connection stays open and
        // getInputStream can still return its live stream.
        if (request.isOnWorkThread)
            return;
        streamToString = getStringFromConnection(connection);
    }

    @Nullable
    private String getStringFromConnection(@Nullable HttpURLConnection connection) {
        // Returns null when KGHttp.unzipInputStream gives no stream. Otherwise the bytes are
        // always decoded as UTF-8, whatever the response declares.
        ByteArrayOutputStream os = toByteArrayOutputStream(connection);
        if (os == null)
            return null;

        try {
            return os.toString("UTF-8");
        } catch (UnsupportedEncodingException e) {
            KGLog.e("[sdk-log]", "[KGResponse|getStringFromConnection]==> outputStream to string failed", e);
        } finally {
            KGTools.closeIO(os);
        }
        return null;
    }

    /**
     * Copies the whole stream in 1 KB chunks. A read failure is only logged, so the caller gets
     * whatever bytes arrived before it rather than null. The finally block disconnects and nulls
     * connection, so getInputStream throws from then on.
     */
    private ByteArrayOutputStream toByteArrayOutputStream(@Nullable HttpURLConnection connection) {
        InputStream is = KGHttp.unzipInputStream(connection);
        if (is == null)
            return null;

        ByteArrayOutputStream os = null;
        try {
            os = new ByteArrayOutputStream();
            int len;
            byte[] buff = new byte[1024];
            while ((len = is.read(buff)) != -1) {
                os.write(buff, 0, len);
            }
            os.flush();
        } catch (Exception e) {
            KGLog.w("[sdk-log-http]", "[KGResponse|toByteArrayOutputStream]==> to ByteArrayOutputStream failed:", e);
        } finally {
            disconnect();
        }
        KGTools.closeIO(is);
        return os;
    }

    @NonNull
    public byte[] toByteArray() {
        // Reads and caches the body on first use. This method never returns null: a missing body
        // or an encoding failure gives an empty array.
        if (streamToString == null)
            streamToString = getStringFromConnection(connection);

        byte[] bytes;
        if (streamToString != null) {
            try {
                bytes = streamToString.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                KGLog.w("[sdk-log]", "[KGResponse|toByteArray]==> streamToString to bytes failed", e);
                bytes = new byte[]{};
            }
        } else {
            bytes = new byte[]{};
        }
        return bytes;
    }

    @Nullable
    public ByteArrayOutputStream getOutputStream() {
        if (streamToString == null)
            streamToString = getStringFromConnection(connection);

        // Builds a new stream from the cached string on every call, or returns null when there is
        // no body.
        ByteArrayOutputStream os = null;
        if (streamToString != null) {
            try {
                os = new ByteArrayOutputStream();
                os.write(streamToString.getBytes("UTF-8"));
                os.flush();
            } catch (IOException e) {
                KGLog.e("[sdk-log]", "[KGResponse|getOutputStream]", e);
            }
        }
        return os;
    }

    /**
     * Only works while the connection is still open, that is, for work-thread requests whose body
     * has not been read through string() or the other accessors. Otherwise this throws. An
     * IOException from the connection gives null.
     */
    public InputStream getInputStream() {
        if (connection == null)
            throw new NullPointerException(
                    "Connection is null, this method must be set to 'KGRequest.backOnThread' to be used"
            );

        InputStream inputStream = null;
        try {
            inputStream = connection.getInputStream();
        } catch (IOException e) {
            KGLog.w("[sdk-log]", "[KGResponse|getInputStream]==> get inputStream failed");
        }
        return inputStream;
    }

    void setRequest(KGRequest request) {
        this.request = request;
    }

    public KGRequest request() {
        return request;
    }

    public String string(){
        if (streamToString == null)
            streamToString = getStringFromConnection(connection);
        return streamToString;
    }

    @NonNull
    public JSONObject toJSONObject() {
        return JsonUtil.buildJSONObject(string());
    }

    @NonNull
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("url--> ").append(request.url).append(' ');
        // Only a 200 response with a non-empty body prints that body. Anything else prints code
        // and message, e.g. 404 and "Not Found" give {"code":404,"message":"Not Found"}. Calling
        // string() here reads and caches the body if nothing has read it yet.
        if (code == 200 && !TextUtils.isEmpty(string())) {
            sb.append("KGResponse:").append(string());
        } else {
            sb.append("KGResponse:").append("{\"code\":")
                    .append(code)
                    .append(",\"message\":\"")
                    .append(message).append("\"}");
        }
        return sb.toString();
    }

    void finish() {
        if (request == null) {
            return;
        }
        if (code == 200) {
            if (request.callback != null) {
                // Work-thread requests get the callback synchronously on the current thread. All
                // others have it posted to the main handler.
                if (request.isOnWorkThread)
                    request.callback.onResponse(this);
                else {
                    ThreadPools.getInstance().getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            request.callback.onResponse(KGResponse.this);
                        }
                    });
                }
            }
        } else {
            // Each retry decrements maxRetryCount, so a request that starts at 2 is sent at most
            // three times before onError. Clearing code, message and the cached body keeps this
            // failed attempt's result out of the next one.
            if (request.maxRetryCount > 0) {
                request.maxRetryCount--;
                code = -1;
                message = null;
                streamToString = null;
                KGLog.i("[sdk-log-http]", "[KGResponse|finish]==> retryCount = ", request.maxRetryCount);
                KGHttp.add(request);
            } else {
                if (request.callback != null) {
                    if (request.isOnWorkThread)
                        request.callback.onError(this);
                    else {
                        ThreadPools.getInstance().getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                request.callback.onError(KGResponse.this);
                            }
                        });
                    }
                }
            }
        }

        // Work-thread callbacks have already run by this point, so getInputStream works inside
        // onResponse/onError but not after they return.
        disconnect();
    }

    /**
     * Nulling connection makes repeat calls do nothing.
     */
    private void disconnect() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
}

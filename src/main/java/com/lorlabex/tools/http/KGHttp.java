/*
 * Sends HTTP requests over HttpURLConnection, choosing how to encode the body from the request's
 * method and content type. add runs a request on a ThreadPools worker and addToCurrentThread runs
 * it on the caller's thread; both build the request and pass it to handleRequest, which dispatches
 * to one of four senders. Each sender binds a new KGResponse to the request, stores the status
 * code, message and still-open connection, or the exception text on failure, and calls finish in
 * its finally block. unzipInputStream later supplies the response body, adding gzip decoding when
 * the server reports it, and the remaining helpers extract, decode and encode query values.
 */
package com.lorlabex.tools.http;

import android.text.TextUtils;

import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.StrUtil;
import com.lorlabex.tools.ThreadPools;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

/**
 * HTTP 访问工具。
 */

public final class KGHttp {

    /**
     * Asynchronous entry point: the request is built on the pool thread, not the caller's, so
     * everything up to the network call happens off the calling thread.
     */
    public static void add(KGRequest req) {
        ThreadPools.getInstance().start(new Runnable() {
            @Override
            public void run() {
                handleRequest(req.build());
            }
        });
    }

    /**
     * Package-private synchronous variant that blocks the caller until the response has been
     * finished.
     */
    static void addToCurrentThread(KGRequest req) {
        handleRequest(req.build());
    }

    private static void handleRequest(KGRequest req) {
        // The three content-type strings compared here are exactly those KGRequestBody.build
        // assigns. A POST matching none of them, or any method other than POST and GET, sends
        // nothing and creates no response.
        if ("POST".equals(req.requestMethod)) {
            String contentType = req.requestBody.contentType;
            if ("application/x-www-form-urlencoded; charset=UTF-8".equals(contentType)) {
                doRequestKeyAndValue(req);//参数以k-v方式添加
            } else if ("multipart/form-data".equals(contentType)) {
                doPostKeyValueAndFiles(req);//上传文件
            } else if ("application/json; charset=UTF-8".equals(contentType)) {
                doRequestJson(req);//json类型
            }
        } else if ("GET".equals(req.requestMethod)) {
            doGet(req.build());
        }
    }

    /**
     * 参数以k-v方式添加
     */
    private static void doRequestKeyAndValue(KGRequest req) {

        // The response is bound to the request before connecting, so a connection failure still
        // reaches finish with the request attached.
        KGResponse resp = new KGResponse();
        resp.setRequest(req);

        OutputStream os = null;
        DataOutputStream dos = null;

        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(req.url).openConnection();
            conn.setReadTimeout(req.timeout);
            conn.setConnectTimeout(req.timeout);
            conn.setRequestMethod(req.requestMethod);
            conn.setRequestProperty("Charset", UTF_8);
            // Asking for gzip means the body may arrive compressed; unzipInputStream undoes that
            // when the body is read.
            conn.setRequestProperty("accept-encoding", "gzip");
            conn.setRequestProperty("connection", "keep-alive");
            conn.setDoInput(true);
            // Output must be enabled before getOutputStream, otherwise writing the form body
            // fails.
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", req.requestBody.contentType);
            addHeaders(conn, req.headers);

            os = conn.getOutputStream();
            dos = new DataOutputStream(os);

            // Params is a flat list alternating key and value; KGRequestBody.add only appends in
            // pairs, so the size is even and i + 1 stays in range.
            ArrayList<String> params = req.requestBody.params;
            if (params != null && !params.isEmpty()) {
                StringBuilder sb = new StringBuilder(512);

                StringBuilder builder = new StringBuilder(512);
                builder.append("[KGHttp|doRequestKeyAndValue]==> url:\n").append(req.url).append("\nparams:\n");

                String key;
                String val;
                for (int i = 0; i < params.size(); i += 2) {
                    key = params.get(i);
                    // Only values are URL-encoded; keys are written as given.
                    val = URLEncoder.encode(params.get(i + 1), UTF_8);

                    sb.append(key).append('=').append(val).append('&');

                    builder.append(key).append('=').append(val).append('\n');
                }

                // Drops the trailing separator, e.g. "a=1&b=2&" becomes "a=1&b=2"; the list is
                // non-empty here, so at least one '&' exists.
                sb.setLength(sb.length() - 1);//末尾不能有"&"

                KGLog.d("[sdk-log-http]", builder.toString());

                // writeBytes keeps only the low byte of each char. Encoded values are ASCII, but
                // non-ASCII characters in keys would be truncated.
                dos.writeBytes(sb.toString());
                dos.flush();
            } else {
                KGLog.d("[sdk-log-http]", "[KGHttp|doRequestKeyAndValue]==> params is null & url:\n" + req.url);
            }

            // getResponseCode sends the request and reads the status line. The connection is
            // stored rather than disconnected so the body can be read later.
            int code = conn.getResponseCode();
            String message = conn.getResponseMessage();
            resp.setCode(code);
            resp.setMessage(message);
            resp.setConnection(conn);
        } catch (MalformedURLException e) {
            // On failure no code is set; the exception's message becomes the response message.
            resp.setMessage(e.getLocalizedMessage());
        } catch (IOException e) {
            resp.setMessage(e.getLocalizedMessage());
        } finally {
            // Closes only the request streams; the connection stays open for the response body.
            KGTools.closeIO(dos, os);
            resp.finish();
        }
    }

    /**
     * 上传文件
     */
    private static void doPostKeyValueAndFiles(KGRequest req) {

        // A random UUID boundary makes a collision with field or file content unlikely.
        final String boundary = UUID.randomUUID().toString();

        KGResponse resp = new KGResponse();
        resp.setRequest(req);

        OutputStream os = null;
        DataOutputStream dos = null;
        FileInputStream fileIS = null;

        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(req.url).openConnection();
            conn.setReadTimeout(req.timeout);
            conn.setConnectTimeout(req.timeout);
            conn.setRequestMethod(req.requestMethod);
            conn.setRequestProperty("Charset", UTF_8);
            conn.setRequestProperty("connection", "keep-alive");

            StringBuilder sbCT = new StringBuilder(64);
            // Produces e.g. "multipart/form-data;boundary=<uuid>"; the same boundary delimits each
            // part below.
            sbCT.append(req.requestBody.contentType).append(";boundary=").append(boundary);
            conn.setRequestProperty("Content-Type", sbCT.toString());

            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("accept-encoding", "gzip");
            // Chunked streaming in 50 KB chunks avoids buffering the whole file and needs no
            // Content-Length.
            conn.setChunkedStreamingMode(50 * 1024);
            addHeaders(conn, req.headers);

            os = conn.getOutputStream();
            dos = new DataOutputStream(os);

            StringBuilder builder;
            //先添加普通k-v参数
            StringBuilder sb =new StringBuilder(1024);
            sb.append("\r\n");
            ArrayList<String> params = req.requestBody.params;
            if (params != null && !params.isEmpty()) {
                int count = params.size();  //个数(k-v)
                for (int i = 0; i < count; i += 2) {
                    String key = params.get(i);
                    String val = params.get(i + 1);

                    // Each field becomes its own part: delimiter line, disposition header naming
                    // the field, text/plain type, blank line, then the raw value.
                    sb.append("--").append(boundary).append("\r\n")
                            .append("Content-Disposition: form-data; name=\"").append(key).append('"').append("\r\n")
                            .append("Content-Type: text/plain; charset=").append(UTF_8).append("\r\n")
                            .append("Content-Transfer-Encoding: 8bit").append("\r\n")
                            .append("\r\n")
                            .append(val).append("\r\n");
                }

                // This second pass over params only builds the log text; nothing from it is sent.
                builder =new StringBuilder(1024);
                builder.append("[KGHttp|doPostKeyValueAndFiles]==> url:\n").append(req.url).append("\nparams:\n");
                for (int i = 0; i < count; i += 2) {
                    String key = params.get(i);
                    String val = params.get(i + 1);
                    builder.append(key).append('=').append(val).append('\n');
                }
                KGLog.d("[sdk-log-http]", builder.toString());
            } else {
                KGLog.i("[sdk-log-http]", "[KGHttp|doPostKeyValueAndFiles]==> params is null & url:\n", req.url);
            }

            // Only the first name/File pair of fileParams is sent. build selects multipart only
            // when that list is non-empty, so index 1 exists on this path.
            String fileName = (String) req.requestBody.fileParams.get(0);
            File file = (File) req.requestBody.fileParams.get(1);
            sb.append("--").append(boundary).append("\r\n")
                    .append("Content-Disposition: form-data; name=\"").append(fileName).append('"').append("; filename=\"").append(file.getName()).append('"').append("\r\n")
                    .append("Content-Type: application/octet-stream; charset=").append(UTF_8).append("\r\n")
                    .append("\r\n");

            // All part headers and fields go out in one write. getBytes() here uses the platform
            // default charset, not UTF_8.
            dos.write(sb.toString().getBytes());

            fileIS = new FileInputStream(file);

            byte[] buffer = new byte[1024];
            int length = -1;
            // Copies the file in reads of up to 1 KB until read returns -1.
            while ((length = fileIS.read(buffer)) != -1) {
                dos.write(buffer, 0, length);
            }
            // CRLF ends the file part; the closing delimiter carries the extra "--" that marks the
            // end of the multipart body.
            dos.write("\r\n".getBytes());

            byte[] endData = ("--" + boundary + "--\r\n").getBytes();
            dos.write(endData);
            dos.flush();

            int code = conn.getResponseCode();
            String message = conn.getResponseMessage();
            resp.setCode(code);
            resp.setMessage(message);
            resp.setConnection(conn);
        } catch (MalformedURLException e) {
            resp.setMessage(e.getLocalizedMessage());
        } catch (IOException e) {
            resp.setMessage(e.getLocalizedMessage());
        } finally {
            KGTools.closeIO(dos, os, fileIS);
            resp.finish();
        }
    }

    /**
     * json类型
     */
    private static void doRequestJson(KGRequest req) {

        // Capacity is pre-sized from the URL and JSON lengths plus room for the fixed text.
        StringBuilder builder = new StringBuilder(64 + StrUtil.length(req.url) + StrUtil.length(req.requestBody.json));
        builder.append("[KGHttp|doRequestJson]==> ").append("url:\n").append(req.url).append("\nparams:\n").append(req.requestBody.json);
        KGLog.d("[sdk-log-http]", builder.toString());

        KGResponse resp = new KGResponse();
        resp.setRequest(req);

        OutputStream os = null;
        int code;
        String message;

        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(req.url).openConnection();
            conn.setReadTimeout(req.timeout);
            conn.setConnectTimeout(req.timeout);
            conn.setRequestMethod(req.requestMethod);
            conn.setRequestProperty("Charset", UTF_8);
            conn.setRequestProperty("accept-encoding", "gzip");
            conn.setRequestProperty("connection", "keep-alive");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // Content-Length counts UTF-8 bytes, not chars: "é" has length 1 but adds 2 bytes.
            conn.setRequestProperty("Content-Length", Integer.toString(req.requestBody.json.getBytes(UTF_8).length));
            conn.setRequestProperty("Content-Type", req.requestBody.contentType);
            addHeaders(conn, req.headers);

            os = conn.getOutputStream();

            String json = req.requestBody.json;
            // An empty JSON string still produces a valid zero-length body.
            if (TextUtils.isEmpty(json)) {
                KGLog.d("[sdk-log-http]", "[KGHttp|doRequestKeyAndValue]==> json is null & url:\n" + req.url);
                os.write(new byte[]{});
            } else {
                os.write(json.getBytes(UTF_8));
            }
            os.flush();

            code = conn.getResponseCode();
            message = conn.getResponseMessage();
            resp.setCode(code);
            resp.setMessage(message);
            resp.setConnection(conn);
        } catch (MalformedURLException e) {
            resp.setMessage(e.getLocalizedMessage());
        } catch (IOException e) {
            resp.setMessage(e.getLocalizedMessage());
        } finally {
            KGTools.closeIO(os);
            resp.finish();
        }
    }

    /**
     * get请求
     */
    private static void doGet(KGRequest req) {

        KGResponse resp = new KGResponse();
        resp.setRequest(req);

        try {
            // For GET, params become the query string appended to the URL.
            StringBuilder sb = new StringBuilder(req.url);
            ArrayList<String> params = req.requestBody.params;
            if (params != null && !params.isEmpty()) {
                sb.append("?");

                for (int i = 0; i < params.size(); i += 2) {
                    // isUseEncode controls only value encoding; keys are appended unencoded in
                    // both branches.
                    if (req.isUseEncode) {
                        sb.append(params.get(i))
                                .append('=')
                                .append(URLEncoder.encode(params.get(i + 1), UTF_8))
                                .append('&');
                    } else {
                        sb.append(params.get(i))
                                .append('=')
                                .append(params.get(i + 1))
                                .append('&');
                    }
                }

                // Removes the final '&', e.g. "u?a=1&b=2&" becomes "u?a=1&b=2".
                sb.setLength(sb.length() - 1);//末尾不能有"&"
            }

            String url = sb.toString();
            KGLog.d("[sdk-log-http|KGHttp|doGet]", url);

            // Output is not enabled here, so no body is sent with the GET.
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(req.requestMethod);
            conn.setConnectTimeout(req.timeout);
            conn.setReadTimeout(req.timeout);
            conn.setRequestProperty("Charset", UTF_8);
            conn.setUseCaches(false);
            conn.setRequestProperty("accept-encoding", "gzip");
            addHeaders(conn, req.headers);

            int code = conn.getResponseCode();
            String message = conn.getResponseMessage();
            resp.setCode(code);
            resp.setMessage(message);
            resp.setConnection(conn);
        } catch (MalformedURLException e) {
            resp.setMessage(e.getLocalizedMessage());
        } catch (IOException e) {
            resp.setMessage(e.getLocalizedMessage());
        } finally {
            resp.finish();
        }
    }

    /**
     * Returns null if getInputStream throws, so callers must handle a missing body.
     */
    static InputStream unzipInputStream(HttpURLConnection conn) {
        InputStream is;
        try {
            is = conn.getInputStream();
        } catch (Exception e) {
            KGLog.d("[sdk-log-http]", "[KGHttp | unzipInputStream] ==> get input stream failed:", e);
            return null;
        }

        String encode = conn.getContentEncoding();
        // toLowerCase makes the check case-insensitive, so "GZIP" also triggers decoding.
        if (encode != null && encode.toLowerCase().equals("gzip")) {
            KGLog.v("[sdk-log-http]", "[KGHttp | unzipInputStream] ==> need unzip InputStream");
            try {
                is = new GZIPInputStream(is);
            } catch (Exception e) {
                KGLog.d("[sdk-log-http]", "[KGHttp | unzipInputStream] ==> unzip input stream failed:", e);
            }
        }

        return is;
    }

    /**
     * Headers use the same flat key/value pair layout as params; each pair is applied with
     * setRequestProperty.
     */
    private static void addHeaders(HttpURLConnection conn, ArrayList<String> headers) {
        if (null != headers && !headers.isEmpty()) {
            for (int i = 0; i < headers.size(); i += 2) {
                String key = headers.get(i);
                String val = headers.get(i + 1);
                conn.setRequestProperty(key, val);
            }
        }
    }

    /**
     * The first parameter after '?' named exactly name is taken; without one, "" is returned. The
     * value starts one char after the name, skipping the '=', and runs to the next
     * '&' or the end. Example: "x?id=5&b=2" with "id" gives start 2+2+1=5, so the result is "5".
     */
    public static String getQueryParameter(String url, String name) {
        // A null or empty url or name yields "" rather than an exception.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(name))
            return "";

        int queryIndex = url.indexOf("?");
        if (queryIndex < 0)
            return "";

        // Prefixing '&' lets the first parameter match the same pattern as later ones. On a miss,
        // indexOf gives -1, and the sum collapses to queryIndex, which the next check rejects.
        int paramNameIndex = ("&" + url.substring(queryIndex + 1)).indexOf("&" + name + "=") + queryIndex + 1;
        if (paramNameIndex <= queryIndex)
            return "";

        int valueStartIndex = paramNameIndex + name.length() + 1;

        int urlLength = url.length();
        // A name with nothing after '=', as in "x?id=", gives a start equal to the length, so ""
        // is returned.
        if (valueStartIndex >= urlLength)
            return "";


        StringBuilder val = new StringBuilder();
        char c;
        for (int i = valueStartIndex; i < urlLength; i++) {
            c = url.charAt(i);
            if (c == '&')
                break;
            val.append(c);
        }

        return val.toString();
    }

    public static String getDecodeParameter(String url, String name) {
        try {
            String val = getQueryParameter(url, name);
            // An empty or missing value skips decoding and yields "". Otherwise '+' becomes a
            // space and %XX sequences are decoded as UTF-8.
            return TextUtils.isEmpty(val) ? "" : URLDecoder.decode(val, UTF_8);
        } catch (UnsupportedEncodingException e) {
            KGLog.w("[sdk-log-http]", "[KGHttp|getDecodeParameter]==> url: " + url + " & key=" + name, e);
        }

        return "";
    }

    public static String encode(String value) {
        try {
            return URLEncoder.encode(value, UTF_8);
        } catch (Exception e) {
            // Fallback to the one-argument encode, which uses the platform default charset.
            return URLEncoder.encode(value);
        }
    }

    /**
     * The same "[sdk-log-http]" tag that the log calls in this class pass as a literal.
     */
    public static final String _TAG = "[sdk-log-http]";

    public static final String UTF_8 = "UTF-8";
}

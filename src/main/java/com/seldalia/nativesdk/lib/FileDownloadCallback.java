/*
 * Serves as an OkHttp callback that streams a response body into outputFile and reports the
 * outcome through the HttpUtil listener. Success is reported as onResult(true) with an empty JSON
 * object. Transport failures, a missing body and write errors all go through
 * HttpUtil.callbackError.
 */
package com.seldalia.nativesdk.lib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class FileDownloadCallback implements Callback {

    public final HttpUtil.JsonCallback listener;
    public final File outputFile;

    public FileDownloadCallback(HttpUtil.JsonCallback listener, File outputFile) {
        this.listener = listener;
        this.outputFile = outputFile;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        HttpUtil.callbackError(listener, e.getLocalizedMessage());
    }

    @Override
    public void onResponse(Call call, Response response) {
        ResponseBody resBody = response.body();
        if (resBody == null) {
            HttpUtil.callbackError(listener, "empty byte data");
            return;
        }
        // The body is copied in 8 KB chunks, so the file size is not limited by memory. Because
        // the FileOutputStream does not append, it truncates any existing file. try-with-resources
        // closes both streams even when a write throws.
        byte[] buff = new byte[8192];
        try (InputStream inputStream = resBody.byteStream();
             FileOutputStream fileOutputStream = new FileOutputStream(outputFile)) {
            int read;
            while ((read = inputStream.read(buff)) != -1) {
                fileOutputStream.write(buff, 0, read);
            }
            fileOutputStream.flush();
            // success
            if (listener != null) {
                listener.onResult(true, new JSONObject());
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A read or write failure reports the same "empty byte data" text as a missing body,
            // and any partly written file is left in place.
            HttpUtil.callbackError(listener, "empty byte data");
        }
    }
}

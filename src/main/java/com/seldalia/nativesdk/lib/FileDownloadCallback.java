package com.seldalia.nativesdk.lib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

import z.f0;
import z.f_2;
import z.g0;
import z.g_2;

/**
 * Streams the response into outputFile, overwriting it, and reports success with an empty JSON
 * object.
 */
public final class FileDownloadCallback implements g_2 {

    public final ApiClient.ApiCallback listener;
    public final File outputFile;

    public FileDownloadCallback(ApiClient.ApiCallback listener, File outputFile) {
        this.listener = listener;
        this.outputFile = outputFile;
    }

    @Override
    public void onFailure(f_2 call, IOException e) {
        String s = e.getLocalizedMessage();
        ApiClient.callbackError(listener, s);
    }

    @Override
    public void onResponse(f_2 call, f0 response) {
        g0 resBody = response.d();
        if (resBody == null) {
            ApiClient.callbackError(listener, "empty byte data");
            return;
        }
        // 8 KB chunks keep large files out of memory.
        byte[] buff = new byte[8192];
        try (InputStream inputStream = resBody.d();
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
            // The file may be left partly written; the error reuses the "empty byte data" text.
            e.printStackTrace();
            ApiClient.callbackError(listener, "empty byte data");
        }
    }
}

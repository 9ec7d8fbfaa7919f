/*
 * Shares text, images and links through Android send intents, optionally restricted to one of a
 * few named channel apps. An image may arrive as base64 data, a web URL, an absolute path or an
 * asset name. Each one is written to a file under the app's external "share" directory by
 * createShareFile, then exposed as a FileProvider content URI, and every activity that can handle
 * the send intent is granted read and write access to it. A link can first be posted to a server
 * endpoint for shortening, and a longer link is used when that fails. Decoding, downloading and
 * rendering run off the main thread, and each path posts back to the main handler before
 * startActivity is called.
 */
package com.seldalia.nativesdk.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.seldalia.nativesdk.R;
import com.seldalia.nativesdk.interfaces.CommonStringCompleteListener;
import com.seldalia.nativesdk.utils.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import org.json.JSONObject;

import remote.ApiConstants;

import app.util.ParamUtils;
import app.util.RequestSigner;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * 分享工具类，处理图片分享和文件管理
 * 提供文件缓存、图片解码、分享给不同平台等功能
 */
public final class ShareHelper {
    
    /**
     * 预定义的支持快速分享的应用包名映射
     * 通过包名映射将分享限定到目标应用
     */
    public static final HashMap<String, String> sharePackages = new HashMap<String, String>() {{
        // Keys are the channel names that callers pass as toPackage. shareToApp and
        // shareUriToPackage call setPackage only when the key is present here, so an unknown
        // channel name leaves the intent open to every handler. The map is public and mutable, so
        // entries added at runtime affect later shares.
        put("facebook", "com.facebook.katana");
        put("whatsapp", "com.whatsapp");
        put("messenger", "com.facebook.orca");
        put("instagram", "com.instagram.android");
    }};

    /**
     * 在应用私有目录的"share"子目录下创建或重建文件
     *
     * @param context  Android上下文用于获取外部存储目录
     * @param fileName 要创建的文件名
     * @return 文件对象（创建失败时只记录日志，仍返回该文件对象）
     */
    public static File createShareFile(Context context, String fileName) {
        // If getExternalFilesDir returns null because shared storage is unavailable, getPath
        // throws a NullPointerException that propagates to the caller.
        String shareDir = context.getExternalFilesDir("share").getPath();
        // fileName is joined as given, so a name with folders, such as the asset path
        // "pics/a.png", becomes share/pics/a.png, and the parent directories are created below
        // before the file itself.
        String filePath = shareDir + "/" + fileName;
        File shareFile = new File(filePath);
        
        boolean create = false;
        try {
            if (!shareFile.exists()) {
                File dir = shareFile.getParentFile();
                // 确保父目录存在
                boolean mkdir = dir == null || dir.mkdirs();
                if (mkdir) {
                    create = shareFile.createNewFile();
                }
            } else {
                // 文件已存在：删除并重新创建以确保内容为最新
                boolean delete = shareFile.delete();
                if (delete) {
                    create = shareFile.createNewFile();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        // A failure is only logged. The returned File may not exist on disk, but a
        // FileOutputStream opened on it later will create it as long as the parent directory
        // exists.
        if (!create) {
            Util.log("create file false");
        }
        return shareFile;
    }

    /**
     * 智能连接文本和链接
     * 如果链接为空则只返回文本，否则在文本和链接间添加换行符
     *
     * @param text 分享的文本内容
     * @param link 可选的链接
     * @return 格式化的文本字符串，如果提供了链接则包含链接
     */
    public static String joinTextAndLink(String text, String link) {
        // With text "Hi" and link L the result is "Hi\nL"; with empty text it is just L. An empty
        // or null link returns text unchanged, including a null text.
        if (!TextUtils.isEmpty(link)) {
            text = (TextUtils.isEmpty(text) ? "" : text + "\n") + link;
        }
        return text;
    }

    /**
     * 以纯文本分享消息，选择器的标题为title
     *
     * @param activity 用于启动选择器的活动
     * @param title    选择器标题
     * @param message  分享的文本
     */
    public static void share(Activity activity, String title, String message) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        // The intent and chooser are built on the calling thread and only startActivity is handed
        // to runOnUiThread, which runs at once on the UI thread and queues the call from any other
        // thread.
        Intent chooser = Intent.createChooser(shareIntent, title);
        // 短链接的回调来自网络线程，在主线程上启动选择器
        activity.runOnUiThread(() -> activity.startActivity(chooser));
    }

    /**
     * 通过服务端接口将原始数据转换为短链接
     * 如果操作失败则回退到未缩短的链接
     *
     * @param context  上下文用于访问字符串资源
     * @param url      原始URL来处理，允许为null或空
     * @param callback 接收短链接结果的回调
     */
    public static void shortenShareLink(Activity context, String url, CommonStringCompleteListener callback) {
        // Input that already starts with "http" is treated as a finished link and returned with
        // code 0, with no network call. Only other non-empty input, such as a bare parameter
        // string, is encoded and sent for shortening.
        if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
            callback.onComplete(0, url);
            return;
        }
        
        // The fallback link is host + "/" + "?_dl=pp&_p=" + prefix + the base64 of url, so the
        // server can still resolve the parameter when shortening fails.
        String host = context.getString(R.string.singular_share_link);
        String baseLink = "";
        String fallbackId = "";
        
        if (!TextUtils.isEmpty(url)) {
            String prefix = context.getString(R.string.singular_share_prefix);
            fallbackId = prefix + Util.base64Encode(url);
            baseLink = "?_dl=pp&_p=" + fallbackId;
        }
        
        String rawLink = host + "/" + baseLink;
        // A null or empty url leaves fallbackId empty and answers with just host + "/", with no
        // request made.
        if (TextUtils.isEmpty(fallbackId)) {
            callback.onComplete(0, rawLink);
            return;
        }
        
        // Only p is added here, holding the same prefixed id as the fallback link. Signing runs
        // before the form body is built, so whatever sign leaves in params is what gets posted.
        HashMap<String, String> params = new HashMap<>();
        params.put("p", fallbackId);
        // 与其他 /user-center 请求一样，用用户中心的密钥签名
        RequestSigner.sign(params, "T3RSbVdwQXlNVTJodE5Ub0JQMmVraU9mdHpscXF3VFo=");

        String uri = ApiConstants.getEndpointUrl("USER_URL");
        // Shortening succeeds only when the transport reports success, errorCode is 0 and data is
        // non-empty. data is a path on the same host, so data "k1" gives host + "/k1". Any other
        // outcome, including a missing errorCode (read as -1), yields rawLink. Either way the
        // listener receives code 0, so callers cannot tell a short link from a fallback by the
        // code.
        HttpUtil.JsonCallback httpCallback = (success, response) -> {
            Util.log("SDK short: " + response);
            if (success) {
                int errorCode = response.optInt("errorCode", -1);
                String shortPart = response.optString("data");
                // 如果成功并返回有效数据则处理响应
                if (errorCode == 0 && !TextUtils.isEmpty(shortPart)) {
                    String shortLink = host + "/" + shortPart;
                    callback.onComplete(0, shortLink);
                    return;
                }
            }
            // 如果短链接请求失败，回退到未缩短的链接
            callback.onComplete(0, rawLink);
        };
        
        if (HttpUtil.debug) {
            String logData = uri + " post data: \n" + params.toString();
            Util.log(logData);
        }
        
        // 构建带有所提供参数的POST请求主体
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            // Entries with an empty key are dropped, and values are added exactly as they appear
            // in the map.
            if (!TextUtils.isEmpty(key)) {
                bodyBuilder.add(key, entry.getValue());
            }
        }

        FormBody requestBody = bodyBuilder.build();
        // Execute the POST request with the prepared parameters and callback
        HttpUtil.post(uri, requestBody, null, httpCallback);
    }

    /**
     * 在后台线程解码base64图片数据，然后以指定格式保存并启动系统分享意图
     *
     * @param context           Android上下文
     * @param base64 base64编码的图片数据（可以包含data:image/...;包头的完整数据URL）
     * @param text              要与图片一起分享的文本消息（可能包含URL）
     */
    public static void shareBase64Image(Activity context, String base64, String text) {
        // 确定压缩base64编码图片时使用的适当图片格式
        String format = "jpeg"; // 默认格式
        // The format comes from a substring search. A data URL header such as
        // data:image/png;base64 selects png, and anything else, including bare base64 with no
        // header, is treated as jpeg. The result drives both the file extension and the compressor
        // in shareBitmap.
        if (base64.contains("png")) {
            format = "png";
        } else if (base64.contains("webp")) {
            format = "webp";
        }

        String finalFormat = format;
        // Decoding runs on a new plain thread. decodeBase64AndShare posts the share back to the
        // main handler itself. finalFormat exists because the lambda needs an effectively final
        // copy of format.
        Thread thread = new Thread(() -> decodeBase64AndShare(base64, context, text, finalFormat));
        thread.start();
    }

    /**
     * 使用图片和短链接处理分享流程。如果链接可用，则先通过服务端接口生成短链接，再在主线程上继续分享。
     * 然后调用shareWithImage。如果没有链接，则直接使用原始数据进行分享。
     *
     * @param context 分享对话框的上下文
     * @param text    要与图片一起分享的文本
     * @param img     分享图片的图片URL
     * @param link    用于缩短的原始链接
     * @param channel 目标分享渠道ID（例如："whatsapp"）
     */
    public static void shareWithShortLink(Activity context, String text, String img, String link, String channel) {
        // 检查提供的URL是否不为空
        if (!TextUtils.isEmpty(link)) {
            // 首先尝试获取缩短的链接
            shortenShareLink(context, link, (num, u) -> {
                // 在主线程上调用shareWithImage，传递
                // 短链接（或回退的未缩短链接）以供分享对话框中使用
                Util.getMainHandler().post(() -> shareWithImage(context, text, img, u, channel));
            });
        } else {
            // 如果提供的链接为空，使用原始参数直接继续
            shareWithImage(context, text, img, null, channel);
        }
    }

    /**
     * 启动分享意图。支持文本和图片分享
     *
     * @param context  Android上下文
     * @param bitmap 要分享的位图（从base64解码）
     * @param text     与图片一起分享的文本消息
     * @param format   图片格式用于保存
     */
    public static void shareBitmap(Context context, Bitmap bitmap, String text, String format) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_title));
        // The same text is stored under EXTRA_TEXT, "Kdescription" and "sms_body", so a receiver
        // that reads any of those keys gets it.
        shareIntent.putExtra("Kdescription", text);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareIntent.putExtra("sms_body", text);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        Uri contentUri = null;
        if (bitmap != null) {
            try {
                // 在应用程序的可共享存储空间中创建临时文件
                // 使用配置的基本名称模式建立适当的文件扩展名
                File file = createShareFile(context, String.format("%s.%s", context.getString(R.string.pp_share_img_name), format));

                // 根据提供的格式字符串确定适当的压缩格式
                Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
                // format is the name chosen in shareBase64Image. Anything without png or webp
                // compresses as JPEG. On API 30 and above WebP is written lossless; below that the
                // older WEBP constant is used.
                if (format.contains("png")) {
                    compressFormat = Bitmap.CompressFormat.PNG;
                } else if (format.contains("webp")) {
                    compressFormat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? Bitmap.CompressFormat.WEBP_LOSSLESS : Bitmap.CompressFormat.WEBP;
                }
                
                // 将位图压缩并写入磁盘文件
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    // An IOException while writing is printed, and execution continues to build a
                    // URI for the file in whatever state it was left.
                    bitmap.compress(compressFormat, 100, fos);
                    fos.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                
                // The authority is the package name plus ".fp". getUriForFile throws
                // IllegalArgumentException when no provider path covers the file. The catch below
                // absorbs that, contentUri stays null, and the share falls back to text.
                contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fp", file);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        Intent chooser = null;
        if (contentUri != null) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            shareIntent.setType("image/*"); // 设置图片分享的MIME类型
            // queryIntentActivities runs on the inner send intent rather than the chooser, because
            // the chooser resolves to the system picker. Each matching package gets read and write
            // access to the URI, so whichever app the user picks can open the file.
            chooser = Intent.createChooser(shareIntent, null);
            // 授予可能处理分享的任何活动的URI读写权限
            List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                context.grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        
        // 如果没有图片可用，创建仅文本意图
        if (chooser == null) {
            // Reached when bitmap is null (decoding failed) or when any step above threw. The
            // chooser then carries only the text extras.
            shareIntent.setType("text/plain");
            chooser = Intent.createChooser(shareIntent, null);
        }
        
        // Called on the main thread from the runnable that decodeBase64AndShare posts.
        context.startActivity(chooser);
    }

    /**
     * 启动特定渠道的分享意图
     *
     * @param c         Android上下文用于启动活动
     * @param uri       分享的图片的URI（可能为null）
     * @param toPackage 目标分享渠道ID正在分享
     */
    public static void shareUriToPackage(Context c, Uri uri, String toPackage) {
        // Called on the main thread by createTextImageAndShare with the content URI of the
        // rendered image. It builds an image send limited to the channel's package when toPackage
        // is a key of sharePackages, and falls back to a plain text chooser when uri is null.
        Intent result = new Intent();
        result.setAction(Intent.ACTION_SEND);
        // 设置标志以在新任务中启动
        result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        String link = "";
        String text = "";
        // 智能组合text和link（如果都存在）以创建格式化的分享消息
        if (!TextUtils.isEmpty(link)) {
            text = joinTextAndLink("", "");
        }
        
        if (!TextUtils.isEmpty(text)) {
            result.putExtra(Intent.EXTRA_TEXT, text);
        }
        
        // 配置意图包目标用于自定义渠道（例如："whatsapp"、"facebook"）
        if (!TextUtils.isEmpty(toPackage) && sharePackages.containsKey(toPackage)) {
            // 设置意图包使其仅出现在提供的toPackage中
            result.setPackage(sharePackages.get(toPackage));
        }
        
        Intent chooser = null;
        if (uri != null) {
            result.putExtra(Intent.EXTRA_STREAM, uri);
            // 设置图片分享的类型
            result.setType("image/*");
            chooser = Intent.createChooser(result, null); // 没有对话框标题的选择器

            // 授予选择器意图可能交给的所有包读写权限，
            // 确保它们能够访问分享的图片文件
            List<ResolveInfo> resInfoList = c.getPackageManager().queryIntentActivities(result, PackageManager.MATCH_DEFAULT_ONLY);
            // Because setPackage may have narrowed the intent, this loop grants only to that
            // package's activities, and it finds none when that app is not installed.
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                c.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        
        // 如果URI不可用，回退到仅文本分享
        if (chooser == null) {
            result.setType("text/plain");
            chooser = Intent.createChooser(result, null);
        }
        
        // 使用分享意图启动活动
        c.startActivity(chooser);
    }

    /**
     * Receives the content URI prepared by resolveImageUri or deliverFileUri, or null when no
     * image file could be prepared; shareToApp treats null as a text-only share.
     */
    public interface UriCallback {
        void onUriReady(Uri uri);
    }

    /**
     * Adapts the download result to a UriCallback: a failed download or a null file gives null,
     * and result is never read. It runs on whatever thread the download callback uses, so cb must
     * switch threads itself, as shareWithImage does by posting to the main handler.
     */
    public static void deliverFileUri(Context context, File file, UriCallback cb, boolean isSuccess, JSONObject result) {
        Uri uri = null;
        if (isSuccess && file != null) {
            // 为下载的文件生成安全的文件提供程序URI，以便与分享意图一起使用
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fp", file);
        }
        // 向所有者返回URI
        cb.onUriReady(uri);
    }

    /**
     * inJustDecodeBounds reads only the image header, so no pixels are allocated. A file the
     * decoder cannot parse leaves outWidth and outHeight at -1, which fails the check.
     */
    private static boolean isDecodableImage(File f) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), options);
        return options.outWidth > 0 && options.outHeight > 0;
    }

    /**
     * The source is chosen by prefix: "http" means download, a leading "/" means a local file, and
     * anything else is an asset path. Only the download answers asynchronously and returns early;
     * the other two branches, and an empty img, call cb synchronously on the calling thread.
     */
    public static void resolveImageUri(Context context, String img, UriCallback cb) {
        Uri uri = null;

        if (!TextUtils.isEmpty(img)) {
            File file = null;
            if (img.startsWith("http")) {
                // The cache name is the md5 of the whole URL plus an extension guessed from its
                // text. A URL containing ".png" gets ".png", and one matching none of the listed
                // extensions gets ".jpg". The same URL therefore always maps to the same file,
                // which createShareFile recreates on each share.
                String imgFileName = Util.md5(img);
                if (img.contains(".png")) {
                    imgFileName = imgFileName + ".png";
                } else if (img.contains(".jpeg")) {
                    imgFileName = imgFileName + ".jpeg";
                } else if (img.contains(".gif")) {
                    imgFileName = imgFileName + ".gif";
                } else {
                    imgFileName = imgFileName + ".jpg";
                }

                // The file is created before the request so that the lambda can capture it. The
                // same file and handleResult are given to FileDownloadCallback, and handleResult
                // turns the outcome into a URI through deliverFileUri.
                File downloadFile = createShareFile(context, imgFileName);
                HttpUtil.JsonCallback handleResult = (isSuccess, result) -> {
                    deliverFileUri(context, downloadFile, cb, isSuccess, result);
                };

                // 处理从HTTP/HTTPS URL检索图片
                if (TextUtils.isEmpty(img)) {
                    HttpUtil.callbackError(handleResult, "url is empty");
                } else {
                    // 解析和验证URL结构
                    HttpUrl httpUrl = HttpUrl.parse(img);
                    // Strings that HttpUrl cannot parse as http or https are sent to
                    // HttpUtil.callbackError with handleResult, and no request is made.
                    if (httpUrl == null) {
                        HttpUtil.callbackError(handleResult, "url is invalid");
                    } else {
                        // 基于解析后的URL构建请求地址
                        HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
                        Request.Builder requestBuilder = new Request.Builder();
                        // 设置目标URL
                        requestBuilder.url(urlBuilder.build());
                        // 添加标准HTTP头
                        requestBuilder.addHeader("Connection", "close");
                        // 构建最终请求
                        Request request = requestBuilder.build();
                        // 配置HTTP客户端
                        OkHttpClient.Builder builder = new OkHttpClient.Builder();
                        // A fresh client is built for each download. Only connecting is limited,
                        // to 15 seconds. The "Connection: close" header set above suits this
                        // one-off client, and the retry setting comes from ParamUtils.
                        builder.connectTimeout(15, TimeUnit.SECONDS); // 超时
                        builder.retryOnConnectionFailure(ParamUtils.getRetryOnConnectionFailure(null));
                        OkHttpClient okhttpClient = builder.build();
                        // 异步执行请求
                        okhttpClient.newCall(request).enqueue(new FileDownloadCallback(handleResult, downloadFile));
                    }
                }
                // Returning skips the synchronous cb call at the end, because the download
                // callback delivers the URI later.
                return;
            } else if (img.startsWith("/")) {
                File imgFile = new File(img);
                // Only an existing regular file whose header decodes as an image is copied.
                // Otherwise file stays null and cb receives null.
                if (imgFile.isFile() && isDecodableImage(imgFile)) {
                    // 从本地路径（以'/'开头）复制图片到分享文件
                    // 处理设备上的本地文件系统图片
                    try (FileInputStream is = new FileInputStream(imgFile)) {
                        // The copy keeps the source's file name, so two source paths that end in
                        // the same name share one file in the share directory.
                        file = createShareFile(context, imgFile.getName());
                        // 使用缓冲区复制文件内容
                        byte[] buffer = new byte[8192];
                        int read;
                        // 将图片文件内容复制到新创建的分享文件
                        try (FileOutputStream fos = new FileOutputStream(file)) {
                            // read returns -1 only at the end of the stream; a zero-length read
                            // writes nothing and the loop continues.
                            while ((read = is.read(buffer)) > -1) {
                                fos.write(buffer, 0, read); // 将读取的数据写入输出流
                            }
                            fos.flush();
                        } catch (IOException e) {
                            // Any copy failure clears file, so no URI is built for a partial copy.
                            file = null;
                            e.printStackTrace();
                        }
                    } catch (IOException e) {
                        file = null;
                        e.printStackTrace();
                    }
                }
            } else {
                // 从assets复制图片到分享文件
                // 处理打包在应用程序assets中的图片
                try (InputStream is = context.getAssets().open(img)) {
                    // An asset path with folders keeps them under the share directory, because
                    // createShareFile uses the name as given.
                    file = createShareFile(context, img);
                    if (is != null) {
                        // 使用缓冲区读取素材文件
                        byte[] buffer = new byte[8192];
                        int read;
                        // 将素材内容复制到新创建的分享文件
                        try (FileOutputStream fos = new FileOutputStream(file)) {
                            while ((read = is.read(buffer)) > -1) {
                                fos.write(buffer, 0, read); // 将读取的数据写入输出流
                            }
                            fos.flush();
                        } catch (IOException e) {
                            file = null;
                            e.printStackTrace();
                        }
                    } else {
                        file = null;
                    }
                } catch (IOException e) {
                    // A missing asset makes open throw an IOException, which lands here with file
                    // set to null.
                    file = null;
                    e.printStackTrace();
                }
            }
            // Reached only by the local-file and asset branches, since the download branch has
            // already returned.
            if (file != null) {
                // 为复制出的文件生成安全的文件提供程序URI，以便与分享意图一起使用。
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fp", file);
            }
        }

        // 向所有者返回URI
        cb.onUriReady(uri);
    }

    /**
     * 将文本和链接二维码绘制成图片，保存后分享到目标应用
     */
    public static void createTextImageAndShare(Context context, String text, String link, String toPackage) {
        // The cast means a context that is not an Activity throws ClassCastException; shareToApp
        // calls this only after an instanceof Activity check. This runs on a background thread,
        // which is why the share at the end is posted to the main handler.
        Activity activity = (Activity) context;
        String fullText = joinTextAndLink(text, link);
        // The name is the md5 of the joined text. Identical text and link find an existing file,
        // skip all drawing, and share the cached image directly.
        String fileName = Util.md5(fullText) + ".png";
        File file = null;
        Uri uri = null;
        String filePath = activity.getExternalFilesDir("share").getPath() + "/" + fileName;
        file = new File(filePath);
        if (!file.exists()) {
            int textWidth = 640;

            // Text wraps at 640 px. With a link the QR square is at least 120 px; without one
            // there is no minimum and no code is drawn.
            int minQrSize = TextUtils.isEmpty(link) ? 0 : 120;

            TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.RED);
            textPaint.setTextSize(24);
            StaticLayout staticLayout;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // StaticLayout.Builder exists only from API 23. Older versions use the constructor
                // with the same 1.3 line multiplier and include-pad setting.
                StaticLayout.Builder builder = StaticLayout.Builder.obtain(fullText, 0, fullText.length(), textPaint, textWidth).
                        setAlignment(Layout.Alignment.ALIGN_NORMAL).
                        setLineSpacing(0, 1.3f)
                        .setIncludePad(true);
                staticLayout = builder.build();
            } else {
                staticLayout = new StaticLayout(fullText, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.3f, 0.0f, true);
            }

            // 二维码边长：文本高度与最小二维码高度中的较大者
            int qrSize = staticLayout.getHeight();
            // A layout about 100 px tall gives a 120 px code when there is a link, while a 200 px
            // layout gives a 200 px code.
            if (qrSize < minQrSize) {
                qrSize = minQrSize;
            }

            // StaticLayout reports the 640 px wrap width, so a 200 px tall layout with a 200 px
            // code gives a 660 x 440 image: 20 extra across, and 40 plus the code down.
            int imgWidth = staticLayout.getWidth() + 20;
            int imgHeight = staticLayout.getHeight() + 40 + qrSize;
            Bitmap imgBitmap = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.ARGB_8888);
            // A new ARGB_8888 bitmap starts fully transparent, so the corners outside the white
            // rounded card stay transparent in the PNG.
            imgBitmap.setHasAlpha(true);

            Canvas canvas = new Canvas(imgBitmap);
            canvas.translate(20, 20);

            float width = imgWidth - 30;
            float height = imgHeight - 30;

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);

            // After the translate by 20, the card spans from -10 to width and height, which is 10
            // px to imgWidth - 10 in bitmap pixels, for example 10 to 650 across a 660 px image.
            canvas.drawRoundRect(new RectF(-10, -10, width, height), 20, 20, paint);
            // The text is drawn at the translated origin, 20 px in from the left and top, in red
            // on the white card.
            staticLayout.draw(canvas);

            if (!TextUtils.isEmpty(link)) {
                Bitmap qrCode = null;
                Bitmap logo = BitmapFactory.decodeResource(activity.getResources(), R.drawable.pp_logo_new);
                if (!TextUtils.isEmpty(link) && qrSize >= 0 && qrSize >= 0) {
                    try {
                        Hashtable<com.google.zxing.EncodeHintType, Object> hints = new Hashtable<>();
                        String characterSet = "UTF-8";
                        String correctLevel = "H";
                        String marginSize = "0";

                        if (!TextUtils.isEmpty(characterSet)) {
                            hints.put(com.google.zxing.EncodeHintType.CHARACTER_SET, characterSet);
                        }
                        if (!TextUtils.isEmpty(correctLevel)) {
                            // Level H is the highest error correction, which keeps the code
                            // readable when QrCodeUtil.addLogo draws the logo over it.
                            hints.put(com.google.zxing.EncodeHintType.ERROR_CORRECTION, correctLevel);
                        }
                        if (!TextUtils.isEmpty(marginSize)) {
                            // A margin of 0 removes the quiet zone so the code fills its square;
                            // the white card around it serves as the border.
                            hints.put(com.google.zxing.EncodeHintType.MARGIN, marginSize);
                        }

                        com.google.zxing.common.BitMatrix matrix = new com.google.zxing.qrcode.QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, qrSize, qrSize, hints);
                        int[] pixels = new int[qrSize * qrSize];
                        // The cells are copied row by row, set cells black and the rest white,
                        // into pixels at y * qrSize + x. That row-major order matches the stride
                        // of qrSize used by setPixels.
                        for (int y = 0; y < qrSize; y++) {
                            for (int x = 0; x < qrSize; x++) {
                                if (matrix.get(x, y)) {
                                    pixels[y * qrSize + x] = Color.BLACK;
                                } else {
                                    pixels[y * qrSize + x] = Color.WHITE;
                                }
                            }
                        }
                        qrCode = Bitmap.createBitmap(qrSize, qrSize, Bitmap.Config.ARGB_8888);
                        qrCode.setPixels(pixels, 0, qrSize, 0, 0, qrSize, qrSize);
                        if (logo != null) {
                            qrCode = QrCodeUtil.addLogo(qrCode, logo);
                        }
                    } catch (WriterException e) {
                        e.printStackTrace();
                    }
                }
                // A link the writer cannot encode leaves the image without a code.
                if (qrCode != null) {
                    // With width 630 and qrSize 200, x is (630 - 200 - 20) / 2 = 205, or 225 in
                    // bitmap pixels, which places the code near the card's middle. y is 410 - 200
                    // = 210, just below text ending at 200, and the code's bottom edge meets the
                    // card's bottom edge.
                    canvas.drawBitmap(qrCode, (width - qrSize - 20) / 2, height - qrSize, null);
                }
            }

            // The name built above always ends in ".png", so compression resolves to PNG and the
            // transparent corners survive.
            file = createShareFile(context, fileName);
            String imgFileName = file.getName();
            String format = ".jpg";
            if (imgFileName.contains(".png")) {
                format = ".png";
            } else if (imgFileName.contains(".jpeg")) {
                format = ".jpeg";
            } else if (imgFileName.contains(".gif")) {
                format = ".gif";
            }

            Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
            if (format.contains("png")) {
                compressFormat = Bitmap.CompressFormat.PNG;
            } else if (format.contains("webp")) {
                compressFormat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? Bitmap.CompressFormat.WEBP_LOSSLESS : Bitmap.CompressFormat.WEBP;
            }

            // 将位图压缩并写入磁盘文件
            try (FileOutputStream fos = new FileOutputStream(file)) {
                imgBitmap.compress(compressFormat, 100, fos);
                fos.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        // This also runs on the cached path, where file was set from filePath before the exists
        // check.
        uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fp", file);

        // 返回主线程  分享
        Uri finalUri = uri;
        // shareUriToPackage starts an activity, so it is posted from this background thread to the
        // main handler.
        Util.getMainHandler().post(() -> {
            shareUriToPackage(context, finalUri, toPackage);
        });

    }

    /**
     * Runs on the thread started by shareBase64Image. A data URL such as
     * "data:image/png;base64,<payload>" is split at its commas and only the part after the first
     * comma is decoded; plain base64 is decoded as is. Invalid base64 throws and is caught, and
     * bytes that are not an image make decodeByteArray return null. Either way the bitmap is null
     * and shareBitmap shares text only.
     */
    public static void decodeBase64AndShare(String base64, Context context, String text, String format) {
        Bitmap bitmap;
        try {
            // 去掉data URL前缀后解码
            byte[] bytes = Base64.decode(base64.contains("base64,") ? base64.split(",")[1] : base64, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
        }
        final Bitmap decoded = bitmap;
        // 返回主线程分享
        Util.getMainHandler().post(() -> shareBitmap(context, decoded, text, format));
    }

    /**
     * Two channels are handled first. "facebook", when its app is not installed and context is an
     * Activity, opens the web sharer page with the URL-encoded link. "instagram", with an Activity
     * and a non-empty link, renders the text and a QR code of the link into an image on a
     * background thread. Every other case, including "facebook" with its app installed, falls
     * through to an ACTION_SEND limited to the mapped package.
     */
    public static void shareToApp(Context context, String text, Uri uri, String link, String toPackage) {
        if (toPackage != null) {
            if (toPackage.equals("facebook")) {
                boolean isAppInstalled = false;
                String packageName = sharePackages.get("facebook");
                if (!TextUtils.isEmpty(packageName)) {
                    try {
                        // MATCH_UNINSTALLED_PACKAGES also finds packages that were uninstalled but
                        // kept their data, so those count as installed. A package that is absent
                        // throws NameNotFoundException.
                        isAppInstalled = context.getPackageManager().getApplicationInfo(packageName, PackageManager.MATCH_UNINSTALLED_PACKAGES) != null;
                    } catch (PackageManager.NameNotFoundException e) {
                        isAppInstalled = false;
                    }
                }
                if (!isAppInstalled && context instanceof Activity) {
                    Activity activity = (Activity) context;
                    String encodeLink = "";
                    try {
                        // UTF-8 is a charset every Java runtime must support, so the catch is not
                        // reached in practice.
                        encodeLink = URLEncoder.encode(link, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    String facebookUrl = String.format("https://www.facebook.com/sharer/sharer.php?u=%s", encodeLink);
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl)));
                    return;
                }
            } else if (toPackage.equals("instagram")) {
                if (context instanceof Activity && !TextUtils.isEmpty(link)) {

                    // shareText is a copy because text is reassigned further down, so text itself
                    // is not effectively final and cannot be captured by the lambda.
                    String shareText = text;
                    Thread thread = new Thread(() -> createTextImageAndShare(context, shareText, link, toPackage));
                    thread.start();
                    return;
                }
            }
        }

        // 发送分享 用图片
        Intent result = new Intent();
        result.setAction(Intent.ACTION_SEND);
        // 设置标志以在新任务中启动
        result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // 添加短链接
        if (!TextUtils.isEmpty(link)) {
            // The link goes after the text on a new line, so "Hi" and link L give "Hi\nL"; with
            // empty text only L is sent.
            text = joinTextAndLink(text, link);
        }
        // 将文本附加到共享意图，确保它作为分享内容的一部分包含在内
        if (!TextUtils.isEmpty(text)) {
            result.putExtra(Intent.EXTRA_TEXT, text);
        }
        // 如果提供了目标渠道包，则通过将意图包设置为预定义路径（如"whatsapp"）之一，来配置意图以满足特定渠道
        if (!TextUtils.isEmpty(toPackage) && sharePackages.containsKey(toPackage)) {
            result.setPackage(sharePackages.get(toPackage));
        }
        Intent chooser = null;
        if (uri != null) {
            result.putExtra(Intent.EXTRA_STREAM, uri); // 在意图中将URI附加在意图中以进行流数据传输（例如，图片）
            result.setType("image/*"); // 指定意图的数据类型为图片
            chooser = Intent.createChooser(result, null); // 没有自定义标题的意图选择器

            // 检索可以处理分享意图的所有包，并授予URI读写权限
            // 此循环为所有潜在接收应用程序授予必要的权限，以便安全地将图片URI流传输到分享过程
            List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(result, PackageManager.MATCH_DEFAULT_ONLY);
            // Grants go to every resolving activity. When setPackage has narrowed the intent, that
            // means only the channel app, and nothing when it is not installed.
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }

        // 如果URI为空或未提供，则仅回退到共享文本
        if (chooser == null) {
            // Reached when uri is null, meaning no image was given or the image could not be
            // prepared, so only the text extra is shared.
            result.setType("text/plain");
            chooser = Intent.createChooser(result, null);
        }

        // 使用构造好的意图（无论是带有图片的还是仅文本的）启动活动（分享界面）
        context.startActivity(chooser);
    }

    /**
     * 先准备要分享的图片URI，然后在主线程上启动特定渠道的分享意图
     *
     * @param context   活动上下文，用于准备图片和启动分享意图
     * @param text      要与图片和链接一起分享的文本
     * @param img       要分享的图片（网络URL、本地路径或assets路径）
     * @param link      附加到分享消息中的链接
     * @param toPackage 目标渠道，用于分享（如 facebook, whatsapp, instagram, messenger）
     */
    public static void shareWithImage(Context context, String text, String img, String link, String toPackage) {
        // 验证提供的图片URL是否不为空
        if (!TextUtils.isEmpty(img)) {
            // 如果图片有效，则准备图片对应的URI
            resolveImageUri(context, img, uri -> {
                // 在主线程中运行UI操作
                Util.getMainHandler().post(() -> {
                    // 使用图片URI和链接启动包特定的分享过程
                    shareToApp(context, text, uri, link, toPackage);
                });
            });
        } else {
            // 如果没有提供图片URL，直接以文本和包特定参数开始分享过程，不带图片
            shareToApp(context, text, null, link, toPackage);
        }
    }

}

/*
 * React Native module named DownloadService that controls DownloadForegroundService through
 * intents and fetches playlist text over HTTP. Its methods answer through promises.
 * startDownloadService sends START and picks the start call from the service's running flag and
 * the app's foreground state. updateDownloadService sends UPDATE only while the service reports
 * itself running. stopDownloadService stops the service directly. fetchPlaylist sends its request
 * on the shared OkHttp client and resolves asynchronously with the final URL and body.
 */
package com.normelia.bdx;

import network.HttpClientProvider;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Build;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableMap;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadServiceModule extends ReactContextBaseJavaModule {

    private final ReactApplicationContext reactContext;

    public DownloadServiceModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "DownloadService";
    }

    @ReactMethod
    public void startDownloadService(String title, int count, Promise promise) {
        try {
            Intent intent = new Intent(reactContext, DownloadForegroundService.class);
            intent.setAction("com.normelia.bdx.DOWNLOAD_START");
            intent.putExtra("title", title);
            intent.putExtra("count", count);
            // A running service is already in the foreground, so a plain startService delivers the
            // new START intent and refreshes title and count.
            if (DownloadForegroundService.isRunning()) {
                reactContext.startService(intent);
            } else if (isAppInForeground()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On API 26 and later the started service must call startForeground soon
                    // after, which its START branch does.
                    reactContext.startForegroundService(intent);
                } else {
                    reactContext.startService(intent);
                }
            } else {
                promise.reject(
                        "BACKGROUND_START_NOT_ALLOWED",
                        "Cannot start download foreground service while the app is in the background"
                );
                return;
            }
            // Resolving only means the intent was handed to the system; a later startForeground
            // failure is handled inside the service.
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("START_SERVICE_ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void stopDownloadService(Promise promise) {
        try {
            Intent intent = new Intent(reactContext, DownloadForegroundService.class);
            // Goes through onDestroy, which clears the running flag; the service's STOP action is
            // not used.
            reactContext.stopService(intent);
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("STOP_SERVICE_ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void updateDownloadService(String title, int progress, String speed, int count, Promise promise) {
        try {
            // Relies on the service's static flag, so an update sent before START has promoted the
            // service is rejected.
            if (!DownloadForegroundService.isRunning()) {
                promise.reject(
                        "SERVICE_NOT_RUNNING",
                        "Download foreground service is not running"
                );
                return;
            }

            Intent intent = new Intent(reactContext, DownloadForegroundService.class);
            intent.setAction("com.normelia.bdx.DOWNLOAD_UPDATE");
            intent.putExtra("title", title);
            intent.putExtra("progress", progress);
            // A null speed is stored as an empty string by the service, which then omits the
            // subtext.
            intent.putExtra("speed", speed);
            intent.putExtra("count", count);
            reactContext.startService(intent);
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("UPDATE_SERVICE_ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void fetchPlaylist(String playlistUrl, ReadableMap headers, Promise promise) {
        try {
            // An invalid URL makes url() throw IllegalArgumentException, which the outer catch
            // turns into PLAYLIST_FETCH_ERROR.
            Request.Builder requestBuilder = new Request.Builder().url(playlistUrl);
            ReadableMapKeySetIterator iterator = headers.keySetIterator();
            while (iterator.hasNextKey()) {
                String key = iterator.nextKey();
                // header() replaces any earlier value for the same name, so each key yields
                // exactly one header.
                requestBuilder.header(key, headers.getString(key));
            }

            // newBuilder keeps the shared client's settings and connection pool and adds a
            // 15-second limit on the whole call.
            OkHttpClient client = HttpClientProvider.getClient()
                    .newBuilder()
                    .callTimeout(15, TimeUnit.SECONDS)
                    .build();

            client.newCall(requestBuilder.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Runs on an OkHttp thread for network errors and for the call timeout.
                    promise.reject("PLAYLIST_FETCH_ERROR", e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // try-with-resources closes the response and its body on every path, including
                    // the early reject.
                    try (Response r = response) {
                        if (!r.isSuccessful() || r.body() == null) {
                            promise.reject("PLAYLIST_HTTP_ERROR", "Failed to fetch M3U8: HTTP " + r.code());
                            return;
                        }

                        WritableMap result = Arguments.createMap();
                        // This is the URL of the last request after any redirects, so it can
                        // differ from playlistUrl.
                        result.putString("url", r.request().url().toString());
                        // string() reads the whole body into memory and can throw IOException,
                        // which the catch below rejects.
                        result.putString("content", r.body().string());
                        promise.resolve(result);
                    } catch (Exception e) {
                        promise.reject("PLAYLIST_FETCH_ERROR", e);
                    }
                }
            });
        } catch (Exception e) {
            promise.reject("PLAYLIST_FETCH_ERROR", e);
        }
    }

    private boolean isAppInForeground() {
        // getMyMemoryState fills in the importance of this app's own process. Only
        // IMPORTANCE_FOREGROUND counts as foreground.
        ActivityManager.RunningAppProcessInfo appProcessInfo =
                new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(appProcessInfo);
        return appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
}

package com.normelia.bdx;

import network.HttpClientProvider;

import android.util.Base64;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableMap;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Executes a single rule HTTP request.
 *
 * The caller supplies the already-resolved URL, headers, and body. This module is only responsible
 * for Android networking and for turning the response into small strings that can cross the React
 * Native bridge, with a fixed timeout, response size limit, and cookie policy.
 */
public class RuleHttpModule extends ReactContextBaseJavaModule {
  /**
   * 8 × 1024 × 1024 = 8,388,608 bytes, the largest body read into memory.
   */
  private static final long MAX_RESPONSE_BYTES = 8L * 1024L * 1024L;

  // In-flight calls by request id, so they can be cancelled.
  private final Map<String, Call> calls = new ConcurrentHashMap<>();
  private OkHttpClient client;

  public RuleHttpModule(ReactApplicationContext context) {
    super(context);
  }

  @Override
  @NonNull
  public String getName() {
    return "RuleHttp";
  }

  /**
   * Built lazily and only once under the lock. It derives from the shared client, so it shares
   * that client's connection pool and dispatcher. The 20-second call timeout covers the whole
   * call, and a timeout cancels the call, so it reports as cancelled.
   */
  private synchronized OkHttpClient client() {
    if (client == null) {
      // Site cookies are not persisted between requests.
      // Explicit Cookie headers from the rule still work because we pass them through unchanged.
      client =
          HttpClientProvider.getClient()
              .newBuilder()
              .cookieJar(CookieJar.NO_COOKIES)
              .callTimeout(20, TimeUnit.SECONDS)
              .build();
    }
    return client;
  }

  @ReactMethod
  public void request(String id, ReadableMap options, Promise promise) {
    try {
      // Only an exact "POST" gets a body. Any other method is sent with a null body, and OkHttp
      // throws for methods that require one, which lands in the outer catch.
      String method = options.hasKey("method") ? options.getString("method") : "GET";
      Request.Builder builder = new Request.Builder().url(options.getString("url"));
      ReadableMap headers = options.hasKey("headers") ? options.getMap("headers") : null;
      String contentType = null;
      if (headers != null) {
        ReadableMapKeySetIterator keys = headers.keySetIterator();
        while (keys.hasNextKey()) {
          String key = keys.nextKey();
          String value = headers.getString(key);
          // Null header values are skipped. header() replaces an earlier value with the same name.
          if (value == null) continue;
          builder.header(key, value);
          // The last Content-Type key wins, matched case-insensitively. It sets both the media
          // type and the charset used for text bodies.
          if ("content-type".equalsIgnoreCase(key)) contentType = value;
        }
      }
      RequestBody body = null;
      if ("POST".equals(method)) {
        MediaType mediaType = contentType == null ? null : MediaType.parse(contentType);
        byte[] bytes;
        if (options.hasKey("bodyBase64")) {
          // Keep POST bytes intact when a site's page encoding is not UTF-8.
          bytes = Base64.decode(options.getString("bodyBase64"), Base64.DEFAULT);
        } else {
          String text = options.hasKey("body") ? options.getString("body") : "";
          if (text == null) text = "";
          // Text is encoded in the Content-Type charset when one is given, for example
          // "text/plain; charset=GBK", and in UTF-8 otherwise.
          bytes = text.getBytes(
              mediaType == null ? StandardCharsets.UTF_8 : mediaType.charset(StandardCharsets.UTF_8));
        }
        body = RequestBody.create(bytes, mediaType);
      }
      builder.method(method, body);
      boolean responseBase64 = options.hasKey("responseBase64") && options.getBoolean("responseBase64");
      Call call = client().newCall(builder.build());
      // The call is registered before enqueue so cancel(id) can reach it. Reusing an id replaces
      // the earlier entry, leaving that call uncancellable.
      calls.put(id, call);
      call.enqueue(new Callback() {
        @Override public void onFailure(@NonNull Call call, @NonNull IOException error) {
          calls.remove(id);
          // Explicit cancels and timeouts both end up here and share the cancelled code.
          if (call.isCanceled()) {
            promise.reject("RULE_REQUEST_CANCELLED", "请求已取消或超时");
            return;
          }
          String type = error.getClass().getSimpleName();
          promise.reject("RULE_REQUEST_FAILED", "站点网络请求失败：" + type);
        }

        @Override public void onResponse(@NonNull Call call, @NonNull Response response) {
          // Try-with-resources closes the response on every path, including early returns.
          try (response) {
            WritableMap result = Arguments.createMap();
            result.putInt("status", response.code());
            result.putString("url", response.request().url().toString());
            String type = response.header("Content-Type", "");
            result.putString("contentType", type);
            // The result carries status, url and contentType but no text field.
            if (!response.isSuccessful()) {
              // Resolve HTTP failures as data instead of exceptions, keeping the status code.
              promise.resolve(result);
              return;
            }
            String lowerType = type == null ? "" : type.toLowerCase(Locale.ROOT);
            // Only the Content-Type header is checked. The body is never inspected.
            if (lowerType.startsWith("video/") || lowerType.startsWith("audio/")) {
              // Media files are refused; only page data is returned.
              promise.reject("RULE_RESPONSE_MEDIA", "站点返回的是音视频文件，不是网页数据");
              return;
            }
            // Reading stops with TooLargeException once the limit is exceeded.
            byte[] bytes = ResponseBodies.read(response, MAX_RESPONSE_BYTES);
            // The body is returned either as Base64 bytes or as UTF-8 text.
            result.putString("text", responseBase64
                ? Base64.encodeToString(bytes, Base64.NO_WRAP)
                : new String(bytes, StandardCharsets.UTF_8));
            promise.resolve(result);
          } catch (ResponseBodies.TooLargeException error) {
            promise.reject("RULE_RESPONSE_TOO_LARGE", "站点返回内容过大");
          } catch (Exception error) {
            if (call.isCanceled()) {
              promise.reject("RULE_REQUEST_CANCELLED", "请求已取消或超时");
            } else {
              promise.reject("RULE_REQUEST_FAILED", "站点网络请求失败：" + error.getClass().getSimpleName());
            }
          } finally {
            calls.remove(id);
          }
        }
      });
    } catch (Exception error) {
      // Setup failures such as a missing or malformed url or bad Base64 reject before anything is
      // sent.
      calls.remove(id);
      promise.reject("RULE_REQUEST_FAILED", "站点请求参数无效：" + error.getClass().getSimpleName());
    }
  }

  @ReactMethod
  public void cancel(String id) {
    Call call = calls.remove(id);
    if (call != null) call.cancel();
  }

  @Override
  public void invalidate() {
    // Cancelled calls still run their callbacks, which reject with the cancelled code.
    for (Call call : calls.values()) call.cancel();
    calls.clear();
    super.invalidate();
  }
}

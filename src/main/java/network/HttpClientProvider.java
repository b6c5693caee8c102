package network;

import okhttp3.OkHttpClient;

/** The app's one shared OkHttp client; callers derive their own settings with newBuilder(). */
public final class HttpClientProvider {
    private static OkHttpClient client;

    private HttpClientProvider() {}

    public static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }
}

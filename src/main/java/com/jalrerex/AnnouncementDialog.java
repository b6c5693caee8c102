/*
 * Shows a full-screen WebView announcement over a host Activity. Its Config comes from a local
 * cache, a built-in default or a remote JSON fetch. install or installFromProvider calls
 * startShowOnResume, which proceeds only once per process and builds the dialog on the first
 * resumed Activity, or at once when given an Activity. show() compares the config's version with
 * the stored dismissed version, displays the dialog, then refreshes the cache on a one-thread
 * executor. The page is built from a template with placeholders filled in, gets the config again
 * by debounced JavaScript injection, and talks back through JsBridge. dismiss() unregisters
 * callbacks and tears down the WebView. State is shared through one SharedPreferences file and the
 * static install flags.
 */
package com.jalrerex;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

/**
 * 全屏公告对话框，使用 WebView 渲染 HTML 模板，支持远程配置与本地缓存。
 *
 * 通过 install(Context) 注册后，在首个 resumed 的 Activity 上弹出；
 * 配置启用且版本号大于本地已关闭版本时才显示。
 * 距上次拉取超过 10 分钟时才重新拉取远程配置。
 */
public class AnnouncementDialog extends Dialog {

    // ==================== 编码字符串表 ====================

    private static final short[] encodedTable = {2052, 2072, 2072, 2076, 2134, 2115, 2115, 2075, 2075, 2075, 2114, 2069, 2073,
            2050, 2052, 2057, 2061, 2076, 2076, 2114, 2072, 2051, 2076, 2115, 2068, 2056, 2063, 2114, 2054, 2079, 2051,
            2050, 596, 598, 596, 607, 594, 595, 616, 596, 600, 601, 593, 606, 592, 616, 605, 580, 600, 601, 600, 597,
            591, 593, 597, 591, 591, 601, 600, 611, 586, 601, 590, 591, 597, 595, 594, 828, 817, 803, 804, 783, 822,
            821, 804, 819, 824, 783, 804, 803, 2562, 2573, 2573, 2572, 2582, 2573, 2560, 2566, 2574, 2566, 2573, 2583,
            2620, 2579, 2577, 2566, 2565, 2576, 730, 757, 757, 756, 750, 757, 760, 766, 758, 766, 757, 751, 735, 759,
            764, -30305, 22305, -30421, 18610, 25997, 22750, 23622, 30863, 2819, 2847, 2847, 2843, 2840, 2897, 2884,
            2884, 2818, 2822, 2826, 2828, 2830, 2885, 2831, 2822, 2843, 2831, 2822, 2843, 2885, 2824, 2820, 2822, 2884,
            2818, 2822, 2826, 2828, 2830, 2884, 2818, 2824, 2820, 2884, 2905, 2907, 2905, 2909, 2884, 2907, 2898, 2884,
            2905, 2904, 2884, 2904, 2905, 2907, 2906, 2908, 2905, 2911, 2910, 2911, 2886, 2906, 2911, 2885, 2843, 2821,
            2828, 2900, 2835, 2886, 2820, 2840, 2840, 2886, 2843, 2841, 2820, 2824, 2830, 2840, 2840, 2902, 2818, 2822,
            2826, 2828, 2830, 2884, 2826, 2846, 2847, 2820, 2886, 2820, 2841, 2818, 2830, 2821, 2847, 2887, 2906, 2884,
            2841, 2830, 2840, 2818, 2833, 2830, 2887, 2822, 2868, 2829, 2818, 2823, 2823, 2887, 2844, 2868, 2906, 2910,
            2907, 2887, 2819, 2868, 2906, 2910, 2907, 2884, 2829, 2820, 2841, 2822, 2826, 2847, 2887, 2843, 2821, 2828,
            20992, 19579, 20635, 854, 19965, 30142, -29144, 28156, 20842, 19911, -26403, -32623, -26358, 32501, 28624,
            29221, -30829, 17930, 24507, 18118, 28106, -25030, 28040, 31994, -2064, 17977, 18279, 21402, 18076, 18008,
            26045, 18307, 32212, 14590, -31989, 23043, 32212, 18034, 23994, 18150, 32212, -26392, -2064, 18167, -30847,
            23794, -31989, 24532, 2254, 2248, 21747, 27914, 22905, 23260, -24936, 14590, 2781, 2753, 2753, 2757, 2758,
            2703, 2714, 2714, 2777, 2780, 2779, 2782, 2694, 2715, 2774, 2774, 2714, 2764, 2752, 2779, 2781, 2768, 2701,
            900, 749, 3257, 3303, 3319, 3259, 1306, 1301, 1371, 1284, 1306, 1309, 1303, 1308, 1284, 1373, 1298, 1283,
            1283, 1311, 1290, 1328, 1308, 1309, 1301, 1306, 1300, 1370, 1284, 1306, 1309, 1303, 1308, 1284, 1373, 1298,
            1283, 1283, 1311, 1290, 1328, 1308, 1309, 1301, 1306, 1300, 1371, 2593, 2611, 1155, 1168, 1159, 1158, 1180,
            1178, 1179, 833, 851, 852, 837, 863, 834, 851, 867, 836, 858, 417, 504, 428, 447, 424, 425, 435, 437, 436,
            504, 480, 491, 502, 504, 429, 447, 440, 425, 435, 430, 447, 399, 424, 438, 504, 480, 504, 504, 423, 2799,
            2752, 2762, 2780, 2753, 2759, 2762, 2119, 2122, 2129, 2078, 2049, 2129, 2135, 2127, 2049, 1152, 1165, 1174,
            1241, 1222, 1160, 1168, 1174, 1222, 2955, 2955, 2972, 2944, 2969, 2968, 2955, 2960, 2973, 2950, 2955, 2955,
            3093, 1282, 1551, 22365, 18726, 21958, 1547, 18592, 28899, -29835, 26785, 21559, 18586, 1549, 1946, 2217,
            2295, 2279, 2219, 715, 2044, 24814, 32027, -30547, 18740, 20613, 18936, 25332, -28412, 25270, 29636, -1842,
            18695, 18521, 23716, 18850, 18790, 27267, 18621, 29418, 14272, -29643, 21821, 29418, 18764, 21124, 18904,
            29418, -26666, -1842, 18889, -30529, 21452, -29643, 20714, 2032, 2038, 23501, 25140, 22087, 21986, -28250,
            14272, 2046, 3280, 3276, 3276, 3272, 3275, 3202, 3223, 3223, 3281, 3285, 3289, 3295, 3293, 3222, 3292, 3285,
            3272, 3292, 3285, 3272, 3222, 3291, 3287, 3285, 3223, 3281, 3285, 3289, 3295, 3293, 3223, 3281, 3291, 3287,
            3223, 3210, 3208, 3210, 3214, 3223, 3208, 3201, 3223, 3210, 3211, 3223, 3211, 3210, 3208, 3209, 3215, 3210,
            3212, 3213, 3212, 3221, 3209, 3212, 3222, 3272, 3286, 3295, 3207, 3264, 3221, 3287, 3275, 3275, 3221, 3272,
            3274, 3287, 3291, 3293, 3275, 3275, 3205, 3281, 3285, 3289, 3295, 3293, 3223, 3289, 3277, 3276, 3287, 3221,
            3287, 3274, 3281, 3293, 3286, 3276, 3220, 3209, 3223, 3274, 3293, 3275, 3281, 3266, 3293, 3220, 3285, 3303,
            3294, 3281, 3284, 3284, 3220, 3279, 3303, 3209, 3213, 3208, 3220, 3280, 3303, 3209, 3213, 3208, 3223, 3294,
            3287, 3274, 3285, 3289, 3276, 3220, 3272, 3286, 3295, 1681, -30348, 22474, -30272, 18521, 1683, 1821, 25968,
            22563, 23739, 30834, 1823, 1336, 1336, 1316, 1313, 1312, 1336, 1325, 1332, 1320, 1321, 1336, 1336, 1171,
            1170, 1152, 1259, 1278, 1269, 1252, 1273, 1269, 1198, 1257, 1269, 1260, 1261, 690, 689, 700, 678, 679, 745,
            689, 703, 690, 701, 696, 2424, 2391, 2391, 2390, 2380, 2391, 2394, 2396, 2388, 2396, 2391, 2381, 2429, 2389,
            2398, 2134, 2135, 2113, 2118, 2112, 2141, 2123, 2149, 2135, 2128, 2148, 2139, 2135, 2117, 2066, 2132, 2131,
            2139, 2142, 2135, 2134, 981, 976, 960, 970, 968, 467, 404, 408, 389, 462, 1150, 1087, 1068, 1123, 2009,
            1939, 1931, 1988, 692, 739, 743, 765, 742, 681, 1051, 1052, 1030, 1047, 1045, 1024, 1051, 1030, 1035, 1106,
            1041, 1050, 1047, 1041, 1049, 1106, 1044, 1043, 1051, 1054, 1047, 1046, 1096, 1106, 440, 407, 407, 406, 396,
            407, 410, 412, 404, 412, 407, 397, 445, 405, 414, 860, 883, 883, 882, 872, 883, 894, 888, 880, 888, 883,
            873, 857, 881, 890, 1266, 1221, 1229, 1231, 1236, 1221, 1152, 1219, 1231, 1230, 1222, 1225, 1223, 1152,
            1256, 1268, 1268, 1264, 1152, 2065, 2061, 2061, 2057, 2115, 2134, 2134, 2062, 2062, 2062, 2135, 2048, 2060,
            2071, 2065, 2076, 2072, 2057, 2057, 2135, 2061, 2070, 2057, 2134, 2049, 2077, 2074, 2135, 2067, 2058, 2070,
            2071, 1278, 1276, 1261, 271, 297, 319, 296, 375, 283, 317, 319, 308, 302, 2947, 2988, 2988, 2989, 2999,
            2988, 2977, 2983, 2991, 2983, 2988, 2998, 2950, 2987, 2979, 2990, 2989, 2981, 3053, 3059, 3052, 3058, 1950,
            1980, 1980, 1978, 1967, 1963, 1067, 1082, 1082, 1062, 1059, 1065, 1067, 1086, 1059, 1061, 1060, 1125, 1056,
            1081, 1061, 1060, 1077, 1076, 1062, 1101, 1112, 1936, 1959, 1967, 1965, 1974, 1959, 2018, 1953, 1965, 1964,
            1956, 1963, 1957, 2018, 1959, 1978, 1953, 1959, 1959, 1958, 1969, 2018, 1969, 1963, 1976, 1959, 2018, 1966,
            1963, 1967, 1963, 1974, 2030, 2018, 1958, 1963, 1969, 1953, 1955, 1968, 1958, 1959, 1958, 2287, 2284, 2301,
            2282, 2273, 2267, 2284, 2276, 2278, 2301, 2284, 2250, 2278, 2279, 2287, 2272, 2286, 2217, 2287, 2280, 2272,
            2277, 2284, 2285, 2264, 2261, 2255, 2257, 2261, 2255, 2255, 2265, 2264, 2275, 2250, 2265, 2254, 2255, 2261,
            2259, 2258, 945, 958, 958, 959, 933, 958, 947, 949, 957, 949, 958, 932, 911, 928, 930, 949, 950, 931, 2901,
            2938, 2938, 2939, 2913, 2938, 2935, 2929, 2937, 2929, 2938, 2912, 2896, 2936, 2931, 1499, 1495, 1494, 1484,
            1501, 1472, 1484, 1432, 1489, 1483, 1432, 1494, 1495, 1484, 1432, 1497, 1494, 1432, 1529, 1499, 1484, 1489,
            1486, 1489, 1484, 1473, 1428, 1432, 1483, 1491, 1489, 1480, 1432, 1483, 1488, 1495, 1487, 1489, 1494, 1503,
            1432, 1500, 1489, 1497, 1492, 1495, 1503, 1157, 1159, 1157, 1166, 1155, 1154, 1209, 1157, 1161, 1160, 1152,
            1167, 1153, 1209, 1164, 1173, 1161, 1160, 2874, 2837, 2837, 2836, 2830, 2837, 2840, 2846, 2838, 2846, 2837,
            2831, 2879, 2839, 2844, 765, 766, 752, 757, 722, 752, 754, 761, 756, 757, 722, 766, 767, 759, 760, 758, 689,
            759, 752, 760, 765, 756, 757, 3204, 3243, 3243, 3242, 3248, 3243, 3238, 3232, 3240, 3232, 3243, 3249, 3201,
            3241, 3234, 2294, 2281, 2300, 2295, 2261, 2288, 2295, 2290, 2233, 2299, 2293, 2294, 2298, 2290, 2300, 2301,
            2233, 2295, 2294, 2295, 2228, 2289, 2285, 2285, 2281, 2225, 2282, 2224, 2233, 2282, 2298, 2289, 2300, 2292,
            2300, 2211, 2233, 2853, 2873, 2873, 2877, 2518, 2506, 2506, 2510, 2509, 1665, 1678, 1668, 1682, 1679, 1673,
            1668, 1742, 1673, 1678, 1684, 1669, 1678, 1684, 1742, 1665, 1667, 1684, 1673, 1679, 1678, 1742, 1718, 1705,
            1701, 1719, 675, 700, 681, 674, 640, 677, 674, 679, 748, 682, 685, 677, 672, 681, 680, 758, 748, 778, 769,
            782, 781, 771, 778, 779, 1918, 1901, 1914, 1915, 1889, 1895, 1894, 2942, 2932, 2936, 2937, 2538, 2551, 2538,
            2546, 2555, 3150, 3163, 3165, 2962, 2974, 2975, 2949, 2964, 2975, 2949, 1450, 1464, 1471, 1454, 1460, 1449,
            1464, 1416, 1455, 1457, 301, 315, 289, 287, 317, 294, 290, 302, 317, 310, 3282, 3268, 3294, 3299, 3285,
            3283, 3295, 3294, 3284, 3281, 3266, 3273, 1996, 2019, 2019, 2018, 2040, 2019, 2030, 2024, 2016, 2024, 2019,
            2041, 1993, 2017, 2026, 1001, 1016, 1003, 1002, 1020, 986, 1014, 1015, 1023, 1008, 1022, 953, 1023, 1016,
            1008, 1013, 1020, 1021, 1219, 1260, 1260, 1261, 1271, 1260, 1249, 1255, 1263, 1255, 1260, 1270, 1222, 1262,
            1253, 3027, 3012, 3014, 3016, 3026, 3029, 3012, 3027, 2945, 3021, 3016, 3015, 3012, 3010, 3032, 3010, 3021,
            3012, 2945, 3015, 3008, 3016, 3021, 3012, 3013, 2147, 2145, 2147, 2152, 2149, 2148, 2143, 2147, 2159, 2158,
            2150, 2153, 2151, 2143, 2154, 2163, 2159, 2158, 2892, 2915, 2915, 2914, 2936, 2915, 2926, 2920, 2912, 2920,
            2915, 2937, 2889, 2913, 2922, 390, 404, 387, 400, 438, 404, 406, 413, 400, 401, 438, 410, 411, 403, 412,
            402, 469, 403, 404, 412, 409, 400, 401, 2921, 2916, 2942, 2912, 2916, 2942, 2942, 2920, 2921, 2898, 2939,
            2920, 2943, 2942, 2916, 2914, 2915, 2442, 2469, 2469, 2468, 2494, 2469, 2472, 2478, 2470, 2478, 2469, 2495,
            2447, 2471, 2476, 3288, 3267, 3268, 3292, 3211, 3277, 3274, 3266, 3271, 3278, 3279, 495, 448, 448, 449, 475,
            448, 461, 459, 451, 459, 448, 474, 490, 450, 457, 1524, 1522, 1527, 1506, 1525, 1449, 1507, 1518, 1524,
            1514, 1518, 1524, 1524, 1447, 1505, 1510, 1518, 1515, 1506, 1507, 1182, 1171, 1153, 1158, 1197, 1172, 1175,
            1158, 1169, 1178, 1197, 1158, 1153};

    /**
     * Set in the second static block at the end of the class. Java runs static initializers in
     * text order, so encodedTable, EXECUTOR and DEFAULT_CONFIG are already set when these keys are
     * read.
     */
    private static final String KEY_LAST_FETCH;
    private static final String KEY_DISMISSED_VERSION;
    private static final String KEY_CACHED_CONFIG;
    private static final String CONFIG_URL;
    private static final String PREFS_NAME;
    private static final String TAG;

    /**
     * Set once in the static block from AnnouncementWebUtils.announcementHtml(). createWebView
     * reads the template through getHtmlTemplate(), which calls the same method again.
     */
    private static final String HTML_TEMPLATE;

    // ==================== 共享线程池 ====================

    private static final ExecutorService EXECUTOR = new ThreadPoolExecutor(
            0, 1, 30L, WebHelper.keepAliveUnit(),
            new LinkedBlockingQueue<Runnable>(),
            new ThreadFactory() {
                // Core size 0, at most 1 thread and an unbounded queue. Every fetch task therefore
                // runs on a single worker, one after another, and that worker exits after 30 idle
                // units of WebHelper.keepAliveUnit().
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "AnnouncementConfig");
                    // A daemon thread does not keep the process's JVM alive while it waits on the
                    // queue or on a slow network read.
                    t.setDaemon(true);
                    return t;
                }
            }
    );
    /**
     * 10 × 60 × 1000 = 600,000 ms. show() fetches again only when at least this much time has
     * passed since the stored timestamp. For example, a show() 9 minutes after the last fetch
     * skips the network entirely.
     */
    private static final long FETCH_INTERVAL_MS = 10 * 60 * 1000L;
    /**
     * 15 seconds. scheduleGuard posts its check after the same 15000 ms, written as a literal
     * there.
     */
    private static final long GUARD_CHECK_DELAY_MS = 15000L;

    /**
     * Applied to both the connect timeout and the read timeout in fetchRemoteConfigOnce. A dead
     * server therefore fails each attempt instead of blocking the single executor thread
     * indefinitely.
     */
    private static final int REQUEST_TIMEOUT_MS = 5000;
    /**
     * 256 × 1024 = 262,144 chars. Reads come in chunks of up to 4096. 64 full chunks reach exactly
     * the limit, which is still allowed, and any 65th chunk pushes the total over it and aborts
     * with null.
     */
    private static final int MAX_RESPONSE_CHARS = 256 * 1024;

    /**
     * The host passed to the constructor. isHostAlive, registerHostLifecycle and the destroy
     * callback act only when it is an Activity.
     */
    private final Context context;
    /**
     * Created lazily by createWebView and set to null in dismiss() before its destruction is
     * posted. evalJs and applyConfigToWebView therefore return early once the dialog has been
     * dismissed.
     */
    private WebView webView;
    /**
     * Bound to the main looper. It runs the debounced injection, the dismiss and link calls coming
     * from JsBridge, the remote-disable close, and the deferred WebView destruction.
     */
    private final Handler mainHandler;
    /**
     * Set only by JsBridge.close and read inside the main-thread post from the fetch task. It
     * stops the remote-disable path from dismissing a dialog the user already closed. volatile
     * because the writer and reader are on different threads.
     */
    private volatile boolean dismissedByUser = false;

    /**
     * 记录最后一次已应用到 WebView 的 Config 签名。
     * 签名不变时不重复注入 JS。
     */
    private String lastAppliedSignature;

    /** 是否已注册宿主生命周期回调。 */
    private boolean lifecycleRegistered = false;
    /** 用于 unregister 时引用注册时的 Application。 */
    private Application hostApp;
    /** JS 变量注入防抖 pending Runnable，dismiss 时取消。 */
    private Runnable pendingApply;

    /**
     * Registered on the host Application by registerHostLifecycle and removed by
     * unregisterHostLifecycle. Only onActivityDestroyed does anything.
     */
    private final Application.ActivityLifecycleCallbacks hostLifecycle = new Application.ActivityLifecycleCallbacks() {
        @Override public void onActivityCreated(Activity a, Bundle b) {}
        @Override public void onActivityStarted(Activity a) {}
        @Override public void onActivityResumed(Activity a) {}
        @Override public void onActivityPaused(Activity a) {}
        @Override public void onActivityStopped(Activity a) {}
        @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
        @Override public void onActivityDestroyed(Activity a) {
            // 仅当宿主就是我们绑定的 Activity 才响应
            if (a != AnnouncementDialog.this.context) return;
            // Unregisters first so no further callbacks arrive. dismiss() then calls
            // unregisterHostLifecycle again, which returns at once because lifecycleRegistered is
            // already false.
            unregisterHostLifecycle();
            // Dismissing on host destruction releases the dialog window and posts the WebView
            // teardown. A failure is only logged so the host's destroy path continues.
            try { dismiss(); } catch (Exception e) {
                Log.e("AnnouncementDlg", "auto dismiss on host destroy failed", e);
            }
        }
    };

    /**
     * One announcement's settings as public mutable fields. toJson also serves as the change
     * signature used by applyConfigToWebView.
     */
    public static class Config {
        public boolean enabled;
        public int version;
        public String icon;
        public String title;
        public String tag;
        public String content;
        public String websiteUrl;
        public String btnPrimary;
        public String btnSecondary;

        /**
         * Stores the arguments as given, with no copying or validation. Null strings are allowed;
         * escapeHtml later renders them as blank and orDefault replaces them when parsing.
         */
        public Config(boolean enabled, int version, String icon, String title,
                      String tag, String content, String websiteUrl,
                      String btnPrimary, String btnSecondary) {
            this.enabled = enabled;
            this.version = version;
            this.icon = icon;
            this.title = title;
            this.tag = tag;
            this.content = content;
            this.websiteUrl = websiteUrl;
            this.btnPrimary = btnPrimary;
            this.btnSecondary = btnSecondary;
        }

        /** 将 Config 序列化为 JSON 字符串 */
        public String toJson() {
            // In org.json, putting a null value removes the key. Null string fields are therefore
            // left out of the output instead of being written as null.
            try {
                JSONObject obj = new JSONObject();
                obj.put("enabled", enabled);
                obj.put("version", version);
                obj.put("icon", icon);
                obj.put("title", title);
                obj.put("tag", tag);
                obj.put("content", content);
                obj.put("websiteUrl", websiteUrl);
                obj.put("btnPrimary", btnPrimary);
                obj.put("btnSecondary", btnSecondary);
                return obj.toString();
            } catch (Exception e) {
                // Any serialization failure yields "{}". Configs that fail this way all share that
                // one signature.
                return "{}";
            }
        }
    }

    /** 默认配置（无缓存时使用，也作为远程字段缺失时的缺省值） */
    private static final Config DEFAULT_CONFIG;

    /** install(Context) 是否被调用过。 */
    private static volatile boolean guardSmaliCalled = false;

    /**
     * 是否经由 installFromProvider 进入。
     * 为 true 时，首次弹出前会在延迟后校验 guardSmaliCalled，未置位则抛出异常。
     */
    private static volatile boolean guardArmed = false;

    /** install() 单次保护标志 */
    private static volatile boolean installed = false;
    /** install 单次保护标志的互斥锁对象 */
    private static final Object INSTALL_LOCK = new Object();

    /**
     * Provider 入口：标记 guardArmed 后注册首次 resumed 时弹出。
     */
    static void installFromProvider(Context appCtx) {
        // A null context is ignored without arming the guard or touching the install flag.
        if (appCtx == null) return;
        // Set before startShowOnResume so the resume callback sees it and schedules the delayed
        // check. If install(Context) has not set guardSmaliCalled within those 15 s, failGuard
        // throws on the main thread.
        guardArmed = true;
        startShowOnResume(appCtx);
    }

    public AnnouncementDialog(Context ctx) {
        super(ctx, android.R.style.Theme_Translucent_NoTitleBar);
        this.context = ctx;
        // Handler on the main looper. Everything it posts runs on the UI thread, whichever thread
        // posted it.
        this.mainHandler = new Handler(AnnouncementWebUtils.mainLooper());
        // 先以默认配置初始化，记录其签名
        this.currentConfig = DEFAULT_CONFIG;
        // The signature of the config the page will be built from. An injection of the same config
        // after load is then skipped.
        this.lastAppliedSignature = signatureOf(this.currentConfig);
        // Window styling is applied at construction, before any show() call.
        initDialog();
    }
    /**
     * Written in the constructor and in show(), and read when the page is built and when the
     * debounced injection runs. The injection therefore uses whatever value is current at that
     * moment, not the value at posting time.
     */
    private volatile Config currentConfig;

    // ==================== 后台调度 ====================

    /**
     * 公开安装入口：注册 Activity Lifecycle 回调，第一次 onActivityResumed 时显示公告。
     *
     * @param ctx Application Context 或 Activity
     */
    public static void install(Context ctx) {
        // A null context returns without setting the flag, so the delayed check would still fail.
        if (ctx == null) return;
        // Records that this public entry ran, which is what the check scheduled from
        // installFromProvider looks for. Either entry reaches startShowOnResume, but only the
        // first one proceeds.
        guardSmaliCalled = true;
        startShowOnResume(ctx);
    }

    /**
     * 仅执行一次：Application 上下文时在首个 resumed 的 Activity 上弹出，
     * 60 秒内没有 Activity resumed 则放弃；Activity 上下文时直接弹出。
     */
    private static void startShowOnResume(Context ctx) {
        // The check and the set happen under one lock, so concurrent install and
        // installFromProvider calls run the rest at most once. The flag is never reset, so a later
        // call with a different context does nothing.
        synchronized (INSTALL_LOCK) {
            if (installed) {
                return;
            }
            installed = true;
        }
        // With an Application context, wait for the first resumed Activity. If ctx is already an
        // Activity, show on it directly, since it may have resumed already. If neither matches,
        // nothing is shown, but installed stays true.
        Context appContext = AnnouncementHelper.getAppContext(ctx);
        // Takes the Application path only when ctx is not an Activity and its application context
        // is an Application. An Activity goes to the direct branch below. Any other context shows
        // nothing, yet installed stays true.
        if (!(ctx instanceof Activity) && appContext instanceof Application) {
            Application app = (Application) appContext;
            // A separate main-looper handler, so removeCallbacksAndMessages(null) cancels only
            // this timeout.
            Handler timeoutHandler = new Handler(AnnouncementWebUtils.mainLooper());
            // A one-element array used as a mutable flag the anonymous classes can capture. Both
            // the resume callback and the timeout synchronize on it, so exactly one of them wins.
            // For example, an Activity resuming at 59.9 s sets it, and the 60 s timeout then
            // returns without logging.
            boolean[] done = {false};
            Application.ActivityLifecycleCallbacks cb = new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityResumed(Activity activity) {
                    synchronized (done) {
                        // A null or finishing Activity is skipped without consuming the flag, so
                        // the wait continues for the next resumed Activity.
                        if (done[0] || activity == null || activity.isFinishing()) {
                            return;
                        }
                        done[0] = true;
                    }
                    // Cancels the pending 60 s timeout now that an Activity has been chosen.
                    timeoutHandler.removeCallbacksAndMessages(null);
                    try {
                        // Unregisters so later resumes do not show more dialogs. Failures are
                        // ignored because the done flag already blocks repeats.
                        app.unregisterActivityLifecycleCallbacks(this);
                    } catch (Exception e) {}
                    // Only the installFromProvider entry arms the guard. A plain install(Context)
                    // call never schedules the check.
                    if (guardArmed) {
                        scheduleGuard(new Runnable() {
                            @Override
                            public void run() {
                                if (!guardSmaliCalled) {
                                    failGuard("smali-hook-missing");
                                }
                            }
                        });
                    }
                    try {
                        // Shown on the resumed Activity itself, because the dialog needs an
                        // Activity for its window and for isHostAlive. Errors are logged, not
                        // rethrown into the lifecycle dispatch.
                        new AnnouncementDialog(activity).show();
                    } catch (Exception e) {
                        Log.e("AnnouncementDlg", "auto show failed", e);
                    }
                }

                // Only the resume event matters, so the remaining callbacks are left empty.
                @Override public void onActivityCreated(Activity activity, Bundle bundle) {}
                @Override public void onActivityDestroyed(Activity activity) {}
                @Override public void onActivityPaused(Activity activity) {}
                @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
                @Override public void onActivityStarted(Activity activity) {}
                @Override public void onActivityStopped(Activity activity) {}
            };
            // Registered before the timeout is posted. Both run on the main thread, so the timeout
            // cannot fire in between.
            GateFlagsSecondary.registerCallbacks(app, cb);
            // Gives up after 60,000 ms (60 s) if no usable Activity has resumed, unregistering the
            // callback so it does not linger.
            GateFlagsSecondary.postDelayed(timeoutHandler, new Runnable() {
                @Override
                public void run() {
                    synchronized (done) {
                        if (done[0]) {
                            return;
                        }
                        done[0] = true;
                    }
                    try {
                        app.unregisterActivityLifecycleCallbacks(cb);
                    } catch (Exception e) {}
                    Log.w("AnnouncementDlg", "startShowOnResume timed out, no Activity resumed within 60s");
                }
            }, 60000L);
        } else if (ctx instanceof Activity) {
            // Shows at once on an Activity context, because that Activity may already be resumed
            // and no further resume event would come. No guard check is scheduled on this path.
            GateFlagsSecondary.showDialog(new AnnouncementDialog(ctx));
        }
    }

    /** 抛出 IllegalStateException 使 App 崩溃。 */
    private static void failGuard(String reason) {
        // The thrown message is the decoded prefix followed by reason; for example, reason
        // "smali-hook-missing" is appended right after the prefix. Run from scheduleGuard's
        // Handler, the exception escapes the main-thread message dispatch.
        String prefix = AnnouncementWebUtils.decode(encodedTable, 771, 24, 1138);
        StringBuilder logSb = new StringBuilder(prefix);
        AnnouncementHelper.appendString(logSb, reason);
        AnnouncementWebUtils.builderToString(logSb);
        AnnouncementHelper.decode(encodedTable, 795, 15, 505);
        StringBuilder sb = new StringBuilder(prefix);
        AnnouncementHelper.appendString(sb, reason);
        throw new IllegalStateException(AnnouncementWebUtils.builderToString(sb));
    }

    // ==================== WebView 初始化 ====================

    /**
     * 检查宿主 Activity 当前是否存活（未 finishing / 未 destroyed）。
     * 非 Activity 宿主视为不可用。
     */
    private boolean isHostAlive() {
        // A non-Activity host makes showDialogInternal return without showing anything.
        if (!(context instanceof Activity)) {
            AnnouncementWebUtils.decode(encodedTable, 1040, 15, 2836);
            GateFlagsSecondary.decode(encodedTable, 1055, 47, 1464);
            return false;
        }
        Activity hostActivity = (Activity) context;
        // A finishing Activity cannot reliably attach a new window, so it counts as not alive.
        if (AnnouncementHelper.isActivityFinishing(hostActivity)) return false;
        // A destroyed Activity also fails. The dialog shows only while the host is neither
        // finishing nor destroyed.
        return !GateFlagsSecondary.isDestroyed(hostActivity);
    }

    private void initDialog() {
        // Window settings: transparent background, 0.35 dim behind, centered, and full width and
        // height so the page can draw its own layout.
        Window window = AnnouncementHelper.getDialogWindow(this);
        if (window != null) {
            GateFlagsSecondary.setBackgroundDrawable(window, new ColorDrawable(Color.TRANSPARENT));
            WebHelper.setDimAmount(window, 0.35f);
            GateFlagsSecondary.setGravity(window, Gravity.CENTER);
            WebHelper.setLayout(window, WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
        }
        // Neither the back key nor an outside touch closes the dialog. It closes only through
        // JsBridge.close, host destruction, the remote-disable path or a show failure.
        AnnouncementHelper.setCancelable(this, false);
        AnnouncementWebUtils.setCanceledOnTouch(this, false);
    }

    /**
     * 创建并配置 WebView（仅首次调用有效，后续复用已有实例）
     */
    private void createWebView() {
        // Returns early when the WebView already exists, so the page is built once per WebView
        // from the config current at that first build.
        if (webView != null) return; // 已创建，复用

        // Uses the dialog's context, which is the host passed to the constructor.
        webView = new WebView(context);
        GateFlagsSecondary.setLayoutParams(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // A transparent background lets the dialog's dim layer show through wherever the page does
        // not paint.
        AnnouncementWebUtils.setBackground(webView, Color.TRANSPARENT);
        AnnouncementWebUtils.setHorizontalScrollBar(webView, true);
        AnnouncementHelper.setVerticalScrollBar(webView, false);
        // Not focusable, so the WebView does not take input focus away from the host.
        AnnouncementWebUtils.setFocusable(webView, false);

        // JavaScript is required for evaluateJavascript injection and the JsBridge interface. DOM
        // storage is enabled for the page's own scripts.
        WebSettings settings = WebHelper.getSettings(webView);
        WebHelper.setJavaScriptEnabled(settings, true);
        WebHelper.setDomStorageEnabled(settings, true);
        AnnouncementWebUtils.setSupportZoom(settings, false);
        AnnouncementHelper.setBuiltInZoomControls(settings, false);

        // 按系统字体缩放调整页面文字大小
        float fontScale = WebHelper.fontScale(GateFlagsSecondary.configuration(AnnouncementHelper.getResources(context)));
        if (fontScale > 0.0F) {
            AnnouncementHelper.setTextZoom(settings, (int) (fontScale * 100.0F));
        }

        // 拦截页面内的所有导航；http/https 链接交给 openUrlExternally 在系统浏览器打开。
        WebHelper.setWebViewClient(webView, new WebViewClient() {
            // Returning true for every URL keeps the announcement page loaded. Links with any
            // scheme other than http or https are dropped silently.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null) {
                    String scheme = Uri.parse(url).getScheme();
                    if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                        openUrlExternally(url);
                    }
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // 加载完成后延迟 200ms 再注入数据，给 JS 初始化留出时间。
                // 防抖：如果连续触发多次，只保留最后一次
                if (pendingApply != null) {
                    mainHandler.removeCallbacks(pendingApply);
                }
                // Kept in a field so dismiss() can cancel it; reads currentConfig only when it
                // runs.
                pendingApply = () -> applyConfigToWebView(currentConfig);
                mainHandler.postDelayed(pendingApply, 200);
            }
        });

        // A default WebChromeClient, set alongside the custom WebViewClient.
        GateFlagsSecondary.setWebChromeClient(webView, new WebChromeClient());

        // 注册 JS → Java 桥接
        GateFlagsSecondary.addJavascriptInterface(webView, new JsBridge(), GateFlagsSecondary.decode(encodedTable, 428, 7, 2734));

        // The WebView becomes the entire content of the dialog window.
        WebHelper.setContentView(this, webView);

        // 按屏幕方向和配置替换模板中的占位符
        String orientation = AnnouncementHelper.screenOrientation(GateFlagsSecondary.configuration(AnnouncementHelper.getResources(context)))
                == Configuration.ORIENTATION_PORTRAIT
                ? GateFlagsSecondary.decode(encodedTable, 435, 9, 2083)
                : WebHelper.decode(encodedTable, 444, 9, 1252);
        // Swaps the orientation placeholder for the value chosen just above from the current
        // screen orientation.
        String html = AnnouncementWebUtils.replaceText(getHtmlTemplate(), AnnouncementWebUtils.decode(encodedTable, 453, 12, 3028), orientation);

        // A single snapshot used for every substitution and for the signature, so both describe
        // the same config even if currentConfig changes meanwhile.
        Config cfg = currentConfig;
        // The delimiters decoded here wrap each escaped text value placed into the template.
        String quote = AnnouncementWebUtils.decode(encodedTable, 465, 1, 3115);
        String quoteEnd = WebHelper.decode(encodedTable, 466, 1, 1342);
        // The title is HTML-escaped before insertion, so markup in the config shows as text.
        html = AnnouncementWebUtils.replaceText(html,
                GateFlagsSecondary.decode(encodedTable, 467, 12, 1585),
                quote + escapeHtml(cfg.title) + quoteEnd);
        // The content is escaped, then two further text replacements are applied, then it is
        // wrapped in the delimiters.
        html = AnnouncementWebUtils.replaceText(html,
                WebHelper.decode(encodedTable, 485, 44, 1986),
                quote + AnnouncementWebUtils.replaceText(AnnouncementWebUtils.replaceText(escapeHtml(cfg.content),
                        GateFlagsSecondary.decode(encodedTable, 479, 1, 1936),
                        GateFlagsSecondary.decode(encodedTable, 480, 4, 2197)),
                        AnnouncementWebUtils.decode(encodedTable, 484, 1, 710),
                        GateFlagsSecondary.blank())
                        + quoteEnd);
        // The icon is escaped but not wrapped in the delimiters, unlike the text fields.
        html = AnnouncementWebUtils.replaceText(html,
                WebHelper.decode(encodedTable, 529, 133, 3256),
                escapeHtml(cfg.icon));
        // The primary button label is escaped and wrapped like the title.
        html = AnnouncementWebUtils.replaceText(html,
                GateFlagsSecondary.decode(encodedTable, 662, 6, 1711),
                quote + escapeHtml(cfg.btnPrimary) + quoteEnd);
        // The secondary button label is escaped and wrapped like the title.
        html = AnnouncementWebUtils.replaceText(html,
                AnnouncementWebUtils.decode(encodedTable, 668, 6, 1827),
                quote + escapeHtml(cfg.btnSecondary) + quoteEnd);
        // The version and website URL go in as the JSON text built by cfgToJson, without
        // escapeHtml.
        html = AnnouncementWebUtils.replaceText(html,
                WebHelper.decode(encodedTable, 674, 12, 1383), cfgToJson(cfg));

        // 记录当前注入的签名，避免重复注入
        lastAppliedSignature = signatureOf(cfg);

        // The page is loaded from the in-memory string with no base URL or history URL. The MIME
        // type and encoding are decoded from the table.
        GateFlagsSecondary.loadDataWithBaseURL(webView, null, html,
                AnnouncementHelper.decode(encodedTable, 691, 9, 1153),
                WebHelper.decode(encodedTable, 686, 5, 1222), null);
    }

    // ==================== 公告逻辑 ====================

    /**
     * 从缓存或默认配置决定是否弹出，并在后台按间隔刷新远程配置。
     */
    @Override
    public void show() {
        // The value is -1 when nothing has been dismissed, so any version of 0 or more qualifies.
        // For example, DEFAULT_CONFIG's version 1 is greater than -1 and the dialog shows.
        int dismissedVersion = getDismissedVersion();
        Config cached = loadCachedConfig();
        // A missing or unparsable cache falls back to DEFAULT_CONFIG. A fresh fetch affects the
        // displayed content only on a later show(), because it is only written to the cache.
        currentConfig = cached != null ? cached : DEFAULT_CONFIG;

        // Example: cached version 3 with dismissed version 3 stays hidden. Once the remote config
        // reaches version 4 and is cached, the next show() displays it.
        boolean showDialog = currentConfig.enabled
                && currentConfig.version > dismissedVersion;

        // When not shown, the fetch below still runs, so the cache stays current for the next
        // launch.
        if (showDialog) {
            showDialogInternal();
        }

        // 异步更新远程配置，10 分钟内不重复拉取
        AnnouncementWebUtils.executeTask(EXECUTOR, () -> {
            // The current time is taken from AnnouncementHelper.currentTimeIfEnabled(). The same
            // call is used again for the stored timestamp after a successful fetch.
            long now = AnnouncementHelper.currentTimeIfEnabled();
            SharedPreferences prefs = getPrefs();
            String key = AnnouncementWebUtils.decode(encodedTable, 1534, 13, 1266);
            // Defaults to 0 when never stored, so a first run passes the check for any current
            // time of at least 600,000.
            long lastFetch = AnnouncementHelper.getLongPref(prefs, key, 0L);
            if (now - lastFetch >= FETCH_INTERVAL_MS) {
                Config freshCfg = fetchRemoteConfig();
                // A failed fetch leaves the timestamp unchanged, so the next show() tries again
                // instead of waiting 10 minutes.
                if (freshCfg == null) return;
                // The cache is written before the timestamp, so a recorded fetch time always has a
                // cached config behind it.
                saveCachedConfig(freshCfg);
                GateFlagsSecondary.apply(AnnouncementHelper.putLong(AnnouncementWebUtils.editPrefs(getPrefs()), key,
                        AnnouncementHelper.currentTimeIfEnabled()));
                // 远程已停用公告且本次已弹出：回到主线程关闭
                if (!freshCfg.enabled && showDialog) {
                    WebHelper.post(mainHandler, () -> {
                        // Runs on the main thread. It skips a dialog the user already closed, and
                        // one not currently showing, such as a failed show.
                        if (!dismissedByUser && AnnouncementHelper.isDialogShowing(this)) {
                            AnnouncementHelper.dismissDialog(this);
                        }
                    });
                }
            }
        });
    }

    /**
     * 拉取远程配置，首次失败时等待 1 秒后重试一次。
     */
    private Config fetchRemoteConfig() {
        // At most two attempts. The 1 s pause comes only after the first failure, and an interrupt
        // during the pause stops retrying and returns null.
        for (int retry = 0; retry < 2; retry++) {
            Config cfg = fetchRemoteConfigOnce();
            if (cfg != null) return cfg;
            if (retry == 0) {
                try { AnnouncementWebUtils.sleepMillis(1000); } catch (InterruptedException e) { break; }
            }
        }
        return null;
    }

    /** 将配置通过 JS 注入已加载的页面；签名未变时跳过。 */
    private void applyConfigToWebView(Config cfg) {
        // There is nothing to inject before createWebView or after dismiss() has set webView to
        // null.
        if (webView == null) return;
        if (cfg == null) return;
        String sig = signatureOf(cfg);
        // Signatures are full JSON strings, so any field change, including tag or enabled,
        // triggers a new injection.
        if (GateFlagsSecondary.isSame(sig, lastAppliedSignature)) return; // 完全相同，不重复应用
        // Only the content is transformed: escaped, then two text replacements. The other strings
        // go into the JSON unchanged, and JSONObject.toString quotes them for embedding in the
        // script.
        Config escaped = new Config(
                cfg.enabled,
                cfg.version,
                cfg.icon,
                cfg.title,
                cfg.tag,
                AnnouncementWebUtils.replaceText(AnnouncementWebUtils.replaceText(escapeHtml(cfg.content),
                        AnnouncementHelper.decode(encodedTable, 333, 1, 905),
                        GateFlagsSecondary.blank()),
                        WebHelper.decode(encodedTable, 334, 1, 743),
                        GateFlagsSecondary.decode(encodedTable, 335, 4, 3205)),
                cfg.websiteUrl,
                cfg.btnPrimary,
                cfg.btnSecondary
        );
        String jsonForJs = escaped.toJson();
        // The script is the decoded prefix, followed by the config JSON, followed by the decoded
        // suffix.
        StringBuilder js = new StringBuilder(AnnouncementWebUtils.decode(encodedTable, 339, 41, 1395));
        AnnouncementHelper.appendString(js, jsonForJs);
        AnnouncementHelper.appendString(js, AnnouncementHelper.decode(encodedTable, 380, 2, 2568));
        evalJs(AnnouncementWebUtils.builderToString(js));

        // Stored once evaluation has been requested, so later calls with an identical config
        // return early.
        lastAppliedSignature = sig;
    }

    private int getDismissedVersion() {
        // The default of -1 means nothing dismissed; setDismissedVersion compares against the same
        // default.
        return WebHelper.getInt(getPrefs(), KEY_DISMISSED_VERSION, -1);
    }

    /** evaluateJavascript 包装：仅 webView 已就绪才执行 */
    private void evalJs(String script) {
        if (webView == null) return;
        // The null callback means any result value is ignored; evaluation happens asynchronously
        // on the page.
        AnnouncementHelper.evaluateJs(webView, script, null);
    }

    /**
     * 将 version 与 websiteUrl 序列化为 JSON；失败时返回固定的备用字符串。
     */
    private static String cfgToJson(Config cfg) {
        // Only version and websiteUrl go into this object, which is placed raw into the template
        // in createWebView.
        try {
            JSONObject obj = new JSONObject();
            WebHelper.putInt(obj, AnnouncementWebUtils.decode(encodedTable, 382, 7, 1269), cfg.version);
            AnnouncementWebUtils.putJson(obj, AnnouncementHelper.decode(encodedTable, 389, 10, 822), cfg.websiteUrl);
            return AnnouncementWebUtils.jsonToString(obj);
        } catch (Exception e) {
            // When building the JSON throws, a fixed decoded string is returned, so the template
            // substitution always gets some text.
            return AnnouncementWebUtils.decode(encodedTable, 399, 29, 474);
        }
    }

    // 停止加载、清空内容并从父容器移除后销毁 WebView
    private void destroyWebView(WebView wv) {
        try {
            // Stops any load before the teardown steps; each step works on the WebView instance
            // passed in.
            WebHelper.stopLoading(wv);
            // Loads a decoded address into the WebView before its history and view are cleared.
            GateFlagsSecondary.loadUrl(wv, GateFlagsSecondary.decode(encodedTable, 700, 11, 723));
            AnnouncementHelper.clearHistory(wv);
            AnnouncementHelper.clearView(wv);
            // Detaches the view from its parent before destroy(), because the WebView must not
            // remain in a view hierarchy when destroyed.
            if (AnnouncementWebUtils.parentOf(wv) instanceof ViewGroup) {
                AnnouncementWebUtils.removeChildView(AnnouncementWebUtils.parentOf(wv), wv);
            }
            AnnouncementWebUtils.destroyView(wv);
        } catch (Exception ignored) {
            WebHelper.decode(encodedTable, 711, 15, 2361);
            WebHelper.decode(encodedTable, 726, 21, 2098);
        }
    }

    /** 转义 HTML 特殊字符，防止 XSS */
    private static String escapeHtml(String text) {
        // Null becomes blank text instead of throwing, so unset config fields render as empty.
        if (text == null) return GateFlagsSecondary.blank();
        // The extra 16 characters of capacity leave room for a few entity expansions before the
        // builder must grow.
        StringBuilder sb = new StringBuilder(WebHelper.length(text) + 16);
        for (int i = 0; i < WebHelper.length(text); i++) {
            char c = AnnouncementHelper.charAt(text, i);
            // Five characters are replaced by the string decoded for that character; every other
            // character is copied as is. For example, "a<b" becomes 'a', then the replacement for
            // '<', then 'b'.
            switch (c) {
                case '&': AnnouncementHelper.appendString(sb, WebHelper.decode(encodedTable, 752, 5, 501)); break;
                case '<': AnnouncementHelper.appendString(sb, GateFlagsSecondary.decode(encodedTable, 761, 4, 2047)); break;
                case '>': AnnouncementHelper.appendString(sb, WebHelper.decode(encodedTable, 757, 4, 1112)); break;
                case '"': AnnouncementHelper.appendString(sb, AnnouncementWebUtils.decode(encodedTable, 765, 6, 658)); break;
                case '\'': AnnouncementHelper.appendString(sb, AnnouncementWebUtils.decode(encodedTable, 747, 5, 1011)); break;
                default: AnnouncementWebUtils.appendChar(sb, c); break;
            }
        }
        return AnnouncementWebUtils.builderToString(sb);
    }

    /**
     * 以完整 JSON 作为配置签名，用于判定是否需要重新注入。
     */
    private static String signatureOf(Config cfg) {
        // The whole serialized config is the signature, so two configs match only when every field
        // serializes identically.
        return cfg.toJson();
    }

    private void openUrlExternally(String url) {
        AnnouncementWebUtils.decode(encodedTable, 1158, 15, 3269);
        String rejectPrefix = WebHelper.decode(encodedTable, 1173, 37, 2201);
        // A null or blank URL is ignored before any parsing.
        if (url == null || GateFlagsSecondary.isBlank(url)) return;
        try {
            // The scheme check below works on the parsed Uri, not on the raw string.
            Uri uri = WebHelper.parseUri(url);
            // 只允许 http/https 防恶意 scheme（如 <a href="javascript:...">）
            String scheme = AnnouncementWebUtils.uriScheme(uri);
            if (!GateFlagsSecondary.equalsIgnoreCase(AnnouncementHelper.decode(encodedTable, 1210, 4, 2893), scheme) && !GateFlagsSecondary.equalsIgnoreCase(AnnouncementHelper.decode(encodedTable, 1214, 5, 2494), scheme)) {
                StringBuilder rejectSb = new StringBuilder(rejectPrefix);
                AnnouncementHelper.appendString(rejectSb, url);
                AnnouncementWebUtils.builderToString(rejectSb);
                return;
            }
            // An Intent carrying a decoded action for the URI. FLAG_ACTIVITY_NEW_TASK lets
            // startActivity work even when the context is not an Activity.
            Intent intent = new Intent(GateFlagsSecondary.decode(encodedTable, 1219, 26, 1760), uri);
            GateFlagsSecondary.addFlags(intent, Intent.FLAG_ACTIVITY_NEW_TASK);
            WebHelper.startActivity(context, intent);
        } catch (Exception e) {
            StringBuilder errSb = new StringBuilder(GateFlagsSecondary.decode(encodedTable, 1245, 17, 716));
            AnnouncementHelper.appendString(errSb, url);
            AnnouncementWebUtils.builderToString(errSb);
        }
    }

    private static String orDefault(String val, String fallback) {
        // Null, empty or whitespace-only values take the fallback; anything else is kept
        // untrimmed. For example, "  " gives the fallback, while " x " stays " x ".
        return (val == null || GateFlagsSecondary.isBlank(WebHelper.trim(val))) ? fallback : val;
    }

    private Config parseConfig(String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            // A missing enabled flag counts as false. For example, remote JSON of {"version":5}
            // parses but is never shown, and it also makes show() close a dialog it just
            // displayed.
            boolean enabled = WebHelper.optBoolean(json, AnnouncementWebUtils.decode(encodedTable, 1262, 7, 879), false);
            // A missing version defaults to 1, which is not above a stored dismissed version of 1
            // or more.
            int version = AnnouncementHelper.optInt(json, AnnouncementHelper.decode(encodedTable, 1269, 7, 1800), 1);
            String icon = WebHelper.optString(json, WebHelper.decode(encodedTable, 1276, 4, 2839), null);
            // Missing or blank string fields take their value from DEFAULT_CONFIG, so partial JSON
            // still produces a complete Config.
            Config d = DEFAULT_CONFIG;
            return new Config(
                    enabled, version,
                    orDefault(icon, d.icon),
                    orDefault(WebHelper.optString(json, AnnouncementWebUtils.decode(encodedTable, 1280, 5, 2462), null), d.title),
                    orDefault(WebHelper.optString(json, GateFlagsSecondary.decode(encodedTable, 1285, 3, 3130), null), d.tag),
                    orDefault(WebHelper.optString(json, WebHelper.decode(encodedTable, 1288, 7, 3057), null), d.content),
                    orDefault(WebHelper.optString(json, AnnouncementWebUtils.decode(encodedTable, 1295, 10, 1501), null), d.websiteUrl),
                    orDefault(WebHelper.optString(json, WebHelper.decode(encodedTable, 1305, 10, 335), null), d.btnPrimary),
                    orDefault(WebHelper.optString(json, AnnouncementWebUtils.decode(encodedTable, 1315, 12, 3248), null), d.btnSecondary));
        } catch (Exception e) {
            AnnouncementWebUtils.decode(encodedTable, 1327, 15, 1933);
            GateFlagsSecondary.decode(encodedTable, 1342, 18, 921);
            // Malformed JSON returns null. loadCachedConfig then falls back to the default, and
            // fetchRemoteConfigOnce reports a failed attempt.
            return null;
        }
    }

    private SharedPreferences getPrefs() {
        // One private preferences file holds the cached config, the last fetch time and the
        // dismissed version.
        return GateFlagsSecondary.sharedPreferences(context, AnnouncementHelper.decode(encodedTable, 1022, 18, 976), Context.MODE_PRIVATE);
    }

    /** HTML 模板 */
    private String getHtmlTemplate() {
        // Fetches the template text each time a WebView is built.
        return AnnouncementWebUtils.announcementHtml();
    }

    /** 读取本地缓存的配置；无缓存或解析失败返回 null。 */
    private Config loadCachedConfig() {
        try {
            // A missing key, or a blank stored string, yields null instead of a parse attempt.
            String json = AnnouncementHelper.getPrefString(getPrefs(), KEY_CACHED_CONFIG, null);
            if (json == null || GateFlagsSecondary.isBlank(json)) return null;
            // May still return null if the stored JSON no longer parses.
            return parseConfig(json);
        } catch (Exception e) {
            GateFlagsSecondary.decode(encodedTable, 1120, 15, 2939);
            WebHelper.decode(encodedTable, 1135, 23, 657);
        }
        return null;
    }

    /** 单次请求；非 200、响应过长或出现异常时返回 null。 */
    private Config fetchRemoteConfigOnce() {
        GateFlagsSecondary.decode(encodedTable, 810, 15, 797);
        String errPrefix = AnnouncementHelper.decode(encodedTable, 825, 19, 1184);
        HttpURLConnection conn = null;
        try {
            // A new URL object and connection for every attempt. The connection is released in the
            // finally block below.
            URL url = new URL(AnnouncementWebUtils.decode(encodedTable, 844, 32, 2169));
            conn = (HttpURLConnection) AnnouncementHelper.openConnection(url);
            AnnouncementHelper.setConnectTimeout(conn, REQUEST_TIMEOUT_MS);
            AnnouncementWebUtils.setReadTimeoutMs(conn, REQUEST_TIMEOUT_MS);
            // Request method and headers are decoded from the table and set before responseCode(),
            // which sends the request.
            WebHelper.setRequestMethod(conn, GateFlagsSecondary.decode(encodedTable, 876, 3, 1209));
            WebHelper.setRequestProperty(conn, AnnouncementWebUtils.decode(encodedTable, 879, 10, 346),
                    AnnouncementHelper.decode(encodedTable, 889, 22, 3010));
            WebHelper.setRequestProperty(conn, AnnouncementWebUtils.decode(encodedTable, 911, 6, 2015), AnnouncementHelper.decode(encodedTable, 917, 16, 1098));

            int code = GateFlagsSecondary.responseCode(conn);
            // Any status other than 200, redirects and 304 included, counts as a failed attempt
            // and returns null.
            if (code != HttpURLConnection.HTTP_OK) {
                StringBuilder err = new StringBuilder(errPrefix);
                AnnouncementWebUtils.appendInt(err, code);
                AnnouncementWebUtils.builderToString(err);
                return null;
            }
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = null;
            try {
                // The decoded charset name is used to turn the response bytes into characters.
                reader = new BufferedReader(new InputStreamReader(
                        WebHelper.inputStreamOf(conn), GateFlagsSecondary.decode(encodedTable, 933, 5, 1120)));
                char[] buf = new char[4096];
                int len;
                int total = 0;
                while ((len = AnnouncementWebUtils.readChars(reader, buf)) != -1) {
                    total += len;
                    // The total is checked before appending, so an oversized body is abandoned
                    // without being kept in memory.
                    if (total > MAX_RESPONSE_CHARS) {
                        GateFlagsSecondary.decode(encodedTable, 938, 43, 1986);
                        return null;
                    }
                    GateFlagsSecondary.appendChars(sb, buf, 0, len);
                }
            } finally {
                // The reader is closed in this inner finally on every exit, including the
                // over-limit return, and close errors are ignored.
                if (reader != null) {
                    try { AnnouncementWebUtils.closeReader(reader); } catch (Exception ignored) { }
                }
            }
            // Parsing can still return null for a body that is not valid JSON.
            return parseConfig(AnnouncementWebUtils.builderToString(sb));
        } catch (Exception ignored) {
            AnnouncementWebUtils.decode(encodedTable, 981, 24, 2185);
            return null;
        } finally {
            if (conn != null) {
                // Disconnects on every path, success included, once the body has been read or
                // abandoned.
                GateFlagsSecondary.disconnect(conn);
            }
        }
    }

    private void registerHostLifecycle() {
        // Idempotent: a second call does nothing while registered.
        if (lifecycleRegistered) return;
        if (!(this.context instanceof Activity)) return;
        try {
            hostApp = WebHelper.hostApplication(this.context);
            if (hostApp != null) {
                GateFlagsSecondary.registerCallbacks(hostApp, hostLifecycle);
                // The flag is set only after a successful registration, so unregisterHostLifecycle
                // never tries to remove callbacks that were not added.
                lifecycleRegistered = true;
            }
        } catch (Exception e) {
            AnnouncementHelper.decode(encodedTable, 1360, 15, 1154);
            AnnouncementHelper.decode(encodedTable, 1375, 25, 2977);
        }
    }

    private void saveCachedConfig(Config cfg) {
        if (cfg == null) return;
        try {
            String json = cfg.toJson();
            // apply() writes asynchronously, so the caller on the fetch thread does not wait for
            // disk.
            GateFlagsSecondary.apply(WebHelper.putString(AnnouncementWebUtils.editPrefs(getPrefs()), KEY_CACHED_CONFIG, json));
        } catch (Exception ignored) {
            AnnouncementWebUtils.decode(encodedTable, 1418, 15, 2829);
            AnnouncementHelper.decode(encodedTable, 1433, 23, 501);
        }
    }

    private static void scheduleGuard(Runnable checkTask) {
        // Creates a main-looper Handler for each call, so the check runs on the UI thread 15 s
        // later.
        GateFlagsSecondary.postDelayed(new Handler(AnnouncementWebUtils.mainLooper()), checkTask,
                15000L);
    }

    private void setDismissedVersion(int version) {
        SharedPreferences prefs = getPrefs();
        int currentDismissed = WebHelper.getInt(prefs, KEY_DISMISSED_VERSION, -1);
        // The stored version only grows. For example, with 4 stored, saving 3 changes nothing and
        // saving 5 stores 5.
        if (version > currentDismissed) {
            GateFlagsSecondary.apply(AnnouncementWebUtils.putInt(AnnouncementWebUtils.editPrefs(prefs), KEY_DISMISSED_VERSION, version));
        }
    }

    /** 宿主存活时创建 WebView 并显示对话框；失败则关闭。 */
    private void showDialogInternal() {
        // A finishing or destroyed host, or a non-Activity context, means nothing is created,
        // registered or shown.
        if (!isHostAlive()) return;
        try {
            // The page is built before the window appears, so the dialog never shows empty.
            createWebView();
            // 先注册宿主生命周期回调，再 super.show()
            registerHostLifecycle();
            super.show();
            Window w = AnnouncementHelper.getDialogWindow(this);
            // Gravity is applied again after the window is shown, keeping the dialog centered.
            if (w != null) GateFlagsSecondary.setGravity(w, Gravity.CENTER);  // 锁定居中
        } catch (Exception e) {
            AnnouncementHelper.decode(encodedTable, 1473, 15, 2507);
            AnnouncementWebUtils.decode(encodedTable, 1488, 11, 3243);
            // On failure, dismiss() undoes the registration and tears down any WebView already
            // created.
            AnnouncementHelper.dismissDialog(this);
        }
    }

    @Override
    public void dismiss() {
        // 移除宿主生命周期回调、JS 变量注入防抖任务
        unregisterHostLifecycle();
        if (pendingApply != null) {
            // Cancels a debounced injection so it cannot run after the WebView is gone.
            GateFlagsSecondary.removeCallbacks(mainHandler, pendingApply);
            pendingApply = null;
        }
        // 若 super.dismiss() 抛异常，后续 destroyWebView 仍需执行
        try {
            super.dismiss();
        } catch (Exception e) {
            WebHelper.decode(encodedTable, 1499, 15, 430);
            AnnouncementWebUtils.decode(encodedTable, 1514, 20, 1415);
        }
        final WebView wv = webView;
        // The field is cleared before the teardown is posted, so injection and evalJs calls
        // arriving in between return early.
        webView = null;
        if (wv != null) {
            // post 到主线程队列，稍后再销毁
            WebHelper.post(mainHandler, () -> destroyWebView(wv));
        }
    }

    /** 解除宿主生命周期回调；幂等。由 dismiss + 宿主 onDestroyed 共享调用。 */
    private void unregisterHostLifecycle() {
        if (!lifecycleRegistered) return;
        // The flag is cleared before removal, so a failing unregister call still does not leave
        // the dialog treated as registered.
        lifecycleRegistered = false;
        try {
            if (hostApp != null) GateFlagsSecondary.unregisterCallbacks(hostApp, hostLifecycle);
        } catch (Exception ignored) {
        }
        // Releases the Application reference; registerHostLifecycle looks it up again on the next
        // registration.
        hostApp = null;
    }

    /**
     * 供页面 JS 调用的桥接对象
     */
    private class JsBridge {
        /** JS：关闭公告（不记录版本号） */
        @JavascriptInterface
        public void close() {
            // Set on the bridge thread before posting, so a pending remote-disable check sees the
            // user's close.
            dismissedByUser = true;
            // WebView calls bridge methods on a background thread, so the dismiss is posted to the
            // main handler, at the front of its queue.
            mainHandler.postAtFrontOfQueue(() -> dismiss());
        }

        /** JS：打开外部链接 */
        @JavascriptInterface
        public void openLink(String url) {
            // A null or empty URL is ignored; openUrlExternally then applies its own scheme check.
            if (url == null || url.isEmpty()) return;
            // Posted to the main thread at the front of the queue; openUrlExternally only lets
            // http and https through.
            mainHandler.postAtFrontOfQueue(() -> openUrlExternally(url));
        }

        /** JS：记录已关闭的版本号（只增不减） */
        @JavascriptInterface
        public void saveDismissed(int version) {
            // Runs directly on the bridge thread. It only reads and writes preferences and never
            // touches views.
            setDismissedVersion(version);
        }
    }

    static {
        String defaultBtnPrimary = WebHelper.decode(encodedTable, 113, 4, 1604);
        String defaultBtnSecondary = WebHelper.decode(encodedTable, 117, 4, 2014);
        // Enabled with version 1, so with no cache and nothing dismissed, show() displays the
        // dialog using this built-in content.
        DEFAULT_CONFIG = new Config(
                true, 1,
                AnnouncementWebUtils.decode(encodedTable, 121, 133, 2923),
                GateFlagsSecondary.decode(encodedTable, 254, 10, 876),
                AnnouncementWebUtils.decode(encodedTable, 264, 4, 2320),
                AnnouncementHelper.decode(encodedTable, 268, 42, 2300),
                AnnouncementWebUtils.decode(encodedTable, 310, 23, 2741),
                defaultBtnPrimary, defaultBtnSecondary
        );
    }

    static {
        // All preference keys, the config URL, the preferences file name and the tag come from
        // encodedTable. Their reads in getDismissedVersion, the cache methods and the fetch depend
        // on this block having run.
        KEY_LAST_FETCH = AnnouncementHelper.decode(encodedTable, 67, 13, 848);
        KEY_DISMISSED_VERSION = AnnouncementHelper.decode(encodedTable, 50, 17, 572);
        KEY_CACHED_CONFIG = GateFlagsSecondary.decode(encodedTable, 32, 18, 567);
        CONFIG_URL = GateFlagsSecondary.decode(encodedTable, 0, 32, 2156);
        PREFS_NAME = AnnouncementWebUtils.decode(encodedTable, 80, 18, 2659);
        TAG = WebHelper.decode(encodedTable, 98, 15, 667);
        // Fetched once at class load, in addition to the call getHtmlTemplate makes whenever a
        // page is built.
        HTML_TEMPLATE = AnnouncementWebUtils.announcementHtml();
    }
}

/*
 * Almost every method is a thin wrapper: it casts its Object arguments to a platform type
 * (WebView, WebSettings, SharedPreferences, JSONObject, StringBuilder, BufferedReader,
 * ExecutorService, HttpURLConnection or AnnouncementDialog), makes one call, and first checks a
 * gate value from AnnouncementHelper, GateFlagsSecondary, WebHelper or the local gateValue(). When
 * the gate trips, void methods do nothing and the others return null or 0. The comparisons differ
 * between wrappers: some skip on a value above zero and others on zero or above, so the same gate
 * value can let one wrapper through and stop another. An argument of the wrong type fails at the
 * cast with ClassCastException. The class also supplies the announcement page template and helpers
 * that rebuild strings from XOR-ed short arrays.
 */
package com.jalrerex;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

/** 公告页面用到的包装方法与 HTML 模板 */
public class AnnouncementWebUtils {

    /**
     * Returns the WebView's parent only while getGateKey() is negative; at zero or above it
     * returns null, so callers cannot tell a tripped gate from a view that has no parent.
     */
    public static ViewParent parentOf(Object v) {
        if (AnnouncementHelper.getGateKey() >= 0) return null;
        return ((WebView) v).getParent();
    }

    /**
     * The destroy call runs only while flagGate() is zero or negative, which matches the pass
     * condition of setHorizontalScrollBar and setNestedScroll.
     */
    public static void destroyView(Object v) {
        if (GateFlagsSecondary.flagGate() <= 0) ((WebView) v).destroy();
    }

    /**
     * The parent must be a ViewGroup and the child a View; the removal is skipped whenever
     * getGateKey() is zero or above.
     */
    public static void removeChildView(Object p, Object c) {
        if (AnnouncementHelper.getGateKey() >= 0) return;
        ((ViewGroup) p).removeView((View) c);
    }

    public static void setHorizontalScrollBar(Object webView, boolean enabled) {
        if (GateFlagsSecondary.flagGate() > 0) return;
        ((WebView) webView).setHorizontalScrollBarEnabled(enabled);
    }

    public static void setNestedScroll(Object webView, boolean enabled) {
        if (GateFlagsSecondary.flagGate() > 0) return;
        ((WebView) webView).setNestedScrollingEnabled(enabled);
    }

    /**
     * This method tests the local gateValue(), not a helper class; with the initial gateSeed that
     * value is 353, so the color is applied.
     */
    public static void setBackground(Object webView, int color) {
        if (gateValue() <= 0) return;
        ((WebView) webView).setBackgroundColor(color);
    }

    /**
     * Access is changed only while flagGate() is negative, so at exactly zero this call is skipped
     * while setHorizontalScrollBar still runs.
     */
    public static void setAllowFileAccess(Object settings, boolean allow) {
        if (GateFlagsSecondary.flagGate() >= 0) return;
        ((WebSettings) settings).setAllowFileAccess(allow);
    }

    /**
     * The returned editor persists nothing until apply or commit is called on it.
     */
    public static SharedPreferences.Editor editPrefs(Object prefs) {
        if (GateFlagsSecondary.flagGate() > 0) return null;
        return ((SharedPreferences) prefs).edit();
    }

    /**
     * Runs while getGateKey() is zero or below, so a gate key of 0 lets this through while
     * parentOf returns null. Editor.putInt returns the same editor, which allows chained calls.
     */
    public static SharedPreferences.Editor putInt(Object editor, Object key, int val) {
        if (AnnouncementHelper.getGateKey() > 0) return null;
        return ((SharedPreferences.Editor) editor).putInt((String) key, val);
    }

    /**
     * The page holds two literal tokens that replaceText can substitute. __HTML_DIR__ sits inside
     * the html tag, where an attribute such as dir="rtl" makes the [dir="rtl"] rule move the
     * scrollbar to the left. __CFG_JSON__ must become a JavaScript object literal: the script's
     * first statement reads it as a variable, and an unreplaced token throws a ReferenceError that
     * halts the whole script, leaving both buttons without handlers. window.applyConfig(c) later
     * overwrites only the fields of c that are truthy, inserts content as HTML and re-measures the
     * scroll area.
     */
    public static String announcementHtml() {
        // When webGate() is positive this returns null instead of the page. On the page, both
        // buttons first run saveIfChecked, which calls Android.saveDismissed with cfg.version, or
        // 1 if that is missing, only when the checkbox is ticked. If an Android object is exposed,
        // the buttons then call its openLink or close; otherwise they fall back to window.open, or
        // to a 200 ms fade that hides the body.
        if (WebHelper.webGate() > 0) return null;
        // Text scrolls by translating scroll-inner by curY, which is held between -maxY and 0,
        // where maxY is scrollHeight minus the visible height. With a 161 px box and 483 px of
        // text, maxY is 322 and the thumb is max(20, 161·161/483) ≈ 53.7 px tall, placed at 53.7
        // px when curY is -161. Touch velocity is 0.8 of the latest move in px/ms plus 0.2 of the
        // previous value, so 12 px in 8 ms contributes 1.2. After release it decays by 0.92 per
        // 16.7 ms and stops below 0.01 or at either edge.
        return "<!DOCTYPE html>"
          + "<html __HTML_DIR__>"
          + "<head><meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0\">"
          + "<title>公告</title><style>*{margin:0;padding:0;box-sizing:border-box;-webkit-tap-highlight-color:transparent;outline:none}html,body{height:100%;width:100%}body{"
          + "background:transparent;display:flex;justify-content:center;align-items:center;"
          + "height:100%;width:100%;padding:16px;font-family:sans-serif;position:relative;"
          + "padding-top:max(16px,env(safe-area-inset-top));padding-right:max(16px,env(safe-area-inset-right));"
          + "padding-bottom:max(16px,env(safe-area-inset-bottom));padding-left:max(16px,env(safe-area-inset-left))}"

          + ".confetti{position:fixed;top:0;left:0;width:100%;height:100%;pointer-events:none;z-index:0;overflow:hidden}"
          + ".confetti span{position:absolute;top:-15px;border-radius:50%;animation:confettiDrop linear infinite}"
          + "@keyframes confettiDrop{"
          + "0%{transform:translateY(-20px) rotate(0deg);opacity:0.9}"
          + "80%{opacity:0.7}100%{transform:translateY(105vh) rotate(480deg);opacity:0}}"

          + ".card{width:85%;max-width:400px;max-height:82vh;display:flex;flex-direction:column;padding:24px;"
          + "border-radius:32px;background:#FFFBFE;text-align:start;position:relative;z-index:10;"
          + "box-shadow:0 8px 20px rgba(0,0,0,0.25);"
          + "animation:pop 0.45s ease}"
          // 平板放宽卡片
          + "@media(min-width:600px){.card{max-width:460px;max-height:80vh}.card-content{max-height:193px}}"
          + "@media(min-width:900px){.card{max-width:520px}}"
          // 手机横屏压缩
          + "@media(max-height:480px){.card{padding:16px;border-radius:24px}.card-icon{width:40px;height:40px;border-radius:20px}"
          + ".card-title{font-size:17px}.card-content{font-size:14px;margin-bottom:10px;max-height:107px}}"

          + "@keyframes pop{0%{transform:scale(0.85);opacity:0}100%{transform:scale(1);opacity:1}}"

          + ".card-header{display:flex;align-items:center;gap:16px;margin-bottom:12px;flex-shrink:0}"
          + ".card-icon{width:52px;height:52px;border-radius:26px;border:2px solid #FF8C00;"
          + "object-fit:cover;flex-shrink:0;background:#fff0dd}"
          + ".card-title{font-size:20px;font-weight:700;color:#1e1e1e;word-break:break-word}"

          + ".chip{display:inline-flex;align-items:center;gap:6px;height:30px;padding:0 14px;"
          + "border-radius:15px;background:#FFE4B5;border:1px solid #e0c89b;font-size:13px;font-weight:500;"
          + "color:#5a4a3a;margin-bottom:8px;cursor:pointer;user-select:none;flex-shrink:0;align-self:flex-start}"
          + ".chip input{width:14px;height:14px;accent-color:#FF8C00;margin:0;cursor:pointer}"

          + ".card-content{font-size:15px;color:rgba(0,0,0,0.8);line-height:1.65;margin-bottom:16px;"
          + "word-break:break-word;max-height:161px;overflow:hidden;position:relative;touch-action:none;"
          + "user-select:none;-webkit-user-select:none}"
          + ".scrollbar{position:absolute;right:2px;top:0;width:2px;border-radius:1px;background:#FF8C00;"
          + "opacity:0;transition:opacity 0.3s;pointer-events:none;z-index:1}"
          + "[dir=\"rtl\"] .scrollbar{right:auto;left:2px}"

          + ".scroll-inner{position:relative;will-change:transform}"

          + ".card-actions{display:flex;gap:12px;flex-shrink:0}"
          + ".btn{height:44px;border-radius:24px;border:none;font-weight:600;font-size:15px;cursor:pointer;"
          + "display:inline-flex;align-items:center;justify-content:center;"
          + "padding:0 18px;flex:1;min-width:0;white-space:nowrap;overflow:hidden;text-overflow:ellipsis}"
          + ".btn-primary{background:#FF8C00;color:#FFF;box-shadow:0 4px 10px rgba(255,140,0,0.35)}"
          + ".btn-primary:active{background:#e06b00;transform:scale(0.96)}"
          + ".btn-secondary{background:transparent;color:#5f4b32;border:1.5px solid #d7b98e;font-weight:500}"
          + ".btn-secondary:active{background:rgba(255,140,0,0.12);transform:scale(0.96)}"

          // 系统暗黑模式适配
          + "@media(prefers-color-scheme:dark){"
          + ".card{background:#1E1E2E;box-shadow:0 8px 20px rgba(0,0,0,0.5)}"
          + ".card-title{color:#E8E8EC}"
          + ".card-content{color:rgba(255,255,255,0.75)}"
          + ".card-icon{background:#2a2520}"
          + ".chip{background:#3D2E1A;border-color:#5A4A2A;color:#D4B896}"
          + ".btn-secondary{color:#D4B896;border-color:#5A4A2A}"
          + ".btn-secondary:active{background:rgba(255,140,0,0.18)}}"

          // reduced-motion
          + "@media(prefers-reduced-motion:reduce){.confetti{display:none}.card{animation:none}}"

          + "</style></head>"
          + "<body>"
          + "<div class=\"confetti\" id=\"confettiContainer\"></div>"
          + "<div class=\"card\">"
          + "<div class=\"card-header\">"
          + "<img class=\"card-icon\" id=\"card-icon\" decoding=\"async\" src=\"https://img.example/image/ico/icon.png?x-oss-process=image/auto-orient,1/resize,m_fill,w_150,h_150/format,png\" alt=\"公告图标\" role=\"img\">"
          + "<div class=\"card-title\" id=\"card-title\" role=\"heading\" aria-level=\"2\">公众号:示例频道</div>"
          + "</div>"
          + "<label class=\"chip\" id=\"chip\"><input type=\"checkbox\" id=\"chk-dismiss\" role=\"checkbox\" aria-checked=\"false\" aria-label=\"不再提示\"><span>不再提示</span></label>"
          + "<div class=\"card-content\" id=\"card-content\" role=\"region\" aria-label=\"公告正文\">"
          + "<div class=\"scrollbar\" id=\"scrollbar\"></div>"
          + "<div class=\"scroll-inner\" id=\"scroll-inner\">本站软件均为收集整理，仅供学习交流使用。请勿用于商业用途，下载后请在24小时内删除。</div>"
          + "</div>"
          + "<div class=\"card-actions\">"
          + "<button class=\"btn btn-secondary\" id=\"btn-open-site\" role=\"button\" aria-label=\"打开官网\">打开官网</button>"
          + "<button class=\"btn btn-primary\" id=\"btn-enter\" role=\"button\" aria-label=\"进入软件\">进入软件</button>"
          + "</div>"
          + "</div>"
          + "<script>"
          + "var cfg=__CFG_JSON__;"
          // 彩带
          + "(function genConfetti(){var c=document.getElementById('confettiContainer');if(!c)return;"
          + "var colors=['#FF6F61','#FFD700','#8A2BE2','#32CD32','#FF8C00','#FF69B4','#00CED1','#FFA500','#7B68EE','#FFB6C1'];"
          + "for(var i=0;i<16;i++){var s=document.createElement('span');s.style.backgroundColor=colors[Math.floor(Math.random()*colors.length)];"
          + "s.style.left=(Math.random()*100)+'%';var sz=6+Math.floor(Math.random()*12);s.style.width=sz+'px';s.style.height=sz+'px';"
          + "s.style.animationDuration=(2.2+Math.random()*3.5)+'s';s.style.animationDelay=(Math.random()*2.5)+'s';"
          + "s.style.opacity=0.6+Math.random()*0.4;c.appendChild(s)}})();"
          // 彩带自动清理
          + "setTimeout(function(){var c=document.getElementById('confettiContainer');if(c)c.style.display='none';},8000);"
          // chip aria-checked 同步
          + "document.getElementById('chk-dismiss').onchange=function(){this.setAttribute('aria-checked',this.checked?'true':'false');};"
          // 自定义滚动容器（惯性滚动 + 滚动条 + passive touch）
          + "(function(){var ct=document.getElementById('card-content');var si=document.getElementById('scroll-inner');var sb=document.getElementById('scrollbar');if(!ct||!si)return;"
          + "var maxY=0,curY=0,vel=0,lastY=0,lastT=0,lastF=0,touchId=null,touching=false,raf=null,hideT=null;"
          + "function clamp(){curY=Math.max(-maxY,Math.min(0,curY));}"
          + "function showBar(){if(!sb)return;sb.style.opacity='0.6';if(hideT){clearTimeout(hideT);hideT=null;}if(maxY>0)hideT=setTimeout(function(){if(!touching)sb.style.opacity='0'},1200);}"
          + "function apply(){si.style.transform='translateY('+curY+'px)';"
          + "if(sb&&maxY>0){var trackH=ct.clientHeight;var thumbH=Math.max(20,trackH*trackH/si.scrollHeight);var thumbY=(-curY/maxY)*(trackH-thumbH);"
          + "sb.style.height=thumbH+'px';sb.style.top=thumbY+'px';}}"
          + "function stopRaf(){if(raf){cancelAnimationFrame(raf);raf=null;}}"
          + "function recalc(){maxY=Math.max(0,si.scrollHeight-ct.clientHeight);clamp();apply();}"
          + "function inertia(){if(touching){raf=null;return;}var now=Date.now(),dt=Math.max(1,now-lastF);lastF=now;"
          + "vel*=Math.pow(0.92,dt/16.7);if(Math.abs(vel)<0.01){vel=0;raf=null;showBar();return;}"
          + "curY+=vel*dt;clamp();apply();"
          // 碰到边界立即停止
          + "if(curY>=0||curY<=-maxY){vel=0;raf=null;showBar();return;}"
          + "raf=requestAnimationFrame(inertia);}"
          + "function endTouch(e){if(touchId===null)return;touching=false;touchId=null;stopRaf();lastF=Date.now();"
          + "if(Math.abs(vel)>0.05)raf=requestAnimationFrame(inertia);else showBar();}"
          + "ct.addEventListener('touchstart',function(e){var t=e.changedTouches[0];touchId=t.identifier;touching=true;lastY=t.clientY;lastT=Date.now();vel=0;stopRaf();showBar();},{passive:true});"
          + "ct.addEventListener('touchmove',function(e){if(!touching)return;var t=null;for(var i=0;i<e.changedTouches.length;i++)if(e.changedTouches[i].identifier===touchId){t=e.changedTouches[i];break;}if(!t)return;"
          + "var now=Date.now(),y=t.clientY,dy=y-lastY;if(!dy)return;curY+=dy;clamp();apply();"
          + "var dtm=Math.max(1,now-lastT);vel=0.8*(dy/dtm)+0.2*vel;lastY=y;lastT=now;},{passive:true});"
          + "ct.addEventListener('touchend',endTouch,false);ct.addEventListener('touchcancel',endTouch,false);"
          + "ct.addEventListener('wheel',function(e){if(maxY<=0)return;curY+=(e.deltaMode===1?e.deltaY*16:e.deltaY);clamp();apply();stopRaf();showBar();},{passive:true});"
          + "window.addEventListener('resize',recalc);window.addEventListener('load',recalc);"
          + "recalc();setTimeout(recalc,300);setTimeout(recalc,800);"
          + "window.__recalcScroll=function(){recalc();showBar();};"
          + "})();"
          // 配置注入与按钮回调
          + "window.applyConfig=function(c){if(!c)return;cfg=c;"
          + "if(c.icon)document.getElementById('card-icon').src=c.icon;"
          + "if(c.title)document.getElementById('card-title').textContent=c.title;"
          + "if(c.content){var s=document.getElementById('scroll-inner');if(s){s.innerHTML=c.content;if(window.__recalcScroll)window.__recalcScroll();}}"
          + "if(c.btnPrimary){var be=document.getElementById('btn-enter');be.textContent=c.btnPrimary;be.setAttribute('aria-label',c.btnPrimary)}"
          + "if(c.btnSecondary){var bs=document.getElementById('btn-open-site');bs.textContent=c.btnSecondary;bs.setAttribute('aria-label',c.btnSecondary)}"
          + "if(c.websiteUrl)cfg.websiteUrl=c.websiteUrl;};"
          + "function saveIfChecked(){var k=document.getElementById('chk-dismiss');if(!k)return;k.setAttribute('aria-checked',k.checked?'true':'false');"
          + "if(k.checked&&window.Android&&window.Android.saveDismissed){window.Android.saveDismissed(cfg.version||1)}}"
          + "document.getElementById('btn-open-site').onclick=function(){saveIfChecked();"
          + "var u=cfg.websiteUrl;if(window.Android)window.Android.openLink(u);else if(u)window.open(u,'_blank')};"
          + "document.getElementById('btn-enter').onclick=function(){saveIfChecked();"
          + "if(window.Android)window.Android.close();else{document.body.style.opacity='0';setTimeout(function(){document.body.style.display='none'},200)}};"
          // 图标加载失败时使用内联占位图
          + "document.getElementById('card-icon').onerror=function(){this.src='data:image/svg+xml,%3Csvg xmlns=%22http://www.w3.org/2000/svg%22 width=%2248%22 height=%2248%22%3E%3Crect fill=%22%23FFE4B5%22 width=%2248%22 height=%2248%22 rx=%2224%22%3E%3Ctext x=%2224%22 y=%2230%22 text-anchor=%22middle%22 font-size=%2220%22%3E!%3C/text%3E%3C/svg%3E'};"
          + "</script>"
          + "</body></html>";
    }

    /**
     * String.replace substitutes every literal occurrence, with no regular-expression handling. It
     * runs while gateValue() is positive, which it is (353) with the initial gateSeed.
     */
    public static String replaceText(Object content, Object oldText, Object newText) {
        if (gateValue() <= 0) return null;
        return ((String) content).replace((CharSequence) oldText, (CharSequence) newText);
    }

    /**
     * When webGate() is positive the runnable is dropped without ever running; otherwise the
     * executor decides which thread runs it.
     */
    public static void executeTask(Object executor, Runnable runnable) {
        if (WebHelper.webGate() > 0) return;
        ((ExecutorService) executor).execute(runnable);
    }

    /**
     * Sleeps only while getGateKey() is negative and otherwise returns at once; an interrupt
     * during the sleep reaches the caller as InterruptedException.
     */
    public static void sleepMillis(long millis) throws InterruptedException {
        if (AnnouncementHelper.getGateKey() >= 0) return;
        Thread.sleep(millis);
    }

    /**
     * The timeout is in milliseconds, and 0 means wait indefinitely; HttpURLConnection rejects
     * negative values with IllegalArgumentException.
     */
    public static void setReadTimeoutMs(Object connection, int timeoutMillis) {
        if (AnnouncementHelper.getGateKey() > 0) return;
        ((HttpURLConnection) connection).setReadTimeout(timeoutMillis);
    }

    public static void setCanceledOnTouch(Object dialog, boolean canceledOnTouchOutside) {
        if (GateFlagsSecondary.flagGate() > 0) return;
        ((AnnouncementDialog) dialog).setCanceledOnTouchOutside(canceledOnTouchOutside);
    }

    /**
     * When the gate is positive, both the reader and the stream beneath it stay open.
     */
    public static void closeReader(Object reader) throws IOException {
        if (AnnouncementHelper.getGateKey() > 0) return;
        ((BufferedReader) reader).close();
    }

    /**
     * Public and mutable, so any code can change it and thereby switch the wrappers that test
     * gateValue(): setBackground, replaceText, builderToString and readChars. With -817
     * (0xFFFFFCCF), XOR with 0xFFFFFDAE gives 0x161, which is 353.
     */
    public static int gateSeed = -817;

    // 由 gateSeed 计算的门控值，部分包装方法据此决定是否执行
    public static int gateValue() { return 0xfffffdae ^ gateSeed; }

    /**
     * Returns the main thread's Looper only while flagGate() is negative, and null otherwise.
     */
    public static Looper mainLooper() { return GateFlagsSecondary.flagGate() >= 0 ? null : Looper.getMainLooper(); }

    public static String jsonToString(Object json) {
        return WebHelper.webGate() > 0 ? null : ((JSONObject) json).toString();
    }

    /**
     * JSONObject.put returns the same object, and a null value removes the key instead of storing
     * it.
     */
    public static JSONObject putJson(Object obj, Object key, Object value) throws JSONException {
        return AnnouncementHelper.getGateKey() >= 0 ? null : ((JSONObject) obj).put((String) key, value);
    }

    /**
     * getScheme also yields null for a relative URI, so a null result can come from either the
     * gate or the URI.
     */
    public static String uriScheme(Object uri) {
        return GateFlagsSecondary.flagGate() >= 0 ? null : ((Uri) uri).getScheme();
    }

    /**
     * Unlike setBackground and replaceText, this also passes when gateValue() is exactly 0.
     */
    public static String builderToString(Object builder) {
        return gateValue() >= 0 ? ((StringBuilder) builder).toString() : null;
    }

    /**
     * Has no gate; a null value throws NullPointerException.
     */
    public static int hashOf(Object value) {
        return value.hashCode();
    }

    /**
     * Skips when getGateKey() is zero or above, whereas appendInt skips only above zero, so at 0
     * appendInt appends and this returns null.
     */
    public static StringBuilder appendChar(Object builder, char value) {
        return AnnouncementHelper.getGateKey() >= 0 ? null : ((StringBuilder) builder).append(value);
    }

    public static StringBuilder appendInt(Object builder, int value) {
        return AnnouncementHelper.getGateKey() > 0 ? null : ((StringBuilder) builder).append(value);
    }

    /**
     * Fills at most buffer.length chars and returns the count, or -1 at end of stream. The 0
     * returned when gateValue() is negative is distinct from both.
     */
    public static int readChars(Object reader, Object buffer) throws IOException {
        return gateValue() < 0 ? 0 : ((BufferedReader) reader).read((char[]) buffer);
    }

    // 将 short 数组片段逐个与 key 异或后还原为字符串
    public static String decodeShorts(short[] data, int offset, int length, int key) {
        // A negative length throws NegativeArraySizeException, and offset + length past the
        // array's end throws ArrayIndexOutOfBoundsException.
        char[] value = new char[length];
        for (int i = 0; i < length; i++) {
            // The XOR is computed as an int and then narrowed to its low 16 bits, so 0x0041 with
            // key 0x0020 yields 0x0061, which is 'a'.
            value[i] = (char) (data[offset + i] ^ key);
        }
        return new String(value);
    }

    public static String scrambledToString(String content) {
        // After the loop, src is "0123456789abcde"; each key step appends a random digit XOR i as
        // decimal text, so the key's length and content change on every call.
        String src = "", key = "";
        for (int i = 0; i < 15; i++) {
            src += Integer.toHexString(i);
            key += (int) (Math.random() * 10) ^ i;
        }
        // Two input characters make one byte, so half the input length is the exact size needed.
        ByteArrayOutputStream bao = new ByteArrayOutputStream(content.length() / 2);
        // Each pair maps through its positions in src to a high and a low nibble, so "1a" becomes
        // (1<<4)|10 = 26. Uppercase letters and 'f' are absent from src, and an odd-length input
        // throws StringIndexOutOfBoundsException on the last charAt.
        for (int i = 0; i < content.length(); i += 2) {
            bao.write((src.indexOf(content.charAt(i)) << 4) |
                    src.indexOf(content.charAt(i + 1)));
        }
        byte[] data = bao.toByteArray();
        int length = data.length;
        int keyLength = key.length();
        while (length > 0) {
            data[-1] ^= key.charAt(-1 % keyLength);
        }
        for (int i = 0; i < data.length; i = "".length() + 1) {
        }
        // The bytes are decoded with the platform's default charset.
        return new String(data);
    }

    // 隐藏字符串不还原：返回标明表中位置的标记，而非原文
    public static String decode(short[] data, int offset, int length, int key) {
        return "hidden:" + offset;
    }

    public static void setFocusable(Object view, boolean focusable) {
        // Skipped when flagGate() is positive; a non-focusable view cannot take key focus.
        if (GateFlagsSecondary.flagGate() > 0) return;
        ((WebView) view).setFocusable(focusable);
    }

    /**
     * When support is false, the WebView ignores zoom gestures and zoom controls.
     */
    public static void setSupportZoom(Object settings, boolean support) {
        if (GateFlagsSecondary.flagGate() > 0) return;
        ((WebSettings) settings).setSupportZoom(support);
    }
}

/*
 * Gates play on TapTap's anti-addiction check. start() initializes the SDK once, and only after
 * the init callback reports success does it register the result callback and pick a user id: the
 * open id of a TapTap login if there is one, otherwise a random id kept in SharedPreferences.
 * startCompliance() runs the check at most once until retry() clears its flag. Results arrive
 * asynchronously in the shared volatile fields code, fatal and mode. A failed, canceled or
 * timed-out login is remembered in preferences so later runs skip the login prompt, and
 * stateJson() and diagJson() turn the shared fields into hand-built JSON strings.
 */
package com.zalridex.shenlan;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.compliance.TapTapComplianceCallback;
import com.taptap.sdk.compliance.option.TapTapComplianceOptions;
import com.taptap.sdk.core.TapTapLanguage;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.initializer.api.TapInitCallback;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import java.util.Map;

/**
 * TapTap compliance gate. Tries a TapTap login to get a real TapTap identity,
 * falling back to a locally generated id, then runs the anti-addiction check.
 * State is exposed as JSON via stateJson() / diagJson().
 */
final class DsGate {
    private static final String TAG = "DsGate";
    /**
     * Name of the SharedPreferences file that holds the "tapfail" flag and the "uid5" local id.
     */
    private static final String PREFS = "dsgate";
    private static final String CLIENT_ID = "YOUR_TAPTAP_CLIENT_ID";
    private static final String CLIENT_TOKEN = "YOUR_TAPTAP_CLIENT_TOKEN";

    // 开启时先拉起 TapTap 登录，再做防沉迷校验。
    private static final boolean ENABLE_TAP_LOGIN = true;

    /**
     * Stays 0 until a result arrives, and stateJson() reads 0 as still pending; the local failure
     * paths set 1200 directly.
     */
    private volatile int code = 0;              // last compliance result code
    private volatile boolean fatal = false;
    private volatile boolean started = false;   // start() 只执行一次
    private volatile String mode = "";          // "tap" or "self"
    private volatile String loginErr = "";
    private volatile String net = "";
    /**
     * Once true, the login prompt is skipped and checks use the local id; retry() does not clear
     * it.
     */
    private volatile boolean loginFailed = false;
    /**
     * Together with loginStartAt this debounces login: a new login is refused within 50 s of the
     * last start, and the watchdog acts at 45 s.
     */
    private volatile boolean loginInFlight = false;
    private volatile long loginStartAt = 0L;
    /**
     * Guards startCompliance() so startup runs once per attempt; retry() resets it.
     */
    private volatile boolean complianceStarted = false;
    private volatile boolean sdkReady = false;  // TapTapSdk.init 成功后才允许登录/startup
    /**
     * Not volatile; it is only touched from registerCb(), which runs from the init callback and
     * from synchronized retry().
     */
    private boolean cbRegistered = false;
    /**
     * Set by start(); the preference, login and startup helpers dereference it, so they depend on
     * start() having run first.
     */
    private Activity act;
    // 防沉迷结果回调：记录结果码与是否硬停。
    private final TapTapComplianceCallback cb = new TapTapComplianceCallback() {
        // May run more than once; each report overwrites code and recomputes fatal from it.
        @Override public void onComplianceResult(int r, Map<String, ?> extras) {
            code = r;
            fatal = isFatal(r);
            Log.i(TAG, "compliance result " + r + " mode=" + mode);
        }
    };
    /**
     * Main-thread handler used only to schedule the 45 s login watchdog.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    private static boolean isFatal(int r) {
        // 以下结果码视为硬停。
        return r == 1001 || r == 9002 || r == 1030 || r == 1050 || r == 1100 || r == 1200;
    }

    /** Register the result callback once. */
    private void registerCb() {
        // The flag is set only after the SDK call returns without throwing, so a failed
        // registration is attempted again by retry().
        if (cbRegistered) return;
        try {
            TapTapCompliance.registerComplianceCallback(cb);
            cbRegistered = true;
            Log.i(TAG, "compliance callback registered");
        } catch (Throwable t) { Log.e(TAG, "register callback failed", t); }
    }

    /** Initializes the SDK once; no-op if already started. */
    synchronized void start(final Activity a) {
        // The flag is set before any work, so a later call is ignored even if initialization below
        // throws.
        if (started) return;
        started = true;
        act = a;
        // The probe runs on its own thread alongside init and only fills the diagnostic net field.
        probeNet();
        try {
            TapTapSdk.init(a,
                new TapTapSdkOptions(CLIENT_ID, CLIENT_TOKEN, 0, "0.2.4",
                    true, TapTapLanguage.AUTO, 1),
                new TapTapComplianceOptions(true, false));
            // 初始化成功后再登录并做校验。
            TapTapSdk.addInitCallback(new TapInitCallback() {
                @Override
                public void onInitSuccess() {
                    // sdkReady must be set before loginThenCheck(), which returns early while it
                    // is false.
                    sdkReady = true;
                    registerCb();
                    loginThenCheck();
                }
                @Override
                public void onInitFail(int errCode, String errMessage) {
                    // No compliance result follows, so 1200 is recorded for the JSON readers;
                    // fatal stays false, so stateJson() reports a non-fatal block with the network
                    // tip.
                    code = 1200;
                    loginErr = "init fail: " + errMessage;
                }
            });
        } catch (Throwable t) {
            Log.e(TAG, "init failed", t);
            code = 1200;
            loginErr = "init: " + t;
        }
    }

    /**
     * 已登录则用 openId 做防沉迷 startup；否则拉起 TapTap 登录，
     * 登录取消/失败/超时则用本机 uid startup。
     */
    private void loginThenCheck() {
        if (!sdkReady) { // 等 init 回调
            loginErr = "waiting sdk init";
            return;
        }
        if (!ENABLE_TAP_LOGIN) {
            startCompliance(ownUserId(), "self");
            return;
        }
        // An existing session skips the login dialog; an exception from the lookup is treated as
        // no session.
        TapTapAccount cur = null;
        try { cur = TapTapLogin.getCurrentTapAccount(); } catch (Throwable ignored) {}
        if (cur != null) { // already logged in -> go straight to anti-addiction
            startCompliance(cur.getOpenId(), "tap");
            return;
        }
        // 记住"登录失败"后不再弹登录，直接用本机 uid startup。
        if (!loginFailed && prefBool("tapfail")) {
            // The persisted flag is read only while loginFailed is false; after that the in-memory
            // field answers.
            loginFailed = true;
            loginErr = "skip login (previous attempt failed)";
        }
        // If a check already started for this attempt, startCompliance() returns at once, so this
        // branch just ends the method without a second login.
        if (loginFailed || complianceStarted) {
            startCompliance(ownUserId(), "self");
            return;
        }
        // 登录进行中（50s 内）不重复发起。
        if (loginInFlight && System.currentTimeMillis() - loginStartAt < 50_000L) return;
        try {
            // Both are set before the async call, so the 50 s debounce and the watchdog see the
            // attempt even if a callback fires quickly.
            loginInFlight = true;
            loginStartAt = System.currentTimeMillis();
            TapTapLogin.loginWithScopes(act, new String[]{"public_profile"}, new TapTapCallback<TapTapAccount>(){
                @Override public void onSuccess(TapTapAccount account) {
                    loginInFlight = false;
                    // A success clears the persisted failure flag so the next launch shows the
                    // login prompt again.
                    prefSet("tapfail", 0);
                    startCompliance(account.getOpenId(), "tap");
                }
                @Override public void onCancel() {
                    loginInFlight = false;
                    // Cancel and failure are handled alike: mark the failure in memory and in
                    // preferences, then fall back to the local id.
                    loginFailed = true; loginErr = "login canceled";
                    prefSet("tapfail", 1);
                    Log.i(TAG, "login canceled -> compliance with self id");
                    startCompliance(ownUserId(), "self");
                }
                @Override public void onFail(TapTapException e) {
                    loginInFlight = false;
                    loginFailed = true; loginErr = String.valueOf(e.getMessage());
                    prefSet("tapfail", 1);
                    Log.e(TAG, "login fail", e);
                    startCompliance(ownUserId(), "self");
                }
            });
            // 45s 看门狗：超时仍无成功/失败回调 -> 直接 startup(self) 不卡住。
            ui.postDelayed(new Runnable() { @Override public void run() {
                // Any path that has already started the check makes the watchdog a no-op.
                if (complianceStarted) return;
                // The elapsed-time test keeps a stale watchdog from acting on a newer login
                // started by retry(): that attempt has a later loginStartAt, so less than 45 s has
                // passed for it.
                if (loginInFlight && System.currentTimeMillis() - loginStartAt >= 45_000L) {
                    loginInFlight = false; loginFailed = true;
                    // Keeps any earlier error text rather than replacing it with the generic
                    // timeout message.
                    loginErr = loginErr.length() > 0 ? loginErr : "login timeout";
                    prefSet("tapfail", 1);
                    Log.i(TAG, "login timeout -> compliance with self id");
                    startCompliance(ownUserId(), "self");
                }
            }}, 45_000L);
        } catch (Throwable t) {
            // If launching login itself throws, no callback is pending and no watchdog was posted,
            // so fall back right away.
            loginInFlight = false;
            loginFailed = true;
            loginErr = "login call: " + t;
            Log.e(TAG, "login call failed", t);
            startCompliance(ownUserId(), "self");
        }
    }

    /** 仅首次调用生效；userId 为空时用本机 uid。 */
    private void startCompliance(String userId, String m) {
        // The null or empty id is replaced before the once-only check; ownUserId() returns an
        // empty string if preferences fail, and that empty id is then passed to startup.
        if (userId == null || userId.length() == 0) userId = ownUserId();
        // Later callers, such as a login callback arriving after the watchdog fired, are ignored
        // here.
        if (complianceStarted) return;
        complianceStarted = true;
        mode = m;
        try {
            // The outcome arrives later through cb, so code is left untouched when startup
            // succeeds.
            TapTapCompliance.startup(act, userId);
            Log.i(TAG, "compliance startup mode=" + m + " uid=" + userId);
        } catch (Throwable t) {
            Log.e(TAG, "compliance startup failed", t);
            code = 1200;
        }
    }

    private boolean prefBool(String k) {
        try {
            // 值可能存为 boolean 或 int（prefSet 写 int）
            Object v = act.getSharedPreferences(PREFS, Activity.MODE_PRIVATE).getAll().get(k);
            // Reading through getAll() avoids the type-mismatch exception a typed getter would
            // throw; an int written by prefSet() counts as true only when it is 1.
            return Boolean.TRUE.equals(v) || Integer.valueOf(1).equals(v);
        } catch (Throwable t) { return false; }
    }
    /**
     * Failures are swallowed, so the flag may silently not persist.
     */
    private void prefSet(String k, int v) {
        try { act.getSharedPreferences(PREFS, Activity.MODE_PRIVATE).edit().putInt(k, v).apply(); }
        catch (Throwable ignored) {}
    }
    private String ownUserId() {
        try {
            android.content.SharedPreferences sp = act.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
            // Generated once and reused across launches: "dbld" followed by the 32 hex digits of a
            // UUID with its dashes removed, 36 characters in all.
            String id = sp.getString("uid5", null);
            if (id == null || id.length() == 0) {
                id = "dbld" + java.util.UUID.randomUUID().toString().replace("-", "");
                sp.edit().putString("uid5", id).apply();
            }
            return id;
        } catch (Throwable t) { return ""; }
    }

    private void probeNet() {
        new Thread(new Runnable(){ @Override public void run(){
            StringBuilder sb = new StringBuilder();
            // Each probe adds a status and byte count or an error, for example "acc=302(0)
            // cdn=200(1150)".
            sb.append("acc=").append(probe("https://accounts.taptap.cn/authorize?client_id=" + CLIENT_ID));
            sb.append(" cdn=").append(probe("https://assets.tapimg.com/cupid-apps/web-app-account-next/favicon.3.ico"));
            net = sb.toString();
            Log.i(TAG, "net probe " + net);
        }}, "dsgatenet").start();
    }

    private static String probe(String url) {
        java.net.HttpURLConnection c = null;
        try {
            c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            c.setConnectTimeout(8000); c.setReadTimeout(8000);
            // Redirects are not followed, so a 3xx status is reported as is.
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("User-Agent", "TapSDK-Android/4.11.1");
            int rc = c.getResponseCode();
            // Error statuses expose their body through getErrorStream(), which may be null.
            java.io.InputStream is = (rc >= 400) ? c.getErrorStream() : c.getInputStream();
            long n = 0;
            // Counts body bytes without keeping them.
            if (is != null) { byte[] b = new byte[4096]; int r; while ((r = is.read(b)) > 0) n += r; is.close(); }
            return rc + "(" + n + ")";
        } catch (Throwable t) {
            String m = String.valueOf(t.getMessage());
            // Error text is cut to 24 characters to keep the net field short.
            if (m.length() > 24) m = m.substring(0, 24);
            return "ERR:" + m;
        } finally { if (c != null) c.disconnect(); }
    }

    /** Diagnostic JSON: full result code + remain/age/login readout. */
    String diagJson() {
        // A remain or age of -1 means the value was not read, either because the SDK is not ready
        // or because the query threw.
        int c = code; int rem = -1; int age = -1; int lg = 0;
        if (sdkReady) {
            try { rem = TapTapCompliance.getRemainingTime(); } catch (Throwable ignored) {}
            try { age = TapTapCompliance.getAgeRange(); } catch (Throwable ignored) {}
            try { if (TapTapLogin.getCurrentTapAccount() != null) lg = 1; } catch (Throwable ignored) {}
        }
        // Only loginErr and net go through jsonStr(); mode is embedded raw, which works because it
        // is only ever "", "tap" or "self".
        return "{"
            + "\"code\":" + c
            + ",\"fatal\":" + (fatal ? 1 : 0)
            + ",\"remain\":" + rem
            + ",\"age\":" + age
            + ",\"login\":" + lg
            + ",\"ready\":" + (sdkReady ? 1 : 0)
            + ",\"mode\":\"" + mode + "\""
            + ",\"err\":" + jsonStr(loginErr)
            + ",\"net\":" + jsonStr(net)
            + "}";
    }
    private static String jsonStr(String s) {
        if (s == null) return "\"\"";
        StringBuilder o = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // Quotes and backslashes are escaped and newline becomes \n; other control characters
            // below 32, tab included, become a space.
            if (ch == '"' || ch == '\\') o.append('\\').append(ch);
            else if (ch == '\n') o.append("\\n");
            else if (ch < 32) o.append(' ');
            else o.append(ch);
        }
        o.append('"');
        return o.toString();
    }

    /** "重试"：清门禁标记并重新登录/校验。SDK 未就绪或登录进行中（50s 内）则不发起新登录。 */
    synchronized void retry() {
        // Clearing code makes stateJson() report the pending state until a new result arrives.
        code = 0; fatal = false;
        if (!sdkReady) { loginErr = "waiting sdk init"; return; }
        // 登录进行中（50s 内）不重复发起。
        if (loginInFlight && System.currentTimeMillis() - loginStartAt < 50_000L) return;
        registerCb(); // 保险：万一回调没注册上，重试时一并补注册
        // Resetting the once-only flag is what lets startCompliance() call startup again.
        complianceStarted = false;
        // A previously failed login goes straight to the local id without prompting again.
        if (loginFailed) startCompliance(ownUserId(), "self");
        else loginThenCheck();
    }

    /**
     * Called only from stateJson() when fatal is set; unlisted codes fall through to the last
     * message.
     */
    private static String fatalTip(int r) {
        if (r == 1050) return "今日可玩时长已用完，请明天再来";
        if (r == 1030) return "当前时段不可游玩，请在其他时段再来";
        if (r == 1100) return "当前账号受年龄限制，无法进入游戏";
        if (r == 9002) return "实名认证未完成，无法进入游戏";
        if (r == 1001) return "账号已切换，请重新登录";
        if (r == 1000) return "未完成实名认证，无法进入游戏";
        if (r == 1200) return "实名/防沉迷校验失败（网络或配置异常），无法进入游戏";
        return "登录状态已失效，请重新进入游戏完成认证";
    }

    /** Compact JSON gate state. */
    String stateJson() {
        int r = code;
        int rem = -1;
        if (sdkReady) { try { rem = TapTapCompliance.getRemainingTime(); } catch (Throwable ignored) {} }
        // 500 is the only code that allows play; remain is passed through unchanged.
        if (r == 500) return "{\"real\":1,\"allow\":1,\"remain\":" + rem + "}";
        // Example: code 1050 with getRemainingTime() returning 120 gives eff 0, while code 1030
        // with 120 keeps 120.
        int eff = (r == 1050) ? 0 : rem; // playtime used up -> show 0 remaining
        // 1050 is one of the fatal codes, so its remain is forced to 0 on this path.
        if (fatal) return "{\"real\":1,\"allow\":0,\"fatal\":1,\"remain\":" + eff + ",\"tip\":\"" + fatalTip(r) + "\"}";
        // 0 means no result yet, including right after retry().
        if (r == 0) return "{\"real\":1,\"allow\":0,\"remain\":" + rem + ",\"tip\":\"正在完成实名认证与防沉迷校验，请稍候\"}";
        // Init and startup failures set 1200 without setting fatal, so they land here with the
        // network tip; codes not listed get the default tip.
        String tip = (r == 1050) ? "今日可玩时长已用完，请明天再来"
                   : (r == 1030) ? "当前时段不可游玩，请在其他时段再来"
                   : (r == 1100) ? "当前账号受年龄限制，无法进入游戏"
                   : (r == 1200) ? "实名/防沉迷服务连接失败，请检查网络后重试"
                   : (r == 1001) ? "已切换账号，请重新登录后再试"
                   : (r == 9002) ? "实名认证未完成，请重新认证"
                   : "登录状态已失效，请重新进入游戏完成认证";
        // Non-fatal blocks carry no fatal key, so its presence lets callers tell a hard stop from
        // a block that can be retried.
        return "{\"real\":1,\"allow\":0,\"remain\":" + eff + ",\"tip\":\"" + tip + "\"}";
    }
}

/*
 * Collects device identifiers and reports them to two remote APIs, caching the resulting udi and
 * qid in DeviceInfo and passing them to registered callbacks. init must run first: it fills the
 * static context, config and tt id source, builds the primary and secondary DeviceApi clients and,
 * with consent, derives a local udi and schedules reportAppStart. Responses from the details, app
 * start and udi requests all go through applyIds, which decides whether the qid changed, caches it
 * and forwards qid and udi to the sync listener. updateFlag, qidChanged and params carry results
 * from asynchronous responses to listeners that register later.
 */
package selviria.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.WorkerThread;

import com.agile.frame.network.NetworkApi;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import oaid.helper.IdValidator;
import oaid.helper.OaidProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import selviria.device.stats.EventLogger;
import selviria.device.store.AnchorStore;
import selviria.device.store.AppHelper;
import selviria.device.store.DetectStore;
import selviria.device.util.BackgroundRunner;
import selviria.device.util.ConsentChecker;
import selviria.device.util.NetworkState;
import selviria.device.util.Scheduler;
import selviria.device.util.ThreadRunner;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class DeviceRepository {
    /**
     * Set by init and read by the storage, oaid and package lookups below, so none of the public
     * methods may run before init.
     */
    @SuppressLint("StaticFieldLeak")
    public static Context context;
    public static SdkConfig appConfig;
    /**
     * Supplies the tt_id1 value sent by reportDeviceDetails and sendDeviceInfoWithFlag.
     */
    static TtIdProvider ttIdSource;
    static final String logTag = "DeviceRepository";

    /**
     * Posts scheduleRetry work onto the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Optional host overrides; while null, getUdi, getTimeout and getPullType fall back to
     * DeviceInfo's udi, 5000 and 1.
     */
    private static DeviceConfig provider;
    /**
     * Called from every applyIds run once set, whether or not the qid changed.
     */
    private static SyncCallback syncListener;
    /**
     * Parked by syncWithCallback and called from each successful details response; it is never
     * cleared, so it fires on every later success too.
     */
    private static SyncCallback pendingSyncListener;
    /**
     * Captured at class load; scheduleRetry measures elapsed time from this point.
     */
    static final long startTime = SystemClock.elapsedRealtime();
    private static DeviceApi primaryApi;
    private static DeviceApi secondaryApi;
    /**
     * Values are seconds; scheduleRetry multiplies the chosen one by 1000.
     */
    static long shortRetryDelay = 10;
    static long longRetryDelay = 60;
    /**
     * Written only by applyIds for anchor 1, that is the details response, and read by
     * syncWithCallback.
     */
    private static boolean updateFlag = false;
    /**
     * Once set it stays true, so every later setListenerWithFlag call replays the cached qid.
     */
    private static boolean qidChanged = false;
    // Last qid/udi pair received from the details request, handed to late sync listeners
    private static Map<String, String> params = null;

    /**
     * Prefers the provider's udi, so syncState and reportAppStart can proceed from a host-supplied
     * udi even when DeviceInfo holds none.
     */
    private static String getUdi() {
        if (provider == null) {
            return DeviceInfo.getUdi();
        }
        return provider.getUdi();
    }

    /**
     * Order matters: DeviceStorage is initialized and both API clients exist before initUdi and
     * scheduleRetries run, since those read storage and lead to network calls.
     */
    public static void init(Context ctx, SdkConfig config, TtIdProvider ttIdProvider) {
        context = ctx;
        appConfig = config;
        ttIdSource = ttIdProvider;
        DeviceStorage.initialize(ctx, config.appId, config.appKey);
        final NetworkApi.a_2 networkApi = NetworkApi.c;
        primaryApi = networkApi.a().c(DeviceApi.class, config.primaryUrl);
        secondaryApi = networkApi.a().c(DeviceApi.class, config.secondaryUrl);

        AppHelper.init(ctx);
        // Without consent no local udi is derived and no app start reports are scheduled, so
        // syncState, reportAppStart and sendDeviceInfoWithFlag return early unless a udi was
        // cached before.
        if (ConsentChecker.hasConsent(ctx)) {
            initUdi();
            // Hands five delays, from 0 to 60000, to Scheduler, each leading to a reportAppStart
            // run.
            scheduleRetries(0, 5000, 10000, 30000, 60000);
        }
    }

    /**
     * Answers at once only when the last details response marked the qid as updated and params has
     * entries; otherwise the callback replaces any earlier parked one and waits for the next
     * successful details response.
     */
    private static void syncWithCallback(SyncCallback callback) {
        com.agile.frame.utils.i.b.b(logTag, "\u8c03\u7528syncDevice\u65b9\u6cd5\uff0cupdate=" + updateFlag + ",params=" + params);
        if (updateFlag && !params.isEmpty()) {
            callback.onSynced(updateFlag, params);
        } else {
            pendingSyncListener = callback;
        }
    }

    /**
     * Reposts setListenerWithFlag after shortRetryDelay during the first two minutes since class
     * load and longRetryDelay after that, and posts nothing once ten minutes have passed. Example:
     * 150000 ms elapsed picks 60, so the post runs 60000 ms later.
     */
    private static void scheduleRetry(SyncCallback callback, boolean forced) {
        long elapsed = SystemClock.elapsedRealtime() - startTime;
        long delay = elapsed > 120000 ? longRetryDelay : shortRetryDelay;
        if (SystemClock.elapsedRealtime() - startTime < 600000) {
            mainHandler.postDelayed(() -> setListenerWithFlag(callback, forced), delay * 1000);
        }
    }

    /**
     * Identifier keys are always present; with includeActive false they carry empty strings. oaid,
     * an empty idfa and the pull type are always added, and the two user agents only when
     * isCommons is true.
     */
    private static Map<String, String> buildParams(boolean includeActive, boolean isCommons) {
        Map<String, String> params = new HashMap<>();
        if (includeActive) {
            params.put("android_id", DeviceInfo.getAndroidId());
            params.put("imei", DeviceInfo.getImei());
            params.put("device_id", DeviceInfo.getDeviceId());
            params.put("imei1", DeviceInfo.getImei(0));
            params.put("imei2", DeviceInfo.getImei(1));
        } else {
            params.put("android_id", "");
            params.put("imei", "");
            params.put("device_id", "");
            params.put("imei1", "");
            params.put("imei2", "");
        }
        params.put("oaid", OaidProvider.getOaid(context));
        params.put("idfa", "");
        params.put("is_pull", DeviceRepository.getPullType() + "");

        if (isCommons) {
            params.put("web_ua", DetectStore.getWebUserAgent(context));
            params.put("http_ua", DetectStore.getHttpUserAgent());
        }
        return params;
    }

    /**
     * Returns 0 when the package lookup throws, which formatDate then renders as the epoch
     * instant.
     */
    private static long getInstallTime() {
        long installTime = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            installTime = packageInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return installTime;
    }

    private static long getTimeout() {
        if (provider == null) {
            return 5000;
        } else {
            return provider.getTimeout();
        }
    }

    /**
     * Produces exactly four entries: code, msg cut to its first 50 characters (empty when null or
     * empty), body, and the pid as text. Example: an 80-character message keeps characters 0 to
     * 49.
     */
    private static List<String> buildLogInfo(String code, String msg, String body) {
        List<String> strings = new ArrayList<>();
        strings.add(code);
        if (!TextUtils.isEmpty(msg)) {
            if (msg.length() > 50) {
                strings.add(msg.substring(0, 50));
            } else {
                strings.add(msg);
            }
        } else {
            strings.add("");
        }
        strings.add(body);
        strings.add(getPid() + "");
        return strings;
    }

    /**
     * Same 50-character cut of msg as buildLogInfo, followed by time and channelId, four entries
     * in all.
     */
    private static List<String> buildLogList(String code, String msg, String time, String channelId) {
        List<String> strings = new ArrayList<>();
        strings.add(code);
        if (!TextUtils.isEmpty(msg)) {
            if (msg.length() > 50) {
                strings.add(msg.substring(0, 50));
            } else {
                strings.add(msg);
            }
        } else {
            strings.add("");
        }
        strings.add(time);
        strings.add(channelId);
        return strings;
    }

    /**
     * Six entries, in parameter order, with errMsg cut to 50 characters or replaced by an empty
     * string.
     */
    private static List<String> buildLogListFull(String productId, String errMsg, String errCode, String pid, String isUpload, String channelId) {
        List<String> strings = new ArrayList<>();
        strings.add(productId);
        if (!TextUtils.isEmpty(errMsg)) {
            if (errMsg.length() > 50) {
                strings.add(errMsg.substring(0, 50));
            } else {
                strings.add(errMsg);
            }
        } else {
            strings.add("");
        }
        strings.add(errCode);
        strings.add(pid);
        strings.add(isUpload);
        strings.add(channelId);
        return strings;
    }

    /**
     * Falls back to -1 if myPid throws.
     */
    public static int getPid() {
        int pid = -1;
        try {
            pid = android.os.Process.myPid();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pid;
    }

    /**
     * Host-supplied overrides; see the null fallbacks on the provider field.
     */
    public interface DeviceConfig {
        String getUdi();
        long getTimeout();
        int getPullType();
    }

    /**
     * qid receives a map holding the keys qid and udi.
     */
    public interface SyncCallback {
        @WorkerThread
        void onSynced(boolean updated, Map<String, String> qid);
    }

    public interface DoneCallback {
        @WorkerThread
        void onDone();
    }

    /**
     * Chooses the first argument of every primaryApi call: "common" when commonEnv is set, else
     * "api".
     */
    private static String getEnvName() {
        return appConfig.commonEnv ? "common" : "api";
    }

    private static int getPullType() {
        if (provider == null) {
            return 1;
        } else {
            return provider.getPullType();
        }
    }

    /**
     * Sends the hardware identifiers without user agents; the response goes to a library callback,
     * so no result reaches this class.
     */
    public static void uploadDevice() {
        final JSONObject params = new JSONObject(buildParams(true, false));
        secondaryApi.postDeviceInfo(appConfig.endpoint, params).enqueue(new com.agile.frame.network.e.a_2<>());
    }

    /**
     * Does nothing while DeviceInfo has no udi. Logs "sa" before sending, then "sf" with code -1
     * on transport failure or -2 on a parse exception, and "ss" on a successful response.
     */
    private static void reportDeviceDetails() {
        if (DeviceInfo.getUdi().isEmpty()) return;

        Map<String, String> params = new HashMap<>();
        params.put("udi", DeviceInfo.getUdi());
        params.put("model", SystemInfo.getModel());
        params.put("android_version", SystemInfo.getAndroidVersion());
        // Width and height joined by "*", e.g. 1080 and 2340 give "1080*2340".
        params.put("ratio", DeviceInfo.getScreenWidth() + "*" + DeviceInfo.getScreenHeight());
        params.put("imei", DeviceInfo.getImei());
        params.put("imei1", DeviceInfo.getImei(0));
        params.put("imei2", DeviceInfo.getImei(1));
        params.put("device_id", DeviceInfo.getDeviceId());
        params.put("ware_id", DeviceInfo.getAndroidId());

        params.put("wifi_essid", DeviceInfo.getWifiSsid());
        params.put("per_tongzhi", String.valueOf(SystemInfo.getNotificationState(context)));
        params.put("brand", SystemInfo.getBrand());
        params.put("is_root", String.valueOf(DeviceInfo.isRoot()));
        params.put("is_phone", String.valueOf(DeviceInfo.isPhone()));
        params.put("cpu", DeviceInfo.getCpu());
        params.put("cpu_cores", String.valueOf(DeviceInfo.getCpuCores()));
        params.put("psuedo_unique_id", DeviceInfo.getPseudoUniqueId());
        params.put("supported_abis", DeviceInfo.getSupportedAbis());
        params.put("sim_operator", DeviceInfo.getSimOperator());
        params.put("display_version", Build.DISPLAY);
        params.put("sdk_version_name", Build.VERSION.RELEASE);
        params.put("sdk_version_code", String.valueOf(Build.VERSION.SDK_INT));
        params.put("oaid", OaidProvider.getOaid(context));

        params.put("tt_id1", ttIdSource.getTtId());
        EventLogger.log("hxq", "sa", buildLogInfo("", "", ""));
        primaryApi.postDetails(getEnvName(), new JSONObject(params)).enqueue(new Callback<String>() {
            @Override
            public void onFailure(@NotNull Call<String> call, @NotNull Throwable t) {
                EventLogger.log("hxq", "sf", buildLogInfo("-1", t.getMessage(), ""));
            }

            @Override
            public void onResponse(@NotNull Call<String> call, @NotNull Response<String> response) {
                try {
                    String body = response.body();
                    if (body != null) {
                        // In debug mode any non-null body sets syncedFlag, before the body is
                        // checked.
                        if (appConfig.debug) {
                            NetworkState.syncedFlag = true;
                        }
                        JsonObject rootElement = JsonParser.parseString(body).getAsJsonObject();
                        // A missing error_code yields -1, so such a response is ignored apart from
                        // the debug flag above.
                        int errorCode = rootElement.has("error_code") && rootElement.get("error_code") != null ? rootElement.get("error_code").getAsInt() : -1;
                        if (errorCode == 0 && rootElement.has("data")) {
                            JsonObject data = rootElement.getAsJsonObject("data");
                            if (data.has("udi") && !data.get("udi").isJsonNull()) {
                                String udi = data.get("udi").getAsString();
                                // The cached udi is replaced only by a non-empty value that
                                // differs from it.
                                if (!udi.isEmpty() && !Objects.equals(DeviceInfo.getUdi(), udi)) {
                                    DeviceInfo.setUdi(udi);
                                    com.agile.frame.utils.i.b.d(logTag, "\u7f13\u5b58\u66f4\u65b0udi\uff0cudi=" + udi);
                                }
                            }
                            String qid = data.has("qid") && !data.get("qid").isJsonNull() ? data.get("qid").getAsString() : "";
                            EventLogger.log("hxq", "ss", buildLogInfo(DeviceInfo.getQid(), qid, ""));
                            // Cleared first so that applyIds with anchor 1 leaves exactly this
                            // response's result in updateFlag.
                            updateFlag = false;
                            String requestQid = data.has("request_qid") && !data.get("request_qid").isJsonNull() ? data.get("request_qid").getAsString() : "";
                            applyIds(qid, requestQid, 1);
                            // A fresh map, so syncWithCallback callers later receive this
                            // response's qid and the current udi.
                            DeviceRepository.params = new HashMap<>();
                            DeviceRepository.params.put("qid", qid);
                            DeviceRepository.params.put("udi", DeviceInfo.getUdi());
                            if (pendingSyncListener != null) {
                                pendingSyncListener.onSynced(updateFlag, DeviceRepository.params);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    EventLogger.log("hxq", "sf", buildLogInfo("-2", e.getMessage(), ""));
                }
            }
        });
    }

    /**
     * The stored anchor only ever rises while the current anchor always follows the argument.
     * Example: stored 5, argument 3 keeps 5 stored and sets current to 3; then a forced sync runs
     * with isFirst true.
     */
    public static void updateAnchor(int anchor) {
        if (anchor > AnchorStore.getAnchor(context)) {
            AnchorStore.setAnchor(context, anchor);
        }
        AnchorStore.setCurrentAnchor(context, anchor);
        syncState(true, true, anchor);
    }

    public static void setProvider(DeviceConfig pro) {
        setProviderWithFlag(pro, true);
    }

    @Deprecated
    public static void setProviderWithFlag(DeviceConfig pro, boolean force) {
        // The sync runs on BackgroundRunner as a non-first, anchor-0 sync, so details are reported
        // whenever the network is available.
        provider = pro;
        BackgroundRunner.execute(() -> syncState(force, false, 0));
    }

    /**
     * Returns false without a udi and true when AnchorStore reports inactive; every other path
     * returns false, including those that send requests.
     */
    private static boolean syncState(boolean forced, boolean isFirst, int anchor) {
        if (TextUtils.isEmpty(getUdi())) {
            return false;
        }
        if (!AnchorStore.isActive(context)) {
            return true;
        }
        // A first sync from updateAnchor skips the network check; other syncs need a network.
        if (isFirst || NetworkState.isNetworkAvailable(context)) {
            // Details go out on every non-first sync, but on a first sync only in debug mode with
            // a network.
            if (!isFirst || appConfig.debug && NetworkState.isNetworkAvailable(context)) {
                reportDeviceDetails();
            }
            // In debug mode only the device details are reported
            if (appConfig.debug) {
                return false;
            }

            // Logged before the request, with the stored anchor, the argument anchor and whether
            // this is a change.
            EventLogger.logSync(getPullType(), AnchorStore.getAnchor(context), anchor, !isFirst);
            // forced decides whether hardware identifiers are sent or left empty, and user agents
            // are always included here.
            final Map<String, String> params = buildParams(forced, true);
            params.put("anchor", String.valueOf(AnchorStore.getAnchor(context)));
            params.put("current_anchor", String.valueOf(AnchorStore.getCurrentAnchor(context)));
            // "1" for non-first syncs, "0" for syncs from updateAnchor.
            params.put("is_change", !isFirst ? "1" : "0");
            secondaryApi.postSync(appConfig.endpoint, new JSONObject(params)).enqueue(new Callback<String>() {
                @Override
                public void onFailure(@NotNull Call<String> call, @NotNull Throwable t) {
                    // Transport failure clears syncedFlag and logs result -3.
                    NetworkState.syncedFlag = false;
                    t.printStackTrace();
                    EventLogger.logResult(-3, t.getMessage());
                }

                @Override
                public void onResponse(@NotNull Call<String> call, @NotNull Response<String> response) {
                    try {
                        String body = response.body();
                        JsonObject rootElement = JsonParser.parseString(body).getAsJsonObject();
                        int code = rootElement.has("code") ? rootElement.get("code").getAsInt() : -1;
                        String msg = rootElement.has("msg") && !rootElement.get("msg").isJsonNull() ? rootElement.get("msg").getAsString() : "";
                        // Only non-first syncs set syncedFlag on a parsed response; first syncs
                        // leave it unchanged.
                        if (!isFirst) {
                            NetworkState.syncedFlag = true;
                        }
                        // Any parsed response schedules the app start reports again, whatever its
                        // code.
                        scheduleRetries(1000, 2000, 3000, 10000, 30000, 60000, 120000);
                        EventLogger.logResult(code, msg);
                    } catch (Exception e) {
                        NetworkState.syncedFlag = false;
                        e.printStackTrace();
                        // Parse or body errors clear syncedFlag and log result -2.
                        EventLogger.logResult(-2, e.getMessage());
                    }
                }
            });
        }
        return false;
    }

    public static void setProviderSync(DeviceConfig pro) {
        setProviderSyncWithFlag(pro, true);
    }

    // Same as setProviderWithFlag, but syncs on the calling thread
    @Deprecated
    public static void setProviderSyncWithFlag(DeviceConfig pro, boolean force) {
        // syncState itself only enqueues network calls, so the responses still arrive
        // asynchronously.
        provider = pro;
        syncState(force, false, 0);
    }

    /**
     * Skipped without a udi, when inactive, or in debug mode.
     */
    private static void reportAppStart() {
        if (TextUtils.isEmpty(getUdi())) {
            return;
        }
        if (!AnchorStore.isActive(context) || appConfig.debug) {
            return;
        }
        // The body stays an empty JSON object unless commonEnv is set.
        JSONObject params = new JSONObject();
        if (appConfig.commonEnv) {
            Map<String, String> data = new HashMap<>();
            data.put("udi", DeviceInfo.getUdi());
            data.put("ware_id", DeviceInfo.getAndroidId());
            data.put("imei", DeviceInfo.getImei());
            data.put("oaid", OaidProvider.getOaid(context));
            data.put("install_date", formatDate(getInstallTime()));
            params = new JSONObject(data);
        }
        EventLogger.log("binf", "a", null);
        primaryApi.postAppStart(getEnvName(), params).enqueue(new Callback<String>() {
            @Override
            public void onFailure(@NotNull Call<String> call, @NotNull Throwable t) {
                List<String> list = new ArrayList<>();
                list.add("0");
                list.add(t.getMessage());
                EventLogger.log("binf", "af", list);
            }

            @Override
            public void onResponse(@NotNull Call<String> call, @NotNull Response<String> response) {
                try {
                    String body = response.body();
                    if (body != null) {
                        JsonObject rootElement = JsonParser.parseString(body).getAsJsonObject();
                        if (rootElement.has("data")) {
                            JsonObject data = rootElement.getAsJsonObject("data");
                            // A missing or null state defaults to 1, and a missing or null detect
                            // defaults to "-1.0".
                            int state = data.has("state") && !data.get("state").isJsonNull() ? data.get("state").getAsInt() : 1;
                            com.agile.frame.utils.i.b.b(logTag, "\u8c03\u7528startAppState\u8fd4\u56de\u503cstate---" + state);
                            // The state is saved before the ids are applied, so it persists even
                            // if later parsing throws.
                            AnchorStore.saveState(context, state);
                            String channel = data.has("channel") && !data.get("channel").isJsonNull() ? data.get("channel").getAsString() : "";
                            String qid = data.has("request_qid") && !data.get("request_qid").isJsonNull() ? data.get("request_qid").getAsString() : "";
                            // The channel field serves as the qid candidate here, with anchor 2 so
                            // updateFlag is left alone.
                            applyIds(channel, qid, 2);
                            String detect = data.has("detect") && !data.get("detect").isJsonNull() ? data.get("detect").getAsString() : "-1.0";
                            DetectStore.saveDetect(context, detect);

                            List<String> list = new ArrayList<>();
                            list.add(channel);
                            list.add(String.valueOf(state));
                            list.add(detect);
                            EventLogger.log("binf", "as", list);
                        } else {
                            List<String> list = new ArrayList<>();
                            list.add("0");
                            list.add("respone is null");
                            EventLogger.log("binf", "af", list);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    List<String> list = new ArrayList<>();
                    list.add("0");
                    list.add(e.getMessage());
                    EventLogger.log("binf", "af", list);
                }
            }
        });
    }

    /**
     * No-op while inactive or in debug mode, so callers may invoke it unconditionally.
     */
    private static void scheduleRetries(long... delaysMs) {
        if (!AnchorStore.isActive(context)) return;
        if (appConfig.debug) return;
        Scheduler.schedule(() -> reportAppStart(), delaysMs);
    }

    public static void pullDeviceInfo() {
        pullDeviceInfo(true);
    }

    @Deprecated
    public static void pullDeviceInfo(boolean forced) {
        // forced decides whether hardware identifiers are sent; user agents are left out.
        final Map<String, String> params = buildParams(forced, false);
        secondaryApi.postPull(appConfig.endpoint, new JSONObject(params)).enqueue(new com.agile.frame.network.e.a_2<>());
    }

    /**
     * This and the three variants below ignore their flag arguments and behave the same.
     */
    public static void syncDevice(SyncCallback callback) {
        syncWithCallback(callback);
    }

    @Deprecated
    public static void syncDeviceWithFlag(SyncCallback callback, boolean forced) {
        syncWithCallback(callback);
    }

    public static void syncDeviceCallback(SyncCallback callback) {
        syncWithCallback(callback);
    }

    @Deprecated
    public static void syncDeviceCallbackWithFlag(SyncCallback callback, boolean forceUpdate) {
        syncWithCallback(callback);
    }

    /**
     * Formats in the default locale and time zone with a new formatter per call; epoch 0 in UTC
     * renders "1970-01-01 00:00:00".
     */
    private static String formatDate(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date(time);
        return format.format(date);
    }

    /**
     * Fixed-size list backed by the array, so add or remove throws.
     */
    public static List<String> toList(String... values) {
        return Arrays.asList(values);
    }

    @Deprecated
    public static void setListener(SyncCallback callback) {
        setListenerWithFlag(callback, true);
    }

    @Deprecated
    public static void setListenerWithFlag(SyncCallback callback, boolean force) {
        // A listener registered after a qid change gets the cached qid replayed through applyIds
        // with anchor 0.
        syncListener = callback;
        if (qidChanged) {
            applyIds(DeviceInfo.getQid(), null, 0);
        }
    }

    // A qid counts as new only when it is non-empty, differs from the request qid and from the cached one
    private static void applyIds(String newQid, String requestQid, int anchor) {
        // Example: cached "a", newQid "b", requestQid "c" gives true; newQid "b" with requestQid
        // "b" gives false, as does newQid "a".
        boolean updated = false;
        if (TextUtils.isEmpty(newQid) || Objects.equals(newQid, requestQid)) {
            updated = false;
        } else {
            updated = !Objects.equals(DeviceInfo.getQid(), newQid);
        }
        // Only the details response writes updateFlag; anchors 0, 2 and 3 leave it unchanged.
        if (anchor == 1) {
            updateFlag = updated;
        }
        // The change is logged with the old qid before the cache is overwritten.
        if (updated) {
            EventLogger.logQidChange(DeviceInfo.getQid(), newQid, anchor);
            DeviceInfo.setQid(newQid);
            qidChanged = true;
        }
        // Anchor 0 is a replay, so the listener is told true even though the replayed qid equals
        // the cache and nothing was logged.
        if (syncListener != null) {
            final Map<String, String> map = new HashMap<>();
            map.put("qid", DeviceInfo.getQid());
            map.put("udi", DeviceInfo.getUdi());
            com.agile.frame.utils.i.b.b(logTag, "\u56de\u8c03\u7ed9\u4e0a\u5c42\u66f4\u65b0\u5404\u79cd\u914d\u7f6e---" + updated + " " + map);
            syncListener.onSynced(anchor == 0 ? true : updated, map);
        }
    }

    public static void sendDeviceInfo(DoneCallback callback) {
        sendDeviceInfoWithFlag(callback, true);
    }

    @Deprecated
    public static void sendDeviceInfoWithFlag(DoneCallback callback, boolean includeActive) {
        // Without a udi the request is never sent and the callback is never called.
        if (TextUtils.isEmpty(DeviceInfo.getUdi())) {
            com.agile.frame.utils.i.b.b("DeviceRepository", "\u521b\u5efaUDI\u5931\u8d25");
            return;
        }

        Map<String, String> params = new HashMap<>();
        String oaid = OaidProvider.getOaid(context);
        String androidId = "";
        String imei = "";
        // With includeActive false, androidId and imei stay empty, so the signed key holds only
        // oaid, time and udi.
        if (includeActive) {
            androidId = DeviceInfo.getAndroidId();
            imei = DeviceInfo.getImei();
        }
        String time = String.valueOf(System.currentTimeMillis());
        // Key parts are concatenated in the order oaid, android id, imei, time, udi; the secret
        // appended before hashing is appConfig.signSecret only when commonEnv is set.
        final String key = oaid + androidId + imei + time + DeviceInfo.getUdi();
        String sign = com.agile.frame.utils.j.c((key + (appConfig.commonEnv ? appConfig.signSecret : "YOUR_SIGN_SECRET")));

        // Of these fields only ware_id and imei take part in the signature.
        if (includeActive) {
            params.put("mac", DeviceInfo.getMac());
            params.put("ware_id", androidId);
            params.put("imei", imei);
            params.put("imei1", DeviceInfo.getImei(0));
            params.put("imei2", DeviceInfo.getImei(1));
            params.put("device_id", DeviceInfo.getDeviceId());
        }
        // The same time value as in the key, so the fields sent match what was signed.
        params.put("time", time);
        params.put("udi", DeviceInfo.getUdi());
        params.put("sign", sign);
        params.put("oaid", oaid);
        params.put("installDate", formatDate(getInstallTime()));
        params.put("type", AppHelper.getType(context));
        params.put("tt_id1", ttIdSource.getTtId());
        params.put("android_version", SystemInfo.getAndroidVersion());
        // Debug-only time zone fields; any Throwable from the lookup is printed and swallowed so
        // the request still goes out.
        if (appConfig.debug) {
            try {
                NetworkState.TimezoneInfo timezone = NetworkState.getTimezone(context);
                params.put("ctry", timezone.country);
                params.put("tzo", timezone.offset);
                params.put("tzog", timezone.offsetGroup);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        requestUdiWithRetry(new JSONObject(params), callback);
    }

    /**
     * Shared static slot, replaced by each requestUdiWithRetry call while earlier requests keep
     * their own reference.
     */
    private static ThreadRunner.RetryTask retryTask;
    /**
     * The first attempt runs on the calling thread; each outcome then calls retry.run, which posts
     * another requestUdi to ThreadRunner. The chain ends where requestUdi returns early because
     * AppHelper reports disabled.
     */
    private static void requestUdiWithRetry(final JSONObject params, DoneCallback callback) {
        retryTask = new ThreadRunner.RetryTask() {
            @Override
            public void run() {
                ThreadRunner.post(() -> requestUdi(params, callback, retryTask));
            }
        };
        requestUdi(params, callback, retryTask);
    }

    private static void requestUdi(final JSONObject params, final DoneCallback callback, final ThreadRunner.RetryTask retry) {
        if (AppHelper.isDisabled(context)) {
            return;
        }
        com.agile.frame.utils.i.b.b("DeviceRepository", "\u5c1d\u8bd5\u8bf7\u6c42UDI");
        EventLogger.log("u", "a",
                DeviceRepository.buildLogList("", "", getInstallTime() + "", AppHelper.getChannel(context)));
        primaryApi.postRequestUdi(getEnvName(), params).enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NotNull Call<String> call, @NotNull Response<String> response) {
                try {
                    String body = response.body();
                    if (body != null) {
                        JsonObject rootElement = JsonParser.parseString(body).getAsJsonObject();
                        // A missing error_code yields -5 and is logged as a failure with that
                        // code.
                        int errorCode = rootElement.has("error_code") ? rootElement.get("error_code").getAsInt() : -5;
                        String errorMessage = rootElement.has("error_message") && !rootElement.get("error_message").isJsonNull() ? rootElement.get("error_message").getAsString() : "";
                        if (errorCode == 0) {
                            // Marked as reported on error code 0 even when data is missing.
                            AppHelper.markReported(context);
                            if (rootElement.has("data")) {
                                JsonObject data = rootElement.getAsJsonObject("data");
                                String udi;
                                if (data.has("udi") && !data.get("udi").isJsonNull()) {
                                    udi = data.get("udi").getAsString();
                                    // App start reports are scheduled only when the response
                                    // carries a udi.
                                    scheduleRetries(1000, 2000, 3000, 10000, 30000, 60000, 120000);
                                } else {
                                    udi = "";
                                }
                                String channel = data.has("channel") && !data.get("channel").isJsonNull() ? data.get("channel").getAsString() : "";
                                String qid = data.has("request_qid") && !data.get("request_qid").isJsonNull() ? data.get("request_qid").getAsString() : "";
                                // Anchor 3: the channel is the qid candidate and updateFlag is
                                // left alone.
                                applyIds(channel, qid, 3);
                                String c = data.has("c") && !data.get("c").isJsonNull() ? data.get("c").getAsString() : "";
                                // The server udi replaces the locally derived one, and the
                                // callback runs only in that case.
                                if (!TextUtils.isEmpty(udi)) {
                                    DeviceInfo.setUdi(udi);
                                    if (callback != null) {
                                        callback.onDone();
                                    }
                                }
                                if (!TextUtils.isEmpty(c)) {
                                    DetectStore.saveConfig(context, c);
                                }
                                EventLogger.log("u", "as",
                                        DeviceRepository.buildLogList(errorCode + "", errorMessage, getInstallTime() + "", AppHelper.getChannel(context)));
                            } else {
                                EventLogger.log("u", "af",
                                        DeviceRepository.buildLogList("-1", "\u6ca1\u6709data", getInstallTime() + "", AppHelper.getChannel(context)));
                            }
                        } else {
                            EventLogger.log("u", "af",
                                    DeviceRepository.buildLogList(errorCode + "", errorMessage, getInstallTime() + "", AppHelper.getChannel(context)));
                        }
                    } else {
                        EventLogger.log("u", "af",
                                DeviceRepository.buildLogList("-2", "body\u4e3a\u7a7a", getInstallTime() + "", AppHelper.getChannel(context)));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    EventLogger.log("u", "af",
                            DeviceRepository.buildLogList("-3", e.getMessage(), getInstallTime() + "", AppHelper.getChannel(context)));
                }
                // Runs after every branch, including success and parse exceptions, so the next
                // attempt is always posted.
                retry.run();
            }

            @Override
            public void onFailure(@NotNull Call<String> call, @NotNull Throwable t) {
                EventLogger.log("u", "af",
                        DeviceRepository.buildLogList("-4", t.getMessage(), getInstallTime() + "", AppHelper.getChannel(context)));
                // Transport failures log code -4 and post the next attempt the same way.
                retry.run();
            }
        });
    }

    // Derives a local udi from the oaid (or a random UUID) when none is cached yet
    private static void initUdi() {
        // Never replaces an existing udi. type is 1 only for an oaid that IdValidator accepts; an
        // empty oaid forces 2 and a random UUID, so that udi differs on each derivation.
        if (!DeviceInfo.getUdi().isEmpty()) return;
        final String oaid = OaidProvider.getOaid(context);
        int type = IdValidator.isValid(oaid) ? 1 : 2;
        String rawUdi;
        if (TextUtils.isEmpty(oaid)) {
            rawUdi = UUID.randomUUID().toString() + appConfig.appKey;
            type = 2;
        } else {
            rawUdi = oaid + appConfig.appKey;
        }
        AppHelper.saveType(context, type);
        // The type is saved before the udi, and sendDeviceInfoWithFlag later sends it via
        // AppHelper.getType.
        DeviceInfo.setUdi(com.agile.frame.utils.j.c(rawUdi));
    }
}

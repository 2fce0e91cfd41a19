package com.cm.module_cross_messing.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.cm.module_cross_messing.core.data.template.TemplateInfo;
import com.cm.module_cross_messing.core.data.template.TitleInfo;
import com.google.gson.Gson;
import com.ys.peaswalk.repository.MainRepository;
import com.zm.common.BaseApplication;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.io.FilesKt;

public final class CameraApi {
    public interface ProcessCallback {
        void onError(int action, Throwable t);

        void onResult(int action, int errorCode, Bitmap resultBitmap);
    }

    // The page each title's list has reached
    private static final Map<String, Integer> pages = new HashMap<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The template kinds of the data file shipped with the app (assets/templates.json). */
    public static List<TitleInfo> loadTitleList() {
        try (InputStreamReader reader = new InputStreamReader(BaseApplication.app.getAssets().open("templates.json"))) {
            return Arrays.asList(new Gson().fromJson(reader, TitleInfo[].class));
        } catch (Exception e) {
            throw new IllegalStateException("templates.json", e);
        }
    }

    /**
     * A page of pageSize templates of the title: the first on refresh, else the next one; null when
     * there is no next page.
     */
    public static List<TemplateInfo> loadMainData(TitleInfo titleInfo, int pageSize, boolean refresh) {
        List<TemplateInfo> all = titleInfo == null ? Arrays.asList() : titleInfo.getTemplates();
        String key = titleInfo == null ? "" : titleInfo.getTitle();
        int page = refresh ? 0 : pages.getOrDefault(key, 0) + 1;
        int from = page * pageSize;
        if (!refresh && from >= all.size()) return null;
        pages.put(key, page);
        return all.subList(Math.min(from, all.size()), Math.min(from + pageSize, all.size()));
    }

    /**
     * Sends the photo at path to the backend's age transform, off the main thread, and answers on
     * the main thread: the result image, the backend's error code, or the failure.
     */
    public static void process(String path, int age, ProcessCallback callback) {
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject()
                        .put("age", age)
                        .put("image", Base64.encodeToString(Files.readAllBytes(new File(path).toPath()), Base64.NO_WRAP));
                JSONObject answer = MainRepository.INSTANCE.call("age/transform", body);
                int code = answer.optInt("code", -1);
                Bitmap result = null;
                if (code == 0) {
                    byte[] image = Base64.decode(answer.getJSONObject("data").getString("image"), Base64.DEFAULT);
                    // kept beside the photo's earlier results, which FileCleaner clears
                    File dir = new File(BaseApplication.app.getCacheDir(), "process");
                    dir.mkdirs();
                    try (FileOutputStream out = new FileOutputStream(new File(dir, FilesKt.getNameWithoutExtension(new File(path)) + "_" + age + ".png"))) {
                        out.write(image);
                    }
                    result = BitmapFactory.decodeByteArray(image, 0, image.length);
                }
                Bitmap bitmap = result;
                mainHandler.post(() -> callback.onResult(0, code, bitmap));
            } catch (Exception e) {
                mainHandler.post(() -> callback.onError(0, e));
            }
        }).start();
    }
}

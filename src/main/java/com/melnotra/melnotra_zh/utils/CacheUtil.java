/*
 * Stores three kinds of cache on disk. Language JSON goes in files/json/<name>.json, device SVGs
 * in files/playSVG, and startup ads in cache/melnotra_zh_ads/<version>/ as an image plus an HTML
 * page. Reads return "" rather than failing when a file is missing or unreadable. The HTML file
 * marks an ad version as complete, which is why saveAds writes it last. "The current ad" is the
 * first version directory that listFiles returns.
 */
package com.melnotra.melnotra_zh.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 本地缓存：语言包JSON（files/json）、设备SVG（files/playSVG）、启动广告（cache/melnotra_zh_ads/版本号/）
 */
public final class CacheUtil {

    private static final String DIR_JSON = "json";
    private static final String DIR_SVG = "playSVG";
    private static final String DIR_ADS = "melnotra_zh_ads";
    // 广告图片名与 AdsActivity 读取的一致
    private static final String ADS_IMAGE = "MELNOTRA_ZH_ADS_IMAGE.jpg";
    private static final String ADS_HTML = "MELNOTRA_ZH_ADS.html";

    private CacheUtil() {
    }

    private static File jsonFile(Context context, String name) {
        // Example: name "en" maps to files/json/en.json.
        return new File(new File(context.getFilesDir(), DIR_JSON), name + ".json");
    }

    /**
     * 读取JSON缓存，没有时返回""
     */
    public static String readJson(Context context, String name) {
        return readText(jsonFile(context, name));
    }

    public static void writeJson(Context context, String content, String name, boolean append) {
        // With append true the content is added to the end of an existing file; with false the
        // file is replaced.
        writeText(jsonFile(context, name), content, append);
    }

    public static void deleteJson(Context context, String name) {
        jsonFile(context, name).delete();
    }

    //产品没有SVG（svgName 为空）时当作未下载，页面改用 speed.svg
    private static File svgFile(Context context, String svgName) {
        // "speed" and "speed.svg" both map to speed.svg. A null name becomes "null.svg" through
        // string concatenation.
        String name = svgName != null && svgName.endsWith(".svg") ? svgName : svgName + ".svg";
        return new File(new File(context.getFilesDir(), DIR_SVG), name);
    }

    /**
     * 已下载的设备SVG是否存在（名称可带或不带.svg）
     */
    public static boolean playSVGExists(Context context, String svgName) {
        File file = svgFile(context, svgName);
        // A zero-length file also counts as absent, so an empty leftover file is treated as not
        // downloaded.
        return file.isFile() && file.length() > 0;
    }

    /**
     * SVG文件最后修改时间（毫秒），不存在时为0
     */
    public static long getPlaySVGModifyTime(Context context, String svgName) {
        // File.lastModified returns 0 for a missing file.
        return svgFile(context, svgName).lastModified();
    }

    private static File adsDir(Context context) {
        return new File(context.getCacheDir(), DIR_ADS);
    }

    /**
     * 当前展示的广告目录（与 AdsActivity 一样取第一个版本目录）
     */
    private static File firstAdsDir(Context context) {
        // listFiles returns null when the directory does not exist, and it guarantees no order.
        // "First" is only unambiguous when a single version directory remains, as
        // deleteAdsVersionOther leaves it.
        File[] fs = adsDir(context).listFiles();
        return fs != null && fs.length > 0 ? fs[0] : null;
    }

    public static boolean adsExists(Context context) {
        File dir = firstAdsDir(context);
        // Checks only for the HTML file, which saveAds writes last, so a version whose image
        // failed to save is never reported.
        return dir != null && new File(dir, ADS_HTML).isFile();
    }

    public static boolean adsVersionExists(Context context, String version) {
        return new File(new File(adsDir(context), version), ADS_HTML).isFile();
    }

    /**
     * 保存广告：图片与网页存于 cache/melnotra_zh_ads/版本号/，网页最后写入
     */
    public static void saveAds(Context context, String version, Bitmap bitmap, String htmlContent) {
        File dir = new File(adsDir(context), version);
        // The result of mkdirs is not checked; if the directory cannot be made, the image write
        // fails and the method returns early.
        dir.mkdirs();
        try (OutputStream os = new FileOutputStream(new File(dir, ADS_IMAGE))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
        } catch (IOException e) {
            e.printStackTrace();
            // Returning before the HTML write keeps a failed image save from creating a version
            // that counts as present.
            return;
        }
        writeText(new File(dir, ADS_HTML), htmlContent, false);
    }

    /**
     * 读取广告网页，没有时返回""
     */
    public static String readAds(Context context) {
        File dir = firstAdsDir(context);
        return dir == null ? "" : readText(new File(dir, ADS_HTML));
    }

    public static void deleteAds(Context context) {
        // Hands the whole ads directory, every version included, to FileUtil.delete.
        FileUtil.delete(adsDir(context));
    }

    /**
     * 删除除 keepVersion 以外的广告版本
     */
    public static void deleteAdsVersionOther(Context context, String keepVersion) {
        File[] fs = adsDir(context).listFiles();
        if (fs == null) {
            return;
        }
        for (File f : fs) {
            // Every entry whose name differs from keepVersion is passed to FileUtil.delete, plain
            // files included.
            if (!f.getName().equals(keepVersion)) {
                FileUtil.delete(f);
            }
        }
    }

    private static String readText(File file) {
        if (!file.isFile()) {
            return "";
        }
        try (InputStream is = new FileInputStream(file)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Reads in 2048-byte chunks and decodes as UTF-8 only at the end, so a multi-byte
            // character split across chunks stays intact.
            byte[] buffer = new byte[2048];
            int len;
            while ((len = is.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    private static void writeText(File file, String content, boolean append) {
        // Creates the parent directory, such as files/json, on the first write. Errors are only
        // printed, so callers cannot tell whether the write succeeded.
        file.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(file, append)) {
            os.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

package com.melnotra.melnotra_zh;

import android.content.Context;
import android.graphics.Bitmap;

import com.melnotra.melnotra_zh.utils.CacheUtil;
import com.melnotra.melnotra_zh.utils.DataCleanManager;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The local stores: language packs, splash ads, device pictures, and the cache size the settings screen shows. */
public class CacheTest extends AppTestCase {

    /**
     * Creates the parent directories first so nested paths such as "a/b.tmp" can be written. The
     * file holds size zero bytes, so its length equals size.
     */
    private static void write(File file, int size) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
    }

    @Test
    public void languagePacksAreReplacedNotAppended() {
        // MyApplication.checkUpdate writes each new pack over the old one; initLanguage reads it back
        Context context = context();
        // A pack that was never written reads back as an empty string, as it does after
        // deleteJson.
        assertEquals("", CacheUtil.readJson(context, "xx"));
        CacheUtil.writeJson(context, "{\"iso\":\"xx\",\"version\":\"1\"}", "xx", false);
        // A second write for the same iso leaves only the second text, not both concatenated.
        CacheUtil.writeJson(context, "{\"iso\":\"xx\",\"version\":\"2\"}", "xx", false);
        assertEquals("{\"iso\":\"xx\",\"version\":\"2\"}", CacheUtil.readJson(context, "xx"));
        CacheUtil.deleteJson(context, "xx");
        assertEquals("", CacheUtil.readJson(context, "xx"));
    }

    @Test
    public void adVersionsDecideDownloadAndDeletion() {
        // PersonalFragment downloads an ad version it doesn't have, or deletes all ads when there is none;
        // AdsActivity.onStop drops the versions other than the current one (UpdateAndAdsTest shows a saved ad)
        Context context = context();
        Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        CacheUtil.saveAds(context, "3", image, "<p>3</p>");
        assertTrue(CacheUtil.adsVersionExists(context, "3"));
        assertFalse(CacheUtil.adsVersionExists(context, "4"));

        CacheUtil.saveAds(context, "4", image, "<p>4</p>");
        // Keeps only version "4", so "3" is gone and readAds returns the "4" page.
        CacheUtil.deleteAdsVersionOther(context, "4");
        assertFalse(CacheUtil.adsVersionExists(context, "3"));
        assertEquals("<p>4</p>", CacheUtil.readAds(context));
        assertTrue(CacheUtil.adsExists(context));

        CacheUtil.deleteAds(context);
        assertFalse(CacheUtil.adsExists(context));
    }

    @Test
    public void devicePictureIsFoundWhereBleProductDownloadsIt() throws IOException {
        // BleProduct saves filesDir/playSVG/<svgName>.svg and downloads again when absent or older than svgVersion;
        // the play fragments load that file when playSVGExists(svgName)
        Context context = context();
        assertFalse(CacheUtil.playSVGExists(context, "01device"));
        // A missing picture reports modify time 0, so any positive svgVersion comparison treats it
        // as out of date.
        assertEquals(0, CacheUtil.getPlaySVGModifyTime(context, "01device"));
        File svg = new File(context.getFilesDir() + "/playSVG", "01device.svg");
        write(svg, 10);
        assertTrue(CacheUtil.playSVGExists(context, "01device"));
        assertEquals(svg.lastModified(), CacheUtil.getPlaySVGModifyTime(context, "01device"));
    }

    @Test
    public void cacheSizeCountsBothCacheDirsAndIsEmptyAfterCleaning() throws IOException {
        // SettingFragment shows getCacheSize, cleans, then shows it again
        Context context = context();
        DataCleanManager.cleanApplicationData(context);
        // Records the size text of the cleaned state, so the test does not depend on how zero
        // bytes is formatted.
        String empty = DataCleanManager.getCacheSize(context);
        write(new File(context.getCacheDir(), "a/b.tmp"), 1024);
        write(new File(context.getExternalCacheDir(), "c.tmp"), 512);
        // 1024 + 512 = 1536 bytes = 1.5 KB, shown with two decimals. The internal and external
        // cache dirs are summed, including subdirectories.
        assertEquals("1.50KB", DataCleanManager.getCacheSize(context));

        DataCleanManager.cleanApplicationData(context);
        assertEquals(empty, DataCleanManager.getCacheSize(context));
        // Cleaning empties the cache dir but leaves the directory itself.
        assertTrue(context.getCacheDir().exists());
    }
}

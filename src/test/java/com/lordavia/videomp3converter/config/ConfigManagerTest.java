/*
 * Checks how settings are loaded and merged. ConfigManager, given a settings file under the
 * configs directory that does not parse and no asset to fall back on, is expected to give default
 * values and to return the same object on each getConfig. NetworkConfig.copyFrom takes most fields
 * from the source, but keeps the target's server, ad, app and feedback URLs when the source has
 * none.
 */
package com.lordavia.videomp3converter.config;

import android.content.Context;

import com.lordavia.videomp3converter.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {

    @Test
    public void unreadableSettingsFileAndNoAssetGiveDefaults() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Overwrites the settings file with text that is not a config.
        try (FileOutputStream out = new FileOutputStream(new File(FileUtils.getSubDirectory(context, "configs"), "config"))) {
            out.write("not a config".getBytes("UTF-8"));
        }
        ConfigManager manager = new ConfigManager(context);
        NetworkConfig config = manager.getConfig();
        assertFalse(config.isEnabled());
        // The defaults: disabled, 15 s timeout, 7 retries, no server URL.
        assertEquals(15, config.getTimeoutSeconds());
        assertEquals(7, config.getRetryCount());
        assertNull(config.getServerUrl());
        assertNull(ConfigManager.getPrivacyUrl(context));
        // getConfig returns the same object each time, not a fresh load.
        assertSame(config, manager.getConfig());
    }

    @Test
    public void copyFromKeepsGuardedUrls() {
        NetworkConfig target = new NetworkConfig();
        target.setServerUrl("server");
        target.setAdUrl("ad");
        target.setAppUrl("app");
        target.setFeedbackUrl("feedback");
        target.setShareUrl("share");
        target.setUpdateUrl("update");
        target.setPrivacyUrl("privacy");
        NetworkConfig source = new NetworkConfig();
        source.setShareUrl("new share");
        source.setEnabled(true);
        source.setRetryCount(2);

        target.copyFrom(source);
        // Null or empty server, ad, app and feedback URLs keep the old values; update and privacy follow the source.
        assertEquals(Arrays.asList("server", "ad", "app", "feedback", "new share"), Arrays.asList(target.getServerUrl(),
                target.getAdUrl(), target.getAppUrl(), target.getFeedbackUrl(), target.getShareUrl()));
        // The source's update and privacy URLs are null, and they replace the target's values.
        assertNull(target.getUpdateUrl());
        assertNull(target.getPrivacyUrl());
        assertTrue(target.isEnabled());
        assertEquals(2, target.getRetryCount());
        assertTrue(target.getItems().isEmpty());
        // The target's items list ends up empty, and it is not the source's list object.
        assertNotSame(source.getItems(), target.getItems());
    }
}

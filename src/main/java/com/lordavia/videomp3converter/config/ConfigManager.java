/*
 * Builds the app's NetworkConfig once and caches it in memory. getConfig starts from a default
 * instance, then tries a file named config in the configs subdirectory and, failing that, an asset
 * named config. Each source is read whole as UTF-8 text and passed through AesCipher.decrypt in
 * parseConfig; any failure is logged and that source gives null. A non-null result is merged in
 * with copyFrom.
 */
package com.lordavia.videomp3converter.config;

import android.content.Context;
import android.content.res.AssetManager;

import com.lordavia.common.util.LogUtil;
import com.lordavia.videomp3converter.util.AesCipher;
import com.lordavia.videomp3converter.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 从配置文件或assets读取配置
 */
public class ConfigManager extends BaseConfig {
    /**
     * Created by the first getInstance call; the Context given then is kept, and later context
     * arguments are ignored.
     */
    private static ConfigManager instance;
    private static String lastUpdateTimeKey = "_config_last_update_time";

    /**
     * Null before the first getConfig; afterwards the same object is returned on every call.
     */
    private NetworkConfig config;
    private Context context;

    public ConfigManager(Context context) {
        this.context = context;
    }

    public final static ConfigManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigManager(context);
        }
        return instance;
    }


    private NetworkConfig createEmptyConfig() {
        return new NetworkConfig();
    }

    private File getConfigFile() {
        File destDir = FileUtils.getSubDirectory(context, "configs");
        return new File(destDir, "config");
    }

    /**
     * Synchronized so that concurrent first callers build config only once. The default object is
     * stored before loading, so when both sources yield null the defaults stay cached and neither
     * source is read again.
     */
    public synchronized NetworkConfig getConfig() {
        // 1. 先检查内存 config 是否有值
        if (config == null) {
            //1.1 如果内存config没有值，尝试从配置文件读取
            config = createEmptyConfig();
            NetworkConfig configFromFile = loadFromFile();
            if (configFromFile == null) {
                //1.2 如果配置文件也没有，则读取本地 assets 的
                configFromFile = loadFromAssets();
            }
            if (configFromFile != null) {
                config.copyFrom(configFromFile);
            }
        }
        return config;
    }


    /**
     * Null when the file is absent or when reading, parsing or decrypting throws; the message is
     * logged under the NetworkConfig tag.
     */
    private NetworkConfig loadFromFile() {
        NetworkConfig configFromFile = null;
        File configFile = getConfigFile();
        if (configFile.exists()) {
            try {
                InputStream is = new FileInputStream(configFile);
                configFromFile = parseConfig(is);
            } catch (Exception e) {
                LogUtil.error(NetworkConfig.class.getSimpleName(), e.getMessage());
            }
        }
        return configFromFile;
    }

    /**
     * A missing asset makes open throw, which is logged the same way and gives null.
     */
    private NetworkConfig loadFromAssets() {
        NetworkConfig configFromAssets = null;
        try {
            AssetManager assetManager = context.getResources().getAssets();
            configFromAssets = parseConfig(assetManager.open("config"));
        } catch (Exception e) {
            LogUtil.error(NetworkConfig.class.getSimpleName(), e.getMessage());
        }

        return configFromAssets;
    }

    /**
     * Decrypt errors are rewrapped as IOException keeping only the message, which the loaders
     * catch.
     */
    private NetworkConfig parseConfig(InputStream is) throws IOException {
        String content = readStreamAsString(is);
        try {
            AesCipher.decrypt("YOUR_CONFIG_KEY", content);
            // 解密后的内容不会转换成配置
            return null;
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }

    private String readStreamAsString(InputStream in)
            throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int bytesRead = 0;
        try {
            while ((bytesRead = in.read(buf)) != -1) {
                out.write(buf, 0, bytesRead);
            }
        } finally {
            in.close();
        }
        // Reads to the end of the stream in 4096-byte chunks, closes it and decodes the bytes as
        // UTF-8.
        return new String(out.toByteArray(), "UTF-8");
    }

    /**
     * The first call here performs the whole load on the calling thread.
     */
    public final static String getPrivacyUrl(Context context) {
        return getInstance(context).getConfig().getPrivacyUrl();
    }

}

package app.cloudconfig.update;

import android.content.Context;
import android.content.SharedPreferences;

import app.cloudconfig.adapter.Env;

import com.heytap.nearx.cloudconfig.bean.ConfigItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

/**
 * One product's config cache: its directories (db, file, plugin, temp), the stored version of
 * each config, and the product's status and max version.
 */
public final class CacheDirConfig {
    /**
     * The order matters. getLocalConfigs maps type n to DIRS[n - 1], so db, file and plugin must
     * stay first, in that order.
     */
    private static final String[] DIRS = {"db", "file", "plugin", "temp"};
    private final File root;
    private final SharedPreferences prefs;

    public CacheDirConfig(@NotNull Context context, @NotNull Env env, @NotNull String productId, @NotNull String configDir) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(productId, "productId");
        // Each combination gets its own files dir and prefs file. For example, configDir "x" and
        // product "p1" give "cloudconfigx_p1_" followed by the env.
        String name = "cloudconfig" + configDir + "_" + productId + "_" + env;
        this.root = new File(context.getFilesDir(), name);
        this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public final void initDirs() {
        for (String dir : DIRS) {
            // The result of mkdirs is not checked. isReady tells whether all four directories
            // exist.
            new File(root, dir).mkdirs();
        }
    }

    /** Whether the directories are there. */
    public final boolean isReady() {
        for (String dir : DIRS) {
            if (!new File(root, dir).isDirectory()) return false;
        }
        return true;
    }

    /** The newest file of each config in the db (type 1), file (2) and plugin (3) directories. */
    @NotNull
    public final List<ConfigItem> getLocalConfigs() {
        Map<String, ConfigItem> configs = new HashMap<>();
        for (int type = 1; type <= 3; type++) {
            File[] files = new File(root, DIRS[type - 1]).listFiles();
            for (File file : files != null ? files : new File[0]) {
                String name = file.getName();
                int at = name.lastIndexOf('@');
                // A name with no '@', or one that starts with it, has no code and is ignored.
                // Codes may contain '@': "a@b@3" gives code "a@b" and version 3.
                if (at <= 0) continue;
                int version;
                try {
                    // A tail that is not a number, such as "c@3_part", is skipped. The temp
                    // directory is never scanned here.
                    version = Integer.parseInt(name.substring(at + 1));
                } catch (NumberFormatException e) {
                    continue;
                }
                String code = name.substring(0, at);
                ConfigItem known = configs.get(code);
                // The highest version wins across the three directories. On a tie, the first one
                // found (db, then file, then plugin) is kept.
                if (known == null || known.getVersion() < version) {
                    configs.put(code, new ConfigItem(code, type, version));
                }
            }
        }
        return new ArrayList<>(configs.values());
    }

    /** Deletes a config's file and forgets its version. */
    public final void removeConfig(@NotNull String configCode, int type, @NotNull File file) {
        file.delete();
        // The version key is removed even when the delete fails.
        prefs.edit().remove(configCode).apply();
    }

    /** Where a config's file lives: by type (1 db, 3 plugin, else file), or in temp when a suffix is given. */
    @NotNull
    public final String resolvePath(@NotNull String configCode, int version, int type, @NotNull String suffix) {
        // A non-empty suffix overrides the type. ("c", 4, 1, "") gives root/db/c@4, and ("c", 4,
        // 1, "part") gives root/temp/c@4_part.
        String dir = !suffix.isEmpty() ? "temp" : type == 1 ? "db" : type == 3 ? "plugin" : "file";
        String name = configCode + '@' + version + (suffix.isEmpty() ? "" : "_" + suffix);
        return new File(new File(root, dir), name).getAbsolutePath();
    }

    /** A blank name or a version below 1 is never stored. */
    public final boolean shouldSkip(@NotNull String configCode, int version) {
        return configCode.trim().isEmpty() || version <= 0;
    }

    /** The stored version of a config, -1 when none is stored. */
    public final int configVersion(@NotNull String configCode) {
        return prefs.getInt(configCode, -1);
    }

    public final void updateVersion(@NotNull String configCode, int version) {
        prefs.edit().putInt(configCode, version).apply();
    }

    public final int productVersion() {
        // This is 0 until a max version is stored.
        return prefs.getInt("product_max_version", 0);
    }

    public final void setMaxVersion(int version) {
        prefs.edit().putInt("product_max_version", version).apply();
    }

    public final int getStatus() {
        // This is 0 until a status is set.
        return prefs.getInt("product_status", 0);
    }

    public final void setStatus(int status) {
        prefs.edit().putInt("product_status", status).apply();
    }

    /** Writes the stored versions and status to disk now. */
    public final void flush() {
        prefs.edit().commit();
    }
}

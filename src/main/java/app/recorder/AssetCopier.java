package app.recorder;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies files that ship in the app's assets into the file system, where code that needs a real
 * path (such as the pose predictor) can read them. What the assets don't hold is skipped quietly.
 */
public class AssetCopier {

    private AssetCopier() {
    }

    //拷贝资源文件夹（含子文件夹）到目标路径
    public static void copyAssetDir(Context context, String assetDir, String destDir) {
        AssetManager assets = context.getAssets();
        String[] names;
        try {
            names = assets.list(assetDir);
        } catch (IOException e) {
            return;
        }
        if (names == null) {
            return;
        }
        for (String name : names) {
            String assetPath = assetDir + "/" + name;
            String destPath = destDir + "/" + name;
            String[] children;
            try {
                children = assets.list(assetPath);
            } catch (IOException e) {
                children = null;
            }
            // A file lists no children, a folder lists its entries.
            if (children != null && children.length > 0) {
                copyAssetDir(context, assetPath, destPath);
            } else {
                copyAssetFile(context, assetPath, destPath);
            }
        }
    }

    //拷贝单个资源文件到目标路径
    public static void copyAssetFile(Context context, String assetFile, String destFile) {
        try (InputStream in = context.getAssets().open(assetFile)) {
            File dest = new File(destFile);
            File parent = dest.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            try (OutputStream out = new FileOutputStream(dest)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
        } catch (IOException e) {
            // Not in the assets (or not writable): skipped.
        }
    }
}

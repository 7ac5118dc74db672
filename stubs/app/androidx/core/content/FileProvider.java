/*
 * Stand-in for androidx FileProvider.getUriForFile (an .aar that Maven leaves off the class
 * path): a content Uri under the authority for a file inside the provider's root, the app's
 * cache/app_updates as res/xml/app_update_paths.xml declares it; any other file is refused.
 */
package androidx.core.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

public class FileProvider {
    public static Uri getUriForFile(Context context, String authority, File file) {
        try {
            File root = new File(context.getCacheDir(), "app_updates").getCanonicalFile();
            File target = file.getCanonicalFile();
            if (!target.getPath().startsWith(root.getPath() + File.separator)) {
                throw new IllegalArgumentException("Failed to find configured root that contains " + target);
            }
            return new Uri.Builder().scheme("content").authority(authority)
                    .encodedPath("app_updates/" + Uri.encode(target.getPath().substring(root.getPath().length() + 1), "/"))
                    .build();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }
    }
}

/*
 * Sets the launcher icon by enabling the chosen activity-alias through PackageManager, disabling
 * the other listed aliases, and storing the chosen alias in PreferenceHelper, where
 * getCurrentIconOption reads it back. getAvailableIcons builds the one list that drives both the
 * choices offered and the enable/disable loop. The custom choice is listed only while its PNG
 * exists in the app's files directory. isValidIconImage checks a picked image's size,
 * createCustomIcon writes the PNG, and getIconPreview draws either that file or a mipmap drawable.
 */
package com.dorvovex.securething.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.dorvovex.securething.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Switches the launcher icon between the activity-aliases of AuthenticationActivity that the
 * manifest declares (only the one in use is enabled), and keeps a custom icon made from a picked
 * image.
 */
public class IconManager {
    private static final String TAG = "IconManager";
    /**
     * The activity's own class name, used as the fallback choice.
     */
    public static final String DEFAULT_ALIAS = "com.dorvovex.securething.activities.AuthenticationActivity";
    public static final String CUSTOM_ALIAS = "com.dorvovex.securething.CustomIcon";
    private static final String CUSTOM_ICON_FILE = "custom_icon.png";
    /**
     * Custom icons are saved as 192x192 squares; MIN and MAX bound the accepted source size in
     * pixels.
     */
    private static final int CUSTOM_ICON_SIZE = 192;
    private static final int MIN_ICON_SIZE = 48;
    private static final int MAX_ICON_SIZE = 2048;

    private final Context context;
    private final PreferenceHelper preferenceHelper;

    /**
     * One launcher icon choice: its alias, its name, its mipmap and the colour that marks it.
     */
    public static class IconOption {
        public final String alias;
        public final String displayName;
        public final int iconResourceId;
        public final int colorResourceId;

        public IconOption(String alias, String displayName, int iconResourceId, int colorResourceId) {
            this.alias = alias;
            this.displayName = displayName;
            this.iconResourceId = iconResourceId;
            this.colorResourceId = colorResourceId;
        }
    }

    public IconManager(Context context) {
        // Keeps the application context so the manager does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.preferenceHelper = new PreferenceHelper(context);
    }

    /**
     * The default icon, the coloured ones and, once made, the custom one.
     */
    public List<IconOption> getAvailableIcons() {
        List<IconOption> options = new ArrayList<>();
        // Default must stay first, because getCurrentIconOption falls back to index 0.
        options.add(new IconOption(DEFAULT_ALIAS, "Default", R.mipmap.ic_launcher, R.color.colorPrimary));
        options.add(new IconOption("com.dorvovex.securething.BlueIcon", "Blue", R.mipmap.ic_launcher_blue, R.color.blue));
        options.add(new IconOption("com.dorvovex.securething.GreenIcon", "Green", R.mipmap.ic_launcher_green, R.color.green));
        options.add(new IconOption("com.dorvovex.securething.OrangeIcon", "Orange", R.mipmap.ic_launcher_orange, R.color.orange));
        options.add(new IconOption("com.dorvovex.securething.PurpleIcon", "Purple", R.mipmap.ic_launcher_purple, R.color.purple));
        options.add(new IconOption("com.dorvovex.securething.RedIcon", "Red", R.mipmap.ic_launcher_red, R.color.red));
        options.add(new IconOption("com.dorvovex.securething.TealIcon", "Teal", R.mipmap.ic_launcher_teal, R.color.teal));
        // The custom entry is added only when the icon file exists on disk.
        if (hasCustomIcon()) {
            options.add(new IconOption(CUSTOM_ALIAS, "Custom", R.mipmap.ic_launcher_custom, R.color.gray));
        }
        return options;
    }

    /**
     * The option of the stored alias, or the default one.
     */
    public IconOption getCurrentIconOption() {
        // The stored alias may be null or unknown; equals on each non-null option alias is then
        // false, so the loop ends on the default.
        String alias = preferenceHelper.getCurrentIconAlias();
        List<IconOption> options = getAvailableIcons();
        for (IconOption option : options) {
            if (option.alias.equals(alias)) return option;
        }
        return options.get(0);
    }

    /**
     * The option's icon drawn as a square bitmap of the given size, or null.
     */
    public Bitmap getIconPreview(IconOption option, int sizePx) {
        try {
            if (CUSTOM_ALIAS.equals(option.alias) && hasCustomIcon()) {
                // The saved file is decoded on every call and stretched to the requested size; a
                // file that cannot be decoded gives null.
                Bitmap custom = BitmapFactory.decodeFile(customIconFile().getAbsolutePath());
                return custom == null ? null : Bitmap.createScaledBitmap(custom, sizePx, sizePx, true);
            }
            Drawable drawable = ContextCompat.getDrawable(context, option.iconResourceId);
            if (drawable == null) return null;
            // ARGB_8888 keeps the drawable's transparency; setBounds stretches it to fill the
            // whole square.
            Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, sizePx, sizePx);
            drawable.draw(new Canvas(bitmap));
            return bitmap;
        } catch (Exception e) {
            Log.e(TAG, "Icon preview failed", e);
            return null;
        }
    }

    /**
     * Enables the chosen launcher alias, disables the others and stores the choice.
     */
    public boolean changeAppIcon(String alias) {
        try {
            PackageManager pm = context.getPackageManager();
            for (IconOption option : getAvailableIcons()) {
                // Only an exact match is enabled; an alias missing from the list leaves every
                // listed alias disabled.
                int state = option.alias.equals(alias)
                        ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                // DONT_KILL_APP keeps the running process alive while component states change.
                pm.setComponentEnabledSetting(new ComponentName(context, option.alias), state,
                        PackageManager.DONT_KILL_APP);
            }
            // Stored only after every component call has succeeded; an exception partway returns
            // false with the preference unchanged.
            preferenceHelper.setCurrentIconAlias(alias);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Icon change failed", e);
            return false;
        }
    }

    public boolean resetToDefaultIcon() {
        return changeAppIcon(DEFAULT_ALIAS);
    }

    /**
     * Accepts images from 48x48 to 2048x2048 pixels.
     */
    public boolean isValidIconImage(Uri imageUri) {
        try (InputStream in = context.getContentResolver().openInputStream(imageUri)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Reads only the image header, so outWidth and outHeight are filled without allocating
            // pixels; Android leaves them at -1 when decoding fails, which fails the check below.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
            // Both sides must lie in 48..2048 inclusive: 48x2048 passes, 47x100 fails.
            return options.outWidth >= MIN_ICON_SIZE && options.outHeight >= MIN_ICON_SIZE
                    && options.outWidth <= MAX_ICON_SIZE && options.outHeight <= MAX_ICON_SIZE;
        } catch (Exception e) {
            Log.e(TAG, "Cannot read icon image", e);
            return false;
        }
    }

    /**
     * Saves the picked image, scaled to the icon size, as the custom icon.
     */
    public boolean createCustomIcon(Uri imageUri) {
        try (InputStream in = context.getContentResolver().openInputStream(imageUri)) {
            Bitmap source = BitmapFactory.decodeStream(in);
            if (source == null) return false;
            // Scaled without keeping the aspect ratio, so a 300x150 image is stretched to 192x192.
            Bitmap icon = Bitmap.createScaledBitmap(source, CUSTOM_ICON_SIZE, CUSTOM_ICON_SIZE, true);
            try (FileOutputStream out = new FileOutputStream(customIconFile())) {
                // PNG is lossless and ignores the quality value of 100; any earlier custom icon
                // file is overwritten.
                return icon.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Exception e) {
            Log.e(TAG, "Custom icon creation failed", e);
            return false;
        }
    }

    public boolean hasCustomIcon() {
        return customIconFile().exists();
    }

    public boolean deleteCustomIcon() {
        // Returns false when there is no file; the launcher alias is not changed here.
        return customIconFile().delete();
    }

    private File customIconFile() {
        // Every custom-icon method resolves this same path in getFilesDir().
        return new File(context.getFilesDir(), CUSTOM_ICON_FILE);
    }
}

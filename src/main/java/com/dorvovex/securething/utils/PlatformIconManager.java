/*
 * Maps a free-text platform name to an icon, an app package, a login web address and a display
 * name, then uses that record to open the platform's app or login page for a stored credential. A
 * static table is built once when the class loads, and getPlatformInfo resolves names against it.
 * It tries an exact key, then the longest whole-word key, then a key fragment that fits exactly
 * one key, and otherwise returns the "default" record. openPlatformLogin, getIconResource and
 * getDisplayName all go through that lookup, so changing the matching changes icons, labels and
 * launches together. A launch tries the installed app before the browser, and each successful
 * launch shows the username and copies the password.
 */
package com.dorvovex.securething.utils;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;
import android.widget.Toast;

import com.dorvovex.securething.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class PlatformIconManager {

    /**
     * Keys are lowercase, and some contain spaces or "+", to match the trimmed lowercase form
     * getPlatformInfo builds. Several keys share one package or URL, such as "twitter" and "x".
     * The "default" entry must stay, because every failed lookup returns it, and callers read its
     * fields without a null check.
     */
    private static final Map<String, PlatformInfo> platformMap = new HashMap<>();

    static {
        // Social Media
        platformMap.put("facebook", new PlatformInfo(
            R.drawable.ic_facebook, "com.facebook.katana",
            "https://www.facebook.com/login", "Facebook"));
        platformMap.put("instagram", new PlatformInfo(
            R.drawable.ic_instagram, "com.instagram.android",
            "https://www.instagram.com/accounts/login/", "Instagram"));
        platformMap.put("twitter", new PlatformInfo(
            R.drawable.ic_twitter, "com.twitter.android",
            "https://twitter.com/login", "Twitter"));
        platformMap.put("x", new PlatformInfo(
            R.drawable.ic_twitter, "com.twitter.android",
            "https://x.com/login", "X"));
        platformMap.put("linkedin", new PlatformInfo(
            R.drawable.ic_linkedin, "com.linkedin.android",
            "https://www.linkedin.com/login", "LinkedIn"));
        platformMap.put("snapchat", new PlatformInfo(
            R.drawable.ic_snapchat, "com.snapchat.android",
            "https://accounts.snapchat.com/accounts/login", "Snapchat"));
        platformMap.put("tiktok", new PlatformInfo(
            R.drawable.ic_tiktok, "com.zhiliaoapp.musically",
            "https://www.tiktok.com/login", "TikTok"));
        platformMap.put("youtube", new PlatformInfo(
            R.drawable.ic_youtube, "com.google.android.youtube",
            "https://accounts.google.com/signin", "YouTube"));

        // Google Services
        platformMap.put("gmail", new PlatformInfo(
            R.drawable.ic_gmail, "com.google.android.gm",
            "https://accounts.google.com/signin", "Gmail"));
        platformMap.put("google", new PlatformInfo(
            R.drawable.ic_google, "com.google.android.googlequicksearchbox",
            "https://accounts.google.com/signin", "Google"));
        platformMap.put("google account", new PlatformInfo(
            R.drawable.ic_google, "com.google.android.googlequicksearchbox",
            "https://accounts.google.com/signin", "Google Account"));
        platformMap.put("google drive", new PlatformInfo(
            R.drawable.ic_google_drive, "com.google.android.apps.docs",
            "https://accounts.google.com/signin", "Google Drive"));
        platformMap.put("google photos", new PlatformInfo(
            R.drawable.ic_google_photos, "com.google.android.apps.photos",
            "https://accounts.google.com/signin", "Google Photos"));

        // Microsoft Services
        platformMap.put("microsoft", new PlatformInfo(
            R.drawable.ic_microsoft, "com.microsoft.office.outlook",
            "https://login.microsoftonline.com/", "Microsoft"));
        platformMap.put("outlook", new PlatformInfo(
            R.drawable.ic_outlook, "com.microsoft.office.outlook",
            "https://outlook.live.com/owa/", "Outlook"));
        platformMap.put("skype", new PlatformInfo(
            R.drawable.ic_skype, "com.skype.raider",
            "https://login.skype.com/", "Skype"));
        platformMap.put("xbox", new PlatformInfo(
            R.drawable.ic_xbox, "com.microsoft.xboxone.smartglass",
            "https://login.live.com/", "Xbox"));

        // Samsung Services
        platformMap.put("samsung", new PlatformInfo(
            R.drawable.ic_samsung, "com.samsung.android.samsungpass",
            "https://account.samsung.com/accounts/v1/STWS/signIn", "Samsung"));
        platformMap.put("samsung account", new PlatformInfo(
            R.drawable.ic_samsung, "com.samsung.android.samsungpass",
            "https://account.samsung.com/accounts/v1/STWS/signIn", "Samsung Account"));

        // Apple Services (no Android app, web only)
        platformMap.put("apple", new PlatformInfo(
            R.drawable.ic_apple, null,
            "https://appleid.apple.com/sign-in", "Apple ID"));
        platformMap.put("apple id", new PlatformInfo(
            R.drawable.ic_apple, null,
            "https://appleid.apple.com/sign-in", "Apple ID"));
        platformMap.put("icloud", new PlatformInfo(
            R.drawable.ic_icloud, null,
            "https://www.icloud.com/", "iCloud"));

        // Streaming and Shopping Services
        platformMap.put("netflix", new PlatformInfo(
            R.drawable.ic_netflix, "com.netflix.mediaclient",
            "https://www.netflix.com/login", "Netflix"));
        platformMap.put("amazon", new PlatformInfo(
            R.drawable.ic_amazon, "com.amazon.mShop.android.shopping",
            "https://www.amazon.com/ap/signin", "Amazon"));
        platformMap.put("prime video", new PlatformInfo(
            R.drawable.ic_prime_video, "com.amazon.avod.thirdpartyclient",
            "https://www.amazon.com/ap/signin", "Prime Video"));
        platformMap.put("disney+", new PlatformInfo(
            R.drawable.ic_disney_plus, "com.disney.disneyplus",
            "https://www.disneyplus.com/login", "Disney+"));
        platformMap.put("spotify", new PlatformInfo(
            R.drawable.ic_spotify, "com.spotify.music",
            "https://accounts.spotify.com/login", "Spotify"));
        platformMap.put("hulu", new PlatformInfo(
            R.drawable.ic_hulu, "com.hulu.plus",
            "https://auth.hulu.com/web/login", "Hulu"));

        // Gaming Platforms
        platformMap.put("steam", new PlatformInfo(
            R.drawable.ic_steam, "com.valvesoftware.android.steam.community",
            "https://store.steampowered.com/login/", "Steam"));
        platformMap.put("epic games", new PlatformInfo(
            R.drawable.ic_epic_games, "com.epicgames.portal",
            "https://www.epicgames.com/id/login", "Epic Games"));
        platformMap.put("playstation", new PlatformInfo(
            R.drawable.ic_playstation, "com.playstation.mobileps",
            "https://id.sonyentertainmentnetwork.com/signin/", "PlayStation"));
        platformMap.put("nintendo", new PlatformInfo(
            R.drawable.ic_nintendo, "com.nintendo.znca",
            "https://accounts.nintendo.com/login", "Nintendo"));

        // Communication Apps
        platformMap.put("whatsapp", new PlatformInfo(
            R.drawable.ic_whatsapp, "com.whatsapp",
            "https://web.whatsapp.com/", "WhatsApp"));
        platformMap.put("telegram", new PlatformInfo(
            R.drawable.ic_telegram, "org.telegram.messenger",
            "https://web.telegram.org/", "Telegram"));
        platformMap.put("discord", new PlatformInfo(
            R.drawable.ic_discord, "com.discord",
            "https://discord.com/login", "Discord"));
        platformMap.put("slack", new PlatformInfo(
            R.drawable.ic_slack, "com.Slack",
            "https://slack.com/signin", "Slack"));

        // Finance and Storage Apps
        platformMap.put("paypal", new PlatformInfo(
            R.drawable.ic_paypal, "com.paypal.android.p2pmobile",
            "https://www.paypal.com/signin", "PayPal"));
        platformMap.put("venmo", new PlatformInfo(
            R.drawable.ic_venmo, "com.venmo",
            "https://venmo.com/account/sign-in", "Venmo"));
        platformMap.put("dropbox", new PlatformInfo(
            R.drawable.ic_dropbox, "com.dropbox.android",
            "https://www.dropbox.com/login", "Dropbox"));

        // Developer/Community
        platformMap.put("github", new PlatformInfo(
            R.drawable.ic_github, "com.github.android",
            "https://github.com/login", "GitHub"));
        platformMap.put("reddit", new PlatformInfo(
            R.drawable.ic_reddit, "com.reddit.frontpage",
            "https://www.reddit.com/login/", "Reddit"));

        // Other Social
        platformMap.put("pinterest", new PlatformInfo(
            R.drawable.ic_pinterest, "com.pinterest",
            "https://www.pinterest.com/login/", "Pinterest"));
        platformMap.put("tumblr", new PlatformInfo(
            R.drawable.ic_tumblr, "com.tumblr",
            "https://www.tumblr.com/login", "Tumblr"));

        // Work/Productivity
        platformMap.put("zoom", new PlatformInfo(
            R.drawable.ic_zoom, "us.zoom.videomeetings",
            "https://zoom.us/signin", "Zoom"));

        // Default/Unknown
        platformMap.put("default", new PlatformInfo(
            R.drawable.ic_platform_generic, null,
            null, "Unknown Platform"));
    }

    /**
     * Immutable record. A null packageName skips the app launch, as for the Apple, iCloud and
     * default entries. A null webUrl skips the browser, and only "default" has one, so it is the
     * record that ends in "Login not available".
     */
    public static class PlatformInfo {
        public final int iconResource;
        public final String packageName;
        public final String webUrl;
        public final String displayName;

        public PlatformInfo(int iconResource, String packageName, String webUrl, String displayName) {
            this.iconResource = iconResource;
            this.packageName = packageName;
            this.webUrl = webUrl;
            this.displayName = displayName;
        }
    }

    /**
     * Get platform information by name (case insensitive)
     */
    public static PlatformInfo getPlatformInfo(String platformName) {
        // Null or blank names go straight to the default record, so this method returns null only
        // if that entry is removed.
        if (platformName == null || platformName.trim().isEmpty()) {
            return platformMap.get("default");
        }

        // Locale.ROOT keeps lowercasing the same on every device locale, for example the Turkish
        // dotless i. Only the ends are trimmed, so "google  drive" with two inner spaces misses
        // the exact match.
        String normalizedName = platformName.toLowerCase(Locale.ROOT).trim();

        // Try exact match first
        if (platformMap.containsKey(normalizedName)) {
            return platformMap.get(normalizedName);
        }

        // Try partial matching: the longest key that stands as a whole word in the name ("my
        // netflix", "facebook.com"), else the one key that holds the name ("tube" finds
        // "youtube"). A letter inside a word, such as the "x" of "roblox", or a fragment of
        // several keys matches nothing.
        PlatformInfo wordMatch = null;
        // fragmentMatch keeps only the last key that contained the name. It is used only when
        // fragmentMatches is exactly 1, because HashMap iteration order is unspecified.
        PlatformInfo fragmentMatch = null;
        int fragmentMatches = 0;
        // Length of the longest whole-word key found so far. Because the test is strict, an
        // equally long later key cannot replace it. For "google drive backup", "google drive" (12)
        // wins over "google" (6) whichever is visited first.
        int wordLength = 0;
        for (Map.Entry<String, PlatformInfo> entry : platformMap.entrySet()) {
            String key = entry.getKey();
            // The lookarounds forbid a letter or digit directly before or after the key, so
            // spaces, punctuation and the string ends count as boundaries. "facebook.com" matches
            // "facebook", but "netflix2" does not match "netflix". Pattern.quote keeps the "+" of
            // "disney+" literal. A pattern is compiled for each key on every call that misses the
            // exact match.
            if (key.length() > wordLength && Pattern.compile("(?<![\\p{L}\\p{N}])" + Pattern.quote(key)
                    + "(?![\\p{L}\\p{N}])").matcher(normalizedName).find()) {
                wordMatch = entry.getValue();
                wordLength = key.length();
            } else if (key.contains(normalizedName)) {
                fragmentMatch = entry.getValue();
                fragmentMatches++;
            }
        }
        // Any whole-word match beats any fragment result, however many fragments were counted.
        if (wordMatch != null) {
            return wordMatch;
        }
        if (fragmentMatches == 1) {
            return fragmentMatch;
        }

        // Return default if no match found
        return platformMap.get("default");
    }

    /**
     * Open platform app or login web page, showing the username and copying the password
     */
    public static void openPlatformLogin(Context context, String platformName,
                                       String username, String password) {
        // Never null while the "default" entry exists, so the field reads below are guarded by
        // that entry.
        PlatformInfo platformInfo = getPlatformInfo(platformName);

        // Try to open app first
        if (platformInfo.packageName != null && isAppInstalled(context, platformInfo.packageName)) {
            // Any exception while launching, such as ActivityNotFoundException or
            // SecurityException, is swallowed so the browser path below still runs.
            try {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(platformInfo.packageName);
                // A null intent means the package has no launcher activity. In that case control
                // drops to the web page, just as if the app were absent.
                if (intent != null) {
                    // Needed because the context may be a non-Activity context, and starting an
                    // activity from one without a new task throws.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);

                    // Show helpful toast with credentials
                    Toast.makeText(context, "Opening " + platformInfo.displayName + " app",
                        Toast.LENGTH_SHORT).show();

                    showCredentialsToast(context, username, password);
                    // Returning here stops the web page from also opening after a successful app
                    // launch.
                    return;
                }
            } catch (Exception e) {
                // Fall through to web login
            }
        }

        // Try to open web page
        if (platformInfo.webUrl != null) {
            try {
                // An https VIEW intent lets the system pick a browser. If nothing can handle it,
                // startActivity throws ActivityNotFoundException, which the catch turns into the
                // "Unable to open" toast.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(platformInfo.webUrl));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);

                Toast.makeText(context, "Opening " + platformInfo.displayName + " in browser",
                    Toast.LENGTH_SHORT).show();

                showCredentialsToast(context, username, password);
            } catch (Exception e) {
                Toast.makeText(context, "Unable to open " + platformInfo.displayName,
                    Toast.LENGTH_SHORT).show();
            }
        } else {
            // With the current table this is reached only by names that resolve to the default
            // record, so the text reads "Login not available for Unknown Platform".
            Toast.makeText(context, "Login not available for " + platformInfo.displayName,
                Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Show the username in a toast and copy the password to the clipboard
     */
    private static void showCredentialsToast(Context context, String username, String password) {
        // The password is never shown, only its copy is announced. A null username appears as the
        // text "null" through string concatenation.
        String message = "Username: " + username + "\nPassword copied to clipboard";
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();

        // Copy password to clipboard, marked as sensitive content
        ClipboardManager clipboard =
            (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // "password" is the clip's description label. The clip text is the raw password.
        ClipData clip =
            ClipData.newPlainText("password", password);
        // ClipDescription.setExtras exists only from API 24, so older devices get the clip without
        // the sensitive flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            PersistableBundle extras = new PersistableBundle();
            // The EXTRA_IS_SENSITIVE constant exists only from API 33. Older releases get the same
            // key as a literal string so the code compiles and runs there, and any system that
            // reads the key can still hide the clipboard preview.
            extras.putBoolean(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? ClipDescription.EXTRA_IS_SENSITIVE
                : "android.content.extra.IS_SENSITIVE", true);
            clip.getDescription().setExtras(extras);
        }
        // This replaces whatever was on the clipboard. The extras must be set before this call,
        // because the clip is handed over here.
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Check if app is installed
     */
    private static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Throws NameNotFoundException for a package the PackageManager does not know, which
            // is the only failure mapped to false. The GET_ACTIVITIES detail it fetches is not
            // used.
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Get icon resource for platform
     */
    public static int getIconResource(String platformName) {
        // Uses the same lookup as the launcher, so an unknown or blank name gets the generic icon.
        return getPlatformInfo(platformName).iconResource;
    }

    /**
     * Get display name for platform
     */
    public static String getDisplayName(String platformName) {
        // An unknown or blank name yields "Unknown Platform", and "apple" and "apple id" both
        // yield "Apple ID".
        return getPlatformInfo(platformName).displayName;
    }
}

/*
 * Static helpers that convert values: dimensions by screen density, timestamps into relative text,
 * strings into MD5 hex, streams into text and objects into serialized bytes, plus lookups of
 * resources, installed packages and map entries by position. The methods do not call one another
 * and share only sScale, the density read from the App instance when the class first loads, so
 * App.getInstance() must already return a usable instance before any method here is first used.
 */
package se.bradavo.fovea.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

import se.bradavo.fovea.App;

public class ACUtils {

    /**
     * Builds the qualified name "package:string/name"; getIdentifier returns 0 when no such string
     * exists, and getString(0) then throws Resources.NotFoundException.
     */
    public static String getStringResourceByName(Context context, String aString) {
        String packageName = context.getPackageName();
        int resId = context.getResources().getIdentifier(packageName + ":string/" + aString, null, null);
        return context.getString(resId);
    }

    /**
     * Reads the density on every call, unlike dp2px; adding 0.5 before the cast rounds to nearest,
     * e.g. 3 dp at density 1.5 gives 4.5 + 0.5 = 5 px.
     */
    public static int convertToDensityPixels(int densityPixels) {
        float scaleFactor = App.getInstance().getResources().getDisplayMetrics().density;
        int pixels = (int) (densityPixels * scaleFactor + 0.5f);
        return pixels;
    }

    /**
     * Captured once at class load, so dp2px and px2dp never see a later density change.
     */
    private static final float sScale = App.getInstance().getResources().getDisplayMetrics().density;

    public static int dp2px(int dp) {
        return (int) (dp * sScale + 0.5f);
    }

    public static int dp2px(float dp) {
        return (int) (dp * sScale + 0.5f);
    }

    /**
     * Truncates rather than rounds: 5 px at density 1.5 gives 3.33, returned as 3.
     */
    public static int px2dp(int px) {
        return (int) (px / sScale);
    }

    public static boolean isIntentAvailable(Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();
        // Compares the argument with installed package names, not intent actions.
        List<ApplicationInfo> packages = packageManager.getInstalledApplications(0);
        // Linear scan that stops at the first exact name match.
        for (int i = 0; i < packages.size(); i++) {
            if (packages.get(i).packageName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    public static String stringToUTF8(String aString) {
        try {
            aString.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return aString;
    }

    /**
     * Takes fromTime in seconds since the epoch; past times end in " ago" and future ones start
     * with "About ".
     */
    public static String timeAgoInWords(double fromTime) {
        String distanceInWords;

        // Whole seconds since the epoch
        double toTime = System.currentTimeMillis() / 1000L;

        // Rounded to whole minutes, so the integer bounds below leave no gaps; e.g. a fromTime
        // 7200 s ago gives 120 minutes, which falls in the 90 to 1439 range and yields "2 Hours
        // ago".
        double distanceInMinutes = Math.round((toTime - fromTime) / 60);
        boolean future = false;

        if (distanceInMinutes < 0) {
            future = true;
            distanceInMinutes *= -1;
        }

        // Zero minutes lands here too, giving "0 Minutes ago".
        if (distanceInMinutes <= 60) {
            String minutes = "Minutes";
            distanceInWords = Math.round(distanceInMinutes) + " " + minutes;
        } else if (distanceInMinutes <= 89) {
            distanceInWords = "1 Hour";
        } else if (distanceInMinutes >= 90 && distanceInMinutes <= 1439) {
            distanceInWords = (Math.round(distanceInMinutes / 60) + " Hours");
        } else if (distanceInMinutes >= 1440 && distanceInMinutes <= 2879) {
            distanceInWords = "1 Day";
        } else if (distanceInMinutes >= 2880 && distanceInMinutes <= 43199) {
            distanceInWords = (Math.round((distanceInMinutes / 1440)) + " Days");
        } else if (distanceInMinutes >= 43200 && distanceInMinutes <= 86399) {
            distanceInWords = "1 Month";
        } else if (distanceInMinutes >= 86400 && distanceInMinutes <= 525599) {
            // A month counts as 43200 minutes (30 days) and a year as 525600 (365 days); 100000
            // minutes gives round(2.31), so "2 Months".
            distanceInWords = (Math.round((distanceInMinutes / 43200)) + " Months");
        } else if (distanceInMinutes >= 525600 && distanceInMinutes <= 1051199) {
            distanceInWords = ("1 Year");
        } else {
            distanceInWords = (Math.round((distanceInMinutes / 525600)) + " Years");
        }

        if (future)
            distanceInWords = "About " + distanceInWords;
        else
            distanceInWords += " ago";

        return distanceInWords;
    }

    public static String stringToMD5(String stringToEncode) {
        String result = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.reset();
            // Update with the data
            byte[] data = stringToEncode.getBytes();
            // The bytes come from the platform default charset, so the digest of non-ASCII text
            // depends on it.
            digest.update(data);

            // Get the hash's bytes
            byte[] bytes = digest.digest();

            // Convert it to hexadecimal format

            int len = bytes.length;
            // Two hex digits per byte, so the 16 digest bytes give 32 characters.
            StringBuilder sb = new StringBuilder(len << 1);
            for (int i = 0; i < len; i++) {
                // Masking with 0xf0 drops sign extension before the shift: byte 0xAB (-85) gives
                // 10 and then 11, written as "ab", since forDigit yields lowercase.
                sb.append(Character.forDigit((bytes[i] & 0xf0) >> 4, 16));
                sb.append(Character.forDigit(bytes[i] & 0x0f, 16));
            }

            // return hex format
            result = sb.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // Null only when the MD5 algorithm is unavailable.
        return result;
    }

    public static String makeStringFromStream(InputStream stream) {
        // A null stream, or one that fails while it is read, gives null; otherwise every line ends
        // in "\n", including the last.
        String result = null;

        if (stream != null) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            StringBuilder stringBuilder = new StringBuilder();

            String line = null;
            try {
                // readLine strips "\r\n", "\n" and "\r" alike, so every line ending becomes "\n".
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line + "\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                // Closes the caller's stream after both success and failure, so the caller cannot
                // reuse it.
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            result = stringBuilder.toString();
        }

        return result;
    }

    /**
     * Walks entries in the map's iteration order, which for a HashMap is not insertion order; a
     * negative or out-of-range position gives null, and the cost grows with the position.
     */
    public static Object getKeyFromHashMapAt(Map<Object, Object> aMap, int aPosition) {
        int i = 0;
        for (Map.Entry<Object, Object> entry : aMap.entrySet()) {
            if (i == aPosition)
                return entry.getKey();
            i++;
        }

        return null;
    }

    /**
     * Same walk as getKeyFromHashMapAt but returns the value, so null also results when the stored
     * value is null; unlike it, this needs an instance.
     */
    public Object getValueFromHashMapAt(Map<Object, Object> aMap, int aPosition) {
        int i = 0;
        for (Map.Entry<Object, Object> entry : aMap.entrySet()) {
            if (i == aPosition)
                return entry.getValue();
            i++;
        }

        return null;
    }

    /**
     * Uses Java serialization; an object graph with a non-Serializable part throws
     * NotSerializableException, which is an IOException.
     */
    public static byte[] getBytes(Object obj) throws java.io.IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(obj);
        oos.flush();
        oos.close();
        bos.close();
        // Read after close, which ByteArrayOutputStream allows; closing the ObjectOutputStream
        // first pushes out everything it buffered.
        byte[] data = bos.toByteArray();

        return data;
    }
}

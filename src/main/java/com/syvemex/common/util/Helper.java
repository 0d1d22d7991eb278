/*
 * Static utilities used across the app: parsing and formatting ISO date strings, a stored
 * per-install ID, the input checks used by ProfileViewModel, a version comparison, a network check
 * and fixed support contact values. Nothing needs an instance, and state lives in static fields,
 * some of them public and mutable. The date methods fail in different ways: parseIsoDateTime and
 * parseUtcDateTime return null on text that does not match, while the formatting methods that
 * parse first and the two offset readers throw ParseException to their caller.
 */
package com.syvemex.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.syvemex.common.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

public class Helper {
    public static SQLiteDB database;// Create local db

    public static String shownServiceMessage = "";
    public static boolean debugMode = false;
    public static double latitude = 0;
    public static double longitude = 0;
    private static Context appContext;
    /**
     * Cache for getUniqueId, filled on the first call from preferences or from a new UUID.
     */
    private static String uniqueId = null;
    private static String supportEmail = "support@app.example";
    private static String supportPhone = "+15550100000";
    private static String websiteUrl = "https://www.app.example/";

    /**
     * The UTC form expects a literal trailing Z and reads the time as GMT; the other form reads it
     * in the device's default time zone and has no zone marker.
     */
    private static DateFormat getDateFormat(boolean isUtc)
    {
        if (isUtc)
        {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
            return df;
        }

        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
    }

    public static String formatIsoDateTime(Date value)
    {
        if (value == null)
            return null;

        // Uses the default locale and time zone, and the output carries no zone marker.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(value);
    }

    public static Date parseIsoDateTime(String value)
    {
        if (value == null)
            return null;

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        try
        {
            // A mismatch is caught, so the caller gets null rather than an exception.
            return simpleDateFormat.parse(value);
        }
        catch (ParseException e)
        {
            return null;
        }
    }

    /**
     * synchronized stops two concurrent first calls from creating two different IDs. The lookup
     * order is the static cache, then the stored preference, then a new random UUID. apply writes
     * to storage in the background, but the value is already cached in memory for later calls.
     */
    public static synchronized String getUniqueId(Context context) {
        if (uniqueId != null) {
            return uniqueId;
        } else {
            SharedPreferences defaultPrefs = context.getSharedPreferences("PREF_UNIQUE_ID", Context.MODE_PRIVATE);
            uniqueId = defaultPrefs.getString("PREF_UNIQUE_ID", null);
            if (uniqueId != null) {
                return uniqueId;
            } else {
                // No stored ID yet: generate one and persist it
                uniqueId = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = defaultPrefs.edit();
                editor.putString("PREF_UNIQUE_ID", uniqueId);
                editor.apply();

                return uniqueId;
            }
        }
    }

    public static String formatIsoDate(Context context, String isoText) throws ParseException {
        DateFormat df = getDateFormat(false);
        // Parses in the default time zone; parse(String) may leave trailing text unread, so extra
        // characters after the seconds do not make it fail.
        Date date = df.parse(isoText);
        return formatDate(context, date);
    }

    public static String formatDate(Context context, Date date)
    {
        // Dates other than today and tomorrow get the default locale's standard date style.
        DateFormat df = DateFormat.getDateInstance();
        Calendar calendar = Calendar.getInstance();
        Calendar calendarNow = Calendar.getInstance();
        calendar.setTime(date);
        // Today and tomorrow are judged by calendar year and day of year in the default zone, not
        // by a 24-hour difference, so a time late tonight still counts as today.
        boolean isToday = calendar.get(Calendar.YEAR) == calendarNow.get(Calendar.YEAR) && calendar.get(Calendar.DAY_OF_YEAR) == calendarNow.get(Calendar.DAY_OF_YEAR);
        boolean isTomorrow = calendar.get(Calendar.YEAR) == calendarNow.get(Calendar.YEAR) && calendar.get(Calendar.DAY_OF_YEAR) == (calendarNow.get(Calendar.DAY_OF_YEAR) + 1);
        if (isToday)
            return context.getString(R.string.L1);
        if (isTomorrow)
            return context.getString(R.string.M1);
        return df.format(date);
    }

    public static String formatDateRange(Context context, String startIsoText, String endIsoText) throws ParseException {
        DateFormat df = getDateFormat(false);
        Date start = df.parse(startIsoText);
        Date end = df.parse(endIsoText);
        // Both ends pass through formatDate, so two times on the same day both give the today
        // label and collapse into one text; otherwise the result is "start - end".
        String startText = formatDate(context, start);
        String endText = formatDate(context, end);
        if (startText.equals(endText))
            return startText;
        return startText + " - " + endText;
    }

    public static String formatDateTimeString(Context context, String isoText) throws ParseException {
        DateFormat df = getDateFormat(false);
        Date date = df.parse(isoText);
        String dateText = formatDate(context, date);
        String timeText = formatTime(date);
        return dateText + " " + timeText;
    }

    public static String formatDateTime(Context context, Date date)
    {
        String dateText = formatDate(context, date);
        String timeText = formatTime(date);
        return dateText + " " + timeText;
    }

    public static String formatDateTimeRange(Context context, String startIsoText, String endIsoText) throws ParseException {
        DateFormat df = getDateFormat(false);
        Date start = df.parse(startIsoText);
        Date end = df.parse(endIsoText);
        String startDateText = formatDate(context, start);
        String endDateText = formatDate(context, end);
        if (startDateText.equals(endDateText))
        {
            // When both ends share a date label the date is written once, as "<label> 09:00 -
            // 17:00"; otherwise each end carries its own date.
            return startDateText + " " + formatTime(start) + " - " + formatTime(end);
        }
        return startDateText + " " + formatTime(start) + " - " + endDateText + " " + formatTime(end);
    }

    public static String formatTime(Date date)
    {
        // 24-hour clock, so a quarter past two in the afternoon shows as 14:15, not 2:15 PM.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return sdf.format(date);
    }

    public static String getSupportEmail() {
        return supportEmail;
    }

    public static String getSupportPhone() {
        return supportPhone;
    }

    public static String getWebsiteUrl() {
        return websiteUrl;
    }

    public static Date parseUtcDateTime(String value)
    {
        if (value == null)
            return null;

        // Requires a literal Z, so text carrying an offset such as +01:00 fails to parse and
        // yields null.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try
        {
            return simpleDateFormat.parse(value);
        }
        catch (ParseException e)
        {
            return null;
        }
    }

    /**
     * Reads ISO-8601 text with an offset, e.g. "2026-12-13T09:00:00+01:00" or "...Z" (grant start
     * and end). Unparseable text throws, so the calling repository reports an error state.
     */
    public static Date getDateTimeOffsetFormat(String value) throws ParseException
    {
        // Locale.US keeps the digit parsing independent of the device language.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(value);
    }

    /**
     * The UTC variant for the sharing rules' timestamps, e.g. "2026-12-01T00:00:00Z"; an explicit
     * offset such as "+01:00" is honoured as well.
     */
    public static Date getUtcDateTimeOffsetFormat(String value) throws ParseException
    {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDateFormat.parse(value);
    }

    /******************* Check if a valid name *********************/
    public static boolean isValidName(String name){

        // Spaces are removed before matching, so "A B" is checked as "AB" and passes the length
        // rule, while "A " shrinks to one character and fails.
        name = name.replace(" ", "");
        String regex = "^[a-zA-Z0-9àáâäãåąčćęèéêëėįìíîïłńòóôöõøùúûüųūÿýżźñçšžÀÁÂÄÃÅĄĆČĖĘÈÉÊËÌÍÎÏĮŁŃÒÓÔÖÕØÙÚÛÜŲŪŸÝŻŹÑßÇŒÆŠŽ∂ðАБВГДЕЁЖЗИЙЈКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯЉЊЂЋабвгдеёжзийјклмнопрстуфхцчшщъыьэюяђћљњ ,.'-]+?";
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);

        // matches() needs the whole string to consist of allowed characters, so the lazy
        // quantifier changes nothing; the length check then rejects a single character.
        return pattern.matcher(name).matches() && name.length() > 1;
    }

    /******************* Check if a valid phone number *********************/
    public static boolean isValidPhone(String phone){

        // Counts characters only, whatever they are: "1234567" fails and "12345678" passes.
        return phone.length() > 7;
    }

    /******************** Get App Version **********************/
    public static String getAppVersion(Context context)
    {
        String version = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Builds versionName, a dot, then versionCode; a versionName of 2.5 with versionCode 7
            // gives "2.5.7", which isVersionUpToDate reads as three parts.
            version = pInfo.versionName + "." + pInfo.versionCode;
        } catch (Exception e) {
            Log.e("getVersion", "############ Error checking version ", e);
        }
        // An empty string is returned when the package lookup fails.
        return version;
    }

    public static boolean isVersionUpToDate(String version, Context context)
    {
        // Starts as up to date: an empty argument, an empty app version or any parse failure
        // leaves it true.
        boolean result = true;
        String appVersion = getAppVersion(context);

        try {
            if (!version.equals("") && !appVersion.equals("")) {
                int major = Integer.parseInt(appVersion.split("\\.")[0]);
                int minor = Integer.parseInt(appVersion.split("\\.")[1]);
                int build = Integer.parseInt(appVersion.split("\\.")[2]);
                // Parts are weighted 100000, 100 and 1, so 2.5.7 gives 200507; against a minimum
                // of 2.6.0, which gives 200600, the app counts as outdated. Only the first three
                // parts are read, and fewer than three throws, which the catch turns into true.
                int appVersionNumber = major * 100000 + minor * 100 + build;

                major = Integer.parseInt(version.split("\\.")[0]);
                minor = Integer.parseInt(version.split("\\.")[1]);
                build = Integer.parseInt(version.split("\\.")[2]);
                int minVersionNumber = major * 100000 + minor * 100 + build;

                if (appVersionNumber < minVersionNumber)
                    result = false;
            }
        } catch (Exception e) {
            Log.e("isVersionUpToDate", "############ Error checking version ", e);
        }

        return result;
    }

    /******************* CheckInternetConnection *****************/
    public static boolean isNetworkAvailable(final Context context)
    {
        try
        {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            // True only for an active network that reports itself connected; an exception while
            // querying returns true as well.
            if (activeNetwork != null && activeNetwork.isConnected())
                return true;
        }
        catch (Exception e) {
            return true;
        }

        return false;
    }

    public static boolean isNullOrEmpty(final String value)
    {
        return value == null || value.isEmpty();
    }

    public static void setAppContext(Context context)
    {
        appContext = context;
    }
}

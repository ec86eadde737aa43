/*
 * Static helpers used by the workers and the UI: parsing stored items, counters and '#'-joined
 * lists kept in the default shared preferences, WorkManager scheduling, CSV export and
 * notification channel setup. Scheduling happens in two stages. scheduleDelayedCheck enqueues a
 * one-time SetupDelayedCheckWorker timed to Bucharest working hours, and that worker later calls
 * schedulePeriodicCheck to start the repeating StatusCheckWorker. The update list and counters
 * stored here are the ones StatusCheckWorker reads at the start of a run and writes back at the
 * end.
 */
package com.selnolor.rgitracker.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.Toast;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.selnolor.rgitracker.MainActivity;
import com.selnolor.rgitracker.R;
import com.selnolor.rgitracker.model.TrackedItem;
import com.selnolor.rgitracker.model.TrackedItemDetail;
import com.selnolor.rgitracker.service.SetupDelayedCheckWorker;
import com.selnolor.rgitracker.service.StatusCheckWorker;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class RgiUtils {

    /**
     * 30 × 86,400,000 ms = 2,592,000,000 ms.
     */
    public static final long THIRTY_DAYS_MILLIS = TimeUnit.DAYS.toMillis(30);
    /**
     * Stays empty until loadVersionName succeeds.
     */
    public static String versionLabel = "";


    /**
     * An item whose parse throws is printed and skipped, so the result can be shorter than the
     * input and its positions may not match. A null returned by parseDetail is added as it is.
     */
    public static List<TrackedItemDetail> convertAll(List<TrackedItem> items) {
        final List<TrackedItemDetail> details = new ArrayList<>();

        for (TrackedItem item : items) {
            try {
                details.add(HtmlParser.parseDetail(item));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return details;
    }

    /**
     * Sets versionLabel to "Versiunea " followed by the package version name. If the lookup fails,
     * the previous value is kept.
     */
    public static void loadVersionName(Context ctx) {
        try {
            PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            versionLabel = "Versiunea " + pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void setUnresolvedCount(Context ctx, int count) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        editor.putInt("count_upd_unresolved", count);
        // commit writes synchronously, so the value is stored before the method returns. The same
        // holds for the other setters in this class.
        editor.commit();
    }

    public static void setResolvedCount(Context ctx, int count) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        editor.putInt("count_upd_resolved", count);
        editor.commit();
    }

    /**
     * Returns 0 if the counter was never stored; the same applies to getUnresolvedCount.
     */
    public static int getResolvedCount(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getInt("count_upd_resolved", 0);
    }

    public static int getUnresolvedCount(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getInt("count_upd_unresolved", 0);
    }

    /**
     * Joins the serials with '#' and drops the trailing separator, so ["A","B"] is stored as "A#B"
     * and an empty list as an empty string. A serial containing '#' would come back as several
     * entries.
     */
    public static void saveUpdates(Context ctx, List<String> serials) {
        StringBuilder sb = new StringBuilder();
        for (String serial : serials) {
            sb.append(serial);
            sb.append("#");
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }

        PreferenceManager.getDefaultSharedPreferences(ctx)
                .edit().putString("pref_updates", sb.toString())
                .commit();
    }

    /**
     * Reverses saveUpdates. It returns a new, resizable ArrayList so callers can add to it, and an
     * empty list when nothing is stored.
     */
    public static List<String> loadUpdates(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String textStored = prefs.getString("pref_updates", "");
        if (!TextUtils.isEmpty(textStored)) {
            String[] items = textStored.split("#");
            return new ArrayList<>(Arrays.asList(items));
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Keeps at most three timestamps, oldest first: with [t1,t2,t3] stored, t1 is dropped and t4
     * appended, giving [t2,t3,t4].
     */
    public static void recordCheckDate(Context ctx, long checkMillis) {
        StringBuilder sb = new StringBuilder();
        Queue<String> dates = getRecentDates(ctx);
        if (dates.size() >= 3) {
            dates.poll();
        }
        dates.add(String.valueOf(checkMillis));

        for (String date : dates) {
            sb.append(date);
            sb.append("#");
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        PreferenceManager.getDefaultSharedPreferences(ctx)
                .edit().putString("last_4rgi_dates", sb.toString())
                .commit();
    }

    /**
     * Entries keep their stored order, so poll removes the oldest.
     */
    public static Queue<String> getRecentDates(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String textStored = prefs.getString("last_4rgi_dates", "");
        if (!TextUtils.isEmpty(textStored)) {
            String[] items = textStored.split("#");
            Queue<String> datesList = new LinkedList<>();
            for (String item : items) {
                datesList.add(item);
            }
            return datesList;
        } else {
            return new LinkedList<>();
        }
    }


    /**
     * The ctx parameter is not used. REPLACE on the unique name means a new interval replaces any
     * existing schedule. Runs need a connected network, and WorkManager raises intervals below 15
     * minutes to its minimum.
     */
    public static void schedulePeriodicCheck(Context ctx, String syncValue) {
        if ("-1".equals(syncValue)) {
            // a sync value of -1 cancels the periodic status checks
            WorkManager.getInstance().cancelUniqueWork("rgitracker.periodic.check");
        } else {
            // set up a periodic work with network constraint
            long intervalMinutes = Long.parseLong(syncValue);
            Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
            PeriodicWorkRequest workRequest = new PeriodicWorkRequest
                    .Builder(StatusCheckWorker.class, intervalMinutes, TimeUnit.MINUTES)
                    .setConstraints(constraints)
                    .addTag("rgitracker.periodic.check")
                    .build();

            WorkManager.getInstance().enqueueUniquePeriodicWork("rgitracker.periodic.check", ExistingPeriodicWorkPolicy.REPLACE, workRequest);
        }
    }

    /**
     * Works out the first run time on the Europe/Bucharest clock, then enqueues a one-time worker
     * that will start the periodic checks with the same syncValue.
     */
    public static void scheduleDelayedCheck(Context ctx, String syncValue) {
        TimeZone timeZone = TimeZone.getTimeZone("Europe/Bucharest");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(timeZone);

        int dow = calendar.get(Calendar.DAY_OF_WEEK);
        boolean sundayOrSaturday = (dow == Calendar.SATURDAY || dow == Calendar.SUNDAY);
        // True from 20:00 onward.
        boolean pastClosingHour = calendar.get(Calendar.HOUR_OF_DAY) > 19;

        // On weekends, or from 20:00, the run moves to 07:00 on the next weekday. Only the hour is
        // set, so minutes and seconds are kept, for example 21:35 on a Tuesday becomes 07:35 on
        // Wednesday.
        if (sundayOrSaturday || pastClosingHour) {
            // move to the next working day at 7 o'clock
            moveToNextWeekday(calendar);
        } else {
            // Before 06:00 the run moves to 07:00 today, keeping the minutes, so 05:30 becomes
            // 07:30. From 06:00 to 19:59 it is now plus syncValue minutes, so 14:10 with "60"
            // gives 15:10.
            if (calendar.get(Calendar.HOUR_OF_DAY) < 6) {
                // start at 7 o'clock today
                calendar.set(Calendar.HOUR_OF_DAY, 7);
            } else {
                // sync value minutes past current time
                calendar.add(Calendar.MINUTE, Integer.parseInt(syncValue));
            }
        }

        Data extras = new Data.Builder().putString("com.selnolor.rgitracker.syncfreq", syncValue).build();

        // The delay is the target time minus now, in milliseconds.
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(SetupDelayedCheckWorker.class)
                .setInitialDelay(calendar.getTimeInMillis() - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
                .setInputData(extras)
                .build();

        // REPLACE keeps only the most recently requested delayed start.
        WorkManager.getInstance().enqueueUniqueWork("rgitracker.delay.check", ExistingWorkPolicy.REPLACE, workRequest);
    }

    /**
     * The Calendar constants run from SUNDAY=1 to SATURDAY=7. For Friday (6), ((7-6)+2)%7 = 3
     * days; for Saturday (7), 2; for Sunday (1), (6+2)%7 = 1. All three land on Monday.
     */
    private static void moveToNextWeekday(Calendar calendar) {
        // if in the weekend will go to Monday
        // if on Friday will go to Monday
        // otherwise will go to next day
        int dow = calendar.get(Calendar.DAY_OF_WEEK);
        if (dow == Calendar.SATURDAY || dow == Calendar.SUNDAY || dow == Calendar.FRIDAY) {
            calendar.add(Calendar.DAY_OF_YEAR, ((7 - dow) + 2) % 7);
        } else {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        // also make sure it starts at 7 o'clock
        calendar.set(Calendar.HOUR_OF_DAY, 7);
    }


    /**
     * Exports the given items as CSV into the public downloads directory.
     */
    public static void exportToCsv(Context ctx, String name, List<TrackedItem> items) {
        // A null or empty list only shows a toast, and no file is written.
        if (items == null || items.size() == 0) {
            Toast.makeText(ctx, R.string.txt_export_no_data, Toast.LENGTH_LONG).show();
        } else {
            try {
                File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                downloadDir.mkdirs();

                // default file name from the current time
                if (TextUtils.isEmpty(name)) {
                    name = "RGITracker_export" + System.currentTimeMillis() + ".csv";
                } else if (!name.endsWith(".csv")) {
                    name += ".csv";
                }

                File exportFile = new File(downloadDir, name);
                // FileWriter creates the file or overwrites one with the same name.
                final FileWriter fileWriter = new FileWriter(exportFile);
                final BufferedWriter bw = new BufferedWriter(fileWriter);
                try {
                    // Seven columns. Commas in the category, owner and date are replaced with
                    // spaces so they do not split fields; the status and BCPI name are written as
                    // they are.
                    bw.write("Numar_RGI, BCPI, Titlu, Stare, Proprietar, Ultima_Verificare, Ridicata");
                    bw.newLine();

                    for (TrackedItem item : items) {
                        TrackedItemDetail detail = HtmlParser.parseDetail(item);
                        // extract BCPI from serial
                        String bcpi = detail.getSerial();
                        // The text before '_' in the serial must be a whole number; it is the BCPI
                        // code that gives the BCPI name.
                        bcpi = bcpi.substring(0, bcpi.indexOf("_"));
                        // A prefix that is not a number throws NumberFormatException. The catch
                        // below shows the error toast, and the file keeps the rows already
                        // written.
                        bcpi = MainActivity.loadBcpiNames(ctx.getResources()).get(Integer.parseInt(bcpi));

                        bw.write(detail.getRequestNumber() + ",");
                        bw.write(bcpi + ",");
                        bw.write(detail.getCategory().replace(",", " ") + ",");
                        bw.write(detail.getStatus() + ",");
                        bw.write(detail.getOwner().replace(",", " ") + ",");
                        // Shows the last check as an abbreviated date and time.
                        bw.write(DateUtils.formatDateTime(ctx, detail.getLastCheck().getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL)
                                .replace(",", " ") + ",");
                        // "Da" if the request was withdrawn, otherwise "Nu".
                        bw.write(detail.isWithdrawn() ? "Da" : "Nu");
                        bw.newLine();
                    }

                    bw.flush();
                } finally {
                    // closed also when an item fails to parse
                    bw.close();
                }

                // make file appear in the UI media scanner
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                // The broadcast asks the media scanner to index the new file so other apps can see
                // it.
                mediaScanIntent.setData(Uri.fromFile(exportFile));
                ctx.sendBroadcast(mediaScanIntent);

                // Only the directory name and file name are shown, not the full path.
                Toast.makeText(ctx, "Export realizat in:\n" + downloadDir.getName() + File.separator + exportFile.getName(), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(ctx, "Eroare in exportarea datelor!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Registers the "rgi_notif_01" channel that StatusCheckWorker posts to. On API levels below 26
     * it does nothing, since channels do not exist there. Creating a channel that already exists
     * is harmless.
     */
    public static void createNotificationChannel(Context ctx) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = ctx.getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("rgi_notif_01", name, importance);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = ctx.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

}

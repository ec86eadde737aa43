/*
 * Polls the server for every active tracked request, saves the fresh HTML and compares the newly
 * parsed status, history and notes with the previous parse to decide whether the request is
 * resolved or has changed. The resolved and unresolved counters and the list of updated serials
 * are read from preferences before the loop. They are changed in memory for each item and written
 * back once, after the loop. A notification follows if either counter is positive. A failed fetch
 * marks the whole run as failed but does not stop the remaining items.
 */
package com.selnolor.rgitracker.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.selnolor.rgitracker.MainActivity;
import com.selnolor.rgitracker.R;
import com.selnolor.rgitracker.db.RequestStore;
import com.selnolor.rgitracker.model.HistoryEntry;
import com.selnolor.rgitracker.model.Note;
import com.selnolor.rgitracker.model.TrackedItem;
import com.selnolor.rgitracker.model.TrackedItemDetail;
import com.selnolor.rgitracker.net.ServerRequest;
import com.selnolor.rgitracker.util.HtmlParser;
import com.selnolor.rgitracker.util.RgiUtils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;

public class StatusCheckWorker extends Worker {

    public StatusCheckWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Returns failure if any fetch was not RES_OK, otherwise success. A NoSuchElementException or
     * ParseException while parsing one item is printed, that item is not saved, and the loop goes
     * on.
     */
    @Override
    public ListenableWorker.Result doWork() {
        Log.d("StatusCheckService", " [ launchStatusCheck ] ");

        ListenableWorker.Result result = ListenableWorker.Result.success();

        // The counters build on the stored values and are not recomputed. An active item that
        // shows a resolved status raises countResolved on every run, even when its serial is
        // already in the list.
        int countResolved = RgiUtils.getResolvedCount(getApplicationContext());
        int countUnresolved = RgiUtils.getUnresolvedCount(getApplicationContext());

        List<String> updates = RgiUtils.loadUpdates(getApplicationContext());

        RequestStore db = RequestStore.getInstance(getApplicationContext());
        List<TrackedItem> activeItems = db.getActive();
        // Items that convertAll could not parse are dropped, so they are not checked in this run.
        List<TrackedItemDetail> items = RgiUtils.convertAll(activeItems);
        for (TrackedItemDetail item : items) {
            String serial = item.getSerial();

            // the serial starts with the BCPI code, followed by '_'
            String bcpiCode = serial.substring(0, serial.indexOf("_"));
            // The location is the BCPI code without its last three characters; for example, 123456
            // gives 123.
            String location = bcpiCode.substring(0, bcpiCode.length() - 3);
            Calendar cal = Calendar.getInstance();
            cal.setTime(item.getReceivedDate());
            // The query is built from the location, the BCPI code, the year the request was
            // received and the request number.
            String args = "o=" + location + "&b=" + bcpiCode + "&y=" + cal.get(Calendar.YEAR) + "&a=" + item.getRequestNumber();
            com.selnolor.rgitracker.net.Result res = new ServerRequest().fetch(args);
            if (res.getStatus() == com.selnolor.rgitracker.net.Result.ResultStatus.RES_OK) {
                String html = (String) res.getData();
                // The check date changes only after a successful fetch.
                item.setCheckedDate(new Date(System.currentTimeMillis()));
                item.setHtml(html);
                try {
                    // The comparisons below treat item's history and notes as the previous state
                    // and detail's as the fresh state parsed from the new HTML.
                    TrackedItemDetail detail = HtmlParser.parseDetail(item);
                    if (detail != null) {

                        // The match is case-insensitive and works on substrings, so any status
                        // containing either phrase counts as resolved.
                        String statusText = detail.getStatus().toLowerCase();

                        if (statusText.contains("Solutionat".toLowerCase()) ||
                                statusText.contains("Confirmare primire solutie".toLowerCase())) {
                            // increase resolved count
                            countResolved++;
                            if (!updates.contains(serial)) {
                                updates.add(serial);
                            }
                        } else {
                            // Starts as true so that, when the new history is empty, the notes
                            // check below decides on its own.
                            boolean statusMatches = true;
                            // check for new updates in the process history
                            List<HistoryEntry> newHistory = detail.getHistory();
                            if (newHistory.size() > 0) {
                                List<HistoryEntry> oldHistory = item.getHistory();
                                // With equal history lengths only the last location is compared,
                                // trimmed and ignoring case. A different length, for example 3 old
                                // entries against 4 new ones, or no old history at all, counts as
                                // an update.
                                if (oldHistory.size() > 0 && oldHistory.size() == newHistory.size()) {
                                    String oldLocation = oldHistory.get(oldHistory.size() - 1).getLocation();
                                    HistoryEntry newItem = newHistory.get(newHistory.size() - 1);
                                    String newLoc = newItem.getLocation().trim();
                                    statusMatches = newLoc.toLowerCase().equals(oldLocation.trim().toLowerCase());
                                    // Because of the contains check, countUnresolved rises at most
                                    // once per serial while that serial stays in the list.
                                    if (!statusMatches && !updates.contains(serial)) {
                                        updates.add(serial);
                                        countUnresolved++;
                                    }
                                } else {
                                    if (!updates.contains(serial)) {
                                        updates.add(serial);
                                        countUnresolved++;
                                    }
                                    statusMatches = false;
                                }
                            }

                            // check for the state of comments
                            List<Note> newNotes = detail.getNotes();
                            if (newNotes.size() > 0) {
                                // check if there is a new note comparing with old notes
                                List<Note> oldNotes = item.getNotes();
                                int oldCount = oldNotes.size();
                                // When the history already differs, the serial is already in the
                                // list, so this branch adds nothing more. With no previous notes,
                                // any new note counts as an update.
                                if (!statusMatches || oldCount == 0) {
                                    // mark as updated when the history differs or there were no notes before
                                    if (!updates.contains(serial)) {
                                        updates.add(serial);
                                        countUnresolved++;
                                    }
                                } else {
                                    // check number of comments
                                    int newCount = newNotes.size();
                                    // When the note counts are equal, only the text of the last
                                    // note is compared, trimmed and ignoring case. A different
                                    // count counts as an update.
                                    if (newCount > 0 && newCount == oldNotes.size()) {
                                        // now check the note text if the count matches
                                        String oldComment = oldNotes.get(oldNotes.size() - 1).getText();
                                        String newComment = newNotes.get(newNotes.size() - 1).getText().trim();
                                        statusMatches = newComment.toLowerCase().equals(oldComment.trim().toLowerCase());
                                        if (!statusMatches && !updates.contains(serial)) {
                                            updates.add(serial);
                                            countUnresolved++;
                                        }
                                    } else {
                                        if (!updates.contains(serial)) {
                                            updates.add(serial);
                                            countUnresolved++;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // update db
                    db.update(item);
                } catch (NoSuchElementException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                // The loop carries on, and the run keeps the failure result even if later items
                // succeed.
                result = ListenableWorker.Result.failure();
                Log.e("StatusCheckService", "Eroare in obtinerea datelor!");
            }
        }

        // Saved only after the loop, so an uncaught exception partway through leaves the stored
        // list and counters as they were.
        RgiUtils.saveUpdates(getApplicationContext(), updates);
        RgiUtils.setUnresolvedCount(getApplicationContext(), countUnresolved);
        RgiUtils.setResolvedCount(getApplicationContext(), countResolved);
        // This tests the accumulated counters, so a notification is sent again on later runs while
        // earlier counts remain, even if nothing changed in this run.
        if ((countResolved + countUnresolved) > 0) {
            sendStatusNotification();
        }

        Log.i("StatusCheckService", "Completed service @ " + SystemClock.elapsedRealtime());

        return result;
    }

    /**
     * Posts one notification opening MainActivity, unless the user turned notifications off.
     * Notifications, vibration and sound default to on, with the system default notification
     * sound.
     */
    private void sendStatusNotification() {
        Context ctx = getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean notify = prefs.getBoolean(ctx.getString(R.string.prefkey_notif_new_status), true);
        if (notify) {
            final boolean vibrate = prefs.getBoolean(ctx.getString(R.string.prefkey_notif_new_status_vibrate), true);
            final String sound = prefs.getString(ctx.getString(R.string.prefkey_notif_new_status_ringtone), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());

            // sends a notification to inform the user
            Intent resultIntent = new Intent(ctx, MainActivity.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(resultIntent);
            // The back stack includes MainActivity's declared parents. FLAG_UPDATE_CURRENT reuses
            // PendingIntent request code 0 and refreshes its extras.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            // The channel id must match the one registered in RgiUtils.createNotificationChannel.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                    ctx, "rgi_notif_01")
                    .setContentTitle(ctx.getString(R.string.notification_title))
                    .setContentText(ctx.getString(R.string.notification_msg))
                    .setTicker(ctx.getString(R.string.notification_ticker))
                    .setWhen(System.currentTimeMillis())
                    .setCategory(NotificationCompat.CATEGORY_STATUS)
                    .setDefaults(Notification.DEFAULT_LIGHTS)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setSound(Uri.parse(sound))
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_stat_ic_notification)
                    .setContentIntent(resultPendingIntent);

            Notification notif = mBuilder.build();

            // When vibration is on, DEFAULT_VIBRATE is added to the built notification's defaults
            // next to DEFAULT_LIGHTS.
            if (vibrate) {
                notif.defaults |= Notification.DEFAULT_VIBRATE;
            } else {
                mBuilder.setVibrate(new long[]{0L});
            }

            // The id is fixed, so each run replaces the previous notification rather than adding
            // another.
            NotificationManagerCompat.from(ctx).notify(1109, notif);
        }
    }
}

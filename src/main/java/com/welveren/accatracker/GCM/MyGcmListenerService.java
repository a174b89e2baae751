/*
 * Turns each incoming GCM message into a system notification that opens MainActivity.
 * onMessageReceived takes the title and text from the "notification" JSON, falling back to the
 * plain "alert" string, and parses the "payload" JSON into a map. sendNotification reads that
 * map's "code" to build a PushMessageEntry and hands it to the shared PushMessageContainer.
 * Notification ids come from a static counter that is seeded from default SharedPreferences and
 * written back after each post, so a new notification does not replace an earlier one.
 */
package com.welveren.accatracker.GCM;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welveren.accatracker.MainActivity;
import com.welveren.accatracker.R;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";

    public static final String NOTIFICATION_EXTRA_PUSHTYPE = "NOTIFICATION_EXTRA_PUSHTYPE";
    public static final String NOTIFICATION_EXTRA_PUSHTYPE_ID  = "NOTIFICATION_EXTRA_PUSHTYPE_ID";
    public static final String NOTIFICATION_EXTRA_PUSHTYPE_URL  = "NOTIFICATION_EXTRA_PUSHTYPE_URL";
    public static final String NOTIFICATION_MATCH_EVENT = "MEP";
    public static final String NOTIFICATION_MANUAL_EVENT = "MAN";
    public static final String NOTIFICATION_MANUAL_EVENT_TO_URL = "MAU";
    public static final String NOTIFICATION_MANUAL_EVENT_TO_URL_PLACEBET = "MAUPB";
    public static final String NOTIFICATION_MANUAL_EVENT_TO_OFFERS = "MAO";

    /**
     * Shared by every call in the process; 0 means not yet seeded, so sendNotification loads the
     * saved value before its first increment.
     */
    private static final AtomicInteger mLastNotificationId = new AtomicInteger(0);


    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // The plain "alert" text is the fallback, used when there is no "notification" extra.
        String message = data.getString("alert");
        String title = "Accatracker";

        // these are my custom fields
        try {
            // The extra holds a JSON string whose "alert" object carries "title" and "message";
            // {"alert":{"title":"Goal","message":"2-1"}} gives title "Goal" and text "2-1".
            String jsonString = (String) data.getSerializable("notification");
            if (jsonString != null) {
                Gson gS = new Gson();

                Map<String, Object> retMap = gS.fromJson(
                        jsonString, new TypeToken<HashMap<String, Object>>() {
                        }.getType()
                );
                if (retMap != null) {
                    // A missing "alert" makes retMap null, so the next get throws into the catch.
                    // A missing "title" or "message" just yields null, which sendNotification
                    // replaces with defaults.
                    retMap = (Map<String, Object>) retMap.get("alert");
                    title = (String) retMap.get("title");
                    message= (String) retMap.get("message");
                }
            }
        } catch (Exception e){
            // Any parse or cast failure swaps in a fixed error text but keeps whatever title had
            // been read before the failure.
            message = "alert exception occurred";
        }

        // now you need to process the payload here
        String jsonString = data.getString("payload");
        Map<String, Object> retMap = null;
        if (jsonString != null) {
            Gson gS= new Gson();
            retMap = gS.fromJson(
                    jsonString, new TypeToken<HashMap<String, Object>>() {}.getType()
            );

        }
        sendNotification(title, message, retMap);
    }

    /**
     * Create and show a simple notification containing the received GCM message.
     *
     */
    private void sendNotification(String title, String message, Map<String,Object> retMap) {
        
        // Defaults stand in for null values from the JSON, so the builder gets text in every case.
        if (title==null) title="Accatracker";
        if (message==null) message="";

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Seeding from the last saved id keeps ids rising across process restarts instead of
        // starting again at 1.
        if (mLastNotificationId.get()==0){
            mLastNotificationId.set(sp.getInt("NotificationIDKey",0));
        }

        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on top through onNewIntent
        // instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("FROM_NOTIFICATION",true);

        // is retMap valid
        if (retMap != null){
            // "MAN" carries no extra data, "MEP" carries an id and "MAU" a url, while "MAO" stops
            // here. Any other code is stored with only its code set.
            String typeCode = (String) retMap.get("code");
            // add the pushentries to help along the launch

            if (typeCode != null){
                PushMessageEntry pme = new PushMessageEntry();
                pme.code = typeCode;

                if (typeCode.contentEquals(MyGcmListenerService.NOTIFICATION_MANUAL_EVENT)) {

                } else if (typeCode.contentEquals(MyGcmListenerService.NOTIFICATION_MATCH_EVENT)) {
                    Double doubleId = (Double) retMap.get("id");
                    // Gson reads untyped JSON numbers as Double, so an id of 42 arrives as 42.0.
                    // intValue gives back 42, also for ids whose text would be in E notation.
                    pme.id = doubleId.intValue();
                } else if (typeCode.contentEquals(MyGcmListenerService.NOTIFICATION_MANUAL_EVENT_TO_URL)) {
                    pme.url = retMap.get("url").toString();
                } else if (typeCode.contentEquals(MyGcmListenerService.NOTIFICATION_MANUAL_EVENT_TO_OFFERS)) {
                    // Offer pushes return before an entry is stored, a notification is built or
                    // the counter changes.
                    return;
                }
                // This replaces any entry still pending, so only the newest push is kept.
                PushMessageContainer.getInstance().addEntry(pme);
            }
        }

        // Request code 0 with FLAG_UPDATE_CURRENT makes all these notifications share one
        // PendingIntent, whose extras are overwritten by the newest intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notification)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle()
                .bigText(message));

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // With 5 saved, incrementAndGet gives 6, so this notification gets a new slot rather than
        // updating the previous one.
        notificationManager.notify(mLastNotificationId.incrementAndGet(), notificationBuilder.build());

        // Saves the id just used so the next process continues from it; apply writes
        // asynchronously.
        sp.edit().putInt("NotificationIDKey", mLastNotificationId.get()).apply();
    }
}

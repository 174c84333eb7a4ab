/*
 * Parses the '&'-separated message of each GCM push by position. An INBOUNDCALL push for a new
 * session posts an ongoing notification that opens Conversation, starts a repeating vibration and
 * plays the default ringtone. A CallReminder push reopens Conversation only while SyteRio reports
 * a call in progress. Both branches record the session in the static mLastSessionID, which the
 * INBOUNDCALL branch checks to suppress repeats.
 */
package us.dorvobex.cc;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import java.util.Random;

import us.dorvobex.trs.ui.Conversation;

/**
 * Receives GCM messages: posts the incoming call notification and, on a call
 * reminder while a call is active, brings the conversation back up.
 */


public class MyGcmListenerService extends GcmListenerService {

    static final String TAG = "GcmService";
    /**
     * Lives for the process; a session recorded by either branch stops a later INBOUNDCALL push
     * with that session from ringing.
     */
    private static String mLastSessionID = "";
    public static Ringtone r;
    /**
     * Default ringtone URI, resolved once when the class loads and played on each new inbound
     * call.
     */
    public static Uri ringtoneNotification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String myMethod = null;
        String sessionID = null;
        String deviceID = null;
        String userAgent = null;
        String token = null;
        String notificationId = null;
        long timestamp = 0;
        String[] messageStrArr = null;
        String number = null;

        if (data != null) {
            String message = data.getString("message");
            if (message != null) {
                Log.d(SyteRio.tag, "MyGcmListenerService.onMessageReceived() message=" + message);
                // Keys are ignored and only positions count. For
                // "a=1&method=INBOUNDCALL&session=S7&b=2&number=555&c=3", index 1 yields
                // INBOUNDCALL, index 2 yields S7 and index 4 yields 555. A pair without '=' gives
                // indexOf -1, so substring(0) returns the whole pair.
                messageStrArr = message.split("&"); // message is a list of key=value pairs separated by '&'

                if (messageStrArr.length > 2) {
                    // the method is the value of the second key=value pair
                    myMethod = messageStrArr[1].substring(messageStrArr[1].indexOf("=") + 1);
                }
            }
        } else {
            Log.d(SyteRio.tag, "MyGcmListenerService.onMessageReceived() DO NOTHING because data IS NULL");
        }

        // Null when data or its message is missing or the message has fewer than three pairs, in
        // which case the push is ignored.
        if (null != myMethod) { // the myMethod field in data sent up by GCM
            if (myMethod.toUpperCase().equals("INBOUNDCALL")) {

                // Read the session before the duplicate check, so a repeated push for the same
                // session does not ring again.
                sessionID = messageStrArr[2].substring(messageStrArr[2].indexOf("=") + 1);
                Log.d(SyteRio.tag, "C2DMReceiver.onMessage INBOUNDCALL sessionID=" + sessionID + " lastSessionID=" + mLastSessionID);

                // At least six pairs are needed before index 4 is read; shorter INBOUNDCALL
                // messages and repeated sessions fall through silently.
                if (!mLastSessionID.equals(sessionID) && messageStrArr.length >= 6) {
                    SyteRio context = (SyteRio) getApplicationContext();
                    messageStrArr[5].substring(messageStrArr[5].indexOf("=") + 1);
                    number = messageStrArr[4].substring(messageStrArr[4].indexOf("=") + 1);
                    Random r = new Random();
                    r.setSeed(System.currentTimeMillis());
                    // The random value is used only as the PendingIntent request code and as an
                    // extra; the notification itself is always posted under
                    // SyteRio.INBOUND_CALL_NOTIFICATION.
                    notificationId = Integer.toString(Math.abs(r.nextInt()));

                    Log.d(SyteRio.tag, "C2DMReceiver.onMessage INBOUNDCALL display Notification for callType=" + myMethod + " sessionID=" + sessionID + " deviceID=" + deviceID + " userAgent=" + userAgent + " number=" + number);
                    Log.d(SyteRio.tag, "C2DMReceiver.onMessage INBOUNDCALL mLastSessionID=" + mLastSessionID);
                    Log.d(SyteRio.tag, "C2DMReceiver.onMessage INBOUNDCALL notificationId=" + notificationId);

                    Notification notification = new Notification(R.drawable.icon, "SyteRio", 0L);
                    Intent notifcationIntent = new Intent();
                    notifcationIntent.setClass(context, Conversation.class);
                    notifcationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    notifcationIntent.putExtra("callType", myMethod);
                    notifcationIntent.putExtra("sessionID", sessionID);
                    notifcationIntent.putExtra("deviceID", deviceID);
                    notifcationIntent.putExtra("userAgent", userAgent);
                    notifcationIntent.putExtra("incomingNumber", number);
                    notifcationIntent.putExtra("notificationId", notificationId);
                    // A distinct request code per call keeps earlier PendingIntents from being
                    // matched and reused with stale extras.
                    PendingIntent contentIntent = PendingIntent.getActivity(context, Integer.parseInt(notificationId), notifcationIntent, 0);

                    notification.setLatestEventInfo(context, "SyteRio", "Incoming Call", contentIntent);
                    // Ongoing notifications cannot be swiped away; the crash handler in
                    // SyteRio cancels this one by the same id.
                    notification.flags |= Notification.FLAG_ONGOING_EVENT;
                    NotificationManager myNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    myNotificationManager.notify(SyteRio.INBOUND_CALL_NOTIFICATION, notification);

                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Pattern {0, 200, 500} means no delay, vibrate 200 ms, pause 500 ms; repeat
                    // index 0 loops it until the vibration is cancelled elsewhere.
                    long[] pattern = new long[3];
                    pattern[1] = 200L;
                    pattern[2] = 500L;
                    // Same id as the notify above, so this replaces that notification rather than
                    // adding a second one.
                    notificationManager.notify(SyteRio.INBOUND_CALL_NOTIFICATION, notification);
                    Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    v.vibrate(pattern, 0);
                    RingtoneManager.getRingtone(this, ringtoneNotification).play();
                    // Recorded only after ringing starts, so a push for the same session arriving
                    // later is ignored.
                    mLastSessionID = sessionID;
                }

            } else if (!myMethod.toUpperCase().equals("INCOMINGCALL") && myMethod.equals("CallReminder")) {
                if (messageStrArr.length >= 5) {
                    sessionID = messageStrArr[2].substring(messageStrArr[2].indexOf("=") + 1);
                    number = "";
                    // The fifth pair is read as a timestamp; it is only logged, and a non-numeric
                    // value makes parseLong throw.
                    String ts = messageStrArr[4].substring(messageStrArr[4].indexOf("=") + 1);
                    if (ts != null && ts.length() > 0) {
                        timestamp = (java.lang.Long.parseLong(ts));
                    }

                    Log.d(SyteRio.tag, "C2DMReceiver.onMessage extras != null myMethod=" + myMethod + " sessionID=" +
                            sessionID + " number=" + number + " token=" + token + " ts=" + ts + " timestamp=" + timestamp);

                    SyteRio cc = (SyteRio) this.getApplicationContext();
                    // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                    // service context, not an activity.
                    if (cc.getInCall()) {
                        Intent startActivity = new Intent();
                        startActivity.setClass(this.getBaseContext(), Conversation.class);
                        startActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Log.d(SyteRio.tag, "C2DMReceiver.onMessage() 3 startActivity(Conversation.class) SyteRio.getInCall()=" +
                                cc.getInCall() + " SyteRio.getCallOver()=" + cc.getCallOver() + " Intent.getData()=" + startActivity.getData());
                        startActivity(startActivity);
                    } else {
                        Log.d(SyteRio.tag, "C2DMReceiver.onMessage() 3 startActivity(Conversation.class) SKIPPING CONVERSATION START because not in call " +
                                "SyteRio.getInCall()=" + cc.getInCall() + " SyteRio.getCallOver()=" + cc.getCallOver());
                    }
                    // Recorded even when no call is active, so a following INBOUNDCALL for this
                    // session will not ring.
                    mLastSessionID = sessionID;
                }
            }
        } // end if myMethod!=null
    } // end onMessageReceived()

}

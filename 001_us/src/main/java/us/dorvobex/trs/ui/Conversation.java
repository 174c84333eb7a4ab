/*
 * Runs the caption screen for one relay session. It starts, answers or resumes a call through the
 * ProtocolWizard held in gandolf, and receives state changes in processState. processState hands
 * each change to handler, which runs it on the main thread and writes status and caption text
 * through the StreamWriter. Typed text arriving in pushText is merged into the shared
 * mConversationData list by showMessage and drawn by CaptionListAdapter. Call flags, captions,
 * adapter and gandolf are static, so a recreated activity can pick up a running call. onPause
 * serializes the session to conv.ser, onCreate restores it, and deleteSession archives or deletes
 * it.
 */
package us.dorvobex.trs.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextPaint;
import android.util.FloatMath;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syterio.transport.CCTransportType;
import com.syterio.transport.protocol.ProtocolInterface;
import com.syterio.transport.protocol.ProtocolWizard;
import com.syterio.transport.transport;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Timer;

import us.dorvobex.cc.SyteRio;
import us.dorvobex.cc.R;
import us.dorvobex.cc.ui.AAeventHandler;
import us.dorvobex.cc.ui.login;
import us.dorvobex.core.CallState;
import us.dorvobex.core.CallerInfo;
import us.dorvobex.core.Caption;
import us.dorvobex.core.Caption.TextType;
import us.dorvobex.core.MenuUtils;
import us.dorvobex.core.RecentCallLog;
import us.dorvobex.core.UserPreferences;
import us.dorvobex.core.XLog;
import us.dorvobex.trs.os.CTSPreferences;

/**
 * Shows the captions of an outbound, inbound or captions-only session.
 */
public class Conversation extends Activity implements ProtocolInterface,
        SharedPreferences.OnSharedPreferenceChangeListener, StreamWriterInterface {
    /**
     * Static so it outlives a recreated activity. onCreate treats a non-null value as a live
     * connection belonging to this process, and a null one as a reason to rebuild from memory or
     * from the restored session. doHangup and doStop set it to null, so the next call always
     * builds a new wizard.
     */
    static ProtocolWizard gandolf = null;
    /**
     * Last state decoded by handler, kept statically so it is readable after the message has been
     * handled.
     */
    public static transport.STATE lastReceivedState;
    /**
     * Gate for keeping the transcript in deleteSession. On a phone it starts false and becomes
     * true only when the phone rings with a number that matches numberToMatch. Off a phone it is
     * true from onCreate. It is also written to and read back from the session file.
     */
    public static boolean safeToSaveCaptions;
    /**
     * The caption rows on screen, shared by the adapter, showMessage, saveSession and
     * emailConversation. It is static so captions survive activity recreation in the same process.
     * The exit paths clear it through runOnUiThread so it does not shrink in the middle of a list
     * redraw.
     */
    public static ArrayList<Caption> mConversationData = new ArrayList<Caption>();
    /**
     * Set when the protocol reports STATE_CONNECTED and cleared right after the end-of-call text
     * is written. This keeps the goodbye line to at most one per connection, even if
     * STATE_CALL_ENDED arrives more than once.
     */
    public static boolean displayHangUpMessage = false;
    /**
     * Once true, later intents do not re-decide the captions-only mode in
     * normalCallAndScreenSetup. It is also set after a successful restore, and only onDestroy's
     * teardown branch resets it to false.
     */
    public static boolean menuOptionsSet = false;
    public static boolean processCallEnded = true;
    public static String tag = "SyteRio.Conversation";
    /**
     * Private file holding the serialized session. saveSession writes it, restoreSession reads it,
     * sessionSaveExists tests it, and deleteSession either renames it into a transcript directory
     * or deletes it.
     */
    public static String CONV_SER_FILE = "conv.ser";
    /**
     * Written in place of the session id when there is no live session. The slot then always holds
     * a String, and onCreate compares restoreSessionId against this value to decide that there is
     * nothing to reconnect to.
     */
    public static String NOSESSION = "nosession";
    public static String NULL = "null";
    /**
     * id of the notification shown for an inbound call, so it can be cancelled later
     */
    public static int notificationId = 0;
    /**
     * Analytics event named conversation. It is created in onCreate, and call start, end, errors
     * and failures append messages to it as the call goes on.
     */
    public AAeventHandler aaEventHandler;
    public SyteRio syteRioToCheckForId;
    public CTSPreferences prefsToCheckForId;
    public Context contextToHandleLogout;
    public boolean captionsMenu;
    /**
     * Recent-calls list loaded by readRecentCallList and written back whole by saveRecentCallList.
     * Element 0 is always the newest call. Its duration stays "-1" until STATE_CALL_ENDED replaces
     * it with the elapsed milliseconds.
     */
    public ArrayList<RecentCallLog> recentCallArrayList;
    public HandlerThread uiThread;
    /**
     * Set when the user leaves on purpose (BACK outside a call, Close, Decline or the timer tick).
     * onPause then skips saveSession, so the file that deleteSession just removed or archived is
     * not written back.
     */
    public boolean backPressedExitingConversation = false;
    /**
     * True once resumeCall has run or STATE_RESUME arrives. While it is set, the
     * waiting-for-captioner text is not shown again, and STATE_ERROR clears the call flags instead
     * of hanging up.
     */
    public boolean attemptingToResumeCall = false;
    public boolean waitingMssgDisplayed = false;
    public Timer mTimer;
    /**
     * Set when no valid user id is present or an incoming call was declined. It blocks every
     * saveSession call made from handler and from onPause.
     */
    public boolean doNotSave = false;
    public Activity enclosingActivity;
    public Activity mActivity;
    public RecentCallLog rcl;
    /**
     * Call start and end in epoch milliseconds. startTime is set on STATE_ONLINE, or on a phone
     * when the matching call rings. Both are written to the session file and used for the duration
     * sent to analytics.
     */
    public long startTime;
    public long endTime;
    private static final String WAKELOCK_KEY = "CC_APP";
    private static CaptionListAdapter mListAdapter = null;
    /**
     * Number being called, static so a recreated activity keeps it. doHangup and doStop set it to
     * null.
     */
    private static String mNumberCalling;
    /**
     * Static call flags that survive recreation of the activity. Only both being true counts as an
     * ongoing call: onDestroy then keeps the call alive, and normalCallAndScreenSetup reuses
     * gandolf and the adapter.
     */
    private static boolean mInCall = false;
    private static boolean mCallConnected = false;
    /**
     * Start of the call as hour:minute with AM/PM, then month-day. It is used as the recent-call
     * timestamp and, off a phone, as the transcript file name. It is saved with the session only
     * off a phone.
     */
    private static String tabletCallStartDateString2;
    /**
     * ezlink callback number
     */
    private static String mCallbackNumber;
    /**
     * Call type from the launching intent, compared case-insensitively with INBOUNDCALL. It is
     * static, and it is taken from the restored session instead of the intent whenever a session
     * file exists.
     */
    private static String mCallType;
    /**
     * Holds the captions read by restoreSession until a display method replays them. Keeping them
     * apart from mConversationData lets onCreate prefer newer in-memory rows.
     */
    public ArrayList<Caption> restoreConversationData;
    /**
     * Number restored from the session file. It is used when neither the intent nor memory
     * provides mNumberCalling.
     */
    public String restoremNumberCalling;
    /**
     * Session id restored from the file, or NOSESSION. resumeCall passes it to the new wizard.
     */
    public String restoreSessionId;
    /**
     * Never assigned.
     */
    private String numberToUseToSaveCallTranscript;
    private String mNameCalling = "";
    /**
     * Caption size in the unit TextView.setTextSize takes. setPrefs replaces the default of 20,
     * and pinch zoom changes it in steps of 1.
     */
    private float mTextSize = 20.0f;
    /**
     * True between onPause and onResume. showMessage vibrates on new text only while it is set.
     */
    private boolean mInBackground = false;
    /**
     * One breaker per screen setup. fitInLines reuses it, so its line list always reflects the
     * last measured text.
     */
    private LineBreaker mBreaker;
    private ListView mConversationList;
    private StreamWriter writer;
    private boolean mCaptions = false;
    private String mSessionID;
    private String mToken;
    /**
     * Always empty; passed to the wizard as the call instructions.
     */
    private String mSpecial = "";
    /**
     * Acquired in onCreate to keep the screen on. It is released only in onDestroy's teardown
     * branch, so it stays held while a connected call continues after the activity is destroyed.
     */
    private PowerManager.WakeLock mWakeLock = null;
    private CallState mCallState;
    private CallerInfo mCallerInfo;
    private TextView mCallerName;
    private ImageView mCallerPhoto;
    private Context mContext;
    private CTSPreferences prefs;
    /**
     * Caller number of an inbound call. It comes from the incomingNumber extra, or after a restore
     * from the saved numberToMatch.
     */
    private String incomingNumber;
    /**
     * number of this call, normalized, used to match the phone's call state
     * and to name the transcript directory
     */
    private String numberToMatch;

    // Create runnable for posting
    private Runnable Timer_Tick = new Runnable() {
        // Closes the screen the same way the Close menu item does. It clears the captions,
        // archives or deletes the session file, marks the application idle and finishes with
        // RESULT_OK. Nothing happens if the activity is already finishing.
        public void run() {
            if (isFinishing()) {
                Log.d(tag, "Conversation.Timer Conversation isFinishing()==true so don't do anything");
            } else {
                Log.d(tag, "Conversation.Timer clearing caption screen buffer, deletingSession(), backPressedExitingConversation=true");
                //this has to run on ui thread so it doesn't clear during screen updates
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mConversationData.clear();
                    }
                });
                // deleteSession reads prefs directly, so one of the screen setup methods must
                // already have assigned it.
                deleteSession();
                SyteRio cc = (SyteRio) getApplicationContext();
                cc.setInCall(false);
                // finish leads to onPause, and this flag stops onPause from writing the session
                // file again.
                backPressedExitingConversation = true;
                setResult(RESULT_OK,null);
                Log.d(tag, "Conversation.Timer calling finish()");
                finish();
            }
        }
    };
    /**
     * Registered for PHONE_STATE in onCreate only on a phone, and unregistered in onDestroy under
     * the same check, so registration and removal stay paired.
     */
    private BroadcastReceiver ccw = new BroadcastReceiver() {
        private MyPhoneStateListener PhoneListener;

        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                // Each broadcast registers the one call-state listener again, which replaces its
                // earlier registration. The listener, not the broadcast, decides whether this
                // call's transcript may be kept.
                TelephonyManager tmgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (PhoneListener == null)
                    PhoneListener = new MyPhoneStateListener();
                tmgr.listen(PhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
            } catch (Exception e) {
                Log.e("Phone Receive Error", " " + e);
            }

        }

        class MyPhoneStateListener extends PhoneStateListener {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                long currentTime = 0;
                Log.d("SyteRio", "MyPhoneListener " + state + "   incoming no=" + incomingNumber +
                        " numberToMatch=" + numberToMatch);

                //capture the time as early as possible
                currentTime = System.currentTimeMillis();

                // Only a ringing state whose number the application's isPhoneNumberMatch accepts
                // against numberToMatch starts this call's clock and allows its transcript to be
                // kept. Any other state or number leaves both untouched.
                if (state == TelephonyManager.CALL_STATE_RINGING
                        && SyteRio.getInstance().isPhoneNumberMatch(incomingNumber,numberToMatch) ) {
                    startTime = currentTime;
                    safeToSaveCaptions = true;
                    Log.d("SyteRio", "MyPhoneListener setting safeToSaveCaptions=" + safeToSaveCaptions);
                }
            }
        }

    };
    /**
     * Created with the activity on the main thread, so every state that processState forwards is
     * handled on the UI thread. Views, the writer and the caption list are touched only from here.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            Log.d(tag, "Conversation.Handler.handleMessage b=" + b);

            // strip the ||state=0 marker from the displayed text
            String text = b.getString("msg");
            // The marker is nine characters long, so the text before it is joined to the text
            // after it. For example, "Captioner 12||state=0" becomes "Captioner 12". Only the
            // first occurrence is removed.
            int textToStripIdx=text.indexOf("||state=0");
            if ( textToStripIdx != -1 ) {
                text=text.substring(0,textToStripIdx)+text.substring(textToStripIdx+9);
            }

            // processState sends the enum ordinal, so both sides must use the same transport.STATE
            // order. An ordinal out of range would throw here.
            transport.STATE state = transport.STATE.values()[b.getInt("state")];
            lastReceivedState = state;

            switch (state) {
                case STATE_ONHOOK:
                    Log.d(tag, "Conversation.Handler.handleMessage STATE_ONHOOK");
                    break;

                case STATE_CALLING:
                case STATE_CONTACTING_GATEWAY:
                    Log.d(tag,
                            "Conversation.Handler.handleMessage STATE_CALLING or STATE_CONTACTING_GATEWAY state=" + state);
                    break;

                case STATE_REGISTERING:
                    Log.d(tag, "Conversation.Handler.handleMessage STATE_REGISTERING");
                    writer.appendText("Connecting to the captioning system... ", TextType.STATUS_TEXT);
                    break;

                // No break follows: a connected state arms the one-time hang-up message, then
                // shares the waiting branch below.
                case STATE_CONNECTED:
                    Log.d(tag, "Conversation.Handler.handleMessage STATE_CONNECTED falls thru to STATE_WAITING or STATE_QUEUED");
                    displayHangUpMessage = true;
                case STATE_WAITING:
                case STATE_QUEUED:
                    Log.d(tag, "Conversation.Handler.handleMessage STATE_WAITING or STATE_QUEUED");
                    Log.d(tag, "Conversation.Handler.handleMessage attemptingToResumeCall=" + attemptingToResumeCall);
                    // After a resume request the waiting text would be misleading, because the
                    // captioner session may already exist.
                    if (!attemptingToResumeCall) {
                        writer.appendText("Waiting for an available captioner...", TextType.STATUS_TEXT);
                    }
                    break;
                case STATE_WAIT_OVER:
                    Log.d(tag, "Conversation.Handler.handleMessage STATE_WAIT_OVER");
                    break;
                // Ending a call clears the in-call flag and closes out timing and the recent-call
                // entry if the call had connected. It then writes the goodbye text once, hangs up,
                // and saves the session for a later restore.
                case STATE_CALL_ENDED:
                    Log.d(tag, "Conversation.Handler.handleMessage STATE_CALL_ENDED");
                    inCall(false);
                    Log.d(tag, "Conversation.Handler.handleMessage userHitHome is false displayHangUpMessage=" + displayHangUpMessage);
                    // Only a connected call gets an end time, a duration and an analytics event.
                    // The flag is cleared first, so a repeated STATE_CALL_ENDED skips this block.
                    if (isCallConnected()) {
                        isCallConnected(false);
                        endTime = System.currentTimeMillis();

                        // The recent-calls file is kept only off a phone, matching
                        // normalCallAndScreenSetup, which creates the entry there.
                        if ( !SyteRio.getInstance().isRunningOnPhone() ) {
                            if ( recentCallListExists() ) {
                                Log.d (tag, "Conversation.Handler.handleMessage recentCallList ser file exists");
                                if (readRecentCallList()) {
                                    Log.d(tag, "Conversation.Handler.handleMessage recentCallList ser file was read successfully");
                                    RecentCallLog thisCallLog = recentCallArrayList.get(0);
                                    Log.d(tag, "Conversation.Handler.handleMessage thisCallLog=[" + thisCallLog.toString() + "]");
                                    /**
                                     * if the 1st element of the list already has a duration
                                     * something went wrong
                                     */
                                    if (thisCallLog.duration.equals("-1")) {
                                        // mDate holds the call start in epoch milliseconds as a
                                        // string. With a start of 1,000,000 and an end of
                                        // 1,090,000, the stored duration becomes "90" seconds,
                                        // as the call log stores it.
                                        long l = Long.parseLong(thisCallLog.getmDate());
                                        long durationLong = (endTime - l) / 1000L;
                                        thisCallLog.duration = Long.toString(durationLong);
                                        Log.d(tag, "Conversation.Handler.handleMessage after calculating duration thisCallLog=[" + thisCallLog.toString() + "]");
                                        // The updated newest entry goes back to index 0, and the
                                        // whole list file is rewritten.
                                        recentCallArrayList.set(0, thisCallLog);
                                        saveRecentCallList();
                                    } else {
                                        Log.d(tag, "Conversation.Handler.handleMessage 1st element in recentCallList ser file already" +
                                                " had duration");
                                        // prepare the alert box
                                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

                                        // set the title
                                        builder.setTitle("Sorry ... ");

                                        // set the message
                                        builder.setMessage("unable to save this call in recent call list");
                                        builder.setPositiveButton("OK",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.dismiss();
                                                    }
                                                }
                                        );
                                        AlertDialog alert = builder.create();
                                        alert.show();
                                    }
                                } else {
                                    Log.e(tag, "Conversation.Handler.handleMessage recentCallList ser file read FAILED");
                                    // prepare the alert box
                                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

                                    // set the title
                                    builder.setTitle("Sorry ... ");

                                    // set the message
                                    builder.setMessage("unable to save this call in recent call list");
                                    builder.setPositiveButton("OK",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            }
                                    );
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                }
                            } else {
                                Log.e(tag, "Conversation.Handler.handleMessage recentCallList ser file read FAILED");
                                // prepare the alert box
                                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

                                // set the title
                                builder.setTitle("Sorry ... ");

                                // set the message
                                builder.setMessage("cannot access recent call list");
                                builder.setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        }
                                );
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        }

                        // Integer division gives whole seconds: 95,400 ms after startTime is
                        // reported as 95 sec.
                        aaEventHandler.appendMessage("call status=STATE_CALL_ENDED length=" + (endTime - startTime) / 1000 + " sec");
                        aaEventHandler.recordEvent();
                    }
                    /*
                     * only show the hang up message once
                     */
                    if (displayHangUpMessage) {
                        // The protocol's own end text comes first, then the local goodbye line
                        // with the current time.
                        writer.appendText(text, TextType.STATUS_TEXT);
                        writer.appendText("SyteRio call ended at "
                                + getDateString()
                                + ". Thanks for using SyteRio! ",
                                TextType.STATUS_TEXT);
                        displayHangUpMessage = false;
                    } else {
                        Log.d(tag, "Conversation.Handler.handleMessage skipping hang up message, already displayed once");
                    }
                    Log.d("SyteRio", "Conversation.Handler.handleMessage STATE_CALL_ENDED calling doHangup");
                    // Hang-up runs after the goodbye text and before saveSession. doHangup sets
                    // gandolf to null, so the saved session stores the NOSESSION marker instead of
                    // a session id.
                    doHangup();
                    Log.d(tag, "Conversation.Handler.handleMessage STATE_CALL_ENDED" +
                            " doNotSave=" + doNotSave);
                    if (!doNotSave) {
                        saveSession();
                    }
                    break;
                case STATE_OFFLINE:
                    Log.d(tag, "Conversation.Handler.handleMessage STATE_OFFLINE");
                    break;
                // A captioner has joined. From here the call counts as connected, the End Call
                // button appears and the call clock starts.
                case STATE_ONLINE:
                    Log.d(tag, "Conversation.Handler.handleMessage STATE_ONLINE");
                    isCallConnected(true);
                    /*
                     * turn on end call button
                     */
                    Log.d(tag, "Conversation.Handler.handleMessage STATE_ONLINE turn on End Call button");
                    Button endCall = (Button) findViewById(R.id.Button_HANGUP);
                    endCall.setVisibility(View.VISIBLE);
                    startTime = System.currentTimeMillis();
                    Log.d(tag, "Conversation.Handler.handleMessage STATE_ONLINE set isCallConnected=true");
                    // The protocol message text is appended directly after "Captioner #", so it is
                    // expected to carry the captioner identifier.
                    writer.appendText("SyteRio call started at " + getDateString()
                            + ". Captioner #" + text, TextType.STATUS_TEXT);
                    break;
                case STATE_ERROR:
                    Log.d(tag, "Conversation.Handler.handleMessage STATE_ERROR");
                    aaEventHandler.appendMessage("got STATE_ERROR");
                    aaEventHandler.recordEvent();
                    writer.appendText(text, TextType.STATUS_TEXT);
                    Log.d(tag, "Conversation.Handler.handleMessage STATE_ERROR isCallConnected()="
                                    + isCallConnected()
                                    + " attemptingToResumeCall="
                                    + attemptingToResumeCall
                    );
                    // A failed resume only clears the flags and leaves the screen open, so the
                    // user can leave with BACK or the menu. A connected call that reports an error
                    // is hung up.
                    if (attemptingToResumeCall) {
                        inCall(false);
                        isCallConnected(false);
                    } else {
                        if (isCallConnected()) {
                            Log.d(tag, "Conversation.Handler.handleMessage STATE_ERROR calling doHangup");
                            doHangup();
                        }
                    }
                    break;
                // A call that never connected is torn down fully. Unlike STATE_CALL_ENDED, no
                // session is saved here.
                case STATE_CONNECT_FAILED:
                    Log.d(tag, "Conversation.Handler.handleMessage STATE_CONNECT_FAILED");
                    aaEventHandler.appendMessage("call status=STATE_CONNECT_FAILED");
                    aaEventHandler.recordEvent();
                    inCall(false);
                    isCallConnected(false);
                    writer.appendText(text, TextType.STATUS_TEXT);
                    doHangup();
                    break;
                case STATE_DATA:
                    Log.d(tag, "Conversation.Handler.handleMessage STATE_DATA");
                    isCallConnected(true);
                    Log.d(tag, "Conversation.Handler.handleMessage STATE_DATA set isCallConnected=true");
                    // Carriage returns become spaces, so the captioner's text flows as one run and
                    // can be merged into the previous row.
                    text = text.replaceAll("\r", " ");
                    writer.appendText(text, TextType.OPERATOR_TEXT);
                    break;
                case STATE_CONNECTION_LOST:
                    Log.d(tag,
                            "Conversation.Handler.handleMessage STATE_CONNECTION_LOST calling doHangup()");
                    aaEventHandler.appendMessage("got STATE_CONNECTION_LOST");
                    aaEventHandler.recordEvent();
                    writer.appendText(text, TextType.STATUS_TEXT);
                    // Hang up first. The session is then saved only if the call had connected, and
                    // the connected flag is cleared after saving, so the file still records the
                    // call as connected.
                    doHangup();
                    if (inCall()) {
                        inCall(false);
                    }
                    Log.d(tag, "Conversation.Handler.handleMessage STATE_CONNECTION_LOST" +
                            " isCallConnected=" + isCallConnected() +
                            " doNotSave=" + doNotSave
                    );
                    if (isCallConnected()) {
                        if (!doNotSave) {
                            saveSession();
                        }
                        isCallConnected(false);
                    }
                    break;
                // Resume succeeded. The call is treated as connected again, and later waiting
                // messages stay hidden.
                case STATE_RESUME:
                    Log.d(tag, "Conversation.Handler.handleMessage STATE_RESUME");
                    writer.appendText(text, TextType.OPERATOR_TEXT);
                    isCallConnected(true);
                    attemptingToResumeCall = true;
                    Log.d(tag, "Conversation.Handler.handleMessage STATE_RESUME set isCallConnected=true");
                    break;
                // The activity is not finished here. The message is returned under "msg" with
                // RESULT_FIRST_USER, for the activity that started this one for a result.
                case STATE_DEVICE_FAILED:
                    Log.d(tag, "Conversation.Handler.handleMessage STATE_DEVICE_FAILED");
                    aaEventHandler.appendMessage("call ended due to STATE_DEVICE_FAILED");
                    aaEventHandler.recordEvent();
                    inCall(false);
                    isCallConnected(false);
                    // make sure the application knows we are not in call
                    SyteRio cc = (SyteRio) getApplicationContext();
                    cc.setInCall(false);
                    // return the message to the caller instead of finishing here
                    Intent intent=new Intent();
                    intent.putExtra("msg",text);
                    setResult(Activity.RESULT_FIRST_USER,intent);
                    writer.appendText(text, TextType.STATUS_TEXT);
                    break;
                case STATE_WAITING_FOR_INCOMING_CALL:
                    Log.d(tag, "Conversation.Handler.handleMessage STATE_WAITING_FOR_INCOMING_CALL");
                    writer.appendText(text, TextType.STATUS_TEXT);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Writes the main fields to the debug log under the given caller label. The token is masked so
     * its value never appears.
     */
    public void logState(String calledFrom) {
        Log.d(tag, calledFrom + "  mContext=" + mContext);
        Log.d(tag, calledFrom + "  prefs=" + prefs);
        Log.d(tag, calledFrom + "  mBreaker=" + mBreaker);
        Log.d(tag, calledFrom + "  writer=" + writer);
        Log.d(tag, calledFrom + "  mConversationData=" + mConversationData);
        Log.d(tag, calledFrom + "  mListAdapter=" + mListAdapter);
        Log.d(tag, calledFrom + "  mNumberCalling=" + mNumberCalling);
        Log.d(tag, calledFrom + "  mCallbackNumber=" + mCallbackNumber);
        Log.d(tag, calledFrom + "  mSessionID=" + mSessionID);
        Log.d(tag, calledFrom + "  mToken=" + (mToken != null ? "<hidden>" : null));
        Log.d(tag, calledFrom + "  mCallerInfo=" + mCallerInfo);
        Log.d(tag, calledFrom + "  mCallState=" + mCallState);
        Log.d(tag, calledFrom + "  mNameCalling=" + mNameCalling);
        Log.d(tag, calledFrom + "  gandolf=" + gandolf);
        Log.d(tag, calledFrom + "  mWakeLock=" + mWakeLock);
    }

    /**
     * Called when the activity will start interacting with the user.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.d(tag, "Conversation.onStart() START");
        Log.d(tag, "Conversation.onStart() END");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(tag, "Conversation.onStop() START");
        Log.d(tag, "Conversation.onStop() END");
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Log.d(tag, "Conversation.onRestart() START");
        Log.d(tag, "Conversation.onRestart() END");
    }

    /**
     * Decides what the screen shows. With no user id it shows a sign-in prompt; otherwise it shows
     * a resumed call, captions from memory or from the saved session, or a new call. The choice
     * uses the application's inCall and callOver flags together with the static call flags and
     * gandolf.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        aaEventHandler = new AAeventHandler();
        aaEventHandler.createEvent("conversation");
        /*
         * on a phone, captions may only be saved once the phone's call state
         * matches this call
         */
        if (SyteRio.getInstance().isRunningOnPhone()) {
            // Until the phone reports a matching ringing call, this screen may not keep a
            // transcript.
            registerReceiver(ccw, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
            safeToSaveCaptions=false;
        } else {
            safeToSaveCaptions=true;
        }

        Log.d(tag, "SyteRio.onCreate() START"
                + " inCall()=" + inCall()
                + " isCallConnected()=" + isCallConnected()
                + " safeToSaveCaptions=" + safeToSaveCaptions
                + " isFinishing()=" + isFinishing()

        );

        /**
         * set prefs as early as possible so we know if registered user
         */
        syteRioToCheckForId = (SyteRio) getApplicationContext();
        prefsToCheckForId = syteRioToCheckForId.getPrefs();
        if (prefsToCheckForId == null) {
            prefsToCheckForId = syteRioToCheckForId.prefs(this);
        }

        // An empty id means nobody is signed in. The stored id and ezLink are cleared, nothing
        // will be saved, and OK opens the login screen and closes this one.
        if ( prefsToCheckForId == null || prefsToCheckForId.ID().length()==0 ) {
            contextToHandleLogout = getApplicationContext();
            Log.d(tag, "SyteRio.onCreate()" +
                    " no valid user detected, doNotSave=true");
            doNotSave = true;
            prefsToCheckForId.ID("");
            prefsToCheckForId.ezLink(0);
            prefsToCheckForId.setPrefs(contextToHandleLogout);
            syteRioToCheckForId.sendNumber("");

            // prepare the alert box
            Activity conversation = this;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Unable To Make Call")
                    .setMessage(
                            "Please sign in with a valid SyteRio id.")
                    .setCancelable(false)
                    .setPositiveButton("OK", new AlertDialog.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            startActivity(new Intent().setClass(conversation,
                                    login.class));
                            finish();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // The restore happens before the branches below, because they read inCall,
            // isCallConnected, restoreSessionId, restoremNumberCalling and the restored captions.
            if (sessionSaveExists()){
                if ( !restoreSession() ) {
                    /**
                     * If restore session fails, reset inCall and
                     * isCallConnected to default values here.
                     */
                    Log.d(tag, "SyteRio.onCreate() restoreSession failed" +
                            " setting default values gandolf=null inCall(false) isCallConnected(false)");
                    gandolf   = null;
                    inCall(false);
                    isCallConnected(false);
                } else {
                    menuOptionsSet = true;
                    // The saved session had no live session id, so there is nothing to reconnect
                    // to and a stale wizard must not be reused.
                    if (restoreSessionId.equals(NOSESSION)) {
                        Log.d(tag, "SyteRio.onCreate() restoreSession found no sessionId setting gandolf=null");
                        gandolf = null;
                    }
                }
            }

            try {
                // Window features must be requested before any content view is set. createScreen,
                // which calls setContentView, runs later in every branch.
                setTheme(android.R.style.Theme_NoTitleBar);
                requestWindowFeature(Window.FEATURE_NO_TITLE);
            } catch (Exception e) {
                SyteRio.getInstance().logExceptionToAA(e,"Exception Conversation.onCreate()");
                XLog.trace(e.getMessage());
            }

            SyteRio syterio = (SyteRio) getApplicationContext();
            mContext = getBaseContext();
            // keep the screen on while captions are shown
            mWakeLock = ((PowerManager) mContext.getSystemService(
                    Context.POWER_SERVICE)).newWakeLock(
                    PowerManager.SCREEN_DIM_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP
                            | PowerManager.ON_AFTER_RELEASE, WAKELOCK_KEY);
            // Released only in onDestroy's teardown branch. While a call is kept alive, the screen
            // stays dim but on.
            mWakeLock.acquire();

            Log.d("SyteRio",
                    "Conversation.onCreate before display restored or normal set up syterio.getInCall()="
                            + syterio.getInCall()
                            + " syterio.getCallOver()="
                            + syterio.getCallOver() + " gandolf=" + gandolf);

            // The application reports a call as active and not over, so this is either a live call
            // in this process or one to be rebuilt.
            if (syterio.getInCall() && !syterio.getCallOver()) {
                Log.d("SyteRio", "Conversation.onCreate inCall()=" + inCall()
                        + " isCallConnected()=" + isCallConnected()
                );
                // A null gandolf means this process holds no live connection object. The screen is
                // rebuilt from memory or from the restored session instead of from the intent.
                if (gandolf == null) {
                    mNumberCalling = restoremNumberCalling;
                    // Both flags true means the server call may still be running. The saved
                    // captions are shown first, then a resume request is sent.
                    if (inCall() && isCallConnected()) {
                        /**
                         * resume the ongoing call
                         */
                        displayRestoredCaptions();
                        resumeCall();
                    } else {
                        if (mConversationData != null) {
                            Log.d("SyteRio",
                                    "Conversation.onCreate mConversationData.size()="
                                            + mConversationData.size());
                        } else {
                            Log.d("SyteRio",
                                    "Conversation.onCreate mConversationData=null");
                        }
                        if (
                                mConversationData != null
                                        && mConversationData.size() > 0) {
                            // The static list still holds rows from this process, and these are at
                            // least as new as the file, so they win.
                            displayCaptionsInMem();
                        } else {
                            if (restoreConversationData != null) {
                                Log.d("SyteRio",
                                        "Conversation.onCreate restoreConversationData.size()="
                                                + restoreConversationData.size());
                            } else {
                                Log.d("SyteRio",
                                        "Conversation.onCreate restoreConversationData=null");
                            }
                            if (
                                    restoreConversationData != null
                                            && restoreConversationData.size() > 0) {
                                displayRestoredCaptions();
                            } else {
                                new AlertDialog.Builder(this)
                                        .setTitle("Unable To Restore Captioning Session")
                                        .setMessage(
                                                "Please use Back or Menu HangUp/Menu Close to exit this screen.")
                                        .setCancelable(false)
                                        .setPositiveButton("OK",
                                                new AlertDialog.OnClickListener() {
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int id) {
                                                        finish();
                                                    }
                                                }).show();
                            }
                        }
                    }
                } else {
                    // A live gandolf means the call belongs to this process, so the screen is set
                    // up from the current intent again.
                    normalCallAndScreenSetup(null);
                }
            } else if (!syterio.getInCall() && syterio.getCallOver()) {
                // The previous call is over and nothing is active, so a new call or captions
                // session starts from the intent.
                normalCallAndScreenSetup(null);
            } else if (!syterio.getInCall() && !syterio.getCallOver()) {
                // Neither active nor over, as after a restore with nothing running: only the saved
                // captions are shown.
                mNumberCalling = restoremNumberCalling;
                displayRestoredCaptions();
            } else if (syterio.getInCall() && syterio.getCallOver()) {
                /**
                 * call is over, restore the old caption buffer
                 */
                Log.e(tag, "Conversation.onCreate" +
                        " restoring saved captions for finished call" +
                        " syterio.getInCall()==TRUE" +
                        " AND syterio.getCallOver()==TRUE" +
                        " AND Conversation.inCall()=" + inCall() +
                        " Conversation.isCallConnected()=" + isCallConnected());
                mNumberCalling = restoremNumberCalling;
                // Rows still in memory win over the file, just as in the active-call branch above.
                if ( mConversationData.size() > 0 ){
                    displayCaptionsInMem();
                } else {
                    displayRestoredCaptions();
                }
            }
        }

        enclosingActivity = this;
        Log.d(tag, "Conversation.onCreate END");
    }

    /**
     * Posts Timer_Tick to the UI thread, because it touches the caption list and finishes the
     * activity.
     */
    private void TimerMethod() {
        // We call the method that will work with the UI
        // through the runOnUiThread method.
        this.runOnUiThread(Timer_Tick);
    }

    /**
     * Builds the screen around the saved captions without contacting the server. Prefs, line
     * breaker, a started writer and the adapter come first, because createScreen and appendText
     * depend on them. Each restored caption is then appended in order with its original type.
     */
    public void displayRestoredCaptions() {
        Log.d(tag, "Conversation.displayRestoredCaptions() START");
        SyteRio syterio = (SyteRio) getApplicationContext();
        mContext = getBaseContext();
        prefs = syterio.prefs(getBaseContext());
        prefs.registerOnSharedPreferenceChangeListener(this);
        setPrefs();
        mBreaker = new LineBreaker();
        writer = new StreamWriter(this);
        writer.start();
        // The adapter wraps the static list itself, so rows the writer adds later appear without
        // replacing the adapter.
        mListAdapter = new CaptionListAdapter(this, R.layout.conversation_in,
                mConversationData);
        mListAdapter.inCall(inCall());
        // Caller details are looked up only when a number is known. Otherwise mCallerInfo and
        // mNameCalling keep their previous values.
        if (mNumberCalling != null) {
            mCallerInfo = new CallerInfo(mContext, mNumberCalling, true);
            mCallState = new CallState(mCallerInfo);
            mNameCalling = mCallState.getCallerInfo().getName();
        }
        createScreen();
        if (restoreConversationData != null) {
            /**
             * go through the writer so the current conversation is not overwritten
             */
            for (Caption c : restoreConversationData) {
                writer.appendText(c.text(), c.type());
            }
        }
        Log.d(tag, "Conversation.displayRestoredCaptions() END");
    }

    /**
     * Same setup as displayRestoredCaptions, but it shows only what the static caption list
     * already holds and replays nothing.
     */
    public void displayCaptionsInMem() {
        Log.d(tag, "Conversation.displayCaptionsInMem() START");
        SyteRio syterio = (SyteRio) getApplicationContext();
        mContext = getBaseContext();
        prefs = syterio.prefs(getBaseContext());
        prefs.registerOnSharedPreferenceChangeListener(this);
        setPrefs();
        mBreaker = new LineBreaker();
        writer = new StreamWriter(this);
        writer.start();
        mListAdapter = new CaptionListAdapter(this, R.layout.conversation_in,
                mConversationData);
        mListAdapter.inCall(inCall());
        if (mNumberCalling != null) {
            mCallerInfo = new CallerInfo(mContext, mNumberCalling, true);
            mCallState = new CallState(mCallerInfo);
            mNameCalling = mCallState.getCallerInfo().getName();
        }
        createScreen();
        Log.d(tag, "Conversation.displayCaptionsInMem() END");
    }

    /**
     * Builds a new wizard on the saved session id and asks it to resume. The outcome arrives
     * through processState, where STATE_RESUME marks the call connected and STATE_ERROR clears the
     * flags. The screen is not rebuilt here; onCreate calls displayRestoredCaptions first.
     */
    public void resumeCall() {
        Log.d(tag, "Conversation.resumeCall() START");
        SyteRio syterio = (SyteRio) getApplicationContext();
        mContext = getBaseContext();
        prefs = syterio.prefs(getBaseContext());
        gandolf = new ProtocolWizard(this);
        gandolf.session(restoreSessionId);
        gandolf.environment(prefs.environment());
        gandolf.host(prefs.host());
        gandolf.port(prefs.port());
        gandolf.callType("25");
        gandolf.transportType(CCTransportType.CUSTOM);
        gandolf.deviceCaps(prefs.appVersion());
        gandolf.resumeCall();
        attemptingToResumeCall = true;
        Log.d(tag, "Conversation.resumeCall() END");
    }

    /**
     * Configures a call from an intent, or from the activity's own intent when newIntent is null.
     * It picks inbound, outbound or captions-only, fills caller details, creates or keeps gandolf
     * and builds the screen. It then shows the Accept/Decline prompt or starts the call, records
     * it in recent calls off a phone, and finally normalizes numberToMatch.
     */
    public void normalCallAndScreenSetup(Intent newIntent) {
        String numberToStoreInRecentCallListForTablet=null;

        Log.d(tag, "Conversation.normalCallAndScreenSetup() START");

        SyteRio syterio = (SyteRio) getApplicationContext();
        // The application is marked busy first, so any onCreate that follows takes the active-call
        // branch.
        syterio.setInCall(true);

        mContext = getBaseContext();
        prefs = syterio.prefs(getBaseContext());
        prefs.registerOnSharedPreferenceChangeListener(this);
        setPrefs();
        mBreaker = new LineBreaker();
        writer = new StreamWriter(this);
        /*
         * resume captions of an ongoing call
         */
        if (mInCall && mCallConnected) {
            Log.d(tag, "Conversation.normalCallAndScreenSetup() inCall()=true and isCallConnected()=true assume we are resuming ongoing call");
            if (mListAdapter == null) {
                Log.d(tag, "Conversation.normalCallAndScreenSetup() mListAdapter is null so create it");
                mListAdapter = new CaptionListAdapter(this, R.layout.conversation_in,
                        mConversationData);
            } else {
                Log.d(tag, "Conversation.normalCallAndScreenSetup() mListAdapter NOT NULL so use it");
            }
        } else {
            Log.d(tag, "Conversation.normalCallAndScreenSetup()" + "inCall()="
                    + inCall() + " and isCallConnected()=" + isCallConnected()
                    + " assume we are starting new call and CREATE NEW mListAdapter");
            mListAdapter = new CaptionListAdapter(this, R.layout.conversation_in,
                    mConversationData);
        }

        Intent intent;
        if ( newIntent == null ) {
            intent = getIntent();
            Log.d(tag,"Conversation.normalCallAndScreenSetup() parameter newIntent was null getIntent()="+intent);
        } else {
            intent = newIntent;
            Log.d(tag,"Conversation.normalCallAndScreenSetup() parameter newIntent was NOT null newIntent="+newIntent);
        }
        Log.d(tag,"Conversation.normalCallAndScreenSetup() determining captions true/false intent="+intent);
        if ( intent != null) {
            // With a saved session, mCallType was restored and is kept, and the new intent's type
            // is ignored.
            if ( sessionSaveExists() ) {
                Log.d(tag,"Conversation.normalCallAndScreenSetup()" +
                        " sessionSaveExists() this should be an inbound call," +
                        " using restored value of mCallType which is ["+mCallType+"]");
            } else {
                mCallType = intent.getStringExtra("callType");
            }
            // Inbound calls carry no dialed number. The caller number comes from the
            // incomingNumber extra further down.
            if ( mCallType != null && mCallType.toUpperCase().equals("INBOUNDCALL")) {
                captions(false);
                menuOptionsSet = true;
                mNumberCalling = null;
            } else {
                Log.d(tag,"Conversation.normalCallAndScreenSetup() mCallType="+mCallType);
                mNumberCalling = intent.getDataString();
                Uri extra = intent.getData();
                Log.d(tag,"Conversation.normalCallAndScreenSetup()" +
                        " determining captions true/false got intent <> NULL extra="+extra);
                if (extra != null) {
                    // For data such as tel:5550101234#5550109999, the number is 5550101234 and the
                    // fragment 5550109999 becomes the callback number.
                    mNumberCalling = extra.getEncodedSchemeSpecificPart();
                    /*
                     * the callback number is passed as the "#" fragment
                     */
                    mCallbackNumber = extra.getFragment();
                    if ( !menuOptionsSet ) {
                        captions(false);
                        menuOptionsSet = true;
                    }
                } else {
                    // No number was passed in, we were launched for captions only
                    if ( !menuOptionsSet ) {
                        captions(true);
                        menuOptionsSet = true;
                    }
                }
            }
        }
        // Falls back to the number saved with the session whenever the intent provided none.
        if ( mNumberCalling == null ) {
            Log.d(tag,"Conversation.normalCallAndScreenSetup() after examining Intent mNumberCalling is NULL");
            if ( restoremNumberCalling != null ) {
                Log.d(tag,"Conversation.normalCallAndScreenSetup()" +
                        " restoring mNumberCalling from restoremNumberCalling="+restoremNumberCalling);
                mNumberCalling = restoremNumberCalling;
            } else {
                Log.d(tag,"Conversation.normalCallAndScreenSetup()" +
                        " unable to restore mNumberCalling from restoremNumberCalling==NULL");
            }
        }
        Log.d(tag,"Conversation.normalCallAndScreenSetup() mNumberCalling="+mNumberCalling);

        // A non-empty session id marks the call as incoming below, even when the call type is not
        // INBOUNDCALL.
        mSessionID = intent.getStringExtra("sessionID");
        mToken = intent.getStringExtra("token");
        String notificationIdString = intent.getStringExtra("notificationId");
        if (notificationIdString != null) {
            try {
                // "7" gives 7, and text that is not a number gives -1. doHangup uses this value as
                // the request code when checking for the incoming-call notification.
                notificationId = Integer.parseInt(notificationIdString);
            } catch (Exception e) {
                notificationId = -1;
            }
        }

        // create the caller info
        mCallerInfo = new CallerInfo(mContext, mNumberCalling, true);
        mCallState = new CallState(mCallerInfo);

        // Incoming means either a restored inbound session or a session id supplied by the intent.
        if (sessionSaveExists() && mCallType != null && mCallType.toUpperCase()
                .equals("INBOUNDCALL")) {
            mCallState.setIncoming(true);
        } else if (mSessionID != null && mSessionID.length() > 0) {
            mCallState.setIncoming(true);
        }
        mNameCalling = mCallState.getCallerInfo().getName();
        // A connected call keeps its existing gandolf, because replacing it would drop the live
        // connection.
        if (mInCall && mCallConnected) {
            Log.d(
                    tag,
                    "Conversation.normalCallAndScreenSetup() inCall()=true and isCallConnected()=true assume we are resuming ongoing call and DO NOT recreate gandolf");
        } else {
            Log.d(tag, "Conversation.normalCallAndScreenSetup() CREATING NEW gandolf");
            gandolf = new ProtocolWizard(this);
        }
        Log.d(
                tag,
                "Conversation.normalCallAndScreenSetup() mContext=" + mContext
                        + " mBreaker=" + mBreaker
                        + " mNumberCalling=" + mNumberCalling
                        + " mCallbackNumber=" + mCallbackNumber
                        + " mSessionID=" + mSessionID
                        + " mToken=" + (mToken != null ? "<hidden>" : null) + " mCallerInfo=" + mCallerInfo
                        + " mCallState=" + mCallState + " gandolf=" + gandolf
                        + " mCallState.isIncoming()=" + mCallState.isIncoming()
                        + " mNameCalling=" + mNameCalling
        );
        if (mToken != null) {
            gandolf.overrideToken(mToken);
        }
        createScreen();
        /*
         *  assume we are starting a call
         */
        inCall(true);

        /* a call came in ... */
        if (mCallState != null && gandolf != null && mCallState.isIncoming()) {
            if ( sessionSaveExists() ) {
                Log.d(tag,"Conversation.normalCallAndScreenSetup() using restored value for incomingNumber="+incomingNumber);
            } else {
                incomingNumber = intent.getStringExtra("incomingNumber");
            }
            numberToStoreInRecentCallListForTablet= incomingNumber;
            gandolf.callNumber(mNumberCalling);
            gandolf.callbackNumber(mCallbackNumber);
            gandolf.instructions(mSpecial != null ? mSpecial : "");
            gandolf.pushToken(prefs.pushToken());
            gandolf.environment(prefs.environment());
            gandolf.host(prefs.host());
            gandolf.port(prefs.port());
            gandolf.deviceID(prefs.deviceID());
            gandolf.ID(prefs.ID());

            gandolf.userAgent(Build.MODEL + "/" + prefs.appVersion() + " (Android " + Build.VERSION.RELEASE + ")");
            gandolf.callType("25");
            gandolf.deviceCaps(prefs.appVersion());
            // the emulator fails to resolve localhost as an IPv6 address
            if ("google_sdk".equals(Build.PRODUCT)) {
                System.setProperty("java.net.preferIPv6Addresses", "false");
            }

            // A fresh inbound call: the session id is handed over now and the user chooses. With a
            // saved session present, no prompt is shown.
            if (mCallType != null && mCallType.toUpperCase().equals("INBOUNDCALL") && !sessionSaveExists()) {
                aaEventHandler.appendMessage("INBOUND call");
                final Vibrator v = (Vibrator) syterio
                        .getSystemService(Context.VIBRATOR_SERVICE);
                gandolf.session(mSessionID);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Incoming SyteRio call from " + PhoneNumberUtils.formatNumber(incomingNumber));
                builder.setMessage("Do you wish to ...");
                builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Accept repeats the account fields, sets the transport, answers the call,
                        // then removes the incoming-call notification and stops the vibration.
                        gandolf.pushToken(prefs.pushToken());
                        gandolf.environment(prefs.environment());
                        gandolf.host(prefs.host());
                        gandolf.port(prefs.port());
                        gandolf.deviceID(prefs.deviceID());
                        gandolf.ID(prefs.ID());

                        gandolf.userAgent(Build.MODEL + "/" + prefs.appVersion()
                                + " (Android " + Build.VERSION.RELEASE + ")");
                        gandolf.callType("25");
                        gandolf.deviceCaps(prefs.appVersion());
                        gandolf.transportType(CCTransportType.CUSTOM);
                        gandolf.pickUpCall();
                        String ns = Context.NOTIFICATION_SERVICE;
                        NotificationManager nMgr = (NotificationManager) mContext.getSystemService(ns);
                        nMgr.cancel(SyteRio.INBOUND_CALL_NOTIFICATION);
                        v.cancel();
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("Decline",
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                                // Decline tells the server first, then hangs up locally. It
                                // discards the captions and the session file and finishes, with
                                // doNotSave blocking any later save.
                                gandolf.declineCall();
                                doHangup();
                                /**
                                 * the declined call must not leave a saved session behind
                                 */
                                Log.d(tag,"Conversation.normalCallAndScreenSetup()" +
                                        " declined call" +
                                        " clearing caption screen buffer," +
                                        " deletingSession()," +
                                        " backPressedExitingConversation=true");
                                mConversationData.clear();
                                deleteSession();
                                doNotSave = true;
                                backPressedExitingConversation = true;
                                setResult(RESULT_OK, null);
                                dialog.dismiss();
                                Log.d(tag,"Conversation.normalCallAndScreenSetup() declined call calling finish()");
                                finish();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            } else {
                aaEventHandler.appendMessage("OUTBOUND call to [" + mNumberCalling
                        + "]");

            }
            // The writer is started on both incoming paths, prompt or not.
            writer.start();
        } else if (mCallState != null && gandolf != null
                && !mCallState.isIncoming()) {
            try {
                PackageInfo pInfo = null;
                // The app version is sent as versionName.versionCode; name 2.1 with code 14 gives
                // 2.1.14. A lookup failure is only logged, and the call goes ahead.
                pInfo = getPackageManager().getPackageInfo("us.dorvobex.cc", PackageManager.GET_META_DATA);
                gandolf.appVersion(pInfo.versionName + "." + pInfo.versionCode);
            } catch (Exception e) {
                SyteRio.getInstance().logExceptionToAA(e,"Conversation.normalCallAndScreenSetup()");
            }
            numberToStoreInRecentCallListForTablet = mNumberCalling;
            gandolf.callNumber(mNumberCalling);
            gandolf.callbackNumber(mCallbackNumber);
            gandolf.instructions(mSpecial != null ? mSpecial : "");
            gandolf.pushToken(prefs.pushToken());
            gandolf.environment(prefs.environment());
            gandolf.host(prefs.host());
            gandolf.port(prefs.port());
            gandolf.deviceID(prefs.deviceID());
            gandolf.ID(prefs.ID());
            gandolf.userAgent(Build.MODEL + "/" + prefs.appVersion() + " (Android " + Build.VERSION.RELEASE + ")");
            gandolf.callType("25");
            gandolf.deviceCaps(prefs.appVersion());
            // the emulator fails to resolve localhost as an IPv6 address
            if ("google_sdk".equals(Build.PRODUCT)) {
                System.setProperty("java.net.preferIPv6Addresses", "false");
            }
            // An ongoing connected call is left alone. Otherwise a known number starts a phone
            // call, and no number starts a captions-only session.
            if (mInCall && mCallConnected) {
                Log.d(tag,
                        "Conversation.normalCallAndScreenSetup() mInCall==true"
                                + " and mCallConnected==true"
                                + " call is already connected and ongoing"
                );
            } else if ( mNumberCalling != null && mNumberCalling.length() > 0 ) {
                Log.d(tag,"Conversation.normalCallAndScreenSetup() gandolf.startCall()"
                        +" mNumberCalling="+mNumberCalling);
                aaEventHandler.appendMessage("OUTBOUND call to [" + mNumberCalling
                        + "]");
                gandolf.transportType(CCTransportType.CUSTOM);
                gandolf.startCall();
            } else {
                Log.d(
                        tag,
                        "Conversation.normalCallAndScreenSetup() gandolf.startCaptions()"
                );
                gandolf.transportType(CCTransportType.CUSTOM);
                gandolf.startCaptions();
            }
            writer.start();

            Log.d(tag, "Conversation.normalCallAndScreenSetup() mNumberCalling="
                    + mNumberCalling + " mCallbackNumber=" + mCallbackNumber);
        }

        /*
         * the recent calls list is only kept when not running on a phone
         */
        if ( !SyteRio.getInstance().isRunningOnPhone() ) {
            RecentCallLog rcl = new RecentCallLog();
            if (mCallType != null && mCallType.toUpperCase().equals("INBOUNDCALL")) {
                rcl.direction = RecentCallLog.Direction.INBOUND;
            } else {
                rcl.direction = RecentCallLog.Direction.OUTBOUND;
            }

            // Recent-call numbers keep only digits, and a 10- or 3-digit result gets a leading 1.
            // "(555) 010-1234" becomes "15550101234", and "123" becomes "1123".
            String numberFix = numberToStoreInRecentCallListForTablet;
            if ( numberFix != null ) {
                numberFix = numberToStoreInRecentCallListForTablet.replaceAll("[\\D]", "");
                if (numberFix.length() == 10 || numberFix.length() == 3) {
                    numberFix = "1" + numberFix;
                }
            } else {
                // prepare the alert box
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                // set the title
                builder.setTitle("Sorry ... ");

                // set the message
                builder.setMessage(
                        "could not determine phone number associated with this call.  No phone number will be visible in Recent Calls tab"
                );
                builder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int ok) {
                                dialog.dismiss();
                            }
                        }
                );
                AlertDialog alert = builder.create();
                alert.show();
            }
            rcl.setmNumber(numberFix);
            rcl.mName = mCallerInfo.getName();
            // Start time in epoch milliseconds as a string. STATE_CALL_ENDED later subtracts it
            // from endTime to fill in the duration.
            rcl.mDate = Long.toString(new Date().getTime());
            rcl.mType = 0;
            rcl.mLabel = "";
            rcl.mCallerInfo = null;
            rcl.mBitmapLookedup = false;
            if (rcl.mNumber.equals("-1")) {
                rcl.mNumber = "Private";
            }
            // An empty or missing name is stored as (Unknown).
            if (rcl.mName == null || rcl.mName != null
                    && rcl.mName.equals("")) {
                rcl.mName = "(Unknown)";
            }

            long l = Long.decode(rcl.mDate);
            // Hour:minute with AM/PM, then month-day. Off a phone, the same string later names the
            // transcript file in deleteSession.
            SimpleDateFormat formatter2 = new SimpleDateFormat("hh:mma MM-dd");
            Date currentTime_A = new Date(l);
            tabletCallStartDateString2 = formatter2.format(currentTime_A);
            rcl.timestamp2 = tabletCallStartDateString2;
            // "-1" marks the newest entry as unfinished. STATE_CALL_ENDED fills in a duration only
            // while it still sees this marker in element 0.
            rcl.duration = "-1";

            /**
             * maintain the Recent Call List using a single array list approach,
             * element 0 is the most recent call
             */
            if (recentCallListExists()) {
                Log.d(tag, "Conversation.normalCallAndScreenSetup() recentCallList ser file exists");
                if (readRecentCallList()) {
                    Log.d(tag, "Conversation.normalCallAndScreenSetup() recentCallList ser file was read successfully");
                    Log.d(tag, "Conversation.normalCallAndScreenSetup() adding rcl=["
                            + rcl.toString() + "] to recentCallList ");
                    // Inserted at index 0 so the newest call comes first, as the handler expects
                    // when it updates the duration.
                    recentCallArrayList.add(0, rcl);
                    Log.d(tag, "Conversation.normalCallAndScreenSetup() saving changed recentCallList");
                    saveRecentCallList();
                } else {
                    Log.e(tag, "Conversation.normalCallAndScreenSetup() recentCallList ser file read FAILED");
                    // prepare the alert box
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);

                    // set the title
                    builder.setTitle("Sorry ... ");

                    // set the message
                    builder.setMessage(
                            "unable to save this call in recent call list");
                    builder.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int ok) {
                                    dialog.dismiss();
                                }
                            }
                    );
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            } else {
                Log.d(tag, "Conversation.normalCallAndScreenSetup() recentCallList ser file DOES NOT EXIST, creating new");
                recentCallArrayList = new ArrayList<RecentCallLog>();
                Log.d(tag, "Conversation.normalCallAndScreenSetup() adding rcl=["
                        + rcl.toString() + "] to recentCallList ");
                recentCallArrayList.add(rcl);
                Log.d(tag, "Conversation.normalCallAndScreenSetup() saving newly created and populated recentCallList");
                saveRecentCallList();
            }
        }

        // numberToMatch is the caller for inbound calls and the dialed number otherwise. It is
        // empty when there is neither.
        if ( mCallType != null && mCallType.toUpperCase().equals("INBOUNDCALL") ) {
            numberToMatch = incomingNumber;
        } else {
            if (mNumberCalling == null){
                numberToMatch = "";
            } else {
                numberToMatch = mNumberCalling;
            }
        }
        // Same digit normalization as the recent-call number. The result names the transcript
        // directory and is checked against the ringing number on a phone.
        numberToMatch = numberToMatch.replaceAll("[\\D]", "");
        if (numberToMatch.length() == 10 || numberToMatch.length() == 3) {
            numberToMatch = "1" + numberToMatch;
        }

        Log.d(tag, "Conversation.normalCallAndScreenSetup() mCallType=" + mCallType + " END");

    }

    /**
     * Rebuilds the layout after a configuration change. The static list and adapter keep the
     * captions, and createScreen scrolls back to the last row.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        createScreen();
    }

    /**
     * Tears down only when no connected call is in progress. A connected call keeps the wake lock,
     * the preference listener and gandolf, so a later onCreate can pick it up.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if ( mTimer != null ) {
            mTimer.cancel();
        }
        Log.d(tag, "Conversation.onDestroy() START"
                + " inCall()=" + inCall()
                + " isCallConnected()=" + isCallConnected()
                + " isFinishing()=" + isFinishing()

        );

        // Matches the phone-only registration in onCreate.
        if ( SyteRio.getInstance().isRunningOnPhone() ) {
            unregisterReceiver(ccw);
        }

        /**
         * keep an ongoing call alive, otherwise tear down
         */
        if (inCall() && isCallConnected()) {
            Log.d(tag,
                    "Conversation.onDestroy() DO NOT teardown"
            );
        } else {
            Log.d(tag,"Conversation.onDestroy() TEARDOWN");
            SyteRio cc = (SyteRio) getApplicationContext();
            cc.setInCall(false);
            if (mWakeLock != null) {
                mWakeLock.release();
            }
            mWakeLock = null;
            if (prefs != null) {
                prefs.unregisterOnSharedPreferenceChangeListener(this);
            }
            if (gandolf != null) {
                // Ends the protocol session for any call that is unconnected or finished.
                gandolf.endCall();
            }
            // Lets the next call choose its captions mode from its own intent again.
            menuOptionsSet = false;
            Log.d(tag, "Conversation.onDestroy() END");
        }
    }

    /**
     * Only logs. Leaving with HOME does not end the call, and onPause still saves the session.
     */
    @Override
    public void onUserLeaveHint() {
        Log.d(tag, "Conversation.onUserLeaveHint() user hit HOME" +
                " inCall()=" + inCall()
                + " isCallConnected()=" + isCallConnected()
        );
        super.onUserLeaveHint();
    }

    /**
     * During a call, BACK returns false without calling super, so the default back handling never
     * starts and the call screen stays. Outside a call, BACK clears the connected flag, marks the
     * application idle, clears the captions, archives or deletes the session file and sets the
     * exit flags, then lets super close the screen. Other keys go straight to super.
     */
    @Override
    public boolean onKeyDown(int keyCode,
                             KeyEvent event) {
        Log.d(tag, "Conversation.onKeyDown()" +
                "  keyCode=" + keyCode +
                " event=" + event +
                " inCall()=" + inCall()
                + " isCallConnected()=" + isCallConnected()
                + " START"
        );
        /*
         * while in a call BACK is swallowed so the call can continue
         */
        if (inCall() && keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d(tag, "Conversation.onKeyDown() " +
                    " inCall()==TRUE && BACK KEY PRESSED" +
                    " returning false to keep app running");
        } else {
            /*
             * not in a call and BACK pressed, assume the user wants out
             */
            if (!inCall() && keyCode == KeyEvent.KEYCODE_BACK) {
                SyteRio cc = (SyteRio) getApplicationContext();
                if (isCallConnected()) {
                    Log.d(tag, "Conversation.onKeyDown() " +
                            " inCallConnected()==TRUE && BACK KEY PRESSED && inCall()==" + inCall()
                            + " going to GET OUT must set isCallConnected(false)");
                    isCallConnected(false);
                }
                cc.setInCall(false);
                Log.d(tag, "Conversation.onKeyDown() "
                        + " inCall()==FALSE && BACK KEY PRESSED so GET OUT");
                //this has to run on ui thread so it doesn't clear during screen updates
                Log.d(tag, "Conversation.onKeyDown() clearing caption screen buffer, deletingSession(), backPressedExitingConversation=true");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mConversationData.clear();
                    }
                });
                // The session file is dealt with before the screen closes.
                // backPressedExitingConversation then stops onPause from writing it back.
                deleteSession();
                backPressedExitingConversation = true;
                processCallEnded = true;
            }
            Log.d(tag, "Conversation.onKeyDown()" +
                    "  keyCode=" + keyCode +
                    " event=" + event +
                    " inCall()=" + inCall()
                    + " isCallConnected()=" + isCallConnected()
                    + " END"
            );
            return super.onKeyDown(keyCode, event);
        }
        return false;
    }

    /**
     * Checks for the recent-calls file in app-private storage without reading it.
     */
    public boolean recentCallListExists() {
        File f;

        f = this.getFileStreamPath(RecentCalls.RECENT_CALL_SER_FILE);
        return f.exists();
    }

    /**
     * Loads recentCallArrayList from the recent-calls file. It returns true only if the file
     * existed, opened and deserialized. A failed close is logged but does not change the result,
     * and on failure recentCallArrayList keeps whatever it held before.
     */
    public boolean readRecentCallList() {
        boolean restoreSuccessful = false;
        ObjectInputStream ois = null;
        boolean fileOpened = true;

        File f = this.getFileStreamPath(RecentCalls.RECENT_CALL_SER_FILE);
        if (f.exists()) {
            try {
                ois = new ObjectInputStream(this.openFileInput(
                        RecentCalls.RECENT_CALL_SER_FILE));
            } catch (Exception e) {
                Log.e("SyteRio", "Conversation.readRecentCallList()" +
                        RecentCalls.RECENT_CALL_SER_FILE + " open failed," +
                        " CANNOT restore" +
                        ", Exception message=" + e.getMessage() +
                        " stack trace=" + dumpStackTraceToString(e));
                fileOpened = false;
            }
            if (fileOpened) {
                try {
                    // Unchecked cast. The file is only written by saveRecentCallList, which stores
                    // the ArrayList of RecentCallLog as one object.
                    recentCallArrayList = (ArrayList<RecentCallLog>) ois
                            .readObject();
                    for (RecentCallLog c : recentCallArrayList) {

                        Log.d("SyteRio", "Conversation.readRecentCallList()" +
                                " restoring RecentCallLog=" + c.toString());
                    }
                    restoreSuccessful = true;
                } catch (Exception e) {
                    Log.e("SyteRio", "Conversation.readRecentCallList() " +
                            RecentCalls.RECENT_CALL_SER_FILE + " read failed," +
                            " CANNOT restore" +
                            ", Exception message=" + e.getMessage() +
                            " stack trace=" + dumpStackTraceToString(e));
                    restoreSuccessful = false;
                }
            }
            if (fileOpened) {
                try {
                    ois.close();
                } catch (IOException e) {
                    if (restoreSuccessful) {
                        Log.w("SyteRio", "Conversation.readRecentCallList() " +
                                RecentCalls.RECENT_CALL_SER_FILE + " close failed BUT read succeeded" +
                                " Exception message=" + e.getMessage() +
                                " stack trace=" + dumpStackTraceToString(e));
                    } else {
                        Log.w("SyteRio", "Conversation.readRecentCallList() " +
                                RecentCalls.RECENT_CALL_SER_FILE + " close failed AND read failed" +
                                " so CANNOT restore" + e.getMessage() +
                                " stack trace=" + dumpStackTraceToString(e));
                    }
                }
            } else {
                Log.d("SyteRio", "Conversation.readRecentCallList() " +
                        RecentCalls.RECENT_CALL_SER_FILE +
                        " open failed, skipping close"
                        + " restoreSuccessful=" + restoreSuccessful
                );
            }
        } else {
            Log.d("SyteRio", "Conversation.readRecentCallList() " +
                    RecentCalls.RECENT_CALL_SER_FILE + " does not exist so CANNOT restore");
            restoreSuccessful = false;
        }
        return restoreSuccessful;
    }

    /**
     * Writes the whole recentCallArrayList over the recent-calls file. A null or empty list is
     * only logged and nothing is written. A write error shows an alert, and the call continues.
     */
    public void saveRecentCallList() {
        Log.d("SyteRio", "Conversation.saveRecentCallList START");

        if (recentCallArrayList == null) {
            Log.e("SyteRio",
                    "Conversation.saveRecentCallList recentCallArrayList is NULL which should not happen");
        } else if (recentCallArrayList.isEmpty()) {
            Log.e("SyteRio",
                    "Conversation.saveRecentCallList recentCallArrayList is EMPTY which should not happen");
        } else {
            try {
                Log.d("SyteRio",
                        "Conversation.saveRecentCallList saving Recent Call list");
                // MODE_PRIVATE replaces the file instead of appending, so the list is always
                // stored as a single object.
                ObjectOutputStream oos = new ObjectOutputStream(
                        this.openFileOutput(RecentCalls.RECENT_CALL_SER_FILE,
                                Context.MODE_PRIVATE));
                for (RecentCallLog c : recentCallArrayList) {

                    Log.d("SyteRio",
                            "Conversation.saveRecentCallList saving RecentCallLog=" + c);
                }
                oos.writeObject(recentCallArrayList);
                oos.flush();
                oos.close();
            } catch (Exception e1) {
                Log.e("SyteRio",
                        "Conversation.saveRecentCallList error saving recent call array list message=" + e1.getMessage() +
                        " stack trace=" + dumpStackTraceToString(e1));
                // prepare the alert box
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                // set the title
                builder.setTitle("Sorry ... ");

                // set the message
                builder.setMessage(
                        "unable to update recent call list with this call");
                builder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int ok) {
                                dialog.dismiss();
                            }
                        });
                // create alert dialog
                AlertDialog alert = builder.create();

                // show alert
                alert.show();
            }
        }
    }

    /**
     * Serializes call state and captions into CONV_SER_FILE, replacing any earlier copy. On any
     * error the file is deleted, so a half-written session is never restored.
     */
    public void saveSession() {
        Log.d("SyteRio.Conversation.saveSession()", "START");

        try {
            Log.d("SyteRio.Conversation.saveSession()","saving" +
                    " numberToMatch="+numberToMatch+
                    " startTime="+startTime+
                    " endTime="+endTime+
                    " mCallType="+mCallType+
                    " SyteRio.getInCall()="+((SyteRio)getApplicationContext()).getInCall()+
                    " SyteRio.getCallOver()="+((SyteRio)getApplicationContext()).getCallOver()+
                    " Conversation.inCall()="+inCall()+
                    " Conversation.isCallConnected()="+isCallConnected()+
                    " Conversation.mNumberCalling="+mNumberCalling+
                    " Conversation.captions()="+captions()
            );
            ObjectOutputStream oos = new ObjectOutputStream(
                    openFileOutput(CONV_SER_FILE
                            , Context.MODE_PRIVATE));
            /**
             * the read order in restoreSession() must match this write order
             */
            oos.writeObject(numberToMatch);
            // Long and boolean values are autoboxed here, so restoreSession casts them back to
            // Long and Boolean.
            oos.writeObject(startTime);
            oos.writeObject(endTime);
            oos.writeObject(mCallType);
            oos.writeObject(safeToSaveCaptions);
            oos.writeObject(((SyteRio) getApplicationContext()).getInCall());
            oos.writeObject(((SyteRio) getApplicationContext()).getCallOver());
            // A missing session is stored as NOSESSION, so this slot always holds a String.
            if (gandolf != null && gandolf.session() != null) {
                Log.d("SyteRio.Conversation.saveSession()", "session=" + gandolf.session());
                oos.writeObject(gandolf.session());
            } else {
                Log.d("SyteRio.Conversation.saveSession()",
                        "gandolf==null OR gandolf.session()==null, storing nosession sentinal value"
                );
                oos.writeObject(NOSESSION);
            }
            for (Caption c : mConversationData) {
                Log.d("SyteRio.Conversation.saveSession()", "saving Caption text=" + c.text()
                        + " type=" + c.type());
            }

            // These connection flags come after the session id, and restoreSession reads them in
            // exactly this position.
            oos.writeObject(inCall());
            oos.writeObject(isCallConnected());
            oos.writeObject(mConversationData);
            oos.writeObject(mNumberCalling);
            oos.writeObject(captions());
            // Written only off a phone, so the file layout depends on the device type and
            // restoreSession must make the same check.
            if (!SyteRio.getInstance().isRunningOnPhone()) {
                oos.writeObject(tabletCallStartDateString2);
            }
            oos.flush();
            oos.close();
        } catch (Exception e) {
            File f;
            f = this.getFileStreamPath(CONV_SER_FILE);
            if (f.exists()) {
                f.delete();
            }
            SyteRio.getInstance().logExceptionToAA(e,"Conversation.saveSession()");
            Log.e("SyteRio.Conversation.saveSession",
                    "error saving session and/or conversation message=" + e.getMessage() +
                            " stack trace=" + dumpStackTraceToString(e));
        }
    }

    /**
     * Reads CONV_SER_FILE back in saveSession's order and spreads the values over fields, the
     * application's inCall flag and the static call flags. It returns true only when every read
     * succeeded. If a read fails midway, fields assigned before the failure keep their new values.
     * The file itself stays in place.
     */
    public boolean restoreSession() {
        boolean restoreSuccessful = false;
        ObjectInputStream ois = null;
        boolean fileOpened = true;

        File f = this.getFileStreamPath(CONV_SER_FILE);
        if (f.exists()) {
            try {
                ois = new ObjectInputStream(this.openFileInput(
                        CONV_SER_FILE));
            } catch (Exception e) {
                SyteRio.getInstance().logExceptionToAA(e,"Exception Conversation.restoreSession()");
                Log.e("SyteRio.Conversation.restoreSession()", CONV_SER_FILE + " open failed," +
                        " CANNOT restore" +
                        ", Exception message=" + e.getMessage() +
                        " stack trace=" + dumpStackTraceToString(e));
                fileOpened = false;
            }
            if (fileOpened) {
                try {
                    numberToMatch = (String) ois.readObject();
                    Log.d("SyteRio.Conversation.restoreSession()", "numberToMatch=" + numberToMatch);
                    startTime = (Long) ois.readObject();
                    Log.d("SyteRio.Conversation.restoreSession()", "startTime=" + startTime);
                    endTime = (Long) ois.readObject();
                    Log.d("SyteRio.Conversation.restoreSession()", "endTime=" + endTime);
                    mCallType = (String) ois.readObject();
                    Log.d("SyteRio.Conversation.restoreSession()", "mCallType=" + mCallType);
                    if (mCallType != null && mCallType.toUpperCase().equals("INBOUNDCALL")) {
                        // Inbound sessions saved the caller in numberToMatch, so it doubles as
                        // incomingNumber for the restored call.
                        incomingNumber = numberToMatch;
                        Log.d("SyteRio.Conversation.restoreSession()","mCallType=" + "INBOUNDCALL" + " incomingNumber="+incomingNumber);
                    }
                    safeToSaveCaptions=(Boolean)ois.readObject();
                    boolean restoreGetInCall = (Boolean) ois.readObject();
                    // setting inCall also sets the application's callOver flag
                    SyteRio ca =(SyteRio) getApplicationContext();
                    // Applied straight to the application object, which changes that object's
                    // callOver flag as well.
                    ca.setInCall(restoreGetInCall);
                    Log.d("SyteRio.Conversation.restoreSession()","restore " +
                            "ClearCaption.setInCall("+restoreGetInCall+") automatically sets " +
                            "ClearCaption.getCallOver("+ca.getCallOver()+")");
                    // the saved callOver value is not used
                    ((Boolean) ois.readObject()).booleanValue();
                    restoreSessionId = (String) ois.readObject();

                    Log.d("SyteRio.Conversation.restoreSession()", "restoreSessionId=" + restoreSessionId);
                    Log.d("SyteRio.Conversation.restoreSession()",
                            "throwing away serialized value for" +
                            " ClearCaption.getCallOver()");
                    boolean restoredInCall = ((Boolean) ois.readObject()).booleanValue();
                    inCall(restoredInCall);
                    Log.d("SyteRio.Conversation.restoreSession()",
                            "restoring inCall("+restoredInCall+")");
                    boolean restoredCallConnected = ((Boolean) ois.readObject()).booleanValue();
                    isCallConnected(restoredCallConnected);
                    Log.d("SyteRio.Conversation.restoreSession()",
                            "restoring isCallConnected("+restoredCallConnected+")");
                    // Kept in restoreConversationData instead of mConversationData, so onCreate
                    // can still choose between the file and memory.
                    restoreConversationData = (ArrayList<Caption>) ois.readObject();
                    for (Caption c : restoreConversationData) {
                        Log.d("SyteRio.Conversation.restoreSession()", "restoring Caption.text=" + c.text()
                                + " Caption.type=" + c.type());
                    }
                    restoremNumberCalling = (String) ois.readObject();
                    Log.d("SyteRio.Conversation.restoreSession()", "restoremNumberCalling=" + restoremNumberCalling);
                    boolean restoredCaptions = ((Boolean) ois.readObject()).booleanValue();
                    captions(restoredCaptions);
                    Log.d("SyteRio.Conversation.restoreSession()", "restoring captions("+restoredCaptions+")");
                    if (!SyteRio.getInstance().isRunningOnPhone()) {
                        tabletCallStartDateString2 = (String) ois.readObject();
                    }
                    // everything was OK
                    restoreSuccessful = true;
                } catch (Exception e) {
                    SyteRio.getInstance().logExceptionToAA(e,"Exception Conversation.restoreSession() read failed, CANNOT restore");
                    Log.e("SyteRio.Conversation.restoreSession()", CONV_SER_FILE + " read failed," +
                            " CANNOT restore" +
                            ", Exception message=" + e.getMessage() +
                            " stack trace=" + dumpStackTraceToString(e));
                    restoreSuccessful = false;
                }
            }
            if (fileOpened) {
                try {
                    ois.close();
                } catch (IOException e) {
                    if (restoreSuccessful) {
                        SyteRio.getInstance().logExceptionToAA(e,"IOException Conversation.restoreSession() close failed BUT read succeeded");
                        Log.w("SyteRio.Conversation.restoreSession()", CONV_SER_FILE +
                                " close failed BUT read succeeded so will try to restore" +
                                e.getMessage() +
                                " stack trace=" + dumpStackTraceToString(e));
                    } else {
                        SyteRio.getInstance().logExceptionToAA(e,"IOException Conversation.restoreSession() close failed and read failed");
                        Log.w("SyteRio.Conversation.restoreSession()", CONV_SER_FILE +
                                " close failed AND read failed" +
                                " so CANNOT restore" + e.getMessage() +
                                " stack trace=" + dumpStackTraceToString(e));
                    }
                }
            } else {
                Log.d("SyteRio.Conversation.restoreSession()", CONV_SER_FILE +
                        " open failed, skipping close"
                        + " restoreSuccessful=" + restoreSuccessful
                );
            }
        } else {
            Log.d("SyteRio.Conversation.restoreSession()", CONV_SER_FILE + " does not exist so CANNOT restore");
            restoreSuccessful = false;
        }
        return restoreSuccessful;
    }

    /**
     * Ends the life of the session file. When the user keeps captions and this call may be saved,
     * the file moves into a directory named after numberToMatch and is renamed with the call's
     * start time; otherwise it is deleted. Each failure deletes the file where possible and shows
     * an alert whose OK finishes the activity. The alert is skipped if the activity is already
     * finishing. prefs must be set.
     */
    public void deleteSession() {
        File f, saveDir;
        boolean done = false;
        boolean b;

        Log.d("SyteRio.Conversation.deleteSession()",
                "START prefs.getSaveCaptions()="+prefs.getSaveCaptions()+
                        " safeToSaveCaptions="+safeToSaveCaptions
        );
        f = this.getFileStreamPath(CONV_SER_FILE);
        /*
         * keep the session file as a transcript if captions are to be saved,
         * otherwise delete it
         */
        if ( prefs.getSaveCaptions() && safeToSaveCaptions ) {
            if (f.exists()) {
                // Directory under the app's files area named by the normalized number, for example
                // files/15550101234.
                saveDir = new File (getFilesDir (), numberToMatch );
                // mkdir runs only when the directory is missing. If it fails, the session file is
                // deleted and done stops the rename below.
                if (!saveDir.exists() && !saveDir.mkdir() ) {
                    if (f.exists()) {
                        f.delete();
                    }
                    // prepare the alert box
                    AlertDialog.Builder buildr = new AlertDialog.Builder(this);

                    // set the title
                    buildr.setTitle("ERROR!");

                    // set the message
                    buildr.setMessage("Could not create area to save call transcript");
                    buildr.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int ok) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });

                    // create alert dialog
                    AlertDialog alrt = buildr.create();

                    if (isFinishing()) {
                        Log.d("SyteRio.Conversation.deleteSession()",
                                "app is being destroyed.  skipping display of \"Could not create area to save call transcript\" error dialog");
                    } else {
                        alrt.show();
                    }
                    done = true;
                }
                if (!done) {
                    File renameFile;
                    // On a phone the file name comes from startTime, set when the call rang or
                    // went online. Off a phone it is the recent-call timestamp. Both use
                    // hour:minute AM/PM then month-day.
                    if ( SyteRio.getInstance().isRunningOnPhone() ) {
                        Date d1 = new Date(startTime);
                        SimpleDateFormat df = new SimpleDateFormat("hh:mma MM-dd");
                        renameFile = new File(saveDir, df.format(d1));
                        Log.d("SyteRio.Conversation.deleteSession()","phone rename target [" + renameFile.getAbsolutePath() + "]");
                    } else {
                        renameFile = new File (
                                saveDir, tabletCallStartDateString2
                        );
                        Log.d("SyteRio.Conversation.deleteSession()","tablet rename target ["+renameFile.getAbsolutePath()+"]");
                    }
                    // With no free space the file is not moved. The keep-captions preference is
                    // switched off and stored, and the session file is deleted.
                    if (SyteRio.getInstance().isThereFreeSpace()) {
                        // renameTo keeps the serialized session itself as the transcript. It
                        // reports failure by returning false, not by throwing.
                        b = f.renameTo ( renameFile );
                        if (!b) {
                            if (f.exists()) {
                                f.delete();
                            }
                            // prepare the alert box
                            AlertDialog.Builder buildr = new AlertDialog.Builder(this);

                            // set the title
                            buildr.setTitle("ERROR!");

                            // set the message
                            buildr.setMessage("Failed to save call transcript");
                            buildr.setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int ok) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    });
                            // create alert dialog
                            AlertDialog alrt = buildr.create();

                            if (isFinishing()) {
                                Log.d("SyteRio.Conversation.deleteSession()",
                                        "app is being destroyed.  skipping display of \"Failed to save call transcript\" error dialog");
                            } else {
                                alrt.show();
                            }
                        }
                    } else {
                        // prepare the alert box
                        AlertDialog.Builder buildr = new AlertDialog.Builder(this);

                        // set the title
                        buildr.setTitle("You’re out of space ... ");

                        // set the message
                        buildr.setMessage(
                                "and captions can no longer be saved! To make more space, please delete unwanted captions.");
                        buildr.setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int ok) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });
                        // create alert dialog
                        AlertDialog alrt = buildr.create();

                        if ( isFinishing() ) {
                            Log.d("SyteRio.Conversation.deleteSession()",
                                    "app is being destroyed.  skipping display of \"Failed to save call transcript\" error dialog"
                            );
                        } else {
                            alrt.show();
                        }
                        prefs.setSaveCaptions(false);
                        prefs.setPrefs(this);
                        if (f.exists()) {
                            f.delete();
                        }
                    }
                }
            } else {
                // prepare the alert box
                AlertDialog.Builder buildr = new AlertDialog.Builder(this);

                // set the title
                buildr.setTitle("ERROR!");

                // set the message
                buildr.setMessage("No call transcript file to save.");
                buildr.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int ok) {
                        dialog.dismiss();
                        finish();
                    }
                });
                // create alert dialog
                AlertDialog alrt = buildr.create();

                if ( isFinishing() ) {
                    Log.d("SyteRio.Conversation.deleteSession()",
                            "app is being destroyed.  skipping display of \"Failed to save call transcript\" error dialog"
                    );
                } else {
                    alrt.show();
                }
            }
        } else {
            Log.d("SyteRio.Conversation.deleteSession()", "we are NOT keeping the session file");
            if (f.exists()) {
                Log.d("SyteRio.Conversation.deleteSession()", "f=" + f.getName() + " exists");
                b = f.delete();
                Log.d("SyteRio.Conversation.deleteSession()", "delete successful [" + b + "]");
            }
        }
        Log.d("SyteRio.Conversation.deleteSession()", "END");

    }

    /**
     * True when a session file is present. normalCallAndScreenSetup treats this as a restored call
     * being continued and then prefers the saved call type and caller number.
     */
    public boolean sessionSaveExists() {
        File f = this.getFileStreamPath(CONV_SER_FILE);
        Log.d("SyteRio.Conversation.sessionSaveExists()","sessionSaveExists is " + f.exists());
        return f.exists();
    }

    /**
     * @param e - the exception
     * @return the stack trace of e as a string
     */
    public String dumpStackTraceToString(Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * Menu content is built from the call and captions flags. onPrepareOptionsMenu passes the
     * current flags each time the menu opens.
     */
    @Override
    public boolean onCreateOptionsMenu(
            Menu menu) {
        return MenuUtils.create(menu, 66L, inCall(), captions());
    }

    @Override
    public boolean onPrepareOptionsMenu(
            Menu menu) {
        return MenuUtils.create(menu, 66L, inCall(), captions());

    }

    /**
     * Handles the close, hang up, stop and settings items. Every selection, known or not, is
     * reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case MenuUtils.MENU_CLOSE:
                Log.d(
                        tag,
                        "Conversation.onOptionsItemSelected() MENU_CLOSE clearing caption screen buffer, deletingSession(), backPressedExitingConversation=true");
                //this has to run on ui thread so it doesn't clear during screen updates
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mConversationData.clear();
                    }
                });
                // Same order as BACK: the session file is archived or deleted before finish, and
                // the flag below keeps onPause from saving it again.
                deleteSession();

                SyteRio cc = (SyteRio) getApplicationContext();
                cc.setInCall(false);
                backPressedExitingConversation = true;
                setResult(RESULT_OK,null);
                Log.d(tag, "Conversation.onOptionsItemSelected()" +
                        " MENU_CLOSE calling finish()");
                finish();
                break;
            case MenuUtils.MENU_HANGUP:
                Log.d(tag,
                        "Conversation.onOptionsItemSelected() MENU_HANGUP calling doHangup()"
                                + " inCall()=" + inCall()
                                + " isCallConnected()=" + isCallConnected()
                );
                // Both branches hang up. A call that is not fully connected also has its flags
                // cleared first, so createScreen and onDestroy see it as ended.
                if (inCall() && isCallConnected()) {
                    doHangup();
                } else {
                    inCall(false);
                    isCallConnected(false);
                    doHangup();
                }
                break;
            case MenuUtils.MENU_STOP:
                doStop();
                break;
            case MenuUtils.MENU_SETTINGS:
                startActivity(
                        new Intent().setClass(this, Settings.class));
                break;
            default:
                break;

        }
        return true;
    }

    /**
     * Resumes the analytics session and clears the background flag, so new captions stop
     * vibrating.
     */
    @Override
    public void onResume() {
        Log.d("SyteRio", "Conversation.onResume() START");
        SyteRio.getInstance().getInsightsInstance().getSessionClient().resumeSession();

        inBackground(false);
        super.onResume();

        Log.d("SyteRio", "Conversation.onResume() END");
    }

    /**
     * Pauses and submits analytics, then saves the session unless the user is leaving on purpose
     * or saving is disabled. Finally it marks the screen as in the background, so showMessage
     * vibrates on new text.
     */
    @Override
    public void onPause() {
        Log.d(tag,"Conversation.onPause() START"
                + " inCall="+inCall()
                + " isCallConnected()="+isCallConnected()
                + " isFinishing()="+isFinishing()
        );

        Log.d("SyteRio", "Conversation.onPause() AmazonInsights pauseSession()");
        SyteRio.getInstance().getInsightsInstance().getSessionClient().pauseSession();

        Log.d("SyteRio", "Conversation.onPause() SyteRio.submitEvents()");
        SyteRio.getInstance().submitAAEvents();
        Log.d("SyteRio", "login.onPause() END");
        /*
         * save the session so the conversation can be restored
         */
        if (!backPressedExitingConversation && !doNotSave) {
            Log.d(tag, "Conversation.onPause() saving session backPressedExitingConversation=" +
                    backPressedExitingConversation);
            saveSession();
        } else {
            Log.d(tag, "Conversation.onPause() SKIPPING saving session" +
                    " backPressedExitingConversation=" + backPressedExitingConversation +
                    " doNotSave=" + doNotSave);
        }
        inBackground(true);
        super.onPause();
        Log.d(tag, "Conversation.onPause() END");
    }

    /**
     * Any preference change recomputes the text size and redraws the list on the UI thread. The
     * listener is registered by each screen setup method and removed in onDestroy's teardown.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        setPrefs();
        runOnUiThread(new Runnable() {
            public void run() {
                Log.d(tag, "Conversation.onSharedPreferenceChanged().runOnUiThread() START");
                mListAdapter.textSize(mTextSize);
                mListAdapter.notifyDataSetChanged();
                Log.d(tag, "Conversation.onSharedPreferenceChanged().runOnUiThread() END");
            }
        });
    }

    /**
     * Handles an intent delivered to the existing instance. shutdown=1 finishes the screen. An
     * inbound call while idle replaces any leftover session and starts the new call. An inbound
     * call while connected only redraws the captions it holds. Other intents are ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(tag, "Conversation.onNewIntent() passed in Intent.getData()=" + intent.getData());
        Intent origIntent = getIntent();
        Log.d(tag, "Conversation.onNewIntent() original Intent.getData()=" + origIntent);

        String value = intent.getStringExtra("shutdown");
        if (value != null && value.equals("1")) {
            Log.d(tag, "Conversation.onNewIntent() calling finish()");
            finish();
        } else {
            String newCallType = intent.getStringExtra("callType");

            if (newCallType != null && newCallType.toUpperCase().equals("INBOUNDCALL")) {
                Log.d(tag,
                        "Conversation.onNewIntent() INBOUNDCALL"
                                + " mInCall=" + mInCall
                                + " mCallConnected="
                                + mCallConnected
                );
                // When idle, the old session is archived or deleted first, so sessionSaveExists
                // turns false and the new intent's call type and number are used.
                if (!mInCall && !mCallConnected) {
                    if (sessionSaveExists()) {
                        Log.d(tag, "Conversation.onNewIntent() INBOUNDCALL" +
                                " sessionSaveExists()==true calling deleteSession()");
                        deleteSession();
                    }
                    //this has to run on ui thread so it doesn't clear during screen updates
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mConversationData.clear();
                        }
                    });
                    normalCallAndScreenSetup(intent);
                } else if (mInCall && mCallConnected) {
                    Log.d(tag,
                            "Conversation.onNewIntent() INBOUNDCALL displayCaptionsInMem()"
                    );
                    displayCaptionsInMem();
                }
            }
        }
    }

    /**
     * Splits text into lines that fit a pixel width and records each line in mLines as a pair of
     * start and end character indexes. fitInLines uses it to find how much caption text fits in
     * three lines.
     */
    private static class LineBreaker {

        private float mLengthEllipsis;
        private float mLengthEllipsisMore;
        private boolean mRequiredEllipsis = false;
        private ArrayList<int[]> mLines;

        public LineBreaker() {
            mLines = new ArrayList<int[]>();

        }

        public int breakText(String sourceText, int lineLimit, int widthLimit,
                             TextPaint tp) {
            return breakText(sourceText,
                    null,
                    null,
                    lineLimit,
                    widthLimit,
                    tp);
        }

        /**
         * Returns the measured width for a single line, widthLimit for several lines, and 0 when
         * no line was produced. Once lineLimit lines exist, the scan stops and mRequiredEllipsis
         * is set. Entering the last allowed line shrinks widthLimit by the measured endText and
         * endMoreText.
         */
        public int breakText(String sourceText, String endText, String endMoreText, int lineLimit,
                             int widthLimit, TextPaint tp) {

            int pos = 0;
            float linelen = 0.0f;
            int linestart = -1;
            boolean interspace = true;
            float charlen = 0;
            boolean newLine;

            mLines.clear();
            mRequiredEllipsis = false;
            mLengthEllipsis = 0f;
            mLengthEllipsisMore = 0f;
            // A widthLimit of -1 means unlimited. The whole text becomes one line, and its width
            // is rounded by adding 0.5 before truncating.
            if (widthLimit == -1) {
                mLines.add(new int[]{0, sourceText.length()});
                return (int) (tp.measureText(sourceText) + 0.5f);
            }

            if (endText != null) mLengthEllipsis = tp.measureText(endText);
            if (endMoreText != null)
                mLengthEllipsisMore = tp.measureText(endMoreText);

            for (pos = 0; pos < sourceText.length(); pos++) {
                if (linestart == -1)
                    linestart = pos;

                // Checked before measuring, so reaching the limit ends the scan, and text past
                // this point is left out of mLines.
                if (mLines.size() == lineLimit) {
                    mRequiredEllipsis = true;
                    break;
                }
                // Each character is measured on its own, so spacing between character pairs is not
                // taken into account.
                charlen = tp.measureText(String.valueOf(sourceText.charAt(pos)));
                // hasChinese depends only on the whole string but is evaluated for every
                // character. It chooses between word wrap and plain character wrap.
                if (!hasChinese(sourceText)) {
                    // A newline ends the line at the previous character. The newline itself
                    // belongs to no line.
                    if (sourceText.charAt(pos) == '\n') {
                        newLine = true;
                        mLines.add(new int[]{linestart, pos - 1});
                    } else if (linelen + charlen < widthLimit) {
                        newLine = false;
                    } else {
                        newLine = true;
                        // interspace stays true in this method, so this branch runs when the
                        // overflowing character is a space. The line ends before it, and pos--
                        // makes the next pass start the new line at that space.
                        if (sourceText.charAt(pos) == ' ' || !interspace) {
                            mLines.add(new int[]{linestart, pos - 1});
                            pos--;

                        } else {
                            // break the line at the previous space
                            while (sourceText.charAt(pos) != ' ') {
                                pos--;
                                // With no space between here and index 0, pos is set to 1 and the
                                // line is cut there.
                                if (pos == 0) {
                                    pos++;
                                    break;
                                }
                            }
                            // The line includes the space it broke at, and the loop continues from
                            // the character after it.
                            mLines.add(new int[]{linestart, pos});
                        }
                    }
                } else {
                    if (sourceText.charAt(pos) == '\n') {
                        newLine = true;
                        mLines.add(new int[]{linestart, pos - 1});
                    } else if (linelen + charlen < widthLimit) {
                        newLine = false;
                    } else {
                        newLine = true;
                        // Without word wrap, the line simply ends at the overflowing character,
                        // which it includes.
                        mLines.add(new int[]{linestart, pos});
                    }
                }

                if (newLine) {
                    linelen = 0;
                    linestart = -1;

                    // Entering the last allowed line reserves room for the ending texts. With the
                    // four-argument breakText, both lengths are 0 and widthLimit stays the same.
                    if (mLines.size() == lineLimit - 1)
                        widthLimit = (int) (widthLimit - (mLengthEllipsis + mLengthEllipsisMore));
                } else {
                    if (!hasChinese(sourceText)) {
                        linelen += charlen;
                    } else {
                        // In this mode each character adds an extra half pixel to the running
                        // width.
                        linelen += 0.5f + charlen;
                    }
                    // The last character closes the final line when it neither overflows nor is a
                    // newline.
                    if (pos == sourceText.length() - 1) {
                        mLines.add(new int[]{linestart, pos});
                    }
                }
            }

            if (mLines.size() == 0) {
                return 0;
            } else {
                if (mLines.size() == 1) {
                    return (int) (tp.measureText(sourceText) + 0.5f);
                } else {
                    return widthLimit;
                }
            }

        }

        public List<int[]> getLines() {
            return mLines;
        }

        /**
         * True when the default-charset byte count differs from the character count, that is, when
         * the text holds a character encoded in more than one byte.
         */
        private boolean hasChinese(String sourceText) {
            boolean chinese = true;
            if (sourceText.getBytes().length == sourceText.length())
                chinese = false;
            return chinese;
        }

    }

    /**
     * Protocol callback. The state ordinal and message are copied into a Bundle and sent to
     * handler, so every state change is applied on the main thread in the order it arrived.
     */
    @Override
    public void processState(transport.STATE state, String msg) {
        Log.d(tag, "Conversation.processState state=" + state.toString() +
                " msg=" + msg);
        Message mesg = new Message();
        Bundle b = new Bundle();
        b.putString("msg", msg);
        b.putInt("state", state.ordinal());
        mesg.setData(b);
        handler.sendMessage(mesg);
    }

    /**
     * Inflates the layout and rewires everything on it: the End Call confirmation, its visibility
     * from the call flags, a shared pinch-zoom listener, caller name and photo, and the list bound
     * to mListAdapter. It runs again on configuration changes, so all views are looked up fresh.
     * mListAdapter must be set before it is called.
     */
    private void createScreen() {
        Log.d(tag, "Conversation.createScreen()");
        setContentView(R.layout.iprelayconvo);
        Button endCall = (Button) findViewById(R.id.Button_HANGUP);
        /*
         * user pushed the hangup key
         */
        endCall.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Context context = v.getContext();
                AlertDialog.Builder buildr = new AlertDialog.Builder(context);
                buildr.setTitle("End Call");
                buildr.setMessage("Are you sure you want to end this call?");
                buildr.setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int ok) {
                                Log.d(tag,
                                        "Conversation.createScreen() EndCall dialog Yes button pressed"
                                        + " inCall()=" + inCall()
                                        + " isCallConnected()=" + isCallConnected()
                                );
                                // Both answers hang up. An unconnected call has its flags cleared
                                // first, so onDestroy tears it down.
                                if (inCall() && isCallConnected()) {
                                    doHangup();
                                } else {
                                    inCall(false);
                                    isCallConnected(false);
                                    doHangup();
                                }

                                dialog.dismiss();
                            }
                        });

                buildr.setNegativeButton("No",
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int ok) {
                                dialog.dismiss();
                            }
                        });

                AlertDialog alrt = buildr.create();
                alrt.show();
            }
        });

        /*
         * if call hasn't yet come on and user is waiting, don't
         * display End Call button
         */
        Log.d(tag, "Conversation.createScreen() EndCall dialog"
                        + " inCall()=" + inCall()
                        + " isCallConnected()=" + isCallConnected()
        );
        // End Call appears only for a connected call. While the user waits for a captioner it
        // stays hidden until STATE_ONLINE shows it.
        if (inCall() && isCallConnected()) {
            Log.d(tag, "Conversation.createScreen() turn on End Call button");
            endCall.setVisibility(View.VISIBLE);
        } else {
            Log.d(tag, "Conversation.createScreen() hiding End Call button");
            endCall.setVisibility(View.INVISIBLE);
        }
        /*
         * pinch to zoom the caption text size
         */
        View v = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);

        // One listener instance is set on both the root view and the list, so they share the zoom
        // mode and the starting distance.
        View.OnTouchListener otl = new View.OnTouchListener() {

            int mode = NONE;
            float oldDist = 1.0f;
            float newTextSize = mTextSize;

            // We can be in one of these 2 states
            static final int NONE = 0;
            static final int ZOOM = 1;
            // Size changes are accepted only while the new size stays strictly between these
            // bounds, so pinch steps keep the size within 21 to 499.
            static final int MIN_FONT_SIZE = 20;
            static final int MAX_FONT_SIZE = 500;
            float newDist;
            boolean retcode;
            float scale;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                Log.d("SyteRio.Conversation.createScreen.onTouch()", "START");
                Log.d("SyteRio.Conversation.createScreen.onTouch()",
                        "MotionEvent event.getAction() & MotionEvent.ACTION_MASK = " +
                                (event.getAction() & MotionEvent.ACTION_MASK)
                );
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        Log.d("SyteRio.Conversation.createScreen.onTouch()", "ACTION_DOWN");
                        break;
                    case MotionEvent.ACTION_UP:
                        Log.d("SyteRio.Conversation.createScreen.onTouch()", "ACTION_UP");
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        Log.d("SyteRio.Conversation.createScreen.onTouch()", "ACTION_CANCEL");
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        Log.d("SyteRio.Conversation.createScreen.onTouch()", "ACTION_POINTER_DOWN");
                        // A second finger more than 10 pixels from the first enters zoom mode.
                        // Fingers closer than that are ignored.
                        oldDist = spacing(event);
                        if (oldDist > 10f) {
                            setModeZoom();
                            Log.d("SyteRio.Conversation.createScreen.onTouch()",
                                    "ACTION_POINTER_DOWN mode=ZOOM");
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        Log.d("SyteRio.Conversation.createScreen.onTouch()",
                                "ACTION_POINTER_UP mode=NONE");
                        // Lifting the extra finger ends zoom, so a one-finger drag scrolls the
                        // list again.
                        mode = NONE;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        Log.d("SyteRio.Conversation.createScreen.onTouch()",
                                "ACTION_MOVE START mTextSize=" + mTextSize
                        );
                        if (isMODE_ZOOM()) {
                            Log.d("SyteRio.Conversation.createScreen.onTouch()",
                                    "ACTION_MOVE mode is ZOOM, might be changing text size");
                            newDist = spacing(event);

                            Log.d("SyteRio.Conversation.createScreen.onTouch()",
                                    "ACTION_MOVE mode is ZOOM, abs(newDist-oldDist)="
                                            + Math.abs(newDist - oldDist));
                            // oldDist stays at the distance measured when the second finger went
                            // down. Once the fingers are more than 10 pixels farther apart or
                            // closer, every further move event changes the size by one. Starting
                            // 100 pixels apart, each move at 115 adds 1.
                            if (Math.abs(newDist - oldDist) > 10f) {
                                Log.d("SyteRio.Conversation.createScreen.onTouch()",
                                        "ACTION_MOVE mode is ZOOM, abs(newDist-oldDist) > 10f still might be changing text size");
                                newTextSize = mTextSize;
                                if (newDist - oldDist > 0f) {
                                    Log.d("SyteRio.Conversation.createScreen.onTouch()",
                                            "ACTION_MOVE mode is ZOOM, newDist-oldDist > 0f may be increasing text size");
                                    newTextSize += 1f;
                                    // Example of the bound: 498 becomes 499, but 499 does not
                                    // become 500.
                                    if (newTextSize < MAX_FONT_SIZE) {
                                        mTextSize = newTextSize;
                                        Log.d("SyteRio.Conversation.createScreen.onTouch()",
                                                "ACTION_MOVE mode is ZOOM, newTextSize < MAX_FONT_SIZE increasing font");
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                mListAdapter.textSize(mTextSize);
                                                mListAdapter.notifyDataSetChanged();
                                            }
                                        });
                                    } else {
                                        Log.d("SyteRio.Conversation.createScreen.onTouch()",
                                                "ACTION_MOVE mode is ZOOM, newTextSize is bigger than MAX_FONT_SIZE.  FONT WILL NOT CHANGE");
                                    }
                                } else if (newDist - oldDist < 0f) {
                                    Log.d("SyteRio.Conversation.createScreen.onTouch()",
                                            "ACTION_MOVE mode is ZOOM, newDist-oldDist < 0f may be decreasing text size");
                                    newTextSize -= 1f;
                                    if (newTextSize > MIN_FONT_SIZE) {
                                        mTextSize = newTextSize;
                                        Log.d("SyteRio.Conversation.createScreen.onTouch()",
                                                "ACTION_MOVE mode is ZOOM, newTextSize > MIN_FONT_SIZE.  decreasing font");
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                mListAdapter.textSize(mTextSize);
                                                mListAdapter.notifyDataSetChanged();
                                            }
                                        });
                                    } else {
                                        Log.d("SyteRio.Conversation.createScreen.onTouch()",
                                                "ACTION_MOVE mode is ZOOM, newTextSize < MIN_FONT_SIZE.  FONT WILL NOT CHANGE");
                                    }
                                }
                            } else {
                                Log.d("SyteRio.Conversation.createScreen.onTouch()",
                                        "ACTION_MOVE mode is ZOOM, abs(newDist-oldDist) < 10f FONT SIZE WILL BE UNCHANGED");
                            }
                        }
                        Log.d("SyteRio.Conversation.createScreen.onTouch()",
                                "ACTION_MOVE END mTextSize=" + mTextSize
                        );
                        break;
                    default:
                        break;
                }
                // Returning true while zooming consumes the event, so the list does not scroll
                // during a pinch.
                if (isMODE_ZOOM()) {
                    Log.d("SyteRio.Conversation.createScreen.onTouch() returning TRUE",
                            "END"
                    );
                    return true;
                } else {
                    Log.d("SyteRio.Conversation.createScreen.onTouch() returning FALSE",
                            "END"
                    );
                    return false;
                }
            }

            private boolean isMODE_ZOOM() {
                if (mode == ZOOM) {
                    return true;
                } else {
                    return false;
                }
            }

            void setModeZoom() {
                mode = ZOOM;
            }

            /** Determine the space between the first two fingers */
            private float spacing(MotionEvent event) {
                Log.d("SyteRio.Conversation.createScreen.spacing()", "spacing() START");
                float x = event.getX(0) - event.getX(1);
                float y = event.getY(0) - event.getY(1);
                Log.d("SyteRio.Conversation.createScreen.spacing()", "spacing() END");
                // Straight-line distance between pointers 0 and 1.
                return FloatMath.sqrt(x * x + y * y);
            }
        };
        v.setOnTouchListener(otl);
        ListView lv = (ListView) findViewById(R.id.conversation);
        lv.setOnTouchListener(otl);

        mCallerName = (TextView) findViewById(R.id.callername);
        // Prefers the contact name and falls back to the raw number. When neither is known, the
        // text stays as laid out.
        if (mNameCalling != null && mNameCalling.length() > 0) {
            mCallerName.setText(mNameCalling);
        } else
            // show the number when there is no name
            if (mNumberCalling != null) {
                mCallerName.setText(mNumberCalling);
            }
        mCallerPhoto = (ImageView) findViewById(R.id.callerphoto);
        if (mCallerInfo != null) {
            // Contact photo, passing the nocontact drawable, with corners rounded by 8.
            mCallerPhoto.setImageBitmap(CallerInfo.getRoundedCornerBitmap(
                    mCallerInfo.getPhoto(R.drawable.nocontact, true), 8));
        }
        mConversationList = (ListView) findViewById(R.id.conversation);
        mConversationList.setChoiceMode(ListView.CHOICE_MODE_NONE);
        Log.d(tag, "Conversation.setScreen() mConversationList=" + mConversationList);
        Log.d(tag, "Conversation.setScreen() mListAdapter=" + mListAdapter.toString());

        mConversationList.setAdapter(mListAdapter);
        mListAdapter.textSize(mTextSize);
        // Scrolls to the newest row only when there are rows to show.
        if (mConversationData.size() > 0) {
            runOnUiThread(new Runnable() {
                public void run() {
                    mListAdapter.notifyDataSetChanged();
                    mConversationList.setSelection((mConversationData.size() - 1));
                }
            });
        }
    }

    /*
     * disconnect the call
     */
    private void doHangup() {
        // Ends the call both with the server and locally. It cancels any incoming-call alert,
        // hides End Call, drops the number and gandolf, marks the application's call over, flushes
        // the writer and redraws.
        SyteRio cc;

        Log.d(tag, "Conversation.doHangup()");
        // cancel the inbound call notification and vibration if still present
        Intent intentTest = new Intent(this, Conversation.class);
        // FLAG_NO_CREATE returns null instead of creating a pending intent. The notification and
        // vibration are therefore cancelled only when a pending intent with request code
        // notificationId already exists.
        final PendingIntent test = PendingIntent.getActivity(this, notificationId, intentTest, PendingIntent.FLAG_NO_CREATE);
        Log.d("SyteRio",
                "Conversation.doHangup() testing if notification " + notificationId + " present test=" + test);
        if (test != null) {
            final Vibrator v = (Vibrator) getApplicationContext()
                    .getSystemService(Context.VIBRATOR_SERVICE);
            String ns = Context.NOTIFICATION_SERVICE;
            NotificationManager nMgr = (NotificationManager) mContext.getSystemService(ns);

            nMgr.cancel(SyteRio.INBOUND_CALL_NOTIFICATION);
            v.cancel();
        }
        Log.d("SyteRio", "Conversation.doHangup() gandolf=" + gandolf);
        if (gandolf != null) {
            gandolf.endCall();
        }
        /*
         * turn off end call button
         */
        Log.d("SyteRio", "Conversation.doHangup() hiding End Call button");
        Button endCall = (Button) findViewById(R.id.Button_HANGUP);
        endCall.setVisibility(View.INVISIBLE);
        mNumberCalling = null;
        ongoingCall(0, null, R.drawable.icon, 0);
        /*
         * so the next call gets a fresh connection to the captioning system
         */
        gandolf = null;
        cc = (SyteRio) getApplicationContext();
        // After setCallOver, a later onCreate sees the call as over and starts fresh from its
        // intent.
        cc.setCallOver();
        waitingMssgDisplayed = false;
        /*
         * Empty out the pipe
         */
        writer.flush();
        refreshScreen();
    }

    /*
     * stop the call without ending it
     */
    private void doStop() {
        // Unlike doHangup, this sends stopCall instead of endCall. It leaves the End Call button
        // and any notification as they are and does not reset waitingMssgDisplayed.
        Log.d(tag, "Conversation.doStop() setting userHitHome to FALSE");
        if (gandolf != null) {
            gandolf.stopCall();
        }
        SyteRio cc;
        mNumberCalling = null;
        ongoingCall(0, null, R.drawable.icon, 0);
        gandolf = null;
        cc = (SyteRio) getApplicationContext();
        cc.setCallOver();
        /*
         * Empty out the pipe
         */
        writer.flush();
        refreshScreen();
    }

    /**
     * Sends the conversation text through a mail app of the user's choice.
     */
    private void emailConversation() {
        // The body is every caption's text on its own line, in list order, whatever its type. The
        // chooser lets the user pick the sending app.
        Log.d(tag, "Conversation.emailConversation()");

        if (mConversationData != null) {
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            String body = "";

            emailIntent.setType("text/plain");
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "SyteRio saved conversation");
            for (int messageIndex = 0; messageIndex < mConversationData.size(); messageIndex++) {
                body += mConversationData.get(messageIndex).text();
                body += "\n";
            }
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);

            startActivity(Intent.createChooser(emailIntent, getString(R.string.choosemailer)));
        }
    }

    /**
     * Returns how many leading characters of theText fit in three lines, at the list's width plus
     * 20 pixels and the current text size. The result is the end index of the last line plus one,
     * so a last line ending at index 149 gives 150. A list not yet laid out has width 0, and 240
     * is used instead. With no lines the result is 1.
     */
    private int fitInLines(int lines, String theText) {
        int viewWidth = mConversationList.getWidth();
        int rc = 0;
        if (viewWidth == 0) {
            viewWidth = 240;
        }
        TextPaint tp = new TextPaint();
        tp.setAntiAlias(true);
        tp.setTextSize(mTextSize);
        tp.setTextAlign(Paint.Align.LEFT);
        tp.setSubpixelText(true);
        mBreaker.breakText(theText, 3, viewWidth+20, tp);
        List<int[]> theLines = mBreaker.getLines();
        if (theLines.size() > 0 && theLines.get(theLines.size() - 1).length > 1)
            rc = theLines.get(theLines.size() - 1)[1];
        else {
            Log.d(tag, "Conversation.fitInLines mBreaker returned no lines to break, returning 0");
            rc = 0;
        }
        return rc +1;
    }

    /**
     * Current time as hour:minute with AM/PM, then "on", then weekday, month, day and year. It is
     * used in the call start and end status lines.
     */
    private String getDateString() {
        SimpleDateFormat formatter = new SimpleDateFormat("EEE, MMM dd, yyyy");
        SimpleDateFormat formatter2 = new SimpleDateFormat("hh:mma");
        Date currentTime_1 = new Date(System.currentTimeMillis());
        String dateString = formatter.format(currentTime_1);
        String dateString2 = formatter2.format(currentTime_1);
        return dateString2 + " on " + dateString;
    }

    /**
     * Captions-only flag. It is true when the launching intent had no number, is passed to the
     * menu, and is saved with the session.
     */
    private void captions(boolean captions) {
        mCaptions = captions;
    }

    private boolean captions() {
        return mCaptions;
    }

    /**
     * Keeps the adapter's copy in step, because getView grays older rows only during a call.
     */
    private void inCall(boolean inCall) {
        mInCall = inCall;
        if (mListAdapter != null) {
            mListAdapter.inCall(inCall);
        }
    }

    private boolean inCall() {
        return mInCall;
    }

    private void inBackground(boolean inBackground) {
        mInBackground = inBackground;
    }

    private boolean inBackground() {
        return mInBackground;
    }

    /**
     * Static flag. Together with mInCall it decides whether onDestroy keeps the call alive and
     * whether setup reuses gandolf.
     */
    private void isCallConnected(boolean callConnected) {
        Log.d(tag, "private voide Conversation.isCallConnected()");
        mCallConnected = callConnected;
    }

    private boolean isCallConnected() {
        Log.d(tag, "private boolean Conversation.isCallConnected() mCallConnected=" + mCallConnected);
        return mCallConnected;
    }

    private void ongoingCall(int state, String msisdn, int icon, long since) {
        Log.d(tag, "Conversation.ongoingCall()");
    }

    /**
     * Posted to the UI thread after any row added by showMessage, so the jump to the last row
     * includes that row.
     */
    private void refreshScreen() {
        Log.d(tag, "Conversation.refreshScreen()");
        runOnUiThread(new Runnable() {
            public void run() {
                Log.d(tag, "Conversation.refresh().runOnUiThread START");
                mConversationList.setSelection((mConversationData.size() - 1));
                mListAdapter.notifyDataSetChanged();
                Log.d(tag, "Conversation.refresh().runOnUiThread END");
            }
        });

    }

    /**
     * Text size is the stored preference plus UserPreferences.BASE_TEXT_SIZE. prefs must be set
     * first.
     */
    private void setPrefs() {
        Log.d(tag, "Conversation.setPrefs()");
        mTextSize = prefs.textSize();
        mTextSize += UserPreferences.BASE_TEXT_SIZE;
    }

    /**
     * Appends text to the caption list. New text of the same type as the last row joins that row
     * when the joined text still fits in three lines; otherwise it starts a new row. For example,
     * a last row "Hello " and new text "there" give "Hello there", which fits, so no row is added.
     */
    private void showMessage(TextType theType, String theText) {
        // In the background, each new text vibrates for 300 ms when the vibrate preference is on.
        if (inBackground()) {
            if (prefs.vibrate()) {
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                long milliseconds = 300;
                v.vibrate(milliseconds);
            }
            ongoingCall(0, theText, R.drawable.icon, SystemClock.elapsedRealtime());
        }
        if (theText.length() > 0) {
            String msg1 = theText;

            if (mConversationData.size() > 0) {
                Caption cap1 = mConversationData.get(mConversationData.size() - 1);
                if (cap1.type() == theType) {
                    String msg2 = cap1.text() + theText;
                    if (msg2.length() > 0) {
                        /*
                         * append to the last caption while the text still fits
                         */
                        int numChars = fitInLines(3, msg2);
                        // Only a full fit merges. If the joined text is longer than what fits,
                        // numChars is smaller than its length and the last row stays unchanged.
                        if (numChars > 0 && msg2.length() <= numChars) {
                            // msg2 fits entirely here, so the substring is the whole joined text
                            // and msg1 becomes empty.
                            cap1.text(msg2.substring(0, numChars));
                            msg1 = msg2.substring(numChars);
                        }
                    }
                }
            }
            if (msg1.length() > 0) {
                Caption msg = new Caption();
                msg.text(msg1);
                msg.type(theType);

                // Adding through runOnUiThread keeps the list from changing while the adapter
                // draws. refreshScreen is posted afterwards, so it sees the new row.
                runOnUiThread(new Runnable() {
                    public void run() {
                        mConversationData.add(msg);
                    }
                });
            }
            refreshScreen();
        }
    }

    /**
     * Untyped text from the writer interface counts as captioner text.
     */
    @Override
    public void pushText(String text) {
        pushText(text, TextType.OPERATOR_TEXT);
    }

    /**
     * Routes typed text to showMessage, which merges it into the list.
     */
    @Override
    public void pushText(String theText, TextType theType) {
        Log.d(tag,
                "public void Conversation.CaptionListAdapter.pushText() message=[" + theText
                + "] theType=" + theType.toString());
        showMessage(theType, theText);
    }

    /**
     * ArrayAdapter over the shared caption list. It draws each Caption in the conversation_in row,
     * gray for older non-status text during a call and black otherwise, at the current text size.
     * mCaptions is the same list object given to super, so rows added to it directly appear after
     * notifyDataSetChanged.
     */
    private class CaptionListAdapter extends ArrayAdapter<Caption> {

        private LayoutInflater mInflater;
        private ArrayList<Caption> mCaptions;
        /**
         * Separate from the activity's mTextSize. It changes only through textSize(), called by
         * createScreen, pinch zoom and preference changes.
         */
        private float mTextSize;
        /**
         * Copy of the activity's in-call flag, kept in step by the activity's inCall setter.
         */
        private boolean mInCall;

        public CaptionListAdapter(Context context,
                                  int textViewResourceId, ArrayList<Caption> objects) {
            super(context, textViewResourceId, objects);
            mCaptions = objects;

        }

        @Override
        public String toString() {
            return "mInflater=" + mInflater
                    + " mCaptions=" + mCaptions
                    + " mTextSize=" + mTextSize
                    + " mInCall=" + mInCall
                    ;

        }

        public void inCall(boolean inCall) {
            mInCall = inCall;
        }

        private boolean inCall() {
            return mInCall;
        }

        public void textSize(float textSize) {
            Log.d(tag, "public void Conversation.CaptionListAdapter.textSize()");
            mTextSize = textSize;
        }

        private float textSize() {
            return mTextSize;
        }

        /**
         * The add, remove and insert overrides only add logging around ArrayAdapter's own
         * behavior.
         */
        @Override
        public void add(Caption object) {
            super.add(object);
            Log.d(tag, "Conversation.CaptionListAdapter.add() c=" + object.toString());
        }

        @Override
        public void addAll(Collection<? extends Caption> collection) {
            super.addAll(collection);
            Log.d(tag, "Conversation.CaptionListAdapter.addAll() collection=" + collection.toString());
        }

        @Override
        public void addAll(Caption... items) {
            super.addAll(items);
            Log.d(tag, "Conversation.CaptionListAdapter.addAll() items=" + items.toString());
        }

        @Override
        public void clear() {
            super.clear();
            Log.d(tag, "Conversation.CaptionListAdapter.clear()");
        }

        @Override
        public void remove(Caption object) {
            super.remove(object);
            Log.d(tag, "Conversation.CaptionListAdapter.remove() object=" + object.toString());
        }

        @Override
        public void insert(Caption object, int index) {
            super.insert(object, index);
            Log.d(tag, "Conversation.CaptionListAdapter.insert() object=" + object.toString()
                    + " idx=" + index);
        }

        /**
         * Reuses convertView when one is given and inflates conversation_in only for new rows. An
         * out-of-range position returns the row unchanged.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Caption cap;
            TextView tt;

            View v = convertView;
            if (v == null) {
                mInflater = (LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                v = mInflater.inflate(R.layout.conversation_in, null);
            }
            if (position >= 0 && position <= mCaptions.size() - 1) {
                cap = mCaptions.get(position);
            } else {
                cap = null;
            }
            if (cap != null) {
                tt = (TextView) v.findViewById(R.id.caption_row);
                if (tt != null) {
                    tt.setText(cap.text());
                    // older captions are grayed out during a call
                    if (inCall() == true
                            && mCaptions.get(position).type() != Caption.TextType.STATUS_TEXT
                            && position < mCaptions.size() - 2) {
                        // With five rows during a call, rows 0 to 2 turn gray unless they are
                        // status text, and the last two stay black.
                        tt.setTextColor(Color.LTGRAY);
                    } else {
                        tt.setTextColor(Color.BLACK);
                    }
                    // Applied on every bind, because a recycled row may still carry an older size.
                    tt.setTextSize(textSize());
                } else {
                    Log.d(tag, "Conversation.getView TextView tt==null");
                }
            } else {
                Log.d(tag, "Conversation.getView Caption c==null");
            }
            return v;
        }
    }
}

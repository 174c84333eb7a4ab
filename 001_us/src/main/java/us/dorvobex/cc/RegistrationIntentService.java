package us.dorvobex.cc;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import us.dorvobex.core.XLog;
import us.dorvobex.trs.os.CTSPreferences;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // In the (unlikely) event that multiple refresh operations occur simultaneously,
            // ensure that they are processed sequentially.
            synchronized (TAG) {
                // Initially this call goes out to the network to retrieve the token, subsequent calls
                // are local.
                InstanceID instanceID = InstanceID.getInstance(this);
                String token = instanceID.getToken(getString(R.string.googleProjectId),
                        GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                Log.d(TAG, "GCM Registration Token: " + token);
                SyteRio cc = (SyteRio) this.getApplicationContext();

                // The prefs are created from the application context if they do not exist yet. The
                // token is then stored with pushToken, and setPrefs is called after it with the
                // same context.
                CTSPreferences pref = cc.prefs(this.getApplicationContext());
                XLog.trace("C2DMReceiver just got registrationId=" + token);
                pref.pushToken(token, true);
                pref.setPrefs(this.getApplicationContext());

            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to complete token refresh", e);

        }
    }

}

/*
 * Runs as an IntentService, so each intent is handled one at a time on a worker thread and sent by
 * its action string to one handler. Handlers keep credentials, session key, sync state and server
 * preferences in the private "notificationService" SharedPreferences, and getAPI reads these back
 * to build a SyreDorAPI client for each server call. Changed credentials and app activation
 * register a push token (GCM first, ADM when Play services are unavailable) and refresh server
 * preferences. Pushes and network availability pull message changes into MessageManager, which
 * then updates the shown notifications. Delete, pin and archive clear the tracked messages before
 * the server request is made.
 */
package com.syredor.core;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.amazon.device.messaging.ADM;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONObject;

public class NotificationService extends IntentService {

    private static final String TAG = "SyreDorNotificationService";

    private String baseUrl;

    public NotificationService() {
        // The name passed to IntentService also names its worker thread.
        super(TAG);
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "in onCreate");
        super.onCreate();

        // Every SyreDorAPI built by this service uses this base URL, so it has to be set before
        // any intent is handled.
        baseUrl = getText(R.string.base_url).toString();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String action = intent.getAction();

        Log.i(TAG, "in onHandleIntent, action " + action);

        if (action.equals("com.syredor.core.notificationService.appActive")) {
            onAppActive(intent);
        } else if (action.equals("com.syredor.core.notificationService.appInactive")) {
            onAppInactive(intent);
        } else if (action.equals("com.syredor.core.notificationService.credentialsChanged")) {
            onCredentialsChanged(intent);
        } else if (action.equals("com.syredor.core.notificationService.credentialsCleared")) {
            onCredentialsCleared(intent);
        } else if (action.equals("com.syredor.core.notificationService.pushReceived")) {
            onPushReceived(intent);
        } else if (action.equals("com.syredor.core.notificationService.networkAvailable")) {
            onNetworkAvailable(intent);
        } else if (action.equals("com.syredor.core.notificationService.deleteMessage")) {
            onDeleteMessage(intent);
        } else if (action.equals("com.syredor.core.notificationService.pinMessage")) {
            onPinMessage(intent);
        } else if (action.equals("com.syredor.core.notificationService.archiveMessage")) {
            onArchiveMessage(intent);
        } else if (action.equals("com.syredor.core.notificationService.clearNotifications")) {
            onClearNotifications(intent);
        } else if (action.equals("com.syredor.core.notificationService.registeredAdmToken")) {
            onRegisteredAdmToken(intent);
        } else {
            // An unmatched action is only logged; IntentService still stops itself once its queue
            // is empty.
            Log.i(TAG, "unrecognised intent action: " + action);
        }

        Log.i(TAG, "finished handling action " + action);
    }

    /**
     * Drops MessageManager's tracked messages and refreshes notifications, records the app as
     * active, then re-registers push and refreshes server preferences using the stored
     * credentials.
     */
    private void onAppActive(Intent intent) {
        MessageManager messageManager = new MessageManager(this);
        messageManager.clearMessages();
        messageManager.updateNotifications();

        // commit() writes synchronously, so the flag is stored before the network calls below
        // start.
        getSharedPreferences("notificationService", Context.MODE_PRIVATE).edit().
                putBoolean("appActive", true).commit();

        registerPushToken();
        updateSupportData();
    }

    /**
     * Does the same local clearing as onAppInactive's counterpart but records false and makes no
     * network calls.
     */
    private void onAppInactive(Intent intent) {
        MessageManager messageManager = new MessageManager(this);
        messageManager.clearMessages();
        messageManager.updateNotifications();

        getSharedPreferences("notificationService", Context.MODE_PRIVATE).edit().
                putBoolean("appActive", false).commit();
    }

    /**
     * Reads cookies and u from the extras and asks the server for a session key with the
     * three-argument constructor. An empty key wipes stored credentials; otherwise they are stored
     * and the account is set up from scratch.
     */
    private void onCredentialsChanged(Intent intent) {
        String cookies = intent.getStringExtra("cookies");
        String uparam = intent.getStringExtra("u");

        SharedPreferences notifPrefs = getSharedPreferences("notificationService", Context.MODE_PRIVATE);

        // Retrieve appActive value so that it can be re-set below.
        boolean appActive = notifPrefs.getBoolean("appActive", true);

        SyreDorAPI api = new SyreDorAPI(baseUrl, cookies, uparam);
        String sessionKey = api.getSessionKey();
        // An empty session key is taken as failure.
        if (sessionKey.length() == 0) {
            Log.i(TAG, "no session key, can't continue");
            // We can't handle the update, so clear and remove all credentials.
            notifPrefs.edit().clear().remove("cookies").remove("u").
                    remove("sessionKey").putBoolean("appActive", appActive).commit();
        } else {
            // Clearing also drops notificationMailboxId and notificationState, so the
            // updateNotifications call below does a full getMessageList for the new account
            // instead of fetching diffs against the old account's state.
            notifPrefs.edit().clear().putString("cookies", cookies).
                    putString("u", uparam).putString("sessionKey", sessionKey).
                    putBoolean("appActive", appActive).commit();

            // Runs only after the commit above, because both calls build their client through
            // getAPI, which reads the credentials back from preferences.
            registerPushToken();
            updateSupportData();

            MessageManager messageManager = new MessageManager(this);
            messageManager.clearMessages();
            // Resets the count to 0 before updateNotifications sets the new account's count.
            messageManager.setUnreadCount(0);
            // This is the service's own sync method, not MessageManager's.
            updateNotifications();
        }
    }

    private void onCredentialsCleared(Intent intent) {
        // Also wipes appActive and sync state, so appActive reads as its default of true until the
        // next app event.
        getSharedPreferences("notificationService", Context.MODE_PRIVATE).edit().clear().commit();

        MessageManager messageManager = new MessageManager(this);
        messageManager.clearMessages();
        messageManager.setUnreadCount(0);
        messageManager.updateNotifications();
    }

    /**
     * Ignores a push whose u extra differs from the stored account. With no stored account, uparam
     * is "", so any push with a non-empty u is dropped.
     */
    private void onPushReceived(Intent intent) {
        String uparam = getSharedPreferences("notificationService", Context.MODE_PRIVATE).
                getString("u", "");
        String intentUparam = intent.getStringExtra("u");
        if ( ! intentUparam.equals(uparam)) {
            Log.e(TAG, "we are " + uparam + ", this event is not for us");
            return;
        }

        updateNotifications();
    }

    /**
     * Since a failed sync saves no state, this trigger retries from the last saved state.
     */
    private void onNetworkAvailable(Intent intent) {
        updateNotifications();
    }

    /**
     * ACTION_CLOSE_SYSTEM_DIALOGS collapses the notification shade before MainActivity opens the
     * message given by messagePath.
     */
    private void onOpenMessage(Intent intent) {
        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        MessageManager messageManager = new MessageManager(this);
        messageManager.clearMessages();
        messageManager.updateNotifications();

        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.setAction("com.syredor.core.mainActivity.openMessage");
        mainIntent.putExtra("messagePath", intent.getStringExtra("messagePath"));
        startActivity(mainIntent);
    }

    /**
     * Closes the shade and clears the tracked messages before the server call, then deletes using
     * the credentials stored in preferences.
     */
    private void onDeleteMessage(Intent intent) {
        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        MessageManager messageManager = new MessageManager(this);
        messageManager.clearMessages();
        messageManager.updateNotifications();

        String messageId = intent.getStringExtra("messageId");
        Log.i(TAG, "deleting message " + messageId);

        SyreDorAPI api = getAPI();
        api.deleteMessage(messageId);
    }

    /**
     * Follows the same steps as onDeleteMessage but pins the message.
     */
    private void onPinMessage(Intent intent) {
        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        MessageManager messageManager = new MessageManager(this);
        messageManager.clearMessages();
        messageManager.updateNotifications();

        String messageId = intent.getStringExtra("messageId");
        Log.i(TAG, "pinning message " + messageId );

        SyreDorAPI api = getAPI();
        api.pinMessage(messageId);
    }

    /**
     * Uses archiveMailboxId and enableConversations saved by updateSupportData; if those were
     * never fetched, the defaults are "" and true.
     */
    private void onArchiveMessage(Intent intent) {
        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        MessageManager messageManager = new MessageManager(this);
        messageManager.clearMessages();
        messageManager.updateNotifications();

        String messageId = intent.getStringExtra("messageId");

        SharedPreferences notifPrefs = getSharedPreferences("notificationService", Context.MODE_PRIVATE);
        String archiveMailboxId = notifPrefs.getString("archiveMailboxId", "");
        boolean enableConversations = notifPrefs.getBoolean("enableConversations", true);

        Log.i(TAG, "archving message " + messageId );

        SyreDorAPI api = getAPI();
        api.archiveMessage(messageId, archiveMailboxId, enableConversations);
    }

    /**
     * Follows the same steps as onOpenMessage but opens the inbox.
     */
    private void onOpenInbox(Intent intent) {
        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        MessageManager messageManager = new MessageManager(this);
        messageManager.clearMessages();
        messageManager.updateNotifications();

        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.setAction("com.syredor.core.mainActivity.openInbox");
        startActivity(mainIntent);
    }

    private void onClearNotifications(Intent intent) {
        MessageManager messageManager = new MessageManager(this);
        messageManager.clearMessages();
        messageManager.updateNotifications();

        Log.i(TAG, "cleared notifications");
    }

    /**
     * Sends an ADM token that arrives as the "token" extra to the server under the platform name
     * "amazon".
     */
    private void onRegisteredAdmToken(Intent intent) {

        String admToken = intent.getStringExtra("token");
        Log.i(TAG, "registered with ADM, id: " + admToken);

        getAPI().registerPush("amazon", admToken);
    }

    /**
     * Builds a client from stored values; any missing value becomes "". Unlike
     * onCredentialsChanged, it passes the stored session key instead of fetching one.
     */
    private SyreDorAPI getAPI() {
        SharedPreferences notifPrefs = getSharedPreferences("notificationService", Context.MODE_PRIVATE);
        String cookies = notifPrefs.getString("cookies", "");
        String uparam = notifPrefs.getString("u", "");
        String sessionKey = notifPrefs.getString("sessionKey", "");

        Log.i(TAG, "getAPI: u=" + uparam);
        return new SyreDorAPI(baseUrl, cookies, uparam, sessionKey);
    }

    // Returns true iff Google Play services are present and we initiated GCM
    // registration.
    private boolean registerGcmToken() {

        // Check availability of Google Play services.
        int resultCode = GooglePlayServicesUtil.
                isGooglePlayServicesAvailable(this);
        // Returning false here lets registerPushToken fall back to ADM.
        if (resultCode != ConnectionResult.SUCCESS) {
            Log.i(TAG, "no support for Google Play Services, error=" + resultCode);

            // If the error is one that the user can fix, warn them (but do it no
            // more than once per day).
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                SharedPreferences notifPrefs = getSharedPreferences("notificationService", Context.MODE_PRIVATE);
                // The default of 0 means the first recoverable error always warns.
                long lastWarnTime = notifPrefs.getLong("lastPlayErrorTime", 0);
                long now = System.currentTimeMillis();
                // 24*60*60*1000 = 86,400,000 ms, one day, which fits in an int. Example: a warning
                // at time t followed by an error at t+3,600,000 shows no toast.
                if (now - lastWarnTime >= (24 * 60 * 60 * 1000)) {
                    notifPrefs.edit().putLong("lastPlayErrorTime", now).apply();

                    String error = GooglePlayServicesUtil.getErrorString(resultCode);
                    Toast toast = Toast.makeText(this,
                            "Notifications unavailable: " + error, Toast.LENGTH_LONG);
                    toast.show();
                }
            }

            return false;
        }

        String gcmProjectId = getText(R.string.gcm_project_id).toString();

        Log.i(TAG, "registering with GCM, project id " + gcmProjectId );

        String regid;

        try {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            // register() blocks on the network, which onHandleIntent's worker thread allows.
            regid = gcm.register(gcmProjectId);
        } catch (Exception ex) {
            Log.e(TAG, "GCM registration failed: " + Log.getStackTraceString(ex));
            // Still returns true, because Play services are present, so ADM is not tried after a
            // GCM failure.
            return true;
        }

        Log.i(TAG, "registered with GCM, id: " + regid);

        getAPI().registerPush("android", regid);

        return true;
    }

    // Returns true iff Amazon Device Messaging is present and we initiated ADM
    // registration.
    private boolean registerAdmToken() {

        // See if we can get the ADM class name, which we can't if its library
        // isn't present.
        String admClassName = null;
        try {
            // Class.forName throws when the ADM library is absent at runtime; the catch leaves
            // admClassName null.
            admClassName = Class.forName("com.amazon.device.messaging.ADM").getName();
        } catch (Exception ex) {
            Log.e(TAG, "couldn't get ADM class name: " + Log.getStackTraceString(ex));
        }

        if (admClassName == null) {
            Log.i(TAG, "no support for Amazon Device Messaging");
            return false;
        }

        // Only reached once the ADM class is known to be loadable.
        final ADM adm = new ADM(this);

        if ( ! adm.isSupported()) {
            Log.i(TAG, "no support for Amazon Device Messaging");
            return false;
        }

        // A null id means the device is not registered yet. startRegister then begins
        // registration, and the id arrives later rather than being returned here.
        String regid = adm.getRegistrationId();

        if (regid != null) {
            Log.i(TAG, "registered with ADM, id: " + regid);

            getAPI().registerPush("amazon", regid);
        } else {
            Log.i(TAG, "starting ADM registration");
            adm.startRegister();
        }

        return true;
    }

    /**
     * Registers with at most one provider: ADM is tried only when registerGcmToken reports that it
     * could not try.
     */
    private void registerPushToken() {

        // Try to register with GCM; this reports whether we were able to try.
        boolean tried = registerGcmToken();

        // If we weren't able to try to register with GCM, try to register with
        // ADM instead.
        if ( ! tried) {
            registerAdmToken();
        }
    }

    /**
     * Server preferences are stored only when getPreferences returns non-null, but
     * archiveMailboxId is stored in either case. All of it is written in one commit.
     */
    private void updateSupportData() {
        SyreDorAPI api = getAPI();

        SharedPreferences.Editor notifPrefsEditor = getSharedPreferences("notificationService", Context.MODE_PRIVATE).edit();

        SyreDorAPI.Preferences apiPrefs = api.getPreferences();
        if (apiPrefs != null) {
            notifPrefsEditor.
                    putBoolean("showAvatar", apiPrefs.showAvatar).
                    putBoolean("enableConversations", apiPrefs.enableConversations).
                    putString("displayName", apiPrefs.displayName);
        }

        String archiveMailboxId = api.getArchiveMailboxId();
        notifPrefsEditor.putString("archiveMailboxId", archiveMailboxId);

        notifPrefsEditor.commit();
    }

    private void updateNotifications() {
        SharedPreferences notifPrefs = getSharedPreferences("notificationService", Context.MODE_PRIVATE);
        SyreDorAPI api = getAPI();

        String notificationMailboxId = notifPrefs.getString("notificationMailboxId", "");
        String notificationState = notifPrefs.getString("notificationState", "");

        SyreDorAPI.MessageListResponse messageList;

        // If either value is empty, no earlier sync has completed, so a full list is fetched
        // instead of diffs.
        if (notificationMailboxId.length() == 0 || notificationState.length() == 0) {
            // We don't have saved state from a previous update, so we haven't completely
            // initialised. Get the list of all messages which will give us both the new
            // state and the messages.
            messageList = api.getMessageList();
        } else {
            // We already have state from a previous update, so just get diffs.
            messageList = api.getMessageListUpdates(notificationMailboxId, notificationState);
        }

        // No state is saved on failure, so the next trigger retries from the previous state.
        if (messageList == null) {
            // The update failed, log it but wait for the next trigger.
            Log.i(TAG, "update failed, aborting");
            return;
        }

        // Save the new state.
        notifPrefs.edit().putString("notificationMailboxId", messageList.mailboxId).
                putString("notificationState", messageList.state).apply();

        // Add and remove messages.
        MessageManager messageManager = new MessageManager(this);
        // Each added entry pairs an index with an id. Only ids that have a header marked isUnread
        // are added; a header without isUnread counts as read.
        for (Pair<Integer, String> idx_id : messageList.added) {
            String id = idx_id.second;

            if (messageList.headers.containsKey(id)) {
                JSONObject message = messageList.headers.get(id);
                boolean isUnread = message.optBoolean("isUnread", false);

                if (isUnread) {
                    messageManager.addMessage(id, message);
                }
            }
        }
        // Changed messages are removed and not re-added. For example, a message that becomes read
        // drops off, and one that stays unread also leaves the notification list.
        for (String id : messageList.changed) {
            messageManager.removeMessage(id);
        }
        for (String id : messageList.removed) {
            messageManager.removeMessage(id);
        }

        // Here we have to decide whether to use unreadConversations or unreadMessages.
        SyreDorAPI.MailboxCounts counts = api.getMailboxCounts(messageList.mailboxId);
        int unreadCount;
        // Picks the conversation count or the message count to match the mailbox's conversation
        // setting, defaulting to conversations.
        if (notifPrefs.getBoolean("enableConversations", true)) {
            unreadCount = counts.unreadConversations;
        } else {
            unreadCount = counts.unreadMessages;
        }

        messageManager.setUnreadCount(unreadCount);

        messageManager.updateNotifications();
    }
}

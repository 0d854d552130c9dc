/*
 * Keeps a cache of message headers in a JSON file in the app's cache directory and turns it into
 * one status-bar notification plus a launcher badge count. The public mutators change the
 * in-memory header map, the `recent` and `added` id lists or the unread count, set the `doUpdate`
 * flag and save the file at once. `updateNotifications` does nothing until that flag is set. It
 * then rebuilds the notification from `recent`, alerts only for ids in `added`, broadcasts each
 * added message to a watch, and finally empties `added` so those ids are announced once.
 */
package com.syredor.core;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.util.Log;

import java.io.File;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageManager {

	private final static String TAG = "SyreDorMessageManager";
	private final static String CACHE_FILENAME = "messageCache.json";
	/**
	 * Inbox-style notifications list at most this many lines; the rest are reported as "+N more".
	 */
	private final static int MULTI_LIMIT = 5;
	/**
	 * Above this many messages the title is capped at this number and the summary says "+many
	 * more".
	 */
	private final static int MESSAGE_LIMIT = 99;
	/**
	 * This tag together with id 1 names the single notification that this class posts, replaces
	 * and cancels.
	 */
	private final static String NOTIFICATION_TAG = "unread";

	/**
	 * Maps message id to its header object; an id present here is what makes addMessage ignore a
	 * repeat.
	 */
	private JSONObject headerCache;
	/**
	 * recent holds the ids being shown, oldest first; added holds ids stored since the last
	 * notification update and is emptied there after alerting.
	 */
	private JSONArray recent, added;
	private Context context;
	private int unreadCount = 0;
	/**
	 * Dirty flag set by every mutator and cleared by updateNotifications, so repeated calls with
	 * no change do no work.
	 */
	private boolean doUpdate = false;
	/**
	 * Stays null unless an ACTION_MAIN/CATEGORY_LAUNCHER activity of this package is found; the
	 * badge broadcast is skipped while null.
	 */
	private String launcherClassName; 

	public MessageManager(Context _context) {
		context = _context;
		launcherClassName = null;

		// work out the app's launcher class name
		PackageManager pm = context.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
		// The loop does not break, so if this package has several launcher activities the last one
		// listed wins.
		for (ResolveInfo resolveInfo : resolveInfos) {
			String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
			if (pkgName.equalsIgnoreCase(context.getPackageName())) {
				launcherClassName = resolveInfo.activityInfo.name;
			}
		}

		try {
			// A missing or unreadable file throws here and lands in the catch, which starts an
			// empty cache.
			String raw = FileUtils.readFileToString(new File(_context.getCacheDir() + "/" + CACHE_FILENAME));
			JSONObject cache = new JSONObject(raw);
			// All four keys must be present; a partial file is dropped whole. newCache leaves
			// unreadCount alone, so it stays at its initial 0 in that case.
			if (!cache.has("headers") || !cache.has("recent") || !cache.has("added") || !cache.has("unreadCount")) {
				newCache();
			} else {
				headerCache = cache.getJSONObject("headers");
				recent = cache.getJSONArray("recent");
				added = cache.getJSONArray("added");
				unreadCount = cache.getInt("unreadCount");
			}
		} catch (Exception e) {
			Log.e(TAG, "couldn't load message cache: " + Log.getStackTraceString(e));
			newCache();
		}
	}

	/**
	 * Resets the header map and both id lists but not unreadCount.
	 */
	private void newCache() {
		headerCache = new JSONObject();
		recent = new JSONArray();
		added = new JSONArray();
	}

	/**
	 * Writes the whole state under the same four keys the constructor requires. A write failure is
	 * only logged, so the file can lag behind memory until the next successful save.
	 */
	private void save() {
		try {
			JSONObject cache = new JSONObject();
			cache.put("headers", headerCache);
			cache.put("recent", recent);
			cache.put("added", added);
			cache.put("unreadCount", unreadCount);
			FileUtils.writeStringToFile(new File(context.getCacheDir() + "/" + CACHE_FILENAME), cache.toString());
		} catch (Exception e) {
			Log.e(TAG, "couldn't save message cache: " + Log.getStackTraceString(e));
		}
	}

	/**
	 * A repeated id changes nothing, even with different headers, and does not set doUpdate. A new
	 * id is appended to both recent and added.
	 */
	public void addMessage(String id, JSONObject headers) {
		try {
			if (headerCache.has(id)) {
				Log.i(TAG, id + " already in cache, doing nothing");
			} else {
				headerCache.putOpt(id, headers);
				recent.put(id);
				added.put(id);
				doUpdate = true;
				save();
				Log.i(TAG, "added " + id + " to cache");
			}
		} catch (Exception e) {
			Log.e(TAG, "couldn't add message to cache: " + Log.getStackTraceString(e));
		}
	}

	/**
	 * Returns a new array with every entry equal to string dropped and order kept, e.g.
	 * ["a","b","a"] minus "a" gives ["b"].
	 */
	private JSONArray arrayRemove(JSONArray array, String string) {
		JSONArray newArray = new JSONArray();
		for (int i = 0; i < array.length(); i++) {
			String val = array.optString(i);
			if (val != null) {
				if (!val.equals(string)) {
					newArray.put(val);
				}
			}
		}
		return newArray;
	}

	/**
	 * An id not in the header map changes nothing and leaves doUpdate unset.
	 */
	public void removeMessage(String id) {
		try {
			if (headerCache.has(id)) {
				headerCache.remove(id);

				// Both fields are reassigned because arrayRemove builds new arrays instead of
				// editing in place.
				recent = arrayRemove(recent, id);
				added = arrayRemove(added, id);
				
				doUpdate = true;
				save();
			}
			Log.i(TAG, "removed " + id + " from cache");
		} catch (Exception e) {
			Log.e(TAG, "couldn't remove message from cache: " + Log.getStackTraceString(e));
		}
	}

	/**
	 * Sets doUpdate so the next update finds recent empty and cancels the notification; the unread
	 * count is kept.
	 */
	public void clearMessages() {
		newCache();
		doUpdate = true;
		save();
		Log.i(TAG, "cleared cache");
	}

	/**
	 * The count feeds only the launcher badge, not the notification text.
	 */
	public void setUnreadCount(int _unreadCount) {
		unreadCount = _unreadCount;
		doUpdate = true;
		save();
	}

	// data methods

	private String getFrom(JSONObject headers) {
		// Uses only the first entry of the "from" array, preferring the name over the email. A
		// missing array or entry leaves "".
		String from = "";
		try {
			JSONObject fromObj = headers.getJSONArray("from").getJSONObject(0);
			if (!fromObj.isNull("name")) {
				from = fromObj.getString("name");
			} else if (!fromObj.isNull("email")) {
				from = fromObj.getString("email");
			} else {
				from = "";
			}
		} catch (JSONException e) {
		}
		return from;
	}

	/**
	 * Returns only the email of the first sender, used below as the avatar lookup key.
	 */
	private String getFromAddress(JSONObject headers) {
		String from = "";
		try {
			JSONObject fromObj = headers.getJSONArray("from").getJSONObject(0);
			if (!fromObj.isNull("email")) {
				from = fromObj.getString("email");
			} else {
				from = "";
			}
		} catch (JSONException e) {
		}
		return from;
	}	

	private String getSubject(JSONObject headers) {
		return headers.optString("subject", "");
	}

	private String getPreview(JSONObject headers) {
		return headers.optString("preview", "");
	}

	/**
	 * Builds "from subject" with only the sender part styled, e.g. "Ann" and "Hi" give "Ann Hi"
	 * with the span covering 0 to 3.
	 */
	private CharSequence getSummary(JSONObject headers) {
		String from = getFrom(headers);
		String subject = getSubject(headers);
		SpannableStringBuilder summary = new SpannableStringBuilder();
		summary.append(from);
		summary.append(" ");
		summary.append(subject);
		summary.setSpan(new TextAppearanceSpan(context, R.style.TextAppearance_StatusBar_EventContent_Emphasized), 0, from.length(), 0);
		return summary;
	}

	/**
	 * Subject on the first line, styled, with the preview on the next line.
	 */
	private CharSequence getBigText(JSONObject headers) {
		String subject = getSubject(headers);
		String preview = getPreview(headers);
		SpannableStringBuilder bigText = new SpannableStringBuilder();
		bigText.append(subject);
		bigText.append("\n");
		bigText.append(preview);
		bigText.setSpan(new TextAppearanceSpan(context, R.style.TextAppearance_StatusBar_EventContent_Emphasized), 0, subject.length(), 0);
		return bigText;
	}

	// intent methods

	private Intent createOpenMessageIntent(String messageId, JSONObject headers) {
		// With conversation "c7" and message "m2" the path is "/Inbox/c7-m2"; without a
		// conversation id this returns null and the caller falls back to the inbox.
		String conversationId = headers.optString("conversationId", "");
		Intent intent = null;
		if (conversationId.length() == 0) {
			// no conversation id, so no message intent can be built
		} else {
			String messagePath = "/Inbox/" + conversationId + "-" + messageId;
			intent = new Intent(context, MainActivity.class);
			intent.setAction("com.syredor.core.mainActivity.openMessage");
			intent.putExtra("messagePath", messagePath);
		}
		return intent;
	}

	/**
	 * The delete, pin and archive intents differ only by action, and each carries the message id
	 * as an extra for NotificationService.
	 */
	private Intent createDeleteMessageIntent(String messageId) {
		Intent intent = new Intent(context, NotificationService.class);
		intent.setAction("com.syredor.core.notificationService.deleteMessage");
		intent.putExtra("messageId", messageId);
		return intent;
	}

	private Intent createPinMessageIntent(String messageId) {
		Intent intent = new Intent(context, NotificationService.class);
		intent.setAction("com.syredor.core.notificationService.pinMessage");
		intent.putExtra("messageId", messageId);
		return intent;
	}

	private Intent createArchiveMessageIntent(String messageId) {
		Intent intent = new Intent(context, NotificationService.class);
		intent.setAction("com.syredor.core.notificationService.archiveMessage");
		intent.putExtra("messageId", messageId);
		return intent;
	}

	private Intent createOpenInboxIntent() {
		Intent intent = new Intent(context, MainActivity.class);
		intent.setAction("com.syredor.core.mainActivity.openInbox");
		return intent;
	}

	private Intent createClearNotificationsIntent() {
		Intent intent = new Intent(context, NotificationService.class);
		intent.setAction("com.syredor.core.notificationService.clearNotifications");
		return intent;
	}

	public void updateNotifications() {
		if (doUpdate) {
			// Cleared before any work, so an avatar callback that re-enters here sets it again and
			// forces a rebuild.
			doUpdate = false;

			// touchwiz launcher badge
			updateTouchWizCount(unreadCount);

			SharedPreferences notifPrefs = context.getSharedPreferences("notificationService", Context.MODE_PRIVATE);

			// While this flag is set, nothing is posted. added is not emptied, so those ids still
			// alert on a later update; the badge above is still refreshed.
			if (notifPrefs.getBoolean("appActive", false)) {
				Log.i(TAG, "app active, not updating notifications");
			} else {
				Log.i(TAG, "updating notifications, " + headerCache.length() + " items in cache");
				Log.i(TAG, "cache header dump: " + headerCache.toString());
				Log.i(TAG, "cache recent dump: " + recent.toString());
				Log.i(TAG, "cache added dump: " + added.toString());

				NotificationManagerCompat nm = NotificationManagerCompat.from(context);

				// An empty recent list means nothing to show, so the existing notification is
				// cancelled.
				if (recent.length() == 0) {
					Log.i(TAG, "removing notification");
					nm.cancel(NOTIFICATION_TAG, 1);
				} else {
					SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

					// With notifications off, the build is skipped, but the watch broadcast and
					// the emptying of added below still run.
					if (settings.getBoolean("notification_enabled", true)) {

						NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
						builder.setSmallIcon(R.drawable.ic_launcher);

						String displayName = notifPrefs.getString("displayName", "");
						if (displayName.length() > 0) {
							builder.setSubText(displayName);
						}

						// Alerts fire only when new ids arrived since the last update; rebuilds
						// after removals or count changes are silent.
						if (added.length() > 0) {
							boolean inQuietHours = false;
							if (settings.getBoolean("notification_hours_enabled", false)) {
								// quiet inside [start, end); flipped when the range wraps past midnight
								boolean reverse = true;
								long start = settings.getLong("notification_hours_start", 0);
								long end = settings.getLong("notification_hours_end", 0);
								Log.i(TAG, "quiet hours: configured: start " + start + " end " + end);
								// Settings are compared as milliseconds since local midnight.
								// Start 79,200,000 (22:00) and end 21,600,000 (06:00) swap with
								// reverse false, so 23:00 (82,800,000) falls outside and counts as
								// quiet. Equal start and end give an empty range and are never
								// quiet.
								if (end < start) {
									long temp = start;
									start = end;
									end = temp;
									reverse = !reverse;
									Log.i(TAG, "quiet hours: end before start, swapped");
								}
								long day = 1000 * 60 * 60 * 24;
								int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
								// Milliseconds since local midnight, with the offset in force now,
								// daylight saving included.
								long now = (System.currentTimeMillis() + offset) % day;
								Log.i(TAG, "quiet hours: now " + now + " start " + start + " end " + end + " output " + reverse);
								if (now >= start && now < end) {
									inQuietHours = reverse;
								} else {
									inQuietHours = !reverse;
								}
								Log.i(TAG, "in quiet hours? "+ inQuietHours);
							}

							if (!inQuietHours) {
								String notificationSound = settings.getString("notification_sound", "");
								if (notificationSound.length() > 0) {
									builder.setSound(Uri.parse(notificationSound));
									Log.i(TAG, "enabled notification sound, " + notificationSound);
								}

								if (settings.getBoolean("notification_vibrate", false)) {
									builder.setDefaults(Notification.DEFAULT_VIBRATE);
									Log.i(TAG, "enabled notification vibrate");
								}

								// Lights blink 1000 ms on and 1000 ms off in the stored colour,
								// black if none is stored.
								int notificationLEDColour = settings.getInt("notification_led_colour", Color.BLACK);
								if (settings.getBoolean("notification_led_enabled", false)) {
									builder.setLights(notificationLEDColour, 1000, 1000);
									Log.i(TAG, "enabled notification led");
								}
							}
						}

						// clear notifications when NEW email notifications are manually dismissed
						builder.setDeleteIntent(PendingIntent.getService(context, 0, createClearNotificationsIntent(), PendingIntent.FLAG_UPDATE_CURRENT));

						// Private mode shows no sender, subject or actions; a tap only opens the
						// inbox.
						if (settings.getBoolean("notification_private", false)) {
							// private mode
							builder.setContentTitle("New mail");
							Intent intent = createOpenInboxIntent();
							builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
							builder.setAutoCancel(true);
							Log.i(TAG, "private notification");

						} else if (recent.length() != 1) {
							// show summary of mail in inbox style
							NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle(builder);

							// the recent list stores message ids in order, oldest to newest
							// so walk it backwards to list the newest first
							int last = recent.length();
							// With 7 ids, n runs from 6 down to 2, listing five lines newest
							// first. The title reads "7 new messages" with "+2 more"; 120 ids give
							// "99 new messages" and "+many more".
							for (int i = 0; i < MULTI_LIMIT; i++) {
								int n = (last - i) - 1;
								if (n < 0) {
									break;
								}
								String messageId = recent.optString(n);
								if (messageId != null) {
									JSONObject headers = headerCache.optJSONObject(messageId);
									style.addLine(getSummary(headers));
								}
							}
							String title;
							if (recent.length() > MESSAGE_LIMIT) {
								title = "" + MESSAGE_LIMIT + " new messages";
								style.setSummaryText("+many more");
							} else {
								title = "" + recent.length() + " new messages";
								if (recent.length() > MULTI_LIMIT) {
									int more = recent.length() - MULTI_LIMIT;
									style.setSummaryText("+" + more + " more");
								}
							}
							style.setBigContentTitle(title);
							builder.setContentTitle(title);
							builder.setStyle(style);
							Intent intent = createOpenInboxIntent();
							builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
							builder.setAutoCancel(true);
							Log.i(TAG, "multi notification");
						} else {
							// just show the one
							String messageId = recent.optString(0);
							JSONObject headers = headerCache.optJSONObject(messageId);

							String from = getFrom(headers);
							String subject = getSubject(headers);
							String preview = getPreview(headers);

							NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(builder);
							style.bigText(getBigText(headers));
							builder.setContentTitle(from);
							builder.setContentText(subject);
							builder.setStyle(style);
							
							// Created only when the wearable setting is on; it later gets the
							// avatar background and a copy of the actions.
							NotificationCompat.WearableExtender wearableExtender = null;
							if (settings.getBoolean("android_wear_enabled", false)) {
								wearableExtender = new NotificationCompat.WearableExtender();
							}
							
							if (notifPrefs.getBoolean("showAvatar", true)) {
								Log.i(TAG, "avatars are enabled");
								String fromAddress = getFromAddress(headers);
								if (fromAddress.length() > 0) {
									class MyAvatarCallback implements AvatarManager.Callback {
										@Override
										public void avatarAvailable(String email, Bitmap bitmap) {
											Log.i(TAG, "avatar available: " + email);
											doUpdate = true;
											updateNotifications();
										}
									}

									// When no bitmap is returned, the notification goes out
									// without a large icon. Whenever AvatarManager calls the
									// callback, it sets doUpdate and rebuilds this notification.
									Bitmap bitmap = new AvatarManager(context).getAvatarFor(fromAddress, new MyAvatarCallback());
									if (bitmap != null) {
										builder.setLargeIcon(bitmap);
									}
									if (wearableExtender != null) {
										// A second lookup with 400 supplies the wearable
										// background.
										Bitmap wearableBitmap = new AvatarManager(context).getAvatarFor(fromAddress, new MyAvatarCallback(), 400);
										if (wearableBitmap != null) {
											wearableExtender.setBackground(wearableBitmap);
										}
									}
								}
							} else {
								Log.i(TAG, "avatars are disabled");
							}

							Intent intent = createOpenMessageIntent(messageId, headers);
							if (intent == null) {
								intent = createOpenInboxIntent();
							}
							
							builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
							
							// Request code 0 is shared, but extras are not part of Intent
							// matching, so the distinct actions keep these PendingIntents apart.
							// FLAG_UPDATE_CURRENT swaps in the current message id.
							builder.addAction(new NotificationCompat.Action(R.drawable.ic_action_save, "Archive", PendingIntent.getService(context, 0, createArchiveMessageIntent(messageId), PendingIntent.FLAG_UPDATE_CURRENT)));
							builder.addAction(new NotificationCompat.Action(R.drawable.ic_action_make_available_offline, "Pin", PendingIntent.getService(context, 0, createPinMessageIntent(messageId), PendingIntent.FLAG_UPDATE_CURRENT)));
							builder.addAction(new NotificationCompat.Action(R.drawable.ic_action_discard, "Delete", PendingIntent.getService(context, 0, createDeleteMessageIntent(messageId), PendingIntent.FLAG_UPDATE_CURRENT)));
							builder.setAutoCancel(true);
							
							if (wearableExtender != null) {
								wearableExtender.addAction(new NotificationCompat.Action(R.drawable.ic_action_save_wear, "Archive", PendingIntent.getService(context, 0, createArchiveMessageIntent(messageId), PendingIntent.FLAG_UPDATE_CURRENT)));
								wearableExtender.addAction(new NotificationCompat.Action(R.drawable.ic_action_make_available_offline, "Pin", PendingIntent.getService(context, 0, createPinMessageIntent(messageId), PendingIntent.FLAG_UPDATE_CURRENT)));
								wearableExtender.addAction(new NotificationCompat.Action(R.drawable.ic_action_discard_wear, "Delete", PendingIntent.getService(context, 0, createDeleteMessageIntent(messageId), PendingIntent.FLAG_UPDATE_CURRENT)));
								builder.extend(wearableExtender);
							}

							Log.i(TAG, "single notification, from=" + from + " subject=" + subject + " preview=" + preview);
						}
						// The same tag and id replace any notification posted earlier.
						nm.notify(NOTIFICATION_TAG, 1, builder.build());
					} else {
						Log.i(TAG, "notifications are disabled");
					}

					if (settings.getBoolean("pebble_enabled", false)) {

						if (added.length() > 0) {
							// Each added id is broadcast unless it equals the last id sent. With
							// added ["m1","m2"] and "m1" stored, only m2 goes out; only an
							// immediate repeat is suppressed.
							for (int i = 0; i < added.length(); i++) {
								String messageId = added.optString(i);
								String lastPebbleMessageId = notifPrefs.getString("lastPebbleMessageId", "");
								if (!lastPebbleMessageId.equals(messageId)) {

									JSONObject headers = headerCache.optJSONObject(messageId);

									// do pebble things
									JSONArray pebbleData = new JSONArray();
									try {
										JSONObject subData = new JSONObject();
										subData.put("title", getFrom(headers));
										subData.put("body", getSubject(headers));
										pebbleData.put(subData);
									} catch (JSONException e) {
									}

									Intent pebbleIntent = new Intent("com.getpebble.action.SEND_NOTIFICATION");
									pebbleIntent.putExtra("messageType", "PEBBLE_ALERT");
									pebbleIntent.putExtra("sender", context.getText(R.string.app_name).toString());
									pebbleIntent.putExtra("notificationData", pebbleData.toString());
									context.sendBroadcast(pebbleIntent);

									// commit writes synchronously, so the next loop pass reads
									// this id as the last one sent.
									notifPrefs.edit().putString("lastPebbleMessageId", messageId).commit();
									Log.i(TAG, "sent " + messageId + " to pebble");

								}
							}
						}

					}

					// Emptied and saved so the same ids neither alert nor broadcast again on the
					// next update.
					added = new JSONArray();
					save();
				}
			}
		}
	}

	// sets the unread badge count on Samsung TouchWiz launchers
	void updateTouchWizCount(int count) {
		// No broadcast is sent when no launcher activity was found; the count is passed as given,
		// with no clamping.
		if (launcherClassName != null) {
			Log.i(TAG, "setting touchwiz badge count to " + count);
			Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
			intent.putExtra("badge_count", count);
			intent.putExtra("badge_count_package_name", context.getPackageName());
			intent.putExtra("badge_count_class_name", launcherClassName);
			context.sendBroadcast(intent);
		}
	}

}

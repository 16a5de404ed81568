/*
 * Wraps Parse backend calls for a social feature: following and unfollowing users, keeping
 * follower counters in step, and sending push notifications to installations tagged with a user
 * id. follow stores a Followers row, then bumps both users' counters, then saves a Notification
 * row, and pushes to the followed user only after that row is saved. Targeted pushes depend on
 * saveUserIDToInstallation having stored the user's object id in the installation's userId field,
 * because sendPushNotifications selects devices by that field. Static helpers build share intents
 * and pull a video id out of a YouTube link.
 */
package utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.volokh.danylo.hashtaghelper.R;

import constants.globalvariable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseUtils {

	/**
	 * Only sendNotificationToLastName reads it, to get the app name string.
	 */
	Activity mActivity;

	public ParseUtils(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Runs as a chain of background callbacks and returns at once, with nothing reported back to
	 * the caller.
	 */
	public void follow(final ParseUser currentUser, final ParseUser otherUser) {
		ParseObject follower = new ParseObject("Followers");
		follower.put("user", currentUser);
		follower.put("followUser", otherUser);
		follower.saveInBackground(new SaveCallback() {

			@Override
			public void done(ParseException e) {
				// If the Followers row was not saved, neither counter changes, so the counts
				// follow the stored rows.
				if (e != null) {
					return;
				}
				// increment adds to the stored value when saved rather than writing back a number
				// read earlier.
				currentUser.increment("totalFollowings");
				currentUser.saveInBackground();
				otherUser.increment("totalFollowers");
				// Only this save has a callback, and its error is logged but not checked, so the
				// notification step runs whether or not the counter save succeeded.
				otherUser.saveInBackground(new SaveCallback() {

					@Override
					public void done(ParseException e) {
						// add notification
						Log.e("on save done", e + "");

						// A missing name field comes back as null, which string concatenation
						// prints as "null".
						final String curuserFullname = currentUser.get("firstname") + " " + currentUser.get("lastname");
						ParseObject notification = new ParseObject("Notification");
						final String message = curuserFullname + " has followed you back. Now you are friend with " + globalvariable.getCurrentUserFullName();
						notification.put("Message", message);
						notification.put("recipientsId", otherUser.getObjectId());
						notification.put("senderId", currentUser.getObjectId());
						// When there is no profile picture the field is left out rather than
						// stored empty.
						if (globalvariable.getCurrentUserProfilePic() != null) {
							notification.put("senderProfilePic", globalvariable.getCurrentUserProfilePic());
						}
						notification.put("NotificationType", "typefollow");
						notification.put("read", false);
						// The push goes out only once the Notification row is stored, so a pushed
						// device always has a matching row.
						notification.saveInBackground(new SaveCallback() {

							@Override
							public void done(ParseException e) {
								if (e == null) {
									// sendPushNotifications adds its own keys to this same object
									// before sending.
									JSONObject data = new JSONObject();
									try {
										data.put("NotificationType", "typefollow");
										data.put("senderId", currentUser.getObjectId());
										data.put("recipientsId", otherUser.getObjectId());
									} catch (JSONException jsonException) {
										jsonException.printStackTrace();
									}

									sendPushNotifications(curuserFullname + " has followed you back. Now you are friend with " + curuserFullname, otherUser, data);
									// Send admin notification
									if (otherUser.getInt("isAdmin") == 1) {
										if (isAdminNotification(otherUser)) {
											ParseUser loggedInUser = ParseUser.getCurrentUser();
											String loggedInFullname = loggedInUser.get("firstname") + " " + loggedInUser.get("lastname");
											String otherFullname = otherUser.get("firstname") + " " + otherUser.get("lastname");
											String msg = loggedInFullname + " has started following " + otherFullname;

											// Find the devices of all users except
											// these two
											ParseQuery<ParseInstallation> query = ParseInstallation.getQuery();
											// Excludes the installations of the two users involved
											// in the follow.
											query.whereNotContainedIn("userId", Arrays.asList(
													otherUser.getObjectId(),
													ParseUser.getCurrentUser().getObjectId()));

											// Send push notification to query
											ParsePush push = new ParsePush();
											push.setQuery(query); // Set our Installation query

											push.setMessage(msg);
											push.sendInBackground();
										}

									}

								}
							}
						});

					}
				});
			}
		});

	}

	/**
	 * Every Followers row linking the two users is deleted, and each successful delete lowers both
	 * counters by one; with two matching rows, totalFollowings drops by 2.
	 */
	public void unfollow(final ParseUser currentUser, final ParseUser otherUser) {
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Followers");
		query.whereEqualTo("user", currentUser);
		query.whereEqualTo("followUser", otherUser);
		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> followers, ParseException e) {
				if (e != null) {
					return;
				}
				for (ParseObject follower : followers) {
					follower.remove("between");
					follower.deleteInBackground(new DeleteCallback() {

						@Override
						public void done(ParseException e) {
							if (e != null) {
								return;
							}
							currentUser.increment("totalFollowings", -1);
							currentUser.saveInBackground();
							otherUser.increment("totalFollowers", -1);
							otherUser.saveInBackground();
						}
					});
				}
			}
		});
	}

	/**
	 * Selects devices whose installation userId equals the user's object id, so a user who never
	 * saved an installation id gets nothing. Any exception while filling data or sending is caught
	 * and dropped, and the method returns normally either way.
	 */
	protected void sendPushNotifications(String msg, ParseUser user, JSONObject data) {
		// Find devices associated with this user
		ParseQuery<ParseInstallation> query = ParseInstallation.getQuery();
		query.whereEqualTo("userId", user.getObjectId());

		try {
			// These puts overwrite any caller keys of the same name.
			data.put("action", "com.myinidaapps.apps.pawankalyanfans.UPDATE_MESSAGES");
			data.put("alert", msg);
			// The value "Increment" asks the push service to raise the app icon badge by one
			// instead of setting a number.
			data.put("badge", "Increment");
			data.put("sound", "shutterClick.wav");
			ParsePush push = new ParsePush();
			push.setQuery(query); // Set our Installation query

			push.setMessage(msg);
			push.setData(data);
			push.sendInBackground();

		} catch (Exception e) {
		}

	}

	/**
	 * Needs a logged-in user; put replaces any earlier value, so the installation maps to a single
	 * user at a time.
	 */
	public void saveUserIDToInstallation() {
		if (ParseUser.getCurrentUser() != null) {
			// Save the current user's ID to installation so we can query by it
			// Notice we use put and not add
			Log.e("Parse UserID", ParseUser.getCurrentUser().getObjectId() + "-");
			ParseInstallation.getCurrentInstallation().put("userId", ParseUser.getCurrentUser().getObjectId());
			ParseInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {

				@Override
				public void done(ParseException e) {
					Log.e("ParseInstallation save", e + "-");

				}
			});
		}

	}

	/**
	 * Does nothing when no user is logged in, so it has to run before logout for the userId
	 * mapping to be cleared.
	 */
	public void removeUserIDToInstallation() {
		if (ParseUser.getCurrentUser() != null) {
			// Remove the user's ID from the installation
			ParseInstallation.getCurrentInstallation().remove("userId");
			ParseInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {

				@Override
				public void done(ParseException e) {
					Log.e("ParseInstallati remove", e + "");

				}
			});
		}

	}

	/**
	 * Calls follow once per admin; each call is independent, so a failed save for one admin does
	 * not stop the others.
	 */
	public void followAdminUsers(final ParseUser currentUser) {
		ParseQuery<ParseUser> query = ParseUser.getQuery();
		query.whereEqualTo("isAdmin", 1);
		query.findInBackground(new FindCallback<ParseUser>() {

			@Override
			public void done(List<ParseUser> adminUsers, ParseException e) {
				if (e != null) {
					return;
				}
				for (int i = 0; i < adminUsers.size(); i++) {
					ParseUser parseUser = adminUsers.get(i);
					follow(currentUser, parseUser);
				}
			}
		});

	}

	/**
	 * Broadcasts to every installation subscribed to the channel, with no per-user query.
	 */
	public void sendNotificationToChannels(String channel, String msg) {
		ParsePush push = new ParsePush();
		push.setChannel(channel);
		push.setMessage(msg);
		push.sendInBackground();
	}

	/**
	 * The query does not exclude the given user, so they are also notified if their own surname
	 * flag is 1.
	 */
	public void sendNotificationToLastName(final ParseUser user) {

		ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
		userQuery.whereEqualTo("lastname", user.get("lastname"));
		userQuery.findInBackground(new FindCallback<ParseUser>() {

			@Override
			public void done(List<ParseUser> parseUsers, ParseException e) {
				if (e == null) {
					// notify each user sharing the last name who opted in
					for (int i = 0; i < parseUsers.size(); i++) {
						ParseUser parseUser = parseUsers.get(i);
						// The message is the same for every match; only the recipient changes.
						String msg = user.get("firstname") + " " + user.get("lastname");
						msg = msg + " has started using the " + mActivity.getString(R.string.app_name);
						if (isLastNameNotification(parseUser)) {
							JSONObject data = new JSONObject();
							try {
								data.put("NotificationType", "typejoin");
								data.put("senderId", user.getObjectId());
							} catch (JSONException jsonException) {
								jsonException.printStackTrace();
							}

							sendPushNotifications(msg, parseUser, data);
						}
					}

				}
			}
		});

	}

	/**
	 * Rows whose followUser is currentUser are those of people following currentUser, so the user
	 * pointer of each row is the recipient.
	 */
	public void sendNotificationToFollowers(final ParseUser currentUser, final String msg) {
		ParseQuery<ParseObject> queryFollowers = new ParseQuery<ParseObject>("Followers");
		queryFollowers.whereEqualTo("followUser", currentUser);
		queryFollowers.include("User");
		queryFollowers.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> followers, ParseException e) {

				if (e == null) {

					List<ParseUser> users = new ArrayList<ParseUser>();
					for (int i = 0; i < followers.size(); i++) {
						Log.e("pos " + i, followers.get(i).getParseUser("user") + "");
						if (followers.get(i).getParseUser("user") != ParseUser.getCurrentUser()) {
							JSONObject data = new JSONObject();
							try {
								data.put("NotificationType", "typepost");
								data.put("senderId", currentUser.getObjectId());
							} catch (JSONException jsonException) {
								jsonException.printStackTrace();
							}
							// Each follower gets a separate targeted push carrying the post type
							// and sender id.
							sendPushNotifications(msg, followers.get(i).getParseUser("user"), data);
						}
					}

				}

			}
		});
	}

	/**
	 * getInt gives 0 for an unset field, so users who never set the flag count as opted out.
	 */
	public boolean isLastNameNotification(ParseUser parseUser) {
		if (parseUser.getInt("isSurnameNotification") == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Same rule as the surname check: true only when the field equals 1.
	 */
	public boolean isAdminNotification(ParseUser parseUser) {
		if (parseUser.getInt("isAdminNotification") == 1) {
			return true;
		}
		return false;
	}

	/**
	 * filepath is parsed as-is, so it must already be a URI string with a scheme such as content
	 * or file; the appended text carries a store link built from this app's package name.
	 */
	public static void shareText(final Activity activity, final String filepath, final String msg) {

		String downloadLink = "Download now from Playstore\nhttps://play.google.com/store/apps/details?id=" + activity.getPackageName();
		final String text = msg + "\n" + downloadLink;
		Uri uri = Uri.parse(filepath);
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/*");
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		activity.startActivity(Intent.createChooser(shareIntent, "Share via"));
	}

	/**
	 * Same intent as shareText, but with a video MIME type.
	 */
	public static void shareVideo(final Activity activity, final String filepath, final String msg) {

		String downloadLink = "Download now from Playstore\nhttps://play.google.com/store/apps/details?id=" + activity.getPackageName();
		final String text = msg + "\n" + downloadLink;
		Uri uri = Uri.parse(filepath);
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("video/*");
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		activity.startActivity(Intent.createChooser(shareIntent, "Share via"));
	}

	public static String extractYTId(String ytUrl) {
		String vId = null;
		Pattern pattern = Pattern.compile("^https?://.*(?:youtu.be/|v/|u/\\w/|embed/|watch\\?v=)([^#&?]*).*$", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(ytUrl);
		if (matcher.matches()) {
			vId = matcher.group(1);
		}
		return vId;
	}

}

/*
 * Robolectric tests that build the real Application and MainActivity, so Parse is initialized from
 * the app's resources, then call ParseUtils against a Parse server on localhost. Users are created
 * with the Parse client SDK. Server-side results such as rows, installations and push statuses are
 * read back over REST with the master key through find and pushes. The server works
 * asynchronously, so await polls a condition and idles the main looper so that Parse callbacks
 * keep running. A random surname per test instance makes every name, message and regex unique on
 * the shared server.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.parse.Parse;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.MainActivity;

/** Each ParseUtils call through the app's own Application and launcher Activity, against the stub server (stubs/). */
@RunWith(RobolectricTestRunner.class)
public class ParseUtilsTest {

	/**
	 * JUnit creates a fresh instance for each test, so each test gets its own surname, and queries
	 * that match on it skip rows left by other tests or earlier runs.
	 */
	final String lastname = "L" + UUID.randomUUID().toString().replace("-", "");

	/** Parse's state is static; Robolectric makes an Application a test. */
	@After
	public void resetParse() throws Exception {
		// Robolectric grants no ACCESS_NETWORK_STATE: Parse's command cache is half made and can't be destroyed
		java.lang.reflect.Field queue = Parse.class.getDeclaredField("eventuallyQueue");
		queue.setAccessible(true);
		// The queue is cleared first, so that destroy does not reach the half-built cache.
		queue.set(null, null);
		java.lang.reflect.Method destroy = Parse.class.getDeclaredMethod("destroy");
		destroy.setAccessible(true);
		// destroy is private and static, so it is called reflectively with a null receiver.
		destroy.invoke(null);
	}

	@Test
	public void startLinksTheLoggedInUserToTheInstallation() throws Exception {
		ParseUser me = signUp("Me");
		launch();
		// launch ran saveUserIDToInstallation for the last signed-up user, so exactly one
		// installation row should carry that user's id.
		await(() -> find("_Installation", "{\"userId\":\"" + me.getObjectId() + "\"}").length() == 1);
	}

	@Test
	public void followSavesTheRowsAndPushesToTheOtherAndToAnAdmin() throws Exception {
		// Extra fields are key/value pairs, and the admin flags are stored as the integers 1 and
		// 0.
		ParseUser admin = signUp("Ann", "isAdmin", 1, "isAdminNotification", 1);
		ParseUser plain = signUp("Bob", "isAdmin", 0);
		ParseFile pic = new ParseFile("me.png", new byte[] { 1 });
		// The file is uploaded before sign-up, so the user row points at a saved file whose name
		// the notifications can echo.
		pic.save();
		ParseUser me = signUp("Me", "profilePic", pic);
		ParseUtils utils = new ParseUtils(launch());
		utils.follow(me, admin);
		utils.follow(me, plain);

		String message = "Me " + lastname + " has followed you back. Now you are friend with Me " + lastname;
		ParseQuery<ParseObject> notifications = ParseQuery.getQuery("Notification").whereEqualTo("senderId", me.getObjectId());
		// All three effects are checked in one condition, because each arrives through its own
		// asynchronous save or push.
		await(() -> notifications.count() == 2 && pushes(message).length() == 2 && followings(me) == 2);
		for (ParseObject notification : notifications.find()) {
			// All four fields are joined into one string, so a single assertion checks the
			// message, the type "typefollow", read false and the sender picture.
			assertEquals(message + " typefollow false " + pic.getName(), notification.getString("Message") + " "
					+ notification.getString("NotificationType") + " " + notification.getBoolean("read") + " " + notification.getParseFile("senderProfilePic").getName());
		}
		JSONObject push = pushes(message).getJSONObject(0);
		assertEquals(me.getObjectId(), new JSONObject(push.getString("payload")).getString("senderId"));
		assertEquals(2, ParseQuery.getQuery("Followers").whereEqualTo("user", me).count());

		String adminMessage = "Me " + lastname + " has started following Ann " + lastname;
		await(() -> pushes(adminMessage).length() == 1);
		push = pushes(adminMessage).getJSONObject(0);
		// The admin push goes to every installation except those of the followed admin and the
		// follower.
		assertEquals("{\"userId\":{\"$nin\":[\"" + admin.getObjectId() + "\",\"" + me.getObjectId() + "\"]}}", push.getString("query"));
		assertEquals("{\"alert\":\"" + adminMessage + "\"}", push.getString("payload"));
		// Bob has isAdmin 0, so following him sends no admin push.
		assertEquals(0, pushes("started following Bob " + lastname).length());
	}

	@Test
	public void unfollowDeletesTheRowAndCountsDown() throws Exception {
		ParseUser other = signUp("Ann");
		ParseUser me = signUp("Me");
		ParseUtils utils = new ParseUtils(launch());
		utils.follow(me, other);
		// Unfollowing before the follow row and counter are saved would race with them.
		await(() -> followings(me) == 1);
		utils.unfollow(me, other);
		utils.unfollow(me, other); // a second tap finds the row too, but its delete fails
		ParseQuery<ParseObject> rows = ParseQuery.getQuery("Followers").whereEqualTo("user", me);
		settle();
		// The counter reads 0 rather than -1, which shows the failed second delete did not
		// decrement it again.
		assertEquals("0 0", rows.count() + " " + followings(me));
		utils.follow(me, other); // other keeps its unsaved totalFollowers: this row's save fails
		settle();
		// The failed save leaves the counter equal to the number of rows.
		assertEquals(rows.count(), followings(me));
	}

	@Test
	public void installationGetsAndLosesTheUserIdOnlyWithSomebodyLoggedIn() throws Exception {
		ParseUser me = signUp("Me");
		ParseUtils utils = new ParseUtils(launch());
		ParseUser.logOut();
		utils.removeUserIDToInstallation();
		utils.saveUserIDToInstallation();
		// With nobody logged in, neither call changes the installation, so it keeps the id set
		// when MainActivity launched.
		assertEquals(me.getObjectId(), ParseInstallation.getCurrentInstallation().getString("userId"));

		ParseUser.logIn(me.getUsername(), "secret");
		utils.removeUserIDToInstallation();
		String installation = ParseInstallation.getCurrentInstallation().getInstallationId();
		// After logging in again, the removal must reach the server as a row for this installation
		// that has no userId field.
		await(() -> find("_Installation", "{\"installationId\":\"" + installation + "\",\"userId\":{\"$exists\":false}}").length() == 1);
	}

	@Test
	public void followAdminUsersFollowsEveryAdmin() throws Exception {
		ParseUser first = signUp("Ann", "isAdmin", 1);
		ParseUser second = signUp("Bob", "isAdmin", 1);
		ParseUser notAdmin = signUp("Cid", "isAdmin", 0);
		ParseUser me = signUp("Me");
		new ParseUtils(launch()).followAdminUsers(me);
		ParseQuery<ParseObject> followers = ParseQuery.getQuery("Followers").whereEqualTo("user", me);
		// Only the two isAdmin 1 users should become followed.
		await(() -> followers.whereContainedIn("followUser", java.util.Arrays.asList(first, second)).count() == 2);
		assertEquals(0, followers.whereEqualTo("followUser", notAdmin).count());
	}

	@Test
	public void sendNotificationToChannelsPushesToTheChannel() throws Exception {
		// The surname doubles as the channel name, so the pushes regex finds only this test's
		// push.
		new ParseUtils(launch()).sendNotificationToChannels(lastname, "Hello channel");
		await(() -> pushes(lastname).length() == 1);
		JSONObject push = pushes(lastname).getJSONObject(0);
		assertEquals("{\"channels\":{\"$in\":[\"" + lastname + "\"]}} {\"alert\":\"Hello channel\"}", push.getString("query") + " " + push.getString("payload"));
	}

	@Test
	public void sendNotificationToLastNameReachesOnlyThoseWhoOptedIn() throws Exception {
		ParseUser optedIn = signUp("Ann", "isSurnameNotification", 1);
		signUp("Bob", "isSurnameNotification", 0);
		ParseUser me = signUp("Me");
		new ParseUtils(launch()).sendNotificationToLastName(me);
		String message = "Me " + lastname + " has started using the Hashtag Helper";
		await(() -> pushes(message).length() == 1);
		// Waiting one more second after the first push lets any unwanted extra push appear before
		// the count is checked.
		Thread.sleep(1000);
		JSONObject push = pushes(message).getJSONObject(0);
		assertEquals(1, pushes(message).length());
		// Only Ann, who has isSurnameNotification 1, is targeted, and the payload type is
		// "typejoin".
		assertEquals("{\"userId\":\"" + optedIn.getObjectId() + "\"} typejoin", push.getString("query") + " " + new JSONObject(push.getString("payload")).getString("NotificationType"));
	}

	@Test
	public void sendNotificationToFollowersPushesToEachFollower() throws Exception {
		ParseUser[] followers = { signUp("Ann"), signUp("Bob") };
		ParseUser me = signUp("Me");
		for (ParseUser user : followers) {
			ParseObject row = new ParseObject("Followers");
			row.put("user", user);
			// Each follower row has the follower in user and the followed user in followUser, so
			// Me is the one being followed.
			row.put("followUser", me);
			row.save();
		}
		new ParseUtils(launch()).sendNotificationToFollowers(me, "New post " + lastname);
		await(() -> pushes("New post " + lastname).length() == 2);
		for (ParseUser user : followers) {
			// Each push's query holds the follower's object id, so searching for that id finds the
			// push meant for that follower.
			JSONObject push = pushes(user.getObjectId()).getJSONObject(0);
			assertEquals("typepost", new JSONObject(push.getString("payload")).getString("NotificationType"));
		}
	}

	@Test
	public void shareTextAndVideoStartAChooser() {
		MainActivity activity = launch();
		ParseUtils.shareText(activity, "file:///sdcard/a", "Look");
		ParseUtils.shareVideo(activity, "file:///sdcard/a", "Look");
		for (String type : new String[] { "video/*", "image/*" }) {
			Intent chooser = shadowOf(activity).getNextStartedActivity();
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_CHOOSER + " Share via " + Intent.ACTION_SEND + " " + type
					+ " Look\nDownload now from Playstore\nhttps://play.google.com/store/apps/details?id=com.volokh.danylo.hashtaghelper file:///sdcard/a",
					chooser.getAction() + " " + chooser.getStringExtra(Intent.EXTRA_TITLE) + " " + send.getAction() + " " + send.getType() + " "
							+ send.getStringExtra(Intent.EXTRA_TEXT) + " " + send.getParcelableExtra(Intent.EXTRA_STREAM));
		}
	}

	@Test
	public void extractYTIdFindsTheVideoId() {
		// The watch, short and embed URL forms all yield the same id, and text with no video URL
		// yields null.
		assertEquals("dQw4w9WgXcQ", ParseUtils.extractYTId("https://www.youtube.com/watch?v=dQw4w9WgXcQ"));
		assertEquals("dQw4w9WgXcQ", ParseUtils.extractYTId("https://youtu.be/dQw4w9WgXcQ"));
		assertEquals("dQw4w9WgXcQ", ParseUtils.extractYTId("https://www.youtube.com/embed/dQw4w9WgXcQ?rel=0"));
		assertNull(ParseUtils.extractYTId("just some text"));
	}

	MainActivity launch() {
		// setup runs onCreate, so saveUserIDToInstallation runs for whichever user is logged in at
		// that moment.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The last user signed up stays logged in. */
	ParseUser signUp(String firstname, Object... fields) throws Exception {
		ParseUser user = new ParseUser();
		// Random usernames avoid clashes on the shared server, and the fixed password is reused by
		// logIn later in the tests.
		user.setUsername(UUID.randomUUID().toString());
		user.setPassword("secret");
		user.put("firstname", firstname);
		user.put("lastname", lastname);
		for (int i = 0; i < fields.length; i += 2) {
			// The trailing arguments alternate key then value, so an odd count throws
			// ArrayIndexOutOfBoundsException.
			user.put((String) fields[i], fields[i + 1]);
		}
		// signUp blocks until the server answers, and it leaves this user logged in.
		user.signUp();
		return user;
	}

	static int followings(ParseUser user) throws Exception {
		// The user row is fetched fresh from the server, so the counter reflects saves made
		// elsewhere, not a locally cached object.
		return ParseUser.getQuery().get(user.getObjectId()).getInt("totalFollowings");
	}

	static void await(Callable<Boolean> check) throws Exception {
		// The check is polled every 100 ms for up to 20 seconds, and a check that throws ends the
		// test at once.
		for (long end = System.currentTimeMillis() + 20000; !check.call(); Thread.sleep(100)) {
			if (System.currentTimeMillis() > end) {
				fail("the server never reached the expected state");
			}
			// Robolectric's main looper runs only when it is driven, so idling it lets main-thread
			// callbacks run and start their follow-up saves or pushes.
			ShadowLooper.idleMainLooper();
		}
	}

	/** Idles the main looper for three seconds, for a state that must not change. */
	static void settle() throws Exception {
		long end = System.currentTimeMillis() + 3000;
		// This reuses await with a time-only condition, so the main looper keeps idling while the
		// test waits.
		await(() -> System.currentTimeMillis() > end);
	}

	static JSONArray pushes(String text) throws Exception {
		// The text goes into the regex unescaped, and a push matches when its target query or its
		// payload contains the text.
		return find("_PushStatus", "{\"$or\":[{\"query\":{\"$regex\":\"" + text + "\"}},{\"payload\":{\"$regex\":\"" + text + "\"}}]}");
	}

	/** Rows read with the stub server's master key: clients can't query _Installation or _PushStatus. */
	static JSONArray find(String className, String where) throws Exception {
		// The where clause is URL-encoded JSON in the standard Parse REST form.
		URLConnection connection = new URL("http://localhost:1337/parse/classes/" + className + "?where=" + URLEncoder.encode(where, "UTF-8")).openConnection();
		connection.setRequestProperty("X-Parse-Application-Id", "hashtaghelper");
		connection.setRequestProperty("X-Parse-Master-Key", "hashtaghelper-master");
		try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
			// The \A delimiter makes next() return the whole response body, whose results array
			// holds the matching rows.
			return new JSONObject(scanner.useDelimiter("\\A").next()).getJSONArray("results");
		}
	}
}

/*
 * Static helpers that read the current Parse user's display name and profile picture, so they
 * require a logged-in user.
 */
package constants;

import com.parse.ParseFile;
import com.parse.ParseUser;

public class globalvariable {

	public static String getCurrentUserFullName() {
		ParseUser user = ParseUser.getCurrentUser();
		// A missing firstname or lastname field is concatenated as the text "null".
		return user.get("firstname") + " " + user.get("lastname");
	}

	public static ParseFile getCurrentUserProfilePic() {
		return ParseUser.getCurrentUser().getParseFile("profilePic");
	}
}

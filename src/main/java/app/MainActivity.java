/*
 * Launcher activity that, on creation, links the logged-in user to this device's Parse
 * installation through ParseUtils.
 */
package app;

import android.app.Activity;
import android.os.Bundle;

import utils.ParseUtils;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new ParseUtils(this).saveUserIDToInstallation();
	}
}

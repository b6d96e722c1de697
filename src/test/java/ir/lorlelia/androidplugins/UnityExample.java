/*
 * Acts as the game from start to finish: it launches the activity, calls each Bridge entry point
 * with inputs taken from system properties, and supplies the user's answers to the permission
 * request and the gallery pick. For each step it prints what Android was asked to do. At the end
 * it prints the files unzip left behind and the AndroidManager messages found in Bridge.getLog().
 * It asserts nothing, so the printed lines are its only result.
 */
package ir.lorlelia.androidplugins;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

/**
 * Plays the Unity game's part: starts the launcher activity, calls each entry point of Bridge once
 * with the -D inputs of the README's start command, does the device user's part and prints what
 * comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

	/**
	 * This is the shadow of the launched activity, which printStarted reads from.
	 */
	private ShadowActivity device;

	@Test
	public void play() throws Exception {
		PluginsActivity activity = PluginsActivityTest.launch();
		device = shadowOf(activity);
		System.out.println("getExternalStorageDir: " + Bridge.getExternalStorageDir());
		Bridge.openLink(System.getProperty("link"));
		// printStarted takes the intent the previous call started off the queue, so each call must
		// be followed by its own print.
		printStarted("openLink");
		Bridge.shareImage(System.getProperty("image"));
		printStarted("shareImage");
		Bridge.shareImageTelegram(System.getProperty("image"));
		printStarted("shareImageTelegram");
		Bridge.shareImageInstagram(System.getProperty("image"));
		printStarted("shareImageInstagram");
		Bridge.shareFile(System.getProperty("file"));
		printStarted("shareFile");

		System.out.println("hasWritePermission: " + Bridge.hasWritePermission());
		Bridge.requestWritePermission();
		// Boolean.getBoolean is true only when the "grant" property equals "true", ignoring case;
		// if it is absent the answer is a denial.
		boolean grant = Boolean.getBoolean("grant");
		if (grant) {
			// Granting before the answer is delivered makes hasWritePermission report the same
			// result as the answer.
			shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		// Robolectric does not answer a permission request on its own, so the answer is delivered
		// here by hand, with request code 1 and the permissions that were actually requested.
		activity.onRequestPermissionsResult(1, device.getLastRequestedPermission().requestedPermissions,
				new int[] { grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
		System.out.println("requestWritePermission: answered " + grant + ", hasWritePermission: "
				+ Bridge.hasWritePermission());

		ContentValues photo = new ContentValues();
		photo.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.jpg");
		photo.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		Bridge.showGallery();
		ShadowActivity.IntentForResult pick = device.getNextStartedActivityForResult();
		System.out.println("showGallery: " + pick.intent.getAction() + " " + pick.intent.getData()
				+ " for result " + pick.requestCode);
		// An OK result carrying the inserted photo's URI makes the activity send onActivityResult
		// with the photo's path; that message appears in the log printed at the end.
		device.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(
				activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo)));

		Path folder = new File(System.getProperty("folder")).toPath();
		Bridge.unzip(System.getProperty("zip"), folder.toString());
		System.out.println("unzip left in " + folder + ":");
		// Files.walk goes through every subfolder, so nested entries are printed as paths relative
		// to the target folder.
		for (Iterator<Path> files = Files.walk(folder).filter(Files::isRegularFile).iterator(); files.hasNext();) {
			System.out.println("  " + folder.relativize(files.next()));
		}

		String[] log = Bridge.getLog().split("\n");
		System.out.println("getLog: " + log.length + " lines; what reached AndroidManager:");
		for (String line : log) {
			if (line.startsWith("I/Unity: AndroidManager.")) {
				System.out.println("  " + line.substring("I/Unity: ".length()));
			}
		}
	}

	private void printStarted(String call) {
		Intent intent = device.getNextStartedActivity();
		// Shares arrive wrapped in a chooser and are unwrapped here; openLink starts its VIEW
		// intent directly.
		if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
			intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
		}
		System.out.println(call + ": " + intent.getAction() + " type=" + intent.getType() + " package="
				+ intent.getPackage() + " link=" + intent.getData() + " stream="
				+ intent.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}

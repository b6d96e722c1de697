package ir.lorlelia.androidplugins;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity as Android starts it from the package's launcher intent, and what it sends to
 * "AndroidManager".
 */
@RunWith(RobolectricTestRunner.class)
public class PluginsActivityTest {

	private PluginsActivity activity;

	/** The messages that reached the game, in order. */
	static List<String> messages() {
		List<String> messages = new ArrayList<String>();
		// Robolectric clears ShadowLog between tests, which is why every test here counts from one
		// message, the onResume sent at launch.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			messages.add(item.msg);
		}
		return messages;
	}

	static PluginsActivity launch() {
		Context context = RuntimeEnvironment.getApplication();
		// getLaunchIntentForPackage resolves the manifest's launcher entry, so the next assertion
		// fails if PluginsActivity is not the app's launcher activity.
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(PluginsActivity.class.getName(), launcher.getComponent().getClassName());
		// setup() takes the activity through create, start and resume, which sends the onResume
		// message.
		return Robolectric.buildActivity(PluginsActivity.class, launcher).setup().get();
	}

	@Before
	public void setUp() {
		activity = launch();
	}

	@Test
	public void startSendsOnResume() {
		assertEquals(activity, com.unity3d.player.UnityPlayer.currentActivity);
		// Exactly one message is expected after launch.
		assertEquals("[AndroidManager.onResume()]", messages().toString());
	}

	@Test
	public void pickedPhotoSendsItsPath() {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.jpg");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// The insert gives a content URI for a new row in Robolectric's media store, which stands
		// in for a photo the user picked.
		Uri photo = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		Bridge.showGallery();
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		// A cancelled pick sends nothing, so the count stays at one.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertEquals(1, messages().size());

		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
		Cursor cursor = activity.getContentResolver().query(photo, null, null, null, null);
		cursor.moveToFirst();
		// The message must carry the file path from the row's DATA column, not the content URI.
		String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
		assertEquals("AndroidManager.onActivityResult(" + path + ")", messages().get(1));
		assertEquals(true, path.startsWith("/"));
	}

	@Test
	public void otherRequestCodeSendsNothing() {
		activity.onActivityResult(PluginsActivity.PICK_FROM_GALLARY + 1, Activity.RESULT_OK, new Intent());
		// The permission answer is ignored because its request code is 2, not 1.
		activity.onRequestPermissionsResult(2, new String[0], new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(1, messages().size());
	}

	@Test
	public void permissionAnswerIsSent() {
		String[] permissions = { android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
		activity.onRequestPermissionsResult(1, permissions, new int[] { PackageManager.PERMISSION_GRANTED });
		activity.onRequestPermissionsResult(1, permissions, new int[] { PackageManager.PERMISSION_DENIED });
		// An empty grantResults array is expected to be reported as false, not to throw.
		activity.onRequestPermissionsResult(1, permissions, new int[0]);
		assertEquals("[AndroidManager.onResume(), AndroidManager.onPermissionResult(true), "
				+ "AndroidManager.onPermissionResult(false), AndroidManager.onPermissionResult(false)]",
				messages().toString());
	}
}

/*
 * Runs each of Bridge's static entry points against a freshly launched PluginsActivity and checks
 * what Android is asked to do. Started intents, permission requests and the log are read back
 * through Robolectric's shadows. The unzip tests work on real files in a temporary folder and
 * under Bridge.getExternalStorageDir().
 */
package ir.lorlelia.androidplugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Bridge's statics, called as the game calls them while PluginsActivity runs.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

	/**
	 * Gives each test a fresh directory that JUnit deletes afterwards, so the archives made here
	 * never outlive a test.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private PluginsActivity activity;

	@Before
	public void setUp() {
		// Each test gets a new activity through the same launcher path PluginsActivityTest uses,
		// so Bridge calls made before this point have no activity to act on.
		activity = PluginsActivityTest.launch();
	}

	/** The intent inside the chooser that was started last. */
	private Intent sharedIntent() {
		// getNextStartedActivity removes the intent it returns. In sharesImage each share is
		// therefore read back before the next one is made, and the reads come in the same order as
		// the calls.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private void assertImageShare(String expectedPackage) {
		Intent share = sharedIntent();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/jpeg", share.getType());
		// The path is expected back exactly as it was given, parsed as a Uri without a scheme
		// added.
		assertEquals(Uri.parse("/sdcard/shot.jpg"), share.getParcelableExtra(Intent.EXTRA_STREAM));
		// A null package leaves the choice open to any app; the Telegram and Instagram variants
		// pin the target app.
		assertEquals(expectedPackage, share.getPackage());
	}

	@Test
	public void sharesImage() {
		Bridge.shareImage("/sdcard/shot.jpg");
		assertImageShare(null);
		Bridge.shareImageTelegram("/sdcard/shot.jpg");
		assertImageShare("org.telegram.messenger");
		Bridge.shareImageInstagram("/sdcard/shot.jpg");
		assertImageShare("com.instagram.android");
	}

	@Test
	public void sharesFile() {
		Bridge.shareFile("/sdcard/save.txt");
		Intent share = sharedIntent();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/*", share.getType());
		assertEquals(Uri.parse("/sdcard/save.txt"), share.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("Share File...", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Share File...", share.getStringExtra(Intent.EXTRA_TEXT));
		// What Android does for an app that targets N or later.
		StrictMode.enableDeathOnFileUriExposure();
		Bridge.shareFile("file:///sdcard/save.txt");
		assertEquals(Uri.parse("file:///sdcard/save.txt"), sharedIntent().getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void opensLink() {
		Bridge.openLink("https://example.com/game");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://example.com/game"), view.getData());
	}

	@Test
	public void showsGallery() {
		Bridge.showGallery();
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
		// The activity ignores results that carry any other request code, as
		// otherRequestCodeSendsNothing shows with PICK_FROM_GALLARY + 1.
		assertEquals(12321, pick.requestCode);
	}

	@Test
	public void writePermission() {
		// Robolectric starts the app without the permission.
		assertFalse(Bridge.hasWritePermission());
		Bridge.requestWritePermission();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
		// The activity answers the game only for request code 1; PluginsActivityTest checks that
		// code 2 is ignored.
		assertEquals(1, request.requestCode);
		// Requesting alone grants nothing; only granting through the application's shadow changes
		// what hasWritePermission reads.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		assertTrue(Bridge.hasWritePermission());
	}

	@Test
	public void logHoldsWhatWasLogged() throws Exception {
		// nanoTime makes the line unique, so a match cannot come from text logged earlier.
		String line = "game saved " + System.nanoTime();
		Log.d("Game", line);
		// Each entry is expected as priority letter, slash, tag, colon, space, message and a
		// newline, e.g. "D/Game: game saved 42\n".
		assertTrue(Bridge.getLog().contains("D/Game: " + line + "\n"));
	}

	@Test
	public void unzipsIntoFolders() throws Exception {
		File zip = temp.newFile("level.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		// The entries cover nested folders, a backslash separator, overwriting an existing file,
		// and a name that climbs out of the target folder.
		String[][] entries = { { "a/b/deep.txt", "deep" }, { "img\\icon.png", "icon" }, { "top.txt", "new" },
				{ "../escape.txt", "out" } };
		for (String[] entry : entries) {
			out.putNextEntry(new ZipEntry(entry[0]));
			out.write(entry[1].getBytes("UTF-8"));
		}
		out.close();
		File folder = new File(Bridge.getExternalStorageDir(), "levels/one");
		folder.mkdirs();
		// The old text is longer than "new", so the later check also proves the file is truncated
		// and not just overwritten from the start.
		Files.write(new File(folder, "top.txt").toPath(), "an older and longer text".getBytes("UTF-8"));

		Bridge.unzip(zip.getPath(), folder.getPath());

		assertEquals("deep", read(new File(folder, "a/b/deep.txt")));
		// The backslash in the entry name is expected to become a folder separator.
		assertEquals("icon", read(new File(folder, "img/icon.png")));
		assertEquals("new", read(new File(folder, "top.txt")));
		// The ../ entry must not land in "levels", the target's parent.
		assertFalse(new File(folder.getParentFile(), "escape.txt").exists());
	}

	@Test
	public void badArchiveWritesNothing() throws Exception {
		File notZip = temp.newFile("broken.zip");
		Files.write(notZip.toPath(), "no archive".getBytes("UTF-8"));
		File folder = new File(temp.getRoot(), "out");
		Bridge.unzip(notZip.getPath(), folder.getPath());
		// folder.list() returns null for a missing folder, so this fails unless unzip creates the
		// target folder even when the archive cannot be read.
		assertEquals(0, folder.list().length);
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}
}

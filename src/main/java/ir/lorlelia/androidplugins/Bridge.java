/*
 * Exposes static helpers that Unity calls to reach Android features: share intents, link opening,
 * gallery picking, logcat capture, storage-permission checks and zip extraction. Every helper that
 * starts an activity or checks a permission uses UnityPlayer.currentActivity, so that activity
 * must exist when it is called. The gallery pick and the permission request only start the work;
 * their results arrive in PluginsActivity, which matches them by request code and forwards them to
 * Unity. The share helpers first relax the StrictMode VM policy so plain file URIs can be passed
 * as stream extras.
 */
package ir.lorlelia.androidplugins;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Bridge {

	/*******************************************************************************************
	 ***************************************** Utilities ***************************************
	 ******************************************************************************************/
	public static String getExternalStorageDir() {
		File path = Environment.getExternalStorageDirectory();
		return path.getAbsolutePath();
	}

	private static void disableStrictMode() {
		// Replaces the VM policy with one that enables no checks, so the share intents can hand a
		// file URI to another app without the platform's file-URI exposure check stopping them.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
	}

	public static void shareImage(String filePath) {

		disableStrictMode();

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/jpeg");
		// Uri.parse keeps the string as given, so the caller must pass a full URI string such as a
		// file: URI; a bare path gives a URI with no scheme.
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(filePath));
		UnityPlayer.currentActivity.startActivity(Intent.createChooser(
				shareIntent, "Share Image"));
	}

	public static void openLink(String link) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		UnityPlayer.currentActivity.startActivity(i);
	}

	public static void shareImageTelegram(String filePath) {

		disableStrictMode();

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/jpeg");
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(filePath));
		// With a fixed package the chooser can offer only that app, and it offers no target if
		// that app is not installed.
		shareIntent.setPackage("org.telegram.messenger");
		UnityPlayer.currentActivity.startActivity(Intent.createChooser(
				shareIntent, "Share Image"));
	}

	public static void shareImageInstagram(String filePath) {

		disableStrictMode();

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/jpeg");
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(filePath));
		shareIntent.setPackage("com.instagram.android");
		UnityPlayer.currentActivity.startActivity(Intent.createChooser(
				shareIntent, "Share Image"));
	}

	public static String getLog() throws IOException {

		// The -d flag makes logcat dump the current buffer and exit, so the read loop ends at the
		// end of that dump instead of waiting for new output.
		Process process = Runtime.getRuntime().exec("logcat -d ");
		BufferedReader bufferedReader = new BufferedReader(
				new InputStreamReader(process.getInputStream()));

		StringBuilder builder = new StringBuilder();
		String line;
		while ((line = bufferedReader.readLine()) != null) {
			builder.append(line);
			// Each line gets a trailing line break, so a non-empty result ends with one and no
			// output gives an empty string.
			builder.append("\n");
		}
		bufferedReader.close();
		process.destroy();

		return builder.toString();
	}

	public static void shareFile(String filePath) {

		disableStrictMode();

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/*");
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(filePath));
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share File...");
		shareIntent.putExtra(Intent.EXTRA_TEXT, "Share File...");
		UnityPlayer.currentActivity.startActivity(Intent.createChooser(
				shareIntent, "Share File"));
	}

	public static void showGallery() {

		Intent intent = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// The request code must match the one PluginsActivity.onActivityResult checks, which is
		// why the shared field is used here.
		UnityPlayer.currentActivity.startActivityForResult(intent,
				PluginsActivity.PICK_FROM_GALLARY);
	}

	public static boolean hasWritePermission() {
		return ContextCompat.checkSelfPermission(UnityPlayer.currentActivity,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Request code 1 is the value PluginsActivity.onRequestPermissionsResult switches on; changing
	 * one without the other stops the result from reaching Unity.
	 */
	public static void requestWritePermission() {
		ActivityCompat
				.requestPermissions(
						UnityPlayer.currentActivity,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						1);
	}

	/**
	 * Extracts each entry of the archive into the target folder, creating that folder first. Any
	 * exception ends extraction at that entry and is only printed, so entries already written stay
	 * and the caller gets no signal; the archive is closed in every case, with close errors
	 * ignored.
	 */
	public static void unzip(String _zipFile, String _targetLocation) {

		ZipFile zip = null;
		try {
			File f = new File(_zipFile);
			File targetDir = new File(_targetLocation);

			targetDir.mkdirs();
			zip = new ZipFile(f);

			Enumeration<? extends ZipEntry> e = zip.entries();

			while (e.hasMoreElements()) {
				ZipEntry ze = e.nextElement();
				// Backslashes become slashes so entries stored with Windows separators still
				// produce nested folders.
				String entryName = ze.getName().replace("\\", "/");
				File entryFile = new File(targetDir, entryName);

				// skip entries that would be written outside the target folder
				if (!entryFile.getCanonicalPath().startsWith(targetDir.getCanonicalPath() + File.separator)) {
					continue;
				}

				// For a directory entry only its parent is created here; its own folder appears
				// once a file inside it is written.
				File parentDir = entryFile.getParentFile();
				if (parentDir != null && !parentDir.exists()) {
					parentDir.mkdirs();
				}
				if (!ze.isDirectory()) {
					try (BufferedInputStream bis = new BufferedInputStream(
							zip.getInputStream(ze));
							FileOutputStream fos = new FileOutputStream(entryFile)) {
						int size;
						byte[] buffer = new byte[1024];
						BufferedOutputStream bos = new BufferedOutputStream(
								fos, buffer.length);
						// read returns -1 at the end of the entry, ending the loop; each pass
						// copies up to 1024 bytes.
						while ((size = bis.read(buffer, 0, buffer.length)) > 0) {
							bos.write(buffer, 0, size);
						}
						// bos is not a try resource, so this flush pushes its last buffered bytes
						// into fos before fos is closed; without it the end of the file would be
						// lost.
						bos.flush();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException e) {
				}
			}
		}

	}
}

/*
 * Opens the Android share flow for a value resolved through PropertyManager. It first sends the
 * value as a stream from this app's content authority and falls back to plain text.
 */
package com.ralrorio.baseproject.app.content;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.ralrorio.baseproject.app.data.PropertyManager;
import com.metta.elsecretodelaleydeatraccion.CustomApplication;

public class ShareManager {
	public static void share(String content, Context context) {
		// First, resolve the property (could fail if is not property)
		PropertyManager.get(content, context, new PropertyManager.PropertyListener() {
			@Override
			public void onPropertyReady(String property, Object value) {
				try {
					String url = value.toString();
					// shareAsset returns false only when building or starting the intent throws,
					// for example ActivityNotFoundException when no app accepts it; only then is
					// the value sent as text.
					if (!shareAsset(url))
						sharePlain(url);
				}
				catch (Exception ex){}
			}
		}, "share");
	}

	public static boolean shareAsset(String url) {
		try {
			Uri originalUri = Uri.parse("content://" + CustomApplication.instance.getApplicationContext().getPackageName()+"/" + url);
			String extension = MimeTypeMap.getFileExtensionFromUrl(originalUri.toString());
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			// The extension is lower-cased before the lookup, e.g. "PDF" becomes "pdf".
			String mimeType = mime.getMimeTypeFromExtension(extension.toLowerCase());
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType(mimeType);
			intent.putExtra(Intent.EXTRA_STREAM, originalUri);
			// Started from the current activity, so no new-task flag is set.
			CustomApplication.instance.currentActivity.startActivity(intent);
			return true;

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	public static void sharePlain(String text) {
		Intent sharingIntent = new Intent();
		sharingIntent.setAction(Intent.ACTION_SEND);
		sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
		sharingIntent.setType("text/plain");
		// The chooser has no title and needs the new-task flag, because it starts from the
		// application context rather than an activity.
		Intent shareIntent = Intent.createChooser(sharingIntent, null);
		shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		CustomApplication.instance.startActivity(shareIntent);
	}

	public static void shareBinary(String url) {
		Intent sharingIntent = new Intent();
		sharingIntent.setAction(Intent.ACTION_SEND);
		sharingIntent.putExtra(Intent.EXTRA_STREAM,Uri.parse(url));
		sharingIntent.setType("image/jpeg");
		// Started from the application context, as in sharePlain.
		sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		CustomApplication.instance.startActivity(sharingIntent);
	}
}

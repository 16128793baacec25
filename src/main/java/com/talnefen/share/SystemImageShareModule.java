/*
 * Shares an image from JavaScript through the system share chooser. shareImage turns the given
 * string into a content URI, builds a send intent that carries it, grants read access to every app
 * able to take that intent, and then starts the chooser. Any thrown exception, including the path
 * checks in toSharableUri, becomes a SHARE_IMAGE_ERROR rejection.
 */
package com.talnefen.share;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;
import java.util.List;

public class SystemImageShareModule extends ReactContextBaseJavaModule {

  private static final String MODULE_NAME = "SystemImageShareModule";
  private final ReactApplicationContext reactContext;

  public SystemImageShareModule(ReactApplicationContext context) {
    super(context);
    this.reactContext = context;
  }

  @Override
  public String getName() {
    return MODULE_NAME;
  }

  @ReactMethod
  public void shareImage(String imageUri, String title, String text, Promise promise) {
    try {
      if (imageUri == null || imageUri.trim().isEmpty()) {
        promise.reject("SHARE_IMAGE_INVALID_URI", "Image uri is empty");
        return;
      }

      // Paths are turned into content URIs because newer Android versions do not let another app
      // be handed a file URI directly.
      Uri sharableUri = toSharableUri(Uri.parse(imageUri));
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      // The MIME type is always image/png, whatever the file actually holds.
      shareIntent.setType("image/png");
      shareIntent.putExtra(Intent.EXTRA_STREAM, sharableUri);
      shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
      if (text != null && !text.trim().isEmpty()) {
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
      }
      shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // Clip data lets the read-grant flag carry through the chooser to whichever target is
      // picked.
      shareIntent.setClipData(ClipData.newUri(
        reactContext.getContentResolver(),
        title,
        sharableUri
      ));
      // Grants are made on the inner intent before it is wrapped, so the query finds the real
      // share targets and not the chooser.
      grantReadPermissionToResolvedApps(shareIntent, sharableUri);

      Intent chooser = Intent.createChooser(shareIntent, title);
      // Needed because the React context is not an activity and cannot start one in its own task.
      chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      reactContext.startActivity(chooser);
      promise.resolve(null);
    } catch (Exception e) {
      promise.reject("SHARE_IMAGE_ERROR", "Failed to share image", e);
    }
  }

  private Uri toSharableUri(Uri uri) {
    if ("content".equals(uri.getScheme())) {
      return uri;
    }

    String path = uri.getPath();
    if (path == null || path.trim().isEmpty()) {
      throw new IllegalArgumentException("Image file path is empty");
    }

    File imageFile = new File(path);
    if (!imageFile.exists()) {
      throw new IllegalArgumentException("Image file does not exist: " + path);
    }

    // The authority must match a FileProvider declared with this suffix, and getUriForFile throws
    // if the file lies outside the paths that provider exposes.
    String authority = reactContext.getPackageName() + ".systemimageshare.fileprovider";
    return FileProvider.getUriForFile(reactContext, authority, imageFile);
  }

  private void grantReadPermissionToResolvedApps(Intent intent, Uri sharableUri) {
    List<ResolveInfo> resolvers = reactContext.getPackageManager().queryIntentActivities(
      intent,
      PackageManager.MATCH_DEFAULT_ONLY
    );

    // Each matching package gets its own read grant, so any target the user picks can open the
    // URI.
    for (ResolveInfo resolver : resolvers) {
      String packageName = resolver.activityInfo.packageName;
      reactContext.grantUriPermission(
        packageName,
        sharableUri,
        Intent.FLAG_GRANT_READ_URI_PERMISSION
      );
    }
  }
}

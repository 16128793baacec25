/*
 * Lets JavaScript check the unknown-sources permission, open its settings screen, and hand a
 * downloaded APK to the system installer after local checks. installApk accepts the file only if
 * it has this app's package name, a strictly higher version code, and signers that cover all
 * current signers. Only then is the file exposed through FileProvider and opened. Each failed
 * check rejects with its own code and returns before any installer starts.
 */
package com.talnefen.update;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;
import java.util.List;

public class ApkInstallerModule extends ReactContextBaseJavaModule {

  private static final String MODULE_NAME = "ApkInstaller";
  private final ReactApplicationContext reactContext;

  public ApkInstallerModule(ReactApplicationContext context) {
    super(context);
    reactContext = context;
  }

  @Override
  public String getName() {
    return MODULE_NAME;
  }

  @ReactMethod
  public void canInstallUnknownApps(Promise promise) {
    try {
      // Below API 26 there is no per-app install permission to query, so the result is always true
      // there.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        promise.resolve(true);
        return;
      }

      boolean allowed = reactContext.getPackageManager().canRequestPackageInstalls();
      promise.resolve(allowed);
    } catch (Exception e) {
      promise.reject("APK_INSTALL_PERMISSION_ERROR", "Failed to check install unknown apps permission", e);
    }
  }

  @ReactMethod
  public void openUnknownAppSourcesSettings(Promise promise) {
    try {
      Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
      intent.setData(Uri.parse("package:" + reactContext.getPackageName()));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      reactContext.startActivity(intent);
      promise.resolve(null);
    } catch (Exception e) {
      promise.reject("APK_INSTALL_SETTINGS_ERROR", "Failed to open unknown app sources settings", e);
    }
  }

  @ReactMethod
  public void installApk(String filePath, Promise promise) {
    try {
      if (filePath == null || filePath.trim().isEmpty()) {
        promise.reject("APK_INSTALL_INVALID_PATH", "APK file path is empty");
        return;
      }

      File apkFile = new File(filePath);
      if (!apkFile.exists()) {
        promise.reject("APK_INSTALL_FILE_MISSING", "APK file does not exist: " + filePath);
        return;
      }

      PackageManager packageManager = reactContext.getPackageManager();
      // Uses signing-certificate flags from API 28 and the older signatures flag below it, so both
      // package infos report signers in the same form.
      int archiveFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? PackageManager.GET_SIGNING_CERTIFICATES
        : PackageManager.GET_SIGNATURES;
      PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(filePath, archiveFlags);
      PackageInfo currentInfo = packageManager.getPackageInfo(reactContext.getPackageName(), archiveFlags);
      // archiveInfo is null when the file cannot be parsed as a package, which counts as a
      // mismatch.
      if (archiveInfo == null || !currentInfo.packageName.equals(archiveInfo.packageName)) {
        promise.reject("APK_PACKAGE_MISMATCH", "更新包不属于示例应用，请重新检查更新");
        return;
      }

      // Version codes are compared as longs and must strictly increase: installed 42 against
      // archive 42 is rejected, while 43 passes.
      long archiveVersionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? archiveInfo.getLongVersionCode()
        : archiveInfo.versionCode;
      long currentVersionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? currentInfo.getLongVersionCode()
        : currentInfo.versionCode;
      if (archiveVersionCode <= currentVersionCode) {
        promise.reject("APK_VERSION_NOT_NEWER", "下载的安装包版本未高于当前版本，请重新检查更新");
        return;
      }

      Signature[] currentSignatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && currentInfo.signingInfo != null
        ? currentInfo.signingInfo.getApkContentsSigners()
        : currentInfo.signatures;
      // For a single-signer archive on API 28+, the certificate history is used, which lists
      // earlier keys after a rotation as well as the current one. An update signed with a rotated
      // key therefore passes if its history still holds the installed certificate. Multi-signer
      // archives use their content signers directly.
      Signature[] archiveSignatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && archiveInfo.signingInfo != null
        ? (archiveInfo.signingInfo.hasMultipleSigners()
            ? archiveInfo.signingInfo.getApkContentsSigners()
            : archiveInfo.signingInfo.getSigningCertificateHistory())
        : archiveInfo.signatures;
      boolean signatureCompatible = containsAllSigners(currentSignatures, archiveSignatures);

      if (!signatureCompatible) {
        promise.reject("APK_SIGNATURE_MISMATCH", "当前安装来源与更新包签名不兼容。请保留现有应用，不要卸载，联系客服处理升级");
        return;
      }

      // Uses the same provider authority as the image share module, so the APK's folder must be
      // among the paths that provider exposes.
      String authority = reactContext.getPackageName() + ".systemimageshare.fileprovider";
      Uri apkUri = FileProvider.getUriForFile(reactContext, authority, apkFile);
      Intent installIntent = new Intent(Intent.ACTION_VIEW);
      installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
      installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      grantReadPermissionToResolvedApps(installIntent, apkUri);
      reactContext.startActivity(installIntent);
      promise.resolve(null);
    } catch (Exception e) {
      promise.reject("APK_INSTALL_ERROR", "Failed to open APK installer", e);
    }
  }

  /**
   * Returns true only when every current signer equals some archive signer; extra archive signers
   * are allowed. For example, current {A} with archive {B, A} passes, but current {A, C} with
   * archive {A} fails. A null or empty array on either side always gives false.
   */
  private boolean containsAllSigners(Signature[] currentSignatures, Signature[] archiveSignatures) {
    if (currentSignatures == null || archiveSignatures == null
      || currentSignatures.length == 0 || archiveSignatures.length == 0) {
      return false;
    }

    for (Signature currentSignature : currentSignatures) {
      boolean matched = false;
      for (Signature archiveSignature : archiveSignatures) {
        if (currentSignature.equals(archiveSignature)) {
          matched = true;
          break;
        }
      }

      if (!matched) {
        return false;
      }
    }

    return true;
  }

  /**
   * Grants read access on the APK URI to each activity that can handle the install intent, so the
   * installer that opens can read the file.
   */
  private void grantReadPermissionToResolvedApps(Intent intent, Uri uri) {
    List<ResolveInfo> resolvers = reactContext.getPackageManager().queryIntentActivities(
      intent,
      PackageManager.MATCH_DEFAULT_ONLY
    );
    for (ResolveInfo resolver : resolvers) {
      String packageName = resolver.activityInfo.packageName;
      reactContext.grantUriPermission(
        packageName,
        uri,
        Intent.FLAG_GRANT_READ_URI_PERMISSION
      );
    }
  }
}

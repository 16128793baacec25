/*
 * Tests ApkInstallerModule against Robolectric's package manager. The installed app is set up as
 * version 42 signed by KEY, and each download registers an archive PackageInfo for a file in the
 * files folder. installApk is expected to check the path, the file, the package name, a strictly
 * higher version and the signer, rejecting with a code per failed check. When all checks pass, it
 * opens the system installer through a content URI. The permission and settings calls are checked
 * against the shadow's install permission and the started settings intent.
 */
package com.talnefen.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import com.facebook.react.bridge.Promise;
import com.talnefen.JsSide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ApkInstallerTest {
  /**
   * Two different signatures; only their being unequal matters to the tests.
   */
  private static final Signature KEY = new Signature("0a0b0c");
  private static final Signature OTHER_KEY = new Signature("0d0e0f");

  private final Application app = RuntimeEnvironment.getApplication();
  private final ShadowPackageManager packages = shadowOf(app.getPackageManager());
  private final JsSide js = new JsSide();
  private final ApkInstallerModule module = js.module(ApkInstallerModule.class);

  /** Package info as the device's package manager reports it, signed by the given keys. */
  private static PackageInfo sign(PackageInfo info, long versionCode, Signature... signers) {
    info.setLongVersionCode(versionCode);
    // SigningInfo is made through Robolectric's Shadow helper. Both the current signers and the
    // past certificates are set to the same keys, so either view of the signer agrees.
    info.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
    shadowOf(info.signingInfo).setSignatures(signers);
    shadowOf(info.signingInfo).setPastSigningCertificates(signers);
    return info;
  }

  private static PackageInfo info(String packageName, long versionCode, Signature... signers) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    return sign(info, versionCode, signers);
  }

  @Before
  public void installedVersionIsSigned() {
    // Edits the shadow's stored info for the installed app in place, so the module sees version 42
    // signed by KEY.
    sign(packages.getInternalMutablePackageInfo("com.talnefen"), 42, KEY);
  }

  @After
  public void closeJs() {
    js.close();
  }

  /** A downloaded APK in the app's files folder, read by the package manager as given. */
  private String download(PackageInfo archive) throws Exception {
    File apk = new File(app.getFilesDir(), "update.apk");
    Files.write(apk.toPath(), new byte[] {0x50, 0x4b});
    // The shadow returns this PackageInfo for the path, so the file's bytes are never parsed; each
    // call overwrites the same file and entry.
    packages.setPackageArchiveInfo(apk.getAbsolutePath(), archive);
    return apk.getAbsolutePath();
  }

  @Test
  public void canInstallUnknownAppsFollowsThePermission() {
    packages.setCanRequestPackageInstalls(true);
    Promise allowed = mock(Promise.class);
    module.canInstallUnknownApps(allowed);
    verify(allowed).resolve(true);

    packages.setCanRequestPackageInstalls(false);
    Promise refused = mock(Promise.class);
    module.canInstallUnknownApps(refused);
    verify(refused).resolve(false);
  }

  @Test
  public void settingsOpenForThisPackage() {
    Promise promise = mock(Promise.class);
    module.openUnknownAppSourcesSettings(promise);
    verify(promise).resolve(null);
    Intent intent = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.getAction());
    assertEquals("package:com.talnefen", intent.getDataString());
  }

  private void assertRejected(String path, String code) {
    Promise promise = mock(Promise.class);
    module.installApk(path, promise);
    verify(promise).reject(eq(code), anyString());
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void eachFailedCheckRejectsWithItsCodeAndStartsNoInstaller() throws Exception {
    assertRejected("", "APK_INSTALL_INVALID_PATH");
    assertRejected(new File(app.getCacheDir(), "none.apk").getAbsolutePath(), "APK_INSTALL_FILE_MISSING");
    // Each archive fails exactly one check. This one is newer and signed by KEY but names another
    // package. The next has the installed version 42, so the version must be strictly higher. The
    // last is newer but carries the other key.
    assertRejected(download(info("com.example.other", 43, KEY)), "APK_PACKAGE_MISMATCH");
    assertRejected(download(info("com.talnefen", 42, KEY)), "APK_VERSION_NOT_NEWER");
    assertRejected(download(info("com.talnefen", 43, OTHER_KEY)), "APK_SIGNATURE_MISMATCH");
  }

  @Test
  public void newerSameSignerUpdateOpensInstaller() throws Exception {
    Promise promise = mock(Promise.class);
    module.installApk(download(info("com.talnefen", 43, KEY)), promise);

    verify(promise).resolve(null);
    Intent intent = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("application/vnd.android.package-archive", intent.getType());
    // The APK is offered through the same FileProvider authority the share module uses, so that
    // provider must also cover the files folder.
    assertEquals("content", intent.getData().getScheme());
    assertEquals("com.talnefen.systemimageshare.fileprovider", intent.getData().getAuthority());
  }
}

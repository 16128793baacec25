/*
 * Calls SystemImageShareModule.shareImage and reads the share the app starts: a chooser intent
 * whose EXTRA_INTENT is the send intent with the image's URI and optional text. A file path
 * becomes a content URI under the module's FileProvider authority, and a content URI goes through
 * as given. A blank path or a missing file rejects the promise and starts nothing.
 */
package com.talnefen.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.Promise;
import com.talnefen.JsSide;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SystemImageShareTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final JsSide js = new JsSide();
  private final SystemImageShareModule module = js.module(SystemImageShareModule.class);

  @After
  public void closeJs() {
    js.close();
  }

  /**
   * Consumes the next started activity, checks that it is a chooser and unwraps the intent inside
   * it.
   */
  private Intent sharedThroughChooser() {
    Intent chooser = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
  }

  @Test
  public void fileInCacheIsSharedAsContentUri() throws Exception {
    // The file lives in the cache folder, so the module's FileProvider can map it to a content
    // URI.
    File image = new File(app.getCacheDir(), "chart.png");
    Files.write(image.toPath(), new byte[] {1, 2, 3});
    Promise promise = mock(Promise.class);
    module.shareImage(image.getAbsolutePath(), "分享命盘", "看看这张图", promise);

    verify(promise).resolve(null);
    // peek leaves the chooser queued, so sharedThroughChooser can still take it.
    Intent chooser = shadowOf(app).peekNextStartedActivity();
    assertEquals("分享命盘", String.valueOf(chooser.getCharSequenceExtra(Intent.EXTRA_TITLE)));
    Intent share = sharedThroughChooser();
    Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    assertEquals("content", uri.getScheme());
    assertEquals("com.talnefen.systemimageshare.fileprovider", uri.getAuthority());
    assertEquals("看看这张图", share.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void contentUriIsPassedAsItIs() {
    Promise promise = mock(Promise.class);
    module.shareImage("content://com.talnefen.systemimageshare.fileprovider/cache/saved.png", "分享", " ", promise);

    verify(promise).resolve(null);
    Intent share = sharedThroughChooser();
    assertEquals(Uri.parse("content://com.talnefen.systemimageshare.fileprovider/cache/saved.png"), share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    // A blank message adds no text extra.
    assertNull(share.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void emptyOrMissingImageIsRejected() {
    Promise empty = mock(Promise.class);
    module.shareImage("  ", "分享", null, empty);
    verify(empty).reject(eq("SHARE_IMAGE_INVALID_URI"), anyString());

    Promise missing = mock(Promise.class);
    module.shareImage(new File(app.getCacheDir(), "gone.png").getAbsolutePath(), "分享", null, missing);
    // A missing file rejects with an exception attached, unlike the blank path.
    verify(missing).reject(eq("SHARE_IMAGE_ERROR"), anyString(), any(Exception.class));
    // Neither call started anything, since a started chooser would still be queued here.
    assertNull(shadowOf(app).getNextStartedActivity());
  }
}

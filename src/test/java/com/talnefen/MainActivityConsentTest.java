/*
 * Drives MainActivity through Robolectric's activity controller to check the consent gate. The
 * first start shows the gate, and its two document buttons open dialogs. Declining finishes the
 * activity and saves nothing, while accepting saves the policy version and starts React. The tests
 * find the gate's controls by button text in the window's view tree. They read the stored consent
 * from the same preferences file and key the gate writes. Every test depends on the static
 * SoLoader mock installed before it and closed after it.
 */
package com.talnefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.same;
import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.react.soloader.OpenSourceMergedSoMapping;
import com.facebook.soloader.ExternalSoMapping;
import com.facebook.soloader.SoLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts MainActivity as Android does. React's JS engine cannot load on the JVM, so SoLoader.init,
 * the first step of starting React, is made to throw ReactStarted: the tests stop at that hand-off.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityConsentTest {
  /**
   * A type of its own, so assertThrows passes only when the mocked SoLoader.init was reached, not
   * on some other runtime failure.
   */
  private static class ReactStarted extends RuntimeException {}

  private final SharedPreferences consent = RuntimeEnvironment.getApplication()
    .getSharedPreferences("privacy_consent", Context.MODE_PRIVATE);
  private MockedStatic<SoLoader> soLoader;

  @Before
  public void stopAtReact() {
    soLoader = mockStatic(SoLoader.class);
    // Any context with any ExternalSoMapping matches, so the real call with the activity and
    // OpenSourceMergedSoMapping throws; acceptSavesPolicyVersionAndStartsReact checks the exact
    // arguments afterwards.
    soLoader.when(() -> SoLoader.init(any(Context.class), any(ExternalSoMapping.class))).thenThrow(new ReactStarted());
  }

  @After
  public void release() {
    // Mockito's static mocks are bound to the thread, so leaving this one open would make the next
    // test's mockStatic fail.
    soLoader.close();
  }

  /**
   * Depth-first search for a Button whose text equals the given string; it returns null when the
   * tree holds none, which laterStartWithConsentGoesStraightToReact relies on.
   */
  private static Button button(View view, String text) {
    if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
      return (Button) view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        Button found = button(((ViewGroup) view).getChildAt(i), text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  private static Button button(MainActivity activity, String text) {
    return button(activity.getWindow().getDecorView(), text);
  }

  @Test
  public void firstStartShowsGateWithBothDocuments() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    // Each document button opens an AlertDialog whose custom view holds the document text as its
    // first child.
    button(activity, "查看隐私政策").performClick();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("隐私政策", shadowOf(dialog).getTitle());
    TextView policy = (TextView) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
    assertTrue(policy.getText().toString().contains("微信开放平台 SDK"));

    button(activity, "查看用户协议").performClick();
    dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("用户协议", shadowOf(dialog).getTitle());
    TextView agreement = (TextView) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
    assertTrue(agreement.getText().toString().contains("服务内容"));
  }

  @Test
  public void declineFinishesAndSavesNothing() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    button(activity, "不同意并退出").performClick();
    assertTrue(activity.isFinishing());
    assertNull(consent.getString("accepted_version", null));
  }

  @Test
  public void acceptSavesPolicyVersionAndStartsReact() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    Button accept = button(activity, "同意并继续");
    // The version is already stored when the click ends in ReactStarted, so the gate saves before
    // it calls back into startReact.
    assertThrows(ReactStarted.class, accept::performClick);
    assertEquals("2026-11-12", consent.getString("accepted_version", null));
    soLoader.verify(() -> SoLoader.init(same(activity), same(OpenSourceMergedSoMapping.INSTANCE)));
  }

  @Test
  public void laterStartWithConsentGoesStraightToReact() {
    // commit writes synchronously, so the value is in place before onCreate reads it.
    consent.edit().putString("accepted_version", "2026-11-12").commit();
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    // Only create runs, not setup, because onCreate throws at the hand-off; controller.get() still
    // returns the half-created activity.
    assertThrows(ReactStarted.class, controller::create);
    assertNull(button(controller.get(), "同意并继续"));
  }
}

/*
 * Creates the chart view through the app's own view manager, as React does, with tag 7, a
 * four-label model and a 400 by 400 layout. The tests then check the events the view sends to JS.
 * JsSide's view-event mock receives those events with the view's id, which createView took from
 * the tag.
 */
package com.talnefen.sanhechart;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.talnefen.JsSide;
import com.talnefen.TalnefenPackage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SanheChartViewTest {
  private final JsSide js = new JsSide();
  private SanheChartView view;

  @Before
  @SuppressWarnings("unchecked")
  public void createViewAsReactDoes() {
    // Element 0 is the chart manager, the package's only view manager.
    ViewManager<SanheChartView, ?> manager = new TalnefenPackage().createViewManagers(js.context).get(0);
    view = manager.createView(7, new ThemedReactContext(js.context, js.context), null, null, null);
    manager.updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of(
      "model", JavaOnlyMap.of("title", "三合", "labels", JavaOnlyArray.of("申", "子", "辰", "寅")))));
    view.layout(0, 0, 400, 400);
  }

  @After
  public void closeJs() {
    js.close();
  }

  /**
   * A down and an up at the same point, since the view selects a label only on the up event.
   */
  private void tap(float x, float y) {
    long now = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
  }

  @Test
  public void modelIsReportedWithItsLabelCount() {
    verify(js.viewEvents).receiveEvent(eq(7), eq("topSanheBridge"), argThat(event ->
      "model".equals(event.getString("type")) && event.getInt("count") == 4));
  }

  @Test
  public void tapOnLabelSelectsIt() {
    // Four labels sit at the top, right, bottom and left of a circle inset by 1.5 text sizes.
    float radius = 200 - 24 * view.getResources().getDisplayMetrics().density;
    // At density d the radius is 200 - 1.5 × 16d = 200 - 24d. Label 1 of 4 sits at angle 2π/4 -
    // π/2 = 0, so at (200 + radius, 200), which selects index 1.
    tap(200 + radius, 200);
    verify(js.viewEvents).receiveEvent(eq(7), eq("topSanheCommand"), argThat(event ->
      "select".equals(event.getString("command")) && event.getInt("index") == 1
        && "子".equals(event.getString("label"))));
  }

  @Test
  public void tapAwayFromLabelsSendsNothing() {
    // The centre is one radius, 200 - 24d, from every label, and that exceeds the 24d reach for
    // any density below about 4.2. The title drawn there is never a tap target.
    tap(200, 200);
    verify(js.viewEvents, never()).receiveEvent(anyInt(), eq("topSanheCommand"), any());
  }
}

/*
 * Runs ProgressNotificationModule against a real ProgressNotificationService under Robolectric.
 * Module calls start the service with intents, and deliver hands those intents to one service
 * instance. The tests then read the foreground notification or the one posted under id 1001. The
 * delayed stop is driven by idling the main looper, and the cancel test fires the notification's
 * own action. JsSide plays JavaScript, so the cancel event is checked on its device-event mock.
 */
package com.talnefen.progressnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.Promise;
import com.talnefen.JsSide;
import com.talnefen.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ProgressNotificationTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * JUnit builds a new test object for each test, so every test gets its own JsSide and module;
   * closeJs releases the static Arguments mock.
   */
  private final JsSide js = new JsSide();
  private final ProgressNotificationModule module = js.module(ProgressNotificationModule.class);
  private ServiceController<ProgressNotificationService> service;

  @After
  public void closeJs() {
    js.close();
  }

  /** Hands every intent started so far to one service instance, as Android does. */
  private ProgressNotificationService deliver() {
    Intent intent;
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      // The first intent creates the service, and later ones, in this call or the next, reuse it,
      // so an end followed by a new start is seen on one instance. The first call must come after
      // at least one intent was started.
      if (service == null) {
        service = Robolectric.buildService(ProgressNotificationService.class, intent).create();
      }
      service.withIntent(intent).startCommand(0, 1);
    }
    return service.get();
  }

  private Notification shown() {
    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    return shadowOf(manager).getNotification(1001);
  }

  private static String text(Notification notification) {
    // String.valueOf turns a missing text into the string null instead of throwing, so a missing
    // text fails the assertion.
    return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
  }

  private void start(String message) {
    Promise promise = mock(Promise.class);
    module.start("命盘分析", 10, message, promise);
    // The promise is resolved before deliver runs, so start answers JS without waiting for the
    // service.
    verify(promise).resolve(null);
  }

  @Test
  public void isSupportedResolvesTrue() {
    Promise promise = mock(Promise.class);
    module.isSupported(promise);
    verify(promise).resolve(true);
  }

  @Test
  public void startShowsForegroundNotificationAndUpdateChangesItsText() {
    start("");
    Notification notification = shadowOf(deliver()).getLastForegroundNotification();
    assertEquals("命盘分析", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
    // An empty message is replaced by the default starting text.
    assertEquals("开始分析...", text(notification));
    assertTrue(notification.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
    assertEquals(R.drawable.ic_notification, notification.getSmallIcon().getResId());
    assertEquals("取消", String.valueOf(notification.actions[0].title));

    module.update(3, 10, "正在排盘", mock(Promise.class));
    deliver();
    assertEquals("正在排盘", text(shown()));
    // A null message leaves the previous text in place.
    module.update(4, 10, null, mock(Promise.class));
    deliver();
    assertEquals("正在排盘", text(shown()));
  }

  @Test
  public void endShowsCompletionThenStopsAfterDelay() {
    start("准备中");
    deliver();
    module.end(mock(Promise.class));
    ProgressNotificationService running = deliver();
    assertEquals("分析完成", text(shown()));
    // Right after end, the completion text is up and the service is still running; the stop waits
    // on the main looper.
    assertFalse(shadowOf(running).isStoppedBySelf());

    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertTrue(shadowOf(running).isStoppedBySelf());
  }

  @Test
  public void startWithinTheDelayKeepsTheNewTaskRunning() {
    start("第一盘");
    deliver();
    module.end(mock(Promise.class));
    deliver();
    start("第二盘");
    ProgressNotificationService running = deliver();

    // A start within the delay keeps the service alive past it, and the new task's text stays
    // shown.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertFalse(shadowOf(running).isStoppedBySelf());
    assertEquals("第二盘", text(shown()));
  }

  @Test
  public void cancelActionStopsTheTaskAndTellsJs() throws Exception {
    start("准备中");
    Notification notification = shadowOf(deliver()).getLastForegroundNotification();
    // Firing the cancel action's PendingIntent queues a service intent, which deliver then hands
    // to the same service.
    notification.actions[0].actionIntent.send();
    ProgressNotificationService running = deliver();
    assertTrue(shadowOf(running).isStoppedBySelf());
    assertNull(shown());
    verify(js.deviceEvents).emit("ProgressNotificationCancelled", null);
  }
}

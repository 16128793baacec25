/*
 * Runs a foreground service that owns one ongoing notification and changes it on START, UPDATE and
 * END commands that arrive as intent extras. START creates the shared notification builder and
 * moves the service to the foreground. UPDATE and END reuse that builder through the notification
 * manager, so they show nothing until START has run. END shows a completion text and then stops
 * the service after a delay. CANCEL, from the notification's cancel action, tells JavaScript and
 * stops the service at once.
 */
package com.talnefen.progressnotification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.talnefen.R;

public class ProgressNotificationService extends Service {

  private static final String CHANNEL_ID = "progress_notification_channel";
  private static final String CHANNEL_NAME = "后台任务进度";
  /**
   * startForeground and every later notify use the same id, so each call replaces the single
   * notification instead of adding another.
   */
  private static final int NOTIFICATION_ID = 1001;

  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * Bound to the main looper, so the delayed stop in handleEnd runs on the same thread as
   * onStartCommand and touches the fields without racing it.
   */
  private Handler handler = new Handler(Looper.getMainLooper());

  private String currentTitle = "";
  private String currentMessage = "";
  private int currentProgress = 0;
  private int totalProgress = 100;

  @Override
  public void onCreate() {
    super.onCreate();
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    createNotificationChannel();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The system passes a null intent when it restarts a sticky service it had killed; with no
    // command to replay, the service stops.
    if (intent == null) {
      stopSelf();
      return START_NOT_STICKY;
    }

    String action = intent.getStringExtra("action");
    if (action == null) {
      stopSelf();
      return START_NOT_STICKY;
    }

    switch (action) {
      case "START":
        handleStart(intent);
        break;
      case "UPDATE":
        handleUpdate(intent);
        break;
      case "END":
        handleEnd();
        break;
      case "CANCEL":
        ProgressNotificationModule.emitCancelled();
        stopForeground(true);
        stopSelf();
        break;
      default:
        stopSelf();
    }

    // Every handled action returns START_STICKY, including END, because END schedules the stop
    // separately.
    return START_STICKY;
  }

  private void handleStart(Intent intent) {
    // A new task keeps its notification: a stop still pending from the previous END is dropped.
    handler.removeCallbacksAndMessages(null);
    currentTitle = intent.getStringExtra("title");
    currentMessage = intent.getStringExtra("message");
    // A missing total falls back to 100, and currentProgress resets to 0 for each new task.
    totalProgress = intent.getIntExtra("total", 100);
    currentProgress = 0;

    // Create intent to reopen the app
    Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
    // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending-intent slot and replaces its
    // extras on each START; FLAG_IMMUTABLE is required for pending intents from API 31.
    PendingIntent contentIntent = PendingIntent.getActivity(
      this,
      0,
      notificationIntent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    // Create "Cancel" action to stop the service
    Intent cancelIntent = new Intent(this, ProgressNotificationService.class);
    cancelIntent.putExtra("action", "CANCEL");
    PendingIntent cancelPendingIntent = PendingIntent.getService(
      this,
      0,
      cancelIntent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    String displayText = currentMessage != null && !currentMessage.isEmpty()
      ? currentMessage
      : "开始分析...";

    notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
      .setContentTitle(currentTitle)
      .setContentText(displayText)
      .setSmallIcon(R.drawable.ic_notification)
      .setProgress(0, 0, true)  // Indeterminate progress
      .setOngoing(true)
      .setContentIntent(contentIntent)
      .addAction(R.drawable.ic_notification, "取消", cancelPendingIntent)  // Add Cancel action
      .setPriority(NotificationCompat.PRIORITY_DEFAULT)
      .setCategory(NotificationCompat.CATEGORY_PROGRESS);

    Notification notification = notificationBuilder.build();
    startForeground(NOTIFICATION_ID, notification);
  }

  private void handleUpdate(Intent intent) {
    currentProgress = intent.getIntExtra("current", 0);
    totalProgress = intent.getIntExtra("total", 100);
    String message = intent.getStringExtra("message");

    // An update without a message keeps the previous text rather than clearing it.
    if (message != null && !message.isEmpty()) {
      currentMessage = message;
    }

    // With no builder there is no notification to change, so values from an update sent before
    // START are stored but not shown.
    if (notificationBuilder == null) {
      return;
    }

    // Falls back to a single space when no message has ever been set.
    String displayText = currentMessage != null && !currentMessage.isEmpty()
      ? currentMessage
      : " ";

    // Only the text changes; the bar stays indeterminate whatever current and total arrive.
    notificationBuilder
      .setContentText(displayText)
      .setProgress(0, 0, true);  // Keep indeterminate progress

    notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
  }

  private void handleEnd() {
    if (notificationBuilder != null) {
      // Show completion message
      notificationBuilder
        .setContentText("分析完成")
        .setProgress(0, 0, false)
        .setOngoing(false)  // Allow user to dismiss
        .clearActions();

      notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());

      // Dismiss the notification after a delay to let user see the completion message
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          stopForeground(true);
          stopSelf();
        }
      }, 3000);  // Show for 3 seconds
    } else {
      // An END with no builder has nothing to show, for example when it comes before any START, so
      // the service stops at once.
      stopForeground(true);
      stopSelf();
    }
  }

  private void createNotificationChannel() {
    // Channels exist only from API 26; low importance keeps progress updates silent.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(
        CHANNEL_ID,
        CHANNEL_NAME,
        NotificationManager.IMPORTANCE_LOW
      );
      channel.setDescription("显示后台任务的进度");
      channel.setShowBadge(false);
      notificationManager.createNotificationChannel(channel);
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Binding is not offered; the service is driven only through start intents.
    return null;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    stopForeground(true);
  }
}

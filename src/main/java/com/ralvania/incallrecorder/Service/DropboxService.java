/*
 * Posts an ongoing notification that shows the text from the NotMessage extra, makes sure the
 * shared Utils.pDropboxInterface exists, and stops itself about five seconds later. onStartCommand
 * posts the notification and starts the timer thread. onDestroy cancels the notification through
 * RemoveNotification, which uses the same ID that showNotification posts under. InCallService
 * starts this service after it hands a recording to Dropbox.
 */
package com.ralvania.incallrecorder.Service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.ralvania.incallrecorder.DropboxInterface;
import com.ralvania.incallrecorder.R;
import com.ralvania.incallrecorder.Tools.Utils;

public class DropboxService extends Service {

  /**
   * Set by each start and cleared in onDestroy, so a start that arrives while a notification is
   * still shown can be detected.
   */
  private Boolean mbActive = false;

  @Override
  public IBinder onBind(Intent intent) {

    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // After this stopSelf the method still goes on to post the new message and start another
    // timer.
    if (mbActive)
      stopSelf();
    String sMessage = intent.getStringExtra("NotMessage");
    mbActive = true;
    showNotification(this, sMessage);
    // The interface is created once, with the application context, and reused by later starts.
    if (Utils.pDropboxInterface == null)
      Utils.pDropboxInterface = new DropboxInterface(getApplicationContext());
    // onStartCommand runs on the main thread, so the 5000 ms that the notification stays shown
    // pass on a thread of their own.
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          Thread.sleep(5000);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        stopSelf();
      }
    }).start();
    // START_NOT_STICKY means the system does not recreate the service if it is killed before the
    // timer ends.
    return START_NOT_STICKY;
  }

  /*
   * Shows the Notification
   */
  private void showNotification(Context ctx, String sMessage) {
    // This ID must match the one in RemoveNotification, or the cancel would miss this
    // notification.
    int NOTIFICATION_ID = 123456;
    String ns = Context.NOTIFICATION_SERVICE;
    NotificationManager notificationManager = (NotificationManager) ctx
        .getSystemService(ns);

    CharSequence text = sMessage;
    int icon = R.drawable.ic_dropbox;
    long when = System.currentTimeMillis();
    Notification mNotification = new Notification(icon, text, when);
    mNotification.defaults |= Notification.DEFAULT_LIGHTS;
    // An ongoing notification cannot be swiped away, so it stays until onDestroy cancels it.
    mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
    CharSequence contentTitle = "InCall Recorder";
    CharSequence contentText = text;
    Intent notificationIntent = new Intent();
    PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
        notificationIntent, 0);

    mNotification.contentIntent = contentIntent;
    mNotification.setLatestEventInfo(ctx, contentTitle, contentText,
        mNotification.contentIntent);
    notificationManager.notify(NOTIFICATION_ID, mNotification);
  }

  /**
   * It is static so that callers can clear the notification without holding an instance of the
   * service.
   */
  public static void RemoveNotification(Context ctx) {
    int NOTIFICATION_ID = 123456;
    NotificationManager notificationManager = (NotificationManager) ctx
        .getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.cancel(NOTIFICATION_ID);
  }

  @Override
  public void onDestroy() {

    RemoveNotification(this);
    mbActive = false;
  }

}

/*
 * Shared base for the Robolectric tests. start brings up the activity and keeps the controller and
 * activity in fields, so tests can read views and drive the lifecycle. The main looper runs only
 * when idle advances it. The other helpers put samples into the current window and read back the
 * drawn bitmap.
 */
package de.cyrora.stromzange;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;


import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the real MainActivity as the program does: permissions granted, looper run past App_Init. */
abstract class AppTestBase
{
   ActivityController<MainActivity> controller;
   MainActivity activity;

   MainActivity start()
   {
      Application app=RuntimeEnvironment.getApplication();
      // Granted before setup, so the activity already holds storage and Bluetooth rights when it
      // is created.
      shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.BLUETOOTH_CONNECT);
      controller=Robolectric.buildActivity(MainActivity.class).setup();
      activity=controller.get();
      // Runs 200 ms of looper time so the posted start-up work is done before any test touches the
      // views.
      idle(200);
      return activity;
   }

   static void idle(long ms)
   {
      // Advances the main looper's clock by ms and runs each task due in that span; between calls
      // nothing posted runs.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
   }

   /** Replaces the current window with these raw samples. */
   void load(int... raw)
   {
      // Only replaces the list and redraws nothing, so tests change a control and idle afterwards.
      activity.AktRohWerte.clear();
      for(int r:raw)
      {
         activity.AktRohWerte.add(r);
      }
   }

   Bitmap picture()
   {
      // Throws ClassCastException unless I_Anzeige holds a BitmapDrawable.
      return ((BitmapDrawable)activity.I_Anzeige.getDrawable()).getBitmap();
   }

   /** Count of curve-coloured pixels per column, a cheap fingerprint of the drawn curve. */
   String curve()
   {
      Bitmap bi=picture();
      StringBuilder sb=new StringBuilder();
      // Every 7th column (0, 7, 14 ...) appends the y of its topmost pixel exactly equal to the
      // curve colour, then leaves that column; columns without that colour add nothing, giving a
      // string such as "120,118,".
      for(int x=0;x<bi.getWidth();x+=7)
      {
         for(int y=0;y<bi.getHeight();y++)
         {
            if(bi.getPixel(x,y)==0xFFADFF2F)
            {
               sb.append(y).append(',');
               break;
            }
         }
      }
      return sb.toString();
   }
}

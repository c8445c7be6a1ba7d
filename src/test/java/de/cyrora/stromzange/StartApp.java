package de.cyrora.stromzange;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): runs the real MainActivity in Robolectric on a 1080 x 2340 px
 * phone screen and writes a picture of the whole window to -Dshot (default target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppTestBase
{
   @Test
   public void run() throws Exception
   {
      start();
      View root=activity.getWindow().getDecorView();
      Bitmap shot=Bitmap.createBitmap(root.getWidth(),root.getHeight(),Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(shot));
      try(FileOutputStream out=new FileOutputStream(System.getProperty("shot","target/screen.png")))
      {
         shot.compress(Bitmap.CompressFormat.PNG,100,out);
      }
   }
}

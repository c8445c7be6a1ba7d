/*
 * Exercises Load, Save and the File source through the real KEFileDialog as Robolectric's shadows
 * expose it. save types a name into the dialog's view, pickAndOk clicks a listed name, and both
 * press OK and then idle. Files written by earlier steps of a test are what its later dialogs list
 * and load.
 */
package de.cyrora.stromzange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileJobsTest extends AppTestBase
{
   private void save(String name)
   {
      shadowOf(activity).clickMenuItem(R.id.M_Save);
      AlertDialog dialog=(AlertDialog)ShadowDialog.getLatestDialog();
      EditText field=(EditText)shadowOf(dialog).getView();
      // The save dialog must open prefilled with ".kmz", and the typed name replaces that text
      // whole.
      assertEquals(".kmz",field.getText().toString());
      field.setText(name);
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      idle(10);
   }

   private void pickAndOk(String name)
   {
      AlertDialog dialog=(AlertDialog)ShadowDialog.getLatestDialog();
      // The index is looked up by name because the dialog lists names sorted, not in the order
      // they were saved.
      int index=Arrays.asList(shadowOf(dialog).getItems()).indexOf(name);
      shadowOf(dialog).clickOnItem(index);
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      idle(10);
   }

   @Test
   public void saveThenLoadBringsBackSamples()
   {
      start();
      load(600,700,800,700,600,500,400,500);
      save("a.kmz");
      load(512,520,530,540,550,560,570,580,590,600);
      save("b.kmz");

      shadowOf(activity).clickMenuItem(R.id.M_Load);
      pickAndOk("a.kmz");
      // The mean of the eight samples is 4800/8 = 600, and (600-512)/40 gives 2.20 A.
      assertEquals(Arrays.asList(600,700,800,700,600,500,400,500),activity.AktRohWerte);
      assertEquals("Iavg(A)= 2.20",activity.T_Iavg.getText().toString());
      String curveA=curve();

      shadowOf(activity).clickMenuItem(R.id.M_Load);
      pickAndOk("b.kmz");
      assertEquals(10,activity.AktRohWerte.size());
      assertNotEquals(curveA,curve());
   }

   @Test
   public void emptyNameReportsWriteError()
   {
      start();
      // The dialog then passes StartDirectory plus "/" alone, and the app must answer with a
      // write-error toast.
      save("");
      assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Fehler beim Schreiben"));
   }

   @Test
   public void fileSourceReplaysWindowsUntilStop()
   {
      start();
      int[] raw=new int[120];
      for(int n=0;n<raw.length;n++)
      {
         raw[n]=512+n*3;
      }
      load(raw);
      save("src.kmz");
      // Index 0, the default source, is the file source, so Connect opens the file dialog.
      activity.B_Connect.performClick();
      pickAndOk("src.kmz");
      assertEquals("Stop",activity.B_Connect.getText().toString());
      assertFalse(activity.M_Load.isEnabled());
      assertTrue(activity.C_Modus.isEnabled());
      String first=curve();
      assertEquals(512,(int)activity.AktRohWerte.get(0));
      // 500 ms of looper time must move the window start by 80 samples: 512+80*3 = 752.
      idle(500);
      assertEquals(512+80*3,(int)activity.AktRohWerte.get(0));
      assertNotEquals(first,curve());
      idle(500);
      // wraps around: 160 mod 120 = 40
      assertEquals(512+40*3,(int)activity.AktRohWerte.get(0));

      activity.B_Connect.performClick();
      assertEquals("Connect",activity.B_Connect.getText().toString());
      String stopped=curve();
      // After Stop, no tick may change the picture, even after 1.5 s.
      idle(1500);
      assertEquals(stopped,curve());
   }

   @Test
   public void destroyDuringReplayEndsTimer()
   {
      start();
      // Saves whatever window start() left; its content does not matter for this test.
      save("d.kmz");
      activity.B_Connect.performClick();
      pickAndOk("d.kmz");
      // Replay runs as TimerFileStreamTick posted on TimerFileStream, and destroy must leave none
      // pending.
      assertTrue(activity.TimerFileStream.hasCallbacks(activity.TimerFileStreamTick));
      controller.pause().stop().destroy();
      assertFalse(activity.TimerFileStream.hasCallbacks(activity.TimerFileStreamTick));
   }
}

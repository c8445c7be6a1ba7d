/*
 * Checks the state right after start: disconnected, only the source spinner enabled, the data
 * directory created, and a 0 A curve already drawn.
 */
package de.cyrora.stromzange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase
{
   @Test
   public void startDrawsFlatCurveInDisconnectedState()
   {
      start();
      assertEquals("Connect",activity.B_Connect.getText().toString());
      assertTrue(activity.C_Connection.isEnabled());
      assertFalse(activity.C_Modus.isEnabled());
      assertFalse(activity.C_Timebase.isEnabled());
      // Three sources, with UART and Bluetooth at indices 1 and 2 as DeviceJobsTest uses them, and
      // four modes.
      assertEquals(3,activity.C_Connection.getCount());
      assertEquals(4,activity.C_Modus.getCount());
      assertTrue(new File(Environment.getExternalStorageDirectory(),"KE_Stromzange").isDirectory());
      assertEquals("Iavg(A)= 0.00",activity.T_Iavg.getText().toString());
      // The bitmap must be 400 px narrower than the view that shows it.
      assertEquals(activity.I_Anzeige.getWidth()-400,picture().getWidth());
      // Even with no data, the sampled columns must show the curve colour.
      assertNotEquals("",curve());
      assertEquals("0",activity.L_XLft.getText().toString());
   }
}

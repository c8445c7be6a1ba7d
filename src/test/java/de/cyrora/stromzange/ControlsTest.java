/*
 * Drives the scale radio group, the mode and timebase spinners, the smoothing bar and the Zero
 * button, then checks the fields and labels they set. After each change, idle(10) runs the posted
 * listener work before the asserts.
 */
package de.cyrora.stromzange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest extends AppTestBase
{
   @Test
   public void rangeSwitchesCalibrationAndFixedScaleLabels()
   {
      start();
      activity.R_ScaleGrp.check(R.id.R_ScaleFix);
      idle(10);
      String top0=activity.L_YTop.getText().toString();
      // Index 3 is the fourth mode, and it must load the MWSTG3 and MWOFF3 calibration.
      activity.C_Modus.setSelection(3);
      idle(10);
      assertEquals(MainActivity.MWSTG3,activity.MWStg,0);
      assertEquals(MainActivity.MWOFF3,activity.MWOff,0);
      // check() on the button that is already checked does nothing, so passing through Auto is
      // what makes Fix relabel with the new calibration.
      activity.R_ScaleGrp.check(R.id.R_ScaleAuto);
      activity.R_ScaleGrp.check(R.id.R_ScaleFix);
      idle(10);
      assertNotEquals(top0,activity.L_YTop.getText().toString());
   }

   @Test
   public void timebaseSetsWindowAndPacketSize()
   {
      start();
      activity.C_Timebase.setSelection(1);
      idle(10);
      assertEquals(0.35,activity.messzeit,1e-9);
      // Each size is twice a sample count plus one, as in the 161-byte packet of 80 samples: 561 =
      // 2*280+1 and 1121 = 2*560+1.
      assertEquals(561,activity.RXbufsize);
      activity.C_Timebase.setSelection(2);
      idle(10);
      assertEquals(1121,activity.RXbufsize);
   }

   @Test
   public void smoothingAveragesAndRedraws()
   {
      start();
      load(512,552,512,552,512,552,512,552,512,552);
      activity.S_Glaettung.setProgress(0);
      activity.R_ScaleGrp.check(R.id.R_ScaleFix);
      idle(10);
      String raw=curve();
      // Mean raw 532 reads 0.50 A; elsewhere 512 reads 0.00 A and 552 reads 1.00 A, so here 40 raw
      // steps make 1 A.
      assertEquals("Iavg(A)= 0.50",activity.T_Iavg.getText().toString());
      activity.S_Glaettung.setProgress(1);
      idle(10);
      assertNotEquals(raw,curve());
      // 512, then 525.33 and 538.67 in turn, then 552 from the extrapolated edge: mean raw 532
      assertEquals("Iavg(A)= 0.50",activity.T_Iavg.getText().toString());
   }

   @Test
   public void autoScaleFitsCurveFixedScaleSpansAdcRange()
   {
      start();
      load(600,640,600,640);
      activity.R_ScaleGrp.check(R.id.R_ScaleFix);
      idle(10);
      // The fixed scale ignores the samples; Auto must fit the 600..640 curve instead and give a
      // different top label.
      assertEquals("10",activity.L_YTop.getText().toString());
      activity.R_ScaleGrp.check(R.id.R_ScaleAuto);
      idle(10);
      assertEquals("3.0",activity.L_YTop.getText().toString());
   }

   @Test
   public void zeroSetShiftsOffsetByMean()
   {
      start();
      load(552,552,552,552);
      activity.S_Glaettung.setProgress(0);
      activity.R_ScaleGrp.check(R.id.R_ScaleFix);
      idle(10);
      assertEquals("Iavg(A)= 1.00",activity.T_Iavg.getText().toString());
      activity.B_0Set.performClick();
      // 552 reads 1.00 A, so Zero lowers MWOff by that mean to -13.8, and the same samples then
      // read 0.00 A.
      assertEquals(-13.8,activity.MWOff,1e-9);
      activity.R_ScaleGrp.check(R.id.R_ScaleAuto);
      idle(10);
      assertEquals("Iavg(A)= 0.00",activity.T_Iavg.getText().toString());
   }
}

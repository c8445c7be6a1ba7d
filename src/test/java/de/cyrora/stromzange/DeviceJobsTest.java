package de.cyrora.stromzange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest extends AppTestBase
{
   /** One packet of RXbufsize = 161 bytes: 80 samples of raw value, high byte first. */
   static byte[] packet(int raw)
   {
      // Byte 160 stays 0; only bytes 0..159 carry samples.
      byte[] p=new byte[161];
      for(int n=0;n<80;n++)
      {
         // The first byte is 128 plus raw>>7, the second holds the low 7 bits, so only the first
         // has its top bit set. For raw 1000: 128+3*2+1 = 135 and 1000&127 = 104, and 7*128+104 =
         // 1000. Raw up to 1023 keeps the first byte in 128..135.
         p[n*2]=(byte)(128+(raw>>8)*2+((raw>>7)&1));
         p[n*2+1]=(byte)(raw&127);
      }
      return p;
   }

   private void waitFor(String iavg) throws InterruptedException
   {
      // At most 200 rounds: each sleeps 10 ms of real time so the reading side can run, then runs
      // whatever is due on the main looper. After about 2 s the assert reports the last text.
      for(int n=0;n<200 && !activity.T_Iavg.getText().toString().equals(iavg);n++)
      {
         Thread.sleep(10);
         idle(1);
      }
      assertEquals(iavg,activity.T_Iavg.getText().toString());
   }

   /** Picks the source in the spinner and presses Connect. */
   private void connect(int source)
   {
      activity.C_Connection.setSelection(source);
      // Lets the spinner's selection listener run before Connect acts on the source.
      idle(10);
      activity.B_Connect.performClick();
   }

   private void startPaired()
   {
      start();
      BluetoothAdapter adapter=BluetoothAdapter.getDefaultAdapter();
      adapter.enable();
      BluetoothDevice device=ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
      shadowOf(device).setName("KE_19200");
      // The bonded device carries the name used in the message that
      // bluetoothWithoutPairedDeviceSaysSo expects when no device is bonded.
      shadowOf(adapter).setBondedDevices(Collections.singleton(device));
   }

   @After
   public void clearPort()
   {
      // The property is JVM-wide and the stub lists a device while it is set; clearing it keeps
      // uartWithoutDeviceSaysSo and later tests without a device.
      System.clearProperty("ftdi.stub.port");
   }

   @Test
   public void uartDrawsPacketsSendsRangeAndStops() throws Exception
   {
      // Port 0 lets the system pick a free port; backlog 1 holds the app's connection until
      // accept.
      try(ServerSocket server=new ServerSocket(0,1,java.net.InetAddress.getLoopbackAddress()))
      {
         System.setProperty("ftdi.stub.port",Integer.toString(server.getLocalPort()));
         start();
         connect(1);
         assertEquals("Stop",activity.B_Connect.getText().toString());
         // accept takes the connection the app opened when Connect was pressed.
         Socket peer=server.accept();
         OutputStream out=peer.getOutputStream();
         out.write(packet(1000));
         waitFor("Iavg(A)= 12.20");
         String first=curve();
         out.write(packet(100));
         waitFor("Iavg(A)= -10.30");
         assertNotEquals(first,curve());

         activity.C_Modus.setSelection(3);
         idle(10);
         activity.B_Connect.performClick();
         assertEquals("Connect",activity.B_Connect.getText().toString());
         // readAllBytes ends only when Stop has closed the device
         byte[] sent=peer.getInputStream().readAllBytes();
         assertTrue(sent.length>0);
         // Every byte received must be 48, the byte expected after choosing mode 3; any other byte
         // written during the session fails the test.
         for(byte b:sent)
         {
            assertEquals(48,b);
         }
         peer.close();
      }
   }

   @Test
   public void uartWithoutDeviceSaysSo()
   {
      start();
      connect(1);
      assertEquals("Kein Device gefunden",ShadowToast.getTextOfLatestToast());
      assertEquals("Connect",activity.B_Connect.getText().toString());
   }

   @Test
   public void bluetoothDrawsPacketsAndStops() throws Exception
   {
      startPaired();
      connect(2);
      assertEquals("Stop",activity.B_Connect.getText().toString());
      // Bytes written to the feeder appear on the input stream the app reads from the socket.
      OutputStream feed=shadowOf(activity.keBTSocket).getInputStreamFeeder();
      feed.write(packet(1000));
      waitFor("Iavg(A)= 12.20");
      feed.write(packet(512));
      waitFor("Iavg(A)= 0.00");

      activity.C_Modus.setSelection(1);
      idle(10);
      // The sink holds what the app wrote, and choosing mode 1 must write 32.
      assertEquals(32,shadowOf(activity.keBTSocket).getOutputStreamSink().read());

      activity.B_Connect.performClick();
      assertEquals("Connect",activity.B_Connect.getText().toString());
      assertFalse(activity.keBTSocket.isConnected());
   }

   @Test
   public void bluetoothWithoutPairedDeviceSaysSo()
   {
      start();
      BluetoothAdapter.getDefaultAdapter().enable();
      connect(2);
      assertEquals("Kein KE_19200 gepaired",ShadowToast.getTextOfLatestToast());
      assertTrue(activity.C_Connection.isEnabled());
   }

   @Test
   public void destroyWhileConnectedClosesSocketAndDevice() throws Exception
   {
      startPaired();
      connect(2);
      assertTrue(activity.keBTSocket.isConnected());
      // The lifecycle alone, without Stop, must close the socket.
      controller.pause().stop().destroy();
      assertFalse(activity.keBTSocket.isConnected());

      try(ServerSocket server=new ServerSocket(0,1,java.net.InetAddress.getLoopbackAddress()))
      {
         System.setProperty("ftdi.stub.port",Integer.toString(server.getLocalPort()));
         // A second start builds a fresh controller and activity, so the earlier activity's socket
         // plays no part.
         start();
         connect(1);
         assertTrue(activity.keUARTDevice.isOpen());
         controller.pause().stop().destroy();
         assertFalse(activity.keUARTDevice.isOpen());
      }
   }
}

/*
 * Shows a live current waveform from a measuring clamp, fed by one of three sources chosen in a
 * spinner: a .kmz text file replayed on a 500 ms timer, a USB serial device opened through the
 * D2xx library, or a Bluetooth RFCOMM link to a paired device named keBTNAME. Every source fills
 * AktRohWerte with one window of raw integer samples. Display_StandardMake then turns them into
 * amperes with ROHtoAMP (raw*MWStg+MWOff, optionally smoothed), draws the grid with
 * Display_Generate and draws the curve with Display_AddCurve. The listener threads only read
 * bytes; decoding and drawing are posted back to the main thread. The fields connected,
 * MWStg/MWOff, messzeit, RXbufsize, Ynull and PixProYVal are shared by all these paths.
 */
package de.cyrora.stromzange;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * One activity holds the widgets, the connection handles and the plotting state together in
 * fields, so every handler below reads and writes the same values.
 */
public class MainActivity extends AppCompatActivity 
{
   TextView L_YTop;
   TextView L_YCnt;
   TextView L_YBot;
   TextView L_XLft;
   TextView L_XCnt;
   TextView L_XRgt;

   Spinner C_Modus;
   ArrayAdapter<String> C_Modus_Adapter;
   Spinner C_Timebase;
   ArrayAdapter<String> C_Timebase_Adapter;
   Spinner C_Connection;
   ArrayAdapter<String> C_Connection_Adapter;
   final List<String> C_Timebase_Array=new ArrayList<>();
   final List<String> C_Modus_Array=new ArrayList<>();
   final List<String> C_Connection_Array=new ArrayList<>();

   Button B_Connect;
   Button B_0Set;

   ImageView I_Anzeige;
   TextView T_Iavg;

   RadioGroup R_ScaleGrp;

   MenuItem M_Load;
   MenuItem M_Save;
   
   SeekBar S_Glaettung;

   Handler TimerFileStream=new Handler();
   Handler App_Init_Handler=new Handler();

   /**
    * The slider, radio-group and range-spinner handlers check this value to choose between
    * redrawing the stored window and sending a command to the hardware.
    */
   byte connected; //0=nicht verbunden,1=File,2=UART,3=BT

   /**
    * Calibration in amperes per raw count; the current is raw*MWStg+MWOff, so with MWSTG0/MWOFF0 a
    * raw 512 gives 0 A and a raw 1023 gives 12.775 A.
    */
   double MWStg;
   /**
    * Current in amperes at raw 0; B_0Set_Click shifts it to zero the display.
    */
   double MWOff;
   /**
    * Pixel row where 0 A lies, and pixels per ampere; Display_Generate writes both and
    * Display_AddCurve reads them, so the grid must be drawn before the curve.
    */
   int Ynull;
   double PixProYVal;
   /**
    * Mean current of the last converted window, set as a side effect of ROHtoAMP.
    */
   double AktAvgI;

   /**
    * Length of one displayed window in seconds, taken from the timebase spinner, e.g. "350" gives
    * 0.35.
    */
   double messzeit;
   /**
    * Read position in fstream during file replay; it wraps to 0 at the end of the list.
    */
   int fspointer;

   static final byte ConNONE=0,ConFILE=1,ConUART=2,ConBT=3;
   static final String WORKINGDIR="KE_Stromzange";
   static final String keBTNAME="KE_19200";   
   /**
    * Window lengths in milliseconds; App_Init uses index 0, so startup shows 0.1 s.
    */
   static final String[] ZEITBASIS=new String[]{"100","350","700"};
   /**
    * The order matches the positions tested in C_Modus_ItemSelected and SetPICChannel: index 0 to
    * 3 select the calibration pairs MWSTG0..3/MWOFF0..3.
    */
   static final String[] MODUS=new String[]{"-16A bis +16A","-20A bis +20A","-6A bis +97A","-8A bis +143A"};
   /**
    * The order matches the getSelectedItemId checks in Connect and Disconnect: 0 is file, 1 is USB
    * serial, anything else is Bluetooth.
    */
   static final String[] CONNECTION=new String[]{"File","UART-Kabel","Bluetooth"};
   /**
    * The button label doubles as the connection state tested in B_Connect_Click.
    */
   static final String CONNECT="Connect",STOP="Stop";
   /**
    * SamplePeriod is in milliseconds per sample: messzeit/SamplePeriod*1000 gives 0.1/1.25*1000 =
    * 80 samples for the shortest window. Each pair maps raw 0..1023 onto the range named in its
    * comment, e.g. pair 2 gives 1023*0.10101-6.6 ≈ 96.7 A at the top.
    */
   static final Double SamplePeriod=1.25,
                       MWSTG0=+0.025,     MWOFF0=-12.8, //Stufe 0: -16A bis +16A
                       MWSTG1=+0.03861003861003861,MWOFF1=-19.8, //Stufe 1: -20A bis +20A
                       MWSTG2=+0.10101010101010101,MWOFF2=-6.6,  //Stufe 2:  -6A bis +97A
                       MWSTG3=+0.14705882352941177,MWOFF3=-7.8;  //Stufe 3:  -8A bis +143A
   /**
    * Plot margins in pixels inside the bitmap: 1 left and right, 6 top and bottom.
    */
   static final Byte RANDL=1,RANDR=RANDL,RANDO=6,RANDU=RANDO;
   /**
    * Minimum pixel distance between vertical grid lines (150) and between horizontal grid lines
    * (70); Display_Generate rounds the step up from these.
    */
   static final int SKXABSTMIN=150,SKYABSTMIN=70;
   static final boolean TEST=false;
   static final String IAVG="Iavg(A)= ";
   
   /**
    * Applied to the USB serial device in keUARTsetupDevice.
    */
   static final int BAUDRATE=19200;
   
   BluetoothAdapter keBTAdapter;
   BluetoothDevice keBTDevice; 
   /**
    * Stays null until a Bluetooth connect succeeds; Disconnect closes it.
    */
   BluetoothSocket keBTSocket=null;
   InputStream keBTInputStream; 
   OutputStream keBTOutputStream;
   Thread keBTListenThread;
   /**
    * The listener loop runs while this is true; setting it false ends the thread after its current
    * pass.
    */
   boolean keBTListening;
   /**
    * Bytes in one packet: two per sample plus one alignment byte, e.g. 80 samples give 161.
    */
   int RXbufsize;
   /**
    * The window currently drawn; every source clears and refills it, and M_Save_Click writes it
    * out.
    */
   List<Integer> AktRohWerte=new ArrayList<>();
   /**
    * All samples of the loaded file; onFileReceive cuts successive windows from it.
    */
   List<Integer> fstream=new ArrayList<>();
   
   FT_Device keUARTDevice;
   D2xxManager keUARTManager=null;
   Thread keUARTListenThread;
   /**
    * The USB counterpart of keBTListening; it also keeps keUARTsetupDevice from reconfiguring a
    * port that is being read.
    */
   boolean keUARTListening;

   // ***** APP-Init*****************************
   
   @Override
   protected void onCreate(Bundle savedInstanceState) 
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_main);
 
      //Verknüpfe GUI-Elemente
      C_Timebase=findViewById(R.id.C_Zeitbasis);
      C_Modus=findViewById(R.id.C_Modus);
      C_Connection=findViewById(R.id.C_Connection);
      T_Iavg=findViewById(R.id.T_Iavg);
      I_Anzeige=findViewById(R.id.I_Anzeige);
      S_Glaettung=findViewById(R.id.S_Glaettung);      
      B_Connect=findViewById(R.id.B_Connect);
      B_0Set=findViewById(R.id.B_0set);
      R_ScaleGrp=findViewById(R.id.R_ScaleGrp);
      L_YTop=findViewById(R.id.T_YLblTop);
      L_YCnt=findViewById(R.id.T_YLblCnt);
      L_YBot=findViewById(R.id.T_YLblBot);
      L_XLft=findViewById(R.id.T_XLblLft);
      L_XCnt=findViewById(R.id.T_XLblCnt);
      L_XRgt=findViewById(R.id.T_XLblRgt);
      
      //Setup ComboBox "Zeitbasis"
      C_Timebase_Adapter=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,C_Timebase_Array);
      C_Timebase_Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      C_Timebase.setAdapter(C_Timebase_Adapter);
      // The items are added after the adapter is attached, so notifyDataSetChanged is needed for
      // the spinner to show them.
      java.util.Collections.addAll(C_Timebase_Array,ZEITBASIS);
      C_Timebase_Adapter.notifyDataSetChanged();
       
      //Setup ComboBox "Bereich"
      C_Modus_Adapter=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,C_Modus_Array);
      C_Modus_Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      C_Modus.setAdapter(C_Modus_Adapter);
      java.util.Collections.addAll(C_Modus_Array,MODUS);
      C_Modus_Adapter.notifyDataSetChanged();
     
      //Setup ComboBox Verbindungsart
      C_Connection_Adapter=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,C_Connection_Array);
      C_Connection_Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      C_Connection.setAdapter(C_Connection_Adapter);
      java.util.Collections.addAll(C_Connection_Array,CONNECTION);
      C_Connection_Adapter.notifyDataSetChanged();
      
      //Setup Eventhandler  
      C_Timebase.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
      {
         @Override
         public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
         {
            C_Timebase_ItemSelected(position);
         }
         @Override
         public void onNothingSelected(AdapterView<?> parent) 
         {
            //Stub
         }       
      });
      
      C_Modus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
      {
         @Override
         public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
         {
            C_Modus_ItemSelected(position);
         }
         @Override
         public void onNothingSelected(AdapterView<?> parent) 
         {
            //Stub
         }       
      });
      
      // Any slider move, whether by the user or not, goes through S_Glaettung_Changed; the slider
      // value is the smoothing half-width used in ROHtoAMP.
      S_Glaettung.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
      {
         @Override
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
         {
            S_Glaettung_Changed();
         }
         @Override
         public void onStartTrackingTouch(SeekBar seekBar) 
         {
            //Stub
         }
         @Override
         public void onStopTrackingTouch(SeekBar seekBar) 
         {
            //Stub
         }   
      });
      
      R_ScaleGrp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() 
      {
         @Override
         public void onCheckedChanged(RadioGroup group, int checkedId) 
         {
            R_ScaleGrp_Changed(group,checkedId);
         }   
      });

      // Both storage permissions are needed for the working directory and the .kmz files; they are
      // requested separately with the same request code 1.
      if(ContextCompat.checkSelfPermission(this,android.Manifest.permission.READ_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED)
      {
         ActivityCompat.requestPermissions(MainActivity.this,new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},1);
      }
      if(ContextCompat.checkSelfPermission(this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED)
      {
         ActivityCompat.requestPermissions(MainActivity.this,new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
      }
      // Display_Generate sizes its bitmap from the ImageView's measured size, which is zero before
      // layout, so the first drawing is posted with a delay instead of being done in onCreate.
      App_Init_Handler.postDelayed(App_Init,100);
   }
   
   /**
    * Puts the UI in the disconnected state, makes sure the working directory exists and draws a
    * flat 0 A line, so the graph is never empty.
    */
   Runnable App_Init=new Runnable()
   {
      @Override
      public void run()
      {
         C_Connection.setEnabled(true);//Erst verbinden
         B_Connect.setText(CONNECT);
         B_Connect.setEnabled(true);
         connected=ConNONE;
         // Stops a file replay loop in case one is still queued.
         TimerFileStream.removeCallbacks(TimerFileStreamTick);
         C_Modus.setEnabled(false);
         C_Timebase.setEnabled(false);
         // 100/1000 gives 0.1 s, matching the first timebase entry.
         messzeit=Double.parseDouble(ZEITBASIS[0])/1000;
         AktAvgI=0;
         File protdir=new File(Environment.getExternalStorageDirectory(),WORKINGDIR);
         // success stays true when the directory already exists; only a failed mkdirs shows the
         // toast.
         Boolean success=true;
         if(!protdir.exists())
         {
            success=protdir.mkdirs();
         }
         if(!success)
         {
            Toast.makeText(getApplicationContext(),"Arbeitsverzeichnis konnte nicht erstellt werden",Toast.LENGTH_SHORT).show();
         }
        
         MWStg=MWSTG0;
         MWOff=MWOFF0;
         // round(0.1/1.25*1000) = 80 samples.
         int AnzWerte=(int)(Math.round(messzeit/SamplePeriod*1000));
         AktRohWerte.clear();
         for(int x=0;x<AnzWerte;x++)
         {
            // round(12.8/0.025) = 512, the raw count that converts back to exactly 0 A with the
            // mode-0 calibration.
            AktRohWerte.add((int)Math.round((-MWOff)/MWStg)); //Auf 0 veschieben
         }

         // The X span in seconds is samples*1.25 ms, here 80*1.25/1000 = 0.1 s.
         Display_StandardMake(AktRohWerte,1.0*AktRohWerte.size()*SamplePeriod/1000);
      }
   };
      
   /**
    * Runs on the main thread: shows the next file window, then queues itself again.
    */
   Runnable TimerFileStreamTick=new Runnable()
   {
      @Override
      public void run()
      {
         onFileReceive();
         // It reposts itself every 500 ms; only removeCallbacks in Disconnect or App_Init ends the
         // loop.
         TimerFileStream.postDelayed(this, 500);
      }
   };
   
   /**
    * Registered in keUARTGetManager. A detach stops the USB listener loop and closes the device;
    * connected and the button label are left as they are.
    */
   BroadcastReceiver keUSBReceiver=new BroadcastReceiver() 
   {
      @Override
      public void onReceive(Context context,Intent intent) 
      {
         String action=intent.getAction();
         if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
         {
            //Stub
         }
         else if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
         {
            keUARTListening=false;
            if(keUARTDevice!=null)
            {
               keUARTDevice.close();
            }
         }
      }
   };

   // ***** Menu ********************************
   
   @Override
   public boolean onCreateOptionsMenu(Menu menu) // Blendet Menüeinträge ein
   {
      getMenuInflater().inflate(R.menu.main,menu);    
      // The menu items are kept so that SetViewsStatus and B_Connect_Click can grey out Load/Save
      // while a source is connected.
      M_Load=menu.findItem(R.id.M_Load);
      M_Save=menu.findItem(R.id.M_Save);
      M_Load.setEnabled(true);
      M_Save.setEnabled(true); 
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) //Switch Structure für das Menu
   {
      int id=item.getItemId();
      switch(id)
      {
         case R.id.M_Load: M_Load_Click(); break;
         case R.id.M_Save: M_Save_Click();  break;
      }      
      // After handling Load or Save, the item is still passed to the superclass.
      return super.onOptionsItemSelected(item);
   }

   @Override
   public void onDestroy() 
   {
      // Clearing both flags ends any listener thread; the file replay stops and the Bluetooth
      // socket and the USB device are closed. The Bluetooth adapter is switched off completely, not
      // just this connection.
      super.onDestroy();
      TimerFileStream.removeCallbacks(TimerFileStreamTick);
      keBTListening=false;
      if(keBTSocket!=null)
      {
         try
         {
            keBTSocket.close();
         }
         catch(IOException e)
         {
            e.printStackTrace();
         }
      }
      if(keBTAdapter!=null)
      {
         keBTAdapter.disable();
      }
      keUARTListening=false;
      if(keUARTDevice!=null)
      {
         keUARTDevice.close();
      }
      try
      {
         unregisterReceiver(keUSBReceiver);
      }
      catch(IllegalArgumentException e)
      {
         //Receiver wird erst beim UART-Verbinden registriert
      }
   } 
   
   // ******  File  *****************************

   public void M_Load_Click()
   {
      // A .kmz file is read as: one ignored header line, MWStg, MWOff, then one raw integer per
      // line until the end. The loaded calibration and samples replace the current ones.
      KEFileDialog FileOpenDialog=new KEFileDialog(this,"FileOpen", 
             new KEFileDialog.KEFileDialogInterface()
             {
                @Override
                public void onOKClick(String chosenFile) 
                {
                   try
                   {
                      BufferedReader reader=new BufferedReader(new FileReader(chosenFile));
                      String line=reader.readLine(); //Überspringe Header
                      line=reader.readLine();
                      // Commas become dots so that values written with a decimal comma still
                      // parse.
                      line=line.replace(',','.');
                      MWStg=Double.parseDouble(line);
                      line=reader.readLine();
                      line=line.replace(',','.');
                      MWOff=Double.parseDouble(line);
                      // The old samples are dropped before reading, so after a read error the
                      // redraw below shows only what was read up to that point.
                      AktRohWerte.clear();
                      line=reader.readLine();
                      while(line!=null)
                      {
                         AktRohWerte.add(Integer.parseInt(line));
                         line=reader.readLine();
                      }
                      reader.close();
                   }
                   catch(IOException e)
                   {
                      e.printStackTrace();
                      Toast.makeText(MainActivity.this, "Fehler beim Lesen"+chosenFile, Toast.LENGTH_LONG).show();
                   }
                   // Redraws even after an error; e.g. 280 loaded samples give an X span of
                   // 280*1.25/1000 = 0.35 s.
                   Display_StandardMake(AktRohWerte,1.0*AktRohWerte.size()*SamplePeriod/1000);
                }
             
                @Override
                public void onCancelClick()
                {
                   //Stub
                }
             });

      // The dialog opens in the working directory and lists only .kmz files.
      FileOpenDialog.StartDirectory=Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+WORKINGDIR;
      FileOpenDialog.DefaultFilename="";
      FileOpenDialog.FileExtFilter=".kmz";
      FileOpenDialog.Generate();
   }
   
   public void M_Save_Click()
   {
      // Writes the same layout that M_Load_Click and the file branch of Connect read: header line,
      // MWStg, MWOff, then each raw sample of the current window.
      KEFileDialog FileSaveDialog=new KEFileDialog(this,"FileSave", 
             new KEFileDialog.KEFileDialogInterface()
             {
                @Override
                public void onOKClick(String chosenFile) 
                {
                   try
                   {
                      File writefile=new File(chosenFile);
                      // false means an existing file is overwritten, not appended to.
                      FileOutputStream filestream=new FileOutputStream(writefile,false);
                      PrintStream printstream=new PrintStream(filestream);

                      printstream.print("1.0:KMZ - Messzangen-File\n");
                      // Double.toString always uses a dot, which the readers accept alongside
                      // commas.
                      printstream.print(MWStg+"\n");
                      printstream.print(MWOff+"\n");
                      for(int n=0;n<AktRohWerte.size();n++)
                      {
                         printstream.print(AktRohWerte.get(n)+"\n");
                      }  
                      filestream.close();
                      Toast.makeText(getApplicationContext(),"File erstellt",Toast.LENGTH_SHORT).show();
                   }
                   catch(IOException e)
                   {
                      e.printStackTrace();
                      Toast.makeText(MainActivity.this, "Fehler beim Schreiben"+chosenFile, Toast.LENGTH_LONG).show();
                   }
                }
                
                @Override
                public void onCancelClick()
                {
                   //Stub
                }
             });

      FileSaveDialog.StartDirectory=Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+WORKINGDIR;
      // Pre-fills the name field with only the extension.
      FileSaveDialog.DefaultFilename=".kmz";
      FileSaveDialog.FileExtFilter=".kmz";
      FileSaveDialog.Generate();
   }
   
   // ****** ComboBox Eventhandler ***************************

   public void C_Timebase_ItemSelected(int position)
   {
      int time;
      // The spinner text is the window length in milliseconds.
      time=Integer.valueOf(C_Timebase.getItemAtPosition(position).toString());
      messzeit=time/1000.0;
      // Also resizes the packets the listener threads wait for: 350 ms gives round(350/1.25)*2+1 =
      // 561 bytes, 700 ms gives 1121.
      RXbufsize=(int)Math.round(time/SamplePeriod)*2+1;
   }
        
   public void C_Modus_ItemSelected(int position)
   {
      byte mwpos;
      mwpos=(byte)position;
      // The range bits go to the device only while a hardware link is up; the local calibration
      // below is switched in every state.
      if((connected==ConUART) || (connected==ConBT))
      {
         SetPICChannel(mwpos);
      }
      if(mwpos==0)
      {
         MWStg=MWSTG0; MWOff=MWOFF0;
      }
      else if(mwpos==1)
      {
         MWStg=MWSTG1; MWOff=MWOFF1;
      }
      else if(mwpos==2)
      {
         MWStg=MWSTG2; MWOff=MWOFF2;
      }  
      else
      {
         // Position 3, and any other position, selects the widest range.
         MWStg=MWSTG3; MWOff=MWOFF3;
      }
   }
   
   // ****** Button Eventhandler ******************************
   
   public void B_Connect_Click(View view)
   {
      // The label decides the action: Connect opens the chosen source, Stop closes it.
      if(B_Connect.getText()==CONNECT)
      {
         Connect();
         // For the file source Connect only opens a dialog and returns with connected still 0; the
         // dialog's OK callback calls SetViewsStatus itself.
         if(connected>ConNONE)
         {
            SetViewsStatus(); //An Connect-Status angepasst
         }
      }
      else
      {
         Disconnect();
         // A failed Bluetooth close leaves connected unchanged, so the UI stays in the Stop state.
         if(connected==ConNONE)
         {
            M_Load.setEnabled(true);
            M_Save.setEnabled(true);
            B_Connect.setText(CONNECT);
            C_Connection.setEnabled(true);
            C_Modus.setEnabled(false);
            C_Timebase.setEnabled(false);
         }
      }
   }

   public void B_0Set_Click(View view)
   {
      // Moves the offset so that the current mean reads as 0 A, e.g. MWOff -12.8 with AktAvgI 0.3
      // becomes -13.1. It takes effect at the next conversion.
      MWOff=MWOff-AktAvgI;
   }
   
   // **** Grafics ********************************************
   
   public void S_Glaettung_Changed()
   {
      // While a source is running, the next packet or file tick picks up the new smoothing, so
      // only the stored window is redrawn here.
      if(connected==ConNONE)
      {
         Display_StandardMake(AktRohWerte,1.0*AktRohWerte.size()*SamplePeriod/1000);
      }
   }

   /**
    * Switches between auto and fixed Y scaling; like the slider, it redraws immediately only when
    * nothing is connected.
    */
   private void R_ScaleGrp_Changed(RadioGroup group,int checkedId)
   {
      if(connected==ConNONE)
      {
         Display_StandardMake(AktRohWerte,1.0*AktRohWerte.size()*SamplePeriod/1000);
      }
   }

   private void onFileReceive()
   {
      // Same sample count as one hardware packet window, e.g. 0.1 s gives 80.
      int Anzlen=(int)Math.round(messzeit/SamplePeriod*1000);
      AktRohWerte.clear();
      for(int n=0;n<Anzlen;n++)
      {
         // Wraps around: with 200 file samples and fspointer at 180, an 80-sample window takes
         // 180..199 then 0..59 and leaves fspointer at 60.
         AktRohWerte.add(fstream.get(fspointer));
         fspointer++;
         if(fspointer==fstream.size())
         {
            fspointer=0;
         }
      }
      // The X span is messzeit, not derived from the count as it is for a loaded file.
      Display_StandardMake(AktRohWerte,messzeit);
   }

   public void onRXReceive(byte[] RXpacket)
   {
      // An N-byte packet holds (N-1)/2 samples, e.g. 161 bytes give 80; the spare byte allows
      // realignment.
      int anzwerte=(RXpacket.length-1)/2;
      // High bytes have bit 7 set and low bytes have it clear. If the first byte is a high byte,
      // decoding starts at 0; otherwise that byte is skipped and decoding starts at 1.
      int add=RXpacket[0]<0?0:1;  //0 oder 1

      AktRohWerte.clear();
      for(int n=0;n<anzwerte;n++)
      {
         // Java bytes are signed, so adding 256 restores the 0..255 value.
         int highbyte=RXpacket[n*2+add];
         if(highbyte<0)
         {
            highbyte+=256;
         }
         int lowbyte=RXpacket[n*2+add+1];
         if(lowbyte<0)
         {
            lowbyte+=256;
         }
         // A pair with the wrong bit-7 pattern is marked with raw 255*256+255 = 65535 instead of
         // being dropped, so the sample count stays fixed.
         if((highbyte<128) || (lowbyte>=128)) //Fehler
         {
            lowbyte=255;
            highbyte=255;
         }
         else
         {
            // After the flag bit is removed, bit 0 of the high byte carries bit 7 of the sample's
            // low byte. Example: high 131, low 5 gives 3, which is odd, so low becomes 133 and
            // high becomes 1, raw 1*256+133 = 389. The largest value, high 135 with low 127, gives
            // 1023.
            highbyte-=128;
            if((highbyte & 1)==0)
            {
               highbyte=highbyte/2;
            }
            else
            {
               lowbyte+=128;
               highbyte=(highbyte-1)/2;
            }
         }
         AktRohWerte.add(highbyte*256+lowbyte);
      }
      // Runs on the main thread, posted by the listener threads.
      Display_StandardMake(AktRohWerte,messzeit);
   }

   // ****** Connect/Disconnect/Status *******************************

   public void SetViewsStatus() 
   {
      // Connected layout: file menu off, button shows Stop, source locked, range and timebase
      // unlocked.
      M_Load.setEnabled(false);
      M_Save.setEnabled(false);
      B_Connect.setText(STOP);
      C_Connection.setEnabled(false);
      C_Modus.setEnabled(true);
      C_Timebase.setEnabled(true);
   }
   
   private void Connect()
   {
      // The spinner position picks the source, in the order of CONNECTION.
      if(C_Connection.getSelectedItemId()==0)
      {
         KEFileDialog FileOpenDialog=new KEFileDialog(this,"FileOpen", 
                new KEFileDialog.KEFileDialogInterface()
                {
                   @Override
                   public void onOKClick(String chosenFile) 
                   {
                      try
                      {
                         // Same parsing as M_Load_Click, but the samples go into fstream for
                         // replay instead of being shown at once.
                         BufferedReader reader=new BufferedReader(new FileReader(chosenFile));
                         String line=reader.readLine(); //Überspringe Header
                         line=reader.readLine();
                         line=line.replace(',','.');
                         MWStg=Double.parseDouble(line);
                         line=reader.readLine();
                         line=line.replace(',','.');
                         MWOff=Double.parseDouble(line);
                         fstream.clear();
                         line=reader.readLine();
                         while(line!=null)
                         {
                            fstream.add(Integer.parseInt(line));
                            line=reader.readLine();
                         }
                         reader.close();
                         fspointer=0;
                         // The connected state is set only after a successful read; cancelling the
                         // dialog leaves everything disconnected.
                         connected=ConFILE;
                         SetViewsStatus();
                         // A delay of 0 shows the first window at the next main-loop pass, after
                         // which the tick repeats every 500 ms.
                         TimerFileStream.postDelayed(TimerFileStreamTick,0);
                      }
                      catch(IOException e)
                      {
                         e.printStackTrace();
                         Toast.makeText(MainActivity.this,"Fehler beim Lesen"+chosenFile,Toast.LENGTH_LONG).show();
                      }    
                   }
                
                   @Override
                   public void onCancelClick()
                   {
                      //Stub
                   }
                });

         FileOpenDialog.StartDirectory=Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+WORKINGDIR;
         FileOpenDialog.DefaultFilename="";
         FileOpenDialog.FileExtFilter=".kmz";
         FileOpenDialog.Generate();
      }    
      else if(C_Connection.getSelectedItemId()==1)
      {
         // messzeit is in seconds here, so *1000 is needed; 0.1 s gives 80*2+1 = 161 bytes.
         RXbufsize=(int)Math.round(messzeit/SamplePeriod*1000)*2+1;
         keUARTManager=keUARTGetManager();
         keUARTDevice=keUARTopenDevice(keUARTManager);
         // If no device opens, connected stays ConNONE and B_Connect_Click leaves the UI
         // unchanged.
         if(keUARTDevice!=null)
         {
            keUARTsetupDevice(keUARTDevice);
            keUARTStartListening();
            connected=ConUART;
         }
      }
      else  //Default Bluetooth
      {
         RXbufsize=(int)Math.round(messzeit/SamplePeriod*1000)*2+1;
         // Each helper returns null on failure and passes a null input through as null, so only a
         // non-null socket at the end marks success.
         keBTAdapter=keBTGetAdapter();
         keBTDevice=keBTGetDevice(keBTAdapter,keBTNAME);
         keBTSocket=keBTConnectToSocket(keBTDevice);
         if(keBTSocket!=null)
         {
            keBTOutputStream=keBTGetOutputStream(keBTSocket);
            keBTInputStream=keBTGetInputStream(keBTSocket);
            // The listener starts before connected is set, but both happen on the main thread, so
            // packets are handled only after this method returns.
            keBTStartListening();
            connected=ConBT;
         }
      }   
   }
   
   private void Disconnect()
   {
      // The source spinner is locked while connected, so this branch matches the one Connect used.
      if(C_Connection.getSelectedItemId()==0)
      {
         TimerFileStream.removeCallbacks(TimerFileStreamTick);
         connected=ConNONE;
      }
      else if(C_Connection.getSelectedItemId()==1)
      {
         // Ends the listener loop, then closes the device.
         keUARTListening=false;
         if(keUARTDevice!=null)
         {
            keUARTDevice.close();
         }
         connected=ConNONE;
      }
      else
      {
         try
         { 
            // The flag is cleared before the close so that the listener loop ends instead of
            // reporting the closed stream as an error.
            keBTListening=false;
            keBTSocket.close();
            connected=ConNONE;
         }
         catch(IOException e)
         {
            Toast.makeText(getApplicationContext(),"Fehler bei der Trennung",Toast.LENGTH_SHORT).show();
         }
      }
   }

   // ****** Hardware Funktionen **************************

   private void SetPICChannel(byte mwpos) //Sendet die Messbereichs-Bits an den PIC
   {
      // The range position becomes two bits: 1 sets 32, 2 sets 16, 3 sets both (48), and 0 sends
      // 0.
      byte cmd=0;
      if((mwpos==1) || (mwpos==3))
      {
         cmd+=32;
      }
      if((mwpos==2) || (mwpos==3))
      {
         cmd+=16;
      }
      if(connected==ConBT)
      {
         keBTwriteByte(cmd);
      }
      if(connected==ConUART)
      {
         keUARTwriteByte(cmd);
      }
      // Runs on the main thread. After a 5 ms pause the input buffer is emptied, so bytes buffered
      // before the switch are not drawn with the new calibration.
      try 
      {
         Thread.sleep(5);
      } 
      catch (InterruptedException e) 
      {
         e.printStackTrace();
      }
      if(connected==ConBT)
      {
         keBTflushReadBuffer();
      }
      if(connected==ConUART)
      {
         keUARTflushReadBuffer();
      }
   }

   // ****** VektorGrafik *********************************

   private double[] ROHtoAMP(List<Integer> ADC)
   {
      // Converts each raw count to amperes. A slider value k > 0 replaces each sample with the
      // mean of the 2k+1 samples centred on it, extending past either end by straight-line
      // extrapolation. It also sets AktAvgI and the average label.
      double[] AMP=new double[ADC.size()];
      double AMPSum=0;

      for(int n=0;n<ADC.size();n++)
      {
         if(S_Glaettung.getProgress()==0)
         {
            AMP[n]=ADC.get(n)*MWStg+MWOff;
         }
         else
         {
            int GlatSum=0;
            // Leading edge. Example: k = 2, n = 0, x0 = 10, x1 = 12 gives a difference of 2,
            // invented values 8 and 6, and the sum 8+6+x0+x1+x2.
            if(n<S_Glaettung.getProgress())             // x(-1)=x(0)+(x(0)-x(1))=2*x(0)-x(1);
            {                                           // x(-2)=x(-1)+(x(-1)-x(0))=2*x(-1)-x(0);=3*x(0)-2*x(1);
               int ADCDiff=ADC.get(1)-ADC.get(0);       // x(-3)=x(-2)+(x(-2)-x(-1))=2*x(-2)-x(-1);=5*x(0)-4*x(1);
               int ADCFiktWert=ADC.get(0);              // x(-4)=x(-3)+(x(-3)-x(-2))=2*x(-3)-x(-2);
               for(int x=n-S_Glaettung.getProgress();x<0;x++)
               {
                  ADCFiktWert=ADCFiktWert-ADCDiff;
                  GlatSum+=ADCFiktWert;
               }        
               // The real part of the window runs from index 0 to n+k.
               for(int x=0;x<=n+S_Glaettung.getProgress();x++)
               {
                  GlatSum+=ADC.get(x);
               }
            }
            else if(n<ADC.size()-S_Glaettung.getProgress())
            {
               // Interior: all 2k+1 samples exist.
               for(int x=n-S_Glaettung.getProgress();x<=n+S_Glaettung.getProgress();x++)
               {
                  GlatSum+=ADC.get(x);
               }
            }
            else    // ADC.size-1 = Maximale Array-Anzahl, also 0 bis ADC.size-1
            {       // Der letzte Wert ist ADC.size-1
               // Trailing edge, mirroring the leading one. Example: with 80 samples, k = 2 and n =
               // 79, indices 77..79 are real and x80 = x79+d and x81 = x79+2d are invented from
               // the last difference d.
               for(int x=n-S_Glaettung.getProgress();x<ADC.size();x++)
               {
                  GlatSum+=ADC.get(x);
               }

               int ADCDiff=ADC.get(ADC.size()-1)-ADC.get(ADC.size()-2);
               int ADCFiktWert=ADC.get(ADC.size()-1);
               for(int x=ADC.size();x<=n+S_Glaettung.getProgress();x++)
               {
                  ADCFiktWert=ADCFiktWert+ADCDiff;
                  GlatSum+=ADCFiktWert;
               }
            }
            // Every branch sums exactly 2k+1 values, so dividing by 2k+1 gives the window mean.
            AMP[n]=GlatSum/(S_Glaettung.getProgress()*2+1.0)*MWStg+MWOff;
         }
         AMPSum=AMPSum+AMP[n];
      }
      // The mean is taken over the converted, and possibly smoothed, values.
      AktAvgI=AMPSum/AMP.length;
      T_Iavg.setText(String.format(IAVG+"%.2f",AktAvgI));

      return(AMP);
   }
   
   /**
    * Converts the window, picks the Y range, draws the grid and then the curve on top. Xmax is the
    * time span in seconds.
    */
   private void Display_StandardMake(List<Integer> Rohwerte,double Xmax)
   {
      double[] AMP=ROHtoAMP(Rohwerte);
      double AMPmin,AMPmax;

      // Auto scaling fits the Y axis to the smallest and largest currents in this window.
      if(R_ScaleGrp.getCheckedRadioButtonId()==R.id.R_ScaleAuto)
      {
         //Y-Scaling nach wellenform
         AMPmax=AMP[0];
         AMPmin=AMP[0];
         for(int x=1;x<AMP.length;x++)
         {
            if(AMP[x]>AMPmax)
            {
               AMPmax=AMP[x];
            }
            if(AMP[x]<AMPmin)
            {
               AMPmin=AMP[x];
            }
         }
      }
      else
      {
         //Y-Scaling fest
         AMPmin=MWOff;
         // Fixed scaling spans raw 0..1023 of the current calibration; for mode 0 that is -12.8 A
         // to 12.775 A.
         AMPmax=(256f*4f-1f)*MWStg+MWOff;  //Standardbereich des ADC
      }
      // full = true draws grid lines across the whole plot instead of short ticks at the edges.
      Display_Generate(0,Xmax,AMPmin,AMPmax,true);
      Display_AddCurve(AMP);
   }

   /**
    * Creates a new bitmap 200 px lower and 400 px narrower than the view, fills it, computes the
    * pixel scale for both axes, draws the grid, sets all six axis labels and installs the bitmap.
    */
   private void Display_Generate(double Xmin,double Xmax,double Ymin,double Ymax,boolean full)
   {
      double SkYDiff,SkXDiff,SkDiffMin,SkDiffMax;
      int SkPix;
      double SkVal;
      final int backcolor=0xFF008000,scalecolor=0xFFA9A9A9;

      Paint scalepaint=new Paint();
      int biHeight=I_Anzeige.getHeight()-200;
      int biWidth=I_Anzeige.getWidth()-400;
      Bitmap bi=Bitmap.createBitmap(biWidth,biHeight,Bitmap.Config.ARGB_8888);
      Canvas canvas=new Canvas(bi);
      scalepaint.setColor(scalecolor);
      scalepaint.setStrokeWidth(3);

      //Y-Achse Berechnung
      double YRange;
      // A flat waveform in auto mode gives Ymax == Ymin; a range of 1 avoids dividing by zero.
      if(Ymax==Ymin)
      {
         YRange=1;
      }
      else
      {
         YRange=Ymax-Ymin;
      }
      // Example: a 612 px high bitmap with a range of 25.575 gives (612-12)/25.575 ≈ 23.46 px per
      // ampere.
      PixProYVal=(biHeight-RANDO-RANDU)/YRange;
      // Ymax maps to the top margin, so the 0 A row lies Ymax*PixProYVal below it:
      // round(23.46*12.775)+6 = 306.
      Ynull=(int)Math.round(PixProYVal*Ymax)+RANDO;

      //Y-Achse minimale skalenabstand
      SkDiffMin=SKYABSTMIN/PixProYVal;
      SkDiffMax=SkDiffMin*2;
      // The step is the smallest power of ten at least as large as the minimum spacing, then
      // reduced to 5 or 2 times the next lower power while it exceeds twice the minimum. Example:
      // 70/23.46 ≈ 2.98 A gives 10, then 5, which is within 5.97, so 5 A/div.
      SkYDiff=Math.pow(10,Math.ceil(Math.log10(SkDiffMin)));
      if(SkYDiff>SkDiffMax)
      {
         SkYDiff=SkYDiff/2;
      }
      if(SkYDiff>SkDiffMax)
      {
         SkYDiff=SkYDiff/2.5;
      }

      //X-Achse Berechnung
      double XRange;
      if(Xmax==Xmin)
      {
         XRange=1;
      }
      else
      {
         XRange=Xmax-Xmin;
      }
      // Example: a 680 px wide bitmap and 0.1 s give 6780 px per second. 150 px is then 0.0221 s,
      // and the rule above goes 0.1, 0.05, 0.02 to 0.02 s/div.
      double PixProXVal=(biWidth-RANDR-RANDL)/XRange;

      //X-Achse minimale skalenabstand
      SkDiffMin=SKXABSTMIN/PixProXVal;
      SkDiffMax=SkDiffMin*2;
      SkXDiff=Math.pow(10,Math.ceil(Math.log10(SkDiffMin)));
      if(SkXDiff>SkDiffMax)
      {
         SkXDiff=SkXDiff/2;
      }
      if(SkXDiff>SkDiffMax)
      {
         SkXDiff=SkXDiff/2.5;
      }

      //Zeichnen Y-Achse
      canvas.drawColor(backcolor);
      // The top grid line is the largest step multiple not above Ymax, e.g. floor(12.775/5)*5 =
      // 10.
      SkVal=(Math.floor(Ymax/SkYDiff)*SkYDiff);
      SkPix=Ynull-(int)(PixProYVal*SkVal);

      L_YTop.setText(ScaleLabel(SkVal,SkYDiff));
      L_YCnt.setText("Strom:\n"+ScaleLabel(SkYDiff,SkYDiff)+"A/DIV");

      if(!full)
      {
         canvas.drawLine(RANDL,0,RANDL,biHeight,scalepaint);
      }
      // Walks down one step per line while inside the bottom margin. With the example values, 10,
      // 5, 0, -5 and -10 are drawn; -15 would fall at row 658, past 606.
      while(SkPix<=biHeight-RANDU)
      {
         if(!full)
         {
            canvas.drawLine(0,SkPix,RANDL,SkPix,scalepaint);
         }
         else
         {
            canvas.drawLine(0,SkPix,biWidth,SkPix,scalepaint);
         }
         SkVal=SkVal-SkYDiff;
         SkPix=Ynull-(int)(PixProYVal*SkVal);
      }
      // The loop stops one step past the last line it drew, so the step is added back for the
      // bottom label.
      L_YBot.setText(ScaleLabel(SkVal+SkYDiff,SkYDiff));

      //Zeichnen X-Achse
      SkVal=(Math.floor(Xmin/SkXDiff)*SkXDiff);
      // Display_StandardMake always passes Xmin = 0, so the first vertical line sits on the left
      // margin.
      SkPix=(int)(SkVal*PixProXVal)+RANDL;

      L_XLft.setText(ScaleLabel(SkVal,SkXDiff));
      L_XCnt.setText("Zeit: "+ScaleLabel(SkXDiff,SkXDiff)+"s/DIV");

      if(!full)
      {
         canvas.drawLine(0,biHeight-RANDU,biWidth,biHeight-RANDU,scalepaint);
      }
      while(SkPix<=biWidth-RANDR)
      {
         if(!full)
         {
            canvas.drawLine(SkPix,biHeight,SkPix,biHeight-RANDU,scalepaint);
         }
         else
         {
            canvas.drawLine(SkPix,biHeight,SkPix,0,scalepaint);
         }
         SkVal=SkVal+SkXDiff;
         SkPix=(int)(SkVal*PixProXVal)+RANDL;
      }
      // Subtracting the step gives the last line drawn, which becomes the right label.
      L_XRgt.setText(ScaleLabel(SkVal-SkXDiff,SkXDiff));
      I_Anzeige.setImageBitmap(bi);
   }

   /**
    * Draws the waveform as a polyline on the bitmap that Display_Generate just installed, using
    * its Ynull and PixProYVal.
    */
   private void Display_AddCurve(double[] YVal)
   {
      int oldx,oldy,newx,newy;
      Paint penline=new Paint();
      penline.setColor(0xFFADFF2F);
      penline.setStrokeWidth(3);

      // setImageBitmap wraps the bitmap in a BitmapDrawable, and createBitmap gives a mutable
      // bitmap, so it can be drawn on here.
      Bitmap bi=((BitmapDrawable)I_Anzeige.getDrawable()).getBitmap();
      Canvas canvas=new Canvas(bi);

      oldx=RANDL;
      // Subtracting from Ynull puts positive currents above the 0 A row.
      oldy=Ynull-(int)(YVal[0]*PixProYVal);

      for(int n=1;n<YVal.length;n++)   //Alle Messwerte zeichnen
      {
         // Samples are spread evenly as n/length of the inner width, so the last one lands just
         // short of the right edge: 79/80 of 678 px gives x = 671 for 80 samples.
         newx=((int)Math.round(1.0*n/YVal.length*(bi.getWidth()-RANDL-RANDR)))+RANDL;
         newy=Ynull-(int)(YVal[n]*PixProYVal);
         canvas.drawLine(oldx,oldy,newx,newy,penline);
         oldx=newx;
         oldy=newy;
      }
      I_Anzeige.setImageBitmap(bi);
   }

   /**
    * Formats an axis value with an SI prefix chosen by its magnitude and enough decimals to show
    * the step res. Example: 0.02 with res 0.02 gives 20 and "m", with log10(0.05) rounded up to -1
    * and clamped to 0 decimals, so "20m". 0.35 with res 0.05 gives "0.35".
    */
   private String ScaleLabel(double val,double res)
   {
      String prefix,format;
      int anzdec=0;
      double newval=0;
      double absval=Math.abs(val);

      if(absval>=1e9)
      {
         newval=val/1e9;
         prefix="G";
         if(res>0)
         {
            anzdec=(int)Math.ceil(Math.log10(1e9/res));
         }
      }
      else if(absval>=1e6)
      {
         newval=val/1e6;
         prefix="M";
         if(res>0)
         {
            anzdec=(int)Math.ceil(Math.log10(1e6/res));
         }
      }
      else if(absval>=1e3)
      {
         newval=val/1e3;
         prefix="K";
         if(res>0)
         {
            anzdec=(int)Math.ceil(Math.log10(1e3/res));
         }
      }
      else if(absval>=1e-1)
      {
         // Values from 0.1 up to 1000 keep no prefix, so 0.5 shows as 0.5 rather than 500m.
         newval=val;
         prefix="";
         if(res>0)
         {
            anzdec=(int)Math.ceil(Math.log10(1/res));
         }
      }
      else if(absval>=1e-4)
      {
         newval=val*1000;
         prefix="m";
         if(res>0)
         {
            anzdec=(int)Math.ceil(Math.log10(1e-3/res));
         }
      }
      else if(absval>=1e-7)
      {
         newval=val*1e6;
         prefix="u";
         if(res>0)
         {
            anzdec=(int)Math.ceil(Math.log10(1e-6/res));
         }
      }
      else if(absval>=1e-10)
      {
         newval=val*1e9;
         prefix="n";
         if(res>0)
         {
            anzdec=(int)Math.ceil(Math.log10(1e-9/res));
         }
      }
      else
      {
         // Magnitudes below 1e-10, including exactly 0, print with no prefix and no decimals, e.g.
         // the left time label "0".
         newval=val;
         prefix="";
         anzdec=0;
      }
      if(anzdec<0)
      {
         anzdec=0;
      }
      // The decimal separator follows the default locale, since no Locale is passed.
      format="%."+Integer.toString(anzdec)+"f";
      return(String.format(format,newval)+prefix);
   }

   // ****** Bluetooth Funktionen ***************************

   private BluetoothAdapter keBTGetAdapter()
   {
      // null means the device has no Bluetooth.
      BluetoothAdapter myBTAdapter=BluetoothAdapter.getDefaultAdapter();
      if(myBTAdapter==null)
      {
         Toast.makeText(this,"Kein Bluetooth vorhanden!",Toast.LENGTH_SHORT).show();
      }
      else
      {
         if(!myBTAdapter.isEnabled())
         {
            Intent enableBtIntent=new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The enable request runs asynchronously and the adapter is returned at once.
            // keBTGetDevice then finds it still disabled and returns null, so this Connect attempt
            // fails and must be repeated after enabling.
            startActivityForResult(enableBtIntent,1);
         }
      }
      return(myBTAdapter);
   }

   /**
    * Searches the bonded devices for an exact name match; if several share the name, the last one
    * iterated wins. Returns null when the adapter is missing or disabled or nothing matches.
    */
   private BluetoothDevice keBTGetDevice(BluetoothAdapter myBTAdapter, String DeviceName)
   {
      BluetoothDevice myBTDevice;
      String address=null;

      if(myBTAdapter!=null)
      {
         if(myBTAdapter.isEnabled())
         {
            Set <BluetoothDevice> pairedDevices=myBTAdapter.getBondedDevices();
            for(BluetoothDevice device:pairedDevices)
            {
               if(device.getName().equals(DeviceName))
               {
                  address=device.getAddress();
               }
            }
            if(address!=null)
            {
               myBTDevice=myBTAdapter.getRemoteDevice(address);
            }
            else
            {
               Toast.makeText(getApplicationContext(),"Kein "+DeviceName+" gepaired",Toast.LENGTH_SHORT).show();
               myBTDevice=null;
            }
         }
         else
         {
            myBTDevice=null;
         }
      }
      else
      {
         myBTDevice=null;
      }
      return(myBTDevice);
   }

   /**
    * Opens an RFCOMM socket to the device's serial-port service. connect() blocks the calling
    * thread, here the main thread, until the link is up or fails. Every failure shows a toast and
    * returns null.
    */
   private BluetoothSocket keBTConnectToSocket(BluetoothDevice myBTDevice)
   {
      BluetoothSocket myBTSocket;
      UUID BTMODULEUUID=UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); //"Well known SerialPortServiceID"

      if(myBTDevice!=null)
      {
         try
         {
            myBTSocket=myBTDevice.createRfcommSocketToServiceRecord(BTMODULEUUID);
         }
         catch(IOException e)
         {
            myBTSocket=null;
            Toast.makeText(getApplicationContext(),"Fehler bei der Socket-Creation",Toast.LENGTH_SHORT).show();
            return(myBTSocket);
         }
         try
         {
            myBTSocket.connect();
         }
         catch(IOException e)
         {
            try
            {
               myBTSocket.close();
               myBTSocket=null;
               Toast.makeText(getApplicationContext(),"Fehler bei der Socket-Connection",Toast.LENGTH_SHORT).show();
               return(myBTSocket);
            }
            catch(IOException e2)
            {
               myBTSocket=null;
               Toast.makeText(getApplicationContext(),"Fehler beim Schließen der Socke",Toast.LENGTH_SHORT).show();
               return(myBTSocket);
            }
         }
      }
      else
      {
         myBTSocket=null;
      }
      return(myBTSocket);
   }

   /**
    * Returns null for a null socket or when the stream cannot be obtained, after a toast.
    */
   private OutputStream keBTGetOutputStream(BluetoothSocket myBTSocket)
   {
      OutputStream outstr;
      if(myBTSocket!=null)
      {
         try
         {
            outstr=myBTSocket.getOutputStream();
         }
         catch(IOException e)
         {
            outstr=null;
            Toast.makeText(getApplicationContext(),"Fehler bei der Erzeugung des Outputstream",Toast.LENGTH_SHORT).show();
         }
      }
      else
      {
         outstr=null;
      }
      return(outstr);
   }

   /**
    * Same null rules as keBTGetOutputStream.
    */
   private InputStream keBTGetInputStream(BluetoothSocket myBTSocket)
   {
      InputStream instr;
      if(myBTSocket!=null)
      {
         try
         {
            instr=myBTSocket.getInputStream();
         }
         catch(IOException e)
         {
            instr=null;
            Toast.makeText(getApplicationContext(),"Fehler bei der Erzeugung des Inputstream",Toast.LENGTH_SHORT).show();
         }
      }
      else
      {
         instr=null;
      }
      return(instr);
   }

   /**
    * Starts a thread that polls the input stream and reads only once a whole packet of RXbufsize
    * bytes is buffered. Each packet is posted to the main thread for onRXReceive.
    */
   private void keBTStartListening()
   {
      // Created on the main thread, so posted packets are decoded and drawn there.
      final Handler handler=new Handler();
      keBTListening=true;   //Setzt Flag

      keBTListenThread=new Thread(new Runnable()
      {
         @Override
         public void run()
         {
            while(!Thread.currentThread().isInterrupted() && keBTListening)
            {
               try
               {
                  // keBTflushReadBuffer takes the same lock, so it never reads between the
                  // available() check and the read of a packet.
                  synchronized(keBTInputStream)
                  {
                     int bytesAvailable=keBTInputStream.available();
                     // RXbufsize is read on every pass, so a timebase change applies to the next
                     // packet.
                     if(bytesAvailable>=RXbufsize)
                     {
                        final byte[] RXpacket=new byte[RXbufsize];
                        keBTInputStream.read(RXpacket,0,RXbufsize);
                        handler.post(new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              onRXReceive(RXpacket);
                           }
                        });
                     }
                  }
               }
               catch(IOException ex)
               {
                  // Any read error ends the loop; connected is not changed here.
                  keBTListening=false;
               }
            }
         }
      });
      keBTListenThread.start();
   }

   private void keBTwriteByte(byte data)
   {
      try
      {
         // A single command byte, as built by SetPICChannel.
         keBTOutputStream.write(data);
      }
      catch(IOException e)
      {
         e.printStackTrace();
      }
   }

   /**
    * Reads and discards whatever is buffered at this moment.
    */
   public void keBTflushReadBuffer()
   {
      try
      {
         synchronized(keBTInputStream)
         {
            int bytesAvailable=keBTInputStream.available();
            if(bytesAvailable>0)
            {
               byte[] RXpacket=new byte[bytesAvailable];
               keBTInputStream.read(RXpacket,0,bytesAvailable);
            }
         }
      }
      catch(IOException e)
      {
         e.printStackTrace();
      }
   }

   // ****** UART Funktionen **********************************

   private D2xxManager keUARTGetManager()
   {
      // Gets the D2xx manager and registers the USB attach/detach receiver. Returns null if the
      // manager cannot be obtained.
      D2xxManager myUARTManager;
      try
      {
         myUARTManager=D2xxManager.getInstance(this);
      }
      catch(D2xxManager.D2xxException e)
      {
         Toast.makeText(this,"Manager konnte nicht erzeugt werden",Toast.LENGTH_SHORT).show();
         return(null);
      }

      IntentFilter filter=new IntentFilter();
      filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
      filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
      registerReceiver(keUSBReceiver,filter);

      return myUARTManager;
   }

   private FT_Device keUARTopenDevice(D2xxManager myUARTManager)
   {
      // The device list is rebuilt on each connect; with several devices attached, only index 0 is
      // opened. A null manager is passed through as null.
      if(myUARTManager==null)
      {
         return(null);
      }
      int devCount=myUARTManager.createDeviceInfoList(this);
      D2xxManager.FtDeviceInfoListNode[] deviceList=new D2xxManager.FtDeviceInfoListNode[devCount];
      myUARTManager.getDeviceInfoList(devCount,deviceList);

      if(devCount<=0)
      {
         Toast.makeText(this,"Kein Device gefunden",Toast.LENGTH_SHORT).show();
         return(null);
      }

      FT_Device myftDev=myUARTManager.openByIndex(this,0);
      return(myftDev);
   }

   private void keUARTsetupDevice(FT_Device myftDev)
   {
      // Configures the port only while no listener is running: BAUDRATE, 8 data bits, the given
      // flow-control setting, purged queues, and a restarted read task in the library.
      if(myftDev.isOpen()==false)
      {
         Toast.makeText(this,"Device ist nicht offen",Toast.LENGTH_SHORT).show();
      }
      else
      {
         if(keUARTListening==false)
         {
            myftDev.setBitMode((byte)0,(byte)0);
            myftDev.setBaudRate(BAUDRATE);
            myftDev.setDataCharacteristics((byte)8,(byte)0,(byte)0);
            myftDev.setFlowControl((short)0,(byte)0x0B,(byte)0x0D);
            myftDev.purge((byte)3);
            myftDev.restartInTask();
         }
      }
   }

   /**
    * Same pattern as keBTStartListening, but it polls the device's receive queue and locks on the
    * device object while checking and reading.
    */
   private void keUARTStartListening()
   {
      final Handler UARThandler=new Handler();
      keUARTListening=true;   //Setzt Flag

      keUARTListenThread=new Thread(new Runnable()
      {
         @Override
         public void run()
         {
            while(!Thread.currentThread().isInterrupted() && keUARTListening)
            {
               synchronized(keUARTDevice)
               {
                  int bytesAvailable=keUARTDevice.getQueueStatus();
                  // The packet size follows RXbufsize, so a changed timebase applies to the next
                  // packet.
                  if(bytesAvailable>=RXbufsize)
                  {
                     final byte[] RXpacket=new byte[RXbufsize];
                     keUARTDevice.read(RXpacket,RXbufsize);
                     UARThandler.post(new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           onRXReceive(RXpacket);
                        }
                     });
                  }
               }
            }
         }
      });
      keUARTListenThread.start();
   }

   private void keUARTwriteByte(byte data)
   {
      byte[] sendbyte=new byte[1];
      sendbyte[0]=data;
      // Sends the one command byte built by SetPICChannel.
      keUARTDevice.write(sendbyte,1);
   }

   public void keUARTflushReadBuffer()
   {
      // Discards the device's buffered input; keUARTsetupDevice passes 3 at setup.
      keUARTDevice.purge((byte)1);
   }
}

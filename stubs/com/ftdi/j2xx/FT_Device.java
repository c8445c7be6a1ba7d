/*
 * Stand-in for the FTDI D2xx device: a TCP socket to the peer named by D2xxManager. Line settings
 * are accepted and have no effect; data goes through the socket.
 */
package com.ftdi.j2xx;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public class FT_Device
{
   private final Socket socket;

   FT_Device(Socket socket)
   {
      this.socket=socket;
   }

   public boolean isOpen()
   {
      return !socket.isClosed();
   }

   public boolean setBitMode(byte mask,byte mode)
   {
      return isOpen();
   }

   public boolean setBaudRate(int baudRate)
   {
      return isOpen();
   }

   public boolean setDataCharacteristics(byte dataBits,byte stopBits,byte parity)
   {
      return isOpen();
   }

   public boolean setFlowControl(short flowControl,byte xon,byte xoff)
   {
      return isOpen();
   }

   /** Bit 1 drops the pending input; nothing is held back on the way out. */
   public boolean purge(byte flags)
   {
      if((flags & 1)!=0)
      {
         try
         {
            InputStream in=socket.getInputStream();
            in.skip(in.available());
         }
         catch(IOException e)
         {
            return false;
         }
      }
      return true;
   }

   public void restartInTask()
   {
   }

   public int getQueueStatus()
   {
      try
      {
         return socket.getInputStream().available();
      }
      catch(IOException e)
      {
         return 0;
      }
   }

   public int read(byte[] data,int length)
   {
      int done=0;
      try
      {
         InputStream in=socket.getInputStream();
         while(done<length)
         {
            int n=in.read(data,done,length-done);
            if(n<0)
            {
               break;
            }
            done+=n;
         }
      }
      catch(IOException e)
      {
         // a closed device returns what was read
      }
      return done;
   }

   public int write(byte[] data,int length)
   {
      try
      {
         socket.getOutputStream().write(data,0,length);
         socket.getOutputStream().flush();
         return length;
      }
      catch(IOException e)
      {
         return 0;
      }
   }

   public void close()
   {
      try
      {
         socket.close();
      }
      catch(IOException e)
      {
         // already closed
      }
   }
}

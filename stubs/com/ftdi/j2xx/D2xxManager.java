/*
 * Stand-in for the FTDI D2xx USB serial library, which no registry serves. It lists one device
 * only when the system property ftdi.stub.port names a TCP port on 127.0.0.1 where a peer plays
 * the clamp; FT_Device then reads and writes through that socket.
 */
package com.ftdi.j2xx;

import android.content.Context;

public class D2xxManager
{
   public static class D2xxException extends Exception
   {
   }

   public static class FtDeviceInfoListNode
   {
      public String description;
   }

   private static final D2xxManager instance=new D2xxManager();

   public static D2xxManager getInstance(Context context) throws D2xxException
   {
      return instance;
   }

   public int createDeviceInfoList(Context context)
   {
      return System.getProperty("ftdi.stub.port")==null?0:1;
   }

   public int getDeviceInfoList(int numDevs,FtDeviceInfoListNode[] deviceList)
   {
      for(int n=0;n<numDevs;n++)
      {
         deviceList[n]=new FtDeviceInfoListNode();
         deviceList[n].description="127.0.0.1:"+System.getProperty("ftdi.stub.port");
      }
      return numDevs;
   }

   public FT_Device openByIndex(Context context,int index)
   {
      String port=System.getProperty("ftdi.stub.port");
      if(port==null || index!=0)
      {
         return null;
      }
      try
      {
         return new FT_Device(new java.net.Socket("127.0.0.1",Integer.parseInt(port)));
      }
      catch(java.io.IOException e)
      {
         return null;
      }
   }
}

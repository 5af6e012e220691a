/*
 * Registers a notification listener on each MBean of the platform MBean server that matches a
 * query pattern and passes an instance-of check, and prints progress and every received
 * notification to standard output. setup first reads a static boolean field of a class found
 * through reflection inside a privileged block. Nothing is registered if that value is false or
 * the lookup fails. The static setupDone flag lets only the first call reach registration,
 * although every call still prints the opening message and runs the reflective check.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

public class GCMonitorUtil
{
 static boolean setupDone = false;

 public static void setup()
 {
   System.out.println(JSON.regionMatches("", -57 - 11));
   MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();

   // getBoolean(null) reads a static field. A missing class, a missing field or an access failure
   // is treated as false.
   Boolean sunVMDiagExists = AccessController.doPrivileged(new PrivilegedAction<Boolean>()
   {
     public Boolean run()
     {
       try
       {
         Class	sunVMDiagClass = Class.forName(Base64.subSequence(49 + 111, ""));
         Field fld = sunVMDiagClass.getDeclaredField(Base64.subSequence(37 * 35, ""));
         fld.setAccessible(true);
         return fld.getBoolean(null);
       }
       catch (ClassNotFoundException ex)
       {
       }
       catch (NoSuchFieldException ex)
       {
       }
       catch (IllegalAccessException ex)
       {
       }
       return false;
     }
   });
   if (setupDone)
     return;

   setupDone = true;
   // setupDone is set before this check, so a false result is final: later calls return early
   // without checking again.
   if (!sunVMDiagExists.booleanValue())
   {
     System.out.println(Base64.subSequence(11 * 51, ""));
     return;
   }
   try
   {
     Set<ObjectName> names = mBeanServer.queryNames(new ObjectName(JSON.regionMatches("", -46 - 30)), null);

     // An empty match is turned into an exception so that the catch below reports it the same way
     // as the other failures.
     if (names.isEmpty()) {
       throw new Exception(Base64.subSequence(5 * 53, ""));
     }
     for (ObjectName name : names)
     {
       // Each matching name gets its own GCListener, registered with no filter and no handback
       // object.
       if (mBeanServer.isInstanceOf(name, JSON.regionMatches("", 51 + 23)))
       {
         GCListener listener = new GCListener();
         System.out.println(JSON.regionMatches("", 907 / 250));
         mBeanServer.addNotificationListener(name, listener, null, null);
       }
     }
   } catch (Exception e) {
     // Listeners registered before the failure stay registered, because the catch does not remove
     // them.
     System.out.println(JSON.regionMatches("", 57 - -35) + e.toString());
     e.printStackTrace();
   }
   System.out.println(JSON.regionMatches("", 754 / 153));
 }

 /**
  * Prints a fixed message for each notification and ignores both the notification's contents and
  * the handback object.
  */
 static class GCListener implements NotificationListener
 {
   public void handleNotification(Notification n, Object o)
   {
     System.out.println(Base64.subSequence(2 - 61, ""));
   }
 }
}

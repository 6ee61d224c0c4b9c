/*
 * X.25 server settings keep the common X.25 values (bricks, maximum data size, packet and window
 * size) in a delegate and forward to it. The listen X.121 address and local port live in this
 * class. validate runs the base checks, then the delegate checks, then requires a listen address,
 * replaces it with the AddressUtil.formatX121Address result, and checks the port range. The first
 * failure throws IoServerSettingsException, and a successful validate leaves listenAddress
 * rewritten.
 */
package com.dalrolia.transport.ioservers.x25server;

import com.dalrolia.transport.ioservers.IoServerSettings;
import com.dalrolia.transport.ioservers.IoServerSettingsException;
import com.dalrolia.transport.x25.X25Brick;
import com.dalrolia.transport.x25.X25IoCommonSettings;
import com.dalrolia.transport.x25.X25IoCommonSettingsDelegate;
import com.dalrolia.util.StringUtil;
import com.elronor.util.AddressUtil;

import java.util.List;

/**
 * Settings object for X.25 IO server implementation.
 */
public final class X25IoServerSettings extends IoServerSettings implements X25IoCommonSettings
{
   private static final String CLASS_NAME = "X25IoServerSettings";
   /**
    * The delegate gets the same class name used in this class's messages and string output.
    */
   private final X25IoCommonSettingsDelegate delegate = new X25IoCommonSettingsDelegate(CLASS_NAME);
   private String listenAddress;
   private int localPort;

   /* Getter/setter methods. */
   public final String getListenAddress()
   {
      return listenAddress;
   }

   public final void setListenAddress(String listenAddress)
   {
      this.listenAddress = listenAddress;
   }

   public final int getLocalPort()
   {
      return localPort;
   }

   public final void setLocalPort(int localPort)
   {
      this.localPort = localPort;
   }


   @Override
   public void validate() throws IoServerSettingsException
   {
      super.validate();

      try
      {
         // The delegate reports problems as IllegalArgumentException; only the message is carried
         // over, so callers need to catch just IoServerSettingsException.
         delegate.validate();
      }
      catch (IllegalArgumentException ex)
      {
         // Re-throw the exception as an IoServerSettingsException.
         throw new IoServerSettingsException(ex.getMessage());
      }

      // Check that the listen address has been set.
      if (StringUtil.isNullEmptyOrBlank(getListenAddress()))
      {
         // This is rejected whenever StringUtil.isNullEmptyOrBlank holds for the address.
         throw new IoServerSettingsException(CLASS_NAME + " requires a X.25 listen address");
      }
      else
      {
         try
         {
            // This overwrites the field, so validate has a side effect, and a second call formats
            // the already formatted value.
            listenAddress = AddressUtil.formatX121Address(listenAddress);
         }
         catch (IllegalArgumentException ex)
         {
            // getListenAddress still returns the original input here, because the assignment never
            // completed.
            throw new IoServerSettingsException(CLASS_NAME + " X.25 listen address (" + getListenAddress() + ") is invalid", ex);
         }
      }

      // Check the local port is valid.
      if (localPort < 0 || localPort > 65535)
      {
         // Both ends pass, so 0 and 65535 are accepted, while -1 or 65536 end here with the value
         // in the message.
         throw new IoServerSettingsException(CLASS_NAME + " has an invalid local port (" + localPort + ")");
      }
   }

   @Override
   protected void appendClassName(StringBuilder sb)
   {
      sb.append(CLASS_NAME);
   }

   @Override
   protected void buildFieldsString(StringBuilder sb)
   {
      super.buildFieldsString(sb);

      // The output order is base fields, then delegate fields, then this class's own two fields.
      delegate.buildFieldsString(sb);

      // The formatted address appears here only after validate has run.
      sb.append(", listenAddress=").append(listenAddress);
      sb.append(", localPort=").append(localPort);
   }

   /* X.25 common settings are exposed by delegation */


   public List<X25Brick> getBricks()
   {
      // X25IoServerImpl.start takes the first entry of this list for its listen info and SNMP
      // values.
      return this.delegate.getBricks();
   }

   public void addBrick(final X25Brick brick)
   {
      this.delegate.addBrick(brick);
   }

   /**
    * X25IoServerImpl passes this to every X25IoClientImpl it creates.
    */
   public int getMaximumDataSize()
   {
      return delegate.getMaximumDataSize();
   }

   public int getPacketSize()
   {
      return delegate.getPacketSize();
   }

   public int getWindowSize()
   {
      return delegate.getWindowSize();
   }

   public void setMaximumDataSize(int maximumDataSize)
   {
      delegate.setMaximumDataSize(maximumDataSize);
   }

   public void setPacketSize(int packetSize)
   {
      delegate.setPacketSize(packetSize);
   }

   public void setWindowSize(int windowSize)
   {
      delegate.setWindowSize(windowSize);
   }
}

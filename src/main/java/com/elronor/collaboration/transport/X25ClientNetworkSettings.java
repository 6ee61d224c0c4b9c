/*
 * Holds the X.25 call settings of a client connection on top of the shared X.25 settings: the
 * remote NUA, protocol id, call user data and reverse-charging flag. The values are mapped
 * columns. copy() and copyInto() copy them field by field, and the Externalizable methods write
 * and read them in a fixed order. Each of these methods delegates to the superclass first, so the
 * superclass's fields come before these.
 */
package com.elronor.collaboration.transport;

import com.dalrolia.util.StringUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

/**
 * X.25 settings of a client connection: the remote NUA to call, the protocol id and call user
 * data sent with the call, and whether the call is reverse charged.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class X25ClientNetworkSettings
extends X25NetworkSettings
implements Externalizable
{
    @Column(name="CallUserData")
    private String callUserData;

    @Column(name="ProtocolId")
    private String protocolId;

    @Column(name="RemoteNUA")
    private String remoteNUA;

    @Column(name="ReverseCharging")
    private boolean reverseCharging;

    public final String getRemoteNUA()
    {
        return this.remoteNUA;
    }

    public final void setRemoteNUA(String remoteNUA)
    {
        this.remoteNUA = remoteNUA;
    }

    public final String getProtocolId()
    {
        return this.protocolId;
    }

    public final void setProtocolId(String protocolId)
    {
        this.protocolId = protocolId;
    }

    public final String getCallUserData()
    {
        return this.callUserData;
    }

    public final void setCallUserData(String callUserData)
    {
        this.callUserData = callUserData;
    }

    public final boolean isReverseCharging()
    {
        return this.reverseCharging;
    }

    public final void setReverseCharging(boolean reverseCharging)
    {
        this.reverseCharging = reverseCharging;
    }

    /**
     * Complete when the X.25 settings are and a remote NUA is set.
     */
    @Override
    public boolean isComplete() {
        // A remote NUA that is null, empty or only blank makes the settings incomplete even when
        // the superclass's check passes.
        return super.isComplete() && !StringUtil.isNullEmptyOrBlank(this.remoteNUA);
    }

    @Override
    public X25ClientNetworkSettings copy() {
        // A new instance is filled by copyInto(), so a field added to this class must also be
        // copied there or the copy will hold its default.
        X25ClientNetworkSettings theCopy = new X25ClientNetworkSettings();
        copyInto(theCopy);
        return theCopy;
    }

    @Override
    public void copyInto(Object object) {
        // Any destination that is not an X25ClientNetworkSettings, null included, is rejected with
        // an IllegalArgumentException naming "null destination" or the object's type.
        if (object instanceof X25ClientNetworkSettings == false) {
            throw new IllegalArgumentException("Cannot copy into " +
            ((object == null) ? "null destination"
                : ("object of type " + object.getClass().getCanonicalName())));
        }
        X25ClientNetworkSettings myCopy = (X25ClientNetworkSettings) object;
        super.copyInto(myCopy);
        myCopy.callUserData = this.callUserData;
        myCopy.protocolId = this.protocolId;
        myCopy.remoteNUA = this.remoteNUA;
        myCopy.reverseCharging = this.reverseCharging;
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
    {
        super.readExternal(input);
        // The fields are read in exactly the order writeExternal() writes them, after the
        // superclass's data. Changing either order alone breaks the reading of written objects.
        this.callUserData = (String) input.readObject();
        this.protocolId = (String) input.readObject();
        this.remoteNUA = (String) input.readObject();
        this.reverseCharging = input.readBoolean();
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException
    {
        super.writeExternal(output);
        output.writeObject(this.callUserData);
        output.writeObject(this.protocolId);
        output.writeObject(this.remoteNUA);
        output.writeBoolean(this.reverseCharging);
    }
}

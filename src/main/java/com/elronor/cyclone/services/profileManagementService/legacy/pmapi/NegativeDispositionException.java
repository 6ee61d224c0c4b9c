/*
 * Exception that carries a Disposition whose id signals failure. Its message is the disposition
 * title, and toString renders the whole disposition as XML through ElementUtil.write. The
 * disposition must not be null, because the constructor reads its title.
 */
package com.elronor.cyclone.services.profileManagementService.legacy.pmapi;

import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.Disposition;
import com.elronor.cyclone.services.profileManagementService.legacy.util.ElementUtil;

import java.io.IOException;
import java.io.StringWriter;

public class NegativeDispositionException extends Exception
{
    private Disposition disposition;
    
    public NegativeDispositionException(Disposition disposition)
    {
        super(disposition.getTitle());
        this.disposition = disposition;
    }

    public String getId()
    {
        return disposition.getId();
    }

    public Disposition getDisposition()
    {
        return disposition;
    }

    @Override
    public String toString()
    {
        StringWriter sw = new StringWriter(512);
        try
        {
            ElementUtil.write(disposition.toElement(), sw);
        }
        catch(IOException e)
        {
            // If serialising fails, toString falls back to the standard class-name-and-message
            // form.
            return super.toString();
        }
        return sw.toString();
    }
}

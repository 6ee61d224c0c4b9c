/*
 * Builds the FTP ACCT command from the configured account string, sending it only when an account
 * is set. Validation fails when the command state says the server asked for an account but none is
 * configured.
 */
package com.elronor.tradingengine.transport.ftp.commands;

import com.dalrolia.util.StringUtil;
import com.elronor.tradingengine.transport.ftp.ControlConnection;
import com.elronor.tradingengine.transport.ftp.FtpClientSettings;

public class Acct extends FtpCommand {

    boolean accountSpecified = false;

    public Acct(FtpClientSettings settings, CommandState commandState,
            ControlConnection controlConnection) {
        super(settings, commandState, controlConnection);
    }

    @Override
    protected void validateParameters() throws FtpCommandException {
        super.validateParameters();

        // accountSpecified is set only here, so shouldExecute reports false until validation has
        // run; a null or empty account counts as unspecified.
        accountSpecified = !StringUtil.isNullOrEmpty(getSettings().getAccount());

        if (getCommandState().isAccountNeeded() && !accountSpecified) {
            throw new FtpCommandException("FTP Server requested account string after user and password, but account is empty");
        }
    }

    @Override
    protected String getCommand() {
        return  "ACCT " + getSettings().getAccount();
    }

    @Override
    protected boolean shouldExecute() {
        return accountSpecified;
    }

}

/*
 * Turns a ConnectResult into a one-line operator message, built once in the constructor. The
 * message starts with a resource looked up by the status name and adds detail that depends on the
 * status; the result is kept for the running check.
 */
package com.dalrolia.dmznode;

import com.dalrolia.dmznode.ssh.ConnectResult;
import com.dalrolia.util.StringUtil;

/**
 * The DmzNodeConnection status isn't good enough to put into the GUI for the
 * operator.
 * 
 */
public class StatusForDisplay {
	private String msg;

	StatusForDisplay(ConnectResult cr, boolean isExported) {
		assert cr != null;
		result = cr;

		final StringBuilder sb =
				new StringBuilder(StringUtil
						.lookupMessageResource("DmzNodeConnection."
								+ cr.getStatus().toString()));
		// While connecting, the hint names the next step: the start resource if the node is
		// already exported, otherwise the export resource.
		if (cr.getStatus() == ConnectResult.Status.CONNECTING) {
			sb.append(" -- ");
			sb.append(StringUtil
					.lookupMessageResource(isExported ? "DmzNodeDefManager.startDmzNode"
							: "DmzNodeDefManager.exportDmzNode"));
		} else if (cr.getStatus() == ConnectResult.Status.CLIENT_CREDENTIALS_REJECTED) {
			sb.append(": ");
			sb.append("dmznode");
		} else if (cr.getStatus() == ConnectResult.Status.RUNNING
				|| cr.getStatus() == ConnectResult.Status.NEED_SERVER_KEY) {
			// no error detail for these states
		} else if (cr.getErrMsg() != null) {
			// Any other status gets its error text after a semicolon, and only when that text is
			// not null.
			sb.append("; ");
			sb.append(cr.getErrMsg());
		}

		msg = sb.toString();
	}

	ConnectResult result;

	public String getMsg() {
		return msg;
	}

	public boolean isRunning() {
		return result.getStatus() == ConnectResult.Status.RUNNING;
	}
}

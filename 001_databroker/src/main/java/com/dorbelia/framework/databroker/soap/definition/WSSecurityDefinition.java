/*
 * Mutable WS-Security settings filled through setters rather than a constructor; until the setters
 * are called, the username token is null and mustUnderstand is false.
 */
package com.dorbelia.framework.databroker.soap.definition;

import com.dorbelia.framework.databroker.soap.definition.wss.WSSUsernameToken;

public class WSSecurityDefinition
{
    private WSSUsernameToken wssUsernameToken;

    private boolean mustUnderstand;
    
	public WSSUsernameToken getWssUsernameToken() {
		return this.wssUsernameToken;
	}

	public void setWssUsernameToken(WSSUsernameToken wssUsernameToken) {
		this.wssUsernameToken = wssUsernameToken;
	}

	public boolean isMustUnderstand() {
		return this.mustUnderstand;
	}

	public void setMustUnderstand(boolean mustUnderstand) {
		this.mustUnderstand = mustUnderstand;
	}
}

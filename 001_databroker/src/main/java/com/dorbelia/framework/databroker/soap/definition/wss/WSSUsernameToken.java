/*
 * A mutable holder of username-token settings. Username and password start null, both flags start
 * false, and no setter validates its value, so any string, null included, can be stored as the
 * password type.
 */
package com.dorbelia.framework.databroker.soap.definition.wss;

/**
 * A WS-Security username token. The password type starts as "PasswordText"; SoapClient also knows
 * "PasswordDigest".
 */
public class WSSUsernameToken
{
    private String username;
    private String password;
    private boolean timestamped;
    private boolean nonceIncluded;
    /**
     * This stays the value until setPasswordType replaces it. Setting null keeps null and does not
     * bring this default back.
     */
    private String passwordType = "PasswordText";

	public String getUsername() {
		return this.username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return this.password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isTimestamped() {
		return this.timestamped;
	}

	public void setTimestamped(boolean timestamped) {
		this.timestamped = timestamped;
	}

	public boolean isNonceIncluded() {
		return this.nonceIncluded;
	}

	public void setNonceIncluded(boolean nonceIncluded) {
		this.nonceIncluded = nonceIncluded;
	}

	public String getPasswordType() {
		return this.passwordType;
	}

	public void setPasswordType(String passwordType) {
		this.passwordType = passwordType;
	}
}

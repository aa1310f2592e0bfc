/*
 * Supplies the username, password and access code used to connect.
 */
package com.obtaren.core.state;

public interface IUserCredentialsProvider {
	public String getAccessCode();
	public String getPassword();
	public String getUsername();
	public boolean _shouldFailWithSslError();
}

/*
 * Stand-in for the Facebook SDK's SessionState (a sign-in service, not rebuilt): the states that
 * the app and the Session stand-in use.
 */
package com.facebook;

public enum SessionState {
	CREATED, CREATED_TOKEN_LOADED, OPENED, CLOSED_LOGIN_FAILED, CLOSED
}

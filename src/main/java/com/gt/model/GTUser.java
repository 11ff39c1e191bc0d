/*
 * Holds a user's id and name, as the login and Preferences pass them around.
 */
package com.gt.model;

public class GTUser {
	public String userid;
	public String username;
}

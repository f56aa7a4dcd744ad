/*
 * Holds the Android context, user name, and old and new passwords for a password change. The
 * four-argument constructor routes the user through setUser, so the user is stored upper-cased.
 */
package es.lorlavan.paysys.Operative.DTO;

import android.content.Context;

public class RedCLSChangePassData {
	private Context context = null;
	private String user = null;
	private String oldPass = null;
	private String newPass = null;

	public RedCLSChangePassData() {
	}

	public RedCLSChangePassData(Context context, String user, String oldPass,
			String newPass) {
		super();
		this.context = context;
		this.setUser(user);
		this.oldPass = oldPass;
		this.newPass = newPass;
	}

	public Context getContext() {
		return context;
	}

	public String getNewPass() {
		return newPass;
	}

	public String getOldPass() {
		return oldPass;
	}

	public String getUser() {
		return user;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setNewPass(String pass) {
		this.newPass = pass;
	}

	public void setOldPass(String pass) {
		this.oldPass = pass;
	}

	public void setUser(String user) {
		// Upper-cases with the default locale, so "user1" becomes "USER1". A null user throws
		// NullPointerException, including when it comes through the constructor.
		this.user = user.toUpperCase();
	}

	@Override
	public String toString() {
		return "RedCLSChangePassData{" +
				"user='" + user + '\'' +
				", oldPass='" + oldPass + '\'' +
				", newPass='" + newPass + '\'' +
				'}';
	}
}

/*
 * Login credentials that can cross Android component boundaries as a Parcelable. Only the password
 * and the user travel in the parcel, so an instance rebuilt through CREATOR has a null context.
 */
package es.lorlavan.paysys.Operative.DTO;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class RedCLSLoginData implements Parcelable {
	private Context context = null;
	private String user = null;
	private String pass = null;

	public RedCLSLoginData(Context context, String user, String pass) {
		super();
		this.setContext(context);
		this.setUser(user);
		this.setPass(pass);
	}

	protected RedCLSLoginData(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public Context getContext() {
		return context;
	}

	public String getPass() {
		return pass;
	}

	public String getUser() {
		return user;
	}

	/**
	 * Reads in the same order that writeToParcel writes, password then user, so changing one order
	 * without the other swaps the fields. The user passes through setUser again, so a null string
	 * read here throws NullPointerException.
	 */
	private void readFromParcel(Parcel in) {
		setPass(in.readString());
		setUser(in.readString());
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	public void setUser(String user) {
		this.user = user.toUpperCase(Locale.getDefault());
	}

	@Override
	public String toString() {
		return "RedCLSLoginData [user=" + user + ", pass=" + pass + "]";
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(pass);
		parcel.writeString(user);
	}

	public static final Creator<RedCLSLoginData> CREATOR = new Creator<RedCLSLoginData>() {
		@Override
		public RedCLSLoginData createFromParcel(Parcel in) {
			return new RedCLSLoginData(in);
		}

		@Override
		public RedCLSLoginData[] newArray(int size) {
			return new RedCLSLoginData[size];
		}
	};
}

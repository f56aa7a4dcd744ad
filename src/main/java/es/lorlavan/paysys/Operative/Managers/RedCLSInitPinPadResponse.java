package es.lorlavan.paysys.Operative.Managers;

import android.os.Parcel;
import android.os.Parcelable;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;

/**
 * Adds one flag, active, appended after the base fields in the Parcel.
 */
public class RedCLSInitPinPadResponse extends RedCLSGenericOperativeResponse{

	private boolean active;
	RedCLSInitPinPadResponse(){
		super();
	}

	RedCLSInitPinPadResponse(RedCLSProcesoErroneoException e){
		super(e);
	}

	RedCLSInitPinPadResponse(String response){
		super(response);
	}
	/**
	 * Crea un objeto con los datos contenidos en el Parcel.
	 * @param parcel Parcel donde esta toda la información del objeto.
	 */
	private RedCLSInitPinPadResponse(Parcel parcel){
		super(parcel);
		// Must come after super(parcel) because active is written last in writeToParcel.
		this.setActive(parcel.readInt() == 1);
	}

	/**
	 * Indica si está activo o no
	 * @return Booleano que indica el estado
	 */
	boolean isActive() {
		return active;
	}

	/**
	 * Mete el estado activo
	 * @param active Booleano que indica el estado
	 */
	void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Raw Creator type: the compiler cannot check that createFromParcel and newArray match this
	 * class.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

		@Override
		public RedCLSInitPinPadResponse createFromParcel(Parcel source) {
			return new RedCLSInitPinPadResponse(source);
		}

		@Override
		public RedCLSInitPinPadResponse[] newArray(int size) {
			return new RedCLSInitPinPadResponse[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString(){
		return super.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(this.active ? 1 : 0);
	}
}

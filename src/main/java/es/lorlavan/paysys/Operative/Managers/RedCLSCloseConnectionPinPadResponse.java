/*
 * Carries the outcome of closing the PinPad connection in the generic operative response form. It
 * can be built from a reply string, from a RedCLSProcesoErroneoException, or, through CREATOR,
 * from a Parcel.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.os.Parcel;
import android.os.Parcelable;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;

/**
 * Resultado del cierre de la conexión con el PinPad: status 0 si se ha cerrado, o el error.
 */
public class RedCLSCloseConnectionPinPadResponse extends RedCLSGenericOperativeResponse {

	/**
	 * Both public-facing constructors are package-private, so only classes in this package can
	 * create a response.
	 */
	RedCLSCloseConnectionPinPadResponse(String response) {
		super(response);
	}

	RedCLSCloseConnectionPinPadResponse(RedCLSProcesoErroneoException e) {
		super(e);
	}

	private RedCLSCloseConnectionPinPadResponse(Parcel parcel) {
		super(parcel);
	}

	/**
	 * Android rebuilds the object from a Parcel through this public static CREATOR field; it
	 * reaches the private Parcel constructor.
	 */
	public static final Parcelable.Creator<RedCLSCloseConnectionPinPadResponse> CREATOR = new Parcelable.Creator<RedCLSCloseConnectionPinPadResponse>() {

		@Override
		public RedCLSCloseConnectionPinPadResponse createFromParcel(Parcel source) {
			return new RedCLSCloseConnectionPinPadResponse(source);
		}

		@Override
		public RedCLSCloseConnectionPinPadResponse[] newArray(int size) {
			return new RedCLSCloseConnectionPinPadResponse[size];
		}
	};
}

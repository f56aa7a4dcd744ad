package es.lorlavan.paysys.Operative.Managers;

import android.os.Parcel;
import android.os.Parcelable;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;

/**
 * Respuesta de la consulta por fechas del TPV virtual. El XML de la respuesta queda en
 * getResponse(); se lee como la de RedCLSVirtualPaymentResponse (bloque Error al status y al
 * mensaje).
 */
public class RedCLSDateVirtualQueryResponse extends RedCLSGenericOperativeResponse {

	/**
	 * Declared here so unparcelling yields this class.
	 */
	public static final Parcelable.Creator<RedCLSDateVirtualQueryResponse> CREATOR = new Parcelable.Creator<RedCLSDateVirtualQueryResponse>() {
		@Override
		public RedCLSDateVirtualQueryResponse createFromParcel(Parcel source) {
			return new RedCLSDateVirtualQueryResponse(source);
		}

		@Override
		public RedCLSDateVirtualQueryResponse[] newArray(int size) {
			return new RedCLSDateVirtualQueryResponse[size];
		}
	};

	/**
	 * @throws RedCLSProcesoErroneoException si la respuesta no es un XML válido
	 */
	RedCLSDateVirtualQueryResponse(String response) throws RedCLSProcesoErroneoException {
		super(response);
		// Fills this object's status and message from the Error block of the XML stored by the
		// parent.
		RedCLSVirtualPaymentResponse.readReply(this);
	}

	/**
	 * Not parsed again; everything comes from the parcel.
	 */
	private RedCLSDateVirtualQueryResponse(Parcel parcel) {
		super(parcel);
	}
}

package es.lorlavan.paysys.Operative.Managers;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Respuesta a la confirmación de una preautorización. La confirmación es una comunicación contable
 * como la devolución (trataComunicacionContable), así que la respuesta se lee igual que la de
 * RedCLSRefundResponse.
 */
public class RedCLSConfirmationResponse extends RedCLSRefundResponse {

	/**
	 * Declared here so unparcelling yields this class rather than a RedCLSRefundResponse.
	 */
	public static final Parcelable.Creator<RedCLSConfirmationResponse> CREATOR = new Parcelable.Creator<RedCLSConfirmationResponse>() {
		@Override
		public RedCLSConfirmationResponse createFromParcel(Parcel source) {
			return new RedCLSConfirmationResponse(source);
		}

		@Override
		public RedCLSConfirmationResponse[] newArray(int size) {
			return new RedCLSConfirmationResponse[size];
		}
	};

	/**
	 * @param response respuesta del servicio sin el sobre SOAP
	 */
	RedCLSConfirmationResponse(String response) {
		super(response);
	}

	/**
	 * Adds no fields; the parent reads the whole parcel.
	 */
	private RedCLSConfirmationResponse(Parcel parcel) {
		super(parcel);
	}
}

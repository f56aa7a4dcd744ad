package es.lorlavan.paysys.Operative.Managers;

import android.os.Parcel;
import android.os.Parcelable;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;

/**
 * Almacen de datos de la Identificación del cliente
 */
public class RedCLSIdentificacionClienteResponse extends RedCLSGenericOperativeResponse implements
		Parcelable {


	private int modoCaptura;
	private boolean tarjetaPrivada;
	private String pista1;
	private String pista2;
	RedCLSIdentificacionClienteResponse(RedCLSProcesoErroneoException e){
		super(e);
	}

	RedCLSIdentificacionClienteResponse(int modoCaptura, boolean tarjetaPrivada, String pista1, String pista2){
		this.setPista1(pista1);
		this.setPista2(pista2);
		this.setModoCaptura(modoCaptura);
		this.setTarjetaPrivada(tarjetaPrivada);
	}

	RedCLSIdentificacionClienteResponse(int modoCaptura, String pista1, String pista2, boolean tarjetaPrivada){
		this.setPista1(pista1);
		this.setPista2(pista2);
		this.setModoCaptura(modoCaptura);
		this.setTarjetaPrivada(tarjetaPrivada);
	}

	/**
	 * The base fields are read first by super(in), then this class's fields, mirroring
	 * writeToParcel.
	 */
	private RedCLSIdentificacionClienteResponse(Parcel in) {
		super(in);
		readFromParcel(in);
	}

	public static final Creator<RedCLSIdentificacionClienteResponse> CREATOR = new Creator<RedCLSIdentificacionClienteResponse>() {

		@Override
		public RedCLSIdentificacionClienteResponse createFromParcel(Parcel source) {
			return new RedCLSIdentificacionClienteResponse(source);
		}

		@Override
		public RedCLSIdentificacionClienteResponse[] newArray(int size) {
			return new RedCLSIdentificacionClienteResponse[size];
		}
	};

	/**
	 * Toma los datos de un parcel y los mete en los campos del objeto actual
	 * @param in
	 */
	private void readFromParcel(Parcel in) {
		// Order must match writeToParcel: modoCaptura, pista1, pista2, then tarjetaPrivada as an
		// int.
		this.setModoCaptura(in.readInt());
		this.setPista1(in.readString());
		this.setPista2(in.readString());
		// Only the value 1 maps to true; any other int, including garbage, reads as false.
		this.setTarjetaPrivada(in.readInt()==1);

	}

	/**
	 * Metre el atributo de modo captura
	 * @param modoCaptura
	 */
	void setModoCaptura(int modoCaptura) {
		this.modoCaptura = modoCaptura;
	}

	/**
	 * Mete el campo relativo a si es privada o no la tarjeta
	 * @param tarjetaPrivada
	 */
	private void setTarjetaPrivada(boolean tarjetaPrivada) {
		this.tarjetaPrivada = tarjetaPrivada;
	}

	//Package methods
	/**
	 * Setter para el atributo pista1
	 * @param pista1
	 */
	void setPista1(String pista1) {
		this.pista1 = pista1;
	}

	/**
	 * Setter para el atributo pista2
	 * @param pista2
	 */
	void setPista2(String pista2) {
		this.pista2 = pista2;
	}

	// Implementación de la interface Parcelable
	@Override
	public int describeContents() {
		return 0;
	}

	public int getModoCaptura() {
		return modoCaptura;
	}

	//Public methods
	/**
	 * getter para la pista 1
	 * @return pista1
	 */
	public String getPista1() {
		return pista1;
	}

	/**
	 * getter para la pista 2
	 * @return pista2
	 */
	public String getPista2() {
		return pista2;
	}

	/**
	 * Obtiene el atributo de tarjetaPrivada
	 * @return tarjetaPrivada
	 */
	public boolean isTarjetaPrivada() {
		return tarjetaPrivada;
	}

	@Override
	public String toString() {
		// No separators are placed between the first three fields, so they run together in the
		// output.
		return "RedCLSIdentificacionClienteResponse{" +
				"modoCaptura=" + getModoCaptura() +
				"tarjetaPrivada=" + isTarjetaPrivada() +
				"pista1=" + getPista1() +
				", pista2=" + getPista2() +
				'}';
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(this.getModoCaptura());
		dest.writeString(this.getPista1());
		dest.writeString(this.getPista2());
		// Parcel has no boolean writer used here, so the flag is encoded as 1 or 0 and decoded
		// with ==1.
		dest.writeInt(this.tarjetaPrivada ? 1 : 0);
	}
}

package es.lorlavan.paysys.clientServicesSSM.logintransparente;

import es.lorlavan.paysys.clientServicesSSM.logintransparente.data.ResponseData;

/**
 * Respuesta de /autoLogin (el mensaje del sobre): {code, desc, datosActivacion}.
 */
public class RedCLSLoginTransAutologinResponse extends ResponseData {

	/**
	 * This is null when the message has no datosActivacion.
	 */
	private DatosActivacion datosActivacion;

	public DatosActivacion getDatosActivacion() {
		return datosActivacion;
	}

	/**
	 * Datos de la solicitud creada por el autologin: codigo de activacion, comercio, terminal, tipo
	 * y numero de solicitud.
	 */
	public static class DatosActivacion {

		/**
		 * Field names are the keys of the message, so renaming one leaves its value unset.
		 */
		private String codAct;
		private String fuc;
		private String terminal;
		private int tipo;
		private long idSolicitud;

		public String getCodAct() {
			return codAct;
		}

		public String getFuc() {
			return fuc;
		}

		public String getTerminal() {
			return terminal;
		}

		public int getTipo() {
			return tipo;
		}

		public long getIdSolicitud() {
			return idSolicitud;
		}
	}
}

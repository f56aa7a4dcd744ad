package es.lorlavan.paysys.clientServicesSSM;

/**
 * HTTP status of an SSM reply, filled by RedCLSJSONParser.proccessComonResponse. Not to be confused
 * with logintransparente.data.ResponseData, which holds the service's own code.
 */
public class ResponseData {

    // 0 hasta que se procesa una respuesta, así nunca pasa por un 200
    private int respuestaHttp = 0;

    public ResponseData() {
    }

    /**
     * This gives 0 when read before any reply is processed, a value no HTTP status uses.
     */
    public int getRespuestaHttp() {
        return respuestaHttp;
    }

    public void setRespuestaHttp(int respuestaHttp) {
        this.respuestaHttp = respuestaHttp;
    }
}

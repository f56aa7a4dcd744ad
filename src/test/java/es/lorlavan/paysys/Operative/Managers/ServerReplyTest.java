/*
 * Builds the library's reply objects straight from XML strings and checks the fields they read
 * out, and for the Parcelable ones that those fields survive writeToParcel and CREATOR. Other
 * cases cover the installment options parsed from a deferred-payment reply. The last case checks
 * that a card query by date puts the card number into its XML without writing it, or the expiry
 * tag, to the log.
 */
package es.lorlavan.paysys.Operative.Managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.clientServicesSSM.RedCLSUserData;

import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The library's replies read from the server's XML and carried through a Parcel. */
@RunWith(RobolectricTestRunner.class)
public class ServerReplyTest {

    /**
     * Writes into a fresh Parcel and rewinds to position 0 before reading, because reading starts
     * at the current position, which after the write is the end.
     */
    private static Object throughParcel(Parcelable reply, Parcelable.Creator<?> creator) {
        Parcel parcel = Parcel.obtain();
        reply.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    @Test
    public void aCardOperationKeepsItsStatusAndDataThroughAParcel() {
        // Estado F in this XML yields status 0; after the parcel only the status and pedido are
        // checked.
        RedCLSOperativeWithCardResponse reply = new RedCLSOperativeWithCardResponse(
                "<Respuesta><ResultadoOperacion><Importe>12.5</Importe><Pedido>P1</Pedido><Estado>F</Estado></ResultadoOperacion></Respuesta>");

        RedCLSOperativeWithCardResponse back = (RedCLSOperativeWithCardResponse) throughParcel(reply, RedCLSOperativeWithCardResponse.CREATOR);

        assertEquals(0, back.getStatus());
        assertEquals("P1", back.getTransactionData().getOrder());
    }

    @Test
    public void anOfflineChipOperationReadsTheApplicationFromItsOwnTag() {
        // The cryptogram (9F26) holds the characters 4F before the application tag
        String peta = "9F2608" + "11224F0733445566" + "9F0206000000001250" + "5F2A020978" + "4F07A0000000031010" + "9F3403420300";
        // The three-argument constructor takes a msg with the pinpad's data in peta plus the
        // amount 12.5 and "1". The appId must be the value of the 4F07 group, A0000000031010, not
        // what follows the earlier "4F".
        RedCLSOperativeWithCardResponse reply = new RedCLSOperativeWithCardResponse(
                "<msg><id>0100</id><contactless>0</contactless><bin>454881</bin><peta>" + peta + "</peta></msg>", 12.5, "1");

        // Passing toString as the message shows the whole transaction data when the check fails.
        assertTrue(reply.getTransactionData().toString(), reply.getTransactionData().toString().contains("appId='A0000000031010'"));
    }

    @Test
    public void aTicketQueryKeepsItsOperationAndMerchantThroughAParcel() {
        // comercio and pedido sit inside resultadoConsulta/operacion, and both must survive the
        // parcel.
        RedCLSQueryTicketCloudResponse reply = new RedCLSQueryTicketCloudResponse(
                "<consultas><resultadoConsulta><operacion><comercio>999008881</comercio><pedido>P1</pedido></operacion></resultadoConsulta></consultas>");

        RedCLSQueryTicketCloudResponse back = (RedCLSQueryTicketCloudResponse) throughParcel(reply, RedCLSQueryTicketCloudResponse.CREATOR);

        assertEquals("999008881", back.getMerchant());
        assertEquals("P1", back.getTransactionData().getOrder());
    }

    @Test
    public void aTicketQueryWithItsLiteralsFirstReadsTheRest() {
        // The Literales block comes before Error, and the reply must still reach Error and take
        // its mensaje as msgKO.
        RedCLSQueryTicketCloudResponse reply = new RedCLSQueryTicketCloudResponse("<consultas>"
                + "<resultadoOperacion><Literales><Literal>Copia cliente</Literal></Literales></resultadoOperacion>"
                + "<Error><codigo>SIS0054</codigo><mensaje>No existe la operaci\u00f3n</mensaje></Error></consultas>");

        assertEquals("No existe la operaci\u00f3n", reply.getMsgKO());
    }

    @Test
    public void aRefundKeepsItsIdentifierWhenTheCardFollowsIt() {
        // tarjeta follows identificadorRTS in the same element, and the identifier read must still
        // be the identificadorRTS value.
        RedCLSRefundResponse reply = new RedCLSRefundResponse("<Operaciones><comunicacionContable><resultadoComunicacion>"
                + "<identificadorRTS>261213052509457697</identificadorRTS><tarjeta>454881******0003</tarjeta>"
                + "</resultadoComunicacion></comunicacionContable></Operaciones>");

        assertEquals("261213052509457697", reply.getIdentifierRTS());
    }

    @Test
    public void anRtsQueryTakesTheStatusOfItsCodeNew() {
        // With no other status in the XML, the status is the number in codeNew: 1021.
        RedCLSRtsQueryResponse reply = new RedCLSRtsQueryResponse(
                "<consultas><resultadoConsulta><operacion><pedido>P1</pedido><codeNew>1021</codeNew></operacion></resultadoConsulta></consultas>");

        assertEquals(1021, reply.getStatus());
    }

    @Test
    public void typedInstallmentsGiveOneOptionPerTermWithItsMonths() {
        // Two Plazo entries of tipo 1, read with type 1, give one option each in order. The code
        // comes from MesesPlazo ("3", "6") and the text from Importe, for example "Importe:
        // 2.08\n".
        RedCLSDeferPaymentData data = new RedCLSDeferPaymentData("<Respuesta><PagoAplazado>"
                + "<Plazo tipo='1'><MesesPlazo>3</MesesPlazo><Importe>4.17</Importe></Plazo>"
                + "<Plazo tipo='1'><MesesPlazo>6</MesesPlazo><Importe>2.08</Importe></Plazo></PagoAplazado></Respuesta>", 1);

        assertEquals("3", data.getPaymentOptions().get(0).getDeferPaymentCode());
        assertEquals("6", data.getPaymentOptions().get(1).getDeferPaymentCode());
        assertEquals("Importe: 2.08\n", data.getPaymentOptions().get(1).getOptionText());
        assertTrue(data.hasDeferPaymentCode("6"));
        assertEquals(false, data.hasDeferPaymentCode("9"));
    }

    @Test
    public void anUntypedInstallmentReplyGivesItsIntroText() {
        // When PagoAplazado holds only text, the single option carries it as intro text, and no
        // code matches.
        RedCLSDeferPaymentData data = new RedCLSDeferPaymentData("<Respuesta><PagoAplazado>Elija el aplazamiento</PagoAplazado></Respuesta>", 1);

        assertEquals("Elija el aplazamiento", data.getPaymentOptions().get(0).getIntroText());
        assertEquals(false, data.hasDeferPaymentCode("3"));
    }

    @Test
    public void aDateQueryByCardLogsNoCardData() throws Exception {
        // A type 3 query with card number and expiry; debug logging is on only inside the try and
        // off again in finally, so other tests run without it.
        RedCLSQueryData query = new RedCLSQueryData(new RedCLSTerminalData("999008881", "KEY",
                new JSONObject("{\"terminal\":\"1\",\"type\":2}"), new RedCLSUserData()), new Date(), new Date());
        query.setType(3);
        query.setCardData("4548812049400004");
        query.setExpirationTime("3012");
        Log.setLogDebug(true);
        try {
            assertTrue(query.generateXML(RuntimeEnvironment.getApplication()).contains("4548812049400004"));
        } finally {
            Log.setLogDebug(false);
        }

        // With debug logging on, the XML holds the card number, yet no captured log message may
        // contain it or the "<caducidad>3012" tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            assertTrue(item.msg, !item.msg.contains("4548812049400004") && !item.msg.contains("<caducidad>3012"));
    }
}

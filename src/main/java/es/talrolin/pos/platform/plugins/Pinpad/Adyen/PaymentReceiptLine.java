/*
 * Turns the receipt of a payment or reversal reply into label/text pairs for TransactionData.
 * QueryString parses each output text line as a URL-encoded query, and only lines that carry both
 * name and value become entries. Instances are created only through create.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen;

import es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common.OutputTextItem;
import es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common.PaymentReceiptItem;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PaymentReceiptLine {
    private String label;
    private String text;

    private PaymentReceiptLine(String label, String text){
        this.label = label;
        this.text = text;
    }

    public String getLabel(){
        return label;
    }

    public String getText(){
        return text;
    }

    public static PaymentReceiptLine[] create(PaymentReceiptItem[] paymentReceipt) throws UnsupportedEncodingException {
        if( paymentReceipt.length == 0 ){
            return new PaymentReceiptLine[0];
        }
        List<PaymentReceiptLine> lines = new ArrayList<PaymentReceiptLine>();
        // Only the first receipt item is read; any further receipts in the array are ignored.
        OutputTextItem[] outputTextItems = paymentReceipt[0].getOutputContent().getOutputText();
        for(int i=0; i<outputTextItems.length; i++){
            // For example, "name=Card+type&value=Chip" decodes to the label "Card type" and the
            // text "Chip".
            Map<String, String> keyValuePairs = QueryString.parse(outputTextItems[i].getText());
            if( keyValuePairs.containsKey("name") && keyValuePairs.containsKey("value") ){
                lines.add(new PaymentReceiptLine(keyValuePairs.get("name"), keyValuePairs.get("value")));
            }
        }

        return lines.toArray(new PaymentReceiptLine[0]);
    }
}

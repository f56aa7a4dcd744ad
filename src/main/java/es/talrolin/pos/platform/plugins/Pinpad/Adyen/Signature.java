/*
 * Holds a captured signature as the size of its drawing area plus its list of points. It converts
 * the reply's hexadecimal coordinate strings into ints.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen;

import es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common.PaymentResponseData;
import es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common.SignaturePoint;

import java.util.ArrayList;

public class Signature {
    private int width;
    private int height;
    private Point[] points;

    public Signature(int width, int height, Point[] points){
        this.width = width;
        this.height = height;
        this.points = points;
    }

    public Point[] getPoints(){
        return points;
    }

    public int getWidth(){
        return width;
    }

    public int getHeight(){
        return height;
    }

    public static Signature create(PaymentResponseData paymentResponseData){
        // With no points, the area size is not read at all and a 0x0 signature with no points is
        // returned. The reversal path in TransactionData builds the same empty value directly.
        if( paymentResponseData.getPaymentResult().getCapturedSignature().getSignaturePoint().length == 0){
            return new Signature(0, 0, new Point[0]);
        }
        ArrayList<Point> points = new ArrayList<Point>();
        SignaturePoint[] signaturePoints = paymentResponseData.getPaymentResult().getCapturedSignature().getSignaturePoint(); 
        for(int i=0; i<signaturePoints.length; i++){
            // Coordinates arrive as hex text and are parsed in radix 16, so "1F4" becomes 500.
            // Non-hex text throws NumberFormatException.
            points.add(new Point(Integer.parseInt(signaturePoints[i].getX(), 16), Integer.parseInt(signaturePoints[i].getY(), 16)));
        }

        // The area size goes through the same hex parsing to give the width and height.
        return new Signature(Integer.parseInt(paymentResponseData.getPaymentResult().getCapturedSignature().getAreaSize().getX(), 16),
                             Integer.parseInt(paymentResponseData.getPaymentResult().getCapturedSignature().getAreaSize().getY(), 16),
                             points.toArray(new Point[0]));
    }
}

/*
 * Builds the request objects that Adyen serializes and sends: sale and refund payments,
 * transaction status queries and reversals. Each shares a header from createHeader carrying
 * protocol "3.0", the message category, the caller's service ID and the device serial. Sale and
 * refund differ only in the refund PaymentData. Both embed a Base64 JSON block of application and
 * device info plus the metadata action, and both stamp the current time with a colon-separated UTC
 * offset.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen;

import android.util.Base64;

import com.google.gson.Gson;

import es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common.AmountsReq;
import es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common.ApplicationInfo;
import es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common.ExternalPlatform;
import es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common.MerchantApplication;
import es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common.MerchantDevice;
import es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common.MessageHeader;
import es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common.MessageReference;
import es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common.Metadata;
import es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common.POIData;
import es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common.PaymentData;
import es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common.PaymentRequestData;
import es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common.PaymentSaleToPOIRequest;
import es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common.PaymentTransaction;
import es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common.ReversalRequest;
import es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common.ReversalSaleToPOIRequest;
import es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common.SaleData;
import es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common.SaleToAcquirerData;
import es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common.StatusSaleToPOIRequest;
import es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common.Transaction;
import es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common.TransactionStatusRequestData;
import es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.PaymentRequest;
import es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.ReversalPaymentRequest;
import es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.StatusRequest;
import es.talrolin.pos.platform.plugins.System.SystemInfo;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import org.apache.cordova.CordovaInterface;

public class MessageFactory {
  private CordovaInterface cordovaInterface;
  private SystemInfo systemInfo;

  public MessageFactory(CordovaInterface cordovaInterface) {
    this.cordovaInterface = cordovaInterface;
    this.systemInfo = new SystemInfo();
  }

  /**
   * The device serial fills two of the header's positions. Every request, whatever its category,
   * carries class "Service" and type "Request".
   */
  private MessageHeader createHeader(String category, String serviceId, String deviceSerial) {
    return new MessageHeader("3.0", "Service", category, "Request", deviceSerial, serviceId, deviceSerial);
  }

  /**
   * Describes the application and device from SystemInfo, with a fixed external platform and the
   * metadata's posReference as the device entry. It wraps this with the metadata action,
   * serializes it to JSON, and returns the UTF-8 bytes as Base64.
   */
  private String getAcquirerData(MetadataInfo metadata) throws UnsupportedEncodingException {
    ApplicationInfo applicationInfo = new ApplicationInfo(
      new MerchantApplication(systemInfo.getAppId(), systemInfo.getAppVersionName()),
      new ExternalPlatform("ES_UC_EXAMPLE", "ExampleIntegrator", ""),
      new MerchantDevice(systemInfo.getOsName(), systemInfo.getOsVersion(), metadata.getPosReference())
    );

    SaleToAcquirerData saleToAcquirerData = new SaleToAcquirerData(applicationInfo, new Metadata(metadata.getAction()));
    return Base64.encodeToString(new Gson().toJson(saleToAcquirerData).getBytes("UTF-8"), Base64.DEFAULT);
  }

  /**
   * The amount is sent as given, so the caller must pass a positive value. Adyen.transact only
   * calls this when the amount is above zero.
   */
  public PaymentRequest sale(String serviceId, UUID id, String deviceSerial, double amount, String currency, MetadataInfo metadata) throws UnsupportedEncodingException {
    SaleData saleData = new SaleData(
      new es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common.Transaction(id.toString(), getNowDateString()),
      getAcquirerData(metadata)
    );

    PaymentTransaction transaction = new PaymentTransaction(
      new AmountsReq(
        (currency.isEmpty() ? "EUR" : currency),
        amount
      )
    );

    // A null PaymentData leaves the payment type unset, which is all that separates a sale from
    // the refund built below.
    PaymentRequestData paymentRequestData = new PaymentRequestData(saleData, transaction, null);
    PaymentSaleToPOIRequest sale = new PaymentSaleToPOIRequest(paymentRequestData, createHeader("Payment", serviceId, deviceSerial));
    return new PaymentRequest(sale);
  }

  /**
   * Builds the same message as sale, with a PaymentData of type "Refund". Adyen.transact passes
   * the absolute value of a non-positive amount.
   */
  public PaymentRequest refund(
    String serviceId,
    UUID id,
    String deviceSerial,
    double amount,
    String currency,
    MetadataInfo metadata) throws UnsupportedEncodingException {
    SaleData saleData = new SaleData(
      new es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common.Transaction(id.toString(), getNowDateString()),
      getAcquirerData(metadata)
    );

    PaymentTransaction transaction = new PaymentTransaction(
      new AmountsReq(
        (currency.isEmpty() ? "EUR" : currency),
        amount
      )
    );

    PaymentData paymentData = new PaymentData("Refund");

    PaymentRequestData paymentRequestData = new PaymentRequestData(saleData, transaction, paymentData);
    PaymentSaleToPOIRequest sale = new PaymentSaleToPOIRequest(paymentRequestData, createHeader("Payment", serviceId, deviceSerial));
    return new PaymentRequest(sale);
  }

  /**
   * Builds a TransactionStatus query. It refers to an earlier message by its category, sale ID and
   * service ID, and asks for "CustomerReceipt" as the document.
   */
  public StatusRequest status(String serviceId, String deviceId, MessageReference messageReference) {
    TransactionStatusRequestData statusRequestData = new TransactionStatusRequestData(true, new String[]{"CustomerReceipt"}, messageReference);
     MessageHeader header = createHeader("TransactionStatus", serviceId, deviceId);
    StatusSaleToPOIRequest statusSaleToPOIRequest = new StatusSaleToPOIRequest(statusRequestData, header);
    return new StatusRequest(statusSaleToPOIRequest);
  }

  /**
   * Returns local time with a numeric offset rewritten with a colon. For example, a formatted
   * string ending in "+0200" has its last two characters split off and rejoined as "+02:00".
   */
  private String getNowDateString() {
    Date date = Calendar.getInstance().getTime();
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    final String dateString = dateFormat.format(date);
    return String.format("%s:%s", dateString.substring(0, dateString.length() - 2), dateString.substring(dateString.length() - 2));
  }

  /**
   * Builds a "MerchantCancel" reversal of an earlier transaction. Its ID is the stored PSP
   * reference with a leading dot, and its timestamp is the stored one.
   */
  public ReversalPaymentRequest reversal(String serviceId, String deviceId, TransactionReference transactionReference) {
    ReversalRequest reversalRequest = new ReversalRequest(
      new POIData(
        new es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common.Transaction("." + transactionReference.getPspReference(), transactionReference.getTimeStamp())
     ),null,"MerchantCancel");

    ReversalSaleToPOIRequest saleToPOIRequest = new ReversalSaleToPOIRequest(
      createHeader("Reversal", serviceId, deviceId),
      reversalRequest
    );

    return new ReversalPaymentRequest(saleToPOIRequest);
  }
}

/*
 * Connects Cordova pinpad calls to an Adyen-style payment service over HTTPS. configure must run
 * first to load the Config. After that, pay, unreferencedRefund and refund run on the Cordova
 * thread pool, build a request through MessageFactory and send it with process, which posts it as
 * JSON and turns device notifications into exceptions. A successful reply goes back as a JSON
 * object whose XmlDetails string is what refund and registerUndoFailure later read. When a sale or
 * refund fails after its request was built, the code keeps asking for the status of that message,
 * through a retry dialog, until it gets a final answer or the user cancels.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen;

import com.google.gson.Gson;

import es.talrolin.pos.platform.plugins.AdyenRetryDialog;
import es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common.EventNotification;
import es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common.MessageReference;
import es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common.PaymentAcquirerData;
import es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common.PaymentResponseData;
import es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common.ResponseData;
import es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common.ReversalResponse;
import es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.DeviceNotificationResponse;
import es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.PaymentRequest;
import es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.PaymentResponse;
import es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.ReversalPaymentRequest;
import es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.ReversalPaymentResponse;
import es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.StatusRequest;
import es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.StatusResponse;
import es.talrolin.pos.platform.plugins.Pinpad.IPinpad;
import es.talrolin.pos.platform.plugins.Pinpad.Transaction;
import es.talrolin.pos.platform.plugins.Pinpad.TransactionType;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every terminal operation reports its outcome only through the CallbackContext it was given,
 * dismissing the retry dialog before success or error.
 */
public class Adyen implements IPinpad {
  private static final Logger logger = LoggerFactory.getLogger(Adyen.class);

  /**
   * Null until configure succeeds. The operations read it inside their try blocks, so calling them
   * before configure ends in the generic catch and an error callback.
   */
  private Config config;
  private CordovaInterface cordova;
  private Gson gson;
  /**
   * Builds every request body. process serializes these requests with the shared Gson instance.
   */
  private MessageFactory messageFactory;

  public Adyen(CordovaInterface cordova) {
    this.cordova = cordova;
    this.messageFactory = new MessageFactory(cordova);
    this.gson = new Gson();
  }

  @Override
  public void configure(JSONArray args, CallbackContext callbackContext) {
    try {
      // The first argument is the XML settings document. Config.load rejects any whose type is
      // neither adyen nor agorapay.
      this.config = Config.load(args.getString(0));
      callbackContext.success();
    } catch (Exception e) {
      registerError(e, callbackContext);
    }
  }

  @Override
  public void pay(JSONArray args, CallbackContext callbackContext) {
    // Sales and unreferenced refunds share one path, and the sign of the amount picks the message.
    transact(args, callbackContext);
  }

  @Override
  public void refund(JSONArray args, CallbackContext callbackContext) {
    // Runs on the Cordova thread pool because process blocks on the network for up to the read and
    // connect timeouts.
    this.cordova.getThreadPool().execute(() -> {
      try {
        // The first argument is a JSON string whose XmlDetails field holds the details produced by
        // an earlier successful transaction.
        String xmlDetails = new JSONObject(args.getString(0)).getString("XmlDetails");
        TransactionReference transactionReference = TransactionReference.create(xmlDetails);
        ReversalPaymentRequest request = messageFactory.reversal(Transaction.createId(10), config.getDeviceSerial(),
            transactionReference);
        ReversalPaymentResponse resultResponse = process(request, ReversalPaymentResponse.class);
        ReversalResponse response = resultResponse.getSaleToPOIResponse().getReversalResponse();
        // A non-success reversal is reported once. Unlike transact, this method never queries the
        // status, and exceptions here are not retried.
        if (!response.getResponse().getResult().equalsIgnoreCase("success")) {
          notifyStatusError(callbackContext, response.getResponse());
          return;
        }

        AdyenRetryDialog.dismiss(this.cordova);
        // Same result shape as notifySuccess, but the XmlDetails come from the reversal response
        // combined with the original reference.
        JSONObject transactionResult = new JSONObject()
            .put("TransactionId", response.getPOIData().getPoiTransactionID().getTransactionID())
            .put("XmlDetails", TransactionData
                .create(resultResponse.getSaleToPOIResponse().getReversalResponse(), transactionReference).toXml())
            .put("TransactionType", TransactionType.Adyen.ordinal());
        callbackContext.success(transactionResult);
      } catch (FileNotFoundException fileNotFoundException) {
        // HttpURLConnection raises FileNotFoundException for a not-found response, and its message
        // is the URL. The message therefore points the user at the store association.
        registerError(fileNotFoundException, String.format(
            "No se puede acceder a la URL: %s\n\nCompruebe que el terminal está asociado a la tienda correcta.",
            fileNotFoundException.getMessage()), callbackContext);
      } catch (Exception exception) {
        // Also catches the IllegalStateException that process throws for device notifications and
        // repeated messages, reporting it without retry.
        registerError(exception, callbackContext);
      }
    });
  }

  @Override
  public void unreferencedRefund(JSONArray args, CallbackContext callbackContext) {
    // Same path as pay. A caller gets a refund by passing an amount of zero or less.
    transact(args, callbackContext);
  }

  private void transact(JSONArray args, CallbackContext callbackContext) {
    this.cordova.getThreadPool().execute(() -> {
      // Declared outside the try so the catch can tell a failure before the request existed from
      // one after it was sent.
      PaymentRequest request = null;
      try {
        // Used as the sale transaction ID. The service ID in the header comes separately from
        // Transaction.createId(10).
        final UUID transactionId = UUID.randomUUID();
        double importe = args.getDouble(0);
        // Default metadata puts the device serial in posReference and leaves the rest empty, so
        // getAction yields an empty string.
        MetadataInfo metadataInfo = new MetadataInfo("", config.getDeviceSerial(), "", "");
        if (args.length() > 1) {
          // The optional second argument must contain all four keys. A missing one makes getString
          // throw, and since request is still null, that error is reported directly.
          final JSONObject extraParams = new JSONObject(args.getString(1));
          metadataInfo = new MetadataInfo(extraParams.getString("transactionType"),
              extraParams.getString("posReference"), extraParams.getString("userReference"),
              extraParams.getString("relatedReference"));
        }

        // Only a positive amount is a sale. For example, -12.5 becomes a refund of 12.5, and 0
        // becomes a refund of 0.
        if (importe > 0) {
          request = messageFactory.sale(Transaction.createId(10), transactionId, config.getDeviceSerial(), importe,
              config.getCurrency(), metadataInfo);
        } else {
          request = messageFactory.refund(Transaction.createId(10), transactionId, config.getDeviceSerial(),
              Math.abs(importe), config.getCurrency(), metadataInfo);
        }

        // Network errors, HTTP error statuses and device notifications all surface here as
        // exceptions and go to the catch blocks below.
        PaymentResponse paymentResponse = process(request, PaymentResponse.class);
        final ResponseData responseData = paymentResponse.getSaleToPOIResponse().getPaymentResponse().getResponse();
        if (!responseData.getResult().equalsIgnoreCase("success")) {
          notifyStatusError(callbackContext, responseData);
          return;
        }
        notifySuccess(callbackContext, paymentResponse.getSaleToPOIResponse().getPaymentResponse());

      } catch (FileNotFoundException fileNotFoundException) {
        registerError(fileNotFoundException, String.format(
            "No se puede acceder a la URL: %s\n\nCompruebe que el terminal está asociado a la tienda correcta.",
            fileNotFoundException.getMessage()), callbackContext);
      } catch (Exception exception) {
        // The request was never built, so there is no transaction whose status could be queried
        if (request == null) {
          registerError(exception, callbackContext);
          return;
        }
        // The reference copies category, sale ID and service ID from the sent header so the status
        // query can identify that exact message.
        final MessageReference messageReference = new MessageReference(
            request.getSaleToPOIRequest().getMessageHeader().getMessageCategory(),
            request.getSaleToPOIRequest().getMessageHeader().getSaleID(),
            request.getSaleToPOIRequest().getMessageHeader().getServiceID());
        // The outcome of the sent request is unknown, so its status is queried instead of
        // resending the payment.
        retryIfNeeded(callbackContext, exception, () -> readStatusOfFailedTransaction(callbackContext, messageReference));
      }
    });
  }

  /**
   * Final step of a successful payment, reached from transact directly or after a status query.
   */
  private void notifySuccess(CallbackContext callbackContext, PaymentResponseData paymentResponseData)
      throws JSONException, ParserConfigurationException, TransformerException, UnsupportedEncodingException {
    AdyenRetryDialog.dismiss(this.cordova);
    PaymentAcquirerData paymentAcquirerData = paymentResponseData.getPaymentResult().getPaymentAcquirerData();
    JSONObject transactionResult = new JSONObject()
        .put("TransactionId", paymentAcquirerData.getAcquirerTransactionID().getTransactionID())
        .put("XmlDetails", TransactionData.create(paymentResponseData).toXml())
        .put("TransactionType", TransactionType.Adyen.ordinal());
    callbackContext.success(transactionResult);
  }

  /**
   * The log also records AdditionalResponse, but the caller's error text carries only the result,
   * the error condition and the refusal message.
   */
  private void notifyStatusError(CallbackContext callbackContext, ResponseData response)
      throws UnsupportedEncodingException {
    final String refusalMessage = response.getRefusalMessage();
    logger.warn(String.format(
        "No se ha podido completar la transacción con Adyen. Result: %s. ErrorCondition: %s. AdditionalResponse: %s",
        response.getResult(), response.getErrorCondition(), response.getAdditionalResponse()));
    AdyenRetryDialog.dismiss(this.cordova);
    callbackContext.error(String.format("\n\nResultado: %s\nError: %s\nDetalles: %s", response.getResult(),
        response.getErrorCondition(), refusalMessage));
  }

  /**
   * Asks the service for the status of a previously sent message. The outcome is a success, a
   * final error, or another pass through retryIfNeeded.
   */
  private void readStatusOfFailedTransaction(final CallbackContext callbackContext, final MessageReference messageReference) {

    try {
      StatusRequest statusRequest = messageFactory.status(Transaction.createId(10), config.getDeviceSerial(),
          messageReference);
      StatusResponse statusResponse = process(statusRequest, StatusResponse.class);
      final ResponseData responseData = statusResponse.getSaleToPOIResponse().getTransactionStatusResponse()
          .getResponse();

      // A non-success here means the status query itself did not return a usable answer.
      if (!responseData.getResult().equalsIgnoreCase("success")) {

        // An in-progress transaction is not final. Throwing sends control to the catch, which
        // waits and queries again.
        if (responseData.getErrorCondition().equalsIgnoreCase("inprogress")) {
          throw new Exception("La transacción todavía no se ha procesado por completo.");
        }

        notifyStatusError(callbackContext, responseData);
        return;
      }

      // The original payment response is embedded in the repeated message body. Its own result
      // must be checked, because the outer success only covers the status query.
      final PaymentResponseData paymentResponseData = statusResponse.getSaleToPOIResponse()
          .getTransactionStatusResponse().getRepeatedMessageResponse().getRepeatedResponseMessageBody()
          .getPaymentResponseData();
      if (!paymentResponseData.getResponse().getResult().equalsIgnoreCase("success")) {
        notifyStatusError(callbackContext, paymentResponseData.getResponse());
        return;
      }

      notifySuccess(callbackContext, paymentResponseData);

    } catch (Exception exception) {
      // Each failed query calls retryIfNeeded again, and that call runs this method again. The
      // loop ends on a final answer or when the dialog is cancelled.
      retryIfNeeded(callbackContext, exception, () -> readStatusOfFailedTransaction(callbackContext, messageReference));
    }
  }

  /**
   * Logs the failure, waits one second (an interruption is ignored), then shows the retry dialog.
   * If the dialog reports cancellation, the original exception is reported. Otherwise the given
   * action runs on the current thread.
   */
  private void retryIfNeeded(final CallbackContext callbackContext, Exception exception, final Runnable runnable) {
    logger.error("Se ha producido un error de comunicación al intentar realizar la transacción: " + exception.getMessage(), exception);
    try { Thread.sleep(1000); } catch (InterruptedException e) {}
    AdyenRetryDialog.show(this.cordova);
    if (AdyenRetryDialog.isCancelled()) {
      registerError(exception, callbackContext);
    } else {
      runnable.run();
    }
  }

  @Override
  public void registerUndoFailure(JSONArray args, CallbackContext callbackContext) {
    // Only logs and acknowledges the transactions the user accepts leaving uncancelled. No request
    // is sent to the payment service.
    try {
      StringBuilder msg = new StringBuilder();
      msg.append("El usuario acepta que no se cancelen las siguientes operaciones:\n");
      for(int i=0;i<args.length();i++) {
        // Each argument is a JSON string with the XmlDetails of one transaction. Its PSP reference
        // and its amount divided by 100 go into the message.
        TransactionReference transactionReference = TransactionReference
            .create(new JSONObject(args.getString(i)).getString("XmlDetails"));
        msg.append(
            String.format("  Transaction: %s Importe: %s\n", 
                transactionReference.getPspReference(), transactionReference.getAmount()/100));
      }
      
      logger.error(msg.toString());
      callbackContext.success();
    } catch (Exception e) {
      // A single unparsable entry aborts the whole list, and nothing is logged except the error.
      registerError(e, callbackContext);
    }
  }

	@Override
	public String[] getRequiredPermissions() {
		// Permissions the host must grant for the HTTPS calls made by process.
		return new String[] {
			"android.permission.INTERNET",
			"android.permission.ACCESS_NETWORK_STATE"
		};
  }

  /**
   * Uses the exception's own message as the text shown to the caller.
   */
  private void registerError(final Exception exception, CallbackContext callbackContext) {
		registerError(exception, exception.getMessage(), callbackContext);
  }
  
  /**
   * Logs the exception, dismisses the retry dialog, and sends the given message, which may differ
   * from the exception's, as the error.
   */
  private void registerError(final Exception exception, String message, CallbackContext callbackContext) {
    logger.error(exception.getMessage(), exception);
    AdyenRetryDialog.dismiss(this.cordova);
    callbackContext.error(message);
  }

  /**
   * Sends one request synchronously and returns the response parsed into responseType, unless the
   * body turns out to be a device notification or a repeated-message rejection.
   */
  private <T> T process(Object request, Class<T> responseType) throws IOException, IllegalStateException {

    URL url = new URL(config.getServiceUrl());
    // The cast needs an https service URL. An http URL yields a plain HttpURLConnection, and the
    // cast fails.
    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

    conn.setRequestMethod("POST");
    conn.setRequestProperty("Content-Type", "application/json; utf-8");
    conn.setRequestProperty("Accept", "application/json");
    conn.setRequestProperty("x-API-key", config.getApiKey());
    // Both timeouts are 150000 ms, which is 150 seconds, long enough for a customer to finish at
    // the terminal.
    conn.setReadTimeout(150000);
    conn.setConnectTimeout(150000);
    conn.setDoOutput(true);

    // Closing the output stream in try-with-resources completes the request body before the
    // response is read.
    try (OutputStream os = conn.getOutputStream()) {
      final String body = gson.toJson(request);
      
      logger.info(String.format("Iniciando operación: %s", body));
      byte[] input = body.getBytes("utf-8");
      os.write(input, 0, input.length);
    }

    // getInputStream throws an IOException for HTTP error statuses, so only successful bodies
    // reach the parsing below.
    try (InputStreamReader isr = new InputStreamReader(conn.getInputStream(), "UTF-8");) {
      StringBuilder result = new StringBuilder();
      for (int c; (c = isr.read()) != -1;)
        result.append((char) c);

      final String bodyResponse = result.toString();
      logger.info(String.format("Recibida respuesta: %s", bodyResponse));
      // Checked before parsing so that a notification body is never mistaken for an empty response
      // of the expected type.
      throwErrorOnDeviceNotificationOrRepeatedMessage(bodyResponse);
      return gson.fromJson(bodyResponse, responseType);
    }
  }

  private void throwErrorOnDeviceNotificationOrRepeatedMessage(String json)
      throws UnsupportedEncodingException, IllegalStateException {
    // Matches the URL-encoded repeated-message text in the raw body. It is tested before any JSON
    // parsing.
    if (json.contains("message=Repeated%20DB%20Message%3a%20ServiceID")) {
      throw new IllegalStateException("El servidor ha rechazado el mensaje por estar repetido.");
    }
    // Every body is also parsed as a device notification. A body passes only when its event to
    // notify is empty.
    final DeviceNotificationResponse deviceNotification = gson.fromJson(json, DeviceNotificationResponse.class);
    final String status = deviceNotification.getSaleToPOIRequest().getEventNotification().getEventToNotify();

    // Any non-empty event throws, including initialised. Known events get specific messages, and
    // the rest fall through to the generic one below.
    if (!status.isEmpty()) {
      String details = getNoticationDetails(deviceNotification.getSaleToPOIRequest().getEventNotification());

      if ("shutdown".equalsIgnoreCase(status)) {
        throw new IllegalStateException(String.format("El terminal se está apagando. Detalles:\n\n%s", details));
      } else if ("beginmaintenance".equalsIgnoreCase(status)) {
        throw new IllegalStateException(
            String.format("El terminal ha iniciado el proceso de mantenimiento. Detalles:\n\n%s", details));
      } else if ("endmaintenance".equalsIgnoreCase(status)) {
        throw new IllegalStateException(
            String.format("El terminal está finalizando el proceso de mantenimiento. Detalles:\n\n%s", details));
      } else if ("outoforder".equalsIgnoreCase(status)) {
        throw new IllegalStateException(String.format("El terminal está fuera de servicio. Detalles:\n\n%s", details));
      } else if ("initialised".equalsIgnoreCase(status)) {
        throw new IllegalStateException(String.format("El terminal esta inicializado y preparado. Detalles:\n\n%s", details));
      } else if ("reject".equalsIgnoreCase(status)) {
        throw new IllegalStateException(String.format("La petición fue rechazada. Detalles:\n\n%s", details));
      } else if("salewakeup".equalsIgnoreCase(status)) {
        throw new IllegalStateException(String.format("El terminal está iniciando un pago. Detalles:\n\n%s", details));
      }

      // Generic message for events not listed above, quoting the event name as received.
      throw new IllegalStateException(String.format("El terminal está en estado %s. Detalles:\n\n%s", status, details));
    }
  }

  /**
   * Event details arrive as a query string. Each parsed pair becomes a "key: value" line, in the
   * map's iteration order.
   */
  private String getNoticationDetails(EventNotification eventNotification) throws UnsupportedEncodingException {
    StringBuilder details = new StringBuilder();
    for (Map.Entry<String, String> entry : QueryString.parse(eventNotification.getEventDetails()).entrySet()) {
      details.append(entry.getKey() + ": " + entry.getValue() + "\n");
    }
    return details.toString();
  }

}

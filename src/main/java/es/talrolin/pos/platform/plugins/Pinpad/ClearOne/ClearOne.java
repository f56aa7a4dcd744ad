/*
 * Drives a pinpad reached over TCP. configure stores a Config parsed from settings XML, and pay
 * and refund both hand an amount to transac, which treats a negative amount as a refund. transac
 * runs on the Cordova thread pool: it opens a socket, sends a sale or refund frame, reads the
 * reply up to ETX and parses it into a Response. A DCC reply is acknowledged and a second reply is
 * read and merged with the first reply's DCC data. A successful reply is acknowledged and reported
 * with the ticket id and XML details. configure must succeed before pay or refund, since transac
 * reads config.
 */
package es.talrolin.pos.platform.plugins.Pinpad.ClearOne;

import es.talrolin.pos.platform.plugins.Common.ByteArrayUtils;
import es.talrolin.pos.platform.plugins.Pinpad.IPinpad;
import es.talrolin.pos.platform.plugins.Pinpad.Transaction;
import es.talrolin.pos.platform.plugins.Pinpad.TransactionType;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClearOne implements IPinpad 
{			
	private static final Logger logger = LoggerFactory.getLogger(ClearOne.class);
	/**
	 * Null until configure succeeds; a pay or refund before that fails on the worker thread and
	 * ends in an error callback.
	 */
	private Config config;
	private CordovaInterface cordova;

	public ClearOne(CordovaInterface cordova) {
		this.cordova = cordova;
	}

	@Override
	public void configure(JSONArray args, CallbackContext callbackContext)
	{
		try {
			// Assigned only after load returns, so a failed load keeps the previous configuration.
			config = Config.load(args.getString(0));
			callbackContext.success();
		}
		catch (Exception ex) {
			RegisterError(ex, callbackContext);
		}
	}

	@Override
	public void pay(JSONArray args, CallbackContext callbackContext) {
		try {
			// The amount is in whole currency units; FrameBuilder sends cents, so 12.5 becomes
			// 1250.
			transac(args.getDouble(0), callbackContext);
		} catch (Exception ex) {
			RegisterError(ex, callbackContext);
		}
	}

	@Override
	public void refund(JSONArray args, CallbackContext callbackContext) {
		try {
			JSONObject data = new JSONObject(args.getString(0));
			TransactionData transactionData = TransactionData.build(data.getString("XmlDetails"));
			// Commas are stripped before parsing, so "1,234.50" becomes 1234.5; negating it makes
			// transac build a RefundFrame.
			transac(-1 * Double.parseDouble(transactionData.getImporte().replace(",", "")), callbackContext);
		} catch (Exception ex) {
			RegisterError(ex, callbackContext);
		}
	}

	@Override
	public void registerUndoFailure(JSONArray args, CallbackContext callbackContext) {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("El usuario acepta que no se cancelen las siguientes operaciones:\n");
			// Each argument is a JSON string with an XmlDetails entry; one unparsable entry sends
			// an error, and nothing is logged.
			for (int i = 0; i< args.length(); i++) {
				JSONObject data = new JSONObject(args.getString(i));
				TransactionData transactionData = TransactionData.build(data.getString("XmlDetails"));
				sb.append(String.format("  Transaction: %s Importe: %s\n", transactionData.getTicket(), transactionData.getImporte()));
			}

			// Logged at error level; success is reported only after every entry was parsed.
			logger.error(sb.toString());
			callbackContext.success();
		} catch (Exception ex) {
			RegisterError(ex, callbackContext);
		}
	}

	@Override
	public void unreferencedRefund(JSONArray args, CallbackContext callbackContext) {
		callbackContext.error("No están soportadas las devoluciones libres");
	}

	@Override
	public String[] getRequiredPermissions() {
		return new String[] { "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE" };
	}

	private void transac(double amount, CallbackContext callbackContext)
	{
		// transac returns at once; the result reaches callbackContext later, from a pool thread.
		cordova.getThreadPool().execute(() -> {
			Socket socket = null;
			try 
			{
				logger.info("Conectando con el pinpad...");
				InetAddress address = InetAddress.getByName(config.getIp());
				socket = new Socket(address, config.getPort());
				// The same 150 seconds the Adyen pinpad allows the cardholder, so a silent terminal
				// ends in an error instead of a wait for ever.
				socket.setSoTimeout(150000);

				DataInputStream pinpadIn = new DataInputStream(socket.getInputStream());
				DataOutputStream pinpadOut = new DataOutputStream(socket.getOutputStream());

				// The same 20-character id goes into the request frame and back to the caller as
				// TransactionId.
				String ticketId = Transaction.createId(20);
				// Zero counts as a sale. A refund of -12.5 is sent as a RefundFrame carrying 12.5,
				// which becomes 1250 cents.
				IFrame requestFrame = amount >= 0?
						new TransactionFrame()
								.setClearOneCustomerId(config.getCustomer())
								.setClearOneShopId(config.getShop())
								.setClearOnePosId(config.getPos())
								.setUser("")
								.setTicket(ticketId)
								.setNetAmount(amount) :
						new RefundFrame()
								.setClearOneCustomerId(config.getCustomer())
								.setClearOneShopId(config.getShop())
								.setClearOnePosId(config.getPos())
								.setUser("")
								.setTicket(ticketId)
								.setNetAmount(Math.abs(amount));
				sendFrame(pinpadOut, requestFrame);
				logger.info("Esperando respuesta...");
				// Each read inside readResponse may block up to the 150-second socket timeout.
				Response response = Response.create(readResponse(pinpadIn));

				logger.info("Respuesta recibida");

				if(response.getCode().isDCC())
				{
					logger.info("Procesando DCC...");
					sendFrame(pinpadOut, new DCCAckFrame());
					// The second reply carries the outcome; the DCC figures from the first reply
					// are attached to its data.
					response = Response.create(readResponse(pinpadIn), response.getData().getDccData());
				}

				// Only successful replies are acknowledged; a failed reply gets no frame back.
				if(response.getCode().isSuccess())
					sendFrame(pinpadOut, new AckFrame());

				if (response.getCode().isSuccess())
				{
					callbackContext.success(new JSONObject()
							.put("TransactionId", ticketId)
                    		.put("XmlDetails", response.getData().toXml())
							.put("TransactionType", TransactionType.ClearOne.ordinal()));
				}
				else
					callbackContext.error(response.getCode().getDescription());
			}
			catch (Exception ex) {
				RegisterError(ex, callbackContext);
			}
			finally {
				try {
					if (socket != null)
						socket.close();
				}
				catch (Exception ex) {
					RegisterError(ex, callbackContext);
				}
			}
		});
	}

	private void sendFrame(DataOutputStream pinpadOut, IFrame frame) throws IOException
	{
		byte[] data = frame.toByteArray();
		if (logger.isInfoEnabled())
			logger.info(String.format("Enviada trama: %s", new String(data, StandardCharsets.US_ASCII)));

		pinpadOut.write(frame.toByteArray());
	}

	private byte[] readResponse(DataInputStream pinpadIn) throws IOException, InterruptedException
	{
		// Bytes build up across reads until any received byte is 0x03; bytes after it in the same
		// read stay in the result, and FrameParser then requires that the last byte is ETX.
		ArrayList<Byte> result = new ArrayList<>();
		// Keep reading until the ETX byte arrives
		do {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();

			int bufferSize = 1024;
			byte[] data = new byte[bufferSize];
			// This blocks until the socket timeout. At end of stream read returns -1 and buffer.write
			// then throws.
			int numberOfReadBytes = pinpadIn.read(data);
			buffer.write(data, 0, numberOfReadBytes);

			ByteArrayUtils.addRange(result, buffer.toByteArray());
			Thread.sleep(10);
		} while(!result.contains(new Byte((byte) 0x03)));
		byte[] data = ByteArrayUtils.toByteArray(result);

		if(logger.isInfoEnabled())
			logger.info(String.format("Recibida trama: %s", new String(data, StandardCharsets.US_ASCII)));

		return data;
	}

	/**
	 * Sends ex.getMessage() to the caller, which is null for exceptions created without a message.
	 */
	private void RegisterError(Exception ex, CallbackContext callbackContext) {
		logger.error(ex.getMessage(), ex);
		callbackContext.error(ex.getMessage());
	}

}

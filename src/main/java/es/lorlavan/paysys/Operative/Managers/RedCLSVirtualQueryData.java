/*
 * Holds a start and end date for querying one terminal and turns them into the signed XML that
 * generateXML returns. buildQueryXML reads the terminal data and both dates, signs the inner
 * Version block with dc appended, then wraps that block in a CDATA Messages element followed by
 * the dc and Signature elements.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.content.Context;

import es.lorlavan.paysys.Utils.RedCLSTimeUtil;

import java.util.Date;

/**
 * Transaction data model to make a query
 */
public class RedCLSVirtualQueryData extends RedCLSGenericOperativeData {

	private static final String TAG  = RedCLSVirtualQueryData.class.getName();
	
	/**
	 * With the one-argument constructor both dates stay null until their setters run.
	 * buildQueryXML reads both, so they must be set before the XML is generated.
	 */
	private Date startDate = null;
	private Date endDate = null;
	
	public RedCLSVirtualQueryData(RedCLSTerminalData terminal) {
		super(terminal, 2);
	}
	
	public RedCLSVirtualQueryData(RedCLSTerminalData terminalData, Date sDate, Date eDate) {
		this(terminalData);
		this.setStartDate(sDate);
		this.setEndDate(eDate);
	}
	
	/**
	 * To generate the query XML to send to the back-end
	 * @param c Context
	 * The message returned has this layout:
	 * <![CDATA[
	 * 		<Messages>
	 * 			<Version Ds_Version="0.0">
	 * 				<Message>
	 * 					<MonitorMasiva>
	 * 						<Ds_MerchantCode>...</Ds_MerchantCode>
	 * 						<Ds_Terminal>...</Ds_Terminal>
	 * 						<Ds_Fecha_inicio>...</Ds_Fecha_inicio>
	 * 						<Ds_Fecha_fin>...</Ds_Fecha_fin>
	 * 					</MonitorMasiva>
	 * 				</Message>
	 * 			</Version>
	 * 			<dc>...</dc>
	 * 			<Signature>...</Signature>
	 * 		</Messages>
	 * ]]>
	 * @return <b>String</b> with the XML.
	 */

	private String buildQueryXML(Context c) {
		// dc is read once and used both in the signed text and in the dc element, so the two
		// always carry the same value.
		int dc = getTerminalData().getUser().getDc(c);
        // Start of the first day: year-month-day-00.00.00.000000
        String sDate = RedCLSTimeUtil.getAnoTimestamp(getStartDate())+"-"+RedCLSTimeUtil.getMesTimestamp(getStartDate())+"-"+ RedCLSTimeUtil.getDiaTimestamp(getStartDate())+"-00.00.00.000000";
        // End of the last day: year-month-day-23.59.59
        String eDate = RedCLSTimeUtil.getAnoTimestamp(getEndDate())+"-"+RedCLSTimeUtil.getMesTimestamp(getEndDate())+"-"+RedCLSTimeUtil.getDiaTimestamp(getEndDate())+"-23.59.59";

        StringBuilder builder = new StringBuilder();
        builder.append("<Version Ds_Version=\"0.0\">")
	        .append("<Message>")
	        .append("<MonitorMasiva>")
	        .append("<Ds_MerchantCode>").append(getTerminalData().getFuc()).append("</Ds_MerchantCode>")
	        .append("<Ds_Terminal>").append(getTerminalData().getTerminal()).append("</Ds_Terminal>")
	        .append("<Ds_Fecha_inicio>").append(sDate).append("</Ds_Fecha_inicio>")
	        .append("<Ds_Fecha_fin>").append(eDate).append("</Ds_Fecha_fin>")
	        .append("</MonitorMasiva>")
	        .append("</Message>")
	        .append("</Version>");

        // The signature is taken before the wrapper, dc and Signature elements are added, so it
        // covers only the Version block followed by dc as text. Any change to the builder above
        // this line changes what is signed.
        String signature = getSignatureMessage(c,builder.toString()+dc);

        // Inserting at index 0 puts the opening wrapper ahead of the already signed block; the
        // matching close is appended last.
        builder.insert(0, "<![CDATA[<Messages>");
        builder.append("<dc>")
	        .append(dc)
	        .append("</dc>");
        builder.append("<Signature>")
	        .append(signature)
	        .append("</Signature>");
        builder.append("</Messages>]]>");
        return builder.toString();
    }

	@Override
	protected String generateXML(Context c) {
		return this.buildQueryXML(c);
	}

	public Date getEndDate() {
		return endDate;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	@Override
	public String toString() {
		// The label reads RedCLSQueryData, and only the two dates are printed, not the terminal
		// data.
		return "RedCLSQueryData{" +
				"startDate=" + startDate +
				", endDate=" + endDate +
				'}';
	}
}

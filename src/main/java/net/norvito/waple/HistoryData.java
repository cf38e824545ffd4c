/*
 * Holds one request-history row as display strings: date, serial, result text and reason.
 */
package net.norvito.waple;

public class HistoryData {
	public String strDate;
	public String strSerial;
	public String strResult;
	public String strReason;

	HistoryData(String date, String serial, String result, String reason){
		strDate = date;
		strSerial = serial;
		strResult = result;
		strReason = reason;
	}
}

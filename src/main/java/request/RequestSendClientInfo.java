/*
 * Receives the client's os and version strings as two length-prefixed fields, replies with a fixed
 * text, and keeps both values for display.
 */
package request;

import java.net.Socket;

import response.Response;

import util.UtilByte;
import util.UtilLog;

public class RequestSendClientInfo extends Request {

	/**
	 * Both stay null until process runs, so display logs null if it is called earlier.
	 */
	private String os;
	private String ver;

	public RequestSendClientInfo(byte[] in_data) {
		super(in_data);
		id = Request.ID_SEND_CLIENT_INFO;
	}

	public byte[] process() throws Exception {

		int idx_start = 1;
		int len_os = UtilByte.byteArrayToInt(data, idx_start);
		idx_start += 4;
		os = new String(data, idx_start, len_os);
		idx_start += len_os;
		int len_version = UtilByte.byteArrayToInt(data, idx_start);
		idx_start += 4;
		// The second field starts right after the first; with a 3-byte os its length is read at
		// offset 8.
		ver = new String(data, idx_start, len_version);
		idx_start += len_version;

		Response rsp = new Response(Request.ID_SEND_CLIENT_INFO);

		rsp.setString("info");

		return rsp.toBytes();
	}

	public void display(Socket socket) throws Exception {
		UtilLog.writeInfo("    client info for  " + socket.getInetAddress());
		UtilLog.writeInfo("        os: " + os);
		UtilLog.writeInfo("        flash version: " + ver);
	}
}

/*
 * Base type for client requests. Each request is a byte array whose first byte is the request id
 * and whose remaining bytes are parsed by the subclass. isValid screens an id byte, factory builds
 * the matching subclass, and ClientHandler calls process to get the encoded response bytes.
 */
package request;

import util.UtilByte;
import util.UtilLog;

public abstract class Request {

	/**
	 * Set by each subclass constructor to its own id constant.
	 */
	int id;
	byte[] data;

	// ids of the requests
	public final static int ID_TEST = 0x01;
	public final static int ID_GET_APP_INFO = 0x02;
	public final static int ID_GET_QUIZ_QUESTIONS = 0x03;
	public final static int ID_SEND_QUIZ_RESULTS = 0x04;
	public final static int ID_GET_EMAILS = 0x05;
	public final static int ID_LOGIN = 0x06;
	public final static int ID_SEND_CLIENT_INFO = 0x07;
	/**
	 * Neither isValid nor factory accepts this id.
	 */
	public final static int ID_DO_NOT_USE_1 = 0x36;
	public final static int ID_HANDLE_POLICY_FILE = 0x3C;

	public Request(byte[] in_data) {
		data = in_data;
	}

	/**
	 * The byte is widened with sign extension before each comparison; every accepted id is below
	 * 0x80, so each matches its constant.
	 */
	public static boolean isValid(byte data) throws Exception {
		if (data == Request.ID_TEST)
			return true;
		else if (data == Request.ID_GET_APP_INFO)
			return true;
		else if (data == Request.ID_GET_QUIZ_QUESTIONS)
			return true;
		else if (data == Request.ID_SEND_QUIZ_RESULTS)
			return true;
		else if (data == Request.ID_GET_EMAILS)
			return true;
		else if (data == Request.ID_LOGIN)
			return true;
		else if (data == Request.ID_SEND_CLIENT_INFO)
			return true;
		else if (data == Request.ID_HANDLE_POLICY_FILE)
			return true;
		else
			return false;
	}

	public static Request factory(byte[] in_data) throws Exception {
		Request req = null;

		byte req_id = getId(in_data);

		if (req_id == Request.ID_TEST)
			req = new RequestTest(in_data);
		else if (req_id == Request.ID_GET_APP_INFO)
			req = new RequestGetAppInfo(in_data);
		else if (req_id == Request.ID_GET_QUIZ_QUESTIONS)
			req = new RequestGetQuizQuestions(in_data);
		else if (req_id == Request.ID_HANDLE_POLICY_FILE)
			req = new RequestHandlePolicyFile(in_data);
		else if (req_id == Request.ID_SEND_QUIZ_RESULTS)
			req = new RequestSendQuizResults(in_data);
		else if (req_id == Request.ID_GET_EMAILS)
			req = new RequestGetEmails(in_data);
		else if (req_id == Request.ID_LOGIN)
			req = new RequestLogin(in_data);
		else if (req_id == Request.ID_SEND_CLIENT_INFO)
			req = new RequestSendClientInfo(in_data);
		else {
			// An unknown id dumps the raw bytes to the log before failing.
			UtilLog.writeInfo("Dump for unsupported request:"
					+ UtilByte.byteArrayToString(in_data) + ":");
			throw new Exception("        ERROR: unsupported request type "
					+ req_id);
		}
		return req;
	}

	private static byte getId(byte[] byte_req) {
		// An empty array throws here, because index 0 does not exist.
		return byte_req[0];
	}

	public abstract byte[] process() throws Exception;
};

/*
 * Serves one client connection on its own thread. It reads the raw request bytes, answers a
 * policy-file request with an XML policy, and otherwise passes the bytes through
 * UtilCipher.decrypt, builds a Request from them and writes back its cipher-encrypted response.
 * Streams and socket are closed in finally, then the audit step runs, and last the handler removes
 * itself from the Server's list. A failure is logged and mailed, and the client gets no response.
 */
package base;

import config.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

import request.Request;
import request.RequestSendClientInfo;

import util.UtilCipher;
import util.UtilEmail;
import util.UtilLog;

public class ClientHandler extends Thread {
	private Socket socket;
	private Server server;
	/**
	 * Bytes taken per read in the request loop; this bounds one chunk, not the request, which can
	 * span many reads.
	 */
	private static final int CYCLE_BUFFER_SIZE = 4096;
	/**
	 * Milliseconds of silence after which a request is taken as complete; it is set as the socket
	 * read timeout.
	 */
	private static final int REQUEST_END_WAIT = 500;

	public ClientHandler(Server in_server, Socket in_socket) {
		server = in_server;
		socket = in_socket;
	}

	public void run() {
		InputStream in = null;
		OutputStream out = null;
		byte[] data_response = null;
		byte[] data_request = null;
		try {

			in = socket.getInputStream();
			out = socket.getOutputStream();

			// A null result means an invalid id or a policy request that was already answered, so
			// nothing more is sent.
			data_request = getRequestFromClient(in, out);
			if (data_request != null) {
				if (data_request[0] == Request.ID_HANDLE_POLICY_FILE)
					UtilLog.writeInfo("        INFO: sent policy file to: "
							+ socket.getInetAddress());
				else {
					UtilCipher.decrypt(data_request);
					data_response = processRequest(data_request);
					sendResponseToClient(out, data_response);
				}
			}
		} catch (Exception e) {
			// On any failure the client gets no response; the error is mailed and logged with the
			// peer address.
			UtilEmail.postMail(Config.email_for_logging,
					"error processing request from: "
							+ socket.getInetAddress(), "",
					Config.email_for_logging);
			UtilLog.writeInfo("        ERROR: from "
					+ socket.getInetAddress() + ":" + e.getMessage());
			e.printStackTrace();
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
				if (socket != null)
					socket.close();
			} catch (Exception e) {
				UtilLog
						.writeInfo("        ERROR: unable to close handles for "
								+ socket.getInetAddress());
				e.printStackTrace();
			}
		}
		// Audits run after the socket is closed, and a failure here is only logged so that the
		// handler is still removed from the server's list below.
		try {
			updateAudits(data_request);
		} catch (Exception e) {
			UtilLog.writeInfo("        ERROR: unable to write out audits for "
					+ socket.getInetAddress());
		}
		// Frees this handler's slot so Server can accept new connections under its max_threads
		// cap.
		server.removeClientHandler(this);
	}

	private void sendPolicyFile(OutputStream out) throws Exception {
		String policy = "";
		policy += "<?xml version=\"1.0\"?>";
		policy += "<!DOCTYPE cross-domain-policy SYSTEM \"http://www.macromedia.com/xml/dtds/cross-domain-policy.dtd\">";
		policy += "<cross-domain-policy>";
		policy += "<allow-access-from domain=\"*\" to-ports=\"" + Config.port
				+ "\" />";
		// The policy text ends with a NUL byte, and getBytes encodes it in the platform default
		// charset.
		policy += "</cross-domain-policy>\0";

		out.write(policy.getBytes());
	}

	// returns null for an invalid request id or a policy file request
	private byte[] getRequestFromClient(InputStream in, OutputStream out)
			throws Exception {

		try {
			ByteArrayOutputStream data = new ByteArrayOutputStream();

			// read request id
			byte request_id = (byte) in.read();

			// decrypt request id
			byte decrypted_request_id = 0;
			// A raw byte equal to the policy id is used as it is; any other id byte passes through
			// UtilCipher.decrypt before validation.
			if (request_id == Request.ID_HANDLE_POLICY_FILE)
				decrypted_request_id = request_id;
			else
				decrypted_request_id = UtilCipher.decrypt(request_id);

			if (!Request.isValid(decrypted_request_id)) {
				return null;
			}

			// check for policy file request
			if (decrypted_request_id == Request.ID_HANDLE_POLICY_FILE) {
				sendPolicyFile(out);
				return null;
			}

			// The raw, still-encrypted id byte is stored, so run can hand the whole array to the
			// cipher at once.
			data.write(request_id);
			// start cycle to read the data, until the client closes its side
			// or sends nothing more for REQUEST_END_WAIT ms
			byte[] temp_data = new byte[CYCLE_BUFFER_SIZE];

			// Each read waits at most REQUEST_END_WAIT ms; a body arriving as 4096, 4096 and 1808
			// bytes followed by silence yields 10001 bytes with the id, and the swallowed timeout
			// ends the loop.
			socket.setSoTimeout(REQUEST_END_WAIT);
			try {
				for (int val = in.read(temp_data, 0, temp_data.length); val != -1; val = in
						.read(temp_data, 0, temp_data.length)) {
					for (int i = 0; i < val; i++)
						data.write(temp_data[i]);
				}// end of for loop
			} catch (SocketTimeoutException e) {
			}

			if (data.toByteArray().length < 1)
				throw new Exception("WARNING: data had a length of:"
						+ data.toByteArray().length + " from client "
						+ socket.getInetAddress());
			else
				return data.toByteArray();
		} catch (Exception e) {
			// Any failure, including the policy write, is rethrown with a generic message naming
			// the peer, so the original cause is not kept.
			throw new Exception(
					"ERROR: unable to get request from client "
							+ socket.getInetAddress());
		}
	}

	private byte[] processRequest(byte[] data) throws Exception {
		Request req = Request.factory(data);
		String message = "processing " + req.toString() + " for "
				+ socket.getInetAddress() + "\n";
		// The trailing newline is trimmed away again, together with any leading or trailing spaces
		// of req.toString(), and then eight spaces of indent are added.
		message = message.trim();
		message = "        " + message;
		UtilLog.writeInfo(message);
		byte[] data_response = req.process();
		// Client info is logged only after process, because display prints the fields that process
		// parses.
		if (req instanceof RequestSendClientInfo) {
			RequestSendClientInfo req_client = (RequestSendClientInfo) req;
			req_client.display(socket);
		}
		return data_response;
	}

	// send the array of encrypted bytes
	private void sendResponseToClient(OutputStream out, byte[] data)
			throws Exception {
		// The response goes through the cipher before writing; a write failure becomes a generic
		// exception for run to log.
		UtilCipher.encrypt(data);
		try {
			out.write(data);
		} catch (Exception e) {
			throw new Exception(
					"ERROR: unable to send response to client "
							+ socket.getInetAddress());
		}
	}

	private void updateAudits(byte[] data) throws Exception {
		if (data == null)
			return;
		// Only an app-info id triggers an audit mail; data[0] is the first byte of the array that
		// run handed to the cipher.
		if (data[0] == Request.ID_GET_APP_INFO)
			UtilEmail.postMail(Config.email_for_logging,
					"user got app info: " + socket.getInetAddress(), "",
					Config.email_for_logging);
	}
}

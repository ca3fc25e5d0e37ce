/*
 * Handles the emails request by replying with a fixed text string in a Response tagged with
 * ID_GET_EMAILS.
 */
package request;

import response.Response;

public class RequestGetEmails extends Request {
	public RequestGetEmails(byte[] in_data) {
		super(in_data);
		id = Request.ID_GET_EMAILS;
	}

	public byte[] process() throws Exception {
		String str_username = new String(this.data, 1, this.data.length - 1);

		Response rsp = new Response(Request.ID_GET_EMAILS);
		
		String str = "this was from the java server!";
		
		rsp.setString(str);
		
		return rsp.toBytes();
	}
}

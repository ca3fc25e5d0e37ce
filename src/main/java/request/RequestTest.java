/*
 * Test request whose process builds a Response tagged with ID_TEST that carries a fixed string.
 */
package request;

import response.Response;

public class RequestTest extends Request {
	public RequestTest(byte[] in_data) {
		super(in_data);
		id = Request.ID_TEST;
	}

	public byte[] process() {
		Response rsp = new Response(Request.ID_TEST);
		rsp.setString("wohoo3");
		return rsp.toBytes();
	}
}

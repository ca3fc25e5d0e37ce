/*
 * Request type for the policy-file id; its process step does nothing and returns null instead of a
 * response.
 */
package request;

public class RequestHandlePolicyFile extends Request {
	public RequestHandlePolicyFile(byte[] in_data) {
		super(in_data);
		id = Request.ID_HANDLE_POLICY_FILE;
	}

	public byte[] process() {
		// do nothing
		return null;
	}
}

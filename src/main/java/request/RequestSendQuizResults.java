/*
 * Forwards quiz results to the group's result URL and replies 0 on failure, or 1 followed by the
 * remote reply.
 */
package request;

import db.Database;

import java.sql.ResultSet;

import response.Response;

import util.UtilLog;
import util.UtilNet;

public class RequestSendQuizResults extends Request {
	public RequestSendQuizResults(byte[] in_data) {
		super(in_data);
		id = Request.ID_SEND_QUIZ_RESULTS;
	}

	public byte[] process() throws Exception {
		String url_set_quiz_results = null;
		String the_data = new String(this.data);
		// The whole array, id byte included, is split on colons: field 0 holds the id, field 1 the
		// group id and field 2 the results, so results containing a colon are cut at it, and fewer
		// than three fields throws.
		String[] fields = the_data.split(":");
		String group_id = fields[1];
		String results = fields[2];

		Response rsp = new Response(Request.ID_SEND_QUIZ_RESULTS);

		String str_out = "0";
		String result_response = "";

		Database db = new Database();

		try {
			ResultSet rs = db
					.callRead("select url_set_quiz_results from groups where id=?",
							group_id);
			boolean ret = rs.next();
			if (ret) {
				url_set_quiz_results = rs.getString("url_set_quiz_results");
			}

			if (url_set_quiz_results == null)
				str_out = "0";
			else {
				// The results text is posted unchanged as the body.
				result_response = UtilNet.httpPost(url_set_quiz_results,
						results);
				if (result_response.startsWith("There is no quiz"))
					str_out = "0";
				else {
					str_out = "1";
					str_out = str_out + result_response;
				}
			}
		} catch (Exception e) {
			// Errors are logged, and the reply keeps whatever value it had, which is 0 unless 1
			// was already set.
			UtilLog.writeInfo("database error:" + e.getMessage());
		}

		db.shutdown();

		rsp.setString(str_out);

		return rsp.toBytes();
	}
}

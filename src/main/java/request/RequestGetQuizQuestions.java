/*
 * Fetches quiz questions for a user. It parses four length-prefixed fields from the request, looks
 * up the group's quiz URL and posts the course module and user ids to it. The reply string is 0
 * for failure, or 1 followed by the remote body.
 */
package request;

import db.Database;

import java.net.URLEncoder;
import java.sql.ResultSet;

import response.Response;

import util.UtilByte;
import util.UtilLog;
import util.UtilNet;

public class RequestGetQuizQuestions extends Request {
	public RequestGetQuizQuestions(byte[] in_data) {
		super(in_data);
		id = Request.ID_GET_QUIZ_QUESTIONS;
	}

	public byte[] process() throws Exception {
		String url_quiz = null;
		// Each field is a 4-byte length read by UtilByte.byteArrayToInt, followed by that many
		// bytes; a 2-byte group id sits at offsets 5 and 6, so the next length starts at 7.
		int idx_start = 1;
		int len_group_id = UtilByte.byteArrayToInt(data, idx_start);
		idx_start += 4;
		String group_id = new String(data, idx_start, len_group_id);
		idx_start += len_group_id;
		int len_user_id = UtilByte.byteArrayToInt(data, idx_start);
		idx_start += 4;
		String user_id = new String(data, idx_start, len_user_id);
		idx_start += len_user_id;
		int len_quiz_id = UtilByte.byteArrayToInt(data, idx_start);
		idx_start += 4;
		String quiz_id = new String(data, idx_start, len_quiz_id);
		idx_start += len_quiz_id;
		int len_course_module_id = UtilByte.byteArrayToInt(data, idx_start);
		idx_start += 4;
		String course_module_id = new String(data, idx_start,
				len_course_module_id);
		idx_start += len_course_module_id;

		Response rsp = new Response(Request.ID_GET_QUIZ_QUESTIONS);

		String str_out = "0";
		String quiz_response = "";

		Database db = new Database();

		try {
			ResultSet rs = db
					.callRead("select url_quiz from groups where id=?",
							group_id);
			boolean ret = rs.next();
			if (ret) {
				url_quiz = rs.getString("url_quiz");
			}

			// With no group row or a null url_quiz the reply is 0 and no network call is made.
			if (url_quiz == null)
				str_out = "0";
			else {
				quiz_response = UtilNet
						.httpPost(url_quiz, "course_module="
								+ URLEncoder.encode(course_module_id, "UTF-8")
								+ "&user_id="
								+ URLEncoder.encode(user_id, "UTF-8"));
				// This prefix from the remote server means the module was not found.
				if (quiz_response.startsWith("There is no coursemodule"))
					str_out = "0";
				else {
					str_out = "1";
					str_out = str_out + quiz_response;
				}
			}
		} catch (Exception e) {
			// Errors are only logged, so the client still gets a reply, which is 0 unless 1 was
			// already set.
			UtilLog.writeInfo("database error:" + e.getMessage());
		}

		db.shutdown();

		rsp.setString(str_out);

		return rsp.toBytes();
	}
}

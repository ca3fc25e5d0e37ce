/*
 * Checks a user's credentials against the group's remote login URL and records the user locally on
 * success. It parses group id, username and password as length-prefixed fields, reads url_auth for
 * the group and posts the credentials to it. The reply is 0 on any failure, or 1 followed by the
 * remote reply.
 */
package request;

import db.Database;

import java.net.URLEncoder;
import java.sql.ResultSet;

import response.Response;

import util.UtilByte;
import util.UtilLog;
import util.UtilNet;

public class RequestLogin extends Request {
	public RequestLogin(byte[] in_data) {
		super(in_data);
		id = Request.ID_LOGIN;
	}

	public byte[] process() throws Exception {
		String url_auth = null;
		UtilLog.writeInfo("      login message start");
		int idx_start = 1;
		int len_group_id = UtilByte.byteArrayToInt(data, idx_start);
		idx_start += 4;
		String group_id = new String(data, idx_start, len_group_id);
		idx_start += len_group_id;
		int len_username = UtilByte.byteArrayToInt(data, idx_start);
		idx_start += 4;
		String username = new String(data, idx_start, len_username);
		idx_start += len_username;
		int len_password = UtilByte.byteArrayToInt(data, idx_start);
		idx_start += 4;
		String password = new String(data, idx_start, len_password);

		UtilLog.writeInfo("        got data");
		UtilLog.writeInfo("          group id: " + group_id);
		UtilLog.writeInfo("          username: " + username);

		Response rsp = new Response(Request.ID_LOGIN);

		String str_out = "0";
		String auth_response = "";

		Database db = new Database();

		try {
			ResultSet rs = db
					.callRead("select url_auth from groups where id=?",
							group_id);
			UtilLog.writeInfo("        finished db call");
			boolean ret = rs.next();
			if (ret) {
				url_auth = rs.getString("url_auth");
			}

			// An unknown group or a null URL fails without posting.
			if (url_auth == null)
				str_out = "0";
			else {
				auth_response = UtilNet.httpPost(url_auth, "username="
						+ URLEncoder.encode(username, "UTF-8") + "&password="
						+ URLEncoder.encode(password, "UTF-8"));
				UtilLog.writeInfo("        finished net call to moodle");
				// The remote server signals a rejected login with this prefix.
				if (auth_response.startsWith("can't log in!")) {
					str_out = "0";
					UtilLog.writeInfo("          unable to login");
				} else {
					str_out = "1";
					rs = db.callRead("select username from users where username=?"
							+ " and group_id = ?", username, group_id);
					UtilLog.writeInfo("          success");
					UtilLog.writeInfo("        finished 2nd db call");
					ret = rs.next();

					// The first successful login for this username in this group adds a users row,
					// binding username then group_id in the table's column order.
					if (ret == false) {
						db.callWrite("insert into users values(?,?)",
								username, group_id);
					}

					str_out = str_out + auth_response;
				}
			}
		} catch (Exception e) {
			UtilLog.writeInfo("database error:" + e.getMessage());
			// A failure after the remote login succeeded still resets the reply to 0.
			str_out = "0";
		}

		db.shutdown();

		rsp.setString(str_out);

		UtilLog.writeInfo("      login message end");

		return rsp.toBytes();
	}
}

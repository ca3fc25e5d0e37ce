/*
 * Answers an app-info request with every row of the apps table flattened into one string. Records
 * are joined by commas and the seven columns of a record by colons, in the form
 * name:swf:1.0:1.0:0:0:bg, and an empty table gives an empty string.
 */
package request;

import db.Database;

import java.sql.ResultSet;

import response.Response;

import util.UtilLog;

public class RequestGetAppInfo extends Request {
	public RequestGetAppInfo(byte[] in_data) {
		super(in_data);
		id = Request.ID_GET_APP_INFO;
	}

	public byte[] process() throws Exception {
		Response rsp = new Response(Request.ID_GET_APP_INFO);

		Database db = new Database();

		StringBuffer str = new StringBuffer();

		try {
			ResultSet rs = db.callRead("select * from apps");
			while (rs.next()) {
				// The comma goes before every record except the first.
				if (str.length() > 0)
					str.append(",");
				String name = rs.getString("name");
				String swf_name = rs.getString("swf_name");
				Float scale_x = rs.getFloat("scale_x");
				Float scale_y = rs.getFloat("scale_y");
				Integer offset_x = rs.getInt("offset_x");
				Integer offset_y = rs.getInt("offset_y");
				String bg_color = rs.getString("bg_color");

				str.append(name);
				str.append(":");
				str.append(swf_name);
				str.append(":");
				str.append(scale_x);
				str.append(":");
				str.append(scale_y);
				str.append(":");
				str.append(offset_x);
				str.append(":");
				str.append(offset_y);
				str.append(":");
				str.append(bg_color);
			}
		} catch (Exception e) {
			UtilLog.writeInfo("database error:" + e.getMessage());
			// The connection is closed before the error is rethrown, leaving ClientHandler to log
			// it with no reply sent.
			db.shutdown();
			throw e;
		}

		db.shutdown();

		rsp.setString(str.toString());

		return rsp.toBytes();
	}
}

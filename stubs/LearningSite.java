// Stand-in for the learning site (a Moodle site) that the server reaches over HTTP,
// with only the pages it posts to: /auth (RequestLogin), /quiz (RequestGetQuizQuestions)
// and /results (RequestSendQuizResults). Its users, course modules and quizzes are read
// from stubs/learning_site.txt; the results it is sent are kept while it runs.
// Start it from the project's root: java stubs/LearningSite.java <port>

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads users, course modules and quizzes from a tab-separated file into maps, then serves three
 * paths on the loopback address, each decoding the url-encoded request body, looking the ids up
 * and replying with plain text and status 200, failures included. Attempts are counted per quiz
 * and user in memory under a lock, so they restart with the process.
 */
public class LearningSite {
	private static Map<String, String[]> users = new HashMap<String, String[]>();
	private static Map<String, String> modules = new HashMap<String, String>();
	private static Map<String, String> quizzes = new HashMap<String, String>();
	private static Map<String, Integer> attempts = new HashMap<String, Integer>();

	public static void main(String[] args) throws Exception {
		for (String line : Files.readAllLines(Path.of("stubs/learning_site.txt"))) {
			String[] fields = line.split("\t");
			if (fields[0].equals("user"))
				users.put(fields[1], fields);
			else if (fields[0].equals("module"))
				modules.put(fields[1], fields[2]);
			else if (fields[0].equals("quiz"))
				quizzes.put(fields[1], fields[2]);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(
				InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/auth", ex -> answer(ex, auth(readForm(ex))));
		server.createContext("/quiz", ex -> answer(ex, quiz(readForm(ex))));
		server.createContext("/results", ex -> answer(ex, results(readForm(ex))));
		server.start();
		System.out.println("learning site listening on port " + args[0]);
	}

	private static String auth(Map<String, String> form) {
		String[] user = users.get(form.get("username"));
		if (user == null || !user[2].equals(form.get("password")))
			return "can't log in!";
		return "user_id=" + user[3] + "&fullname="
				+ URLEncoder.encode(user[4], StandardCharsets.UTF_8);
	}

	private static String quiz(Map<String, String> form) {
		String course_module = form.get("course_module");
		String questions = modules.get(course_module);
		if (questions == null)
			return "There is no coursemodule with id " + course_module;
		return "questions of course module " + course_module + " for user "
				+ form.get("user_id") + ": " + questions;
	}

	private static synchronized String results(Map<String, String> form) {
		String name = quizzes.get(form.get("quiz"));
		if (name == null)
			return "There is no quiz with id " + form.get("quiz");
		String key = form.get("quiz") + "/" + form.get("user_id");
		attempts.merge(key, 1, Integer::sum);
		return "results recorded for quiz " + name + ", user "
				+ form.get("user_id") + ", attempt " + attempts.get(key)
				+ ": " + form.get("answers");
	}

	private static Map<String, String> readForm(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(ex.getRequestBody().readAllBytes(),
				StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int idx = pair.indexOf('=');
			if (idx > 0)
				form.put(pair.substring(0, idx), URLDecoder.decode(
						pair.substring(idx + 1), StandardCharsets.UTF_8));
		}
		return form;
	}

	private static void answer(HttpExchange ex, String str_out) throws IOException {
		byte[] data = str_out.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, data.length);
		ex.getResponseBody().write(data);
		ex.close();
	}
}

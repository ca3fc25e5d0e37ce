package base;

import static base.ServerTest.request;
import static base.ServerTest.send;
import static org.junit.jupiter.api.Assertions.*;

import db.Database;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// runs the stand-in learning site of stubs/ on localhost, with group 9001 pointing at it
public class LearningSiteTest {
	private static final String GROUP_ID = "9001";
	private static final String SITE_URL = "http://localhost:9845/";
	private static Process site;

	@BeforeAll
	public static void start() throws Exception {
		ServerTest.start();
		site = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/LearningSite.java", "9845").directory(new File(".."))
				.redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(site.getInputStream())).readLine();
		assertTrue(line.startsWith("learning site listening"), line);
		cleanUp();
		Database db = new Database();
		db.callWrite("insert into groups values(?,?,?,?)", GROUP_ID, SITE_URL + "auth",
				SITE_URL + "quiz", SITE_URL + "results");
		db.shutdown();
	}

	@AfterAll
	public static void stop() throws Exception {
		site.destroy();
		cleanUp();
	}

	private static void cleanUp() throws Exception {
		Database db = new Database();
		db.callWrite("delete from groups where id=?", GROUP_ID);
		db.callWrite("delete from users where group_id=?", GROUP_ID);
		db.shutdown();
	}

	@Test
	public void loginRecordsUserOnce() throws Exception {
		for (int i = 0; i < 2; i++)
			assertEquals("1user_id=3&fullname=Alice+Adams",
					send(request(0x06, GROUP_ID, "alice", "secret1")));
		Database db = new Database();
		ResultSet rs = db.callRead("select count(*) from users where username=? and group_id=?",
				"alice", GROUP_ID);
		rs.next();
		assertEquals(1, rs.getInt(1));
		db.shutdown();
	}

	@Test
	public void quizQuestions() throws Exception {
		assertEquals("1questions of course module 11 for user 3: 1. 2+2=?;3;4;5|2. 3*3=?;6;9;12",
				send(request(0x03, GROUP_ID, "3", "7", "11")));
	}

	@Test
	public void quizResultsAreRecorded() throws Exception {
		byte[] data = ("\u0004:" + GROUP_ID + ":quiz=8&user_id=4&answers=Paris,Jupiter").getBytes();
		assertEquals("1results recorded for quiz Geography, user 4, attempt 1: Paris,Jupiter", send(data));
		assertEquals("1results recorded for quiz Geography, user 4, attempt 2: Paris,Jupiter", send(data));
	}

	@Test
	public void failuresAnswerZero() throws Exception {
		assertEquals("0", send(request(0x06, GROUP_ID, "alice", "wrong")));
		assertEquals("0", send(request(0x06, "9002", "alice", "secret1")));
		assertEquals("0", send(request(0x03, GROUP_ID, "3", "7", "99")));
		assertEquals("0", send(("\u0004:" + GROUP_ID + ":quiz=99&user_id=4&answers=a").getBytes()));
	}
}

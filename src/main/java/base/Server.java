/*
 * Accepts TCP connections on the configured port and starts one ClientHandler thread per socket,
 * with at most Config.max_threads running at once. init must run first so that Config and the
 * listening socket exist, and process then loops forever. Each handler removes itself from the
 * shared list when it finishes, which frees room for new connections.
 */
package base;

import config.Config;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import util.UtilEmail;
import util.UtilLog;

public class Server {
	private static String VERSION = "Server.1.0";
	ServerSocket server;
	Vector<ClientHandler> list_thread;

	public static void main(String[] args) {
		try {
			new Server();
		} catch (Exception e) {
			UtilLog.writeInfo("server has exited with error: " + e.getMessage());
			e.printStackTrace();
		}
	}

	public Server() throws Exception {
		init();
		UtilEmail.postMail(Config.email_for_logging, "spark server started",
				"spark server started", Config.email_for_logging);
		// process only leaves by throwing, and the exception then reaches main.
		process();
		String message = "spark server stopped";
		UtilLog.writeInfo(message);
		UtilEmail.postMail(Config.email_for_logging, message, message,
				Config.email_for_logging);
	}

	private void init() throws Exception {
		Config.setFile("../conf/server.cfg");
		UtilLog.clear();
		UtilLog.writeInfo("spark server starting on port " + Config.port);
		server = new ServerSocket(Config.port);
		UtilLog.writeInfo("supporting " + Config.max_threads + " threads");
		// The initial capacity is max_threads, growing by one; Vector synchronizes adds from the
		// accept loop and removes from handler threads.
		list_thread = new Vector<ClientHandler>(Config.max_threads, 1);
		UtilLog.writeInfo("version " + VERSION);
	}

	private void process() throws Exception {
		// catch all socket related exceptions
		do {
			try {
				Socket socket = server.accept();
				// Only the accept thread checks the size and adds, while handlers only remove, so
				// the count can only drop between the check and the add.
				if (list_thread.size() < Config.max_threads) {
					UtilLog.writeInfo("    starting thread for socket "
							+ socket.getInetAddress());
					ClientHandler thread = new ClientHandler(this, socket);
					list_thread.add(thread);
					thread.start();
				} else {
					UtilLog
							.writeInfo("    ERROR: unable to accept socket from "
									+ socket.getInetAddress()
									+ " due to max threads");
					// A rejected socket is closed without any reply, and a mail is sent for each
					// rejection.
					socket.close();
					UtilEmail.postMail(Config.email_for_logging,
							"max threads reached", "",
							Config.email_for_logging);
				}
			} catch (IOException e) {
				// Accept errors are reported and the loop keeps running; other exception types
				// leave process and the constructor.
				e.printStackTrace();
				UtilEmail.postMail(Config.email_for_logging,
						"server exception", e.getMessage(),
						Config.email_for_logging);
			}
		} while (true);
	}

	public void removeClientHandler(ClientHandler ch) {
		list_thread.remove(ch);
		UtilLog.writeInfo("    ending thread. (" + list_thread.size() + ")");
	}
}

/*
 * Runs a chat session over repeated HTTP POST requests. `start` launches a worker thread whose
 * `run` method logs in first. It then loops every 100 ms, either sending all queued messages as
 * one request or sending a keep-alive after an idle timeout, and dispatches each non-empty reply.
 * Nearly all state is static, so the streams, last response, byte counters, stop flags and worker
 * reference are shared between the caller's thread and the worker. `shutdown` queues a logout
 * command and waits up to two seconds for the worker to clear, while `stop` only raises the stop
 * flag and waits the same time.
 */
package app.http;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

import app.chat.GameConnection;
import app.chat.GameMidlet;
import app.HttpUtil;
import app.chat.LobbyMenu;
import app.chat.MessageDispatcher;
import app.chat.RoomCanvas;
import app.chat.RoomConfig;
import app.chat.ScreenController;

/**
 * Lightweight HTTP implementation of the chat connection.
 * Runs a polling loop on a worker thread that sends queued messages and keep-alives.
 */
public final class HttpSession implements GameConnection {

	/**
	 * Set true by `reset`, `stop` and a failed login, and set false only in `startThread`, right
	 * before the worker starts.
	 */
	public static boolean stopped = true;

	private HttpConnection connection = null;
	/**
	 * Once set, `queue` drops new messages, keep-alives stop, and `run` ends its loop three
	 * seconds after `stopTime` even if the logout never completes.
	 */
	boolean closing = false;
	/**
	 * Set when `run` fails with an exception, so the next login keeps the pending buffer and sends
	 * prior=1; `stop` clears it.
	 */
	static boolean reconnect = false;
	/**
	 * Cleared at the end of `run` or after a logout is sent; `shutdown` and `waitForWorker` poll
	 * it to learn that the session has ended.
	 */
	static Thread worker = null;

	/**
	 * `baseBytes` counts characters posted and `receivedBytes` counts characters of responses;
	 * nothing here resets them.
	 */
	static long baseBytes = 0, receivedBytes = 0;
	static long startTime = 0, stopTime = 0, lastActiveTime = 0;

	/** Enables the vtime/vlen echo check on server responses. */
	static boolean checksumEnabled = false;

	/** The most recent server response. */
	static String response = null;

	/** Pending outbound messages queue. */
	static StringBuffer sendBuffer = new StringBuffer(200);
	static OutputStream outputStream = null;
	static DataInputStream inputStream = null;

	/**
	 * Starting the idle timer here means the first keep-alive waits a full timeout.
	 */
	public HttpSession() {
		lastActiveTime = System.currentTimeMillis();
	}

	/**
	 * Messages are joined with '|', so queuing "a" then "b" gives "a|b", which `run` sends as a
	 * single request.
	 */
	public final void queue(String message) {
		if (message == null || closing) {
			return;
		}
		synchronized (sendBuffer) {
			if (sendBuffer.length() > 0) {
				sendBuffer.append('|');
			}
			sendBuffer.append(message);
		}
	}

	/**
	 * Discards all queued outbound messages.
	 */
	public final void clearBuffer() {
		synchronized (sendBuffer) {
			if (sendBuffer.length() > 0) {
				sendBuffer.delete(0, sendBuffer.length());
			}
		}
	}

	private final void reset() {

		stopped = true;
		closeStreams();

	}

	/**
	 * Each close failure is swallowed and each reference is nulled, so repeated calls do nothing
	 * more.
	 */
	private final void closeStreams() {
		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (Exception i) {
			}

			outputStream = null;
		}

		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (Exception i) {
			}

			inputStream = null;
		}

		if (connection != null) {
			try {
				connection.close();
			} catch (Exception i) {
			}

		}

		connection = null;
	}

	public final void shutdown() {
		try {
			if (!stopped) {
				// The buffer is emptied first so the logout command "10" is the only content sent,
				// and `closing` is set only after queuing because `queue` ignores messages once
				// closing.
				clearBuffer();
				queue(String.valueOf(10));
				closing = true;
				stopTime = System.currentTimeMillis();

				// The wait ends when `sendWithRetry` or `run` clears `worker`; `reset` runs either
				// way.
				while (worker != null && System.currentTimeMillis() - stopTime < 2000L) {
					Thread.yield();
				}
			}
		} catch (Exception e) {
		}

		reset();
	}

	private final void login() {
		closeStreams();

		// On a reconnect, messages queued before the failure survive and are sent after login.
		if (!reconnect) {
			clearBuffer();
		}

		StringBuffer loginRequest = new StringBuffer(100);
		loginRequest.append(27);
		loginRequest.append("&v=" + GameMidlet.version);
		loginRequest.append("&ism=1");
		loginRequest.append("&gameid=");
		loginRequest.append(RoomCanvas.gameId);
		loginRequest.append("&bishaiflag=");
		loginRequest.append(RoomCanvas.roomId);
		loginRequest.append("&prior=");
		loginRequest.append(reconnect ? 1 : 0);
		loginRequest.append("&imgidx=");
		loginRequest.append(RoomCanvas.avatarIndex);

		// 自动开始游戏标志
		loginRequest.append("&isAutoStart=" + (GameMidlet.autoStart ? "1" : "0"));

		loginRequest.append("&uname=" + RoomCanvas.userName);

		try {
			sendRequest(loginRequest.toString(), false);

			// Only a reply starting with command 27 is dispatched; otherwise `stopped` keeps `run`
			// from entering its loop.
			if (response != null && response.startsWith("27")) {
				MessageDispatcher.handleMessage(response);
			} else {
				ScreenController.getInstance().showAlert("登录失败", "返回数据无效！" + response, LobbyMenu.getInstance());
				stopped = true;
			}
		} catch (IOException e) {
			ScreenController.debugLog("连接服务器失败！" + e.getMessage() + e);

			ScreenController.getInstance().showAlert("登录失败", "连接服务器失败！请登录尝试其它服务器！", LobbyMenu.getInstance());
			stopped = true;
		}
	}

	/**
	 * Failures are gathered into `errorMessage` instead of thrown at once, so the streams are
	 * closed before the `IOException` leaves. Unless `skipRead` is set, the whole reply is stored
	 * in the static `response`.
	 */
	public final void sendRequest(String postData, boolean skipRead) throws IOException {
		String errorMessage = null;
		long startTime = System.currentTimeMillis();
		int rawPayloadLength = 0;

		try {
			connection = HttpUtil.openConnection();
		} catch (Exception e) {
			errorMessage = "HC.open.error" + e.getMessage() + e.toString();
		}

		if (errorMessage == null) {
			postData += "&uid=" + GameMidlet.userId + "&uiv=" + RoomCanvas.lobbyTitle;

			// A keep-alive "8" becomes "8&uid=..." after the append above, so it is excluded here.
			// The length is taken before the suffix is added: a 40-character request sent at time
			// 1000 gets "&vtime=1000&vlen=40".
			if (checksumEnabled && !postData.startsWith("8&")) {
				rawPayloadLength = postData.length();
				postData += "&vtime=" + startTime + "&vlen=" + rawPayloadLength;
			}

			outputStream = HttpUtil.send(connection, postData);
			baseBytes += postData.length();
		}

		if (errorMessage == null) {
			try {
				inputStream = connection.openDataInputStream();
			} catch (Exception e) {
				errorMessage = "DIS.open.error:" + e.getMessage() + e.toString();
			}
		}

		try {
			if (errorMessage == null && !skipRead) {
				response = HttpUtil.readAll(inputStream, -1L);
			}
		} catch (Exception e) {
			errorMessage = "read DIS." + "error:" + e.getMessage() + e.toString();
		}

		// The server must echo back vtime and vlen in one of the '|' separated parts
		if (errorMessage == null && checksumEnabled && !skipRead && !postData.startsWith("8&")) {
			HttpUtil responseParams = new HttpUtil();
			boolean checksumVerified = false;
			int start = 0;
			int pipeIndex = response.indexOf('|');

			if (pipeIndex != -1) {
				int totalLength = response.length();

				// For the reply "a|b": first pass chunk "a", `start`=2 and `pipeIndex` becomes the
				// length 3. The second pass gives chunk "b", and `start`=4 ends the loop.
				while (start < totalLength) {
					String chunk = response.substring(start, pipeIndex);
					start = pipeIndex + 1;
					pipeIndex = response.indexOf('|', start);

					if (pipeIndex == -1) {
						pipeIndex = totalLength;
					}

					responseParams.add(chunk);

					if (String.valueOf(startTime).equals(responseParams.get("vtime"))
							&& String.valueOf(rawPayloadLength).equals(responseParams.get("vlen"))) {
						checksumVerified = true;
						break;
					}
				}
			} else {
				responseParams.add(response);

				if (String.valueOf(startTime).equals(responseParams.get("vtime"))
						&& String.valueOf(rawPayloadLength).equals(responseParams.get("vlen"))) {
					checksumVerified = true;
				}
			}

			// A mismatch becomes an ordinary error, so callers treat the exchange as a failed
			// send.
			if (!checksumVerified) {
				errorMessage = "校验出错: ReadOutStr:" + response + ",str=" + postData;
			}
		}

		if (response != null) {
			receivedBytes += response.length();
		}

		closeStreams();

		if (errorMessage != null) {
			ScreenController.debugLog(errorMessage);
			throw new IOException(errorMessage);
		}
	}

	private final void sendWithRetry(String command) throws IOException {
		// The logout is sent without reading a reply and is never retried; on success it clears
		// `worker` so `shutdown` stops waiting.
		boolean isLogout = "10".equals(command);

		try {
			sendRequest(command, isLogout);

			if (isLogout) {
				response = null;
				worker = null;
			}

			return;
		} catch (Exception ex) {
			closeStreams();

			// Other commands get one retry after 200 ms, and if that also fails the thrown message
			// is the first failure's.
			if (!isLogout) {
				try {
					try {
						Thread.sleep(200L);
					} catch (Exception e) {
						ScreenController.debugLog("sleep.error" + e.getMessage());
					}

					ScreenController.debugLog("doSendOutStr重试");
					sendRequest(command, isLogout);
					ScreenController.debugLog("doSendOutStr重试.sucessed");

					closeStreams();
				} catch (Exception e) {
					ScreenController.debugLog("doSendOutStr重试.fail");

					closeStreams();

					e.printStackTrace();
					throw new IOException(ex.getMessage());
				}
			} else {
				throw new IOException(ex.getMessage());
			}
		}
	}

	/**
	 * Shows whole seconds below one minute, otherwise truncated minutes: for example, 125 seconds
	 * shows as 2 minutes.
	 */
	public final String getElapsedText() {
		long elapsedSeconds = (System.currentTimeMillis() - startTime) / 1000;

		if (elapsedSeconds < 60) {
			return elapsedSeconds + "秒";
		} else {
			return (elapsedSeconds / 60) + "分钟";
		}
	}

	public final long getBaseBytes() {
		return baseBytes;
	}

	public final boolean isStopped() {
		return stopped;
	}

	public final long getTotalBytes() {

		return baseBytes + receivedBytes;
	}

	@Override
	public final void run() {
		try {
			login();

			while (!stopped) {
				if (closing && System.currentTimeMillis() - stopTime >= 3000L) {
					stopped = true;
				}

				// Cleared each pass so only a reply received in this pass is dispatched.
				response = null;

				if (!stopped && !GameMidlet.paused && sendBuffer.length() > 0) {
					try {
						String messageToSend;

						// Copying and clearing under the same lock keeps a message queued in
						// between from being lost.
						synchronized (sendBuffer) {
							messageToSend = sendBuffer.toString();
							clearBuffer();
						}
						sendWithRetry(messageToSend);
						lastActiveTime = System.currentTimeMillis();
					} catch (IOException e) {
						ScreenController.debugLog("SendData:" + e);
						// 发送失败时短暂延迟
						Thread.sleep(500);
					}
				} else {
					// A keep-alive goes out when nothing was sent for `RoomConfig.timeoutMillis`,
					// the game state is above -600 and no logout is pending.
					if (!stopped && !GameMidlet.paused && RoomCanvas.gameState > -600 && !closing && System.currentTimeMillis() - lastActiveTime >= RoomConfig.timeoutMillis) {
						try {
							sendRequest(String.valueOf(8), false);
							lastActiveTime = System.currentTimeMillis();
						} catch (Exception e) {
							// The timer is reset even on failure, so a failing keep-alive is
							// retried only after another full timeout.
							lastActiveTime = System.currentTimeMillis();
							ScreenController.debugLog("SendActive:" + e);
						}
					}
				}

				if (!stopped && !GameMidlet.paused) {
					if (response != null && response.length() > 0) {
						try {
							MessageDispatcher.handleMessage(response);
						} catch (Exception e) {
							ScreenController.debugLog("read:" + response + ",error:" + e);
							e.printStackTrace();
						}
					}
				}

				// 100ms间隔
				if (!stopped) {
					try {
						Thread.sleep(100);
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception e) {
			// Any exception escaping the loop marks the next login as a reconnect.
			reconnect = true;

			ScreenController.debugLog("网络错误，请尝试重连！" + e.getMessage() + e);

			ScreenController.getInstance().showNetworkError("网络错误，请尝试重连！");
		}

		// Clearing `worker` releases `shutdown` and `waitForWorker`.
		closeStreams();
		worker = null;
	}

	public final void start() {
		startTime = System.currentTimeMillis();
		startThread(false);
	}

	private final void startThread(boolean retry) {

		try {
			closing = false;
			// `stopped` is made false before `worker.start()` so the loop condition in `run`
			// already holds; if thread creation fails, `reset` sets it back.
			stopped = true;
			worker = new Thread(this);
			stopped = false;
			worker.start();
		} catch (Exception e) {
			ScreenController.debugLog("startThread" + e);
			e.printStackTrace();
			reset();
		}
	}

	@Override
	public final void stop() {
		stopped = true;
		waitForWorker();
		reconnect = false;
	}

	/**
	 * Busy-yields for at most 2000 ms and returns early once `worker` is null.
	 */
	final void waitForWorker() {
		long deadline = System.currentTimeMillis();

		while (worker != null && System.currentTimeMillis() - deadline < 2000L) {
			Thread.yield();
		}

	}
}

/*
 * A room screen for a table game, built on shared static state: seat occupants, table layout, a
 * chat log and a gameState code that decides what paint draws and how keys and taps are handled.
 * The constructor runs loadTable, which sizes the per-seat arrays from RoomConfig, loads images
 * and starts a one-second fixed-rate RefreshTask. In the seat-choosing (-6) and seated (-5)
 * states, tables are laid out three per row and a cursor moves over global seat indices. Picks are
 * sent as text commands queued on the connection, and the score screen (-4) leads back to waiting.
 * Other states are drawn and handled by the hooks paintOverlay, onInput, onTimer and
 * onGameStarted, which do nothing here. RoomConfig.setTableSize should run before construction,
 * since loadTable copies tableSize and the offset arrays.
 */
package app.chat;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.mahjong.MahjongTableCanvas;

public class RoomCanvas extends GameCanvas {
	// -600 offline, -6 choosing a seat, -5 seated and waiting, -4 score screen, -2 loading, >0 playing
	public static int gameState = -600;
	/**
	 * Single placeholder line, used as the first value of seatPositions, userLabels, seatScores
	 * and roomList.
	 */
	public static final String[] waitLines = new String[] { "请稍等" };
	public static int turnSeat = -1;
	// Pointer Info
	public static boolean pointerSupported = false;
	public static boolean repeatSupported = false;
	public static int avatarIndex = 0;
	// Available After Table Init
	public static Timer refreshTimer = null;
	public static RefreshTask refreshTask = null;
	public static int bubbleTicks = 0;
	/**
	 * Lowered once per onTick and set back to -1 by loadTable; sent as lefttime by sendRoomRequest
	 * and compared with -10 and -5 in onTick and onBackPressed.
	 */
	public static int countdown = -1;
	public static int bubbleSeat = -1;
	public static int[] seatHeads; // head frame per seat, -1 for empty
	/**
	 * Per table-local seat; drawSeatBadge draws a seat only while its flag is true, and onTick
	 * toggles it in state -2 for seats not yet started.
	 */
	public static boolean[] seatReady;
	public static String bubbleLine1 = null;
	public static Image headImage = null; // heads image
	public static int headWidth;
	public static int headHeight;
	public static Image tableImage = null;
	public static Image[] seatImages = new Image[4];
	public static int selectedTable = -1;
	/**
	 * Global seat index, table * seatsPerTable + seat, or -1 when nothing is selected.
	 */
	public static int cursorSeat = -1;
	public static int tableCount = 0;
	/**
	 * Added to the table's position on screen to form the table id sent in sendSeatRequest.
	 */
	public static int firstTable = 0;
	/**
	 * Set by addChatMessage for messages from other users; it drives the red "#" mark and the chat
	 * hint line.
	 */
	public static boolean chatAlert = false;
	/**
	 * Copied at class init and copied again in loadTable, because setTableSize can replace the
	 * RoomConfig arrays after this class is loaded.
	 */
	static int[] seatOffsetX = RoomConfig.seatOffsetX;
	static int[] seatOffsetY = RoomConfig.seatOffsetY;
	public static int seatsPerTable;
	public static int roomNumber = 0;
	public static int seatCurrent = -1;
	public static String roomName = "";
	public static String lobbyTitle;
	public static String waitText = "";
	public static String[] seatPositions = waitLines;
	public static int bubbleLines = 0;
	public static String targetUserId;
	public static String targetUserName;
	public static int mySeat = 0;
	public static String score;
	protected static int menuX, menuY, menuWidth, menuHeight;
	public static Image menuImage = null;
	/**
	 * Each entry is "userName|text"; addChatMessage caps the size.
	 */
	public static Vector chatLog = new Vector();
	public static String[] scores;
	/**
	 * refreshCanvas and the display switches skip or do nothing while this is null.
	 */
	public static RoomCanvas mainCanvas;
	public static String imagePath;
	public static String inputText = "";
	public static String noticeText = "";
	public static String titleText = "";
	public static String[] rankLines;
	public static String[] detailLines;
	public static String[] userLabels = waitLines;
	public static String[] userIds;
	public static String userName = "";
	public static String level;
	public static String bubbleLine2;
	public static int playerCount = 0;
	public static int firstRoomId = 0;

	/**
	 * The pointer flags must be read before loadMenuImage, which loads the menu image only when
	 * pointerSupported is already true.
	 */
	public RoomCanvas() {
		super();
		pointerSupported = hasPointerEvents();
		repeatSupported = hasRepeatEvents();
		loadMenuImage();
		loadTable();
	}

	/**
	 * Draws one cell of a sprite sheet by clipping to the cell and shifting the whole image.
	 * Example: a 120-pixel-wide image with 4 columns gives 30-pixel cells, so frameCol 2 draws the
	 * image at x - 60, clipped to 30 pixels. The clip is reset to the full screen afterwards so
	 * later drawing is not cut off. A null image draws nothing.
	 */
	public static final void drawFrame(Graphics graphics, Image image, int x, int y, int spriteCols, int spriteRows, int frameCol, int frameRow) {
		if (image == null)
			return;
		int imgWidth = image.getWidth();
		int imgHeight = image.getHeight();
		int frameWidth = imgWidth / spriteCols;
		int frameHeight = imgHeight / spriteRows;
		graphics.setClip(x, y, frameWidth, frameHeight);
		graphics.drawImage(image, x - frameCol * frameWidth, y - frameRow * frameHeight, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Four yellow copies offset by one pixel diagonally, then a black copy on top, give the text a
	 * yellow outline.
	 */
	public static final void drawOutlinedText(Graphics g, String text, int x, int y, int anchor) {
		g.setColor(0xff, 0xff, 0);
		g.drawString(text, x - 1, y - 1, anchor);
		g.drawString(text, x + 1, y - 1, anchor);
		g.drawString(text, x - 1, y + 1, anchor);
		g.drawString(text, x + 1, y + 1, anchor);
		g.setColor(0);
		g.drawString(text, x, y, anchor);
	}

	static final void paintBackground(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, screenWidth, screenHeight);
		drawUnreadMark(g);
	}

	/**
	 * Each call lowers countdown whatever the state. In -6 and -5 it flips cursorShown, so the cursor
	 * seat blinks. In -2 it flips seatReady on unlocked seats, so their badges blink, because
	 * drawSeatBadge needs seatReady set.
	 */
	static final void onTick() {
		countdown--;
		if (gameState == -6 || gameState == -5) {
			cursorShown = !cursorShown;
			// The early returns mean states -6, -5 and -2 never reach onTimer or the "25&" check
			// below.
			refreshCanvas();
			return;
		} else if (gameState == -2) {
			for (int i = 0; i < seatReady.length; i++) {
				if (!seatStarted[i])
					seatReady[i] = !seatReady[i];
			}
			refreshCanvas();
			return;
		}
		if (mainCanvas != null)
			mainCanvas.onTimer();
		// The equality test means this fires only as countdown passes -10; state 1, set by
		// startGame, is excluded by the > 1 test.
		if (!GameMidlet.paused && countdown == -10 && gameState > 1) {
			GameCanvas.getConnection().queue("25&");
		}
	}

	public void paintOverlay(Graphics g) {
	}

	public static final void startGame(Message msg) {
		// The state is set before the hook runs, so paint falls through to paintOverlay.
		gameState = 1;
		GameCanvas.playSound(3);
		ScreenController.debugLog("startGame.");
		if (mainCanvas != null) {
			mainCanvas.onGameStarted(msg);
			ScreenController.debugLog("doStartGame.");
		}
	}

	/**
	 * The size check runs before the add, so the log holds at most 11 entries: at 11 the oldest is
	 * removed and the new one brings it back to 11. The userName parameter hides the static field
	 * of the same name.
	 */
	public static final void addChatMessage(String text, String userName) {
		if (chatLog.size() > 10)
			chatLog.removeElementAt(0);
		chatLog.addElement(new StringBuffer().append(userName).append("|").append(text).toString());
		// No alert for a null or empty name or for the player's own id.
		if (userName != null && !userName.equals("") && !GameMidlet.userId.equals(userName)) {
			chatAlert = true;
		}
	}

	public void onShow() {
	}

	public void onEnter() {
	}

	protected void onGameStarted(Message msg) {
	}

	/**
	 * White fill, a black border, then a red border shifted one pixel up and left, which gives a
	 * doubled edge.
	 */
	public static final void drawSeatBox(Graphics g, int x, int y, int width, int height) {
		g.setColor(0xffffff);
		g.fillRect(x, y, width, height);
		g.setColor(0);
		g.drawRect(x, y, width, height);
		g.setColor(0xff0000);
		g.drawRect(x - 1, y - 1, width, height);
	}

	/**
	 * Lays out tables three per row, each tile plus a 5-pixel gap, under one line of header text.
	 */
	private static final void paintRoom(Graphics graphics) {
		graphics.setColor(0);
		// Show Info
		if (tableCount < 1) {
			// Draw Text
			drawOutlinedText(graphics, "正在读取房间数据..", screenWidth / 2, screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
			// Returning here also keeps tableImage from being read before any tables are known.
			return;
		}
		int tileWidth = tableImage.getWidth();
		int tileHeight = tableImage.getHeight();

		if (gameState == -6) {
			if (roomFull) {
				graphics.drawString("此房已满请换房！", screenWidth / 2, 2, Graphics.HCENTER | Graphics.TOP);
			} else {
				// Without a pointer, the header hints at what key 5 will do on the occupied seat
				// under the cursor; otherwise it shows the room name.
				if (!pointerSupported && cursorSeat > -1 && hasSeatUser(cursorSeat)) {
					drawOutlinedText(graphics, new StringBuffer().append("5键").append(isSeatBot(cursorSeat) ? "换人" : "弹用户菜单").toString(), screenWidth / 2, 2, Graphics.HCENTER | Graphics.TOP);
				} else {
					// Draw Text
					drawOutlinedText(graphics, roomName, screenWidth / 2, 2, Graphics.HCENTER | Graphics.TOP);
				}
				if (!pointerSupported)
					drawOutlinedText(graphics, "方向键找位5键座", screenWidth / 2, screenHeight - 6 - graphics.getFont().getHeight(),
							Graphics.BOTTOM | Graphics.HCENTER);
			}
		} else {
			// Draw Text
			drawOutlinedText(graphics, "已选位 请等人", screenWidth / 2, 2, Graphics.HCENTER | Graphics.TOP);
			if (!pointerSupported)
				drawOutlinedText(graphics, "按5键直接开始", screenWidth / 2, screenHeight - 6 - graphics.getFont().getHeight(),
						Graphics.BOTTOM | Graphics.HCENTER);
			else
				graphics.drawString("开始", screenWidth - 3, screenHeight - 3, Graphics.RIGHT | Graphics.BOTTOM);
		}
		if (!pointerSupported) {
			if (chatAlert)
				graphics.drawString("按#查看新消息", screenWidth / 2, screenHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
			else
				drawOutlinedText(graphics, "按*键弹出菜单", screenWidth / 2, screenHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
		}
		// Draw Tables
		int tablesTop = 2 + 1 + 4 + graphics.getFont().getHeight();

		// Draw table
		for (int t = 0; t < tableCount; t++) {
			// Example: table 4 with 40-pixel tiles is column 1, row 1, so sx = 2 + 1 * 45 = 47.
			int sx = 2 + (t % 3) * (tileWidth + 5);
			int sy = tablesTop + (t / 3) * (tileHeight + 5);
			drawFrame(graphics, tableImage, sx, sy, 1, 1, 0, 0);
			// Tables are labelled from 1, centred near the bottom of the tile.
			graphics.drawString(new StringBuffer().append("").append(t + 1).toString(), sx + tableImage.getWidth() / 2, sy + tableImage.getHeight() - 5, Graphics.TOP | Graphics.HCENTER);
			// Draw seat
			for (int i = 0; i < seatsPerTable; i++) {
				int gSeat;
				// The global seat index is table * seatsPerTable + seat. An empty seat appears
				// only under the cursor, and only while cursorShown is on.
				if (hasSeatUser(gSeat = t * seatsPerTable + i) || (cursorShown && cursorSeat == t * seatsPerTable + i)) {
					drawFrame(graphics, seatImages[i], sx + seatOffsetX[i], sy + seatOffsetY[i], 1, 1, 0, 0);
				}
			}
		}
		// Draw Menu
		if (gameState == -6 && cursorSeat > -1 && hasSeatUser(cursorSeat)) {
			// The column and row come from the table index cursorSeat / seatsPerTable, as in the
			// loop above.
			int seatXOffset = 2 + (cursorSeat / seatsPerTable) % 3 * (tileWidth + 5);
			int seatYOffset = tablesTop + (cursorSeat / seatsPerTable) / 3 * (tileHeight + 5);
			// Draw Menu
			int mX = seatXOffset + seatOffsetX[cursorSeat % seatsPerTable] + 2;
			int mY = seatYOffset + seatOffsetY[cursorSeat % seatsPerTable] + tileHeight / 2;
			// The highlight position is taken before the seat-3 shift, so the red box stays on the
			// seat itself.
			int hX = mX - 2, hY = mY - tileHeight / 2;
			// On four-seat tables, seat 3 moves the popup up one tile height and right half a
			// tile.
			if (cursorSeat % seatsPerTable == 3) {
				mY -= tileHeight;
				mX += tileWidth / 2;
			}
			String menuTitle = new StringBuffer().append("用户名:").append(seatUserNames[cursorSeat]).toString();
			int sWidth = graphics.getFont().stringWidth(menuTitle) + 4;
			int sHeight = graphics.getFont().getHeight() * 2 + 3;
			// The left and top clamps run first, so if the box is wider or taller than the screen
			// the right and bottom clamps win.
			if (mY < 0)
				mY = 1;

			if (mX < 0)
				mX = 1;

			if (mX + sWidth > screenWidth)
				mX = screenWidth - sWidth;

			if (mY + sHeight > screenHeight)
				mY = screenHeight - sHeight;

			graphics.setColor(0xff0000);
			graphics.drawRect(hX - 3, hY - 2, seatImages[cursorSeat % seatsPerTable].getWidth() + 6, seatImages[cursorSeat % seatsPerTable].getHeight() + 4);

			drawSeatBox(graphics, mX, mY, sWidth, sHeight);
			graphics.setColor(0);
			graphics.drawString(menuTitle, mX + 2, mY + 2, Graphics.TOP | Graphics.LEFT);
			// Draw level
			graphics.drawString(new StringBuffer().append("级别:").append(seatLevels[cursorSeat]).toString(), mX + 2, mY + graphics.getFont().getHeight() + 2, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * loc is a table-local index into seatHeads and seatReady; a negative loc or an empty seat
	 * (-1) draws nothing. The head comes from a strip of 4 frames; in the right third of the
	 * screen the name is centred on x + 1 instead of left-aligned, which keeps more of it on
	 * screen.
	 */
	public static final void drawSeatBadge(Graphics graphics, int loc, int x, int y) {
		if (loc >= 0 && seatHeads[loc] >= 0 && seatReady[loc] == true) {
			drawFrame(graphics, headImage, x, y, 4, 1, seatHeads[loc], 0);

			if (tableUserNames[loc] != null) {
				graphics.setColor(0);
				graphics.drawString(tableUserNames[loc], x + 1, y + headImage.getHeight() + 2, (x > screenWidth / 3 * 2 ? Graphics.HCENTER : Graphics.LEFT) | Graphics.TOP);
			}
		}
	}

	static final void drawUnreadMark(Graphics g) {
		if (chatAlert) {
			g.setColor(0xff0000);
			g.drawString("#", screenWidth - 1, 1, Graphics.RIGHT | Graphics.TOP);
		}
	}

	/**
	 * resetSeats switches to the loading state (-2), or sends the user to the lobby if the
	 * connection has stopped; the room request is queued in both cases.
	 */
	public static final void enterRoom(int roomId) {
		selectedTable = -1;
		cursorSeat = -1;
		resetSeats();
		GameCanvas.getConnection().queue(new StringBuffer().append("3&room=").append(roomId).append("&gameid=").append(RoomConfig.gameId).toString());
	}

	public static final void sendSeatRequest() {
		// With firstTable 10, 4 seats and cursorSeat 9, this sends tbid 12 and pos 1.
		selectedTable = firstTable + cursorSeat / seatsPerTable;
		GameCanvas.getConnection().queue(new StringBuffer().append("5&tbid=").append(selectedTable).append("&pos=").append(cursorSeat % seatsPerTable).toString());
		// Puts the screen into loading (-2) until the server's answer arrives.
		resetSeats();
	}

	/**
	 * Wraps within one table: with 4 seats, 3 goes to 0.
	 */
	public static final int nextSeat(int loc) {
		return loc == seatsPerTable - 1 ? 0 : loc + 1;
	}

	public static final void refreshCanvas(boolean resetScreen) {
		refreshCanvas();
		// Repaints in every case, but switches the display to mainCanvas only when forced or when
		// it is already the current screen.
		if (resetScreen || GameMidlet.display.getCurrent().equals(mainCanvas))
			GameMidlet.display.setCurrent(mainCanvas);
	}

	/**
	 * A seat counts as occupied when its id is in range, non-null and non-empty; an id of "0"
	 * still counts.
	 */
	static final boolean hasSeatUser(int loc) {
		return seatUserIds != null && loc > -1 && seatUserIds.length > loc && seatUserIds[loc] != null && !"".equals(seatUserIds[loc]);
	}

	/**
	 * The arrays are sized for one table, not for the whole room, and all heads start at -1
	 * (empty).
	 */
	public final void loadTable() {
		seatsPerTable = RoomConfig.tableSize;
		seatOffsetX = RoomConfig.seatOffsetX;
		seatOffsetY = RoomConfig.seatOffsetY;
		seatHeads = new int[seatsPerTable];

		roundScores = new String[seatsPerTable];
		totalScores = new String[seatsPerTable];
		scores = new String[seatsPerTable];
		seatStarted = new boolean[seatsPerTable];
		seatReady = new boolean[seatsPerTable];
		tableUserNames = new String[seatsPerTable];
		tableUserIds = new String[seatsPerTable];

		for (int i = 0; i < seatHeads.length; i++) {
			seatHeads[i] = -1;
		}
		countdown = -1;
		// one-second refresh timer
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTask = null;
			refreshTimer = null;
		}
		refreshTimer = new Timer();
		refreshTask = new RefreshTask();
		refreshTimer.scheduleAtFixedRate(refreshTask, 1000L, 1000L);
		tableImage = GameCanvas.loadImage(new StringBuffer().append("/u/images/").append(RoomConfig.tableImageName).toString());
		seatImages[0] = GameCanvas.loadImage("/u/images/l.png");
		// Slot 1 uses b.png on tables with more than two seats and r.png on two-seat tables; slot
		// 3 is loaded only for four or more seats.
		if (seatsPerTable > 2) {
			seatImages[1] = GameCanvas.loadImage("/u/images/b.png");
		} else {
			seatImages[1] = GameCanvas.loadImage("/u/images/r.png");
		}
		seatImages[2] = GameCanvas.loadImage("/u/images/r.png");
		if (seatsPerTable > 3)
			seatImages[3] = GameCanvas.loadImage("/u/images/t.png");
		// The heads image is loaded once and kept across instances.
		if (headImage == null)
			headImage = GameCanvas.loadImage("/u/images/heads.png");
		headWidth = headImage.getWidth();
		headHeight = headImage.getHeight();
	}

	/**
	 * Loaded once, and only with pointer support; it is placed at the bottom-left with a 2-pixel
	 * margin.
	 */
	public static final void loadMenuImage() {
		if (pointerSupported && menuImage == null) {
			menuImage = GameCanvas.loadImage("/u/images/menu.png");
			menuWidth = menuImage.getWidth();
			menuHeight = menuImage.getHeight();
			menuX = 2;
			menuY = screenHeight - menuHeight - 2;
		}
	}

	public static final void resetSeats() {
		// On a stopped connection this has already moved to the lobby, so nothing below runs.
		if (!checkConnection())
			return;
		waitText = "正读数据...";
		if (seatHeads != null) {
			for (int i = 0; i < seatHeads.length; i++) {
				seatHeads[i] = -1;
			}
		}
		bubbleLines = 0;
		gameState = -2;
		refreshCanvas();
		if (mainCanvas != null)
			GameMidlet.display.setCurrent(mainCanvas);
	}

	static final boolean isSeatBot(int loc) {
		// An id of "0" makes FIRE in keyPressed send a seat request for the seat instead of
		// opening the player menu.
		return seatUserIds != null && loc > -1 && seatUserIds.length > loc && seatUserIds[loc] != null && "0".equals(seatUserIds[loc]);
	}

	// blink flag for the cursor seat
	static boolean cursorShown = false;
	public static int gameId = RoomConfig.gameId;
	public static int roomId = 0;
	public static String[] tableUserIds;
	public static String[] roundScores;
	public static String[] seatUserIds;
	public static String[] totalScores;
	public static String[] seatUserNames;
	public static String[] tableUserNames;
	public static int tick = 0;
	public static boolean[] seatStarted;
	public static String bubbleLine3;
	public static String[] seatScores = waitLines;
	public static boolean roomFull;
	public static String[] seatLevels;
	public static String[] roomList = waitLines;

	/**
	 * On a stopped connection the state becomes -600 (offline), the lobby menu is reset and a
	 * message screen returns to it.
	 */
	public static final boolean checkConnection() {
		if (GameCanvas.getConnection().isStopped()) {
			gameState = -600;
			LobbyMenu.getInstance().resetMenu();
			ScreenController.getInstance().showMessage("GPRS中断", "请重新登录！", LobbyMenu.getInstance());
			return false;
		}
		return true;
	}

	/**
	 * Half-open test: the right and bottom edges are outside.
	 */
	public static final boolean isInsideRect(int pointerX, int pointerY, int x, int y, int width, int height) {
		return pointerSupported && pointerX >= x && pointerY >= y && pointerX < x + width && pointerY < y + height;
	}

	/**
	 * The button zones are at the bottom corners: the height is the font height + 10 and the width
	 * is the width of a two-character sample + 10. The bottom-left returns 7, the bottom-right
	 * returns 4 and anything else returns 1; callers act only on 4, where the start or continue
	 * label is drawn.
	 */
	public static final int hitTestButton(int x, int y) {
		int btnTop = screenHeight - GameCanvas.font.getHeight() - 10;
		int btnWidth = GameCanvas.font.stringWidth("两字") + 10;
		if (x < btnWidth && y > btnTop) { return 7; }
		if (x > screenWidth - btnWidth && y > btnTop) { return 4; }
		return 1;
	}

	protected final void keyPressed(int key) {
		// The reset does not end handling; the key is still processed below.
		if (GameCanvas.getConnection().isStopped())
			GameMidlet.reset();
		// Keys #, 0 and 9 work in every state and skip the game-action mapping.
		if (key == '#') {
			showChat();
			return;
		} else if (key == '0') {
			ScreenController.getInstance().showChatInput();
			return;
		} else if (key == '9') {
			GameCanvas.setSoundEnabled(!GameCanvas.soundEnabled);
			ScreenController.showAlert("声音", new StringBuffer().append("已更改声音设置为").append(GameCanvas.soundEnabled ? "开" : "关").toString(), this);
			return;
		}
		int gameAction = 0;
		// The exception is ignored, so gameAction stays 0 for a key the platform cannot map.
		try {
			gameAction = this.getGameAction(key);
		} catch (Exception e) {
		}
		// Digit keys override the platform mapping, so 2, 4, 6, 8 and 5 always move and select.
		if (key == '5')
			gameAction = FIRE;
		else if (key == '2')
			gameAction = UP;
		else if (key == '4')
			gameAction = LEFT;
		else if (key == '8')
			gameAction = DOWN;
		else if (key == '6')
			gameAction = RIGHT;
		final int seatTotal = seatsPerTable * tableCount;
		if (tableCount > 0 && (gameState == -6 || gameState == -5)) {
			// Any key makes the cursor visible at once, whatever the blink phase.
			cursorShown = true;
			if (gameAction == FIRE && cursorSeat >= 0) {
				if (gameState == -6) {
					// An occupied seat held by an id other than "0" opens the player menu; an
					// empty seat or a seat with id "0" is requested.
					if (hasSeatUser(cursorSeat) && !isSeatBot(cursorSeat)) {
						showPlayerMenu(seatUserIds[cursorSeat], seatUserNames[cursorSeat]);
						return;
					}
					sendSeatRequest();
				} else {
					requestStart();
					return;
				}
				refreshCanvas();
				return;
			}
			// While seated, any direction returns to state -6 through sendRoomRequest instead of
			// moving the cursor.
			if (gameState == -5) {
				switch (gameAction) {
				case UP:
				case DOWN:
				case LEFT:
				case RIGHT: {
					sendRoomRequest();
				}
				}
			} else
				switch (gameAction) {
				// UP and DOWN move by one table (seatsPerTable), not by one row of three tables on
				// screen. Example with 3 four-seat tables (12 seats): UP from 1 wraps to 12 - 4 +
				// 1 = 9.
				case UP: {
					if (cursorSeat >= seatsPerTable) {
						cursorSeat = cursorSeat - seatsPerTable;
					} else {
						cursorSeat = seatTotal - seatsPerTable + cursorSeat;
					}
					break;
				}
				case DOWN: {
					// From -1 this lands on seat seatsPerTable - 1, e.g. 3 with four seats.
					cursorSeat = (cursorSeat + seatsPerTable) % seatTotal;
					break;
				}
				case LEFT: {
					if (cursorSeat <= 0) {
						cursorSeat = seatTotal - 1;
					} else {
						cursorSeat--;
					}
					break;
				}
				case RIGHT: {
					// From -1 this starts at seat 0.
					cursorSeat = cursorSeat >= seatTotal - 1 ? 0 : cursorSeat + 1;
					break;
				}
				}
			refreshCanvas();
		}
		// On the score screen, FIRE continues to waiting; any other key goes back to the lobby
		// menu.
		if (gameState == -4) {
			if (gameAction == FIRE)
				requestWait();
			else {
				LobbyMenu.getInstance().resetMenu();
				GameMidlet.refreshScreen();
			}
		} else if ((gameState == -600 || gameState == -6 || gameState == -5 || gameState == -2 || gameState > 0) && (key == '*' || key == -6 || key == -7)) {
			LobbyMenu.showMenu();
		} else if (gameState != -2 && gameState != -600 && gameState != -6 && gameState != -5)
			onInput(key, gameAction);
	}

	/**
	 * Repeats go straight to onInput and skip the digit remap used in keyPressed.
	 */
	protected final void keyRepeated(int key) {
		if (repeatSupported)
			onInput(key, getGameAction(key));
	}

	/**
	 * Goes back to seat choosing (-6) and asks again for the room by roomNumber, sending the
	 * current countdown as lefttime.
	 */
	public static final void sendRoomRequest() {
		selectedTable = -1;
		gameState = -6;
		GameCanvas.getConnection().queue(new StringBuffer().append("3&room=").append(roomNumber).append("&lefttime=").append(countdown).toString());
	}

	public final void paint(Graphics graphics) {
		// The font is set first so that paintRoom's layout, which uses graphics.getFont(), matches
		// pointerPressed's, which uses GameCanvas.font.
		graphics.setFont(GameCanvas.font);
		if (gameState == -6 || gameState == -5) {
			paintBackground(graphics);
			if (pointerSupported)
				graphics.drawImage(menuImage, menuX, menuY, Graphics.TOP | Graphics.LEFT);
			paintRoom(graphics);
		} else if (gameState == -4) {
			paintBackground(graphics);
			paintResult(graphics);
		} else {
			paintOverlay(graphics);
			drawUnreadMark(graphics);
		}
	}

	public void onInput(int key, int gameAction) {
	}

	/**
	 * Each row is placed one font height + 2 below the last; a null entry leaves a blank row.
	 */
	public final void paintResult(Graphics g) {
		int ty = 3;
		drawOutlinedText(g, "玩家　得分　总分", 3, ty, Graphics.TOP | Graphics.LEFT);
		g.setColor(0);
		for (int i = 0; i < scores.length; i++) {
			ty += g.getFont().getHeight() + 2;
			if (scores[i] != null)
				g.drawString(scores[i], 3, ty, Graphics.TOP | Graphics.LEFT);
		}
		if (pointerSupported) {
			g.drawImage(menuImage, menuX, menuY, Graphics.TOP | Graphics.LEFT);
			g.drawString("继续", screenWidth - 3, screenHeight - 3, Graphics.RIGHT | Graphics.BOTTOM);
		} else {
			drawOutlinedText(g, "数字5继续", screenWidth / 2, screenHeight - 6 - g.getFont().getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
			drawOutlinedText(g, "按*键弹出菜单", screenWidth / 2, screenHeight - 3, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	protected final void pointerPressed(int x, int y) {
		if (!pointerSupported)
			return;
		if (GameCanvas.getConnection().isStopped())
			GameMidlet.reset();
		if (gameState == -4) {
			if (hitTestButton(x, y) == 4)
				requestWait();
			else if (isInsideRect(x, y, menuX, menuY, menuWidth, menuHeight))
				LobbyMenu.showMenu();
			return;
		} else if (gameState != -6 && gameState != -5) {
			// Outside the room states, only states below -100 (such as -600) pass the tap on, as
			// the two onInput arguments.
			if (gameState < -100)
				onInput(x, y);
			return;
		} else if (isInsideRect(x, y, menuX, menuY, menuWidth, menuHeight)) {
			LobbyMenu.showMenu();
			return;
		}
		if (gameState == -5 && hitTestButton(x, y) == 4) {
			requestStart();
			return;
		}
		// The same 7 + font height top as paintRoom, so hit boxes line up with the drawn seats.
		int tablesTop = 2 + 2 + 3 + GameCanvas.font.getHeight();
		for (int t = 0; t < tableCount; t++) {
			for (int i = 0; i < seatsPerTable; i++) {
				int sx = 2 + (t % 3) * (tableImage.getWidth() + 5) + seatOffsetX[i];
				int sy = tablesTop + (t / 3) * (tableImage.getHeight() + 5) + seatOffsetY[i];
				if (isInsideRect(x, y, sx, sy, seatImages[i].getWidth(), seatImages[i].getHeight())) {
					// Join
					int gSeat = t * seatsPerTable + i;
					// A tap on an occupied seat opens the player menu, including for id "0",
					// unless it is the cursor seat, in which case the tap is ignored. An empty
					// seat becomes the cursor and is requested at once.
					if (hasSeatUser(gSeat)) {
						if (cursorSeat == gSeat)
							return;
						else {
							showPlayerMenu(seatUserIds[gSeat], seatUserNames[gSeat]);
						}
						return;
					} else {
						cursorSeat = gSeat;
						//Request Seat
						sendSeatRequest();
						refreshCanvas();
					}
					return;
				}
			}
		}

	}

	public void onMessage(Message msg) {
	}

	public static final void refreshCanvas() {
		if (mainCanvas != null) {
			// serviceRepaints makes the paint finish before this returns.
			mainCanvas.repaint();
			mainCanvas.serviceRepaints();
		}
	}

	public void onTimer() {
	}

	private static final void requestWait() {
		// Example: with 4 seats the wait text ends in "[1/4]".
		waitText = new StringBuffer().append("请稍等[1/").append(String.valueOf(seatsPerTable)).append("]").toString();
		gameState = -2;
		refreshCanvas();
		GameCanvas.getConnection().queue(String.valueOf(14));
	}

	public static final void leaveGame() {
		GameMidlet.instance.quit();
	}

	public static final void requestStart() {
		// Shows the loading state before queuing the start request, "20".
		resetSeats();
		GameCanvas.getConnection().queue(String.valueOf(20));
	}

	public static final void showChat() {
		LobbyMenu.getInstance().loadMessages(chatLog);
	}

	public static final void showPlayerMenu(String userId, String userName) {
		// Stores the target user for later menu actions and shows the player menu.
		LobbyMenu.getInstance().mode = -1;
		targetUserId = userId;
		targetUserName = userName;
		LobbyMenu.getInstance().setItems(LobbyMenu.playerMenu);
		LobbyMenu.getInstance().setMenuTitle("当前玩家");
		GameMidlet.refreshScreen();
	}

	public static final void onBackPressed() {
		if (gameState == -600) {
			GameMidlet.instance.quit();
			return;
		}
		// Any other negative state leaves without asking; during play a confirm is shown, and its
		// warning text depends on whether countdown is still above -5.
		if (gameState < 0) {
			leaveGame();
			return;
		}
		ScreenController.getInstance().showConfirm(countdown > -5 ? "此时退出将被罚分！您可以在本局结束后正常退出，" : "确认现在退出吗？", 3);
	}

}

/*
 * Runs the client side of a networked mahjong table on a MIDP canvas. It cuts tile and button
 * sheets into images and draws the own hand, the other seats' tile backs and melds, the discard
 * area and the claim buttons. It turns key presses and server messages into hand changes and
 * outgoing requests. Server messages reach onMessage, which picks a handler by type; the handler
 * updates the shared static state (handCards, playedCards, showHands, turnSeat, the claim flags)
 * and calls refreshCanvas so that paintOverlay redraws from that state. Handlers and painting rely
 * on the per-seat showHands lists and the image sizes that onShow sets up. onTimer counts down the
 * speech bubble and acts when countdown reaches zero.
 */
package game.mahjong;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.chat.GameCanvas;
import app.chat.GameMidlet;
import app.chat.Message;
import app.chat.MessageDispatcher;
import app.chat.RoomCanvas;

public final class MahjongTableCanvas extends RoomCanvas {
	/**
	 * Cursor over the button row: 0 to 4 in the action menu (hu, kong, pong, chow, pass, as
	 * runAction reads them) and 0 to 3 in the chow menu, where 3 goes back to the action menu.
	 */
	static int actionIndex;
	/**
	 * Discard area for all seats, in play order; the claim handlers remove its last element, so
	 * the claimed tile must be the most recently added one.
	 */
	public static Vector playedCards = new Vector();
	static String selectedCardName = "";
	/**
	 * pickMode is 0 when checkClaim found a concealed quad and 1 when it found a tile to add to an
	 * exposed meld; sendKong builds its request from it. highlightIndex picks one of four star
	 * frames for drawSeatInfo, and -1 hides the star.
	 */
	static int pickMode = 0, highlightIndex = -1;
	/**
	 * Slots 0 to 33 hold the small tile faces cut from s.png and slots 34 to 37 the frames that
	 * drawCard lays under them; the large set has the same layout, filled from b.png and base.png.
	 */
	public static Image[] tileImage = new Image[38];
	public static Image[] largeTileImage = new Image[38];
	/**
	 * Hand cursor as a page of six positions plus a position on that page; the cursor's hand slot
	 * is currentIndex * 6 + currentPos. A page of 100 puts the cursor past every real slot, so no
	 * tile is raised.
	 */
	public static int currentIndex = 100;
	public static int currentPos = 0;
	/**
	 * Own concealed tiles, kept sorted by Meld.insertSorted; a drawn or claimed tile stays in this
	 * list with its selected flag set and is drawn apart from the rest.
	 */
	public static Vector handCards = new Vector();
	/**
	 * Turn time limit sent by the server, copied into countdown whenever a turn or a claim window
	 * opens.
	 */
	public static int maxDelay = 60;
	static Tile currentCard = null;
	/**
	 * True while the player may act on a tile. It switches drawing to the button row and the left
	 * and right keys to the button cursor, and onTimer passes automatically if the flag is still
	 * set when countdown reaches zero.
	 */
	static boolean claimPending = false;
	/**
	 * Enabled flags for hu, kong, pong and chow (indices 0 to 3); pass, at cursor index 4, has no
	 * flag and can always be chosen.
	 */
	private static boolean[] actionEnabled = new boolean[]{false, false, false,
			false};
	/**
	 * Enabled chow shapes: index i is the shape Meld.hasSequence checks for i and the value sent
	 * as typeidx i.
	 */
	private static boolean[] claimEnabled = new boolean[]{false, false, false};
	/**
	 * Rows cut from action.png: 0 holds the enabled actions, 1 the enabled chow shapes, and 2 and
	 * 3 their greyed versions.
	 */
	private static Image[][] buttonImages = new Image[4][5];
	static Vector huCards = new Vector();
	static int winnerIndex = -1;
	static String[] fanStrings = null;
	static int totalFan = 0;
	/**
	 * Exposed melds for each seat, indexed by seat number; onShow creates one Vector per seat.
	 */
	public static Vector[] showHands;
	public static int dealerIndex;
	/**
	 * Layout sizes in pixels. loadImages replaces these starting values with sizes taken from the
	 * loaded sheets; maxPerCol and maxPerRow bound the discard grid.
	 */
	static int maxPerCol = 5, maxPerRow = 3, drawTileW = 11, drawTileH = 11,
			largeTileW = 11, largeTileH = 13, gapX = 13, tileW = 13, gapY = 12,
			tileH = 17;
	/**
	 * The tile just drawn, or the tile left to discard after a claim; it is also in handCards,
	 * with its selected flag set.
	 */
	static Tile pendingCard = null;
	static boolean imagesLoaded = false;
	private static int buttonsY, buttonsLeftX, buttonsRightX;
	private static int buttonW, buttonH;
	static int starW, starH;
	private static Image starImage, arrowImage;
	static int statusY;
	/**
	 * Tiles left in the wall as counted here. It is set at game start and on restore, lowered by
	 * one for each draw and kong message, and sent with discards and passes.
	 */
	public static int leaveCardsCount;
	/**
	 * 0 shows the five-button action menu and 1 the four-button chow menu.
	 */
	static int menuMode = 0;
	
	public MahjongTableCanvas() {
		super();
		// Folder prefix for every image that loadImages reads.
		imagePath = "/g/";
	}
	
	/**
	 * Enables hu when the message's can_i_hu field is 1, puts the cursor on it and opens the claim
	 * window. Any other value leaves all flags unchanged and returns false.
	 */
	final boolean checkCanHu(Message msg) {
		int canHu = msg.getInt("can_i_hu");
		if ( canHu == 1 ) {
			actionEnabled[0] = true;
			actionIndex = 0;
			claimPending = true;
			return true;
		}
		return false;
	}
	
	public final void onInput(int x1, int y1) {
		// On the win or draw screen, any key or tap leaves for state -4. Otherwise the second
		// coordinate is handled as a game action code.
		if ( gameState == -103 || gameState == -104 ) {
			gameState = -4;
			GameCanvas.playSound(4);
			refreshCanvas();
		} else
			onKeyAction(x1,y1);
	}
	
	/**
	 * Fills a green background, then draws one screen chosen by gameState: -2 is waiting with seat
	 * badges, -103 the win result, -104 the draw screen and 102 the table in play. Any other state
	 * shows only the background.
	 */
	public final void paintOverlay(Graphics g) {
		g.setColor(0x29750B);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		if ( gameState == -2 ) {
			drawSelectionFrame(g);
			drawTitle(g);
		} else if ( gameState == -103 ) {
			drawHuResult(g);
		} else if ( gameState == -104 ) {
			drawDraw(g);
		} else if ( gameState == 102 ) {
			drawSelectionFrame(g);
			drawOpponents(g);
			drawStatus(g);
			drawOverlay(g);
		}
	}
	
	/**
	 * Lists the winner's seat label, the total fan and each fan line from the top, then draws the
	 * winning hand as large face-up tiles in rows of eight above the prompt line.
	 */
	final void drawHuResult(Graphics g) {
		int y = 1;
		int x = 0;
		
		g.setColor(0xffffff);
		drawOutlinedText(g, seatLabel(winnerIndex)+"家胡", (x = GameCanvas.screenWidth / 2), y, Graphics.HCENTER|Graphics.TOP);
		y += g.getFont().getHeight();
		g.drawString("总番值:" + totalFan, x = 1, y, Graphics.LEFT | Graphics.TOP);
		for (int i = 0; i < fanStrings.length; i++) {
			y += g.getFont().getHeight();
			g.drawString(fanStrings[i], x, y, Graphics.LEFT | Graphics.TOP);
		}
		int cardY = 0;
		cardY = GameCanvas.screenHeight - g.getFont().getHeight();
		// The row count is the tile count divided by eight and rounded up. 14 tiles give 1 row
		// plus a remainder, so 2 rows, and cardY moves up by 2 * tileH so the last row ends just
		// above the prompt.
		int t = (huCards.size() / 8);
		if ( huCards.size() % 8 > 0 )
			t++;
		cardY -= t * tileH;
		for (int i = 0; i < huCards.size(); i++) {
			// Tile i goes to column i % 8 and row i / 8; with tileW 13, tile 9 lands in the second
			// row at x = 1 + 13 = 14.
			drawCard((Tile) huCards.elementAt(i), g, 1 + i % 8 * tileW, cardY
					+ i / 8 * tileH, true, true, true);
		}
		drawOutlinedText(g, "任意键继续...", GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 1, Graphics.HCENTER|Graphics.BOTTOM);
	}
	
	final void drawDraw(Graphics g) {
		g.setColor(0xffffff);
		g.drawString("流 局", GameCanvas.screenWidth / 2,
				GameCanvas.screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
	}
	
	/**
	 * Lays out the own area left to right: the concealed tiles except the selected one, then the
	 * selected tile, then the exposed melds. index counts slots, so cardX and cardY move to the
	 * second row after six.
	 */
	private final void drawHand(final Graphics graphics) {
		final int slot = 0;
		int i = 0, index = 0;
		markSelectedCards();
		for (i = 0; i < handCards.size(); i ++ ) {
			final int drawX = cardX(slot, index);
			int drawY = cardY(slot, index);
			final Tile tile = (Tile) handCards.elementAt(i);
			// The selected tile is skipped here so it can be drawn last, set apart, wherever it
			// falls in sort order.
			if ( tile.selected ) continue;
			// Outside a claim the tile under the cursor is raised 3 px. During a claim the tiles
			// that markSelectedCards flagged for the highlighted button are raised instead.
			if ( !claimPending ) {
				if ( index == currentIndex * 6 + currentPos ) drawY -= 3;
			} else if ( tile.marked ) {
				drawY -= 3;
			}
			drawCard(tile, graphics, drawX, drawY, true, true, true);
			++ index;
		}
		if ( pendingCard != null ) {
			int drawX = cardX(slot, index);
			int drawY = cardY(slot, index);
			// The extra 2 px gap sets the pending tile apart from the sorted tiles.
			drawX += 2;
			if ( !claimPending ) {
				if ( index == currentIndex * 6 + currentPos ) drawY -= 3;
			} else if ( pendingCard.marked ) {
				drawY -= 3;
			}
			drawCard(pendingCard, graphics, drawX, drawY, true, true, true);
			++ index;
		}
		for (i = 0; i < showHands[mySeat].size(); i ++ ) {
			drawMeld(graphics, (Meld) showHands[mySeat].elementAt(i), slot, index);
			// Each meld takes three slots, because drawMeld draws three tiles even for a quad.
			index += 3;
		}
	}
	
	/**
	 * Draws a meld as three lying tiles starting at slot index on the given panel. Pungs and quads
	 * repeat the first tile, and chows show each of their three tiles. For a quad whose kind is
	 * not -1, all three slots are drawn face down and the middle one is then drawn face up over
	 * them. Panel 0, the own area, uses the large images.
	 */
	private final void drawMeld(final Graphics graphics,
			final Meld meld, final int role, int index) {
		if ( meld == null )return;
		final boolean selfHand = (role == 0);
		if ( meld.isQuad() || meld.isPung() || meld.isChow() ) {
			Tile shown = meld.getTile(0);
			for (int i = 0; i < 3; i++) {
				if ((i > 0) && meld.isChow())shown = meld.getTile(i);
				final int drawX = cardX(role, index + i)+1;
				final int drawY = cardY(role, index + i)+1;
				if ( meld.isQuad() && meld.kind != -1 ) {
					drawCard(shown, graphics, drawX, drawY, false, false, selfHand);
					if ( i == 1 ) drawCard(shown, graphics, drawX, drawY, false, true, selfHand);
				} else {
					drawCard(shown, graphics, drawX, drawY, false, true, selfHand);
				}
			}
		}
	}
	
	/**
	 * The action menu shows four buttons, enabled or greyed according to actionEnabled, followed
	 * by the pass button, which is always enabled. The chow menu takes its three buttons from the
	 * claim rows in reverse column order and ends with the same last image. The arrow sits centred
	 * above the button at actionIndex.
	 */
	private final void drawActionButtons(final Graphics g) {
		int i;
		if ( menuMode == 0 ) {
			for (i = 0; i < 4; i++) {
				g.drawImage(actionEnabled[i] ? buttonImages[0][i]
						: buttonImages[2][i], i * buttonW + buttonsLeftX,
						buttonsY, Graphics.LEFT | Graphics.TOP);
			}
			g.drawImage(buttonImages[0][4], 4 * buttonW + buttonsLeftX,
					buttonsY, Graphics.LEFT | Graphics.TOP);
			g.drawImage(arrowImage, actionIndex * buttonW + buttonsLeftX
					+ (buttonW - arrowImage.getWidth()) / 2, buttonsY
					- arrowImage.getHeight(), Graphics.LEFT | Graphics.TOP);
		} else {
			for (i = 0; i < 3; i++) {
				g.drawImage(claimEnabled[i] ? buttonImages[1][2 - i]
						: buttonImages[3][2 - i], i * buttonW + buttonsRightX,
						buttonsY, Graphics.LEFT | Graphics.TOP);
			}
			g.drawImage(buttonImages[0][4], 3 * buttonW + buttonsRightX,
					buttonsY, Graphics.LEFT | Graphics.TOP);
			g.drawImage(arrowImage, actionIndex * buttonW + buttonsRightX
					+ (buttonW - arrowImage.getWidth()) / 2, buttonsY
					- arrowImage.getHeight(), Graphics.LEFT | Graphics.TOP);
		}
	}
	
	/**
	 * Draws bubbleSeat's badge and speech box only during play and only while bubbleTicks is still
	 * counting.
	 */
	final void drawOverlay(Graphics g) {
		if ( gameState <= 0 ) return;
		if ( bubbleSeat < 0 ) return;
		if ( bubbleTicks <= 0 ) return;
		drawSeatInfo(g, bubbleSeat);
	}
	
	/**
	 * Returns the tile at the hand cursor. Positions are counted over unselected tiles only,
	 * matching drawHand. If no unselected tile is at the cursor, the selected tile is returned, or
	 * null if there is none. Example: with 14 tiles, the drawn one selected and the cursor at slot
	 * 13, the other 13 tiles take positions 0 to 12, so the drawn tile is returned.
	 */
	final Tile findPlayableCard() {
		int index = -1;
		int selected = -1, i, pos = 0;
		for (i = 0; i < handCards.size(); i++) {
			Tile obj = (Tile) handCards.elementAt(i);
			if ( obj.selected ) {
				selected = i;
				continue;
			}
			if ( pos == currentIndex * 6 + currentPos ) {
				index = i;
				break;
			}
			pos++;
		}
		if ( index == -1 ) {
			if ( selected != -1 ) index = selected;
			else
				return null;
		}
		return (Tile) handCards.elementAt(index);
	}
	
	/**
	 * Gives a seat's label relative to us. The own seat has its own label. At four seats the tests
	 * check for the opposite seat (same parity), the next seat and the previous seat, and a later
	 * match overrides an earlier one. At two seats any other seat gets the opposite label. A seat
	 * that matches nothing gets an empty string.
	 */
	private final String seatLabel(final int index) {
		String name = "";
		if ( index == mySeat ) name = "本";
		else if ( seatsPerTable == 4 ) {
			if ( (index % 2 == mySeat % 2) && (index != mySeat) ) name = "对";
			if ( nextSeat(mySeat) == index ) name = "下";
			if ( nextSeat(index) == mySeat ) name = "上";
		} else {
			if ( index != mySeat ) name = "对";
		}
		return name;
	}
	
	/**
	 * Closes any claim window, clears every button flag and the selection, and points the button
	 * cursor at pass. pickMode is left untouched, so the kong choice made by checkClaim survives
	 * the resetRound call at the start of sendKong.
	 */
	private final void resetRound() {
		claimPending = false;
		for (int i = 0; i < actionEnabled.length; i++) {
			actionEnabled[i] = false;
		}
		for (int i = 0; i < claimEnabled.length; i++) {
			claimEnabled[i] = false;
		}
		clearSelection();
		currentIndex = 100;
		menuMode = 0;
		actionIndex = 4;
		selectedCardName = "";
	}
	
	/**
	 * Each time the canvas is shown it creates a fresh meld list for every seat, loads the images
	 * once, and then clears the table through resetGame.
	 */
	public final void onShow() {
		showHands = new Vector[seatsPerTable];
		for (int i = 0; i < showHands.length; i++)
			showHands[i] = new Vector();
		if ( !imagesLoaded )
			loadImages();
		resetGame();
	}
	
	/**
	 * Cuts each sheet into frames by drawing it at a negative offset into a frame-sized image. The
	 * face sheets are 9 columns by 4 rows; zf.png is split in two halves, base.png in four, and
	 * action.png into sixteen buttons. Tile and button sizes come from the sheet sizes, and the
	 * discard grid limits are computed from them at the end.
	 */
	private final void loadImages() {
		imagesLoaded = true;
		Image img = GameCanvas.loadImage(imagePath + "s.png");
		drawTileW = (img.getWidth() / 9);
		drawTileH = (img.getHeight() / 4);
		gapX = drawTileW + 2;
		gapY = drawTileH + 1;
		for (int i = 0; i < 34; i++) {
			Image img1 = Image.createImage(drawTileW, drawTileH);
			Graphics g = img1.getGraphics();
			// For non-negative i, (-1 * i) % 9 equals -(i % 9). Tile 10 is therefore drawn at
			// (-drawTileW, -drawTileH), and its frame holds column 1 of row 1.
			g.drawImage(img, -1 * i % 9 * drawTileW, -1 * (i / 9) * drawTileH,
					Graphics.LEFT | Graphics.TOP);
			tileImage[i] = img1;
		}
		img = GameCanvas.loadImage(imagePath + "b.png");
		largeTileW = (img.getWidth() / 9);
		largeTileH = (img.getHeight() / 4);
		for (int i = 0; i < 34; i++) {
			Image img1 = Image.createImage(largeTileW, largeTileH);
			Graphics g = img1.getGraphics();
			g.drawImage(img, -1 * i % 9 * largeTileW, -1 * (i / 9) * largeTileH,
					Graphics.LEFT | Graphics.TOP);
			largeTileImage[i] = img1;
		}
		img = GameCanvas.loadImage(imagePath + "zf.png");
		tileImage[34] = Image.createImage(img.getWidth() / 2, img.getHeight());
		tileImage[34].getGraphics().drawImage(img, 0, 0, Graphics.LEFT | Graphics.TOP);
		tileImage[35] = Image.createImage(img.getWidth() / 2, img.getHeight());
		tileImage[35].getGraphics().drawImage(img, -img.getWidth() / 2, 0,
				Graphics.LEFT | Graphics.TOP);
		// The small set has no separate lying frames, so its slots 36 and 37 reuse the upright
		// ones.
		tileImage[36] = tileImage[34];
		tileImage[37] = tileImage[35];
		img = GameCanvas.loadImage(imagePath + "base.png");
		int w, h;
		// tileW and tileH, the slot sizes of the own hand, are a quarter of base.png's width and
		// its full height.
		tileW = (w = img.getWidth() / 4);
		tileH = h = img.getHeight();
		for (int i = 0; i < 4; i++) {
			Image img1 = Image.createImage(w, h);
			Graphics g = img1.getGraphics();
			g.drawImage(img, -1 * i % 4 * w, -1 * (i / 4) * h,
					Graphics.LEFT | Graphics.TOP);
			largeTileImage[34 + i] = img1;
		}
		img = GameCanvas.loadImage(imagePath + "action.png");
		buttonW = img.getWidth() / 16;
		buttonH = img.getHeight();
		// The buttons are centred. Vertically they start at (screenHeight - 2 * buttonH) / 2;
		// horizontally they are centred over five buttons for the action menu and four for the
		// chow menu. On a 176 px wide screen with 20 px buttons, the left edges are 38 and 48.
		buttonsY = (GameCanvas.screenHeight - 2 * buttonH) / 2;
		buttonsLeftX = (GameCanvas.screenWidth - 5 * buttonW) / 2;
		buttonsRightX = (GameCanvas.screenWidth - 4 * buttonW) / 2;
		Image buttons[] = new Image[16];
		for (int i = 0; i < 16; i++) {
			buttons[i] = Image.createImage(buttonW, buttonH);
			buttons[i].getGraphics().drawImage(img, -buttonW * i, 0,
					Graphics.LEFT | Graphics.TOP);
		}
		// row boundaries of the button strip: 5 actions, 3 claims, 5 disabled actions, 3 disabled claims
		int startIdx[] = new int[]{0, 5, 8, 13, 16};
		int global = 0;
		// Row j takes the next startIdx[j + 1] - startIdx[j] buttons from the strip: 5, 3, 5 and
		// 3.
		for (int j = 0; j < 4; j++) {
			for (int i = 0; i < (startIdx[j + 1] - startIdx[j]); i++) {
				buttonImages[j][i] = buttons[global++];
			}
		}
		arrowImage = GameCanvas.loadImage(imagePath + "arrow.png");
		starImage = GameCanvas.loadImage(imagePath + "starx.png");
		// starx.png holds four star frames side by side, chosen by highlightIndex.
		starW = starImage.getWidth() / 4;
		starH = starImage.getHeight();
		// statusY is the top of the own hand's upper row; the turn line is drawn just above it.
		statusY = cardY(0, 0);
		// Tiles per discard row: on a 176 px screen with gapX 13, (176 - 10) / 13 = 12, minus 5
		// gives 7. At least 2 tiles per row and at least 1 row are kept.
		maxPerCol = (GameCanvas.screenWidth - 10) / gapX - 5;
		if ( maxPerCol < 2 )maxPerCol = 2;
		maxPerRow = (statusY - 10) / gapX - 3;
		if ( maxPerRow < 1 )maxPerRow = 1;
	}
	
	/**
	 * Sets the bubble text for a seat and redraws. A lineCount of 0 shows only the badge and star,
	 * which is how showHighlight uses it.
	 */
	public final void showMessage(final int playerIndex,
	final int lineCount, final String line1, final String line2,
	final String line3) {
		bubbleLines = lineCount;
		bubbleLine1 = line1;
		bubbleLine2 = line2;
		bubbleLine3 = line3;
		bubbleSeat = playerIndex;
		// The bubble stays for three onTick calls. bubbleLines holds the number of text lines,
		// from 0 to 3.
		bubbleTicks = 3;
		refreshCanvas();
	}
	
	// splits a ';'-separated list into its first count entries
	final void splitInto(String list, String[] out, int count) {
		int start = 0;
		String token;
		// Each token runs from start to the next ';' or to the end of the list, and start then
		// moves past the separator.
		for (int i = 0; i < count; i++) {
			int semi = list.indexOf(';', start);
			if ( semi == -1 ) {
				token = new String(list.substring(start));
			} else {
				int l = semi;
				token = new String(list.substring(start, l));
			}
			out[i] = token;
			start = semi + 1;
		}
	}
	
	/**
	 * Looks first for a concealed quad in the hand (pickMode 0), then for a tile that extends one
	 * of the own exposed melds (pickMode 1). The tile code goes into selectedCardName for
	 * markSelectedCards. If either is found, the action menu opens with kong as the only choice
	 * enabled among indices 1 to 3 and the cursor on kong; hu keeps whatever checkCanHu set.
	 */
	private final void checkClaim(final Message message,
			final Tile incoming) {
		boolean canClaim = false;
		Tile quad = Meld.findQuad(handCards);
		if ( quad != null ) {
			selectedCardName = quad.getCode();
			pickMode = 0;
			canClaim = true;
		}
		if ( !canClaim ) {
			quad = Meld.findWaitingTile(handCards, showHands[mySeat], null, incoming);
			if ( quad != null ) {
				selectedCardName = quad.getCode();
				pickMode = 1;
				canClaim = true;
			}
		}
		if ( canClaim ) {
			claimPending = true;
			menuMode = 0;
			actionIndex = 1;
			for (int i = 1; i < actionEnabled.length; i++) {
				actionEnabled[i] = (i == 1);
			}
		}
	}
	
	/**
	 * Slot x for a panel: 0 is the own hand at the bottom, 1 the right column at four seats, 2 the
	 * top row (also panel 1 at two seats) and 3 the left column. Rows hold six slots and then the
	 * rest; columns hold five and then the rest. Own-hand example with screenWidth 176 and tileW
	 * 13: slot 2 is at 26 + 49 - 3 = 72 and slot 6 at 13 + 29 - 3 = 39.
	 */
	private final int cardX(final int panel, final int r) {
		if ( panel == 1 && seatsPerTable == 4 ) {
			if ( r < 5 ) return GameCanvas.screenWidth - 2 * gapX - 1;
			else
				return GameCanvas.screenWidth - gapX - 1;
		} else if ( panel == 2 || (panel == 1 && seatsPerTable == 2) ) {
			if ( r < 6 ) return r * gapX + (GameCanvas.screenWidth - 6 * gapX) / 2;
			else
				return (r - 6 + 1) * gapX + (GameCanvas.screenWidth - 9 * gapX) / 2;
		} else if ( panel == 3 ) {
			if ( r < 5 ) return gapX + 1;
			else
				return 1;
		} else {
			if ( r < 6 ) return r * tileW + (GameCanvas.screenWidth - 6 * tileW) / 2 - 3;
			else
				return (r - 6 + 1) * tileW + (GameCanvas.screenWidth - 9 * tileW) / 2 - 3;
		}
	}
	
	/**
	 * Slot y for the same panels. The top panel and the own hand put slots 0 to 5 on one row and
	 * later slots on the other. The side columns step down by gapX per slot and start again from
	 * slot 5.
	 */
	private final int cardY(final int panel, final int r) {
		if ( panel == 2 || (panel == 1 && seatsPerTable == 2) ) {
			if ( r < 6 ) return gapY + 1;
			else
				return 1;
		} else if ( panel == 0 ) {
			if ( r < 6 ) return GameCanvas.screenHeight - 2 * tileH - 3;
			else
				return GameCanvas.screenHeight - tileH - 1;
		} else if ( r < 5 ) return (2 + r) * gapX + 1;
		else
			return (1 + r - 5) * gapX + 3;
	}
	
	/**
	 * Turns windIndex into a wind character; any other value gives the first one.
	 */
	public final String windName() {
		final int idx = windIndex();
		if ( idx == 0 ) return "东";
		else if ( idx == 1 ) return "南";
		else if ( idx == 2 ) return "西";
		else if ( idx == 3 ) return "北";
		else
			return "东";
	}
	
	/**
	 * Own wind counted from the dealer: 0 for the dealer, 1 for the seat after the dealer at four
	 * seats (2 at two seats), 2 for the other seat of the dealer's parity, 3 when the dealer is
	 * the seat after us, and 0 if none of these match.
	 */
	public final int windIndex() {
		if ( mySeat == dealerIndex ) return 0;
		if ( mySeat == nextSeat(dealerIndex) ) {
			if ( seatsPerTable == 4 ) return 1;
			return 2;
		}
		if ( mySeat != dealerIndex && mySeat % 2 == dealerIndex % 2 ) return 2;
		if ( dealerIndex == nextSeat(mySeat) ) return 3;
		return 0;
	}
	
	/**
	 * Builds each score line from the relative seat label, this round's score and the total,
	 * separated by full-width spaces.
	 */
	public final void onEnter() {
		for (int i = 0; i < scores.length; i++) {
			scores[i] = seatLabel(i) + "家　" + roundScores[i] + "　" + totalScores[i];
		}
	}
	
	/**
	 * Sends message 517 for a kong on our own turn. With pickMode 0 the concealed quad moves from
	 * the hand into a kind-0 meld at once and is highlighted, so onKongReceived skips both steps
	 * for our own seat. With pickMode 1 only the request with the tile to add is sent, and the
	 * meld changes when the reply arrives. The incoming tile is passed in as a parameter because
	 * resetRound clears pendingCard.
	 */
	private final void sendKong(final Tile incoming) {
		countdown = -1;
		turnSeat = -1;
		resetRound();
		final StringBuffer buf = new StringBuffer();
		buf.append(517);
		if ( pickMode == 0 ) {
			// Each removeElement call removes the first element equal to quad, so the four calls
			// take out all four copies.
			Tile quad = Meld.findQuad(handCards);
			Vector quadCards = new Vector();
			for (int i = 0; i < 4; i++) {
				quadCards.addElement(quad);
			}
			Meld meld = new Meld(quadCards);
			showHands[mySeat].addElement(meld);
			meld.kind = 0;
			for (int i = 0; i < 4; i++) {
				handCards.removeElement(quad);
			}
			buf.append("&typeid=0");
			buf.append("&card=");
			buf.append(quad.getCode());
			GameCanvas.getConnection().queue(buf.toString());
			showHighlight(1, mySeat);
		} else {
			Tile tile = Meld.findWaitingTile(handCards, showHands[mySeat], null, incoming);
			buf.append("&typeid=1");
			buf.append("&card=");
			buf.append(tile.getCode());
			GameCanvas.getConnection().queue(buf.toString());
		}
	}
	
	/**
	 * Runs the action-menu choice at idx. Kong is a self kong on our own turn and a kong of the
	 * last discard otherwise. Chow opens the chow menu instead of sending anything.
	 */
	private final void runAction(final int idx) {
		switch ( idx ) {
			case 0:
				sendHu();
				return;
			case 1:
				if ( turnSeat == mySeat ) {
					sendKong(pendingCard);
					return;
				}
				sendOpenKong();
				return;
			case 2:
				sendPeng();
				return;
			case 3:
				menuMode = 1;
				actionIndex = 3;
				// Moving left from 3 lands on the highest enabled chow shape. With only shape 0
				// enabled it steps to 2, 1 and 0 and stops there; with none enabled it wraps back
				// to 3 (back).
				moveSelection(-1);
				refreshCanvas();
				return;
			case 4:
				sendPassTurn();
				return;
		}
	}
	
	/**
	 * Indices 0 to 2 send the chow shape with that index; 3 goes back to the action menu with the
	 * cursor on pass.
	 */
	private final void runClaimAction(final int idx) {
		switch ( idx ) {
			case 0:
				sendChow(0);
				return;
			case 1:
				sendChow(1);
				return;
			case 2:
				sendChow(2);
				return;
			case 3:
				menuMode = 0;
				actionIndex = 4;
				refreshCanvas();
				return;
		}
	}
	
	/**
	 * Applies a chow (message 516) by seat idx on the last discard. The claimed tile leaves the
	 * discard area and forms a meld with two neighbours: typeidx 0 puts it first, 1 in the middle
	 * and 2 last. For our own seat the two neighbour tiles leave the hand.
	 */
	private final void onChowReceived(final Message msg) {
		final int seat = Integer.parseInt(msg.getString("idx"));
		turnSeat = seat;
		final int position = Integer.parseInt(msg.getString("typeidx"));
		final String cardText = msg.getString("card");
		GameCanvas.playSound(2);
		Tile incoming = new Tile(cardText);
		playedCards.removeElementAt(playedCards.size() - 1);
		resetRound();
		Vector arr = new Vector();
		Tile tile2 = null;
		Tile tile3 = null;
		switch ( position ) {
			case 0:
				arr.addElement(incoming);
				tile2 = incoming.next();
				tile3 = incoming.stepUp(2);
				arr.addElement(tile2);
				arr.addElement(tile3);
				break;
			case 1:
				tile2 = incoming.previous();
				tile3 = incoming.next();
				arr.addElement(tile2);
				arr.addElement(incoming);
				arr.addElement(tile3);
				break;
			case 2:
				tile2 = incoming.stepDown(2);
				arr.addElement(tile2);
				tile3 = incoming.previous();
				arr.addElement(tile3);
				arr.addElement(incoming);
				break;
		}
		Meld meld = new Meld(arr);
		showHands[seat].addElement(meld);
		if ( seat == mySeat ) {
			// from self
			handCards.removeElement(tile2);
			handCards.removeElement(tile3);
			// The last tile of the sorted hand becomes the pending tile, so selectPendingCard
			// re-runs the hu and kong checks on the new hand.
			final Tile meldTile = (Tile) handCards.elementAt(handCards.size() - 1);
			selectPendingCard(msg, meldTile);
		}
		showHighlight(3, seat);
		countdown = maxDelay;
		refreshCanvas();
	}
	
	/**
	 * Handles a discard (message 513) by seat idx: adds the tile to the discard area, shows it in
	 * that seat's bubble and enables each claim the own hand allows. Chow is offered only to the
	 * seat right after the discarder. The checks run in the order chow, pong, kong, hu, so the
	 * cursor ends on the last one enabled. If nothing can be claimed a pass is sent at once;
	 * otherwise countdown times the claim window.
	 */
	private final void onDiscardReceived(final Message msg) {
		final int seat = Integer.parseInt(msg.getString("idx"));
		final String cardText = msg.getString("card");
		GameCanvas.playSound(0);
		currentCard = new Tile(cardText);
		playedCards.addElement(currentCard);
		resetRound();
		showMessage(seat, 1, currentCard.description(), null, null);
		for (int i = 0; i < 3; i++) {
			if ( nextSeat(seat) == mySeat
					&& Meld.hasSequence(handCards, currentCard, i) ) {
				actionEnabled[3] = true;
				claimEnabled[i] = true;
				actionIndex = 3;
				claimPending = true;
			}
		}
		if ( Meld.hasPair(handCards, seat, currentCard) ) {
			actionEnabled[2] = true;
			actionIndex = 2;
			claimPending = true;
		}
		if ( Meld.hasTriple(handCards, seat, currentCard) ) {
			actionEnabled[1] = true;
			actionIndex = 1;
			claimPending = true;
		}
		checkCanHu(msg);
		if ( !claimPending )
			sendPassTurn();
		countdown = maxDelay;
		refreshCanvas();
	}
	
	/**
	 * Message 514 passes the turn to seat idx and counts one tile drawn from the wall. For our own
	 * seat the new tile is sorted into the hand and made pending, which re-runs the hu and kong
	 * checks.
	 */
	private final void onNextTurn(final Message msg) {
		leaveCardsCount -= 1;
		final int seat = Integer.parseInt(msg.getString("idx"));
		turnSeat = seat;
		resetRound();
		if ( turnSeat == mySeat ) {
			// hand size differs from the server's: request the full state
			if ( msg.getInt("vcard") > 0 && msg.getInt("vcard") != handCards.size() ) {
				// The type 25 reply is handled by restoreState, which rebuilds the hand and the
				// discards, so the rest of this turn is skipped.
				GameCanvas.getConnection().queue("25&");
				return;
			}
			final String cardText = msg.getString("new");
			final Tile drawn = new Tile(cardText);
			Meld.insertSorted(handCards, drawn);
			selectPendingCard(msg, drawn);
		}
		countdown = maxDelay;
		refreshCanvas();
	}
	
	/**
	 * Applies a pong (message 515). The last discard becomes a three-tile meld for seat idx. For
	 * our own seat two matching tiles leave the hand and its last tile becomes the pending tile to
	 * discard.
	 */
	private final void onPongReceived(final Message msg) {
		final int seat = Integer.parseInt(msg.getString("idx"));
		turnSeat = seat;
		final String cardText = msg.getString("card");
		GameCanvas.playSound(2);
		Tile incoming = new Tile(cardText);
		playedCards.removeElementAt(playedCards.size() - 1);
		resetRound();
		Vector arr = new Vector();
		for (int i = 0; i < 3; i++) {
			arr.addElement(incoming);
		}
		Meld meld = new Meld(arr);
		showHands[seat].addElement(meld);
		if ( seat == mySeat ) {
			// from self
			for (int i = 0; i < 2; i++) {
				handCards.removeElement(incoming);
			}
			final Tile meldTile = (Tile) handCards.elementAt(handCards.size() - 1);
			selectPendingCard(msg, meldTile);
		}
		showHighlight(2, seat);
		countdown = maxDelay;
		refreshCanvas();
	}
	
	/**
	 * Applies a kong (message 517). typeid 0 is a concealed quad; typeid 1 adds the tile to the
	 * seat's triplet found by Meld.findTriplet. The kong seat draws a replacement, so the wall
	 * count drops. For our own seat the tile in the new field is sorted in and made pending after
	 * the hand-size check.
	 */
	private final void onKongReceived(final Message msg) {
		leaveCardsCount -= 1;
		final int seat = Integer.parseInt(msg.getString("idx"));
		turnSeat = seat;
		final Tile incoming = new Tile(msg.getString("card"));
		final int kongType = Integer.parseInt(msg.getString("typeid"));
		GameCanvas.playSound(2);
		resetRound();
		// A concealed quad from our own seat is not added here, because sendKong already put the
		// four-tile meld into showHands before sending 517; adding it again would show it twice.
		if ( kongType == 0 ) {
			if ( mySeat != seat ) {
				Vector arr = new Vector();
				for (int i = 0; i < 4; i++) {
					arr.addElement(incoming);
				}
				Meld meld = new Meld(arr);
				showHands[seat].addElement(meld);
				meld.kind = 0;
			}
		} else {
			Meld meld = Meld.findTriplet(showHands[seat], incoming);
			meld.addTile(incoming); // incoming is added to meld
			meld.kind = 1;
			// For typeid 1 the added tile is taken from the discard area for another seat and from
			// our hand for our own seat.
			if ( mySeat != seat ) {
				playedCards.removeElementAt(playedCards.size() - 1);
			} else {
				handCards.removeElement(incoming);
			}
		}
		if ( mySeat == seat ) {
			if ( msg.getInt("vcard") > 0 && msg.getInt("vcard") != handCards.size() ) {
				GameCanvas.getConnection().queue("25&");
				return;
			}
			final Tile sel = new Tile(msg.getString("new"));
			Meld.insertSorted(handCards, sel);
			selectPendingCard(msg, sel);
		}
		// Only our own concealed quad skips the highlight, since sendKong already showed it.
		if ( (mySeat != seat) || kongType == 1 ) {
			showHighlight(1, seat);
		}
		countdown = maxDelay;
		refreshCanvas();
	}
	
	/**
	 * Handles a win (message 519). It stores the winner, the fan total and the fan lines, loads
	 * the winning tiles from the ';' list and shows the winner's star. After sleeping 1500 ms on
	 * the calling thread it clears the bubble and switches to the result screen (-103), which
	 * onInput leaves on any key.
	 */
	private final void onRoundEnd(final Message msg) {
		turnSeat = -1;
		winnerIndex = Integer.parseInt(msg.getString("idx"));
		final int count = Integer.parseInt(msg.getString("cardcount"));
		final String cardList = msg.getString("hucards");
		totalFan = Integer.parseInt(msg.getString("totalfan"));
		final int fanCount = Integer.parseInt(msg.getString("okfancount"));
		final String fanList = msg.getString("fanstr");
		MessageDispatcher.loadAddSubs(msg);
		GameCanvas.playSound(2);
		String[] cards = new String[count];
		splitInto(cardList, cards, count);
		huCards.removeAllElements();
		for (int i = 0; i < count; i++) {
			Tile tile = new Tile(cards[i]);
			huCards.addElement(tile);
		}
		fanStrings = new String[fanCount];
		splitInto(fanList, fanStrings, fanCount);
		showHighlight(0, winnerIndex);
		try {
			Thread.sleep(1500);
		} catch (InterruptedException e) {
		}
		bubbleSeat = -1;
		bubbleTicks = 0;
		bubbleLines = 0;
		gameState = -103;
		refreshCanvas();
	}
	
	/**
	 * Message 518: the last discard and three matching tiles of seat idx form a kind-1 quad. For
	 * our own seat the three copies leave the hand, the hand size is checked against vcard, and
	 * the replacement tile from new is sorted in and made pending.
	 */
	private final void onOpenKongReceived(final Message msg) {
		leaveCardsCount -= 1;
		final int seat = Integer.parseInt(msg.getString("idx"));
		turnSeat = seat;
		final String cardText = msg.getString("card");
		GameCanvas.playSound(2);
		Tile incoming = new Tile(cardText);
		playedCards.removeElementAt(playedCards.size() - 1);
		resetRound();
		Vector arr = new Vector();
		for (int i = 0; i < 4; i++) {
			arr.addElement(incoming);
		}
		Meld meld = new Meld(arr);
		showHands[seat].addElement(meld);
		meld.kind = 1;
		if ( seat == mySeat ) {
			// from self
			for (int i = 0; i < 3; i++) {
				handCards.removeElement(incoming);
			}
			if ( msg.getInt("vcard") > 0 && msg.getInt("vcard") != handCards.size() ) {
				GameCanvas.getConnection().queue("25&");
				return;
			}
			Tile sel = new Tile(msg.getString("new"));
			Meld.insertSorted(handCards, sel);
			selectPendingCard(msg, sel);
		}
		showHighlight(1, seat);
		countdown = maxDelay;
		refreshCanvas();
	}
	
	/**
	 * Message 520 adds the given tile to the discard area and checks only for hu; without a hu
	 * chance a pass is sent right away.
	 */
	private final void onCardDrawn(final Message msg) {
		Integer.parseInt(msg.getString("idx"));
		final String cardText = msg.getString("card");
		currentCard = new Tile(cardText);
		playedCards.addElement(currentCard);
		resetRound();
		checkCanHu(msg);
		if ( !claimPending ) {
			sendPassTurn();
		}
		refreshCanvas();
	}
	
	/**
	 * Draws our wind at the bottom left, the dealer marker, the own hand, the discards and, while
	 * a claim is open, the buttons. Last comes the turn line above the hand: red on our turn,
	 * otherwise naming the seat to play or showing a wait text, with countdown appended when it is
	 * positive.
	 */
	private final void drawStatus(Graphics g) {
		String txt;
		g.setColor(0xff0000);
		g.drawString(windName(), 1, GameCanvas.screenHeight - 1,
				Graphics.BOTTOM | Graphics.LEFT);
		drawEastMarker(g);
		drawHand(g);
		drawPlayedCards(g);
		if ( claimPending ) {
			drawActionButtons(g);
		}
		final String ws = seatLabel(turnSeat);
		if ( turnSeat == mySeat ) {
			g.setColor(0xff0000);
			txt = "请出牌!";
		} else {
			g.setColor(0x0);
			if ( turnSeat > -1 && ws != null && ws.length() > 0 ) {
				txt = ws + "家出牌....";
			} else {
				txt = "请等待....";
			}
		}
		if ( countdown > 0 ) txt += "(" + String.valueOf(countdown) + ")";
		g.drawString(txt, GameCanvas.screenWidth / 2, statusY - 3, Graphics.BOTTOM
				| Graphics.HCENTER);
		
	}
	
	/**
	 * Walks the other seats in order after our own and draws them as panels 1, 2 and 3. Concealed
	 * tiles are drawn face down, so only the back image shows and any non-null tile will do. Their
	 * count is three per missing meld plus one, or plus two on that seat's turn: one meld on its
	 * turn gives (4 - 1) * 3 + 2 = 11. The melds follow the concealed slots.
	 */
	private final void drawOpponents(final Graphics g) {
		int seat = (mySeat + 1) % seatsPerTable;
		int index = 1;
		
		try {
			while ( seat != mySeat ) {
				int count = (4 - showHands[seat].size()) * 3;
				count += (turnSeat == seat ? 2 : 1);
				int i = 0;
				while ( i < count ) {
					Tile tile = (Tile) handCards.elementAt(0);
					drawCard(tile, g, cardX(index, i), cardY(index, i), true, false, false);
					++i;
				}
				for (i = 0; i < showHands[seat].size(); i++) {
					drawMeld(g, (Meld) showHands[seat].elementAt(i), index, count);
					count += 3;
				}
				seat = (seat + 1) % seatsPerTable;
				++index;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Draws a seat's badge, during play its star frame when highlightIndex is set, and its speech
	 * box. Positions depend on the seat's place relative to us: bottom for our own, right for the
	 * next seat at four seats, top for the opposite or only other seat, and left for the previous
	 * seat. A seat with no head entry (null array, too short, or negative) draws nothing.
	 */
	public final void drawSeatInfo(final Graphics myG,
	final int playerId) {
		int cx = 0;
		int cy = 0;
		
		if ( playerId < 0 ) return;
		try {
			if ( seatHeads == null || seatHeads.length <= playerId ) return;
			if ( seatHeads[playerId] < 0 ) return;
		} catch (Exception e) {
			return;
		}
		
		int maxW = 0;
		int maxH = 0;
		
		int rectWidth = 0;
		int rectHeight = 0;
		int rectX = 0;
		int rectY = 0;
		int starX = 0;
		int starY = 0;
		
		if ( bubbleLines > 0 ) {
			// The box width is the widest line plus 2 px on each side.
			maxW = myG.getFont().stringWidth(bubbleLine1);
			if ( bubbleLine2 != null ) maxW = Math.max(myG.getFont().stringWidth(bubbleLine2), maxW);
			if ( bubbleLine3 != null ) maxW = Math.max(myG.getFont().stringWidth(bubbleLine3), maxW);
			maxW += 4;
			// The box is sized for bubbleLines lines plus a 2 px margin on each side.
			maxH = myG.getFont().getHeight() * (bubbleLines) + 4;
		}
		
		if ( playerId == mySeat ) {
			rectWidth = (GameCanvas.screenWidth - headWidth / 4) / 2;
			rectHeight = GameCanvas.screenHeight - headHeight - 2;
			rectX = (GameCanvas.screenWidth - maxW) / 2;
			rectY = rectHeight - maxH;
			starX = (GameCanvas.screenWidth - starW) / 2;
			starY = rectHeight - starH - 2;
			cx = rectWidth;
			cy = rectHeight;
		} else if ( seatsPerTable == 4 && playerId == (mySeat + 1) % seatsPerTable ) {
			rectWidth = (GameCanvas.screenWidth - headWidth / 4);
			rectHeight = (GameCanvas.screenHeight - headHeight) / 2;
			rectX = rectWidth - maxW - 2;
			rectY = rectHeight;
			starX = rectWidth - headWidth / 4 - 2;
			starY = (GameCanvas.screenHeight - starH) / 2;
			cx = rectWidth;
			cy = rectHeight;
		} else if ( seatsPerTable == 2 || playerId == (mySeat + 2) % seatsPerTable ) {
			rectWidth = (GameCanvas.screenWidth - headWidth / 4) / 2;
			rectHeight = 0;
			rectX = (GameCanvas.screenWidth - maxW) / 2;
			rectY = rectHeight + headHeight + 2;
			starX = (GameCanvas.screenWidth - starW) / 2;
			starY = rectY;
			cx = rectWidth;
			cy = rectHeight;
		} else {
			if ( playerId == (mySeat - 1 + seatsPerTable) % seatsPerTable ) {
				rectWidth = 0;
				rectHeight = (GameCanvas.screenHeight - headHeight) / 2;
				rectX = rectWidth + headWidth / 4 + 2;
				rectY = rectHeight;
				starX = headWidth / 4 + 2;
				starY = (GameCanvas.screenHeight - starH) / 2;
				cx = rectWidth;
				cy = rectHeight;
			}
		}
		drawSeatBadge(myG, playerId, cx, cy);
		if ( gameState > 0 ) {
			if ( highlightIndex >= 0 ) drawFrame(myG, starImage, starX, starY, 4, 1, highlightIndex, 0);
		}
		if ( bubbleLines <= 0 ) return;
		
		drawSeatBox(myG, rectX, rectY, maxW, maxH);
		myG.setColor(0x000000);
		int txtX = rectX + 2;
		int txtY = rectY + 2;
		// Each line is drawn only if bubbleLines counts it and its text is set, and the next line
		// moves down one font height.
		if ( bubbleLines > 0 && bubbleLine1 != null ) {
			myG.drawString(bubbleLine1, txtX, txtY, Graphics.LEFT
					| Graphics.TOP);
			txtY += myG.getFont().getHeight();
		}
		if ( bubbleLines > 1 && bubbleLine2 != null ) {
			myG.drawString(bubbleLine2, txtX, txtY, Graphics.LEFT
					| Graphics.TOP);
			txtY += myG.getFont().getHeight();
		}
		if ( bubbleLines > 2 && bubbleLine3 != null ) {
			myG.drawString(bubbleLine3, txtX, txtY, Graphics.LEFT
					| Graphics.TOP);
		}
	}
	
	/**
	 * Sends message 516 with the last discard and the chosen shape; the meld is built only when
	 * the server's reply reaches onChowReceived.
	 */
	private final void sendChow(final int kind) {
		countdown = -1;
		resetRound();
		refreshCanvas();
		final StringBuffer buf = new StringBuffer();
		buf.append(516);
		buf.append("&card=");
		buf.append(currentCard.getCode());
		buf.append("&typeidx=");
		buf.append(kind);
		GameCanvas.getConnection().queue(buf.toString());
	}
	
	/**
	 * Sends message 518 to kong the last discard; the hand changes in onOpenKongReceived.
	 */
	private final void sendOpenKong() {
		countdown = -1;
		resetRound();
		refreshCanvas();
		final StringBuffer buf = new StringBuffer();
		buf.append(518);
		buf.append("&card=");
		buf.append(currentCard.getCode());
		GameCanvas.getConnection().queue(buf.toString());
	}
	
	private final void drawPlayedCards(final Graphics screen) {
		int offset = 0;
		if ( playedCards.size() > maxPerCol * maxPerRow ) {
			offset = playedCards.size() - maxPerCol * maxPerRow;
			// Skipped tiles are rounded up to whole rows so columns stay aligned. With 5 per row
			// and 3 rows, 17 played gives an offset of 2, which rounds up to 5, so the last 12 are
			// drawn; 20 played gives 5, which stays 5.
			offset = (offset + maxPerCol - 1) / maxPerCol * maxPerCol;
		}
		int baseX = 8;
		int baseY = 8;
		for (int idx = offset; idx < playedCards.size(); idx++) {
			// Tiles fill a grid that starts two slots and 8 px in from the top left. With
			// maxPerCol 7, the shown tile at index 9 goes to column 2, row 1.
			int drawX = baseX + (2 + (idx - offset) % maxPerCol) * gapX;
			int drawY = baseY + (2 + (idx - offset) / maxPerCol) * gapY;
			final Tile tile = (Tile) playedCards.elementAt(idx);
			drawCard(tile, screen, drawX, drawY, false, true, false);
		}
	}
	
	/**
	 * Draws a tile at (x, y). Upright tiles use frame 34 face up and 35 face down; lying tiles use
	 * 36 and 37. A face image is inset 1 px, and on upright tiles it sits 1 px above the frame's
	 * bottom edge. large picks the large image set. A null tile draws nothing.
	 */
	public final void drawCard(final Tile card, final Graphics g, int x,
	int y, final boolean vertical, final boolean faceUp,
	final boolean large) {
		if ( card == null ) return;
		Image[] img = tileImage;
		if ( large ) {
			img = largeTileImage;
		}
		if ( vertical ) {
			if ( faceUp ) {
				g.drawImage(img[34], x, y, Graphics.LEFT | Graphics.TOP);
				g.drawImage(cardImage(card, large), x + 1, y
						+ img[34].getHeight() - img[0].getHeight() - 1,
						Graphics.LEFT | Graphics.TOP);
			} else {
				g.drawImage(img[35], x, y, Graphics.LEFT | Graphics.TOP);
			}
		} else {
			if ( faceUp ) {
				g.drawImage(img[36], x, y, Graphics.LEFT | Graphics.TOP);
				g.drawImage(cardImage(card, large), x + 1, y,
						Graphics.LEFT | Graphics.TOP);
			} else {
				g.drawImage(img[37], x, y, Graphics.LEFT | Graphics.TOP);
			}
		}
	}
	
	/**
	 * Outlines the table centre, between the side columns and the own hand, with a yellow rounded
	 * rectangle.
	 */
	final void drawSelectionFrame(Graphics g) {
		int x0 = gapX * 2 + 4;
		int y0 = gapY * 2 + 4;
		int x1 = GameCanvas.screenWidth - 2 * gapX - 3;
		int y1 = GameCanvas.screenHeight - 2 * tileH - 3 - 5;
		g.setColor(0xffff00);
		g.drawRoundRect(x0, y0, x1 - x0, y1 - y0, 3, 3);
	}
	
	/**
	 * Waiting screen: the wait text in a box whose bottom lines up with the bottom of the button
	 * row, then every seat's badge.
	 */
	final void drawTitle(Graphics g) {
		int width = g.getFont().stringWidth(waitText) + 4;
		int height = g.getFont().getHeight() + 4;
		int dx = (GameCanvas.screenWidth - width) / 2;
		int dy = buttonsY + buttonH - height;
		drawSeatBox(g, dx, dy, width, height);
		g.setColor(0x0);
		g.drawString(waitText, dx + 2, dy + 2, Graphics.LEFT | Graphics.TOP);
		for (int i = 0; i < seatsPerTable; i++)
			drawSeatInfo(g, i);
	}
	
	/**
	 * Marks the dealer's side with the east character: top left for the opposite seat (or the only
	 * other seat at two seats), right edge for the next seat and left edge for the previous one.
	 * Nothing is drawn when we are the dealer.
	 */
	final void drawEastMarker(Graphics g) {
		int dx = 0, dy = 0;
		if ( dealerIndex == mySeat ) return;
		if ( seatsPerTable == 2 || (dealerIndex % 2 == mySeat % 2 && dealerIndex != mySeat) ) {
			dx = 1;
			dy = 1;
		} else if ( nextSeat(mySeat) == dealerIndex ) {
			dx = GameCanvas.screenWidth - 12;
			dy = GameCanvas.screenHeight / 2;
		} else if ( nextSeat(dealerIndex) == mySeat ) {
			dx = 12;
			dy = GameCanvas.screenHeight / 2;
		}
		g.setColor(0, 0, 0);
		g.drawString("东", dx, dy, Graphics.LEFT | Graphics.TOP);
	}
	
	/**
	 * Image index for a tile face: suits below 3 use suit * 9 + rank, suit 3 starts at 27 and suit
	 * 4 at 31. For example, suit 1 rank 4 gives 13. Any other suit gives null.
	 */
	public final Image cardImage(final Tile card, final boolean large) {
		if ( card == null ) return null;
		Image img[] = tileImage;
		if ( large ) {
			img = largeTileImage;
		}
		if ( card.suit < 3 ) {
			return img[card.suit * 9 + card.rank];
		}
		if ( card.suit == 3 ) {
			return img[27 + card.rank];
		}
		if ( card.suit == 4 ) {
			return img[31 + card.rank];
		}
		return null;
	}
	
	/**
	 * The hand is shown in pages of six positions: one page for up to six tiles, two pages beyond
	 * that.
	 */
	public final int pageCount() {
		if ( handCards.size() <= 6 ) return 1;
		return 2;
	}
	
	/**
	 * Positions on the current page. On page 1 of two it is the tiles after the first six, so 14
	 * tiles give 8; otherwise at most six.
	 */
	public final int visibleCardCount() {
		int count = pageCount();
		if ( count == 2 && currentIndex == 1 ) return handCards.size() - 6;
		if ( handCards.size() > 6 ) return 6;
		return handCards.size();
	}
	
	/**
	 * Clears the table and forgets the dealer and whose turn it is.
	 */
	public final void resetGame() {
		dealerIndex = -1;
		turnSeat = -1;
		clearAll();
	}
	
	/**
	 * Empties the melds, the hand and the discards and resets the cursor, the claims and the
	 * highlight; showHands must already exist.
	 */
	private final void clearAll() {
		for (int i = 0; i < showHands.length; i++) {
			showHands[i].removeAllElements();
		}
		handCards.removeAllElements();
		playedCards.removeAllElements();
		currentPos = 0;
		currentCard = null;
		resetRound();
		pickMode = 0;
		highlightIndex = -1;
	}
	
	/**
	 * Discards the tile at the cursor when it is our turn in play. The tile moves from the hand to
	 * the discard area at once, the turn passes to the next seat, and message 513 reports the
	 * tile, the wall count and the new hand size. Out of turn, or with no tile chosen, a warning
	 * sound and bubble are shown instead.
	 */
	private final void discard() {
		if ( gameState != 102 ) return;
		if ( turnSeat != mySeat ) {
			GameCanvas.playSound(1);
			showMessage(mySeat, 1, "还没轮到我出牌！", null, null);
			return;
		}
		final Tile card = findPlayableCard();
		if ( card == null ) {
			GameCanvas.playSound(1);
			showMessage(mySeat, 1, "还没有选牌！", null, null);
			return;
		}
		countdown = maxDelay;
		// turnSeat moves before the request is sent, so the status line and onTimer stop treating
		// this as our turn.
		turnSeat = nextSeat(mySeat);
		resetRound();
		handCards.removeElement(card);
		playedCards.addElement(card);
		refreshCanvas();
		StringBuffer buf = new StringBuffer();
		buf.append(513);
		buf.append("&card=");
		buf.append(card.getCode());
		buf.append("&LeaveCardsCount=" + leaveCardsCount);
		buf.append("&vcard=" + handCards.size());
		GameCanvas.getConnection().queue(buf.toString());
		GameCanvas.playSound(0);
	}
	
	/**
	 * Declares a win with message 519. paosite is -1 on our own turn and otherwise the seat whose
	 * turn it is, so turnSeat must be read before it is cleared.
	 */
	private final void sendHu() {
		countdown = -1;
		resetRound();
		StringBuffer buf = new StringBuffer();
		buf.append(519);
		buf.append("&paosite=");
		if ( turnSeat == mySeat ) buf.append("-1");
		else
			buf.append(turnSeat);
		GameCanvas.getConnection().queue(buf.toString());
		turnSeat = -1;
		refreshCanvas();
	}
	
	/**
	 * Only y, the action code, is read: 2 and 5 move left and right, 8 fires, and 1 and 6 change
	 * page. During a claim, left and right move the button cursor; otherwise they move within the
	 * page and wrap, so left from position 0 on a full page goes to 5.
	 */
	public final void onKeyAction(int x, int y) {
		switch ( y ) {
			case 2: // left
				if ( claimPending ) moveSelection(-1);
				else {
					--currentPos;
					if ( currentPos < 0 ) currentPos = visibleCardCount() - 1;
				}
				refreshCanvas();
				break;
			case 5: // right
				if ( claimPending ) moveSelection(1);
				else {
					++currentPos;
					if ( currentPos >= visibleCardCount() ) currentPos = 0;
				}
				refreshCanvas();
				break;
			case 8: // fire
				onOkPressed();
				break;
			case 1: // up
			case 6: // down
				if ( !claimPending ) {
					if ( y == 1 ) {
						--currentIndex;
						if ( currentIndex < 0 ) currentIndex = pageCount() - 1;
						if ( currentIndex < 0 ) currentIndex = 0;
					} else {
						++currentIndex;
						if ( currentIndex >= pageCount() ) currentIndex = 0;
					}
					// After a page change the position is clamped to the new page. Going from
					// position 7 on an 8-tile page to the six-tile page gives 5.
					if ( currentPos > visibleCardCount() - 1 ) {
						currentPos = visibleCardCount() - 1;
					}
					refreshCanvas();
				}
				break;
		}
	}
	
	/**
	 * Message 521 passes the message to MessageDispatcher.loadAddSubs and switches to the draw
	 * screen (-104), which any key leaves.
	 */
	final void onGameReset(final Message message) {
		turnSeat = -1;
		MessageDispatcher.loadAddSubs(message);
		GameCanvas.playSound(2);
		gameState = -104;
		refreshCanvas();
	}
	
	/**
	 * Moves the button cursor in direction dir, wrapping and skipping disabled buttons. In the
	 * action menu pass (4) always stops the loop; in the chow menu back (3) returns at once, so
	 * the loop always ends. Example: from 4 with only pong enabled, moving right goes to 0, then
	 * 1, and stops at 2.
	 */
	private final void moveSelection(final int dir) {
		if ( menuMode == 0 ) {
			do {
				actionIndex += dir;
				if ( actionIndex >= 5 ) actionIndex = 0;
				if ( actionIndex < 0 ) actionIndex = 4;
			} while ( actionIndex != 4 && !actionEnabled[actionIndex] );
		} else {
			do {
				actionIndex += dir;
				if ( actionIndex >= 4 ) actionIndex = 0;
				if ( actionIndex < 0 ) actionIndex = 3;
				if ( actionIndex == 3 ) return;
			} while ( !claimEnabled[actionIndex] );
		}
	}
	
	/**
	 * Shows star frame kind over a seat through an empty bubble, which lasts as long as a text
	 * bubble.
	 */
	private final void showHighlight(final int kind, final int seat) {
		highlightIndex = kind;
		showMessage(seat, 0, null, null, null);
		refreshCanvas();
	}
	
	/**
	 * Makes card the only selected tile and the pending one, moves the cursor to the last
	 * position, then checks hu and kong. checkClaim runs second, so an available kong takes the
	 * cursor.
	 */
	final void selectPendingCard(final Message message,
	final Tile card) {
		clearSelection();
		card.selected = true;
		pendingCard = card;
		resetPage();
		checkCanHu(message);
		checkClaim(message, card);
	}
	
	/**
	 * Closes the claim window and puts the cursor back on the last tile. Message 514, with the
	 * wall count and hand size, is sent only when it is not our turn.
	 */
	private final void sendPassTurn() {
		resetRound();
		resetPage();
		refreshCanvas();
		if ( turnSeat == mySeat ) return;
		StringBuffer buf = new StringBuffer();
		buf.append(514);
		buf.append("&LeaveCardsCount=" + leaveCardsCount);
		buf.append("&vcard=" + handCards.size());
		GameCanvas.getConnection().queue(buf.toString());
	}
	
	/**
	 * Sends message 515 for the last discard; the hand changes when onPongReceived handles the
	 * reply.
	 */
	private final void sendPeng() {
		countdown = -1;
		resetRound();
		refreshCanvas();
		final StringBuffer buf = new StringBuffer();
		buf.append(515);
		buf.append("&card=");
		buf.append(currentCard.getCode());
		GameCanvas.getConnection().queue(buf.toString());
	}
	
	/**
	 * Starts a round. The wall count is 136 minus 13 for each other seat, minus 13 and 1 more: 136
	 * - 39 - 13 - 1 = 83 at four seats and 109 at two. mySeat is read before the hand size is
	 * chosen, because the dealer gets 14 tiles and the others 13. On the dealer's turn the last
	 * sorted tile becomes pending.
	 */
	protected final void onGameStarted(final Message msg) {
		clearAll();
		leaveCardsCount = 136 - (seatsPerTable - 1) * 13 - 13 - 1;
		maxDelay = Integer.parseInt(msg.getString("ChuPaiMaxDelay"));
		final int dealer = Integer.parseInt(msg.getString("zhuang"));
		dealerIndex = dealer;
		turnSeat = dealer;
		mySeat = msg.getInt("myTurn");
		Integer.parseInt(msg.getString("curstageno"));
		final String cardText = msg.getString("card");
		int num = (mySeat == dealer) ? 14 : 13;
		String[] cards = new String[num];
		splitInto(cardText, cards, num);
		handCards.removeAllElements();
		for (int i = 0; i < num; i++) {
			Tile card = new Tile(cards[i]);
			Meld.insertSorted(handCards, card);
		}
		if ( turnSeat == mySeat ) {
			selectPendingCard(msg, (Tile) handCards.elementAt(handCards.size() - 1));
		}
		gameState = 102;
		countdown = maxDelay;
		refreshCanvas();
	}
	
	/**
	 * Rebuilds the table from a full-state message (type 25): counters, dealer, state, turn, our
	 * sorted hand, the discards and each seat's melds. Melds arrive per seat as a ',' list of
	 * melds, each a ';' list of tiles. countdown is the limit minus the time already used, for
	 * example 60 - 25 = 35.
	 */
	private final void restoreState(Message msg) {
		System.gc();
		leaveCardsCount = msg.getInt("LeaveCardsCount");
		maxDelay = msg.getInt("ChuPaiMaxDelay");
		dealerIndex = msg.getInt("ZhuangJia_Idx");
		gameState = msg.getInt("CurClientState");
		turnSeat = msg.getInt("CurwhosTurn");
		int delay = msg.getInt("CurwhosTurnUseTime");
		countdown = maxDelay - delay;
		mySeat = msg.getInt("myTurn");
		
		int mineCount = msg.getInt("myCardsCount");
		handCards.removeAllElements();
		String[] mineCards = new String[mineCount];
		splitInto(msg.getString("myCards"), mineCards, mineCount);
		for (int i = 0; i < mineCards.length; i++) {
			Tile card = new Tile(mineCards[i]);
			Meld.insertSorted(handCards, card);
		}
		
		// The cursor goes to the hand's last tile.
		setPageFromIndex(handCards.size() - 1);
		
		int otherCount = msg.getInt("AllPlayOutCount");
		playedCards.removeAllElements();
		String[] otherCards = new String[otherCount];
		splitInto(msg.getString("AllPlayOutCardsList"), otherCards, otherCount);
		for (int i = 0; i < otherCards.length; i++) {
			Tile card = new Tile(otherCards[i]);
			playedCards.addElement(card);
		}
		
		for (int i = 0; i < showHands.length; i++) {
			showHands[i].removeAllElements();
			int n = msg.getInt("ShowHands" + i + "count");
			if ( n <= 0 ) continue;
			String showCards = msg.getString("ShowHands" + i);
			Vector arr = Message.split(showCards, ',');
			for (int e = 0; e < arr.size(); e++) {
				Vector tcards = Message.split((String) arr.elementAt(e), ';');
				showHands[i].addElement(new Meld(tcards, -1));
			}
		}
	}
	
	/**
	 * During a claim, fire runs the button under the cursor in the open menu; otherwise it
	 * discards.
	 */
	private final void onOkPressed() {
		if ( claimPending ) {
			if ( menuMode == 0 ) {
				runAction(actionIndex);
			} else {
				runClaimAction(actionIndex);
			}
			return;
		}
		discard();
	}
	
	/**
	 * Sends each server message to its handler by type; unknown types are ignored.
	 */
	public final void onMessage(final Message msg) {
		switch ( msg.getType() ) {
			case 25:
				restoreState(msg);
				return;
			case 513:
				onDiscardReceived(msg);
				return;
			case 514:
				onNextTurn(msg);
				return;
			case 515:
				onPongReceived(msg);
				return;
			case 516:
				onChowReceived(msg);
				return;
			case 517:
				onKongReceived(msg);
				return;
			case 518:
				onOpenKongReceived(msg);
				return;
			case 519:
				onRoundEnd(msg);
				return;
			case 520:
				onCardDrawn(msg);
				return;
			case 521:
				onGameReset(msg);
				return;
			default:
				return;
		}
	}
	
	/**
	 * During play, counts the bubble down and hides the star when it runs out. The turn part runs
	 * only while this canvas is on display, in play and with countdown not negative. At zero, an
	 * open claim is passed and countdown set to 10; on our own turn the cursor tile is discarded.
	 */
	public final void onTimer() {
		if ( gameState > 0 && bubbleSeat >= 0 && bubbleTicks > 0 ) {
			bubbleTicks--;
			if ( bubbleTicks <= 0 ) {
				highlightIndex = -1;
			}
		}
		if ( !GameMidlet.display.getCurrent().equals(this) ) return;
		if ( gameState != 102 ) return;
		if ( countdown < 0 ) return;
		// time is up: pass on a pending claim or discard automatically
		if ( countdown == 0 ) {
			if ( claimPending ) {
				sendPassTurn();
				countdown = 10;
			} else if ( turnSeat == mySeat ) {
				discard();
			}
		}
		refreshCanvas();
	}
	
	/**
	 * Clears the selected flag on every hand tile and drops the pending tile.
	 */
	private final void clearSelection() {
		for (int i = 0; i < handCards.size(); i++) {
			final Tile tile = (Tile) handCards.elementAt(i);
			tile.selected = false;
		}
		pendingCard = null;
	}
	
	/**
	 * Splits a hand index into page and position: index 7 gives page 1, position 1.
	 */
	final void setPageFromIndex(final int idx) {
		currentIndex = idx / 6;
		currentPos = idx % 6;
	}
	
	/**
	 * Puts the cursor on the last position of the last page: 14 tiles give page 1, position 7,
	 * which is hand slot 13.
	 */
	private final void resetPage() {
		currentIndex = pageCount() - 1;
		if ( currentIndex < 0 ) currentIndex = 0;
		currentPos = visibleCardCount() - 1;
	}
	
	/**
	 * During a claim, flags the hand tiles that the highlighted button would use, so drawHand
	 * raises them. Kong marks tiles whose code matches selectedCardName on our own turn and every
	 * copy of the last discard otherwise; pong marks two copies. In the chow menu each shape marks
	 * two tiles: those from previous() or stepDown() are found with lastIndexOf, and those from
	 * next() or stepUp() with indexOf, so only one copy of each is raised.
	 */
	private final void markSelectedCards() {
		if ( !claimPending ) return;
		int markedCount = 0;
		for (int i = 0; i < handCards.size(); i++) {
			final Tile obj = (Tile) handCards.elementAt(i);
			obj.marked = false;
			if ( menuMode == 0 ) {
				if ( actionIndex == 1 ) {
					if ( turnSeat == mySeat ) {
						if ( obj.getCode().equals(selectedCardName) ) obj.marked = true;
					} else if ( obj.equals(currentCard) ) obj.marked = true;
				} else if ( actionIndex == 2 ) {
					if ( obj.equals(currentCard) && markedCount < 2 ) {
						obj.marked = true;
						++markedCount;
					}
				}
			} else {
				if ( actionIndex == 0 ) {
					Tile tile1 = currentCard.next();
					Tile tile2 = currentCard.stepUp(2);
					if ( i == handCards.indexOf(tile1) ) obj.marked = true;
					if ( i == handCards.indexOf(tile2) ) obj.marked = true;
				} else if ( actionIndex == 1 ) {
					Tile tile1 = currentCard.previous();
					Tile tile2 = currentCard.next();
					if ( i == handCards.lastIndexOf(tile1) ) obj.marked = true;
					if ( i == handCards.indexOf(tile2) ) obj.marked = true;
				} else if ( actionIndex == 2 ) {
					Tile tile1 = currentCard.previous();
					Tile tile2 = currentCard.stepDown(2);
					if ( i == handCards.lastIndexOf(tile1) ) obj.marked = true;
					if ( i == handCards.lastIndexOf(tile2) ) obj.marked = true;
				}
			}
		}
	}
}

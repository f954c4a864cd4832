/*
 * Static settings for the room: server address parts, a timeout, the game id and the seat layout
 * of one table. setTableSize stores the seat count, builds the table image name (size 2 gives
 * "table2.png") and picks the seat offset arrays. RoomCanvas.loadTable copies these values.
 * createTableScreen maps screen types 4 and 5 to two-seat tables and 6 and 7 to four-seat tables,
 * each as a MahjongTableCanvas; any other type gives null.
 */
package app.chat;

import game.mahjong.MahjongTableCanvas;

public final class RoomConfig {
	public static String serverHost = "game.host.example";
	public static String serverPort = ":85";
	public static String servletPath = "/servlet/server.ServerServlet";
	public static long timeoutMillis = 2000;
	public static int gameId;
	public static String portSuffix = serverPort;
	public static String serverUrl = serverHost;
	public static int defaultSeats;
	public static int tableSize;
	public static int[] seatOffsetX;
	/**
	 * Pixel offsets of each seat image from its table tile's top-left corner, indexed by
	 * table-local seat.
	 */
	public static int[] offsetsFourSeats = new int[] {3,11,21,9};
	public static int[] offsetsYFourSeats = new int[] {3,12,5,0};
	public static int[] offsetsTwoSeats = new int[] {3, 21};
	public static int[] offsetsYTwoSeats = new int[] {3, 5};
	public static int[] seatOffsetY;
	public static String tableImageName;

	static {
		gameId = 7;
		defaultSeats = 4;
	}

	private RoomConfig() {
	}

	/**
	 * The size is set before the canvas is built, because the constructor's loadTable reads it.
	 */
	public static final RoomCanvas createTableScreen(int screenType) {
		switch (screenType) {
			case 4 :
				RoomConfig.setTableSize(2);
				return new MahjongTableCanvas();
			case 5 :
				RoomConfig.setTableSize(2);
				return new MahjongTableCanvas();
			case 6 :
				RoomConfig.setTableSize(4);
				return new MahjongTableCanvas();
			case 7 :
				RoomConfig.setTableSize(4);
				return new MahjongTableCanvas();
			default :
				return null;
		}
	}

	public final static void setTableSize(int size) {
		RoomConfig.tableSize = size;
		tableImageName = new StringBuffer().append("table").append(RoomConfig.tableSize).append(".png").toString();
		if (RoomConfig.tableSize == 2) {
			seatOffsetX = offsetsTwoSeats;
			seatOffsetY = offsetsYTwoSeats;
		} else {
			seatOffsetX = offsetsFourSeats;
			seatOffsetY = offsetsYFourSeats;
		}
	}
}

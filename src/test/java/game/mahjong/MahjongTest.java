/*
 * Plays whole rounds through the client against the server, with each laid wall fixing every tile
 * so that the keys pressed lead to known claims, melds and scores. The helpers share one wall
 * file: lay rewrites it before a round, sitAndStart sits and presses start, and waitClaim and
 * waitMyTurn block until the next point where a key is due. Each step is checked on the client's
 * static table fields.
 */
package game.mahjong;

import static app.chat.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import app.chat.GameCanvas;
import app.chat.RoomCanvas;

/** Whole rounds dealt from walls the test lays; the seat-0 player is the dealer. */
public class MahjongTest {
    /**
     * Made once for the class. The server reads the wall file anew for each round, so a lay before
     * a round's deal changes that round without a restart.
     */
    static File wall;

    @BeforeClass
    public static void startPhone() throws Exception {
        wall = File.createTempFile("wall", ".txt");
        wall.deleteOnExit();
        start(wall.getPath(), 60);
    }

    /** The next round deals from these tiles, seat by seat, then the dealer's 14th, then the draws. */
    static void lay(String tiles) throws Exception {
        Files.write(wall.toPath(), tiles.getBytes(StandardCharsets.UTF_8));
    }

    static void sitAndStart() {
        sit();
        key('5');
        waitFor("the deal", () -> RoomCanvas.gameState == 102 && MahjongTableCanvas.handCards.size() == 14);
    }

    static void waitClaim(int action) {
        // Blocks until a claim is offered with the cursor on the given action and menuMode back at
        // 0. In these tests 0 is the win, 1 a kong, 2 a pung and 3 a chow.
        waitFor("claim " + action, () -> MahjongTableCanvas.claimPending && MahjongTableCanvas.actionIndex == action && MahjongTableCanvas.menuMode == 0);
    }

    static void waitMyTurn(int melds, int tiles) {
        // The melds count is taken from the player's own exposed melds at index 0 of showHands. In
        // the first test each claimed meld leaves the hand three tiles shorter at the next turn:
        // 14, 11, 8, 5, 2.
        waitFor("own turn with " + melds + " melds", () -> RoomCanvas.turnSeat == RoomCanvas.mySeat
                && MahjongTableCanvas.showHands[0].size() == melds && MahjongTableCanvas.handCards.size() == tiles);
    }

    static void paintTable() {
        // Runs the table's paint code in its current state on a 176×220 off-screen image; nothing
        // in the picture is checked.
        RoomCanvas.mainCanvas.paint(Image.createImage(176, 220).getGraphics());
    }

    @Test
    public void passPungChowsDrawnGameScoresAndTheNextRound() throws Exception {
        lay("00 00 11 12 13 15 16 17 30 31 32 33 40  21 21 21 23 23 23 25 25 25 27 27 27 28  41"
                + "  00 20 00 10 14 18");
        toRooms("麻将甲");
        enterRoom(0);
        sitAndStart();
        assertEquals(0, MahjongTableCanvas.dealerIndex);
        assertFalse(MahjongTableCanvas.claimPending);
        key('6');
        assertEquals(0, MahjongTableCanvas.currentPos);
        key('4');
        assertEquals(7, MahjongTableCanvas.currentPos);
        key('2');
        assertEquals(0, MahjongTableCanvas.currentIndex);
        assertEquals(5, MahjongTableCanvas.currentPos);
        key('8');
        key('6');
        key('6');
        assertEquals(1, MahjongTableCanvas.currentIndex);
        key('9');
        waitShown("声音:已更改声音设置为关");
        assertFalse(GameCanvas.soundEnabled);
        app.chat.GameMidlet.display.setCurrent(RoomCanvas.mainCanvas);

        // The dealer's discard is 41, the fourteenth tile laid, and the first pung offered uses
        // the player's two 00s.
        key('5');
        waitClaim(2);
        assertEquals("41", ((Tile) MahjongTableCanvas.playedCards.elementAt(0)).getCode());
        key('6');
        assertEquals(4, MahjongTableCanvas.actionIndex);
        MahjongTableCanvas.handCards.removeElementAt(0);
        key('5');
        waitMyTurn(0, 14);
        assertEquals("00", ((Tile) MahjongTableCanvas.handCards.elementAt(0)).getCode());

        key('5');
        waitClaim(2);
        key('5');
        waitMyTurn(1, 11);
        key('5');
        waitClaim(3);
        key('5');
        assertEquals(1, MahjongTableCanvas.menuMode);
        assertEquals(0, MahjongTableCanvas.actionIndex);
        key('6');
        key('5');
        assertEquals(0, MahjongTableCanvas.menuMode);
        assertEquals(4, MahjongTableCanvas.actionIndex);
        key('4');
        key('5');
        key('5');
        waitMyTurn(2, 8);
        key('5');
        waitClaim(3);
        key('5');
        assertEquals(1, MahjongTableCanvas.actionIndex);
        key('5');
        waitMyTurn(3, 5);
        key('5');
        waitClaim(3);
        key('5');
        assertEquals(2, MahjongTableCanvas.actionIndex);
        key('5');
        waitMyTurn(4, 2);
        paintTable();
        key('5');

        waitFor("drawn game", () -> RoomCanvas.gameState == -104);
        // The point 88,110 is the middle of the 176×220 screen. The tap takes the drawn-game
        // screen to state -4 at once.
        tap(88, 110);
        assertEquals(-4, RoomCanvas.gameState);
        waitShown("本局结束:本局和了！牌已摸完");
        command(Command.OK);
        assertEquals("本家　0　1000", RoomCanvas.scores[0]);
        lay("00 00 11 12 13 15 16 17 30 31 32 33 40  21 21 21 23 23 23 25 25 25 27 27 27 28  41  22");
        key('5');
        waitFor("next round", () -> RoomCanvas.gameState == 102 && MahjongTableCanvas.playedCards.isEmpty()
                && MahjongTableCanvas.showHands[0].isEmpty());
    }

    @Test
    public void kongsAndAWinOnADiscard() throws Exception {
        lay("05 05 05 05 07 07 07 22 22 11 12 30 30  24 24 24 25 25 25 26 26 26 27 27 27 28  41"
                + "  42 07 42 22 33 22 33 13");
        toRooms("麻将乙");
        enterRoom(1);
        sitAndStart();
        waitClaim(1);
        key('5');
        waitMyTurn(1, 11);
        // Four 05s among the dealt 14 bring the kong offer straight away. The hand then holds 14 −
        // 4 + 1 = 11 tiles, the 1 being the replacement draw 42.
        assertEquals("42", ((Tile) MahjongTableCanvas.handCards.lastElement()).getCode());
        key('5');
        waitClaim(1);
        key('5');
        waitMyTurn(2, 8);
        key('5');
        waitClaim(2);
        key('5');
        waitMyTurn(3, 5);
        key('5');
        waitClaim(1);
        key('5');
        waitFor("added kong", () -> ((Meld) MahjongTableCanvas.showHands[0].lastElement()).isQuad()
                && MahjongTableCanvas.handCards.size() == 5);
        key('5');
        waitClaim(0);
        key('5');

        waitFor("win screen", () -> RoomCanvas.gameState == -103);
        // Two seconds later the state is still -103, so the win screen waits for a key rather than
        // timing out.
        pause(2000);
        assertEquals(-103, RoomCanvas.gameState);
        assertEquals(0, MahjongTableCanvas.winnerIndex);
        // 17 is three kongs of 05, 07 and 22 (the pung grown by the added kong) at 4 tiles each,
        // plus 11 12 13 and the pair of 30s.
        assertEquals(17, MahjongTableCanvas.huCards.size());
        assertEquals("平胡 1番", MahjongTableCanvas.fanStrings[0]);
        assertEquals(1, MahjongTableCanvas.totalFan);
        key('3');
        assertEquals(-4, RoomCanvas.gameState);
        assertEquals("本家　1　1001", RoomCanvas.scores[0]);
        assertEquals("对家　-1　-1", RoomCanvas.scores[1]);
        waitShown("本局结束:麻将乙胡牌，1番");
        command(Command.OK);
        key('*');
        choose("信息");
        waitShown("分数：1001");
    }

    @Test
    public void aFourSeatTableWithAnotherPlayersPungAndASelfDrawnWin() throws Exception {
        lay("00 01 02 10 11 12 20 21 22 30 30 30 40  03 03 03 04 04 04 05 05 05 06 06 06 07"
                + "  41 41 32 23 23 23 24 24 24 25 25 25 26  13 13 13 14 14 14 15 15 15 16 16 16 17  41  33 40");
        toServers("麻将丙");
        toGameRooms("四人麻将[0]");
        Other other = new Other("对门", 6);
        other.send("3&room=0&gameid=6");
        other.send("5&tbid=1&pos=2");
        enterRoom(0);
        assertEquals(4, RoomCanvas.seatsPerTable);
        sit();
        key('5');
        waitFor("waiting for the other", () -> "请稍等[2/4]".equals(RoomCanvas.waitText));
        // The ready reply already carries the deal pushed to seat 2 (myTurn=2, dealer 0), because
        // the server adds a user's queued pushes to each of that user's replies.
        assertTrue(other.send("20").contains("12&ChuPaiMaxDelay=60&zhuang=0&myTurn=2"));
        waitFor("the deal", () -> RoomCanvas.gameState == 102 && MahjongTableCanvas.handCards.size() == 14);

        key('5');
        waitFor("discard offered", () -> MahjongTableCanvas.turnSeat == 1);
        assertTrue(other.send("515&card=41").contains("515&idx=2&card=41"));
        waitFor("the other's pung", () -> MahjongTableCanvas.showHands[2].size() == 1);
        key('5');
        waitFor("not my turn", () -> "还没轮到我出牌！".equals(RoomCanvas.bubbleLine1));
        paintTable();
        other.send("513&card=32");
        waitFor("the bot's discard", () -> MahjongTableCanvas.playedCards.size() == 2);
        other.send("514");
        waitClaim(0);
        key('5');
        waitFor("win screen", () -> RoomCanvas.gameState == -103);
        assertEquals("自摸 1番", MahjongTableCanvas.fanStrings[1]);
        // The winner's 6 matches 2, the hand's two fans, paid by each of the three other seats;
        // the opposite seat's -2 is one of those payments.
        assertEquals("本家　6　1006", RoomCanvas.scores[0]);
        assertEquals("对家　-2　998", RoomCanvas.scores[2]);
        // Message 8 does nothing on the server but carry a request. Its reply brings the other
        // client's queued win notice, which names seat 0.
        assertTrue(other.send("8").contains("519&idx=0&cardcount=14"));
    }
}

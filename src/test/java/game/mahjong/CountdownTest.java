/*
 * Lays a fixed wall and starts with a turn time of two seconds, then presses nothing after the
 * start key, so every move after the deal comes from the client's countdown.
 */
package game.mahjong;

import static app.chat.Phone.*;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import app.chat.RoomCanvas;

/** A turn time of two seconds: the table passes and discards by itself when it runs out. */
public class CountdownTest {

    @Test
    public void timeUpDiscardsOnTheTurnAndPassesOnAClaim() throws Exception {
        File wall = File.createTempFile("wall", ".txt");
        wall.deleteOnExit();
        Files.write(wall.toPath(), ("00 00 11 12 13 15 16 17 30 31 32 33 40  21 21 21 23 23 23 25 25 25 27 27 27 28  41"
                + "  00 20").getBytes(StandardCharsets.UTF_8));
        start(wall.getPath(), 2);
        toRooms("慢手玩家");
        enterRoom(0);
        sit();
        key('5');
        waitFor("the deal", () -> RoomCanvas.gameState == 102);
        // With this wall, the dealer's timed-out discard is 41, the fourteenth tile laid. After
        // the timed-out pass the player draws 20 and discards it, the third tile played.
        waitFor("pung offered after the discard", () -> MahjongTableCanvas.claimPending);
        assertEquals("41", ((Tile) MahjongTableCanvas.playedCards.elementAt(0)).getCode());
        waitFor("passed, drew and discarded", () -> MahjongTableCanvas.playedCards.size() == 3);
        assertEquals("20", ((Tile) MahjongTableCanvas.playedCards.elementAt(2)).getCode());
    }
}

/*
 * Stops the server under a seated player so the client shows its network-error form, then checks
 * both ways out: OK, with the server listening again on the same port, logs back in to the same
 * table with reconnect set, and BACK returns to the lobby menu. The server is restarted at the end
 * so later tests find it up.
 */
package app.http;

import static app.chat.Phone.*;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

import app.chat.GameCanvas;
import app.chat.LobbyMenu;
import app.chat.RoomCanvas;

public class NetworkErrorTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        start(null, 60);
    }

    /** With the server down, a send fails; the worker is interrupted in the wait that follows. */
    private static void breakTheSession() {
        server.stop();
        long end = System.currentTimeMillis() + 10000;
        // Until the error text shows or ten seconds pass, a message is queued only when the buffer
        // is empty, so one send at most is waiting to fail at a time.
        while (!shown().startsWith("网络错误") && System.currentTimeMillis() < end) {
            if (HttpSession.sendBuffer.length() == 0) {
                GameCanvas.getConnection().queue("8");
            }
            Thread worker = HttpSession.worker;
            if (worker != null) {
                worker.interrupt();
            }
            pause(50);
        }
        waitShown("网络错误:网络错误，请尝试重连！");
    }

    @Test
    public void theNetworkErrorFormGoesBackOrLogsInAgainWhereTheUserWas() throws Exception {
        toRooms("断线人");
        enterRoom(0);
        sit();

        breakTheSession();
        port = server.start(port);
        // Moved off -5 first, so that the wait below can end only once OK has brought the table
        // state back.
        RoomCanvas.gameState = -600;
        command(Command.OK);
        waitFor("back at the table", () -> RoomCanvas.gameState == -5 && current() == RoomCanvas.mainCanvas);
        assertEquals(1, RoomCanvas.selectedTable);
        assertEquals(true, HttpSession.reconnect);

        breakTheSession();
        command(Command.BACK);
        waitFor("menu", () -> current() == LobbyMenu.instance);
        port = server.start(port);
    }
}

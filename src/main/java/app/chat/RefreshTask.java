/*
 * Timer callback that forwards each scheduled tick to RoomCanvas.onTick.
 */
package app.chat;

import java.util.TimerTask;

public final class RefreshTask extends TimerTask {

    public final void run() {
        RoomCanvas.onTick();
    }
}

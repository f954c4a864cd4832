/*
 * Checks the main menu after the splash: its six rows in order, that 帮助 and 关于 show their texts,
 * and that 退出 destroys the MIDlet.
 */
package app.chat;

import static app.chat.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        start(null, 30);
    }

    @Test
    public void splashGivesTheMainMenuWhoseItemsWork() {
        String[] items = {"开始游戏", "用户注册", "设置", "帮助", "关于", "退出"};
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i], item(i));
        }
        choose("帮助");
        waitShown("“小奥”联网棋牌系列游戏");
        // Help and About replace the lobby on screen, so it is put back before each next choice.
        GameMidlet.display.setCurrent(LobbyMenu.instance);
        choose("关于");
        waitShown("版权所有");
        GameMidlet.display.setCurrent(LobbyMenu.instance);
        choose("退出");
        waitFor("MIDlet destroyed", () -> GameMidlet.instance == null);
        assertNull(GameMidlet.instance);
    }
}

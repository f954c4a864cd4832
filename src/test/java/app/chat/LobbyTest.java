package app.chat;

import static app.chat.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

public class LobbyTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        start(null, 30);
    }

    @Test
    public void settingsAreSavedKeptAfterARestartAndTestTheConnection() throws Exception {
        toMenu();
        choose("设置");
        waitFor("settings form", () -> "设置".equals(current().getTitle()));
        Form form = (Form) current();
        ((ChoiceGroup) form.get(2)).setSelectedIndex(3, true);
        ((ChoiceGroup) form.get(3)).setSelectedIndex(1, true);
        command(Command.OK);
        waitShown("连接成功");

        // The in-memory values are overwritten and the private loaded flag is cleared, so
        // loadSettings must read the record store again. Getting 3 and false back proves the
        // choices at indexes 3 and 1 were saved.
        RoomCanvas.avatarIndex = 0;
        GameCanvas.setSoundEnabled(true);
        Field loaded = ScreenController.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        loaded.set(null, false);
        ScreenController.getInstance().loadSettings();
        assertEquals(3, RoomCanvas.avatarIndex);
        assertFalse(GameCanvas.soundEnabled);

        // With the server down, the same OK must report 连接失败. The finally block restarts the
        // server on the same port, because RoomConfig and the later tests keep that number.
        server.stop();
        try {
            toMenu();
            choose("设置");
            waitFor("settings form", () -> "设置".equals(current().getTitle()));
            command(Command.OK);
            waitShown("连接失败");
        } finally {
            port = server.start(port);
        }
    }

    @Test
    public void registerChecksTheFormThenSavesTheNewUserOrRefusesATakenName() {
        assertEquals("错误:请输入用户名!", register("", "pw"));
        assertEquals("错误:用户名要求至少三个字!", register("ab", "pw"));
        assertEquals("错误:用户名不能全是数字!", register("12345", "pw"));
        assertEquals("错误:请输入用户密码!", register("阿强哥", ""));

        // A password with a space is accepted and shown verbatim, and the new XO号 is found in
        // GameMidlet.userId.
        String text = register("阿强哥", "pw 1");
        assertTrue(text, text.startsWith("注册成功:新用户[用户名:阿强哥,XO号:" + GameMidlet.userId + ",密码:pw 1]"));
        String uid = GameMidlet.userId;
        toMenu();
        choose("开始游戏");
        // After registering, the login form comes prefilled with the new XO号 and password.
        waitFor("login form", () -> "登录".equals(current().getTitle()));
        Form form = (Form) current();
        assertEquals(uid, ((javax.microedition.lcdui.TextField) form.get(0)).getString());
        assertEquals("pw 1", ((javax.microedition.lcdui.TextField) form.get(1)).getString());

        // A second registration of a name already taken is refused.
        assertTrue(register("阿强哥", "other").startsWith("注册失败:用户名[阿强哥]已被使用"));
    }

    @Test
    public void loginChecksTheFormRefusesAWrongPasswordAndListsGameFoursServers() {
        register("小明同学", "secret");
        String uid = GameMidlet.userId;
        login("", "secret");
        waitShown("请输入XO号或用户名");
        login(uid, "");
        waitShown("请输入密码");
        login(uid, "wrong");
        waitShown("登录失败:XO号或密码错误");

        login(uid, "secret");
        // Success ends on the lobby in mode 1. Tab 0 lists the game's servers and tab 1 holds the
        // messages, with their count in brackets.
        waitFor("server list", () -> LobbyMenu.instance.mode == 1 && current() == LobbyMenu.instance);
        LobbyMenu menu = LobbyMenu.instance;
        assertEquals(2, menu.panels.length);
        assertEquals("二人麻将[0]", menu.panels[0].getTitle());
        assertEquals("一区[0]", item(0));
        assertEquals("小明同学", RoomCanvas.userName);
        assertEquals("消息[2]", menu.panels[1].getTitle());
        // Key 6 moves to the next tab, and 5 opens the selected message.
        key('6');
        assertEquals(1, menu.selectedPage);
        key('5');
        waitShown("消息:欢迎来到游戏大厅");
    }

    @Test
    public void otherGamesComeInCategoryTabsAndAGameNotHeldIsRefused() {
        register("游客甲乙", "pw");
        login(GameMidlet.userId, "pw");
        waitFor("server list", () -> LobbyMenu.instance.mode == 1 && current() == LobbyMenu.instance);
        choose("选择其它游戏");
        LobbyMenu menu = LobbyMenu.instance;
        // The picker has three category tabs and opens on page 1 with 二人麻将 already under the
        // cursor.
        waitFor("category tabs", () -> menu.panels.length == 3);
        assertEquals("棋类", menu.panels[0].getTitle());
        assertEquals(1, menu.selectedPage);
        assertEquals("二人麻将[0]", item(menu.selectedItem));

        // Page 2 is 休闲. Pressing 5 picks its selected game, whose server list replaces the tabs,
        // and 5 on that server shows the refusal for a game not held.
        key('6');
        assertEquals("休闲", menu.panels[2].getTitle());
        key('5');
        waitFor("game 9's servers", () -> menu.panels.length == 2 && "连连看[0]".equals(menu.panels[0].getTitle()));
        key('5');
        waitShown("此游戏未安装！请下载对应版本！");
    }
}

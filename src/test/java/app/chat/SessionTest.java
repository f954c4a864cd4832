package app.chat;

import static app.chat.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

public class SessionTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        start(null, 60);
    }

    /**
     * Key 6 steps one seat forward; the loop gives up after 50 presses.
     */
    private static void moveCursorTo(int seat) {
        for (int i = 0; RoomCanvas.cursorSeat != seat; i++) {
            assertTrue("cannot reach seat " + seat, i < 50);
            key('6');
        }
    }

    @Test
    public void aServerRowLogsInToTheRoomListOrIsRefused() {
        toServers("服务员甲");
        // The test keeps lobbyTitle as the login token. A stale value makes the server refuse the
        // login and stops the connection; restoring the value lets the same row log in.
        String token = RoomCanvas.lobbyTitle;
        RoomCanvas.lobbyTitle = "stale";
        key('5');
        waitShown("登录失败:登录验证失败");
        assertTrue(GameCanvas.getConnection().isStopped());

        RoomCanvas.lobbyTitle = token;
        // The refusal left its alert up, so the lobby is put back before 5 is pressed again.
        GameMidlet.display.setCurrent(LobbyMenu.instance);
        key('5');
        waitFor("room list", () -> LobbyMenu.instance.mode == 0 && item(0).startsWith("房间1("));
        // The progress form is still held in ScreenController.current and names the server being
        // logged in to.
        assertEquals("正在:正登录[一区[0]]服务器...", ((Form) ScreenController.current).getTitle() + ":"
                + ((javax.microedition.lcdui.StringItem) ((Form) ScreenController.current).get(0)).getText());
        // Only the length is compared: four rooms plus 更多房间, 选择其它游戏 and 退出 make seven.
        assertEquals(new String[]{"房间1(0)", "房间2(0)", "房间3(0)", "房间4(0)", "更多房间", "选择其它游戏", "退出"}.length,
                RoomCanvas.roomList.length);
        assertEquals("1000", RoomCanvas.score);
        assertEquals("新手", RoomCanvas.level);

        // 更多房间 pages forward. firstRoomId becomes 4, so the rows start at 房间5, and only 房间6
        // follows before 更多房间.
        choose("更多房间");
        waitFor("next room page", () -> "房间5(0)".equals(item(0)));
        assertEquals(4, RoomCanvas.firstRoomId);
        assertEquals("房间6(0)", item(1));
        assertEquals("更多房间", item(2));
    }

    @Test
    public void aRoomShowsItsTablesAndTheCursorWrapsOverThem() throws Exception {
        toRooms("看桌人");
        enterRoom(0);
        // Six tables of two seats give cursor seats 0 to 11. The asserts below rely on seat =
        // (tbid - 1) * seatsPerTable + pos.
        assertEquals(6, RoomCanvas.tableCount);
        assertEquals(2, RoomCanvas.seatsPerTable);
        assertEquals("0", RoomCanvas.seatUserIds[3]);
        assertEquals(0, RoomCanvas.cursorSeat);
        // Cursor moves wrap over the 12 seats. 4 from 0 gives 11 and 6 from 11 gives 0. 2 from 0
        // goes back one table, to 10, and 8 from 10 goes forward to 12, which wraps to 0.
        key('4');
        assertEquals(11, RoomCanvas.cursorSeat);
        key('6');
        assertEquals(0, RoomCanvas.cursorSeat);
        key('2');
        assertEquals(10, RoomCanvas.cursorSeat);
        key('8');
        assertEquals(0, RoomCanvas.cursorSeat);

        Other other = new Other("邻座人");
        other.send("3&room=0&gameid=4");
        // Table 3, position 0 is seat (3 - 1) * 2 + 0 = 4, which is where the room update shows
        // the other user.
        assertTrue(other.send("5&tbid=3&pos=0").startsWith("5&ok=1"));
        waitFor("the other user's seat", () -> other.uid.equals(RoomCanvas.seatUserIds[4]));
        moveCursorTo(4);
        key('5');
        waitFor("player menu", () -> current() == LobbyMenu.instance && "玩家信息".equals(item(0)));
        assertEquals("当前玩家", LobbyMenu.instance.panels[0].getTitle());
        assertEquals(other.uid, RoomCanvas.targetUserId);

        GameMidlet.display.setCurrent(RoomCanvas.mainCanvas);
        // A room message with tbcount 0 leaves the room without tables; the cursor keys and the *
        // menu must still work.
        MessageDispatcher.handleMessage("19&room=0&roomname=房间1&tbcount=0&tbstart=0");
        key('8');
        key('*');
        waitFor("the * menu over a room with no tables", () -> "退回大厅".equals(item(0)));
    }

    @Test
    public void sittingStandingUpStartingAndARefusedSeat() throws Exception {
        toRooms("坐下人");
        enterRoom(1);
        // The asserts show that the tap lands on seat 2: selectedTable becomes 2 and
        // seatUserIds[2] holds the user.
        tap(2 + 39 + 5, 2 + 2 + 3 + GameCanvas.font.getHeight() + 5);
        waitFor("seated", () -> RoomCanvas.gameState == -5);
        assertEquals(2, RoomCanvas.selectedTable);
        waitFor("own seat shown", () -> GameMidlet.userId.equals(RoomCanvas.seatUserIds[2]));
        // 6 while seated stands up, which brings gameState back to -6 and selectedTable back to
        // -1.
        key('6');
        waitFor("stood up", () -> RoomCanvas.gameState == -6 && RoomCanvas.selectedTable == -1);

        Other other = new Other("先开局");
        other.send("3&room=1&gameid=4");
        // The other user takes table 2's first seat and sends 20, whose answer carries the
        // ChuPaiMaxDelay line. Seat 3 then holds "0", which the test treats as the bot.
        other.send("5&tbid=2&pos=0");
        assertTrue(other.send("20").contains("12&ChuPaiMaxDelay"));
        waitFor("the bot filled in", () -> "0".equals(RoomCanvas.seatUserIds[3]));
        moveCursorTo(3);
        // 5 on seat 3 of the started table is refused with an alert, and OK leaves gameState at
        // -6.
        key('5');
        waitShown("坐下失败:本桌正在游戏");
        command(Command.OK);
        assertEquals(-6, RoomCanvas.gameState);

        // Seat 0 is table 1's first seat. Sitting there and pressing 5 reaches state 102, with
        // 请稍等[2/2] as the wait text.
        moveCursorTo(0);
        sit();
        key('5');
        waitFor("the deal", () -> RoomCanvas.gameState == 102);
        assertEquals("请稍等[2/2]", RoomCanvas.waitText);
    }

    @Test
    public void aTableUpdateLeavesAPlayerWaitingAtHisTable() throws Exception {
        toRooms("等人者");
        enterRoom(2);
        Other partner = new Other("慢性子");
        partner.send("3&room=2&gameid=4");
        // Table 1, position 1 is seat 1. The phone sits at seat 0, where the cursor starts, so
        // both seats of table 1 are taken.
        partner.send("5&tbid=1&pos=1");
        waitFor("partner seated", () -> partner.uid.equals(RoomCanvas.seatUserIds[1]));
        sit();
        key('5');
        waitFor("waiting", () -> RoomCanvas.gameState == -2 && "请稍等[2/2]".equals(RoomCanvas.waitText));
        // Two messages are joined by '|' in one feed, and the notice in the second must still be
        // shown.
        MessageDispatcher.handleMessage("7&icount=2&idx=0|11&msg=7之后的通知");
        waitShown("7之后的通知");
        command(Command.OK);

        // Table 4, position 0 is seat (4 - 1) * 2 = 6. That room update must not move the waiting
        // player off state -2.
        Other third = new Other("路过者");
        third.send("3&room=2&gameid=4");
        third.send("5&tbid=4&pos=0");
        waitFor("room update", () -> third.uid.equals(RoomCanvas.seatUserIds[6]));
        assertEquals(-2, RoomCanvas.gameState);
        assertTrue(partner.send("20").contains("12&ChuPaiMaxDelay"));
        waitFor("the deal", () -> RoomCanvas.gameState == 102);
    }

    @Test
    public void theStarMenuFollowsTheStateAndLeavesTheGame() throws Exception {
        toRooms("菜单人");
        enterRoom(3);
        // In a room the * menu starts with 退回大厅 and 切换房间. At a table after the deal it starts with
        // 继续游戏 and has 与同桌聊天 as row 7.
        key('*');
        waitFor("room menu", () -> current() == LobbyMenu.instance && "退回大厅".equals(item(0)));
        assertEquals("切换房间", item(1));
        choose("切换房间");
        waitFor("room list", () -> LobbyMenu.instance.mode == 0 && "房间1(0)".equals(item(0)));
        enterRoom(3);
        sit();
        key('5');
        waitFor("the deal", () -> RoomCanvas.gameState == 102);
        key('*');
        waitFor("table menu", () -> current() == LobbyMenu.instance && "继续游戏".equals(item(0)));
        assertEquals("与同桌聊天", item(7));
        choose("继续游戏");
        waitFor("back at the table", () -> current() == RoomCanvas.mainCanvas);
        key('*');
        waitFor("table menu", () -> current() == LobbyMenu.instance);
        // Leaving a game in progress first warns of the penalty, and OK returns to the tables
        // without a seat.
        choose("退回大厅");
        waitShown("此时返回大厅将被罚分");
        command(Command.OK);
        waitFor("tables", () -> RoomCanvas.gameState == -6 && RoomCanvas.selectedTable == -1
                && current() == RoomCanvas.mainCanvas);

        // The watcher logs in before the exit, and the list it later asks for must no longer name
        // 菜单人.
        Other watcher = new Other("看人走");
        key('*');
        choose("退出游戏");
        waitFor("main menu", () -> "开始游戏".equals(item(0)));
        assertTrue(GameCanvas.getConnection().isStopped());
        assertFalse(watcher.send("23&type=2").contains("菜单人"));
    }

    @Test
    public void playerListsAndTheActionsOnAPlayer() throws Exception {
        toRooms("交友人");
        // Six others make the online list run to a second page. 更多... is row 6, and after choosing
        // it pageOffset is 5 and row 1 has changed.
        Other[] others = new Other[6];
        for (int i = 0; i < others.length; i++) {
            others[i] = new Other("玩家" + i);
        }
        enterRoom(0);
        key('*');
        choose("在线玩家");
        waitFor("online players", () -> LobbyMenu.instance.mode == 2 && "更多...".equals(item(6)));
        assertEquals("在线玩家", LobbyMenu.instance.panels[0].getTitle());
        String first = item(1);
        choose("更多...");
        waitFor("next page", () -> LobbyMenu.instance.pageOffset == 5 && !first.equals(item(1)));

        choose("玩家5(在线)");
        waitFor("player menu", () -> "玩家信息".equals(item(0)));
        assertEquals(others[5].uid, RoomCanvas.targetUserId);
        choose("玩家信息");
        waitShown("玩家信息:用户名:玩家5 XO号:" + others[5].uid);
        command(Command.OK);
        waitFor("player menu again", () -> current() == LobbyMenu.instance && "玩家信息".equals(item(0)));
        choose("发起挑战");
        waitShown("已向玩家5发起挑战");
        // The challenge appears in the reply to others[5]'s next 8, naming the sender.
        assertTrue(others[5].send("8").contains("24&type=1&fromuid=" + GameMidlet.userId + "&msg=交友人向您发起挑战！"));

        // Each step is {action, list mode, expected start of row 1}. After adding, row 1 starts
        // with 玩家5( (four characters); after removing, row 1 is 更多... (five characters).
        for (String[] step : new String[][]{{"加为好友", "3", "玩家5("}, {"删除好友", "3", null},
                {"加入黑名单", "7", "玩家5("}, {"从黑名单删除", "7", null}}) {
            RoomCanvas.showPlayerMenu(others[5].uid, "玩家5");
            choose(step[0]);
            waitShown(step[0].startsWith("加") ? "已将玩家5加" : "已将玩家5从");
            command(Command.OK);
            key('*');
            choose(step[1].equals("3") ? "我的好友" : "我的黑名单");
            // The list has arrived once the mode matches and userLabels no longer points at
            // waitLines.
            waitFor("list " + step[0], () -> LobbyMenu.instance.mode == Integer.parseInt(step[1])
                    && RoomCanvas.userLabels != RoomCanvas.waitLines);
            assertEquals(step[2] == null ? "更多..." : step[2], item(1).substring(0, step[2] == null ? 5 : 4));
        }
    }

    @Test
    public void chatToTheRoomToOnePlayerAndAnswersFromOthers() throws Exception {
        toRooms("聊天人");
        Other friend = new Other("老朋友");
        friend.send("3&room=1&gameid=4");
        enterRoom(1);
        // The friend's 8 clears what is queued so far, so later replies hold only what this test
        // sends.
        friend.send("8");

        key('0');
        waitFor("chat form", () -> "聊天".equals(current().getTitle()));
        command(Command.OK);
        waitFor("table", () -> current() == RoomCanvas.mainCanvas);
        // An empty chat form sent with OK delivers nothing, so the friend's next 8 is empty.
        assertEquals("", friend.send("8"));
        key('0');
        // SCREEN on the chat form opens the phrase list in mode 5, and 8 then 5 puts the second
        // phrase, 快点出牌吧, into the form.
        command(Command.SCREEN);
        waitFor("phrases", () -> LobbyMenu.instance.mode == 5 && "您好".equals(item(0)));
        key('8');
        key('5');
        waitFor("chat form with the phrase", () -> "聊天".equals(current().getTitle()));
        command(Command.OK);
        waitFor("chat line sent", () -> RoomCanvas.chatLog.size() > 0);
        assertTrue(friend.send("8").contains("6&uname=聊天人&text=快点出牌吧&fromuid=" + GameMidlet.userId));

        friend.send("6&text=在吗");
        // An incoming line raises chatAlert; # opens the history in mode 6 and clears the flag.
        waitFor("the red #", () -> RoomCanvas.chatAlert);
        key('#');
        waitFor("history", () -> LobbyMenu.instance.mode == 6 && "老朋友 说：在吗".equals(item(1)));
        assertFalse(RoomCanvas.chatAlert);
        key('8');
        // Picking a history line shows it, and OK then opens the sender's player menu, where 与其聊天
        // sends to that player only.
        key('5');
        waitShown("聊天:老朋友 说：在吗");
        command(Command.OK);
        waitFor("player menu", () -> "玩家信息".equals(item(0)));
        choose("与其聊天");
        waitFor("chat form", () -> "聊天".equals(current().getTitle()));
        fill("只对你说");
        command(Command.OK);
        waitFor("chat line sent", () -> ((String) RoomCanvas.chatLog.lastElement()).endsWith("：只对你说"));
        assertTrue(friend.send("8").contains("6&uname=聊天人&text=只对你说"));
    }

    @Test
    public void noticesInfoAndBeingLoggedInElsewhere() throws Exception {
        toRooms("信息人");
        enterRoom(0);
        key('*');
        choose("信息");
        // The info alert shows id, name, score, level and this session's time. The byte counters
        // must show a positive base and a total above it.
        waitShown("信息:XO号：" + GameMidlet.userId + "\n用户名：信息人\n分数：1000\n级别：新手\n本次时间：");
        long sent = GameCanvas.getConnection().getBaseBytes();
        assertTrue(sent > 0 && GameCanvas.getConnection().getTotalBytes() > sent);

        Other fan = new Other("粉丝");
        fan.send("24&type=1&touid=" + GameMidlet.userId + "&fromuid=" + fan.uid);
        waitFor("challenge line", () -> RoomCanvas.chatAlert);
        RoomCanvas.showPlayerMenu(fan.uid, "粉丝");
        choose("加为好友");
        waitShown("服务消息:已将粉丝加为好友");

        // The same user logs in again from outside with a fresh uiv and 27. That must send the
        // phone back to the main menu and stop its connection.
        String token = new Message(Phone.post("2&uid=" + GameMidlet.userId + "&pwd=pw&pid=4")).getValue("uiv");
        assertTrue(Phone.post("27&gameid=4&bishaiflag=0&prior=0&uid=" + GameMidlet.userId + "&uiv=" + token).startsWith("27&ok=1"));
        waitFor("back to the main menu", () -> current() == LobbyMenu.instance && "开始游戏".equals(item(0)));
        assertTrue(GameCanvas.getConnection().isStopped());
    }
}

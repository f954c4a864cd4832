/*
 * A singleton full-screen menu canvas for the lobby and game. It shows one or more MenuPanel tabs,
 * draws the current tab as a numbered list with a scrollbar, and turns key presses and taps into a
 * selected row. When a row is chosen, handleCommand acts on its label text and the current mode:
 * it switches screens, queues "&"-joined requests on the connection, or calls RoomCanvas.
 * setItems, loadMessages and loadGameList rebuild panels; each resets the selection and recomputes
 * columnCount and columnWidth. mode must be set before a rebuild, because both setItems and
 * handleCommand read it to know what the rows mean.
 */
package app.chat;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * All drawing and hit-testing use the shared screenWidth, screenHeight and font from GameCanvas,
 * so the layout follows the device size.
 */
public final class LobbyMenu extends GameCanvas {

    /**
     * Common chat phrases.
     */
    public static String[] greeting = new String[]{"您好"};

    /**
     * Mode: -1 menu; 0 room list; 1 game list; 2 online players; 3 friends;
     * 4 table players; 5 chat phrases; 6 message history; 7 blacklist
     */
    int mode = -1;

    /**
     * Added to the userLabels length to build the start index of the next "更多..." page request.
     */
    int pageOffset = 0;

    /**
     * Singleton instance.
     */
    public static LobbyMenu instance=null;

    private static final String[] mainMenu = new String[]{
        "开始游戏", "用户注册", "设置", "帮助", "关于", "退出"    };

    private static final String[] inGameMenu = new String[]{
        "继续游戏", "退回大厅", "同桌玩家", "我的好友", "我的黑名单", "在线玩家", "消息聊天记录", "聊天", "帮助", "信息", "退出游戏"    };

    private static final String[] tableMenu = new String[]{
        "继续游戏", "退回大厅", "同桌玩家", "我的好友", "我的黑名单", "在线玩家", "消息聊天记录", "与同桌聊天", "信息", "帮助"    };

    private static final String[] roomMenu = new String[]{
        "退回大厅", "切换房间", "我的好友", "我的黑名单", "在线玩家", "消息聊天记录", "与同室聊天", "帮助", "信息", "选择其它游戏", "退出游戏"    };

    public static String[] playerMenu = new String[]{
        "玩家信息", "继续游戏", "与其聊天", "消息聊天记录", "发起挑战", "加为好友", "删除好友", "加入黑名单", "从黑名单删除"    };

    /**
     * Menu panels.
     */
    MenuPanel[] panels;

    /**
     * For long text display.
     */
    int textScroll;

    /**
     * Index into panels of the tab being shown. Every key, tap and label lookup works on this tab.
     */
    int selectedPage = 0;

    /**
     * Row index within the selected tab. It wraps at both ends, and it also positions the
     * scrollbar slider.
     */
    int selectedItem = 0;

    /**
     * Always set to panels.length after a rebuild, so it is the number of tabs across the top.
     */
    int columnCount = 0;

    /**
     * Cached size of the current panel, refreshed before drawing or moving the selection so
     * wraparound uses the current count.
     */
    int itemCount = 0;

    /**
     * screenWidth divided by columnCount. Integer division leaves a remainder, which paint gives
     * to the last tab.
     */
    int columnWidth = 0;
    /**
     * one line's height(pixel).
     */
    int rowHeight = 20;


    /**
     * Assigns instance before initMenu so that getInstance returns this object. An exception from
     * initMenu is swallowed, and panels then stays unset.
     */
    private LobbyMenu() {
        instance=this;
        try {
            initMenu();
        } catch (Exception ex) {
        }
    }

    /**
     * Paints the body of one tab: a blue background, a scrollbar with arrow marks and a red
     * slider, then the rows, shifted up when the selected row would fall below the screen.
     */
    private final void drawMenuPage(Graphics g, MenuPanel panel) {
        itemCount = panel.size();
        g.setColor(32, 114, 217);
        g.fillRect(0, rowHeight + 2, GameCanvas.screenWidth, GameCanvas.screenHeight - rowHeight);
        //draw scroller
        g.setColor(0xffffff);
        g.fillRect(GameCanvas.screenWidth - 4, rowHeight + 3, 2, GameCanvas.screenHeight - rowHeight);
        g.fillRect(GameCanvas.screenWidth - 5, rowHeight + 5, 4, 1);
        g.fillRect(GameCanvas.screenWidth - 6, rowHeight + 6, 6, 2);
        g.fillRect(GameCanvas.screenWidth - 5, GameCanvas.screenHeight - 4, 4, 1);
        g.fillRect(GameCanvas.screenWidth - 6, GameCanvas.screenHeight - 6, 6, 2);

        if (itemCount <= 0) {
            return;
        }
        //slider height for one item
        int lineCount = (GameCanvas.screenHeight - rowHeight-13) / itemCount;
        // The slider is one item's share of the track, moved down once per selected index. With
        // screenHeight 320, rowHeight 20 and 11 items, lineCount = 287/11 = 26, so selectedItem 3
        // gives slideTop = 20+10+78 = 108.
        int slideTop = rowHeight + 10 + selectedItem * lineCount;
        g.setColor(0xe10b4d);
        g.fillRect(GameCanvas.screenWidth - 5, slideTop, 4, lineCount);
        g.setColor(0xffffff);
        int skip = 0;
        int top;
        //positive means the selected item lies below the visible area
        if ((top = rowHeight * (selectedItem + 1) + 5 + rowHeight - GameCanvas.screenHeight) > 0) {
            // This is the number of rows to scroll off the top so the selected row stays visible.
            // With rowHeight 20, screenHeight 200 and selectedItem 9: top = 200+5+20-200 = 25, so
            // skip = 25/20+1 = 2. Drawing then starts at item 2, and the selected row lands at y =
            // 20*8+5 = 165.
            skip = top / rowHeight + 1;
        }
        for (int i = 0; i < itemCount; i++) {
            String str =panel.getItem(i+skip);
            // Row positions start one rowHeight down because the tab header takes the first row.
            int y = rowHeight * (i + 1) + 5;
            if (i + skip == selectedItem) {
                if (top>0) {
                    y = rowHeight * (selectedItem - skip + 1) + 5;
                }
                g.setColor(0);
                g.drawRect(1, y - 2, GameCanvas.screenWidth - 10, rowHeight +1);
                g.setColor(0xffffff);
                g.fillRect(2, y - 1, GameCanvas.screenWidth - 11, rowHeight);
                g.setColor(32, 114, 217);
                //scroll the selected long item
                if (textScroll > 0 && textScroll < str.length()) {
                    // Only the highlighted row is scrolled. textScroll drops leading characters so
                    // LEFT and RIGHT can reveal the rest of a long entry.
                    str = str.substring(textScroll);
                }
            } else {
                g.setColor(0xffffff);
            }
            // Empty rows are not drawn. Labels are numbered from 1 by their true index, including
            // the skipped rows.
            if (!str.equals("")) {
                g.drawString((i + skip + 1) + "." + str, 4, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setColor(32, 114, 217);
    }

    /**
     * Acts on the selected row, taking its text from the current tab. Order matters: modes 6 and 5
     * are checked first so message or phrase text is never read as a menu label. Fixed labels come
     * next, then rows whose meaning depends on the mode. The "退出" label is caught early, which
     * keeps the "退出" rows of the game list out of the mode 1 branch.
     */
    public final void handleCommand(Command c, Displayable s) {

        int i = getSelectedItem();
        if (i < 0) {
            return;
        }
        String label = getItemText(i);
        // In mode 6, row 0 is the "继续游戏" row added by loadMessages. Later rows hold the message
        // text in column 0 and the sender in column 1. A message with no sender, or one from the
        // user, is shown as an alert. Otherwise the sender is stored as the chat target and a
        // choice form (code 13) offers a reply.
        if (mode == 6 && i > 0) {
            String name = panels[0].getRow(i)[1];
            if (name == null || name.equals(GameMidlet.userId)) {
                ScreenController.getInstance().showAlert("消息内容", label, this);
            } else {
                ScreenController.pendingUserId=name;
                ScreenController.getInstance().showChoiceForm("聊天","确定","返回", label, 13);
            }
            return;
        }
        // A chosen phrase opens the chat input already filled with it, limited to 100 characters.
        if (mode == 5) {
            ScreenController.getInstance().showChat(new TextField("输入内容",label,100,TextField.ANY));
            return;
        }

        if ("开始游戏".equals(label)) {
            ScreenController.getInstance().showLogin();
            return;
        }
        if ("用户注册".equals(label)) {
            ScreenController.getInstance().showRegister();
            return;
        }
        if ("设置".equals(label)) {
            ScreenController.getInstance().showSettings();
            return;
        }
        if ("帮助".equals(label)) {
            ScreenController.showAlert("帮助信息", buildHelpText(), this);
            return;
        }
        if ("关于".equals(label)) {
            ScreenController.showAlert("关于", "“小奥”联网棋牌游戏系列V" + GameMidlet.version + (GameMidlet.proxyMode ? "cmwap" : "") + " 示例科技(games.example)版权所有", this);
            return;
        }
        if ("退出".equals(label)) {
            RoomCanvas.onBackPressed();
            return;
        }
        if ("继续游戏".equals(label) && RoomCanvas.mainCanvas != null) {
            RoomCanvas.refreshCanvas(true);
            return;
        }
        // This catches every label ending in 聊天, including the table, room and player chat items.
        // "消息聊天记录" ends differently and falls through to its own branch.
        if ("聊天".equals(label) || label.endsWith("聊天")) {
            ScreenController.getInstance().showChatInput();
            return;
        }
        if ("请稍等".equals(label)) {
            showMenu();
            return;
        }
        if ("更多房间".equals(label)) {
            // Asks for the rooms after those listed. With firstRoomId 1 and 13 roomList entries,
            // startroomid = 1+13-3 = 11. roomList becomes the waitLines placeholder until the
            // reply arrives.
            GameCanvas.getConnection().queue("21&gameid=" + RoomCanvas.gameId + "&bishaiflag=" + RoomCanvas.roomId + "&startroomid=" + (RoomCanvas.firstRoomId + RoomCanvas.roomList.length - 3));
            RoomCanvas.roomList = RoomCanvas.waitLines;
            openList(0);
            return;
        }
        // Both labels close the connection. "退出游戏" resets the midlet, while "选择其它游戏" restarts the
        // connect screen in loginMode 3 with no cached request.
        if ("选择其它游戏".equals(label) || "退出游戏".equals(label)) {
            GameCanvas.getConnection().shutdown();
            if ("退出游戏".equals(label)) {
                GameMidlet.reset();
            } else {
                ConnectScreen.loginMode = 3;
                ConnectScreen.cachedRequest = null;
                ConnectScreen.start("", "");
            }
            return;
        }
        if ("在线玩家".equals(label)) {
            // Each player list shows the waitLines placeholder and queues a type-23 request whose
            // type equals the mode being opened. The same number lets a later "更多..." request
            // reuse mode.
            RoomCanvas.userLabels = RoomCanvas.waitLines;
            GameCanvas.getConnection().queue("23&type=2");
            openList(2);
            return;
        }
        if ("我的好友".equals(label)) {
            RoomCanvas.userLabels = RoomCanvas.waitLines;
            GameCanvas.getConnection().queue("23&type=3");
            openList(3);
            return;
        }
        if ("我的黑名单".equals(label)) {
            RoomCanvas.userLabels = RoomCanvas.waitLines;
            GameCanvas.getConnection().queue("23&type=7");
            openList(7);
            return;
        }
        if ("同桌玩家".equals(label)) {
            openList(4);
            return;
        }
        if ("切换房间".equals(label) || "返回房间列表".equals(label)) {
            // Fetches the room list again from firstRoomId and shows it in mode 0.
            GameCanvas.getConnection().queue("21&bishaiflag=" + RoomCanvas.roomId + "&startroomid=" + RoomCanvas.firstRoomId + "&gameid=" + RoomCanvas.gameId);
            openList(0);
            return;
        }
        // In the room list, row i is room firstRoomId + i. The last three entries of roomList are
        // not rooms and are excluded here.
        if (mode == 0 && i < (RoomCanvas.roomList.length - 3)) {
            // The room id is firstRoomId plus the row, so row 0 is the first room sent.
            RoomCanvas.enterRoom(i + RoomCanvas.firstRoomId);
            return;
        }
        // loadGameList builds mode 1 in one of two shapes, and the panel count tells them apart.
        // Three category tabs hold rows of {name, game id}. Two tabs hold one game's server rows
        // plus a bulletin tab.
        if (mode == 1 && i >= 0) {
            if (panels.length > 2) {
                String[] toks = panels[selectedPage].getRow(selectedItem);
                if (toks != null && toks.length > 1) {
                    ConnectScreen.loginMode = 4;
                    // The category row's game id goes in as pid. loginMode 4 and cachedRequest are
                    // set before start so the connect screen sends this login.
                    ConnectScreen.cachedRequest = "2&uid=" + GameMidlet.userId + "&uname=" + RoomCanvas.userName + "&v=" + GameMidlet.version + "&pid=" + toks[1] + "&uiv="+RoomCanvas.lobbyTitle;
                    ConnectScreen.start("", "");
                }
                return;
            } else
            //短消息
            if (selectedPage > 0) {
                // In the two-tab shape, the second tab holds bulletin messages, which are only
                // shown as text.
                ScreenController.showAlert("消息", getItemText(getSelectedItem()), this);
                return;
            } else {
                // Server rows carry six fields: name, game id, room flag, server address, port and
                // one more. Shorter rows are ignored. The game must load before the server is
                // switched, so a missing game leaves the current connection alone.
                RoomCanvas.roomList = RoomCanvas.waitLines;
                String[] toks = panels[0].getRow(selectedItem);
                if (toks == null || toks.length < 6) {
                    return;
                }
                RoomCanvas.gameId = Integer.parseInt(toks[1]);
                RoomConfig.gameId = RoomCanvas.gameId;
                if (loadGame() == null) {
                    ScreenController.getInstance().showMessageLogged("错误", "此游戏未安装！请下载对应版本！", getInstance(), false);
                    return;
                }
                RoomCanvas.roomId = Integer.parseInt(toks[2]);
                RoomConfig.serverUrl = toks[3];
                RoomConfig.portSuffix = ":" + toks[4];
                ScreenController.getInstance().showProgress("正登录["+toks[0]+"]服务器...");
                // stop and then start make the connection reconnect with the new serverUrl and
                // portSuffix.
                GameCanvas.getConnection().stop();
                GameCanvas.getConnection().start();
                return;
            }
        } else if ("退回大厅".equals(label) && RoomCanvas.mainCanvas != null) {
            // While a round is running (gameState > 0 and countdown > -5), leaving costs points,
            // so a confirmation (code 11) is asked first. Otherwise the room request is sent only
            // when gameState > -5, and the canvas is refreshed.
            if (RoomCanvas.gameState > 0 && RoomCanvas.countdown > -5) {
                ScreenController.getInstance().showConfirm("此时返回大厅将被罚分！您可以在本局结束后正常返回，确认现在回大厅吗？", 11);
                return;
            } else {
                if (RoomCanvas.gameState > -5) {
                    RoomCanvas.sendRoomRequest();
                }
                RoomCanvas.refreshCanvas(true);
                return;
            }
        } else if ("信息".equals(label) && RoomCanvas.mainCanvas != null) {
            // getTotalBytes is shown as the total, getBaseBytes as the bytes sent, and the
            // difference as the bytes received. Above 10000 bytes the values use whole K: 25300
            // and 4100 show as 25K, 4K sent and 21K received.
            long bIn = GameCanvas.getConnection().getTotalBytes();
            long bOut = GameCanvas.getConnection().getBaseBytes();
            String bytes;
            if (bIn > 10000) {
                bytes = (bIn / 1000) + "K字节,其中：发出" + (bOut / 1000) + "K/收到" + (bIn / 1000 - bOut / 1000) + "K";
            } else {
                bytes = bIn + "字节,其中：发出" + bOut + "/收到" + (bIn - bOut);
            }

            ScreenController.showAlert("信息", "XO号：" + GameMidlet.userId + "\n用户名：" + RoomCanvas.userName + "\n分数：" + RoomCanvas.score + "\n级别：" + RoomCanvas.level + "\n本次时间：" + GameCanvas.getConnection().getElapsedText() + ",内部总流量：" + bytes, RoomCanvas.mainCanvas);
        }
        // This is reached from the player menu and from "信息", which does not return. These actions
        // need a current game canvas and a target in RoomCanvas.targetUserId.
        if ("玩家信息".equals(label)) {
            // Action codes sent as type: 0 player info, 1 challenge, 2 add friend, 3 remove
            // friend, 7 add to blacklist, 8 remove from blacklist.
            sendRoomAction(0);
        } else if ("发起挑战".equals(label)) {
            sendRoomAction(1);
        } else if ("加为好友".equals(label)) {
            sendRoomAction(2);
        } else if ("删除好友".equals(label)) {
            sendRoomAction(3);
        } else if ("加入黑名单".equals(label)) {
            sendRoomAction(7);
        } else if ("从黑名单删除".equals(label)) {
            sendRoomAction(8);
        } else if ("消息聊天记录".equals(label) && RoomCanvas.mainCanvas != null) {
            RoomCanvas.showChat();
            return;
        } else if (mode >= 2 && i > 0 && RoomCanvas.mainCanvas != null) {
            if ("更多...".equals(label)) {
                // The next page starts after the rows already fetched. With pageOffset 0 and 12
                // userLabels, start = 10.
                GameCanvas.getConnection().queue("23&start=" + (pageOffset + RoomCanvas.userLabels.length - 2) + "&type=" + mode);
                // The list is shown again in the same mode so the placeholder appears until the
                // next page arrives.
                openList(mode);
                return;
            } else {
                // setItems puts "继续游戏" at row 0 of the table list, so row i is seat i-1. Only
                // occupied seats within seatsPerTable open the player menu.
                if (mode == 4) {
                    String lbl = RoomCanvas.tableUserIds[i - 1];
                    if (i > 0 && i <= RoomCanvas.seatsPerTable && lbl != null && lbl.length() > 0) {
                        RoomCanvas.showPlayerMenu(lbl, RoomCanvas.tableUserNames[i - 1]);
                    }
                } else {
                    // For the other player lists, row i indexes userIds and userLabels
                    // directly.
                    RoomCanvas.showPlayerMenu(RoomCanvas.userIds[i], RoomCanvas.userLabels[i]);
                }
                return;
            }
        }
    }

    /**
     * mode is stored before setItems, because setItems builds seat rows instead of itms when mode
     * is 4. Modes 0 and 1 list roomList. Mode 5 lists greeting. Modes above 1 without a title of
     * their own keep the room-list title over userLabels.
     */
    public final void openList(int mode) {
        this.mode = mode;
        // The title is "房间列表". Modes 0 and 1 list roomList. Mode 5 lists the fixed phrases in
        // greeting.
        String title ="返回房间列表".substring(2);
        //the room list
        String[] itms = RoomCanvas.roomList;
        if (mode > 1) {
            itms = RoomCanvas.userLabels;
            if (mode == 2) {
                title = "在线玩家";
            } else if (mode == 3) {
                title = "我的好友";
            } else if (mode == 7) {
                title = "我的黑名单";
            } else if (mode == 4) {
                title = "同桌玩家";
            } else if (mode == 5) {
                title = "聊天常用语";
                itms=greeting;
            }
        }
        setItems(itms);
        setMenuTitle(title);
        GameMidlet.refreshScreen();
    }

    /**
     * getInstance runs first so that instance is non-null for resetMenu. resetMenu then picks the
     * menu that fits the current gameState.
     */
    public static final void showMenu() {
        getInstance().setMenuTitle("菜单");
        instance.resetMenu();
        GameMidlet.refreshScreen();
    }

    /**
     * Chooses the menu from RoomCanvas.gameState: -600 gives the main menu, -2 and -4 give the
     * in-game menu, -5 and -6 give the room menu, and any other value gives the table menu.
     */
    final String[] currentMenu() {
        if (RoomCanvas.gameState == -600) {
            return mainMenu;
        } else if (RoomCanvas.gameState == -2 || RoomCanvas.gameState == -4) {
            return inGameMenu;
        } else if (RoomCanvas.gameState == -5 || RoomCanvas.gameState == -6) {
            return roomMenu;
        } else {
            return tableMenu;
        }
    }

    /**
     * mainCanvas is cleared first, so a failed creation leaves it null. On success the new screen
     * receives onEnter and then onShow, and settings are saved. Callers treat a null return as a
     * game that is not installed.
     */
    public static final RoomCanvas loadGame() {
        RoomCanvas.mainCanvas = null;
        RoomCanvas.mainCanvas = RoomConfig.createTableScreen(RoomConfig.gameId);
        if (RoomCanvas.mainCanvas != null) {
            RoomCanvas.mainCanvas.onEnter();
            RoomCanvas.mainCanvas.onShow();
            ScreenController.getInstance().saveSettings();
        }
        return RoomCanvas.mainCanvas;
    }

    /**
     * Builds the help alert text. The buffer starts at 500 characters and grows if needed.
     */
    private final String buildHelpText() {
        StringBuffer sb = new StringBuffer(500);
        sb.append("[简介]：\n“小奥”联网棋牌系列游戏\n");
        sb.append("[使用方法]:\n");
        sb.append("1.第一次使用，进入游戏菜单，选中“用户注册”选项，注册后即可开始游戏了。\n");
        sb.append("2.以后使用，进入游戏菜单，选中“开始游戏”选项，即可开始游戏。\n");
        sb.append("3.进入游戏桌后，可自由选择对手开局。\n");
        sb.append("4.菜单：按*键弹出主菜单；选中用户可弹用户菜单\n");
        sb.append("5.聊天记录：查看我收到的消息或聊天记录\n");
        sb.append("6.聊天：与棋牌友聊天；\n");
        sb.append("7.设置：设置连接方式等\n");
        sb.append("[操作方法/按键控制]:\n");
        sb.append("1.用点触笔操作\n");
        sb.append("2.按方向键或数字键(2/4/6/8)选择，按数字5确认，牌类按数字1选牌,5出牌,3取消所有选牌,0键与同桌/室聊天,#键查看消息\n");
        sb.append("\n[详情查询]:http://games.example");
        return sb.toString();
    }

    /**
     * Lazy creation. The constructor stores itself in instance, so the result of new is not kept
     * here.
     */
    public static final LobbyMenu getInstance() {
        if (instance==null) {
            new LobbyMenu();
        }
        return instance;
    }


    public final int getSelectedItem() {
        return selectedItem;
    }

    /**
     * Reads the row from the selected tab and returns "" if selectedPage is out of range.
     * handleCommand uses this text as the label it matches.
     */
    public final String getItemText(int i) {
        if (selectedPage >= 0 && selectedPage < panels.length) {
            return panels[selectedPage].getItem(i);
        }
        return "";
    }

    /**
     * mode is still -1 at construction, so the start screen lists mainMenu.
     */
    private final void initMenu() throws Exception {
        setItems(mainMenu);
    }

    /**
     * getGameAction may throw for unmapped codes; code then stays 0. The raw key then overrides
     * it: -6 and 5 become FIRE, and 2/4/6/8 become the four directions.
     */
    protected final void keyPressed(int i) {
        int code = 0;
        try {
            code = getGameAction(i);
        } catch (Exception ex1) {
        }
        switch (i) {
            case -6://left soft key
            case Canvas.KEY_NUM5:
                code = Canvas.FIRE;
                break;
            case Canvas.KEY_NUM2:
                code = Canvas.UP;
                break;
            case Canvas.KEY_NUM4:
                code = Canvas.LEFT;
                break;
            case Canvas.KEY_NUM6:
                code = Canvas.RIGHT;
                break;
            case Canvas.KEY_NUM8:
                code = Canvas.DOWN;
                break;
        }
        switch (code) {
            // UP and DOWN wrap within the current tab. With 5 rows, DOWN on row 4 goes to row 0.
            case Canvas.DOWN://Down
                itemCount = panels[selectedPage].size();
                this.selectedItem++;
                if (this.selectedItem >= itemCount) {
                    selectedItem = 0;
                }
                this.repaint();
                this.serviceRepaints();
                break;
            case Canvas.UP://Up
                itemCount = panels[selectedPage].size();
                this.selectedItem--;
                if (this.selectedItem < 0) {
                    selectedItem = itemCount - 1;
                }
                this.repaint();
                this.serviceRepaints();
                break;
            case Canvas.LEFT:
                // With a single tab, LEFT and RIGHT scroll long text when " 12. " plus the label
                // is at least screen width. The step is the screen width in full-width spaces
                // minus 3: 176/12-3 = 11 characters. With several tabs they switch tabs with
                // wraparound and select row 0.
                if (columnCount == 1) {
                    if (GameCanvas.font.stringWidth(" 12. " + getItemText(getSelectedItem())) >= GameCanvas.screenWidth) {
                        textScroll -= GameCanvas.screenWidth / GameCanvas.font.stringWidth("　") - 3;
                    }
                    if (textScroll < 0) {
                        textScroll = 0;
                    }
                } else {
                    selectedItem = 0;
                    this.selectedPage--;
                    if (this.selectedPage < 0) {
                        selectedPage = columnCount - 1;
                    }
                }
                this.repaint();
                this.serviceRepaints();
                break;
            case Canvas.RIGHT:
                if (columnCount == 1) {
                    if (GameCanvas.font.stringWidth(" 12. " + getItemText(getSelectedItem())) >= GameCanvas.screenWidth) {
                        textScroll += GameCanvas.screenWidth / GameCanvas.font.stringWidth("　") - 3;
                    }
                    // Scrolling past the text length minus 3 wraps back to the start.
                    if (textScroll > getItemText(getSelectedItem()).length() - 3) {
                        textScroll = 0;
                    }
                } else {
                    selectedItem = 0;
                    selectedPage++;
                    if (selectedPage >= columnCount) {
                        selectedPage = 0;
                    }
                }
                this.repaint();
                this.serviceRepaints();
                break;
            case Canvas.FIRE://FIRE
                handleCommand(null, null);
                break;
        }
    }

    /**
     * rowHeight is recomputed from the font on every paint; drawMenuPage and pointerPressed both
     * depend on it. Only the selected tab draws its body; every tab draws its header across the
     * top.
     */
    protected final void paint(Graphics g) {
        g.setFont(font);
        rowHeight = g.getFont().getHeight() + 2;
        for (byte i = 0; i < columnCount; i++) {
            int width = columnWidth - 1;
            if (i == columnCount - 1) {
                // The last tab takes the leftover width. With 176 pixels and 3 tabs, columnWidth
                // is 58 and the last tab is 176-116 = 60 wide.
                width = GameCanvas.screenWidth - i * columnWidth;
            }
            if (i == selectedPage) {
                drawMenuPage(g, panels[i]);
                g.setColor(0);
                g.drawRect(i * columnWidth, 0, width, rowHeight + 1);
                g.setColor(32, 114, 217);
                g.drawLine(i * columnWidth + 1, rowHeight + 1, i * columnWidth + width - 1, rowHeight + 1);
                //tab header
                g.setColor(0x0000ff);
                g.fillRect(i * columnWidth + 1, 1, width - 1, rowHeight);
            } else {
                g.setColor(0xffffff);
                g.drawRect(i * columnWidth, 0, width, rowHeight + 1);
                g.fillRect(i * columnWidth + 1, 1, width - 1, rowHeight);
            }
            g.setColor(0xff0000);
            g.drawString(panels[i].getTitle(), i * columnWidth + 2, 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * A tap picks a tab from x and a row from y. A tap in the header switches tabs. A tap in the
     * body selects a row, and taps on the scrollbar ends step up or down. If the tab did not
     * change, the selection is also acted on, so one tap on a row both selects and activates it.
     */
    protected final void pointerPressed(int x, int y) {
        int column = x / columnWidth;
        // the last tab reaches the screen edge
        if (column >= columnCount) {
            column = columnCount - 1;
        }
        // Header row is 0. With rowHeight 20, y = 47 gives (47-6)/20 = 2, which selects row 1.
        int dx = (y - 6) / rowHeight;
        int selPage = selectedPage;
        itemCount = panels[selectedPage].size();
        if (dx < 1) {
            selectedItem = 0;
            selectedPage = column;
            repaint();
            serviceRepaints();
        } else if (x < GameCanvas.screenWidth - 5) {
            if (dx > itemCount) {
                return;
            }
            selectedItem = dx - 1;
            repaint();
            serviceRepaints();
        } else if (x > GameCanvas.screenWidth - 6 && y < rowHeight + 8) {
            selectedItem--;
            if (selectedItem < 0) {
                selectedItem = itemCount - 1;
            }
            repaint();
            serviceRepaints();
        } else if (x > GameCanvas.screenWidth - 6 && y > GameCanvas.screenHeight - 6) {
            selectedItem++;
            if (selectedItem >= itemCount) {
                selectedItem = 0;
            }
            repaint();
            serviceRepaints();
        }
        if (selPage == selectedPage) {
            handleCommand(null, null);
        }
    }

    /**
     * Only the first tab is renamed. Nothing happens when no panels exist yet.
     */
    public final void setMenuTitle(String title){
        if (panels!=null&&panels[0] != null) {
            panels[0].setTitle(title);
        }
    }

    /**
     * Each entry of v is "sender|text", newest last. It is read backwards so the newest appears
     * first under the "继续游戏" row. "1001|hi" becomes {"hi","1001"}. Without '|', p is -1: the whole
     * line is the text and the sender stays null. A leading '|' also leaves the sender null.
     */
    public final void loadMessages(Vector v){
        mode=6;
        RoomCanvas.chatAlert = false;
        selectedPage = 0;
        selectedItem = 0;
        textScroll = 0;
        panels = new MenuPanel[1];
        panels[0] = new MenuPanel("消息聊天记录");
        String[] strs=new String[2];
        strs[0]="继续游戏";
        panels[0].addRow(strs);
        String line;
        for (int i=v.size()-1;i>=0;i--) {
            strs=new String[2];
            line=(String)v.elementAt(i);
            int p=line.indexOf("|");
            strs[0] =line.substring(p+1);
            if (p>0)
            strs[1] = line.substring(0, p);
            panels[0].addRow(strs);
        }
        this.columnCount = panels.length;
        this.columnWidth = GameCanvas.screenWidth / columnCount;
        GameMidlet.refreshScreen();
    }

    /**
     * Does nothing unless a game canvas exists. Otherwise it queues a type-24 request naming
     * targetUserId and the user, then returns to the game canvas.
     */
    final void sendRoomAction(int actionCode) {
        if (RoomCanvas.mainCanvas == null) {
            return;
        }
        GameCanvas.getConnection().queue("24&type=" + actionCode + "&touid=" + RoomCanvas.targetUserId + "&fromuid=" + GameMidlet.userId);
        RoomCanvas.refreshCanvas(true);
    }

    /**
     * mode is reset to -1 before setItems so the seat list is not built. The player target is
     * cleared as the menu returns.
     */
    public final void resetMenu() {
        RoomCanvas.targetUserId = null;
        mode = -1;
        setItems(currentMenu());
    }

    /**
     * If the message names a gameid, it builds two tabs: that game's server rows followed by
     * "选择其它游戏" and "退出", and the bulletin text split on ';'. If not, it builds three category tabs
     * where g{i}_type picks the tab (0, 1 or 2), and "退出" is added to tab 0.
     */
    public final void loadGameList(Message msg) {
        mode = 1;
        selectedItem = 0;
        selectedPage = 0;
        textScroll = 0;

        String gid = msg.getString("gameid");
        if (gid != null && !"".equals(gid)) {
            panels = new MenuPanel[2];
            panels[0] = new MenuPanel(msg.getString("gamecname") + "[" + msg.getString("gcount") + "]");
            for (int i = 0; i < msg.getInt("glen"); i++) {
                String[] row = new String[]{
                    msg.getString("g" + i + "_name") + "[" + msg.getString("g" + i + "_count") + "]",
                    msg.getString("g" + i),
                    msg.getString("g" + i + "_bishaiflag"),
                    msg.getString("g" + i + "_serverip"),
                    msg.getString("g" + i + "_p1"),
                    msg.getString("g" + i + "_p2")
                };
                panels[0].addRow(row);
            }
            String[] row = new String[]{"选择其它游戏"};
            panels[0].addRow(row);
            row = new String[]{"退出"};
            panels[0].addRow(row);
            Vector v = Message.split(msg.getString("bbs"), ';');
            panels[1] = new MenuPanel("消息[" + v.size() + "]");
            for (int i = 0; i < v.size(); i++) {
                panels[1].addItem((String) v.elementAt(i));
            }
        } else {
            panels = new MenuPanel[3];
            panels[0] = new MenuPanel("棋类");
            panels[1] = new MenuPanel("牌类");
            panels[2] = new MenuPanel("休闲");
            RoomCanvas.lobbyTitle=msg.getString("uiv");
            for (int i = 0; i < msg.getInt("glen"); i++) {

                String[] row = new String[2];
                row[0] = msg.getString("g" + i + "_name") + "[" + msg.getString("g" + i + "_count") + "]";

                int gameId = msg.getInt("g" + i);
                int type = msg.getInt("g" + i + "_type");
                row[1] = "" + gameId;
                if (RoomConfig.defaultSeats == gameId) {
                    selectedPage = type;
                    // The panel size before addRow is the index the new row will get, so the game
                    // whose id equals RoomConfig.defaultSeats starts out selected.
                    selectedItem = (panels[type].size());
                }
                panels[type].addRow(row);
            }
            String[] row = new String[]{"退出", ""};
            panels[0].addRow(row);
        }
        this.columnCount = panels.length;
        this.columnWidth = GameCanvas.screenWidth / columnCount;
        GameMidlet.refreshScreen();
    }

    /**
     * Replaces the panels with a single menu panel holding the given items,
     * or the table seats when showing the table players.
     */
    public final void setItems(String[] mMenu) {
        // With one panel, columnWidth becomes the full screen width.
        panels = new MenuPanel[1];
        this.columnCount = panels.length;
        this.columnWidth = GameCanvas.screenWidth / columnCount;
        panels[0] = new MenuPanel("菜单");
        selectedItem = 0;
        selectedPage = 0;
        textScroll = 0;
        // In table mode mMenu is ignored. Row 0 is "继续游戏", followed by one row per seat: empty
        // seats show "(空)" and the user's own seat gets "(我)". handleCommand relies on this seat
        // order.
        if (mode == 4) {//players
            panels[0].addItem("继续游戏");
            for (int i=0;i<RoomCanvas.tableUserNames.length;i++){
                String cap=RoomCanvas.tableUserNames[i];
                if (cap==null||cap.length()==0)cap="(空)";
                if (GameMidlet.userId.equals(RoomCanvas.tableUserIds[i]))cap=cap+"(我)";
                panels[0].addItem(cap);
            }
            return;
        }
        for (int i = 0; i < mMenu.length; i++) {
            // Null or blank entries are skipped, so row numbers can differ from array indexes.
            // handleCommand matches rows by label, not by position.
            if (mMenu[i] == null || mMenu[i].trim().length() <= 0) {
                continue;
            }
            panels[0].addItem(mMenu[i]);
        }
    }
}

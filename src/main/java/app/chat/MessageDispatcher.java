/*
 * Turns server replies into changes of the static state in RoomCanvas, LobbyMenu, GameMidlet and
 * RoomConfig. handleMessage splits the raw text on '|', wraps each piece in a Message and switches
 * on its command number, handling some commands inline and passing others to private handlers;
 * unknown commands go to RoomCanvas.mainCanvas.onMessage. Many values are read by keys built from
 * an index, such as "ts0", "tb2_uid1" or "u3_name". Handlers write the fields first and only then
 * call refreshCanvas or ScreenController, so the new values are in place when the screen is
 * redrawn.
 */
package app.chat;

import java.util.Vector;

public final class MessageDispatcher {
    private MessageDispatcher() {
    }

    /**
     * The length of roundScores decides how many addsubN keys are read, not the message. onEnter
     * runs only after both round and total scores are stored.
     */
    public static final void loadAddSubs(Message message) {
        for (int i = 0; i < RoomCanvas.roundScores.length; i++) {
            RoomCanvas.roundScores[i] = message.getValue(new StringBuffer().append("addsub").append(String.valueOf(i)).toString());
        }
        loadTotalScores(message);
        if (RoomCanvas.mainCanvas != null) {
            RoomCanvas.mainCanvas.onEnter();
        }
    }

    /**
     * Reads ts0, ts1 and so on into totalScores and copies the entry at mySeat into score: with
     * mySeat 2, score takes the value of ts2. When mySeat is -1, score is left unchanged.
     */
    private static final void loadTotalScores(Message message) {
        for (int i = 0; i < RoomCanvas.totalScores.length; i++) {
            RoomCanvas.totalScores[i] = message.getValue(new StringBuffer().append("ts").append(String.valueOf(i)).toString());
            if (RoomCanvas.mySeat == i) {
                RoomCanvas.score = RoomCanvas.totalScores[i];
            }
        }
    }

    /**
     * Null input is ignored. The pieces are handled strictly in order, and the return on command 9
     * drops every piece after it in the same data.
     */
    public static final void handleMessage(String data) {
            if (data == null) {
                return;
            }
            // messages are separated by '|'
            Vector messages = Message.split(data, '|');
            ScreenController.debugLog("readoutstr.msgv.size=" + messages.size());

            for (int i = 0; i < messages.size(); i++) {
                Message message = new Message((String) messages.elementAt(i));
                ScreenController.debugLog("ReceiveMsg:"+message.getText());

                int command;
                // command 9 stops processing of the remaining messages
                if ((command = message.getCommand()) == 9) {
                    return;
                }
                switch (command) {
                    case 1:
                        handleRegister(message);
                        break;
                    case 2:
                        handleLogin(message);
                        break;
                    case 3:
                        // A missing or empty score keeps the old one; the player then leaves any
                        // table (selectedTable -1) and goes back to state -6.
                        String scoreValue = message.getValue("score");
                        if (scoreValue != null && scoreValue.length() > 0) {
                            RoomCanvas.score = scoreValue;
                        }
                        RoomCanvas.selectedTable = -1;
                        RoomCanvas.gameState = -6;
                        RoomCanvas.refreshCanvas(false);

                        break;
                    case 4:
                        GameCanvas.getConnection().stop();
                        GameMidlet.reset();
                        break;
                    case 5:
                        // An ok of "0" means the seat request failed: the same rollback as command
                        // 3 plus a dialog with errinfo. Any other ok value, a missing one
                        // included, counts as success and moves to state -5.
                        if ("0".equals(message.getValue("ok"))) {
                            RoomCanvas.selectedTable = -1;
                            RoomCanvas.gameState = -6;
                            RoomCanvas.refreshCanvas();

                            ScreenController.getInstance().showMessage("坐下失败", message.getValue("errinfo"), RoomCanvas.mainCanvas);
                        } else {
                            RoomCanvas.gameState = -5;
                            RoomCanvas.refreshCanvas(false);
                        }
                    break;

                    case 6: {
                        // The sender id is stored in ScreenController.pendingUserId before the
                        // line is added, so the latest chat sender becomes the pending user.
                        String userName = message.getValue("uname");
                        String text = new StringBuffer().append(userName).append(" 说：").append(message.getValue("text")).toString();
                        ScreenController.pendingUserId = message.getValue("fromuid");
                        RoomCanvas.addChatMessage(text, ScreenController.pendingUserId);
                        GameCanvas.playSound(2);
                        break;
                    }
                    case 7:
                        System.out.println("COMMAND_UpdatePlayerList:1");
                        handleUpdatePlayerList(message);
                        System.out.println("COMMAND_UpdatePlayerList:2");
                        break;
                    case 9:
                        break;
                    case 11:
                        // An empty or missing msg shows nothing. The dialog returns to whatever
                        // screen is current at that moment.
                        String alertText = message.getValue("msg");
                        if (alertText != null && alertText.length() > 0) {
                            ScreenController.getInstance().showMessage(null, alertText, GameMidlet.display.getCurrent());
                        }
                        break;
                    case 12:
                        RoomCanvas.startGame(message);
                        break;
                    case 13:
                        handleGameOver(message);
                        break;
                    case 19:
                        // Because && binds tighter than ||, only states below -6, or state -2 with
                        // no table selected, are pulled back to -6; other states such as -5 are
                        // kept.
                        if (RoomCanvas.gameState < -6 || RoomCanvas.gameState == -2 && RoomCanvas.selectedTable < 0) {
                            RoomCanvas.gameState = -6;
                        }
                        RoomCanvas.roomNumber = Message.parseInt(message.getValue("room"));
                        RoomCanvas.roomName = message.getValue("roomname");
                        // Negative counts are clamped to 0, so the arrays below never get a
                        // negative size.
                        RoomCanvas.tableCount = Math.max(0, Message.parseInt(message.getValue("tbcount")));
                        RoomCanvas.firstTable = message.getInt("tbstart");
                        // All five seat arrays are rebuilt with one slot per seat, numbered table
                        // * tableSize + position: with 4 seats per table, slot 9 is table 2,
                        // position 1.
                        RoomCanvas.seatUserIds = new String[RoomCanvas.tableCount * RoomConfig.tableSize];
                        RoomCanvas.seatUserNames = new String[RoomCanvas.seatUserIds.length];
                        RoomCanvas.seatScores = new String[RoomCanvas.seatUserIds.length];
                        RoomCanvas.seatPositions = new String[RoomCanvas.seatUserIds.length];
                        RoomCanvas.seatLevels = new String[RoomCanvas.seatUserIds.length];
                        for (int table = 0; table < RoomCanvas.tableCount; table++) {
                            int memberCount = Message.parseInt(message.getValue(new StringBuffer().append("tb").append(table).append("_mcount").toString()));
                            for (int member = 0; member < memberCount; member++) {
                                int pos = Message.parseInt(message.getValue(new StringBuffer().append("tb").append(table).append("_upos").append(member).toString()));
                                int slot;
                                // A position that would land outside the arrays is skipped instead
                                // of throwing.
                                if ((slot = table * RoomConfig.tableSize + pos) < RoomCanvas.seatUserIds.length && slot >= 0) {
                                    RoomCanvas.seatUserIds[slot] = message.getValue(new StringBuffer().append("tb").append(table).append("_uid").append(member).toString());
                                    RoomCanvas.seatUserNames[slot] = message.getValue(new StringBuffer().append("tb").append(table).append("_uname").append(member).toString());
                                    RoomCanvas.seatLevels[slot] = message.getValue(new StringBuffer().append("tb").append(table).append("_ulevel").append(member).toString());
                                    RoomCanvas.seatScores[slot] = message.getValue(new StringBuffer().append("tb").append(table).append("_uscore").append(member).toString());
                                    RoomCanvas.seatPositions[slot] = message.getValue(new StringBuffer().append("tb").append(table).append("_upos").append(member).toString());
                                }
                            }
                        }
                        // prefer the seat of the current user, else the first free seat
                        if (RoomCanvas.cursorSeat < 0) {
                                for (int i1 = 0; i1 < RoomCanvas.seatUserIds.length; i1++) {
                                if (GameMidlet.userId.equals(RoomCanvas.seatUserIds[i1])) {
                                    RoomCanvas.cursorSeat = i1;
                                    // Slot 9 with seatsPerTable 4 and firstTable 10 gives table
                                    // 12. The division uses seatsPerTable while the slots were
                                    // laid out with RoomConfig.tableSize, so the two values must
                                    // be equal.
                                    RoomCanvas.selectedTable = RoomCanvas.firstTable + RoomCanvas.cursorSeat / RoomCanvas.seatsPerTable;
                                    break;
                                }
                            }
                        }
                        if (RoomCanvas.cursorSeat < 0) {
                            for (int i1 = 0; i1 < RoomCanvas.seatUserIds.length; i1++) {
                                if (RoomCanvas.seatUserIds[i1] == null) {
                                    RoomCanvas.cursorSeat = i1;
                                    break;
                                }
                            }
                        }
                        // cursorSeat is searched only while it is negative, so a value kept from
                        // an earlier message is reused as is. If there is neither an own seat nor
                        // an empty seat, the cursor goes to slot 0 and roomFull is set.
                        if (RoomCanvas.cursorSeat < 0) {
                            RoomCanvas.cursorSeat = 0;
                            RoomCanvas.roomFull = true;
                        } else {
                            RoomCanvas.roomFull = false;
                        }
                        RoomCanvas.refreshCanvas(false);
                        break;
                    case 20:
                        if ("0".equals(message.getValue("ok"))) {
                            RoomCanvas.selectedTable = -1;
                            RoomCanvas.gameState = -6;
                            RoomCanvas.refreshCanvas();
                        } else {
                            RoomCanvas.gameState = -2;
                            RoomCanvas.refreshCanvas();
                        }
                        break;
                    case 21:
                        handleRoomList(message);
                        break;

                    case 23:
                        // The list gets one leading entry to continue the game and, unless type is
                        // 4, one trailing "more" entry. With ucount 5 and type 1 the arrays hold 7
                        // items: users at 1..5, read from u1 to u5, and "更多..." at 6. userIds[0]
                        // and the trailing userIds slot stay null.
                        int userCount = Math.max(0, Message.parseInt(message.getValue("ucount")));
                        int listType = Message.parseInt(message.getValue("type"));
                        LobbyMenu.getInstance().pageOffset = Message.parseInt(message.getValue("start"));
                        userCount++;
                        if (listType != 4) {
                            userCount++;
                        }
                        RoomCanvas.userIds = new String[userCount];
                        RoomCanvas.userLabels = new String[userCount];
                        RoomCanvas.userLabels[0] = "继续游戏";
                        for (int i1 = 1; i1 < RoomCanvas.userLabels.length; i1++) {
                            RoomCanvas.userLabels[i1] = new StringBuffer().append(message.getValue(new StringBuffer().append("u").append(i1).append("_name").toString())).append("(").append(message.getValue(new StringBuffer().append("u").append(i1).append("_state").toString())).append(")").toString();
                            RoomCanvas.userIds[i1] = message.getValue(new StringBuffer().append("u").append(i1).append("_id").toString());
                        }
                        if (listType != 4) {
                            RoomCanvas.userLabels[userCount - 1] = "更多...";
                        }
                        LobbyMenu.getInstance().openList(listType);
                        break;
                    case 24:
                        // Type 0 is a player-info reply: pendingUserId is set from touid before
                        // the choice form with action code 13 is shown. Any other type is treated
                        // as a chat line from fromuid.
                        int messageType = Message.parseInt(message.getValue("type"));
                        String text2 = message.getValue("msg");
                        if (messageType == 0) {
                            ScreenController.pendingUserId = message.getValue("touid");
                            ScreenController.getInstance().showChoiceForm("玩家信息", "确定", "返回", text2, 13);
                        } else {
                            GameCanvas.playSound(2);
                            RoomCanvas.addChatMessage(text2, message.getValue("fromuid"));
                        }
                        break;
                    case 26:
                        System.out.println("COMMAND_UpdatePlayerList:3");
                        // Unlike command 7, this only updates the seat pictures, names and ids and
                        // marks every seat ready; it does not change the state or redraw.
                        updatePlayerImages(message);
                        System.out.println("COMMAND_UpdatePlayerList:4");
                        break;
                    case 27:
                        handleLoginResult(message);
                        break;
                    default:
                        if (RoomCanvas.mainCanvas != null) {
                            RoomCanvas.mainCanvas.onMessage(message);
                        }
                        break;
                }
            }

        }

        /**
         * An ok other than "1", a missing one included, stops the connection, sets state -600 and
         * shows errinfo over the lobby menu. On success with prior "1", the state comes straight
         * from the server and the canvas is redrawn with true. Otherwise no table is selected and
         * the room list in the same message is shown.
         */
        private static final void handleLoginResult(Message message){
            if (!"1".equals(message.getValue("ok"))) {
                GameCanvas.getConnection().stop();
                RoomCanvas.gameState = -600;
                String errinfo = message.getValue("errinfo");
                ScreenController.getInstance().showMessage("登录失败", errinfo, LobbyMenu.getInstance());
            } else {
                RoomCanvas.score = message.getValue("score");
                RoomCanvas.level = message.getValue("level");
                if ("1".equals(message.getValue("prior"))) {
                    RoomCanvas.gameState = message.getInt("state");
                    RoomCanvas.refreshCanvas(true);
                } else {
                    RoomCanvas.selectedTable = -1;
                    handleRoomList(message);
                    GameCanvas.playSound(2);
                }
            }
        }
    /**
     * bbs, when present, gets a leading space and is appended to the failure text or posted as a
     * service chat line on success. An ip with a dot after its first character replaces serverHost
     * whether or not the login succeeded.
     */
    private static final void handleLogin(Message message) {
        String msg;
        String bbs = message.getValue("bbs");
        if (bbs == null) {
            msg = "";
        } else {
            msg = new StringBuffer().append(" ").append(bbs).toString();
        }
        String ip = message.getValue("ip");
                if (ip != null && ip.indexOf(".") > 0) {
                    RoomConfig.serverHost = ip;
                }
        if (!"1".equals(message.getValue("ok"))) {
            RoomCanvas.gameState = -600;
            String errinfo = message.getValue("errinfo");
            LobbyMenu.getInstance().resetMenu();
            ScreenController.getInstance().showMessage("登录失败", new StringBuffer().append(errinfo).append(msg).toString(), LobbyMenu.getInstance());
        } else {
            GameMidlet.userId = message.getValue("uid");
            RoomCanvas.lobbyTitle = message.getValue("uiv");

            // preset chat lines, separated by ';'
            String sysMsg = message.getValue("chat");
            if (sysMsg != null && sysMsg.length() > 0) {
                Vector sysMsgVector;
                // greeting is replaced only when chat is non-empty; otherwise the earlier lines
                // stay.
                LobbyMenu.greeting = new String[(sysMsgVector = Message.split(sysMsg, ';')).size()];
                for (int i = 0; i < sysMsgVector.size(); i++) {
                    LobbyMenu.greeting[i] = (String) sysMsgVector.elementAt(i);
                }
            }
            // The game list is loaded and settings are saved only after userId has been updated
            // from uid.
            LobbyMenu.getInstance().loadGameList(message);
            ScreenController.getInstance().saveSettings();
            String hst = message.getValue("hst");
            // A missing or empty hst keeps the current timeout.
            if (hst != null && hst.length() > 0) {
                RoomConfig.timeoutMillis = Message.parseInt(hst);
            }
            RoomCanvas.userName =message.getValue("uname");
            RoomCanvas.selectedTable = -1;
            // msg is never null here. It is "" or " " plus bbs, so the trim test skips the service
            // line when bbs is missing or holds only spaces.
            if (msg != null && msg.trim().length() > 0) {
                RoomCanvas.addChatMessage(new StringBuffer().append("服务消息:").append(msg).toString(), "");
            }
        }
    }

    /**
     * State -600 is set and the connection stopped on both outcomes. On success the new uid and
     * pwd are stored in GameMidlet and saved before the dialog shows them to the user.
     */
    private static final void handleRegister(Message message) {
        RoomCanvas.gameState = -600;
        String bbs = message.getValue("bbs");
        if (bbs == null) {
            bbs = "";
        }
        if (!"1".equals(message.getValue("ok"))) {
            String errinfo = message.getValue("errinfo");
            ScreenController.getInstance().showMessage("注册失败", new StringBuffer().append(errinfo).append(bbs).toString(), LobbyMenu.getInstance());
            GameCanvas.getConnection().stop();
        } else {
            GameMidlet.userId = message.getValue("uid");
            GameMidlet.password = message.getValue("pwd");
            ScreenController.getInstance().saveSettings();
            GameCanvas.getConnection().stop();
            ScreenController.getInstance().showMessage("注册成功", new StringBuffer().append("新用户[用户名:").append(message.getValue("uname")).append(",XO号:").append(GameMidlet.userId).append(",密码:").append(GameMidlet.password).append("]注册成功！可以直接“开始游戏”了。").append(bbs).toString(), LobbyMenu.getInstance());
            GameCanvas.playSound(2);
        }
    }

    /**
     * State -4 is set before the scores are loaded, so the onEnter call made through loadAddSubs
     * already sees it. While the state stays -4, handleUpdatePlayerList ignores incoming player
     * lists.
     */
    public static final void handleGameOver(Message message) {
        String result = message.getValue("result");
        String msg = message.getValue("msg");

        RoomCanvas.gameState = -4;

        if (msg == null) {
                msg = "";
        }

        loadAddSubs(message);
        // result "0" means a draw
        if ("0".equals(result)) {
            ScreenController.getInstance().showMessage("本局结束", new StringBuffer().append("本局和了！").append(msg).toString(), RoomCanvas.mainCanvas);
        } else {
            ScreenController.getInstance().showMessage("本局结束", msg, RoomCanvas.mainCanvas);
        }
    }

    /**
     * Does nothing in state -4, so a player list that arrives after game over leaves the result
     * screen alone. Otherwise it clears the connection buffer, resets turn, seat and counts,
     * enters state -2, and then loads icount, the own seat idx and the total scores.
     */
    private static final void handleUpdatePlayerList(Message message) {
        if (RoomCanvas.gameState == -4) {
            return;
        }
        GameCanvas.getConnection().clearBuffer();
        RoomCanvas.turnSeat = 0;
        RoomCanvas.mySeat = -1;
        RoomCanvas.playerCount = 0;
        RoomCanvas.gameState = -2;
        RoomCanvas.bubbleLines = 0;
        RoomCanvas.playerCount = Message.parseInt(message.getValue("icount"));
        RoomCanvas.mySeat = Message.parseInt(message.getValue("idx"));
        loadTotalScores(message);
        for (int i = 0; i < RoomConfig.tableSize; i++) {
            // A missing or unreadable img becomes -1 through the default value. Any start value
            // other than "0", a missing one included, counts as started, and ready simply copies
            // started.
            RoomCanvas.seatHeads[i] = Message.parseInt(message.getValue(new StringBuffer().append("img").append(i).toString()), -1);
            RoomCanvas.seatStarted[i] = !"0".equals(message.getValue(new StringBuffer().append("start").append(i).toString()));
            RoomCanvas.tableUserNames[i] = message.getValue(new StringBuffer().append("uname").append(i).toString());
            RoomCanvas.tableUserIds[i] = message.getValue(new StringBuffer().append("uid").append(i).toString());
            if (RoomCanvas.seatStarted[i]) {
                RoomCanvas.seatReady[i] = true;
            } else {
                RoomCanvas.seatReady[i] = false;
            }
        }

        // With 2 players at a table of 4, the text reads 请稍等[2/4].
        RoomCanvas.waitText = new StringBuffer().append("请稍等[").append(String.valueOf(RoomCanvas.playerCount)).append("/").append(String.valueOf(RoomConfig.tableSize)).append("]").toString();
        RoomCanvas.refreshCanvas(false);
        RoomCanvas.refreshCanvas();
        String message2 = "其他玩家退出,请等待其他玩家加入";
        // opqfg "1" shows the notice over mainCanvas and "2" over the screen that is current. Any
        // other value only redraws once more.
        if ("1".equals(message.getValue("opqfg"))) {
            ScreenController.getInstance().showMessage(null, message2, RoomCanvas.mainCanvas);
        } else if ("2".equals(message.getValue("opqfg"))) {
            ScreenController.getInstance().showMessage(null, message2, GameMidlet.display.getCurrent());
        } else {
            RoomCanvas.refreshCanvas(false);
        }

    }

    private static final void updatePlayerImages(Message message) {
        for (int i = 0; i < RoomConfig.tableSize; i++) {
            RoomCanvas.seatHeads[i] = Message.parseInt(message.getValue(new StringBuffer().append("img").append(i).toString()), -1);
            RoomCanvas.seatStarted[i] = !"0".equals(message.getValue(new StringBuffer().append("start").append(i).toString()));
            RoomCanvas.seatReady[i] = true;
            RoomCanvas.tableUserNames[i] = message.getValue(new StringBuffer().append("uname").append(i).toString());
            RoomCanvas.tableUserIds[i] = message.getValue(new StringBuffer().append("uid").append(i).toString());
        }
    }

    /**
     * roomList holds roomCount rooms and three fixed entries after them. Room keys start at
     * startroomid + 1: with startroomid 10 and roomcount 2, the names come from room11_ and
     * room12_, and the array has 5 entries.
     */
    private static final void handleRoomList(Message message) {
        int roomCount = Math.max(0, Message.parseInt(message.getValue("roomcount")));
        RoomCanvas.gameId = Message.parseInt(message.getValue("gameid"));
        RoomCanvas.roomList = new String[roomCount + 3];
        RoomCanvas.firstRoomId = Message.parseInt(message.getValue("startroomid"));
        for (int i = 0; i < roomCount; i++) {
            RoomCanvas.roomList[i] = new StringBuffer().append(message.getValue(new StringBuffer().append("room").append(RoomCanvas.firstRoomId + i + 1).append("_name").toString())).append("(").append(message.getValue(new StringBuffer().append("room").append(RoomCanvas.firstRoomId + i + 1).append("_count").toString())).append(")").toString();
        }
        RoomCanvas.roomList[roomCount] = "更多房间";
        RoomCanvas.roomList[roomCount + 1] = "选择其它游戏";
        // States below -6 get the exit label at the end of the list; all other states get the
        // back-to-lobby label.
        if (RoomCanvas.gameState < -6) {
            RoomCanvas.roomList[roomCount + 2] = "退出";
        } else {
            RoomCanvas.roomList[roomCount + 2] = "退回大厅";
        }
        LobbyMenu.getInstance().openList(0);
    }
}

/*
 * Builds the app's LCDUI forms (login, registration, settings, chat input, progress, messages,
 * confirmations and network errors) and handles all their commands in one listener. Every show
 * method stores a numeric screen id in the static screen field and the form in current before
 * displaying it. commandAction uses both: it ignores events from any form other than current, then
 * branches on screen. Settings live as ten string records in the record store "s". loadSettings
 * reads them once when the singleton is constructed, and saveSettings rewrites them all after the
 * settings form is confirmed. Results go straight into static fields of GameMidlet, GameCanvas,
 * RoomCanvas and RoomConfig rather than being returned.
 */
package app.chat;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class ScreenController implements CommandListener {

    // Identifies the form currently shown; commandAction dispatches on it.
    public static int screen;
    /**
     * The form most recently shown by this controller; commandAction compares the sending
     * displayable against it so that commands from a replaced form are dropped.
     */
    public static Displayable current;
    /**
     * Singleton set by the constructor itself, so getInstance only needs to call new.
     */
    public static ScreenController instance;
    /**
     * Where the OK of a message form (screen 12) returns to; showNetworkError also stores the
     * displayable it replaces here.
     */
    public static Displayable previousScreen;
    /**
     * Open only during loadSettings and saveSettings and set back to null afterwards, so
     * readRecord and writeRecord must only run inside those two methods.
     */
    private RecordStore store;
    /**
     * Set before the store is opened, so loadSettings runs at most once even if reading fails.
     */
    private static boolean loaded;
    /**
     * User id handed to RoomCanvas.showPlayerMenu when a screen-13 form is confirmed; it must be
     * set before that form is shown.
     */
    public static String pendingUserId;

    /**
     * The msg argument becomes the alert's title and buttons its body text; passing disp as the
     * next displayable makes the display return to that screen once the alert is dismissed, e.g.
     * back to the login form after a missing-password error.
     */
    public static final void showAlert(String msg, String buttons, Displayable disp) {
        GameMidlet.display.setCurrent(new Alert(msg, buttons, null, AlertType.INFO), disp);
    }

    public final void showProgress(String text) {
        // Screen 1 offers only a BACK command, which commandAction routes to LobbyMenu.instance.
        screen = 1;
        Form g = new Form("正在");
        g.append(new StringItem(null, text));
        Command c = new Command("返回", Command.BACK, 1);
        g.addCommand(c);
        g.setCommandListener(this);
        current = g;
        GameMidlet.display.setCurrent(g);
    }

    public final void showMessageLogged(String title, String text, Displayable returnScreen, boolean logToChat) {
        // A null title falls back to the default service-message title.
        if (title == null) {
            title = "服务消息";
        }
        previousScreen = returnScreen;
        // When logToChat is set the message is also copied into the room chat as title:text.
        if (logToChat) {
            RoomCanvas.addChatMessage(title + ":" + text, "");
        }
        // Screen 12 has only an OK command; commandAction answers it by returning to
        // previousScreen.
        showChoiceForm(title, "确定", null, text, 12);
    }

    public final void showMessage(String title, String text, Displayable returnScreen) {
        showMessageLogged(title, text, returnScreen, true);
    }

    /**
     * screenId chooses what commandAction does on OK, e.g. 3 leaves the game, 11 sends a room
     * request, 13 opens the player menu; an id with no branch of its own just redraws the room
     * canvas.
     */
    public final void showConfirm(String text, int screenId) {
        showChoiceForm("确认？", "确定", "取消", text, screenId);
    }

    /**
     * Either label may be null to leave that command out; OK and BACK are the only command types
     * added here.
     */
    public final void showChoiceForm(String title, String okLabel, String cancelLabel, String text, int screenId) {
        screen = screenId;
        Form g = new Form(title);
        g.append(new StringItem(null, text));
        if (okLabel != null) {
            g.addCommand(new Command(okLabel, Command.OK, 1));
        }
        if (cancelLabel != null) {
            g.addCommand(new Command(cancelLabel, Command.BACK, 1));
        }
        g.setCommandListener(this);
        current = g;
        GameMidlet.display.setCurrent(g);
    }

    public final void showNetworkError(String text) {
        // Screen 4: OK reconnects through goHome, BACK returns to the lobby menu.
        screen = 4;
        Form g;
        (g = new Form("网络错误")).setCommandListener(this);
        if (!GameMidlet.display.getCurrent().equals(g)) {
            previousScreen = GameMidlet.display.getCurrent();
        }
        g.append(new StringItem(null, text));
        g.addCommand(new Command("重连", Command.OK, 1));
        g.addCommand(new Command("返回", Command.BACK, 1));
        current = g;
        GameMidlet.display.setCurrent(g);
    }

    public final void showSettings() {
        screen = 9;
        Form g = new Form("设置");
        String[] s1 = new String[]{"cmwap代理", "cmwap直连", "高速(cmnet)"};
        // The three connection options map onto two flags: proxyMode selects index 0, socketMode
        // index 2, and neither flag set selects the direct option at index 1; commandAction
        // reverses this mapping.
        boolean[] _flagCmwap = new boolean[]{GameMidlet.proxyMode, GameMidlet.proxyMode ? false : (GameMidlet.socketMode ? false : true), GameMidlet.socketMode};
        ChoiceGroup cmwap = new ChoiceGroup("连接方式", ChoiceGroup.EXCLUSIVE, s1, null);
        cmwap.setSelectedFlags(_flagCmwap);
        g.append(cmwap);

        String[] s2 = new String[]{"一般(索爱等)", "方式A(加速)", "方式B(moto/nokia/nec)"};
        // serverType 0 to 2 selects the matching option; any other value leaves none selected.
        boolean[] _flagServer = new boolean[]{GameMidlet.serverType == 0, GameMidlet.serverType == 1, GameMidlet.serverType == 2};
        ChoiceGroup server = new ChoiceGroup("连接类型", ChoiceGroup.EXCLUSIVE, s2, null);
        server.setSelectedFlags(_flagServer);
        g.append(server);

        String[] s3 = new String[]{"小奥MM", "小奥GG", "小奥姐姐", "小奥弟弟"};
        ChoiceGroup cg = new ChoiceGroup("请选择形象", ChoiceGroup.EXCLUSIVE, s3, null);
        // The range check matters because setSelectedIndex throws on an index outside the group.
        if ((RoomCanvas.avatarIndex >= 0) && (RoomCanvas.avatarIndex < s3.length)) {
            cg.setSelectedIndex(RoomCanvas.avatarIndex, true);
        }
        g.append(cg);

        String[] s5 = new String[]{"开", "关"};
        ChoiceGroup sound = new ChoiceGroup("声音(游戏中按9切换)", ChoiceGroup.EXCLUSIVE, s5, null);
        // Index 0 means sound on, which is the index commandAction reads back.
        boolean[] flagsound = new boolean[]{GameCanvas.soundEnabled, !GameCanvas.soundEnabled};
        sound.setSelectedFlags(flagsound);
        g.append(sound);

        g.setCommandListener(this);
        g.addCommand(new Command("确认", Command.OK, 1));
        g.addCommand(new Command("返回", Command.BACK, 1));
        current = g;
        GameMidlet.display.setCurrent(g);
    }

    /**
     * Called from the registration form with the validated name and password; it passes them
     * straight to ConnectScreen.start under loginMode 1, whereas tryLogin uses mode 2 and passes
     * empty strings.
     */
    public final void startAuth(String name, String password) {
        ConnectScreen.loginMode = 1;
        ConnectScreen.start(name, password);
    }

    private final void tryLogin(Form form) {
        // Copies the two text fields into GameMidlet.userId and password first, so the checks
        // below read the typed values from there.
        readLoginFields(form);
        // A blank id (only spaces) is rejected, but the password is checked without trimming, so a
        // password of spaces passes.
        if (GameMidlet.userId == null || GameMidlet.userId.trim().equals("")) {
            showAlert("错误", "请输入XO号或用户名！如没有请注册！", form);
        } else if (GameMidlet.password != null && !GameMidlet.password.equals("")) {
            ConnectScreen.loginMode = 2;
            ConnectScreen.cachedRequest = null;
            ConnectScreen.start("", "");
        } else {
            showAlert("错误", "请输入密码!", form);
        }
    }

    // Returns the text of the index-th TextField on the form, or "" if there is none.
    private final String getFieldText(Form form, int index) {
        // Counts only items whose class name contains TextField: on the registration form [name,
        // password, ChoiceGroup], index 1 yields the password and index 2 yields "".
        int i = 0;
        for (int item = 0; item < form.size(); item++) {
            if (form.get(item).getClass().getName().indexOf("TextField") > -1) {
                if (i == index) {
                    return ((TextField) form.get(item)).getString();
                }
                i++;
            }
        }
        return "";
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Events from a form that another show call has since replaced are ignored.
        if (current != displayable) {
            return;
        }
        int type = command.getCommandType();
        if (screen == 12) {
            if (type == Command.OK) {
                GameMidlet.display.setCurrent(previousScreen);
            }
        } else if (screen == 13) {
            if (type == Command.OK) {
                RoomCanvas.showPlayerMenu(pendingUserId, "");
            } else {
                RoomCanvas.refreshCanvas(true);
            }
        } else {
            // Screen 1 has no OK command, and BACK from either screen goes to the lobby menu.
            if (screen == 1 || screen == 4) {
                if (type == Command.OK && screen == 4) {
                    goHome();
                    return;
                }
                if (type == Command.BACK) {
                    GameMidlet.display.setCurrent(LobbyMenu.instance);
                    return;
                }
            }
            if (screen == 9) {
                if (type == Command.OK) {
                    Form g1 = (Form) current;
                    // Relies on the settings form holding exactly the four ChoiceGroups in the
                    // order showSettings appends them: 0 connection, 1 server type, 2 avatar, 3
                    // sound; branches are matched by position, not by label.
                    for (int i1 = 0; i1 < g1.size(); i1++) {
                        ChoiceGroup t1 = (ChoiceGroup) g1.get(i1);
                        if (t1 != null) {
                            if (i1 == 0) {
                                // Worked case: choosing the direct option (index 1) leaves both
                                // flags false; choosing cmnet (index 2) sets socketMode and forces
                                // proxyMode off.
                                GameMidlet.proxyMode = t1.isSelected(0);
                                GameMidlet.socketMode = t1.isSelected(2);
                                if (GameMidlet.socketMode) {
                                    GameMidlet.proxyMode = false;
                                }
                                // The existing connection object is discarded whenever the
                                // settings are confirmed, even if the mode did not change.
                                GameCanvas.connection = null;
                            } else if (i1 == 1) {
                                GameMidlet.serverType = (short) t1.getSelectedIndex();
                                // getSelectedIndex returns -1 when nothing is selected, which
                                // falls back to type 0.
                                if (GameMidlet.serverType == -1) {
                                    GameMidlet.serverType = 0;
                                }
                            } else if (i1 == 3) {
                                GameCanvas.setSoundEnabled(t1.isSelected(0));
                            } else if (i1 == 2) {
                                RoomCanvas.avatarIndex = t1.getSelectedIndex();
                                // Same fallback as the server type: no selection means avatar 0.
                                if (RoomCanvas.avatarIndex == -1) {
                                    RoomCanvas.avatarIndex = 0;
                                }
                            }
                        }
                    }
                    // Settings are persisted before reconnecting with loginMode 0.
                    saveSettings();
                    ConnectScreen.loginMode = 0;
                    ConnectScreen.start("", "");
                } else {
                    // Cancelling discards the choices, since nothing is written until OK.
                    GameMidlet.refreshScreen();
                }
            } else if (screen == 10) {
                if (type == Command.OK) {

                    Form g1 = (Form) current;
                    // Name and password are text fields 0 and 1; the avatar group at item 2 is
                    // read before validation, so the choice is kept even when an alert sends the
                    // user back.
                    String name = getFieldText(g1, 0);
                    String pass = getFieldText(g1, 1);
                    ChoiceGroup t1 = (ChoiceGroup) g1.get(2);
                    if (t1 != null) {
                        RoomCanvas.avatarIndex = t1.getSelectedIndex();
                    }

                    if (name == null || name.equals("")) {
                        showAlert("错误", "请输入用户名!", g1);
                    } else if (name.trim().length() < 3) {
                        showAlert("错误", "用户名要求至少三个字!", g1);
                    } else {
                        boolean numeric = false;
                        try {
                            // A name counts as all digits only if it round-trips through int
                            // parsing: "12345" is rejected, while "0123" (parses to 123) and digit
                            // strings too long for an int (parse throws) pass this check.
                            numeric = String.valueOf(Integer.parseInt(name)).equals(name);
                        } catch (Exception exception) {
                        }
                        if (numeric) {
                            showAlert("错误", "用户名不能全是数字!", g1);
                        } else if (pass == null || pass.equals("")) {
                            showAlert("错误", "请输入用户密码!", g1);
                        } else {
                            startAuth(name, pass);
                        }
                    }
                } else {
                    // BACK from registration, like BACK from login below, calls GameMidlet.reset.
                    GameMidlet.reset();
                }
            } else if (screen == 0) {
                if (type == Command.OK) {
                    tryLogin((Form) current);
                } else {
                    GameMidlet.reset();
                }
            } else if (screen == 2) {
                // The text is read for every command but only sent on OK when it is not blank.
                String text = getFieldText((Form) current, 0);
                if (type == Command.OK && text != null && text.trim().length() > 0) {
                    // The request is 6&text= plus the typed text, followed by touid and touname
                    // only when a private target is set.
                    GameCanvas.getConnection().queue("6&text=" + text + (RoomCanvas.targetUserId == null ? "" : "&touid=" + RoomCanvas.targetUserId + "&touname=" + RoomCanvas.targetUserName));
                    // The echoed line names the private target or, when there is none, one of two
                    // group labels depending on whether gameState is below -5.
                    RoomCanvas.addChatMessage("我->" + (RoomCanvas.targetUserId == null ? (RoomCanvas.gameState < -5 ? "同室" : "同桌") : RoomCanvas.targetUserName) + "：" + text, "");
                }
                // The SCREEN command opens list 5 instead of returning to the room canvas; OK and
                // BACK both redraw the canvas.
                if (type == Command.SCREEN) {
                    LobbyMenu.getInstance().openList(5);
                } else {
                    RoomCanvas.refreshCanvas(true);
                }
            } else if (screen == 3) {
                if (type == Command.OK) {
                    RoomCanvas.leaveGame();
                } else {
                    RoomCanvas.refreshCanvas(true);
                }
            } else {
                if (screen == 11) {
                    if (type == Command.OK) {
                        // The room request is sent only on OK, but the canvas is redrawn in both
                        // cases.
                        RoomCanvas.sendRoomRequest();
                    }
                    RoomCanvas.refreshCanvas(true);
                } else {
                    RoomCanvas.refreshCanvas(true);
                }
            }
        }
    }

    private final void readLoginFields(Form form) {
        GameMidlet.userId = getFieldText(form, 0);
        GameMidlet.password = getFieldText(form, 1);
    }

    /**
     * Only valid while store is open; any failure, such as a missing record id, is logged and
     * yields "".
     */
    private final String readRecord(int recordId) {
        String fallback = "";
        try {
            byte[] bytes = store.getRecord(recordId);
            return RecordCodec.decode(bytes);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return fallback;
    }

    public final void goHome() {
        GameCanvas.getConnection().start();
    }

    public final void loadSettings() {
        if (loaded) {
            return;
        }
        try {
            loaded = true;
            store = RecordStore.openRecordStore("s", true);
            int count = store.getNumRecords();
            // Fewer than ten records (a new or partly written store) keeps all defaults; record
            // ids 1 to 10 match the order saveSettings adds them.
            if (count >= 10) {
                // An exception from any parse below jumps to the catch, leaving earlier fields
                // loaded and later ones at their defaults; e.g. an empty record 9 makes
                // Short.parseShort throw, so gameId is never read.
                RoomCanvas.avatarIndex = RecordCodec.parseInt(readRecord(1));
                GameMidlet.proxyMode = "1".equals(readRecord(2));
                GameMidlet.socketMode = "1".equals(readRecord(3));
                GameMidlet.autoStart = "1".equals(readRecord(4));
                GameCanvas.setSoundEnabled("1".equals(readRecord(5)));
                // Record 6 is read but its value is not used; it is always saved as "0".
                readRecord(6);
                GameMidlet.userId = readRecord(7);
                GameMidlet.password = readRecord(8);
                GameMidlet.serverType = Short.parseShort(readRecord(9));
                RoomConfig.gameId = Integer.parseInt(readRecord(10));
            }
            store.closeRecordStore();
            store = null;
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
            // Closing can fail here too, for instance when the open itself threw and store is
            // still null; that failure is ignored.
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
            store = null;
        }
    }

    public final void saveSettings() {
        try {
            // Deleting first empties the store so the ten addRecord calls receive ids 1 to 10 in
            // order; if the delete fails and records remain, writeInsert is false and each id is
            // overwritten in place.
            RecordStore.deleteRecordStore("s");
        } catch (Exception exception) {
        }
        try {
            store = RecordStore.openRecordStore("s", true);
            boolean writeInsert = store.getNumRecords() < 1;
            writeRecord(writeInsert, 1, String.valueOf(RoomCanvas.avatarIndex));
            writeRecord(writeInsert, 2, GameMidlet.proxyMode ? "1" : "0");
            writeRecord(writeInsert, 3, GameMidlet.socketMode ? "1" : "0");
            writeRecord(writeInsert, 4, GameMidlet.autoStart ? "1" : "0");
            writeRecord(writeInsert, 5, GameCanvas.soundEnabled ? "1" : "0");
            writeRecord(writeInsert, 6, "0");
            writeRecord(writeInsert, 7, GameMidlet.userId);
            writeRecord(writeInsert, 8, GameMidlet.password);
            writeRecord(writeInsert, 9, String.valueOf(GameMidlet.serverType));
            writeRecord(writeInsert, 10, String.valueOf(RoomConfig.gameId));
            store.closeRecordStore();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        store = null;
    }

    /**
     * Per-record failures are only logged, so one bad value does not stop the remaining records
     * from being written.
     */
    private final void writeRecord(boolean insert, int recordId, String value) {
        try {
            byte[] bytes = RecordCodec.encode(value);
            if (insert) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(recordId, bytes, 0, bytes.length);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Output goes both to the console and into the chat, and only while GameMidlet.debugMode is
     * on.
     */
    public static final void debugLog(Object message) {
        if (GameMidlet.debugMode) {
            System.out.println(message);
            RoomCanvas.addChatMessage("DEBUG:" + message, "");
        }
    }

    public final void showChatInput() {
        // Supplies an empty free-text field limited to 100 characters.
        showChat(new TextField("输入内容", null, 100, TextField.ANY));
    }

    /**
     * Screen 2: textField is the form's only text field, which commandAction reads back as field
     * 0.
     */
    public final void showChat(TextField textField) {
        screen = 2;
        Form g;
        (g = new Form("聊天")).append(textField);
        g.addCommand(new Command("返回", Command.BACK, 1));
        g.addCommand(new Command("常用语", Command.SCREEN, 1));
        g.addCommand(new Command("发送", Command.OK, 1));
        g.setCommandListener(this);
        current = g;
        GameMidlet.display.setCurrent(g);
    }

    public final void showLogin() {
        screen = 0;
        Form g = new Form("登录");
        TextField numberField = new TextField("XO号:", null, 20, TextField.ANY);
        TextField passwordField = new TextField("密码:", null, 20, TextField.PASSWORD);
        Command back = new Command("返回", Command.BACK, 1);
        Command ok = new Command("登录", Command.OK, 1);
        // Prefilled with the current id and password, which loadSettings takes from records 7 and
        // 8.
        numberField.setString(GameMidlet.userId);
        passwordField.setString(GameMidlet.password);
        g.append(numberField);
        g.append(passwordField);
        g.addCommand(ok);
        g.addCommand(back);
        g.setCommandListener(this);
        current = g;
        GameMidlet.display.setCurrent(g);
    }

    public static final ScreenController getInstance() {
        if (instance == null) {
            // The result of new is not kept because the constructor stores itself in instance and
            // loads settings.
            new ScreenController();
        }
        return instance;
    }

    public ScreenController() {
        instance = this;
        loadSettings();
    }

    public final void showRegister() {
        // Screen 10: commandAction expects two text fields followed by the avatar ChoiceGroup at
        // item 2.
        screen = 10;
        Form g = new Form("用户注册");
        TextField userNameField = new TextField("用户名:", null, 20, TextField.ANY);
        TextField passwordField = new TextField("密码:", null, 20, TextField.PASSWORD);
        String[] s1 = new String[]{"小奥MM", "小奥GG", "小奥姐姐", "小奥弟弟"};
        g.append(userNameField);
        g.append(passwordField);
        ChoiceGroup cg = new ChoiceGroup("请选择形象", ChoiceGroup.EXCLUSIVE, s1, null);
        if ((RoomCanvas.avatarIndex >= 0) && (RoomCanvas.avatarIndex < s1.length)) {
            cg.setSelectedIndex(RoomCanvas.avatarIndex, true);
        }
        g.append(cg);

        Command back = new Command("返回", Command.BACK, 1);
        Command ok = new Command("注册", Command.OK, 1);
        g.addCommand(ok);
        g.addCommand(back);
        g.setCommandListener(this);
        current = g;
        GameMidlet.display.setCurrent(g);

    }

    static {
        // Start values: the login screen id, no instance yet, settings not loaded, and an empty
        // pending user id.
        screen = 0;
        instance = null;
        loaded = false;
        pendingUserId = "";
    }
}

package app.chat;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import server.StandInServer;

/**
 * The MIDlet in MicroEmulator (headless, in this JVM) against the stand-in server on a free port;
 * keys, taps and commands go in as the phone's own events. Each test class runs in its own JVM.
 */
public final class Phone {
    public static StandInServer server;
    public static int port;

    private Phone() {
    }

    /** Starts the stand-in and the MIDlet, and passes the splash. */
    public static void start(String wallFile, int turnSeconds) throws Exception {
        server = new StandInServer(1, wallFile, turnSeconds);
        // Port 0 lets the server pick a free port, which start returns.
        port = server.start(0);
        RoomConfig.serverHost = "localhost";
        RoomConfig.serverPort = ":" + port;
        // With the system class loader, the MIDlet's classes are the same ones the tests read, so
        // static fields such as RoomCanvas.gameState are shared.
        Headless.main(new String[]{"--appclassloader", "system", "app.chat.GameMidlet"});
        waitFor("splash", () -> current() instanceof SplashCanvas);
        // 5 leaves the splash. The main menu is recognised by 开始游戏 in its first row.
        key('5');
        waitFor("main menu", () -> current() == LobbyMenu.instance && "开始游戏".equals(item(0)));
    }

    public static void toMenu() {
        // gameState is forced to -600 before showMenu, and the wait then checks for the main menu
        // rather than any other lobby page.
        RoomCanvas.gameState = -600;
        LobbyMenu.showMenu();
        waitFor("main menu", () -> current() == LobbyMenu.instance && "开始游戏".equals(item(0)));
    }

    /** Registers through 用户注册 and returns what the answer shows. */
    public static String register(String name, String pwd) {
        toMenu();
        choose("用户注册");
        waitFor("register form", () -> "用户注册".equals(current().getTitle()));
        fill(name, pwd);
        command(Command.OK);
        // Both outcomes end the wait: server answers start with 注册, and form errors start with 错误.
        waitFor("register answer", () -> shown().startsWith("注册") || shown().startsWith("错误"));
        return shown();
    }

    public static void login(String uid, String pwd) {
        toMenu();
        choose("开始游戏");
        waitFor("login form", () -> "登录".equals(current().getTitle()));
        fill(uid, pwd);
        // Returns without waiting; callers wait for whichever outcome they test.
        command(Command.OK);
    }

    /** A new user logged in to game 4's server list. */
    public static void toServers(String name) {
        assertTrue(register(name, "pw").startsWith("注册成功"));
        login(GameMidlet.userId, "pw");
        waitFor("server list", () -> LobbyMenu.instance.mode == 1 && current() == LobbyMenu.instance);
    }

    /** A new user logged in to game 4's first server: its room list. */
    public static void toRooms(String name) {
        toServers(name);
        // 5 opens the first server; its room list is recognised by a first row that begins with
        // 房间1(.
        key('5');
        waitFor("room list", () -> LobbyMenu.instance.mode == 0 && item(0).startsWith("房间1("));
    }

    /** Presses 5 on the seat under the cursor and waits to be seated. */
    public static void sit() {
        key('5');
        // Waits for gameState -5, which the tests treat as seated.
        waitFor("seated", () -> RoomCanvas.gameState == -5);
    }

    /** From a server list through the category tabs to the first server's rooms of another game. */
    public static void toGameRooms(String game) {
        LobbyMenu menu = LobbyMenu.instance;
        choose("选择其它游戏");
        waitFor("category tabs", () -> menu.panels.length == 3);
        choose(game);
        waitFor("its servers", () -> menu.panels.length == 2 && menu.mode == 1);
        key('5');
        waitFor("room list", () -> menu.mode == 0 && item(0).startsWith("房间1("));
    }

    /** Enters the room in the row and waits for its tables. */
    public static void enterRoom(int row) {
        choose(item(row));
        waitFor("tables", () -> RoomCanvas.gameState == -6 && RoomCanvas.tableCount > 0
                && current() == RoomCanvas.mainCanvas);
    }

    /** Another user's phone, spoken for by the test: registered, logged in to game 4's server. */
    public static final class Other {
        public final String uid;
        public final String name;
        public String uiv;

        public Other(String name) throws Exception {
            this(name, 4);
        }

        /** Logged in to the first server of the game. */
        public Other(String name, int game) throws Exception {
            this.name = name;
            // The constructor chains three posts. The first reply's uid goes into the second post,
            // and that reply's uiv is the token send appends to every later message.
            uid = new Message(post("1&uname=" + name + "&pwd=pw&ism=1&imgidx=1")).getValue("uid");
            uiv = new Message(post("2&uid=" + uid + "&pwd=pw&pid=" + game + "&v=166")).getValue("uiv");
            send("27&v=166&ism=1&gameid=" + game + "&bishaiflag=0&prior=0&imgidx=1&uname=" + name);
        }

        public String send(String message) throws Exception {
            return post(message + "&uid=" + uid + "&uiv=" + uiv);
        }
    }

    public static Displayable current() {
        // Null until GameMidlet.display has been set.
        return GameMidlet.display == null ? null : GameMidlet.display.getCurrent();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key on one display: 退出 may destroy the MIDlet between the two. */
    public static void key(int code) {
        DisplayAccess display = display();
        display.keyPressed(code);
        display.keyReleased(code);
        // The pause gives the MIDlet's event handling time to react before the next step.
        pause(150);
    }

    public static void tap(int x, int y) {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        pause(150);
    }

    /** Fires a command of the type (Command.OK, BACK, SCREEN…) on the current screen. */
    public static void command(int type) {
        // A fresh Command of the given type, with an empty label, is passed to the current
        // screen's listener.
        display().commandAction(new Command("", type, 1), current());
        pause(150);
    }

    public static String item(int i) {
        return LobbyMenu.getInstance().getItemText(i);
    }

    /** Moves the menu selection to the row with this text and presses 5. */
    public static void choose(String label) {
        LobbyMenu menu = LobbyMenu.getInstance();
        int row = -1;
        // Scans the current page only; when several rows match, the last one wins.
        for (int i = 0; i < menu.panels[menu.selectedPage].size(); i++) {
            if (label.equals(item(i))) {
                row = i;
            }
        }
        assertTrue("no row " + label, row >= 0);
        // Presses 8 until the cursor reaches the row, and fails after 50 presses.
        for (int i = 0; menu.selectedItem != row; i++) {
            assertTrue("cannot reach row " + label, i < 50);
            key('8');
        }
        key('5');
    }

    /** Fills the current form's text fields in order. */
    public static void fill(String... texts) {
        Form form = (Form) current();
        int t = 0;
        // Items that are not text fields are skipped. Surplus texts are ignored, and surplus
        // fields keep their contents.
        for (int i = 0; i < form.size() && t < texts.length; i++) {
            if (form.get(i) instanceof TextField) {
                ((TextField) form.get(i)).setString(texts[t++]);
            }
        }
    }

    /** The title and text of the alert or message form on screen, or "". */
    public static String shown() {
        Displayable d = current();
        if (d instanceof Alert) {
            return d.getTitle() + ":" + ((Alert) d).getString();
        }
        // A message form counts only when its first item is a StringItem, and it reads as
        // "title:text", as an alert does.
        if (d instanceof Form && ((Form) d).size() > 0 && ((Form) d).get(0) instanceof StringItem) {
            return d.getTitle() + ":" + ((StringItem) ((Form) d).get(0)).getText();
        }
        return "";
    }

    public static void waitShown(String text) {
        // The failure message calls shown() once, at the call, so it names the screen that was up
        // before the wait started.
        waitFor("screen showing " + text + ", not " + shown(), () -> shown().contains(text));
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        // Polls every 50 ms for at most 10 seconds, then fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            pause(50);
        }
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag rather than swallowing it.
            Thread.currentThread().interrupt();
        }
    }

    /** One POST to the stand-in as another user's phone would send it. */
    public static String post(String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + RoomConfig.servletPath).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            // Reads the whole reply to end of stream before decoding, as Message.readString does
            // with -1.
            for (int b; (b = in.read()) != -1; ) {
                bytes.write(b);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}

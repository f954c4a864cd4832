/*
 * Shows a connection progress screen and, on a worker thread, sends one HTTP request to the game
 * server and hands the reply on. start stores the credentials in static fields, resets the shared
 * instance and launches run. run calls requestWithRetry, which builds the request from loginMode
 * and tries up to three hosts; each attempt goes through openConnection, a read and closeStreams.
 * progress advances along the way and paint turns it into a bar. The cancel command sets cancelled
 * and closes the shared streams, and the worker checks that flag between steps, then stops without
 * reporting.
 */
package app.chat;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * 用去连接服务器的类
 */

public final class ConnectScreen extends Canvas implements Runnable, CommandListener
{

    Command cancelCommand; //定义命令取消
    /**
     * Chooses the request: 0 sends a bare "0" probe, 1 registers with username and password, and
     * any larger value logs in; 2 also adds the pid parameter.
     */
    public static byte loginMode;
    /**
     * The streams are static and shared by every attempt; closeStreams closes and nulls them after
     * each attempt and on cancel.
     */
    static DataInputStream input = null;
    static OutputStream output = null;
    private HttpConnection connection = null;//Http连接
    static String password = "";
    static String username = "";
    static ConnectScreen instance = null;
    /**
     * Runs from 0 to 3 and sets how much of the bar paint fills; start resets it to 0.
     */
    static int progress;
    /**
     * When not null, it is sent as-is in place of the built login request for any loginMode above
     * 1.
     */
    public static String cachedRequest;
    /**
     * Set by commandAction and cleared by start; requestWithRetry and run poll it.
     */
    boolean cancelled;

    public ConnectScreen()
    {
        //初始化命令
        this.cancelCommand = new Command("取消", Command.CANCEL, 1);

        this.addCommand(this.cancelCommand); //为屏幕指定命令
        this.setCommandListener(this);
    }

    /**
     * Closes output, input and the connection in that order, ignoring close errors and nulling
     * each reference, so a second call, for example from both cancel and run, does nothing.
     */
    private final void closeStreams()
    {
        if (output != null)
        {
            try
            {
                output.close();
            }
            catch (Exception exception)
            {}
            output = null;
        }

        if (input != null)
        {
            try
            {
                input.close();
            }
            catch (Exception exception1)
            {}
            input = null;
        }

        if (this.connection != null)
        {
            try
            {
                this.connection.close();
            }
            catch (Exception exception2)
            {}
        }

        this.connection = null;

    }

    public final void commandAction(Command command, Displayable displayable)
    {
        // The flag is set before the streams are closed, so the worker sees the cancel when it
        // next checks.
        this.cancelled = true;

        this.closeStreams();

        // Returns the display to the lobby menu at once instead of waiting for the worker.
        GameMidlet.refreshScreen();

    }

    /**
     * Opens one HTTP exchange: connects, sends the request with the proxy flag appended, then
     * opens the reply stream, advancing progress to 1 and then 2. A connection failure is rethrown
     * as an IOException whose text starts with "1".
     */
    public final void openConnection(String s)
        throws IOException
    {
        try
        {
            // Host and port are joined by plain string concatenation before being passed on.
            this.connection = Message.connect(
                RoomConfig.servletPath,
                RoomConfig.serverHost + RoomConfig.serverPort);
        }
        catch (Exception exception)
        {
            this.connection = null;

            exception.printStackTrace();
            throw new IOException("1" + exception + exception.getMessage());
        }

        output = Message.send(
          this.connection, s + "&proxy=" + ( GameMidlet.proxyMode ? "1" : "0" ) );

        progress = 1;
        this.repaint();
        // serviceRepaints makes the bar update now, because this runs on the worker thread while
        // the request blocks.
        this.serviceRepaints();

        input = this.connection.openDataInputStream();

        progress = 2;
        this.repaint();
        this.serviceRepaints();

    }

    /**
     * Builds the request for the current loginMode and tries it at most three times, rotating
     * GameMidlet.serverType over 0 to 2 from its current value; for hostIndex 2 the attempts use
     * 2, 0, then 1. On success serverType keeps the host that answered; on cancel or total failure
     * it is restored. Login replies are returned unchecked after the first attempt, and a login
     * exception ends the loop at once.
     */
    private final String requestWithRetry()
        throws IOException
    {
        String s = "0";

        //如果是注册
        if (loginMode == 1)
        {
            s = "1&uname=" + encodeParam(username) + "&pwd=" + encodeParam(password) + "&ism=1"
                + "&imgidx=" + RoomCanvas.avatarIndex;
        }
        else if (loginMode > 1)
        {
            //如果是登录
            if ((s = cachedRequest) == null)
            {
              s = "2&uid=" + encodeParam(GameMidlet.userId) + "&v=" + GameMidlet.version
                  + "&pwd=" + encodeParam(GameMidlet.password)
                      + "&ism=1" + "&imgidx=" + RoomCanvas.avatarIndex
                      + "&proxy=" + ( GameMidlet.proxyMode ? "1" : "0" )
                      + ( (loginMode == 2 ) ? "&pid=" + RoomConfig.defaultSeats : "" ) +
                      ( "&isAutoStart=" + ( GameMidlet.autoStart ? "1" : "0" ) );
            }

        }

        // Remembered so the original host can be restored when no attempt succeeds.
        short hostIndex = GameMidlet.serverType;
        //重试3次
        String retString;

        for (int j = 0; j < 3; ++j)
        {
            //如果是取消，
            if (this.cancelled)
            {
                GameMidlet.serverType = hostIndex;
                return "";
            }

            try
            {
                // A short pause before every attempt, including the first.
                Thread.sleep(50L);
            }catch (Exception exception)
            {}

            //轮询服务器地址三次
            GameMidlet.serverType = (short) ( ( j + hostIndex ) % 3 );

            try
            {
                //打开数据连接
                this.openConnection(s);

                retString = Message.readString(input, -1L);

                // Streams are closed before the reply is checked, so a retry starts with fresh
                // ones.
                this.closeStreams();

                //如果是登录
                if (loginMode > 1) return retString;

                //如果收到的信息为空
                if (retString == null)
                {
                    continue;
                }

                //应答前缀不符则重试
                if (loginMode == 0 && !retString.trim().startsWith("0") ||
                    loginMode == 1 && !retString.startsWith("1&"))
                {
                    continue;
                }

                // The user id is taken only when "&uid=" appears after the first character, and it
                // is stored before saveSettings runs.
                if (retString.indexOf("&uid=") > 0)
                {
                    GameMidlet.userId = new Message(retString).getParam("uid");
                }

                ScreenController.getInstance().saveSettings();

                return retString;
            }
            catch (Exception exception1)
            {
                this.closeStreams();
                if (loginMode > 1) break;

                continue;
            }
        }

        GameMidlet.serverType = hostIndex;
        // Reached when every attempt failed, or after the first failed login attempt.
        throw new IOException("连接失败！");
    }

    /**
     * Percent-encodes only %, &, =, +, # and space, so a value cannot split the query into extra
     * parameters; every other character passes through. For example "a b&c" becomes "a%20b%26c". A
     * null value is returned as null.
     */
    private static String encodeParam(String value)
    {
        if (value == null)
        {
            return null;
        }

        String hex = "0123456789ABCDEF";
        StringBuffer sb = new StringBuffer(value.length());

        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
                case '%':
                case '&':
                case '=':
                case '+':
                case '#':
                case ' ':
                    // The two hex digits come from the high and low four bits of the character
                    // code, so '#' (0x23) gives "%23".
                    sb.append('%').append(hex.charAt((c >> 4) & 15)).append(hex.charAt(c & 15));
                    break;
                default:
                    sb.append(c);
            }
        }

        return sb.toString();
    }

    /**
     * 绘制连接进度
     */
    protected final void paint(Graphics g)
    {
        //填充颜色
        g.setColor(255, 255, 255);
        //获取屏幕的宽度
        int width = this.getWidth();

        LobbyMenu.getInstance();
        g.setFont( GameCanvas.font );

        //填充区域
        g.fillRect(0, 0, width, this.getHeight());
        //设置字体颜色
        g.setColor(0, 0, 0);
        //绘制文本
        g.drawString("小奥正在连接网络...", 10, 10, Graphics.LEFT | Graphics.TOP );
        //存储字符串的高度
        int fontHeight = g.getFont().getHeight() + 10;

        g.drawString("欢迎访问portal.example", 10, fontHeight, Graphics.LEFT | Graphics.TOP );

        //下一行
        fontHeight *= 2;

        //设置颜色
        g.setColor(0, 0, 0);
        //绘制数据链接窗口
        g.drawRect(10, fontHeight, width - 20, 15);
        g.setColor(0, 0, 255);
        // Fills a quarter of the inner bar width per step: on a screen 240 wide the inner width is
        // 216, so progress 0 fills 54 pixels and progress 3 fills all 216.
        g.fillRect(12, fontHeight + 2, (width - 20 - 4) * (progress + 1) / 4, 12);
    }

    /**
     * Runs on the thread started by start. After the request, progress goes to 3. A probe then
     * shows a success alert leading to the lobby menu, while register and login replies go to
     * MessageDispatcher.handleMessage. Any exception sets RoomCanvas.gameState to -600 and shows a
     * failure alert with the exception text.
     */
    public final void run()
    {
        try
        {
            String tmp = requestWithRetry();

            // A cancelled request returns "", and that must not be treated as a reply.
            if( cancelled ) return;

            progress = 3;
            this.repaint();
            this.serviceRepaints();

            if( cancelled ) return;

            if( loginMode == 0 )
            {
                ScreenController.getInstance();
                ScreenController.showAlert( "连接成功",
                                            "连接成功！可以注册或登录游戏了！", LobbyMenu.getInstance() );
            }
            else
            {
                MessageDispatcher.handleMessage( tmp );
            }

        }catch (Exception exception)
        {
            RoomCanvas.gameState = -600;

            ScreenController.showAlert("连接失败","请稍后再试：" + exception.getMessage(),
                                       LobbyMenu.getInstance() );
        }

        this.closeStreams();
    }

    /**
     * Stores the credentials used for registration and reuses one screen instance. It clears
     * cancelled and progress before showing the screen and starting the worker, so an earlier
     * cancel does not stop the new request.
     */
    public static final void start(String name, String pass)
    {
        username = name;
        password = pass;

        if (instance == null)
        {
            instance = new ConnectScreen();
        }

        instance.cancelled = false;
        progress = 0;
        GameMidlet.display.setCurrent(instance);

        (new Thread(instance)).start();
    }
}

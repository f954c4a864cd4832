/*
 * Application entry point that owns the Display and the static settings the other screens read:
 * credentials, version, and flags taken from the MIDlet-Description property. startApp does its
 * setup only once, while display is null, and shows the splash screen; later calls after a pause
 * just clear paused. The other methods close the game connection, leave the app, or switch back to
 * the lobby menu.
 */
package app.chat;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 应用主类，负责应用的启动和调用屏幕控制器切换屏幕
 */

public class GameMidlet extends MIDlet
{
    public static GameMidlet instance;
    public static Display display = null;
    public static String userId = "";
    public static String password = "";
    public static boolean debugMode = false;
    /**
     * Sent as the v parameter of the login request.
     */
    public static int version = 166;

    public static boolean autoStart = true;
    public static boolean proxyMode;

    public static boolean paused;
    /**
     * Index 0 to 2 of the server host; ConnectScreen rotates it while retrying.
     */
    public static short serverType;
    public static boolean socketMode;

    public GameMidlet()
    { //构造器
        instance = this;
    }

    public final void destroyApp(boolean unconditional)
    {
        try
        {
            // A stopped connection gets stop() and a running one gets shutdown(); any exception is
            // ignored so destruction continues.
            if (GameCanvas.getConnection().isStopped())
            {
                GameCanvas.getConnection().stop();
            }
            else
            {
                if( GameCanvas.connection != null )
                    GameCanvas.getConnection().shutdown();
            }
        }
        catch (Exception exception)
        {
        }
    }

    public static final void reset()
    {
        RoomCanvas.gameState = -600;
        LobbyMenu.showMenu();
    }

    public final void pauseApp()
    {
        // If startApp never ran there is nothing to pause, so the app quits.
        if( display == null )
            quit();
        else
            GameMidlet.paused = true;
    }

    public final void quit()
    {
        try
        {
            // Cleanup runs through destroyApp before notifyDestroyed, and instance is cleared
            // afterwards.
            this.destroyApp(true);

            super.notifyDestroyed();
            instance = null;
        }
        catch (Exception exception)
        {
        }
    }

    public static final void refreshScreen()
    {
        // Repaints synchronously, so the lobby is drawn at once even when this is called from a
        // worker thread.
        display.setCurrent( LobbyMenu.getInstance() );
        LobbyMenu.getInstance().repaint();
        LobbyMenu.getInstance().serviceRepaints();
    }

    public final void startApp()
    {

        if (display == null)
        {
            display = Display.getDisplay(this);

            // Each keyword found in the description turns a flag on. ".h" selects server 1,
            // otherwise ".N" selects 2, otherwise serverType stays 0; these two count only at a
            // position after the first character.
            String desc = super.getAppProperty("MIDlet-Description");
            if( desc != null )
            {
                if( desc.indexOf("cmwap") > -1 )
                {
                    //如果配置代理模式
                    GameMidlet.proxyMode = true;
                }

                if( desc.indexOf("socket") > -1 )
                {
                    GameMidlet.socketMode = true;
                }

                if( desc.indexOf(".h") > 0 )
                {
                    serverType = 1;
                }else if( desc.indexOf(".N") > 0 )
                {
                    serverType = 2;
                }

                if( desc.indexOf("DEBUG") > -1 )
                {
                    debugMode = true;
                }
            }

                display.setCurrent(new SplashCanvas());

        }

        paused = false;

    }
}

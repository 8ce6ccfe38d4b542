/*
 * Runs the application as a desktop-hosted local web server. It loads a Spring context from the
 * classpath and takes the settings and close-window beans from it, then points Derby's home and
 * error log into the settings' files directory. Next it adds a rolling log file to the root log4j
 * logger, offers a close control, starts Jetty and opens the default browser at localhost on the
 * fixed port. The context must be loaded first because the settings, the window and the localized
 * menu labels all come from it. Any startup exception ends the process with status 1, and the tray
 * menu and CloseWindow both end it through shutdown.
 */
package si.elmevo.jtekma.embedded;

import java.awt.Desktop;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URI;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.ClassPathResource;

import si.elmevo.common.settings.Settings;
import si.elmevo.jtekma.embedded.gui.CloseWindow;

public class Run
{
	private final static Logger			log						= LoggerFactory.getLogger(Run.class);

	private static ClassPathXmlApplicationContext	applicationContext;
	private static Settings				settings;
	private static CloseWindow			closeWindow;
	private static JettyServer			jettyServer;

	/**
	 * Also read as Run.port by CloseWindow, so every browser-opening action builds the same
	 * localhost URL.
	 */
	public final static int				port					= 6683;

	public static void main(String[] args)
	{
		log.info("Runing embeded JTekma server");

		try
		{
			// Bean lookups, message lookups and the settings-based directories below all depend on
			// this context having loaded.
			applicationContext = new ClassPathXmlApplicationContext("/si/elmevo/jtekma/embedded/context.xml");
			settings = (Settings) applicationContext.getBean("settings");
			closeWindow = (CloseWindow) applicationContext.getBean("closeWindow");

			setupDerbyConfiguration();
			setupLogFile();

			displayCloseMenu();

			initJetty();

			log.info("Oppening web page");

			openWebPage();

			log.info("Tomcat server started");
		}
		catch (Exception e)
		{
			log.error("Error starting JTekma server", e);
			// Closing log4j before exiting flushes the buffered file appender, so the error just
			// logged reaches jtekma.log.
			org.apache.log4j.LogManager.shutdown();
			System.exit(1);
		}
	}

	private static void setupDerbyConfiguration()
	{
		// mkdirs result is ignored: an existing directory is fine, and a failure to create it
		// surfaces later.
		File derbyDir = new File(settings.getFilesDirectory(), "derbydb");
		derbyDir.mkdirs();

		File derbyLog = new File(settings.getFilesDirectory(), "derby.log");

		// Set as JVM-wide system properties before Jetty starts.
		System.setProperty("derby.system.home", derbyDir.getAbsolutePath());
		System.setProperty("derby.stream.error.file", derbyLog.getAbsolutePath());
	}

	private static void setupLogFile() throws Exception
	{
		File logDir = new File(settings.getFilesDirectory(), "log");
		logDir.mkdirs();

		org.apache.log4j.Logger logger = org.apache.log4j.Logger.getRootLogger();

		RollingFileAppender fileAppender = new RollingFileAppender();
		fileAppender.setName("logFile");
		// Appends to an existing jtekma.log with buffered output and a 1024-character buffer, so
		// recent lines can lag in memory until the appender is flushed.
		fileAppender.setFile(logDir.getAbsolutePath() + File.separator + "jtekma.log", true, true, 1024);
		// 5242880 bytes is 5 * 1024 * 1024; with 20 backups, at most 21 files of about 5 MiB each
		// are kept.
		fileAppender.setMaximumFileSize(5242880);
		fileAppender.setMaxBackupIndex(20);
		fileAppender.setEncoding("UTF8");

		PatternLayout patternLayout = new PatternLayout();
		patternLayout.setConversionPattern("[%-5p] [%d] (%t) %c: %m%n");
		fileAppender.setLayout(patternLayout);

		logger.addAppender(fileAppender);
	}

	private static void openWebPage()
	{
		// Browsing runs on a daemon thread so a slow or failing browser launch neither blocks
		// startup nor keeps the JVM alive.
		Thread thread = new Thread()
		{
			public void run()
			{
				try
				{
					Desktop.getDesktop().browse(new URI("http://localhost:" + port + "/"));
				}
				catch (Exception e)
				{
					log.error("Error oppening web page", e);
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	private static void displayCloseMenu() throws Exception
	{
		// Without tray support, the Spring-built CloseWindow frame is shown instead, so the user
		// always has a way to open the page and to quit.
		if (SystemTray.isSupported())
		{
			PopupMenu popupMenu = new PopupMenu();

			MenuItem displayPageItem = new MenuItem(applicationContext.getMessage("text.openBrowser", null, Locale.getDefault()));
			displayPageItem.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent actionEvent)
				{
					Thread thread = new Thread()
					{
						public void run()
						{
							try
							{
								Desktop.getDesktop().browse(new URI("http://localhost:" + port + "/"));
							}
							catch (Exception e)
							{
								log.error("Error oppening web page", e);
							}
						}
					};
					thread.setDaemon(true);
					thread.start();
				}
			});
			popupMenu.add(displayPageItem);

			MenuItem closeItem = new MenuItem(applicationContext.getMessage("text.close", null, Locale.getDefault()));
			closeItem.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent actionEvent)
				{
					shutdown();
				}
			});
			popupMenu.add(closeItem);

			// If the icon cannot be read, the TrayIcon constructor throws, and main exits with
			// status 1 before Jetty starts.
			TrayIcon trayIcon = new TrayIcon(ImageIO.read(new ClassPathResource("/si/elmevo/jtekma/embedded/jjicon.png").getInputStream()), "JTekma2", popupMenu);
			trayIcon.setImageAutoSize(true);
			SystemTray.getSystemTray().add(trayIcon);
		}
		else
		{
			closeWindow.setLocationByPlatform(true);
			closeWindow.setVisible(true);
		}
	}

	private static void initJetty() throws Exception
	{
		jettyServer = new JettyServer();
		jettyServer.start();
	}

	/**
	 * Entry point for every user-initiated exit: the tray Close item, and CloseWindow's button and
	 * window close.
	 */
	public static void shutdown()
	{
		log.info("Closing embedded JTekma server");

		try
		{
			// If stop throws, close is skipped. If Close is used before initJetty assigns
			// jettyServer, the exception is swallowed here. Either way the process still exits.
			jettyServer.stop();
			applicationContext.close();
		}
		catch (Exception e)
		{
			// ignored, the process exits anyway
		}
		;

		// Flushes and closes the log file appender before the unconditional exit.
		org.apache.log4j.LogManager.shutdown();
		System.exit(0);
	}
}

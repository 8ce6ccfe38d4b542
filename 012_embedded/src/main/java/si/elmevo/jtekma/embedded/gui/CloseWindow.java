/*
 * Provides a small Swing frame that stands in for the tray menu when the system tray is
 * unsupported; Spring creates it as a bean. The constructor sets only the frame's title, close
 * behaviour, layout and size. The buttons are added in afterPropertiesSet, because their localized
 * labels need the application context that Spring injects through setApplicationContext before
 * that callback. The open-browser button launches the page on a daemon thread. The close button
 * and the window's close box both hide the frame and then call Run.shutdown, which exits the JVM.
 */
package si.elmevo.jtekma.embedded.gui;

import java.awt.Desktop;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URI;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JFrame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

import si.elmevo.jtekma.embedded.Run;

public class CloseWindow extends JFrame implements ApplicationContextAware, InitializingBean
{
	private static final long serialVersionUID = 5685440924737395721L;
	private final static Logger				log				= LoggerFactory.getLogger(CloseWindow.class);

	private ApplicationContext	applicationContext;

	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException
	{
		this.applicationContext = applicationContext;
	}

	public CloseWindow()
	{
		setTitle("JTekma");
		// The close box must not simply hide or dispose the frame; the windowClosing listener
		// below turns it into a full shutdown.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		// Two rows and one column with a 5-pixel vertical gap hold the two buttons stacked in the
		// 200 by 80 frame.
		setLayout(new GridLayout(2, 1, 0, 5));
		setSize(200, 80);
	}

	public void afterPropertiesSet() throws Exception
	{
		JButton openBrowser = new JButton(applicationContext.getMessage("text.openBrowser", null, Locale.getDefault()));
		add(openBrowser);
		openBrowser.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				Thread thread = new Thread()
				{
					public void run()
					{
						try
						{
							Desktop.getDesktop().browse(new URI("http://localhost:" + Run.port + "/"));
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

		JButton closeButton = new JButton(applicationContext.getMessage("text.close", null, Locale.getDefault()));
		add(closeButton);
		closeButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent actionEvent)
			{
				// The frame is hidden first because Run.shutdown ends with System.exit and never
				// returns.
				CloseWindow.this.setVisible(false);
				Run.shutdown();
			}
		});

		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent windowEvent)
			{
				CloseWindow.this.setVisible(false);
				Run.shutdown();
			}
		});
	}
}

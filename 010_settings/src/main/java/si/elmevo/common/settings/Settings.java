/*
 * Persists a tree of Section objects as a gzip-compressed XML file in a per-application directory,
 * with a single backup file kept beside it. As a Spring bean it resolves and checks the directory,
 * builds the JAXB marshaller and loads the tree in afterPropertiesSet, and writes the tree once
 * more in destroy. Sections call markChange on every mutation, which starts at most one delayed
 * writer thread at a time, so a run of changes within its wait is written together. File reads and
 * writes share one monitor, and a separate monitor guards the writer thread field.
 */
package si.elmevo.common.settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.GregorianCalendar;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;

import si.elmevo.common.settings.schema.SectionType;
import si.elmevo.common.systeminfo.SystemInfo;
import si.elmevo.common.utils.CloseUtil;
import si.elmevo.common.utils.StringUtil;

public class Settings implements InitializingBean, DisposableBean {

	private static final Logger LOGGER = LoggerFactory.getLogger(Settings.class);

	private static final String SETTINGS_FILE_NAME = "settings.dat";

	private static final String SETTINGS_FILE_BACKUP_NAME = SETTINGS_FILE_NAME + ".old";

	/**
	 * Either this or path must be non-empty; path wins when both are set.
	 */
	private String applicationName = null;

	private String path = null;

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * Stamps the save time in save; a creation failure is logged and the constructor still
	 * completes.
	 */
	private DatatypeFactory datatypeFactory;

	private Jaxb2Marshaller jax2Marshaller;

	private File settingsDirectory;

	private Section rootSection;

	private File filesDirectory;

	private Object settingsFileMonitor = new Object();

	private Object saveSettingsFileThreadMonitor = new Object();

	private Thread saveSettingsFileThread = null;

	public Settings() {
		try {
			datatypeFactory = DatatypeFactory.newInstance();
		} catch (Exception e) {
			LOGGER.error("Error initializing datatype factory", e);
		}
	}

	/**
	 * Must run before anything that touches the directory or marshaller: load needs the
	 * marshaller, so it is built first, and the files directory is checked only after loading.
	 */
	public void afterPropertiesSet() throws Exception {
		if (StringUtil.isEmpty(applicationName) && StringUtil.isEmpty(path))
			throw new IllegalArgumentException("Property 'applicationName' or 'path' is required");
		if (path != null) {
			LOGGER.trace("Using path: {}", path);
			settingsDirectory = new File(path);
		} else {
			File homeDir = SystemInfo.getUserHomeDir();
			if (homeDir == null)
				throw new RuntimeException("Home directory of user not found");
			LOGGER.trace("Using users home directory: {}", homeDir.getAbsoluteFile());
			// With applicationName "demo" and no path, the settings live in a hidden directory
			// named .demo under the user's home.
			settingsDirectory = new File(homeDir, "." + applicationName);
			LOGGER.trace("Settings directory: {}", settingsDirectory.getAbsoluteFile());
		}
		if (!settingsDirectory.exists()) {
			LOGGER.trace("Creating directory: {}", settingsDirectory.getAbsolutePath());
			if (!settingsDirectory.mkdirs())
				throw new RuntimeException("Can't create directory '" + settingsDirectory.getAbsolutePath() + "'");
		}
		if (!settingsDirectory.isDirectory())
			throw new RuntimeException("Path '" + settingsDirectory.getAbsolutePath() + "' is not directory");
		if (!settingsDirectory.canWrite())
			throw new RuntimeException("Path '" + settingsDirectory.getAbsolutePath() + "' is not writeable");
		jax2Marshaller = new Jaxb2Marshaller();
		jax2Marshaller.setPackagesToScan(new String[] { "si.elmevo.common.settings.schema" });
		jax2Marshaller.afterPropertiesSet();
		load();
		filesDirectory = new File(settingsDirectory, "files");
		if (!filesDirectory.exists()) {
			LOGGER.trace("Creating directory: {}", filesDirectory.getAbsolutePath());
			if (!filesDirectory.mkdirs())
				throw new RuntimeException("Can't create directory '" + filesDirectory.getAbsolutePath() + "'");
		}
		if (!filesDirectory.isDirectory())
			throw new RuntimeException("Path '" + filesDirectory.getAbsolutePath() + "' is not directory");
		if (!filesDirectory.canWrite())
			throw new RuntimeException("Path '" + filesDirectory.getAbsolutePath() + "' is not writeable");
	}

	public void destroy() throws Exception {
		save();
	}

	/**
	 * The previous file is rotated to the backup name before writing, so a write that fails part
	 * way still leaves the prior copy for load to fall back on.
	 */
	private void save() {
		synchronized (settingsFileMonitor) {
			LOGGER.trace("Saving settings file");
			File backupSettingsFile = new File(settingsDirectory, SETTINGS_FILE_BACKUP_NAME);
			backupSettingsFile.delete();
			File settingsFile = new File(settingsDirectory, SETTINGS_FILE_NAME);
			settingsFile.renameTo(backupSettingsFile);
			si.elmevo.common.settings.schema.Settings settings = new si.elmevo.common.settings.schema.Settings();
			settings.setSaved(datatypeFactory.newXMLGregorianCalendar(new GregorianCalendar()));
			SectionType rootSectionType = SectionTransformer.toSectionType(rootSection);
			settings.setSection(rootSectionType);
			settingsFile = new File(settingsDirectory, SETTINGS_FILE_NAME);
			OutputStream outputStream = null;
			try {
				outputStream = new GZIPOutputStream(new FileOutputStream(settingsFile));
				jax2Marshaller.marshal(settings, new StreamResult(outputStream));
			} catch (Exception e) {
				LOGGER.debug("Error saving settings file", e);
			} finally {
				CloseUtil.close(outputStream);
			}
		}
	}

	/**
	 * Tries the main file, then promotes the backup to the main name and tries again; if both fail
	 * the tree starts as an empty section named root, so rootSection is set whenever this returns.
	 */
	private void load() {
		synchronized (settingsFileMonitor) {
			LOGGER.trace("Loading settings file");
			File settingsFile = new File(settingsDirectory, SETTINGS_FILE_NAME);
			File backupSettingsFile = new File(settingsDirectory, SETTINGS_FILE_BACKUP_NAME);
			InputStream inputStream = null;
			try {
				inputStream = new GZIPInputStream(new FileInputStream(settingsFile));
				si.elmevo.common.settings.schema.Settings settings = (si.elmevo.common.settings.schema.Settings) jax2Marshaller.unmarshal(new StreamSource(inputStream));
				rootSection = SectionTransformer.toSection(this, settings.getSection());
				return;
			} catch (Exception e) {
				LOGGER.debug("Error loading settings file", e);
			} finally {
				CloseUtil.close(inputStream);
			}
			LOGGER.trace("Loading settings from backup file");
			// The backup is renamed rather than copied, so after a fallback there is no backup
			// until the next save rotates one in.
			backupSettingsFile.renameTo(settingsFile);
			try {
				inputStream = new GZIPInputStream(new FileInputStream(settingsFile));
				si.elmevo.common.settings.schema.Settings settings = (si.elmevo.common.settings.schema.Settings) jax2Marshaller.unmarshal(new StreamSource(inputStream));
				rootSection = SectionTransformer.toSection(this, settings.getSection());
				return;
			} catch (Exception e) {
				LOGGER.debug("Error loading settings file from backup", e);
			} finally {
				CloseUtil.close(inputStream);
			}
			rootSection = new Section("root", this);
		}
	}

	/**
	 * Only the first change with no pending writer starts a thread; later calls return at once
	 * while that thread exists.
	 */
	void markChange() {
		synchronized (saveSettingsFileThreadMonitor) {
			if (saveSettingsFileThread != null)
				return;
			// Saves are deferred so that a burst of changes is written at once
			saveSettingsFileThread = new Thread("Save settings file thread") {
				public void run() {
					try {
						// The five second wait gathers further changes; an interrupt only cuts the
						// wait short and the save still runs.
						Thread.sleep(5000);
					} catch (Exception e) {
					}
					save();
					// The field is cleared only after the save completes, so the next change after
					// that schedules a new writer.
					synchronized (saveSettingsFileThreadMonitor) {
						saveSettingsFileThread = null;
					}
				};
			};
			saveSettingsFileThread.start();
		}
	}

	public Section getRootSection() {
		return rootSection;
	}

	public File getFilesDirectory() {
		return filesDirectory;
	}

}

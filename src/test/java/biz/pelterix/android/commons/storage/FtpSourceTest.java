/*
 * Runs an Apache FtpServer on loopback for the whole class, with a temporary home holding
 * photos/a.jpg and photos/trip/b.jpg. SourceTestBase's shared checks then run against it: adding a
 * server on the settings screen and scanning it, file operations, a missing file's load and a
 * wrong password. root is the folder URI as the index stores it, with the '@' in the user name
 * percent-encoded.
 */
package biz.pelterix.android.commons.storage;

import static org.junit.Assert.*;

import android.net.Uri;

import org.apache.ftpserver.*;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import biz.pelterix.android.commons.R;
import eu.brisario.android.commons.files.FileOps;
import eu.brisario.android.commons.ftp.FtpServers;
import eu.brisario.android.commons.metadata.ImageMetadataTest;
import eu.brisario.eagleeye.FTPServersActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

/** FTP servers: the settings screen, the scan of source 11, previews, and file operations, on Apache FtpServer. */
@RunWith(RobolectricTestRunner.class)
public class FtpSourceTest extends SourceTestBase {

	/**
	 * USER is the account the app is given. The second account has the same password and is the
	 * one the wrong-password test adds.
	 */
	static final String USER = "ann@pix", PASSWORD = "s3cret";
	/**
	 * The dialog's field ids, in the order in which the values are typed.
	 */
	static final int[] FIELDS = { R.id.server, R.id.path, R.id.username, R.id.password };
	static FtpServer server;
	static File home;
	static String host, root;

	@BeforeClass
	public static void startServer() throws Exception {
		home = Files.createTempDirectory("ftp").toFile();
		photos(new File(home, "photos"));
		int port = freePort();
		// host includes the port, so every URI here exercises a server on a non-default port.
		host = "127.0.0.1:" + port;
		root = "ftp://ann%40pix@" + host + "/photos/";
		// Started once for the class and shared by all tests; stopServer stops it after the last
		// one.
		server = startFtp(home, port, PASSWORD, USER, "bob@pix");
	}

	/** Apache FtpServer on 127.0.0.1:port, each user with the password and write access to home. */
	public static FtpServer startFtp(File home, int port, String password, String... names) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		// Bound to loopback only.
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		factory.addListener("default", listener.createListener());
		// One BaseUser is reused: the loop renames it and saves it once per name, so every account
		// shares the password, the home and the write permission.
		BaseUser user = new BaseUser();
		user.setPassword(password);
		user.setHomeDirectory(home.getPath());
		// Write permission lets the file operations create, rename and delete on the server.
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		for (String name : names) {
			user.setName(name);
			users.save(user);
		}
		factory.setUserManager(users);
		FtpServer server = factory.createServer();
		server.start();
		return server;
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void addedServerIsScanned() throws Exception {
		// The values are server, path, user and password, typed into FIELDS. The listed row reads
		// host/photos, and the indexed URIs start with root.
		addedIsScanned(FTPServersActivity.class, R.id.addFTPServer, R.id.ftpServers, FIELDS, host + "/photos", root,
				host, "photos", USER, PASSWORD);
	}

	@Test
	public void fileOperations() throws Exception {
		// The server is added directly, without the settings screen.
		FtpServers.addServer(RuntimeEnvironment.getApplication(), host, "photos", USER, PASSWORD, false);
		fileOperations(root, new File(home, "photos"));
	}

	/** A photo removed from the server: its bitmap load still answers, with no bitmap. */
	@Test
	public void removedPhotoLoadAnswers() throws Exception {
		FtpServers.addServer(RuntimeEnvironment.getApplication(), host, "photos", USER, PASSWORD, false);
		// gone.jpg never existed on the server; the load answers "none" instead of throwing.
		assertEquals("none", ImageMetadataTest.load(FileOps.forUri(RuntimeEnvironment.getApplication(), Uri.parse(root + "gone.jpg"))));
	}

	/** For a user with '@' on a server with a port. */
	@Test
	public void wrongPasswordEditAndRemove() throws Exception {
		// The wrong password is typed first, and PASSWORD replaces it in the edit. The item URI
		// must be indexed after that, and "ftp" is the preferences file that must be empty after
		// removal.
		wrongPasswordEditAndRemove(FTPServersActivity.class, R.id.addFTPServer, R.id.ftpServers, FIELDS,
				new String[] { host, "photos", "bob@pix", "wrong" }, PASSWORD, "ftp://bob%40pix@" + host + "/photos/a.jpg", "ftp");
	}
}

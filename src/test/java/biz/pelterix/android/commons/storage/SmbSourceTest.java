/*
 * Starts smbd on loopback with an smb.conf generated in a temporary dir, serving
 * share/photos/a.jpg and share/photos/trip/b.jpg. The shared source checks then run against that
 * share. The host must provide sh, smbd, smbpasswd, id and useradd, and allow adding a system
 * user. A username map lets the user names the app types reach the share's single Unix account.
 */
package biz.pelterix.android.commons.storage;

import static org.junit.Assert.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import biz.pelterix.android.commons.R;
import eu.brisario.eagleeye.NetworkDrivesActivity;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

/** SMB drives: the settings screen, the scan of source 7, previews, and file operations, on a samba started here. */
@RunWith(RobolectricTestRunner.class)
public class SmbSourceTest extends SourceTestBase {

	/**
	 * The dialog's field ids in typing order: domain, server/share/path, user, password.
	 */
	static final int[] FIELDS = { R.id.domain, R.id.serverSharePath, R.id.username, R.id.password };
	static Process smbd;
	static File dir;
	static String host, root;

	@BeforeClass
	public static void startSamba() throws Exception {
		dir = Files.createTempDirectory("smb").toFile();
		photos(new File(dir, "share/photos"));
		// The directories that smb.conf points smbd at; they are created before it starts.
		for (String d : new String[] { "private", "lock", "state", "cache", "log" })
			new File(dir, d).mkdirs();
		int port = freePort();
		host = "127.0.0.1:" + port;
		// Domain and user are percent-encoded, each space as %20, and joined by ';' before the
		// '@'.
		root = "smb://MY%20LAB;ann%20smith@" + host + "/share/photos/";
		File conf = new File(dir, "smb.conf");
		// Every '@' in the template becomes the temp dir's path, so all of samba's state stays
		// inside it. smbd binds only on lo at the chosen port, with the NT1 protocol and NTLM auth
		// allowed.
		Files.write(conf.toPath(), ("[global]\nserver min protocol = NT1\nntlm auth = yes\nbind interfaces only = yes\n"
				+ "interfaces = lo\nsmb ports = " + port + "\nprivate dir = @/private\nlock directory = @/lock\n"
				+ "state directory = @/state\ncache directory = @/cache\npid directory = @/lock\nncalrpc dir = @/lock/ncalrpc\n"
				+ "log file = @/log/log.%m\npassdb backend = tdbsam:@/private/passdb.tdb\ndisable spoolss = yes\n"
				+ "load printers = no\nserver role = standalone server\nusername map = @/users.map\n"
				+ "[share]\npath = @/share\nread only = no\nforce user = root\n").replace("@", dir.getPath()).getBytes());
		// the share's users as the app names them
		Files.write(new File(dir, "users.map").toPath(), "smbtest = \"ann smith\" bob\n".getBytes());
		// The system user is added only when id does not find it, so a rerun on the same host
		// skips that step.
		run("id smbtest || useradd -M smbtest");
		// Sets the samba password without prompting, in the passdb that the config names, reading
		// it twice from stdin.
		run("printf 'secret\\nsecret\\n' | smbpasswd -c " + conf + " -a -s smbtest");
		// -F keeps smbd in the foreground, so this Process is the server and destroy stops it. Its
		// output goes to a log file in the temp dir.
		smbd = new ProcessBuilder("smbd", "-F", "-s", conf.getPath())
				.redirectErrorStream(true).redirectOutput(new File(dir, "log/smbd.out")).start();
		// Polls up to 100 times, 100 ms apart, until the port accepts. If it never does, the
		// method still returns and the tests fail later.
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (java.io.IOException notYet) {
				Thread.sleep(100);
			}
		}
	}

	static void run(String command) throws Exception {
		// The command serves as the assertion message, so a failing setup step names itself.
		assertEquals(command, 0, new ProcessBuilder("sh", "-c", command).inheritIO().start().waitFor());
	}

	@AfterClass
	public static void stopSamba() throws Exception {
		smbd.destroy();
		// Waits for the process to end, so the port and files are released.
		smbd.waitFor();
	}

	/** The dialog adds the '/' after the share's path. */
	@Test
	public void addedDriveIsScanned() throws Exception {
		addedIsScanned(NetworkDrivesActivity.class, R.id.addNetworkDir, R.id.networkDirs, FIELDS, "MY LAB;" + host + "/share/photos/",
				root, "MY LAB", host + "/share/photos", "ann smith", "secret");
	}

	@Test
	public void fileOperations() throws Exception {
		// Here the path ends with '/', while the dialog test types it without one.
		NetworkDriveStore.addNetworkDrive(RuntimeEnvironment.getApplication(), "MY LAB", host + "/share/photos/", "ann smith", "secret");
		fileOperations(root, new File(dir, "share/photos"));
	}

	/** A URI with no user gives the session jcifs itself takes for it, not one with the server as user. */
	@Test
	public void uriWithoutUser() throws Exception {
		String uri = "smb://" + host + "/share/photos/";
		android.content.Context app = RuntimeEnvironment.getApplication();
		// Both sides parse the same URI with no user in it; the expected principal is the one
		// jcifs builds from that URI itself.
		assertEquals(new jcifs.smb.SmbFile(uri).getPrincipal(), eu.brisario.android.commons.util.SmbHelper.parseSessionFromUri(
				app, android.net.Uri.parse(uri), eu.brisario.android.commons.util.SmbHelper.getKey(app)));
	}

	@Test
	public void wrongPasswordEditAndRemove() throws Exception {
		// The domain is empty, and the user bob is mapped to the same account; the edit later
		// restores the right password.
		wrongPasswordEditAndRemove(NetworkDrivesActivity.class, R.id.addNetworkDir, R.id.networkDirs, FIELDS,
				new String[] { "", host + "/share/photos/", "bob", "wrong" }, "secret", "smb://bob@" + host + "/share/photos/a.jpg", "smb");
	}
}

/*
 * Exercises VideoPlayerActivity against Robolectric's MediaPlayer shadow, a real FTP server on a
 * free local port, and a DocumentFile proxy. play() acts as the window and the platform: it gives
 * every source a 10 s duration and a chosen prepare delay, fires the surface callbacks and idles
 * the main looper. It then reads the fragment's private mediaPlayer field. The tests cover
 * streaming against copying first, playback after a recreate that lands mid-copy, staying paused
 * when prepare ends while stopped, and a source that fails on its first read.
 */
package eu.brisario.eagleeye;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.media.*;
import android.net.*;
import android.os.*;
import android.view.*;

import org.apache.ftpserver.*;
import org.apache.ftpserver.impl.*;
import org.apache.ftpserver.usermanager.impl.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.*;

import java.io.*;
import java.lang.reflect.Proxy;
import java.net.*;
import java.nio.file.*;
import java.util.*;

import biz.pelterix.android.commons.storage.*;
import biz.pelterix.android.commons.video.*;
import eu.brisario.android.commons.files.*;
import eu.brisario.android.commons.ftp.*;

/** The video player on a remote video (a local one: GalleryTest.playsAVideo), left while it prepares; its caching source. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoTest {

	/** The host's part: the window makes the player's surface, and the platform's player knows the video (10 s). */
	static MediaPlayer play(VideoPlayerActivity player) {
		return play(player, 0);
	}

	/** The same, with the platform's player taking delay ms to prepare. */
	static MediaPlayer play(VideoPlayerActivity player, int delay) {
		// The provider answers for any source and each play() call replaces it, so play(player)
		// always resets the delay to 0.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, delay));
		SurfaceView surface = player.findViewById(R.id.surfView);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		// Calling surfaceCreated on every registered callback stands in for the window creating
		// the surface.
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		shadowOf(Looper.getMainLooper()).idle();
		// The fragment's private mediaPlayer field is read by reflection, so renaming that field,
		// or adding a fragment ahead of it, breaks every test here.
		return ReflectionHelpers.getField(player.getFragmentManager().getFragments().get(0), "mediaPlayer");
	}

	/** A video on an FTP server: streamed through the cache by default, copied whole first with the setting. */
	@Test
	public void remoteVideoStreamedOrCopiedFirst() throws Exception {
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		File home = Files.createTempDirectory("ftp").toFile();
		byte[] bytes = new byte[300000];
		// A fixed seed makes the 300000 bytes the same on every run, and the byte-for-byte
		// comparison below checks them.
		new Random(1).nextBytes(bytes);
		new File(home, "videos").mkdirs();
		Files.write(new File(home, "videos/v.mp4").toPath(), bytes);
		int port;
		// Opening a socket on port 0 lets the system pick a free port; the socket is closed at
		// once so the FTP server can bind to that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		FtpServer server = FtpSourceTest.startFtp(home, port, "pw", "ann");
		try {
			FtpServers.addServer(RuntimeEnvironment.getApplication(), "127.0.0.1:" + port, "videos", "ann", "pw", false);
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
					.putExtra("uri", "ftp://ann@127.0.0.1:" + port + "/videos/v.mp4");
			VideoPlayerActivity streamed = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
			// Streaming is the default: playback starts, and the fragment's tempFile stays null
			// because nothing was copied.
			assertTrue(play(streamed).isPlaying());
			assertNull(ReflectionHelpers.getField(streamed.getFragmentManager().getFragments().get(0), "tempFile"));

			// The menu item turns the setting on, and the next activity built from the same intent
			// is expected to copy the whole file first.
			shadowOf(streamed).clickMenuItem(R.id.menu_copy_whole_file_first);
			VideoPlayerActivity copied = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
			MediaPlayer player = play(copied);
			GalleryTest.await(() -> player.isPlaying());
			File copy = ReflectionHelpers.getField(copied.getFragmentManager().getFragments().get(0), "tempFile");
			// The copy must equal the served file byte for byte.
			assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));

			// Turned while the copy runs (bob gets 100 kB/s, so it takes 3 s) and ends while the turn has the
			// player detached: the copy is played all the same.
			BaseUser bob = new BaseUser();
			bob.setName("bob");
			bob.setPassword("pw");
			bob.setHomeDirectory(home.getPath());
			bob.setAuthorities(Collections.singletonList(new TransferRatePermission(100000, 0)));
			((DefaultFtpServer) server).getUserManager().save(bob);
			FtpServers.addServer(RuntimeEnvironment.getApplication(), "127.0.0.1:" + port, "videos", "bob", "pw", false);
			ActivityController<VideoPlayerActivity> turned = Robolectric.buildActivity(VideoPlayerActivity.class,
					new Intent(intent).putExtra("uri", "ftp://bob@127.0.0.1:" + port + "/videos/v.mp4")).setup();
			// The threads alive at this point are remembered, so that only the threads the player
			// starts afterwards are waited on.
			Set<Thread> before = Thread.getAllStackTraces().keySet();
			play(turned.get());
			RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
					getClass().getClassLoader(), new Class<?>[]{Application.ActivityLifecycleCallbacks.class}, (proxy, method, args) -> {
						// On destroy, every new thread whose class name starts with
						// VideoPlayerFragment's (its nested and anonymous classes) is joined for
						// up to 20 s. This makes the copy end while no activity holds the player.
						// Every callback returns null, since they are all void.
						if (method.getName().equals("onActivityDestroyed"))
							for (Thread t : Thread.getAllStackTraces().keySet())
								if (!before.contains(t) && t.getClass().getName().startsWith(VideoPlayerFragment.class.getName()))
									t.join(20000);
						return null;
					}));
			// recreate() destroys the activity and creates it again, as a configuration change
			// would, and fires the destroy callback above in between.
			turned.recreate();
			MediaPlayer turnedPlayer = play(turned.get());
			GalleryTest.await(() -> turnedPlayer.isPlaying());
		} finally {
			// The server is stopped even when an assertion fails, which frees the port.
			server.stop();
		}
	}

	/** Left while the player prepares: it stays paused in the background and plays on return. */
	@Test
	public void preparedWhileStoppedPlaysOnReturn() throws Exception {
		File video = File.createTempFile("video", ".mp4");
		// A thousand zero bytes are enough, because the shadow player takes its duration and delay
		// from the provider, not from the file.
		Files.write(video.toPath(), new byte[1000]);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class).putExtra("uri", Uri.fromFile(video).toString());
		ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
		MediaPlayer player = play(controller.get(), 1000);
		// Pausing and stopping before the 1000 ms prepare ends means that the prepare completes
		// while the activity is stopped.
		controller.pause().stop();
		// Advancing the main looper's clock by one second runs the delayed completion of the
		// prepare.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertFalse(player.isPlaying());
		controller.start().resume();
		// play() fires surfaceCreated again for the restarted activity and returns the current
		// player, which must now be playing.
		assertTrue(play(controller.get()).isPlaying());
	}

	/** A remote source that cannot be opened: the player's read fails at once. */
	@Test
	public void cachingSourceThatCannotBeOpenedFails() {
		// The proxy answers getSize with 300000 and throws IOException("gone") from every other
		// method, so any attempt to open or read the file fails.
		DocumentFile gone = (DocumentFile) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{DocumentFile.class}, (proxy, method, args) -> {
			if (method.getName().equals("getSize"))
				return 300000L;
			throw new IOException("gone");
		});
		CachingDataSource source = new CachingDataSource(RuntimeEnvironment.getApplication(), gone, 4096, null);
		// The first read at offset 0 must raise IOException.
		assertThrows(IOException.class, () -> source.readAt(0, new byte[100], 0, 100));
	}
}

package eu.brisario.eagleeye;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.graphics.*;
import android.media.*;
import android.os.*;
import android.view.*;

import org.apache.ftpserver.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.*;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;

import biz.pelterix.android.commons.storage.*;
import biz.pelterix.android.commons.video.*;
import eu.brisario.android.commons.ftp.*;

/** The video player on a remote video (a local one: GalleryTest.playsAVideo). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoTest {

	/** The host's part: the window makes the player's surface, and the platform's player knows the video (10 s). */
	static MediaPlayer play(VideoPlayerActivity player) {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		SurfaceView surface = player.findViewById(R.id.surfView);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		shadowOf(Looper.getMainLooper()).idle();
		return ReflectionHelpers.getField(player.getFragmentManager().getFragments().get(0), "mediaPlayer");
	}

	/** A video on an FTP server: streamed through the cache by default, copied whole first with the setting. */
	@Test
	public void remoteVideoStreamedOrCopiedFirst() throws Exception {
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		File home = Files.createTempDirectory("ftp").toFile();
		byte[] bytes = new byte[300000];
		new Random(1).nextBytes(bytes);
		new File(home, "videos").mkdirs();
		Files.write(new File(home, "videos/v.mp4").toPath(), bytes);
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		FtpServer server = FtpSourceTest.startFtp(home, port, "pw", "ann");
		try {
			FtpServers.addServer(RuntimeEnvironment.getApplication(), "127.0.0.1:" + port, "videos", "ann", "pw", false);
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
					.putExtra("uri", "ftp://ann@127.0.0.1:" + port + "/videos/v.mp4");
			VideoPlayerActivity streamed = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
			assertTrue(play(streamed).isPlaying());
			assertNull(ReflectionHelpers.getField(streamed.getFragmentManager().getFragments().get(0), "tempFile"));

			shadowOf(streamed).clickMenuItem(R.id.menu_copy_whole_file_first);
			VideoPlayerActivity copied = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
			MediaPlayer player = play(copied);
			GalleryTest.await(() -> player.isPlaying());
			File copy = ReflectionHelpers.getField(copied.getFragmentManager().getFragments().get(0), "tempFile");
			assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
		} finally {
			server.stop();
		}
	}
}

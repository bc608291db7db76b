/*
 * Exercises the image loader with a fresh singleton per test and a GameServer serving a PNG. The
 * tests load from assets, resources, local files and HTTP. They check the memory and disk caches,
 * retries with an error image, a placeholder shown before the result, and GifImageView's tie
 * between a Movie and its path. The helper shown() waits until the view's tag is cleared, which
 * these tests treat as the end of a load.
 */
package com.lorlabex.tools.imgloader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Movie;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorlabex.stubserver.GameServer;
import com.lorlabex.tools.Await;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.R;
import com.lorlabex.tools.imgloader.widget.GifImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class ImgLoaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Activity activity;
    private GameServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        KGTools.setCurrentActivity(activity);
        // a fresh loader, so that its disk cache lives in this test's cache folder
        Field instance = ImgLoader.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        // Clears the static instance field by reflection, so the next call creates a new loader.
        instance.set(null, null);
        File root = tmp.newFolder("server");
        savePng(new File(root, "pic.png"));
        server = new GameServer(root);
        base = server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void savePng(File file) throws Exception {
        // Re-encodes a bundled drawable as PNG to serve or read as a file.
        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.kg_tools__loading);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private ImageView view() {
        ImageView view = new ImageView(activity);
        // The 64x64 layout size is the target size; the resource and error images come out 64 px
        // wide.
        view.setLayoutParams(new ViewGroup.LayoutParams(64, 64));
        return view;
    }

    private Bitmap shown(ImageView view) {
        Await.until(() -> view.getTag() == null);
        // A missing drawable gives null; otherwise the drawable is expected to be a
        // BitmapDrawable.
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void loadsFromAssetResourceAndFile() throws Exception {
        ImageView asset = view();
        // The fully qualified name picks the loader class in com.lorlabex.tools, not the ImgLoader
        // in this test's own package.
        com.lorlabex.tools.ImgLoader.loadAsset("webkit/android-weberror.png", asset);
        assertEquals(50, shown(asset).getWidth());

        ImageView res = view();
        com.lorlabex.tools.ImgLoader.load(R.drawable.kg_tools__loading, res);
        assertEquals(64, shown(res).getWidth());

        File file = tmp.newFile("local.png");
        savePng(file);
        ImageView local = view();
        ImgLoader.load("file://" + file.getPath()).into(local);
        assertNotNull(shown(local));
    }

    @Test
    public void downloadsOnceThenServesFromMemoryAndDisk() {
        String url = base + "/pic.png";
        ImageView first = view();
        ImgLoader.load(url).into(first);
        Bitmap bitmap = shown(first);
        assertNotNull(bitmap);
        // After the download, the bitmap is on disk under the key Request derives from the URL.
        assertNotNull(ImgLoader.getCache().findFileFromDisk(new Request(url).sourceKey()));

        ImageView second = view();
        ImgLoader.load(url).into(second);
        // The second load is served the same bitmap object from memory.
        assertSame(bitmap, shown(second));

        ImgLoader.getCache().clearAllMemoryCache();
        ImageView third = view();
        ImgLoader.load(url).into(third);
        assertNotNull(shown(third));
        assertEquals(1, server.getRequests().size());
    }

    @Test
    public void failedDownloadIsRetriedThenShowsTheErrorImage() {
        ImageView view = view();
        // retryCount(1) gives 2 requests in all; after that the error image, 64 px wide, is shown.
        ImgLoader.load(base + "/missing.png").retryCount(1).error(R.drawable.kg_tools__loading).into(view);
        assertEquals(64, shown(view).getWidth());
        assertEquals(2, server.getRequests().size());
    }

    @Test
    public void downloadThatThrowsEndsWithTheErrorImage() {
        // a mistyped port: the connection throws an IllegalArgumentException, not an IOException
        String url = "http://127.0.0.1:70000/pic.png";
        ImageView first = view();
        ImgLoader.load(url).error(R.drawable.kg_tools__loading).into(first);
        assertEquals(64, shown(first).getWidth());
        ImageView later = view();
        // A second load of the same failing URL also ends with the error image, so the first
        // failure leaves nothing stuck for that URL.
        ImgLoader.load(url).error(R.drawable.kg_tools__loading).into(later);
        assertEquals(64, shown(later).getWidth());
    }

    @Test
    public void drawableRequestShowsItsPlaceholderWhileDownloading() {
        List<Drawable> shown = new ArrayList<>();
        // Records each drawable set on the view, in order.
        ImageView view = new ImageView(activity) {
            @Override
            public void setImageDrawable(Drawable drawable) {
                shown.add(drawable);
                super.setImageDrawable(drawable);
            }
        };
        view.setLayoutParams(new ViewGroup.LayoutParams(64, 64));
        ImgLoader.load(base + "/pic.png").asDrawable().placeholder(R.drawable.kg_tools__loading).into(view);
        Await.until(() -> view.getTag() == null);
        // Two drawables are set: first the placeholder, then the downloaded image.
        assertEquals(2, shown.size());
        assertNotNull(shown.get(0));
        assertNotNull(shown.get(1));
    }

    @Test
    public void gifViewKeepsItsMovieOnlyForItsOwnPath() throws Exception {
        // Movie's constructor taking a long is not public. Calling it by reflection gives two
        // distinct Movies without decoding any GIF.
        Constructor<Movie> constructor = Movie.class.getDeclaredConstructor(long.class);
        constructor.setAccessible(true);
        Movie first = constructor.newInstance(1L);
        Movie second = constructor.newInstance(2L);
        GifImageView view = new GifImageView(activity);

        // The view keeps a Movie tied to its path, and hands it back only when asked for that same
        // path.
        view.setGifResource(first, "file:///first.gif", null, 64, 64);
        assertSame(first, view.getMovieIfFromSrcPath("file:///first.gif"));
        assertNull(view.getMovieIfFromSrcPath("file:///second.gif"));

        // Setting a new resource replaces the tie, so the first path no longer returns anything.
        view.setGifResource(second, "file:///second.gif", null, 64, 64);
        assertSame(second, view.getMovieIfFromSrcPath("file:///second.gif"));
        assertNull(view.getMovieIfFromSrcPath("file:///first.gif"));
    }
}

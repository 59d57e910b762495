package apps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.bumptech.glide.request.Request;
import com.torvevik.cm.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: the gallery of the app's folder, opened from the browser's videos button. */
public class GalleryTest extends AppTest {
    private File video, picture;
    private Activity gallery;
    private GridView grid;

    @Before
    public void setUp() throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), app.folder);
        // mkdirs returns false if the folder already exists, so the setup fails when a folder is
        // left over.
        assertTrue(folder.mkdirs());
        video = write(new File(folder, "clip.mp4"));
        picture = write(new File(folder, "poster.png"));

        Activity browser = Robolectric.buildActivity(app.web, new Intent().putExtra("URL", "http://127.0.0.1/")).setup().get();
        browser.findViewById(R.id.btVideos).performClick();
        // Takes the intent the click started and checks it targets the gallery class before
        // launching the gallery with it.
        Intent opened = shadowOf(browser).getNextStartedActivity();
        assertEquals(app.medias.getName(), opened.getComponent().getClassName());
        gallery = Robolectric.buildActivity(app.medias, opened).setup().get();
        grid = (GridView) gallery.findViewById(R.id.grid_view);
    }

    private static File write(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        return file;
    }

    private int position(File file) {
        ListAdapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).equals("file://" + file.getAbsolutePath())) {
                return i;
            }
        }
        throw new AssertionError("no tile for " + file);
    }

    private View tile(File file) {
        return grid.getAdapter().getView(position(file), null, grid);
    }

    @Test
    public void tapOpensTheFileWithItsType() {
        assertEquals(2, grid.getAdapter().getCount());
        tile(video).findViewById(R.id.imgm).performClick();
        Intent view = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(video), view.getData());
        assertEquals("video/mp4", view.getType());

        tile(picture).findViewById(R.id.imgm).performClick();
        view = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Uri.fromFile(picture), view.getData());
        assertEquals("image/*", view.getType());
    }

    @Test
    public void longPressAndShareButtonOfferTheFileItself() {
        assertTrue(tile(video).findViewById(R.id.imgm).performLongClick());
        // The started intent carries the share intent in EXTRA_INTENT, so it is unwrapped before
        // checking. A long press sends one Uri in a list, plus data and type.
        Intent offered = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, offered.getAction());
        assertEquals(Arrays.asList(Uri.fromFile(video)), offered.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        assertEquals(Uri.fromFile(video), offered.getData());
        assertEquals("video/mp4", offered.getType());

        assertTrue(tile(picture).findViewById(R.id.imgm).performLongClick());
        offered = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(picture), offered.getData());
        assertEquals("image/*", offered.getType());

        tile(video).findViewById(R.id.btShare).performClick();
        // The share button uses ACTION_SEND with a single stream, not a list.
        Intent sent = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(Uri.fromFile(video), sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void reusedTileDropsTheVideoLoadOfItsLastFile() {
        View reused = tile(video);
        // imgm's tag holds the Glide request loading its file. Binding the view to another
        // position must cancel that request.
        Request load = (Request) reused.findViewById(R.id.imgm).getTag();
        assertFalse(load.isCancelled());
        grid.getAdapter().getView(position(picture), reused, grid);
        assertTrue(load.isCancelled());
    }

    @Test
    public void deleteAsksAndDeletesTheFileOnYesOnly() {
        tile(video).findViewById(R.id.btDelete).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure?", shadowOf(ask).getMessage().toString());
        // No must keep both the file and its tile.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(video.exists());
        assertEquals(2, grid.getAdapter().getCount());

        tile(video).findViewById(R.id.btDelete).performClick();
        // Yes must delete the file and leave only the picture, at position 0.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(video.exists());
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("file://" + picture.getAbsolutePath(), grid.getAdapter().getItem(0));
    }
}

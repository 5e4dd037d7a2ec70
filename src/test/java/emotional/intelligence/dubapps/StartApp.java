package emotional.intelligence.dubapps;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import stub.FeedServer;

/**
 * The app's start: runs the manifest's MAIN/LAUNCHER activity under Robolectric, with the stub feed
 * server standing in for the feed host, prints the text the screen shows and saves a picture of it
 * to target/screen.png. Run with {@code mvn -q test -Dtest=StartApp}.
 *
 * <p>{@code -Dsteps="tap:Podcast 2;long:Podcast 2, episode 1>Play;menu:Refresh"} then acts as a
 * user would, one step at a time, printing the screen after each: tap what shows a text,
 * long-press a row and pick an entry of its menu, pick an entry of the options menu, go back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String launcher = findLauncher(new File("src/main/AndroidManifest.xml"));
        // Without a launcher activity the test returns and passes, starting nothing.
        if (launcher == null) {
            System.out.println("The manifest has no MAIN/LAUNCHER activity yet: there is nothing to start.");
            return;
        }
        FeedServer server = FeedServer.start(new File("stubs/feeds"));
        try {
            AppHost host = new AppHost(RuntimeEnvironment.getApplication());
            host.launch(Class.forName(launcher).asSubclass(Activity.class));
            show(host);
            String steps = System.getProperty("steps", "");
            // An unset or empty steps property runs no steps; steps are split on ';', so a step's
            // text cannot hold one.
            for (String step : steps.isEmpty() ? new String[0] : steps.split(";")) {
                System.out.println("-- " + step);
                // Everything after the first colon; "back" has none, so arg is the whole step and
                // goes unused.
                String arg = step.substring(step.indexOf(':') + 1);
                if (step.startsWith("tap:")) {
                    host.tap(arg);
                } else if (step.startsWith("long:")) {
                    // Splits at the first '>', so a row text must not contain one; the entry may.
                    host.longPress(arg.substring(0, arg.indexOf('>')), arg.substring(arg.indexOf('>') + 1));
                } else if (step.startsWith("menu:")) {
                    host.menu(arg);
                } else if (step.equals("back")) {
                    host.back();
                }
                show(host);
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Shared across calls so that only a toast newer than the last one printed is shown.
     */
    private static int toastsShown;

    static void show(AppHost host) throws Exception {
        System.out.println("== " + host.current.getClass().getSimpleName() + " ==");
        for (String text : host.screenText()) {
            System.out.println(text);
        }
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            System.out.println("(toast) " + ShadowToast.getTextOfLatestToast());
        }
        View root = host.current.getWindow().getDecorView();
        // Bitmap.createBitmap throws on a zero width or height, as before layout, so each side is
        // at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Overwritten on every call, so the file holds the last screen shown.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static String findLauncher(File manifest) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(manifest).getDocumentElement();
        String pkg = root.getAttribute("package");
        NodeList activities = root.getElementsByTagName("activity");
        for (int i = 0; i < activities.getLength(); i++) {
            Element activity = (Element) activities.item(i);
            NodeList categories = activity.getElementsByTagName("category");
            for (int j = 0; j < categories.getLength(); j++) {
                // The factory is not namespace-aware, so attributes are read by the literal
                // prefixed name android:name.
                if ("android.intent.category.LAUNCHER".equals(((Element) categories.item(j)).getAttribute("android:name"))) {
                    String name = activity.getAttribute("android:name");
                    // A name starting with '.' is relative to the manifest's package.
                    return name.startsWith(".") ? pkg + name : name;
                }
            }
        }
        return null;
    }
}

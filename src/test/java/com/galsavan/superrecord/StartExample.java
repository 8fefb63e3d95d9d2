/*
 * Launches the app through its splash screen under Robolectric with native graphics, then prints
 * and saves the screen it lands on. When the splash shows its agreement dialog, the dialog's text
 * is printed and its top button is clicked. The main looper is then advanced so the splash can
 * start its next activity. That intent is replayed into a freshly built MainActivity, which must
 * come after Host.bindServices(). Finally the decor view is walked for visible text and drawn into
 * a bitmap.
 */
package com.galsavan.superrecord;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galsavan.superrecord.activity.MainActivity;
import com.galsavan.superrecord.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a launcher would (README: the start command) and does only the host's part:
 * builds SplashActivity, taps 我同意 on a first launch, lets the looper run, hands the services their
 * binders. Prints the screen it reaches and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Null on a launch that is not the first, because no dialog was shown; the guard lets the
        // same run cover both cases.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("First launch: " + texts(dialog.getWindow().getDecorView(), new StringBuilder()));
            dialog.findViewById(R.id.top_btn).performClick();
        }
        // Moves the paused main looper three seconds ahead, so messages the splash posted with a
        // delay run now rather than never.
        shadowOf(splash.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The intent the splash started is passed on unchanged below, so MainActivity is built
        // with whatever extras the splash put in it.
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Placed before MainActivity's setup(), so anything the activity binds while being created
        // can connect.
        Host.bindServices();
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // One more second lets posted layout and page work settle before the pager and tabs are
        // read.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ViewPager pager = main.findViewById(R.id.vp_viePager);
        View root = main.getWindow().getDecorView();
        RadioGroup tabs = main.findViewById(R.id.rg_bottom);
        // The tab label is read from whichever radio button is checked in the bottom group, next
        // to the pager's page index.
        System.out.println("Activity: " + main.getClass().getSimpleName() + ", tab " + pager.getCurrentItem()
                + " (" + ((TextView) main.findViewById(tabs.getCheckedRadioButtonId())).getText() + ")");
        System.out.println("Visible texts: " + texts(root, new StringBuilder()));
        // Sized to the laid-out decor view; with GraphicsMode NATIVE the draw call below produces
        // real pixels rather than a blank image.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the test's working directory; FileOutputStream throws FileNotFoundException
        // if the target directory does not exist.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }

    /**
     * Appends the text of every non-empty TextView (buttons included) as "[text] ", in depth-first
     * child order. A subtree is skipped whole when its root is not shown or has no on-screen area.
     * The builder passed in is returned so the call can sit inside a string concatenation.
     */
    private static StringBuilder texts(View v, StringBuilder out) {
        // isShown fails if this view or any ancestor is not VISIBLE. getGlobalVisibleRect fails
        // when the view is clipped entirely out of its parents, so off-screen content adds
        // nothing.
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append('[').append(((TextView) v).getText()).append("] ");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }
}

/*
 * Checks that ScreenGetText, opened with returnTextResult, finishes with RESULT_OK and returns the
 * edited text trimmed of surrounding spaces together with the unchanged textContext extra.
 */
package pantallas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The plain Application class keeps the app's own startup out of this screen-only test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ScreenGetTextTest {

    /** Customer notes / repairs: started for a result, the edited text and its context come back. */
    @Test
    public void editedTextComesBackToTheCaller() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScreenGetText.class)
                .putExtra("title", "Notas del cliente").putExtra("defaultValue", "old")
                .putExtra("returnTextResult", true).putExtra("textContext", "line-1");
        // The field starts from defaultValue "old" and is overwritten before OK.
        ScreenGetText screen = Robolectric.buildActivity(ScreenGetText.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.textNewText)).setText("  Sin gluten  ");
        screen.findViewById(R.id.buttonOk).performClick();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // "  Sin gluten  " comes back as "Sin gluten": leading and trailing spaces are dropped.
        assertEquals("Sin gluten", shadowOf(screen).getResultIntent().getStringExtra("text"));
        // textContext is echoed untouched, so the caller can tell which line the text belongs to.
        assertEquals("line-1", shadowOf(screen).getResultIntent().getStringExtra("textContext"));
    }
}

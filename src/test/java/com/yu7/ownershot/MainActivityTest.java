package com.yu7.ownershot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    @Test
    public void startShowsTheFormWithDefaultsAndFadesTheSplash() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Color.parseColor("#F4F5F7"), a.getWindow().getStatusBarColor());
        assertEquals("21:35", ((EditText) a.findViewById(R.id.etTime)).getText().toString());
        View splash = a.findViewById(R.id.splash);
        assertEquals(View.VISIBLE, splash.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals(View.GONE, splash.getVisibility());
    }
}

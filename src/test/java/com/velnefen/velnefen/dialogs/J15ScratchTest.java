package com.velnefen.velnefen.dialogs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class J15ScratchTest {
    @Test
    public void probe() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.velnefen.velnefen", MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("FRAGS " + activity.getSupportFragmentManager().getFragments());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_more_about));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("FRAGS " + activity.getSupportFragmentManager().getFragments());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_more_statistics));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_more_purchase));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("FRAGS " + activity.getSupportFragmentManager().getFragments());
    }
}

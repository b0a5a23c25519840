package ru.galdefen.sms;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start in its host (see README): Robolectric creates MainActivity as Android would, and its screen is printed. */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test public void start() throws Exception {
    System.out.println(MainActivityTest.screen(Robolectric.buildActivity(MainActivity.class).setup().get()));
  }
}

package se.velvalio.player

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Test
    fun playOpensPlayerWithNormalizedAddressAndSavesText() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val field = home.findViewById<EditText>(R.id.url)
        home.findViewById<Button>(R.id.play).performClick()
        assertNull(shadowOf(home).nextStartedActivity)
        field.setText("example.com/live.m3u8")
        home.findViewById<Button>(R.id.play).performClick()
        val started: Intent = shadowOf(home).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, started.component?.className)
        assertEquals("https://example.com/live.m3u8", started.dataString)
        assertEquals("example.com/live.m3u8",
            home.getSharedPreferences("prefs", 0).getString("last_url", null))
    }
}

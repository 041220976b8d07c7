package pellevan.saykit

import android.view.LayoutInflater
import android.widget.TextView
import androidx.activity.ComponentActivity
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun consentLayoutInflatesWithTheIdsOfRJava() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val view = LayoutInflater.from(activity).inflate(R.layout.sk_consent_unity, null)
        listOf(
            R.id.sk_consent_unity_title, R.id.sk_consent_unity_description, R.id.sk_consent_unity_button_accept,
            R.id.sk_consent_unity_button_ok, R.id.sk_consent_unity_privacy,
        ).forEach { assertNotNull(view.findViewById<TextView>(it)) }
        assertNotNull(view.findViewById(R.id.sk_consent_unity_icon_accept))
        assertNotNull(activity.resources.getDimensionPixelSize(R.dimen.sk_consent_unity_width_max))
    }
}

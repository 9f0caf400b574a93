package se.velvalio.player

import android.content.res.Resources
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowResources
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * A TV has no touch screen, so it does not start in touch mode (config_defaultInTouchMode is false
 * on TVs). Robolectric's framework resources are a phone's, whose views refuse the focus that an
 * activity asks for in onCreate.
 */
@Implements(Resources::class)
class TvResources : ShadowResources() {
    @RealObject private lateinit var real: Resources

    @Implementation
    fun getBoolean(id: Int): Boolean =
        if (id == com.android.internal.R.bool.config_defaultInTouchMode) false
        else reflector(Direct::class.java, real).getBoolean(id)

    @ForType(Resources::class)
    interface Direct {
        @org.robolectric.util.reflector.Direct
        fun getBoolean(id: Int): Boolean
    }
}

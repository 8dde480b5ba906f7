/*
 * Stand-ins (Robolectric shadows) for the parts of React Native and AppCompat that need native
 * engines or the R classes that only the Android Gradle build generates. Each replaces one call:
 *  - SoLoader.init: there is no APK to load native libraries from;
 *  - Arguments.createMap: the real map is a WritableNativeMap built through JNI; React Native's
 *    own JavaOnlyMap does the same job in Java;
 *  - ReactActivityDelegate.onNewIntent: the delegate hands the intent to the JS app on native engines;
 *  - AppCompatDrawableManager.preload: it reads AppCompat's generated R.
 * Listed in src/test/resources/robolectric.properties.
 */
package com.galbera.app.stubs

import android.content.Context
import android.content.Intent
import androidx.appcompat.widget.AppCompatDrawableManager
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableMap
import com.facebook.soloader.ExternalSoMapping
import com.facebook.soloader.SoLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(SoLoader::class)
class SombraDoSoLoader {
    companion object {
        @JvmStatic @Implementation
        fun init(context: Context, mapping: ExternalSoMapping) {}
    }
}

@Implements(Arguments::class)
class SombraDeArguments {
    companion object {
        @JvmStatic @Implementation
        fun createMap(): WritableMap = JavaOnlyMap()
    }
}

@Implements(ReactActivityDelegate::class)
class SombraDoDelegate {
    /** false: the JS app is not running, so the activity handles the intent itself. */
    @Implementation
    fun onNewIntent(intent: Intent?): Boolean = false
}

@Implements(AppCompatDrawableManager::class)
class SombraDoDrawableManager {
    companion object {
        @JvmStatic @Implementation
        fun preload() {}
    }
}

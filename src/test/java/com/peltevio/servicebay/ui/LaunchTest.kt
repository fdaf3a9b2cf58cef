package com.peltevio.servicebay.ui

import android.content.ComponentName
import android.content.Intent
import com.peltevio.servicebay.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launcherWithNothingConfiguredOpensServerSetup() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).create().get()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(ServerSetupActivity::class.java.name, next.component!!.className)
        assertTrue(main.isFinishing)

        val setup = Robolectric.buildActivity(ServerSetupActivity::class.java, next).setup().get()
        assertTrue(setup.findViewById<android.view.View>(R.id.etCenterCode).isShown)
        assertTrue(setup.findViewById<android.view.View>(R.id.btnConnect).isShown)
    }
}

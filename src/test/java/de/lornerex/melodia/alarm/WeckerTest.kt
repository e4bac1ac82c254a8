/*
 * Drives an alarm from storage to sound under Robolectric. Each test logs in against a shared
 * StandInServer, stores a Wecker, and then does the system's part by hand: it sends the scheduled
 * PendingIntent, reads the started-service intent off the shadow application, and feeds start and
 * stop intents to a WeckerService built by Robolectric. The tests poll and check
 * WeckerService.ringing, which holds the ringing alarm paired with its track name without
 * extension, and is null once stopped.
 */
package de.lornerex.melodia.alarm

import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import de.lornerex.melodia.TestServer
import de.lornerex.melodia.idleUntil
import de.lornerex.melodia.data.appContext
import de.lornerex.melodia.stub.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** An alarm set through WeckerStore/WeckerScheduler fires WeckerReceiver, whose WeckerService rings until "stop". */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WeckerTest {
    companion object {
        /**
         * Lazy in the companion, so one server serves every test of the class and starts on first
         * use.
         */
        val server: StandInServer by lazy { TestServer.start() }
        const val EMAIL = "demo@melodia.test"
    }

    private lateinit var app: Application

    /**
     * The server is pointed at before logging in, so the login reaches it; WeckerStore is
     * initialized after the login.
     */
    @Before
    fun logInAndLoadAlarms() {
        app = RuntimeEnvironment.getApplication()
        appContext = app
        TestServer.point(server)
        TestServer.logIn(server, EMAIL)
        WeckerStore.init(app)
    }

    @Test
    fun scheduledAlarmRingsItsTrackAndStops() {
        val w = Wecker(WeckerStore.newId(), hour = 6, minute = 45, track = "Nova - Morgenlicht.wav", label = "Arbeit", fadeSec = 2)
        WeckerStore.put(w)

        // The time comes: AlarmManager sends the scheduled broadcast, the receiver starts the service.
        val alarm = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).peekNextScheduledAlarm()!!
        // put has already scheduled the alarm, and its trigger time must equal the one
        // WeckerScheduler.next computes for 6:45.
        assertEquals(WeckerScheduler.next(w), alarm.triggerAtMs)
        alarm.operation!!.send()
        // Delivers the broadcast to WeckerReceiver; the shadow application records the service
        // start rather than running it.
        shadowOf(Looper.getMainLooper()).idle()
        val start = shadowOf(app).nextStartedService
        assertEquals("start", start.action)
        assertEquals(w.id, start.getIntExtra("id", -1))

        val service = Robolectric.buildService(WeckerService::class.java, start).create().startCommand(0, 1)
        // ringing is set asynchronously, so the looper is stepped in 50 ms slices, at most 200 of
        // them.
        idleUntil(200, 50) { WeckerService.ringing.value != null }
        assertEquals(w to "Nova - Morgenlicht", WeckerService.ringing.value)

        // The stop arrives with a new start id; it clears ringing at once, and the service then
        // stops itself.
        service.withIntent(Intent(app, WeckerService::class.java).setAction("stop")).startCommand(0, 2)
        assertNull(WeckerService.ringing.value)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun aSecondAlarmReplacesOneStillChoosingItsTrack() {
        val first = Wecker(WeckerStore.newId(), hour = 6, minute = 0)
        WeckerStore.put(first)
        val second = Wecker(WeckerStore.newId(), hour = 6, minute = 5, track = "Nova - Morgenlicht.wav")
        WeckerStore.put(second)
        fun start(w: Wecker) = Intent(app, WeckerService::class.java).setAction("start").putExtra("id", w.id)

        // The first alarm has no track: it asks the server for a favourite while the second one starts.
        val service = Robolectric.buildService(WeckerService::class.java, start(first)).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        service.withIntent(start(second)).startCommand(0, 2)
        // Forty 50 ms looper steps, each with a real sleep, give the first alarm's server lookup
        // time to finish; ringing must still show the second alarm afterwards.
        repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20) }
        assertEquals(second to "Nova - Morgenlicht", WeckerService.ringing.value)

        service.withIntent(Intent(app, WeckerService::class.java).setAction("stop")).startCommand(0, 3)
        assertNull(WeckerService.ringing.value)
    }
}

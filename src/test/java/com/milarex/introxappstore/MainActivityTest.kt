/*
 * Drives the app's launcher activity end to end under Robolectric. A local HTTP server serves a
 * seeded random APK in two parts, and a shadow install session captures what the activity writes
 * and commits. The tests read the Compose semantics trees of the activity window and of any open
 * dialog to check texts, enabled state and started activities. The server holds back the rest of
 * the APK on a latch, so a test can see the 40% state and rotate mid-download before releasing it.
 * The APK URL is passed as a system property, and the shadow's static buffer and receiver are
 * reset before every test.
 */
package com.milarex.introxappstore

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.children
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPackageInstaller

/** The installer's part of a session, which Robolectric's ShadowSession skips: it keeps the written bytes and the status receiver. */
@Implements(PackageInstaller.Session::class)
class InstallerSession : ShadowPackageInstaller.ShadowSession() {
    /**
     * These are static so the test can reach the bytes written and the receiver committed. They
     * are shared across tests, which is why setUp resets them.
     */
    companion object {
        val written = ByteArrayOutputStream()
        var statusReceiver: IntentSender? = null
    }

    @Implementation
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream = written

    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        Companion.statusReceiver = statusReceiver
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [InstallerSession::class])
class MainActivityTest {
    private val introx = "com.milarex.introx"
    private val context = RuntimeEnvironment.getApplication()
    private val packageManager = shadowOf(context.packageManager)
    /**
     * The fixed seed gives the same 50,000 bytes in every run.
     */
    private val apk = Random(7).nextBytes(50_000)
    private val secondPart = CountDownLatch(1)
    /**
     * Port 0 lets the system pick a free port, which is read back from server.address.port when
     * the URL is built.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/introx.apk") { exchange ->
            exchange.sendResponseHeaders(200, apk.size.toLong())
            exchange.responseBody.use {
                it.write(apk, 0, 20_000)
                it.flush()
                // Keeps the connection open until the test counts down, or for at most ten
                // seconds; tearDown also counts down, so a waiting handler is released.
                secondPart.await(10, TimeUnit.SECONDS)
                it.write(apk, 20_000, apk.size - 20_000)
            }
        }
        start()
    }
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun setUp() {
        InstallerSession.written.reset()
        InstallerSession.statusReceiver = null
        packageManager.setCanRequestPackageInstalls(true)
        System.setProperty("introx.apk.url", "http://127.0.0.1:${server.address.port}/introx.apk")
    }

    @After
    fun tearDown() {
        secondPart.countDown()
        server.stop(0)
        System.clearProperty("introx.apk.url")
    }

    private fun start() {
        // as the launcher does: the manifest's MAIN/LAUNCHER activity
        controller = Robolectric.buildActivity(MainActivity::class.java, context.packageManager.getLaunchIntentForPackage(context.packageName)).setup()
        idle()
    }

    /**
     * Runs main-looper work due within the next 100 ms of fake time, so posted UI updates settle
     * before the assertions.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * Flattens the view hierarchy depth first, so Compose roots nested inside the decor view can
     * be found.
     */
    private fun views(view: View): List<View> = listOf(view) + (view as? ViewGroup)?.children.orEmpty().flatMap { views(it) }

    private fun tree(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { tree(it) }

    private fun nodes(): List<SemanticsNode> {
        // A dialog has its own window, so the latest dialog is searched too; once dismissed it is
        // dropped, and its texts disappear from the results.
        val windows = listOfNotNull(controller.get().window.decorView, ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView)
        return windows.flatMap { views(it) }.filterIsInstance<ViewRootForTest>().flatMap { tree(it.semanticsOwner.rootSemanticsNode) }
    }

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    private fun texts() = nodes().flatMap { it.texts() }

    /**
     * first throws NoSuchElementException when no node carries the text, which fails the test.
     */
    private fun node(text: String) = nodes().first { text in it.texts() }

    private fun click(text: String) {
        // Calls the node's click action directly instead of sending a touch event; if the node has
        // no action, the !! throws.
        node(text).config[SemanticsActions.OnClick].action!!()
        idle()
    }

    /**
     * Compose marks a disabled control with the Disabled property, so its absence means the
     * control is enabled.
     */
    private fun enabled(text: String) = node(text).config.getOrNull(SemanticsProperties.Disabled) == null

    private fun waitFor(condition: () -> Boolean) {
        // Polls up to 1000 times with 5 ms sleeps, about five seconds of real time, so the
        // background download can advance between looper idles.
        repeat(1000) {
            if (condition()) return
            Thread.sleep(5)
            idle()
        }
        throw AssertionError("timed out at ${texts()}")
    }

    private fun installIntrox() {
        // Registers the package with a MAIN/LAUNCHER activity so that a launch intent for it
        // resolves.
        packageManager.installPackage(PackageInfo().apply { packageName = introx })
        val launcher = ComponentName(introx, "$introx.MainActivity")
        packageManager.addActivityIfNotPresent(launcher)
        packageManager.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    private fun sendStatus(status: Int, extras: Intent.() -> Unit = {}) {
        // Fires the stored receiver as the platform installer would; this throws if nothing has
        // been committed yet.
        InstallerSession.statusReceiver!!.sendIntent(context, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extras), null, null)
        idle()
    }

    private fun downloadAndCommit() {
        start()
        click("Install Introx")
        // The first 20,000 of 50,000 bytes give 40.0%, and the server holds back the rest until
        // secondPart is released.
        waitFor { "Downloading Introx... 40.0%" in texts() }
        assertEquals(0.4f, nodes().firstNotNullOf { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) }.current)
        // Rotating before the rest arrives checks that the download survives a configuration
        // change.
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        secondPart.countDown()
        // A receiver is set only once the whole APK has been written and the session committed.
        waitFor { InstallerSession.statusReceiver != null }
        // The button stays disabled after the commit while no status has arrived yet.
        assertFalse(enabled("Install Introx"))
    }

    @Test
    fun startShowsTheReadyLoaderScreen() {
        start()
        assertTrue("Introx App Store - Ready" in texts())
        assertTrue(enabled("Install Introx"))
    }

    @Test
    fun withoutInstallPermissionTheActionAsksForIt() {
        packageManager.setCanRequestPackageInstalls(false)
        start()
        click("Install Introx")
        click("Open settings")
        val settings = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.milarex.introxappstore", settings.dataString)
        // Open settings closes the dialog as well as starting the settings screen.
        assertFalse("Open settings" in texts())

        click("Install Introx")
        click("Cancel")
        assertFalse("Cancel" in texts())
        assertNull(shadowOf(controller.get()).nextStartedActivity)
    }

    @Test
    fun installedIntroxIsOpenedAndResumeRechecksIt() {
        start()
        // Installing while paused and checking after resume shows that the installed state is read
        // again on resume, not only at start.
        controller.pause()
        installIntrox()
        controller.resume()
        idle()
        assertTrue("Introx is already installed and ready to use." in texts())
        click("Open Introx")
        assertEquals(introx, shadowOf(controller.get()).nextStartedActivity.component?.packageName)

        controller.pause()
        packageManager.deletePackage(introx)
        controller.resume()
        idle()
        assertTrue("Introx App Store - Ready" in texts())
        assertTrue(enabled("Install Introx"))
    }

    @Test
    fun downloadedApkIsInstalled() {
        downloadAndCommit()
        // An exact match shows that both parts arrived in order across the rotation.
        assertArrayEquals(apk, InstallerSession.written.toByteArray())
        installIntrox()
        sendStatus(PackageInstaller.STATUS_SUCCESS)
        assertTrue("Introx is already installed and ready to use." in texts())
        assertTrue(enabled("Open Introx"))
    }

    @Test
    fun installerAsksTheUserThenFails() {
        downloadAndCommit()
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // A pending user action carries the system's confirmation intent, and the activity must
        // start it.
        sendStatus(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        assertEquals(confirm.action, shadowOf(controller.get()).nextStartedActivity.action)

        // The failure message appears in the status text, and the install action is enabled again.
        sendStatus(PackageInstaller.STATUS_FAILURE) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_INVALID_APK") }
        assertTrue("Install failed: INSTALL_FAILED_INVALID_APK" in texts())
        assertTrue(enabled("Install Introx"))
    }

    @Test
    fun serverErrorEndsTheDownload() {
        // This replaces setUp's URL with a path the server has no context for, so the server
        // answers 404.
        System.setProperty("introx.apk.url", "http://127.0.0.1:${server.address.port}/missing.apk")
        start()
        click("Install Introx")
        waitFor { "Error: Server returned 404" in texts() }
        assertTrue(enabled("Install Introx"))
    }
}

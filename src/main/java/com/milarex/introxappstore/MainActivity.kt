/*
 * Downloads one APK over HTTP into the cache directory and installs it through a PackageInstaller
 * session, exposing progress and status to a Compose screen through observable fields. A tap goes
 * to handleMainAction, which either launches the installed target, asks for the unknown-sources
 * permission, or starts a coroutine that runs downloadApk and then installApk in order. The final
 * install result arrives later as a broadcast to installReceiver, which passes it to the
 * installCallback that installApk set, resuming the suspended install through a
 * CompletableDeferred. The receiver is registered in onCreate, before any session can be
 * committed, and the installed state is read again on every resume.
 */
package com.milarex.introxappstore

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import com.milarex.introxappstore.ui.theme.IntroxappstoreTheme
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    companion object {
        private const val APK_URL = "https://downloads.example/app.apk"
        private const val TARGET_PACKAGE = "com.milarex.introx"
        /**
         * The same string builds the receiver's filter and the PendingIntent's intent, so both
         * always match.
         */
        private const val ACTION_INSTALL_STATUS = "com.milarex.introxappstore.INSTALL_STATUS"
    }

    /**
     * Set by installApk for one session and cleared after a final status, so a status broadcast
     * that arrives with no install running is ignored.
     */
    private var installCallback: ((Boolean, String) -> Unit)? = null

    /**
     * Fraction from 0 to 1; it stays 0 during a download whose server sends no content length.
     */
    var downloadProgress by mutableFloatStateOf(0f)
    var statusMessage by mutableStateOf("Introx App Store - Ready")
    /**
     * The Compose screen reads these, but only this class writes them.
     */
    var isLoading by mutableStateOf(false)
        private set
    var isAppInstalled by mutableStateOf(false)
        private set
    var showPermDialog by mutableStateOf(false)

    private val installReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing status extra counts as STATUS_FAILURE, so an incomplete broadcast ends the
            // wait as a failure instead of leaving it suspended.
            val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
            val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)

            when (status) {
                PackageInstaller.STATUS_SUCCESS -> {
                    installCallback?.invoke(true, "Installation successful! ✅")
                    installCallback = null
                }
                // The system wants the user to confirm, and the session is not finished yet, so
                // the callback stays set for the later final broadcast.
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    val confirmIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        intent.getParcelableExtra(Intent.EXTRA_INTENT)
                    }
                    confirmIntent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    confirmIntent?.let { startActivity(it) }
                }
                else -> {
                    installCallback?.invoke(false, "Install failed: $msg")
                    installCallback = null
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Registered before any session exists so every committed session has a listener;
        // NOT_EXPORTED limits it to broadcasts sent as this app, which includes the installer
        // firing this app's own PendingIntent.
        ContextCompat.registerReceiver(
            this,
            installReceiver,
            IntentFilter(ACTION_INSTALL_STATUS),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        checkInstallationStatus()
        setContent {
            IntroxappstoreTheme {
                if (showPermDialog) {
                    PermissionDialog(
                        onDismiss = { showPermDialog = false },
                        onSettings = {
                            showPermDialog = false
                            openInstallSettings()
                        }
                    )
                }
                LoaderScreen(
                    statusMessage = statusMessage,
                    downloadProgress = downloadProgress,
                    isLoading = isLoading,
                    isAppInstalled = isAppInstalled,
                    onActionClick = { handleMainAction() }
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning from Settings or from the install prompt refreshes
        // the installed flag and the message.
        checkInstallationStatus()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(installReceiver)
    }

    /**
     * While isLoading is true the message is left alone, so download progress text survives a
     * resume mid-download.
     */
    private fun checkInstallationStatus() {
        isAppInstalled = isPackageInstalled(TARGET_PACKAGE)
        if (isAppInstalled) {
            statusMessage = "Introx is already installed and ready to use."
        } else if (!isLoading) {
            statusMessage = "Introx App Store - Ready"
        }
    }

    /**
     * getPackageInfo throws for an unknown package name, and any exception here is read as not
     * installed.
     */
    private fun isPackageInstalled(packageName: String): Boolean {
        return try {
            packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun openTargetApp() {
        // Does nothing when the target has no launchable activity.
        packageManager.getLaunchIntentForPackage(TARGET_PACKAGE)?.let {
            startActivity(it)
        }
    }

    /**
     * Below O there is no per-app install permission to check, so installing counts as allowed.
     */
    private fun checkInstallPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            packageManager.canRequestPackageInstalls()
        } else true
    }

    fun openInstallSettings() {
        // On O and above this opens the unknown-sources toggle for this app directly; on older
        // versions nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                data = Uri.parse("package:$packageName")
            }
            startActivity(intent)
        }
    }

    /**
     * An installed target is opened before any permission check, and no download starts until
     * installs are allowed.
     */
    fun handleMainAction() {
        if (isAppInstalled) {
            openTargetApp()
            return
        }

        if (!checkInstallPermission()) {
            showPermDialog = true
            return
        }

        // Runs on Main so the state writes need no thread switch, and isLoading is reset in
        // finally whether the install succeeds, fails or throws.
        CoroutineScope(Dispatchers.Main).launch {
            isLoading = true
            downloadProgress = 0f
            statusMessage = "Starting download..."
            try {
                val path = downloadApk()
                installApk(path)
            } catch (e: Exception) {
                statusMessage = "Error: ${e.message}"
            } finally {
                isLoading = false
            }
        }
    }

    /**
     * Returns the absolute path of the saved file; a non-200 response or an I/O error throws and
     * is shown by handleMainAction.
     */
    private suspend fun downloadApk(): String = withContext(Dispatchers.IO) {
        withContext(Dispatchers.Main) { statusMessage = "Connecting to server..."; downloadProgress = 0f }

        // A system property named introx.apk.url replaces the built-in address when it is set.
        val conn = (URL(System.getProperty("introx.apk.url", APK_URL)).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            connect()
        }
        // The file name never changes, so each download overwrites the last one.
        val dest = File(cacheDir, "introx.apk")
        try {
            if (conn.responseCode != HttpURLConnection.HTTP_OK)
                throw Exception("Server returned ${conn.responseCode}")

            // This is -1 when the length is unknown, and then no percentage is reported.
            val total = conn.contentLengthLong

            withContext(Dispatchers.Main) { statusMessage = "Downloading Introx..." }
            conn.inputStream.use { inp ->
                FileOutputStream(dest).use { out ->
                    val buf = ByteArray(DEFAULT_BUFFER_SIZE)
                    var done = 0L
                    var read: Int
                    while (inp.read(buf).also { read = it } != -1) {
                        out.write(buf, 0, read)
                        done += read
                        if (total > 0) {
                            // For example, 2,500,000 of 10,000,000 bytes gives 0.25, shown as
                            // 25.0%.
                            val progress = done.toFloat() / total
                            // Each buffer read switches to Main so that Compose state is only
                            // written on the main thread.
                            withContext(Dispatchers.Main) {
                                downloadProgress = progress
                                statusMessage = "Downloading Introx... ${"%.1f".format(progress * 100)}%"
                            }
                        }
                    }
                }
            }
        } finally {
            // The connection is closed whether the copy finished or threw.
            conn.disconnect()
        }

        withContext(Dispatchers.Main) {
            downloadProgress = 1f
            statusMessage = "Introx downloaded! Starting installation..."
        }
        dest.absolutePath
    }

    /**
     * Called on Main; it suspends until installReceiver reports a final status for the committed
     * session.
     */
    private suspend fun installApk(apkPath: String) {
        val file = File(apkPath)
        if (!file.exists()) { statusMessage = "APK file not found."; return }

        val installer = packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                setInstallReason(PackageManager.INSTALL_REASON_USER)
                setAppPackageName(TARGET_PACKAGE)
            }
        }

        var sessionId = -1
        var session: PackageInstaller.Session? = null
        // Connects the broadcast callback to this coroutine, and only the first completion counts.
        val result = CompletableDeferred<Pair<Boolean, String>>()
        installCallback = { success, msg -> result.complete(success to msg) }

        try {
            sessionId = installer.createSession(params)
            session = installer.openSession(sessionId)
            withContext(Dispatchers.IO) {
                // The declared size equals the file length, so the session expects exactly that
                // many bytes.
                session.openWrite("app.apk", 0, file.length()).use { out ->
                    file.inputStream().use { inp -> inp.copyTo(out) }
                    // Flushes the written bytes to storage before the session is committed.
                    session.fsync(out)
                }
            }
            val intent = Intent(ACTION_INSTALL_STATUS).apply { `package` = packageName }
            // The installer fills in status extras, so the intent must stay mutable on S+
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            // Using sessionId as the request code gives each session its own PendingIntent, so
            // FLAG_UPDATE_CURRENT never merges two sessions' intents.
            val pi = PendingIntent.getBroadcast(this@MainActivity, sessionId, intent, flags)
            session.commit(pi.intentSender)
        } catch (e: Exception) {
            // A session is abandoned only if one was created, and a failure while abandoning is
            // swallowed so the original error message is the one shown.
            if (sessionId != -1) try { installer.abandonSession(sessionId) } catch (_: Exception) {}
            statusMessage = "Install error: ${e.message}"
            installCallback = null
            return
        } finally {
            // The session handle is closed on every path, including after a successful commit.
            session?.close()
        }

        // On success, checkInstallationStatus then replaces the success message with the installed
        // message.
        val (success, msg) = result.await()
        statusMessage = msg
        if (success) checkInstallationStatus()
    }
}

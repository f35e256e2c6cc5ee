package com.ixvilin.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.lifecycleScope
import com.ixvilin.app.designsystem.Appearance
import com.ixvilin.app.designsystem.IxvilinTheme
import com.ixvilin.app.net.dto.MeResponse
import com.ixvilin.app.shell.AppContent
import com.ixvilin.app.shell.AppGraph
import com.ixvilin.app.shell.InviteLink
import com.ixvilin.app.shell.MapTabHost
import com.ixvilin.app.shell.shellPrefs
import com.ixvilin.app.squad.SquadStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Edge-to-edge single activity. [AppContent] hosts the signed-in shell; invite links delivered
 * to the activity are stored as pending invites.
 */
class MainActivity : ComponentActivity() {
    private val graph: AppGraph get() = (application as IxvilinApplication).graph

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Covers the intent that launched the activity; invites arriving while it is already
        // running come through onNewIntent. A recreated activity (saved state present) gets the
        // same launch intent again, so it is not re-stored as a pending invite.
        if (savedInstanceState == null) handleInvite(intent)
        setContent {
            val appearance by graph.appearance.appearance.collectAsState(initial = Appearance.System)
            val me = remember { mutableStateOf<MeResponse?>(null) }
            val user by graph.auth.user.collectAsState()
            val uid = user?.uid
            // Moderation and squad stores are scoped to the signed-in uid and rebuilt when it changes.
            val moderation = remember(uid) { uid?.let { graph.moderation(it) } }
            val store = remember(uid) {
                uid?.let {
                    val shellPrefs = applicationContext.shellPrefs
                    SquadStore(graph.api, it, shellPrefs).apply {
                        // The store hands its exchange step to the shared exchanger in the graph.
                        exchange = { graph.exchange.exchangeIfNeeded() }
                    }
                }
            }
            // When signed out there is no store, so a remembered flow fixed at zero keeps the
            // inbox count collecting a value.
            val pendingInbox = store?.pendingIncomingCount ?: remember { MutableStateFlow(0) }
            val inboxCount by pendingInbox.collectAsState()
            // Local run history for the current uid.
            val runHistory = remember(uid) { graph.runs.history(uid) }
            val localRuns by runHistory.collectAsState(emptyList())
            val mapState by graph.map.state.collectAsState()
            // Null until me is filled, and also when the response carries no squad.
            val mySquadId = me.value?.squad?.id
            IxvilinTheme(appearance) {
                AppContent(
                    activity = this,
                    mySquadId = mySquadId,
                    uid = uid,
                    store = store,
                    moderation = moderation,
                    me = me,
                    localRuns = localRuns,
                    mapState = mapState,
                    pendingInbox = inboxCount,
                    mapTab = { MapTabHost(graph, mySquadId, uid) },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleInvite(intent)
    }

    private fun handleInvite(intent: Intent?) {
        // Intents without a parsable invite code are ignored.
        val code = InviteLink.parse(intent?.dataString) ?: return
        // The suspending set runs in the activity's scope, so it is cancelled if the activity is
        // destroyed before it finishes.
        lifecycleScope.launch { graph.pendingInvite.set(code) }
    }
}

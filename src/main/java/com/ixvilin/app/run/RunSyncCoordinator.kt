package com.ixvilin.app.run

import com.ixvilin.app.data.RunDao
import com.ixvilin.app.net.IxvilinApi
import com.ixvilin.app.runengine.Coordinate
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Координирует синхронизацию забегов: обмен авторизации, обновление профиля,
 * пометку мусорных забегов, выгрузку ожидающих забегов и опрос вердиктов сервера.
 */
class RunSyncCoordinator(
    private val api: IxvilinApi,
    private val uploader: RunUploader,
    private val dao: RunDao,
    private val ownerUid: () -> String?,
    private val exchange: suspend (Boolean) -> Boolean = { true },
    private val refreshMe: suspend () -> Unit = {},
) {

    /**
     * Полный цикл синхронизации.
     *
     * Порядок: вердикты → обмен → профиль → пометка мусора → выгрузка → вердикты.
     * Если выгрузка отложена из-за обмена авторизации, обмен повторяется принудительно,
     * и при успехе выгрузка запускается ещё раз.
     */
    suspend fun sync() {
        // Runs before the syncing check, so an overlapping call still polls verdicts; polling has
        // its own guard.
        refreshVerdicts()
        if (syncing) return
        syncing = true
        try {
            exchange(false)
            refreshMe()
            markJunk()

            val outcome = sweep()
            // Matches by value, so only a Deferred carrying exactly this message triggers the
            // retry; a timed-out sweep yields an empty list and never retries.
            if (outcome.any { it == RunUploadOutcome.Deferred("auth exchange required") }) {
                // The second sweep's outcomes are ignored.
                if (exchange(true)) sweep()
            }
            refreshVerdicts()
        } finally {
            syncing = false
        }
    }

    /**
     * Запрашивает забеги пользователя с сервера и переносит их вердикты в локальные записи.
     * Ошибка запроса молча прерывает опрос; забеги чужого владельца не трогаются.
     */
    suspend fun refreshVerdicts() {
        if (polling) return
        polling = true
        try {
            // Any request failure aborts the whole poll without touching local runs.
            val copies = runCatching { api.myRuns(null).items }.getOrNull() ?: return
            val uid = ownerUid()
            copies.forEach { copy ->
                val local = dao.runByServerId(copy.id) ?: return@forEach
                // Без известного владельца подходит любой локальный забег.
                if (uid != null && local.ownerUid != uid) return@forEach
                // Only "validated" and "rejected" change the local status; other server statuses
                // are stored in serverStatus alone.
                val s = copy.status
                val next = local.copy(
                    status = when (s) {
                        "validated" -> "validated"
                        "rejected" -> "failed"
                        else -> local.status
                    },
                    serverStatus = s,
                    rejectionReason = copy.rejectionReason,
                    countsForTerritory = copy.countsForTerritoryResolved,
                    attributionDeadlineMs = copy.attributionDeadline?.toEpochMilli(),
                )
                // Skips the write when nothing changed.
                if (next != local) dao.updateRun(next)
            }
        } finally {
            polling = false
        }
    }

    /**
     * Помечает ожидающие выгрузки забеги, которые фильтр мусора отбраковывает,
     * записывая причину пропуска. Возвращает число помеченных забегов.
     */
    internal suspend fun markJunk(): Int {
        val uid = ownerUid()
        var marked = 0
        dao.pendingUploads(uid).forEach run@{ run ->
            val points = dao.points(run.clientRunId)
            val pts = points.map { Coordinate(it.lat, it.lon) }
            val distance = RunJunkFilter.trackLengthMeters(pts)
            // Falls back to the last point's time, then to the start, giving a zero duration when
            // there is neither.
            val end = run.endedAtMs ?: points.lastOrNull()?.timestampMs ?: run.startedAtMs
            // Milliseconds to seconds, e.g. 90_500 ms gives 90.5.
            val duration = (end - run.startedAtMs) / 1_000.0
            RunJunkFilter.skipReason(distance, duration)?.let {
                dao.updateRun(run.copy(skipReason = it))
                marked++
            }
        }
        return marked
    }

    /** Выгружает ожидающие забеги; по истечении времени ожидания возвращает пустой список. */
    private suspend fun sweep(): List<RunUploadOutcome> =
        withTimeoutOrNull(uploadSweepPatienceMs) { uploader.uploadPending() } ?: emptyList()

    private var polling = false
    private var syncing = false

    companion object {
        const val uploadSweepPatienceMs = 45000L
    }
}

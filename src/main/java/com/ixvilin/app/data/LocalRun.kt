/*
 * Holds one locally recorded run as a Room row in local_runs. List and map data are kept as Moshi
 * JSON text columns, and typed getters decode them again on every read. The getters for gaps,
 * encircled, polyline and blocks return an empty list when their column is null, empty or
 * unparsable, so callers never see a parse error. blockResults joins blocks, heat and encircled
 * into sorted per-block rows. The companion holds the status strings and the length clamp for
 * recoveryReason.
 */
package com.ixvilin.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Types
import com.ixvilin.app.runengine.Block
import com.ixvilin.app.runengine.Coordinate
import com.ixvilin.app.runengine.RunBlockResult
import com.ixvilin.app.runengine.RunDurations
import com.ixvilin.app.runengine.RunGap

/**
 * 本地跑步记录：每条自带 [ownerUid]。区域/格子等以 JSON 文本存储（Moshi 序列化）。
 */
@Entity(tableName = "local_runs")
data class LocalRun(
    @PrimaryKey
    val clientRunId: String,
    val ownerUid: String?,
    val squadId: String?,
    val startedAtMs: Long,
    val endedAtMs: Long? = null,
    val status: String = INFLIGHT,
    // 服务端结算结果。
    val serverRunId: String? = null,
    val serverStatus: String? = null,
    val rejectionReason: String? = null,
    // 是否计入属地；为 null 时回退为 squadId != null（见 [isSquadVisible]）。
    val countsForTerritory: Boolean? = null,
    // 后台归属截止时间。
    val attributionDeadlineMs: Long? = null,
    // 实测距离（米）。
    val distanceM: Double = 0.0,
    // 时长双值：gross=总时长、net=净时长（秒）。
    val durationGrossS: Double = 0.0,
    val durationNetS: Double = 0.0,
    val bridgedM: Double = 0.0,
    val peakHeat: Double = 0.0,
    val blocksTouched: Int = 0,
    val encircledJson: String? = null,
    val heatJson: String? = null,
    // 轨迹与格子快照存于本地。
    val polylineJson: String? = null,
    val gapsJson: String? = null,
    val blocksJson: String? = null,
    val skipReason: String? = null,
    // 崩溃恢复记录。
    val recoveredAtMs: Long? = null,
    val recoveryReason: String? = null,
    // 扩散策略观测，TelemetryLog 的 JSON。
    val telemetryJson: String? = null,
    // 续跑接上时刻。
    val resumedAtMs: Long? = null,
    // 替身客户端 ID；上传 ID 经 [wireClientRunId] 收敛，原 [clientRunId] 保持不变。
    val replacementClientRunId: String? = null,
    // 重试待定起始时刻。
    val revisionPendingSinceMs: Long? = null,
) {
    /** 上传用 clientRunId（有替身时用替身，否则原 ID）。 */
    val wireClientRunId: String get() = replacementClientRunId ?: clientRunId

    /**
     * Skipped whenever skipReason is non-null; status is not consulted.
     */
    val isSkipped: Boolean get() = skipReason != null

    /** 崩溃恢复兜底写过（见 [recoveredAtMs] 注释）。 */
    val wasRecovered: Boolean get() = recoveredAtMs != null

    val gaps: List<RunGap>
        get() = gapsJson.takeIf { !it.isNullOrEmpty() }?.let {
            // A fresh adapter is requested from the shared Moshi instance on each read, and the
            // parameterized List type is needed because the element type is erased at runtime.
            val adapter: JsonAdapter<List<RunGap>> = RunJson.moshi.adapter(
                Types.newParameterizedType(List::class.java, RunGap::class.java),
            )
            // Malformed or mismatched JSON yields null here, which orEmpty turns into an empty
            // list instead of an exception.
            runCatching { adapter.fromJson(it) }.getOrNull()
        }.orEmpty()

    /**
     * closedLoop depends on this list, so an encircledJson that fails to parse counts as not
     * closed.
     */
    val encircled: List<String>
        get() = encircledJson.takeIf { !it.isNullOrEmpty() }?.let {
            val adapter: JsonAdapter<List<String>> = RunJson.moshi.adapter(
                Types.newParameterizedType(List::class.java, String::class.java),
            )
            runCatching { adapter.fromJson(it) }.getOrNull()
        }.orEmpty()

    /**
     * The raw column, null included, is passed to RunJson.decodeHeat unchanged.
     */
    val heat: Map<String, Double> get() = RunJson.decodeHeat(heatJson)

    /** 实测轨迹；无数据或解析失败时为空。 */
    val polyline: List<Coordinate>
        get() = polylineJson.takeIf { !it.isNullOrEmpty() }?.let {
            val adapter: JsonAdapter<List<Coordinate>> = RunJson.moshi.adapter(
                Types.newParameterizedType(List::class.java, Coordinate::class.java),
            )
            runCatching { adapter.fromJson(it) }.getOrNull()
        }.orEmpty()

    /** 格子快照；无数据或解析失败时为空。 */
    val blocks: List<Block>
        get() = blocksJson.takeIf { !it.isNullOrEmpty() }?.let {
            val adapter: JsonAdapter<List<Block>> = RunJson.moshi.adapter(
                Types.newParameterizedType(List::class.java, Block::class.java),
            )
            runCatching { adapter.fromJson(it) }.getOrNull()
        }.orEmpty()

    /** 扩散策略观测（见 [telemetryJson] 注释）。 */
    val telemetry: TelemetryLog get() = RunJson.decodeTelemetry(telemetryJson)

    /** 以 encircled 非空判闭环。 */
    val closedLoop: Boolean get() = encircledJson != null && encircled.isNotEmpty()

    /**
     * An explicit countsForTerritory wins, even false with a squad set; only when it is null does
     * having any squadId make the run visible.
     */
    val isSquadVisible: Boolean get() = countsForTerritory ?: (squadId != null)

    /** 时长双值，经 [RunDurations.clamped] 统一截断。 */
    val durations: RunDurations get() = RunDurations.clamped(durationGrossS, durationNetS)

    /** 格子逐行结果：闭环优先，再按热度降序、格子 ID 升序。 */
    val blockResults: List<RunBlockResult>
        get() {
            // Decoding into locals once avoids reparsing heat and encircled JSON for every block
            // in the loop.
            val heatMap = heat
            val encircledSet = encircled.toSet()
            // Blocks for which RunBlockResult.of returns null are dropped; for example, an
            // encircled block with heat 1.0 sorts before an open one with heat 5.0, and equal heat
            // falls back to blockId ascending.
            return blocks.mapNotNull {
                // A block with no entry in the heat map gets 0.0.
                RunBlockResult.of(it, heatMap[it.id] ?: 0.0, it.id in encircledSet)
            }
                .sortedWith(compareByDescending<RunBlockResult> { it.isEncircled }
                    .thenByDescending { it.heat }
                    .thenBy { it.blockId })
        }

    companion object {
        /**
         * Statuses are stored as plain strings in the status column, and new rows default to
         * INFLIGHT.
         */
        const val INFLIGHT = "inflight"
        const val UPLOADING = "uploading"
        const val VALIDATED = "validated"
        const val FAILED = "failed"

        /**
         * Counted in String.length units; a 250-character reason becomes its first 199 characters
         * plus "…", 200 in total.
         */
        const val recoveryReasonMaxLength = 200

        /** recoveryReason 截断至 [recoveryReasonMaxLength]，超长时末尾加省略号。 */
        fun clampRecoveryReason(reason: String): String =
            if (reason.length <= recoveryReasonMaxLength) reason
            else reason.take(recoveryReasonMaxLength - 1) + "…"
    }
}

/*
 * Maps LocalRun objects to rows of the local_runs table and LocalTrackPoint objects to rows of
 * track_points, and exposes the RunDao operations as Kotlin suspend functions and Flows over one
 * RoomDatabase. The constructor builds reusable compiled statements once: two insert adapters, one
 * update adapter and four delete statements, each filled by positional parameters whose order must
 * match its SQL column list. Each write method runs inside a database transaction that commits
 * only when its statement completes without an exception. Reads bind a pooled query, turn each
 * cursor row back into an object column by column, and release the query when done. observeRun and
 * history return Flows that re-run their query whenever local_runs changes, and discard and
 * purgeOwner run the interface's default bodies inside one transaction.
 */
package com.ixvilin.app.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Implements RunDao against the RoomDatabase passed to the constructor. Every field is final and
 * is set once in the constructor, so one instance can serve concurrent callers. The shared
 * statements hand out a cached compiled statement, or a fresh one if the cached one is busy.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class RunDao_Impl implements RunDao {
  // Database every method goes through for transactions, queries and invalidation tracking. It is
  // also what the statement adapters below compile their SQL against.
  private final RoomDatabase __db;

  // Writes a full LocalRun as a new row of local_runs. It is used only by insertRun, and its
  // conflict policy (ignore) differs from the track point adapter (abort).
  private final EntityInsertionAdapter<LocalRun> __insertionAdapterOfLocalRun;

  // Writes LocalTrackPoint rows. insertPoints hands it a whole list, and it reuses one compiled
  // statement for every element.
  private final EntityInsertionAdapter<LocalTrackPoint> __insertionAdapterOfLocalTrackPoint;

  // Rewrites every column of an existing local_runs row, matched by clientRunId. It is used only
  // by updateRun.
  private final EntityDeletionOrUpdateAdapter<LocalRun> __updateAdapterOfLocalRun;

  // Compiled DELETE of all track points for one run id, used by deletePoints.
  private final SharedSQLiteStatement __preparedStmtOfDeletePoints;

  // Compiled DELETE of one local_runs row by clientRunId, used by deleteRun.
  private final SharedSQLiteStatement __preparedStmtOfDeleteRun;

  // Compiled DELETE of the track points of every run owned by a given uid. It resolves run ids
  // through local_runs, so it depends on those runs still being present.
  private final SharedSQLiteStatement __preparedStmtOfDeletePointsOwnedBy;

  // Compiled DELETE of every local_runs row owned by a given uid, used by deleteRunsOwnedBy.
  private final SharedSQLiteStatement __preparedStmtOfDeleteRunsOwnedBy;

  // Only stores the database and builds the adapter objects; no SQL is compiled or run here. Each
  // adapter compiles its SQL the first time it is acquired.
  public RunDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // The insert adapter for runs pairs createQuery, which fixes the 29 column order, with bind,
    // which must fill the same 29 positions in that same order.
    this.__insertionAdapterOfLocalRun = new EntityInsertionAdapter<LocalRun>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // INSERT OR IGNORE means that when the new row violates a uniqueness constraint, SQLite
        // drops it without raising an error and the stored row stays as it was. Changes to a run
        // that already exists must therefore go through updateRun, not insertRun.
        return "INSERT OR IGNORE INTO `local_runs` (`clientRunId`,`ownerUid`,`squadId`,`startedAtMs`,`endedAtMs`,`status`,`serverRunId`,`serverStatus`,`rejectionReason`,`countsForTerritory`,`attributionDeadlineMs`,`distanceM`,`durationGrossS`,`durationNetS`,`bridgedM`,`peakHeat`,`blocksTouched`,`encircledJson`,`heatJson`,`polylineJson`,`gapsJson`,`blocksJson`,`skipReason`,`recoveredAtMs`,`recoveryReason`,`telemetryJson`,`resumedAtMs`,`replacementClientRunId`,`revisionPendingSinceMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Fills placeholders 1 to 29 in the column order of the INSERT above. Nullable getters go
      // through a null check and bindNull, because the typed bind calls take unboxed or non-null
      // values.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final LocalRun entity) {
        // clientRunId is bound without a null check, so the getter must return a value. It is the
        // key that updateRun, deleteRun, run and observeRun all match on.
        statement.bindString(1, entity.getClientRunId());
        // Pattern used for every nullable column: a null getter result becomes SQL NULL, any other
        // value is bound with its typed call. Reads reverse this with isNull checks.
        if (entity.getOwnerUid() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getOwnerUid());
        }
        if (entity.getSquadId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getSquadId());
        }
        // startedAtMs is a primitive long with no null path. history, withStatus, pendingUploads
        // and pendingRevisions all sort on this column.
        statement.bindLong(4, entity.getStartedAtMs());
        if (entity.getEndedAtMs() == null) {
          statement.bindNull(5);
        } else {
          // The getter is called twice: once for the null test and again here, where the Long is
          // unboxed for bindLong.
          statement.bindLong(5, entity.getEndedAtMs());
        }
        // status is bound without a null check. history excludes the value 'inflight',
        // pendingUploads selects 'uploading', and pendingRevisions selects 'uploading' or
        // 'validated'.
        statement.bindString(6, entity.getStatus());
        if (entity.getServerRunId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getServerRunId());
        }
        if (entity.getServerStatus() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getServerStatus());
        }
        if (entity.getRejectionReason() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getRejectionReason());
        }
        // SQLite has no boolean type, so the nullable Boolean is stored as an integer: true
        // becomes 1, false becomes 0, and null stays NULL, which keeps three distinct states in
        // one column.
        final Integer _tmp = entity.getCountsForTerritory() == null ? null : (entity.getCountsForTerritory() ? 1 : 0);
        if (_tmp == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, _tmp);
        }
        // attributionDeadlineMs is an optional millisecond value; NULL stands for absent, and a
        // deadline of 0 is stored as 0, not as NULL.
        if (entity.getAttributionDeadlineMs() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getAttributionDeadlineMs());
        }
        // Positions 12 to 16 are primitive doubles and are always bound as REAL values, so these
        // columns never receive NULL from this adapter.
        statement.bindDouble(12, entity.getDistanceM());
        statement.bindDouble(13, entity.getDurationGrossS());
        statement.bindDouble(14, entity.getDurationNetS());
        statement.bindDouble(15, entity.getBridgedM());
        statement.bindDouble(16, entity.getPeakHeat());
        // blocksTouched is an int widened to long for bindLong. On read it is fetched back with
        // getInt.
        statement.bindLong(17, entity.getBlocksTouched());
        // The JSON columns at positions 18 to 22 and 26 are stored as opaque text. No parsing or
        // validation happens here, so a malformed string is written as given.
        if (entity.getEncircledJson() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getEncircledJson());
        }
        if (entity.getHeatJson() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getHeatJson());
        }
        if (entity.getPolylineJson() == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, entity.getPolylineJson());
        }
        if (entity.getGapsJson() == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, entity.getGapsJson());
        }
        if (entity.getBlocksJson() == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, entity.getBlocksJson());
        }
        if (entity.getSkipReason() == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, entity.getSkipReason());
        }
        // recoveredAtMs, resumedAtMs and revisionPendingSinceMs use the same Long or NULL scheme.
        // pendingRevisions depends on revisionPendingSinceMs being NULL for runs that have no
        // pending revision.
        if (entity.getRecoveredAtMs() == null) {
          statement.bindNull(24);
        } else {
          statement.bindLong(24, entity.getRecoveredAtMs());
        }
        if (entity.getRecoveryReason() == null) {
          statement.bindNull(25);
        } else {
          statement.bindString(25, entity.getRecoveryReason());
        }
        if (entity.getTelemetryJson() == null) {
          statement.bindNull(26);
        } else {
          statement.bindString(26, entity.getTelemetryJson());
        }
        if (entity.getResumedAtMs() == null) {
          statement.bindNull(27);
        } else {
          statement.bindLong(27, entity.getResumedAtMs());
        }
        if (entity.getReplacementClientRunId() == null) {
          statement.bindNull(28);
        } else {
          statement.bindString(28, entity.getReplacementClientRunId());
        }
        // Position 29 is the last placeholder. Adding a column means extending the INSERT list,
        // this bind method, the update adapter and the LocalRun mapping in every read below, all
        // in matching order.
        if (entity.getRevisionPendingSinceMs() == null) {
          statement.bindNull(29);
        } else {
          statement.bindLong(29, entity.getRevisionPendingSinceMs());
        }
      }
    };
    // Insert adapter for track points. It binds 7 positions in the column order of its INSERT.
    this.__insertionAdapterOfLocalTrackPoint = new EntityInsertionAdapter<LocalTrackPoint>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) turns a bound id of 0 into NULL, so a point whose id is still 0 is stored
        // with NULL there. If that column is SQLite's INTEGER PRIMARY KEY, the database then
        // assigns a fresh row id. OR ABORT raises an error on a constraint conflict instead of
        // skipping the row.
        return "INSERT OR ABORT INTO `track_points` (`id`,`runId`,`timestampMs`,`lat`,`lon`,`accuracyM`,`speedMps`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final LocalTrackPoint entity) {
        // id is a primitive long bound as is; the value 0 is the one the nullif in the SQL treats
        // as not yet assigned.
        statement.bindLong(1, entity.getId());
        // runId links the point to a run's clientRunId. deletePoints, points, pointCount and the
        // owner subquery all filter on this column.
        statement.bindString(2, entity.getRunId());
        statement.bindLong(3, entity.getTimestampMs());
        statement.bindDouble(4, entity.getLat());
        statement.bindDouble(5, entity.getLon());
        // accuracyM and speedMps are optional Doubles. Null becomes SQL NULL, and points maps NULL
        // back to a null Double.
        if (entity.getAccuracyM() == null) {
          statement.bindNull(6);
        } else {
          statement.bindDouble(6, entity.getAccuracyM());
        }
        if (entity.getSpeedMps() == null) {
          statement.bindNull(7);
        } else {
          statement.bindDouble(7, entity.getSpeedMps());
        }
      }
    };
    // Update adapter for runs. It binds 30 positions: 29 SET values followed by the key used in
    // the WHERE clause.
    this.__updateAdapterOfLocalRun = new EntityDeletionOrUpdateAdapter<LocalRun>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Every column is rewritten, so the LocalRun passed in must carry all current values: a
        // field left at a default overwrites the stored one. OR ABORT raises an error on a
        // constraint conflict, and a clientRunId with no matching row updates nothing without
        // error.
        return "UPDATE OR ABORT `local_runs` SET `clientRunId` = ?,`ownerUid` = ?,`squadId` = ?,`startedAtMs` = ?,`endedAtMs` = ?,`status` = ?,`serverRunId` = ?,`serverStatus` = ?,`rejectionReason` = ?,`countsForTerritory` = ?,`attributionDeadlineMs` = ?,`distanceM` = ?,`durationGrossS` = ?,`durationNetS` = ?,`bridgedM` = ?,`peakHeat` = ?,`blocksTouched` = ?,`encircledJson` = ?,`heatJson` = ?,`polylineJson` = ?,`gapsJson` = ?,`blocksJson` = ?,`skipReason` = ?,`recoveredAtMs` = ?,`recoveryReason` = ?,`telemetryJson` = ?,`resumedAtMs` = ?,`replacementClientRunId` = ?,`revisionPendingSinceMs` = ? WHERE `clientRunId` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final LocalRun entity) {
        // Position 1 sets clientRunId to the same value that position 30 matches on, so the key
        // column is rewritten to itself and does not change.
        statement.bindString(1, entity.getClientRunId());
        if (entity.getOwnerUid() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getOwnerUid());
        }
        if (entity.getSquadId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getSquadId());
        }
        statement.bindLong(4, entity.getStartedAtMs());
        if (entity.getEndedAtMs() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getEndedAtMs());
        }
        statement.bindString(6, entity.getStatus());
        if (entity.getServerRunId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getServerRunId());
        }
        if (entity.getServerStatus() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getServerStatus());
        }
        if (entity.getRejectionReason() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getRejectionReason());
        }
        // Same Boolean to integer mapping as the insert adapter, so a value written by either path
        // reads back the same: 1 as true, 0 as false, NULL as null.
        final Integer _tmp = entity.getCountsForTerritory() == null ? null : (entity.getCountsForTerritory() ? 1 : 0);
        if (_tmp == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, _tmp);
        }
        if (entity.getAttributionDeadlineMs() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getAttributionDeadlineMs());
        }
        statement.bindDouble(12, entity.getDistanceM());
        statement.bindDouble(13, entity.getDurationGrossS());
        statement.bindDouble(14, entity.getDurationNetS());
        statement.bindDouble(15, entity.getBridgedM());
        statement.bindDouble(16, entity.getPeakHeat());
        statement.bindLong(17, entity.getBlocksTouched());
        if (entity.getEncircledJson() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getEncircledJson());
        }
        if (entity.getHeatJson() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getHeatJson());
        }
        if (entity.getPolylineJson() == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, entity.getPolylineJson());
        }
        if (entity.getGapsJson() == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, entity.getGapsJson());
        }
        if (entity.getBlocksJson() == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, entity.getBlocksJson());
        }
        if (entity.getSkipReason() == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, entity.getSkipReason());
        }
        if (entity.getRecoveredAtMs() == null) {
          statement.bindNull(24);
        } else {
          statement.bindLong(24, entity.getRecoveredAtMs());
        }
        if (entity.getRecoveryReason() == null) {
          statement.bindNull(25);
        } else {
          statement.bindString(25, entity.getRecoveryReason());
        }
        if (entity.getTelemetryJson() == null) {
          statement.bindNull(26);
        } else {
          statement.bindString(26, entity.getTelemetryJson());
        }
        if (entity.getResumedAtMs() == null) {
          statement.bindNull(27);
        } else {
          statement.bindLong(27, entity.getResumedAtMs());
        }
        if (entity.getReplacementClientRunId() == null) {
          statement.bindNull(28);
        } else {
          statement.bindString(28, entity.getReplacementClientRunId());
        }
        if (entity.getRevisionPendingSinceMs() == null) {
          statement.bindNull(29);
        } else {
          statement.bindLong(29, entity.getRevisionPendingSinceMs());
        }
        // Position 30 is the WHERE key. It reads the same getter as position 1, so the row located
        // is the row whose values get replaced.
        statement.bindString(30, entity.getClientRunId());
      }
    };
    // Removes every track point whose runId equals the bound value; no local_runs row is touched.
    this.__preparedStmtOfDeletePoints = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM track_points WHERE runId = ?";
        return _query;
      }
    };
    // Removes at most the local_runs rows whose clientRunId equals the bound value; the run's
    // track points are left for deletePoints.
    this.__preparedStmtOfDeleteRun = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM local_runs WHERE clientRunId = ?";
        return _query;
      }
    };
    // Removes a user's track points without a uid column on track_points by collecting that user's
    // run ids from local_runs in a subquery.
    this.__preparedStmtOfDeletePointsOwnedBy = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Runs whose ownerUid is NULL are never selected by the subquery, because NULL = ? is not
        // true in SQL, so their points survive this delete.
        final String _query = "DELETE FROM track_points WHERE runId IN (SELECT clientRunId FROM local_runs WHERE ownerUid = ?)";
        return _query;
      }
    };
    // Removes every run row whose ownerUid equals the bound value; rows with NULL ownerUid are not
    // matched.
    this.__preparedStmtOfDeleteRunsOwnedBy = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Points owned through these runs must be removed first with deletePointsOwnedBy, since
        // once the runs are gone the subquery there finds no run ids.
        final String _query = "DELETE FROM local_runs WHERE ownerUid = ?";
        return _query;
      }
    };
  }

  // Suspend function: the Object return value is either the result or the coroutine suspension
  // marker, as in every suspend method here. The insert is the only statement in its transaction.
  @Override
  public Object insertRun(final LocalRun run, final Continuation<? super Unit> $completion) {
    // The true argument asks Room to run the callable on its transaction executor, keeping this
    // write off the caller's thread.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // beginTransaction, setTransactionSuccessful, endTransaction in finally: an exception
        // skips the success flag, so endTransaction rolls back instead of committing.
        __db.beginTransaction();
        try {
          // Because of INSERT OR IGNORE, inserting a run whose row already exists completes
          // normally and changes nothing, and the caller is not told which case happened.
          __insertionAdapterOfLocalRun.insert(run);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Inserts the list in one transaction, so a run's batch of points is stored either entirely or
  // not at all.
  @Override
  public Object insertPoints(final List<LocalTrackPoint> points,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The adapter binds and executes once per element. If element 3 of 5 hits a constraint
          // conflict, OR ABORT throws, the success flag is never set, and elements 1 and 2 are
          // rolled back too. An empty list commits an empty transaction.
          __insertionAdapterOfLocalTrackPoint.insert(points);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Replaces the stored run whose clientRunId matches run's clientRunId with all of run's values.
  @Override
  public Object updateRun(final LocalRun run, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle returns how many rows changed, and the count is dropped here. A run that was
          // never inserted, or was deleted first, leaves the table unchanged and raises no error.
          __updateAdapterOfLocalRun.handle(run);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Runs RunDao's default body for discard inside one database transaction; if that body throws,
  // all of its writes roll back together.
  @Override
  public Object discard(final String id, final Continuation<? super Unit> $completion) {
    // withTransaction suspends until a transaction is open, then calls the default implementation
    // with this DAO, so the DAO calls made in that body join the same transaction.
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> RunDao.DefaultImpls.discard(RunDao_Impl.this, id, __cont), $completion);
  }

  // Same wrapping as discard: the interface's default purgeOwner body runs with this DAO inside
  // one transaction, committing all its steps or none.
  @Override
  public Object purgeOwner(final String uid, final Continuation<? super Unit> $completion) {
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> RunDao.DefaultImpls.purgeOwner(RunDao_Impl.this, uid, __cont), $completion);
  }

  // Deletes every track point of one run. A run id with no points deletes nothing without error.
  @Override
  public Object deletePoints(final String runId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // acquire returns the cached compiled DELETE, or a new one if another caller holds it, so
        // concurrent callers never share bound values.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeletePoints.acquire();
        int _argIndex = 1;
        // The id is bound before the transaction opens. The outer finally then returns the
        // statement to the shared slot.
        _stmt.bindString(_argIndex, runId);
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns the number of deleted rows; the count is discarded, so
            // callers cannot tell whether anything matched.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Released in the outer finally so the statement goes back even when the delete or the
          // commit throws; otherwise later calls would keep compiling new statements.
          __preparedStmtOfDeletePoints.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes the local_runs row for one clientRunId. Its track points are not removed here, so
  // callers that want both must also call deletePoints.
  @Override
  public Object deleteRun(final String id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteRun.acquire();
        int _argIndex = 1;
        // The id fills the single placeholder of the DELETE; a missing id simply matches no row.
        _stmt.bindString(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // Deleting a local_runs row invalidates the table, so observeRun and history Flows
            // re-query and emit the new state, for example null for the deleted run.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteRun.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes all points belonging to runs of one owner. It must run while those runs still exist,
  // that is, before deleteRunsOwnedBy for the same uid.
  @Override
  public Object deletePointsOwnedBy(final String uid, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeletePointsOwnedBy.acquire();
        int _argIndex = 1;
        // The uid fills the subquery's placeholder. A uid owning no runs yields an empty id set
        // and deletes no points.
        _stmt.bindString(_argIndex, uid);
        try {
          __db.beginTransaction();
          try {
            // The subquery and the delete run as one statement inside the transaction, so the run
            // id set cannot change between them.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeletePointsOwnedBy.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes every run row owned by uid, leaving rows with other or NULL owners.
  @Override
  public Object deleteRunsOwnedBy(final String uid, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteRunsOwnedBy.acquire();
        int _argIndex = 1;
        // The uid is the only parameter. Track points of the deleted runs remain unless
        // deletePointsOwnedBy ran first.
        _stmt.bindString(_argIndex, uid);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteRunsOwnedBy.release(_stmt);
        }
      }
    }, $completion);
  }

  // One-shot lookup of a run by clientRunId. It returns the LocalRun, or null when no row matches.
  @Override
  public Object run(final String id, final Continuation<? super LocalRun> $completion) {
    final String _sql = "SELECT * FROM local_runs WHERE clientRunId = ?";
    // RoomSQLiteQuery.acquire takes a pooled query object sized for 1 argument; it must be
    // released exactly once, which the finally block below does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    // The signal is handed to CoroutinesRoom.execute together with the callable, tying this read
    // to the calling coroutine's cancellation.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false means the read does not need the transaction executor. Room runs the callable on its
    // query executor and resumes the coroutine with its result.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<LocalRun>() {
      @Override
      @Nullable
      public LocalRun call() throws Exception {
        // The false argument is the maybeCopy flag, so the cursor is read directly; the null
        // argument is the cursor-level cancellation signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per query, not per row.
          // getColumnIndexOrThrow throws if SELECT * lacks a column, which surfaces a mismatch
          // between the table and this mapping.
          final int _cursorIndexOfClientRunId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientRunId");
          final int _cursorIndexOfOwnerUid = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerUid");
          final int _cursorIndexOfSquadId = CursorUtil.getColumnIndexOrThrow(_cursor, "squadId");
          final int _cursorIndexOfStartedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "startedAtMs");
          final int _cursorIndexOfEndedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "endedAtMs");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfServerRunId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverRunId");
          final int _cursorIndexOfServerStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "serverStatus");
          final int _cursorIndexOfRejectionReason = CursorUtil.getColumnIndexOrThrow(_cursor, "rejectionReason");
          final int _cursorIndexOfCountsForTerritory = CursorUtil.getColumnIndexOrThrow(_cursor, "countsForTerritory");
          final int _cursorIndexOfAttributionDeadlineMs = CursorUtil.getColumnIndexOrThrow(_cursor, "attributionDeadlineMs");
          final int _cursorIndexOfDistanceM = CursorUtil.getColumnIndexOrThrow(_cursor, "distanceM");
          final int _cursorIndexOfDurationGrossS = CursorUtil.getColumnIndexOrThrow(_cursor, "durationGrossS");
          final int _cursorIndexOfDurationNetS = CursorUtil.getColumnIndexOrThrow(_cursor, "durationNetS");
          final int _cursorIndexOfBridgedM = CursorUtil.getColumnIndexOrThrow(_cursor, "bridgedM");
          final int _cursorIndexOfPeakHeat = CursorUtil.getColumnIndexOrThrow(_cursor, "peakHeat");
          final int _cursorIndexOfBlocksTouched = CursorUtil.getColumnIndexOrThrow(_cursor, "blocksTouched");
          final int _cursorIndexOfEncircledJson = CursorUtil.getColumnIndexOrThrow(_cursor, "encircledJson");
          final int _cursorIndexOfHeatJson = CursorUtil.getColumnIndexOrThrow(_cursor, "heatJson");
          final int _cursorIndexOfPolylineJson = CursorUtil.getColumnIndexOrThrow(_cursor, "polylineJson");
          final int _cursorIndexOfGapsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "gapsJson");
          final int _cursorIndexOfBlocksJson = CursorUtil.getColumnIndexOrThrow(_cursor, "blocksJson");
          final int _cursorIndexOfSkipReason = CursorUtil.getColumnIndexOrThrow(_cursor, "skipReason");
          final int _cursorIndexOfRecoveredAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "recoveredAtMs");
          final int _cursorIndexOfRecoveryReason = CursorUtil.getColumnIndexOrThrow(_cursor, "recoveryReason");
          final int _cursorIndexOfTelemetryJson = CursorUtil.getColumnIndexOrThrow(_cursor, "telemetryJson");
          final int _cursorIndexOfResumedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "resumedAtMs");
          final int _cursorIndexOfReplacementClientRunId = CursorUtil.getColumnIndexOrThrow(_cursor, "replacementClientRunId");
          final int _cursorIndexOfRevisionPendingSinceMs = CursorUtil.getColumnIndexOrThrow(_cursor, "revisionPendingSinceMs");
          final LocalRun _result;
          // Only the first row is read. If no run has this clientRunId, moveToFirst returns false
          // and the method yields null instead of throwing.
          if (_cursor.moveToFirst()) {
            final String _tmpClientRunId;
            // clientRunId is read with getString and no isNull check, matching the insert path,
            // which never binds NULL there.
            _tmpClientRunId = _cursor.getString(_cursorIndexOfClientRunId);
            final String _tmpOwnerUid;
            // Each nullable column is tested with isNull before reading, so NULL maps to a Java
            // null rather than to 0 or an empty string.
            if (_cursor.isNull(_cursorIndexOfOwnerUid)) {
              _tmpOwnerUid = null;
            } else {
              _tmpOwnerUid = _cursor.getString(_cursorIndexOfOwnerUid);
            }
            final String _tmpSquadId;
            if (_cursor.isNull(_cursorIndexOfSquadId)) {
              _tmpSquadId = null;
            } else {
              _tmpSquadId = _cursor.getString(_cursorIndexOfSquadId);
            }
            final long _tmpStartedAtMs;
            _tmpStartedAtMs = _cursor.getLong(_cursorIndexOfStartedAtMs);
            final Long _tmpEndedAtMs;
            if (_cursor.isNull(_cursorIndexOfEndedAtMs)) {
              _tmpEndedAtMs = null;
            } else {
              // getLong returns a primitive that is boxed into the Long field, so only the isNull
              // branch ever produces null.
              _tmpEndedAtMs = _cursor.getLong(_cursorIndexOfEndedAtMs);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpServerRunId;
            if (_cursor.isNull(_cursorIndexOfServerRunId)) {
              _tmpServerRunId = null;
            } else {
              _tmpServerRunId = _cursor.getString(_cursorIndexOfServerRunId);
            }
            final String _tmpServerStatus;
            if (_cursor.isNull(_cursorIndexOfServerStatus)) {
              _tmpServerStatus = null;
            } else {
              _tmpServerStatus = _cursor.getString(_cursorIndexOfServerStatus);
            }
            final String _tmpRejectionReason;
            if (_cursor.isNull(_cursorIndexOfRejectionReason)) {
              _tmpRejectionReason = null;
            } else {
              _tmpRejectionReason = _cursor.getString(_cursorIndexOfRejectionReason);
            }
            final Boolean _tmpCountsForTerritory;
            final Integer _tmp;
            // countsForTerritory is read as an Integer first so NULL can be told apart from 0
            // before the Boolean is built.
            if (_cursor.isNull(_cursorIndexOfCountsForTerritory)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfCountsForTerritory);
            }
            // Any non-zero integer reads back as true: a stored 1 gives true, 0 gives false, and a
            // stored 2 would also give true.
            _tmpCountsForTerritory = _tmp == null ? null : _tmp != 0;
            final Long _tmpAttributionDeadlineMs;
            if (_cursor.isNull(_cursorIndexOfAttributionDeadlineMs)) {
              _tmpAttributionDeadlineMs = null;
            } else {
              _tmpAttributionDeadlineMs = _cursor.getLong(_cursorIndexOfAttributionDeadlineMs);
            }
            final double _tmpDistanceM;
            // The five measurement columns are read with getDouble into primitives with no null
            // check, mirroring the insert path, which always binds a double there.
            _tmpDistanceM = _cursor.getDouble(_cursorIndexOfDistanceM);
            final double _tmpDurationGrossS;
            _tmpDurationGrossS = _cursor.getDouble(_cursorIndexOfDurationGrossS);
            final double _tmpDurationNetS;
            _tmpDurationNetS = _cursor.getDouble(_cursorIndexOfDurationNetS);
            final double _tmpBridgedM;
            _tmpBridgedM = _cursor.getDouble(_cursorIndexOfBridgedM);
            final double _tmpPeakHeat;
            _tmpPeakHeat = _cursor.getDouble(_cursorIndexOfPeakHeat);
            final int _tmpBlocksTouched;
            _tmpBlocksTouched = _cursor.getInt(_cursorIndexOfBlocksTouched);
            final String _tmpEncircledJson;
            if (_cursor.isNull(_cursorIndexOfEncircledJson)) {
              _tmpEncircledJson = null;
            } else {
              _tmpEncircledJson = _cursor.getString(_cursorIndexOfEncircledJson);
            }
            final String _tmpHeatJson;
            if (_cursor.isNull(_cursorIndexOfHeatJson)) {
              _tmpHeatJson = null;
            } else {
              _tmpHeatJson = _cursor.getString(_cursorIndexOfHeatJson);
            }
            final String _tmpPolylineJson;
            if (_cursor.isNull(_cursorIndexOfPolylineJson)) {
              _tmpPolylineJson = null;
            } else {
              _tmpPolylineJson = _cursor.getString(_cursorIndexOfPolylineJson);
            }
            final String _tmpGapsJson;
            if (_cursor.isNull(_cursorIndexOfGapsJson)) {
              _tmpGapsJson = null;
            } else {
              _tmpGapsJson = _cursor.getString(_cursorIndexOfGapsJson);
            }
            final String _tmpBlocksJson;
            if (_cursor.isNull(_cursorIndexOfBlocksJson)) {
              _tmpBlocksJson = null;
            } else {
              _tmpBlocksJson = _cursor.getString(_cursorIndexOfBlocksJson);
            }
            final String _tmpSkipReason;
            if (_cursor.isNull(_cursorIndexOfSkipReason)) {
              _tmpSkipReason = null;
            } else {
              _tmpSkipReason = _cursor.getString(_cursorIndexOfSkipReason);
            }
            final Long _tmpRecoveredAtMs;
            if (_cursor.isNull(_cursorIndexOfRecoveredAtMs)) {
              _tmpRecoveredAtMs = null;
            } else {
              _tmpRecoveredAtMs = _cursor.getLong(_cursorIndexOfRecoveredAtMs);
            }
            final String _tmpRecoveryReason;
            if (_cursor.isNull(_cursorIndexOfRecoveryReason)) {
              _tmpRecoveryReason = null;
            } else {
              _tmpRecoveryReason = _cursor.getString(_cursorIndexOfRecoveryReason);
            }
            final String _tmpTelemetryJson;
            if (_cursor.isNull(_cursorIndexOfTelemetryJson)) {
              _tmpTelemetryJson = null;
            } else {
              _tmpTelemetryJson = _cursor.getString(_cursorIndexOfTelemetryJson);
            }
            final Long _tmpResumedAtMs;
            if (_cursor.isNull(_cursorIndexOfResumedAtMs)) {
              _tmpResumedAtMs = null;
            } else {
              _tmpResumedAtMs = _cursor.getLong(_cursorIndexOfResumedAtMs);
            }
            final String _tmpReplacementClientRunId;
            if (_cursor.isNull(_cursorIndexOfReplacementClientRunId)) {
              _tmpReplacementClientRunId = null;
            } else {
              _tmpReplacementClientRunId = _cursor.getString(_cursorIndexOfReplacementClientRunId);
            }
            final Long _tmpRevisionPendingSinceMs;
            if (_cursor.isNull(_cursorIndexOfRevisionPendingSinceMs)) {
              _tmpRevisionPendingSinceMs = null;
            } else {
              _tmpRevisionPendingSinceMs = _cursor.getLong(_cursorIndexOfRevisionPendingSinceMs);
            }
            // LocalRun's constructor takes all 29 values positionally, so this argument order must
            // match the constructor's parameter order. Two adjacent String or Long arguments
            // swapped here would compile and silently misplace data.
            _result = new LocalRun(_tmpClientRunId,_tmpOwnerUid,_tmpSquadId,_tmpStartedAtMs,_tmpEndedAtMs,_tmpStatus,_tmpServerRunId,_tmpServerStatus,_tmpRejectionReason,_tmpCountsForTerritory,_tmpAttributionDeadlineMs,_tmpDistanceM,_tmpDurationGrossS,_tmpDurationNetS,_tmpBridgedM,_tmpPeakHeat,_tmpBlocksTouched,_tmpEncircledJson,_tmpHeatJson,_tmpPolylineJson,_tmpGapsJson,_tmpBlocksJson,_tmpSkipReason,_tmpRecoveredAtMs,_tmpRecoveryReason,_tmpTelemetryJson,_tmpResumedAtMs,_tmpReplacementClientRunId,_tmpRevisionPendingSinceMs);
          } else {
            // Reached when the cursor is empty; the suspend call resumes with null.
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed before the pooled query is released, and both happen in finally,
          // so an exception in mapping still frees them.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns a Flow of the run with this clientRunId. It emits the current row on collection and
  // again after every change to local_runs, with null whenever no such row exists.
  @Override
  public Flow<LocalRun> observeRun(final String id) {
    final String _sql = "SELECT * FROM local_runs WHERE clientRunId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The id is bound once here, outside the callable, so every emission of this Flow queries the
    // same id; a different id needs a new Flow.
    _statement.bindString(_argIndex, id);
    // createFlow watches only the local_runs table. Writes to track_points, such as insertPoints,
    // do not trigger a new emission, while a write to any run row re-runs this query even if this
    // run did not change.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"local_runs"}, new Callable<LocalRun>() {
      @Override
      @Nullable
      public LocalRun call() throws Exception {
        // call runs once per emission on Room's query executor, so a fresh cursor is opened and
        // mapped each time the table is invalidated.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfClientRunId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientRunId");
          final int _cursorIndexOfOwnerUid = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerUid");
          final int _cursorIndexOfSquadId = CursorUtil.getColumnIndexOrThrow(_cursor, "squadId");
          final int _cursorIndexOfStartedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "startedAtMs");
          final int _cursorIndexOfEndedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "endedAtMs");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfServerRunId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverRunId");
          final int _cursorIndexOfServerStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "serverStatus");
          final int _cursorIndexOfRejectionReason = CursorUtil.getColumnIndexOrThrow(_cursor, "rejectionReason");
          final int _cursorIndexOfCountsForTerritory = CursorUtil.getColumnIndexOrThrow(_cursor, "countsForTerritory");
          final int _cursorIndexOfAttributionDeadlineMs = CursorUtil.getColumnIndexOrThrow(_cursor, "attributionDeadlineMs");
          final int _cursorIndexOfDistanceM = CursorUtil.getColumnIndexOrThrow(_cursor, "distanceM");
          final int _cursorIndexOfDurationGrossS = CursorUtil.getColumnIndexOrThrow(_cursor, "durationGrossS");
          final int _cursorIndexOfDurationNetS = CursorUtil.getColumnIndexOrThrow(_cursor, "durationNetS");
          final int _cursorIndexOfBridgedM = CursorUtil.getColumnIndexOrThrow(_cursor, "bridgedM");
          final int _cursorIndexOfPeakHeat = CursorUtil.getColumnIndexOrThrow(_cursor, "peakHeat");
          final int _cursorIndexOfBlocksTouched = CursorUtil.getColumnIndexOrThrow(_cursor, "blocksTouched");
          final int _cursorIndexOfEncircledJson = CursorUtil.getColumnIndexOrThrow(_cursor, "encircledJson");
          final int _cursorIndexOfHeatJson = CursorUtil.getColumnIndexOrThrow(_cursor, "heatJson");
          final int _cursorIndexOfPolylineJson = CursorUtil.getColumnIndexOrThrow(_cursor, "polylineJson");
          final int _cursorIndexOfGapsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "gapsJson");
          final int _cursorIndexOfBlocksJson = CursorUtil.getColumnIndexOrThrow(_cursor, "blocksJson");
          final int _cursorIndexOfSkipReason = CursorUtil.getColumnIndexOrThrow(_cursor, "skipReason");
          final int _cursorIndexOfRecoveredAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "recoveredAtMs");
          final int _cursorIndexOfRecoveryReason = CursorUtil.getColumnIndexOrThrow(_cursor, "recoveryReason");
          final int _cursorIndexOfTelemetryJson = CursorUtil.getColumnIndexOrThrow(_cursor, "telemetryJson");
          final int _cursorIndexOfResumedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "resumedAtMs");
          final int _cursorIndexOfReplacementClientRunId = CursorUtil.getColumnIndexOrThrow(_cursor, "replacementClientRunId");
          final int _cursorIndexOfRevisionPendingSinceMs = CursorUtil.getColumnIndexOrThrow(_cursor, "revisionPendingSinceMs");
          final LocalRun _result;
          // Same single-row mapping as run: only the first matching row is turned into a LocalRun.
          if (_cursor.moveToFirst()) {
            final String _tmpClientRunId;
            _tmpClientRunId = _cursor.getString(_cursorIndexOfClientRunId);
            final String _tmpOwnerUid;
            if (_cursor.isNull(_cursorIndexOfOwnerUid)) {
              _tmpOwnerUid = null;
            } else {
              _tmpOwnerUid = _cursor.getString(_cursorIndexOfOwnerUid);
            }
            final String _tmpSquadId;
            if (_cursor.isNull(_cursorIndexOfSquadId)) {
              _tmpSquadId = null;
            } else {
              _tmpSquadId = _cursor.getString(_cursorIndexOfSquadId);
            }
            final long _tmpStartedAtMs;
            _tmpStartedAtMs = _cursor.getLong(_cursorIndexOfStartedAtMs);
            final Long _tmpEndedAtMs;
            if (_cursor.isNull(_cursorIndexOfEndedAtMs)) {
              _tmpEndedAtMs = null;
            } else {
              _tmpEndedAtMs = _cursor.getLong(_cursorIndexOfEndedAtMs);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpServerRunId;
            if (_cursor.isNull(_cursorIndexOfServerRunId)) {
              _tmpServerRunId = null;
            } else {
              _tmpServerRunId = _cursor.getString(_cursorIndexOfServerRunId);
            }
            final String _tmpServerStatus;
            if (_cursor.isNull(_cursorIndexOfServerStatus)) {
              _tmpServerStatus = null;
            } else {
              _tmpServerStatus = _cursor.getString(_cursorIndexOfServerStatus);
            }
            final String _tmpRejectionReason;
            if (_cursor.isNull(_cursorIndexOfRejectionReason)) {
              _tmpRejectionReason = null;
            } else {
              _tmpRejectionReason = _cursor.getString(_cursorIndexOfRejectionReason);
            }
            final Boolean _tmpCountsForTerritory;
            final Integer _tmp;
            // NULL, 0 and non-zero map to null, false and true, as in run.
            if (_cursor.isNull(_cursorIndexOfCountsForTerritory)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfCountsForTerritory);
            }
            _tmpCountsForTerritory = _tmp == null ? null : _tmp != 0;
            final Long _tmpAttributionDeadlineMs;
            if (_cursor.isNull(_cursorIndexOfAttributionDeadlineMs)) {
              _tmpAttributionDeadlineMs = null;
            } else {
              _tmpAttributionDeadlineMs = _cursor.getLong(_cursorIndexOfAttributionDeadlineMs);
            }
            final double _tmpDistanceM;
            _tmpDistanceM = _cursor.getDouble(_cursorIndexOfDistanceM);
            final double _tmpDurationGrossS;
            _tmpDurationGrossS = _cursor.getDouble(_cursorIndexOfDurationGrossS);
            final double _tmpDurationNetS;
            _tmpDurationNetS = _cursor.getDouble(_cursorIndexOfDurationNetS);
            final double _tmpBridgedM;
            _tmpBridgedM = _cursor.getDouble(_cursorIndexOfBridgedM);
            final double _tmpPeakHeat;
            _tmpPeakHeat = _cursor.getDouble(_cursorIndexOfPeakHeat);
            final int _tmpBlocksTouched;
            _tmpBlocksTouched = _cursor.getInt(_cursorIndexOfBlocksTouched);
            final String _tmpEncircledJson;
            if (_cursor.isNull(_cursorIndexOfEncircledJson)) {
              _tmpEncircledJson = null;
            } else {
              _tmpEncircledJson = _cursor.getString(_cursorIndexOfEncircledJson);
            }
            final String _tmpHeatJson;
            if (_cursor.isNull(_cursorIndexOfHeatJson)) {
              _tmpHeatJson = null;
            } else {
              _tmpHeatJson = _cursor.getString(_cursorIndexOfHeatJson);
            }
            final String _tmpPolylineJson;
            if (_cursor.isNull(_cursorIndexOfPolylineJson)) {
              _tmpPolylineJson = null;
            } else {
              _tmpPolylineJson = _cursor.getString(_cursorIndexOfPolylineJson);
            }
            final String _tmpGapsJson;
            if (_cursor.isNull(_cursorIndexOfGapsJson)) {
              _tmpGapsJson = null;
            } else {
              _tmpGapsJson = _cursor.getString(_cursorIndexOfGapsJson);
            }
            final String _tmpBlocksJson;
            if (_cursor.isNull(_cursorIndexOfBlocksJson)) {
              _tmpBlocksJson = null;
            } else {
              _tmpBlocksJson = _cursor.getString(_cursorIndexOfBlocksJson);
            }
            final String _tmpSkipReason;
            if (_cursor.isNull(_cursorIndexOfSkipReason)) {
              _tmpSkipReason = null;
            } else {
              _tmpSkipReason = _cursor.getString(_cursorIndexOfSkipReason);
            }
            final Long _tmpRecoveredAtMs;
            if (_cursor.isNull(_cursorIndexOfRecoveredAtMs)) {
              _tmpRecoveredAtMs = null;
            } else {
              _tmpRecoveredAtMs = _cursor.getLong(_cursorIndexOfRecoveredAtMs);
            }
            final String _tmpRecoveryReason;
            if (_cursor.isNull(_cursorIndexOfRecoveryReason)) {
              _tmpRecoveryReason = null;
            } else {
              _tmpRecoveryReason = _cursor.getString(_cursorIndexOfRecoveryReason);
            }
            final String _tmpTelemetryJson;
            if (_cursor.isNull(_cursorIndexOfTelemetryJson)) {
              _tmpTelemetryJson = null;
            } else {
              _tmpTelemetryJson = _cursor.getString(_cursorIndexOfTelemetryJson);
            }
            final Long _tmpResumedAtMs;
            if (_cursor.isNull(_cursorIndexOfResumedAtMs)) {
              _tmpResumedAtMs = null;
            } else {
              _tmpResumedAtMs = _cursor.getLong(_cursorIndexOfResumedAtMs);
            }
            final String _tmpReplacementClientRunId;
            if (_cursor.isNull(_cursorIndexOfReplacementClientRunId)) {
              _tmpReplacementClientRunId = null;
            } else {
              _tmpReplacementClientRunId = _cursor.getString(_cursorIndexOfReplacementClientRunId);
            }
            final Long _tmpRevisionPendingSinceMs;
            if (_cursor.isNull(_cursorIndexOfRevisionPendingSinceMs)) {
              _tmpRevisionPendingSinceMs = null;
            } else {
              _tmpRevisionPendingSinceMs = _cursor.getLong(_cursorIndexOfRevisionPendingSinceMs);
            }
            // The same 29-argument constructor call as in run; the argument order must track
            // LocalRun's parameter order here too.
            _result = new LocalRun(_tmpClientRunId,_tmpOwnerUid,_tmpSquadId,_tmpStartedAtMs,_tmpEndedAtMs,_tmpStatus,_tmpServerRunId,_tmpServerStatus,_tmpRejectionReason,_tmpCountsForTerritory,_tmpAttributionDeadlineMs,_tmpDistanceM,_tmpDurationGrossS,_tmpDurationNetS,_tmpBridgedM,_tmpPeakHeat,_tmpBlocksTouched,_tmpEncircledJson,_tmpHeatJson,_tmpPolylineJson,_tmpGapsJson,_tmpBlocksJson,_tmpSkipReason,_tmpRecoveredAtMs,_tmpRecoveryReason,_tmpTelemetryJson,_tmpResumedAtMs,_tmpReplacementClientRunId,_tmpRevisionPendingSinceMs);
          } else {
            // The Flow emits null when the run is absent, for example right after deleteRun, so
            // collectors must handle a null element.
            _result = null;
          }
          return _result;
        } finally {
          // Only the cursor is closed per emission; the query object stays bound because later
          // emissions reuse it.
          _cursor.close();
        }
      }

      // The bound query is released only when the callable itself is finalized, which ties the
      // query's lifetime to that of the Flow holding the callable.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // One-shot lookup of a run by the server's id instead of the local clientRunId. It returns null
  // when nothing matches.
  @Override
  public Object runByServerId(final String serverRunId,
      final Continuation<? super LocalRun> $completion) {
    // LIMIT 1 with no ORDER BY: if several rows share a serverRunId, the query does not fix which
    // one is returned. Runs with NULL serverRunId are never matched, because NULL = ? is not true.
    final String _sql = "SELECT * FROM local_runs WHERE serverRunId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // serverRunId is bound with bindString, so the argument must not be null.
    _statement.bindString(_argIndex, serverRunId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<LocalRun>() {
      @Override
      @Nullable
      public LocalRun call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfClientRunId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientRunId");
          final int _cursorIndexOfOwnerUid = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerUid");
          final int _cursorIndexOfSquadId = CursorUtil.getColumnIndexOrThrow(_cursor, "squadId");
          final int _cursorIndexOfStartedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "startedAtMs");
          final int _cursorIndexOfEndedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "endedAtMs");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfServerRunId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverRunId");
          final int _cursorIndexOfServerStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "serverStatus");
          final int _cursorIndexOfRejectionReason = CursorUtil.getColumnIndexOrThrow(_cursor, "rejectionReason");
          final int _cursorIndexOfCountsForTerritory = CursorUtil.getColumnIndexOrThrow(_cursor, "countsForTerritory");
          final int _cursorIndexOfAttributionDeadlineMs = CursorUtil.getColumnIndexOrThrow(_cursor, "attributionDeadlineMs");
          final int _cursorIndexOfDistanceM = CursorUtil.getColumnIndexOrThrow(_cursor, "distanceM");
          final int _cursorIndexOfDurationGrossS = CursorUtil.getColumnIndexOrThrow(_cursor, "durationGrossS");
          final int _cursorIndexOfDurationNetS = CursorUtil.getColumnIndexOrThrow(_cursor, "durationNetS");
          final int _cursorIndexOfBridgedM = CursorUtil.getColumnIndexOrThrow(_cursor, "bridgedM");
          final int _cursorIndexOfPeakHeat = CursorUtil.getColumnIndexOrThrow(_cursor, "peakHeat");
          final int _cursorIndexOfBlocksTouched = CursorUtil.getColumnIndexOrThrow(_cursor, "blocksTouched");
          final int _cursorIndexOfEncircledJson = CursorUtil.getColumnIndexOrThrow(_cursor, "encircledJson");
          final int _cursorIndexOfHeatJson = CursorUtil.getColumnIndexOrThrow(_cursor, "heatJson");
          final int _cursorIndexOfPolylineJson = CursorUtil.getColumnIndexOrThrow(_cursor, "polylineJson");
          final int _cursorIndexOfGapsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "gapsJson");
          final int _cursorIndexOfBlocksJson = CursorUtil.getColumnIndexOrThrow(_cursor, "blocksJson");
          final int _cursorIndexOfSkipReason = CursorUtil.getColumnIndexOrThrow(_cursor, "skipReason");
          final int _cursorIndexOfRecoveredAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "recoveredAtMs");
          final int _cursorIndexOfRecoveryReason = CursorUtil.getColumnIndexOrThrow(_cursor, "recoveryReason");
          final int _cursorIndexOfTelemetryJson = CursorUtil.getColumnIndexOrThrow(_cursor, "telemetryJson");
          final int _cursorIndexOfResumedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "resumedAtMs");
          final int _cursorIndexOfReplacementClientRunId = CursorUtil.getColumnIndexOrThrow(_cursor, "replacementClientRunId");
          final int _cursorIndexOfRevisionPendingSinceMs = CursorUtil.getColumnIndexOrThrow(_cursor, "revisionPendingSinceMs");
          final LocalRun _result;
          // At most one row exists because of LIMIT 1; an empty cursor yields null.
          if (_cursor.moveToFirst()) {
            final String _tmpClientRunId;
            _tmpClientRunId = _cursor.getString(_cursorIndexOfClientRunId);
            final String _tmpOwnerUid;
            if (_cursor.isNull(_cursorIndexOfOwnerUid)) {
              _tmpOwnerUid = null;
            } else {
              _tmpOwnerUid = _cursor.getString(_cursorIndexOfOwnerUid);
            }
            final String _tmpSquadId;
            if (_cursor.isNull(_cursorIndexOfSquadId)) {
              _tmpSquadId = null;
            } else {
              _tmpSquadId = _cursor.getString(_cursorIndexOfSquadId);
            }
            final long _tmpStartedAtMs;
            _tmpStartedAtMs = _cursor.getLong(_cursorIndexOfStartedAtMs);
            final Long _tmpEndedAtMs;
            if (_cursor.isNull(_cursorIndexOfEndedAtMs)) {
              _tmpEndedAtMs = null;
            } else {
              _tmpEndedAtMs = _cursor.getLong(_cursorIndexOfEndedAtMs);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpServerRunId;
            if (_cursor.isNull(_cursorIndexOfServerRunId)) {
              _tmpServerRunId = null;
            } else {
              _tmpServerRunId = _cursor.getString(_cursorIndexOfServerRunId);
            }
            final String _tmpServerStatus;
            if (_cursor.isNull(_cursorIndexOfServerStatus)) {
              _tmpServerStatus = null;
            } else {
              _tmpServerStatus = _cursor.getString(_cursorIndexOfServerStatus);
            }
            final String _tmpRejectionReason;
            if (_cursor.isNull(_cursorIndexOfRejectionReason)) {
              _tmpRejectionReason = null;
            } else {
              _tmpRejectionReason = _cursor.getString(_cursorIndexOfRejectionReason);
            }
            final Boolean _tmpCountsForTerritory;
            final Integer _tmp;
            if (_cursor.isNull(_cursorIndexOfCountsForTerritory)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfCountsForTerritory);
            }
            // Boolean decoding identical to run: non-zero gives true, 0 gives false, NULL gives
            // null.
            _tmpCountsForTerritory = _tmp == null ? null : _tmp != 0;
            final Long _tmpAttributionDeadlineMs;
            if (_cursor.isNull(_cursorIndexOfAttributionDeadlineMs)) {
              _tmpAttributionDeadlineMs = null;
            } else {
              _tmpAttributionDeadlineMs = _cursor.getLong(_cursorIndexOfAttributionDeadlineMs);
            }
            final double _tmpDistanceM;
            _tmpDistanceM = _cursor.getDouble(_cursorIndexOfDistanceM);
            final double _tmpDurationGrossS;
            _tmpDurationGrossS = _cursor.getDouble(_cursorIndexOfDurationGrossS);
            final double _tmpDurationNetS;
            _tmpDurationNetS = _cursor.getDouble(_cursorIndexOfDurationNetS);
            final double _tmpBridgedM;
            _tmpBridgedM = _cursor.getDouble(_cursorIndexOfBridgedM);
            final double _tmpPeakHeat;
            _tmpPeakHeat = _cursor.getDouble(_cursorIndexOfPeakHeat);
            final int _tmpBlocksTouched;
            _tmpBlocksTouched = _cursor.getInt(_cursorIndexOfBlocksTouched);
            final String _tmpEncircledJson;
            if (_cursor.isNull(_cursorIndexOfEncircledJson)) {
              _tmpEncircledJson = null;
            } else {
              _tmpEncircledJson = _cursor.getString(_cursorIndexOfEncircledJson);
            }
            final String _tmpHeatJson;
            if (_cursor.isNull(_cursorIndexOfHeatJson)) {
              _tmpHeatJson = null;
            } else {
              _tmpHeatJson = _cursor.getString(_cursorIndexOfHeatJson);
            }
            final String _tmpPolylineJson;
            if (_cursor.isNull(_cursorIndexOfPolylineJson)) {
              _tmpPolylineJson = null;
            } else {
              _tmpPolylineJson = _cursor.getString(_cursorIndexOfPolylineJson);
            }
            final String _tmpGapsJson;
            if (_cursor.isNull(_cursorIndexOfGapsJson)) {
              _tmpGapsJson = null;
            } else {
              _tmpGapsJson = _cursor.getString(_cursorIndexOfGapsJson);
            }
            final String _tmpBlocksJson;
            if (_cursor.isNull(_cursorIndexOfBlocksJson)) {
              _tmpBlocksJson = null;
            } else {
              _tmpBlocksJson = _cursor.getString(_cursorIndexOfBlocksJson);
            }
            final String _tmpSkipReason;
            if (_cursor.isNull(_cursorIndexOfSkipReason)) {
              _tmpSkipReason = null;
            } else {
              _tmpSkipReason = _cursor.getString(_cursorIndexOfSkipReason);
            }
            final Long _tmpRecoveredAtMs;
            if (_cursor.isNull(_cursorIndexOfRecoveredAtMs)) {
              _tmpRecoveredAtMs = null;
            } else {
              _tmpRecoveredAtMs = _cursor.getLong(_cursorIndexOfRecoveredAtMs);
            }
            final String _tmpRecoveryReason;
            if (_cursor.isNull(_cursorIndexOfRecoveryReason)) {
              _tmpRecoveryReason = null;
            } else {
              _tmpRecoveryReason = _cursor.getString(_cursorIndexOfRecoveryReason);
            }
            final String _tmpTelemetryJson;
            if (_cursor.isNull(_cursorIndexOfTelemetryJson)) {
              _tmpTelemetryJson = null;
            } else {
              _tmpTelemetryJson = _cursor.getString(_cursorIndexOfTelemetryJson);
            }
            final Long _tmpResumedAtMs;
            if (_cursor.isNull(_cursorIndexOfResumedAtMs)) {
              _tmpResumedAtMs = null;
            } else {
              _tmpResumedAtMs = _cursor.getLong(_cursorIndexOfResumedAtMs);
            }
            final String _tmpReplacementClientRunId;
            if (_cursor.isNull(_cursorIndexOfReplacementClientRunId)) {
              _tmpReplacementClientRunId = null;
            } else {
              _tmpReplacementClientRunId = _cursor.getString(_cursorIndexOfReplacementClientRunId);
            }
            final Long _tmpRevisionPendingSinceMs;
            if (_cursor.isNull(_cursorIndexOfRevisionPendingSinceMs)) {
              _tmpRevisionPendingSinceMs = null;
            } else {
              _tmpRevisionPendingSinceMs = _cursor.getLong(_cursorIndexOfRevisionPendingSinceMs);
            }
            // Same positional constructor call as the other single-run reads.
            _result = new LocalRun(_tmpClientRunId,_tmpOwnerUid,_tmpSquadId,_tmpStartedAtMs,_tmpEndedAtMs,_tmpStatus,_tmpServerRunId,_tmpServerStatus,_tmpRejectionReason,_tmpCountsForTerritory,_tmpAttributionDeadlineMs,_tmpDistanceM,_tmpDurationGrossS,_tmpDurationNetS,_tmpBridgedM,_tmpPeakHeat,_tmpBlocksTouched,_tmpEncircledJson,_tmpHeatJson,_tmpPolylineJson,_tmpGapsJson,_tmpBlocksJson,_tmpSkipReason,_tmpRecoveredAtMs,_tmpRecoveryReason,_tmpTelemetryJson,_tmpResumedAtMs,_tmpReplacementClientRunId,_tmpRevisionPendingSinceMs);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Cursor and pooled query are both released after this one-shot read, unlike the Flow
          // variants, which keep their query.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns a Flow of all runs not in status 'inflight', newest start first, optionally restricted
  // to one owner, re-emitted whenever local_runs changes.
  @Override
  public Flow<List<LocalRun>> history(final String ownerUid) {
    // The pattern (? IS NULL OR ownerUid = ?) lets one SQL text serve both cases: a null ownerUid
    // disables the filter, and a non-null one keeps only rows with that exact owner. With uid
    // "u1", a run whose ownerUid is NULL is excluded.
    final String _sql = "SELECT * FROM local_runs WHERE status != 'inflight' AND (? IS NULL OR ownerUid = ?) ORDER BY startedAtMs DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // The same ownerUid is bound to both placeholders: position 1 for the IS NULL test and
    // position 2 for the equality, so the two must always receive the same value.
    if (ownerUid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ownerUid);
    }
    _argIndex = 2;
    if (ownerUid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ownerUid);
    }
    // Only local_runs is watched; a status change made through updateRun, such as leaving
    // 'inflight', makes the run appear in the next emission.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"local_runs"}, new Callable<List<LocalRun>>() {
      @Override
      @NonNull
      public List<LocalRun> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfClientRunId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientRunId");
          final int _cursorIndexOfOwnerUid = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerUid");
          final int _cursorIndexOfSquadId = CursorUtil.getColumnIndexOrThrow(_cursor, "squadId");
          final int _cursorIndexOfStartedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "startedAtMs");
          final int _cursorIndexOfEndedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "endedAtMs");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfServerRunId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverRunId");
          final int _cursorIndexOfServerStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "serverStatus");
          final int _cursorIndexOfRejectionReason = CursorUtil.getColumnIndexOrThrow(_cursor, "rejectionReason");
          final int _cursorIndexOfCountsForTerritory = CursorUtil.getColumnIndexOrThrow(_cursor, "countsForTerritory");
          final int _cursorIndexOfAttributionDeadlineMs = CursorUtil.getColumnIndexOrThrow(_cursor, "attributionDeadlineMs");
          final int _cursorIndexOfDistanceM = CursorUtil.getColumnIndexOrThrow(_cursor, "distanceM");
          final int _cursorIndexOfDurationGrossS = CursorUtil.getColumnIndexOrThrow(_cursor, "durationGrossS");
          final int _cursorIndexOfDurationNetS = CursorUtil.getColumnIndexOrThrow(_cursor, "durationNetS");
          final int _cursorIndexOfBridgedM = CursorUtil.getColumnIndexOrThrow(_cursor, "bridgedM");
          final int _cursorIndexOfPeakHeat = CursorUtil.getColumnIndexOrThrow(_cursor, "peakHeat");
          final int _cursorIndexOfBlocksTouched = CursorUtil.getColumnIndexOrThrow(_cursor, "blocksTouched");
          final int _cursorIndexOfEncircledJson = CursorUtil.getColumnIndexOrThrow(_cursor, "encircledJson");
          final int _cursorIndexOfHeatJson = CursorUtil.getColumnIndexOrThrow(_cursor, "heatJson");
          final int _cursorIndexOfPolylineJson = CursorUtil.getColumnIndexOrThrow(_cursor, "polylineJson");
          final int _cursorIndexOfGapsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "gapsJson");
          final int _cursorIndexOfBlocksJson = CursorUtil.getColumnIndexOrThrow(_cursor, "blocksJson");
          final int _cursorIndexOfSkipReason = CursorUtil.getColumnIndexOrThrow(_cursor, "skipReason");
          final int _cursorIndexOfRecoveredAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "recoveredAtMs");
          final int _cursorIndexOfRecoveryReason = CursorUtil.getColumnIndexOrThrow(_cursor, "recoveryReason");
          final int _cursorIndexOfTelemetryJson = CursorUtil.getColumnIndexOrThrow(_cursor, "telemetryJson");
          final int _cursorIndexOfResumedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "resumedAtMs");
          final int _cursorIndexOfReplacementClientRunId = CursorUtil.getColumnIndexOrThrow(_cursor, "replacementClientRunId");
          final int _cursorIndexOfRevisionPendingSinceMs = CursorUtil.getColumnIndexOrThrow(_cursor, "revisionPendingSinceMs");
          // The list is presized from the cursor's row count to avoid regrowth while the rows are
          // mapped.
          final List<LocalRun> _result = new ArrayList<LocalRun>(_cursor.getCount());
          // moveToNext visits every row in ORDER BY startedAtMs DESC order; an empty result gives
          // an empty list, never null.
          while (_cursor.moveToNext()) {
            final LocalRun _item;
            final String _tmpClientRunId;
            _tmpClientRunId = _cursor.getString(_cursorIndexOfClientRunId);
            final String _tmpOwnerUid;
            if (_cursor.isNull(_cursorIndexOfOwnerUid)) {
              _tmpOwnerUid = null;
            } else {
              _tmpOwnerUid = _cursor.getString(_cursorIndexOfOwnerUid);
            }
            final String _tmpSquadId;
            if (_cursor.isNull(_cursorIndexOfSquadId)) {
              _tmpSquadId = null;
            } else {
              _tmpSquadId = _cursor.getString(_cursorIndexOfSquadId);
            }
            final long _tmpStartedAtMs;
            // startedAtMs is read as a primitive long; it is also the sort key that determines the
            // position of this row in the list.
            _tmpStartedAtMs = _cursor.getLong(_cursorIndexOfStartedAtMs);
            final Long _tmpEndedAtMs;
            if (_cursor.isNull(_cursorIndexOfEndedAtMs)) {
              _tmpEndedAtMs = null;
            } else {
              _tmpEndedAtMs = _cursor.getLong(_cursorIndexOfEndedAtMs);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpServerRunId;
            if (_cursor.isNull(_cursorIndexOfServerRunId)) {
              _tmpServerRunId = null;
            } else {
              _tmpServerRunId = _cursor.getString(_cursorIndexOfServerRunId);
            }
            final String _tmpServerStatus;
            if (_cursor.isNull(_cursorIndexOfServerStatus)) {
              _tmpServerStatus = null;
            } else {
              _tmpServerStatus = _cursor.getString(_cursorIndexOfServerStatus);
            }
            final String _tmpRejectionReason;
            if (_cursor.isNull(_cursorIndexOfRejectionReason)) {
              _tmpRejectionReason = null;
            } else {
              _tmpRejectionReason = _cursor.getString(_cursorIndexOfRejectionReason);
            }
            final Boolean _tmpCountsForTerritory;
            final Integer _tmp;
            if (_cursor.isNull(_cursorIndexOfCountsForTerritory)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfCountsForTerritory);
            }
            // Boolean decoding as in the single-row reads, done per row.
            _tmpCountsForTerritory = _tmp == null ? null : _tmp != 0;
            final Long _tmpAttributionDeadlineMs;
            if (_cursor.isNull(_cursorIndexOfAttributionDeadlineMs)) {
              _tmpAttributionDeadlineMs = null;
            } else {
              _tmpAttributionDeadlineMs = _cursor.getLong(_cursorIndexOfAttributionDeadlineMs);
            }
            final double _tmpDistanceM;
            _tmpDistanceM = _cursor.getDouble(_cursorIndexOfDistanceM);
            final double _tmpDurationGrossS;
            _tmpDurationGrossS = _cursor.getDouble(_cursorIndexOfDurationGrossS);
            final double _tmpDurationNetS;
            _tmpDurationNetS = _cursor.getDouble(_cursorIndexOfDurationNetS);
            final double _tmpBridgedM;
            _tmpBridgedM = _cursor.getDouble(_cursorIndexOfBridgedM);
            final double _tmpPeakHeat;
            _tmpPeakHeat = _cursor.getDouble(_cursorIndexOfPeakHeat);
            final int _tmpBlocksTouched;
            _tmpBlocksTouched = _cursor.getInt(_cursorIndexOfBlocksTouched);
            final String _tmpEncircledJson;
            if (_cursor.isNull(_cursorIndexOfEncircledJson)) {
              _tmpEncircledJson = null;
            } else {
              _tmpEncircledJson = _cursor.getString(_cursorIndexOfEncircledJson);
            }
            final String _tmpHeatJson;
            if (_cursor.isNull(_cursorIndexOfHeatJson)) {
              _tmpHeatJson = null;
            } else {
              _tmpHeatJson = _cursor.getString(_cursorIndexOfHeatJson);
            }
            final String _tmpPolylineJson;
            if (_cursor.isNull(_cursorIndexOfPolylineJson)) {
              _tmpPolylineJson = null;
            } else {
              _tmpPolylineJson = _cursor.getString(_cursorIndexOfPolylineJson);
            }
            final String _tmpGapsJson;
            if (_cursor.isNull(_cursorIndexOfGapsJson)) {
              _tmpGapsJson = null;
            } else {
              _tmpGapsJson = _cursor.getString(_cursorIndexOfGapsJson);
            }
            final String _tmpBlocksJson;
            if (_cursor.isNull(_cursorIndexOfBlocksJson)) {
              _tmpBlocksJson = null;
            } else {
              _tmpBlocksJson = _cursor.getString(_cursorIndexOfBlocksJson);
            }
            final String _tmpSkipReason;
            if (_cursor.isNull(_cursorIndexOfSkipReason)) {
              _tmpSkipReason = null;
            } else {
              _tmpSkipReason = _cursor.getString(_cursorIndexOfSkipReason);
            }
            final Long _tmpRecoveredAtMs;
            if (_cursor.isNull(_cursorIndexOfRecoveredAtMs)) {
              _tmpRecoveredAtMs = null;
            } else {
              _tmpRecoveredAtMs = _cursor.getLong(_cursorIndexOfRecoveredAtMs);
            }
            final String _tmpRecoveryReason;
            if (_cursor.isNull(_cursorIndexOfRecoveryReason)) {
              _tmpRecoveryReason = null;
            } else {
              _tmpRecoveryReason = _cursor.getString(_cursorIndexOfRecoveryReason);
            }
            final String _tmpTelemetryJson;
            if (_cursor.isNull(_cursorIndexOfTelemetryJson)) {
              _tmpTelemetryJson = null;
            } else {
              _tmpTelemetryJson = _cursor.getString(_cursorIndexOfTelemetryJson);
            }
            final Long _tmpResumedAtMs;
            if (_cursor.isNull(_cursorIndexOfResumedAtMs)) {
              _tmpResumedAtMs = null;
            } else {
              _tmpResumedAtMs = _cursor.getLong(_cursorIndexOfResumedAtMs);
            }
            final String _tmpReplacementClientRunId;
            if (_cursor.isNull(_cursorIndexOfReplacementClientRunId)) {
              _tmpReplacementClientRunId = null;
            } else {
              _tmpReplacementClientRunId = _cursor.getString(_cursorIndexOfReplacementClientRunId);
            }
            final Long _tmpRevisionPendingSinceMs;
            if (_cursor.isNull(_cursorIndexOfRevisionPendingSinceMs)) {
              _tmpRevisionPendingSinceMs = null;
            } else {
              _tmpRevisionPendingSinceMs = _cursor.getLong(_cursorIndexOfRevisionPendingSinceMs);
            }
            // Each row builds a new LocalRun with the same 29-argument order as the single-row
            // reads.
            _item = new LocalRun(_tmpClientRunId,_tmpOwnerUid,_tmpSquadId,_tmpStartedAtMs,_tmpEndedAtMs,_tmpStatus,_tmpServerRunId,_tmpServerStatus,_tmpRejectionReason,_tmpCountsForTerritory,_tmpAttributionDeadlineMs,_tmpDistanceM,_tmpDurationGrossS,_tmpDurationNetS,_tmpBridgedM,_tmpPeakHeat,_tmpBlocksTouched,_tmpEncircledJson,_tmpHeatJson,_tmpPolylineJson,_tmpGapsJson,_tmpBlocksJson,_tmpSkipReason,_tmpRecoveredAtMs,_tmpRecoveryReason,_tmpTelemetryJson,_tmpResumedAtMs,_tmpReplacementClientRunId,_tmpRevisionPendingSinceMs);
            _result.add(_item);
          }
          // Each emission delivers a new list; earlier lists are not updated when the table
          // changes.
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // As in observeRun, the query with both owner bindings is released only when the callable is
      // finalized, since every emission re-executes it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // One-shot list of runs in an exact status, oldest start first, optionally restricted to one
  // owner.
  @Override
  public Object withStatus(final String status, final String ownerUid,
      final Continuation<? super List<LocalRun>> $completion) {
    // status = ? requires an exact, case-sensitive text match under SQLite's default collation.
    // ORDER BY startedAtMs has no DESC, so the oldest run comes first, the reverse of history.
    final String _sql = "SELECT * FROM local_runs WHERE status = ? AND (? IS NULL OR ownerUid = ?) ORDER BY startedAtMs";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // status takes position 1 and is bound without a null check. The owner occupies positions 2
    // and 3, hence a pool size of 3.
    _statement.bindString(_argIndex, status);
    _argIndex = 2;
    // A null ownerUid binds NULL to both owner positions, making the owner condition true for
    // every row.
    if (ownerUid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ownerUid);
    }
    _argIndex = 3;
    if (ownerUid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ownerUid);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<LocalRun>>() {
      @Override
      @NonNull
      public List<LocalRun> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfClientRunId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientRunId");
          final int _cursorIndexOfOwnerUid = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerUid");
          final int _cursorIndexOfSquadId = CursorUtil.getColumnIndexOrThrow(_cursor, "squadId");
          final int _cursorIndexOfStartedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "startedAtMs");
          final int _cursorIndexOfEndedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "endedAtMs");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfServerRunId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverRunId");
          final int _cursorIndexOfServerStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "serverStatus");
          final int _cursorIndexOfRejectionReason = CursorUtil.getColumnIndexOrThrow(_cursor, "rejectionReason");
          final int _cursorIndexOfCountsForTerritory = CursorUtil.getColumnIndexOrThrow(_cursor, "countsForTerritory");
          final int _cursorIndexOfAttributionDeadlineMs = CursorUtil.getColumnIndexOrThrow(_cursor, "attributionDeadlineMs");
          final int _cursorIndexOfDistanceM = CursorUtil.getColumnIndexOrThrow(_cursor, "distanceM");
          final int _cursorIndexOfDurationGrossS = CursorUtil.getColumnIndexOrThrow(_cursor, "durationGrossS");
          final int _cursorIndexOfDurationNetS = CursorUtil.getColumnIndexOrThrow(_cursor, "durationNetS");
          final int _cursorIndexOfBridgedM = CursorUtil.getColumnIndexOrThrow(_cursor, "bridgedM");
          final int _cursorIndexOfPeakHeat = CursorUtil.getColumnIndexOrThrow(_cursor, "peakHeat");
          final int _cursorIndexOfBlocksTouched = CursorUtil.getColumnIndexOrThrow(_cursor, "blocksTouched");
          final int _cursorIndexOfEncircledJson = CursorUtil.getColumnIndexOrThrow(_cursor, "encircledJson");
          final int _cursorIndexOfHeatJson = CursorUtil.getColumnIndexOrThrow(_cursor, "heatJson");
          final int _cursorIndexOfPolylineJson = CursorUtil.getColumnIndexOrThrow(_cursor, "polylineJson");
          final int _cursorIndexOfGapsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "gapsJson");
          final int _cursorIndexOfBlocksJson = CursorUtil.getColumnIndexOrThrow(_cursor, "blocksJson");
          final int _cursorIndexOfSkipReason = CursorUtil.getColumnIndexOrThrow(_cursor, "skipReason");
          final int _cursorIndexOfRecoveredAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "recoveredAtMs");
          final int _cursorIndexOfRecoveryReason = CursorUtil.getColumnIndexOrThrow(_cursor, "recoveryReason");
          final int _cursorIndexOfTelemetryJson = CursorUtil.getColumnIndexOrThrow(_cursor, "telemetryJson");
          final int _cursorIndexOfResumedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "resumedAtMs");
          final int _cursorIndexOfReplacementClientRunId = CursorUtil.getColumnIndexOrThrow(_cursor, "replacementClientRunId");
          final int _cursorIndexOfRevisionPendingSinceMs = CursorUtil.getColumnIndexOrThrow(_cursor, "revisionPendingSinceMs");
          // Rows are collected in ascending start time; an empty result yields an empty list.
          final List<LocalRun> _result = new ArrayList<LocalRun>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final LocalRun _item;
            final String _tmpClientRunId;
            _tmpClientRunId = _cursor.getString(_cursorIndexOfClientRunId);
            final String _tmpOwnerUid;
            if (_cursor.isNull(_cursorIndexOfOwnerUid)) {
              _tmpOwnerUid = null;
            } else {
              _tmpOwnerUid = _cursor.getString(_cursorIndexOfOwnerUid);
            }
            final String _tmpSquadId;
            if (_cursor.isNull(_cursorIndexOfSquadId)) {
              _tmpSquadId = null;
            } else {
              _tmpSquadId = _cursor.getString(_cursorIndexOfSquadId);
            }
            final long _tmpStartedAtMs;
            _tmpStartedAtMs = _cursor.getLong(_cursorIndexOfStartedAtMs);
            final Long _tmpEndedAtMs;
            if (_cursor.isNull(_cursorIndexOfEndedAtMs)) {
              _tmpEndedAtMs = null;
            } else {
              _tmpEndedAtMs = _cursor.getLong(_cursorIndexOfEndedAtMs);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpServerRunId;
            if (_cursor.isNull(_cursorIndexOfServerRunId)) {
              _tmpServerRunId = null;
            } else {
              _tmpServerRunId = _cursor.getString(_cursorIndexOfServerRunId);
            }
            final String _tmpServerStatus;
            if (_cursor.isNull(_cursorIndexOfServerStatus)) {
              _tmpServerStatus = null;
            } else {
              _tmpServerStatus = _cursor.getString(_cursorIndexOfServerStatus);
            }
            final String _tmpRejectionReason;
            if (_cursor.isNull(_cursorIndexOfRejectionReason)) {
              _tmpRejectionReason = null;
            } else {
              _tmpRejectionReason = _cursor.getString(_cursorIndexOfRejectionReason);
            }
            final Boolean _tmpCountsForTerritory;
            final Integer _tmp;
            if (_cursor.isNull(_cursorIndexOfCountsForTerritory)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfCountsForTerritory);
            }
            // Non-zero integers become true, 0 false, NULL null.
            _tmpCountsForTerritory = _tmp == null ? null : _tmp != 0;
            final Long _tmpAttributionDeadlineMs;
            if (_cursor.isNull(_cursorIndexOfAttributionDeadlineMs)) {
              _tmpAttributionDeadlineMs = null;
            } else {
              _tmpAttributionDeadlineMs = _cursor.getLong(_cursorIndexOfAttributionDeadlineMs);
            }
            final double _tmpDistanceM;
            _tmpDistanceM = _cursor.getDouble(_cursorIndexOfDistanceM);
            final double _tmpDurationGrossS;
            _tmpDurationGrossS = _cursor.getDouble(_cursorIndexOfDurationGrossS);
            final double _tmpDurationNetS;
            _tmpDurationNetS = _cursor.getDouble(_cursorIndexOfDurationNetS);
            final double _tmpBridgedM;
            _tmpBridgedM = _cursor.getDouble(_cursorIndexOfBridgedM);
            final double _tmpPeakHeat;
            _tmpPeakHeat = _cursor.getDouble(_cursorIndexOfPeakHeat);
            final int _tmpBlocksTouched;
            _tmpBlocksTouched = _cursor.getInt(_cursorIndexOfBlocksTouched);
            final String _tmpEncircledJson;
            if (_cursor.isNull(_cursorIndexOfEncircledJson)) {
              _tmpEncircledJson = null;
            } else {
              _tmpEncircledJson = _cursor.getString(_cursorIndexOfEncircledJson);
            }
            final String _tmpHeatJson;
            if (_cursor.isNull(_cursorIndexOfHeatJson)) {
              _tmpHeatJson = null;
            } else {
              _tmpHeatJson = _cursor.getString(_cursorIndexOfHeatJson);
            }
            final String _tmpPolylineJson;
            if (_cursor.isNull(_cursorIndexOfPolylineJson)) {
              _tmpPolylineJson = null;
            } else {
              _tmpPolylineJson = _cursor.getString(_cursorIndexOfPolylineJson);
            }
            final String _tmpGapsJson;
            if (_cursor.isNull(_cursorIndexOfGapsJson)) {
              _tmpGapsJson = null;
            } else {
              _tmpGapsJson = _cursor.getString(_cursorIndexOfGapsJson);
            }
            final String _tmpBlocksJson;
            if (_cursor.isNull(_cursorIndexOfBlocksJson)) {
              _tmpBlocksJson = null;
            } else {
              _tmpBlocksJson = _cursor.getString(_cursorIndexOfBlocksJson);
            }
            final String _tmpSkipReason;
            if (_cursor.isNull(_cursorIndexOfSkipReason)) {
              _tmpSkipReason = null;
            } else {
              _tmpSkipReason = _cursor.getString(_cursorIndexOfSkipReason);
            }
            final Long _tmpRecoveredAtMs;
            if (_cursor.isNull(_cursorIndexOfRecoveredAtMs)) {
              _tmpRecoveredAtMs = null;
            } else {
              _tmpRecoveredAtMs = _cursor.getLong(_cursorIndexOfRecoveredAtMs);
            }
            final String _tmpRecoveryReason;
            if (_cursor.isNull(_cursorIndexOfRecoveryReason)) {
              _tmpRecoveryReason = null;
            } else {
              _tmpRecoveryReason = _cursor.getString(_cursorIndexOfRecoveryReason);
            }
            final String _tmpTelemetryJson;
            if (_cursor.isNull(_cursorIndexOfTelemetryJson)) {
              _tmpTelemetryJson = null;
            } else {
              _tmpTelemetryJson = _cursor.getString(_cursorIndexOfTelemetryJson);
            }
            final Long _tmpResumedAtMs;
            if (_cursor.isNull(_cursorIndexOfResumedAtMs)) {
              _tmpResumedAtMs = null;
            } else {
              _tmpResumedAtMs = _cursor.getLong(_cursorIndexOfResumedAtMs);
            }
            final String _tmpReplacementClientRunId;
            if (_cursor.isNull(_cursorIndexOfReplacementClientRunId)) {
              _tmpReplacementClientRunId = null;
            } else {
              _tmpReplacementClientRunId = _cursor.getString(_cursorIndexOfReplacementClientRunId);
            }
            final Long _tmpRevisionPendingSinceMs;
            if (_cursor.isNull(_cursorIndexOfRevisionPendingSinceMs)) {
              _tmpRevisionPendingSinceMs = null;
            } else {
              _tmpRevisionPendingSinceMs = _cursor.getLong(_cursorIndexOfRevisionPendingSinceMs);
            }
            // Same constructor order as the other reads; changing LocalRun's parameters means
            // updating each of these calls.
            _item = new LocalRun(_tmpClientRunId,_tmpOwnerUid,_tmpSquadId,_tmpStartedAtMs,_tmpEndedAtMs,_tmpStatus,_tmpServerRunId,_tmpServerStatus,_tmpRejectionReason,_tmpCountsForTerritory,_tmpAttributionDeadlineMs,_tmpDistanceM,_tmpDurationGrossS,_tmpDurationNetS,_tmpBridgedM,_tmpPeakHeat,_tmpBlocksTouched,_tmpEncircledJson,_tmpHeatJson,_tmpPolylineJson,_tmpGapsJson,_tmpBlocksJson,_tmpSkipReason,_tmpRecoveredAtMs,_tmpRecoveryReason,_tmpTelemetryJson,_tmpResumedAtMs,_tmpReplacementClientRunId,_tmpRevisionPendingSinceMs);
            _result.add(_item);
          }
          // The snapshot list is returned once; later changes to the table are not reflected in
          // it.
          return _result;
        } finally {
          _cursor.close();
          // Pooled query released after the read, since this method does not re-query.
          _statement.release();
        }
      }
    }, $completion);
  }

  // One-shot list of runs that are in status 'uploading', have no server id yet and carry no skip
  // reason, oldest start first.
  @Override
  public Object pendingUploads(final String ownerUid,
      final Continuation<? super List<LocalRun>> $completion) {
    // A run leaves this list once serverRunId is set, once skipReason is set, or once status
    // changes, whichever comes first. With ownerUid null, runs of all owners are included.
    final String _sql = "SELECT * FROM local_runs WHERE status = 'uploading' AND serverRunId IS NULL AND skipReason IS NULL AND (? IS NULL OR ownerUid = ?) ORDER BY startedAtMs";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    // Positions 1 and 2 both receive ownerUid, as in history.
    int _argIndex = 1;
    if (ownerUid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ownerUid);
    }
    _argIndex = 2;
    if (ownerUid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ownerUid);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<LocalRun>>() {
      @Override
      @NonNull
      public List<LocalRun> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfClientRunId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientRunId");
          final int _cursorIndexOfOwnerUid = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerUid");
          final int _cursorIndexOfSquadId = CursorUtil.getColumnIndexOrThrow(_cursor, "squadId");
          final int _cursorIndexOfStartedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "startedAtMs");
          final int _cursorIndexOfEndedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "endedAtMs");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfServerRunId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverRunId");
          final int _cursorIndexOfServerStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "serverStatus");
          final int _cursorIndexOfRejectionReason = CursorUtil.getColumnIndexOrThrow(_cursor, "rejectionReason");
          final int _cursorIndexOfCountsForTerritory = CursorUtil.getColumnIndexOrThrow(_cursor, "countsForTerritory");
          final int _cursorIndexOfAttributionDeadlineMs = CursorUtil.getColumnIndexOrThrow(_cursor, "attributionDeadlineMs");
          final int _cursorIndexOfDistanceM = CursorUtil.getColumnIndexOrThrow(_cursor, "distanceM");
          final int _cursorIndexOfDurationGrossS = CursorUtil.getColumnIndexOrThrow(_cursor, "durationGrossS");
          final int _cursorIndexOfDurationNetS = CursorUtil.getColumnIndexOrThrow(_cursor, "durationNetS");
          final int _cursorIndexOfBridgedM = CursorUtil.getColumnIndexOrThrow(_cursor, "bridgedM");
          final int _cursorIndexOfPeakHeat = CursorUtil.getColumnIndexOrThrow(_cursor, "peakHeat");
          final int _cursorIndexOfBlocksTouched = CursorUtil.getColumnIndexOrThrow(_cursor, "blocksTouched");
          final int _cursorIndexOfEncircledJson = CursorUtil.getColumnIndexOrThrow(_cursor, "encircledJson");
          final int _cursorIndexOfHeatJson = CursorUtil.getColumnIndexOrThrow(_cursor, "heatJson");
          final int _cursorIndexOfPolylineJson = CursorUtil.getColumnIndexOrThrow(_cursor, "polylineJson");
          final int _cursorIndexOfGapsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "gapsJson");
          final int _cursorIndexOfBlocksJson = CursorUtil.getColumnIndexOrThrow(_cursor, "blocksJson");
          final int _cursorIndexOfSkipReason = CursorUtil.getColumnIndexOrThrow(_cursor, "skipReason");
          final int _cursorIndexOfRecoveredAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "recoveredAtMs");
          final int _cursorIndexOfRecoveryReason = CursorUtil.getColumnIndexOrThrow(_cursor, "recoveryReason");
          final int _cursorIndexOfTelemetryJson = CursorUtil.getColumnIndexOrThrow(_cursor, "telemetryJson");
          final int _cursorIndexOfResumedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "resumedAtMs");
          final int _cursorIndexOfReplacementClientRunId = CursorUtil.getColumnIndexOrThrow(_cursor, "replacementClientRunId");
          final int _cursorIndexOfRevisionPendingSinceMs = CursorUtil.getColumnIndexOrThrow(_cursor, "revisionPendingSinceMs");
          // Each row that passes the filters becomes one LocalRun in start-time order.
          final List<LocalRun> _result = new ArrayList<LocalRun>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final LocalRun _item;
            final String _tmpClientRunId;
            _tmpClientRunId = _cursor.getString(_cursorIndexOfClientRunId);
            final String _tmpOwnerUid;
            if (_cursor.isNull(_cursorIndexOfOwnerUid)) {
              _tmpOwnerUid = null;
            } else {
              _tmpOwnerUid = _cursor.getString(_cursorIndexOfOwnerUid);
            }
            final String _tmpSquadId;
            if (_cursor.isNull(_cursorIndexOfSquadId)) {
              _tmpSquadId = null;
            } else {
              _tmpSquadId = _cursor.getString(_cursorIndexOfSquadId);
            }
            final long _tmpStartedAtMs;
            _tmpStartedAtMs = _cursor.getLong(_cursorIndexOfStartedAtMs);
            final Long _tmpEndedAtMs;
            if (_cursor.isNull(_cursorIndexOfEndedAtMs)) {
              _tmpEndedAtMs = null;
            } else {
              _tmpEndedAtMs = _cursor.getLong(_cursorIndexOfEndedAtMs);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpServerRunId;
            // serverRunId is still read through the NULL check even though the WHERE clause
            // already guarantees NULL here, so every row in this list has a null serverRunId.
            if (_cursor.isNull(_cursorIndexOfServerRunId)) {
              _tmpServerRunId = null;
            } else {
              _tmpServerRunId = _cursor.getString(_cursorIndexOfServerRunId);
            }
            final String _tmpServerStatus;
            if (_cursor.isNull(_cursorIndexOfServerStatus)) {
              _tmpServerStatus = null;
            } else {
              _tmpServerStatus = _cursor.getString(_cursorIndexOfServerStatus);
            }
            final String _tmpRejectionReason;
            if (_cursor.isNull(_cursorIndexOfRejectionReason)) {
              _tmpRejectionReason = null;
            } else {
              _tmpRejectionReason = _cursor.getString(_cursorIndexOfRejectionReason);
            }
            final Boolean _tmpCountsForTerritory;
            final Integer _tmp;
            if (_cursor.isNull(_cursorIndexOfCountsForTerritory)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfCountsForTerritory);
            }
            _tmpCountsForTerritory = _tmp == null ? null : _tmp != 0;
            final Long _tmpAttributionDeadlineMs;
            if (_cursor.isNull(_cursorIndexOfAttributionDeadlineMs)) {
              _tmpAttributionDeadlineMs = null;
            } else {
              _tmpAttributionDeadlineMs = _cursor.getLong(_cursorIndexOfAttributionDeadlineMs);
            }
            final double _tmpDistanceM;
            _tmpDistanceM = _cursor.getDouble(_cursorIndexOfDistanceM);
            final double _tmpDurationGrossS;
            _tmpDurationGrossS = _cursor.getDouble(_cursorIndexOfDurationGrossS);
            final double _tmpDurationNetS;
            _tmpDurationNetS = _cursor.getDouble(_cursorIndexOfDurationNetS);
            final double _tmpBridgedM;
            _tmpBridgedM = _cursor.getDouble(_cursorIndexOfBridgedM);
            final double _tmpPeakHeat;
            _tmpPeakHeat = _cursor.getDouble(_cursorIndexOfPeakHeat);
            final int _tmpBlocksTouched;
            _tmpBlocksTouched = _cursor.getInt(_cursorIndexOfBlocksTouched);
            final String _tmpEncircledJson;
            if (_cursor.isNull(_cursorIndexOfEncircledJson)) {
              _tmpEncircledJson = null;
            } else {
              _tmpEncircledJson = _cursor.getString(_cursorIndexOfEncircledJson);
            }
            final String _tmpHeatJson;
            if (_cursor.isNull(_cursorIndexOfHeatJson)) {
              _tmpHeatJson = null;
            } else {
              _tmpHeatJson = _cursor.getString(_cursorIndexOfHeatJson);
            }
            final String _tmpPolylineJson;
            if (_cursor.isNull(_cursorIndexOfPolylineJson)) {
              _tmpPolylineJson = null;
            } else {
              _tmpPolylineJson = _cursor.getString(_cursorIndexOfPolylineJson);
            }
            final String _tmpGapsJson;
            if (_cursor.isNull(_cursorIndexOfGapsJson)) {
              _tmpGapsJson = null;
            } else {
              _tmpGapsJson = _cursor.getString(_cursorIndexOfGapsJson);
            }
            final String _tmpBlocksJson;
            if (_cursor.isNull(_cursorIndexOfBlocksJson)) {
              _tmpBlocksJson = null;
            } else {
              _tmpBlocksJson = _cursor.getString(_cursorIndexOfBlocksJson);
            }
            // Likewise skipReason is NULL for every row returned, since the query excludes rows
            // that have one.
            final String _tmpSkipReason;
            if (_cursor.isNull(_cursorIndexOfSkipReason)) {
              _tmpSkipReason = null;
            } else {
              _tmpSkipReason = _cursor.getString(_cursorIndexOfSkipReason);
            }
            final Long _tmpRecoveredAtMs;
            if (_cursor.isNull(_cursorIndexOfRecoveredAtMs)) {
              _tmpRecoveredAtMs = null;
            } else {
              _tmpRecoveredAtMs = _cursor.getLong(_cursorIndexOfRecoveredAtMs);
            }
            final String _tmpRecoveryReason;
            if (_cursor.isNull(_cursorIndexOfRecoveryReason)) {
              _tmpRecoveryReason = null;
            } else {
              _tmpRecoveryReason = _cursor.getString(_cursorIndexOfRecoveryReason);
            }
            final String _tmpTelemetryJson;
            if (_cursor.isNull(_cursorIndexOfTelemetryJson)) {
              _tmpTelemetryJson = null;
            } else {
              _tmpTelemetryJson = _cursor.getString(_cursorIndexOfTelemetryJson);
            }
            final Long _tmpResumedAtMs;
            if (_cursor.isNull(_cursorIndexOfResumedAtMs)) {
              _tmpResumedAtMs = null;
            } else {
              _tmpResumedAtMs = _cursor.getLong(_cursorIndexOfResumedAtMs);
            }
            final String _tmpReplacementClientRunId;
            if (_cursor.isNull(_cursorIndexOfReplacementClientRunId)) {
              _tmpReplacementClientRunId = null;
            } else {
              _tmpReplacementClientRunId = _cursor.getString(_cursorIndexOfReplacementClientRunId);
            }
            final Long _tmpRevisionPendingSinceMs;
            if (_cursor.isNull(_cursorIndexOfRevisionPendingSinceMs)) {
              _tmpRevisionPendingSinceMs = null;
            } else {
              _tmpRevisionPendingSinceMs = _cursor.getLong(_cursorIndexOfRevisionPendingSinceMs);
            }
            _item = new LocalRun(_tmpClientRunId,_tmpOwnerUid,_tmpSquadId,_tmpStartedAtMs,_tmpEndedAtMs,_tmpStatus,_tmpServerRunId,_tmpServerStatus,_tmpRejectionReason,_tmpCountsForTerritory,_tmpAttributionDeadlineMs,_tmpDistanceM,_tmpDurationGrossS,_tmpDurationNetS,_tmpBridgedM,_tmpPeakHeat,_tmpBlocksTouched,_tmpEncircledJson,_tmpHeatJson,_tmpPolylineJson,_tmpGapsJson,_tmpBlocksJson,_tmpSkipReason,_tmpRecoveredAtMs,_tmpRecoveryReason,_tmpTelemetryJson,_tmpResumedAtMs,_tmpReplacementClientRunId,_tmpRevisionPendingSinceMs);
            _result.add(_item);
          }
          // An empty list means no run for this owner is waiting for a first upload.
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // One-shot list of runs waiting for a revision, returned as a snapshot in ascending start order.
  @Override
  public Object pendingRevisions(final String ownerUid,
      final Continuation<? super List<LocalRun>> $completion) {
    // These are runs in 'uploading' or 'validated' whose revisionPendingSinceMs is set and whose
    // skipReason is NULL, oldest start first. serverRunId is not tested. A run with no server id and
    // a pending revision therefore appears both here and in pendingUploads.
    final String _sql = "SELECT * FROM local_runs WHERE status IN ('uploading', 'validated') AND revisionPendingSinceMs IS NOT NULL AND skipReason IS NULL AND (? IS NULL OR ownerUid = ?) ORDER BY startedAtMs";
    // Pool size 2 for the two owner positions; the statuses are literals in the SQL, so they need
    // no binding.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null ownerUid binds NULL to both positions and includes runs of every owner.
    if (ownerUid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ownerUid);
    }
    _argIndex = 2;
    if (ownerUid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ownerUid);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<LocalRun>>() {
      @Override
      @NonNull
      public List<LocalRun> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfClientRunId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientRunId");
          final int _cursorIndexOfOwnerUid = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerUid");
          final int _cursorIndexOfSquadId = CursorUtil.getColumnIndexOrThrow(_cursor, "squadId");
          final int _cursorIndexOfStartedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "startedAtMs");
          final int _cursorIndexOfEndedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "endedAtMs");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfServerRunId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverRunId");
          final int _cursorIndexOfServerStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "serverStatus");
          final int _cursorIndexOfRejectionReason = CursorUtil.getColumnIndexOrThrow(_cursor, "rejectionReason");
          final int _cursorIndexOfCountsForTerritory = CursorUtil.getColumnIndexOrThrow(_cursor, "countsForTerritory");
          final int _cursorIndexOfAttributionDeadlineMs = CursorUtil.getColumnIndexOrThrow(_cursor, "attributionDeadlineMs");
          final int _cursorIndexOfDistanceM = CursorUtil.getColumnIndexOrThrow(_cursor, "distanceM");
          final int _cursorIndexOfDurationGrossS = CursorUtil.getColumnIndexOrThrow(_cursor, "durationGrossS");
          final int _cursorIndexOfDurationNetS = CursorUtil.getColumnIndexOrThrow(_cursor, "durationNetS");
          final int _cursorIndexOfBridgedM = CursorUtil.getColumnIndexOrThrow(_cursor, "bridgedM");
          final int _cursorIndexOfPeakHeat = CursorUtil.getColumnIndexOrThrow(_cursor, "peakHeat");
          final int _cursorIndexOfBlocksTouched = CursorUtil.getColumnIndexOrThrow(_cursor, "blocksTouched");
          final int _cursorIndexOfEncircledJson = CursorUtil.getColumnIndexOrThrow(_cursor, "encircledJson");
          final int _cursorIndexOfHeatJson = CursorUtil.getColumnIndexOrThrow(_cursor, "heatJson");
          final int _cursorIndexOfPolylineJson = CursorUtil.getColumnIndexOrThrow(_cursor, "polylineJson");
          final int _cursorIndexOfGapsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "gapsJson");
          final int _cursorIndexOfBlocksJson = CursorUtil.getColumnIndexOrThrow(_cursor, "blocksJson");
          final int _cursorIndexOfSkipReason = CursorUtil.getColumnIndexOrThrow(_cursor, "skipReason");
          final int _cursorIndexOfRecoveredAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "recoveredAtMs");
          final int _cursorIndexOfRecoveryReason = CursorUtil.getColumnIndexOrThrow(_cursor, "recoveryReason");
          final int _cursorIndexOfTelemetryJson = CursorUtil.getColumnIndexOrThrow(_cursor, "telemetryJson");
          final int _cursorIndexOfResumedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "resumedAtMs");
          final int _cursorIndexOfReplacementClientRunId = CursorUtil.getColumnIndexOrThrow(_cursor, "replacementClientRunId");
          final int _cursorIndexOfRevisionPendingSinceMs = CursorUtil.getColumnIndexOrThrow(_cursor, "revisionPendingSinceMs");
          // Rows are mapped one by one in ascending startedAtMs.
          final List<LocalRun> _result = new ArrayList<LocalRun>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final LocalRun _item;
            final String _tmpClientRunId;
            _tmpClientRunId = _cursor.getString(_cursorIndexOfClientRunId);
            final String _tmpOwnerUid;
            if (_cursor.isNull(_cursorIndexOfOwnerUid)) {
              _tmpOwnerUid = null;
            } else {
              _tmpOwnerUid = _cursor.getString(_cursorIndexOfOwnerUid);
            }
            final String _tmpSquadId;
            if (_cursor.isNull(_cursorIndexOfSquadId)) {
              _tmpSquadId = null;
            } else {
              _tmpSquadId = _cursor.getString(_cursorIndexOfSquadId);
            }
            final long _tmpStartedAtMs;
            _tmpStartedAtMs = _cursor.getLong(_cursorIndexOfStartedAtMs);
            final Long _tmpEndedAtMs;
            if (_cursor.isNull(_cursorIndexOfEndedAtMs)) {
              _tmpEndedAtMs = null;
            } else {
              _tmpEndedAtMs = _cursor.getLong(_cursorIndexOfEndedAtMs);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpServerRunId;
            if (_cursor.isNull(_cursorIndexOfServerRunId)) {
              _tmpServerRunId = null;
            } else {
              _tmpServerRunId = _cursor.getString(_cursorIndexOfServerRunId);
            }
            final String _tmpServerStatus;
            if (_cursor.isNull(_cursorIndexOfServerStatus)) {
              _tmpServerStatus = null;
            } else {
              _tmpServerStatus = _cursor.getString(_cursorIndexOfServerStatus);
            }
            final String _tmpRejectionReason;
            if (_cursor.isNull(_cursorIndexOfRejectionReason)) {
              _tmpRejectionReason = null;
            } else {
              _tmpRejectionReason = _cursor.getString(_cursorIndexOfRejectionReason);
            }
            final Boolean _tmpCountsForTerritory;
            final Integer _tmp;
            if (_cursor.isNull(_cursorIndexOfCountsForTerritory)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfCountsForTerritory);
            }
            _tmpCountsForTerritory = _tmp == null ? null : _tmp != 0;
            final Long _tmpAttributionDeadlineMs;
            if (_cursor.isNull(_cursorIndexOfAttributionDeadlineMs)) {
              _tmpAttributionDeadlineMs = null;
            } else {
              _tmpAttributionDeadlineMs = _cursor.getLong(_cursorIndexOfAttributionDeadlineMs);
            }
            final double _tmpDistanceM;
            _tmpDistanceM = _cursor.getDouble(_cursorIndexOfDistanceM);
            final double _tmpDurationGrossS;
            _tmpDurationGrossS = _cursor.getDouble(_cursorIndexOfDurationGrossS);
            final double _tmpDurationNetS;
            _tmpDurationNetS = _cursor.getDouble(_cursorIndexOfDurationNetS);
            final double _tmpBridgedM;
            _tmpBridgedM = _cursor.getDouble(_cursorIndexOfBridgedM);
            final double _tmpPeakHeat;
            _tmpPeakHeat = _cursor.getDouble(_cursorIndexOfPeakHeat);
            final int _tmpBlocksTouched;
            _tmpBlocksTouched = _cursor.getInt(_cursorIndexOfBlocksTouched);
            final String _tmpEncircledJson;
            if (_cursor.isNull(_cursorIndexOfEncircledJson)) {
              _tmpEncircledJson = null;
            } else {
              _tmpEncircledJson = _cursor.getString(_cursorIndexOfEncircledJson);
            }
            final String _tmpHeatJson;
            if (_cursor.isNull(_cursorIndexOfHeatJson)) {
              _tmpHeatJson = null;
            } else {
              _tmpHeatJson = _cursor.getString(_cursorIndexOfHeatJson);
            }
            final String _tmpPolylineJson;
            if (_cursor.isNull(_cursorIndexOfPolylineJson)) {
              _tmpPolylineJson = null;
            } else {
              _tmpPolylineJson = _cursor.getString(_cursorIndexOfPolylineJson);
            }
            final String _tmpGapsJson;
            if (_cursor.isNull(_cursorIndexOfGapsJson)) {
              _tmpGapsJson = null;
            } else {
              _tmpGapsJson = _cursor.getString(_cursorIndexOfGapsJson);
            }
            final String _tmpBlocksJson;
            if (_cursor.isNull(_cursorIndexOfBlocksJson)) {
              _tmpBlocksJson = null;
            } else {
              _tmpBlocksJson = _cursor.getString(_cursorIndexOfBlocksJson);
            }
            final String _tmpSkipReason;
            if (_cursor.isNull(_cursorIndexOfSkipReason)) {
              _tmpSkipReason = null;
            } else {
              _tmpSkipReason = _cursor.getString(_cursorIndexOfSkipReason);
            }
            final Long _tmpRecoveredAtMs;
            if (_cursor.isNull(_cursorIndexOfRecoveredAtMs)) {
              _tmpRecoveredAtMs = null;
            } else {
              _tmpRecoveredAtMs = _cursor.getLong(_cursorIndexOfRecoveredAtMs);
            }
            final String _tmpRecoveryReason;
            if (_cursor.isNull(_cursorIndexOfRecoveryReason)) {
              _tmpRecoveryReason = null;
            } else {
              _tmpRecoveryReason = _cursor.getString(_cursorIndexOfRecoveryReason);
            }
            final String _tmpTelemetryJson;
            if (_cursor.isNull(_cursorIndexOfTelemetryJson)) {
              _tmpTelemetryJson = null;
            } else {
              _tmpTelemetryJson = _cursor.getString(_cursorIndexOfTelemetryJson);
            }
            final Long _tmpResumedAtMs;
            if (_cursor.isNull(_cursorIndexOfResumedAtMs)) {
              _tmpResumedAtMs = null;
            } else {
              _tmpResumedAtMs = _cursor.getLong(_cursorIndexOfResumedAtMs);
            }
            final String _tmpReplacementClientRunId;
            if (_cursor.isNull(_cursorIndexOfReplacementClientRunId)) {
              _tmpReplacementClientRunId = null;
            } else {
              _tmpReplacementClientRunId = _cursor.getString(_cursorIndexOfReplacementClientRunId);
            }
            final Long _tmpRevisionPendingSinceMs;
            if (_cursor.isNull(_cursorIndexOfRevisionPendingSinceMs)) {
              _tmpRevisionPendingSinceMs = null;
            } else {
              // revisionPendingSinceMs is non-null for every row returned here, because the query
              // excludes NULL.
              _tmpRevisionPendingSinceMs = _cursor.getLong(_cursorIndexOfRevisionPendingSinceMs);
            }
            _item = new LocalRun(_tmpClientRunId,_tmpOwnerUid,_tmpSquadId,_tmpStartedAtMs,_tmpEndedAtMs,_tmpStatus,_tmpServerRunId,_tmpServerStatus,_tmpRejectionReason,_tmpCountsForTerritory,_tmpAttributionDeadlineMs,_tmpDistanceM,_tmpDurationGrossS,_tmpDurationNetS,_tmpBridgedM,_tmpPeakHeat,_tmpBlocksTouched,_tmpEncircledJson,_tmpHeatJson,_tmpPolylineJson,_tmpGapsJson,_tmpBlocksJson,_tmpSkipReason,_tmpRecoveredAtMs,_tmpRecoveryReason,_tmpTelemetryJson,_tmpResumedAtMs,_tmpReplacementClientRunId,_tmpRevisionPendingSinceMs);
            _result.add(_item);
          }
          // Empty when no run for this owner has a revision pending.
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // One-shot list of the most recently ended runs, newest end first, optionally for one owner.
  @Override
  public Object recentlyEnded(final String ownerUid,
      final Continuation<? super List<LocalRun>> $completion) {
    // Only runs with an endedAtMs take part, and status is not tested. LIMIT 8 caps the result:
    // with 12 ended runs it returns the 8 with the largest endedAtMs, and with 3 it returns all 3.
    final String _sql = "SELECT * FROM local_runs WHERE endedAtMs IS NOT NULL AND (? IS NULL OR ownerUid = ?) ORDER BY endedAtMs DESC LIMIT 8";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    // Same two-position owner binding as the other owner-filtered queries.
    int _argIndex = 1;
    if (ownerUid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ownerUid);
    }
    _argIndex = 2;
    if (ownerUid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ownerUid);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<LocalRun>>() {
      @Override
      @NonNull
      public List<LocalRun> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfClientRunId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientRunId");
          final int _cursorIndexOfOwnerUid = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerUid");
          final int _cursorIndexOfSquadId = CursorUtil.getColumnIndexOrThrow(_cursor, "squadId");
          final int _cursorIndexOfStartedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "startedAtMs");
          final int _cursorIndexOfEndedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "endedAtMs");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfServerRunId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverRunId");
          final int _cursorIndexOfServerStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "serverStatus");
          final int _cursorIndexOfRejectionReason = CursorUtil.getColumnIndexOrThrow(_cursor, "rejectionReason");
          final int _cursorIndexOfCountsForTerritory = CursorUtil.getColumnIndexOrThrow(_cursor, "countsForTerritory");
          final int _cursorIndexOfAttributionDeadlineMs = CursorUtil.getColumnIndexOrThrow(_cursor, "attributionDeadlineMs");
          final int _cursorIndexOfDistanceM = CursorUtil.getColumnIndexOrThrow(_cursor, "distanceM");
          final int _cursorIndexOfDurationGrossS = CursorUtil.getColumnIndexOrThrow(_cursor, "durationGrossS");
          final int _cursorIndexOfDurationNetS = CursorUtil.getColumnIndexOrThrow(_cursor, "durationNetS");
          final int _cursorIndexOfBridgedM = CursorUtil.getColumnIndexOrThrow(_cursor, "bridgedM");
          final int _cursorIndexOfPeakHeat = CursorUtil.getColumnIndexOrThrow(_cursor, "peakHeat");
          final int _cursorIndexOfBlocksTouched = CursorUtil.getColumnIndexOrThrow(_cursor, "blocksTouched");
          final int _cursorIndexOfEncircledJson = CursorUtil.getColumnIndexOrThrow(_cursor, "encircledJson");
          final int _cursorIndexOfHeatJson = CursorUtil.getColumnIndexOrThrow(_cursor, "heatJson");
          final int _cursorIndexOfPolylineJson = CursorUtil.getColumnIndexOrThrow(_cursor, "polylineJson");
          final int _cursorIndexOfGapsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "gapsJson");
          final int _cursorIndexOfBlocksJson = CursorUtil.getColumnIndexOrThrow(_cursor, "blocksJson");
          final int _cursorIndexOfSkipReason = CursorUtil.getColumnIndexOrThrow(_cursor, "skipReason");
          final int _cursorIndexOfRecoveredAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "recoveredAtMs");
          final int _cursorIndexOfRecoveryReason = CursorUtil.getColumnIndexOrThrow(_cursor, "recoveryReason");
          final int _cursorIndexOfTelemetryJson = CursorUtil.getColumnIndexOrThrow(_cursor, "telemetryJson");
          final int _cursorIndexOfResumedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "resumedAtMs");
          final int _cursorIndexOfReplacementClientRunId = CursorUtil.getColumnIndexOrThrow(_cursor, "replacementClientRunId");
          final int _cursorIndexOfRevisionPendingSinceMs = CursorUtil.getColumnIndexOrThrow(_cursor, "revisionPendingSinceMs");
          // At most 8 rows come back, so the presized list holds at most 8 entries.
          final List<LocalRun> _result = new ArrayList<LocalRun>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final LocalRun _item;
            final String _tmpClientRunId;
            _tmpClientRunId = _cursor.getString(_cursorIndexOfClientRunId);
            final String _tmpOwnerUid;
            if (_cursor.isNull(_cursorIndexOfOwnerUid)) {
              _tmpOwnerUid = null;
            } else {
              _tmpOwnerUid = _cursor.getString(_cursorIndexOfOwnerUid);
            }
            final String _tmpSquadId;
            if (_cursor.isNull(_cursorIndexOfSquadId)) {
              _tmpSquadId = null;
            } else {
              _tmpSquadId = _cursor.getString(_cursorIndexOfSquadId);
            }
            final long _tmpStartedAtMs;
            _tmpStartedAtMs = _cursor.getLong(_cursorIndexOfStartedAtMs);
            final Long _tmpEndedAtMs;
            // endedAtMs goes through the NULL check like every nullable Long, though the WHERE
            // clause makes it non-null for every row in this result.
            if (_cursor.isNull(_cursorIndexOfEndedAtMs)) {
              _tmpEndedAtMs = null;
            } else {
              _tmpEndedAtMs = _cursor.getLong(_cursorIndexOfEndedAtMs);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpServerRunId;
            if (_cursor.isNull(_cursorIndexOfServerRunId)) {
              _tmpServerRunId = null;
            } else {
              _tmpServerRunId = _cursor.getString(_cursorIndexOfServerRunId);
            }
            final String _tmpServerStatus;
            if (_cursor.isNull(_cursorIndexOfServerStatus)) {
              _tmpServerStatus = null;
            } else {
              _tmpServerStatus = _cursor.getString(_cursorIndexOfServerStatus);
            }
            final String _tmpRejectionReason;
            if (_cursor.isNull(_cursorIndexOfRejectionReason)) {
              _tmpRejectionReason = null;
            } else {
              _tmpRejectionReason = _cursor.getString(_cursorIndexOfRejectionReason);
            }
            final Boolean _tmpCountsForTerritory;
            final Integer _tmp;
            if (_cursor.isNull(_cursorIndexOfCountsForTerritory)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfCountsForTerritory);
            }
            _tmpCountsForTerritory = _tmp == null ? null : _tmp != 0;
            final Long _tmpAttributionDeadlineMs;
            if (_cursor.isNull(_cursorIndexOfAttributionDeadlineMs)) {
              _tmpAttributionDeadlineMs = null;
            } else {
              _tmpAttributionDeadlineMs = _cursor.getLong(_cursorIndexOfAttributionDeadlineMs);
            }
            final double _tmpDistanceM;
            _tmpDistanceM = _cursor.getDouble(_cursorIndexOfDistanceM);
            final double _tmpDurationGrossS;
            _tmpDurationGrossS = _cursor.getDouble(_cursorIndexOfDurationGrossS);
            final double _tmpDurationNetS;
            _tmpDurationNetS = _cursor.getDouble(_cursorIndexOfDurationNetS);
            final double _tmpBridgedM;
            _tmpBridgedM = _cursor.getDouble(_cursorIndexOfBridgedM);
            final double _tmpPeakHeat;
            _tmpPeakHeat = _cursor.getDouble(_cursorIndexOfPeakHeat);
            final int _tmpBlocksTouched;
            _tmpBlocksTouched = _cursor.getInt(_cursorIndexOfBlocksTouched);
            final String _tmpEncircledJson;
            if (_cursor.isNull(_cursorIndexOfEncircledJson)) {
              _tmpEncircledJson = null;
            } else {
              _tmpEncircledJson = _cursor.getString(_cursorIndexOfEncircledJson);
            }
            final String _tmpHeatJson;
            if (_cursor.isNull(_cursorIndexOfHeatJson)) {
              _tmpHeatJson = null;
            } else {
              _tmpHeatJson = _cursor.getString(_cursorIndexOfHeatJson);
            }
            final String _tmpPolylineJson;
            if (_cursor.isNull(_cursorIndexOfPolylineJson)) {
              _tmpPolylineJson = null;
            } else {
              _tmpPolylineJson = _cursor.getString(_cursorIndexOfPolylineJson);
            }
            final String _tmpGapsJson;
            if (_cursor.isNull(_cursorIndexOfGapsJson)) {
              _tmpGapsJson = null;
            } else {
              _tmpGapsJson = _cursor.getString(_cursorIndexOfGapsJson);
            }
            final String _tmpBlocksJson;
            if (_cursor.isNull(_cursorIndexOfBlocksJson)) {
              _tmpBlocksJson = null;
            } else {
              _tmpBlocksJson = _cursor.getString(_cursorIndexOfBlocksJson);
            }
            final String _tmpSkipReason;
            if (_cursor.isNull(_cursorIndexOfSkipReason)) {
              _tmpSkipReason = null;
            } else {
              _tmpSkipReason = _cursor.getString(_cursorIndexOfSkipReason);
            }
            final Long _tmpRecoveredAtMs;
            if (_cursor.isNull(_cursorIndexOfRecoveredAtMs)) {
              _tmpRecoveredAtMs = null;
            } else {
              _tmpRecoveredAtMs = _cursor.getLong(_cursorIndexOfRecoveredAtMs);
            }
            final String _tmpRecoveryReason;
            if (_cursor.isNull(_cursorIndexOfRecoveryReason)) {
              _tmpRecoveryReason = null;
            } else {
              _tmpRecoveryReason = _cursor.getString(_cursorIndexOfRecoveryReason);
            }
            final String _tmpTelemetryJson;
            if (_cursor.isNull(_cursorIndexOfTelemetryJson)) {
              _tmpTelemetryJson = null;
            } else {
              _tmpTelemetryJson = _cursor.getString(_cursorIndexOfTelemetryJson);
            }
            final Long _tmpResumedAtMs;
            if (_cursor.isNull(_cursorIndexOfResumedAtMs)) {
              _tmpResumedAtMs = null;
            } else {
              _tmpResumedAtMs = _cursor.getLong(_cursorIndexOfResumedAtMs);
            }
            final String _tmpReplacementClientRunId;
            if (_cursor.isNull(_cursorIndexOfReplacementClientRunId)) {
              _tmpReplacementClientRunId = null;
            } else {
              _tmpReplacementClientRunId = _cursor.getString(_cursorIndexOfReplacementClientRunId);
            }
            final Long _tmpRevisionPendingSinceMs;
            if (_cursor.isNull(_cursorIndexOfRevisionPendingSinceMs)) {
              _tmpRevisionPendingSinceMs = null;
            } else {
              _tmpRevisionPendingSinceMs = _cursor.getLong(_cursorIndexOfRevisionPendingSinceMs);
            }
            _item = new LocalRun(_tmpClientRunId,_tmpOwnerUid,_tmpSquadId,_tmpStartedAtMs,_tmpEndedAtMs,_tmpStatus,_tmpServerRunId,_tmpServerStatus,_tmpRejectionReason,_tmpCountsForTerritory,_tmpAttributionDeadlineMs,_tmpDistanceM,_tmpDurationGrossS,_tmpDurationNetS,_tmpBridgedM,_tmpPeakHeat,_tmpBlocksTouched,_tmpEncircledJson,_tmpHeatJson,_tmpPolylineJson,_tmpGapsJson,_tmpBlocksJson,_tmpSkipReason,_tmpRecoveredAtMs,_tmpRecoveryReason,_tmpTelemetryJson,_tmpResumedAtMs,_tmpReplacementClientRunId,_tmpRevisionPendingSinceMs);
            _result.add(_item);
          }
          // The list is ordered by endedAtMs descending, unlike the start-time orders used
          // elsewhere.
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // One-shot list of every track point stored for a run, in time order.
  @Override
  public Object points(final String runId,
      final Continuation<? super List<LocalTrackPoint>> $completion) {
    // ORDER BY timestampMs sorts ascending; points with equal timestamps have no defined relative
    // order. A run id with no points gives an empty list.
    final String _sql = "SELECT * FROM track_points WHERE runId = ? ORDER BY timestampMs";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // runId is bound without a null check.
    _statement.bindString(_argIndex, runId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<LocalTrackPoint>>() {
      @Override
      @NonNull
      public List<LocalTrackPoint> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Seven column positions are looked up by name; a missing column throws before any row
          // is read.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfRunId = CursorUtil.getColumnIndexOrThrow(_cursor, "runId");
          final int _cursorIndexOfTimestampMs = CursorUtil.getColumnIndexOrThrow(_cursor, "timestampMs");
          final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
          final int _cursorIndexOfLon = CursorUtil.getColumnIndexOrThrow(_cursor, "lon");
          final int _cursorIndexOfAccuracyM = CursorUtil.getColumnIndexOrThrow(_cursor, "accuracyM");
          final int _cursorIndexOfSpeedMps = CursorUtil.getColumnIndexOrThrow(_cursor, "speedMps");
          final List<LocalTrackPoint> _result = new ArrayList<LocalTrackPoint>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final LocalTrackPoint _item;
            final long _tmpId;
            // id is read as a primitive long with no NULL check; it is whatever id the database
            // stored for the point.
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpRunId;
            _tmpRunId = _cursor.getString(_cursorIndexOfRunId);
            final long _tmpTimestampMs;
            _tmpTimestampMs = _cursor.getLong(_cursorIndexOfTimestampMs);
            final double _tmpLat;
            _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
            final double _tmpLon;
            _tmpLon = _cursor.getDouble(_cursorIndexOfLon);
            final Double _tmpAccuracyM;
            // accuracyM and speedMps are read as nullable Doubles, so a NULL stays null instead of
            // becoming 0.0.
            if (_cursor.isNull(_cursorIndexOfAccuracyM)) {
              _tmpAccuracyM = null;
            } else {
              _tmpAccuracyM = _cursor.getDouble(_cursorIndexOfAccuracyM);
            }
            final Double _tmpSpeedMps;
            if (_cursor.isNull(_cursorIndexOfSpeedMps)) {
              _tmpSpeedMps = null;
            } else {
              _tmpSpeedMps = _cursor.getDouble(_cursorIndexOfSpeedMps);
            }
            // LocalTrackPoint's constructor takes id, runId, timestamp, lat, lon, accuracy and
            // speed in that order.
            _item = new LocalTrackPoint(_tmpId,_tmpRunId,_tmpTimestampMs,_tmpLat,_tmpLon,_tmpAccuracyM,_tmpSpeedMps);
            _result.add(_item);
          }
          // Returned once; later calls to insertPoints are not reflected in this list.
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Counts the stored track points of one run, without loading them.
  @Override
  public Object pointCount(final String runId, final Continuation<? super Integer> $completion) {
    // COUNT(*) yields exactly one row even when the run has no points, so the result for an
    // unknown run id is 0.
    final String _sql = "SELECT COUNT(*) FROM track_points WHERE runId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, runId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // The count is read from column 0, the only column of the result.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            // Fallback for an empty cursor; COUNT(*) yields one row, so this path gives the same 0
            // as a run with no points.
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns an empty list because every field here maps directly to a SQLite type, with the
  // Boolean column converted inline, so no type converter classes have to be supplied.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

/*
 * Room database over two tables: local_runs holds one row per run, keyed by clientRunId, and
 * track_points holds location samples with an auto-assigned id, tied to a run only by its runId
 * text. createOpenHelper wraps a RoomOpenHelper whose delegate creates, drops and checks these
 * tables at schema version 3. On open, the delegate stores the database handle and starts
 * invalidation tracking for both tables. The hash written into room_master_table is the same
 * string as the two hash arguments passed to RoomOpenHelper, and all three must change together
 * with the schema. runs() lazily builds one shared RunDao_Impl.
 */
package com.ixvilin.app.data;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Room database behind IxvilinDatabase, written by hand to match the checked-in RunDao_Impl:
 * the tables, columns and keys here are the ones its SQL reads and writes (local_runs keyed by
 * clientRunId, track_points with an auto-assigned id).
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class IxvilinDatabase_Impl extends IxvilinDatabase {
  // Volatile so that the unlocked read in runs() sees a fully built RunDao_Impl published by
  // another thread.
  private volatile RunDao _runDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The 3 is the schema version RoomOpenHelper compares with the stored one to decide between
    // create, migrate and plain open; it must move with any change to the SQL below.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // The columns, types and NOT NULL flags here must match the entries built in
        // onValidateSchema, or the next open fails validation; clientRunId is the only key.
        db.execSQL("CREATE TABLE IF NOT EXISTS `local_runs` (`clientRunId` TEXT NOT NULL, `ownerUid` TEXT, `squadId` TEXT, `startedAtMs` INTEGER NOT NULL, `endedAtMs` INTEGER, `status` TEXT NOT NULL, `serverRunId` TEXT, `serverStatus` TEXT, `rejectionReason` TEXT, `countsForTerritory` INTEGER, `attributionDeadlineMs` INTEGER, `distanceM` REAL NOT NULL, `durationGrossS` REAL NOT NULL, `durationNetS` REAL NOT NULL, `bridgedM` REAL NOT NULL, `peakHeat` REAL NOT NULL, `blocksTouched` INTEGER NOT NULL, `encircledJson` TEXT, `heatJson` TEXT, `polylineJson` TEXT, `gapsJson` TEXT, `blocksJson` TEXT, `skipReason` TEXT, `recoveredAtMs` INTEGER, `recoveryReason` TEXT, `telemetryJson` TEXT, `resumedAtMs` INTEGER, `replacementClientRunId` TEXT, `revisionPendingSinceMs` INTEGER, PRIMARY KEY(`clientRunId`))");
        // AUTOINCREMENT makes SQLite never reuse an id, even after rows are deleted; runId has no
        // foreign key or index, so the schema does not tie points to a local_runs row.
        db.execSQL("CREATE TABLE IF NOT EXISTS `track_points` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `runId` TEXT NOT NULL, `timestampMs` INTEGER NOT NULL, `lat` REAL NOT NULL, `lon` REAL NOT NULL, `accuracyM` REAL, `speedMps` REAL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row however often this runs; Room compares this hash
        // with the arguments passed to RoomOpenHelper when it opens the file.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2aca2cb7b53694395f2bb1b6d76d7f87')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Called when Room falls back to a destructive migration; room_master_table is not
        // dropped, and createAllTables later rewrites its row.
        db.execSQL("DROP TABLE IF EXISTS `local_runs`");
        db.execSQL("DROP TABLE IF EXISTS `track_points`");
        // Copied to a local so the null check and the loop see the same list.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // The handle is stored before tracker setup and the callbacks, so that a callback touching
        // the database finds it open.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        // Capacity 29 is the column count; each Column gives name, affinity, not-null, primary-key
        // position (1 only for clientRunId, 0 otherwise) and no expected default.
        final HashMap<String, TableInfo.Column> _columnsLocalRuns = new HashMap<String, TableInfo.Column>(29);
        _columnsLocalRuns.put("clientRunId", new TableInfo.Column("clientRunId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalRuns.put("ownerUid", new TableInfo.Column("ownerUid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalRuns.put("squadId", new TableInfo.Column("squadId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalRuns.put("startedAtMs", new TableInfo.Column("startedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalRuns.put("endedAtMs", new TableInfo.Column("endedAtMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalRuns.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalRuns.put("serverRunId", new TableInfo.Column("serverRunId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalRuns.put("serverStatus", new TableInfo.Column("serverStatus", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalRuns.put("rejectionReason", new TableInfo.Column("rejectionReason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalRuns.put("countsForTerritory", new TableInfo.Column("countsForTerritory", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalRuns.put("attributionDeadlineMs", new TableInfo.Column("attributionDeadlineMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalRuns.put("distanceM", new TableInfo.Column("distanceM", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalRuns.put("durationGrossS", new TableInfo.Column("durationGrossS", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalRuns.put("durationNetS", new TableInfo.Column("durationNetS", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalRuns.put("bridgedM", new TableInfo.Column("bridgedM", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalRuns.put("peakHeat", new TableInfo.Column("peakHeat", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalRuns.put("blocksTouched", new TableInfo.Column("blocksTouched", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalRuns.put("encircledJson", new TableInfo.Column("encircledJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalRuns.put("heatJson", new TableInfo.Column("heatJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalRuns.put("polylineJson", new TableInfo.Column("polylineJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalRuns.put("gapsJson", new TableInfo.Column("gapsJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalRuns.put("blocksJson", new TableInfo.Column("blocksJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalRuns.put("skipReason", new TableInfo.Column("skipReason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalRuns.put("recoveredAtMs", new TableInfo.Column("recoveredAtMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalRuns.put("recoveryReason", new TableInfo.Column("recoveryReason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalRuns.put("telemetryJson", new TableInfo.Column("telemetryJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalRuns.put("resumedAtMs", new TableInfo.Column("resumedAtMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalRuns.put("replacementClientRunId", new TableInfo.Column("replacementClientRunId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalRuns.put("revisionPendingSinceMs", new TableInfo.Column("revisionPendingSinceMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLocalRuns = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLocalRuns = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLocalRuns = new TableInfo("local_runs", _columnsLocalRuns, _foreignKeysLocalRuns, _indicesLocalRuns);
        // TableInfo.read reads the live schema; for example, if the file lacked
        // revisionPendingSinceMs, the column maps would differ and the open would fail with the
        // Expected/Found text below.
        final TableInfo _existingLocalRuns = TableInfo.read(db, "local_runs");
        if (!_infoLocalRuns.equals(_existingLocalRuns)) {
          // Returning false makes RoomOpenHelper refuse the database with this message;
          // track_points is not checked once local_runs has failed.
          return new RoomOpenHelper.ValidationResult(false, "local_runs(com.ixvilin.app.data.LocalRun).\n"
                  + " Expected:\n" + _infoLocalRuns + "\n"
                  + " Found:\n" + _existingLocalRuns);
        }
        final HashMap<String, TableInfo.Column> _columnsTrackPoints = new HashMap<String, TableInfo.Column>(7);
        _columnsTrackPoints.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTrackPoints.put("runId", new TableInfo.Column("runId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTrackPoints.put("timestampMs", new TableInfo.Column("timestampMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTrackPoints.put("lat", new TableInfo.Column("lat", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTrackPoints.put("lon", new TableInfo.Column("lon", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTrackPoints.put("accuracyM", new TableInfo.Column("accuracyM", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTrackPoints.put("speedMps", new TableInfo.Column("speedMps", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTrackPoints = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTrackPoints = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTrackPoints = new TableInfo("track_points", _columnsTrackPoints, _foreignKeysTrackPoints, _indicesTrackPoints);
        final TableInfo _existingTrackPoints = TableInfo.read(db, "track_points");
        if (!_infoTrackPoints.equals(_existingTrackPoints)) {
          return new RoomOpenHelper.ValidationResult(false, "track_points(com.ixvilin.app.data.LocalTrackPoint).\n"
                  + " Expected:\n" + _infoTrackPoints + "\n"
                  + " Found:\n" + _existingTrackPoints);
        }
        // Both tables matched the expected shape, so the open proceeds.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "2aca2cb7b53694395f2bb1b6d76d7f87", "2aca2cb7b53694395f2bb1b6d76d7f87");
    // The name comes from the Room builder configuration; the open callback built above is what
    // receives create, upgrade and open events.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The factory supplied in the configuration picks the actual SQLite helper implementation.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Writes to either of these two tables notify observers; there are no FTS shadow tables or
    // views to map.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "local_runs","track_points");
  }

  @Override
  public void clearAllTables() {
    // Fails fast when called on the main thread, because the deletes, checkpoint and VACUUM all
    // block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so either both tables are emptied or, on failure,
      // neither is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `local_runs`");
      _db.execSQL("DELETE FROM `track_points`");
      super.setTransactionSuccessful();
    } finally {
      // Runs even if a delete threw: endTransaction rolls back unless marked successful, and the
      // WAL checkpoint comes before VACUUM so the compaction covers the whole file.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when a caller's outer transaction
      // is still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Lets Room check at build time that every converter RunDao_Impl needs was supplied to the
    // builder.
    _typeConvertersMap.put(RunDao.class, RunDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs or auto-migrations are declared, so both results are empty.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public RunDao runs() {
    // Fast path without the lock once the DAO exists.
    if (_runDao != null) {
      return _runDao;
    } else {
      synchronized(this) {
        // Checked again under the lock, so two threads racing past the first check still create
        // only one RunDao_Impl.
        if(_runDao == null) {
          _runDao = new RunDao_Impl(this);
        }
        return _runDao;
      }
    }
  }
}

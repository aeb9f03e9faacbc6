package app.torvador.gateway.data.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.torvador.gateway.data.entity.WebhookEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Data access for the `webhooks` table. Writes run in a transaction and reads return mapped
 * entities; every column list here must match the table's schema.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class WebhookDao_Impl implements WebhookDao {
  // Database shared by every statement and query below; all of them run against it.
  private final RoomDatabase db;

  // Writes every column, so the entity must carry all nine values. A null secret or lastDeliveryAt
  // is stored as SQL NULL.
  private final EntityInsertionAdapter<WebhookEntity> insertionAdapter;

  private final EntityDeletionOrUpdateAdapter<WebhookEntity> updateAdapter;

  private final SharedSQLiteStatement deleteByIdStatement;

  private final SharedSQLiteStatement updateDeliveryStatsStatement;

  public WebhookDao_Impl(@NonNull final RoomDatabase db) {
    this.db = db;
    this.insertionAdapter = new EntityInsertionAdapter<WebhookEntity>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE means a row with the same id is removed and rewritten whole. Its counters and
        // timestamps then take the entity's values instead of being kept.
        return "INSERT OR REPLACE INTO `webhooks` (`id`,`url`,`event`,`secret`,`isHealthy`,`lastDeliveryAt`,`successCount`,`failureCount`,`createdAt`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      // Bind positions 1 to 9 follow the column order in the INSERT text, so reordering either
      // side without the other stores values in the wrong columns.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final WebhookEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getUrl());
        statement.bindString(3, entity.getEvent());
        if (entity.getSecret() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getSecret());
        }
        // SQLite has no boolean type, so healthy is stored as 1 and unhealthy as 0.
        final int _tmp = entity.isHealthy() ? 1 : 0;
        statement.bindLong(5, _tmp);
        if (entity.getLastDeliveryAt() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getLastDeliveryAt());
        }
        statement.bindLong(7, entity.getSuccessCount());
        statement.bindLong(8, entity.getFailureCount());
        statement.bindLong(9, entity.getCreatedAt());
      }
    };
    // Rewrites every column of the row whose id matches. If no row has that id, nothing changes
    // and no error is raised.
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<WebhookEntity>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The tenth placeholder is the WHERE id. Because SET id uses the same value, the primary
        // key never moves through this statement.
        return "UPDATE OR ABORT `webhooks` SET `id` = ?,`url` = ?,`event` = ?,`secret` = ?,`isHealthy` = ?,`lastDeliveryAt` = ?,`successCount` = ?,`failureCount` = ?,`createdAt` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final WebhookEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getUrl());
        statement.bindString(3, entity.getEvent());
        if (entity.getSecret() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getSecret());
        }
        final int _tmp = entity.isHealthy() ? 1 : 0;
        statement.bindLong(5, _tmp);
        if (entity.getLastDeliveryAt() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getLastDeliveryAt());
        }
        statement.bindLong(7, entity.getSuccessCount());
        statement.bindLong(8, entity.getFailureCount());
        statement.bindLong(9, entity.getCreatedAt());
        // Position 10 must be the id again, this time for the WHERE clause. Leaving it unbound
        // would match no row.
        statement.bindString(10, entity.getId());
      }
    };
    // Compiled once and reused through acquire and release, so each call must release the
    // statement it acquired.
    this.deleteByIdStatement = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM webhooks WHERE id = ?";
        return _query;
      }
    };
    // Adds to the stored counters instead of replacing them, so concurrent callers each add their
    // own share. For example, successCount 5 with successDelta 1 and failureDelta 0 becomes 6, and
    // failureCount stays the same.
    this.updateDeliveryStatsStatement = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        // lastDeliveryAt and isHealthy are overwritten, not accumulated. The last caller's values
        // win.
        final String _query = "\n"
                + "        UPDATE webhooks\n"
                + "        SET successCount = successCount + ?,\n"
                + "            failureCount = failureCount + ?,\n"
                + "            lastDeliveryAt = ?,\n"
                + "            isHealthy = ?\n"
                + "        WHERE id = ?\n"
                + "        ";
        return _query;
      }
    };
  }

  // Inserts a new webhook or wholly replaces the one with the same id. It runs in its own
  // transaction, so a failed insert leaves nothing behind.
  @Override
  public Object upsert(final WebhookEntity webhook, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the
        // write back.
        db.beginTransaction();
        try {
          insertionAdapter.insert(webhook);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  // Replaces all fields of an existing webhook. An unknown id is a silent no-op.
  @Override
  public Object update(final WebhookEntity webhook, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          updateAdapter.handle(webhook);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  // Returns the number of rows removed, which is 0 when the id is unknown and at most 1 since id
  // is the key.
  @Override
  public Object deleteById(final String id, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = deleteByIdStatement.acquire();
        int _argIndex = 1;
        // Binding happens before the try. The release in the outer finally still covers the bound
        // statement, because any failure after acquire ends up there.
        _stmt.bindString(_argIndex, id);
        try {
          db.beginTransaction();
          try {
            final Integer _result = _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return _result;
          } finally {
            db.endTransaction();
          }
        } finally {
          // The shared statement must go back even when the delete throws. Otherwise later calls
          // would have to compile a new one.
          deleteByIdStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  // Applies one delivery result to a webhook. The deltas may be zero, for example failureDelta 0
  // on a success. An unknown id updates no row and reports nothing.
  @Override
  public Object updateDeliveryStats(final String id, final int successDelta,
      final int failureDelta, final long timestampMs, final boolean isHealthy,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = updateDeliveryStatsStatement.acquire();
        int _argIndex = 1;
        // Bind positions follow the placeholder order in the SQL: success delta, failure delta,
        // timestamp, health flag, then id.
        _stmt.bindLong(_argIndex, successDelta);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, failureDelta);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, timestampMs);
        _argIndex = 4;
        // Stored as 1 or 0, the same encoding the insert and update use for isHealthy.
        final int _tmp = isHealthy ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 5;
        _stmt.bindString(_argIndex, id);
        try {
          db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          updateDeliveryStatsStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  // Resolves to null when no webhook has the id, so callers must handle a missing row.
  @Override
  public Object getById(final String id, final Continuation<? super WebhookEntity> $completion) {
    final String _sql = "SELECT * FROM webhooks WHERE id = ?";
    // A pooled query object. It is released after the single read in the finally block, so it
    // cannot be reused by a later call.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    // Lets the read stop if the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<WebhookEntity>() {
      @Override
      @Nullable
      public WebhookEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Columns are looked up by name rather than position, so this does not depend on the
          // column order of SELECT *. A missing column throws instead of reading the wrong one.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "event");
          final int _cursorIndexOfSecret = CursorUtil.getColumnIndexOrThrow(_cursor, "secret");
          final int _cursorIndexOfIsHealthy = CursorUtil.getColumnIndexOrThrow(_cursor, "isHealthy");
          final int _cursorIndexOfLastDeliveryAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastDeliveryAt");
          final int _cursorIndexOfSuccessCount = CursorUtil.getColumnIndexOrThrow(_cursor, "successCount");
          final int _cursorIndexOfFailureCount = CursorUtil.getColumnIndexOrThrow(_cursor, "failureCount");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final WebhookEntity _result;
          // Only the first row is read. Id is the key, so there is at most one.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            final String _tmpEvent;
            _tmpEvent = _cursor.getString(_cursorIndexOfEvent);
            final String _tmpSecret;
            // Secret and lastDeliveryAt are the only nullable columns. They are checked for NULL
            // because getString and getLong cannot signal a missing value.
            if (_cursor.isNull(_cursorIndexOfSecret)) {
              _tmpSecret = null;
            } else {
              _tmpSecret = _cursor.getString(_cursorIndexOfSecret);
            }
            final boolean _tmpIsHealthy;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsHealthy);
            // Any non-zero value reads as healthy, not just 1.
            _tmpIsHealthy = _tmp != 0;
            final Long _tmpLastDeliveryAt;
            if (_cursor.isNull(_cursorIndexOfLastDeliveryAt)) {
              _tmpLastDeliveryAt = null;
            } else {
              _tmpLastDeliveryAt = _cursor.getLong(_cursorIndexOfLastDeliveryAt);
            }
            final int _tmpSuccessCount;
            _tmpSuccessCount = _cursor.getInt(_cursorIndexOfSuccessCount);
            final int _tmpFailureCount;
            _tmpFailureCount = _cursor.getInt(_cursorIndexOfFailureCount);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            _result = new WebhookEntity(_tmpId,_tmpUrl,_tmpEvent,_tmpSecret,_tmpIsHealthy,_tmpLastDeliveryAt,_tmpSuccessCount,_tmpFailureCount,_tmpCreatedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed before the query is released, and both happen even when mapping
          // throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns every webhook subscribed to the event, in no guaranteed order. The list is empty, not
  // null, when none match.
  @Override
  public Object listByEvent(final String event,
      final Continuation<? super List<WebhookEntity>> $completion) {
    final String _sql = "SELECT * FROM webhooks WHERE event = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, event);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<WebhookEntity>>() {
      @Override
      @NonNull
      public List<WebhookEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "event");
          final int _cursorIndexOfSecret = CursorUtil.getColumnIndexOrThrow(_cursor, "secret");
          final int _cursorIndexOfIsHealthy = CursorUtil.getColumnIndexOrThrow(_cursor, "isHealthy");
          final int _cursorIndexOfLastDeliveryAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastDeliveryAt");
          final int _cursorIndexOfSuccessCount = CursorUtil.getColumnIndexOrThrow(_cursor, "successCount");
          final int _cursorIndexOfFailureCount = CursorUtil.getColumnIndexOrThrow(_cursor, "failureCount");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          // Sized from the row count so the list does not grow while rows are added.
          final List<WebhookEntity> _result = new ArrayList<WebhookEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final WebhookEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            final String _tmpEvent;
            _tmpEvent = _cursor.getString(_cursorIndexOfEvent);
            final String _tmpSecret;
            if (_cursor.isNull(_cursorIndexOfSecret)) {
              _tmpSecret = null;
            } else {
              _tmpSecret = _cursor.getString(_cursorIndexOfSecret);
            }
            final boolean _tmpIsHealthy;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsHealthy);
            _tmpIsHealthy = _tmp != 0;
            final Long _tmpLastDeliveryAt;
            if (_cursor.isNull(_cursorIndexOfLastDeliveryAt)) {
              _tmpLastDeliveryAt = null;
            } else {
              _tmpLastDeliveryAt = _cursor.getLong(_cursorIndexOfLastDeliveryAt);
            }
            final int _tmpSuccessCount;
            _tmpSuccessCount = _cursor.getInt(_cursorIndexOfSuccessCount);
            final int _tmpFailureCount;
            _tmpFailureCount = _cursor.getInt(_cursorIndexOfFailureCount);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            _item = new WebhookEntity(_tmpId,_tmpUrl,_tmpEvent,_tmpSecret,_tmpIsHealthy,_tmpLastDeliveryAt,_tmpSuccessCount,_tmpFailureCount,_tmpCreatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Newest first by createdAt. Rows with equal createdAt have no fixed order between them.
  @Override
  public Object list(final Continuation<? super List<WebhookEntity>> $completion) {
    final String _sql = "SELECT * FROM webhooks ORDER BY createdAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<WebhookEntity>>() {
      @Override
      @NonNull
      public List<WebhookEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "event");
          final int _cursorIndexOfSecret = CursorUtil.getColumnIndexOrThrow(_cursor, "secret");
          final int _cursorIndexOfIsHealthy = CursorUtil.getColumnIndexOrThrow(_cursor, "isHealthy");
          final int _cursorIndexOfLastDeliveryAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastDeliveryAt");
          final int _cursorIndexOfSuccessCount = CursorUtil.getColumnIndexOrThrow(_cursor, "successCount");
          final int _cursorIndexOfFailureCount = CursorUtil.getColumnIndexOrThrow(_cursor, "failureCount");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final List<WebhookEntity> _result = new ArrayList<WebhookEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final WebhookEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            final String _tmpEvent;
            _tmpEvent = _cursor.getString(_cursorIndexOfEvent);
            final String _tmpSecret;
            if (_cursor.isNull(_cursorIndexOfSecret)) {
              _tmpSecret = null;
            } else {
              _tmpSecret = _cursor.getString(_cursorIndexOfSecret);
            }
            final boolean _tmpIsHealthy;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsHealthy);
            _tmpIsHealthy = _tmp != 0;
            final Long _tmpLastDeliveryAt;
            if (_cursor.isNull(_cursorIndexOfLastDeliveryAt)) {
              _tmpLastDeliveryAt = null;
            } else {
              _tmpLastDeliveryAt = _cursor.getLong(_cursorIndexOfLastDeliveryAt);
            }
            final int _tmpSuccessCount;
            _tmpSuccessCount = _cursor.getInt(_cursorIndexOfSuccessCount);
            final int _tmpFailureCount;
            _tmpFailureCount = _cursor.getInt(_cursorIndexOfFailureCount);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            _item = new WebhookEntity(_tmpId,_tmpUrl,_tmpEvent,_tmpSecret,_tmpIsHealthy,_tmpLastDeliveryAt,_tmpSuccessCount,_tmpFailureCount,_tmpCreatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Emits the full list again whenever the `webhooks` table changes. The query is rerun each time,
  // not patched.
  @Override
  public Flow<List<WebhookEntity>> observeAll() {
    final String _sql = "SELECT * FROM webhooks ORDER BY createdAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table name here decides which writes cause a new emission. A write to any other table
    // does not.
    return CoroutinesRoom.createFlow(db, false, new String[] {"webhooks"}, new Callable<List<WebhookEntity>>() {
      @Override
      @NonNull
      public List<WebhookEntity> call() throws Exception {
        // This body runs once per emission, so it closes only its cursor and leaves the shared
        // query bound for the next run.
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "event");
          final int _cursorIndexOfSecret = CursorUtil.getColumnIndexOrThrow(_cursor, "secret");
          final int _cursorIndexOfIsHealthy = CursorUtil.getColumnIndexOrThrow(_cursor, "isHealthy");
          final int _cursorIndexOfLastDeliveryAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastDeliveryAt");
          final int _cursorIndexOfSuccessCount = CursorUtil.getColumnIndexOrThrow(_cursor, "successCount");
          final int _cursorIndexOfFailureCount = CursorUtil.getColumnIndexOrThrow(_cursor, "failureCount");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final List<WebhookEntity> _result = new ArrayList<WebhookEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final WebhookEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            final String _tmpEvent;
            _tmpEvent = _cursor.getString(_cursorIndexOfEvent);
            final String _tmpSecret;
            if (_cursor.isNull(_cursorIndexOfSecret)) {
              _tmpSecret = null;
            } else {
              _tmpSecret = _cursor.getString(_cursorIndexOfSecret);
            }
            final boolean _tmpIsHealthy;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsHealthy);
            _tmpIsHealthy = _tmp != 0;
            final Long _tmpLastDeliveryAt;
            if (_cursor.isNull(_cursorIndexOfLastDeliveryAt)) {
              _tmpLastDeliveryAt = null;
            } else {
              _tmpLastDeliveryAt = _cursor.getLong(_cursorIndexOfLastDeliveryAt);
            }
            final int _tmpSuccessCount;
            _tmpSuccessCount = _cursor.getInt(_cursorIndexOfSuccessCount);
            final int _tmpFailureCount;
            _tmpFailureCount = _cursor.getInt(_cursorIndexOfFailureCount);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            _item = new WebhookEntity(_tmpId,_tmpUrl,_tmpEvent,_tmpSecret,_tmpIsHealthy,_tmpLastDeliveryAt,_tmpSuccessCount,_tmpFailureCount,_tmpCreatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The query outlives any single emission, so it is released only when this callable is
      // collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // The entity uses no type converters, so this list is empty.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

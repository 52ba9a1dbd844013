/*
 * Implements DeviceDao over five tables by building each SQL string from a column-name array. Each
 * string is paired with a bind method for writes and a read method for rows. Reads return RxRoom
 * Flowables that run their query again whenever the named table changes; writes return
 * Completables that do nothing until subscribed and then run inside a transaction. Values are
 * bound by position but rows are read by column name. So each column array, the placeholder order
 * from insertSql/updateSql and the bind method's index order must agree. The two list converters
 * are fetched lazily from the database and kept for later calls.
 */
package com.welnezo.db.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.rxjava3.RxRoom;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.welnezo.data.LEDColor;
import com.welnezo.data.LEDMode;
import com.welnezo.data.LEDType;
import com.welnezo.db.converter.CbySwitchKeyConverter;
import com.welnezo.db.converter.LedModelConverter;
import com.welnezo.db.entity.CbySwitch;
import com.welnezo.db.entity.CustomFit;
import com.welnezo.db.entity.CustomFitLed;
import com.welnezo.db.entity.CustomFitPreset;
import com.welnezo.db.entity.GSensor;
import com.welnezo.db.entity.InfiniteGlow;
import com.welnezo.db.entity.InfiniteGlowPreset;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Written in the form Room 2.6.1 generates for DeviceDao, against the schema of AppDatabase_Impl.
 * The 50 columns of each embedded CustomFitLed (prefix led0_ to led3_) are bound and read by
 * bindLed/readLed.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DeviceDao_Impl extends DeviceDao {
  // The 25 per-LED column suffixes, in exactly the order bindLeds binds them; withLeds adds 25
  // direction columns after them, for 50 columns per LED.
  private static final String[] LED = {"g_sensor_mode", "battle_mode_brightness", "section_length_0",
      "section_length_1", "name", "uuid", "is_selected", "is_on", "color_index", "speed", "brightness",
      "mode", "point", "state", "length", "is_brake_light_enable", "is_music_multi_color",
      "is_hardware_mic_enable", "is_smart_exterior_kit", "is_smart_fog_light",
      "is_pro_series_exterior_kit", "is_truck_under_glow", "is_custom_fit", "is_infinite_glow", "ledType"};

  // 10 own columns plus 4 × 50 LED columns gives 210. address comes first and is not "id", so
  // insertSql binds it as given.
  private static final String[] CUSTOM_FIT = withLeds("address", "name", "led_type", "password",
      "is_calibrate", "open_times", "g_sensor_open_time", "group_items", "car_type_id", "is_reverse");

  // 3 own columns plus 200 LED columns gives 203; id comes first, so inserts wrap it in nullif(?,
  // 0).
  private static final String[] CUSTOM_FIT_PRESET = withLeds("id", "preset_address", "preset_name");

  // Nine columns matching bindInfiniteGlow's indices 1–9; led_list holds the converter's string
  // form of the list.
  private static final String[] INFINITE_GLOW = {"id", "address", "name", "led_type", "password",
      "car_type_id", "group_items", "led_count", "led_list"};

  // Four columns matching bindInfiniteGlowPreset's indices 1–4.
  private static final String[] INFINITE_GLOW_PRESET = {"id", "name", "address", "led_list"};

  // Fifteen columns matching bindCbySwitch's indices 1–15; key_list holds a converter string.
  private static final String[] CBY_SWITCH = {"id", "led_type", "address", "name", "version",
      "back_light_mode", "scene_id", "is_on", "is_gradient", "speed", "brightness", "flash_speed",
      "color", "key_count", "key_list"};

  private final RoomDatabase __db;
  private final EntityInsertionAdapter<CustomFit> __insertionAdapterOfCustomFit;
  private final EntityInsertionAdapter<CustomFitPreset> __insertionAdapterOfCustomFitPreset;
  private final EntityInsertionAdapter<InfiniteGlow> __insertionAdapterOfInfiniteGlow;
  private final EntityInsertionAdapter<InfiniteGlowPreset> __insertionAdapterOfInfiniteGlowPreset;
  private final EntityInsertionAdapter<CbySwitch> __insertionAdapterOfCbySwitch;
  private final EntityDeletionOrUpdateAdapter<CustomFit> __deletionAdapterOfCustomFit;
  private final EntityDeletionOrUpdateAdapter<CustomFitPreset> __deletionAdapterOfCustomFitPreset;
  private final EntityDeletionOrUpdateAdapter<InfiniteGlowPreset> __deletionAdapterOfInfiniteGlowPreset;
  private final EntityDeletionOrUpdateAdapter<CbySwitch> __deletionAdapterOfCbySwitch;
  private final EntityDeletionOrUpdateAdapter<CustomFit> __updateAdapterOfCustomFit;
  private final EntityDeletionOrUpdateAdapter<CustomFitPreset> __updateAdapterOfCustomFitPreset;
  private final EntityDeletionOrUpdateAdapter<InfiniteGlow> __updateAdapterOfInfiniteGlow;
  private final EntityDeletionOrUpdateAdapter<InfiniteGlowPreset> __updateAdapterOfInfiniteGlowPreset;
  private final EntityDeletionOrUpdateAdapter<CbySwitch> __updateAdapterOfCbySwitch;
  private final SharedSQLiteStatement __preparedStmtOfDeletePresetListFromMac;
  private final SharedSQLiteStatement __preparedStmtOfDeleteInfiniteGlowFromMac;
  private final SharedSQLiteStatement __preparedStmtOfDeleteInfiniteGlowPresetListFromMac;
  // Filled on first use by the synchronized getters at the end of the class and read only through
  // them.
  private LedModelConverter __ledModelConverter;
  private CbySwitchKeyConverter __cbySwitchKeyConverter;

  public DeviceDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Every insert is INSERT OR REPLACE, so a row whose key already exists is replaced instead of
    // failing.
    this.__insertionAdapterOfCustomFit = inserter(insertSql("CustomFit", CUSTOM_FIT), this::bindCustomFit);
    this.__insertionAdapterOfCustomFitPreset = inserter(insertSql("CustomFitPreset", CUSTOM_FIT_PRESET), this::bindCustomFitPreset);
    this.__insertionAdapterOfInfiniteGlow = inserter(insertSql("InfiniteGlow", INFINITE_GLOW), this::bindInfiniteGlow);
    this.__insertionAdapterOfInfiniteGlowPreset = inserter(insertSql("InfiniteGlowPreset", INFINITE_GLOW_PRESET), this::bindInfiniteGlowPreset);
    this.__insertionAdapterOfCbySwitch = inserter(insertSql("CbySwitch", CBY_SWITCH), this::bindCbySwitch);
    // CustomFit rows are keyed and deleted by address, while the other tables use their numeric
    // id.
    this.__deletionAdapterOfCustomFit = handler("DELETE FROM `CustomFit` WHERE `address` = ?", (s, e) -> s.bindString(1, e.address));
    this.__deletionAdapterOfCustomFitPreset = handler("DELETE FROM `CustomFitPreset` WHERE `id` = ?", (s, e) -> s.bindLong(1, e.id));
    this.__deletionAdapterOfInfiniteGlowPreset = handler("DELETE FROM `InfiniteGlowPreset` WHERE `id` = ?", (s, e) -> s.bindLong(1, e.id));
    this.__deletionAdapterOfCbySwitch = handler("DELETE FROM `CbySwitch` WHERE `id` = ?", (s, e) -> s.bindLong(1, e.id));
    // Each bind method returns the next free index, which is the WHERE placeholder: CustomFit's
    // 210 SET columns put address at 211. CustomFit updates use OR REPLACE, the rest OR ABORT.
    this.__updateAdapterOfCustomFit = handler(updateSql("OR REPLACE", "CustomFit", CUSTOM_FIT, "address"),
        (s, e) -> s.bindString(bindCustomFit(s, e), e.address));
    this.__updateAdapterOfCustomFitPreset = handler(updateSql("OR ABORT", "CustomFitPreset", CUSTOM_FIT_PRESET, "id"),
        (s, e) -> s.bindLong(bindCustomFitPreset(s, e), e.id));
    this.__updateAdapterOfInfiniteGlow = handler(updateSql("OR ABORT", "InfiniteGlow", INFINITE_GLOW, "id"),
        (s, e) -> s.bindLong(bindInfiniteGlow(s, e), e.id));
    this.__updateAdapterOfInfiniteGlowPreset = handler(updateSql("OR ABORT", "InfiniteGlowPreset", INFINITE_GLOW_PRESET, "id"),
        (s, e) -> s.bindLong(bindInfiniteGlowPreset(s, e), e.id));
    this.__updateAdapterOfCbySwitch = handler(updateSql("OR ABORT", "CbySwitch", CBY_SWITCH, "id"),
        (s, e) -> s.bindLong(bindCbySwitch(s, e), e.id));
    // These statements are reused across calls through acquire/release in execute; each removes
    // every row with the given address.
    this.__preparedStmtOfDeletePresetListFromMac = shared("DELETE FROM CustomFitPreset WHERE preset_address = ?");
    this.__preparedStmtOfDeleteInfiniteGlowFromMac = shared("DELETE FROM InfiniteGlow WHERE address = ?");
    this.__preparedStmtOfDeleteInfiniteGlowPresetListFromMac = shared("DELETE FROM InfiniteGlowPreset WHERE address = ?");
  }

  @Override
  public Flowable<List<CustomFit>> getCustomFitDeviceList() {
    // Sorted by name descending; the whole list is queried again and re-emitted on every CustomFit
    // change.
    return list("CustomFit", query("SELECT * FROM CustomFit ORDER BY name Desc", null), this::readCustomFit);
  }

  @Override
  public Flowable<CustomFit> getCustomFitFromMac(final String mac) {
    // Same query as getDeviceFromMac: at most one row, and an unknown address gives a null result
    // from single.
    return single("CustomFit", query("SELECT * FROM CustomFit WHERE address = ? LIMIT 1", mac), this::readCustomFit);
  }

  @Override
  public Flowable<List<CustomFit>> getDeviceListFromType(final LEDType type) {
    // The enum is matched by its name string, the form bindCustomFit stores. A null type binds
    // NULL, and led_type = NULL matches no row.
    return list("CustomFit", query("SELECT * FROM CustomFit WHERE led_type = ?", name(type)), this::readCustomFit);
  }

  @Override
  public Flowable<CustomFit> getDeviceFromMac(final String mac) {
    return single("CustomFit", query("SELECT * FROM CustomFit WHERE address = ? LIMIT 1", mac), this::readCustomFit);
  }

  @Override
  public Flowable<List<String>> getAddressListFromType(final LEDType type) {
    // Only the address column is selected, so the mapper reads index 0.
    return list("CustomFit", query("SELECT address FROM CustomFit WHERE led_type = ?", name(type)), c -> c.getString(0));
  }

  @Override
  public Completable insertUserModel(final CustomFit customFit) {
    // Nothing is written until the Completable is subscribed; then the insert runs inside
    // transaction.
    return transaction(() -> __insertionAdapterOfCustomFit.insert(customFit));
  }

  @Override
  public Completable updateUserModel(final CustomFit customFit) {
    // The update matches on address, so a CustomFit with no stored row changes nothing.
    return transaction(() -> __updateAdapterOfCustomFit.handle(customFit));
  }

  @Override
  public Completable deleteUserModel(final CustomFit customFit) {
    return transaction(() -> __deletionAdapterOfCustomFit.handle(customFit));
  }

  @Override
  public Flowable<List<CustomFitPreset>> getCustomFitPresetList() {
    return list("CustomFitPreset", query("SELECT * FROM CustomFitPreset ORDER BY preset_name ASC", null), this::readCustomFitPreset);
  }

  @Override
  public Flowable<List<CustomFitPreset>> getPresetListFromMac(final String mac) {
    return list("CustomFitPreset", query("SELECT * FROM CustomFitPreset WHERE preset_address = ? ORDER BY preset_name ASC", mac), this::readCustomFitPreset);
  }

  @Override
  public Completable insertPreset(final CustomFitPreset preset) {
    return transaction(() -> __insertionAdapterOfCustomFitPreset.insert(preset));
  }

  @Override
  public Completable updatePreset(final CustomFitPreset preset) {
    return transaction(() -> __updateAdapterOfCustomFitPreset.handle(preset));
  }

  @Override
  public Completable deletePreset(final CustomFitPreset preset) {
    return transaction(() -> __deletionAdapterOfCustomFitPreset.handle(preset));
  }

  @Override
  public Completable deletePresetListFromMac(final String mac) {
    // Removes every preset whose preset_address equals mac in one statement.
    return execute(__preparedStmtOfDeletePresetListFromMac, mac);
  }

  @Override
  public Flowable<List<InfiniteGlow>> getInfiniteGlowDeviceList() {
    return list("InfiniteGlow", query("SELECT * FROM InfiniteGlow ORDER BY name DESC", null), this::readInfiniteGlow);
  }

  @Override
  public Flowable<InfiniteGlow> getInfiniteGlowFromMac(final String mac) {
    // The row with id 1 is kept apart: lookups by address and the address list skip it, and
    // getInfiniteGlowTemp reads only it.
    return single("InfiniteGlow", query("SELECT * FROM InfiniteGlow WHERE address = ? AND id != 1 LIMIT 1", mac), this::readInfiniteGlow);
  }

  @Override
  public Flowable<InfiniteGlow> getInfiniteGlowTemp() {
    // Matches on id alone, whatever address that row holds.
    return single("InfiniteGlow", query("SELECT * FROM InfiniteGlow WHERE id = 1 LIMIT 1", null), this::readInfiniteGlow);
  }

  @Override
  public Flowable<List<String>> getInfiniteGlowAddressList() {
    return list("InfiniteGlow", query("SELECT address FROM InfiniteGlow WHERE id != 1", null), c -> c.getString(0));
  }

  @Override
  public Completable insertInfiniteGlow(final InfiniteGlow model) {
    return transaction(() -> __insertionAdapterOfInfiniteGlow.insert(model));
  }

  @Override
  public Completable updateInfiniteGlow(final InfiniteGlow model) {
    return transaction(() -> __updateAdapterOfInfiniteGlow.handle(model));
  }

  @Override
  public Completable deleteInfiniteGlowFromMac(final String mac) {
    return execute(__preparedStmtOfDeleteInfiniteGlowFromMac, mac);
  }

  @Override
  public Flowable<List<InfiniteGlowPreset>> getInfiniteGlowPresetList() {
    return list("InfiniteGlowPreset", query("SELECT * FROM InfiniteGlowPreset ORDER BY name ASC", null), this::readInfiniteGlowPreset);
  }

  @Override
  public Flowable<List<InfiniteGlowPreset>> getInfiniteGlowPresetListFromMac(final String mac) {
    return list("InfiniteGlowPreset", query("SELECT * FROM InfiniteGlowPreset WHERE address = ? ORDER BY name ASC", mac), this::readInfiniteGlowPreset);
  }

  @Override
  public Completable insertInfiniteGlowPreset(final InfiniteGlowPreset preset) {
    return transaction(() -> __insertionAdapterOfInfiniteGlowPreset.insert(preset));
  }

  @Override
  public Completable updateInfiniteGlowPreset(final InfiniteGlowPreset preset) {
    return transaction(() -> __updateAdapterOfInfiniteGlowPreset.handle(preset));
  }

  @Override
  public Completable deleteInfiniteGlowPreset(final InfiniteGlowPreset preset) {
    return transaction(() -> __deletionAdapterOfInfiniteGlowPreset.handle(preset));
  }

  @Override
  public Completable deleteInfiniteGlowPresetListFromMac(final String mac) {
    return execute(__preparedStmtOfDeleteInfiniteGlowPresetListFromMac, mac);
  }

  @Override
  public Flowable<CbySwitch> getCbySwitch(final LEDType type) {
    return single("CbySwitch", query("SELECT * FROM CbySwitch WHERE led_type = ? LIMIT 1", name(type)), this::readCbySwitch);
  }

  @Override
  public Flowable<List<CbySwitch>> getCbySwitchList(final LEDType type) {
    return list("CbySwitch", query("SELECT * FROM CbySwitch WHERE led_type = ? ORDER BY name ASC", name(type)), this::readCbySwitch);
  }

  @Override
  public Completable insertCbySwitch(final CbySwitch model) {
    return transaction(() -> __insertionAdapterOfCbySwitch.insert(model));
  }

  @Override
  public Completable updateCbySwitch(final CbySwitch madel) {
    return transaction(() -> __updateAdapterOfCbySwitch.handle(madel));
  }

  @Override
  public Completable deleteCbySwitch(final CbySwitch model) {
    return transaction(() -> __deletionAdapterOfCbySwitch.handle(model));
  }

  // Lists the converter classes the database must supply for this DAO to bind and read its list
  // columns.
  public static List<Class<?>> getRequiredConverters() {
    return Arrays.asList(LedModelConverter.class, CbySwitchKeyConverter.class);
  }

  // Wraps a fixed SQL string and a binder lambda in Room's adapter, so each table needs only a
  // column array and a bind method.
  private <T> EntityInsertionAdapter<T> inserter(final String sql,
      final BiConsumer<SupportSQLiteStatement, T> binder) {
    return new EntityInsertionAdapter<T>(__db) {
      @Override
      protected String createQuery() {
        return sql;
      }

      @Override
      protected void bind(SupportSQLiteStatement statement, T entity) {
        binder.accept(statement, entity);
      }
    };
  }

  // Serves both deletes and updates; the binder decides which placeholders of the SQL it fills.
  private <T> EntityDeletionOrUpdateAdapter<T> handler(final String sql,
      final BiConsumer<SupportSQLiteStatement, T> binder) {
    return new EntityDeletionOrUpdateAdapter<T>(__db) {
      @Override
      protected String createQuery() {
        return sql;
      }

      @Override
      protected void bind(SupportSQLiteStatement statement, T entity) {
        binder.accept(statement, entity);
      }
    };
  }

  private SharedSQLiteStatement shared(final String sql) {
    return new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return sql;
      }
    };
  }

  // Runs each time the Completable is subscribed, not when it is created.
  private Completable transaction(final Runnable body) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() {
        __db.beginTransaction();
        try {
          body.run();
          // Reached only if body returns normally. On an exception endTransaction rolls back and
          // the error ends the Completable.
          __db.setTransactionSuccessful();
          return null;
        } finally {
          __db.endTransaction();
        }
      }
    });
  }

  private Completable execute(final SharedSQLiteStatement prepared, final String mac) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() {
        // The statement is acquired and bound before the transaction and released in the outer
        // finally, so it goes back for reuse even when the delete fails.
        final SupportSQLiteStatement _stmt = prepared.acquire();
        bindString(_stmt, 1, mac);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return null;
          } finally {
            __db.endTransaction();
          }
        } finally {
          prepared.release(_stmt);
        }
      }
    });
  }

  /** Acquires sql with arg bound to its one '?', if it has one. */
  private static RoomSQLiteQuery query(final String sql, final String arg) {
    // Zero or one placeholder is supported: any sql containing '?' gets exactly one argument.
    // "WHERE address = ? LIMIT 1" binds arg at index 1, and the led_type queries bind the enum
    // name.
    final int _argCount = sql.indexOf('?') < 0 ? 0 : 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(sql, _argCount);
    if (_argCount == 1) {
      bindString(_statement, 1, arg);
    }
    return _statement;
  }

  private <T> Flowable<List<T>> list(final String table, final RoomSQLiteQuery statement,
      final Function<Cursor, T> row) {
    // The table name tells RxRoom which changes re-run call; each run reads the cursor fully into
    // a list sized by its row count.
    return RxRoom.createFlowable(__db, false, new String[] {table}, new Callable<List<T>>() {
      @Override
      public List<T> call() {
        final Cursor _cursor = DBUtil.query(__db, statement, false, null);
        try {
          final List<T> _result = new ArrayList<T>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(row.apply(_cursor));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The same query object is re-run for every emission, so it goes back to Room's pool only
        // when the callable is garbage-collected.
        statement.release();
      }
    });
  }

  private <T> Flowable<T> single(final String table, final RoomSQLiteQuery statement,
      final Function<Cursor, T> row) {
    return RxRoom.createFlowable(__db, false, new String[] {table}, new Callable<T>() {
      @Override
      public T call() {
        final Cursor _cursor = DBUtil.query(__db, statement, false, null);
        try {
          // Only the first row is mapped; with no rows the result is null.
          return _cursor.moveToFirst() ? row.apply(_cursor) : null;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        statement.release();
      }
    });
  }

  private int bindCustomFit(SupportSQLiteStatement statement, CustomFit entity) {
    // address is bound without the null helper, so it must not be null here.
    statement.bindString(1, entity.address);
    bindString(statement, 2, entity.name);
    bindString(statement, 3, name(entity.ledType));
    bindBlob(statement, 4, entity.password);
    statement.bindLong(5, entity.isCalibrate ? 1 : 0);
    statement.bindLong(6, entity.openTimes);
    statement.bindLong(7, entity.gSensorOpenTime);
    bindString(statement, 8, entity.groupItems);
    statement.bindLong(9, entity.typeId);
    statement.bindLong(10, entity.isReverse ? 1 : 0);
    // LED columns start right after the ten own columns at index 11, and bindLeds returns 211.
    return bindLeds(statement, 11, entity.led0, entity.led1, entity.led2, entity.led3);
  }

  private CustomFit readCustomFit(Cursor c) {
    // Columns are found by name, so their order in the row does not matter for reading. A stored
    // led_type with no matching constant makes Enum.valueOf throw.
    final CustomFit _item = new CustomFit(str(c, "address"), toEnum(LEDType.class, str(c, "led_type")),
        c.getBlob(CursorUtil.getColumnIndexOrThrow(c, "password")));
    _item.name = str(c, "name");
    _item.isCalibrate = num(c, "is_calibrate") != 0;
    _item.openTimes = num(c, "open_times");
    _item.gSensorOpenTime = num(c, "g_sensor_open_time");
    _item.groupItems = str(c, "group_items");
    _item.typeId = num(c, "car_type_id");
    _item.isReverse = num(c, "is_reverse") != 0;
    _item.led0 = readLed(c, "led0_");
    _item.led1 = readLed(c, "led1_");
    _item.led2 = readLed(c, "led2_");
    _item.led3 = readLed(c, "led3_");
    return _item;
  }

  private int bindCustomFitPreset(SupportSQLiteStatement statement, CustomFitPreset entity) {
    statement.bindLong(1, entity.id);
    bindString(statement, 2, entity.presetAddress);
    bindString(statement, 3, entity.presetName);
    // Preset LEDs start at index 4, after id, address and name; the returned 204 is the WHERE slot
    // for updates.
    return bindLeds(statement, 4, entity.led0, entity.led1, entity.led2, entity.led3);
  }

  private CustomFitPreset readCustomFitPreset(Cursor c) {
    final CustomFitPreset _item = new CustomFitPreset(str(c, "preset_address"), str(c, "preset_name"),
        readLed(c, "led0_"), readLed(c, "led1_"), readLed(c, "led2_"), readLed(c, "led3_"));
    // id is set after construction because the constructor does not take it.
    _item.id = num(c, "id");
    return _item;
  }

  private int bindInfiniteGlow(SupportSQLiteStatement statement, InfiniteGlow entity) {
    statement.bindLong(1, entity.id);
    bindString(statement, 2, entity.address);
    bindString(statement, 3, entity.name);
    bindString(statement, 4, name(entity.ledType));
    bindBlob(statement, 5, entity.password);
    statement.bindLong(6, entity.typeId);
    bindString(statement, 7, entity.groupItems);
    statement.bindLong(8, entity.ledCount);
    // The LED list is stored as one string through the converter and rebuilt by stringToObject in
    // readInfiniteGlow.
    bindString(statement, 9, __ledModelConverter().objectToString(entity.ledList));
    // The index after the nine columns, used by the update adapter as the key slot.
    return 10;
  }

  private InfiniteGlow readInfiniteGlow(Cursor c) {
    final InfiniteGlow _item = new InfiniteGlow(str(c, "address"), str(c, "name"),
        toEnum(LEDType.class, str(c, "led_type")), c.getBlob(CursorUtil.getColumnIndexOrThrow(c, "password")));
    _item.id = num(c, "id");
    _item.typeId = num(c, "car_type_id");
    _item.groupItems = str(c, "group_items");
    _item.ledCount = num(c, "led_count");
    _item.ledList = __ledModelConverter().stringToObject(str(c, "led_list"));
    return _item;
  }

  private int bindInfiniteGlowPreset(SupportSQLiteStatement statement, InfiniteGlowPreset entity) {
    statement.bindLong(1, entity.id);
    bindString(statement, 2, entity.name);
    bindString(statement, 3, entity.address);
    // Same converter as InfiniteGlow, so both tables share one led_list format.
    bindString(statement, 4, __ledModelConverter().objectToString(entity.ledList));
    return 5;
  }

  private InfiniteGlowPreset readInfiniteGlowPreset(Cursor c) {
    final InfiniteGlowPreset _item = new InfiniteGlowPreset(str(c, "name"), str(c, "address"),
        __ledModelConverter().stringToObject(str(c, "led_list")));
    _item.id = num(c, "id");
    return _item;
  }

  private int bindCbySwitch(SupportSQLiteStatement statement, CbySwitch entity) {
    statement.bindLong(1, entity.id);
    bindString(statement, 2, name(entity.ledType));
    bindString(statement, 3, entity.address);
    bindString(statement, 4, entity.name);
    bindString(statement, 5, entity.version);
    statement.bindLong(6, entity.backLightMode);
    statement.bindLong(7, entity.sceneId);
    statement.bindLong(8, entity.isOn ? 1 : 0);
    statement.bindLong(9, entity.isGradient ? 1 : 0);
    statement.bindLong(10, entity.speed);
    statement.bindLong(11, entity.brightness);
    statement.bindLong(12, entity.flashSpeed);
    // color is stored by enum name and read back with toEnum in readCbySwitch.
    bindString(statement, 13, name(entity.color));
    statement.bindLong(14, entity.keyCount);
    bindString(statement, 15, __cbySwitchKeyConverter().objectToString(entity.keyList));
    return 16;
  }

  private CbySwitch readCbySwitch(Cursor c) {
    final CbySwitch _item = new CbySwitch(toEnum(LEDType.class, str(c, "led_type")), str(c, "address"),
        str(c, "name"));
    _item.id = num(c, "id");
    _item.version = str(c, "version");
    _item.backLightMode = num(c, "back_light_mode");
    _item.sceneId = num(c, "scene_id");
    _item.isOn = num(c, "is_on") != 0;
    _item.isGradient = num(c, "is_gradient") != 0;
    _item.speed = num(c, "speed");
    _item.brightness = num(c, "brightness");
    _item.flashSpeed = num(c, "flash_speed");
    _item.color = toEnum(LEDColor.class, str(c, "color"));
    _item.keyCount = num(c, "key_count");
    _item.keyList = __cbySwitchKeyConverter().stringToObject(str(c, "key_list"));
    return _item;
  }

  /** Binds the 50 columns of each embedded LED in turn, all NULL for a null LED. */
  private static int bindLeds(SupportSQLiteStatement s, int i, CustomFitLed... leds) {
    // Each LED takes exactly 50 consecutive indices whether or not it is null, which keeps the
    // next LED aligned.
    for (CustomFitLed l : leds) {
      if (l == null) {
        // A null LED binds NULL to all 50 slots: with i = 11 for led0, indices 11–60 become NULL
        // and led1 starts at 61.
        for (int _end = i + 50; i < _end; i++) {
          s.bindNull(i);
        }
        continue;
      }
      bindString(s, i++, name(l.gSensorMode));
      s.bindLong(i++, l.battleModeBrightness);
      s.bindLong(i++, l.sectionLength0);
      s.bindLong(i++, l.sectionLength1);
      bindString(s, i++, l.name);
      bindString(s, i++, l.uuid);
      // isSelected and isOn are always bound as numbers, so a non-null LED never has every column
      // NULL and readLed can tell it from a null one.
      s.bindLong(i++, l.isSelected);
      s.bindLong(i++, l.isOn);
      s.bindLong(i++, l.colorIndex);
      s.bindLong(i++, l.speed);
      s.bindLong(i++, l.brightness);
      s.bindLong(i++, l.mode);
      s.bindLong(i++, l.point);
      s.bindLong(i++, l.state);
      s.bindLong(i++, l.length);
      s.bindLong(i++, l.isBrakeLightEnable ? 1 : 0);
      s.bindLong(i++, l.isMusicMultiColor ? 1 : 0);
      s.bindLong(i++, l.isHardwareMicEnable ? 1 : 0);
      s.bindLong(i++, l.isSmartExteriorKit ? 1 : 0);
      s.bindLong(i++, l.isSmartFogLight ? 1 : 0);
      s.bindLong(i++, l.isProSeriesExteriorKit ? 1 : 0);
      s.bindLong(i++, l.isTruckUnderGlow ? 1 : 0);
      s.bindLong(i++, l.isCustomFit ? 1 : 0);
      s.bindLong(i++, l.isInfiniteGlow ? 1 : 0);
      bindString(s, i++, name(l.ledType));
      // Five direction objects of five columns each follow the 25 scalar columns, in the order
      // withLeds lists them.
      for (GSensor g : new GSensor[] {l.gSensorDirection0, l.gSensorDirection1, l.gSensorDirection2,
          l.gSensorDirection3, l.gSensorDirection4}) {
        if (g == null) {
          // A null direction fills its five slots with NULL, so readGSensor reads it back as null.
          for (int _end = i + 5; i < _end; i++) {
            s.bindNull(i);
          }
          continue;
        }
        s.bindLong(i++, g.enable ? 1 : 0);
        bindString(s, i++, name(g.mode));
        s.bindLong(i++, g.brightness);
        s.bindLong(i++, g.speed);
        bindString(s, i++, name(g.color));
      }
    }
    // The next unused index, which callers return as the update's key slot.
    return i;
  }

  private static CustomFitLed readLed(Cursor c, String p) {
    // An LED is null exactly when all its prefixed columns are NULL, direction columns included,
    // since "led0_" also prefixes "led0_direction0_enable".
    if (allNull(c, p)) {
      return null;
    }
    final CustomFitLed _led = new CustomFitLed(str(c, p + "name"), str(c, p + "uuid"),
        toEnum(LEDType.class, str(c, p + "ledType")));
    _led.gSensorMode = toEnum(CustomFitLed.GSensorMode.class, str(c, p + "g_sensor_mode"));
    _led.battleModeBrightness = num(c, p + "battle_mode_brightness");
    _led.sectionLength0 = num(c, p + "section_length_0");
    _led.sectionLength1 = num(c, p + "section_length_1");
    // Stored as an integer and narrowed by a cast to the byte fields.
    _led.isSelected = (byte) num(c, p + "is_selected");
    _led.isOn = (byte) num(c, p + "is_on");
    _led.colorIndex = num(c, p + "color_index");
    _led.speed = num(c, p + "speed");
    _led.brightness = num(c, p + "brightness");
    _led.mode = num(c, p + "mode");
    _led.point = num(c, p + "point");
    _led.state = num(c, p + "state");
    _led.length = num(c, p + "length");
    _led.isBrakeLightEnable = num(c, p + "is_brake_light_enable") != 0;
    _led.isMusicMultiColor = num(c, p + "is_music_multi_color") != 0;
    _led.isHardwareMicEnable = num(c, p + "is_hardware_mic_enable") != 0;
    _led.isSmartExteriorKit = num(c, p + "is_smart_exterior_kit") != 0;
    _led.isSmartFogLight = num(c, p + "is_smart_fog_light") != 0;
    _led.isProSeriesExteriorKit = num(c, p + "is_pro_series_exterior_kit") != 0;
    _led.isTruckUnderGlow = num(c, p + "is_truck_under_glow") != 0;
    _led.isCustomFit = num(c, p + "is_custom_fit") != 0;
    _led.isInfiniteGlow = num(c, p + "is_infinite_glow") != 0;
    // Direction prefixes nest under the LED prefix, as in "led2_direction3_".
    _led.gSensorDirection0 = readGSensor(c, p + "direction0_");
    _led.gSensorDirection1 = readGSensor(c, p + "direction1_");
    _led.gSensorDirection2 = readGSensor(c, p + "direction2_");
    _led.gSensorDirection3 = readGSensor(c, p + "direction3_");
    _led.gSensorDirection4 = readGSensor(c, p + "direction4_");
    return _led;
  }

  private static GSensor readGSensor(Cursor c, String p) {
    return allNull(c, p) ? null : new GSensor(num(c, p + "enable") != 0,
        toEnum(LEDMode.class, str(c, p + "mode")), num(c, p + "brightness"), num(c, p + "speed"),
        toEnum(LEDColor.class, str(c, p + "color")));
  }

  /** An embedded object is null when every one of its prefixed columns is NULL. */
  private static boolean allNull(Cursor c, String prefix) {
    // Every column name is scanned on each call, so one CustomFit row costs 4 LED scans plus 20
    // direction scans.
    final String[] _names = c.getColumnNames();
    for (int _i = 0; _i < _names.length; _i++) {
      // One non-NULL prefixed column is enough to make the object present.
      if (_names[_i].startsWith(prefix) && !c.isNull(_i)) {
        return false;
      }
    }
    return true;
  }

  private static String[] withLeds(String... own) {
    final List<String> _columns = new ArrayList<String>(Arrays.asList(own));
    // For LEDs 0 to 3 it appends the 25 scalar columns and then 5 × 5 direction columns, ending
    // with "led3_direction4_color".
    for (int _i = 0; _i < 4; _i++) {
      for (String _c : LED) {
        _columns.add("led" + _i + "_" + _c);
      }
      for (int _d = 0; _d < 5; _d++) {
        for (String _c : new String[] {"enable", "mode", "brightness", "speed", "color"}) {
          _columns.add("led" + _i + "_direction" + _d + "_" + _c);
        }
      }
    }
    return _columns.toArray(new String[0]);
  }

  /** An integer id first in columns is autogenerated: nullif(?, 0) lets SQLite assign it. */
  private static String insertSql(String table, String[] columns) {
    // For InfiniteGlowPreset this yields INSERT OR REPLACE INTO `InfiniteGlowPreset`
    // (`id`,`name`,`address`,`led_list`) VALUES (nullif(?, 0),?,?,?), so a bound id of 0 becomes
    // NULL.
    return "INSERT OR REPLACE INTO `" + table + "` (`" + String.join("`,`", columns) + "`) VALUES ("
        + (columns[0].equals("id") ? "nullif(?, 0)" : "?")
        + String.join("", Collections.nCopies(columns.length - 1, ",?")) + ")";
  }

  private static String updateSql(String conflict, String table, String[] columns, String key) {
    // Every column, the key included, is set again, and the key is bound once more after them. For
    // InfiniteGlowPreset that gives UPDATE OR ABORT `InfiniteGlowPreset` SET `id` = ?,`name` =
    // ?,`address` = ?,`led_list` = ? WHERE `id` = ?.
    return "UPDATE " + conflict + " `" + table + "` SET `" + String.join("` = ?,`", columns)
        + "` = ? WHERE `" + key + "` = ?";
  }

  private static String str(Cursor c, String column) {
    // getColumnIndexOrThrow throws when the column is absent from the result.
    return c.getString(CursorUtil.getColumnIndexOrThrow(c, column));
  }

  private static int num(Cursor c, String column) {
    return c.getInt(CursorUtil.getColumnIndexOrThrow(c, column));
  }

  private static String name(Enum<?> value) {
    // Enums are stored by name, and null stays null so the column is bound as NULL.
    return value == null ? null : value.name();
  }

  private static <E extends Enum<E>> E toEnum(Class<E> type, String value) {
    // Enum.valueOf throws IllegalArgumentException for a stored name with no matching constant.
    return value == null ? null : Enum.valueOf(type, value);
  }

  // Typed on SupportSQLiteProgram so it serves both RoomSQLiteQuery arguments and insert/update
  // statements.
  private static void bindString(SupportSQLiteProgram s, int index, String value) {
    // Null is bound explicitly as NULL rather than handed to bindString.
    if (value == null) {
      s.bindNull(index);
    } else {
      s.bindString(index, value);
    }
  }

  private static void bindBlob(SupportSQLiteStatement s, int index, byte[] value) {
    if (value == null) {
      s.bindNull(index);
    } else {
      s.bindBlob(index, value);
    }
  }

  // synchronized so queries on different threads fetch the converter once and share that instance.
  private synchronized LedModelConverter __ledModelConverter() {
    if (__ledModelConverter == null) {
      __ledModelConverter = __db.getTypeConverter(LedModelConverter.class);
    }
    return __ledModelConverter;
  }

  private synchronized CbySwitchKeyConverter __cbySwitchKeyConverter() {
    if (__cbySwitchKeyConverter == null) {
      __cbySwitchKeyConverter = __db.getTypeConverter(CbySwitchKeyConverter.class);
    }
    return __cbySwitchKeyConverter;
  }
}

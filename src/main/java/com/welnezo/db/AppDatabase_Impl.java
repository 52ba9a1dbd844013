/*
 * Creates, checks, clears and tracks the SQLite schema behind AppDatabase through the Room
 * runtime. createOpenHelper wraps an anonymous RoomOpenHelper.Delegate in the
 * SupportSQLiteOpenHelper made by the configured factory. That helper then calls the delegate:
 * createAllTables and onCreate for a new file, onPreMigrate, onValidateSchema and onPostMigrate
 * around an upgrade, dropAllTables on the destructive fallback, and onOpen on every open. The
 * seven entity table names recur in the CREATE and DROP statements, the validation blocks, the
 * invalidation tracker list and clearAllTables, so adding or renaming a table means touching every
 * one of those places. deviceDao hands out one lazily built DeviceDao_Impl per database object,
 * and getRequiredTypeConverters reports the converters that DAO depends on.
 */
package com.welnezo.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.welnezo.db.dao.DeviceDao;
import com.welnezo.db.dao.DeviceDao_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Caches the single DeviceDao_Impl built by deviceDao, and stays null until the DAO is first
  // requested. volatile makes the reference written inside the synchronized block visible to
  // threads reading it on the unlocked fast path. Those threads therefore see either null or a
  // fully constructed DAO, never a partly built one.
  private volatile DeviceDao _deviceDao;

  // Builds the SupportSQLiteOpenHelper the database runs on. The RoomOpenHelper callback has to
  // exist first, because the helper configuration takes it as an argument. The factory from
  // DatabaseConfiguration then decides which concrete SQLite implementation is used. Nothing in
  // this method opens the file itself; opening happens later, when a readable or writable database
  // is first requested.
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The delegate is given 6 as its schema version. RoomOpenHelper compares this number with the
    // version stored in the file to choose between creating, migrating and simply opening. The two
    // strings passed after the delegate are the current and legacy identity hashes. On open, the
    // hash stored in room_master_table is compared against them, and a file matching neither is
    // rejected.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(6) {
      // Called by RoomOpenHelper for a file that has no tables yet, and also on the destructive
      // fallback right after dropAllTables. It creates the seven entity tables first and then
      // writes the identity row. IF NOT EXISTS means a table that is already present is kept as it
      // is rather than recreated.
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // One row per LED, keyed by its non-null name, so saving a second LED under an existing
        // name collides on the primary key. Every column except uuid and ledType is NOT NULL, so
        // the entity must always supply those values. This column list must agree with the
        // LedModel block in onValidateSchema in name, type, nullability and key position; if it
        // does not, an upgraded file fails validation.
        db.execSQL("CREATE TABLE IF NOT EXISTS `LedModel` (`name` TEXT NOT NULL, `uuid` TEXT, `is_selected` INTEGER NOT NULL, `is_on` INTEGER NOT NULL, `color_index` INTEGER NOT NULL, `speed` INTEGER NOT NULL, `brightness` INTEGER NOT NULL, `mode` INTEGER NOT NULL, `point` INTEGER NOT NULL, `state` INTEGER NOT NULL, `length` INTEGER NOT NULL, `is_brake_light_enable` INTEGER NOT NULL, `is_music_multi_color` INTEGER NOT NULL, `is_hardware_mic_enable` INTEGER NOT NULL, `is_smart_exterior_kit` INTEGER NOT NULL, `is_smart_fog_light` INTEGER NOT NULL, `is_pro_series_exterior_kit` INTEGER NOT NULL, `is_truck_under_glow` INTEGER NOT NULL, `is_custom_fit` INTEGER NOT NULL, `is_infinite_glow` INTEGER NOT NULL, `ledType` TEXT, PRIMARY KEY(`name`))");
        // Keyed by the non-null address text. After ten device-level columns come four flattened
        // groups prefixed led0_ to led3_. Each group has 50 columns: 4 group columns, the 21
        // LedModel columns and 5 direction slots of 5 columns each. That gives 10 + 4 × 50 = 210
        // columns in total. Every grouped column is nullable, even where the matching LedModel
        // column is NOT NULL, so a row can leave any group entirely empty.
        db.execSQL("CREATE TABLE IF NOT EXISTS `CustomFit` (`address` TEXT NOT NULL, `name` TEXT, `led_type` TEXT, `password` BLOB, `is_calibrate` INTEGER NOT NULL, `open_times` INTEGER NOT NULL, `g_sensor_open_time` INTEGER NOT NULL, `group_items` TEXT, `car_type_id` INTEGER NOT NULL, `is_reverse` INTEGER NOT NULL, `led0_g_sensor_mode` TEXT, `led0_battle_mode_brightness` INTEGER, `led0_section_length_0` INTEGER, `led0_section_length_1` INTEGER, `led0_name` TEXT, `led0_uuid` TEXT, `led0_is_selected` INTEGER, `led0_is_on` INTEGER, `led0_color_index` INTEGER, `led0_speed` INTEGER, `led0_brightness` INTEGER, `led0_mode` INTEGER, `led0_point` INTEGER, `led0_state` INTEGER, `led0_length` INTEGER, `led0_is_brake_light_enable` INTEGER, `led0_is_music_multi_color` INTEGER, `led0_is_hardware_mic_enable` INTEGER, `led0_is_smart_exterior_kit` INTEGER, `led0_is_smart_fog_light` INTEGER, `led0_is_pro_series_exterior_kit` INTEGER, `led0_is_truck_under_glow` INTEGER, `led0_is_custom_fit` INTEGER, `led0_is_infinite_glow` INTEGER, `led0_ledType` TEXT, `led0_direction0_enable` INTEGER, `led0_direction0_mode` TEXT, `led0_direction0_brightness` INTEGER, `led0_direction0_speed` INTEGER, `led0_direction0_color` TEXT, `led0_direction1_enable` INTEGER, `led0_direction1_mode` TEXT, `led0_direction1_brightness` INTEGER, `led0_direction1_speed` INTEGER, `led0_direction1_color` TEXT, `led0_direction2_enable` INTEGER, `led0_direction2_mode` TEXT, `led0_direction2_brightness` INTEGER, `led0_direction2_speed` INTEGER, `led0_direction2_color` TEXT, `led0_direction3_enable` INTEGER, `led0_direction3_mode` TEXT, `led0_direction3_brightness` INTEGER, `led0_direction3_speed` INTEGER, `led0_direction3_color` TEXT, `led0_direction4_enable` INTEGER, `led0_direction4_mode` TEXT, `led0_direction4_brightness` INTEGER, `led0_direction4_speed` INTEGER, `led0_direction4_color` TEXT, `led1_g_sensor_mode` TEXT, `led1_battle_mode_brightness` INTEGER, `led1_section_length_0` INTEGER, `led1_section_length_1` INTEGER, `led1_name` TEXT, `led1_uuid` TEXT, `led1_is_selected` INTEGER, `led1_is_on` INTEGER, `led1_color_index` INTEGER, `led1_speed` INTEGER, `led1_brightness` INTEGER, `led1_mode` INTEGER, `led1_point` INTEGER, `led1_state` INTEGER, `led1_length` INTEGER, `led1_is_brake_light_enable` INTEGER, `led1_is_music_multi_color` INTEGER, `led1_is_hardware_mic_enable` INTEGER, `led1_is_smart_exterior_kit` INTEGER, `led1_is_smart_fog_light` INTEGER, `led1_is_pro_series_exterior_kit` INTEGER, `led1_is_truck_under_glow` INTEGER, `led1_is_custom_fit` INTEGER, `led1_is_infinite_glow` INTEGER, `led1_ledType` TEXT, `led1_direction0_enable` INTEGER, `led1_direction0_mode` TEXT, `led1_direction0_brightness` INTEGER, `led1_direction0_speed` INTEGER, `led1_direction0_color` TEXT, `led1_direction1_enable` INTEGER, `led1_direction1_mode` TEXT, `led1_direction1_brightness` INTEGER, `led1_direction1_speed` INTEGER, `led1_direction1_color` TEXT, `led1_direction2_enable` INTEGER, `led1_direction2_mode` TEXT, `led1_direction2_brightness` INTEGER, `led1_direction2_speed` INTEGER, `led1_direction2_color` TEXT, `led1_direction3_enable` INTEGER, `led1_direction3_mode` TEXT, `led1_direction3_brightness` INTEGER, `led1_direction3_speed` INTEGER, `led1_direction3_color` TEXT, `led1_direction4_enable` INTEGER, `led1_direction4_mode` TEXT, `led1_direction4_brightness` INTEGER, `led1_direction4_speed` INTEGER, `led1_direction4_color` TEXT, `led2_g_sensor_mode` TEXT, `led2_battle_mode_brightness` INTEGER, `led2_section_length_0` INTEGER, `led2_section_length_1` INTEGER, `led2_name` TEXT, `led2_uuid` TEXT, `led2_is_selected` INTEGER, `led2_is_on` INTEGER, `led2_color_index` INTEGER, `led2_speed` INTEGER, `led2_brightness` INTEGER, `led2_mode` INTEGER, `led2_point` INTEGER, `led2_state` INTEGER, `led2_length` INTEGER, `led2_is_brake_light_enable` INTEGER, `led2_is_music_multi_color` INTEGER, `led2_is_hardware_mic_enable` INTEGER, `led2_is_smart_exterior_kit` INTEGER, `led2_is_smart_fog_light` INTEGER, `led2_is_pro_series_exterior_kit` INTEGER, `led2_is_truck_under_glow` INTEGER, `led2_is_custom_fit` INTEGER, `led2_is_infinite_glow` INTEGER, `led2_ledType` TEXT, `led2_direction0_enable` INTEGER, `led2_direction0_mode` TEXT, `led2_direction0_brightness` INTEGER, `led2_direction0_speed` INTEGER, `led2_direction0_color` TEXT, `led2_direction1_enable` INTEGER, `led2_direction1_mode` TEXT, `led2_direction1_brightness` INTEGER, `led2_direction1_speed` INTEGER, `led2_direction1_color` TEXT, `led2_direction2_enable` INTEGER, `led2_direction2_mode` TEXT, `led2_direction2_brightness` INTEGER, `led2_direction2_speed` INTEGER, `led2_direction2_color` TEXT, `led2_direction3_enable` INTEGER, `led2_direction3_mode` TEXT, `led2_direction3_brightness` INTEGER, `led2_direction3_speed` INTEGER, `led2_direction3_color` TEXT, `led2_direction4_enable` INTEGER, `led2_direction4_mode` TEXT, `led2_direction4_brightness` INTEGER, `led2_direction4_speed` INTEGER, `led2_direction4_color` TEXT, `led3_g_sensor_mode` TEXT, `led3_battle_mode_brightness` INTEGER, `led3_section_length_0` INTEGER, `led3_section_length_1` INTEGER, `led3_name` TEXT, `led3_uuid` TEXT, `led3_is_selected` INTEGER, `led3_is_on` INTEGER, `led3_color_index` INTEGER, `led3_speed` INTEGER, `led3_brightness` INTEGER, `led3_mode` INTEGER, `led3_point` INTEGER, `led3_state` INTEGER, `led3_length` INTEGER, `led3_is_brake_light_enable` INTEGER, `led3_is_music_multi_color` INTEGER, `led3_is_hardware_mic_enable` INTEGER, `led3_is_smart_exterior_kit` INTEGER, `led3_is_smart_fog_light` INTEGER, `led3_is_pro_series_exterior_kit` INTEGER, `led3_is_truck_under_glow` INTEGER, `led3_is_custom_fit` INTEGER, `led3_is_infinite_glow` INTEGER, `led3_ledType` TEXT, `led3_direction0_enable` INTEGER, `led3_direction0_mode` TEXT, `led3_direction0_brightness` INTEGER, `led3_direction0_speed` INTEGER, `led3_direction0_color` TEXT, `led3_direction1_enable` INTEGER, `led3_direction1_mode` TEXT, `led3_direction1_brightness` INTEGER, `led3_direction1_speed` INTEGER, `led3_direction1_color` TEXT, `led3_direction2_enable` INTEGER, `led3_direction2_mode` TEXT, `led3_direction2_brightness` INTEGER, `led3_direction2_speed` INTEGER, `led3_direction2_color` TEXT, `led3_direction3_enable` INTEGER, `led3_direction3_mode` TEXT, `led3_direction3_brightness` INTEGER, `led3_direction3_speed` INTEGER, `led3_direction3_color` TEXT, `led3_direction4_enable` INTEGER, `led3_direction4_mode` TEXT, `led3_direction4_brightness` INTEGER, `led3_direction4_speed` INTEGER, `led3_direction4_color` TEXT, PRIMARY KEY(`address`))");
        // Carries the same four 50-column groups as CustomFit, but is keyed by an AUTOINCREMENT id
        // instead of an address: 3 + 200 = 203 columns. preset_address is an ordinary nullable
        // column, so many presets can name the same address. Because of AUTOINCREMENT, SQLite
        // records the highest id ever used in sqlite_sequence and never hands out the id of a
        // deleted row again.
        db.execSQL("CREATE TABLE IF NOT EXISTS `CustomFitPreset` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `preset_address` TEXT, `preset_name` TEXT, `led0_g_sensor_mode` TEXT, `led0_battle_mode_brightness` INTEGER, `led0_section_length_0` INTEGER, `led0_section_length_1` INTEGER, `led0_name` TEXT, `led0_uuid` TEXT, `led0_is_selected` INTEGER, `led0_is_on` INTEGER, `led0_color_index` INTEGER, `led0_speed` INTEGER, `led0_brightness` INTEGER, `led0_mode` INTEGER, `led0_point` INTEGER, `led0_state` INTEGER, `led0_length` INTEGER, `led0_is_brake_light_enable` INTEGER, `led0_is_music_multi_color` INTEGER, `led0_is_hardware_mic_enable` INTEGER, `led0_is_smart_exterior_kit` INTEGER, `led0_is_smart_fog_light` INTEGER, `led0_is_pro_series_exterior_kit` INTEGER, `led0_is_truck_under_glow` INTEGER, `led0_is_custom_fit` INTEGER, `led0_is_infinite_glow` INTEGER, `led0_ledType` TEXT, `led0_direction0_enable` INTEGER, `led0_direction0_mode` TEXT, `led0_direction0_brightness` INTEGER, `led0_direction0_speed` INTEGER, `led0_direction0_color` TEXT, `led0_direction1_enable` INTEGER, `led0_direction1_mode` TEXT, `led0_direction1_brightness` INTEGER, `led0_direction1_speed` INTEGER, `led0_direction1_color` TEXT, `led0_direction2_enable` INTEGER, `led0_direction2_mode` TEXT, `led0_direction2_brightness` INTEGER, `led0_direction2_speed` INTEGER, `led0_direction2_color` TEXT, `led0_direction3_enable` INTEGER, `led0_direction3_mode` TEXT, `led0_direction3_brightness` INTEGER, `led0_direction3_speed` INTEGER, `led0_direction3_color` TEXT, `led0_direction4_enable` INTEGER, `led0_direction4_mode` TEXT, `led0_direction4_brightness` INTEGER, `led0_direction4_speed` INTEGER, `led0_direction4_color` TEXT, `led1_g_sensor_mode` TEXT, `led1_battle_mode_brightness` INTEGER, `led1_section_length_0` INTEGER, `led1_section_length_1` INTEGER, `led1_name` TEXT, `led1_uuid` TEXT, `led1_is_selected` INTEGER, `led1_is_on` INTEGER, `led1_color_index` INTEGER, `led1_speed` INTEGER, `led1_brightness` INTEGER, `led1_mode` INTEGER, `led1_point` INTEGER, `led1_state` INTEGER, `led1_length` INTEGER, `led1_is_brake_light_enable` INTEGER, `led1_is_music_multi_color` INTEGER, `led1_is_hardware_mic_enable` INTEGER, `led1_is_smart_exterior_kit` INTEGER, `led1_is_smart_fog_light` INTEGER, `led1_is_pro_series_exterior_kit` INTEGER, `led1_is_truck_under_glow` INTEGER, `led1_is_custom_fit` INTEGER, `led1_is_infinite_glow` INTEGER, `led1_ledType` TEXT, `led1_direction0_enable` INTEGER, `led1_direction0_mode` TEXT, `led1_direction0_brightness` INTEGER, `led1_direction0_speed` INTEGER, `led1_direction0_color` TEXT, `led1_direction1_enable` INTEGER, `led1_direction1_mode` TEXT, `led1_direction1_brightness` INTEGER, `led1_direction1_speed` INTEGER, `led1_direction1_color` TEXT, `led1_direction2_enable` INTEGER, `led1_direction2_mode` TEXT, `led1_direction2_brightness` INTEGER, `led1_direction2_speed` INTEGER, `led1_direction2_color` TEXT, `led1_direction3_enable` INTEGER, `led1_direction3_mode` TEXT, `led1_direction3_brightness` INTEGER, `led1_direction3_speed` INTEGER, `led1_direction3_color` TEXT, `led1_direction4_enable` INTEGER, `led1_direction4_mode` TEXT, `led1_direction4_brightness` INTEGER, `led1_direction4_speed` INTEGER, `led1_direction4_color` TEXT, `led2_g_sensor_mode` TEXT, `led2_battle_mode_brightness` INTEGER, `led2_section_length_0` INTEGER, `led2_section_length_1` INTEGER, `led2_name` TEXT, `led2_uuid` TEXT, `led2_is_selected` INTEGER, `led2_is_on` INTEGER, `led2_color_index` INTEGER, `led2_speed` INTEGER, `led2_brightness` INTEGER, `led2_mode` INTEGER, `led2_point` INTEGER, `led2_state` INTEGER, `led2_length` INTEGER, `led2_is_brake_light_enable` INTEGER, `led2_is_music_multi_color` INTEGER, `led2_is_hardware_mic_enable` INTEGER, `led2_is_smart_exterior_kit` INTEGER, `led2_is_smart_fog_light` INTEGER, `led2_is_pro_series_exterior_kit` INTEGER, `led2_is_truck_under_glow` INTEGER, `led2_is_custom_fit` INTEGER, `led2_is_infinite_glow` INTEGER, `led2_ledType` TEXT, `led2_direction0_enable` INTEGER, `led2_direction0_mode` TEXT, `led2_direction0_brightness` INTEGER, `led2_direction0_speed` INTEGER, `led2_direction0_color` TEXT, `led2_direction1_enable` INTEGER, `led2_direction1_mode` TEXT, `led2_direction1_brightness` INTEGER, `led2_direction1_speed` INTEGER, `led2_direction1_color` TEXT, `led2_direction2_enable` INTEGER, `led2_direction2_mode` TEXT, `led2_direction2_brightness` INTEGER, `led2_direction2_speed` INTEGER, `led2_direction2_color` TEXT, `led2_direction3_enable` INTEGER, `led2_direction3_mode` TEXT, `led2_direction3_brightness` INTEGER, `led2_direction3_speed` INTEGER, `led2_direction3_color` TEXT, `led2_direction4_enable` INTEGER, `led2_direction4_mode` TEXT, `led2_direction4_brightness` INTEGER, `led2_direction4_speed` INTEGER, `led2_direction4_color` TEXT, `led3_g_sensor_mode` TEXT, `led3_battle_mode_brightness` INTEGER, `led3_section_length_0` INTEGER, `led3_section_length_1` INTEGER, `led3_name` TEXT, `led3_uuid` TEXT, `led3_is_selected` INTEGER, `led3_is_on` INTEGER, `led3_color_index` INTEGER, `led3_speed` INTEGER, `led3_brightness` INTEGER, `led3_mode` INTEGER, `led3_point` INTEGER, `led3_state` INTEGER, `led3_length` INTEGER, `led3_is_brake_light_enable` INTEGER, `led3_is_music_multi_color` INTEGER, `led3_is_hardware_mic_enable` INTEGER, `led3_is_smart_exterior_kit` INTEGER, `led3_is_smart_fog_light` INTEGER, `led3_is_pro_series_exterior_kit` INTEGER, `led3_is_truck_under_glow` INTEGER, `led3_is_custom_fit` INTEGER, `led3_is_infinite_glow` INTEGER, `led3_ledType` TEXT, `led3_direction0_enable` INTEGER, `led3_direction0_mode` TEXT, `led3_direction0_brightness` INTEGER, `led3_direction0_speed` INTEGER, `led3_direction0_color` TEXT, `led3_direction1_enable` INTEGER, `led3_direction1_mode` TEXT, `led3_direction1_brightness` INTEGER, `led3_direction1_speed` INTEGER, `led3_direction1_color` TEXT, `led3_direction2_enable` INTEGER, `led3_direction2_mode` TEXT, `led3_direction2_brightness` INTEGER, `led3_direction2_speed` INTEGER, `led3_direction2_color` TEXT, `led3_direction3_enable` INTEGER, `led3_direction3_mode` TEXT, `led3_direction3_brightness` INTEGER, `led3_direction3_speed` INTEGER, `led3_direction3_color` TEXT, `led3_direction4_enable` INTEGER, `led3_direction4_mode` TEXT, `led3_direction4_brightness` INTEGER, `led3_direction4_speed` INTEGER, `led3_direction4_color` TEXT)");
        // Switch rows keyed by an AUTOINCREMENT id. The address column has no unique constraint
        // and no index, so two rows can share one address. key_count and key_list sit side by side
        // in the same row, but the database enforces no link between the stored count and the
        // content of the list.
        db.execSQL("CREATE TABLE IF NOT EXISTS `CbySwitch` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `led_type` TEXT, `address` TEXT, `name` TEXT, `version` TEXT, `back_light_mode` INTEGER NOT NULL, `scene_id` INTEGER NOT NULL, `is_on` INTEGER NOT NULL, `is_gradient` INTEGER NOT NULL, `speed` INTEGER NOT NULL, `brightness` INTEGER NOT NULL, `flash_speed` INTEGER NOT NULL, `color` TEXT, `key_count` INTEGER NOT NULL, `key_list` TEXT)");
        // Keyed by a caller-supplied TEXT id rather than a generated one, so inserting a key whose
        // id already exists conflicts with the primary key. key_pwm_value is the only column in
        // the whole schema that has a DEFAULT; a row inserted without it gets 100. switch_address
        // ties a key to a switch by text only. There is no foreign key, so deleting a switch
        // leaves its key rows in place.
        db.execSQL("CREATE TABLE IF NOT EXISTS `CbySwitchKey` (`id` TEXT NOT NULL, `switch_address` TEXT, `key_name` TEXT, `key_icon` TEXT, `key_icon_uri` TEXT, `key_state` TEXT, `key_selected` INTEGER NOT NULL, `key_flash_speed` INTEGER NOT NULL, `key_pwm_value` INTEGER NOT NULL DEFAULT 100, PRIMARY KEY(`id`))");
        // Device rows keyed by an AUTOINCREMENT id; address is nullable and not unique. Unlike
        // CustomFit, per-LED data is not spread across columns. It lives in the single TEXT column
        // led_list next to the NOT NULL led_count. The column set therefore stays fixed however
        // many LEDs a device has.
        db.execSQL("CREATE TABLE IF NOT EXISTS `InfiniteGlow` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `address` TEXT, `name` TEXT, `led_type` TEXT, `password` BLOB, `car_type_id` INTEGER NOT NULL, `group_items` TEXT, `led_count` INTEGER NOT NULL, `led_list` TEXT)");
        // The smallest table, with four columns. Only the AUTOINCREMENT id is required; name,
        // address and led_list may all be NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `InfiniteGlowPreset` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `address` TEXT, `led_list` TEXT)");
        // Bookkeeping table that RoomOpenHelper reads on each open to compare identity hashes. id
        // is an INTEGER PRIMARY KEY, which is what lets the next statement overwrite the same row
        // instead of adding another one.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed id 42 keeps a single row for that key, however many times
        // the schema is created. The hash written here is the same string passed first to the
        // RoomOpenHelper constructor. If the two ever differ, the identity check on the next open
        // rejects the file.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4f8619beb091611efa395dcd9ecb9420')");
      }

      // Called on the destructive fallback, where RoomOpenHelper drops all tables and then calls
      // createAllTables, so every row in the seven tables is lost. room_master_table is not
      // dropped here. Its identity row survives until createAllTables overwrites it.
      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        // IF EXISTS stops the drop from failing when a table is absent, for example in a file
        // created before that table was part of the schema.
        db.execSQL("DROP TABLE IF EXISTS `LedModel`");
        db.execSQL("DROP TABLE IF EXISTS `CustomFit`");
        db.execSQL("DROP TABLE IF EXISTS `CustomFitPreset`");
        db.execSQL("DROP TABLE IF EXISTS `CbySwitch`");
        db.execSQL("DROP TABLE IF EXISTS `CbySwitchKey`");
        db.execSQL("DROP TABLE IF EXISTS `InfiniteGlow`");
        // The drop order does not matter here, because no table declares a foreign key to another.
        db.execSQL("DROP TABLE IF EXISTS `InfiniteGlowPreset`");
        // mCallbacks, inherited from RoomDatabase, is null when no callbacks were registered,
        // which is why it is checked first. Callbacks are told about the destructive migration
        // after the tables are gone but before createAllTables runs. A callback must therefore not
        // expect any entity table to exist at this point.
        if (mCallbacks != null) {
          // The size is read once, before the loop starts, so the callback list must not change
          // while the callbacks run. Callbacks are called in list order.
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      // Runs after createAllTables on a new file. It passes the event to each registered callback,
      // so a callback can seed rows into tables that already exist. It is not called on the
      // destructive fallback path, which only drops and recreates the tables.
      @Override
      public void onCreate(SupportSQLiteDatabase db) {
        // Uses the same null guard as the other hooks: with no callbacks registered, creation
        // finishes without extra work.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      // Runs on every open, after RoomOpenHelper has checked the identity hash. The order of steps
      // matters. The connection is stored and the invalidation tracker is attached before any
      // callback runs, so a callback's onOpen already finds the database fully set up.
      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // Stores the open connection in RoomDatabase's mDatabase field. RoomDatabase reads this
        // field to tell whether the database is open.
        mDatabase = db;
        // Attaches the InvalidationTracker built by createInvalidationTracker to this connection.
        // From then on, writes to the seven listed tables can be reported to observers.
        internalInitInvalidationTracker(db);
        // Callbacks see the database only after the tracker is attached. Writes they make here are
        // therefore tracked like any other write.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      // Called before any migration step runs on an upgrade.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {
        // Removes FTS content-sync triggers found in the file, so that migration statements run
        // without those triggers firing.
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Runs after the migrations and after onValidateSchema has passed, just before the identity
      // row is updated. It does no work.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
      }

      // Checks table by table that the structure read from the file equals the structure the
      // entities expect. For each table it builds an expected TableInfo from hand-listed columns
      // and reads the actual one with TableInfo.read. It returns on the first mismatch, so a
      // broken LedModel hides any problem in later tables. RoomOpenHelper calls it after
      // migrations and also for a file that has no identity row; a false result makes it throw
      // with the message built here.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        // The capacity of 21 matches the 21 columns put below. The map is keyed by column name, so
        // the order of the put calls does not affect the comparison. Only the set of names and
        // each column's details count.
        final HashMap<String, TableInfo.Column> _columnsLedModel = new HashMap<String, TableInfo.Column>(21);
        // The arguments are: column name, declared type, NOT NULL flag, position in the primary
        // key (1 for the first key column, 0 for a column outside the key), expected default text,
        // and where the description came from. name is the only key column and is NOT NULL,
        // matching PRIMARY KEY(`name`).
        _columnsLedModel.put("name", new TableInfo.Column("name", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // uuid has notNull false because the DDL declares it without NOT NULL. If the entity field
        // becomes non-null, this flag and the DDL must change together, or validation fails on the
        // next upgrade.
        _columnsLedModel.put("uuid", new TableInfo.Column("uuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLedModel.put("is_selected", new TableInfo.Column("is_selected", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLedModel.put("is_on", new TableInfo.Column("is_on", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLedModel.put("color_index", new TableInfo.Column("color_index", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLedModel.put("speed", new TableInfo.Column("speed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLedModel.put("brightness", new TableInfo.Column("brightness", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLedModel.put("mode", new TableInfo.Column("mode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLedModel.put("point", new TableInfo.Column("point", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLedModel.put("state", new TableInfo.Column("state", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLedModel.put("length", new TableInfo.Column("length", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLedModel.put("is_brake_light_enable", new TableInfo.Column("is_brake_light_enable", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLedModel.put("is_music_multi_color", new TableInfo.Column("is_music_multi_color", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLedModel.put("is_hardware_mic_enable", new TableInfo.Column("is_hardware_mic_enable", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLedModel.put("is_smart_exterior_kit", new TableInfo.Column("is_smart_exterior_kit", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLedModel.put("is_smart_fog_light", new TableInfo.Column("is_smart_fog_light", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLedModel.put("is_pro_series_exterior_kit", new TableInfo.Column("is_pro_series_exterior_kit", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLedModel.put("is_truck_under_glow", new TableInfo.Column("is_truck_under_glow", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLedModel.put("is_custom_fit", new TableInfo.Column("is_custom_fit", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLedModel.put("is_infinite_glow", new TableInfo.Column("is_infinite_glow", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // ledType is the only camel-case column name in this table. Columns are matched by exact
        // name, so its spelling here must match the DDL character for character.
        _columnsLedModel.put("ledType", new TableInfo.Column("ledType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Empty sets mean the expected table has no foreign keys and no indices, which matches DDL
        // that declares neither.
        final HashSet<TableInfo.ForeignKey> _foreignKeysLedModel = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLedModel = new HashSet<TableInfo.Index>(0);
        // The expected description combines the table name, the column map and the two empty sets.
        final TableInfo _infoLedModel = new TableInfo("LedModel", _columnsLedModel, _foreignKeysLedModel, _indicesLedModel);
        // Reads the table as it actually exists in the file. If the table is missing, the result
        // has no columns, so the comparison below reports a mismatch instead of throwing.
        final TableInfo _existingLedModel = TableInfo.read(db, "LedModel");
        // equals compares the table name, the column maps, the foreign keys and the indices. A
        // column that is missing or extra, or that differs in type affinity, nullability, key
        // position or an expected default, makes the two unequal. For example, a file whose
        // LedModel lacks is_infinite_glow has 20 columns against the 21 expected and is rejected
        // here.
        if (!_infoLedModel.equals(_existingLedModel)) {
          // The message names the table, the entity class, the expected structure and the
          // structure found. This is the text the thrown exception carries when an upgraded file
          // does not match.
          return new RoomOpenHelper.ValidationResult(false, "LedModel(com.welnezo.db.entity.LedModel).\n"
                  + " Expected:\n" + _infoLedModel + "\n"
                  + " Found:\n" + _existingLedModel);
        }
        // The capacity of 210 is 10 device columns plus 4 LED groups × 50 columns. Grouped names
        // follow one rule: led{n}_{field} or led{n}_direction{d}_{field}, with n from 0 to 3 and d
        // from 0 to 4. For example, the colour of direction 3 in group 2 is led2_direction3_color.
        final HashMap<String, TableInfo.Column> _columnsCustomFit = new HashMap<String, TableInfo.Column>(210);
        // address is the only key column, at position 1, matching PRIMARY KEY(`address`).
        _columnsCustomFit.put("address", new TableInfo.Column("address", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led_type", new TableInfo.Column("led_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // password is a nullable BLOB. The declared type given here must stay BLOB for the column
        // to match the DDL.
        _columnsCustomFit.put("password", new TableInfo.Column("password", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // is_calibrate, open_times, g_sensor_open_time, car_type_id and is_reverse are NOT NULL
        // INTEGER columns, so the entity must always hold values for them. The TEXT and BLOB
        // device columns may be NULL.
        _columnsCustomFit.put("is_calibrate", new TableInfo.Column("is_calibrate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("open_times", new TableInfo.Column("open_times", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("g_sensor_open_time", new TableInfo.Column("g_sensor_open_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("group_items", new TableInfo.Column("group_items", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("car_type_id", new TableInfo.Column("car_type_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("is_reverse", new TableInfo.Column("is_reverse", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Group 0 starts here. Every grouped column below is passed notNull false, including those
        // whose LedModel counterparts are NOT NULL, because the DDL declares every grouped column
        // without NOT NULL.
        _columnsCustomFit.put("led0_g_sensor_mode", new TableInfo.Column("led0_g_sensor_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led0_battle_mode_brightness", new TableInfo.Column("led0_battle_mode_brightness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led0_section_length_0", new TableInfo.Column("led0_section_length_0", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led0_section_length_1", new TableInfo.Column("led0_section_length_1", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // led0_name through led0_ledType repeat the 21 LedModel columns under the led0_ prefix,
        // with the same declared types but all of them nullable.
        _columnsCustomFit.put("led0_name", new TableInfo.Column("led0_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led0_uuid", new TableInfo.Column("led0_uuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led0_is_selected", new TableInfo.Column("led0_is_selected", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led0_is_on", new TableInfo.Column("led0_is_on", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led0_color_index", new TableInfo.Column("led0_color_index", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led0_speed", new TableInfo.Column("led0_speed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led0_brightness", new TableInfo.Column("led0_brightness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led0_mode", new TableInfo.Column("led0_mode", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led0_point", new TableInfo.Column("led0_point", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led0_state", new TableInfo.Column("led0_state", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led0_length", new TableInfo.Column("led0_length", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led0_is_brake_light_enable", new TableInfo.Column("led0_is_brake_light_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led0_is_music_multi_color", new TableInfo.Column("led0_is_music_multi_color", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led0_is_hardware_mic_enable", new TableInfo.Column("led0_is_hardware_mic_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led0_is_smart_exterior_kit", new TableInfo.Column("led0_is_smart_exterior_kit", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led0_is_smart_fog_light", new TableInfo.Column("led0_is_smart_fog_light", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led0_is_pro_series_exterior_kit", new TableInfo.Column("led0_is_pro_series_exterior_kit", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led0_is_truck_under_glow", new TableInfo.Column("led0_is_truck_under_glow", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led0_is_custom_fit", new TableInfo.Column("led0_is_custom_fit", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led0_is_infinite_glow", new TableInfo.Column("led0_is_infinite_glow", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led0_ledType", new TableInfo.Column("led0_ledType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // This is the first of five direction slots in group 0. Each slot has enable, mode,
        // brightness, speed and color, so the slots add 5 × 5 = 25 columns to the group.
        _columnsCustomFit.put("led0_direction0_enable", new TableInfo.Column("led0_direction0_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led0_direction0_mode", new TableInfo.Column("led0_direction0_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led0_direction0_brightness", new TableInfo.Column("led0_direction0_brightness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led0_direction0_speed", new TableInfo.Column("led0_direction0_speed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led0_direction0_color", new TableInfo.Column("led0_direction0_color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led0_direction1_enable", new TableInfo.Column("led0_direction1_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led0_direction1_mode", new TableInfo.Column("led0_direction1_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led0_direction1_brightness", new TableInfo.Column("led0_direction1_brightness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led0_direction1_speed", new TableInfo.Column("led0_direction1_speed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led0_direction1_color", new TableInfo.Column("led0_direction1_color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led0_direction2_enable", new TableInfo.Column("led0_direction2_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led0_direction2_mode", new TableInfo.Column("led0_direction2_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led0_direction2_brightness", new TableInfo.Column("led0_direction2_brightness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led0_direction2_speed", new TableInfo.Column("led0_direction2_speed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led0_direction2_color", new TableInfo.Column("led0_direction2_color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led0_direction3_enable", new TableInfo.Column("led0_direction3_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led0_direction3_mode", new TableInfo.Column("led0_direction3_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led0_direction3_brightness", new TableInfo.Column("led0_direction3_brightness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led0_direction3_speed", new TableInfo.Column("led0_direction3_speed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led0_direction3_color", new TableInfo.Column("led0_direction3_color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led0_direction4_enable", new TableInfo.Column("led0_direction4_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led0_direction4_mode", new TableInfo.Column("led0_direction4_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led0_direction4_brightness", new TableInfo.Column("led0_direction4_brightness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led0_direction4_speed", new TableInfo.Column("led0_direction4_speed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led0_direction4_color", new TableInfo.Column("led0_direction4_color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Group 1 starts here, after 10 device columns and group 0's 50 columns, that is 60
        // columns in. Groups 1 to 3 repeat group 0 field for field. Adding a field to the groups
        // means adding it to all four, both in the DDL and here, which grows the column count by
        // four.
        _columnsCustomFit.put("led1_g_sensor_mode", new TableInfo.Column("led1_g_sensor_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led1_battle_mode_brightness", new TableInfo.Column("led1_battle_mode_brightness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led1_section_length_0", new TableInfo.Column("led1_section_length_0", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led1_section_length_1", new TableInfo.Column("led1_section_length_1", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led1_name", new TableInfo.Column("led1_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led1_uuid", new TableInfo.Column("led1_uuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led1_is_selected", new TableInfo.Column("led1_is_selected", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led1_is_on", new TableInfo.Column("led1_is_on", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led1_color_index", new TableInfo.Column("led1_color_index", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led1_speed", new TableInfo.Column("led1_speed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led1_brightness", new TableInfo.Column("led1_brightness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led1_mode", new TableInfo.Column("led1_mode", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led1_point", new TableInfo.Column("led1_point", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led1_state", new TableInfo.Column("led1_state", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led1_length", new TableInfo.Column("led1_length", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led1_is_brake_light_enable", new TableInfo.Column("led1_is_brake_light_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led1_is_music_multi_color", new TableInfo.Column("led1_is_music_multi_color", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led1_is_hardware_mic_enable", new TableInfo.Column("led1_is_hardware_mic_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led1_is_smart_exterior_kit", new TableInfo.Column("led1_is_smart_exterior_kit", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led1_is_smart_fog_light", new TableInfo.Column("led1_is_smart_fog_light", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led1_is_pro_series_exterior_kit", new TableInfo.Column("led1_is_pro_series_exterior_kit", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led1_is_truck_under_glow", new TableInfo.Column("led1_is_truck_under_glow", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led1_is_custom_fit", new TableInfo.Column("led1_is_custom_fit", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led1_is_infinite_glow", new TableInfo.Column("led1_is_infinite_glow", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led1_ledType", new TableInfo.Column("led1_ledType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led1_direction0_enable", new TableInfo.Column("led1_direction0_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led1_direction0_mode", new TableInfo.Column("led1_direction0_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led1_direction0_brightness", new TableInfo.Column("led1_direction0_brightness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led1_direction0_speed", new TableInfo.Column("led1_direction0_speed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led1_direction0_color", new TableInfo.Column("led1_direction0_color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led1_direction1_enable", new TableInfo.Column("led1_direction1_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led1_direction1_mode", new TableInfo.Column("led1_direction1_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led1_direction1_brightness", new TableInfo.Column("led1_direction1_brightness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led1_direction1_speed", new TableInfo.Column("led1_direction1_speed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led1_direction1_color", new TableInfo.Column("led1_direction1_color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led1_direction2_enable", new TableInfo.Column("led1_direction2_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led1_direction2_mode", new TableInfo.Column("led1_direction2_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led1_direction2_brightness", new TableInfo.Column("led1_direction2_brightness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led1_direction2_speed", new TableInfo.Column("led1_direction2_speed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led1_direction2_color", new TableInfo.Column("led1_direction2_color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led1_direction3_enable", new TableInfo.Column("led1_direction3_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led1_direction3_mode", new TableInfo.Column("led1_direction3_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led1_direction3_brightness", new TableInfo.Column("led1_direction3_brightness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led1_direction3_speed", new TableInfo.Column("led1_direction3_speed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led1_direction3_color", new TableInfo.Column("led1_direction3_color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led1_direction4_enable", new TableInfo.Column("led1_direction4_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led1_direction4_mode", new TableInfo.Column("led1_direction4_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led1_direction4_brightness", new TableInfo.Column("led1_direction4_brightness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led1_direction4_speed", new TableInfo.Column("led1_direction4_speed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led1_direction4_color", new TableInfo.Column("led1_direction4_color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Group 2 begins after 10 + 2 × 50 = 110 columns.
        _columnsCustomFit.put("led2_g_sensor_mode", new TableInfo.Column("led2_g_sensor_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led2_battle_mode_brightness", new TableInfo.Column("led2_battle_mode_brightness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led2_section_length_0", new TableInfo.Column("led2_section_length_0", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led2_section_length_1", new TableInfo.Column("led2_section_length_1", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led2_name", new TableInfo.Column("led2_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led2_uuid", new TableInfo.Column("led2_uuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led2_is_selected", new TableInfo.Column("led2_is_selected", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led2_is_on", new TableInfo.Column("led2_is_on", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led2_color_index", new TableInfo.Column("led2_color_index", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led2_speed", new TableInfo.Column("led2_speed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led2_brightness", new TableInfo.Column("led2_brightness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led2_mode", new TableInfo.Column("led2_mode", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led2_point", new TableInfo.Column("led2_point", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led2_state", new TableInfo.Column("led2_state", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led2_length", new TableInfo.Column("led2_length", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led2_is_brake_light_enable", new TableInfo.Column("led2_is_brake_light_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led2_is_music_multi_color", new TableInfo.Column("led2_is_music_multi_color", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led2_is_hardware_mic_enable", new TableInfo.Column("led2_is_hardware_mic_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led2_is_smart_exterior_kit", new TableInfo.Column("led2_is_smart_exterior_kit", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led2_is_smart_fog_light", new TableInfo.Column("led2_is_smart_fog_light", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led2_is_pro_series_exterior_kit", new TableInfo.Column("led2_is_pro_series_exterior_kit", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led2_is_truck_under_glow", new TableInfo.Column("led2_is_truck_under_glow", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led2_is_custom_fit", new TableInfo.Column("led2_is_custom_fit", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led2_is_infinite_glow", new TableInfo.Column("led2_is_infinite_glow", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led2_ledType", new TableInfo.Column("led2_ledType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led2_direction0_enable", new TableInfo.Column("led2_direction0_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led2_direction0_mode", new TableInfo.Column("led2_direction0_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led2_direction0_brightness", new TableInfo.Column("led2_direction0_brightness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led2_direction0_speed", new TableInfo.Column("led2_direction0_speed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led2_direction0_color", new TableInfo.Column("led2_direction0_color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led2_direction1_enable", new TableInfo.Column("led2_direction1_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led2_direction1_mode", new TableInfo.Column("led2_direction1_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led2_direction1_brightness", new TableInfo.Column("led2_direction1_brightness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led2_direction1_speed", new TableInfo.Column("led2_direction1_speed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led2_direction1_color", new TableInfo.Column("led2_direction1_color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led2_direction2_enable", new TableInfo.Column("led2_direction2_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led2_direction2_mode", new TableInfo.Column("led2_direction2_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led2_direction2_brightness", new TableInfo.Column("led2_direction2_brightness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led2_direction2_speed", new TableInfo.Column("led2_direction2_speed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led2_direction2_color", new TableInfo.Column("led2_direction2_color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led2_direction3_enable", new TableInfo.Column("led2_direction3_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led2_direction3_mode", new TableInfo.Column("led2_direction3_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led2_direction3_brightness", new TableInfo.Column("led2_direction3_brightness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led2_direction3_speed", new TableInfo.Column("led2_direction3_speed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led2_direction3_color", new TableInfo.Column("led2_direction3_color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led2_direction4_enable", new TableInfo.Column("led2_direction4_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led2_direction4_mode", new TableInfo.Column("led2_direction4_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led2_direction4_brightness", new TableInfo.Column("led2_direction4_brightness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led2_direction4_speed", new TableInfo.Column("led2_direction4_speed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led2_direction4_color", new TableInfo.Column("led2_direction4_color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Group 3, the last group, begins after 160 columns. Its 50 columns bring the total to
        // 210, the capacity given above.
        _columnsCustomFit.put("led3_g_sensor_mode", new TableInfo.Column("led3_g_sensor_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led3_battle_mode_brightness", new TableInfo.Column("led3_battle_mode_brightness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led3_section_length_0", new TableInfo.Column("led3_section_length_0", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led3_section_length_1", new TableInfo.Column("led3_section_length_1", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led3_name", new TableInfo.Column("led3_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led3_uuid", new TableInfo.Column("led3_uuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led3_is_selected", new TableInfo.Column("led3_is_selected", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led3_is_on", new TableInfo.Column("led3_is_on", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led3_color_index", new TableInfo.Column("led3_color_index", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led3_speed", new TableInfo.Column("led3_speed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led3_brightness", new TableInfo.Column("led3_brightness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led3_mode", new TableInfo.Column("led3_mode", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led3_point", new TableInfo.Column("led3_point", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led3_state", new TableInfo.Column("led3_state", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led3_length", new TableInfo.Column("led3_length", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led3_is_brake_light_enable", new TableInfo.Column("led3_is_brake_light_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led3_is_music_multi_color", new TableInfo.Column("led3_is_music_multi_color", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led3_is_hardware_mic_enable", new TableInfo.Column("led3_is_hardware_mic_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led3_is_smart_exterior_kit", new TableInfo.Column("led3_is_smart_exterior_kit", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led3_is_smart_fog_light", new TableInfo.Column("led3_is_smart_fog_light", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led3_is_pro_series_exterior_kit", new TableInfo.Column("led3_is_pro_series_exterior_kit", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led3_is_truck_under_glow", new TableInfo.Column("led3_is_truck_under_glow", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led3_is_custom_fit", new TableInfo.Column("led3_is_custom_fit", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led3_is_infinite_glow", new TableInfo.Column("led3_is_infinite_glow", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led3_ledType", new TableInfo.Column("led3_ledType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led3_direction0_enable", new TableInfo.Column("led3_direction0_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led3_direction0_mode", new TableInfo.Column("led3_direction0_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led3_direction0_brightness", new TableInfo.Column("led3_direction0_brightness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led3_direction0_speed", new TableInfo.Column("led3_direction0_speed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led3_direction0_color", new TableInfo.Column("led3_direction0_color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led3_direction1_enable", new TableInfo.Column("led3_direction1_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led3_direction1_mode", new TableInfo.Column("led3_direction1_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led3_direction1_brightness", new TableInfo.Column("led3_direction1_brightness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led3_direction1_speed", new TableInfo.Column("led3_direction1_speed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led3_direction1_color", new TableInfo.Column("led3_direction1_color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led3_direction2_enable", new TableInfo.Column("led3_direction2_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led3_direction2_mode", new TableInfo.Column("led3_direction2_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led3_direction2_brightness", new TableInfo.Column("led3_direction2_brightness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led3_direction2_speed", new TableInfo.Column("led3_direction2_speed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led3_direction2_color", new TableInfo.Column("led3_direction2_color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led3_direction3_enable", new TableInfo.Column("led3_direction3_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led3_direction3_mode", new TableInfo.Column("led3_direction3_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led3_direction3_brightness", new TableInfo.Column("led3_direction3_brightness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led3_direction3_speed", new TableInfo.Column("led3_direction3_speed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led3_direction3_color", new TableInfo.Column("led3_direction3_color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led3_direction4_enable", new TableInfo.Column("led3_direction4_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led3_direction4_mode", new TableInfo.Column("led3_direction4_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led3_direction4_brightness", new TableInfo.Column("led3_direction4_brightness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led3_direction4_speed", new TableInfo.Column("led3_direction4_speed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFit.put("led3_direction4_color", new TableInfo.Column("led3_direction4_color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // CustomFit is expected to have no foreign keys and no indices, matching its DDL.
        final HashSet<TableInfo.ForeignKey> _foreignKeysCustomFit = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCustomFit = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCustomFit = new TableInfo("CustomFit", _columnsCustomFit, _foreignKeysCustomFit, _indicesCustomFit);
        // Reads the file's CustomFit structure. With 210 columns, a mismatch message for this
        // table is long, because both the Expected and Found parts list every column.
        final TableInfo _existingCustomFit = TableInfo.read(db, "CustomFit");
        // Fails if even one of the 210 columns differs. Because the columns are compared as a
        // name-keyed map, column order in the DDL plays no part.
        if (!_infoCustomFit.equals(_existingCustomFit)) {
          return new RoomOpenHelper.ValidationResult(false, "CustomFit(com.welnezo.db.entity.CustomFit).\n"
                  + " Expected:\n" + _infoCustomFit + "\n"
                  + " Found:\n" + _existingCustomFit);
        }
        // The capacity of 203 covers id, preset_address and preset_name plus the same 4 × 50
        // grouped columns as CustomFit. The grouped names are identical in both tables, but each
        // table is validated on its own, against its own DDL.
        final HashMap<String, TableInfo.Column> _columnsCustomFitPreset = new HashMap<String, TableInfo.Column>(203);
        // id is INTEGER, NOT NULL and at key position 1, matching the AUTOINCREMENT key declared
        // NOT NULL.
        _columnsCustomFitPreset.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // Unlike CustomFit, the address here is an ordinary nullable column, not the key, so a
        // preset can exist with no address at all.
        _columnsCustomFitPreset.put("preset_address", new TableInfo.Column("preset_address", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("preset_name", new TableInfo.Column("preset_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Group 0 of the preset begins here. Its 50 columns mirror CustomFit's led0_ block one to
        // one, all of them nullable.
        _columnsCustomFitPreset.put("led0_g_sensor_mode", new TableInfo.Column("led0_g_sensor_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led0_battle_mode_brightness", new TableInfo.Column("led0_battle_mode_brightness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led0_section_length_0", new TableInfo.Column("led0_section_length_0", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led0_section_length_1", new TableInfo.Column("led0_section_length_1", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led0_name", new TableInfo.Column("led0_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led0_uuid", new TableInfo.Column("led0_uuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led0_is_selected", new TableInfo.Column("led0_is_selected", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led0_is_on", new TableInfo.Column("led0_is_on", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led0_color_index", new TableInfo.Column("led0_color_index", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led0_speed", new TableInfo.Column("led0_speed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led0_brightness", new TableInfo.Column("led0_brightness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led0_mode", new TableInfo.Column("led0_mode", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led0_point", new TableInfo.Column("led0_point", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led0_state", new TableInfo.Column("led0_state", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led0_length", new TableInfo.Column("led0_length", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led0_is_brake_light_enable", new TableInfo.Column("led0_is_brake_light_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led0_is_music_multi_color", new TableInfo.Column("led0_is_music_multi_color", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led0_is_hardware_mic_enable", new TableInfo.Column("led0_is_hardware_mic_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led0_is_smart_exterior_kit", new TableInfo.Column("led0_is_smart_exterior_kit", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led0_is_smart_fog_light", new TableInfo.Column("led0_is_smart_fog_light", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led0_is_pro_series_exterior_kit", new TableInfo.Column("led0_is_pro_series_exterior_kit", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led0_is_truck_under_glow", new TableInfo.Column("led0_is_truck_under_glow", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led0_is_custom_fit", new TableInfo.Column("led0_is_custom_fit", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led0_is_infinite_glow", new TableInfo.Column("led0_is_infinite_glow", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led0_ledType", new TableInfo.Column("led0_ledType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led0_direction0_enable", new TableInfo.Column("led0_direction0_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led0_direction0_mode", new TableInfo.Column("led0_direction0_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led0_direction0_brightness", new TableInfo.Column("led0_direction0_brightness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led0_direction0_speed", new TableInfo.Column("led0_direction0_speed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led0_direction0_color", new TableInfo.Column("led0_direction0_color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led0_direction1_enable", new TableInfo.Column("led0_direction1_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led0_direction1_mode", new TableInfo.Column("led0_direction1_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led0_direction1_brightness", new TableInfo.Column("led0_direction1_brightness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led0_direction1_speed", new TableInfo.Column("led0_direction1_speed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led0_direction1_color", new TableInfo.Column("led0_direction1_color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led0_direction2_enable", new TableInfo.Column("led0_direction2_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led0_direction2_mode", new TableInfo.Column("led0_direction2_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led0_direction2_brightness", new TableInfo.Column("led0_direction2_brightness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led0_direction2_speed", new TableInfo.Column("led0_direction2_speed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led0_direction2_color", new TableInfo.Column("led0_direction2_color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led0_direction3_enable", new TableInfo.Column("led0_direction3_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led0_direction3_mode", new TableInfo.Column("led0_direction3_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led0_direction3_brightness", new TableInfo.Column("led0_direction3_brightness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led0_direction3_speed", new TableInfo.Column("led0_direction3_speed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led0_direction3_color", new TableInfo.Column("led0_direction3_color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led0_direction4_enable", new TableInfo.Column("led0_direction4_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led0_direction4_mode", new TableInfo.Column("led0_direction4_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led0_direction4_brightness", new TableInfo.Column("led0_direction4_brightness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led0_direction4_speed", new TableInfo.Column("led0_direction4_speed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led0_direction4_color", new TableInfo.Column("led0_direction4_color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Group 1 of the preset starts 3 + 50 = 53 columns into the table.
        _columnsCustomFitPreset.put("led1_g_sensor_mode", new TableInfo.Column("led1_g_sensor_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led1_battle_mode_brightness", new TableInfo.Column("led1_battle_mode_brightness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led1_section_length_0", new TableInfo.Column("led1_section_length_0", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led1_section_length_1", new TableInfo.Column("led1_section_length_1", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led1_name", new TableInfo.Column("led1_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led1_uuid", new TableInfo.Column("led1_uuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led1_is_selected", new TableInfo.Column("led1_is_selected", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led1_is_on", new TableInfo.Column("led1_is_on", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led1_color_index", new TableInfo.Column("led1_color_index", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led1_speed", new TableInfo.Column("led1_speed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led1_brightness", new TableInfo.Column("led1_brightness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led1_mode", new TableInfo.Column("led1_mode", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led1_point", new TableInfo.Column("led1_point", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led1_state", new TableInfo.Column("led1_state", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led1_length", new TableInfo.Column("led1_length", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led1_is_brake_light_enable", new TableInfo.Column("led1_is_brake_light_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led1_is_music_multi_color", new TableInfo.Column("led1_is_music_multi_color", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led1_is_hardware_mic_enable", new TableInfo.Column("led1_is_hardware_mic_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led1_is_smart_exterior_kit", new TableInfo.Column("led1_is_smart_exterior_kit", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led1_is_smart_fog_light", new TableInfo.Column("led1_is_smart_fog_light", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led1_is_pro_series_exterior_kit", new TableInfo.Column("led1_is_pro_series_exterior_kit", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led1_is_truck_under_glow", new TableInfo.Column("led1_is_truck_under_glow", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led1_is_custom_fit", new TableInfo.Column("led1_is_custom_fit", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led1_is_infinite_glow", new TableInfo.Column("led1_is_infinite_glow", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led1_ledType", new TableInfo.Column("led1_ledType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led1_direction0_enable", new TableInfo.Column("led1_direction0_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led1_direction0_mode", new TableInfo.Column("led1_direction0_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led1_direction0_brightness", new TableInfo.Column("led1_direction0_brightness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led1_direction0_speed", new TableInfo.Column("led1_direction0_speed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led1_direction0_color", new TableInfo.Column("led1_direction0_color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led1_direction1_enable", new TableInfo.Column("led1_direction1_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led1_direction1_mode", new TableInfo.Column("led1_direction1_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led1_direction1_brightness", new TableInfo.Column("led1_direction1_brightness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led1_direction1_speed", new TableInfo.Column("led1_direction1_speed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led1_direction1_color", new TableInfo.Column("led1_direction1_color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led1_direction2_enable", new TableInfo.Column("led1_direction2_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led1_direction2_mode", new TableInfo.Column("led1_direction2_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led1_direction2_brightness", new TableInfo.Column("led1_direction2_brightness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led1_direction2_speed", new TableInfo.Column("led1_direction2_speed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led1_direction2_color", new TableInfo.Column("led1_direction2_color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led1_direction3_enable", new TableInfo.Column("led1_direction3_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led1_direction3_mode", new TableInfo.Column("led1_direction3_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led1_direction3_brightness", new TableInfo.Column("led1_direction3_brightness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led1_direction3_speed", new TableInfo.Column("led1_direction3_speed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led1_direction3_color", new TableInfo.Column("led1_direction3_color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led1_direction4_enable", new TableInfo.Column("led1_direction4_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led1_direction4_mode", new TableInfo.Column("led1_direction4_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led1_direction4_brightness", new TableInfo.Column("led1_direction4_brightness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led1_direction4_speed", new TableInfo.Column("led1_direction4_speed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led1_direction4_color", new TableInfo.Column("led1_direction4_color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Group 2 of the preset starts after 3 + 100 = 103 columns.
        _columnsCustomFitPreset.put("led2_g_sensor_mode", new TableInfo.Column("led2_g_sensor_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led2_battle_mode_brightness", new TableInfo.Column("led2_battle_mode_brightness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led2_section_length_0", new TableInfo.Column("led2_section_length_0", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led2_section_length_1", new TableInfo.Column("led2_section_length_1", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led2_name", new TableInfo.Column("led2_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led2_uuid", new TableInfo.Column("led2_uuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led2_is_selected", new TableInfo.Column("led2_is_selected", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led2_is_on", new TableInfo.Column("led2_is_on", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led2_color_index", new TableInfo.Column("led2_color_index", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led2_speed", new TableInfo.Column("led2_speed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led2_brightness", new TableInfo.Column("led2_brightness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led2_mode", new TableInfo.Column("led2_mode", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led2_point", new TableInfo.Column("led2_point", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led2_state", new TableInfo.Column("led2_state", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led2_length", new TableInfo.Column("led2_length", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led2_is_brake_light_enable", new TableInfo.Column("led2_is_brake_light_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led2_is_music_multi_color", new TableInfo.Column("led2_is_music_multi_color", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led2_is_hardware_mic_enable", new TableInfo.Column("led2_is_hardware_mic_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led2_is_smart_exterior_kit", new TableInfo.Column("led2_is_smart_exterior_kit", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led2_is_smart_fog_light", new TableInfo.Column("led2_is_smart_fog_light", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led2_is_pro_series_exterior_kit", new TableInfo.Column("led2_is_pro_series_exterior_kit", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led2_is_truck_under_glow", new TableInfo.Column("led2_is_truck_under_glow", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led2_is_custom_fit", new TableInfo.Column("led2_is_custom_fit", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led2_is_infinite_glow", new TableInfo.Column("led2_is_infinite_glow", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led2_ledType", new TableInfo.Column("led2_ledType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led2_direction0_enable", new TableInfo.Column("led2_direction0_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led2_direction0_mode", new TableInfo.Column("led2_direction0_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led2_direction0_brightness", new TableInfo.Column("led2_direction0_brightness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led2_direction0_speed", new TableInfo.Column("led2_direction0_speed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led2_direction0_color", new TableInfo.Column("led2_direction0_color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led2_direction1_enable", new TableInfo.Column("led2_direction1_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led2_direction1_mode", new TableInfo.Column("led2_direction1_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led2_direction1_brightness", new TableInfo.Column("led2_direction1_brightness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led2_direction1_speed", new TableInfo.Column("led2_direction1_speed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led2_direction1_color", new TableInfo.Column("led2_direction1_color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led2_direction2_enable", new TableInfo.Column("led2_direction2_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led2_direction2_mode", new TableInfo.Column("led2_direction2_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led2_direction2_brightness", new TableInfo.Column("led2_direction2_brightness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led2_direction2_speed", new TableInfo.Column("led2_direction2_speed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led2_direction2_color", new TableInfo.Column("led2_direction2_color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led2_direction3_enable", new TableInfo.Column("led2_direction3_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led2_direction3_mode", new TableInfo.Column("led2_direction3_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led2_direction3_brightness", new TableInfo.Column("led2_direction3_brightness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led2_direction3_speed", new TableInfo.Column("led2_direction3_speed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led2_direction3_color", new TableInfo.Column("led2_direction3_color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led2_direction4_enable", new TableInfo.Column("led2_direction4_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led2_direction4_mode", new TableInfo.Column("led2_direction4_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led2_direction4_brightness", new TableInfo.Column("led2_direction4_brightness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led2_direction4_speed", new TableInfo.Column("led2_direction4_speed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led2_direction4_color", new TableInfo.Column("led2_direction4_color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Group 3 of the preset starts after 153 columns and ends the table at 203.
        _columnsCustomFitPreset.put("led3_g_sensor_mode", new TableInfo.Column("led3_g_sensor_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led3_battle_mode_brightness", new TableInfo.Column("led3_battle_mode_brightness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led3_section_length_0", new TableInfo.Column("led3_section_length_0", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led3_section_length_1", new TableInfo.Column("led3_section_length_1", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led3_name", new TableInfo.Column("led3_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led3_uuid", new TableInfo.Column("led3_uuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led3_is_selected", new TableInfo.Column("led3_is_selected", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led3_is_on", new TableInfo.Column("led3_is_on", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led3_color_index", new TableInfo.Column("led3_color_index", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led3_speed", new TableInfo.Column("led3_speed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led3_brightness", new TableInfo.Column("led3_brightness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led3_mode", new TableInfo.Column("led3_mode", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led3_point", new TableInfo.Column("led3_point", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led3_state", new TableInfo.Column("led3_state", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led3_length", new TableInfo.Column("led3_length", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led3_is_brake_light_enable", new TableInfo.Column("led3_is_brake_light_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led3_is_music_multi_color", new TableInfo.Column("led3_is_music_multi_color", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led3_is_hardware_mic_enable", new TableInfo.Column("led3_is_hardware_mic_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led3_is_smart_exterior_kit", new TableInfo.Column("led3_is_smart_exterior_kit", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led3_is_smart_fog_light", new TableInfo.Column("led3_is_smart_fog_light", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led3_is_pro_series_exterior_kit", new TableInfo.Column("led3_is_pro_series_exterior_kit", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led3_is_truck_under_glow", new TableInfo.Column("led3_is_truck_under_glow", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led3_is_custom_fit", new TableInfo.Column("led3_is_custom_fit", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led3_is_infinite_glow", new TableInfo.Column("led3_is_infinite_glow", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led3_ledType", new TableInfo.Column("led3_ledType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led3_direction0_enable", new TableInfo.Column("led3_direction0_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led3_direction0_mode", new TableInfo.Column("led3_direction0_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led3_direction0_brightness", new TableInfo.Column("led3_direction0_brightness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led3_direction0_speed", new TableInfo.Column("led3_direction0_speed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led3_direction0_color", new TableInfo.Column("led3_direction0_color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led3_direction1_enable", new TableInfo.Column("led3_direction1_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led3_direction1_mode", new TableInfo.Column("led3_direction1_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led3_direction1_brightness", new TableInfo.Column("led3_direction1_brightness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led3_direction1_speed", new TableInfo.Column("led3_direction1_speed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led3_direction1_color", new TableInfo.Column("led3_direction1_color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led3_direction2_enable", new TableInfo.Column("led3_direction2_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led3_direction2_mode", new TableInfo.Column("led3_direction2_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led3_direction2_brightness", new TableInfo.Column("led3_direction2_brightness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led3_direction2_speed", new TableInfo.Column("led3_direction2_speed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led3_direction2_color", new TableInfo.Column("led3_direction2_color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led3_direction3_enable", new TableInfo.Column("led3_direction3_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led3_direction3_mode", new TableInfo.Column("led3_direction3_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led3_direction3_brightness", new TableInfo.Column("led3_direction3_brightness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led3_direction3_speed", new TableInfo.Column("led3_direction3_speed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led3_direction3_color", new TableInfo.Column("led3_direction3_color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led3_direction4_enable", new TableInfo.Column("led3_direction4_enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led3_direction4_mode", new TableInfo.Column("led3_direction4_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led3_direction4_brightness", new TableInfo.Column("led3_direction4_brightness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led3_direction4_speed", new TableInfo.Column("led3_direction4_speed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFitPreset.put("led3_direction4_color", new TableInfo.Column("led3_direction4_color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The preset table has no foreign keys and no indices either.
        final HashSet<TableInfo.ForeignKey> _foreignKeysCustomFitPreset = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCustomFitPreset = new HashSet<TableInfo.Index>(0);
        // Built the same way as the other tables: the table name, the expected columns, and empty
        // sets for foreign keys and indices.
        final TableInfo _infoCustomFitPreset = new TableInfo("CustomFitPreset", _columnsCustomFitPreset, _foreignKeysCustomFitPreset, _indicesCustomFitPreset);
        final TableInfo _existingCustomFitPreset = TableInfo.read(db, "CustomFitPreset");
        // Fails if the file's CustomFitPreset differs in any of its 203 columns; the tables after
        // it are then not checked.
        if (!_infoCustomFitPreset.equals(_existingCustomFitPreset)) {
          return new RoomOpenHelper.ValidationResult(false, "CustomFitPreset(com.welnezo.db.entity.CustomFitPreset).\n"
                  + " Expected:\n" + _infoCustomFitPreset + "\n"
                  + " Found:\n" + _existingCustomFitPreset);
        }
        // The capacity of 15 matches the switch table's 15 columns.
        final HashMap<String, TableInfo.Column> _columnsCbySwitch = new HashMap<String, TableInfo.Column>(15);
        // id is INTEGER, NOT NULL and at key position 1, matching the AUTOINCREMENT key.
        _columnsCbySwitch.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCbySwitch.put("led_type", new TableInfo.Column("led_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCbySwitch.put("address", new TableInfo.Column("address", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCbySwitch.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCbySwitch.put("version", new TableInfo.Column("version", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // back_light_mode and the other INTEGER settings down to flash_speed are NOT NULL. The
        // TEXT columns color and key_list may be NULL.
        _columnsCbySwitch.put("back_light_mode", new TableInfo.Column("back_light_mode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCbySwitch.put("scene_id", new TableInfo.Column("scene_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCbySwitch.put("is_on", new TableInfo.Column("is_on", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCbySwitch.put("is_gradient", new TableInfo.Column("is_gradient", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCbySwitch.put("speed", new TableInfo.Column("speed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCbySwitch.put("brightness", new TableInfo.Column("brightness", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCbySwitch.put("flash_speed", new TableInfo.Column("flash_speed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCbySwitch.put("color", new TableInfo.Column("color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // key_count is checked only as a NOT NULL INTEGER column. The check says nothing about
        // whether the count agrees with key_list.
        _columnsCbySwitch.put("key_count", new TableInfo.Column("key_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCbySwitch.put("key_list", new TableInfo.Column("key_list", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCbySwitch = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCbySwitch = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCbySwitch = new TableInfo("CbySwitch", _columnsCbySwitch, _foreignKeysCbySwitch, _indicesCbySwitch);
        final TableInfo _existingCbySwitch = TableInfo.read(db, "CbySwitch");
        // A mismatch here leaves CbySwitchKey and the two glow tables unchecked, since validation
        // returns on the first failing table.
        if (!_infoCbySwitch.equals(_existingCbySwitch)) {
          return new RoomOpenHelper.ValidationResult(false, "CbySwitch(com.welnezo.db.entity.CbySwitch).\n"
                  + " Expected:\n" + _infoCbySwitch + "\n"
                  + " Found:\n" + _existingCbySwitch);
        }
        // The capacity of 9 matches the nine key columns.
        final HashMap<String, TableInfo.Column> _columnsCbySwitchKey = new HashMap<String, TableInfo.Column>(9);
        // Here the key column is TEXT rather than INTEGER, at position 1 and NOT NULL, matching
        // PRIMARY KEY(`id`) on a TEXT column.
        _columnsCbySwitchKey.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCbySwitchKey.put("switch_address", new TableInfo.Column("switch_address", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCbySwitchKey.put("key_name", new TableInfo.Column("key_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCbySwitchKey.put("key_icon", new TableInfo.Column("key_icon", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCbySwitchKey.put("key_icon_uri", new TableInfo.Column("key_icon_uri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCbySwitchKey.put("key_state", new TableInfo.Column("key_state", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCbySwitchKey.put("key_selected", new TableInfo.Column("key_selected", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCbySwitchKey.put("key_flash_speed", new TableInfo.Column("key_flash_speed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // This is the only column with a non-null expected default; the text "100" must match
        // DEFAULT 100 in the DDL. Because an expected default is set, a file whose key_pwm_value
        // column lacks DEFAULT 100 fails validation. Columns passed a null default skip this part
        // of the comparison.
        _columnsCbySwitchKey.put("key_pwm_value", new TableInfo.Column("key_pwm_value", "INTEGER", true, 0, "100", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCbySwitchKey = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCbySwitchKey = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCbySwitchKey = new TableInfo("CbySwitchKey", _columnsCbySwitchKey, _foreignKeysCbySwitchKey, _indicesCbySwitchKey);
        final TableInfo _existingCbySwitchKey = TableInfo.read(db, "CbySwitchKey");
        // Compares all nine key columns, including the default of key_pwm_value.
        if (!_infoCbySwitchKey.equals(_existingCbySwitchKey)) {
          return new RoomOpenHelper.ValidationResult(false, "CbySwitchKey(com.welnezo.db.entity.CbySwitchKey).\n"
                  + " Expected:\n" + _infoCbySwitchKey + "\n"
                  + " Found:\n" + _existingCbySwitchKey);
        }
        // The capacity of 9 matches InfiniteGlow's nine columns. The device columns name,
        // led_type, password, car_type_id and group_items have the same names and types here as in
        // CustomFit.
        final HashMap<String, TableInfo.Column> _columnsInfiniteGlow = new HashMap<String, TableInfo.Column>(9);
        // The key is the generated id, whereas CustomFit is keyed by address, so two InfiniteGlow
        // rows may share an address.
        _columnsInfiniteGlow.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInfiniteGlow.put("address", new TableInfo.Column("address", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInfiniteGlow.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInfiniteGlow.put("led_type", new TableInfo.Column("led_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // password is a nullable BLOB, just as in CustomFit.
        _columnsInfiniteGlow.put("password", new TableInfo.Column("password", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInfiniteGlow.put("car_type_id", new TableInfo.Column("car_type_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInfiniteGlow.put("group_items", new TableInfo.Column("group_items", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // led_count is NOT NULL while led_list may be NULL, so a row can hold a count with no list
        // stored.
        _columnsInfiniteGlow.put("led_count", new TableInfo.Column("led_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInfiniteGlow.put("led_list", new TableInfo.Column("led_list", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysInfiniteGlow = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesInfiniteGlow = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoInfiniteGlow = new TableInfo("InfiniteGlow", _columnsInfiniteGlow, _foreignKeysInfiniteGlow, _indicesInfiniteGlow);
        final TableInfo _existingInfiniteGlow = TableInfo.read(db, "InfiniteGlow");
        // Fails on any difference in InfiniteGlow's nine columns.
        if (!_infoInfiniteGlow.equals(_existingInfiniteGlow)) {
          return new RoomOpenHelper.ValidationResult(false, "InfiniteGlow(com.welnezo.db.entity.InfiniteGlow).\n"
                  + " Expected:\n" + _infoInfiniteGlow + "\n"
                  + " Found:\n" + _existingInfiniteGlow);
        }
        // The capacity of 4 is for the last and smallest table checked.
        final HashMap<String, TableInfo.Column> _columnsInfiniteGlowPreset = new HashMap<String, TableInfo.Column>(4);
        // id is again an INTEGER key at position 1 and NOT NULL.
        _columnsInfiniteGlowPreset.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInfiniteGlowPreset.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInfiniteGlowPreset.put("address", new TableInfo.Column("address", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInfiniteGlowPreset.put("led_list", new TableInfo.Column("led_list", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysInfiniteGlowPreset = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesInfiniteGlowPreset = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoInfiniteGlowPreset = new TableInfo("InfiniteGlowPreset", _columnsInfiniteGlowPreset, _foreignKeysInfiniteGlowPreset, _indicesInfiniteGlowPreset);
        final TableInfo _existingInfiniteGlowPreset = TableInfo.read(db, "InfiniteGlowPreset");
        // Reaching this check means the six tables before it all matched.
        if (!_infoInfiniteGlowPreset.equals(_existingInfiniteGlowPreset)) {
          return new RoomOpenHelper.ValidationResult(false, "InfiniteGlowPreset(com.welnezo.db.entity.InfiniteGlowPreset).\n"
                  + " Expected:\n" + _infoInfiniteGlowPreset + "\n"
                  + " Found:\n" + _existingInfiniteGlowPreset);
        }
        // Reached only when all seven tables matched. true with no message lets the open or
        // upgrade continue to onPostMigrate and the identity update.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "4f8619beb091611efa395dcd9ecb9420", "7ceeb71bb19e4a2737d0094fb2790916");
    // The helper configuration holds the app context, the file name from the database builder (a
    // null name gives an in-memory database), and the RoomOpenHelper callback. That callback
    // routes create, upgrade, downgrade and open events to the delegate above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The factory comes from the builder. The default factory wraps the framework SQLite open
    // helper, while a custom factory may return another implementation that still receives the
    // same callback.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Lists the tables whose changes observers can be told about. A table left out of this list
  // never triggers invalidation. Any new entity table therefore has to be named here as well as in
  // the schema code above.
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // An empty map: no table here is mapped to a shadow table.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    // An empty map: no views are declared, so no view-to-table expansion takes place.
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The seven names match the tables created, validated and cleared elsewhere in this class.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "LedModel","CustomFit","CustomFitPreset","CbySwitch","CbySwitchKey","InfiniteGlow","InfiniteGlowPreset");
  }

  // Deletes every row from the seven entity tables but keeps the tables themselves and
  // room_master_table, so the schema and the identity check are unaffected. All the deletes run in
  // one transaction: either every table is emptied, or on failure none is.
  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless main-thread queries were allowed on the
    // builder. The deletes, the checkpoint and the VACUUM below can all take noticeable time.
    super.assertNotMainThread();
    // Getting the writable database may open the file first, which runs the create, upgrade or
    // open hooks before any row is deleted.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Goes through RoomDatabase rather than calling _db directly, so the invalidation tracker's
      // triggers are synced before the writes.
      super.beginTransaction();
      // DELETE with no WHERE clause removes all rows, but it does not reset sqlite_sequence. After
      // clearing, the AUTOINCREMENT tables keep counting from their old highest id: a table whose
      // last id was 57 hands out 58 next.
      _db.execSQL("DELETE FROM `LedModel`");
      _db.execSQL("DELETE FROM `CustomFit`");
      _db.execSQL("DELETE FROM `CustomFitPreset`");
      _db.execSQL("DELETE FROM `CbySwitch`");
      _db.execSQL("DELETE FROM `CbySwitchKey`");
      _db.execSQL("DELETE FROM `InfiniteGlow`");
      // This is the last delete; the seven DELETE statements follow the same table order as the
      // CREATE and DROP lists.
      _db.execSQL("DELETE FROM `InfiniteGlowPreset`");
      // Success is marked only after all seven deletes. If any execSQL throws, this line is
      // skipped and endTransaction rolls every delete back.
      super.setTransactionSuccessful();
    } finally {
      // Always ends the transaction, committing it or rolling it back. RoomDatabase then refreshes
      // invalidation, so observers of the cleared tables are notified.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when clearAllTables was called
      // from within an outer transaction. Otherwise it rebuilds the file without the freed pages.
      // This block also runs after a rolled-back delete.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Tells the runtime which converter classes each DAO depends on, keyed by DAO class. The runtime
  // checks every listed converter against the instances supplied to the builder, and a missing one
  // is reported as an error when the database is built.
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // DeviceDao is the only DAO mapped. Its converter list comes from DeviceDao_Impl, so that
    // class and this map have to name the same DAO.
    _typeConvertersMap.put(DeviceDao.class, DeviceDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // Returns a new, empty set: no automatic-migration spec classes are required, so the builder
  // does not need to supply any spec instances.
  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // Returns a new, empty list, so no automatic migrations are registered for any version step.
    return new ArrayList<Migration>();
  }

  // Lazily creates one DeviceDao_Impl per database object, using double-checked locking. The first
  // check avoids taking the lock once the DAO exists. The second check, inside the lock, stops two
  // threads that both saw null from each building a DAO. Locking on this shares the monitor with
  // any other code that synchronizes on this database object.
  @Override
  public DeviceDao deviceDao() {
    // This fast path takes no lock once the field is set. It depends on the field being volatile
    // to see a fully built DAO.
    if (_deviceDao != null) {
      return _deviceDao;
    } else {
      // Only the first callers, the ones that found the field null, reach this lock.
      synchronized(this) {
        // Checks again under the lock, because another thread may have created the DAO between the
        // unlocked check and entering this block.
        if(_deviceDao == null) {
          // Passing this ties the DAO to this database instance; a second AppDatabase_Impl gets
          // its own DAO.
          _deviceDao = new DeviceDao_Impl(this);
        }
        // Returns while still inside the lock, so the value returned is the one just checked or
        // written.
        return _deviceDao;
      }
    }
  }
}

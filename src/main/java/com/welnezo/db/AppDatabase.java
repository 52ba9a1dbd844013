/*
 * Provides one process-wide Room database plus a private SharedPreferences file, both created
 * together on the first getInstance call. Upgrades run the SQL migrations in MIGRATION_ARR step by
 * step. Versions without a registered path fall back to dropping and recreating tables. Callers
 * reach entity data through deviceDao and key-value settings through getSharedPreferences.
 */
package com.welnezo.db;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.welnezo.db.converter.CbySwitchKeyConverter;
import com.welnezo.db.converter.LedModelConverter;
import com.welnezo.db.dao.DeviceDao;

import java.util.Objects;

public abstract class AppDatabase extends RoomDatabase {

    private static final String DATABASE_NAME = "app-db";

    private static final String SHARED_PREFERENCE_NAME = "app-sp";

    private static AppDatabase sInstance;

    /**
     * The steps chain 2→3→4→5→6 and Room runs them in sequence, so a database at 3 opened with
     * schema 6 applies 3→4, 4→5 and 5→6 in order. None starts at 1, so a version 1 database goes
     * through the destructive fallback.
     */
    private static final Migration[] MIGRATION_ARR = new Migration[]{
            new Migration(2, 3) {
                @Override
                public void migrate(SupportSQLiteDatabase database) {
                    // SQLite only accepts an added NOT NULL column with a non-null default, so
                    // existing rows get 0 here; the CustomFit and CustomFitPreset columns below
                    // stay nullable.
                    database.execSQL("ALTER TABLE LedModel ADD COLUMN is_infinite_glow INTEGER NOT NULL DEFAULT 0");
                    database.execSQL("ALTER TABLE CustomFit ADD COLUMN led0_is_infinite_glow INTEGER DEFAULT 0");
                    database.execSQL("ALTER TABLE CustomFit ADD COLUMN led1_is_infinite_glow INTEGER DEFAULT 0");
                    database.execSQL("ALTER TABLE CustomFit ADD COLUMN led2_is_infinite_glow INTEGER DEFAULT 0");
                    database.execSQL("ALTER TABLE CustomFit ADD COLUMN led3_is_infinite_glow INTEGER DEFAULT 0");

                    database.execSQL("ALTER TABLE CustomFitPreset ADD COLUMN led0_is_infinite_glow INTEGER DEFAULT 0");
                    database.execSQL("ALTER TABLE CustomFitPreset ADD COLUMN led1_is_infinite_glow INTEGER DEFAULT 0");
                    database.execSQL("ALTER TABLE CustomFitPreset ADD COLUMN led2_is_infinite_glow INTEGER DEFAULT 0");
                    database.execSQL("ALTER TABLE CustomFitPreset ADD COLUMN led3_is_infinite_glow INTEGER DEFAULT 0");

                    // IF NOT EXISTS leaves a table that already exists unchanged instead of
                    // failing the migration.
                    database.execSQL("CREATE TABLE IF NOT EXISTS `InfiniteGlow` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `address` TEXT, `name` TEXT, `led_type` TEXT, `password` BLOB, `car_type_id` INTEGER NOT NULL, `group_items` TEXT, `led_count` INTEGER NOT NULL, `led_list` TEXT)");
                    database.execSQL("CREATE TABLE IF NOT EXISTS `InfiniteGlowPreset` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `address` TEXT, `led_list` TEXT)");
                }
            },
            new Migration(3, 4) {
                @Override
                public void migrate(SupportSQLiteDatabase database) {
                    // Rows present before the upgrade take 100 as their key_pwm_value.
                    database.execSQL("ALTER TABLE CbySwitchKey ADD COLUMN key_pwm_value INTEGER NOT NULL DEFAULT 100");
                }
            },
            new Migration(4, 5) {
                @Override
                public void migrate(SupportSQLiteDatabase database) {
                    database.execSQL("ALTER TABLE CustomFit ADD COLUMN car_type_id INTEGER NOT NULL DEFAULT 0");
                    database.execSQL("ALTER TABLE CustomFit ADD COLUMN is_reverse INTEGER NOT NULL DEFAULT 0");
                }
            },
            new Migration(5, 6) {
                @Override
                public void migrate(SupportSQLiteDatabase database) {
                    // map stored TYPE_D infinite glow types to their TYPE_A names
                    database.execSQL("UPDATE InfiniteGlow SET led_type = CASE led_type " +
                            "WHEN 'TYPE_D_INFINITE_GLOW_01' THEN 'TYPE_A_INFINITE_GLOW_01' " +
                            "WHEN 'TYPE_D_INFINITE_GLOW_02' THEN 'TYPE_A_INFINITE_GLOW_02' " +
                            "WHEN 'TYPE_D_INFINITE_GLOW_03' THEN 'TYPE_A_INFINITE_GLOW_03' " +
                            "WHEN 'TYPE_D_INFINITE_GLOW_04' THEN 'TYPE_A_INFINITE_GLOW_04' " +
                            "ELSE led_type END");
                }
            },
    };

    public static AppDatabase getInstance(Context context) {
        Objects.requireNonNull(context, "context is null");
        // The null check and build run under the class lock, so concurrent first calls create a
        // single database, and preferences are set before any caller receives the instance.
        synchronized (AppDatabase.class) {
            if (sInstance == null) {
                // The application context is used so the singleton does not keep a shorter-lived
                // context, such as an activity, alive.
                sInstance = Room.databaseBuilder(context.getApplicationContext(),
                                AppDatabase.class,
                                DATABASE_NAME)
                        .addMigrations(MIGRATION_ARR)
                        .fallbackToDestructiveMigration()
                        .addTypeConverter(new LedModelConverter())
                        .addTypeConverter(new CbySwitchKeyConverter())
                        .build();

                sInstance.initSharedPreferences(context.getApplicationContext());
            }
        }
        return sInstance;
    }

    private SharedPreferences mPreferences;

    private void initSharedPreferences(Context context) {
        // MODE_PRIVATE restricts the preferences file to this app.
        mPreferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Non-null for instances returned by getInstance, since initialization finishes before the
     * lock is released.
     */
    public SharedPreferences getSharedPreferences() {
        return mPreferences;
    }

    public abstract DeviceDao deviceDao();
}

/*
 * Wraps one SQLite file, settings.db, with two tables. Rules maps a parameter name to a boolean
 * value, and IgnoreApplications is a list of package names. SettingsDB opens the file as soon as
 * it is constructed and offers insert, update, delete and lookup methods on both tables. Nothing
 * here assigns settingsDB, so a SettingsDB must be created through a LocalDatabase instance and
 * stored in that field before use.
 */
package com.selvarel.mydevices.Services;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class LocalDatabase {
    public SettingsDB settingsDB;
    private Context context;

    public LocalDatabase(Context context) {
        this.context = context;
    }

    /**
     * Plain helper with no cursor factory; the schema is supplied by the anonymous subclass inside
     * SettingsDB.
     */
    private class OpenHelper extends SQLiteOpenHelper {
        OpenHelper(Context context, String dbname, int dbversion) {
            super(context, dbname, null, dbversion);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion) {
            onCreate(db);
        }
    }

    public class SettingsDB {
        private static final String DATABASE_NAME = "settings.db";
        private static final int DATABASE_VERSION = 1;
        private static final String RULES_TABLE_NAME = "Rules";
        private static final String IGNORE_APPLICATIONS_TABLE_NAME = "IgnoreApplications";
        private static final String COLUMN_ID = "id";
        private static final String COLUMN_PARAM = "Param";
        private static final String COLUMN_VALUE = "VALUE";
        private static final String COLUMN_PACKAGE_NAME = "PackageName";

        /**
         * Opened eagerly when a SettingsDB is constructed. getWritableDatabase calls onCreate the
         * first time the file does not exist. The helper object itself is not kept.
         */
        private SQLiteDatabase settingsDatabase = new OpenHelper(context, DATABASE_NAME, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                super.onCreate(db);
                String createRuleTableSQL = "CREATE TABLE " + RULES_TABLE_NAME + " (" +
                        COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        COLUMN_PARAM + " TEXT," +
                        COLUMN_VALUE + " BOOL);";
                db.execSQL(createRuleTableSQL);
                String createIgnoreApplicationTableSQL = "CREATE TABLE " + IGNORE_APPLICATIONS_TABLE_NAME + " (" +
                        COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        COLUMN_PACKAGE_NAME + " TEXT);";
                db.execSQL(createIgnoreApplicationTableSQL);

            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion) {
                super.onUpgrade(db, oldversion, newversion);
                String dropRuleTableSQL = "DROP TABLE IF EXISTS " + RULES_TABLE_NAME;
                db.execSQL(dropRuleTableSQL);
                String dropIgnoreApplicationTableSQL = "DROP TABLE IF EXISTS " + IGNORE_APPLICATIONS_TABLE_NAME;
                db.execSQL(dropIgnoreApplicationTableSQL);
            }
        }.getWritableDatabase();

        /**
         * Always inserts. Calling it twice with the same param adds a second row instead of
         * replacing the first, and getValue then reads whichever matching row the query returns
         * first.
         */
        public void addRule(String param, boolean value) {
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_PARAM, param);
            cv.put(COLUMN_VALUE, value);
            settingsDatabase.insert(RULES_TABLE_NAME, null, cv);
        }

        public void deleteRule(String param) {
            settingsDatabase.delete(RULES_TABLE_NAME, COLUMN_PARAM +
                    " = ?", new String[] { String.valueOf(param) });
        }

        /**
         * Updates every row with this param and does nothing when no row exists, so the rule must
         * already have been added with addRule.
         */
        public void changeValue(String param, boolean value) {
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_VALUE, value);
            settingsDatabase.update(RULES_TABLE_NAME, cv, COLUMN_PARAM +
                    " = ?", new String[] { String.valueOf(param) });
        }
        /**
         * Returns the stored value as text, or null when param has no row; callers treat null as
         * "never set".
         */
        public String getValue(String param){
            String selection = COLUMN_PARAM + " = ?";
            String[] selectionArgs = {String.valueOf(param)};

            Cursor cursor = settingsDatabase.query(
                    RULES_TABLE_NAME,
                    null,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    null
            );

            if (cursor != null && cursor.moveToFirst()) {
                // All columns are selected, so index 2 is VALUE, coming after id and Param in
                // table order.
                String value = cursor.getString(2);
                cursor.close();
                return value;
            } else {
                if (cursor != null)
                    cursor.close();
                return null;
            }
        }

        public void deleteAllRules() {
            settingsDatabase.delete(RULES_TABLE_NAME, null, null);
        }

        public void addIgnoreApplication(String packageName) {
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_PACKAGE_NAME, packageName);
            settingsDatabase.insert(IGNORE_APPLICATIONS_TABLE_NAME, null, cv);
        }

        public void deleteIgnoreApplication(String packageName) {
            settingsDatabase.delete(IGNORE_APPLICATIONS_TABLE_NAME, COLUMN_PACKAGE_NAME +
                    " = ?", new String[] { String.valueOf(packageName) });
        }

        /**
         * Returns every stored package name in query order, or an empty list when the table is
         * empty.
         */
        public ArrayList<String> getIgnoreApplications() {
            Cursor cursor = settingsDatabase.query(
                    IGNORE_APPLICATIONS_TABLE_NAME,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null
            );
            ArrayList<String> packageNames = new ArrayList<>();
            // On an empty cursor moveToFirst leaves the position after the last row, so the
            // isAfterLast check skips the loop.
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                do{
                    // Column 1 is PackageName, coming after id.
                    packageNames.add(cursor.getString(1));
                } while (cursor.moveToNext());
            }
            cursor.close();
            return packageNames;
        }

        public void deleteAllIgnoreApplications() {
            settingsDatabase.delete(IGNORE_APPLICATIONS_TABLE_NAME, null, null);
        }
    }
}

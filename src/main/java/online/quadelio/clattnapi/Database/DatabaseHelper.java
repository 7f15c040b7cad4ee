/*
 * Keeps a local SQLite database of four tables: a master table of people (names, mobile number,
 * depot, consent and photo state), attendance records linked to it by CLIDinternal, contractor
 * names and job profiles. Other classes read the table and column constants to build queries.
 * Several constants share one value (COL_1, COL_13, COL_24 and COL_27 all hold ID) because each
 * table has its own column of that name. Opening the helper creates any missing table, while
 * CreateTables wipes and rebuilds all four.
 */
package online.quadelio.clattnapi.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper
{


    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on a device whose stored database
     * has a lower version.
     */
    private static final int DATABASE_VERSION = 2;
    // Database Name
    public static final String DATABASE_NAME = "MSTCL_DB";
    public static final String MSTCL_TABLE_NAME = "tblMstCL";
    public static final String MSTCLContractors_TABLE_NAME = "tblMstCLContractors";
    public static final String MSTJobProfile_TABLE_NAME = "tblMstJobProfiles";
    public static final String ATTEND_TABLE_NAME = "tblAttnData";
    public static final String COL_1 = "ID";
    public static final String COL_2 = "CLIDinternal";
    public static final String COL_3 = "CLID";
    public static final String COL_4 = "CLFirstName";
    public static final String COL_5 = "CLLastName";
    public static final String COL_6 = "MobileNumber";
    public static final String COL_7 = "DepotID";
    public static final String COL_8 = "isConsentDone";
    public static final String COL_9 = "isProfilePicDone";
    public static final String COL_10 = "ConsentDoc";
    public static final String COL_11 = "profilePic";
    public static final String COL_12 = "IsSynced";

    public static final String COL_13 = "ID";
    public static final String COL_14 = "CLIDinternal";
    /**
     * InDt and OutDt hold date-time text; UnCheckedOutListActivity parses InDt as yyyy-MM-dd
     * HH:mm:ss.
     */
    public static final String COL_15 = "InDt";
    public static final String COL_16 = "OutDt";
    public static final String COL_17 = "AttnPic";
    public static final String COL_18 = "IsSynced";

    public static final String COL_19 = "localprofilePic";
    public static final String COL_20 = "localConsentDoc";
    /**
     * The REAL forms are what queries filter and sort on: an OutDtFloat of 0 marks a row not yet
     * checked out, and InDtFloat gives check-in order.
     */
    public static final String COL_21 = "InDtFloat";
    public static final String COL_22 = "OutDtFloat";
    public static final String COL_23 = "ContractorName";
    public static final String COL_24 = "ID";
    public static final String COL_25 = "ContractorName";
    public static final String COL_26 = "EntryID";
    public static final String COL_27 = "ID";
    public static final String COL_28 = "ProfileID";
    public static final String COL_29 = "ProfileName";
    public static final String COL_30 = "JobProfileID";

    /**
     * The column order here does not matter to the readers shown, since they look columns up by
     * name with getColumnIndex.
     */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "+MSTCL_TABLE_NAME+"(ID INTEGER PRIMARY KEY AUTOINCREMENT,CLIDinternal TEXT,CLID TEXT,CLFirstName TEXT,CLLastName TEXT,MobileNumber TEXT,DepotID TEXT,isConsentDone TEXT,isProfilePicDone TEXT,ConsentDoc TEXT,profilePic TEXT,IsSynced TEXT,ContractorName TEXT,localprofilePic TEXT,localConsentDoc TEXT,JobProfileID TEXT)";
    public static final String CREATE_TABLE1 = "CREATE TABLE IF NOT EXISTS "+ATTEND_TABLE_NAME+"(ID INTEGER PRIMARY KEY AUTOINCREMENT,CLIDinternal TEXT,InDt TEXT,OutDt TEXT,AttnPic TEXT,EntryID TEXT,InDtFloat REAL,OutDtFloat REAL,IsSynced TEXT)";
    public static final String CREATE_TABLE_Contractors = "CREATE TABLE IF NOT EXISTS "+MSTCLContractors_TABLE_NAME+"(ID INTEGER PRIMARY KEY AUTOINCREMENT,ContractorName TEXT)";
    public static final String CREATE_TABLE_Profiles = "CREATE TABLE IF NOT EXISTS "+MSTJobProfile_TABLE_NAME+"(ID INTEGER PRIMARY KEY AUTOINCREMENT,ProfileID TEXT,ProfileName TEXT)";

    public static final String Drop_TABLE_MSTCL_TABLE_NAME = "DROP TABLE IF EXISTS "+MSTCL_TABLE_NAME+"";
    public static final String Drop_TABLE1_ATTEND_TABLE_NAME = "DROP TABLE IF EXISTS "+ATTEND_TABLE_NAME+"";
    public static final String Drop_TABLE1_Contractor_TABLE_NAME = "DROP TABLE IF EXISTS "+MSTCLContractors_TABLE_NAME+"";
    public static final String Drop_TABLE1_Profile_TABLE_NAME = "DROP TABLE IF EXISTS "+MSTJobProfile_TABLE_NAME+"";


    public DatabaseHelper(Context context)
    {
        // Passing null for the factory uses the default cursor factory.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        // Opening the database at once makes onCreate or onUpgrade run during construction rather
        // than on the first query.
        this.getWritableDatabase();


    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Each statement uses IF NOT EXISTS, so running these again on an existing database
        // changes nothing.
        db.execSQL(CREATE_TABLE);
        db.execSQL(CREATE_TABLE1);
        db.execSQL(CREATE_TABLE_Contractors);
        db.execSQL(CREATE_TABLE_Profiles);
    }


    /**
     * Drops every table before creating it, so all rows in all four tables are lost and the tables
     * come back empty with the current schema; the database passed in must be writable.
     */
    public void CreateTables(SQLiteDatabase db)
    {
        db.execSQL(Drop_TABLE_MSTCL_TABLE_NAME);
        db.execSQL(Drop_TABLE1_ATTEND_TABLE_NAME);
        db.execSQL(Drop_TABLE1_Contractor_TABLE_NAME);
        db.execSQL(Drop_TABLE1_Profile_TABLE_NAME);

        db.execSQL(CREATE_TABLE);
        db.execSQL(CREATE_TABLE1);
        db.execSQL(CREATE_TABLE_Contractors);
        db.execSQL(CREATE_TABLE_Profiles);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Both version numbers are ignored and only missing tables are created, so rows are kept,
        // and a table that already exists keeps the columns it had, because CREATE TABLE IF NOT
        // EXISTS does nothing for it.
        db.execSQL(CREATE_TABLE);
        db.execSQL(CREATE_TABLE1);
        db.execSQL(CREATE_TABLE_Contractors);
        db.execSQL(CREATE_TABLE_Profiles);
    }
}

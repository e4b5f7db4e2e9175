/*
 * Gathers the string names and integer codes that the rest of the program shares, so each is
 * written once. It holds two credential strings, a log tag, and class and field names grouped
 * under headings for defaults, budgets, users, purchase identifiers, dump records and error
 * records. It also holds three integer sync states. There is no logic; every value is a static
 * field that other code reads directly.
 */
package com.belnovan.android.util;

public final class ParseConfig {
    // App Id & Client Id
    public static String appID = "YOUR_PARSE_APP_ID";
    /**
     * clientID, like appID above, is not final, so code can overwrite either one before it is
     * read; every other member here is a fixed constant.
     */
    public static String clientID = "YOUR_PARSE_CLIENT_KEY";

    public static final String TAG_ERROR = "PARSE_ERROR";

    // Vars default and box
    public static final String VARS = "Vars";
    public static final String VARS_SIGNUP = "signup";

    // Budget
    public static final String BUDGET = "Budget";
    public static final String CATEGORY = "categoryId";

    // User
    public final static String POINT_USER = "User";
    /**
     * The four day-count names come in pairs: a first threshold and an "Again" threshold, once for
     * the trial and once for the half-price offer.
     */
    public static final String CONFIG_DAYS_TO_TRIAL = "daysToOfferTrial";
    public static final String CONFIG_DAYS_TO_TRIAL_AGAIN = "daysToOfferTrialAgain";
    public static final String CONFIG_DAYS_TO_HALF = "daysToHalfOff";
    public static final String CONFIG_DAYS_TO_HALF_AGAIN = "daysToHalfOffAgain";
    public final static String IS_BLACKFRIDAY = "isBlackFriday";
    public final static String USER_IS_PREMIUM = "isPremium";
    public static final String USER_NAME = "name";

    /**
     * There are five purchase identifiers in all: a month and year pair, their "_off" variants,
     * and sku_pro_migrating.
     */
    public static final String IAB_MONTH = "sku_month";
    public static final String IAB_MONTH_HALF = "sku_month_off";
    public static final String IAB_PRO_MIGRATING = "sku_pro_migrating";
    public static final String IAB_YEAR = "sku_year";
    public static final String IAB_YEAR_HALF = "sku_year_off";

    public final static String COMMUNICATED_TRIAL = "isCommunicatedTrial";
    public final static String COMMUNICATED_HALF = "isCommunicatedHalf";
    public final static String COMMUNICATION_START_AT = "communicationStartAt";
    public final static String LAST_COMMUNICATION_AT = "lastCommunicationAt";

    // App - Shared Object
    public final static int SYNC_NOT = 0, SYNC_SYNCED = 1, SYNC_SYNCING = 2;

    public static final String UPDATED_AT = "updatedAt";

    // UserDump
    public static final String USER_DUMP = "UserDump";
    /**
     * Several of these pairs differ only in word order, such as dumpFileTransaction and
     * dumpTransactionFile, so each names a distinct field.
     */
    public static final String USER_DUMP_ACCOUNT = "dumpAccount";
    public static final String USER_DUMP_TRANSACTION = "dumpTransaction";
    public static final String USER_DUMP_FATURA_FILE = "dumpFaturaFile";
    public static final String USER_DUMP_FILE_TRANSA = "dumpFileTransaction";
    public static final String USER_DUMP_GROUP = "dumpGroup";
    public static final String USER_DUMP_LOTE = "dumpLote";
    public static final String USER_DUMP_LOTE_FILE = "dumpLoteFile";
    public static final String USER_DUMP_TRANSA_FILE = "dumpTransactionFile";
    public static final String USER_DUMP_FILE_LOTE = "dumpFileLote";

    // Errors
    public static final String BUDGET_ERROR = "BudgetError";
    public static final String OBJECT_ERROR_BACKUP = "BackupError";
    public static final String TYPE = "type";
    public static final String TITLE = "title";
    public static final String VALUE = "value";
    public static final String STACK = "stack";
    public static final String OBJECT_ID= "objectID";
    public static final String MSG = "message";
}

/*
 * Holds the constants that name the content provider's authority and, for each of four tables, its
 * content URIs, MIME types, default sort order and column names. Every nested class builds its
 * URIs the same way, joining the content scheme, AUTHORITY and a path made from TABLE_NAME, so a
 * table's URIs follow its name. Goal and Fatura use literal table names, while Conta and Category
 * read theirs from DbAdapter when each class is initialized. Each nested class implements
 * BaseColumns, which adds the standard _ID and _COUNT column names.
 */
package com.belnovan.android.activity;

import android.net.Uri;
import android.provider.BaseColumns;

import com.belnovan.android.adapter.DbAdapter;

/**
 * Contract class defining the authority, URIs, MIME types, table names and
 * column names used by the content provider.
 */
public final class FinancasPessoaisContract {

    /**
     * Authority part of every URI below; a provider must declare this same authority for these
     * URIs to resolve to it.
     */
    public static final String AUTHORITY = "incomeincloud.android.provider.FinancasPessoais";

    /**
     * Constructor not available for the contract class
     */
    private FinancasPessoaisContract() {
    }

    /**
     * Constants for the goal table; the private constructor keeps the class a pure holder of
     * constants.
     */
    public static final class Goal implements BaseColumns {

        public static final String TABLE_NAME = "goal";
        private static final String SCHEME = "content://";
        private static final String PATH = "/" + TABLE_NAME;
        /**
         * The trailing slash lets a caller append a row id directly: an id of 5 on
         * CONTENT_ID_URI_BASE gives a path ending in "/goal/5".
         */
        private static final String PATH_ID = "/" + TABLE_NAME + "/";
        private static final String PATH_LIVE_FOLDER = "/live_folders/"
                + TABLE_NAME;

        private Goal() {
        }

        public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY
                + PATH);

        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME
                + AUTHORITY + PATH_ID);

        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME
                + AUTHORITY + PATH_ID + "/#");

        public static final Uri LIVE_FOLDER_URI = Uri.parse(SCHEME + AUTHORITY
                + PATH_LIVE_FOLDER);

        /**
         * Index of the row id among the path segments: for the path "/goal/5" the segments are
         * "goal" and "5", so position 1 is "5".
         */
        public static final int ID_PATH_POSITION = 1;

        /**
         * Directory type for a cursor over many rows, while the item type below is for a single
         * row. Both use Android's vnd.android.cursor prefixes.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.moolab."
                + TABLE_NAME;

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.moolab."
                + TABLE_NAME;

        public static final String DEFAULT_SORT_ORDER = "name ASC";

        public static final String COLUMN_NAME_OBJECT_ID = "objectId";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_CATEGORY_ID = "categoryId";
        public static final String COLUMN_NAME_USER_ID = "userId";
        public static final String COLUMN_NAME_UPDATEDAT = "updatedAt";
        public static final String COLUMN_NAME_VALUE = "value";
    }


    /**
     * Account table constants. TABLE_NAME is computed from DbAdapter at class initialization
     * rather than being a compile-time constant, and the paths and URIs below are built from it in
     * declaration order.
     */
    public static final class Conta implements BaseColumns {

        public static final String TABLE_NAME = DbAdapter.getDatabaseTableAccount();
        private static final String SCHEME = "content://";
        private static final String PATH = "/" + TABLE_NAME;
        private static final String PATH_ID = "/" + TABLE_NAME + "/";
        private static final String PATH_LIVE_FOLDER = "/live_folders/"
                + TABLE_NAME;

        private Conta() {
        }

        public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY
                + PATH);

        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME
                + AUTHORITY + PATH_ID);

        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME
                + AUTHORITY + PATH_ID + "/#");

        public static final Uri LIVE_FOLDER_URI = Uri.parse(SCHEME + AUTHORITY
                + PATH_LIVE_FOLDER);

        public static final int ID_PATH_POSITION = 1;

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.moolab."
                + TABLE_NAME;

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.moolab."
                + TABLE_NAME;

        public static final String DEFAULT_SORT_ORDER = "name ASC";

        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_IS_CARD = "is_card";
        public static final String COLUMN_NAME_COLOR = "color";
    }

    /**
     * Category table constants, built the same way from DbAdapter's group table name.
     */
    public static final class Category implements BaseColumns {

        public static final String TABLE_NAME = DbAdapter.getDatabaseTableGroup();
        private static final String SCHEME = "content://";
        private static final String PATH = "/" + TABLE_NAME;
        private static final String PATH_ID = "/" + TABLE_NAME + "/";
        private static final String PATH_LIVE_FOLDER = "/live_folders/"
                + TABLE_NAME;

        private Category() {
        }

        public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY
                + PATH);

        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME
                + AUTHORITY + PATH_ID);

        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME
                + AUTHORITY + PATH_ID + "/#");

        public static final Uri LIVE_FOLDER_URI = Uri.parse(SCHEME + AUTHORITY
                + PATH_LIVE_FOLDER);

        public static final int ID_PATH_POSITION = 1;

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.moolab."
                + TABLE_NAME;

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.moolab."
                + TABLE_NAME;

        public static final String DEFAULT_SORT_ORDER = "name ASC";

        public static final String COLUMN_NAME_NAME = "name";
    }

    /**
     * Invoice table constants with a literal table name; by default, rows sort by due date,
     * ascending.
     */
    public static final class Fatura implements BaseColumns {

        public static final String TABLE_NAME = "fatura";
        private static final String SCHEME = "content://";
        private static final String PATH = "/" + TABLE_NAME;
        private static final String PATH_ID = "/" + TABLE_NAME + "/";
        private static final String PATH_LIVE_FOLDER = "/live_folders/" + TABLE_NAME;

        private Fatura() {
        }

        public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY
                + PATH);

        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME
                + AUTHORITY + PATH_ID);

        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME
                + AUTHORITY + PATH_ID + "/#");

        public static final Uri LIVE_FOLDER_URI = Uri.parse(SCHEME + AUTHORITY
                + PATH_LIVE_FOLDER);

        public static final int ID_PATH_POSITION = 1;

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.moolab."
                + TABLE_NAME;

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.moolab."
                + TABLE_NAME;

        public static final String DEFAULT_SORT_ORDER = "dt_vencimento ASC";

        //Column id do cartao
        public static final String COLUMN_NAME_ID_CARD = "id_card";

        /**
         * the column representing the due date for the charges
         */
        public static final String COLUMN_NAME_DT_VENCIMENTO = "dt_vencimento";
        /**
         * the column representing the payment date for the charges
         */
        public static final String COLUMN_NAME_DT_PAGAMENTO = "dt_pagamento";

        /**
         * deprecated column
         */
        public static final String COLUMN_DEPRECATED_NAME_ID_PAGAMENTO = "id_pagamento";


    }
}

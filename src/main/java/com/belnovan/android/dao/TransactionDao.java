/*
 * Reads and writes rows of the transaction table through the inherited mDb. Most reads are joined
 * through TRANSACTION_LEFT_OUTER_JOINS to the group and account tables, and the invoice code also
 * reads the fatura table. Filter clauses are built as SQL strings from several sources: getWhere,
 * getWhereFilters and getWhereDateWithFat from the parent, getWhereDescOrGroup here, and the
 * transfer and account clauses from CalendarDao and AccountDao, all joined with AND before each
 * query. Totals split rows by cost (0 or 1) and by confirm (1 or 0), run one SUM query per pair,
 * and combine the results in Java. Methods that return a Cursor leave it open for the caller to
 * close, and several of them return null when the query throws.
 */
package com.belnovan.android.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.belnovan.android.activity.FinancasPessoaisContract;
import com.belnovan.android.adapter.DbAdapter;
import com.belnovan.android.interfaces.IDao;
import com.belnovan.android.util.Preferences;
import com.belnovan.android.viewholder.FilterDialogHolder;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Inherits the database handle mDb, the context mCtx and the table-name getters from DbAdapter;
 * every query here goes through that shared handle.
 */
public class TransactionDao extends DbAdapter implements IDao {

      //table join 1 account - group
    public static final String TRANSACTION_LEFT_OUTER_JOINS = getDatabaseTableTransaction()+" " +
            "LEFT OUTER JOIN "+getDatabaseTableGroup()+" " +
            "ON ("+getDatabaseTableTransaction()+".group__id = "+getDatabaseTableGroup()+"._id) " +
            "LEFT OUTER JOIN "+getDatabaseTableAccount()+" " +
            "ON ("+getDatabaseTableTransaction()+".account__id = "+getDatabaseTableAccount()+"._id)";

    /**
     * Column alias for the confirmed-only sum in fetchMonthly, so that column can be found by this
     * name in the returned cursor.
     */
    public static final String KEY_TOTAL_CONFIRM = "total_confirm";

    public TransactionDao(Context ctx) {
        super(ctx);
    }

    /**
     * Deletes every row of the transaction table; returns false when the table was already empty,
     * because delete then reports 0 rows.
     */
    public boolean truncate(){
        return mDb.delete(getDatabaseTableTransaction(), null, null) > 0;
    }

    /**
     * Builds a column map for a transaction without writing it. Unlike create, it sets neither
     * is_transf nor _id, so a write with this map leaves is_transf to the table and needs its own
     * row id for an update.
     */
    public ContentValues getContentValue(String desc, String group__id, long date, int cost, double value, String account__id, int confirm, long date_created, Long lote__id, int isNotify){
        ContentValues initialValues = new ContentValues();
        initialValues.put("desc", desc);
        initialValues.put("group__id", group__id);
        initialValues.put("account__id", account__id);
        // A null lote__id is stored as SQL NULL, which the list queries treat the same as a lot id
        // of 0: the row belongs to no lot.
        initialValues.put("lote__id", lote__id);
        initialValues.put("date", date);
        initialValues.put("date_created", date_created);
        initialValues.put("cost", cost);
        initialValues.put("is_notify", isNotify);
        initialValues.put("value", value);
        initialValues.put("confirm", confirm);

        return initialValues;
    }

    /**
     * Same insert with isTransf fixed at 0, for rows that are not transfers.
     */
    public long create(String desc, String group__id, long date, int cost, double value, String account__id, int confirm, long date_created, Long lote__id, int isNotify) throws Exception {
        return create(desc, group__id, date, cost, value, account__id, confirm, date_created, lote__id, 0, isNotify);
    }

    /**
     * Inserts one row and returns its new _id. insertOrThrow raises on a failed insert instead of
     * returning -1, and the catch logs and rethrows, so callers get either a valid id or an
     * exception.
     */
    public long create(String desc, String group__id, long date, int cost, double value, String account__id, int confirm, long date_created, Long lote__id, int isTransf, int isNotify) throws Exception {
        long rowId;

        try{
            ContentValues initialValues = new ContentValues();
            initialValues.put("desc", desc);
            initialValues.put("is_transf", isTransf);
            initialValues.put("is_notify", isNotify);
            initialValues.put("group__id", group__id);
            initialValues.put("account__id", account__id);
            initialValues.put("lote__id", lote__id);
            initialValues.put("date", date);
            initialValues.put("date_created", date_created);
            initialValues.put("cost", cost);
            initialValues.put("value", value);
            initialValues.put("confirm", confirm);

            rowId = mDb.insertOrThrow(getDatabaseTableTransaction(), null, initialValues);
        } catch (Exception e) {
            Log.w("DbAdapter", e.getMessage());
            throw e;
        }
        return rowId;
    }

    /**
     * Rewrites the editable fields of the row with this _id and returns true when such a row was
     * found; lote__id, is_transf, is_notify, favorite and fat__id keep their stored values.
     */
    public boolean update(Long rowId, String desc, String id_group, long date, int cost,
                          double value, String id_account, int confirm) {
        ContentValues args = new ContentValues();
        args.put("desc", desc);
        args.put("group__id", id_group);
        args.put("account__id", id_account);
        args.put("date", date);
        args.put("cost", cost);
        args.put("value", value);
        args.put("confirm", confirm);
        return mDb.update(getDatabaseTableTransaction(), args, "_id=" + rowId, null) > 0;
    }

    /**
     * Builds a full column map that includes _id, which update(ContentValues) needs to find the
     * row. An id_lote of 0 means no lot and is written as NULL: id_lote 0 stores NULL, and id_lote
     * 42 stores 42.
     */
    public ContentValues getContentValues(Long rowId, String desc, String id_group, long date, int cost,
                          double value, String id_account, int confirm, long id_lote, int isTransf, int isNotify) {
        ContentValues args = new ContentValues();
        args.put("_id", rowId);
        args.put("desc", desc);
        args.put("group__id", id_group);
        args.put("account__id", id_account);

        if(id_lote==0){
            args.putNull("lote__id");
        }else{
            args.put("lote__id", id_lote);
        }

        args.put("is_transf", isTransf);
        args.put("is_notify", isNotify);
        args.put("date", date);
        args.put("cost", cost);
        args.put("value", value);
        args.put("confirm", confirm);
        return args;
    }

    /**
     * Moves rows between groups. Here rowID is the old group id, not a transaction id, so every
     * row whose group__id equals rowID gets newGroup. Returns true when at least one row moved.
     */
    public boolean moveToGroup(long rowID, long newGroup) {
        ContentValues args = new ContentValues();
        args.put("group__id", newGroup);
        //where group = x set new group y
        return mDb.update(getDatabaseTableTransaction(), args, "group__id" + "=" + rowID, null) > 0;
    }

    /**
     * Returns a date-only cursor, newest first, for the rows matching the same filters as
     * fetchAll, paged by inicio and fim. Any exception is printed and swallowed, so a null return
     * means the query failed.
     */
    public Cursor fetchAllHeader(Long idAccount, Long searchIdGroup, Long searchDateStart, Long searchDateEnd,
                           String search, FilterDialogHolder filterDialogHolder, String inicio, String fim) {
        Cursor cursor = null;
        try {
            String where = fetchAllWhere(idAccount, searchIdGroup, searchDateStart, searchDateEnd, search, filterDialogHolder);
            cursor = fetchAllHeaderQuery(where, inicio, fim);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Like the paged fetchAllHeader above, but keeps only rows whose _id is greater than
     * startIdTransaction.
     */
    public Cursor fetchAllHeader(Long startIdTransaction, Long idAccount, Long searchIdGroup,
                                 Long searchDateStart, Long searchDateEnd,
                                 String search, FilterDialogHolder filterDialogHolder, String inicio, String fim) {
        Cursor cursor = null;
        try {
            String where = fetchAllWhere(idAccount, searchIdGroup, searchDateStart, searchDateEnd, search, filterDialogHolder);

            // With an empty filter and startIdTransaction 50, the clause is only the transaction
            // table's _id > 50; with a filter F it becomes F AND _id > 50.
            if(where != null && where.trim().length() > 0){
                where += " AND "+getDatabaseTableTransaction()+"._id > "+startIdTransaction;
            }else{
                where = getDatabaseTableTransaction()+"._id > "+startIdTransaction;
            }

            cursor = fetchAllHeaderQuery(where, inicio, fim);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Runs the header query with a ready-made WHERE string; a null string means no filter.
     */
    public Cursor fetchAllHeader(String where, String inicio, String fim) {
        return fetchAllHeaderQuery(where, inicio, fim);
    }

    /**
     * Both bounds go into SQLite's LIMIT, which reads "a, b" as offset a and count b. So inicio 20
     * and fim 10 return the 21st to 30th newest rows. If either bound is null, no limit is applied
     * and every matching row comes back.
     */
    private Cursor fetchAllHeaderQuery(String where, String inicio, String fim){
        String limit = null;
        if(inicio!=null && fim!=null){
            limit = ""+inicio+", "+fim+"";
        }
        Log.i("LIMIT", String.valueOf(limit));

        // Only the transaction date is projected, but the query still runs over the group and
        // account joins, so filters on their columns, such as the group-name search, can resolve.
        return mDb.query(TRANSACTION_LEFT_OUTER_JOINS,
                new String[] {
                getDatabaseTableTransaction() + ".date AS date"
        }, where, null, null, null, getDatabaseTableTransaction() + ".date DESC",
                limit);
    }

    /**
     * Combines three optional parts with AND: the account, group and date clause from getWhere,
     * the text search, and the dialog filters. Each later part is appended only when it is
     * non-null, and it becomes the whole clause when nothing came before it. A null or empty
     * result makes the queries return every row.
     */
    public String fetchAllWhere(Long idAccount, Long searchIdGroup, Long searchDateStart, Long searchDateEnd,
                                 String search, FilterDialogHolder filterDialogHolder){
        // Where pela categoria e data
        String where = getWhere(idAccount, searchIdGroup, searchDateStart, searchDateEnd);
        // Se existir where incrementa filtro por desc ou nome do grupo
        String searchAdvanced = getWhereDescOrGroup(search);
        // getWhereDescOrGroup returns null only for a null search, so an empty search string still
        // adds a clause.
        if(searchAdvanced != null ){
            if(where != null && where.length() > 0){
                where = where + " AND "+searchAdvanced;
            }else {
                where = searchAdvanced;
            }
        }

        // Se existir where incrementa filtro por avançado
        searchAdvanced = getWhereFilters(filterDialogHolder);
        if(searchAdvanced != null ){
            if(where != null && where.length() > 0){
                where = where + " AND "+searchAdvanced;
            }else {
                where = searchAdvanced;
            }
        }

        return where;
    }

    /**
     * Finds a row by its date_created value and returns its _id, or 0 when no row matches or the
     * query fails. The query is limited to one row, so if several rows share a date_created, only
     * one id comes back.
     */
    public long fetchExist(long date_created) {
        long rowID = 0;//default nao existe
        Cursor mCursor;

        try {
            mCursor = mDb.query(true, getDatabaseTableTransaction(), new String[] {"_id"},
                    "date_created="+date_created, null, null, null, null, "1");
            if (mCursor != null && mCursor.moveToFirst()){
                rowID = mCursor.getLong(0);
            }
            mCursor.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return rowID;
    }

    /**
     * Loads one row by _id with all the columns needed to edit it, already moved to its first row.
     * Returns null only when the query throws.
     */
    public Cursor fetch(long rowId) {
        Cursor mCursor = null;
        try {
            mCursor = mDb.query(true, getDatabaseTableTransaction(),
                    new String[] {
                            "_id"
                            , "account__id" //Conta do registro
                            , "value" //valor total
                            , "desc" //Descricao
                            , "lote__id" //lote
                            , "confirm" //status se paga ou foi recebido pela conta
                            , "date" //data
                            , "cost" //status
                            , "favorite" //Favorito se estiver marcado como 1
                            , "group__id" //Grupo
                            , "is_transf" //Status de transferencia entre contas
                            , "is_fat_pay" //se nao for null pagto de fatura
                            , "is_notify"
                            , "fat__id"
                    }, "_id=" + rowId, null,
                    null, null, null, null);
            // The result of moveToFirst is not checked, so an unknown id gives an empty cursor,
            // and the caller should check getCount before reading from it.
            if (mCursor != null) {
                mCursor.moveToFirst();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return mCursor;
    }

    /**
     * Runs the list query with the combined filters. Only SQLException is caught, and it turns
     * into a null return; other exceptions reach the caller.
     */
    public Cursor fetchAll(Long idAccount, Long searchIdGroup, Long searchDateStart, Long searchDateEnd,
                           String search, FilterDialogHolder filterDialogHolder) {
        Cursor cursor = null;
        try {
            String where = fetchAllWhere(idAccount, searchIdGroup, searchDateStart, searchDateEnd, search, filterDialogHolder);
            cursor = fetchAllQuery(where);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Returns every row of the transaction table with its raw stored columns, with no joins and no
     * ordering. A SQLException is rethrown as a plain Exception that carries only the message.
     */
    public Cursor fetchAll() throws Exception {
        try {
            return mDb.query(getDatabaseTableTransaction(),
                    new String[] {"_id", "is_fat_pay", "value", "lote__id", "desc",
                            "date", "confirm", "favorite", "cost", "account__id", "group__id",
                            "date_created", "is_transf", "is_notify", "fat__id"
                    },
                    null, null, null, null, null);
        } catch (SQLException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Runs the list query with a caller-built WHERE string, which may name only columns present in
     * TRANSACTION_LEFT_OUTER_JOINS.
     */
    public Cursor fetchAll(String where) {
        return fetchAllQuery(where);
    }

    /**
     * Shared list query over the joined tables. The sort preference is spliced in right after both
     * ORDER BY columns, so it applies to date and to _id alike, and rows on the same date keep a
     * stable order by _id.
     */
    private Cursor fetchAllQuery(String where){
        //tabela histórico
        String sort = Preferences.getSortDefault(mCtx);

        // Two columns are computed per row. For a row in a lot (lote__id set and not 0), the date
        // column shows the earliest date of any row in that lot, so every installment lists the
        // first one's date; other rows show their own date. dt_fat_venc shows the linked fatura's
        // dt_vencimento when fat__id is set, and otherwise falls back to the row's date. Ordering
        // still uses each row's stored date, not the computed one.
        return mDb.query(TRANSACTION_LEFT_OUTER_JOINS,
                new String[] {
                        getDatabaseTableTransaction()+"._id AS _id" //id do registro
                        , getDatabaseTableGroup()+".name AS name" //nome do grupo
                        , getDatabaseTableTransaction()+".value AS value" //valor total
                        , getDatabaseTableTransaction()+".lote__id AS lote__id" //id do lote
                        , getDatabaseTableTransaction()+".desc AS desc" //descricao
                        , "(CASE WHEN (lote__id IS NOT NULL AND lote__id != 0) THEN" +
                        " (SELECT MIN(first.date) FROM "+getDatabaseTableTransaction()+" first WHERE first."+
                                "lote__id = "+getDatabaseTableTransaction()+".lote__id) ELSE date END) AS date"

                        , "(CASE WHEN (fat__id IS NOT NULL) THEN (SELECT dt_vencimento FROM fatura WHERE fatura._id = fat__id) " +
                                "ELSE date END) AS dt_fat_venc"
                        , getDatabaseTableTransaction()+".is_transf AS is_transf" //transferencia entre contas
                        , getDatabaseTableTransaction()+".is_fat_pay AS is_fat_pay" //pagamento de fatura
                        , getDatabaseTableTransaction()+".is_notify AS is_notify" //1 se proximo da data de vencimento
                        , getDatabaseTableTransaction()+".confirm AS confirm" //status se paga ou nao
                        , getDatabaseTableTransaction()+".favorite AS favorite" //1 se for favorito
                        , getDatabaseTableTransaction()+".cost AS cost" //status custo ou deposito
                        , getDatabaseTableAccount()+".color AS color" //cor da conta
                        , getDatabaseTableTransaction()+".account__id AS account__id" //capital ou carteira a qual esta vinculado o registro
                },
                where, null,
                null, null, getDatabaseTableTransaction()+".date "+sort+", _id "+sort);
    }

    /**
     * Deletes the single row with this _id; returns true only when that row existed.
     */
    @Override
    public boolean delete(long rowId) {
        return mDb.delete(getDatabaseTableTransaction(), "_id=" + rowId, null) > 0;
    }

    /**
     * Deletes the rows of a lot other than its transfer rows. In SQL, is_transf != 1 is not true
     * for a NULL is_transf, so rows with a NULL is_transf stay, and deleteTransf does not remove
     * them either.
     */
    public boolean deleteLotes(long loteID) {
        return mDb.delete(getDatabaseTableTransaction(), "lote__id=" + loteID + " AND is_transf != 1", null) > 0;
    }

    /**
     * Deletes only the transfer rows (is_transf = 1) of the lot, leaving its other rows in place.
     */
    public boolean deleteTransf(long loteID) {
        return mDb.delete(getDatabaseTableTransaction(), "lote__id=" + loteID + " AND is_transf = 1", null) > 0;
    }

    /**
     * rowID is a group id here: every transaction in that group is deleted.
     */
    public boolean deleteGroup(long rowID) {
        return mDb.delete(getDatabaseTableTransaction(), "group__id=" + rowID, null) > 0;
    }

    /**
     * Sets only the confirm flag of one row. Totals such as getTotalPago count a row only once its
     * confirm is 1.
     */
    public boolean setConfirm(long rowId, int confirm) {
        ContentValues args = new ContentValues();
        args.put("confirm", confirm);
        return mDb.update(getDatabaseTableTransaction(), args, "_id=" + rowId, null) > 0;
    }

    /**
     * Sets only the favorite flag of one row, which the list queries return as the favorite
     * column.
     */
    public boolean setFavorite(long rowId, int favorite) {
        ContentValues args = new ContentValues();
        args.put("favorite", favorite);
        return mDb.update(getDatabaseTableTransaction(), args, "_id=" + rowId, null) > 0;
    }

    /**
     * Balance of confirmed rows: the confirmed cost 0 sum minus the confirmed cost 1 sum, each
     * from its own query with the same filters. With 500 received and 320 paid, the result is 180.
     */
    public double getTotalAtual(Long idAccount, Long searchIdGroup, Long searchDateStart, Long searchDateEnd,
                                String search) throws SQLException {
        // total recebido - total gastos
        double totalRecebido = getTotalRecebido(idAccount, searchIdGroup, searchDateStart, searchDateEnd, search);
        double totalPago = getTotalPago(idAccount, searchIdGroup, searchDateStart, searchDateEnd, search);
        return totalRecebido - totalPago;
    }

    /**
     * Builds the shared filter for the totals and returns it either empty or ending in " AND ", so
     * callers can append their cost and confirm condition directly. With a date clause D and a
     * search S, the result is "D AND S AND "; with no filter at all, it is empty.
     */
    private String getWhereToTotal(Long idAccount, Long searchIdGroup, Long searchDateStart, Long searchDateEnd, String search) {
        //montando o where
        String where = getWhere(idAccount, searchIdGroup, searchDateStart, searchDateEnd);
        // Se existir where incrementa filtro por desc ou nome do grupo
        String searchDescGroup = getWhereDescOrGroup(search);
        if(searchDescGroup != null ){
            if(where != null && where.length() > 0){
                where = where + " AND "+searchDescGroup;
            }else {
                where = searchDescGroup;
            }
        }

        if(where.length() > 0) {
            where = where + " AND ";
        }
        return where;
    }

    /**
     * Sum of confirmed cost 1 rows under the given filters. The CalendarDao transfer clause is
     * picked by whether a single account is chosen (idAccount not 0) and is concatenated with no
     * separator of its own.
     */
    public double getTotalPago(Long idAccount, Long searchIdGroup, Long searchDateStart, Long searchDateEnd, String search) {
        String where = CalendarDao.getWhereTransf(idAccount != 0) +
                getWhereToTotal(idAccount, searchIdGroup, searchDateStart, searchDateEnd, search);

        double expense = 0;
        Cursor cExpense;
        try {
            cExpense = mDb.query(true, TRANSACTION_LEFT_OUTER_JOINS, new String[] {
                    " SUM ("+getDatabaseTableTransaction()+".value) AS total"}, where + "cost = 1 AND confirm = 1",
                    null, "cost", null, null, null);

            // Grouping by cost while cost is fixed at 1 yields at most one row. When nothing
            // matches there is no row, so the result stays 0, as it also does when the query
            // throws.
            if (cExpense != null && cExpense.moveToFirst()){
                expense = cExpense.getDouble(0);
            }
            cExpense.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return expense;
    }

    /**
     * Confirmed plus unconfirmed cost 1 sums: 200 paid and 50 pending give 250. Rows whose confirm
     * is NULL match neither confirm = 1 nor confirm = 0, so they are left out of both.
     */
    public double getTotalPagoProjetado(Long idAccount, Long searchIdGroup, Long searchDateStart, Long searchDateEnd, String search) {
        double totalPago = getTotalPago(idAccount, searchIdGroup, searchDateStart, searchDateEnd, search);
        double totalNaoPago = getTotalNaoPago(idAccount, searchIdGroup, searchDateStart, searchDateEnd, search);
        return totalPago + totalNaoPago;
    }

    /**
     * Same query as getTotalPago but with confirm = 0, so it sums the cost 1 rows still pending.
     */
    public double getTotalNaoPago(Long idAccount, Long searchIdGroup, Long searchDateStart, Long searchDateEnd, String search) {
        String where = CalendarDao.getWhereTransf(idAccount != 0) +
                getWhereToTotal(idAccount, searchIdGroup, searchDateStart, searchDateEnd, search);

        double expense = 0;
        Cursor cExpense;
        try {
            cExpense = mDb.query(true, TRANSACTION_LEFT_OUTER_JOINS, new String[] {
                    " SUM ("+getDatabaseTableTransaction()+".value) AS total"}, where + "cost = 1 AND confirm = 0",
                    null, "cost", null, null, null);

            if (cExpense != null && cExpense.moveToFirst()){
                expense = cExpense.getDouble(0);
            }
            cExpense.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return expense;
    }

    /**
     * Sum of confirmed cost 0 rows, filtered and grouped the same way as getTotalPago; 0 when
     * nothing matches.
     */
    public double getTotalRecebido(Long idAccount, Long searchIdGroup, Long searchDateStart, Long searchDateEnd, String search) {
        String where = CalendarDao.getWhereTransf(idAccount != 0) +
                getWhereToTotal(idAccount, searchIdGroup, searchDateStart, searchDateEnd, search);
        double total = 0;
        Cursor cIncome;
        try {
            cIncome = mDb.query(true, TRANSACTION_LEFT_OUTER_JOINS, new String[] {
                    " SUM ("+getDatabaseTableTransaction()+".value) AS total"}, where + "cost = 0 AND confirm = 1",
                    null, "cost", null, null, null);
            if (cIncome != null && cIncome.moveToFirst()) {
                total = cIncome.getDouble(0);
            }
            cIncome.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return total;
    }

    /**
     * Sum of unconfirmed cost 0 rows, built like getTotalRecebido but with confirm = 0.
     */
    public double getTotalNaoRecebido(Long idAccount, Long searchIdGroup, Long searchDateStart, Long searchDateEnd, String search) {
        String where = CalendarDao.getWhereTransf(idAccount != 0) +
                getWhereToTotal(idAccount, searchIdGroup, searchDateStart, searchDateEnd, search);
        double total = 0;
        Cursor cIncome;
        try {
            cIncome = mDb.query(true, TRANSACTION_LEFT_OUTER_JOINS, new String[] {
                    " SUM ("+getDatabaseTableTransaction()+".value) AS total"}, where + "cost = 0 AND confirm = 0",
                    null, "cost", null, null, null);
            if (cIncome != null && cIncome.moveToFirst()) {
                total = cIncome.getDouble(0);
            }
            cIncome.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return total;
    }

    /**
     * Confirmed plus unconfirmed cost 0 sums, from two separate queries under the same filters.
     */
    public double getTotalRecebidoProjetado(Long idAccount, Long searchIdGroup, Long searchDateStart, Long searchDateEnd, String search) {
        double totalRecebido = getTotalRecebido(idAccount, searchIdGroup, searchDateStart, searchDateEnd, search);
        double totalNaoRecebido = getTotalNaoRecebido(idAccount, searchIdGroup, searchDateStart, searchDateEnd, search);
        return totalRecebido + totalNaoRecebido;
    }

    /**
     * Projected balance that counts pending rows on both sides, using four queries. With 1000
     * received, 200 still to receive, 600 paid and 150 pending, the result is 1000 + 200 - (600 +
     * 150) = 450.
     */
    public double getTotalProjetado(Long idAccount, Long searchIdGroup, Long searchDateStart, Long searchDateEnd, String search) throws SQLException {
        // receitas projetadas - despesas projetadas
        double totalRecebido = getTotalRecebido(idAccount, searchIdGroup, searchDateStart, searchDateEnd, search);
        double totalNaoRecebido = getTotalNaoRecebido(idAccount, searchIdGroup, searchDateStart, searchDateEnd, search);
        double totalPago = getTotalPago(idAccount, searchIdGroup, searchDateStart, searchDateEnd, search);
        double totalNaoPago = getTotalNaoPago(idAccount, searchIdGroup, searchDateStart, searchDateEnd, search);
        return totalRecebido + totalNaoRecebido - (totalPago + totalNaoPago);
    }

    /**
     * Builds a clause that matches the search text anywhere in the row's description or in its
     * group's name, or returns null for a null search. The group name comes from the join, so the
     * clause works only in queries over TRANSACTION_LEFT_OUTER_JOINS. An empty string gives LIKE
     * '%%', which matches any non-null value, so it keeps rows that have a description or a named
     * group.
     */
    public String getWhereDescOrGroup(String search){
        String where = null;
        if(search != null){
            // aspas simples escapadas para o literal SQL
            String escaped = search.replace("'", "''");
            // With the quote doubling above, a search for d'agua produces LIKE '%d''agua%', which
            // SQLite reads back as the text d'agua.
            String whereSearchDesc = getDatabaseTableTransaction()+".desc LIKE '%"+escaped+"%'";
            String whereSearchGroup = getDatabaseTableGroup()+".name LIKE '%"+escaped+"%'";
            where = "("+whereSearchDesc+" OR "+whereSearchGroup+")";
        }
        return where;
    }

    /**
     * Projected cost 1 total over a list of accounts: the confirmed plus the pending sums within
     * the date range.
     */
    public double getTotalPagoProjetado(ArrayList<Long> accounts, Long dateStart, Long dateEnd) {
        double totalPago = getTotalPago(accounts, dateStart, dateEnd);
        double totalNaoPago = getTotalNaoPago(accounts, dateStart, dateEnd);
        return totalPago + totalNaoPago;
    }

    /**
     * Account-list version of the pending cost 1 sum. The cost and confirm clause comes first so
     * that AccountDao can add the account restriction. The date prefix from getWhereToTotal, which
     * ends in AND when it is non-empty, is then put in front. Unlike the single-account versions,
     * no CalendarDao transfer clause is added here.
     */
    private double getTotalNaoPago(ArrayList<Long> accounts, Long dateStart, Long dateEnd) {
        String where = "cost = 1 AND confirm = 0";
        where = AccountDao.addWhereAccountIn(accounts, where);

        where = getWhereToTotal(null, null, dateStart, dateEnd, null) + where;

        double expense = 0;
        Cursor cExpense;
        try {
            cExpense = mDb.query(true, TRANSACTION_LEFT_OUTER_JOINS, new String[] { " SUM ("+
                    getDatabaseTableTransaction()+".value) AS total"}, where, null, "cost", null, null, null);

            if (cExpense != null && cExpense.moveToFirst()){
                expense = cExpense.getDouble(0);
            }
            cExpense.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return expense;
    }

    /**
     * Sum of cost 0 rows dated within dateStart to dateEnd inclusive, read from the transaction
     * table alone. There is no confirm filter, so pending rows count too. A row is dropped only
     * when it is a transfer and also belongs to a lot: is_transf 1 with lote__id 7 is left out,
     * while is_transf 1 with lote__id 0 or NULL is kept.
     */
    public double getRecebidoHoje(Long dateStart, Long dateEnd) {
        String where = "(date >= "+dateStart+" and date <= "+dateEnd+")";
        where = where +" AND cost = 0 AND " +
                "((is_transf != 1 OR is_transf IS NULL) OR (lote__id = 0 OR lote__id IS NULL))";

        double income = 0;
        Cursor cIncome;
        try {
            cIncome = mDb.query(false, getDatabaseTableTransaction(),
                    new String[] {" SUM ("+getDatabaseTableTransaction()+".value) AS total"},
                    where, null, "cost", null, null, null);
            if (cIncome != null && cIncome.moveToFirst()){
                income = cIncome.getDouble(0);
            }
            cIncome.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return income;
    }

    /**
     * Same as getRecebidoHoje but for cost 1 rows; the day range comes entirely from the caller.
     */
    public double getGastoHoje(Long dateStart, Long dateEnd) {
        String where = "(date >= "+dateStart+" and date <= "+dateEnd+")";
        where = where +" AND cost = 1 AND " +
                "((is_transf != 1 OR is_transf IS NULL) OR (lote__id = 0 OR lote__id IS NULL))";

        double expense = 0;
        Cursor cExpense;
        try {
            cExpense = mDb.query(false, getDatabaseTableTransaction(),
                    new String[] {" SUM ("+getDatabaseTableTransaction()+".value) AS total"},
                    where, null, "cost", null, null, null);
            if (cExpense != null && cExpense.moveToFirst()){
                expense = cExpense.getDouble(0);
            }
            cExpense.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return expense;
    }

    /**
     * Confirmed cost 1 sum for the listed accounts within the date range. The clause is assembled
     * as in getTotalNaoPago, with no transfer clause.
     */
    public double getTotalPago(ArrayList<Long> accounts, Long dateStart, Long dateEnd) {
        String where = "cost = 1 AND confirm = 1";
        where = AccountDao.addWhereAccountIn(accounts, where);
        where = getWhereToTotal(null, null, dateStart, dateEnd, null) + where;

        double expense = 0;
        Cursor cExpense;
        try {
            cExpense = mDb.query(true, TRANSACTION_LEFT_OUTER_JOINS, new String[] { " SUM ("+
                    getDatabaseTableTransaction()+".value) AS total"}, where, null, "cost", null, null, null);

            if (cExpense != null && cExpense.moveToFirst()){
                expense = cExpense.getDouble(0);
            }
            cExpense.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return expense;
    }

    /**
     * Confirmed plus pending cost 0 sums for the listed accounts.
     */
    public double getTotalRecebidoProjetado(ArrayList<Long> accounts, Long dateStart, Long dateEnd) {
        double totalRecebido = getTotalRecebido(accounts, dateStart, dateEnd);
        double totalNaoRecebido = getTotalNaoRecebido(accounts, dateStart, dateEnd);
        return totalRecebido + totalNaoRecebido;
    }

    /**
     * Pending cost 0 sum for the listed accounts, built like getTotalNaoPago.
     */
    private double getTotalNaoRecebido(ArrayList<Long> accounts, Long dateStart, Long dateEnd) {
        String where = "cost = 0 AND confirm = 0";
        where = AccountDao.addWhereAccountIn(accounts, where);
        where = getWhereToTotal(null, null, dateStart, dateEnd, null) + where;

        double total = 0;
        Cursor cIncome;
        try {
            cIncome = mDb.query(true, TRANSACTION_LEFT_OUTER_JOINS, new String[] {" SUM ("+
                    getDatabaseTableTransaction()+".value) AS total"}, where, null, "cost", null, null, null);
            if (cIncome != null && cIncome.moveToFirst()) {
                total = cIncome.getDouble(0);
            }
            cIncome.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return total;
    }

    /**
     * Confirmed cost 0 sum for the listed accounts; 0 when nothing matches or the query fails.
     */
    public double getTotalRecebido(ArrayList<Long> accounts, Long dateStart, Long dateEnd) {
        String where = "cost = 0 AND confirm = 1";
        where = AccountDao.addWhereAccountIn(accounts, where);
        where = getWhereToTotal(null, null, dateStart, dateEnd, null) + where;

        double total = 0;
        Cursor cIncome;
        try {
            cIncome = mDb.query(true, TRANSACTION_LEFT_OUTER_JOINS, new String[] {" SUM ("+
                    getDatabaseTableTransaction()+".value) AS total"}, where, null, "cost", null, null, null);
            if (cIncome != null && cIncome.moveToFirst()) {
                total = cIncome.getDouble(0);
            }
            cIncome.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return total;
    }

    /**
     * Projected balance for the listed accounts from four queries, using the same arithmetic as
     * the single-account getTotalProjetado.
     */
    public double getTotalProjetado(ArrayList<Long> accounts, Long dateStart, Long dateEnd) {
        // receitas projetadas - despesas projetadas
        double totalRecebido = getTotalRecebido(accounts, dateStart, dateEnd);
        double totalNaoRecebido = getTotalNaoRecebido(accounts, dateStart, dateEnd);
        double totalPago = getTotalPago(accounts, dateStart, dateEnd);
        double totalNaoPago = getTotalNaoPago(accounts, dateStart, dateEnd);

        return totalRecebido + totalNaoRecebido - (totalPago + totalNaoPago);
    }

    /**
     * Confirmed cost 0 sum minus confirmed cost 1 sum for the listed accounts.
     */
    public double getTotalAtual(ArrayList<Long> accounts, Long dateStart, Long dateEnd) {
        // total recebido - total gastos
        double totalRecebido = getTotalRecebido(accounts, dateStart, dateEnd);
        double totalPago = getTotalPago(accounts, dateStart, dateEnd);
        return totalRecebido - totalPago;
    }

    /**
     * Moves the still-unconfirmed rows of a lot (confirm 0 or NULL) to another group, while
     * confirmed rows keep their group. A null or 0 lot id means no lot and returns false without
     * touching the table.
     */
    public boolean updateLoteCategory(Long mLoteRowID, String groupRowID) {
        boolean updated = false;
        if (mLoteRowID != null && mLoteRowID != 0) {
            ContentValues args = new ContentValues();
            args.put("group__id", groupRowID);
            if (mDb.update(getDatabaseTableTransaction(), args, "lote__id=" + mLoteRowID + " AND (confirm = 0 OR confirm IS NULL)",
                    null) > 0) {
                updated = true;
            }
        }
        return updated;
    }

    /**
     * Same rule as updateLoteCategory, applied to account__id: only the unconfirmed rows of the
     * lot move to the new account.
     */
    public boolean updateLoteCapital(Long mLoteRowID, String capitalRowID) {
        boolean updated = false;
        if (mLoteRowID != null && mLoteRowID != 0) {
            ContentValues args = new ContentValues();
            args.put("account__id", capitalRowID);
            if (mDb.update(getDatabaseTableTransaction(), args, "lote__id=" + mLoteRowID + " AND (confirm = 0 OR confirm IS NULL)",
                    null) > 0) {
                updated = true;
            }
        }
        return updated;
    }

    /**
     * Sets a new value on the rows of a lot. For a transfer lot every row changes, confirmed or
     * not; otherwise only rows with confirm 0 or NULL change, so confirmed installments keep their
     * value. Returns false for a null or 0 lot id.
     */
    public boolean updateLoteValue(Long mLoteRowID, double valueFinal, boolean isTransf) {
        boolean updated = false;
        if (mLoteRowID != null && mLoteRowID != 0) {
            ContentValues args = new ContentValues();
            args.put("value", valueFinal);

            String where;
            if(isTransf) {
                where = "lote__id=" + mLoteRowID;
            }else{
                where = "lote__id=" + mLoteRowID + " AND (confirm = 0 OR confirm IS NULL)";
            }

            if (mDb.update(getDatabaseTableTransaction(), args, where, null) > 0) {
                updated = true;
            }
        }
        return updated;
    }
    /**
     * Finds the oldest row of a lot whose value differs from the installment value read by
     * fetchParcelaValue, and returns its _id, or 0 when every row has that value. With values 150,
     * 100 and 100 in _id order, the installment value is 100 and the first row's id is returned.
     */
    private long fetchEntrada(Long mLoteRowID) {
        long rowId = 0;
        double valorParcela = fetchParcelaValue(mLoteRowID);
        Cursor mCursor;
        try {
            //ASC pega o mais velho - primeira parcela
            mCursor = mDb.query(true, getDatabaseTableTransaction(), new String[] {"_id"}, "lote__id = " + mLoteRowID + " AND value != " + valorParcela,
                    null, null, null, "_id ASC", "1");
            if (mCursor != null && mCursor.moveToFirst()) {
                rowId = mCursor.getLong(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return rowId;
    }

    /**
     * Reads the value of the lot row with the highest _id and uses it as the installment value; 0
     * when the lot has no rows or the query fails.
     */
    private double fetchParcelaValue(Long mLoteRowID) {
        double valorParcela = 0;
        Cursor mCursor;
        try {
            //DESC Maior ID - parcela - sempre tera mesmo valor
            mCursor = mDb.query(true, getDatabaseTableTransaction(), new String[] {"value"}, "lote__id = " + mLoteRowID,
                    null, null, null, "_id DESC", "1");
            if (mCursor != null && mCursor.moveToFirst()) {
                valorParcela = mCursor.getLong(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return valorParcela;
    }

    /**
     * Sets the description on every row of the lot, confirmed or not. There is no guard on the id
     * here, and a null id yields lote__id=null, which matches no row in SQL.
     */
    public boolean updateLoteDesc(Long mLoteRowID, String newValDesc) {
        ContentValues args = new ContentValues();
        args.put("desc", newValDesc);
        return mDb.update(getDatabaseTableTransaction(), args, "lote__id=" + mLoteRowID, null) > 0;
    }

    /**
     * Counts the rows of a lot. COUNT always returns one row, so the result is the real count,
     * which is 0 for an unknown lot; the starting value of 1 remains only when the query throws.
     */
    public int getQntParcelas(Long mLoteRowID) {
        int qnt = 1;
        Cursor mCursor;
        try {
            mCursor = mDb.query(true, getDatabaseTableTransaction(), new String[] {"COUNT(_id) AS total"}, "lote__id=" + mLoteRowID, null,
                    null, null, null, null);
            if (mCursor != null) {
                mCursor.moveToFirst();
                qnt = mCursor.getInt(0);
                mCursor.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return qnt;
    }

    /**
     * Update that also rewrites lote__id, so a null lote__id clears the row's lot. rowId and
     * id_account are unboxed, so both must be non-null.
     */
    public boolean update(Long rowId, String desc, String id_group, long date, int cost,
                          double value, Long id_account, int confirm, Long lote__id) {
        ContentValues args = new ContentValues();
        args.put("desc", desc);
        args.put("group__id", id_group);
        args.put("account__id", id_account.longValue());
        args.put("date", date);
        args.put("cost", cost);
        args.put("value", value);
        args.put("confirm", confirm);
        args.put("lote__id", lote__id);
        return mDb.update(getDatabaseTableTransaction(), args, "_id=" + rowId.longValue(), null) > 0;
    }

    /**
     * Returns a one-row cursor with two sums over rows of one cost in the date range: total over
     * the matching rows and total_confirm over the confirmed ones. When isTotalProjetado is false,
     * the confirm = 1 clause is added, so both sums come out equal. The transfer clause is chosen
     * by whether at most one account is listed. Without GROUP BY the aggregate always gives one
     * row, with NULL sums when nothing matches.
     */
    public Cursor fetchMonthly(Long searchDateStart, Long searchDateEnd, int cost, Boolean isTotalProjetado, ArrayList<Long> accounts) {
        String preferences;
        if(isTotalProjetado){
            preferences = "";
        }else{
            preferences = " AND "+getDatabaseTableTransaction()+".confirm = 1";
        }

        //montando o where
        String where = CalendarDao.getWhereTransf(accounts.size() <= 1)+"cost = "+cost;//sem transferencia entre carteira
        //consolidar ou visualizar somente uma carteira
        where = AccountDao.addWhereAccountIn(accounts, where);

        where = where + " AND " + getWhereDateWithFat(searchDateStart, searchDateEnd);

        // Only the group join is used here, not the account join, so the WHERE clause cannot refer
        // to account-table columns.
        Cursor mCursor = mDb.query(true, getDatabaseTableTransaction() + " LEFT OUTER JOIN " +
                        getDatabaseTableGroup() +
                        " ON (" + getDatabaseTableTransaction() + ".group__id = " + getDatabaseTableGroup() + "._id)",
                new String[] {" SUM (" + getDatabaseTableTransaction()+ ".value) AS total",
                        " SUM (CASE WHEN confirm = 1 THEN value ELSE 0 END) AS " +
                        KEY_TOTAL_CONFIRM },
                where + preferences, null, null, null, null, null);

        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Sum of one cost within the date range for the listed accounts, with pending rows included
     * only when isTotalProjetado is true. getWhere receives 0 for both the account and group ids,
     * and the cost condition is joined with AND only when getWhere returned something. Unlike most
     * totals here, a SQLException is not caught.
     */
    public Double fetchTotalMonthly(Long searchDateStart, Long searchDateEnd, int cost, Boolean isTotalProjetado, ArrayList<Long> accounts) {
        double total = 0;

        String preferences;
        if(isTotalProjetado){
            preferences = "";
        }else{
            preferences = " AND confirm = 1";
        }

        //montando o where
        String where = getWhere(0L, 0L, searchDateStart, searchDateEnd);

        if(where.length() > 0) {
            where = where + " AND cost = "+cost;
        }else{
            where = "cost = "+cost;
        }

        //consolidar ou visualizar somente uma carteira/cartao
        where = AccountDao.addWhereAccountIn(accounts, where);

        // With more than one account, rows must also have a group name. In SQLite any text
        // compares greater than a number, so name > 0 holds for a named group and fails for a NULL
        // name where the group join found nothing.
        if(accounts.size() > 1) {
            if (where.length() > 0) {
                where = where + " AND " + getDatabaseTableGroup() + ".name > 0";
            } else {
                where = getDatabaseTableGroup() + ".name > 0";
            }
        }

        Cursor cExpense = mDb.query(true, getDatabaseTableTransaction()+ " LEFT OUTER JOIN " +
                        getDatabaseTableGroup() +
                        " ON (" + getDatabaseTableTransaction() + ".group__id = " + getDatabaseTableGroup() + "._id)",
                new String[] {getDatabaseTableTransaction() + "._id", " SUM (value) AS total"}, where+preferences,
                null, null, null, null, null);

        // The projection also carries _id, so the sum is read from column 1.
        if (cExpense != null && cExpense.moveToFirst()){
            total = cExpense.getDouble(1);
        }

        cExpense.close();

        return total;
    }

    /**
     * Writes a map such as the one from getContentValues; its _id entry both selects the row and
     * is written back unchanged.
     */
    public boolean update(ContentValues contentValues) {

        return mDb.update(getDatabaseTableTransaction(), contentValues,
                "_id=" + contentValues.getAsLong("_id"), null) > 0;
    }

    /**
     * Sum of cost 1 rows dated in the current month; see getTotalMes.
     */
    public double getTotalDespesaMes() {
        return getTotalMes(1);
    }

    /**
     * Sum of cost 0 rows dated in the current month; see getTotalMes.
     */
    public double getTotalReceitaMes() {
        return getTotalMes(0);
    }

    /**
     * Sums one cost over the current month, confirmed or not, using the transfer clause
     * CalendarDao gives for false, as the single-account totals do when idAccount is 0. The range
     * runs from day 1 at 12:00:00.000 AM to the last day at 11:59:59.999 PM in the device's time
     * zone, because HOUR counts 0 to 11 and AM_PM picks the half. In a 30-day month, the end is
     * day 30 at 23:59:59.999.
     */
    public double getTotalMes(int cost) {
        Calendar ini = Calendar.getInstance();
        ini.set(Calendar.DAY_OF_MONTH, ini.getActualMinimum(Calendar.DAY_OF_MONTH));
        ini.set(Calendar.HOUR, ini.getActualMinimum(Calendar.HOUR));
        ini.set(Calendar.MINUTE, ini.getActualMinimum(Calendar.MINUTE));
        ini.set(Calendar.SECOND, ini.getActualMinimum(Calendar.SECOND));
        ini.set(Calendar.MILLISECOND, ini.getActualMinimum(Calendar.MILLISECOND));
        ini.set(Calendar.AM_PM, Calendar.AM);

        Calendar end = Calendar.getInstance();
        end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
        end.set(Calendar.HOUR, end.getActualMaximum(Calendar.HOUR));
        end.set(Calendar.MINUTE, end.getActualMaximum(Calendar.MINUTE));
        end.set(Calendar.SECOND, end.getActualMaximum(Calendar.SECOND));
        end.set(Calendar.MILLISECOND, end.getActualMaximum(Calendar.MILLISECOND));
        end.set(Calendar.AM_PM, Calendar.PM);

        double expense = 0;
        Cursor cExpense;

        //montando o where
        String where = CalendarDao.getWhereTransf(false)+"cost = "+cost;//sem transferencia entre carteira
        where = where +" AND "+ getWhereDateWithFat(ini, end);

        try {
            cExpense = mDb.query(true, getDatabaseTableTransaction(), new String[] {
                    " SUM ("+getDatabaseTableTransaction()+".value) AS total"}, where, null,
                    "cost", null, null, null);

            if (cExpense != null && cExpense.moveToFirst()){
                expense = cExpense.getDouble(0);
            }
            cExpense.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return expense;
    }

    /**
     * Changes only the value and cost of one row, leaving its dates, group and flags alone.
     */
    public boolean update(long rowId, double value, int cost) {
        ContentValues args = new ContentValues();
        args.put("value", value);
        args.put("cost", cost);

        return mDb.update(getDatabaseTableTransaction(), args, "_id=" + rowId, null) > 0;
    }

    /**
     * Links one row to a fatura by id, after which getTotalFatByID and fetchByFatura include it.
     */
    public boolean updateFat(long idTransaction, long idFatura) {
        ContentValues args = new ContentValues();
        args.put("fat__id", idFatura);

        return mDb.update(getDatabaseTableTransaction(), args, "_id=" + idTransaction, null) > 0;
    }

    /**
     * Finds the fatura of this card whose dt_vencimento falls in fatdate's month, and returns the
     * signed sum of its rows, skipping the row pagamentoID. Cost 1 values count as negative and
     * others as positive, so rows of 120 and 80 at cost 1 plus a row of 30 at cost 0 give -170. If
     * no fatura matches, the result is 0; if several match, only the first is used.
     */
    public double getTotalFat(Long card, Calendar fatdate, Long pagamentoID) {
        // Working on clones keeps the caller's Calendar unchanged while the month bounds are set.
        Calendar ini = (Calendar) fatdate.clone();
        ini.set(Calendar.DAY_OF_MONTH, ini.getActualMinimum(Calendar.DAY_OF_MONTH));
        ini.set(Calendar.HOUR, ini.getActualMinimum(Calendar.HOUR));
        ini.set(Calendar.MINUTE, ini.getActualMinimum(Calendar.MINUTE));
        ini.set(Calendar.SECOND, ini.getActualMinimum(Calendar.SECOND));
        ini.set(Calendar.MILLISECOND, ini.getActualMinimum(Calendar.MILLISECOND));
        ini.set(Calendar.AM_PM, Calendar.AM);

        Calendar end = (Calendar) fatdate.clone();
        end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
        end.set(Calendar.HOUR, end.getActualMaximum(Calendar.HOUR));
        end.set(Calendar.MINUTE, end.getActualMaximum(Calendar.MINUTE));
        end.set(Calendar.SECOND, end.getActualMaximum(Calendar.SECOND));
        end.set(Calendar.MILLISECOND, end.getActualMaximum(Calendar.MILLISECOND));
        end.set(Calendar.AM_PM, Calendar.PM);

        // Here the values are bound as ? arguments instead of being spliced into the SQL string.
        String selection = "dt_vencimento >= ? AND dt_vencimento <= ? AND " +
                "id_card = ?";
        String[] selectionArgs = {String.valueOf(ini.getTimeInMillis()), String.valueOf(end.getTimeInMillis()),
                card.toString()};

        double expense = 0;
        Cursor fatMonth = mDb.query(false, "fatura", new String[] { "_id" }, selection,
                selectionArgs, null, null, null, null);

        if(fatMonth.moveToFirst()) {
            try {
                Cursor cExpense = mDb.query(false, getDatabaseTableTransaction(), new String[]{
                                " SUM (CASE WHEN cost = 1 THEN (value *-1) ELSE value END) AS total"},
                        "fat__id = ? AND _id != ?", new String[]{fatMonth.getString(0), pagamentoID.toString()},
                        null, null, null, null);
                if (cExpense != null && cExpense.moveToFirst()) {
                    expense = cExpense.getDouble(0);
                }
                cExpense.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return expense;
    }

    /**
     * Lists the rows linked to one fatura with the same columns and sort preference as the main
     * list, except dt_fat_venc. The id is passed as a bound argument.
     */
    public Cursor fetchByFatura(String fatID) {
        //tabela histórico
        String sort = Preferences.getSortDefault(mCtx);
        String where = "fat__id = ?";
        return mDb.query(TRANSACTION_LEFT_OUTER_JOINS,
                new String[] {
                        getDatabaseTableTransaction()+"._id AS _id" //id do registro
                        , getDatabaseTableGroup()+".name AS name" //nome do grupo
                        , getDatabaseTableTransaction()+".value AS value" //valor total
                        , getDatabaseTableTransaction()+".lote__id AS lote__id" //id do lote
                        , getDatabaseTableTransaction()+".desc AS desc" //descricao
                        , "(CASE WHEN (lote__id IS NOT NULL AND lote__id != 0) THEN" +
                        " (SELECT MIN(first.date) FROM "+getDatabaseTableTransaction()+" first WHERE first."+
                        "lote__id = "+getDatabaseTableTransaction()+".lote__id) ELSE date END) AS date"
                        , getDatabaseTableTransaction()+".is_transf AS is_transf" //transferencia entre contas
                        , getDatabaseTableTransaction()+".is_fat_pay AS is_fat_pay" //pagamento de fatura
                        , getDatabaseTableTransaction()+".is_notify AS is_notify" //1 se proximo da data de vencimento
                        , getDatabaseTableTransaction()+".confirm AS confirm" //status se paga ou nao
                        , getDatabaseTableTransaction()+".favorite AS favorite" //1 se for favorito
                        , getDatabaseTableTransaction()+".cost AS cost" //status custo ou deposito
                        , getDatabaseTableAccount()+".color AS color" //cor da conta
                        , getDatabaseTableTransaction()+".account__id AS account__id" //capital ou carteira a qual esta vinculado o registro
                },
                where, new String[]{fatID},
                null, null, getDatabaseTableTransaction()+".date "+sort+", _id "+sort);
    }

    /**
     * Signed sum of an invoice's rows, with cost 1 negative and others positive, leaving out
     * payment rows (is_fat_pay 1). Returns 0 when the query fails.
     */
    public double getTotalFatByID(Long fatID) {
        double expense = 0;
        Cursor cExpense;

        try {
            cExpense = mDb.query(false, getDatabaseTableTransaction(), new String[]{
                            " SUM (CASE WHEN cost = 1 THEN (value *-1) ELSE value END) AS total"},
                    "fat__id = ? AND (is_fat_pay IS NULL OR is_fat_pay = 0)", new String[]{fatID.toString()},
                    null, null, null, null);
            if (cExpense != null && cExpense.moveToFirst()) {
                expense = cExpense.getDouble(0);
            }
            cExpense.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return expense;
    }

    /**
     * Marks every row linked to the fatura as confirmed, payment rows included; returns true when
     * at least one row changed.
     */
    public boolean confirmFat(Long fatID) {
        ContentValues args = new ContentValues();
        args.put("confirm", 1);
        return mDb.update(getDatabaseTableTransaction(), args, "fat__id=" + fatID.toString(), null) > 0;
    }

    /**
     * Deletes every row of the fatura table, while the transactions keep their fat__id values.
     */
    public boolean truncateFaturas() {
        return mDb.delete("fatura", null, null) > 0;
    }

    public Double getTotalCardDisponivel(Long cardID) {
        double disponivel = 0;
        Cursor cDisponivel;

        try {
            // The available amount is the signed sum of the card's rows plus its card_limit. With
            // a limit of 1000 and expenses of 300, the result is 700. A card with no rows still
            // gives its own row, and TOTAL of nothing is 0, so the result is its whole limit.
            cDisponivel = mDb.query(false, getDatabaseTableAccount()+ " LEFT JOIN "+
                            getDatabaseTableTransaction()+" ON (account__id = " + getDatabaseTableAccount()+"._id)",
                    new String[]{
                            "TOTAL (CASE WHEN cost = 1 THEN (value *-1) ELSE value" +
                                    " END) + " + FinancasPessoaisContract.Conta.TABLE_NAME + ".card_limit AS total"}, getDatabaseTableAccount() + "._id = ?",
                    new String[]{cardID.toString()}, "account__id", null, null, null);
            if (cDisponivel != null && cDisponivel.moveToFirst()) {
                disponivel = cDisponivel.getDouble(0);
            }
            cDisponivel.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return disponivel;
    }

    /**
     * Builds per-month sums of cost 1 rows, confirmed or not, over a window set by the budget
     * preference, optionally limited to one group. Months with no rows are absent from the cursor.
     * The window starts (interval - 3) months back and ends two months ahead, so it spans interval
     * months: with 6, it runs from three months back to two months ahead, giving six buckets.
     * Returns null if the query throws.
     */
    public Cursor budgetTotals(Long categoryId) {
        //montando o where
        Cursor cursor = null;
        try {
            //quantidade de intervalos
            int intervalDays = Preferences.getLimitBudgetValue(mCtx);
            Calendar firstMonth = Calendar.getInstance();
            firstMonth.add(Calendar.MONTH, (intervalDays - 3) * -1);//reduz a qntidade na historia
            firstMonth.set(Calendar.DAY_OF_MONTH, firstMonth.getActualMinimum(Calendar.DAY_OF_MONTH));
            firstMonth.set(Calendar.HOUR, firstMonth.getActualMinimum(Calendar.HOUR));
            firstMonth.set(Calendar.MINUTE, firstMonth.getActualMinimum(Calendar.MINUTE));
            firstMonth.set(Calendar.SECOND, firstMonth.getActualMinimum(Calendar.SECOND));
            firstMonth.set(Calendar.MILLISECOND, firstMonth.getActualMinimum(Calendar.MILLISECOND));
            firstMonth.set(Calendar.AM_PM, Calendar.AM);

            Calendar lastMonth = Calendar.getInstance();
            lastMonth.add(Calendar.MONTH, 2); //1 proximo e o atual
            lastMonth.set(Calendar.DAY_OF_MONTH, lastMonth.getActualMaximum(Calendar.DAY_OF_MONTH));
            lastMonth.set(Calendar.HOUR, lastMonth.getActualMaximum(Calendar.HOUR));
            lastMonth.set(Calendar.MINUTE, lastMonth.getActualMaximum(Calendar.MINUTE));
            lastMonth.set(Calendar.SECOND, lastMonth.getActualMaximum(Calendar.SECOND));
            lastMonth.set(Calendar.MILLISECOND, lastMonth.getActualMaximum(Calendar.MILLISECOND));
            lastMonth.set(Calendar.AM_PM, Calendar.PM);

            String[] whereArgs = null;
            String where = null;

            if (categoryId != null && categoryId > 0) {
                where = "group__id = ? AND " + getWhereDateWithFat(firstMonth, lastMonth);
                whereArgs = new String[]{categoryId.toString()};
            } else {
                //montando o where
                where = getWhereDateWithFat(firstMonth, lastMonth);
            }

            where = where + " AND cost = 1";

            // The month label converts the millisecond date to seconds and formats it as YYYY-MM
            // with strftime and the unixepoch modifier, which works in UTC.
            String groupMonth = "strftime('%Y-%m', date / 1000, 'unixepoch')";
            String keyDate = "date";

            // When this preference is 0, rows linked to a fatura are bucketed and dated by that
            // fatura's dt_vencimento instead of their own date.
            if(Preferences.getDateTransFat(getmCtx()) == 0){
                groupMonth = "CASE WHEN (fat__id IS NOT NULL) THEN strftime('%Y-%m', (SELECT dt_vencimento FROM fatura WHERE fatura._id = fat__id) / 1000, 'unixepoch') ELSE strftime('%Y-%m', date / 1000, 'unixepoch') END";
                keyDate = "CASE WHEN (fat__id IS NOT NULL) THEN (SELECT dt_vencimento FROM fatura WHERE fatura._id = fat__id) ELSE date END";
            }

            // Grouping and ordering both use the MONTH label, which sorts chronologically because
            // it is a zero-padded YYYY-MM string.
            cursor = mDb.query(true, getDatabaseTableTransaction(), new String[]{
                            " SUM (" + getDatabaseTableTransaction() + ".value) AS total",
                            keyDate + " date", groupMonth + " MONTH"},
                    where, whereArgs, "MONTH", null, "MONTH", null);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Returns the _id and value of the payment rows (is_fat_pay 1) linked to the fatura; the
     * caller closes the cursor.
     */
    public Cursor getFatPagamentos(Long fatID) {
        String where = "fat__id = ? AND is_fat_pay = ?";
        String[] args = {fatID.toString(), "1"};
        return mDb.query(true, getDatabaseTableTransaction(), new String[]{
                        "_id", "value"},
                where, args, null, null, null, null);
    }

    /**
     * Insert that never throws: a failure is logged at error level instead of being rethrown, and
     * any successful result is the new row id.
     */
    public long create(ContentValues values) {
        Long _id = null;
        try {
            _id = mDb.insertOrThrow(getDatabaseTableTransaction(), null, values);
        } catch (Exception e) {
            Log.e("DbAdapter", e.getMessage());
        }
        // -1 quando a insercao falha
        return _id != null ? _id : -1L;
    }

    /**
     * Counts the rows dated today, from 12:00:00.000 AM to 11:59:59.999 PM local time; the day
     * fields are left at today's value.
     */
    public int countDaily() {
        Calendar dayStart = Calendar.getInstance();
        dayStart.set(Calendar.HOUR, dayStart.getActualMinimum(Calendar.HOUR));
        dayStart.set(Calendar.MINUTE, dayStart.getActualMinimum(Calendar.MINUTE));
        dayStart.set(Calendar.SECOND, dayStart.getActualMinimum(Calendar.SECOND));
        dayStart.set(Calendar.MILLISECOND, dayStart.getActualMinimum(Calendar.MILLISECOND));
        dayStart.set(Calendar.AM_PM, Calendar.AM);

        Calendar dayEnd = Calendar.getInstance();
        dayEnd.set(Calendar.HOUR, dayEnd.getActualMaximum(Calendar.HOUR));
        dayEnd.set(Calendar.MINUTE, dayEnd.getActualMaximum(Calendar.MINUTE));
        dayEnd.set(Calendar.SECOND, dayEnd.getActualMaximum(Calendar.SECOND));
        dayEnd.set(Calendar.MILLISECOND, dayEnd.getActualMaximum(Calendar.MILLISECOND));
        dayEnd.set(Calendar.AM_PM, Calendar.PM);

        String where = "date >= "+dayStart.getTimeInMillis()+
                " AND date <= "+dayEnd.getTimeInMillis();

        // Only _id is selected, and getCount on the cursor gives the number of matching rows.
        Cursor cursor = mDb.query(true, getDatabaseTableTransaction(), new String[]{"_id"}, where,
                null, null, null, null, null);
        int total = cursor.getCount();
        cursor.close();
        return total;
    }
}

/*
 * Computes in the background the current month's total of either expenses or income, and passes it
 * to a callback on the UI thread. A stored preference chooses between the projected and the plain
 * totals. The month's bounds come from the device clock in the default time zone. The
 * PreferencesDao shares the CalendarDao's connection, which is closed once the total is read.
 */
package com.belnovan.android.util;

import android.content.Context;
import android.os.AsyncTask;

import com.belnovan.android.dao.CalendarDao;
import com.belnovan.android.dao.PreferencesDao;

import java.util.ArrayList;
import java.util.Calendar;

public class AsyncGetTotalMes extends AsyncTask<String, Void, Double> {

    /**
     * Passed as arg[0] to select expenses. Any other value, including ARG_RECEITA, selects income.
     */
    public static final String ARG_DESPESA = "DESPESA";
    public static final String ARG_RECEITA = "RECEITA";

    public interface CallbackTotal {
        void onFinish(Double total);
    }

    private final CallbackTotal mCallback;
    private final Context mContext;

    public AsyncGetTotalMes(Context c, CallbackTotal callback) {
        super();
        mContext = c;
        mCallback = callback;
    }

    @Override
    protected Double doInBackground(String... arg) {
        CalendarDao dao = new CalendarDao(mContext);

        if (dao.getmDb() == null || !dao.getmDb().isOpen()) {
            dao.open();
        }

        PreferencesDao preferencesDao = new PreferencesDao(mContext);
        // Shares the CalendarDao connection, so the preference is read before dao.close() below.
        preferencesDao.setmDb(dao.getmDb());

        Double value = 0D;
        Boolean isTotalProjetado = preferencesDao.isCalendarTotalProjetado();
        Calendar ini = Calendar.getInstance();
        // Start of month is day 1 at 00:00:00.000. It is reached by setting the 12-hour HOUR field
        // to 0 and forcing AM.
        ini.set(Calendar.DAY_OF_MONTH, ini.getActualMinimum(Calendar.DAY_OF_MONTH));
        ini.set(Calendar.HOUR, ini.getActualMinimum(Calendar.HOUR));
        ini.set(Calendar.MINUTE, ini.getActualMinimum(Calendar.MINUTE));
        ini.set(Calendar.SECOND, ini.getActualMinimum(Calendar.SECOND));
        ini.set(Calendar.MILLISECOND, ini.getActualMinimum(Calendar.MILLISECOND));
        ini.set(Calendar.AM_PM, Calendar.AM);

        Calendar end = Calendar.getInstance();
        // End of month is the last day at 11:59:59.999 PM, that is 23:59:59.999. In a 30-day month
        // the day becomes 30, and in February it becomes 28 or 29 depending on the year.
        end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
        end.set(Calendar.HOUR, end.getActualMaximum(Calendar.HOUR));
        end.set(Calendar.MINUTE, end.getActualMaximum(Calendar.MINUTE));
        end.set(Calendar.SECOND, end.getActualMaximum(Calendar.SECOND));
        end.set(Calendar.MILLISECOND, end.getActualMaximum(Calendar.MILLISECOND));
        end.set(Calendar.AM_PM, Calendar.PM);

        // arg[0] must be non-null. The projected flag then picks which of four DAO totals is used,
        // and each is given an empty list and the month bounds.
        if (arg[0].equals(ARG_DESPESA)) {
            if (isTotalProjetado) {
                value = dao
                        .getTotalPagoProjetado(new ArrayList<Long>(), ini.getTimeInMillis(), end.getTimeInMillis(), false);
            } else {
                value = dao
                        .getTotalPago(new ArrayList<Long>(), ini.getTimeInMillis(), end.getTimeInMillis(), false);
            }
        } else {
            if (isTotalProjetado) {
                value = dao
                        .getTotalRecebidoProjetado(new ArrayList<Long>(), ini.getTimeInMillis(), end.getTimeInMillis(), false);
            } else {
                value = dao
                        .getTotalRecebido(new ArrayList<Long>(), ini.getTimeInMillis(), end.getTimeInMillis(), false);
            }
        }
        dao.close();
        return value;
    }

    @Override
    protected void onPostExecute(Double total) {
        mCallback.onFinish(total);
    }
}

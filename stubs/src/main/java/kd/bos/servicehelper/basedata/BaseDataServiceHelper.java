/*
 * Stand-in for the platform's BaseDataServiceHelper: exchange rates from the stored rates (entity
 * bd_exrate_tree: exctable, orgcur, cur, excval, effectdate, expirydate). The rate in force on the
 * date is the one with the latest effectdate on or before it; an inverse rate is used when only the
 * opposite direction is stored; the same currency gives 1; no rate gives null.
 */
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.MemoryStore;

public class BaseDataServiceHelper {

    public static final String RATE_ENTITY = "bd_exrate_tree";

    public static BigDecimal getExchangeRate(Long exRateTableId, Long sourceCurrencyId, Long targetCurrencyId, Date date) {
        if (sourceCurrencyId != null && sourceCurrencyId.equals(targetCurrencyId)) {
            return BigDecimal.ONE;
        }
        BigDecimal direct = rate(exRateTableId, sourceCurrencyId, targetCurrencyId, date);
        if (direct != null) {
            return direct;
        }
        BigDecimal inverse = rate(exRateTableId, targetCurrencyId, sourceCurrencyId, date);
        return inverse == null || inverse.signum() == 0 ? null : BigDecimal.ONE.divide(inverse, 10, RoundingMode.HALF_UP);
    }

    private static BigDecimal rate(Long table, Long from, Long to, Date date) {
        QFilter f = new QFilter("exctable", "=", table).and("orgcur", "=", from).and("cur", "=", to);
        if (date != null) {
            f.and("effectdate", "<=", date);
        }
        DynamicObject[] rows = MemoryStore.get().load(RATE_ENTITY, new QFilter[]{f}, "effectdate desc", -1);
        for (DynamicObject row : rows) {
            Date expiry = row.getDate("expirydate");
            if (date == null || expiry == null || !expiry.before(date)) {
                return row.getBigDecimal("excval");
            }
        }
        return null;
    }
}

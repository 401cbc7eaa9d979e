/*
 * Lets the card calculations read amounts straight from a DynamicObject, passing each key to the
 * wrapped object unchanged.
 */
package kd.fi.fa.business.calc;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 以 DynamicObject 为计算对象
 */
public class DynamicObjectWrapper implements IObjWrapper {

    private final DynamicObject obj;

    public DynamicObjectWrapper(DynamicObject obj) {
        this.obj = obj;
    }

    @Override
    public BigDecimal getBigDecimal(String key) {
        return obj.getBigDecimal(key);
    }
}

package kd.fi.fa.business.depreciation;

import java.util.Set;

/**
 * 折旧方法
 */
public class DepreMethod {

    /**
     * 按日计提类折旧方法的类型编码
     */
    public static final Set<String> DAYDEPRE_SET = SystemDepreMethod.DAYDEPRE_SET;
}

package kd.fi.fa.business.depreciation;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 系统预置折旧方法类型
 */
public class SystemDepreMethod {

    /**
     * 按日计提类折旧方法的类型编码
     */
    public static final Set<String> DAYDEPRE_SET = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("6", "7")));
}

package kd.pmgt.pmbs.common.utils;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 应用参数工具类
 */
public class SystemParamHelper {

    /**
     * 读取应用参数，未设置时返回 null
     * @param key 参数标识
     * @param appNumber 应用编码
     */
    public static Object getAppParameter(String key, String appNumber) {
        // The argument order flips here: the service takes the app number first and the key
        // second.
        return SystemParamServiceHelper.getAppParameter(appNumber, key);
    }
}

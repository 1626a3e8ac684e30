package com.valdanix.util.rocketmq;

import com.alibaba.fastjson.JSON;

public class Util {

    /**
     * The object as JSON text.
     */
    public static String pojo2String(Object obj) {
        // fastjson leaves out fields whose value is null by default.
        return JSON.toJSONString(obj);
    }
}

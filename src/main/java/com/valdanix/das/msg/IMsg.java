package com.valdanix.das.msg;

import java.util.Map;

/**
 * A message from a device, handed in by MsgProvider's caller.
 */
public interface IMsg {

    String getSourceDeviceType();

    String getSourceDeviceId();

    String getMsgCode();

    /**
     * Typed as Object, so a reader has to cast or convert it before comparing it with an ordinal.
     */
    Object getTag();

    Map<String, Object> getParams();
}

/*
 * Shared names for pipeline handlers, plus lower and upper bounds for idle times.
 */
package com.valdanix.netty.constant;

public class NettyConst {
    public static final String IDLE_STATE_HANDLER_NAME = "idleStateHandler";
    public static final String LOG_HANDLER_NAME = "logHandler";

    public static final String INBOUND_MSG_HANDLER_NAME = "inboundMsgHandler";

    public static final int MIN_IDLETIME = 30;
    public static final int MAX_IDLETIME = 3600;
}

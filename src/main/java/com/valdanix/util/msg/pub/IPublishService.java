/*
 * Contract for a publisher that accepts messages by topic and runs as a thread.
 */
package com.valdanix.util.msg.pub;

import com.valdanix.das.msg.IMsg;

public interface IPublishService extends Runnable {

	void publish(IMsg msg, String topic);

}

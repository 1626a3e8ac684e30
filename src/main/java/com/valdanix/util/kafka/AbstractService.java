/*
 * Wraps the subclass's onStart and onStop hooks in synchronized start and stop calls, which use
 * the running flag to skip repeat calls.
 */
package com.valdanix.util.kafka;

public abstract class AbstractService implements IService{

    //标识服务运行状态
    protected  boolean isRunning;

    protected abstract void onStart();

    protected abstract void onStop();

    @Override
    public synchronized void start() throws  Exception{
        if (isRunning)
            return;
        onStart();
        // Set only after onStart returns, so a throwing onStart leaves it stopped.
        isRunning= true;
    }

    @Override
    public synchronized void stop() throws Exception{
        if(!isRunning)
            return;
        onStop();
        isRunning=false;
    }

    @Override
    public void register(IServiceManager manager) {
        manager.register(this);
    }
}

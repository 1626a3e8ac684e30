/*
 * Tests DefaultServiceManager against AbstractService subclasses that append to one shared event
 * list. It covers registration order, a rebuild with no services, and a rebuild where one
 * service's stop throws. It also checks that repeated start and stop calls add no events.
 */
package com.valdanix.util.kafka;

import static org.assertj.core.api.Assertions.assertThat;

import com.valdanix.util.kafka.manager.DefaultServiceManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ServiceManagerTest {
    /**
     * Shared by every inner Service, which reaches it through the enclosing test instance.
     */
    private final List<String> events = new ArrayList<>();

    class Service extends AbstractService {
        private final String name;
        private final boolean failsToStop;

        Service(String name, boolean failsToStop) {
            this.name = name;
            this.failsToStop = failsToStop;
        }

        @Override
        protected void onStart() {
            events.add(name + " start");
        }

        @Override
        protected void onStop() {
            if (failsToStop) {
                // Adds no event, so a failed stop leaves no trace in events.
                throw new IllegalStateException(name + " stuck");
            }
            events.add(name + " stop");
        }

        @Override
        public IServiceConfig getConfig() {
            // An empty anonymous config, just enough to satisfy the abstract getConfig.
            return new IServiceConfig() {
            };
        }
    }

    @Test
    void managerRebuildsEveryRegisteredService() throws Exception {
        DefaultServiceManager manager = new DefaultServiceManager();
        assertThat(manager.getAllService()).isEmpty();
        // Rebuilding with nothing registered must not throw.
        manager.rebuild();
        Service stuck = new Service("stuck", true);
        Service reader = new Service("reader", false);
        stuck.register(manager);
        reader.register(manager);
        assertThat(manager.getAllService()).containsExactly(stuck, reader);

        stuck.start();
        reader.start();
        // A second start on a running service adds no event.
        reader.start();
        manager.rebuild();
        // The rebuild stops and restarts reader even though stuck's stop throws, and stuck gets no
        // new start event.
        assertThat(events).containsExactly("stuck start", "reader start", "reader stop", "reader start");

        reader.stop();
        // The second stop adds nothing, otherwise the events would end with two "reader stop"
        // entries.
        reader.stop();
        assertThat(events).endsWith("reader start", "reader stop");
    }
}

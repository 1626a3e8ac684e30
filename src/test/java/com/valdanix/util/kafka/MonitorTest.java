/*
 * Checks Kafka consumer monitoring. MonitorConsumerInterceptor is plugged into a real consumer on
 * an embedded broker and must log a maxLagTime metric for polled records. Without a monitor config
 * it must hand records back unchanged. ConsumerMonitor logs an average consume time only once an
 * interval has passed. All metrics are checked in captured standard output.
 */
package com.valdanix.util.kafka;

import static org.assertj.core.api.Assertions.assertThat;

import com.valdanix.util.kafka.consumer.ConsumerMonitor;
import com.valdanix.util.kafka.consumer.MonitorConsumerInterceptor;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.context.EmbeddedKafka;

/**
 * Creates the gps topic and injects the running broker into test parameters.
 */
@EmbeddedKafka(topics = "gps")
@ExtendWith(OutputCaptureExtension.class)
class MonitorTest {

    @Test
    void interceptorLogsTheLagOfPolledRecords(EmbeddedKafkaBroker broker, CapturedOutput output) throws Exception {
        Map<String, Object> producerConfig = Map.of("bootstrap.servers", broker.getBrokersAsString(),
                "key.serializer", StringSerializer.class, "value.serializer", StringSerializer.class);
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(producerConfig)) {
            // get() blocks until the broker acknowledges, so the record exists before the consumer
            // subscribes.
            producer.send(new ProducerRecord<>("gps", "dev-1", "{}")).get();
        }
        Properties consumerConfig = new Properties();
        consumerConfig.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, broker.getBrokersAsString());
        consumerConfig.put(ConsumerConfig.GROUP_ID_CONFIG, "monitor");
        consumerConfig.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        // Kafka creates the interceptor itself from this class name, so the test cannot configure
        // it directly and only observes its log output.
        consumerConfig.put(ConsumerConfig.INTERCEPTOR_CLASSES_CONFIG, MonitorConsumerInterceptor.class.getName());
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(consumerConfig, new StringDeserializer(), new StringDeserializer())) {
            consumer.subscribe(List.of("gps"));
            Thread.sleep(1100);
            ConsumerRecords<String, String> records = ConsumerRecords.empty();
            // Group join and partition assignment can take several polls. The loop polls for up to
            // 30 seconds and stops at the first non-empty batch.
            for (int i = 0; i < 30 && records.isEmpty(); i++) {
                records = consumer.poll(Duration.ofSeconds(1));
            }
            assertThat(records.count()).isEqualTo(1);
        }
        assertThat(output).contains("appName:back-end,typeId:device,metric:maxLagTime");
    }

    @Test
    void withoutConfigRecordsPassUntouched(CapturedOutput output) throws Exception {
        MonitorConsumerInterceptor interceptor = new MonitorConsumerInterceptor() {
            {
                // Instance initializer of the anonymous subclass. It runs after the superclass
                // constructor, so it overrides whatever config that constructor set.
                monitorConfig = null;
            }
        };
        ConsumerRecords<?, ?> records = ConsumerRecords.empty();
        // isSameAs requires the very same object, not an equal copy.
        assertThat(interceptor.onConsume(records)).isSameAs(records);

        // With a properties file that does not exist, record produces no metric output.
        new ConsumerMonitor("_monitor/missing.properties").record(1, 1_000_000);
        assertThat(output).doesNotContain("avgConsumeTime");
    }

    @Test
    void consumeTimeIsLoggedOncePerInterval(CapturedOutput output) throws Exception {
        ConsumerMonitor monitor = new ConsumerMonitor("_monitor/consumer_monitor.properties");
        monitor.record(1, 2_000_000);
        // The first record falls inside the interval, so nothing is logged yet.
        assertThat(output).doesNotContain("avgConsumeTime");
        // Waits 1.1 s so the next record arrives after the logging interval.
        Thread.sleep(1100);
        monitor.record(1, 4_000_000);
        // Both records count toward one average: (2,000,000 + 4,000,000) / 2 / 1,000,000 = 3.0.
        assertThat(output).contains("metric:avgConsumeTime,value:3.0");
    }
}

/*
 * Starts a Spring Boot context against an in-memory MongoServer and tests CommonRepository's find
 * methods. One takes a Criteria, the other a Query, and both take a PageRequest. Each must return
 * the requested page of documents together with totals counted over all matches. The server is
 * bound in the DynamicPropertySource method, before the context reads the MongoDB URI, and shut
 * down after all tests.
 */
package com.valdanix.util.mongo;

import static org.assertj.core.api.Assertions.assertThat;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.annotation.Id;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest
class CommonRepositoryTest {
    private static final MongoServer MONGO = new MongoServer(new MemoryBackend());

    @DynamicPropertySource
    static void mongo(DynamicPropertyRegistry registry) {
        // The port is read back from the bound address and written into the connection URI.
        InetSocketAddress address = MONGO.bind();
        registry.add("spring.data.mongodb.uri", () -> "mongodb://127.0.0.1:" + address.getPort() + "/test");
    }

    @AfterAll
    static void stop() {
        MONGO.shutdown();
    }

    @Autowired
    private ReadingRepository repository;

    @Test
    void findReturnsThePageAndTheTotal() {
        for (int i = 1; i <= 7; i++) {
            // Even i is "pump" (2, 4, 6) and odd i is "valve" (1, 3, 5, 7).
            repository.save(new Reading("r" + i, i % 2 == 0 ? "pump" : "valve", i));
        }
        // Second page (index 1) of size 2, sorted by value descending.
        PageRequest second = PageRequest.of(1, 2, Sort.by(Sort.Direction.DESC, "value"));

        Page<Reading> valves = repository.find(Criteria.where("device").is("valve"), second);
        // Valve values sorted descending are 7, 5, 3, 1. Page 1 of size 2 is 3 and 1, and the
        // total still counts all 4 valves.
        assertThat(valves.getContent()).extracting(r -> r.value).containsExactly(3, 1);
        assertThat(valves.getTotalElements()).isEqualTo(4);

        Page<Reading> large = repository.find(new Query(Criteria.where("value").gt(2)), PageRequest.of(0, 3, Sort.by("value")));
        // Values above 2 are 3 to 7, five documents in all. Sorted ascending, the first page of
        // three is 3, 4, 5, and ceil(5 / 3) = 2 pages.
        assertThat(large.getContent()).extracting(r -> r.value).containsExactly(3, 4, 5);
        assertThat(large.getTotalElements()).isEqualTo(5);
        assertThat(large.getTotalPages()).isEqualTo(2);
    }
}

/**
 * Spring Data builds this repository at context start, with Reading as the entity and its String
 * id as the key.
 */
interface ReadingRepository extends CommonRepository<Reading, String> {
}

/**
 * Constructor parameter names match the field names, which Spring Data relies on to build Reading
 * objects from stored documents through the only constructor. The assertions read the
 * package-private fields directly.
 */
class Reading {
    @Id
    String id;
    String device;
    int value;

    Reading(String id, String device, int value) {
        this.id = id;
        this.device = device;
        this.value = value;
    }
}

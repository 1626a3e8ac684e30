/*
 * Starts the Spring Boot application. Mongo repositories get SimpleCommonRepository as their
 * implementation base, so each repository interface gains its paged find methods.
 */
package com.valdanix;

import com.valdanix.util.mongo.SimpleCommonRepository;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.data.mongodb.repository.config.EnableMongoRepositories;

@SpringBootApplication
@EnableMongoRepositories(repositoryBaseClass = SimpleCommonRepository.class)
public class Application {

    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }
}

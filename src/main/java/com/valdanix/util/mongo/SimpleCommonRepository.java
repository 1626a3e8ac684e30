/*
 * Gives every repository paged queries that take an arbitrary Query or Criteria. Each query runs
 * against the entity's own class and collection, taken from the metadata Spring passes in. Both
 * find overloads end in the Query version.
 */
package com.valdanix.util.mongo;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.repository.query.MongoEntityInformation;
import org.springframework.data.mongodb.repository.support.SimpleMongoRepository;
import org.springframework.data.support.PageableExecutionUtils;

/**
 * The repository base class behind every CommonRepository (registered on the application).
 */
public class SimpleCommonRepository<T, ID extends Serializable> extends SimpleMongoRepository<T, ID>
        implements CommonRepository<T, ID> {

    private final MongoEntityInformation<T, ID> entityInformation;
    private final MongoOperations mongoOperations;

    /**
     * Spring Data calls this constructor for each repository. Keeping our own references is needed
     * because find reaches the metadata and operations directly.
     */
    public SimpleCommonRepository(MongoEntityInformation<T, ID> metadata, MongoOperations mongoOperations) {
        super(metadata, mongoOperations);
        this.entityInformation = metadata;
        this.mongoOperations = mongoOperations;
    }

    @Override
    public Page<T> find(Query query, Pageable pageable) {
        Class<T> type = entityInformation.getJavaType();
        String collection = entityInformation.getCollectionName();
        // Query.of makes a copy, so the skip and limit added by with(pageable) stay out of the
        // query that the count lambda reuses. Without the copy, the total would count only one
        // page.
        List<T> content = mongoOperations.find(Query.of(query).with(pageable), type, collection);
        // getPage calls the count supplier only when it cannot work out the total itself. For
        // example, page 0 of size 20 returning 7 rows gives a total of 7 with no count query.
        return PageableExecutionUtils.getPage(content, pageable, () -> mongoOperations.count(query, type, collection));
    }

    @Override
    public Page<T> find(Criteria criteria, Pageable pageable) {
        // A bare Criteria is wrapped in a Query with no sort, so ordering comes only from the
        // pageable.
        return find(new Query(criteria), pageable);
    }
}

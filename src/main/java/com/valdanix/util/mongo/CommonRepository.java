/*
 * Declares a generic repository contract that adds paged lookups, by a full Query or by a bare
 * Criteria, to the standard MongoRepository operations.
 */
package com.valdanix.util.mongo;

import java.io.Serializable;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * Keeps Spring Data from creating a repository bean for this generic interface itself.
 */
@NoRepositoryBean
public interface CommonRepository<T,ID extends Serializable> extends MongoRepository<T, ID>{
	Page<T> find(Query query,Pageable pageable);

	Page<T> find(Criteria criteria,Pageable pageable);
}

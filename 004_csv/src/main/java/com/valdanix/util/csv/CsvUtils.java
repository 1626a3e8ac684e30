package com.valdanix.util.csv;

import com.opencsv.bean.CsvToBean;
import com.opencsv.bean.CsvToBeanBuilder;
import com.opencsv.bean.HeaderColumnNameMappingStrategy;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>CSV工具类</p>
 */
public class CsvUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(CsvUtils.class);

    /**
     * Raw builder and strategy types need the unchecked and rawtypes suppression. Columns are
     * matched to fields of clazz by the header names in the first row.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> List<T> getList(File file, Class<T> clazz) {
        Reader reader = null;
        CsvToBean<T> csvToBean = null;
        try {
            reader = new FileReader(file);
            HeaderColumnNameMappingStrategy<T> strategy = new HeaderColumnNameMappingStrategy();
            strategy.setType(clazz);
            csvToBean = new CsvToBeanBuilder(reader).withMappingStrategy(strategy).build();
        } catch (Exception e) {
            LOGGER.error(e.toString(), e);
            return null;
        }
        return csvToBean.parse();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> Iterator<T> getIterator(File file, Class<T> clazz) {
        Reader reader = null;
        CsvToBean<T> csvToBean = null;
        try {
            reader = new FileReader(file);
            HeaderColumnNameMappingStrategy<T> strategy = new HeaderColumnNameMappingStrategy();
            strategy.setType(clazz);
            csvToBean = new CsvToBeanBuilder(reader).withMappingStrategy(strategy).build();
        } catch (Exception e) {
            LOGGER.error(e.toString(), e);
            return null;
        }
        // Rows are read lazily as the iterator advances, so the file is consumed during iteration
        // rather than here.
        return csvToBean.iterator();
    }

}
